/*
 * Holds one dimension of a model, either read from a bcm_dimension row or built from name, number
 * and member tree alone. The fields are handed out through getters. Identity rests on the id
 * alone, and the stored row is reloaded on demand rather than kept.
 */
package kd.fi.bcm.business.scheme;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * One dimension of a model, read from a bcm_dimension row: entity is the member tree that holds
 * its members (membermodel), fieldmapped the column its members fill in data tables.
 */
public class Dimension implements Serializable {

    private static final long serialVersionUID = 1L;

    protected long id;
    protected String number;
    protected String name;
    private String entity;
    protected String fieldmapped;
    protected String shortnum;
    protected int seq;
    protected boolean issys;

    /**
     * A dimension known by name, number and member tree only.
     */
    public Dimension(String name, String number, String entity) {
        // Id 0 marks a dimension with no stored row. For such a dimension getDynamicObject returns
        // null, and equals treats all such dimensions as one.
        this.id = 0L;
        this.number = number;
        this.name = name;
        this.entity = entity;
        this.fieldmapped = null;
        this.shortnum = null;
        this.seq = 0;
        this.issys = false;
    }

    public Dimension(DynamicObject dy) {
        this.id = dy.getLong("id");
        this.number = dy.getString("number");
        this.name = dy.getString("name");
        this.entity = dy.getString("membermodel");
        this.fieldmapped = dy.getString("fieldmapped");
        this.shortnum = dy.getString("shortnumber");
        this.seq = dy.getInt("dseq");
        this.issys = dy.getBoolean("issysdimension");
    }

    /** The stored row of the dimension (bcm_dimension). */
    public DynamicObject getDynamicObject() {
        // Loads the row anew on each call; the row passed to the constructor is not kept.
        return id == 0L ? null : BusinessDataServiceHelper.loadSingle(id, "bcm_dimension");
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    /**
     * getEntity, getMemberEntityNumber and getMembermodel all return the same field, so
     * setMemberEntityNumber changes what each of them returns.
     */
    public String getEntity() {
        return entity;
    }

    public String getMemberEntityNumber() {
        return entity;
    }

    public void setMemberEntityNumber(String entity) {
        this.entity = entity;
    }

    public String getMembermodel() {
        return entity;
    }

    public String getFieldmapped() {
        return fieldmapped;
    }

    public String getShortnum() {
        return shortnum;
    }

    public int getSeq() {
        return seq;
    }

    public boolean isIssys() {
        return issys;
    }

    @Override
    public boolean equals(Object o) {
        // Number, name and member tree are ignored, so two objects with the same id are equal even
        // when built differently; hashCode also uses only the id, which keeps the two consistent.
        return o instanceof Dimension && ((Dimension) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
