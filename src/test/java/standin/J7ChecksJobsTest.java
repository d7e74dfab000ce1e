package standin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.fi.bcm.business.chkcheck.model.ChkFormulaModel;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * Jobs of the reconciliation and validation-formula screens of area J7 (difference
 * processing, template editing, validation formula settings), run through the start on example/J7.json.
 */
class J7ChecksJobsTest {

    private static final String DATA = "example/J7.json";

    /** The reconciliation of model M1, ACT, FY2024, M01, merge node A (view S01), template CT2, currency CNY (serialized). */
    private static final String CHECK_PARAM = "checkParam=rO0ABXNyACNrZC5maS5iY20uYnVzaW5lc3MuY2hlY2suQ2hlY2tQYXJhbQAAAAAAAAABAgARWgAMZ2VuZXJhdGVFbGltWgAKaW5jbHVkZUFkakwACWNoZWNrVG1wbHQAF0xrZC9maS9iY20vY29tbW9uL1BhaXI7TAAKY3JlYXRlVHlwZXQALExrZC9maS9iY20vY29tbW9uL2VudW1zL0NoZWNrQ3JlYXRlVHlwZUVudW07TAALY3Nsc2NoZW1lSWR0ABBMamF2YS9sYW5nL0xvbmc7TAAIY3VycmVuY3lxAH4AAUwACGRpZmZQYWlycQB+AAFMAAhlbGltVHlwZXQAEkxqYXZhL2xhbmcvU3RyaW5nO0wABmVudGl0eXEAfgABWwAJaWNOdW1iZXJzdAATW0xqYXZhL2xhbmcvU3RyaW5nO0wACmlzQXV0b0VsaW1xAH4ABEwADm1lcmdlRW50aXR5SWRzdAAQTGphdmEvdXRpbC9MaXN0O0wABW1vZGVscQB+AAFMAAZwZXJpb2RxAH4AAUwABXNjZW5lcQB+AAFMAAZ2YWx1ZXN0AA9MamF2YS91dGlsL01hcDtMAAR5ZWFycQB+AAF4cAAAc3IAFWtkLmZpLmJjbS5jb21tb24uUGFpcgAAAAAAAAABAgACTAACcDF0ABJMamF2YS9sYW5nL09iamVjdDtMAAJwMnEAfgAKeHB1cgARW0xqYXZhLmxhbmcuTG9uZzt94Qqyu7xjKwIAAHhwAAAAAXNyAA5qYXZhLmxhbmcuTG9uZzuL5JDMjyPfAgABSgAFdmFsdWV4cgAQamF2YS5sYW5nLk51bWJlcoaslR0LlOCLAgAAeHAAAAAAAAE5rHQAA0NUMn5yACprZC5maS5iY20uY29tbW9uLmVudW1zLkNoZWNrQ3JlYXRlVHlwZUVudW0AAAAAAAAAABIAAHhyAA5qYXZhLmxhbmcuRW51bQAAAAAAAAAAEgAAeHB0AAxDSEVDS19DUkVBVEVzcQB+AA4AAAAAAAE4gXNxAH4ACXNxAH4ADgAAAAAAAAZBdAADQ05ZcHQAA2FsbHNxAH4ACXNxAH4ADgAAAACy0F5ldAABQXVyABNbTGphdmEubGFuZy5TdHJpbmc7rdJW5+kde0cCAAB4cAAAAABwc3IAGmphdmEudXRpbC5BcnJheXMkQXJyYXlMaXN02aQ8vs2IBtICAAFbAAFhdAATW0xqYXZhL2xhbmcvT2JqZWN0O3hwdXEAfgAMAAAAAXEAfgAcc3EAfgAJc3EAfgAOAAAAAAAAAAF0AAJNMXNxAH4ACXNxAH4ADgAAAAEqBfORdAADTTAxc3EAfgAJc3EAfgAOAAAAASoF8sl0AANBQ1RzcgARamF2YS51dGlsLkhhc2hNYXAFB9rBwxZg0QMAAkYACmxvYWRGYWN0b3JJAAl0aHJlc2hvbGR4cD9AAAAAAAAIdwgAAAAIAAAAAHhzcQB+AAlzcQB+AA4AAAAAstBfLHQABkZZMjAyNA==";

    private static String start(String... args) throws Exception {
        return StartJobsTest.startOn(DATA, args);
    }

