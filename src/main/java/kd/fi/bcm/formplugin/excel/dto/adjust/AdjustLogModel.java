/*
 * Mutable holder of one operation log record: identifying text, int status codes, three DimMember
 * coordinates, a time span, an error text and counts, each stored and returned by its accessor as
 * given with no checks.
 */
package kd.fi.bcm.formplugin.excel.dto.adjust;

import kd.fi.bcm.formplugin.excel.dto.DimMember;

import java.util.Date;

/**
 * DTO of the Excel add-in API.
 */
public class AdjustLogModel {

    /**
     * Boxed Long, so an unset id is null rather than 0.
     */
    private Long id;
    private String modelName;
    private String modelNumber;
    private String operateUser;
    /**
     * Int codes, 0 until set; their values are not interpreted in this class.
     */
    private int adjustOperationStatus;
    private int operationType;
    /**
     * Scenario, year and period are DimMember references, each null until set.
     */
    private DimMember scenario;
    private DimMember year;
    private DimMember period;
    /**
     * Start and end are separate Date references kept as given; nothing here orders them or fills
     * the end time.
     */
    private Date startTime;
    private Date endTime;
    private String errorLog;
    /**
     * The three counts are set independently; nothing here derives one from the others or keeps
     * successCount plus errorCount equal to count, so a caller that needs that must set all three
     * itself.
     */
    private int count;
    private int successCount;
    private int errorCount;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getOperateUser() {
        return operateUser;
    }

    public void setOperateUser(String operateUser) {
        this.operateUser = operateUser;
    }

    public int getAdjustOperationStatus() {
        return adjustOperationStatus;
    }

    public void setAdjustOperationStatus(int adjustOperationStatus) {
        this.adjustOperationStatus = adjustOperationStatus;
    }

    public int getOperationType() {
        return operationType;
    }

    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    public DimMember getScenario() {
        return scenario;
    }

    public void setScenario(DimMember scenario) {
        this.scenario = scenario;
    }

    public DimMember getYear() {
        return year;
    }

    public void setYear(DimMember year) {
        this.year = year;
    }

    public DimMember getPeriod() {
        return period;
    }

    public void setPeriod(DimMember period) {
        this.period = period;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public String getErrorLog() {
        return errorLog;
    }

    public void setErrorLog(String errorLog) {
        this.errorLog = errorLog;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }
}
