/*
 * Shows a spread sheet read-only, with formula text in place of values and, for the selected cell,
 * a trace of how its formula was worked out. The sheet JSON and the spread model arrive as the
 * custom parameters json and sm. getSpreadModel keeps the model in the page cache so later calls
 * on the same page rebuild it from there. afterCreateNewData loads the sheet, writes formulas into
 * cells, shows the trace for the starting selectCell and locks editing, and each later cell
 * selection calls showFormulaLog for the new cell.
 */
package kd.fi.bcm.formplugin.invest;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.spread.LookUpDataArgs;
import kd.fi.bcm.business.invest.sheet.formula.InvSheetEntryFormulaLog;
import kd.fi.bcm.business.invest.sheet.formula.InvestSpreadFormulaService;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.model.ISpreadModelSupplier;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

public class SheetFormulaViewPlugin extends AbstractTemplateBasePlugin implements ISpreadModelSupplier {

    /**
     * These are user-object keys on a cell. fp holds text shown as a middle line between the
     * formula and the value, and fs holds text appended directly after the value.
     */
    public final static String FORMULA_PROCESS = "fp";
    public final static String FORMULA_SHOWSTYLE = "fs";
    private final static String SPREADKEY = "template_spread";
    private SpreadManager spreadManager;

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        SpreadClientInvoker.invokeSetSpreadJsonMethod(this.getClientViewProxy(), SPREADKEY, this.getJson());
        List<Map<String, Object>> contents = new ArrayList<>(10);
        // Cells whose user object has an isChanged entry keep their shown content. Every other
        // formula cell shows its formula text, and all of them are sent to the client in one
        // batch.
        this.getEffectiveSheet().iteratorCells(cell -> {
            if (cell.hasFormula() && !isChanged(cell)) {
                contents.add(SpreadEasyInvoker.packedUpdateCellMap(cell.getRow(), cell.getCol(), cell.getFormula()));
            }
        });
        SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), SPREADKEY, contents);
        // selectCell defaults to A1. pos2Point gives y as the row and x as the column, which is
        // why y is passed first.
        Point pos = ExcelUtils.pos2Point(getFormCustomParam("selectCell", "A1"));
        showFormulaLog(pos.y, pos.x);

        SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), SPREADKEY);
        // Editing is shut off in several ways: toolbar items are locked, clipboard options are
        // set, the sheet is locked, context menu items are hidden and the toolbar panel is hidden.
        invoker.lockAllToolbarItems(true, SpreadProperties.ToolbarItemNamesEnum.DeleteRowAndCol, SpreadProperties.ToolbarItemNamesEnum.InsertRowAndCol);
        invoker.setWorksheetOptions(SpreadProperties.SetWorkSheetOptions.CLIPBOARDOPTIONS.k(), 0);
        SpreadClientInvoker.invokeLockSheetMethod(this.getClientViewProxy(), SPREADKEY, Collections.singletonList(this.getEffectiveSheet().getSheetName()));
        SpreadClientInvoker.invokeHideContextMenuItems(this.getClientViewProxy(), SPREADKEY, MapInitHelper.ofMap("isHide", true));
        this.getView().setVisible(false, "toolbarap");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each selection calls showFormulaLog on the top-left cell of the selection only.
        this.registerAfterEvent(EventConstant.ActionName.CELL_SELECT, e1 -> showFormulaLog(this.getSpreadSelector().getStartRow(), this.getSpreadSelector().getStartCol()));
    }

    /**
     * Overwrites the cell's shown content with a trace over several lines; cells with no formula,
     * or marked as changed, are left alone. With no saved log, the formula A1+B1 with fp 2+3 and
     * value 5 becomes three lines: =A1+B1, =2+3 and =5, with any fs text added right after the 5.
     */
    private void showFormulaLog(int row, int col) {
        Cell cell = this.getEffectiveSheet().getCell(row, col);
        if (cell.hasFormula() && !isChanged(cell)) {
            // The log id is derived from the cell, and a null result means no log is stored for
            // it.
            DynamicObject logDyn = InvSheetEntryFormulaLog.queryLogByLogId(InvestSpreadFormulaService.getLogId(cell));
            String logStr;
            if (logDyn == null) {
                StringBuilder sb = new StringBuilder();
                sb.append("=").append(cell.getFormula());
                if (cell.getUserObject().containsKey(FORMULA_PROCESS)) {
                    sb.append("\n=").append(Optional.ofNullable(cell.getUserObject(FORMULA_PROCESS)).orElseGet(() -> "null"));
                }
                sb.append("\n=").append(Optional.ofNullable(cell.getValue()).orElseGet(() -> "null"));
                if (cell.getUserObject().containsKey(FORMULA_SHOWSTYLE)) {
                    sb.append(Optional.ofNullable(cell.getUserObject(FORMULA_SHOWSTYLE)).orElseGet(() -> "null"));
                }
                logStr = sb.toString();
            } else {
                // With a log, resformula is appended directly after the formula on the first line,
                // then comes the value line, then pformulalog on a line of its own. A missing
                // pformulalog becomes empty, while other missing parts show the text null.
                logStr = Joiner.on("").join("=" + cell.getFormula(),
                        Optional.ofNullable(logDyn.getString("resformula")).orElseGet(() -> "null"),
                        "\n=" + Optional.ofNullable(cell.getValue()).orElseGet(() ->  "null"),
                        "\n" +  Optional.ofNullable(logDyn.getString("pformulalog")).orElseGet(() -> ""));
            }
            SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), SPREADKEY, Collections.singletonList(SpreadEasyInvoker.packedUpdateCellMap(cell.getRow(), cell.getCol(), logStr)));
        }
    }

    private String getJson() {
        return (String) this.getView().getFormShowParameter().getCustomParam("json");
    }

    /**
     * Only presence counts: an isChanged entry with any non-null value, even false, marks the cell
     * as changed.
     */
    private boolean isChanged(Cell cell) {
        return cell.getUserObject().get("isChanged") != null;
    }

    /**
     * F7 picking is not used in this view, so this handler does nothing.
     */
    @Override
    public void spreadF7Click(int r, int c) {

    }

    /**
     * Lookup is not used in this view, so this handler does nothing.
     */
    @Override
    public void spreadF7LookUpData(LookUpDataArgs args) {

    }

    @Override
    public SpreadManager getSpreadModel() {
        // The model is looked up in order: the field, then the page cache, then the opener's sm
        // parameter. The raw JSON from sm is stored in the page cache, so later plugin instances
        // for this page skip the parameter.
        if (spreadManager == null) {
            String cacheModel = getPageCache().getBigObject(KEY_SPREAD_MODEL);
            if (cacheModel == null) {
                cacheModel = (String) this.getView().getFormShowParameter().getCustomParam("sm");
                spreadManager = JsonSerializerUtil.toSpreadManager(cacheModel);
                getPageCache().putBigObject(KEY_SPREAD_MODEL, cacheModel);
            } else {
                spreadManager = JsonSerializerUtil.toSpreadManager(cacheModel);
            }
        }
        return spreadManager;
    }

    @Override
    public String toSerialSpreadModel(SpreadManager sm) {
        // Uses the base class byte serializer, while the page cache holds the JSON form.
        return toByteSerialized(sm);
    }

    @Override
    public void cacheSpreadModel(SpreadManager sm) {
        // A null model is not written to the page cache, but it still clears the field. The next
        // getSpreadModel then rebuilds the model from whatever the cache last held.
        if (sm != null) {
            getPageCache().putBigObject(KEY_SPREAD_MODEL, JsonSerializerUtil.toJson(sm));
        }
        this.spreadManager = sm;
    }

    /**
     * Nothing is done when a child form closes.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    }
}
