package kd.fi.bcm.business.taskmanage.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A task template (a row of bcm_tasktemplate): the template a task record is started from. Its type (report or
 * merge task), status, the scenarios it applies to (scene), the members it is distributed to
 * (entryentity_disdim of the distribution dimension disdimensionentity) and its activities
 * (bcm_tasktplactivity rows of the template). A template copied for a task record keeps in comefrom the
 * template it was copied from; the templates users maintain have comefrom 0.
 */
public class TaskTemplateModel implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String ENTITY = "bcm_tasktemplate";

    private Long id;
    private String number;
    private String name;
    private Object nameObj;
    private Object remarkObj;
    private long modelId;
    private String type;
    private String enable;
    private long comeFrom;
    private long creatorId;
    private Date createTime;
    private long modifierId;
    private Date modifyTime;
    private Date enableTime;
    private String disdimensionentity;
    private List<TaskTemplateScene> taskTemplateScene = new ArrayList<>(4);
    private List<TaskTemplateDisdimEntry> taskTemplateDisdim = new ArrayList<>(4);
    private List<TaskTemplateActModel> taskTemplateAct = new ArrayList<>(8);

    /** The kinds of task: filling in reports, or the steps of a consolidation. */
    public enum TypeEnum {
        REPORT("1"),
        MERGE("2");

        private final String code;

        TypeEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }

        public static TypeEnum getEnumByCode(String code) {
            for (TypeEnum e : values()) {
                if (e.code.equals(code)) {
                    return e;
                }
            }
            return null;
        }
    }

    /** The status of a template (field enable). */
    public enum EnableEnum {
        ENABLE("1"),
        DISABLE("0");

        private final String statusValue;

        EnableEnum(String statusValue) {
            this.statusValue = statusValue;
        }

        public String getStatusValue() {
            return statusValue;
        }
    }

    /** Whom an activity's notice goes to: the executors of the task, or the users assigned to it. */
    public enum DismodeEnum {
        EXECUTOR("1"),
        ASSIGN("2");

        private final String code;

        DismodeEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /** The kinds of receivers of a notice: users or user groups. */
    public enum UserTypeEnum {
        USER("1"),
        GROUP("2");

        private final String code;

        UserTypeEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /** The template with the id and its activities, read from the data. */
    public static TaskTemplateModel dynToModel(Long id) {
        TaskTemplateModel m = new TaskTemplateModel();
        m.id = id;
        DynamicObject row = BusinessDataServiceHelper.loadSingle(id, ENTITY);
        if (row == null) {
            return m;
        }
        m.number = row.getString("number");
        m.nameObj = row.get("name");
        m.name = row.getString("name");
        m.remarkObj = row.get("remark");
        m.modelId = TaskTemplateActModel.refId(row.get("model"));
        m.type = row.getString("type");
        m.enable = row.getString("enable");
        m.comeFrom = row.getLong("comefrom");
        m.creatorId = TaskTemplateActModel.refId(row.get("creator"));
        m.createTime = row.getDate("createtime");
        m.modifierId = TaskTemplateActModel.refId(row.get("modifier"));
        m.modifyTime = row.getDate("modifytime");
        m.enableTime = row.getDate("enabletime");
        m.disdimensionentity = row.getString("disdimensionentity");
        for (DynamicObject scene : row.getDynamicObjectCollection("scene")) {
            m.taskTemplateScene.add(new TaskTemplateScene(TaskTemplateActModel.refId(scene.get("fbasedataid"))));
        }
        for (DynamicObject dis : row.getDynamicObjectCollection("entryentity_disdim")) {
            TaskTemplateDisdimEntry entry = new TaskTemplateDisdimEntry();
            entry.setDisdimensionid(TaskTemplateActModel.refId(dis.get("disdimensionid")));
            entry.setMemberid(TaskTemplateActModel.refId(dis.get("memberid")));
            entry.setPropertyvalue(TaskTemplateActModel.refId(dis.get("propertyvalue")));
            entry.setRange(dis.getInt("range"));
            entry.setIsapply(dis.getInt("isapply"));
            m.taskTemplateDisdim.add(entry);
        }
        m.taskTemplateAct = TaskTemplateActModel.loadByTemplate(id);
        return m;
    }

    /** The template as a bcm_tasktemplate row (without its activities, see genActDynamicObject). */
    public DynamicObject genDynamicObject() {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        row.set("id", id);
        row.set("number", number);
        row.set("name", nameObj);
        row.set("remark", remarkObj);
        row.set("model", modelId);
        row.set("type", type);
        row.set("enable", enable);
        row.set("comefrom", comeFrom);
        row.set("creator", creatorId == 0L ? null : creatorId);
        row.set("createtime", createTime);
        row.set("modifier", modifierId == 0L ? null : modifierId);
        row.set("modifytime", modifyTime);
        row.set("enabletime", enableTime);
        row.set("disdimensionentity", disdimensionentity);
        for (TaskTemplateScene scene : taskTemplateScene) {
            row.getDynamicObjectCollection("scene").addNew().set("fbasedataid", scene.getBasedataid());
        }
        for (TaskTemplateDisdimEntry dis : taskTemplateDisdim) {
            DynamicObject entry = row.getDynamicObjectCollection("entryentity_disdim").addNew();
            entry.set("disdimensionid", dis.getDisdimensionid());
            entry.set("memberid", dis.getMemberid() == 0L ? null : dis.getMemberid());
            entry.set("propertyvalue", dis.getPropertyvalue() == 0L ? null : dis.getPropertyvalue());
            entry.set("range", dis.getRange());
            entry.set("isapply", dis.getIsapply());
        }
        return row;
    }

    /** The activities as bcm_tasktplactivity rows of this template, in their order. */
    public List<DynamicObject> genActDynamicObject() {
        List<DynamicObject> rows = new ArrayList<>(taskTemplateAct.size());
        AtomicInteger incrementer = new AtomicInteger(1);
        for (TaskTemplateActModel act : taskTemplateAct) {
            act.setTaskTemplateId(id);
            rows.add(act.genDynamicObject(incrementer));
        }
        return rows;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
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

    public Object getNameObj() {
        return nameObj;
    }

    public Object getRemarkObj() {
        return remarkObj;
    }

    public long getModelId() {
        return modelId;
    }

    /** The kind of task; null when the template has none. */
    public TypeEnum getType() {
        return type == null ? null : TypeEnum.getEnumByCode(type);
    }

    public boolean isReportTask() {
        return getType() == TypeEnum.REPORT;
    }

    public boolean isEnable() {
        return Objects.equals(EnableEnum.ENABLE.getStatusValue(), enable);
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public long getComeFrom() {
        return comeFrom;
    }

    public void setComeFrom(long comeFrom) {
        this.comeFrom = comeFrom;
    }

    public void setCreatorId(long creatorId) {
        this.creatorId = creatorId;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public void setModifierId(long modifierId) {
        this.modifierId = modifierId;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public void setEnableTime(Date enableTime) {
        this.enableTime = enableTime;
    }

    /** The member tree entity of the distribution dimension, e.g. bcm_entitymembertree. */
    public String getDisdimensionentity() {
        return disdimensionentity;
    }

    public List<TaskTemplateScene> getTaskTemplateScene() {
        return taskTemplateScene;
    }

    public List<TaskTemplateDisdimEntry> getTaskTemplateDisdim() {
        return taskTemplateDisdim;
    }

    public List<TaskTemplateActModel> getTaskTemplateAct() {
        return taskTemplateAct;
    }

    public void setTaskTemplateAct(List<TaskTemplateActModel> taskTemplateAct) {
        this.taskTemplateAct = taskTemplateAct;
    }
}
