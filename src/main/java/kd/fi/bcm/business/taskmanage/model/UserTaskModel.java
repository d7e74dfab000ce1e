package kd.fi.bcm.business.taskmanage.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.template.model.DynaEntityObject;

/**
 * The task of one member (usually an organisation) within a task record (a row of bcm_usertask): its status,
 * its current activity and how many of its activities there are.
 */
public class UserTaskModel extends DynaEntityObject {

    private static final long serialVersionUID = 1L;

    public static final String ENTITY = "bcm_usertask";
    public static final String FIELDS = "id,taskrecord,dimension,dimensiontype,member,status,activity,totalnum";

    private Long taskrecord;
    private long dimension;
    private String dimensiontype;
    private Long member;
    private String memberNumber;
    private String memberName;
    private String status;
    private Long activity;

    private int totalnum;

    /** A new user task, with an id of its own. */
    public UserTaskModel() {
        setId(DB.genGlobalLongId());
    }

    /** A model read from its row: the id comes from the row. */
    private UserTaskModel(boolean read) {
    }

    public static UserTaskModel dynToModel(Long id) {
        return of(QueryServiceHelper.queryOne(ENTITY, FIELDS, new QFilter("id", "=", id).toArray()));
    }

    /** The model of a row queried with {@link #FIELDS}; the member's number and name come from its tree entity. */
    public static UserTaskModel of(DynamicObject row) {
        UserTaskModel m = new UserTaskModel(true);
        m.setId(row.getLong("id"));
        m.taskrecord = row.getLong("taskrecord");
        m.dimension = row.getLong("dimension");
        m.dimensiontype = row.getString("dimensiontype");
        m.member = row.getLong("member");
        m.status = row.getString("status");
        m.activity = row.getLong("activity");
        m.totalnum = row.getInt("totalnum");
        if (StringUtils.isNotEmpty(m.dimensiontype)) {
            DynamicObject memb = QueryServiceHelper.queryOne(m.dimensiontype, "number,name",
                new QFilter("id", "=", m.member).toArray());
            if (memb != null) {
                m.memberNumber = memb.getString("number");
                m.memberName = memb.getString("name");
            }
        }
        m.setNumber(m.memberNumber);
        m.setName(m.memberName);
        return m;
    }

    public Long getTaskrecord() {
        return taskrecord;
    }

    public long getDimension() {
        return dimension;
    }

    /** The member tree entity of the distribution dimension, e.g. bcm_entitymembertree. */
    public String getDimensiontype() {
        return dimensiontype;
    }

    public Long getMember() {
        return member;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    public String getMemberName() {
        return memberName;
    }

    public String getStatus() {
        return status;
    }

    public Long getActivity() {
        return activity;
    }

    /** The user task as a bcm_usertask row. */
    public DynamicObject genDynamicObject() {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        row.set("id", getId());
        row.set("taskrecord", taskrecord);
        row.set("dimension", dimension);
        row.set("dimensiontype", dimensiontype);
        row.set("member", member);
        row.set("status", status);
        row.set("activity", activity);
        row.set("totalnum", totalnum);
        return row;
    }

    public void setTaskrecord(Long taskrecord) {
        this.taskrecord = taskrecord;
    }

    public void setDimension(long dimension) {
        this.dimension = dimension;
    }

    public void setDimensiontype(String dimensiontype) {
        this.dimensiontype = dimensiontype;
    }

    public void setMember(Long member) {
        this.member = member;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setActivity(long activity) {
        this.activity = activity;
    }

    public int getTotalnum() {
        return totalnum;
    }

    public void setTotalnum(int totalnum) {
        this.totalnum = totalnum;
    }
}
