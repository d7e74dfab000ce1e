package kd.fi.bcm.business.page.model;

import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;

/**
 * A multi-select base data field of a page built at run time (several rows of an entity).
 */
public class MultiBaseEditElement extends Element {

    private static final long serialVersionUID = 1L;

    public MultiBaseEditElement(String name, String sign, String entity) {
        super(name, sign, entity);
    }

    @Override
    protected String getFieldType() {
        return "mulbasedata";
    }

    @Override
    protected FieldEdit createEdit() {
        return new MulBasedataEdit();
    }
}
