/*
 * JUnit 5 tests that drive the consolidation application's forms, lists, scheduled-task operators,
 * one scheduled task and several services against the JSON data file in DATA, then check what each
 * run reports. Every run goes through start, which hands DATA and the arguments to
 * StartJobsTest.startOn. That call returns one trace string, and the assertions search it for
 * exact substrings that must or must not appear. Ids a run hands out are predicted with newId,
 * counted from the store's next id, so the tests expect each run to start from the unchanged file.
 * Some tests add records for one run with --stored, or write a changed copy of the data to a
 * temporary file, and leave DATA itself untouched.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Jobs of area J1 (schedule plans and their operators, maintenance tools, base screens) run through the start on example/J1.json. */
class J1JobsTest {

    /**
     * Relative to the working directory. It is read by every start call and by each newId call,
     * and read directly at two places that build changed copies of the data.
     */
    private static final String DATA = "example/J1.json";

    /** The n-th id the store hands out in a run on example/J1.json: ids go on from the largest id of the data. */
    private static String newId(int n) {
        // Loads the store on each call and adds n to its next id, so newId(0) is the first id a
        // run writes and newId(1) the second. Because the same offsets are expected in separate
        // runs, a change to the data's largest id moves every expected id along with it.
        return String.valueOf(DataStore.load(DATA).newId() + n);
    }

    /**
     * Runs one job on DATA and returns its trace. Assertions pass that trace as their message, so
     * a failure prints the whole run output.
     */
    private static String start(String... args) throws Exception {
        return StartJobsTest.startOn(DATA, args);
    }

    @Test
    void everyScreenOfTheAreaOpens() throws Exception {
        // Each screen named in the resource list is opened on the same data file. Adding a screen
        // to the area means adding its line to that list.
        BaseDataScreensTest.assertScreensOpen("src/test/resources/J1-screens.txt", DATA);
    }

    @Test
    void dataPermissionGridTicksTheLevelColumnOfTheStepARowHolds() throws Exception {
        // model 1 has two approval steps, S1 (7951) and S2 (7952): they fill the submit (level11) and
        // return-after-submit (level12) columns; the row of user 2 holds S1 in level11
        String out = start("form", "bcm_auth", "kd.fi.bcm.formplugin.permissionclass.DataAuthMainPagePlugin", "--app", "cm");
        // The expected text is matched literally, field order included, so reordering or renaming
        // the row's fields in the trace breaks this check even when the values are right.
        assertTrue(out.contains("{\"id\":7981,\"seq\":0,\"user\":\"User2\",\"usernumber\":\"u2\",\"usertype\":\"用户\",\"auth_class\":\"PC01\",\"data_auth\":\"2\""), out);
        // This tail is matched anywhere in the trace and is not tied to the row above. Only
        // level11 is ticked, which fits the single step S1 the row holds.
        assertTrue(out.contains("\"level10\":false,\"level11\":true,\"level12\":false}"), out);
    }

    @Test
    void anOperationIsCheckedAgainstItsPermissionItemAndAPageOpenedByHyperlinkIsRefused() throws Exception {
        // user 1 holds the item of "close data period" on model 1 but not the one of "open data period"
        String out = start("form", "bcm_periodsetting", "kd.fi.bcm.formplugin.prepare.PeriodSettingPlugin", "--app", "cm", "set:model=1",
                "set:scenario=201", "set:year=300", "set:period=401", "item:toolbarap:opendataperiod", "item:toolbarap:closedataperiod");
        // The trace marks each step with "==" followed by the form key in brackets and what that
        // form reported. Here opening a data period is refused with "you have no permission for
        // this operation".
        assertTrue(out.contains("==item:toolbarap:opendataperiod[bcm_periodsetting]error:您没有此操作权限！"), out);
        // Closing passes the permission check and only stops at "please select a specific row",
        // because no row of the grid was chosen in the steps.
        assertTrue(out.contains("==item:toolbarap:closedataperiod[bcm_periodsetting]tip:请选择具体行。"), out);
        // An empty parent form counts as a page opened directly by hyperlink, and the open is
        // cancelled with "opening the page directly by hyperlink is not allowed".
        String hyperlink = start("form", "bcm_checkaccess", "kd.fi.bcm.formplugin.CheckAccessFormPlugin", "--parent-form", "");
        assertTrue(hyperlink.contains("opencancelled:不允许通过超链接直接打开页面。"), hyperlink);
        // The same page opened with a parent form key is not cancelled, so the refusal depends on
        // the parent form alone.
        String fromParent = start("form", "bcm_checkaccess", "kd.fi.bcm.formplugin.CheckAccessFormPlugin", "--parent-form", "bcm_apphome");
        assertFalse(fromParent.contains("opencancelled"), fromParent);
    }

    @Test
    void planListRefusesToDeleteAnEnabledPlanDeletesADisabledOneAndCopiesAPlanDisabled() throws Exception {
        // Steps in order: delete plan 7201 (enabled, refused), delete plan 7202 and answer yes to
        // the confirmation, then copy 7201. The confirmation answer is needed, since without it
        // nothing from 7202 is deleted.
        String out = start("form", "bcm_intelschedulelist", "kd.fi.bcm.formplugin.schedule.IntellScheduleListPlugin", "--list", "bcm_intelschedule",
                "--app", "cm", "set:model=1", "select:7201", "item:toolbarap1:btn_delete", "select:7202", "item:toolbarap1:btn_delete",
                "confirm:deleteCallback=yes", "select:7201", "item:toolbarap1:btn_copy");
        // The refusal names the plan by number, which shows that 7201 is P01. It says the plan is
        // enabled and must be disabled first.
        assertTrue(out.contains("tip:方案P01状态为启用，请禁用后再进行后续操作。"), out);
        // Three deletes with no text between them: the plan, then its schedule record 7312 and its
        // job record 7302. Any trace line written between them, or a change in their order, breaks
        // the match.
        assertTrue(out.contains("store:deletebcm_intelschedule7202store:deletesch_schedule7312store:deletesch_job7302"), out);
        assertFalse(out.contains("store:deletebcm_intelschedule7201"), out);
        // the copy is a disabled plan "Copy..." with its own copies of the step parameters
        assertTrue(out.contains("insertbcm_intelschedule{\"id\":"), out);
        // The assertion before guarantees that indexOf finds the insert, so substring never gets
        // -1. Checks on copy see only the inserted copy and what follows it.
        String copy = out.substring(out.indexOf("insertbcm_intelschedule{"));
        // The copy is disabled ("0") even though its source 7201 is enabled.
        assertTrue(copy.contains("\"isenable\":\"0\",\"scope\":\"1\""), copy);
        assertTrue(copy.contains("\"execoperation\":\"10\",\"execstrategy\":\"1\",\"operationname\":\"Rules\""), copy);
        // Both the quoted and the numeric form of 7102 are ruled out, so the copied step cannot
        // point at the source's parameter record in either encoding.
        assertFalse(copy.contains("\"execparamid\":\"7102\"") || copy.contains("\"execparamid\":7102"), copy);
        // The number is only checked for its "Copy" start, so the suffix after it can change
        // without breaking the test.
        assertTrue(copy.contains("\"number\":\"Copy") && copy.contains("\"name\":\"Monthend\""), copy);
    }

    @Test
    void planEditorRefusesABadNumberADuplicateOneAndAnEnabledPlanThenHandsTheExecutorToTheJob() throws Exception {
        // Two saves on the enabled plan 7201. "9P" is refused because a plan number must start
        // with a letter. "P09" passes that check but is refused because the plan is enabled.
        String enabled = start("form", "bcm_intelschedule", "kd.fi.bcm.formplugin.schedule.IntellSchedulePlugin", "--app", "cm", "--pk", "7201",
                "set:number=9P", "op:save", "set:number=P09", "op:save");
        assertTrue(enabled.contains("tip:方案编码必须以字母开头"), enabled);
        // The cancelled-save marker follows the tip directly, which shows the save is stopped by
        // the enabled check and does not go on.
        assertTrue(enabled.contains("tip:当前方案状态为启用，请禁用后再进行操作。[bcm_intelschedule]operationsave:cancelled"), enabled);
        // The step rows are loaded and shown with their strategy text, "run after the previous
        // step fails", even though the save is refused.
        assertTrue(enabled.contains("execstrategytxt\":\"上一步失败后执行\""), enabled);
        assertFalse(enabled.contains("store:updatebcm_intelschedule"), enabled);

        // Plan 7202 is disabled. "P01" collides with 7201's number and is refused with "the number
        // already exists in this model". Then "P03" with executor 2 is saved.
        String disabled = start("form", "bcm_intelschedule", "kd.fi.bcm.formplugin.schedule.IntellSchedulePlugin", "--app", "cm", "--pk", "7202",
                "set:number=P01", "op:save", "set:number=P03", "set:executor=2", "op:save");
        assertTrue(disabled.contains("tip:编码在该体系下已存在。"), disabled);
        assertTrue(disabled.contains("store:updatebcm_intelschedule{\"id\":7202,\"model\":1,\"number\":\"P03\""), disabled);
        // Saving the plan also updates its job 7302, whose runbyuser becomes the plan's executor,
        // 2.
        assertTrue(disabled.contains("store:updatesch_job{\"id\":7302,\"number\":\"J7202\",\"name\":\"Yearend\",\"runbyuser\":2"), disabled);
    }

    @Test
    void stepDialogAddsAStepWithItsOwnParametersAndEditsAStepOfThePlan() throws Exception {
        // Steps: add a card, fill the dispatch dialog (type 9, after-success strategy 1), pick
        // year, period and org C in the carry dialog, confirm. Then select entry row 0, edit its
        // remark and set strategy 2, confirm, and save the plan.
        String out = start("form", "bcm_intelschedule", "kd.fi.bcm.formplugin.schedule.IntellSchedulePlugin", "--app", "cm", "--pk", "7202",
                "click:addcard", "child:bcm_dispatchparam:set:name=Carry C", "child:bcm_dispatchparam:set:dispatchtype=9",
                "child:bcm_dispatchparam:set:laststatus=1", "child:bcm_carryperiodparam:set:year=300", "child:bcm_carryperiodparam:set:period=401",
                "child:bcm_carryperiodparam:click:entity",
                "child:bcm_carryperiodparam:return:Entity=rows:[{\"memberid\":104,\"number\":\"C\",\"name\":\"Org C\",\"scope\":10}]",
                "child:bcm_dispatchparam:click:btn_ok", "row:intelscheduleentry=0", "click:editoperation",
                "child:bcm_dispatchparam:set:remark=Carry B and C", "child:bcm_dispatchparam:set:laststatus=2", "child:bcm_dispatchparam:click:btn_ok", "op:save");
        // the new step's parameters (C, FY2024 M01) get a record of their own, which the new step names
        assertTrue(out.contains("insertbcm_dspparamentity{\"id\":" + newId(0) + ",") && out.contains("\"entity\\\":[{\\\"number\\\":\\\"C\\\""), out);
        // No guard precedes this: if the plan update is missing, indexOf gives -1 and substring
        // throws, which fails the test before any assertion.
        String plan = out.substring(out.indexOf("store:updatebcm_intelschedule{\"id\":7202"));
        // The edited step 7221 keeps its parameter record 7101 and takes strategy 2 from
        // laststatus 2. The trace shows values without spaces, so the remark "Carry B and C" is
        // expected as CarryBandC. Every expected string in this class is written without spaces
        // for that reason.
        assertTrue(plan.contains("{\"id\":7221,\"execoperation\":\"9\",\"execstrategy\":\"2\",") && plan.contains("\"execparamid\":\"7101\",\"seq\":1,\"execorder\":1,\"execdesc\":\"CarryBandC\""), plan);
        // The added step follows at seq 2 with strategy 1, "run after the previous step succeeds".
        // It names newId(0), the parameter record the run inserted first.
        assertTrue(plan.contains("\"execstrategy\":\"1\",\"execstrategytxt\":\"上一步成功后执行\",\"operationname\":\"CarryC\",") && plan.contains("\"execparamid\":\"" + newId(0) + "\",\"seq\":2"), plan);
    }

    @Test
    void planListsLogButtonListsThePlansLog() throws Exception {
        // The log button opens the log child page, and the show step prints its list.
        String out = start("form", "bcm_intelschedulelist", "kd.fi.bcm.formplugin.schedule.IntellScheduleListPlugin", "--list", "bcm_intelschedule",
                "--app", "cm", "set:model=1", "item:toolbarap1:btn_log", "child:bcm_intelschedule_logtemp:show");
        // Two log rows, 7231 and 7232, are listed for the plan selected in the list.
        assertTrue(out.contains("[bcm_intelschedule_logtemp]billlistaprows:2[7231,7232]"), out);
    }

