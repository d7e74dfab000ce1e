/*
 * Helpers over Apache POI XSSF sheets for filling report templates. They write a typed value into
 * a cell and render a cell as text. They insert columns or rows by moving cells and merged regions
 * and copying the template cell's formatting into the new positions. They also add single-row
 * merges, write formula text, grow a row's height to fit its longest text, copy style attributes,
 * and close a workbook with its stream. The methods share no state except the static logger, which
 * collects errors that are logged rather than thrown.
 */
package kd.fi.bcm.formplugin.report.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.report.ReportMultiExportTask;
import kd.fi.bcm.formplugin.util.POIUtil;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.formula.FormulaParseException;
import org.apache.poi.ss.formula.eval.ErrorEval;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.util.LocaleUtil;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTRow;

/**
 * @Description 通过原生xssf插入行列 样式
 */
public class SXSSFUtil {

    /**
     * Logger created under the multi-export task's class; setCellValue and toString report
     * recoverable cell errors through it so one bad cell does not stop an export.
     */
    protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ReportMultiExportTask.class);

    /**
     * Picks the setter by runtime type, checking Double before the general Number case, which
     * turns e.g. Integer 5 into 5.0. Null clears the cell only when it has a stored raw value, and
     * any other unlisted type leaves the cell as it is.
     */
    public static void setCellValue(XSSFCell cell, Object value) {
        try {
            if (value instanceof Date) {
                try {
                    // A date-formatted template cell gets a numeric date so Excel applies its own
                    // format; otherwise the date is written as text using the style's format
                    // string.
                    if (DateUtil.isCellDateFormatted(cell)) {//数字格式日期
                        cell.setCellValue((Date) value);
                    } else {//字符串格式日期
                        String format = DateTimeUtils.format((Date) value, cell.getCellStyle().getDataFormatString());
                        cell.setCellValue(format);
                    }
                } catch (Exception e) {
                    // Reached when the format check or formatting throws: the value is formatted
                    // with DateTimeUtils' default format, and if that fails too it is stored as a
                    // numeric date anyway.
                    try {//其他情况（excel丢失日期类型等），取一种格式强转为文本（Date没有转String方法）
                        String format = DateTimeUtils.format((Date) value);
                        cell.setCellValue(format);
                    } catch (Exception e1) {
                        cell.setCellValue((Date) value);
                    }
                }
            } else if (value instanceof Double) {
                cell.setCellValue((Double) value);
            } else if (value instanceof String) {
                boolean isCellDataVaL = false;//模板单元格是否是时间格式
                try {
                    isCellDataVaL = DateUtil.isCellDateFormatted(cell);//单元格内容又被写入xml，导致非日期的值的单元格也判为时间单元格
                } catch (Exception e) {
                    // 判断失败时按非日期处理
                }
                // A string holding both "T" and "Z" in a date-formatted cell is parsed as a date,
                // such as a timestamp text; if parsing fails the raw string is stored.
                if (((String) value).contains("T") && ((String) value).contains("Z") && isCellDataVaL) {//同时包含T和Z的视为时间（预制表）
                    try {
                        cell.setCellValue(DateTimeUtils.parseStrDateTryAll((String) value));
                    } catch (Exception e1) {
                        cell.setCellValue((String) value);
                    }
                } else {//值未变化时不重写
                    // Compares against the cell's current trimmed text, so an equal value leaves
                    // the cell untouched.
                    if (!value.equals(cell.toString().trim())) {
                        cell.setCellValue((String) value);
                    }
                }
            } else if (value instanceof Boolean) {
                cell.setCellValue((Boolean) value);
            } else if (value instanceof Calendar) {
                cell.setCellValue((Calendar) value);
            } else if (value instanceof LocalDate) {
                cell.setCellValue((LocalDate) value);
            } else if (value instanceof LocalDateTime) {
                cell.setCellValue((LocalDateTime) value);
            } else if (value instanceof RichTextString) {
                cell.setCellValue((RichTextString) value);
            } else if (value instanceof Number) {
                cell.setCellValue(((Number) value).doubleValue());
            } else if (value == null && StringUtils.isNotEmpty(cell.getRawValue())) {
                try {
                    cell.setBlank();
                } catch (Exception e) {
                    log.error(e);
                }
            }
        } catch (FormulaParseException f) {
            //公式引用Bcm_Web异常在这里打印，无法影响excel导出主流程
            if (cell.getCellType() == CellType.FORMULA) {
                // The formula text is read from the cell XML, the formula is unset, and the text
                // is stored as a plain string, so the cell shows the formula as text instead of
                // failing.
                String fval = cell.getCTCell().getF().getStringValue();
                cell.getCTCell().unsetF();
                cell.setCellValue(fval);
            }
            // Row and column are zero-based indexes.
            log.error("FormulaParseException:" + cell.getRowIndex() + "@" + cell.getColumnIndex());
        }

    }

    /**
     * Renders by the type passed in rather than the cell's own type, so a caller can pass a
     * formula cell's cached result type. Booleans give TRUE/FALSE, plain numbers use
     * Double.toString (3 gives "3.0"), and date-formatted numbers give dd-MMM-yyyy in POI's user
     * locale and time zone; if the date check throws, the error is logged and the value is treated
     * as a number.
     */
    public static String toString(Cell cell, CellType cellType) {
        switch (cellType) {
            case BLANK:
                return "";
            case BOOLEAN:
                return cell.getBooleanCellValue() ? "TRUE" : "FALSE";
            case FORMULA:
                return cell.getCellFormula();
            case NUMERIC:
                boolean isCellDataVaL = false;//模板单元格是否是时间格式
                try {
                    isCellDataVaL = DateUtil.isCellDateFormatted(cell);//单元格内容又被写入xml，导致非日期的值的单元格也判为时间单元格
                } catch (Exception e) {
                    log.error(e);
                }
                if (isCellDataVaL) {//数字日期，字符串日期
                    DateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy", LocaleUtil.getUserLocale());
                    sdf.setTimeZone(LocaleUtil.getUserTimeZone());
                    return sdf.format(cell.getDateCellValue());
                } else {
                    return Double.toString(cell.getNumericCellValue());
                }
            case STRING:
                return cell.getRichStringCellValue().toString();
            case ERROR:
                return ErrorEval.getText(cell.getErrorCellValue());
            default:
                return "Unknown Cell Type: " + cell.getCellType();
        }
    }

    /**
     * 插入列
     */
    public static void insertCol(XSSFSheet currentSheet, int inertColIndex, int counts, int maxRow, int maxCol, Map<Object, Short> styles) {
        // Flow: fix merged regions first, record the original column widths, then move each row's
        // cells right by counts, starting from the far end.
        int sourceCol = inertColIndex;
        //无需插入
        if (sourceCol == -1 || counts == 0) {
            return;
        }

        //处理源区域合并
        Map<Integer, CellRangeAddress> changeRegions = new HashMap<>(16);
        CellRangeAddress newRegion = null;
        for (int i = 0; i < currentSheet.getNumMergedRegions(); i++) {
            CellRangeAddress region = currentSheet.getMergedRegion(i);
            int firstColumn = region.getFirstColumn();
            int lastColumn = region.getLastColumn();
            // A region starting at or after the insert column moves right, and one that only spans
            // it widens. E.g. index 3, counts 2: columns 3-4 become 5-6, 1-4 becomes 1-6, and 0-2
            // is unchanged.
            if (inertColIndex <= lastColumn) {
                if (inertColIndex <= firstColumn) {
                    firstColumn = firstColumn + counts;
                    lastColumn = lastColumn + counts;
                } else {
                    lastColumn = lastColumn + counts;
                }
                newRegion = new CellRangeAddress(region.getFirstRow(), region.getLastRow(), firstColumn, lastColumn);
                changeRegions.put(i, newRegion);
            }
        }
        if (!changeRegions.isEmpty()) {
            // Old regions are removed by index and re-added through addMergedRegionUnsafe, which
            // skips POI's overlap checks.
            currentSheet.removeMergedRegions(changeRegions.keySet());
            changeRegions.values().forEach(changeRegion -> {
                currentSheet.addMergedRegionUnsafe(changeRegion);
            });
        }

        // Widths are read before any width is changed, so each target column takes the original
        // width of its source.
        List<Integer> columnWidthList = new ArrayList<>(maxCol);
        for (int i = 0; i <= maxCol; i++) {
            columnWidthList.add(currentSheet.getColumnWidth(i));
        }
        //遍历插入列
        for (int i = 0; i < maxRow; i++) {
            XSSFRow sourceRow = currentSheet.getRow(i);
            if (sourceRow == null) {
                sourceRow = currentSheet.createRow(i);
            }
            //获取源行最后列index
            int lastCellInex = sourceRow.getLastCellNum() - 1;
            //从最后列往后移动
            for (int j = lastCellInex + counts; j > sourceCol; j--) {
                XSSFCell templateCell;
                if (j <= sourceCol + counts) {
                    templateCell = sourceRow.getCell(sourceCol);
                } else {
                    templateCell = sourceRow.getCell(j - counts);
                }

                // Width is set while handling row 0 only, since widths apply to the whole column.
                if (i == 0) {//列宽只需要调整一次
                    if (j > sourceCol && j <= sourceCol + counts) {
                        if (columnWidthList.size() > sourceCol) {
                            currentSheet.setColumnWidth(j, columnWidthList.get(sourceCol));
                        }
                    } else {
                        if (columnWidthList.size() > j - counts) {
                            currentSheet.setColumnWidth(j, columnWidthList.get(j - counts));
                        }
                    }

                }
                // A missing template cell leaves position j as it was.
                if (templateCell != null) {//如果单元格不空，插单元需要：从len开始，复制数据
                    //处理源列数据
                    templateCell.setBlank();
                    templateCell.removeFormula();
                    //处理新列数据
                    XSSFCell newCell = sourceRow.getCell(j);
                    if (newCell == null) {
                        newCell = sourceRow.createCell(j);
                    }
                    POIUtil.copyCell(currentSheet.getWorkbook(), templateCell, newCell, styles, false);


                }
            }
        }
    }

    /**
     * 在源sheet指定位置批量插入n行并复制模板行样式（底层自适应合并）
     */
    public static void insertRows(XSSFSheet currentSheet, int insertRowIndex, int rows, int maxRow, int maxCol, Map<Object, Short> styles) {
        // Each pass shifts rows insertRowIndex..last down by one, takes the moved row at
        // insertRowIndex+1 as template, and creates a new row at insertRowIndex. From the second
        // pass on, the template is the row created by the previous pass.
        if (insertRowIndex == -1 || rows == 0) {
            return;
        }
        //excel行号从0开始
        for (int j = 1; j <= rows; j++) {
            int lastRowNum = currentSheet.getLastRowNum();//获取最后一行
            // Arguments: copyRowHeight true, resetOriginalRowHeight false, so shifted rows keep
            // their heights.
            currentSheet.shiftRows(insertRowIndex, lastRowNum, 1, true, false);//下移一行，覆盖（不用创建）
            XSSFRow rowSource = currentSheet.getRow(insertRowIndex + 1);//获取insert行的模板行（下移后的insert行）
            if (rowSource == null) {//模板行没数据
                rowSource = currentSheet.createRow(insertRowIndex + 1);
            }
            // Row style and height are copied only when the template row has a row style.
            XSSFCellStyle rowStyle = rowSource.getRowStyle();
            XSSFRow rowInsert = currentSheet.createRow(insertRowIndex);
            //复制模板行样式
            if (rowStyle != null) {
                rowInsert.setRowStyle(rowStyle);
                rowInsert.setHeight(rowSource.getHeight());
            }
            //获取insert行的模板行（下移后的insert行）最后一列index
            int lastColIndex = rowSource.getLastCellNum() - 1;
            //遍历逐个复制单元格
            for (int col = 0; col <= lastColIndex; col++) {
                XSSFCell cellSource = rowSource.getCell(col);//列起始索引是0
                if (cellSource == null) {
                    cellSource = rowSource.createCell(col);
                }
                // Template cells are blanked and lose their formulas before copying, so the
                // template row keeps only formatting.
                cellSource.setBlank();
                cellSource.removeFormula();
                //处理行
                XSSFCell cellInsert = rowInsert.getCell(col);
                if (cellInsert == null) {
                    cellInsert = rowInsert.createCell(col);
                }
                if (cellInsert != null && cellSource != null) {
                    //样式复制
                    POIUtil.copyCell(currentSheet.getWorkbook(), cellSource, cellInsert, styles, false);
                }
            }
        }
    }

    /**
     * Variant without the style map: each new cell gets its own style object, the template's cell
     * type and its formula text as is (references are not adjusted), and after all passes the
     * merged regions that span the insert row are extended.
     */
    public static void insertRows(XSSFSheet currentSheet, int insertRowIndex, int rows, int maxRow, int maxCol) {
        if (insertRowIndex == -1 || rows == 0) {
            return;
        }

        //excel行号从0开始
        for (int j = 1; j <= rows; j++) {
            int lastRowNum = currentSheet.getLastRowNum();//获取最后一行
            currentSheet.shiftRows(insertRowIndex, lastRowNum, 1, true, false);//下移一行，覆盖（不用创建）
            XSSFRow rowSource = currentSheet.getRow(insertRowIndex + 1);//获取insert行的模板行（下移后的insert行）
            if (rowSource == null) {//模板行没数据
                rowSource = currentSheet.createRow(insertRowIndex + 1);
            }
            XSSFCellStyle rowStyle = rowSource.getRowStyle();
            XSSFRow rowInsert = currentSheet.createRow(insertRowIndex);
            //复制模板行样式
            if (rowStyle != null) {
                rowInsert.setRowStyle(rowStyle);
                rowInsert.setHeight(rowSource.getHeight());

            }
            //遍历逐个复制单元格
            for (int col = 0; col < maxCol; col++) {
                XSSFCell cellSource = rowSource.getCell(col);//列起始索引是0
                XSSFCell cellInsert = rowInsert.createCell(col);
                //样式复制

                if (cellInsert != null && cellSource != null) {
                    XSSFCellStyle cellStyle = cellSource.getCellStyle();
                    if (CellType.FORMULA == cellSource.getCellType()) {
                        cellInsert.setCellFormula(cellSource.getCellFormula());
                    } else {
                        // Only the cell type is copied here, not the value.
                        cellInsert.setCellType(cellSource.getCellType());
                    }
                    if (cellStyle != null) {
                        XSSFCellStyle insertCellStyle = currentSheet.getWorkbook().createCellStyle();
                        // A new style object is created for the new cell, so other cells keep
                        // their own styles.
                        copyCellStyle(cellStyle, insertCellStyle);
                        cellInsert.setCellStyle(insertCellStyle);

                    }

                }
            }
        }
        Map<Integer, CellRangeAddress> changeRegions = new HashMap<>(16);
        for (int i = 0; i < currentSheet.getNumMergedRegions(); i++) {
            CellRangeAddress region = currentSheet.getMergedRegion(i);
            // Regions starting at the insert row were moved by shiftRows, which leaves those starting above it
            // as they were; these are widened here, after the shift, so that shiftRows does not drop them.
            if (region.getFirstRow() < insertRowIndex && region.containsRow(insertRowIndex)) {
                // E.g. rows 2-4, insertRowIndex 3, rows 2: the region becomes rows 2-6.
                region.setLastRow(region.getLastRow() + rows);
                changeRegions.put(i, region);
            }
        }
        if (!changeRegions.isEmpty()) {
            currentSheet.removeMergedRegions(changeRegions.keySet());
            changeRegions.values().forEach(currentSheet::addMergedRegionUnsafe);
        }
    }

    /**
     * 设置合并区域
     *
     * @param sheet
     * @param mergeRegions
     * @param row
     */
    public static void addMergedRegion(XSSFSheet sheet, Map<Integer, Integer> mergeRegions, Integer row) {
        // Keys are start columns taken in ascending order, and values are extra columns to span.
        // Each region is pushed right by the spans of earlier ones: {1:2, 5:1} gives columns 1-3,
        // then 7-8. An empty map adds nothing.
        if (!mergeRegions.isEmpty()) {
            int index = 0;
            List<Integer> list = mergeRegions.keySet().stream().sorted().collect(Collectors.toList());
            for (int i = 0; i < list.size(); i++) {
                Integer key = list.get(i);
                Integer value = mergeRegions.get(key);
                if (index == 0) { // 第二个单元格合并应该从第二个单元格开始
                    int firstCol = key;
                    int lastCol = value + key;
                    sheet.addMergedRegionUnsafe(new CellRangeAddress(row, row, firstCol, lastCol));

                } else {
                    int firstCol = key + index;
                    int lastCol = value + key + index;
                    sheet.addMergedRegionUnsafe(new CellRangeAddress(row, row, firstCol, lastCol));
                }
                index = value + index;
            }

        }
    }

    /**
     * 不刷新引用，更新公式写入模板
     *
     * @param formulas
     * @param sheet
     */
    public static void updateFormula(List<Map<String, Object>> formulas, XSSFSheet sheet) {
        //formulas 例：[{r=0,c=0,f="formula"}] ]INFO 包含row，col，formula信息
        //公式更新
        if (!formulas.isEmpty()) {
            // Each entry needs Integer "r" and "c" and a String "f"; a missing "r" or "c" fails
            // with a NullPointerException when unboxed.
            for (Map<String, Object> map : formulas) {
                int row = (Integer) map.get("r");
                int col = (Integer) map.get("c");
                String formula = (String) map.get("f");
                XSSFRow row1 = sheet.getRow(row);

                if (row1 == null) {
                    row1 = sheet.createRow(row);
                }

                XSSFCellStyle style = null;
                // The new cell borrows the style of the row's first non-null cell; a freshly
                // created row has no cells, so the style passed on is null.
                for (int i = row1.getFirstCellNum(); i < row1.getLastCellNum(); i++) {
                    if (row1.getCell(i) != null) {
                        style = row1.getCell(i).getCellStyle();
                        break;

                    }
                }
                XSSFCell cell = row1.getCell(col);
                if (cell == null) {
                    cell = row1.createCell(col);
                }
                cell.setCellStyle(style);
                // Only the formula text is stored; no value is calculated here.
                cell.setCellFormula(formula);
            }

        }


    }

    //【调整组织前缀显示行高度,解决用code会显示不完全】
    public static void setOrgRowStyle(XSSFWorkbook xssfWorkbook, int startRow) {
        // Works on the first sheet only, and row startRow must already exist there.
        XSSFSheet sheet = xssfWorkbook.getSheetAt(0);
        XSSFRow row = sheet.getRow(startRow);

        CTRow ctRow = row.getCTRow();
        // Clearing the custom-height flag lets Excel size the row itself unless a height is set
        // below.
        ctRow.setCustomHeight(false);

        String maxStr = "";
        XSSFFont xssfFont = new XSSFFont();
        XSSFCell cell = null;

        for (int i = 0; i < row.getLastCellNum(); i++) {
            XSSFCell xssfCell = row.getCell(i);
            if (xssfCell != null) {

                // Wrap, centre and top alignment are set on each non-null cell's style object in
                // place.
                XSSFCellStyle style = xssfCell.getCellStyle();

                style.setWrapText(true);
                style.setAlignment(HorizontalAlignment.CENTER);
                style.setVerticalAlignment(VerticalAlignment.TOP);
                //取出同一行中字符最长的列
                String cellContent = getCellContent(xssfCell);
                // Keeps the longest text; on a tie the earlier column wins.
                if (cellContent != null && cellContent.length() > maxStr.length()) {
                    xssfFont = style.getFont();
                    maxStr = cellContent;
                    cell = xssfCell;
                }
            }
        }
        if (cell == null) {
            return;
        }
        int cellWidth = sheet.getColumnWidth(cell.getColumnIndex());
        double maxHeight = row.getHeight();
        short fontHeight = xssfFont.getFontHeight();
        //每个字节按2个字符宽度、每个字符256个单位估算内容宽度
        double cellContentWidth = maxStr.getBytes().length * 2 * 256;
        double stringNeedsRows = cellContentWidth / (double) cellWidth;
        if (stringNeedsRows < 1) {
            //如果需要的行数小于1，等于1
            stringNeedsRows = 1;
        }
        double stringNeedsHeight = fontHeight * stringNeedsRows;
        // The height only grows; a row already taller is left alone.
        if (stringNeedsHeight > maxHeight) {
            maxHeight = stringNeedsHeight;
            maxHeight = Math.ceil(maxHeight);
            row.setHeight((short) maxHeight);
        }

    }

    /**
     * Numbers lose a trailing ".0" ("12.0" gives "12", "12.5" stays), strings are trimmed, and
     * formula, blank and error cells give "".
     */
    public static String getCellContent(XSSFCell xssfCell) {
        if (xssfCell == null) {
            return "";
        }
        String result = "";

        CellType cellType = xssfCell.getCellType();
        switch (cellType) {
            case BOOLEAN:
                result = String.valueOf(xssfCell.getBooleanCellValue());
                break;
            case NUMERIC:
                String s = String.valueOf(xssfCell.getNumericCellValue());
                if (s != null && s.endsWith(".0")) {
                    s = s.substring(0, s.length() - 2);
                }
                result = s;
                break;
            case STRING:
                result = xssfCell.getStringCellValue().trim();
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * 复制style
     */
    public static void copyCellStyle(XSSFCellStyle fromStyle, XSSFCellStyle toStyle) {
        // Copies only the attributes listed here; the font and the fill foreground colour are not
        // among them.
        toStyle.setAlignment(fromStyle.getAlignment());
        //边框和边框颜色
        toStyle.setBorderBottom(fromStyle.getBorderBottom());
        toStyle.setBorderLeft(fromStyle.getBorderLeft());
        toStyle.setBorderRight(fromStyle.getBorderRight());
        toStyle.setBorderTop(fromStyle.getBorderTop());
        toStyle.setTopBorderColor(fromStyle.getTopBorderColor());
        toStyle.setBottomBorderColor(fromStyle.getBottomBorderColor());
        toStyle.setRightBorderColor(fromStyle.getRightBorderColor());
        toStyle.setLeftBorderColor(fromStyle.getLeftBorderColor());

        //背景
        toStyle.setFillBackgroundColor(fromStyle.getFillBackgroundColor());

        toStyle.setDataFormat(fromStyle.getDataFormat());
        toStyle.setFillPattern(fromStyle.getFillPattern());
        toStyle.setHidden(fromStyle.getHidden());
        toStyle.setIndention(fromStyle.getIndention());//首行缩进
        toStyle.setLocked(fromStyle.getLocked());
        toStyle.setRotation(fromStyle.getRotation());//旋转
        toStyle.setVerticalAlignment(fromStyle.getVerticalAlignment());
        toStyle.setWrapText(fromStyle.getWrapText());
    }

    /**
     * The workbook is closed first, and the finally block closes the stream even if that throws.
     * An IOException from either becomes a KDBizException carrying only its message, and either
     * argument may be null.
     */
    public static void close(Workbook workbook, FileOutputStream fileOutputStream) {
        try {
            try {
                if (workbook != null) {
                    workbook.close();
                }
            } finally {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            }
        } catch (IOException ex) {
            throw new KDBizException(ex.getMessage());
        }

    }


}
