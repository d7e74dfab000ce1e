/*
 * Holds one activity of a task template and moves it between bcm_tasktplactivity rows and memory.
 * An activity is built new from a template, made as a default by getDefaultModel, or read by load.
 * load queries the header fields first, then loads the full row for references, notice settings,
 * template entries and notice receivers. genDynamicObject writes the activity back, taking its
 * order from a counter shared by all activities of one template. References read from rows are
 * reduced to plain ids by refId, with 0 for none.
 */
package kd.fi.bcm.business.taskmanage.model;

import java.io.Serializable;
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
import kd.fi.bcm.business.taskmanage.enums.TaskActivityEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskActivityTypeEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskRelaOperEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * One activity of a task template (a row of bcm_tasktplactivity): its name, type, the operation it runs when
 * finished and whether it depends on the activities before it.
 */
public class TaskTemplateActModel implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String ENTITY = "bcm_tasktplactivity";

    private long id;
    /**
     * Multi-language name, mapping language to text. An empty map is written as a null name.
     */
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
    /**
     * Both lists are filled by readRest when loading, or by callers through their getters.
     * genDynamicObject writes them as acttplentry rows and as msguser/msgusergroup rows.
     */
    private final List<TaskTemplateActTplEntry> taskTemplateActTpl = new ArrayList<>(4);
    private final List<TaskTemplateActMsgEntry> taskTemplateActMsg = new ArrayList<>(4);

    /**
     * Leaves every field at its default: id, template id and stage are 0, and the type and code
     * fields are null.
     */
    public TaskTemplateActModel() {
    }

    /**
     * A new activity of the template (a new id): a report activity without a relevant operation that does not
     * wait for the activities before it, its notice (off) going to the executors.
     */
    public TaskTemplateActModel(TaskTemplateModel template) {
        this.id = GlobalIdUtil.genGlobalLongId();
        // A template without an id yet gives 0 here. The template's genActDynamicObject later
        // overwrites this with the template's id when it writes the rows.
        this.taskTemplateId = template.getId() == null ? 0L : template.getId();
        this.actType = TaskActivityTypeEnum.Report.getType();
        this.relevantop = TaskRelaOperEnum.NULL.getCode();
        this.isdependlast = "0";
        this.noticedismode = TaskTemplateModel.DismodeEnum.EXECUTOR.getCode();
    }

    /** The default activity (of a new merge task template) with its name and type; no id, no template yet. */
    public static TaskTemplateActModel getDefaultModel(TaskActivityEnum activity) {
        // Built with the no-argument constructor, so id and template id stay 0 until set.
        TaskTemplateActModel act = new TaskTemplateActModel();
        act.actName.setLocaleValue(activity.getName());
        act.actType = activity.getType().getType();
        act.relevantop = TaskRelaOperEnum.NULL.getCode();
        act.isdependlast = "0";
        act.noticedismode = TaskTemplateModel.DismodeEnum.EXECUTOR.getCode();
        return act;
    }

    /** The activity with the id, read from bcm_tasktplactivity; null when there is no such row. */
    public static TaskTemplateActModel load(long id) {
        // The first read takes only the header columns, which also shows whether the row exists at
        // all.
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "id,name,type,relevantop,isdependlast",
            new QFilter("id", "=", id).toArray());
        if (row == null) {
            return null;
        }
        TaskTemplateActModel act = new TaskTemplateActModel();
        act.id = row.getLong("id");
        Object name = row.get("name");
        // A multi-language name arrives as a map and is copied key by key as strings. A plain
        // value becomes the locale value.
        if (name instanceof Map) {
            ((Map<?, ?>) name).forEach((k, v) -> act.actName.put(String.valueOf(k), v == null ? null : String.valueOf(v)));
        } else if (name != null) {
            act.actName.setLocaleValue(String.valueOf(name));
        }
        act.actType = row.getString("type");
        act.relevantop = row.getString("relevantop");
        act.isdependlast = row.getString("isdependlast");
        // The second read loads the full row, which readRest needs for the reference fields and
        // the entry collections it walks.
        act.readRest(BusinessDataServiceHelper.loadSingle(id, ENTITY));
        return act;
    }

    public long getId() {
        return id;
    }

    public Object getActName() {
        // Returns the live name object, so changes made through it change this activity.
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
        // Only ids are queried, sorted by seq, and each activity is then read by load. A template
        // with n activities therefore costs 2n+1 reads; three activities cost 7.
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id",
                new QFilter("tasktemplate", "=", taskTemplateId).toArray(), "seq")) {
            acts.add(load(row.getLong("id")));
        }
        return acts;
    }

    private void readRest(DynamicObject row) {
        // References may come as rows or as raw ids. refId turns both into an id, or 0 when empty.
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
        // Entry seq is renumbered from 1 in the order of the loaded collection, not read from the
        // row.
        int seq = 1;
        for (DynamicObject tpl : row.getDynamicObjectCollection("acttplentry")) {
            TaskTemplateActTplEntry entry = new TaskTemplateActTplEntry(refId(tpl.get("template")), tpl.getBoolean("iscycletable"));
            entry.setSeq(seq++);
            // The raw template value is passed as well, so a loaded reference row supplies its
            // number without a further query.
            entry.setTemplatenumber(templateNumber(tpl.get("template"), entry.getTemplateid(), entry.isCycletable()));
            taskTemplateActTpl.add(entry);
        }
        // Users are read before user groups, so getTaskTemplateActMsg lists all users first.
        readMsg(row, "msguser", TaskTemplateModel.UserTypeEnum.USER);
        readMsg(row, "msgusergroup", TaskTemplateModel.UserTypeEnum.GROUP);
    }

    private void readMsg(DynamicObject row, String field, TaskTemplateModel.UserTypeEnum type) {
        for (DynamicObject user : row.getDynamicObjectCollection(field)) {
            // Receivers are built without a row id; only the type and the user id are kept.
            TaskTemplateActMsgEntry entry = new TaskTemplateActMsgEntry(null);
            entry.setUsertype(type.getCode());
            entry.setUser(refId(user.get("fbasedataid")));
            taskTemplateActMsg.add(entry);
        }
    }

    /** The number of a template an activity reports on: from its row, else read from the report or cycle tables. */
    private static String templateNumber(Object template, Long templateId, boolean cycletable) {
        // A reference row gives its own number. Otherwise, an id of 42 with cycletable true
        // queries bcm_cycletable for id 42, and with false it queries bcm_templateentity. A null
        // id or no matching row gives null.
        if (template instanceof DynamicObject) {
            return ((DynamicObject) template).getString("number");
        }
        DynamicObject row = templateId == null ? null : QueryServiceHelper.queryOne(cycletable ? "bcm_cycletable" : "bcm_templateentity",
                "number", new QFilter("id", "=", templateId).toArray());
        return row == null ? null : row.getString("number");
    }

    /** The id of a reference value: a row, an id, or none (0). */
    public static long refIdOf(Object value) {
        return refId(value);
    }

    /**
     * Package-private; refIdOf is its public form.
     */
    static long refId(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        // For example, "123" or 123L gives 123, and null or an empty string gives 0. Text that is
        // not a number makes Long.parseLong throw NumberFormatException.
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
        // Stage 0 means none and is written as null rather than as a reference to id 0.
        row.set("stage", stageId == 0L ? null : stageId);
        row.set("isapplydetail", applydetail);
        row.set("isapplymerge", applymerge);
        row.set("paramlock", paramlock);
        row.set("isnotice", notice);
        row.set("noticedismode", noticedismode);
        row.set("messagechannel", messagechannel);
        row.set("noticecontent", noticecontent);
        // getAndIncrement hands out the counter's current value and then advances it. Since
        // genActDynamicObject starts the counter at 1, three activities get seq 1, 2 and 3 in list
        // order.
        row.set("seq", incrementer.getAndIncrement());
        // Only the template id and the cycle flag are written. The entry's seq and template number
        // are derived on load and are not written here.
        for (TaskTemplateActTplEntry tpl : taskTemplateActTpl) {
            DynamicObject entry = row.getDynamicObjectCollection("acttplentry").addNew();
            entry.set("template", tpl.getTemplateid());
            entry.set("iscycletable", tpl.isCycletable());
        }
        for (TaskTemplateActMsgEntry msg : taskTemplateActMsg) {
            // Any type other than GROUP, including the null that an unknown code gives, goes to
            // msguser.
            String field = msg.getUsertype() == TaskTemplateModel.UserTypeEnum.GROUP ? "msgusergroup" : "msguser";
            row.getDynamicObjectCollection(field).addNew().set("fbasedataid", msg.getUser());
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
        // An activity without template entries counts as not a cycle table.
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
        return getMsguserId(TaskTemplateModel.UserTypeEnum.USER);
    }

    /** The receivers of the activity's notice of the type (users or user groups). */
    public List<Long> getMsguserId(TaskTemplateModel.UserTypeEnum type) {
        // The comparison is by enum identity. A receiver whose code matches no type has a null
        // type, so it is left out of every list.
        List<Long> ids = new ArrayList<>(taskTemplateActMsg.size());
        for (TaskTemplateActMsgEntry msg : taskTemplateActMsg) {
            if (msg.getUsertype() == type) {
                ids.add(msg.getUser());
            }
        }
        return ids;
    }

    public List<TaskTemplateActMsgEntry> getTaskTemplateActMsg() {
        return taskTemplateActMsg;
    }

    /** Whom the notice goes to (executors unless set). */
    public TaskTemplateModel.DismodeEnum getNoticedismode() {
        // A null or unknown code falls back to EXECUTOR, the same default the constructors set.
        for (TaskTemplateModel.DismodeEnum mode : TaskTemplateModel.DismodeEnum.values()) {
            if (mode.getCode().equals(noticedismode)) {
                return mode;
            }
        }
        return TaskTemplateModel.DismodeEnum.EXECUTOR;
    }

    /** The name as the form gives it: a multi-language value (a map of language to text) or a plain text. */
    public void setActName(Object name) {
        // Cleared first so that languages from a previous name do not survive the new one.
        actName.clear();
        if (name instanceof Map) {
            ((Map<?, ?>) name).forEach((k, v) -> actName.put(String.valueOf(k), v == null ? null : String.valueOf(v)));
        } else if (name != null) {
            actName.setLocaleValue(String.valueOf(name));
        }
    }

    public void setDescription(Object description) {
        this.description = description;
    }

    public void setActType(String actType) {
        this.actType = actType;
    }

    public void setIsApplydetail(Boolean applydetail) {
        // A null Boolean counts as false, here and in the other Boolean setters.
        this.applydetail = Boolean.TRUE.equals(applydetail);
    }

    public void setIsApplymerge(Boolean applymerge) {
        this.applymerge = Boolean.TRUE.equals(applymerge);
    }

    public void setIsdependlast(String isdependlast) {
        this.isdependlast = isdependlast;
    }

    public void setRelevantop(String relevantop) {
        this.relevantop = relevantop;
    }

    public void setParamlock(String paramlock) {
        this.paramlock = paramlock;
    }

    public void setIsNotice(Boolean notice) {
        this.notice = Boolean.TRUE.equals(notice);
    }

    public void setNoticedismode(String noticedismode) {
        this.noticedismode = noticedismode;
    }

    public void setMessagechannel(String messagechannel) {
        this.messagechannel = messagechannel;
    }

    public void setNoticecontent(Object noticecontent) {
        this.noticecontent = noticecontent;
    }

    public void setStageId(long stageId) {
        this.stageId = stageId;
    }
}