    // J7-15: confirming CR002 (merge node Entity: A1 against C) with elimination amounts builds the elimination journal
    @Test
    void confirmingADifferenceRefusesUnbalancedAmountsThenBuildsTheEliminationEntryWithItsLinks() throws Exception {
        // the main page's difference processing (process ARPT, own company Entity) opens the page on the selected record
        String out = start(StartJobsTest.run("J7-15", 3));
        assertTrue(out.contains("message:抵销借贷总额不相等，请检查金额。"), out);
        assertTrue(out.contains("success:保存确认成功。"), out);
        // the journal on the merge node with the next number, balanced, one row a check entry (debit less credit)
        String head = after(out, "store:insertbcm_rptadjust{");
        assertTrue(head.contains("\"checkrecord\":80522") && head.contains("\"balancetype\":1") && head.contains("\"number\":\"ADJ-0201\"")
                && head.contains("\"entity\":100"), head);
        String rows = after(out, "store:insertbcm_rptadjustdata{");
        assertTrue(rows.contains("\"debit\":10.00,\"credit\":0") && rows.contains("\"summoney\":10.00") && rows.contains("\"account\":1516")
                && rows.contains("\"entity\":103,\"internalcompany\":5824") && rows.contains("\"entrysource\":\"5\""), rows);
        assertTrue(rows.contains("\"summoney\":-10.00") && rows.contains("\"account\":1517"), rows);
        assertTrue(out.contains("\"biztype\":\"1\",\"linkid\":80523,\"elim\":5000000402,\"elimentry\":5000000403"), out);
        // the amounts reach the cube on C's internal company; the record is saved again confirmed with the journal's number
        assertTrue(out.contains("\"Entity\":\"A1\",\"Account\":\"A07\",\"Currency\":\"CNY\",\"AuditTrail\":\"EntryAdj\",\"InternalCompany\":\"C\",\"FMONEY\":10.00"), out);
        String record = after(out, "store:insertbcm_checkrecord{\"id\":80522");
        assertTrue(record.contains("\"status\":2,\"isautoelim\":\"0\"") && record.contains("\"adjustnumber\":\"ADJ-0201\""), record);
        assertTrue(out.contains("对账记录CR002差异处理确认成功。"), out);
    }

    // J7-15: an elimination entry that falls in a stage lock (range "Loans lock" locks B in ACT/FY2024/M01/CNY) is taken back
    @Test
    void anEntryInALockedStageIsTakenBackAndTheRecordStaysUnconfirmed() throws Exception {
        String out = start(StartJobsTest.run("J7-15", 4));
        assertTrue(out.contains("tip:生成分录数据存在如下分阶段锁定，生成分录失败：Loanslock(B)。"), out);
        assertFalse(out.contains("success:保存确认成功。"), out);
        assertTrue(out.contains("store:deletebcm_rptadjust5000000402") && out.contains("store:deletebcm_rptadjustdata5000000404")
                && out.contains("store:deletebcm_linkadjust_mapping5000000406"), out);
        String record = after(out, "store:insertbcm_checkrecord{\"id\":80532");
        assertTrue(record.contains("\"status\":1,\"isautoelim\":\"1\"") && !record.contains("adjustnumber"), record);
        assertFalse(out.contains("store:insertolap_cell"), out);
    }

    // J7-15: the record of merge node A can't be confirmed while A's data period is closed
    @Test
    void confirmingIsRefusedWhileTheMergeNodesDataPeriodIsClosed() throws Exception {
        String out = start("form", "bcm_checkmainpage", "kd.fi.bcm.formplugin.check.CheckMainPagePlugin", "--app", "cm", "--param", "KEY_MODEL_ID=1",
                "set:process=ARPT", "return:myorg=rows:[{\"a\":\"\",\"b\":\"\",\"number\":\"A\",\"name\":\"A\",\"id\":\"3000000101\",\"scope\":\"10\",\"pid\":\"\"}]",
                "select:80500", "item:toolbarap:btn_diffprocess", "child:bcm_checkbalance:item:toolbarap:btn_submit");
        assertTrue(out.contains("合并组织A没有开启数据期间，操作失败。"), out);
        assertFalse(out.contains("store:insertbcm_rptadjust"), out);
    }

    // J7-13: the custom difference formula of template CT5 must be a condition; a condition is resolved into the template
    @Test
    void theTemplatesCustomDifferenceFormulaMustBeAConditionAndIsKeptResolved() throws Exception {
        // opened by the template list's link on CT5
        String out = start(StartJobsTest.run("J7-13", 4));
        assertTrue(out.contains("cvtformulasettingtextdata:{\"operate\":\"getText\"}"), out);
        assertTrue(out.contains("error:公式“CVT(\"check@diff\")”不是条件表达式，请检查公式。"), out);
        // the condition is taken into the template (the save finds the custom formula filled in) and the save then
        // stops at the template's own check (no rows)
        assertTrue(out.contains("error:请填充分录数据。"), out);
        assertFalse(out.contains("“自定义公式”未填写。"), out);
    }

