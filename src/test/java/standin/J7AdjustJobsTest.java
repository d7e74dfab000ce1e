/*
 * Drives the adjustment forms of area J7 through StartJobsTest.startOn on one data file and checks
 * the printed trace of each run by substring. Each test either builds an argument list or takes a
 * prepared job from StartJobsTest.run, starts it and asserts on the returned printout. A built
 * list holds a form id, its plugin class, options such as --list, --app, --param and --stored,
 * then user actions in order. The helpers list, query and editorOpenedFromTheList put fixed form
 * arguments before the actions; the last one first runs the entry list to capture what it hands to
 * the entry editor. after and substring cuts narrow a check to the printout after a given step,
 * and the tests share only static constants.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.common.util.ObjectSerialUtil;

/** Jobs of the adjustment part of area J7 (adjust, linkagemapping) run through the start on example/J7.json (its screens are
 * in J7-screens.txt, opened by J7JobsTest). */
class J7AdjustJobsTest {

    /**
     * Passed to StartJobsTest.startOn by every run in this class, so the ids, numbers and names
     * the assertions expect are the ones a run on this data prints; changing the file shifts
     * expectations throughout.
     */
    private static final String DATA = "example/J7.json";

    /**
     * Hands the arguments unchanged to StartJobsTest.startOn together with DATA and returns that
     * run's whole printout as one string for the tests to search; an exception from the run fails
     * the calling test.
     */
    private static String start(String... args) throws Exception {
        return StartJobsTest.startOn(DATA, args);
    }

    /** The printout from the first place of the text on (the whole printout when it isn't there). */
    private static String after(String out, String text) {
        // indexOf finds the first match, so later repeats of the text stay in the result:
        // after("a==x b==x c", "==x") gives "==x b==x c". A missing text returns the whole
        // printout, so the following check searches everything instead of throwing.
        return out.contains(text) ? out.substring(out.indexOf(text)) : out;
    }

    /**
     * The job J7-04 runs twice, with 0 and with 1, as separate starts; each assertion searches
     * anywhere in its own run's printout, so the order of the checked pieces within a run is not
     * tested.
     */
    @Test
    void newEntryHeaderOffersTheModelsTypesAndTemplatesRefusesMissingFieldsAndReturnsTheHeader() throws Exception {
        // the entry list's btn_addnew on org A opens the header page
        String out = start(StartJobsTest.run("J7-04", 0));
        // Only the opening part of the offered business-type list is matched, so types listed
        // after RPTADJUSTSELFLEVEL do not affect the check.
        assertTrue(out.contains("bussnesstypeitems:[RADJ=报表调整,EADJ=折算后调整,PADJ=比例调整,ADJUSTSELFLEVEL=本级调整,OFFSETSELFLEVEL=本级抵销,"
                + "RPTADJUSTSELFLEVEL=本级报表调整,"), out);
        // the templates of the offered business types, after the default one
        assertTrue(out.contains("templateitems:[0=默认,70091=Intercompanysales,70092=Unrealisedprofit]"), out);
        // Printed steps take the form ==action[formId] followed by what the step produced; here
        // the click on btn_ok in the child header form yields a tip, so the header is refused
        // while a field is empty instead of being returned.
        assertTrue(out.contains("==child:bcm_adjust_basicinfo:click:btn_ok[bcm_adjust_basicinfo]tip:更新周期不能为空。"), out);
        // a type that posts to no org-relation process is made on the selected org; the list opens the new entry in the editor
        assertTrue(out.contains("\"bussnesstype\":\"EADJ\"") && out.contains("\"merge\":3000000101,\"name\":\"Elimination\""), out);
        // The two keys are matched independently, not inside one object, so this only shows that
        // some opening of the entry editor in addNew mode was printed.
        assertTrue(out.contains("\"formId\":\"bcm_adjustoffset_entry\"") && out.contains("\"loadType\":\"addNew\""), out);
        // an offset type is made on the selected merge node A, in several currencies with A's CNY as the foreign one
        out = start(StartJobsTest.run("J7-04", 1));
        // The second run must not print the refusal for an empty merge node, showing the selected
        // node reached the header for the offset type.
        assertFalse(out.contains("tip:合并节点不能为空。"), out);
        // The first piece is one contiguous match, so multiplecurrency "1" must sit directly
        // before the OFFSETSELFLEVEL type in the same record; the foreign currency and the
        // merge/name pair may appear anywhere.
        assertTrue(out.contains("\"multiplecurrency\":\"1\",\"bussnesstype\":\"OFFSETSELFLEVEL\"") && out.contains("\"foreigncurrency\":1601")
                && out.contains("\"merge\":3000000101,\"name\":\"Offset\""), out);
    }

    // J7-04: a new report adjustment from the list on the leaf org A1, typed on the default layout, saved, and on the next
    // start listed on A1 and found by the list's search
    @Test
    void aNewReportAdjustmentOnALeafOrgIsSavedWithItsLinesThenListedAndFound() throws Exception {
        // One run covers the whole job, including the later start that lists the saved entry and
        // searches its lines.
        String out = start(StartJobsTest.run("J7-04", 8));
        // the account typed on a line fills the line's org with the entry's org A1
        assertTrue(out.contains("{\"r\":1,\"v\":\"OrgA1|A1\",\"c\":3}]]"), out);
        // Both messages must appear: the check passed and the save finished.
        assertTrue(out.contains("success:校验通过。") && out.contains("success:保存操作成功。"), out);
        // templatecatalog, entity and belongorg are matched as one run of keys, so entity and
        // belongorg both equal 103 in the same header record.
        assertTrue(out.contains("\"number\":\"ADJ-R1\",\"name\":\"Report\",") && out.contains("\"templatecatalog\":59010,\"entity\":103,\"belongorg\":103"), out);
        // The stored line must carry the dimensions in exactly this order, with entity and merge
        // both 103, the leaf org itself.
        assertTrue(out.contains("\"adjust\":5000000402,\"model\":1,\"scenario\":5000000201,\"year\":3000000300,\"period\":5000000401,\"process\":80024,"
                + "\"currency\":1601,\"entity\":103,\"account\":1516,\"audittrail\":70211,\"merge\":103"), out);
        // lastIndexOf picks the final opening of the entry list, the later start, and every check
        // below sees only that tail. If the list never opened, lastIndexOf gives -1 and substring
        // throws, so the test errors instead of failing an assertion.
        String next = out.substring(out.lastIndexOf("==openbcm_rptadjust_list"));
        // billlistaprows prints the row count and then the rows, id, number and name run together;
        // exactly one row here means the new entry is the only one listed.
        assertTrue(next.contains("billlistaprows:1[5000000402ADJ-R1Report]"), next);
        // after narrows to the output from the search click onward, so the two ids counted there
        // are the entry's lines found by the search, not the earlier list rows.
        assertTrue(after(next, "item:toolbarap:btn_query").contains("billlistaprows:2[5000000411,5000000412]"), next);
    }

    @Test
    void targetPeriodDialogRefusesAMissingPeriodThenReturnsTheChosenYearAndPeriod() throws Exception {
        // the entry list's btn_elim on ADJ-0101 opens the dialog on the next period
        String out = start(StartJobsTest.run("J7-04", 2));
        // The dialog's fields dump, printed before any user choice, already holds period 402 along
        // with the model, scenario and year, and the rate flag off.
        assertTrue(out.contains("fields:id=0,model=1,scenario=5000000201,year=3000000300,period=402,isupdaterate=false"), out);
        // A confirm with no year or period gives an error and no return; the return checked next
        // comes from a later confirm in the same run.
        assertTrue(out.contains("==child:bcm_adjustelimselect:item:toolbarap:btn_confirm[bcm_adjustelimselect]error:请选择财年、期间"), out);
        // Only the rate flag, period and year go back to the list, as one JSON object; the rate
        // flag is now true.
        assertTrue(out.contains("returntoparent:{\"isupdaterate\":true,\"period\":402,\"year\":3000000300}"), out);
        // ADJ-0101 is carried into M02 with its lines reversed
        assertTrue(after(out, "store:insertbcm_rptadjust{").contains("\"number\":\"ADJ-0201\",\"name\":\"Intercompanysales\""), out);
        // insertbcm_rptadjustdata differs from insertbcm_rptadjust{ right after the entity name,
        // so the header insert cannot match here and the cut starts at the first inserted line.
        String line = after(out, "store:insertbcm_rptadjustdata{");
        // startsWith pins that first inserted line: new id 5000000413 with debit 0 and credit
        // 1000, then period 402 on the same org and account 1516 further on.
        assertTrue(line.startsWith("store:insertbcm_rptadjustdata{\"id\":5000000413,\"debit\":0,\"credit\":1000,")
                && line.contains("\"period\":402,\"entity\":3000000101,\"account\":1516"), line);
    }

    @Test
    void batchSaveDialogReturnsTheOptionsAndKeepsThemPerOperationTypeForTheUser() throws Exception {
        // the entry list's btn_save on ADJ-0101 opens the dialog
        String out = start(StartJobsTest.run("J7-05", 0));
        // The options come back as one object; autoSubmit true and autoAudit false are the values
        // the list then applies to the background save checked below.
        assertTrue(out.contains("returntoparent:{\"autoAudit\":false,\"autoCreateRiff\":false,\"autoSubmit\":true,\"rebuildLinkMap\":false,\"resetGmSeq\":true}"), out);
        // the stored choice for "continue" stays, the one for "save" is added
        assertTrue(out.contains("updatebcm_adjustuserconfig{\"id\":70001,\"model\":1,\"user\":1,\"auditconfig\":\"[{\\\"autoCreateRiff\\\":false,"
                + "\\\"autoSubmit\\\":false,\\\"rebuildLinkMap\\\":true,\\\"resetGmSeq\\\":true,\\\"type\\\":\\\"continue\\\"},{\\\"autoCreateRiff\\\":false,"
                + "\\\"autoSubmit\\\":true,\\\"rebuildLinkMap\\\":false,\\\"resetGmSeq\\\":true,\\\"type\\\":\\\"save\\\"}]\""), out);
        // the list saves ADJ-0101 with these options in the background: submitted after the save
        String saved = after(out, "store:updatebcm_rptadjust{");
        // saved starts at the first header update; both the number of ADJ-0101 and status "3" must
        // appear after that point.
        assertTrue(saved.contains("\"id\":70141,\"number\":\"ADJ-0101\"") && saved.contains("\"status\":\"3\""), saved);
    }

