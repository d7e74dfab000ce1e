package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;

/**
 * Status of an adjustment entry (status field): a digit code, as the entries store and read it (a new entry
 * starts as "0", the sheet locks for "3", "4", "5", the Excel add-in reads the status as a number).
 */
public enum RptAdjustStatusEnum {

    TEMPSAVE("0", "tempsave", "暂存", "RptAdjustStatusEnum_0"),
    SAVE("1", "save", "保存", "RptAdjustStatusEnum_1"),
    COMMIT("3", "commit", "提交", "RptAdjustStatusEnum_2"),
    AUDIT("4", "audit", "审核", "RptAdjustStatusEnum_3"),
    BACK("2", "back", "打回", "RptAdjustStatusEnum_4"),
    RATIFY("5", "ratify", "批准", "RptAdjustStatusEnum_5"),
    CANCEL_COMMIT("6", "cancelcommit", "撤销提交", "RptAdjustStatusEnum_6"),
    CANCEL_RATIFY("7", "cancelratify", "撤销批准", "RptAdjustStatusEnum_7");

    private final String status;

    private final String number;

    private final String text;

    private final String textResId;

    RptAdjustStatusEnum(String status, String number, String text, String textResId) {
        this.status = status;
        this.number = number;
        this.text = text;
        this.textResId = textResId;
    }

    public String status() {
        return status;
    }

    public String number() {
        return number;
    }

    public String text() {
        return ResManager.loadKDString(text, textResId, "fi-bcm-common");
    }

    /** The status as the name of the operation that sets it, for the operation log. */
    public OpNameMultiLangEnumBridge textMutiLang() {
        return new OpNameMultiLangEnumBridge(text, textResId, "fi-bcm-common", number);
    }

    public static RptAdjustStatusEnum getStatusEnumBy(String key) {
        for (RptAdjustStatusEnum value : values()) {
            if (value.status.equals(key)) {
                return value;
            }
        }
        return null;
    }

    public static RptAdjustStatusEnum getStatusByNumber(String key) {
        for (RptAdjustStatusEnum value : values()) {
            if (value.number.equals(key)) {
                return value;
            }
        }
        return null;
    }
}
