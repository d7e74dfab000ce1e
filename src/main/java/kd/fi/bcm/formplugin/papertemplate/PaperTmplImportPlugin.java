/*
 * Imports paper templates from an uploaded JSON file on a form. Upload events store the file URL
 * and type in the page cache. The OK button then reads the file from the temp file cache and picks
 * the inner-trade or investment-elimination helper from the catalog's template type. It shows a
 * result summary, writes operation logs and closes the form. The change-number button opens a
 * modal where import numbers can be remapped, and the list it returns is cached under the template
 * list key. Removing the attachment clears the file URL, file type and that list, so a new file
 * never reuses old mappings.
 */
package kd.fi.bcm.formplugin.papertemplate;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.business.innertrade.model.IntrTemplate;
import kd.fi.bcm.business.innertrade.report.IntrTmplImportExportHelper;
import kd.fi.bcm.business.invest.helper.InvTmplImportExportHelper;
import kd.fi.bcm.business.invest.model.InvTemplate;
import kd.fi.bcm.business.papertemplate.PaperTemplateService;
import kd.fi.bcm.business.papertemplate.PaperTmplImportInfo;
import kd.fi.bcm.business.papertemplate.PaperTmplImportResult;
import kd.fi.bcm.business.papertemplate.PaperTmplImporter;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

import org.apache.commons.io.IOUtils;

