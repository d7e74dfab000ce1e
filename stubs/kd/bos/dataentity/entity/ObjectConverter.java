// Stand-in for the host platform's value converter (kd.bos), written from its callers.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;

import standin.DataStore.Values;

public class ObjectConverter {
    /** The value in the wanted type (numbers, booleans, dates, text); null stays null unless a primitive default is asked. */
    public static Object convert(Object value, Class<?> type, boolean nullAsDefault) {
        if (value == null || value instanceof String && ((String) value).isEmpty() && type != String.class) {
            if (!nullAsDefault) {
                return type == Integer.class || type == int.class ? 0 : type == Long.class || type == long.class ? 0L
                        : type == Boolean.class || type == boolean.class ? false : type == BigDecimal.class ? BigDecimal.ZERO : null;
            }
            return null;
        }
        if (type.isInstance(value)) {
            return value;
        }
        BigDecimal n = Values.toNumber(value);
        if ((type == Integer.class || type == int.class) && n != null) {
            return n.intValue();
        }
        if ((type == Long.class || type == long.class) && n != null) {
            return n.longValue();
        }
        if (type == BigDecimal.class && n != null) {
            return n;
        }
        if (type == Double.class || type == double.class) {
            return n == null ? null : n.doubleValue();
        }
        if (type == Boolean.class || type == boolean.class) {
            return Values.toBool(value);
        }
        if (type == Date.class) {
            return Values.toDate(value);
        }
        if (type == String.class) {
            return String.valueOf(value);
        }
        throw new ClassCastException("cannot convert " + value.getClass().getName() + " to " + type.getName());
    }
}
