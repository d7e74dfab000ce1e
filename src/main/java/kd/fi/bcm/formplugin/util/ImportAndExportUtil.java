/*
 * Builds .xlsx workbooks from string tables with Apache POI and saves them to the platform's
 * temporary file cache, returning the URL that the cache gives back. export and exportDefinde each
 * create one sheet per tuple: item1 is the sheet name, item2 holds the header data and item3 holds
 * the body rows. Both then pass the finished workbook to writeFile. writeJsFile follows the same
 * storing path for a plain string with a caller-chosen extension. Callers of the two export
 * methods get write failures as a KDException with the systemError code instead of a checked
 * IOException.
 */
package kd.fi.bcm.formplugin.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ImportAndExportUtil {

    /**
     * Writes a single header row at row 0 and places body row i at row i + 1, so three body rows
     * land on rows 1 to 3. Each row gets as many cells as its array has, so rows of different
     * lengths are allowed.
     */
    @SafeVarargs
    public static String export(String fileName, ThreeTuple<String, String[], List<String[]>>... sheets) {
        XSSFWorkbook workBook = new XSSFWorkbook();
        // One style object is shared by every header cell on every sheet; body cells keep the
        // workbook's default style.
        XSSFCellStyle style = workBook.createCellStyle();
        style.setAlignment(HorizontalAlignment.LEFT);
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        for (ThreeTuple<String, String[], List<String[]>> sheet : sheets) {
            // POI rejects a duplicate or invalid sheet name with an IllegalArgumentException, so
            // every tuple needs a distinct, valid item1.
            XSSFSheet xssfSheet = workBook.createSheet(sheet.item1);
            XSSFRow headerRow = xssfSheet.createRow(0);
            String[] columnNames = sheet.item2;
            for (int i = 0; i < columnNames.length; i++) {
                XSSFCell cell = headerRow.createCell(i, CellType.STRING);
                cell.setCellValue(columnNames[i]);
                cell.setCellStyle(style);
            }
            List<String[]> datas = sheet.item3;
            for (int i = 0; i < datas.size(); i++) {
                String[] row = datas.get(i);
                int rowIndex = i + 1;
                XSSFRow xssfRow = xssfSheet.createRow(rowIndex);
                for (int j = 0; j < row.length; j++) {
                    XSSFCell cell = xssfRow.createCell(j, CellType.STRING);
                    cell.setCellValue(row[j]);
                }
            }
        }
        try {
            return writeFile(workBook, fileName);
        } catch (IOException ex) {
            // Wraps the checked exception so the varargs export can be called without a throws
            // clause.
            throw new KDException(ex, BosErrorCode.systemError, new Object[0]);
        }
    }


    /**
     * Serializes the whole workbook into memory, then wraps the bytes in an input stream for the
     * cache, which stores them under fileName plus ".xlsx".
     */
    public static String writeFile(XSSFWorkbook wb, String fileName) throws IOException {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            wb.write(outStream);
            outStream.flush();
            // toByteArray copies the buffer, so the finished file is briefly held twice in memory.
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".xlsx", inStream, 10000);
        } finally {
            if (outStream != null) {
                outStream.close();
            }
            if (inStream != null) {
                inStream.close();
            }
        }
    }


    /**
     * Same write-and-store path as the XSSFWorkbook overload, for callers that build a streaming
     * SXSSFWorkbook.
     */
    public static String writeFile(SXSSFWorkbook wb, String fileName) throws IOException {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            wb.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".xlsx", inStream, 10000);
        } finally {
            if (outStream != null) {
                outStream.close();
            }
            if (inStream != null) {
                inStream.close();
            }
        }
    }

    /**
     * Stores the text under the name fileName + "." + fileType, for example "data" and "json" give
     * "data.json".
     */
    public static String writeJsFile(String wb, String fileName, String fileType) throws IOException {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            // getBytes with no argument uses the JVM default charset, so the stored file's
            // encoding depends on the server setting.
            byte[] bytes = wb.getBytes();
            outStream.write(bytes);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + "." + fileType, inStream, 10000);
        } finally {
            if (outStream != null) {
                outStream.close();
            }
            if (inStream != null) {
                inStream.close();
            }
        }
    }

    /**
     * Works like export, except that item2 is a list of header rows, so a sheet can have a header
     * several lines deep, and every header cell gets the shared style.
     */
    @SafeVarargs
    public static String exportDefinde(String fileName, ThreeTuple<String, List<String[]>, List<String[]>>... sheets) {
        XSSFWorkbook workBook = new XSSFWorkbook();
        CellStyle style = workBook.createCellStyle();
        style.setAlignment(HorizontalAlignment.LEFT);
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        for (ThreeTuple<String, List<String[]>, List<String[]>> sheet : sheets) {
            Sheet xssSheet = workBook.createSheet(sheet.item1);
            List<String[]> columnRows = sheet.item2;
            // The header row count becomes the body offset: with two header rows, body row 0 is
            // written at row 2.
            int size = columnRows.size();
            for (int i = 0; i < columnRows.size(); i++) {
                Row headerRow = xssSheet.createRow(i);
                String[] columnNames = columnRows.get(i);
                for (int j = 0; j < columnNames.length; j++) {
                    Cell cell = headerRow.createCell(j, CellType.STRING);
                    cell.setCellValue(columnNames[j]);
                    cell.setCellStyle(style);
                }
            }
            List<String[]> datas = sheet.item3;
            for (int i = 0; i < datas.size(); i++) {
                String[] row = datas.get(i);
                // Body rows follow directly after the last header row, with no gap between them.
                int rowIndex = i + size;
                Row xssfRow = xssSheet.createRow(rowIndex);
                for (int j = 0; j < row.length; j++) {
                    Cell cell = xssfRow.createCell(j, CellType.STRING);
                    cell.setCellValue(row[j]);
                }
            }
        }
        try {
            return writeFile(workBook, fileName);
        } catch (IOException ex) {
            throw new KDException(ex, BosErrorCode.systemError, new Object[0]);
        }
    }
}
