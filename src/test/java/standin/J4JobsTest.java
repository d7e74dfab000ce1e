/*
 * Runs end-to-end scenarios of the J4 area through StartJobsTest and checks their printed results.
 * Each test builds a list of start arguments, either inline or as a numbered run of a job file via
 * run. start hands that list, together with the example/J4.json data file, to
 * StartJobsTest.startOn and gets the whole run's output back as one string. The assertions then
 * search that string for the markers it carries: "==step[form]" replies, tip:, error: and success:
 * texts, insert, update and delete records, and returntoparent: answers. The class holds no field
 * but DATA, and the one test that touches a global cache clears template model 4451 before and
 * after its run.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Jobs of area J4 (data integration, two-tier ERP, data query) run through the start on example/J4.json. */
class J4JobsTest {

    /**
     * Relative path, so it resolves against the working directory the tests run in. Every inline
     * run and every job-file run gets it through start, and the screen check receives it directly.
     */
    private static final String DATA = "example/J4.json";

    /**
     * The first argument picks what is started. "form" is followed by a form id and a plugin
     * class, "service" by a plugin class, a method and a JSON payload, and "task" by a task class
     * and its JSON. Options such as --app, --param key=value, --pk, --list, --stored,
     * --parent-form and --parent-cache come next. After them come the steps in order, each written
     * kind:target or kind:target=value, with child:<form>: in front of a step meant for an opened
     * child form.
     */
    private static String start(String... args) throws Exception {
        return StartJobsTest.startOn(DATA, args);
    }

    /** The n-th run (from 0, comment lines left out) of the job in example/jobs/J4.txt. */
    private static String[] run(String job, int n) throws Exception {
        // The returned array is passed unchanged to start, so run("J4-02", 2) replays the run at
        // index 2 of job J4-02 on the same data file as the inline tests. One test calls
        // StartJobsTest.run directly, which has the same effect.
        return StartJobsTest.run(job, n);
    }

    /**
     * Reads the area's screen list from src/test/resources/J4-screens.txt and hands it, with DATA,
     * to BaseDataScreensTest for its open check.
     */
    @Test
    void everyScreenOfTheAreaOpens() throws Exception {
        BaseDataScreensTest.assertScreensOpen("src/test/resources/J4-screens.txt", DATA);
    }

    /**
     * One form run on the query main page of model 1 (number M1) sets the function to getFactors,
     * clicks excute, sets param to BS, clicks excute again and opens the result through btn_query.
     * A second, separate run asks for the cube's data lock rule names. The return:status step
     * gives {"status":"ok"} as the answer to a status callback.
     */
    @Test
    void olapQueryRunsTheCubeFunctionsOfTheModelAndOpensTheResultTabWithTheChosenDimensions() throws Exception {
        String out = start("form", "bcm_query_mainpage", "kd.fi.bcm.formplugin.dataquery.OlapQueryDataPlugin", "--app", "cm",
                "--param", "model_id=1", "--param", "KEY_MODEL_NUMBER=M1", "return:status={\"status\":\"ok\"}",
                "set:function=getFactors", "click:excute", "set:param=BS", "click:excute", "item:btn_query");
        // one field per dimension of the model, in dseq order
        assertTrue(out.contains("\"key\":\"mutilentity\"") && out.indexOf("\"key\":\"mutilentity\"") < out.indexOf("\"key\":\"mutilaccount\""), out);
        // The marker is the step, the form id in brackets and the page's reply. The run has one
        // excute before param is set, and this marker shows an excute answered with the
        // empty-parameter error.
        assertTrue(out.contains("==click:excute[bcm_query_mainpage]error:参数不能为空。"), out);
        // The result tab's form id and its seven dimensions are checked separately on the whole
        // output, and the dimensions must come in exactly this order.
        assertTrue(out.contains("\"formId\":\"bcm_query_result\"") && out.contains("\"dimensionKey\":[\"Entity\",\"Scenario\",\"Year\",\"Period\",\"Account\",\"Process\",\"Currency\"]"), out);
        // The text area value is printed in quotes, so the expected text keeps them. Any change to
        // the factors of BS in the data file changes this exact string.
        assertTrue(out.contains("infomationtextarea=\"BS=A01:1,A02:1,A04:-1\""), out);

        String lock = start("form", "bcm_query_mainpage", "kd.fi.bcm.formplugin.dataquery.OlapQueryDataPlugin", "--app", "cm",
                "--param", "model_id=1", "--param", "KEY_MODEL_NUMBER=M1", "set:function=getCubeDataLockRuleNames", "click:excute");
        // The lock rule names come back as a JSON array inside the quoted text area value, which
        // is why each inner quote carries one more level of escaping.
        assertTrue(lock.contains("infomationtextarea=\"[\\\"Close2024M01\\\",\\\"CloseB\\\"]\""), lock);
    }

    /**
     * Collects for the scenario, year and period ids set on the page. The first executecollect
     * runs on row 0; then row 1 is expanded twice and row 2 is collected. The checks cover the
     * tree shape, the skip of B, the written cell and the stored collection record.
     */
    @Test
    void dataCollectionSkipsTheOrgWhosePeriodIsClosedAndRunsTheOpenOnesTemplate() throws Exception {
        String out = start("form", "bcm_datacollect", "kd.fi.bcm.formplugin.intergration.DataCollectedNewPlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=1", "set:scenario=5000000201", "set:year=3000000300", "set:period=5000000401", "row:treeentryentity=0",
                "item:executecollect", "expand:treeentryentity=1", "expand:treeentryentity=1", "row:treeentryentity=2", "item:executecollect");
        // A1 is not yet in effect in January: only B and C, each with the templates dispensed to it; C expanded twice lists T02 once
        assertFalse(out.contains("\"orgnumber\":\"A1\""), out);
        // The count of 3 rows is what proves the repeated expand added nothing. Index 2 must be id
        // 4452 under org C, so that the second executecollect acted on C's T02.
        assertTrue(out.contains("treeentryentity:3rows") && out.contains("[2]{\"id\":4452,\"orgnumber\":\"C\""), out);
        // The skip of B is reported as a tip, not as an error, and the run goes on to C.
        assertTrue(out.contains("tip:OrgB数据期间已关闭或未开启，已跳过执行公式取数。"), out);
        // T02's formula V("A.A07")*0.6 on cost of sales, over C's revenue of 500, writes 300 into C's A08 (C's CNY, EIRpt)
        assertTrue(out.contains("insertolap_cell{\"id\":5000000405,\"cube\":\"M1\",\"Process\":\"EIRpt\",\"Currency\":\"CNY\",\"Entity\":\"C\","
                + "\"Scenario\":\"ACT\",\"Year\":\"FY2024\",\"Period\":\"M01\",\"Account\":\"A08\",\"FMONEY\":300.0}"), out);
        // the record ends executed (3), with no error log
        String record = out.substring(out.indexOf("insertbcm_datacollect{\"id\":5000000406,"));
        // Cuts the record at its first closing brace, so the next checks see only this insert's
        // top-level fields and nothing from a later record. If the insert is missing, indexOf
        // returns -1 and substring throws, which fails the test as an error rather than an
        // assertion.
        record = record.substring(0, record.indexOf('}'));
        // Each id is matched under its own key, so field order does not matter, except that
        // template must stand right before collectstatus.
        assertTrue(record.contains("\"scenario\":5000000201") && record.contains("\"fy\":3000000300") && record.contains("\"period\":5000000401")
                && record.contains("\"org\":3000000104") && record.contains("\"template\":4452,\"collectstatus\":\"3\""), out);
        assertFalse(out.contains("insertbcm_datacollectlog"), out);
        // The operation log text runs year, period, org number and name, and template number and
        // name together. The expected text has no spaces between them.
        assertTrue(out.contains("\"opdescription\":\"财年FY2024期间M01组织COrgCT02Incomestatement数据采集执行成功。\""), out);
        // Template 4451 appears here only as B's template, and it gets no collection status at
        // all, which fits B being skipped rather than run and failed.
        assertFalse(out.contains("\"template\":4451,\"collectstatus\""), out);
    }

    /**
     * Replays run 2 of J4-02. The output before the first expand of row 0 covers the collection on
     * B's org row alone; everything after it covers the collection that includes B's templates.
     */
    @Test
    void dataCollectionOnAnOpenOrgsRowRunsNoTemplateAloneAndWithItsTemplatesWritesTheFormulasCell() throws Exception {
        String out = start(run("J4-02", 2));
        // B's org row alone: no template runs, no progress popup
        String orgRowAlone = out.substring(0, out.indexOf("==expand:treeentryentity=0"));
        // The org row alone still gets the success reply, while the same slice holds no progress
        // form id, so no popup was opened for it.
        assertTrue(orgRowAlone.contains("==item:executecollect[bcm_datacollect]success:取数执行中"), out);
        assertFalse(orgRowAlone.contains("bcm_datacollectprocess"), out);
        // T02's formula V("A.A07")*0.6 over B's revenue of 200 writes 120 into B's A08; both records end executed (3)
        assertTrue(out.contains("insertolap_cell{\"id\":5000000405,\"cube\":\"M1\",\"Process\":\"EIRpt\",\"Currency\":\"USD\",\"Entity\":\"B\","
                + "\"Scenario\":\"ACT\",\"Year\":\"FY2024\",\"Period\":\"M01\",\"Account\":\"A08\",\"FMONEY\":120.0}"), out);
        // B's two records, for 4452 and 4451, are matched on org, scenario, year and template in
        // this exact key order, each followed by collectstatus 3.
        assertTrue(out.contains("\"org\":3000000102,\"scenario\":5000000201,\"fy\":3000000300,\"template\":4452,\"collectstatus\":\"3\"")
                && out.contains("\"org\":3000000102,\"scenario\":5000000201,\"fy\":3000000300,\"template\":4451,\"collectstatus\":\"3\""), out);
    }

    /**
     * Run 3 of J4-02 opens B's report page, clicks the toolbar's btn_datacollect and closes the
     * progress through the datacollect_callback return. Run 4 repeats the same steps with an A08
     * of 99 already stored.
     */
    @Test
    void formulaCollectionOnBsReportPageShowsTheCollectedValueOnThePage() throws Exception {
        String out = start(run("J4-02", 3));
        // before the collection B's page shows its revenue A07 200 and no cost of sales
        String opened = out.substring(0, out.indexOf("==item:toolbarap:btn_datacollect"));
        // The slice ends at the collect button, so it shows the page as first opened. The A08
        // label entry has r 2, and no other entry with r 2 carries a value yet.
        assertTrue(opened.contains("report.updataValue:[[{\"r\":1,\"v\":\"A07\",\"c\":0},{\"r\":1,\"v\":200,\"c\":1},{\"r\":2,\"v\":\"A08\",\"c\":0},{\"r\":3,\"v\":\"A09\",\"c\":0}]]"), out);
        // T02's V("A.A07")*0.6 over 200 writes 120 into B's A08 at its view point (EIRpt, DC: B's USD), and the page,
        // refreshed when the progress closes, shows it
        assertTrue(out.contains("insertolap_cell{\"id\":5000000425,\"cube\":\"M1\",\"Process\":\"EIRpt\",\"Currency\":\"USD\",\"Entity\":\"B\","
                + "\"Scenario\":\"ACT\",\"Year\":\"FY2024\",\"Period\":\"M01\",\"Account\":\"A08\",\"FMONEY\":120.0}"), out);
        // Everything from the callback's return on, so the check sees only what the page showed
        // after the progress closed. A page that kept its earlier values would fail here.
        String shown = out.substring(out.indexOf("==return:datacollect_callback=null"));
        // The new entry appears as 120.0, a double, while the stored 200 stays an integer; the
        // expected text must keep both forms.
        assertTrue(shown.contains("report.updataValue:[[{\"r\":1,\"v\":\"A07\",\"c\":0},{\"r\":1,\"v\":200,\"c\":1},{\"r\":2,\"v\":\"A08\",\"c\":0},{\"r\":2,\"v\":120.0,\"c\":1},{\"r\":3,\"v\":\"A09\",\"c\":0}]]"), out);
        // A07 and an A08 of 99 stored at B's own members: the page shows 99, then the collected 120 written over it
        String own = start(run("J4-02", 4));
        // With 99 already stored at A08, the first updataValue already has an A08 value entry.
        assertTrue(own.contains("report.updataValue:[[{\"r\":1,\"v\":\"A07\",\"c\":0},{\"r\":1,\"v\":200,\"c\":1},{\"r\":2,\"v\":\"A08\",\"c\":0},{\"r\":2,\"v\":99,\"c\":1},{\"r\":3,\"v\":\"A09\",\"c\":0}]]"), own);
        // The stored cell is changed in place: it is an update of cell 59932 instead of the insert
        // seen in run 3, and after the callback the page shows 120.0 where 99 was.
        assertTrue(own.contains("updateolap_cell{\"id\":59932,") && own.substring(own.indexOf("==return:datacollect_callback=null"))
                .contains("report.updataValue:[[{\"r\":1,\"v\":\"A07\",\"c\":0},{\"r\":1,\"v\":200,\"c\":1},{\"r\":2,\"v\":\"A08\",\"c\":0},{\"r\":2,\"v\":120.0,\"c\":1},{\"r\":3,\"v\":\"A09\",\"c\":0}]]"), own);
    }

    /**
     * Checks the popup's first list, the share shown in its bar, the user, the closing of record
     * 4302 and where the finished list appears.
     */
    @Test
    void progressPopupShowsTheShareOfDoneReportsAndClosesRecordsWithNothingLeftToRun() throws Exception {
        // opened by the collection page's process button
        String out = start(run("J4-02", 1));
        // When first opened, the popup lists a single record, 4301.
        assertTrue(out.contains("billlistaprows:1[4301]"), out);
        // The bar shows 50%, and the progress text carries the same 50% after its label.
        assertTrue(out.contains("progressbarapprogress:50%进度:50%"), out);
        assertTrue(out.contains("usernametext:Admin"), out);
        // Record 4302 is updated during the run, and a remainder of 0 appears in the output.
        assertTrue(out.contains("updatebcm_collectrecord{\"id\":4302,") && out.contains("\"remainder\":0,"), out);
        String shown = "==child:bcm_datacollectprocess:set:showsuccess=true";
        // lastIndexOf finds the final listing of record 4302, which has to come after showsuccess
        // was set on the child popup.
        assertTrue(out.contains(shown) && out.lastIndexOf("billlistaprows:1[4302]") > out.indexOf(shown), out);
    }

    /**
     * Run 5 of J4-02 collects twice on the collection page, opens the popup and clicks two of its
     * rows. The output is checked in slices so that each part is judged at its own point.
     */
    @Test
    void twoCollectionsOfTheCollectionPageAreListedInTheProgressPopupWithTheirProgressAndAgainOnTheNextStart() throws Exception {
        String out = start(run("J4-02", 5));
        // each batch keeps its progress record under its (long) group: one report, none left once it ended
        assertTrue(out.contains("insertbcm_collectrecord{\"id\":5000000409,\"period\":5000000401,\"group\":5000000408,"), out);
        // Record 5000000409 is both inserted and updated later in the run.
        assertTrue(out.contains("updatebcm_collectrecord{\"id\":5000000409,") && out.contains("\"remainder\":0,"), out);
        // after the second collection, and on the next start, the popup's finished list holds both, each at 100%
        Pattern both = Pattern.compile("billlistaprows:2\\[50000004(04,5000000409|09,5000000404)]");
        int at = out.indexOf("==expand:treeentryentity=3");
        // The slice runs from the expand of row 3 to the next opening of the collection form after
        // it. Passing at as the start index keeps the second search from finding an earlier
        // opening, so this slice is the popup after the second collection.
        String second = out.substring(at, out.indexOf("==openbcm_datacollect", at));
        // From the process item on, the output is the popup of the next start, which must list
        // both records again.
        String next = out.substring(out.indexOf("==item:process"));
        assertTrue(both.matcher(second).find() && both.matcher(next).find(), out);
        // Splitting on the row-click marker puts the text before the first click at index 0 and
        // each click's reply after it. The last piece runs to the end of the output.
        String[] clicks = next.split("==child:bcm_datacollectprocess:rowclick:billlistap=");
        // Three pieces mean exactly two row clicks; a third click would break this count.
        assertEquals(3, clicks.length, out);
        for (String click : new String[]{clicks[1], clicks[2]}) {
            // Each clicked record shows 100% done, the Admin user, and one report with one
            // processed.
            assertTrue(click.contains("progressbarapprogress:100%完成") && click.contains("usernametext:Admin")
                    && click.contains("counttext:取数报表：1张，已处理：1张。"), out);
        }
    }

