package kd.fi.bcm.business.bizrule.logicconfig.function;

/**
 * The calculation of a computing rule logic: its configured expression and the script statements translated from it
 * (v(...) references), which are its script.
 */
public class BizRuleFunctionV extends BizRuleFunction {

    private final String expression;
    private final String jsScript;

    public BizRuleFunctionV(String expression, String jsScript) {
        this.expression = expression;
        this.jsScript = jsScript;
    }

    @Override
    public String generateJsScript() {
        return jsScript == null ? "" : jsScript;
    }
}
