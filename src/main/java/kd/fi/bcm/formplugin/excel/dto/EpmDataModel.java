/*
 * Holds a data model for listing in the Excel add-in: id, number, name, a type with its display
 * name, its catalog, whether it is preset, and a details text. The id and catalogId are boxed
 * Longs and stay null until set.
 */
package kd.fi.bcm.formplugin.excel.dto;

/**
 * A data model of the planning side as the Excel add-in lists it.
 */
public class EpmDataModel {

    private Long id;

    private String number;

    private String name;

    /**
     * The type is kept as text and typeName as a separate display text. Each is set on its own,
     * and nothing here keeps the two consistent.
     */
    private String type;

    private String typeName;

    private Long catalogId;

    private String catalogName;

    /**
     * The getter is getIsPreset, so bean-style tools that read getters name the property isPreset,
     * which matches this field.
     */
    private boolean isPreset;

    private String details;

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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public Long getCatalogId() {
        return catalogId;
    }

    public void setCatalogId(Long catalogId) {
        this.catalogId = catalogId;
    }

    public String getCatalogName() {
        return catalogName;
    }

    public void setCatalogName(String catalogName) {
        this.catalogName = catalogName;
    }

    public boolean getIsPreset() {
        return isPreset;
    }

    public void setIsPreset(boolean isPreset) {
        this.isPreset = isPreset;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }
}
