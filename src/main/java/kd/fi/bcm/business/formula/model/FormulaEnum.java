package kd.fi.bcm.business.formula.model;

import kd.bos.dataentity.resource.ResManager;

/**
 * Formula functions of the inner trade templates (each set in its own dialog): Esp, Gev, Lyv (the closing value
 * of the field last year), Lpv (its closing value last period), Dvb, Mf and Pn. The code is the function name
 * written in a formula; a function without a text of its own shows its code.
 */
public enum FormulaEnum {

    Esp(null, null),
    Gev(null, null),
    Lyv("上年期末数", "FormulaEnum_0"),
    Lpv("上期期末数", "FormulaEnum_1"),
    Dvb(null, null),
    Mf(null, null),
    Pn(null, null);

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
        return text == null ? name() : ResManager.loadKDString(text, resKey, "fi-bcm-business", new Object[0]);
    }
}
