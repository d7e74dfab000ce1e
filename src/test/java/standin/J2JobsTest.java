/*
 * Checks the J2 report jobs from the outside: each test starts a form or a numbered run of a job
 * and asserts on the single output string it gets back. That string interleaves step markers
 * starting with "==", the client calls a form makes (report.updataValue, openform, tips,
 * returntoparent) and store lines such as insert<table>{row}, update<table>{row} and
 * delete<table><id>. Tests cut it with indexOf and substring at those markers, so that each check
 * only sees what one action produced. Regexes capture generated ids so that later checks can
 * follow a row through the output. Exported files are read back from the temp file cache with
 * Apache POI or a ZipInputStream, and compressed sheets are decoded with fastjson.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Jobs of area J2 (report list, report page, workbenches, float rows) run through the start on example/J2.json. */
class J2JobsTest {

    /**
     * Every start in this class, and the screens check, runs on this one file, so the ids the
     * assertions expect (template 59600, org 3000000102, report record 8402 and the like) belong
     * to its runs; changing the file means revisiting them.
     */
    private static final String DATA = "example/J2.json";

    /**
     * Puts DATA in front of the given arguments and returns the whole output as one string. An
     * exception thrown by the start fails the test before any assertion runs.
     */
    private static String start(String... args) throws Exception {
        return StartJobsTest.startOn(DATA, args);
    }

    /** The n-th run (from 0, comment lines left out) of the job in example/jobs/J2.txt. */
    private static String[] run(String job, int n) throws Exception {
        // Run numbers used below index the non-comment lines of one job in J2.txt, so inserting a
        // run into a job shifts the numbers of its later runs that these tests rely on.
        return StartJobsTest.run(job, n);
    }

    /**
     * Run 0 of J2-02 must be refused for its period and write no cube cell, hence the negative
     * check on updateolap_cell. Run 1 must update the existing cell 8803 to 150.00 and insert a
     * new A03 cell of 40.00.
     */
    @Test
    void reportPageShowsTheCubeCellsRefusesASaveInAClosedPeriodAndSavesTheEditedCellsIntoTheCube() throws Exception {
        String closed = start(run("J2-02", 0));
        assertTrue(closed.contains("tip:当前组织数据期间已关闭或未开启，无法进行操作。"), closed);
        assertFalse(closed.contains("updateolap_cell"), closed);
        String out = start(run("J2-02", 1));
        // The page first shows A01 120 and A02 80 in column 1 of rows 1 and 2. Rows and columns
        // count from 0 and row 0 holds the headings, so these cells are B2 and B3.
        assertTrue(out.contains("report.updataValue:[[{\"r\":1,\"v\":120,\"c\":1},{\"r\":2,\"v\":80,\"c\":1}]]"), out);
        assertTrue(out.contains("success:保存成功。"), out);
        // The JSON row carries other members between its id and its tail, so the two halves are
        // checked separately. They only have to appear somewhere in the output, not necessarily in
        // the same row.
        assertTrue(out.contains("updateolap_cell{\"id\":8803,") && out.contains("\"Period\":\"M02\",\"Account\":\"A01\",\"FMONEY\":150.00}"), out);
        assertTrue(out.contains("insertolap_cell{") && out.contains("\"Account\":\"A03\",\"FMONEY\":40.00}"), out);
        // the page reloaded after the save reads back what the client shows: no cell changes (Feb's 120 would)
        String saved = out.substring(out.indexOf("success:保存成功。"));
        assertTrue(saved.contains("report.getFormula:") && !saved.contains("\"v\":120,"), saved);
        // The save also moves report record 8402 to status B, the status that the cancel in the
        // J2-04 list test returns it to.
        assertTrue(out.contains("updatebcm_reportentity{\"id\":8402,") && out.contains("\"reportstatus\":\"B\""), out);
    }

    /**
     * Run 2 shows amounts in thousands and types 0 over A01. The cell held a nonzero amount, so
     * the zero has to reach the cube as a written 0.00 rather than be left out.
     */
    @Test
    void reportPageShownInThousandsSavesAZeroTypedOverANonzeroCell() throws Exception {
        String out = start(run("J2-02", 2));
        // The typed zero comes back with two decimals, and the stored cell 8803 carries the same
        // 0.00.
        assertTrue(out.contains("report.updataValue:[[{\"r\":1,\"v\":0.00,\"c\":1}]]"), out);
        assertTrue(out.contains("updateolap_cell{\"id\":8803,") && out.contains("\"Account\":\"A01\",\"FMONEY\":0.00}"), out);
    }

    /**
     * Run 0 uses a sheet with no float area. The insert is answered by a tip with no insertRow
     * call, and member maintenance answers with a message. Run 1 deletes, inserts, pastes and
     * saves; runs 2 and 3 drive the paste dialog alone.
     */
    @Test
    void floatRowsAreRefusedOutsideAFloatAreaAndInsertedIntoTheFloatAreaWhoseLastRowCannotBeDeletedAndTheirAmountsSaved() throws Exception {
        String fixed = start(run("J2-03", 0));
        assertTrue(fixed.contains("tip:表格没有设置浮动。"), fixed);
        assertFalse(fixed.contains("report.insertRow"), fixed);
        assertTrue(fixed.contains("message:当前报表不存在可以新增下级的浮动维度，无需维护浮动成员。"), fixed);
        String out = start(run("J2-03", 1));
        // T02 opens with its two floated rows: the first is deleted, the one left cannot be
        assertTrue(out.contains("report.deleteRow:[{\"status\":true,\"isUndo\":false,\"data\":[1],\"dir\":\"bottom\"}]"), out);
        assertTrue(out.contains("tip:范围为A2:B2的区域只有一行或者一列，不允许删除。"), out);
        assertTrue(out.contains("report.insertRow:[{\"status\":true,\"isUndo\":false,\"data\":[1],\"dir\":\"bottom\"}]"), out);
        // Inserting below sheet row 1 grows the area from A2:B2 to A2:B3. Both the area grid row
        // and the sheet's data-area setting must carry the new range.
        assertTrue(out.contains("{\"id\":0,\"seq\":1,\"ismd\":1,\"area\":\"A2:B3\"}") && out.contains("dataarea=\"A2:B3\",dataareatype=\"浮动区域\""), out);
        // The float dimension filter binds Account to itself, the same dimension the paste dialog
        // is then opened for.
        assertTrue(out.contains("filterdimitems:[Account=Account]"), out);
        // the typed float member goes to the paste dialog, which maps it or creates it and hands it back
        assertTrue(out.contains("openform:{\"formId\":\"bcm_pastefloat\",\"showType\":\"Modal\",\"params\":{\"dinemsionumber\":\"Account\","), out);
        assertTrue(out.contains("report.updataValue:[[{\"r\":1,\"v\":\"A01\",\"c\":0}]]"), out);
        // the dialog's choice (A01 for sheet row 1) becomes the row's member, so the amount typed beside it is saved at A01
        assertTrue(out.contains("report.updataValue:[[{\"r\":1,\"v\":55.00,\"c\":1}]]"), out);
        // This text would appear if the row had no Account member when saving. Its absence,
        // together with the A01 write of 55.00, shows the dialog's choice became the row's member.
        assertFalse(out.contains("no member of Account"), out);
        assertTrue(out.contains("success:保存成功。"), out);
        assertTrue(out.contains("updateolap_cell{\"id\":8803,") && out.contains("\"Period\":\"M02\",\"Account\":\"A01\",\"FMONEY\":55.00}"), out);
        // the dialog as the report page opens it: A01 is a member of the line's scope, so no new member is proposed and
        // OK hands back A01 for sheet row 1
        String paste = start(run("J2-03", 2));
        // entryentity:0rows is how the output prints an empty entry grid.
        assertTrue(paste.contains("entryentity:0rows"), paste);
        // The row handed back fixes primary key 1510 and rowKey 1. The null bill fields and the
        // pkLongType flag are part of the expected text, so any field added before rowKey breaks
        // the match.
        assertTrue(paste.contains("returntoparent:[{\"billNo\":null,\"name\":null,\"number\":null,\"pkLongType\":true,\"primaryKeyValue\":1510,\"rowKey\":1,"), paste);
        // an unknown name typed into the float row (Travel) gets a member number by the code rule; "match" needs an existing
        // member; "add" saves it under BS (the line adds direct children) and hands it back for sheet row 1
        String added = start(run("J2-03", 3));
        // The first grid row must carry the typed name Travel together with the proposed number
        // BS001.
        assertTrue(added.contains("[0]{\"id\":0,\"seq\":1,\"name\":\"Travel\",\"number\":\"BS001\""), added);
        // A save clicked in the child form while matching, before an existing member is chosen,
        // must be answered by the child form's own tip.
        assertTrue(added.contains("==child:bcm_pastefloat:click:btn_save[bcm_pastefloat]tip:请选择已有成员。"), added);
        // The member insert is checked in three pieces, because other fields sit between the id
        // and number, the longnumber path through BS, and the parent id 1501.
        assertTrue(added.contains("store:insertbcm_accountmembertree{\"id\":5000000404,\"number\":\"BS001\",\"name\":\"Travel\"")
                && added.contains("\"longnumber\":\"Account!BS!BS001\"") && added.contains("\"parent\":1501,"), added);
        // The new member's id 5000000404 is handed back for rowKey 1, and its number BS001 is
        // written into column 0 of sheet row 1.
        assertTrue(added.contains("\"primaryKeyValue\":5000000404,\"rowKey\":1,") && added.contains("report.updataValue:[[{\"r\":1,\"v\":\"BS001\",\"c\":0}]]"), added);
    }

    /**
     * J2-04 run 0 is refused for its period. Run 1 completes, submits and sends back on the page.
     * Run 2 cancels, completes and submits from the list.
     */
    @Test
    void reportCompletesOnlyInAnOpenPeriodAndOnceSaved() throws Exception {
        String closed = start(run("J2-04", 0));
        assertTrue(closed.contains("tip:当前组织数据期间已关闭或未开启，无法进行操作。"), closed);
        String out = start(run("J2-04", 1));
        // The save-first tip must not show, so the complete found the report already saved.
        assertTrue(out.contains("success:操作成功。") && !out.contains("tip:当前选中的报表未保存，请先进行保存。"), out);
        assertTrue(out.contains("\"template\":59600,\"reportstatus\":\"C\""), out);
        // then submitted (D) and sent back (E)
        assertTrue(out.contains("\"template\":59600,\"reportstatus\":\"D\"") && out.contains("\"template\":59600,\"reportstatus\":\"E\""), out);
        // the list (currency DC) completes B's record in its own currency, the one the page writes
        String list = start(run("J2-04", 2));
        // The list writes record 8402 in currency 3000001602, the currency id the version test
        // also stores for B. The not-woven text must not show for that row.
        assertTrue(list.contains("updatebcm_reportentity{\"id\":8402,") && list.contains("\"currency\":3000001602,\"model\":1,\"template\":59600,\"reportstatus\":\"C\""), list);
        assertFalse(list.contains("报表未编制"), list);
        // cancel (back to B) and, completed again, submit (D): each with its log, the refreshed list row in the new status
        String cancel = list.substring(list.indexOf("==item:toolbarap:baritemap_cancel"), list.lastIndexOf("==item:toolbarap:baritemap_ok"));
        assertTrue(cancel.contains("success:取消编制完成成功1条。") && cancel.contains("billlistaprows:1["), cancel);
        // Only the store lines after the final marker are searched, so the order checked next is
        // the order of the stored writes.
        String stored = list.substring(list.indexOf("==final"));
        // The regex fixes six writes in order: record to B, list row inserted in B for report
        // 8402, the cancel log, record to D, list row updated to D, and the submit log. [^}]*
        // keeps each status inside its own JSON object, and (?s) lets .* cross lines.
        assertTrue(stored.matches("(?s).*updatebcm_reportentity\\{\"id\":8402,[^}]*\"reportstatus\":\"B\""
                + ".*insertbcm_reportlistentity\\{[^}]*\"reportstatus\":\"B\"[^}]*\"report\":8402"
                + ".*\"opname\":\"取消编制完成\",\"opdescription\":\"FY2024M02OrgBT01Balancesheet，取消编制完成成功。\""
                + ".*updatebcm_reportentity\\{\"id\":8402,[^}]*\"reportstatus\":\"D\""
                + ".*updatebcm_reportlistentity\\{[^}]*\"reportstatus\":\"D\"[^}]*\"report\":8402"
                + ".*\"opname\":\"上报\",\"opdescription\":\"FY2024M02OrgBT01Balancesheet，上报成功。\".*"), stored);
        // The submit's count message is searched from the submit item onward, so a message printed
        // earlier cannot satisfy it.
        assertTrue(list.substring(list.indexOf("==item:toolbarap:baritemap_submit")).contains("success:上报成功1条。"), list);
    }

