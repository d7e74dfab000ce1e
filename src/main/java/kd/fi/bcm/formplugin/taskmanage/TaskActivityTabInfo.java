/*
 * Serializable holder for one activity tab's settings: key, name, activity id, selection and
 * cycle-table flags, report template ids and numbers, exception template models, and two apply
 * flags. The check plugin reads it from the parent page cache and uses four of these settings. The
 * cycle flag picks which list is shown. The apply flags are tested against whether the current
 * organization is a leaf. The template ids are the candidate list, and the exception models drop
 * templates for organizations inside their range.
 */
package kd.fi.bcm.formplugin.taskmanage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.taskmanage.model.TaskRecordTplModel;

public class TaskActivityTabInfo implements Serializable{
    
    private static final long serialVersionUID = -1L;
    
    private String tabKey;
    
    private String tabName;
    
    private Long activityId;
    
    private boolean isSelected;
    
    /**
     * The cycle flag starts false and both apply flags start true, so a tab built without setters
     * applies to leaf and non-leaf organizations alike.
     */
    private boolean isCycleTable = false;
    
    /**
     * The lists start empty only for the no-argument constructor; the five-argument constructor
     * replaces them with whatever the caller passes, null included.
     */
    private List<Long> reportTplId = new ArrayList<>();
    
    private List<String> reportTplNumber = new ArrayList<>();
    
    private List<TaskRecordTplModel> exceptiontpl = new ArrayList<>();
    
    private boolean isApplyDetail = true;
    
    private boolean isApplyUnit = true;
    
    public TaskActivityTabInfo() {
    }
    
    /**
     * Keeps the caller's list references rather than copies, so later changes by the caller show
     * through the getters; selection, cycle and apply flags keep their defaults.
     */
    public TaskActivityTabInfo(String tabKey, String tabName, Long activityId, List<Long> reportTplId, List<String> reportTplNumber) {
        this.tabKey = tabKey;
        this.tabName = tabName;
        this.activityId = activityId;
        this.reportTplId = reportTplId;
        this.reportTplNumber = reportTplNumber;
    }

    public String getTabKey() {
        return tabKey;
    }

    public void setTabKey(String tabKey) {
        this.tabKey = tabKey;
    }

    public String getTabName() {
        return tabName;
    }

    public void setTabName(String tabName) {
        this.tabName = tabName;
    }

    public Long getActivityId() {
        return activityId;
    }

    public void setActivityId(Long activityId) {
        this.activityId = activityId;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public boolean isCycleTable() {
        return isCycleTable;
    }

    public void setCycleTable(boolean isCycleTable) {
        this.isCycleTable = isCycleTable;
    }

    /**
     * Returns the live list, so edits made through it change this object's state.
     */
    public List<Long> getReportTplId() {
        return reportTplId;
    }

    public void setReportTplId(List<Long> reportTplId) {
        this.reportTplId = reportTplId;
    }

    public List<String> getReportTplNumber() {
        return reportTplNumber;
    }

    public void setReportTplNumber(List<String> reportTplNumber) {
        this.reportTplNumber = reportTplNumber;
    }

	public List<TaskRecordTplModel> getExceptiontpl() {
		return exceptiontpl;
	}

	public void setExceptiontpl(List<TaskRecordTplModel> exceptiontpl) {
		this.exceptiontpl = exceptiontpl;
	}

	public boolean isApplyDetail() {
		return isApplyDetail;
	}

	public void setApplyDetail(boolean isApplyDetail) {
		this.isApplyDetail = isApplyDetail;
	}

	public boolean isApplyUnit() {
		return isApplyUnit;
	}

	public void setApplyUnit(boolean isApplyUnit) {
		this.isApplyUnit = isApplyUnit;
	}
    
}
