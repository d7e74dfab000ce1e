/*
 * Holds the outcome of a task operation. Each refusal passed to add is filed as a tip or an error
 * in the nested Messages, and Messages.isSuccess holds only while both lists are empty. Build it
 * through of(), which starts lastStatusResult as a successful ResultBox whose data is TRUE;
 * setLastStatusResult replaces it with the result of the relevant operation that ran last. The
 * other fields are plain values that callers set and read.
 */
package kd.fi.bcm.business.taskmanage.status;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.fi.bcm.business.taskmanage.enums.TaskOperateMsgEnum;
import kd.fi.bcm.business.taskmanage.model.UserTaskInfoModel;
import kd.fi.bcm.common.model.MessageInfo;
import kd.fi.bcm.common.model.ResultBox;

/**
 * Outcome of finishing or cancelling a user task activity: the refusals (tips and errors), the activities
 * whose status changed, the result of the relevant operation last run and the log description.
 */
public class TaskOperateResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Final and shared: getResult hands out this same object, so refusals added later still show
     * to a caller who fetched it earlier.
     */
    private final Messages result = new Messages();
    private TaskOperateMsgEnum msgEnum;
    private ResultBox lastStatusResult;
    private String operName;
    /**
     * Starts as the immutable empty list, so adding to it throws; callers replace it through
     * setSuccessList instead.
     */
    private List<UserTaskInfoModel> successList = Collections.emptyList();
    private Long curActivityId;
    private String newRecordStatus;
    private String operDescriotion;

    /**
     * The implicit constructor leaves lastStatusResult null, so only results made here start out
     * as successful.
     */
    public static TaskOperateResult of() {
        TaskOperateResult r = new TaskOperateResult();
        // No relevant operation run yet: nothing is left unprocessed.
        r.lastStatusResult = new ResultBox(true, null);
        r.lastStatusResult.setData(Boolean.TRUE);
        return r;
    }

    /** Records a refusal; the last one added is the result's message kind. */
    public void add(TaskOperateMsgEnum msgEnum, Object[] args) {
        this.msgEnum = msgEnum;
        // The enum builds the message text from args.
        MessageInfo info = new MessageInfo(msgEnum.getMessage(args));
        // The enum's error flag picks the list: a tip makes isSuccess false but leaves isError
        // false.
        if (msgEnum.isError()) {
            result.errorList.add(info);
        } else {
            result.tipList.add(info);
        }
    }

    public Messages getResult() {
        return result;
    }

    public TaskOperateMsgEnum getMsgEnum() {
        return msgEnum;
    }

    public ResultBox getLastStatusResult() {
        return lastStatusResult;
    }

    public void setLastStatusResult(ResultBox lastStatusResult) {
        this.lastStatusResult = lastStatusResult;
    }

    public String getOperName() {
        return operName;
    }

    public void setOperName(String operName) {
        this.operName = operName;
    }

    public List<UserTaskInfoModel> getSuccessList() {
        return successList;
    }

    public void setSuccessList(List<UserTaskInfoModel> successList) {
        this.successList = successList;
    }

    public Long getCurActivityId() {
        return curActivityId;
    }

    public void setCurActivityId(Long curActivityId) {
        this.curActivityId = curActivityId;
    }

    public String getNewRecordStatus() {
        return newRecordStatus;
    }

    public void setNewRecordStatus(String newRecordStatus) {
        this.newRecordStatus = newRecordStatus;
    }

    public String getOperDescriotion() {
        return operDescriotion;
    }

    public void setOperDescriotion(String operDescriotion) {
        this.operDescriotion = operDescriotion;
    }

    /**
     * The refusals of an operation: it succeeded when there is none.
     */
    public static class Messages implements Serializable {

        private static final long serialVersionUID = 1L;

        private final List<MessageInfo> tipList = new ArrayList<>(2);
        private final List<MessageInfo> errorList = new ArrayList<>(2);

        /**
         * A tip alone also counts as no success.
         */
        public boolean isSuccess() {
            return tipList.isEmpty() && errorList.isEmpty();
        }

        public boolean isError() {
            return !errorList.isEmpty();
        }

        public List<MessageInfo> getTipList() {
            return tipList;
        }

        public List<MessageInfo> getErrorList() {
            return errorList;
        }

        public List<MessageInfo> getMessageList() {
            // A new list with the errors before the tips, e.g. errors [E1] and tips [T1, T2] give
            // [E1, T1, T2]; changes to it do not reach this result.
            List<MessageInfo> list = new ArrayList<>(errorList);
            list.addAll(tipList);
            return list;
        }
    }
}
