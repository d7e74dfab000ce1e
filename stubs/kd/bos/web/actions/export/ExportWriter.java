// Stand-in for the host platform's export writer (kd.bos): writes one record into sheet rows by its column layout.
package kd.bos.web.actions.export;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ExportWriter {
    /**
     * Head fields go into the first row at rowIndex; the rows of each entry go one per row from there.
     * Returns the number of rows used.
     */
    public static int writeData(SXSSFWorkbook workbook, SXSSFSheet sheet, ExportSheetStyle styles, JSONObject bill, int rowIndex,
            ExportWriterFormat format, boolean isMultiLang, String fileName, boolean isExportAll) {
        int used = 1;
        for (Map.Entry<String, Object> p : format.properties.entrySet()) {
            if (!(p.getValue() instanceof Map) || ((Map<?, ?>) p.getValue()).get("col") == null) {
                continue;
            }
            Map<?, ?> attrs = (Map<?, ?>) p.getValue();
            int col = Integer.parseInt(attrs.get("col").toString());
            Object entry = attrs.get("entry");
            if (entry == null) {
                write(sheet, rowIndex, col, bill.get(p.getKey()), styles);
                continue;
            }
            JSONArray rows = bill.getJSONArray(entry.toString());
            for (int i = 0; rows != null && i < rows.size(); i++) {
                Object item = rows.get(i);
                write(sheet, rowIndex + i, col, item instanceof JSONObject ? ((JSONObject) item).get(p.getKey()) : item, styles);
            }
            used = Math.max(used, rows == null ? 1 : rows.size());
        }
        return used;
    }

    private static void write(SXSSFSheet sheet, int rowIndex, int col, Object value, ExportSheetStyle styles) {
        Row row = sheet.getRow(rowIndex) != null ? sheet.getRow(rowIndex) : sheet.createRow(rowIndex);
        Cell cell = row.createCell(col);
        cell.setCellStyle(styles.getTextStyle());
        if (value instanceof Number) {
            cell.setCellValue(((Number) value).doubleValue());
        } else if (value instanceof Map) {
            Object number = ((Map<?, ?>) value).get("number");
            cell.setCellValue(number != null ? number.toString() : String.valueOf(((Map<?, ?>) value).get("id")));
        } else if (value != null) {
            cell.setCellValue(value.toString());
        }
    }
}
