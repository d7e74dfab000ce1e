// Stand-in for the host platform's list box control (kd.bos), written from its callers.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.ListboxClickListener;

public class Listbox extends Control {
    private final List<Object> items = new ArrayList<>();
    private final List<ListboxClickListener> listeners = new ArrayList<>();

    public void addItems(List<?> newItems) {
        items.addAll(newItems);
        show("items", newItems.size());
    }

    public void addListboxClickListener(ListboxClickListener listener) {
        listeners.add(listener);
    }
}
