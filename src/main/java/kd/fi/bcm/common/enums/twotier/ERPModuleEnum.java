package kd.fi.bcm.common.enums.twotier;

/**
 * The modules of a two-tier ERP distribution scheme, one tab page each (tabpageap + index): the form
 * that picks the module's rows, the entity they come from, the fields shown and handed out, and the
 * strategy number the rows are saved under (epbs_mcdisschemedetail.strategy; the receiving side reads
 * them back under the same number, see BcmERPMappingViewEnum).
 */
public enum ERPModuleEnum {
    REPORT_TEMPLATE(1, "bcm_twotiererp_normal", "bcm_templateentity", new String[]{"number", "name"}, "bcm_templateentity"),
    BIZ_RULE(2, "bcm_twotiererp_normal", "bcm_bizruleentityconfig", new String[]{"number", "name"}, "bcm_bizruleentityconfig"),
    CHECK_TEMPLATE(3, "bcm_twotiererp_normal", "bcm_checktmpl", new String[]{"number", "name"}, "bcm_checktmpl"),
    CHK_SETTING(4, "bcm_twotiererp_entitytemplate", "bcm_chkformulasetting", new String[]{"number", "name"}, "bcm_chkformulasetting"),
    PAPER_TEMPLATE(5, "bcm_twotiererp_normal", "bcm_papertemplate", new String[]{"number", "name"}, "bcm_papertemplate"),
    DIM_MEMBER(7, "bcm_twotiererp_dimmember", "bcm_userdefinedmembertree", new String[]{"number", "name"}, "bcm_dimmember"),
    DIM_PROPERTY(8, "bcm_twotiererp_property", "bcm_definedpropertyvalue", new String[]{"number", "name"}, "bcm_definedpropertyvalue");

    private final int index;
    private final String form;
    private final String entity;
    private final String[] props;
    private final String strategyNumber;

    ERPModuleEnum(int index, String form, String entity, String[] props, String strategyNumber) {
        this.index = index;
        this.form = form;
        this.entity = entity;
        this.props = props;
        this.strategyNumber = strategyNumber;
    }

    public int getIndex() {
        return index;
    }

    public String getForm() {
        return form;
    }

    public String getEntity() {
        return entity;
    }

    public String[] getProps() {
        return props.clone();
    }

    public String getStrategyNumber() {
        return strategyNumber;
    }

    /** The module of the tab index ("1" .. "8"). */
    public static ERPModuleEnum getByIndex(String index) {
        for (ERPModuleEnum value : values()) {
            if (String.valueOf(value.index).equals(index)) {
                return value;
            }
        }
        throw new IllegalArgumentException("No two-tier ERP module of index " + index);
    }
}
