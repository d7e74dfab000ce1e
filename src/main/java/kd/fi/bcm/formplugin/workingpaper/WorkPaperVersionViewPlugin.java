/*
 * Shows a saved working-paper version read-only. On creation it fills the version-number combo,
 * loads the version record named by the "rptverid" form parameter, pushes its stored spread JSON
 * to the client and locks the sheet. It then rebuilds the spread manager from the snapshot context
 * and refreshes the values. State passes between steps through the page cache (spread model,
 * spread JSON, sheet name, template model) and through a ThreadCache entry holding the
 * deserialized row-map snapshot. Picking another version number loads that version and reruns the
 * same setup, or reverts the combo if no such version exists.
 */
package kd.fi.bcm.formplugin.workingpaper;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SheetCellLimitEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.multi.ReportTabModel;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.util.WorkPaperUtil;
import kd.fi.bcm.formplugin.workingpaper.util.WorkPaperQueryHelper;
import kd.fi.bcm.formplugin.workingpaper.version.WPVerDataSnapshotModel;
import kd.fi.bcm.formplugin.workingpaper.version.WorkPaperSnapshotService;
import kd.fi.bcm.formplugin.workingpaper.version.WorkPaperVersionHelper;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.util.SpreadMemberUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * description: only show version data, no modify data
 * 工作底稿 查看版本数据。
 */
public class WorkPaperVersionViewPlugin extends WorkPaperQueryAnalysisPlugin {

