/*
 * Maps each status to the string code stored in execstatus ("1" to "4") and to its display text.
 * getValue builds a new MultiLangEnumBridge on every call, from the text, the resource id and the
 * fi-bcm-common project.
 */
package kd.fi.bcm.common.enums;

/**
 * Execution status of a business rule (execstatus).
 */
public enum BRExecStatusEnum {

    SUCCESS("1", "成功", "BRExecStatusEnum_0"),
    FAILED("2", "失败", "BRExecStatusEnum_1"),
    LASTSUCCESS("3", "上次执行成功", "BRExecStatusEnum_2"),
    LASTEXECUTED("4", "上次已执行", "BRExecStatusEnum_3");

    private final String index;

    private final String value;

    private final String valueResId;

    BRExecStatusEnum(String index, String value, String valueResId) {
        this.index = index;
        this.value = value;
        this.valueResId = valueResId;
    }

    public String getIndex() {
        return index;
    }

    public MultiLangEnumBridge getValue() {
        return new MultiLangEnumBridge(value, valueResId, "fi-bcm-common");
    }
}
