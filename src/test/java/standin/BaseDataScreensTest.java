/*
 * Opens six screens through StartJobsTest.start and checks their transcripts after scripted steps:
 * the query login, dimension mapping select, data source catalog, data lock stages and the rule
 * editor. A last test opens every screen listed in base-screens.txt on example/data.json and
 * gathers all failures into one assertion.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.StartJobsTest.start;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Five screens, each opened through the start on the example data with an action; and every screen of
 * base-screens.txt opening as the file gives it (form id, plugin class, options).
 */
class BaseDataScreensTest {

    @Test
    void queryLoginAcceptsOnlyTodaysDatePassword() throws Exception {
        Date now = new Date();
        // The expected password is the day and month as four digits, then @, then the four-digit
        // year, all taken from the same moment.
        String today = new SimpleDateFormat("ddMM").format(now) + "@" + new SimpleDateFormat("yyyy").format(now);
        String out = start("form", "bcm_query_checklogin", "kd.fi.bcm.formplugin.dataquery.LoginPlugin",
                "set:password=0101@2000", "click:btn_confirm", "set:password=" + today, "click:btn_confirm");
        assertTrue(out.contains("==click:btn_confirm[bcm_query_checklogin]tip:校验不通过。"), out);
        assertTrue(out.contains("returntoparent:{\"status\":\"ok\"}"), out);
        // The refusal tip must come before the return, so the wrong password is rejected before
        // today's is accepted.
        assertTrue(out.indexOf("tip:") < out.indexOf("returntoparent"), out);
    }

    @Test
    void dimensionMappingSelectListsTheModelsMappingsAndReturnsThePickedOne() throws Exception {
        String out = start("form", "bcm_dimensionmapselect", "kd.fi.bcm.formplugin.intergration.DimensionMappingSelectPlugin",
                "--param", "modelId=1L", "--param", "datasource=\"1\"", "click:btn_ok", "row:entryentity=1", "click:btn_ok");
        assertTrue(out.contains("datasourcetext:星瀚核算"), out);
        assertTrue(out.contains("entryentity:3rows"
                + "[0]{\"id\":5102,\"seq\":1,\"markcode\":\"M01\",\"owndim\":\"Entity\",\"otherdim\":\"核算维度：Customer\"}"
                + "[1]{\"id\":5101,\"seq\":2,\"markcode\":\"M02\",\"owndim\":\"Account\",\"otherdim\":\"组织\"}"
                + "[2]{\"id\":5105,\"seq\":3,\"markcode\":\"M04\",\"owndim\":\"Period\",\"otherdim\":\"期间\"}"), out);
        assertTrue(out.contains("tip:请选择要导出的映射。"), out);
        // The label joins mark code, own dimension, an arrow and the other dimension: M02, Account
        // and the org text of row 5101.
        assertTrue(out.contains("returntoparent:[{\"p1\":5101,\"p2\":\"M02Account<-组织\"}]"), out);

        // Data source 2 lists the formula mapping M03 and not M01, so row index 0 returns 5104.
        String formulas = start("form", "bcm_dimensionmapselect", "kd.fi.bcm.formplugin.intergration.DimensionMappingSelectPlugin",
                "--param", "modelId=1L", "--param", "datasource=\"2\"", "row:entryentity=0", "click:btn_ok");
        assertTrue(formulas.contains("datasourcetext:星瀚内部交易对账"), formulas);
        assertTrue(formulas.contains("returntoparent:[{\"p1\":5104,\"p2\":\"M03Account<-Account.A01+Account.A02\"}]"), formulas);
        assertFalse(formulas.contains("\"M01\""), formulas);
    }

    @Test
    void dataSourceCatalogNumbersANewGroupUnderItsParent() throws Exception {
        String out = start("form", "bcm_datasourcecatalog", "kd.fi.bcm.formplugin.intergration.scheme.DataSourceCatalogEditPlugin",
                "--param", "parent=5301", "set:number=ERP", "set:name=ERP", "op:save");
        assertTrue(out.contains("parenttext=\"Datasources\""), out);
        assertTrue(out.contains("returntoparent:[100000]"), out);
        // Under parent 5301 the new group gets level 2, long number DS!ERP and sequence 4. Under
        // 5302 the next test expects level 3, DS!ISC!GL and sequence 2.
        assertTrue(out.contains("store:insertbcm_datasourcecatalog{\"id\":100000,\"parenttext\":\"Datasources\",\"number\":\"ERP\",\"name\":\"ERP\",\"level\":2,\"longnumber\":\"DS!ERP\",\"sequence\":\"4\",\"parent\":5301}"), out);
        assertTrue(out.contains("\"opdescription\":\"ERP保存成功\""), out);

        String deeper = start("form", "bcm_datasourcecatalog", "kd.fi.bcm.formplugin.intergration.scheme.DataSourceCatalogEditPlugin",
                "--param", "parent=5302", "set:number=GL", "set:name=Ledger", "op:save");
        assertTrue(deeper.contains("\"level\":3,\"longnumber\":\"DS!ISC!GL\",\"sequence\":\"2\",\"parent\":5302}"), deeper);
    }

