// Stand-in for the formula engine's V-data fetch formula model (see VDataRowVo): a dimension of a budget model's data
// set, or its members' name or number; the condition is the member numbers joined by ",".
package kd.fi.bcm.business.vo;

public class VDataEBVo extends VDataRowVo {

    private static final long serialVersionUID = 1L;

    /** null for the dimension itself, else name or number. */
    private final String property;

    public VDataEBVo(String dimNum, String property) {
        super(property == null ? "dim" : property, dimNum, dimNum);
        this.property = property;
    }

    public String getProperty() {
        return property;
    }

    @Override
    public String getNodeId() {
        return getDimNum() + "|" + (property == null ? "dim" : property);
    }
}
