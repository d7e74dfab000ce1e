package kd.fi.bcm.spread.common;

/**
 * Keys of the settings a template keeps on its sheet (sheet user objects).
 */
public final class SheetConstant {

    /** whether a float area shows only the periods before the current one (read by the report's float data) */
    public static final String ISONLYSHOWBEFCURPERIOD = "isonlyshowbefcurperiod";

    private SheetConstant() {
    }
}
