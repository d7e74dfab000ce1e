package standin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Steps of area J7 jobs (J7-01 rule deletion, J7-24 ledger editor, J7-16 basic information page) run through the start on example/J7.json. */
class J7AuditJobsTest {

    private static final String DATA = "example/J7.json";

    /** The form id, plugin and options of a screen as src/test/resources/J7-screens.txt opens it, then the actions. */
    private static String startScreen(String formId, String... actions) throws Exception {
        for (String line : Files.readAllLines(Paths.get("src/test/resources/J7-screens.txt"), StandardCharsets.UTF_8)) {
            if (line.startsWith(formId + " ")) {
                List<String> args = new ArrayList<>(Arrays.asList(("form " + line).split(" ")));
                args.addAll(Arrays.asList(actions));
                return StartJobsTest.startOn(DATA, args.toArray(new String[0]));
            }
        }
        throw new AssertionError(formId + " is not in J7-screens.txt");
    }

    // J7-01
    @Test
    void deletingARuleClearsItsRecordsAndTakesItOutOfSharedAllocations() throws Exception {
        String out = StartJobsTest.startOn(DATA, "form", "bcm_bizrulelist", "kd.fi.bcm.formplugin.computing.BizRuleListPlugin", "--app", "cm",
                "--list", "bcm_bizrulealloprocess", "--param", "KEY_MODEL_ID=\"1\"", "tree:bizrulecatalog=80022", "item:bar_delete", "select:80110",
                "item:bar_delete", "confirm:deletebizrule_comfirm=yes");
        assertTrue(out.contains("==item:bar_delete[bcm_bizrulelist]tip:请选择要删除的业务规则。"), out);
        assertTrue(out.contains("confirmdeletebizrule_comfirm(YesNo):已选择1条，是否删除选择的数据？"), out);
        assertTrue(out.contains("store:deletebcm_bizruleentitybcm_bizruleentity{id=80100,"), out);
        assertTrue(out.contains("store:deletebcm_brexecuteinfoentity80120store:deletebcm_brexecuteinfoentity80122store:deletebcm_bizrulealloprocess80110"), out);
        // 80130 held R01 alone and goes; 80132 keeps R02's entry
        assertTrue(out.contains("store:deletebcm_bizruledistribution80130"), out);
        assertTrue(out.contains("store:updatebcm_bizruledistribution{\"id\":80132,") && out.contains("\"entryentity\":[{\"id\":80134,\"seq\":2,\"bizrule\":80101}]}"), out);
        assertFalse(out.contains("80121") || out.contains("deletebcm_bizrulealloprocess80112") || out.contains("deletebcm_bizruledistribution80132"), out);
    }

    // J7-24
    @Test
    void theLedgerEditorSavesNothingOnAnOrgWithAClosedPeriodOrASubmittedFlow() throws Exception {
        // the editor that the ledger page's update opens at ACT FY2024 M01
        String out = StartJobsTest.startOn(DATA, StartJobsTest.run("J7-24", 2));
        String save = "==child:bcm_standingbook_report:item:btn_save";
        // a report adjustment is stored on its source org
        assertTrue(out.contains("spread.updataValue:[[{\"r\":1,\"v\":\"A\",\"c\":0}]]" + save), out);
        assertTrue(out.contains("spread.updataValue:[[{\"r\":1,\"v\":\"A1\",\"c\":0}]]" + save), out);
        assertTrue(out.contains("[bcm_standingbook_report]tip:请输入数据。"), out);
        assertTrue(out.contains(save + "[bcm_standingbook_report]error:A：组织期间未开启或已关闭，无法修改数据。"), out);
        assertTrue(out.contains(save + "[bcm_standingbook_report]error:组织流程已提交，无法修改数据。==final"), out);
        assertFalse(out.contains("store:"), out);
    }

    // J7-16
    @Test
    void theBasicInformationPageAddsAMemberFieldPerMappedDimensionAndDropsTheLast() throws Exception {
        String out = startScreen("bcm_checkedbasicinfo", "item:bar_adddim", "return:dimension=ids:[15,80072]", "item:bar_deldim");
        // the pick list leaves out the dimensions the page has own fields for
        assertTrue(out.contains("\"filter\":\"[(model=1ANDnumbernotin[Entity,Currency,Year,Period,Process,Scenario])]\""), out);
        assertTrue(out.contains("\"userDefindSign\":\"mapdim\",\"showLabel\":true,\"columns\":2,\"items\":[{\"key\":\"mapdimaccount\",\"name\":\"Account\""), out);
        assertTrue(out.contains("{\"key\":\"mapdimaudittrail\",\"name\":\"Audittrail\""), out);
        assertTrue(out.contains("==final[bcm_checkedbasicinfo]fields:id=0,dimension=[15]"), out);
    }
}
