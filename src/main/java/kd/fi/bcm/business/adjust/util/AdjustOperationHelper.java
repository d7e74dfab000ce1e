package kd.fi.bcm.business.adjust.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.inputReader.CurrencyMoneyNode;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.adjust.operation.AbstractAdjustOperation;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.dimension.datalock.DataLockHelper;
import kd.fi.bcm.business.dimension.datalock.LockScopeServiceHelper;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;

/**
 * Shared steps of the operations on adjustment entries.
 */
public class AdjustOperationHelper {

    private AdjustOperationHelper() {
    }

    /**
     * The member version (scenario, year and period) dimension members of the adjustment are
     * taken at.
     */
    public static VersionParam createVersionParam(long modelId, long scenarioId, long yearId, long periodId) {
        return new VersionParam(modelId, scenarioId, yearId, periodId);
    }

    /**
     * Fills a data row's org in the cube (olaporg) when it has none: for an adjustment of a merge
     * process the child of the merge node (merge) the row's org (entity) rolls up through,
     * otherwise the org itself.
     */
    public static void fillAdjustDataOfOlapOrg(String modelNumber, DynamicObject adjustData, boolean isMerge) {
        String olapOrg = adjustData.getString("olaporg");
        if (olapOrg != null && !olapOrg.isEmpty()) {
            return;
        }
        IDNumberTreeNode org = BcmThreadCache.findNodeById(modelNumber, "Entity", id(adjustData.get("entity")));
        if (org == null || org == IDNumberTreeNode.NotFoundTreeNode) {
            return;
        }
        String value = org.getNumber();
        if (isMerge) {
            IDNumberTreeNode merge = BcmThreadCache.findNodeById(modelNumber, "Entity", id(adjustData.get("merge")));
            String child = merge == null || merge == IDNumberTreeNode.NotFoundTreeNode ? null
                    : AdjustCheckServiceHelper.getParentDirectChild(merge.getNumber(), org.getLongNumber());
            if (child != null) {
                value = child;
            }
        }
        adjustData.set("olaporg", value);
    }

