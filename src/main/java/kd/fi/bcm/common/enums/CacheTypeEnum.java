package kd.fi.bcm.common.enums;

/**
 * The kinds of local (per node) cache of the application that a broadcast can clear.
 */
public enum CacheTypeEnum {

    MEMBER,
    DIMENSION,
    MODEL,
    TEMPLATE,
    PERMISSION,
    CONFIG;
}
