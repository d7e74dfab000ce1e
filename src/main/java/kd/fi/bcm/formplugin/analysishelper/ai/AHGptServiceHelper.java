package kd.fi.bcm.formplugin.analysishelper.ai;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.gpt.GaiServiceHelper;

/**
 * The analysis helper's questions to the generative AI service: a user's question, or the
 * analysis of the chart shown, each under the model's prompt (parameter CM067).
 */
public class AHGptServiceHelper {

    private AHGptServiceHelper() {
    }

    public static String chat(String prompt, String input) {
        if (input == null || input.trim().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请输入要咨询的内容。", "AHGptServiceHelper_0", "fi-bcm-formplugin", new Object[0]));
        }
        return GaiServiceHelper.chat(prompt, input);
    }

    /**
     * Asks for an analysis of the chart data (series -> category -> value), given as lines
     * "series: category=value, ...".
     */
    public static String analysisChart(String prompt, String chartData) {
        JSONObject data = JSON.parseObject(chartData, Feature.OrderedField);
        StringBuilder question = new StringBuilder();
        for (Map.Entry<String, Object> series : data.entrySet()) {
            question.append(series.getKey()).append(':');
            JSONObject values = (JSONObject) series.getValue();
            String sep = " ";
            for (Map.Entry<String, Object> value : values.entrySet()) {
                question.append(sep).append(value.getKey()).append('=').append(value.getValue());
                sep = ", ";
            }
            question.append('\n');
        }
        return GaiServiceHelper.chat(prompt, question.toString().trim());
    }
}
