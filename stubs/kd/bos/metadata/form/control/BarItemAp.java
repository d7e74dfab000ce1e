// Stand-in for the host platform's toolbar item design metadata (kd.bos), written from its callers.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.form.ControlAp;

public class BarItemAp extends ControlAp<Object> {
    private final List<DropdownItem> dropdownItems = new ArrayList<>();

    public List<DropdownItem> getDropdownItems() {
        return dropdownItems;
    }

    public void setOperationStyle(int style) {
        put("operationStyle", style);
    }
}