    @Test
    void progressPopupOpensOnTheNewestCollection() throws Exception {
        // Run 6 of J4-02 adds record 4303 of another user to the data before C's T02 is collected.
        String out = start(run("J4-02", 6));
        // an earlier collection (User 2's 4303, two reports) and C's T02 collected now: the finished ones newest first,
        // and the first row's progress polled
        assertTrue(out.contains("billlistaprows:2[5000000404,4303]"), out);
        // From the progress poll of the bar on, the checks see the first row's record: the Admin
        // one with one report, not record 4303 with its two reports.
        String polled = out.substring(out.indexOf("==child:bcm_datacollectprocess:progress:progressbarap"));
        assertTrue(polled.contains("usernametext:Admin") && polled.contains("counttext:取数报表：1张，已处理：1张。")
                && polled.contains("progressbarapprogress:100%完成"), out);
    }

    /**
     * Run 7 of J4-02 collects for the converted currency. It checks the skip tip for B and C's
     * written cell; the cache is cleared around the run.
     */
    @Test
    void dataCollectionSkipsForItsConvertedCurrencyOnlyTheOrgWhoseTemplateHasAPageCurrencyOtherThanEc() throws Exception {
        // T01 as the run stores it, not as an earlier test cached it (nor the other way round after it)
        kd.fi.bcm.common.cache.GlobalCacheServiceHelper.invalidateTemplateModel("4451");
        // Declared outside the try so that the assertions after the finally can read it; start
        // assigns it inside the try.
        String out;
        try {
            out = start(run("J4-02", 7));
        } finally {
            // The finally clears the cache again even when start throws, so a failed run leaves no
            // T01 model with page currency DC cached for later tests.
            kd.fi.bcm.common.cache.GlobalCacheServiceHelper.invalidateTemplateModel("4451");
        }
        // T01, with page currency DC, is B's: B alone is skipped, C's T02 runs and writes 300 into C's A08
        assertTrue(out.contains("tip:OrgB组织折算币无法执行公式取数，已跳过执行。"), out);
        // This is the same C cell with 300.0 as in the collection on the closed period, so the
        // converted currency does not change what T02 writes for C.
        assertTrue(out.contains("insertolap_cell{\"id\":5000000405,\"cube\":\"M1\",\"Process\":\"EIRpt\",\"Currency\":\"CNY\",\"Entity\":\"C\","
                + "\"Scenario\":\"ACT\",\"Year\":\"FY2024\",\"Period\":\"M01\",\"Account\":\"A08\",\"FMONEY\":300.0}"), out);
    }

    /**
     * Run 2 of J4-13 fetches B's data through the BI interface. Run 1 passes an org that is not in
     * the data and must be refused.
     */
    @Test
    void biFetchReturnsTheTemplatesCubeAmountsOfTheOrgInItsOwnCurrencyAndRefusesAnUnknownOrg() throws Exception {
        String out = start(run("J4-13", 2));
        // model 1's own cells: B keeps its amounts in USD, its own currency (EC by default), at EIRpt, which the report
        // process ERpt sums; the February cell and the CNY cells stay out
        assertTrue(out.contains("\"data\":[[\"T01\",\"A01\",\"ERpt\",\"75\"],[\"T01\",\"A02\",\"ERpt\",\"25\"]],"
                + "\"dimension\":[\"tmplNum\",\"Account\",\"Process\"]"), out);
        // The reply names USD as the real currency, matching the Currency of B's cells and not the
        // CNY cells the fetch leaves out.
        assertTrue(out.contains("\"realCurrency\":\"USD\""), out);

        String unknown = start(run("J4-13", 1));
        // Only the refusal text is checked; the reply's other fields are not.
        assertTrue(unknown.contains("传入的组织不存在。"), unknown);
    }

    /**
     * Run 3 of J4-13 pushes January. The checks look at the reply, the progress text and rows read
     * back from the target table.
     */
    @Test
    void eaPushWritesTheCubeRowsOfEachOrgIntoTheTargetTable() throws Exception {
        String out = start(run("J4-13", 3));
        // January: model 1's two cells of B and two of A1, each with its currency and process (the entity filter is
        // replaced by each org in turn)
        assertTrue(out.contains("\"totalnum\":4,\"success\":\"true\",\"message\":\"数据导出成功,总数据:4。"), out);
        // The progress text counts two orgs, which, with the total of 4, ties two cells to each
        // org.
        assertTrue(out.contains("progress:100%开始执行导数业务，已导出2个组织数据。"), out);
        // the pushed table, read back on the same database
        assertTrue(out.contains("\"fmoney\":\"100\",\"Entity\":\"\",\"Scenario\":\"\",\"Year\":\"\",\"Period\":\"\",\"Account\":\"\",\"FENTITY\":\"A1\","
                + "\"FACCOUNT\":\"A01\",\"FCURRENCY\":\"CNY\",\"FPROCESS\":\"EIRpt\""), out);
        // In the pushed rows the plain dimension columns are empty, while the F-prefixed columns
        // hold the values. For example, B's A02 row has USD, EIRpt and 25.
        assertTrue(out.contains("\"fmoney\":\"25\",\"Entity\":\"\",\"Scenario\":\"\",\"Year\":\"\",\"Period\":\"\",\"Account\":\"\",\"FENTITY\":\"B\","
                + "\"FACCOUNT\":\"A02\",\"FCURRENCY\":\"USD\",\"FPROCESS\":\"EIRpt\""), out);
    }

    /**
     * On the data source list: add at the root, add a group before a node is focused, delete
     * preset 4501 from catalog 2, edit catalog 5, open a group add under it, enable 4503, delete
     * 4502 with confirmation, then enable and delete 4504.
     */
    @Test
    void dataSourceListRefusesPresetAndEnabledSourcesAndEnablesOnlyASyncedSourceWithAMeasure() throws Exception {
        String out = start("form", "bcm_isdatasourcelist", "kd.fi.bcm.formplugin.intergration.scheme.DataSourceListPlugin", "--app", "cm",
                "--list", "bcm_isdatasource", "item:btn_add", "click:btn_addgroup", "tree:catalog=2", "select:4501", "item:btn_delete",
                "click:btn_editgroup", "tree:catalog=5", "click:btn_addgroup", "select:4503", "item:btn_usable", "select:4502",
                "item:btn_delete", "confirm:deletescheme_confirm=yes", "select:4504", "item:btn_usable", "item:btn_delete",
                "confirm:deletescheme_confirm=yes");
        // the preset catalogs are stored on first open, under the root
        assertTrue(out.contains("insertbcm_datasourcecatalog{\"id\":3,\"parenttext\":\"\",\"number\":\"CUSTOM\",\"name\":\"自定义\",\"level\":\"2\","
                + "\"longnumber\":\"DS!CUSTOM\",\"sequence\":\"2\",\"parent\":1,\"model\":0}"), out);
        // Each marker ties a reply to its own step, so these two tips show the add and the group
        // add refused before catalog 5 is focused.
        assertTrue(out.contains("==item:btn_add[bcm_isdatasourcelist]tip:根节点下不能新增。"), out);
        assertTrue(out.contains("==click:btn_addgroup[bcm_isdatasourcelist]tip:该节点下不能新增。"), out);
        assertTrue(out.contains("tip:预置数据源不可删除。") && out.contains("tip:该节点不可编辑。"), out);
        // Once catalog 5 is focused, the group add opens the catalog form as a modal with parent
        // 5.
        assertTrue(out.contains("\"formId\":\"bcm_datasourcecatalog\",\"showType\":\"Modal\",\"params\":{\"parent\":5}"), out);
        // The enable of 4503 is saved as an update of that source.
        assertTrue(out.contains("success:启用成功。") && out.contains("updatebcm_isdatasource{\"id\":4503,") , out);
        assertTrue(out.contains("error:当前数据源已启用，不可执行该操作。"), out);
        assertTrue(out.contains("tip:当前数据源未同步，不能启用。"), out);
        // 4504 is deleted after its confirmation. 4502 is not deleted, even though its deletion
        // was confirmed too.
        assertTrue(out.contains("deletebcm_isdatasource4504") && !out.contains("deletebcm_isdatasource4502"), out);
    }

    /**
     * Sets cusname, runs btn_sync on source 4503 and saves. The update that follows is then
     * examined.
     */
    @Test
    void dataSourceSyncListsTheIscSchemasFieldsAndMarksTheSourceSynced() throws Exception {
        String out = start("form", "bcm_isdatasource", "kd.fi.bcm.formplugin.intergration.scheme.DataSourceEditPlugin", "--app", "cm",
                "--pk", "4503", "set:cusname=Stock", "item:btn_sync", "op:save");
        // the schema's three properties replace the two old rows; the REF property links to the schema it names
        String saved = out.substring(out.indexOf("updatebcm_isdatasource{\"id\":4503,"));
        // The slice starts at the update, so synstatus 2 and schema 59720 must be on the saved
        // source, not only somewhere earlier in the output.
        assertTrue(saved.contains("\"synstatus\":\"2\"") && saved.contains("\"iscschema\":59720,"), out);
        // The REF property keeps entry id 45031 and seq 1. It points subitem at schema 59725 with
        // subitem type isc_metadata_schema, and basedata and measure stay 0.
        assertTrue(saved.contains("{\"id\":45031,\"seq\":1,\"field\":\"org\",\"simpcode\":\"org\",\"itemname\":\"Org\",\"datatype\":\"REF\","
                + "\"basedata\":\"0\",\"measure\":\"0\",\"subitemtype\":\"isc_metadata_schema\",\"subitem\":\"59725\"}"), out);
        // The other two properties keep their own datatypes, varchar and decimal, and amount takes
        // seq 3.
        assertTrue(saved.contains("\"field\":\"account\",\"simpcode\":\"account\",\"itemname\":\"Account\",\"datatype\":\"varchar\"")
                && saved.contains("\"seq\":3,\"field\":\"amount\",\"simpcode\":\"amount\",\"itemname\":\"Amount\",\"datatype\":\"decimal\""), out);
        // No text fqty may remain anywhere in the saved update.
        assertFalse(saved.contains("fqty"), out);
    }

    /**
     * The sync starts from more stored rows than the schema has properties, and every old row must
     * be gone afterwards.
     */
    @Test
    void dataSourceSyncDropsEveryOldRowBeyondTheSchemasFields() throws Exception {
        // eight old rows against the schema's three properties
        StringBuilder rows = new StringBuilder();
        // Builds eight JSON rows with ids 45031 to 45038, seq 1 to 8, and field and simpcode old0
        // to old7. Every row but the first gets a leading comma; for i 0 the row is
        // {"id":45031,"seq":1,"field":"old0",...}.
        for (int i = 0; i < 8; i++) {
            rows.append(i == 0 ? "" : ",").append("{\"id\":").append(45031 + i).append(",\"seq\":").append(i + 1)
                    .append(",\"field\":\"old").append(i).append("\",\"simpcode\":\"old").append(i).append("\",\"datatype\":\"1\",\"measure\":\"0\"}");
        }
        // --stored gives record 4503 these eight rows and schema 59720 before the form opens, so
        // btn_sync works on them.
        String out = start("form", "bcm_isdatasource", "kd.fi.bcm.formplugin.intergration.scheme.DataSourceEditPlugin", "--app", "cm",
                "--pk", "4503", "--stored", "bcm_isdatasource={\"id\":4503,\"number\":\"ERPSTOCK\",\"name\":\"ERP stock\",\"catalog\":5,"
                        + "\"enable\":\"0\",\"synstatus\":\"2\",\"type\":\"1\",\"iscschema\":59720,\"entryentity\":[" + rows + "]}",
                "item:btn_sync");
        // Only the output after the sync step is checked.
        String synced = out.substring(out.indexOf("==item:btn_sync"));
        assertTrue(synced.contains("entryentity:3rows"), synced);
        assertTrue(synced.contains("\"field\":\"org\"") && synced.contains("\"field\":\"amount\""), synced);
        // No row whose field starts with old is left, whatever its position among the eight.
        assertFalse(synced.contains("\"field\":\"old"), synced);
    }

    /**
     * Adds a row, picks dimension 15 in row 2, deletes row 1 and saves scheme 59615 of model 1. A
     * second run opens the upload log list for batch 59699.
     */
    @Test
    void uploadSchemeRefusesATakenDimensionAndSavesTheRowsAsItsConfig() throws Exception {
        String out = start("form", "bcm_erpuploadscheme", "kd.fi.bcm.formplugin.twotiererp.upload.BcmErpUploadSchemeFormPlugin", "--app", "cm",
                "--pk", "59615", "--param", "model=1", "item:advcontoolbarap:btn_add", "set:dimension[2]=15", "row:entryentity=1",
                "item:advcontoolbarap:btn_delete", "op:save");
        // The repeated dimension is refused, and the value of dimension[2] is left null.
        assertTrue(out.contains("tip:请勿选择重复维度。[bcm_erpuploadscheme]valuedimension[2]:null"), out);
        // The config is a JSON string stored in a column, so its quotes carry one more escaping
        // level. It starts with an empty commonFilter and an Entity row with dimension id 11.
        assertTrue(out.contains("updateepbs_mcrptscheme{\"id\":59615,\"model\":1,\"number\":\"UP01\",\"name\":\"UploadB\",\"config\":\"{\\\"commonFilter\\\":[],"
                + "\\\"config\\\":[{\\\"dimension\\\":\\\"Entity\\\",\\\"dimensionId\\\":11,"), out);
        // The config string ends with model id 1 before its closing quote.
        assertTrue(out.contains("\\\"modelId\\\":1}\""), out);

        String gone = start("form", "bos_list", "kd.fi.bcm.formplugin.twotiererp.upload.BcmErpUploadLogListPlugin", "--app", "cm",
                "--list", "bcm_mcsnapshot", "--param", "batchId=59699");
        // The log list is refused for batch 59699, whose data the reply reports as cleared.
        assertTrue(gone.contains("opencancelled:数据已被清理，无法查看。"), gone);
    }

    /**
     * The first OK has forceclear set but no process or currency and is refused. After process
     * 1701 and currency 1601 are set, the second OK saves import mode 4602.
     */
    @Test
    void replacingImportModeNeedsProcessAndCurrencyToForceClearingAndKeepsItsClearedMembers() throws Exception {
        String out = start("form", "di_importmode", "kd.fi.bcm.formplugin.intergration.di.DIImportModelPlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=1", "--pk", "4602", "set:forceclear=true", "click:btn_ok", "set:process=1701",
                "set:currency=1601", "click:btn_ok");
        // the cleared members are described by their dimension and member names
        assertTrue(out.contains("otherdim=\"Account|Cash;\""), out);
        assertTrue(out.contains("==click:btn_ok[di_importmode]tip:请先设置上下文。"), out);
        // The update keeps importmode 2 and otherdim, with forceclear, process and currency in
        // that key order.
        assertTrue(out.contains("updatedi_importmode{\"id\":4602,\"model\":1,\"number\":\"IM02\",\"name\":\"Replace\",\"importmode\":\"2\","
                + "\"otherdim\":\"Account|Cash;\",\"forceclear\":true,\"process\":1701,\"currency\":1601,"), out);
        // The clear config row ties Account member 1510 to import mode 4602.
        assertTrue(out.contains("insertdi_cleardataconfig{\"id\":5000000402,\"importmode\":4602,\"dimtype\":\"Account\",\"dimmemberid\":1510,"), out);
        assertTrue(out.contains("\"opdescription\":\"修改集成模式为“替换导入”。\""), out);
    }

