package standin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Jobs of area J7 (business rules, checks, investments, merge control, standing book) run through the start on
 * example/J7.json.
 */
class J7JobsTest {

    private static final String DATA = "example/J7.json";

    private static String start(String... args) throws Exception {
        return StartJobsTest.startOn(DATA, args);
    }

    @Test
    void everyScreenOfTheAreaOpens() throws Exception {
        LevelOneScreensTest.assertScreensOpen("src/test/resources/J7-screens.txt", DATA);
    }

    // J7-01
    @Test
    void ruleSearchFindsTheDraftScriptAndTheEditorSavesADraftOnlyWhenItParsesThenCommitsIt() throws Exception {
        String found = start("form", "bcm_bizruleentitretrieva", "kd.fi.bcm.formplugin.computing.BizRuleRetrievalPlugin", "--app", "cm",
                "--list", "bcm_bizruleentity", "--param", "KEY_MODEL_ID=1", "search:searchap=Nothing", "search:searchap=round",
                "select:80101", "op:donothing");
        // the deleted rule R03 is never listed; "round" is only in R02's draft script
        assertTrue(found.contains("rows:2[80100R01Copyopeningbalance,80101R02RoundaccountBS]"), found);
        assertTrue(found.contains("==search:searchap=Nothing[bcm_bizruleentitretrieva]billlistaprows:0[]"), found);
        assertTrue(found.contains("rows:1[80101R02RoundaccountBS]"), found);
        assertTrue(found.contains("\"formId\":\"bcm_bizruleentity\",\"showType\":\"MainNewTabPage\",\"caption\":\"业务规则-RoundaccountBS\""), found);

        String saved = start("form", "bcm_bizruleentity", "kd.fi.bcm.formplugin.computing.BizRuleEditPlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=\"1\"", "--param", "iscommon=false", "--pk", "80101",
                "custom:return_script_data_save=" + base64("round(v('Account.BS'), 4"),
                "custom:return_script_data_save=" + base64("round(v('Account.BS'), 4)"));
        assertTrue(saved.contains("第1行存在语法错误：括号、引号或注释未闭合。"), saved);
        assertTrue(saved.contains("\"opdescription\":\"“R02RoundaccountBS”，保存失败。\""), saved);
        // the draft (debug) changes, the running version (content) stays
        String update = after(saved, "store:updatebcm_bizruleentity{\"id\":80101");
        assertTrue(update.contains("\"debug\":\"round(v('Account.BS'),4)\"") && update.contains("\"content\":\"round(v('Account.BS'),2)\""), update);

        String committed = start("form", "bcm_bizruleentity", "kd.fi.bcm.formplugin.computing.BizRuleEditPlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=\"1\"", "--param", "iscommon=false", "--pk", "80101",
                "custom:return_script_data_commit=" + base64("round(v('Account.BS'), 4)"), "confirm:commitCallBack=yes");
        assertTrue(after(committed, "store:updatebcm_bizruleentity").contains("\"content\":\"round(v('Account.BS'),4)\""), committed);
        assertTrue(committed.contains("\"runstatus\":\"2\""), committed);
    }

    /** The printout from the first place of the text on (the whole printout when it isn't there). */
    private static String after(String out, String text) {
        return out.contains(text) ? out.substring(out.indexOf(text)) : out;
    }

    private static String base64(String text) {
        return java.util.Base64.getEncoder().encodeToString(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    // J7-02
    @Test
    void executionRecordsAreDeletedOnlyWhenSelectedAndConfirmedWithALogLineEach() throws Exception {
        String out = start("form", "bcm_brexecuteinfo", "kd.fi.bcm.formplugin.computing.BizRuleExecInfoPlugin", "--list",
                "bcm_brexecuteinfoentity", "--app", "cm", "--param", "modelid=\"1\"", "item:bar_delete", "select:80120,80121",
                "item:bar_delete", "confirm:action_delete=yes");
        assertTrue(out.contains("tip:请选择要删除的记录。"), out);
        assertTrue(out.contains("store:deletebcm_brexecuteinfoentity80120store:deletebcm_brexecuteinfoentity80121"), out);
        assertFalse(out.contains("deletebcm_brexecuteinfoentity80122"), out);
        assertTrue(out.contains("R01Copyopeningbalance,删除成功") && out.contains("R02RoundaccountBS,删除成功"), out);
    }

    // J7-03
    @Test
    void rulesAreAllocatedPerObjectProcessAndMomentAndAStoredCombinationIsRefused() throws Exception {
        String picked = start("form", "bcm_ruledistribute_f7", "kd.fi.bcm.formplugin.computing.BizRuleAllocationFormF7Plugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=1", "--param", "type=\"1\"", "--param", "seqMap={}", "--param", "ruleMap=[]", "click:add_one",
                "tree:treeviewap=80100", "click:add_one", "tree:treeviewap=80101", "click:add_one", "click:btn_confirm");
        assertTrue(picked.contains("tip:请选择一条规则。"), picked);
        assertTrue(picked.contains("returntoparent:[{\"id\":0,\"seq\":1,\"sort\":1,\"bizrulenumber\":\"R01\",\"bizrulename\":\"Copy\",\"bizruleid\":\"80100\"},"
                + "{\"id\":0,\"seq\":2,\"sort\":2,\"bizrulenumber\":\"R02\",\"bizrulename\":\"Round\",\"bizruleid\":\"80101\"}]"), picked);

        String rules = "return:bcm_ruledistribute_f7=rows:[{\"sort\":1,\"bizrulenumber\":\"R01\",\"bizrulename\":\"Copy\",\"bizruleid\":\"80100\"},"
                + "{\"sort\":2,\"bizrulenumber\":\"R02\",\"bizrulename\":\"Round\",\"bizruleid\":\"80101\"}]";
        String allocated = start("form", "bcm_ruledistribute", "kd.fi.bcm.formplugin.computing.BizRuleAllocationFormPlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=1", "--param", "isEdit=false", "item:btn_allocate", rules, "tree:temcatalogtree=80200",
                "tree:processcatalogtree=80022", "item:btn_allocate");
        assertTrue(allocated.contains("tip:待分配的记录不完整，没有勾选对象或执行方式或过程或规则包。"), allocated);
        String row = after(allocated, "insertbcm_bizruledistribution{");
        for (String part : new String[]{"\"object\":80200", "\"objecttype\":\"bcm_templateentity\"", "\"exectype\":\"3\"",
                "\"process\":80022", "\"model\":1", "\"seq\":1,\"bizrule\":80100", "\"seq\":2,\"bizrule\":80101"}) {
            assertTrue(row.contains(part), part + " in " + row);
        }

        String refused = start("form", "bcm_ruledistribute", "kd.fi.bcm.formplugin.computing.BizRuleAllocationFormPlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=1", "--param", "isEdit=false", rules, "tree:temcatalogtree=80201", "tree:processcatalogtree=80022",
                "item:btn_allocate");
        assertTrue(refused.contains("tip:对象T11、IRpt、模板打开，已存在分配记录。"), refused);
        assertFalse(refused.contains("insertbcm_bizruledistribution"), refused);
    }
}
