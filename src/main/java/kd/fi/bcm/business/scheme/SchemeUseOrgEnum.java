package kd.fi.bcm.business.scheme;

/**
 * Which organisations a data-selection scheme applies to (bcm_reportdata_custseting.useorg).
 */
public enum SchemeUseOrgEnum {
    AllOrg("0"), LeafOrg("1"), MergeOrg("2");

    private final String index;

    SchemeUseOrgEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
