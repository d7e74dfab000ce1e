package kd.fi.bcm.business.chkcheck.model;

import java.io.Serializable;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * A report template a validation formula applies to: the template picked, the latest template of its group (the
 * one kept), its number, and the row types of the picker (the formula's template row and the template's own).
 */
public class MultiTemplateModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;
    private final Long lastTempId;
    private final String number;
    private DynamicObjectType type;
    private DynamicObjectType basetype;

    public MultiTemplateModel(long id, Long lastTempId, String number) {
        this.id = id;
        this.lastTempId = lastTempId;
        this.number = number;
    }

    public long getId() {
        return id;
    }

    /** The template picked (its id). */
    public long getTempId() {
        return id;
    }

    public Long getLastTempId() {
        return lastTempId;
    }

    public String getNumber() {
        return number;
    }

    public DynamicObjectType getType() {
        return type;
    }

    public void setType(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getBasetype() {
        return basetype;
    }

    public void setBasetype(DynamicObjectType basetype) {
        this.basetype = basetype;
    }
}
