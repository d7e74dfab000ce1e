// Stand-in for the host platform's tree entry grid (kd.bos): an entry grid whose rows nest, with expand state.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.BindingContext;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeEntryGrid extends EntryGrid {
    private final List<Integer> expandNodes = new ArrayList<>();
    private boolean collapse;

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }

    public void expandOne(int... rows) {
        for (int r : rows) {
            if (!expandNodes.contains(r)) {
                expandNodes.add(r);
            }
        }
    }

    public void expand(int... rows) {
        expandOne(rows);
    }

    public void collapse(int... rows) {
        if (rows == null) {
            return;
        }
        for (int r : rows) {
            expandNodes.remove(Integer.valueOf(r));
        }
    }

    public void collapseOne(int... rows) {
        collapse(rows);
    }

    /** The ids of the expanded rows (the row index where a row has no id). */
    public List<String> getExpandNodes() {
        List<String> ids = new ArrayList<>(expandNodes.size());
        DynamicObjectCollection rows = getModel() == null ? null : getModel().getEntryEntity(getKey());
        for (Integer r : expandNodes) {
            Object id = rows != null && r < rows.size() ? rows.get(r).getPkValue() : null;
            ids.add(id == null ? String.valueOf(r) : String.valueOf(id));
        }
        return ids;
    }

    /** Expanding a row whose children load on demand: the listener gets the row's node. */
    public void addCellClickListener(TreeNodeQueryListener listener) {
        listeners.add(listener);
    }

    /** The user expands the row: it is kept expanded and the tree node query listeners load its children. */
    public void expandRow(int row) {
        expandOne(row);
        for (Object l : new ArrayList<>(listeners)) {
            if (l instanceof TreeNodeQueryListener) {
                TreeNodeEvent e = new TreeNodeEvent(this, null, row);
                e.setRowKey(row);
                ((TreeNodeQueryListener) l).queryTreeNodeChildren(e);
            }
        }
    }

    public void loadChildrenData(Map<String, Object> data) {
    }

    public void focusCell(int row, String field) {
        selectRows(row);
    }

    /** The user clicks a row: it becomes the focus and the row click listeners hear it. */
    public void entryRowClick(int row) {
        selectRows(row);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            l.entryRowClick(new RowClickEvent(this, row));
        }
    }

    /** The values the grid shows for the row of the context: its entity's field values in order. */
    public List<Object> getRowBindValue(BindingContext ctx) {
        List<Object> values = new ArrayList<>();
        if (ctx.getDataEntity() instanceof DynamicObject) {
            DynamicObject row = (DynamicObject) ctx.getDataEntity();
            for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
                if (standin.RefIdProperty.is(p)) {
                    continue;
                }
                values.add(standin.DataStore.Values.plain(row.get(p.getName())));
            }
        }
        return values;
    }
}
