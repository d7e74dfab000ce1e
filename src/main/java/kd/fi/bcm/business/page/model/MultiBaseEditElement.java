package kd.fi.bcm.business.page.model;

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
    protected kd.bos.form.field.FieldEdit createEdit() {
        return new kd.bos.form.field.MulBasedataEdit();
    }
}
