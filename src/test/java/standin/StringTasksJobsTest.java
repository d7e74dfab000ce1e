package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.report.merge.ReportMergeTaskHelper;

/** The jobs that run through classes the code starts by their names in strings. */
class StringTasksJobsTest {

    private static final String CONVERT = "kd.fi.bcm.formplugin.report.merge.ReportConvertTask";

    /** J2-07: the report conversion of org B along USD -> CNY, as ReportMergeTaskHelper hands it to the job. */
    @Test
    void reportConversionConvertsTheExtendedModelsAlongThePathThenCallsTheStandardConversion() throws Exception {
        ExecuteContext ctx = ReportMergeTaskHelper.getReportCovertContext(Pair.onePair(1L, "M1"), Pair.onePair(5000000201L, "ACT"),
                Pair.onePair(3000000300L, "FY2024"), Pair.onePair(5000000401L, "M01"), Pair.onePair(3000000102L, "B"));
        ctx.setNowPaths(Arrays.asList(Pair.onePair(3000001602L, "USD"), Pair.onePair(3000001601L, "CNY")));
        String serialized = ObjectSerialUtil.toByteSerialized(ctx);
        String out = StartJobsTest.startOn("example/J2.json", "task", CONVERT, "{\"executeContext\":\"" + serialized + "\",\"isCM\":true}");
        assertTrue(out.contains("progress:10%组织“B”正在执行拓展维数据模型折算。[ReportConvertTask]progress:50%组织“B”开始执行标准折算。"), out);
        // the standard conversion writes B's USD cells in CNY at the rate org's closing rate 7.1 and marks B converted
        assertTrue(out.contains("feedback:{\"msg\":\"\",\"orgNumber\":\"B\",\"success\":true}"), out);
        assertTrue(Pattern.compile("\"Account\":\"A01\"[^}]*\"Currency\":\"CNY\"[^}]*\"FMONEY\":710\\.0}").matcher(out).find(), out);
        assertTrue(Pattern.compile("\"Account\":\"A02\"[^}]*\"Currency\":\"CNY\"[^}]*\"FMONEY\":426\\.0}").matcher(out).find(), out);
        assertTrue(out.contains("\"org\":3000000102,\"orgnumber\":\"B\",\"currencytype\":\"EC\",\"convertstatus\":\"C\""), out);
        // before them the extended model EM1: B's EC row in CNY, its amount 50 times 7.1, the quantity kept, the earlier CNY row replaced
        assertTrue(out.contains("store:deletebcm_extenddata8828"), out);
        assertTrue(Pattern.compile("insertbcm_extenddata\\{[^}]*\"amount1\":355\\.0,\"numext1\":3,[^}]*\"currency\":\"CNY\"").matcher(out).find(), out);
        // type "3" (no exchange rate, go on): the rate conversion of the extended models is left out; without a rate
        // (the rate org has none at M02) the standard conversion fails with its message for the close callback
        ExecuteContext noRate = ReportMergeTaskHelper.getReportCovertContext(Pair.onePair(1L, "M1"), Pair.onePair(5000000201L, "ACT"),
                Pair.onePair(3000000300L, "FY2024"), Pair.onePair(5000000402L, "M02"), Pair.onePair(3000000102L, "B"));
        noRate.setNowPaths(Arrays.asList(Pair.onePair(3000001602L, "USD"), Pair.onePair(3000001601L, "CNY")));
        String rules = StartJobsTest.startOn("example/J2.json", "task", CONVERT,
                "{\"executeContext\":\"" + ObjectSerialUtil.toByteSerialized(noRate) + "\",\"onlyExecRules\":true,\"isCM\":true}");
        assertFalse(rules.contains("拓展维数据模型折算"), rules);
        assertTrue(rules.contains("progress:50%组织“B”开始执行标准折算。"), rules);
        assertTrue(rules.contains("feedback:{\"msg\":\"B:noexchangerateUSD->CNYatACTFY2024M02\",\"orgNumber\":\"B\",\"success\":false}"), rules);
        // type "2" without a rate: the extended models are refused first, then the standard conversion
        String plain = StartJobsTest.startOn("example/J2.json", "task", CONVERT,
                "{\"executeContext\":\"" + ObjectSerialUtil.toByteSerialized(noRate) + "\",\"isCM\":true}");
        assertTrue(plain.contains("\"msg\":\"B:noexchangerateUSD->CNYatACTFY2024M02fortheextendeddatamodelsEM1\\nB:noexchange"), plain);
        assertFalse(plain.contains("insertbcm_extenddata"), plain);
    }

