/*
 * Mutable holder of one permission class entry with its last modifier and modify time, each field
 * stored and returned by its accessor as given.
 */
package kd.fi.bcm.formplugin.excel.dto.fidm;

import java.util.Date;

/**
 * DTO of the Excel add-in API.
 */
public class PermissionClass {

    /**
     * Primitive long, so an unset id reads as 0.
     */
    private long id;
    private String number;
    private String remark;
    private String modifier;
    /**
     * Keeps the Date object passed in, so later changes to it show through getModifyTime.
     */
    private Date modifyTime;
    private boolean hasRight;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getModifier() {
        return modifier;
    }

    public void setModifier(String modifier) {
        this.modifier = modifier;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public boolean getHasRight() {
        return hasRight;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }
}
