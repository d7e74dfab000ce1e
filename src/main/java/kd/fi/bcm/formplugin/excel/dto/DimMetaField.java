package kd.fi.bcm.formplugin.excel.dto;

/**
 * DTO of the Excel add-in API: one field of a dimension's member records (its name in the member
 * entity and its display name).
 */
public class DimMetaField {

    private String number;

    private String name;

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
}
