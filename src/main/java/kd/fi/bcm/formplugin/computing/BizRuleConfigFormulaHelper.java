package kd.fi.bcm.formplugin.computing;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;

/**
 * Builds the script of a configured business rule (bcm_bizruleentityconfig) from its logic entries, in the
 * form the rule import writes: a header comment, then the script (logic_js) of each entry; more than one
 * entry is wrapped in beginBatch()/endBatch().
 */
public class BizRuleConfigFormulaHelper {

    private static final String LINE_SP = System.lineSeparator();

    private BizRuleConfigFormulaHelper() {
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
