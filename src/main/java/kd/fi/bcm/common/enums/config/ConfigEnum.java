package kd.fi.bcm.common.enums.config;

import kd.bos.dataentity.resource.ResManager;

/**
 * Parameters of a model or of the application, by number (bcm config settings).
 */
public enum ConfigEnum {

    CM012("CM012", "数据期间控制", "ConfigEnum_0", null),
    CM030("CM030", "CM030", "ConfigEnum_1", null),
    CM031("CM031", "CM031", "ConfigEnum_2", null),
    CM048("CM048", "CM048", "ConfigEnum_3", null),
    CM060("CM060", "CM060", "ConfigEnum_4", null),
    IS_SHOW_OLDTASK("isShowOldTask", "显示旧版任务", "ConfigEnum_5", null),
    IS_NOTICE_BY_REMINDER("isNoticeByReminder", "催报通知", "ConfigEnum_6", null),
    P_SYSTEM_PERM_REPORT_LIMIT("pSystemPermReportLimit", "权限报告条数上限", "ConfigEnum_7", "1000");

    private final String number;

    private final String name;

    private final String nameResId;

    private final String textConfig;

    ConfigEnum(String number, String name, String nameResId, String textConfig) {
        this.number = number;
        this.name = name;
        this.nameResId = nameResId;
        this.textConfig = textConfig;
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

    public static ConfigEnum getConfigDataByNumber(String key) {
        for (ConfigEnum value : values()) {
            if (value.number.equals(key)) {
                return value;
            }
        }
        return null;
    }
}
