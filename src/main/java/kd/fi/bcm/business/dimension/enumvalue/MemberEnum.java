package kd.fi.bcm.business.dimension.enumvalue;

import java.io.Serializable;

import kd.fi.bcm.common.enums.DataTypeEnum;

/**
 * The data type of a member and, for an enumerated member, its enumeration.
 */
public class MemberEnum implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DataTypeEnum dataType;

    private final EnumItem enumItem;

    public MemberEnum(DataTypeEnum dataType, EnumItem enumItem) {
        this.dataType = dataType;
        this.enumItem = enumItem;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }

    public EnumItem getEnumItem() {
        return enumItem;
    }
}
