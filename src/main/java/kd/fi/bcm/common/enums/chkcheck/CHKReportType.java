package kd.fi.bcm.common.enums.chkcheck;

/**
 * Kind of report a check run is made for; the sign is passed in the check context's "reporttype".
 */
public enum CHKReportType {

    NORMALREPORT("normalreport");

    private final String sign;

    CHKReportType(String sign) {
        this.sign = sign;
    }

    public String getSign() {
        return sign;
    }
}
