package kd.fi.bcm.common.constant.invest.sharerela;

/**
 * Constants of investment relation types.
 */
public class InvRelationTypeConstant {

    private InvRelationTypeConstant() {
    }

    /** The fields read of an investment relation type (bcm_invrelatype). */
    public static String getSelectFields() {
        return "id,number,name,categorized,status";
    }

    /**
     * Status of an investment relation type: enabled ones may be chosen.
     */
    public enum StatusEnum {
        DISABLE("0"), ENABLE("1");

        private final String code;

        StatusEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /**
     * Groups of investment relation type (categorized).
     */
    public enum CatalogEnum {
        relation("1"), change_type("2");

        private final String code;

        CatalogEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
