// Stand-in for the host platform's image design metadata (kd.bos), written from its callers.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class ImageAp extends ControlAp<Object> {
    public void setImageKey(String imageKey) {
        put("imageKey", imageKey);
    }
}
