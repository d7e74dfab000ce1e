package kd.fi.bcm.business.extdata.model;

import java.io.Serializable;

import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.template.model.DynaEntityObject;

/**
 * A field of an extends model: a dimension or an extended field, with its order and checks (a
 * model object of the extends model's field row).
 */
public abstract class FieldEntry extends DynaEntityObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;
    private final int seq;
    private final boolean uniqueCheck;
    private final boolean isNecessary;

    protected FieldEntry(long id, int seq, boolean uniqueCheck, boolean isNecessary) {
        this.id = id;
        this.seq = seq;
        this.uniqueCheck = uniqueCheck;
        this.isNecessary = isNecessary;
    }

    @Override
    public Long getId() {
        return id;
    }

    public int getSeq() {
        return seq;
    }

    public boolean getUniqueCheck() {
        return uniqueCheck;
    }

    public boolean getIsNecessary() {
        return isNecessary;
    }

    /** FieldTypeEnum's type: DIM_FIELD or EXT_FIELD. */
    public abstract String getFieldType();

    @Override
    public abstract String getNumber();

    @Override
    public abstract String getName();

    /** The dimension of a dimension field; null for an extended field. */
    public Dimension getDimension() {
        return null;
    }

    /** The extended field of an extended field; null for a dimension field. */
    public ExtField getExtField() {
        return null;
    }
}
