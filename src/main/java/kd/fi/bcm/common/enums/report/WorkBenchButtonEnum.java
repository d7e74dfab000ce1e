/*
 * Maps each toolbar item key of the report workbenches to its caption and a flag saying whether
 * the action changes data. Callers resolve a clicked key through getEnumByNumber, then read
 * isModifyData to decide whether the pre-checks apply, or getText and getBridge for the caption.
 * The constants hold only final fields, so every page can share them.
 */
package kd.fi.bcm.common.enums.report;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * Toolbar buttons of the report workbenches and the report page: the item key, the caption, and
 * whether the action changes report data (such actions run the organisation, period and report
 * status checks first).
 */
public enum WorkBenchButtonEnum {

    /**
     * Each constant is (item key, default caption, resource id, modifies data). Keys must stay
     * unique, because getEnumByNumber returns the first match. The resource ids need not run in
     * sequence.
     */
    BTN_SAVE("btn_save", "保存", "WorkBenchButtonEnum_0", true),
    BTN_REFRESH("btn_refresh", "刷新", "WorkBenchButtonEnum_1", false),
    BTN_DELETE("btn_delete", "状态重置", "WorkBenchButtonEnum_2", true),
    BTN_BAT_DELETE("btn_bat_delete", "批量状态重置", "WorkBenchButtonEnum_3", true),
    BTN_ALLCLEAN("btn_allclean", "清除数据", "WorkBenchButtonEnum_4", true),
    BTN_BATALLCLEAN("btn_batallclean", "批量清除数据", "WorkBenchButtonEnum_5", true),
    BTN_DATACOLLECT("btn_datacollect", "数据采集", "WorkBenchButtonEnum_6", true),
    BTN_BAT_DATACOLLECT("btn_bat_datacollect", "批量数据采集", "WorkBenchButtonEnum_7", true),
    BTN_ISCOLLECT("btn_iscollect", "采集情况", "WorkBenchButtonEnum_8", false),
    BTN_CONVERT("btn_convert", "折算", "WorkBenchButtonEnum_9", true),
    BTN_MERGE("btn_merge", "合并", "WorkBenchButtonEnum_10", true),
    BTN_MERGEEXT("btn_mergeext", "拓展合并", "WorkBenchButtonEnum_11", true),
    BTN_MERGESUM("btn_mergesum", "合并汇总", "WorkBenchButtonEnum_12", true),
    BTN_BAT_MERGESUM("btn_bat_mergesum", "批量合并汇总", "WorkBenchButtonEnum_13", true),
    BTN_REPORT_CALCULATE("btn_report_calculate", "报表计算", "WorkBenchButtonEnum_14", true),
    BTN_CHECKUPCHK("btn_checkupchk", "勾稽检查", "WorkBenchButtonEnum_15", false),
    BTN_BAT_CHECKUPCHK("btn_bat_checkupchk", "批量勾稽检查", "WorkBenchButtonEnum_16", false),
    BTN_SHOW_CHKREPORT("btn_show_chkreport", "勾稽报告", "WorkBenchButtonEnum_17", false),
    BTN_CHKMANAGER("btn_chkmanager", "勾稽管理", "WorkBenchButtonEnum_18", false),
    BTN_ALLWEAVING("btn_allweaving", "编制中", "WorkBenchButtonEnum_19", true),
    BTN_ALLCOMPLETE("btn_allcomplete", "编制完成", "WorkBenchButtonEnum_20", true),
    BTN_ALLCOMMIT("btn_allcommit", "上报", "WorkBenchButtonEnum_21", true),
    BTN_ALLBACK("btn_allback", "退回", "WorkBenchButtonEnum_22", true),
    BTN_STAGECOMMIT("btn_stagecommit", "阶段提交", "WorkBenchButtonEnum_23", true),
    BTN_STAGEBACK("btn_stageback", "阶段退回", "WorkBenchButtonEnum_24", true),
    BTN_BATCH_SAVE("btn_batch_save", "批量保存", "WorkBenchButtonEnum_25", true),
    BTN_BATCH_SAVEVERSION("btn_batch_saveversion", "批量版本化", "WorkBenchButtonEnum_26", false),
    BTN_BATCHEXPORT("btn_batchexport", "批量引出", "WorkBenchButtonEnum_27", false),
    BTN_BATCHPRINT("btn_batchprint", "批量打印", "WorkBenchButtonEnum_28", false),
    BTN_OPENEXCEL("btn_openexcel", "Excel打开", "WorkBenchButtonEnum_29", false),
    BTN_RPADATAIMPORT("btn_rpadataimport", "RPA数据引入", "WorkBenchButtonEnum_30", true),
    BTN_START_RPA("btn_start_rpa", "启动RPA", "WorkBenchButtonEnum_31", true),
    BTN_RPA_LOG("btn_rpa_log", "RPA日志", "WorkBenchButtonEnum_32", false),
    BTN_ADJENTRY("btn_adjentry", "调整分录", "WorkBenchButtonEnum_33", false),
    BTN_OPENTASK("btn_opentask", "打开任务", "WorkBenchButtonEnum_34", false),
    BTN_FUNCBTNSETTING("btn_funcbtnsetting", "按钮设置", "WorkBenchButtonEnum_35", false),
    BTN_SEARCHORGPREV("btn_searchorgprev", "上一个", "WorkBenchButtonEnum_36", false),
    BTN_SEARCHORGNEXT("btn_searchorgnext", "下一个", "WorkBenchButtonEnum_37", false),
    BTN_SHOWSOURCE("btn_showsource", "来源查看", "WorkBenchButtonEnum_38", false),
    /**
     * These three display buttons switch how the report shows its members and change no data, so
     * they skip the pre-checks.
     */
    BTN_SHOW_NAME("btn_showname", "报表按名称显示", "WorkBenchButtonEnum_53", false),
    BTN_SHOW_NAME_NUMBER("btn_shownumbername", "报表按编码名称显示", "WorkBenchButtonEnum_54", false),
    BTN_SHOW_NUMBER("btn_shownumber", "报表按编码显示", "WorkBenchButtonEnum_55", false);

    private final String number;

    private final String text;

    private final String textResId;

    /**
     * True for actions such as save, status reset or merge, and false for viewing actions such as
     * refresh or the check report; for example, BTN_REFRESH.isModifyData() is false.
     */
    private final boolean modifyData;

    WorkBenchButtonEnum(String number, String text, String textResId, boolean modifyData) {
        this.number = number;
        this.text = text;
        this.textResId = textResId;
        this.modifyData = modifyData;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Resolved through ResManager.loadKDString on every call rather than stored, so the caption
     * follows the language in effect when it is read.
     */
    public String getText() {
        return ResManager.loadKDString(text, textResId, "fi-bcm-common");
    }

    /**
     * Returns a new bridge built from the untranslated text and the resource id, and leaves the
     * resolution to the bridge, where getText resolves at once.
     */
    public MultiLangEnumBridge getBridge() {
        return new MultiLangEnumBridge(text, textResId, "fi-bcm-common");
    }

    public boolean isModifyData() {
        return modifyData;
    }

    /** The button with that item key, or null when the key is no workbench button. */
    public static WorkBenchButtonEnum getEnumByNumber(String number) {
        // Scans the 42 constants in order. A null key never matches, because String.equals(null)
        // is false, so it yields null just as an unknown key does; "btn_merge" gives BTN_MERGE.
        for (WorkBenchButtonEnum value : values()) {
            if (value.number.equals(number)) {
                return value;
            }
        }
        return null;
    }
}