public class PaperTmplImportPlugin extends AbstractBaseFormPlugin implements UploadListener {
	private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, PaperTmplImportPlugin.class);
	private static final String BTNOK = "btnok";
	private static final String CHANGENUM = "changenum";
	private static final String ATTACHMENTPANELAP = "attachmentpanelap";
	private static final String CACHEKEY_FILE_TYPE = "file_type";
	private static final String CACHEKEY_FILE_URL = "file_url";
	private static final String JSON_FILETYPE = "json";
	/**
	 * Page-cache key for a serialized list of maps with keys oldtmpnum, version and importnum. It
	 * is written by closedCallBack, sent to the number-setting form, read by the OK path and
	 * cleared by afterRemove.
	 */
	public static final String TMP_LIST_KEY="tmpList";
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(BTNOK,CHANGENUM);
		// Registering this plugin as upload listener is what makes afterUpload and afterRemove
		// fire, and those methods feed the cache that getImportDate reads.
		AttachmentPanel attach = (AttachmentPanel) this.getControl(ATTACHMENTPANELAP);
		attach.addUploadListener(this);
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Long modelId = LongUtil.toLong(this.getFormCustomParam("KEY_MODEL_ID"));
		Long catalog = LongUtil.toLong(this.getFormCustomParam("templatecatalog"));
		Long sceneid = LongUtil.toLong(this.getFormCustomParam("KEY_SCENARIO_ID"));
		// If any of the three ids is zero, the OK button is disabled and the method returns early,
		// so the model id is never cached for that form.
		if (modelId == 0 || catalog == 0 || sceneid == 0) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("导入参数有问题，请检查“体系”、“情景”和“模板分类”。",
							"PaperTmplImportPlugin_1", "fi-bcm-formplugin", new Object[0]));
			this.getView().setEnable(false, BTNOK);
			return;
		}
		this.getPageCache().put("KEY_MODEL_ID", modelId.toString());
		
		String templateType = (String)this.getFormCustomParam("templateType");
		// The change-number button is visible only when the caller passed the
		// investment-elimination type. The OK path instead derives the type from the catalog id.
		this.getView().setVisible(TemplateCatalogEnum.INVELIM.getTemplatetype().equals(templateType), CHANGENUM);
		
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// The source is cast to Button because click listeners are registered only for the two
		// button keys.
		String key = ((Button) evt.getSource()).getKey();
		if (BTNOK.equals(key)) {
			try {
				// Reading the file first means a missing upload or a non-JSON type fails before
				// the catalog check.
				String jsonString = getImportDate();
				Long catalog =LongUtil.toLong(this.getFormCustomParam("templatecatalog"));
				Long sceneid =LongUtil.toLong(this.getFormCustomParam("KEY_SCENARIO_ID"));
				String templateType = PaperTemplateService.getTemplateType(catalog.toString());
				if(StringUtils.isBlank(templateType)) {
					this.getView().showErrorNotification(ResManager.loadKDString("请选择具体的模板分类。", "PaperTmplImportPlugin_2", "fi-bcm-formplugin",
							new Object[0]));
					return;
				}
				Map<String, String> numberMap = new HashMap<>(16);
				String tmpListStr = this.getPageCache().get(TMP_LIST_KEY);
				if(StringUtils.isNotEmpty(tmpListStr)) {
					List<Map<String, String>> tmpList = (List<Map<String, String>>) ObjectSerialUtil.deSerializedBytes(tmpListStr);
					// Builds the remap lookup keyed as oldNumber_version. For example, {oldtmpnum:
					// A01, version: 2, importnum: B01} gives "A01_2" to "B01". On duplicate keys
					// the first entry wins, and with no cached list the map stays empty.
					numberMap = tmpList.stream()
							.collect(Collectors.toMap(k -> String.format("%s_%s",k.get("oldtmpnum"),k.get("version")),
								v->v.get("importnum"), (e1,e2)->e1));
				}
				// This default stays in place when the type is neither inner-trade nor
				// investment-elimination, which leads to an empty title and message.
				PaperTmplImportResult result =new PaperTmplImportResult();
				if(TemplateCatalogEnum.INNERTRADE.getTemplatetype().equals(templateType)) {
					result = IntrTmplImportExportHelper.importTmpls(getModelId(), sceneid, catalog, jsonString,numberMap);
				}else if(TemplateCatalogEnum.INVELIM.getTemplatetype().equals(templateType)) {
					result = InvTmplImportExportHelper.importTmpls(getModelId(), sceneid, catalog, jsonString,numberMap);
				}
				
				String title = "";
				StringBuilder message = new StringBuilder();
				// Title choice: both lists non-empty gives a partial-success title plus the
				// counts, only failures gives a failure title, only successes gives a full-success
				// title, and neither leaves the title empty.
				if(!CollectionUtils.isEmpty(result.getSuccessTmpls()) && !CollectionUtils.isEmpty(result.getFailTmpls())) {
					title =ResManager.loadKDString("部分模板导入成功。", "PaperTmplImportPlugin_3", "fi-bcm-formplugin", new Object[0]);
					message.append(String.format(ResManager.loadKDString("成功个数：%1$s 失败个数：%2$s。", "PaperTmplImportPlugin_4", "fi-bcm-formplugin", new Object[0]), result.getSuccessTmpls().size(),result.getFailTmpls().size()));
					message.append("\r\n");
					message.append("\r\n");
				}else if(!CollectionUtils.isEmpty(result.getFailTmpls())) {
					title =ResManager.loadKDString("模板导入失败。", "PaperTmplImportPlugin_5", "fi-bcm-formplugin", new Object[0]);
				}else if(!CollectionUtils.isEmpty(result.getSuccessTmpls())) {
					title =ResManager.loadKDString("全部模板导入成功。", "PaperTmplImportPlugin_6", "fi-bcm-formplugin", new Object[0]);
				}
				if(!CollectionUtils.isEmpty(result.getNeedUpdateTmpls())) {
					message.append(String.format(
							ResManager.loadKDString(
									"编码为“%s”的模板导入成功，但需要维护版本的生效日期，请点击版本化按钮进行维护。", "PaperTmplImportPlugin_7",
									"fi-bcm-formplugin", new Object[0]),
								String.join(",", result.getNeedUpdateTmpls().stream()
									.map(PaperTmplImportInfo::getNumber).collect(Collectors.toSet()))));
					message.append("\r\n");
				}
				
				if(!CollectionUtils.isEmpty(result.getFailTmpls())) {
					message.append(ResManager.loadKDString("导入失败的原因如下：", "PaperTmplImportPlugin_8", "fi-bcm-formplugin", new Object[0]));
					message.append("\r\n");
					for (PaperTmplImportInfo failTmpl : result.getFailTmpls()) {
						// One line per failure, for example "T01-V2：reason".
						message.append(String.format("%s-V%s：%s", failTmpl.getNumber(),failTmpl.getVersion(),failTmpl.getFailMsg()));
						message.append("\r\n");
					}
					
				}
				// Logging happens before the message is shown and the form closes, so the log is
				// written even though the view then goes away.
				writeImportLog(result);
				this.getView().showMessage(title, message.toString(),null);
				this.getView().close();
			} catch (KDBizException e) {
				throw e;
			} catch (Exception e) {
				log.error("invest template import error", e);
				throw new KDBizException(ResManager.loadKDString("导入失败。", "PaperTmplImportPlugin_9", "fi-bcm-formplugin", new Object[0]));
			}
		}else if(CHANGENUM.equals(key)) {
			FormShowParameter showParameter = new FormShowParameter();
			
			String tmpListStr  = getPageCache().get(TMP_LIST_KEY);
			// Reusing the cached list shows the user's earlier edits again. Otherwise a default
			// list is built from the file, where each import number equals its old number.
			if(StringUtils.isNotEmpty(tmpListStr)){
				showParameter.setCustomParam(TMP_LIST_KEY, tmpListStr);				
			}else {
				String jsonString = getImportDate();
				String templateType = (String)this.getFormCustomParam("templateType");
				showParameter.setCustomParam(TMP_LIST_KEY, ObjectSerialUtil.toByteSerialized(deSerializedTmpl(jsonString, templateType)));
			}
			showParameter.setFormId("bcm_invimpnumsetting");	
			showParameter.setCustomParam("KEY_MODEL_ID", getModelId());
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			// The action id CHANGENUM routes the modal's return value to closedCallBack.
			showParameter.setCloseCallBack(new CloseCallBack(this, CHANGENUM));
			this.getView().showForm(showParameter);
		}
	}

	/**
	 * Decodes the file text with PaperTmplImporter.FILE_CLASSES and maps each template to its
	 * number, version and a default import number. Any other type returns an empty list, and any
	 * failure becomes a format error.
	 */
	private List<Map<String, String>> deSerializedTmpl(String jsonString, String templateType) {
		List<Map<String, String>> tmpList = new ArrayList<>(16);
				try {
					if(TemplateCatalogEnum.INNERTRADE.getTemplatetype().equals(templateType)) {
					List<IntrTemplate> tmpls = (List<IntrTemplate>) ObjectSerialUtil.deSerializedBytes(jsonString, PaperTmplImporter.FILE_CLASSES);
					tmpList = tmpls.stream().map(e->{return MapInitHelper.ofMap("oldtmpnum",e.getNumber(),"version",e.getVersionNumber(),"importnum",e.getNumber());}).collect(Collectors.toList());
					}else if(TemplateCatalogEnum.INVELIM.getTemplatetype().equals(templateType)) {
						List<InvTemplate> tmpls = (List<InvTemplate>) ObjectSerialUtil.deSerializedBytes(jsonString, PaperTmplImporter.FILE_CLASSES);
						tmpList = tmpls.stream().map(e->{return MapInitHelper.ofMap("oldtmpnum",e.getNumber(),"version",e.getVersionNumber(),"importnum",e.getNumber());}).collect(Collectors.toList());
					}
				return tmpList;
				} catch (Exception e) {
					log.error("intr template import error.", e);
					throw new KDBizException(
							ResManager.loadKDString("文件格式不正确或已损坏，请检查。", "PaperTmplImportPlugin_10", "fi-bcm-formplugin", new Object[0]));
				}
	}
	
	/**
	 * Resolves the cached upload URL to its temp-file content. It checks that a file was uploaded,
	 * checks its type, parses the URL query into name/value pairs, and fetches the content by
	 * configKey and id.
	 */
	private String getImportDate() {
		TempFileCacheDownloadable fileCache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
		String fileUrl = this.getPageCache().get(CACHEKEY_FILE_URL);
		if (fileUrl == null) {
			throw new KDBizException(
					ResManager.loadKDString("请先上传导入数据。", "PaperTmplImportPlugin_11", "fi-bcm-formplugin", new Object[0]));
		}

		this.checkFileType();
		String[] reqParams = new String[0];
		try {
			// A malformed URL, or a URL with no query (getQuery returns null), is caught here and
			// reported as an import failure.
			reqParams = new URL(fileUrl).getQuery().split("&");
		} catch (Exception e) {
			throw new KDBizException(e,new ErrorCode("", ResManager.loadKDString("导入失败。", "PaperTmplImportPlugin_9", "fi-bcm-formplugin", new Object[0])));
		}
		Map<String, String> map = new HashMap<>(reqParams.length);
		// If a parameter name repeats, the later value replaces the earlier one. Values are used
		// without URL decoding.
		for (String param : reqParams) {
			String[] p = param.split("=");
			map.put(p[0], p[1]);
		}
		TempFileCacheDownloadable.Content content = fileCache.get(map.get("configKey"), map.get("id"));
		InputStream inputStream = content.getInputStream();
		try {
			return getStringFromInputStream(inputStream);
		} finally {
			// The stream is closed even when reading throws.
			IOUtils.closeQuietly(inputStream);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		String actionId = event.getActionId();
		if(CHANGENUM.equals(actionId)) {
			Object returnData = event.getReturnData();
			// A null return, such as the modal being closed without confirming, keeps any list
			// cached earlier.
			if(returnData!=null) {
				this.getPageCache().put(TMP_LIST_KEY, ObjectSerialUtil.toByteSerialized(returnData));
			}
		}
	}
	
	/**
	 * 写入成功与失败日志
	 * @param result
	 */
	private void writeImportLog(PaperTmplImportResult result) {
		// Writes at most one success entry and one failure entry, each listing number_name pairs
		// separated by spaces, for example "T01_Cash T02_Loans".
		if(!CollectionUtils.isEmpty(result.getSuccessTmpls())) {
		String successLog = result.getSuccessTmpls().stream().
				map(e -> String.format("%s_%s",e.getNumber(),e.getName()))
				.collect(Collectors.joining(" "));
			OperationLogUtil.writeOperationLog(OpItemEnum.IMPORT.getName(),
					successLog+" "+OpItemEnum.IMPORT.getName()+ResultStatusEnum.SUCCESS.getName(),
					this.getModelId(), "bcm_invtmplimport");
		}
		if(!CollectionUtils.isEmpty(result.getFailTmpls())) {
			String failLog = result.getFailTmpls().stream()
					.map(e ->  String.format("%s_%s",e.getNumber(),e.getName()))
					.collect(Collectors.joining(" "));
			OperationLogUtil.writeOperationLog(OpItemEnum.IMPORT.getName(),
					failLog+" "+OpItemEnum.IMPORT.getName()+ResultStatusEnum.FAIL.getName(),
					this.getModelId(), "bcm_invtmplimport");
		}
		
	}
	
	/**
	 * Reads the whole stream as UTF-8 text. An IOException is logged and turned into a business
	 * exception.
	 */
	private String getStringFromInputStream(InputStream inputStream) {
		StringWriter writer = new StringWriter();
		try {
			IOUtils.copy(inputStream, writer, StandardCharsets.UTF_8.name());
		} catch (IOException e) {
			log.error("invest template import io error", e);
			throw new KDBizException(
					ResManager.loadKDString("IO异常", "PaperTmplImportPlugin_12", "fi-bcm-formplugin", new Object[0]));
		}
		return writer.toString();
	}

	private void checkFileType() {
		String type = this.getPageCache().get(CACHEKEY_FILE_TYPE);
		// A missing type passes this check, and only a recorded type other than json is rejected.
		// The failure is logged before the exception is thrown.
		if (type != null && !"json".equals(type)) {
			this.writeLog(false);
			throw new KDBizException(ResManager.loadKDString("文件格式不正确或已损坏，请检查。", "PaperTmplImportPlugin_10", "fi-bcm-formplugin", new Object[0]));
		}
	}
	private void writeLog(boolean isSuccess) {
		// Writes a single import entry under bcm_templateimport with a success or failure status
		// filled into the localized text.
		OperationLogUtil.writeOperationLog(OpItemEnum.IMPORT.getName(),
				String.format(ResManager.loadKDString("权益抵销模板导入%s", "PaperTmplImportPlugin_13", "fi-bcm-formplugin", new Object[0]), isSuccess?ResultStatusEnum.SUCCESS.getName() : ResultStatusEnum.FAIL.getName()),
				this.getModelId(), "bcm_templateimport");
		}
	@Override
	public void afterUpload(UploadEvent evt) {
		// Each URL overwrites the cached values, so after a multi-file upload only the last file's
		// URL and type remain.
		for (Object url : evt.getUrls()) {
			this.getPageCache().put(CACHEKEY_FILE_URL, (String) ((Map) url).get("url"));
			this.getPageCache().put(CACHEKEY_FILE_TYPE, (String) ((Map) url).get("type"));
		}
	}

	@Override
	public void afterRemove(UploadEvent evt) {
		this.getPageCache().remove(CACHEKEY_FILE_URL);
		this.getPageCache().remove(CACHEKEY_FILE_TYPE);
		// The remap list is cleared along with the file, because its numbers came from the removed
		// file.
		this.getPageCache().remove(TMP_LIST_KEY);
	}
}
