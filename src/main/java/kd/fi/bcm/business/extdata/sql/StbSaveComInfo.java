package kd.fi.bcm.business.extdata.sql;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.common.Pair;

/**
 * Rows of extended data saved from the standing book; with the unique check a row replaces the stored row
 * with the same fixed and dimension members.
 */
public class StbSaveComInfo extends EDSaveComInfo {

    private static final long serialVersionUID = 1L;

    private boolean uniquecheck;

    /** The stored rows (by id) that the saved values of the same key replace. */
    private final Map<Long, Pair<Object[], String[]>> updateValues = new LinkedHashMap<>(16);

    public StbSaveComInfo(String modelNum, String extGroup, String extModel) {
        super(modelNum, extGroup, extModel);
    }

    /** A changed stored row: saved with the other values, in place of the row of that id. */
    public void putUpdateValues(Long id, Object[] colValues, String[] dimValues) {
        updateValues.put(id, Pair.onePair(colValues, dimValues));
        addValue(colValues, dimValues);
    }

    /** The ids of the stored rows that this save replaces. */
    public Set<Long> getUpdateIds() {
        return updateValues.keySet();
    }

    public boolean isUniquecheck() {
        return uniquecheck;
    }

    public void setUniquecheck(boolean uniquecheck) {
        this.uniquecheck = uniquecheck;
    }

    @Override
    public boolean isIgnoreuniquevalue() {
        return !uniquecheck;
    }
}
