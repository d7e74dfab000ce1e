// Stand-in for the host platform's icon design metadata (kd.bos), written from its callers.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class VectorAp extends ControlAp<Object> {
    public void setfontClass(String fontClass) {
        put("fontClass", fontClass);
    }
}
