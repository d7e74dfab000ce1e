package kd.fi.bcm.business.formula.model;

import kd.bos.dataentity.resource.ResManager;

/**
 * Formula functions of the inner trade templates: Lyv, the closing value of the field last year, and Lpv, its
 * closing value last period. The code is the function name written in a formula.
 */
public enum FormulaEnum {

    Lyv("上年期末数", "FormulaEnum_0"),
    Lpv("上期期末数", "FormulaEnum_1");

    private final String text;
    private final String resKey;

    FormulaEnum(String text, String resKey) {
        this.text = text;
        this.resKey = resKey;
    }

    public String getCode() {
        return name();
    }

    public String getText() {
        return ResManager.loadKDString(text, resKey, "fi-bcm-business", new Object[0]);
    }
}
