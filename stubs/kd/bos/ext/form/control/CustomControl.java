// Stand-in for the host platform's custom client control (kd.bos): data sent to it is recorded as shown.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
    private Object data;

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
        show("data", standin.Shown.text(data));
    }
}