    @Test
    void sceneStageSaveRefusesABadNumberAndATakenStage() throws Exception {
        // Three saves in turn: _S3 is refused for its number, S3 at stage 1 is refused because the
        // Actual scenario already has stage 1, and stage 3 saves as id 100000.
        String out = start("form", "bcm_datalockscene", "kd.fi.bcm.formplugin.dimension.datalock.SceneEnableStageEdit",
                "--param", "KEY_MODEL_ID=1", "set:number=_S3", "set:name=Stage3", "set:scenario=201", "set:stage=1",
                "op:save", "set:number=S3", "op:save", "set:stage=3", "op:save");
        assertTrue(out.contains("==op:save[bcm_datalockscene]tip:编码不可包含"), out);
        assertTrue(out.contains("==set:number=S3[bcm_datalockscene]valuenumber:\"S3\"==op:save[bcm_datalockscene]tip:Actual情景已存在1阶段。"
                + "[bcm_datalockscene]operationsave:cancelled"), out);
        assertTrue(out.contains("store:insertbcm_datalockscene{\"id\":100000,\"stage\":3,\"number\":\"S3\",\"name\":\"Stage3\",\"model\":1,\"scenario\":201}"), out);

        String edit = start("form", "bcm_datalockscene", "kd.fi.bcm.formplugin.dimension.datalock.SceneEnableStageEdit",
                "--pk", "5701", "op:save", "set:number=s2", "op:save");
        assertTrue(edit.contains("==op:save[bcm_datalockscene]operationsave:done[5701]"), edit);
        assertTrue(edit.contains("tip:“编码”不能重复。"), edit);
    }

    @Test
    void ruleEditorFindsTheChatRuleModelAndAnswersTheDebugRun() throws Exception {
        // The return: steps answer the debugRule callback with OK and then CANCEL.
        String out = start("form", "bcm_ruleeditor", "kd.fi.bcm.formplugin.test.RuleEditorForm",
                "return:debugRule=\"OK\"", "return:debugRule=\"CANCEL\"");
        assertTrue(out.contains("customcontrolapdata:{\"model\":{\"id\":\"5601\",\"number\":\"AIM\",\"name\":\"AIrules\"}}"), out);
        // Each reply carries a type of debugRule followed by 32 hex digits. OK also gives the
        // completion message and an empty data object, and CANCEL gives no data.
        assertTrue(out.matches(".*==return:debugRule=\"OK\"\\[bcm_ruleeditor\\]success:执行已完成。"
                + "\\[bcm_ruleeditor\\]customcontrolapdata:\\{\"type\":\"debugRule[0-9a-f]{32}\",\"data\":\\{}}"
                + "==return:debugRule=\"CANCEL\"\\[bcm_ruleeditor\\]customcontrolapdata:\\{\"type\":\"debugRule[0-9a-f]{32}\"}==final.*"), out);
    }

    @Test
    void everyBaseScreenOpens() throws Exception {
        assertScreensOpen("src/test/resources/base-screens.txt", "example/data.json");
    }

    /** Opens every screen of the list (a line each: form id, plugin class(es), options) on the data file. */
    static void assertScreensOpen(String list, String data) throws Exception {
        List<String> failed = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of(list), StandardCharsets.UTF_8)) {
            // Blank lines and lines starting with # are skipped.
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            // Prefixing form turns a line into the arguments of a start call. For example, bcm_x P
            // --app cm becomes form, bcm_x, P, --app, cm.
            String[] tokens = line.trim().split("\\s+");
            String[] args = new String[tokens.length + 1];
            args[0] = "form";
            System.arraycopy(tokens, 0, args, 1, tokens.length);
            try {
                String out = StartJobsTest.startOn(data, args);
                // A screen counts as opened only if its output starts with ==open followed by its
                // form id and also reaches ==final.
                if (!out.startsWith("==open" + tokens[0]) || !out.contains("==final")) {
                    failed.add(line + " -> " + out);
                }
            } catch (Throwable e) {
                failed.add(line + " -> " + e);
            }
        }
        assertTrue(failed.isEmpty(), String.join("\n", failed));
    }
}
