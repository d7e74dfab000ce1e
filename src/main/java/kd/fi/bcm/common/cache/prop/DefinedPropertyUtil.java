package kd.fi.bcm.common.cache.prop;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The defined (custom) properties of a dimension (bcm_definedproperty). Each property is kept on
 * the member tree in the field named by its number (propertyn).
 */
public final class DefinedPropertyUtil {

    private DefinedPropertyUtil() {
    }

    /** The member-tree field numbers of the dimension's defined properties, in property number order. */
    public static List<String> getDefinedProperty(Long dimId) {
        List<String> fields = new ArrayList<>(8);
        for (DynamicObject property : QueryServiceHelper.query("bcm_definedproperty", "propertyn",
                new QFilter[]{new QFilter("dimension", "=", dimId)}, "propertyn")) {
            String field = property.getString("propertyn");
            if (field != null && !field.isEmpty()) {
                fields.add(field);
            }
        }
        return fields;
    }
}
