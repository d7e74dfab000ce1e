/*
 * Presents a template-model Dimension as one field of an extends model. The number and name are
 * read from the dimension, the field type is always DIM_FIELD, and the id, sequence and both check
 * flags are held by FieldEntry.
 */
package kd.fi.bcm.business.extdata.model;

import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.common.enums.dimension.FieldTypeEnum;

/**
 * A dimension of an extends model (bcm_extmodeldim).
 */
public class DimFieldEntry extends FieldEntry {

    private static final long serialVersionUID = 1L;

    private final Dimension dimension;

    public DimFieldEntry(long id, int seq, boolean uniqueCheck, boolean isNecessary, Dimension dimension) {
        super(id, seq, uniqueCheck, isNecessary);
        this.dimension = dimension;
    }

    @Override
    public Dimension getDimension() {
        return dimension;
    }

    @Override
    public String getFieldType() {
        return FieldTypeEnum.DIM_FIELD.getType();
    }

    @Override
    public String getNumber() {
        return dimension.getNumber();
    }

    @Override
    public String getName() {
        return dimension.getName();
    }
}
