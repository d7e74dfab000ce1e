package kd.fi.bcm.business.dimension.helper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Extended fields of an extends group (bcm_structofextend).
 */
public class ExtDimensionHelper {

    private ExtDimensionHelper() {
    }

    /**
     * The fields among the numbers that take an enumeration or a date (their mapped column is an
     * enum or date column), by number, with their "fieldmapped".
     */
    public static Map<String, DynamicObject> getExtMemberForEnumType(long modelId, String extGroup, List<String> numbers) {
        Map<String, DynamicObject> result = new LinkedHashMap<>(8);
        for (DynamicObject field : QueryServiceHelper.query("bcm_structofextend", "number,fieldmapped", new QFilter[] {
                new QFilter("model", "=", modelId),
                extGroup != null && extGroup.matches("\\d+") ? new QFilter("parent", "=", Long.parseLong(extGroup))
                        : new QFilter("parent.number", "=", extGroup),
                new QFilter("number", "in", numbers)})) {
            String mapped = field.getString("fieldmapped");
            if (mapped != null && (mapped.contains("enumext") || mapped.contains("dateext"))) {
                result.put(field.getString("number"), field);
            }
        }
        return result;
    }
}
