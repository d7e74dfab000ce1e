/*
 * Holds one merge structure entry: its id, the model id, an org's number and name, an orglNumber,
 * the merge flag, and the scenario, year and period ids.
 */
package kd.fi.bcm.formplugin.excel.dto;

/**
 * DTO of the Excel add-in API.
 */
public class MergeStructModel {

    private long id;
    /**
     * orglNumber and orgNumber are separate fields with separate accessors, and setting one does
     * not touch the other.
     */
    private String orglNumber;
    private long modelId;
    /**
     * The getter is getMerge, so bean-style readers see a property named merge. Like the long ids,
     * it reads as its primitive zero value (false) when unset.
     */
    private boolean merge;
    private String orgNumber;
    private long periodId;
    private long yearId;
    private String orgName;
    private long scenarioId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getOrglNumber() {
        return orglNumber;
    }

    public void setOrglNumber(String orglNumber) {
        this.orglNumber = orglNumber;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public boolean getMerge() {
        return merge;
    }

    public void setMerge(boolean merge) {
        this.merge = merge;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public long getYearId() {
        return yearId;
    }

    public void setYearId(long yearId) {
        this.yearId = yearId;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public long getScenarioId() {
        return scenarioId;
    }

    public void setScenarioId(long scenarioId) {
        this.scenarioId = scenarioId;
    }
}
