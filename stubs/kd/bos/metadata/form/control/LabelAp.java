// Stand-in for the host platform's label design metadata (kd.bos), written from its callers.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp<Object> {
    private boolean clickable;

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
        put("clickable", clickable);
    }

    public void setFontWeight(String fontWeight) {
        put("fontWeight", fontWeight);
    }

    public void setAutoTextWrap(boolean wrap) {
        put("autoTextWrap", wrap);
    }
}
