package kd.fi.bcm.formplugin.adjust;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.model.formula.Formula;
import kd.fi.bcm.business.util.ResourcesLoaderUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

/**
 * The formulas an adjustment template's spread offers its cells, as the client registers them.
 */
public class AdjustFormulaRegisterHelper {

    /** The formulas of adjustment templates (as the template editor's formula picker offers them). */
    private static final List<String> FORMULAS = Arrays.asList("acct", "acctcf", "acctage", "v", "bn", "getjlentry", "excrate");

    private AdjustFormulaRegisterHelper() {
    }

    /**
     * One registration a formula of adjustment templates the formula library holds: its name, the
     * number of its arguments, its return type and its description with its parameters; V takes one
     * argument a dimension of the model, and its description lists the dimensions ("shortnumber:name").
     */
    public static List<Map<String, Object>> getRegisterFormulaList(long modelId) {
        List<Map<String, Object>> formulas = new ArrayList<>(FORMULAS.size());
        for (String number : FORMULAS) {
            Formula f = ResourcesLoaderUtil.getFormulaByNumber(number);
            if (f == null) {
                continue;
            }
            Map<String, Object> formula = new HashMap<>(8);
            formula.put(SpreadProperties.RegisterCustomFormulaMethod.FORMULANAME.k(), f.getNumber());
            formula.put(SpreadProperties.RegisterCustomFormulaMethod.ARGSNUM.k(), f.getParam().size());
            formula.put(SpreadProperties.RegisterCustomFormulaMethod.RETURENTYPE.k(), 1);
            Map<String, Object> description = new HashMap<>(4);
            description.put(SpreadProperties.RegisterCustomFormulaMethod.DESCRIPTION.k(), f.getName());
            description.put(SpreadProperties.RegisterCustomFormulaMethod.PARAMETERS.k(), f.getParam());
            if ("v".equalsIgnoreCase(f.getNumber())) {
                StringBuilder dims = new StringBuilder();
                int count = 0;
                for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "shortnumber,name",
                        new QFilter[]{new QFilter("model", "=", modelId)}, "dseq")) {
                    dims.append(dim.getString("shortnumber")).append(':').append(dim.getString("name")).append("  ");
                    count++;
                }
                formula.put(SpreadProperties.RegisterCustomFormulaMethod.ARGSNUM.k(), count);
                List<Map<String, String>> params = new ArrayList<>(1);
                params.add(MapInitHelper.ofMap(SpreadProperties.RegisterCustomFormulaMethod.NAME.k(),
                        ResManager.loadKDString("维度简码.维度成员编码,...", "AdjustFormulaRegisterHelper_0", "fi-bcm-formplugin")));
                description.put(SpreadProperties.RegisterCustomFormulaMethod.PARAMETERS.k(), params);
                description.put(SpreadProperties.RegisterCustomFormulaMethod.DESCRIPTION.k(), dims.toString());
            }
            formula.put(SpreadProperties.RegisterCustomFormulaMethod.DESCRIPTIONIFNO.k(), description);
            formulas.add(formula);
        }
        return formulas;
    }
}
