package kd.fi.bcm.formplugin.template.multiview;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.fs.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.formplugin.analytics.service.MultiDimQAStyleService;
import kd.fi.bcm.formplugin.licence.BcmLicenceControl;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.ICommunicateBtwForm;
import kd.fi.bcm.formplugin.template.multiview.handle.ViewSwitchers;
import kd.fi.bcm.formplugin.template.multiview.validators.TemplateVerification;
import kd.fi.bcm.formplugin.template.util.TemplateExtDataAreaUtil;
import kd.fi.bcm.formplugin.util.MarkSpecialCell;
import kd.fi.bcm.formplugin.util.TemplateDimSettingUtil;
import kd.fi.bcm.formplugin.util.TemplateUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.model.StatusBarModel;

import org.apache.commons.collections.CollectionUtils;

public class MultiViewTemplateProcess extends AbstractTemplateBasePlugin implements IAfterEventHandle, ICommunicateBtwForm, MainPage {
	private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(MultiViewTemplateProcess.class);
	
	private static final String PAGEID = "pageId";
	
	protected static final String TAB_VIEW = "tab_view";
	
	protected static final String MAPPOS = "mapposforeb";
	
	/** 区域分析 */
	public static final String ANALYAREA = "analyarea";
	/** 区域分析——浮动区域 */
	protected static final String ANALYFLOATAREA = "analyfloatarea";
	/** 区域分析——源 */
	protected static final String ANALYAREASOURCE = "analyareasource";
	
	private static final String PAGESIGN_AREA = "area";
	
	private static final String convert2scenarioid = "convert2scenarioid";
	private static final String convert2scenarionumber = "convert2scenarionumber";
	
	private static final String DIM_CACHE_KEY = "diminfo";
	
	/** 区域分析回调 */
	public static final String CALL_BACK_4_ANALY_MEMB_SETTING = "callBack4AnalyMembSetting";

	public static final String CALL_BACK_4_ANALY_CELL_SETTING = "callBack4AnalyCellSetting";

	public static final String LASTSM = "lastsm";
	
	public static final String SAVENOCLOSE = "savenoclose";

	public static final String SOURCEROWCOL = "sourcerowcol";
	public static final String SOURCEROWCOLNUM = "sourcerowcolnum";
	public static final String TARROWCOLNUM = "tarrowcolnum";
	public static final String TARPAGE = "tarpage";
	public static final String TARPAGENUM = "tarpagenum";
	public static final String TARROWCOL = "tarrowcol";
	public static final String SOURCETYPE = "sourcetype";
	public static final String TARTYPE = "tartype";
	public static final String SOURCEINDEX = "sourceindex";
	public static final String TARINDEX = "tarindex";
	public static final String SOURCE_COORDINATE = "coordinate";
	public static final String TARCOORDINATE = "tarcoordinate";
	public static final String SOURCE_AREA = "area";
	public static final String TARAREA = "tararea";
	public static final String TARAPAGE = "tarpage";
	public static final String POSITION = "position";
	public static final String SOURCE = "source";
	public static final String TARTEMPLATE = "tartemplate";
	public static final String ENTRYENTITY = "entryentity";
	public static final String TAR_VERSION = "version";
	public static final String NOTE = "note";
	
	public static final String SAVE = "save";
	public static final String OUT = "out";
	
	private static final String PAGECACHE_OLD_MUTEX_KEY = "pageCache_oldMutexKey";
	private static final String PAGECACHE_LOCKED = "pageCache_locked";
	
	/** 记录sfr */
	private static final String sfr = "sfr";
	/** 记录sfc */
	private static final String sfc = "sfc";
	
	private static final String PAGECACHE_ISMODIFIED = "isModified";
	private static final String PAGECACHE_DELETE_CELLMEMBER = "deleteCellMember";
	
	
	private static OpNameMultiLangEnumBridge getOperationSave(){
        return new OpNameMultiLangEnumBridge("新增保存", "MultiViewTemplateProcess_1", "fi-bcm-formplugin", "Add Save");
    }
	


	private String CLICK_SPREAD_KEY = "template_spread";
	

	@Override
	public void initialize() {
		super.initialize();
		
		// 历史模板兼容处理
		dealOldHistoryTemplate();
		
		// Control binding is skipped whenever the thread cache holds an "unbind" entry.
		if(ThreadCache.get("unbind") == null){
			bindCtrlMapping();
		}
		getView().setVisible(false, new String[] { "btn_stylefill" });
		getView().setVisible(false, new String[] { "btn_yearvar" });
		// 黑科技控制
		if (BlackListUtils.hasFeatureInCm("CMTra")) {
			getView().setVisible(false, new String[] { "tab_formula" });
		}
		if (BlackListUtils.hasFeatureInCm("CMMerge")) {
			getView().setVisible(false, new String[] { "btn_extdatacalsetting", "btn_extendareasetting" });
		}
		
		//平台版本检验
		String platFormVersion = BcmLicenceControl.getPlatFormVersion();
		if (StringUtils.isNotEmpty(platFormVersion) && platFormVersion.compareToIgnoreCase("5.0.011.0") < 0) {
			getView().setVisible(false, new String[] { "btn_component" });// 组件库
		}
	}
	

