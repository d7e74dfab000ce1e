// Stand-in for the host platform's data set row (kd.bos), written from its callers.
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

import standin.DataStore.Values;

public interface Row {
    RowMeta getRowMeta();

    Object get(int index);

    default Object get(String field) {
        return get(getRowMeta().getFieldIndex(field));
    }

    default String getString(int index) {
        Object v = get(index);
        return v == null ? null : v instanceof Date ? Values.formatDate((Date) v) : v.toString();
    }

    default String getString(String field) {
        return getString(getRowMeta().getFieldIndex(field));
    }

    default Long getLong(int index) {
        BigDecimal n = Values.toNumber(get(index));
        return n == null ? null : n.longValue();
    }

    default Long getLong(String field) {
        return getLong(getRowMeta().getFieldIndex(field));
    }

    default Integer getInteger(int index) {
        BigDecimal n = Values.toNumber(get(index));
        return n == null ? null : n.intValue();
    }

    default Integer getInteger(String field) {
        return getInteger(getRowMeta().getFieldIndex(field));
    }

    default BigDecimal getBigDecimal(int index) {
        return Values.toNumber(get(index));
    }

    default BigDecimal getBigDecimal(String field) {
        return getBigDecimal(getRowMeta().getFieldIndex(field));
    }

    default Double getDouble(String field) {
        BigDecimal n = getBigDecimal(field);
        return n == null ? null : n.doubleValue();
    }

    default Boolean getBoolean(int index) {
        Object v = get(index);
        return v == null ? null : Values.toBool(v);
    }

    default Boolean getBoolean(String field) {
        return getBoolean(getRowMeta().getFieldIndex(field));
    }

    default Date getDate(int index) {
        return Values.toDate(get(index));
    }

    default Date getDate(String field) {
        return getDate(getRowMeta().getFieldIndex(field));
    }

    default Timestamp getTimestamp(String field) {
        Date d = getDate(field);
        return d == null ? null : new Timestamp(d.getTime());
    }
}