    @Test
    void scheduledRunWalksTheStepsByTheirStrategyAndLogsAndReportsEachStep() throws Exception {
        // the operator registry is filled once per JVM from the data then loaded; another test file may have come first
        DataStore.load(DATA);
        kd.fi.bcm.task.common.IntelligentScheduleConfigHelper.initAllOperators();
        // The task's parameter is a JSON object naming plan 7201, the language and the app.
        String out = start("task", "kd.fi.bcm.task.IntelligentScheduleTask", "{\"intelligentSchedulePlanId\":7201,\"lang\":\"zh_CN\",\"appId\":\"cm\"}");
        // step 1 carries org C (period open) from FY2023 into FY2024; B (period closed) and A1 (disposed) are left out
        assertTrue(out.contains("insertolap_cell{\"id\":" + newId(1) + ",\"cube\":\"M1\",\"Entity\":\"C\",\"Scenario\":\"ACT\",\"Year\":\"FY2024\",\"Period\":\"M01\",\"Account\":\"BS\""), out);
        assertFalse(out.contains("\"Entity\":\"B\",\"Scenario\":\"ACT\",\"Year\":\"FY2024\""), out);
        // Ids trace the order of writes: step 1's log row takes newId(0) before its carried cell
        // takes newId(1). The row is a success (execstatus 1) and carries A1's refusal, "org
        // member [A1] is disposed or disabled in the current year and period, cannot run".
        assertTrue(out.contains("{\"id\":" + newId(0) + ",\"execstatus\":1,\"desc\":\"组织成员[A1]在当前财年期间已被处置/禁用，无法执行操作。\""), out);
        // step 2 (after a success) runs and fails on its parameters; step 3 (after a failure) runs
        assertTrue(out.contains("{\"id\":" + newId(3) + ",\"execstatus\":0,\"desc\":\"规则计算执行参数配置有误，请检查配置。\""), out);
        // Step 3's log row, newId(4), is a success. Its strategy runs it after step 2's failure.
        assertTrue(out.contains("{\"id\":" + newId(4) + ",\"execstatus\":1,"), out);
        // each step's result goes by its channels to its receivers; the last step's result ends the run
        assertTrue(out.contains("shortmessageto[13800000002]:【Carry】-【Year-startcarry】执行成功。"), out);
        assertTrue(out.contains("e-mailto[admin@example.com]:【Rules】-【Rulecalculation】执行失败。"), out);
        assertTrue(out.contains("noticeto[1]:调度任务成功"), out);
    }

    @Test
    void aDisabledPlanDoesNotRunAndTheListRefusesToRunIt() throws Exception {
        // Plan 7202 is disabled, so the task writes no log at all: not even the log table's name
        // appears in the trace.
        String task = start("task", "kd.fi.bcm.task.IntelligentScheduleTask", "{\"intelligentSchedulePlanId\":7202,\"lang\":\"zh_CN\",\"appId\":\"cm\"}");
        assertFalse(task.contains("bcm_intelschedule_log"), task);
        // Running the same plan by hand from the list is refused, and the tip names it as P02.
        String list = start("form", "bcm_intelschedulelist", "kd.fi.bcm.formplugin.schedule.IntellScheduleListPlugin", "--list", "bcm_intelschedule",
                "--app", "cm", "set:model=1", "select:7202", "item:toolbarap1:btn_exec");
        assertTrue(list.contains("tip:方案“P02”为禁用状态，不能手动执行。"), list);
        // No "executed successfully" appears, so the refusal is not followed by a run.
        assertFalse(list.contains("执行成功"), list);
    }

    @Test
    void anEditedOperatorIsRefusedAnotherOperatorsTypeAndSavesWithItsOwn() throws Exception {
        String form = "kd.fi.bcm.formplugin.schedule.DispatchOperatorEditPlugin";
        // Operator 7002 is given type 9, which another operator already holds. The save is refused
        // with "the same operation type already exists", and no update of the operator appears.
        String dup = start("form", "bcm_dispatchoperator", form, "--app", "cm", "--pk", "7002", "set:type=9", "op:save");
        assertTrue(dup.contains("tip:已存在相同的操作类型。") && !dup.contains("updatebcm_dispatchoperator"), dup);
        // Changing only the name keeps the operator's own type "10", and this save goes through.
        String own = start("form", "bcm_dispatchoperator", form, "--app", "cm", "--pk", "7002", "set:name=Rules", "op:save");
        assertTrue(own.contains("updatebcm_dispatchoperator{\"id\":7002,\"type\":\"10\",\"name\":\"Rules\""), own);
    }

    @Test
    void adjustmentStepsHandOnNoOrgWhosePeriodIsClosedAndRefuseAnArchivedPeriod() throws Exception {
        // continued entries: a Base64 map of FY2024 M01 for B (data period closed) and A1 (disposed)
        String cont = start("operator", "kd.fi.bcm.task.adjust.RptContinueEntryOperator", "{\"modelId\":1,\"scenarioId\":201,\"executor\":1,"
                + "\"paramSetting\":\"rO0ABXNyABFqYXZhLnV0aWwuSGFzaE1hcAUH2sHDFmDRAwACRgAKbG9hZEZhY3RvckkACXRocmVzaG9sZHhwP0AAAAAAAAx3CAAAABAAAAAEdAAGcGVyaW9kdAADNDAxdAAEeWVhcnQAAzMwMHQACWF1dG9hdWRpdHQAATF0AAZlbnRpdHl0ADVbeyJpZCI6IjEwMiIsInNjb3BlIjoiMTAifSx7ImlkIjoiMTAzIiwic2NvcGUiOiIxMCJ9XXg=\"}");
        // The single message names only B, whose data period is closed: "the following merge nodes
        // have no open data period in M01, skipped: B". No other message is reported.
        assertTrue(cont.contains("messages:[\"如下合并节点在期间M01的数据期间未开启，已跳过执行：B。\"]"), cont);
        // The trace never names AdjustMsService, so none of the chosen orgs is handed on to the
        // adjustment service.
        assertFalse(cont.contains("AdjustMsService"), cont);
        // automatic entries of C in M02: the period is archived (bcm_lockscope type 1)
        String auto = start("operator", "kd.fi.bcm.task.adjust.RptCreateAutoEntryOperator", "{\"modelId\":1,\"scenarioId\":201,\"executor\":1,"
                + "\"paramSetting\":\"{\\\"year\\\":300,\\\"period\\\":402,\\\"entity\\\":104,\\\"effectiverange\\\":\\\"1\\\",\\\"mergeset\\\":\\\"1,2\\\"}\"}");
        // The period's phased plan is archived, and the whole operation fails with that reason
        // before reaching the service.
        assertTrue(auto.contains("messages:[\"当前操作失败，因为当前期间分阶段方案已归档。\"]"), auto);
        assertFalse(auto.contains("AdjustMsService"), auto);
    }