    /**
     * On the dimension mapping page of data source 1, row 0 is enabled, deleted while enabled and
     * then disabled. Further runs check the other-dimension picker, the reference picker and the
     * export.
     */
    @Test
    void dimensionMappingEnablesAMappingRefusesToDeleteItWhileEnabledAndExportsTheChosenMemberMappings() throws Exception {
        String out = start("form", "bcm_dimensionmapping", "kd.fi.bcm.formplugin.intergration.DimensionMappingPluginNew", "--app", "cm",
                "--param", "modelId=1L", "set:datasource=1", "row:treeentryentity=0", "item:btn_enable", "row:treeentryentity=0",
                "op:deleteentry", "item:btn_disable");
        // the accounting-source mappings of the model: float 0, 1 and 2, not the formula mapping M03
        assertTrue(out.contains("\"mappingid\":5101,\"markcode\":\"M02\"") && out.contains("\"mappingid\":5103,\"markcode\":\"M00\""), out);
        // After the enable, mapping 5101 is saved with isenable 1; isenable 0 must also appear
        // once the disable has run.
        assertTrue(out.contains("success:启用成功。") && out.contains("\"id\":5101,") && out.contains("\"isenable\":\"1\"}"), out);
        // The delete operation is reported as cancelled in the same marker, right after the tip.
        assertTrue(out.contains("tip:已启用的记录无法删除。[bcm_dimensionmapping]operationdeleteentry:cancelled"), out);
        assertTrue(out.contains("success:禁用成功。") && out.contains("\"isenable\":\"0\"}"), out);

        // the other-dimension picker of the Customer row offers what no row maps (Supplier); the row takes it
        String other = start(run("J4-03", 1));
        // The picker hands its chosen row, with id 0 and number SUP, back to the parent.
        assertTrue(other.contains("\"formId\":\"bcm_other_dimension\"") && other.contains("returntoparent:{\"id\":0,\"seq\":1,\"number\":\"SUP\""), other);
        assertTrue(other.contains("\"mappingid\":5102,\"markcode\":\"M01\",\"isfloat\":\"1\",\"asstid\":5202,\"otherdim\":\"核算维度：Supplier\""), other);
        // the reference picker of row M02 refuses OK without a row, then returns the public mapping into the row
        String ref = start(run("J4-03", 2));
        // The first OK, with no checked row, is refused; the later checks match the M02 row.
        assertTrue(ref.contains("tip:请勾选一个方案再操作。") && ref.contains("\"markcode\":\"M02\"}"), ref);
        // refdetailid stays null when a public mapping is chosen.
        assertTrue(ref.contains("\"reftype\":\"1\",\"refid\":4911,\"refdetailid\":null,\"refdesc\":\"公共映射：Currency<-Customer\""), ref);

        // The export callback returns two pairs: 5101 M02, which exists, and 5999 M99, which does
        // not. The download still happens, and a tip names the missing one.
        String export = start("form", "bcm_membermapnew", "kd.fi.bcm.formplugin.intergration.MemberMappingNewPlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=1", "set:model=1", "set:datasource=1", "item:btn_export",
                "return:dimMapCallBack=pairs:[[5101,\"M02\"],[5999,\"M99\"]]");
        assertTrue(export.contains("\"formId\":\"bcm_dimensionmapselect\""), export);
        assertTrue(export.contains("download:tempfile/download.do"), export);
        assertTrue(export.contains("tip:dimensionmapping5999doesnotexist"), export);
        assertTrue(export.contains("\"opdescription\":\"体系M1公共成员映射导出成功。\""), export);
    }

    @Test
    void memberMappingImportNeedsAFileAndImportsTheChosenMappingsRowsWhoseTargetIsAMemberOfItsDimension() throws Exception {
        // Prefix for steps run on the child import form opened by btn_import.
        String page = "child:bcm_membermapimportstart:";
        // On the child form: OK before any file is refused, the target mapping field gets 5101
        // M02, the workbook is uploaded and OK imports it.
        String out = start("form", "bcm_membermapnew", "kd.fi.bcm.formplugin.intergration.MemberMappingNewPlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=1", "set:model=1", "set:datasource=1", "item:btn_import", page + "click:btnok",
                page + "click:txttardimmapping", page + "return:dimMapCallBack=pairs:[[5101,\"M02\"]]",
                page + "upload:btnupload=example/J4-membermap.xlsx", page + "click:btnok");
        // The import form opens with importCloseCallBack as its close callback.
        assertTrue(out.contains("\"formId\":\"bcm_membermapimportstart\"") && out.contains("\"callback\":\"importCloseCallBack\""), out);
        assertTrue(out.contains("error:请上传数据文件后操作。"), out);
        // sheet M02: 1122's mapping replaced (A02 -> A03), 2241 -> A04 added, Z99 is no Account; M04 was not chosen
        assertTrue(out.contains("deletebcm_membermapentity4802") && out.contains("\"dimmapid\":5101,\"bcmmember\":\"A03\",\"asstmember\":\"1122\""), out);
        // 2241 to A04 is inserted under mapping 5101.
        assertTrue(out.contains("\"dimmapid\":5101,\"bcmmember\":\"A04\",\"asstmember\":\"2241\""), out);
        // No row at all is written for mapping 5105.
        assertFalse(out.contains("\"dimmapid\":5105"), out);
        // Two rows are imported, the replaced one and the added one; the failures are listed in
        // the detail.
        assertTrue(out.contains("\"title\":\"导入成功2行，展开详情查看失败数据。\""), out);
        // Each failure line names its sheet and row, and the escaped \n in the expected text
        // separates them.
        assertTrue(out.contains("M02,row4:targetmemberZ99isnotindimensionAccount\\nM04,row1:nochosendimensionmapping"), out);
    }

    /**
     * Disables row 0, then row 1 of the base data config list. A second run exports public member
     * mappings 4911 and 4999.
     */
    @Test
    void baseDataConfigInUseByAMappingSetCannotBeDisabledWhileAnUnusedOneCan() throws Exception {
        String out = start("form", "bcm_bdconfig", "kd.fi.bcm.formplugin.intergration.scheme.BDConfigPlugin", "--app", "cm",
                "row:entryentity=0", "item:btn_disenable", "row:entryentity=1", "item:btn_disenable");
        // Row 0's config is referenced by mapping set MAP01, so its disable is refused.
        assertTrue(out.contains("error:选中数据被[MAP01;]引用，不能失效。"), out);
        assertTrue(out.contains("success:操作成功，所选元数据已失效。"), out);
        assertTrue(out.contains("updatebcm_bdconfig{\"id\":4902,\"number\":\"bd_supplier\",\"name\":\"Supplier\",\"source\":\"1\",\"enable\":\"0\""), out);
        // No update of 4901 appears, so the refused row stays as stored; only 4902 gets enable 0.
        assertFalse(out.contains("updatebcm_bdconfig{\"id\":4901"), out);

        String export = start("form", "bcm_pubmembermapping", "kd.fi.bcm.formplugin.intergration.scheme.PubMemberMappingPlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=1", "item:btn_export", "return:dimMapCallBack=[4911,4999]");
        // 4999 does not exist, yet the download still happens and the missing id is named in a
        // tip.
        assertTrue(export.contains("download:tempfile/download.do") && export.contains("tip:mapping4999doesnotexist"), export);
    }

    /**
     * The scheme is saved after each stage of filling: number and name only; then scheme 4401 and
     * scenario; then the org picker's answer B; then reports, statuses, file settings, process and
     * robots. The last save changes the number from the taken RPA00 to RPA01.
     */
    @Test
    void rpaSchemeSaveAsksForScenarioThenOrganisationThenReportsRefusesATakenNumberAndSavesThePickedOrgsReportsProcessAndRobots() throws Exception {
        String out = start("form", "bcm_isrpascheme", "kd.fi.bcm.formplugin.intergration.scheme.IsRpaSchemePlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=\"1\"", "--param", "addNew=\"add_new\"", "set:number=RPA00", "set:name=Robot", "item:btn_save",
                "set:scheme=4401", "set:scenario=5000000201", "item:btn_save",
                "return:entity0=rows:[{\"k\":0,\"seq\":1,\"number\":\"B\",\"name\":\"OrgB\",\"mid1\":3000000102,\"filltypevalue1\":10}]", "item:btn_save",
                "op:newreport", "return:multitemplate=[4451,4452]", "set:entityflowstatus=,B,", "set:reportstatus=,A,B,", "set:filetype=1",
                "set:fileaddress=D:\\RPA", "set:rpaprocess=P01", "set:unattendedtype=1", "set:runrobot=,59910,59911,", "item:btn_save",
                "set:number=RPA01", "item:btn_save");
        // the RPA service's processes of the user and the robots of the picked process
        assertTrue(out.contains("rpaprocessitems:[P01=P01Ledger_collect,P02=P02Report_fill]"), out);
        // Each robot item shows its id and its name with the id run together, for robots 59910 and
        // 59911 of process P01.
        assertTrue(out.contains("runrobotitems:[59910=Bot-A59910,59911=Bot-B59911]"), out);
        // runrobot and agentid hold the robot ids and agentName their names, each comma-joined
        // without the outer commas given in set:runrobot.
        assertTrue(out.contains("\"rpaprocess\":\"P01\",\"procver\":\"\",\"proccode\":\"P01\",\"procname\":\"Ledger_collect\",\"runrobot\":\"59910,59911\","
                + "\"agentid\":\"59910,59911\",\"agentName\":\"Bot-A,Bot-B\""), out);
        int scenario = out.indexOf("tip:请先选择情景。");
        int org = out.indexOf("tip:请先选择组织。");
        int report = out.indexOf("tip:请先选择报表。");
        int taken = out.indexOf("tip:“编码”已存在。");
        // indexOf gives -1 for missing text, so scenario > 0 requires the first tip, and each
        // later comparison requires the next tip to exist and to come after the one before.
        assertTrue(scenario > 0 && org > scenario && report > org && taken > report, out);
        // the chosen organisation is shown by name; the saved scheme holds it at its own level, the two picked reports
        // and the statuses without their outer commas
        assertTrue(out.contains("entity0=\"OrgB\""), out);
        // matches needs the whole output to fit, and (?s) lets .* cross line breaks. [^}]* keeps
        // each entry inside one object, so 4451 and 4452 must close the two report entries in that
        // order.
        assertTrue(out.matches("(?s).*insertbcm_isrpascheme\\{\"id\":5000000402,\"number\":\"RPA01\".*\"reportentry\":\\[\\{[^}]*\"basedatafield\":4451},"
                + "\\{[^}]*\"basedatafield\":4452}],\"entryentity\":\\[\\{[^}]*\"entityscope\":\"10\",\"entity\":3000000102}],"
                + "\"entityflowstatus\":\"B\",\"reportstatus\":\"A,B\".*"), out);
        // Nothing is stored under RPA00 with name Robot, so the earlier saves wrote no scheme.
        assertFalse(out.contains("\"number\":\"RPA00\",\"name\":\"Robot\""), out);
    }

    /**
     * Run 0 of J4-10 opens the execution page from the DI list, tries an org not assigned to the
     * scheme and a period that is not open, then imports, converts and exports for org C.
     */
    @Test
    void diImportRefusesAnUnassignedOrgAndAClosedPeriodAndImportsConvertsAndExportsTheSchemesSourceRowsForTheOpenOrg() throws Exception {
        // the execution page, opened by the DI list's btn_codetail
        String out = start(run("J4-10", 0));
        // The execution page opens as a modal with model id 1.
        assertTrue(out.contains("\"formId\":\"di_executdetailreport\",\"showType\":\"Modal\",\"params\":{\"modelId\":1}"), out);
        assertTrue(out.contains("tip:OrgA未分配给当前方案。"), out);
        assertTrue(out.contains("tip:当前期间未开启，无法操作。"), out);
        assertTrue(out.contains("success:导入完成。"), out);
        // two source rows of scheme IS01 (the IS02 row stays out), imported for org C under the replacing import mode
        assertTrue(out.contains("\"org\":3000000104,\"scheme\":4401,\"importmode\":\"2\",\"error\":\"导入完成。，导入数据：2，规则派生数据：0，"), out);
        // Same cut as for the collection record: the record ends at its first closing brace, so
        // scheme and org are read from this insert only.
        String record = out.substring(out.indexOf("insertbcm_isschemeexecuterec{\"id\":5000000409,"));
        record = record.substring(0, record.indexOf('}'));
        assertTrue(record.contains("\"scheme\":4401,") && record.contains("\"org\":3000000104,"), out);
        // The two imported source rows are shown with ten decimals: 120 for account 1001 and 45
        // for 1122.
        assertTrue(out.contains("faccount=1001,fentity=C,famount=120.0000000000") && out.contains("faccount=1122,fentity=C,famount=45.0000000000"), out);
        // converted by the account maps, org C taken from the scheme's default orgs (EIRpt, EC at C's CNY), and exported
        // into C's cube data
        assertTrue(out.contains("success:转换完成。") && out.contains("success:导出完成。"), out);
        // The 120 imported for account 1001 lands on A01, and the 45 of 1122 on A02, both at EIRpt
        // and CNY.
        assertTrue(out.contains("insertolap_cell{\"id\":5000000436,\"cube\":\"M1\",\"Entity\":\"C\",\"Scenario\":\"ACT\",\"Year\":\"FY2024\",\"Period\":\"M01\","
                + "\"Account\":\"A01\",\"Process\":\"EIRpt\",\"Currency\":\"CNY\",\"FMONEY\":120.0000000000}"), out);
        assertTrue(out.contains("\"Period\":\"M01\",\"Account\":\"A02\",\"Process\":\"EIRpt\",\"Currency\":\"CNY\",\"FMONEY\":45.0000000000}"), out);
    }

    /**
     * Run 1 of J4-10 picks the shared org C again, and the execution record must be found under
     * C's own member.
     */
    @Test
    void diExecutionFindsTheRecordOfASharedOrgAgainUnderItsOwnMember() throws Exception {
        String out = start(run("J4-10", 1));
        // the shared C is kept under C (3000000104), so picking it again finds that record
        assertTrue(out.contains("insertbcm_isschemeexecuterec{\"id\":5000000408,\"model\":1,\"scheme\":4401,\"org\":3000000104,"), out);
        // No execution record is stored under 3000000105.
        assertFalse(out.contains("\"org\":3000000105"), out);
        // Splitting without a limit gives one piece more than there are markers, as long as the
        // output does not end with the marker. Two records give three pieces, so the result is 2.
        assertEquals(2, out.split("insertbcm_isschemeexecuterec").length - 1, out);
    }

