package kd.fi.bcm.formplugin.computing;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.bizrule.BizRuleUtil;

/**
 * Builds the script of a configured business rule (bcm_bizruleentityconfig) from its logic entries, in the
 * form the rule import writes: a header comment, then the script (logic_js) of each entry; more than one
 * entry is wrapped in beginBatch()/endBatch().
 */
public class BizRuleConfigFormulaHelper {

    private static final String LINE_SP = System.lineSeparator();

    private BizRuleConfigFormulaHelper() {
    }

    /**
     * The script statement of one formula of a configured calculation: the formula's function calls written as the
     * script's functions (V(...) as v(...), ROUND as round, ...: a call whose name matches a rule function but for
     * case), quoted texts and everything else as they are; trimmed, without a closing ";".
     */
    public static String getJsFormula(String formula) {
        if (formula == null) {
            return "";
        }
        StringBuilder js = new StringBuilder(formula.length());
        int i = 0;
        while (i < formula.length()) {
            char c = formula.charAt(i);
            if (c == '"' || c == '\'') {
                int end = formula.indexOf(c, i + 1);
                end = end < 0 ? formula.length() : end + 1;
                js.append(formula, i, end);
                i = end;
            } else if (Character.isJavaIdentifierStart(c)) {
                int end = i;
                while (end < formula.length() && Character.isJavaIdentifierPart(formula.charAt(end))) {
                    end++;
                }
                String word = formula.substring(i, end);
                int next = end;
                while (next < formula.length() && formula.charAt(next) == ' ') {
                    next++;
                }
                if (next < formula.length() && formula.charAt(next) == '(') {
                    for (String key : BizRuleUtil.getRuleKeys()) {
                        if (key.equalsIgnoreCase(word)) {
                            word = key;
                            break;
                        }
                    }
                }
                js.append(word);
                i = end;
            } else {
                js.append(c);
                i++;
            }
        }
        return js.toString().trim();
    }

    public static String buildScript(DynamicObject bizRule) {
        StringBuilder sb = new StringBuilder();
        sb.append("/**").append(LINE_SP)
                .append(" * ").append(ResManager.loadKDString("配置规则编码 ", "BizRuleImportHelper_24", "fi-bcm-formplugin", new Object[0]))
                .append(bizRule.getString("number"));
        sb.append(LINE_SP).append(" * ").append(ResManager.loadKDString("配置规则名称 ", "BizRuleImportHelper_25", "fi-bcm-formplugin", new Object[0]))
                .append(bizRule.getString("name"));
        sb.append(LINE_SP).append(" * ").append(ResManager.loadKDString("分配过程 ", "BizRuleImportHelper_26", "fi-bcm-formplugin", new Object[0]))
                .append(bizRule.getString("alloprocessname"));
        sb.append(LINE_SP).append(" * ").append(ResManager.loadKDString("说明 ", "BizRuleImportHelper_27", "fi-bcm-formplugin", new Object[0]))
                .append(bizRule.getString("description")).append(LINE_SP).append(" */").append(LINE_SP).append(LINE_SP);
        DynamicObjectCollection entries = bizRule.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entries) {
            sb.append(entry.get("logic_js")).append(LINE_SP).append(LINE_SP);
        }
        String script = sb.toString();
        if (entries.size() > 1) {
            script = "beginBatch();\r\n" + script + "\r\nendBatch();";
        }
        return script;
    }
}
