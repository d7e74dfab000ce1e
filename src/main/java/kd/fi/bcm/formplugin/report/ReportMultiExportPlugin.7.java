package kd.fi.bcm.formplugin.report;

import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.lang.Lang;
import kd.bos.login.model.Language;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.perm.PermPackage;
import kd.fi.bcm.business.permission.perm.PermPackageList;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.LanguageUtil;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.integration.ExportFileRuleEnum;
import kd.fi.bcm.common.enums.integration.RpaIniFileEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;
import kd.fi.bcm.formplugin.report.util.ReportDataSchemeUtil;

public class ReportMultiExportPlugin extends AbstractBaseFormPlugin {


	protected String language = "";

	/**
	 * 根据权限获取组织
	 */
	private List<Long> getOrgListByPerm(List<Long> orgList) {

		// 系统管理员和模型管理员特殊处理
		if(isCurModelAdmin(getModelId())){
			return orgList;
		}

		List<Long> res = new ArrayList<>(16);

		// Any exception is only logged, so callers get an empty list, never a partial one, because
		// res is filled only at the end.
		try {
			DynamicObject tempScene = (DynamicObject)getModel().getValue("scenario");

			// Without a scenario there is no permission version to check, so the org entry is
			// cleared and nothing is returned.
			if(tempScene == null){

				EntryGrid reportEntryGrid = getView().getControl("orgentry");

				reportEntryGrid.getModel().deleteEntryData("orgentry");

				getView().showTipNotification(ResManager.loadKDString("请选择“情景”。", "ReportListPlugin_78", "fi-bcm-formplugin", new Object[0]));

				return res;
			}

			List<FYPeriodPair> fyPeriodPairsTemp = initAllFYPeriodPair();

			if (fyPeriodPairsTemp == null || fyPeriodPairsTemp.isEmpty()) {
				// Only this branch hides the loading mask; the other early returns leave it to the
				// caller.
				getView().hideLoading();
				EntryGrid reportEntryGrid = getView().getControl("orgentry");

				reportEntryGrid.getModel().deleteEntryData("orgentry");

				getView().showTipNotification(ResManager.loadKDString("没有有效财年期间范围。", "ReportMultiExportPlugin_17", "fi-bcm-formplugin", new Object[0]));
				return res;
			}

			// The permission lookup takes exactly one fiscal year and period, so more than one
			// pair clears the org entry instead of merging results.
			if(fyPeriodPairsTemp.size() >1 ){//暂时只允许单个年期间查询
				EntryGrid reportEntryGrid = getView().getControl("orgentry");

				reportEntryGrid.getModel().deleteEntryData("orgentry");

				getView().showTipNotification(ResManager.loadKDString("暂不支持跨期间导出。", "ReportMultiExportPlugin_45", "fi-bcm-formplugin", new Object[0]));
				return res;
			}

			FYPeriodPair fyPeriod = fyPeriodPairsTemp.get(0);

			PermPackageList orgPermByVersion = PermissionServiceImpl.getInstance(getModelId()).getOrgPermByVersion(tempScene.getLong("id"), fyPeriod.getFy().getLong("id"), fyPeriod.getPeriod().getLong("id"));

			Set<Long> idSet = new HashSet<>(16);
			if (orgPermByVersion != null && orgPermByVersion.getList() != null) {
				for (PermPackage permPackage : orgPermByVersion.getList()) {
					// Any other permission level, such as no access, adds none of its orgs.
					if (PermEnum.READWRITE != permPackage.getPerm() && PermEnum.READONLY != permPackage.getPerm()) {
						continue;
					}
					idSet.addAll(permPackage.getPermSet());
				}
			}

			Set<Long> idSetOri = new HashSet<>(16);
			idSetOri.addAll(orgList);
			// Keeps only the requested orgs that are also permitted, e.g. orgList {1,2,3} and
			// permitted {2,3,9} give {2,3}.
			idSetOri.retainAll(idSet);

			res.addAll(idSetOri);

		}
		catch (Exception e){
			log.error("getOrgListByPerm is error",e);
		}
		return res;
	}

	/**
	 * Unlike setCheckbox, this covers every report status and relies on setCheckbox to skip
	 * statuses with no matching "box_" field.
	 */
	private void setAllCheckbox(boolean value) {
		for (ReportStatusEnum reportStatusEnum : ReportStatusEnum.values()) {
			String number = reportStatusEnum.number();
			setCheckbox("box_" + number, value);
		}

	}

