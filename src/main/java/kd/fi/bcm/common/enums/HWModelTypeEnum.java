package kd.fi.bcm.common.enums;

/**
 * The kind of a model in the HW edition (its model parameter, see HWModelParamUtil): a financial
 * report model (FIN) or a legal-entity model (LG).
 */
public enum HWModelTypeEnum {

    FIN("FIN"),
    LG("LG");

    private final String number;

    HWModelTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
