package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The reconciliation tasks of area J7 that the check pages start by class name (business.check.task.*), run through
 * the start on example/J7.json.
 */
class J7CheckTaskJobsTest {

    private static final String DATA = "example/J7.json";

    private static final String[] CHECK_ENTITY_AND_A = {"form", "bcm_checkmainpage", "kd.fi.bcm.formplugin.check.CheckMainPagePlugin",
            "--app", "cm", "--param", "KEY_MODEL_ID=1", "set:process=Rpt",
            "return:myorg=rows:[{\"a\":\"\",\"b\":\"\",\"number\":\"Entity\",\"name\":\"Entity\",\"id\":\"100\",\"scope\":\"10\",\"pid\":\"\"},"
                    + "{\"a\":\"\",\"b\":\"\",\"number\":\"A\",\"name\":\"A\",\"id\":\"3000000101\",\"scope\":\"10\",\"pid\":\"\"}]",
            "set:checktmp=80540", "item:toolbarap:btn_check"};

    // J7-13: importing templates (example/J7-checktmpl.xlsx, type "new"): CT7 is added in catalog EICA for ACT with its
    // check rows (debit A07 and A09 from two lines of the file, credit A08), CT2 exists already, catalog XX is not the
    // model's, A99 is no member of Account; CT7 has a new template's difference mode, so it opens from the list and saves;
    // confirm needs a scenario: ACT from the scenario dialog is saved in its scenario row and shown when it is reopened
    @Test
    void theTemplateImportAddsANewTemplateWithItsRowsAndRefusesAStoredOneAnUnknownCatalogAndMember() throws Exception {
        String out = StartJobsTest.startOn(DATA, StartJobsTest.run("J7-13", 7));
        assertTrue(out.contains("row6:模板分类编码“XX”不存在。") && out.contains("row5:数据已存在。"), out);
        assertTrue(out.contains("row7:维度“Account”中不存在编码为“A99”的成员。"), out);
        assertTrue(out.contains("import:4rows,3failed"), out);
        assertEquals(1, out.split("store:insertbcm_checktmpl").length - 1, out);
        String added = after(out, "store:insertbcm_checktmpl{");
        assertTrue(added.contains("\"number\":\"CT7\",\"name\":\"Interestcheck\"") && added.contains("\"model\":1,\"templatecatalog\":80311,\"scenario\":5000000201"), added);
        assertTrue(added.contains("\"seq\":1,\"dc\":\"1\",\"detailscope\":[{\"id\":5000000406,\"seq\":1,\"sign\":\"accounttree\",\"memberid\":1516,\"scope\":\"10\","
                + "\"dimension\":15},{\"id\":5000000407,\"seq\":2,\"sign\":\"accounttree\",\"memberid\":1518,"), added);
        assertTrue(added.contains("\"seq\":2,\"dc\":\"-1\",\"detailscope\":[{\"id\":5000000409,\"seq\":1,\"sign\":\"accounttree\",\"memberid\":1517,"), added);
        assertTrue(added.contains("\"checkconfig\":\"\",\"diffmode\":\"1\","), added);
        assertTrue(out.contains("number=\"CT7\",name=\"Interestcheck\",scenario=5000000201,templatecatalog=80311,isenable=false,islinkage=false,diffmode=\"1\",diffmethod=\"1\""), out);
        assertTrue(out.contains("[bcm_checktmpl]operationsave:done[5000000402]") && out.contains("store:updatebcm_checktmpl{\"id\":5000000402,"), out);
        assertTrue(out.contains("[bcm_checktmpl]error:“适用情景”不能为空。") && out.contains("[bcm_checktmpl]success:保存成功。"), out);
        assertTrue(out.contains("store:updatebcm_checktmpl{\"id\":5000000402,\"scenarios\":[{\"id\":5000000423,\"seq\":1,\"scenarioscope\":\"10\",\"isexcept\":\"0\",\"scenariomeb\":5000000201}]"), out);
        assertTrue(out.substring(out.lastIndexOf("==child:bcm_checktmpl:show")).contains("mulscenariotext=\"ACTActual\""), out);
    }