    @Test
    void auditDialogStartsFromTheUsersStoredChoiceHidesAutoSubmitAndTurnsOnAutoAudit() throws Exception {
        // the entry list's btn_gencontinue_audit at M02 opens the dialog
        String out = start(StartJobsTest.run("J7-09", 1));
        // Hiding autosubmit and relabelling resetgmseq mark the audit form of the dialog.
        assertTrue(out.contains("hide:autosubmit") && out.contains("resetgmseqcaption:审核前分组、序号重排"), out);
        // The fields dump before any change matches the stored "continue" record of user config
        // 70001 checked in the batch save test: resetgmseq and rebuildlinkmap true, autocreateriff
        // and autosubmit false.
        assertTrue(out.contains("fields:id=0,model=1,resetgmseq=true,autocreateriff=false,rebuildlinkmap=true,autosubmit=false"), out);
        // The returned object differs from the opening fields in autoAudit and autoCreateRiff,
        // both true, so the dialog returns its state after the run's actions, not the stored
        // choice.
        assertTrue(out.contains("returntoparent:{\"autoAudit\":true,\"autoCreateRiff\":true,\"autoSubmit\":false,\"rebuildLinkMap\":true,\"resetGmSeq\":true}"), out);
        // the period-continued ADJ-0103 is carried into M02 and audited
        String carried = after(out, "store:insertbcm_rptadjust{");
        // startsWith pins the first inserted header: new id 5000000404 with status "4", and the
        // number ADJ-0103 and period 402 must follow in the printout after it.
        assertTrue(carried.startsWith("store:insertbcm_rptadjust{\"id\":5000000404,\"status\":\"4\"") && carried.contains("\"number\":\"ADJ-0103\"")
                && carried.contains("\"period\":402"), carried);
    }

    @Test
    void progressListHidesFinishedRunsUntilAskedFiltersByTypeAndShowsTheFailureLog() throws Exception {
        // Started directly on the progress form over its list entity, for the model, scenario,
        // year and period given as params. The actions run in order: a progress-bar step, showing
        // succeeded runs, showing failed runs, selecting run 70042, another progress step, opening
        // its failed log, then filtering by operation type "6".
        String out = start("form", "bcm_adjustprogress", "kd.fi.bcm.formplugin.adjust.AdjustOperationProgressPlugin", "--list",
                "bcm_adjustprogressentity", "--app", "cm", "--param", "KEY_MODEL_ID=1", "--param", "scenario=5000000201", "--param", "year=3000000300",
                "--param", "period=5000000401", "progress:progressbarap", "set:showsuccess=true", "set:showfailed=true", "select:70042",
                "progress:progressbarap", "link:failedlog=1", "set:operationtype=\"6\"");
        // the period's runs: only the running one at first (70044 is of another period)
        assertTrue(out.contains("billlistaprows:1[70043]"), out);
        // a running operation is shown below 100%, counting failed entries as done; a failed one at 100% with its time
        assertTrue(out.contains("counttext:总分录数：10") && out.contains("progressbarapprogress:70%执行中:70%"), out);
        // One contiguous match: the cost-time text of the failed run is followed directly by its
        // 100% bar, so time and bar come from the same refresh.
        assertTrue(out.contains("costtimetext:耗时：1小时、2分钟、5秒[bcm_adjustprogress]progressbarapprogress:100%执行失败:100%"), out);
        // Each set: step restarts the bar and reloads the list; showing succeeded runs adds 70041
        // to the running 70043, giving 2 rows.
        assertTrue(out.contains("==set:showsuccess=true[bcm_adjustprogress]progressbarapprogress:start[bcm_adjustprogress]billlistaprows:2[70041,70043]"), out);
        // Showing failed runs as well adds 70042, giving 3 rows in id order.
        assertTrue(out.contains("==set:showfailed=true[bcm_adjustprogress]progressbarapprogress:start[bcm_adjustprogress]billlistaprows:3[70041,70042,70043]"), out);
        // The failed-log link opens a modal message form; its text puts one failed entry per line,
        // number first, joined by a newline.
        assertTrue(out.contains("\"formId\":\"bcm_showmessage\",\"showType\":\"Modal\",\"caption\":\"详细日志\",\"params\":{\"message\":"
                + "\"ADJ-0002:theentryisauditedandcannotbedeleted.\\nADJ-0005:theentryislockedbyUser2.\"}"), out);
        // Filtering on operation type "6" leaves only 70043 even with both show flags on.
        assertTrue(out.contains("==set:operationtype=\"6\"[bcm_adjustprogress]progressbarapprogress:start[bcm_adjustprogress]billlistaprows:1[70043]"), out);
    }

    @Test
    void formulaDialogsShowTheFormulasMembersAndWriteTheChosenOnesBack() throws Exception {
        // The formula param is a JSON string whose inner quotes are escaped twice, once for Java
        // and once for the JSON value. The account is cleared, then period 402 and account 1517
        // are set before the confirm, and these changes shape the returned formula.
        String out = start("form", "bcm_papervformula", "kd.fi.bcm.formplugin.adjust.template.PaperVFormulaPlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=1", "--param", "formula=\"V(\\\"E.A\\\",\\\"A.A03\\\")\"", "set:bcm_account=",
                "set:bcm_period=402", "set:bcm_account=1517", "op:confirm");
        // The opening fields show the members read from the formula: entity 3000000101 and account
        // 1512 for A03, with the float combo "0".
        assertTrue(out.contains("fields:id=0,bcm_entity=3000000101,bcm_account=1512,comboisfloat=\"0\""), out);
        // The returned formula gains a P.M02 member from period 402, and A.A08, account 1517,
        // replaces A.A03.
        assertTrue(out.contains("returntoparent:\"V(\\\"E.A\\\",\\\"P.M02\\\",\\\"A.A08\\\")\""), out);
        // TPL01's cell: the formula picker opens the GETJLENTRY guide, whose formula goes into the cell; the cell's formula
        // opens the guide again on its members; A08 alone changed keeps B; the saved template's cell opens the guide on them
        out = start(StartJobsTest.run("J7-07", 3));
        // The formula picker, reached inside the J7-07 job, opens the GETJLENTRY guide form.
        assertTrue(out.contains("[bcm_formulapicker]openform:{\"formId\":\"bcm_getjlentryformula\""), out);
        // setFormula writes two cells of row 1: column 6 cleared to null and column 5 given the
        // guide's formula with merge A, scope 10, members E.B and A.A03 and compute type "-".
        assertTrue(out.contains("clientcalladjustreport.setFormula:[[{\"r\":1,\"f\":null,\"c\":6},{\"r\":1,\"f\":\"GETJLENTRY(\\\"A\\\","
                + "\\\"10\\\",\\\"E.B,A.A03\\\",\\\"-\\\")\",\"c\":5}]]"), out);
        // Reopened on the cell's formula, the guide reads each argument back into its fields:
        // merge, scope "10", compute type "-", entity 102 for B and account 1512 for A03.
        assertTrue(out.contains("fields:id=0,bcm_merge=3000000101,mergescope=\"10\",computetype=\"-\",bcm_entity=102,bcm_account=1512"), out);
        // After only the account changed in the guide, the cell's formula keeps E.B and swaps
        // A.A03 for A.A08.
        assertTrue(out.contains("{\"r\":1,\"f\":\"GETJLENTRY(\\\"A\\\",\\\"10\\\",\\\"E.B,A.A08\\\",\\\"-\\\")\",\"c\":5}"), out);
        // Cut at the first showing of the guide and matched anywhere after it, so any later
        // opening with account 1517, such as the one from the saved template, satisfies this.
        assertTrue(after(out, "==child:bcm_getjlentryformula:show").contains(
                "fields:id=0,bcm_merge=3000000101,mergescope=\"10\",computetype=\"-\",bcm_entity=102,bcm_account=1517"), out);
        String jl = "kd.fi.bcm.formplugin.adjust.GetJLEntryFormulaPlugin";
        // The formula given here stops after its first argument with no closing parenthesis.
        out = start("form", "bcm_getjlentryformula", jl, "--app", "cm", "--param", "KEY_MODEL_ID=1", "--param",
                "formula=\"GETJLENTRY(\\\"A\\\"\"");
        // The error repeats the formula exactly as given, inside the message.
        assertTrue(out.contains("error:“GETJLENTRY(\"A\"”为无效公式。"), out);
    }

    @Test
    void catalogTreeKeepsItsRootAndDeletesAnEmptyCatalog() throws Exception {
        // The first delete comes before any tree node is chosen and falls on the root; then
        // catalog 70121 is chosen, deleted and the confirm answered yes.
        String out = start("form", "bcm_adjustcatalog", "kd.fi.bcm.formplugin.adjust.catalog.AdjReportCatalogPlugin", "--param",
                "KEY_MODEL_ID=1", "--app", "cm", "click:btn_delete", "tree:templatecatalog=70121", "click:btn_delete",
                "confirm:deletecatalog_comfirm=yes:yes");
        // Only the first delete, made on the root, produces this tip.
        assertTrue(out.contains("==click:btn_delete[bcm_adjustcatalog]tip:根节点不能删除。"), out);
        // The success message and the store delete of id 70121 must both appear, so the confirmed
        // delete removed that record.
        assertTrue(out.contains("success:删除成功。") && out.contains("store:deletebcm_templatecatalog70121"), out);
        // The operation log names the catalog by number and name, with spaces dropped as in all
        // printed values.
        assertTrue(out.contains("\"opdescription\":\"“ADJ02Year-endadjustments”维护成功。\""), out);
    }

    @Test
    void catalogScopeSaveRebuildsTheMembersFromThePickedAccounts() throws Exception {
        // --pk 59011 opens the stored catalog; the return: step hands back two picked account
        // members, A07 with scope 10 and PL with scope 40, and op:save stores them.
        String out = start("form", "bcm_adjustcatalogscope", "kd.fi.bcm.formplugin.adjust.catalog.AdjustCatalogScopeEditPlugin", "--app", "cm",
                "--param", "model=\"1\"", "--pk", "59011", "row:entryentity=0", "click:account",
                "return:account=rows:[{\"dim\":\"Account\",\"type\":\"m\",\"number\":\"A07\",\"name\":\"Revenue\",\"id\":1516,\"scope\":10,\"pid\":\"\"},"
                        + "{\"dim\":\"Account\",\"type\":\"m\",\"number\":\"PL\",\"name\":\"Profit and loss\",\"id\":1502,\"scope\":40,\"pid\":\"\"}]",
                "op:save");
        // the stored members show in the account column when the catalog opens
        assertTrue(out.contains("\"account\":\"Inventory,Costofsales\""), out);
        // The save updates record 59011 rather than inserting a new catalog.
        assertTrue(out.contains("updatebcm_templatecatalog{\"id\":59011,"), out);
        // After the save, the account column is built from the picked names, with a label appended
        // after them.
        assertTrue(out.contains("\"account\":\"Revenue,Profitandloss,所有下级\""), out);
        // The sub-entries are rebuilt in pick order with new ids, each keeping the member's scope,
        // dimension 15 and member id; the members shown at opening are no longer among them.
        assertTrue(out.contains("\"subentryentity\":[{\"id\":5000000402,\"seq\":1,\"classtype\":\"bcm_accountmembertree\",\"scope\":\"10\",\"applytype\":\"0\","
                + "\"dimension\":15,\"member\":1516},{\"id\":5000000403,\"seq\":2,\"classtype\":\"bcm_accountmembertree\",\"scope\":\"40\",\"applytype\":\"0\","
                + "\"dimension\":15,\"member\":1502}]"), out);
    }