    // J7-13: CT6's check rows show their accounts from their detail scope rows; the template is saved back
    @Test
    void theReceivablesTemplateOpensWithTheAccountsOfItsRowsAndIsSaved() throws Exception {
        // opened by the template list's link on CT6 in catalog TMP
        String out = start(StartJobsTest.run("J7-13", 6));
        assertTrue(out.contains("operationsave:done[80540]") && out.contains("updatebcm_checktmpl{\"id\":80540,"), out);
        assertTrue(out.contains("{\"id\":80542,\"seq\":1,\"accounttree\":\"Revenue\"") && out.contains("{\"id\":80544,\"seq\":2,\"accounttree\":\"Costofsales\""), out);
    }

    // J7-13: a new template (the list's btn_addnew) opens with a difference mode and is saved by confirm with its rows
    @Test
    void aNewTemplateOpensWithItsDifferenceModeAndIsSavedWithItsRows() throws Exception {
        String out = start(StartJobsTest.run("J7-13", 8));
        assertTrue(out.contains("diffmode=\"1\",diffmethod=\"1\""), out);
        assertTrue(out.contains("[bcm_checktmpl]success:保存成功。"), out);
        String saved = out.substring(out.indexOf("store:insertbcm_checktmpl{"));
        assertTrue(saved.contains("\"accounttree\":\"Receivables\"") && saved.contains("\"elimaccounttree\":\"Payables\"")
                && saved.contains("\"elimaccounttree\":\"Expenses\",\"dc\":\"\",\"elimdc\":\"\",\"diffitem\":true"), saved);
        assertTrue(saved.contains("\"number\":\"CT8\",\"name\":\"Receivablespayablescheck\",\"isenable\":false,\"islinkage\":false,\"diffmode\":\"1\""), saved);
        assertTrue(out.contains("对账模板“CT8Receivablespayablescheck”保存成功。"), out);
    }

    // J7-13: the diagnostics page shows the run's context: the detail orgs under the chosen org, the templates that apply
    // J7-16: the validation formula main page's save (bar_save) sends the formula to the basic information page
    // opened in its container, which checks it before anything is saved: a new formula without number is refused
    @Test
    void theMainPagesSaveHandsTheFormulaToTheBasicInformationPageWhichRefusesOneWithoutNumber() throws Exception {
        String out = start("form", "bcm_checkedmainpage", "kd.fi.bcm.formplugin.checkupchk.CheckedSetMainPlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=1", "--param", "org=100", "--param", "operation=add", "item:bar_save");
        assertTrue(out.contains("[bcm_checkedbasicinfo]hide:dimtool"), out);
        assertTrue(out.contains("[bcm_checkedmainpage]error:请填写“编码”。"), out);
        assertFalse(out.contains("store:insertbcm_chkformulasetting"), out);
    }

    // J7-16: with number and name (as the basic information dialog fills the model) the save passes the basic information
    // page and reaches the formula page, which refuses a right side without comparison; with "=" the main page stores
    // the formula with its texts
    @Test
    void theMainPagesSaveStoresTheFormulaOfTheFormulaPageAndRefusesOneWithoutComparison() throws Exception {
        ChkFormulaModel model = new ChkFormulaModel();
        model.setModelId(1L);
        model.setNumber("CHK20");
        model.setName("Receivables_equal_payables");
        OrmLocaleValue name = new OrmLocaleValue();
        name.setLocaleValue_zh_CN("Receivables_equal_payables");
        model.setMultiLangName(name);
        model.setOrg(100L);
        model.setChkeffecttype("1");
        String out = start("form", "bcm_checkedmainpage", "kd.fi.bcm.formplugin.checkupchk.CheckedSetMainPlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=1", "--param", "org=100", "--param", "operation=add",
                "--param", "checkmodel=" + ObjectSerialUtil.toByteSerialized(model),
                "child:bcm_checkedformula:set:lformulatemp=V(\"@TMP.T10\",\"A.A02\")",
                "child:bcm_checkedformula:set:rformulatemp=V(\"@TMP.T10\",\"A.A04\")", "item:bar_save",
                "child:bcm_checkedformula:set:comparetype=\"1\"", "item:bar_save");
        assertTrue(out.contains("[bcm_checkedmainpage]error:等式校验类型不能为空。"), out);
        assertTrue(out.contains("[bcm_checkedmainpage]success:保存成功。"), out);
        String saved = after(out, "store:insertbcm_chkformulasetting{");
        assertTrue(out.indexOf("store:insertbcm_chkformulasetting") == out.lastIndexOf("store:insertbcm_chkformulasetting"), out);
        assertTrue(saved.contains("\"number\":\"CHK20\",\"name\":\"Receivables_equal_payables\""), saved);
        assertTrue(saved.contains("\"lformulatemp\":\"V(\\\"@TMP.T10\\\",\\\"A.A02\\\")\",\"rformulatemp\":\"V(\\\"@TMP.T10\\\",\\\"A.A04\\\")\","
                + "\"comparetype\":\"1\",\"leftformula\":\"V(\\\"A.A02\\\")\",\"rightformula\":\"V(\\\"A.A04\\\")\""), saved);
        assertTrue(saved.contains("\"vformula\":\"[T10]A02=[T10]A04\"") && saved.contains("\"zh_CN\":\"[Incomestatement]Receivables=[Incomestatement]Payables\""), saved);
        assertTrue(saved.contains("\"opdescription\":\"“CHK20Receivables_equal_payables”，新增保存成功。\""), saved);
    }