    /**
     * The service receives one JSON object with an extra key, unknown. The log row is written with
     * the known keys and collector 1, and unknown is dropped.
     */
    @Test
    void eventLogApiWritesTheCollectionLogFieldsItKnowsForAPermittedUser() throws Exception {
        String out = start("service", "kd.fi.bcm.formplugin.intergration.ISEventLogServiceAPIPlugin", "doCustomService",
                "[{\"model\":1,\"scheme\":4401,\"org\":3000000104,\"fy\":3000000300,\"period\":5000000401,\"scenario\":5000000201,"
                        + "\"error\":\"OpenAPIreportfetch\",\"unknown\":\"x\"}]");
        assertTrue(out.contains("\"message\":\"调用报表OpenAPI，日志追踪记录成功。\",\"success\":true"), out);
        assertTrue(out.contains("insertbcm_isschemecollectlog{\"id\":5000000402,\"model\":1,\"fy\":3000000300,\"period\":5000000401,\"scenario\":5000000201,\"org\":3000000104,"
                + "\"scheme\":4401,\"error\":\"OpenAPIreportfetch\",\"collector\":1,"), out);
        assertFalse(out.contains("\"unknown\""), out);
    }

    /**
     * Renaming enabled scheme 4401 cancels the save and writes no update. Renaming disabled 4402
     * saves it and logs the new number and name.
     */
    @Test
    void anEnabledIntegrationSchemeCannotBeChangedWhileADisabledOneSaves() throws Exception {
        String enabled = start("form", "bcm_isscheme", "kd.fi.bcm.formplugin.intergration.scheme.ISSchemeEditPlugin", "--app", "cm",
                "--pk", "4401", "--param", "KEY_MODEL_ID=1", "set:name=Ledger2", "op:save");
        assertTrue(enabled.contains("tip:方案已启用不能修改。[bcm_isscheme]operationsave:cancelled"), enabled);
        assertFalse(enabled.contains("updatebcm_isscheme"), enabled);

        String disabled = start("form", "bcm_isscheme", "kd.fi.bcm.formplugin.intergration.scheme.ISSchemeEditPlugin", "--app", "cm",
                "--pk", "4402", "--param", "KEY_MODEL_ID=1", "set:name=Excel2", "op:save");
        assertTrue(disabled.contains("updatebcm_isscheme{\"id\":4402,\"model\":1,\"number\":\"IS02\",\"name\":\"Excel2\""), disabled);
        assertTrue(disabled.contains("\"opdescription\":\"IS02Excel2保存成功。\""), disabled);
    }

    /**
     * The limit is passed as 3i and the route as bcm. Row 1 is selected before btn_sql builds the
     * script for it.
     */
    @Test
    void sqlModeShowsTheQuerysOwnColumnsUpToTheLimitScriptsTheSelectedRowAndShowsTheDatabasesRefusal() throws Exception {
        String out = start("form", "bcm_query_result", "kd.fi.bcm.formplugin.dataquery.SqlQueryResultPlugin", "--app", "cm",
                "--param", "sql=\"select fid, fnumber, fname from t_bcm_isscheme where fmodelid = 1 order by fid\"",
                "--param", "dbRoute=\"bcm\"", "--param", "limit=3i", "row:entryentity=1", "item:btn_sql");
        // five schemes of model 1, three shown, each with the query's columns
        assertTrue(out.contains("entryentity:3rows") && !out.contains("\"FID\":\"4404\""), out);
        // Column keys come upper-cased from the query's own column list.
        assertTrue(out.contains("\"FID\":\"4402\",\"FNUMBER\":\"IS02\",\"FNAME\":\"Excelupload\""), out);
        // The link given after openurl: runs up to the ==final marker.
        String url = out.substring(out.indexOf("openurl:") + "openurl:".length(), out.indexOf("==final"));
        // The script is read back from the temporary file cache through that link and decoded as
        // UTF-8.
        String script = new String(kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)
                .readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        // The script holds exactly one INSERT, for the selected row 4402, with the query's columns
        // and the text values quoted.
        assertEquals("INSERT INTO t_bcm_isscheme (FID,FNUMBER,FNAME) VALUES (4402, 'IS02', 'Excel upload');\n", script);

        String wrong = start("form", "bcm_query_result", "kd.fi.bcm.formplugin.dataquery.SqlQueryResultPlugin", "--app", "cm",
                "--param", "sql=\"select fid, fnumber from t_bcm_isschemes\"", "--param", "dbRoute=\"bcm\"");
        // For a misspelled table the grid has no rows, and the database's own refusal is shown in
        // the text area.
        assertTrue(wrong.contains("entryentity:0rows") && wrong.contains("infomationtextarea=\"SQLfailed:Table\\\"T_BCM_ISSCHEMES\\\"notfound"), wrong);
    }

    /**
     * Run 2 of J4-01 leaves a required dimension empty, run 3 queries A1 and B and edits a cell,
     * and run 6 edits and then refreshes through the query page.
     */
    @Test
    void olapResultTabListsTheCubeCellsOfTheChosenMembersAndNeedsEveryRequiredDimension() throws Exception {
        String noAccount = start(run("J4-01", 2));
        // The refusal leaves the grid empty, not filled with a partial query.
        assertTrue(noAccount.contains("tip:请填写必录项。") && noAccount.contains("entryentity:0rows"), noAccount);

        String out = start(run("J4-01", 3));
        // the January cells of A1 and B, each at its currency and process; B's February cell stays out
        assertTrue(out.contains("entryentity:4rows[0]{\"id\":0,\"seq\":1,\"fmoney\":\"100\",\"Entity\":\"A1\""), out);
        assertTrue(out.contains("{\"id\":0,\"seq\":3,\"fmoney\":\"75\",\"Entity\":\"B\",\"Scenario\":\"ACT\",\"Year\":\"FY2024\",\"Period\":\"M01\",\"Account\":\"A01\","
                + "\"Process\":\"EIRpt\",\"Currency\":\"USD\"}"), out);
        assertFalse(out.contains("\"fmoney\":\"90\""), out);
        // The text area shows the total and the built query, with the entity filter in (A1,B).
        assertTrue(out.contains("infomationtextarea=\"Total:4\\nselectEntity,Scenario,Year,Period,Account,Process,Currency,FMONEYfromM1whereEntityin(A1,B)"), out);
        // with editing allowed (global parameter isSupportDML), a changed amount is written to its cube cell; the rows export
        assertTrue(out.contains("success:修改成功")
                && out.contains("updateolap_cell{\"id\":4122,\"cube\":\"M1\",\"Entity\":\"A1\",") && out.contains("\"Account\":\"A02\",\"Currency\":\"CNY\",\"Process\":\"EIRpt\",\"FMONEY\":45}"), out);
        // The export reply is a download under tempfile/.
        assertTrue(out.contains("==item:btn_export[bcm_query_result]download:tempfile/"), out);

        // through the query page: after the edit, btn_refresh's new result tab reads A1/A02 back as typed (not 85, 40 + 45)
        String back = start(run("J4-01", 6));
        // The slice starts at btn_refresh, so the 45 is read from the new result tab and not from
        // the one edited before.
        back = back.substring(back.indexOf("==item:btn_refresh"));
        assertTrue(back.contains("[1]{\"id\":0,\"seq\":2,\"fmoney\":\"45\",\"Entity\":\"A1\""), back);
    }

    /**
     * Tries a formula with no function, then one with ACCT and V, opens the guide for the V clause
     * with rowSelect 1, and takes back the guide's answer v("A1").
     */
    @Test
    void formulaEditorRefusesTextWithoutAFunctionAndSwapsTheChosenClauseForTheGuidesAnswer() throws Exception {
        String out = start("form", "bcm_rptformula", "kd.fi.bcm.formplugin.intergration.formula.RptFormulaPlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=1", "set:txtadvance_tag=1+2", "click:btnformula", "set:txtadvance_tag=ACCT(\"1001\",1)+V(\"B\")",
                "click:btnformula", "return:formulaedit={\"formula\":\"V(\\\"B\\\")\",\"rowSelect\":1}", "return:updateFormula=\"v(\\\"A1\\\")\"");
        // the report information formulas have no guide and stay out of the tree
        assertTrue(out.contains("formulatreenode:xgetcolsum") && !out.contains("formulatreenode:newrptinfo") && !out.contains("formulatreenode:rptdate"), out);
        // 1+2 holds no function, so the first formula check is refused.
        assertTrue(out.contains("==click:btnformula[bcm_rptformula]error:公式解析错误,请检查右侧输入公式。"), out);
        // The guide opened for the selected clause is the single formula form, with accttype v and
        // that clause as its formula.
        assertTrue(out.contains("\"formId\":\"bcm_singleformula\"") && out.contains("\"accttype\":\"v\",\"formula\":\"v(\\\"B\\\")\""), out);
        // the second clause is replaced, the first kept
        assertTrue(out.contains("txtadvance_tag=\"ACCT(\\\"1001\\\",1)+v(\\\"A1\\\")\""), out);

        // In this run the chosen clause, newrptinfo, has no guide. btnconfirm then opens the ACCT
        // form, whose answer is returned to the parent.
        String noGuide = start("form", "bcm_rptformula", "kd.fi.bcm.formplugin.intergration.formula.RptFormulaPlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=1", "return:formulaedit={\"formula\":\"newrptinfo(\\\"name\\\")\",\"rowSelect\":0}",
                "click:btnconfirm", "return:setFormula=\"acct(\\\"1001\\\",1)\"");
        assertTrue(noGuide.contains("tip:该公式不存在公式向导。"), noGuide);
        assertTrue(noGuide.contains("\"formId\":\"bcm_acctformula\"") && noGuide.contains("returntoparent:\"acct(\\\"1001\\\",1)\""), noGuide);
    }

    /**
     * Run 2 of J4-09 adds a scheme from the DI list in catalog 59960. Runs 3, 4 and 6 cover
     * editing IS02, a stored scheme and the copy dialog.
     */
    @Test
    void aNewDiSchemeSavesWithAMappingPerDimensionAndIsConfirmedOnlyWhenEveryDimensionIsMapped() throws Exception {
        // the editor opened by the DI list's btn_add, in the focused catalog
        String out = start(run("J4-09", 2));
        assertTrue(out.contains("\"formId\":\"di_schemeedit\",\"showType\":\"MainNewTabPage\",\"caption\":\"方案新增\","
                + "\"params\":{\"KEY_MODEL_ID\":\"1\",\"templatecatalog\":59960}"), out);
        // The new editor holds catalog 59960, and a tip names the number, name and importmodeid
        // fields.
        assertTrue(out.contains("templatecatalog=59960") && out.contains("tip:“\"number\"，\"name\"，\"importmodeid\""), out);
        // the source table's columns are offered, the non-character ones as the metric
        assertTrue(out.contains("singlemetricitems:[") && out.contains("famount=famount"), out);
        assertTrue(out.contains("success:保存成功。") && out.contains("insertbcm_isscheme{") && out.contains("\"extendstable\":\"t_di_sourcedata\""), out);
        // Each of the seven dimensions must get mappedtype 6. The message starts with the
        // dimension, so a failure shows which one.
        for (String dim : new String[]{"Entity", "Scenario", "Year", "Period", "Account", "Process", "Currency"}) {
            assertTrue(out.contains("\"number\":\"" + dim + "\",\"mappedtype\":\"6\""), dim + out);
        }
        assertTrue(out.contains("==child:di_schemeedit:item:enable[di_schemeedit]success:确认成功。"), out);

        // IS02, in the DI catalog, opened for edit by its link
        String unmapped = start(run("J4-09", 3));
        assertTrue(unmapped.contains("\"caption\":\"方案修改\",\"status\":\"EDIT\",\"params\":{\"scheme\":4402}"), unmapped);
        // Each dimension without a mapping is listed in one error; the check names the first two
        // and Currency.
        assertTrue(unmapped.contains("error:[维度“Entity”没有维度映射。,维度“Scenario”没有维度映射。") && unmapped.contains("维度“Currency”没有维度映射。"), unmapped);
        assertFalse(unmapped.contains("success:确认成功。"), unmapped);
        // unconfirming a disabled scheme without extended table takes it back to merge import
        assertTrue(unmapped.contains("success:反确认成功。") && unmapped.contains("insertbcm_isimportmode{\"id\":5000000402,\"scheme\":4402,\"number\":\"IS02\",\"name\":\"Excelupload\",\"importmode\":\"1\""), unmapped);

        // a stored scheme on an integration object opens with its source fields and keeps its dimension mappings
        String stored = start(run("J4-09", 4));
        // Integration object 59720's fields are offered, with amount as the only metric item.
        assertTrue(stored.contains("singlemetricitems:[amount=Amount]") && stored.contains("sourceobj=59720"), stored);
        // No delete of dimension or single mappings appears, so opening the stored scheme keeps
        // them.
        assertFalse(stored.contains("deletebcm_isdimmap") || stored.contains("deletebcm_issinglemap"), stored);

        // the copy dialog of the DI list, for a confirmed scheme alone
        String copy = start(run("J4-09", 6));
        assertTrue(copy.contains("tip:方案维度映射未确认，确认的方案才允许复制。"), copy);
        assertTrue(copy.contains("\"formId\":\"bcm_isschemecopy\",\"showType\":\"Modal\",\"params\":{\"modelId\":1,\"scheme\":4401}"), copy);
        assertTrue(copy.contains("tip:方案编码重复，请修改。") && copy.contains("\"number\":\"IS15\",\"name\":\"GL2\""), copy);
        // After the copy, the list shows three rows, with the new 5000000402 IS15 among them.
        assertTrue(copy.contains("success:复制成功。[di_schemelist]billlistaprows:3[4401IS01ERPledger,4407IS05GLbalance,5000000402IS15GL2]"), copy);
    }

