package kd.fi.bcm.business.bizrule.logicconfig.function;

import kd.fi.bcm.business.bizrule.logicconfig.component.BizRuleComponent;

/**
 * A copying rule logic: copy([source members], log) fills the cells of the logic's scope from the cells with the
 * source members in their place, when its condition holds.
 */
public class BizRuleFunctionCopy extends BizRuleFunction {

    private final BizRuleComponent copySource;

    public BizRuleFunctionCopy(String logicLog, String logicName, String logicNumber, BizRuleComponent condition,
            BizRuleComponent scope, BizRuleComponent copySource) {
        super(logicLog, logicName, logicNumber, condition, scope);
        this.copySource = copySource;
    }

    @Override
    public String generateJsScript() {
        return wrapLogic("copy([" + copySource.generateJsScript() + "], " + logArgument() + ");");
    }
}