	private void setCheckbox(String key, boolean value) {
		DataEntityPropertyCollection properties = getModel().getDataEntityType().getProperties();
		IDataEntityProperty iDataEntityProperty = properties.get(key);
		// Keys missing from the entity are skipped, because setting an unknown property would
		// fail.
		if (iDataEntityProperty == null) {
			return;
		}
		getModel().setValue(key, value);
		getView().updateView(key);
	}

	/**
	 * Each style writes the default rule selections and joined rule strings to the page cache,
	 * where showFileSheetNameRuleView reads them back. Any other value leaves the cache and labels
	 * unchanged.
	 */
	private void setLabelName(String excelfiletype) {
		Label sheetclicklabel = this.getView().getControl("sheetclick");
		Label fileclicklabel = this.getView().getControl("fileclick");

		if ("0".equals(excelfiletype)) {
			List<String> sheetRuleNumbers = Lists.newArrayList("reportname");
			List<String> fileRuleNumbers = Lists.newArrayList("yearname", "periodname", "orgnumber");

			Map<String, String> caches = new HashMap<>(16);
			caches.put("fileruleselect", toByteSerialized(fileRuleNumbers));
			caches.put("sheetruleselect", toByteSerialized(sheetRuleNumbers));

			// File rule parts are joined with "_" and sheet rule parts with nothing, e.g. style
			// "0" gives filerule "yearname_periodname_orgnumber" and sheetrule "reportname".
			caches.put("filerule", String.join("_", fileRuleNumbers));
			caches.put("sheetrule", String.join("", sheetRuleNumbers));
			this.getPageCache().put(caches);

			String fileClick = ResManager.loadKDString("财年名称_期间名称_组织编码", "ReportMultiExportPlugin_0", "fi-bcm-formplugin", new Object[0]);
			String sheetClick = ResManager.loadKDString("报表名称", "ReportMultiExportPlugin_1", "fi-bcm-formplugin", new Object[0]);
			fileclicklabel.setText(fileClick);
			sheetclicklabel.setText(sheetClick);

			saveFileNameRule("filerule", false, "_", fileRuleNumbers,"",fileClick);
			saveFileNameRule("sheetrule", false, "", sheetRuleNumbers,"",sheetClick);
		}
		else if ("1".equals(excelfiletype)) {
			List<String> sheetRuleNumbers = Lists.newArrayList("orgnumber");
			List<String> fileRuleNumbers = Lists.newArrayList("yearname", "periodname", "reportname");

			Map<String, String> caches = new HashMap<>(16);
			caches.put("fileruleselect", toByteSerialized(fileRuleNumbers));
			caches.put("sheetruleselect", toByteSerialized(sheetRuleNumbers));

			caches.put("filerule", String.join("_", fileRuleNumbers));
			caches.put("sheetrule", String.join("", sheetRuleNumbers));
			this.getPageCache().put(caches);

			String fileClick = ResManager.loadKDString("财年名称_期间名称_报表名称", "ReportMultiExportPlugin_8", "fi-bcm-formplugin", new Object[0]);
			String sheetClick = ResManager.loadKDString("组织编码", "ReportMultiExportPlugin_9", "fi-bcm-formplugin", new Object[0]);
			fileclicklabel.setText(fileClick);
			sheetclicklabel.setText(sheetClick);

			saveFileNameRule("filerule", false, "_", fileRuleNumbers,"",fileClick);
			saveFileNameRule("sheetrule", false, "", sheetRuleNumbers,"",sheetClick);
		}
		else if ("2".equals(excelfiletype)) {
			List<String> sheetRuleNumbers = Lists.newArrayList("yearname", "periodname");
			List<String> fileRuleNumbers = Lists.newArrayList("orgnumber", "reportname");

			Map<String, String> caches = new HashMap<>(16);
			caches.put("fileruleselect", toByteSerialized(fileRuleNumbers));
			caches.put("sheetruleselect", toByteSerialized(sheetRuleNumbers));

			caches.put("filerule", String.join("_", fileRuleNumbers));
			// Joining with no separator gives "yearnameperiodname" here.
			caches.put("sheetrule", String.join("", sheetRuleNumbers));
			this.getPageCache().put(caches);

			String fileClick = ResManager.loadKDString("组织编码_报表名称", "ReportMultiExportPlugin_10", "fi-bcm-formplugin", new Object[0]);
			String sheetClick = ResManager.loadKDString("财年名称期间名称", "ReportMultiExportPlugin_11", "fi-bcm-formplugin", new Object[0]);
			fileclicklabel.setText(fileClick);
			sheetclicklabel.setText(sheetClick);

			saveFileNameRule("filerule", false, "_", fileRuleNumbers,"",fileClick);
			saveFileNameRule("sheetrule", false, "", sheetRuleNumbers,"",sheetClick);
		}else if("3".equals(excelfiletype)){
			List<String> sheetRuleNumbers = Lists.newArrayList("reportname");
			List<String> fileRuleNumbers = Lists.newArrayList(ExportFileRuleEnum.ORG_NAME.getCode(),ExportFileRuleEnum.REPORTDATATYPE.getCode());

			Map<String, String> caches = new HashMap<>(16);
			caches.put("fileruleselect", toByteSerialized(fileRuleNumbers));
			// Only style "3" stores a connector up front; for other styles "connectstr" holds
			// whatever an earlier write left, or nothing.
			caches.put("connectstr","_");

			caches.put("sheetruleselect", toByteSerialized(sheetRuleNumbers));

			caches.put("filerule", String.join("_", fileRuleNumbers));
			caches.put("sheetrule", String.join("", sheetRuleNumbers));
			this.getPageCache().put(caches);

			String fileClick = ResManager.loadKDString("组织名称_报表数据", "ReportMultiExportPlugin_41", "fi-bcm-formplugin", new Object[0]);
			String sheetClick = ResManager.loadKDString("报表名称", "ReportMultiExportPlugin_1", "fi-bcm-formplugin", new Object[0]);
			fileclicklabel.setText(fileClick);
			sheetclicklabel.setText(sheetClick);

			saveFileNameRule("filerule", false, "_", fileRuleNumbers,"",fileClick);
			saveFileNameRule("sheetrule", false, "", sheetRuleNumbers,"",sheetClick);
		}
	}



	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if ("bar_confirm".equals(key)) {

			getView().showLoading(new LocaleString(ResManager.loadKDString("导出中", "ReportMultiExportPlugin_7", "fi-bcm-formplugin", new Object[0])));
			// When the old export is enabled, this branch only shows and hides the loading mask.
			if (!ConfigServiceHelper.getBoolParam(getModelId(),"isExportV0"))// 未启用v0旧导出时才走新的导出
				initAndRefreshSpeadReport();

			getView().hideLoading();
		}
		else if ("filterdim".equals(key)) {

			// Only the first selected row is used, even when several rows are selected.
			int[] selectIndexs = ((EntryGrid)getView().getControl("reportentry")).getSelectRows();

			if(selectIndexs == null || selectIndexs.length == 0){
				return;
			}

			if(getModel().getEntryEntity("reportentry") == null || getModel().getEntryEntity("reportentry").size() == 0){
				return;
			}

			long tempId = getModel().getEntryEntity("reportentry").get(selectIndexs[0]).getLong("report_number.id");

			// An id of 0 means the row's template reference no longer resolves, so the filter form
			// is not opened.
			if(tempId == 0L){
				getView().showErrorNotification(ResManager.loadKDString("该模板已被删除。", "ReportMultiExportPlugin_53", "fi-bcm-formplugin", new Object[0]));
				return;
			}

			String filterdimdata = getModel().getEntryEntity("reportentry").get(selectIndexs[0]).getString("filterdimdata");

			FormShowParameter fp = new FormShowParameter();
			fp.setFormId("bcm_rptfilterdimsetting");
			fp.setCustomParam("KEY_MODEL_ID", getModelId());
			fp.setCustomParam("tempid", tempId);
			fp.setCustomParam("filterdimdata", filterdimdata);//报表关联集中维度
			fp.getOpenStyle().setShowType(ShowType.Modal);
			// The button key is the callback id, so the close handler can tell which form
			// returned.
			CloseCallBack closeCallBack = new CloseCallBack(this, key);
			fp.setCloseCallBack(closeCallBack);
			getView().showForm(fp);
		}
		else if ("filtercommdim".equals(key)) {
			// 记录报表数据过滤
			int[] selectIndexs = ((EntryGrid)getView().getControl("reportentry")).getSelectRows();

			if(selectIndexs == null || selectIndexs.length == 0){
				return;
			}

			long tempId = getModel().getEntryEntity("reportentry").get(selectIndexs[0]).getLong("report_number.id");

			if(tempId == 0L){
				getView().showErrorNotification(ResManager.loadKDString("该模板已被删除。", "ReportMultiExportPlugin_53", "fi-bcm-formplugin", new Object[0]));
				return;
			}

			String number = getModel().getEntryEntity("reportentry").get(selectIndexs[0]).getString("report_number.number");
			String name = getModel().getEntryEntity("reportentry").get(selectIndexs[0]).getString("report_number.name");

			FormShowParameter fp = new FormShowParameter();
			fp.setFormId("bcm_rptfiltercommdimset");
			fp.setCustomParam("KEY_MODEL_ID", getModelId());
			fp.setCustomParam("tempid", tempId);
			fp.setCustomParam("number", number);
			fp.setCustomParam("name", name);
			fp.setCustomParam("defaultCombo", getModel().getValue("reportdata"));
			// This call also refreshes the cached data scheme in the page cache.
			List<ComboItem> comboItems = getShortcutSelectItems();
			fp.setCustomParam("comboItems", SerializationUtils.toJsonString(comboItems));

			fp.getOpenStyle().setShowType(ShowType.Modal);
			CloseCallBack closeCallBack = new CloseCallBack(this, key);
			fp.setCloseCallBack(closeCallBack);
			getView().showForm(fp);
		}
		else {
			// 打开文件sheet表名规则页面
			showFileSheetNameRuleView(key);
		}

	}

	/**
	 * File and sheet rules reuse the same form with different cache keys; "iniclick" switches to a
	 * different form. Any other key opens the rule form with only the file style set.
	 */
	public void showFileSheetNameRuleView(String key) {
		FormShowParameter fp = new FormShowParameter();
		fp.setFormId("bcm_filesheetnamerule");
		fp.getOpenStyle().setShowType(ShowType.Modal);
		CloseCallBack closeCallBack = new CloseCallBack(this, key);
		fp.setCloseCallBack(closeCallBack);

		Map<String, Object> params = new HashMap<>(16);
		params.put("filestyle", getModel().getValue("excelfiletype"));//规则样式
		if(isFromWorkPaper()){//来自底稿
			params.put("isFromWorkPaper",isFromWorkPaper());
		}
		if("fileclick".equals(key)){
			params.put("connectstr", getPageCache().get("connectstr"));
			params.put("txt", getPageCache().get("fileruletxt"));
			params.put("defaultruleselect", getPageCache().get("fileruleselect"));
			params.put("concretecy",getPageCache().get("concretecy"));
			params.put("issheetclick", false);
			// This matches only when the stored file style is the string "3".
			if("3".equals(params.get("filestyle"))){
				params.put("isRpaSchemeType","1");
			}
			fp.setCaption(ResManager.loadKDString("文件命名规则-文件名","ReportMultiExportPlugin_12", "fi-bcm-formplugin", new Object[0]));
		}else if("sheetclick".equals(key)){
			params.put("connectstr", getPageCache().get("sheetconnectstr"));
			params.put("txt", getPageCache().get("sheetruletxt"));
			params.put("concretecy",getPageCache().get("sheetconcretecy"));
			params.put("defaultruleselect", getPageCache().get("sheetruleselect"));
			params.put("issheetclick", true);
			fp.setCaption(ResManager.loadKDString("文件命名规则-文件内sheet工作表名","ReportMultiExportPlugin_13", "fi-bcm-formplugin", new Object[0]));
		}
		else if("iniclick".equals(key)){
			Long schemeid = getIsSchemeId();
			// An unchosen scheme reads as 0, and the rule form needs a scheme to load its rows.
			if(schemeid == 0){
				throw new KDBizException(ResManager.loadKDString("请选择集成方案。","ReportMultiExportPlugin_34", "fi-bcm-formplugin", new Object[0]));
			}
			fp.setFormId("bcm_isinienamerule");
			List<String> selectList = new LinkedList<>();
			QFilter pf = new QFilter("scheme","=",schemeid);
			// Ordering by ordernum keeps the saved rule order in the selection.
			DynamicObjectCollection datas = QueryServiceHelper.query("bcm_iniruledata", "value", new QFilter[] { pf }, "ordernum asc");
			// With no saved rows for the scheme, the default selection is enterprise code followed
			// by report type code.
			if(!datas.isEmpty()){
				for(DynamicObject data:datas){
					selectList.add(data.getString("value"));
				}
			}else{
				selectList.add(RpaIniFileEnum.ENTERPRISECODE.getCode());
				selectList.add(RpaIniFileEnum.REPORTTYPECODE.getCode());
			}
			params.put("defaultruleselect",selectList);
			fp.setCaption(ResManager.loadKDString("久其组织编码规则",  "ISDimMemberAndComSettingPlugin_28", "fi-bcm-formplugin", new Object[0]));
		}
		fp.setCustomParams(params);
		getView().showForm(fp);
	}


	/**
	 * 初始化数据方案控件
	 */
	public void initDataScheme() {
		// The currency field stays hidden, but it still carries the default currency.
		getView().setVisible(false, "currency");

		// 设置默认币种DC
		QFBuilder qfBuilder = new QFBuilder("model", "=", getModelId());
		qfBuilder.add("number", "=", "DC");
		DynamicObject cyDy = BusinessDataServiceHelper.loadSingle("bcm_currencymembertree", "id,number,name", qfBuilder.toArray());
		// Falls back to EC when the model has no DC member; if neither exists, the currency is set
		// to null.
		if (cyDy == null) {
			qfBuilder = new QFBuilder("model", "=", getModelId());
			qfBuilder.add("number", "=", "EC");
			cyDy = BusinessDataServiceHelper.loadSingle("bcm_currencymembertree", "id,number,name", qfBuilder.toArray());
		}

		getModel().setValue("currency", cyDy); // 币种

		// 设置快捷选择项
		ComboEdit combo = (ComboEdit)getView().getControl("reportdata");
		List<ComboItem> comboItems = getShortcutSelectItems();
		combo.setComboItems(comboItems);
		getView().updateView("reportdata");
		// With no shortcut items, the method stops here, so the language combo is never filled.
		if (comboItems.isEmpty()) {
			return;
		}

		// 设置默认数据方案
		getModel().setValue("reportdata", comboItems.get(0).getValue());

		// 获取所有语言
		List<Language> languages = LanguageUtil.getLanguageSetting();

		// 下拉选框
		ComboEdit comboEdit = (ComboEdit)getView().getControl("language");

		// 下拉选框的项
		List<ComboItem> langComboItems = new ArrayList<>(16);
		try {
			Language currentLanguage = null;
			// 当前语言环境
			Lang currentLang = RequestContext.getOrCreate().getLang();
			// The current language is picked by comparing each language number with the request
			// Lang name. If none matches, the items are set and no value is chosen.
			for (Language language : languages) {
				ComboItem comboItem = new ComboItem(new LocaleString(language.getName()), language.getNumber());
				langComboItems.add(comboItem);
				if (language.getNumber().equals(currentLang.name())) {
					currentLanguage = language;
				}
			}

			// 该方法设置下拉项集合，必须放置在model动态属性.setValue()方法前面
			comboEdit.setComboItems(langComboItems);
			if (currentLanguage != null) {
				getModel().setValue("language", currentLanguage.getNumber());
			}

		}
		catch (Exception e) {
			// Failures are only logged, which can leave the language combo without items.
			log.error(e);
		}
	}

	/**
	 * 获取快捷选择项
	 */
	private List<ComboItem> getShortcutSelectItems() {
		List<ComboItem> list = new ArrayList<>();

		// Building the combo items also caches the selected scheme in the page cache as a side
		// effect.
		ReportDataSelectScheme rdss = ReportDataSchemeUtil.getReportDataSelectScheme(new SchemeContext(getModelId()), "2");
		list.addAll(rdss.getExportComboItems());

		rdss.cacheReportDataSelectScheme(getPageCache());

		return list;
	}

	public boolean isReport = false;

	String excelfiletype;

	List<FYPeriodPair> fyPeriodPairs;

	Map<String, DynamicObject> auditMap = new HashMap<>(16);// 数据状态

	Map<String, DynamicObject> processMap = new HashMap<>(16);// 流程状态

	String rptType = null;//报表类型

	protected DynamicObject startYear;

	protected DynamicObject endYear;

}
