/*
 * Backs a dialog that hands out an Excel mapping template for one of three mapping kinds ("org",
 * "template" or "formula") and reads filled-in copies of it back into the calling form. The kind
 * arrives as a custom parameter and is kept in the page cache. There it picks the file name, sheet
 * name and header columns, both when the template is built and when an upload is checked. Upload
 * and remove events keep a serialized list of temp-file URLs in the page cache. OK reads the
 * workbook behind each URL, checks its sheet name and header captions, turns each data row into a
 * map keyed by field key, then returns the kind and the serialized rows to the parent and closes.
 */
package kd.fi.bcm.formplugin.regularreport;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.integration.JqChkTypeEnum;
import kd.fi.bcm.common.enums.integration.JqReportTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.report.ReportDataSelectScheme;
import kd.fi.bcm.formplugin.report.util.ReportDataSchemeUtil;
import kd.fi.bcm.formplugin.util.ImportAndExportUtil;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFDataValidationConstraint;
import org.apache.poi.xssf.usermodel.XSSFDataValidationHelper;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class RegSchemeImportMappingPlugin extends AbstractBaseFormPlugin implements UploadListener {

	private static final WatchLogger logger = BcmLogFactory.getWatchLogInstance(RegSchemeImportMappingPlugin.class);
	/**
	 * Control keys and page-cache keys. TYPE is both the name of the custom parameter and its
	 * page-cache key, and URLS holds the serialized upload list.
	 */
	private static final String ATTACHMENT_PANEL_AP = "attachmentpanelap";
	private static final String DOWNLOAD_TEMPLATE = "downloadtemplate";
	private static final String BTN_OK = "btnok";
	private static final String URLS = "urls";
	private static final String TYPE = "type";

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		// Cached here because downloadTemplate and okClick read the type only from the page cache.
		// Each of their switches needs it set before either button is clicked.
		String type = (String) this.getView().getFormShowParameter().getCustomParam(TYPE);
		this.getPageCache().put(TYPE, type);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The panel's upload and remove events keep the cached URL list in step with the attached
		// files.
		final AttachmentPanel attach = this.getControl(ATTACHMENT_PANEL_AP);
		attach.addUploadListener(this);
		this.addClickListeners(DOWNLOAD_TEMPLATE, BTN_OK);
	}

	@Override
	public void afterUpload(UploadEvent evt) {
		// Each event entry is a map whose "url" key holds the temp-file URL. The list is
		// deserialized, changed and written back, because the cached copy is not changed in place.
		// Uploading the same URL twice stores it twice.
		final List<String> urls = getUrls();
		for (Object urlObj : evt.getUrls()) {
			String url = (String) ((Map<?, ?>) urlObj).get("url");
			urls.add(url);
		}
		cacheUrls(urls);
	}

	@Override
	public void afterRemove(UploadEvent evt) {
		final List<String> urls = getUrls();
		for (Object urlObj : evt.getUrls()) {
			String url = (String) ((Map<?, ?>) urlObj).get("url");
			// List.remove(Object) drops only the first equal entry, and a URL that is not in the
			// list leaves it unchanged.
			urls.remove(url);
		}
		cacheUrls(urls);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Button) evt.getSource()).getKey();
		switch (key) {
		case DOWNLOAD_TEMPLATE:
			downloadTemplate();
			break;
		case BTN_OK:
			okClick();
			break;
		default:
			break;
		}
	}

	/**
	 * Returns a new empty list when nothing is cached, otherwise the deserialized cached list.
	 * Callers change the returned list and must pass it to cacheUrls for the change to persist.
	 */
	public List<String> getUrls() {
		if (StringUtils.isEmpty(this.getPageCache().get(URLS))) {
			return new ArrayList<>(16);
		}
		return (List<String>) deSerializedBytes(this.getPageCache().get(URLS));
	}

	/**
	 * Replaces the whole cached list with the serialized form of the given one.
	 */
	public void cacheUrls(List<String> urls) {
		this.getPageCache().put(URLS, toByteSerialized(urls));
	}

	private void downloadTemplate() {
		String type = this.getPageCache().get(TYPE);
		String fileName = getFileName(type);
		String sheetName = getSheetName(type);
		List<Pair<String, String>> header = getExcelHeader(type);

		try {
			XSSFWorkbook workbook = new XSSFWorkbook();
			XSSFSheet sheet = workbook.createSheet(sheetName);

			// Row 0 holds the captions (p2 of each pair), which okClick compares exactly. Width
			// 6000 is in POI's 1/256-character units, about 23 characters per column.
			Row headerRow = sheet.createRow(0);
			for (int i = 0; i < header.size(); i++) {
				Cell cell = headerRow.createCell(i);
				cell.setCellValue(header.get(i).p2);
				// 列宽
				sheet.setColumnWidth(i, 6000);
			}

			//报表类型码下拉选项
			String[] reportTypes = Arrays.stream(JqReportTypeEnum.values())
					.map(item -> item.getCode() + " | " + item.getName())
					.toArray(String[]::new);
			//报表数据下拉选项
			long modelId = (long) this.getView().getFormShowParameter().getCustomParam("modelId");
			// The report-data choices are the locale captions of the scheme's export combo items.
			// The modelId custom parameter is cast to long, so the caller must pass it. The
			// report-type choices are built as "code | name", which okClick splits back into the
			// name.
			ReportDataSelectScheme reportScheme = ReportDataSchemeUtil.getReportDataSelectScheme(new SchemeContext(modelId), "2");
			String[] orgReportDataNames = reportScheme
					.getExportComboItems()
					.stream()
					.map(item -> item.getCaption().getLocaleValue())
					.toArray(String[]::new);
			//久其公式类型下拉选项
			String[] chkTypes = Arrays.stream(JqChkTypeEnum.values())
					.map(JqChkTypeEnum::getName)
					.toArray(String[]::new);

			// A column gets a dropdown only when its field key (p1) matches. For "org", column 3
			// (srcreporttype) gets the "code | name" entries and column 4 the report-data
			// captions. For "template" no key matches, so no dropdown is added.
			for (int i = 0; i < header.size(); i++) {
				switch (header.get(i).p1) {
				case "srcreporttype":
					setCellValidation(sheet, i, reportTypes);
					break;
				case "reportdatatype":
					setCellValidation(sheet, i, orgReportDataNames);
					break;
				case "jqchktype":
					setCellValidation(sheet, i, chkTypes);
					break;
				default:
					break;
				}
			}

			// The download starts only when writeFile returns a non-empty URL.
			String url = ImportAndExportUtil.writeFile(workbook, fileName);
			if (StringUtils.isNotEmpty(url)) {
				downloadFile(url, "", "");
			}

		} catch (IOException e) {
			logger.error(e);
			throw new KDBizException(e,new ErrorCode("",""));
		}

	}

	private void okClick() {
		List<String> urls = getUrls();
		// Stops with a tip when nothing has been uploaded or every upload was removed.
		if (urls.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("请先上传导入数据。", "RegSchemeImportMappingPlugin_16", "fi-bcm-formplugin"));
			return;
		}

		String type = this.getPageCache().get(TYPE);
		String sheetName = getSheetName(type);
		List<Pair<String, String>> header = getExcelHeader(type);
		// key:code, value: name
		Map<String, String> orgTypeCodeNames = Arrays.stream(JqReportTypeEnum.values())
				.collect(Collectors.toMap(item -> String.valueOf(item.getCode()), JqReportTypeEnum::getName, (existing, replacement) -> existing));
		// Collected across all uploaded files. Any duplicate code keeps the first name mapped to
		// it.
		List<Map<String, String>> datas = new ArrayList<>(16);
		TempFileCacheDownloadable fileCache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
		for (String url : urls) {
			// The URL query must carry configKey and id, which locate the file in the temp-file
			// cache. A malformed URL escapes okClick as a RuntimeException, because this call sits
			// outside the try.
			Map<String, String> urlParams = getUrlParams(url);
			TempFileCacheDownloadable.Content content = fileCache.get(urlParams.get("configKey"), urlParams.get("id"));
			try (InputStream stream = content.getInputStream()) {
				if (stream != null) {
					try (XSSFWorkbook workbook = new XSSFWorkbook(stream)) {
						// The sheet name must equal getSheetName for the same type, otherwise a
						// format error is raised.
						XSSFSheet sheet = workbook.getSheet(sheetName);
						if (sheet == null) {
							throw new KDBizException(
									ResManager.loadKDString("导入模板格式错误，请检查导入模板：1、工作表名称是正确；2、列名称及顺序是否匹配。", "RegSchemeImportMappingPlugin_17", "fi-bcm-formplugin"));
						}
						//校验第一行内容不可改变
						Row headerRow = sheet.getRow(0);
						// Captions are compared by position only for the configured columns, so
						// extra columns to the right are ignored. A non-text header cell makes
						// getStringCellValue throw, which ends in the generic file-format error
						// below.
						for (int i = 0; i < header.size(); i++) {
							if (headerRow == null || headerRow.getCell(i) == null || !header.get(i).p2.equals(headerRow.getCell(i).getStringCellValue())) {
								throw new KDBizException(
										ResManager.loadKDString("导入模板格式错误，请检查导入模板：1、工作表名称是正确；2、列名称及顺序是否匹配。", "RegSchemeImportMappingPlugin_17", "fi-bcm-formplugin"));
							}
						}

						int lastRowNumber = sheet.getLastRowNum();
						// Data runs from row 1 through getLastRowNum inclusive. Missing rows are
						// skipped, but a present row with empty cells still adds a map of empty
						// strings.
						for (int i = 1; i <= lastRowNumber; i++) {
							Row row = sheet.getRow(i);
							if (row != null) {
								Map<String, String> rowData = new HashMap<>(header.size());
								for (int j = 0; j < header.size(); j++) {
									String cellValue = row.getCell(j) == null ? "" : getValue(row.getCell(j), false);
									// The template code and the next column's version are joined
									// with "$%$", and the version is formatted with two decimals.
									// For example, "T01" and 1.5 give "T01$%$1.50". The break
									// means templateversion is never stored as its own key.
									if ("template".equals(header.get(j).p1)) {
										cellValue = cellValue + "$%$" + (row.getCell(j + 1) == null ? "" : getValue(row.getCell(j + 1), true));
										rowData.put(header.get(j).p1, cellValue);
										break;
									} else {
										if ("srcreporttype".equals(header.get(j).p1)) {
											// A one-character known code becomes its name, for
											// example "1" becomes that code's enum name. A
											// dropdown value "code | name" keeps the trimmed text
											// after the first "|". Any other text is kept as
											// typed.
											if (cellValue.length() == 1 && orgTypeCodeNames.containsKey(cellValue)) {
												cellValue = orgTypeCodeNames.get(cellValue);
											} else if (cellValue.contains("|")) {
												cellValue = cellValue.split("\\|")[1].trim();
											}
										}
										rowData.put(header.get(j).p1, cellValue);
									}
								}
								datas.add(rowData);
							}
						}
					}
				}
			} catch (KDBizException ex) {
				// A business error is shown as a notification and the method returns. Rows already
				// read from earlier files are dropped, and nothing goes to the parent.
				this.getView().showErrorNotification(ex.getMessage());
				return;
			} catch (Exception e) {
				// Any other failure is logged and rethrown as a generic file-format error.
				log.error(e);
				throw new KDBizException(ResManager.loadKDString("文件格式异常，请更换上传的文件后重试。", "RegSchemeImportMappingPlugin_18", "fi-bcm-formplugin"));
			}
		}

		// The parent receives the type and the byte-serialized list of row maps. The view closes
		// only after returnDataToParent.
		Map<String, Object> result = new HashMap<>(2);
		result.put("type", type);
		result.put("datas", toByteSerialized(datas));
		this.getView().returnDataToParent(result);
		this.getView().close();
	}

	/**
	 * An unknown type keeps the generic default file name.
	 */
	private String getFileName(String type) {
		String fileName = ResManager.loadKDString("报送方案映射导入模板", "RegSchemeImportMappingPlugin_1", "fi-bcm-formplugin");
		switch (type) {
		case "org":
			fileName = ResManager.loadKDString("组织映射导入模板", "RegSchemeImportMappingPlugin_2", "fi-bcm-formplugin");
			break;
		case "template":
			fileName = ResManager.loadKDString("报表映射导入模板", "RegSchemeImportMappingPlugin_3", "fi-bcm-formplugin");
			break;
		case "formula":
			fileName = ResManager.loadKDString("公式映射导入模板", "RegSchemeImportMappingPlugin_22", "fi-bcm-formplugin");
			break;
		default:
			break;
		}

		return fileName;
	}

	/**
	 * An unknown type keeps the generic default sheet name. okClick looks the uploaded sheet up by
	 * this same name.
	 */
	private String getSheetName(String type) {
		String sheetName = ResManager.loadKDString("映射数据", "RegSchemeImportMappingPlugin_4", "fi-bcm-formplugin");
		switch (type) {
		case "org":
			sheetName = ResManager.loadKDString("组织映射", "RegSchemeImportMappingPlugin_5", "fi-bcm-formplugin");
			break;
		case "template":
			sheetName = ResManager.loadKDString("报表映射", "RegSchemeImportMappingPlugin_6", "fi-bcm-formplugin");
			break;
		case "formula":
			sheetName = ResManager.loadKDString("公式映射", "RegSchemeImportMappingPlugin_23", "fi-bcm-formplugin");
			break;
		default:
			break;
		}

		return sheetName;
	}

	/**
	 * Each pair is a field key (p1) and a caption (p2), and list order is column order. For
	 * "template", "template" must come just before "templateversion", because okClick reads the
	 * version from column j + 1. An unknown type gives no columns, so every read row is an empty
	 * map.
	 */
	private List<Pair<String, String>> getExcelHeader(String type) {
		List<Pair<String, String>> header = new ArrayList<>(16);
		switch (type) {
		case "org":
			header.add(Pair.onePair("entitymember", ResManager.loadKDString("EPM组织编码", "RegSchemeImportMappingPlugin_7", "fi-bcm-formplugin")));
			header.add(Pair.onePair("srcmembnumber", ResManager.loadKDString("久其组织编码", "RegSchemeImportMappingPlugin_8", "fi-bcm-formplugin")));
			header.add(Pair.onePair("srcmembname", ResManager.loadKDString("久其组织名称", "RegSchemeImportMappingPlugin_9", "fi-bcm-formplugin")));
			header.add(Pair.onePair("srcreporttype", ResManager.loadKDString("报表类型码", "RegSchemeImportMappingPlugin_10", "fi-bcm-formplugin")));
			header.add(Pair.onePair("reportdatatype", ResManager.loadKDString("报表数据", "RegSchemeImportMappingPlugin_11", "fi-bcm-formplugin")));
			break;
		case "template":
			header.add(Pair.onePair("sheetname", ResManager.loadKDString("久其报表编码", "RegSchemeImportMappingPlugin_12", "fi-bcm-formplugin")));
			header.add(Pair.onePair("jqsheetname", ResManager.loadKDString("久其报表名称", "RegSchemeImportMappingPlugin_13", "fi-bcm-formplugin")));
			header.add(Pair.onePair("template", ResManager.loadKDString("合并模板编码", "RegSchemeImportMappingPlugin_14", "fi-bcm-formplugin")));
			header.add(Pair.onePair("templateversion", ResManager.loadKDString("合并模板版本号", "RegSchemeImportMappingPlugin_15", "fi-bcm-formplugin")));
			break;
		case "formula":
			header.add(Pair.onePair("checktemplate", ResManager.loadKDString("合并模板编码", "RegSchemeImportMappingPlugin_14", "fi-bcm-formplugin")));
			header.add(Pair.onePair("check", ResManager.loadKDString("合并勾稽关系编码", "RegSchemeImportMappingPlugin_19", "fi-bcm-formplugin")));
			header.add(Pair.onePair("jiuqi", ResManager.loadKDString("久其公式编码", "RegSchemeImportMappingPlugin_20", "fi-bcm-formplugin")));
			header.add(Pair.onePair("jqchktype", ResManager.loadKDString("久其公式类型", "RegSchemeImportMappingPlugin_21", "fi-bcm-formplugin")));

			break;
		default:
			break;
		}
		return header;
	}

	/**
	 * Splits the query on "&" and then "=", keeping values exactly as they appear without
	 * URL-decoding. A later duplicate name overwrites the earlier value.
	 */
	private Map<String, String> getUrlParams(String url) {
		try {
			URL response = new URL(url);
			String query = response.getQuery();
			String[] reqParams = query.split("&");
			Map<String, String> map = new HashMap<>(reqParams.length);
			for (String param : reqParams) {
				String[] p = param.split("=");
				map.put(p[0], p[1]);
			}
			return map;
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Turns a cell into text. A formula cell yields its formula text, not its computed value.
	 * Blank and error cells, and any exception, yield "".
	 */
	private String getValue(Cell cell, boolean isVersion) {
		try {
			if (cell == null) {
				return "";
			}
			if (cell.getCellType() == CellType.STRING) {
				return cell.getStringCellValue();
			} else if (cell.getCellType() == CellType.NUMERIC) {
				// Version numbers are forced to two decimals with HALF_UP, so 1 becomes "1.00" and
				// 2.345 becomes "2.35". Other numbers drop trailing zeros in plain notation, so
				// 1001.0 becomes "1001" and 1.50 becomes "1.5".
				if (isVersion) {
					return BigDecimal.valueOf(cell.getNumericCellValue()).setScale(2, RoundingMode.HALF_UP).toString();
				}
				return BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
			} else if (cell.getCellType() == CellType.FORMULA) {
				return String.valueOf(cell.getCellFormula());
			} else if (cell.getCellType() == CellType.BOOLEAN) {
				return String.valueOf(cell.getBooleanCellValue());
			} else {
				return "";
			}
		} catch (Exception ex) {
			return "";
		}
	}

	/**
	 * Adds an explicit-list constraint to one column over rows 1 to 10000, the first 10000 data
	 * rows below the header. The error box is enabled, so Excel rejects typed values outside the
	 * list.
	 */
	private void setCellValidation(XSSFSheet sheet, int columnIndex, String[] options) {
		XSSFDataValidationHelper dataValidationHelper = new XSSFDataValidationHelper(sheet);
		XSSFDataValidationConstraint dataValidationConstraint = (XSSFDataValidationConstraint) dataValidationHelper.createExplicitListConstraint(options);
		CellRangeAddressList addressList = new CellRangeAddressList(1, 10000, columnIndex, columnIndex);
		XSSFDataValidation validation = (XSSFDataValidation) dataValidationHelper.createValidation(dataValidationConstraint, addressList);
		validation.setSuppressDropDownArrow(true);
		validation.setShowErrorBox(true);
		sheet.addValidationData(validation);
	}

}