    @Test
    void twoTierModulePagesOfferTheCatalogsTemplatesAndTheOrgsCheckSettingsMoveEachRowOnceAndTheSchemeSavesTheChosenRows() throws Exception {
        // On the templates module, rows 0, 1 and 0 again are moved right, then target row 1 is
        // moved back.
        String templates = start("form", "bcm_twotiererp_normal", "kd.fi.bcm.formplugin.twotiererp.TwoTierERPNormalPlugin", "--app", "cm", "--param", "KEY_MODEL_ID=1",
                "--param", "module_index=1", "--parent-form", "bcm_twotiererp_distribution", "row:srcentryentity=0", "click:btn_right",
                "row:srcentryentity=1", "click:btn_right", "row:srcentryentity=0", "click:btn_right", "row:tarentryentity=1", "click:btn_left");
        // Only the state after ==final is checked, so earlier renderings of the grids do not
        // count.
        String fin = templates.substring(templates.indexOf("==final"));
        // the templates of the catalog and the catalogs below it
        assertTrue(fin.contains("\"srcid\":4451,\"srcnumber\":\"T01\",\"srcname\":\"Balancesheet\"") && fin.contains("\"srcid\":4452,\"srcnumber\":\"T02\""), fin);
        // a row already chosen is not added twice; the row moved back leaves
        assertTrue(fin.contains("entrytarentryentity:1rows[0]{\"id\":0,\"seq\":1,\"tarid\":4451,\"tarnumber\":\"T01\""), fin);

        // Searching with nothing typed is refused; then org 101 is picked in the tree and source
        // row 1 is moved right.
        String checks = start("form", "bcm_twotiererp_entitytemplate", "kd.fi.bcm.formplugin.twotiererp.TwoTierERPEntityTemplatePlugin", "--app", "cm", "--param",
                "KEY_MODEL_ID=1", "--param", "module_index=4", "--parent-form", "bcm_twotiererp_distribution", "click:searchnext",
                "tree:treeview_entity=101", "row:srcentryentity=1", "click:btn_right");
        assertTrue(checks.contains("tip:请先输入需要搜索的内容后按回车键。"), checks);
        String after = checks.substring(checks.indexOf("==final"));
        // org A gets the settings of itself and of the root, not those of org C
        assertTrue(after.contains("\"srcnumber\":\"CF01\"") && after.contains("\"srcnumber\":\"CF02\"") && !after.contains("CF03"), after);
        assertTrue(after.contains("entrytarentryentity:1rows[0]{\"id\":0,\"seq\":1,\"tarid\":4912"), after);

        // Row 1 moved twice and row 3 moved once leave two target rows.
        String members = start("form", "bcm_twotiererp_dimmember", "kd.fi.bcm.formplugin.twotiererp.TwoTierERPDimMemberPlugin", "--app", "cm", "--param", "KEY_MODEL_ID=1",
                "--param", "module_index=7", "--parent-form", "bcm_twotiererp_distribution", "row:srcentryentity=1", "click:btn_right",
                "row:srcentryentity=3", "click:btn_right", "row:srcentryentity=1", "click:btn_right");
        String m = members.substring(members.indexOf("==final"));
        assertTrue(m.contains("entrytarentryentity:2rows"), m);
        assertTrue(m.contains("\"tarid\":101,\"tarnumber\":\"A\",\"tarname\":\"OrgA\",\"tardatatype\":\"\",\"tarrange\":\"10\",\"tardim\":\"Entity\""), m);

        // For scheme 4901: target row 0 of the templates child is removed and saved, source row 0
        // is moved and saved, member row 3 on tab 7 is moved and saved, and the scheme is issued.
        String scheme = start("form", "bcm_twotiererp_distribution", "kd.fi.bcm.formplugin.twotiererp.TwoTierERPDistributionPlugin", "--app", "cm", "--param", "schemeId=4901L",
                "child:bcm_twotiererp_normal:row:tarentryentity=0", "child:bcm_twotiererp_normal:click:btn_left", "item:btn_save",
                "child:bcm_twotiererp_normal:row:srcentryentity=0", "child:bcm_twotiererp_normal:click:btn_right", "item:btn_save",
                "tab:tabap=tabpageap7", "child:bcm_twotiererp_dimmember:row:srcentryentity=3", "child:bcm_twotiererp_dimmember:click:btn_right",
                "item:btn_save", "item:btn_issue");
        assertTrue(scheme.contains("\"formId\":\"bcm_twotiererp_normal\",\"showType\":\"InContainer\",\"params\":{\"KEY_MODEL_ID\":1,\"module_index\":1}"), scheme);
        // One of the saves finds nothing to save, and the issue opens the execute form.
        assertTrue(scheme.contains("tip:没有数据需要保存。") && scheme.contains("\"formId\":\"epbs_disschemeexecute\""), scheme);
        // the template chosen in place of the stored T02, the other modules' stored rows and the dimension snapshot
        assertTrue(scheme.contains("deleteepbs_mcdisschemedetail4931store:insertepbs_mcdisschemedetail{\"id\":5000000402,\"scheme\":4901,"
                + "\"strategy\":\"bcm_templateentity\",\"dataid\":4451,"), scheme);
        // No detail for template 4452 remains after the swap.
        assertFalse(scheme.contains("\"dataid\":4452"), scheme);
        assertTrue(scheme.contains("\"strategy\":\"bcm_chkformulasetting\",\"dataid\":4912,"), scheme);
        assertTrue(scheme.contains("\"strategy\":\"bcm_dimension\",\"dataid\":11,\"entitynumber\":\"bcm_dimension\"")
                && scheme.contains("\"strategy\":\"bcm_dimension\",\"dataid\":17,\"entitynumber\":\"bcm_dimension\""), scheme);
        // the member tab's save adds org B at its own level beside the stored org A and its descendants
        assertTrue(scheme.contains("\"strategy\":\"bcm_dimmember\",\"dataid\":101,\"entitynumber\":\"bcm_entitymembertree\",\"config\":\"{\\\"range\\\":\\\"20\\\"}\"}"
                + "store:insertepbs_mcdisschemedetail{\"id\":5000000415,\"scheme\":4901,\"strategy\":\"bcm_dimmember\",\"dataid\":3000000102,"
                + "\"entitynumber\":\"bcm_entitymembertree\",\"config\":\"{\\\"range\\\":\\\"10\\\"}\"}"), scheme);
    }

    @Test
    void receivingMapsDimensionsTemplatesAndMembersAndRefusesToSaveOrAcceptWhatIsUnmatched() throws Exception {
        // Dimension mapping of batch 4951 for tenant t1, setting row 1's dimension to 11, the
        // Entity dimension's id in this data.
        String dims = start("form", "bcm_erp_dimmapping", "kd.fi.bcm.formplugin.twotiererp.BcmERPDimensionMappingPlugin", "--app", "cm", "--param", "KEY_MODEL_ID=1L",
                "--param", "batchId=4951L", "--param", "tenantId=\"t1\"", "--parent-form", "bcm_erp_mapping", "set:dimension[1]=11");
        // Entity matches by number, Region has no local dimension; mapping both to Entity is refused
        assertTrue(dims.contains("\"number\":\"Region\",\"name\":\"Region\",\"bizid\":9012,\"checkstatus\":\"0\""), dims);
        // In the final state, the row with dimension 11 carries checkstatus 0 and the tip naming
        // rows 1 and 2.
        assertTrue(dims.substring(dims.indexOf("==final")).contains("\"checkstatus\":\"0\",\"tipinfo\":\"第1行与2行维度重复，请重新配置。\",\"dimension\":11"), dims);

        String list = start("form", "bcm_erp_listmapping", "kd.fi.bcm.formplugin.twotiererp.BcmERPListMappingPlugin", "--app", "cm", "--param", "KEY_MODEL_ID=1L",
                "--param", "batchId=4951L", "--param", "tenantId=\"t1\"", "--param", "strategyNumber=\"bcm_templateentity\"",
                "--parent-form", "bcm_erp_mapping", "row:entryentity=1", "set:number_receive[1]=T02", "row:entryentity=0", "op:ignore");
        // T01 exists locally (mapped onto it, optype 2), T09 is new (optype 1)
        assertTrue(list.contains("\"number\":\"T01\",\"name\":\"Balancesheet\",\"number_receive\":\"T01\",\"id_receive\":4451,\"tip\":null,\"status\":\"1\",\"optype\":\"2\""), list);
        // In the final state, T02 typed as a received number is refused as an existing number, and
        // row 0, after op:ignore, has no received number and status 2.
        String lf = list.substring(list.indexOf("==final"));
        assertTrue(lf.contains("\"number_receive\":\"T02\",\"id_receive\":null,\"tip\":\"已存在编码。\",\"status\":\"0\""), lf);
        assertTrue(lf.contains("\"number_receive\":null,\"id_receive\":4451,\"tip\":null,\"status\":\"2\""), lf);

        String tree = start("form", "bcm_erp_treelistmapping", "kd.fi.bcm.formplugin.twotiererp.BcmERPTreeListMappingPlugin", "--app", "cm", "--param", "KEY_MODEL_ID=1L",
                "--param", "batchId=4951L", "--param", "tenantId=\"t1\"", "--param", "strategyNumber=\"bcm_dimmember\"", "--param", "isCustom=false",
                "--parent-form", "bcm_erp_mapping", "--parent-cache", "bcm_dimension=[{\"id\":9011,\"number\":\"Entity\",\"tarNumber\":\"Entity\",\"tarId\":11}]");
        // A is matched onto the local org A under the local root; Z has no local member
        assertTrue(tree.contains("\"number\":\"A\",\"name\":\"OrgA\",\"number_receive\":\"A\",\"name_receive\":\"OrgA\",\"id_receive\":101,\"parentid_receive\":100,\"parent_receive\":\"Entity-Entity\""), tree);
        // Z gets the new id 5000000402 and no received name.
        assertTrue(tree.contains("\"number\":\"Z\",\"name\":\"OrgZ\",\"number_receive\":\"Z\",\"name_receive\":null,\"id_receive\":5000000402,"), tree);

        String accept = start("form", "bcm_erp_mapping", "kd.fi.bcm.formplugin.twotiererp.BcmERPMappingMainPlugin", "--app", "cm", "--param",
                "MC_SCHEME_NOTICE_BEAN=\"{\\\"id\\\":4941,\\\"tarModelId\\\":1,\\\"batchId\\\":4951,\\\"tenantinfo\\\":\\\"t1\\\",\\\"status\\\":\\\"1\\\"}\"",
                "item:btn_accept");
        // The accept counts seven unmapped rows and fails.
        assertTrue(accept.contains("还有7条数据未映射。") && accept.contains("error:接收失败。"), accept);

        // The save task is started directly with a cache map per strategy. T09 with status 0
        // blocks the save, and nothing is inserted.
        String refused = start("task", "kd.fi.bcm.business.erp.task.ErpMappingSaveTask", "{\"model\":1,\"batchId\":4951,\"cacheMap\":{\"bcm_templateentity\":"
                + "\"[{\\\"id\\\":9031,\\\"number\\\":\\\"T01\\\",\\\"status\\\":\\\"1\\\"},{\\\"id\\\":9032,\\\"number\\\":\\\"T09\\\",\\\"status\\\":\\\"0\\\"}]\"}}");
        assertTrue(refused.contains("以下数据未匹配，无法保存：T09") && !refused.contains("insertbcm_erpreceivemapping"), refused);
        String saved = start("task", "kd.fi.bcm.business.erp.task.ErpMappingSaveTask", "{\"model\":1,\"batchId\":4951,\"cacheMap\":{\"bcm_templateentity\":"
                + "\"[{\\\"id\\\":9031,\\\"number\\\":\\\"T01\\\",\\\"tarNumber\\\":\\\"T01\\\",\\\"receiveId\\\":4451,\\\"status\\\":\\\"1\\\",\\\"opType\\\":\\\"2\\\"}]\"}}");
        // With T01 alone, matched and with opType 2, one receive mapping row is inserted for it.
        assertTrue(saved.contains("insertbcm_erpreceivemapping{\"id\":5000000402,\"model\":1,\"batchid\":4951,\"srcid\":9031,\"tarid\":4451"), saved);
        assertTrue(saved.contains("\"optype\":\"2\"") && saved.contains("\"strategynumber\":\"bcm_templateentity\""), saved);
    }

    @Test
    void receivingWizardRefusesAnUnmatchedDimensionAndSavesTheMappingRowsOfItsSteps() throws Exception {
        // The wizard refuses an immediate save because of Region. Region is then mapped to
        // dimension 15, three next steps go through the later pages, row 1 of the list step is
        // ignored, and the save succeeds.
        String out = start("form", "bcm_erp_mapping", "kd.fi.bcm.formplugin.twotiererp.BcmERPMappingMainPlugin", "--app", "cm", "--param",
                "MC_SCHEME_NOTICE_BEAN=\"{\\\"id\\\":4941,\\\"tarModelId\\\":1,\\\"srcBizModelId\\\":1,\\\"batchId\\\":4951,\\\"tenantinfo\\\":\\\"t1\\\",\\\"status\\\":\\\"1\\\"}\"",
                "item:btn_save", "child:bcm_erp_dimmapping:set:dimension[1]=15", "click:btn_next", "click:btn_next", "click:btn_next",
                "child:bcm_erp_listmapping:row:entryentity=1", "child:bcm_erp_listmapping:op:ignore", "item:btn_save");
        assertTrue(out.contains("error:以下数据未匹配，无法保存：Region") && out.contains("success:保存成功"), out);
        // the dimension step's mapping, kept while the later steps were open, and the step on screen
        assertTrue(out.contains("\"srcid\":9012,\"tarid\":15,\"tarparentid\":0,") && out.contains("\"srcnumber\":\"Region\",\"srcname\":\"Region\",\"tarnumber\":\"Account\","), out);
        assertTrue(out.contains("\"srcid\":9022,\"tarid\":101,\"tarparentid\":100,"), out);
        assertTrue(out.contains("\"srcid\":9031,\"tarid\":4451,") && out.contains("\"srcnumber\":\"T09\",\"srcname\":\"Cashflow\",\"tarname\":\"\",\"tarparent\":\"\","
                + "\"dimnumber\":\"\",\"status\":\"2\",\"optype\":\"1\""), out);
        // Eight receive mapping rows come from all the steps together; as above, the piece count
        // minus one is the number of inserts.
        assertEquals(8, out.split("insertbcm_erpreceivemapping").length - 1, out);

        // a received property: its target cell on the property step opens the property picker; the save keeps the choice
        String property = start(run("J4-15", 5));
        // The property picker opens for the Entity dimension of model 1.
        assertTrue(property.contains("\"formId\":\"bcm_erp_property\",\"showType\":\"Modal\",\"params\":{\"modelId\":1,\"KEY_MODEL_ID\":1,\"dim\":\"Entity\"}"), property);
        // The picked property target SOUTH is kept in the saved row for source 9041.
        assertTrue(property.contains("\"srcid\":9041,\"tarid\":4923,") && property.contains("\"srcnumber\":\"AREA\",\"srcname\":\"Area\",\"tarnumber\":\"SOUTH\",\"tarname\":\"South\""), property);
    }

    /**
     * The home-page collection list for scheme 4701 at fixed scenario, year, period and currency.
     * It collects with C focused, then with B focused and row 0 checked, and answers the
     * acquisition mode with modeType 1i.
     */
    @Test
    void schemeCollectionListsOnlyTheSchemesThatMapIntoTheOrgAndRunsTheChosenRow() throws Exception {
        String out = start("form", "bcm_isschemecollectlist2", "kd.fi.bcm.formplugin.intergration.scheme.ISSchemeDataCollectPlugin2",
                "--app", "cm", "--param", "page=HomePage", "--param", "modelId=1", "--param", "cslschemeId=4701", "--param", "scenarioId=5000000201",
                "--param", "yearId=3000000300", "--param", "periodId=5000000401", "--param", "currencyId=1604", "--param", "KEY_MODEL_ID=1",
                "tree:treeview_entity=3000000104", "item:btn_collect", "tree:treeview_entity=3000000102", "row:entryentity=0", "item:btn_collect",
                "return:bcm_acquisitionmode={\"modeType\":\"1i\"}");
        // IS03 fills the Entity dimension with B only: org C gets no row, so there is nothing to collect
        assertTrue(out.contains("tip:请先勾选待执行记录，再进行采集。"), out);
        // B's row lists scheme IS03, while no record of C under scheme 4403 is written.
        assertTrue(out.contains("\"orgname\":\"OrgB\",\"number\":\"IS03\""), out);
        assertFalse(out.contains("\"org\":3000000104,\"scheme\":4403"), out);
        // the synchronous run records the collection of B as successful (3) and logs it
        assertTrue(out.contains("updatebcm_isschemeexecuterec{\"id\":5000000402,\"model\":1,\"scheme\":4403,\"org\":3000000102,"), out);
        assertTrue(out.contains("\"collectstatus\":3"), out);
        assertTrue(out.contains("\"opdescription\":\"BOrgBIS03Ledgercollection,执行采集完成\""), out);
        // the ledger rows, their accounts mapped, are summed by cell into B's cube data
        assertTrue(out.contains("updateolap_cell{\"id\":4123,\"cube\":\"M1\",\"Entity\":\"B\",\"Scenario\":\"ACT\",\"Year\":\"FY2024\",\"Period\":\"M01\","
                + "\"Account\":\"A01\",\"Currency\":\"USD\",\"Process\":\"EIRpt\",\"FMONEY\":85.0000000000}"), out);
        // A02 holds 30 after the collection, also with ten decimals.
        assertTrue(out.contains("\"Account\":\"A02\",\"Currency\":\"USD\",\"Process\":\"EIRpt\",\"FMONEY\":30.0000000000}"), out);

        // the scheme tree under ACT: the catalog with IS03 only; IS04 maps Scenario onto BUD alone, so it is not offered
        String schemes = start("form", "bcm_isschemecollectlist2", "kd.fi.bcm.formplugin.intergration.scheme.ISSchemeDataCollectPlugin2",
                "--app", "cm", "--param", "page=HomePage", "--param", "modelId=1", "--param", "cslschemeId=4701", "--param", "scenarioId=5000000201",
                "--param", "yearId=3000000300", "--param", "periodId=5000000401", "--param", "currencyId=1604", "--param", "KEY_MODEL_ID=1", "tab:tabap=tabscheme");
        // The scheme tab's root node reads null null, with two nodes below it.
        assertTrue(schemes.contains("treeview_schemenode:nullnull(+2below)"), schemes);
    }