    /**
     * The convert dialog gets the model id and the page's scenario, year, period and entity member
     * ids. Their order inside params is part of the expected text.
     */
    @Test
    void currencyConversionOpensTheConvertDialogOnThePagesMembers() throws Exception {
        String out = start(run("J2-07", 0));
        assertTrue(out.contains("openform:{\"formId\":\"bcm_reportconvert\",\"showType\":\"Modal\",\"params\":{\"KEY_MODEL_ID\":1,"
                + "\"bcm_scenemembertree\":5000000201,\"bcm_fymembertree\":3000000300,\"bcm_periodmembertree\":5000000402,\"bcm_entitymembertree\":3000000102"), out);
    }

    /**
     * Run 0 is refused before the confirm is asked, so no confirmallClean appears. Run 1 answers
     * yes.
     */
    @Test
    void wholeReportClearIsRefusedInAClosedPeriodAndOnConfirmClearsTheReportsCubeCells() throws Exception {
        String closed = start(run("J2-08", 0));
        assertTrue(closed.contains("tip:当前组织数据期间已关闭或未开启，无法进行操作。"), closed);
        assertFalse(closed.contains("confirmallClean"), closed);
        String out = start(run("J2-08", 1));
        assertTrue(out.contains("confirmallClean(YesNo):确认是否清除数据？"), out);
        assertTrue(out.contains("success:清除成功。"), out);
        // Cells 8803 and 8804 are deleted, while 8801 must survive the clear.
        assertTrue(out.contains("deleteolap_cell8803") && out.contains("deleteolap_cell8804") && !out.contains("deleteolap_cell8801"), out);
        // the page sends a fresh sheet and no cube amount comes back into it
        String cleared = out.substring(out.indexOf("==confirm:allClean=yes"));
        // Only output after the yes answer is searched, so the amounts 120 and 80 shown before the
        // clear cannot trip the negative checks.
        assertTrue(cleared.contains("report.setSpreadJson:") && !cleared.contains("\"v\":120,") && !cleared.contains("\"v\":80,"), cleared);
        assertTrue(out.contains("\"opname\":\"整表清除\""), out);
    }

    /**
     * The first start expects the write at A03 and collect status 3. The same run is then started
     * again with its formula broken, and expects status 4 and a log row.
     */
    @Test
    void dataCollectOnTheReportPageOpensTheProgressDialog() throws Exception {
        String out = start(run("J2-06", 0));
        assertTrue(out.contains("openform:{\"formId\":\"bcm_datacollect_progress\",\"showType\":\"Modal\",\"params\":{\"ppageId\":"), out);
        assertTrue(out.contains("\"callback\":\"datacollect_callback\"}"), out);
        // the formula typed into A03 reads B's January cash in its entity currency (100): written into the cube at the
        // page's members (A03, M02), B's T01 record ends executed
        assertTrue(out.contains("\"Currency\":\"USD\",\"Entity\":\"B\",\"Scenario\":\"ACT\",\"Year\":\"FY2024\",\"Period\":\"M02\","
                + "\"Account\":\"A03\",\"FMONEY\":100}"), out);
        assertTrue(out.contains("\"template\":59600,\"collectstatus\":\"3\""), out);
        // a formula the engine can't calculate: nothing written, the record ends interrupted with a log of the cell
        String[] args = run("J2-06", 0);
        // Every argument of the run gets each V( rewritten to ACCT(. The array's elements are
        // changed in place before the second start.
        for (int i = 0; i < args.length; i++) {
            args[i] = args[i].replace("V(", "ACCT(");
        }
        String failed = start(args);
        // No A03 amount may be written, so the failed formula leaves the cube untouched.
        assertFalse(failed.contains("\"Account\":\"A03\",\"FMONEY\""), failed);
        assertTrue(failed.contains("\"template\":59600,\"collectstatus\":\"4\""), failed);
        // The log row names cell B4 of template 59600 for org 3000000102 and keeps the rewritten
        // formula. The escaped backslashes match the quotes escaped inside the JSON string.
        assertTrue(failed.contains("\"dims\":\"B4\",\"template\":59600,\"org\":3000000102,\"type\":0,")
                && failed.contains("\"datafrom\":\"ACCT(\\\"Account.A01\\\",\\\"Period.M01\\\",\\\"Currency.EC\\\")\""), failed);
    }

    /**
     * The check runs as the named job. Each formula result is stored with its left and right value
     * and their difference, under the org, its parent org 3000000100, currency, process, template
     * and formula 59701.
     */
    @Test
    void reportCheckCalculatesTheCheckFormulasOfTheTemplateAndRebuildsTheOrgsResults() throws Exception {
        String out = start(run("J2-09", 0));
        assertTrue(out.contains("runjob:勾稽检查(kd.fi.bcm.business.chkcheck.task.ChkCheckTask)"), out);
        // B's Feb cells of the page: cash 120 = cash 120 passes; cash 120 = receivables 80 is 40 apart, beyond the 10 allowed
        assertTrue(out.contains("\"chkresulttype\":\"1\",\"leftvalue\":120,\"rightvalue\":120,\"difference\":0,"), out);
        // 120 minus 80 leaves a difference of 40, and result type 2 marks the formula that did not
        // pass.
        assertTrue(out.contains("\"chkresulttype\":\"2\",\"leftvalue\":120,\"rightvalue\":80,\"difference\":40,"), out);
        assertTrue(out.contains("\"org\":3000000102,\"orgparent\":3000000100,\"currency\":3000001602,\"process\":3000001701,\"template\":59600,\"chkformula\":59701,"), out);
        // The full right-hand formula spells out every member with its dimension prefix, down to
        // the currency DC of the page.
        assertTrue(out.contains("\"fullrformula\":\"V(\\\"@TMP.T01\\\",\\\"A.A02\\\",\\\"E.Entity_B\\\",\\\"S.ACT\\\",\\\"FY.FY2024\\\",\\\"P.M02\\\",\\\"C.DC\\\","), out);
        assertTrue(out.contains("tip:勾稽检查不通过，请查看检验报告。"), out);
        assertTrue(out.contains("\"chkStatus\":\"未通过\""), out);
    }

    /**
     * Acting with no selected cell gives the tip first. Selecting the A01 and A02 amounts then
     * opens the dialog, whose params list each cell's member, cell type, page value as text and
     * enum key.
     */
    @Test
    void tableAdjustmentNeedsASelectedCellThenOpensOnTheSelectedAmountCellsAndSavesTheAdjustments() throws Exception {
        String out = start(run("J2-10", 0));
        assertTrue(out.contains("tip:请先选中单元格。"), out);
        assertTrue(out.contains("\"formId\":\"bcm_tableadjustment\",\"showType\":\"Modal\",\"params\":{\"model\":1,\"cube\":\"M1\",\"selectDimCell\":[{\"Account\":\"A01\",\"celltype\":\"1\",\"cellvalue\":\"120\",\"cellenumkey\":\"Account|A01\"},{\"Account\":\"A02\",\"celltype\":\"1\",\"cellvalue\":\"80\","), out);
        // the dialog the page opened lists the selected cells with the page's value before and after; its save stores
        // each cell's adjustment on the adjustment process and audit trail, in B's currency
        assertTrue(out.contains("[0]{\"id\":0,\"seq\":1,\"accountnumber\":\"A01\",\"cellvalue\":\"120\",\"afterWithCwp\":\"0\",\"adjustdata\":null,\"afterdata\":\"120\","), out);
        assertTrue(out.contains("[1]{\"id\":0,\"seq\":2,\"accountnumber\":\"A02\",\"cellvalue\":\"80\",\"afterWithCwp\":\"0\",\"adjustdata\":null,\"afterdata\":\"80\","), out);
        // The stored adjustments are +10 on A01 and -5 on A02, written as new cells on process
        // ERAdj and audit trail CWP with B's other members. [^}]* keeps each match within one JSON
        // object.
        assertTrue(out.matches("(?s).*insertolap_cell\\{[^}]*\"Entity\":\"B\",\"Year\":\"FY2024\",\"Currency\":\"USD\",\"Period\":\"M02\",\"Process\":\"ERAdj\",\"AuditTrail\":\"CWP\",\"Scenario\":\"ACT\",\"Account\":\"A01\",\"FMONEY\":10\\}.*"), out);
        assertTrue(out.matches("(?s).*insertolap_cell\\{[^}]*\"Process\":\"ERAdj\",\"AuditTrail\":\"CWP\",\"Scenario\":\"ACT\",\"Account\":\"A02\",\"FMONEY\":-5\\}.*"), out);
        // The save is logged under its own operation name.
        assertTrue(out.contains("\"opname\":\"快捷表式调整\""), out);
    }

    /**
     * Run 0 tries the link drill-down and the formula view on the report page. Run 1 selects a
     * cell and reads the cell tab.
     */
    @Test
    void cellTabShowsTheSelectedCellsMembersAndTheFormulaViewOpensWithTheReportsSheet() throws Exception {
        String out = start(run("J2-11", 0));
        // a cell without a link formula has nothing to drill into
        assertTrue(out.contains("==item:toolbarap:linkgl[bcm_workbenchreport]tip:不存在联查公式。"), out);
        assertTrue(out.contains("openform:{\"formId\":\"bcm_tempformula_view\",\"showType\":\"Modal\",\"params\":{\"sm\":\"H4sI"), out);
        // the cell tab shows the selected cell's members; the page computed its value from the cube
        String cell = start(run("J2-11", 1));
        // The values are checked first, so the member text that follows belongs to a page that did
        // read 120 and 80 from the cube.
        assertTrue(cell.contains("report.updataValue:[[{\"r\":1,\"v\":120,\"c\":1},{\"r\":2,\"v\":80,\"c\":1}]]"), cell);
        // The cut runs from the first cellmsgtext to the final marker. Each member is printed as
        // dimension, a bar, then number and name run together and ended by a semicolon, e.g.
        // Account|A01Cash;.
        String facts = cell.substring(cell.indexOf("[bcm_workbenchreport]cellmsgtext:"), cell.indexOf("==final"));
        for (String member : new String[] {"Entity|BOrgB;", "Scenario|ACTActual;", "Year|FY20242024;", "Period|M02Feb;",
                "Process|EIRptEIRpt;", "AuditTrail|EntityInputEntityInput;", "Currency|DCDefaultcurrency;", "Account|A01Cash;"}) {
            // The failure message names the missing member next to the cut text.
            assertTrue(facts.contains(member), member + " " + facts);
        }
    }

    /**
     * Switching the display unit divides by a thousand: 120 becomes 0.12000 and 80 becomes
     * 0.08000, with five decimals. Switching back shows 120.00 and 80.00 with two.
     */
    @Test
    void displayUnitRescalesTheCubeAmountsAndBack() throws Exception {
        String out = start(run("J2-12", 0));
        assertTrue(out.contains("report.updataValue:[[{\"r\":1,\"v\":0.12000,\"c\":1},{\"r\":2,\"v\":0.08000,\"c\":1}]]"), out);
        assertTrue(out.contains("report.updataValue:[[{\"r\":1,\"v\":120.00,\"c\":1},{\"r\":2,\"v\":80.00,\"c\":1}]]"), out);
        // The run also opens the language choice dialog.
        assertTrue(out.contains("openform:{\"formId\":\"bcm_languageselect\""), out);
        // the row filter needs a selected cell of a float area (T01 has none)
        assertTrue(out.contains("==click:filtermember[bcm_workbenchreport]tip:请先选中浮动数据区域的单元格。"), out);
    }

