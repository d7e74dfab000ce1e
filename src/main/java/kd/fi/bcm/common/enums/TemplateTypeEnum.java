package kd.fi.bcm.common.enums;

import java.util.Arrays;
import java.util.List;

/**
 * Types of a report template, as stored (as text) in bcm_templateentity.templatetype.
 */
public enum TemplateTypeEnum {

    /** fixed report */
    FIX(0),
    /** dynamic (float) report */
    DYNA(1),
    /** working paper */
    MSN(2),
    /** other working paper */
    OTHERWP(3),
    /** dynamic report built by the analysis designer */
    DYNAMICREPORT(4);

    private final int type;

    TemplateTypeEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /** The stored values of the ordinary report types (fixed and dynamic). */
    public static List<String> getCommonTemplateType() {
        return Arrays.asList(String.valueOf(FIX.type), String.valueOf(DYNA.type));
    }

    /** The stored values of the working paper types. */
    public static List<String> getWPTypes() {
        return Arrays.asList(String.valueOf(MSN.type), String.valueOf(OTHERWP.type));
    }
}
