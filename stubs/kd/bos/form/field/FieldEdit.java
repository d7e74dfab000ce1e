// Stand-in for the host platform's field edit control (kd.bos), written from its callers.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.Tips;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    protected String fieldKey;
    private boolean mustInput;

    public String getFieldKey() {
        return fieldKey == null ? key : fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public IDataEntityProperty getProperty() {
        return model == null ? null : model.getProperty(getFieldKey());
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void setVisible(String fieldKey, boolean visible) {
        show(visible ? "show" : "hide", fieldKey == null ? getFieldKey() : fieldKey);
    }

    public void setCaption(LocaleString caption) {
        show("caption", caption);
    }

    public void addTips(Tips tips) {
    }

    public void setFocus(boolean focus) {
    }
}
