package kd.fi.bcm.common.cache.prop;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The custom properties (bcm_definedproperty) of a dimension: their numbers in number order, each with its name.
 */
public class DimPropList implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, String> names = new LinkedHashMap<>(8);

    private DimPropList() {
    }

    public static DimPropList getDimPropList(long dimensionId) {
        DimPropList list = new DimPropList();
        for (DynamicObject property : QueryServiceHelper.query("bcm_definedproperty", "number,name",
                new QFilter[]{new QFilter("dimension", "=", dimensionId)}, "number")) {
            list.names.put(property.getString("number"), property.getString("name"));
        }
        return list;
    }

    /** The properties' numbers. */
    public List<String> getPropList() {
        return new ArrayList<>(names.keySet());
    }

    /** The name of the property with the number (null for no such property). */
    public String getFieldName(String propNumber) {
        return names.get(propNumber);
    }
}
