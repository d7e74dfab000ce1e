/*
 * Holds a period member with effmonth, effday, expmonth and expday values, a boxed model id, its
 * own primitive id and a modifytime.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.util.Date;

/**
 * DTO of the Excel add-in API.
 */
public class PeriodMemberEx {

    /**
     * The four month and day fields are plain ints that read 0 when unset. Nothing here checks
     * that a month lies between 1 and 12 or that a day fits its month.
     */
    private int effday;
    private int effmonth;
    private int expmonth;
    private int expday;
    private Long modelId;
    private long id;
    private Date modifytime;

    public int getEffday() {
        return effday;
    }

    public void setEffday(int effday) {
        this.effday = effday;
    }

    public int getEffmonth() {
        return effmonth;
    }

    public void setEffmonth(int effmonth) {
        this.effmonth = effmonth;
    }

    public int getExpmonth() {
        return expmonth;
    }

    public void setExpmonth(int expmonth) {
        this.expmonth = expmonth;
    }

    public int getExpday() {
        return expday;
    }

    public void setExpday(int expday) {
        this.expday = expday;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Date getModifytime() {
        return modifytime;
    }

    public void setModifytime(Date modifytime) {
        this.modifytime = modifytime;
    }
}
