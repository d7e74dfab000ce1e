// Stand-in for the host platform's client command channel (kd.bos): each command is recorded as shown; the client
// spreadsheet keeps the sheet the page sends it and hands it back when asked.
package kd.bos.mvc.form;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.form.IClientViewProxy;
import kd.fi.bcm.common.util.ObjectSerialUtil;

public class ClientViewProxy implements IClientViewProxy {
    private final String formId;
    private final Map<String, Object> viewStates = new HashMap<>();
    private final Map<String, JSONObject> spreads = new HashMap<>();
    private final Map<String, String> sheetNames = new HashMap<>();
    private final Map<String, String> asked = new HashMap<>();
    private final Map<String, Map<String, Object>> values = new HashMap<>();

    public ClientViewProxy(String formId) {
        this.formId = formId;
    }

    @Override
    public void addAction(String action, Object params) {
        standin.Shown.add(formId, "client action " + action, standin.Shown.text(params));
    }

    public void insertRow(String key, Integer row, List<Object> values) {
        standin.Shown.add(formId, "client insert row " + key + "[" + row + "]", values);
    }

    public void removeAction(String action) {
    }

    @Override
    public void invokeControlMethod(String key, String methodName, Object... params) {
        standin.Shown.add(formId, "client call " + key + "." + methodName, standin.Shown.text(params));
        keepSpread(key, methodName, params.length == 1 ? params[0] : null);
    }

    /** The client spreadsheet keeps what the page sends it: the sheet json, the sheet's name and the cell values. */
    private void keepSpread(String key, String methodName, Object param) {
        if ("setSpreadJson".equals(methodName) && param instanceof String) {
            // the page sends the sheet plain or as "base64" and the Base64 of its gzip
            spreads.put(key, JSON.parseObject(ObjectSerialUtil.uncompress((String) param), Feature.OrderedField));
        } else if ("getSpreadJson".equals(methodName) && param instanceof Map) {
            asked.put(key, String.valueOf(((Map<?, ?>) param).get("invokemethod")));
        } else if ("setSheetName".equals(methodName) && param instanceof String) {
            sheetNames.put(key, (String) param);
        } else if ("updataValue".equals(methodName) && param instanceof List) {
            for (Object cell : (List<?>) param) {
                if (cell instanceof Map) {
                    Map<?, ?> c = (Map<?, ?>) cell;
                    values.computeIfAbsent(key, k -> new LinkedHashMap<>()).put(c.get("r") + "," + c.get("c"), c.get("v"));
                }
            }
        }
    }

    /**
     * The spread json the client hands back to the plugin method the page named when it asked for it (getSpreadJson):
     * the sheet json the page sent, its sheet under the name the page gave it, with the cell values the page sent in the
     * sheet's data table; null when the page did not ask for it for that method or sent no sheet.
     */
    public String spreadJson(String key, String invokeMethod) {
        JSONObject spread = spreads.get(key);
        if (spread == null || invokeMethod == null || !invokeMethod.equals(asked.remove(key))) {
            return null;
        }
        JSONObject json = JSON.parseObject(spread.toJSONString(), Feature.OrderedField);
        JSONObject sheets = json.getJSONObject("sheets");
        if (sheets == null || sheets.isEmpty()) {
            return json.toJSONString();
        }
        String first = sheets.keySet().iterator().next();
        JSONObject sheet = sheets.getJSONObject(first);
        String name = sheetNames.get(key);
        if (name != null) {
            sheets.remove(first);
            sheet.put("name", name);
            sheets.put(name, sheet);
        }
        for (Map.Entry<String, Object> cell : values.getOrDefault(key, new LinkedHashMap<>()).entrySet()) {
            String[] rc = cell.getKey().split(",");
            JSONObject data = sheet.getJSONObject("data") == null ? new JSONObject(true) : sheet.getJSONObject("data");
            sheet.put("data", data);
            JSONObject table = data.getJSONObject("dataTable") == null ? new JSONObject(true) : data.getJSONObject("dataTable");
            data.put("dataTable", table);
            JSONObject row = table.getJSONObject(rc[0]) == null ? new JSONObject(true) : table.getJSONObject(rc[0]);
            table.put(rc[0], row);
            JSONObject value = new JSONObject(true);
            value.put("value", cell.getValue());
            row.put(rc[1], value);
        }
        return json.toJSONString();
    }

    @Override
    public Object getViewState(String key) {
        return viewStates.get(key);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> getControlMetaState(String key) {
        Object state = viewStates.get(key);
        return state instanceof Map ? (Map<String, Object>) state : new HashMap<>();
    }
}
