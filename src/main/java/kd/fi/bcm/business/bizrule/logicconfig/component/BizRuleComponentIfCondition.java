package kd.fi.bcm.business.bizrule.logicconfig.component;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import kd.fi.bcm.business.bizrule.logicconfig.expression.BizRuleIfCondition;
import kd.fi.bcm.common.enums.rule.CheckMethodEnum;
import kd.fi.bcm.common.enums.rule.LinkSymbolEnum;

/**
 * The conditions of a configured rule logic. Stored (logic_condition) as "[link|]dimension|type|method|value|prior"
 * a condition, joined by ";", the layout the rule export reads back: the link symbol's value when the condition has
 * one, the member entity of the dimension, the kind of condition, the method's value, the member number(s) and the
 * priority. In the script they are one test of the current members, joined by && / || in their order.
 */
public class BizRuleComponentIfCondition extends BizRuleComponent {

    private final List<BizRuleIfCondition> conditions;

    public BizRuleComponentIfCondition(List<BizRuleIfCondition> conditions) {
        this.conditions = conditions == null ? new ArrayList<>() : conditions;
    }

    @Override
    public String generateJsScript() {
        StringBuilder js = new StringBuilder();
        for (BizRuleIfCondition condition : conditions) {
            if (js.length() > 0) {
                js.append(condition.getLinkSymbol() == LinkSymbolEnum.OR ? " || " : " && ");
            }
            js.append(test(condition));
        }
        return js.toString();
    }

    private static String test(BizRuleIfCondition condition) {
        String member = "member(" + quote(condition.getDimension().getNumber()) + ")";
        CheckMethodEnum method = condition.getMethod();
        if (method == CheckMethodEnum.INCLUDE || method == CheckMethodEnum.NOT_INCLUDE) {
            StringJoiner list = new StringJoiner(", ", "[", "]");
            String content = condition.getContent();
            if (content != null && !content.trim().isEmpty()) {
                for (String number : content.split(",")) {
                    list.add(quote(number.trim()));
                }
            }
            return list + ".indexOf(" + member + (method == CheckMethodEnum.INCLUDE ? ") >= 0" : ") < 0");
        }
        return member + (method == CheckMethodEnum.NOT_EQUAL ? " != " : " == ") + quote(condition.getContent());
    }

    @Override
    public String toString() {
        StringJoiner text = new StringJoiner(";");
        for (BizRuleIfCondition condition : conditions) {
            StringJoiner one = new StringJoiner("|");
            if (condition.getLinkSymbol() != null) {
                one.add(condition.getLinkSymbol().getValue());
            }
            one.add(condition.getDimension().getMemberTreefrom());
            one.add(nullToEmpty(condition.getConditionNumber()));
            one.add(condition.getMethod().getValue());
            one.add(nullToEmpty(condition.getContent()));
            one.add(String.valueOf(condition.getPriority()));
            text.add(one.toString());
        }
        return text.toString();
    }

    private static String nullToEmpty(String text) {
        return text == null ? "" : text;
    }
}
