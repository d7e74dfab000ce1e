package kd.fi.bcm.common.enums;

/**
 * Account types; index is the value stored in accounttype of bcm_accountmembertree.
 */
public enum AccountTypeEnum {

    ASSET("1"),
    DEBT("2"),
    RIGHTS("3"),
    CASHFLOW("7"),
    EXCHANGERATE("8"),
    UNFINNANCE("9"),
    LOSS("10");

    public final String index;

    AccountTypeEnum(String index) {
        this.index = index;
    }
}
