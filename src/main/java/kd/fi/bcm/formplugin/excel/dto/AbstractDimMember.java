/*
 * Carries one dimension member's data for the Excel add-in as private fields behind plain getters
 * and setters that store and return values with no checks or conversion. Primitive fields read 0
 * or false until set, while the String and Date fields read null. The class is abstract, so every
 * instance is of a subclass that inherits all of these fields.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.util.Date;

/**
 * A dimension member as the Excel add-in receives it.
 */
public abstract class AbstractDimMember {

    /**
     * A primitive long, so an unset id reads 0 rather than null.
     */
    private long id;

    private String number;

    private String name;

    /**
     * The accessors are getIsLeaf and setIsLeaf, so under the JavaBeans naming rule the property
     * is named isLeaf, not leaf.
     */
    private boolean isLeaf;

    private int level;

    /**
     * Reads 0 when no parent id was set, like every primitive long field here.
     */
    private long parentId;

    private Date modifyTime;

    private long propertyId;

    private String longNumber;

    private int storageType;

    /**
     * Held as a long here, whereas AbstractDimension keeps its dseq as an int.
     */
    private long dseq;

    private long dimensionId;

    private long schemeId;

    private String currencyNumber;

    private long copyFrom;

    private long enumItemId;

    private String dataType;

    private String atSourceFrom;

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

    public boolean getIsLeaf() {
        return isLeaf;
    }

    public void setIsLeaf(boolean isLeaf) {
        this.isLeaf = isLeaf;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    /**
     * Returns the stored Date itself, not a copy, so changing it from outside changes this member
     * too.
     */
    public Date getModifyTime() {
        return modifyTime;
    }

    /**
     * Keeps the caller's Date object as is, so later changes the caller makes to it show through
     * here.
     */
    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public long getPropertyId() {
        return propertyId;
    }

    public void setPropertyId(long propertyId) {
        this.propertyId = propertyId;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public int getStorageType() {
        return storageType;
    }

    public void setStorageType(int storageType) {
        this.storageType = storageType;
    }

    public long getDseq() {
        return dseq;
    }

    public void setDseq(long dseq) {
        this.dseq = dseq;
    }

    public long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(long schemeId) {
        this.schemeId = schemeId;
    }

    public String getCurrencyNumber() {
        return currencyNumber;
    }

    public void setCurrencyNumber(String currencyNumber) {
        this.currencyNumber = currencyNumber;
    }

    public long getCopyFrom() {
        return copyFrom;
    }

    public void setCopyFrom(long copyFrom) {
        this.copyFrom = copyFrom;
    }

    public long getEnumItemId() {
        return enumItemId;
    }

    public void setEnumItemId(long enumItemId) {
        this.enumItemId = enumItemId;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getAtSourceFrom() {
        return atSourceFrom;
    }

    public void setAtSourceFrom(String atSourceFrom) {
        this.atSourceFrom = atSourceFrom;
    }
}
