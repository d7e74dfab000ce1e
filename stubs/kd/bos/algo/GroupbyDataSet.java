// Stand-in for the host platform's data set grouping builder (kd.bos), written from its callers.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.DataStore.Values;
import standin.RowQuery;

public class GroupbyDataSet {
    private final DataSet source;
    private final String[] keys;
    private final List<String[]> aggs = new ArrayList<>();
    private final List<CustomAggFunction<?>> customs = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] keys) {
        this.source = source;
        this.keys = keys;
    }

    private GroupbyDataSet agg(String fn, String field, String alias) {
        aggs.add(new String[] {fn, field, alias});
        return this;
    }

    public GroupbyDataSet agg(CustomAggFunction<?> function, String field, String alias) {
        customs.add(function);
        return agg("custom" + (customs.size() - 1), field, alias);
    }

    public GroupbyDataSet sum(String field) {
        return agg("sum", field, field);
    }

    public GroupbyDataSet sum(String field, String alias) {
        return agg("sum", field, alias);
    }

    public GroupbyDataSet count() {
        return agg("count", null, "count");
    }

    public GroupbyDataSet count(String alias) {
        return agg("count", null, alias);
    }

    public GroupbyDataSet countDistinct(String field, String alias) {
        return agg("countDistinct", field, alias);
    }

    public GroupbyDataSet max(String field) {
        return agg("max", field, field);
    }

    public GroupbyDataSet max(String field, String alias) {
        return agg("max", field, alias);
    }

    public GroupbyDataSet min(String field) {
        return agg("min", field, field);
    }

    public GroupbyDataSet min(String field, String alias) {
        return agg("min", field, alias);
    }

    public DataSet finish() {
        RowMeta meta = source.getRowMeta();
        int[] ki = Arrays.stream(keys).mapToInt(meta::getFieldIndex).toArray();
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] r : source.remaining()) {
            List<Object> key = new ArrayList<>();
            for (int i : ki) {
                key.add(r[i]);
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
        }
        List<Field> fields = new ArrayList<>();
        for (int i : ki) {
            fields.add(meta.getField(i));
        }
        for (String[] a : aggs) {
            DataType t = "count".equals(a[0]) || "countDistinct".equals(a[0]) ? DataType.LongType
                    : "sum".equals(a[0]) ? DataType.BigDecimalType
                    : a[0].startsWith("custom") ? customs.get(Integer.parseInt(a[0].substring(6))).getResultType() : meta.getField(meta.getFieldIndex(a[1])).getDataType();
            fields.add(new Field(a[2], t));
        }
        List<Object[]> out = new ArrayList<>();
        groups.forEach((key, rows) -> {
            Object[] n = new Object[fields.size()];
            for (int i = 0; i < key.size(); i++) {
                n[i] = key.get(i);
            }
            for (int j = 0; j < aggs.size(); j++) {
                String[] a = aggs.get(j);
                n[key.size() + j] = a[0].startsWith("custom")
                        ? aggregate(customs.get(Integer.parseInt(a[0].substring(6))), meta.getFieldIndex(a[1]), rows)
                        : aggregate(a, rows, meta);
            }
            out.add(n);
        });
        return new DataSet(new RowMeta(fields.toArray(new Field[0])), out);
    }

    private static <T> Object aggregate(CustomAggFunction<T> function, int idx, List<Object[]> rows) {
        T value = function.newAggValue();
        for (Object[] r : rows) {
            value = function.addValue(value, r[idx]);
        }
        return function.getResult(value);
    }

    private static Object aggregate(String[] a, List<Object[]> rows, RowMeta meta) {
        if ("count".equals(a[0])) {
            return (long) rows.size();
        }
        int idx = meta.getFieldIndex(a[1]);
        if ("countDistinct".equals(a[0])) {
            Set<Object> set = new LinkedHashSet<>();
            rows.forEach(r -> set.add(r[idx]));
            return (long) set.size();
        }
        if ("sum".equals(a[0])) {
            BigDecimal sum = BigDecimal.ZERO;
            for (Object[] r : rows) {
                BigDecimal n = Values.toNumber(r[idx]);
                sum = n == null ? sum : sum.add(n);
            }
            return sum;
        }
        Object best = null;
        for (Object[] r : rows) {
            if (r[idx] != null && (best == null || ("max".equals(a[0]) ? 1 : -1) * RowQuery.compareNullsFirst(r[idx], best) > 0)) {
                best = r[idx];
            }
        }
        return best;
    }
}
