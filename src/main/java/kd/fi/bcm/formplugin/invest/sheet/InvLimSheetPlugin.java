package kd.fi.bcm.formplugin.invest.sheet;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.ItemClickEvent;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.formplugin.invest.AbstractMultiSheetPlugin;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;

/**
 * The equity elimination paper page (bcm_invlimsheet) that the paper list opens: the papers the list's
 * postman names, a tab each; the user edits a paper's cells and saves it (btn_save) into its record.
 */
public class InvLimSheetPlugin extends AbstractMultiSheetPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initReportTabEnv((AbstractReportPostman) deSerializedBytes((String) getFormCustomParam("reportpostman")));
        initBtnKeyShowStyle();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("btn_save".equals(evt.getItemKey())) {
            saveClick();
        }
    }

    /** The base class keeps the modified flag; a paper takes the posted values as they are. */
    @Override
    protected void beforeUpdateValues(NotifyEvent notifyEvent) {
    }

    /** The formulas of the sheet's cells leave the client, as after a formula edit, before it hands the sheet back. */
    @Override
    protected void removeSpreadClientFormula() {
        List<Map<String, Object>> formulas = new ArrayList<>();
        getEffectiveSheet().iteratorCells(cell -> {
            if (cell.hasFormula() && (!ConfigServiceHelper.getBoolParam(getModelId(), "isShowSheetExcelFormula")
                    || !TempFormulaUtil.checkIsOnlyExcel(cell.getFormula()))) {
                formulas.add(SpreadEasyInvoker.packedFormulaCellMap(cell.getRow(), cell.getCol(), null));
            }
        });
        SpreadClientInvoker.invokeSetFormulaMethod(getClientViewProxy(), getSpreadKey(), formulas);
    }

    @Override
    protected void doSave() {
        saveOp();
    }

    /** The user's save, told of its success; refused on a closed data period, as the base class's other saves are. */
    @Override
    protected void saveClick() {
        if (checkPeriod()) {
            return;
        }
        setNotifyFlag(true);
        doSave();
    }

    /** The page keeps no list of deleted rows. */
    @Override
    protected void clearDeleteListCache() {
    }
}
