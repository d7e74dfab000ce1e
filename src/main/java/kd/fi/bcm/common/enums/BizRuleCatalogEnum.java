package kd.fi.bcm.common.enums;

/**
 * The default catalogs of the business rules of a model (bcm_bizrulecatalog), each kept under the number
 * of the process it gathers the rules of; Normal is the catalog of the report models.
 */
public enum BizRuleCatalogEnum {

    Normal("Normal"),
    BFLY("BFLY"),
    PC("PC"),
    IRpt("IRpt"),
    Tra("Tra"),
    CS("CS"),
    EICA("EICA"),
    EIT("EIT"),
    EOE("EOE"),
    ECF("ECF"),
    EOther("EOther"),
    ADJ("ADJ"),
    DADJ("DADJ"),
    DEJE("DEJE");

    private final String number;

    BizRuleCatalogEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
