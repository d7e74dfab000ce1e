/*
 * Turns each workbook the parent export service builds into CSV before upload. The workbook is
 * first written out as Excel bytes and read back with POI's WorkbookFactory. Every cell is
 * rendered through DataFormatter and quoted when needed. The resulting UTF-8 bytes go to
 * downloadFile with the csv suffix, and its result is returned.
 */
package kd.fi.bcm.formplugin.report.export.csv;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.report.NewReportMultiExportService;

/**
 * The export service of the CSV file type: each file is built as the Excel export builds it and
 * is then written as CSV text (UTF-8), the cells as they are displayed, the sheets one after
 * another with an empty line between them.
 */
public class ReportExportCsvFileTaskService extends NewReportMultiExportService {

    private static final long serialVersionUID = 1L;

    @Override
    protected String getFileSuffix() {
        return "csv";
    }

    /**
     * A failure while writing or converting is logged and gives an empty string instead of an
     * exception. dispose in finally frees the streaming workbook's temporary files whether or not
     * the write worked.
     */
    @Override
    public String upLoadFileTemp(String fileName, SXSSFWorkbook workbook) {
        try (ByteArrayOutputStream xlsx = new ByteArrayOutputStream()) {
            workbook.write(xlsx);
            return downloadFile(toCsv(xlsx.toByteArray()), fileName, "." + getFileSuffix());
        } catch (IOException e) {
            log.warn(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
            return "";
        } finally {
            workbook.dispose();
        }
    }

    @Override
    public String upLoadFileTemp(String fileName, HSSFWorkbook workbook) {
        try (ByteArrayOutputStream xls = new ByteArrayOutputStream()) {
            workbook.write(xls);
            return downloadFile(toCsv(xls.toByteArray()), fileName, "." + getFileSuffix());
        } catch (IOException e) {
            log.warn(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
            return "";
        } finally {
            // Closing is wrapped on its own, so a close failure is only logged and does not
            // replace the returned value.
            try {
                workbook.close();
            } catch (IOException e) {
                log.warn(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
            }
        }
    }

    private static ByteArrayOutputStream toCsv(byte[] excel) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataFormatter formatter = new DataFormatter();
        StringBuilder sb = new StringBuilder();
        try (Workbook book = WorkbookFactory.create(new ByteArrayInputStream(excel))) {
            for (int s = 0; s < book.getNumberOfSheets(); s++) {
                if (s > 0) {
                    sb.append("\r\n");
                }
                Sheet sheet = book.getSheetAt(s);
                for (int r = 0; r <= sheet.getLastRowNum(); r++) {
                    Row row = sheet.getRow(r);
                    // A missing row still ends with a line break but has no fields. getLastCellNum
                    // is -1 for a row with no cells, and the max with 0 keeps the cell loop from
                    // running. Each row keeps its own width, so lines can have different numbers
                    // of fields.
                    int last = row == null ? 0 : Math.max(row.getLastCellNum(), 0);
                    for (int c = 0; c < last; c++) {
                        if (c > 0) {
                            sb.append(',');
                        }
                        // Cells absent inside the row's width become empty fields; for example,
                        // values only in columns 0 and 2 give a,,b.
                        Cell cell = row.getCell(c);
                        sb.append(quote(cell == null ? "" : formatter.formatCellValue(cell)));
                    }
                    sb.append("\r\n");
                }
            }
        }
        out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        return out;
    }

    private static String quote(String text) {
        // Quotes a field only when it holds a comma, quote or line break, and doubles any inner
        // quotes. For example, the text a"b,c becomes "a""b,c".
        if (text.contains(",") || text.contains("\"") || text.contains("\n") || text.contains("\r")) {
            return '"' + text.replace("\"", "\"\"") + '"';
        }
        return text;
    }
}
