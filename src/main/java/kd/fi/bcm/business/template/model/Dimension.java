package kd.fi.bcm.business.template.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.spread.model.IDimension;

/**
 * A dimension as a template lays it out: the model's dimension (see scheme.Dimension), whose
 * number a template may show under another number.
 */
public class Dimension extends kd.fi.bcm.business.scheme.Dimension {

    private static final long serialVersionUID = 1L;

    public Dimension() {
        super(null, null, null);
    }

    public Dimension(String name, String number, String entity) {
        super(name, number, entity);
    }

    public Dimension(DynamicObject dy) {
        super(dy);
    }

    /** The dimension of a sheet's cell (its number and name) kept in the member entity given. */
    public Dimension(IDimension dimension, String entity) {
        super(dimension.getName(), dimension.getNumber(), entity);
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setShortNumber(String shortNumber) {
        this.shortnum = shortNumber;
    }

    public void setFieldmapped(String fieldmapped) {
        this.fieldmapped = fieldmapped;
    }

    /** The entity the dimension's members are kept in (as a member's data entity number). */
    public String getDataEntityNumber() {
        return getMemberEntityNumber();
    }

    /** A property by its key: id, number, name, memberentitynumber, fieldmapped, shortnumber. */
    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) property(key);
    }

    private Object property(String key) {
        switch (key) {
            case "id":
                return getId();
            case "number":
                return getNumber();
            case "name":
                return getName();
            case "memberentitynumber":
                return getMemberEntityNumber();
            case "fieldmapped":
                return getFieldmapped();
            case "shortnumber":
                return getShortnum();
            default:
                return null;
        }
    }
}
