package kd.fi.bcm.common.enums.chkcheck;

/**
 * What a failed validation formula does (chkeffecttype): a new level starts as a tip that doesn't block the report.
 */
public enum CHKCheckEffectEnum {

    TipAndNotReport("1");

    private final String index;

    CHKCheckEffectEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
