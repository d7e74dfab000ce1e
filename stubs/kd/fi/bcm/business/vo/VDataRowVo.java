// Stand-in for the formula engine's V-data fetch formula model (with VDataFormulaVo; the engine is not in this tree):
// one condition column of a V-data formula, written from the V-data formula wizard and the formula list.
package kd.fi.bcm.business.vo;

import java.io.Serializable;

public class VDataRowVo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** All values of the column (no condition). */
    public static final String ALL = "*";

    /** The column's kind, as the wizard's tree names it: dim, name, number, property, integrate, voucher, ext. */
    private final String type;

    /** The dimension (or, for a field of its own, the field) the column belongs to. */
    private final String dimNum;

    /** The field's number. */
    private final String number;

    private String condition = ALL;

    private boolean isFloat;

    /** For a floating column: the (short) number of the report's dimension whose lines give its values. */
    private String floatMapping;

    /** Whether a multi-row formula shows the column. */
    private boolean show = true;

    public VDataRowVo(String type, String dimNum, String number) {
        this.type = type;
        this.dimNum = dimNum;
        this.number = number;
    }

    public String getType() {
        return type;
    }

    public String getDimNum() {
        return dimNum;
    }

    public String getNumber() {
        return number;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition == null || condition.isEmpty() ? ALL : condition;
    }

    public boolean isFloat() {
        return isFloat;
    }

    public String getFloatMapping() {
        return floatMapping;
    }

    /** Makes the column float on the given dimension of the report (null: not floating). */
    public void setFloatMapping(String floatMapping) {
        this.floatMapping = floatMapping;
        this.isFloat = floatMapping != null;
    }

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    /** The id of the wizard's tree node of the column: "Entity|dim", "Entity|name", "amount|integrate", ... */
    public String getNodeId() {
        return ("name".equals(type) || "number".equals(type) ? dimNum : number) + "|" + type;
    }

    /** The condition as the formula text writes it. */
    protected String conditionText() {
        return condition;
    }

    /**
     * The column as a parameter of the formula text: the node id, "=" and the condition, or for a floating column
     * the float member "@", "|" and the float mapping (Period|dim=@|P); a column a multi-row formula does not show
     * starts with "-".
     */
    public String toText() {
        return (show ? "" : "-") + getNodeId() + "=" + (isFloat ? FLOAT + "|" + floatMapping : conditionText());
    }

    /** The condition of a floating column: the member of each line. */
    public static final String FLOAT = "@";
}