    @Test
    void theContextPageShowsTheDetailOrgsUnderTheChosenOrg() throws Exception {
        String out = start("form", "bcm_checkcontextinfo", "kd.fi.bcm.formplugin.check.trace.CheckContextInfoPlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=1", "--param", CHECK_PARAM, "click:btn_query", "set:entity=100", "click:btn_query");
        String first = after(out, "==click:btn_query");
        assertTrue(first.contains("\"leafEntitySet\":[80831,103]"), first);
        assertTrue(after(out, "==set:entity=100").contains("\"leafEntitySet\":[80830,80831,103,102,104,105]"), out);
        // CT2 of the parameter is assigned to no org, so no template applies
        assertTrue(first.contains("codeeditap1text:{}"), first);
    }

    /** The printout from the first place of the text on (the whole printout when it isn't there). */
    private static String after(String out, String text) {
        return out.contains(text) ? out.substring(out.indexOf(text)) : out;
    }

    // J7-16: the validation formula import saves a formula with its ranges, effective periods and formula texts and
    // refuses a stored number and a dimension the model lacks
    @Test
    void theFormulaImportSavesAFormulaWithItsRangesAndPeriodsAndRefusesAStoredNumberAndAnUnknownDimension() throws Exception {
        String out = StartJobsTest.startOn(DATA, "form", "bcm_batch_bos_importing", "kd.bos.form.plugin.impt.ImportingPlugin", "--app", "cm",
                "--params", "{\"BillFormId\":\"bcm_chkformulasetting\",\"ImportPlugin\":\"kd.fi.bcm.formplugin.checkupchk.CheckUpChkImportPlugin\","
                        + "\"Url\":\"example/J7-chkformulas.xlsx\",\"Type\":\"new\",\"BcmModelId\":1,\"ServiceAppId\":\"cm\"}");
        assertTrue(out.contains("row4:相同编码的数据已存在，无法新增。") && out.contains("row5:导入的维度“Q”不存在，请检查后重试。"), out);
        assertTrue(out.contains("import:3rows,2failed"), out);
        String saved = out.substring(out.indexOf("store:insertbcm_chkformulasetting{"));
        // the effective periods of both lines of CHK10, its scenario, org and (default) process ranges
        assertTrue(saved.contains("\"effectiveyear\":3000000300,\"effectiveperiod\":5000000401},{") && saved.contains("\"effectiveyear\":3000000300,\"effectiveperiod\":402}]"), saved);
        assertTrue(saved.contains("\"memberid\":5000000201,\"membbound\":10,\"membboundtype\":\"1\",\"limittype\":\"1\",\"dimension\":12}")
                && saved.contains("\"memberid\":100,\"membbound\":10,\"membboundtype\":\"1\",\"limittype\":\"1\",\"dimension\":11}")
                && saved.contains("\"memberid\":80030,"), saved);
        assertTrue(saved.contains("\"number\":\"CHK10\",\"name\":\"Receivablesequalpayables\""), saved);
        assertTrue(saved.contains("\"vrangetxt\":\"S:[ACT];ValidEntities:[Entity];BP:[ERpt];\""), saved);
        assertTrue(saved.contains("\"vformula\":\"[T10]A07=[T10]A08\"") && saved.contains("\"leftformula\":\"V(\\\"A.A07\\\")\""), saved);
        assertFalse(out.contains("\"number\":\"CHK11\""), out);
    }
}