	private void dealOldHistoryTemplate() {
		// 老单据兼容
		TemplateModel model = getTemplateModel();
		// Only templates not saved by dimension are checked; others are left as loaded.
		if(!model.isSaveByDim()) {
			// This counts entries, not distinct numbers, so a dimension listed twice adds 2 here
			// but only once to the set below.
			int oldDimSize = model.getPageDimensionEntries().size() + model.getPagePropEntries().size()
					+ model.getViewPointDimensionEntries().size();
			Set<String> oldDimNumber = new HashSet<>(16);
			model.getPageDimensionEntries().forEach(dim ->{
				oldDimNumber.add(dim.getDimension().getNumber());
			} );
			model.getViewPointDimensionEntries().forEach(dim ->{
				oldDimNumber.add(dim.getDimension().getNumber());
			} );
			model.getPagePropEntries().forEach(dim ->{
				oldDimNumber.add(dim.getDimension().getNumber());
			} );
			
			int dimSize = MemberReader.getDimNumberMapNameById(model.getModelId()).size();
					
			// Templates are rebuilt unless exactly two model dimensions lie outside the page,
			// viewpoint and page-property entries and neither account nor change type is among
			// those entries. Example: a model with 10 dimensions and 8 entries passes; 9 entries,
			// or 8 entries that include account, triggers the reset.
			if(dimSize - oldDimSize != 2  || oldDimNumber.contains(DimTypesEnum.ACCOUNT.getNumber()) || oldDimNumber.contains(DimTypesEnum.CHANGETYPE.getNumber())) {
				// The cached "allPoint" entry is dropped before defaults are set, and the reset
				// model is then filled back and re-cached so later reads see it.
				getPageCache().remove("allPoint");
				TemplateDimSettingUtil.setDefaultValue(this, model, getView(), false);
				TemplateDimSettingUtil.fillBack2TemplateModel(this, model, false);
				cacheTemplateModel(model);
			}
		}
	}

	
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addItemClickListeners("toolbarap");
		
		Tab reporttab = this.getControl(TAB_VIEW);
        reporttab.addTabSelectListener(this::reportTabSelected);
		initSpreadListener();
		addClickListeners("sourcerowcol",TARPAGE,TARROWCOL,SOURCEROWCOLNUM,TARPAGENUM,TARROWCOLNUM);
		addItemClickListeners("redirecttool", "toolbarap", OUT, SAVE, "advcontoolbarap");
		
		BasedataEdit basedataEdit = this.getControl(TARTEMPLATE);
		basedataEdit.addBeforeF7SelectListener(this);
		
