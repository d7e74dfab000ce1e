/*
 * Holds one enumeration value of a dimension: its own id, the dimension and enumeration item it
 * belongs to, a data type code, a name, the value text and a sort sequence.
 */
package kd.fi.bcm.formplugin.excel.dto;

/**
 * DTO of the Excel add-in API.
 */
public class EnumValue {

    /**
     * All numeric fields are primitives, so an unset id, dimensionId, enumItemId, dataType or dseq
     * reads as 0 rather than null. A reader cannot tell an unset field from a real zero.
     */
    private long id;
    private long dimensionId;
    private long enumItemId;
    private int dataType;
    private String name;
    private String value;
    private int dseq;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public long getEnumItemId() {
        return enumItemId;
    }

    public void setEnumItemId(long enumItemId) {
        this.enumItemId = enumItemId;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }
}