    @Test
    void defaultLayoutsAreReplacedForEveryFunctionThatTakesALayout() throws Exception {
        // the entry layout editor (the entry list's btn_showadjustpageset) opens the default layouts with btn_setdefault
        String out = start(StartJobsTest.run("J7-08", 2));
        // The default-layout grid opens with two rows: function "1" with layout 70021, and
        // function "3" with no layout yet.
        assertTrue(out.contains("entryentity:2rows[0]{\"id\":0,\"seq\":1,\"function\":\"1\",\"layoutset\":70021}[1]{\"id\":0,\"seq\":2,\"function\":\"3\"}"), out);
        // The old default set 70031 is deleted directly before the inserts, so the defaults are
        // replaced rather than updated.
        assertTrue(out.contains("deletebcm_pagelayoutdefset70031store:insertbcm_pagelayoutdefset"), out);
        // Function "3" is stored with layout 70022 under a new id.
        assertTrue(out.contains("insertbcm_pagelayoutdefset{\"id\":5000000403,\"function\":\"3\",\"model\":1,\"layout\":70022}"), out);
    }

    @Test
    void continueSettingsSaveTheScenariosAndPeriodsChosenInTheDialogs() throws Exception {
        // the entry list's btn_continueset opens the settings; the dialogs return ACT alone and Scenario with all below,
        // and all years and FY2024 M02
        String out = start(StartJobsTest.run("J7-09", 0));
        // the stored scopes as the row shows them, and as the period dialog gets them
        assertTrue(out.contains("\"scenarioset\":\"ACT(仅自己)\",\"noeffectorg\":\"A1(仅自己)\",\"effectiveset\":\"FY2024:M02,M01\""), out);
        // effective maps a key of four parts joined by @ to the chosen period ids, here 402 and
        // 5000000401, in the form the period dialog receives.
        assertTrue(out.contains("\"effective\":\"{\\\"0@3000000300@1@1\\\":[402,5000000401]}\""), out);
        // The scenario dialog's return becomes two rows in order: scope 10 on member 5000000201,
        // then scope 40 on member 200.
        assertTrue(out.contains("\"scenarios\":[{\"id\":5000000403,\"seq\":1,\"scenarioscope\":10,\"isexcept\":\"0\",\"scenariomeb\":5000000201},"
                + "{\"id\":5000000404,\"seq\":2,\"scenarioscope\":40,\"isexcept\":\"0\",\"scenariomeb\":200}]"), out);
        // After the dialogs, the row text lists FY2024 M02 and then a label for all years.
        assertTrue(out.contains("\"effectiveset\":\"FY2024:M02;所有年\""), out);
        // One effective row ends with applytype "2" and yearscope "1"; another ends with year
        // 3000000300 and period 402.
        assertTrue(out.contains("\"applytype\":\"2\",\"yearscope\":\"1\"}") && out.contains("\"effectiveyear\":3000000300,\"effectiveperiod\":402}]"), out);
    }

    @Test
    void exportPlanRefusesAnEmptyNameThenSavesTheNameAndOrgScope() throws Exception {
        // plan is a JSON string param naming plan 70011 with one org entry; the name is cleared
        // and btnok clicked, then the name is typed and btnok clicked again.
        String out = start("form", "bcm_adjustexportplanedit", "kd.fi.bcm.formplugin.adjust.export.AdjustBatchExportPlanEditPlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=1", "--param", "plan=\"{\\\"id\\\":70011,\\\"modelId\\\":1,\\\"orgList\\\":[{\\\"id\\\":\\\"102\\\",\\\"scope\\\":\\\"10\\\"}]}\"",
                "set:name=", "click:btnok", "set:name=Quarter-end", "click:btnok");
        // The first click, with the name empty, gives this error and no return.
        assertTrue(out.contains("error:“名称”不能为空。"), out);
        // The contiguous match shows the parent's success message following the return of the plan
        // id as a string.
        assertTrue(out.contains("returntoparent:{\"id\":\"70011\"}[parent]success:保存成功。"), out);
        // The update keeps the plan's number P01 and stores the new name.
        assertTrue(out.contains("updatebcm_adjustexportplan{\"id\":70011,\"model\":1,\"number\":\"P01\",\"name\":\"Quarter-end\""), out);
        // The org list from the plan param becomes the entry rows: the string id "102" is stored
        // as entity 102 with scope "10" and a new row id.
        assertTrue(out.contains("\"entryentity\":[{\"entity\":102,\"scope\":\"10\",\"id\":5000000402}]"), out);
    }

    @Test
    void exportPlanListShowsOwnAndSharedPlansSetsTheDefaultAndForgetsADeletedOne() throws Exception {
        // Actions in order: set default with nothing selected, select 70011 and set it as default,
        // then select 70012, delete and confirm.
        String out = start("form", "bcm_adjustexportplanlist", "kd.fi.bcm.formplugin.adjust.export.AdjustBatchExportPlanListPlugin", "--list",
                "bcm_adjustexportplan", "--app", "cm", "--param", "KEY_MODEL_ID=1", "click:btn_default", "select:70011", "click:btn_default",
                "select:70012", "click:btn_delete", "confirm:callbackid_del_confirm=yes");
        // User 2's private plan 70013 is not listed
        assertTrue(out.contains("billlistaprows:2[70011P01Month-endplan,70012P02Sharedplan]"), out);
        // The first default click, with nothing selected, gives this error.
        assertTrue(out.contains("==click:btn_default[bcm_adjustexportplanlist]error:请先选择要处理的方案。"), out);
        // Setting the default stores 70011 as the user's default plan.
        assertTrue(out.contains("\"adjustexportplan\":70011}"), out);
        assertTrue(out.contains("deletebcm_adjustexportplan70012"), out);
        // Nothing printed after the deletion of 70012 may carry an adjustexportplan value.
        assertFalse(out.substring(out.indexOf("deletebcm_adjustexportplan70012")).contains("\"adjustexportplan\":"), out);
    }

    @Test
    void deletingAPlanKeepsTheDefaultPlanOfAUserWhoChoseAnother() throws Exception {
        // user 1's default plan is 70012 (P02); deleting 70011 leaves it the default
        String out = start("form", "bcm_adjustexportplanlist", "kd.fi.bcm.formplugin.adjust.export.AdjustBatchExportPlanListPlugin", "--list",
                "bcm_adjustexportplan", "--app", "cm", "--param", "KEY_MODEL_ID=1", "select:70011", "click:btn_delete",
                "confirm:callbackid_del_confirm=yes");
        // Plan 70011 is deleted after the confirm.
        assertTrue(out.contains("deletebcm_adjustexportplan70011"), out);
        // The run must print no update of the user config at all.
        assertFalse(out.contains("updatebcm_adjustuserconfig"), out);
    }

    @Test
    void linkageMappingRefusesATargetWithoutWeightThenSavesItsGroupsAndEnablesIt() throws Exception {
        // The mapping 70101 opens in the config form; the weight at row index 1 of the second
        // group is set to 0 and saved, set to 30 and saved again, then the mapping is enabled.
        String out = start("form", "bcm_linkagemappingconfig", "kd.fi.bcm.formplugin.linkagemapping.LinkageMappingAddPlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=1", "--param", "modelId=1L", "--param", "viewId=\"70101\"", "--param", "templateId=\"0\"",
                "set:weight2[1]=0", "item:toolbar:bar_save", "set:weight2[1]=30", "item:toolbar:bar_save", "item:toolbar:bar_enable");
        // the source row of group 1 takes no weight
        assertTrue(out.contains("disablerow0:weight1,operator1"), out);
        // The first save is refused with a tip naming the group Inventory and its line.
        assertTrue(out.contains("tip:请选择分组“Inventory“第2行权重值。"), out);
        // The second save updates the stored mapping 70101 with status "0"; enabling comes after.
        assertTrue(out.contains("updatebcm_linkagemapping{\"id\":70101,\"model\":1,\"number\":\"LM01\",\"name\":\"Salestoinventory\",\"status\":\"0\""), out);
        // The saved line of the Inventory group carries weight 30 from the second edit, with its
        // dimension text.
        assertTrue(out.contains("\"groupnum\":2,\"groupname\":\"Inventory\",\"linkagetype\":\"2\",\"weight\":30,\"operator\":\"1\",\"dimshow\":\"【科目！Costofsales】"), out);
        // Right after the enable succeeds, bar_save is disabled.
        assertTrue(out.contains("success:启用成功。[bcm_linkagemappingconfig]disable:bar_save"), out);
        // The enabled record is stored with status "1".
        assertTrue(out.contains("\"status\":\"1\""), out);
    }

    /**
     * Base arguments of the entry list form over its list entity for model 1; list() puts the
     * actions after them.
     */
    private static final String[] LIST = {"form", "bcm_rptadjust_list", "kd.fi.bcm.formplugin.adjust.report.RptAdjustdListPlugin", "--list",
            "bcm_rptadjust", "--app", "cm", "--param", "KEY_MODEL_ID=1"};

    private static String list(String... actions) throws Exception {
        // copyOf pads with nulls up to the full length and arraycopy then fills those slots; LIST
        // has 9 entries, so list("a", "b") gives 11 with "a" at index 9 and "b" at index 10.
        String[] args = java.util.Arrays.copyOf(LIST, LIST.length + actions.length);
        System.arraycopy(actions, 0, args, LIST.length, actions.length);
        return start(args);
    }

