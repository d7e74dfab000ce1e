package kd.fi.bcm.business.taskmanage.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.taskmanage.enums.TaskActivityTypeEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskRelaOperEnum;

/**
 * One activity of a task template (a row of bcm_tasktplactivity): its name, type, the operation it runs when
 * finished and whether it depends on the activities before it.
 */
public class TaskTemplateActModel implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public static final String ENTITY = "bcm_tasktplactivity";

    private long id;
    private final OrmLocaleValue actName = new OrmLocaleValue();
    private String actType;
    private String relevantop;
    private String isdependlast;
    private long taskTemplateId;
    private Object description;
    private long stageId;
    private boolean applydetail;
    private boolean applymerge;
    private String paramlock;
    private boolean notice;
    private String noticedismode;
    private String messagechannel;
    private Object noticecontent;
    private final List<TaskTemplateActTplEntry> taskTemplateActTpl = new ArrayList<>(4);
    private final List<Long> msgUserIds = new ArrayList<>(4);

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
        act.readRest(BusinessDataServiceHelper.loadSingle(id, ENTITY));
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

    /** The activities of the task template, in their order (seq). */
    public static List<TaskTemplateActModel> loadByTemplate(long taskTemplateId) {
        List<TaskTemplateActModel> acts = new ArrayList<>(8);
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id",
                new QFilter("tasktemplate", "=", taskTemplateId).toArray(), "seq")) {
            acts.add(load(row.getLong("id")));
        }
        return acts;
    }

    private void readRest(DynamicObject row) {
        taskTemplateId = refId(row.get("tasktemplate"));
        description = row.get("description");
        stageId = refId(row.get("stage"));
        applydetail = row.getBoolean("isapplydetail");
        applymerge = row.getBoolean("isapplymerge");
        paramlock = row.getString("paramlock");
        notice = row.getBoolean("isnotice");
        noticedismode = row.getString("noticedismode");
        messagechannel = row.getString("messagechannel");
        noticecontent = row.get("noticecontent");
        for (DynamicObject tpl : row.getDynamicObjectCollection("acttplentry")) {
            taskTemplateActTpl.add(new TaskTemplateActTplEntry(refId(tpl.get("template")), tpl.getBoolean("iscycletable")));
        }
        for (DynamicObject user : row.getDynamicObjectCollection("msguser")) {
            msgUserIds.add(refId(user.get("fbasedataid")));
        }
    }

    /** The id of a reference value: a row, an id, or none (0). */
    public static long refIdOf(Object value) {
        return refId(value);
    }

    static long refId(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value == null || String.valueOf(value).isEmpty() ? 0L : Long.parseLong(String.valueOf(value));
    }

    /**
     * The activity as a bcm_tasktplactivity row of its task template, taking the next number of the sequence as
     * its order (seq).
     */
    public DynamicObject genDynamicObject(AtomicInteger incrementer) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        row.set("id", id);
        row.set("tasktemplate", taskTemplateId);
        row.set("name", actName.isEmpty() ? null : LocaleString.fromMap(actName));
        row.set("type", actType);
        row.set("relevantop", relevantop);
        row.set("isdependlast", isdependlast);
        row.set("description", description);
        row.set("stage", stageId == 0L ? null : stageId);
        row.set("isapplydetail", applydetail);
        row.set("isapplymerge", applymerge);
        row.set("paramlock", paramlock);
        row.set("isnotice", notice);
        row.set("noticedismode", noticedismode);
        row.set("messagechannel", messagechannel);
        row.set("noticecontent", noticecontent);
        row.set("seq", incrementer.getAndIncrement());
        for (TaskTemplateActTplEntry tpl : taskTemplateActTpl) {
            DynamicObject entry = row.getDynamicObjectCollection("acttplentry").addNew();
            entry.set("template", tpl.getTemplateid());
            entry.set("iscycletable", tpl.isCycletable());
        }
        for (Long userId : msgUserIds) {
            row.getDynamicObjectCollection("msguser").addNew().set("fbasedataid", userId);
        }
        return row;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getTaskTemplateId() {
        return taskTemplateId;
    }

    public void setTaskTemplateId(long taskTemplateId) {
        this.taskTemplateId = taskTemplateId;
    }

    /** Whether the activity is the filling-in of reports. */
    public boolean isReport() {
        return getActType() == TaskActivityTypeEnum.Report;
    }

    /** Whether the activity reports on cycle tables (as its first template says). */
    public boolean isCycletable() {
        return !taskTemplateActTpl.isEmpty() && taskTemplateActTpl.get(0).isCycletable();
    }

    public List<TaskTemplateActTplEntry> getTaskTemplateActTpl() {
        return taskTemplateActTpl;
    }

    public boolean isApplydetail() {
        return applydetail;
    }

    public boolean isApplymerge() {
        return applymerge;
    }

    public long getStageId() {
        return stageId;
    }

    public boolean isNotice() {
        return notice;
    }

    public String getMessagechannel() {
        return messagechannel;
    }

    public Object getNoticecontent() {
        return noticecontent;
    }

    public Object getDescription() {
        return description;
    }

    public String getParamlock() {
        return paramlock;
    }

    /** The users the activity's notice goes to. */
    public List<Long> getMsgUserIds() {
        return msgUserIds;
    }
}
