// Stand-in for the host platform's tab close listener (kd.bos), written from its callers.
package kd.bos.form.control.events;

public interface TabCloseListener {
    void tabClose(TabCloseEvent evt);
}
