package kd.fi.bcm.common.enums.invest;

/**
 * Kind of a formula execution log (bcm_datacollectlog.logtype).
 */
public enum InvFormulaLogTypeEnum {

    ReoprtFormulaLog("1");

    private final String logType;

    InvFormulaLogTypeEnum(String logType) {
        this.logType = logType;
    }

    public String getLogType() {
        return logType;
    }
}
