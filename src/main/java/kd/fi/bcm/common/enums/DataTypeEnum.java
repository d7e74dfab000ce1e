/*
 * Maps each data type to its string code "0" to "6" and a display text, and looks a constant up
 * from its code. It also lists which system dimensions of a model carry a data type, asking
 * MemberReader whether the model has a change type dimension.
 */
package kd.fi.bcm.common.enums;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;

/**
 * Data type of a member's values (member field datatype): amounts, plain numbers, ratios, text,
 * dates or enumeration items.
 */
public enum DataTypeEnum {

    DEFAULT("0", "默认", "DataTypeEnum_0"),
    CURRENCY("1", "金额", "DataTypeEnum_1"),
    UNCURRENCY("2", "非金额", "DataTypeEnum_2"),
    PROPORTION("3", "比例", "DataTypeEnum_3"),
    TXT("4", "文本", "DataTypeEnum_4"),
    DATETP("5", "日期", "DataTypeEnum_5"),
    ENUMTP("6", "枚举", "DataTypeEnum_6");

    public final String index;

    private final String name;

    private final String resId;

    DataTypeEnum(String index, String name, String resId) {
        this.index = index;
        this.name = name;
        this.resId = resId;
    }

    /**
     * The type as a number.
     */
    public int getCode() {
        // Parses the string code, so DEFAULT gives 0 and ENUMTP gives 6.
        return Integer.parseInt(index);
    }

    public String getOIndex() {
        return index;
    }

    public String getName() {
        return ResManager.loadKDString(name, resId, "fi-bcm-common");
    }

    /**
     * This is an exact, case-sensitive match on the string code. A null or unknown code, such as
     * "7", returns null.
     */
    public static DataTypeEnum getDataTypeEnumByIndex(String index) {
        for (DataTypeEnum value : values()) {
            if (value.index.equals(index)) {
                return value;
            }
        }
        return null;
    }

    /**
     * The system dimensions of the model whose members carry a data type.
     */
    public static List<String> getDataTypePerSetDims(long modelId) {
        // Account is always added, and ChangeType only when the model has that dimension, so the
        // list holds one or two numbers.
        List<String> dims = new ArrayList<>(4);
        dims.add(SysDimensionEnum.Account.getNumber());
        if (MemberReader.isExistChangeTypeDimension(modelId)) {
            dims.add(SysDimensionEnum.ChangeType.getNumber());
        }
        return dims;
    }

    /**
     * The id goes through String.valueOf, so a Long 42 and the string "42" both mean model 42.
     * Null or non-numeric input throws NumberFormatException.
     */
    public static List<String> getDataTypePerSetDims(Object modelId) {
        return getDataTypePerSetDims(Long.parseLong(String.valueOf(modelId)));
    }
}
