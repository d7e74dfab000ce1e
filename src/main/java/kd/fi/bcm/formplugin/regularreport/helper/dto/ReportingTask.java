/*
 * Mutable carrier of one task's identifiers and display names, with a plain getter and setter per
 * field and no checks or logic of its own, so each value is whatever the caller last set.
 */
package kd.fi.bcm.formplugin.regularreport.helper.dto;

/**
 * A reporting task (bcm_reporting_task) of a client-type regular-report scheme as the JQ client
 * lists it.
 */
public class ReportingTask {

    /**
     * Primitive long, so a task whose id was never set reads as 0 rather than null.
     */
    private long id;

    private String number;

    private String name;

    /** name of the task's period type */
    private String periodTypeName;

    private String schemeName;

    /**
     * Also a primitive long that defaults to 0; it sits beside scenarioName, and the setters never
     * check that the two agree.
     */
    private long scenarioId;

    private String scenarioName;

    /** names of the organisation fill-in statuses the task covers */
    private String entityFlowStatus;

    /** names of the report statuses the task reports */
    private String reportStatus;

    /**
     * Like the other String fields, it stays null until set, and no setter here rejects null or
     * empty values.
     */
    private String reportDataType;

    private String reportDocRule;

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

    public String getPeriodTypeName() {
        return periodTypeName;
    }

    public void setPeriodTypeName(String periodTypeName) {
        this.periodTypeName = periodTypeName;
    }

    public String getSchemeName() {
        return schemeName;
    }

    public void setSchemeName(String schemeName) {
        this.schemeName = schemeName;
    }

    public long getScenarioId() {
        return scenarioId;
    }

    public void setScenarioId(long scenarioId) {
        this.scenarioId = scenarioId;
    }

    public String getScenarioName() {
        return scenarioName;
    }

    public void setScenarioName(String scenarioName) {
        this.scenarioName = scenarioName;
    }

    public String getEntityFlowStatus() {
        return entityFlowStatus;
    }

    public void setEntityFlowStatus(String entityFlowStatus) {
        this.entityFlowStatus = entityFlowStatus;
    }

    public String getReportStatus() {
        return reportStatus;
    }

    public void setReportStatus(String reportStatus) {
        this.reportStatus = reportStatus;
    }

    public String getReportDataType() {
        return reportDataType;
    }

    public void setReportDataType(String reportDataType) {
        this.reportDataType = reportDataType;
    }

    public String getReportDocRule() {
        return reportDocRule;
    }

    public void setReportDocRule(String reportDocRule) {
        this.reportDocRule = reportDocRule;
    }
}
