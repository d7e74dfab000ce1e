package kd.fi.bcm.common.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.exception.KDBizException;

/**
 * Helpers for data objects.
 */
public class DynUtils {

    private DynUtils() {
    }

    /**
     * The values of a field of the objects joined by the separator.
     */
    public static String joinString(String separator, String field, List<DynamicObject> objects) {
        return objects.stream().map(o -> String.valueOf(o.get(field))).collect(Collectors.joining(separator));
    }

    /**
     * The id of a reference field of the object; an empty one is refused, the key naming the caller.
     */
    public static Long getBaseId(String key, DynamicObject object, String field) {
        Long id = getBaseId(object, field);
        if (id == null || id.longValue() == 0L) {
            throw new KDBizException(key + ": " + field + " is empty.");
        }
        return id;
    }

    /**
     * The id of a reference field of the object (0 when empty).
     */
    public static Long getBaseId(DynamicObject object, String field) {
        Object value = object.get(field);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return LongUtil.toLong(value);
    }

    /**
     * Shows the amount of the list cell with thousands separators and two decimals; an empty cell
     * stays empty.
     */
    public static void formatNumber(PackageDataEvent e) {
        Object value = e.getFormatValue();
        if (value instanceof BigDecimal || value instanceof Number) {
            e.setFormatValue(new DecimalFormat("#,##0.00").format(value));
        }
    }
}
