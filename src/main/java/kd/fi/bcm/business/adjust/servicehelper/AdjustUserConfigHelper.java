package kd.fi.bcm.business.adjust.servicehelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.model.SpreadDimensionEntry;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.adjust.AuditConfig;
import kd.fi.bcm.common.enums.adjust.AdjustFunctionTypeEnum;

/**
 * Each user's own settings for adjustment entries of a model (bcm_adjustuserconfig: model, user,
 * the chosen export plan, ...).
 */
public class AdjustUserConfigHelper {

    private static final String USER_CONFIG = "bcm_adjustuserconfig";

    private AdjustUserConfigHelper() {
    }

    /**
     * The user's settings row with the selected fields, null when the user has none.
     */
    public static DynamicObject queryAdjustUserConfig(Long modelId, Long userId, String selectFields) {
        return QueryServiceHelper.queryOne(USER_CONFIG, selectFields,
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("user", "=", userId)});
    }

    /** The default layouts of each model by function type (bcm_pagelayoutdefset), read once. */
    private static final Map<Long, Map<String, Long>> LAYOUT_DEFAULTS = new ConcurrentHashMap<>(16);

    /**
     * Writes the fields into the user's settings row of the model, making the row when the user has
     * none.
     */
    public static void addOrUpdateAdjustConfig(long modelId, Long userId, Map<String, Object> fields) {
        DynamicObject config = BusinessDataServiceHelper.loadSingle(USER_CONFIG,
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("user", "=", userId)});
        if (config == null) {
            config = BusinessDataServiceHelper.newDynamicObject(USER_CONFIG);
            config.set("model", modelId);
            config.set("user", userId);
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            config.set(field.getKey(), field.getValue());
        }
        SaveServiceHelper.save(new DynamicObject[]{config});
    }

    /**
     * The current user's stored choices of the batch save / audit dialog (empty when none stored).
     */
    public static AuditConfig queryUserAuditConfig(long modelId) {
        AuditConfig auditConfig = new AuditConfig();
        DynamicObject config = queryAdjustUserConfig(modelId, RequestContext.get().getCurrUserId(), "id,auditconfig");
        String text = config == null ? null : config.getString("auditconfig");
        if (text != null && !text.trim().isEmpty()) {
            auditConfig.setAuditConfig(JSON.parseArray(text, AuditConfig.operationConfigItem.class));
        }
        return auditConfig;
    }

    /**
     * The current user's stored choices for one operation type; all options off when none stored.
     */
    public static AuditConfig.operationConfigItem queryUserAuditConfigItem(long modelId, String type) {
        List<AuditConfig.operationConfigItem> items = queryUserAuditConfig(modelId).getAuditConfig();
        return items.stream().filter(e -> type.equals(e.getType())).findFirst()
                .orElseGet(() -> new AuditConfig.operationConfigItem(type, false, false));
    }

    /**
     * The default layout of the model by function type (function -> bcm_adjustpagelayoutset id).
     */
    public static Map<String, Long> queryLayoutDefaultSetMap(long modelId) {
        return LAYOUT_DEFAULTS.computeIfAbsent(modelId, id -> {
            Map<String, Long> result = new HashMap<>(8);
            for (DynamicObject row : QueryServiceHelper.query("bcm_pagelayoutdefset", "function,layout",
                    new QFilter[]{new QFilter("model", "=", id)})) {
                if (row.getLong("layout") != 0L) {
                    result.put(row.getString("function"), row.getLong("layout"));
                }
            }
            return Collections.unmodifiableMap(result);
        });
    }

    /**
     * Forgets the layouts read for the model (after its layouts or default layouts changed).
     */
    public static void clearLayoutSetSchemeCache(long modelId) {
        LAYOUT_DEFAULTS.remove(modelId);
    }

    /**
     * Fills an adjustment's layout from the model's default layout of ordinary adjustments (function
     * FUNC_COMMON, a bcm_adjustpagelayoutset): its common dimensions (iscommonview "1", with the member chosen
     * there, else the adjustment's own scenario, year or period) and its spread dimensions ("0"), each when the adjustment has none yet. A given spread (JSON) becomes
     * the adjustment's spread.
     */
    public static void fillBackManualLayoutAdjustModel(long modelId, AdjustModel adjust,
            String defaultSpread) {
        if (defaultSpread != null) {
            adjust.setSpreadJson(defaultSpread);
        }
        Long layoutId = queryLayoutDefaultSetMap(modelId).get(AdjustFunctionTypeEnum.FUNC_COMMON.getType());
        if (layoutId == null) {
            return;
        }
        boolean fillCommon = adjust.getCommDimensionEntries().isEmpty();
        boolean fillSpread = adjust.getSpreadDimensionEntries().isEmpty();
        for (DynamicObject row : QueryServiceHelper.query("bcm_adjustpagelayoutset",
                "dimset.dimension,dimset.memeid,dimset.iscommonview", new QFilter[]{new QFilter("id", "=", layoutId)}, "dimset.seq")) {
            DynamicObject dimRow = QueryServiceHelper.queryOne("bcm_dimension", "id,number,name,membermodel,fieldmapped,issysdimension,dseq",
                    new QFilter[]{new QFilter("id", "=", row.getLong("dimset.dimension"))});
            if (dimRow == null) {
                continue;
            }
            Dimension dimension = new Dimension(dimRow);
            if ("1".equals(row.getString("dimset.iscommonview"))) {
                if (fillCommon) {
                    CommDimensionEntry entry = new CommDimensionEntry(dimension);
                    long memberId = row.getLong("dimset.memeid") != 0L ? row.getLong("dimset.memeid")
                            : "Scenario".equals(dimension.getNumber()) ? adjust.getScenarioId()
                            : "Year".equals(dimension.getNumber()) ? adjust.getYearId()
                            : "Period".equals(dimension.getNumber()) ? adjust.getPeriodId() : 0L;
                    DynamicObject member = memberId == 0L ? null : QueryServiceHelper.queryOne(
                            dimRow.getString("membermodel"), "id,number,name", new QFilter[]{new QFilter("id", "=", memberId)});
                    if (member != null) {
                        Member m = new Member();
                        m.setId(member.getLong("id"));
                        m.setNumber(member.getString("number"));
                        m.setName(member.getString("name"));
                        entry.setMember(m);
                    }
                    adjust.getCommDimensionEntries().add(entry);
                }
            } else if (fillSpread) {
                adjust.getSpreadDimensionEntries().add(new SpreadDimensionEntry(dimension.getNumber(), dimension));
            }
        }
    }

    /**
     * Applies the model's default layout of the function type (a bcm_adjustpagelayoutset) to the entries' rows
     * (by head id): each common dimension of the layout with a member chosen there (iscommonview "1") fills that
     * dimension's field of each row that has none.
     */
    public static void batchApplyDefaultLayoutSetting(AdjustFunctionTypeEnum function, Long modelId,
            List<DynamicObject> heads, Map<Long, List<DynamicObject>> rowsByHead) {
        Long layoutId = queryLayoutDefaultSetMap(modelId).get(function.getType());
        if (layoutId == null) {
            return;
        }
        for (DynamicObject row : QueryServiceHelper.query("bcm_adjustpagelayoutset",
                "dimset.dimension,dimset.memeid,dimset.iscommonview", new QFilter[]{new QFilter("id", "=", layoutId)}, "dimset.seq")) {
            if (!"1".equals(row.getString("dimset.iscommonview")) || row.getLong("dimset.memeid") == 0L) {
                continue;
            }
            DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "fieldmapped",
                    new QFilter[]{new QFilter("id", "=", row.getLong("dimset.dimension"))});
            String field = dim == null ? null : dim.getString("fieldmapped");
            if (field == null || field.isEmpty()) {
                continue;
            }
            for (DynamicObject head : heads) {
                for (DynamicObject data : rowsByHead.getOrDefault(head.getLong("id"), Collections.emptyList())) {
                    Object value = data.get(field.toLowerCase());
                    if (value == null || (value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() == null : "0".equals(value.toString()))) {
                        data.set(field.toLowerCase(), row.getLong("dimset.memeid"));
                    }
                }
            }
        }
    }
}
