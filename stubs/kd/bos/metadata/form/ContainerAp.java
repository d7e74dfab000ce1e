// Stand-in for the host platform's container design metadata (kd.bos): child controls.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;


public class ContainerAp<T> extends ControlAp<T> {
    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }

    public void setAlignItems(String alignItems) {
        put("alignItems", alignItems);
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> m = super.createControl();
        List<Map<String, Object>> children = new ArrayList<>();
        items.forEach(i -> children.add(i.createControl()));
        m.put("items", children);
        return m;
    }
}