    @Test
    void schemeCollectionIsReadBackByALaterQueryAsWritten() throws Exception {
        // Calls StartJobsTest.run directly, which has the same effect as run in this class.
        String out = start(StartJobsTest.run("J4-05", 3));
        // before the collection B's A01 and A02 hold 75 and 25; the query after it reads the collected 85 and 30
        String read = out.substring(out.indexOf("==openbcm_query_result"));
        assertTrue(read.contains("\"fmoney\":\"85.0000000000\",\"Entity\":\"B\",\"Scenario\":\"ACT\",\"Year\":\"FY2024\",\"Period\":\"M01\",\"Account\":\"A01\"")
                && read.contains("\"fmoney\":\"30.0000000000\",\"Entity\":\"B\",\"Scenario\":\"ACT\",\"Year\":\"FY2024\",\"Period\":\"M01\",\"Account\":\"A02\""), out);
        // Total:2 means the query read just the two collected cells.
        assertTrue(read.contains("Total:2"), out);
    }

    /**
     * Run 1 of J4-12 opens the link query of B3 on the report page. Run 2 traces middle-lib data
     * to its integration task.
     */
    @Test
    void dataTraceListsItsPartsWithTheCellsOrgForCurAndLinksALedgerCombinationToTheAssistTotals() throws Exception {
        // a data trace recorded for B's cell B3: the report page's link query lists it in place of the formula
        String out = start(run("J4-12", 1));
        // The formula list is opened from the report page's linkquery toolbar item.
        assertTrue(out.contains("==item:toolbarap:linkquery[bcm_workbenchreport]openform:{\"formId\":\"bcm_formulalist\""), out);
        assertTrue(out.contains("tracenumber=\"300.00\""), out);
        // the V-data formula's current-org variable takes the cell's org
        assertTrue(out.contains("Entity|dim=B:10\\\",\\\"Account|dim=A01:10;BS:20"), out);
        // The trace part carries value 200.00 and the ledger combination 1001|C01|X1 as its
        // detail.
        assertTrue(out.contains("\"value\":\"200.00\",\"computeoprt\":\"1\",\"detail\":\"1001|C01|X1\"") && out.contains("\"mid\":\"7\""), out);
        // OK on the selected part is refused for a part that can't be linked further.
        assertTrue(out.contains("==child:bcm_formulalist:click:btnok[bcm_formulalist]tip:当前选中信息暂不支持联查。"), out);
        // the ledger combination is fetched by an ACCT formula, which opens the assist-item totals on the report page
        assertTrue(out.contains("[bcm_workbenchreport]openform:{\"formId\":\"gl_assisttotal\"") && out.contains("\"params\\\":[\\\"\\\",\\\"\\\",\\\"1001|C01|X1\\\""), out);

        // middle-lib data: each part is a source data row, traced to the integration task that wrote it
        String lib = start(run("J4-12", 2));
        // The caption and the detail show the cell's five members joined by bars.
        assertTrue(lib.contains("traceinfocaption:目标维度组合") && lib.contains("\"detail\":\"B|ACT|FY2024|M01|A01\""), lib);
        // under that caption, the cell's members
        assertTrue(lib.contains("traceinfo=\"Entity:BOrgB;Year:FY20242024;Currency:USDDollar;Period:M01Jan;Scenario:ACTActual\""), lib);
        // One part has no data to link and is refused with a tip.
        assertTrue(lib.contains("tip:未找到联查数据，不支持联查。"), lib);
        // The trace main form opens with task ETL-0007 and the cell's account and entity as
        // filters.
        assertTrue(lib.contains("\"formId\":\"epdm_trace_main\"") && lib.contains("\"etlTaskId\":\"ETL-0007\"")
                && lib.contains("\"faccount\":[\"A01\"]") && lib.contains("\"fentity\":[\"B\"]"), lib);
    }

    @Test
    void cellFormulasFillTheMappedLedgerOrgMatchVFormulasToTemplatesAndRefuseLinkingThem() throws Exception {
        // the link query of B's cell B3, whose formula the client sheet hands the page, with its value 1234.5
        String out = start(run("J4-12", 0));
        // The page receives the formula text and the value 1234.5 from the client sheet.
        assertTrue(out.contains("\"formulas\":\"ACCT(\\\"\\\",\\\"BT01\\\",\\\"1001\\\",\\\"\\\",0,0)+V(\\\"E.B\\\",\\\"A.A01\\\")\",\"cellValue\":\"1234.5\""), out);
        // The value is shown with a thousands separator and two decimals: 1234.5 becomes 1,234.50.
        assertTrue(out.contains("tracenumber=\"1,234.50\",traceinfo=\"ACCT("), out);
        // OK with no part selected is refused.
        assertTrue(out.contains("[bcm_formulalist]tip:请选择需要联查的明细信息。"), out);
        // the blank org of the ledger formula is the ledger member mapped onto org B
        assertTrue(out.contains("\"detail\":\"ACCT(\\\"GL-B\\\",\\\"BT01\\\""), out);
        // The ledger part opens the general ledger report.
        assertTrue(out.contains("[bcm_workbenchreport]openform:{\"formId\":\"gl_rpt_generalledger\""), out);
        // T02 has no page members, so it holds B's A01; T01's Entity page member is the root alone
        assertTrue(out.contains("\"template\":\"T02|Incomestatement\",\"templateid\":4452"), out);
        assertFalse(out.contains("\"template\":\"T01"), out);
        // The V part of the cell is refused for any further link.
        assertTrue(out.contains("tip:V公式、REF公式不支持进一步联查"), out);
    }

    /**
     * Run 1 of J4-08 adds bd_material, tries to add an existing type, and checks the config row
     * and events written for the new type.
     */
    @Test
    void baseDataTypeIsAddedOnceWithItsSaveEnableAndAuditEvents() throws Exception {
        // opened by the config list's btn_add, which shows the added type when the dialog closes
        String out = start(run("J4-08", 1));
        // The repeated add is refused in the child dialog.
        assertTrue(out.contains("==child:bcm_bdconfigtype:click:btn_confirm[bcm_bdconfigtype]tip:基础资料已存在，不允许重复新增。"), out);
        assertTrue(out.contains("entryentryentity:3rows") && out.contains("\"number\":\"bd_material\",\"name\":\"Material\",\"source\":\"0\""), out);
        // Audit and enable events are written for bd_material.
        assertTrue(out.contains("insertevt_event{") && out.contains("\"number\":\"bd_material.audit\"")
                && out.contains("\"number\":\"bd_material.enable.executePlugin\""), out);
        assertTrue(out.contains("insertbcm_bdconfig{") && out.contains("\"number\":\"bd_material\",\"name\":\"Material\",\"source\":\"0\"")
                && out.contains("\"belongcloud\":\"Basecloud\",\"belongapp\":\"Basedata\""), out);
        // No save event is written for bd_customer.
        assertFalse(out.contains("\"number\":\"bd_customer.save\""), out);
    }

    @Test
    void formulaConditionSplitsTheTextIntoOperatorRowsAndRefusesAnOperatorWithoutValue() throws Exception {
        // The condition text splits on commas into operator rows: >=100, like Cash, and in
        // 1001,1002. Setting row 0 to 200 and confirming joins them back.
        String out = start("form", "bcm_formulacondition", "kd.fi.bcm.formplugin.intergration.formula.FormulaConditionPlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=1", "--param", "condition=\">=100,%Cash,1001,1002\"", "set:textfield[0]=200", "click:btnok");
        assertTrue(out.contains("\"combofield\":\"like\",\"textfield\":\"Cash\"") && out.contains("\"combofield\":\"in\",\"textfield\":\"1001,1002\""), out);
        // Only the changed first value differs in the returned text; the other rows keep their
        // order and form.
        assertTrue(out.contains("returntoparent:\">=200,%Cash,1001,1002\""), out);
        String refused = start("form", "bcm_formulacondition", "kd.fi.bcm.formplugin.intergration.formula.FormulaConditionPlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=1", "--param", "condition=\"1001,>=\"");
        // A trailing >= with no value is refused when the form opens, without any step.
        assertTrue(refused.contains("error:“>=”条件请设置具体值。"), refused);
    }

    @Test
    void uploadRunNeedsEveryFixedDimensionOffersOnlyReceivedMembersAndReturnsThemAsTheCommonFilter() throws Exception {
        // OK is clicked before any range, after Entity, Scenario and Year, and after Period. Each
        // refusal names the first missing fixed dimension.
        String out = start("form", "bcm_erpuploaddata", "kd.fi.bcm.formplugin.twotiererp.upload.BcmErpUploadDataPlugin", "--app", "cm",
                "--param", "schemeId=59615L", "click:btn_ok", "click:entity",
                "return:Entity=members:[{\"id\":3000000102,\"number\":\"B\",\"name\":\"Org B\",\"scope\":10}]", "click:scenario",
                "return:Scenario=members:[{\"id\":5000000201,\"number\":\"ACT\",\"name\":\"Actual\",\"scope\":10}]", "click:year",
                "return:Year=members:[{\"id\":3000000300,\"number\":\"FY2024\",\"name\":\"2024\",\"scope\":10}]", "click:btn_ok", "click:period",
                "return:Period=members:[{\"id\":5000000401,\"number\":\"M01\",\"name\":\"Jan\",\"scope\":10}]", "click:btn_ok");
        assertTrue(out.contains("error:请选择组织维度范围。") && out.contains("error:请选择期间维度范围。"), out);
        // the member picker offers the members mapped on receiving (bcm_erpreceivemapping), Entity: B and C
        assertTrue(out.contains("\\\\\\\"p\\\\\\\":\\\\\\\"id\\\\\\\",\\\\\\\"cp\\\\\\\":\\\\\\\"in\\\\\\\",\\\\\\\"v\\\\\\\":[3000000102,3000000104]"), out);
        // The answer holds the common filter with Entity id 11, and Period's member scope of M01
        // at 10.
        assertTrue(out.contains("returntoparent:\"{\\\"commonFilter\\\":[{\\\"dimension\\\":\\\"Entity\\\",\\\"dimensionId\\\":11,")
                && out.contains("\\\"memberScope\\\":[{\\\"memberId\\\":5000000401,\\\"memberNumber\\\":\\\"M01\\\",\\\"scope\\\":10}]"), out);
    }

    @Test
    void schemeCopyRefusesAnIllegalOrTakenNumberAndSavesTheCopy() throws Exception {
        // IS-1 is refused for its hyphen, is01 is refused as taken, and IS11 is saved as a copy of
        // 4401.
        String out = start("form", "bcm_isschemecopy", "kd.fi.bcm.formplugin.intergration.scheme.ISSchemeCopyPlugin2", "--app", "cm",
                "--param", "modelId=1L", "--param", "scheme=4401L", "set:number=IS-1", "set:name=Ledger3", "item:btn_ok", "set:number=is01",
                "item:btn_ok", "set:number=IS11", "item:btn_ok");
        assertTrue(out.contains("tip:编码只能包含数字、字母和下划线，请修改后重试。") && out.contains("tip:方案编码重复，请修改。"), out);
        // The copy returns the source id 4401 to the parent.
        assertTrue(out.contains("insertbcm_isscheme{") && out.contains("\"number\":\"IS11\",\"name\":\"Ledger3\"")
                && out.contains("returntoparent:4401"), out);
    }

    @Test
    void dimensionPickerAddsEachChosenModelDimensionOnceAndReturnsThemInOrder() throws Exception {
        // OK on an empty list is refused. Row 1 is added, row 0 is added, row 1 is added again and
        // refused, and then OK returns the list.
        String out = start("form", "di_setdimmapping", "kd.fi.bcm.formplugin.intergration.di.DISetDimPlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=\"1\"", "--param", "type=\"tagdim\"", "--param", "ismulti=\"true\"", "click:btnok",
                "row:entryentity=1", "click:addoneb", "row:entryentity=0", "click:addoneb", "row:entryentity=1", "click:addoneb", "click:btnok");
        assertTrue(out.contains("==click:btnok[di_setdimmapping]tip:已选列表为空，请选择后重试。"), out);
        assertTrue(out.contains("tip:该维度已选，不可重复添加。"), out);
        // The answer keeps the order of addition, Scenario before Entity, with ids as strings.
        assertTrue(out.contains("returntoparent:[{\"id\":\"12\",\"name\":\"Scenario\",\"number\":\"Scenario\",\"type\":\"tagdim\"},"
                + "{\"id\":\"11\",\"name\":\"Entity\",\"number\":\"Entity\",\"type\":\"tagdim\"}]"), out);
    }

    /**
     * Run 5 of J4-09 opens the base list from the DI list, without and then with a scheme, and
     * saves a changed row.
     */
    @Test
    void diBaseDataListNeedsASchemeAndANumberAndSavesTheChangedRowUnderTheScheme() throws Exception {
        // opened by the DI list's btn_base
        String out = start(run("J4-09", 5));
        assertTrue(out.contains("\"formId\":\"di_isbaseentlist\",\"showType\":\"Modal\",\"params\":{\"modelId\":1}"), out);
        // Both the missing scheme and a row with an empty number or name are refused.
        assertTrue(out.contains("tip:请选择方案。") && out.contains("error:第1行编码或名称不能为空。"), out);
        // the source columns of IS05's integration object are offered as numbers
        assertTrue(out.contains("numberitems:[amount=amount,org=org,account=account]"), out);
        // The row is saved under scheme 4407 with number org.
        assertTrue(out.contains("insertbcm_isbaseentlist{") && out.contains("\"number\":\"org\",\"name\":\"Ledgerorg\",\"scheme\":4407"), out);
    }

    /**
     * Run 5 of J4-04 opens the formula schemes of IS01, tries two refused deletes and saves FS2.
     */
    @Test
    void formulaSchemesKeepThePresetAndOneWithMappingsAndSaveANewOneUnderTheIntegrationScheme() throws Exception {
        // opened by the formula mapping sheet's btn_formulascheme with the integration scheme IS01
        String out = start(run("J4-04", 5));
        assertTrue(out.contains("\"formId\":\"bcm_isformulaschemeedit\",\"showType\":\"Modal\",\"params\":{\"scheme\":4401,\"KEY_MODEL_ID\":1}"), out);
        assertTrue(out.contains("tip:当前方案中已有公式映射，不允许删除。") && out.contains("tip:默认方案不允许删除。"), out);
        assertTrue(out.contains("insertbcm_isformulascheme{") && out.contains("\"scheme\":4401,\"number\":\"FS2\",\"name\":\"Flowchecks\""), out);
        // Neither delete removed a scheme.
        assertFalse(out.contains("deletebcm_isformulascheme"), out);
    }

