package kd.fi.bcm.business.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The outcome and options of a data collection: formula to collected value, the message
 * ("success!fail!tips" counts), whether dimensions were collected, and whether to sort and to
 * collect again.
 */
public class DataCollectModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> result = new HashMap<>(16);
    private String msg;
    private boolean hasDim;
    private boolean sort;
    private boolean reCollect;

    public Map<String, Object> getResult() {
        return result;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public boolean isHasDim() {
        return hasDim;
    }

    public void setHasDim(boolean hasDim) {
        this.hasDim = hasDim;
    }

    public boolean isSort() {
        return sort;
    }

    public void setSort(boolean sort) {
        this.sort = sort;
    }

    public boolean isReCollect() {
        return reCollect;
    }

    public void setReCollect(boolean reCollect) {
        this.reCollect = reCollect;
    }
}