    @Test
    void entryListShowsTheEntriesOfTheChosenPeriodOrgAndCatalog() throws Exception {
        // Org 102 and then catalog 70121 are chosen, each a tree step that reloads the list.
        String out = list("tree:treeview_entity=102", "tree:treeview_caltlog=70121");
        // opens on the user's saved model, scenario, year and period, focused on org A
        assertTrue(out.contains("orgtip text: 组织 : Org A".replace(" ", "")), out);
        // Before any tree step the list shows four entries, each row printed as id, number and
        // name run together.
        assertTrue(out.contains("billlistaprows:4[70141ADJ-0101Intercompanysales,70142ADJ-0102Unrealisedprofit,70143ADJ-0103Loanreclassification,89511ADJ-IS01FrompaperIS01]"), out);
        // Choosing org 102 narrows the list to a single entry.
        assertTrue(out.contains("==tree:treeview_entity=102[bcm_rptadjust_list]billlistaprows:1[70144ADJ-0104Receivablewrite-down]"), out);
        // org B has no entry of the year-end catalog
        assertTrue(out.contains("==tree:treeview_caltlog=70121[bcm_rptadjust_list]billlistaprows:0[]"), out);
    }

    @Test
    void flowStepsMoveTheEntriesThatMayTakeThemAndLogTheOthers() throws Exception {
        // Submit on two entries, select them again, then audit; each toolbar step runs as an
        // operation with its own printed record.
        String out = list("select:70141,70142", "item:toolbarap:btn_submit", "select:70141,70142", "item:toolbarap:btn_audit");
        // The submit is opened with operation type "21" and a refreshBillList callback.
        assertTrue(out.contains("\"operationtype\":\"21\"},\"callback\":\"refreshBillList\""), out);
        // ADJ-0101 is stored with status "3" after the submit.
        assertTrue(out.contains("\"id\":70141,\"number\":\"ADJ-0101\",\"name\":\"Intercompanysales\",\"entity\":3000000101,\"belongorg\":3000000101,\"status\":\"3\""), out);
        // the second entry is submitted already
        assertTrue(out.contains("\"status\":\"3\",\"operationtype\":\"21\",\"count\":2,\"successcount\":1,\"errorcount\":1"), out);
        // The failed log gives the refused entry's number followed by its reason.
        assertTrue(out.contains("\"failedlog\":\"ADJ-0102:分录状态为“提交”，不能执行“提交”。\""), out);
        // The audit record, type "3", counts both entries as done and ends with status "5".
        assertTrue(out.contains("\"status\":\"5\",\"operationtype\":\"3\",\"count\":2,\"successcount\":2,\"errorcount\":0"), out);
        // ADJ-0102, refused at submit but already submitted, is stored with status "4" by the
        // audit.
        assertTrue(out.contains("\"id\":70142,\"number\":\"ADJ-0102\",\"name\":\"Unrealisedprofit\",\"entity\":3000000101,\"belongorg\":3000000101,\"status\":\"4\""), out);
    }

    @Test
    void deleteAsksFirstKeepsAuditedEntriesAndDeletesTheOthersWithTheirRows() throws Exception {
        // Delete with nothing selected, then with 70141 and 70143 selected, answering the confirm
        // with yes.
        String out = list("item:toolbarap:btn_delete", "select:70141,70143", "item:toolbarap:btn_delete", "confirm:action_delete=yes");
        // With nothing selected the delete stops at this tip.
        assertTrue(out.contains("==item:toolbarap:btn_delete[bcm_rptadjust_list]tip:请选择要操作的数据。"), out);
        // The confirm is an OKCancel under the id action_delete, which the confirm: step answers.
        assertTrue(out.contains("confirmaction_delete(OKCancel):确认删除调整抵销分录记录？"), out);
        // The contiguous match fixes the order: both lines of 70141, 70161 and 70162, are deleted
        // before its header.
        assertTrue(out.contains("deletebcm_rptadjustdata70161store:deletebcm_rptadjustdata70162store:deletebcm_rptadjust70141"), out);
        // The header of 70143 is never deleted.
        assertFalse(out.contains("deletebcm_rptadjust70143"), out);
        // ADJ-0103 is named in the failed log with the reason it was kept.
        assertTrue(out.contains("\"failedlog\":\"ADJ-0103:分录已提交或审核，不能删除。\""), out);
    }

    @Test
    void balanceCheckAndAutoAuditReportTheUnbalancedEntry() throws Exception {
        // Balance check, then auto audit, each on both entries.
        String out = list("select:70141,70142", "item:toolbarap:btn_adjustbalancecheck", "select:70141,70142", "item:toolbarap:btn_autoaudit");
        // ADJ-0102 has debit 500 against credit 400, so the balance check logs it with those sums.
        assertTrue(out.contains("\"failedlog\":\"ADJ-0102:借贷不平衡：借方500，贷方400。\""), out);
        // The auto audit refuses ADJ-0102 for the same sums.
        assertTrue(out.contains("\"failedlog\":\"ADJ-0102:借贷不平衡（借方500，贷方400），不能自动审核。\""), out);
        // ADJ-0101 is stored with status "4", and the check below proves ADJ-0102 never is.
        assertTrue(out.contains("\"id\":70141,\"number\":\"ADJ-0101\",\"name\":\"Intercompanysales\",\"entity\":3000000101,\"belongorg\":3000000101,\"status\":\"4\""), out);
        assertFalse(out.contains("\"id\":70142,\"number\":\"ADJ-0102\",\"name\":\"Unrealisedprofit\",\"entity\":3000000101,\"belongorg\":3000000101,\"status\":\"4\""), out);
    }

    // J7-06: the number link of an entry opens it and writes one view log
    @Test
    void theNumberLinkOpensTheEntryWithOneViewLog() throws Exception {
        // Org 104 is chosen, then the number link on row 0 is followed.
        String out = list("tree:treeview_entity=104", "link:number=0");
        assertTrue(out.contains("\"formId\":\"bcm_adjustoffset_entry\""), out);
        // Counts the occurrences as the number of parts minus one: a printout holding the marker
        // twice splits into three parts, giving 2.
        assertEquals(1, out.split("\"opname\":\"查看\"").length - 1, out);
    }

    @Test
    void copyMixAndNatureChangeWorkOnTheSelectedEntries() throws Exception {
        // Copy two entries, mix with one selected, mix two, then turn two into period-continued
        // entries.
        String out = list("select:70141,70142", "item:toolbarap:btn_copy", "select:70141", "item:toolbarap:btn_mix", "select:70141,70142",
                "item:toolbarap:btn_mix", "select:70141,70143", "item:toolbarap:btn_normal_to_period");
        // copies take new numbers, with the rows of their sources
        assertTrue(out.contains("updatebos_coderulebcm_rptadjustgaveADJ-0201"), out);
        // The copy of the first source takes header 5000000403 and a line with debit 1000 at dseq
        // 1, carrying the source's dimensions.
        assertTrue(out.contains("insertbcm_rptadjustdata{\"id\":5000000413,\"debit\":1000,\"credit\":0,\"dseq\":1,")
                && out.contains("\"adjust\":5000000403,\"process\":80024,\"model\":1,\"scenario\":5000000201,\"year\":3000000300,\"period\":5000000401,\"entity\":3000000101,\"account\":1516"), out);
        // Mixing with one entry selected stops at this tip.
        assertTrue(out.contains("tip:请至少选择两行数据进行操作。"), out);
        // the second entry is submitted, so not editable: it stays with its rows, noted failed
        assertTrue(out.contains("\"failedlog\":\"ADJ-0102:分录已提交或审核，不能混合。\""), out);
        // Neither a delete of 70142 nor a line with debit 500 at dseq 3 may appear in the run.
        assertFalse(out.contains("deletebcm_rptadjust70142") || out.contains("\"debit\":500,\"credit\":0,\"dseq\":3,"), out);
        // only a normal entry becomes a period-continued one
        assertTrue(out.contains("成功1条，失败1条。|ADJ-0103:分录性质不能转换为“按期延续”。"), out);
        // the operation log names the refused entry as failed, the changed one as done
        assertTrue(out.contains("\"opdescription\":\"ADJ-0103,常规转按期延续操作失败。\"")
                && out.contains("\"opdescription\":\"ADJ-0101,常规转按期延续操作成功。\""), out);
        // ADJ-0101 is stored with status "0" and journaltype "2" after the change.
        assertTrue(out.contains("\"id\":70141,\"number\":\"ADJ-0101\",\"name\":\"Intercompanysales\",\"entity\":3000000101,\"belongorg\":3000000101,\"status\":\"0\",\"journaltype\":\"2\""), out);
    }

    @Test
    void continueCarriesThePeriodContinuedEntriesIntoTheNextPeriodOnce() throws Exception {
        // Period set to 402, then continue runs twice; the second run must find ADJ-0103 already
        // carried.
        String out = list("set:period=402", "item:toolbarap:btn_gencontinue", "item:toolbarap:btn_gencontinue");
        // Setting the period reloads the org tree, printed as root 100 with 7 orgs below.
        assertTrue(out.contains("==set:period=402[bcm_rptadjust_list]treeview_entitynode:100Entity(+7below)"), out);
        // The carried entry is listed in M02 under its new id 5000000404.
        assertTrue(out.contains("billlistaprows:1[5000000404ADJ-0103Loanreclassification]"), out);
        // Its line keeps debit 300 and account 1510, now in period 402 under entry 5000000404.
        assertTrue(out.contains("\"debit\":300,\"credit\":0,") && out.contains("\"adjust\":5000000404,") && out.contains("\"period\":402,\"entity\":3000000101,\"account\":1510"), out);
        // continuesrcadjust ties the carried copy to its source 70143.
        assertTrue(out.contains("\"continuesrcadjust\":70143"), out);
        // The second continue logs ADJ-0103 as failed instead of carrying it again.
        assertTrue(out.contains("\"failedlog\":\"ADJ-0103:已延续到本期。\""), out);
    }

    /**
     * %d fills the subscope member, the org without effect, and %s the comma-joined effective
     * rows; passed with --stored, this continue setting is the one the run uses.
     */
    private static final String CONTINUE_SETTING = "bcm_continuesetting={\"id\":70051,\"model\":1,\"number\":\"CONT\",\"execorgset\":[{\"id\":70052,"
            + "\"seq\":1,\"merge\":3000000101,\"subscope\":[{\"id\":70053,\"seq\":1,\"member\":%d,\"range\":10,\"except\":\"0\"}],\"scenarios\":[{\"id\":70054,"
            + "\"seq\":1,\"scenariomeb\":5000000201,\"scenarioscope\":10,\"isexcept\":\"0\"}],\"effective\":[%s]}]}";

