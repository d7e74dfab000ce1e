package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;

/**
 * Member lookups over the member trees of a model.
 */
public class QueryMemberDetailsHelper {

    private QueryMemberDetailsHelper() {
    }

    /**
     * The ids with each shared member replaced by the member it copies.
     */
    public static Set<Long> change2BaseMember(Set<Long> memberIds) {
        return new HashSet<>(TreeStructureServiceHelper.getEntityBaseMemberIds(memberIds).values());
    }

    /**
     * The member a shared member copies, the member itself otherwise.
     */
    public static Long getBaseMemberId(long memberId, String memberEntity) {
        DynamicObject member = QueryServiceHelper.queryOne(memberEntity, "copyfrom.id", new QFilter[]{new QFilter("id", "=", memberId)});
        return member == null || member.getLong("copyfrom.id") == 0L ? memberId : member.getLong("copyfrom.id");
    }

    /**
     * The ids of the members of memberEntity a member and its scope (RangeEnum value) cover; with
     * MEMBERPERM only those the current user may read or write.
     */
    public static Set<Long> queryMemberIdsByRange(String memberEntity, Long memberId, int range, String modelId, DetailTypeEnum type) {
        long model = Long.parseLong(modelId);
        DynamicObject member = QueryServiceHelper.queryOne(memberEntity, "dimension.id", new QFilter[]{new QFilter("id", "=", memberId)});
        Long dimensionId = member == null ? null : member.getLong("dimension.id");
        Set<Long> ids = new HashSet<>(DimensionScope.resolve(memberEntity, model,
                "bcm_userdefinedmembertree".equals(memberEntity) ? dimensionId : null, Collections.singletonMap(memberId, range)));
        if (type == DetailTypeEnum.MEMBERPERM && dimensionId != null && !ids.isEmpty()) {
            ids.removeAll(PermissionServiceImpl.getInstance(model).matchNoPermMembers(dimensionId, memberEntity, ids));
        }
        return ids;
    }

    /**
     * Expands the rows of a multi-member selection (each with "id" and "scope") into the ids of
     * the members of memberEntity they cover.
     */
    public static Set<Long> queryMemberIdsByListData(long modelId, String memberEntity, List<Map<String, String>> list) {
        Map<Long, Integer> memberScopes = new LinkedHashMap<>(list.size());
        for (Map<String, String> item : list) {
            Object scope = item.get("scope");
            memberScopes.put(Long.parseLong(String.valueOf(item.get("id"))),
                    scope == null ? RangeEnum.VALUE_10.getValue() : Integer.parseInt(String.valueOf(scope)));
        }
        if (memberScopes.isEmpty()) {
            return new HashSet<>(0);
        }
        Dimension dimension = null;
        SchemeContext context = new SchemeContext(modelId);
        if ("bcm_userdefinedmembertree".equals(memberEntity)) {
            DynamicObject member = QueryServiceHelper.queryOne(memberEntity, "dimension.number",
                    new QFilter[]{new QFilter("id", "=", memberScopes.keySet().iterator().next())});
            dimension = member == null ? null : context.getDimensionByNumber(member.getString("dimension.number"));
        } else {
            for (Dimension dim : context.getDimensions()) {
                if (memberEntity.equals(dim.getEntity())) {
                    dimension = dim;
                    break;
                }
            }
        }
        if (dimension == null) {
            return new HashSet<>(0);
        }
        return new HashSet<>(new DimensionScope(String.valueOf(modelId), dimension, memberScopes).getResolveScopeIds());
    }

    /** The custom property value (bcm_definedpropertyvalue) with its property (propertyid id, number, name). */
    /**
     * The organisation (bcm_entitymembertree) with the id: id, number, name, parent and whether
     * it is a leaf.
     */
    public static DynamicObject queryOrgMemberDateById(Object orgId) {
        return QueryServiceHelper.queryOne("bcm_entitymembertree", "id,number,name,parent,isleaf",
                new QFilter[]{new QFilter("id", "=", orgId)});
    }

    public static DynamicObject getDefinedPropertyById(Long id) {
        return BusinessDataServiceHelper.loadSingle(id, "bcm_definedpropertyvalue",
                "id,number,name,propertyid,propertyid.id,propertyid.number,propertyid.name");
    }