    @Test
    void adjustmentStepsContinueTheEntriesOfTwoOrgsAndMakeAutomaticEntriesFromATemplate() throws Exception {
        // continued entries: a Base64 map of FY2024 M01 for C and A, auto-audit
        String cont = start("operator", "kd.fi.bcm.task.adjust.RptContinueEntryOperator", "{\"modelId\":1,\"scenarioId\":201,\"executor\":1,"
                + "\"paramSetting\":\"rO0ABXNyABFqYXZhLnV0aWwuSGFzaE1hcAUH2sHDFmDRAwACRgAKbG9hZEZhY3RvckkACXRocmVzaG9sZHhwP0AAAAAAAAx3CAAAABAAAAAEdAAGcGVyaW9kdAADNDAxdAAEeWVhcnQAAzMwMHQACWF1dG9hdWRpdHQAATF0AAZlbnRpdHl0ADVbeyJpZCI6IjEwNCIsInNjb3BlIjoiMTAifSx7ImlkIjoiMTAxIiwic2NvcGUiOiIxMCJ9XXg=\"}");
        // The only message is "continued entries generated", so neither org is skipped.
        assertTrue(cont.contains("messages:[\"生成延续分录完成。\"]"), cont);
        // C's period-continued entry of the period before and A's year-continued one of a year before, audited, with their rows
        assertTrue(cont.contains("\"year\":300,\"period\":401,\"entity\":104,\"number\":\"PC-C01\",\"name\":\"Rentaccrual\",\"status\":\"4\"")
                && cont.contains("\"continuesrcadjust\":7942}"), cont);
        // A's continued entry is written to the same year and period as C's. Its source entry is
        // 7943.
        assertTrue(cont.contains("\"year\":300,\"period\":401,\"entity\":101,\"number\":\"PC-A01\"") && cont.contains("\"continuesrcadjust\":7943}"), cont);
        // C's continued entry also brings its row: a credit of 500 and no debit.
        assertTrue(cont.contains("\"period\":401,\"entity\":104,\"debit\":0,\"credit\":500"), cont);
        // C's other entry NJ-C01 is not continued.
        assertFalse(cont.contains("NJ-C01"), cont);
        // PC-C01 continued into the period before: it is left with the service's reason, A's entry still comes
        com.alibaba.fastjson.JSONObject data = com.alibaba.fastjson.JSON.parseObject(new String(java.nio.file.Files.readAllBytes(
                java.nio.file.Paths.get(DATA)), java.nio.charset.StandardCharsets.UTF_8));
        // A record claiming that PC-C01 has already been continued into period 401 for org C, from
        // the same source 7942 the first run used.
        com.alibaba.fastjson.JSONObject done = com.alibaba.fastjson.JSON.parseObject("{\"id\":990061,\"model\":1,\"scenario\":201,"
                + "\"year\":300,\"period\":401,\"entity\":104,\"number\":\"PC-C01\",\"status\":\"1\",\"journaltype\":\"2\",\"continuesrcadjust\":7942}");
        // getJSONArray returns the array held inside data, so adding to it changes what
        // toJSONString writes next.
        data.getJSONArray("bcm_rptadjust").add(done);
        // The changed data goes to a temporary file, and only this run uses it. Later runs in the
        // test still read the unchanged DATA.
        java.nio.file.Path file = java.nio.file.Files.createTempFile("J1-continued", ".json");
        java.nio.file.Files.write(file, data.toJSONString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        String again = StartJobsTest.startOn(file.toString(), "operator", "kd.fi.bcm.task.adjust.RptContinueEntryOperator",
                "{\"modelId\":1,\"scenarioId\":201,\"executor\":1,\"paramSetting\":\"rO0ABXNyABFqYXZhLnV0aWwuSGFzaE1hcAUH2sHDFmDRAwACRgAKbG9hZEZhY3RvckkACXRocmVzaG9sZHhwP0AAAAAAAAx3CAAAABAAAAAEdAAGcGVyaW9kdAADNDAxdAAEeWVhcnQAAzMwMHQACWF1dG9hdWRpdHQAATF0AAZlbnRpdHl0ADVbeyJpZCI6IjEwNCIsInNjb3BlIjoiMTAifSx7ImlkIjoiMTAxIiwic2NvcGUiOiIxMCJ9XXg=\"}");
        // With that record present, the only message is "PC-C01: already continued into this
        // period", which replaces the completion message.
        assertTrue(again.contains("messages:[\"PC-C01:已延续到本期\"]"), again);
        // A's entry from source 7943 is still written, while nothing is continued from 7942 again.
        assertTrue(again.contains("\"continuesrcadjust\":7943") && !again.contains("\"continuesrcadjust\":7942"), again);
        // automatic entries of A and the orgs below it from template AT01 (commonpapers: a Base64 set {7941})
        String auto = start("operator", "kd.fi.bcm.task.adjust.RptCreateAutoEntryOperator", "{\"modelId\":1,\"scenarioId\":201,\"executor\":1,"
                + "\"paramSetting\":\"{\\\"year\\\":300,\\\"period\\\":401,\\\"entity\\\":101,\\\"effectiverange\\\":\\\"2\\\",\\\"mergeset\\\":\\\"1,4\\\","
                + "\\\"commonpapers\\\":\\\"rO0ABXNyABFqYXZhLnV0aWwuSGFzaFNldLpEhZWWuLc0AwAAeHB3DAAAABA/QAAAAAAAAXNyAA5qYXZhLmxhbmcuTG9uZzuL5JDMjyPfAgABSgAFdmFsdWV4cgAQamF2YS5sYW5nLk51bWJlcoaslR0LlOCLAgAAeHAAAAAAAAAfBXg=\\\"}\"}");
        // The template run ends with "automatic entries generated".
        assertTrue(auto.contains("messages:[\"生成自动分录完成。\"]"), auto);
        // Range "2" takes in orgs below A: A (101) gets AE-001 and the org 103 below it gets
        // AE-002, numbered in the order they are made.
        assertTrue(auto.contains("\"entity\":101,\"number\":\"AE-001\",\"name\":\"Month-endaccrual\",\"status\":\"1\"")
                && auto.contains("\"entity\":103,\"number\":\"AE-002\""), auto);
    }

    @Test
    void websocketPageTellsItsControlTheUsersConsoleIdentity() throws Exception {
        String out = start("form", "bcm_websocketcustom", "kd.fi.bcm.formplugin.websocket.WebsocketCustomEventPlugin", "--app", "cm");
        assertTrue(out.contains("bcmapphomewebsocketdata:{\"identifytype\":\"CONSOLE___1\""), out);
    }

    @Test
    void periodPageListsTheOrgsOfTheSchemeWithTheirStatusAndClosesOnlyAnOpenOne() throws Exception {
        // table view under Entity: A, B (data period closed) and C (open); A1 (disposed) and ER (rate org) are left out
        String out = start("form", "bcm_periodsetting", "kd.fi.bcm.formplugin.prepare.PeriodSettingPlugin", "--app", "cm", "set:model=1",
                "set:scenario=201", "set:year=300", "set:period=401", "item:toolbarap:show_table", "set:entity=100",
                "row:treeentryentity=2", "item:toolbarap:closedataperiod", "row:treeentryentity=3", "item:toolbarap:closedataperiod");
        // Four rows: A, B and C plus one more. A1 and ER are left out, as the check below shows.
        assertTrue(out.contains("treeentryentity:4rows"), out);
        // B is at seq 3, the row picked by index 2. That is why the first close goes to B.
        assertTrue(out.contains("{\"id\":102,\"seq\":3,\"number\":\"B\""), out);
        assertFalse(out.contains("\"number\":\"A1\"") || out.contains("\"number\":\"ER\""), out);
        // B's data period is already closed, so the first close only tips that it needs no closing
        // and writes nothing.
        assertTrue(out.contains("tip:B组织的“数据期间”已经关闭，不需要再关闭。"), out);
        // The second close, on C at index 3, succeeds: "data period closed successfully".
        assertTrue(out.contains("success:关闭数据期间成功。"), out);
        // Record 701 is C's period record, and its data status turns to B.
        assertTrue(out.contains("updatebcm_periodmanageentity{\"id\":701,") && out.contains("\"orgnumber\":\"C\",\"datastatus\":\"B\""), out);
        // Record 700 is B's, and it is not touched by the refused close.
        assertFalse(out.contains("updatebcm_periodmanageentity{\"id\":700,"), out);
    }

    @Test
    void periodTreeShowsTheNewStatusOnTheRowOfTheOrgItChangedAlone() throws Exception {
        // tree view: closing C's data period patches C's row (found by its memberid); A stays open, the root shows no status
        String out = start("form", "bcm_periodsetting", "kd.fi.bcm.formplugin.prepare.PeriodSettingPlugin", "--app", "cm", "set:model=1",
                "set:scenario=201", "set:year=300", "set:period=401", "set:entity=100", "row:treeentryentity=3", "item:toolbarap:closedataperiod");
        // "==final" marks the final state of the form. Nothing guards the indexOf, so if that
        // marker is missing, substring throws.
        String rows = out.substring(out.indexOf("==final"));
        assertTrue(out.contains("success:关闭数据期间成功。"), out);
        // Only C's row changes: all four statuses become B and optime is filled.
        assertTrue(rows.contains("\"number\":\"C\",\"name\":\"OrgC\",\"level\":2,\"longnumber\":\"Entity!C\",\"parent\":100,\"isleaf\":true,"
                + "\"isexchangerate\":false,\"memberid\":\"104\",\"pid\":100,\"isgroupnode\":false,\"datastatus\":\"B\",\"entrystatus\":\"B\","
                + "\"checkstatus\":\"B\",\"executeaction\":\"B\",\"optime\":\""), rows);
        // A's row keeps status A, with no time or operator.
        assertTrue(rows.contains("\"memberid\":\"101\",\"pid\":100,\"isgroupnode\":true,\"datastatus\":\"A\",\"entrystatus\":\"A\","
                + "\"checkstatus\":\"A\",\"executeaction\":\"A\",\"optime\":null,\"operator\":null}"), rows);
        // The root's memberid is written as a number, not a quoted string like the org rows, and
        // it shows no status. The expected text depends on both.
        assertTrue(rows.contains("\"memberid\":100,\"pid\":0,\"isgroupnode\":true,\"datastatus\":null"), rows);
        // Only C's record 701 is updated. 703 stays as it was even though the tree was shown under
        // the root.
        assertTrue(out.contains("updatebcm_periodmanageentity{\"id\":701,") && !out.contains("updatebcm_periodmanageentity{\"id\":703,"), out);
    }

    @Test
    void finishingAnActivityIsRefusedWhileAReportOfItsOperationIsNotSubmitted() throws Exception {
        // org A's user task 7702 of record 7602 stands at activity 7521 "Fill reports" (report submit), whose report T02 is not submitted
        String out = start("form", "bcm_usertaskinfolist", "kd.fi.bcm.formplugin.taskmanage.UserTaskInfoListPlugin", "--list", "bcm_usertaskinfo",
                "--app", "cm", "--param", "KEY_MODEL_ID=1L", "--param", "usertaskId=7702L", "--param", "activityId=7521L", "select:7721", "link:operate=0");
        // The finish is refused with a message that "report submit" has unprocessed records,
        // listing T02 as not submitted.
        assertTrue(out.contains("message:“报表上报”存在未处理的记录。|未上报：T02"), out);
        // Neither the info row nor the user task is updated, and no success message appears.
        assertFalse(out.contains("updatebcm_usertaskinfo") || out.contains("success:操作成功。"), out);
    }

    @Test
    void finishingAnActivityEndsTheUserTaskOnceTheReportsOfItsOperationAreSubmitted() throws Exception {
        // A's report of T02 (ACT FY2024 M02, in A's currency USD) submitted
        String out = start("form", "bcm_usertaskinfolist", "kd.fi.bcm.formplugin.taskmanage.UserTaskInfoListPlugin", "--list", "bcm_usertaskinfo",
                "--app", "cm", "--param", "KEY_MODEL_ID=1L", "--param", "usertaskId=7702L", "--param", "activityId=7521L", "select:7721", "link:operate=0",
                "--stored", "bcm_reportentity={\"id\":7834,\"model\":1,\"template\":59610,\"fyear\":300,\"period\":402,\"scene\":201,\"entity\":101,"
                        + "\"currency\":1602,\"reportstatus\":\"D\"}");
        // With that record the same finish succeeds: "operation succeeded", and no "not submitted"
        // list appears.
        assertTrue(out.contains("success:操作成功。") && !out.contains("未上报"), out);
        // The info row 7721 moves to status "3".
        assertTrue(out.contains("updatebcm_usertaskinfo{\"id\":7721,\"usertask\":7702,\"activity\":7521,\"status\":\"3\""), out);
        // The user task ends as well: status "3", with its one activity counted as finished (1 of
        // 1).
        assertTrue(out.contains("updatebcm_usertask{\"id\":7702,") && out.contains("\"status\":\"3\",\"activity\":7521,\"totalnum\":1,\"finishnum\":1"), out);
    }

    @Test
    void carryOperatorSkipsOrgsWhosePeriodIsClosed() throws Exception {
        // The scope is B alone, whose data period is closed.
        String out = start("operator", "kd.fi.bcm.task.carryperiod.CarryPeriodOperator", "{\"modelId\":1,\"scenarioId\":201,\"executor\":1,"
                + "\"paramSetting\":\"{\\\"year\\\":300,\\\"period\\\":401,\\\"entity\\\":[{\\\"id\\\":\\\"102\\\",\\\"scope\\\":\\\"10\\\"}]}\"}");
        // The step still reports success, but with the message that no org in the scope has an
        // open period. So result:true does not mean work was done.
        assertTrue(out.contains("result:true"), out);
        assertTrue(out.contains("当前执行范围内组织，不存在期间开启的组织，请检查组织期间状态。"), out);
        // No cube cell is read or written.
        assertFalse(out.contains("olap_cell"), out);
    }

    @Test
    void periodOperatorOpensTheClosedOrgsAndClosesTheOpenOnes() throws Exception {
        // optype "1" opens and "2" closes, as the two runs show. Both runs take B and C in FY2024
        // M01.
        String open = start("operator", "kd.fi.bcm.task.periodmanage.PeriodOperator", planParam(
                "{\"scenario\":201,\"year\":300,\"period\":401,\"optype\":\"1\",\"entity\":[{\"id\":\"102\",\"scope\":\"10\"},{\"id\":\"104\",\"scope\":\"10\"}]}"));
        // B was closed and is opened; C was already open and is left alone
        assertTrue(open.contains("updatebcm_periodmanageentity{\"id\":700,") && open.contains("\"orgnumber\":\"B\",\"datastatus\":\"A\""), open);
        // C's record 701 is not written at all, because opening an already open period is skipped.
        assertFalse(open.contains("\"id\":701,"), open);
        String close = start("operator", "kd.fi.bcm.task.periodmanage.PeriodOperator", planParam(
                "{\"scenario\":201,\"year\":300,\"period\":401,\"optype\":\"2\",\"entity\":[{\"id\":\"104\",\"scope\":\"10\"}]}"));
        // Closing C writes its record 701 with data status B.
        assertTrue(close.contains("updatebcm_periodmanageentity{\"id\":701,") && close.contains("\"orgnumber\":\"C\",\"datastatus\":\"B\""), close);
    }

    @Test
    void mergeControlOperatorRefusesAClosedOrgAndStartsTheMergeOfAnOpenOne() throws Exception {
        // Merge control on B, whose period is closed.
        String closed = start("operator", "kd.fi.bcm.task.mergecontrol.MergeControlOperator", planParam(
                "{\"year\":300,\"period\":401,\"mergeentity\":102,\"mergescopegroup\":\"1\"}"));
        // The run fails with "[B] data period is closed or not opened, cannot operate".
        assertTrue(closed.contains("result:false") && closed.contains("[B]数据期间已关闭或未开启，无法进行操作。"), closed);
        // No merge progress record is made for the refused org.
        assertFalse(closed.contains("bcm_mergeprogressentity"), closed);
        // A's period is open, so this run goes on.
        String open = start("operator", "kd.fi.bcm.task.mergecontrol.MergeControlOperator", planParam(
                "{\"year\":300,\"period\":401,\"mergeentity\":101,\"mergescopegroup\":\"1\"}"));
        assertTrue(open.contains("result:true"), open);
        // The progress record takes the run's first id, as a full merge of A including its
        // children, with fstatus "1".
        assertTrue(open.contains("insertbcm_mergeprogressentity{\"id\":" + newId(0) + ",\"model\":1,\"scenario\":201,\"year\":300,\"period\":401,\"orgid\":101,"
                + "\"tasktype\":\"allmerge\",\"containschild\":true,\"fstatus\":\"1\""), open);
    }

    @Test
    void mergeSumStepSumsTheChildrenIntoTheOrgAndEndsItsRecord() throws Exception {
        // Merge control on the root with scope group "2". The stored period record 705 opens the
        // root's own data period. The stored cell gives B an A01 of 50 in USD.
        String out = start("operator", "kd.fi.bcm.task.mergecontrol.MergeControlOperator", planParam(
                "{\"year\":300,\"period\":401,\"mergeentity\":100,\"mergescopegroup\":\"2\"}"),
                "--stored", "bcm_periodmanageentity={\"id\":705,\"model\":1,\"scenario\":201,\"year\":300,\"period\":401,\"orgnumber\":\"Entity\",\"datastatus\":\"A\"}",
                "--stored", "olap_cell={\"id\":7613,\"cube\":\"M1\",\"Entity\":\"B\",\"Scenario\":\"ACT\",\"Year\":\"FY2024\",\"Process\":\"EIRpt\","
                        + "\"AuditTrail\":\"EntityInput\",\"Currency\":\"USD\",\"Period\":\"M01\",\"Account\":\"A01\",\"FMONEY\":50}");
        // The sum step reports success.
        assertTrue(out.contains("result:true"), out);
        // Entity's A01 in USD is the sum of its children's: A's 200 and B's 50
        assertTrue(out.contains("insertolap_cell{\"id\":" + newId(1) + ",\"cube\":\"M1\",\"Entity\":\"Entity\",\"Scenario\":\"ACT\",\"Year\":\"FY2024\","
                + "\"Process\":\"EIRpt\",\"AuditTrail\":\"EntityInput\",\"Currency\":\"USD\",\"Period\":\"M01\",\"Account\":\"A01\",\"FMONEY\":250}"), out);
        // The progress record takes newId(0) before the summed cell takes newId(1). It ends as a
        // "mergesum" without children and with fstatus "2".
        assertTrue(out.contains("updatebcm_mergeprogressentity{\"id\":" + newId(0) + ",") && out.contains("\"tasktype\":\"mergesum\",\"containschild\":false,\"fstatus\":\"2\""), out);
    }

    @Test
    void calculationStepCalculatesEachOrgAndConvertsAnOrgInAnotherCurrencyThanItsParentAtTheClosingRate() throws Exception {
        // The same setting, A and C in FY2024 M01, is used by both runs.
        String setting = "{\"year\":300,\"period\":401,\"entity\":[{\"id\":\"101\",\"scope\":\"10\"},{\"id\":\"104\",\"scope\":\"10\"}]}";
        // Without a closing rate for USD to CNY the run fails, and the message names A and the
        // missing rate.
        String noRate = start("operator", "kd.fi.bcm.task.mergecalculate.MergeCalculateOperator", planParam(setting));
        assertTrue(noRate.contains("result:false") && noRate.contains("A:noexchangerateUSD->CNYatACTFY2024M01"), noRate);
        // Nothing is written to the cube when a rate is missing, not even C's calculation.
        assertFalse(noRate.contains("olap_cell"), noRate);
        // The stored rate cell sits on the rate org ER: its Process member holds the source
        // currency USD, its Currency member the target CNY, and the value is 7.1.
        String out = start("operator", "kd.fi.bcm.task.mergecalculate.MergeCalculateOperator", planParam(setting), "--stored",
                "olap_cell={\"id\":7617,\"cube\":\"M1\",\"Entity\":\"ER\",\"Scenario\":\"ACT\",\"Year\":\"FY2024\",\"Period\":\"M01\","
                        + "\"Account\":\"ClosingRate\",\"Process\":\"USD\",\"Currency\":\"CNY\",\"FMONEY\":7.1}");
        assertTrue(out.contains("result:true"), out);
        // A (USD) under Entity (CNY): its A01 of 200 USD at 7.1 is 1420 CNY; C (CNY) is calculated, not converted
        assertTrue(out.contains("\"Entity\":\"A\",\"Account\":\"A01\",\"Year\":\"FY2024\",\"Currency\":\"CNY\",\"Period\":\"M01\"") && out.contains("\"FMONEY\":1420.0}"), out);
        // C's calculation record ends with status "C".
        assertTrue(out.contains("\"org\":104,\"orgnumber\":\"C\",\"calculatestatus\":\"C\""), out);
        // No cube cell is written for C, because it is not converted.
        assertFalse(out.contains("\"Entity\":\"C\""), out);
    }

    @Test
    void mergeReminderGoesToTheOpenUnsubmittedOrgsOfTheScopeAndIsLogged() throws Exception {
        // A single scope entry on the root 100 with scope code 50 takes in the whole tree.
        String out = start("operator", "kd.fi.bcm.task.mergereminder.MergeReminderOperator", planParam(
                "{\"year\":300,\"period\":401,\"remindertype\":\"mergereminder\",\"entity\":[{\"id\":\"100\",\"scope\":\"50\"}]}"));
        // A1 is disposed, Entity, B and the rate org ER have no open period
        assertTrue(out.contains("[-]mergereminder:A,C"), out);
        // A1 is refused as disposed. The three orgs without an open period are reported together
        // in one message.
        assertTrue(out.contains("组织成员“[A1]”在当前财年期间已被处置/禁用，无法执行操作。") && out.contains("[Entity,B,ER]数据期间已关闭或未开启"), out);
        // The operation log records the reminder ("merge reminder") for A and C in FY2024 M01 as
        // successful.
        assertTrue(out.contains("\"opname\":\"合并催办\",\"opdescription\":\"A,CFY2024M01合并催办成功\""), out);
    }

    @Test
    void ruleCalculationRefusesAnEmptyProcessScopeAndHandsTheOrgsToTheRuleEngine() throws Exception {
        // An empty process list is refused before the rule engine is called.
        String empty = start("operator", "kd.fi.bcm.task.rulecalculate.RuleCalculateOperator", planParam(
                "{\"year\":300,\"period\":401,\"entity\":[{\"id\":\"104\",\"scope\":\"10\"}],\"process\":[]}"));
        // The refusal reads "rule calculation parameters are misconfigured, please check".
        assertTrue(empty.contains("result:false") && empty.contains("规则计算执行参数配置有误，请检查配置。"), empty);
        // The trace names no businessrules hand-off for the refused run.
        assertFalse(empty.contains("businessrules"), empty);
        String run = start("operator", "kd.fi.bcm.task.rulecalculate.RuleCalculateOperator", planParam(
                "{\"year\":300,\"period\":401,\"entity\":[{\"id\":\"104\",\"scope\":\"10\"}],\"process\":[{\"id\":\"1\",\"scope\":\"10\"}]}"));
        // The hand-off line lists the model, the org ids, scenario, year and period taken from the
        // plan parameter and its setting.
        assertTrue(run.contains("businessrules:model1,orgs[104],scenario201,year300,period401") && run.contains("result:true"), run);
        // no process resolves, so the rules of each process run: R01 (on Rpt) writes A02 = C's A01 of EIRpt, CNY (70) / 2
        assertTrue(run.contains("currency0:orgC,processRpt:R01success"), run);
        assertTrue(run.contains("\"Process\":\"Rpt\",\"Account\":\"A02\",\"AuditTrail\":\"EntityInput\",\"FMONEY\":35}"), run);
        // The rule execution log ties rule 7741 to org 104 with status "1".
        assertTrue(run.contains("\"bizrule\":7741,") && run.contains("\"execstatus\":\"1\",\"entity\":104,"), run);
        // EIRpt chosen: only its rules run; R02 names no currency, nor does the run: its target is kept at DC, C's CNY,
        // where R03 reads it at DC and the AI data query of the next page reads it back
        String chosen = start(StartJobsTest.run("J1-08", 2));
        // Process 8907 (EIRpt) is named in the hand-off, and only its two rules, R02 and R03, run
        // on C.
        assertTrue(chosen.contains("processes[8907],currency0:orgC,processEIRpt:R02successR03success"), chosen);
        // Shared start of C's cells at CNY, ACT, FY2024 M01, EIRpt. Both checks below append an
        // account and a value to it.
        String at = "\"Currency\":\"CNY\",\"Entity\":\"C\",\"Scenario\":\"ACT\",\"Year\":\"FY2024\",\"Period\":\"M01\",\"Process\":\"EIRpt\",";
        assertTrue(chosen.contains(at + "\"Account\":\"A04\",\"FMONEY\":98}") && chosen.contains(at + "\"Account\":\"A05\",\"FMONEY\":98}"), chosen);
        // The AI data query's cell is read at Process IRpt and gives back the same 98 the rules
        // wrote.
        assertTrue(chosen.contains("\"Currency\":\"CNY\",\"Period\":\"M01\",\"Process\":\"IRpt\",\"Scenario\":\"ACT\"}},\"traceDims\":[],"
                + "\"showDim\":{},\"value\":\"98\""), chosen);
    }

    @Test
    void transactionLogListsTheModelsEntriesOfTheWindowAndTheUserAndRefusesAReversedWindow() throws Exception {
        // The window is first set with its start after its end, and showing the log is refused.
        // Then the end is moved and the log shown. Then user 2 is set and the log shown again.
        String out = start("form", "bcm_transaction_log", "kd.fi.bcm.formplugin.logmanage.BcmOpLogListPlugin", "--app", "cm", "set:model=1",
                "set:startdatetime=2024-01-31 00:00:00", "set:enddatetime=2024-01-30 00:00:00", "item:toolbarap:baritemshowlog",
                "set:enddatetime=2024-01-31 23:59:59", "item:toolbarap:baritemshowlog", "set:user=2", "item:toolbarap:baritemshowlog");
        // The refusal reads "start time cannot be later than end time".
        assertTrue(out.contains("tip:开始时间不能大于结束时间。"), out);
        // model 1 has two entries on 31 January (the one of 1 February and the other model's are left out), one of user 2
        assertTrue(out.contains("listtipstext:共2条==set:user=2"), out);
        // With user 2 set, the count drops to 1.
        assertTrue(out.contains("listtipstext:共1条"), out);
        // User 2's single row is an import from the member import page that failed. Its row id is
        // 0, with seq 1.
        assertTrue(out.contains("{\"id\":0,\"seq\":1,\"opuser\":\"User2\",\"ipfield\":\"127.0.0.2\",\"op\":\"导入\","
                + "\"subsourcekey\":\"bcm_dimemberimportstart\",\"status\":\"失败\""), out);
    }

    @Test
    void exchangeRateCopyRefusesAMissingSourcePeriodAndCopiesTheRateOrgsRatesFromThePeriodBefore() throws Exception {
        // Rates for the rate org ER (105) into period 412 with a period offset of -2.
        String missing = start("operator", "kd.fi.bcm.task.exchangerate.ExchangeRateCopyOperator", "{\"modelId\":1,\"scenarioId\":201,"
                + "\"executor\":1,\"scenarioMemberEnum\":\"MRPT\",\"paramSetting\":\"{\\\"year\\\":300,\\\"period\\\":412,\\\"entity\\\":105,"
                + "\\\"source_scenario\\\":201,\\\"periodoffset\\\":\\\"-2\\\"}\"}");
        // That source does not exist and the copy is refused: "source fiscal year or period does
        // not exist".
        assertTrue(missing.contains("error:来源财年或期间不存在。"), missing);
        // Nothing is written to the cube for the refused copy.
        assertFalse(missing.contains("olap_cell"), missing);
        // The same copy without an offset takes the period before as its source.
        String out = start("operator", "kd.fi.bcm.task.exchangerate.ExchangeRateCopyOperator", "{\"modelId\":1,\"scenarioId\":201,"
                + "\"executor\":1,\"scenarioMemberEnum\":\"MRPT\",\"paramSetting\":\"{\\\"year\\\":300,\\\"period\\\":412,\\\"entity\\\":105,"
                + "\\\"source_scenario\\\":201}\"}");
        assertTrue(out.contains("result:true"), out);
        // Period 412 appears as M_M02 in the cube. The end rate 7.1 is copied under the run's
        // first id.
        assertTrue(out.contains("insertolap_cell{\"id\":" + newId(0) + ",\"cube\":\"M1\",\"Entity\":\"ER\",\"Scenario\":\"ACT\",\"Year\":\"FY2024\","
                + "\"Period\":\"M_M02\",\"Account\":\"EndRate\",\"Currency\":\"USD\",\"FMONEY\":7.1}"), out);
        // The average rate 7.05 is copied too, at the same period.
        assertTrue(out.contains("\"Period\":\"M_M02\",\"Account\":\"AvgRate\",\"Currency\":\"USD\",\"FMONEY\":7.05}"), out);
    }

    @Test
    void dataDetailExpandsTheAccountRootToItsChildrenWithTheirCubeValuesAndStopsAtAnUnknownOrg() throws Exception {
        // The shared tail of both requests: scenario, year FY2023, period M01, the account root
        // 1500, CNY and EIRpt. Its "}}}]" closes the data object, the request object and the array
        // opened by each call.
        String dims = ",\"Scenario\":{\"id\":201,\"number\":\"ACT\"},\"Year\":{\"id\":299,\"number\":\"FY2023\"},\"Period\":{\"id\":401,"
                + "\"number\":\"M01\"},\"Account\":{\"id\":1500,\"number\":\"Account\"},\"Currency\":{\"id\":1601,\"number\":\"CNY\"},"
                + "\"Process\":{\"id\":8907,\"number\":\"EIRpt\"}}}]";
        String out = start("service", "kd.fi.bcm.api.report.CmAiDataQueryService", "traceDataDetail",
                "[{\"modelNumber\":\"M1\",\"data\":{\"Entity\":{\"id\":104,\"number\":\"C\"}" + dims);
        // The account root is expanded into its children BS (1200) and PL (300). Each comes as a
        // value followed by "number|name-".
        assertTrue(out.contains("\"dataList\":[[1200,\"BS|Balancesheet-\"],[300,\"PL|Profitandloss-\"]]"), out);
        String unknown = start("service", "kd.fi.bcm.api.report.CmAiDataQueryService", "traceDataDetail",
                "[{\"modelNumber\":\"M1\",\"data\":{\"Entity\":{\"id\":999,\"number\":\"ZZ\"}" + dims);
        // An org id unknown to the model gives an empty list, not an error.
        assertTrue(unknown.contains("\"dataList\":[]"), unknown);
    }

    @Test
    void templateLookupsOfferTheEnabledTemplatesOfTheUsersModels() throws Exception {
        // user 1 administers model 1 only: the disabled T02 and model 5601's T04 are left out
        String match = start("service", "kd.fi.bcm.api.report.CmAiTemplateService", "matchTemplateList", "[\"Balance\"]");
        assertTrue(match.contains("[{\"id\":\"59600\",\"name\":\"Balancesheet\",\"number\":\"T01\"}]"), match);
        // The template list for M1 holds T01 and T03 in number order.
        String all = start("service", "kd.fi.bcm.api.report.CmAiTemplateService", "queryTemplates", "[{\"modelNumber\":\"M1\"}]");
        assertTrue(all.contains("\"templates\":[{\"id\":\"59600\",\"number\":\"T01\",\"name\":\"Balancesheet\"},"
                + "{\"id\":\"59620\",\"number\":\"T03\",\"name\":\"Profitandloss\"}]"), all);
    }

    @Test
    void approvalDialogOffersTheModelsFlowStepsAndNeedsOneBeforeItReturns() throws Exception {
        // The first OK has only the opinion set and is refused. Then step 7952 and "include
        // children" are set, and the second OK goes through.
        String out = start("form", "bcm_flowstepselect", "kd.fi.bcm.formplugin.flow.FlowStepSelectFormPlugin", "--app", "cm",
                "--param", "stageaction=\"appr\"", "--param", "modelId=1L", "--param", "sceneId=201L", "--param", "yearId=300L",
                "--param", "periodId=401L", "--param", "isShowStage=false", "set:opinion=checked", "click:btn_ok", "set:flowstep=7952",
                "set:includeson=1", "click:btn_ok");
        // The offered steps are 7951 and 7952, shown with the labels B and C.
        assertTrue(out.contains("flowstepitems:[7951=B,7952=C]"), out);
        // "Please select an approval step" comes straight after the first OK.
        assertTrue(out.contains("==click:btn_ok[bcm_flowstepselect]tip:请选择审批环节。"), out);
        // The returned values carry the stage action, the chosen step as a string, the
        // include-children flag and the opinion.
        assertTrue(out.contains("returntoparent:{") && out.contains("\"stageoptype\":\"appr\",\"stepid\":\"7952\"")
                && out.contains("\"includeson\":\"1\",\"opinion\":\"checked\""), out);
    }

    @Test
    void parameterListAddsTheModelsMissingParametersAndKeepsGlobalOnesOnTheGlobalTab() throws Exception {
        // The list is opened for model 1. Then it switches to the global tab, and the number link
        // of row 0 is pressed.
        String out = start("form", "bcm_configlist", "kd.fi.bcm.formplugin.config.ConfigListPlugin", "--list", "bcm_configsetting",
                "--app", "cm", "--param", "KEY_MODEL_ID=1", "tab:tabap=globalparameter", "link:number=0");
        // CM005 is added to model 1 with its name; CM012 (held), isShowReportTask and PSystemPermReportLimit (global) are not added
        assertTrue(out.contains("insertbcm_configsetting{") && out.contains("\"number\":\"CM005\",\"name\":\"业务类型\""), out);
        assertFalse(out.contains("\"number\":\"CM012\",\"name\":\"数据期间控制\""), out);
        assertFalse(out.contains("\"number\":\"isShowReportTask\",\"name\""), out);
        // The model tab lists 24 rows, CM012 among them.
        assertTrue(out.contains("billlistaprows:24[") && out.contains("500CM012periodmanagement"), out);
        // The global tab hides the model field and lists only the two global parameters.
        assertTrue(out.contains("==tab:tabap=globalparameter[bcm_configlist]hide:model[bcm_configlist]billlistaprows:2[59041PSystemPermReportLimit"
                + "permissionreportrowlimit,59040isShowReportTask"), out);
        // Opening a parameter from the global tab by its link is refused for lack of permission.
        assertTrue(out.contains("==link:number=0[bcm_configlist]error:您没有此操作权限！"), out);
    }

    @Test
    void rowLimitParameterKeepsTheNewLimitAsItsJsonAndLogsTheChange() throws Exception {
        // The row-limit parameter 59031 of model 1 is opened, set to 800 and saved.
        String out = start("form", "bcm_configsetting_cm047", "kd.fi.bcm.formplugin.config.ConfigCM047EditPlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=1", "--pk", "59031", "set:config_num=800", "op:save");
        // the stored json {"config_num":500} is shown, then saved as 800
        assertTrue(out.contains("config_num=500"), out);
        // The new limit is kept as a JSON string inside the json field, so its quotes are escaped
        // twice in the expected text.
        assertTrue(out.contains("updatebcm_configsetting{\"id\":59031,") && out.contains("\"json\":\"{\\\"config_num\\\":800}\""), out);
        // The operation log records the change of the parameter to 800.
        assertTrue(out.contains("\"opdescription\":\"“CM047rowlimit,”修改参数值为“800”成功。\""), out);
    }

    @Test
    void cm052OpenedFromTheListShowsItsDefaultAndSavesOnTheListedRow() throws Exception {
        // The stored model permission grants model 8890 to users 2 and 1. The list switches to
        // that model, opens row 11's CM052 page, saves 640, then opens it again and shows it.
        String out = start("form", "bcm_configlist", "kd.fi.bcm.formplugin.config.ConfigListPlugin", "--list", "bcm_configsetting", "--app", "cm",
                "--stored", "bcm_modelperm={\"id\":602,\"model\":8890,\"fidmmodel\":0,\"username\":\"admin\",\"modelpermentry\":[{\"id\":603,\"eusers\":2},{\"id\":606,\"eusers\":1}]}",
                "set:model=8890", "link:number=11", "child:bcm_configsetting_cm052:set:config_num=640", "child:bcm_configsetting_cm052:op:save",
                "link:number=11", "child:bcm_configsetting_cm052:show");
        // On the first opening json is empty and config_num shows the default -1.
        assertTrue(out.contains("number=\"CM052\",name=\"CM052\",config=\"0\",json=\"\",config_num=-1"), out);
        // The save updates the listed row, with the new value kept in json.
        assertTrue(out.contains("updatebcm_configsetting_cm052{") && out.contains("\"number\":\"CM052\",\"name\":\"CM052\",\"config\":\"0\",\"json\":\"{\\\"config_num\\\":640}\""), out);
        // No new row is inserted for the parameter.
        assertFalse(out.contains("insertbcm_configsetting_cm052"), out);
        // The operation log records the value 640.
        assertTrue(out.contains("\"opdescription\":\"“CM052CM052,”修改参数值为“640”成功。\""), out);
        // On the second opening the value is read back from json as 640.
        assertTrue(out.contains("json=\"{\\\"config_num\\\":640}\",config_num=640"), out);
    }

    @Test
    void libraryListShowsTheDocumentsItStoredForItsGroupOnly() throws Exception {
        // The document list of model 1 is opened, and nothing else is done.
        String out = start("form", "bcm_doc_manage", "kd.fi.bcm.formplugin.form.DocumentManagePlugin", "--list", "bcm_documentlist", "--app", "cm",
                "--param", "KEY_MODEL_ID=1");
        // the last refresh lists the group's rows of the root: the folder Closing and the report folder made on the first open
        assertTrue(out.contains("billlistaprows:2[" + newId(34) + "Closing," + newId(35) + "报表编制]"), out);
        // This matches any text holding the digits 7901, so no row, id or other value with them
        // may show.
        assertFalse(out.contains("7901"), out);
    }

    @Test
    void libraryAddButtonOpensTheFolderDialogWhichNeedsANameNotTaken() throws Exception {
        // Add opens the folder dialog. Confirm with no name, then with the taken name Closing,
        // then with Audit.
        String out = start("form", "bcm_doc_manage", "kd.fi.bcm.formplugin.form.DocumentManagePlugin", "--list", "bcm_documentlist", "--app", "cm",
                "--param", "KEY_MODEL_ID=1", "click:btn_add", "child:bcm_docmodel:click:confirm", "child:bcm_docmodel:set:name=Closing",
                "child:bcm_docmodel:click:confirm", "child:bcm_docmodel:set:name=Audit", "child:bcm_docmodel:click:confirm");
        // An empty name is refused: "folder name cannot be empty".
        assertTrue(out.contains("tip:文件夹名称不能为空。"), out);
        // Closing is refused: "folder name already exists, it cannot repeat".
        assertTrue(out.contains("tip:文件夹名称已存在，不能重复。"), out);
        // Audit's id is newId(36), the one after the two folder ids the plain list test sees (34
        // and 35). Any extra id handed out earlier in the run moves it.
        assertTrue(out.contains("insertbcm_docmodel{\"id\":" + newId(36) + ",\"type\":1,\"name\":\"Audit\""), out);
        // The refused name Closing is never inserted as a folder.
        assertFalse(out.contains("\"name\":\"Closing\",\"number\":\"doc"), out);
        assertTrue(out.contains("\"opname\":\"创建文件夹\",\"opdescription\":\"Audit文件夹创建成功\""), out);
        // Success follows the log entry: "saved successfully".
        assertTrue(out.contains("[bcm_doc_manage]success:保存成功。"), out);
    }

    /** The plan parameter of an operator run on model 1, scenario Actual, by user 1, with the sub-page setting given. */
    private static String planParam(String setting) {
        // Quotes in the setting are escaped so it nests as the string value of paramSetting:
        // {"year":300} becomes "paramSetting":"{\"year\":300}". Only quotes are escaped, so
        // settings passed here hold no backslashes.
        return "{\"modelId\":1,\"scenarioId\":201,\"executor\":1,\"paramSetting\":\"" + setting.replace("\"", "\\\"") + "\"}";
    }

    @Test
    void debugToolsSaveTheSwitchesAndRefuseToClearWithoutACacheTypeOrKey() throws Exception {
        // Steps: turn the log switch on and confirm, clear the local cache with no type, set type
        // MEMBER and clear again, then clear the Redis cache with no key.
        String out = start("form", "bcm_debugswitcher", "kd.fi.bcm.formplugin.debug.DebugSwitcherPlugin", "--app", "cm", "set:log_switcher=true",
                "item:toolbarap:confirm", "click:btn_localcache", "set:cachetype=MEMBER", "click:btn_localcache", "click:btn_redisclear");
        // The switch is saved: "set successfully".
        assertTrue(out.contains("success:设置成功"), out);
        // The first local clear is refused: "cache type cannot be empty".
        assertTrue(out.contains("error:缓存类型不能为空。"), out);
        // With a type set, the clear goes out as a message-queue command.
        assertTrue(out.contains("mqCLEAR_LOCAL_CACHE"), out);
        // The Redis clear is refused with "please fill in 'key'".
        assertTrue(out.contains("error:请填写“key”。"), out);
    }

    @Test
    void checkUpStepRefusesOrgsOutsideTheScenariosConsolidationSchemes() throws Exception {
        // C and B in the MRPT scenario, FY2024 M01.
        String out = start("operator", "kd.fi.bcm.task.checkupchk.CheckUpChkNewOperator", "{\"modelId\":1,\"scenarioId\":201,\"executor\":1,"
                + "\"scenarioMemberEnum\":\"MRPT\",\"paramSetting\":\"{\\\"year\\\":300,\\\"period\\\":401,\\\"entity\\\":"
                + "[{\\\"id\\\":\\\"104\\\",\\\"scope\\\":\\\"10\\\"},{\\\"id\\\":\\\"102\\\",\\\"scope\\\":\\\"10\\\"}]}\"}");
        assertTrue(out.contains("result:false"), out);
        // Neither org falls in the scenario's org view: "no org can run, please check that the
        // scenario's org view is right".
        assertTrue(out.contains("没有可执行的组织，请检查情景适用组织视图是否正确。"), out);
    }

    @Test
    void mergeFlowStepReportsTheOrgsItSkipsAsNotInEffect() throws Exception {
        // B's copy 8651 takes effect in February, so the M01 archive runs on A alone and says so
        String out = start("operator", "kd.fi.bcm.task.mergeflow.MergeFlowNewOperator", "{\"modelId\":1,\"scenarioId\":201,\"executor\":1,"
                + "\"paramSetting\":\"{\\\"year\\\":300,\\\"period\\\":401,\\\"mergeflowstatus\\\":\\\"3\\\",\\\"entity\\\":"
                + "[{\\\"id\\\":\\\"8651\\\",\\\"scope\\\":\\\"10\\\"},{\\\"id\\\":\\\"101\\\",\\\"scope\\\":\\\"10\\\"}]}\"}");
        // The copy 8651 is reported by B's number as disposed or disabled this period.
        assertTrue(out.contains("组织成员[B]在当前财年期间已被处置/禁用，无法执行操作。"), out);
    }

    @Test
    void templateListDeletesOnlyDisabledTemplatesRefusesOverlappingMergeTemplatesAndCopiesDisabled() throws Exception {
        // Steps: delete enabled 7501 (refused), delete 7502 and confirm, enable 7503, copy 7501.
        String out = start("form", "bcm_tasktemplatelist", "kd.fi.bcm.formplugin.taskmanage.TaskTemplateListPlugin", "--list", "bcm_tasktemplate",
                "--app", "cm", "set:model=1", "select:3000000007501", "item:btn_delete", "select:3000000007502", "item:btn_delete",
                "confirm:btn_delete=yes", "select:3000000007503", "item:btn_enable", "select:3000000007501", "item:btn_copy");
        // The refusal reads "the selected templates include an enabled one, cannot delete".
        assertTrue(out.contains("tip:选择的模板包含处于启用状态下的模板，不可删除。"), out);
        // 7502's activity 7521 is deleted just before the template itself, with nothing between
        // them.
        assertTrue(out.contains("store:deletebcm_tasktplactivity7521store:deletebcm_tasktemplate3000000007502"), out);
        assertFalse(out.contains("store:deletebcm_tasktemplate3000000007501"), out);
        // Enabling TT03 is refused because its org scope overlaps TT01's.
        assertTrue(out.contains("tip:合并任务模板TT03与TT01的组织范围重复，不能同时启用。"), out);
        // So 7503 is never updated.
        assertFalse(out.contains("updatebcm_tasktemplate{\"id\":3000000007503"), out);
        // the copy is a disabled, listed template "Copy..." with its two activities under new ids
        String copy = out.substring(out.indexOf("insertbcm_tasktemplate{"));
        // The text before this comes from indexOf with no guard, so a missing insert would throw
        // there. The copy is disabled ("0") with comefrom 0.
        assertTrue(copy.contains("\"enable\":\"0\",\"comefrom\":0") && copy.contains("\"number\":\"Copy"), copy);
        assertTrue(copy.contains("\"name\":\"Offsetpapers\""), copy);
        // The copied activities get new ids, so no activity is inserted again under its source id
        // 7511.
        assertFalse(copy.contains("insertbcm_tasktplactivity{\"id\":7511"), copy);
    }

    @Test
    void activityTemplatePickerOpenedForCycleTablesBuildsOnlyTheCycleTableTree() throws Exception {
        // The picker is opened for model 1, editable, in cycle-table mode, with T01 already
        // picked.
        String out = start("form", "bcm_tasktpl_acttplf7", "kd.fi.bcm.formplugin.taskmanage.TaskTemplateActTplF7Plugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=1L", "--param", "readonly=false", "--param", "iscycletable=true", "--param", "rows=[\"T01\"]");
        // the cycle tables (root and CT01 holding T01), never the template catalogs with T01, T02 and T03
        assertTrue(out.contains("temcatalogtreenode:nullnull(+3below)"), out);
        // The larger tree, with four nodes below, must not be built.
        assertFalse(out.contains("temcatalogtreenode:nullnull(+4below)"), out);
    }

    @Test
    void taskCreationGivesEachOrgOfTheScopeItsActivitiesAndRefusesASecondMergeTask() throws Exception {
        // Template 7501 in FY2024 M01 with permission class 0, a notice with placeholders {Period}
        // and {Scenario}, and channel "3".
        String out = start("operator", "kd.fi.bcm.task.taskcreate.TaskCreateOperator", "{\"modelId\":1,\"scenarioId\":201,\"executor\":1,"
                + "\"scenarioMemberEnum\":\"MRPT\",\"paramSetting\":\"{\\\"year\\\":300,\\\"period\\\":401,\\\"tasktemplate\\\":3000000007501,"
                + "\\\"permclass\\\":0,\\\"noticeswitch\\\":true,\\\"noticecontent\\\":\\\"{Period} tasks of {Scenario}\\\",\\\"channel\\\":\\\"3\\\"}\"}");
        assertTrue(out.contains("result:true"), out);
        // A, A1, B and C below the root, ER left out: four orgs; the merge node A also gets the offset papers
        assertTrue(out.contains("\"totalnum\":4"), out);
        // The notice channel is kept on the record.
        assertTrue(out.contains("\"messagechannel\":\"3\""), out);
        // From A's first record on. The next line cuts at the first '}' so the checks see only A's
        // own fields.
        String orgA = out.substring(out.indexOf("\"member\":101,"));
        // A is the merge node, so it gets two activities (totalnum 2) and status "2".
        assertTrue(orgA.substring(0, orgA.indexOf('}')).contains("\"status\":\"2\"") && orgA.substring(0, orgA.indexOf('}')).contains("\"totalnum\":2"), out);
        // No user task is made for ER (105).
        assertFalse(out.contains("\"member\":105"), out);
        // The placeholders are filled: {Period} gives Jan and {Scenario} gives Actual. The notice
        // to user 2 says task "Monthclose" was generated.
        assertTrue(out.contains("messageto[2]:任务“Monthclose”已生成:JantasksofActual"), out);
        // A second run for period 402 without a notice.
        String again = start("operator", "kd.fi.bcm.task.taskcreate.TaskCreateOperator", "{\"modelId\":1,\"scenarioId\":201,\"executor\":1,"
                + "\"scenarioMemberEnum\":\"MRPT\",\"paramSetting\":\"{\\\"year\\\":300,\\\"period\\\":402,\\\"tasktemplate\\\":3000000007501,"
                + "\\\"permclass\\\":0,\\\"noticeswitch\\\":false}\"}");
        // It is refused: a merge task instance already exists for that scenario, year and period.
        assertTrue(again.contains("该情景、财年、期间下已存在合并任务实例，请检查。"), again);
        // No record is inserted for the refused run.
        assertFalse(again.contains("insertbcm_taskrecord"), again);
    }

    @Test
    void recordListResetsAndDeletesOnlySuspendedRecordsWithTheirUserTasks() throws Exception {
        // Resetting 7602 is refused. Then 7601 is reset.
        String out = start("form", "bcm_taskrecordlist", "kd.fi.bcm.formplugin.taskmanage.TaskRecordListPlugin", "--list", "bcm_taskrecord",
                "--app", "cm", "set:model=1", "select:3000000007602", "item:btn_reset", "select:3000000007601", "item:btn_reset");
        // The tip reads that the selected data must be in the "suspended" state.
        assertTrue(out.contains("tip:选择的数据的状态必须是“暂挂”，请重新选择。"), out);
        // the finished user task of the suspended record is back at its first activity
        assertTrue(out.contains("updatebcm_usertask{\"id\":7701") && out.contains("\"status\":\"2\",\"activity\":7511,\"totalnum\":1,\"finishnum\":0"), out);
        // Its info row goes back to status "2" at activity 7511.
        assertTrue(out.contains("updatebcm_usertaskinfo{\"id\":7711,\"usertask\":7701,\"activity\":7511,\"status\":\"2\""), out);
        // Deleting 7602 and then 7601, with the confirmation answered "yes:Yes".
        String delete = start("form", "bcm_taskrecordlist", "kd.fi.bcm.formplugin.taskmanage.TaskRecordListPlugin", "--list", "bcm_taskrecord",
                "--app", "cm", "set:model=1", "select:3000000007602", "item:btn_delete", "select:3000000007601", "item:btn_delete",
                "confirm:btn_delete=yes:Yes");
        // The user task info row goes first, then the user task, then the record.
        assertTrue(delete.contains("store:deletebcm_usertaskinfo7711store:deletebcm_usertask7701store:deletebcm_taskrecord3000000007601"), delete);
        // The record 7602 that is not suspended stays.
        assertFalse(delete.contains("deletebcm_taskrecord3000000007602"), delete);
    }

    @Test
    void recordListMakesRecordsByHandThroughTheWizardWithItsDistributionExceptionsAndRefusesASecondMergeRecordOfAPeriod() throws Exception {
        String out = start(StartJobsTest.run("J1-13", 6));
        // the sub pages read the template's report activity "Fill reports" (T01) from the wizard's page cache
        assertTrue(out.contains("[bcm_createtaskrecord_tplcheck]billlistaptplrows:1[59600T01Balancesheet]"), out);
        // The distribution page is labelled "report template".
        assertTrue(out.contains("[bcm_createtaskrecord_tpldistrib]labelaptext:报表模板"), out);
        // The second merge record of a period is refused.
        assertTrue(out.contains("tip:该情景、财年、期间下已存在合并任务实例，请检查。"), out);
        // The brace is escaped because split takes a regex. n inserts give n+1 parts when text
        // follows the last one, so 3 parts means two records.
        String[] records = out.split("insertbcm_taskrecord\\{");
        assertTrue(records.length == 3, out);
        // Each part runs to the next insert. The first record's year is member 300 (seq 2) and its
        // period 401 (seq 3).
        assertTrue(records[1].contains("\"member\":300,\"seq\":2") && records[1].contains("\"member\":401,\"seq\":3"), out);
        // The second record is for year member 299 and period 402.
        assertTrue(records[2].contains("\"member\":299,\"seq\":2") && records[2].contains("\"member\":402,\"seq\":3"), out);
        // each record has the four user tasks of TT01's scope, and the list shows both after its wizard closes
        assertTrue(out.split("insertbcm_usertask\\{").length == 9, out);
        // The list shows 3 rows after the first wizard and 4 after the second.
        assertTrue(out.contains("billlistaprows:3[") && out.contains("billlistaprows:4["), out);
        // T01 distributed to B and C on the distribution step, C's undone: OK keeps B's exception, the next wizard shows it
        assertTrue(out.split("\"entry_textname\":\"OrgC\"").length == 2 && out.split("\"entry_textname\":\"OrgB\"").length == 4, out);
        // B's exception is stored against activity 7511 and template 59600.
        assertTrue(out.contains("insertbcm_taskrecordtpl{") && out.contains("\"textname\":\"OrgB\",\"model\":1,\"activity\":7511,\"template\":59600}"), out);
        // the record page's check allocation leaves B out of T01
        assertTrue(out.split("insertbcm_taskrecord_dislist\\{").length == 4 && !out.contains("\"entity\":102,\"disnumber\""), out);
    }

    @Test
    void collectionStepsCollectTheAssignedOpenOrgOfTheEnabledSchemeAndLogItsEndStatus() throws Exception {
        // The org list sits as a JSON string inside the setting, which is itself a string inside
        // the parameter, hence the triple-escaped quotes. Year and period are passed as strings.
        // Schemes 7801 and 7802, currency 1601, an empty collect status.
        String param = "{\"modelId\":1,\"scenarioId\":201,\"executor\":1,\"logId\":7901,\"scenarioMemberEnum\":\"MRPT\",\"paramSetting\":\"{\\\"year\\\": \\\"300\\\", \\\"period\\\": \\\"401\\\", \\\"entity\\\": \\\"[{\\\\\\\"id\\\\\\\": \\\\\\\"104\\\\\\\", \\\\\\\"scope\\\\\\\": \\\\\\\"10\\\\\\\"}, {\\\\\\\"id\\\\\\\": \\\\\\\"102\\\\\\\", \\\\\\\"scope\\\\\\\": \\\\\\\"10\\\\\\\"}]\\\", \\\"isscheme\\\": \\\"7801,7802\\\", \\\"currency\\\": \\\"1601\\\", \\\"collectstatus\\\": \\\"\\\"}\"}";
        // The older operator runs first with the parameter above.
        String old = start("operator", "kd.fi.bcm.task.integration.DataIntegrationOperator", param);
        // IS02 is disabled, B's data period is closed: only C of IS01 is collected, and the step's status row says success (3)
        assertTrue(old.contains("存在禁用或删除的方案。") && old.contains("[B]数据期间已关闭或未开启，无法进行操作。"), old);
        // Only C is collected under scheme 7801, with collect status 3.
        assertTrue(old.contains("\"scheme\":7801,\"org\":104") && old.contains("\"collectstatus\":3"), old);
        // The status row goes to schedule log 7901, taken from logId, with status "3".
        assertTrue(old.contains("insertbcm_schedule_statuslog{") && old.contains("\"schedulelog\":7901") && old.contains("\"status\":\"3\""), old);
        // B (102) is never collected.
        assertFalse(old.contains("\"org\":102"), old);
        // The newer operator gets the same parameter.
        String now = start("operator", "kd.fi.bcm.task.integration.DataIntegrationNewOperator", param);
        // It writes its own collection log for C under 7801.
        assertTrue(now.contains("insertdi_isschemecollectlog{") && now.contains("\"org\":104,\"scheme\":7801"), now);
        // Nothing is written under the disabled 7802.
        assertFalse(now.contains("\"scheme\":7802"), now);
    }

    @Test
    void formulaFetchStepHandsTheOpenOrgsTemplateToTheCollection() throws Exception {
        // B and C with template 59600, with ordered execution, re-execution and data clearing all
        // off.
        String out = start("operator", "kd.fi.bcm.task.formulacollect.FormulaCollectOperator", planParam("{\"year\":300,\"period\":401,"
                + "\"entity\":[{\"id\":\"102\",\"scope\":\"10\"},{\"id\":\"104\",\"scope\":\"10\"}],\"template\":\"59600\","
                + "\"executeorder\":false,\"reexecute\":false,\"cleardata\":false}"));
        // B's data period is closed; C's T01 passes the collection checks and is collected: the formula of its A03 cell,
        // V("Year.FY2023","Account.BS"), reads C's BS of FY2023 (1200) into the cube at C's members, and C's record ends executed
        assertTrue(out.contains("result:true") && out.contains("messages:[\"[B]数据期间已关闭或未开启，无法进行操作。\"]"), out);
        assertTrue(out.contains("\"Entity\":\"C\",\"Year\":\"FY2024\",\"Scenario\":\"ACT\",\"Period\":\"M01\",\"Process\":\"EIRpt\","
                + "\"Currency\":\"CNY\",\"Account\":\"A03\",\"FMONEY\":1200}"), out);
        // C's collection record ends with status "3".
        assertTrue(out.contains("insertbcm_datacollect{") && out.contains("\"period\":401,\"org\":104,\"template\":59600,\"collectstatus\":\"3\""), out);
        // B gets no record and no collection log is written.
        assertFalse(out.contains("\"org\":102") || out.contains("insertbcm_datacollectlog"), out);
    }

    @Test
    void userTaskListShowsOnlyRunningRecordsWithUserTasksAndAsksForAnOrgView() throws Exception {
        // The user task list is opened for model 1 and refreshed.
        String out = start("form", "bcm_usertasklist", "kd.fi.bcm.formplugin.taskmanage.UserTaskListPlugin", "--list", "bcm_taskrecord",
                "--app", "cm", "--param", "KEY_MODEL_ID=1L", "item:btn_refresh");
        // the suspended record 7601 is left out; the running record 7602 has user tasks of orgs the user may see
        assertTrue(out.contains("billlistap_recordrows:1[3000000007602]"), out);
        // An empty record list would also show a count, so it is ruled out separately.
        assertFalse(out.contains("billlistap_recordrows:0"), out);
        // "Please select 'org view'" is shown because no view is chosen.
        assertTrue(out.contains("tip:请选择“组织视图”。"), out);
    }

    @Test
    void copyingATaskListMakesItsNextPeriodListWithSystemTasksCopiedTreeAndReportItems() throws Exception {
        // Catalog 7801 is picked in the tree, then copied four times.
        String out = start("form", "bcm_taskconflist", "kd.fi.bcm.formplugin.task.TaskConfListPlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=\"1\"", "tree:taskcatalog=7801", "item:toolbarap:bar_copy", "item:toolbarap:bar_copy",
                "item:toolbarap:bar_copy", "item:toolbarap:bar_copy");
        // RW001 (FY2024/Jan) is copied as RW002 for the next period, Feb, keeping the source as its origin
        assertTrue(out.contains("insertbcm_taskcatalog{\"id\":3000000007625,\"issystaskexplain\":true,\"number\":\"RW002\",\"name\":\"2024FebMonthclose\""), out);
        // copyfrom keeps the source catalog 7801.
        assertTrue(out.contains("\"copyfrom\":7801}"), out);
        // The copy's parameter record points at the new catalog and period 402.
        assertTrue(out.contains("insertbcm_taskparam{\"id\":3000000007626,\"taskcatalog\":3000000007625,\"model\":1,\"year\":300,\"period\":402}"), out);
        // its own root, parameter and explanation tasks; the other tasks copied below the new root / new parent
        assertTrue(out.contains("\"number\":\"root\",\"name\":\"2024FebMonthclose\",\"longnumber\":\"root\""), out);
        assertTrue(out.contains("\"tasktype\":\"1\"") && out.contains("\"longnumber\":\"root.explain\""), out);
        // T2 is copied below the new copy of its parent 3000000007631, with a long number of
        // root.T1.T2.
        assertTrue(out.contains("\"longnumber\":\"root.T1.T2\",\"model\":1,\"taskcatalog\":3000000007625,\"creator\":1,\"modifier\":1,\"parent\":3000000007631}"), out);
        // Pre-task links are re-pointed at the new task ids.
        assertTrue(out.contains("\"pretasks\":[{\"id\":3000000007635,\"seq\":1,\"taskconf\":3000000007631}]"), out);
        // task items of the Feb reports of the tasks' templates only (7833 is Jan's)
        assertTrue(out.contains("insertbcm_taskstatus{\"id\":3000000007636,\"root\":3000000007628,\"reporttask\":3000000007631,\"report\":7831,\"status\":\"C\",\"isfinish\":true}"), out);
        // Report 7832 gets an open item (status A, not finished).
        assertTrue(out.contains("\"reporttask\":3000000007632,\"report\":7832,\"status\":\"A\",\"isfinish\":false"), out);
        assertFalse(out.contains("\"report\":7833"), out);
        // The copy is confirmed: "number RW002, copied successfully".
        assertTrue(out.contains("编号RW002，复制成功。"), out);
        // each further copy takes the leaf period after the newest copy's (in number order M01, M02, M_M01, M_M02);
        // after FY2024's last one the copy is refused, as FY2025 is missing
        assertTrue(out.contains("\"number\":\"RW004\"") && out.contains("\"model\":1,\"year\":300,\"period\":412}"), out);
        // The fourth copy would need a period of FY2025 and is refused: "fiscal year does not
        // exist".
        assertTrue(out.contains("==item:toolbarap:bar_copy[bcm_taskconflist]tip:财年不存在。"), out);
        // 4 parts mean 3 catalog inserts: RW002, RW003 and RW004.
        assertTrue(out.split("insertbcm_taskcatalog\\{").length == 4, out);
    }

    @Test
    void modelUpgradeGivesEachChosenModelItsMyCompanyDimensionFromItsOrgs() throws Exception {
        String out = start("form", "bcm_modelpermlist", "kd.fi.bcm.formplugin.perm.ModelDistributeListPlugin", "--list", "bcm_modelperm",
                "--app", "cm", "item:tblupgrade", "select:602,604", "item:tblupgrade");
        // The list shows three model permission rows.
        assertTrue(out.contains("billlistaprows:3[600,602,604]"), out);
        // The first upgrade is refused: "please select data".
        assertTrue(out.contains("==item:tblupgrade[bcm_modelpermlist]tip:请选择数据。"), out);
        // M2 (8890): MyCompany root, MCNone and one member a non-rate org (X1, X2); MCNone is the default value
        assertTrue(out.contains("\"number\":\"X2\",\"longnumber\":\"MyCompany!X2\",\"name\":\"OrgX2\""), out);
        // The new dimension's root is MyCompany, named "our organization", in model 8890.
        assertTrue(out.contains("\"model\":8890,\"number\":\"MyCompany\",\"name\":\"我方组织\""), out);
        assertTrue(out.contains("\"cube\":\"M2\",\"dimension\":\"MyCompany\",\"number\":\"X1\",\"parent\":\"MyCompany\""), out);
        // both models get the AutoCWP audit trail below ADJE
        assertTrue(out.contains("\"cube\":\"M3\",\"dimension\":\"AuditTrail\",\"number\":\"AutoCWP\",\"parent\":\"ADJE\""), out);
        // The upgrade reports "upgrade complete".
        assertTrue(out.contains("success:升级完成。"), out);
        // the licence allows one model only: importing another is refused
        String imp = start("form", "bcm_modelpermlist", "kd.fi.bcm.formplugin.perm.ModelDistributeListPlugin", "--list", "bcm_modelperm",
                "--app", "cm", "item:import");
        // The import is refused because model M1 already exists and the licence does not allow
        // more than one model.
        assertTrue(imp.contains("error:已经存在编码为“M1”的体系，其体系管理员为“admin”。当前许可不支持创建多体系。"), imp);
    }

    @Test
    void modelUpgradePutsAutoCwpBelowAdjeInTreeLongNumberAndCube() throws Exception {
        // Only model permission 604 (M3) is upgraded.
        String out = start("form", "bcm_modelpermlist", "kd.fi.bcm.formplugin.perm.ModelDistributeListPlugin", "--list", "bcm_modelperm",
                "--app", "cm", "select:604", "item:tblupgrade");
        // M3's ADJE (8903) is AuditTrail!ATTotal!ADJE
        assertTrue(out.contains("\"number\":\"AutoCWP\",\"name\":\"自动底稿式\",\"longnumber\":\"AuditTrail!ATTotal!ADJE!AutoCWP\",\"level\":4,"), out);
        // The parent is ADJE's id, 8903.
        assertTrue(out.contains("\"parent\":8903}"), out);
        assertTrue(out.contains("\"cube\":\"M3\",\"dimension\":\"AuditTrail\",\"number\":\"AutoCWP\",\"parent\":\"ADJE\""), out);
    }

    @Test
    void dataPermissionGridSavesTheStepOfEachTickedLevelColumnOnlyWithAModelChosen() throws Exception {
        // Save with no model chosen, then choose model 1, tick level11 on row 0 and level12 on row
        // 1, and save.
        String out = start("form", "bcm_auth", "kd.fi.bcm.formplugin.permissionclass.DataAuthMainPagePlugin", "--app", "cm",
                "item:bar_save", "set:model=1", "set:level11[0]=true", "set:level12[1]=true", "item:bar_save");
        // The tip "please select a model" follows the first save, right before the next step's
        // marker.
        assertTrue(out.contains("==item:bar_save[bcm_auth]tip:请选择体系==set:model=1"), out);
        // level11 stands for step S1 (7951), level12 for S2 (7952): Admin's row (7982) takes S1, User 2's (7981) S2
        assertTrue(out.contains("updatebcm_auth_info{\"id\":7981,\"model\":1,\"users\":2,\"usertype\":\"bos_user\",\"username\":\"User2\","
                + "\"authclass\":7971,\"data_auth\":\"2\",\"level11\":\"7951\",\"level12\":7952,"), out);
        // Admin's row 7982 has the reverse pattern: a newly ticked level11 and a kept level12.
        assertTrue(out.contains("\"id\":7982,") && out.contains("\"level11\":7951,\"level12\":\"7952\","), out);
        // The operation log records the save of Admin's data permission for class PC01 in model
        // M1.
        assertTrue(out.contains("M1Model1用户Admin权限类PC01数据权限编辑保存成功。"), out);
    }

    @Test
    void userTaskExportNeedsAnOrgViewThenRunsTheExportTaskAndDownloadsItsFile() throws Exception {
        // Export before and after choosing org view 7801.
        String out = start("form", "bcm_usertasklist", "kd.fi.bcm.formplugin.taskmanage.UserTaskListPlugin", "--list", "bcm_taskrecord",
                "--app", "cm", "--param", "KEY_MODEL_ID=1L", "item:btn_refresh", "item:btn_export", "set:cslscheme=7801", "item:btn_export");
        // The tip for the first export comes right before the marker of the step that sets the
        // view.
        assertTrue(out.contains("==item:btn_export[bcm_usertasklist]tip:请选择“组织视图”。==set:cslscheme=7801"), out);
        // record 7602 (TT02): the tree of view CS01 holds org A with its report progress (A1 is not in effect in M02)
        assertTrue(out.contains("\"membernumber\":\"A\",\"level\":2,\"isleaf\":false,\"tree_membername\":\"OrgA\""), out);
        // A's progress is "in progress" at "Fill reports", with 0 of 1 done.
        assertTrue(out.contains("\"tree_showstatus\":\"进行中\",\"tree_activityname\":\"Fillreports\",\"tree_progressbar\":\"0/1\""), out);
        // The export task's feedback carries a temporary file URL.
        assertTrue(out.contains("feedback:{\"success\":true,\"fileUrl\":\"tempfile/download.do?"), out);
        // The form then downloads that same URL.
        assertTrue(out.contains("[bcm_usertasklist]download:tempfile/download.do?"), out);
        // The operation log records the export of TT02 as successful.
        assertTrue(out.contains("\"opname\":\"引出\",\"opdescription\":\"TT02引出成功\""), out);
    }

    @Test
    void classGrantReportListsTheUsersGrantsOfTheChosenClassesBatchByBatch() throws Exception {
        // No plugin class is given. The report is searched with all classes, then with class 7972,
        // then for member grants.
        String out = start("form", "bcm_permgrantauthreport", "", "--app", "cm", "set:model=1", "set:queryselect=1",
                "set:entity_query_select=1", "search:", "set:perm_class=[7972]", "search:", "set:entity_query_select=2", "search:");
        // all class grants of model 1 to users, then those of class PC02 only (its batch), then member grants: none
        assertTrue(out.contains("==search:[bcm_permgrantauthreport]reportfilteraprows:3"), out);
        assertTrue(out.contains("row:list_username=User2,list_worknumber=u2,list_group=null,list_group_num=null,list_membernumber=null,"
                + "list_membername=null,includesub=null,class_num=PC01,class_name=Closingdata"), out);
        // Class 7972's batch gives 2 rows, with Admin first.
        assertTrue(out.contains("==search:[bcm_permgrantauthreport]reportfilteraprows:2[bcm_permgrantauthreport]reportfilteraprow"
                + ":list_username=Admin,list_worknumber=admin"), out);
        // Member grants (query select "2") give no rows.
        assertTrue(out.contains("valueentity_query_select:\"2\"==search:[bcm_permgrantauthreport]reportfilteraprows:0"), out);
    }

    @Test
    void functionPermissionReportKeepsToItsRowLimitJoinsEachGrantsSourcesAndLeavesOutDisabledItems() throws Exception {
        // By user: search the whole model, then user 2, then user 1.
        String byUser = start("form", "bcm_systemperm_report", "", "--app", "cm", "--param", "isbyuser=byuser", "--param", "appid=cm",
                "set:model=1", "search:", "set:users=[2]", "search:", "set:users=[1]", "search:");
        // the whole model: 2 direct grants + 3 role grants + 1 disabled item = 6 rows, over the limit of 5 (PSystemPermReportLimit)
        assertTrue(byUser.contains("==search:[bcm_systemperm_report]error:权限分配记录过多，请添加查询条件查询。(当前:6,限制:5)"), byUser);
        // User 2 holds View directly and through role cm_audit (valid through 2024)
        assertTrue(byUser.contains("rows:2") && byUser.contains("permitemname=View,sourcerole=直接授权;cm_audit,permitemid=bcm_rptadjust(4715a0df000000ac),"
                + "rolestarttime=cm_audit:2024-01-0100:00:00,roleendtime=cm_audit:2024-12-3100:00:00,modelnumber=M1"), byUser);
        // Admin's role cm_admin grants Close data period and View, but View is disabled for Admin
        assertTrue(byUser.contains("==search:[bcm_systemperm_report]reportfilteraprows:1[bcm_systemperm_report]reportfilteraprow:userid=1,username=Admin,"
                + "usernumber=admin,entityname=Periodmanagement,permitemname=Closedataperiod,sourcerole=cm_admin"), byUser);
        // By role for the whole model.
        String byRole = start("form", "bcm_systemperm_report", "", "--app", "cm", "--param", "isbyuser=byrole", "--param", "appid=cm",
                "set:model=1", "search:");
        // Two rows. The first is role cm_audit's View of adjustments, traced to User2.
        assertTrue(byRole.contains("rows:2") && byRole.contains("rolename=CMauditor,rolenumber=cm_audit,roleremark=Readsadjustments,"
                + "entityname=Adjustment,permitemname=View,permitemid=bcm_rptadjust(4715a0df000000ac),sourceusername=User2"), byRole);
        // The second is cm_admin's Close data period, traced to Admin.
        assertTrue(byRole.contains("rolenumber=cm_admin,roleremark=Runsthemodel,entityname=Periodmanagement,permitemname=Closedataperiod,"
                + "permitemid=bcm_periodsetting(13X5Z+VF3JD+),sourceusername=Admin,"), byRole);
    }

    @Test
    void savingARoleLogsTheFunctionPermissionsItGainedAndLost() throws Exception {
        // role cm_audit holds View of adjustments; Close data period is ticked and the role saved
        String out = start("form", "perm_role", "kd.fi.bcm.formplugin.perm.RoleEditPlugin", "--app", "cm", "--pk", "BCMAUDIT",
                "check:tree_funcperm=bcm_periodsetting|13X5Z+VF3JD+", "op:save");
        // The role's grant record 8956 is updated, with the period settings item as its last
        // entry.
        assertTrue(out.contains("updateperm_roleperm{\"id\":8956,\"roleid\":\"BCMAUDIT\"") && out.contains("\"entity\":\"bcm_periodsetting\","
                + "\"permitem\":\"13X5Z+VF3JD+\"}]}"), out);
        // Only the new item is logged, as a "role assignment" in app cm.
        assertTrue(out.contains("insertbcm_functionpermlog{") && out.contains("\"subjectnumber\":\"cm_audit\",\"subjectname\":\"CMauditor\","
                + "\"entityname\":\"bcm_periodsetting\",\"permitem\":\"Closedataperiod\",\"remark\":\"\",\"operation\":\"角色分配\",\"app\":\"cm\""), out);
        // View, held before, is not logged again
        assertFalse(out.contains("\"permitem\":\"View\",\"remark\""), out);
        // unticking View, the role's stored grant, drops its entry and logs the removal alone
        String lost = start("form", "perm_role", "kd.fi.bcm.formplugin.perm.RoleEditPlugin", "--app", "cm", "--pk", "BCMAUDIT",
                "uncheck:tree_funcperm=bcm_rptadjust|4715a0df000000ac", "op:save");
        // Unticking the role's one stored grant leaves its grant list empty.
        assertTrue(lost.contains("updateperm_roleperm{\"id\":8956,\"roleid\":\"BCMAUDIT\",\"roleperm\":[]}"), lost);
        // The removal is logged as "cancel role assignment".
        assertTrue(lost.contains("\"subjectnumber\":\"cm_audit\",\"subjectname\":\"CMauditor\",\"entityname\":\"bcm_rptadjust\","
                + "\"permitem\":\"View\",\"remark\":\"\",\"operation\":\"取消角色分配\",\"app\":\"cm\""), lost);
        // No assignment is logged when only an item is removed.
        assertFalse(lost.contains("\"operation\":\"角色分配\""), lost);
    }

    @Test
    void unionPermissionReportListsEachGrantOverTheOrgsOfItsClassDirectlyAndThroughGroups() throws Exception {
        // Model 8890 by user: all items, then narrowed to item 4715a0df000000ac.
        String byUser = start("form", "bcm_unionperm_report", "", "--app", "cm", "--param", "isbyuser=byuser", "--param", "appnumber=cm",
                "set:model=8890", "search:", "set:permitemsel=[\"4715a0df000000ac\"]", "search:");
        // User 2: class PC21 (X1) directly for both items, class PC22 (X1, X2) through group G01 for closing the period only
        assertTrue(byUser.contains("rows:3"), byUser);
        // The group row joins its org ids, names and numbers with ';', in the same order for each
        // field.
        assertTrue(byUser.contains("userorgroupid=8931,usertype=bos_usergroup,modelid=8890,authclassid=8935,unionpermid=8941,"
                + "permentityid=FM_PERIODSETTING,permitemname=Closedataperiod,unionpermentityid=8894;8895,username=User2,groupnumber=G01,"
                + "unionpermname=OrgX1;OrgX2,unionpermnumber=X1;X2,userid=2,permitemid=bcm_periodsetting(13X5Z+VF3JD+),modelnumber=M2"), byUser);
        // Narrowed to one item, only the direct grant of class 8934 remains.
        assertTrue(byUser.contains("==search:[bcm_unionperm_report]reportfilteraprows:1[bcm_unionperm_report]reportfilteraprow:userorgroupid=2,"
                + "usertype=bos_user,modelid=8890,authclassid=8934,unionpermid=8942"), byUser);
        // By group: only G01's grant.
        String byGroup = start("form", "bcm_unionperm_report", "", "--app", "cm", "--param", "isbyuser=bygroup", "--param", "appnumber=cm",
                "set:model=8890", "search:");
        assertTrue(byGroup.contains("rows:1[bcm_unionperm_report]reportfilteraprow:usergroupid=8931,usertype=bos_usergroup,modelid=8890,"
                + "authclassid=8935,unionpermid=8941"), byGroup);
        // narrowed to org X2: the direct grant (X1 only) drops out, G01's grant keeps X2 alone
        String byOrg = start("form", "bcm_unionperm_report", "", "--app", "cm", "--param", "isbyuser=byuser", "--param", "appnumber=cm",
                "--param", "entitysinfo=\"[{\\\"id\\\":\\\"8895\\\",\\\"number\\\":\\\"X2\\\",\\\"scope\\\":\\\"10\\\"}]\"", "set:model=8890", "search:");
        // The joined org fields shrink to X2 alone.
        assertTrue(byOrg.contains("rows:1[bcm_unionperm_report]reportfilteraprow:userorgroupid=8931,usertype=bos_usergroup,modelid=8890,"
                + "authclassid=8935,unionpermid=8941,permentityid=FM_PERIODSETTING,permitemname=Closedataperiod,unionpermentityid=8895,"
                + "username=User2,groupnumber=G01,unionpermname=OrgX2,unionpermnumber=X2,"), byOrg);
    }

    @Test
    void printServiceChecksTheOrgsAndTheirFlowThenPrintsEachDistributedTemplateOfEachOrg() throws Exception {
        // Shared start of each request. The "@cast" entries give the collection types. The text
        // stops inside orgs, where each call adds its org map and isCheck.
        String common = "\"modelId\":1,\"fyId\":300,\"scenarioId\":201,\"periodId\":401,\"currencyId\":1601,\"dataUnit\":0,"
                + "\"templateIds\":{\"@cast\":\"java.util.ArrayList<java.lang.Long>\",\"value\":[59600]},\"isOnlyReport\":false,"
                + "\"needAttach\":false,\"permCheck\":false,\"orgs\":{\"@cast\":\"java.util.HashMap<java.lang.Long,java.lang.Integer>\",";
        // An unknown org 999 gives "no valid org found" as msg_0.
        String unknown = start("service", "kd.fi.bcm.formplugin.api.ReflectionReportPrintMsServiceImpl", "getPrintUrls",
                "[{" + common + "\"value\":{\"999\":10}},\"isCheck\":false}]");
        assertTrue(unknown.contains("\"msg_0\":\"未找到任何有效组织。\""), unknown);
        // With isCheck true, B and C are refused because their flow status is not submitted.
        String checked = start("service", "kd.fi.bcm.formplugin.api.ReflectionReportPrintMsServiceImpl", "getPrintUrls",
                "[{" + common + "\"value\":{\"102\":10,\"104\":10}},\"isCheck\":true}]");
        assertTrue(checked.contains("\"msg_0\":\"组织流程状态未提交。\""), checked);
        // The same orgs without the check are printed.
        String printed = start("service", "kd.fi.bcm.formplugin.api.ReflectionReportPrintMsServiceImpl", "getPrintUrls",
                "[{" + common + "\"value\":{\"102\":10,\"104\":10}},\"isCheck\":false}]");
        // T01 is distributed to B (102) and C (104): a PDF of each, for Jan 2024
        assertTrue(printed.contains("\"type_0\":\"pdf\"") && printed.contains("\"date_0\":\"2024-01\""), printed);
        // Keys are the org id and the template id joined by '_'.
        assertTrue(printed.contains("\"102_59600\":\"tempfile/download.do?") && printed.contains("\"104_59600\":\"tempfile/download.do?"), printed);
        // No message key appears when printing succeeds.
        assertFalse(printed.contains("msg_0"), printed);
        // each org's PDF shows its own A01: B 100, C 70 (not B's)
        java.util.regex.Matcher url = java.util.regex.Pattern.compile("\"(10[24])_59600\":\"(tempfile[^\"]+)\"").matcher(printed);
        java.util.Map<String, String> text = new java.util.HashMap<>();
        while (url.find()) {
            // Each PDF is read from the platform's temporary file cache by its path and closed by
            // try-with-resources after its text is taken.
            try (org.apache.pdfbox.pdmodel.PDDocument doc = org.apache.pdfbox.pdmodel.PDDocument.load(
                    kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url.group(2)))) {
                text.put(url.group(1), new org.apache.pdfbox.text.PDFTextStripper().getText(doc));
            }
        }
        // The PDF text stripper ends lines with the system line separator, so the expected lines
        // are joined with it.
        String nl = System.lineSeparator();
        assertTrue(text.get("102").contains("Amount" + nl + "100" + nl), text.get("102"));
        assertTrue(text.get("104").contains("Amount" + nl + "70" + nl), text.get("104"));
    }

