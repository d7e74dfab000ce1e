package kd.fi.bcm.common.enums;

/**
 * What a single-member F7 lets the user pick.
 */
public enum SingleF7TypeEnum {

    /** any member */
    COMMON,
    /** leaf members only */
    LEAF,
    /** non-leaf members only */
    NOLEAF,
    /** the root member only */
    ROOT,
    /** members chosen by the screen */
    CUSTOM
}
