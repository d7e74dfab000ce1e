package kd.fi.bcm.business.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;

/**
 * Associated storage members: a member may name another member of its dimension
 * (assostoremem) at which its data is kept.
 */
public final class AssoStorageMemUtil {

    private AssoStorageMemUtil() {
    }

    /** Dimension number, member number -> number of the member its data is kept at, for the model (number). */
    public static Table<String, String, String> getAllAssoMembers(String modelNumber) {
        return collect(modelNumber, false, null);
    }

    public static Table<String, String, String> getAllAssoMembers(long modelId) {
        return getAllAssoMembers(MemberReader.findModelNumberById(modelId));
    }

    /**
     * As getAllAssoMembers, leaving out the Entity dimension; an association to "$ECur" (the
     * current organisation) is given as the organisation's number when one is given.
     */
    public static Table<String, String, String> getAllAssoMembersExcludeOrg(String modelNumber, String orgNumber) {
        return collect(modelNumber, true, orgNumber);
    }

    /**
     * The data types a member's associated storage member may have: "datatype" -> the member's data
     * type, or for an enum member "edatatype" -> its enum item (the associated member must use the
     * same enum).
     */
    public static Map<String, List<Object>> getDataTypeByMem(DynamicObject member) {
        Map<String, List<Object>> result = new HashMap<>(2);
        String datatype = member.getString("datatype");
        List<Object> datatypes = new ArrayList<>(1);
        List<Object> enumItems = new ArrayList<>(1);
        if (DataTypeEnum.ENUMTP.getOIndex().equals(datatype)) {
            enumItems.add(member.getLong("enumitem"));
        } else {
            datatypes.add(datatype);
        }
        result.put("datatype", datatypes);
        result.put("edatatype", enumItems);
        return result;
    }

    private static Table<String, String, String> collect(String modelNumber, boolean excludeOrg, String orgNumber) {
        Table<String, String, String> result = HashBasedTable.create();
        long modelId = MemberReader.findModelIdByNum(modelNumber);
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "id,number,membermodel",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            String dimNumber = dim.getString("number");
            String entity = dim.getString("membermodel");
            if (entity == null || entity.isEmpty() || excludeOrg && "Entity".equals(dimNumber)) {
                continue;
            }
            QFilter filter = new QFilter("model", "=", modelId);
            if ("bcm_userdefinedmembertree".equals(entity)) {
                filter.and(new QFilter("dimension", "=", dim.getLong("id")));
            }
            Map<Long, String> numbers = new HashMap<>(64);
            Map<String, Long> assoOf = new HashMap<>(16);
            for (DynamicObject member : QueryServiceHelper.query(entity, "id,number,assostoremem", new QFilter[]{filter})) {
                numbers.put(member.getLong("id"), member.getString("number"));
                long asso = member.getLong("assostoremem");
                if (asso != 0L) {
                    assoOf.put(member.getString("number"), asso);
                }
            }
            assoOf.forEach((number, asso) -> {
                String assoNumber = numbers.get(asso);
                if (assoNumber != null) {
                    result.put(dimNumber, number, "$ECur".equals(assoNumber) && orgNumber != null ? orgNumber : assoNumber);
                }
            });
        }
        return result;
    }
}
