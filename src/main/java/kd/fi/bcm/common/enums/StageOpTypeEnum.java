/*
 * Lists the actions on an approval stage by a lowercase code. getEnumByCode turns a stored code
 * back into its constant. The code also builds the item key the action is logged under, and the
 * text goes into a multilingual bridge for the same fi-bcm-common resource.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Actions on a stage of an approval flow.
 */
public enum StageOpTypeEnum {

    COMMIT("commit", "提交", "StageOpTypeEnum_0"),
    APPR("appr", "审批", "StageOpTypeEnum_1"),
    BACK("back", "打回", "StageOpTypeEnum_2");

    private final String code;

    private final String text;

    private final String textResId;

    StageOpTypeEnum(String code, String text, String textResId) {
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

    /**
     * The operation item the action is logged under.
     */
    public String getItem() {
        // For example, APPR gives "stageappr" and BACK gives "stageback".
        return "stage" + code;
    }

    public MultiLangEnumBridge getBridge() {
        return new MultiLangEnumBridge(text, textResId, "fi-bcm-common");
    }

    public static StageOpTypeEnum getEnumByCode(String key) {
        for (StageOpTypeEnum value : values()) {
            if (value.code.equals(key)) {
                return value;
            }
        }
        // An unknown or null code matches no constant and yields null, because String.equals(null)
        // is false.
        return null;
    }
}
