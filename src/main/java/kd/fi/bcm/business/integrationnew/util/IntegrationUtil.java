package kd.fi.bcm.business.integrationnew.util;

import java.util.List;
import java.util.Map;

import com.google.common.collect.ArrayListMultimap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.PermEnum;

/**
 * Helpers of the data integration schemes.
 */
public class IntegrationUtil {

    private IntegrationUtil() {
    }

    private static final String SCHEME = "bcm_isscheme";

    private static final String SINGLE_MAP = "bcm_issinglemap";

    /**
     * The integration schemes of the model that collect into one of the templates.
     */
    public static List<Long> querySchemeIdsByTemplateIds(Long modelId, java.util.Set<Long> templateIds) {
        List<Long> ids = new java.util.ArrayList<>(8);
        if (templateIds == null || templateIds.isEmpty()) {
            return ids;
        }
        kd.bos.servicehelper.QueryServiceHelper.query(SCHEME, "id", new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("template", "in", templateIds)}).forEach(row -> ids.add(row.getLong("id")));
        return ids;
    }

    /**
     * The integration schemes of the model that take EAS reports (source EASREP), which collect by
     * report and not by template.
     */
    public static List<Long> querySchemeIdsByEAS2NG(Long modelId) {
        List<Long> ids = new java.util.ArrayList<>(8);
        kd.bos.servicehelper.QueryServiceHelper.query(SCHEME, "id", new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("issrc.number", "=", kd.fi.bcm.common.enums.integration.IntegrateProductEnum.EASREPProduct.getNumber())})
                .forEach(row -> ids.add(row.getLong("id")));
        return ids;
    }

    /**
     * The orgs among orgIds whose merge control flow in their own currency (EC) is archived at the
     * scenario, year and period.
     */
    public static java.util.Set<Long> getMergeECFlowArchiveStatusOfOrgs(Long modelId, Long scenarioId, Long yearId, Long periodId, Long[] orgIds) {
        java.util.Set<Long> result = new java.util.HashSet<>(orgIds.length);
        kd.fi.bcm.business.allinone.model.McStatus.batchGetMcStatus(modelId, java.util.Arrays.asList(orgIds), scenarioId, yearId, periodId)
                .forEach((orgId, status) -> {
                    if (status.getArchive().isArchive()) {
                        result.add(orgId);
                    }
                });
        return result;
    }

    /**
     * Keeps, of the schemes, those in effect at the year and period (their effective and expiring
     * dates overlap the period) whose Scenario single maps, when they have any, take the scenario
     * (or "*").
     */
    public static void filterSchemeByScenarioAndDate(long modelId, String scenarioNum, String periodNum, String yearNum, List<Long> schemeIds) {
        if (schemeIds.isEmpty()) {
            return;
        }
        DynamicObject period = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_periodmembertree",
                "id,number,effmonth,effday,expmonth,expday,dseq", new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", periodNum)});
        java.util.Date effDate = period == null ? null : kd.fi.bcm.business.dimension.util.EntityVersioningUtil.getFilterDayNew(true, modelId, yearNum, period);
        java.util.Date expDate = period == null ? null : kd.fi.bcm.business.dimension.util.EntityVersioningUtil.getFilterDayNew(false, modelId, yearNum, period);
        if (effDate != null && expDate != null) {
            java.util.Set<Long> inEffect = new java.util.HashSet<>(schemeIds.size());
            for (DynamicObject scheme : kd.bos.servicehelper.QueryServiceHelper.query(SCHEME, "id,effectivedate,expiringdate",
                    new QFilter[]{new QFilter("id", "in", schemeIds)})) {
                java.util.Date from = scheme.getDate("effectivedate");
                java.util.Date to = scheme.getDate("expiringdate");
                if ((from == null || !from.after(expDate)) && (to == null || !to.before(effDate))) {
                    inEffect.add(scheme.getLong("id"));
                }
            }
            schemeIds.retainAll(inEffect);
        }
        filterIdSingleMapMems(MemberReader.getDimensionIdByNum(modelId, "Scenario"), schemeIds, scenarioNum);
    }

    /**
     * Keeps, of the schemes, those that either map no member of the dimension in their single maps
     * or map one onto the member (or "*").
     */
    public static void filterIdSingleMapMems(long dimensionId, List<Long> schemeIds, String memberNum) {
        if (schemeIds.isEmpty()) {
            return;
        }
        java.util.Set<Long> mapping = new java.util.HashSet<>(8);
        java.util.Set<Long> taking = new java.util.HashSet<>(8);
        for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query(SINGLE_MAP, "schemeid,targmembnumber", new QFilter[]{
                new QFilter("schemeid", "in", schemeIds), new QFilter("dimmapid.dimension", "=", dimensionId)})) {
            mapping.add(row.getLong("schemeid"));
            String target = row.getString("targmembnumber");
            if ("*".equals(target) || (target != null && target.equals(memberNum))) {
                taking.add(row.getLong("schemeid"));
            }
        }
        schemeIds.removeIf(id -> mapping.contains(id) && !taking.contains(id));
    }

    /**
     * Replaces the ini organisation-code rules of a scheme (bcm_iniruledata) with the given rule
     * codes, kept in their order; null leaves the scheme without rules.
     */
    public static void saveIniRule(List<String> ruleCodes, Long schemeId) {
        QFilter filter = new QFilter("scheme", "=", schemeId);
        DeleteServiceHelper.delete("bcm_iniruledata", new QFilter[]{filter});
        if (ruleCodes == null) {
            return;
        }
        DynamicObject[] rows = new DynamicObject[ruleCodes.size()];
        for (int i = 0; i < ruleCodes.size(); i++) {
            rows[i] = BusinessDataServiceHelper.newDynamicObject("bcm_iniruledata");
            rows[i].set("scheme", schemeId);
            rows[i].set("value", ruleCodes.get(i));
            rows[i].set("ordernum", i);
        }
        SaveServiceHelper.save(rows);
    }

    /**
     * Drops every single-member mapping (bcm_issinglemap) of every scheme, so none built on the
     * base-data mappings before a change of them is used again.
     */
    public static void deleteSingMappingByAll() {
        DeleteServiceHelper.delete("bcm_issinglemap", new QFilter[0]);
    }

    /**
     * Saves a copy of a scheme (with its entries) under a new number, name and description;
     * returns the copy's id.
     */
    public static Long copy(long schemeId, Object number, Object name, String description, String entity) {
        DynamicObject source = BusinessDataServiceHelper.loadSingle(schemeId, entity);
        DynamicObject copy = (DynamicObject) OrmUtils.clone(source, false, true);
        copy.set("number", number);
        copy.set("name", name);
        if (copy.containsProperty("description")) {
            copy.set("description", description);
        }
        SaveServiceHelper.save(new DynamicObject[]{copy});
        return copy.getLong("id");
    }

    /**
     * The id of the org's currency at the end of the period, 0 when it has none.
     */
    public static kd.fi.bcm.common.Pair<Long, String> getRealCurrency(Long orgId, Long yearId, Long periodId, Long modelId) {
        DynamicObject currency = OrgCurrencyServiceHelper.getCurrencyDynById(orgId, yearId, periodId);
        return currency == null ? kd.fi.bcm.common.Pair.onePair(0L, null)
                : kd.fi.bcm.common.Pair.onePair(currency.getLong("id"), currency.getString("number"));
    }

    /**
     * The orgs among orgIds whose merge control flow in their own currency (EC) is submitted or
     * archived at the scenario, year and period.
     */
    public static java.util.Set<Long> getMergeECFlowstatusOfOrgs(long modelId, Long scenarioId, Long yearId, Long periodId, Long[] orgIds) {
        java.util.Set<Long> result = new java.util.HashSet<>(orgIds.length);
        kd.fi.bcm.business.allinone.model.McStatus.batchGetMcStatus(modelId, java.util.Arrays.asList(orgIds), scenarioId, yearId, periodId)
                .forEach((orgId, status) -> {
                    if (status.getFlow().isSubmit()) {
                        result.add(orgId);
                    }
                });
        return result;
    }

    /**
     * The orgs whose parent-currency flow is submitted at the scenario, year and period.
     */
    public static java.util.Set<Long> getMergePCFlowstatusOfOrgs(long modelId, Long scenarioId, Long yearId, Long periodId, Long[] orgIds) {
        java.util.Set<Long> result = new java.util.HashSet<>(orgIds.length);
        kd.fi.bcm.business.allinone.model.McStatus.batchGetMcStatus(modelId, java.util.Arrays.asList(orgIds), scenarioId, yearId, periodId)
                .forEach((orgId, status) -> {
                    if (status.getPcFlow().isSubmit()) {
                        result.add(orgId);
                    }
                });
        return result;
    }

    /**
     * The orgs whose flow in the currency (its own record, else the parent-currency one) is submitted.
     */
    public static java.util.Set<Long> getMergePCFlowstatusOfOrgs(long modelId, Long scenarioId, Long yearId, Long periodId, String currencyNum,
            Long[] orgIds) {
        java.util.Set<Long> result = new java.util.HashSet<>(orgIds.length);
        kd.fi.bcm.business.mergecontrol.MergeStatusHelper.batchGetMcStatus(modelId, scenarioId, yearId, periodId,
                new java.util.HashSet<>(java.util.Arrays.asList(orgIds)), currencyNum).forEach((orgId, status) -> {
                    if (status.getPcFlow().isSubmit()) {
                        result.add(orgId);
                    }
                });
        return result;
    }

    /**
     * The current user's permission on the member of the dimension (by the member permissions).
     */
    public static PermEnum getMemePerm(long modelId, String dimNumber, String memNumber) {
        IDNumberTreeNode member = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId), dimNumber, memNumber);
        if (member == null || member == IDNumberTreeNode.NotFoundTreeNode) {
            return PermEnum.READWRITE;
        }
        PermissionService perm = PermissionServiceImpl.getInstance(modelId);
        long dimensionId = MemberReader.getDimensionIdByNum(modelId, dimNumber);
        if (perm.hasNoPerm(dimensionId, member.getId())) {
            return PermEnum.NOPERM;
        }
        return perm.hasReadPerm(dimensionId, member.getId()) ? PermEnum.READONLY : PermEnum.READWRITE;
    }

    /**
     * The current user's permission on the member of the dimension by the permission class it
     * belongs to (read-write when it belongs to none).
     */
    public static PermEnum getMemeClassPerm(long modelId, String dimNumber, String memNumber) {
        IDNumberTreeNode member = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId), dimNumber, memNumber);
        if (member == null || member == IDNumberTreeNode.NotFoundTreeNode) {
            return PermEnum.READWRITE;
        }
        ArrayListMultimap<String, Long> classPerms = PermClassEntityHelper.getPermissionMap(
                DimEntityNumEnum.getEntieyNumByNumber(dimNumber), String.valueOf(modelId), String.valueOf(RequestContext.get().getCurrUserId()));
        if (classPerms.get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue()).contains(member.getId())) {
            return PermEnum.NOPERM;
        }
        return classPerms.get(PermClassEntityHelper.PermClassEnum.READONLY.getValue()).contains(member.getId())
                ? PermEnum.READONLY : PermEnum.READWRITE;
    }

    /**
     * The first of the members (dimension number -> member number) the current user has no
     * permission on, by member or by class; null when there is none or the user administers the
     * model.
     */
    public static String checkDimMemberPerm(Map<String, String> members, long modelId) {
        if (MemberPermHelper.ifUserHasRootPermByModel(RequestContext.get().getCurrUserId(), String.valueOf(modelId))) {
            return null;
        }
        for (Map.Entry<String, String> member : members.entrySet()) {
            if (member.getValue() != null && (getMemePerm(modelId, member.getKey(), member.getValue()) == PermEnum.NOPERM
                    || getMemeClassPerm(modelId, member.getKey(), member.getValue()) == PermEnum.NOPERM)) {
                return member.getValue();
            }
        }
        return null;
    }

    /**
     * Whether the mapping set is enabled (bcm_bdmapping.status "1"): with an entry id other than 0 the set holding
     * that mapping entry, else any mapping set of the model. (added by J4)
     */
    public static boolean checkMappingSetEnable(long entryId, long modelId) {
        QFilter filter = new QFilter("status", "=", "1");
        filter.and(entryId != 0L ? new QFilter("entryentity.id", "=", entryId) : new QFilter("model", "=", modelId));
        return kd.bos.servicehelper.QueryServiceHelper.exists("bcm_bdmapping", new QFilter[]{filter});
    }

    /**
     * The fields of the entity by number with their display names, in the entity's order. (added by J4)
     */
    public static Map<String, String> getAttrMapByEntityNumber(String entityNumber) {
        Map<String, String> attrs = new java.util.LinkedHashMap<>(16);
        kd.bos.entity.MainEntityType type = kd.bos.entity.EntityMetadataCache.getDataEntityType(entityNumber);
        if (type != null) {
            for (kd.bos.dataentity.metadata.IDataEntityProperty property : type.getProperties()) {
                attrs.put(property.getName(), String.valueOf(property.getDisplayName()));
            }
        }
        return attrs;
    }

    /**
     * The dimension of the model with the number (bcm_dimension: id, number, name, memberform); a number that is no
     * dimension of the model names a base data entity, described the same way (its entity as memberform). (added by
     * J4)
     */
    public static DynamicObject getDimPair(long modelId, String dimNumber) {
        DynamicObject dim = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_dimension", "id,number,name,memberform",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", dimNumber)});
        if (dim != null) {
            return dim;
        }
        DynamicObject baseData = BusinessDataServiceHelper.newDynamicObject("bcm_dimension");
        baseData.set("number", dimNumber);
        kd.bos.entity.MainEntityType type = kd.bos.entity.EntityMetadataCache.getDataEntityType(dimNumber);
        baseData.set("name", type == null ? dimNumber : String.valueOf(type.getDisplayName()));
        baseData.set("memberform", dimNumber);
        return baseData;
    }

    /**
     * The fields a member mapping sheet loads of its rows: of a single-member mapping
     * (bcm_issinglemap) when single, else of a combined mapping (bcm_isgroupmap) with its source
     * and target entries. (added by J4)
     */
    public static String getSelectField(boolean single) {
        if (single) {
            return "id,dimmapid,seq,dseq,scope,srcmembnumber,srcmembname,targmembnumber,targmembname,targmembid";
        }
        return "id,dimmapid,schemeid,dseq,level,order,priority,computeoprt,weight,srctype,"
                + "isgroupsrcmapentry.srcdimension,isgroupsrcmapentry.srcmembnumber,isgroupsrcmapentry.srcmembname,isgroupsrcmapentry.scope,"
                + "isgrouptargmapentry.tardimension,isgrouptargmapentry.tarmember,isgrouptargmapentry.tarmembnumber,isgrouptargmapentry.tarmembname";
    }

    /**
     * The numbers of the target dimensions the scheme's source lacks: those its dimension mappings (bcm_isdimmap) fill
     * with a default member (mapped type TARGET_DEFAULT). (added by J4)
     */
    public static List<String> getTarLackDims(Long schemeId) {
        List<String> dims = new java.util.ArrayList<>(4);
        if (schemeId == null) {
            return dims;
        }
        QFilter filter = new QFilter("scheme", "=", schemeId);
        filter.and("mappedtype", "=", kd.fi.bcm.common.enums.integration.DimMappTypeEnum.TARGET_DEFAULT.getCode());
        for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_isdimmap",
                "isdimmaptargentry.tagdimension.number", filter.toArray())) {
            String number = row.getString("isdimmaptargentry.tagdimension.number");
            if (number != null && !number.isEmpty() && !dims.contains(number)) {
                dims.add(number);
            }
        }
        return dims;
    }

    /** The numbers of the model's lock dimensions, joined by ","; "" when data locks limit no dimension. */
    public static String getLockDim(Long modelId) {
        return String.join(",", kd.fi.bcm.business.dimension.datalock.DataLockHelper.getLockDimNumbers(modelId));
    }

    /**
     * Whether a row to save (dims[i] holding member dimData[i]) falls in a data lock of the org, scenario, year, period
     * and currency, judged on the lock dimensions (lockDim). A locked row is noted in warnRpt: its lock-dimension members
     * ("dim|member" joined by ",") to the names of the locks it falls in.
     */
    public static boolean checkLock(String[] dims, String[] dimData, String lockDim, Map<String, String> warnRpt, Long modelId,
            String sceneNum, String orgNum, String yearNum, String periodNum, String currencyNum) {
        if (lockDim == null || lockDim.isEmpty()) {
            return false;
        }
        java.util.Map<String, String> members = new java.util.LinkedHashMap<>(8);
        java.util.List<String> lockDims = java.util.Arrays.asList(lockDim.split(","));
        for (int i = 0; i < dims.length && i < dimData.length; i++) {
            if (lockDims.contains(dims[i])) {
                members.put(dims[i], dimData[i]);
            }
        }
        kd.fi.bcm.common.Pair<Boolean, List<kd.fi.bcm.common.Pair<String, String>>> lock = kd.fi.bcm.business.dimension.datalock.MultiDimLockService
                .getInstance().queryMultiDimLockScopeByNumber(modelId, orgNum, sceneNum, yearNum, periodNum, currencyNum)
                .isLockedForExtendDim(members, null);
        if (!lock.p1) {
            return false;
        }
        StringBuilder key = new StringBuilder();
        members.forEach((dim, member) -> key.append(key.length() == 0 ? "" : ",").append(dim).append('|').append(member));
        warnRpt.put(key.toString(), lock.p2.stream().map(p -> p.p1).collect(java.util.stream.Collectors.joining(",")));
        return true;
    }

    /** checkLock for a cube cell: allDim are the dimension numbers of the members saveDimNums. */
    public static boolean checkLock(kd.bos.olap.dataSources.SaveCommandInfo info, List<String> allDim, String[] saveDimNums,
            String lockDim, Map<String, String> warnRpt, Long modelId, String sceneNum, String orgNum, String yearNum,
            String periodNum, String currencyNum) {
        return checkLock(allDim.toArray(new String[0]), saveDimNums, lockDim, warnRpt, modelId, sceneNum, orgNum, yearNum,
                periodNum, currencyNum);
    }

    /** The rows noted by checkLock, by lock name, then dimension, to the locked members. */
    public static Map<String, Map<String, List<String>>> getMsgMap(Map<String, String> warnRpt) {
        Map<String, Map<String, List<String>>> msg = new java.util.LinkedHashMap<>(4);
        warnRpt.forEach((members, locks) -> {
            for (String lockName : locks.split(",")) {
                Map<String, List<String>> byDim = msg.computeIfAbsent(lockName, k -> new java.util.LinkedHashMap<>(4));
                for (String member : members.split(",")) {
                    String[] dm = member.split("\\|", 2);
                    List<String> list = byDim.computeIfAbsent(dm[0], k -> new java.util.ArrayList<>(4));
                    if (dm.length > 1 && !list.contains(dm[1])) {
                        list.add(dm[1]);
                    }
                }
            }
        });
        return msg;
    }
}
