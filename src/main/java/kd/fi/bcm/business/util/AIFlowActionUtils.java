package kd.fi.bcm.business.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.fi.bcm.common.util.LongUtil;

/**
 * Pages opened by a step of the AI assistant's flow: the flow hands the page its choices in the custom
 * parameter "aiFlowActionParams", a JSON object of members by key, each {"id", "number"} or a list of them.
 */
public class AIFlowActionUtils {

    /** The custom parameter the AI flow opens a page with. */
    public static final String AI_FLOW_ACTION_PARAMS = "aiFlowActionParams";

    private AIFlowActionUtils() {
    }

    public static boolean isAiFlowActionView(PreOpenFormEventArgs e) {
        return isAiFlowActionView(e.getFormShowParameter());
    }

    public static boolean isAiFlowActionView(IFormView view) {
        return view != null && isAiFlowActionView(view.getFormShowParameter());
    }

    private static boolean isAiFlowActionView(FormShowParameter parameter) {
        return parameter != null && parameter.getCustomParam(AI_FLOW_ACTION_PARAMS) != null;
    }

    /** The id of the member the flow gives under the key (the first of a list); null when it gives none. */
    public static Long getParamId(IFormView view, String key) {
        return getParamId(view.getFormShowParameter(), key);
    }

    public static Long getParamId(FormShowParameter parameter, String key) {
        List<JSONObject> members = members(parameter, key);
        return members.isEmpty() || members.get(0).get("id") == null ? null : LongUtil.toLong(members.get(0).get("id"));
    }

    /** The numbers of the members the flow gives under the key. */
    public static List<String> getParamNumberList(IFormView view, String key) {
        List<String> numbers = new ArrayList<>(8);
        for (JSONObject member : members(view.getFormShowParameter(), key)) {
            if (member.getString("number") != null) {
                numbers.add(member.getString("number"));
            }
        }
        return numbers;
    }

    private static List<JSONObject> members(FormShowParameter parameter, String key) {
        Object params = parameter == null ? null : parameter.getCustomParam(AI_FLOW_ACTION_PARAMS);
        if (params == null) {
            return Collections.emptyList();
        }
        JSONObject all = params instanceof JSONObject ? (JSONObject) params : JSON.parseObject(JSON.toJSONString(params));
        Object value = all.get(key);
        if (value instanceof String) {
            value = JSON.parse((String) value);
        }
        List<JSONObject> members = new ArrayList<>(4);
        if (value instanceof JSONArray) {
            for (Object one : (JSONArray) value) {
                if (one instanceof JSONObject) {
                    members.add((JSONObject) one);
                }
            }
        } else if (value instanceof JSONObject) {
            members.add((JSONObject) value);
        }
        return members;
    }
}
