package kd.fi.bcm.business.adjust.formula.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.SchemeContext;

/**
 * The floating scopes of one template entry row: for each dimension that floats, the members it
 * floats over (a DimensionScope). Kept serialized on the row ("dimfloatscope") and written out
 * as the row's "dimscope" rows (dimension, dimensionmember, scope).
 */
public class DimFloatScopePackage implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<Dimension, DimensionScope> floatScope = new LinkedHashMap<>(8);

    public DimFloatScopePackage() {
    }

    /**
     * Reads the scopes from the entry's "dimscope" rows; with floatDimIds given, only the rows of
     * those dimensions.
     */
    public DimFloatScopePackage(long modelId, DynamicObject entry, Set<Long> floatDimIds) {
        DynamicObjectCollection rows = entry.getDynamicObjectCollection("dimscope");
        if (rows == null) {
            return;
        }
        SchemeContext schemeContext = SchemeContext.getInstanceThreadCahce(modelId);
        for (DynamicObject row : rows) {
            long dimId = idOf(row.get("dimension"));
            long memberId = idOf(row.get("dimensionmember"));
            if (dimId == 0L || memberId == 0L || floatDimIds != null && !floatDimIds.contains(dimId)) {
                continue;
            }
            Dimension dimension = schemeContext.getDimensionById(dimId);
            if (dimension == null) {
                continue;
            }
            floatScope.computeIfAbsent(dimension, d -> new DimensionScope(Long.toString(modelId), d))
                    .addDimeMemRange(memberId, row.getInt("scope"));
        }
    }

    private static long idOf(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().isEmpty() ? 0L : Long.parseLong(value.toString());
    }

    /** Sets the dimension's scope; a null or empty scope takes the dimension out. */
    public void addDimensionScope(Dimension dimension, DimensionScope dimensionScope) {
        if (dimensionScope == null || dimensionScope.isEmpty()) {
            floatScope.remove(dimension);
        } else {
            floatScope.put(dimension, dimensionScope);
        }
    }

    public DimensionScope getFloatScopeByDimNum(Dimension dimension) {
        return dimension == null ? null : floatScope.get(dimension);
    }

    public boolean containDimension(Dimension dimension) {
        return dimension != null && floatScope.containsKey(dimension);
    }

    public Map<Dimension, DimensionScope> getFloatScope() {
        return floatScope;
    }

    public boolean isEmpty() {
        return floatScope.isEmpty();
    }

    public String toByteSerialized() {
        return ObjectSerialUtil.toByteSerialized(this);
    }

    public static Object deSerializedBytes(String text) {
        return ObjectSerialUtil.deSerializedBytes(text);
    }
}