    /** J7-10: the list's export by the default plan, current period, org A and below. */
    @Test
    void adjustmentExportByPlanPacksAWorkbookPerPeriodWithASheetPerOrgAndALinePerEntryRow() throws Exception {
        String out = StartJobsTest.startOn("example/J7.json", "form", "bcm_rptadjust_list", "kd.fi.bcm.formplugin.adjust.report.RptAdjustdListPlugin",
                "--list", "bcm_rptadjust", "--app", "cm", "--param", "KEY_MODEL_ID=1", "set:orgscope=10", "item:toolbarap:btn_export_byplan");
        Matcher url = Pattern.compile("\"data\":\\[\"([^\"]+)\"\\],\"message\":\"\",\"excelMsg\":\"\"").matcher(out);
        assertTrue(url.find(), out);
        assertTrue(out.contains("clientactiondownload:\"" + url.group(1) + "\""), out);
        assertTrue(out.contains("\"opname\":\"引出\",\"opdescription\":\"引出成功\""), out);
        // the user's plan P02: files "ADJ_<year>_<period>" packed in one zip, sheets "<org number>-<org name>", links left out;
        // its columns: entry number and status, account by number, audit trail by number and name, the other dimensions,
        // debit and credit; February has no entry, so no file
        List<String> lines = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url.group(1)))) {
            ZipEntry entry = zip.getNextEntry();
            assertEquals("ADJ_2024_Jan.xlsx", entry.getName());
            try (Workbook book = WorkbookFactory.create(new ByteArrayInputStream(zip.readAllBytes()))) {
                assertEquals(1, book.getNumberOfSheets());
                Sheet sheet = book.getSheetAt(0);
                assertEquals("A-Org A", sheet.getSheetName());
                for (Row row : sheet) {
                    StringBuilder line = new StringBuilder();
                    row.forEach(c -> line.append(c.toString()).append('|'));
                    lines.add(line.toString());
                }
            }
            assertEquals("分录编号|状态|Account|Audit trail|Entity|Scenario|Period|Process|Currency|借方|贷方|", lines.get(0));
            assertEquals("ADJ-0101|0|A07|EntryAdj Entry adjustment|A Org A|ACT Actual|M01 Jan|RAdj Report adjustment|CNY Yuan|1000.0|0.0|", lines.get(1));
            assertEquals("ADJ-0102|3|A08|EntryAdj Entry adjustment|A Org A|ACT Actual|M01 Jan|RAdj Report adjustment|CNY Yuan|0.0|400.0|", lines.get(4));
            assertEquals(8, lines.size());
            assertNull(zip.getNextEntry());
        }
    }

    /** J7-17: dynamic ratios, merge nodes and merge structure imported from workbooks through the import page the relation search page opens. */
    @Test
    void investImportsKeepTheRowsTheirRulesAllowAndRefuseTheOthers() throws Exception {
        String out = StartJobsTest.startOn("example/J7.json", "form", "bcm_batch_bos_importing", "kd.bos.form.plugin.impt.ImportingPlugin",
                "--app", "cm", "--params", "{\"BillFormId\":\"bcm_dynamicstockratio\",\"ImportPlugin\":"
                        + "\"kd.fi.bcm.formplugin.invest.InvDynamicStockRadioImportPlugin\",\"Url\":\"example/J7-dynamicratios.xlsx\","
                        + "\"Type\":\"new\",\"ServiceAppId\":\"cm\"}");
        // A -> B: 60 + 20 closing, 60 + 15 confirmed; A -> C: 90 + 20 is above 100
        assertTrue(out.contains("[import]row3:期末股比必须在0到100之间。"), out);
        assertTrue(out.contains("import:2rows,1failed"), out);
        assertTrue(out.contains("\"investcompany\":{\"number\":\"B\"},\"openscale\":\"60\",\"changescale\":\"20\",\"confirmopenscale\":\"60\","
                + "\"confirmchangescale\":\"15\",\"sharescale\":80,\"confirmsharescale\":75,\"status\":\"0\",\"isdelete\":false}"), out);
        assertFalse(out.contains("\"investcompany\":{\"number\":\"C\"}"), out);
        // merge node settings: a data source the consolidation doesn't know is refused
        String nodes = importOnJ7("bcm_mergesetentity", "MergeNodeImportPlugin", "J7-mergenodes.xlsx");
        assertTrue(nodes.contains("[import]row3:合并数据来源“9”不存在。") && nodes.contains("import:2rows,1failed"), nodes);
        assertTrue(nodes.contains("insertbcm_mergesetentity") && nodes.contains("\"org\":{\"number\":\"A\"},\"mergedatasource\":\"2\"}"), nodes);
        // merge structure of model 1: an org the model doesn't have is refused
        String struct = importOnJ7("bcm_mergestructinfo", "MergeStructImportNewPlugin", "J7-mergestruct.xlsx");
        assertTrue(struct.contains("[import]row3:组织“Z9”不是当前体系的组织。") && struct.contains("import:2rows,1failed"), struct);
        assertTrue(struct.contains("\"orgpnumber\":\"A\",\"orgnumber\":\"A1\",\"ismerge\":\"true\"}"), struct);
    }

    private static String importOnJ7(String entity, String plugin, String file) throws Exception {
        return StartJobsTest.startOn("example/J7.json", "form", "bcm_batch_bos_importing", "kd.bos.form.plugin.impt.ImportingPlugin",
                "--app", "cm", "--params", "{\"BillFormId\":\"" + entity + "\",\"ImportPlugin\":\"kd.fi.bcm.formplugin.invest." + plugin
                        + "\",\"Url\":\"example/" + file + "\",\"Type\":\"new\",\"ServiceAppId\":\"cm\",\"modelid\":1}");
    }

    /** J2-15: with the model's parameter isExportV0 on, the batch export runs as the old (V0) export task. */
    @Test
    void batchExportOfAModelOnTheOldExportRunsTheV0Task() throws Exception {
        com.alibaba.fastjson.JSONObject data = com.alibaba.fastjson.JSON.parseObject(new String(java.nio.file.Files.readAllBytes(
                java.nio.file.Paths.get("example/J2.json")), java.nio.charset.StandardCharsets.UTF_8), com.alibaba.fastjson.parser.Feature.OrderedField);
        com.alibaba.fastjson.JSONObject v0 = new com.alibaba.fastjson.JSONObject();
        v0.put("id", 990001);
        v0.put("model", 1);
        v0.put("number", "isExportV0");
        v0.put("config", "1");
        data.getJSONArray("bcm_configsetting").add(v0);
        java.nio.file.Path file = java.nio.file.Files.createTempFile("J2-exportV0", ".json");
        java.nio.file.Files.write(file, data.toJSONString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        String[] export = {"form", "bcm_reportlistmultiexport", "kd.fi.bcm.formplugin.report.ReportMultiExportPlugin", "--app", "cm", "--status",
            "edit", "--param", "KEY_MODEL_ID=1", "--param", "scenario=5000000201", "--param", "year=3000000300", "--param", "period=5000000402",
            "--param", "currency=3000001603", "--param", "cslscheme=8001", "--param", "selecttemplate=[59600]", "--param", "org=[3000000102,3000000104]",
            "--param", "KEY_MODEL_NUMBER=M1", "set:excelfiletype=1", "item:bar_confirm"};
        String out = StartJobsTest.startOn(file.toString(), export);
        assertTrue(out.contains("runjob:任务执行进度(kd.fi.bcm.formplugin.report.ReportMultiExportTaskV0)"
                + "[ReportMultiExportTaskV0]progress:0%已经进入任务执行环节，开始执行任务。"), out);
        // the service was handed on through its parameter row, which the task consumed
        assertTrue(out.contains("store:deletebcm_exportparam"), out);
        String current = StartJobsTest.startOn("example/J2.json", export);
        assertTrue(current.contains("runjob:任务执行进度(kd.fi.bcm.formplugin.report.ReportMultiExportTask)"), current);
    }
}