    // J7-14: the main page's check of merge nodes Entity and A with template CT6 (receivables A07 on the debit side,
    // payables A08 on the credit side); A has no template, Entity's detail orgs give two pairs from the cube
    @Test
    void theCheckRecordsEachPairOfDetailOrgsFromTheCubeAndNamesTheNodeWithoutTemplate() throws Exception {
        String out = StartJobsTest.startOn(DATA, CHECK_ENTITY_AND_A);
        assertTrue(out.contains("runjob:对账(kd.fi.bcm.business.check.task.ActionCheckTask)"), out);
        String ab = after(out, "store:insertbcm_checkrecord{\"id\":5000000402,");
        assertTrue(ab.contains("\"entrydebit\":100,\"entrycredit\":0") && ab.contains("\"entryorg\":103,\"entrymycompany\":103,\"entrycompany\":5825")
                && ab.contains("\"entrydebit\":0,\"entrycredit\":80") && ab.contains("\"entryorg\":102"), ab);
        assertTrue(ab.contains("\"number\":\"CT6-Entity-A1-B\"") && ab.contains("\"checktmpl\":80540,\"entity\":100,\"myentity\":103,\"oppositeentity\":102")
                && ab.contains("\"status\":\"1\",\"isautoelim\":\"1\""), ab);
        String ac = after(out, "store:insertbcm_checkrecord{\"id\":5000000405,");
        assertTrue(ac.contains("\"entrydebit\":60,\"entrycredit\":0") && ac.contains("\"entrydebit\":0,\"entrycredit\":60")
                && ac.contains("\"myentity\":103,\"oppositeentity\":104"), ac);
        assertEquals(2, out.split("store:insertbcm_checkrecord").length - 1, out);
        assertTrue(out.contains("如下组织没有分配已启用且适用当前有效期间的对账模板：A"), out);
    }

    // J7-14: "update report" on the new A1-B record and CR002 (template CT5, no accounts) checks again only the pair
    // A1-B of CT6: its unconfirmed record is made again, A1-C stays, CR002 is untouched
    @Test
    void updatingTheReportChecksOnlyTheSelectedPairsAgain() throws Exception {
        String[] args = new String[CHECK_ENTITY_AND_A.length + 2];
        System.arraycopy(CHECK_ENTITY_AND_A, 0, args, 0, CHECK_ENTITY_AND_A.length);
        args[CHECK_ENTITY_AND_A.length] = "select:5000000402,80522";
        args[CHECK_ENTITY_AND_A.length + 1] = "item:toolbarap:btn_updatereport";
        String out = StartJobsTest.startOn(DATA, args);
        assertTrue(out.contains("runjob:更新报告(kd.fi.bcm.business.check.task.BatchUpdateCheckTask)"), out);
        assertTrue(out.contains("store:deletebcm_checkrecord5000000402"), out);
        assertFalse(out.contains("store:deletebcm_checkrecord5000000405") || out.contains("store:deletebcm_checkrecord80522"), out);
        String again = after(out, "store:insertbcm_checkrecord{\"id\":5000000409,");
        assertTrue(again.contains("\"myentity\":103,\"oppositeentity\":102") && again.contains("\"entrydebit\":100"), again);
        assertEquals(3, out.split("store:insertbcm_checkrecord").length - 1, out);
        assertTrue(out.contains("message:更新报告任务已执行完成。"), out);
    }

