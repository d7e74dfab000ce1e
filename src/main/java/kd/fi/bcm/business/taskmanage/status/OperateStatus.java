package kd.fi.bcm.business.taskmanage.status;

/**
 * The status of a user task activity as the task lists show it.
 */
public interface OperateStatus {

    /** The status name shown for the activity. */
    String show();
}