    /**
     * Two new rows set on the child form are saved with one OK, both under scheme 4401.
     */
    @Test
    void formulaSchemesSaveTwoNewSchemesTogether() throws Exception {
        String out = start("form", "bcm_isschemeformulamapping", "kd.fi.bcm.formplugin.intergration.scheme.ISSchemeFormulaMappingPlugin",
                "--app", "cm", "--param", "scheme=4401L", "--param", "KEY_MODEL_ID=1", "item:btn_formulascheme",
                "child:bcm_isformulaschemeedit:set:number[2]=FS2", "child:bcm_isformulaschemeedit:set:name[2]=Flow",
                "child:bcm_isformulaschemeedit:set:number[3]=FS3", "child:bcm_isformulaschemeedit:set:name[3]=Cash",
                "child:bcm_isformulaschemeedit:click:btnok");
        assertTrue(out.contains("\"scheme\":4401,\"number\":\"FS2\",\"name\":\"Flow\"")
                && out.contains("\"scheme\":4401,\"number\":\"FS3\",\"name\":\"Cash\""), out);
    }

    @Test
    void floatMappingSavedTwiceInsertsItsNewRowOnce() throws Exception {
        // Saving twice must not insert the new float mapping twice.
        String out = start("form", "bcm_isfloatmapping", "kd.fi.bcm.formplugin.intergration.scheme.ISFloatMappingPlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=1", "--param", "scheme=4402L", "set:dbfname[1]=LINES", "item:btn_save", "item:btn_save");
        // split with limit -1 keeps trailing empty pieces, so the piece count is always
        // occurrences plus one. One insert gives two pieces.
        assertEquals(1, out.split("insertbcm_isfloatmapping", -1).length - 1, out);
    }

    @Test
    void floatMappingImportClosedWithoutAnImportShowsNoSuccessAndKeepsTheGridsEdits() throws Exception {
        // The import dialog is closed with a null answer before anything is imported.
        String closed = start("form", "bcm_isfloatmapping", "kd.fi.bcm.formplugin.intergration.scheme.ISFloatMappingPlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=1", "--param", "scheme=4402L", "set:dbfname[1]=LINES", "item:btn_import", "return:btn_import=null");
        // No success text appears, and the edited LINES value stays in the grid.
        assertFalse(closed.contains("导入成功"), closed);
        assertTrue(closed.contains("\"floatarea\":\"A2:B2\",\"jqtemplate\":\"Lines\",\"floatareaflag\":\"F_1\",\"dbfname\":\"LINES\""), closed);
        // a file that is not xlsx is not read
        String other = start("form", "bcm_isfloatmapping", "kd.fi.bcm.formplugin.intergration.scheme.ISFloatMappingPlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=1", "--param", "scheme=4402L", "item:btn_import",
                "child:bcm_isfloatmappingimport:upload:attachmentpanelap=example/J4.json", "child:bcm_isfloatmappingimport:click:btn_ok");
        // The uploaded JSON file is not read, so no import success appears.
        assertFalse(other.contains("导入成功"), other);
    }

    @Test
    void floatMappingImportTakesARowWithoutADbfNameAsEmpty() throws Exception {
        // The workbook has a row without a DB name; it is imported with an empty dbfname for sheet
        // mapping 61403.
        String out = start("form", "bcm_isfloatmappingimport", "kd.fi.bcm.formplugin.intergration.scheme.ISFloatMappingImportPlugin",
                "--app", "cm", "--param", "KEY_MODEL_ID=1", "--param", "scheme=4402L",
                "upload:attachmentpanelap=example/J4-floatmap-nodbf.xlsx", "click:btn_ok");
        assertTrue(out.contains("insertbcm_isfloatmapping{\"id\":5000000402,\"floatarea\":\"A2:B2\",\"floatareaflag\":\"F_1\",\"dbfname\":\"\",\"scheme\":4402,\"sheetmapping\":61403}"), out);
        // The other row keeps its name BS_IMP for sheet mapping 61404.
        assertTrue(out.contains("\"dbfname\":\"BS_IMP\",\"scheme\":4402,\"sheetmapping\":61404}"), out);
    }

    @Test
    void floatMappingProposesEachFloatAreaOfAnUnmappedSheetAndTheImportReplacesTheNamedSheetsMappings() throws Exception {
        // Sets the DB name on the proposed row 1 and saves scheme 4402.
        String out = start("form", "bcm_isfloatmapping", "kd.fi.bcm.formplugin.intergration.scheme.ISFloatMappingPlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=1", "--param", "scheme=4402L", "set:dbfname[1]=LINES", "item:btn_save");
        // T05's stored sheet has one float area (A2:B2); sheet BS keeps its saved mapping and gets no proposal
        assertTrue(out.contains("\"id\":0,\"seq\":2,\"templatenumber\":\"T05\",\"templatename\":\"Detaillines\",\"templateversion\":\"\","
                + "\"floatarea\":\"A2:B2\",\"jqtemplate\":\"Lines\",\"floatareaflag\":\"F_1\""), out);
        // The proposal is saved as a new mapping for sheet mapping 61403 with the set name.
        assertTrue(out.contains("insertbcm_isfloatmapping{\"id\":5000000402,\"floatarea\":\"A2:B2\",\"floatareaflag\":\"F_1\",\"dbfname\":\"LINES\",\"scheme\":4402,\"sheetmapping\":61403}"), out);

        // OK before any upload is refused; after the upload, the sheets named in the workbook get
        // their mappings replaced.
        String imported = start("form", "bcm_isfloatmappingimport", "kd.fi.bcm.formplugin.intergration.scheme.ISFloatMappingImportPlugin",
                "--app", "cm", "--param", "KEY_MODEL_ID=1", "--param", "scheme=4402L", "click:btn_ok",
                "upload:attachmentpanelap=example/J4-floatmap.xlsx", "click:btn_ok");
        assertTrue(imported.contains("error:导入失败：请先上传导入数据。"), imported);
        // The old mapping 61405 is deleted, and 61404 gets the imported A6:C6 row.
        assertTrue(imported.contains("deletebcm_isfloatmapping61405") && imported.contains("\"floatarea\":\"A6:C6\",\"floatareaflag\":\"F_1\",\"dbfname\":\"BS_IMP\",\"scheme\":4402,\"sheetmapping\":61404"), imported);
        assertTrue(imported.contains("\"floatarea\":\"A3:B3\",\"floatareaflag\":\"F_2\",\"dbfname\":\"LINES_IMP2\",\"scheme\":4402,\"sheetmapping\":61403"), imported);
        // No row from a sheet named OTHER is imported.
        assertFalse(imported.contains("OTHER"), imported);
    }

    @Test
    void formulaMappingSheetNeedsARowAndSavesThePickedChecksWithTheirJiuqiNumbersAndTypesForTheTemplate() throws Exception {
        // Saves twice on scheme 4402: first with no rows, then after the check picker returns CF01
        // and CF02 and their numbers and types are typed in.
        String out = start("form", "bcm_isschemeformulamapping", "kd.fi.bcm.formplugin.intergration.scheme.ISSchemeFormulaMappingPlugin",
                "--app", "cm", "--param", "scheme=4402", "--param", "KEY_MODEL_ID=1", "item:btn_save",
                "spread:spreadap:invokePluginMethod={\"invokeParams\":{\"invokemethod\":\"actionSave\",\"data\":\"{}\"}}",
                "spread:spreadap:selectedSpread={\"selRows\":[1],\"selCols\":[1]}", "return:cellf7callback=ids:[[4911,\"CF01\"],[4912,\"CF02\"]]",
                "spread:spreadap:updateCellValue={\"values\":[{\"r\":1,\"c\":4,\"v\":\"JQ-11\"},{\"r\":1,\"c\":5,\"v\":\"行公式\"},"
                        + "{\"r\":2,\"c\":4,\"v\":\"JQ-12\"},{\"r\":2,\"c\":5,\"v\":\"列公式\"}]}",
                "item:btn_save", "spread:spreadap:invokePluginMethod={\"invokeParams\":{\"invokemethod\":\"actionSave\",\"data\":\"{}\"}}");
        // IS02 has no formula scheme: its default one is made first
        assertTrue(out.contains("insertbcm_isformulascheme{\"id\":5000000402,\"ispreset\":\"1\",\"scheme\":4402,\"number\":\"default\""), out);
        // The template tree lists its root with two nodes below and focuses 61401.
        assertTrue(out.contains("templatetreenode:0公式映射(+2below)") && out.contains("templatetreefocus:61401"), out);
        // The empty first save is refused.
        assertTrue(out.contains("tip:至少需要录入一条公式映射。"), out);
        // The rows take checks 4911 and 4912, numbers JQ-11 and JQ-12, and jqchktype 1 and 2 for
        // the two typed types, in row order.
        assertTrue(out.contains("insertbcm_isformulamappingent{\"id\":5000000403,\"scheme\":5000000402,\"entryentity\":[{\"id\":5000000404,\"seq\":1,\"check\":4911,"
                + "\"jiuqi\":\"JQ-11\",\"jqchktype\":1},{\"id\":5000000405,\"seq\":2,\"check\":4912,\"jiuqi\":\"JQ-12\",\"jqchktype\":2}]"), out);
        // The saved entry belongs to template 61401.
        assertTrue(out.contains("\"template\":61401}"), out);
    }

    @Test
    void pageMembersOfferTheTemplatesPageDimensionsOutsideTheContextAndSaveTheChosenMember() throws Exception {
        // OK with no member set is refused; with member 1511 the choice is saved and its name is
        // returned.
        String out = start("form", "bcm_isspagememberset", "kd.fi.bcm.formplugin.intergration.scheme.ISSPageMemberSetPlugin", "--app", "cm",
                "--param", "modelId=1L", "--param", "templateId=\"61401\"", "--param", "schemeId=4402L", "click:bar_confirm",
                "set:member[0]=1511", "click:bar_confirm");
        // Only Account is offered as a page dimension for template 61401.
        assertTrue(out.contains("entryentity:1rows[0]{\"id\":0,\"seq\":1,\"pagedim\":\"bcm_accountmembertree\",\"pagedimname\":\"Account\"}"), out);
        assertTrue(out.contains("tip:必录项不能为空。"), out);
        assertTrue(out.contains("returntoparent:\"Receivables\""), out);
        // The saved row keeps member 1511 with its dimension 15 and number A02, for template
        // 61401, scheme 4402 and model 1.
        assertTrue(out.contains("insertbcm_isspagedimselect{\"id\":5000000402,\"member\":1511,\"dimension\":15,\"memnumber\":\"A02\",\"template\":61401,\"scheme\":4402,\"model\":1}"), out);
    }

    @Test
    void easMemberMapImportRefusesAnExistingKeyAnUnknownMemberOrModelAndOverridesUnderTheStoredId() throws Exception {
        // The import parameters as a format string; %s takes the import type, new or overridenew.
        String params = "{\"BillFormId\":\"bcm_easmembermap\",\"ImportPlugin\":\"kd.fi.bcm.formplugin.intergration.EasMemberMapImportPlugin\","
                + "\"Url\":\"example/J4-easmap.xlsx\",\"Type\":\"%s\",\"KEY_MODEL_ID\":1,\"ServiceAppId\":\"cm\"}";
        // The new-only import refuses an existing row, an unknown member and an unknown model, row
        // by row.
        String added = start("form", "bcm_batch_bos_importing", "kd.bos.form.plugin.impt.ImportingPlugin", "--app", "cm",
                "--params", String.format(params, "new"));
        assertTrue(added.contains("row2:本条数据已存在，无法新增。") && added.contains("row4:成员不存在。") && added.contains("row5:体系不存在。"), added);
        // The row that passes is inserted with a new id.
        assertTrue(added.contains("insertbcm_easmembermap{\"id\":5000000403,\"tmplid\":4452,\"parentid\":1501,\"memberid\":1511,\"easname\":\"EAS-IS\""), added);

        String overridden = start("form", "bcm_batch_bos_importing", "kd.bos.form.plugin.impt.ImportingPlugin", "--app", "cm",
                "--params", String.format(params, "overridenew"));
        // The override imports four rows with two failures and deletes the stored row 61406.
        assertTrue(overridden.contains("import:4rows,2failed") && overridden.contains("deletebcm_easmembermap61406"), overridden);
        // The overriding row is inserted again under the stored id 61406.
        assertTrue(overridden.contains("insertbcm_easmembermap{\"id\":61406,\"tmplid\":4451,\"parentid\":1501,\"memberid\":1511,\"easname\":\"EAS-BS\""), overridden);
        // The stored creation time and creator carry over to the reinserted row.
        assertTrue(overridden.contains("\"createtime\":\"2024-01-0510:00:00\",\"creator\":1,"), overridden);
    }

    @Test
    void oldLinkModeOpensEachLedgerFormulaRowOnTheLedgersIdsAndRefusesAnAcctRowForTheCashFlow() throws Exception {
        // the report's menu item opens the list of the cell's two ledger formulas
        String gl = start(run("J4-12", 3));
        // The link list of the cell's two ledger formulas opens from the report's linkgl item.
        assertTrue(gl.contains("==item:toolbarap:linkgl[bcm_workbenchreport]openform:{\"formId\":\"bcm_rptlinkquerylist\""), gl);
        // the blank org is the report's org B itself (no ledger mapping in this mode); the ledger's numbers become its ids
        assertTrue(gl.contains("\"detail\":\"ACCT(\\\"B\\\",\\\"BT01\\\",\\\"1001\\\""), gl);
        // The ledger report's filter uses ids in place of the ledger's numbers: org 59760, book
        // type 59761 and so on, with account 59770.
        assertTrue(gl.contains("[bcm_workbenchreport]openform:{\"formId\":\"gl_rpt_generalledger\",\"showType\":\"MainNewTabPage\",\"filter\":{\"org\":59760,"
                + "\"booktype\":59761,\"periodtype\":59762,\"startperiod\":59767,\"endperiod\":59767,\"accounttable\":59763,\"account\":[59770],"
                + "\"accountlevel\":\"1\",\"searchtype\":\"1\",\"currency\":\"basecurrency\""), gl);
        // an account with an assist pair opens the assist totals filtered on its own account (not the first row's too) and the customer's id
        assertTrue(gl.contains("[bcm_workbenchreport]openform:{\"formId\":\"gl_assisttotal\",\"showType\":\"MainNewTabPage\",\"filter\":{\"org\":59760,"
                + "\"booktype\":59761,\"periodtype\":59762,\"startperiod\":59767,\"endperiod\":59767,\"accounttable\":59763,\"account\":[59771],")
                && gl.contains("\"f0001\":[59774]"), gl);

        // Run 4 of J4-12 picks an ACCT row for the cash flow, is refused, and then opens the cash
        // flow report.
        String cf = start(run("J4-12", 4));
        assertTrue(cf.contains("==child:bcm_rptlinkquerylist:click:btnok[bcm_rptlinkquerylist]error:不是acctcf公式，不支持联查现金流量表。"), cf);
        // The cash flow report opens with item level 2, org view 59765, account level 2 and
        // currency 59766.
        assertTrue(cf.contains("\"formId\":\"gl_rpt_cashflow\"") && cf.contains("\"itemlevel\":\"2\"") && cf.contains("\"orgview\":59765")
                && cf.contains("\"accountlevel\":\"2\",\"currency\":\"59766\""), cf);
    }

