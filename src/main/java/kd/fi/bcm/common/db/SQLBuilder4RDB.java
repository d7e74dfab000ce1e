package kd.fi.bcm.common.db;

import java.util.ArrayList;
import java.util.Arrays;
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

    public Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return sql.toString();
    }
}
