/*
 * Copies sheets from an XSSF workbook into streaming SXSSF sheets. Cell styles are either cloned
 * within XSSF or rebuilt as HSSF styles with palette colours. copySheet copies merged regions,
 * column widths and the freeze pane, then walks the rows in order. Each row goes through copyRow
 * or copyRowByIndex, which call one of the copyCell variants for each cell. Destination styles are
 * cached in a caller-supplied map, keyed according to the "issmall" setting, which ThreadCache
 * holds per thread. HSSF palette slots are also tracked per thread and workbook in ThreadCache.
 * The remaining helpers read or rewrite number-format strings and remove sheet protection.
 */
package kd.fi.bcm.formplugin.util;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.report.ReportMultiExportTask;
import kd.fi.bcm.formplugin.report.export.SheetInfo;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.fi.bcm.spread.domain.Cell;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.formula.FormulaParseException;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.helpers.RowShifter;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTSheetProtection;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTWorksheet;

public class POIUtilNew {

	/**
	 * Shared by every method here; failures are logged under the ReportMultiExportTask class
	 * rather than this one.
	 */
	protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ReportMultiExportTask.class);

	/**
	 * Percent sign, returned as the suffix by getCellDataFontAddr and tested by format checks.
	 */
	public static final String PROPROTION = "%";

	/**
	 * xssf --->xssf
	 */

	public static void copyCellStyle(XSSFCellStyle fromStyle, XSSFCellStyle toStyle) {
		// Both styles are XSSF, so POI's clone copies the whole style in one call.
		toStyle.cloneStyleFrom(fromStyle);
	}

	/**
	 * xssf --->hssf
	 */
	public static void copyCellStyle(XSSFWorkbook xwb, HSSFWorkbook hwb, XSSFCellStyle fromStyle,
			HSSFCellStyle toStyle) {
		// Delegates to transform, which copies the attributes one by one.
		transform(xwb, hwb, fromStyle, toStyle);
	}

	/**
	 * Copies plain attributes first and colours last. The font must already be set on styleNew
	 * before dealCellColor runs, because dealCellFontColor colours the font that styleNew points
	 * to through getFont(workbookNew). Run any earlier, it would colour whichever font the new
	 * style began with.
	 */
	public static void transform(XSSFWorkbook workbookOld, HSSFWorkbook workbookNew, XSSFCellStyle styleOld,
			HSSFCellStyle styleNew) {

		styleNew.setAlignment(styleOld.getAlignment());
		styleNew.setBorderBottom(styleOld.getBorderBottom());
		styleNew.setBorderLeft(styleOld.getBorderLeft());
		styleNew.setBorderRight(styleOld.getBorderRight());
		styleNew.setBorderTop(styleOld.getBorderTop());
		// Formats are matched by their format string, not by index, because the two workbooks
		// number their format tables separately.
		styleNew.setDataFormat(transform(workbookOld, workbookNew, styleOld.getDataFormat()));
		styleNew.setFillPattern(styleOld.getFillPattern());
		// Creates a new HSSF font on every call; fonts are never reused. Callers cache the
		// finished style, so each cached style key converts only once.
		styleNew.setFont(transform(workbookNew, styleOld.getFont()));
		styleNew.setHidden(styleOld.getHidden());
		styleNew.setIndention(styleOld.getIndention());
		styleNew.setLocked(styleOld.getLocked());
		styleNew.setVerticalAlignment(styleOld.getVerticalAlignment());
		styleNew.setWrapText(styleOld.getWrapText());
		dealCellColor(workbookNew, styleOld, styleNew);

	}

	/**
	 * Each step maps its XSSF colour to a palette index on its own through getColorIndex. They
	 * share only the per-thread palette counter, so their order decides which colour takes which
	 * slot.
	 */
	public static void dealCellColor(HSSFWorkbook workbookNew, XSSFCellStyle styleOld, HSSFCellStyle styleNew) {

		// 处理边框
		dealBorderColor(workbookNew, styleOld, styleNew);

		// 处理背景填充色
		dealFillBgdColor(workbookNew, styleOld, styleNew);

		// 处理前景填充色
		dealFillFgdColor(workbookNew, styleOld, styleNew);

		// 处理单元格字体
		dealCellFontColor(workbookNew, styleOld, styleNew);

	}

	/**
	 * A null colour and opaque black "FF000000" are both skipped, leaving the HSSF default border
	 * colour, so black borders take no palette slot. The ARGB hex is compared without regard to
	 * case.
	 */
	public static void dealBorderColor(HSSFWorkbook workbookNew, XSSFCellStyle styleOld, HSSFCellStyle styleNew) {
		String black = "FF000000";
		if (styleOld.getBottomBorderXSSFColor() != null
				&& !black.equalsIgnoreCase(styleOld.getBottomBorderXSSFColor().getARGBHex())) {
			// getRGB yields the colour without its alpha byte; getColorIndex reads only the first
			// three bytes.
			byte[] rgb = styleOld.getBottomBorderXSSFColor().getRGB();
			short colorIndex = getColorIndex(workbookNew, rgb);
			styleNew.setBottomBorderColor(colorIndex);
		}
		if (styleOld.getTopBorderXSSFColor() != null
				&& !black.equalsIgnoreCase(styleOld.getTopBorderXSSFColor().getARGBHex())) {
			byte[] rgb = styleOld.getTopBorderXSSFColor().getRGB();
			short colorIndex = getColorIndex(workbookNew, rgb);
			styleNew.setTopBorderColor(colorIndex);
		}
		if (styleOld.getLeftBorderXSSFColor() != null
				&& !black.equalsIgnoreCase(styleOld.getLeftBorderXSSFColor().getARGBHex())) {
			byte[] rgb = styleOld.getLeftBorderXSSFColor().getRGB();
			short colorIndex = getColorIndex(workbookNew, rgb);
			styleNew.setLeftBorderColor(colorIndex);
		}
		if (styleOld.getRightBorderXSSFColor() != null
				&& !black.equalsIgnoreCase(styleOld.getRightBorderXSSFColor().getARGBHex())) {
			byte[] rgb = styleOld.getRightBorderXSSFColor().getRGB();
			short colorIndex = getColorIndex(workbookNew, rgb);
			styleNew.setRightBorderColor(colorIndex);
		}
	}

	/**
	 * Unlike borders, black is not filtered here, so any background colour, black included, takes
	 * a palette slot.
	 */
	public static void dealFillBgdColor(HSSFWorkbook workbookNew, XSSFCellStyle styleOld, HSSFCellStyle styleNew) {
		if (styleOld.getFillBackgroundColorColor() != null) {
			byte[] rgb = styleOld.getFillBackgroundColorColor().getRGB();
			short colorIndex = getColorIndex(workbookNew, rgb);
			styleNew.setFillBackgroundColor(colorIndex);
		}
	}

	public static void dealFillFgdColor(HSSFWorkbook workbookNew, XSSFCellStyle styleOld, HSSFCellStyle styleNew) {
		if (styleOld.getFillForegroundXSSFColor() != null) {
			byte[] rgb = styleOld.getFillForegroundColorColor().getRGB();
			short colorIndex = getColorIndex(workbookNew, rgb);
			styleNew.setFillForegroundColor(colorIndex);
		}
	}

	/**
	 * Leaves the font colour unchanged when the source has no font or font colour, or when
	 * styleNew has no font in workbookNew.
	 */
	public static void dealCellFontColor(HSSFWorkbook workbookNew, XSSFCellStyle styleOld, HSSFCellStyle styleNew) {
		if (styleOld.getFont() == null || styleOld.getFont().getXSSFColor() == null || styleNew.getFont(workbookNew) == null) {
			return;
		}
		XSSFFont fontOld = styleOld.getFont();
		HSSFFont fontNew = styleNew.getFont(workbookNew);
		byte[] rgb = fontOld.getXSSFColor().getRGB();
		short colorIndex = getColorIndex(workbookNew, rgb);
		fontNew.setColor(colorIndex);
	}

	/**
	 * Returns the HSSF palette index for an RGB triple and stores it in the per-thread map. A
	 * colour seen before, for example red asked for a second time, returns its stored slot, say
	 * 10, straight from the map without advancing the counter.
	 */
	@SuppressWarnings("unchecked")
	private static short getColorIndex(HSSFWorkbook workbookNew, byte[] rgb) {
		// Arrays.toString gives a stable value-based key; the byte array itself would hash by
		// identity.
		String rgbKey = Arrays.toString(rgb);
		// Used only when no map is cached for this workbook; it then becomes the cached map.
		Map<String, Short> colorIndexMap = new HashMap<>();
		// Colours are cached per thread and workbook by their RGB bytes. For example, pure red has
		// the key "[-1, 0, 0]", so each distinct colour takes one palette slot.
		if (ThreadCache.exists("colorIndexMap") && ThreadCache.get("colorIndexWorkbook") == workbookNew) {
			// The map and the counter below live in the thread cache and are kept while the same
			// workbook is converted; a different workbook starts them afresh.
			colorIndexMap = (Map<String, Short>) ThreadCache.get("colorIndexMap");
		} else {
			ThreadCache.put("colorIndexMap", colorIndexMap);
			ThreadCache.put("colorIndexWorkbook", workbookNew);
			// Dropping the counter makes the next new colour start again at slot 10 for this
			// workbook.
			ThreadCache.remove("colorIndex");
		}

		if (colorIndexMap.get(rgbKey) != null) {
			return colorIndexMap.get(rgbKey);
		}
		HSSFPalette customPalette = workbookNew.getCustomPalette();
		// Slots are handed out from 10 upward, one per new colour: the first colour gets 10, the
		// next 11. The counter restarts for each new workbook, and once the palette is full the
		// closest palette colour is used.
		short colorIndex = 10;
		// The counter is advanced and stored before the slot is checked, so the advance stands
		// even when the slot turns out to be unavailable.
		if (ThreadCache.exists("colorIndex")) {
			colorIndex = (short) (((Short) ThreadCache.get("colorIndex")).shortValue() + 1);
			ThreadCache.put("colorIndex", colorIndex);
		} else {
			ThreadCache.put("colorIndex", colorIndex);
		}
		// A colour that falls back to the nearest palette colour is not stored in the map, so each
		// later request for it advances the counter and searches again.
		if (customPalette.getColor(colorIndex) == null) {
			return customPalette.findSimilarColor(rgb[0], rgb[1], rgb[2]).getIndex();
		}
		// Overwrites whatever colour the palette held at this slot, so the slot now shows this RGB
		// value.
		customPalette.setColorAtIndex(colorIndex, rgb[0], rgb[1], rgb[2]);
		colorIndexMap.put(rgbKey, colorIndex);
		return colorIndex;
	}

	/**
	 * xssf-->hssf
	 */
	public static short transform(XSSFWorkbook workbookOld, HSSFWorkbook workbookNew, short index) {
		DataFormat formatOld = workbookOld.createDataFormat();
		DataFormat formatNew = workbookNew.createDataFormat();
		return formatNew.getFormat(formatOld.getFormat(index));
	}

	/**
	 * xssf-->hssf
	 */
	public static HSSFFont transform(HSSFWorkbook workbookNew, XSSFFont fontOld) {
		// Font height is copied in twentieths of a point on both sides, so no scaling is needed.
		// Colour is left out here and is set later by dealCellFontColor.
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
	 * 复制所有合并区域
	 */
	public static void mergeSheetAllRegion(XSSFSheet fromSheet, SXSSFSheet toSheet) {
		int num = fromSheet.getNumMergedRegions();
		CellRangeAddress cellR = null;
		for (int i = 0; i < num; i++) {
			cellR = fromSheet.getMergedRegion(i);
			if (cellR.getNumberOfCells() >= 2) {
				toSheet.addMergedRegionUnsafe(cellR);
			}
		}
	}

	/**
	 * 复制所有合并区域
	 */
	public static void mergeSheetAllRegion(XSSFSheet fromSheet, HSSFSheet toSheet) {
		int num = fromSheet.getNumMergedRegions();
		CellRangeAddress cellR = null;
		for (int i = 0; i < num; i++) {
			cellR = fromSheet.getMergedRegion(i);
			if (cellR.getNumberOfCells() >= 2) {
				toSheet.addMergedRegionUnsafe(cellR);
			}
		}
	}

	/**
	 * Turns POI's argument check into a boolean: an invalid combination is logged and gives false
	 * instead of throwing.
	 */
	public static boolean validateRowShiftParameters(int firstShiftColumnIndex, int lastShiftColumnIndex, int step) {
		try {
			RowShifter.validateShiftParameters(firstShiftColumnIndex, lastShiftColumnIndex, step);
			return true;
		} catch (IllegalArgumentException e) {
			log.error(e);
			return false;
		}
	}

	/**
	 * Builds a string from the visible formatting, so cells with equal formatting share one
	 * destination style even when their source style indexes differ. Parts are joined with no
	 * separators; only borders carry letter tags. For example, a thin black top border and no
	 * other borders gives "t1FF000000b0l0r0". A missing colour or fill pattern adds nothing.
	 */
	public static String getCellStyleKey(XSSFCell cell) {
		XSSFCellStyle cellStyle = cell.getCellStyle();
		String dataFormatStr = cellStyle.getDataFormatString();
		XSSFColor backgroundColorColor = cellStyle.getFillBackgroundColorColor();
		String backgroundColorColorKey = backgroundColorColor != null ? backgroundColorColor.getARGBHex() : "";
		XSSFColor fillForegroundColor = cellStyle.getFillForegroundColorColor();
		String fillForegroundColorKey = fillForegroundColor != null ? fillForegroundColor.getARGBHex() : "";

		FillPatternType fillPattern = cellStyle.getFillPattern();
		// No fill pattern contributes an empty string, not a code.
		String fillcode = fillPattern == null ? "" : fillPattern.getCode() + "";
		short alignment = cellStyle.getAlignment().getCode();
		short verticalAlignment = cellStyle.getVerticalAlignment().getCode();

		short topcode = cellStyle.getBorderTop().getCode();
		short bottomcode = cellStyle.getBorderBottom().getCode();
		short leftcode = cellStyle.getBorderLeft().getCode();
		short rightcode = cellStyle.getBorderRight().getCode();
		short indention = cellStyle.getIndention();
		Boolean wrapText = cellStyle.getWrapText();
		String topBorderColor =
				cellStyle.getTopBorderXSSFColor() == null ? "" : cellStyle.getTopBorderXSSFColor().getARGBHex();
		String bottomBorderColor = cellStyle.getBottomBorderXSSFColor() == null ? ""
				: cellStyle.getBottomBorderXSSFColor().getARGBHex();
		String leftBorderColor =
				cellStyle.getLeftBorderXSSFColor() == null ? "" : cellStyle.getLeftBorderXSSFColor().getARGBHex();
		String rightBorderColor = cellStyle.getRightBorderXSSFColor() == null ? ""
				: cellStyle.getRightBorderXSSFColor().getARGBHex();

		String borderKey = "t" + topcode + topBorderColor + "b" + bottomcode + bottomBorderColor + "l" + leftcode + leftBorderColor + "r"
				+ rightcode + rightBorderColor;

		XSSFFont font = cellStyle.getFont();
		// Without a font, the key leaves out name, size, bold, italic, underline and font colour,
		// and begins with the fill colours.
		if (font != null) {
			String fontName = font.getFontName();
			short fontHeightInPoints = font.getFontHeightInPoints();
			short fontHeight = font.getFontHeight();
			boolean bold = font.getBold();
			String color = font.getXSSFColor() != null ? font.getXSSFColor().getARGBHex() : "";
			return fontName + fontHeightInPoints + bold + font.getItalic() + font.getUnderline() + fontHeight + color + fillForegroundColorKey + backgroundColorColorKey + fillcode
					+ alignment + verticalAlignment + borderKey + dataFormatStr + indention + wrapText;
		} else {
			return fillForegroundColorKey + backgroundColorColorKey + fillcode + alignment + verticalAlignment + borderKey + dataFormatStr + indention
					+ wrapText;
		}
	}

	/**
	 * Copies the style, comment and value of one cell. The "issmall" setting is read from config
	 * once per thread through ThreadCache. When it is not "1", styles are keyed by
	 * getCellStyleKey; when it is "1", they are keyed by the source style index, so the map holds
	 * both String and Short keys.
	 */
	public static void copyCellByIndex(XSSFWorkbook wb, XSSFCell fromCell, SXSSFCell toCell, Map<Object, Short> styles) {
		XSSFCellStyle newstyle;
		String issmall =
				(String) ThreadCache.get("issmall", () -> ConfigServiceHelper.getStringParamNoModel("issmall"));
		if (!"1".equals(issmall)) {
			String key = getCellStyleKey(fromCell);
			// On a cache miss the lookup uses -32768; when getCellStyleAt then gives null, a clone
			// of the source style is created and its index is cached under the key.
			newstyle = wb.getCellStyleAt(styles.getOrDefault(key, (short) -32768));
			if (newstyle == null) {
				newstyle = wb.createCellStyle();
				copyCellStyle(fromCell.getCellStyle(), newstyle);
				styles.put(key, newstyle.getIndex());
			}
		} else {
			newstyle = wb.getCellStyleAt(styles.getOrDefault(fromCell.getCellStyle().getIndex(), (short) -32768));
			if (newstyle == null) {
				newstyle = wb.createCellStyle();
				copyCellStyle(fromCell.getCellStyle(), newstyle);
				styles.put(fromCell.getCellStyle().getIndex(), newstyle.getIndex());// 缓存
			}
		}

		toCell.setCellStyle(newstyle);
		if (fromCell.getCellComment() != null) {
			toCell.setCellComment(fromCell.getCellComment());
		}
		CellType cType = fromCell.getCellType();
		// For XSSF, toString of a formula cell gives the formula text. If the formula cannot be
		// set, the text is written as a plain value instead; if that also fails, it is only logged
		// at debug level.
		if (cType == CellType.FORMULA && toCell.getCellType() != CellType.FORMULA) {
			try {
				toCell.setCellFormula(fromCell.toString());
			} catch (Exception e) {
				try {
					toCell.setCellValue(fromCell.toString());
				} catch (Exception e1) {
					log.debug(fromCell.getRowIndex() + "@" + fromCell.getColumnIndex() + ":dealWorkBook:" + e1);
				}
			}
		} else {
			// For non-formula types the target type is set first, so the value written below
			// matches it.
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
			try {
				// The cached result type chooses which getter to read, so the copy keeps the
				// source's last computed result. An error result or an unreadable one leaves
				// nothing written.
				switch (fromCell.getCachedFormulaResultType()) {
				case NUMERIC:
					toCell.setCellValue(fromCell.getNumericCellValue());
					break;
				case STRING:
					toCell.setCellValue(fromCell.getStringCellValue());
					break;
				case BOOLEAN:
					toCell.setCellValue(fromCell.getBooleanCellValue());
					break;
				default:
					break;
				}
			} catch (Exception e) {
				log.debug(fromCell.getRowIndex() + "@" + fromCell.getColumnIndex() + ":dealWorkBook:" + e);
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
	 * Like copyCellByIndex, but when "issmall" is "1" the key is built from the XF XML of the
	 * style and its parent, plus the background ARGB. Identical XF records under different indexes
	 * therefore share one style. When isCopyValue is false only the style and comment are copied.
	 */
	public static void copyCell(XSSFWorkbook wb, XSSFCell fromCell, SXSSFCell toCell, Map<Object, Short> styles,
			boolean isCopyValue) {
		XSSFCellStyle newstyle;

		String issmall =
				(String) ThreadCache.get("issmall", () -> ConfigServiceHelper.getStringParamNoModel("issmall"));
		if (!"1".equals(issmall)) {
			String key = getCellStyleKey(fromCell);
			newstyle = wb.getCellStyleAt(styles.getOrDefault(key, (short) -32768));
			if (newstyle == null) {
				newstyle = wb.createCellStyle();
				copyCellStyle(fromCell.getCellStyle(), newstyle);
				styles.put(key, newstyle.getIndex());
			}
		} else {
			XSSFColor backgroundColorColor = fromCell.getCellStyle().getFillBackgroundColorColor();
			String key = fromCell.getCellStyle().getCoreXf().toString() + fromCell.getCellStyle().getStyleXf().toString()
					+ (backgroundColorColor != null ? backgroundColorColor.getARGBHex() : "");
			Short idx = styles.get(key);
			newstyle = wb.getCellStyleAt(idx == null ? -32768 : idx);
			if (newstyle == null) {
				newstyle = wb.createCellStyle();
				copyCellStyle(fromCell.getCellStyle(), newstyle);
				styles.put(key, newstyle.getIndex());// 缓存
			}
		}

		toCell.setCellStyle(newstyle);
		if (fromCell.getCellComment() != null) {
			toCell.setCellComment(fromCell.getCellComment());
		}
		if (isCopyValue) {
			CellType cType = fromCell.getCellType();
			if (cType == CellType.FORMULA && toCell.getCellType() != CellType.FORMULA) {
				try {
					// getCellFormula supplies the formula text directly. The FORMULA case below
					// writes nothing, so no cached result is copied.
					toCell.setCellFormula(fromCell.getCellFormula());
				} catch (Exception e) {
					try {
						toCell.setCellValue(fromCell.getCellFormula());
					} catch (Exception e1) {
						log.debug(fromCell.getRowIndex() + "@" + fromCell.getColumnIndex() + ":dealWorkBook:" + e1);
					}
				}
			} else {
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
	 * Takes values from the SheetInfo domain cell at the same row and column rather than from the
	 * POI cell. The POI cell supplies only the style, comment, formula text and date formatting.
	 */
	public static void copyCell(XSSFWorkbook wb, XSSFCell fromCell, SXSSFCell toCell, Map<Object, Short> styles,
			boolean isCopyValue, SheetInfo sheetInfo) {
		XSSFCellStyle newstyle;
		String issmall =
				(String) ThreadCache.get("issmall", () -> ConfigServiceHelper.getStringParamNoModel("issmall"));
		if (!"1".equals(issmall)) {
			String key = getCellStyleKey(fromCell);
			newstyle = wb.getCellStyleAt(styles.getOrDefault(key, (short) -32768));
			if (newstyle == null) {
				newstyle = wb.createCellStyle();
				copyCellStyle(fromCell.getCellStyle(), newstyle);
				styles.put(key, newstyle.getIndex());
			}
		} else {
			XSSFColor backgroundColorColor = fromCell.getCellStyle().getFillBackgroundColorColor();
			String key = fromCell.getCellStyle().getCoreXf().toString() + fromCell.getCellStyle().getStyleXf().toString()
					+ (backgroundColorColor != null ? backgroundColorColor.getARGBHex() : "");
			Short idx = styles.get(key);
			newstyle = wb.getCellStyleAt(idx == null ? -32768 : idx);
			if (newstyle == null) {
				newstyle = wb.createCellStyle();
				copyCellStyle(fromCell.getCellStyle(), newstyle);
				styles.put(key, newstyle.getIndex());// 缓存
			}
		}
		toCell.setCellStyle(newstyle);
		if (fromCell.getCellComment() != null) {
			toCell.setCellComment(fromCell.getCellComment());
		}
		if (isCopyValue) {

			Cell cell = sheetInfo.getSheet().getCell(fromCell.getRowIndex(), fromCell.getColumnIndex());
			// Lower-casing with Locale.ENGLISH makes the check independent of the default locale.
			if (StringUtils.isNotEmpty(cell.getFormula())) {
				boolean isOnlyExcel = TempFormulaUtil.checkIsOnlyExcel(cell.getFormula().toLowerCase(Locale.ENGLISH));
				// 仅Excel可计算的公式或要求导出公式时，直接复制公式
				if (isOnlyExcel || sheetInfo.isExportFormula()) {

					// Only the formula is written; the return skips every value branch below.
					try {
						toCell.setCellFormula(fromCell.getCellFormula());
					} catch (Exception e) {
						log.debug(fromCell.getRowIndex() + "@" + fromCell.getColumnIndex() + ":dealWorkBook:" + e);
					}
					return;
				}
			}
			Object value = cell.getValue();

			try {
				// If the source cell is date-formatted, the Date is written as is; otherwise it is
				// written as text in the cell's format string. If that fails, the default format
				// is tried, and then the raw Date.
				if (value instanceof Date) {
					try {
						if (DateUtil.isCellDateFormatted(fromCell)) {
							toCell.setCellValue((Date) value);
						} else {
							String format = DateTimeUtils.format((Date) value, fromCell.getCellStyle().getDataFormatString());
							toCell.setCellValue(format);
						}
					} catch (Exception e) {
						try {
							String format = DateTimeUtils.format((Date) value);
							toCell.setCellValue(format);
						} catch (Exception e1) {
							toCell.setCellValue((Date) value);
						}
					}
				} else if (value instanceof Double) {
					toCell.setCellValue((Double) value);
				} else if (value instanceof String) {
					boolean isCellDataVaL = false;
					try {
						// A failed date-format check counts as not a date.
						isCellDataVaL = DateUtil.isCellDateFormatted(fromCell);
					} catch (Exception ignored) {
					}
					boolean isOADate = DateTimeUtils.isOADate(String.valueOf(value));// 纯数字的OA日期
					// A string containing "T" and "Z" is treated as a date only when the source
					// cell is date-formatted; a numeric OA date string converts regardless.
					boolean isTZDate = ((String) value).contains("T") && ((String) value).contains("Z") && isCellDataVaL; // 以T和Z保存的日期字符串
					if (isOADate || isTZDate) {
						try {
							toCell.setCellValue(DateTimeUtils.parseStrDateTryAll((String) value));
						} catch (Exception e1) {
							toCell.setCellValue((String) value);
						}
					} else {
						// When the domain value equals the trimmed source text, the untrimmed
						// source text is kept: for a source of " abc " and a value of "abc", " abc
						// " is written.
						String fromCellStrVal = fromCell.toString();
						if (!value.equals(fromCellStrVal.trim())) {
							toCell.setCellValue((String) value); // 存在隐藏字符差异时使用value的值
						} else {
							toCell.setCellValue(fromCellStrVal);
						}
					}
				} else if (value instanceof Boolean) {
					toCell.setCellValue((Boolean) value);
				} else if (value instanceof Calendar) {
					toCell.setCellValue((Calendar) value);
				} else if (value instanceof LocalDate) {
					toCell.setCellValue((LocalDate) value);
				} else if (value instanceof LocalDateTime) {
					toCell.setCellValue((LocalDateTime) value);
				} else if (value instanceof RichTextString) {
					toCell.setCellValue((RichTextString) value);
				} else if (value instanceof Number) {
					toCell.setCellValue(((Number) value).doubleValue());
				} else {
					// A null value leaves the new cell untouched unless the source held a raw
					// value, in which case it is blanked.
					if (value == null) {
						// 原单元格rawvalue不为空时置为空白
						if (org.apache.commons.lang.StringUtils.isNotEmpty(fromCell.getRawValue())) {
							try {
								toCell.setBlank();
							} catch (Exception e) {
								log.error(e);
							}
						}
					}
				}
			} catch (FormulaParseException f) {
				log.error("FormulaParseException:" + toCell.getRowIndex() + '@' + toCell.getColumnIndex());
			}

		}
	}

	/**
	 * Styles are built in the HSSF workbook, so the map holds HSSF style indexes and must not be
	 * shared with the XSSF variants. A miss is found by a null index rather than by a sentinel.
	 */
	public static void copyCell(XSSFWorkbook xwb, HSSFWorkbook hwb, XSSFCell fromCell, SXSSFCell toCell,
			Map<Object, Short> styles, boolean isCopyValue) {
		HSSFCellStyle newstyle = null;
		String issmall =
				(String) ThreadCache.get("issmall", () -> ConfigServiceHelper.getStringParamNoModel("issmall"));
		if (!"1".equals(issmall)) {
			String key = getCellStyleKey(fromCell);
			Short value = styles.get(key);
			if (value != null) {
				newstyle = hwb.getCellStyleAt(value);
			}
			if (newstyle == null) {
				newstyle = hwb.createCellStyle();
				copyCellStyle(xwb, hwb, fromCell.getCellStyle(), newstyle);
				styles.put(key, newstyle.getIndex());
			}
		} else {
			XSSFColor backgroundColorColor = fromCell.getCellStyle().getFillBackgroundColorColor();
			String key = fromCell.getCellStyle().getCoreXf().toString() + fromCell.getCellStyle().getStyleXf().toString()
					+ (backgroundColorColor != null ? backgroundColorColor.getARGBHex() : "");
			Short idx = styles.get(key);
			if (idx != null) {
				newstyle = hwb.getCellStyleAt(idx);
			}
			if (newstyle == null) {
				newstyle = hwb.createCellStyle();
				copyCellStyle(xwb, hwb, fromCell.getCellStyle(), newstyle);
				styles.put(key, newstyle.getIndex());// 缓存
			}
		}
		toCell.setCellStyle(newstyle);
		if (fromCell.getCellComment() != null) {
			toCell.setCellComment(fromCell.getCellComment());
		}
		if (isCopyValue) {
			copyCellValue(fromCell, toCell);
		}
	}

	/**
	 * Copies the type and value as the other variants do, but a string is re-wrapped as an
	 * HSSFRichTextString of its plain text, so formatting runs are dropped. A formula gets no
	 * cached result.
	 */
	private static void copyCellValue(XSSFCell fromCell, SXSSFCell toCell) {
		CellType cType = fromCell.getCellType();
		if (cType == CellType.FORMULA && toCell.getCellType() != CellType.FORMULA) {
			try {
				toCell.setCellFormula(fromCell.getCellFormula());
			} catch (Exception e) {
				try {
					toCell.setCellValue(fromCell.getCellFormula());
				} catch (Exception e1) {
					log.debug(fromCell.getRowIndex() + "@" + fromCell.getColumnIndex() + ":dealWorkBook:" + e1);
				}
			}
		} else {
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
	 * Copies the value too (isCopyValue true).
	 */
	public static void copyCell(XSSFWorkbook wb, XSSFCell fromCell, SXSSFCell toCell, Map<Object, Short> styles) {
		copyCell(wb, fromCell, toCell, styles, true);
	}

	/**
	 * Copies the value too, from the SheetInfo domain sheet.
	 */
	public static void copyCell(XSSFWorkbook wb, XSSFCell fromCell, SXSSFCell toCell, Map<Object, Short> styles,
			SheetInfo sheetInfo) {
		copyCell(wb, fromCell, toCell, styles, true, sheetInfo);
	}

	/**
	 * Copies the value too, into the HSSF-styled copy.
	 */
	public static void copyCell(XSSFWorkbook xwb, HSSFWorkbook hwb, XSSFCell fromCell, SXSSFCell toCell,
			Map<Object, Short> styles) {
		copyCell(xwb, hwb, fromCell, toCell, styles, true);
	}

	/**
	 * Keys styles only by the source style index, whatever "issmall" says, and writes to an XSSF
	 * cell without touching its value.
	 */
	public static void copyCellWithoutValue(XSSFWorkbook wb, XSSFCell fromCell, XSSFCell toCell,
			Map<Object, Short> styles) {
		XSSFCellStyle newstyle = wb.getCellStyleAt(styles.getOrDefault(fromCell.getCellStyle().getIndex(), (short) -32768));
		if (newstyle == null) {
			newstyle = wb.createCellStyle();
			copyCellStyle(fromCell.getCellStyle(), newstyle);
			styles.put(fromCell.getCellStyle().getIndex(), newstyle.getIndex());// 缓存
		}
		toCell.setCellStyle(newstyle);
		if (fromCell.getCellComment() != null) {
			toCell.setCellComment(fromCell.getCellComment());
		}
	}

	/**
	 * desc:获取数据格式的前后缀
	 */
	public static Pair<String, String> getCellDataFontAddr(String srcFormat) {
		if (srcFormat.startsWith("0") && srcFormat.endsWith(PROPROTION)) {
			return Pair.onePair("", PROPROTION);
		}
		if (srcFormat.startsWith("#") || srcFormat.startsWith("0")) {
			return Pair.onePair("", "_ ");
		}
		if (srcFormat.startsWith("\u00a5") || srcFormat.endsWith("$")) {
			return Pair.onePair("", "");
		}
		// desc:处理00E+00
		if (srcFormat.endsWith("E+00")) {
			return Pair.onePair("", "E+00");
		}
		return Pair.onePair("", "");
	}

	/**
	 * 判断是否需要单位转换
	 */
	public static boolean isNeedUnitChange(Object formatter) {
		// A non-null formatter must be a String, or the cast fails. Digit-only strings, accounting
		// formats holding "#,##0", currency or grouped formats, and three fixed negative-number
		// formats return true. "#,##0.00" gives true; "0.00" gives false.
		if (formatter != null) {
			String result = (String) formatter;
			if (StringUtils.isNumeric(result)// 纯数字格式
					|| (result.startsWith("_(") && result.endsWith("* \"-\"??_);_(@_)") && result.contains("#,##0"))
					|| result.startsWith("\u00a5#,##0") || result.startsWith("$#,##0") || result.startsWith("#,##0")
					|| result.equals("0_);(0)") || result.equals("0_);[Red](0)") || result.equals("0;[Red]0")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 获取格式中的小数位数
	 */
	public static int getDataFormatStringScale(String fmt) {
		// Counts the '0' characters in the piece after the first '.', stopping at the first ';';
		// '#' is not counted. "#,##0.00;[Red]-#,##0.00" gives 2, "0.0#" gives 1 and "0" gives 0.
		// Any exception, such as a null format, returns 2.
		try {
			String[] fs = fmt.split("\\.");
			if (fs.length <= 1) {
				return 0;
			}
			int scale = 0;
			for (char c : fs[1].toCharArray()) {
				if (';' == c) {
					break;
				}
				if ('0' == c) {
					scale++;
				}
			}
			return scale;
		} catch (Exception e) {
			log.debug(e.toString());
			return 2;
		}

	}

	/**
	 * 主要是处理格式特殊化
	 */
	public static String dealforceValueFont(String fmt, String newscaleStr) {
		// Prefix and suffix come from POIUtil, not from this class's getCellDataFontAddr.
		Pair<String, String> addr = POIUtil.getCellDataFontAddr(fmt);
		String[] fs = fmt.split("\\.");
		// split drops trailing empty parts, so a format of "." gives an empty array and the whole
		// format is used as the prefix.
		String prex = fs.length > 0 ? fs[0] : fmt;
		String newformat = prex + newscaleStr + addr.p2;
		// For a yuan format, positive and negative sections are rebuilt around the text after the
		// first character. A "General" format overrides every earlier result with "0" followed by
		// newscaleStr.
		if (fmt.startsWith("\u00a5")) {
			newformat = "\u00a5" + newformat.substring(1) + ";" + "\u00a5-" + newformat.substring(1);
		} else if (fmt.endsWith("$")) {
			newformat = POIUtil.getDollarFormat(fmt, newscaleStr);
		}
		if (fmt.startsWith("General")) {
			newformat = "0" + newscaleStr;
		}
		return newformat;
	}

	/**
	 * The row iterator yields cells in ascending column order, so the first cell past maxCol ends
	 * the row and any later cells are skipped. Values come from the domain sheet only when
	 * SheetInfo has one.
	 */
	public static void copyRow(XSSFWorkbook wb, XSSFRow oldRow, SXSSFRow toRow, SheetInfo sheetInfo,
			Map<Object, Short> styles) {
		int maxCol = sheetInfo.getMaxCol();
		if (oldRow == null) {
			log.warn("copy sourcerow is null");
			return;
		}
		// A failed height copy is only logged; the cells are still copied.
		try {
			// 设置行高
			toRow.setHeight(oldRow.getHeight());
		} catch (Exception e) {
			log.debug("copy row height fail");
		}

		Iterator cellIt = oldRow.cellIterator();
		while (cellIt.hasNext()) {
			Object next = cellIt.next();
			if (next == null) {
				continue;
			}
			XSSFCell tmpCell = (XSSFCell) next;
			if (tmpCell.getColumnIndex() > maxCol) {
				return;
			}
			SXSSFCell newCell = toRow.createCell(tmpCell.getColumnIndex());
			if (sheetInfo.getSheet() != null) {
				copyCell(wb, tmpCell, newCell, styles, sheetInfo);
			} else {
				copyCell(wb, tmpCell, newCell, styles);
			}
		}
	}

	/**
	 * Like copyRow, but it also skips blank cells whose style has no font, and it always uses
	 * copyCellByIndex.
	 */
	public static void copyRowByIndex(XSSFWorkbook wb, XSSFRow oldRow, SXSSFRow toRow, int maxCol, Map<Object, Short> styles) {
		if (oldRow == null) {
			log.debug("copy sourcerow is null");
			return;
		}
		try {
			// 设置行高
			toRow.setHeight(oldRow.getHeight());
		} catch (Exception e) {
			log.debug("copy row height fail");
		}

		Iterator cellIt = oldRow.cellIterator();
		while (cellIt.hasNext()) {
			XSSFCell tmpCell = (XSSFCell) cellIt.next();
			if (tmpCell.getColumnIndex() > maxCol) {
				return;
			}
			if (tmpCell.getCellType() == CellType.BLANK && null == tmpCell.getCellStyle().getFont()) {
				continue;
			}
			SXSSFCell newCell = toRow.createCell(tmpCell.getColumnIndex());
			copyCellByIndex(wb, tmpCell, newCell, styles);
		}
	}

	/**
	 * 复制整个表数据
	 */
	public static void copySheet(XSSFWorkbook wb, XSSFSheet fromSheet, SXSSFSheet toSheet, SheetInfo sheetInfo,
			Map<Object, Short> stylesByWB) {
		// Merged regions are added before any row exists, and the widths of columns 0 through
		// maxCol, inclusive, are copied only when getFirstRowNum is not negative.
		mergeSheetAllRegion(fromSheet, toSheet);
		int firstRowNum = fromSheet.getFirstRowNum();

		if (firstRowNum >= 0) {
			// 按最大列复制列宽
			for (int i = 0; i <= sheetInfo.getMaxCol(); i++) {
				toSheet.setColumnWidth(i, fromSheet.getColumnWidth(i));
			}
		}
		log.info("reportSize:" + sheetInfo.getMaxRow() + '*' + sheetInfo.getMaxCol());

		// Without a shared map, each sheet gets its own style cache and rows go through
		// copyRowByIndex. With one, styles are reused across sheets and copyRow is used.
		Map<Object, Short> styles;
		if (stylesByWB == null) {
			styles = new HashMap<>(16);
		} else {
			styles = stylesByWB;
		}

		// 冻结行
		if (fromSheet.getPaneInformation() != null) {
			// The freeze pane is rebuilt from the source's split column and top row.
			toSheet.createFreezePane(fromSheet.getPaneInformation().getVerticalSplitLeftColumn(),
					fromSheet.getPaneInformation().getHorizontalSplitTopRow());
		}

		Iterator rowIt = fromSheet.rowIterator();
		while (rowIt.hasNext()) {
			Object next = rowIt.next();
			if (next == null) {
				continue;
			}
			XSSFRow oldRow = (XSSFRow) next;
			// Rows come in ascending order, so the first row past maxRow ends the copy.
			if (oldRow.getRowNum() > sheetInfo.getMaxRow()) {
				return;
			}
			SXSSFRow newRow = toSheet.createRow(oldRow.getRowNum());
			if (stylesByWB == null) {
				copyRowByIndex(wb, oldRow, newRow, sheetInfo.getMaxCol(), styles);
			} else {
				try {
					copyRow(wb, oldRow, newRow, sheetInfo, styles);
				} catch (Exception e) {
					// A failure in any row ends the whole sheet copy, and the error is rethrown.
					log.error(e);
					throw e;
				}
			}
		}
	}

	/**
	 * 取消工作表保护
	 */
	public static void unProtectSheet(SXSSFSheet sheet) {
		// Works on the XSSF sheet of the same name in the workbook behind the SXSSF one. When that
		// sheet has no protection element, the getter gives null and the resulting exception is
		// only logged.
		try {
			XSSFWorkbook xssfWorkbook = sheet.getWorkbook().getXSSFWorkbook();
			CTWorksheet ctWorksheet = xssfWorkbook.getSheet(sheet.getSheetName()).getCTWorksheet();
			CTSheetProtection protection = ctWorksheet.getSheetProtection();
			// 关闭保护
			protection.setSheet(false);
			// The flags are cleared and the password removed before the whole element is unset.
			protection.setSelectLockedCells(false);
			protection.setSelectUnlockedCells(false);

			protection.setFormatCells(false);

			protection.setPassword(null);
			ctWorksheet.unsetSheetProtection();
		} catch (Exception e) {
			log.error(e);
		}

	}

}
