/*
 * Maps each preset dimension's number to a short number and a display name. getDimNumber resolves
 * a short number among the presets first and only then queries the model's bcm_dimension rows.
 * getShortNumberByNumber goes the other way, through getDimTypesEnumByNumber.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Dimension types of a model, by dimension number (bcm_dimension.number) and short number.
 */
public enum DimTypesEnum {

    ENTITY("Entity", "E", "组织", "DimTypesEnum_0"),
    ACCOUNT("Account", "A", "科目", "DimTypesEnum_1"),
    PERIOD("Period", "P", "期间", "DimTypesEnum_2"),
    YEAR("Year", "FY", "财年", "DimTypesEnum_3"),
    SCENARIO("Scenario", "S", "情景", "DimTypesEnum_4"),
    CURRENCY("Currency", "C", "币别", "DimTypesEnum_5"),
    PROCESS("Process", "PR", "过程", "DimTypesEnum_6"),
    AUDITTRIAL("AuditTrail", "AT", "审计线索", "DimTypesEnum_7"),
    INTERCOMPANY("InternalCompany", "IC", "往来组织", "DimTypesEnum_8"),
    MYCOMPANY("MyCompany", "MC", "本方组织", "DimTypesEnum_9"),
    CHANGETYPE("ChangeType", "CT", "变动类型", "DimTypesEnum_10"),
    DATASORT("DataSort", "DS", "数据类别", "DimTypesEnum_11"),
    MULTIGAAP("MultiGAAP", "MG", "准则", "DimTypesEnum_12"),
    DATATYPE("DataType", "DT", "数据类型", "DimTypesEnum_13"),
    VERSION("Version", "V", "版本", "DimTypesEnum_14");

    private final String number;

    private final String shortNumber;

    private final String name;

    private final String resId;

    DimTypesEnum(String number, String shortNumber, String name, String resId) {
        this.number = number;
        this.shortNumber = shortNumber;
        this.name = name;
        this.resId = resId;
    }

    public String getNumber() {
        return number;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public String getName() {
        return ResManager.loadKDString(name, resId, "fi-bcm-common");
    }

    /**
     * Case is ignored, so "entity" gives "E". A number that is not preset gives null, even if the
     * model's dimension has a short number.
     */
    public static String getShortNumberByNumber(String number) {
        DimTypesEnum type = getDimTypesEnumByNumber(number);
        return type == null ? null : type.shortNumber;
    }

    /**
     * The number of the dimension with the short number: a preset dimension's own, else the
     * model's dimension of that short number (bcm_dimension.shortnumber); the short number itself
     * when none has it.
     */
    public static String getDimNumber(String shortNumber, long modelId) {
        for (DimTypesEnum value : values()) {
            // Preset short numbers match case-sensitively and win over the model's own dimensions,
            // so "IC" gives "InternalCompany" without a query.
            if (value.shortNumber != null && value.shortNumber.equals(shortNumber)) {
                return value.number;
            }
        }
        // This runs one query per call for a non-preset short number, filtered by model and short
        // number, and the result is not cached.
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "number",
                new QFilter[]{new QFilter("model", "=", modelId),
                        new QFilter("shortnumber", "=", shortNumber)});
        // With no matching dimension the input comes back unchanged, so callers cannot tell a miss
        // from a dimension whose number equals its short number.
        return dim == null ? shortNumber : dim.getString("number");
    }

    public static DimTypesEnum getDimTypesEnumByNumber(String number) {
        for (DimTypesEnum value : values()) {
            if (value.number.equalsIgnoreCase(number)) {
                return value;
            }
        }
        return null;
    }
}
