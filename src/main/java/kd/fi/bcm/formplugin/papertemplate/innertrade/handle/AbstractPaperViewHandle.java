package kd.fi.bcm.formplugin.papertemplate.innertrade.handle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.fi.bcm.business.papertemplate.InnerTradeTemplateModel;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * A view (tab) of the inner trade paper template editor: the editor hands itself and its spread
 * key over, and the handle sets the sheet and the toolbar up for its view.
 */
public abstract class AbstractPaperViewHandle {

    /** The tool buttons of the paper template views; a view shows its own and hides the rest. */
    private static final List<String> TOOL_BUTTONS = Arrays.asList("btn_filed_area", "btn_formula_setting",
            "btn_check_setting", "btn_dim_scope");

    protected PaperTemplatePlugin plugin;

    protected String spreadKey;

    /**
     * What the paper template editor offers its views.
     */
    public interface PaperTemplatePlugin {

        IFormView getView();

        IPageCache getPageCache();

        IClientViewProxy getClientViewProxy();

        InnerTradeTemplateModel getTemplateModel();

        SpreadManager getSpreadModel();

        boolean checkIsExistReport();

        Map<String, Object> packedUpdateCellMap(int row, int col, Object value);

        void cacheTemplateModel(InnerTradeTemplateModel templateModel);

        void cacheSpreadModel();
    }

    public void handleView(PaperTemplatePlugin plugin, String spreadKey) {
        this.plugin = plugin;
        this.spreadKey = spreadKey;
        doHandleView();
    }

    protected abstract void doHandleView();

    protected abstract String getViewTabKey();

    /**
     * Shows the sheet as the spread model holds it.
     */
    protected void displayStyle() {
        SpreadClientInvoker.invokeSetSpreadJsonMethod(plugin.getClientViewProxy(), spreadKey,
                plugin.getSpreadModel().getBook().toJSon());
    }

    protected void controlWholeToolBarItems(boolean isLock) {
        SpreadClientInvoker.invokeLockOrUnlockWholeToolbar(plugin.getClientViewProxy(), spreadKey, isLock);
    }

    protected void hideWholeContextMenuItem() {
        SpreadClientInvoker.invokeHideContextMenuItems(plugin.getClientViewProxy(), spreadKey,
                MapInitHelper.ofMap("isHide", true));
    }

    /**
     * Shows the given tool buttons and hides the other buttons of the paper template views.
     */
    protected void showToolButton(String... keys) {
        List<String> hide = new ArrayList<>(TOOL_BUTTONS);
        hide.removeAll(Arrays.asList(keys));
        plugin.getView().setVisible(false, hide.toArray(new String[0]));
        plugin.getView().setVisible(true, keys);
    }

    protected Sheet getEffectiveSheet() {
        return plugin.getSpreadModel().getBook().getSheet(0);
    }
}
