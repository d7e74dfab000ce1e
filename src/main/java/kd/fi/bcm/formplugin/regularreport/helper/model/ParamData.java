/*
 * Carries the parameters of one run, scoped by model, task, scheme, scenario, year and period,
 * plus one ParamOrgData per organization. An organization's message also works as an exclusion
 * flag. getOrgIds and getTemplateIds gather only from entries whose message StringUtils.isEmpty
 * accepts, and setOrgMsg writes only into such entries. Calling setOrgMsg therefore shrinks what
 * later calls to those two methods return, and the first message written to an organization is the
 * one kept.
 */
package kd.fi.bcm.formplugin.regularreport.helper.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.fel.common.StringUtils;

public class ParamData {

    private long modelId;
    private String modelNumber;
    private long taskId;
    private long schemeId;
    private long scenarioId;
    private String scenarioNumber;
    private long yearId;
    private String yearNumber;
    private long periodId;
    private String periodNumber;
    /**
     * Starts as an empty mutable set, and the getter hands out this same instance. Callers who add
     * to it change this object, while the setter replaces the set outright.
     */
    private Set<String> orgFlowStatus = new HashSet<>(16);
    private Set<String> reportStatus = new HashSet<>(16);
    /**
     * The lookup and collection methods below scan these entries in list order, and the getter
     * exposes this live list.
     */
    private List<ParamOrgData> orgDatas = new ArrayList<>(16);

    private long formulaSchemeId;
    private DynamicObject task;
    private DynamicObjectCollection templateMapped;
    private String jqType;
    private String note;

    /**
     * Scans linearly and returns the first entry with a matching id, so with duplicate ids the
     * earlier entry wins. Returns null when nothing matches.
     */
    public ParamOrgData getOrg(long orgId) {
        return orgDatas.stream().filter(orgData -> orgData.getOrgId() == orgId).findFirst().orElse(null);
    }

    /**
     * Uses the same first-match scan by number. equals is called on each scanned entry's number,
     * so every entry reached before a match needs a non-null number. A null argument simply
     * matches nothing and yields null.
     */
    public ParamOrgData getOrg(String orgNumber) {
        return orgDatas.stream().filter(orgData -> orgData.getOrgNumber().equals(orgNumber)).findFirst().orElse(null);
    }

    /**
     * Builds a new set of ids from unflagged entries only; duplicate ids collapse into one.
     */
    public Set<Long> getOrgIds() {
        return orgDatas.stream().filter(org -> StringUtils.isEmpty(org.getMessage())).map(ParamOrgData::getOrgId).collect(Collectors.toSet());
    }

    /**
     * Unions the template ids of unflagged entries. For example, orgs with templates {1,2} and
     * {2,3} plus a flagged org with {4} give {1,2,3}. Entries with no template data add nothing,
     * since ParamOrgData.getTemplateIds returns an empty set for them.
     */
    public Set<Long> getTemplateIds() {
        Set<Long> templateIds = new HashSet<>(16);
        orgDatas.forEach(orgData -> {
            if (StringUtils.isEmpty(orgData.getMessage())) {
                templateIds.addAll(orgData.getTemplateIds());
            }
        });
        return templateIds;
    }

    /**
     * Flags every unflagged organization whose id is not in noHasIds. With orgs 10, 20 and 30,
     * noHasIds {10}, and org 30 already holding a message, only org 20 receives msg. An empty
     * noHasIds flags all unflagged orgs. noHasIds must be non-null whenever the list has entries.
     */
    public void setOrgMsg(Set<Long> noHasIds, String msg) {
        orgDatas.forEach(org -> {
            if (!noHasIds.contains(org.getOrgId()) && StringUtils.isEmpty(org.getMessage())) {
                org.setMessage(msg);
            }
        });
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(long schemeId) {
        this.schemeId = schemeId;
    }

    public long getScenarioId() {
        return scenarioId;
    }

    public void setScenarioId(long scenarioId) {
        this.scenarioId = scenarioId;
    }

    public String getScenarioNumber() {
        return scenarioNumber;
    }

    public void setScenarioNumber(String scenarioNumber) {
        this.scenarioNumber = scenarioNumber;
    }

    public long getYearId() {
        return yearId;
    }

    public void setYearId(long yearId) {
        this.yearId = yearId;
    }

    public String getYearNumber() {
        return yearNumber;
    }

    public void setYearNumber(String yearNumber) {
        this.yearNumber = yearNumber;
    }

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public String getPeriodNumber() {
        return periodNumber;
    }

    public void setPeriodNumber(String periodNumber) {
        this.periodNumber = periodNumber;
    }

    public Set<String> getOrgFlowStatus() {
        return orgFlowStatus;
    }

    public void setOrgFlowStatus(Set<String> orgFlowStatus) {
        this.orgFlowStatus = orgFlowStatus;
    }

    public Set<String> getReportStatus() {
        return reportStatus;
    }

    public void setReportStatus(Set<String> reportStatus) {
        this.reportStatus = reportStatus;
    }

    public List<ParamOrgData> getOrgDatas() {
        return orgDatas;
    }

    public void setOrgDatas(List<ParamOrgData> orgDatas) {
        this.orgDatas = orgDatas;
    }

    public DynamicObject getTask() {
        return task;
    }

    public void setTask(DynamicObject task) {
        this.task = task;
    }

    public long getFormulaSchemeId() {
        return formulaSchemeId;
    }

    public void setFormulaSchemeId(long formulaSchemeId) {
        this.formulaSchemeId = formulaSchemeId;
    }

    public DynamicObjectCollection getTemplateMapped() {
        return templateMapped;
    }

    public void setTemplateMapped(DynamicObjectCollection templateMapped) {
        this.templateMapped = templateMapped;
    }

    public String getJqType() {
        return jqType;
    }

    public void setJqType(String jqType) {
        this.jqType = jqType;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
