package kd.fi.bcm.business.template.model;

import java.io.Serializable;

/**
 * A value of a custom member property (bcm_definedpropertyvalue) with a scope: it stands for
 * the members whose property has that value (or one the scope covers).
 */
public class MembProperty implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String number;

    private int scope;

    private CustomProperty customProperty;

    public MembProperty(Long id, String number, int scope, CustomProperty customProperty) {
        this.id = id;
        this.number = number;
        this.scope = scope;
        this.customProperty = customProperty;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public int getScope() {
        return scope;
    }

    public CustomProperty getCustomProperty() {
        return customProperty;
    }
}
