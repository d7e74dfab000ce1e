/*
 * A serializable bean for one log entry. Every field starts as null or 0 and is filled only
 * through its setter, and nothing here keeps the status, the two times and the cost consistent
 * with each other.
 */
package kd.fi.bcm.common.auditlog;

import java.io.Serializable;
import java.util.Date;

/**
 * One key-transaction log entry: who ran which operation (its type and name) from which address,
 * with what status, when it began and ended and how many milliseconds it took.
 */
public class TransactionLogBill implements Serializable {

    private static final long serialVersionUID = 1L;

    private String user;
    private String ip;
    private String operateType;
    private String operate;
    private String status;
    /**
     * Date is mutable, and the getters and setters pass the same object through, so changing a
     * returned Date changes this entry.
     */
    private Date operateBeginTime;
    private Date operateEndTime;
    /**
     * Set on its own: nothing here computes it from operateEndTime minus operateBeginTime, so
     * whoever fills the entry sets it.
     */
    private long costtime;

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public String getOperate() {
        return operate;
    }

    public void setOperate(String operate) {
        this.operate = operate;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Date getOperateBeginTime() {
        return operateBeginTime;
    }

    public void setOperateBeginTime(Date operateBeginTime) {
        this.operateBeginTime = operateBeginTime;
    }

    public Date getOperateEndTime() {
        return operateEndTime;
    }

    public void setOperateEndTime(Date operateEndTime) {
        this.operateEndTime = operateEndTime;
    }

    public long getCosttime() {
        return costtime;
    }

    public void setCosttime(long costtime) {
        this.costtime = costtime;
    }
}
