package kd.fi.bcm.business.serviceHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.config.SamePeriodLastYearVo;
import kd.fi.bcm.common.config.SceneSettingVo;
import kd.fi.bcm.common.enums.config.ConfigEnum;

/**
 * Reads parameters from bcm_configsetting: one row per model (model 0 for global parameters) and
 * number; config holds the value, json the child settings of the parameter.
 */
public class ConfigServiceHelper {

    private static final String ENTITY = "bcm_configsetting";

    private ConfigServiceHelper() {
    }

    /**
     * The switch of a model parameter; a parameter without a row is off.
     */
    /** The model given by number. */
    public static boolean getBoolParam(String modelNumber, String number) {
        return getBoolParam(MemberReader.findModelIdByNum(modelNumber), number);
    }

    /**
     * Whether consolidation nodes may take input of the type (IsConInputTypeEnum number, e.g.
     * formula): a child setting of the model parameter isConInput.
     */
    public static boolean getIsConInput(long modelId, String inputType) {
        return getBoolChildParam(modelId, "isConInput", inputType);
    }

    public static boolean getBoolParam(long modelId, String number) {
        DynamicObject row = getConfigRow(modelId, number);
        return row != null && toBool(row.get("config"));
    }

    /**
     * A child setting of a model parameter (see getBoolChildParam).
     */
    public static boolean getBoolParam(long modelId, String number, String childKey) {
        return getBoolChildParam(modelId, number, childKey);
    }

    public static boolean getGlobalBoolParam(String number) {
        return getBoolParam(0L, number);
    }

    /**
     * A child setting of a model parameter, stored as a key of its json.
     */
    public static boolean getBoolChildParam(long modelId, String number, String childKey) {
        DynamicObject row = getConfigRow(modelId, number);
        if (row == null || row.getString("json") == null || row.getString("json").isEmpty()) {
            return false;
        }
        Map<String, Object> json = SerializationUtils.fromJsonString(row.getString("json"), Map.class);
        return toBool(json.get(childKey));
    }

    /**
     * Whether parameter CM030 (only orgs in effect take part in consolidation) also lets non-leaf orgs not in
     * effect stay selected: its child switch "nonleaf".
     */
    public static boolean getNonLeafOfCM030(long modelId) {
        return getBoolChildParam(modelId, "CM030", "nonleaf");
    }

    /**
     * Parameter CM044 (check status by scenario): whether it is on, and its scenario settings, stored as its json
     * (the list of scenario settings the parameter's screen saves).
     */
    @SuppressWarnings("unchecked")
    public static Pair<Boolean, List<SceneSettingVo>> getCM044SceneSetting(long modelId) {
        List<SceneSettingVo> vos = new ArrayList<>();
        DynamicObject row = getConfigRow(modelId, "CM044");
        if (row != null && row.getString("json") != null && !row.getString("json").isEmpty()) {
            vos.addAll(SerializationUtils.fromJsonStringToList(row.getString("json"), SceneSettingVo.class));
        }
        return Pair.onePair(getBoolParam(modelId, "CM044"), vos);
    }

    /**
     * A child switch of parameter CM055 (refreshing reports).
     */
    public static boolean getCM055(long modelId, String childKey) {
        return getBoolChildParam(modelId, "CM055", childKey);
    }

    /**
     * Whether the ledger closing check before fetching data (parameter CM042) applies to the
     * scenario: the parameter is on and its json lists the scenario ("scenarios", ids), or lists
     * no scenario.
     */
    @SuppressWarnings("unchecked")
    public static boolean getCM042(long modelId, long scenarioId) {
        if (!getBoolParam(modelId, "CM042")) {
            return false;
        }
        Map<String, Object> json = getCM042Json(modelId);
        Object scenarios = json.get("scenarios");
        if (!(scenarios instanceof Collection) || ((Collection<Object>) scenarios).isEmpty()) {
            return true;
        }
        return ((Collection<Object>) scenarios).stream().anyMatch(id -> String.valueOf(scenarioId).equals(String.valueOf(id)));
    }

