package kd.fi.bcm.business.page.model;

import kd.bos.metadata.form.control.FieldAp;

/**
 * A check box of a page built at run time: a field holding true or false under its sign.
 */
public class CheckBox extends Element {

    private static final long serialVersionUID = 1L;

    private String labelDirection;

    public CheckBox(String name, String sign) {
        super(name, sign, null);
    }

    @Override
    protected String getFieldType() {
        return "checkbox";
    }

    /** Where the label stands beside the box, e.g. "v" above it. */
    public void setLabelDirection(String labelDirection) {
        this.labelDirection = labelDirection;
    }

    @Override
    protected void fillFieldAp(FieldAp ap) {
        if (labelDirection != null) {
            ap.setLabelDirection(labelDirection);
        }
    }
}