    /**
     * Run 0 of J2-13 asks to view versions on a report that has none, then asks to save one, which
     * opens the version dialog with its caption.
     */
    @Test
    void reportWithoutVersionsHasNoVersionDataAndSavingAVersionOpensTheVersionDialog() throws Exception {
        String out = start(run("J2-13", 0));
        assertTrue(out.contains("tip:当前报表无版本数据。"), out);
        assertTrue(out.contains("openform:{\"formId\":\"bcm_reportversion\",\"showType\":\"Modal\",\"caption\":\"表样数据保存版本\""), out);
    }

    /**
     * Run 1 saves a version named Febclose and then views it.
     */
    @Test
    void versionDialogSavesTheReportsSheetInTheOrgsCurrencyAndTheViewerShowsIt() throws Exception {
        String saved = start(run("J2-13", 1));
        assertTrue(saved.contains("success:保存成功。"), saved);
        // The lazy [^\n]*? stops at the first row on the same line that ends with currencyid
        // 3000001602}. Group 1 is that JSON object.
        java.util.regex.Matcher row = java.util.regex.Pattern.compile("insertbcm_reportversion(\\{[^\\n]*?\"currencyid\":3000001602\\})").matcher(saved);
        assertTrue(row.find(), saved);
        // The row is parsed so that its fields can be compared one by one instead of by text
        // order.
        com.alibaba.fastjson.JSONObject version = com.alibaba.fastjson.JSON.parseObject(row.group(1));
        assertEquals("Febclose", version.getString("versionname"));
        assertEquals(3000000102L, version.getLongValue("entityid"));
        assertEquals(5000000402L, version.getLongValue("periodid"));
        // the version keeps the sheet the client handed back: the report's cells A01 120 and A02 80
        com.alibaba.fastjson.JSONObject cells = com.alibaba.fastjson.JSON.parseObject(kd.fi.bcm.common.util.ObjectSerialUtil.uncompress(version.getString("spreadjson")))
                .getJSONObject("sheets").getJSONObject("Balance sheet").getJSONObject("data").getJSONObject("dataTable");
        // dataTable is keyed by row, then column, as strings counted from 0. So "1"/"1" is B2 with
        // A01's 120 and "2"/"1" is B3 with A02's 80.
        assertEquals(120, cells.getJSONObject("1").getJSONObject("1").getIntValue("value"));
        assertEquals(80, cells.getJSONObject("2").getJSONObject("1").getIntValue("value"));
        // the page's "view version" finds it and opens the viewer, which sends that sheet to the client under the version's name
        String viewed = saved.substring(saved.lastIndexOf("==item:toolbarap:btn_viewversioindata"));
        assertTrue(viewed.contains("openform:{\"formId\":\"bcm_reportversionview\"") && !viewed.contains("当前报表无版本数据"), viewed);
        assertTrue(viewed.contains("[bcm_reportversionview]clientcallreport.setSheetName:[\"OrgB_Balancesheet_2\"]"), viewed);
        // Group 1 is the sheet payload sent to the viewer, including its base64 prefix, which is
        // handed whole to uncompress.
        java.util.regex.Matcher sheet = java.util.regex.Pattern.compile("report\\.setSpreadJson:\\[\"(base64[^\"]+)\"\\]").matcher(viewed);
        assertTrue(sheet.find() && viewed.contains("versionname=\"Febclose\""), viewed);
        assertTrue(kd.fi.bcm.common.util.ObjectSerialUtil.uncompress(sheet.group(1)).contains("\"1\":{\"1\":{\"value\":120}}"), viewed);
    }

