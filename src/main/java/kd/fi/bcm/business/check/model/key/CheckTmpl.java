package kd.fi.bcm.business.check.model.key;

import java.io.Serializable;

/**
 * A reconciliation template (bcm_checktmpl) as a check uses it: id, number, name and the
 * offset type of the template.
 */
public class CheckTmpl implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;

    private final String number;

    private final String name;

    private final String offsetType;

    public CheckTmpl(long id, String number, String name, String offsetType) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.offsetType = offsetType;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getOffsetType() {
        return offsetType;
    }
}