    // J7-14: the detail report of the record A1-B the check makes, opened from the main page (its tab refreshed)
    @Test
    void theDetailReportOfARecordTheCheckMadeSplitsItsSidesAndTotalsItsDifference() throws Exception {
        String[] args = new String[CHECK_ENTITY_AND_A.length + 3];
        System.arraycopy(CHECK_ENTITY_AND_A, 0, args, 0, CHECK_ENTITY_AND_A.length);
        args[CHECK_ENTITY_AND_A.length] = "select:5000000402";
        args[CHECK_ENTITY_AND_A.length + 1] = "item:toolbarap:detail_report";
        args[CHECK_ENTITY_AND_A.length + 2] = "child:bcm_checkdetail:item:toolbarap:btn_refresh";
        String out = StartJobsTest.startOn(DATA, args);
        String detail = out.substring(out.indexOf("==child:bcm_checkdetail:item:toolbarap:btn_refresh"));
        // A1's debit 100 on the own side, B's credit 80 on the other, difference -20: the record's subtotal and the total
        assertTrue(detail.contains("{\"r\":2,\"v\":\"CT6-Entity-A1-B\",\"c\":0}") && detail.contains("{\"r\":2,\"v\":-100,\"c\":9}")
                && detail.contains("{\"r\":2,\"v\":80,\"c\":14}") && detail.contains("{\"r\":2,\"v\":-20,\"c\":15}"), detail);
        assertTrue(detail.contains("{\"r\":3,\"v\":-20,\"c\":15}") && detail.contains("{\"r\":4,\"v\":-20,\"c\":15}"), detail);
        // modified by the user running the check, at the data's time
        assertTrue(detail.contains("{\"r\":2,\"v\":\"Admin\",\"c\":18},{\"r\":2,\"v\":\"2024-01-31\",\"c\":19}"), detail);
    }

    // J7-14: check and offset (process ARPT, model parameter CM022 on): the same two pairs are recorded, then the
    // differences of the new records are processed (large amount, difference item) and both are confirmed
    @Test
    void checkAndOffsetConfirmsTheNewRecordsWithTheDifferenceItemMode() throws Exception {
        String[] args = CHECK_ENTITY_AND_A.clone();
        args[7] = "set:process=ARPT";
        args[args.length - 1] = "item:toolbarap:btn_checkandadjust";
        String out = StartJobsTest.startOn(DATA, args);
        assertTrue(out.contains("runjob:对账并抵销(kd.fi.bcm.business.check.task.ActionCheckTask)") && out.contains("\"taskType\":\"1\""), out);
        assertEquals(2, out.split("store:insertbcm_checkrecord").length - 1, out);
        for (String id : new String[]{"5000000402", "5000000405"}) {
            String record = after(out, "store:updatebcm_checkrecord{\"id\":" + id);
            assertTrue(record.contains("\"status\":2,") && record.contains("\"diffmode\":\"4\""), record);
        }
    }

    // J7-15: the main page's batch difference processing (large amount, difference item) of CR002 and CR003 under
    // merge node Entity runs as a task and confirms both with that mode
    @Test
    void theBatchDifferenceProcessingConfirmsTheSelectedRecordsWithItsMode() throws Exception {
        String out = StartJobsTest.startOn(DATA, "form", "bcm_checkmainpage", "kd.fi.bcm.formplugin.check.CheckMainPagePlugin",
                "--app", "cm", "--param", "KEY_MODEL_ID=1", "set:process=Rpt",
                "return:myorg=rows:[{\"a\":\"\",\"b\":\"\",\"number\":\"Entity\",\"name\":\"Entity\",\"id\":\"100\",\"scope\":\"10\",\"pid\":\"\"}]",
                "select:80522,80532", "item:toolbarap:btn_aobo4.1");
        assertTrue(out.contains("(kd.fi.bcm.business.check.task.BatchDiffProcessTask)"), out);
        for (String id : new String[]{"80522", "80532"}) {
            String record = after(out, "store:updatebcm_checkrecord{\"id\":" + id);
            assertTrue(record.contains("\"status\":2,\"isautoelim\":\"0\"") && record.contains("\"diffmode\":\"4\""), record);
        }
        assertTrue(out.contains("message:差异处理任务已执行完成。"), out);
    }

    private static String after(String out, String start) {
        int i = out.indexOf(start);
        assertTrue(i >= 0, out);
        int end = out.indexOf("store:", i + start.length());
        return out.substring(i, end < 0 ? out.length() : end);
    }
}
