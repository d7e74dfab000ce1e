/*
 * Sets up the style view of a template. It reloads the stored style, unlocks the toolbar, and
 * builds the multi-language structures into the spread model. It then pushes only the changed cell
 * values to the client and draws the special-cell marks. updateSheetValue2JS is static, so other
 * code can also use it to push changed cells in bulk.
 */
package kd.fi.bcm.formplugin.template.multiview.handle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.language.SpreadLanguageService;
import kd.fi.bcm.formplugin.util.MarkSpecialCell;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * @description: 样式视图
 */
public class StyleViewHandle extends  AbstractViewHandle {


    @Override
    public void doHandleView() {
        displayStyle();
        // Unlike the member view, the toolbar is unlocked here and the sheet is not locked.
        controlWholeToolBarItems(false);
        /** 根据语言构建成客户端支持的结构 */
        SpreadLanguageService.buildTempMultiLanguage(plugin.getSpreadModel(), plugin.getTemplateModel().getId(), plugin.getModelId(), "1");
        // Runs after the language build, so that any cell values it changed are among those
        // pushed.
        updateSheetValue2JS(plugin.getSpreadModel().getBook().getSheet(0), plugin);

        MarkSpecialCell.drawMarkPoint(plugin.getPageCache(), plugin.getView(), plugin.getSpreadModel(), spreadKey);
    }



    //手动更新SHEET的值到页面JS,适用于批量更新,请慎用
    public static void updateSheetValue2JS(Sheet sheet, AbstractTemplateBasePlugin plugin){
        List<Map<String, Object>> cellValues=new ArrayList<>();
        // Only cells flagged as changed are sent. Each flag is reset, so a second call sends
        // nothing for those cells.
        sheet.iteratorCells(cell->{
            if (cell.isChangeVal()){
                Map<String,Object> e=new HashMap<>(3);
                e.put("r",cell.getRow());
                e.put("c",cell.getCol());
                e.put("v",cell.getValue());
                cellValues.add(e);
                cell.setChangeVal(false);
            }
        });
        // Sends even when the list is empty. It uses the plugin's spread key, not the handle's
        // field.
        SpreadClientInvoker.invokeUpdataValueMethod(plugin.getClientViewProxy(),plugin.getSpreadKey(), cellValues);
    }
    @Override
    protected String getViewTabKey() {
        return "tab_style";
    }

    @Override
    protected String[] getVisibleCtrlKeys() {
        // When model parameter CM071 is true, the three language buttons are shown in addition to
        // the standard set.
        if (ParamSettingServiceHelper.getBoolean(plugin.getModelId(),"CM071")){
            return new String[]{"bar_language", "bar_exportlang","bar_importlang", "btn_commitversionset", "btn_setreportdata", "btn_baseinfo",
                    "btn_weaveexplain",  "btn_weaveinfo", "bar_formulaview", "btn_rptparam", "btn_component","btn_formula_import","btn_formula_export","redirect"};
        }
        return new String[]{"btn_commitversionset", "btn_setreportdata", "btn_baseinfo",
                "btn_weaveexplain",  "btn_weaveinfo", "bar_formulaview", "btn_rptparam", "btn_component","btn_formula_import","btn_formula_export","redirect"};
    }


}
