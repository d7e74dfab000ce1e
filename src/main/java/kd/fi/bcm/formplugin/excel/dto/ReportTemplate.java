/*
 * Holds a report template as sent to the Excel add-in: its identity, a type kept as text, the
 * autoCalculate and saveByDim flags, its catalog, and two lists of Dimension objects for the page
 * and filter dimensions.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.util.List;

/**
 * A report template with its page and filter dimensions as the Excel add-in receives it.
 */
public class ReportTemplate {

    private Long id;

    private String number;

    private String name;

    /**
     * Stored as a String, but one setter overload takes an Integer and converts it with toString.
     * For example, 1 is stored as "1", and a null Integer stays null.
     */
    private String templateType;

    private boolean autoCalculate;

    private boolean saveByDim;

    private String templateCatalogName;

    private Long templateCatalogId;

    /**
     * Both dimension lists are null until set, unlike a Dimension's own member list. They are kept
     * and returned by reference, so edits through a getter's result change this template.
     */
    private List<Dimension> pagedimension;

    private List<Dimension> filterDimension;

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

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    /**
     * Both overloads take a reference type, so a call with a bare null literal is ambiguous and
     * does not compile. Pass a typed variable, or cast null to String or Integer.
     */
    public void setTemplateType(Integer templateType) {
        this.templateType = templateType == null ? null : templateType.toString();
    }

    public boolean getAutoCalculate() {
        return autoCalculate;
    }

    public void setAutoCalculate(boolean autoCalculate) {
        this.autoCalculate = autoCalculate;
    }

    public boolean getSaveByDim() {
        return saveByDim;
    }

    public void setSaveByDim(boolean saveByDim) {
        this.saveByDim = saveByDim;
    }

    public String getTemplateCatalogName() {
        return templateCatalogName;
    }

    public void setTemplateCatalogName(String templateCatalogName) {
        this.templateCatalogName = templateCatalogName;
    }

    public Long getTemplateCatalogId() {
        return templateCatalogId;
    }

    public void setTemplateCatalogId(Long templateCatalogId) {
        this.templateCatalogId = templateCatalogId;
    }

    public List<Dimension> getPagedimension() {
        return pagedimension;
    }

    public void setPagedimension(List<Dimension> pagedimension) {
        this.pagedimension = pagedimension;
    }

    public List<Dimension> getFilterDimension() {
        return filterDimension;
    }

    public void setFilterDimension(List<Dimension> filterDimension) {
        this.filterDimension = filterDimension;
    }
}