    /**
     * The page first asks the client for the file, named after the template without blanks.
     */
    @Test
    void exportAsksTheClientForTheExcelFileOfTheSheet() throws Exception {
        String out = start(run("J2-14", 0));
        assertTrue(out.contains("report.exportExcelFile:[{\"fileName\":\"Balancesheet\"}]"), out);
        // the workbook with formulas is built on the server from the sheet the client hands back: the cells the page showed
        java.util.regex.Matcher url = java.util.regex.Pattern.compile("\\[bcm_workbenchreport\\]download:(tempfile/download\\.do\\?[^\\[=]+=[^&]+&id=tempfile-[0-9a-f-]{36})").matcher(out);
        assertTrue(url.find(), out);
        // try-with-resources closes the workbook, and with it the cached stream POI reads from.
        try (org.apache.poi.ss.usermodel.Workbook book = org.apache.poi.ss.usermodel.WorkbookFactory.create(
                kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url.group(1)))) {
            org.apache.poi.ss.usermodel.Sheet sheet = book.getSheet("Balance sheet");
            // getRow(1).getCell(1) is B2, counting from 0, where the page showed A01's 120.
            assertEquals(120.0, sheet.getRow(1).getCell(1).getNumericCellValue());
            assertEquals(80.0, sheet.getRow(2).getCell(1).getNumericCellValue());
        }
    }

    /**
     * Confirming with no year and period chosen gives the tip. With them chosen, the confirm is
     * asked, and the ids come back: two periods, one year and the reset-process flag false.
     */
    @Test
    void resetDialogNeedsYearAndPeriodThenReturnsTheChosenIdsOnConfirm() throws Exception {
        String out = start(run("J2-05", 0));
        assertTrue(out.contains("tip:请选择财年期间。"), out);
        assertTrue(out.contains("confirmdel(OKCancel):确定将所选模板、财年、期间的被打回或编制中报表记录状态重置为未编制？"), out);
        assertTrue(out.contains("returntoparent:{\"period\":[5000000401,5000000402],\"year\":[3000000300],\"isresetreportprocess\":false}"), out);
    }

    /**
     * Opening every listed screen of the area is left to the shared screens check, run on the same
     * data file.
     */
    @Test
    void everyScreenOfTheAreaOpens() throws Exception {
        BaseDataScreensTest.assertScreensOpen("src/test/resources/J2-screens.txt", DATA);
    }

    /**
     * The first save with a taken name is cancelled. The second stores Quarterpack as the new
     * default and clears the default flag on plan 59402. The export form then saves its settings
     * and is opened again.
     */
    @Test
    void batchExportPlanRefusesATakenNameThenSavesTheNewDefaultWhichTheExportFormLoadsAgain() throws Exception {
        String out = start(run("J2-16", 0));
        // the plan page that the export form's "save plan" opens
        assertTrue(out.contains("error:方案名称已经存在。[bcm_batchexportplan]operationsave:cancelled"), out);
        // Group 1 is the new plan's generated id, which the later checks reuse.
        java.util.regex.Matcher plan = java.util.regex.Pattern.compile("\\[bcm_batchexportplan\\]returntoparent:\\{\"planId\":(\\d+)\\}").matcher(out);
        assertTrue(plan.find(), out);
        String id = plan.group(1);
        assertTrue(out.contains("insertbcm_batchexportplan{\"id\":" + id + ",\"number\":\"\",\"name\":\"Quarterpack\",\"applicationscope\":\"1\","
                + "\"isdefaultplan\":true"), out);
        // The old default 59402 keeps its detail 59411 and loses its default flag.
        assertTrue(out.contains("updatebcm_batchexportplan{\"id\":59402,") && out.contains("\"plan\":59411,\"isdefaultplan\":false"), out);
        assertTrue(out.contains("\"opname\":\"批量引出方案保存\",\"opdescription\":\"Quarterpack方案保存成功。\""), out);
        // the export form stores its settings as the plan's detail, with the scenario as a reference
        assertTrue(out.contains("[bcm_reportlistmultiexport]success:保存成功。"), out);
        // The new plan's update line names its detail id in "plan". That id is captured to find
        // the detail row.
        java.util.regex.Matcher detail = java.util.regex.Pattern.compile("updatebcm_batchexportplan\\{\"id\":" + id + ",[^}]*\"plan\":(\\d+)\\}").matcher(out);
        assertTrue(detail.find(), out);
        String stored = out.substring(out.indexOf("insertbcm_batchexportplandetail{\"id\":" + detail.group(1) + ","));
        // The check stops at the next store: line, so the scenario id 5000000201 has to be in the
        // detail row itself.
        assertTrue(stored.substring(0, stored.indexOf("store:")).contains("\"scenario\":5000000201,"), stored);
        // opened again, the form loads the default plan; picking it in the plan list loads its settings back
        String again = out.substring(out.lastIndexOf("==openbcm_reportlistmultiexport"));
        // The cut ends before the checkbox is set to false, so the plan name is checked as loaded
        // on open. After the plan list returns, the final state shows box_unweave true, loaded
        // back from the plan.
        assertTrue(again.substring(0, again.indexOf("==set:box_unweave=false")).contains("currentplan=\"Quarterpack\""), again);
        assertTrue(again.contains("[bcm_planlist]returntoparent:{\"planDetailId\":" + detail.group(1) + ",\"planId\":" + id + "}"), again);
        assertTrue(again.substring(again.indexOf("==final")).contains("box_unweave=true"), again);
    }

    /**
     * Saving with a taken name gives the duplicate error. Renaming and setting scope 3 then meets
     * the missing permission class. The third save, with class 8011, succeeds.
     */
    @Test
    void workSchemeEditorRefusesADuplicateNameAndAMissingPermissionClassThenSavesTheUsersSchemes() throws Exception {
        String out = start("form", "bcm_report_workschemeedit", "kd.fi.bcm.formplugin.report.easyworkbench.WorkSchemeEditPlugin", "--app", "cm",
                "set:name[1]=Actual Jan 2024", "item:main_toolbar:btn_save", "set:name[1]=Budget Feb", "set:scope[1]=3",
                "item:main_toolbar:btn_save", "set:permclass[1]=8011", "item:main_toolbar:btn_save");
        // the editor shows the user's own schemes only, enabled or not
        assertTrue(out.contains("entryentry_entity:2rows[0]{\"id\":8101,") && out.contains("[1]{\"id\":8104,"), out);
        assertFalse(out.contains("\"id\":8102"), out);
        // The expected text drops blanks, so the name typed as Actual Jan 2024 is matched as
        // ActualJan2024.
        assertTrue(out.contains("error:方案名称“ActualJan2024”重复。"), out);
        // name[1] is the second entry row, and the error counts rows from 1, hence 2.
        assertTrue(out.contains("error:第2行：请选择权限类。"), out);
        assertTrue(out.contains("success:保存成功。"), out);
        // Scheme 8104 keeps its order dseq 2 and creator 1 and is saved with the new name, scope 3
        // and permission class 8011.
        assertTrue(out.contains("updatebcm_report_workscheme{\"id\":8104,\"dseq\":2,\"name\":\"BudgetFeb\",") && out.contains("\"scope\":\"3\",\"creator\":1,"
                + "\"modifytime\":\"2024-01-3110:00:00\",\"permclass\":8011}"), out);
    }

    /**
     * The list opens with schemeId 8101 preselected. The first ok returns it; then 8102 is picked
     * and returned.
     */
    @Test
    void workSchemeListOffersTheUsersOwnAndSharedEnabledSchemesAndReturnsTheChosenOne() throws Exception {
        String out = start("form", "bcm_report_workschemelist", "kd.fi.bcm.formplugin.report.easyworkbench.WorkSchemeListPlugin", "--app", "cm",
                "--list", "bcm_report_workscheme", "--param", "schemeId=8101", "click:btn_ok", "select:8102", "click:btn_ok");
        // another user's private scheme (8103) and the disabled one (8104) are left out
        assertTrue(out.contains("billlistaprows:2[8101ActualJan2024,8102GroupFeb(shared)]"), out);
        // The first ok returns the preselected 8101 with no select step before it.
        assertTrue(out.contains("==click:btn_ok[bcm_report_workschemelist]returntoparent:8101"), out);
        assertTrue(out.contains("==select:8102==click:btn_ok[bcm_report_workschemelist]returntoparent:8102"), out);
    }

    /**
     * The first save has process but no audit trail, so it gets the required-field error. After
     * the audit trail is set, the second save stores the user scheme.
     */
    @Test
    void dataSelectionSchemeNeedsProcessAndAuditTrailThenSavesTheModelsSchemesWithTheNumberedUserScheme() throws Exception {
        String out = start("form", "bcm_reportdataselectscheme", "kd.fi.bcm.formplugin.report.ReportDataSelectSchemeSetPlugin", "--app", "cm",
                "--param", "model=1", "--param", "KEY_MODEL_ID=1", "--param", "template=59600", "op:newentry", "set:name[9]=Group view",
                "set:currency[9]=3000001601", "set:process[9]=3000001702", "click:btn_save", "set:audittrail[9]=3000001802", "click:btn_save");
        // the preset schemes take their process and audit trail from their number, in the default currency
        assertTrue(out.contains("[0]{\"id\":0,\"seq\":1,\"number\":\"EIRpt#EntityInput\",\"name\":\"默认币报表\",\"issys\":\"1\"")
                && out.contains("\"currency\":3000001603,\"process\":3000001701,\"audittrail\":3000001801}"), out);
        // The error is checked right after the first save marker, so it is the first save that
        // failed.
        assertTrue(out.contains("==click:btn_save[bcm_reportdataselectscheme]error:名称、过程、审计线索为必填项，请检查是否有未填写的必录项。"), out);
        assertTrue(out.contains("success:保存成功"), out);
        // the user's scheme is stored with its code-rule number and its three members
        assertTrue(out.matches(".*insertbcm_reportdata_custseting\\{[^{]*\"number\":\"RDS-001\",\"name\":\"Groupview\",\"issystem\":false,[^\\[]*"
                + "\"detail\":\\[\\{[^}]*\"dimensionmember\":3000001601[^}]*},\\{[^}]*\"dimensionmember\":3000001702[^}]*},\\{[^}]*\"dimensionmember\":3000001802[^}]*}].*"), out);
    }

    @Test
    void templateSchemeSelectionKeepsOthersSchemesReadOnlyRefusesADisabledSchemeAndReturnsTheChosenOne() throws Exception {
        // The greedy (?s).* keeps only the last context value given for the template scheme screen
        // in the screens file. If nothing matches, replaceAll returns the whole file unchanged.
        String context = java.nio.file.Files.readString(java.nio.file.Path.of("src/test/resources/J2-screens.txt"))
                .replaceAll("(?s).*bcm_report_worktasktemp \\S+ --app cm --param context=(\\S+).*", "$1");
        // Row 1 is renamed and set to state 0, then ok is clicked and refused. With state 1, ok
        // returns and closes.
        String out = start("form", "bcm_report_worktasktemp", "kd.fi.bcm.formplugin.report.easyworkbench.WorkTaskTempPlugin", "--app", "cm",
                "--param", "context=" + context, "--param", "task_type=\"0\"", "row:entry_entity=1", "set:name[1]=Group pack",
                "set:state[1]=0", "row:entry_entity=1", "click:btn_ok", "set:state[1]=1", "click:btn_ok");
        // the scheme another user shares with everybody is listed but not editable
        assertTrue(out.contains("disablerow0:name[bcm_report_worktasktemp]disablerow0:template"), out);
        assertFalse(out.contains("disablerow1:name"), out);
        assertTrue(out.contains("tip:禁用的方案不可选择。"), out);
        // The rename is stored on scheme 8502 with its order dseq 2 kept.
        assertTrue(out.contains("updatebcm_report_worktempscheme{\"id\":8502,\"dseq\":2,\"name\":\"Grouppack\""), out);
        // The returned value is a quoted string, and the form closes right after returning it.
        assertTrue(out.matches(".*==click:btn_ok\\[bcm_report_worktasktemp\\]returntoparent:\"[^\"]+\"\\[bcm_report_worktasktemp\\]close.*"), out);
    }

    /**
     * Run 0 of J2-25 opens the home page on the chosen org, counts flows and reports, and saves
     * calendar entries.
     */
    @Test
    void homePageCountsTheOrgsFlowsAndTheReportsOfTheOrgsBelowTheChosenOrg() throws Exception {
        String out = start(run("J2-25", 0));
        // the user's first scheme is taken; Org A, B, C, P and the rate org ER below Entity have submitted nothing, and B's report is being woven
        assertTrue(out.contains("label_schemetext:ActualJan2024"), out);
        // The five orgs named in the comment above are all counted as not submitted, and none as
        // submitted or sent back.
        assertTrue(out.contains("org_chart_pieseries提交状态:[已提交=0,已打回=0,未提交=5]"), out);
        assertTrue(out.contains("report_chart_pieseries编制状态:[未编制=0,编制中=1,编制完成=0,已上报=0,被打回=0]"), out);
        // The page stores its choice as a config: scheme 8101, direct level scope, stage 0 and org
        // 3000000100.
        assertTrue(out.contains("\"config\":\"{\\\"schemeId\\\":8101,\\\"orgScope\\\":\\\"directlevel\\\",\\\"stage\\\":0,\\\"orgId\\\":3000000100}\""), out);
        // the calendar keeps no entry without content; the user's entry of the 26th is saved and the month shows it beside the 25th's
        assertTrue(out.contains("==custom:cm_work_calendar:saveEvent={\"date\":\"2024-01-26\",\"type\":\"meeting\",\"content\":\"\"}==custom:"), out);
        assertTrue(out.contains("cm_work_calendardata:{\"monthEventSummary\":{\"2024-01-26\":{\"work\":1},\"2024-01-25\":{\"meeting\":1}}}"), out);
        // The saved entry is the work entry with content SubmitJanpack.
        assertTrue(out.contains("insertbcm_workcalendaritem{") && out.contains("\"type\":\"work\",\"content\":\"SubmitJanpack\""), out);
        // indexOf equal to lastIndexOf, with the insert already known to be present, means exactly
        // one calendar item was stored.
        assertTrue(out.indexOf("insertbcm_workcalendaritem") == out.lastIndexOf("insertbcm_workcalendaritem"), out);
        // The 25th's event is listed with its stored id 8201.
        assertTrue(out.contains("\"dateEvents\":[{\"type\":\"meeting\",\"content\":\"Closereview\",\"id\":\"8201\"}]"), out);
    }

    /**
     * Run 1 drives the easy workbench; runs 0, 2 and 3 check its period dialog, its report page
     * and its batch buttons.
     */
    @Test
    void easyWorkbenchShowsTheChosenTemplatesOfTheFocusedOrgWithTheirStatusAndRemembersTheChoice() throws Exception {
        String out = start(run("J2-22", 1));
        assertTrue(out.contains("label_schemetext:ActualJan2024"), out);
        assertTrue(out.contains("current_task_nametext:Grouppack"), out);
        // A tab id is org id, template id and a number that may be negative, joined by bars. The
        // first tab belongs to org 3000000101.
        assertTrue(out.matches("(?s).*\"tabs\":\\[\\{\"iconClass\":\"kdfontkdfont-report-unweave\",\"tabId\":\"3000000101\\|59600\\|[-0-9]+\",\"tabName\":\"Balancesheet\".*"), out);
        // After org 3000000102 is focused in the tree, its tab shows the weaving icon, the status
        // color #FFB21F and the status name.
        assertTrue(out.matches("(?s).*==tree:tree_view=3000000102.*\"iconClass\":\"kdfontkdfont-report-weaving\",\"tabId\":\"3000000102\\|59600\\|[-0-9]+\",\"tabName\":\"Balancesheet\",\"tabStatusBackColor\":\"#FFB21F\",\"tabStatusName\":\"编制中\".*"), out);
        assertTrue(out.contains("label_schemetext:GroupFeb(shared)"), out);
        assertTrue(out.contains("\"formId\":\"bcm_periodcompare\",\"showType\":\"Modal\",\"params\":{\"KEY_MODEL_ID\":1,\"Year\":\"FY2024\",\"Period\":\"M02\"}"), out);
        // Choosing scheme 8102 and task 8502 is remembered in the config, with the task type as a
        // string.
        assertTrue(out.contains("\"config\":\"{\\\"easy-wb-task-id\\\":8502,\\\"schemeId\\\":8102,\\\"easy-wb-task-type\\\":\\\"0\\\"}\""), out);
        // an empty org search is refused
        assertTrue(out.contains("==search:search_org=[bcm_report_workbench]tip:请输入成员编码或名称。"), out);
        // period compare: the dialog hands back the period picked, the workbench hands it on to its report page (Feb),
        // which asks for a selected cell first, then puts a column "2024Jan" beside the amounts with Jan's cube values;
        // in compare mode another action is refused, and closing the compare shows Feb's amounts again
        String dialog = start(run("J2-22", 0));
        assertTrue(dialog.contains("returntoparent:{\"yearNumber\":\"FY2024\",\"periodNumber\":\"M01\"}"), dialog);
        // Everything from the compare dialog's return onward is searched, covering the report page
        // in the workbench's tab.
        String compare = out.substring(out.indexOf("==return:bcm_periodcompare="));
        assertTrue(compare.contains("[bcm_workbenchrptcompile]error:请先选中单元格。"), compare);
        assertTrue(compare.contains("report.insertCol:[{\"status\":true,\"copyStyle\":true,\"data\":[1],\"dir\":\"after\"}]"), compare);
        // The new column is c 2 beside the amounts: row 0 holds the heading 2024Jan, rows 1 and 2
        // Jan's 100 and 60, and row 3 null.
        assertTrue(compare.contains("report.updataValue:[[{\"r\":0,\"v\":\"2024Jan\",\"c\":2},{\"r\":1,\"v\":100,\"c\":2},{\"r\":2,\"v\":60,\"c\":2},{\"r\":3,\"v\":null,\"c\":2}]]"), compare);
        // Jan's 100 must not land in column 1, where Feb's amounts stay.
        assertFalse(compare.contains("{\"r\":1,\"v\":100,\"c\":1}"), compare);
        assertTrue(compare.contains("label_texttext:2024Jan"), compare);
        assertTrue(compare.contains("==child:bcm_workbenchrptcompile:item:toolbarap:btn_refresh[bcm_workbenchrptcompile]tip:对比模式下不支持其他操作。"), compare);
        // Only output after the close click is searched, so the 120 and 80 are Feb's amounts shown
        // again.
        assertTrue(compare.substring(compare.indexOf("click:label_close")).contains(
                "report.updataValue:[[{\"r\":1,\"v\":120,\"c\":1},{\"r\":2,\"v\":80,\"c\":1}]]"), compare);
        // the workbench's batch buttons: Org B's report is being woven, so a batch commit has no report to offer,
        // a batch complete offers it in the report picker
        String batch = start(run("J2-22", 3));
        // The cut runs from the batch commit item to the batch complete item, so the commit's tip
        // and the missing picker are checked for the commit alone.
        String commit = batch.substring(batch.indexOf("==item:toolbarap:btn_allcommit"), batch.indexOf("==item:toolbarap:btn_allcomplete"));
        assertTrue(commit.contains("[bcm_report_workbench]tip:没有可操作的报表，请检查后重试。"), commit);
        assertFalse(commit.contains("bcm_bat_selreport"), commit);
        assertTrue(batch.substring(batch.indexOf("==item:toolbarap:btn_allcomplete")).contains(
                "openform:{\"formId\":\"bcm_bat_selreport\",\"showType\":\"NonModal\",\"caption\":\"编制完成\""), batch);
        // picked there, the report goes back to the workbench, which completes it (its CNY record 8404) and its tab
        String picked = batch.substring(batch.indexOf("==child:bcm_bat_selreport:click:btn_save"));
        // The workbench reports success and its tab takes the completed status.
        assertTrue(picked.contains("[bcm_report_workbench]success:编制完成成功。") && picked.contains("\"tabStatusName\":\"编制完成\""), picked);
        // The regex only has to find the status C inside the update of record 8404.
        assertTrue(picked.matches("(?s).*updatebcm_reportentity\\{\"id\":8404,[^}]*\"reportstatus\":\"C\".*"), picked);
        // the report page the workbench opens in its tab (Org B, FY2024 Feb) shows the cube cells and resets the report on confirm
        String page = start(run("J2-22", 2));
        // The page's header shows Org B with its audit status.
        assertTrue(page.contains("\"prepUnit\":\"OrgB\",\"auditStatus\":\"编制中\""), page);
        assertTrue(page.contains("report.updataValue:[[{\"r\":1,\"v\":120,\"c\":1},{\"r\":2,\"v\":80,\"c\":1}]]"), page);
        assertTrue(page.contains("confirmbtn_delete(OKCancel):确定对已选报表状态重置（按模板设置更新报表）？"), page);
        // The reset deletes record 8404 and logs it with the report's org, period and template in
        // the description.
        assertTrue(page.contains("store:deletebcm_reportentity8404") && page.contains("\"opdescription\":\"BOrgB2024FebT01Balancesheet,状态重置成功。\""), page);
        // No new report record may be inserted, so the reset only deletes.
        assertFalse(page.contains("insertbcm_reportentity"), page);
        // the reset from the workbench's tab: the page deletes its record (CNY, 8404) and the tab shows B's T01 unwoven
        String reset = out.substring(out.indexOf("==child:bcm_workbenchrptcompile:confirm:btn_delete=yes"));
        // Searched from the tab's yes answer on, the delete of 8404 is followed by the tab's new
        // status.
        assertTrue(reset.contains("store:deletebcm_reportentity8404") && reset.contains("\"tabStatusName\":\"未编制\""), reset);
    }

    /**
     * Saving with nothing to save gives a tip. Confirming the reset writes the system buttons of
     * the workbench's toolbar and shows them.
     */
    @Test
    void toolbarLayoutResetWritesTheBuiltInWorkbenchButtonsAndShowsThem() throws Exception {
        String out = start("form", "bcm_report_funcbtnlayout", "kd.fi.bcm.formplugin.report.easyworkbench.WorkFuncButtonLayoutPlugin",
                "--app", "cm", "--param", "formKey=bcm_report_workbench", "click:btn_save", "click:btn_reset", "confirm:btn_reset=yes");
        // The menu combo is disabled on open.
        assertTrue(out.contains("disable:cmb_menu"), out);
        assertTrue(out.contains("tip:没有可保存的功能按钮布局。"), out);
        assertTrue(out.contains("confirmbtn_reset(OKCancel):新增的按钮和布局将丢失，确定要恢复出厂设置吗？"), out);
        assertTrue(out.contains("success:重置布局成功。"), out);
        // The reset button shown on the panel carries the bcm1_ prefix before its stored key.
        assertTrue(out.contains("\"key\":\"bcm1_btn_save\""), out);
        // Each button row fixes formkey, toolbarkey and issystem true. Later fields, such as the
        // parent id of btn_complete, are checked in the second row's text.
        assertTrue(out.contains("insertbcm_report_funcbutton{\"id\":2477861068597197824,\"key\":\"btn_save\",\"formkey\":\"bcm_report_workbench\","
                + "\"toolbarkey\":\"toolbarap\",\"issystem\":true"), out);
        assertTrue(out.contains("\"key\":\"btn_complete\",\"formkey\":\"bcm_report_workbench\",\"toolbarkey\":\"toolbarap\",\"issystem\":true,"
                + "\"isgroup\":false,\"img\":\"\",\"creator\":1,\"enable\":true,\"parent\":2477877535594084352"), out);
    }

    @Test
    void switchingTheToolbarMenuAfterAnUnsavedMoveDropsTheMoveAndKeepsTheButtonsStoredForTheNewMenu() throws Exception {
        // Two user buttons are stored before the start, one per form. A drop moves the list's
        // button, and switching back to the workbench asks to confirm.
        String out = start("form", "bcm_report_funcbtnlayout", "kd.fi.bcm.formplugin.report.easyworkbench.WorkFuncButtonLayoutPlugin", "--app", "cm",
                "--stored", "bcm_report_funcbutton={\"id\":8921,\"key\":\"btn_checkpack\",\"formkey\":\"bcm_report_workbench\",\"toolbarkey\":\"toolbarap\","
                        + "\"issystem\":false,\"isgroup\":false,\"enable\":false,\"parent\":0,\"dseq\":3,\"name\":\"Check pack\",\"showborder\":false,\"creator\":1}",
                "--stored", "bcm_report_funcbutton={\"id\":8922,\"key\":\"btn_listpack\",\"formkey\":\"bcm_report_list\",\"toolbarkey\":\"\","
                        + "\"issystem\":false,\"isgroup\":false,\"enable\":false,\"parent\":0,\"dseq\":1,\"name\":\"List pack\",\"showborder\":false,\"creator\":1}",
                "set:cmb_menu=bcm_report_list", "custom:drop=[\"panel_btn1\",\"bcm3_btn_listpack\"]", "set:cmb_menu=bcm_report_workbench", "confirm:cmb_menu=yes");
        assertTrue(out.contains("confirmcmb_menu(OKCancel):"), out);
        // the workbench's own stored layout is shown as it is: its user button stays, nothing is reset
        String switched = out.substring(out.indexOf("==confirm:cmb_menu=yes"));
        // After the switch the workbench's stored user button is shown with the bcm3_ prefix.
        assertTrue(switched.contains("\"key\":\"bcm3_btn_checkpack\""), switched);
        assertFalse(switched.contains("重置布局成功"), switched);
        // Neither a delete of button 8921 nor any button insert may be stored, so the dropped move
        // is never saved.
        assertFalse(out.contains("store:deletebcm_report_funcbutton8921"), out);
        assertFalse(out.contains("store:insertbcm_report_funcbutton"), out);
    }

    @Test
    void periodCompareHandsBackTheOpenedYearWithThePeriodPickedAlone() throws Exception {
        // The model id param is passed with an L suffix, and the period event carries the number
        // M01.
        String out = start("form", "bcm_periodcompare", "kd.fi.bcm.formplugin.report.easyworkbench.PeriodComparePlugin", "--app", "cm",
                "--param", "KEY_MODEL_ID=1L", "--param", "Year=FY2024", "--param", "Period=M02",
                "custom:yearperiodselect:onPeriodChange={\"periodId\":\"M01\"}", "click:btn_compare");
        // The year comes from the opening param FY2024, and the period is the one the event
        // picked.
        assertTrue(out.contains("returntoparent:{\"yearNumber\":\"FY2024\",\"periodNumber\":\"M01\"}"), out);
    }

    @Test
    void classicWorkbenchOpensATabPerDistributedTemplateOfTheChosenOrgAndRefusesBatchStatusInAClosedPeriod() throws Exception {
        // The run chooses scenario, year, period M01, currency and catalog, focuses org
        // 3000000102, then tries the batch complete.
        String out = start("form", "bcm_report_workbenchback", "kd.fi.bcm.formplugin.report.workBench.ReportWorkBenchPlugin", "--app", "cm",
                "--param", "model=1", "set:scenario=5000000201", "set:year=3000000300", "set:period=5000000401", "set:currency=3000001603", "set:templatecatalog=59010",
                "tree:treeview_entity=3000000102", "item:toolbarap:btn_allcomplete");
        assertTrue(out.contains("cslschemelabtext:Legalview"), out);
        // Once catalog 59010 is set, the first tab is template 59600 for org 3000000101.
        assertTrue(out.matches("(?s).*==set:templatecatalog=59010.*\"tabs\":\\[\\{\"iconClass\":\"kdfontkdfont-report-unweave\",\"tabId\":\"3000000101\\|59600\\|[-0-9]+\",\"tabName\":\"Balancesheet\".*"), out);
        assertTrue(out.matches("(?s).*==tree:treeview_entity=3000000102.*\"iconClass\":\"kdfontkdfont-report-weaving\",\"tabId\":\"3000000102\\|59600\\|[-0-9]+\",\"tabName\":\"Balancesheet\",\"tabStatusBackColor\":\"#FFB21F\",\"tabStatusName\":\"编制中\".*"), out);
        // Each tab's report page opens inside the workbench's container.
        assertTrue(out.contains("\"formId\":\"bcm_workbenchreport\",\"showType\":\"InContainer\""), out);
        assertTrue(out.contains("mergestatustext:组织数据流程状态：未提交"), out);
        // The batch complete gets the period error, raised by the workbench form itself.
        assertTrue(out.contains("==item:toolbarap:btn_allcomplete[bcm_report_workbenchback]error:当前组织数据期间已关闭或未开启，无法进行操作。"), out);
        // The chosen members are passed on together with the focused entity 3000000102.
        assertTrue(out.contains("\"scenario\":5000000201,\"year\":3000000300,\"period\":5000000401,\"currency\":3000001603,\"entity\":3000000102}"), out);
    }

    @Test
    void classicWorkbenchsBatchCompleteGoesThroughTheReportPickerAndCompletesThePickedReport() throws Exception {
        // The first save in the picker has no selected row and gets the tip. A row is then
        // selected and saved.
        String out = start(run("J2-21", 1));
        // lastIndexOf takes the final save, which follows the row selection.
        String saved = out.substring(out.lastIndexOf("==child:bcm_bat_selreport:click:btn_save"));
        // This cut covers the first save up to the row selection only, so the tip belongs to that
        // save.
        assertTrue(out.substring(out.indexOf("==child:bcm_bat_selreport:click:btn_save"), out.indexOf("==child:bcm_bat_selreport:row"))
                .contains("[bcm_bat_selreport]tip:请先选择操作数据行。"), out);
        assertTrue(saved.contains("[bcm_report_workbenchback]success:编制完成成功。") && saved.contains("\"tabStatusName\":\"编制完成\""), saved);
        // Record 8402 is the one completed, in status C.
        assertTrue(saved.matches("(?s).*updatebcm_reportentity\\{\"id\":8402,[^}]*\"reportstatus\":\"C\".*"), saved);
        assertTrue(saved.contains("\"opname\":\"编制完成\",\"opdescription\":\"FY2024M02OrgBT01Balancesheet，编制完成成功。\""), saved);
    }

    @Test
    void exportedFileListPurgesTheUsersRowsWhoseTempFileIsGoneAndAllRowsUnderTheTemplateView() throws Exception {
        // The user's own list, with page source "0", hides delete and purges row 8701 on the
        // download item.
        String own = start("form", "bcm_exporturllist", "kd.fi.bcm.formplugin.report.ExportRuleListPlugin", "--list", "bcm_exporturllist",
                "--app", "cm", "--param", "modelId=1", "--param", "ExportPageSource=\"0\"", "item:bar_download");
        assertTrue(own.contains("hide:btn_delete"), own);
        // replace drops the blanks, so the text sought is deletebcm_exporturllist8701 in the
        // output's blank-free form.
        assertTrue(own.contains("delete bcm_exporturllist 8701".replace(" ", "")), own);
        // Row 8702 must not even appear in this run.
        assertFalse(own.contains("bcm_exporturllist8702"), own);
        String all = start("form", "bcm_exporturllist", "kd.fi.bcm.formplugin.report.ExportRuleListPlugin", "--list", "bcm_exporturllist",
                "--app", "cm", "--parent-form", "bcm_multiviewtemplate", "--param", "modelId=1");
        assertFalse(all.contains("hide:btn_delete"), all);
        assertTrue(all.contains("deletebcm_exporturllist8701") && all.contains("deletebcm_exporturllist8702"), all);
    }

    @Test
    void batchExportFindsNothingOutsideTheTemplatesPeriodAndExportsOrgBsReportOfItsPeriodIntoAListedFile() throws Exception {
        // Run 0 lists org B with currency USD but finds nothing to export, so no file row is
        // stored.
        String none = start(run("J2-15", 0));
        assertTrue(none.contains("[0]{\"id\":0,\"seq\":1,\"membrange\":\"\",\"cynumber\":\"USD\",\"org_number\":3000000102}"), none);
        assertTrue(none.contains("tip:无可导出的内容。"), none);
        assertFalse(none.contains("insertbcm_exporturllist"), none);
        String out = start(run("J2-15", 1));
        // the export form's add org opens the org picker with the form's B selected; it hands back B and the ticked C and D
        assertTrue(out.contains("operationorgnewentry:cancelled") && out.contains("entryentity1:1rows[0]{\"id\":0,\"seq\":1,\"mnum1\":\"B\""), out);
        assertTrue(out.contains("\"mid1\":\"3000000102\",\"pid1\":\"\",\"filltypevalue1\":\"10\"},{\"id\":0,\"seq\":2,\"mnum1\":\"C\"")
                && out.contains("{\"id\":0,\"seq\":3,\"mnum1\":\"D\""), out);
        assertTrue(out.contains("当前在执行OrgB2024JanDollar的表。"), out);
        // The file name is the year, month and template, then digits and underscores. Group 1 is
        // its cache url.
        java.util.regex.Matcher file = java.util.regex.Pattern.compile(
                "insertbcm_exporturllist\\{[^}]*\"url\":\"([^\"]+)\",\"filename\":\"2024_Jan_Balancesheet_[0-9_]+\\.xlsx\"").matcher(out);
        assertTrue(file.find(), out);
        // The export's parameter row is deleted once the file is listed.
        assertTrue(out.contains("deletebcm_exportparam"), out);
        // the written workbook holds a sheet per org, with the template's cube values
        try (java.io.InputStream in = kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(file.group(1));
                org.apache.poi.ss.usermodel.Workbook book = org.apache.poi.ss.usermodel.WorkbookFactory.create(in)) {
            // Three sheets: C and D at positions 1 and 2, with the first sheet's name shown on
            // failure.
            assertTrue(book.getNumberOfSheets() == 3 && "C".equals(book.getSheetName(1)) && "D".equals(book.getSheetName(2)), book.getSheetName(0));
            org.apache.poi.ss.usermodel.Sheet b = book.getSheet("B");
            // Row 1 and row 2 of column 1, counting from 0, are B2 and B3 with B's 100 and 60.
            assertTrue(b.getRow(1).getCell(1).getNumericCellValue() == 100.0 && b.getRow(2).getCell(1).getNumericCellValue() == 60.0);
            // C's sheet reads C's cells (A01 70, no A02), not B's
            org.apache.poi.ss.usermodel.Sheet c = book.getSheet("C");
            // C has no A02 amount, so its B3 may be missing or hold anything but a number.
            org.apache.poi.ss.usermodel.Cell cA02 = c.getRow(2).getCell(1);
            assertTrue(c.getRow(1).getCell(1).getNumericCellValue() == 70.0
                    && (cA02 == null || cA02.getCellType() != org.apache.poi.ss.usermodel.CellType.NUMERIC));
            // D's B2 holds 40.
            assertTrue(book.getSheet("D").getRow(1).getCell(1).getNumericCellValue() == 40.0);
        }
    }

    @Test
    void batchNoteIsRefusedWithoutThePermissionItemAndOpensOnTheReportsCellsWithIt() throws Exception {
        // Without the permission item, the batch note click gets an error and no dialog opens.
        String refused = start(run("J2-18", 0));
        assertTrue(refused.contains("==click:btn_batchnote[bcm_workbenchreport]error:您没有此操作权限！"), refused);
        assertFalse(refused.contains("\"formId\":\"bcm_batchnote\""), refused);
        String out = start(run("J2-18", 1));
        // With it, the dialog gets model 1, template 59600 and the page's period and entity member
        // ids.
        assertTrue(out.contains("\"formId\":\"bcm_batchnote\",\"showType\":\"Modal\",\"params\":{\"modelid\":1,\"templateid\":59600,"), out);
        assertTrue(out.contains("\"bcm_periodmembertree\":5000000402") && out.contains("\"bcm_entitymembertree\":3000000102"), out);
    }

    @Test
    void nonFinancialTemplateOpensItsTextRecordFromTheListAndCompletingItCreatesTheRecordWithItsText() throws Exception {
        // Run 4 opens the description dialog for list row 5000000427 and the edit page of text
        // record 8471 for report 8405 and template 59650.
        String out = start(run("J2-18", 4));
        assertTrue(out.contains("\"formId\":\"bcm_showdescription\",\"showType\":\"Modal\",\"params\":{\"KEY_MODEL_ID\":1,\"reportRecordId\":5000000427,"), out);
        assertTrue(out.contains("openform:{\"formId\":\"bcm_nofinancialentity\",\"showType\":\"NewTabPage\",\"caption\":\"编制非财务信息-Notestext\",\"status\":\"EDIT\",\"pkId\":8471,\"params\":{\"reportid\":8405,\"listid\":5000000427,\"template_id\":59650,"), out);
        // The financial report page must not open for this template.
        assertFalse(out.contains("\"formId\":\"bcm_cslreportprocess\""), out);
        String created = start(run("J2-18", 6));
        // The created text record carries model, currency, org, year, period and template 59650.
        // Group 1 is its new id.
        java.util.regex.Matcher text = java.util.regex.Pattern.compile("insertbcm_nofinancialentity\\{\"id\":([0-9]+),\"model\":1,\"currency\":3000001602,\"entity\":3000000102,\"year\":3000000300,\"period\":5000000402,\"template\":59650\\}").matcher(created);
        assertTrue(text.find(), created);
        // A report record of template 59650 is set to status C and points at the new text record
        // through nofin.
        assertTrue(created.matches("(?s).*updatebcm_reportentity\\{[^\\n]*\"reportstatus\":\"C\"[^\\n]*\"template\":59650,[^\\n]*\"nofin\":" + text.group(1) + "\\}.*"), created);
    }

    @Test
    void workbenchRpaToolsAreRefusedByLicenceAndClosedPeriodAndOpenTheirFormsOtherwise() throws Exception {
        // Run 0 is refused once by a list control naming isSupExtMerge and once by the closed
        // period, yet still opens the task list.
        String out = start(run("J2-19", 0));
        assertTrue(out.contains("error:黑名单、白名单控制“isSupExtMerge”，无法执行RPA数据引入。"), out);
        assertTrue(out.contains("==item:toolbarap:btn_start_rpa[bcm_report_workbenchback]error:当前组织数据期间已关闭或未开启，无法进行操作。"), out);
        assertTrue(out.contains("\"formId\":\"bcm_rpaschemetasklist\""), out);
        String open = start(run("J2-19", 1));
        // Run 1 opens the parameter dialog with the page's year, period and scenario ids and its
        // callback.
        assertTrue(open.contains("\"formId\":\"bcm_isrpaexecuteparam\",\"showType\":\"Modal\",\"params\":{\"KEY_MODEL_ID\":1,\"actionType\":\"reportPage\","
                + "\"pageYear\":3000000300,\"pagePeriod\":5000000402,\"pageSceneod\":5000000201},\"callback\":\"rpaexecuteparam\""), open);
    }

    @Test
    void listHidesRpaImportByLicenceAndBehindTheCheckRefusesAClosedPeriodAndOpensTheImportScreenWithTheListsContext() throws Exception {
        // Run 2 hides the import item on load, is refused for its period, then opens the import
        // screen once and starts.
        String out = start(run("J2-19", 2));
        assertTrue(out.contains("[bcm_report_list]hide:btn_rpadataimport"), out);
        assertTrue(out.contains("==item:toolbarap:btn_rpadataimport"), out);
        assertTrue(out.contains("error:当前组织数据期间未开启或已关闭，无法进行操作。"), out);
        // The params pair each chosen member's id with its number and map template 59600 to org B
        // in all4Import.
        assertTrue(out.contains("\"formId\":\"bcm_rpadataimport\",\"showType\":\"Modal\",\"params\":{\"modelId\":1,\"modelNum\":\"M1\",\"scenarioId\":5000000201,"
                + "\"scenarioNum\":\"ACT\",\"yearId\":3000000300,\"yearNum\":\"FY2024\",\"periodId\":5000000402,\"periodNum\":\"M02\",\"currencyId\":3000001603,"
                + "\"currencyNum\":\"DC\",\"entityId\":3000000102,\"entityNum\":\"B\",\"cslschemeId\":8001,\"cslschemeNum\":\"DefaultScheme\",\"all4Import\":\"{59600:\\\"B\\\"}\"}"), out);
        // split with limit -1 keeps trailing empty parts, so the part count minus one is the exact
        // number of occurrences: one opening gives two parts.
        assertEquals(1, out.split("\"formId\":\"bcm_rpadataimport\"", -1).length - 1, out);
        assertTrue(out.contains("[bcm_report_list]success:报表机器人启动成功。"), out);
    }

    @Test
    void reportListShowsARowPerDistributedTemplateOfTheOrgWithItsReportStatusAndFiltersByStatus() throws Exception {
        // Run 0 builds one list row per template, in status A for org 3000000101 and status B,
        // with report 8401, for org 3000000102.
        String out = start(run("J2-01", 0));
        assertTrue(out.contains("insertbcm_reportlistentity{") && out.contains("\"reportstatus\":\"A\",") && out.contains("\"entity\":3000000101,"), out);
        assertTrue(out.matches("(?s).*insertbcm_reportlistentity\\{[^\\n]*\"reportstatus\":\"B\"[^\\n]*\"report\":8401,\"entity\":3000000102,.*"), out);
        // No member-permission message may show while the rows are built.
        assertFalse(out.contains("您没有当前操作对应的成员权限"), out);
        // opening several periods needs a selected row
        assertTrue(out.matches("(?s).*==item:toolbarap:baritemap1(\\[bcm_report_list\\]hide:[^\\[]*)*\\[bcm_report_list\\]tip:请先选择操作数据行。.*"), out);
        // After org 3000000102 is chosen, the list shows one row. After box_weaving is cleared, it
        // shows none.
        assertTrue(out.matches("(?s).*==tree:treeview_entity=3000000102.*billlistaprows:1\\[[0-9]+\\].*==set:box_weaving=false(\\[bcm_report_list\\]hide:[^\\[]*)*\\[bcm_report_list\\]billlistaprows:0\\[\\].*"), out);
    }
    @Test
    void selectedRowOpensItsReportPageOncePerChosenPeriodAndByItsOpenwayLink() throws Exception {
        // Two runs are joined, so the pages are collected in run order: first the multi-period
        // choice, then the openway link.
        String out = start(run("J2-01", 2)) + start(run("J2-01", 3));
        // The period picker opens filtered on the two period ids, with the callback that opens one
        // page per period.
        assertTrue(out.contains("\"filter\":\"[idin[5000000401,5000000402],idisnotnull]\",\"params\":{},\"callback\":\"openMultiPeriodReport\""), out);
        java.util.List<String> pages = new java.util.ArrayList<>();
        // The lazy .*? pairs each report page opening with the nearest postman after it.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"formId\":\"bcm_cslreportprocess\".*?\"reportpostman\":\"([^\"]+)\"").matcher(out);
        while (m.find()) {
            // Each postman is deserialized from its string. Its first pair gives the entity and
            // template ids, and the postman gives the period.
            kd.fi.bcm.formplugin.report.postman.ReportPostmanByEntity postman = (kd.fi.bcm.formplugin.report.postman.ReportPostmanByEntity)
                    kd.fi.bcm.common.util.ObjectSerialUtil.deSerializedBytes(m.group(1));
            kd.fi.bcm.common.Pair<Object, Object> pair = postman.getPairs().get(0);
            // Keys are written as entity/template/period so the expected list reads at a glance.
            pages.add(postman.getEntityPK(pair) + "/" + postman.getTemplatePK(pair) + "/" + postman.getPeriodPK());
        }
        // Org B's T01 in M01 and M02 by the period choice, then in the list's period M01 by the link
        assertEquals(java.util.List.of("3000000102/59600/5000000401", "3000000102/59600/5000000402", "3000000102/59600/5000000401"), pages, out);
        // Each page's caption names its period and org.
        assertTrue(out.contains("\"caption\":\"报表编制-Jan:OrgB\"") && out.contains("\"caption\":\"报表编制-Feb:OrgB\""), out);
        assertTrue(out.contains("\"openway\":true"), out);
    }
    @Test
    void funcButtonEditFormRefusesABadKeyThenAddsTheButtonAndRenamesAStoredOne() throws Exception {
        // Run 1 first types a key the form refuses, then saves btn_checkpack for the workbench
        // toolbar.
        String added = start(run("J2-24", 1));
        assertTrue(added.contains("error:按钮标识只支持小写英文、数字和下划线。"), added);
        // Group 1 is the new button's id, which the form hands back.
        java.util.regex.Matcher row = java.util.regex.Pattern.compile("insertbcm_report_funcbutton\\{\"id\":([0-9]+),\"formkey\":\"bcm_report_workbench\",\"toolbarkey\":\"toolbarap\",[^\\n]*\"key\":\"btn_checkpack\",\"name\":\"Checkpack\"").matcher(added);
        assertTrue(row.find(), added);
        // The returned id matches the insert, and the button appears on the store panel with the
        // bcm3_ prefix.
        assertTrue(added.contains("returntoparent:" + row.group(1)) && added.contains("panel_btn_store:{\"key\":\"panel_btn_store\",\"wrap\":true,\"items\":[{\"key\":\"bcm3_btn_checkpack\""), added);
        // Run 2 renames stored button 8921 and turns its border on.
        String edited = start(run("J2-24", 2));
        assertTrue(edited.contains("updatebcm_report_funcbutton{\"id\":8921,") && edited.contains("\"name\":\"Checkthepack\",\"showborder\":true"), edited);
    }

    @Test
    void funcButtonLayoutNeedsASelectedButtonToEditAndSavesTheDraggedButtonEnabledOrDeletesIt() throws Exception {
        // Run 3 clicks edit with nothing selected and gets the tip. Selecting 8921 then opens the
        // edit dialog, and the drag is saved.
        String out = start(run("J2-24", 3));
        assertTrue(out.contains("==click:btn_edit[bcm_report_funcbtnlayout]tip:请选择要修改的功能按钮。"), out);
        assertTrue(out.contains("\"formId\":\"bcm_report_funcbutton\",\"showType\":\"Modal\",\"caption\":\"修改功能按钮\",\"params\":{\"id\":8921,"), out);
        // The dragged button is saved as enabled, at parent 0 and position dseq 1.
        assertTrue(out.contains("updatebcm_report_funcbutton{\"id\":8921,") && out.contains("\"enable\":true,\"parent\":0,\"dseq\":1,"), out);
        // Run 4 deletes the stored button 8921.
        String deleted = start(run("J2-24", 4));
        assertTrue(deleted.contains("store:deletebcm_report_funcbutton8921"), deleted);
    }
    @Test
    void exportedFileThatIsStillCachedIsDownloadedPackedAndDeleted() throws Exception {
        // Run 2 downloads the still cached file of row 8703, marks that row downloaded and logs
        // it; row 8704 is left alone.
        String out = start(run("J2-17", 2));
        assertTrue(out.contains("[bcm_exporturllist]download:tempfile/download.do?configKey=redis.serversForCache&id=tempfile-feb-b"), out);
        assertTrue(out.contains("updatebcm_exporturllist{\"id\":8703,") && out.contains("\"isdownload\":\"1\""), out);
        assertFalse(out.contains("updatebcm_exporturllist{\"id\":8704,"), out);
        assertTrue(out.contains("\"opname\":\"批量引出下载\",\"opdescription\":\"M12024_Feb_Balancesheet_B.xlsx批量引出下载成功\""), out);
        // the pack holds one entry per file, with the cached file's bytes
        String packed = start(run("J2-17", 3));
        // Group 1 is the pack's cache url, whose id is 36 characters of hex digits and dashes.
        java.util.regex.Matcher url = java.util.regex.Pattern.compile("download:(tempfile/download\\.do\\?configKey=redis\\.serversForCache&id=tempfile-[0-9a-f-]{36})").matcher(packed);
        assertTrue(url.find(), packed);
        // The map holds entry name to byte count; assertEquals with Map.of compares contents, so
        // entry order plays no part.
        java.util.Map<String, Integer> entries = new java.util.TreeMap<>();
        try (java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(
                kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url.group(1)))) {
            for (java.util.zip.ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                // readAllBytes on a ZipInputStream reads only the current entry, so each count is
                // that entry's own size.
                entries.put(e.getName(), zip.readAllBytes().length);
            }
        }
        // The names keep their blanks here, unlike the output text. Each size must equal the
        // example file whose bytes were cached for it.
        assertEquals(java.util.Map.of("2024_Feb_Balance sheet_B.xlsx", (int) java.nio.file.Files.size(java.nio.file.Path.of("example/J3-fill.xlsx")),
                "2024_Feb_Balance sheet_C.xlsx", (int) java.nio.file.Files.size(java.nio.file.Path.of("example/J3-float.xlsx"))), entries);
        // Run 4 deletes row 8703, and its cached file must be gone from the temp file cache
        // afterwards.
        String deleted = start(run("J2-17", 4));
        assertTrue(deleted.contains("store:deletebcm_exporturllist8703"), deleted);
        assertFalse(kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache()
                .exists("tempfile/download.do?configKey=redis.serversForCache&id=tempfile-feb-b"), deleted);
    }

    @Test
    void aNewExportIsStoredNotYetDownloadedAndTheUsersListShowsIt() throws Exception {
        String out = start(run("J2-17", 5));
        // Group 1 is the new row's id, stored with isdownload "0".
        java.util.regex.Matcher row = java.util.regex.Pattern.compile("insertbcm_exporturllist\\{\"id\":(\\d+),[^}]*\"isdownload\":\"0\"").matcher(out);
        assertTrue(row.find(), out);
        // the export form's download opens the user's list of exported files
        String list = out.substring(out.indexOf("==child:bcm_exporturllist:show"));
        // The user's list, shown from the export form's download, holds exactly that one row.
        assertTrue(list.contains("[bcm_exporturllist]billlistaprows:1[" + row.group(1) + "]"), list);
    }

    @Test
    void reportAttachmentNeedsASelectedCellThenIsStoredForTheReportListedAndDownloaded() throws Exception {
        // Run 2 uploads with no selected cell and is refused. With a cell selected, the upload is
        // stored as a report attachment.
        String out = start(run("J2-18", 2));
        assertTrue(out.contains("==custom:customcontrolap_rptatt:beforeUpload={\"name\":\"Febnotes.xlsx\"}[bcm_workbenchrptcompile]error:请先选中单元格。"), out);
        // The note row is typed "1" and carries the page's template, scenario, year, period,
        // currency and org. Group 1 is its id.
        java.util.regex.Matcher note = java.util.regex.Pattern.compile("insertbcm_chknoteinfo\\{\"id\":([0-9]+),\"model\":1,\"attachmenttype\":\"1\",\"template\":59600,\"scene\":5000000201,\"year\":3000000300,\"period\":5000000402,\"currency\":3000001601,\"entity\":3000000102\\}").matcher(out);
        assertTrue(note.find(), out);
        // The attachment points at the note through noteinfo, with the file name, size 100 and
        // upload id rc-1.
        assertTrue(out.matches("(?s).*insertbcm_chkattachment\\{\"id\":[0-9]+,\"noteinfo\":" + note.group(1) + ",[^\\n]*\"name\":\"Febnotes.xlsx\",\"size\":100,\"uid\":\"rc-1\".*"), out);
        assertTrue(out.contains("\"reportAttachments\":[{\"fileName\":\"Febnotes.xlsx\","), out);
        // The download path is built from the note's table, the note id and the file name.
        assertTrue(out.contains("download:/attachment/download.do?path=/bcm/bcm_chknoteinfo/" + note.group(1) + "/Febnotes.xlsx"), out);
    }

    @Test
    void cellAttachmentIsKeyedByTheCellsMembersMarkedOnTheCellAndRemoved() throws Exception {
        // Run 3 stores a cell attachment typed "2", keyed by all eight members of the selected
        // cell, marks the cell, then removes it.
        String out = start(run("J2-18", 3));
        assertTrue(out.contains("\"attachmenttype\":\"2\",\"template\":59600,\"dimensionstr\":\"Entity:B|Scenario:ACT|Year:FY2024|Period:M02|Account:A01|Process:EIRpt|AuditTrail:EntityInput|Currency:DC\""), out);
        // The mark sits at r 1, c 1, counting from 0, which is B2, the A01 amount.
        assertTrue(out.contains("report.setCornerMark:[[{\"cc\":1,\"rc\":1,\"r\":1,\"isMark\":true,\"c\":1,\"text\":\"A\"}]]"), out);
        java.util.regex.Matcher att = java.util.regex.Pattern.compile("insertbcm_chkattachment\\{\"id\":([0-9]+),[^\\n]*\"uid\":\"cc-1\"").matcher(out);
        // Group 1 is the attachment with upload id cc-1, and that same id must be deleted.
        assertTrue(att.find() && out.contains("store:deletebcm_chkattachment" + att.group(1)), out);
    }
    @Test
    void cellAttachmentIsListedForItsMarkedCellOfTheSheetsDataArea() throws Exception {
        // Run 7 lists the attachments; only output after the listing request is searched.
        String out = start(run("J2-18", 7));
        String listed = out.substring(out.indexOf("==custom:customcontrolap_rptatt:getReportAttachments"));
        assertTrue(listed.contains("\"currentCell\":\"B3\",\"cellAttachments\":[{\"fileName\":\"Receivables.xlsx\","), listed);
        assertTrue(listed.contains("\"cellAtt\":[\"B3\"],\"id\":\"cc-2\""), listed);
        // r 2, c 1 counting from 0 is B3, the cell the attachment is listed for.
        assertTrue(listed.contains("report.setCornerMark:[[{\"cc\":1,\"rc\":1,\"r\":2,\"isMark\":true,\"c\":1,\"text\":\"A\"}]]"), listed);
        // stored before the page opened (an earlier run's upload, by User 2): listed for B3 with its uploader
        String stored = start(run("J2-18", 8));
        assertTrue(stored.contains("\"cellAttachments\":[{\"fileName\":\"Receivables.xlsx\",\"uploadDate\":\"2024-02-1009:00:00\",\"uploader\":\"User2\",\"cellAtt\":[\"B3\"]"), stored);
    }
    @Test
    void convertDialogHandsThePathToThePageWhichConvertsItsOrgAndPeriodAtTheRate() throws Exception {
        // The dialog hands back a two-step path, from currency 3000001602 as USD to 3000001601 as
        // CNY, with scope "10".
        String out = start(run("J2-07", 5));
        assertTrue(out.contains("[bcm_reportconvert]returntoparent:{\"cvtPath\":[{\"p1\":3000001602,\"p2\":\"USD\"},{\"p1\":3000001601,\"p2\":\"CNY\"}],\"cvtScope\":\"10\"}"), out);
        // the rate is found, so no confirm; B's Feb 120 USD at 7.2 is written in CNY at the page's org and period
        assertFalse(out.contains("confirm_continuebizrule"), out);
        // 120 × 7.2 = 864, matched as 864.0 with the dot escaped; [^}]* keeps the members and the
        // amount in one JSON object.
        assertTrue(out.matches("(?s).*insertolap_cell\\{[^}]*\"Entity\":\"B\",\"Account\":\"A01\",\"Year\":\"FY2024\",\"Currency\":\"CNY\",\"Period\":\"M02\"[^}]*\"FMONEY\":864\\.0\\}.*"), out);
        assertTrue(out.contains("success:折算成功。"), out);
    }
    @Test
    void calculateRunsTheProcessRulesOfTheReportIntoTheCubeAndMergeSumOpensTheMergeDialog() throws Exception {
        // Run 6 runs the process rules, and run 7 opens the merge dialog.
        String out = start(run("J2-07", 6));
        assertTrue(out.contains("success:本位币规则执行成功，可在规则执行情况中查看日志。"), out);
        // The A03 amount 200 equals A01's 120 plus A02's 80 on the page.
        assertTrue(out.matches("(?s).*insertolap_cell\\{[^}]*\"Process\":\"EIRpt\",\"Entity\":\"B\",\"Year\":\"FY2024\",\"Period\":\"M02\",\"Scenario\":\"ACT\",\"Currency\":\"USD\",\"Account\":\"A03\",\"FMONEY\":200\\}.*"), out);
        // The write is tied to rule 8951 and logged under the calculate operation.
        assertTrue(out.contains("\"bizrule\":8951,") && out.contains("\"opname\":\"报表计算\""), out);
        String merge = start(run("J2-07", 7));
        assertTrue(merge.contains("==item:toolbarap:btn_mergesum[bcm_workbenchreport]openform:{\"formId\":\"bcm_choosemergepparam\""), merge);
    }
    @Test
    void mergeSumByTemplateOnAParentOrgWritesTheSumOfItsChildrenWhereThePageReadsThem() throws Exception {
        // The shared prefix ends in A0, so appending 1 or 2 and the amount gives P's A01 and A02
        // rows.
        String cells = "\"Entity\":\"P\",\"Scenario\":\"ACT\",\"Year\":\"FY2024\",\"Process\":\"EIRpt\",\"AuditTrail\":\"EntityInput\",\"Currency\":\"CNY\",\"Period\":\"M02\",\"Account\":\"A0";
        // Run 9 merges from the report page and run 10 from the list; both must write 80 and 30 at
        // P.
        String page = start(run("J2-07", 9));
        assertTrue(page.contains(cells + "1\",\"FMONEY\":80}") && page.contains(cells + "2\",\"FMONEY\":30}"), page);
        // the page, refreshed when the progress dialog closes, shows P's merged cells
        String after = page.substring(page.indexOf("==return:mergesum_callback"));
        // Only output after the progress callback is searched, so these are the refreshed values.
        assertTrue(after.contains("report.updataValue:[[{\"r\":1,\"v\":80,\"c\":1},{\"r\":2,\"v\":30,\"c\":1}]]"), after);
        String list = start(run("J2-07", 10));
        assertTrue(list.contains(cells + "1\",\"FMONEY\":80}") && list.contains(cells + "2\",\"FMONEY\":30}"), list);
        assertTrue(list.contains("success:按报表合并汇总完成。"), list);
    }
    @Test
    void openingTheFloatSheetFloatsOutOneRowPerAccountWithItsOwnAmount() throws Exception {
        // Run 4 opens the float sheet.
        String out = start(run("J2-03", 4));
        // two accounts with data in Feb: two rows inserted below the base row, the area grows to A2:B3
        assertTrue(out.contains("report.insertRow:[{\"status\":true,\"isUndo\":false,\"data\":[{\"count\":2,\"index\":1}],\"dir\":\"bottom\"}]"), out);
        // The float members are written into column 0 of rows 1 and 2.
        assertTrue(out.contains("report.updataValue:[[{\"r\":1,\"v\":\"A01\",\"c\":0},{\"r\":2,\"v\":\"A02\",\"c\":0}]]"), out);
        assertTrue(out.contains("report.updataValue:[[{\"r\":0,\"v\":\"Item\",\"c\":0},{\"r\":0,\"v\":\"Amount\",\"c\":1},{\"r\":1,\"v\":\"A01\",\"c\":0},{\"r\":1,\"v\":120,\"c\":1},{\"r\":2,\"v\":\"A02\",\"c\":0},{\"r\":2,\"v\":80,\"c\":1}]]"), out);
        assertTrue(out.contains("{\"id\":0,\"seq\":1,\"ismd\":1,\"area\":\"A2:B3\"}"), out);
        // no row carries the sum of the accounts
        assertFalse(out.contains("\"v\":200,"), out);
    }
    @Test
    void withFloatPagingOnSelectingTheFloatAreaOpensItsPagingWindowWithTheAreasRecords() throws Exception {
        // Run 5 turns float paging on and selects the area.
        String out = start(run("J2-03", 5));
        assertTrue(out.contains("openform:{\"formId\":\"bcm_report_paging\",\"showType\":\"Floating\""), out);
        assertTrue(out.contains("[bcm_report_paging]totalrecordstext:共2条"), out);
        assertTrue(out.contains("[bcm_report_paging]arealabeltext:A2:B3"), out);
        // Two records fit on a single page here, hence /1.
        assertTrue(out.contains("[bcm_report_paging]pagecountlabeltext:/1"), out);
        // without paging (the open run) no paging window opens
        assertFalse(start(run("J2-03", 4)).contains("bcm_report_paging"));
    }
    @Test
    void floatPagingOnTheReportListsReportPageShowsTheSecondPagesRowOnNextPage() throws Exception {
        // Run 7 opens paging from the list's report page, sets page size 1 and clicks next.
        String out = start(run("J2-03", 7));
        assertTrue(out.contains("[bcm_cslreportprocess]openform:{\"formId\":\"bcm_report_paging\""), out);
        String first = out.substring(out.indexOf("==child:bcm_report_paging:set:pagesize=1"), out.indexOf("==child:bcm_report_paging:click:next_v"));
        assertTrue(first.contains("report.updataValue:[[{\"r\":1,\"v\":\"A01\",\"c\":0}]]") && first.contains("report.updataValue:[[{\"r\":0,\"v\":\"Item\",\"c\":0},{\"r\":0,\"v\":\"Amount\",\"c\":1},{\"r\":1,\"v\":\"A01\",\"c\":0},{\"r\":1,\"v\":120,\"c\":1}]]"), first);
        // With page size 1, the two records make /2 pages, and the paging window closes after
        // applying.
        assertTrue(first.contains("[bcm_report_paging]pagecountlabeltext:/2") && first.contains("[bcm_report_paging]close:"), first);
        String next = out.substring(out.indexOf("==child:bcm_report_paging:click:next_v"));
        // The second page puts A02 alone into row 1 with its 80.
        assertTrue(next.contains("report.updataValue:[[{\"r\":1,\"v\":\"A02\",\"c\":0}]]"), next);
        assertTrue(next.contains("report.updataValue:[[{\"r\":0,\"v\":\"Item\",\"c\":0},{\"r\":0,\"v\":\"Amount\",\"c\":1},{\"r\":1,\"v\":\"A02\",\"c\":0},{\"r\":1,\"v\":80,\"c\":1}]]"), next);
    }
    @Test
    void aFloatRowAddedAndSavedKeepsItsOwnAmountWhenTheRefreshFloatsTheSheetAgain() throws Exception {
        // Run 8 adds A03 with 55.00, saves, types 99 and refreshes without saving.
        String out = start(run("J2-03", 8));
        assertTrue(out.matches("(?s).*insertolap_cell\\{[^}]*\"Process\":\"EIRpt\",\"Currency\":\"USD\",\"Entity\":\"B\",[^}]*\"Period\":\"M02\",\"Account\":\"A03\",\"AuditTrail\":\"EntityInput\",\"FMONEY\":55\\.00\\}.*"), out);
        // the refresh reads the new row at its own account: 55, not the sum of B's accounts, nor the unsaved 99
        String refreshed = out.substring(out.indexOf("==confirm:change_confirm_refresh=no"));
        // The refresh puts 55.00 back at row 2 and moves A02 down to row 3 with its 80.
        assertTrue(refreshed.contains("report.updataValue:[[{\"r\":2,\"v\":55.00,\"c\":1},{\"r\":3,\"v\":\"A02\",\"c\":0},{\"r\":3,\"v\":80,\"c\":1}]]"), refreshed);
    }
    @Test
    void aPasteWhoseLaterCellIsReadOnlyIsCancelledWholeAndThatCellShowsItsValueAgain() throws Exception {
        // The second paste begins with r 1, c 1 set to 9, and the cut runs from it to the final
        // marker.
        String out = start(run("J2-03", 9));
        String second = out.substring(out.indexOf("==spread:report:updateCellValue={\"values\":[{\"r\":1,\"c\":1,\"v\":9}"), out.indexOf("==final"));
        // The read-only cell at r 2 shows its 8.00 again right before the data-permission tip.
        assertTrue(second.contains("report.updataValue:[[{\"r\":2,\"c\":1,\"v\":8.00}]][bcm_workbenchreport]tip:当前用户无此数据权限。"), second);
    }
    @Test
    void aChangedPageValueChangesWhatCalculateAndConvertGive() throws Exception {
        // Run 8 sets A01 to 150, so calculate writes 150 + 80 = 230 at A03.
        String out = start(run("J2-07", 8));
        assertTrue(out.contains("report.updataValue:[[{\"r\":3,\"v\":230.00,\"c\":1}]]"), out);
        assertTrue(out.matches("(?s).*insertolap_cell\\{[^}]*\"Currency\":\"USD\",\"Account\":\"A03\",\"FMONEY\":230\\.00\\}.*"), out);
        // Conversion at 7.2 gives 150 × 7.2 = 1080.000 for A01, written with three decimals.
        assertTrue(out.matches("(?s).*insertolap_cell\\{[^}]*\"Account\":\"A01\",\"Year\":\"FY2024\",\"Currency\":\"CNY\",[^}]*\"FMONEY\":1080\\.000\\}.*"), out);
        // A03's 230 × 7.2 = 1656.000.
        assertTrue(out.matches("(?s).*insertolap_cell\\{[^}]*\"Account\":\"A03\",\"Year\":\"FY2024\",\"Currency\":\"CNY\",[^}]*\"FMONEY\":1656\\.000\\}.*"), out);
    }
    @Test
    void tableAdjustmentShowsThePagesValueBeforeAndBeforePlusTheAdjustmentAfter() throws Exception {
        // Run 1 types 5, then 10 on A01 and -5 on A02.
        String out = start(run("J2-10", 1));
        // The after value is the page value plus the adjustment: 120 + 5 = 125, then 120 + 10 =
        // 130, and 80 - 5 = 75.
        assertTrue(out.contains("[0]{\"id\":0,\"seq\":1,\"accountnumber\":\"A01\",\"cellvalue\":\"120\",\"afterWithCwp\":\"0\",\"adjustdata\":\"5\",\"afterdata\":\"125\","), out);
        assertTrue(out.contains("[0]{\"id\":0,\"seq\":1,\"accountnumber\":\"A01\",\"cellvalue\":\"120\",\"afterWithCwp\":\"0\",\"adjustdata\":\"10\",\"afterdata\":\"130\","), out);
        assertTrue(out.contains("[1]{\"id\":0,\"seq\":2,\"accountnumber\":\"A02\",\"cellvalue\":\"80\",\"afterWithCwp\":\"0\",\"adjustdata\":\"-5\",\"afterdata\":\"75\","), out);
        // The stored A01 adjustment cell 8815 is updated to the last value, 10.
        assertTrue(out.contains("updateolap_cell{\"id\":8815,") && out.contains("\"Account\":\"A01\",\"FMONEY\":10}"), out);
    }
    @Test
    void batchExportTaskFloatsTheFloatSheetWithoutAReportPageARowPerAccountWithItsOwnAmount() throws Exception {
        // Run 6 exports the float sheet as a batch job, with no report page open.
        String out = start(run("J2-03", 6));
        java.util.regex.Matcher file = java.util.regex.Pattern.compile(
                "insertbcm_exporturllist\\{[^}]*\"url\":\"([^\"]+)\",\"filename\":\"2024_Jan_Floatsheet_[0-9_]+\\.xlsx\"").matcher(out);
        assertTrue(file.find(), out);
        try (java.io.InputStream in = kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(file.group(1));
                org.apache.poi.ss.usermodel.Workbook book = org.apache.poi.ss.usermodel.WorkbookFactory.create(in)) {
            // the float area A2:B2 floated into two rows (A2:B3), each with its account and its own amount
            org.apache.poi.ss.usermodel.Sheet b = book.getSheet("B");
            // Rows 1 and 2 hold A01 with 100 and A02 with 60, B's January amounts.
            assertEquals("A01", b.getRow(1).getCell(0).getStringCellValue());
            assertEquals(100.0, b.getRow(1).getCell(1).getNumericCellValue());
            assertEquals("A02", b.getRow(2).getCell(0).getStringCellValue());
            assertEquals(60.0, b.getRow(2).getCell(1).getNumericCellValue());
            // no row beyond the floated ones and no sheet of reports over the cell limit
            assertTrue(b.getRow(3) == null && book.getNumberOfSheets() == 1, String.valueOf(book.getNumberOfSheets()));
        }
    }
}
