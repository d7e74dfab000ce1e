package kd.fi.bcm.business.page.model;

/**
 * A date and time field of a page built at run time.
 */
public class DateTimeEditElement extends Element {

    private static final long serialVersionUID = 1L;

    public DateTimeEditElement(String name, String sign) {
        super(name, sign, "");
    }

    @Override
    protected String getFieldType() {
        return "datetime";
    }
}
