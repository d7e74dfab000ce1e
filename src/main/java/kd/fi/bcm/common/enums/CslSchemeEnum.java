package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * The preset org views (bcm_cslscheme) of a model, by number: the default view and the exchange-rate view.
 */
public enum CslSchemeEnum {

    Default("DefaultScheme", "默认组织视图", "CslSchemeEnum_0"),
    DefaultRate("DefaultRateScheme", "汇率组织视图", "CslSchemeEnum_1");

    private final String number;
    private final String name;
    private final String resId;

    CslSchemeEnum(String number, String name, String resId) {
        this.number = number;
        this.name = name;
        this.resId = resId;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return ResManager.loadKDString(name, resId, "fi-bcm-common");
    }
}
