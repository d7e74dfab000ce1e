// Stand-in for the host platform's batch row values (kd.bos), written from its callers.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();
    private final Map<Integer, Map<String, Object>> cells = new LinkedHashMap<>();

    public TableValueSetter(String... fields) {
        for (String f : fields) {
            this.fields.add(f);
        }
    }

    public void addField(String field, Object... values) {
        fields.add(field);
        for (int i = 0; i < values.length; i++) {
            set(field, values[i], i);
        }
    }

    public void addRow(Object... values) {
        rows.add(values);
    }

    public void set(String field, Object value, int row) {
        cells.computeIfAbsent(row, k -> new LinkedHashMap<>()).put(field, value);
    }

    /** The fields the rows are given, in order. */
    public List<String> getFields() {
        List<String> all = new ArrayList<>(fields);
        for (Map<String, Object> set : cells.values()) {
            for (String field : set.keySet()) {
                if (!all.contains(field)) {
                    all.add(field);
                }
            }
        }
        return all;
    }

    public int getCount() {
        int n = rows.size();
        for (Integer r : cells.keySet()) {
            n = Math.max(n, r + 1);
        }
        return n;
    }

    public Map<String, Object> getRow(int row) {
        Map<String, Object> m = new LinkedHashMap<>();
        if (row < rows.size()) {
            Object[] values = rows.get(row);
            for (int i = 0; i < values.length && i < fields.size(); i++) {
                m.put(fields.get(i), values[i]);
            }
        }
        Map<String, Object> set = cells.get(row);
        if (set != null) {
            m.putAll(set);
        }
        return m;
    }
}
