package kd.fi.bcm.business.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.DimEntityNumEnum;

/**
 * Members of a dimension in the order of the dimension tree (dseq); for the entity dimension with
 * a consolidation scheme given, the tree of that scheme (cslscheme).
 */
public class DimMemberSortUtil {

    private static final String MEMBER_ORDER = "bcm_memberorder";

    /**
     * The numbers of the given members in the order of the scheme's tree. A member whose number
     * is not in that tree is left out.
     */
    public static List<String> getMemberIds(long modelId, String dimNumber, long schemeId, Collection<Long> ids) {
        String entity = getMemberEntity(modelId, dimNumber);
        Set<String> numbers = new HashSet<>(ids.size());
        for (DynamicObject row : QueryServiceHelper.query(entity, "number", new QFilter[]{new QFilter("id", "in", ids)})) {
            numbers.add(row.getString("number"));
        }
        Set<String> sorted = new LinkedHashSet<>(numbers.size());
        for (DynamicObject row : queryTree(modelId, dimNumber, entity, schemeId)) {
            if (numbers.contains(row.getString("number"))) {
                sorted.add(row.getString("number"));
            }
        }
        return new ArrayList<>(sorted);
    }

    /**
     * The position (from 0) of each of the given member numbers in the tree order; a number
     * outside the tree has no entry.
     */
    public static Map<String, Integer> getMemberNumber2SequenceMap(long modelId, String dimNumber, Long schemeId,
                                                                   Collection<String> numbers) {
        String entity = getMemberEntity(modelId, dimNumber);
        Map<String, Integer> result = new HashMap<>(16);
        int seq = 0;
        for (DynamicObject row : queryTree(modelId, dimNumber, entity, schemeId == null ? 0L : schemeId)) {
            String number = row.getString("number");
            if ((numbers == null || numbers.contains(number)) && !result.containsKey(number)) {
                result.put(number, seq++);
            }
        }
        return result;
    }

    /**
     * Brings the kept member order of the dimension (bcm_memberorder rows: memberid, number, dseq
     * by model and member entity) up to date when the dimension's members changed since it was
     * written (the rows no longer match the tree's members).
     */
    public static void compareTimeOfChangeAndRefresh(long modelId, Long schemeId, long dimensionId) {
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "number", new QFilter[]{new QFilter("id", "=", dimensionId)});
        if (dim == null) {
            return;
        }
        String dimNumber = dim.getString("number");
        String entity = DimEntityNumEnum.getEntieyNumByNumber(dimNumber);
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("membertype", "=", entity);
        if ("bcm_userdefinedmembertree".equals(entity)) {
            Set<Long> otherIds = new HashSet<>(16);
            QueryServiceHelper.query(entity, "id", new QFilter[]{new QFilter("model", "=", modelId),
                    new QFilter("dimension.number", "!=", dimNumber)}).forEach(row -> otherIds.add(row.getLong("id")));
            if (!otherIds.isEmpty()) {
                filter.and(new QFilter("memberid", "not in", otherIds));
            }
        }
        Set<String> kept = new HashSet<>(16);
        QueryServiceHelper.query(MEMBER_ORDER, "number", new QFilter[]{filter}).forEach(row -> kept.add(row.getString("number")));
        QFilter treeFilter = new QFilter("model", "=", modelId);
        if (PresetConstant.ENTITY_DIM.equals(dimNumber) && schemeId != null && schemeId != 0L) {
            treeFilter.and(new QFilter("cslscheme", "=", schemeId));
        } else if ("bcm_userdefinedmembertree".equals(entity)) {
            treeFilter.and(new QFilter("dimension.number", "=", dimNumber));
        }
        List<DynamicObject> tree = QueryServiceHelper.query(entity, "id,number,dseq", new QFilter[]{treeFilter}, "dseq");
        Set<String> current = new HashSet<>(tree.size());
        tree.forEach(row -> current.add(row.getString("number")));
        if (current.equals(kept)) {
            return;
        }
        DeleteServiceHelper.delete(MEMBER_ORDER, new QFilter[]{filter});
        List<DynamicObject> rows = new ArrayList<>(tree.size());
        for (DynamicObject member : tree) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(MEMBER_ORDER);
            row.set("model", modelId);
            row.set("membertype", entity);
            row.set("memberid", member.getLong("id"));
            row.set("number", member.getString("number"));
            row.set("dseq", member.getInt("dseq"));
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    private static List<DynamicObject> queryTree(long modelId, String dimNumber, String entity, long schemeId) {
        QFilter filter = new QFilter("model", "=", modelId);
        if (PresetConstant.ENTITY_DIM.equals(dimNumber) && schemeId != 0) {
            filter.and(new QFilter("cslscheme", "=", schemeId));
        } else if ("bcm_userdefinedmembertree".equals(entity)) {
            filter.and(new QFilter("dimension.number", "=", dimNumber));
        }
        return QueryServiceHelper.query(entity, "number,dseq", new QFilter[]{filter}, "dseq");
    }

    private static String getMemberEntity(long modelId, String dimNumber) {
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "membermodel", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("number", "=", dimNumber)});
        return dim == null ? "bcm_userdefinedmembertree" : dim.getString("membermodel");
    }

    /**
     * Records that the dimension's members changed: the current time in the field (e.g.
     * "changetime") of the view (bcm_cslscheme) when a view is given (not null or 0), else of
     * the dimension (bcm_dimension) of the model.
     */
    public static void upadteDimChangeTime(long modelId, Long schemeId, Long dimensionId, String field) {
        boolean byScheme = schemeId != null && schemeId != 0L;
        String entity = byScheme ? "bcm_cslscheme" : "bcm_dimension";
        QFilter filter = new QFilter("id", "=", byScheme ? schemeId : dimensionId);
        filter.and(new QFilter("model", "=", modelId));
        DynamicObject[] rows = BusinessDataServiceHelper.load(entity, "id," + field, new QFilter[]{filter});
        for (DynamicObject row : rows) {
            row.set(field, TimeServiceHelper.now());
        }
        if (rows.length > 0) {
            SaveServiceHelper.save(rows);
        }
    }
}
