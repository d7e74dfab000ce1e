// Stand-in for the host platform's grid cell click listener (kd.bos), written from its callers.
package kd.bos.form.control.events;

public interface CellClickListener {
    void cellClick(CellClickEvent e);

    void cellDoubleClick(CellClickEvent e);
}
