// Stand-in for the host platform's entry grid (kd.bos): selection and listeners over the model's entry rows.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.datamodel.EntryData;
import kd.bos.entity.datamodel.events.PackageDataListener;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.FieldEdit;

public class EntryGrid extends AbstractGrid {
    protected String entryKey;
    protected final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    protected final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    protected final List<CellClickListener> cellClickListeners = new ArrayList<>();
    /**
     * Bind-data, select-rows and package-data listeners are only collected here; nothing in this
     * stub calls them, unlike the platform's grid.
     */
    protected final List<Object> listeners = new ArrayList<>();
    private boolean splitPage;

    public String getEntryKey() {
        return entryKey == null ? key : entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public int[] getSelectRows() {
        return entryState.getSelectedRows();
    }

    /**
     * Ignored in this stub, as are setMustInput, setCellStyle and setRowBackcolor below, which the
     * platform applies to the grid shown on the client.
     */
    public void setColumnProperty(String field, String property, Object value) {
    }

    public void selectRows(int row) {
        selectRows(new int[] {row}, row);
    }

    /** Selects the row (the focus row), alone when clearSelection, else beside the rows already selected. */
    public void selectRows(int row, boolean clearSelection) {
        int[] old = clearSelection || getSelectRows() == null ? new int[0] : getSelectRows();
        if (Arrays.stream(old).anyMatch(r -> r == row)) {
            selectRows(old, row);
            return;
        }
        int[] rows = Arrays.copyOf(old, old.length + 1);
        rows[old.length] = row;
        selectRows(rows, row);
    }

    public void selectRows(int[] rows, int focusRow) {
        entryState.setSelectedRows(rows);
        entryState.setFocusRow(focusRow);
        if (model != null && focusRow >= 0) {
            model.setEntryCurrentRowIndex(getEntryKey(), focusRow);
        }
    }

    /** The rows the grid shows: with split pages only the current page, otherwise all. */
    public EntryData getEntryData() {
        DynamicObjectCollection rows = model.getEntryEntity(getEntryKey());
        int start = 0;
        int end = rows.size();
        if (splitPage) {
            start = Math.min(end, (entryState.getCurrentPageIndex() - 1) * entryState.getPageRows());
            end = Math.min(end, start + entryState.getPageRows());
        }
        return new EntryData(
                rows.subList(start, end).toArray(new DynamicObject[0]), start);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    /** The user clicks rows: they are selected (the focus row current) and the row click listeners hear the focus row. */
    public void rowClick(int[] rows, int focusRow) {
        selectRows(rows, focusRow);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            l.entryRowClick(new RowClickEvent(this, focusRow));
        }
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    /** The user clicks a hyperlink cell: the hyperlink listeners hear it. */
    public void hyperLinkClick(String fieldName, int row) {
        selectRows(row);
        for (HyperLinkClickListener l : new ArrayList<>(hyperClickListeners)) {
            l.hyperLinkClick(new HyperLinkClickEvent(this, fieldName, row));
        }
    }

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    /** The user clicks a cell: the row becomes the focus and the cell click listeners hear it. */
    public void clickCell(String fieldKey, int row) {
        selectRows(row);
        for (CellClickListener l : new ArrayList<>(cellClickListeners)) {
            l.cellClick(new CellClickEvent(this, row, fieldKey));
        }
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        listeners.add(listener);
    }

    public void addSelectRowsListener(SelectRowsEventListener listener) {
        listeners.add(listener);
    }

    public void addPackageDataListener(PackageDataListener listener) {
        listeners.add(listener);
    }

    public void setSplitPage(Boolean splitPage) {
        this.splitPage = Boolean.TRUE.equals(splitPage);
    }

    public int getPageRow() {
        return entryState.getPageRows();
    }

    public void setPageRows(int rows) {
        entryState.setPageRows(rows);
    }

    /** The edits of the entry's fields, one per field of its rows. */
    public List<FieldEdit> getFieldEdits() {
        List<FieldEdit> edits = new ArrayList<>();
        IDataEntityProperty p = model == null ? null
                : model.getDataEntityType().getProperties().get(getEntryKey());
        if (p instanceof DynamicCollectionProperty) {
            for (IDataEntityProperty f
                    : ((DynamicCollectionProperty) p).getItemType().getProperties()) {
                Object c = standin.RefIdProperty.is(f) ? null : view.getControl(f.getName());
                if (c instanceof FieldEdit) {
                    edits.add((FieldEdit) c);
                }
            }
        }
        return edits;
    }

    public void setMustInput(String fieldKey, boolean mustInput) {
    }

    public void setCellStyle(List<CellStyle> styles) {
    }

    public void setRowBackcolor(String color, int[] rows) {
    }
}