    /**
     * The organisation numbers the ledger closing check (CM042) leaves out: the "exceptorgs" of
     * its json.
     */
    @SuppressWarnings("unchecked")
    public static Set<String> getExceptOrgs4CM042(long modelId) {
        Set<String> orgs = new HashSet<>(8);
        Object except = getCM042Json(modelId).get("exceptorgs");
        if (except instanceof Collection) {
            ((Collection<Object>) except).forEach(o -> orgs.add(String.valueOf(o)));
        }
        return orgs;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> getCM042Json(long modelId) {
        DynamicObject row = getConfigRow(modelId, "CM042");
        if (row == null || row.getString("json") == null || row.getString("json").isEmpty()) {
            return new HashMap<>(0);
        }
        return SerializationUtils.fromJsonString(row.getString("json"), Map.class);
    }

    /**
     * Whether periods without a period-management record count as open when CM012 is on (its
     * child setting initperiodstatus).
     */
    public static boolean getCM012InitPeriodStatus(long modelId) {
        return getBoolChildParam(modelId, "CM012", "initperiodstatus");
    }

    /**
     * The cell limit of a module's sheets (SheetCellLimitEnum number) in the model: a row of the
     * entries (number, cell_limit) of parameter sheetCellLimit; 500000 when the module has none.
     */
    public static int getSheetCellLimit(long modelId, String moduleNumber) {
        DynamicObject row = getConfigRow(modelId, "sheetCellLimit");
        if (row != null && row.getString("json") != null && !row.getString("json").isEmpty()) {
            JSONArray entries = JSON.parseObject(row.getString("json")).getJSONArray("entryentity");
            if (entries != null) {
                for (int i = 0; i < entries.size(); i++) {
                    if (moduleNumber.equals(entries.getJSONObject(i).getString("number"))) {
                        return entries.getJSONObject(i).getIntValue("cell_limit");
                    }
                }
            }
        }
        return 500000;
    }

    /**
     * A whole-number child setting of a model parameter, stored as a key of its json; the default
     * when the parameter or the key is missing.
     */
    public static int getIntegerParam(long modelId, String number, String childKey, int defaultValue) {
        DynamicObject row = getConfigRow(modelId, number);
        if (row == null || row.getString("json") == null || row.getString("json").isEmpty()) {
            return defaultValue;
        }
        Object value = JSON.parseObject(row.getString("json")).get(childKey);
        if (value == null || value.toString().trim().isEmpty()) {
            return defaultValue;
        }
        return new BigDecimal(value.toString().trim()).intValue();
    }

    public static String getStringParam(long modelId, String number) {
        DynamicObject row = getConfigRow(modelId, number);
        return row == null ? null : row.getString("config");
    }

    public static String getStringParamNoModel(String number) {
        return getStringParam(0L, number);
    }

    /**
     * Whether this installation runs the HW edition (global parameter isHwApp).
     */
    public static boolean isHwApp() {
        return getGlobalBoolParam("isHwApp");
    }

    /**
     * The template translation setting of a model: p1 whether it is on (json config), p2 the
     * prompt used for translating.
     */
    public static Pair<Boolean, String> getIsSupportTemplateTransConfig(long modelId) {
        DynamicObject row = getConfigRow(modelId, "isSupportTemplateTrans");
        if (row == null || row.getString("json") == null || row.getString("json").isEmpty()) {
            return Pair.onePair(row != null && toBool(row.get("config")), null);
        }
        Map<String, Object> json = SerializationUtils.fromJsonString(row.getString("json"), Map.class);
        return Pair.onePair(toBool(json.get("config")), json.get("prompt") == null ? null : json.get("prompt").toString());
    }

    /**
     * Turns on parameter CM034 of a model that locks its report data.
     */
    public static void lockCM034(long modelId) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(ENTITY, "id,config",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", "CM034")});
        if (row != null && !toBool(row.get("config"))) {
            row.set("config", "1");
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
    }

    /**
     * The entries of parameter CM056 (same period of last year), stored as its json: a list of
     * scenario, currentperiod and exchangeperiod; empty when the model has none.
     */
    @SuppressWarnings("unchecked")
    public static List<SamePeriodLastYearVo> getCM056Config(long modelId) {
        List<SamePeriodLastYearVo> vos = new ArrayList<>();
        DynamicObject row = getConfigRow(modelId, "CM056");
        if (row == null || row.getString("json") == null || row.getString("json").isEmpty()) {
            return vos;
        }
        for (Object entry : SerializationUtils.fromJsonString(row.getString("json"), List.class)) {
            if (entry instanceof Map) {
                Map<String, Object> m = (Map<String, Object>) entry;
                vos.add(new SamePeriodLastYearVo(String.valueOf(m.get("scenario")),
                        String.valueOf(m.get("currentperiod")), String.valueOf(m.get("exchangeperiod"))));
            }
        }
        return vos;
    }

    /**
     * The file naming of parameter CM072, stored as its json: p1 whether it is on (config), p2 the fixed text
     * (fixvalue) and the naming rule (fileshownum, the numbers of the name parts); off with empty texts when the
     * model has none.
     */
    @SuppressWarnings("unchecked")
    public static Pair<Boolean, Pair<String, String>> getCM072Config(Long modelId) {
        DynamicObject row = getConfigRow(modelId == null ? 0L : modelId, "CM072");
        if (row == null || row.getString("json") == null || row.getString("json").isEmpty()) {
            return Pair.onePair(false, Pair.onePair("", ""));
        }
        Map<String, Object> json = SerializationUtils.fromJsonString(row.getString("json"), Map.class);
        return Pair.onePair(toBool(json.get("config")), Pair.onePair(json.get("fixvalue") == null ? "" : json.get("fixvalue").toString(),
                json.get("fileshownum") == null ? "" : json.get("fileshownum").toString()));
    }

    /**
     * The settings of parameter CM052 (paging of float areas, "config_num" = rows per page), stored as its json;
     * null when the model has none.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getCM052(long modelId) {
        DynamicObject row = getConfigRow(modelId, "CM052");
        if (row == null || row.getString("json") == null || row.getString("json").isEmpty()) {
            return null;
        }
        return SerializationUtils.fromJsonString(row.getString("json"), Map.class);
    }

    /**
     * The business types set by parameter CM005 of a model, stored as its json (entries of
     * businesstypevalue, showname, isshow); empty when the model has none.
     */
    public static JSONArray getConfigCM005(long modelId) {
        DynamicObject row = getConfigRow(modelId, "CM005");
        if (row == null || row.getString("json") == null || row.getString("json").isEmpty()) {
            return new JSONArray();
        }
        return JSON.parseArray(row.getString("json"));
    }

    /**
     * Brings the model's parameters up to the application's list (ConfigEnum): each parameter the
     * model has no row for gets one, with its preset text value or off ("0"). Parameters kept for
     * the application (a row of model 0) stay out of models.
     */
    public static void upgradeConfig(long modelId) {
        List<DynamicObject> adds = new ArrayList<>(8);
        for (ConfigEnum param : ConfigEnum.values()) {
            if (getConfigRow(0L, param.getNumber()) == null && getConfigRow(modelId, param.getNumber()) == null) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                row.set("model", modelId);
                row.set("number", param.getNumber());
                row.set("name", param.getName());
                row.set("config", param.getTextConfig() == null ? "0" : param.getTextConfig());
                row.set("isenable", Boolean.TRUE);
                adds.add(row);
            }
        }
        if (!adds.isEmpty()) {
            SaveServiceHelper.save(adds.toArray(new DynamicObject[0]));
        }
    }

    private static DynamicObject getConfigRow(long modelId, String number) {
        return QueryServiceHelper.queryOne(ENTITY, "config,json", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("number", "=", number)});
    }

    private static boolean toBool(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() == 1;
        }
        return value != null && ("1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim()));
    }

    /** A parameter value as a switch: on for true, "1" or "true". */
    public static boolean resolverConfigParam(Object value) {
        return value != null && (Boolean.TRUE.equals(value) || "1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim()));
    }
}