    @Test
    void printServiceReadsTheRowHeadersMemberOverTheColumnHeadersOfTheSameDimension() throws Exception {
        // T01 with A01's amount cell set by no member of its own: its row header sets Account A01, its column header A02
        com.alibaba.fastjson.JSONObject template = com.alibaba.fastjson.JSON.parseObject(java.nio.file.Files.readString(
                java.nio.file.Path.of(DATA))).getJSONArray("bcm_templateentity").getJSONObject(0);
        // The sheet is rebuilt from the template's stored JSON so that its headers can be edited.
        kd.fi.bcm.spread.domain.view.SpreadManager sm = kd.fi.bcm.spread.domain.view.JsonSerializerUtil.toSpreadManager(template.getString("rptdata"));
        kd.fi.bcm.spread.domain.view.Sheet sheet = sm.getBook().getSheet(0);
        // With the cell's own members cleared, only the headers decide its Account.
        sheet.getCell(1, 1).clearMembersOfUserObject();
        sheet.getRowHeader().get(1, true).addMember("Account", java.util.Map.of("number", "A01"));
        sheet.getColHeader().get(1, true).addMember("Account", java.util.Map.of("number", "A02"));
        // The edited sheet is written back into the template copy. DATA is not changed.
        template.put("rptdata", kd.fi.bcm.spread.domain.view.JsonSerializerUtil.toJson(sm));
        // The changed template goes in through --stored for this run only, and is printed for B
        // alone.
        String printed = start("service", "kd.fi.bcm.formplugin.api.ReflectionReportPrintMsServiceImpl", "getPrintUrls",
                "[{\"modelId\":1,\"fyId\":300,"
                + "\"scenarioId\":201,\"periodId\":401,\"currencyId\":1601,\"dataUnit\":0,\"templateIds\":{\"@cast\":"
                + "\"java.util.ArrayList<java.lang.Long>\",\"value\":[59600]},\"isOnlyReport\":false,\"needAttach\":false,"
                + "\"permCheck\":false,\"orgs\":{\"@cast\":\"java.util.HashMap<java.lang.Long,java.lang.Integer>\","
                + "\"value\":{\"102\":10}},\"isCheck\":false}]", "--stored", "bcm_templateentity=" + template.toJSONString());
        java.util.regex.Matcher url = java.util.regex.Pattern.compile("\"102_59600\":\"(tempfile[^\"]+)\"").matcher(printed);
        // find must succeed before group(1) can be read.
        assertTrue(url.find(), printed);
        try (org.apache.pdfbox.pdmodel.PDDocument doc = org.apache.pdfbox.pdmodel.PDDocument.load(
                kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url.group(1)))) {
            // B's A01 (100), not its A02 (none)
            String text = new org.apache.pdfbox.text.PDFTextStripper().getText(doc);
            // B's A01 value of 100 is printed, so the row header's member wins.
            assertTrue(text.contains("Amount" + System.lineSeparator() + "100" + System.lineSeparator()), text);
        }
    }

    @Test
    void recordPageListsTheReportTemplateOfItsReportActivityForEachOrgOfTheTemplatesScope() throws Exception {
        // Record 7601 is opened in edit mode on the check allocation tab.
        String out = start("form", "bcm_viewtaskrecord", "kd.fi.bcm.formplugin.taskmanage.TaskRecordViewPlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=1L", "--param", "taskRecordId=3000000007601L", "--status", "edit", "tab:tabap=checkallocation");
        // TT01 goes to Entity and all below it but the rate org ER: T01 of "Fill reports" for A, A1, B and C
        assertTrue(out.contains("disdimensionitem=\"EntityEntity(所有下级),例外：ERRateorg\""), out);
        // The record's one report activity is 7511, "Fill reports".
        assertTrue(out.contains("activitylistitems:[7511=Fillreports]"), out);
        // Four allocation rows, one for each org.
        assertTrue(out.contains("billlistapentityrows:4"), out);
        for (String org : new String[]{"\"disnumber\":\"A\"", "\"disnumber\":\"A1\"", "\"disnumber\":\"B\"", "\"disnumber\":\"C\""}) {
            // The activity and template part is the same on every pass, so the loop only adds the
            // check on each org number.
            assertTrue(out.contains("\"activity\":7511,\"template\":59600,\"templatenumber\":\"T01\"") && out.contains(org), out);
        }
        // No row is made for ER.
        assertFalse(out.contains("\"disnumber\":\"ER\""), out);
    }
}
