/*
 * Gives the preset currency members their numbers, readable through the public field or getNumber,
 * and their display names, which getName resolves through ResManager at each call. CURRENCY
 * carries "Currency", the number of the dimension itself.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Preset members of the currency dimension: entity, default, original and parent currency.
 */
public enum CurrencyEnum {

    CURRENCY("Currency", "币别", "CurrencyEnum_0"),
    EC("EC", "本位币", "CurrencyEnum_1"),
    DC("DC", "默认币", "CurrencyEnum_2"),
    OC("OC", "原币", "CurrencyEnum_3"),
    PC("PC", "母公司币", "CurrencyEnum_4");

    public final String number;

    private final String name;

    private final String nameResId;

    CurrencyEnum(String number, String name, String nameResId) {
        this.number = number;
        this.name = name;
        this.nameResId = nameResId;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return ResManager.loadKDString(name, nameResId, "fi-bcm-common");
    }
}
