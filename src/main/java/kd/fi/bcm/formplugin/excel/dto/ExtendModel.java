/*
 * Holds a model record with an id, number, name, a groupId and groupType, and two lists of ids
 * that tie it to fields and dimensions.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.util.List;

/**
 * DTO of the Excel add-in API.
 */
public class ExtendModel {

    private long id;
    private String number;
    private String name;
    private long groupId;
    private String groupType;
    /**
     * Both id lists are null until set and are kept and returned by reference, so a caller that
     * adds ids through a getter's result changes this model. The two lists are independent and
     * need not match in length.
     */
    private List<Long> fieldIds;
    private List<Long> dimensionIds;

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public String getGroupType() {
        return groupType;
    }

    public void setGroupType(String groupType) {
        this.groupType = groupType;
    }

    public List<Long> getFieldIds() {
        return fieldIds;
    }

    public void setFieldIds(List<Long> fieldIds) {
        this.fieldIds = fieldIds;
    }

    public List<Long> getDimensionIds() {
        return dimensionIds;
    }

    public void setDimensionIds(List<Long> dimensionIds) {
        this.dimensionIds = dimensionIds;
    }
}
