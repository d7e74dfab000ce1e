package kd.fi.bcm.common.enums.papertemplate;

/**
 * The kinds of working-paper template (bcm_papertemplate.type), by the code stored with them: the
 * same codes as the paper template types of the preset catalogs (TemplateCatalogEnum).
 */
public enum PaperTemplateTypeEnum {

    INVELIM("1"),
    INNERTRADE("2"),
    PRTADJUST("3");

    private final String code;

    PaperTemplateTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
