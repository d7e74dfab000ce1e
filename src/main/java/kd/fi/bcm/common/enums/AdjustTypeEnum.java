package kd.fi.bcm.common.enums;

import java.util.Arrays;
import java.util.List;

/**
 * Kinds of adjustment by the process they adjust: the entity's own report (erpt), the consolidated report (rpt)
 * and the eliminations (elim).
 */
public enum AdjustTypeEnum {

    ERPT("erpt", "bcm_rptadjustdraft_entry", "EAdj"),
    RPT("rpt", "bcm_rptadjustdraft_entry", "IRpt", "CS", "DADJ", "DEJE", "RAdj"),
    ELIM("elim", "bcm_adjustoffset_entry", "EICA", "EIT", "ECF", "EOE", "EOther");

    private final String value;

    private final String formId;

    private final List<String> numbers;

    AdjustTypeEnum(String value, String formId, String... numbers) {
        this.value = value;
        this.formId = formId;
        this.numbers = Arrays.asList(numbers);
    }

    /**
     * The entry page of the kind.
     */
    public String getFormId() {
        return formId;
    }

    /**
     * The process members the kind posts to.
     */
    public List<String> getNumbers() {
        return numbers;
    }

    /**
     * The kind with the value (opentype), RPT for an unknown one.
     */
    public static AdjustTypeEnum getAdjustTypeByVal(String value) {
        for (AdjustTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return RPT;
    }

    public String getValue() {
        return value;
    }
}