    /**
     * %d twice: the row id, then the effective period id; the year, applytype and yearscope stay
     * fixed.
     */
    private static final String EFFECTIVE = "{\"id\":%d,\"seq\":\"0\",\"effectiveyear\":3000000300,\"applytype\":\"1\",\"yearscope\":\"1\",\"effectiveperiod\":%d}";

    @Test
    void continueLeavesOutTheOrgsWithoutEffectAndThePeriodsOutsideTheEffectiveOnes() throws Exception {
        // Two effective rows, for periods 5000000401 and 402, joined by a comma to go inside the
        // array brackets.
        String both = String.format(EFFECTIVE, 70055, 5000000401L) + "," + String.format(EFFECTIVE, 70056, 402);
        // A without effect: its period-continued ADJ-0103 stays in M01
        String out = list("--stored", String.format(CONTINUE_SETTING, 3000000101L, both), "set:period=402", "item:toolbarap:btn_gencontinue");
        // With A without effect, nothing is listed in M02 and no copy of 70143 is stored.
        assertTrue(out.contains("billlistaprows:0[]") && !out.contains("\"continuesrcadjust\":70143"), out);
        // The continue still prints its operation record, counting 0 entries.
        assertTrue(out.contains("\"operationtype\":\"6\",\"count\":0,"), out);
        // A1 without effect, A in effect, but only M01 effective: nothing goes into M02
        out = list("--stored", String.format(CONTINUE_SETTING, 103, String.format(EFFECTIVE, 70055, 5000000401L)), "set:period=402", "item:toolbarap:btn_gencontinue");
        // Only M01 effective: the list in M02 stays empty and 70143 is not carried.
        assertTrue(out.contains("billlistaprows:0[]") && !out.contains("\"continuesrcadjust\":70143"), out);
        // M02 effective alone: A's entry is carried
        out = list("--stored", String.format(CONTINUE_SETTING, 103, String.format(EFFECTIVE, 70056, 402)), "set:period=402", "item:toolbarap:btn_gencontinue");
        // Only M02 effective: ADJ-0103 is carried under id 5000000404 with its source 70143.
        assertTrue(out.contains("billlistaprows:1[5000000404ADJ-0103Loanreclassification]") && out.contains("\"continuesrcadjust\":70143"), out);
    }

    @Test
    void linkageEntryIsMadeFromTheEnabledMappingAndRemovedAgain() throws Exception {
        // Create the linkage on two entries, confirm with "1", then delete the link of 70141.
        String out = list("select:70141,70142", "item:toolbarap:btn_createlinkage", "return:confirm_creatlinkage=\"1\"", "select:70141",
                "item:toolbarap:btn_delete_link");
        // revenue 1000 of template T01 goes 100% to inventory
        assertTrue(out.contains("\"number\":\"ADJ-0101-L\"") && out.contains("\"linkagelinksource\":70141"), out);
        // Amounts print with two decimals here, and the line goes to account 1512 under the new
        // entry 5000000403.
        assertTrue(out.contains("\"debit\":1000.00,\"credit\":0.00,") && out.contains("\"account\":1512,\"adjust\":5000000403}"), out);
        // ADJ-0102 is logged as failed with the reason it got no linkage entry.
        assertTrue(out.contains("\"failedlog\":\"ADJ-0102:没有适用于该分录模板的启用联动关系。\""), out);
        assertTrue(out.contains("deletebcm_rptadjustdata5000000404store:deletebcm_rptadjust5000000403"), out);
    }

    // J7-12: the editor's linkage on ADJ-0101 once its mapping LM02 is disabled: no mapping applies, and the linkage entry made
    // before (ADJ-0101-L) goes with its line
    @Test
    void rebuildingTheLinkageOfAnEntryNoMappingAppliesToDeletesItsEarlierLinkageEntry() throws Exception {
        // The list run on org 3000000101 yields the editor's arguments; the --stored records and
        // the action below are added to them.
        List<String> args = editorOpenedFromTheList(3000000101L);
        args.addAll(List.of("--stored", "bcm_linkagemapping={\"id\":70151,\"model\":1,\"number\":\"LM02\",\"name\":\"Revenue to inventory\",\"status\":false,"
                + "\"entryentity\":[{\"id\":70152,\"seq\":1,\"linkagetype\":\"3\",\"weight\":0,\"template\":70091,\"account\":1516},"
                + "{\"id\":70153,\"seq\":2,\"linkagetype\":\"2\",\"weight\":100,\"template\":70092,\"account\":1512}]}",
                "--stored", "bcm_rptadjust={\"id\":70149,\"model\":1,\"scenario\":5000000201,\"year\":3000000300,\"period\":5000000401,\"entity\":3000000101,"
                + "\"number\":\"ADJ-0101-L\",\"name\":\"Intercompany sales\",\"status\":\"1\",\"entrysource\":\"2\",\"linkagelinksource\":70141}",
                "--stored", "bcm_rptadjustdata={\"id\":70169,\"adjust\":70149,\"model\":1,\"account\":1512,\"debit\":1000,\"credit\":0,\"entrysource\":\"2\"}",
                "item:toolbarap:btn_createlinkage"));
        // One run of the editor with the list's params, the stored records and the linkage action.
        String out = start(args.toArray(new String[0]));
        // The linkage run still reports completion.
        assertTrue(out.contains("success:执行生成联动分录完成。"), out);
        assertTrue(out.contains("store:deletebcm_rptadjustdata70169") && out.contains("store:deletebcm_rptadjust70149"), out);
    }

    /**
     * Base arguments of the data query form over entry lines, giving the model both as a quoted
     * KEY_MODEL_ID and as model.
     */
    private static final String[] QUERY = {"form", "bcm_rptadjustquery", "kd.fi.bcm.formplugin.adjust.report.RptAdjustQueryEditPlugin", "--list",
            "bcm_rptadjustdata", "--app", "cm", "--param", "KEY_MODEL_ID=\"1\"", "--param", "model=1"};

    /**
     * The same copy-and-append as list(), with QUERY in front.
     */
    private static String query(String... rest) throws Exception {
        String[] args = java.util.Arrays.copyOf(QUERY, QUERY.length + rest.length);
        System.arraycopy(rest, 0, args, QUERY.length, rest.length);
        return start(args);
    }

    @Test
    void dataQueryNeedsScenarioYearAndPeriodAndListsTheRowsOfASavedPlan() throws Exception {
        String out = query("item:toolbarap:btn_query");
        // A query with no scenario, year or period chosen stops at this tip.
        assertTrue(out.contains("==item:toolbarap:btn_query[bcm_rptadjustquery]tip:请选择完整：情景，财年，期间维度成员。"), out);
        // Opens saved plan 70185 in EDIT mode and saves it under another name, the return step
        // supplying number Q02, name and apply scope.
        out = query("--param", "pageopentype=EDIT", "--param", "pkId=70185", "item:toolbarap:btn_save",
                "return:action_save={\"number\":\"Q02\",\"name\":\"Budgetcopy\",\"applyscope\":\"1\",\"description\":\"\"}");
        // the plan's budget scenario, year and period select the four rows of the two budget entries
        assertTrue(out.contains("billlistaprows:4[70190,70191,70192,70193]"), out);
        // The plan's members are shown by name in the member trees: Budget, 2025, Mar.
        assertTrue(out.contains("bcm_scenemembertree_scenario=\"Budget\",bcm_fymembertree_year=\"2025\",bcm_periodmembertree_period=\"Mar\""), out);
        // The save-as reports success.
        assertTrue(out.contains("success:另存为成功。"), out);
        // The common member rows are stored with new ids, the first for member 70180 on dimension
        // 12 with range 10.
        assertTrue(out.contains("\"commembentry\":[{\"id\":5000000403,\"commembid\":70180,\"range\":10,\"pid\":0,\"commonfield\":\"\",\"seq\":1,\"comdimension\":12}"), out);
    }

    // J7-11: the adjustment list's search opens the query page as a list of entry lines; C's lines are found by their olaporg
    @Test
    void theListsSearchFindsTheLinesOfTheSelectedOrg() throws Exception {
        // One run of the J7-11 job from the list to the search.
        String out = start(StartJobsTest.run("J7-11", 3));
        // The search opens as a new main tab listing bcm_rptadjustdata.
        assertTrue(out.contains("\"formId\":\"bcm_rptadjustquery_edit\",\"showType\":\"MainNewTabPage\",\"caption\":\"调整抵销分录查询列表\",\"billFormId\":\"bcm_rptadjustdata\""), out);
        // The entity tree of the query page is preset to OrgC.
        assertTrue(out.contains("bcm_entitymembertree_entity=\"OrgC\""), out);
        assertTrue(out.contains("==child:bcm_rptadjustquery_edit:item:toolbarap:btn_query[bcm_rptadjustquery_edit]billlistaprows:2[70241,70242]"), out);
    }

    @Test
    void upgradeTasksWorkOutTheSignedAmountsAndBelongingOrgs() throws Exception {
        // Runs the two upgrade toolbar items on plan 70185, amounts first, then belonging orgs.
        String out = query("--param", "pageopentype=EDIT", "--param", "pkId=70185", "item:toolbarap:btn_upgradle_summory",
                "item:toolbarap:btn_upgradle_belongorg");
        // AdjustSummoryUpGradleTask reports 4 rows and success, then the form shows its own
        // success.
        assertTrue(out.contains("[AdjustSummoryUpGradleTask]feedback:{\"count\":4,\"success\":true}[bcm_rptadjustquery]success:升级成功。"), out);
        assertTrue(out.contains("\"id\":70191,") && out.contains("\"credit\":700,") && out.contains("\"summoney\":-700}"), out);
        // AdjustBelongOrgUpTask reports 8 rows and success.
        assertTrue(out.contains("[AdjustBelongOrgUpTask]feedback:{\"count\":8,\"success\":true}"), out);
    }

