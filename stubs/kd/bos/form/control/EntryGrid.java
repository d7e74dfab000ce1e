// Stand-in for the host platform's entry grid (kd.bos): selection and listeners over the model's entry rows.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends kd.bos.form.container.Container {
    protected String entryKey;
    protected final EntryState entryState = new EntryState();
    protected final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    protected final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();

    public String getEntryKey() {
        return entryKey == null ? key : entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public int[] getSelectRows() {
        return entryState.getSelectedRows();
    }

    public EntryState getEntryState() {
        return entryState;
    }

    public void clearEntryState() {
        entryState.clear();
    }

    public void setPageIndex(int pageIndex) {
        entryState.setCurrentPageIndex(pageIndex);
    }

    public void setColumnProperty(String field, String property, Object value) {
    }

    public void selectRows(int row) {
        selectRows(new int[] {row}, row);
    }

    public void selectRows(int[] rows, int focusRow) {
        entryState.setSelectedRows(rows);
        entryState.setFocusRow(focusRow);
        if (model != null && focusRow >= 0) {
            model.setEntryCurrentRowIndex(getEntryKey(), focusRow);
        }
    }

    public DynamicObjectCollection getEntryData() {
        return model.getEntryEntity(getEntryKey());
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public void setMustInput(String fieldKey, boolean mustInput) {
    }

    public void setRowBackcolor(String color, int[] rows) {
    }
}
