/*
 * Keeps, for each operation an operation log can record, a code, a default name and the resource
 * key for that name, and offers the name in three shapes. getName resolves it now through
 * ResManager in the current language. getMultiLangEnumBridge and getOpMultiLangEnumBridge wrap the
 * same text and key in a bridge object to be resolved later, and the second also carries the code.
 * All three use the fi-bcm-common resource project.
 */
package kd.fi.bcm.common.enums.log;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;

/**
 * Operations written to operation logs: name, and the key the operation goes by.
 */
public enum OpItemEnum {

    /**
     * The earlier constants use numbered keys (OpItemEnum_0 to OpItemEnum_25), and later ones use
     * keys named after the code, such as OpItemEnum_showhistory. A new constant needs a key that
     * no other constant uses, or it shows that constant's translation.
     */
    ADD("add", "新增", "OpItemEnum_0"),
    BTN_EDIT("btn_edit", "修改", "OpItemEnum_1"),
    SAVE("save", "保存", "OpItemEnum_2"),
    DELETE("delete", "删除", "OpItemEnum_3"),
    DELETEPLAN("deleteplan", "删除方案", "OpItemEnum_4"),
    ENABLE("enable", "启用", "OpItemEnum_5"),
    DISABLE("disable", "禁用", "OpItemEnum_6"),
    IMPORT("import", "引入", "OpItemEnum_7"),
    EXPORT("export", "引出", "OpItemEnum_8"),
    CLEAR("clear", "隐藏", "OpItemEnum_9"),
    NODATAROW("nodatarow", "无数据行列", "OpItemEnum_10"),
    RESTORE("restore", "还原", "OpItemEnum_11"),
    ORGDISPLAY("orgdisplay", "组织显示方式", "OpItemEnum_12"),
    SHOWHISTORY("showhistory", "显示历史版本", "OpItemEnum_showhistory"),
    HIDEHISTORY("hidehistory", "隐藏历史版本", "OpItemEnum_hidehistory"),
    DISPALYSTYLE("dispalystyle", "显示样式", "OpItemEnum_13"),
    CHANGE("change", "切换", "OpItemEnum_14"),
    NUMBER("number", "编码", "OpItemEnum_15"),
    NAME("name", "名称", "OpItemEnum_16"),
    SIMPLE("simple", "简称", "OpItemEnum_17"),
    NUMSIMPLE("numsimple", "编码+简称", "OpItemEnum_18"),
    NUMNAME("numname", "编码+名称", "OpItemEnum_19"),
    /**
     * Numbered keys are not in declaration order. EXEC_CONVERT takes _21 right after NUMNAME's
     * _19, and _20 belongs to LINKDATA further down. So the last numbered line (LINKDATA, _20) is
     * not the highest number; REPORT's _25 is.
     */
    EXEC_CONVERT("execconvert", "执行折算", "OpItemEnum_21"),
    EXEC_CALCULATE("execcalculate", "执行计算", "OpItemEnum_22"),
    OPEN_MUTIPERIOD_REPORT("openmutiperiodreport", "打开多期间报表", "OpItemEnum_23"),
    OPEN_MUTI_PERIOD("openmutiperiod", "多期间", "OpItemEnum_24"),
    REPORT("report", "报表", "OpItemEnum_25"),
    MULTIEXPORT("multiexport", "批量引出", "OpItemEnum_multiexport"),
    PRINTSUCCESS("printsuccess", "打印成功", "OpItemEnum_printsuccess"),
    EXPORT_FROM_WORKPAPER("exportfromworkpaper", "工作底稿引出", "OpItemEnum_exportfromworkpaper"),
    CELLHISTORYDATATRACE("cellhistorydatatrace", "单元格历史数据追溯", "OpItemEnum_cellhistorydatatrace"),
    DATAUNIT("dataunit", "数据单位", "OpItemEnum_dataunit"),
    COPYHIS("copyhis", "复制历史数据", "OpItemEnum_copyhis"),
    EXPORTPDF("exportpdf", "引出PDF", "OpItemEnum_exportpdf"),
    DATACOLLECT("datacollect", "数据采集", "OpItemEnum_datacollect"),
    LINKDATA("linkdata", "联查", "OpItemEnum_20"),
    DATATRACE("datatrace", "数据追溯", "OpItemEnum_datatrace"),
    FINISH("finish", "完成", "OpItemEnum_finish"),
    CANCEL("cancel", "撤销完成", "OpItemEnum_cancel"),
    EXEC_KEYMERGE("execkeymerge", "一键合并", "OpItemEnum_execkeymerge"),
    EXEC_ALLMERGE("execallmerge", "智能合并", "OpItemEnum_execallmerge"),
    EXEC_MERGE_SUM("execmergesum", "合并汇总", "OpItemEnum_execmergesum"),
    EXEC_CONTRIBUTION("execcontribution", "执行贡献", "OpItemEnum_execcontribution"),
    EXEC_COMPLETECHECK("execcompletecheck", "检查完成", "OpItemEnum_execcompletecheck"),
    EXEC_UNCHECK("execuncheck", "检查未完成", "OpItemEnum_execuncheck"),
    VERSION("version", "版本化", "OpItemEnum_version"),
    CANCELVERSION("cancelversion", "取消版本化", "OpItemEnum_cancelversion"),
    ARCHIVE("archive", "归档", "OpItemEnum_archive"),
    CANCEL_ARCHIVE("cancelarchive", "取消归档", "OpItemEnum_cancelarchive"),
    MERGE_REMINDER("mergereminder", "合并催办", "OpItemEnum_mergereminder"),
    /**
     * Constant names do not always spell the code. OPEN_PERIOD's name in lower case is
     * "open_period" while its code is "opendataperiod", and EXEC_CONVERT's code is "execconvert".
     * Match stored codes through getCode, not through name().
     */
    OPEN_PERIOD("opendataperiod", "打开数据期间", "OpItemEnum_opendataperiod"),
    CLOSE_PERIOD("closedataperiod", "关闭数据期间", "OpItemEnum_closedataperiod"),
    OPEN_ADJUSTPERIOD("openadjustperiod", "打开调整期间", "OpItemEnum_openadjustperiod"),
    CLOSE_ADJUSTPERIOD("closeadjustperiod", "关闭调整期间", "OpItemEnum_closeadjustperiod"),
    OPEN_CHECKPERIOD("opencheckperiod", "打开对账期间", "OpItemEnum_opencheckperiod"),
    CLOSE_CHECKPERIOD("closecheckperiod", "关闭对账期间", "OpItemEnum_closecheckperiod"),
    TASK_REMINDER("taskreminder", "任务催办", "OpItemEnum_taskreminder"),
    MEMBERSET("memberset", "成员设置", "OpItemEnum_memberset"),
    PLANSAVE("plansave", "方案保存", "OpItemEnum_plansave"),
    PLANSAVEAS("plansaveas", "方案另存为", "OpItemEnum_plansaveas"),
    PLANEDIT("planedit", "方案修改", "OpItemEnum_planedit"),
    BATCHEXPORT_PLANSAVE("batchexport_plansave", "批量引出方案保存", "OpItemEnum_batchexport_plansave"),
    BATCHEXPORT_PLANSAVEAS("batchexport_plansaveas", "批量引出方案另存为", "OpItemEnum_batchexport_plansaveas"),
    BATCHEXPORT_PLANEDIT("batchexport_planedit", "批量引出方案修改", "OpItemEnum_batchexport_planedit"),
    BATCHPRINT_PLANSAVE("batchprint_plansave", "批量打印方案保存", "OpItemEnum_batchprint_plansave"),
    BATCHPRINT_PLANSAVEAS("batchprint_plansaveas", "批量打印方案另存为", "OpItemEnum_batchprint_plansaveas"),
    BATCHPRINT_PLANEDIT("batchprint_planedit", "批量打印方案修改", "OpItemEnum_batchprint_planedit"),
    BATCHEXPORT_DOWNLOAD("batchexport_download", "批量引出下载", "OpItemEnum_batchexport_download"),
    SETSUCCESS("setsuccess", "设置成功", "OpItemEnum_setsuccess"),
    LOOKUP("lookup", "查看", "OpItemEnum_lookup"),
    DETIALREPORT("detialreport", "查看明细", "OpItemEnum_detialreport"),
    DIMENSION("dimension", "维度", "OpItemEnum_dimension"),
    SYNC("sync", "同步", "OpItemEnum_sync"),
    LOADORG("loadorg", "加载组织", "OpItemEnum_loadorg"),
    REFRESH("refresh", "刷新", "OpItemEnum_refresh"),
    EXCUTE("excute", "执行", "OpItemEnum_excute"),
    CALLBACK("callback", "撤回", "OpItemEnum_callback"),
    OPENLOG("openlog", "查看日志", "OpItemEnum_openlog"),
    PASTE("paste", "粘贴", "OpItemEnum_paste"),
    COPYTASKLIST("copytasklist", "复制任务列表", "OpItemEnum_copytasklist"),
    WITHSUB("withsub", "并下级", "OpItemEnum_withsub"),
    /**
     * The default names of USER, USERGROUP and PERMCLASS end with a full-width colon, unlike every
     * other constant's name.
     */
    USER("user", "用户：", "OpItemEnum_user"),
    USERGROUP("usergroup", "用户组：", "OpItemEnum_usergroup"),
    PERMCLASS("permclass", "权限类：", "OpItemEnum_permclass"),
    DOSUBMIT("dosubmit", "确认", "OpItemEnum_dosubmit");