    @Test
    void entryLayoutIsSavedWithItsCommonAndSpreadDimensionsUnderAUniqueNumber() throws Exception {
        // the entry list's btn_showadjustpageset opens the layout editor
        String out = start(StartJobsTest.run("J7-08", 3));
        // the header's dimensions are locked in the common panel, the lines' org and account on the spread
        assertTrue(out.contains("\"items\":[{\"key\":\"entity\",\"name\":\"Entity\",\"lock\":\"new,edit,view\"")
                && out.contains("{\"key\":\"account\",\"name\":\"Account\",\"lock\":\"new,edit,view\"")
                && out.contains("{\"key\":\"scenario\",\"name\":\"Scenario\",\"lock\":\"new,edit,view\""), out);
        // The first save, with an empty number, is refused.
        assertTrue(out.contains("==child:bcm_adjpagelayoutsetlist:item:toolbarap:btn_save[bcm_adjpagelayoutsetlist]error:编码不能为空。"), out);
        // A later save with a number already taken is refused.
        assertTrue(out.contains("error:编码重复，请修改编码后重新操作。"), out);
        // Layout 70021 is deleted and inserted again under the same id.
        assertTrue(out.contains("deletebcm_adjustpagelayoutset70021store:insertbcm_adjustpagelayoutset{\"id\":70021,"), out);
        // The dimension rows are stored in seq order: iscommonview "1" for 80020 and 80071, "0"
        // for 11, 15 and 80072, under number L01.
        assertTrue(out.contains("{\"id\":5000000405,\"memeid\":0,\"iscommonview\":\"1\",\"seq\":4,\"dimension\":80020},"
                + "{\"id\":5000000406,\"memeid\":0,\"iscommonview\":\"1\",\"seq\":5,\"dimension\":80071},"
                + "{\"id\":5000000407,\"memeid\":0,\"iscommonview\":\"0\",\"seq\":6,\"dimension\":11},"
                + "{\"id\":5000000408,\"memeid\":0,\"iscommonview\":\"0\",\"seq\":7,\"dimension\":15},"
                + "{\"id\":5000000409,\"memeid\":0,\"iscommonview\":\"0\",\"seq\":8,\"dimension\":80072}],\"number\":\"L01\",\"name\":\"Accountlayout\""), out);
    }

    @Test
    void templateTreePageShowsTheSelectedOrgWithItsOrgsBelowOnlyWhenTheTypeAllows() throws Exception {
        // the paper template page hands its parameters on to the tree below it
        String[] open = {"form", "bcm_adjustoffset_bottom", "kd.fi.bcm.formplugin.adjust.report.RptAdjustOffsetTemplatePlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=1", "--param", "model=1", "--param", "selectOrgId=3000000101", "--param", "cslscheme=80001", "--param",
                "scenarioId=5000000201", "--param", "yearId=3000000300", "--param", "perioId=5000000401", "--param", "bussinessType=RADJ", "child:bcm_adjusttree_bottom:tab:tabap="};
        // open ends with the child tab action, so any added params must go before it.
        String out = start(open);
        // With bussinessType RADJ alone, the tree shows OrgA with 2 orgs below.
        assertTrue(out.contains("treeview_entitynode:3000000101OrgA(+2below)"), out);
        // Builds radj from open with two more slots: the child action moves to the end and --param
        // isRADJ=true takes its place, so all params still precede the action; for open of length
        // n, indices n−1 and n get the param and n+1 the action.
        String[] radj = java.util.Arrays.copyOf(open, open.length + 2);
        radj[open.length - 1] = "--param";
        radj[open.length] = "isRADJ=true";
        radj[open.length + 1] = open[open.length - 1];
        // Same form and params plus isRADJ=true.
        out = start(radj);
        // a report adjustment not open to base orgs takes the selected org alone
        assertTrue(out.contains("treeview_entitynode:3000000101OrgA[bcm_adjusttree_bottom]"), out);
    }

    @Test
    void paperTemplateEditorOpensItsTemplateTreeAndTheSplitScreenContainerNamesTheEntryAndItsChannel() throws Exception {
        // The bottom form started with its params and no actions.
        String out = start("form", "bcm_adjustoffset_bottom", "kd.fi.bcm.formplugin.adjust.report.RptAdjustOffsetTemplatePlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=1", "--param", "model=1", "--param", "selectOrgId=3000000101", "--param", "cslscheme=80001", "--param",
                "scenarioId=5000000201", "--param", "yearId=3000000300", "--param", "perioId=5000000401");
        // The bottom form opens the tree in a container, handing on the params in this order.
        assertTrue(out.contains("openform:{\"formId\":\"bcm_adjusttree_bottom\",\"showType\":\"InContainer\",\"params\":{\"KEY_MODEL_ID\":1,"
                + "\"model\":1,\"selectOrgId\":3000000101,\"cslscheme\":80001,\"scenarioId\":5000000201,\"yearId\":3000000300,\"perioId\":5000000401"), out);
        // The container form is given the entry's number and name and the split-screen and main
        // page ids, then closed.
        out = start("form", "bcm_adjustwebsocketcontainer", "kd.fi.bcm.formplugin.adjust.websocket.AdjustWebsocketContainerEventPlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=1", "--param", "number=\"ADJ-0101\"", "--param", "name=\"Sales\"", "--param", "spiltscrean_pageId=\"p-split\"",
                "--param", "mainview_pageId=\"p-main\"", "item:toolbarap:btn_close");
        // The label joins the number and name from the params.
        assertTrue(out.contains("labelaptext:编码|ADJ-0101；名称|Sales"), out);
        // the editor is embedded under the split screen's page id, its channel registers under the same key
        assertTrue(out.contains("openform:{\"formId\":\"bcm_adjustoffset_bottom\",\"showType\":\"InContainer\""), out);
        // identifytype joins the embedded form id, 1 and the split page id with underscores.
        assertTrue(out.contains("bcmspiltscreanwebsocketdata:{\"identifytype\":\"bcm_adjustoffset_bottom___1_p-split\""), out);
        // its editor page (the template plugin of the embedded form) has nothing to hand back: closing asks nothing
        assertTrue(out.contains("==item:toolbarap:btn_close[bcm_adjustoffset_bottom]") && out.contains("[bcm_adjustwebsocketcontainer]close:page")
                && !out.contains("已经在报表中填写了数据"), out);
    }

    /**
     * Plugin of the paper template editor, for the tests that start that form directly.
     */
    private static final String PAPER_EDITOR = "kd.fi.bcm.formplugin.adjust.report.RptAdjustTemplateEditPlugin";

    @Test
    void paperTemplateEditorRefusesABadNumberThenSavesTheChangedTemplateWithItsLayoutAndScenario() throws Exception {
        // Reads the job file and keeps the lines starting with the editor form; the anonymous
        // ArrayList fills itself in its initializer, and get(0) takes the first such line,
        // throwing if there is none.
        String[] run = new java.util.ArrayList<String>() {{
            for (String part : java.nio.file.Files.readAllLines(java.nio.file.Path.of("example/jobs/J7.txt"))) {
                if (part.startsWith("form bcm_adjustpapertempedit ")) {
                    add(part);
                }
            }
        }}.get(0).split(" (?=(?:[^']*'[^']*')*[^']*$)");
        // The split cuts only at spaces followed by an even number of single quotes, that is,
        // outside quoted parts: "a 'b c' d" gives a, 'b c' and d; the loop then strips the outer
        // quotes.
        List<String> args = new ArrayList<>();
        for (String arg : run) {
            args.add(arg.startsWith("'") ? arg.substring(1, arg.length() - 1) : arg);
        }
        // One run of the job line as parsed.
        String out = start(args.toArray(new String[0]));
        // opened on the saved template with its scenario
        assertTrue(out.contains("title:通用分录模板-Sub-leveltemplate") && out.contains("scenarioset=\"ACTActual\""), out);
        // the typed account resolves to its member
        assertTrue(out.contains("{\"r\":1,\"v\":\"Inventory|A03\",\"c\":3}"), out);
        // The first save is refused by the template number rule.
        assertTrue(out.contains("==item:toolbarap:btn_save[bcm_adjustpapertempedit]message:模板编码不可包含半角数字"), out);
        // A later save succeeds.
        assertTrue(out.contains("success:保存成功。"), out);
        // Template 70300 is deleted and inserted again with group equal to its own id.
        assertTrue(out.contains("store:deletebcm_papertemplate70300store:insertbcm_papertemplate{\"id\":70300,\"group\":70300"), out);
        // saved starts at the template insert.
        String saved = out.substring(out.indexOf("store:insertbcm_papertemplate"));
        // The stored template keeps execute order 5 with its number and changed name.
        assertTrue(saved.contains("\"executeorder\":5") && saved.contains("\"number\":\"TPL01\",\"name\":\"Sub-leveltemplate(rev)\""), saved);
        // The common panel holds the process member 70176.
        assertTrue(saved.contains("\"comentitysign\":\"bcm_processmembertree\",\"commembid\":70176"), saved);
        // Accounts are laid on the spread.
        assertTrue(saved.contains("\"spreadentitysign\":\"bcm_accountmembertree\""), saved);
        // its effective period (M01 of FY2024) is kept
        assertTrue(saved.contains("\"effective\":[{\"id\":5000000410,\"seq\":\"1\",\"applytype\":\"1\",\"yearscope\":\"1\",\"effectiveyear\":3000000300,\"effectiveperiod\":5000000401}]"), saved);
        // the lines in the template's spread model: A03 (1512) with its debit, A08 (1517) with its credit
        int data = saved.indexOf("\"data\":\"") + 8;
        // Adding 8 skips the characters "data":" up to the value, which runs to the next quote; it
        // is deserialized into a spread manager and sheet 0 is read.
        kd.fi.bcm.spread.domain.view.Sheet sheet = ((kd.fi.bcm.spread.domain.view.SpreadManager) ObjectSerialUtil.deSerializedBytes(
                saved.substring(data, saved.indexOf('"', data)))).getBook().getSheet(0);
        // Row 1 column 3 holds member 1512 in its user object, and column 5 the debit 100.
        assertTrue(Long.valueOf(1512L).equals(sheet.getCell(1, 3).getUserObject("membid")) && "100".equals(String.valueOf(sheet.getCell(1, 5).getValue())),
                String.valueOf(sheet.getCell(1, 3).getUserObject()));
        // Row 2 column 3 holds member 1517, and column 6 the credit 100.
        assertTrue(Long.valueOf(1517L).equals(sheet.getCell(2, 3).getUserObject("membid")) && "100".equals(String.valueOf(sheet.getCell(2, 6).getValue())),
                String.valueOf(sheet.getCell(2, 3).getUserObject()));
        // the scenario read with the template is written again for its group
        assertTrue(out.contains("store:deletebcm_tmplscenario70305") && out.contains("\"groupid\":70300,\"scope\":\"10\",\"isexcept\":\"0\",\"type\":\"3\",\"model\":1,\"scenario\":5000000201"), out);
    }

