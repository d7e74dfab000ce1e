/*
 * Maintains a list of mappings from bracketed cell marks to collection-unit numbers for the report
 * scheme given by the schemeId param. The list is shown in an entry grid and kept as JSON in the
 * mappingjson field. On load, the list comes from the scheme's note, and the scheme's saved
 * mapping attachments are bound to the panel. Uploading a workbook rebuilds the list by pairing it
 * cell by cell with the workbook at cellIdUrl. Removing an attachment clears the list and records
 * the removed uid in page cache. OK writes the JSON to the note, stores new uploads, deletes the
 * recorded uids and closes.
 */
package kd.fi.bcm.formplugin.regularreport;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * 报表方案 采集单元编号编码映射关系维护
 */
public class RegSchemeCellNumberMappingPlugin extends AbstractBaseFormPlugin implements UploadListener {
	private static final String BTN_OK = "btnok";

	private static final String DOWNLOAD_TEMPLATE = "downloadtemplate";

	private static final String ENTRY_ENTITY = "entryentity";

	private static final String ATTACHMENT_PANEL_AP = "attachmentpanelap";

	/**
	 * 报表表样编码
	 */
	private static final String REPORT_NUMBER = "reportnumber";

	/**
	 * 单元格标识，格式为以"["开头、以"]"结尾的文本
	 */
	private static final String CELL_ID = "cellid";

	/**
	 * 采集单元编号
	 */
	private static final String CELL_NUMBER = "cellnumber";

	/**
	 * 采集单元编号编码映射关系json串
	 */
	private static final String MAPPING_JSON = "mappingjson";

