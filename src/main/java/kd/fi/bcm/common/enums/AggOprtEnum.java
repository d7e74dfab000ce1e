/*
 * Maps each aggregation way to its stored sign, its display symbol and its localised description.
 * The lookups by sign and by symbol return null when nothing matches.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * How a member adds up into its parent: stored sign (member field aggoprt), the symbol it is shown by (name).
 */
public enum AggOprtEnum {

    ADD("1", "+", "加", "AggOprtEnum_0"),
    SUB("-1", "-", "减", "AggOprtEnum_1"),
    SKIP("0", "~", "忽略", "AggOprtEnum_2");

    public final String sign;

    /**
     * This field is not Enum.name(): SUB.name is "-" while SUB.name() is still "SUB", so the two
     * must not be mixed up.
     */
    public final String name;

    private final String description;

    private final String descriptionResId;

    AggOprtEnum(String sign, String name, String description, String descriptionResId) {
        this.sign = sign;
        this.name = name;
        this.description = description;
        this.descriptionResId = descriptionResId;
    }

    public String getSign() {
        return sign;
    }

    public String getDescription() {
        return ResManager.loadKDString(description, descriptionResId, "fi-bcm-common");
    }

    public static AggOprtEnum getAggOprtEnumBySign(String key) {
        for (AggOprtEnum value : values()) {
            if (value.sign.equals(key)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Parses the stored sign, so ADD gives 1, SUB gives -1 and SKIP gives 0.
     */
    public int getIntSign() {
        return Integer.parseInt(sign);
    }

    /**
     * The way with the symbol, or null.
     */
    public static AggOprtEnum getAggOprtEnumBynameNoThrow(String name) {
        for (AggOprtEnum value : values()) {
            if (value.name.equals(name)) {
                return value;
            }
        }
        return null;
    }
}
