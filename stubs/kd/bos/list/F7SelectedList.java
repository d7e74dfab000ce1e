// Stand-in for the host platform's picked items list (kd.bos), written from its callers.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.list.events.F7SelectedListRemoveListener;

public class F7SelectedList extends Control {
    private final List<Object> items = new ArrayList<>();
    private final List<Object> listeners = new ArrayList<>();

    public void addItems(List<?> newItems) {
        items.addAll(newItems);
        show("items", newItems.size());
    }

    public List<Object> getItems() {
        return items;
    }

    public void addF7SelectedListRemoveListener(F7SelectedListRemoveListener listener) {
        listeners.add(listener);
    }

    public void addF7SelectedListRemoveAllListener(F7SelectedListRemoveListener listener) {
        listeners.add(listener);
    }
}
