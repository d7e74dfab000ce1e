/*
 * Copies cells, rows and whole sheets from an XSSF (.xlsx) workbook into another XSSF workbook or
 * into an HSSF (.xls) workbook, converting styles, fonts, data formats and colours as it goes. A
 * sheet copy sets up merged regions, column widths and freeze panes, creates every target row,
 * then walks rows and cells up to the limits in a SheetInfo. Each cell goes to a copy method that
 * reuses target styles through a caller-supplied map, keyed by a style fingerprint or by the
 * source style index. The "issmall" parameter, cached per thread in ThreadCache, decides which key
 * is used. ThreadCache also holds the HSSF colour-index map and counter, and smaller helpers work
 * out number-format scale and rewrite format strings.
 */
package kd.fi.bcm.formplugin.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.report.ReportMultiExportTask;
import kd.fi.bcm.formplugin.report.export.SheetInfo;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.helpers.RowShifter;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTSheetProtection;

public class POIUtil {

	/**
	 * Shared logger for every helper here. It is created for ReportMultiExportTask, not POIUtil,
	 * so messages carry that class.
	 */
	protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ReportMultiExportTask.class);
	
	/**
	 * Percent suffix that getCellDataFontAddr matches and returns, and that dealforceValueFont
	 * therefore appends.
	 */
	public static final  String PROPROTION = "%";  
	
    /**
     * A same-format copy needs only cloneStyleFrom, which also carries font and format. The
     * cross-format overload below has to rebuild each part by hand.
     */
    public static void copyCellStyle(XSSFCellStyle fromStyle, XSSFCellStyle toStyle){
        toStyle.cloneStyleFrom(fromStyle);
    }

    /**
     * Cross-format style copy. All the work is in transform, which needs both workbooks because
     * fonts and data formats live in workbook-level tables.
     */
    public static void copyCellStyle(XSSFWorkbook xwb, HSSFWorkbook hwb, XSSFCellStyle fromStyle, HSSFCellStyle toStyle) {
        transform(xwb, hwb, fromStyle, toStyle);
    }


    /**
     * 将XSSFCellStyle的样式转换到HSSFCellStyle
     * @param workbookOld
     * @param workbookNew
     * @param styleOld
     * @param styleNew
     */
    public static void transform(XSSFWorkbook workbookOld, HSSFWorkbook workbookNew, XSSFCellStyle styleOld, HSSFCellStyle styleNew) {
        // Alignment and border line styles use the shared ss.usermodel enums, so they carry over
        // as they are.
        styleNew.setAlignment(styleOld.getAlignment());
        styleNew.setBorderBottom(styleOld.getBorderBottom());
        styleNew.setBorderLeft(styleOld.getBorderLeft());
        styleNew.setBorderRight(styleOld.getBorderRight());
        styleNew.setBorderTop(styleOld.getBorderTop());

        // Data format indexes belong to each workbook. The index is turned into its format string
        // in the source and registered again in the target; copying the raw number would point at
        // whatever format the target has at that index.
        styleNew.setDataFormat(transform(workbookOld, workbookNew, styleOld.getDataFormat()));

        styleNew.setFillPattern(styleOld.getFillPattern());

        // A new HSSF font is created on every call, so each converted style adds one font to hwb.
        // The style caches in the copy methods keep this from happening once per cell.
        styleNew.setFont(transform(workbookNew, styleOld.getFont()));

        styleNew.setHidden(styleOld.getHidden());
        styleNew.setIndention(styleOld.getIndention());
        styleNew.setLocked(styleOld.getLocked());
        styleNew.setVerticalAlignment(styleOld.getVerticalAlignment());
        styleNew.setWrapText(styleOld.getWrapText());
        // Colours go last because dealCellFontColor writes into the font that setFont has just
        // attached. Run earlier, it would find the target style's previous font or none.
        dealCellColor(workbookNew,styleOld,styleNew);
    }

	/**
	 * XSSF colours are free RGB values, while HSSF styles refer to palette indexes. Each colour
	 * kind is therefore converted through getColorIndex, which finds or assigns a palette slot.
	 */
	public static void dealCellColor(HSSFWorkbook workbookNew, XSSFCellStyle styleOld,  HSSFCellStyle styleNew) {
        dealBorderColor(workbookNew,styleOld,styleNew);
        dealFillBgdColor(workbookNew,styleOld,styleNew);
        dealFillFgdColor(workbookNew,styleOld,styleNew);
        dealCellFontColor(workbookNew,styleOld,styleNew);
    }
    /**
     * A border whose ARGB is FF000000 (black) is skipped, and so is a border with no colour. Those
     * sides keep the target style's current border colour, and no palette slot is spent on them.
     */
    public static void dealBorderColor(HSSFWorkbook workbookNew, XSSFCellStyle styleOld, HSSFCellStyle styleNew) {
        String black="FF000000";
        if(styleOld.getBottomBorderXSSFColor() != null && !black.equalsIgnoreCase(styleOld.getBottomBorderXSSFColor().getARGBHex())){
            byte[] rgb = styleOld.getBottomBorderXSSFColor().getRGB();
            short colorIndex = getColorIndex(workbookNew, rgb);
            styleNew.setBottomBorderColor(colorIndex);
        }
        if(styleOld.getTopBorderXSSFColor() != null && !black.equalsIgnoreCase(styleOld.getTopBorderXSSFColor().getARGBHex())){
            byte[] rgb = styleOld.getTopBorderXSSFColor().getRGB();
            short colorIndex = getColorIndex(workbookNew, rgb);
            styleNew.setTopBorderColor(colorIndex);
        }
        if(styleOld.getLeftBorderXSSFColor() != null && !black.equalsIgnoreCase(styleOld.getLeftBorderXSSFColor().getARGBHex())){
            byte[] rgb = styleOld.getLeftBorderXSSFColor().getRGB();
            short colorIndex = getColorIndex(workbookNew, rgb);
            styleNew.setLeftBorderColor(colorIndex);
        }
        if(styleOld.getRightBorderXSSFColor() != null && !black.equalsIgnoreCase(styleOld.getRightBorderXSSFColor().getARGBHex())){
            byte[] rgb = styleOld.getRightBorderXSSFColor().getRGB();
            short colorIndex = getColorIndex(workbookNew, rgb);
            styleNew.setRightBorderColor(colorIndex);
        }
    }


    /**
     * Unlike the border case, black is not filtered here: any non-null background colour takes or
     * reuses a palette slot.
     */
    public static void dealFillBgdColor(HSSFWorkbook workbookNew, XSSFCellStyle styleOld, HSSFCellStyle styleNew) {
        if(styleOld.getFillBackgroundColorColor() != null ){
            byte[] rgb = styleOld.getFillBackgroundColorColor().getRGB();
            short colorIndex = getColorIndex(workbookNew, rgb);
            styleNew.setFillBackgroundColor(colorIndex);
        }
    }
    /**
     * Foreground fill is the colour POI shows for a solid fill pattern, so this is normally the
     * visible cell shading.
     */
    public static void dealFillFgdColor(HSSFWorkbook workbookNew, XSSFCellStyle styleOld, HSSFCellStyle styleNew) {
        if(styleOld.getFillForegroundXSSFColor() != null ){
            byte[] rgb = styleOld.getFillForegroundColorColor().getRGB();
            short colorIndex = getColorIndex(workbookNew, rgb);
            styleNew.setFillForegroundColor(colorIndex);
        }
    }
    /**
     * Returns early when either style has no font or the source font has no explicit colour,
     * leaving the target font colour as created. The target font is read back through styleNew, so
     * this only reaches the converted font after transform has called setFont.
     */
    public static void dealCellFontColor(HSSFWorkbook workbookNew, XSSFCellStyle styleOld, HSSFCellStyle styleNew) {
        if (styleOld.getFont() == null || styleNew.getFont(workbookNew) == null || styleOld.getFont().getXSSFColor() == null)
            return;
        XSSFFont fontOld = styleOld.getFont();
        HSSFFont fontNew = styleNew.getFont(workbookNew);
        byte[] rgb = fontOld.getXSSFColor().getRGB();
        short colorIndex = getColorIndex(workbookNew, rgb);
        fontNew.setColor(colorIndex);
    }
    
    /**
     * Maps an RGB triple to an HSSF palette index and reuses slots within the thread while the
     * workbook stays the same; another workbookNew starts afresh. The key is Arrays.toString(rgb),
     * for example "[-1, 0, 0]" for pure red, because byte arrays themselves hash by identity. Both
     * the map and the counter live in ThreadCache, not on workbookNew.
     */
    private static short getColorIndex(HSSFWorkbook workbookNew, byte[] rgb) {
        String rgbKey = Arrays.toString(rgb);
        // A new empty map is made on every call but stored only when the thread has none yet for workbookNew.
        // Otherwise it is replaced at once by the cached map, so lookups and puts always hit the
        // thread's shared map.
        Map<String, Short> colorIndexMap = new HashMap<>();
        boolean sameWorkbook = ThreadCache.exists("colorIndexMap") && ThreadCache.get("colorIndexWorkbook") == workbookNew;
        if(sameWorkbook) {
            colorIndexMap = (Map<String, Short>) ThreadCache.get("colorIndexMap");
        }else {
            ThreadCache.put("colorIndexMap", colorIndexMap);
            ThreadCache.put("colorIndexWorkbook", workbookNew);
        }
        
        if(colorIndexMap.get(rgbKey) != null) {
            return colorIndexMap.get(rgbKey).shortValue();
        }
        HSSFPalette customPalette = workbookNew.getCustomPalette();
        // The first new colour on a thread for a workbook gets index 10. Each later new colour reads the stored
        // index, adds one and writes it back, so three distinct colours get 10, 11 and 12, and a
        // repeated colour returns its earlier index from the map.
        short colorIndex = 10;
        if(sameWorkbook && ThreadCache.exists("colorIndex")) {
            colorIndex = (short) (((Short)ThreadCache.get("colorIndex")).shortValue() + 1);
            ThreadCache.put("colorIndex", colorIndex);
        }else {
            ThreadCache.put("colorIndex", colorIndex);
        }
        
        if (customPalette.getColor(colorIndex) == null) {
            return customPalette.findSimilarColor(rgb[0], rgb[1], rgb[2]).getIndex();
        }
        // setColorAtIndex overwrites whatever colour that palette slot held, so every style in the
        // workbook that uses this index shows the new RGB.
        customPalette.setColorAtIndex(colorIndex, rgb[0],rgb[1],rgb[2]);
        colorIndexMap.put(rgbKey, colorIndex);
        
        return colorIndex;
    }
   

    /**
     *
     * @param workbookOld
     * @param workbookNew
     * @param index 数据格式索引，对应XSSFCellStyle.getDataFormat()
     * @return
     * @see XSSFCellStyle#getDataFormat()
     */
    public static short transform(XSSFWorkbook workbookOld, HSSFWorkbook workbookNew, short index) {
        // createDataFormat returns each workbook's format table. getFormat(short) turns the source
        // index into text, and getFormat(String) finds that text in the target or adds it. For
        // example, a custom format at source index 164 may get a different index in the target,
        // and that target index is what is returned.
        DataFormat formatOld = workbookOld.createDataFormat();
        DataFormat formatNew = workbookNew.createDataFormat();
        return formatNew.getFormat(formatOld.getFormat(index));
    }



    /**
     * Copies the shape of the font: name, height in twentieths of a point, bold, italic,
     * strikeout, super/subscript and underline. Colour is left out because it needs a palette
     * index, which dealCellFontColor sets afterwards.
     */
    public static HSSFFont transform(HSSFWorkbook workbookNew, XSSFFont fontOld) {

        HSSFFont fontNew = workbookNew.createFont();
        fontNew.setBold(fontOld.getBold());
        fontNew.setCharSet(fontOld.getCharSet());
        fontNew.setFontName(fontOld.getFontName());
        fontNew.setFontHeight(fontOld.getFontHeight());
        fontNew.setItalic(fontOld.getItalic());
        fontNew.setStrikeout(fontOld.getStrikeout());
        fontNew.setTypeOffset(fontOld.getTypeOffset());
        fontNew.setUnderline(fontOld.getUnderline());

        return fontNew;
    }

    
    /**
     * Copies every merged region that covers at least two cells; single-cell regions are dropped.
     * addMergedRegionUnsafe skips POI's overlap checks, so regions already on toSheet must not
     * clash with those being added.
     */
    public static void mergeSheetAllRegion(XSSFSheet fromSheet, XSSFSheet toSheet) {
        int num = fromSheet.getNumMergedRegions();
        CellRangeAddress cellR = null;
        for (int i = 0; i < num; i++) {
            cellR = fromSheet.getMergedRegion(i);
            if(cellR.getNumberOfCells() >=2 ) {
            	 toSheet.addMergedRegionUnsafe(cellR);
            }
        }
    }
    
    /**
     * Same two-cell filter as above, for an HSSF target sheet.
     */
    public static void mergeSheetAllRegion(XSSFSheet fromSheet, HSSFSheet toSheet) {
        int num = fromSheet.getNumMergedRegions();
        CellRangeAddress cellR = null;
        for (int i = 0; i < num; i++) {
            cellR = fromSheet.getMergedRegion(i);
            if(cellR.getNumberOfCells() >=2 ) {
            	 toSheet.addMergedRegionUnsafe(cellR);
            }
        }
    }
    
    /**
     * 校验移动参数的合法性
     *
     * @param firstShiftColumnIndex 第一个单元格
     * @param lastShiftColumnIndex 最后一个单元格
     * @param n  向上或向下移动行数
     * @return 参数合法返回true，否则返回false
     */
    public static boolean validateRowShiftParameters(int firstShiftColumnIndex, int lastShiftColumnIndex, int n) {
		// RowShifter throws IllegalArgumentException for bad shift arguments. Here that becomes a
		// logged false, so a shift can be checked without a try block.
		try {
			RowShifter.validateShiftParameters(firstShiftColumnIndex, lastShiftColumnIndex, n);
		} catch (IllegalArgumentException e) {
			log.error(e);
			return false;
		}
    	 return true;
    }


    /**
     * Builds a string fingerprint of a cell's visible style so that cells which look alike share
     * one target style. It joins the font name, point size, bold, italic and underline flags,
     * height and colour (when there is a font), the fill colours and pattern, the horizontal and
     * vertical alignment codes, each border's code and colour, the format string, indention and
     * wrap flag. Only these attributes go into the key; any other attribute comes from whichever
     * source style first produced that key.
     */
    public static String getCellStyleKey(XSSFCell tmpCell) {
        final XSSFCellStyle cellStyle = tmpCell.getCellStyle();
        String dataFormatStr = cellStyle.getDataFormatString();
    	XSSFColor backgroundColorColor = cellStyle.getFillBackgroundColorColor();
        String backgroundColorColorKey = backgroundColorColor != null ? backgroundColorColor.getARGBHex() : "";
        
    	XSSFColor fillForegroundColor = cellStyle.getFillForegroundColorColor();
    	String fillForegroundColorKey = fillForegroundColor != null ?fillForegroundColor.getARGBHex() : "";
    	
    	FillPatternType fillPattern = cellStyle.getFillPattern();
    	// A missing pattern becomes an empty string, so the key never contains the text null for
    	// it.
    	String fillcode = fillPattern == null ? "" : "" +fillPattern.getCode() ;
    	
        short alignment = cellStyle.getAlignment().getCode();
        short verticalAlignment = cellStyle.getVerticalAlignment().getCode();
        
		short topcode = cellStyle.getBorderTop().getCode();         
		short bottomcode = cellStyle.getBorderBottom().getCode();
		short leftcode = cellStyle.getBorderLeft().getCode();
		short rightcode = cellStyle.getBorderRight().getCode();
		
		short indention = cellStyle.getIndention();
		
		Boolean wrapText = cellStyle.getWrapText();
		
         // 上下左右四边边框颜色
        String topBorderColor = cellStyle.getTopBorderXSSFColor() == null ? "" : cellStyle.getTopBorderXSSFColor().getARGBHex();
        String bottomBorderColor =cellStyle.getBottomBorderXSSFColor() == null ? ""  :  cellStyle.getBottomBorderXSSFColor().getARGBHex();
        String leftBorderColor = cellStyle.getLeftBorderXSSFColor() == null ? "" : cellStyle.getLeftBorderXSSFColor().getARGBHex();
        String rightBorderColor = cellStyle.getRightBorderXSSFColor() == null ? "" : cellStyle.getRightBorderXSSFColor().getARGBHex();  
        // Only the border part has separators. A thin black top with no other borders gives
        // "t1FF000000b0l0r0", because the THIN code is 1, the NONE code is 0, and absent colours
        // are empty.
        String borderKey = "t" + topcode + topBorderColor + "b" + bottomcode + bottomBorderColor 
        		+ "l" + leftcode + leftBorderColor + "r" + rightcode + rightBorderColor;

		// Without a font, the key leaves out the whole font part and starts with the fill colours.
		XSSFFont font = cellStyle.getFont();
		if(font != null) {
			String fontName = font.getFontName();
	        //字体磅值
	        short fontHeightInPoints = font.getFontHeightInPoints();
	        //字体高度
	        short fontHeight = font.getFontHeight();
	        //粗体
	        boolean bold = font.getBold();
	        
	        String color = font.getXSSFColor() != null ? font.getXSSFColor().getARGBHex() : "";
	        //多个属性组合作为key，相同结构的合并
	        return 
	        		fontName + fontHeightInPoints + bold + font.getItalic() + font.getUnderline() + fontHeight + color +
	        		fillForegroundColorKey + backgroundColorColorKey + fillcode + alignment + verticalAlignment +
					borderKey +
					dataFormatStr + indention + wrapText;
		}
		return 
        		fillForegroundColorKey + backgroundColorColorKey + fillcode + alignment + verticalAlignment +
				borderKey +
				dataFormatStr  + indention + wrapText;
    }
    

    
    /**
     * <p>
     * 复制单元格，样式通过styles缓存复用，避免重复创建
     * </p>
     * @param fromCell
     * @param toCell
     */
    public static void copyCellByIndex(XSSFWorkbook wb, XSSFCell fromCell, XSSFCell toCell, Map<Object, Short> styles) {
		// issmall is read once per thread and loaded from ConfigServiceHelper on first use. Any
		// value other than "1" keys the style map by getCellStyleKey. "1" keys it by the source
		// style index, which skips building the fingerprint but only merges cells that share the
		// same source style.
		String issmall = (String)ThreadCache.get("issmall", ()->ConfigServiceHelper.getStringParamNoModel("issmall"));
		XSSFCellStyle newstyle;
		if (!"1".equals(issmall)) {
			String key = getCellStyleKey(fromCell);
			// Short.MIN_VALUE stands for a miss. The code relies on getCellStyleAt giving null for
			// it, which leads to creating and caching a new style. The map is typed Object so it
			// can hold String fingerprints and Short indexes side by side without clashing.
			newstyle = wb.getCellStyleAt(styles.getOrDefault(key,Short.MIN_VALUE));
			if (newstyle == null) {
				newstyle = wb.createCellStyle();
				copyCellStyle(fromCell.getCellStyle(), newstyle);
				styles.put(key, newstyle.getIndex());
			}
    	}else {
    	    newstyle  = wb.getCellStyleAt(styles.getOrDefault(fromCell.getCellStyle().getIndex(),Short.MIN_VALUE));
    		if (newstyle == null) {
                newstyle = wb.createCellStyle();
                copyCellStyle(fromCell.getCellStyle(), newstyle);
                styles.put(fromCell.getCellStyle().getIndex(), newstyle.getIndex());
            }
    	}
        
    	// The style is set before the value, so the value is written into a cell that already has
    	// its final format.
    	toCell.setCellStyle(newstyle);
        
        //复制Cell注释
        if (fromCell.getCellComment() != null) {
        	// A comment is attached only when the source has one; otherwise any comment already on
        	// the target is left alone.
        	toCell.setCellComment(fromCell.getCellComment());
        }
        
        CellType cType = fromCell.getCellType();
        
        // A formula cell whose target is not yet a formula gets its formula set from
        // fromCell.toString(), which for a formula cell yields the formula text. If the target
        // rejects it, the text is stored as a plain value instead. A second failure is only logged
        // as row@column.
        if(cType == CellType.FORMULA && toCell.getCellType() != CellType.FORMULA) {
	    	try {
	    		toCell.setCellFormula(fromCell.toString());
			} catch (Exception e) {
				try {
					toCell.setCellValue(fromCell.toString());
				} catch (Exception e2) {
					log.debug(fromCell.getRowIndex() + "@" + fromCell.getColumnIndex() +  ":dealWorkBook:"+e2);
				}
				
			}
        }else  {
        	// Non-formula cells, and formulas copied onto a target that is already a formula, take
        	// the source type before the value is written.
        	toCell.setCellType(cType);
        }
        switch (cType) {
            case STRING:
                toCell.setCellValue(fromCell.getRichStringCellValue());
                break;
            case NUMERIC:
                toCell.setCellValue(fromCell.getNumericCellValue());
                break;
            // The formula's cached result is copied as the target's cached result. A failure here is
            // logged at debug level and does not stop the copy.
            case FORMULA:
                try {
                	switch (fromCell.getCachedFormulaResultType()) {
                		case NUMERIC:
                			toCell.setCellValue(fromCell.getNumericCellValue());
                			break;
                		case STRING:
                			toCell.setCellValue(fromCell.getRichStringCellValue());
                			break;
                		case BOOLEAN:
                			toCell.setCellValue(fromCell.getBooleanCellValue());
                			break;
                		default:
                			break;
                	}
				} catch (Exception e) {
					log.debug(fromCell.getRowIndex() + "@" + fromCell.getColumnIndex() + ":dealWorkBook:"+e);
				}
            	
                break;
            case BOOLEAN:
                toCell.setCellValue(fromCell.getBooleanCellValue());
                break;
            case ERROR:
                toCell.setCellErrorValue(fromCell.getErrorCellValue());
                break;
            case BLANK:
            	toCell.setBlank();
                break;
            default:
            	 toCell.setCellValue(fromCell.getRichStringCellValue());
                break;
        }
    }
    
    /**
     * Cross-format twin of the method above. Cache hits are checked with get != null before
     * calling getCellStyleAt instead of passing a sentinel index, and the value is then copied by
     * copyCellValue.
     */
    public static void copyCellByIndex(XSSFWorkbook xwb, HSSFWorkbook hwb, XSSFCell fromCell, HSSFCell toCell, Map<Object, Short> styles) {
		String issmall = (String)ThreadCache.get("issmall", ()->ConfigServiceHelper.getStringParamNoModel("issmall"));
		HSSFCellStyle newstyle = null;
		if (!"1".equals(issmall)) {
			String key = getCellStyleKey(fromCell);
			if(styles.get(key) != null){
				newstyle = hwb.getCellStyleAt(styles.get(key));
			}
			if (newstyle == null) {
				newstyle = hwb.createCellStyle();
				copyCellStyle(xwb, hwb, fromCell.getCellStyle(), newstyle);
				styles.put(key, newstyle.getIndex());
			}
    	}else {
    	    if(styles.get(fromCell.getCellStyle().getIndex())!= null){
				newstyle = hwb.getCellStyleAt(styles.get(fromCell.getCellStyle().getIndex()));
			}
    		if (newstyle == null) {
                newstyle = hwb.createCellStyle();
                copyCellStyle(xwb, hwb, fromCell.getCellStyle(), newstyle);
                styles.put(fromCell.getCellStyle().getIndex(), newstyle.getIndex());
            }
    	}
        
    	toCell.setCellStyle(newstyle);
        
        //复制Cell注释
        if (fromCell.getCellComment() != null) {
        	toCell.setCellComment(fromCell.getCellComment());
        }

		copyCellValue(fromCell, toCell);
    }

    /**
     * Works like copyCellByIndex, with two differences. When issmall is "1", the key is the text
     * of the style's core and style XF records plus the background colour, so separate source
     * styles with identical XML still share one target style. When isCopyValue is false, only the
     * style and comment are copied.
     */
    public static void copyCell(XSSFWorkbook wb, XSSFCell fromCell, XSSFCell toCell, Map<Object,Short> styles, boolean isCopyValue){
    	
    	String issmall = (String)ThreadCache.get("issmall", ()->ConfigServiceHelper.getStringParamNoModel("issmall"));
    
    	XSSFCellStyle newstyle;
    	if (!"1".equals(issmall)) {
	    	
			String key = getCellStyleKey(fromCell);
			newstyle = wb.getCellStyleAt(styles.getOrDefault(key,Short.MIN_VALUE));
			if (newstyle == null) {
	            newstyle = wb.createCellStyle();
	    		copyCellStyle(fromCell.getCellStyle(), newstyle);
				styles.put(key, newstyle.getIndex());
			}
    	}else {
			XSSFColor backgroundColorColor = fromCell.getCellStyle().getFillBackgroundColorColor();
    		// The XF records alone do not include the background ARGB, so it is added to keep
    		// styles that differ only in background colour apart.
    		String key = fromCell.getCellStyle().getCoreXf().toString() +fromCell.getCellStyle().getStyleXf().toString() +   (backgroundColorColor != null? backgroundColorColor.getARGBHex():"");
    		Short idx = styles.get(key);	
			newstyle = wb.getCellStyleAt(idx == null ? Short.MIN_VALUE : idx);
    	    if(newstyle == null) {
    	    	newstyle = wb.createCellStyle();
    	    	copyCellStyle(fromCell.getCellStyle(), newstyle);
				styles.put(key, newstyle.getIndex());
    	    }
    	}

    	toCell.setCellStyle(newstyle);
        
        
        //复制Cell注释
        if (fromCell.getCellComment() != null) {
        	toCell.setCellComment(fromCell.getCellComment());
        }
        if(isCopyValue) {
	        CellType cType = fromCell.getCellType();
	        // Here the formula comes from getCellFormula, so the later FORMULA case in the switch
	        // has nothing more to write.
	        if(cType == CellType.FORMULA && toCell.getCellType() != CellType.FORMULA) {
	            try {
	            	toCell.setCellFormula(fromCell.getCellFormula());
				} catch (Exception e) {
					try {
						toCell.setCellValue(fromCell.getCellFormula());
					} catch (Exception e2) {
						log.debug(fromCell.getRowIndex() + "@" + fromCell.getColumnIndex() + ":dealWorkBook:"+e2);
					}
					
				}
	        }else  {
	        	toCell.setCellType(cType);
	        }
	        switch (cType) {
	            case STRING:
	                toCell.setCellValue(fromCell.getRichStringCellValue());
	                break;
	            case NUMERIC:
	                toCell.setCellValue(fromCell.getNumericCellValue());
	                break;
	            case FORMULA:
	                break;
	            case BOOLEAN:
	                toCell.setCellValue(fromCell.getBooleanCellValue());
	                break;
	            case ERROR:
	                toCell.setCellErrorValue(fromCell.getErrorCellValue());
	                break;
	            case BLANK:
	            	toCell.setBlank();
	                break;
	            default:
	            	 toCell.setCellValue(fromCell.getRichStringCellValue());
	                break;
	        }
        }
    }

	/**
	 * Cross-format version of copyCell with the same two key modes, looked up with a null check.
	 * Values go through the shared copyCellValue.
	 */
	public static void copyCell(XSSFWorkbook xwb, HSSFWorkbook hwb, XSSFCell fromCell, HSSFCell toCell, Map<Object,Short> styles, boolean isCopyValue){
		String issmall = (String)ThreadCache.get("issmall", ()->ConfigServiceHelper.getStringParamNoModel("issmall"));
		HSSFCellStyle newstyle = null;
		if (!"1".equals(issmall)) {

			String key = getCellStyleKey(fromCell);
			Short value = styles.get(key);
			if(value!= null){
				newstyle = hwb.getCellStyleAt(value);

			}
			if (newstyle == null) {
				newstyle = hwb.createCellStyle();
				copyCellStyle(xwb, hwb, fromCell.getCellStyle(), newstyle);
				styles.put(key, newstyle.getIndex());
			}
		}else {
			XSSFColor backgroundColorColor = fromCell.getCellStyle().getFillBackgroundColorColor();
			String key = fromCell.getCellStyle().getCoreXf().toString() +fromCell.getCellStyle().getStyleXf().toString() +   (backgroundColorColor != null? backgroundColorColor.getARGBHex():"");
			Short idx = styles.get(key);
			if(idx != null) {
				newstyle = hwb.getCellStyleAt(idx);
			}
			if(newstyle == null) {
				newstyle = hwb.createCellStyle();
				copyCellStyle(xwb, hwb, fromCell.getCellStyle(), newstyle);
				styles.put(key, newstyle.getIndex());
			}
		}

		toCell.setCellStyle(newstyle);


		//复制Cell注释
		if (fromCell.getCellComment() != null) {
			toCell.setCellComment(fromCell.getCellComment());
		}
		if(isCopyValue) {
			copyCellValue(fromCell, toCell);
		}
	}

	/**
	 * Writes the source value into an HSSF cell. Strings are rebuilt as HSSFRichTextString from
	 * their plain text, so formatting runs inside the XSSF string are not carried over. Formulas
	 * use the same set-formula, then plain-text, then log fallback as the XSSF copy.
	 */
	private static void copyCellValue(XSSFCell fromCell, HSSFCell toCell) {
		CellType cType = fromCell.getCellType();
		if(cType == CellType.FORMULA && toCell.getCellType() != CellType.FORMULA) {
			try {
				toCell.setCellFormula(fromCell.getCellFormula());
			} catch (Exception e) {
				try {
					toCell.setCellValue(fromCell.getCellFormula());
				} catch (Exception e2) {
					log.debug(fromCell.getRowIndex() + "@" + fromCell.getColumnIndex() + ":dealWorkBook:"+e2);
				}

			}
		}else  {
			toCell.setCellType(cType);
		}
		switch (cType) {
			case STRING:
				toCell.setCellValue(new HSSFRichTextString(fromCell.getRichStringCellValue().getString()));
				break;
			case NUMERIC:
				toCell.setCellValue(fromCell.getNumericCellValue());
				break;
			case FORMULA:
				break;
			case BOOLEAN:
				toCell.setCellValue(fromCell.getBooleanCellValue());
				break;
			case ERROR:
				toCell.setCellErrorValue(fromCell.getErrorCellValue());
				break;
			case BLANK:
				toCell.setBlank();
				break;
			default:
				toCell.setCellValue(fromCell.getRichStringCellValue());
				break;
		}
	}


    /**
     * Full copy of style, comment and value.
     */
    public static void copyCell(XSSFWorkbook wb, XSSFCell fromCell, XSSFCell toCell, Map<Object,Short> styles){
        copyCell(wb,fromCell,toCell,styles,true);
    }

    /**
     * Full cross-format copy of style, comment and value.
     */
    public static void copyCell(XSSFWorkbook xwb, HSSFWorkbook hwb, XSSFCell fromCell, HSSFCell toCell, Map<Object,Short> styles){
        copyCell(xwb,hwb,fromCell,toCell,styles,true);
    }

    
    /**
     * Always keys the cache by source style index, whatever issmall holds, and never touches the
     * target's value or type.
     */
    public static void copyCellWithoutValue(XSSFWorkbook wb, XSSFCell fromCell, XSSFCell toCell, Map<Object,Short> styles){
  
    	XSSFCellStyle newstyle;
        newstyle = wb.getCellStyleAt(styles.getOrDefault(fromCell.getCellStyle().getIndex(),Short.MIN_VALUE));
        if (newstyle == null) {
            newstyle = wb.createCellStyle();
          
    		copyCellStyle(fromCell.getCellStyle(), newstyle);

    		styles.put(fromCell.getCellStyle().getIndex(), newstyle.getIndex());
        
        }
    	toCell.setCellStyle(newstyle);
        
        //复制Cell注释
        if (fromCell.getCellComment() != null) {
        	toCell.setCellComment(fromCell.getCellComment());
        }
        
    }
    /**
     * Classifies a number format by its first and last characters and returns the suffix that
     * dealforceValueFont appends as p2; p1 is always empty. Order matters: "0.00%" hits the
     * percent case first and gives "%". "#,##0.00" gives "_ ". A format starting with ¥ or ending
     * with $ gives "". A format ending in E+00 gives "E+00" only if it starts with neither 0 nor
     * #, so "0.00E+00" gets "_ ".
     */
    public static Pair<String,String> getCellDataFontAddr(String srcFormat){
    	if(srcFormat.startsWith("0") && srcFormat.endsWith(PROPROTION)) {
    		return Pair.onePair("", PROPROTION);
    	}else if(srcFormat.startsWith("#") || srcFormat.startsWith("0")) {
    		return Pair.onePair("", "_ ");
    	}else if(srcFormat.startsWith("¥") || srcFormat.endsWith("$")) { //¥0.00;¥-0.00 , ¥#,##0.00;[Red]¥-#,##0.00 , #,##0.00 $;-#,##0.00 $
    		return Pair.onePair("", "");
    	}else if(srcFormat.endsWith("E+00")) {
    		return Pair.onePair("", "E+00");
    	}
    	return Pair.onePair("", "");
    }
    
    /**
     * Rebuilds a trailing-dollar format with a new scale: the positive section's integer part, the
     * new scale and its suffix, as a positive;negative pair. "#,##0.00 $" with ".0" gives
     * "#,##0.0 $;-#,##0.0 $".
     */
    public static String getDollarFormat(String fmt, String newscaleStr) {
        String pos = fmt.split(";")[0];
        String num = pos.replaceFirst("^([#,0.]*).*$", "$1");
        String cyFormat = num.split("\\.")[0] + newscaleStr + pos.substring(num.length());
        return cyFormat + ";-" + cyFormat;
    }

    public static boolean isNeedUnitChange(Object formatter) {
    	if(formatter != null) {
	    	 String result = (String)  formatter;
	    	 if(StringUtils.isNumeric(result) 
	    			 || (((result.startsWith("_(") && result.endsWith("* \"-\"??_);_(@_)") && result.contains("#,##0"))
	    			       || result.startsWith("¥#,##0") || result.startsWith("$#,##0") || result.startsWith("#,##0")
	    			       || result.equals("0_);(0)") || result.equals("0_);[Red](0)") || result.equals("0;[Red]0") ))) {
	    		 return  true;
	    	 }
    	}
    	return false;
    }
    
    /**
     * Counts the '0' characters after the first dot, up to the first ';': "#,##0.00" gives 2,
     * "0.000%" gives 3, "#,##0.00;-#,##0.00" gives 2, and "0" gives 0 because there is no dot.
     * Only zeros count, so "0.##" also gives 0.
     */
    public static int getDataFormatStringScale(String fmt) {
    	try {
    		String[] fs = fmt.split("\\.");
    		if(fs.length <=1) {
    			return 0;
    		}else {
    			int scale = 0;
    			for(char c: fs[1].toCharArray()) {
    				if(';' == c) break;
    				if('0' == c) scale++;
    			}
    			return scale;
    		}
    	}catch(Exception e) {
    		log.debug(e.toString());
    	}
    	// Reached only when the split throws, for example on a null fmt; the scale then falls back
    	// to 2.
    	return 2;
    }
    
    /**
     * Rebuilds a number format with a new decimal part. It keeps the text before the first dot,
     * appends newscaleStr as given, then the suffix from getCellDataFontAddr. With newscaleStr
     * ".000", "#,##0.00" becomes "#,##0" + ".000" + "_ ", giving "#,##0.000_ ".
     */
    public static String dealforceValueFont(String fmt,String newscaleStr) {
    	
    	  //数字格式变化###.#  ###   #,###,,,    0,,,,
        Pair<String,String> addr = getCellDataFontAddr(fmt);
        String[] fs = fmt.split("\\.");
        // split gives at least one element for any text that contains more than dots, so the
        // fallback to fmt is taken only for inputs such as "." that split to nothing.
        String prex = fs.length> 0 ? fs[0] : fmt;
        String newformat = prex + newscaleStr + addr.p2;
		if (fmt.startsWith("¥")) { // ¥#,##0.00;[Red]¥-#,##0.00
			// substring(1) drops the first character of newformat, which is the ¥ for ¥ formats,
			// and the result is a positive;negative pair. "¥#,##0.00" with ".0" gives
			// "¥#,##0.0;¥-#,##0.0".
			String cyFormat = "¥" + newformat.substring(1) +";" + "¥-" + newformat.substring(1);
			newformat = cyFormat;
		} else if (fmt.endsWith("$")) { // #,##0.00 $;-#,##0.00 $
			newformat = getDollarFormat(fmt, newscaleStr);
		}
		 // General has no dot, so the general path would give "General" followed by newscaleStr.
		 // This branch replaces that with a plain 0 base, for example "0.00" for ".00".
		 if(fmt.startsWith("General")) {
	        	String cyFormat =  "0" + newscaleStr ;
	        	newformat = cyFormat;
	     }
    	return newformat;
    }
   
    
	/**
	 * Copies a row's height and its cells up to maxCol through copyCell, so issmall decides the
	 * style key. XSSF rows iterate cells in column order, so the first cell past maxCol ends the
	 * whole row. Blank cells whose style has no font are skipped and get no target cell.
	 */
	public static void copyRow(XSSFWorkbook wb, XSSFRow oldRow, XSSFRow toRow, int maxCol, Map<Object, Short> styles) {
	    if (oldRow == null) {
	        log.warn("copy sourcerow is null");
            return;
	    }

        //set height
        try{
            // A failed height copy is only logged, so the row still gets its cells.
            toRow.setHeight(oldRow.getHeight());
        }catch (Exception e){
            log.debug("copy row height fail");
        }


	    for (Iterator cellIt = oldRow.cellIterator(); cellIt.hasNext();) {
	        Object next = cellIt.next();
	        if (next == null) {
	            continue;
	        }
	        XSSFCell tmpCell = (XSSFCell) next;
	        if (tmpCell.getColumnIndex() > maxCol) {
				return;
			}
			if (tmpCell.getCellStyle()!= null) {
				if (tmpCell.getCellType() == CellType.BLANK && tmpCell.getCellStyle().getFont() == null) {
					continue;
				}
			}else {
				log.info("dd");
			}
	    
	        
	        
	        // The target cell takes the source column index, so column positions match even when
	        // source cells are sparse.
	        XSSFCell newCell = toRow.createCell(tmpCell.getColumnIndex());
	        copyCell(wb, tmpCell, newCell, styles);
	    }
	}

	/**
	 * Cross-format version of copyRow that sends each cell to the HSSF copyCell.
	 */
	public static void copyRow(XSSFWorkbook xwb, HSSFWorkbook hwb, XSSFRow oldRow, HSSFRow toRow, int maxCol, Map<Object, Short> styles) {
		if (oldRow == null) {
			log.warn("copy sourcerow is null");
			return;
		}

		//set height
		try{
			toRow.setHeight(oldRow.getHeight());
		}catch (Exception e){
			log.debug("copy row height fail");
		}


		for (Iterator cellIt = oldRow.cellIterator(); cellIt.hasNext();) {
			Object next = cellIt.next();
			if (next == null) {
				continue;
			}
			XSSFCell tmpCell = (XSSFCell) next;
			if (tmpCell.getColumnIndex() > maxCol) {
				return;
			}
			if (tmpCell.getCellStyle()!= null) {
				if (tmpCell.getCellType() == CellType.BLANK && tmpCell.getCellStyle().getFont() == null) {
					continue;
				}
			}else {
				log.info("dd");
			}



			HSSFCell newCell = toRow.createCell(tmpCell.getColumnIndex());
			copyCell(xwb, hwb, tmpCell, newCell, styles);
		}
	}
	
	
	
	
	
	/**
	 * Same walk as copyRow but through copyCellByIndex. It has no null or null-style guards and
	 * calls getCellStyle().getFont() directly.
	 */
	public static void copyRowByIndex(XSSFWorkbook wb, XSSFRow oldRow, XSSFRow toRow, int maxCol, Map<Object, Short> styles) {
	    if (oldRow == null) {
            log.debug("copy sourcerow is null");
            return;
        }
        //set height
        try{
            toRow.setHeight(oldRow.getHeight());
        }catch (Exception e){
            log.debug("copy row height fail");
        }
		for (Iterator cellIt = oldRow.cellIterator(); cellIt.hasNext();) {
			XSSFCell tmpCell = (XSSFCell) cellIt.next();
	        if (tmpCell.getColumnIndex() > maxCol) {
				return;
			}
			if(tmpCell.getCellType() == CellType.BLANK && tmpCell.getCellStyle().getFont() == null) {
				continue;
			}
	        
	        XSSFCell newCell = toRow.createCell(tmpCell.getColumnIndex());
	        copyCellByIndex(wb, tmpCell, newCell, styles);
	    }
	}

	/**
	 * Cross-format version of copyRowByIndex, sending each cell to the HSSF copyCellByIndex.
	 */
	public static void copyRowByIndex(XSSFWorkbook xwb, HSSFWorkbook hwb, XSSFRow oldRow, HSSFRow toRow, int maxCol, Map<Object, Short> styles) {
		if (oldRow == null) {
			log.warn("copy sourcerow is null");
			return;
		}
		//set height
		try{
			toRow.setHeight(oldRow.getHeight());
		}catch (Exception e){
			log.debug("copy row height fail");
		}
		for (Iterator cellIt = oldRow.cellIterator(); cellIt.hasNext();) {
			XSSFCell tmpCell = (XSSFCell) cellIt.next();
			if (tmpCell.getColumnIndex() > maxCol) {
				return;
			}
			if(tmpCell.getCellType() == CellType.BLANK && tmpCell.getCellStyle().getFont() == null) {
				continue;
			}

			HSSFCell newCell = toRow.createCell(tmpCell.getColumnIndex());
			copyCellByIndex(xwb, hwb, tmpCell, newCell, styles);
		}
	}
	/**
	 * <p>复制sheet，map只用来缓存styles</p>
	 * @param fromSheet
	 * @param toSheet
	 * @param sheetInfo 最大行列信息
	 * @param stylesByWB XSSFWorkbook操作时的styles，为空时按样式索引复制
	 */
	public static void copySheet(XSSFWorkbook wb, XSSFSheet fromSheet, XSSFSheet toSheet,SheetInfo sheetInfo, Map<Object, Short> stylesByWB) {
		
        // Merged regions are copied before any target row exists; addMergedRegionUnsafe does not
        // need the cells to be there.
        mergeSheetAllRegion(fromSheet, toSheet);
        
        //设置列宽
        int firstRowNum = fromSheet.getFirstRowNum();
        // getFirstRowNum is -1 on a sheet with no rows, which skips widths. Widths are set for
        // columns 0 through the first row's getLastCellNum inclusive. getLastCellNum is one past
        // the last cell, so a first row ending at column E (index 4) sets columns 0 to 5, and only
        // the first row decides this range.
        if (firstRowNum >= 0) {
            for (int i = 0; i <= fromSheet.getRow(firstRowNum).getLastCellNum(); i++) {
                toSheet.setColumnWidth(i, fromSheet.getColumnWidth(i));
            }
        }
        
        log.info("reportSize:"+ sheetInfo.getMaxRow() + "*" + sheetInfo.getMaxCol());
        
        // A null stylesByWB means a fresh map for this sheet and the by-index row copy. A supplied
        // map is shared with the caller, for example across sheets, and selects copyRow with its
        // issmall-driven keys.
        Map<Object, Short> styles;
        if (null == stylesByWB) {
            styles = new HashMap<Object, Short>(16);
        } else {
            styles = stylesByWB;
        }
        
        //冻结窗口
        if(fromSheet.getPaneInformation() != null) {
        	// The freeze pane copies the source's left column and top row split, taken from
        	// getPaneInformation.
        	toSheet.createFreezePane(
        			fromSheet.getPaneInformation().getVerticalSplitLeftColumn(), 
					fromSheet.getPaneInformation().getHorizontalSplitTopRow()); 
        }
        // All target rows are created in a first pass so the second pass can getRow them. Rows
        // past maxRow are still created here, but they stay empty.
        for (Iterator rowIt = fromSheet.rowIterator(); rowIt.hasNext(); ) {
            Object next = rowIt.next();
            if (next == null) {
                continue;
            }
            XSSFRow oldRow = (XSSFRow) next;
            toSheet.createRow(oldRow.getRowNum()); 
        }
       
        for (Iterator<Row> rowIt = fromSheet.rowIterator(); rowIt.hasNext();) {
        	Object next = rowIt.next();
            if (next == null) {
                continue;
            }
            XSSFRow oldRow = (XSSFRow) next;
            
            // Rows come in ascending order, so the first row past maxRow ends the copy for the
            // rest of the sheet.
            if (oldRow.getRowNum() > sheetInfo.getMaxRow()) {
            	return;
            }
            XSSFRow newRow = toSheet.getRow(oldRow.getRowNum());
            if(newRow == null) {
			   continue;
		    }
            
            if(stylesByWB == null) {
            	copyRowByIndex(wb, oldRow, newRow, sheetInfo.getMaxCol(), styles);
            }else{
            	  
          	    // Only the shared-map path catches errors. A row that throws is logged, and the
          	    // remaining rows are not copied, and the error is rethrown.
          	    try {
          	  	  copyRow(wb,oldRow, newRow, sheetInfo.getMaxCol(), styles);
  				} catch (Exception e) {
  					log.error(e);
  					throw e;
  				}  	  
            }
        }
	}
	
	/**
	 * <p>复制sheet，map只用来缓存styles</p>
	 * @param fromSheet
	 * @param toSheet
	 * @param sheetInfo 最大行列信息
	 * @param stylesByWB XSSFWorkbook操作时的styles，为空时按样式索引复制
	 */
	public static void copySheet(HSSFWorkbook hwb, XSSFWorkbook xwb, XSSFSheet fromSheet, HSSFSheet toSheet, SheetInfo sheetInfo, Map<Object, Short> stylesByWB) {

		// Same steps as the XSSF overload. Every style is converted into hwb through the
		// cross-format copyRow or copyRowByIndex.
		mergeSheetAllRegion(fromSheet, toSheet);

		//设置列宽
		int firstRowNum = fromSheet.getFirstRowNum();
		if (firstRowNum >= 0) {
			for (int i = 0; i <= fromSheet.getRow(firstRowNum).getLastCellNum(); i++) {
				toSheet.setColumnWidth(i, fromSheet.getColumnWidth(i));
			}
		}

		log.info("reportSize:"+ sheetInfo.getMaxRow() + "*" + sheetInfo.getMaxCol());

		Map<Object, Short> styles;
		if (null == stylesByWB) {
			styles = new HashMap<Object, Short>(16);
		} else {
			styles = stylesByWB;
		}

		//冻结窗口
		if(fromSheet.getPaneInformation() != null) {
			toSheet.createFreezePane(
					fromSheet.getPaneInformation().getVerticalSplitLeftColumn(),
					fromSheet.getPaneInformation().getHorizontalSplitTopRow());
		}
		for (Iterator rowIt = fromSheet.rowIterator(); rowIt.hasNext(); ) {
			Object next = rowIt.next();
			if (next == null) {
				continue;
			}
			XSSFRow oldRow = (XSSFRow) next;
			toSheet.createRow(oldRow.getRowNum());
		}

		for (Iterator<Row> rowIt = fromSheet.rowIterator(); rowIt.hasNext();) {
			Object next = rowIt.next();
			if (next == null) {
				continue;
			}
			XSSFRow oldRow = (XSSFRow) next;

			if (oldRow.getRowNum() > sheetInfo.getMaxRow()) {
				return;
			}
			HSSFRow newRow = toSheet.getRow(oldRow.getRowNum());
			if(newRow == null) {
				continue;
			}

			if(stylesByWB == null) {
				copyRowByIndex(xwb, hwb, oldRow, newRow, sheetInfo.getMaxCol(), styles);
			}else{

				try {
					copyRow(xwb, hwb, oldRow, newRow, sheetInfo.getMaxCol(), styles);
				} catch (Exception e) {
					log.error(e);
					throw e;
				}
			}
		}
	}
	
	
	/**
	 * Counts physical cells per row, not the last column index, so a row with cells only at A and
	 * Z counts as 2.
	 */
	public static int getMaxColumnCount(XSSFSheet sh) {
	    int maxColumnCount = 0;
	    for (Row row : sh) {
	        int currentColumnCount = row.getPhysicalNumberOfCells();
	        if (currentColumnCount > maxColumnCount) {
	            maxColumnCount = currentColumnCount;
	        }
	    }
	    return maxColumnCount;
	}
	
	/**
	 * Clears each protection flag and the password, then removes the protection element entirely.
	 * getSheetProtection returns null when the sheet has none, and that failure, like any other,
	 * is only logged.
	 */
	public static void unProtectSheet(XSSFSheet sheet) {
	   
	    try {
	    	CTSheetProtection protection = sheet.getCTWorksheet().getSheetProtection();
		    protection.setSheet(false);
		    protection.setSelectLockedCells(false);
		    protection.setSelectUnlockedCells(false);
		    protection.setFormatCells(false);
		    protection.setPassword(null);
		    sheet.getCTWorksheet().unsetSheetProtection();
		} catch (Exception e) {
			log.error(e);
		}

	}

	
}
