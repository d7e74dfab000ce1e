/*
 * Runs the J3 area's jobs end to end. Each test hands an argument list to the shared starter on
 * one data file and asserts on the text transcript that comes back. An argument list names what to
 * start (a form with its plugin, a service method with a JSON argument array, or a task with its
 * parameter) and then the user's steps in order, so each test's assertions follow those steps:
 * refusals show as tips or errors, record writes as store lines, cube writes as olap_cell records.
 * Some tests replay numbered runs of named jobs through job, and several read single cells back
 * from downloaded workbooks or saved spread sheets. Serialized parameters and JSON contexts are
 * kept as constants, and variants are made from them by literal text replacement.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;

/**
 * The jobs of area J3 (regulatory submission schemes, reporting tasks, the desktop client's services, report tools),
 * each run through the start on example/J3.json; and every screen of the area opening as J3-screens.txt gives it.
 */
class J3JobsTest {

    /**
     * Every run, the screen check and the template lookup that reads the file directly as JSON use
     * this one file, and the ids and values the assertions expect come from its rows, so editing
     * the file changes what the tests must say.
     */
    private static final String DATA = "example/J3.json";

    /** What the module cached from another area's data file (same model ids, other rows) is void here. */
    @BeforeEach
    void forgetOtherDataFiles() {
        // The common cache and the dimension-member cache are both cleared before each test,
        // because either one can still hold entries from a run on another area's file; clearing
        // only one would let the other serve members or values of the wrong rows.
        kd.fi.bcm.common.cache.GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey("");
        kd.fi.bcm.common.cache.GlobalCacheServiceHelper.getDimMemberCache().invalidateStartsWithKey("");
    }

    /**
     * Every argument goes unchanged to the shared starter with DATA put in front, and the
     * transcript text it returns is what the tests search; a test that needs another data file
     * cannot use this helper.
     */
    private static String run(String... args) throws Exception {
        return StartJobsTest.startOn(DATA, args);
    }

    /** The n-th run (from 0) of the job in example/jobs/J3.txt. */
    private static String job(String job, int n) throws Exception {
        // The argument list for that run comes from StartJobsTest.run and is passed straight to
        // run, so a job's steps execute on DATA like a hand-written list; job("J3-01", 2) is
        // therefore the third run of J3-01.
        return run(StartJobsTest.run(job, n));
    }

    /**
     * The list of screens lives in the resource file, so that file and not this test decides which
     * screens of the area are covered.
     */
    @Test
    void everyJ3ScreenOpens() throws Exception {
        BaseDataScreensTest.assertScreensOpen("src/test/resources/J3-screens.txt", DATA);
    }

    /**
     * Steps run in order: copy with two rows selected, copy with 9101 alone, then the copy
     * dialog's close callback is fed its answer as JSON, and the same again for 9102 with another
     * number and name.
     */
    @Test
    void schemeListCopiesASchemeWithItsFormulaAndFileSettings() throws Exception {
        // Each return: step hands the JSON after the equals sign to the list plugin as the closed
        // dialog's result, keyed by the callback name Copy_CloseCallBack, so no dialog screen is
        // driven here.
        String out = run("form", "bcm_regrscheme_list", "kd.fi.bcm.formplugin.regularreport.RegulatoryRptListPlugin",
                "--list", "bcm_regrscheme", "--app", "cm", "select:9101,9102", "item:btn_copy", "select:9101", "item:btn_copy",
                "return:Copy_CloseCallBack={\"id\":9101,\"number\":\"COPY_RS01\",\"name\":\"Copy\",\"description\":\"c\"}",
                "select:9102", "item:btn_copy", "return:Copy_CloseCallBack={\"id\":9102,\"number\":\"COPY_RS02\",\"name\":\"Web\",\"description\":\"w\"}");
        // The transcript marks each step with == before its action and puts the form key in
        // brackets before what that form emits; the copy with two rows selected is refused with a
        // tip asking for one row.
        assertTrue(out.contains("==item:btn_copy[bcm_regrscheme_list]tip:请选择一行数据。"), out);
        // The copy dialog opens on the source's name with the copy suffix added and the number
        // that the callback later returns.
        assertTrue(out.contains("\"params\":{\"name\":\"Monthlyfiling-副本\",\"number\":\"COPY_RS01\""), out);
        // The copy of RS01 is stored as a web scheme under the new number COPY_RS01.
        assertTrue(out.contains("store:insertbcm_regrscheme_web{\"id\":3000092402,\"number\":\"COPY_RS01\""), out);
        // the copied check-formula mapping points at the new formula scheme, the file settings at the new scheme
        assertTrue(out.contains("store:insertbcm_isformulascheme{\"id\":3000092404,\"number\":\"default\""), out);
        // The scheme id here equals the id of the formula scheme inserted just before, which is
        // what shows that the copied mapping row points at the copy's formula scheme; template
        // 59600 and the row's own fields come over unchanged.
        assertTrue(out.contains("\"jiuqi\":\"JQ01\",\"jqchktype\":\"0\"}],\"scheme\":3000092404,\"template\":59600}"), out);
        // The copy's file settings record follows the formula scheme in the store sequence.
        assertTrue(out.contains("store:insertbcm_isrpascheme{\"id\":3000092407"), out);
        // The copied file settings carry the copy's number and file type 1.
        assertTrue(out.contains("\"number\":\"COPY_RS01\",\"filetype\":\"1\""), out);
        // the web scheme's file settings are copied onto its copy too
        assertTrue(out.contains("store:insertbcm_regrscheme_web{\"id\":3000092411,\"number\":\"COPY_RS02\""), out);
        // For the second copy the settings record has an empty entry list, both file flags off and
        // scheme 3000092411, the id of the web scheme inserted just before it.
        assertTrue(out.contains("store:insertbcm_isrpascheme{\"id\":3000092412,\"entryentity\":[],\"number\":\"COPY_RS02\",\"filetype\":\"1\","
                + "\"createinifile\":false,\"mergeinifile\":false,\"scheme\":3000092411"), out);
    }

    /**
     * The only step is OK; the test checks that a file attached earlier counts as the mapping
     * file.
     */
    @Test
    void numberMappingOkKeepsAnAttachmentSavedBefore() throws Exception {
        // The stored attachment row belongs to this form type and to record 9101, the same id
        // passed as schemeId, so the plugin finds a file saved before the form opened.
        String out = run("form", "bcm_regr_numbermapping", "kd.fi.bcm.formplugin.regularreport.RegSchemeCellNumberMappingPlugin", "--app", "cm",
                "--param", "schemeId=9101", "--stored", "bos_attachment={\"id\":9172,\"fbilltype\":\"bcm_regr_numbermapping\",\"finterid\":9101,"
                + "\"fattachmentpanel\":\"attachmentpanelap\",\"fnumber\":\"nm01\",\"fattachmentname\":\"numbers.xlsx\",\"fextname\":\"xlsx\","
                + "\"ffileid\":\"/J3/numbers.xlsx\"}", "click:btnok");
        // OK closes the form and returns true to its parent, so the earlier attachment is accepted
        // without a new upload.
        assertTrue(out.contains("==click:btnok[bcm_regr_numbermapping]returntoparent:true"), out);
    }

    /**
     * One open dialog gets three numbers in turn, each as a set followed by OK: RS-03, then RS01,
     * then RS04.
     */
    @Test
    void addDialogRefusesABadOrTakenNumber() throws Exception {
        // model is passed as a JSON string and id as the number 0, so the dialog works on a new
        // scheme of model 1.
        String out = run("form", "bcm_regrscheme_add", "kd.fi.bcm.formplugin.regularreport.RegReportSchemeAddPlugin", "--app", "cm",
                "--param", "model=\"1\"", "--param", "id=0", "set:number=RS-03", "set:name=Quarterly", "click:btnok",
                "set:number=RS01", "click:btnok", "set:number=RS04", "click:btnok");
        // The hyphen in RS-03 breaks the rule that a number may hold only digits, letters and
        // underscores, so the first OK yields this tip and the dialog stays open.
        assertTrue(out.contains("==click:btnok[bcm_regrscheme_add]tip:编码不可包含数字，字母和下划线以外的字符，请修改后重试。"), out);
        // RS01 passes the character rule but already exists in the data, so the second OK is
        // refused as a duplicate number.
        assertTrue(out.contains("tip:存在重复编码，请修改编码。"), out);
        // RS04 is accepted: the dialog returns the name under its zh_CN key and the new number to
        // its parent.
        assertTrue(out.contains("returntoparent:{\"name\":{\"zh_CN\":\"Quarterly\"},\"number\":\"RS04\""), out);
    }

    /**
     * The third and fourth runs of J3-01 are replayed: the editor opened from the list, then the
     * scheme as stored afterwards.
     */
    @Test
    void schemeEditorFillsMonthlyPeriodsAndNeedsAMappingFileToSubmit() throws Exception {
        // the list's number link opens the editor on the stored scheme RS03
        String out = job("J3-01", 2);
        // The number link opens the scheme editor as a new main tab, in edit mode on record 9103.
        assertTrue(out.contains("\"formId\":\"bcm_regrscheme\",\"showType\":\"MainNewTabPage\",\"status\":\"EDIT\",\"pkId\":\"9103\""), out);
        // Three period rows: the first keeps its stored id 91031, the other two have id 0 and so
        // are new rows filled in by the editor, with seq running 1 to 3.
        assertTrue(out.contains("periodentity:3rows[0]{\"id\":91031,\"seq\":1,\"srcperiod\":\"02\",\"period\":3000000402}"
                + "[1]{\"id\":0,\"seq\":2,\"srcperiod\":\"01\",\"period\":3000000401}[2]{\"id\":0,\"seq\":3,\"srcperiod\":\"03\",\"period\":3000000403}"), out);
        // Submitting without a mapping file gives the upload-first tip and the submit operation is
        // reported as cancelled, so this step stores nothing.
        assertTrue(out.contains("==child:bcm_regrscheme:op:submit[bcm_regrscheme]tip:未检测到映射文件，请先上传再保存。[bcm_regrscheme]operationsubmit:cancelled"), out);

        // The fourth run of J3-01 works on scheme 9101 rather than the 9103 opened in the third
        // run.
        String back = job("J3-01", 3);
        // The update keeps number RS01, name and type 1, with status 0; the expected text has no
        // spaces, as the transcript prints it.
        assertTrue(back.contains("store:updatebcm_regrscheme{\"id\":9101,\"model\":1,\"number\":\"RS01\",\"name\":\"Monthlyfiling\",\"jqtype\":\"1\",\"status\":\"0\""), back);
    }

    /**
     * Four list actions, each after its own selection: delete with 9201 and 9202, execute on 9202,
     * execute on 9203, execute on 9201.
     */
    @Test
    void taskListRunsOnlyAnEnabledTaskOfASubmittedScheme() throws Exception {
        String out = run("form", "bcm_reporting_task_list", "kd.fi.bcm.formplugin.regularreport.ReportingTaskListPlugin",
                "--list", "bcm_reporting_task", "--app", "cm", "select:9201,9202", "item:btn_delete", "select:9202", "item:btn_execute",
                "select:9203", "item:btn_execute", "select:9201", "item:btn_execute");
        // The delete is refused because a selected task is enabled.
        assertTrue(out.contains("==item:btn_delete[bcm_reporting_task_list]tip:数据为已启用状态。"), out);
        // Executing 9202 is refused because that task is already disabled.
        assertTrue(out.contains("tip:数据已为禁用状态。"), out);
        // Executing 9203 is refused because the configuration scheme of that task is disabled.
        assertTrue(out.contains("tip:所选任务中的“配置方案”处于禁用状态"), out);
        // Only 9201 gets through and opens the parameter dialog modally with model 1, action type
        // rpa, the task and its scheme 9111, the same params the next test passes by hand.
        assertTrue(out.contains("\"formId\":\"bcm_reporting_taskparam\",\"showType\":\"Modal\",\"params\":{\"KEY_MODEL_ID\":1,"
                + "\"actionType\":\"rpa\",\"taskId\":9201,\"rpaScheme\":9111}"), out);
        // No delete of any kind is stored during the whole run, not only for the refused enabled
        // task.
        assertFalse(out.contains("store:delete"), out);
    }

    /**
     * The dialog is opened directly with the params the list would pass, so the test does not
     * depend on the list run.
     */
    @Test
    void taskParameterDialogNeedsAYearThenExportsTheSchemesOrganisations() throws Exception {
        // Params are written as long literals such as 1L; OK is clicked once before any year is
        // set, then year and period are set, OK is clicked again and the template-version confirm
        // is answered yes.
        String out = run("form", "bcm_reporting_taskparam", "kd.fi.bcm.formplugin.regularreport.task.TaskParamPlugin",
                "--param", "KEY_MODEL_ID=1L", "--param", "actionType=\"rpa\"", "--param", "taskId=9201L", "--param", "rpaScheme=9111L",
                "--app", "cm", "click:btnok", "set:year=3000000300", "set:period=3000000401", "click:btnok", "confirm:templateversion_confirm=yes");
        // The scheme's organisations B and C are filled into the entity field while the dialog
        // loads.
        assertTrue(out.contains("entity=\"OrgB,OrgC\""), out);
        // The first OK, with no fiscal year chosen, gives the error that the fiscal year must not
        // be empty.
        assertTrue(out.contains("==click:btnok[bcm_reporting_taskparam]error:财年不允许为空。"), out);
        // Template T01's version for this period is not mapped in the integration scheme, so the
        // dialog asks whether to go on, which the confirm step answers yes.
        assertTrue(out.contains("当前期间报表模板T01对应版本未在集成方案映射，不能导出，是否继续？"), out);
        // After the yes the export runs as a background job of the multi-export task, titled with
        // the progress caption.
        assertTrue(out.contains("runjob:任务执行进度(kd.fi.bcm.formplugin.report.ReportMultiExportTask)"), out);
        // The zip name starts with the scheme name, the task word and the period text; the rest of
        // the name is left open by the assertion.
        assertTrue(out.contains("\"zipName\":\"Monthlyfilingtask_2024_Jan_"), out);
        // Both organisation numbers of the scheme are passed to the export job.
        assertTrue(out.contains("\"entityNumberSet\":[\"B\",\"C\"]"), out);
        // a file for each organisation whose flow status the task accepts
        assertTrue(out.contains("\"fileNm2OrgMap\":{\"3000000102@FY2024@M_M01@ERpt#ATTotal\":\"2024_Jan_B\",\"3000000104@FY2024@M_M01@ERpt#ATTotal\":\"2024_Jan_C\"}"), out);
        // C's file holds the sheet of T04 with C's cube values at ERpt and the audit-trail total ATTotal
        Matcher url = Pattern.compile("clientactiondownload:\"([^\"]+)\"").matcher(out);
        // The first download action's quoted key is captured; it names the zip in the temp file
        // cache.
        assertTrue(url.find(), out);
        // The stream from the temp file cache is read as a zip, and try-with-resources closes it
        // after the workbook check.
        try (ZipInputStream zip = new ZipInputStream(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url.group(1)))) {
            ZipEntry entry = zip.getNextEntry();
            // Entries are walked in order until one starts with C's file name; a null entry means
            // the zip ended without C's file, which the next assertion catches.
            while (entry != null && !entry.getName().startsWith("2024_Jan_C")) {
                entry = zip.getNextEntry();
            }
            assertTrue(entry != null, out);
            // readAllBytes on a ZipInputStream reads only the current entry, so the workbook is
            // built from C's file alone and is parsed by POI from a byte array.
            try (Workbook book = WorkbookFactory.create(new ByteArrayInputStream(zip.readAllBytes()))) {
                Sheet sheet = book.getSheet("Balance summary");
                // POI counts rows and cells from 0, so row 4 is the fifth sheet row: A01's label
                // in column A, C's value 150 beside it and 60 one row down; the doubles are
                // compared exactly.
                assertEquals("A01", sheet.getRow(4).getCell(0).getStringCellValue());
                assertEquals(150.0, sheet.getRow(4).getCell(1).getNumericCellValue());
                assertEquals(60.0, sheet.getRow(5).getCell(1).getNumericCellValue());
            }
        }

