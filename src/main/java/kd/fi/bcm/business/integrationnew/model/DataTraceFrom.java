package kd.fi.bcm.business.integrationnew.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Where a cube value came from: the source kind (f, a DataTraceSourceEnum code), the value (m), the
 * description (d) and its parts (df). Kept as JSON in the data trace records.
 */
public class DataTraceFrom implements Serializable {

    private static final long serialVersionUID = 1L;

    private String f;
    private String m;
    private String d;
    private List<DataTraceFromItem> df = new ArrayList<>(4);

    public String getF() {
        return f;
    }

    public void setF(String f) {
        this.f = f;
    }

    public String getM() {
        return m;
    }

    public void setM(String m) {
        this.m = m;
    }

    public String getD() {
        return d;
    }

    public void setD(String d) {
        this.d = d;
    }

    public List<DataTraceFromItem> getDf() {
        return df;
    }

    public void setDf(List<DataTraceFromItem> df) {
        this.df = df;
    }
}
