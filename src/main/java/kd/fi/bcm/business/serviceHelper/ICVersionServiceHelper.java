package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * Intercompany versions (model parameter CM060): an intercompany member (bcm_icmembertree) keeps
 * the ranges in which it is out of use as records (forbiddenrecords: forbiddentype, from
 * forbiddeneffdate until forbiddenexpdate), and its cube member keeps them as its versions.
 */
public class ICVersionServiceHelper {

    private static final String IC_TREE = "bcm_icmembertree";

    private static final String RECORDS = "forbiddenrecords";

    private static final String RECORD_FIELDS = RECORDS + "," + RECORDS + ".forbiddentype," + RECORDS + ".forbiddeneffdate,"
            + RECORDS + ".forbiddenexpdate";

    private ICVersionServiceHelper() {
    }

    /** Whether the dimension is the intercompany dimension of a model with versions on. */
    public static boolean isICVersion(long modelId, String dimNumber) {
        return DimTypesEnum.INTERCOMPANY.getNumber().equals(dimNumber) && ConfigServiceHelper.getBoolParam(modelId, "CM060");
    }

    /**
     * Opens the versions of a model: each intercompany entity below ICEntity without records gets
     * type-0 records for the ranges, from the model's begin date on, in which its organisation
     * (the org of the same number) is not in effect by its business change records (bizchangerds,
     * bizeffdate until bizexpdate); an org without such records is always in effect. Then the cube
     * takes the records.
     */
    public static void openICVersion(long modelId) {
        QFilter byModel = new QFilter("model", "=", modelId);
        Map<String, List<Date[]>> inEffect = new HashMap<>(64);
        for (DynamicObject org : BusinessDataServiceHelper.load("bcm_entitymembertree",
                "id,number,bizchangerds,bizchangerds.bizeffdate,bizchangerds.bizexpdate", new QFilter[]{byModel})) {
            List<Date[]> ranges = new ArrayList<>(4);
            org.getDynamicObjectCollection("bizchangerds").forEach(r -> ranges.add(new Date[]{r.getDate("bizeffdate"), r.getDate("bizexpdate")}));
            if (!ranges.isEmpty()) {
                inEffect.putIfAbsent(org.getString("number"), ranges);
            }
        }
        Date begin = EntityVersioningUtil.getModelBeginDate(modelId);
        List<DynamicObject> saves = new ArrayList<>(16);
        for (DynamicObject ic : BusinessDataServiceHelper.load(IC_TREE, "id,number," + RECORD_FIELDS,
                new QFilter[]{byModel, new QFilter("parent.number", "=", "ICEntity")})) {
            DynamicObjectCollection records = ic.getDynamicObjectCollection(RECORDS);
            List<Date[]> ranges = inEffect.get(ic.getString("number"));
            if (!records.isEmpty() || ranges == null) {
                continue;
            }
            ranges.sort(Comparator.comparing(r -> r[0] == null ? new Date(Long.MIN_VALUE) : r[0]));
            Date from = begin;
            for (Date[] range : ranges) {
                if (from == null) {
                    break;
                }
                if (range[0] != null && range[0].after(from)) {
                    addRecord(records, from, range[0]);
                }
                from = range[1] == null ? null : range[1].after(from) ? range[1] : from;
            }
            if (from != null) {
                addRecord(records, from, null);
            }
            if (!records.isEmpty()) {
                saves.add(ic);
            }
        }
        if (!saves.isEmpty()) {
            SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
        }
        batchSynchroMemberSlowEvolving(modelId);
    }

    /**
     * Gives every intercompany member of the model's cube the records of the members of its number
     * as versions (type, effdate, expdate); a member without records gets none.
     */
    public static void batchSynchroMemberSlowEvolving(long modelId) {
        Map<String, List<Map<String, Object>>> versions = new LinkedHashMap<>(64);
        for (DynamicObject ic : BusinessDataServiceHelper.load(IC_TREE, "id,number," + RECORD_FIELDS,
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            List<Map<String, Object>> list = new ArrayList<>(4);
            for (DynamicObject record : ic.getDynamicObjectCollection(RECORDS)) {
                Map<String, Object> version = new LinkedHashMap<>(4);
                version.put("type", record.getString("forbiddentype"));
                version.put("effdate", record.getDate("forbiddeneffdate"));
                version.put("expdate", record.getDate("forbiddenexpdate"));
                list.add(version);
            }
            versions.merge(ic.getString("number"), list, (a, b) -> a.isEmpty() ? b : a);
        }
        String cube = MemberReader.findModelNumberById(modelId);
        versions.forEach((number, list) -> OlapServiceHelper.setMemberVersions(cube, DimTypesEnum.INTERCOMPANY.getNumber(), number, list));
    }

    private static void addRecord(DynamicObjectCollection records, Date from, Date until) {
        DynamicObject record = records.addNew();
        record.set("seq", records.size());
        record.set("forbiddentype", "0");
        record.set("forbiddeneffdate", from);
        record.set("forbiddenexpdate", until);
        record.set("forbiddenmodifier", RequestContext.get().getCurrUserId());
        record.set("forbiddenmodifytime", TimeServiceHelper.now());
    }
}
