package kd.fi.bcm.common.enums;

/**
 * The state of a template's formula sync in bcm_sync_formulas_report.status: queued, running, done.
 */
public enum TemplateSyncFormulaStatusEnum {

    READYTOEXECUTE("0"),
    INEXECUTION("1"),
    EXECUTED("2");

    public final String index;

    TemplateSyncFormulaStatusEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
