package kd.fi.bcm.business.template.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;


/**
 * A member chosen in a template, with the scope (RangeEnum value) it is chosen with.
 */
public class Member implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private int scope;
    private String dataEntityNumber;
    private Dimension dimension;

    public Member() {
    }

    public Member(Long id, String number, String name, int scope, Dimension dimension) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.scope = scope;
        this.dimension = dimension;
        this.dataEntityNumber = dimension == null ? null : dimension.getMemberEntityNumber();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getScope() {
        return scope;
    }

    /**
     * The member tree the member is kept in.
     */
    public String getDataEntityNumber() {
        return dataEntityNumber;
    }

    public void setDataEntityNumber(String dataEntityNumber) {
        this.dataEntityNumber = dataEntityNumber;
    }

    /** The member as a bare row of its member entity (id, number, name), as a member field takes it. */
    public DynamicObject convert2SimpleDynamicObject() {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(dataEntityNumber);
        dy.set("id", id);
        dy.set("number", number);
        dy.set("name", name);
        return dy;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
        if (dimension != null && dataEntityNumber == null) {
            dataEntityNumber = dimension.getMemberEntityNumber();
        }
    }
}
