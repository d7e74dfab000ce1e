/*
 * Switches a template editor into one of its views and sends the matching commands to the client
 * spreadsheet. handleView stores the plugin and spreadKey, runs the subclass's doHandleView, then
 * applies the button rules and hides the cell context-menu items. Every helper reads the plugin
 * and spreadKey fields, so they must be set before any helper is called. Subclasses supply the
 * view's own steps and the keys of the buttons it shows.
 */
package kd.fi.bcm.formplugin.template.multiview.handle;

import java.util.Collections;
import java.util.Map;

import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.util.TemplateUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * @description: 抽象多视图操作
 */
public abstract  class AbstractViewHandle implements IViewHandle{


    protected AbstractTemplateBasePlugin plugin;

    protected String spreadKey;


    @Override
    public void handleView(AbstractTemplateBasePlugin plugin, String spreadKey) {
        // Stored before doHandleView runs, because it and every helper it calls read these two
        // fields.
        this.plugin=plugin;
        this.spreadKey=spreadKey;
        doHandleView();
        handleButtonDisplayStrategy();
        hideWholeContextMenuItem(true);
    }
    //按钮显示策略
    protected void handleButtonDisplayStrategy() {
        // Hide first, then show. Each subclass's visible keys are also in the full list, so doing
        // it the other way round would end with the view's own buttons hidden.
        setVisible(getAllHideCtrlKeys(), false);
        setVisible(getVisibleCtrlKeys(), true);
    }


    //锁定SHEET.锁定整张表
    protected void lockSheet(){
        // Locks only the name of sheet 0, taken from getEffectiveSheet.
        SpreadClientInvoker.invokeLockSheetMethod(plugin.getClientViewProxy(),spreadKey, Collections.singletonList(getEffectiveSheet().getSheetName()));
    }
    //工具条按钮锁定/解锁
    protected void controlWholeToolBarItems(boolean isLock){
        SpreadClientInvoker.invokeLockOrUnlockWholeToolbar(plugin.getClientViewProxy(), spreadKey, isLock);
    }
    //隐藏单元格右键菜单项
    protected void hideWholeContextMenuItem(boolean isHide){
        // The client gets one flag under the key "isHide".
        SpreadClientInvoker.invokeHideContextMenuItems(plugin.getClientViewProxy(), spreadKey, MapInitHelper.ofMap("isHide", isHide));
    }
    // 所有操作按钮
    private String[] getAllHideCtrlKeys() {
        return new String[]{"bar_language", "bar_exportlang", "bar_importlang", "btn_commitversionset", "btn_setreportdata",
                "btn_baseinfo", "btn_weaveexplain", "btn_weaveinfo","btn_dimsetting","btn_formula_import","btn_formula_export",
                "btn_areasetting", "btn_membsetting", "btn_floatsetting", "btn_seqsetting","btn_circularsetting","btn_clearcross","btn_restorecross","btn_component","btn_modifycross",
                "btn_clearformula","btn_restoreformula","btn_modifyformula","bar_formulaview","btn_rptparam","btn_extdatasetting","btn_extdatacalsetting","btn_extendareasetting","redirect"
        };
    }

    private void setVisible(String[] ctrlKeys, boolean v) {
        plugin.getView().setVisible(v, ctrlKeys);
    }

    //设置样式
    protected void displayStyle() {
        // Uses the template's stored spread JSON when it is present. When it is null, it
        // serializes the in-memory book instead, and the client is reset to that layout.
        String json = plugin.getTemplateModel().getSpreadJson() != null ? plugin.getTemplateModel().getSpreadJson() : plugin.getSpreadModel().getBook().toJSon();
        SpreadClientInvoker.invokeSetSpreadJsonMethod(plugin.getClientViewProxy(), spreadKey, json);
    }

    //生成单元格成员信息的更新数据
    public Map<String, Object> updateMemberMessage(Cell cell) {
        // Pairs the cell's row and column with its member text for the given model, ready to be
        // used in a value-update batch.
        return SpreadEasyInvoker.packedUpdateCellMap(cell.getRow(), cell.getCol(), TemplateUtil.getMemberMessage(plugin.getModelId(), cell));
    }

    /**
     * 保护工作表，在不同视图之间切换时，定义不同的锁定状态。比如样式视图需要锁定所有单元格，而维度视图需要部分锁定
     */
    protected abstract void doHandleView();

    // 当前视图下需要显示的控件keys
    protected abstract String[] getVisibleCtrlKeys();
    // 自身视图key
    protected abstract String getViewTabKey();
    public AbstractTemplateBasePlugin getPlugin() {
        return plugin;
    }

    public void setPlugin(AbstractTemplateBasePlugin plugin) {
        this.plugin = plugin;
    }

    public String getSpreadKey() {
        return spreadKey;
    }

    public void setSpreadKey(String spreadKey) {
        this.spreadKey = spreadKey;
    }
    //当前有效的工作表
    protected Sheet getEffectiveSheet() {
        // Always returns the first sheet of the book, so lockSheet acts on that sheet alone.
        return plugin.getSpreadModel().getBook().getSheet(0);
    }







}
