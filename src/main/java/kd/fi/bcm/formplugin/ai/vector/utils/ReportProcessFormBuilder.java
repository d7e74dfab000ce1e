/*
 * Builds the report-processing form parameter without resolving any IDs. It copies model, template
 * and dimension-member numbers from the channel map into a dataToConvert custom parameter under
 * the keys modelnumber, templateNumber and data, which are the keys that
 * OpenFormUtils.checkAndbuildFormParams reads.
 */
package kd.fi.bcm.formplugin.ai.vector.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * 填报表单构建器，用于将模板/主体/币种/期间等填报条件转换为动态表单打开参数。
 *
 * <p>核心职责：从 {@code params} Map 中提取各维度的 number 字段，
 * 放入 dataToConvert 参数，构建 {@link FormShowParameter} 以打开填报处理页面。</p>
 */
public class ReportProcessFormBuilder {

    /** 填报处理页面标识 */
    public static final String FORM_ID = "bcm_cslreportprocess";

    /**
     * 根据渠道传入的参数构建动态表单打开参数。
     *
     * <p>模板处理说明：仅支持单个模板。
     * 若为 List 类型，取列表中第一个模板；
     * 若为 Map 类型，直接使用该 Map 的 number 字段。</p>
     *
     * @param params 渠道层传入的填报条件 Map，结构如下：
     * <pre>{@code
     * {
     *   "model": { "number": "模型编码" },
     *   "template": [{ "number": "模板编码" }],
     *   "entity": [{ "number": "实体编码" }],
     *   "scenario": { "number": "情景编码" },
     *   "year": { "number": "年份编码" },
     *   "period": [{ "number": "期间编码" }],
     *   "currency": { "number": "币种编码" }
     * }
     * }</pre>
     */
    public static FormShowParameter buildShowParameter(Map<String, Object> params) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(FORM_ID);

        // Holds modelnumber, templateNumber and data, the three keys read back when the form is
        // opened.
        Map<String, Object> dataToConvert = new HashMap<>(4);
        Map<String, Object> model = (Map<String, Object>) params.get("model");
        // model, scenario, year and currency are cast to Map and read directly, so each must be
        // present as a map or this throws.
        String modelNumber = (String) model.get("number");
        dataToConvert.put("modelnumber", modelNumber);

        // 模板暂时仅支持单个，故此处只取第一个
        Object templateObj = params.get("template");
        // A List gives its first template; an empty list or any other type adds no templateNumber
        // key.
        if (templateObj instanceof List) {
            List<Map<String, Object>> templateList = (List<Map<String, Object>>) templateObj;
            if (!templateList.isEmpty()) {
                dataToConvert.put("templateNumber", (String) templateList.get(0).get("number"));
            }
        } else if (templateObj instanceof Map) {
            dataToConvert.put("templateNumber", (String) ((Map<String, Object>) templateObj).get("number"));
        }

        // ---- data：维度编码映射表 ----
        Map<String, String> data = new HashMap<>(8);

        Object entityObj = params.get("entity");
        if (entityObj instanceof List) {
            List<Map<String, Object>> entityList = (List<Map<String, Object>>) entityObj;
            if (!entityList.isEmpty()) {
                // Only the first entity is used: [{number:E1},{number:E2}] gives Entity=E1.
                data.put(DimTypesEnum.ENTITY.getNumber(), (String) entityList.get(0).get("number"));
            }
        } else if (entityObj instanceof Map) {
            data.put(DimTypesEnum.ENTITY.getNumber(), (String) ((Map<String, Object>) entityObj).get("number"));
        }

        Map<String, Object> scenario = (Map<String, Object>) params.get("scenario");
        data.put(DimTypesEnum.SCENARIO.getNumber(), (String) scenario.get("number"));

        Map<String, Object> year = (Map<String, Object>) params.get("year");
        data.put(DimTypesEnum.YEAR.getNumber(), (String) year.get("number"));

        Object periodObj = params.get("period");
        if (periodObj instanceof List) {
            List<Map<String, Object>> periodList = (List<Map<String, Object>>) periodObj;
            if (!periodList.isEmpty()) {
                // Period follows the same rule as entity: the first element of a list, or the
                // number of a single map.
                data.put(DimTypesEnum.PERIOD.getNumber(), (String) periodList.get(0).get("number"));
            }
        } else if (periodObj instanceof Map) {
            data.put(DimTypesEnum.PERIOD.getNumber(), (String) ((Map<String, Object>) periodObj).get("number"));
        }

        Map<String, Object> currency = (Map<String, Object>) params.get("currency");
        data.put(DimTypesEnum.CURRENCY.getNumber(), (String) currency.get("number"));
        dataToConvert.put("data", data);
        // Stored under the literal key that matches OpenFormUtils.DATATOCONVERT.
        fsp.setCustomParam("dataToConvert", dataToConvert);
        return fsp;
    }

}
