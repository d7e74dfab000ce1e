package kd.fi.bcm.business.bizrule.logicconfig.component;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import kd.fi.bcm.business.bizrule.BizRuleUtil;
import kd.fi.bcm.business.bizrule.logicconfig.expression.BizRuleScope;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * The member scope of a configured rule logic in a model. Stored (logic_scope) as
 * "dimension|included members|excluded members|dimension id" a dimension, joined by ";": the first three fields are
 * what the rule export reads back, the dimension's id in the model closes each entry. In the script it is the member
 * list of a fix(...): "Dimension.Member" a member, "Dimension.Member.Function" a range (the function word of the
 * range code), an excluded one led by "!".
 */
public class BizRuleComponentScope extends BizRuleComponent {

    private final List<BizRuleScope> scopes;
    private final long modelId;

    public BizRuleComponentScope(List<BizRuleScope> scopes, long modelId) {
        this.scopes = scopes == null ? new ArrayList<>() : scopes;
        this.modelId = modelId;
    }

    @Override
    public String generateJsScript() {
        StringJoiner members = new StringJoiner(",");
        for (BizRuleScope scope : scopes) {
            addMembers(members, scope.getDimension(), scope.getIncludeNumber(), "");
            addMembers(members, scope.getDimension(), scope.getExcludeNumber(), "!");
        }
        return members.toString();
    }

    private static void addMembers(StringJoiner members, String dimension, String numbers, String prefix) {
        if (numbers == null || numbers.trim().isEmpty()) {
            return;
        }
        for (String number : numbers.split(",")) {
            String[] memberAndRange = number.trim().split("@");
            String member = dimension + "." + memberAndRange[0];
            if (memberAndRange.length == 2) {
                member += "." + BizRuleUtil.getFunctionNameByScope(Integer.parseInt(memberAndRange[1]));
            }
            members.add(prefix + member);
        }
    }

    @Override
    public String toString() {
        StringJoiner text = new StringJoiner(";");
        for (BizRuleScope scope : scopes) {
            Long dimensionId = MemberReader.getDimensionIdByNum(modelId, scope.getDimension());
            text.add(scope.getDimension() + "|" + nullToEmpty(scope.getIncludeNumber()) + "|"
                    + nullToEmpty(scope.getExcludeNumber()) + "|" + (dimensionId == null ? 0L : dimensionId));
        }
        return text.toString();
    }

    private static String nullToEmpty(String text) {
        return text == null ? "" : text;
    }
}
