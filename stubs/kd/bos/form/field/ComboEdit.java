// Stand-in for the host platform's drop-down edit control (kd.bos): the items set are recorded as shown.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> items) {
        comboItems = items == null ? new ArrayList<>() : items;
        show("items", comboItems);
    }

    public void selectedStore(ComboItem item) {
    }

    public void hideTips() {
    }
}