    @Test
    void thePaperTemplatesEffectivePeriodsAreOfferedAgainAndTheChosenOnesSavedARowAPeriod() throws Exception {
        // The dialog's return value is the serialized JSON of the chosen text and effective map,
        // which adds period 402.
        String chosen = ObjectSerialUtil.toByteSerialized("{\"text\":\"FY2024 M01,M02\",\"effective\":\"{\\\"1@3000000300@1@1\\\":[5000000401,402]}\"}");
        // Opens template 70300 in edit status, clicks the effective text, answers the dialog,
        // saves, and answers the spread's save call with empty sheets.
        String out = start("form", "bcm_adjustpapertempedit", PAPER_EDITOR, "--app", "cm", "--status", "edit", "--param", "KEY_MODEL_ID=1L",
                "--param", "template_id=70300L", "click:effectivetext", "return:ExpiredDate=\"" + chosen + "\"", "item:toolbarap:btn_save",
                "spread:adjustreport:invokePluginMethod={\"invokeParams\":{\"invokemethod\":\"actionSave\",\"data\":\"{\\\"sheets\\\":{}}\"}}");
        // the dialog opens on the template's saved periods (M01 of FY2024)
        assertTrue(out.contains("\"entryId\":\"effectivetext\",\"effective\":\"{\\\"1@3000000300@1@1\\\":[5000000401]}\"},\"callback\":\"ExpiredDate\""), out);
        // The save reports success.
        assertTrue(out.contains("success:保存成功。"), out);
        // Each chosen period becomes its own row: the saved 5000000401 keeps id 5000000410 and 402
        // gets 5000000411.
        assertTrue(out.contains("\"effective\":[{\"id\":5000000410,\"seq\":\"1\",\"applytype\":\"1\",\"yearscope\":\"1\",\"effectiveyear\":3000000300,\"effectiveperiod\":5000000401},"
                + "{\"id\":5000000411,\"seq\":\"1\",\"applytype\":\"1\",\"yearscope\":\"1\",\"effectiveyear\":3000000300,\"effectiveperiod\":402}]"), out);
    }

    @Test
    void anEnabledPaperTemplateIsNeitherEnabledAgainNorSaved() throws Exception {
        // Enable twice, then save.
        String out = start("form", "bcm_adjustpapertempedit", PAPER_EDITOR, "--app", "cm", "--status", "edit", "--param", "KEY_MODEL_ID=1L",
                "--param", "template_id=70300L", "item:toolbarap:btn_enable", "item:toolbarap:btn_enable", "item:toolbarap:btn_save");
        // The first enable succeeds.
        assertTrue(out.contains("success:启用成功。"), out);
        // the enabled template is no longer edited, only disabled
        String enabled = out.substring(out.indexOf("success:启用成功。"));
        // After enabling, the edit buttons and btn_enable are disabled in one step and btn_disable
        // enabled.
        assertTrue(enabled.contains("[bcm_adjustpapertempedit]disable:btn_addentry,btn_save,btn_layout,btn_group,btn_cleargroup,"
                + "btn_clearallgroup,btn_enable[bcm_adjustpapertempedit]enable:btn_disable"), enabled);
        // The second enable and the save are both refused with tips.
        assertTrue(out.contains("tip:状态已启用，无需再启用。") && out.contains("==item:toolbarap:btn_save[bcm_adjustpapertempedit]tip:已启用不可操作。"), out);
        // The enable updates the stored template to status "1".
        assertTrue(out.contains("store:updatebcm_papertemplate{\"id\":70300,") && out.contains("\"templatecatalog\":70302,\"status\":\"1\""), out);
        // The spread is never asked for its JSON, so the refused save stops before reading the
        // sheet.
        assertFalse(out.contains("getSpreadJson"), out);
    }

    @Test
    void paperTemplateLineTakesAnAmountOnOneSideOnlyAndFloatsOverTheDimensionsOfTheModel() throws Exception {
        // Three cell updates on row 1: account A03 in column 3 with debit 100 in column 5, then
        // credit 50 in column 6, then "UD1,Account" in column 8.
        String out = start("form", "bcm_adjustpapertempedit", PAPER_EDITOR, "--app", "cm", "--status", "edit", "--param", "KEY_MODEL_ID=1L",
                "--param", "template_id=70300L", "spread:adjustreport:updateCellValue={\"values\":[{\"r\":1,\"c\":3,\"v\":\"A03\"},{\"r\":1,\"c\":5,\"v\":100}]}",
                "spread:adjustreport:updateCellValue={\"values\":[{\"r\":1,\"c\":6,\"v\":50}]}",
                "spread:adjustreport:updateCellValue={\"values\":[{\"r\":1,\"c\":8,\"v\":\"UD1,Account\"}]}");
        // a credit beside the debit is refused and cleared
        assertTrue(out.contains("tip:第1行：借方和贷方不允许同时存在值。") && out.contains("updataValue:[[{\"r\":1,\"v\":null,\"c\":6}]]"), out);
        // UD1 is no dimension of the model; the account, now floating, is cleared for its scope
        assertTrue(out.contains("updataValue:[[{\"r\":1,\"v\":\"Account\",\"c\":8},{\"r\":1,\"v\":null,\"c\":3}]]"), out);
    }

    /**
     * The entry list on the org opens the editor of the org's first entry by its hyperlink: the editor's start with the entry's
     * model and settings the list hands over.
     */
    private static List<String> editorOpenedFromTheList(long orgId) throws Exception {
        // Runs the list as its own start, choosing the org and following the number link on row 0.
        String opened = start("form", "bcm_rptadjust_list", "kd.fi.bcm.formplugin.adjust.report.RptAdjustdListPlugin", "--list", "bcm_rptadjust",
                "--app", "cm", "--param", "KEY_MODEL_ID=1", "tree:treeview_entity=" + orgId, "link:number=0");
        // Cuts at the first opening of the entry form; if it never opened, indexOf gives -1 and
        // substring throws.
        String json = opened.substring(opened.indexOf("{\"formId\":\"bcm_adjustoffset_entry\""));
        // The openform object ends with the openPage callback, so the cut includes that key and
        // closing brace.
        String end = "\"callback\":\"openPage\"}";
        // Parses that object with fastjson and keeps only its params.
        com.alibaba.fastjson.JSONObject params = com.alibaba.fastjson.JSON.parseObject(json.substring(0, json.indexOf(end) + end.length()))
                .getJSONObject("params");
        // Editor base arguments in edit status, before the params.
        List<String> args = new ArrayList<>(List.of("form", "bcm_adjustoffset_entry", "kd.fi.bcm.formplugin.adjust.report.RptAdjustOffsetPlugin",
                "--app", "cm", "--status", "edit"));
        // Each param becomes --param key=JSON: toJSONString quotes strings and leaves numbers
        // bare, matching the other --param values here such as number="ADJ-0101" and
        // KEY_MODEL_ID=1.
        params.forEach((k, v) -> {
            args.add("--param");
            args.add(k + "=" + com.alibaba.fastjson.JSON.toJSONString(v));
        });
        // The caller appends its own steps to this list.
        return args;
    }

    /**
     * Answers the editor's save by calling actionSave from the spread with empty data.
     */
    private static final String SAVE_WITH_SPREAD = "spread:adjustreport:invokePluginMethod={\"invokeParams\":{\"invokemethod\":\"actionSave\",\"data\":\"{}\"}}";

    @Test
    void theEntryEditorOpenedFromTheListShowsTheLinesKeepsTheGroupsBalancedAndSavesTheEditedAmounts() throws Exception {
        // the list opens the editor of ADJ-0107 with the entry's model and settings
        List<String> args = editorOpenedFromTheList(104);
        // The debit in row 1 column 10 becomes 800 and is checked, the credit in row 2 column 11
        // becomes 800 and is checked again, then a save with the spread's reply.
        args.addAll(List.of("spread:adjustreport:updateCellValue={\"values\":[{\"r\":1,\"c\":10,\"v\":800}]}", "item:toolbarap:btn_checkbalance",
                "spread:adjustreport:updateCellValue={\"values\":[{\"r\":2,\"c\":11,\"v\":800}]}", "item:toolbarap:btn_checkbalance",
                "item:toolbarap:btn_save", SAVE_WITH_SPREAD));
        // One editor run with the list's params and these steps.
        String out = start(args.toArray(new String[0]));
        // the entry's lines under its layout (org, account, audit trail) with the totals of its amounts
        assertTrue(out.contains("{\"r\":1,\"v\":\"OrgC|C\",\"c\":3}") && out.contains("{\"r\":1,\"v\":\"Revenue|A07\",\"c\":4}"), out);
        // The totals line separates debit, credit and difference with escaped tabs; 500 − 500 = 0.
        assertTrue(out.contains("借方合计：500\\t\\t贷方合计：500\\t\\t借贷差额：0"), out);
        // a changed debit leaves group 1 unbalanced until the credit follows
        assertTrue(out.contains("分组“1”借贷不平衡：借方800，贷方500。"), out);
        // The second check passes once both sides are 800.
        assertTrue(out.contains("==item:toolbarap:btn_checkbalance[bcm_adjustoffset_entry]success:校验通过。"), out);
        // The save succeeds.
        assertTrue(out.contains("success:保存操作成功。"), out);
        String saved = out.substring(out.indexOf("store:insertbcm_rptadjustdata{\"id\":70241,"));
        assertTrue(saved.startsWith("store:insertbcm_rptadjustdata{\"id\":70241,\"debit\":800,\"credit\":0,"), saved);
        assertTrue(saved.contains("{\"id\":70242,\"debit\":0,\"credit\":800,") && saved.contains("\"summoney\":-800,\"adjust\":70240"), saved);
        // The common panel stores merge node 104.
        assertTrue(out.contains("\"comentitysign\":\"bcm_mergenode\",\"commembid\":104"), out);
    }

    @Test
    void theEntryEditorTakesANumberAndNameClearedAndTypedAgainAndSavesThem() throws Exception {
        // The editor opened on org 104.
        List<String> args = editorOpenedFromTheList(104);
        // Number and name are each cleared to null and typed again before the save.
        args.addAll(List.of("set:number=null", "set:number=ADJ-0199", "set:name=null", "set:name=Fixed", "item:toolbarap:btn_save", SAVE_WITH_SPREAD));
        // One editor run with these steps.
        String out = start(args.toArray(new String[0]));
        // Cuts at the header insert.
        String saved = out.substring(out.indexOf("store:insertbcm_rptadjust{"));
        // Both typed values are stored.
        assertTrue(saved.contains("\"number\":\"ADJ-0199\"") && saved.contains("\"name\":\"Fixed\""), saved);
    }