    /** The numbers of the members of memberEntity the member and its scope (RangeEnum value) cover. */
    public static Set<String> queryMemberNumbersByRange(String memberEntity, Long memberId, String memberNumber, int range,
            String modelId, DetailTypeEnum type) {
        Set<Long> ids = queryMemberIdsByRange(memberEntity, memberId, range, modelId, type);
        Set<String> numbers = new LinkedHashSet<>(ids.size());
        if (!ids.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query(memberEntity, "number", new QFilter[]{new QFilter("id", "in", ids)})) {
                numbers.add(row.getString("number"));
            }
        }
        return numbers;
    }

    /**
     * The member field that keeps the custom property of the value (bcm_definedpropertyvalue: the
     * propertyn of its property), null when it names none.
     */
    public static String getDefinedPropertyField(Long valueId) {
        DynamicObject value = QueryServiceHelper.queryOne("bcm_definedpropertyvalue", "propertyid.propertyn",
                new QFilter[]{new QFilter("id", "=", valueId)});
        String field = value == null ? null : value.getString("propertyid.propertyn");
        return field == null || field.isEmpty() ? null : field;
    }

    /**
     * The numbers of the members of memberEntity (of the model) whose custom property has the
     * value (bcm_definedpropertyvalue; the property names the member field it is kept in,
     * propertyn).
     */
    public static Set<String> getMemberIdsByDefinedRange4Number(String memberEntity, Long valueId, String valueNumber, int range,
            String modelId, DetailTypeEnum type) {
        Set<String> numbers = new LinkedHashSet<>(8);
        String field = getDefinedPropertyField(valueId);
        if (field == null) {
            return numbers;
        }
        for (DynamicObject row : QueryServiceHelper.query(memberEntity, "number", new QFilter[]{
                new QFilter("model", "=", Long.parseLong(modelId)), new QFilter(field, "=", valueId)})) {
            numbers.add(row.getString("number"));
        }
        return numbers;
    }

    /**
     * The members of memberEntity (of the model, and of the consolidation scheme when one other
     * than 0 is given) whose custom property has the value, by id with their tree sequence
     * (dseq).
     */
    public static Map<Long, Integer> getMemberIdsByRange(String memberEntity, long valueId, String valueNumber, int range,
            long modelId, Long schemeId) {
        Map<Long, Integer> result = new LinkedHashMap<>(8);
        String field = getDefinedPropertyField(valueId);
        if (field == null) {
            return result;
        }
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter(field, "=", valueId));
        if (schemeId != null && schemeId != 0L) {
            filter.and(new QFilter("cslscheme", "=", schemeId));
        }
        for (DynamicObject row : QueryServiceHelper.query(memberEntity, "id,dseq", new QFilter[]{filter}, "dseq")) {
            result.put(row.getLong("id"), row.getInt("dseq"));
        }
        return result;
    }

    /** The member rows (id, number, name, parent, storagetype, longnumber) the member and its scope cover. */
    public static List<DynamicObject> queryMemberByRange(String memberEntity, Long memberId, int range, String modelId, DetailTypeEnum type) {
        Set<Long> ids = queryMemberIdsByRange(memberEntity, memberId, range, modelId, type);
        List<DynamicObject> rows = new ArrayList<>(ids.size());
        if (!ids.isEmpty()) {
            rows.addAll(QueryServiceHelper.query(memberEntity, "id,number,name,parent,storagetype,longnumber",
                    new QFilter[]{new QFilter("id", "in", ids)}));
        }
        return rows;
    }

    /**
     * The ids of the members of memberEntity (of the model) whose custom property has the value
     * (bcm_definedpropertyvalue; the property names the member field it is kept in, propertyn).
     */
    public static Set<Long> getMemberIdsByDefinedRange(String memberEntity, long valueId, String valueNumber, int range,
            String modelId, DetailTypeEnum type) {
        Set<Long> ids = new LinkedHashSet<>(8);
        String field = getDefinedPropertyField(valueId);
        if (field == null) {
            return ids;
        }
        for (DynamicObject row : QueryServiceHelper.query(memberEntity, "id", new QFilter[]{
                new QFilter("model", "=", Long.parseLong(modelId)), new QFilter(field, "=", valueId)})) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** getMemberIdsByDefinedRange for a property value given by id alone. */
    public static Set<Long> getMemberIdsByDefinedRange(String memberEntity, Long valueId, int range, String modelId, DetailTypeEnum type) {
        return getMemberIdsByDefinedRange(memberEntity, valueId.longValue(), null, range, modelId, type);
    }

    /**
     * The members of memberEntity the member and its scope (RangeEnum value) cover: "ids" (as text),
     * "numbers" and "id2Nums" (id to number).
     */
    public static Map<String, Object> getMemberInfoByRange(String memberEntity, long memberId, String memberNumber, int range,
            String modelId) {
        Set<Long> ids = queryMemberIdsByRange(memberEntity, memberId, range, modelId, DetailTypeEnum.OTHERS);
        Set<String> idTexts = new LinkedHashSet<>(ids.size());
        Set<String> numbers = new LinkedHashSet<>(ids.size());
        Map<Long, String> id2Nums = new LinkedHashMap<>(ids.size());
        if (!ids.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query(memberEntity, "id,number", new QFilter[]{new QFilter("id", "in", ids)})) {
                idTexts.add(row.getString("id"));
                numbers.add(row.getString("number"));
                id2Nums.put(row.getLong("id"), row.getString("number"));
            }
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("ids", idTexts);
        result.put("numbers", numbers);
        result.put("id2Nums", id2Nums);
        return result;
    }
}
