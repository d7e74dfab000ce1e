package standin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Jobs of area J6 (templates, paper templates, working papers, analytics) run through the start on example/J6.json. */
class J6JobsTest {

    private static final String DATA = "example/J6.json";

    private static String start(String... args) throws Exception {
        return StartJobsTest.startOn(DATA, args);
    }

    @Test
    void everyScreenOfTheAreaOpens() throws Exception {
        LevelOneScreensTest.assertScreensOpen("src/test/resources/J6-screens.txt", DATA);
    }

    @Test
    void templateOrderPopupSavesTheNewSequenceOnEveryVersionAndRefusesAnEmptyModel() throws Exception {
        String empty = start("form", "bcm_template_order_popup", "kd.fi.bcm.formplugin.template.TemplateListOrderPopupPlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=\"5601\"", "click:btnok");
        assertTrue(empty.contains("tip:没有任何数据，不需要保存。"), empty);

        String out = start("form", "bcm_template_order_popup", "kd.fi.bcm.formplugin.template.TemplateListOrderPopupPlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=\"1\"", "click:btn_desc", "click:btnok");
        // the disabled T03 is listed too; T01 shows once (its latest version) and both its versions get the sequence
        assertTrue(out.contains("updatebcm_templateentity{\"id\":59620,") && out.contains("\"sequence\":1,"), out);
        assertTrue(out.matches("(?s).*updatebcm_templateentity\\{\"id\":59610,[^}]*\"sequence\":2,.*"), out);
        assertTrue(out.matches("(?s).*updatebcm_templateentity\\{\"id\":3000000059600,[^}]*\"sequence\":3,.*"), out);
        assertTrue(out.matches("(?s).*updatebcm_templateentity\\{\"id\":3000000059630,[^}]*\"sequence\":3,.*"), out);
        assertTrue(out.contains("\"opdescription\":\"报表模板排序保存成功\""), out);
    }

    @Test
    void cycleTableTakesTheNextSiblingSequenceRefusesATakenNumberAndLocksTheScenarioOnceTemplatesAreAssigned() throws Exception {
        String out = start("form", "bcm_cycletable", "kd.fi.bcm.formplugin.template.CycleTableEditPlugin", "--app", "cm",
                "--param", "model=\"1\"", "--param", "parent=59700", "set:number=CT01", "set:name=Quarter", "op:save",
                "set:number=CT02", "op:save");
        assertTrue(out.contains("tip:“编码”已存在。[bcm_cycletable]operationsave:cancelled"), out);
        assertTrue(out.contains("insertbcm_cycletable{") && out.contains("\"number\":\"CT02\",\"name\":\"Quarter\"")
                && out.contains("\"sequence\":2,") && out.contains("\"model\":1,\"parent\":59700}"), out);

        String assigned = start("form", "bcm_cycletable", "kd.fi.bcm.formplugin.template.CycleTableEditPlugin", "--app", "cm",
                "--param", "model=\"1\"", "--pk", "59701");
        assertTrue(assigned.contains("disable:scenario"), assigned);
    }

    @Test
    void newTemplateVersionIsRefusedForATakenNumberAndAnEarlierDateThenClonedAndTheOpenPreviousVersionClosed() throws Exception {
        String out = start("form", "bcm_tplversion", "kd.fi.bcm.formplugin.template.version.TplVersionEditPlugin", "--app", "cm",
                "--param", "style=\"new\"", "--param", "group=3000000059600", "set:versionnum=V2.0", "item:btn_createandopen",
                "set:versionnum=V3.0", "set:effectivedate=2024-05-01", "item:btn_createandopen",
                "set:effectivedate=2024-08-01", "item:btn_createandopen");
        assertTrue(out.contains("error:当前版本已被创建，请检查。"), out);
        assertTrue(out.contains("error:生效日期必须晚于上一版本的生效/失效日期。"), out);
        assertTrue(out.contains("returntoparent:3000000059631"), out);
        assertTrue(out.contains("insertbcm_templateentity{\"id\":3000000059631,") && out.contains("\"versionnumber\":3.0,\"effectivedate\":\"2024-08-0100:00:00\""), out);
        assertTrue(out.matches("(?s).*updatebcm_templateentity\\{\"id\":3000000059630,[^}]*\"expiringdate\":\"2024-07-3100:00:00\".*"), out);
    }

    @Test
    void workPaperTemplatesAreEnabledOnlyOnceCopiedAsDisabledNewGroupsAndDeletedOnlyWhenDisabled() throws Exception {
        String out = start("form", "bcm_workpapertemplatelist", "kd.fi.bcm.formplugin.workingpaper.WorkPaperTemplateListPlugin", "--app", "cm",
                "--list", "bcm_templateentity", "item:btn_enable", "select:59650,59660", "item:btn_enable", "select:59650", "item:btn_copy");
        assertTrue(out.contains("error:请选择具体行。"), out);
        assertTrue(out.contains("：成功1条，失败1条。|工作底稿模板“W01Fixedassetspaper”已是启用状态。"), out);
        assertTrue(out.matches("(?s).*updatebcm_templateentity\\{\"id\":59660,[^}]*\"status\":\"1\".*"), out);
        assertTrue(out.contains("\"number\":\"W01copy\",\"name\":\"Fixedassetspapercopy\""), out);

        String delete = start("form", "bcm_workpapertemplatelist", "kd.fi.bcm.formplugin.workingpaper.WorkPaperTemplateListPlugin", "--app", "cm",
                "--list", "bcm_templateentity", "select:59650,59660", "item:btn_delete", "select:59660", "item:btn_delete",
                "confirm:deletetemplate=yes");
        assertTrue(delete.contains("tip:启用状态的工作底稿模板不允许被删除，只允许删除禁用状态的工作底稿。"), delete);
        assertTrue(delete.contains("store:deletebcm_templateentity59660"), delete);
        assertFalse(delete.contains("deletebcm_templateentity59650"), delete);
    }
}