    @Test
    void newLinesWithOrgAccountAndAuditTrailAreSavedBalancedInTheirOwnGroup() throws Exception {
        // The editor opened on org 104.
        List<String> args = editorOpenedFromTheList(104);
        // Rows 3 and 4 get org C, accounts A07 and A08, audit trail EntryAdj, and 300 as debit,
        // then as credit.
        args.addAll(List.of("spread:adjustreport:updateCellValue={\"values\":[{\"r\":3,\"c\":3,\"v\":\"C\"},{\"r\":3,\"c\":4,\"v\":\"A07\"},"
                + "{\"r\":3,\"c\":5,\"v\":\"EntryAdj\"},{\"r\":3,\"c\":10,\"v\":300}]}", "spread:adjustreport:updateCellValue={\"values\":[{\"r\":4,"
                + "\"c\":3,\"v\":\"C\"},{\"r\":4,\"c\":4,\"v\":\"A08\"},{\"r\":4,\"c\":5,\"v\":\"EntryAdj\"},{\"r\":4,\"c\":11,\"v\":300}]}",
                "item:toolbarap:btn_checkbalance", "item:toolbarap:btn_save", SAVE_WITH_SPREAD));
        // One editor run.
        String out = start(args.toArray(new String[0]));
        // Both the check and the save succeed.
        assertTrue(out.contains("success:校验通过。") && out.contains("success:保存操作成功。"), out);
        // Cuts at the first new line, 5000000411.
        String saved = out.substring(out.indexOf("store:insertbcm_rptadjustdata{\"id\":5000000411,"));
        // dseq and groupnum are stored as strings: "01" in group "G1".
        assertTrue(saved.startsWith("store:insertbcm_rptadjustdata{\"id\":5000000411,\"debit\":300,\"credit\":0,\"dseq\":\"01\",\"groupnum\":\"G1\""), saved);
        // The second new line is "02" in the same group with credit 300.
        assertTrue(saved.contains("\"debit\":0,\"credit\":300,\"dseq\":\"02\",\"groupnum\":\"G1\""), saved);
        // The A08 line stores entity 104, currency 1601, account 1517 and audit trail 70211.
        assertTrue(saved.contains("\"entity\":104,\"currency\":1601,\"account\":1517,\"audittrail\":70211"), saved);
    }

    @Test
    void anEntryWhoseGroupDoesNotBalanceIsKeptAsATemporarySave() throws Exception {
        // The editor opened on org 104.
        List<String> args = editorOpenedFromTheList(104);
        // Only the debit changes, so group 1 stays at 800 against 500 before the save.
        args.addAll(List.of("spread:adjustreport:updateCellValue={\"values\":[{\"r\":1,\"c\":10,\"v\":800}]}", "item:toolbarap:btn_save",
                SAVE_WITH_SPREAD));
        // One editor run.
        String out = start(args.toArray(new String[0]));
        // The save gives the unbalanced-group tip directly.
        assertTrue(out.contains("==item:toolbarap:btn_save[bcm_adjustoffset_entry]tip:分组“1”借贷不平衡：借方800，贷方500。"), out);
        // The entry is still stored, with status "0".
        assertTrue(out.contains("store:insertbcm_rptadjust{\"id\":70240,\"status\":\"0\""), out);
        // Both lines keep their amounts as typed: 800 debit and 500 credit.
        assertTrue(out.contains("{\"id\":70241,\"debit\":800,\"credit\":0,") && out.contains("{\"id\":70242,\"debit\":0,\"credit\":500,"), out);
        // No success message follows.
        assertFalse(out.contains("success:保存操作成功。"), out);
    }

    @Test
    void aTemporarilySavedEntryIsNotSubmittedAndTheEditorAsksTheSpreadForNothing() throws Exception {
        // The editor opened on org 104.
        List<String> args = editorOpenedFromTheList(104);
        // Submit with no edits.
        args.add("item:toolbarap:btn_submit");
        // One editor run.
        String out = start(args.toArray(new String[0]));
        // Cuts at the submit step.
        String submit = out.substring(out.indexOf("==item:toolbarap:btn_submit"));
        // The submit is refused at once with an error.
        assertTrue(submit.startsWith("==item:toolbarap:btn_submit[bcm_adjustoffset_entry]error:当前分录是暂存状态,不可执行提交操作。"), submit);
        // After the submit, nothing asks for the spread's JSON and nothing is written to the
        // store.
        assertFalse(submit.contains("getSpreadJson") || submit.contains("store:"), submit);
    }

    // J7-06: a new merge-layer elimination entry from the list on the merge node A, its lines typed on A1 and saved, and on
    // the next start listed on A and found by the list's search
    @Test
    void aNewEliminationEntryOnAMergeNodeIsSavedWithItsLinesThenListedAndFound() throws Exception {
        // One run of the J7-06 job.
        String out = start(StartJobsTest.run("J7-06", 3));
        // Neither the missing-process-member message nor any exception appears.
        assertFalse(out.contains("不存在过程成员") || out.contains("Exception"), out);
        // The process tree holds 80029 and the save succeeds.
        assertTrue(out.contains("bcm_processmembertree_Process=80029") && out.contains("success:保存操作成功。"), out);
        // The header is stored on org 3000000101 as both entity and belonging org.
        assertTrue(out.contains("\"number\":\"ADJ-E1\",\"name\":\"Elimination\",") && out.contains("\"entity\":3000000101,\"belongorg\":3000000101"), out);
        // the amount before translation at the rate 1 gives the line's amount; the line is stored on A1 under A
        assertTrue(out.contains("{\"id\":5000000411,\"debit\":300,\"credit\":0,") && out.contains("\"olaporg\":\"A1\",\"summoney\":300,\"adjust\":5000000402,"), out);
        // The same line stores the amount before translation, credit 300 and summoney −300, with
        // rate 1.
        assertTrue(out.contains("\"process\":80029,\"currency\":1601,\"entity\":103,\"account\":1517,\"audittrail\":70211,\"merge\":3000000101,"
                + "\"cvtbeforedebit\":0,\"cvtbeforecredit\":300,\"cvtbeforesummoney\":-300,\"rate\":1"), out);
        // The tail from the last opening of the list, as in the report adjustment test.
        String next = out.substring(out.lastIndexOf("==openbcm_rptadjust_list"));
        // The new entry is the only one listed.
        assertTrue(next.contains("billlistaprows:1[5000000402ADJ-E1Elimination]"), next);
        // The search finds its two lines.
        assertTrue(after(next, "item:toolbarap:btn_query").contains("billlistaprows:2[5000000411,5000000412]"), next);
    }

    // J7-07: the entry editor's btn_saveastmp opens the common template editor with the header the template header page hands
    // back; the editor checks the number (rule, taken) and saves a new template with the entry's type, org and model
    @Test
    void theCommonTemplateEditorRefusesABadOrTakenNumberAndSavesANewTemplateOfTheEntry() throws Exception {
        // One run of the J7-07 job.
        String out = start(StartJobsTest.run("J7-07", 9));
        // The template header opens as a modal with the model and business type ADJUSTSUBLEVEL.
        assertTrue(out.contains("\"formId\":\"bcm_adjusttemplate\",\"showType\":\"Modal\",\"params\":{\"KEY_MODEL_ID\":1,\"bussnesstype\":\"ADJUSTSUBLEVEL\""), out);
        // The first btn_save1 is refused by the number rule.
        assertTrue(out.contains("==child:bcm_adjustoffset_common:item:toolbarap:btn_save1[bcm_adjustoffset_common]error:模板编码不可包含"), out);
        // A later one is refused because the number is taken.
        assertTrue(out.contains("==child:bcm_adjustoffset_common:item:toolbarap:btn_save1[bcm_adjustoffset_common]error:编码已存在。"), out);
        // The save succeeds without deleting any template.
        assertTrue(out.contains("success:保存成功。") && !out.contains("store:deletebcm_adjusttemplate"), out);
        // The new template stores number T05, the entry's type, catalog 59011 and org 104.
        assertTrue(out.contains("store:insertbcm_adjusttemplate{\"id\":5000000403,\"bussnesstype\":\"ADJUSTSUBLEVEL\",\"number\":\"T05\","
                + "\"name\":\"Intercompanysales(copy)\",\"balancetype\":\"1\",\"model\":1,\"templatecatalog\":59011,\"entity\":104,"), out);
        // Exactly one template insert, so the refused saves stored nothing.
        assertEquals(1, out.split("store:insertbcm_adjusttemplate").length - 1, out);
        // The operation log names template T05.
        assertTrue(out.contains("\"opdescription\":\"常用调整抵销分录T05保存成功。\""), out);
    }

    // J7-12: the linkage mapping import saves a mapping with its scenario and groups and refuses a target row without weight
    @Test
    void theLinkageMappingImportSavesTheMappingWithItsGroupsAndRefusesATargetWithoutWeight() throws Exception {
        // Runs the standard import form with the linkage import plugin on the sheet file, as a new
        // import.
        String out = start("form", "bcm_batch_bos_importing", "kd.bos.form.plugin.impt.ImportingPlugin", "--app", "cm", "--params",
                "{\"BillFormId\":\"bcm_linkagemapping\",\"ImportPlugin\":\"kd.fi.bcm.formplugin.linkagemapping.LinkageMappingImport\","
                        + "\"Url\":\"example/J7-linkage.xlsx\",\"Type\":\"new\",\"ServiceAppId\":\"cm\"}");
        // Row 4 is refused for its target weight; the import counts 2 rows, 1 failed.
        assertTrue(out.contains("row4:联动类型为“目标”,权重需要填写数值1-100") && out.contains("import:2rows,1failed"), out);
        // Exactly one mapping is inserted.
        assertEquals(1, out.split("store:insertbcm_linkagemapping").length - 1, out);
        // Cuts at that insert.
        String saved = out.substring(out.indexOf("store:insertbcm_linkagemapping{"));
        // Scenario 5000000201 with scope "10" is stored.
        assertTrue(saved.contains("\"scenarioscope\":\"10\",\"isexcept\":\"0\",\"scenariomeb\":5000000201}"), saved);
        // The Revenue group is stored as source, type "3", with account range 10.
        assertTrue(saved.contains("\"groupname\":\"Revenue\",\"linkagetype\":\"3\",\"dimshow\":\"【科目！Revenue】\",\"accountrange\":10,"), saved);
        // The Cost group is stored as target, type "2", with weight 100.
        assertTrue(saved.contains("\"groupname\":\"Cost\",\"linkagetype\":\"2\",\"weight\":100,\"operator\":\"1\",\"dimshow\":\"【科目！Costofsales】\""), saved);
        // The mapping is stored as LM03 under model 1.
        assertTrue(saved.contains("\"account\":1517}],\"number\":\"LM03\",\"name\":\"Revenuetocost\",\"model\":1"), saved);
    }
}
