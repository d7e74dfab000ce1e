// Stand-in for the host platform's list box listener (kd.bos), written from its callers.
package kd.bos.form.control.events;

public interface ListboxClickListener {
    void listboxClick(ListboxEvent e);
}
