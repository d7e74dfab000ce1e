/*
 * Lists the exchange-rate kinds by their stored code, "0" to "4", each with a caption loaded in
 * the current language.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Exchange-rate kinds used to convert amounts.
 */
public enum ExchangeEnum {

    NONE("0", "不折算", "ExchangeEnum_0"),
    ONE("1", "按1折算", "ExchangeEnum_1"),
    TERMINAL("2", "期末汇率", "ExchangeEnum_2"),
    AVERAGE("3", "平均汇率", "ExchangeEnum_3"),
    UserdefinedRate("4", "自定义汇率", "ExchangeEnum_4");

    /**
     * The code is public and has no getter, so callers read index directly.
     */
    public final String index;

    private final String name;

    private final String nameResId;

    ExchangeEnum(String index, String name, String nameResId) {
        this.index = index;
        this.name = name;
        this.nameResId = nameResId;
    }

    public String getName() {
        return ResManager.loadKDString(name, nameResId, "fi-bcm-common");
    }
}
