/*
 * Links each system dimension's number to the entity that holds its members and to a display name,
 * and converts between them. It maps a number to its entity, an entity back to its number, a
 * lower-case number to its number, and a number to its name. Lookups by number ignore case, except
 * getNumberByLowercaseNumber.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Dimension numbers and the entities that hold their members. A dimension that is not listed is
 * user-defined and keeps its members in bcm_userdefinedmembertree.
 */
public enum DimEntityNumEnum {

    ENTITY("Entity", "bcm_entitymembertree", "组织", "DimEntityNumEnum_0"),
    ACCOUNT("Account", "bcm_accountmembertree", "科目", "DimEntityNumEnum_1"),
    PERIOD("Period", "bcm_periodmembertree", "期间", "DimEntityNumEnum_2"),
    YEAR("Year", "bcm_fymembertree", "财年", "DimEntityNumEnum_3"),
    SCENARIO("Scenario", "bcm_scenemembertree", "情景", "DimEntityNumEnum_4"),
    CURRENCY("Currency", "bcm_currencymembertree", "币别", "DimEntityNumEnum_5"),
    PROCESS("Process", "bcm_processmembertree", "过程", "DimEntityNumEnum_6"),
    AUDITTRIAL("AuditTrail", "bcm_audittrialmembertree", "审计线索", "DimEntityNumEnum_7"),
    INTERCOMPANY("InternalCompany", "bcm_icmembertree", "往来组织", "DimEntityNumEnum_8"),
    MYCOMPANY("MyCompany", "bcm_mycompanymembertree", "本方组织", "DimEntityNumEnum_9"),
    CHANGETYPE("ChangeType", "bcm_changetypemembertree", "变动类型", "DimEntityNumEnum_10"),
    DATASORT("DataSort", "bcm_datasortmembertree", "数据类别", "DimEntityNumEnum_11"),
    /**
     * MULTIGAAP, DATETYPE and METRIC share the user-defined entity, which is why
     * getNumberByEntieyNum cannot map that entity back to a single number.
     */
    MULTIGAAP("MultiGAAP", "bcm_userdefinedmembertree", "准则", "DimEntityNumEnum_12"),
    DATETYPE("DataType", "bcm_userdefinedmembertree", "数据类型", "DimEntityNumEnum_13"),
    METRIC("Metric", "bcm_userdefinedmembertree", "度量", "DimEntityNumEnum_14"),
    EXTENDS("Extends", "bcm_structofextend", "拓展维", "DimEntityNumEnum_15");

    public static final String USER_DEFINED_ENTITY = "bcm_userdefinedmembertree";

    private final String number;

    private final String entityNum;

    private final String name;

    private final String resId;

    DimEntityNumEnum(String number, String entityNum, String name, String resId) {
        this.number = number;
        this.entityNum = entityNum;
        this.name = name;
        this.resId = resId;
    }

    public String getNumber() {
        return number;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public String getName() {
        return ResManager.loadKDString(name, resId, "fi-bcm-common");
    }

    /**
     * The member entity of a dimension number (case ignored).
     */
    public static String getEntieyNumByNumber(String number) {
        for (DimEntityNumEnum value : values()) {
            if (value.number.equalsIgnoreCase(number)) {
                return value.entityNum;
            }
        }
        // This is reached for any number not listed, including null, since equalsIgnoreCase(null)
        // is false. For example, "Product" gives bcm_userdefinedmembertree.
        return USER_DEFINED_ENTITY;
    }

    /**
     * The dimension number of a member entity that belongs to one system dimension, else null.
     */
    public static String getNumberByEntieyNum(String entityNum) {
        for (DimEntityNumEnum value : values()) {
            // The user-defined entity is skipped because three constants share it. That entity, or
            // any unlisted one, returns null, while bcm_structofextend returns "Extends".
            if (value.entityNum.equals(entityNum) && !USER_DEFINED_ENTITY.equals(entityNum)) {
                return value.number;
            }
        }
        return null;
    }

    public static String getNumberByLowercaseNumber(String lowercaseNumber) {
        for (DimEntityNumEnum value : values()) {
            // Lower-cases each constant's number and compares exactly, so the input must already
            // be in lower case. "internalcompany" gives "InternalCompany", but "InternalCompany"
            // gives null.
            if (value.number.toLowerCase().equals(lowercaseNumber)) {
                return value.number;
            }
        }
        return null;
    }

    public static String getNameByNumber(String number) {
        // callers pass the number or the dimension's parameter key (the number in lower case)
        for (DimEntityNumEnum value : values()) {
            if (value.number.equalsIgnoreCase(number)) {
                return value.getName();
            }
        }
        return null;
    }
}
