package kd.fi.bcm.common.enums.adjust;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The kinds of adjustment entry by the function that makes them (the combo "function" of the
 * default page layouts, bcm_pagelayoutdefset).
 */
public enum AdjustFunctionTypeEnum {

    /** Entries made by hand on the adjustment list. */
    FUNC_COMMON("1", true),
    /** Elimination entries made from investment elimination templates. */
    FUNC_INV("2", false),
    /** Elimination entries made from intercompany reconciliation differences. */
    FUNC_CHECK("3", true);

    private final String type;
    private final boolean layout;

    AdjustFunctionTypeEnum(String type, boolean layout) {
        this.type = type;
        this.layout = layout;
    }

    public String getType() {
        return type;
    }

    /** The functions whose entries take a default page layout, in this order. */
    public static List<AdjustFunctionTypeEnum> getSupportLayOutFunction() {
        return Arrays.stream(values()).filter(e -> e.layout).collect(Collectors.toList());
    }
}
