package kd.fi.bcm.business.integrationnew.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import com.google.common.collect.ArrayListMultimap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.dimension.datalock.DataLockHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.integrationnew.service.IntegrateEntity;
import kd.fi.bcm.business.mergecontrol.MergeStatusHelper;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.integration.DimMappTypeEnum;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;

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
    public static List<Long> querySchemeIdsByTemplateIds(Long modelId, Set<Long> templateIds) {
        List<Long> ids = new ArrayList<>(8);
        if (templateIds == null || templateIds.isEmpty()) {
            return ids;
        }
        QueryServiceHelper.query(SCHEME, "id", new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("template", "in", templateIds)}).forEach(row -> ids.add(row.getLong("id")));
        return ids;
    }

    /**
     * The integration schemes of the model that take EAS reports (source EASREP), which collect by
     * report and not by template.
     */
    public static List<Long> querySchemeIdsByEAS2NG(Long modelId) {
        List<Long> ids = new ArrayList<>(8);
        QueryServiceHelper.query(SCHEME, "id", new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("issrc.number", "=", IntegrateProductEnum.EASREPProduct.getNumber())})
                .forEach(row -> ids.add(row.getLong("id")));
        return ids;
    }

    /**
     * The orgs among orgIds whose merge control flow in their own currency (EC) is archived at the
     * scenario, year and period.
     */
    public static Set<Long> getMergeECFlowArchiveStatusOfOrgs(Long modelId, Long scenarioId, Long yearId, Long periodId, Long[] orgIds) {
        return orgsWhere(McStatus.batchGetMcStatus(modelId, Arrays.asList(orgIds),
                scenarioId, yearId, periodId), status -> status.getArchive().isArchive());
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
        DynamicObject period = QueryServiceHelper.queryOne("bcm_periodmembertree",
                "id,number,effmonth,effday,expmonth,expday,dseq", new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", periodNum)});
        Date effDate = period == null ? null : EntityVersioningUtil.getFilterDayNew(true, modelId, yearNum, period);
        Date expDate = period == null ? null : EntityVersioningUtil.getFilterDayNew(false, modelId, yearNum, period);
        if (effDate != null && expDate != null) {
            Set<Long> inEffect = new HashSet<>(schemeIds.size());
            for (DynamicObject scheme : QueryServiceHelper.query(SCHEME, "id,effectivedate,expiringdate",
                    new QFilter[]{new QFilter("id", "in", schemeIds)})) {
                Date from = scheme.getDate("effectivedate");
                Date to = scheme.getDate("expiringdate");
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
        Set<Long> mapping = new HashSet<>(8);
        Set<Long> taking = new HashSet<>(8);
        for (DynamicObject row : QueryServiceHelper.query(SINGLE_MAP, "schemeid,targmembnumber", new QFilter[]{
                new QFilter("schemeid", "in", schemeIds), new QFilter("dimmapid", "in", getDimAndSetPair(schemeIds, dimensionId).p1)})) {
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
    public static Pair<Long, String> getRealCurrency(Long orgId, Long yearId, Long periodId, Long modelId) {
        DynamicObject currency = OrgCurrencyServiceHelper.getCurrencyDynById(orgId, yearId, periodId);
        return currency == null ? Pair.onePair(0L, null)
                : Pair.onePair(currency.getLong("id"), currency.getString("number"));
    }

    /**
     * The orgs among orgIds whose merge control flow in their own currency (EC) is submitted or
     * archived at the scenario, year and period.
     */
    public static Set<Long> getMergeECFlowstatusOfOrgs(long modelId, Long scenarioId, Long yearId, Long periodId, Long[] orgIds) {
        return orgsWhere(McStatus.batchGetMcStatus(modelId, Arrays.asList(orgIds),
                scenarioId, yearId, periodId), status -> status.getFlow().isSubmit());
    }

    /**
     * The orgs whose parent-currency flow is submitted at the scenario, year and period.
     */
    public static Set<Long> getMergePCFlowstatusOfOrgs(long modelId, Long scenarioId, Long yearId, Long periodId, Long[] orgIds) {
        return orgsWhere(McStatus.batchGetMcStatus(modelId, Arrays.asList(orgIds),
                scenarioId, yearId, periodId), status -> status.getPcFlow().isSubmit());
    }

    /**
     * The orgs whose flow in the currency (its own record, else the parent-currency one) is submitted.
     */
    public static Set<Long> getMergePCFlowstatusOfOrgs(long modelId, Long scenarioId, Long yearId, Long periodId, String currencyNum,
            Long[] orgIds) {
        return orgsWhere(MergeStatusHelper.batchGetMcStatus(modelId, scenarioId, yearId, periodId,
                new HashSet<>(Arrays.asList(orgIds)), currencyNum), status -> status.getPcFlow().isSubmit());
    }

    /** The orgs whose merge control status passes the test. */
    private static Set<Long> orgsWhere(Map<Long, McStatus> statuses,
            Predicate<McStatus> test) {
        Set<Long> result = new HashSet<>(statuses.size());
        statuses.forEach((orgId, status) -> {
            if (test.test(status)) {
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
     * that mapping entry, else any mapping set of the model.
     */
    public static boolean checkMappingSetEnable(long entryId, long modelId) {
        QFilter filter = new QFilter("status", "=", "1");
        filter.and(entryId != 0L ? new QFilter("entryentity.id", "=", entryId) : new QFilter("model", "=", modelId));
        return QueryServiceHelper.exists("bcm_bdmapping", new QFilter[]{filter});
    }

    /**
     * The fields of the entity by number with their display names, in the entity's order.
     */
    public static Map<String, String> getAttrMapByEntityNumber(String entityNumber) {
        Map<String, String> attrs = new LinkedHashMap<>(16);
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        if (type != null) {
            for (IDataEntityProperty property : type.getProperties()) {
                attrs.put(property.getName(), String.valueOf(property.getDisplayName()));
            }
        }
        return attrs;
    }

    /**
     * The dimension of the model with the number (bcm_dimension: id, number, name, memberform); a number that is no
     * dimension of the model names a base data entity, described the same way (its entity as memberform).
     */
    public static DynamicObject getDimPair(long modelId, String dimNumber) {
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "id,number,name,memberform",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", dimNumber)});
        if (dim != null) {
            return dim;
        }
        DynamicObject baseData = BusinessDataServiceHelper.newDynamicObject("bcm_dimension");
        baseData.set("number", dimNumber);
        MainEntityType type = EntityMetadataCache.getDataEntityType(dimNumber);
        baseData.set("name", type == null ? dimNumber : String.valueOf(type.getDisplayName()));
        baseData.set("memberform", dimNumber);
        return baseData;
    }

    /**
     * The fields a member mapping sheet loads of its rows: of a single-member mapping
     * (bcm_issinglemap) when single, else of a combined mapping (bcm_isgroupmap) with its source
     * and target entries.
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
     * with a default member (mapped type TARGET_DEFAULT).
     */
    public static List<String> getTarLackDims(Long schemeId) {
        List<String> dims = new ArrayList<>(4);
        if (schemeId == null) {
            return dims;
        }
        QFilter filter = new QFilter("scheme", "=", schemeId);
        filter.and("mappedtype", "=", DimMappTypeEnum.TARGET_DEFAULT.getCode());
        for (DynamicObject row : QueryServiceHelper.query("bcm_isdimmap",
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
        return String.join(",", DataLockHelper.getLockDimNumbers(modelId));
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
        Map<String, String> members = new LinkedHashMap<>(8);
        List<String> lockDims = Arrays.asList(lockDim.split(","));
        for (int i = 0; i < dims.length && i < dimData.length; i++) {
            if (lockDims.contains(dims[i])) {
                members.put(dims[i], dimData[i]);
            }
        }
        Pair<Boolean, List<Pair<String, String>>> lock = kd.fi.bcm.business.dimension.datalock.MultiDimLockService
                .getInstance().queryMultiDimLockScopeByNumber(modelId, orgNum, sceneNum, yearNum, periodNum, currencyNum)
                .isLockedForExtendDim(members, null);
        if (!lock.p1) {
            return false;
        }
        StringBuilder key = new StringBuilder();
        members.forEach((dim, member) -> key.append(key.length() == 0 ? "" : ",").append(dim).append('|').append(member));
        warnRpt.put(key.toString(), lock.p2.stream().map(p -> p.p1).collect(Collectors.joining(",")));
        return true;
    }

    /** checkLock for a cube cell: allDim are the dimension numbers of the members saveDimNums. */
    public static boolean checkLock(SaveCommandInfo info, List<String> allDim, String[] saveDimNums,
            String lockDim, Map<String, String> warnRpt, Long modelId, String sceneNum, String orgNum, String yearNum,
            String periodNum, String currencyNum) {
        return checkLock(allDim.toArray(new String[0]), saveDimNums, lockDim, warnRpt, modelId, sceneNum, orgNum, yearNum,
                periodNum, currencyNum);
    }

    /** The rows noted by checkLock, by lock name, then dimension, to the locked members. */
    public static Map<String, Map<String, List<String>>> getMsgMap(Map<String, String> warnRpt) {
        Map<String, Map<String, List<String>>> msg = new LinkedHashMap<>(4);
        warnRpt.forEach((members, locks) -> {
            for (String lockName : locks.split(",")) {
                Map<String, List<String>> byDim = msg.computeIfAbsent(lockName, k -> new LinkedHashMap<>(4));
                for (String member : members.split(",")) {
                    String[] dm = member.split("\\|", 2);
                    List<String> list = byDim.computeIfAbsent(dm[0], k -> new ArrayList<>(4));
                    if (dm.length > 1 && !list.contains(dm[1])) {
                        list.add(dm[1]);
                    }
                }
            }
        });
        return msg;
    }

    /**
     * The schemes' dimension mappings (bcm_isdimmap) into the dimension: p1 their ids, p2 of those that take a public
     * mapping (pubmappingid, an entry of bcm_bdmapping) the public mapping's id by the dimension mapping's id.
     */
    public static Pair<Set<Long>, Map<Long, Long>> getDimAndSetPair(Collection<Long> schemeIds, Long dimId) {
        Set<Long> dimMapIds = new LinkedHashSet<>(8);
        Map<Long, Long> pubMappings = new LinkedHashMap<>(4);
        if (schemeIds == null || schemeIds.isEmpty()) {
            return Pair.onePair(dimMapIds, pubMappings);
        }
        for (DynamicObject row : QueryServiceHelper.query("bcm_isdimmap", "id,pubmappingid,isdimmaptargentry.tagdimension",
                new QFilter[]{new QFilter("scheme", "in", schemeIds)})) {
            if (dimId == null || row.getLong("isdimmaptargentry.tagdimension") != dimId) {
                continue;
            }
            dimMapIds.add(row.getLong("id"));
            if (row.getLong("pubmappingid") != 0L) {
                pubMappings.put(row.getLong("id"), row.getLong("pubmappingid"));
            }
        }
        return Pair.onePair(dimMapIds, pubMappings);
    }

    /**
     * Adds to rows the maps of the public mappings (dimension mapping id to public mapping id, see getDimAndSetPair)
     * of the dimension (number) that map onto one of the members: single-member map rows (schemeid, dimmapid,
     * srcmembnumber, targmembnumber) under the scheme and dimension mapping that take the public mapping.
     */
    public static void addPubMapping(List<DynamicObject> rows, Map<Long, Long> pubMappings, List<String> memberNums, String dimNumber) {
        if (pubMappings == null || pubMappings.isEmpty()) {
            return;
        }
        Set<Long> ofDimension = new HashSet<>(pubMappings.size());
        for (DynamicObject entry : QueryServiceHelper.query("bcm_bdmapping", "entryentity.id,entryentity.dimension.number",
                new QFilter[]{new QFilter("entryentity.id", "in", pubMappings.values())})) {
            if (dimNumber == null || dimNumber.equals(entry.getString("entryentity.dimension.number"))) {
                ofDimension.add(entry.getLong("entryentity.id"));
            }
        }
        Map<Long, Long> schemeOfDimMap = new HashMap<>(pubMappings.size());
        QueryServiceHelper.query("bcm_isdimmap", "id,scheme", new QFilter[]{new QFilter("id", "in", pubMappings.keySet())})
                .forEach(row -> schemeOfDimMap.put(row.getLong("id"), row.getLong("scheme")));
        for (Map.Entry<Long, Long> pub : pubMappings.entrySet()) {
            if (!ofDimension.contains(pub.getValue())) {
                continue;
            }
            for (DynamicObject map : QueryServiceHelper.query(SINGLE_MAP, "schemeid,dimmapid,srcmembnumber,targmembnumber",
                    new QFilter[]{new QFilter("pubmappingid", "=", pub.getValue()), new QFilter("targmembnumber", "in", memberNums)})) {
                map.set("schemeid", schemeOfDimMap.get(pub.getKey()));
                map.set("dimmapid", pub.getKey());
                rows.add(map);
            }
        }
    }

    /**
     * Of the schemes, per member number asked (with "*" for every member): p1 (taken in) those that map onto the
     * member in the dimension, by a single-member map of their own or of a public mapping they take, or that fill the
     * dimension with it as default (mapped type TARGET_DEFAULT); p2 (given out) those whose own single-member maps take
     * the member as a source and map it onto another member.
     */
    public static Pair<Map<String, List<Long>>, Map<String, List<Long>>> filterSingleMapMems(Long dimId,
            Collection<Long> schemeIds, List<String> memberNums) {
        Map<String, List<Long>> takenIn = new HashMap<>(memberNums.size());
        Map<String, List<Long>> givenOut = new HashMap<>(memberNums.size());
        if (schemeIds == null || schemeIds.isEmpty()) {
            return Pair.onePair(takenIn, givenOut);
        }
        Pair<Set<Long>, Map<Long, Long>> dimAndSet = getDimAndSetPair(schemeIds, dimId);
        List<DynamicObject> maps = new ArrayList<>(16);
        if (!dimAndSet.p1.isEmpty()) {
            maps.addAll(QueryServiceHelper.query(SINGLE_MAP, "schemeid,dimmapid,srcmembnumber,targmembnumber",
                    new QFilter[]{new QFilter("schemeid", "in", schemeIds), new QFilter("dimmapid", "in", dimAndSet.p1)}));
        }
        for (DynamicObject map : maps) {
            String source = map.getString("srcmembnumber");
            String target = map.getString("targmembnumber");
            if (source != null && memberNums.contains(source) && target != null && !target.equals(source) && !"*".equals(target)) {
                addOnce(givenOut, source, map.getLong("schemeid"));
            }
        }
        String dimNumber = null;
        DynamicObject dimension = QueryServiceHelper.queryOne("bcm_dimension", "number", new QFilter[]{new QFilter("id", "=", dimId)});
        if (dimension != null) {
            dimNumber = dimension.getString("number");
        }
        addPubMapping(maps, dimAndSet.p2, memberNums, dimNumber);
        for (DynamicObject map : maps) {
            String target = map.getString("targmembnumber");
            if (target != null && memberNums.contains(target)) {
                addOnce(takenIn, target, map.getLong("schemeid"));
            }
        }
        for (DynamicObject row : QueryServiceHelper.query("bcm_isdimmap",
                "scheme,isdimmaptargentry.tagdimension,isdimmaptargentry.isdimmaptargdefval.targetmemnum", new QFilter[]{
                        new QFilter("scheme", "in", schemeIds),
                        new QFilter("mappedtype", "=", DimMappTypeEnum.TARGET_DEFAULT.getCode())})) {
            String target = row.getString("isdimmaptargentry.isdimmaptargdefval.targetmemnum");
            if (dimId != null && row.getLong("isdimmaptargentry.tagdimension") == dimId && target != null && memberNums.contains(target)) {
                addOnce(takenIn, target, row.getLong("scheme"));
            }
        }
        return Pair.onePair(takenIn, givenOut);
    }

    private static void addOnce(Map<String, List<Long>> map, String member, Long schemeId) {
        List<Long> ids = map.computeIfAbsent(member, k -> new ArrayList<>(4));
        if (!ids.contains(schemeId)) {
            ids.add(schemeId);
        }
    }

    /**
     * The schemes (of those given) whose Scenario single maps, when they have any, take the scenario (or "*"); as
     * filterSchemeByScenarioAndDate without the dates.
     */
    public static Set<Long> filterSchemeByScenario(long modelId, String scenarioNum, List<Long> schemeIds) {
        List<Long> kept = new ArrayList<>(schemeIds);
        filterIdSingleMapMems(MemberReader.getDimensionIdByNum(modelId, "Scenario"), kept, scenarioNum);
        return new LinkedHashSet<>(kept);
    }

    /**
     * The model's exchange-rate orgs (bcm_entitymembertree.isexchangerate).
     */
    public static Set<Long> getRateOrgIdSet(Long modelId) {
        Set<Long> ids = new HashSet<>(8);
        QueryServiceHelper.query("bcm_entitymembertree", "id", new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("isexchangerate", "=", Boolean.TRUE)}).forEach(row -> ids.add(row.getLong("id")));
        return ids;
    }

    /**
     * Adds to the org rows (id, name, number, parent, isleaf, currency.name) the model's exchange-rate orgs they do
     * not hold yet.
     */
    public static void addExchangeRateOrg(DynamicObjectCollection orgs, Long modelId) {
        Set<Long> present = new HashSet<>(orgs.size());
        orgs.forEach(org -> present.add(org.getLong("id")));
        for (DynamicObject org : QueryServiceHelper.query("bcm_entitymembertree", "id,name,number,parent,isleaf,currency.name",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("isexchangerate", "=", Boolean.TRUE)}, "dseq")) {
            if (present.add(org.getLong("id"))) {
                orgs.add(org);
            }
        }
    }

    /**
     * Sets the collection's rate currencies (id, number) to the currencies the scheme maps onto in the Currency
     * dimension (its single-member maps' targets, "*" left out), for the rate org (number) it collects.
     */
    public static void saveRateSchemeCurrency2IntEntity(IntegrateEntity intEntity, long schemeId,
            String orgNumber) {
        long modelId = intEntity.getModel().p1;
        Long currencyDimId = MemberReader.getDimensionIdByNum(modelId, "Currency");
        List<String> currencyNums = new ArrayList<>(4);
        Set<Long> dimMapIds = getDimAndSetPair(Collections.singletonList(schemeId), currencyDimId).p1;
        if (!dimMapIds.isEmpty()) {
            for (DynamicObject map : QueryServiceHelper.query(SINGLE_MAP, "targmembnumber",
                    new QFilter[]{new QFilter("schemeid", "=", schemeId), new QFilter("dimmapid", "in", dimMapIds)})) {
                String target = map.getString("targmembnumber");
                if (target != null && !"*".equals(target) && !currencyNums.contains(target)) {
                    currencyNums.add(target);
                }
            }
        }
        intEntity.getCurrency4Rate().clear();
        if (currencyNums.isEmpty()) {
            return;
        }
        for (DynamicObject currency : QueryServiceHelper.query("bcm_currencymembertree", "id,number",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "in", currencyNums)})) {
            intEntity.getCurrency4Rate().add(Pair.onePair(currency.getLong("id"), currency.getString("number")));
        }
    }
}
