package kd.fi.bcm.common.constant.invest.invsheet;

/**
 * Choices of the investment elimination paper generation (the generate dialog bcm_generatesheetset).
 */
public class InvSheetConstant {

    private InvSheetConstant() {
    }

    /** How papers are generated ("generateradio"): by the investment relations, or from chosen paper templates. */
    public enum GenerateTypeEnum {
        INVEST_WAY("1"),
        TEMPLATE_WAY("2");

        private final String code;

        GenerateTypeEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /** The organisations papers are generated for ("orgrangeradio"). */
    public enum GenerateRangEnum {
        CURRENT_ORG(1),
        CURRENT_ORG_AND_SUB(2);

        private final int code;

        GenerateRangEnum(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
