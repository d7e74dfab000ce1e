/*
 * Maps each execution status to the char code stored for a record ('0' to '5') and to its display
 * text. getValue and value both return the same localized text, while the public value field holds
 * the raw text before lookup.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Execution status of a data collection record.
 */
public enum DataCollectRecordEnum {

    /**
     * READY and TOEXCUTE carry the same display text, so only their char codes tell them apart.
     */
    READY('0', "待执行", "DataCollectRecordEnum_0"),
    TOEXCUTE('1', "待执行", "DataCollectRecordEnum_1"),
    EXCUTING('2', "执行中", "DataCollectRecordEnum_2"),
    EXECUTED('3', "已执行", "DataCollectRecordEnum_3"),
    BREAK('4', "已中断", "DataCollectRecordEnum_4"),
    WEAVING('5', "编制中", "DataCollectRecordEnum_5");

    public final char index;

    public final String value;

    private final String valueResId;

    DataCollectRecordEnum(char index, String value, String valueResId) {
        this.index = index;
        this.value = value;
        this.valueResId = valueResId;
    }

    public char getIndex() {
        return index;
    }

    public String getValue() {
        return ResManager.loadKDString(value, valueResId, "fi-bcm-common");
    }

    public String value() {
        return ResManager.loadKDString(value, valueResId, "fi-bcm-common");
    }
}
