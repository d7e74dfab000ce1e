/*
 * Holds one task record in memory and turns it into a bcm_taskrecord row. A record is either built
 * fresh with the public constructor and filled through setters before genDynamicObject writes it,
 * or read back by dynObjToTaskRecordModel, which fills only the id, model, template and fixed
 * members. The fixed members are kept in two places, the filterMembers map and the
 * filterMemEntries list. getFilterMemberInfo merges both, while genDynamicObject writes only the
 * list. The task template is loaded on first request and cached until the template id changes.
 */
package kd.fi.bcm.business.taskmanage.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * A task record (a row of bcm_taskrecord): a task template started for a model on fixed members (scenario,
 * year, period: the entry filtermemberentry of dimension and member).
 */
public class TaskRecordModel implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String ENTITY = "bcm_taskrecord";

    private Long id;
    private Long modelId;
    private Long taskTemplateId;
    /** dimension id -> member id, in entry order */
    private final Map<Long, Long> filterMembers = new LinkedHashMap<>(4);
    /**
     * Cache for getTaskTemplateModel. It is transient, so a deserialized record reads its template
     * again on the first call.
     */
    private transient TaskTemplateModel taskTemplateModel;
    private final List<TaskRecordModelFilterMemEntry> filterMemEntries = new ArrayList<>(4);
    private final List<TaskRecordModelActTplEntry> actTplEntries = new ArrayList<>(8);
    private Object noticeContent;
    private String messageChannel;
    private String notice;
    private String startMode;
    private String taskRecordStatus;
    private Date beginTime;
    private String forceClose;
    private Long permClass;
    private int totalnum;

    /** A new task record, with an id of its own. */
    public TaskRecordModel() {
        // Takes a fresh id from the platform's global id generator, which genDynamicObject later
        // writes as the row id.
        this.id = DB.genGlobalLongId();
    }

    /** A model read from its row: the id comes from the row. */
    private TaskRecordModel(boolean read) {
    }

    /**
     * Reads the record's header and fixed members with one query on the id. Each returned row
     * carries the header fields together with one filtermemberentry's dimension and member, so
     * model and template are set again on every row and fixed members are collected one per row.
     * When no row matches, only the id is set and the rest stays null or empty.
     */
    public static TaskRecordModel dynObjToTaskRecordModel(Long id) {
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY,
            "id,model,tasktemplate,filtermemberentry.dimension,filtermemberentry.member",
            new QFilter("id", "=", id).toArray());
        // The private constructor skips the id generation of the public one. The id is then taken
        // from the argument.
        TaskRecordModel m = new TaskRecordModel(true);
        m.id = id;
        for (DynamicObject row : rows) {
            m.modelId = row.getLong("model");
            m.taskTemplateId = row.getLong("tasktemplate");
            long dimId = row.getLong("filtermemberentry.dimension");
            // A dimension id of 0 means the row carries no entry, so it adds no fixed member.
            if (dimId != 0L) {
                m.filterMembers.put(dimId, row.getLong("filtermemberentry.member"));
                // the record's fixed members as its entries too (the record page reads them there)
                TaskRecordModelFilterMemEntry entry = new TaskRecordModelFilterMemEntry();
                // The entry gets the record's id, not an id of its own, so all entries of one
                // record share it.
                entry.setId(id);
                entry.setDimensionId(dimId);
                entry.setMemberId(row.getLong("filtermemberentry.member"));
                m.filterMemEntries.add(entry);
            }
        }
        return m;
    }

    public Long getId() {
        return id;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getTaskTemplateId() {
        return taskTemplateId;
    }

    public TaskTemplateModel getTaskTemplateModel() {
        if (taskTemplateModel == null) {
            taskTemplateModel = TaskTemplateModel.dynToModel(taskTemplateId);
        }
        return taskTemplateModel;
    }

    /**
     * The record's fixed members by dimension number: (member id, member number, member name). Without
     * withName the number and name are not looked up and stay null.
     */
    public Map<String, Tuple<Long, String, String>> getFilterMemberInfo(boolean withName) {
        // Result keys are dimension numbers, in the order of the merged map.
        Map<String, Tuple<Long, String, String>> map = new LinkedHashMap<>(4);
        Map<Long, Long> members = new LinkedHashMap<>(filterMembers);
        // When a dimension is in both, the map wins. For example, map {10→100} with entries
        // (10,200) and (20,300) gives {10→100, 20→300}.
        filterMemEntries.forEach(e -> members.putIfAbsent(e.getDimensionId(), e.getMemberId()));
        members.forEach((dimId, memberId) -> {
            String dimNumber = MemberReader.getDimensionNumById(dimId);
            String number = null;
            String name = null;
            if (withName) {
                // Number and name need one member lookup per dimension, in that dimension's member
                // entity for this record's model. The lookup runs only when withName is set.
                IDNumberTreeNode node = MemberReader.findMemberById(modelId,
                    DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNumber), memberId);
                number = node.getNumber();
                name = node.getName();
            }
            map.put(dimNumber, Tuple.create(memberId, number, name));
        });
        return map;
    }

    /**
     * The record as a bcm_taskrecord row: its fixed members (filtermemberentry), the templates its activities
     * report on (acttplentry), its notice, start mode, status, begin time and permission class.
     */
    public DynamicObject genDynamicObject() {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        row.set("id", id);
        row.set("model", modelId);
        row.set("tasktemplate", taskTemplateId);
        row.set("isnotice", notice);
        // A map of language to text becomes a multi-language value. Any other content, null
        // included, is stored as given.
        row.set("noticecontent", noticeContent instanceof Map ? LocaleString.fromMap((Map<String, ?>) noticeContent) : noticeContent);
        row.set("messagechannel", messageChannel);
        row.set("startmode", startMode);
        row.set("status", taskRecordStatus);
        row.set("begintime", beginTime);
        row.set("isforceclose", forceClose);
        // The permission class is written as the decimal string of the id; null stays null.
        row.set("permclass", permClass == null ? null : String.valueOf(permClass));
        row.set("totalnum", totalnum);
        // Fixed members are written from filterMemEntries alone, one entry row each, in list
        // order.
        for (TaskRecordModelFilterMemEntry mem : filterMemEntries) {
            DynamicObject entry = row.getDynamicObjectCollection("filtermemberentry").addNew();
            entry.set("dimension", mem.getDimensionId());
            entry.set("member", mem.getMemberId());
        }
        // Each activity template entry becomes one acttplentry row with its activity, template and
        // cycle-table flag.
        for (TaskRecordModelActTplEntry tpl : actTplEntries) {
            DynamicObject entry = row.getDynamicObjectCollection("acttplentry").addNew();
            entry.set("activity", tpl.getActivityId());
            entry.set("template", tpl.getTemplateId());
            entry.set("iscycletable", tpl.isCycleTable());
        }
        return row;
    }

    public List<TaskRecordModelFilterMemEntry> getTaskRecordModelFilterMemEntry() {
        // Returns the live list, so callers add fixed members through it before calling
        // genDynamicObject.
        return filterMemEntries;
    }

    public List<TaskRecordModelActTplEntry> getTaskRecordModelActTplEntry() {
        return actTplEntries;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public void setTaskTemplateId(Long taskTemplateId) {
        this.taskTemplateId = taskTemplateId;
        // Drops the cached template so the next getTaskTemplateModel reads the one for the new id.
        this.taskTemplateModel = null;
    }

    public Object getNoticeContent() {
        return noticeContent;
    }

    public void setNoticeContent(Object noticeContent) {
        this.noticeContent = noticeContent;
    }

    public String getMessageChannel() {
        return messageChannel;
    }

    public void setMessageChannel(Object messageChannel) {
        // Any value is kept as its string form, e.g. the number 3 becomes "3"; null stays null.
        this.messageChannel = messageChannel == null ? null : String.valueOf(messageChannel);
    }

    /** "1" when the record's notice is on (TaskSwitchStatusEnum). */
    public String getNotice() {
        return notice;
    }

    public void setNotice(String notice) {
        this.notice = notice;
    }

    public void setStartMode(String startMode) {
        this.startMode = startMode;
    }

    public void setTaskRecordStatus(String taskRecordStatus) {
        this.taskRecordStatus = taskRecordStatus;
    }

    public void setBeginTime(Date beginTime) {
        this.beginTime = beginTime;
    }

    public void setForceClose(String forceClose) {
        this.forceClose = forceClose;
    }

    public void setPermClass(Long permClass) {
        this.permClass = permClass;
    }

    public void setTotalnum(int totalnum) {
        this.totalnum = totalnum;
    }
}
