/*
 * Describes a base data field: its control is a BasedataEdit and its field type is "basedata". Its
 * metadata is the base field metadata plus a display property, when one is set.
 */
package kd.fi.bcm.business.page.model;

import java.util.Map;

import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;

/**
 * A base data field (selection of rows of an entity) of a page built at run time.
 */
public class BaseEditElement extends Element {

    private static final long serialVersionUID = 1L;

    /**
     * Property of the referenced entity shown in the field; while it is null, toMetadata leaves
     * the "displayProp" key out.
     */
    private String displayProp;

    public BaseEditElement(String name, String sign, String entity) {
        super(name, sign, entity);
    }

    @Override
    protected String getFieldType() {
        return "basedata";
    }

    @Override
    protected FieldEdit createEdit() {
        return new BasedataEdit();
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    @Override
    public Map<String, Object> toMetadata() {
        Map<String, Object> meta = super.toMetadata();
        if (displayProp != null) {
            meta.put("displayProp", displayProp);
        }
        return meta;
    }
}
