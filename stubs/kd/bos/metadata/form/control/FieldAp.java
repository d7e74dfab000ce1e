// Stand-in for the host platform's field design metadata (kd.bos), written from its callers.
package kd.bos.metadata.form.control;

import kd.bos.form.control.Control;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<Object> {
    private Field<?> field;

    public Field<?> getField() {
        return field;
    }

    public void setField(Field<?> field) {
        this.field = field;
        put("field", field == null ? null : field.getKey());
    }

    public void setFieldTextAlign(String align) {
        put("fieldTextAlign", align);
    }

    public void setLabelDirection(String direction) {
        put("labelDirection", direction);
    }

    public void setFireUpdEvt(boolean fire) {
        put("fireUpdEvt", fire);
    }

    public void setFieldFontSize(int size) {
        put("fieldFontSize", size);
    }

    public void setFieldStyle(int style) {
        put("fieldStyle", style);
    }

    public void setQuickAddNew(boolean quickAddNew) {
        put("quickAddNew", quickAddNew);
    }

    public void setShowTitle(boolean showTitle) {
        put("showTitle", showTitle);
    }

    public void setFieldBackColor(String color) {
        put("fieldBackColor", color);
    }

    public void setHideFieldTitle(boolean hide) {
        put("hideFieldTitle", hide);
    }

    public void setCtlTips(Object tips) {
        put("ctlTips", tips);
    }

    @Override
    public Control buildRuntimeControl() {
        TextEdit edit = new TextEdit();
        edit.setKey(getKey());
        edit.setFieldKey(field == null ? getKey() : field.getKey());
        return edit;
    }
}
