// Stand-in for the host platform's attachment panel (kd.bos), written from its callers.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
    private final List<UploadListener> uploadListeners = new ArrayList<>();
    private List<Map<String, Object>> attachmentData = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    public List<Map<String, Object>> getAttachmentData() {
        return attachmentData;
    }

    /** A file the user uploaded ({url, name, type, size}): kept with the panel's files, then the listeners hear of it. */
    public void upload(Map<String, Object> file) {
        UploadEvent evt = new UploadEvent(this, new Object[] {file});
        for (UploadListener listener : uploadListeners) {
            listener.upload(evt);
        }
        if (evt.isCancel()) {
            return;
        }
        attachmentData.add(file);
        for (UploadListener listener : uploadListeners) {
            listener.afterUpload(evt);
        }
    }

    public void bindData(List<Map<String, Object>> data) {
        attachmentData = data == null ? new ArrayList<>() : data;
    }
}
