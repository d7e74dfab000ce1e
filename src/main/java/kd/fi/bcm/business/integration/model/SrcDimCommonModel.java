package kd.fi.bcm.business.integration.model;

import java.io.Serializable;

/**
 * A member picked for a source dimension of a dimension mapping: its id, number and name.
 */
public class SrcDimCommonModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String number;
    private String name;

    public SrcDimCommonModel(String id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
