package kd.fi.bcm.common.enums.dimension;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.resource.ResManager;

/**
 * System variables that stand for members chosen at run time.
 */
public enum SystemVarsEnum {

    CURRENT("Current", "当前", "SystemVarsEnum_0"),
    CURRENT_YEAR("CurrentYear", "本年", "SystemVarsEnum_1"),
    LAST_YEAR("LastYear", "上年", "SystemVarsEnum_2"),
    CURRENT_PERIOD("CurrentPeriod", "本期", "SystemVarsEnum_3"),
    LAST_PERIOD("LastPeriod", "上期", "SystemVarsEnum_4");

    private final String number;

    private final String name;

    private final String nameResId;

    SystemVarsEnum(String number, String name, String nameResId) {
        this.number = number;
        this.name = name;
        this.nameResId = nameResId;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return ResManager.loadKDString(name, nameResId, "fi-bcm-common");
    }

    public static SystemVarsEnum getByNumber(String key) {
        for (SystemVarsEnum value : values()) {
            if (value.number.equals(key)) {
                return value;
            }
        }
        return null;
    }

    /**
     * The numbers of the variables a report offers.
     */
    public static List<String> getReportVars() {
        List<String> vars = new ArrayList<>(values().length);
        for (SystemVarsEnum value : values()) {
            vars.add(value.number);
        }
        return vars;
    }
}
