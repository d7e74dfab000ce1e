package kd.fi.bcm.business.taskmanage.status;

import java.util.Map;

import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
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
    private String currency;
    private Long userTaskInfoId;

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
     * The activity whose operation runs, and the currency (number) of the data it runs on; without one the
     * organisation's own currency.
     */
    public void init(TaskTemplateActModel activity, String currency) {
        this.activity = activity;
        this.currency = currency;
    }

    public TaskTemplateActModel getActivity() {
        return activity;
    }

    public String getCurrency() {
        return currency;
    }

    public Long getUserTaskInfoId() {
        return userTaskInfoId;
    }

    public void setUserTaskInfoId(Long userTaskInfoId) {
        this.userTaskInfoId = userTaskInfoId;
    }
}
