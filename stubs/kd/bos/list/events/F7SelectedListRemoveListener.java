// Stand-in for the host platform's picked list remove listener (kd.bos), written from its callers.
package kd.bos.list.events;

public interface F7SelectedListRemoveListener {
    void RemoveClick(F7SelectedListRemoveEvent e);
}
