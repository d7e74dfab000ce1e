package kd.fi.bcm.common.enums.dimension;

/**
 * How a root member came into a view (bcm_cslrootnode.addtype): added to the view ("0", the
 * type the dimension manager saves when a member is added as a root) or quoted from the view it
 * belongs to ("1").
 */
public enum CslRootAddTypeEnum {

    ADD("0"),
    QUOTE("1");

    private final String index;

    CslRootAddTypeEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
