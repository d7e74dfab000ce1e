// Stand-in for the host platform's image control (kd.bos), written from its callers.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class Image extends Control {
    protected final List<UploadListener> uploadListeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    /** A file the user uploaded through this control: its listeners hear of its url (then of the upload done). */
    public void upload(String url) {
        UploadEvent evt = new UploadEvent(this, new Object[] {url});
        for (UploadListener listener : uploadListeners) {
            listener.upload(evt);
        }
        if (evt.isCancel()) {
            return;
        }
        for (UploadListener listener : uploadListeners) {
            listener.afterUpload(evt);
        }
    }
}
