package kd.fi.bcm.formplugin.dimension.imp;

/**
 * Account import: how a base-data account's type (accounttype.accounttype of bd_accountview) becomes the account
 * type of an Account dimension member (accounttype of bcm_accountmembertree, the indexes of AccountTypeEnum).
 */
public class AccountImportPlugin {

    /** Account types of the Account dimension by name, with the index the member stores. */
    public enum AccountType {
        ZC("1"),
        FZ("2"),
        QY("3"),
        XJLL("7"),
        HL("8"),
        FCW("9"),
        SY("10");

        private final String index;

        AccountType(String index) {
            this.index = index;
        }

        public String getIndex() {
            return index;
        }

        /** The index of the type of that name; null for an unknown name. */
        public static String getIndexByName(String name) {
            for (AccountType type : values()) {
                if (type.name().equals(name)) {
                    return type.index;
                }
            }
            return null;
        }
    }

    /**
     * The Account dimension's type name of a base-data account type: asset (0), liability (1), equity (3) and
     * profit and loss (5) map to their own type; common (2) and cost (4) accounts count as assets; other types
     * (off-balance) have none (null).
     */
    public static String getBaseAccountTypeName(String baseAccountType) {
        if (baseAccountType == null) {
            return null;
        }
        switch (baseAccountType) {
            case "0":
            case "2":
            case "4":
                return AccountType.ZC.name();
            case "1":
                return AccountType.FZ.name();
            case "3":
                return AccountType.QY.name();
            case "5":
                return AccountType.SY.name();
            default:
                return null;
        }
    }
}
