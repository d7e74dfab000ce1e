package kd.fi.bcm.business.export;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * Exports rows of an entity as a workbook laid out for its import template: one sheet named after
 * the import template, a header row of the fields and a row per record (a referenced record by its
 * number); the file goes to the temp file cache and its URL is returned.
 */
public class NewExportUtil {

    private NewExportUtil() {
    }

    public static String export(String appId, DynamicObject[] rows, String importTemplate, String entityNumber, String fileName) {
        List<String> fields = new ArrayList<>(rows.length == 0 ? new ArrayList<>() : rows[0].getValues().keySet());
        try (XSSFWorkbook book = new XSSFWorkbook()) {
            XSSFSheet sheet = book.createSheet(importTemplate);
            XSSFRow header = sheet.createRow(0);
            for (int c = 0; c < fields.size(); c++) {
                header.createCell(c).setCellValue(fields.get(c));
            }
            for (int r = 0; r < rows.length; r++) {
                XSSFRow row = sheet.createRow(r + 1);
                for (int c = 0; c < fields.size(); c++) {
                    Object value = rows[r].get(fields.get(c));
                    if (value instanceof DynamicObject) {
                        value = ((DynamicObject) value).getString("number");
                    }
                    row.createCell(c).setCellValue(value == null ? "" : value.toString());
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            book.write(out);
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".xlsx",
                    new ByteArrayInputStream(out.toByteArray()), 10000);
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.systemError, new Object[0]);
        }
    }
}
