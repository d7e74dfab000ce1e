package standin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The jobs of area J3 (regulatory submission schemes, reporting tasks, the desktop client's services, report tools),
 * each run through the start on example/J3.json; and every screen of the area opening as J3-screens.txt gives it.
 */
class J3JobsTest {

    private static final String DATA = "example/J3.json";

    private static String run(String... args) throws Exception {
        return StartJobsTest.startOn(DATA, args);
    }

    @Test
    void everyJ3ScreenOpens() throws Exception {
        LevelOneScreensTest.assertScreensOpen("src/test/resources/J3-screens.txt", DATA);
    }

    @Test
    void schemeListCopiesASchemeWithItsFormulaAndFileSettings() throws Exception {
        String out = run("form", "bcm_regrscheme_list", "kd.fi.bcm.formplugin.regularreport.RegulatoryRptListPlugin",
                "--list", "bcm_regrscheme", "--app", "cm", "select:9101,9102", "item:btn_copy", "select:9101", "item:btn_copy",
                "return:Copy_CloseCallBack={\"id\":9101,\"number\":\"COPY_RS01\",\"name\":\"Copy\",\"description\":\"c\"}");
        assertTrue(out.contains("==item:btn_copy[bcm_regrscheme_list]tip:请选择一行数据。"), out);
        assertTrue(out.contains("\"params\":{\"name\":\"Monthlyfiling-副本\",\"number\":\"COPY_RS01\""), out);
        assertTrue(out.contains("store:insertbcm_regrscheme_web{\"id\":100000,\"number\":\"COPY_RS01\""), out);
        // the copied check-formula mapping points at the new formula scheme, the file settings at the new scheme
        assertTrue(out.contains("store:insertbcm_isformulascheme{\"id\":100002,\"number\":\"default\""), out);
        assertTrue(out.contains("\"jiuqi\":\"JQ01\",\"jqchktype\":\"0\"}],\"scheme\":100002,\"template\":59600}"), out);
        assertTrue(out.contains("store:insertbcm_isrpascheme{\"id\":100005"), out);
        assertTrue(out.contains("\"number\":\"COPY_RS01\",\"filetype\":\"1\""), out);
    }

    @Test
    void addDialogRefusesABadOrTakenNumber() throws Exception {
        String out = run("form", "bcm_regrscheme_add", "kd.fi.bcm.formplugin.regularreport.RegReportSchemeAddPlugin", "--app", "cm",
                "--param", "model=\"1\"", "--param", "id=0", "set:number=RS-03", "set:name=Quarterly", "click:btnok",
                "set:number=RS01", "click:btnok", "set:number=RS04", "click:btnok");
        assertTrue(out.contains("==click:btnok[bcm_regrscheme_add]tip:编码不可包含数字，字母和下划线以外的字符，请修改后重试。"), out);
        assertTrue(out.contains("tip:存在重复编码，请修改编码。"), out);
        assertTrue(out.contains("returntoparent:{\"name\":{\"zh_CN\":\"Quarterly\"},\"number\":\"RS04\""), out);
    }

    @Test
    void schemeEditorFillsMonthlyPeriodsAndNeedsAMappingFileToSubmit() throws Exception {
        String out = run("form", "bcm_regrscheme", "kd.fi.bcm.formplugin.regularreport.RegReportSchemePlugin", "--pk", "9103",
                "--param", "KEY_MODEL_ID=\"1\"", "--app", "cm", "item:advcontoolbarap11:autoperiod", "op:submit");
        assertTrue(out.contains("periodentity:3rows[0]{\"id\":91031,\"seq\":1,\"srcperiod\":\"02\",\"period\":402}"
                + "[1]{\"id\":0,\"seq\":2,\"srcperiod\":\"01\",\"period\":401}[2]{\"id\":0,\"seq\":3,\"srcperiod\":\"03\",\"period\":403}"), out);
        assertTrue(out.contains("==op:submit[bcm_regrscheme]tip:未检测到映射文件，请先上传再保存。[bcm_regrscheme]operationsubmit:cancelled"), out);

        String back = run("form", "bcm_regrscheme", "kd.fi.bcm.formplugin.regularreport.RegReportSchemePlugin", "--pk", "9101",
                "--param", "KEY_MODEL_ID=\"1\"", "--app", "cm", "op:unsubmit");
        assertTrue(back.contains("store:updatebcm_regrscheme{\"id\":9101,\"model\":1,\"number\":\"RS01\",\"name\":\"Monthlyfiling\",\"jqtype\":\"1\",\"status\":\"0\""), back);
    }

    @Test
    void taskListRunsOnlyAnEnabledTaskOfASubmittedScheme() throws Exception {
        String out = run("form", "bcm_reporting_task_list", "kd.fi.bcm.formplugin.regularreport.ReportingTaskListPlugin",
                "--list", "bcm_reporting_task", "--app", "cm", "select:9201,9202", "item:btn_delete", "select:9202", "item:btn_execute",
                "select:9203", "item:btn_execute", "select:9201", "item:btn_execute");
        assertTrue(out.contains("==item:btn_delete[bcm_reporting_task_list]tip:数据为已启用状态。"), out);
        assertTrue(out.contains("tip:数据已为禁用状态。"), out);
        assertTrue(out.contains("tip:所选任务中的“配置方案”处于禁用状态"), out);
        assertTrue(out.contains("\"formId\":\"bcm_reporting_taskparam\",\"showType\":\"Modal\",\"params\":{\"KEY_MODEL_ID\":1,"
                + "\"actionType\":\"rpa\",\"taskId\":9201,\"rpaScheme\":9111}"), out);
        assertFalse(out.contains("store:delete"), out);
    }

    @Test
    void taskParameterDialogNeedsAYearThenExportsTheSchemesOrganisations() throws Exception {
        String out = run("form", "bcm_reporting_taskparam", "kd.fi.bcm.formplugin.regularreport.task.TaskParamPlugin",
                "--param", "KEY_MODEL_ID=1L", "--param", "actionType=\"rpa\"", "--param", "taskId=9201L", "--param", "rpaScheme=9111L",
                "--app", "cm", "click:btnok", "set:year=300", "set:period=401", "click:btnok", "confirm:templateversion_confirm=yes");
        assertTrue(out.contains("entity=\"OrgB,OrgC\""), out);
        assertTrue(out.contains("==click:btnok[bcm_reporting_taskparam]error:财年不允许为空。"), out);
        assertTrue(out.contains("当前期间报表模板T01对应版本未在集成方案映射，不能导出，是否继续？"), out);
        assertTrue(out.contains("runjob:任务执行进度(kd.fi.bcm.formplugin.report.ReportMultiExportTask)"), out);
        assertTrue(out.contains("\"zipName\":\"Monthlyfilingtask_2024_Jan_"), out);
        assertTrue(out.contains("\"entityNumberSet\":[\"B\",\"C\"]"), out);

        String done = run("form", "bcm_reporting_task_list", "kd.fi.bcm.formplugin.regularreport.ReportingTaskListPlugin",
                "--list", "bcm_reporting_task", "--app", "cm", "select:9201",
                "return:executeCallback={\"taskId\":9201,\"fileNm2OrgMap\":{\"B010.xls\":\"B\"},\"noEffOrgs\":\"\"}");
        assertTrue(done.matches(".*store:updatebcm_reporting_task\\{\"id\":9201.*\"executiontime\":\"[0-9-]+[0-9:]+\",\"executor\":1}.*"), done);
        assertTrue(done.contains("\"opdescription\":\"“TK01”方案数据导出成功。\""), done);
    }

    @Test
    void desktopClientServicesRefuseTheLicenceAndComputeOrganisationCodes() throws Exception {
        String licence = run("service", "kd.fi.bcm.formplugin.regularreport.helper.ReportingTaskServiceHelper", "checkLicense", "[\"CM\"]");
        assertTrue(licence.contains("\"hasLicense\":false"), licence);

        String tasks = run("service", "kd.fi.bcm.formplugin.regularreport.helper.ReportingTaskServiceHelper", "getReportingTasks",
                "[1,0,\"TK\",\"filing\"]");
        assertTrue(tasks.contains("\"entityFlowStatus\":\"未完成,已提交\""), tasks);
        assertTrue(tasks.contains("\"reportStatus\":\"未编制,编制中,编制完成\""), tasks);
        assertFalse(tasks.contains("TK03"), tasks);

        String none = run("service", "kd.fi.bcm.formplugin.regularreport.helper.ReportingTaskServiceHelper", "getDownloadParams",
                "[1,9201,300,401,{},\"default\"]");
        assertTrue(none.contains("error:“组织”不能空。"), none);
        String params = run("service", "kd.fi.bcm.formplugin.regularreport.helper.ReportingTaskServiceHelper", "getDownloadParams",
                "[1,9201,300,401,{\"102\":\"VALUE_10\",\"104\":\"VALUE_10\"},\"default\"]");
        // the organisation's code on the submission side ends in its report type code
        assertTrue(params.contains("\"entityNumber\":\"B\",\"orgCode\":\"B010\""), params);
        assertTrue(params.contains("\"entityNumber\":\"C\",\"orgCode\":\"C012\""), params);
    }

    @Test
    void jumpTargetResolvesPageMembersAndTheLastPeriod() throws Exception {
        String out = run("form", "bcm_templatetargetlist", "kd.fi.bcm.formplugin.report.linkreport.TemplateTargetListPlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=\"1\"", "--param", "model=1L", "--param", "source=\"S01\"", "--param", "value=\"T-100\"",
                "--param", "param={\"Entity\":\"B\",\"Scenario\":\"ACT\",\"Year\":\"FY2024\",\"Period\":\"M_M02\",\"Currency\":\"CNY\"}",
                "click:btnok", "row:entryentity=1", "click:btnok", "row:entryentity=0", "click:btnok");
        assertTrue(out.contains("entryentity:2rows[0]{\"id\":0,\"seq\":1,\"tartype\":\"1\",\"tarcoordinate\":\"B3\""), out);
        assertTrue(out.contains("==click:btnok[bcm_templatetargetlist]tip:请选择一条记录。"), out);
        assertTrue(out.contains("tip:设置的模板不存在。"), out);
        // the page gives organisation C, the target's row/column members this year and the period before M_M02
        assertTrue(out.contains("\"caption\":\"联查:OrgC\""), out);
        assertTrue(out.contains("\"numtomems\":{\"Entity\":\"C\",\"Scenario\":\"ACT\",\"Year\":\"FY2024\",\"Period\":\"M_M01\""), out);
    }

    @Test
    void jointQueryNeedsTheViewpointAndOpensTheOrganisationsReport() throws Exception {
        String missing = run("form", "bcm_jointquery", "kd.fi.bcm.formplugin.datatrace.JointQueryPlugin", "--app", "cm",
                "--param", "modelId=1L", "--param", "templateId=59600L", "--param", "dimMemberMap={\"11\":102,\"13\":300}");
        assertTrue(missing.contains("error:视点页面维中不存在组织/期间/财年/币种。"), missing);
        String out = run("form", "bcm_jointquery", "kd.fi.bcm.formplugin.datatrace.JointQueryPlugin", "--app", "cm",
                "--param", "modelId=1L", "--param", "templateId=59600L", "--param", "dimMemberMap={\"11\":104,\"12\":201,\"13\":300,\"14\":402,\"18\":1601}");
        assertTrue(out.contains("\"formId\":\"bcm_cslreportprocess\",\"showType\":\"InContainer\",\"params\":{\"ruleentity\":\"104\""), out);
        assertTrue(out.matches(".*\"mutexisolation\":\"Prefix_Ent_104page[0-9]+ACT-FY2024-M_M02-CNY\".*"), out);
    }

    @Test
    void confirmDialogShowsTheMessageAndAnswersTrue() throws Exception {
        String out = run("form", "bcm_yesnotipconfirm", "kd.fi.bcm.formplugin.report.description.YesNoTipConfrimPlugin", "--app", "cm",
                "--param", "message=\"ClearT01?\"", "click:btn_ok");
        assertTrue(out.contains("messagetext:ClearT01?==click:btn_ok[bcm_yesnotipconfirm]returntoparent:true"), out);
    }

    @Test
    void sourceDetailListsTheCubeValuesUnderTheAccountRoot() throws Exception {
        String out = run("form", "bcm_sourcedetail", "kd.fi.bcm.formplugin.linkdata.DataDetailPlugin", "--app", "cm", "--param", "model=1L",
                "--param", "redata=\"450\"", "--param", "Scenario={\"p1\":201,\"p2\":\"ACT\"}", "--param", "Year={\"p1\":300,\"p2\":\"FY2024\"}",
                "--param", "Entity={\"p1\":102,\"p2\":\"B\"}", "--param", "Period={\"p1\":401,\"p2\":\"M_M01\"}",
                "--param", "Process={\"p1\":1603,\"p2\":\"ERpt\"}", "--param", "Currency={\"p1\":1601,\"p2\":\"CNY\"}",
                "--param", "AuditTrail={\"p1\":1701,\"p2\":\"EntityInput\"}", "--param", "Account={\"p1\":1500,\"p2\":\"Account\"}");
        // the dynamic parents BS and PL give way to their leaves; organisation C's cell is left out
        assertTrue(out.contains("\"rows\":[[120,\"A01|Cash-\"],[80,\"A02|Receivables-\"],[-50,\"A04|Payables-\"],[300,\"A07|Revenue-\"]]"), out);
        assertTrue(out.contains("redata=\"450.00\""), out);
        assertFalse(out.contains("999"), out);
    }

    @Test
    void snapshotLogListDeletesOnlyTheFailedLogsOfThePeriod() throws Exception {
        String out = run("form", "bcm_commitrptverloglist", "kd.fi.bcm.formplugin.report.reportversion.RptVerLogListPlugin",
                "--list", "bcm_commitrptverlog", "--app", "cm", "--param", "model=1L", "--param", "scenario=201L", "--param", "year=300L",
                "--param", "period=401L", "item:btn_delete", "select:9601,9602", "item:btn_delete", "confirm:DeleteConfirm=yes");
        assertTrue(out.contains("billlistaprows:2[9601ERpt2024010101,9602ERpt2024010102]"), out);
        assertTrue(out.contains("==item:btn_delete[bcm_commitrptverloglist]tip:请选择需要删除的日志。"), out);
        assertTrue(out.contains("store:deletebcm_commitrptverlog9601"), out);
        assertFalse(out.contains("store:deletebcm_commitrptverlog9602"), out);
    }

    @Test
    void reportVersionShowsTheStoredVersionAndSavesANewOne() throws Exception {
        String[] open = {"form", "bcm_reportversion", "kd.fi.bcm.formplugin.report.reportversion.ReportVersionBaseDataPlugin", "--app", "cm",
                "--parent-form", "bcm_cslreportprocess", "--param", "KEY_MODEL_ID=\"1\"", "--param", "tmpid=\"59600\"", "--param", "reportOrgId=102L",
                "--param", "sceneId=201L", "--param", "yearId=300L", "--param", "periodId=401L", "--param", "cyId=1601L", "--param", "orgNum=\"B\""};
        String stored = run(concat(open, "set:versionnumber=1"));
        assertTrue(stored.contains("versionnumberitems:[1=1.0,2=2.0,3=3.0]"), stored);
        assertTrue(stored.contains("versionnumber=\"1\",versionname=\"Draftclose\",createrid=1,createdate=\"2024-02-0109:00:00\""), stored);

        String saved = run(concat(open, "--param", "sm=\"H4sIAAAA\"", "set:versionnumber=2", "set:versionname=Close", "op:save"));
        assertTrue(saved.contains("store:insertbcm_reportversion{\"id\":100000,\"data\":\"H4sIAAAA\""), saved);
        assertTrue(saved.contains("\"versionnumber\":\"2\",\"versionname\":\"Close\",\"modelid\":1,\"templateid\":59600,\"entityid\":102"), saved);
        assertTrue(saved.contains("[bcm_cslreportprocess]success:保存成功。"), saved);
        assertTrue(saved.contains("\"opdescription\":\"ACT，FY2024，M_M01，B，CNY，T01，Balancesheet保存为版本：Close。\""), saved);
    }

    private static String[] concat(String[] a, String... b) {
        String[] all = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }
}
