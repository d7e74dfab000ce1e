// Stand-in for the formula engine's V-data fetch formula model (see VDataRowVo): a second-level column, the name,
// number or a custom property of a dimension's members.
package kd.fi.bcm.business.vo;

public class VDataPropertyVo extends VDataRowVo {

    private static final long serialVersionUID = 1L;

    /** The custom property's number; for name and number the kind itself. */
    private final String property;

    public VDataPropertyVo(String type, String dimNum, String property) {
        super(type, dimNum, property);
        this.property = property;
    }

    public String getProperty() {
        return property;
    }

    @Override
    public String getNodeId() {
        return "property".equals(getType()) ? getDimNum() + "|" + property + "|property" : super.getNodeId();
    }
}