        // A second run replays the list's callback of the finished job: 9201 is selected and the
        // callback hands back the task id, a file-to-organisation map and the noEffOrgs value.
        String done = run("form", "bcm_reporting_task_list", "kd.fi.bcm.formplugin.regularreport.ReportingTaskListPlugin",
                "--list", "bcm_reporting_task", "--app", "cm", "select:9201",
                "return:executeCallback={\"taskId\":9201,\"fileNm2OrgMap\":{\"B010.xls\":\"B\"},\"noEffOrgs\":\"\"}");
        // The task is updated with an execution time and executor 1; [0-9-]+[0-9:]+ accepts a date
        // run straight into a time, as the transcript prints them without a space. String.matches
        // must cover the whole text and '.' stops at line breaks, so this form holds only while
        // the output is one line.
        assertTrue(done.matches(".*store:updatebcm_reporting_task\\{\"id\":9201.*\"executiontime\":\"[0-9-]+[0-9:]+\",\"executor\":1}.*"), done);
        // The operation log records the export of task TK01 as successful.
        assertTrue(done.contains("\"opdescription\":\"“TK01”方案数据导出成功。\""), done);
    }

    /**
     * The fifth run of J3-02 exports February; January's values would show up as different numbers
     * in the same cells.
     */
    @Test
    void februaryExportHoldsFebruarysCellsOnly() throws Exception {
        // the list runs TK01 for M_M02: B's file holds T01's and T04's sheets with B's February cells, January's left out
        String out = job("J3-02", 4);
        // The zip is found through its download key exactly as in the January export test.
        Matcher url = Pattern.compile("clientactiondownload:\"([^\"]+)\"").matcher(out);
        assertTrue(url.find(), out);
        try (ZipInputStream zip = new ZipInputStream(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url.group(1)))) {
            ZipEntry entry = zip.getNextEntry();
            // February's file for B is chosen by its name prefix; entries of other organisations
            // are skipped.
            while (entry != null && !entry.getName().startsWith("2024_Feb_B")) {
                entry = zip.getNextEntry();
            }
            assertTrue(entry != null, out);
            try (Workbook book = WorkbookFactory.create(new ByteArrayInputStream(zip.readAllBytes()))) {
                Sheet t01 = book.getSheet("Balance sheet");
                // T01's sheet holds B's February values 5 and 3 in the third and fourth rows,
                // counted from 0 as rows 2 and 3.
                assertEquals(5.0, t01.getRow(2).getCell(1).getNumericCellValue());
                assertEquals(3.0, t01.getRow(3).getCell(1).getNumericCellValue());
                // T04's summary sheet holds 5 in its fifth row, so it also takes February's cell
                // and not January's.
                assertEquals(5.0, book.getSheet("Balance summary").getRow(4).getCell(1).getNumericCellValue());
            }
        }
    }

    /**
     * Service runs name the class and method and pass the arguments as one JSON array.
     */
    @Test
    void desktopClientServicesRefuseTheLicenceAndComputeOrganisationCodes() throws Exception {
        // The licence check for CM answers that there is no licence.
        String licence = run("service", "kd.fi.bcm.formplugin.regularreport.helper.ReportingTaskServiceHelper", "checkLicense", "[\"CM\"]");
        assertTrue(licence.contains("\"hasLicense\":false"), licence);

        // The reply lists for each task the flow statuses and report statuses it accepts, as
        // comma-joined texts.
        String tasks = run("service", "kd.fi.bcm.formplugin.regularreport.helper.ReportingTaskServiceHelper", "getReportingTasks",
                "[1,0,\"TK\",\"filing\"]");
        assertTrue(tasks.contains("\"entityFlowStatus\":\"未完成,已提交\""), tasks);
        assertTrue(tasks.contains("\"reportStatus\":\"未编制,编制中,编制完成\""), tasks);
        // TK03 is absent from the list that model 1 and the two text arguments select.
        assertFalse(tasks.contains("TK03"), tasks);

        // An empty organisation map is refused with the error that the organisation must not be
        // empty.
        String none = run("service", "kd.fi.bcm.formplugin.regularreport.helper.ReportingTaskServiceHelper", "getDownloadParams",
                "[1,9201,3000000300,3000000401,{},\"default\"]");
        assertTrue(none.contains("error:“组织”不能空。"), none);
        // Both organisations are given with the same value VALUE_10; the reply holds one entry per
        // organisation with its number, code and report data.
        String params = run("service", "kd.fi.bcm.formplugin.regularreport.helper.ReportingTaskServiceHelper", "getDownloadParams",
                "[1,9201,3000000300,3000000401,{\"3000000102\":\"VALUE_10\",\"3000000104\":\"VALUE_10\"},\"default\"]");
        // the organisation's code on the submission side ends in its report type code
        assertTrue(params.contains("\"entityNumber\":\"B\",\"orgCode\":\"B010\""), params);
        assertTrue(params.contains("\"entityNumber\":\"C\",\"orgCode\":\"C012\""), params);
        // each org's report of T04 in its own currency (B USD, C CNY) reaches the client with its cells under the mapped codes
        assertTrue(params.contains("\"entityNumber\":\"B\",\"orgCode\":\"B010\",\"reportDatas\":[{\"cellValues\":{\"C5\":20,\"C6\":12}"), params);
        // C's 150 and 60 sit under the same codes C5 and C6 as B's 20 and 12, so both reports
        // share the mapped cell codes and differ only in their values.
        assertTrue(params.contains("\"entityNumber\":\"C\",\"orgCode\":\"C012\",\"reportDatas\":[{\"cellValues\":{\"C5\":150,\"C6\":60}"), params);
    }

    /**
     * The first two runs of J3-14 are replayed: the jump list with its checks, then the drill of
     * one cell.
     */
    @Test
    void jumpTargetResolvesPageMembersAndTheLastPeriod() throws Exception {
        // the jump list that C's report page opens from its cell B7 (M_M02), with the page's members
        String out = job("J3-14", 0);
        // The jump list opens as a floating form with source 9511 in its params.
        assertTrue(out.contains("\"formId\":\"bcm_templatetargetlist\",\"showType\":\"Floating\",\"params\":{\"source\":9511,"), out);
        // Two target rows are listed, the first pointing at coordinate B3.
        assertTrue(out.contains("entryentity:2rows[0]{\"id\":0,\"seq\":1,\"tartype\":\"1\",\"tarcoordinate\":\"B3\""), out);
        // A jump tried with no row chosen asks for a record.
        assertTrue(out.contains("tip:请选择一条记录。"), out);
        // A target whose template does not exist gets its own tip.
        assertTrue(out.contains("tip:设置的模板不存在。"), out);
        // the page gives organisation C, the target's row/column members this year and the period before M_M02
        assertTrue(out.contains("\"caption\":\"联查:OrgC\""), out);
        // The page members are passed on by number, with Period moved back to M_M01.
        assertTrue(out.contains("\"numtomems\":{\"Entity\":\"C\",\"Year\":\"FY2024\",\"Currency\":\"CNY\",\"Period\":\"M_M01\""), out);

        // the drill of the cell BS (1059) lists the sources of its value: the leaves under BS with their cube values
        String drill = job("J3-14", 1);
        // The drilled cell is row 6, column 1, with value 1059.
        assertTrue(drill.contains("{\"r\":6,\"v\":1059,\"c\":1}"), drill);
        // The detail form gets the leaf rows as value and number|name pairs; 999 plus 60 make
        // 1059, the drilled cell's value.
        assertTrue(drill.contains("\"formId\":\"bcm_sourcedetail_data\",\"showType\":\"InContainer\",\"params\":{\"model\":1,"
                + "\"rows\":[[999,\"A01|Cash-\"],[60,\"A02|Receivables-\"]]"), drill);
    }

    /**
     * The first run passes only two viewpoint members; the second passes five.
     */
    @Test
    void jointQueryNeedsTheViewpointAndOpensTheOrganisationsReport() throws Exception {
        // With members under keys 11 and 13 only, the page lacks some of organisation, period,
        // year and currency.
        String missing = run("form", "bcm_jointquery", "kd.fi.bcm.formplugin.datatrace.JointQueryPlugin", "--app", "cm",
                "--param", "modelId=1L", "--param", "templateId=59600L", "--param", "dimMemberMap={\"11\":3000000102,\"13\":3000000300}");
        // The form refuses with the error that those page dimensions are missing.
        assertTrue(missing.contains("error:视点页面维中不存在组织/期间/财年/币种。"), missing);
        // With all five keys the form opens the organisation's report process page in its
        // container.
        String out = run("form", "bcm_jointquery", "kd.fi.bcm.formplugin.datatrace.JointQueryPlugin", "--app", "cm",
                "--param", "modelId=1L", "--param", "templateId=59600L", "--param", "dimMemberMap={\"11\":3000000104,\"12\":3000000201,\"13\":3000000300,\"14\":3000000402,\"18\":3000001601}");
        assertTrue(out.contains("\"formId\":\"bcm_cslreportprocess\",\"showType\":\"InContainer\",\"params\":{\"ruleentity\":\"3000000104\""), out);
        // The mutex key joins the organisation id, a page part whose digits the pattern leaves
        // open, scenario, year, period and currency; like every whole-text match here it needs a
        // one-line transcript.
        assertTrue(out.matches(".*\"mutexisolation\":\"Prefix_Ent_3000000104page[0-9]+ACT-FY2024-M_M02-CNY\".*"), out);
    }

    /**
     * The message is passed as a JSON string, and clicking OK is the only step.
     */
    @Test
    void confirmDialogShowsTheMessageAndAnswersTrue() throws Exception {
        String out = run("form", "bcm_yesnotipconfirm", "kd.fi.bcm.formplugin.report.description.YesNoTipConfrimPlugin", "--app", "cm",
                "--param", "message=\"ClearT01?\"", "click:btn_ok");
        // The message text is shown and OK returns true to the parent, both within the output of
        // one step.
        assertTrue(out.contains("messagetext:ClearT01?==click:btn_ok[bcm_yesnotipconfirm]returntoparent:true"), out);
    }

    /**
     * The check takes the model, process, audit trail and organisation number in that order.
     */
    @Test
    void workingPaperPageNeedsERAdjOnAWorkingPaperAuditTrail() throws Exception {
        String cwp = "kd.fi.bcm.formplugin.report.style.LockSheetLogic";
        // Only ERAdj on WPAdj gives true; each false case changes one of the two, so both members
        // are needed.
        assertEquals("true", run("service", cwp, "checkCWP", "[1,\"ERAdj\",\"WPAdj\",\"B\"]"));
        // The same process on EntityInput gives false.
        assertEquals("false", run("service", cwp, "checkCWP", "[1,\"ERAdj\",\"EntityInput\",\"B\"]"));
        // The same audit trail under process ERpt gives false.
        assertEquals("false", run("service", cwp, "checkCWP", "[1,\"ERpt\",\"WPAdj\",\"B\"]"));
    }

    /**
     * Two runs of the tab host on the same postman: ERAdj on WPAdj first, then ERpt on EntityInput
     * with a refresh after the save.
     */
    @Test
    void reportPageOnERAdjAndWPAdjOpensAsTheEditableWorkingPaperPort() throws Exception {
        // T04 of org C with the members ERAdj (a process member for this run) and WPAdj handed on by the tab host
        String postmanT04C = "rO0ABXNyADlrZC5maS5iY20uZm9ybXBsdWdpbi5yZXBvcnQucG9zdG1hbi5SZXBvcnRQb3N0bWFuQnlFbnRpdHkAAAAAAAAAAQIAAkwADGJhc2VFbnRpdHlQS3QAEkxqYXZhL2xhbmcvT2JqZWN0O0wACGVudGl0eVBLcQB+AAF4cgA5a2QuZmkuYmNtLmZvcm1wbHVnaW4ucmVwb3J0LnBvc3RtYW4uQWJzdHJhY3RSZXBvcnRQb3N0bWFuAAAAAAAAAAECAAhMAApjdXJyZW5jeVBLcQB+AAFMAAdtb2RlbFBLcQB+AAFMAAVwYWlyc3QAEExqYXZhL3V0aWwvTGlzdDtMAAhwZXJpb2RQS3EAfgABTAANcmVwb3J0TGlzdElkc3EAfgADTAAKc2NlbmFyaW9QS3EAfgABTAAJdmVyc2lvblBLcQB+AAFMAAZ5ZWFyUEtxAH4AAXhwc3IADmphdmEubGFuZy5Mb25nO4vkkMyPI98CAAFKAAV2YWx1ZXhyABBqYXZhLmxhbmcuTnVtYmVyhqyVHQuU4IsCAAB4cAAAAACy0GRBc3EAfgAFAAAAAAAAAAFzcgATamF2YS51dGlsLkFycmF5TGlzdHiB0h2Zx2GdAwABSQAEc2l6ZXhwAAAAAXcEAAAAAXNyABVrZC5maS5iY20uY29tbW9uLlBhaXIAAAAAAAAAAQIAAkwAAnAxcQB+AAFMAAJwMnEAfgABeHBzcQB+AAUAAAAAAADo+HNxAH4ABQAAAAAAAAAAeHNxAH4ABQAAAACy0F+Rc3EAfgAJAAAAAHcEAAAAAHhzcQB+AAUAAAAAstBeyXBzcQB+AAUAAAAAstBfLHBzcQB+AAUAAAAAstBeaA==";
        // Steps with this prefix go to the report page that the tab host opens as a child form;
        // the unprefixed tab click belongs to the host itself.
        String page = "child:bcm_cslreportprocess:";
        // The --stored row makes ERAdj a leaf process member for this run only; the steps click
        // both tabs, type 150 into B5 (row 4, column 1), ask whether that cell is locked, save,
        // and let the client call back the save event.
        String out = run("form", "bcm_unrefreshreport", "kd.fi.bcm.formplugin.report.multi.SwitchUnRefreshReportPlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=\"1\"", "--param", "numtomems={\"Process\":\"ERAdj\",\"AuditTrail\":\"WPAdj\"}",
                "--stored", "bcm_processmembertree={\"id\":3000001605,\"model\":1,\"dimension\":16,\"number\":\"ERAdj\",\"name\":\"ERAdj\","
                        + "\"parent\":3000001600,\"isleaf\":true,\"level\":2,\"longnumber\":\"Process!ERAdj\",\"datasource\":\"\"}",
                "--param", "reportpostman=\"" + postmanT04C + "\"", "tab:tabap=", page + "tab:reporttab=",
                page + "spread:report:updateCellValue={\"values\":[{\"r\":4,\"c\":1,\"v\":150}]}",
                page + "spread:report:cellIsLocked={\"values\":[{\"r\":4,\"c\":1}]}", page + "item:toolbarap:btn_save",
                page + "spread:report:invokePluginMethod={\"invokeParams\":{\"invokemethod\":\"invokeSaveEvent\"}}");
        // the sheet check takes ERAdj on WPAdj as editable: no read-only sheet, and the save writes to ERAdj/WPAdj
        assertTrue(out.contains("[bcm_cslreportprocess]tip:表格处于锁定状态，不可编辑，请先解锁或退出重新打开报表。"), out);
        // No read-only notice appears, so the page keeps the sheet editable for this member pair.
        assertFalse(out.contains("当前报表为只读状态。"), out);
        // The save writes A01 = 150 at ERAdj, WPAdj and CNY, printed with two decimals.
        assertTrue(out.contains("\"Process\":\"ERAdj\",\"AuditTrail\":\"WPAdj\",\"Currency\":\"CNY\",\"Account\":\"A01\",\"FMONEY\":150.00}"), out);
        // on ERpt/EntityInput the page shows C's cells stored without id; A02 saved as 58 reads back as 58 (one cell), A01 as 999
        String saved = run("form", "bcm_unrefreshreport", "kd.fi.bcm.formplugin.report.multi.SwitchUnRefreshReportPlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=\"1\"", "--param", "numtomems={\"Process\":\"ERpt\",\"AuditTrail\":\"EntityInput\"}",
                "--param", "reportpostman=\"" + postmanT04C + "\"", "tab:tabap=", page + "tab:reporttab=",
                page + "spread:report:updateCellValue={\"values\":[{\"r\":5,\"c\":1,\"v\":58}]}", page + "item:toolbarap:btn_save",
                page + "spread:report:invokePluginMethod={\"invokeParams\":{\"invokemethod\":\"invokeSaveEvent\"}}", page + "item:toolbarap:btn_refresh");
        // The grid sent on opening holds the title, the headers and C's values 999 and 60 in rows
        // 4 and 5, and the save's success text must appear in the same output.
        assertTrue(saved.contains("updataValue:[[{\"r\":0,\"v\":\"Balancesummary\",\"c\":0},{\"r\":3,\"v\":\"Item\",\"c\":0},{\"r\":3,\"v\":\"Amount\",\"c\":1},{\"r\":4,\"v\":\"A01\",\"c\":0},{\"r\":4,\"v\":999,\"c\":1},{\"r\":5,\"v\":\"A02\",\"c\":0},{\"r\":5,\"v\":60,\"c\":1}]]") && saved.contains("保存成功。"), saved);
        // The 58 typed into A02 (row 5, column 1) is stored at EntityInput.
        assertTrue(saved.contains("\"AuditTrail\":\"EntityInput\",\"Account\":\"A02\",\"FMONEY\":58.00}"), saved);
        // Only the text after the refresh step is searched, and no grid update with cells may
        // follow it; the refresh step must be in the output for the slice to start there.
        assertFalse(saved.substring(saved.indexOf("==child:bcm_cslreportprocess:item:toolbarap:btn_refresh")).contains("updataValue:[[{"), saved);
    }

    /** Entity postmen of template T03 "Fill-in sheet" (FY2024 M_M01, no report record yet): org C in CNY, org B in its own USD. */
    private static final String POSTMAN_T03_C = "rO0ABXNyADlrZC5maS5iY20uZm9ybXBsdWdpbi5yZXBvcnQucG9zdG1hbi5SZXBvcnRQb3N0bWFuQnlFbnRpdHkAAAAAAAAAAQIAAkwADGJhc2VFbnRpdHlQS3QAEkxqYXZhL2xhbmcvT2JqZWN0O0wACGVudGl0eVBLcQB+AAF4cgA5a2QuZmkuYmNtLmZvcm1wbHVnaW4ucmVwb3J0LnBvc3RtYW4uQWJzdHJhY3RSZXBvcnRQb3N0bWFuAAAAAAAAAAECAAhMAApjdXJyZW5jeVBLcQB+AAFMAAdtb2RlbFBLcQB+AAFMAAVwYWlyc3QAEExqYXZhL3V0aWwvTGlzdDtMAAhwZXJpb2RQS3EAfgABTAANcmVwb3J0TGlzdElkc3EAfgADTAAKc2NlbmFyaW9QS3EAfgABTAAJdmVyc2lvblBLcQB+AAFMAAZ5ZWFyUEtxAH4AAXhwc3IADmphdmEubGFuZy5Mb25nO4vkkMyPI98CAAFKAAV2YWx1ZXhyABBqYXZhLmxhbmcuTnVtYmVyhqyVHQuU4IsCAAB4cAAAAACy0GRBc3EAfgAFAAAAAAAAAAFzcgATamF2YS51dGlsLkFycmF5TGlzdHiB0h2Zx2GdAwABSQAEc2l6ZXhwAAAAAXcEAAAAAXNyABVrZC5maS5iY20uY29tbW9uLlBhaXIAAAAAAAAAAQIAAkwAAnAxcQB+AAFMAAJwMnEAfgABeHBzcQB+AAUAAAAAAADo7nNxAH4ABQAAAAAAAAAAeHNxAH4ABQAAAACy0F+Rc3EAfgAJAAAAAHcEAAAAAHhzcQB+AAUAAAAAstBeyXBzcQB+AAUAAAAAstBfLHBzcQB+AAUAAAAAstBeaA==";
    /**
     * The B postman serves both tests that need a closed period, while POSTMAN_T03_C serves the
     * open-period side.
     */
    private static final String POSTMAN_T03_B = "rO0ABXNyADlrZC5maS5iY20uZm9ybXBsdWdpbi5yZXBvcnQucG9zdG1hbi5SZXBvcnRQb3N0bWFuQnlFbnRpdHkAAAAAAAAAAQIAAkwADGJhc2VFbnRpdHlQS3QAEkxqYXZhL2xhbmcvT2JqZWN0O0wACGVudGl0eVBLcQB+AAF4cgA5a2QuZmkuYmNtLmZvcm1wbHVnaW4ucmVwb3J0LnBvc3RtYW4uQWJzdHJhY3RSZXBvcnRQb3N0bWFuAAAAAAAAAAECAAhMAApjdXJyZW5jeVBLcQB+AAFMAAdtb2RlbFBLcQB+AAFMAAVwYWlyc3QAEExqYXZhL3V0aWwvTGlzdDtMAAhwZXJpb2RQS3EAfgABTAANcmVwb3J0TGlzdElkc3EAfgADTAAKc2NlbmFyaW9QS3EAfgABTAAJdmVyc2lvblBLcQB+AAFMAAZ5ZWFyUEtxAH4AAXhwc3IADmphdmEubGFuZy5Mb25nO4vkkMyPI98CAAFKAAV2YWx1ZXhyABBqYXZhLmxhbmcuTnVtYmVyhqyVHQuU4IsCAAB4cAAAAACy0GRCc3EAfgAFAAAAAAAAAAFzcgATamF2YS51dGlsLkFycmF5TGlzdHiB0h2Zx2GdAwABSQAEc2l6ZXhwAAAAAXcEAAAAAXNyABVrZC5maS5iY20uY29tbW9uLlBhaXIAAAAAAAAAAQIAAkwAAnAxcQB+AAFMAAJwMnEAfgABeHBzcQB+AAUAAAAAAADo7nNxAH4ABQAAAAAAAAAAeHNxAH4ABQAAAACy0F+Rc3EAfgAJAAAAAHcEAAAAAHhzcQB+AAUAAAAAstBeyXBzcQB+AAUAAAAAstBfLHBzcQB+AAUAAAAAstBeZg==";

    /** The un-refreshed report host of J3-18: its tab clicked, the report page loads, B2 (A01) takes 150 and is saved. */
    private static String saveOnTheReportPageOfTheTabHost(String postman) throws Exception {
        // Every step after the host's tab click is addressed to the child report page, so one
        // prefix serves them all.
        String page = "child:bcm_cslreportprocess:";
        // Only the postman varies between callers; B2 is row 1, column 1, and the save completes
        // through the client's save-event callback.
        return run("form", "bcm_unrefreshreport", "kd.fi.bcm.formplugin.report.multi.SwitchUnRefreshReportPlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=\"1\"", "--param", "reportpostman=\"" + postman + "\"", "tab:tabap=", page + "tab:reporttab=",
                page + "spread:report:updateCellValue={\"values\":[{\"r\":1,\"c\":1,\"v\":150}]}", page + "item:toolbarap:btn_save",
                page + "spread:report:invokePluginMethod={\"invokeParams\":{\"invokemethod\":\"invokeSaveEvent\"}}");
    }

    /**
     * The same save is run once on C's open period and once on B's closed one.
     */
    @Test
    void reportPageSavesInAnOpenPeriodAndRefusesAClosedOne() throws Exception {
        // The expected text stops before the closing brace, so it matches however many keys follow
        // in the same call.
        String attachmentsOff = "clientactionsetEnable:{\"enable\":false,\"keys\":[\"attachmentpanelap\"]";
        String open = saveOnTheReportPageOfTheTabHost(POSTMAN_T03_C);
        // In the open period the page sends an unlock for the range it lists when the report
        // loads.
        assertTrue(open.contains("[bcm_cslreportprocess]clientcallreport.unLockCell:[[{\"cc\":2,\"rc\":3,\"r\":0,\"c\":0}]]"), open);
        // The attachment panel stays enabled in the open period.
        assertFalse(open.contains(attachmentsOff), open);
        // The save in the open period reports success.
        assertTrue(open.contains("[bcm_cslreportprocess]success:保存成功。"), open);
        // The save writes A01 = 150 for C at EIRpt, EntityInput and CNY in M_M01.
        assertTrue(open.contains("\"Process\":\"EIRpt\",\"AuditTrail\":\"EntityInput\",\"Currency\":\"CNY\",\"Entity\":\"C\","
                + "\"Scenario\":\"ACT\",\"Year\":\"FY2024\",\"Period\":\"M_M01\",\"Account\":\"A01\",\"FMONEY\":150.00}"), open);
        String closed = saveOnTheReportPageOfTheTabHost(POSTMAN_T03_B);
        // In B's closed period the attachment panel is disabled on opening.
        assertTrue(closed.contains(attachmentsOff), closed);
        // The save is refused with the tip that the organisation's data period is closed or not
        // opened.
        assertTrue(closed.contains("[bcm_cslreportprocess]tip:当前组织数据期间已关闭或未开启，无法进行操作。"), closed);
        // No cube cell is inserted when the save is refused.
        assertFalse(closed.contains("store:insertolap_cell"), closed);
    }

    /** The report page of the tab host: the user double-clicks B2 as a locked cell, the page asks for its lock message. */
    private static String lockMessageOfB2(String postman) throws Exception {
        // As in the save helper, this prefix addresses the tab host's child report page.
        String page = "child:bcm_cslreportprocess:";
        // No value is typed: the page's only step asks whether B2 (row 1, column 1) is locked, so
        // the output holds the lock setup of opening and the answer to that query.
        return run("form", "bcm_unrefreshreport", "kd.fi.bcm.formplugin.report.multi.SwitchUnRefreshReportPlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=\"1\"", "--param", "reportpostman=\"" + postman + "\"", "tab:tabap=", page + "tab:reporttab=",
                page + "spread:report:cellIsLocked={\"values\":[{\"r\":1,\"c\":1}]}");
    }

    /**
     * The same query on B2 is made for B's closed period and for C's open one.
     */
    @Test
    void businessStatusLocksTheCellsOfAClosedPeriodOnly() throws Exception {
        // org B's closed period: the opening locks the cells of T03's area (B2, B3), B2's message names the org and period
        String closed = lockMessageOfB2(POSTMAN_T03_B);
        // In the closed period the page sends a lock for the area's cells when it opens.
        assertTrue(closed.contains("[bcm_cslreportprocess]clientcallreport.lockCell:[[{"), closed);
        // B2 and B3 are locked as single cells at rows 1 and 2 of column 1; both checks sit in one
        // assertion.
        assertTrue(closed.contains("{\"cc\":1,\"rc\":1,\"r\":1,\"c\":1}") && closed.contains("{\"cc\":1,\"rc\":1,\"r\":2,\"c\":1}"), closed);
        // The read-only message names organisation B and period M_M01.
        assertTrue(closed.contains("[bcm_cslreportprocess]tip:所选单元格是“只读”状态，组织“B”的数据期间“M_M01”已关闭或未开启。"), closed);
        String open = lockMessageOfB2(POSTMAN_T03_C);
        // For C no cell is locked on opening.
        assertFalse(open.contains("clientcallreport.lockCell:"), open);
        // The read-only wording of the closed period never appears for C.
        assertFalse(open.contains("所选单元格是“只读”状态"), open);
        // C's answer is the general tip that the sheet is locked and must be unlocked or reopened.
        assertTrue(open.contains("[bcm_cslreportprocess]tip:表格处于锁定状态，不可编辑，请先解锁或退出重新打开报表。"), open);
    }

    /**
     * Two queries share every fixed member except Period: one by report, one by query types.
     */
    @Test
    void businessStatusOfExcelCellsFollowsTheReportAndTheMembers() throws Exception {
        // The class name is written as the service is registered, with its spelling as it stands.
        String excel = "kd.fi.bcm.formplugin.excel.ExcelSerivce";
        // fixed is left open inside FixedDimensions and ends on a comma, so each call appends its
        // Period, closes FixedDimensions with a brace and then adds its own last key and outer
        // brace; the committed case becomes [{..."Period":"M_M02"},"ReportId":9403}].
        String fixed = "\"Cubecatalog\":\"M1\",\"TemplateId\":59600,\"CrossDimensions\":[\"Account\"],\"Cells\":[[\"A01\"],[\"BS\"]],"
                + "\"FixedDimensions\":{\"Entity\":\"C\",\"Scenario\":\"ACT\",\"Year\":\"FY2024\",\"Currency\":\"CNY\",\"Process\":\"EIRpt\","
                + "\"AuditTrail\":\"EntityInput\",";
        // report 9403 of org C, M_M02 (open period) is committed: every cell is locked by the report status
        String committed = run("service", excel, "getCellStatus", "[{" + fixed + "\"Period\":\"M_M02\"},\"ReportId\":9403}]");
        // With report 9403 the leaf A01 gets status 21 with the lock colour.
        assertTrue(committed.contains("\"A01\":{\"color\":\"#C5D9F1\",\"statusCode\":21}"), committed);
        // The parent BS gets the same status 21, so report status covers every cell.
        assertTrue(committed.contains("\"BS\":{\"color\":\"#C5D9F1\",\"statusCode\":21}"), committed);
        // without a report, in org C's open M_M01: only the parent account BS is locked, by the first kind that holds
        String members = run("service", excel, "getCellStatus", "[{" + fixed + "\"Period\":\"M_M01\"},\"QueryTypes\":[15,21,8,17]}]");
        // QueryTypes gives the kinds to check in order, and BS gets 8, the third of them.
        assertTrue(members.contains("\"BS\":{\"color\":\"#C5D9F1\",\"statusCode\":8}"), members);
        // A01 is absent from the reply rather than listed with an unlocked status.
        assertFalse(members.contains("\"A01\""), members);
    }

    /**
     * The first run of J3-15 covers the source list, the source panel and the rule log.
     */
    @Test
    void sourceDetailListsTheCubeValuesUnderTheAccountRoot() throws Exception {
        String out = job("J3-15", 0);
        // B's cell BS: the dynamic parent gives way to its leaves; the link to a row's source needs a chosen row
        assertTrue(out.contains("\"rows\":[[120,\"A01|Cash-\"],[80,\"A02|Receivables-\"],[-50,\"A04|Payables-\"]]"), out);
        // redata holds the cell's 150.00, and the three leaf rows sum to it: 120 + 80 - 50 = 150.
        assertTrue(out.contains("redata=\"150.00\""), out);
        // Asking for a row's source before a row is chosen gives the tip to select a detail row.
        assertTrue(out.contains("[bcm_sourcedetail]tip:请选择一条明细数据行。"), out);
        // a row clicked in the detail list reaches the source page, which opens that row's source panel: the next poll
        // shows the newest traced write of the cell since the period began, with its op log
        assertTrue(out.contains("==child:bcm_sourcedetail_data:rowclick:reportlistap=1[bcm_sourcedetail]openform:{\"formId\":\"bcm_sourcedetail_panel\","
                + "\"showType\":\"InContainer\",\"params\":{\"dimMap\":{\"Entity\":\"B\""), out);
        // The op log is shown without spaces; its detail, A01 from 100 to 120, matches the 120
        // listed for A01.
        assertTrue(out.contains("sourceinfo=\"操作人：u2\\n操作日期：2024-01-2016:40:00\\n操作名称：保存\\n上机操作时间：2024-01-2016:40:00"
                + "\\ntraceid：112210f47de98115\\n操作描述：ReportT01ofBsaved\\n操作细节：A01:100->120\""), out);
        // a row written by a rule shows the rule log: the rule number of the trace, whose click opens the rule preview
        assertTrue(out.contains("biznumtext:业务规则编码：R01"), out);
        // Clicking the rule number opens the script preview modally with rule id 92201.
        assertTrue(out.contains("\"formId\":\"bcm_configruleview\",\"showType\":\"Modal\",\"caption\":\"脚本预览\",\"params\":{\"KEY_MODEL_ID\":1,\"bizRuleId\":92201}"), out);
        // The rule-written row's source names the admin operator and a later date.
        assertTrue(out.contains("sourceinfo=\"操作人：admin\\n操作日期：2024-01-2518:00:00"), out);
    }

    /**
     * Delete is clicked once with nothing selected, then with 9601 and 9602 selected and the
     * confirm answered yes.
     */
    @Test
    void snapshotLogListDeletesOnlyTheFailedLogsOfThePeriod() throws Exception {
        // Model, scenario, year and period go in as long literals and select the period's logs.
        String out = run("form", "bcm_commitrptverloglist", "kd.fi.bcm.formplugin.report.reportversion.RptVerLogListPlugin",
                "--list", "bcm_commitrptverlog", "--app", "cm", "--param", "model=1L", "--param", "scenario=3000000201L", "--param", "year=3000000300L",
                "--param", "period=3000000401L", "item:btn_delete", "select:9601,9602", "item:btn_delete", "confirm:DeleteConfirm=yes");
        // The list shows both logs of the period by id and version number.
        assertTrue(out.contains("billlistaprows:2[9601ERpt2024010101,9602ERpt2024010102]"), out);
        // Deleting with no selection asks the user to choose the logs to delete.
        assertTrue(out.contains("==item:btn_delete[bcm_commitrptverloglist]tip:请选择需要删除的日志。"), out);
        // Only 9601 is deleted.
        assertTrue(out.contains("store:deletebcm_commitrptverlog9601"), out);
        // 9602 stays although it was selected.
        assertFalse(out.contains("store:deletebcm_commitrptverlog9602"), out);
    }

    /** The snapshot task's parameter as the commit hands it over: the service holding the committed reports' ids. */
    private static String snapshotOf(Long... reports) {
        // The service is built directly and serialized with ObjectSerialUtil, giving the task
        // parameter as a commit would hand it over.
        kd.fi.bcm.formplugin.report.reportversion.helper.RptVerSnapshotService service =
                new kd.fi.bcm.formplugin.report.reportversion.helper.RptVerSnapshotService();
        // The cast to Object[] makes Arrays.asList yield a list of Objects with one element per
        // report id, which is copied into a new ArrayList before setPks.
        service.setPks(new java.util.ArrayList<>(java.util.Arrays.asList((Object[]) reports)));
        // The serialized text becomes the JSON task parameter under the service key.
        return "{\"service\":\"" + kd.fi.bcm.common.util.ObjectSerialUtil.toByteSerialized(service) + "\"}";
    }

    /**
     * Two batches: 9402 with 9403, then 9401 with 9402.
     */
    @Test
    void snapshotTaskSavesAVersionPerReportOfTheOrgsOwnCurrencyAndNothingForABatchLedByAnotherCurrency() throws Exception {
        String task = "kd.fi.bcm.formplugin.report.reportversion.RptVerSnapshotTask";
        // Reports 9402 and 9403 are passed together to the snapshot task.
        String out = run("task", task, snapshotOf(9402L, 9403L));
        // Each of the two periods must get its own inserted version.
        for (String period : new String[] {"3000000401", "3000000402"}) {
            // (?s) lets the outer .* cross lines, while [^\n]* keeps every field of one match
            // within one insert line: versionnumber ERpt, eight digits and 01, the
            // default-currency version name, org, scene, year, the period and currency.
            assertTrue(out.matches("(?s).*insertbcm_reportversion\\{[^\\n]*\"versionnumber\":\"ERpt\\d{8}01\",\"versionname\":\"默认币上报自动保存版本。\""
                    + "[^\\n]*\"entityid\":3000000104,\"sceneid\":3000000201,\"yearid\":3000000300,\"periodid\":" + period + ",\"currencyid\":3000001601.*"), out);
        }
        // the logs of the reports that were saved are deleted again
        assertEquals(2, out.split("store:deletebcm_commitrptverlog").length - 1, out);
        // The batch of 9401 and 9402 stores nothing at all, not even a version for 9402.
        String other = run("task", task, snapshotOf(9401L, 9402L));
        assertFalse(other.contains("store:"), other);
    }

    /**
     * Replays the first two runs of J3-07: the dialog showing the stored version, then the saving
     * of a new one.
     */
    @Test
    void reportVersionShowsTheStoredVersionAndSavesANewOne() throws Exception {
        // the dialog that B's report page of T01 opens (its save-version, the client handing the sheet back)
        String stored = job("J3-07", 0);
        // The version choice lists the three stored versions by number.
        assertTrue(stored.contains("versionnumberitems:[1=1.0,2=2.0,3=3.0]"), stored);
        // Version 1 is shown with its name, creator and date, spaces removed.
        assertTrue(stored.contains("versionnumber=\"1\",versionname=\"Draftclose\",createrid=1,createdate=\"2024-02-0109:00:00\""), stored);

        // Run 1 of J3-07 saves the new version.
        String saved = job("J3-07", 1);
        // Version 2 is named Month-endclose for model 1, template 59600 and entity 3000000102.
        assertTrue(saved.contains("\"versionnumber\":\"2\",\"versionname\":\"Month-endclose\",\"modelid\":1,\"templateid\":59600,\"entityid\":3000000102"), saved);
        // The report page reports the save as successful.
        assertTrue(saved.contains("[bcm_cslreportprocess]success:保存成功。"), saved);
        // The log text joins scenario, year, period, org, currency, template and sheet name before
        // the version name.
        assertTrue(saved.contains("\"opdescription\":\"ACT，FY2024，M_M01，B，CNY，T01，Balancesheet保存为版本：Month-endclose。\""), saved);
        // the version holds the page's sheet: B3 (A01) with B's cube value
        Matcher data = Pattern.compile("insertbcm_reportversion\\{[^}]*\"data\":\"([^\"]+)\"").matcher(saved);
        // The data field of the inserted version is captured; [^}]* keeps the search inside the
        // insert record, up to its first closing brace.
        assertTrue(data.find(), saved);
        // getCell(2, 1) counts from 0, so it is B3; String.valueOf compares the value's text, so
        // 120 passes whatever number type the sheet holds.
        assertEquals("120", String.valueOf(kd.fi.bcm.spread.domain.view.JsonSerializerUtil.toSpreadManager(data.group(1))
                .getBook().getSheet(0).getCell(2, 1).getValue()));
    }

    /**
     * The third run of J3-07 covers the version viewer and the compare that it opens.
     */
    @Test
    void versionViewerAndCompareReadTheStoredVersions() throws Exception {
        // Run 2 of J3-07 opens the viewer and then the compare.
        String out = job("J3-07", 2);
        // the viewer that B's report page opens refuses a version B's report lacks and keeps the one shown
        assertTrue(out.contains("\"rptverid\":9701,\"sheetname\":\"BS\""), out);
        // After refusing a version B's report lacks, the viewer keeps version 1 on screen.
        assertTrue(out.contains("tip:当前报表无该版本数据。[bcm_reportversionview]valueversionnumber:\"1\""), out);
        // The version field is then set to 3.
        assertTrue(out.contains("==child:bcm_reportversionview:set:versionnumber=3"), out);
        // the compare of the selected cell B3 (row 2, col 1): B's versions 1 and 3 of T01, each with its own value of the cell
        assertTrue(out.contains("\"selrow\":2,\"selcol\":1,"), out);
        // Two compare rows: version 1 gives 100 and version 3 gives 120 for the same cell.
        assertTrue(out.contains("entryentity:2rows[0]{\"id\":0,\"seq\":1,\"versionnumber\":\"1\",\"versionname\":\"Draftclose\",\"vervalue\":\"100\"}"
                + "[1]{\"id\":0,\"seq\":2,\"versionnumber\":\"3\",\"versionname\":\"Auditadjusted\",\"vervalue\":\"120\"}"), out);
        // with the page's value of that cell (A01) and its dimension info
        assertTrue(out.contains("cellrange=\"B3\",cellvalue=\"120\""), out);
        // Dimension info pairs each member's number with its name without separators, such as
        // BOrgB for org B.
        assertTrue(out.contains("Entity|BOrgB;") && out.contains("Process|ERptEntityreport;") && out.contains("Account|A01Cash;"), out);
    }

    /**
     * The fourth run of J3-07 saves a February version.
     */
    @Test
    void februaryReportPageShowsAndSavesFebruarysCellsOnly() throws Exception {
        // B's page of T01 for M_M02 saves a version of that period holding B's February cells, January's left out
        String saved = job("J3-07", 3);
        // The capture must end at periodid 3000000402 within the same record, so a January version
        // in the same output is passed over.
        Matcher data = Pattern.compile("insertbcm_reportversion\\{[^}]*\"data\":\"([^\"]+)\"[^}]*\"periodid\":3000000402").matcher(saved);
        assertTrue(data.find(), saved);
        // The captured data is read as a spread sheet and its first sheet is taken.
        kd.fi.bcm.spread.domain.view.Sheet sheet = kd.fi.bcm.spread.domain.view.JsonSerializerUtil.toSpreadManager(data.group(1)).getBook().getSheet(0);
        // Row 2 (B3) holds A01's February 130.
        assertEquals("130", String.valueOf(sheet.getCell(2, 1).getValue()));
        // Row 3 holds A02's February 90.
        assertEquals("90", String.valueOf(sheet.getCell(3, 1).getValue()));
    }

    /**
     * Four calls: B in a closed period, C's finished report, a rule run through J3-10, and a rule
     * whose statement fails.
     */
    @Test
    void reportCalculationRefusesAClosedPeriodAndAFinishedReport() throws Exception {
        // dto is a fragment without braces; each call wraps it and adds the org, and C's finished
        // case swaps the period id and number and adds reportId 9403 by literal replacement, each
        // target occurring once in dto.
        String dto = "\"modelId\":1,\"templateId\":59600,\"scenarioId\":3000000201,\"scenarioNumber\":\"ACT\",\"yearId\":3000000300,\"yearNumber\":\"FY2024\","
                + "\"periodId\":3000000401,\"periodNumber\":\"M_M01\",\"currencyId\":3000001601,\"currencyNumber\":\"CNY\"";
        String helper = "kd.fi.bcm.formplugin.report.helper.ReportCalculateHelper";
        // B in M_M01 is refused because its period is not opened or already closed.
        String closed = run("service", helper, "calculate", "[{" + dto + ",\"orgId\":3000000102,\"orgNumber\":\"B\"}]");
        // The refusal comes back as message plus success false.
        assertTrue(closed.contains("\"message\":\"期间管理状态未开启或已关闭，不能执行报表计算。\",\"success\":false"), closed);
        // C's report 9403 in M_M02 is the finished one.
        String finished = run("service", helper, "calculate", "[{" + dto.replace("3000000401", "3000000402").replace("M_M01", "M_M02")
                + ",\"reportId\":9403,\"orgId\":3000000104,\"orgNumber\":\"C\"}]");
        // Calculation is refused because report 9403 is already complete or reported.
        assertTrue(finished.contains("当前报表已编制完成或已上报，不允许执行计算。"), finished);
        // C's A02 of 47 on another audit trail (WPAdj) is stored beside the cell R01 writes
        String ran = job("J3-10", 3);
        // Run 3 of J3-10 calculates C and reports that the default-currency rules succeeded.
        assertTrue(ran.contains("\"message\":\"本位币规则执行成功，可在规则执行情况中查看日志。\",\"success\":true"), ran);
        // The log names the report by scenario, year, period, org, template and sheet name run
        // together.
        assertTrue(ran.contains("\"opdescription\":\"“ACTFY2024M_M01CT01Balancesheet”报表计算成功。\""), ran);
        // R01 (allocated to EIRpt): A02 = 80, then A03 = V(A01 of ERpt) - V(A02) = 999 - 80, written at C's EIRpt, CNY and
        // the trail data is entered at, EntityInput, where its read of A02 reads (not WPAdj's 47)
        assertTrue(ran.contains("\"AuditTrail\":\"EntityInput\",\"Process\":\"EIRpt\",\"Entity\":\"C\",\"Scenario\":\"ACT\",\"Year\":\"FY2024\",\"Period\":\"M_M01\","
                + "\"Currency\":\"CNY\",\"Account\":\"A03\",\"FMONEY\":919}"), ran);
        // The rule's run record names rule 92201, executor 1, status 1 and process 3000001604.
        assertTrue(ran.contains("\"bizrule\":92201,\"executor\":1,\"exectime\"") && ran.contains("\"execstatus\":\"1\",\"process\":3000001604"), ran);
        // a statement calling a function the formula engine lacks fails the rule: recorded failed with the engine's message
        String failed = run("service", helper, "calculate", "[{" + dto + ",\"orgId\":3000000104,\"orgNumber\":\"C\"}]", "--stored",
                "bcm_bizruleentity={\"id\":92201,\"model\":1,\"number\":\"R01\",\"content\":\"v('Account.A03') = esp('A01')\",\"status\":\"1\"}");
        // With the stored rule replaced by a statement calling esp, the calculation fails.
        assertTrue(failed.contains("\"message\":\"本位币规则执行失败，可在规则执行情况中查看日志。\",\"success\":false"), failed);
        // The run record has status 2 and error info that starts with the statement as written,
        // spaces removed, followed by the engine's message.
        assertTrue(failed.contains("\"execstatus\":\"2\",\"errorinfo\":\"v('Account.A03')=esp('A01'):thestand-informulaengineholdsnoruleforesp\""), failed);
        // No A03 cell is written when the rule fails.
        assertFalse(failed.contains("\"Account\":\"A03\""), failed);
    }

    /**
     * One form run unfolds, folds and, after a period change, tries to unfold again.
     */
    @Test
    void extensionTraceUnfoldsTheOrgIntoItsExtensionDataPerProcessAndSourceOrg() throws Exception {
        // Unfolding is a lock query on row 1, column 0, the org cell: sent once it unfolds, sent
        // again it folds, and after the period change it finds nothing.
        String unfold = "spread:report:cellIsLocked={\"values\":[{\"r\":1,\"c\":0}]}";
        // The common dimensions put org A on process CCTotal, and SELECT_DIM_CELL gives the traced
        // cell's amount 130 as text.
        String out = run("form", "bcm_extdatatrace", "kd.fi.bcm.formplugin.extdatatrace.ExtDataTracePlugin", "--app", "cm", "--param", "model=1",
                "--param", "SELECT_EXTEND_MODEL=EM1", "--param", "COMMON_DIM_INFO={\"Scenario\":\"ACT\",\"Year\":\"FY2024\",\"Period\":\"M_M01\","
                        + "\"Entity\":\"A\",\"Process\":\"CCTotal\",\"AuditTrail\":\"EntityInput\",\"Currency\":\"CNY\"}",
                "--param", "COMMON_ENTITY_ID=3000000101", "--param", "SELECT_DIM_CELL=[{\"Amount\":\"130\"}]", "--param", "SELECT_EXT_COLS=[\"Amount\"]",
                unfold, unfold, "set:period=3000000402", unfold);
        // The trace sheet is named for extension-data tracing.
        assertTrue(out.contains("setSheetName:[\"拓展维数据追溯\"]"), out);
        // the org of a parent process can unfold
        assertTrue(out.contains("{\"r\":1,\"v\":\"▶OrgA_A\",\"c\":0},{\"r\":1,\"v\":\"Consolidatedtotal_CCTotal\",\"c\":2}"), out);
        // unfolded: a row per child process and org the extension data come from (ERpt is read as Rpt)
        assertTrue(out.contains("insertRow:[{\"status\":true,\"data\":[2,2,2,2]}]"), out);
        // Row 2 shows org A at Rpt in CNY on EntityInput with 120.5 in column 5.
        assertTrue(out.contains("{\"r\":2,\"v\":\"OrgA_A\",\"c\":1},{\"r\":2,\"v\":\"Report_Rpt\",\"c\":2},{\"r\":2,\"v\":\"Yuan_CNY\",\"c\":3},"
                + "{\"r\":2,\"v\":\"Entityinput_EntityInput\",\"c\":4},{\"r\":2,\"v\":120.5,\"c\":5}"), out);
        // Row 3 is the child A1 at Rpt.
        assertTrue(out.contains("{\"r\":3,\"v\":\"OrgA1_A1\",\"c\":1},{\"r\":3,\"v\":\"Report_Rpt\",\"c\":2}"), out);
        // A1's Rpt row carries 9.5.
        assertTrue(out.contains("{\"r\":3,\"v\":9.5,\"c\":5}"), out);
        // Row 5 is A1 at ERpt, an extension row of the process ERpt.
        assertTrue(out.contains("{\"r\":5,\"v\":\"OrgA1_A1\",\"c\":1},{\"r\":5,\"v\":\"Entityreport_ERpt\",\"c\":2}"), out);
        // folded again
        assertTrue(out.contains("delRow:[{\"status\":true,\"data\":[2,2,2,2]}]"), out);
        // a period without extension data has nothing to unfold
        assertTrue(out.contains("==spread:report:cellIsLocked={\"values\":[{\"r\":1,\"c\":0}]}[bcm_extdatatrace]tip:暂无数据，无法展开。"), out);
    }

    /**
     * Opens the trace for B at EIRpt in CNY, with a stored override of the extension group.
     */
    @Test
    void extensionTraceLetsALeafOrgInAForeignCurrencyUnfoldOnEIRpt() throws Exception {
        // The stored row makes extension group EG1 take part in the merge for this run only.
        String out = run("form", "bcm_extdatatrace", "kd.fi.bcm.formplugin.extdatatrace.ExtDataTracePlugin", "--app", "cm", "--param", "model=1",
                "--param", "SELECT_EXTEND_MODEL=EM1", "--param", "COMMON_DIM_INFO={\"Scenario\":\"ACT\",\"Year\":\"FY2024\",\"Period\":\"M_M01\","
                        + "\"Entity\":\"B\",\"Process\":\"EIRpt\",\"AuditTrail\":\"EntityInput\",\"Currency\":\"CNY\"}",
                "--param", "COMMON_ENTITY_ID=3000000102", "--param", "SELECT_DIM_CELL=[{\"Amount\":\"5\"}]", "--param", "SELECT_EXT_COLS=[\"Amount\"]",
                "--stored", "bcm_structofextend={\"id\":59051,\"model\":1,\"number\":\"EG1\",\"name\":\"Extended group 1\",\"grouptype\":\"1\",\"isparticipmerge\":true}");
        // B is a leaf in USD, viewed in CNY, and its extension group takes part in the merge
        assertTrue(out.contains("{\"r\":1,\"v\":\"▶OrgB_B\",\"c\":0}"), out);
    }

    /**
     * Runs 2 and 3 of J3-17 replay the extension area: the shown rows, the trace and a longer
     * stored set.
     */
    @Test
    void extensionRowsOfTheReportPageAreShownAndTracedFromTheirCells() throws Exception {
        // C's page of T07: the refresh fills the extension area with C's rows of EM1, which the screen shows on opening
        // and after a refresh; linkData on A3 traces the second row
        String out = job("J3-17", 2);
        // The extension area's grid: header Amount and the two rows 42.5 and 17.5.
        String rows = "updataValue:[[{\"r\":0,\"v\":\"Amount\",\"c\":0},{\"r\":1,\"v\":42.5,\"c\":0},{\"r\":2,\"v\":17.5,\"c\":0}]]";
        String refresh = "==child:bcm_cslreportprocess:item:toolbarap:btn_refresh";
        // The rows must appear before the refresh step and again after it: the second indexOf
        // searches from the refresh, so a result above 0 means a second showing.
        assertTrue(out.indexOf(rows) < out.indexOf(refresh) && out.indexOf(rows, out.indexOf(refresh)) > 0, out);
        // linkData on a cell of the area opens the extension trace form.
        assertTrue(out.contains("openform:{\"formId\":\"bcm_extdatatrace\""), out);
        // The trace gets the second row's amount 17.5 as text.
        assertTrue(out.contains("\"SELECT_EXTEND_MODEL\":\"EM1\",\"SELECT_DIM_CELL\":[{\"Amount\":\"17.5\"}]"), out);
        // The trace shows org C and the amount 17.5 in column 5.
        assertTrue(out.contains("{\"r\":1,\"v\":\"OrgC_C\",\"c\":0}") && out.contains("{\"r\":1,\"v\":17.5,\"c\":5}"), out);
        // four stored rows for the three-row area: the row the refresh adds below it is inserted on the screen too, once
        String longer = job("J3-17", 3);
        // The expected insert is the row added below the three-row area.
        String insert = "insertRow:[{\"status\":true,\"isUndo\":false,\"data\":[4]}]";
        // The insert must appear exactly once: its first and last index agree.
        assertTrue(longer.contains(insert) && longer.indexOf(insert) == longer.lastIndexOf(insert), longer);
        // The row is inserted on screen before the grid update that fills rows 3 and 4 with 8 and
        // 2.
        assertTrue(longer.indexOf(insert) < longer.indexOf("{\"r\":3,\"v\":8,\"c\":0},{\"r\":4,\"v\":2,\"c\":0}]]"), longer);
    }

    /**
     * Runs 4 and 7 of J3-17 fill in the area and save; each ends by starting the host again.
     */
    @Test
    void extensionAreaFilledInOnTheReportPageReplacesItsEditedStoredRowAndIsShownOnTheNextStart() throws Exception {
        // J2-02 on an extension area: text in the number field is refused, C's February row 555 edited to 600 in the
        // area's first row replaces the stored row, 21.5 and 34 typed into the empty rows are saved as C's rows; the
        // next start shows the three rows
        String out = job("J3-17", 4);
        // The typed 21.5 and 34 come back formatted with two decimals.
        assertTrue(out.contains("updataValue:[[{\"r\":2,\"v\":21.50,\"c\":0},{\"r\":3,\"v\":34.00,\"c\":0}]]"), out);
        // Text typed into the number field is refused, and the save still succeeds.
        assertTrue(out.contains("tip:不支持填入非数值内容。") && out.contains("success:保存成功。"), out);
        // Exactly one delete, of stored row 92325: the edited row is replaced and the other stored
        // rows are left.
        assertTrue(out.contains("store:deletebcm_extenddata92325") && out.indexOf("deletebcm_extenddata") == out.lastIndexOf("deletebcm_extenddata"), out);
        // The edited row is stored again with 600 under extension model 59050.
        assertTrue(out.contains("\"numext1\":600.00,\"extmodel\":59050"), out);
        // The new row is stored with C's page members and C as its org.
        assertTrue(out.contains("\"numext1\":34.00,\"extmodel\":59050,\"scenario\":\"ACT\",\"year\":\"FY2024\",\"period\":\"M_M02\","
                + "\"entity\":\"C\",\"process\":\"EIRpt\",\"audittrail\":\"EntityInput\",\"currency\":\"CNY\",\"org\":\"C\""), out);
        // The slice starts at the first opening of the host after the first final marker, that is,
        // at the next start.
        String next = out.substring(out.indexOf("==openbcm_unrefreshreport", out.indexOf("==final")));
        // The next start shows 600, 21.5 and 34 in the area's rows 1 to 3.
        assertTrue(next.contains("{\"r\":1,\"v\":600.00,\"c\":0},{\"r\":2,\"v\":21.50,\"c\":0},{\"r\":3,\"v\":34.00,\"c\":0}]]"), next);
        // saved twice on the same page: the second save replaces the row the first stored (318.75 to 400, then 420)
        String twice = job("J3-17", 7);
        // Run 7's next start is sliced the same way.
        String again = twice.substring(twice.indexOf("==openbcm_unrefreshreport", twice.indexOf("==final")));
        // After two saves on one page only one row remains, holding the last value 420.
        assertTrue(again.contains("{\"r\":0,\"v\":\"Amount\",\"c\":0},{\"r\":1,\"v\":420.00,\"c\":0}]]"), again);
    }

    /** A ReportListOPService completing template T01 for organisations B (period closed) and C, serialized as the report list sends it. */
    private static final String COMPLETE_B_AND_C = "rO0ABXNyADlrZC5maS5iY20uZm9ybXBsdWdpbi5yZXBvcnQub3BlcmF0aW9uLlJlcG9ydExpc3RPUFNlcnZpY2Wzjw1gJfYu3gIAAkwAEWZpbGxiYWNrX2NvbnN1bWVydAAdTGphdmEvdXRpbC9mdW5jdGlvbi9Db25zdW1lcjtMAAxwYXJhbUZvckVQTXN0ABBMamF2YS91dGlsL0xpc3Q7eHBwc3IAE2phdmEudXRpbC5BcnJheUxpc3R4gdIdmcdhnQMAAUkABHNpemV4cAAAAAJ3BAAAAAJzcgAVa2QuZmkuYmNtLmNvbW1vbi5QYWlyAAAAAAAAAAECAAJMAAJwMXQAEkxqYXZhL2xhbmcvT2JqZWN0O0wAAnAycQB+AAd4cHNyAA5qYXZhLmxhbmcuTG9uZzuL5JDMjyPfAgABSgAFdmFsdWV4cgAQamF2YS5sYW5nLk51bWJlcoaslR0LlOCLAgAAeHAAAAAAstBeZnNyABFqYXZhLnV0aWwuSGFzaE1hcAUH2sHDFmDRAwACRgAKbG9hZEZhY3RvckkACXRocmVzaG9sZHhwP0AAAAAAAAx3CAAAABAAAAAJdAAIRW50aXR5SWRxAH4AC3QAClNjZW5hcmlvSWRzcQB+AAkAAAAAstBeyXQABlllYXJJZHNxAH4ACQAAAACy0F8sdAAIU2NoZW1lSWRzcQB+AAkAAAAAAAAAAHQAD1RlbXBsYXRlUmVwb3J0c3NxAH4ADD9AAAAAAAAMdwgAAAAQAAAAAXQABTU5NjAwc3EAfgAJAAAAAAAAJLl4dAAHc2tpcENoa3NyABFqYXZhLmxhbmcuQm9vbGVhbs0gcoDVnPruAgABWgAFdmFsdWV4cAF0AAhQZXJpb2RJZHNxAH4ACQAAAACy0F+RdAAHTW9kZWxJZHNxAH4ACQAAAAAAAAABdAAKQ3VycmVuY3lJZHNxAH4ACQAAAACy0GRBeHNxAH4ABnNxAH4ACQAAAACy0F5oc3EAfgAMP0AAAAAAAAx3CAAAABAAAAAJcQB+AA5xAH4AI3EAfgAPcQB+ABBxAH4AEXEAfgAScQB+ABNxAH4AFHEAfgAVc3EAfgAMP0AAAAAAAAx3CAAAABAAAAABcQB+ABdzcQB+AAkAAAAAAAAkunhxAH4AGXEAfgAbcQB+ABxxAH4AHXEAfgAecQB+AB9xAH4AIHEAfgAheHg=";

    /**
     * The task gets the serialized service as its parameter, so no list run is needed.
     */
    @Test
    void bulkCompleteSetsTheOpenOrganisationsReportAndRefusesTheClosedPeriod() throws Exception {
        // The service text is put under the service key of the task's JSON parameter.
        String out = run("task", "kd.fi.bcm.formplugin.report.operation.ReportOPTask", "{\"service\":\"" + COMPLETE_B_AND_C + "\"}");
        // C's report 9402 gets report status C.
        assertTrue(out.contains("store:updatebcm_reportentity{\"id\":9402,\"model\":1,\"template\":59600,\"entity\":3000000104,"
                + "\"scene\":3000000201,\"fyear\":3000000300,\"period\":3000000401,\"currency\":3000001601,\"reportstatus\":\"C\""), out);
        // Nothing with id 9401 appears in the output.
        assertFalse(out.contains("\"id\":9401"), out);
        // The feedback's data value is a serialized result embedded in the transcript.
        String marker = "feedback:{\"data\":\"";
        // Everything after the marker is taken; the value ends at the next quote.
        String data = out.substring(out.indexOf(marker) + marker.length());
        // The serialized result is read back to an object.
        Object result = kd.fi.bcm.common.util.ObjectSerialUtil.deSerializedBytes(data.substring(0, data.indexOf('"')));
        // The object is rendered with fastjson to plain JSON text so that it can be searched.
        String errors = com.alibaba.fastjson.JSON.toJSONString(result);
        // The closed period's refusal is among the errors.
        assertTrue(errors.contains("当前组织数据期间已关闭或未开启，无法进行操作。"), errors);
        // 9402 is the only successful report id.
        assertTrue(errors.contains("\"successPkIds\":[9402]"), errors);
    }

    /** The report list's merge context of organisation A (child A1) for FY2024 M_M03, with A's report of T03 not yet made (status A). */
    private static final String MERGE_A = "rO0ABXNyADBrZC5maS5iY20uYnVzaW5lc3MuYWxsaW5vbmUubW9kZWwuRXhlY3V0ZUNvbnRleHQAAAAAAAAAAQIAGloAFWNvbnRhaW5Ob3RNZXJnZU1lbWJlcloAA2NzbFoACGVudHJ5Q3R4WgAHZnJvbVJwdFoABWlzQ3NsWgAKa2VlcEVudGl0eVoACG1lcmdlU3VtSgAKcHJvZ3Jlc3NJZFoACnNpbmdsZUNhbGNaAAlza2lwQ2hlY2taAApza2lwRWNSdWxlWgALc2tpcEludkVsaW1aAApza2lwUGNSdWxlSgAGdXNlcklkTAAIY3Z0U2NvcGV0ABJMamF2YS9sYW5nL1N0cmluZztMAAJmeXQAJUxrZC9maS9iY20vYnVzaW5lc3MvbW9kZWwvU2ltcGxlSXRlbTtMAAVtb2RlbHEAfgACTAAIbm93UGF0aHN0ABBMamF2YS91dGlsL0xpc3Q7TAADb3JncQB+AAJMABBwY0N1cnJlbmN5TnVtYmVycQB+AAFMAAZwZXJpb2RxAH4AAlsAB3JlcG9ydHN0AClbTGtkL2Jvcy9kYXRhZW50aXR5L2VudGl0eS9EeW5hbWljT2JqZWN0O0wACHNjZW5hcmlvcQB+AAJMAAd0ZW1waWRzcQB+AANMAA50ZW1wbGF0ZU51bWJlcnEAfgABTAAIdG1wc2NvcGV0AA9MamF2YS91dGlsL01hcDt4cAAAAAEAAQAAAAAAAAAAAAABAQEBAAAAAAAAAAFwc3IAI2tkLmZpLmJjbS5idXNpbmVzcy5tb2RlbC5TaW1wbGVJdGVtAAAAAAAAAAECAAJMAAJpZHQAEExqYXZhL2xhbmcvTG9uZztMAAZudW1iZXJxAH4AAXhwc3IADmphdmEubGFuZy5Mb25nO4vkkMyPI98CAAFKAAV2YWx1ZXhyABBqYXZhLmxhbmcuTnVtYmVyhqyVHQuU4IsCAAB4cAAAAACy0F8sdAAGRlkyMDI0c3EAfgAHc3EAfgAKAAAAAAAAAAF0AAJNMXNyABNqYXZhLnV0aWwuQXJyYXlMaXN0eIHSHZnHYZ0DAAFJAARzaXpleHAAAAAAdwQAAAAAeHNxAH4AB3NxAH4ACgAAAACy0F5ldAABQXBzcQB+AAdzcQB+AAoAAAAAstBfk3QABU1fTTAzdXIAKVtMa2QuYm9zLmRhdGFlbnRpdHkuZW50aXR5LkR5bmFtaWNPYmplY3Q72f8ctFmcsrkCAAB4cAAAAAFzcgAma2QuYm9zLmRhdGFlbnRpdHkuZW50aXR5LkR5bmFtaWNPYmplY3QAAAAAAAAAAQIAA0wABXN0YXRldAAqTGtkL2Jvcy9kYXRhZW50aXR5L2VudGl0eS9EYXRhRW50aXR5U3RhdGU7TAAEdHlwZXQAPExrZC9ib3MvZGF0YWVudGl0eS9tZXRhZGF0YS9keW5hbWljb2JqZWN0L0R5bmFtaWNPYmplY3RUeXBlO0wABnZhbHVlc3EAfgAFeHBzcgAoa2QuYm9zLmRhdGFlbnRpdHkuZW50aXR5LkRhdGFFbnRpdHlTdGF0ZQAAAAAAAAABAgADWgAMaW5pdGlhbGl6aW5nTAAFZGlydHlxAH4AA0wAC2VudHJ5UGFnaW5ncQB+AAV4cABzcQB+ABEAAAAFdwQAAAAFc3IAPmtkLmJvcy5kYXRhZW50aXR5Lm1ldGFkYXRhLmR5bmFtaWNvYmplY3QuRHluYW1pY1NpbXBsZVByb3BlcnR5tX2WBK6MZ0ACAAFMAAxkZWZhdWx0VmFsdWV0ABJMamF2YS9sYW5nL09iamVjdDt4cgA4a2QuYm9zLmRhdGFlbnRpdHkubWV0YWRhdGEuZHluYW1pY29iamVjdC5EeW5hbWljUHJvcGVydHkAAAAAAAAAAQIABUkAB29yZGluYWxMAAtkaXNwbGF5TmFtZXQAJ0xrZC9ib3MvZGF0YWVudGl0eS9lbnRpdHkvTG9jYWxlU3RyaW5nO0wABG5hbWVxAH4AAUwABnBhcmVudHQALExrZC9ib3MvZGF0YWVudGl0eS9tZXRhZGF0YS9JRGF0YUVudGl0eVR5cGU7TAAMcHJvcGVydHlUeXBldAARTGphdmEvbGFuZy9DbGFzczt4cAAAAABwdAACaWRzcgA6a2QuYm9zLmRhdGFlbnRpdHkubWV0YWRhdGEuZHluYW1pY29iamVjdC5EeW5hbWljT2JqZWN0VHlwZQAAAAAAAAABAgAETAALZGlzcGxheU5hbWVxAH4AJUwABG5hbWVxAH4AAUwABnBhcmVudHEAfgAmTAAKcHJvcGVydGllc3QAPUxrZC9ib3MvZGF0YWVudGl0eS9tZXRhZGF0YS9jbHIvRGF0YUVudGl0eVByb3BlcnR5Q29sbGVjdGlvbjt4cHB0ABBiY21fcmVwb3J0ZW50aXR5cHNyADtrZC5ib3MuZGF0YWVudGl0eS5tZXRhZGF0YS5jbHIuRGF0YUVudGl0eVByb3BlcnR5Q29sbGVjdGlvbgAAAAAAAAABAgAAeHEAfgARAAAABncEAAAABnEAfgAoc3EAfgAiAAAAAXB0AAxyZXBvcnRzdGF0dXNxAH4ALHZyABBqYXZhLmxhbmcuU3RyaW5noPCkOHo7s0ICAAB4cHBzcQB+ACIAAAACcHQAC3RlbXBsYXRlLmlkcQB+ACx2cQB+AApwc3EAfgAiAAAAA3B0AA90ZW1wbGF0ZS5udW1iZXJxAH4ALHEAfgAzcHNxAH4AIgAAAARwdAANZW50aXR5Lm51bWJlcnEAfgAscQB+ADNwc3EAfgAiAAAABXB0AA9jdXJyZW5jeS5udW1iZXJxAH4ALHEAfgAzcHhxAH4ANnBxAH4AMHEAfgA0cQB+ADdxAH4AOXhzcgARamF2YS51dGlsLkhhc2hNYXAFB9rBwxZg0QMAAkYACmxvYWRGYWN0b3JJAAl0aHJlc2hvbGR4cD9AAAAAAAAAdwgAAAAQAAAAAHhxAH4ALHNyABdqYXZhLnV0aWwuTGlua2VkSGFzaE1hcDTATlwQbMD7AgABWgALYWNjZXNzT3JkZXJ4cQB+AD0/QAAAAAAADHcIAAAAEAAAAAZxAH4AKXNxAH4ACgAAAAAAAAAAcQB+ADF0AAFBcQB+ADVzcQB+AAoAAAAAAADo7nEAfgA4dAADVDAzcQB+ADpxAH4AFXEAfgA8dAADQ05ZeABzcQB+AAdzcQB+AAoAAAAAstBeyXQAA0FDVHNxAH4AEQAAAAB3BAAAAAB4cHNxAH4APT9AAAAAAAABdwgAAAABAAAAAHg=";

    /**
     * Two runs of the merge task: org A with an unmade report, then org C with a committed one.
     */
    @Test
    void mergeSumRunsTheTemplateSavedByDimensionForTheOrganisationAndSkipsACommittedReport() throws Exception {
        // The merge context is passed under executeContext as serialized text.
        String out = run("task", "kd.fi.bcm.formplugin.report.merge.ReportMergeTask", "{\"executeContext\":\"" + MERGE_A + "\"}");
        // One loop runs, merging template T03.
        assertTrue(out.contains("开始进行第1/1次循环，合并汇总模板“T03”。"), out);
        // The feedback lists T03 as merged for org A.
        assertTrue(out.contains("feedback:{\"successTmp\":[\"T03\"],\"orgName\":\"OrgA\",\"isContainNotMergeMember\":false,\"success\":true,\"orgNumber\":\"A\"}"), out);
        // A takes its child A1's cells of T03's area, and its report record of T03 is made and set to weaving
        String cell = "\"Scenario\":\"ACT\",\"Year\":\"FY2024\",\"Period\":\"M_M03\",\"Entity\":\"A\",\"Process\":\"ERpt\",\"Currency\":\"CNY\",\"AuditTrail\":\"EntityInput\"";
        // A takes A01 = 70 from its child A1.
        assertTrue(out.contains(cell + ",\"Account\":\"A01\",\"FMONEY\":70}"), out);
        // A takes A02 = 30 from its child A1.
        assertTrue(out.contains(cell + ",\"Account\":\"A02\",\"FMONEY\":30}"), out);
        // A's report record of template 59630 for period 3000000403 is updated to status B; [^}]*
        // keeps these fields inside one record.
        assertTrue(out.matches(".*store:updatebcm_reportentity\\{[^}]*\"reportstatus\":\"B\",[^}]*\"template\":59630,\"model\":1,[^}]*"
                + "\"period\":3000000403,\"currency\":3000001601,\"entity\":3000000101,.*"), out);
        // org C's chosen report of M_M02 is committed: its template is skipped and merges nothing
        String committed = run("task", "kd.fi.bcm.formplugin.report.merge.ReportMergeTask", "{\"executeContext\":\"" + MERGE_C_COMMITTED + "\"}");
        // MERGE_C_COMMITTED is declared later in the class, which a static field allows in a
        // method body; C's merge fails with T01 listed and no merged template.
        assertTrue(committed.contains("feedback:{\"number\":[\"T01\"],\"successTmp\":[],\"orgName\":\"OrgC\",\"isContainNotMergeMember\":false,\"success\":false"), committed);
        // Nothing at all is stored for the committed report.
        assertFalse(committed.contains("store:"), committed);
    }

    /** Merge-sum context of org C, FY2024 M_M02, with the report list's chosen report 9403 (T01, committed). */
    private static final String MERGE_C_COMMITTED = "rO0ABXNyADBrZC5maS5iY20uYnVzaW5lc3MuYWxsaW5vbmUubW9kZWwuRXhlY3V0ZUNvbnRleHQAAAAAAAAAAQIAGloAFWNvbnRhaW5Ob3RNZXJnZU1lbWJlcloAA2NzbFoACGVudHJ5Q3R4WgAHZnJvbVJwdFoABWlzQ3NsWgAKa2VlcEVudGl0eVoACG1lcmdlU3VtSgAKcHJvZ3Jlc3NJZFoACnNpbmdsZUNhbGNaAAlza2lwQ2hlY2taAApza2lwRWNSdWxlWgALc2tpcEludkVsaW1aAApza2lwUGNSdWxlSgAGdXNlcklkTAAIY3Z0U2NvcGV0ABJMamF2YS9sYW5nL1N0cmluZztMAAJmeXQAJUxrZC9maS9iY20vYnVzaW5lc3MvbW9kZWwvU2ltcGxlSXRlbTtMAAVtb2RlbHEAfgACTAAIbm93UGF0aHN0ABBMamF2YS91dGlsL0xpc3Q7TAADb3JncQB+AAJMABBwY0N1cnJlbmN5TnVtYmVycQB+AAFMAAZwZXJpb2RxAH4AAlsAB3JlcG9ydHN0AClbTGtkL2Jvcy9kYXRhZW50aXR5L2VudGl0eS9EeW5hbWljT2JqZWN0O0wACHNjZW5hcmlvcQB+AAJMAAd0ZW1waWRzcQB+AANMAA50ZW1wbGF0ZU51bWJlcnEAfgABTAAIdG1wc2NvcGV0AA9MamF2YS91dGlsL01hcDt4cAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAFwc3IAI2tkLmZpLmJjbS5idXNpbmVzcy5tb2RlbC5TaW1wbGVJdGVtAAAAAAAAAAECAAJMAAJpZHQAEExqYXZhL2xhbmcvTG9uZztMAAZudW1iZXJxAH4AAXhwc3IADmphdmEubGFuZy5Mb25nO4vkkMyPI98CAAFKAAV2YWx1ZXhyABBqYXZhLmxhbmcuTnVtYmVyhqyVHQuU4IsCAAB4cAAAAACy0F8sdAAGRlkyMDI0c3EAfgAHc3EAfgAKAAAAAAAAAAF0AAJNMXNyABNqYXZhLnV0aWwuQXJyYXlMaXN0eIHSHZnHYZ0DAAFJAARzaXpleHAAAAAAdwQAAAAAeHNxAH4AB3NxAH4ACgAAAACy0F5odAABQ3BzcQB+AAdzcQB+AAoAAAAAstBfknQABU1fTTAydXIAKVtMa2QuYm9zLmRhdGFlbnRpdHkuZW50aXR5LkR5bmFtaWNPYmplY3Q72f8ctFmcsrkCAAB4cAAAAAFzcgAma2QuYm9zLmRhdGFlbnRpdHkuZW50aXR5LkR5bmFtaWNPYmplY3QAAAAAAAAAAQIAA0wABXN0YXRldAAqTGtkL2Jvcy9kYXRhZW50aXR5L2VudGl0eS9EYXRhRW50aXR5U3RhdGU7TAAEdHlwZXQAPExrZC9ib3MvZGF0YWVudGl0eS9tZXRhZGF0YS9keW5hbWljb2JqZWN0L0R5bmFtaWNPYmplY3RUeXBlO0wABnZhbHVlc3EAfgAFeHBzcgAoa2QuYm9zLmRhdGFlbnRpdHkuZW50aXR5LkRhdGFFbnRpdHlTdGF0ZQAAAAAAAAABAgADWgAMaW5pdGlhbGl6aW5nTAAFZGlydHlxAH4AA0wAC2VudHJ5UGFnaW5ncQB+AAV4cABzcQB+ABEAAAAAdwQAAAAAeHNyABFqYXZhLnV0aWwuSGFzaE1hcAUH2sHDFmDRAwACRgAKbG9hZEZhY3RvckkACXRocmVzaG9sZHhwP0AAAAAAAAB3CAAAABAAAAAAeHNyADprZC5ib3MuZGF0YWVudGl0eS5tZXRhZGF0YS5keW5hbWljb2JqZWN0LkR5bmFtaWNPYmplY3RUeXBlAAAAAAAAAAECAARMAAtkaXNwbGF5TmFtZXQAJ0xrZC9ib3MvZGF0YWVudGl0eS9lbnRpdHkvTG9jYWxlU3RyaW5nO0wABG5hbWVxAH4AAUwABnBhcmVudHQALExrZC9ib3MvZGF0YWVudGl0eS9tZXRhZGF0YS9JRGF0YUVudGl0eVR5cGU7TAAKcHJvcGVydGllc3QAPUxrZC9ib3MvZGF0YWVudGl0eS9tZXRhZGF0YS9jbHIvRGF0YUVudGl0eVByb3BlcnR5Q29sbGVjdGlvbjt4cHB0ABBiY21fcmVwb3J0ZW50aXR5cHNyADtrZC5ib3MuZGF0YWVudGl0eS5tZXRhZGF0YS5jbHIuRGF0YUVudGl0eVByb3BlcnR5Q29sbGVjdGlvbgAAAAAAAAABAgAAeHEAfgARAAAABncEAAAABnNyAD5rZC5ib3MuZGF0YWVudGl0eS5tZXRhZGF0YS5keW5hbWljb2JqZWN0LkR5bmFtaWNTaW1wbGVQcm9wZXJ0ebV9lgSujGdAAgABTAAMZGVmYXVsdFZhbHVldAASTGphdmEvbGFuZy9PYmplY3Q7eHIAOGtkLmJvcy5kYXRhZW50aXR5Lm1ldGFkYXRhLmR5bmFtaWNvYmplY3QuRHluYW1pY1Byb3BlcnR5AAAAAAAAAAECAAVJAAdvcmRpbmFsTAALZGlzcGxheU5hbWVxAH4AJUwABG5hbWVxAH4AAUwABnBhcmVudHEAfgAmTAAMcHJvcGVydHlUeXBldAARTGphdmEvbGFuZy9DbGFzczt4cAAAAABwdAACaWRxAH4AKHZxAH4ACnBzcQB+ACwAAAABcHQADHJlcG9ydHN0YXR1c3EAfgAodnIAEGphdmEubGFuZy5TdHJpbmeg8KQ4ejuzQgIAAHhwcHNxAH4ALAAAAAJwdAALdGVtcGxhdGUuaWRxAH4AKHEAfgAycHNxAH4ALAAAAANwdAAPdGVtcGxhdGUubnVtYmVycQB+AChxAH4ANnBzcQB+ACwAAAAEcHQADWVudGl0eS5udW1iZXJxAH4AKHEAfgA2cHNxAH4ALAAAAAVwdAAPY3VycmVuY3kubnVtYmVycQB+AChxAH4ANnB4c3IAF2phdmEudXRpbC5MaW5rZWRIYXNoTWFwNMBOXBBswPsCAAFaAAthY2Nlc3NPcmRlcnhxAH4AIj9AAAAAAAAMdwgAAAAQAAAABnEAfgAxc3EAfgAKAAAAAAAAJLtxAH4ANHQAAURxAH4AOHNxAH4ACgAAAAAAAOjQcQB+ADp0AANUMDFxAH4APHQAAUNxAH4APnQAA0NOWXgAc3EAfgAHc3EAfgAKAAAAALLQXsl0AANBQ1RzcQB+ABEAAAAAdwQAAAAAeHBzcQB+ACI/QAAAAAAAAHcIAAAAEAAAAAB4";

    /**
     * Runs 0 and 2 of J3-16 trace B's cells for January and for February.
     */
    @Test
    void worksheetTraceShowsTheCubeValuesAndKeepsThePresetScheme() throws Exception {
        // the trace that B's report page opens on its cells A01 and A02, each with its members and value
        String out = job("J3-16", 0);
        // The trace receives the selected cells as dimension maps, with A01 for B first.
        assertTrue(out.contains("\"selectDimCell\":[{\"Account\":\"A01\",\"Entity\":\"B\""), out);
        // the preset scheme expands each process into its children
        assertTrue(out.contains("store:insertbcm_datatracescheme{\"id\":3000092429,\"number\":\"preScheme\",\"name\":\"预置方案\","
                + "\"seqnum\":0,\"isdefault\":false,\"entryentity\":[{\"id\":3000092430,\"expandpath\":\"CCTotal,EIRpt\",\"isfinal\":false,\"seq\":1,\"process\":3000001600},"
                + "{\"id\":3000092431,\"expandpath\":\"Rpt,ERpt\",\"isfinal\":false,\"seq\":2,\"process\":3000001601}],\"description\":\"\",\"visiblescope\":\"\",\"model\":1}"), out);
        // the refresh empties the values and reads them again: January's alone
        assertTrue(out.contains("[bcm_linkdata]clientcallspreadap.updataValue:[[{\"r\":3,\"v\":null,\"c\":1},{\"r\":4,\"v\":null,\"c\":1}]]"
                + "[bcm_linkdata]clientcallspreadap.updataValue:[[{\"r\":3,\"v\":120,\"c\":1},{\"r\":4,\"v\":80,\"c\":1}]]"), out);
        // Deleting the preset scheme is refused.
        assertTrue(out.contains("==child:bcm_linkdata:click:btn_delscheme[bcm_linkdata]tip:预置方案不能删除。"), out);
        // B's February cells (130/90) stay out of that January trace; the trace opened on February shows them alone
        String feb = job("J3-16", 2);
        // Only the last values shown count, so any January showing earlier in the same output is
        // ignored.
        assertEquals("{\"r\":3,\"v\":130,\"c\":1},{\"r\":4,\"v\":90,\"c\":1}", lastTraceValues(feb), feb);
    }

    /** The values that the trace page showed last. */
    private static String lastTraceValues(String out) {
        // The values sit inside the double brackets after this prefix.
        String call = "[bcm_linkdata]clientcallspreadap.updataValue:[[";
        // The search finds the last update whose first cell is row 3, the first value row; the
        // output must hold such an update.
        int at = out.lastIndexOf(call + "{\"r\":3,\"v\":");
        // The slice runs from just after the prefix to the next ]], so it holds the cell list
        // alone, e.g. {"r":3,"v":130,"c":1},{"r":4,"v":90,"c":1}.
        return out.substring(at + call.length(), out.indexOf("]]", at));
    }

    /** The entity postman of organisation C with template T01 (FY2024 M_M02), serialized as the joint query hands it on. */
    private static final String POSTMAN_C = "rO0ABXNyADlrZC5maS5iY20uZm9ybXBsdWdpbi5yZXBvcnQucG9zdG1hbi5SZXBvcnRQb3N0bWFuQnlFbnRpdHkAAAAAAAAAAQIAAkwADGJhc2VFbnRpdHlQS3QAEkxqYXZhL2xhbmcvT2JqZWN0O0wACGVudGl0eVBLcQB+AAF4cgA5a2QuZmkuYmNtLmZvcm1wbHVnaW4ucmVwb3J0LnBvc3RtYW4uQWJzdHJhY3RSZXBvcnRQb3N0bWFuAAAAAAAAAAECAAhMAApjdXJyZW5jeVBLcQB+AAFMAAdtb2RlbFBLcQB+AAFMAAVwYWlyc3QAEExqYXZhL3V0aWwvTGlzdDtMAAhwZXJpb2RQS3EAfgABTAANcmVwb3J0TGlzdElkc3EAfgADTAAKc2NlbmFyaW9QS3EAfgABTAAJdmVyc2lvblBLcQB+AAFMAAZ5ZWFyUEtxAH4AAXhwc3IADmphdmEubGFuZy5Mb25nO4vkkMyPI98CAAFKAAV2YWx1ZXhyABBqYXZhLmxhbmcuTnVtYmVyhqyVHQuU4IsCAAB4cAAAAACy0GRBc3EAfgAFAAAAAAAAAAFzcgATamF2YS51dGlsLkFycmF5TGlzdHiB0h2Zx2GdAwABSQAEc2l6ZXhwAAAAAXcEAAAAAXNyABVrZC5maS5iY20uY29tbW9uLlBhaXIAAAAAAAAAAQIAAkwAAnAxcQB+AAFMAAJwMnEAfgABeHBzcQB+AAUAAAAAAADo0HNxAH4ABQAAAAAAACS5eHNxAH4ABQAAAACy0F+Sc3EAfgAJAAAAAHcEAAAAAHhzcQB+AAUAAAAAstBeyXBzcQB+AAUAAAAAstBfLHBzcQB+AAUAAAAAstBeaA==";

    /**
     * The second run of J3-16 edits scheme TS01 and saves it twice.
     */
    @Test
    void traceSchemeEditorSavesTheEditedTreeAndRefusesTheNumberOfAnotherScheme() throws Exception {
        // the editor that the trace opens on its scheme TS01
        String out = job("J3-16", 1);
        // The editor opens modally on scheme 92501 with model 1.
        assertTrue(out.contains("\"formId\":\"bcm_datatraceschemeedit\",\"showType\":\"Modal\",\"params\":{\"KEY_MODEL_ID\":1,\"bcm_datatracescheme\":\"92501\"}"), out);
        // Saving under another scheme's number is refused.
        assertTrue(out.contains("[bcm_datatraceschemeedit]error:当前体系下已存在相同编码的方案，请更换编码。"), out);
        // The refused save stores nothing, so exactly one update appears.
        assertEquals(1, out.split("store:updatebcm_datatracescheme").length - 1, out);
        // the saved scheme holds the tree as edited: CCTotal's expand path, ERpt final
        assertTrue(out.contains("store:updatebcm_datatracescheme{\"id\":92501,\"model\":1,\"number\":\"TS03\""), out);
        // The first row keeps expand path Rpt,ERpt and is not final.
        assertTrue(out.contains("\"expandpath\":\"Rpt,ERpt\",\"isfinal\":false,\"seq\":1,\"process\":3000001601}"), out);
        // The third row, process 3000001603, is saved as final.
        assertTrue(out.contains("\"isfinal\":true,\"seq\":3,\"process\":3000001603}"), out);
    }

    /**
     * The host is opened with only the model and the postman, with no steps.
     */
    @Test
    void unrefreshedReportHostOpensATabPerReportOfThePostman() throws Exception {
        // With no steps, the output holds only what the host does on opening.
        String out = run("form", "bcm_unrefreshreport", "kd.fi.bcm.formplugin.report.multi.SwitchUnRefreshReportPlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=\"1\"", "--param", "reportpostman=\"" + POSTMAN_C + "\"");
        // The tab key joins the org id, the template id and a last number that may be negative,
        // separated by | (escaped in the regex); the tab is named after the sheet.
        assertTrue(out.matches(".*controltabap:\\{\"key\":\"tabap\",\"name\":\"tabap\",\"grow\":0,\"items\":\\[\\{\"key\":\"3000000104\\|59600\\|-?[0-9]+\",\"name\":\"Balancesheet\".*"), out);
        // The same key is the active tab directly before the final marker.
        assertTrue(out.matches(".*tabapactivetab:3000000104\\|59600\\|-?[0-9]+==final.*"), out);
    }

    /**
     * The second run of J3-02 opens the task form from the list's add and saves a new task.
     */
    @Test
    void taskFormRefillsTheTemplatesOfTheSchemeWithTheirCycleTables() throws Exception {
        // the task form that the list's add opens fills the scheme's templates and stores the new task in the list's model
        String out = job("J3-02", 1);
        // On loading, the task form shows reportdocrule and sets the report data type to ,1,3,.
        assertTrue(out.contains("[bcm_reporting_task]show:reportdocrule[bcm_reporting_task]valuereportdatatype:\",1,3,\""), out);
        // The scheme's two templates fill the entry rows; only the first has a cycle table.
        assertTrue(out.contains("store:insertbcm_reporting_task{\"id\":3000092402,\"reportentry\":[{\"id\":3000092403,\"seq\":1,\"cycletable\":\"Monthlyset\","
                + "\"basedatafield\":59600},{\"id\":3000092404,\"seq\":2,\"basedatafield\":59640}],\"number\":\"TK04\""), out);
        // The task is stored under model 1, scheme 9101 and the scenario.
        assertTrue(out.contains("\"model\":1,\"scheme\":9101,\"scenario\":3000000201}"), out);
    }

    /**
     * The fifth run of J3-01 submits the web scheme twice.
     */
    @Test
    void webSchemeSubmitsOnlyWithoutDuplicateOrganisationCodes() throws Exception {
        // The run submits the web scheme once with duplicate codes and again without them.
        String out = job("J3-01", 4);
        // The first submit is refused because row 2 repeats an organisation code, and the
        // operation is cancelled.
        assertTrue(out.contains("==child:bcm_regrscheme_web:op:submit[bcm_regrscheme_web]error:组织映射数据的久其组织编码有重复，请检查第2行数据。"
                + "[bcm_regrscheme_web]operationsubmit:cancelled"), out);
        // The next submit is done for record 9102.
        assertTrue(out.contains("operationsubmit:done[9102]"), out);
        // Scheme 9102 is stored with type 2 and status 1.
        assertTrue(out.contains("store:updatebcm_regrscheme{\"id\":9102,\"model\":1,\"number\":\"RS02\",\"name\":\"Webfiling\",\"jqtype\":\"2\",\"status\":\"1\""), out);
    }

    /** Float values Cash, Marketing and A08 pasted into rows 3-5 of column 0, serialized as the report hands them on. */
    private static final String PASTED = "rO0ABXNyABNqYXZhLnV0aWwuQXJyYXlMaXN0eIHSHZnHYZ0DAAFJAARzaXpleHAAAAADdwQAAAADc3IAF2phdmEudXRpbC5MaW5rZWRIYXNoTWFwNMBOXBBswPsCAAFaAAthY2Nlc3NPcmRlcnhyABFqYXZhLnV0aWwuSGFzaE1hcAUH2sHDFmDRAwACRgAKbG9hZEZhY3RvckkACXRocmVzaG9sZHhwP0AAAAAAAAx3CAAAABAAAAADdAABcnNyABFqYXZhLmxhbmcuSW50ZWdlchLioKT3gYc4AgABSQAFdmFsdWV4cgAQamF2YS5sYW5nLk51bWJlcoaslR0LlOCLAgAAeHAAAAADdAABY3NxAH4ABgAAAAB0AAF2dAAEQ2FzaHgAc3EAfgACP0AAAAAAAAx3CAAAABAAAAADcQB+AAVzcQB+AAYAAAAEcQB+AAlxAH4ACnEAfgALdAAJTWFya2V0aW5neABzcQB+AAI/QAAAAAAADHcIAAAAEAAAAANxAH4ABXNxAH4ABgAAAAVxAH4ACXEAfgAKcQB+AAt0AANBMDh4AHg=";

    /** The float line of the Account dimension that adds direct children to PL, serialized. */
    private static final String PL_LINE = "rO0ABXNyAENrZC5maS5iY20uc3ByZWFkLmRvbWFpbi52aWV3LmJ1aWxkZXIuZHluYW1pYy5CYXNlUG9pbnRJbm5lckxpbmVJbmZvAAAAAAAAAAECAApaAAdmbG9hdGVkWgAGaXNoaWRlSQAGb2Zmc2V0WgADc2VxTAAPYWRkUG9zaXRpb25FbnVtdAAsTGtkL2ZpL2JjbS9jb21tb24vZW51bXMvTWVtYkFkZFBvc2l0aW9uRW51bTtMAAliYXNlUG9pbnR0ADxMa2QvZmkvYmNtL3NwcmVhZC9kb21haW4vdmlldy9idWlsZGVyL2R5bmFtaWMvQmFzZVBvaW50SW5mbztMAAlkaW1lbnNpb250ACJMa2QvZmkvYmNtL3NwcmVhZC9tb2RlbC9EaW1lbnNpb247TAAOZHluYU1lbWJTY29wZXN0ABBMamF2YS91dGlsL0xpc3Q7TAALbWVtYmVyQWRkT2Z0ACJMa2QvZmkvYmNtL3NwcmVhZC9tb2RlbC9EaW1NZW1iZXI7TAAKbnVtYmVyZnJvbXQAEkxqYXZhL2xhbmcvU3RyaW5nO3hwAQAAAAAAAH5yACprZC5maS5iY20uY29tbW9uLmVudW1zLk1lbWJBZGRQb3NpdGlvbkVudW0AAAAAAAAAABIAAHhyAA5qYXZhLmxhbmcuRW51bQAAAAAAAAAAEgAAeHB0AAtEaXJlY3RDaGlsZHBzcgAga2QuZmkuYmNtLnNwcmVhZC5tb2RlbC5EaW1lbnNpb24AAAAAAAAAAQIABUwAAmlkdAAQTGphdmEvbGFuZy9Mb25nO0wAEm1lbWJlckVudGl0eU51bWJlcnEAfgAGTAAHbWVtYmVyc3EAfgAETAAEbmFtZXEAfgAGTAAGbnVtYmVycQB+AAZ4cHB0ABViY21fYWNjb3VudG1lbWJlcnRyZWVzcgATamF2YS51dGlsLkFycmF5TGlzdHiB0h2Zx2GdAwABSQAEc2l6ZXhwAAAAAHcEAAAAAHh0AAdBY2NvdW50cQB+ABJzcQB+ABAAAAAAdwQAAAAAeHNyACBrZC5maS5iY20uc3ByZWFkLm1vZGVsLkRpbU1lbWJlcgAAAAAAAAABAgAIWgAEdGVtcEwACWRpbWVuc2lvbnQAI0xrZC9maS9iY20vc3ByZWFkL21vZGVsL0lEaW1lbnNpb247TAACaWRxAH4ADUwABG5hbWVxAH4ABkwABm51bWJlcnEAfgAGTAAJb3JpTnVtYmVycQB+AAZMAAlwYXJTb25OdW1xAH4ABkwACnNpbXBsZU5hbWVxAH4ABnhwAHEAfgAOcHQAD1Byb2ZpdCBhbmQgbG9zc3QAAlBMcQB+ABhwcQB+ABdw";

    /** An empty member scope, serialized. */
    private static final String NO_SCOPE = "rO0ABXNyABFqYXZhLnV0aWwuSGFzaE1hcAUH2sHDFmDRAwACRgAKbG9hZEZhY3RvckkACXRocmVzaG9sZHhwP0AAAAAAAAB3CAAAABAAAAAAeA==";

    /**
     * The dialog runs twice on row 0: deal 2 with save, then deal 1 with save.
     */
    @Test
    void pasteDialogNumbersTheUnknownValueAndSavesItUnderTheLinesMember() throws Exception {
        // The params give the dimension, its member entity, the pasted values, an empty scope, an
        // empty result map and the PL line.
        String out = run("form", "bcm_pastefloat", "kd.fi.bcm.formplugin.report.floatreport.PasteFloatplugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=1", "--param", "dinemsionumber=Account", "--param", "dinemsionrntity=bcm_accountmembertree",
                "--param", "value=\"" + PASTED + "\"", "--param", "isDirectHoriz=false", "--param", "scope=\"" + NO_SCOPE + "\"",
                "--param", "result=\"{}\"", "--param", "innerinfo=\"" + PL_LINE + "\"",
                "set:deal[0]=2", "click:btn_save", "set:deal[0]=1", "click:btn_save");
        // Cash and A08 are members already: only Marketing gets a row, numbered by the code rule
        assertTrue(out.contains("entryentity:1rows[0]{\"id\":0,\"seq\":1,\"name\":\"Marketing\",\"number\":\"PL001\""), out);
        // matching an existing member needs the member
        assertTrue(out.contains("==click:btn_save[bcm_pastefloat]tip:请选择已有成员。"), out);
        // a new member goes under PL (the line adds direct children), is logged and returns with A08 (under PL too)
        assertTrue(out.contains("store:insertbcm_accountmembertree{\"id\":3000092403,\"number\":\"PL001\",\"name\":\"Marketing\""), out);
        // The new member is added under parent 1502 with the add text for adding a child.
        assertTrue(out.contains("\"member\":3000092402,\"parent\":1502,\"addtext\":\"baritemaddsub\""), out);
        // A modify log records the new member in dimension 15 of model 1.
        assertTrue(out.contains("store:insertbcm_dimensionmodifylog{\"id\":3000092405,\"model\":1,\"dimension\":15,\"memberid\":3000092403"), out);
        // The new member comes back on row key 4.
        assertTrue(out.contains("\"primaryKeyValue\":3000092403,\"rowKey\":4,"), out);
        // 1517 comes back on row key 5.
        assertTrue(out.contains("\"primaryKeyValue\":1517,\"rowKey\":5,"), out);
        // 1510 (A01, Cash) does not come back as a pasted result.
        assertFalse(out.contains("\"primaryKeyValue\":1510"), out);
    }

    /**
     * The stored row moves account 1510 to another model for this run only.
     */
    @Test
    void pasteDialogOffersAValueThatIsAMemberOnlyInAnotherModelInItsPastedPlace() throws Exception {
        // Account 1510 (A01, Cash) is stored in model 5601, so model 1 no longer has it and the
        // dialog offers Cash as new.
        String out = run("form", "bcm_pastefloat", "kd.fi.bcm.formplugin.report.floatreport.PasteFloatplugin", "--app", "cm",
                "--stored", "bcm_accountmembertree={\"id\":1510,\"model\":5601,\"dimension\":59001,\"number\":\"A01\",\"name\":\"Cash\",\"parent\":59003}",
                "--param", "KEY_MODEL_ID=1", "--param", "dinemsionumber=Account", "--param", "dinemsionrntity=bcm_accountmembertree",
                "--param", "value=\"" + PASTED + "\"", "--param", "isDirectHoriz=false", "--param", "scope=\"" + NO_SCOPE + "\"",
                "--param", "result=\"{}\"", "--param", "innerinfo=\"" + PL_LINE + "\"");
        // Cash is an account of model AIM only: model M1's dialog offers it as new, first, as it was pasted before Marketing
        assertTrue(out.contains("entryentity:2rows[0]{\"id\":0,\"seq\":1,\"name\":\"Cash\",\"number\":\"PL001\""), out);
    }

    /**
     * Two service calls: the add-in's business types, then its type models.
     */
    @Test
    void excelAddInOffersTheModelsBusinessTypesLessThoseItsProcessTreeRulesOut() throws Exception {
        // Types come back as pairs: p1 holds the text map and p2 the stored value.
        String out = run("service", "kd.fi.bcm.formplugin.excel.action.ExcelAdjustOffsetAction", "getBussinessType", "[1]");
        // CM005 shows RADJ under the model's own name, first; EADJ is configured hidden: neither comes again from the
        // enum, whose types follow with their text and the value an entry stores
        int configured = out.indexOf("\"p1\":{\"zh_CN\":\"集团报表调整\"},\"p2\":\"RADJ\"");
        // The configured type must exist and come before the own-level adjustment, so it is listed
        // first.
        assertTrue(configured >= 0 && configured < out.indexOf("\"p1\":{\"zh_CN\":\"本级调整\"},\"p2\":\"ADJUSTSELFLEVEL\""), out);
        // The hidden type's text and the plain report-adjustment text are absent.
        assertFalse(out.contains("折算后调整") || out.contains("\"p1\":{\"zh_CN\":\"报表调整\"}"), out);
        // always left out: report adjustment of the own level, cross-level and proportional adjustment
        assertFalse(out.contains("本级报表调整") || out.contains("跨级调整") || out.contains("比例调整"), out);
        // the model has no process member EJE with children: the five elimination types go, the consolidation-level one stays
        assertFalse(out.contains("往来抵销") || out.contains("交易抵销") || out.contains("权益抵销"), out);
        // The consolidation-level elimination stays, with value ADJUSTOFFSETLEVEL.
        assertTrue(out.contains("{\"p1\":{\"zh_CN\":\"合并层抵销\"},\"p2\":\"ADJUSTOFFSETLEVEL\"}"), out);
        // the add-in's type models: each offered type with its process member
        String models = run("service", "kd.fi.bcm.formplugin.excel.ExcelSerivce", "getBussinessTypeModels", "[{\"modelId\":1}]");
        // Each type model pairs its text, its process number and its type: RADJ with RAdj.
        assertTrue(models.contains("{\"describe\":\"集团报表调整\",\"procNumber\":\"RAdj\",\"type\":\"RADJ\"}"), models);
        // ADJUSTOFFSETLEVEL pairs with process EJE.
        assertTrue(models.contains("{\"describe\":\"合并层抵销\",\"procNumber\":\"EJE\",\"type\":\"ADJUSTOFFSETLEVEL\"}"), models);
    }

    /**
     * Three saves of one entry: with an unknown account, as a new entry, and as a submitted one.
     */
    @Test
    void excelAddInSavesAnAdjustingEntryGivenByMemberNumbersAndRefusesAnUnknownOne() throws Exception {
        // The entry is carried in parentheses after the class name, and each variant is derived
        // from it by literal replacement.
        String action = "kd.fi.bcm.formplugin.excel.action.ExcelAdjustOffsetAction(" + ADJUST_ENTRY + ")";
        // A02 is replaced by A99, an account the model lacks.
        String refused = run("service", action.replace("\"A02\"", "\"A99\""), "upsertRptAdjustOffset", "[]");
        // The refusal names dimension Account and member A99.
        assertTrue(refused.contains("维度Account没有成员A99。"), refused);
        // Nothing is inserted for the refused entry.
        assertFalse(refused.contains("store:insertbcm_rptadjust"), refused);
        // The unchanged entry is saved as new, since its id is 0.
        String out = run("service", action, "upsertRptAdjustOffset", "[]");
        // The saved entry gets a new id and status 1.
        assertTrue(out.contains("store:insertbcm_rptadjust{\"id\":3000092402,\"status\":\"1\""), out);
        // the entry's org and currency go on each row, numbers become member ids, summoney = debit - credit
        assertTrue(out.contains("\"summoney\":100,\"adjust\":3000092402") && out.contains("\"currency\":3000001601,\"entity\":3000000102,\"account\":1510"), out);
        // Debit 0 and credit 100 give summoney -100 on account 1511, just as debit 100 and credit
        // 0 give 100 on 1510.
        assertTrue(out.contains("\"summoney\":-100,\"adjust\":3000092402") && out.contains("\"account\":1511"), out);
        // the reply is the entry as saved, its rows read back
        assertTrue(out.contains("\"adjustId\":3000092402") && out.contains("\"success\":true"), out);
        // an entry stored as submitted (XA-00) is not saved again
        String submitted = run("service", action.replace("\"id\":0,\"name\":\"Excel adjust\"", "\"id\":59700,\"name\":\"Excel adjust\""),
                "upsertRptAdjustOffset", "[]");
        // Replacing the entry's id 0 with 59700 points it at a stored entry; rows are untouched
        // because their ids are followed by account, and the save is refused as already submitted.
        assertTrue(submitted.contains("\"message\":\"分录已提交或审核，不能保存。\",\"success\":false"), submitted);
        // Neither an insert nor an update is stored.
        assertFalse(submitted.contains("store:insertbcm_rptadjust") || submitted.contains("store:updatebcm_rptadjust"), submitted);
    }

    /**
     * Values are keyed by members joined with | in crossDimensions order, so A01|ERpt|EntityInput
     * is Account A01, Process ERpt and AuditTrail EntityInput; the other dimensions come from the
     * ids.
     */
    private static final String ADDIN_REPORT = "{\"modelId\":1,\"templateId\":59600,\"entityId\":3000000104,\"scenarioId\":3000000201,\"yearId\":3000000300,\"periodId\":3000000401,\"currencyId\":3000001601,\"crossDimensions\":[\"Account\",\"Process\",\"AuditTrail\"],\"values\":{\"A01|ERpt|EntityInput\":55,\"A02|ERpt|EntityInput\":1}}";

    /**
     * The gateway first, then the add-in services one by one.
     */
    @Test
    void excelAddInGatewayRefusesWhatTheLicenceServiceRefusesAndBehindItOffersTheEnabledModelsAndTheChangedDimensions() throws Exception {
        // The gateway call wraps a method name and its param; the licence group check refuses user
        // 1 before any save.
        String refused = run("service", "kd.fi.bcm.formplugin.excel.ExcelPlugin", "doCustomService",
                "[{\"method\":\"saveReport\",\"param\":" + ADDIN_REPORT + "}]");
        // The refusal is the backData text with success false.
        assertTrue(refused.contains("\"backData\":\"用户1不在许可分组xhGroupId中。\",\"success\":false"), refused);
        // Nothing is stored.
        assertFalse(refused.contains("store:"), refused);
        // The add-in's own licence check answers no licence.
        String licence = run("service", "kd.fi.bcm.formplugin.excel.ExcelSerivce", "checkLicense", "[]");
        assertTrue(licence.contains("\"hasLicense\":false"), licence);

        // Only models of report type 1 are listed.
        String models = run("service", "kd.fi.bcm.formplugin.excel.ExcelSerivce", "getModelList", "[{\"reporttype\":\"1\"}]");
        // M1 is listed.
        assertTrue(models.contains("\"Number\":\"M1\""), models);
        // AIM is left out.
        assertFalse(models.contains("AIM"), models);
        // Only dimensions changed since modifyTime are returned.
        String dims = run("service", "kd.fi.bcm.formplugin.excel.ExcelSerivce", "getDimensionByModelId",
                "[{\"modelId\":1,\"modifyTime\":\"2024-02-01 00:00:00\"}]");
        // Process and AuditTrail are among the changed dimensions.
        assertTrue(dims.contains("\"number\":\"Process\"") && dims.contains("\"number\":\"AuditTrail\""), dims);
        // Entity is not among them.
        assertFalse(dims.contains("\"number\":\"Entity\""), dims);
    }

    /**
     * One save with a malformed key, then the full report.
     */
    @Test
    void excelAddInSavesReportCellsToTheCubeAndRefusesACellThatMissesACrossDimension() throws Exception {
        // The key loses its audit trail, leaving two members for three cross dimensions.
        String bad = run("service", "kd.fi.bcm.formplugin.excel.ExcelSerivce", "saveReport", "[" + ADDIN_REPORT.replace("A02|ERpt|EntityInput", "A02|ERpt") + "]");
        // The refusal names the cell A02|ERpt.
        assertTrue(bad.contains("单元格A02|ERpt的成员与交叉维度不符。"), bad);
        // Nothing is stored.
        assertFalse(bad.contains("store:"), bad);
        // The unchanged report is saved.
        String out = run("service", "kd.fi.bcm.formplugin.excel.ExcelSerivce", "saveReport", "[" + ADDIN_REPORT + "]");
        // A02 = 1 is written to cube M1 at C's members.
        assertTrue(out.contains("updateolap_cell{\"cube\":\"M1\",\"Scenario\":\"ACT\",\"Year\":\"FY2024\",\"Period\":\"M_M01\",\"Entity\":\"C\",\"Process\":\"ERpt\",\"Currency\":\"CNY\",\"AuditTrail\":\"EntityInput\",\"Account\":\"A02\",\"FMONEY\":1}"), out);
        // A01 = 55 is written too.
        assertTrue(out.contains("\"Account\":\"A01\",\"FMONEY\":55}"), out);
        // The reply gives report 9402 and a count of 2 cells.
        assertTrue(out.contains("\"reportId\":9402") && out.contains("\"count\":2"), out);
    }

    /**
     * One cell sent with Currency EC.
     */
    @Test
    void excelAddInSavesACellInCurrencyEcUnderTheOrgsOwnCurrency() throws Exception {
        // ModelId is a long literal, and the cell is given by dimension numbers.
        String out = run("service", "kd.fi.bcm.formplugin.excel.ExcelSerivce", "saveOlapData",
                "[{\"ModelId\":1L,\"DimsInfo\":{\"Entity\":\"C\",\"Scenario\":\"ACT\",\"Year\":\"FY2024\",\"Period\":\"M_M01\",\"Currency\":\"EC\","
                        + "\"Process\":\"ERpt\",\"AuditTrail\":\"EntityInput\",\"Account\":\"A01\"},\"Value\":77}]");
        // The cell is stored under C's CNY.
        assertTrue(out.contains("\"Entity\":\"C\",\"Process\":\"ERpt\",\"Currency\":\"CNY\",\"AuditTrail\":\"EntityInput\",\"Account\":\"A01\",\"FMONEY\":77}"), out);
        // EC itself is never written.
        assertFalse(out.contains("\"Currency\":\"EC\""), out);
    }

    /**
     * An empty template list asks for all templates.
     */
    @Test
    void excelAddInGivesTheCheckStatusOfEveryTemplateWhenNoTemplateIsListed() throws Exception {
        // Template ids are left empty in the request.
        String out = run("service", "kd.fi.bcm.formplugin.excel.ExcelSerivce", "getReportGjStatus",
                "[{\"modelId\":1,\"entityId\":3000000104,\"scenarioId\":3000000201,\"yearId\":3000000300,\"periodId\":3000000401,\"templateIds\":[]}]");
        // Both templates 59600 and 59640 come back with status 0.
        assertTrue(out.contains("\"59600\":0") && out.contains("\"59640\":0"), out);
    }

    /** Org C's import context of FY2024 M_M01 in CNY under the given scheme, the workbook at /J3/fill.xlsx, template T03 open to import. */
    private static String importContext(long scheme) {
        // Only the scheme id varies: it is written as a bare number between the page members and
        // the workbook path, and the last map gives template 59630 with A.
        return "[{\"@new\":[{\"@new\":[1,\"M1\"]},{\"@new\":[3000000104,\"C\"]},{\"@new\":[3000000201,\"ACT\"]},{\"@new\":[3000000300,\"FY2024\"]},"
                + "{\"@new\":[3000000401,\"M_M01\"]},{\"@new\":[3000001601,\"CNY\"]}," + scheme + ",\"/J3/fill.xlsx\",{\"59630\":\"A\"}],\"userId\":1}]";
    }

    /**
     * Scheme 9101 is tried first, then 9104.
     */
    @Test
    void workbookImportNeedsTheSheetsMappingAndSavesTheMappedCellsToTheCube() throws Exception {
        // Both imports go to the import handler's importRpt.
        String handler = "kd.fi.bcm.formplugin.report.excelrptimport.ExcelRptImportHandler";
        // --file binds the path in the context to the example workbook.
        String refused = run("service", handler, "importRpt", importContext(9101), "--file", "/J3/fill.xlsx=example/J3-fill.xlsx");
        // Scheme 9101 has no sheet mapping that fits, so the import is refused.
        assertTrue(refused.contains("error:没有符合要求的表格映射。"), refused);
        // No cube cell is written.
        assertFalse(refused.contains("olap_cell"), refused);
        // Scheme 9104 maps sheet Fill to T03.
        String out = run("service", handler, "importRpt", importContext(9104), "--file", "/J3/fill.xlsx=example/J3-fill.xlsx");
        // sheet Fill maps to T03: B2 and B3 of the workbook are the cells of A01 and A02, at the org's page members
        assertTrue(out.contains("\"Entity\":\"C\",\"Scenario\":\"ACT\",\"Year\":\"FY2024\",\"Period\":\"M_M01\",\"Account\":\"A01\","
                + "\"Process\":\"EIRpt\",\"AuditTrail\":\"EntityInput\",\"Currency\":\"CNY\",\"FMONEY\":150.0}"), out);
        // A02 = 60 is written at C's members.
        assertTrue(out.contains("\"Account\":\"A02\",\"Process\":\"EIRpt\",\"AuditTrail\":\"EntityInput\",\"Currency\":\"CNY\",\"FMONEY\":60.0}"), out);
        // The report record for template 59630 is inserted with status B; (?s) with [^\n]* keeps
        // these fields on one line.
        assertTrue(out.matches("(?s).*store:insertbcm_reportentity\\{[^\\n]*\"reportstatus\":\"B\"[^\\n]*\"template\":59630.*"), out);
        // The log row gives scheme 9104 and the success text naming T03.
        assertTrue(out.contains("\"scheme\":9104,\"dimmembers\":\"\",\"error\":\"导入成功，编码如下：T03。\""), out);
    }

    /**
     * Imports a float workbook with template T05.
     */
    @Test
    void workbookImportReadsTheFloatRowsBetweenTheAreaMarks() throws Exception {
        // The variant is built by literal replacement: the float workbook path, template 59650,
        // and empty float and extend configs added after userId.
        String context = importContext(9104).replace("/J3/fill.xlsx", "/J3/float.xlsx").replace("59630", "59650")
                .replace("\"userId\":1", "\"userId\":1,\"floatConfig\":{},\"extendConfig\":{}");
        // The float workbook is bound to its path the same way.
        String out = run("service", "kd.fi.bcm.formplugin.report.excelrptimport.ExcelRptImportHandler", "importRpt", context,
                "--file", "/J3/float.xlsx=example/J3-float.xlsx");
        // the rows between "Item" and "Total" float on Account (column A); column B's member is the audit trail EntityInput
        assertTrue(out.contains("\"Entity\":\"C\",\"Scenario\":\"ACT\",\"Year\":\"FY2024\",\"Period\":\"M_M01\",\"Account\":\"A01\","
                + "\"Process\":\"EIRpt\",\"AuditTrail\":\"EntityInput\",\"Currency\":\"CNY\",\"FMONEY\":30.0}"), out);
        // A02 = 20 is written.
        assertTrue(out.contains("\"Account\":\"A02\",\"Process\":\"EIRpt\",\"AuditTrail\":\"EntityInput\",\"Currency\":\"CNY\",\"FMONEY\":20.0}"), out);
        // No 50.0, the sum 30 + 20 of the two rows, is written.
        assertFalse(out.contains("50.0"), out);
        // The success text names T05.
        assertTrue(out.contains("\"error\":\"导入成功，编码如下：T05。\""), out);
    }

    /**
     * The first %s takes the already quoted and joined org numbers, the second one template
     * number: "B","C" with T04 gives "orgs":["B","C"],"tmps":["T04"].
     */
    private static final String EXPORT = "{\"modelNum\":\"M1\",\"sceneNum\":\"ACT\",\"year\":\"FY2024\",\"period\":\"M_M01\",\"currency\":\"CNY\","
            + "\"orgs\":[%s],\"tmps\":[\"%s\"],\"dim2Mems\":{\"Process\":\"ERpt\",\"AuditTrail\":\"EntityInput\"},\"definedParams\":{}}";

    /**
     * Exports for an unknown org and for B and C.
     */
    @Test
    void reportExportWritesAFilePerOrganisationNamedByTheRuleHoldingItsCubeValues() throws Exception {
        // Both calls go to getReportExportResults.
        String util = "kd.fi.bcm.formplugin.report.export.util.ReportExportControllerUtil";
        // Org Z with T01 is exported first.
        String none = run("service", util, "getReportExportResults", "[" + String.format(EXPORT, "\"Z\"", "T01") + "]");
        // The unknown org yields an empty result list at the end.
        assertTrue(none.endsWith("[]"), none);
        // B and C with T04 are exported.
        String out = run("service", util, "getReportExportResults", "[" + String.format(EXPORT, "\"B\",\"C\"", "T04") + "]");
        // each org's file holds T04's sheet: the labels of the template and the org's own cube values beside them
        assertExported(out, "C", 999.0, 60.0);
        // B's file holds 120 and 80.
        assertExported(out, "B", 120.0, 80.0);
    }

    /**
     * Each org's file is located by its name and checked.
     */
    private static void assertExported(String out, String orgNumber, double a01, double a02) throws Exception {
        // The org number goes into the pattern as it is, which works for letters; \\. matches the
        // dot before xlsx, and the url is captured.
        java.util.regex.Matcher file = java.util.regex.Pattern.compile("\"fileName\":\"2024_Jan_" + orgNumber + "\\.xlsx\",\"url\":\"([^\"]+)\"").matcher(out);
        // The file must be listed.
        assertTrue(file.find(), out);
        // The url names a temp file cache entry; both the stream and the workbook are closed by
        // try-with-resources.
        try (java.io.InputStream in = kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(file.group(1));
                org.apache.poi.ss.usermodel.Workbook book = org.apache.poi.ss.usermodel.WorkbookFactory.create(in)) {
            // The first sheet is checked.
            org.apache.poi.ss.usermodel.Sheet sheet = book.getSheetAt(0);
            // The sheet is named Balance summary.
            assertEquals("Balance summary", sheet.getSheetName());
            // Row 4, the fifth row counted from 0, holds the A01 label.
            assertEquals("A01", sheet.getRow(4).getCell(0).getStringCellValue());
            // The A01 value is compared as an exact double.
            assertEquals(a01, sheet.getRow(4).getCell(1).getNumericCellValue());
            // A02's value is one row lower.
            assertEquals(a02, sheet.getRow(5).getCell(1).getNumericCellValue());
        }
    }

    /**
     * Reads T04's template data from the data file and asks for its grid.
     */
    @Test
    void templateDataComeBackAsAGridBelowTheHeaderRow() throws Exception {
        // rptData is read straight from the data file as JSON.
        String rptData = null;
        // The loop walks every template in the file.
        for (Object t : com.alibaba.fastjson.JSON.parseObject(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(DATA)),
                java.nio.charset.StandardCharsets.UTF_8)).getJSONArray("bcm_templateentity")) {
            // The loop does not stop, so the last T04 wins.
            if ("T04".equals(((com.alibaba.fastjson.JSONObject) t).getString("number"))) {
                // The template's rptdata text is kept.
                rptData = ((com.alibaba.fastjson.JSONObject) t).getString("rptdata");
            }
        }
        // The second argument object holds the template data.
        String out = run("service", "kd.fi.bcm.formplugin.report.querydata.FarTemplateDataHelper", "getResult",
                "[" + String.format(EXPORT, "\"C\"", "T04") + ",{\"rptData\":\"" + rptData + "\"}]");
        // T04 has no data area: the data start at the default row 5, under the header row 4; the title row stays out
        assertTrue(out.contains("\"data\":[[\"A\",\"B\"],[\"A01\",999.0],[\"A02\",60.0]]"), out);
        // The header row maps columns A and B to Item and Amount.
        assertTrue(out.contains("\"columnHeader\":{\"A\":\"Item\",\"B\":\"Amount\"}"), out);
    }

    /**
     * Entry id 0 makes the save a new entry; its two rows balance 100 against 100 on accounts 1510
     * (A01) and 1511 (A02), and the field is used by a test earlier in the class, as static fields
     * allow.
     */
    private static final String ADJUST_ENTRY = "{\"modelId\":1,\"scenarioId\":3000000201,\"yearId\":3000000300,\"periodId\":3000000401,\"isLinkage\":false,\"adjustOffsets\":[{\"id\":0,\"name\":\"Excel adjust\",\"code\":\"XA-01\",\"belongOrgId\":3000000102,\"bussnessType\":\"RADJ\",\"status\":1,\"journalType\":1,\"balanceCtrl\":1,\"commonDims\":{\"Entity\":{\"id\":3000000102,\"number\":\"B\"},\"Currency\":{\"id\":3000001601,\"number\":\"CNY\"}},\"spreadDims\":[],\"entrys\":[{\"id\":0,\"account\":{\"id\":1510,\"number\":\"A01\"},\"debit\":100,\"credit\":0,\"description\":\"d\"},{\"id\":0,\"account\":{\"id\":1511,\"number\":\"A02\"},\"debit\":0,\"credit\":100,\"description\":\"c\"}]}]}";
}
