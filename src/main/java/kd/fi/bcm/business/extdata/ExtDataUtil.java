/*
 * Static helpers that read one model's extended-data setup through the platform query and data
 * services. They return the disabled extends models, the extends groups that take part in the
 * merge, and the associated members of multi-select extended fields. getMultiF7ValueByExtMems
 * calls getMultiF7ValueByExtMem once per number. That method loads the field's association
 * entries, orders them by seq, resolves each entry's member through its dimension's member table,
 * and passes the rows to MultiF7Results.buildParam. refId turns every reference value those
 * entries hold into a long id. No state is kept between calls, so each call queries again.
 */
package kd.fi.bcm.business.extdata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * Helpers of the extended data.
 */
public class ExtDataUtil {

    /** The common dimensions every extended data row of a report is fixed on. */
    public static final List<String> fixDims = Collections.unmodifiableList(Arrays.asList(
            DimTypesEnum.SCENARIO.getNumber(), DimTypesEnum.YEAR.getNumber(), DimTypesEnum.PERIOD.getNumber(),
            DimTypesEnum.CURRENCY.getNumber(), DimTypesEnum.ENTITY.getNumber(), DimTypesEnum.PROCESS.getNumber(),
            DimTypesEnum.AUDITTRIAL.getNumber()));

    /**
     * Only static members are offered, so the class is never instantiated.
     */
    private ExtDataUtil() {
    }

    /** The model's disabled extends models: number to name. */
    public static Map<String, String> getAllDisableEXTModel(long modelId) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("enable", "=", Boolean.FALSE);
        // Insertion order follows the query result; if two rows share a number, the later name
        // replaces the earlier one but the key keeps its first position.
        Map<String, String> models = new LinkedHashMap<>(8);
        for (DynamicObject model : QueryServiceHelper.query("bcm_extendsmodel", "number,name", new QFilter[]{filter})) {
            models.put(model.getString("number"), model.getString("name"));
        }
        return models;
    }

    /** The numbers of the model's extends groups that take part in the merge. */
    public static List<String> getExtInMergeGroups(long modelId) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("isparticipmerge", "=", Boolean.TRUE);
        List<String> groups = new ArrayList<>(8);
        for (DynamicObject group : QueryServiceHelper.query("bcm_structofextend", "number", new QFilter[]{filter})) {
            groups.add(group.getString("number"));
        }
        return groups;
    }

    /**
     * The members an extended field (multi-select) is associated with (bcm_structofextend.entryentityasso:
     * assodim, assomem, dproperty, scope, seq); no members and no dimension when the field has no association.
     */
    public static MultiF7Results getMultiF7ValueByExtMem(String extNumber, long modelId) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("number", "=", extNumber);
        DynamicObject[] fields = BusinessDataServiceHelper.load("bcm_structofextend", "number,entryentityasso",
                new QFilter[]{filter});
        // An unknown field number gives empty results before buildParam is ever reached.
        if (fields.length == 0) {
            return new MultiF7Results();
        }
        DynamicObjectCollection assos = fields[0].getDynamicObjectCollection("entryentityasso");
        if (assos == null || assos.isEmpty()) {
            return new MultiF7Results();
        }
        List<DynamicObject> sorted = new ArrayList<>(assos);
        // Orders the entries ascending by seq, e.g. seq 3, 1, 2 become 1, 2, 3; List.sort is
        // stable, so equal seqs keep their load order.
        sorted.sort((a, b) -> Integer.compare(a.getInt("seq"), b.getInt("seq")));
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject asso : sorted) {
            long dimId = refId(asso.get("assodim"));
            long memberId = refId(asso.get("assomem"));
            // Each association costs up to two queries (dimension, then member), so n associations
            // mean up to 2n round trips.
            DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "membermodel",
                    new QFilter[]{new QFilter("id", "=", dimId)});
            // membermodel names the entity that stores the dimension's members; with no dimension
            // found the lookup is skipped and the row still goes in with a null number and name.
            DynamicObject member = dim == null ? null : QueryServiceHelper.queryOne(dim.getString("membermodel"),
                    "number,name", new QFilter[]{new QFilter("id", "=", memberId)});
            DynamicObject row = new DynamicObject();
            row.set("memberid", memberId);
            row.set("number", member == null ? null : member.getString("number"));
            row.set("name", member == null ? null : member.getString("name"));
            // A missing scope counts as 0; otherwise its string form is parsed, e.g. "2" gives 2,
            // and a non-numeric value throws NumberFormatException.
            row.set("scope", asso.get("scope") == null ? 0 : Integer.parseInt(asso.get("scope").toString()));
            row.set("pid", refId(asso.get("dproperty")));
            row.set("dimension", dimId);
            rows.add(row);
        }
        // The rows reach buildParam in the seq order built above.
        return MultiF7Results.buildParam(rows, modelId);
    }

    /** The associated members of each of the extended fields that have an association. */
    public static Map<String, MultiF7Results> getMultiF7ValueByExtMems(List<String> extNumbers, long modelId) {
        Map<String, MultiF7Results> results = new LinkedHashMap<>(16);
        for (String extNumber : extNumbers) {
            MultiF7Results result = getMultiF7ValueByExtMem(extNumber, modelId);
            // Fields with no association are left out of the map instead of being mapped to empty
            // results; the map follows the input order, and a repeated number is queried again but
            // stored once.
            if (!result.getList().isEmpty()) {
                results.put(extNumber, result);
            }
        }
        return results;
    }

    /**
     * A reference may arrive as a loaded object, whose id is read, or as a raw id value; null or
     * an empty string gives 0, and anything else is parsed as a long, e.g. "1024" gives 1024L.
     */
    private static long refId(Object ref) {
        if (ref instanceof DynamicObject) {
            return ((DynamicObject) ref).getLong("id");
        }
        return ref == null || ref.toString().isEmpty() ? 0L : Long.parseLong(ref.toString());
    }
}
