/*
 * Turns a report template's exported Excel sheet into a column header map and a row-by-row data
 * list. getResult has ReportExportService render the report into a streaming workbook, and
 * exportHandler then reads its first sheet. getFirstDataRowIndex picks the first data row from the
 * template's position areas. getColumnHeader builds one header name per column from the rows above
 * it, resolving merged cells through buildColumn2Column and getCellIndex. Data cells are read as
 * BigDecimal, String or null, columns are keyed by the Excel letters from getColumnNumber, and the
 * workbook is closed and disposed whether or not reading succeeds.
 */
package kd.fi.bcm.formplugin.report.querydata;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.report.export.SheetInfo;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class FarTemplateDataHelper {
    private static final WatchLogger logger=BcmLogFactory.getWatchLogInstance(FarTemplateDataHelper.class);
    /**
     * Zero-based row index used as the first data row when the template defines no position areas.
     */
    private static int defaultDataRow = 4;

    /**
     * 获取表的起始行
     *
     * @param model         模板
     * @param defaultRowNum 默认行数
     */
    public static int getFirstDataRowIndex(TemplateModel model, int defaultRowNum) {
        // The template's stored spread JSON is deserialized on every call, and the result is the
        // smallest zero-based firstRow over all position areas, e.g. areas starting at rows 5 and
        // 3 give 3.
        SpreadManager sm = JsonSerializerUtil.toSpreadManager(model.getRptData());
        if (!Objects.isNull(sm.getAreaManager()) && !CollectionUtils.isEmpty(sm.getAreaManager().getPostionInfoSet())) {
            int defaultColumnRow = -1;
            for (PositionInfo positionInfo : sm.getAreaManager().getPostionInfoSet()) {
                // -1 marks that no area has been seen yet, so the first area seeds the minimum.
                if (defaultColumnRow == -1) {
                    defaultColumnRow = positionInfo.getFirstRow();
                    continue;
                }
                defaultColumnRow = Math.min(defaultColumnRow, positionInfo.getFirstRow());
            }

            return defaultColumnRow;
        }

        // A missing area manager or an empty area set falls back to the caller's default.
        return defaultRowNum;
    }

    /**
     * 1. 根据合并单元格取得表头
     *
     * @param columnCount 列数
     * @return 表头
     */
    private static Map<String, String> getColumnHeader(Sheet sheet, int rowCount, int columnCount, int firstDataRowIndex, List<Object> column) {
        // Maps each A1-style cell covered by a qualifying merged region to the key of that
        // region's top-left cell.
        Map<String, String> column2Column = Maps.newHashMapWithExpectedSize(16);
        // Holds the text of each qualifying region's top-left cell, keyed the same way.
        Map<String, String> cellName = Maps.newHashMapWithExpectedSize(16);
        // Header rows are read from headerIndex up to, but not including, firstDataRowIndex, which
        // by default is only the single row above the data.
        int headerIndex = firstDataRowIndex - 1;
        // 处理合并表头
        for (int i = 0; i < sheet.getMergedRegions().size(); i++) {
            CellRangeAddress cellRangeAddress = sheet.getMergedRegions().get(i);
            int firstColumn = cellRangeAddress.getFirstColumn();
            int lastColumn = cellRangeAddress.getLastColumn();
            int firstRow = cellRangeAddress.getFirstRow();
            int lastRow = cellRangeAddress.getLastRow();
            // Only merged regions whose rows span the first data row are used; regions lying
            // wholly inside the header rows are left to the per-cell read below.
            if (firstDataRowIndex >= firstRow && firstDataRowIndex <= lastRow) {
                String valueKey = getColumnNumber(firstColumn) + (firstRow + 1);
                buildColumn2Column(firstColumn, lastColumn, firstRow, lastRow, column2Column, valueKey);
                // A qualifying region can widen the header band upward, e.g. first data row 4 and
                // region rows 1 to 4 give min(3, 2) = 2, so rows 2 and 3 are read.
                headerIndex = Math.min(headerIndex, firstRow + 1);

                Row row = sheet.getRow(firstRow);
                if (row != null) {
                    Cell cell = row.getCell(firstColumn);
                    if (cell != null) {
                        String stringCellValue = "";
                        // Numeric cells become the double's string form, such as "12.0"; formula
                        // cells try the numeric value first and fall back to their string result
                        // when that throws.
                        if (CellType.NUMERIC == cell.getCellType()) {
                            stringCellValue = cell.getNumericCellValue() + "";
                        } else if (CellType.FORMULA == cell.getCellType()) {
                            try {
                                stringCellValue = cell.getNumericCellValue() + "";
                            } catch (Exception e) {
                                stringCellValue = cell.getStringCellValue();
                            }
                        } else {
                            stringCellValue = cell.getStringCellValue();
                        }
                        cellName.put(valueKey, stringCellValue);
                    }
                }

            }
        }
        // 初始化列头
        Map<String, String> columnsName = Maps.newHashMapWithExpectedSize(columnCount);

        for (int j = 0; j < columnCount; j++) {
            String number = getColumnNumber(j);
            // The column letters are also collected into the caller's list, which exportHandler
            // puts first in the data.
            column.add(number);
            //构建表头
            StringBuilder sb = new StringBuilder();
            //去除合并单元格重复
            Set<String> existNumber = Sets.newHashSetWithExpectedSize(16);
            //原始表头可能为 2 行
            for (int i = headerIndex; i < firstDataRowIndex; i++) {
                // Resolves the cell through the merge map so every cell of a merged block yields
                // the top-left key; existNumber then keeps a block spanning several header rows
                // from being appended twice.
                String cellNumber = getCellIndex(number + (i + 1), column2Column);
                if (existNumber.add(cellNumber)) {
                    String name = cellName.get(cellNumber);
                    if (StringUtils.isNotBlank(name)) {
                        sb.append(name).append("-");
                    } else {
                        // Without a merged name the cell is read directly, and a missing row or
                        // cell or a blank value adds nothing.
                        Cell cell = sheet.getRow(i) == null ? null : sheet.getRow(i).getCell(j);
                        if (cell != null) {
                            String stringCellValue = "";
                            if (CellType.NUMERIC == cell.getCellType()) {
                                stringCellValue = cell.getNumericCellValue() + "";
                            } else if (CellType.FORMULA == cell.getCellType()) {
                                try {
                                    stringCellValue = cell.getNumericCellValue() + "";
                                } catch (Exception e) {
                                    stringCellValue = cell.getStringCellValue();
                                }
                            } else {
                                stringCellValue = cell.getStringCellValue();
                            }

                            if (StringUtils.isNotBlank(stringCellValue)) {
                                sb.append(stringCellValue).append("-");
                            }
                        }
                    }
                }
            }
            //去除多余的-
            String name = sb.length() == 0 ? "" : (sb.substring(0, sb.length() - 1));
            // Parts are joined with "-" and the trailing hyphen is dropped, e.g. "Assets" above
            // "Opening" gives "Assets-Opening"; a column with no header text maps to "".
            columnsName.put(number, name);
        }

        return columnsName;
    }


    /**
     * 根据坐标获取真实的存储位置
     */
    private static String getCellIndex(String number, Map<String, String> column2Column) {
        // Follows the merge map until a reference is unmapped or maps to itself; region top-left
        // cells map to themselves, which ends the recursion.
        if (StringUtils.isBlank(number)) return number;
        if (!column2Column.containsKey(number)) return number;
        String newNumber = column2Column.get(number);
        if (Objects.equals(number, newNumber)) return number;
        return getCellIndex(newNumber, column2Column);
    }

    /**
     * 根据导出参数计算导出结果
     *
     * @param reportExportParam 导出参数
     * @param template          报表模板
     * @return 返回计算结果的row和column list
     */
    public static Map<String, Object> getResult(ReportExportParam reportExportParam, TemplateModel template) {
        // A new service is created per call, and the workbook it returns is closed by
        // exportHandler.
        ReportExportService service = new ReportExportService();
        //取导出结果
        Pair<SheetInfo, SXSSFWorkbook> reportFile = service.getReportFile(reportExportParam);
        return exportHandler(reportFile, template);
    }

    /**
     * 全独立模板
     */
    public static Map<String, Object> exportHandler(Pair<SheetInfo, SXSSFWorkbook> pair, TemplateModel template) {
        try {
            // Row and column bounds come from the SheetInfo rather than from the sheet itself, and
            // only the first sheet is read.
            int columnCount = pair.p1.getMaxCol();
            int rowCount = pair.p1.getMaxRow();

            Sheet sheet = pair.p2.getSheetAt(0);
            //1. 获取数据起始行
            int firstDataRowIndex = FarTemplateDataHelper.getFirstDataRowIndex(template, defaultDataRow);
            //2. 获取数据列号
            List<Object> column = Lists.newArrayListWithExpectedSize(columnCount);
            //3.获取表头
            Map<String, String> columnsNameMap = getColumnHeader(sheet, rowCount, columnCount, firstDataRowIndex, column);

            //4.取数据
            List<List<Object>> data = Lists.newArrayListWithExpectedSize(16);
            // Entry 0 of the result is the list of column letters, so data rows start at index 1.
            data.add(column);
            // Rows run from the first data row up to rowCount minus one; an absent row yields a
            // list of nulls, so every row has columnCount entries.
            for (int i = firstDataRowIndex; i < rowCount; i++) {
                Row rowData = sheet.getRow(i);
                List<Object> dataList = Lists.newArrayListWithExpectedSize(columnCount);
                for (int j = 0; j < columnCount; j++) {
                    Cell cell = rowData == null ? null : rowData.getCell(j);
                    if (cell == null) {
                        dataList.add(null);
                    } else if (CellType.NUMERIC == cell.getCellType()) {
                        // BigDecimal.valueOf uses the double's string form, so 0.1 stays 0.1
                        // rather than its binary expansion.
                        dataList.add(BigDecimal.valueOf(cell.getNumericCellValue()));
                    } else if (CellType.FORMULA == cell.getCellType()) {
                        try {
                            dataList.add(BigDecimal.valueOf(cell.getNumericCellValue()));
                        } catch (Exception e) {
                            String stringCellValue = cell.getStringCellValue();
                            // Blank or whitespace-only strings are stored as null, so empty cells
                            // and blank text look the same.
                            if (StringUtils.isBlank(stringCellValue)) {
                                dataList.add(null);
                            } else {
                                dataList.add(stringCellValue);
                            }
                        }
                    } else {
                        String stringCellValue = cell.getStringCellValue();
                        if (StringUtils.isBlank(stringCellValue)) {
                            dataList.add(null);
                        } else {
                            dataList.add(stringCellValue);
                        }
                    }
                }
                //加入到每一行的集合
                data.add(dataList);
            }

            //5.数据集合,表头
            Map<String, Object> returnMap = Maps.newHashMapWithExpectedSize(2);
            returnMap.put("columnHeader", columnsNameMap);
            returnMap.put("data", data);

            return returnMap;
        } catch (Exception e) {
            // Any failure, including a missing sheet, is rethrown as a business exception carrying
            // only the message.
            throw new KDBizException(e.getMessage());
        } finally {
            // Runs on success and on failure; closing the backing workbook and calling dispose,
            // which removes the streaming workbook's temporary files, releases its resources, and
            // a close error is only logged.
            if (Objects.nonNull(pair) && Objects.nonNull(pair.p2)) {
                try {
                    pair.p2.getXSSFWorkbook().close();
                    pair.p2.dispose();
                }catch (IOException e){
                    logger.warn("work book colse error"+ ThrowableHelper.generateFirstThreadCauseMessageInfo(e,30));
                }
            }
        }
    }

    /**
     * 处理合并单元格
     */
    private static void buildColumn2Column(int firstColumn, int lastColumn, int firstRow, int lastRow, Map<String, String> column2Column, String valueKey) {

        // 同列
        if (firstColumn == lastColumn) {
            // Cells are keyed with one-based rows as in Excel, e.g. column 1 with rows 2 to 3 maps
            // "B3" and "B4" to valueKey, so the top-left cell maps to itself.
            while (lastRow - firstRow >= 0) {
                column2Column.put(getColumnNumber(firstColumn) + (firstRow + 1), valueKey);
                firstRow++;
            }
            return;
        }

        // 同行
        if (firstRow == lastRow) {
            while (lastColumn - firstColumn >= 0) {
                column2Column.put(getColumnNumber(firstColumn) + (firstRow + 1), valueKey);
                firstColumn++;
            }
            return;
        }

        // 多行多列
        while (lastColumn - firstColumn >= 0) {
            // For a block, every column gets every row of the region, and copyFirstRow restarts
            // the rows for each column.
            int copyFirstRow = firstRow;
            while (lastRow - copyFirstRow >= 0) {
                column2Column.put(getColumnNumber(firstColumn) + (copyFirstRow + 1), valueKey);
                copyFirstRow++;
            }
            firstColumn++;
        }

    }

    /**
     * 根据索引获取于之对应的EXCEL列号 例如 0->A 1->B 27->AB
     **/
    public static String getColumnNumber(int columnIndex) {
        // Bijective base 26: the remainder picks the last letter and the quotient minus one is
        // converted recursively, e.g. 27 gives "A" then "B" = "AB", and 52 gives "B" then "A" =
        // "BA".
        int i = columnIndex % 26;
        int g = columnIndex / 26;

        // A ~ Z
        if (g == 0) {
            // 65 is the code of 'A', so 0 to 25 map to A to Z.
            return (char) (i + 65) + "";
        }

        // AA 及以后：前缀为高位列号
        return getColumnNumber(g - 1) + (char) (i + 65);
    }
}
