// Stand-in for the host platform's button design metadata (kd.bos), written from its callers.
package kd.bos.metadata.form.control;

import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class ButtonAp extends ControlAp<Object> {
    public void setButtonStyle(int style) {
        put("buttonStyle", style);
    }

    public void setImageKey(String imageKey) {
        put("imageKey", imageKey);
    }

    @Override
    public Control buildRuntimeControl() {
        Button b = new Button();
        b.setKey(getKey());
        return b;
    }
}