	/**
	 * Key of the spread control; also used as both tab key and tab name in getCurrentReportTabInfo
	 * and as the ReportTabModel key.
	 */
	private static final String SPREADKEY = "report";
	private static final String DATA = "data";
	private static final String SHEETNAME = "sheetname";
	/**
	 * Field list for the version query in getCurrentReportCommonParam, covering the template,
	 * model and the five common dimensions with their id and number.
	 */
	public static final String selectFields = "id,templateid,templateid.id,templateid.number,modelid,modelid.id,yearid,yearid.id,yearid.number,periodid,periodid.id,periodid.number,sceneid,sceneid.id,sceneid.number,currencyid,currencyid.id,currencyid.number,entityid,entityid.id,entityid.number";
	/**
	 * Template id read lazily from the "template_id" custom parameter, which setViewParam sets
	 * from the version record; 0 means it has not been read yet.
	 */
	private long tmpID = 0L;
	/**
	 * Snapshot context filled lazily by getContext; dealSpreadManagerForWp reads this field
	 * directly, so it relies on getContext having been called first.
	 */
	WorkPaperSnapshotService.WSnapshotContext context;
	
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Both keys are handled in click: "pageinfo" opens the page-dimension dialog and "export"
		// downloads the sheet.
		addClickListeners("pageinfo", "export");
	}

	@Override
	protected void initSpreadListener() {
		// 只读查看，不注册表格监听
	}


	/**
	 * watch  only
	 * @param e Data Create Event
	 */
	@Override
	public void afterCreateNewData(final EventObject e) {
		// Any failure while loading the version is logged and swallowed, so the form still opens.
		try {
			// The combo must hold its items before setViewParam assigns the stored version number
			// to it.
			initVersionNumber();
			Long pkId = (Long) this.getView().getFormShowParameter().getCustomParam("rptverid");
			DynamicObject rptVerDy = BusinessDataServiceHelper.loadSingle(pkId, "bcm_workpaperversion");
			this.setViewParam(rptVerDy);
		} catch (Exception exp) {
			log.error(exp);
		}
	}

	private void initVersionNumber() {
		ComboEdit combo = this.getView().getControl("versionnumber");
		List<ComboItem> comboItems = new ArrayList<ComboItem>(32);
		// The item count comes from the model's VERSIONNUMSIZE config, defaulting to 3; with 3 the
		// items are shown as "1.0", "2.0", "3.0" with values "1", "2", "3".
		int versionNumSize = ConfigServiceHelper.getIntegerParam(this.getModelId(), ConfigEnum.VERSIONNUMSIZE.getNumber(),
				"params", 3);
		for (int i = 1; i <= versionNumSize; i++) {
			ComboItem comboItem = new ComboItem(new LocaleString(i + ".0"), i + "");
			comboItems.add(comboItem);
		}
		combo.setComboItems(comboItems);
		this.getView().updateView("versionnumber");
	}

	private void setViewParam(DynamicObject rptVerDy) {
		String spreadjson = rptVerDy.getString("spreadjson");
		String versionnumber = rptVerDy.getString("versionnumber");
		String versionname = rptVerDy.getString("versionname");
		String entityName = rptVerDy.getString("entityid.name");
		// Values are set inside beginInit/endInit so propertyChanged does not fire and reload the
		// version recursively.
		this.getModel().beginInit();
		this.getModel().setValue("versionnumber", versionnumber);
		this.getModel().setValue("versionname", versionname);
		this.getModel().endInit();
		this.getView().updateView("versionname");

		// The client first receives the JSON stored with the version, then the sheet named by the
		// "sheetname" custom parameter is locked against editing.
		SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), SPREADKEY, spreadjson);
		String sheetname = (String) this.getView().getFormShowParameter().getCustomParam("sheetname");
		SpreadClientInvoker.invokeLockSheetMethod(getClientViewProxy(), SPREADKEY,
				Collections.singletonList(sheetname));

		// Seeds the cache with the version's stored model so getSpreadModel and getSpreadData
		// deserialize it instead of falling back to the template.
		this.getPageCache().put(KEY_SPREAD_MODEL, rptVerDy.getString(DATA));
		this.getPageCache().put(KEY_SPREAD_JSON, spreadjson);
		// These custom parameters feed getTemplateModel (template_id) and the model lookups used
		// while rebuilding the spread.
		this.getView().getFormShowParameter().setCustomParam("template_id", rptVerDy.getLong("templateid.id"));
		this.getView().getFormShowParameter().setCustomParam("KEY_MODEL_ID", rptVerDy.getLong("modelid.id"));
		this.getView().getFormShowParameter().setCustomParam("KEY_MODEL_NUMBER",
				MemberReader.findModelNumberById(rptVerDy.getLong("modelid.id")));

		String rowMapStr = rptVerDy.getString("rowmap");
		// "rowmap" holds a GZip-compressed serialized WPVerDataSnapshotModel; it is placed in
		// ThreadCache before the spread is rebuilt and refreshed below.
		WPVerDataSnapshotModel snapshotModel = (WPVerDataSnapshotModel) ObjectSerialUtil.deSerializedBytes(ObjectSerialUtil.uncompress4GZip(rowMapStr));
		ThreadCache.put("WPVerDataSnapshotModel", snapshotModel);

		// The order matters: rebuild the spread manager, recalculate it, push the values to the
		// client, then restore hidden rows and columns.
		this.dealSpreadManagerForWp();
		refreshReport();
		updateClientSpreadValues();// 更新Excel表格中的数据
		restoreNoDataRowCol();// recover hidden row  and colum
		WorkPaperUtil.updateOrgDisplay(this.getView(), getOrgDisPlay());
		// Replaces the record's entity name with the name effective in the merge structure for the
		// version's scenario, year and period.
		entityName = getOrgVerName(rptVerDy);
		// Example: entity "A", sheet "S1", version "2" give "A_S1_2"; it becomes the client sheet
		// name and, through the cache, the export file name.
		String name = entityName + "_" + sheetname + "_" + versionnumber;
		SpreadClientInvoker.invokeSetSheetNameMethod(getClientViewProxy(), SPREADKEY, name);
		this.getPageCache().put(SHEETNAME, name); 
		// Overwrites the seed stored above with the refreshed model, so later reads see the
		// recalculated state.
		this.getPageCache().put(KEY_SPREAD_MODEL, JsonSerializerUtil.toJson(this.getSpreadModel()));
	}

 
	@Override
	public void dealSpreadManagerForWp() {
		// The tab model is built from the cached spread JSON and data.
		ReportTabModel reportTabModel = getCurrentTabModel();
		TemplateModel templateModel = reportTabModel.getTemplateModel();
		this.getPageCache().put("KEY_MODEL_ID", String.valueOf(templateModel.getModelId()));
		SpreadManager spreadManager = reportTabModel.getSpreadModel();
		Sheet sheet = spreadManager.getBook().getSheet(0);
		// The sheet's maximum size comes from the model's working-paper cell limit.
		int sheetCellLimit = ConfigServiceHelper.getSheetCellLimit(this.getModelId(), SheetCellLimitEnum.WORKPAPER.getNumber());
		sheet.initMaxSize(sheetCellLimit);
		WorkPaperQueryHelper workPaperQueryHelper = new WorkPaperQueryHelper(null, SPREADKEY, templateModel, spreadManager);
		// This getContext call fills the context field read in the loop below.
		workPaperQueryHelper.initDefaultFirstMemberFromTemplateModel(getContext());
		Map<String, Pair<String,Long>> commonFilterMap = new HashMap<>(16);
		// Context filter keys are dimension numbers; they are converted to entity numbers, and the
		// model is added under "bcm_model" before the helper receives the map.
		for (Map.Entry<String, Pair<String, Long>> entry : context.getCommonFilterMap().entrySet()) {
			commonFilterMap.put(DimEntityNumEnum.getEntieyNumByNumber(entry.getKey()), Pair.onePair(entry.getValue().p1, entry.getValue().p2));
		}
		commonFilterMap.put("bcm_model", Pair.onePair(context.getModelNum(), context.getModelid()));
		workPaperQueryHelper.initCommonFilterMap(commonFilterMap);
		workPaperQueryHelper.setOrgDisplayType(getOrgDisPlay());
		workPaperQueryHelper.setRowColDimensionDisplayType(getDimMemberDisplayTypeEnum(false));
		workPaperQueryHelper.setPlugin(this);
		workPaperQueryHelper.initSMForWp();
		templateModel = workPaperQueryHelper.getTemplate();
		spreadManager = workPaperQueryHelper.getSm();
		cacherReportTabManager();

	}
	
	
    /**
     * Resolves the version's entity against the organisations effective for its scenario, year and
     * period; the result is null when the entity is not found in the returned map.
     */
    private String getOrgVerName( final  DynamicObject rptVerDy) {
        Map<String,Long> commonParams = getCommonParams();
        FilterOrgStructParam param = new FilterOrgStructParam( this.getModelId(),
        		commonParams.get(DimTypesEnum.SCENARIO.getNumber()), commonParams.get(DimTypesEnum.YEAR.getNumber()), commonParams.get(DimTypesEnum.PERIOD.getNumber()));
        Map<Long, String> orgId2NameMap = EntityVersioningUtil.filterEffectiveOrgByMergeStruct(param, Lists.newArrayList(commonParams.get(DimTypesEnum.ENTITY.getNumber())));
        long entityId = rptVerDy.getLong("entityid.id");
        return orgId2NameMap.get(entityId);
    }
	
	

	/**
	 * Returns the serialized spread model cached by setViewParam; used with getSpreadJson when
	 * getCurrentTabModel rebuilds the tab.
	 */
	public String getSpreadData() {
		return this.getPageCache().get(KEY_SPREAD_MODEL);
	}

	public String getSpreadJson() {
		return this.getPageCache().get(KEY_SPREAD_JSON);
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		if ("pageinfo".equals(key)) {
			// Without a filter the version has no page dimensions, so only a tip is shown.
			if (this.getSpreadModel().getFilter() != null) {
				Map<String, Long> commonParams = getCommonParams();
				// The dialog text combines the filter's common dimension members with the
				// version's entity, scenario, year, period and currency.
				String pageInfo = SpreadMemberUtil.getCommonInfo(this.getSpreadModel().getFilter().getCommonFilterDim2MembNums(), this.getModelId(), commonParams);
				FormShowParameter formparam = new FormShowParameter();
				formparam.setFormId("bcm_crossdiminfo");
				formparam.setCaption(ResManager.loadKDString("维度及字段信息", "AbstractMultiReportPlugin_248", "fi-bcm-formplugin"));
				formparam.setParentPageId(this.getView().getPageId());
				formparam.getOpenStyle().setShowType(ShowType.Modal);
				formparam.setCustomParam("showMessage", pageInfo);
				this.getView().showForm(formparam);
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("该版本没有页面维信息。", "ReportVersionDataViewPlugin_1", "fi-bcm-formplugin"));
			}
		} else if ("export".equals(key)) {
			Map<String, Object> map = new HashMap<String, Object>(16);
			// The file name is the "entity_sheet_version" name cached by setViewParam.
			map.put(SpreadProperties.ExportExcelFileMethod.FILENAME.k(), this.getPageCache().get(SHEETNAME));
			SpreadClientInvoker.invokeExportExcelFileMethod(getClientViewProxy(), SPREADKEY, map);

			// The export is logged with the template's number and name.
			Object number = getTemplateModel().getNumber();
			Object name = getTemplateModel().getName();
			writeLog(ResManager.loadKDString("导出", "AbstractMultiReportPlugin_80", "fi-bcm-formplugin"),
					String.format(ResManager.loadKDString("“%1$s %2$s”,导出成功。",
							"AbstractMultiReportPlugin_81", "fi-bcm-formplugin"), number, name),
					this.getBizEntityNumber());
		}
	}

	private Map<String, Long> getCommonParams() {

		// Reloads the version record on each call and returns the member ids of its five common
		// dimensions, keyed by dimension number.
		Long pkId = (Long) this.getView().getFormShowParameter().getCustomParam("rptverid");
		DynamicObject rptVerDy = BusinessDataServiceHelper.loadSingle(pkId, "bcm_workpaperversion");
		Map<String, Long> commonParams = new HashMap<String, Long>(16);
		commonParams.put(DimTypesEnum.ENTITY.getNumber(), rptVerDy.getLong("entityid.id"));
		commonParams.put(DimTypesEnum.SCENARIO.getNumber(), rptVerDy.getLong("sceneid.id"));
		commonParams.put(DimTypesEnum.YEAR.getNumber(), rptVerDy.getLong("yearid.id"));
		commonParams.put(DimTypesEnum.PERIOD.getNumber(), rptVerDy.getLong("periodid.id"));
		commonParams.put(DimTypesEnum.CURRENCY.getNumber(), rptVerDy.getLong("currencyid.id"));
		return commonParams;

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Only the first change in the change set is examined.
		Object newValue = e.getChangeSet()[0].getNewValue();
		Object oldValue = e.getChangeSet()[0].getOldValue();

		if ("versionnumber".equals(e.getProperty().getName())) {
			Long pkId = (Long) this.getView().getFormShowParameter().getCustomParam("rptverid");
			DynamicObject rptVerDy = BusinessDataServiceHelper.loadSingle(pkId, "bcm_workpaperversion");
			// 查询拥有的报表版本号的数据
			rptVerDy = WorkPaperVersionHelper.getReportVersion(getContext(), newValue.toString());
			// Null means the report has no version with the chosen number; the old value is
			// restored inside an init block so this handler is not triggered again.
			if (rptVerDy == null) {
				this.getModel().beginInit();
				this.getModel().setValue("versionnumber", oldValue);
				this.getModel().endInit();
				this.getView().showTipNotification(ResManager.loadKDString("当前报表无该版本数据。", "ReportVersionDataViewPlugin_0", "fi-bcm-formplugin"));
				return;
			}
			// Reruns the full setup for the newly chosen version.
			this.setViewParam(rptVerDy);
		}

	}

	@Override
	public SpreadManager getSpreadModel() {
		// The result is memoized in the spread field, so the fallbacks below run only until it is
		// first set.
		if (spread != null) {
			return spread;
		}
		// Lookup order: page cache, then form custom parameter, then the template's data (or
		// report data outside template plugins, falling back to data), and finally a freshly built
		// spread.
		String schema = this.getPageCache().get(KEY_SPREAD_MODEL);
		Predicate<String> p = t -> StringUtils.isEmpty(t);
		if (p.test(schema)) {
			schema = (String) getFormCustomParam(KEY_SPREAD_MODEL);
		}
		boolean hasCache = true;
		if (p.test(schema)) {
			schema = isTemplatePlugin() ? getTemplateModel().getData() : getTemplateModel().getRptData();
			if (p.test(schema)) {
				schema = getTemplateModel().getData();
			}
			hasCache = false;
		}
		// schema不为空时直接反序列化，否则重新构建
		if (!p.test(schema)) {
			spread = JsonSerializerUtil.toSpreadManager(schema);
		} else {
			spread = buildSpread(false);
		}
		// A model not taken from a cache has its cells marked unchanged and is cached so later
		// calls find it.
		if (!hasCache) {
			SpreadUtils.updateCellOnUnchangeState(spread.getBook(), false);
			cacheSpreadModel();
		}
		return spread;

	}
	
	@Override
	public TemplateModel getTemplateModel() {
		// Loads the template from its cached serialization, or by id when nothing is cached; the
		// result is serialized back to the page cache on every call.
		if (template == null) {
			String serial = this.getPageCache().get(KEY_TEMPLATE_MODEL);
			Predicate<String> p = t -> kd.bos.util.StringUtils.isEmpty(t);
			if (p.test(serial)) {
				if (tmpID == 0L) {
					tmpID = (Long) this.getView().getFormShowParameter().getCustomParam("template_id");
				}
				template = loadTemplateById(tmpID);
			} else {
				template = getTemplateModelFromSerial(serial);
			}
		}
		this.getPageCache().put(KEY_TEMPLATE_MODEL, toSerialTemplateModel(template));
		return template;
	}

	@Override
	protected Pair<Long, String> getCurrentOrgInfo() {
		Long pkId = (Long) this.getView().getFormShowParameter().getCustomParam("rptverid");
		// Only the entity id and number are needed, so a light query is used instead of loading
		// the whole record.
		DynamicObject rptVerDy = QueryServiceHelper.queryOne("bcm_workpaperversion", "entityid.id,entityid.number", new QFilter[] { new QFilter("id", "=", pkId) });
		return Pair.onePair(rptVerDy.getLong("entityid.id"), rptVerDy.getString("entityid.number"));
	}

	@Override
	protected ReportTabModel getCurrentTabModel() {
		// Builds a fresh tab model on each call; the filter is taken before reinitialization and
		// set again on the rebuilt spread manager.
		ReportTabModel tabModel = new ReportTabModel(SPREADKEY, getPageCache());
		FilterView filterView = this.getSpreadModel().getFilter();
		// 重新生成SpreadManage；
		tabModel.initReportTabModel( getSpreadJson(), getSpreadData(), this.getSpreadModel(),false);
		tabModel.getSpreadModel().setFilter(filterView);
		if (this.template == null) {
			this.template = getTemplateModel();
		}
		tabModel.setTemplateModel(template);
		return tabModel;
	}

	@Override
	public ReportTabInfo getCurrentReportTabInfo() {
		// Tab key and name are both SPREADKEY, with id 0 and the current template's id.
		return new ReportTabInfo(SPREADKEY, SPREADKEY, 0L, getTemplateModel().getId());
	}
	
	@Override
	protected Map<String,Object> getCurrentReportCommonParam4StringKey(String filtField) {
		// Same values as getCurrentReportCommonParam, but keyed by each dimension's number string.
		Map<DimTypesEnum,Object> map = getCurrentReportCommonParam(filtField, false);
		Map<String,Object> result = new HashMap<>(map.size());
		for (Map.Entry<DimTypesEnum, Object> entry : map.entrySet()) {
			result.put(entry.getKey().getNumber(),entry.getValue());
		}
		return result;
	}
	
	/**
	 * 获取当前报表版本的共享维度信息
	 * @param filtField 取值字段：name、number 或 id
	 * @param isParentSon 实体是否取父子编码对应的值
	 */
	@Override
	public Map<DimTypesEnum, Object> getCurrentReportCommonParam(String filtField, boolean isParentSon) {
		// Members are always taken from the stored version record, not from the current spread
		// filter.
		Map<String, Long> filterMap = new HashMap<String, Long>(16);
		Long pkId = (Long) this.getView().getFormShowParameter().getCustomParam("rptverid");
		DynamicObject rptVerDy = QueryServiceHelper.queryOne("bcm_workpaperversion", selectFields,
				new QFilter[] { new QFilter("id", "=", pkId) });
		filterMap.put(DimTypesEnum.ENTITY.getNumber(), rptVerDy.getLong("entityid.id"));
		filterMap.put(DimTypesEnum.SCENARIO.getNumber(), rptVerDy.getLong("sceneid.id"));
		filterMap.put(DimTypesEnum.YEAR.getNumber(), rptVerDy.getLong("yearid.id"));
		filterMap.put(DimTypesEnum.PERIOD.getNumber(), rptVerDy.getLong("periodid.id"));
		filterMap.put(DimTypesEnum.CURRENCY.getNumber(), rptVerDy.getLong("currencyid.id"));
		
		// Each dimension member is mapped to its name, number or id depending on filtField; any
		// other filtField leaves the map empty, and the entity block below is then skipped.
		Map<DimTypesEnum,Object>  commonParam = new HashMap<>(3);
		for (Map.Entry<String, Long> entry : filterMap.entrySet()) {
			IDNumberTreeNode node = MemberReader.findMemberById(this.getModelId(), DimEntityNumEnum.getEntieyNumByNumber(entry.getKey()), entry.getValue());
			if ("name".equals(filtField)) {
				commonParam.put(DimTypesEnum.getDimTypesEnumByNumber(entry.getKey()), node.getName());
			} else if ("number".equals(filtField)) {
				commonParam.put(DimTypesEnum.getDimTypesEnumByNumber(entry.getKey()), node.getNumber());
			} else if ("id".equals(filtField)) {
				commonParam.put(DimTypesEnum.getDimTypesEnumByNumber(entry.getKey()), node.getId());
			}
		}
		
		// For "name" the entity becomes its name effective in the version's year and period; with
		// isParentSon, "number" and "id" use the parent-son node, but only when it exists and has
		// a parent-son number.
		if (commonParam.containsKey(DimTypesEnum.ENTITY)) {
			String orgNumber;
			Long orgId = filterMap.get(DimTypesEnum.ENTITY.getNumber());
			if ("name".equals(filtField)) {
				Long yearId = filterMap.get(DimTypesEnum.YEAR.getNumber());
				Long periodId = filterMap.get(DimTypesEnum.PERIOD.getNumber());
				orgNumber = EntityVersioningUtil.getEffOrgNameByOrgId(orgId, this.getModelId(),yearId,periodId);
				commonParam.put(DimTypesEnum.ENTITY,orgNumber);
			} else if ("number".equals(filtField) && isParentSon) {
				IDNumberTreeNode node = BcmThreadCache.findNodeById(MemberReader.findModelNumberById(getModelId()), PresetConstant.ENTITY_DIM, orgId);
				if (node != IDNumberTreeNode.NotFoundTreeNode && kd.bos.util.StringUtils.isNotEmpty(node.getParent_SonNumber())) {
					commonParam.put(DimTypesEnum.ENTITY, node.getParent_SonNumber());
				}
			} else if ("id".equals(filtField) && isParentSon) {
				IDNumberTreeNode node = BcmThreadCache.findNodeById(MemberReader.findModelNumberById(getModelId()), PresetConstant.ENTITY_DIM, orgId);
				if (node != IDNumberTreeNode.NotFoundTreeNode && kd.bos.util.StringUtils.isNotEmpty(node.getParent_SonNumber())) {
					commonParam.put(DimTypesEnum.ENTITY, node.getId());
				}
			}
			
		}
		return commonParam;
	}
	
	@Override
    public String getConcreteCY(String cur)
    {
        try
        {
            // "EC", or "DC" on a working-paper template, becomes the current entity's currency;
            // any other value falls through the checks unchanged.
            if (StringUtils.equals("EC", cur) ||(isWorkPaperTemplate() && StringUtils.equals("DC", cur)) )
            {
                cur = MemberReader.findEntityMemberById(getModelNumber(), getCurrentOrgInfo().p1).getCurrency();
            }
            if (StringUtils.equals("DC", cur))
            {
            	// A remaining "DC" is resolved only when the filter holds a process member, by
            	// translating the real organisation and process.
            	String bp = SpreadMemUtil.getMemFromFilter(this.getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
            	if (bp != null) {
            		cur= TransMemberUtil.transOrgAndCurbyOrgId(this.getModelId(), getRealOrgInfo().p1, bp, cur, 0L,0L).p2;
            	}
            }
            if (StringUtils.equals("PC", cur))
            {
                // "PC" becomes the currency number of the current entity's parent.
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(getCurrentOrgInfo().p1, DimEntityNumEnum.ENTITY.getEntityNum(),
                        "parent.currency.number");
                cur =obj.getString("parent.currency.number");
            }
        }
        catch (Exception e)
        {
            // On failure the error is logged and whatever cur held at that point is returned.
            log.error(e);
        }
        return cur;
    }

	@Override
	public String getModelNumber() {
		// The model number is derived from the template's model id.
		return QueryDimensionServiceHelper.getModelNumber(getTemplateModel().getModelId());
	}

	public WorkPaperSnapshotService.WSnapshotContext getContext() {
		if (context != null) {
			return context;
		}
		// Returns null when the form carries no serialized context; otherwise the deserialized
		// value is memoized in the context field.
		String param = (String) this.getFormCustomParam("wsnapshotcontext");
		if(param == null) {
			return null;
		}
		context = (WorkPaperSnapshotService.WSnapshotContext) ObjectSerialUtil.deSerializedBytes(param);
		return context;

	}

	 
}
