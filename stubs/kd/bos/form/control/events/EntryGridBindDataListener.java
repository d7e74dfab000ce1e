// Stand-in for the host platform's grid bind listener (kd.bos), written from its callers.
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {
    default void entryGridBindData(EntryGridBindDataEvent e) {
    }
}
