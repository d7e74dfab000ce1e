package kd.fi.bcm.business.invest.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * An investment change type (bcm_invchangetype): a built-in type (isdefault) is its own kind of
 * change; a user's type names in "change" the built-in type it stands for ("0" none).
 */
public class ChangeTypeModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String number;
    private final String name;
    private final String change;
    private final boolean isdefault;

    public ChangeTypeModel(DynamicObject dy) {
        this.number = dy.getString("number");
        this.name = dy.getString("name");
        this.change = dy.containsProperty("change") ? dy.getString("change") : null;
        this.isdefault = dy.containsProperty("isdefault") && dy.getBoolean("isdefault");
    }

    public String number() {
        return number;
    }

    public String name() {
        return name;
    }

    public String change() {
        return change;
    }

    public boolean isdefault() {
        return isdefault;
    }

    public boolean GetIsdefault() {
        return isdefault;
    }

    /**
     * The built-in change type this type is.
     */
    public String getRealChangeType() {
        return isdefault ? number : change;
    }
}
