/*
 * Names the steps of a consolidation run by a lower-case code, with a caption that getText
 * resolves in the current language.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Steps of a consolidation run, by code.
 */
public enum MergeTaskTypeEnum {

    /**
     * There is no lookup by code; values() returns the steps in the declared order: calculate,
     * convert, mergesum, checkup, contribution.
     */
    Calculate("calculate", "计算", "MergeTaskTypeEnum_0"),
    Convert("convert", "折算", "MergeTaskTypeEnum_1"),
    MergeSum("mergesum", "合并汇总", "MergeTaskTypeEnum_2"),
    CheckUp("checkup", "勾稽检查", "MergeTaskTypeEnum_3"),
    Contribution("contribution", "贡献", "MergeTaskTypeEnum_4");

    private final String code;

    private final String text;

    private final String textResId;

    MergeTaskTypeEnum(String code, String text, String textResId) {
        this.code = code;
        this.text = text;
        this.textResId = textResId;
    }

    public String getCode() {
        return code;
    }

    public String getText() {
        return ResManager.loadKDString(text, textResId, "fi-bcm-common");
    }
}