    /**
     * Puts a line's account and amounts on the node; for an account without a debit/credit
     * direction (drcrdirect "0") only the summoney.
     */
    public static void resetMoneyNode(long modelId, String accNum, CurrencyMoneyNode node, BigDecimal credit,
                                      BigDecimal debit, BigDecimal summoney) {
        IDNumberTreeNode account = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId), "Account", accNum);
        boolean noDirection = "0".equals(String.valueOf(account.getProperty("drcrdirect")));
        node.setAccNum(accNum);
        node.setDebit(noDirection ? null : debit);
        node.setCredit(noDirection ? null : credit);
        node.setSummoney(summoney);
    }

    private static long id(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value == null ? 0L : Long.parseLong(value.toString());
    }

    /**
     * The next numbers of the entity's code rule, one for each of the objects (in their order).
     */
    public static List<String> batchGetNumbers(String entityNumber, List<DynamicObject> objects) {
        List<String> numbers = new ArrayList<>(objects.size());
        for (DynamicObject object : objects) {
            numbers.add(CodeRuleServiceHelper.getBatchNumber(entityNumber, object, null, 1)[0]);
        }
        return numbers;
    }

    /**
     * The numbers of the members of the system dimension in the range taken over the whole tree:
     * VALUE_90 the detail members, VALUE_110 the others, any other range all of them; of the model,
     * or of every model when it is null.
     */
    public static Set<String> queryIcMemberNumbersByRange(Long modelId, String dimNumber, RangeEnum range) {
        List<QFilter> filters = new ArrayList<>(2);
        if (modelId != null) {
            filters.add(new QFilter("model", "=", modelId));
        }
        if (range == RangeEnum.VALUE_90 || range == RangeEnum.VALUE_110) {
            filters.add(new QFilter("isleaf", "=", range == RangeEnum.VALUE_90));
        }
        Set<String> numbers = new LinkedHashSet<>(64);
        String entity = SysDimensionEnum.getEnumByNumber(dimNumber).getMemberTreemodel();
        for (DynamicObject row : QueryServiceHelper.query(entity, "number",
                filters.toArray(new QFilter[0]), "number")) {
            numbers.add(row.getString("number"));
        }
        return numbers;
    }

    /**
     * Saves the heads (bcm_rptadjust) with their rows (bcm_rptadjustdata, by head id; a head's rows
     * replace those it had). A head already stored as submitted or audited is refused, as a save
     * of the entry is; the result holds the saved head ids and an error (by head id) for each
     * refused one.
     */
    public static OperationResult saveDataWithCheck(AdjustOperationContext ctx,
            List<DynamicObject> heads, Map<Long, List<DynamicObject>> rowsByHead) {
        OperationResult result = new OperationResult();
        result.setBillCount(heads.size());
        for (DynamicObject head : heads) {
            long id = head.getLong("id");
            DynamicObject[] stored = BusinessDataServiceHelper.load(AbstractAdjustOperation.ADJUST, "id,number,status",
                    new QFilter[]{new QFilter("id", "=", id)});
            RptAdjustStatusEnum status = stored.length == 0 ? null
                    : RptAdjustStatusEnum.getStatusEnumBy(stored[0].getString("status"));
            if (status == RptAdjustStatusEnum.COMMIT || status == RptAdjustStatusEnum.AUDIT
                    || status == RptAdjustStatusEnum.RATIFY) {
                OperateErrorInfo error = new OperateErrorInfo("saveDataWithCheck",
                        ErrorLevel.Error, id);
                error.setMessage(ResManager.loadKDString("分录已提交或审核，不能保存。", "AdjustOperTaskSchedulePlan_2", "fi-bcm-business"));
                result.addErrorInfo(error);
                continue;
            }
            SaveServiceHelper.save(new DynamicObject[]{head});
            DeleteServiceHelper.delete(AbstractAdjustOperation.ADJUST_DATA,
                    new QFilter[]{new QFilter("adjust", "=", id)});
            List<DynamicObject> rows = rowsByHead.getOrDefault(id, new ArrayList<>(0));
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
            result.addSuccessPkId(id);
        }
        result.setSuccess(result.getAllErrorInfo().isEmpty());
        return result;
    }

    /**
     * The rows of the entries that a stage lock of the context's scenario, year and period covers: a lock range
     * (bcm_lockscope type "0") covers a row when the row's org is one of its orgs (bcm_lockscopeorg), its currency
     * is the row's and each of its lock-dimension fields is empty or holds the row's member. The table maps entry
     * id and row id to the names of the ranges covering it; for each locked entry the callback gets (entry id, the
     * pairs (range name, org number)). The caller's name is not read.
     */
    public static com.google.common.collect.HashBasedTable<Long, Long, List<String>> batchCheckOlapDataLockByIds(String caller,
            AdjustOperationContext ctx, List<Long> adjustIds,
            Function<Pair<Long, Set<Pair<String, String>>>, String> onLocked) {
        com.google.common.collect.HashBasedTable<Long, Long, List<String>> locked = com.google.common.collect.HashBasedTable.create();
        long modelId = ctx.getModelId();
        String scene = memberNumber(modelId, "bcm_scenemembertree", ctx.getScenarioId());
        String year = memberNumber(modelId, "bcm_fymembertree", ctx.getFyId());
        String period = memberNumber(modelId, "bcm_periodmembertree", ctx.getPeriodId());
        Map<String, String> lockDims = DataLockHelper.getLockDimNumber2FiledMappings(modelId);
        List<DynamicObject> ranges = new ArrayList<>(QueryServiceHelper.query("bcm_lockscope",
                "id,scopename,currency," + String.join(",", DataLockHelper.PRESET_LOCK_FILED),
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("type", "=", "0"),
                        new QFilter("scene", "=", scene), new QFilter("year", "=", year),
                        new QFilter("period", "=", period)}, "dseq"));
        if (ranges.isEmpty() || adjustIds.isEmpty()) {
            return locked;
        }
        Map<Long, Set<Pair<String, String>>> pairsByAdjust = new LinkedHashMap<>(4);
        Map<Long, Set<String>> orgs = LockScopeServiceHelper.getLockOrgNums(
                ranges.stream().map(r -> r.getLong("id")).collect(Collectors.toSet()));
        String dataFields = Stream.concat(Stream.of("id", "adjust", "entity", "currency"),
                lockDims.values().stream().filter(f -> !f.startsWith("dim"))).distinct().collect(Collectors.joining(","));
        for (DynamicObject data : BusinessDataServiceHelper.load("bcm_rptadjustdata", dataFields,
                new QFilter[]{new QFilter("adjust", "in", adjustIds)})) {
            String org = memberNumber(modelId, "bcm_entitymembertree", toId(data.get("entity")));
            String currency = memberNumber(modelId, "bcm_currencymembertree", toId(data.get("currency")));
            for (DynamicObject range : ranges) {
                if (org == null || !orgs.getOrDefault(range.getLong("id"), Collections.emptySet()).contains(org)
                        || !Objects.equals(range.getString("currency"), currency)) {
                    continue;
                }
                boolean covered = true;
                for (Map.Entry<String, String> dim : lockDims.entrySet()) {
                    String scope = range.getString(dim.getValue());
                    if (scope == null || scope.isEmpty()) {
                        continue;
                    }
                    Set<?> members = SerializationUtils.fromJsonString(scope, Set.class);
                    String field = dim.getValue().startsWith("dim") ? null : dim.getValue();
                    Object member = field == null ? null : data.get(field);
                    String number = member instanceof DynamicObject ? ((DynamicObject) member).getString("number") : null;
                    if (!members.isEmpty() && (number == null || !members.contains(number))) {
                        covered = false;
                        break;
                    }
                }
                if (covered) {
                    long adjustId = toId(data.get("adjust"));
                    List<String> names = locked.get(adjustId, data.getLong("id"));
                    if (names == null) {
                        names = new ArrayList<>(2);
                        locked.put(adjustId, data.getLong("id"), names);
                    }
                    names.add(range.getString("scopename"));
                    pairsByAdjust.computeIfAbsent(adjustId, k -> new LinkedHashSet<>(4))
                            .add(Pair.onePair(range.getString("scopename"), org));
                }
            }
        }
        pairsByAdjust.forEach((adjustId, pairs) -> onLocked.apply(Pair.onePair(adjustId, pairs)));
        return locked;
    }

    private static String memberNumber(long modelId, String tree, long id) {
        if (id == 0L) {
            return null;
        }
        IDNumberTreeNode node = MemberReader.findMemberById(modelId, tree, id);
        return node == null || node == IDNumberTreeNode.NotFoundTreeNode ? null : node.getNumber();
    }

    private static long toId(Object value) {
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk == null ? 0L : Long.parseLong(pk.toString());
        }
        return value == null || value.toString().isEmpty() ? 0L : Long.parseLong(value.toString());
    }

    /** fillAdjustDataOfOlapOrg for a line of an entry of the process (by the merge for a process of an org relation). */
    public static void fillAdjustDataOfOlapOrg(String modelNumber, String process, DynamicObject adjustData) {
        fillAdjustDataOfOlapOrg(modelNumber, adjustData, OrgRelaProcessMembPool.isRelaProcess(process));
    }

    /**
     * A line whose my-company member is the "related company" variable takes the my-company member of
     * the number of the line's org.
     */
    public static void transformMyCompanyVars(String modelNumber, DynamicObject adjustData) {
        if (!adjustData.getDataEntityType().getProperties().containsKey("mycompany")) {
            return;
        }
        IDNumberTreeNode myCompany = BcmThreadCache.findNodeById(modelNumber, "MyCompany", id(adjustData.get("mycompany")));
        if (myCompany == null || !SystemVarsEnum.RELATE_ENTITY.getNumber().equals(myCompany.getNumber())) {
            return;
        }
        IDNumberTreeNode org = BcmThreadCache.findNodeById(modelNumber, "Entity", id(adjustData.get("entity")));
        IDNumberTreeNode target = org == null || org == IDNumberTreeNode.NotFoundTreeNode ? IDNumberTreeNode.NotFoundTreeNode
                : BcmThreadCache.findMemberByNum(modelNumber, "MyCompany", org.getNumber());
        if (target != IDNumberTreeNode.NotFoundTreeNode) {
            adjustData.set("mycompany", target.getId());
        }
    }

    /**
     * The dimensions besides the account whose members decide the side a balancing amount goes to:
     * the model's change type dimension, when it has one.
     */
    public static List<Dimension> getUseBalanceDims(long modelId) {
        List<Dimension> dims = new ArrayList<>(1);
        Dimension changeType = SchemeContext.getInstanceThreadCahce(modelId)
                .getDimensionByNumber("ChangeType");
        if (changeType != null) {
            dims.add(changeType);
        }
        return dims;
    }

    /**
     * Whether a line's amount counts the other way round in its group's balance: its account lies on
     * the credit side (drcrdirect "2").
     */
    public static boolean isRedirectNegate(long modelId, Map<String, Long> dimMembers) {
        if (dimMembers == null || dimMembers.get("Account") == null) {
            return false;
        }
        IDNumberTreeNode account = BcmThreadCache.findNodeById(MemberReader.findModelNumberById(modelId), "Account",
                dimMembers.get("Account"));
        return account != null && "2".equals(String.valueOf(account.getProperty("drcrdirect")));
    }

    /**
     * Splits the entry by the orgs its lines belong to (the merge of each line): the lines of each org
     * but the entry's own belonging org move to a new entry of that org (a copy of the header, number
     * "<number>-<org number>"). Returns the new entries' ids.
     */
    public static List<Long> spiltAdjustEntryByBelongOrg(long modelId, long adjustId) {
        List<Long> created = new ArrayList<>(2);
        DynamicObject head = BusinessDataServiceHelper.loadSingle(adjustId, "bcm_rptadjust");
        if (head == null) {
            return created;
        }
        long own = id(head.get("belongorg")) == 0L ? id(head.get("entity")) : id(head.get("belongorg"));
        Map<Long, List<DynamicObject>> byOrg = new LinkedHashMap<>(4);
        for (DynamicObject data : AbstractAdjustOperation.loadAdjustDatas(adjustId)) {
            long merge = data.getDataEntityType().getProperties().containsKey("merge") ? id(data.get("merge")) : 0L;
            if (merge != 0L && merge != own) {
                byOrg.computeIfAbsent(merge, k -> new ArrayList<>(4)).add(data);
            }
        }
        String modelNumber = MemberReader.findModelNumberById(modelId);
        for (Map.Entry<Long, List<DynamicObject>> org : byOrg.entrySet()) {
            DynamicObject copy = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
            for (IDataEntityProperty prop : head.getDataEntityType().getProperties()) {
                Object value = head.get(prop.getName());
                if (!"id".equals(prop.getName()) && !(value instanceof DynamicObjectCollection)) {
                    copy.set(prop.getName(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
            }
            long copyId = DB.genGlobalLongId();
            copy.set("id", copyId);
            copy.set("belongorg", org.getKey());
            copy.set("number", head.getString("number") + "-" + BcmThreadCache.findNodeById(modelNumber, "Entity", org.getKey()).getNumber());
            SaveServiceHelper.save(new DynamicObject[]{copy});
            for (DynamicObject data : org.getValue()) {
                data.set("adjust", copyId);
            }
            SaveServiceHelper.save(org.getValue().toArray(new DynamicObject[0]));
            created.add(copyId);
        }
        return created;
    }

    /**
     * Whether a value is missing: null, or a string with nothing but blanks.
     */
    public static boolean isEmptyValue(Object value) {
        return value == null || value instanceof String && ((String) value).trim().isEmpty();
    }
}
