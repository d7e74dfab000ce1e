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
    LAST_PERIOD("LastPeriod", "上期", "SystemVarsEnum_4"),
    /** "None" offered among a dimension's custom property values. */
    PR_NONE("None", "无", "SystemVarsEnum_5"),
    /** On MyCompany: the company the sheet's entity is related to. */
    RELATE_ENTITY("RelateEntity", "关联公司", "SystemVarsEnum_6"),
    /** On the company dimensions of equity elimination: the investing unit of the relation. */
    MC_INV_UNIT("InvUnit", "投资单位", "SystemVarsEnum_7"),
    /** On the company dimensions of equity elimination: the invested (subsidiary) unit of the relation. */
    MC_SUB_UNIT("SubUnit", "被投资单位", "SystemVarsEnum_8");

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

    /**
     * The id the variable stands under among members; negative, so it never meets a member's id.
     */
    public String getId() {
        return String.valueOf(-1 - ordinal());
    }

    /** Whether the id is a variable's. */
    public static boolean isDimVars(String id) {
        for (SystemVarsEnum value : values()) {
            if (value.getId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the number is a variable's. */
    public static boolean isDimVarsByNumber(String number) {
        return getByNumber(number) != null;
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
            if (value != PR_NONE && value != MC_INV_UNIT && value != MC_SUB_UNIT) {
                vars.add(value.number);
            }
        }
        return vars;
    }

    /**
     * The numbers of the variables the company dimensions of an equity elimination template offer:
     * the investing and the invested unit, and the current member too when withCurrent.
     */
    public static List<String> getInvDimVars(boolean withCurrent) {
        List<String> vars = new ArrayList<>(3);
        if (withCurrent) {
            vars.add(CURRENT.number);
        }
        vars.add(MC_INV_UNIT.number);
        vars.add(MC_SUB_UNIT.number);
        return vars;
    }

    /**
     * The numbers of the variables an adjustment's my-company dimension offers: the related company.
     */
    public static List<String> getAdjustVars() {
        List<String> vars = new ArrayList<>(1);
        vars.add(RELATE_ENTITY.number);
        return vars;
    }
}
