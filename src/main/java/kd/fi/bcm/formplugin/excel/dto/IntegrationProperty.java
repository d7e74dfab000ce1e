/*
 * Describes one property of an integration object as a tree node: its id, number, name, data type,
 * data schema, sort sequence and child properties. Nested properties are walked by recursing into
 * getChildren.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.util.List;

/**
 * A property of an integration object; a reference property carries the properties of the object it refers to.
 */
public class IntegrationProperty {

    private Long id;

    private String number;

    private String name;

    private String dataType;

    private String dataSchema;

    private int dseq;

    private List<IntegrationProperty> children;

    /**
     * Leaves every reference field null and dseq at 0, so code can build the object empty and then
     * fill it through setters.
     */
    public IntegrationProperty() {
    }

    /**
     * Sets every field except dseq, which stays 0 until setDseq is called. The children list is
     * stored as passed rather than copied, so a null argument stays null.
     */
    public IntegrationProperty(Long id, String number, String name, String dataType, String dataSchema,
            List<IntegrationProperty> children) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.dataType = dataType;
        this.dataSchema = dataSchema;
        this.children = children;
    }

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

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getDataSchema() {
        return dataSchema;
    }

    public void setDataSchema(String dataSchema) {
        this.dataSchema = dataSchema;
    }

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }

    public List<IntegrationProperty> getChildren() {
        return children;
    }

    public void setChildren(List<IntegrationProperty> children) {
        this.children = children;
    }
}
