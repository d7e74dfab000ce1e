package kd.fi.bcm.common.enums.config;

import java.util.ArrayList;
import java.util.List;

/**
 * Child settings of model parameters, kept as keys of the parameter's json: the parameter number
 * and the key (businesstypevalue).
 */
public enum ChildConfigEnum {

    /** CM045: lock the cells of a report by the template's styles. */
    LOCKCELL("CM045", "lockcell"),
    /** CM045: refresh only the values at the bottom layer. */
    BOTTOMREFRESH("CM045", "bottomrefresh");

    private final String configNumber;

    private final String businesstypevalue;

    ChildConfigEnum(String configNumber, String businesstypevalue) {
        this.configNumber = configNumber;
        this.businesstypevalue = businesstypevalue;
    }

    public String getConfigNumber() {
        return configNumber;
    }

    public String getBusinesstypevalue() {
        return businesstypevalue;
    }

    public static List<ChildConfigEnum> getValuesByConfigNumber(String configNumber) {
        List<ChildConfigEnum> values = new ArrayList<>(2);
        for (ChildConfigEnum value : values()) {
            if (value.configNumber.equals(configNumber)) {
                values.add(value);
            }
        }
        return values;
    }
}
