/*
 * Collects every member of one model whose data type is enumeration, across the preset data-typed
 * dimensions and the user-defined dimensions, and pairs each with its enumeration.
 * getAllEnumDimensionMember queries each dimension's member entity, and loadEnumItem reads an
 * enumeration's data type and values. An enumeration shared by several members, even in different
 * dimensions, is loaded once per call through a map that lives only for that call.
 */
package kd.fi.bcm.business.dimension.enumvalue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;

/**
 * The enumerations of a model's members: members of the data-typed dimensions (the preset ones
 * and the user-defined ones) whose data type is enumeration, with the enumeration (bcm_enumitem)
 * and its values (bcm_enumvalue).
 */
public class EnumItemServiceHelper {

    private EnumItemServiceHelper() {
    }

    /**
     * Every enumerated member of the model, keyed "dimension|member number".
     */
    public static Map<String, MemberEnum> getAllEnumDimensionMember(long modelId) {
        List<String> dims = new ArrayList<>(DataTypeEnum.getDataTypePerSetDims(modelId));
        dims.addAll(MemberReader.getUsetDefineDimNumberMapNameById(modelId).keySet());
        Map<Long, EnumItem> items = new HashMap<>(8);
        Map<String, MemberEnum> members = new HashMap<>(16);
        for (String dim : dims) {
            String memberEntity = DimEntityNumEnum.getEntieyNumByNumber(dim);
            // A dimension number with no member entity mapped is skipped rather than queried.
            if (memberEntity == null) {
                continue;
            }
            for (DynamicObject member : QueryServiceHelper.query(memberEntity, "number,enumitem", new QFilter[]{
                    new QFilter("model", "=", modelId), new QFilter("datatype", "=", DataTypeEnum.ENUMTP.getOIndex())})) {
                // computeIfAbsent stores nothing when loadEnumItem returns null, so an id of 0 is
                // looked up again each time and the member gets a MemberEnum with a null
                // enumeration.
                EnumItem item = items.computeIfAbsent(member.getLong("enumitem"), id -> loadEnumItem(modelId, id));
                // The key joins dimension and member number, e.g. dimension "D1" and member "M1"
                // give "D1|M1"; a repeated key keeps the last member read.
                members.put(dim + "|" + member.getString("number"), new MemberEnum(DataTypeEnum.ENUMTP, item));
            }
        }
        return members;
    }

    private static EnumItem loadEnumItem(long modelId, long enumItemId) {
        // An id of 0 means the member names no enumeration, so no query is made.
        if (enumItemId == 0L) {
            return null;
        }
        DynamicObject item = QueryServiceHelper.queryOne("bcm_enumitem", "datatype", new QFilter[]{new QFilter("id", "=", enumItemId)});
        List<Enumvalue> values = new ArrayList<>(8);
        QueryServiceHelper.query("bcm_enumvalue", "enumvalue", new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("enumitemid", "=", enumItemId)}).forEach(v -> values.add(new Enumvalue(v.getString("enumvalue"))));
        // When the bcm_enumitem row is missing, the values read are still returned with a null
        // data type.
        return new EnumItem(item == null ? null : DataTypeEnum.getDataTypeEnumByIndex(item.getString("datatype")), values);
    }
}
