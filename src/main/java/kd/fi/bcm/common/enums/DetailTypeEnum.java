package kd.fi.bcm.common.enums;

/**
 * What a member query is for.
 */
public enum DetailTypeEnum {

    OTHERS,
    MEMBERPERM,
    TEMPLATEDIS;
}
