package kd.fi.bcm.business.bizrule.logicconfig.function;

import kd.fi.bcm.business.bizrule.logicconfig.component.BizRuleComponent;
import kd.fi.bcm.common.enums.rule.OutputLogEnum;

/**
 * A function of a configured rule logic. The logic's own functions (runs, copy, clear) carry the logic's number, name,
 * log flag, condition and scope, and write the logic as
 * <pre>
 * // number name
 * fix("scope members", function () {
 *     if (condition) {
 *         call
 *     }
 * });
 * </pre>
 * leaving out the fix when the scope names no member and the if when there is no condition; the call ends with the
 * log flag (true when the logic writes its log).
 */
public abstract class BizRuleFunction extends BizRuleComponent {

    private static final String INDENT = "    ";

    private final String logicLog;
    private final String logicName;
    private final String logicNumber;
    private final BizRuleComponent condition;
    private final BizRuleComponent scope;

    /** A function used inside a logic (no logic of its own). */
    protected BizRuleFunction() {
        this(null, null, null, null, null);
    }

    protected BizRuleFunction(String logicLog, String logicName, String logicNumber, BizRuleComponent condition,
            BizRuleComponent scope) {
        this.logicLog = logicLog;
        this.logicName = logicName;
        this.logicNumber = logicNumber;
        this.condition = condition;
        this.scope = scope;
    }

    /** Whether the logic writes its log, as the script's argument. */
    protected String logArgument() {
        return String.valueOf(OutputLogEnum.YES.getType().equals(logicLog));
    }

    /** The logic's script around the call. */
    protected String wrapLogic(String call) {
        String body = call;
        String conditionJs = condition == null ? "" : condition.generateJsScript();
        if (!conditionJs.isEmpty()) {
            body = "if (" + conditionJs + ") {" + System.lineSeparator() + indent(body) + System.lineSeparator() + "}";
        }
        String scopeJs = scope == null ? "" : scope.generateJsScript();
        if (!scopeJs.isEmpty()) {
            body = "fix(" + quote(scopeJs) + ", function () {" + System.lineSeparator() + indent(body)
                    + System.lineSeparator() + "});";
        }
        return "// " + logicNumber + " " + logicName + System.lineSeparator() + body;
    }

    protected static String indent(String text) {
        return INDENT + text.replace(System.lineSeparator(), System.lineSeparator() + INDENT);
    }
}
