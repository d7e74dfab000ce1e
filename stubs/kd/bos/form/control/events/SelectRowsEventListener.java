// Stand-in for the host platform's grid selection listener (kd.bos), written from its callers.
package kd.bos.form.control.events;

public interface SelectRowsEventListener {
    default void selectRowsChange(SelectRowsEvent evt) {
    }
}
