package kd.fi.bcm.formplugin.analysishelper.chartenums;

/**
 * The chart types offered by the analysis helper's chart box (echartsbox), by combo value.
 */
public enum ChartType {

    COLUMN_BAR("bar"),
    LINE("line"),
    STACKED_AREA("stackedarea"),
    PIE("pie"),
    CIRCULAR_PIE("circularpie");

    private final String type;

    ChartType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * The type of a combo value; column bar (the box's default) when none matches.
     */
    public static ChartType getChartType(String type) {
        for (ChartType chartType : values()) {
            if (chartType.type.equals(type)) {
                return chartType;
            }
        }
        return COLUMN_BAR;
    }
}
