// Stand-in for the host platform's data set join builder (kd.bos), written from its callers.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String[]> on = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[] {leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public JoinDataSet select(String[] leftFields) {
        return select(leftFields, new String[0]);
    }

    public DataSet finish() {
        RowMeta lm = left.getRowMeta();
        RowMeta rm = right.getRowMeta();
        String[] lf = leftFields != null ? leftFields : lm.getFieldNames();
        String[] rf = rightFields != null ? rightFields : rm.getFieldNames();
        List<Field> fields = new ArrayList<>();
        int[] li = new int[lf.length];
        int[] ri = new int[rf.length];
        String[][] la = new String[lf.length][];
        String[][] ra = new String[rf.length][];
        for (int i = 0; i < lf.length; i++) {
            la[i] = standin.RowQuery.parseSelect(null, lf[i]).get(0);
            li[i] = lm.getFieldIndex(la[i][0]);
            fields.add(new Field(la[i][1], lm.getField(li[i]).getDataType()));
        }
        for (int i = 0; i < rf.length; i++) {
            ra[i] = standin.RowQuery.parseSelect(null, rf[i]).get(0);
            ri[i] = rm.getFieldIndex(ra[i][0]);
            fields.add(new Field(ra[i][1], rm.getField(ri[i]).getDataType()));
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
                    out.add(combine(l, r, li, ri));
                }
            }
            if (!matched && (type == JoinType.LEFT || type == JoinType.FULL)) {
                out.add(combine(l, null, li, ri));
            }
        }
        if (type == JoinType.RIGHT || type == JoinType.FULL) {
            for (int j = 0; j < rrows.size(); j++) {
                if (!rightUsed[j]) {
                    out.add(combine(null, rrows.get(j), li, ri));
                }
            }
        }
        return new DataSet(new RowMeta(fields.toArray(new Field[0])), out);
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

    private static Object[] combine(Object[] l, Object[] r, int[] li, int[] ri) {
        Object[] n = new Object[li.length + ri.length];
        for (int i = 0; i < li.length; i++) {
            n[i] = l == null ? null : l[li[i]];
        }
        for (int i = 0; i < ri.length; i++) {
            n[li.length + i] = r == null ? null : r[ri[i]];
        }
        return n;
    }
}
