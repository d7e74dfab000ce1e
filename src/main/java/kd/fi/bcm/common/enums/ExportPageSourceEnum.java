package kd.fi.bcm.common.enums;

/**
 * The page a multi-report export was started from. The index is stored as text in
 * bcm_exporturllist.type, so each page lists only its own temporary files.
 */
public enum ExportPageSourceEnum {

    /** the report export page */
    DEFAULT(0),
    /** the working paper page */
    WORKPAPER(1),
    /** a regular report (RPA) task */
    RPA(2);

    private final int index;

    ExportPageSourceEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
