package kd.fi.bcm.common.enums.invest;

import kd.bos.dataentity.resource.ResManager;

/**
 * The currency a V formula of an equity elimination template takes (the currency combo of the formula dialog):
 * the holder's or the invested company's entity or parent currency, the common parent's entity currency, or a
 * member picked by hand. The type is the combo's value.
 */
public enum InvCurrencyType {

    HOLDEREC("1", "投资方本位币", "InvCurrencyType_0"),
    HOLDERPC("2", "投资方折算币", "InvCurrencyType_1"),
    SHAREHOLDEREC("3", "被投资方本位币", "InvCurrencyType_2"),
    SHAREHOLDERPC("4", "被投资方折算币", "InvCurrencyType_3"),
    COMMONFATHEREC("5", "共同父级本位币", "InvCurrencyType_4"),
    MEMBER("7", "指定成员", "InvCurrencyType_5");

    private final String type;
    private final String desc;
    private final String descResId;

    InvCurrencyType(String type, String desc, String descResId) {
        this.type = type;
        this.desc = desc;
        this.descResId = descResId;
    }

    public String getType() {
        return type;
    }

    public String getDesc() {
        return ResManager.loadKDString(desc, descResId, "fi-bcm-common");
    }
}
