package kd.fi.bcm.business.taskmanage.status;

import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.taskmanage.enums.TaskActivityTypeEnum;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateActModel;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;

/**
 * What a relevant operation of an activity runs on: the model, scenario, year and period of the task record,
 * the organisation, the activity and the user task activity.
 */
public class StatusContext {

    private long entityMemberId;
    private FixedItem fixedItem;
    private TaskTemplateActModel activity;
    private String actStatus;
    private Long userTaskInfoId;
    private Map<TaskActivityTypeEnum, Set<Long>> orgIds;
    private boolean cache;

    public long getEntityMemberId() {
        return entityMemberId;
    }

    public void setEntityMemberId(long entityMemberId) {
        this.entityMemberId = entityMemberId;
    }

    /**
     * The fixed item from the record's scenario, year and period (by dimension number: id, number) and the org.
     */
    public void setFilterMembers(Long modelId, Map<String, Tuple<Long, String, String>> filterMembers, String modelNumber,
            SimpleItem orgItem) {
        fixedItem = FixedItem.newOne(SimpleItem.newOne(modelId, modelNumber),
            item(filterMembers, SysDimensionEnum.Scenario), item(filterMembers, SysDimensionEnum.Year),
            item(filterMembers, SysDimensionEnum.Period), orgItem);
    }

    private static SimpleItem item(Map<String, Tuple<Long, String, String>> filterMembers, SysDimensionEnum dim) {
        Tuple<Long, String, String> t = filterMembers.get(dim.getNumber());
        return t == null ? SimpleItem.newOne(0L, null) : SimpleItem.newOne(t.p1, t.p2);
    }

    public FixedItem getFixedItem() {
        return fixedItem;
    }

    /**
     * The activity whose operation runs or whose status is shown, and the status of the user task activity
     * (code of TaskStatusEnum; none when only an operation runs).
     */
    public void init(TaskTemplateActModel activity, String actStatus) {
        this.activity = activity;
        this.actStatus = actStatus;
    }

    public TaskTemplateActModel getActivity() {
        return activity;
    }

    public String getActStatus() {
        return actStatus;
    }

    /** The orgs of the listed user tasks, by the type of their current activity. */
    public Map<TaskActivityTypeEnum, Set<Long>> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(Map<TaskActivityTypeEnum, Set<Long>> orgIds) {
        this.orgIds = orgIds;
    }

    /** Whether the statuses of one list share what they look up (one context serves all rows). */
    public boolean isCache() {
        return cache;
    }

    public void setCache(boolean cache) {
        this.cache = cache;
    }

    public Long getUserTaskInfoId() {
        return userTaskInfoId;
    }

    public void setUserTaskInfoId(Long userTaskInfoId) {
        this.userTaskInfoId = userTaskInfoId;
    }
}
