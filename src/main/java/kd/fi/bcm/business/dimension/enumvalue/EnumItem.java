/*
 * Immutable holder for one enumeration's data type and its values, built by EnumItemServiceHelper
 * and carried inside MemberEnum; serializable so it can travel with it.
 */
package kd.fi.bcm.business.dimension.enumvalue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.common.enums.DataTypeEnum;

/**
 * An enumeration: the data type of its values and the values.
 */
public class EnumItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DataTypeEnum dataType;

    private final List<Enumvalue> enumvalues;

    public EnumItem(DataTypeEnum dataType, List<Enumvalue> enumvalues) {
        this.dataType = dataType;
        // A null list becomes an empty one, so getEnumvalues never returns null; a given list is
        // kept as is, not copied.
        this.enumvalues = enumvalues == null ? new ArrayList<>(0) : enumvalues;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }

    public List<Enumvalue> getEnumvalues() {
        return enumvalues;
    }
}
