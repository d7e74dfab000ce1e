package kd.fi.bcm.business.integrationnew.model;

import java.io.Serializable;

/**
 * One source part of a traced cube value: its value (v), operator (oprt), formula or description (d), the
 * template number and id it came from (t, ti) and the id of the source data row (mId).
 */
public class DataTraceFromItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String v;
    private String oprt;
    private String d;
    private String t;
    private Long ti;
    private String mId;

    /** The item's sequence among the items of a trace. */
    private int s;

    public String getV() {
        return v;
    }

    public void setV(String v) {
        this.v = v;
    }

    public String getOprt() {
        return oprt;
    }

    public void setOprt(String oprt) {
        this.oprt = oprt;
    }

    public String getD() {
        return d;
    }

    public void setD(String d) {
        this.d = d;
    }

    public String getT() {
        return t;
    }

    public void setT(String t) {
        this.t = t;
    }

    public Long getTi() {
        return ti;
    }

    public void setTi(Long ti) {
        this.ti = ti;
    }

    public String getmId() {
        return mId;
    }

    public void setmId(String mId) {
        this.mId = mId;
    }

    public int getS() {
        return s;
    }

    public void setS(int s) {
        this.s = s;
    }
}
