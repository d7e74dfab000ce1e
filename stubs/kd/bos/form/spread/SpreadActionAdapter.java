// Stand-in for the host platform's spreadsheet action base (kd.bos), written from its callers.
package kd.bos.form.spread;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.form.spread.event.SpreadEvent;

public class SpreadActionAdapter implements ISpreadAction {
    protected AbstractFormPlugin plugin;

    public SpreadActionAdapter(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void askExecute(SpreadEvent event) {
    }

    /**
     * The client double-clicked a locked cell (posted as values [{r, c}], else as the selected row and column): the
     * plugin's doubleClickLockedCell(row, col) gets it, when the plugin has one.
     */
    @Override
    public void cellIsLocked(SpreadEvent event) {
        toPlugin(event, "doubleClickLockedCell");
    }

    /** The client asks for the formula panel of a cell (posted the same way): the plugin's showFormulaPanel(row, col). */
    public void showFormulaPanel(SpreadEvent event) {
        toPlugin(event, "showFormulaPanel");
    }

    private void toPlugin(SpreadEvent event, String method) {
        SpreadPostDataInfo data = event.getPostData();
        int row;
        int col;
        if (data != null && !data.getValues().isEmpty()) {
            row = ((Number) data.getValues().get(0).get("r")).intValue();
            col = ((Number) data.getValues().get(0).get("c")).intValue();
        } else if (data != null && data.getSelRows() != null && !data.getSelRows().isEmpty()
                && data.getSelCols() != null && !data.getSelCols().isEmpty()) {
            row = data.getSelRows().get(0);
            col = data.getSelCols().get(0);
        } else {
            return;
        }
        Method handler;
        try {
            handler = plugin.getClass().getMethod(method, int.class, int.class);
        } catch (NoSuchMethodException e) {
            return;
        }
        try {
            handler.invoke(plugin, row, col);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        }
    }
}
