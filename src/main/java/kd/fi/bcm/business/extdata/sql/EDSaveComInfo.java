package kd.fi.bcm.business.extdata.sql;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Rows of extended data to save into (or delete from) one extends model: the fixed dimension members shared
 * by all rows, and per row the values of the columns (extended fields) and the members of the dimensions.
 */
public class EDSaveComInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String modelNum;
    private final String extGroup;
    private final String extModel;
    private String[] dims = new String[0];
    private String[] cols = new String[0];
    private Map<String, String> fixDim = new LinkedHashMap<>(16);
    private final List<Object[]> values = new ArrayList<>(16);
    private boolean ignoreuniquevalue;
    private boolean keepEntity;
    private String parentOrg;

    public EDSaveComInfo(String modelNum, String extGroup, String extModel) {
        this.modelNum = modelNum;
        this.extGroup = extGroup;
        this.extModel = extModel;
    }

    public String getModelNum() {
        return modelNum;
    }

    public String getExtGroup() {
        return extGroup;
    }

    public String getExtModel() {
        return extModel;
    }

    public String[] getDims() {
        return dims;
    }

    public void setDims(String[] dims) {
        this.dims = dims;
    }

    public String[] getCols() {
        return cols;
    }

    public void setCols(String[] cols) {
        this.cols = cols;
    }

    /** One row: the values in getCols() order and the members in getDims() order. */
    public void addValue(Object[] colValues, String[] dimValues) {
        Object[] row = new Object[colValues.length + dimValues.length];
        System.arraycopy(colValues, 0, row, 0, colValues.length);
        System.arraycopy(dimValues, 0, row, colValues.length, dimValues.length);
        values.add(row);
    }

    /** The rows added: each holds the column values (getCols() order) followed by the members (getDims() order). */
    public List<Object[]> getAllValues() {
        return values;
    }

    public void addfixedDimension(String dim, String member) {
        fixDim.put(dim, member);
    }

    public Map<String, String> getfixedDimension() {
        return fixDim;
    }

    public void setFixDim(Map<String, String> fixDim) {
        this.fixDim = fixDim;
    }

    public boolean isIgnoreuniquevalue() {
        return ignoreuniquevalue;
    }

    public void setIgnoreuniquevalue(boolean ignoreuniquevalue) {
        this.ignoreuniquevalue = ignoreuniquevalue;
    }

    public boolean isKeepEntity() {
        return keepEntity;
    }

    public void setKeepEntity(boolean keepEntity) {
        this.keepEntity = keepEntity;
    }

    public String getParentOrg() {
        return parentOrg;
    }

    public void setParentOrg(String parentOrg) {
        this.parentOrg = parentOrg;
    }
}
