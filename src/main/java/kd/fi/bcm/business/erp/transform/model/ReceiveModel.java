package kd.fi.bcm.business.erp.transform.model;

import java.util.Date;

/**
 * One row the group handed out (a to-do row of a received batch) with how it is taken over into the
 * local model: the target's number and id, the row's status (0 not matched, 1 matched, 2 ignored,
 * 3 source changed after the target, 4 not updated), the operation type (1 new, 2 map onto an
 * existing target, 4 update) and the tip shown.
 */
public class ReceiveModel {
    private Long id;
    private String number;
    private String name;
    private String tarNumber;
    private Long receiveId;
    private String status;
    private String opType;
    private String tip;
    private String modifyUser;
    private Date modifyTime;
    private Date sourceModifyTime;

    public ReceiveModel() {
    }

    public ReceiveModel(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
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

    public void setName(String name) {
        this.name = name;
    }

    public String getTarNumber() {
        return tarNumber;
    }

    public void setTarNumber(String tarNumber) {
        this.tarNumber = tarNumber;
    }

    public Long getReceiveId() {
        return receiveId;
    }

    public void setReceiveId(Long receiveId) {
        this.receiveId = receiveId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getOpType() {
        return opType;
    }

    public void setOpType(String opType) {
        this.opType = opType;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public String getModifyUser() {
        return modifyUser;
    }

    public void setModifyUser(String modifyUser) {
        this.modifyUser = modifyUser;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public Date getSourceModifyTime() {
        return sourceModifyTime;
    }

    public void setSourceModifyTime(Date sourceModifyTime) {
        this.sourceModifyTime = sourceModifyTime;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + id + ", number=" + number + ", name=" + name + "}";
    }
}
