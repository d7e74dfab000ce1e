package kd.fi.bcm.business.integration.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A property (field) of an integration object: its number, label and data type, and for a reference to another
 * object the properties of that object.
 */
public class IntegrateProperty implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String propNumber;
    private final String propLabel;
    private final String dataType;
    private final List<IntegrateProperty> childPropertyList = new ArrayList<>(0);

    public IntegrateProperty(String propNumber, String propLabel, String dataType) {
        this.propNumber = propNumber;
        this.propLabel = propLabel;
        this.dataType = dataType;
    }

    public String getPropNumber() {
        return propNumber;
    }

    public String getPropLabel() {
        return propLabel;
    }

    public String getDataType() {
        return dataType;
    }

    public List<IntegrateProperty> getChildPropertyList() {
        return childPropertyList;
    }
}
