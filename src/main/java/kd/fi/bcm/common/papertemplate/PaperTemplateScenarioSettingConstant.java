package kd.fi.bcm.common.papertemplate;

/**
 * Constants of the scenario settings of paper templates.
 */
public class PaperTemplateScenarioSettingConstant {

    private PaperTemplateScenarioSettingConstant() {
    }

    /**
     * Whether a scenario range of a paper template applies or is excepted (isexcept).
     */
    public enum ExceptEnum {
        APPLICABLE("0"), EXCEPT("1");

        private final String code;

        ExceptEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
