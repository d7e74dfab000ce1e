/*
 * Gathers readable lines about changes to the investment relations during one operation, then
 * saveLogs writes them as a single bcm_invrelationlog row. The row holds the context's model,
 * scenario, year, period and org, the operation's code and name, the current user and the time.
 * The two factories differ only in whether collectStaticChange and collectStaticDelete record
 * anything; dynamic, copy and recalculation lines are always recorded. The details list is the
 * shared state: each call appends to it in call order, and saveLogs joins the list and then clears
 * it.
 */
package kd.fi.bcm.business.invest.relation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.invest.InvPeriodCopyService;
import kd.fi.bcm.business.invest.invstructuretable.InvDynamicStockService;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.invest.InvCopyModuleEnum;
import kd.fi.bcm.common.enums.invest.InvCopyWayEnum;
import kd.fi.bcm.common.util.LongUtil;

/**
 * The log of what was done to the investment relations of an organisation in a period (the rows of
 * bcm_invrelationlog that the relation log list shows): each call collects a line, saveLogs writes
 * them as one log row of the operation.
 */
public class InvRelationLogService {

    private static final String LOG_ENTITY = "bcm_invrelationlog";

    private static final String FI_BCM_BUSINESS = "fi-bcm-business";

    private final InvRelationLogContext context;

    /**
     * Lines appended in call order; cleared only after a successful saveLogs, so if the save
     * throws, the lines are kept.
     */
    private final List<String> details = new ArrayList<>(8);

    /**
     * Gates only the two static-relation methods; every other collecting method ignores it.
     */
    private final boolean withStaticChange;

    private InvRelationLogService(InvRelationLogContext context, boolean withStaticChange) {
        this.context = context;
        this.withStaticChange = withStaticChange;
    }

    /** A log of an operation that changes no static relation row by row (copy, recalculation). */
    public static InvRelationLogService logWithoutStaticChange(InvRelationLogContext context) {
        return new InvRelationLogService(context, false);
    }

    /** A log that also takes the static relations changed row by row (a save of the relation page). */
    public static InvRelationLogService logWithStaticChange(InvRelationLogContext context) {
        return new InvRelationLogService(context, true);
    }

    /**
     * Logs a static relation as saved against the stored one(s) it replaces: new when there is none,
     * changed when its ratios differ; an unchanged one is not logged.
     */
    public void collectStaticChange(DynamicObject relation, List<DynamicObject> stored) {
        // Without the static flag, a static change is dropped silently rather than refused.
        if (!withStaticChange) {
            return;
        }
        // Ratios are formatted before comparing, e.g. equvscale 0.5000, confirmscale 1 and no
        // minconfirmscale give "0.5 / 1 / ".
        String ratios = ratios(relation, "equvscale", "confirmscale", "minconfirmscale");
        if (stored == null || stored.isEmpty()) {
            details.add(String.format(ResManager.loadKDString("新增持股关系：%1$s；%2$s", "InvRelationLogService_17", FI_BCM_BUSINESS),
                    staticKey(relation), ratios));
            return;
        }
        // Only the first stored row is compared. A line is written when the ratios or the
        // shareholder, investee and type key differ, and it shows the old key and ratios before
        // the new ones.
        String old = ratios(stored.get(0), "equvscale", "confirmscale", "minconfirmscale");
        if (!old.equals(ratios) || !staticKey(stored.get(0)).equals(staticKey(relation))) {
            details.add(String.format(ResManager.loadKDString("修改持股关系：%1$s；%2$s -> %3$s；%4$s", "InvRelationLogService_18",
                    FI_BCM_BUSINESS), staticKey(stored.get(0)), old, staticKey(relation), ratios));
        }
    }

    /** Logs a static relation marked deleted. */
    public void collectStaticDelete(DynamicObject relation) {
        if (withStaticChange) {
            details.add(String.format(ResManager.loadKDString("删除持股关系：%1$s", "InvRelationLogService_19", FI_BCM_BUSINESS),
                    staticKey(relation)));
        }
    }

    /** Logs a new dynamic ratio (a row of the page: shareholder100, investeecompany100, the confirmed ratios). */
    public void logDynamicAddNew(DynamicObject row, DynamicObject changeType) {
        // A page row names its parties in shareholder100 and investeecompany100, not the stored
        // field names.
        details.add(String.format(ResManager.loadKDString("新增动态股比：%1$s；%2$s", "InvRelationLogService_20", FI_BCM_BUSINESS),
                dynamicKey(row, "shareholder100", "investeecompany100", changeType),
                ratios(row, "confirmopenscale", "confirmchangescale", "confirmsharescale")));
    }

