package kd.fi.bcm.common.enums.rule;

/**
 * How a business rule import treats the model's existing rules: NEW adds only rules whose codes are new,
 * UPDATE replaces the rules whose codes the file holds, COVER replaces all of them.
 */
public enum BizRuleImportTypeEnum {

    NEW("1"),
    UPDATE("2"),
    COVER("3");

    private final String code;

    BizRuleImportTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