		EntryGrid entryGrid = this.getView().getControl(ENTRYENTITY);
		entryGrid.addRowClickListener(new RowClickEventListener() {

			@Override
			public void entryRowClick(RowClickEvent evt) {
				RowClickEventListener.super.entryRowClick(evt);
				IDataModel model = getModel();
				int index = model.getEntryCurrentRowIndex(ENTRYENTITY);
				Object value = model.getValue(TARTEMPLATE, index);
				String spreadJson = "";
				if(value instanceof DynamicObject) {
					long id = ((DynamicObject) value).getLong("id");
					TemplateModel templateModel = TemplateServiceHelper.getTemplateModelById(id);
					spreadJson = templateModel.getSpreadJson();
					// The report spread JSON is the fallback when the selected template has no
					// spread JSON.
					if(StringUtil.isEmptyString(spreadJson)) {
						spreadJson = templateModel.getRptSpreadJson();
					}
				}
				// With no template selected or no JSON on either field, the preview gets an empty
				// 0 x 0 sheet.
				if (StringUtil.isEmptyString(spreadJson)) {
					SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), "tar_spreadap",
							MultiDimQAStyleService.getInitSpreadJson(0, 0));
				} else {
					SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), "tar_spreadap", spreadJson);
					SpreadManager spreadManager = JsonSerializerUtil
							.toSpreadManager(template.getData());
					Sheet sheet = spreadManager.getBook().getSheet(0);
					new SpreadEasyInvoker(getClientViewProxy(), "tar_spreadap").lockCell(0, 0, sheet.getMaxRowCount(),
							sheet.getMaxColumnCount());
				}
			}
		});
	}
	

    protected void reportTabSelected(TabSelectEvent evt) {
    	String tabKey = evt.getTabKey();
		// The scenario field has a separate "4formula" copy; the formula tab shows that copy and
		// hides the plain one, every other tab does the reverse. This runs only while a converted
		// scenario id is cached.
		if(this.getPageCache().get(convert2scenarioid) != null){//scenariof7
			String scenarioKey = this.getPageCache().get("scenariof7key");
			if("tab_formula".equals(tabKey)) {
				getView().setVisible(true, scenarioKey+"4formula");
				getView().setVisible(false, scenarioKey);
			} else {
				getView().setVisible(false, scenarioKey+"4formula");
				getView().setVisible(true, scenarioKey);
			}
		}
		// The style tab is switched in two steps: the extend-area adjustment and old-float caching
		// run on the current spread model first, then the client is asked for its JSON and
		// syncroStyle2Model finishes the switch.
		if ("tab_style".equals(getCurrentViewTab())){
			adjustExtendColChange();
			//切换到样式引入标识
			MarkSpecialCell.cacheOldFloat(getPageCache(), this.getSpreadModel());
			Map<String, String> params = new HashMap<>(3);
			params.put("callback", "invokeAction");
			params.put("invokemethod", "syncroStyle2Model");
			SpreadClientInvoker.invokeGetSpreadJsonMethod(this.getClientViewProxy(), "template_spread", params);
		} else {
			ViewSwitchers dftSwitcher = new ViewSwitchers();
	        dftSwitcher.switchView(tabKey, this, "template_spread", false);
	        
	        // When "dosave" is set, the switch is followed by a move to the value view and a save.
	        if(isTrueFlagInCache("dosave")) {
	        	switchSpreadView("SwitchView_ValueView");
	        	invokeSaveEvent();
	        }
		}
		
		// On the member tab the status bar is reset with an empty model.
		if(isIncludeViewsOnCurrView(new String[]{"tab_memb"})) {
			StatusBarModel statusBarModel = new StatusBarModel();
			
			SpreadClientInvoker.invokeSetDisplayContent(this.getClientViewProxy(), "template_spread", statusBarModel);
		}
		
		if(isIncludeViewsOnCurrView("tab_style")){// 切换到样式视图标识
			setViewSpreadJs();
			
			// Data-area values are cleared only on an ordinary switch, not on one that leads to a
			// save. Values (p1) and formulas (p2) are pushed separately, and the spread model is
			// re-cached afterwards.
			if(!isTrueFlagInCache("dosave")) {
				Pair<List<Map<String, Object>>, List<Map<String, Object>>> pair = TemplateVerification.clearValueOfDataArea(getTemplateModel(), getSpreadModel());
				if(pair != null) {
					if(CollectionUtils.isNotEmpty(pair.p1)) {
						SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "template_spread", pair.p1);
					}
					if(CollectionUtils.isNotEmpty(pair.p2)) {
						SpreadClientInvoker.invokeSetFormulaMethod(this.getClientViewProxy(), "template_spread", pair.p2);
					}
					cacheSpreadModel();
				}
			}
			
			sendShowLockCell();
		}
		// The "dosave" flag is removed on every tab selection, so it affects only the switch it
		// was set for.
		getPageCache().remove("dosave");
        
        this.mutexControl();
    }

	
	
	/**
	 * 模板扩展数据区结束行/列是否发生变化，如果发生变化，需要调整一下单元格状态
	 */
	private void adjustExtendColChange() {
		SpreadManager spreadManager = getSpreadModel();
		// Only dimension-saved templates are adjusted, and the spread model is re-cached only when
		// the adjustment reports a change.
		if(getTemplateModel().isSaveByDim()){
			if(TemplateExtDataAreaUtil.adjustExtendColChange(spreadManager, false)) {
				cacheSpreadModel(spreadManager);
			}
		}
	}


	/**
	 * Invoked by name as the "invokemethod" of the spread JSON request in reportTabSelected, so
	 * renaming it breaks the style-tab switch. The view switch for the style tab happens here,
	 * after the client returns its JSON, not in the tab handler.
	 */
	public void syncroStyle2Model(String spreadJson) {
		getTemplateModel().setSpreadJson(spreadJson);
        cacheTemplateModel();
        Tab reporttab = this.getControl(TAB_VIEW);
        ViewSwitchers dftSwitcher = new ViewSwitchers();
        dftSwitcher.switchView(reporttab.getCurrentTab(), this, "template_spread", false);
		
        this.mutexControl();
	}
    
	private void beforeCleanCellDimMember(Cell cell){
		PositionInfo position = TemplateUtil.getOverlapPosition(cell.getRow(), cell.getCol(),
				this.getSpreadModel());
		// Members are cleared only when the cell lies in an overlap position; other cells keep
		// theirs.
		if(position != null){
			cell.clearMembersOfUserObject();
		}
	}
}
