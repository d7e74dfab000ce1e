package kd.fi.bcm.common.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Builds an SQL text piece by piece, with the values of its parameters.
 */
public class SQLBuilder4RDB {

    private final StringBuilder sql = new StringBuilder(128);

    private final List<Object> params = new ArrayList<>(4);

    public SQLBuilder4RDB append(String text) {
        sql.append(text);
        return this;
    }

    /**
     * Appends a piece with "?" placeholders and the values for them.
     */
    public SQLBuilder4RDB append(String text, Object[] values) {
        sql.append(text);
        params.addAll(Arrays.asList(values));
        return this;
    }

    /**
     * Appends " field = ? " with the value.
     */
    public SQLBuilder4RDB equal(String field, Object value) {
        sql.append(' ').append(field).append(" = ? ");
        params.add(value);
        return this;
    }

    /**
     * Appends " field in (?, ...) " with the values.
     */
    public SQLBuilder4RDB in(String field, Collection<?> values) {
        sql.append(' ').append(field).append(" in (");
        int i = 0;
        for (Object value : values) {
            sql.append(i++ == 0 ? "?" : ",?");
            params.add(value);
        }
        sql.append(") ");
        return this;
    }

    public String getSQL() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return sql.toString();
    }
}
