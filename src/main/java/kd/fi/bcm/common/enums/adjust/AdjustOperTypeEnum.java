/*
 * Lists the operations on adjustment entries. Each has an int value kept in operation records, an
 * operation key and a localized name. getEnumByValue reads stored values back, and
 * getEnumByOperation resolves keys such as a list button's key. getNameMultiLangBridge hands the
 * name and the key to the operation log.
 */
package kd.fi.bcm.common.enums.adjust;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;

/**
 * Operations on adjustment entries recorded in their operation records (operationtype); the
 * operation of a flow step is the key of the list button that starts it.
 */
public enum AdjustOperTypeEnum {

    /**
     * Keys mix plain words such as "save" with button keys that start with "btn_". Lookup by
     * operation compares the whole key, so only "btn_submit" finds COMMITOPERATION; "submit" does
     * not.
     */
    SAVEOPERATION(1, "save", "保存", "AdjustOperTypeEnum_0"),
    DELETEOPERATION(2, "delete", "删除", "AdjustOperTypeEnum_1"),
    AUDITOPERATION(3, "audit", "审核", "AdjustOperTypeEnum_2"),
    BACKOPERATION(4, "btn_back", "打回", "AdjustOperTypeEnum_3"),
    COPYOPERATION(5, "copy", "复制", "AdjustOperTypeEnum_4"),
    PERIODCONTINUEOPERATION(6, "periodcontinue", "期间连续", "AdjustOperTypeEnum_5"),
    YEARCONTINUEOPERATION(7, "yearcontinue", "年度连续", "AdjustOperTypeEnum_6"),
    RATIFYOPERATION(8, "btn_ratify", "批准", "AdjustOperTypeEnum_7"),
    CANCELCOMITOPERATION(9, "btn_cancel_submit", "撤销提交", "AdjustOperTypeEnum_8"),
    CANCELRATIFYOPERATION(10, "btn_cancel_ratify", "撤销批准", "AdjustOperTypeEnum_9"),
    AUTOAUDITOPERATION(11, "btn_autoaudit", "自动审核", "AdjustOperTypeEnum_10"),
    CREATEAUTOOPERATION(12, "createauto", "生成自动抵销", "AdjustOperTypeEnum_11"),
    BATCHCREATEINVESTOPERATION(13, "batchcreateinvest", "批量生成权益抵销", "AdjustOperTypeEnum_12"),
    SHAREOPERATION(14, "share", "共享", "AdjustOperTypeEnum_13"),
    MIX_OPERATION(15, "mix", "合并分录", "AdjustOperTypeEnum_14"),
    CHARGEOPERATION(16, "charge", "汇差调整", "AdjustOperTypeEnum_15"),
    CREATE_LINKAGE_OPERATION(17, "createlinkage", "生成联动分录", "AdjustOperTypeEnum_16"),
    DELETE_LINK_OPERATION(18, "deletelink", "删除联动分录", "AdjustOperTypeEnum_17"),
    CHECKTARLINKREPEATOPERATION(19, "checktarlinkrepeat", "联动目标重复检查", "AdjustOperTypeEnum_18"),
    CHECK_BALANCE_OPERATION(20, "checkbalance", "平衡检查", "AdjustOperTypeEnum_19"),
    COMMITOPERATION(21, "btn_submit", "提交", "AdjustOperTypeEnum_20");

    private final int value;

    private final String operation;

    private final String name;

    private final String nameResId;

    AdjustOperTypeEnum(int value, String operation, String name, String nameResId) {
        this.value = value;
        this.operation = operation;
        this.name = name;
        this.nameResId = nameResId;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return ResManager.loadKDString(name, nameResId, "fi-bcm-common");
    }

    /**
     * The key is an Integer so that a stored null can be passed in. Checking for null first avoids
     * unboxing it, which would throw, so null yields null. For example, 8 finds RATIFYOPERATION.
     */
    public static AdjustOperTypeEnum getEnumByValue(Integer key) {
        for (AdjustOperTypeEnum value : values()) {
            if (key != null && value.value == key) {
                return value;
            }
        }
        return null;
    }

    public static AdjustOperTypeEnum getEnumByOperation(String key) {
        for (AdjustOperTypeEnum value : values()) {
            // Matching is exact and case-sensitive. A null or unknown key yields null.
            if (value.operation.equals(key)) {
                return value;
            }
        }
        return null;
    }

    /** The operation's name for the operation log, with its operation key. */
    public OpNameMultiLangEnumBridge getNameMultiLangBridge() {
        // The operation key, not the int value, goes with the name, for example "btn_ratify" for
        // RATIFYOPERATION.
        return new OpNameMultiLangEnumBridge(name, nameResId, "fi-bcm-common", operation);
    }
}
