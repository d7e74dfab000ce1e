package kd.fi.bcm.business.template.model;

import java.io.Serializable;

/**
 * A custom member property (bcm_definedproperty): its id, and the entity it is kept in.
 */
public class CustomProperty implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;

    private String dataEntityNumber = "bcm_definedproperty";

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getDataEntityNumber() {
        return dataEntityNumber;
    }

    public void setDataEntityNumber(String dataEntityNumber) {
        this.dataEntityNumber = dataEntityNumber;
    }
}
