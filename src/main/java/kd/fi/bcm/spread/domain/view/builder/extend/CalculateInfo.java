package kd.fi.bcm.spread.domain.view.builder.extend;

import java.io.Serializable;

/**
 * A calculated column of an extension data area: the column (extension field) it fills and the
 * formula over the area's other column fields that computes it.
 */
public class CalculateInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String col;

    private String formula;

    public CalculateInfo() {
    }

    public CalculateInfo(String col, String formula) {
        this.col = col;
        this.formula = formula;
    }

    public String getCol() {
        return col;
    }

    public void setCol(String col) {
        this.col = col;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }
}
