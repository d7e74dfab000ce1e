package kd.fi.bcm.business.page.model;

import java.io.Serializable;
import java.util.Map;

/**
 * What every part of a page built at run time has: its sign (the control key) and its name.
 */
public abstract class PageBasicInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String sign;
    protected String name;

    protected PageBasicInfo(String name, String sign) {
        this.name = name;
        this.sign = sign;
    }

    public String getSign() {
        return sign;
    }

    public String getName() {
        return name;
    }

    /** The part's control description as the client gets it. */
    public abstract Map<String, Object> toMetadata();
}
