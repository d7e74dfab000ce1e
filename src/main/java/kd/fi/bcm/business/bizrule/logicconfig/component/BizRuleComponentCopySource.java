package kd.fi.bcm.business.bizrule.logicconfig.component;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

/**
 * Where a copying rule logic takes its data from: a source member per dimension, in their order. In the script they
 * are the members "Dimension.Member" as v(...) names them, each a quoted string, joined by ", ".
 */
public class BizRuleComponentCopySource extends BizRuleComponent {

    private final Map<String, String> dimensionToMember;

    public BizRuleComponentCopySource(Map<String, String> dimensionToMember) {
        this.dimensionToMember = dimensionToMember == null ? new LinkedHashMap<>() : dimensionToMember;
    }

    @Override
    public String generateJsScript() {
        StringJoiner members = new StringJoiner(", ");
        dimensionToMember.forEach((dimension, member) -> members.add(quote(dimension + "." + member)));
        return members.toString();
    }
}
