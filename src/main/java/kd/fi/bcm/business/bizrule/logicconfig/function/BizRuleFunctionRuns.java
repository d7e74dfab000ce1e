package kd.fi.bcm.business.bizrule.logicconfig.function;

import kd.fi.bcm.business.bizrule.logicconfig.component.BizRuleComponent;

/**
 * A computing rule logic: its calculation run as runs(function () { ... }, log) on the logic's scope when its
 * condition holds.
 */
public class BizRuleFunctionRuns extends BizRuleFunction {

    private final BizRuleFunction calculation;

    public BizRuleFunctionRuns(String logicLog, String logicName, String logicNumber, BizRuleComponent condition,
            BizRuleComponent scope, BizRuleFunction calculation) {
        super(logicLog, logicName, logicNumber, condition, scope);
        this.calculation = calculation;
    }

    @Override
    public String generateJsScript() {
        return wrapLogic("runs(function () {" + System.lineSeparator() + indent(calculation.generateJsScript())
                + System.lineSeparator() + "}, " + logArgument() + ");");
    }
}
