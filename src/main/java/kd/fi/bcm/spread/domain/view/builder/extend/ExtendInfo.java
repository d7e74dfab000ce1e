package kd.fi.bcm.spread.domain.view.builder.extend;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The extension-data settings of an area: the extension model and its group, and the columns
 * (extension fields) shown.
 */
public class ExtendInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String extGroup;

    private final String extModelNumber;

    private final List<String> cols = new ArrayList<>(8);

    private final List<FloatDimInfo> floatdims = new ArrayList<>(2);

    private boolean colChange;

    public ExtendInfo(String extGroup, String extModelNumber) {
        this.extGroup = extGroup;
        this.extModelNumber = extModelNumber;
    }

    public String getExtGroup() {
        return extGroup;
    }

    public String getExtModelNumber() {
        return extModelNumber;
    }

    public List<String> getCols() {
        return cols;
    }

    /**
     * The dimensions whose members float down the area.
     */
    public List<FloatDimInfo> getFloatdims() {
        return floatdims;
    }

    /**
     * Whether the columns were changed since the area was laid out.
     */
    public boolean isColChange() {
        return colChange;
    }

    public void setColChange(boolean colChange) {
        this.colChange = colChange;
    }
}
