/*
 * Holds one integration object for display in the Excel add-in: its id, type, group, number, short
 * and full name, table name and state. All are kept as plain values with no checks.
 */
package kd.fi.bcm.formplugin.excel.dto;

/**
 * An integration object (isc_metadata_schema) as the Excel add-in lists it.
 */
public class IntegrationObject {

    /**
     * The only field that is not a String. It is a boxed Long that stays null until setId is
     * called. The type and state are free text here, so any value a caller passes is kept as
     * given.
     */
    private Long id;

    private String type;

    private String group;

    private String number;

    private String name;

    private String fullName;

    private String tableName;

    private String state;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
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

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
