/*
 * Builds the status report as an Excel workbook in memory and publishes it for download. Row 0
 * holds the numbers of the scenario, year and period members, each looked up from its member table
 * by the id in the filter. Row 1 holds the localized column titles, and each input row then gets
 * its own sheet row with the org, template and status columns. The finished bytes are stored in
 * the temp file cache, which gives back the URL the caller returns.
 */
package kd.fi.bcm.formplugin.template.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.ReportStatusEnum;

/**
 * The status report of report list rows: an Excel file giving the scenario, year and period,
 * then per row the org, the template and the report's status.
 */
public class StatusReportExportService {

    /**
     * Writes the status report of the rows (entity, template, reportstatus) at the members of the
     * filter (ids of model, scenario, year, period) and returns the download URL.
     */
    public String exportStatusReport(DynamicObject[] rows, Map<String, Long> filter) throws IOException {
        // Try-with-resources closes both the workbook and the stream on return or on failure,
        // after toByteArray has taken a copy of the bytes.
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = book.createSheet(ResManager.loadKDString("状态报告", "StatusReportExportService_0", "fi-bcm-formplugin"));
            Row head = sheet.createRow(0);
            // Cells 0 to 2 keep the order scenario, year, period; a member id that matches no
            // record leaves its cell as an empty string.
            head.createCell(0).setCellValue(number("bcm_scenemembertree", filter.get("scenario")));
            head.createCell(1).setCellValue(number("bcm_fymembertree", filter.get("year")));
            head.createCell(2).setCellValue(number("bcm_periodmembertree", filter.get("period")));
            Row title = sheet.createRow(1);
            String[] titles = {ResManager.loadKDString("组织编码", "StatusReportExportService_1", "fi-bcm-formplugin"),
                    ResManager.loadKDString("组织名称", "StatusReportExportService_2", "fi-bcm-formplugin"),
                    ResManager.loadKDString("模板编码", "StatusReportExportService_3", "fi-bcm-formplugin"),
                    ResManager.loadKDString("模板名称", "StatusReportExportService_4", "fi-bcm-formplugin"),
                    ResManager.loadKDString("报表状态", "StatusReportExportService_5", "fi-bcm-formplugin")};
            for (int i = 0; i < titles.length; i++) {
                title.createCell(i).setCellValue(titles[i]);
            }
            // Data starts below the two header rows, so the first input object lands on row 2 and
            // the third on row 4.
            int rowIndex = 2;
            for (DynamicObject data : rows) {
                Row row = sheet.createRow(rowIndex++);
                row.createCell(0).setCellValue(data.getString("entity.number"));
                row.createCell(1).setCellValue(data.getString("entity.name"));
                row.createCell(2).setCellValue(data.getString("template.number"));
                row.createCell(3).setCellValue(data.getString("template.name"));
                ReportStatusEnum status = ReportStatusEnum.getStatusEnumBy(data.getString("reportstatus"));
                // A status code that maps to no enum value is written as the UNWEAVE text instead
                // of leaving the cell empty.
                row.createCell(4).setCellValue(status == null ? ReportStatusEnum.UNWEAVE.text() : status.text());
            }
            book.write(out);
            // The download file name reuses the localized sheet title with ".xlsx" added.
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(
                    ResManager.loadKDString("状态报告", "StatusReportExportService_0", "fi-bcm-formplugin") + ".xlsx", out.toByteArray(), 5000);
        }
    }

    private static String number(String entity, Long id) {
        // Only the number field is queried, and at most one record is read for the id.
        DynamicObject member = QueryServiceHelper.queryOne(entity, "number", new QFilter[]{new QFilter("id", "=", id)});
        return member == null ? "" : member.getString("number");
    }
}
