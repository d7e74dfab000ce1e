package kd.fi.bcm.business.adjust.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.SchemeContext;

/**
 * Apply-entity rows (a rule or mapping applies to orgs, or to orgs carrying a custom property
 * value): the custom properties (bcm_definedproperty) of a dimension and their values
 * (bcm_definedpropertyvalue).
 */
public class ApplyEntityHelper {

    private ApplyEntityHelper() {
    }

    /**
     * The custom properties defined on the dimension of the model.
     */
    public static DynamicObjectCollection getSysProperty(long modelId, String dimNumber) {
        return QueryServiceHelper.query("bcm_definedproperty", "id,number,name,dimension.id",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("dimension.number", "=", dimNumber)}, "number");
    }

    /**
     * The org scope the picker's items stand for (each a map of id, scope and isexcept: an org of the model's
     * Entity dimension or a custom property value, with its range and whether it is left out).
     */
    public static DimensionScope getApplyEntityScopeForString(long modelId, List<Map<String, String>> items) {
        DimensionScope scope = new DimensionScope(Long.toString(modelId),
                SchemeContext.getInstanceThreadCahce(modelId).getDimensionByNumber("Entity"));
        for (Map<String, String> item : items) {
            String except = item.get("isexcept");
            scope.addDimeMemRange(Long.parseLong(item.get("id")), Integer.parseInt(item.get("scope")),
                    except == null || except.isEmpty() ? 0 : Integer.parseInt(except));
        }
        return scope;
    }

    /**
     * The values of all custom properties defined on the dimension of the model.
     */
    public static DynamicObjectCollection getSysPropertyValue(long modelId, String dimNumber) {
        List<Long> propertyIds = new ArrayList<>(16);
        for (DynamicObject property : getSysProperty(modelId, dimNumber)) {
            propertyIds.add(property.getLong("id"));
        }
        return QueryServiceHelper.query("bcm_definedpropertyvalue", "id,number,name,propertyid",
                new QFilter[]{new QFilter("propertyid", "in", propertyIds)}, "level, dseq, id");
    }
}
