package kd.fi.bcm.business.dimension.enumvalue;

import kd.fi.bcm.common.enums.DataTypeEnum;

/**
 * The data type of a member combination together with the dimension and member that gave it (for an enum type, the
 * member whose enum item lists the allowed values).
 */
public class EnumAndMembModel {

    private final DataTypeEnum dataTypeEnum;

    private final String dimNum;

    private final String memNum;

    public EnumAndMembModel(DataTypeEnum dataTypeEnum, String dimNum, String memNum) {
        this.dataTypeEnum = dataTypeEnum;
        this.dimNum = dimNum;
        this.memNum = memNum;
    }

    public DataTypeEnum getDataTypeEnum() {
        return dataTypeEnum;
    }

    public String getDimNum() {
        return dimNum;
    }

    public String getMemNum() {
        return memNum;
    }
}
