package kd.fi.bcm.common.enums;

/**
 * Row and column inserts and deletes on a spreadsheet, by the method name the control uses.
 */
public enum RowColExcuteEnum {

    INSERTROW("insertRow"),
    INSERTCOL("insertCol"),
    DELETEROW("deleteRow"),
    DELETECOL("deleteCol");

    private final String method;

    RowColExcuteEnum(String method) {
        this.method = method;
    }

    public String getMethod() {
        return method;
    }
}