    /**
     * Every code is lower case, and no two constants share a code, so a code maps back to exactly
     * one constant. Codes such as "dispalystyle", "detialreport" and "excute" must be matched
     * exactly as they are spelled.
     */
    private final String code;

    private final String name;

    private final String nameResId;

    OpItemEnum(String code, String name, String nameResId) {
        this.code = code;
        this.name = name;
        this.nameResId = nameResId;
    }

    public String getCode() {
        return code;
    }

    /**
     * Resolved on each call rather than stored, so the text follows the language in effect at the
     * time of the call.
     */
    public String getName() {
        return ResManager.loadKDString(name, nameResId, "fi-bcm-common");
    }

    /**
     * Returns a new bridge on every call that holds the default text and the key unresolved. Two
     * calls give distinct objects, so compare their texts, not their references.
     */
    public MultiLangEnumBridge getMultiLangEnumBridge() {
        return new MultiLangEnumBridge(name, nameResId, "fi-bcm-common");
    }

    /**
     * Same as getMultiLangEnumBridge, but also passes the operation code to the
     * OpNameMultiLangEnumBridge constructor as its fourth argument; it builds a new object on each
     * call.
     */
    public OpNameMultiLangEnumBridge getOpMultiLangEnumBridge() {
        return new OpNameMultiLangEnumBridge(name, nameResId, "fi-bcm-common", code);
    }
}
