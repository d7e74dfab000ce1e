package kd.fi.bcm.business.bizrule.logicconfig.component;

/**
 * A part of one logic of a configured business rule (an entry of bcm_bizruleentityconfig): its condition, its member
 * scope, its copy source, or the function the logic runs. Each writes its piece of the rule script.
 */
public abstract class BizRuleComponent {

    /** The piece of the rule script this part stands for; empty when the part holds nothing. */
    public abstract String generateJsScript();

    /** The text as a double-quoted script string. */
    protected static String quote(String text) {
        String value = text == null ? "" : text;
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
