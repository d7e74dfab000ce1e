/*
 * Exercises the area J7 intercompany report forms by passing a form id, its plugin class, options
 * and a sequence of scripted actions (field sets, spread cell edits, toolbar items, dialog
 * returns) to StartJobsTest.startOn. Each test then searches the returned printout for expected
 * substrings. onTheGeneratedDraft puts the multi-tab form's generation steps in front of further
 * actions, so those tests start from a draft whose row 2 is B->C and row 3 is C->B.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The intercompany report of area J7 (J7-25) run through the start on example/J7.json. */
class J7IntrJobsTest {

    /**
     * Every run in this class reads this one example file, so all expected amounts, ids and names
     * below depend on its contents.
     */
    private static final String DATA = "example/J7.json";

    // J7-25
    @Test
    void calculatingTheDraftFillsTheTypedTradesFromBothSidesExtendedData() throws Exception {
        // The first calculate runs with rows 2 and 3 filled in; the second runs after row 4 adds a
        // pair with C on both sides, which the form must refuse.
        String out = StartJobsTest.startOn(DATA, "form", "bcm_intrcslreportfillin",
                "kd.fi.bcm.formplugin.innertrade.report.IntrCslReportFillInPlugin", "--app", "cm", "set:model=1",
                "set:scenario=5000000201", "set:year=3000000300", "set:period=5000000401", "set:entity=100",
                "spread:report:updateCellValue={\"values\":[{\"r\":2,\"c\":0,\"v\":\"C\"},{\"r\":2,\"c\":1,\"v\":\"B\"},"
                        + "{\"r\":3,\"c\":0,\"v\":\"B\"},{\"r\":3,\"c\":1,\"v\":\"C\"},{\"r\":3,\"c\":3,\"v\":100}]}",
                "item:btn_caculate",
                "spread:report:updateCellValue={\"values\":[{\"r\":4,\"c\":0,\"v\":\"C\"},{\"r\":4,\"c\":1,\"v\":\"C\"}]}",
                "item:btn_caculate");
        // C->B: the seller's two M01 rows (300 + 200, not its M02 row) and the buyer B's 480; B->C: the seller's 150,
        // the typed purchase amount 100 kept
        assertTrue(out.contains("report.updataValue:[[{\"r\":2,\"v\":\"C\",\"c\":0},{\"r\":2,\"v\":\"B\",\"c\":1},"
                + "{\"r\":2,\"v\":500,\"c\":2},{\"r\":2,\"v\":480,\"c\":3},{\"r\":3,\"v\":\"B\",\"c\":0},"
                + "{\"r\":3,\"v\":\"C\",\"c\":1},{\"r\":3,\"v\":150,\"c\":2},{\"r\":3,\"v\":100,\"c\":3}]]"), out);
        assertTrue(out.contains("success:操作成功。"), out);
        assertTrue(out.contains("\"opname\":\"公式计算\",\"opdescription\":\"IT01EntityACTFY2024M01公式计算\""), out);
        // a trade of an org with itself is refused and nothing more is computed
        assertTrue(out.contains("==item:btn_caculate[bcm_intrcslreportfillin]tip:销售方和采购方的直接共同父级须为当前组织[Entity]，请检查第5行的数据后再保存。"), out);
        // No record for this form with the next generated id may appear, which confirms that the
        // refused second calculate stores nothing.
        assertFalse(out.contains("\"id\":5000000403,\"bizapp\":\"cm\",\"bizobj\":\"bcm_intrcslreportfillin\""), out);
    }

    // J7-25
    @Test
    void generatingTheMultiTabDraftMergesBothSidesIntoARowPerSellerAndBuyer() throws Exception {
        String out = StartJobsTest.startOn(DATA, "form", "bcm_intrmultitabreportfillin",
                "kd.fi.bcm.formplugin.innertrade.report.IntrMultiTabReportFillInPlugin", "--app", "cm", "set:model=1",
                "set:scenario=5000000201", "set:year=3000000300", "set:period=5000000401", "set:entity=100", "item:btn_caculate");
        // This form lists B->C before C->B; for B->C both sides show 150, and C->B shows the same
        // 500 and 480 as the single-sheet test.
        assertTrue(out.contains("report.updataValue:[[{\"r\":2,\"v\":\"B\",\"c\":0},{\"r\":2,\"v\":\"C\",\"c\":1},"
                + "{\"r\":2,\"v\":150,\"c\":2},{\"r\":2,\"v\":150,\"c\":3},{\"r\":3,\"v\":\"C\",\"c\":0},"
                + "{\"r\":3,\"v\":\"B\",\"c\":1},{\"r\":3,\"v\":500,\"c\":2},{\"r\":3,\"v\":480,\"c\":3}]]"), out);
        assertTrue(out.contains("\"opname\":\"生成底稿\""), out);
    }

