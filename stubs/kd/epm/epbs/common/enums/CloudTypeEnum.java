// Stand-in for the maker's EPM base product (kd.epm), written from its callers.
package kd.epm.epbs.common.enums;

public enum CloudTypeEnum {
    EPM, FI, BOS;
}
