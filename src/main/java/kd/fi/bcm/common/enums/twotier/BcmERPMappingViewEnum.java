package kd.fi.bcm.common.enums.twotier;

/**
 * The steps of the subsidiary's receiving wizard (index from 1): the form that maps the received
 * rows of one kind to the local model and the strategy number they were handed out under (the same
 * numbers as the group's ERPModuleEnum; the dimensions under the scheme's dimension snapshot).
 */
public enum BcmERPMappingViewEnum {
    DIMENSION(1, "bcm_erp_dimmapping", "bcm_dimension"),
    MEMBER(2, "bcm_erp_treelistmapping", "bcm_dimmember"),
    DIM_PROPERTY(3, "bcm_erp_treelistmapping", "bcm_definedpropertyvalue"),
    REPORT_TEMPLATE(4, "bcm_erp_listmapping", "bcm_templateentity"),
    BIZ_RULE(5, "bcm_erp_listmapping", "bcm_bizruleentityconfig"),
    CHECK_TEMPLATE(6, "bcm_erp_listmapping", "bcm_checktmpl"),
    CHK_SETTING(7, "bcm_erp_listmapping", "bcm_chkformulasetting"),
    PAPER_TEMPLATE(8, "bcm_erp_listmapping", "bcm_papertemplate");

    private final int index;
    private final String formId;
    private final String strategyNumber;

    BcmERPMappingViewEnum(int index, String formId, String strategyNumber) {
        this.index = index;
        this.formId = formId;
        this.strategyNumber = strategyNumber;
    }

    public int getIndex() {
        return index;
    }

    public String getFormId() {
        return formId;
    }

    public String getStrategyNumber() {
        return strategyNumber;
    }

    public static BcmERPMappingViewEnum getEnumByIndex(int index) {
        for (BcmERPMappingViewEnum value : values()) {
            if (value.index == index) {
                return value;
            }
        }
        throw new IllegalArgumentException("No receiving step " + index);
    }
}
