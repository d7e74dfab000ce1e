package kd.fi.bcm.formplugin.adjust.model;

import java.io.Serializable;

import kd.fi.bcm.spread.model.IDimension;

/**
 * A column of the adjustment entry sheet: its key, the dimension it holds (none for a plain
 * field), whether it is hidden and the member a hidden dimension column defaults to.
 */
public class Colmun implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String colKey;

    private final IDimension dim;

    private boolean hidden;

    private boolean init;

    private Long defaultValue = 0L;

    public Colmun(String colKey) {
        this(colKey, null);
    }

    public Colmun(String colKey, IDimension dim) {
        this.colKey = colKey;
        this.dim = dim;
    }

    public String getColKey() {
        return colKey;
    }

    public IDimension getDim() {
        return dim;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isInit() {
        return init;
    }

    public void setInit(boolean init) {
        this.init = init;
    }

    public Long getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Long defaultValue) {
        this.defaultValue = defaultValue;
    }
}
