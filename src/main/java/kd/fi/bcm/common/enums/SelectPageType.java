package kd.fi.bcm.common.enums;

/**
 * The inner page a setting dialog shows instead of its main page (kept in the page cache while it is open, so that
 * closing the dialog goes back to the main page first).
 */
public enum SelectPageType {

    /** the page that picks a float range */
    FLOAT("float");

    private final String name;

    SelectPageType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