    /**
     * Joins the fixed head and the given actions into one array with two arraycopy calls; for
     * example, two actions give 11 + 2 = 13 arguments.
     */
    private static String onTheGeneratedDraft(String... actions) throws Exception {
        String[] head = {"form", "bcm_intrmultitabreportfillin",
                "kd.fi.bcm.formplugin.innertrade.report.IntrMultiTabReportFillInPlugin", "--app", "cm", "set:model=1",
                "set:scenario=5000000201", "set:year=3000000300", "set:period=5000000401", "set:entity=100", "item:btn_caculate"};
        String[] all = new String[head.length + actions.length];
        System.arraycopy(head, 0, all, 0, head.length);
        System.arraycopy(actions, 0, all, head.length, actions.length);
        return StartJobsTest.startOn(DATA, all);
    }

    // J7-25
    @Test
    void linkingOpensTheExtensionReportOfTheSelectedSideOrSaysThereIsNone() throws Exception {
        // Row 2, column 0 selects seller B of the B->C row; B has no extension report, so only a
        // tip appears and no report form opens.
        String seller = onTheGeneratedDraft("spread:report:selectedSpread={\"selRows\":[2],\"selCols\":[0]}",
                "item:btn_linkreport");
        assertTrue(seller.contains("tip:[B]没有可联查的拓展维报表。"), seller);
        assertFalse(seller.contains("bcm_cslreportprocess"), seller);
        // Row 3, column 1 selects buyer B of the C->B row, which opens extension report 88061 in a
        // new tab.
        String buyer = onTheGeneratedDraft("spread:report:selectedSpread={\"selRows\":[3],\"selCols\":[1]}",
                "item:btn_linkreport");
        assertTrue(buyer.contains("openform:{\"formId\":\"bcm_cslreportprocess\",\"showType\":\"MainNewTabPage\","
                + "\"params\":{\"reportId\":88061}}"), buyer);
    }

    // J7-25
    @Test
    void theSmartNoticeGoesToTheModifierOfEachSidesExtensionReport() throws Exception {
        // The first notice, sent with nothing selected, is refused; the second covers rows 2 and 3
        // and takes its content template and both send flags from the returned dialog value.
        String out = onTheGeneratedDraft("item:btn_smartnotice",
                "spread:report:selectedSpread={\"selRows\":[2,3],\"selCols\":[0]}", "item:btn_smartnotice",
                "return:smart_notice={\"content\":\"{mcOrg}: {report} {year} {period} differs from {icOrg}\","
                        + "\"isSendSeller\":true,\"isSendBuyer\":true}");
        assertTrue(out.contains("==item:btn_smartnotice[bcm_intrmultitabreportfillin]error:请先选中单元格。"), out);
        // Seller C of the C->B row gets the content with its placeholders filled in, followed by a
        // link to its report 88060.
        assertTrue(out.contains("messageto[2]:合并报表内部交易底稿消息通知:[OrgC]:[Intercompanysalesreport][2024][Jan]differsfrom[OrgB]"
                + "(?formId=bcm_cslreportprocess&reportId=88060)"), out);
        assertTrue(out.contains("messageto[1]:合并报表内部交易底稿消息通知:[OrgB]:[Intercompanypurchasesreport][2024][Jan]"
                + "differsfrom[OrgC]"), out);
        // B as seller and C as buyer have no extension report: only the two messages above
        assertFalse(out.contains("[OrgB]:[Intercompanysalesreport]") || out.contains("[OrgC]:[Intercompanypurchasesreport]"), out);
        assertTrue(out.contains("success:通知发送成功。"), out);
        assertTrue(out.contains("\"opname\":\"智能通知\""), out);
    }
}
