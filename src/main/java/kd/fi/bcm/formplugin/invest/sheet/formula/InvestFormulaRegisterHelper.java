package kd.fi.bcm.formplugin.invest.sheet.formula;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.business.model.formula.Formula;
import kd.fi.bcm.formplugin.intergration.formula.validate.FormulaTicketer;

/**
 * The formulas that the report and sheet formula panels offer, and what their guides are handed.
 */
public class InvestFormulaRegisterHelper {

    private InvestFormulaRegisterHelper() {
    }

    /**
     * The registered formulas shown in the report's fx panel (number, name, catalog, description),
     * as a new list the caller may change.
     */
    public static List<Map<String, String>> getRptShowFxPlanelFormulaList() {
        return FormulaConfig.getInstance().getFormulaList();
    }

    /**
     * The ticketer of the exchange rate formula of the model: its parameters, and the model's
     * currency members that its source and target currencies are chosen from.
     */
    public static FormulaTicketer<DynamicObject> buildExcRateTicketer(Formula formula, long modelId) {
        FormulaTicketer<DynamicObject> ticketer = new FormulaTicketer<>(formula.getNumber(), modelId, formula.getParam());
        for (DynamicObject currency : QueryServiceHelper.query("bcm_currencymembertree", "id,number,name",
                new QFilter[]{new QFilter("model", "=", modelId)}, "dseq")) {
            ticketer.addItem(currency);
        }
        return ticketer;
    }
}
