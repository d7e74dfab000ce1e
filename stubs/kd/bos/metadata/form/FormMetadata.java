// Stand-in for the host platform's form design metadata (kd.bos): a layout's controls.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

public class FormMetadata {
    private final List<ControlAp<?>> items = new ArrayList<>();
    private String entityId;

    public List<ControlAp<?>> getItems() {
        return items;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }
}
