package kd.fi.bcm.common.enums.template;

/**
 * How a template hand-out to an organisation (bcm_distributionentity.effectway) takes effect.
 */
public enum DisEffectWayEnum {

    APPLY("1");

    private final String index;

    DisEffectWayEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
