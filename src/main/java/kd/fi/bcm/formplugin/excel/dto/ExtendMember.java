/*
 * Holds one dimension member as a flat record with these parts: identity (id, number, longNumber,
 * name), tree position (level, isLeaf, parentId), the dimension id, storage and data type codes,
 * an enumeration item id, a grouptype, a sort sequence, a modify time and the isparticipmerge
 * flag. Nothing here checks or links these values.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.util.Date;

/**
 * DTO of the Excel add-in API.
 */
public class ExtendMember {

    private long id;
    private String number;
    private String longNumber;
    private String name;
    private int level;
    /**
     * Read through getIsLeaf, so bean-style tools name the property isLeaf, the same spelling as
     * the field.
     */
    private boolean isLeaf;
    /**
     * A primitive long, so a member whose parent is not set reads as 0. The tree is expressed only
     * through this id and level, not through object references.
     */
    private long parentId;
    private long dimensionId;
    private int storageType;
    private int dataType;
    private long enumItemId;
    private int grouptype;
    private int dseq;
    /**
     * A Date is mutable, and the setter and getter pass the same instance, so changing the
     * returned Date changes this member's modify time. It is null until set.
     */
    private Date modifyTime;
    /**
     * Exposed through getIsparticipmerge, so bean-style readers name the property isparticipmerge,
     * the same spelling as the field.
     */
    private boolean isparticipmerge;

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

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean getIsLeaf() {
        return isLeaf;
    }

    public void setIsLeaf(boolean isLeaf) {
        this.isLeaf = isLeaf;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public int getStorageType() {
        return storageType;
    }

    public void setStorageType(int storageType) {
        this.storageType = storageType;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public long getEnumItemId() {
        return enumItemId;
    }

    public void setEnumItemId(long enumItemId) {
        this.enumItemId = enumItemId;
    }

    public int getGrouptype() {
        return grouptype;
    }

    public void setGrouptype(int grouptype) {
        this.grouptype = grouptype;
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

    public boolean getIsparticipmerge() {
        return isparticipmerge;
    }

    public void setIsparticipmerge(boolean isparticipmerge) {
        this.isparticipmerge = isparticipmerge;
    }
}
