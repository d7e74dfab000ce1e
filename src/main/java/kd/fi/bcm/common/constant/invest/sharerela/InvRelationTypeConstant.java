package kd.fi.bcm.common.constant.invest.sharerela;

/**
 * Constants of investment relation types.
 */
public class InvRelationTypeConstant {

    private InvRelationTypeConstant() {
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
