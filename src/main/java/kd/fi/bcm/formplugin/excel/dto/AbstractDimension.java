/*
 * Holds a dimension's id, number, name, short number, sequence, modify time and system flag behind
 * plain getters and setters with no checks. It is abstract, so every instance is of a subclass.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.util.Date;

/**
 * DTO of the Excel add-in API.
 */
public abstract class AbstractDimension {

    /**
     * A boxed Long, unlike the long ids of the other DTOs here, so it reads null until set.
     */
    private Long id;
    private String number;
    private String name;
    private String shortNumber;
    private int dseq;
    private Date modifyTime;
    private boolean sysDimension;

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

    public String getShortNumber() {
        return shortNumber;
    }

    public void setShortNumber(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    /**
     * Named getSysDimension rather than isSysDimension, and under the JavaBeans rule the property
     * is still sysDimension.
     */
    public boolean getSysDimension() {
        return sysDimension;
    }

    public void setSysDimension(boolean sysDimension) {
        this.sysDimension = sysDimension;
    }
}
