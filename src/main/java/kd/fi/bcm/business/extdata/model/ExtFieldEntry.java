package kd.fi.bcm.business.extdata.model;

import kd.fi.bcm.common.enums.dimension.FieldTypeEnum;

/**
 * An extended field of an extends model (bcm_extmodelfield).
 */
public class ExtFieldEntry extends FieldEntry {

    private static final long serialVersionUID = 1L;

    private final ExtField extField;

    public ExtFieldEntry(long id, int seq, boolean uniqueCheck, boolean isNecessary, ExtField extField) {
        super(id, seq, uniqueCheck, isNecessary);
        this.extField = extField;
    }

    @Override
    public ExtField getExtField() {
        return extField;
    }

    @Override
    public String getFieldType() {
        return FieldTypeEnum.EXT_FIELD.getType();
    }

    @Override
    public String getNumber() {
        return extField.getNumber();
    }

    @Override
    public String getName() {
        return extField.getName();
    }

    /** A property of the field row: "extfield" is the extended field itself, any other a property of the extended field. */
    public Object get(String property) {
        return "extfield".equals(property) ? extField : extField.get(property);
    }
}