    /** Logs a dynamic ratio changed on the page against its stored row, when its confirmed ratios differ. */
    public void logDynamicModify(DynamicObject row, DynamicObject stored, DynamicObject changeType) {
        String now = ratios(row, "confirmopenscale", "confirmchangescale", "confirmsharescale");
        String old = ratios(stored, "confirmopenscale", "confirmchangescale", "confirmsharescale");
        // Because both sides go through ratios, values differing only in trailing zeros (0.50 vs
        // 0.5) count as equal and log nothing.
        if (!now.equals(old)) {
            details.add(String.format(ResManager.loadKDString("修改动态股比：%1$s；%2$s -> %3$s", "InvRelationLogService_21",
                    FI_BCM_BUSINESS), dynamicKey(row, "shareholder100", "investeecompany100", changeType), old, now));
        }
    }

    /** Logs a stored dynamic ratio deleted. */
    public void logDynamicDelete(DynamicObject stored) {
        // A stored row uses shareholder and investeecompany and takes its change type from its own
        // invchangetype field.
        details.add(String.format(ResManager.loadKDString("删除动态股比：%1$s", "InvRelationLogService_22", FI_BCM_BUSINESS),
                dynamicKey(stored, "shareholder", "investeecompany", stored.getDynamicObject("invchangetype"))));
    }

    private static String staticKey(DynamicObject relation) {
        // The key reads "holder -> investee (type)", with references shown by their number.
        return String.format("%s -> %s (%s)", numberOf(relation.get("shareholder")), numberOf(relation.get("investeecompany")),
                relation.get("invrelatype"));
    }

    private static String dynamicKey(DynamicObject row, String holderField, String investeeField, DynamicObject changeType) {
        // A null change type still prints the parentheses, e.g. "A -> B ()".
        return String.format("%s -> %s (%s)", numberOf(row.get(holderField)), numberOf(row.get(investeeField)),
                changeType == null ? "" : changeType.getString("number"));
    }

    private static String ratios(DynamicObject row, String... fields) {
        StringJoiner joiner = new StringJoiner(" / ");
        for (String field : fields) {
            BigDecimal value = row.getBigDecimal(field);
            // stripTrailingZeros with toPlainString turns 12.500 into "12.5" and keeps 100 as
            // "100" rather than "1E+2". A null value leaves an empty slot, so the separators still
            // line up field by field.
            joiner.add(value == null ? "" : value.stripTrailingZeros().toPlainString());
        }
        return joiner.toString();
    }

    private static String numberOf(Object ref) {
        // A reference that is not a loaded object, such as a bare id or null, is printed by
        // String.valueOf, so null shows as "null".
        return ref instanceof DynamicObject ? ((DynamicObject) ref).getString("number") : String.valueOf(ref);
    }

    /**
     * Logs a copy from another period: the source scenario, year and period (sceneId, yearId,
     * periodId), the organisations (copyway), the parts copied and the relation types.
     */
    public void logCopy(Map<String, Object> copyParam) {
        long modelId = context.getModelId();
        StringJoiner parts = new StringJoiner(", ");
        // A module counts as copied only when its flag under module.type() is exactly
        // Boolean.TRUE; a missing or non-Boolean value leaves it out.
        for (InvCopyModuleEnum module : InvCopyModuleEnum.values()) {
            if (Boolean.TRUE.equals(copyParam.get(module.type()))) {
                parts.add(InvPeriodCopyService.moduleName(module));
            }
        }
        // An absent copyway is passed as null; when no way is found, the range part of the line is
        // left empty.
        InvCopyWayEnum way = InvCopyWayEnum.getCopyWayEnumBy(copyParam.get("copyway") == null ? null
                : copyParam.get("copyway").toString());
        // Source members are looked up by id in the model; an unknown id gives empty text through
        // the tree-node numberOf.
        details.add(String.format(ResManager.loadKDString("来源：%1$s %2$s %3$s；范围：%4$s；内容：%5$s", "InvRelationLogService_0",
                FI_BCM_BUSINESS),
                numberOf(MemberReader.findScenaMemberById(modelId, LongUtil.toLong(copyParam.get("sceneId")))),
                numberOf(MemberReader.findFyMemberById(modelId, LongUtil.toLong(copyParam.get("yearId")))),
                numberOf(MemberReader.findPeriodMemberById(modelId, LongUtil.toLong(copyParam.get("periodId")))),
                way == null ? "" : way.desc(), parts.toString()));
        Object types = copyParam.get("invrelationtype");
        // Relation types arrive as a collection of ids. Their "number name" pairs are listed in
        // number order, and the second line is added only when the query finds at least one.
        if (types instanceof Collection && !((Collection<?>) types).isEmpty()) {
            StringJoiner names = new StringJoiner(", ");
            for (DynamicObject type : QueryServiceHelper.query("bcm_invrelatype", "number,name",
                    new QFilter[]{new QFilter("id", "in", types)}, "number")) {
                names.add(type.getString("number") + " " + type.getString("name"));
            }
            if (names.length() > 0) {
                details.add(ResManager.loadKDString("持股类型：", "InvRelationLogService_1", FI_BCM_BUSINESS) + names);
            }
        }
    }

