package kd.fi.bcm.business.dimension.basedata;

import java.io.Serializable;

/**
 * One member chosen in a multi-member picker, with its scope (RangeEnum value); pid is the
 * property a member chosen by property value belongs to (0 for a member itself).
 */
public class MultiF7Result implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String number;
    private String name;
    private int scope;
    private long pid;

    /** An empty pick, filled through the setters. */
    public MultiF7Result() {
    }

    public MultiF7Result(long id, String number, String name, int scope, long pid) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.scope = scope;
        this.pid = pid;
    }

    public long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id == null ? 0L : id;
    }

    public void setName(String name) {
        this.name = name;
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

    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }

    public long getPid() {
        return pid;
    }

    public void setPid(long pid) {
        this.pid = pid;
    }
}
