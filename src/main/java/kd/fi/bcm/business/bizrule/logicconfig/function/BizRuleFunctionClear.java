package kd.fi.bcm.business.bizrule.logicconfig.function;

import kd.fi.bcm.business.bizrule.logicconfig.component.BizRuleComponent;

/**
 * A clearing rule logic: clear(log) empties the cells of the logic's scope when its condition holds.
 */
public class BizRuleFunctionClear extends BizRuleFunction {

    public BizRuleFunctionClear(String logicLog, String logicName, String logicNumber, BizRuleComponent condition,
            BizRuleComponent scope) {
        super(logicLog, logicName, logicNumber, condition, scope);
    }

    @Override
    public String generateJsScript() {
        return wrapLogic("clear(" + logArgument() + ");");
    }
}