    /** Logs a shareholding recalculation with its choices. */
    public void logReCalculate(boolean isCalcStaticStock, boolean isCalcDynamicStock, int calcType, int calcRange,
            boolean isSupportRuleExc) {
        String yes = ResManager.loadKDString("是", "InvRelationLogService_2", FI_BCM_BUSINESS);
        String no = ResManager.loadKDString("否", "InvRelationLogService_3", FI_BCM_BUSINESS);
        // Any calcRange other than the includeSub code (4) is shown as the current org, including
        // currentOrg's 3 and any unexpected value.
        String range = calcRange == InvDynamicStockService.CalcRangeEnum.includeSub.getCode()
                ? ResManager.loadKDString("包含下级", "InvRelationLogService_4", FI_BCM_BUSINESS)
                : ResManager.loadKDString("当前组织", "InvRelationLogService_5", FI_BCM_BUSINESS);
        // calcType is written as its raw number; the three flags become the localized yes or no.
        details.add(String.format(ResManager.loadKDString("静态股比：%1$s；动态股比：%2$s；计算方式：%3$s；计算范围：%4$s；按规则执行：%5$s",
                "InvRelationLogService_6", FI_BCM_BUSINESS), isCalcStaticStock ? yes : no, isCalcDynamicStock ? yes : no,
                calcType, range, isSupportRuleExc ? yes : no));
    }

    /** Writes the lines collected as a log row of the operation. */
    public void saveLogs(OperationEnum operation) {
        // A row is written even when nothing was collected; its content is then an empty string.
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
        log.set("model", context.getModelId());
        log.set("scenario", context.getScenarioId());
        log.set("year", context.getYearId());
        log.set("period", context.getPeriodId());
        log.set("org", context.getOrgId());
        log.set("operation", operation.getCode());
        log.set("opname", operation.getName());
        // Each collected line becomes one line of the stored content.
        log.set("content", String.join("\n", details));
        log.set("creator", RequestContext.get().getCurrUserId());
        Date now = TimeServiceHelper.now();
        log.set("createtime", now);
        SaveServiceHelper.save(new DynamicObject[]{log});
        // Clearing after the save lets a reused instance log its next operation without repeating
        // earlier lines.
        details.clear();
    }

    /**
     * Overload for member tree nodes: both null and NotFoundTreeNode map to empty text.
     */
    private static String numberOf(IDNumberTreeNode node) {
        return node == null || node == IDNumberTreeNode.NotFoundTreeNode ? "" : node.getNumber();
    }

    /** The operations logged on the investment relations, with their stored codes. */
    public enum OperationEnum {
        /**
         * The code string is what the log's operation field stores; the text and resource id feed
         * getName.
         */
        PAGE_SAVE("1", "保存", "InvRelationLogService_12"),
        COPY("2", "从其他期间复制", "InvRelationLogService_13"),
        CALCULATE("3", "重算股权", "InvRelationLogService_14"),
        DISPATCH_COPY("4", "调度复制", "InvRelationLogService_15"),
        DISPATCH_CALCULATE("5", "调度重算股权", "InvRelationLogService_16");

        private final String code;

        private final String name;

        private final String nameResId;

        OperationEnum(String code, String name, String nameResId) {
            this.code = code;
            this.name = name;
            this.nameResId = nameResId;
        }

        public String getCode() {
            return code;
        }

        public String getName() {
            // The name is loaded by resource id on each call, not when the enum is built, so
            // opname is resolved at the time of the save.
            return ResManager.loadKDString(name, nameResId, FI_BCM_BUSINESS);
        }
    }
}
