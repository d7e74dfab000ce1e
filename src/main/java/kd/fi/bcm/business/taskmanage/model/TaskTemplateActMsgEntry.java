package kd.fi.bcm.business.taskmanage.model;

import java.io.Serializable;

/**
 * A receiver of an activity's notice (fields msguser / msgusergroup of bcm_tasktplactivity): a user or a user
 * group, by its type.
 */
public class TaskTemplateActMsgEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String usertype;
    private long user;

    public TaskTemplateActMsgEntry(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public TaskTemplateModel.UserTypeEnum getUsertype() {
        for (TaskTemplateModel.UserTypeEnum type : TaskTemplateModel.UserTypeEnum.values()) {
            if (type.getCode().equals(usertype)) {
                return type;
            }
        }
        return null;
    }

    public void setUsertype(String usertype) {
        this.usertype = usertype;
    }

    public long getUser() {
        return user;
    }

    public void setUser(long user) {
        this.user = user;
    }
}
