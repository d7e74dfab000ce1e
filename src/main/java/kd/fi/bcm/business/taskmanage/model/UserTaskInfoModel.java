package kd.fi.bcm.business.taskmanage.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.template.model.DynaEntityObject;

/**
 * One activity of a user task (a row of bcm_usertaskinfo): the template activity, its place in the order of
 * execution and its status.
 */
public class UserTaskInfoModel extends DynaEntityObject {

    private static final long serialVersionUID = 1L;

    public static final String ENTITY = "bcm_usertaskinfo";
    public static final String FIELDS = "id,usertask,activity,status,executeseq";

    private Long usertask;
    private Long activity;
    private String status;
    private int executeseq;
    private boolean finishCheck = true;
    private transient TaskTemplateActModel activityModel;
    private transient UserTaskModel userTaskModel;

    /** A new activity of a user task, with an id of its own. */
    public UserTaskInfoModel() {
        setId(DB.genGlobalLongId());
    }

    /** A model read from its row: the id comes from the row. */
    private UserTaskInfoModel(boolean read) {
    }

    public static UserTaskInfoModel dynToModel(Long id) {
        return of(QueryServiceHelper.queryOne(ENTITY, FIELDS, new QFilter("id", "=", id).toArray()));
    }

    /** The model of a row queried with {@link #FIELDS}. */
    public static UserTaskInfoModel of(DynamicObject row) {
        UserTaskInfoModel m = new UserTaskInfoModel(true);
        m.setId(row.getLong("id"));
        m.usertask = row.getLong("usertask");
        m.activity = row.getLong("activity");
        m.status = row.getString("status");
        m.executeseq = row.getInt("executeseq");
        return m;
    }

    public Long getUsertask() {
        return usertask;
    }

    public Long getActivity() {
        return activity;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getExecuteseq() {
        return executeseq;
    }

    /** Whether finishing checks that the activities it depends on are finished (on unless turned off). */
    public boolean isFinishCheck() {
        return finishCheck;
    }

    public void setFinishCheck(boolean finishCheck) {
        this.finishCheck = finishCheck;
    }

    public TaskTemplateActModel getActivityModel() {
        if (activityModel == null && activity != null) {
            activityModel = TaskTemplateActModel.load(activity);
        }
        return activityModel;
    }

    public UserTaskModel getUserTaskModel() {
        if (userTaskModel == null) {
            userTaskModel = UserTaskModel.dynToModel(usertask);
        }
        return userTaskModel;
    }

    /** The activity of the user task as a bcm_usertaskinfo row. */
    public DynamicObject genDynamicObject() {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        row.set("id", getId());
        row.set("usertask", usertask);
        row.set("activity", activity);
        row.set("status", status);
        row.set("executeseq", executeseq);
        return row;
    }

    public void setUsertask(Long usertask) {
        this.usertask = usertask;
    }

    public void setActivity(long activity) {
        this.activity = activity;
    }

    public void setExecuteseq(int executeseq) {
        this.executeseq = executeseq;
    }
}
