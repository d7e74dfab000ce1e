package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Whether the debit and credit sides of an adjustment entry must balance (balancetype).
 */
public enum BalanceTypeEnum {

    BALANCE(1, "借贷平衡", "BalanceTypeEnum_0"),
    UNBALANCE(2, "借贷不平衡", "BalanceTypeEnum_1");

    public final int index;

    private final String name;

    private final String nameResId;

    BalanceTypeEnum(int index, String name, String nameResId) {
        this.index = index;
        this.name = name;
        this.nameResId = nameResId;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return ResManager.loadKDString(name, nameResId, "fi-bcm-common");
    }

    /** The balance type of the index, null for an unknown one. */
    public static BalanceTypeEnum getEnumByIndex(int index) {
        for (BalanceTypeEnum value : values()) {
            if (value.index == index) {
                return value;
            }
        }
        return null;
    }
}
