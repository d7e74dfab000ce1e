// Stand-in for the host platform's data set join builder (kd.bos), written from its callers.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import standin.Expr;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String[]> on = new ArrayList<>();
    /** Select items with the side they read: 0 left then right, 1 left only, 2 right only. */
    private final List<Object[]> items = new ArrayList<>();

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[] {leftField, rightField});
        return this;
    }

    /** Columns or expressions over the columns of both sides (the left side's column wins a shared name). */
    public JoinDataSet select(String[] fields) {
        for (String f : fields) {
            items.add(new Object[] {Expr.item(f), 0});
        }
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        for (String f : leftFields) {
            items.add(new Object[] {Expr.item(f), 1});
        }
        for (String f : rightFields) {
            items.add(new Object[] {Expr.item(f), 2});
        }
        return this;
    }

    public DataSet finish() {
        RowMeta lm = left.getRowMeta();
        RowMeta rm = right.getRowMeta();
        if (items.isEmpty()) {
            select(lm.getFieldNames(), rm.getFieldNames());
        }
        List<Object[]> lrows = left.remaining();
        List<Object[]> rrows = right.remaining();
        boolean[] rightUsed = new boolean[rrows.size()];
        List<Object[]> out = new ArrayList<>();
        for (Object[] l : lrows) {
            boolean matched = false;
            for (int j = 0; j < rrows.size(); j++) {
                Object[] r = rrows.get(j);
                if (matches(l, r, lm, rm)) {
                    matched = true;
                    rightUsed[j] = true;
                    out.add(combine(l, r, lm, rm));
                }
            }
            if (!matched && (type == JoinType.LEFT || type == JoinType.FULL)) {
                out.add(combine(l, null, lm, rm));
            }
        }
        if (type == JoinType.RIGHT || type == JoinType.FULL) {
            for (int j = 0; j < rrows.size(); j++) {
                if (!rightUsed[j]) {
                    out.add(combine(null, rrows.get(j), lm, rm));
                }
            }
        }
        Field[] fields = new Field[items.size()];
        for (int i = 0; i < fields.length; i++) {
            Expr.Item item = (Expr.Item) items.get(i)[0];
            int side = (Integer) items.get(i)[1];
            DataType t = DataType.AnyType;
            if (item.column != null) {
                int li = side == 2 ? -1 : lm.getFieldIndex(item.column, false);
                int ri = side == 1 ? -1 : rm.getFieldIndex(item.column, false);
                t = li >= 0 ? lm.getField(li).getDataType() : ri >= 0 ? rm.getField(ri).getDataType() : t;
            } else {
                for (Object[] row : out) {
                    if (row[i] != null) {
                        t = DataType.of(row[i]);
                        break;
                    }
                }
            }
            fields[i] = new Field(item.alias, t);
        }
        return new DataSet(new RowMeta(fields), out);
    }

    private boolean matches(Object[] l, Object[] r, RowMeta lm, RowMeta rm) {
        for (String[] o : on) {
            Object a = l[lm.getFieldIndex(o[0])];
            Object b = r[rm.getFieldIndex(o[1])];
            if (a == null || b == null || !standin.DataStore.Values.equal(a, b)) {
                return false;
            }
        }
        return true;
    }

    private Object[] combine(Object[] l, Object[] r, RowMeta lm, RowMeta rm) {
        Object[] n = new Object[items.size()];
        for (int i = 0; i < n.length; i++) {
            int side = (Integer) items.get(i)[1];
            Function<String, Object> values = name -> {
                int li = side == 2 ? -1 : lm.getFieldIndex(name, false);
                if (li >= 0) {
                    return l == null ? null : l[li];
                }
                int ri = side == 1 ? -1 : rm.getFieldIndex(name, false);
                return ri < 0 || r == null ? null : r[ri];
            };
            n[i] = ((Expr.Item) items.get(i)[0]).eval.apply(values);
        }
        return n;
    }
}
