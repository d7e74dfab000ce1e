package kd.fi.bcm.business.taskmanage.model;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.taskmanage.enums.TaskActivityTypeEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskRelaOperEnum;

/**
 * One activity of a task template (a row of bcm_tasktplactivity): its name, type, the operation it runs when
 * finished and whether it depends on the activities before it.
 */
public class TaskTemplateActModel {

    public static final String ENTITY = "bcm_tasktplactivity";

    private long id;
    private final OrmLocaleValue actName = new OrmLocaleValue();
    private String actType;
    private String relevantop;
    private String isdependlast;

    /** The activity with the id, read from bcm_tasktplactivity; null when there is no such row. */
    public static TaskTemplateActModel load(long id) {
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "id,name,type,relevantop,isdependlast",
            new QFilter("id", "=", id).toArray());
        if (row == null) {
            return null;
        }
        TaskTemplateActModel act = new TaskTemplateActModel();
        act.id = row.getLong("id");
        Object name = row.get("name");
        if (name instanceof Map) {
            ((Map<?, ?>) name).forEach((k, v) -> act.actName.put(String.valueOf(k), v == null ? null : String.valueOf(v)));
        } else if (name != null) {
            act.actName.setLocaleValue(String.valueOf(name));
        }
        act.actType = row.getString("type");
        act.relevantop = row.getString("relevantop");
        act.isdependlast = row.getString("isdependlast");
        return act;
    }

    public long getId() {
        return id;
    }

    public Object getActName() {
        return actName;
    }

    public String getActNameString() {
        return actName.getLocaleValue();
    }

    public TaskActivityTypeEnum getActType() {
        return TaskActivityTypeEnum.getEnumByType(actType);
    }

    public TaskRelaOperEnum getRelevantop() {
        return TaskRelaOperEnum.getEnumByCode(relevantop);
    }

    /** "1" when the activity can be finished only after the activities before it. */
    public String getIsdependlast() {
        return isdependlast;
    }
}