	/**
	 * 缓存已删除附件的uid
	 */
	private static final String CACHE_NUMBERS = "cache_numbers";

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// The schemeId custom param must be passed as a Long, because it is cast and unboxed here.
		// A value of 0 or less leaves the form empty.
		long schemeId = (Long) this.getView().getFormShowParameter().getCustomParam("schemeId");
		if (schemeId <= 0) {
			return;
		}
		DynamicObject scheme = QueryServiceHelper.queryOne("bcm_regrscheme", "note",
				new QFBuilder("id", "=", schemeId).toArray());
		if (scheme == null) {
			return;
		}
		String noteJson = scheme.getString("note");
		// mappingjson takes the note even when the note is empty, so OK writes back the same value
		// unless an upload or a removal changed it.
		this.getModel().setValue(MAPPING_JSON, noteJson);
		if (StringUtils.isNotEmpty(noteJson)) {
			// The note is read as a JSON array of objects keyed reportnumber, cellid and
			// cellnumber, which is the shape afterUpload writes.
			List<Map<String, String>> cellIdNumberList = JSON.parseObject(noteJson,
					new TypeReference<List<Map<String, String>>>() {
					});
			this.fillBillList(cellIdNumberList);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		long schemeId = (Long) this.getView().getFormShowParameter().getCustomParam("schemeId");
		if (schemeId > 0) {

			// Attachments are read under bcm_regr_numbermapping, the same entity that OK uploads
			// to and removes from, so files saved with OK reappear when the form is reopened.
			List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(
					"bcm_regr_numbermapping", schemeId, ATTACHMENT_PANEL_AP);
			AttachmentPanel attach = this.getControl(ATTACHMENT_PANEL_AP);
			attach.bindData(attachments);
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(BTN_OK, DOWNLOAD_TEMPLATE);
		AttachmentPanel attach = (AttachmentPanel) this.getControl(ATTACHMENT_PANEL_AP);
		// This makes the form receive afterUpload and afterRemove from the panel.
		attach.addUploadListener(this);

	}

	@Override
	public void afterUpload(UploadEvent evt) {
		if (evt.getUrls().length == 0) {
			return;
		}
		// cellIdUrl names a file-service workbook whose cells hold the bracketed marks. The
		// uploaded workbook supplies the numbers at the same positions.
		String cellIdUrl = (String) this.getView().getFormShowParameter().getCustomParam("cellIdUrl");
		@SuppressWarnings("unchecked")
		Map<String, Object> urlObject = (Map<String, Object>) evt.getUrls()[0];
		String cellNumberUrl = (String) urlObject.get("url");
		// The upload url points into the temp file cache, and its configKey and id query values
		// locate the uploaded content.
		Map<String, String> urlParams = this.getUrlParams(cellNumberUrl);

		TempFileCacheDownloadable fileCache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory()
				.getTempFileCache();
		TempFileCacheDownloadable.Content content = fileCache.get(urlParams.get("configKey"), urlParams.get("id"));

		FileService fileService = FileServiceFactory.getAttachmentFileService();

		List<Map<String, String>> cellIdNumberList = new ArrayList<>(16);
		try (InputStream idStream = fileService.getInputStream(cellIdUrl);
				InputStream numberStream = content.getInputStream();
				Workbook idWorkbook = WorkbookFactory.create(idStream);
				Workbook numberWorkbook = WorkbookFactory.create(numberStream);) {

			// Sheets are paired by index, and rows and cells by position, so the uploaded workbook
			// must follow the id workbook's layout. For example, if id sheet 0 is named " BS01 "
			// with "[A1]" in B3, and uploaded sheet 0 has "C001" in B3, the entry is reportnumber
			// "BS01", cellid "[A1]", cellnumber "C001".
			int sheetCount = idWorkbook.getNumberOfSheets();
			for (int si = 0; si < sheetCount; si++) {
				Sheet idSheet = idWorkbook.getSheetAt(si);
				if (idSheet == null) {
					continue;
				}

				// A sheet or row missing from the uploaded workbook does not drop the mark. The
				// mark is kept with an empty number.
				Sheet numberSheet = numberWorkbook.getNumberOfSheets() > si ? numberWorkbook.getSheetAt(si) : null;
				String reportNumber = idSheet.getSheetName().trim();

				int startRowNum = idSheet.getFirstRowNum();
				int endRowNum = idSheet.getLastRowNum();
				for (int ri = startRowNum; ri <= endRowNum; ri++) {
					Row idRow = idSheet.getRow(ri);
					Row numberRow = numberSheet != null ? numberSheet.getRow(ri) : null;
					if (idRow == null) {
						continue;
					}
					// getLastCellNum is one past the last cell, hence the strict bound.
					for (int ci = idRow.getFirstCellNum(); ci < idRow.getLastCellNum(); ci++) {
						Cell idCell = idRow.getCell(ci);
						// Only string cells whose trimmed text starts with "[" and ends with "]"
						// become entries. A number cell that is not a string also yields an empty
						// number.
						if (idCell == null || idCell.getCellType() != CellType.STRING) {
							continue;
						}
						String cellId = idCell.getStringCellValue().trim();

						if (StringUtils.isEmpty(cellId) || !cellId.startsWith("[") || !cellId.endsWith("]")) {
							continue;
						}
						String cellNumber = "";
						if (numberRow != null) {
							Cell numberCell = numberRow.getCell(ci);
							if (numberCell != null && numberCell.getCellType() == CellType.STRING) {
								cellNumber = numberCell.getStringCellValue().trim();
							}
						}
						Map<String, String> mapping = new HashMap<>(4);
						mapping.put(REPORT_NUMBER, reportNumber);
						mapping.put(CELL_ID, cellId);
						mapping.put(CELL_NUMBER, cellNumber);
						cellIdNumberList.add(mapping);
					}
				}
			}

		} catch (Exception ex) {
			this.log.error(ex);
			throw new KDBizException(
					ResManager.loadKDString("文件格式异常，请更换上传的文件后重试。", "RegSchemeImportMappingPlugin_18", "fi-bcm-formplugin", new Object[0]));
		}

		// The new list replaces all earlier mappings, both in the grid and in the JSON.
		this.fillBillList(cellIdNumberList);

		this.getModel().setValue(MAPPING_JSON, JSON.toJSONString(cellIdNumberList));
	}

	/**
	 * Splits the query on "&" and each pair at its first "=", so values may themselves contain
	 * "=". Pairs without "=" are dropped, and values are not URL-decoded. For example,
	 * "?configKey=k&id=5" gives {configKey=k, id=5}. A malformed url is rethrown as a
	 * RuntimeException.
	 */
	private Map<String, String> getUrlParams(String url) {
		try {
			URL theURL = new URL(url);
			String queryStr = theURL.getQuery();

			String[] reqParams = queryStr.split("&");
			Map<String, String> map = new HashMap<>(reqParams.length);
			for (String param : reqParams) {
				String[] p = param.split("=", 2);
				if (p.length >= 2) {
					map.put(p[0], p[1]);
				}
			}
			return map;
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void afterRemove(UploadEvent evt) {
		// Removing any attachment clears every mapping, because the list comes from a single
		// uploaded workbook.
		this.getModel().deleteEntryData(ENTRY_ENTITY);
		this.getModel().setValue(MAPPING_JSON, JSON.toJSONString(new ArrayList<Map<String, String>>(0)));

		Set<String> numbers = new HashSet<>(evt.getUrls().length);

		// Uids build up across removals in a serialized set in page cache. They are deleted from
		// storage only when OK is clicked.
		String numberStr = this.getPageCache().get(CACHE_NUMBERS);
		if (StringUtils.isNotEmpty(numberStr)) {
			numbers.addAll((Collection<? extends String>) deSerializedBytes(numberStr));
		}
		Arrays.stream(evt.getUrls()).forEach(url -> {
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) url;
			numbers.add(String.valueOf(map.get("uid")));
		});

		this.getPageCache().put(CACHE_NUMBERS, toByteSerialized(numbers));

	}

	/**
	 * 按采集单元编号编码映射关系集合重新填充分录
	 *
	 * @param cellIdNumberList 采集单元编号编码映射关系集合
	 */
	private void fillBillList(List<Map<String, String>> cellIdNumberList) {
		// The grid is cleared first, so a null or empty list leaves it empty. Rows are created in
		// bulk and then filled by index in list order.
		this.getModel().deleteEntryData(ENTRY_ENTITY);

		if (cellIdNumberList == null || cellIdNumberList.isEmpty()) {
			return;
		}
		this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, cellIdNumberList.size());
		for (int i = 0; i < cellIdNumberList.size(); i++) {
			this.getModel().setValue(REPORT_NUMBER, cellIdNumberList.get(i).get(REPORT_NUMBER), i);
			this.getModel().setValue(CELL_ID, cellIdNumberList.get(i).get(CELL_ID), i);
			this.getModel().setValue(CELL_NUMBER, cellIdNumberList.get(i).get(CELL_NUMBER), i);
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);

		// Both buttons need a positive schemeId. Otherwise click does nothing and the form stays
		// open.
		long schemeId = (Long) this.getView().getFormShowParameter().getCustomParam("schemeId");
		if (schemeId <= 0) {
			return;
		}
		List<Map<String, Object>> attachments = null;
		String key = ((Button) evt.getSource()).getKey();
		switch (key) {
		case BTN_OK:
			String json = (String) this.getModel().getValue(MAPPING_JSON);
			DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId,
					"bcm_regrscheme");
			scheme.set("note", json);
			SaveServiceHelper.save(new DynamicObject[] { scheme });

			AttachmentPanel attach = this.getControl(ATTACHMENT_PANEL_AP);
			attachments = attach.getAttachmentData();
			if (attachments != null) {
				List<Map<String, Object>> newAttachments = new ArrayList<>(attachments.size());
				for (Map<String, Object> attachment : attachments) {
					String tempUrl = String.valueOf(attachment.get("url"));
					// Attachments already saved on the scheme carry no temp cache key and are kept
					// as they are.
					if (!tempUrl.contains("configKey=")) {
						continue;
					}
					String name = String.valueOf(attachment.get("name"));
					// Each temp url is replaced by the file service url returned here before the
					// new attachments are bound to the scheme.
					String url = AttachmentServiceHelper.saveTempToFileService(tempUrl, "bcm",
							"bcm_regr_numbermapping", schemeId, name);
					attachment.put("url", url);
					newAttachments.add(attachment);
				}
				if (!newAttachments.isEmpty()) {
					AttachmentServiceHelper.upload("bcm_regr_numbermapping", schemeId,
							ATTACHMENT_PANEL_AP, newAttachments);
				}
			}

			// Recorded removals are applied after the new uploads. Closing without OK leaves
			// removed attachments in place.
			String numberStr = this.getPageCache().get(CACHE_NUMBERS);
			if (StringUtils.isNotEmpty(numberStr)) {
				Set<String> numbers = (Set<String>) deSerializedBytes(numberStr);
				numbers.forEach(number -> {
					AttachmentServiceHelper.remove("bcm_regr_numbermapping", schemeId, number);
				});
			}

			this.getView().returnDataToParent(true);
			this.getView().close();
			break;
		case DOWNLOAD_TEMPLATE:
			// The template is taken from the bcm_regrscheme attachments, not from the mapping
			// entity. Only the first one is downloaded, and nothing happens when there is none.
			attachments = AttachmentServiceHelper.getAttachments("bcm_regrscheme", schemeId,
					ATTACHMENT_PANEL_AP);
			if (attachments != null && !attachments.isEmpty()) {
				String url = String.valueOf(attachments.get(0).get("url"));
				this.downloadFile(url, "", "");
			}
			break;
		default:
			break;
		}
	}

}
