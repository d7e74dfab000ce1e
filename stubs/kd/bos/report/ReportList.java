// Stand-in for the host platform's report list control (kd.bos), written from its callers.
package kd.bos.report;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.form.control.EntryGrid;

public class ReportList extends EntryGrid {
    private final AbstractReportListModel reportModel = new AbstractReportListModel();
    private final List<AbstractReportColumn> columns = new ArrayList<>();

    public AbstractReportListModel getReportModel() {
        return reportModel;
    }

    /** The report model, as getReportModel (the name a caller reaches by reflection). */
    public AbstractReportListModel getAbstractReportModel() {
        return reportModel;
    }

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    /** Writes the columns and the rows of the last query to an Excel file; returns its download url. */
    public String exportExcel() {
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook wb = new org.apache.poi.xssf.usermodel.XSSFWorkbook();
                ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            org.apache.poi.ss.usermodel.Sheet sheet = wb.createSheet();
            org.apache.poi.ss.usermodel.Row head = sheet.createRow(0);
            for (int c = 0; c < columns.size(); c++) {
                AbstractReportColumn col = columns.get(c);
                head.createCell(c).setCellValue(col.getCaption() == null ? col.getFieldKey() : col.getCaption().getLocaleValue());
            }
            List<DynamicObject> rows = reportModel.getRows();
            for (int r = 0; r < rows.size(); r++) {
                org.apache.poi.ss.usermodel.Row row = sheet.createRow(r + 1);
                for (int c = 0; c < columns.size(); c++) {
                    String field = columns.get(c).getFieldKey();
                    Object v = field != null && rows.get(r).containsProperty(field) ? rows.get(r).get(field) : null;
                    row.createCell(c).setCellValue(v == null ? "" : String.valueOf(v));
                }
            }
            wb.write(out);
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(key + ".xlsx", out.toByteArray(), 7200);
            show("export", url);
            return url;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void initEmptyGrid() {
        reportModel.getRows().clear();
    }

    /**
     * The body is empty in this stub, so no row's selection changes, unlike the host's report
     * list, where this call selects or clears every row.
     */
    public void setSelectedAll(boolean selected) {
    }
}
