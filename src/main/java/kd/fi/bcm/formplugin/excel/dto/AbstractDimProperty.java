/*
 * Holds a dimension property's id, number, name, parent, level, long number, sequence and
 * dimension id as private fields with plain getters and setters that do no checks. It is abstract,
 * so every instance is of a subclass, and its long and int fields read 0 until set.
 */
package kd.fi.bcm.formplugin.excel.dto;

/**
 * DTO of the Excel add-in API.
 */
public abstract class AbstractDimProperty {

    /**
     * A primitive long, so it reads 0, not null, when unset, as do parentId and dimensionId.
     */
    private long id;
    private String number;
    private String name;
    private long parentId;
    private int level;
    private String longNumber;
    /**
     * A long, as in AbstractDimMember, but an int in AbstractDimension.
     */
    private long dseq;
    private long dimensionId;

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

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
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
}
