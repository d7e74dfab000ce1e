/*
 * Lists model and application parameters by number, each with a localized name and an optional
 * default text, description, own edit form and exceptOrg flag. Most constants use the
 * four-argument constructor, which leaves the last four unset. getConfigDataByNumber turns a
 * stored parameter number back into its constant. Names and descriptions are localized on each
 * call.
 */
package kd.fi.bcm.common.enums.config;

import kd.bos.dataentity.resource.ResManager;

/**
 * Parameters of a model or of the application, by number (bcm config settings).
 */
public enum ConfigEnum {

    /**
     * CM005, CM018 and CM052 use the full constructor. Every constant passes false for exceptOrg,
     * so isExceptOrg is false for each of them.
     */
    CM005("CM005", "业务类型", "ConfigEnum_CM005", null, "调整分录可用的业务类型及其显示名称。", "ConfigEnum_CM005_desc", null, false),
    CM012("CM012", "数据期间控制", "ConfigEnum_0", null),
    CM018("CM018", "报表与总账账簿的状态校验", "ConfigEnum_CM018", null, "对报表执行上报等状态操作时，校验总账的结账状态。", "ConfigEnum_CM018_desc", null, false),
    /**
     * Several parameters use their own number as the default name. Resource ids don't follow the
     * number either (CM012 uses ConfigEnum_0), so always read nameResId rather than building an
     * id.
     */
    CM015("CM015", "CM015", "ConfigEnum_CM015", null),
    CM030("CM030", "CM030", "ConfigEnum_1", null),
    CM025("CM025", "CM025", "ConfigEnum_CM025", null),
    CM031("CM031", "CM031", "ConfigEnum_2", null),
    CM048("CM048", "CM048", "ConfigEnum_3", null),
    CM043("CM043", "CM043", "ConfigEnum_CM043", null),
    CM033("CM033", "CM033", "ConfigEnum_CM033", null),
    /**
     * CM052 is the only constant with its own edit form. It has no description, so getDescription
     * returns null for it.
     */
    CM052("CM052", "CM052", "ConfigEnum_CM052", null, null, null, "bcm_configsetting_cm052", false),
    CM054("CM054", "CM054", "ConfigEnum_CM054", null),
    CM060("CM060", "CM060", "ConfigEnum_4", null),
    /**
     * From here the numbers are camelCase keys that differ from the constant names, such as
     * "isShowOldTask" for IS_SHOW_OLDTASK. Lookups must use the number.
     */
    IS_SHOW_OLDTASK("isShowOldTask", "显示旧版任务", "ConfigEnum_5", null),
    IS_SHOW_REPORTTASK("isShowReportTask", "显示上报任务", "ConfigEnum_isShowReportTask", null),
    IS_NOTICE_BY_REMINDER("isNoticeByReminder", "催报通知", "ConfigEnum_6", null),
    CM021("CM021", "CM021", "ConfigEnum_8", null),
    IS_USE_PERMISSION_CROSS("isUsePermissionCross", "权限交叉", "ConfigEnum_9", null),
    IS_CALCULATE_BY_ORDER("isCalculateByOrder", "按顺序计算", "ConfigEnum_10", null),
    IS_CALCULATE_BY_RECAL("isCalculateByRecal", "重算", "ConfigEnum_11", null),
    IS_SUPPORT_NEWLINK("isSupportNewLink", "支持新联查", "ConfigEnum_isSupportNewLink", null),
    IS_LINKREP_BYATTR("isLinkRepByAttr", "按属性联查报表", "ConfigEnum_isLinkRepByAttr", null),
    IS_ALLOW_LINKREPORT("isAllowLinkReport", "允许联查报表", "ConfigEnum_isAllowLinkReport", null),
    IS_SILENTMEM("isSilentMem", "静默保存浮动成员", "ConfigEnum_isSilentMem", null),
    /**
     * Only VERSIONNUMSIZE ("3") and P_SYSTEM_PERM_REPORT_LIMIT ("1000") carry a textConfig. All
     * the others have null.
     */
    VERSIONNUMSIZE("VERSIONNUMSIZE", "版本数量", "ConfigEnum_VERSIONNUMSIZE", "3"),
    P_SYSTEM_PERM_REPORT_LIMIT("PSystemPermReportLimit", "权限报告条数上限", "ConfigEnum_7", "1000");

    private final String number;

    private final String name;

    private final String nameResId;

    private final String textConfig;

    private final String description;

    private final String descriptionResId;

    /** The parameter's own edit form; null: it is edited on bcm_configsetting. */
    private final String form;

    private final boolean exceptOrg;

    ConfigEnum(String number, String name, String nameResId, String textConfig) {
        // Delegates with no description, resource id or form and with exceptOrg false, so
        // getDescription and getForm return null for these constants.
        this(number, name, nameResId, textConfig, null, null, null, false);
    }

    ConfigEnum(String number, String name, String nameResId, String textConfig, String description,
               String descriptionResId, String form, boolean exceptOrg) {
        this.number = number;
        this.name = name;
        this.nameResId = nameResId;
        this.textConfig = textConfig;
        this.description = description;
        this.descriptionResId = descriptionResId;
        this.form = form;
        this.exceptOrg = exceptOrg;
    }

    public String getDescription() {
        // The null check avoids localizing a missing text. Callers get null for every constant
        // without a description.
        return description == null ? null : ResManager.loadKDString(description, descriptionResId, "fi-bcm-common");
    }

    public String getForm() {
        return form;
    }

    public boolean isExceptOrg() {
        return exceptOrg;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return ResManager.loadKDString(name, nameResId, "fi-bcm-common");
    }

    public String getTextConfig() {
        return textConfig;
    }

    /**
     * Case-sensitive exact match: "isShowOldTask" gives IS_SHOW_OLDTASK, while "isshowoldtask",
     * null or an unknown number give null.
     */
    public static ConfigEnum getConfigDataByNumber(String key) {
        for (ConfigEnum value : values()) {
            if (value.number.equals(key)) {
                return value;
            }
        }
        return null;
    }
}
