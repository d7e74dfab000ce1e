package kd.fi.bcm.business.page.model;

/**
 * A base data field (selection of rows of an entity) of a page built at run time.
 */
public class BaseEditElement extends Element {

    private static final long serialVersionUID = 1L;

    private String displayProp;

    public BaseEditElement(String name, String sign, String entity) {
        super(name, sign, entity);
    }

    @Override
    protected String getFieldType() {
        return "basedata";
    }

    @Override
    protected kd.bos.form.field.FieldEdit createEdit() {
        return new kd.bos.form.field.BasedataEdit();
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    @Override
    public java.util.Map<String, Object> toMetadata() {
        java.util.Map<String, Object> meta = super.toMetadata();
        if (displayProp != null) {
            meta.put("displayProp", displayProp);
        }
        return meta;
    }
}
