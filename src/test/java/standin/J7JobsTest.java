package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
        BaseDataScreensTest.assertScreensOpen("src/test/resources/J7-screens.txt", DATA);
    }

    // J7-01
    @Test
    void ruleSearchFindsTheDraftScriptAndTheEditorSavesADraftOnlyWhenItParsesThenCommitsIt() throws Exception {
        // the rule list opens the search (bar_retrieval), whose donothing opens the editor on the picked rule
        String found = start(StartJobsTest.run("J7-01", 0));
        // the deleted rule R03 is never listed; "round" is only in R02's draft script
        assertTrue(found.contains("rows:2[80100R01Copyopeningbalance,80101R02RoundaccountBS]"), found);
        assertTrue(found.contains("fields:id=0,model=1[bcm_bizruleentitretrieva]billlistaprows:0[]"), found);
        assertTrue(found.contains("rows:1[80101R02RoundaccountBS]"), found);
        // the editor opens on the picked rule, with the list's page among its parameters
        assertTrue(found.contains("\"formId\":\"bcm_bizruleentity\",\"showType\":\"MainNewTabPage\",\"caption\":\"业务规则-RoundaccountBS\","
                + "\"status\":\"EDIT\",\"pkId\":\"80101\",\"params\":{\"listPageID\":"), found);

        String saved = start(StartJobsTest.run("J7-01", 1));
        assertTrue(saved.contains("第1行存在语法错误：括号、引号或注释未闭合。"), saved);
        assertTrue(saved.contains("\"opdescription\":\"“R02RoundaccountBS”，保存失败。\""), saved);
        // the draft (debug) changes, the running version (content) stays
        String update = after(saved, "store:updatebcm_bizruleentity{\"id\":80101");
        assertTrue(update.contains("\"debug\":\"round(v('Account.BS'),4)\"") && update.contains("\"content\":\"round(v('Account.BS'),2)\""), update);

        String committed = start(StartJobsTest.run("J7-01", 2));
        assertTrue(after(committed, "store:updatebcm_bizruleentity").contains("\"content\":\"round(v('Account.BS'),4)\""), committed);
        assertTrue(committed.contains("\"runstatus\":\"2\""), committed);
    }

    /** The printout from the first place of the text on (the whole printout when it isn't there). */
    private static String after(String out, String text) {
        return out.contains(text) ? out.substring(out.indexOf(text)) : out;
    }

    // J7-01
    @Test
    void aCopiedRuleTakesAFreeCopyNumberTheNextUniqueIdAndItsProcessAndDisablingLogsTheRule() throws Exception {
        String out = start("form", "bcm_bizrulelist", "kd.fi.bcm.formplugin.computing.BizRuleListPlugin", "--app", "cm",
                "--list", "bcm_bizrulealloprocess", "--param", "KEY_MODEL_ID=\"1\"", "tree:bizrulecatalog=80022", "item:bar_copy",
                "select:80110", "item:bar_copy", "select:80110", "item:bar_copy", "tree:bizrulecatalog=80024", "select:80112",
                "item:bar_disable", "tree:bizrulecatalog=80022", "link:number=0", "child:bcm_bizruleentity:show");
        // the catalog tree holds Process with IRpt and RAdj beside the common library and the mounted types
        assertTrue(out.contains("bizrulecatalognode:0规则分类(+10below)"), out);
        assertTrue(out.contains("tip:请选择要复制的业务规则。"), out);
        // the second copy finds R01_copy taken; unique ids go on from the model's greatest
        assertTrue(out.contains("insertbcm_bizruleentityconfig{\"id\":5000000402,\"number\":\"R01_copy\""), out);
        assertTrue(out.contains("\"number\":\"R01_copy1\",\"name\":\"Copyopeningbalance_copy1\""), out);
        assertTrue(after(out, "\"number\":\"R01_copy1\"").contains("\"uniqueid\":2"), out);
        assertTrue(out.contains("insertbcm_bizrulealloprocess{\"id\":5000000403,\"execsort\":2,\"model\":1,\"bizrule\":5000000402"), out);
        assertTrue(out.contains("\"opname\":\"禁用\",\"opdescription\":\"“R02RoundaccountBS”，禁用成功。\""), out);
        // on IRpt the hyperlink of the first row opens the script editor on R01, which shows it
        assertTrue(out.contains("==link:number=0[parent]openform:{\"formId\":\"bcm_bizruleentity\",\"showType\":\"MainNewTabPage\","
                + "\"caption\":\"业务规则-Copyopeningbalance\",\"status\":\"EDIT\",\"pkId\":\"80100\""), out);
        assertTrue(out.contains("[bcm_bizruleentity]fields:id=80100,model=1,number=\"R01\""), out);
        assertTrue(out.contains("\"opname\":\"查看\",\"opdescription\":\"“R01Copyopeningbalance”，查看成功。\""), out);
    }

    // J7-02
    @Test
    void aRuleRunIsRefusedWhileTheOrgsPeriodIsClosedAndRecordedForAnOpenOne() throws Exception {
        // each rule's editor (opened from the rule search) runs it (bar_excute) through the run form
        String out = start(StartJobsTest.run("J7-02", 0));
        assertTrue(out.contains("tip:当前组织“A”数据期间已关闭或未开启，无法进行操作。"), out);
        assertTrue(out.contains("returntoparent:\"OK\""), out);
        assertTrue(out.contains("[bcm_bizruleentity]success:执行已完成。"), out);
        String run = after(out, "store:insertbcm_brexecuteinfoentity{");
        for (String part : new String[]{"\"execstatus\":\"1\"", "\"bizrule\":80100", "\"entity\":103", "\"process\":80022",
                "\"currency\":1602", "\"executor\":1"}) {
            assertTrue(run.substring(0, run.indexOf('}')).contains(part), part + " in " + run);
        }
        assertFalse(out.contains("\"entity\":3000000101,\"year\""), out);
        // R01's draft copies A1's BS of FY2023 (1250) into the cube at the run's members and succeeds (1)
        assertTrue(out.contains("\"cube\":\"M1\",\"Entity\":\"A1\",\"Year\":\"FY2024\",\"Period\":\"M01\","
                + "\"Currency\":\"USD\",\"Scenario\":\"ACT\",\"Process\":\"EIRpt\",\"Account\":\"BS\",\"FMONEY\":1250}"), out);
        // R02's run form comes up with the choice kept from R01's run and R02's own process RAdj
        assertTrue(out.contains("fields:id=0,entity=103,scenario=5000000201,year=3000000300,period=5000000401,currency=1602,process=80024"), out);
        // R02 calls round, which the formula engine lacks: recorded failed (2) with the engine's message
        String failed = after(run.substring(1), "store:insertbcm_brexecuteinfoentity{");
        assertTrue(failed.contains("\"execstatus\":\"2\"") && failed.contains("\"bizrule\":80101") && failed.contains("\"process\":80024")
                && failed.contains("\"errorinfo\":\"round(v('Account.BS'),2):thestand-informulaengineholdsnoruleforround\""), failed);
        // the choice is kept for the next run of the form
        assertTrue(after(out, "store:insertbcm_userselect{").contains("\"formid\":\"bcm_bizruleexecuteform\""), out);
    }

    @Test
    void executionRecordsAreDeletedOnlyWhenSelectedAndConfirmedWithALogLineEach() throws Exception {
        // the rule list's bar_executeinfo opens the execution records
        String out = start(StartJobsTest.run("J7-02", 1));
        assertTrue(out.contains("tip:请选择要删除的记录。"), out);
        assertTrue(out.contains("store:deletebcm_brexecuteinfoentity80120store:deletebcm_brexecuteinfoentity80121"), out);
        assertFalse(out.contains("deletebcm_brexecuteinfoentity80122"), out);
        assertTrue(out.contains("R01Copyopeningbalance,删除成功") && out.contains("R02RoundaccountBS,删除成功"), out);
    }

    // J7-03
    @Test
    void rulesAreAllocatedPerObjectProcessAndMomentAndAStoredCombinationIsRefused() throws Exception {
        // the rule list opens the allocation list (bar_allocate), whose btn_add opens the allocation form and its rule picker
        String picked = start(StartJobsTest.run("J7-03", 0));
        assertTrue(picked.contains("tip:请选择一条规则。"), picked);
        assertTrue(picked.contains("returntoparent:[{\"id\":0,\"seq\":1,\"sort\":1,\"bizrulenumber\":\"R01\",\"bizrulename\":\"Copyopeningbalance\",\"bizruleid\":\"80100\"},"
                + "{\"id\":0,\"seq\":2,\"sort\":2,\"bizrulenumber\":\"R02\",\"bizrulename\":\"RoundaccountBS\",\"bizruleid\":\"80101\"}]"), picked);

        String allocated = start(StartJobsTest.run("J7-03", 1));
        assertTrue(allocated.contains("tip:待分配的记录不完整，没有勾选对象或执行方式或过程或规则包。"), allocated);
        String row = after(allocated, "insertbcm_bizruledistribution{");
        for (String part : new String[]{"\"object\":80200", "\"objecttype\":\"bcm_templateentity\"", "\"exectype\":\"3\"",
                "\"process\":80022", "\"model\":1", "\"seq\":1,\"bizrule\":80100", "\"seq\":2,\"bizrule\":80101"}) {
            assertTrue(row.contains(part), part + " in " + row);
        }

        String refused = start(StartJobsTest.run("J7-03", 2));
        assertTrue(refused.contains("tip:对象T11、IRpt、模板打开，已存在分配记录。"), refused);
        assertFalse(refused.contains("insertbcm_bizruledistribution"), refused);
    }

    // J7-13
    @Test
    void aNewTemplateCatalogIsSavedUnderItsParentAndTheAssignmentCheckListsTemplatesCheckingTheSameAccountForAnOrg() throws Exception {
        // the template list opens the catalog page on its focused catalog EICA
        String saved = start(StartJobsTest.run("J7-13", 0));
        String row = after(saved, "store:insertbcm_checktmplcatalog{");
        assertTrue(row.contains("\"number\":\"PAY\"") && row.contains("\"parent\":80311") && row.contains("\"process\":80029"), row);
        assertTrue(saved.contains("\"opname\":\"新增\",\"opdescription\":\"PAYPayables，新增成功。\""), saved);
        assertTrue(saved.contains("returntoparent:[5000000402]") && saved.contains("templatecatalogfocus:5000000402Payables"), saved);

        // CT5 (given a row on Revenue) and CT6 check Revenue, both for Entity (the helper pairs them in either order)
        String dup = start(StartJobsTest.run("J7-13", 1));
        String pair = after(dup, "entryentryentity:1rows[0]");
        assertTrue(pair.contains("\"number1\":\"CT5\",\"name1\":\"Loanscheck\",\"seq1\":\"1\",\"number2\":\"CT6\",")
                || pair.contains("\"number1\":\"CT6\",\"name1\":\"Receivablescheck\",\"seq1\":\"1\",\"number2\":\"CT5\","), pair);
        assertTrue(pair.contains("\"seq2\":\"1\",\"orgnum\":\"Entity\"}"), pair);
        assertTrue(dup.contains("[bcm_checktmpl_assigncheck]disable:entryentity"), dup);
    }

    @Test
    void theRootAndDefaultCatalogsStayAnOtherCatalogGoesWithItsTemplatesAndTheDiffSettingNeedsOneWay() throws Exception {
        String list = start("form", "bcm_checktmpllist", "kd.fi.bcm.formplugin.check.CheckTmplListPlugin", "--app", "cm", "--list",
                "bcm_checktmpl", "--param", "KEY_MODEL_ID=\"1\"", "tree:templatecatalog=80311", "click:btn_delgroup",
                "tree:templatecatalog=80310", "click:btn_delgroup", "tree:templatecatalog=80312", "click:btn_delgroup",
                "confirm:deletecatalog_comfirm=yes");
        assertTrue(list.contains("rows:2[80300CT2Payablescheck,80301CT3Salescheck]"), list);
        assertTrue(list.contains("tip:默认分类节点不能删除。") && list.contains("tip:根节点不能删除。"), list);
        assertTrue(list.contains("success:删除成功。") && list.contains("store:deletebcm_checktmpl80302"), list);
        assertFalse(list.contains("deletebcm_checktmpl80300") || list.contains("deletebcm_checktmpl80301"), list);

        String diff = start(StartJobsTest.run("J7-13", 3));
        // the model's diff items are offered (no max-mapping way without isCheckMaxLineReplace), the default layout made
        assertTrue(diff.contains("\"key\":\"4.1\",\"name\":\"大额(差异项)\"") && !diff.contains("\"key\":\"4.2\""), diff);
        assertTrue(diff.contains("\"diffsetting\":\"1#2#3#4.1\""), diff);
        assertTrue(diff.contains("tip:请至少勾选一种差异处理方式。"), diff);
        assertTrue(diff.contains("store:sqlt_bcm_checkrptlot:1rows") && diff.contains("\"opdescription\":\"设置成功\""), diff);
        assertTrue(diff.contains("[bcm_checktmpllist]success:保存成功。"), diff);
    }

    // J7-15
    @Test
    void aDifferenceNoticeGoesToThePreparerOfTheCounterpartysReportAndNeedsASideAndExistingRecords() throws Exception {
        // the main page's notice on the selected records
        String missing = start(StartJobsTest.run("J7-15", 0));
        assertTrue(missing.contains("[bcm_checkmainpage]error:选中记录已删除，请刷新。"), missing);
        assertFalse(missing.contains("bcm_checksmartnotice"), missing);
        String noSide = start(StartJobsTest.run("J7-15", 1));
        assertTrue(noSide.contains("[bcm_checksmartnotice]error:至少选择其中一方发送通知。"), noSide);
        String sent = start(StartJobsTest.run("J7-15", 2));
        // B's entry finds B's report through its template; A1's report has no preparer, so A1 gets no notice
        assertTrue(sent.contains("noticeto[2]:合并报表对账消息通知:你好，你已填报的[Legalview][OrgB][Actual][2024][Jan][Payablescheck]的数据与对方[OrgA1]"
                + "对账存在差异，请确认差异信息：[invoice7missing]。"), sent);
        assertTrue(sent.contains("组织[OrgB]报表[Incomestatement]编制人[User2]已发送通知。"), sent);
        assertFalse(sent.contains("组织[OrgA1]"), sent);
    }

    // J7-14
    @Test
    void theDetailReportShowsTheRecordWithItsDifferenceAndTotals() throws Exception {
        String out = start("form", "bcm_checkdetail", "kd.fi.bcm.formplugin.check.CheckDetailPlugin", "--app", "cm", "--param", "model=1L",
                "--param", "id=[80500]", "--param", "createtype=\"1\"", "--param", "showstyle=\"numbername\"");
        assertTrue(out.contains("{\"r\":2,\"v\":\"CR001\",\"c\":0},{\"r\":2,\"v\":\"CT2|Payablescheck\",\"c\":1},{\"r\":2,\"v\":\"A|OrgA\",\"c\":2},"
                + "{\"r\":2,\"v\":\"A1|OrgA1\",\"c\":3},{\"r\":2,\"v\":\"B|OrgB\",\"c\":4}"), out);
        // A1's line (against B's internal company) on the own side, B's on the other side, their difference and totals
        assertTrue(out.contains("{\"r\":2,\"v\":-100,\"c\":9}") && out.contains("{\"r\":2,\"v\":80,\"c\":14}"), out);
        assertTrue(out.contains("{\"r\":2,\"v\":-20,\"c\":15}") && out.contains("{\"r\":3,\"v\":-100,\"c\":9}")
                && out.contains("{\"r\":3,\"v\":80,\"c\":14}"), out);
        assertTrue(out.contains("{\"r\":2,\"v\":\"invoice7missing\",\"c\":20}"), out);
        // a report of a check-only run (create type 1) is not maintained from here
        assertTrue(out.contains("hide:btn_diffprocess,btn_unaudit"), out);
    }

    @Test
    void schemesListTheSharedAndTheUsersOwnDeleteTheChosenOneAndAnEditNeedsAName() throws Exception {
        String list = start("form", "bcm_checkschemalist", "kd.fi.bcm.formplugin.check.schema.CheckSchemaListPlugin", "--app", "cm", "--list",
                "bcm_checkschema", "--param", "KEY_MODEL_ID=1", "click:btndel", "select:80322", "click:btndel", "select:80320", "click:btnok");
        // another user's private scheme SC2 is not listed
        assertTrue(list.contains("rows:2[80320SC1Month-endallorgs,80322SC3MyOrgA]"), list);
        assertTrue(list.contains("tip:请先选择方案。"), list);
        assertTrue(list.contains("store:deletebcm_checkschema80322") && list.contains("删除方案MyOrgA成功。"), list);
        assertTrue(list.contains("returntoparent:80320"), list);

        String edit = start("form", "bcm_checkschema", "kd.fi.bcm.formplugin.check.schema.CheckSchemaEditPlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=1", "--param", "KEY_SCHEMA_ID=80322", "set:name=", "click:btnok", "set:name=Org_A_and_B",
                "set:applyscope=0", "click:btnok");
        assertTrue(edit.contains("name=\"MyOrgA\",applyscope=\"1\""), edit);
        assertTrue(edit.contains("tip:请先填写方案名称。"), edit);
        assertTrue(edit.contains("returntoparent:{\"applyscope\":\"0\",\"name\":{\"zh_CN\":\"Org_A_and_B\"},\"description\":null}"), edit);
    }

    @Test
    void theSummaryReportSumsTheMergeNodesRecordsIntoALinePerPairOfCompanies() throws Exception {
        // the main page's sum_report on merge node A with template CT2
        String out = start(StartJobsTest.run("J7-14", 8));
        // CR001 of A1 (debit 100) with B (credit 80) under merge node A: one unconfirmed summary, difference 20
        String sum = after(out, "store:insertbcm_checkrecordsum{");
        for (String part : new String[]{"\"mycvtmoney\":100", "\"opcvtmoney\":80", "\"cvtdifmoney\":20", "\"status\":1",
                "\"entity\":3000000101", "\"myentity\":103", "\"oppositeentity\":102"}) {
            assertTrue(sum.contains(part), part + " in " + sum);
        }
        assertTrue(out.contains("1个合并节点汇总数据成功"), out);
        assertTrue(out.contains("{\"r\":1,\"v\":\"SUM-1\",\"c\":0}") && out.contains("{\"r\":1,\"v\":20,\"c\":12}")
                && out.contains("{\"r\":1,\"v\":\"不确认\",\"c\":13}"), out);
    }

    // J7-16
    @Test
    void aValidationFormulasBasicsNeedAFreeNumberAndGoBackWithTheirTemplates() throws Exception {
        String empty = java.nio.file.Files.readAllLines(java.nio.file.Path.of("src/test/resources/J7-screens.txt")).stream()
                .filter(l -> l.startsWith("bcm_chkformulasetting ")).findFirst().get().replaceAll(".*checkmodel=(\\S+).*", "$1");
        String out = start("form", "bcm_chkformulasetting", "kd.fi.bcm.formplugin.checkupchk.ChechedBasicSinglePlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=1L", "--param", "checkmodel=" + empty, "--param", "org=3000000101L", "set:name=Assets_equal_liabilities",
                "set:number=CHK01", "set:allowamount=0.5", "set:chkeffecttype=\"1\"", "set:multitemplate=[80200]", "click:btn_confirm",
                "set:number=CHK02", "click:btn_confirm");
        assertTrue(out.contains("tip:编码“CHK01”已存在。"), out);
        String back = after(out, "returntoparent:\"").substring("returntoparent:\"".length());
        String model = new String(java.util.Base64.getDecoder().decode(back.substring(0, back.indexOf('"'))), java.nio.charset.StandardCharsets.ISO_8859_1);
        assertTrue(model.contains("CHK02") && model.contains("Assets_equal_liabilities") && model.contains("T10"), model);
    }

    @Test
    void aForcedPassNeedsANoteWhichGoesBackToTheReport() throws Exception {
        String out = start("form", "bcm_chkpassnote", "kd.fi.bcm.formplugin.checkupchk.CheckUpChkPassNotePlugin", "--app", "cm",
                "--caption", "强制通过", "click:btnok", "set:note=Confirmed_by_auditor", "click:btnok");
        assertTrue(out.contains("tip:请输入批注。"), out);
        String back = after(out, "returntoparent:\"").substring("returntoparent:\"".length());
        assertTrue(new String(java.util.Base64.getDecoder().decode(back.substring(0, back.indexOf('"'))),
                java.nio.charset.StandardCharsets.UTF_8).endsWith("Confirmed_by_auditor"), out);
    }

    // J7-17
    @Test
    void copyingTheMergeStructureNeedsAnotherPeriodAndAPartAndTheRelationPageCopiesThePicked() throws Exception {
        // the relation search page on A at M02 opens the dialog and copies what it hands back
        String out = start(StartJobsTest.run("J7-17", 0));
        assertTrue(out.contains("tip:目标情景财年期间不能与源情景财年期间一致。"), out);
        assertTrue(out.contains("tip:请选择至少一项合并信息或持股比例信息。"), out);
        // copy-all-structure stays off without the model parameter isMergeInfoStruct
        assertTrue(out.contains("[bcm_mergestructcopy]disable:copyallstruct[bcm_mergestructcopy]valuecopyallstruct:false"), out);
        String back = after(out, "returntoparent:");
        assertTrue(back.contains("\"periodId\":5000000401") && back.contains("\"mergestruct\":true") && back.contains("\"investref\":true")
                && back.contains("\"copyallstruct\":false") && back.contains("\"periodName\":\"Jan\"") && back.contains("\"copyway\":\"1\""), back);
        // A's relations of M01 (A -> A1 80 %, A -> C 60 %) are copied to M02; M01 has no merge structure
        assertTrue(out.contains("\"equvscale\":80,") && out.contains("\"period\":402,\"model\":1,\"orgunit\":3000000101,\"shareholder\":3000000101,\"investeecompany\":103"), out);
        assertTrue(out.contains("\"equvscale\":60,") && out.contains("\"period\":402,\"model\":1,\"orgunit\":3000000101,\"shareholder\":3000000101,\"investeecompany\":104"), out);
        assertTrue(out.contains("复制完成，部分内容未复制。|源期间ACTFY2024M01没有以下内容：合并架构"), out);
    }

    // J7-19
    @Test
    void theVFormulaDialogNeedsTheAccountAndAuditTrailThenReturnsTheFormula() throws Exception {
        String out = start("form", "bcm_invvformula", "kd.fi.bcm.formplugin.invest.InvVFormulaPlugin", "--app", "cm", "--param",
                "KEY_MODEL_ID=1L", "--param", "formula=\"V(E.HolderOrg,C.HOLDERORGEC,FS.DIRECTSUPER)\"", "set:comboorg=\"2\"",
                "set:combcurrency=\"3\"", "op:confirm", "set:bcm_account=1516", "op:confirm", "set:bcm_audittrail=70211", "op:confirm");
        // a field per dimension of the model (the organisation and currency as choices), then the related views
        assertTrue(out.contains("\"key\":\"bcm_account\",\"name\":\"Account\""), out);
        assertTrue(out.contains("\"key\":\"relacsl\",\"name\":\"关联视图\""), out);
        assertTrue(out.contains("error:Account不能为空。"), out);
        // the picked account is taken; the audit trail is needed too
        assertTrue(out.contains("==op:confirm[bcm_invvformula]operationconfirm:done[][bcm_invvformula]error:Audittrail不能为空。"), out);
        // with both, OK returns the formula of the chosen members to the template and closes
        assertTrue(out.contains("returntoparent:\"V(\\\"E.InvestOrg\\\",\\\"A.A07\\\",\\\"C.INVESTORGEC\\\",\\\"AT.EntryAdj\\\","
                + "\\\"FS.DIRECTSUPER\\\",\\\"OC.1\\\")\""), out);
    }

    @Test
    void anEliminationTemplateRefusesAnEmptyProcessTakesThePickedOneAndTheListEnablesTemplates() throws Exception {
        // opened by the template list's link on T01
        String out = start(StartJobsTest.run("J7-19", 1));
        // the process choices are the model's leaf processes an equity elimination may post to
        assertTrue(out.contains("cb_processitems:[1=EJEElimination,5=ADJAdjustment,6=RAdjReportadjustment,7=ERAdjReportadjustment(EC)]"), out);
        assertTrue(out.contains("valuecb_process:\"1\"==child:bcm_invelimtemplate:set:cb_process=6"), out);
        String saved = after(out, "store:updatebcm_invelimtemplate{");
        assertTrue(saved.contains("\"process\":80024") && saved.contains("\"cb_process\":\"6\""), saved);

        String list = start("form", "bcm_invelimlist", "kd.fi.bcm.formplugin.invest.InvLimListPlugin", "--app", "cm", "--list",
                "bcm_invelimtemplate", "--param", "KEY_MODEL_ID=1", "select:80700,80701", "op:audit");
        assertTrue(list.contains("rows:3[80700T01Equityoffset,80701T02Investmentincome,80702T03Equityoffsetlines]"), list);
        assertTrue(list.contains("T01Equityoffset启用成功") && list.contains("T02Investmentincome启用成功"), list);
    }

    // J7-20
    @Test
    void theSheetLayoutDialogChecksItsChoicesAndReturnsTheFloatingOrder() throws Exception {
        String[] line = java.nio.file.Files.readAllLines(java.nio.file.Path.of("src/test/resources/base-screens.txt")).stream()
                .filter(l -> l.startsWith("bcm_invsheetrank ")).findFirst().get().split("\\s+");
        java.util.List<String> args = new java.util.ArrayList<>(java.util.List.of("form"));
        args.addAll(List.of(line));
        args.addAll(List.of("click:btn_confirm", "set:showtype=1", "set:invrelationtype=[80400,80401]", "set:relacslscheme=[80001]",
                "set:extendsmodel=59050", "click:btn_confirm"));
        String out = start(args.toArray(new String[0]));
        assertTrue(out.contains("error:显示样式不能为空。"), out);
        String back = after(out, "returntoparent:\"").substring("returntoparent:\"".length());
        String result = new String(java.util.Base64.getDecoder().decode(back.substring(0, back.indexOf('"'))), java.nio.charset.StandardCharsets.ISO_8859_1);
        assertTrue(result.contains("{\"investor\":true,\"investee\":false,\"relation\":false}"), result);
        assertTrue(result.contains("59050"), result);
    }

    // J7-22
    @Test
    void archivingNeedsAnOpenPeriodAndMarksTheOrgArchived() throws Exception {
        String out = start("form", "bcm_mergecontrollist", "kd.fi.bcm.formplugin.mergecontrol.MergeControlListPlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=1", "set:currency=1601", "row:treeentryentity=0", "item:mergetoolbarap:archive",
                "row:treeentryentity=1", "item:mergetoolbarap:archive");
        assertTrue(out.contains("entrytreeentryentity:2rows"), out);
        assertTrue(out.contains("tip:当前组织数据期间已关闭或未开启，无法进行操作，请前往期间管理进行开启。"), out);
        assertTrue(out.contains("success:“归档”已完成。"), out);
        String update = after(out, "store:updatebcm_mergecontrolstatus{\"id\":80010");
        assertTrue(update.contains("\"archivestatus\":\"C\""), update);
        assertFalse(out.contains("updatebcm_mergecontrolstatus{\"id\":80011"), out);
        assertTrue(out.contains("\"opdescription\":\"ACTFY2024M01A1OrgA1“归档”已完成。\""), out);

        // all-merge of A at M03 (open): its children in effect (D, A1) are calculated and converted, then A gets their sum
        String merge = start("form", "bcm_mergecontrollist", "kd.fi.bcm.formplugin.mergecontrol.MergeControlListPlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=1", "set:period=70182", "row:treeentryentity=0", "item:mergetoolbarap:allmerge");
        assertTrue(merge.contains("\"Period\":\"M03\",\"Entity\":\"A\",\"Process\":\"EIRpt\",\"AuditTrail\":\"EntityInput\",\"Currency\":\"CNY\",\"Account\":\"A01\",\"FMONEY\":80}"), merge);
        String progress = after(merge, "store:updatebcm_mergeprogressentity");
        assertTrue(progress.contains("\"fstatus\":\"2\",\"tasktype\":\"allmerge\""), progress);
        assertTrue(progress.contains("\"orgnumber\":\"A1\",\"tasktype\":\"convert\",\"fstatus\":\"2\"")
                && progress.contains("\"orgnumber\":\"A\",\"tasktype\":\"mergesum\",\"fstatus\":\"2\""), progress);
    }

    // J7-22
    @Test
    void aConversionRefusedForAnOrgListsItAmongTheFailedOrgsAlone() throws Exception {
        // at M02 the rate org has no rate: B is refused, C converts
        String out = start(StartJobsTest.run("J7-22", 5));
        assertTrue(out.contains("\"failOrgList\":[\"B\"]") && out.contains("\"successOrgList\":[\"C\"],\"success\":false"), out);
    }

    // J7-23
    @Test
    void aStalledRunIsTerminatedOnOpenAFinishedOneCannotBeForcedToFailAndAFailedOneShowsItsLog() throws Exception {
        String out = start("form", "bcm_mergeprogressentity", "kd.fi.bcm.formplugin.mergecontrol.MergeOperLogListPlugin", "--app", "cm",
                "--list", "bcm_mergeprogressentity", "--param", "KEY_MODEL_ID=1", "item:btn_delete", "select:80042", "item:btn_delete",
                "confirm:action_delete=ok:Yes", "item:taskstop", "select:80041", "link:fstatus=1");
        assertTrue(out.contains("tip:请先选择要强制失败的记录。"), out);
        assertTrue(out.contains("tip:只能强制失败进行中或终止中的记录。"), out);
        assertTrue(out.contains("tip:请先选择运行中状态的记录。"), out);
        assertTrue(out.contains("\"formId\":\"bcm_showmessage\",\"showType\":\"Modal\",\"caption\":\"合并失败\",\"params\":{\"message\":\"A1:accountBSoutofbalance\"}"), out);
        // the run of A, running since January without a heartbeat, is set terminated (5); the others stay
        String update = after(out, "store:updatebcm_mergeprogressentity{\"id\":80040");
        assertTrue(update.contains("\"fstatus\":\"5\""), update);
        assertFalse(out.contains("updatebcm_mergeprogressentity{\"id\":80041") || out.contains("updatebcm_mergeprogressentity{\"id\":80042"), out);
    }

    // J7-24
    @Test
    void theLedgerQueryNeedsItsSourceOrgsProcessAndAuditTrailThenOpensTheResultWithTheChosenMembers() throws Exception {
        String out = start("form", "bcm_standingbook", "kd.fi.bcm.formplugin.standingbook.ExtDataStandingBookPlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=1", "set:extdatamodel=59050", "set:currency=1601", "item:btn_query",
                "return:entity=rows:[{\"dim\":\"Entity\",\"sign\":\"entity\",\"number\":\"A1\",\"name\":\"Org A1\",\"id\":\"103\",\"scope\":\"10\",\"pid\":\"3000000101\"},"
                        + "{\"dim\":\"Entity\",\"sign\":\"entity\",\"number\":\"A\",\"name\":\"Org A\",\"id\":\"3000000101\",\"scope\":\"50\",\"pid\":\"100\"}]",
                "item:btn_query",
                "return:process=rows:[{\"dim\":\"Process\",\"sign\":\"process\",\"number\":\"EJE\",\"name\":\"Elimination\",\"id\":\"80029\",\"scope\":\"10\",\"pid\":\"80027\"}]",
                "return:audittrail=rows:[{\"dim\":\"AuditTrail\",\"sign\":\"audittrail\",\"number\":\"Manual\",\"name\":\"Manual\",\"id\":\"80070\",\"scope\":\"10\",\"pid\":\"0\"}]",
                "item:btn_query");
        assertTrue(out.contains("error:请选择“来源组织”。"), out);
        assertTrue(out.contains("error:请选择“过程”。"), out);
        assertTrue(out.contains("entity=\"OrgA1,OrgA的自己及所有下级\""), out);
        String opened = after(out, "openform:{\"formId\":\"bcm_standingbook_result\"");
        assertTrue(opened.contains("\"extModelId\":59050"), opened);
        assertTrue(opened.contains("{\\\"number\\\":\\\"A\\\",\\\"scope\\\":\\\"50\\\""), opened);
    }

    // J7-24: rows saved by the ledger editor (opened by its ledger page's update at ACT FY2024 M03) are found by the result
    // page of the ledger's query, the decimal amount too
    @Test
    void theLedgerEditorSavesRowsOfTheExtendsModelThatTheResultPageShows() throws Exception {
        String saved = start(StartJobsTest.run("J7-24", 3));
        assertTrue(saved.contains("\"formId\":\"bcm_standingbook_report\",\"showType\":\"MainNewTabPage\",\"caption\":\"拓展数据台账-数据更新\""), saved);
        List<String> stored = new ArrayList<>();
        for (String part : saved.split("store:insertbcm_extenddata")) {
            if (part.startsWith("{")) {
                stored.add("bcm_extenddata=" + part.substring(0, part.indexOf('}') + 1));
            }
        }
        assertEquals(2, stored.size(), saved);
        assertTrue(stored.get(0).contains("\"amount1\":100.5,\"model\":1,\"extmodel\":59050,\"modelnumber\":\"M1\",\"datamodel\":\"EM1\",\"org\":\"A\",\"entity\":\"A\","
                + "\"year\":\"FY2024\",\"currency\":\"CNY\",\"period\":\"M03\",\"process\":\"RAdj\",\"audittrail\":\"EntryAdj\",\"scenario\":\"ACT\"}"), saved);
        // the result page run with the rows so saved in place of the ones it is given
        List<String> args = new ArrayList<>(Arrays.asList(StartJobsTest.run("J7-24", 4)));
        args.removeIf(a -> a.startsWith("bcm_extenddata="));
        args.removeIf(a -> a.equals("--stored"));
        for (String row : stored) {
            args.add(3, row);
            args.add(3, "--stored");
        }
        String result = start(args.toArray(new String[0]));
        assertTrue(result.contains("[bcm_standingbook_result]entryentryentity:2rows"), result);
        assertTrue(result.contains("\"org\":\"A\",\"entity\":\"A\",\"process\":\"RAdj\",\"currency\":\"CNY\",\"audittrail\":\"EntryAdj\",\"amt\":100.5,")
                && result.contains("\"org\":\"A\",\"entity\":\"A\",\"process\":\"RAdj\",\"currency\":\"CNY\",\"audittrail\":\"EntryAdj\",\"amt\":200,"), result);
    }

    // J7-24: a row typed without its source org (the editor at M03) is refused by the row check, not by a failed save
    @Test
    void theLedgerEditorRefusesARowWithoutItsSourceOrgByItsRow() throws Exception {
        String[] args = StartJobsTest.run("J7-24", 3);
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("child:bcm_standingbook_report:spread:")) {
                args[i] = "child:bcm_standingbook_report:spread:spread:updateCellValue={\"values\":[{\"r\":1,\"c\":2,\"v\":\"RAdj\"},"
                        + "{\"r\":1,\"c\":3,\"v\":\"CNY\"},{\"r\":1,\"c\":4,\"v\":\"EntryAdj\"},{\"r\":1,\"c\":5,\"v\":100}]}";
            }
        }
        String out = start(args);
        assertTrue(out.contains("==child:bcm_standingbook_report:item:btn_save[bcm_standingbook_report]error:请检查第2行的“组织”、“币种”、“过程”、“审计线索”是否为空。"), out);
        assertFalse(out.contains("store:insertbcm_extenddata"), out);
    }

    // J7-24: a row of A1 (its data period at M03 opened for the run) passes the currency check on A1's own currency
    @Test
    void theLedgerEditorSavesARowOfAChildOrgInItsCurrencyWithItsStorageOrg() throws Exception {
        String out = start(StartJobsTest.run("J7-24", 5));
        assertTrue(out.contains("store:insertbcm_extenddata{\"id\":5000000402,\"amount1\":100,\"model\":1,\"extmodel\":59050,\"modelnumber\":\"M1\",\"datamodel\":\"EM1\","
                + "\"org\":\"A1\",\"entity\":\"A1\",\"year\":\"FY2024\",\"currency\":\"CNY\",\"period\":\"M03\",\"process\":\"RAdj\""), out);
    }

    // J7-24: the ledger's adjust opens the editor on the row picked in the result page as a report adjustment (RAdj, the
    // working-paper audit trail CWP); the amount typed is saved as such a row
    @Test
    void theLedgersAdjustOpensTheEditorOnThePickedRowAsAReportAdjustmentAndSavesIt() throws Exception {
        String out = start(StartJobsTest.run("J7-24", 7));
        assertTrue(out.contains("\"formId\":\"bcm_standingbook_report\",\"showType\":\"MainNewTabPage\",\"caption\":\"拓展数据台账-数据调整\""), out);
        assertTrue(out.contains("{\"r\":1,\"v\":\"A\",\"c\":0},{\"r\":1,\"v\":\"A\",\"c\":1},{\"r\":1,\"v\":\"RAdj\",\"c\":2},{\"r\":1,\"v\":\"CNY\",\"c\":3},"
                + "{\"r\":1,\"v\":\"CWP\",\"c\":4},{\"r\":1,\"v\":\"0.00\",\"c\":5}"), out);
        assertTrue(out.contains("store:insertbcm_extenddata{\"id\":5000000402,\"amount1\":-30,\"extmodel\":59050,\"modelnumber\":\"M1\",\"datamodel\":\"EM1\","
                + "\"org\":\"A\",\"entity\":\"A\",\"year\":\"FY2024\",\"currency\":\"CNY\",\"period\":\"M03\",\"process\":\"RAdj\",\"audittrail\":\"CWP\",\"scenario\":\"ACT\""), out);
        assertTrue(out.contains("拓展数据台账-数据调整保存成功。"), out);
        assertFalse(out.contains("获取查询结果失败"), out);
    }

    // J7-24: deleting a saved row on the result page (the ledger page's query at M03) asks first; the ledger's save deletes it
    @Test
    void aRowDeletedOnTheResultPageIsDeletedByTheLedgersSave() throws Exception {
        String row = "bcm_extenddata={\"id\":%d,\"model\":1,\"extmodel\":59050,\"modelnumber\":\"M1\",\"datamodel\":\"EM1\",\"org\":\"A\","
                + "\"entity\":\"A\",\"year\":\"FY2024\",\"currency\":\"CNY\",\"period\":\"M03\",\"process\":\"RAdj\",\"audittrail\":\"EntryAdj\","
                + "\"scenario\":\"ACT\",\"amount1\":%d}";
        String out = start("form", "bcm_standingbook", "kd.fi.bcm.formplugin.standingbook.ExtDataStandingBookPlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=1", "--stored", String.format(row, 3000000001L, 100), "--stored", String.format(row, 3000000002L, 200),
                "set:extdatamodel=59050", "set:currency=1601", "set:period=70182",
                "return:entity=rows:[{\"dim\":\"Entity\",\"sign\":\"entity\",\"number\":\"A\",\"name\":\"Org A\",\"id\":\"3000000101\",\"scope\":\"10\",\"pid\":\"100\"}]",
                "return:process=rows:[{\"dim\":\"Process\",\"sign\":\"process\",\"number\":\"RAdj\",\"name\":\"RAdj\",\"id\":\"80024\",\"scope\":\"10\",\"pid\":\"80021\"}]",
                "return:audittrail=rows:[{\"dim\":\"AuditTrail\",\"sign\":\"audittrail\",\"number\":\"EntryAdj\",\"name\":\"Entry adjustment\",\"id\":\"70211\","
                        + "\"scope\":\"10\",\"pid\":\"70210\"}]",
                "item:btn_query", "item:btn_edit", "child:bcm_standingbook_result:row:entryentity=0", "child:bcm_standingbook_result:op:deleteentry",
                "child:bcm_standingbook_result:confirm:del=yes", "item:btn_save");
        assertTrue(out.contains("[bcm_standingbook_result]confirmdel(OKCancel):删除选中的记录后将无法恢复，确认删除该记录？"), out);
        assertTrue(out.contains("store:deletebcm_extenddata3000000001"), out);
        assertFalse(out.contains("store:deletebcm_extenddata3000000002"), out);
    }

    // J7-24: the ledger editor at M03 with an optional Account column and an optional date field before Amount (given with --stored)
    @Test
    void theLedgerEditorSavesARowWithItsOptionalColumnsLeftBlankAndAsksForABlankAmount() throws Exception {
        String[] open = {"form", "bcm_standingbook", "kd.fi.bcm.formplugin.standingbook.ExtDataStandingBookPlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=1",
                "--stored", "bcm_extmodeldim={\"id\":80062,\"extmodelid\":59050,\"dimension\":15,\"sequence\":1,\"uniquecheck\":false,\"isnecessary\":false}",
                "--stored", "bcm_structofextend={\"id\":80064,\"model\":1,\"number\":\"DDATE\",\"name\":\"Due date\",\"datatype\":\"5\",\"fieldmapped\":\"date1\"}",
                "--stored", "bcm_extmodelfield={\"id\":80065,\"extmodelid\":59050,\"extfield\":80064,\"sequence\":0,\"uniquecheck\":false,\"isnecessary\":false}",
                "set:extdatamodel=59050", "set:currency=1601", "set:period=70182",
                "return:entity=rows:[{\"dim\":\"Entity\",\"sign\":\"entity\",\"number\":\"A\",\"name\":\"Org A\",\"id\":\"3000000101\",\"scope\":\"10\",\"pid\":\"100\"}]",
                "return:process=rows:[{\"dim\":\"Process\",\"sign\":\"process\",\"number\":\"RAdj\",\"name\":\"RAdj\",\"id\":\"80024\",\"scope\":\"10\",\"pid\":\"80021\"}]",
                "return:audittrail=rows:[{\"dim\":\"AuditTrail\",\"sign\":\"audittrail\",\"number\":\"EntryAdj\",\"name\":\"Entry adjustment\",\"id\":\"70211\","
                        + "\"scope\":\"10\",\"pid\":\"70210\"}]",
                "item:btn_query", "item:btn_update"};
        String row = "child:bcm_standingbook_report:spread:spread:updateCellValue={\"values\":[{\"r\":1,\"c\":1,\"v\":\"A\"},{\"r\":1,\"c\":2,\"v\":\"RAdj\"},"
                + "{\"r\":1,\"c\":3,\"v\":\"CNY\"},{\"r\":1,\"c\":4,\"v\":\"EntryAdj\"}%s]}";
        List<String> args = new ArrayList<>(List.of(open));
        args.addAll(List.of(String.format(row, ",{\"r\":1,\"c\":7,\"v\":100}"), "child:bcm_standingbook_report:item:btn_save"));
        String saved = start(args.toArray(new String[0]));
        assertTrue(saved.contains("[bcm_standingbook_report]success:保存成功。"), saved);
        assertTrue(saved.contains("store:insertbcm_extenddata{\"id\":5000000402,\"amount1\":100,"), saved);

        args = new ArrayList<>(List.of(open));
        args.addAll(List.of(String.format(row, ""), "child:bcm_standingbook_report:item:btn_save"));
        String blank = start(args.toArray(new String[0]));
        assertTrue(blank.contains("[bcm_standingbook_report]error:第2行，请输入必录字段“Amount”的值。"), blank);
    }

    // J7-25
    @Test
    void generatingTheInterCompanyDraftNeedsTheReportsSearchConditions() throws Exception {
        String out = start("form", "bcm_intrcslreportfillin", "kd.fi.bcm.formplugin.innertrade.report.IntrCslReportFillInPlugin", "--app", "cm",
                "item:btn_caculate");
        assertTrue(out.contains("==item:btn_caculate[bcm_intrcslreportfillin]tip:请完善搜索条件。"), out);
    }

    // J7-18
    @Test
    void theShareRelationListShowsTheRelationsInForceInThePeriodAndDeletesAllOfTheInvestee() throws Exception {
        String out = start("form", "bcm_invsharerelalist", "kd.fi.bcm.formplugin.invest.InvShareRelaListPlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=1", "set:scenario=5000000201", "set:year=3000000300", "set:period=5000000401", "item:btn_addnew",
                "tree:tree_org=102", "item:btn_delete", "confirm:btn_delete=yes", "item:bar_invdebug");
        // at the end of M01, B is held by C (20, 2024-01-10) and A1 (70, raised on 2024-01-20); A1's 60 is superseded
        assertTrue(out.contains("==tree:tree_org=102[bcm_invsharerelalist]billlistaprows:2[80821,80822]"), out);
        assertTrue(out.contains("==item:btn_addnew[bcm_invsharerelalist]tip:被投资单位必须为独立法人公司。"), out);
        assertTrue(out.contains("store:deletebcm_invsharerela80820store:deletebcm_invsharerela80821store:deletebcm_invsharerela80822"), out);
        assertFalse(out.contains("deletebcm_invsharerela80823"), out);
        assertTrue(out.contains("store:insertbcm_invchangetype{\"id\":5000000403,\"model\":1,\"isdefault\":true,\"enable\":true,\"dseq\":1,\"number\":\"ADD\""), out);
    }

    // J7-21
    @Test
    void changeCaseRecordsAreExecutedOnceRecalledAndLoadedFromOrgChanges() throws Exception {
        String out = start("form", "bcm_invchangehandle", "kd.fi.bcm.formplugin.invest.changecase.InvCaseHandleListPlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=1", "select:80834,80835", "item:btn_handle", "item:btn_back", "item:btn_loadorg",
                "return:loadorg={\"isAllCase\":\"1\",\"entityNumber\":\"A\",\"period\":\"5000000401,402\"}");
        assertTrue(out.contains("message:成功执行1条，失败1条。|【CC1|D->A|M01->M01】已执行成功，不能重复执行。"), out);
        assertTrue(out.contains("\"id\":80834,\"model\":1,\"case\":80833,\"scenario\":5000000201,\"year\":3000000300,\"period\":402,\"tarperiod\":402,\"org\":80830,\"tarorg\":80831,\"tarorgnumber\":\"D\",\"tarparentorg\":3000000101,\"status\":\"1\"}"), out);
        assertTrue(out.contains("\"status\":\"2\",\"reason\":\"【CC1|D->A|M01->M01】已执行成功，不能重复执行。\""), out);
        assertTrue(out.contains("success:成功撤回2条，失败0条。"), out);
        assertTrue(out.contains("\"id\":80835,\"model\":1,\"case\":80833,\"scenario\":5000000201,\"year\":3000000300,\"period\":5000000401,\"tarperiod\":5000000401,\"org\":80830,\"tarorg\":80831,\"tarorgnumber\":\"D\",\"tarparentorg\":3000000101,\"status\":\"0\"}"), out);
        assertTrue(out.contains("confirm(OK):加载组织变动记录1条。"), out);
        assertTrue(out.contains("store:insertbcm_invcasepagedim{\"id\":5000000409,\"status\":\"0\",\"tarorgnumber\":\"D\",\"model\":1,\"case\":80837,"), out);
    }

    // J7-23
    @Test
    void monitorCountsOrgsPerFlowStatusAndRanksReturnsAndCommits() throws Exception {
        // the merge control list on Entity at M02 opens the monitor
        String out = start(StartJobsTest.run("J7-23", 1));
        // below the root at M02: C submitted, B returned, A and D not submitted
        assertTrue(out.contains("\"commited\":1,\"returned\":1,\"uncommit\":2,\"total\":4"), out);
        assertTrue(out.contains("[chart_commited=1,chart_returned=1,chart_uncommit=2]"), out);
        // shown after the refresh by org, then after the refresh by report
        String byOrg = out.substring(0, out.indexOf("==child:bcm_mergecontrolmonitor:set:returnfiltertype=2"));
        String byReport = out.substring(byOrg.length());
        assertTrue(byOrg.contains("\"fcentity\":104,\"fcentitynumber\":\"C\",\"fcentityname\":\"OrgC\",\"fccommittime\":\"2024-03-0510:00:00\",\"fcrank\":1"), byOrg);
        // by report: C's committed report (changed 2024-03-06) counts, not its org row
        assertTrue(byReport.contains("\"fcentity\":104,\"fcentitynumber\":\"C\",\"fcentityname\":\"OrgC\",\"fccommittime\":\"2024-03-0609:00:00\",\"fcrank\":1"), byReport);
    }
}
