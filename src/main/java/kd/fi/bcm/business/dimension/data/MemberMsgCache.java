package kd.fi.bcm.business.dimension.data;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Members of a model's dimensions, read per dimension from the dimension's member entity (bcm_dimension.membermodel)
 * and looked up by member number. Per dimension the caller names the fields to read and the values of a field the
 * members must match (values given again add to the filter); the members are read on the first lookup.
 */
public class MemberMsgCache {

    private final long modelId;
    private final Map<String, String> selectFields = new HashMap<>(8);
    private final Map<String, Map<String, Set<Object>>> filters = new HashMap<>(8);
    private final Map<String, Map<String, DynamicObject>> members = new HashMap<>(8);

    public MemberMsgCache(long modelId) {
        this.modelId = modelId;
    }

    public void setSelectfiled(String dimNumber, String fields) {
        selectFields.put(dimNumber, fields);
        members.remove(dimNumber);
    }

    public void setFilter(String dimNumber, String field, Object value) {
        if (value != null) {
            filters.computeIfAbsent(dimNumber, k -> new HashMap<>(4)).computeIfAbsent(field, k -> new LinkedHashSet<>()).add(value);
            members.remove(dimNumber);
        }
    }

    /**
     * The field of the dimension's member with the number, null when there is no such member.
     */
    public Object getMsg(String dimNumber, String memberNumber, String field) {
        DynamicObject member = members.computeIfAbsent(dimNumber, this::load).get(memberNumber);
        return member == null ? null : member.get(field);
    }

    private Map<String, DynamicObject> load(String dimNumber) {
        Map<String, DynamicObject> result = new HashMap<>(16);
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "membermodel",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", dimNumber)});
        if (dim == null) {
            return result;
        }
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("dimension.number", "=", dimNumber));
        filters.getOrDefault(dimNumber, new HashMap<>(0)).forEach((field, values) -> filter.and(new QFilter(field, "in", values)));
        String fields = selectFields.getOrDefault(dimNumber, "id,name");
        for (DynamicObject member : QueryServiceHelper.query(dim.getString("membermodel"), "number," + fields, filter.toArray())) {
            result.put(member.getString("number"), member);
        }
        return result;
    }
}
