package standin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The intercompany report of area J7 (J7-25) run through the start on example/J7.json. */
class J7IntrJobsTest {

    private static final String DATA = "example/J7.json";

    // J7-25
    @Test
    void calculatingTheDraftFillsTheTypedTradesFromBothSidesExtendedData() throws Exception {
        String out = StartJobsTest.startOn(DATA, "form", "bcm_intrcslreportfillin",
                "kd.fi.bcm.formplugin.innertrade.report.IntrCslReportFillInPlugin", "--app", "cm", "set:model=1",
                "set:scenario=201", "set:year=300", "set:period=401", "set:entity=100",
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
        assertFalse(out.contains("\"id\":100001,\"bizapp\":\"cm\",\"bizobj\":\"bcm_intrcslreportfillin\""), out);
    }

    // J7-25
    @Test
    void generatingTheMultiTabDraftMergesBothSidesIntoARowPerSellerAndBuyer() throws Exception {
        String out = StartJobsTest.startOn(DATA, "form", "bcm_intrmultitabreportfillin",
                "kd.fi.bcm.formplugin.innertrade.report.IntrMultiTabReportFillInPlugin", "--app", "cm", "set:model=1",
                "set:scenario=201", "set:year=300", "set:period=401", "set:entity=100", "item:btn_caculate");
        assertTrue(out.contains("report.updataValue:[[{\"r\":2,\"v\":\"B\",\"c\":0},{\"r\":2,\"v\":\"C\",\"c\":1},"
                + "{\"r\":2,\"v\":150,\"c\":2},{\"r\":2,\"v\":150,\"c\":3},{\"r\":3,\"v\":\"C\",\"c\":0},"
                + "{\"r\":3,\"v\":\"B\",\"c\":1},{\"r\":3,\"v\":500,\"c\":2},{\"r\":3,\"v\":480,\"c\":3}]]"), out);
        assertTrue(out.contains("\"opname\":\"生成底稿\""), out);
    }
}
