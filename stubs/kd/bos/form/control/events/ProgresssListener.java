// Stand-in for the host platform's progress listener (kd.bos), written from its callers.
package kd.bos.form.control.events;

public interface ProgresssListener {
    void onProgress(ProgressEvent evt);
}
