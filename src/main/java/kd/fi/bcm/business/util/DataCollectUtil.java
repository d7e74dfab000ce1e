package kd.fi.bcm.business.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Helpers of data collection.
 */
public class DataCollectUtil {

    private DataCollectUtil() {
    }

    /**
     * The member numbers of the dimension the current user has no permission on.
     */
    public static Set<String> getNotPermNumsByNums(long modelId, String dimNumber, Collection<String> numbers) {
        Map<Long, String> members = queryMembers(modelId, dimNumber, numbers);
        Set<String> result = new HashSet<>(8);
        if (members.isEmpty()) {
            return result;
        }
        long dimId = DimensionServiceHelper.getIdByNum("bcm_dimension", modelId, dimNumber);
        PermissionService service = PermissionServiceImpl.getInstance(modelId);
        for (Long id : service.matchNoPermMembers(dimId, DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNumber), members.keySet())) {
            result.add(members.get(id));
        }
        return result;
    }

    /**
     * The member numbers of the dimension the current user may read or write.
     */
    public static Set<String> getReadOrWritePermMembersByNums(Long modelId, String dimNumber, Collection<String> numbers) {
        Set<String> result = new HashSet<>(numbers);
        result.retainAll(queryMembers(modelId, dimNumber, numbers).values());
        result.removeAll(getNotPermNumsByNums(modelId, dimNumber, numbers));
        return result;
    }

    /**
     * Saves the data collection records (bcm_datacollect).
     */
    public static void saveDataCollects(List<DynamicObject> dataCollects) {
        if (!dataCollects.isEmpty()) {
            SaveServiceHelper.save(dataCollects.toArray(new DynamicObject[0]));
        }
    }

    /**
     * The message of an exception, else its type.
     */
    public static String getErrorMsg(Throwable e) {
        return e.getMessage() != null ? e.getMessage() : e.getClass().getName();
    }

    /**
     * The saved data collection screening plan (bcm_datacollectscreen) as lists by name: orgNums and orgIds
     * (field org), catalogNames and catalogIds (templatecatalog), templateNums (template), status (collectstatus,
     * the codes as integers) and check, one element, true when the plan filters by nothing.
     */
    public static Map<String, List> datacollectscreenById(long planId) {
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(planId, "bcm_datacollectscreen");
        Map<String, List> result = new HashMap<>(8);
        List<String> orgNums = new ArrayList<>();
        List<Long> orgIds = new ArrayList<>();
        List<String> catalogNames = new ArrayList<>();
        List<Long> catalogIds = new ArrayList<>();
        List<String> templateNums = new ArrayList<>();
        List<Integer> status = new ArrayList<>();
        for (DynamicObject row : plan.getDynamicObjectCollection("org")) {
            DynamicObject org = row.getDynamicObject("fbasedataid");
            orgNums.add(org.getString("number"));
            orgIds.add(org.getLong("id"));
        }
        for (DynamicObject row : plan.getDynamicObjectCollection("templatecatalog")) {
            DynamicObject catalog = row.getDynamicObject("fbasedataid");
            catalogNames.add(catalog.getString("name"));
            catalogIds.add(catalog.getLong("id"));
        }
        for (DynamicObject row : plan.getDynamicObjectCollection("template")) {
            templateNums.add(row.getDynamicObject("fbasedataid").getString("number"));
        }
        String codes = plan.getString("collectstatus");
        if (codes != null) {
            for (String code : codes.split(",")) {
                if (!code.trim().isEmpty()) {
                    status.add(Integer.valueOf(code.trim()));
                }
            }
        }
        result.put("check", Collections.singletonList(orgIds.isEmpty() && catalogIds.isEmpty() && templateNums.isEmpty() && status.isEmpty()));
        result.put("orgNums", orgNums);
        result.put("orgIds", orgIds);
        result.put("catalogNames", catalogNames);
        result.put("catalogIds", catalogIds);
        result.put("templateNums", templateNums);
        result.put("status", status);
        return result;
    }

    private static Map<Long, String> queryMembers(long modelId, String dimNumber, Collection<String> numbers) {
        Map<Long, String> members = new HashMap<>(numbers.size());
        if (numbers.isEmpty()) {
            return members;
        }
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("number", "in", numbers));
        String entity = DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNumber);
        if ("bcm_userdefinedmembertree".equals(entity)) {
            filter.and(new QFilter("dimension.number", "=", dimNumber));
        }
        for (DynamicObject row : QueryServiceHelper.query(entity, "id,number", new QFilter[]{filter})) {
            members.put(row.getLong("id"), row.getString("number"));
        }
        return members;
    }

    /** The formula functions (lower case) whose data collection can run for many cells in one batch. */
    private static final Set<String> CAN_BATCH_FORMULAS = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList("acct")));

    public static Set<String> getCanBatchFormulaNums() {
        return CAN_BATCH_FORMULAS;
    }

    /**
     * Sets the collect status of the data collection record (bcm_datacollect) of the org and template in the model,
     * scenario, year and period, creating the record when there is none, and keeps it under the run's group.
     */
    public static void setCaculateStatus(char status, Long modelId, Long scenarioId, Long fyId, Long periodId,
                                         Long orgId, Long templateId, long group) {
        QFilter filter = new QFilter("model", "=", modelId).and("scenario", "=", scenarioId).and("fy", "=", fyId)
                .and("period", "=", periodId).and("org", "=", orgId).and("template", "=", templateId);
        DynamicObject record = BusinessDataServiceHelper.loadSingle("bcm_datacollect",
                "id,model,scenario,fy,period,org,template,collectstatus,group,modifydate,modifier", filter.toArray());
        if (record == null) {
            record = BusinessDataServiceHelper.newDynamicObject("bcm_datacollect");
            record.set("model", modelId);
            record.set("scenario", scenarioId);
            record.set("fy", fyId);
            record.set("period", periodId);
            record.set("org", orgId);
            record.set("template", templateId);
        }
        record.set("collectstatus", String.valueOf(status));
        record.set("group", group);
        record.set("modifydate", TimeServiceHelper.now());
        record.set("modifier", RequestContext.get().getUserId());
        SaveServiceHelper.save(new DynamicObject[]{record});
    }

    /** The member data collection writes to in a dimension it does not take from the template: dimension number to member number. */
    private static final Map<String, String> COLLECT_DEFAULT_MEMBERS = new HashMap<>(4);

    static {
        COLLECT_DEFAULT_MEMBERS.put("Process", "IRpt");
        COLLECT_DEFAULT_MEMBERS.put("Currency", "EC");
        COLLECT_DEFAULT_MEMBERS.put("AuditTrail", "EntityInput");
    }

    /**
     * The member of the dimension that data collection writes to by default (process IRpt, currency EC, audit trail
     * EntityInput). For the currency of an org (orgId not 0) it is the org's own currency.
     */
    public static IDNumberTreeNode getDefautMem(String modelNumber, String dimNumber, long orgId) {
        String number = COLLECT_DEFAULT_MEMBERS.get(dimNumber);
        if ("Currency".equals(dimNumber) && orgId != 0L) {
            DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "currency.number",
                    new QFilter[]{new QFilter("id", "=", orgId)});
            if (org != null && org.getString("currency.number") != null) {
                number = org.getString("currency.number");
            }
        }
        return MemberReader.findMemberByNumber(modelNumber, dimNumber, number);
    }

    /**
     * The page members the org's page selections (bcm_pageselect) give each template: template id to dimension
     * number to member number. A row of the org wins over one of org 0; every template has a map, empty when none.
     */
    public static Map<Long, Map<String, String>> collectPageSelect(String modelNumber, String orgNumber, List<Long> templateIds) {
        Map<Long, Map<String, String>> result = new HashMap<>(templateIds.size());
        templateIds.forEach(t -> result.put(t, new HashMap<>(8)));
        if (templateIds.isEmpty()) {
            return result;
        }
        long orgId = MemberReader.findEntityMemberByNum(modelNumber, orgNumber).getId();
        QFilter filter = new QFilter("template", "in", templateIds).and("org", "in", Arrays.asList(orgId, 0L))
                .and("type", "!=", "1");
        Set<String> ownRows = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bcm_pageselect",
                "template.id,org.id,dimension.number,dimension.membermodel,member", filter.toArray())) {
            Long templateId = row.getLong("template.id");
            String dim = row.getString("dimension.number");
            boolean own = row.getLong("org.id") == orgId;
            if (!own && ownRows.contains(templateId + "|" + dim)) {
                continue;
            }
            if (own) {
                ownRows.add(templateId + "|" + dim);
            }
            result.get(templateId).put(dim, MemberReader.findMemberById(modelNumber,
                    row.getString("dimension.membermodel"), row.getLong("member")).getNumber());
        }
        return result;
    }
}