    @Test
    void vDataWizardWritesTheChosenMembersAsAFormulaAndPreviewsACurrentOrgFormulaAtTheChosenOrg() throws Exception {
        // opened by the formula editor's V guide, which returns the wizard's answer
        String out = start(run("J4-11", 2));
        // the rows follow the tree (Entity, its name, Account); a dimension row without members is refused
        assertTrue(out.contains("==child:bcm_singleformula:click:btn_ok[bcm_singleformula]tip:请输入第3行的条件。"), out);
        // The answer joins model M1 with the rows' conditions in tree order, each as
        // dimension|kind=member:scope.
        assertTrue(out.contains("[bcm_rptformula]returntoparent:\"V_DATA(\\\"CM\\\",\\\"M1\\\"") && out.contains(
                "Entity|dim=B:10\\\",\\\"Entity|name=*\\\",\\\"Account|dim=A01:10;BS:30\\\")\""), out);

        // Previews a stored formula whose Entity condition is $Cur; the org select form answers
        // with B.
        String preview = start("form", "bcm_singleformula", "kd.fi.bcm.formplugin.intergration.formula.VDataFormulaPlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=1", "--param", "formula=\"V_DATA(\\\"CM\\\",\\\"M1\\\",\\\"\\\",\\\"\\\",\\\"None\\\",\\\"0\\\","
                        + "\\\"Entity|dim=$Cur:10\\\",\\\"Account|dim=A01:10\\\")\"",
                "click:btn_preview", "return:bcm_formulaselect={\"Entity\":\"B\"}");
        // the stored formula comes back as rows with the members' names
        assertTrue(preview.contains("\"fieldvalue\":\"Account|dim\",\"condition\":\"Cash\""), preview);
        // The org select form is asked to show Entity alone.
        assertTrue(preview.contains("\"formId\":\"bcm_formulaselect\"") && preview.contains("\"SHOW_DIMS\":[\"Entity\"]"), preview);
        // Captures the Base64 text of PREVIEW_FORMULA up to the next quote.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"PREVIEW_FORMULA\":\"([^\"]+)\"").matcher(preview);
        assertTrue(m.find(), preview);
        // Decodes the captured preview into the JSON of the fetch.
        String fetch = new String(java.util.Base64.getDecoder().decode(m.group(1)), java.nio.charset.StandardCharsets.UTF_8);
        // the current-org variable is fetched at the org chosen for the preview
        assertTrue(fetch.contains("\"node\":\"Entity|dim\",\"dim\":\"Entity\",\"condition\":\"$Cur\",\"members\":[{\"number\":\"B\",\"scope\":10}]"), fetch);

        // no preview of a model the user has no permission on
        String refused = start("form", "bcm_singleformula", "kd.fi.bcm.formplugin.intergration.formula.VDataFormulaPlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=5601", "--param", "formula=\"V_DATA(\\\"CM\\\",\\\"chat_rule\\\",\\\"\\\",\\\"\\\",\\\"None\\\","
                        + "\\\"0\\\",\\\"Account|dim=A01:10\\\")\"", "click:btn_preview");
        // Model 5601 is refused before any preview is opened.
        assertTrue(refused.contains("==click:btn_preview[bcm_singleformula]tip:没有体系“chat_rule”的数据权限。"), refused);
        assertFalse(refused.contains("bcm_formulapreview"), refused);

        // a floating column needs the report's dimension; the preview fetches the floating area's lines
        String floating = start("form", "bcm_singleformula", "kd.fi.bcm.formplugin.intergration.formula.VDataFormulaPlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=1", "--param", "FLOAT_INFO={\"P\":[\"M01\",\"M02\"]}", "dblclick:treeviewap=Entity|dim",
                "dblclick:treeviewap=Period|dim", "row:entryentity=0", "click:condition",
                "return:Entity=rows:[{\"memberid\":3000000102,\"number\":\"B\",\"name\":\"Org B\",\"scope\":10}]", "row:entryentity=1",
                "set:isfloat[1]=true", "click:btn_ok", "set:mapping[1]=14", "click:btn_preview", "click:btn_ok");
        // The floating row without a mapping is refused at the first OK.
        assertTrue(floating.contains("==click:btn_ok[bcm_singleformula]tip:请输入第2行的浮动映射。"), floating);
        m = java.util.regex.Pattern.compile("\"PREVIEW_FORMULA\":\"([^\"]+)\"").matcher(floating);
        assertTrue(m.find(), floating);
        fetch = new String(java.util.Base64.getDecoder().decode(m.group(1)), java.nio.charset.StandardCharsets.UTF_8);
        // The floating preview fetches M01 and M02, the members of P in FLOAT_INFO.
        assertTrue(fetch.contains("\"node\":\"Period|dim\",\"dim\":\"Period\",\"condition\":\"M01,M02\""), fetch);
        // The returned formula writes the floating row as @|P.
        assertTrue(floating.contains("\\\"Period|dim=@|P\\\")\""), floating);
    }

    @Test
    void vDataWizardReopensAStoredFormulaWithEachConditionOnItsOwnRow() throws Exception {
        // a number condition adds its dimension's row before its own, so Account's condition goes to the third row
        String out = start("form", "bcm_singleformula", "kd.fi.bcm.formplugin.intergration.formula.VDataFormulaPlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=1", "--param", "formula=\"V_DATA(\\\"CM\\\",\\\"M1\\\",\\\"\\\",\\\"\\\",\\\"None\\\",\\\"0\\\","
                        + "\\\"Entity|number=B\\\",\\\"Account|dim=A01:10\\\")\"");
        // lastIndexOf takes the last three-row rendering, which holds the final rows.
        String rows = out.substring(out.lastIndexOf("entryentity:3rows"));
        assertTrue(rows.contains("\"fieldvalue\":\"Entity|dim\",\"condition\":\"\""), rows);
        assertTrue(rows.contains("\"fieldvalue\":\"Entity|number\",\"condition\":\"B\""), rows);
        // A01 is shown by its name Cash in the condition.
        assertTrue(rows.contains("\"fieldvalue\":\"Account|dim\",\"condition\":\"Cash\""), rows);
    }

    @Test
    void vDataWizardOnAnIntegrationObjectOrAnEpmDataModelOffersItsFieldsAndNeedsTheMeasure() throws Exception {
        // Source 4 with integration object 59720: add account and org.number, OK without a
        // measure, set amount, OK with empty conditions, fill B and 1001, and OK.
        String out = start("form", "bcm_singleformula", "kd.fi.bcm.formplugin.intergration.formula.VDataFormulaPlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=1", "set:source=4", "set:iscmetadata=59720", "dblclick:treeviewap=account|integrate",
                "dblclick:treeviewap=org.number|integrate", "click:btn_ok", "set:returnvalue=amount", "click:btn_ok",
                "row:entryentity=0", "click:condition", "return:bcm_formulacondition=\"B\"", "row:entryentity=1", "click:condition",
                "return:bcm_formulacondition=\"1001\"", "click:btn_ok");
        // the numeric field is the only measure; the referred org object's number comes under the org field
        assertTrue(out.contains("returnvalueitems:[amount=Amount]"), out);
        // The org field's number becomes Org_Number of type integrate.
        assertTrue(out.contains("\"field\":\"Org_Number\",\"type\":\"integrate\""), out);
        assertTrue(out.contains("==click:btn_ok[bcm_singleformula]tip:请选择度量值。"), out);
        assertTrue(out.contains("==click:btn_ok[bcm_singleformula]tip:请输入第1行的条件。"), out);
        // The answer names ISC, object gl_balance and measure amount, with the two conditions in
        // row order.
        assertTrue(out.contains("returntoparent:\"V_DATA(\\\"ISC\\\",\\\"0\\\",\\\"gl_balance\\\",\\\"amount\\\",\\\"None\\\",\\\"0\\\","
                + "\\\"org.number|integrate=B\\\",\\\"account|integrate=1001\\\")\""), out);

        // an EPM data model: chosen as "number,catalog", its numeric field is the measure, a field left open takes all
        String epm = start("form", "bcm_singleformula", "kd.fi.bcm.formplugin.intergration.formula.VDataFormulaPlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=1", "set:source=5", "set:epmtype=1", "click:epmmodel", "return:epdm_dm=ids:[[59750,\"DM1\"]]",
                "dblclick:treeviewap=account|voucher", "dblclick:treeviewap=org|voucher", "click:btn_ok", "set:returnvalue=amount",
                "row:entryentity=0", "click:condition", "return:bcm_formulacondition=\"B\"", "click:btn_ok");
        // The EPM model DM1 offers amount as its measure, and OK without it is refused.
        assertTrue(epm.contains("returnvalueitems:[amount=Amount]") && epm.contains("tip:请选择度量值。"), epm);
        // The data model comes back as DM1,CAT1, and the account field, left open, is written as
        // *.
        assertTrue(epm.contains("returntoparent:\"V_DATA(\\\"EPM\\\",\\\"1\\\",\\\"DM1,CAT1\\\",\\\"amount\\\",\\\"None\\\",\\\"0\\\","
                + "\\\"org|voucher=B\\\",\\\"account|voucher=*\\\")\""), epm);
    }

    /**
     * Builds the picker answer for one member, used both as number and name with scope 10. For
     * example, member("Entity", 3000000102L, "B") gives
     * return:Entity=rows:[{"memberid":3000000102,"number":"B","name":"B","scope":10}].
     */
    private static String member(String dim, long id, String number) {
        return "return:" + dim + "=rows:[{\"memberid\":" + id + ",\"number\":\"" + number + "\",\"name\":\"" + number + "\",\"scope\":10}]";
    }

    @Test
    void vDataWizardOnAnExtensionModelKeepsTheFixedDimensionsAndReturnsItsMeasureWhileAReportModelFetchesFromItsOwnModel() throws Exception {
        // Extension model 59801 of model 59785: OK before picking it, deleting the Entity row,
        // adding CUST, and filling all the fixed rows before and after a refused OK.
        String ext = start("form", "bcm_singleformula", "kd.fi.bcm.formplugin.intergration.formula.VDataFormulaPlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=1", "set:bcmmodel=59785", "set:isext=true", "click:btn_ok", "set:extmodel=59801",
                "row:entryentity=0", "click:btn_del", "dblclick:treeviewap=CUST|ext",
                "row:entryentity=0", "click:condition", member("Entity", 3000000102L, "B"), "row:entryentity=1", "click:condition", member("Scenario", 5000000201L, "ACT"),
                "row:entryentity=2", "click:condition", member("Year", 3000000300L, "FY2024"), "row:entryentity=3", "click:condition", member("Period", 5000000401L, "M01"),
                "row:entryentity=4", "click:condition", member("Process", 1701, "IRpt"), "row:entryentity=5", "click:condition",
                member("Currency", 1601, "CNY"), "click:btn_ok", "row:entryentity=6", "click:condition", member("AuditTrail", 59812, "EntityInput"),
                "row:entryentity=7", "click:condition", "return:bcm_formulacondition=\"ACME\"", "click:btn_ok");
        // OK before an extension model is chosen is refused.
        assertTrue(ext.contains("==click:btn_ok[bcm_singleformula]tip:请选择拓展数据模型。"), ext);
        // the seven fixed dimensions come by themselves and can't be deleted; the numeric field is the measure
        assertTrue(ext.contains("tip:拓展维取数时，不允许删除必录条件维度“Entity”。") && ext.contains("returnvalueitems:[QTY=Quantity]"), ext);
        // The first OK comes before the seventh row, AuditTrail, is filled, so it is refused
        // there.
        assertTrue(ext.contains("==click:btn_ok[bcm_singleformula]tip:请输入第7行的条件。"), ext);
        // The answer holds the model M3, the extension EM3 and measure QTY, then the seven fixed
        // conditions and CUST=ACME.
        assertTrue(ext.contains("returntoparent:\"V_DATA(\\\"CM_ETX\\\",\\\"M3\\\",\\\"EM3\\\",\\\"QTY\\\",\\\"None\\\",\\\"0\\\","
                + "\\\"Entity|dim=B:10\\\",\\\"Scenario|dim=ACT:10\\\",\\\"Year|dim=FY2024:10\\\",\\\"Period|dim=M01:10\\\","
                + "\\\"Process|dim=IRpt:10\\\",\\\"Currency|dim=CNY:10\\\",\\\"AuditTrail|dim=EntityInput:10\\\",\\\"CUST|ext=ACME\\\")\""), ext);

        // Report model 59790: picks Entity RB and Account RA01 and confirms.
        String rpt = start("form", "bcm_singleformula", "kd.fi.bcm.formplugin.intergration.formula.VDataFormulaPlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=1", "set:source=2", "set:rptmodel=59790", "dblclick:treeviewap=Entity|dim",
                "dblclick:treeviewap=Account|dim", "row:entryentity=0", "click:condition", member("Entity", 59813, "RB"),
                "row:entryentity=1", "click:condition", member("Account", 59814, "RA01"), "click:btn_ok");
        // The member picker for Entity uses dimension 59799 of model 59790, not model 1.
        assertTrue(rpt.contains("\"dimensionid\":\"59799\",\"sign\":\"Entity\",\"KEY_MODEL_ID\":\"59790\""), rpt);
        assertTrue(rpt.contains("returntoparent:\"V_DATA(\\\"RPT\\\",\\\"R1\\\",\\\"\\\",\\\"\\\",\\\"None\\\",\\\"0\\\","
                + "\\\"Entity|dim=RB:10\\\",\\\"Account|dim=RA01:10\\\")\""), rpt);
    }

    @Test
    void vDataWizardOnABudgetDataSetKeepsItsRequiredDimensionsAndOffersOnlyTheDataSetsMembers() throws Exception {
        // Budget data set 59731 of model 59730: adds Channel, tries to delete rows 0 and 2,
        // confirms with empty conditions, then picks accounts EA1 and EA2 and org EO1.
        String out = start("form", "bcm_singleformula", "kd.fi.bcm.formplugin.intergration.formula.VDataFormulaPlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=1", "set:source=3", "set:ebmodel=59730", "set:ebmodelsel=59731", "dblclick:treeviewap=Channel|dim",
                "row:entryentity=0", "click:btn_del", "row:entryentity=2", "click:btn_del", "click:btn_ok", "row:entryentity=1",
                "click:condition", "return:memmodel=ids:[[59741,\"EA1\"],[59742,\"EA2\"]]", "row:entryentity=0", "click:condition",
                "return:memmodel=ids:[[59740,\"EO1\"]]", "click:btn_ok");
        // The required Entity row can't be deleted.
        assertTrue(out.contains("==click:btn_del[bcm_singleformula]tip:不允许删除必录条件维度“Entity”。"), out);
        // The Channel row is removed by the second delete, so no empty Channel row remains.
        assertFalse(out.contains("\"fieldvalue\":\"Channel|dim\",\"condition\":\"\""), out);
        assertTrue(out.contains("==click:btn_ok[bcm_singleformula]tip:请输入第1行的条件。"), out);
        // the data set takes two of the three accounts, and every org of the model
        assertTrue(out.contains("\"filter\":\"[model=59730,dimension.number='Account',numberin[EA1,EA2]]\""), out);
        // The org picker's filter offers EO1 and EO2.
        assertTrue(out.contains("numberin[EO1,EO2]"), out);
        // The answer lists the two accounts comma-joined in one condition.
        assertTrue(out.contains("returntoparent:\"V_DATA(\\\"EB\\\",\\\"EB1\\\",\\\"DS1\\\",\\\"\\\",\\\"None\\\",\\\"0\\\","
                + "\\\"Entity|dim=EO1\\\",\\\"Account|dim=EA1,EA2\\\")\""), out);
    }

    @Test
    void dimensionMemberPageOpensOnTheEntityDimensionWhenNoLeafSchemeIsEnabled() throws Exception {
        // Stores consolidation scheme 4701 as a leaf and disabled, then opens the member module.
        String out = start("form", "bcm_twotiererp_dimmember", "kd.fi.bcm.formplugin.twotiererp.TwoTierERPDimMemberPlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=1", "--param", "module_index=7", "--parent-form", "bcm_twotiererp_distribution", "--stored",
                "bcm_cslscheme={\"id\":4701,\"model\":1,\"dimension\":11,\"number\":\"CS01\",\"name\":\"Default scheme\",\"isleaf\":true,\"isenable\":false,\"level\":1}");
        // With no enabled leaf scheme, the combo offers nothing and the source grid is empty.
        assertTrue(out.contains("combofielditems:[]") && out.contains("entrysrcentryentity:0rows"), out);
    }
}
