package kd.fi.bcm.formplugin.checkupchk;

import java.util.Collections;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.chkcheck.model.ChkFormulaModel;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.formula.model.FormulaPoolManager;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.SubPage;

/**
 * 校验公式-公式 (bcm_checkedformula): the formula page of the validation formula main page. The save
 * reaches it from the basic information page; it checks its formula (left side, comparison, right
 * side), puts it into the formula model under the fields of bcm_chkformulasetting and hands the model
 * to the main page, which stores it; a formula it refuses goes to the main page as the error message.
 * On closing and on adding a level it tells the main page whether its formula changed.
 */
public class CheckedFormulaPlugin extends AbstractBaseFormPlugin implements SubPage {

    private static final String MAIN_PAGE = "bcm_checkedmainpage";

    @Override
    public void dealMsg(CommandParam com) {
        if ("saveModel".equals(com.getOperation())) {
            String error = checkFormula();
            if (error == null) {
                putFormula((ChkFormulaModel) com.getParam().get(0));
                getModel().setDataChanged(false);
            } else {
                com.setParam(Collections.singletonList(error));
            }
            com.setSender("bcm_checkedformula");
            com.setReceiver(MAIN_PAGE);
            sendMsg(getView(), com);
        } else if ("closed".equals(com.getOperation()) || "addLevel".equals(com.getOperation())) {
            // A String tells the main page that the formula changed, so it asks whether to save.
            Object formula = getModel().getDataChanged() ? "isChanged" : com.getParam().get(0);
            String reply = "closed".equals(com.getOperation()) ? "closedConfirm" : "addlevelConfirm";
            sendMsg(getView(), new CommandParam("bcm_checkedformula", MAIN_PAGE, reply, formula));
        }
    }

    /**
     * The formula's check, as the formula import checks it: a left side always; a right side and a
     * comparison unless the left side is a condition (IF, AND, OR) that stands alone. Null when it
     * passes.
     */
    private String checkFormula() {
        if (StringUtils.isEmpty(getText("lformulatemp"))) {
            return ResManager.loadKDString("公式不能为空", "CheckedFormulaPlugin_0", "fi-bcm-formplugin");
        }
        if (isCondition(getText("lformulatemp"))) {
            return null;
        }
        if (StringUtils.isEmpty(getText("rformulatemp"))) {
            return ResManager.loadKDString("公式不能为空", "CheckedFormulaPlugin_0", "fi-bcm-formplugin");
        }
        if (StringUtils.isEmpty(getText("comparetype"))) {
            return ResManager.loadKDString("等式校验类型不能为空。", "CheckedFormulaPlugin_1", "fi-bcm-formplugin");
        }
        return null;
    }

    private boolean isCondition(String formula) {
        FormulaPoolManager poolMng = ChkCheckServiceHelper.getPoolMng(formula);
        return poolMng.pull("IF") != null || poolMng.pull("AND") != null || poolMng.pull("OR") != null;
    }

    /**
     * The formula into the model: the formulas as written (with their templates) and without the
     * template arguments, and the comparison; a condition keeps no right side nor comparison.
     */
    private void putFormula(ChkFormulaModel model) {
        String left = getText("lformulatemp").trim();
        boolean condition = isCondition(left);
        String right = condition ? "" : getText("rformulatemp").trim();
        model.put("lformulatemp", left);
        model.put("rformulatemp", right);
        model.put("comparetype", condition ? "" : getText("comparetype"));
        model.put("leftformula", ChkCheckServiceHelper.cutTmp(left));
        model.put("rightformula", ChkCheckServiceHelper.cutTmp(right));
    }

    private String getText(String field) {
        Object value = getModel().getValue(field);
        return value == null ? "" : value.toString();
    }
}
