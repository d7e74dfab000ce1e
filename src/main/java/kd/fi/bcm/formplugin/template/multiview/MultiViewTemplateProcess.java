/*
 * Drives the report-template editor: one spreadsheet control ("template_spread") seen through
 * three tabs (style, dimensions and members, member combinations), plus a side panel that links a
 * source cell of this template to cells of target templates. The template model and the spread
 * model live in the page cache. Handlers read them, change them and write them back with
 * cacheTemplateModel or cacheSpreadModel. Spreadsheet events registered in initSpreadListener
 * check and reshape data areas. Toolbar clicks open child forms whose results return through
 * closedCallBack, communicateMsg or dealMsg. Saving is a round trip: invokeSaveEvent asks the
 * client for its spread JSON, which then arrives in actionSave. An edit lock is taken by
 * mutexControl and released in pageRelease.
 */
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
import com.google.common.collect.Lists;
import java.util.LinkedHashMap;
import java.util.Objects;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.RowColExcuteEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.template.multiview.validators.TemplateEntryFormulaCheck;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.template.util.TemplateSeqUtil;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.builder.SequenceInfo;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.fi.bcm.business.extdata.model.ExtFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.formplugin.report.util.MultiExportFormUtil;
import kd.fi.bcm.formplugin.template.util.TemplateExtendModelRefUtil;
import kd.fi.bcm.formplugin.util.FormShowParameterUtil;
import kd.fi.bcm.spread.datacollect.FormulaCheckModel;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.event.AdjustRangeEvent;
import kd.fi.bcm.spread.domain.view.builder.extend.CalculateInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.model.DimMember;
import com.google.common.collect.ImmutableMap;
import java.math.BigDecimal;
import java.util.Locale;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.container.Container;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.business.formula.util.FormulaUtils;
import kd.fi.bcm.business.model.formula.Formula;
import kd.fi.bcm.business.util.ResourcesLoaderUtil;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.metrics.BcmBizMetricsServiceHelper;
import kd.fi.bcm.common.metrics.BcmMetricsEnum;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.template.MyTemplateProcessPlugin;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.util.MyTemplateUtil;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.util.NewMyTemplateUtil;
import java.util.Arrays;
import java.util.stream.Collectors;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.fi.bcm.common.reportenum.ReportAreaEnum;
import kd.fi.bcm.formplugin.analytics.QueryAnalysisPermHelper;
import kd.fi.bcm.formplugin.template.language.ExcelTemplateGenerator;
import kd.fi.bcm.formplugin.template.language.SpreadLanguageService;
import kd.fi.bcm.formplugin.template.util.TemplateExportPlugin;
import java.util.Comparator;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import com.google.common.collect.Maps;
import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.log.DataPermLogHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.reportlist.cache.ReportRedisCache;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.util.DefaultPageDimSettingUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.log.DataPermLogMultiLangEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.formplugin.linkagemapping.util.LinkageMappingUtil;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatUtil;
import kd.fi.bcm.spread.domain.view.builder.FreeStyleTemplateFinalBuilder;
import com.alibaba.fastjson.parser.Feature;
import java.util.Base64;
import kd.bos.bill.OperationStatus;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.formula.util.VDataFormulaUtils;
import kd.fi.bcm.business.integrationnew.provider.formula.FormulaConstant;
import kd.fi.bcm.business.template.model.MembSettingBaseDetail;
import kd.fi.bcm.business.util.SerialSpliter;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.enums.template.DisEffectWayEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.intergration.util.ShowFormulaUtil;
import kd.fi.bcm.formplugin.template.util.TemplateScanMemberService;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.util.DynamicUtils;
import kd.fi.bcm.spread.util.GZIPUtils;
import kd.fi.bcm.common.enums.PositionTypeEnum;
import kd.fi.bcm.common.enums.TemplateUsageEnum;
import kd.fi.bcm.spread.common.SheetConstant;
import kd.fi.bcm.spread.domain.view.builder.analymodel.CellField;
import kd.fi.bcm.business.extdata.model.DimFieldEntry;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.common.enums.DataTypeEnum;
import java.util.Collections;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.fi.bcm.formplugin.template.multiview.handle.StyleViewHandle;
import kd.fi.bcm.spread.domain.view.builder.PrintLogger;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.SystemSeparatorChar;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.WeaveInfoEnum;
import kd.fi.bcm.spread.domain.view.builder.analymodel.AnalyFloatAreaInfo;
import kd.fi.bcm.spread.domain.view.builder.analymodel.RptAnalySourceModel;
import kd.fi.bcm.spread.model.Dimension;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.template.model.BaseEntry;
import kd.fi.bcm.common.enums.SpreadSelectTypeEnum;
import kd.fi.bcm.common.util.DataEntityUtils;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.fi.bcm.business.convert.convertor.CvtInfluenceConvertor;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserServiceHelper;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.fi.bcm.business.util.TemplateUtils;
import kd.fi.bcm.fel.common.ObjectUtils;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;


public class MultiViewTemplateProcess extends AbstractTemplateBasePlugin implements IAfterEventHandle, ICommunicateBtwForm, MainPage {
	/**
	 * Logger shared by the whole class. It receives formula registration failures,
	 * save-transaction rollbacks, missing views while closing, and exceptions caught while adding
	 * an analysis float area.
	 */
	private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(MultiViewTemplateProcess.class);
	
	/**
	 * Same text as the "pageId" page-cache key. That key holds the page id of the floating child
	 * form that is open (area, float or sequence setting), so sendMsg can push each new cell
	 * selection into it. The code below uses the literal directly.
	 */
	private static final String PAGEID = "pageId";
	
	/**
	 * Key of the Tab control that switches between the style, member and cross views.
	 * contructReportTab builds it at runtime, and its current tab decides which item-click handler
	 * runs.
	 */
	protected static final String TAB_VIEW = "tab_view";
	
	/**
	 * Page-cache key for the template's variable JSON. afterCreateNewData copies the value in from
	 * the template model, and actionSave copies it back onto the model before saving, so edits
	 * made through the cache survive the save.
	 */
	protected static final String MAPPOS = "mapposforeb";
	
	/** 区域分析 */
	public static final String ANALYAREA = "analyarea";
	/** 区域分析——浮动区域 */
	protected static final String ANALYFLOATAREA = "analyfloatarea";
	/** 区域分析——源 */
	protected static final String ANALYAREASOURCE = "analyareasource";
	
	/**
	 * Page-type value "area". openFloat sends this literal to the area-setting form, and the same
	 * text is also the source-area field key below.
	 */
	private static final String PAGESIGN_AREA = "area";
	
	/**
	 * Page-cache keys for the scenario member found in the viewpoint or page dimensions.
	 * initPageviewPanelValues fills them and removes them when no scenario dimension exists.
	 * reportTabSelected toggles the scenario F7 pair only while the id key is present.
	 */
	private static final String convert2scenarioid = "convert2scenarioid";
	private static final String convert2scenarionumber = "convert2scenarionumber";
	
	/**
	 * Cache key for dimension info. confirmSettingArea and deleteAreaRelaSetting drop it, so it is
	 * rebuilt after the set of areas changes.
	 */
	private static final String DIM_CACHE_KEY = "diminfo";
	
	/** 区域分析回调 */
	public static final String CALL_BACK_4_ANALY_MEMB_SETTING = "callBack4AnalyMembSetting";

	/**
	 * Close-callback id of the analysis filter form opened for one cell of an analysis area.
	 * closedCallBack sends it to analyCellSettingCallBack.
	 */
	public static final String CALL_BACK_4_ANALY_CELL_SETTING = "callBack4AnalyCellSetting";

	/**
	 * Page-cache key for a JSON snapshot of the spread model, written by cacheLastOPSpreadManager
	 * before an analysis change. getLastOPSpreadManager reads it once and removes it, so each
	 * snapshot serves one comparison in dealMsg.
	 */
	public static final String LASTSM = "lastsm";
	
	/**
	 * Page-cache flag set when the language switch asks for a save first. While it is present,
	 * answering the save_comfirm prompt neither closes the window nor sets close_window. The flag
	 * is removed after the answer.
	 */
	public static final String SAVENOCLOSE = "savenoclose";

	/**
	 * Field keys of the source/target link panel. The source cell is described either by a
	 * dimension-combination text and number or by a plain cell index, and each row of entryentity
	 * describes one target template cell. Several keys share a value, such as SOURCE_AREA and
	 * PAGESIGN_AREA, or TARPAGE and TARAPAGE.
	 */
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
	
	/**
	 * Item keys of the link-panel toolbar: SAVE stores the link through save(), and OUT leaves
	 * link mode and restores the normal editor.
	 */
	public static final String SAVE = "save";
	public static final String OUT = "out";
	
	/**
	 * Edit-lock bookkeeping in the page cache. The old-mutex key is set once this page may edit:
	 * to the page id after the lock is granted, or to "P001" when that global parameter is off.
	 * The locked key is set when another user holds the lock. mutexControl, showFormulaPanel,
	 * isTemplateChanged and releaseOldMutexLock read them.
	 */
	private static final String PAGECACHE_OLD_MUTEX_KEY = "pageCache_oldMutexKey";
	private static final String PAGECACHE_LOCKED = "pageCache_locked";
	
	/** 记录sfr */
	private static final String sfr = "sfr";
	/** 记录sfc */
	private static final String sfc = "sfc";
	
	/**
	 * Names the "isModified" dirty flag. setModify, row/column changes and several callbacks set
	 * it; a successful save or the save prompt clears it. Only whether it is present matters.
	 */
	private static final String PAGECACHE_ISMODIFIED = "isModified";
	private static final String PAGECACHE_DELETE_CELLMEMBER = "deleteCellMember";
	
	
	/**
	 * Operation-log name for saving. It is logged with FAIL when the save transaction of a new
	 * template rolls back, and with SUCCESS after each successful save.
	 */
	private static OpNameMultiLangEnumBridge getOperationSave(){
        return new OpNameMultiLangEnumBridge("新增保存", "MultiViewTemplateProcess_1", "fi-bcm-formplugin", "Add Save");
    }
	


	/**
	 * Records which spreadsheet the last redirected click or double click came from. It starts as
	 * the template's own sheet and becomes "tar_spreadap" when the target preview reports the
	 * event. doubleClickLockedCell then fills the current target entry row instead of the source
	 * fields.
	 */
	private String CLICK_SPREAD_KEY = "template_spread";
	

	@Override
	public void initialize() {
		super.initialize();
		
		// 历史模板兼容处理
		dealOldHistoryTemplate();
		
		// The dimension F7 properties are added to the entity type only when the thread cache has
		// no "unbind" entry. afterCreateNewData binds them again through rebuildPageViewPanel, and
		// binding skips properties that already exist.
		if(ThreadCache.get("unbind") == null){
			bindCtrlMapping();
		}
		// The style-fill and year-variable buttons are hidden at initialisation, before any data
		// is created.
		getView().setVisible(false, new String[] { "btn_stylefill" });
		getView().setVisible(false, new String[] { "btn_yearvar" });
		// 黑科技控制
		if (BlackListUtils.hasFeatureInCm("CMTra")) {
			// Blacklisted features hide the formula tab, or the extension-area calculation and
			// setting buttons, for models that have those features turned off.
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
		// Only templates not stored by dimension are checked. Their viewpoint, page and
		// page-property entries should together cover every model dimension except two, and none
		// of them may be account or change type. Any other layout makes the defaults be rebuilt.
		if(!model.isSaveByDim()) {
			// This counts entries, not distinct numbers. The set filled below is used only for the
			// account and change-type tests.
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
			
			// Example: a model with 12 dimensions and 10 entries, none of them account or change
			// type, passes untouched. With 9 entries the difference is 3, so "allPoint" is
			// dropped, default dimension values are set and written back into the model, and the
			// model is cached again.
			int dimSize = MemberReader.getDimNumberMapNameById(model.getModelId()).size();
					
			if(dimSize - oldDimSize != 2  || oldDimNumber.contains(DimTypesEnum.ACCOUNT.getNumber()) || oldDimNumber.contains(DimTypesEnum.CHANGETYPE.getNumber())) {
				getPageCache().remove("allPoint");
				TemplateDimSettingUtil.setDefaultValue(this, model, getView(), false);
				TemplateDimSettingUtil.fillBack2TemplateModel(this, model, false);
				cacheTemplateModel(model);
			}
		}
	}

	
	
	@Override
	public void registerListener(EventObject e) {
		// After the base listeners, toolbar clicks from "toolbarap" are routed to itemClick. The
		// tab, spreadsheet and link-panel listeners are added below.
		super.registerListener(e);
		addItemClickListeners("toolbarap");
		
		Tab reporttab = this.getControl(TAB_VIEW);
        // Each tab change runs reportTabSelected, which also starts the delayed save when a save
        // was requested from another tab.
        reporttab.addTabSelectListener(this::reportTabSelected);
		// Registers the before/after handlers for value, formula, selection and row/column events
		// of the template sheet.
		initSpreadListener();
		// Clicks on the source and target locator fields go to click(), which opens the dimension
		// picker for the source cell, the target page or the target row/column.
		addClickListeners("sourcerowcol",TARPAGE,TARROWCOL,SOURCEROWCOLNUM,TARPAGENUM,TARROWCOLNUM);
		addItemClickListeners("redirecttool", "toolbarap", OUT, SAVE, "advcontoolbarap");
		
		// The target-template F7 gets beforeF7Select. That limits it to templates of this model
		// that have a common template type.
		BasedataEdit basedataEdit = this.getControl(TARTEMPLATE);
		basedataEdit.addBeforeF7SelectListener(this);
		
		EntryGrid entryGrid = this.getView().getControl(ENTRYENTITY);
		// Clicking a target row previews that row's target template in the "tar_spreadap" sheet.
		entryGrid.addRowClickListener(new RowClickEventListener() {

			@Override
			public void entryRowClick(RowClickEvent evt) {
				RowClickEventListener.super.entryRowClick(evt);
				IDataModel model = getModel();
				// Reads the target template of the clicked row. Any value that is not a
				// DynamicObject, meaning no template is chosen, leaves the JSON empty.
				int index = model.getEntryCurrentRowIndex(ENTRYENTITY);
				Object value = model.getValue(TARTEMPLATE, index);
				String spreadJson = "";
				String tarData = null;
				if(value instanceof DynamicObject) {
					long id = ((DynamicObject) value).getLong("id");
					TemplateModel templateModel = TemplateServiceHelper.getTemplateModelById(id);
					spreadJson = templateModel.getSpreadJson();
					tarData = templateModel.getData();
					// A target whose style JSON is empty falls back to its report JSON and report
					// data.
					if(StringUtil.isEmptyString(spreadJson)) {
						spreadJson = templateModel.getRptSpreadJson();
						tarData = templateModel.getRptData();
					}
				}
				// With no JSON at all, an empty sheet is shown. Otherwise the preview is built and
				// every cell from 0,0 to the sheet's maximum row and column count is locked, so
				// the preview can be clicked but not edited.
				if (StringUtil.isEmptyString(spreadJson)) {
					SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), "tar_spreadap",
							MultiDimQAStyleService.getInitSpreadJson(0, 0));
				} else {
					SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), "tar_spreadap", spreadJson);
					SpreadManager spreadManager = JsonSerializerUtil
							.toSpreadManager(tarData);
					Sheet sheet = spreadManager.getBook().getSheet(0);
					new SpreadEasyInvoker(getClientViewProxy(), "tar_spreadap").lockCell(0, 0, sheet.getMaxRowCount(),
							sheet.getMaxColumnCount());
				}
			}
		});
	}
	

    protected void reportTabSelected(TabSelectEvent evt) {
    	// Runs on every tab switch. The scenario F7 pair is toggled only when a scenario member
    	// was recorded: the formula tab shows the single-select "4formula" twin, and the other
    	// tabs show the normal scenario F7.
    	String tabKey = evt.getTabKey();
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
		// Entering the style view: extension columns are adjusted and the current float layout is
		// cached. Then the client is asked for its spread JSON, which comes back through
		// invokeAction into syncroStyle2Model. The actual view switch happens there, after the
		// JSON has been stored.
		if ("tab_style".equals(getCurrentViewTab())){
			adjustExtendColChange();
			//切换到样式引入标识
			MarkSpecialCell.cacheOldFloat(getPageCache(), this.getSpreadModel());
			Map<String, String> params = new HashMap<>(3);
			params.put("callback", "invokeAction");
			params.put("invokemethod", "syncroStyle2Model");
			SpreadClientInvoker.invokeGetSpreadJsonMethod(this.getClientViewProxy(), "template_spread", params);
		} else {
			// Other tabs switch at once. If a save was requested while another tab was showing
			// (the dosave flag), the value view is forced and the save round trip starts here.
			ViewSwitchers dftSwitcher = new ViewSwitchers();
	        dftSwitcher.switchView(tabKey, this, "template_spread", false);
	        
	        if(isTrueFlagInCache("dosave")) {
	        	switchSpreadView("SwitchView_ValueView");
	        	invokeSaveEvent();
	        }
		}
		
		// The member view starts with an empty status-bar model sent to the client.
		if(isIncludeViewsOnCurrView(new String[]{"tab_memb"})) {
			StatusBarModel statusBarModel = new StatusBarModel();
			
			SpreadClientInvoker.invokeSetDisplayContent(this.getClientViewProxy(), "template_spread", statusBarModel);
		}
		
		// On the style view the context-menu items are reset. Unless this tab change is part of a
		// save, values and formulas left inside data areas are cleared on the client, and the
		// spread model is cached again.
		if(isIncludeViewsOnCurrView("tab_style")){// 切换到样式视图标识
			setViewSpreadJs();
			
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
			
			// Locked-cell display is switched on only below V6, as checked inside
			// sendShowLockCell.
			sendShowLockCell();
		}
		// The dosave flag lasts for one tab change only, so a later manual switch does not trigger
		// another save.
		getPageCache().remove("dosave");
        
        // The edit lock is checked again after each switch, so a read-only page stays locked after
        // its view is rebuilt.
        this.mutexControl();
    }

	
	
	/**
	 * 模板扩展数据区结束行/列是否发生变化，如果发生变化，需要调整一下单元格状态
	 */
	private void adjustExtendColChange() {
		// Only templates stored by dimension have extension areas to adjust. The spread model is
		// cached again only when the utility reports that it changed something.
		SpreadManager spreadManager = getSpreadModel();
		if(getTemplateModel().isSaveByDim()){
			if(TemplateExtDataAreaUtil.adjustExtendColChange(spreadManager, false)) {
				cacheSpreadModel(spreadManager);
			}
		}
	}


	public void syncroStyle2Model(String spreadJson) {
		// Callback named in reportTabSelected. The client's style JSON is stored on the template
		// model before the view switch, so the style view is rebuilt from the newest layout and
		// the lock is checked afterwards.
		getTemplateModel().setSpreadJson(spreadJson);
        cacheTemplateModel();
        Tab reporttab = this.getControl(TAB_VIEW);
        ViewSwitchers dftSwitcher = new ViewSwitchers();
        dftSwitcher.switchView(reporttab.getCurrentTab(), this, "template_spread", false);
		
        this.mutexControl();
	}
    
	private void beforeCleanCellDimMember(Cell cell){
		// Members are cleared only when the cell lies inside a data area. A cell outside every
		// area keeps its user object unchanged.
		PositionInfo position = TemplateUtil.getOverlapPosition(cell.getRow(), cell.getCol(),
				this.getSpreadModel());
		if(position != null){
			cell.clearMembersOfUserObject();
		}
	}



    protected void initSpreadListener() {

        // 修改单元格值前校验
        registerBeforeEvent(EventConstant.ActionName.UPDATE_VALUE, e -> {
            // Before a value update on the style tab, two rules apply. A non-formula value typed
            // into a data-area cell is set back to null, and any edit of a sequence (row-number)
            // area cell is undone with the value the model still holds. Both cancel the event and
            // leave a page-cache flag, which the multi-value after-event turns into one tip.
            Object result = e.getParam();
            Cell cell = (Cell)e.getSource();
            if (isIncludeViewsOnCurrView("tab_style")) {
                //数据区域不可填写数值
                if (!new TemplateEntryFormulaCheck(getTemplateModel(), getSpreadModel()).singleCellValueCheck(cell) && result != null && !cell.hasFormula()) {
                    cell.setValue(null);
                    SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "template_spread", Lists.newArrayList(packedUpdateCellMap(cell.getRow(), cell.getCol(), null)));
                    e.setCancel(true);
                    getPageCache().put("update_value_fail", "true");
                }

                //序号区取消修改数据
                if (TemplateVerification.isSeqDataAreaRange(cell.getRow(), cell.getCol(), getSpreadModel())) {
                    // The model still has the old value, and it is sent back to the client, so the
                    // user's typing disappears from the sequence cell.
                    Object value = cell.getValue();
                    cell.setValue(value);
                    SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "template_spread", Lists.newArrayList(packedUpdateCellMap(cell.getRow(), cell.getCol(),
                            value)));
                    e.setCancel(true);
                    getPageCache().put("update_value_fail_for_seq", "true");
                }
            } else {
                // 非样式页签清空单元格值时，先清理单元格维度成员
                if (Objects.isNull(result) || kd.bos.util.StringUtils.isEmpty(result.toString())) {
                    // On the member and cross tabs, clearing a cell (null or empty text) first
                    // removes its dimension members when the cell is inside a data area.
                    beforeCleanCellDimMember(cell);
                }
            }
        });
        registerAfterEvent(EventConstant.ActionName.UPDATE_VALUE, e -> {
            // After a value update, an extension column header that no longer lies in any
            // extension area loses its ext_col mark, and nothing else runs for that cell.
            Cell cell = (Cell) e.getSource();
            String colNumber = cell.getEXTUserObject();
            if (kd.bos.util.StringUtils.isNotEmpty(colNumber) && isIncludeViewsOnCurrView("tab_style")) {
                PositionInfo position = TemplateUtil.getExtPosByExtHeader(cell.getRow(), cell.getCol(), getSpreadModel());
                if (position == null) {
                    cell.removeUserObject("ext_col");
                    return;
                }
            }
            //仅成员页签更新单元格成员到模型
            if (isIncludeViewsOnCurrView("tab_memb")) {
                // Only the member tab turns typed text into cell dimension members in the model.
                // The client update commands produced for that are merged into one call.
                handleUpdateValueEvent(cell);
            }
            if (isIncludeViewsOnCurrView("tab_style")) {
                // On the style tab, a formula cell whose value was cleared also loses its formula.
                if (cell.hasFormula()) {
                    if (cell.getValue() == null || kd.bos.util.StringUtils.isEmpty(cell.getValue().toString())) {
                        cell.setFormula(null);
                    }
                }
            }
        });
        registerAfterEvent(EventConstant.ActionName.UPDATE_MULVALUE, e -> {
            // Tips for refused updates appear once per multi-cell update, after all cells were
            // processed. Their flags are removed so the next edit starts clean.
            if (getPageCache().get("update_value_fail") != null) {
                getView().showTipNotification(ResManager.loadKDString("报表模板中数据区域不可填写数值。", "MultiViewTemplateProcess_4", "fi-bcm-formplugin", new Object[0]));
                getPageCache().remove("update_value_fail");
            }
            if (getPageCache().get("update_value_fail_for_seq") != null) {
                getView().showTipNotification(ResManager.loadKDString("行次设置区域的单元格只能在行次设置界面设置值。", "MultiViewTemplateProcess_108", "fi-bcm-formplugin", new Object[0]));
                getPageCache().remove("update_value_fail_for_seq");
            }
        });

        //单元格选中监听
        registerAfterEvent(EventConstant.ActionName.CELL_SELECT, e -> {
            // Each cell selection is first pushed to any open floating child form through sendMsg.
            sendMsg();
            // A selection saved before a view rebuild is restored on the member and cross tabs. On
            // the style tab it is simply dropped.
            String select = getPageCache().get("spread_selector_view");
            if (kd.bos.util.StringUtils.isNotEmpty(select)) {
                if (!isIncludeViewsOnCurrView("tab_style")) {
                    reSelectCell();
                    return;
                } else {
                    getPageCache().remove("spread_selector_view");
                }
            }
            // Shows the dimension members of the newly selected cell.
            showdiplayCellDimMember();
        });


        //单元格选中重定向监听
        registerBeforeEvent(EventConstant.ActionName.CELL_SELECT_4REDIRECT, e -> {
            //点击的是目标表格时记录表格标识
            if ("tar_spreadap".equals(e.getParam())) {
                // Remembers that the target preview sheet was clicked and cancels the default
                // handling of that click.
                CLICK_SPREAD_KEY = "tar_spreadap";
                e.setCancel(true);
            }
        });
        registerBeforeEvent(EventConstant.ActionName.DOUBLECLICK_CELL_4REDIRECT, e -> {
            //双击的是目标表格时记录表格标识
            if ("tar_spreadap".equals(e.getParam())) {
                // Double clicks on the target preview are only recorded here;
                // doubleClickLockedCell reads the key to decide whether a source or a target cell
                // is being linked.
                CLICK_SPREAD_KEY = "tar_spreadap";
            }
        });

        //监听修改公式事件
        registerBeforeEvent(EventConstant.ActionName.UPDATE_FORMULA, e->{
            // Before a formula update, three refusals are possible. Extension areas take no
            // formulas. Sequence areas take no formulas and get their old value back. A cell for
            // which checkCanAddFormula returns a message also refuses. Each refusal cancels the
            // event and leaves a flag for the after-event tip.
            Cell cell = (Cell) e.getSource();
            //拓展数据区域禁止修改公式
            PositionInfo position = TemplateUtil.getOverlapPosition(cell.getRow(), cell.getCol(),  getSpreadModel());
            if (position != null && position.getExtendInfo() != null) {
                cell.setFormula(null);
                SpreadClientInvoker.invokeSetFormulaMethod(getClientViewProxy(), "template_spread", Lists.newArrayList(packedSetFormulaCellMap(cell.getRow(), cell.getCol(), null)));
                e.setCancel(true);
                getPageCache().put("update_formula_fail", "true");
                return;
            }

            //序号区取消修改公式，并还原单元格值
            if (TemplateVerification.isSeqDataAreaRange(cell.getRow(), cell.getCol(), getSpreadModel())) {
                Object value = cell.getValue();
                cell.setFormula(null);
                SpreadClientInvoker.invokeSetFormulaMethod(getClientViewProxy(), "template_spread", Lists.newArrayList(packedSetFormulaCellMap(cell.getRow(), cell.getCol(),
                        null)));
                cell.setValue(value);
                SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "template_spread", Lists.newArrayList(packedUpdateCellMap(cell.getRow(), cell.getCol(),
                        value)));
                e.setCancel(true);
                getPageCache().put("update_formula_fail_for_seq", "true");
                return;
            }


            // The model cell may not hold the new formula yet, so the event parameter is used when
            // the cell formula is empty.
            String value = cell.getFormula();
            if (kd.bos.util.StringUtils.isEmpty(value)) {
                value = String.valueOf(e.getParam());
            }
            if (kd.bos.util.StringUtils.isNotEmpty(value)) {
                String msg = checkCanAddFormula(cell.getRow(), cell.getCol());
                if (kd.bos.util.StringUtils.isNotEmpty(msg)) {
                    getPageCache().put("set_formula_fail", "true");
                    SpreadClientInvoker.invokeSetFormulaMethod(getClientViewProxy(), "template_spread", Lists.newArrayList(packedSetFormulaCellMap(cell.getRow(),
                            cell.getCol(), null)));
                    e.setCancel(true);
                }
            }
            // 手动录入公式，普通单元格也有操作，标记一下
            cell.getUserObject().put("c_f", true);
            // Each formula edit that reaches this point marks the cell with c_f and flags the
            // template as modified.
            setModify(true);
        });
        registerAfterEvent(EventConstant.ActionName.UPDATE_MULFORMULA, e->{
            // One tip at most per multi-formula update. An extension-area refusal is reported
            // first, then a combination refusal, then a sequence-area refusal.
            if (getPageCache().get("update_formula_fail") != null) {
                getView().showTipNotification(ResManager.loadKDString("报表模板中拓展数据区域不可填写公式。", "MultiViewTemplateProcess_91", "fi-bcm-formplugin", new Object[0]));
                getPageCache().remove("update_formula_fail");
            } else if (getPageCache().get("set_formula_fail") != null) {
                getView().showTipNotification(ResManager.loadKDString("单元格维度组合不可填写公式。", "MultiViewTemplateProcess_99", "fi-bcm-formplugin", new Object[0]));
                getPageCache().remove("set_formula_fail");
            } else if (getPageCache().get("update_formula_fail_for_seq") != null) {
                getView().showTipNotification(ResManager.loadKDString("报表模板中行次设置区域不可填写公式。", "MultiViewTemplateProcess_104", "fi-bcm-formplugin", new Object[0]));
                getPageCache().remove("update_formula_fail_for_seq");
            }
        });

        //监听行号列号操作事件，触发校验操作
        registerBeforeEvent(EventConstant.ActionName.ADD_ROW, this::operationCheck);
        registerBeforeEvent(EventConstant.ActionName.REMOVE_ROW, this::operationCheck);
        registerBeforeEvent(EventConstant.ActionName.ADD_COL, this::operationCheck);
        registerBeforeEvent(EventConstant.ActionName.REMOVE_COL, this::operationCheck);
        // After a row or column change, and after inserting copied cells, invokeAddOrRemove
        // applies the change on the client and moves the data areas. Inserting copied cells has no
        // before-check.
        registerAfterEvent(EventConstant.ActionName.ADD_ROW, this::invokeAddOrRemove);
        registerAfterEvent(EventConstant.ActionName.REMOVE_ROW, this::invokeAddOrRemove);
        registerAfterEvent(EventConstant.ActionName.ADD_COL, this::invokeAddOrRemove);
        registerAfterEvent(EventConstant.ActionName.REMOVE_COL, this::invokeAddOrRemove);
        registerAfterEvent(EventConstant.ActionName.INSERT_COPIED_CELL, this::invokeAddOrRemove);
    }

    /**
     * 标记当前模板有修改
     */
    public void setModify(boolean flag) {
        // Any non-null value marks the template as dirty for isTemplateChanged. Other code writes
        // "true" under the same key; only whether the key is present matters.
        if (flag) {
            getPageCache().put("isModified", "1");
        } else {
            getPageCache().remove("isModified");
        }
    }

    /**
     * 重新选中缓存中记录的选区
     */
    private void reSelectCell() {
        // The selection was saved earlier by a cross-view action, an area change or a member
        // callback, just before the view was rebuilt.
        String select = getPageCache().get("spread_selector_view");
        if (kd.bos.util.StringUtils.isNotEmpty(select)) {
            SpreadSelector spreadSelector = (SpreadSelector) ObjectSerialUtil.deSerializedBytes(select);
            Map<String, Object> params = new HashMap<>(16);
            params.put(SpreadProperties.FieldInsertMethod.R.k(), spreadSelector.getStartRow());
            params.put(SpreadProperties.FieldInsertMethod.C.k(), spreadSelector.getStartCol());
            // Counts are inclusive. For example, a selection from row 2 to row 4 gives a row count
            // of 3.
            params.put(SpreadProperties.FieldInsertMethod.RC.k(), spreadSelector.getEndRow() - spreadSelector.getStartRow() + 1);
            params.put(SpreadProperties.FieldInsertMethod.CC.k(), spreadSelector.getEndCol() - spreadSelector.getStartCol() + 1);
            SpreadClientInvoker.invokeSetSelectionsMethod(getClientViewProxy(), "template_spread", params);
            // The restored selection becomes the current one in the page cache, and the pending
            // copy is removed so it is restored only once. The in-memory selector is reset to
            // null.
            getPageCache().put("spread_selector", select);
            getPageCache().remove("spread_selector_view");
            setSelector(null);
            // Cell members are shown again only on the member and cross tabs.
            if (isIncludeViewsOnCurrView("tab_memb", "tab_cross")) {
                showdiplayCellDimMember();
            }
        }
    }

    public boolean isIncludeViewsOnCurrView(String... views) {
        // Reads the live current tab of the Tab control, unlike getCurrentViewTab, which reads the
        // cached key "tab_current_key".
        Tab reporttab = this.getControl("tab_view");
        String currView = reporttab.getCurrentTab();
        for (String view : views) {
            if (currView.equals(view)) {
                return true;
            }
        }
        return false;
    }


    private void operationCheck(NotifyEvent notifyEvent) {
        //行列增删前校验：删列校验列字段，删行后拓展数据区域至少保留两行，列头行不允许删除，拓展数据区域不允许插列
        MarkSpecialCell.cacheOldFloat(getPageCache(), getSpreadModel());
        // The current float layout is cached first so later redraws can compare with it. Operation
        // 1 with DELETECOL is a column delete and is checked field by field. The other checks
        // handle row deletes and column inserts.
        AskExcuteInfo info = (AskExcuteInfo) notifyEvent.getSource();

        if (info.getOperation() == 1 && info.getMethod() == RowColExcuteEnum.DELETECOL) {
            Set<PositionInfo> postionInfoSet = this.getSpreadModel().getAreaManager().getPostionInfoSet();
            // With no data areas there is nothing to protect, and the column delete goes ahead.
            if (!postionInfoSet.isEmpty()) {
                List<Integer> operationdata = info.getOperationdata();
                //若区域显示在当前维度行或列中，则需要弹出提示框。
                String tips = this.checkColField(operationdata);
                // A non-empty tip cancels the whole delete, so no extension fields are removed.
                if (kd.bos.util.StringUtils.isNotEmpty(tips)) {
                    notifyEvent.setCancel(true);
                    getView().showTipNotification(tips);
                    return;
                }
                //删除列信息，若删除列包含扩展成员列，则删除改列对应的扩展字段信息
                postionInfoSet.forEach(ps -> {
                    // Every deleted column index is tried against every area; deleteExtColField
                    // ignores areas that do not contain the column.
                    if (ps != null) {
                        operationdata.forEach(index -> {
                            this.deleteExtColField(ps, index);
                        });
                    }
                });
            }
        } else {
            // Checks run in this order: the at-least-two-rows rule for row deletes, then the
            // extension header row, then inserting columns into an extension area. The second and
            // third checks test only the method, not the operation code.
            if (info.getOperation() == 0 && info.getMethod() == RowColExcuteEnum.DELETEROW && isNotAllowDeleteRow(info)) {
                notifyEvent.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("删行失败，拓展数据区域至少保留两行。", "MultiViewTemplateProcess_87", "fi-bcm-formplugin", new Object[0]));
            } else if (info.getMethod() == RowColExcuteEnum.DELETEROW && this.isDeleteExtColHeaderRow(info.getOperationdata())) {
                notifyEvent.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("删行失败，拓展数据区域列头行不允许删除。", "MultiViewTemplateProcess_86", "fi-bcm-formplugin", new Object[0]));
            } else if (info.getMethod() == RowColExcuteEnum.INSERTCOL && this.isInsetExtDataAreaCol(info)) {
                notifyEvent.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("插列失败，拓展数据区域不允许插入列。", "MultiViewTemplateProcess_98", "fi-bcm-formplugin", new Object[0]));
            }
        }

    }

    /**
     *插列,是否涉及拓展数据区域,不允许插列
     */
    private boolean isInsetExtDataAreaCol(AskExcuteInfo info) {
        // Returns true as soon as any selected column index lies between the X start and X end of
        // an extension area. Areas without extension info are skipped.
        Set<PositionInfo> postionInfoSet = this.getSpreadModel().getAreaManager().getPostionInfoSet();
        for (PositionInfo ps : postionInfoSet) {
            // 如果是展开区域，则判断所选的列是否在展开区域内
            if (ps.getExtendInfo() == null)
                continue;
            RangeModel rangeModel = new RangeModel(ps.getAreaRange());

            // 当前区域是否有所选列
            if (info.getOperationdata().stream().anyMatch(index -> (index >= rangeModel.getX_start() && index <= rangeModel.getX_end()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 是否不允许删行
     * 所选的行号删除后，若某个拓展数据区域剩余不足两行，则不允许删行
     */
    private boolean isNotAllowDeleteRow(AskExcuteInfo info) {
        // With no areas at all, a row delete is always allowed. Otherwise any extension area that
        // would keep fewer than two rows refuses it.
        Set<PositionInfo> postionInfoSet = this.getSpreadModel().getAreaManager().getPostionInfoSet();
        if (postionInfoSet.isEmpty())
            return false;
        return postionInfoSet.stream().anyMatch(positionInfo -> positionInfo.getExtendInfo() != null && isDoExtAreaRange(positionInfo, info.getOperationdata(), true));
    }

    /**
     *isDoRow=true,表示行操作，返回区域删除所选行后是否剩余不足两行
     *isDoRow=false,表示列操作，返回所选列是否都在区域列范围内
     */
    private boolean isDoExtAreaRange(PositionInfo ps, List<Integer> operationdata, boolean isDoRow) {
        // Row mode: each row number of the area, minus one, is compared with the deleted indices.
        // Example: an area with rows 3 to 6 and deleted indices 2, 3 and 4 keeps one row, which is
        // below two, so the delete is refused.
        if (isDoRow) {
            String[] rows = ExcelUtils.calRowAxisSerial(ps.getAreaRange());
            int count = 0;
            for (String row : rows) {
                if (operationdata.contains(Integer.parseInt(row) - 1)) {
                    count++;
                }
            }
            return (rows.length - count) < 2;
        } else {
            // Column mode compares only the first and last entries of operationdata with the
            // area's column bounds, so the indices must be in ascending order for the test to
            // cover the whole list.
            String[] split = ps.getAreaRange().split(":");
            int minCol = ExcelUtils.pos2X(split[0]);
            int maxCol = ExcelUtils.pos2X(split[1]);
            return minCol <= operationdata.get(0) && maxCol >= operationdata.get(operationdata.size() - 1);
        }
    }


    /**
     * 行列增删后，同步前端表格并调整模板区域
     */
    private void invokeAddOrRemove(NotifyEvent notifyEvent) {
        // Reconciles the server model after the client reports a row/column change. Special cells
        // are redrawn before and after, so their marks follow the moved lines.
        AskExcuteInfo info = (AskExcuteInfo) notifyEvent.getSource();

        //插行后会错乱处理特殊单元格
        MarkSpecialCell.dealSpecialCells(getModelId(), this.getView(), this.getSpreadModel(), "template_spread", false);

        //行列插入, 在模板开启直接保存到数据库的情况下,需要走撤销处理
        boolean isSupportUndo = ConfigServiceHelper.getBoolParam(getModelId(), "isSupportUndo");
        // For row and column methods, isMatchArea ends true when at least one data area contains
        // the changed lines (the loop stops at the first match), and false when none do.
        boolean isMatchArea = true;
        for (PositionInfo positionInfo : getSpreadModel().getAreaManager().getPostionInfoSet()) {
            if ((RowColExcuteEnum.DELETECOL == info.getMethod() || RowColExcuteEnum.INSERTCOL == info.getMethod())) {
                isMatchArea = SpreadAreaUtil.matchColsInArea(info.getOperationdata(), positionInfo);
            } else if ((RowColExcuteEnum.DELETEROW == info.getMethod() || RowColExcuteEnum.INSERTROW == info.getMethod())) {
                isMatchArea = SpreadAreaUtil.matchRowsInArea(info.getOperationdata(), positionInfo);
            }
            if (isMatchArea) {
                break;
            }
        }
        // 不是针对模版模型直接保存的情况下, 不走普通的撤销动作
        if (!getTemplateModel().isSaveByDim()) {
            isMatchArea = false;
        }

        // 模板区域为空,不走普通的撤销动作
        if (getSpreadModel().getAreaManager().getPostionInfoSet().isEmpty()) {
            isMatchArea = false;
        }
        // Both branches send the same command to the client. The first marks it as undoable, which
        // happens when undo is supported and the change does not touch a data area of a
        // dimension-stored template with areas. A change that already is an undo is not sent
        // again.
        if (isSupportUndo && !info.isUndo() && !isMatchArea) {
            info.setUndo(true);
            LinkedHashMap<String, Object> map = new LinkedHashMap<>();
            map.put("status", true);
            map.put("data", info.getOperationdata());
            map.put("isUndo", info.isUndo());
            //复制行插列不应用样式
            if (EventConstant.ActionName.INSERT_COPIED_CELL == info.getActionname()) {
                map.put("copyStyle", false);
            }

            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            clientViewProxy.invokeControlMethod("template_spread", info.getMethod().getMethod(), new Object[]{map});
        } else {
            if (!info.isUndo()) {
                LinkedHashMap<String, Object> map = new LinkedHashMap<>();
                map.put("status", true);
                map.put("data", info.getOperationdata());
                map.put("isUndo", info.isUndo());
                //复制行插列不应用样式
                if (EventConstant.ActionName.INSERT_COPIED_CELL == info.getActionname()) {
                    map.put("copyStyle", false);
                }
                IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
                clientViewProxy.invokeControlMethod("template_spread", info.getMethod().getMethod(), new Object[]{map});
            }
        }

        // From here the server follows the client. Sequence info is refreshed, areas move with the
        // change, float models are corrected, extension areas whose columns no longer match are
        // removed, and sequence areas get new bounds using the sequence info collected along the
        // way.
        TemplateSeqUtil.updateSequenceInfo(getSpreadModel());

        List<SequenceInfo> removeSequenceInfo = adjustPosition(info);

        TemplateFloatUtil.setRightFloatModel(getSpreadModel(), getTemplateModel());

        // 给包括当前区域以及后面区域添加或删除展开区域的偏移量
        adjustExtRange(removeSequenceInfo);

        //行列移动后，调整序号区域边界
        TemplateSeqUtil.adjustSeqArea(getSpreadModel(), removeSequenceInfo);

        // The template model is cached before special cells are drawn again. Formulas are then
        // pulled back from the client, because the client shifted their references.
        cacheTemplateModel();

        MarkSpecialCell.dealSpecialCells(getModelId(), this.getView(), this.getSpreadModel(), "template_spread", true);

        updateFrontFormulaToData();

        // Float offsets are reset for deletes, copied cells are laid down, and the template is
        // marked as modified.
        uodateOffset(notifyEvent);

        copyCellsTo(info);
        getPageCache().put("isModified", "true");

    }

    /**
     * Drops extension areas whose columns no longer fit their extension model. The sequence info
     * of each dropped area is appended to the caller's list, so adjustSeqArea can clean up their
     * sequence ranges.
     */
    private void adjustExtRange(List<SequenceInfo> removeSequenceInfo) {
        SpreadManager newspread = getSpreadModel();
        Set<PositionInfo> postionInfoSet = newspread.getAreaManager().getPostionInfoSet();
        if(postionInfoSet.isEmpty()){
            return;
        }
        //判断表单中是否存在拓展数据区域
        boolean isHasExtDatageArea = postionInfoSet.stream().anyMatch(ps -> ps.getExtendInfo() != null);
        // An area is removed when its extension model has no fields, when it has no header
        // columns, or when none of its columns matches a field number of the model. It is then
        // unmarked on the client and dropped from the template entries.
        if(isHasExtDatageArea){

            //获取当前模型下的所有拓展数据模型
            Map<String, Long> allExtendDataModel = TemplateExtendModelRefUtil.getAllExtendDataModel(getModelId());
            Set<PositionInfo> removeList = new HashSet(16);
            postionInfoSet.forEach(ps -> {
                ExtendInfo extendInfo = ps.getExtendInfo();
                if(extendInfo != null){
                    //根据拓展信息中的模型标识获取拓展数据模型
                    String extModelNumber = extendInfo.getExtModelNumber();
                    // Each area's extension model is found by its number in the map of all
                    // extension models of this model.
                    ExtendsModel extendsModel = new ExtendsModel().getExtendsModel(allExtendDataModel.get(extModelNumber));
                    List<ExtFieldEntry> extFieldEntry = extendsModel.getExtFieldEntry();
                    if(extFieldEntry.isEmpty()){
                        ps.getExtendInfo().setColChange(true);
                        removeList.add(ps);
                    }else{
                        //判断拓展的列头字段是否包含模型中的列头字段
                        List<String> cols = extendInfo.getCols(true);
                        if (cols == null || cols.isEmpty()) {
                            ps.getExtendInfo().setColChange(true);
                            removeList.add(ps);
                        }
                        else
                        {
                            boolean anyMatch = cols.stream().anyMatch(col -> {
                                return extFieldEntry.stream().anyMatch(extField -> {
                                    return extField.getExtField().getNumber().equals(col);});
                            });
                            if (!anyMatch)
                            {
                                ps.getExtendInfo().setColChange(true);
                                removeList.add(ps);
                            }
                        }
                    }
                }
            });
            // Areas are removed from the spread model first. The client marks and the template
            // entries are cleaned afterwards, only when something was removed.
            newspread.getAreaManager().getPostionInfoSet().removeAll(removeList);
            if(!removeList.isEmpty()){
                cacheSpreadModel(newspread);
                //清除拓展区域标记
                MarkSpecialCell.markExtDataAreaCells(removeList,false,getView(),"template_spread",newspread,getModelId(),true);
            }
            // Template entries are matched to removed areas by their range text.
            List<AreaRangeEntry> removetmplist =new ArrayList<>(16);
            getTemplateModel().getAreaRangeEntries().forEach(areaRangeEntry -> {
                removeList.forEach(postionInfo -> {
                    if (postionInfo.getAreaRange().equals(areaRangeEntry.getAreaRange())) {
                        removetmplist.add(areaRangeEntry);
                    }
                    SequenceInfo sequenceInfo = postionInfo.getSequenceInfo();
                    if(sequenceInfo!=null){
                        removeSequenceInfo.add(sequenceInfo);
                    }
                });
            });
            getTemplateModel().getAreaRangeEntries().removeAll(removetmplist);
        }
    }



    /**
     * 是否删除了扩展区域列头
     * @param operationdata
     * @return
     */
    private boolean isDeleteExtColHeaderRow(List<Integer> operationdata){
        // The row number of an extension area's start position, minus one, is compared with the
        // deleted row indices. A match in any extension area refuses the delete, because that row
        // holds the column headers.
        SpreadManager newspread = getSpreadModel();
        Set<PositionInfo> postionInfoSet = newspread.getAreaManager().getPostionInfoSet();
        boolean anyMatch = false;
        if(!postionInfoSet.isEmpty()){
            anyMatch = postionInfoSet.stream().anyMatch(ps ->{
                if(ps.getExtendInfo() != null){
                    Point point = ExcelUtils.pos2Point(ps.getStartPosition());
                    return operationdata.contains(point.y-1);
                }
                return false;
            });
        }
        return anyMatch;
    }

	
	

    /**
     * 复制单元格JSON信息
     * @param info
     */
    private void copyCellsTo(AskExcuteInfo info){
        // Only inserted copied cells need this. The copied range is sent back to the client for
        // sheet 0 with type 0, and its source is adjusted for the lines that were inserted.
        if(EventConstant.ActionName.INSERT_COPIED_CELL == info.getActionname()){
            Map<String,Object> data = new HashMap<>(10);
            List<Map<String,Object>> rangeList = new ArrayList<>(10);
            Map<String, Object> range = adjustRange(info);
            rangeList.add(range);
            data.put(SpreadProperties.CopyCellsToMethod.RANGE.k(), rangeList);
            data.put(SpreadProperties.CopyCellsToMethod.SI.k(), 0);
            data.put(SpreadProperties.CopyCellsToMethod.TYPE.k(), 0);
            SpreadClientInvoker.invokecopyCellsToMethod(getClientViewProxy(), "template_spread",data);
        }
    }
    /**
     * 调整range
     * @param info
     * @return
     */
    private Map<String,Object> adjustRange(AskExcuteInfo info) {
        // Reuses the operation's own map: its "area" entry is removed, and the source start is
        // moved when the insert lies at or before it.
        Map<String, Object> operationDataMap = info.getOperationDataMap();
        operationDataMap.remove("area");
        List<Integer> operationdata = info.getOperationdata();
        int fromRow = (int) operationDataMap.get(SpreadProperties.CopyCellsToMethod.FROMROW.k());
        int fromCol =(int) operationDataMap.get(SpreadProperties.CopyCellsToMethod.FROMCOL.k());
        // 行变动调整起始行，列变动调整起始列
        if (0 == info.getOperation() && operationdata.get(0) <= fromRow) {
            // Example: copying from row 7 while two rows are inserted at index 5 moves the source
            // start to row 9, because the original lines shifted down by two.
            operationDataMap.put(SpreadProperties.CopyCellsToMethod.FROMROW.k(), fromRow + operationdata.size());
        }else if(0 != info.getOperation() && operationdata.get(0) <= fromCol){
            operationDataMap.put(SpreadProperties.CopyCellsToMethod.FROMCOL.k(), fromCol + operationdata.size());
        }
        return operationDataMap;
    }

    /**
     *  链接维度删除行列时调整偏移量
     * @param notifyEvent
     */
    private void uodateOffset(NotifyEvent notifyEvent){
        // Only removals can push an offset past the end of a float's dynamic range. Direction 1
        // compares with the range's row count, any other direction with its column count. An
        // offset equal to or above the count is reset to 0; for example, a three-row range with
        // offset 3 gets offset 0.
        if (notifyEvent.getActionName() == EventConstant.ActionName.REMOVE_COL || notifyEvent.getActionName() == EventConstant.ActionName.REMOVE_ROW) {
            for (PositionInfo p:getSpreadModel().getAreaManager().getPostionInfoSet()) {
                for (BasePointInfo basePointInfo: p.getBasePoints()) {
                    List<String> rows = (List) SpreadAreaUtil.getRow(basePointInfo.getDynaRange());
                    List<String> cols = (List) SpreadAreaUtil.getCol(basePointInfo.getDynaRange());
                    for (BasePointInnerLineInfo basePointInnerLineInfo : basePointInfo.getBasePointInnerLineInfo()) {
                        if (basePointInfo.getDirect() == 1) {
                            if (rows.size() <= basePointInnerLineInfo.getOffset()) {
                                basePointInnerLineInfo.setOffset(0);
                            }
                        } else {
                            if (cols.size() <= basePointInnerLineInfo.getOffset()) {
                                basePointInnerLineInfo.setOffset(0);
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * 获取前端公式，callback = invokeAction，invokemethod = updateFormula; 
     * spread回调后再调用updateFormula将公式更新到模型
     */
    private void updateFrontFormulaToData() {
        // Asks the client for all formulas of sheet 0. The reply comes back through invokeAction
        // into updateFormula.
        Map<String, String> params = new HashMap<>();
        params.put(SpreadProperties.SetUpdateFrontFormula.SI.k(), "0");
        params.put(SpreadProperties.SetUpdateFrontFormula.OPTIONS.k(), "all");
        params.put(SpreadProperties.SetUpdateFrontFormula.CALLBACK.k(), "invokeAction");
        params.put(SpreadProperties.SetUpdateFrontFormula.INVOKEMETHOD.k(), "updateFormula");
        SpreadClientInvoker.invokeGetFormulaMethod(this.getClientViewProxy(), "template_spread", params);
    }

    /**
     * 将前端返回的公式更新到模型
     * @param formulaJson
     */
    public void updateFormula(Object formulaJson) {
        // 如果存在数据，就执行后面的更新数据
        if (formulaJson instanceof String && kd.bos.util.StringUtils.isNotEmpty(formulaJson.toString())) {

            // The reply is compressed text holding an array. Each element gives a row, a column
            // and a formula that overwrite the model's cell formula. An empty or non-string reply
            // changes nothing and caches nothing.
            JSONArray objArray = JSON.parseArray(ObjectSerialUtil.uncompress(formulaJson.toString()));
            Sheet sheet = getSpreadModel().getBook().getSheet(0);
            for (int i = 0; i < objArray.size(); i++) {
                JSONObject json = objArray.getJSONObject(i);
                int r = json.getIntValue(SpreadProperties.SetUpdateFrontFormula.R.k());
                int c = json.getIntValue(SpreadProperties.SetUpdateFrontFormula.C.k());
                String f = json.getString(SpreadProperties.SetUpdateFrontFormula.F.k());
                sheet.getCell(r, c).setFormula(f);
            }
            cacheSpreadModel();
        }
    }
    /**
     * 调整区域维度范围
     * @param info
     * @return
     */
    private List<SequenceInfo> adjustPosition(AskExcuteInfo info) {
        // Each index in operationdata is applied in turn to every template area entry that still
        // maps to a spread position, with a step of -1 for deletes and +1 for inserts.
        boolean isDelete = info.getMethod()== RowColExcuteEnum.DELETECOL ||info.getMethod() ==RowColExcuteEnum.DELETEROW;

        List<Integer> list = info.getOperationdata();
        // count is 1-based and tells the lambda which index of the list it is handling.
        // correctCellUserObject runs only on the last index, so members move once by the full
        // number of inserted lines.
        AtomicInteger count = new AtomicInteger(1);
        AtomicBoolean flag = new AtomicBoolean(false);
        List<SequenceInfo> sequenceInfos = new ArrayList<>(16);
        list.forEach(dealdata ->{
            // 构造调整范围事件
            AdjustRangeEvent adjust = new AdjustRangeEvent(dealdata, info.getOperation(), isDelete?-1:1);

            if (info.isUndo()){
                adjust.setUndo(true);
            }

            getTemplateModel().getAreaRangeEntries().forEach(areaRangeEntry -> {
                // Area entries whose range no longer finds a spread position are skipped.
                PositionInfo pos = getSpreadModel().getAreaManager().findPositionInfo(areaRangeEntry.getStartPosition(), areaRangeEntry.getAreaRange());
                if (pos != null) {

                    // 没有调整前区域开始位置
                    Point startPoint = ExcelUtils.pos2Point(pos.getStartPosition());
                    String areaRange = pos.getAreaRange();
                    Point endPoint = ExcelUtils.pos2Point(areaRange.split(":")[1]);

                    //调整之前的顺序信息
                    SequenceInfo oldSequenceInfo = pos.getSequenceInfo();
                    // 调整区域
                    pos.adjustRange(adjust);

                    //调整后没有顺序信息或范围无效时，记录调整前的顺序信息
                    RangeModel rangeModel = new RangeModel(pos.getAreaRange());
                    // A position that lost its sequence info, or whose range collapsed (start
                    // after end), hands back its old sequence info so the caller can clean its
                    // sequence range.
                    if (pos.getSequenceInfo()==null||rangeModel.getX_start()>rangeModel.getX_end()||rangeModel.getY_start()>rangeModel.getY_end()){
                        sequenceInfos.add(oldSequenceInfo);
                    }
                    // The template entry takes over the moved range and start position so both
                    // models stay in step.
                    areaRangeEntry.setAreaRange(pos.getAreaRange());
                    areaRangeEntry.setStartPosition(pos.getStartPosition());

                    // During an undo, an insert at the area's first line is not a real shift of
                    // the fixed members, so member correction is skipped.
                    boolean isUndoFirstRC = false;
                    if (info.isUndo()){
                        //是否是第一行或者第一列
                        isUndoFirstRC = info.getOperation() == 0 ? startPoint.y ==dealdata:startPoint.x == dealdata;
                    }
                    // Member correction runs only for inserts exactly at the area's start row (row
                    // operation) or start column (column operation). It runs once, with an offset
                    // equal to the number of inserted lines.
                    if(!isUndoFirstRC&&!isDelete&&(info.getOperation()==0?startPoint.y == dealdata:startPoint.x == dealdata)&&list.size() ==count.get()){
                        //矫正区域首行或首列单元格的维度成员
                        correctCellUserObject(pos,info.getOperation(),areaRangeEntry,count.get());
                    }
                    // Any index inside an area's bounds, taken before the adjustment, raises one
                    // tip after the loop telling the user to maintain that area's members.
                    if(info.getOperation()==0?dealdata>=startPoint.y && dealdata <= endPoint.y:dealdata>=startPoint.x && dealdata <= endPoint.x){
                        flag.set(true);
                    }
                }
            });

            count.incrementAndGet();
        });

        if(flag.get()){
            getView().showTipNotification(ResManager.loadKDString("数据区域已经变动，需维护维度及成员。","MultiViewTemplateProcess_75","fi-bcm-formplugin",new Object[0]));
        }
        return sequenceInfos;
    }

    /**
     * 检查删除的列是否为拓展模型中的必录或唯一性校验字段，或是否被公式列引用
     * @param operationdata
     * @return
     */
    private String checkColField(List<Integer> operationdata) {
        SpreadManager newspread = getSpreadModel();
        Set<PositionInfo> postionInfoSet = newspread.getAreaManager().getPostionInfoSet();
        // The tip sits in an AtomicReference because it is set inside lambdas. The stream's
        // anyMatch only stops the scan at the first problem; its result is not used.
        AtomicReference<String> tips = new AtomicReference<>("");

        if(!postionInfoSet.isEmpty()){
            // The map links extension model numbers of these areas to ids. An empty map means no
            // extension area, so any delete passes.
            Map<String, Long> map = TemplateExtendModelRefUtil.getExtDataModelMap(postionInfoSet, this.getModelId());
            if (!map.isEmpty()){
                //提前批量获取所有拓展模型数据
                Set<Long> extIds = new HashSet<>(16);
                // Extension models are loaded in one batch for all areas whose model number
                // resolves to an id.
                postionInfoSet.forEach(ps -> {
                    ExtendInfo extendInfo = ps.getExtendInfo();
                    if(extendInfo != null && map.get(extendInfo.getExtModelNumber())!=null){
                        extIds.add(map.get(extendInfo.getExtModelNumber()));
                    }
                });
                Map<Long, ExtendsModel> extendsModelMap =TemplateExtendModelRefUtil.batchGetExtendsModels(extIds);

                // 只需要判断删除的列是拓展数据区域
                postionInfoSet.stream().anyMatch(ps->{
                    ExtendInfo extendInfo = ps.getExtendInfo();
                    if(extendInfo != null){
                        return operationdata.stream().anyMatch(colIndex ->{
                            String[] splitArr = ps.getAreaRange().split(":");
                            //判断列是否在范围内
                            int startcol = ExcelUtils.pos2X(splitArr[0]);
                            int startrow = ExcelUtils.pos2Y(splitArr[0]);
                            int endcol = ExcelUtils.pos2X(splitArr[1]);
                            // For a deleted column inside the area, the header cell on the area's
                            // first row names the field held by that column.
                            if(startcol<=colIndex && endcol >= colIndex){
                                //当只读或查询时，不判断必录字段
                                Cell cell = this.getEffectiveSheet().getCell(startrow - 1, colIndex);
                                if(map.get(extendInfo.getExtModelNumber())!=null && cell.getUserObject("ext_col") != null){
                                    String colNumber = (String)cell.getUserObject("ext_col");
                                    // Required and unique-check fields may be deleted only from
                                    // read-only or query templates.
                                    if (!TemplateExtendModelRefUtil.isOnlyReadOrQueryTm(getTemplateModel())){
                                        //判断是否是拓展模型中的必录或者唯一校验字段
                                        List<String> mustInputColField = TemplateExtendModelRefUtil.getMustInputColField(extendsModelMap.get(map.get(extendInfo.getExtModelNumber())));
                                        if (!mustInputColField.isEmpty()&&mustInputColField.contains(colNumber)) {
                                            tips.set(ResManager.loadKDString("删列失败，删除列中存在拓展数据模型中设置的唯一性校验字段或必录字段。","MultiViewTemplateProcess_107","fi-bcm-formplugin",new Object[0]));
                                            return true;
                                        }
                                    }
                                    // A column referenced by any calculated-column formula of the
                                    // area may not be deleted either.
                                    List<CalculateInfo> calculateInfos = extendInfo.getCalculateInfos();

                                    //判断是否被拓展区域内的公式列引用
                                    if(!calculateInfos.isEmpty()&&calculateInfos.stream().anyMatch(calculateInfo -> new FormulaCheckModel().isHaveColField(calculateInfo.getFormula(),colNumber))){
                                        tips.set(ResManager.loadKDString("删列失败，删除列中存在被公式列引用的列字段成员。","MultiViewTemplateProcess_117","fi-bcm-formplugin",new Object[0]));
                                        return  true;
                                    }
                                }
                            }
                            return false;
                        });
                    }
                    return false;
                });
            }
        }
        return tips.get();
    }

    private void deleteExtColField(PositionInfo pos,int colIndex){
        // Removes the field shown in a deleted column from the area's extension info. The entity
        // column is not a field, so for it only the show-data-source-organisation flag is turned
        // off. Columns outside the area, and headers without ext_col, change nothing.
        String[] splitArr = pos.getAreaRange().split(":");
        int startcol = ExcelUtils.pos2X(splitArr[0]);
        int startrow = ExcelUtils.pos2Y(splitArr[0]);
        int endcol = ExcelUtils.pos2X(splitArr[1]);
        if(startcol<=colIndex && endcol >= colIndex){
            ExtendInfo extendInfo = pos.getExtendInfo();
            if (extendInfo != null) {
                Cell cell = this.getEffectiveSheet().getCell(startrow - 1, colIndex);
                if (cell.getUserObject("ext_col")  != null) {
                    String colNumber = (String)cell.getUserObject("ext_col");
                    if(DimTypesEnum.ENTITY.getNumber().equals(colNumber)){
                        extendInfo.setShowDataSourceOrg(false);
                    }else {
                        extendInfo.removeColField(colNumber);
                    }
                    pos.setExtendInfos(extendInfo);
                }
            }
        }
    }
    /**
     * 矫正区域内单元格的固定维度成员数据
     * @param pos
     * @param operation
     * @param areaRangeEntry
     * @param offset
     */
    public void correctCellUserObject(PositionInfo pos, int operation,AreaRangeEntry areaRangeEntry,int offset) {
        // After lines are inserted at an area's first row or column, the members that were on that
        // first line now sit offset lines further on; this moves them back to the first line. For
        // a row insert it walks the shifted row from the last column back to the first.
        Point endPoint = ExcelUtils.pos2Point(pos.getAreaRange().split(":")[1]);
        Point point = ExcelUtils.pos2Point(pos.getAreaRange().split(":")[0]);

        boolean dealRow=operation==0;
        //获取区域内固定轴维度
        List<String> dimNumbers = getDimNumber(areaRangeEntry, dealRow);
        // Row operations walk columns from end to start; column operations walk rows from end to
        // start.
        int end = dealRow?endPoint.x:endPoint.y;
        int start = dealRow?point.x:point.y;
        for (int i = end;i>=start;i--){
            Cell cell = dealRow
                    ?  this.getEffectiveSheet().getCell(point.y+offset, i)
                    :  this.getEffectiveSheet().getCell(i, point.x+offset);
            List<DimMember> userObject = (List<DimMember> )cell.getUserObject("KEY_DIM_FLAG");
            if (userObject!=null){
                List<DimMember> dimMembers = new ArrayList<>(10);
                // At the area's start column (row insert) or start row (column insert), the cell
                // also carries the fixed-axis members. Only members of other dimensions move
                // there, and the fixed ones stay. Elsewhere every member is copied and the shifted
                // cell is cleared.
                if ((dealRow&&i==point.x) ||(i==point.y&&!dealRow)){
                    //取出不属于固定轴维度的成员，并从单元格中删除
                    Iterator<DimMember> iterator = userObject.iterator();
                    while (iterator.hasNext()){
                        DimMember dimMember = iterator.next();
                        if (!dimNumbers.contains(dimMember.getDimension().getNumber())){
                            dimMembers.add(dimMember);
                            iterator.remove();
                        }
                    }

                }else {
                    dimMembers =cloneDimMemberList(userObject);
                    cell.clearMembersOfUserObject();
                }
                // The shifted cell's text is cleared, and the moved members replace whatever the
                // first-line cell held.
                cell.setValue(null);
                //将成员写回区域首行或首列的单元格
                Cell cell1 =dealRow
                        ? this.getEffectiveSheet().getCell(point.y, i)
                        : this.getEffectiveSheet().getCell(i, point.x);

                cell1.setUserObject("KEY_DIM_FLAG", dimMembers);

            }
        }
    }
    private void handleUpdateValueEvent(Cell cell){
        // Member text typed on the member tab is parsed into cell members, and the resulting
        // client updates are sent together.
        mergeInvokeUpdateValueCommands(TemplateUtil.updateCellDimMems(getTemplateModel(),
                getSpreadModel(), cell));
    }

    @Override
    protected void registSpreadShortcutKey() {
        // Three shortcut keys are bound, by method name, to methods of this class: R opens
        // template sync, Z compares client and server JSON, and M lists temporary export files.
        super.registSpreadShortcutKey();
        SpreadClientInvoker.invokeRegistShortcutKey(getClientViewProxy(), "template_spread", "syncFormulas", "R", true, true, true);
        SpreadClientInvoker.invokeRegistShortcutKey(getClientViewProxy(), "template_spread", "showDiff", "Z", true, true, true);
        SpreadClientInvoker.invokeRegistShortcutKey(getClientViewProxy(), "template_spread", "showDelTempFiles", "M", true, true, true);
    }

    /**
     * 展示导出之后的临时文件
     */
    public void showDelTempFiles(){
        // Opens the list of temporary files left by exports, built by the export utility.
        ListShowParameter showParameter = MultiExportFormUtil.showDelTempFiles(this);
        getView().showForm(showParameter);
    }

    /**
     * 比较管理端和报表json数据
     */
    public void showDiff() {
        // First half of a round trip: the client sends its spread JSON back to showDiff(String).
        Map<String, String> params = new HashMap<>(16);
        params.put("callback", "invokeAction");
        params.put("invokemethod", "showDiff");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "template_spread", params);
    }

    public void showDiff(String json) {
        Map<String, Object> customs = new HashMap<>(16);
        // The difference form receives the cell differences, the spread model and, for
        // dimension-stored templates, the template model, all serialised. Its result returns under
        // the bcm_celldifference callback.
        customs.put("celldifference", ObjectSerialUtil.toByteSerialized(TemplateVerification.showManagerAndSpreadJsonDiff(json, getSpreadModel(), false)));
        customs.put("KEY_SPREAD_MODEL", ObjectSerialUtil.toByteSerialized(getSpreadModel()));
        if (getTemplateModel().isSaveByDim()) {
            customs.put("template_model", ObjectSerialUtil.toByteSerialized(getTemplateModel()));
        }

        getView().showForm(FormShowParameterUtil.getFormShowParameter("bcm_celldifference",
                ShowType.Floating, null, new CloseCallBack(this, "bcm_celldifference"), null, customs));
    }

    /**
     * Set by changePageViewDim before it recreates the data. afterCreateNewData then returns right
     * after the base call, so only the F7 panel is rebuilt and the spreadsheet is left alone.
     */
    private boolean isMockCreateNewData =false;


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        if(isMockCreateNewData){
            return;
        }
        // Read-only access only warns here. Saving is refused later, in saveClickEvent and in the
        // permission check of beforeItemClick.
        if(getFormCustomParam("read") != null) {
            getView().showTipNotification(ResManager.loadKDString("当前只有查询权限无法保存。", "MultiViewTemplateProcess_5", "fi-bcm-formplugin"));
        }
        // Opening time is measured and reported as TEMPLATE_OPEN metrics with the template number.
        long start = System.currentTimeMillis();
        getPageCache().put("rank", (String) this.getFormCustomParam("rank"));
        // The view tab strip is built before the page-dimension panel, and the rank parameter is
        // cached for later use.
        contructReportTab();
        rebuildPageViewPanel();

        Boolean isListEntry = (Boolean) this.getFormCustomParam("List_entry");
        if (isListEntry == null) {
            // 非列表进入时，不传该参数
            isListEntry = false;
        }
        // When opened from the list, the serialised template model passed by the list replaces the
        // cached one.
        if (isListEntry) {
            getPageCache().put(KEY_TEMPLATE_MODEL, (String) getFormCustomParam(KEY_TEMPLATE_MODEL));
        }
        // A failure to register custom formulas is only logged, so the editor still opens without
        // them.
        try {
            registerFormula();
        } catch (Exception ex) {
            log.error("table template register formula error:" + ex.getMessage());
        }

        adjustExtendColChange();


        // The sheet language follows the language of the current request.
        getEffectiveSheet().setLanguage(RequestContext.get().getLang().name());

        // The editor always starts on the style view.
        new ViewSwitchers().switchView("tab_style", this, "template_spread", false);
        initUnitInfo();
        intBtnSaveState();
        // The variable JSON is cached here, and actionSave writes it back.
        getPageCache().put("mapposforeb", getTemplateModel().getVarJson());
        setButtonVisible();
        // Templates not stored by dimension have no member or cross view, so the whole tab strip
        // is hidden.
        if (!getTemplateModel().isSaveByDim()) {
            this.getView().setVisible(false, new String[]{"tab_view"});
        }
        registSpreadShortcutKey();

        setViewSpreadJs();
        lockToolbarItemsIfOnlyRead();
        // Lock, sheet style and lock-cell display are applied after the view exists, then the
        // model id and spread model are cached.
        mutexControl();
        setSheetStyle();
        this.getPageCache().put("KEY_MODEL_ID", Long.toString(getTemplateModel().getModelId()));
        sendShowLockCell();
        SpreadClientInvoker.addAutoFitButton(getClientViewProxy(), "template_spread");
        cacheSpreadModel();
        // Link-mode controls start hidden; the redirect toolbar item shows them.
        this.getView().setVisible(false, new String[]{"sourceflex", "redirecttool"});
        // Passing true hides the right side panel used for link targets.
        hideSplitContain(true);
        unlockSwitchViewToolbarItem();

        long cost = System.currentTimeMillis() - start;
        BcmBizMetricsServiceHelper.bizMetrics(BcmMetricsEnum.TEMPLATE_OPEN, ImmutableMap.of("tempNum" , getTemplateModel().getNumber()) ,cost);

    }


    private void hideSplitContain(boolean show) {
        // true hides the right panel of splitcontainerap1 and collapses splitpanelap3; false shows
        // and expands them for link mode.
        SplitContainer splitpanelap = (SplitContainer) this.getControl("splitcontainerap1");
        splitpanelap.hidePanel(SplitDirection.right, show);
        Container splitPanal = this.getControl("splitpanelap3");
        splitPanal.setCollapse(show);
    }

    public void sendShowLockCell() {
        // Lock-cell display is requested only on licence versions below V6.
        if (BcmLicenceControl.lessThanV6()) {
            SpreadClientInvoker.invokeShowLockCell(getClientViewProxy(), "template_spread", true);
        }
    }

    private void setSheetStyle() {
        // Only new templates get the default zoom of 0.9 and a default row height of 14 on sheet
        // 0.
        if (getFormCustomParam("isNew") != null) {
            Map<String, Object> params=new HashMap<>(16);
            params.put("zoom","0.9");
            SpreadClientInvoker.invokeZoomSetChange(getClientViewProxy(),getSpreadKey(),params);

            Map<String, Object> setting = new HashMap<>(2);
            setting.put(SpreadProperties.SetSheetDefaultsMethod.ROWHEIGHT.k(), "14");
            Map<String, Object> data = new HashMap<>(2);
            data.put(SpreadProperties.SetSheetDefaultsMethod.SI.k(), 0);
            data.put(SpreadProperties.SetSheetDefaultsMethod.SETTING.k(), setting);
            SpreadClientInvoker.invokeSetSheetDefaultsMethod(getClientViewProxy(), "template_spread", data);
        }
    }

    @Override
    public void zoomChange(BigDecimal zoomChange) {
        // Zoom changes are passed on as a zoomChange command through sendMsg.
        CommandParam com = new CommandParam("bcm_multiviewtemplate",
                "bcm_multiviewtemplate", "zoomChange", zoomChange);
        sendMsg(getView(),com);
    }

    private void setViewSpreadJs() {
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), "template_spread");
        // All context-menu items are first shown again. Then the paste variants, filter, sort and
        // clear contents are hidden, while insert comment stays visible.
        SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(), "template_spread", MapInitHelper.ofMap("isHide",false));
        List<Map<String, Object>> MenuItems = new ArrayList<>();
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteAll, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteFormula, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteFormatting, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteFormulaFormatting, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertComment, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), false));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.filter, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.sort, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        // Hiding and unhiding rows and columns is blocked for dimension-stored templates.
        if (getTemplateModel().isSaveByDim()) {
            MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.hideRows, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
            MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.unhideRows, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
            MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.hideColumns, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
            MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.unhideColumns, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        }
        // Inserting copied rows and columns is offered only on the style view and only outside the
        // personal-template plugin.
        if ("tab_style".equalsIgnoreCase(getCurrentViewTab())
                && !(this.getPlugin() instanceof MyTemplateProcessPlugin)) {
            MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertCopiedRow, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), false));
            MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertCopiedCol, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), false));
        }
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.clearContents, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));

        SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(), getSpreadKey(), MenuItems);
        this.supportGroupRC(invoker);
    }

    private void unlockSwitchViewToolbarItem() {
        List<Map<String,Object>> toolbarItems = new ArrayList<>(1);
        toolbarItems.add(MapInitHelper.ofMap(SpreadProperties.LockToolbarItemsMethod.NAME.k(), SpreadProperties.ToolbarItemNamesEnum.SwitchView, SpreadProperties.LockToolbarItemsMethod.ISLOCK.k(),false));
        SpreadClientInvoker.invokeLockToolbarItems(getClientViewProxy(), "template_spread", toolbarItems);
    }

    private void lockToolbarItemsIfOnlyRead() {
        List<Map<String, Object>> toolbarItems = new ArrayList<>(10);
        // The lock-cells toolbar item is locked for read-only templates and unlocked otherwise, so
        // each call matches the current read-only flag.
        if (getTemplateModel().getIsOnlyRead()) {
            toolbarItems.add(MapInitHelper.ofMap(SpreadProperties.LockToolbarItemsMethod.NAME.k(), SpreadProperties.ToolbarItemNamesEnum.LockCells, SpreadProperties.LockToolbarItemsMethod.ISLOCK.k(), true));
            SpreadClientInvoker.invokeLockToolbarItems(getClientViewProxy(), "template_spread", toolbarItems);
        } else {
            toolbarItems.add(MapInitHelper.ofMap(SpreadProperties.LockToolbarItemsMethod.NAME.k(), SpreadProperties.ToolbarItemNamesEnum.LockCells, SpreadProperties.LockToolbarItemsMethod.ISLOCK.k(), false));
            SpreadClientInvoker.invokeLockToolbarItems(getClientViewProxy(), "template_spread", toolbarItems);
        }
    }

    private void setButtonVisible() {
        // In the consolidation application the style-fill button is hidden again.
        ApplicationTypeEnum sign = ModelUtil.queryApp(this.getView());
        if (ApplicationTypeEnum.CM == sign) {
            this.getView().setVisible(false, new String[]{"btn_stylefill"});
        }
    }

    private void contructReportTab() {
        // Builds the tab metadata for the three views at runtime and pushes it into the tab_view
        // control. The page keys are the view keys used by itemClick and the view switcher.
        TabAp tabap = new TabAp();
        tabap.setKey("tab_view");
        tabap.setName(new LocaleString("tab_view"));
        tabap.setGrow(0);
        PairList<String, String> tabs = new PairList<>();
        tabs.addPair("tab_style", ResManager.loadKDString("报表表样", "MultiViewTemplateProcess_6", "fi-bcm-formplugin"));
        tabs.addPair("tab_memb", ResManager.loadKDString("维度及成员", "MultiViewTemplateProcess_7", "fi-bcm-formplugin"));
        tabs.addPair("tab_cross", ResManager.loadKDString("成员组合", "MultiViewTemplateProcess_8", "fi-bcm-formplugin"));
        tabs.forEach((p) -> {
            TabPageAp page = new TabPageAp();
            page.setKey(p.p1);
            page.setName(new LocaleString(p.p2));
            tabap.getItems().add(page);
        });
        Map<String, Object> features = tabap.createControl();
        // A busy tip is shown while a tab loads; only the zh_CN entry is filled.
        Map<String, Object> busyTips = new HashMap<>(1);
        busyTips.put("zh_CN", ResManager.loadKDString("数据加载中，请稍后...", "MultiViewTemplateProcess_10", "fi-bcm-formplugin"));
        features.put("busyTip", busyTips);
        getView().updateControlMetadata("tab_view", features);
    }

    private void initUnitInfo() {
        // A data unit already on the template model wins. Otherwise the sheet's dataunit user
        // object is used, and "0" when that is absent.
        if (getTemplateModel().getDataUnit() != null) {
            return;
        }
        Object dataUnit = this.getSpreadModel().getBook().getSheet(0).getUserObject("dataunit");
        if (dataUnit == null) {
            dataUnit = "0";
        }
        getTemplateModel().setDataUnit(String.valueOf(dataUnit));
        cacheTemplateModel();
    }


    protected void registerFormula() {
        // The dimensions of the model set the argument count of the V formula, and their short
        // numbers and names form its description.
        QFilter qf = QFilter.of("model =?", new Object[]{getModelId()});
        DynamicObject[] dcs = BusinessDataServiceHelper.load("bcm_dimension",
                "name,shortnumber", new QFilter[]{qf});
        int dimnum = dcs.length;

        List<Map<String, Object>> formulas = new ArrayList<>(16);
        // Each configured formula is registered with its name, its argument count, return type 1,
        // an optional minimum argument count and localised parameter names.
        for (Map<String, String> fm : FormulaConfig.getInstance().getFormulaList()) {
            Formula f = ResourcesLoaderUtil.getFormulaByNumber(fm.get("number"));
            String formulaNumber = f.getNumber().toLowerCase(Locale.ENGLISH);
            Map<String, Object> formula = new HashMap<>(16);

            formula.put(SpreadProperties.RegisterCustomFormulaMethod.FORMULANAME.k(), f.getNumber());
            formula.put(SpreadProperties.RegisterCustomFormulaMethod.ARGSNUM.k(), f.getParam().size());
            formula.put(SpreadProperties.RegisterCustomFormulaMethod.RETURENTYPE.k(), 1);
            if (f.getMinArgs() != null) formula.put("minArgs", f.getMinArgs());
            List<Map<String, Object>> i18nParams = new ArrayList<>(f.getParam().size());
            for (Map<String, Object> param : f.getParam()) {
                Map<String, Object> i18nParam = new HashMap<>(param);
                String paramNumber = (String) param.get("number");
                if (param.get("name") != null) {
                    // Localised parameter names are looked up under the key
                    // formulaNumber.paramNumber.name, with the formula number in lower case.
                    i18nParam.put("name", FormulaUtils.getFormulaI18nText((String) param.get("name"), String.join(".", formulaNumber, paramNumber, "name")));
                }
                i18nParams.add(i18nParam);
            }
            Map<String, Object> description = new HashMap<>(16);
            description.put(SpreadProperties.RegisterCustomFormulaMethod.DESCRIPTION.k(), FormulaUtils.getFormulaI18nText(f.getName(), formulaNumber + ".name"));
            description.put(SpreadProperties.RegisterCustomFormulaMethod.PARAMETERS.k(), i18nParams);

            // The V formula is described differently: one generic parameter, and a description of
            // shortnumber:name pairs, one per dimension, each followed by two spaces.
            if ("v".equalsIgnoreCase(f.getNumber())) {
                formula.put(SpreadProperties.RegisterCustomFormulaMethod.ARGSNUM.k(), dimnum);
                List<Map<String, String>> params = new ArrayList<>(dimnum);
                params.add(MapInitHelper.ofMap(SpreadProperties.RegisterCustomFormulaMethod.NAME.k(), ResManager.loadKDString("维度简码.维度成员编码,...", "MultiViewTemplateProcess_76", "fi-bcm-formplugin")));
                description.put(SpreadProperties.RegisterCustomFormulaMethod.PARAMETERS.k(), params);

                StringBuilder sb = new StringBuilder();
                for (DynamicObject dimension : dcs) {
                    sb.append(dimension.getString("shortnumber"))
                            .append(":").append(dimension.getLocaleString("name")).append("  ");
                }
                description.put(SpreadProperties.RegisterCustomFormulaMethod.DESCRIPTION.k(), sb.toString());
            }
            formula.put(SpreadProperties.RegisterCustomFormulaMethod.DESCRIPTIONIFNO.k(), description);
            formulas.add(formula);
        }
        // XSUMBYAREA is added to the same list, so it is registered together with the library
        // formulas.
        addXSum(formulas);

        if (CollectionUtils.isNotEmpty(formulas)) {
            SpreadClientInvoker.invokeRegisterCustomFormulaMethod(getClientViewProxy(), "template_spread", formulas);
        }
    }



    private static void addXSum(List<Map<String, Object>> formulas) {
        // 新增XSUM比较特殊，不是从公式库中获取得到
        Map<String, Object> formula = new HashMap<>();
        // XSUMBYAREA takes one argument (up or down) and has return type 1, like the library
        // formulas.
        formula.put(SpreadProperties.RegisterCustomFormulaMethod.FORMULANAME.k(), "XSUMBYAREA");
        formula.put(SpreadProperties.RegisterCustomFormulaMethod.ARGSNUM.k(), 1);
        formula.put(SpreadProperties.RegisterCustomFormulaMethod.RETURENTYPE.k(), 1);

        Map<String, Object> description = new HashMap<>();
        description.put(SpreadProperties.RegisterCustomFormulaMethod.DESCRIPTION.k(), ResManager.loadKDString("参数为up，向上查找拓展列并汇总；参数为down，向下查找拓展列并汇总。", "MultiViewTemplateProcess_121", "fi-bcm-formplugin"));

        formula.put(SpreadProperties.RegisterCustomFormulaMethod.DESCRIPTIONIFNO.k(), description);
        formulas.add(formula);
    }

    private void intBtnSaveState() {
        // The commit-version button follows model parameter CM069.
        this.getView().setVisible(ParamSettingServiceHelper.getBoolean(getModelId(), "CM069"), new String[]{"btn_commitversionset"});
    }

    private void rebuildPageViewPanel() {
        // Order matters: the F7 properties must exist on the entity type before the panel is
        // built, and before values are set into them.
        bindCtrlMapping();
        buildPageViewPanel();
        initPageviewPanelValues();
    }


    private String getCurrentViewTab() {
        // Reads the cached view key. This can differ from the Tab control's live value that
        // isIncludeViewsOnCurrView reads.
        return this.getPageCache().get("tab_current_key");
    }
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Fixed keys are handled first. Every other item is dispatched by the cached current view,
        // and an unknown view raises a business exception.
        String itemKey = evt.getItemKey();
        String currentViewKey = getCurrentViewTab();
        switch (itemKey) {
            case "btn_save":
                saveClickEvent();
                break;
            case "bar_formulaview":
                beforeShowFormulaView();
                break;
            // redirect enters link mode: both sheet toolbars close, the view tabs and main toolbar
            // hide, the link panel shows, the template sheet is locked, the source index is
            // cleared and the mode flag is set.
            case "redirect":
                SpreadClientInvoker.invokeCloseToolBar(getClientViewProxy(), "tar_spreadap");
                getView().setVisible(false, "tab_view");
                getView().setVisible(true, "sourceflex", "redirecttool");
                getView().setVisible(false, "toolbarap");
                SpreadClientInvoker.invokeCloseToolBar(getClientViewProxy(), "template_spread");
                lockSheet();
                hideSplitContain(false);
                hideText("sourceindex");
                setRedirectSetting();
                break;
           // save stores the link; out leaves link mode and restores the tabs, the toolbar and
           // editing.
           case "save":
                save();
                break;
            case "out":
                getView().setVisible(true, "tab_view");
                getView().setVisible(false, "sourceflex", "redirecttool");
                getView().setVisible(true, "toolbarap");
                hideSplitContain(true);
                closeRedirectSetting();
                unLockSheet();
                break;
            default:
                switch (currentViewKey) {
                    case "tab_style":
                        handleStyleViewItemClickEvent(itemKey);
                        break;
                    case "tab_memb":
                        handleMemberViewItemClickEvent(itemKey);
                        break;
                    case "tab_cross":
                        handleCrossViewItemClickEvent(itemKey);
                        break;
                    default:
                        throw new KDBizException(
                                String.format(ResManager.loadKDString("未支持的模板视图%s。", "MultiViewTemplateProcess_13", "fi-bcm-formplugin", new Object[0]),currentViewKey));
                }
                break;
        }
    }

    private  void  save(){
        // Stores the link between the selected source cell and its target cells. It also marks or
        // unmarks the source cell with "s" in both the editing data and the report data of this
        // template.
        IDataModel model=this.getModel();
        Object sourceType=model.getValue("sourcetype");
        Object sourceid=model.getValue("sourceid");
        DynamicObject sourceDy=null;
        // The existing source record is loaded when the form has a source id; otherwise a new one
        // is prepared.
        if(sourceid instanceof Long && ((Long) sourceid)!=0){
            DynamicObject source = BusinessDataServiceHelper.loadSingle(sourceid,"bcm_templatesource");
            if(source!=null)sourceDy=source;
        }
        if(sourceDy==null)sourceDy= BusinessDataServiceHelper.newDynamicObject("bcm_templatesource");
        long templateId = getTemplateModel().getId();
        // Both data columns of the stored template are loaded, so the "s" mark can be set or
        // removed on the same cell in each.
        DynamicObject tem=BusinessDataServiceHelper.loadSingle("bcm_templateentity","data,rptdata"
                ,new QFilter[]{new QFilter("id","=",templateId)});
        SpreadManager spreadModel = this.getSpreadModel();
        String rptdata = tem.getString("rptdata");
        SpreadManager rptSm = JsonSerializerUtil.toSpreadManager(rptdata);
        DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
        boolean delete = false;
        //备注为空且目标模板分录全为空时，则删除
        if((model.getValue("note") == null || StringUtil.isEmptyString(model.getValue("note").toString())) && (  entryentity.size()==0 || (entryentity.size()==1&&entryentity.get(0).getLong("tartemplate.id")==0 ))){
            // Example: an empty note and one entry row with no target template mean the link is
            // deleted.
            delete=true;
        }
        // Source type 1 is a dimension-combination cell in a data area, located by its coordinate;
        // type 2 is a plain cell given by index. A missing locator ends with the success tip and
        // stores nothing.
        if("1".equals(sourceType)){
            Object rowcolNum = model.getValue("sourcerowcolnum");
            if(rowcolNum==null || StringUtil.isEmptyString(rowcolNum.toString())){
                getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AbstractRptAdjustQueryPlugin_9", "fi-bcm-formplugin",new Object[0]));
                return;
            }
            Object coordinate = model.getValue("coordinate");
            if(coordinate==null || StringUtil.isEmptyString(coordinate.toString())){
                getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AbstractRptAdjustQueryPlugin_9", "fi-bcm-formplugin",new Object[0]));
                return;
            }
            Point point = ExcelUtils.pos2Point(coordinate.toString());
            if(delete){
                spreadModel.getBook().getSheet(0).getCell(point.y,point.x).removeUserObject("s");
                rptSm.getBook().getSheet(0).getCell(point.y,point.x).removeUserObject("s");
            }else {
                spreadModel.getBook().getSheet(0).getCell(point.y,point.x).setUserObject("s",true);
                rptSm.getBook().getSheet(0).getCell(point.y,point.x).setUserObject("s",true);
            }
            sourceDy.set("position",rowcolNum);
            sourceDy.set("type","1");
            sourceDy.set("area",model.getValue("area"));
            sourceDy.set("coordinate",model.getValue("coordinate"));
        }else {
            Object index = model.getValue("sourceindex");
            if(index==null || StringUtil.isEmptyString(index.toString())){
                getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AbstractRptAdjustQueryPlugin_9", "fi-bcm-formplugin",new Object[0]));
                return;
            }
            Point point=null;
            try{
                point= ExcelUtils.pos2Point(index.toString());
            }catch (Exception e){
                getView().showTipNotification(e.getMessage());
                return;
            }
            Sheet sheet = spreadModel.getBook().getSheet(0);
            int maxColumnCount = sheet.getMaxColumnCount();
            int maxRowCount = sheet.getMaxRowCount();
            // An index beyond the sheet's row or column count is refused before any write.
            if(point.y>maxRowCount || point.x > maxColumnCount){
                getView().showTipNotification(
                        ResManager.loadKDString("坐标超出模板有效范围。",
                                "AbstractRptAdjustDraftBasePlugin_139",
                                "fi-bcm-formplugin", new Object[0]));return;
            }
            if(delete){
                spreadModel.getBook().getSheet(0).getCell(point.y,point.x).removeUserObject("s");
                rptSm.getBook().getSheet(0).getCell(point.y,point.x).removeUserObject("s");
            }else {
                spreadModel.getBook().getSheet(0).getCell(point.y,point.x).setUserObject("s",true);
                rptSm.getBook().getSheet(0).getCell(point.y,point.x).setUserObject("s",true);
            }
            sourceDy.set("position",index);
            sourceDy.set("type","2");
            sourceDy.set("coordinate",index);
        }
        // Model, template, note, modifier and creator are written on both the new-link and the
        // update paths.
        sourceDy.set("model",getModelId());
        sourceDy.set("template",templateId);
        sourceDy.set("note",model.getValue("note"));
        sourceDy.set("modifier",RequestContext.get().getUserId());
        sourceDy.set("creator",RequestContext.get().getUserId());
        // Template data, source and targets are written in one new transaction. Any Throwable
        // marks it for rollback, is logged and is rethrown.
        try(TXHandle tx = TX.requiresNew()){
            try{
                // The spread model with the new mark is cached before both JSON columns are
                // written back.
                cacheSpreadModel(spreadModel);
                tem.set("data", JsonSerializerUtil.toJson(spreadModel));
                tem.set("rptdata", JsonSerializerUtil.toJson(rptSm));
                BusinessDataWriter.save(tem.getDataEntityType(),new Object[]{tem});
                // The cached template model is evicted, so later readers load the new data.
                TemplateServiceHelper.removeTemplateModelCacheByIds(getModelId(), new Object[]{template.getId()});
                // Deleting the link removes the source record and sets sourceid on the form to 0.
                // Otherwise the source is saved and its new id is kept on the form for later
                // saves.
                if(delete){
                    DeleteServiceHelper.delete("bcm_templatesource", new QFilter[]{new QFilter("id", "=",sourceid)});
                    model.setValue("sourceid",0L);
                }else {
                    Object[] sourceDys = BusinessDataWriter.save(sourceDy.getDataEntityType(), new Object[]{sourceDy});
                    sourceid = ((DynamicObject)sourceDys[0]).getLong("id");
                    model.setValue("sourceid",sourceid);
                }
                // Existing targets of this source are deleted and written again rather than
                // merged.
                BusinessDataWriter.delete("bcm_templatetarget",new QFilter("source","=",sourceid).toArray());
                ArrayList<DynamicObject> tars = new ArrayList<>(16);
                if(entryentity.getRowCount()>0){
                    for (DynamicObject dy : entryentity) {
                        String type = dy.getString("tartype");
                        long tempalteId = dy.getLong("tartemplate.id");
                        // Rows without a template are skipped. Every other row becomes a target
                        // with template, source and page info, plus position, area and coordinate
                        // depending on the target type.
                        if (tempalteId==0)continue;
                        DynamicObject tarDy = BusinessDataServiceHelper.newDynamicObject("bcm_templatetarget");
                        tarDy.set("template",tempalteId);
                        tarDy.set("source",sourceid);
                        tarDy.set("pageinfo",dy.getString("tarpagenum"));
                        tars.add(tarDy);
                        if("1".equals(type)){
                            String rowColNum = dy.getString("tarrowcolnum");
                            if(StringUtil.isEmptyString(rowColNum))continue;
                            tarDy.set("position",rowColNum);
                            tarDy.set("area",dy.getString("tararea"));
                            tarDy.set("coordinate",dy.getString("tarcoordinate"));
                            tarDy.set("type","1");
                        }else if("2".equals(type)){
                            String index = dy.getString("tarindex");
                            if(StringUtil.isEmptyString(index)) continue;
                            tarDy.set("position",index);
                            tarDy.set("type","2");
                        }
                    }
                    if (!CollectionUtil.isEmpty(tars)) {
                        BusinessDataWriter.save(tars.get(0).getDataEntityType(), tars.toArray());
                    }
                }
            }catch (Throwable e){
                tx.markRollback();
                log.error(ThrowableHelper.generatekernelMessageInfo(e, 20));
                throw e;
            }
        }
        getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                "AbstractRptAdjustQueryPlugin_9", "fi-bcm-formplugin",new Object[0]));
    }

    private void saveClickEvent() {
        // Read-only callers get an exception, not a prompt.
        Object read = getFormCustomParam("read");
        if (read != null) {
            throw new KDBizException(ResManager.loadKDString("您没有此模板编辑权限。", "MultiViewTemplateProcess_12", "fi-bcm-formplugin",new Object[0]));
        }
        // Decides which warning, if any, comes before the save, in this order. First, organisation
        // copies exist but new personal mode is not in use. Second, the template changed its
        // layout while organisation copies exist. Third, new-mode personal copies exist and
        // changed cells were found. Fourth, a personal template already has reports. A confirmed
        // prompt saves through confirmCallBack.
        boolean supportNewMytemplate = ConfigServiceHelper.getBoolParam(getModelId(),"isSupportNewMytemplate");
        boolean  isNewMytemplate = supportNewMytemplate && MyTemplateUtil.isExitNewOrgTemplate(getTemplateModel(), "bcm_orgrpttemplate");
        boolean  exitOrgTemplateOrReport = MyTemplateUtil.isExitOrgTemplateOrReport(getTemplateModel(), "bcm_orgrpttemplate");
        if(exitOrgTemplateOrReport && !isNewMytemplate&&!(getPlugin() instanceof MyTemplateProcessPlugin)){
           getView().showConfirm(ResManager.loadKDString("该模板已经按照组织生成了我的模板，修改报表模板不会同步到我的模板，是否仍要修改报表模板？", "MultiViewTemplateProcess_70", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Default,new ConfirmCallBackListener("exitorgtemplate_comfirm",this));
           return;
        }
        else if(template.get("isChange")!=null && (Boolean)template.get("isChange") && supportNewMytemplate&&exitOrgTemplateOrReport){
            getView().showConfirm(ResManager.loadKDString("该模板有行列维调整，保存会清除个性化模板内容，是否仍要修改报表模板？", "MultiViewTemplateProcess_79", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Default,new ConfirmCallBackListener("exitorgtemplate_comfirm",this));
            return;
        }
        else if(isNewMytemplate&&!(getPlugin() instanceof MyTemplateProcessPlugin) && isChangeOrgTemCell()){
            getView().showConfirm(ResManager.loadKDString("是否覆盖修改内容到个性化模板?", "MultiViewTemplateProcess_78", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNoCancel, ConfirmTypes.Default,new ConfirmCallBackListener("recoverOrgTemplate_comfirm",this));
           return;
        }
        else if(MyTemplateUtil.isExitOrgTemplateOrReport(getTemplateModel(), "bcm_reportentity")&&getPlugin() instanceof MyTemplateProcessPlugin){
            getView().showConfirm(ResManager.loadKDString("已经按照我的模板生成了报表记录，如要在报表编制获取最新的模板，需状态重置，是否仍要修改我的模板？", "MultiViewTemplateProcess_71", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Default,new ConfirmCallBackListener("exitorgtemplate_comfirm",this));
            return;
        }else {
            // No prompt is needed: the save-entry flag is set and the save starts.
            getPageCache().put("isSaveEntry",Boolean.TRUE.toString());
            lockToolbarItemsIfOnlyRead();
            handleSaveEvent();
        }
    }

    private void showComponentView(){
        // The component form needs the selected range, a copy of its cells, the page dimensions
        // and the template id.
        checkPerm("btn_component");
        String area = getSpreadSelector().getRect();
        String[] split = area.split(":");
        Long  fidmmodelId = getFidmmodel();
        // Components need a disclosure model bound to this model; without one, only a tip is
        // shown.
        if (Objects.isNull(fidmmodelId)){
            getView().showTipNotification(ResManager.loadKDString("当前体系未启用披露管理应用，请启用披露管理应用后使用该功能。", "MultiViewTemplateProcess_100","fi-bcm-formplugin", new Object[0]));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_component_info");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("sheet", ObjectSerialUtil.toByteSerialized(generateSheetObj(split)));
        formShowParameter.setCustomParam("templateId", getTemplateModel().getId());
        formShowParameter.setCustomParam("selectedarea", area);
        formShowParameter.setCustomParam("pageDimension", getPageDimension());
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        CloseCallBack closeCallBack = new CloseCallBack(this, "component_confirm");
        formShowParameter.setCloseCallBack(closeCallBack);
        getView().showForm(formShowParameter);
    }

    private Long getFidmmodel(){
        Long  fidmmodelId = null;
        // Returns the id of the first fidm_model row of this model, or null when there is none.
        QFilter filter = new QFilter("model", "=", getModelId());
        DynamicObjectCollection fidmmodelList = QueryServiceHelper.query("fidm_model", "id,number,name", new QFilter[]{filter});
        if (!CollectionUtils.isEmpty(fidmmodelList)) {
            fidmmodelId = fidmmodelList.get(0).getLong("id");
        }
        return fidmmodelId;

    }
    private Object generateSheetObj(String[] area){
        // Cells are copied to positions relative to the range start, so the top-left selected cell
        // becomes 0,0. A cell inside a data area keeps an empty value in the copy.
        int[] startXY = ExcelUtils.pos2XY(area[0]);
        int[] endXY = ExcelUtils.pos2XY(area[1]);
        Sheet sheet = new Sheet();
        getEffectiveSheet().iteratorRangeCells(startXY[1],endXY[1],startXY[0],endXY[0],(c) -> {
            Cell cell = sheet.getCell(c.getRow() - startXY[1],c.getCol() - startXY[0]);
            String position = ExcelUtils.xy2Pos(c.getCol(), c.getRow());
            PositionInfo pos = TemplateUtil.getOverlapPosition(c.getRow(), c.getCol(), getSpreadModel());
            if (pos == null || !ExcelUtils.isWithInScope(pos.getAreaRange(), position)){
                cell.setValue(c.getValue());
            }
        });
        return sheet;
    }

    /**
     * 判断是否有变化单元格
     */
    private boolean isChangeOrgTemCell(){
        // The utility fills the formula-changed and lock-changed cell ids. Both sets are cached
        // under "cellIds" and "locked" so getChangeCellId can use them during the save.
        Set<Integer> cellIds =new HashSet<>(16);
        Set<Integer> lockcellIds =new HashSet<>(16);
        boolean exitChangeOrgTempCell = NewMyTemplateUtil.isExitChangeOrgTempCell(cellIds,lockcellIds, getSpreadModel(), getModelId(), getTemplateModel().getId());
        this.getPageCache().put("cellIds", ObjectSerialUtil.toByteSerialized(cellIds));
        this.getPageCache().put("locked",ObjectSerialUtil.toByteSerialized(lockcellIds));
        return exitChangeOrgTempCell;

    }
    private void switchSpreadView(String viewItem) {
        // Runs the SwitchView toolbar action on the client with the given item, such as the value
        // view before a save.
        Map<String, Object> params = new HashMap<>();
        params.put("name", SpreadProperties.ToolbarItemNamesEnum.SwitchView);
        params.put("itemName", viewItem);
        getClientViewProxy().invokeControlMethod("template_spread", "excuteToolbarActions", new Object[] { params });
    }

    private void beforeShowFormulaView(){
        // First half of a round trip: the client's spread JSON comes back into showFormulaView.
        Map<String, String> params = new HashMap<>();
        params.put("callback", "invokeAction");
        params.put("invokemethod", "showFormulaView");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "template_spread", params);
    }

    public void showFormulaView(String json){
        // The formula view receives both the serialised server model and the client JSON, so it
        // can show formulas from both.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_tempformula_view");
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("sm", JsonSerializerUtil.toJson(this.getSpreadModel()));
        formShowParameter.setCustomParam("json", json);
        formShowParameter.setCustomParam("templateId", this.getTemplateModel().getId());
        formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        this.getView().showForm(formShowParameter);
    }


    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Intercepts the save button. Permission is checked first, and then the save is routed so
        // that the client JSON can come from the style view.
        String itemKey = evt.getItemKey();
        if(itemKey.equals("btn_save")){
            String entityId = this.getView().getEntityId();
            String perId = "bcm_templatelist";
            if("bcm_mytemplatemulview".equals(entityId)){
                perId = "bcm_mytemplate";
            }
            QueryAnalysisPermHelper.checkModelFunctionPerm(this.getModelId(), this.getBizAppId(), perId, this.getFormCustomParam("read") != null);// 校验-是否有模板编辑权限
            // From another tab, the style tab is activated. Unless the template changed layout in
            // new personal mode with organisation copies, the click is cancelled and the dosave
            // flag makes reportTabSelected start the save after the switch.
            if (!"tab_style".equals(this.getPageCache().get("tab_current_key"))) {
                Tab reporttab = this.getControl("tab_view");
                reporttab.activeTab("tab_style");
                if (this.template.get("isChange") == null
                        || (boolean) this.template.get("isChange") == false
                        || !ConfigServiceHelper
                                .getBoolParam(Long.valueOf(this.getModelId()),
                                        "isSupportNewMytemplate")
                        || !MyTemplateUtil.isExitNewOrgTemplate(this.getTemplateModel(),
                                "bcm_orgrpttemplate")) {
                    evt.setCancel(true);
                    cacheTrueOrFalseFlag("dosave", true);
                }
            } else {
                // On the style tab the base editor cancels the click, forces the value view and
                // starts the round trip. A personal template lets the click reach itemClick and
                // its prompts.
                if(!isFromMyTemplate()) {
                    evt.setCancel(true);
                    switchSpreadView("SwitchView_ValueView");
                    invokeSaveEvent();
                }
            }
        }
    }



    private void handleStyleViewItemClickEvent(String itemKey) {
        // Style-view items mostly open child forms; the callback id passed to openFormPage decides
        // their parameters and the handling of their result.
        switch (itemKey) {
            case "btn_baseinfo":
                openFormPage("bcm_templateentity", "callBack4BaseSetting");
                break;
            case "btn_weaveexplain":
                openFormPage("bcm_templateentity", "callBack4BaseweaveSetting");
                break;
            case "btn_weaveinfo":
                // Compiling info may be placed only on cells outside every data area.
                if (!checkDataPositionSettingCondition2()) {
                    return;
                }
                openFormPage("bcm_weaveinfoentity", "callBackweaveinfo");
                break;
            case "btn_rptparam":
                openFormPage("bcm_reportparam", "callBack4paramSetting");
                break;
            case "btn_component":
                showComponentView();
                break;
            case "btn_formula_import":
                if(this.getFormCustomParam("read") != null) {
                    throw new KDBizException(ResManager.loadKDString("您没有此模板编辑权限。","MultiViewTemplateProcess_12","fi-bcm-formplugin",new Object[0]));
                }
                importFormulas();
                break;
            case "btn_formula_export":
                exportFormulas();
                break;
            case "btn_setreportdata":
                // Report data settings and version commits need the template row to exist in the
                // database.
                if(!QueryServiceHelper.exists("bcm_templateentity",this.getTemplateModel().getId())){
                    this.getView().showTipNotification(ResManager.loadKDString("请先保存模板。","ComponentEditPlugin_3","fi-bcm-formplugin",new Object[0]));
                    break;
                }
                Map<String, Object> params = new HashMap<>(16);
                params.put("model",this.getModelId());
                params.put("template",this.getTemplateModel().getId());
                this.getView().showForm(FormShowParameterUtil.getFormShowParameter("bcm_reportdata_seting", ShowType.Modal, ResManager.loadKDString("默认页面维成员设置","TemplateListPlugin_14","fi-bcm-formplugin",new Object[0]),null,null,params));
                break;
            case "btn_commitversionset":
                if(!QueryServiceHelper.exists("bcm_templateentity",this.getTemplateModel().getId())){
                    this.getView().showTipNotification(ResManager.loadKDString("请先保存模板。","ComponentEditPlugin_3","fi-bcm-formplugin",new Object[0]));
                    break;
                }
                showCommitVersionView();
                break;
            case "bar_language":
                showLanguageForm();
                break;
            case "bar_exportlang":
                exportLangEvent();
                break;
            case "bar_importlang":
                importLangEvent();
                break;
            default:
                break;
        }

    }


    private void exportLangEvent(){
        // A failed permission check is logged as a failed export and rethrown. The export then
        // builds a spreadsheet file of the template's multilingual cells, downloads it and logs
        // success.
        try{
            checkPerm("bar_exportlang");
        }catch (Exception e){
            writeOperationLog(new OpNameMultiLangEnumBridge(
                    "词条导出",
                    "TempLangImportPlugin_2","fi-bcm-formplugin","langexport"), getTemplateModel().getNumber(), getTemplateModel().getName(), ResManager.loadKDString("失败", "TempLangImportPlugin_4", "fi-bcm-formplugin", new Object[0]));
            throw e;
        }
        List<DynamicObject> cellDys = SpreadLanguageService.getTempMultiLangCellDatas(getTemplateModel().getId());
        List<Map<String,Object>> datas = SpreadLanguageService.buildTempMultiLangDatas(cellDys);
        String url = ExcelTemplateGenerator.getExportLangExcelUrl(getTemplateModel().getName(),datas);
        downloadFile(url, "bcm_templatelist", "47150e89000000ac");
        writeOperationLog(new OpNameMultiLangEnumBridge(
                "词条导出",
                "TempLangImportPlugin_2","fi-bcm-formplugin","langexport"), getTemplateModel().getNumber(), getTemplateModel().getName(), ResManager.loadKDString("成功", "TempLangImportPlugin_3", "fi-bcm-formplugin", new Object[0]));
    }

    private void importLangEvent(){
        // Same pattern as the export: a refused permission is logged as a failed import before the
        // exception continues.
        try{
            checkPerm("bar_langimport");
        }catch (Exception e){
            writeOperationLog(new OpNameMultiLangEnumBridge(
                    "词条导入",
                    "TempLangImportPlugin_1","fi-bcm-formplugin","langimport"), getTemplateModel().getNumber(), getTemplateModel().getName(),  ResManager.loadKDString("失败", "TempLangImportPlugin_4", "fi-bcm-formplugin", new Object[0]));
            throw e;
        }
        showImportTempLang();

    }

    private void showImportTempLang(){
        // The import form closes into "importtemplang", which closedCallBack does not handle
        // beyond destory.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_templangimport");
        showParameter.setParentPageId(this.getView().getPageId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        showParameter.setCustomParam("templateid", getTemplateModel().getId());
        showParameter.setCloseCallBack(new CloseCallBack(this, "importtemplang"));
        this.getView().showForm(showParameter);
    }


    private void showLanguageForm() {
        // The language picker starts from the sheet's current language; its answer is handled
        // under bar_language in closedCallBack.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_languageselect");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack callBack = new CloseCallBack(this,"bar_language");
        showParameter.setCloseCallBack(callBack);
        showParameter.setCustomParam("language", getEffectiveSheet().getLanguage());
        showParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        this.getView().showForm(showParameter);
    }


    public void showCommitVersionView(){
        // The version-member form gets only the model and template ids.
        FormShowParameter fp = new FormShowParameter();
        fp.setFormId("bcm_rptversionmembset");
        fp.setCustomParam("KEY_MODEL_ID", this.getModelId());
        fp.setCustomParam("tmpid", this.getTemplateModel().getId());
        fp.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(fp);
    }

    private void importFormulas() {
        // Formula import needs a saved template. Personal templates also pass their organisation
        // member id, and the caption is prefixed for them.
        long id = this.getTemplateModel().getId();
        if(!QueryServiceHelper.exists("bcm_templateentity",id)){
            this.getView().showTipNotification(ResManager.loadKDString("模板请先保存后再进行公式导入。","MultiViewTemplateProcess_116","fi-bcm-formplugin",new Object[0]));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_templateimport");
        showParameter.setCustomParam("modelid", getModelId());
        showParameter.setCustomParam("templateId", id);
        showParameter.setCaption(String.format(ResManager.loadKDString("%s模板公式导入","MultiViewTemplateProcess_115","fi-bcm-formplugin",new Object[0]),getMyTemTips()));
        showParameter.setCustomParam("importFormulas", true);
        if(isFromMyTemplate()) {
            showParameter.setCustomParam("orgId", getOrgMemId());
        }
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "importFormulas"));
        this.getView().showForm(showParameter);
    }

    private String getMyTemTips(){
        return isFromMyTemplate()?ResManager.loadKDString("我的","MyTemplateProcessPlugin_8","fi-bcm-formplugin",new Object[0]):"";
    }
    protected boolean isFromMyTemplate() {
        // The base editor is never the personal template. A subclass overrides this method,
        // getOrgRptSpreadManager and getOrgMemId.
        return false;
    }

    protected SpreadManager getOrgRptSpreadManager() {
        return null;
    }

    protected long getOrgMemId(){
        return 0;
    }



    private void exportFormulas() {
        // The current spread model is written into the template data before export, so unsaved
        // formulas are included. The file prefix is the model short number, plus the organisation
        // member number for personal templates.
        TemplateModel templateModel = this.getTemplateModel();
        templateModel.setData(JsonSerializerUtil.toJson(this.getSpreadModel()));
        TemplateExportPlugin exportor = new TemplateExportPlugin();
        String modelSNumberById = MemberReader.findModelSNumberById(getModelId());
        String prefis = modelSNumberById;
        if(isFromMyTemplate()) {
            prefis = modelSNumberById + "_" + MemberReader.findEntityMemberById(MemberReader.findModelNumberById(getModelId()), getOrgMemId()).getNumber();
        }
        OpNameMultiLangEnumBridge tips =  isFromMyTemplate()? new OpNameMultiLangEnumBridge(
                "我的模板公式导出", "MultiViewTemplateProcess_122","fi-bcm-formplugin","My template export"):  new OpNameMultiLangEnumBridge(
                "模板公式导出", "MultiViewTemplateProcess_123","fi-bcm-formplugin","Template export");
        // Success and failure are both logged. A failure becomes a business exception that carries
        // the first cause's message.
        try {
            String url = exportor.exportFormulas(templateModel,
                    String.format(ResManager.loadKDString("%1$s_%2$s模板公式_","MultiViewTemplateProcess_110","fi-bcm-formplugin",new Object[0]),prefis ,getMyTemTips()), this.getOrgRptSpreadManager());
            if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(url)) {
                downloadFile(url, "bcm_templatelist", "47150e89000000ac");
            }
            writeOperationLog(tips,templateModel.getNumber(), templateModel.getName(),ResManager.loadKDString("操作成功。","MultiViewTemplateProcess_112","fi-bcm-formplugin",new Object[0]));
        }catch (Exception e){
            writeOperationLog(tips,templateModel.getNumber(), templateModel.getName(),ResManager.loadKDString("操作失败。","MultiViewTemplateProcess_113","fi-bcm-formplugin",new Object[0]));
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s模板公式导出失败，%2$s。","MultiViewTemplateProcess_114","fi-bcm-formplugin",new Object[0]),getMyTemTips(), ThrowableHelper.generateFirstThreadCauseMessageInfo(e,10)));
        }
    }


    private void handleMemberViewItemClickEvent(String itemKey) {
        // Member-view items set up areas, their members, floats and sequences, or delete areas.
        // Each needs the selection to hit the right kind of area.
        switch (itemKey) {
            case "btn_areasetting":
                confirmSettingArea(ReportAreaEnum.FIX);
                break;
            case "btn_dimsetting":
                openFormPage("bcm_template_dimsetting", "callBack4DimSetting");
                break;
            case "btn_membsetting":
                // Member settings require exactly one overlapping area that has a start position.
                if (!checkMembSettingConditional()) {
                    return;
                }
                AreaRangeEntry e = getOverlapAreaRange(getSpreadSelector().getRect());
                // The form depends on the area under the selection. Extension areas open the
                // extension row/column form, analysis areas with a source model open the analysis
                // layout form, and every other area opens the rank setting.
                if (e != null) {
                    PositionInfo positionInfo = this.getSpreadModel().getAreaManager()
                            .searchStorePositionInfo(e.getAreaRange());
                    if (positionInfo != null && positionInfo.getExtendInfo() != null) {
                        TemplateExtendModelRefUtil.isExtTemplateCheckDimension(this.getTemplateModel(),
                                ResManager.loadKDString("设置拓展数据区域失败。请检查您的设置是否正确。",
                                        "MultiViewTemplateProcess_92", "fi-bcm-formplugin", new Object[0]));
                        openFormPage("bcm_extarea_newrs", "callBack4ExtendMembSetting");
                        break;
                    }
                    if (positionInfo != null && positionInfo.getAnalyPosInfo() != null && positionInfo.getAnalyPosInfo().getSourceModel() != null) {
                        openFormPage("bcm_analyreportrc_set", "callBack4AnalyMembSetting");
                        break;
                    }
                }
                openFormPage("bcm_template_ranksetting", "callBack4MembSetting");
                break;
            case "btn_floatsetting":
                openFloatSetting();
                break;
            case "btn_analyfloatsetting":
                openFloatSetting_Analy();
                break;
            case "btn_seqsetting":
                openSeqSetting();
                break;
            case "btn_deletearea":
                handleDeleteAreaEvent();
                break;
            case "btn_extendareasetting":
                // Extension areas are checked against the template's dimensions before the new
                // area is confirmed.
                TemplateExtendModelRefUtil.isExtTemplateCheckDimension(this.getTemplateModel(),
                        ResManager.loadKDString("设置拓展数据区域失败",
                                "MultiViewTemplateProcess_92", "fi-bcm-formplugin", new Object[0]));
                confirmSettingArea(ReportAreaEnum.EXTEND);
                break;
            case "btn_analyarea":
                confirmSettingArea(ReportAreaEnum.ANALY);
                break;
            case "btn_extendmembsetting":
                openFormPage("bcm_extarea_newrs", "callBack4ExtendMembSetting");
                break;
            case "btn_extdatacalsetting":
                if (!checkMembSettingConditional()) {
                    return;
                }
                // Calculation settings apply only to an extension area; any other selection gets a
                // tip.
                boolean isShowTips = true;
                AreaRangeEntry e2 = getOverlapAreaRange(getSpreadSelector().getRect());
                if (e2 != null) {
                    PositionInfo positionInfo = this.getSpreadModel().getAreaManager()
                            .searchStorePositionInfo(e2.getAreaRange());
                    if (positionInfo != null && positionInfo.getExtendInfo() != null) {
                        isShowTips = false;
                        openFormPage("bcm_extarea_calsetting", "callBack4ExtDataCalSetting");
                    }
                }
                if (isShowTips) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先设置拓展数据区域。", "MultiViewTemplateProcess_81", "fi-bcm-formplugin", new Object[0]));
                }
                break;
            default:
                break;
        }
    }


    private void confirmSettingArea(ReportAreaEnum areaEnum) {
        String selectorRect = getSelectorRect();
        // 非浮动区域在目前的处理下，不支持相交
        List<PositionInfo> positionInfoList = getOverlapPositions(selectorRect);
        // Dimension info is dropped so the area form sees the current dimensions.
        this.getPageCache().remove("diminfo");
        // Any overlap with an existing area blocks the new one, and the tip lists the overlapping
        // ranges.
        if (!positionInfoList.isEmpty()) {
            List<String> areas = positionInfoList.stream().map(ps -> ps.getAreaRange()).collect(Collectors.toList());
            this.getView().showMessage(String.format(ResManager.loadKDString("所选区域已存在数据区域(%s)，请先删除后再新增，或选择其他区域新增。",
                    "MultiViewTemplateProcess_15", "fi-bcm-formplugin", new Object[0]), areas));
            return;
        }
        // FIX and FLOAT both open the plain area form. ANALY uses the same form with its own
        // callback, and EXTEND first picks the extension model.
        switch (areaEnum) {
            case FIX:
            case FLOAT:
                openFloat("area", ReportAreaEnum.FIX);
                break;
            case EXTEND:
                // 先选择可以拓展的数据模型
                openFormPage("bcm_extdatamodel_select", "callBack4ExtendAreaSetting");
                break;
            case ANALY:
                openFloat("area", ReportAreaEnum.ANALY);
                break;
            default:
                break;
        }
    }

    private void handleCrossViewItemClickEvent(String itemKey) {
        // Cross-view items clear, restore or change the member combination of cells inside data
        // areas.
        SpreadSelector spreadSelector = this.getSpreadSelector();

        // Combination edits are refused inside extension areas.
        if (isExtDataAreaRanage(spreadSelector.getRangePosition())
                && Arrays.asList("btn_clearcross", "btn_restorecross", "btn_modifycross").contains(itemKey)) {
            throw new KDBizException(ResManager.loadKDString("选定单元格位于拓展数据区域内，无法修改成员组合。",
                    "MultiViewTemplateProcess_101", "fi-bcm-formplugin", new Object[0]));
        }

        switch (itemKey) {
            case "btn_clearcross":
                // Clear and restore first refuse any selection that touches a float range.
                checkIsInDynaScopeModify();
                handleDimCrossSetting(true);
                break;
            case "btn_restorecross":
                checkIsInDynaScopeModify();
                handleDimCrossSetting(false);
                break;
            case "btn_modifycross":
                // A start cell inside a float range may not have its combination changed.
                boolean can = TemplateFloatUtil.checkIfCanChangeMember(
                        TemplateFloatUtil.getPositionInfobyCell(this.getSpreadModel(), spreadSelector.getStartPosition()),
                        spreadSelector.getStartPosition());
                if (!can) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("当前范围设置了浮动，不允许修改组合。",
                                    "MultiViewTemplateProcess_16", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                // The start position is cached as f7select. handleCellF7ReturnValues uses it to
                // find the dimensions of the picked members.
                this.getPageCache().put("f7select", spreadSelector.getStartPosition());
                handleModifyCrossSetting();
                break;
            default:
                break;
        }
        // The selection is saved so reSelectCell can restore it after the view rebuild.
        getPageCache().put("spread_selector_view", ObjectSerialUtil.toByteSerialized(spreadSelector));
    }

	private void checkIsInDynaScopeModify() {
		// Throws when the selection has no data area, or when any selected cell inside an area
		// falls in a float's dynamic range: its columns for a horizontal float, its rows for a
		// vertical one.
		String[] area = getSelectorRect().split(":");
		int[] startXY = ExcelUtils.pos2XY(area[0]);
		int[] endXY = ExcelUtils.pos2XY(area[1]);
		List<PositionInfo> poss = getOverlapPositions(getSelectorRect());
		if (poss.isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("请选择数据区域内的单元格进行该操作。", "MultiViewTemplateProcess_23", "fi-bcm-formplugin", new Object[0]));
		}
		for (PositionInfo pos : poss) {
			if (pos.getBasePoints().isEmpty()) {
				continue;
			}
			pos.getBasePoints().forEach(bp -> {
				String[] dynaRange = bp.getDynaRange().split(":");
				int[] fromXY = ExcelUtils.pos2XY(dynaRange[0]);
				int[] toXY = ExcelUtils.pos2XY(dynaRange[1]);
				getEffectiveSheet().iteratorRangeCells(startXY[1], endXY[1], startXY[0], endXY[0], true, cell -> {
					String position = ExcelUtils.xy2Pos(cell.getCol(), cell.getRow());
					if (ExcelUtils.isOverlap(pos.getAreaRange(), String.join(":", position, position))) {// 跳过选中范围不在数据区域内的单元格
						boolean isInnerRange = false;
						if (bp.isDirectHoriz()) {
							if (cell.getCol() >= fromXY[0] && cell.getCol() <= toXY[0]) {
								isInnerRange = true;
							}
						} else {
							if (cell.getRow() >= fromXY[1] && cell.getRow() <= toXY[1]) {
								isInnerRange = true;
							}
						}
						if (isInnerRange) {
							throw new KDBizException(ResManager.loadKDString("选中范围包含浮动单元格，不可执行该操作。", "MultiViewTemplateProcess_19", "fi-bcm-formplugin", new Object[0]));
						}
					}
				});
			});
		}

	}

	private void handleDeleteAreaEvent() {
		// Deletion is confirmed first; deleteAreaRelaSetting runs on the Yes answer in
		// confirmCallBack.
		List<PositionInfo> positions = getOverlapPositions(getSelectorRect());
		if (!positions.isEmpty()) {
			this.getView().showConfirm(
					String.format(ResManager.loadKDString("是否确定删除数据区域%s？如确认将删除该区域内所有维度成员相关设置信息。", "MultiViewTemplateProcess_21",
							"fi-bcm-formplugin", new Object[0]), positions.stream().map(ps -> ps.getAreaRange()).collect(Collectors.toList())),
					MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deletearea_comfirm", this));

		} else {
			throw new KDBizException(ResManager.loadKDString("请选择数据区域内的单元格进行该操作。", "MultiViewTemplateProcess_23", "fi-bcm-formplugin", new Object[0]));
		}
	}

	private void deleteAreaRelaSetting() {
		TemplateSeqUtil.updateSequenceInfo(getSpreadModel());//先更新行次信息再删除
		// Every area overlapping the selection is removed from the spread model and the template
		// model, and its cells lose their values and user objects.
		List<PositionInfo> positionInfoList = getOverlapPositions(getSelectorRect());
		List<String> areaList = new ArrayList<>(16);
		List<SequenceInfo> removeSequenceInfo = new ArrayList<>(16);
		if (!positionInfoList.isEmpty()) {
			Set<PositionInfo> positionInfoSet = new HashSet<>(16);
			positionInfoList.forEach(ps -> {
				// Extension areas are collected, so their old client marks can be updated against
				// the spread snapshot kept under "oldspread".
				if (ps.getExtendInfo() != null) {
					ps.getExtendInfo().setColChange(true);
					positionInfoSet.add(ps);
				}
				SequenceInfo sequenceInfo = ps.getSequenceInfo();
				if (sequenceInfo != null) {
					removeSequenceInfo.add(sequenceInfo);
				}
				areaList.add(ps.getAreaRange());
				AreaRangeEntry area = getTemplateModel().findAreaByArea(ps.getAreaRange());
				getSpreadModel().getAreaManager().removeArea(ps);
				cleanCrossCellInfo(ps.getAreaRange());
				getTemplateModel().getAreaRangeEntries().remove(area);
			});
			if (!positionInfoSet.isEmpty()) {
				SpreadManager manager = JsonSerializerUtil.toSpreadManager(getPageCache().get("oldspread"));
				if (TemplateExtDataAreaUtil.updateOldExtPos(positionInfoSet, manager)) {
					MarkSpecialCell.cacheOldFloat(this.getPageCache(), manager);
				}
			}
			// Sequence ranges of removed areas are cleaned before the view is rebuilt.
			TemplateSeqUtil.adjustSeqArea(getSpreadModel(), removeSequenceInfo);
			Tab reporttab = this.getControl("tab_view");
			String selectorKey = "spread_selector_view";
			// The selection is saved so the rebuild can select it again.
			getPageCache().put(selectorKey, ObjectSerialUtil.toByteSerialized(getSpreadSelector()));
			new ViewSwitchers().switchView(reporttab.getCurrentTab(), this, "template_spread", true);
			cacheSpreadModel();
			cacheTemplateModel();
			this.getView().showSuccessNotification(String.format(
					ResManager.loadKDString("成功删除区域%s。", "MultiViewTemplateProcess_22", "fi-bcm-formplugin", new Object[0]), areaList));
			this.getPageCache().remove("diminfo");
			this.getPageCache().put("isModified", "true");
		} 
	}

	private void openSeqSetting() {
		// Resolves and checks the area under the selection, then opens the sequence form as a
		// floating page. Its page id is cached, so each cell selection feeds the form through
		// sendMsg. Editing controls stay disabled until the form closes.
		String select = getSpreadSelector().getRect();
		PositionInfo ps0 = this.getMappingFloatPosition(select, false);
		PositionInfo ps = this.checkAreaSetting(ps0, false);
		FormShowParameter formShowParameter = new FormShowParameter();
		TemplateModel template = this.getTemplateModel();

		formShowParameter.setFormId("bcm_template_seqsetting");
		formShowParameter.setParentPageId(this.getView().getPageId());
		formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
		// The template carries the current spread serial, so the child works on the newest layout.
		template.setData(this.getSpreadModelSerial());
		formShowParameter.setCustomParam(KEY_TEMPLATE_MODEL, this.getTemplateModelSerial());
		formShowParameter.setCustomParam("ps", toByteSerialized(ps));
		formShowParameter.setCustomParam("select", select);

		formShowParameter.setCaption(ResManager.loadKDString("行次设置", "MultiViewTemplateProcess_102", "fi-bcm-formplugin", new Object[0]));
		formShowParameter.setPageId(getPageIdAndCache(this.getPageCache(), "bcm_template_seqsetting"));
		CloseCallBack closeCallBack = new CloseCallBack(this, "callBack4SeqSetting");
		formShowParameter.setCloseCallBack(closeCallBack);
		this.getPageCache().put("pageId", formShowParameter.getPageId());
		this.getView().showForm(formShowParameter);
		this.getView().setEnable(false, this.getVisibleCtrlKeys());

	}

	private void handleModifyCrossSetting() {
		// The member list opens only when the start cell belongs to a data area.
		List<Tuple<String, String, String>> rowColDimList = this.findRowColDimList(this.getSpreadSelector().getStartPosition(), true);
		if(rowColDimList.isEmpty()) {
			 throw new KDBizException(String.format(ResManager.loadKDString("所选单元格%s未在任何数据区域内。",
                     "MultiViewTemplateProcess_24", "fi-bcm-formplugin", new Object[0]), this.getSpreadSelector().getStartPosition()));
		}
		openFormPage("bcm_template_membsetlist", "modifyCrossCellF7");

	}

	private void handleDimCrossSetting(boolean isClear) {
		// Clear marks each selected cell inside an area as not_cross and wipes its combination,
		// flag, value and data domain. Restore sets not_cross to false and keeps the rest.
		// edit_cross is dropped in both cases.
		List<PositionInfo> positions = this.getOverlapPositions(this.getSelectorRect());
		if (positions.isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("请选择数据区域内的单元格进行该操作。", "MultiViewTemplateProcess_23", "fi-bcm-formplugin", new Object[0]));
		}
		List<RangeModel> rangeModels = positions.stream().map(ps -> new RangeModel(ps.getAreaRange())).collect(Collectors.toList());
		RangeModel rangeModel = new RangeModel(this.getSelectorRect());
		getEffectiveSheet().iteratorRangeCells(rangeModel, cell -> { // 迭代selector范围内的单元格
			if (rangeModels.stream().anyMatch(e -> e.checkIsInArea(cell))) { // 判断单元格属于指定数据区域
				cell.setUserObject("not_cross", isClear);
				cell.removeUserObject("edit_cross");
				if (isClear) {// 清除交叉区域信息。
					cell.removeUserObject("cross_nums");
					cell.removeUserObject("cross_name");
					cell.setMdDataDomain(false);
					cell.setValue(null);
				}
			}
		});
		// The cross view is rebuilt from the updated cells before the model is cached.
		new ViewSwitchers().switchView("tab_cross", this, "template_spread", true);
		cacheSpreadModel();
	}

	/**
	 * 浮动区域设置
	 */
	private void openFloatSetting() {
		// Analysis areas have their own float form; here only a non-analysis area under the
		// selection is accepted.
		String select = this.getSpreadSelector().getRect();
		PositionInfo ps0 = this.getMappingFloatPosition(select, true);
		PositionInfo ps = this.checkAreaSetting(ps0, true);
		if (ps0 != null && ps0.getAnalyPosInfo() == null) {
			FormShowParameter formShowParameter = new FormShowParameter();
			TemplateModel template = this.getTemplateModel();

			formShowParameter.setFormId("bcm_template_floatsetting");
			formShowParameter.setParentPageId(this.getView().getPageId());
			formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
			template.setData(this.getSpreadModelSerial());

			// mycompanyisrc is true when the model has no my-company dimension, or when the
			// template's rank list contains it.
			formShowParameter.setCustomParam("mycompanyisrc",!MemberReader.isExistDimension(MemberReader.findModelNumberById(this.getModelId()),DimTypesEnum.MYCOMPANY.getNumber())
					|| getTemplateModel().getRank().contains(DimTypesEnum.MYCOMPANY.getNumber()));
			formShowParameter.setCustomParam("FilterDimensions",getFilterDimList());
			formShowParameter.setCustomParam(KEY_TEMPLATE_MODEL, this.getTemplateModelSerial());
			formShowParameter.setCustomParam("ps", toByteSerialized(ps));
			formShowParameter.setCustomParam("select", select);

			formShowParameter.setCaption(ResManager.loadKDString("浮动设置", "MultiViewTemplateProcess_26", "fi-bcm-formplugin", new Object[0]));
			formShowParameter.setPageId(getPageIdAndCache(this.getPageCache(), "bcm_template_floatsetting"));
			CloseCallBack closeCallBack = new CloseCallBack(this, "callBack4FloatSetting");
			formShowParameter.setCloseCallBack(closeCallBack);
			this.getPageCache().put("pageId", formShowParameter.getPageId());
			this.getView().showForm(formShowParameter);
			// The float form is floating, not modal, so editing controls are disabled until it
			// closes.
			this.getView().setEnable(false, this.getVisibleCtrlKeys());
		} else {
			throw new KDBizException(ResManager.loadKDString("所选范围不可设置当前区域的浮动。", "TemplateFloatSettingPlugin_4", "fi-bcm-formplugin", new Object[0]));
		}

	}

	private void openFloatSetting_Analy() {
		// Opened from the toolbar and from analyCellSettingCallBack. The form type is "area", with
		// the current selection range.
		String select = this.getSpreadSelector().getRect();
		PositionInfo ps0 = this.getMappingFloatPosition(select, true);
		PositionInfo ps = this.checkAreaSetting(ps0, true);
		FormShowParameter formShowParameter = new FormShowParameter();
		TemplateModel template = this.getTemplateModel();

		formShowParameter.setFormId("bcm_analytmp_areaset");
		formShowParameter.setParentPageId(this.getView().getPageId());
		formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
		template.setData(this.getSpreadModelSerial());

		formShowParameter.setCustomParam("type", "area");
		formShowParameter.setCustomParam("area", this.getSpreadSelector().getRect());
		formShowParameter.setCustomParam(KEY_TEMPLATE_MODEL, this.getTemplateModelSerial());
		formShowParameter.setCustomParam("ps", toByteSerialized(ps));
		formShowParameter.setCustomParam("select", select);

		formShowParameter.setCaption(ResManager.loadKDString("分析型报表-浮动区域设置。", "MultiViewTemplateProcess_125", "fi-bcm-formplugin", new Object[0]));
		// The page id is cached under the same form id as the normal float form, so sendMsg treats
		// both the same way.
		formShowParameter.setPageId(getPageIdAndCache(this.getPageCache(), "bcm_template_floatsetting"));
		CloseCallBack closeCallBack = new CloseCallBack(this, "callBack4FloatSetting_Analy");
		formShowParameter.setCloseCallBack(closeCallBack);
		this.getPageCache().put("pageId", formShowParameter.getPageId());
		this.getView().showForm(formShowParameter);
		this.getView().setEnable(false, this.getVisibleCtrlKeys());

	}

	private List<String> getFilterDimList(){
		// Collects the numbers of the template's filter dimensions. The F7 code uses them to offer
		// system variables and to filter dimensions.
		List<String> filterDimList =new ArrayList<>(16);
	    this.getTemplateModel().getFilterDimensionEntries().forEach(filterDimensionEntry -> filterDimList.add(filterDimensionEntry.getDimension().getNumber()));
		return filterDimList;
	}


	/**
	 * 保存行为
	 */
	protected void handleSaveEvent() {
		// Saving needs the style view's JSON. On that tab the round trip starts at once; elsewhere
		// the tab is switched and the dosave flag makes reportTabSelected start it.
		if ("tab_style".equals(getPageCache().get("tab_current_key"))) {
			invokeSaveEvent();
		} else {
			Tab reporttab = this.getControl("tab_view");
			String tabid = "tab_style";
			reporttab.activeTab(tabid);
			cacheTrueOrFalseFlag("dosave",true);
		}
	}

	private void invokeSaveEvent() {
		// The client answers with its encoded spread JSON, which arrives in actionSave.
		Map<String, String> params = new HashMap<String, String>();
		params.put("callback", "invokeAction");
		params.put("invokemethod", "actionSave");
		SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "template_spread", params);
	}

	/**
	 * 确认回调
	 *
	 * @param e 事件对象
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		// Dispatches the answers to this form's confirmation prompts.
		String key = e.getCallBackId();
		switch (key) {
			case "deletearea_comfirm":
				if (MessageBoxResult.Yes == e.getResult()) {
					deleteAreaRelaSetting();
				}
				break;
			case "save_comfirm":
				// Without savenoclose, the window closes after a confirmed save, or at once when
				// the user declines.
				if (getPageCache().get("savenoclose")==null){
					//关闭时不保存、保存后关闭
					cacheTrueOrFalseFlag("close_window",true);
				}
				// Dirty flags are cleared before saving, so a declined save does not prompt again
				// on close.
				getPageCache().remove("formulaedit");
				getPageCache().remove("isModified");
				if (MessageBoxResult.Yes == e.getResult()) {
					checkPerm("btn_save");
					this.handleSaveEvent();
				}else if (getPageCache().get("savenoclose") == null){
					this.getView().close();
				}
				getPageCache().remove("savenoclose");
				break;
			case "exitorgtemplate_comfirm":
				if (MessageBoxResult.Yes == e.getResult()) {
					this.getPageCache().put("isSaveEntry", Boolean.TRUE.toString());
					this.handleSaveEvent();
				} 
				break;
			// Yes also overwrites personal templates, No saves without overwriting, and Cancel
			// stops.
			case "recoverOrgTemplate_comfirm":
				if(MessageBoxResult.Cancel == e.getResult()) {
					break;
				}else if(MessageBoxResult.Yes == e.getResult()) {
					this.getPageCache().put("recoverOrgTemplate", Boolean.TRUE.toString());
				}
				this.handleSaveEvent();
				break;
			default:
				break;
		}
	}

	private Pair<Boolean, Pair<String, String>> checkSequenceInfo() {
		// Areas are checked from top to bottom. The first mismatch returns false with the sequence
		// range and the area range.
		Set<PositionInfo> postionInfoSet = getSpreadModel().getAreaManager().getPostionInfoSet();
		List<PositionInfo> postionInfoList = postionInfoSet.stream().sorted(Comparator.comparing(o -> new RangeModel(o.getAreaRange()).getY_start())).collect(Collectors.toList());
		for (PositionInfo positionInfo : postionInfoList) {
			if (positionInfo.getSequenceInfo() != null) {
				// Example: a vertical sequence range A3:A8 beside area B3:F8 matches, because both
				// span rows 3 to 8; A3:A7 does not.
				RangeModel areaRange = new RangeModel(positionInfo.getAreaRange());
				RangeModel seqArea = new RangeModel(positionInfo.getSequenceInfo().getSeqArea());
				if (positionInfo.getSequenceInfo().getDirect() == 1) {//横向
					if (areaRange.getX_start() == seqArea.getX_start() && areaRange.getX_end() == seqArea.getX_end()) {
						continue;
					} else {
						return Pair.onePair(Boolean.FALSE, Pair.onePair(positionInfo.getSequenceInfo().getSeqArea(), positionInfo.getAreaRange()));
					}
				} else {//纵向
					if (areaRange.getY_start() == seqArea.getY_start() && areaRange.getY_end() == seqArea.getY_end()) {
						continue;
					} else {
						return Pair.onePair(Boolean.FALSE, Pair.onePair(positionInfo.getSequenceInfo().getSeqArea(), positionInfo.getAreaRange()));
					}
				}
			}
		}
		return Pair.onePair(Boolean.TRUE, null);
	}

	private void handleAreaSettingEvent() {
		// The new area is added and the selection is saved, so the member view can reselect it
		// after the member form.
		this.addDataArea();
		getPageCache().put("spread_selector_view", ObjectSerialUtil.toByteSerialized(getSpreadSelector()));
		this.cacheSpreadModel();
		this.cacheTemplateModel();
		this.getView().showSuccessNotification(String.format(
				ResManager.loadKDString("数据开始位置[%s]设置成功。", "MultiViewTemplateProcess_29", "fi-bcm-formplugin", new Object[0]),
				getSpreadSelector().getStartPosition()));
		// The areasetting flag records that the range was accepted; checkCell writes "false" when
		// a range is rejected.
		this.getPageCache().put("areasetting", "true");
	}

	private void addDataArea() {
		// The entry and the spread position are built from the same selection. The new position is
		// marked as split, and old cell content in the range is cleared.
		AreaRangeEntry areaEntry = this.addArea2TemplateModel();
		this.getTemplateModel().getAreaRangeEntries().add(areaEntry);

		// spread
		PositionInfo newps = new PositionInfo(areaEntry.getStartPosition(), areaEntry.getAreaRange());
		newps.setSplit(true);
		getSpreadModel().getAreaManager().addArea(newps, null, null);

		this.cleanCrossCellInfo(this.getSelectorRect());

	}

	private void cleanCrossCellInfo(String area) {
		// Each cell in the range loses its value, its data domain and all user objects.
		SpreadUtils.cleanCellInfoBySpecifiedArea(getEffectiveSheet(), area, cell->{
			cell.setValue(null);
			cell.setMdDataDomain(false);
			cell.clearAllUserObject();
		});
	}

	private AreaRangeEntry addArea2TemplateModel() {
		// The selector's range and start position define the new entry.
		AreaRangeEntry area = new AreaRangeEntry(this.getTemplateModel());
		area.setAreaRange(getSpreadSelector().getRect());
		area.setStartPosition(getSpreadSelector().getStartPosition());
		return area;
	}

	private boolean checkDataPositionSettingCondition2() {
		// Returns false with a tip when the selection overlaps any area.
		AreaRangeEntry e = this.getOverlapAreaRange(getSpreadSelector().getRect());
		if (e != null) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("请选择区域外的单元格后重试。", "MultiViewTemplateProcess_31",
							"fi-bcm-formplugin", new Object[0]));
			return false;
		}
		return true;
	}

	/***
	 * 校验当前选择位置的区域设置是否有效
	 *
	 * @return
	 */
	private boolean checkMembSettingConditional() {
		// Passes only when areas exist, the selection overlaps exactly one, and that area has a
		// start position; each failure shows its own tip.
		if (this.getTemplateModel().getAreaRangeEntries().isEmpty()) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先设置区域。", "MultiViewTemplateProcess_32", "fi-bcm-formplugin"));
			return false;
		}

		// 当前选择是否有交集（真实存在的）
		List<PositionInfo> positions = MultiViewTemplateProcess.this.getOverlapPositions(this.getSpreadSelector().getRect());
		if (positions.isEmpty()) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("选择位置未设置区域信息。", "MultiViewTemplateProcess_33", "fi-bcm-formplugin"));
			return false;
		}

		// 选择位置与区域有交集个数
		if (positions.size() > 1) {
			this.getView().showTipNotification(ResManager.loadKDString("选择位置匹配了多个数据区域，请重新选择区域。",
					"MultiViewTemplateProcess_30", "fi-bcm-formplugin"));
			return false;
		}

		// 与数据区域有交集，校验开始位置
		if (positions.size() == 1 && kd.bos.util.StringUtils.isEmpty(positions.get(0).getStartPosition())) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("未设置数据开始位置，请设置。", "MultiViewTemplateProcess_34", "fi-bcm-formplugin"));
			return false;
		}

		return true;
	}

	/***
	 * 判断单元格是否位于数据区域的开始列或开始行上
	 *
	 * @param r
	 * @param c
	 * @return
	 */
	private boolean isOnRowOrColSetting(int r, int c) {
		// Example: for an area starting at B3 and ending at E9, B5 is true (start column, inside
		// the rows), D3 is true (start row, inside the columns) and D5 is false.
		PositionInfo p = TemplateUtil.getOverlapPosition(r, c, this.getSpreadModel());
		if (p != null) {
			int[] startXY = ExcelUtils.pos2XY(p.getStartPosition());
			int[] endXY = ExcelUtils.pos2XY(p.getAreaRange().split(":")[1]);
			// 位于开始列的行范围内，或位于开始行的列范围内
			if (startXY[0] == c && startXY[1] <= r && endXY[1] >= r || startXY[1] == r && c >= startXY[0] && c <= endXY[0]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 保存动作，服务端实现类
	 *
	 * @param spreadJson
	 */
	@SuppressWarnings("unchecked")
	public void actionSave(String spreadJson) {
		// Second half of the save round trip, receiving the client's spread JSON. Validation
		// failures show a tip and return before anything is written.
		long start = System.currentTimeMillis();
		// The JSON must come from the style view; a call from another view only drops the dosave
		// flag.
		if (!"tab_style".equals(this.getCurrentViewTab())) {
			this.getPageCache().remove("dosave");
			return;
		}

		// 行次校验（与数据区域不匹配）
		Pair<Boolean, Pair<String, String>> result = checkSequenceInfo();
		if (!result.p1) {
			this.getView().showTipNotification(
					String.format(ResManager.loadKDString("行次区域%1$s与数据区域%2$s不匹配，请重新设置。", "MultiViewTemplateProcess_109", "fi-bcm-formplugin",
							new Object[]{}), result.p2.p1, result.p2.p2));
			return;
		}
		TemplateModel template = this.getTemplateModel();

		// Dimension-stored templates with areas must have members for every dimension, unless the
		// template is a single extension template.
		if (template.isSaveByDim() && !template.getAreaRangeEntries().isEmpty()) {
			if (!TemplateExtendModelRefUtil.isSingleExtTemplate(this.getSpreadModel(), template)) {
				if (!TemplateDimSettingUtil.checkDimension(this, template)) {
					this.getView().showTipNotification(
							ResManager.loadKDString("出现新增的维度，请查看维度设置选择新维度成员。", "MultiViewTemplateProcess_35", "fi-bcm-formplugin"));
					return;
				}
			}
		}

		// Writable dimension-stored templates must set every required extension column. The first
		// message found stops the save.
		if (template.isSaveByDim() && !TemplateExtendModelRefUtil.isOnlyReadOrQueryTm(template)) {
			String colFieldMessage = TemplateExtendModelRefUtil.showNotSetMustInputColFieldMessage(true, this.getSpreadModel(),
					this.getModelId());
			if (kd.bos.util.StringUtils.isEmpty(colFieldMessage)) {
				colFieldMessage = TemplateExtendModelRefUtil.showExtDataModelValidMessage(this.getSpreadModel(), this.getModelId(),
						template);
			}
			if (kd.bos.util.StringUtils.isNotEmpty(colFieldMessage)) {
				this.getView().showTipNotification(colFieldMessage);
				return;
			}
		}

		// Data unit, modifier and modify time are set before building, so they are part of the
		// saved data.
		this.getEffectiveSheet().putUserObject("dataunit", Integer.parseInt(template.getDataUnit()));
		template.setModifierId(getUserId());
		template.setModifyTime(getCurrentSysTime());

		if (this.getTemplateModel().isSaveByDim()) {
			// 模板存储按维度时，调整扩展列并删除顶部设置
			TemplateExtDataAreaUtil.adjustExtendColChange(this.getSpreadModel(), false);
			TemplateExtendModelRefUtil.deleteTopSetting(this.getSpreadModel(), this.getTemplateModel());
		}

		String temName = this.getTemplateModel().getName();
		// Example: a 40-character name becomes its first 31 characters as the sheet name.
		if (temName.length() > 31) {
			temName = temName.substring(0, 31);
		}
		this.getEffectiveSheet().setSheetName(temName);

		// Formulas are corrected, and those removed are passed to beforeSaveTemplate, which
		// returns the JSON to store. An empty result keeps the old JSON.
		List<Map<String, Object>> delFormulas = this.checkFormulaBeforeSave();
		spreadJson = beforeSaveTemplate(spreadJson, false, delFormulas);
		if (kd.bos.util.StringUtils.isNotEmpty(spreadJson)) { // 为空时不覆盖
			template.setSpreadJson(spreadJson);
		}

		SpreadManager spreadManager = this.getSpreadModel();
		// 公式视图下不允许保存
		if (!BcmLicenceControl.lessThanV5_0_11()) {
			// On newer platforms, a sheet with showFormulas set to true stops the save.
			JSONObject spreadObject = this.toJsonObject(spreadJson);
			if (spreadObject != null) {
				Object sheets = spreadObject.get("sheets");
				if (sheets instanceof JSONObject) {
					for (Object sheetObj : ((JSONObject) sheets).values()) {
						if (sheetObj instanceof JSONObject && Boolean.TRUE.equals(((JSONObject) sheetObj).get("showFormulas"))) {
							this.getView().showTipNotification(ResManager.loadKDString("当前表格处于公式视图模式，请切换到值视图后再保存。",
									"MultiViewTemplateProcess_128", "fi-bcm-formplugin"));
							return;
						}
					}
				}
			}
		}
		//模板浮动校验
		Set<PositionInfo> postionInfoSet = spreadManager.getAreaManager().getPostionInfoSet();
		// For each area, a float range with a visible inner line that lacks a member scope is
		// listed once. These ranges are reported in one tip, but the save continues.
		HashMap<String, List<String>> messageMap = Maps.newHashMapWithExpectedSize(16);
		for (PositionInfo positionInfo : postionInfoSet) {
			String areaRange = positionInfo.getAreaRange();
			// 收集未设置浮动成员范围的浮动范围
			List<String> messageList = Lists.newArrayListWithExpectedSize(16);
			List<BasePointInfo> basePoints = positionInfo.getBasePoints();
			for (BasePointInfo basePoint : basePoints) {
				String dynaRange = basePoint.getDynaRange();
				List<BasePointInnerLineInfo> basePointInnerLineInfo = basePoint.getBasePointInnerLineInfo();
				for (BasePointInnerLineInfo pointInnerLineInfo : basePointInnerLineInfo) {
					if (!pointInnerLineInfo.isIshide() && kd.bos.orm.util.CollectionUtils.isEmpty(pointInnerLineInfo.getDynaMembScopes())) {
						messageList.add(dynaRange);
						break;
					}
				}

			}
			if (!kd.bos.orm.util.CollectionUtils.isEmpty(messageList)) {
				messageMap.put(areaRange, messageList);
			}
		}

		StringBuilder sb = new StringBuilder();
		if (!kd.bos.orm.util.CollectionUtils.isEmpty(messageMap)) {

			for (Map.Entry<String, List<String>> entry : messageMap.entrySet()) {
				for (String message : entry.getValue()) {
					sb.append(ResManager.loadKDString("数据区域", "TemplateFloatSettingPlugin_38", "fi-bcm-formplugin")).append(entry.getKey()).append('、')
							.append(ResManager.loadKDString("浮动范围", "TemplateFloatSettingPlugin_39", "fi-bcm-formplugin")).append(message).append('，');
				}
			}

			this.getView().showTipNotification(
					String.format(ResManager.loadKDString("%s未设置浮动成员范围。",
							"MultiViewTemplateProcess_97", "fi-bcm-formplugin", new Object[]{}), sb.toString()));
		}

		// In new personal mode, the current formula and lock cell ids are gathered for
		// saveTemplateCellRecords.
		Set<Integer> changeFormulaCellIds = new HashSet<>(10);
		Set<Integer> changeLockCellIds = new HashSet<>(10);
		if (ConfigServiceHelper.getBoolParam(Long.valueOf(this.getModelId()), "isSupportNewMytemplate")) {
			NewMyTemplateUtil.getAllCellFormulasDy(this.getSpreadModel(), changeFormulaCellIds, changeLockCellIds);
		}

		JSONObject object = this.toJsonObject(spreadJson);
		assert object != null;
		// The report JSON is the style JSON with account formulas removed.
		String rptjson = TempFormulaUtil.removeAccFormula(this.getSpreadModel(), object);
		NewMyTemplateUtil.clearSpecialCellMark(this.getSpreadModel());

		template.setRptSpreadJson(rptjson);

		// 将原表格模型转化为报表模型
		SpreadLanguageService.repairCellIdForSm(this.getSpreadModel());
		// The report model is built from a copy, so the build does not change the editing model.
		String serial = this.getSpreadModelSerial();
		SpreadManager spreadCopy = JsonSerializerUtil.toSpreadManager(serial);
		FreeStyleTemplateFinalBuilder builder = new FreeStyleTemplateFinalBuilder(spreadCopy, template);
		builder.doBuildReport(true, true);

		template.setVarJson(this.getPageCache().get("mapposforeb"));
		template.setVarBase(this.getTemplateModel().getVarBase());

		// Without an effective date, version 1 or no version gets the model's begin date and
		// status 1, and any other version only gets a tip and is saved without a date. With a
		// date, the status is reloaded from the database.
		if (template.getEffectiveDate() == null) {
			// 版本号不为空且不为1时，提示维护版本生效日期
			if (template.getVersionNumber() != null && template.getVersionNumber().compareTo(new BigDecimal(1)) != 0) {
				this.getView().showTipNotification(ResManager.loadKDString("模板需要维护版本生效日期，请点击版本化按钮进行维护。",
						"MultiViewTemplateProcess_94", "fi-bcm-formplugin"));
			} else {
				template.setEffectiveDate(EntityVersioningUtil.getModelBeginDate(Long.valueOf(getModelId())));
				template.setStatus("1");
			}
		} else {
			long id = template.getId();
			DynamicObject doj = QueryServiceHelper.queryOne("bcm_templateentity", "status",
					new QFilter("id", "=", Long.valueOf(id)).toArray());
			if (doj != null) {
				String status = doj.getString("status");
				template.setStatus(status);
			}
		}
		// A template of another group with the same number among the common template types blocks
		// the save with a tip.
		QFilter filter = new QFilter("model", "=", Long.valueOf(template.getModelId()));
		filter = filter.and(new QFilter("number", "=", template.getNumber()))
				.and(new QFilter("group", "!=", Long.valueOf(template.getGroup())));
		filter = filter.and("templatetype", "in", TemplateTypeEnum.getCommonTemplateType());
		String templateentity = "bcm_templateentity";
		if (QueryServiceHelper.exists(templateentity, filter.toArray())) {
			this.getView().showTipNotification(String.format(
					ResManager.loadKDString("同一体系下已经存在编码为%s的模板。", "MultiViewTemplateProcess_36", "fi-bcm-formplugin"),
					template.getNumber()));
		} else {

			// 维度分类设置
			this.ScanSpreadMemberFill2TemplateModel(this.getSpreadModel(), spreadCopy, template);
			// data holds the editing model and rptdata the built copy. The template type is DYNA
			// when the editing model is dynamic.
			template.setData(this.getSpreadModelSerial());
			template.setTemplateType(this.findTemplateType(spreadCopy).getType());
			template.setRptData(this.getSpreadModelSerial(spreadCopy));
			TemplateUtil.dealTemplateCatalog(template, true);
			DynamicObject t = template.genDynamicObject();

			Object isNew = this.getFormCustomParam("isNew");
			// The permission-class row is read before the transaction, for the permission log
			// written after it.
			QFilter permClassFilter = new QFilter("model", "=", Long.valueOf(template.getModelId()));
			permClassFilter = permClassFilter.and(new QFilter("entityname", "=", templateentity));
			permClassFilter.and(new QFilter("entityid", "=", Long.valueOf(template.getId())));
			DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_permclass_entity",
					"permclass.id,permclass.number",
					new QFilter[]{permClassFilter});
			// Whether the template existed before this save decides the default distribution
			// below.
			boolean exists = QueryServiceHelper.exists("bcm_templateentity", Long.valueOf(getTemplateModel().getId()));
			// All writes run in one required transaction. Any Throwable marks it for rollback,
			// logs a failed save for new templates, and is rethrown.
			try (TXHandle tx = TX.required("bcm_template_save")) {
				try {
					this.saveTemplateCellRecords(template, changeFormulaCellIds, changeLockCellIds);
					// 保存模板关联方案
					TemplateExtendModelRefUtil.saveExtModelRefTemplate(spreadManager, this.getTemplateModel());

					long templateid = t.getLong("id");
					// The template row is deleted and saved again from the model. Its data is
					// refreshed from the editing spread model after multilingual cells are stored.
					BusinessDataWriter.delete(t.getDataEntityType(), new Object[]{t.getPkValue()});

					SpreadLanguageService.saveCellMultiLanguage(spreadManager, template.getId(), this.getModelId());

					template.setData(JsonSerializerUtil.toJson(spreadManager));

					BusinessDataWriter.save(t.getDataEntityType(), new Object[]{template.genDynamicObject()});

					this.saveBopOfTemplate(templateid);

					//默认维支持授权同步
					String isChangeDefault = this.getPageCache().get("isChangeDefault");
					// When the default-authorisation flag changed, it is copied to every version
					// of the group, but only if this template has the highest version number.
					// Example: with versions 1 and 2, saving version 2 updates the group, and
					// saving version 1 does not.
					if (isChangeDefault != null && isChangeDefault.equals(Boolean.TRUE.toString())) {
						String sql = "SELECT MAX(fversionnumber) AS version FROM T_BCM_Template WHERE fgroup=?";
						BigDecimal maxVersion = template.getVersionNumber();
						try (DataSet dataSet = DB.queryDataSet("version", BCMConstant.DBROUTE, sql, new Object[]{Long.valueOf(template.getGroup())})) {
							if (dataSet.hasNext()) {
								maxVersion = dataSet.next().getBigDecimal("version");
							}
						}
						if (maxVersion.compareTo(template.getVersionNumber()) == 0) {
							sql = "update T_BCM_Template SET fhasdefaultauth=? WHERE fgroup=?";
							DB.update(BCMConstant.DBROUTE, sql, new Object[]{Boolean.valueOf(template.getIsDefaultHasAuth()), Long.valueOf(template.getGroup())});
						}
					}

					kd.fi.bcm.business.util.TemplateUtil.saveTemplateMemberInfo(template, spreadCopy);
					// (报表模板)权限保存
					PermClassEntityHelper.savePermClass(t);

					LinkageMappingUtil.setLinkTagForTemplateModels(this.getModelId(),
							Lists.newArrayList(this.getTemplateModel()));
					// A new template not stored by dimension gets a default distribution when
					// CM016 is on, and the distribution cache is dropped.
					if (!template.isSaveByDim()) {
						boolean flag = ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "CM016");
						if (flag && !exists) {
							this.defautDistribu();
							AppCacheServiceHelper.removeTemplateDispenseCache(MemberReader.findModelNumberById(getModelId()));
						}
					}
					// Cached template models, alternate-float caches and scene template caches are
					// cleared for this template.
					TemplateServiceHelper.removeTemplateModelCacheByIds(this.getModelId(), new Object[]{template.getId()});
					AutoFloatUtil.clearTemplateAlternateFloatCache(template, this.getSpreadModel());
					ReportRedisCache.removeSenceTemplatesCache(getModelId(), template.getId());
				} catch (Throwable e) {
					tx.markRollback();
					if (null != isNew) {
						this.writeOperationLog(getOperationSave(), template.getNumber(), template.getName(), ResultStatusEnum.FAIL.getName());
					}
					throw e;
				}
			}

			// Warns when the default page members used by formulas fall outside the template's
			// page dimensions.
			if (DefaultPageDimSettingUtil.isChangeforPageSetting(this.getTemplateModel())) {
				this.getView().showTipNotification(ResManager.loadKDString("公式取数设置的默认页面维成员不在模板页面维范围内，请重新设置公式取数默认页面维。",
						"MultiViewTemplateProcess_43", "fi-bcm-formplugin"));
			}
			// After the commit, cells are marked unchanged and dirty flags cleared, so
			// isTemplateChanged returns false.
			SpreadUtils.updateCellOnUnchangeState(spreadManager.getBook(), false);
			this.getPageCache().remove("formulaedit");
			this.getPageCache().remove("isModified");

			this.cacheTemplateModel();
			this.cacheSpreadModel();
			this.writeOperationLog(getOperationSave(), template.getNumber(), template.getName(),
					ResultStatusEnum.SUCCESS.getName());

			// 权限分配日志
			String bizAppId = this.getBizAppId();
			DataPermLogHelper.saveDataPermissionLogs(template.getModelId(), template.getNumber(),
					template.getPermClass(), dynamicObject,
					DataPermLogMultiLangEnum.DistributeObject_TEMPLATE, log, bizAppId);
			this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "MultiViewTemplateProcess_38",
					"fi-bcm-formplugin"));
			SpreadClientInvoker.invokeSetSheetNameMethod(this.getClientViewProxy(), "template_spread",
					temName);

			// The close_window flag, set by the save prompt, closes the editor after a successful
			// save.
			if (isTrueFlagInCache("close_window")) {
				this.getView().close();
			}
		}
		// Save time is reported as TEMPLATE_SAVE metrics, including failed validations that
		// returned early.
		long cost = System.currentTimeMillis() - start;
		BcmBizMetricsServiceHelper.bizMetrics(BcmMetricsEnum.TEMPLATE_SAVE, ImmutableMap.of("TempNum", this.getTemplateModel().getNumber()), cost);
	}

    /**********************************
     * **********************************
     *
     *
     *          保存模板子数据相关开始
     *
     *
     * **********************************
     * **********************************
     */

    private void saveTemplateCellRecords(TemplateModel tm, Set<Integer> changeFormulaCellIds, Set<Integer> changeLockCellIds) {
        // recoverOrgTemplate comes from a Yes to the overwrite prompt and is used by one save
        // only.
        boolean isRestore = Boolean.parseBoolean(getPageCache().get("recoverOrgTemplate"));

        NewMyTemplateUtil.saveTemplateCellRecords(this.getModelId(), tm, getChangeCellId(false, changeFormulaCellIds), getChangeCellId(true, changeLockCellIds), isRestore);
        if (isRestore) {
            getPageCache().remove("recoverOrgTemplate");
        }
    }

    private Set<Integer> getChangeCellId(boolean isLock, Set<Integer> cellIds) {
        // Keeps only the ids present both in the current set and in the set cached before saving.
        // Example: current 1, 2, 3 and cached 2, 3, 4 give 2 and 3. Without a cached set the
        // result is empty.
        Set<Integer> changeCellIds = new HashSet<>(16);
        if (CollectionUtils.isEmpty(cellIds)) {
            return changeCellIds;
        }

        String key = isLock ? "locked" : "cellIds";

        if (getPageCache().get(key) != null) {

            Set<Integer> orgCellIds = (Set<Integer>) deSerializedBytes(getPageCache().get(key));

            changeCellIds = cellIds.stream().filter(e -> orgCellIds.contains(e)).collect(Collectors.toSet());
        }
        return changeCellIds;
    }

    private List<Map<String, Object>> checkFormulaBeforeSave() {
        // The check corrects formulas in its own model copy; that copy is cached only when
        // formulas were removed.
        TemplateEntryFormulaCheck formulaCheck = new TemplateEntryFormulaCheck(this.getTemplateModel(), this.getSpreadModel());
        List<Map<String, Object>> delFormulas = formulaCheck.correctFormulaForSave();

        if (!delFormulas.isEmpty()) {
            this.cacheSpreadModel(formulaCheck.getSm());
        }

        return delFormulas;
    }

    /********************************
     *
     *
     *              保存模板子数据相关结束
     *
     *
     *****************************/

    /**
     * 去掉前缀后解压Base64编码的spread json，按原字段顺序转成JSONObject
     */
    public JSONObject toJsonObject(String spreadJson) {
        // The first six characters are a prefix and are skipped. The rest is Base64 of gzipped
        // JSON. Parsing into a LinkedHashMap with OrderedField, then into an ordered JSONObject,
        // keeps the original key order.
        if (spreadJson == null) {
            return null;
        } else {
            spreadJson = spreadJson.substring(6);

            String ssjson = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(spreadJson)));
            LinkedHashMap<String, Object> orderedJsonObject = JSON.parseObject(ssjson, LinkedHashMap.class, Feature.OrderedField);
            JSONObject object = new JSONObject(true);
            object.putAll(orderedJsonObject);
            return object;
        }
    }

    /**
     * 默认设置组织分配
     */
    private void defautDistribu() {
        // Acts only when no distribution exists yet: the root Entity member gets a distribution
        // with range VALUE_40 and the apply effect.
        QFilter qf = new QFilter("model", "=", getModelId()).and("template", "=", template.getId());
        DynamicObject dis = QueryServiceHelper.queryOne("bcm_distributionentity", "id", new QFilter[]{qf});
        if (dis == null) {
            QFilter orgqf = new QFilter("model", "=", getModelId()).and("number", "=", "Entity");
            DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id", new QFilter[]{orgqf});
            if (org != null) {
                DynamicObject dd = BusinessDataServiceHelper.newDynamicObject("bcm_distributionentity");
                dd.set("model", getModelId());
                dd.set("template", template.getId());
                dd.set("entity", org.get("id"));
                dd.set("memrangdecombo", RangeEnum.VALUE_40.getValue());
                dd.set("effectway", DisEffectWayEnum.APPLY.getIndex());
                dd.set("textname", ResManager.loadKDString("组织", "MultiViewTemplateProcess_39", "fi-bcm-formplugin"));
                SaveServiceHelper.save(new DynamicObject[]{dd});
            }
        }
    }

    private TemplateTypeEnum findTemplateType(SpreadManager spread) {
        // DYNA when the editing spread model is a dynamic report, FIX otherwise; the argument is
        // not consulted.
        TemplateTypeEnum type = TemplateTypeEnum.FIX;
        if (DynamicUtils.isDynamicReport(getSpreadModel())) {
            type = TemplateTypeEnum.DYNA;
        }
        return type;
    }

    //扫描spread 成员并填充到template模型上
    private void ScanSpreadMemberFill2TemplateModel(SpreadManager spread, SpreadManager spreadCopy, TemplateModel temp) {
        // Members found in the spread are scanned into the template model. Then integration rows
        // of this template with org 0 are deleted.
        TemplateScanMemberService service = new TemplateScanMemberService(this.getSpreadModel(), this.getTemplateModel());
        service.scan();

        QFilter qf1 = new QFilter("template", "=", this.getTemplateModel().getId());
        QFilter qf2 = new QFilter("org", "=", 0);
        DeleteServiceHelper.delete("bcm_intergration_entity", new QFilter[]{qf1, qf2});
    }

    /***********************************************************************************************************************************
     *
     *
     * cellEvent相关类
     *
     *
     * *******************************************************/
    @Override
    public void spreadF7Click(int row, int col) {
        // A cell covered by exactly one dimension opens a single-member F7 for that dimension. Any
        // other count opens the multi-dimension member list.
        super.spreadF7Click(row, col);
        List<Tuple<String, String, String>> rowColDimList = findRowColDimList(ExcelUtils.xy2Pos(col, row), false);
        if (rowColDimList.size() == 1) {
            QFilter numberFilter = new QFilter("number", "=", rowColDimList.get(0).p2);
            DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number,name,dseq,membermodel", new QFilter[]{this.getQFilterByModelID(), numberFilter});
            BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(this.getView(), this.getModel(),
                    this.getModelId(), dimObj.getLong("id"), "cellF7", null, true);
            f7.setCallBackClassName(this.getClass().getName());
            f7.setDisplayAllFyOrPeriodMemb(true);
            Map<String, Object> customData = new HashMap<>();
            customData.put("f7Click", "true");
            f7.setCustomData(customData);
            if (rowColDimList.get(0).p1.equals("bcm_periodmembertree")) {
            }
            if (rowColDimList.get(0).p1.equals("bcm_entitymembertree")) {
                customData.put("disableRateCls", true);
            }
            //获取过滤维度的List，根据维度编码过滤掉系统维度
            List<String> list = getFilterDimList();
            //包含，加系统变量
            if (list.contains(rowColDimList.get(0).p2)) {
                // Filter dimensions also offer the report system variables.
                f7.setSystemVariables(SystemVarsEnum.getReportVars());
            }
            f7.click();
        } else {
            openFormPage("bcm_template_membsetlist", "cellF7");
        }
    }

    @Override
    public void showFormulaPanel(int row, int col) {
        // 多选公式
        if (getSpreadSelector().getSelections() != null && getSpreadSelector().getSelections().size() > 1) {
            // A formula can be edited for only one cell at a time.
            this.getView().showTipNotification(ResManager.loadKDString("请选择单个单元格。", "MultiViewTemplateProcess_74", "fi-bcm-formplugin", new Object[]{}));
            return;
        }

        // 未持有编辑锁时不处理
        boolean success =false;
        // Editing needs this page to hold the edit lock. With no keys at all, or with only the
        // locked key, the panel is not opened.
        String locked = this.getPageCache().get("pageCache_locked");
        String mutexKey = this.getPageCache().get("pageCache_oldMutexKey");
        if(locked != null || mutexKey != null) {
            success = (mutexKey != null);
        }
        if(!success){
            return;
        }

        String tab = this.getCurrentViewTab();
        if (!"tab_style".equals(tab)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前页签不支持公式编辑。", "MultiViewTemplateProcess_40", "fi-bcm-formplugin", new Object[]{}));
            return;
        }
        if (getEffectiveSheet() == null) return;
        if (row < 0 || col < 0) return;
        Cell cell = getEffectiveSheet().getCell(row, col);
        // A cell where formulas are not allowed shows the reason and opens nothing.
        String msg = this.checkCanAddFormula(row, col);
        if (kd.bos.util.StringUtils.isNotEmpty(msg)) {
            this.getView().showTipNotification(msg);
            this.cacheSpreadModel();
            return;
        }
        String formula = cell.getFormula();
        // 直接弹出公式列表
        if (kd.bos.util.StringUtils.isEmpty(formula)) {
            showFormulaList(formula);
        } else {
            // Control characters are stripped before parsing; a parse error is shown as an error
            // notification.
            try {
                formula = formula.replaceAll("\\p{C}", "");
                Expression e = ExcelFormulaPaserHelper.parse(formula);// expression类，分析公式。
                openFormulaEdit(e, formula);
            } catch (Exception ee) {
                this.getView().showErrorNotification(ee.getMessage());
            }
        }

        // Row and column are kept so the formula callback writes to this cell, even if the
        // selection moves meanwhile.
        this.getPageCache().put("sfr", String.valueOf(row));
        this.getPageCache().put("sfc", String.valueOf(col));
    }

    /**
     * 显示公式清单
     *
     * @param formula
     */
    public void showFormulaList(String formula) {
        // The picker returns its formula under selectFormula; the float scope of the selected cell
        // is passed along.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bcm_formulapicker");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        parameter.setCustomParam("txtadvance", formula);
        parameter.setCustomParam("FLOAT_INFO", VDataFormulaUtils.getFloatDimensionScope(this.getTemplateModel(),
                this.getSelectorStartRow(), this.getSelectorStartCol()));
        CloseCallBack closeCallBack = new CloseCallBack(this, "selectFormula");
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }

    /**
     * 打开公式编辑界面
     * 如果公式是二元运算，直接显示公式列表
     * 如果是函数表达式，以函数名找到相应的公式，显示公式编辑界面
     * 其他情况显示公式列表
     */
    private void openFormulaEdit(Expression e, String formula) {
        if (e instanceof BinaryOperationExpr) {
            showFormulaList(formula);
        } else if (e instanceof FunctionExpr) {
            // Function names are compared in lower case. Unknown or ignored functions fall back to
            // the formula list.
            String selectedNodeNumber = ((FunctionExpr) e).getFuncionName().toLowerCase(Locale.ENGLISH);
            // 查找对应的公式
            boolean exitformula = FormulaConfig.getInstance().getFormulaList().stream()
                    .anyMatch(f -> selectedNodeNumber.equals(f.get("number").toLowerCase(Locale.ENGLISH)));
            if (!exitformula || FormulaConstant.IGNORFORMULAS.contains(selectedNodeNumber)) {
                this.showFormulaList(formula);
                return;
            }
            FormShowParameter parameter = new FormShowParameter();
            ShowFormulaUtil.selectGuidePage(ResourcesLoaderUtil.getFormulaByNumber(selectedNodeNumber), parameter, this.getModelId());
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setStatus(OperationStatus.EDIT);
            parameter.setCustomParam("accttype", selectedNodeNumber);
            parameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
            parameter.setCustomParam("FLOAT_INFO", VDataFormulaUtils.getFloatDimensionScope(this.getTemplateModel(),
                    this.getSelectorStartRow(), this.getSelectorStartCol()));
            if (formula != null) {
                parameter.setCustomParam("formula", ShowFormulaUtil.formula2LowerCase(formula));
            }
            CloseCallBack closeCallBack = new CloseCallBack(this, "setFormula");
            parameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(parameter);
        } else {
            this.showFormulaList(formula);
        }
    }

    private void fillMember(String modelNumber, IDimMember m, MembSettingBaseDetail mbd, Map<String, Long> dimMemMap) {
        // Only members of the dimension this setting row belongs to are written.
        String dimNumber = m.getDimension().getNumber();
        // 过滤掉不属于当前区域成员的成员
        if (!mbd.getDimension().getNumber().equals(dimNumber)) {
            return;
        }

        // Entity members use their parent_child number when they have one.
        String memNumber = m.getNumber();
        if (DimTypesEnum.ENTITY.getNumber().equals(dimNumber) && kd.bos.util.StringUtils.isNotEmpty(m.getPar_SonNum())) {
            memNumber = m.getPar_SonNum();
        }

        // The CURRENT system variable maps to its fixed id instead of a member lookup.
        if (SystemVarsEnum.CURRENT.getNumber().equals(memNumber)) {
            dimMemMap.put(dimNumber, LongUtil.toLong(SystemVarsEnum.CURRENT.getId()));
        } else {
            dimMemMap.put(dimNumber, MemberReader.findMemberByNumber(modelNumber, dimNumber, memNumber).getId());
        }
    }

    private Map<String, Long> getSelectCellMembers(List<String> entityList, boolean isOnCross) {
        // Two sources. Outside the cross view, the selected cell's members are matched to the row
        // and column dimensions of the area that exactly matches the selection. Otherwise, or when
        // that gives nothing, the cross_nums serial is parsed.
        Map<String, Long> dimMemMap = new HashMap<>(16);

        List<IDimMember> members = getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol()).getMemberFromUserObject();
        String serial = (String) getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol()).getUserObject("cross_nums", "");
        // 划过的区域
        AreaRangeEntry areaEntry = getTemplateModel().findAreaByArea(getSelectorRect());

        String modelNumber = MemberReader.findModelNumberById(getModelId());

        // 如果当前行或者列存在，则取之(如果serial存在取serial中成员，则不取之前)
        if (areaEntry != null && members != null && !isOnCross) {
            for (IDimMember m : members) {
                // 维度及值赋值
                areaEntry.getRowDimEntries().forEach(r -> fillMember(modelNumber, m, r, dimMemMap));
                areaEntry.getColDimEntries().forEach(c -> fillMember(modelNumber, m, c, dimMemMap));
            }
        } else {
            // 如果当前行列不存在，则根据取交叉区域成员
            if (kd.bos.util.StringUtils.isNotEmpty(serial) && serial.split(String.valueOf('#')).length == entityList.size()) {
                // The serial is used only when both its '#'-separated parts and its parsed pairs
                // number the same as the dimensions.
                SerialSpliter spliter = new SerialSpliter(serial);
                if (spliter.getPairs().size() == entityList.size()) {
                    for (int i = 0; i < entityList.size(); i++) {
                        String memNumber = spliter.getPairs().getPair(i).p2;
                        long id = 0;
                        if (SystemVarsEnum.CURRENT.getNumber().equals(memNumber)) {
                            id = LongUtil.toLong(SystemVarsEnum.CURRENT.getId());
                        } else {
                            id = MemberReader.findMemberByNumber(modelNumber, spliter.getPairs().getPair(i).p1, memNumber).getId();
                        }
                        dimMemMap.put(spliter.getPairs().getPair(i).p1, id);
                    }
                }
            }
        }
        return dimMemMap;
    }

    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
        // A single-member F7 fills the cell: the picked member replaces the cell's members, and an
        // empty number just clears them.
        List<Tuple<String, String, String>> rowColDimList = findRowColDimList(ExcelUtils.xy2Pos(arg.getC(), arg.getR()), false);
        checkEntityExists(rowColDimList, arg.getR(), arg.getC());
        DynamicObject dynaObj = QueryServiceHelper.queryOne("bcm_dimension", "id,name,number",
                new QFilter[]{new QFilter("membermodel", "=", rowColDimList.get(0).p1), this.getQFilterByModelID(),
                        new QFilter("number", "=", rowColDimList.get(0).p2)});
        IDimension dimension = ObjectConvertUtils.toIDimension(dynaObj);
        IDimMember member = new DimMember(arg.getName(), arg.getNumber(), arg.getName(), dimension);
        getEffectiveSheet().getCell(arg.getR(), arg.getC()).clearMembersOfUserObject();
        if (!kd.bos.util.StringUtils.isEmpty(member.getNumber())) {
            getEffectiveSheet().getCell(arg.getR(), arg.getC()).addDim2UserObject(member);
        }

        this.invokeJsupdateCellValues(arg.getR(), arg.getC());
        this.cacheSpreadModel();
    }

    @Override
    public void spreadF7LookUpData(LookUpDataArgs args) {
        super.spreadF7LookUpData(args);
        // Lookup works only when exactly one dimension covers the cell. Otherwise the covering
        // entities are listed in an error.
        List<Tuple<String, String, String>> rowColDimList = findRowColDimList(ExcelUtils.xy2Pos(args.getC(), args.getR()), false);
        if (!rowColDimList.isEmpty() && rowColDimList.size() == 1) {
            SpreadUtils.spreadF7lookUpData(this.getClientViewProxy(), "template_spread", rowColDimList.get(0).p1, rowColDimList.get(0).p2, args, getModelId());
            return;
        }
        List<String> entityList = new ArrayList<>(16);
        rowColDimList.forEach(tuple -> {
            entityList.add(tuple.p1);
        });
        this.getView().showErrorNotification(String.format(ResManager.loadKDString("找不到维度实体或存在多个维度的情况：%s。", "MultiViewTemplateProcess_46", "fi-bcm-formplugin", new Object[]{}), entityList.toString()));
    }

    /**
     * Set by communicateMsg when a new area arrives from the area form. callBack4MembSetting then
     * removes that area again if the member form is cancelled.
     */
    private boolean isFromChangeArea = false;

    private void openFormPage(String formId, String callBackId) {
        // Shared launcher for modal child forms. The callback id chooses extra parameters, and
        // every form gets the model id, the serialised template with the current spread model, and
        // a close callback with the same id.
        TemplateModel template = getTemplateModel();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setParentPageId(getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        switch (callBackId) {
            case "callBack4DimSetting":
                // hasSplit tells the dimension form whether any area already has row dimensions.
                formShowParameter.setCustomParam("hasSplit", hasSplit());
                formShowParameter.setCaption(ResManager.loadKDString("维度设置", "MultiViewTemplateProcess_47", "fi-bcm-formplugin", new Object[0]));
                break;
            case "callBack4AnalyMembSetting": {
                AreaRangeEntry analyArea = getOverlapAreaRange(getSpreadSelector().getRect());
                if (analyArea != null) {
                    PositionInfo analyPosInfo = getSpreadModel().getAreaManager().searchStorePositionInfo(analyArea.getAreaRange());
                    if (analyPosInfo.getAnalyPosInfo().getSourceModel() != null) {
                        formShowParameter.setCaption(String.format(ResManager.loadKDString("分析型报表|数据区域【%s】-行列布局设置", "MultiViewTemplateProcess_124",
                                "fi-bcm-formplugin", new Object[0]), analyArea.getAreaRange()));
                        formShowParameter.setCustomParam("ps", ObjectSerialUtil.toByteSerialized(analyPosInfo));
                        formShowParameter.setCustomParam("area", analyArea.getAreaRange());
                    }
                }
                break;
            }
            case "callBack4BaseSetting":
                TemplateModel templateModel = getTemplateModel();
                // exist is true when no other template shares this group, and false otherwise.
                QFilter idFilter = new QFilter("id", "!=", templateModel.getId());
                QFilter groupFilter = new QFilter("group", "=", templateModel.getGroup());
                QFilter[] filters = {idFilter, groupFilter};
                boolean flag = QueryServiceHelper.exists("bcm_templateentity", filters);
                formShowParameter.setStatus(OperationStatus.EDIT);
                formShowParameter.setCustomParam("exist", flag ? false : true);
                formShowParameter.setCaption(ResManager.loadKDString("基本信息", "MultiViewTemplateProcess_48", "fi-bcm-formplugin", new Object[0]));
                break;
            case "callBack4BaseweaveSetting":
                formShowParameter.setCustomParam("weave", "isweave");
                formShowParameter.setStatus(OperationStatus.EDIT);
                formShowParameter.setCaption(ResManager.loadKDString("编制说明", "MultiViewTemplateProcess_49", "fi-bcm-formplugin", new Object[0]));
                break;
            case "callBack4MembSetting": {
                // The same three checks as checkMembSettingConditional apply, with tips and an
                // early return.
                if (template.getAreaRangeEntries().isEmpty()) {
                    getView().showTipNotification(ResManager.loadKDString("请先设置区域。", "MultiViewTemplateProcess_32", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                AreaRangeEntry memberArea = getOverlapAreaRange(getSpreadSelector().getRect());
                if (memberArea == null) {
                    getView().showTipNotification(ResManager.loadKDString("选择位置未设置区域信息。", "MultiViewTemplateProcess_33", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                if (kd.bos.util.StringUtils.isEmpty(memberArea.getStartPosition())) {
                    getView().showTipNotification(ResManager.loadKDString("未设置数据开始位置，请设置。", "MultiViewTemplateProcess_34", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                formShowParameter.setCaption(String.format(ResManager.loadKDString("行列维位置 - %s", "MultiViewTemplateProcess_50",
                        "fi-bcm-formplugin", new Object[0]), memberArea.getAreaRange()));
                formShowParameter.setCustomParam("areaRange", memberArea.getAreaRange());
                formShowParameter.setCustomParam("startPosition", memberArea.getStartPosition());
                getPageCache().put("current_area", memberArea.getAreaRange());
                if (isFromChangeArea) {
                    getPageCache().put("isFromChangeArea", "true");
                }
                formShowParameter.setCustomParam("isFromChangeArea", isFromChangeArea);
                break;
            }
            // Source locator: passes the selected cell's members, or an empty map when the cell
            // lies in no area.
            case "sourcerowcolnum": {
                List<Tuple<String, String, String>> rowColDimList = findRowColDimList(ExcelUtils.xy2Pos(getSelectorStartCol(), getSelectorStartRow()), true);
                List<String> entitys = new ArrayList<>(16);
                rowColDimList.forEach(tuple -> entitys.add(tuple.p1));
                formShowParameter.setCustomParam("templateId", template.getId());
                if (entitys.isEmpty()) {
                    formShowParameter.setCustomParam("ids", ObjectSerialUtil.toByteSerialized(new HashMap<>(16)));
                    break;
                }
                Map<String, Long> selectCellMembers = getSelectCellMembers(entitys, false);
                formShowParameter.setCustomParam("ids", ObjectSerialUtil.toByteSerialized(selectCellMembers));
                break;
            }
            case "tarpagenum":
                formShowParameter.setCustomParam("from", "page");
                // falls through: the target template is needed as well
            case "tarrowcolnum": {
                IDataModel model = getModel();
                int index = model.getEntryCurrentRowIndex("entryentity");
                Object tarTemplate = model.getValue("tartemplate", index);
                if (!(tarTemplate instanceof DynamicObject)) {
                    getView().showTipNotification(ResManager.loadKDString("请先配置目标模板。", "MultiViewTemplateProcess_127", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                formShowParameter.setCustomParam("templateId", ((DynamicObject) tarTemplate).getLong("id"));
                break;
            }
            case "cellF7": {
                // Analysis areas open the analysis filter form instead.
                if (openAnalyFilterView()) {
                    return;
                }
                List<Tuple<String, String, String>> rowColDimList = findRowColDimList(ExcelUtils.xy2Pos(getSelectorStartCol(), getSelectorStartRow()), false);
                List<String> entityList = new ArrayList<>(16);
                rowColDimList.forEach(tuple -> entityList.add(tuple.p1));
                if (entityList.isEmpty()) {
                    getView().showTipNotification(ResManager.loadKDString("无效的F7选择，因所选单元格F7不在有效的数据区域内，请检查。", "MultiViewTemplateProcess_51", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                Map<String, Long> selectCellMembers = getSelectCellMembers(entityList, false);
                PositionInfo cellPosition = TemplateUtil.getOverlapPosition(getSelectorStartRow(), getSelectorStartCol(), getSpreadModel());
                formShowParameter.setCustomParam("areaRange", cellPosition.getAreaRange());
                if (!selectCellMembers.isEmpty()) {
                    formShowParameter.setCustomParam("ids", ObjectSerialUtil.toByteSerialized(selectCellMembers));
                }
                // Tells the member form whether the cell is the area's start, on its start column
                // or on its start row.
                formShowParameter.setCustomParam("positionType", judgeDimOnSelectCellPositionType(getSelectorStartRow(), getSelectorStartCol()).getValue());
                // lock and lockDim restrict the member form when the start cell anchors a float or
                // carries a variable dimension.
                String lock = getLockType(cellPosition);
                if (kd.bos.util.StringUtils.isNotEmpty(lock)) {
                    formShowParameter.setCustomParam("lock", lock);
                }
                String lockDim = getLockDim();
                if (kd.bos.util.StringUtils.isNotEmpty(lockDim)) {
                    formShowParameter.setCustomParam("lockDim", lockDim);
                }
                formShowParameter.setCustomParam("FilterDimensions", ObjectSerialUtil.toByteSerialized(getFilterDimList()));
                break;
            }
            case "modifyCrossCellF7": {
                List<Tuple<String, String, String>> rowColDimList = findRowColDimList(getSpreadSelector().getStartPosition(), true);
                List<String> entityList = new ArrayList<>(16);
                rowColDimList.forEach(tuple -> entityList.add(tuple.p1));
                Map<String, Long> selectCellMembers = getSelectCellMembers(entityList, true);
                PositionInfo crossPosition = TemplateUtil.getOverlapPosition(getSelectorStartRow(), getSelectorStartCol(), getSpreadModel());
                formShowParameter.setCustomParam("areaRange", crossPosition.getAreaRange());
                if (!selectCellMembers.isEmpty()) {
                    formShowParameter.setCustomParam("ids", ObjectSerialUtil.toByteSerialized(selectCellMembers));
                }
                formShowParameter.setCustomParam("positionType", PositionTypeEnum.ONCROSS.getValue());
                formShowParameter.setCustomParam("checkAllFill", true);
                formShowParameter.setCustomParam("FilterDimensions", ObjectSerialUtil.toByteSerialized(getFilterDimList()));
                break;
            }
            case "callBackweaveinfo":
                formShowParameter.setCaption(ResManager.loadKDString("请填入编制信息。", "MultiViewTemplateProcess_52", "fi-bcm-formplugin", new Object[0]));
                formShowParameter.setCustomParam("selectrow", getSelectorStartRow());
                formShowParameter.setCustomParam("selectcol", getSelectorStartCol());
                break;
            case "callBack4FloatSetting":
                // Float setting is floating, not modal, so editing controls are disabled until it
                // closes.
                formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
                getView().setEnable(false, getVisibleCtrlKeys());
                break;
            case "callBack4paramSetting": {
                formShowParameter.setCustomParam("isallowaddic", getTemplateModel().isAllowaddic());
                formShowParameter.setCustomParam("isautocalculate", getTemplateModel().isAutoCalculate());
                formShowParameter.setCustomParam(SheetConstant.ISONLYSHOWBEFCURPERIOD,
                        getSpreadModel().getBook().getSheet(0).getUserObject(SheetConstant.ISONLYSHOWBEFCURPERIOD));
                formShowParameter.setCustomParam("alternatefloat", AutoFloatUtil.isAlternateFloat(getSpreadModel(), false));
                formShowParameter.setCustomParam("accountreclass", getTemplateModel().getAccountreclass());
                formShowParameter.setCustomParam("issavebydim", getTemplateModel().isSaveByDim());
                formShowParameter.setCustomParam("ischeckstatus", getTemplateModel().getIsCheckStatus());
                formShowParameter.setCustomParam("uncheckentity", getTemplateModel().getUnCheckEntity());
                formShowParameter.setCustomParam("crosscheckstatus", getTemplateModel().getIsCheckCrossStatus());
                formShowParameter.setCustomParam("isglbookclosing", getTemplateModel().isGlBookClosing());
                String checkScope = getTemplateModel().getCheckScope();
                formShowParameter.setCustomParam("checkscope", StringUtil.isEmptyString(checkScope) ? "0" : checkScope);
                formShowParameter.setCustomParam("isdefaulthasauth", getTemplateModel().getIsDefaultHasAuth());
                formShowParameter.setCustomParam("isWeaveReport", !TemplateExtendModelRefUtil.isOnlyReadOrQueryTm(getTemplateModel()));
                break;
            }
            case "callBack4ExtendAreaSetting":
                // The start cell is checked against existing areas before the extension model
                // picker opens.
                TemplateFloatUtil.checkAreaForExt(null, getSpreadSelector().getStartPosition(), getSpreadModel().getAreaManager().getPostionInfoSet());
                formShowParameter.setCustomParam("area", getSpreadSelector().getRect());
                formShowParameter.setCustomParam("templatenumber", getTemplateModel().getNumber());
                formShowParameter.setCustomParam("isweavetemplate", !getTemplateModel().getIsOnlyRead() && getTemplateModel().getUsage().equals(TemplateUsageEnum.FORWEAVE.getValue()));
                formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
                getView().setEnable(false, getVisibleCtrlKeys());
                break;
            case "callBack4ExtendMembSetting":
                // For an existing extension area, its model id is looked up by number; a plain
                // area under the selection is refused. With no area, the range is the selection
                // and the model comes from the form's own parameters.
                AreaRangeEntry areaEntry = getOverlapAreaRange(getSpreadSelector().getRect());
                String areaStr = "";
                Long extId = 0L;
                PositionInfo positionInfo = null;
                if (areaEntry != null) {
                    positionInfo = getSpreadModel().getAreaManager().searchStorePositionInfo(areaEntry.getAreaRange());
                    ExtendInfo extendInfo = positionInfo == null ? null : positionInfo.getExtendInfo();
                    if (positionInfo != null) {
                        areaStr = positionInfo.getAreaRange();
                        if (extendInfo == null) {
                            getView().showTipNotification(String.format(ResManager.loadKDString("当前拓展数据区域和数据区域%s重叠，设置拓展数据区域失败。", "MultiViewTemplateProcess_95", "fi-bcm-formplugin", new Object[0]), areaStr));
                            return;
                        }
                        String extModelNumber = extendInfo.getExtModelNumber();
                        QFilter qFilter = new QFilter("number", "=", extModelNumber);
                        qFilter.and("model", "=", getModelId());
                        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_extendsmodel", "id", qFilter.toArray());
                        if (dynamicObject == null) {
                            return;
                        }
                        extId = dynamicObject.getLong("id");
                    }
                } else {
                    areaStr = getSpreadSelector().getRect();
                    extId = (Long) getFormCustomParam("extenddatamodel");
                }
                ExtendsModel extendsModel = new ExtendsModel().getExtendsModel(extId);
                String message = String.format(ResManager.loadKDString("拓展数据模型编码：%1$s | 业务分组编码：%2$s", "MultiViewTemplateProcess_90",
                        "fi-bcm-formplugin", new Object[0]), extendsModel.getNumber(), extendsModel.getExtendsGroupNumber());
                formShowParameter.setCaption(String.format(ResManager.loadKDString("拓展数据区域【%1$s】-行列设置 | %2$s", "MultiViewTemplateProcess_80",
                        "fi-bcm-formplugin", new Object[0]), areaStr, message));
                formShowParameter.setCustomParam("modelid", getModelId());
                formShowParameter.setCustomParam("extenddatamodel", extId);
                formShowParameter.setCustomParam("area", areaStr);
                formShowParameter.setCustomParam("ps", positionInfo == null ? null : ObjectSerialUtil.toByteSerialized(positionInfo));
                break;
            case "callBack4ExtDataCalSetting":
                AreaRangeEntry areaRangeEntry = getOverlapAreaRange(getSpreadSelector().getRect());
                if (areaRangeEntry == null) {
                    return;
                }
                PositionInfo positionInfo1 = getSpreadModel().getAreaManager().searchStorePositionInfo(areaRangeEntry.getAreaRange());
                ExtendInfo extendInfo = positionInfo1 == null ? null : positionInfo1.getExtendInfo();
                if (positionInfo1 != null && extendInfo != null) {
                    String extModelNumber = extendInfo.getExtModelNumber();
                    QFilter qFilter = new QFilter("number", "=", extModelNumber);
                    qFilter.and("model", "=", getModelId());
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_extendsmodel", "id", qFilter.toArray());
                    if (dynamicObject == null) {
                        // A model number that no longer exists in this model refuses the
                        // calculation setting.
                        throw new KDBizException(String.format(ResManager.loadKDString("数据模型%s在当前体系不存在。", "MultiViewTemplateProcess_88", "fi-bcm-formplugin", new Object[0]), extModelNumber));
                    }
                    isCanSetCal(extendInfo, dynamicObject.getLong("id"));
                    formShowParameter.setCustomParam("extenddatamodel", dynamicObject.getLong("id"));
                }
                formShowParameter.setCustomParam("ps", positionInfo1 == null ? null : ObjectSerialUtil.toByteSerialized(positionInfo1));
                formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
                List<String> rank = getTemplateModel().getRank();
                formShowParameter.setCustomParam("mustinput", rank);
                break;
            case "analyareasource":
                formShowParameter.setCustomParam("area", getFormCustomParam("area"));
                break;
            case "callBack4AnalyCellSetting":
                // The analysis filter form learns whether the first cell of the area was clicked,
                // and gets the cell's current field settings.
                formShowParameter.setCustomParam("clickAreaFirstCell", isFirstCellInAnalyPos());
                formShowParameter.setCustomParam("selectedCell", getSelectorRect());
                PositionInfo pos = getSpreadModel().getInAreaPositionByRow(getSelectorStartRow(), getSelectorStartCol());
                CellField cellField = getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol()).getCellField(pos);
                formShowParameter.setCustomParam("cellfield", toByteSerialized(cellField));
                break;
            default:
                break;
        }

        // f7keys, when cached, are passed to every form.
        if (getPageCache().get("f7keys") != null) {
            formShowParameter.setCustomParam("f7keys", getPageCache().get("f7keys"));
        }
        // The spread serial is attached last, so the child sees every change made above.
        template.setData(getSpreadModelSerial());
        formShowParameter.setCustomParam(KEY_TEMPLATE_MODEL, getTemplateModelSerial());
        if (kd.bos.util.StringUtils.isNotEmpty(callBackId)) {
            CloseCallBack closeCallBack = new CloseCallBack(this, callBackId);
            formShowParameter.setCloseCallBack(closeCallBack);
        }
        getView().showForm(formShowParameter);

    }

    public boolean isFirstCellInAnalyPos() {
        // True when the selection starts at the first cell of the first overlapping analysis area.
        List<PositionInfo> poss = getOverlapPositions(getSelectorRect());
        if (!poss.isEmpty() && poss.get(0).getAnalyPosInfo() != null) {
            String[] ranges = poss.get(0).getAreaRange().split(":");
            String[] selranges = getSelectorRect().split(":");
            if (ranges[0].equals(selranges[0])) {
                return true;
            }
            return false;
        }
        return false;
    }

    public boolean openAnalyFilterView() {
        // Returns true when the filter form was opened instead of the normal member list.
        List<PositionInfo> poss = getOverlapPositions(getSelectorRect());
        boolean isClickAnaly = !poss.isEmpty() && poss.get(0).getAnalyPosInfo() != null;
        if (!poss.isEmpty() && isClickAnaly) {
            isFirstCellInAnalyPos();
            openFormPage("bcm_analyfilterset", "callBack4AnalyCellSetting");
            return true;
        }
        return false;
    }

	// 拓展区域的列字段中须有非枚举的数值型拓展字段，否则不能进行计算设置
	private void isCanSetCal(ExtendInfo extendInfo, long extId) {
		// Dimension fields are entered first, so a dimension and an extension field with the same
		// number resolve to the dimension. Calculation needs at least one column mapped to an
		// extension field whose mapped name contains "numext" and whose type is not an enum;
		// otherwise a business exception is thrown.
		String message = String.format(ResManager.loadKDString("拓展数据区域中，没有默认、数值、货币或比例类型的列字段成员，不能进行计算设置。",
				"MultiViewTemplateProcess_89", "fi-bcm-formplugin", new Object[0]), extendInfo.getExtModelNumber());
		ExtendsModel extendsModel = new ExtendsModel().getExtendsModel(extId);
		List<DimFieldEntry> dimFieldEntryList = extendsModel.getDimFieldEntry();
		Map<String, DynaEntityObject> map = new HashMap<>(16);
		dimFieldEntryList.forEach(dimFieldEntry -> {
			String number = dimFieldEntry.getDimension().getNumber();
			if (!map.containsKey(number)) {
				((Map) map).put(number, dimFieldEntry);
			}
		});
		List<ExtFieldEntry> extFieldEntrys = extendsModel.getExtFieldEntry();
		extFieldEntrys.forEach(extFieldEntry -> {
			String number = extFieldEntry.getExtField().getNumber();
			if (!map.containsKey(number)) {
				((Map) map).put(number, extFieldEntry);
			}
		});
		List<String> cols = extendInfo.getCols(false);
		if (cols != null && !cols.isEmpty() && cols.stream()
				.anyMatch(col -> map.get(col) instanceof ExtFieldEntry
				&& ((ExtFieldEntry) map.get(col)).getExtField().getMapped().contains("numext")
				&& !((ExtFieldEntry) map.get(col)).getExtField().getDataType().equals(DataTypeEnum.ENUMTP.getOIndex()))) {
			return;
		}
		throw new KDBizException(message);
	}

	private String getLockType(PositionInfo e1) {
		// Only the area's start cell can be locked. A horizontal float starting in the start
		// column gives "col", a vertical one starting in the start row gives "row", and anything
		// else gives an empty string.
		String lock = "";
		if (ExcelUtils.xy2Pos(getSelectorStartCol(),getSelectorStartRow()).equals(e1.getStartPosition())) {
			int sx = ExcelUtils.pos2X(e1.getStartPosition().split(":")[0]);
			int sy = ExcelUtils.pos2Y(e1.getStartPosition().split(":")[0]);
			for(BasePointInfo b : e1.getBasePoints())
			{
				if(b.isDirectHoriz()) {
					int x = ExcelUtils.pos2X(b.getDynaRange().split(":")[0]);
					if(x==sx ) {
						lock = "col";
						break;
					}
				}  else {
					int y = ExcelUtils.pos2Y(b.getDynaRange().split(":")[0]);
					if(y==sy) {
						lock = "row";
						break;
					}
				}

			}
		}
		return lock;
	}

	private String getLockDim() {
		// The vardim user object of the selected cell, or null.
		Cell cell = getSpreadModel().getBook().getSheet(0).getCell(getSelectorStartRow(), getSelectorStartCol());
		if (cell.getUserObject("vardim") != null) {
			return (String) cell.getUserObject("vardim");
		}
		return null;
	}

	// 是否遇到拆分模板

	private boolean hasSplit() {
		// True when any area already has row dimension entries.
		for (AreaRangeEntry entry : getTemplateModel().getAreaRangeEntries()) {
			//区域已经拆分，返回true
			if (null != entry.getRowDimEntries() && !entry.getRowDimEntries().isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 选定单元格位置判定 是否在维度拓展或分页的区域中
	 */
	private PositionTypeEnum judgeDimOnSelectCellPositionType(int r, int c) {
		// The first area containing the cell decides. The start cell is ONCROSS, the start column
		// ONROW, anything else ONCOL. Example with start B3: B3 gives ONCROSS, B7 ONROW, E3 and E7
		// ONCOL. A cell in no area throws.
		for (AreaRangeEntry e : getTemplateModel().getAreaRangeEntries()) {
			//判断当前选中区域是否在该范围内
			String position = ExcelUtils.xy2Pos(c, r);
			PositionInfo spreadPositionInfo = getSpreadModel().getAreaManager().findPositionInfo(e.getStartPosition(),e.getAreaRange());

			String spreadArea = spreadPositionInfo.getAreaRange();

			if (ExcelUtils.isWithInScope(spreadArea,position)) {
				int[] xy = ExcelUtils.pos2XY(spreadPositionInfo.getStartPosition());
				if(c == xy[0] && r == xy[1]) {
					return PositionTypeEnum.ONCROSS;
				}
				if (c == xy[0] ) {
					return PositionTypeEnum.ONROW;
				}
				return PositionTypeEnum.ONCOL;}
		}
		throw new KDBizException(ResManager.loadKDString("找不到对应的维度信息。",
				"MultiViewTemplateProcess_53", "fi-bcm-formplugin", new Object[0]));
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		// Every case ends with destory(), except those that return early.
		super.closedCallBack(event);
		String actionId = event.getActionId();
		switch (actionId) {
			// Float forms clear pageId so sendMsg stops feeding them, and the disabled controls
			// are enabled again.
			case "areafloat":
				this.getPageCache().put("pageId", null);
				this.getView().setEnable(true, this.getVisibleCtrlKeys());
				break;
			// A closed analysis area rebuilds the member view and resets the analyarea form
			// parameter.
			case "analyarea":
				this.getPageCache().put("pageId", null);
				if (getFormCustomParam("area") != null) {
					String area = (String) getFormCustomParam("area");
					ViewSwitchers switchers = new ViewSwitchers();
					switchers.switchView("tab_memb", this, "template_spread", true);
					cacheSpreadModel(getSpreadModel());
					cacheTemplateModel();
				}
				this.getView().getFormShowParameter().setCustomParam("analyarea", null);
				this.getView().setEnable(true, this.getVisibleCtrlKeys());
				break;
			// The returned position carries its original range, which finds the area so it can be
			// updated in place.
			case "callBack4AnalyMembSetting":
				if (event.getReturnData() != null) {
					PositionInfo positionInfo = (PositionInfo) event.getReturnData();
					JsonSerializerUtil.toSpreadManager(this.getPageCache().get("oldspread"));
					SpreadManager newspread = this.getSpreadModel();
					// A snapshot is cached before the update, so the changeMark handler can remove
					// the old marks.
					cacheLastOPSpreadManager();
					PositionInfo oldInfo = newspread.getAreaManager()
							.searchStorePositionInfo(positionInfo.getOriginalAreaRange());
					oldInfo.setAnalyPosInfo(positionInfo.getAnalyPosInfo());
					this.cacheSpreadModel(newspread);
					this.cacheTemplateModel();
					this.setCellMemberShowMsg(positionInfo);
					CommandParam com = new CommandParam("bcm_template_floatsetting", null,
							"changeMark", this.getSpreadModel());
					sendMsg(this.getView(), com);
				}
				break;
			// After the source form, the layout form opens at once.
			case "analyareasource":
				if (event.getReturnData() != null) {
					PositionInfo positionInfo = (PositionInfo) event.getReturnData();
					JsonSerializerUtil.toSpreadManager(this.getPageCache().get("oldspread"));
					SpreadManager newspread = this.getSpreadModel();
					PositionInfo oldInfo = newspread.getAreaManager()
							.searchStorePositionInfo(positionInfo.getOriginalAreaRange());
					oldInfo.setAnalyPosInfo(positionInfo.getAnalyPosInfo());
					this.cacheSpreadModel(newspread);
					this.cacheTemplateModel();
					this.openFormPage("bcm_analyreportrc_set", "callBack4AnalyMembSetting");
				}
				this.getView().setEnable(true, this.getVisibleCtrlKeys());
				break;
			// A returned template from the dimension form also rebuilds the page F7 panel.
			case "callBack4DimSetting":
				cacheReturnTemplateSerial(event);
				if (event.getReturnData() != null) {
					changePageViewDim();
				}
				break;
			case "callBack4MembSetting":
				cacheReturnTemplateSerial(event);
				String area = this.getPageCache().get("current_area");
				List<PositionInfo> positions = this.getOverlapPositions(area);
				PositionInfo ps = null;
				if (!positions.isEmpty()) {
					ps = positions.get(0);
				}
				// Returned settings with a layout change clear the area's float points and
				// combinations before the member view is rebuilt. A new area from the area form
				// whose member form was cancelled is removed again.
				if (event.getReturnData() != null && ps != null) {
					boolean isChange = this.getTemplateModel().containsKey("isChange")
							? ((Boolean) (getTemplateModel().get("isChange"))).booleanValue()
							: false;
					if (isChange) {
						ps.getBasePoints().clear();
						this.cleanCrossCellInfo(ps.getAreaRange());
						ps.setSplit(true);
					}
					this.getPageCache().put("spread_selector_view",
							ObjectSerialUtil.toByteSerialized(this.getSpreadSelector()));
					ViewSwitchers switchers = new ViewSwitchers();
					switchers.switchView("tab_memb", this, "template_spread", true);
					cacheSpreadModel();
					PrintLogger.outputLogFile(getEffectiveSheet());
				} else if (getPageCache().get("isFromChangeArea") != null) {
					AreaRangeEntry overlapAreaRange = this.getOverlapAreaRange(area);
					if (ps != null) {
						this.getSpreadModel().getAreaManager().removeArea(ps);
						this.cacheSpreadModel();
					}
					if (overlapAreaRange != null) {
						this.getTemplateModel().getAreaRangeEntries().remove(overlapAreaRange);
						this.cacheTemplateModel();
					}
				}
				this.getPageCache().remove("isFromChangeArea");
				this.getPageCache().remove("current_area");
				break;

			// Switching to non-dimension storage resets dimension defaults, clears all areas and
			// their marks, and syncs values again from the stored JSON when the template used to
			// be dimension-stored.
			case "callBack4BaseSetting":
				boolean oldDim = this.getTemplateModel().isSaveByDim();
				this.cacheReturnTemplateSerial(event);
				if (this.getTemplateModel().isSaveByDim()) {
					this.getView().setVisible(true, new String[] { "tab_view" });
					break;
				} else {
					this.getView().setVisible(false, new String[] { "tab_view" });
					TemplateDimSettingUtil.setDefaultValue(this, getTemplateModel(), this.getView(), false);
					TemplateDimSettingUtil.fillBack2TemplateModel(this, getTemplateModel(), false);
					if (!this.getTemplateModel().getAreaRangeEntries().isEmpty()) {
						// 清空所有区域
						SpreadManager spreadModel = this.getSpreadModel();
						TemplateExtDataAreaUtil.adjustExtendColChange(spreadModel, true);
						MarkSpecialCell.cacheOldFloat(this.getPageCache(), spreadModel);
						this.getTemplateModel().getAreaRangeEntries().clear();
						this.getSpreadModel().getAreaManager().getPostionInfoSet().clear();
						MarkSpecialCell.drawMarkPoint(this.getPageCache(), this.getView(), this.getSpreadModel(),
								"template_spread");
					}
					if (this.getTemplateModel().getSpreadJson() != null && oldDim) {
						doSyncValueAndMember(this.getTemplateModel().getSpreadJson());
					}
					this.cacheSpreadModel();
					this.cacheTemplateModel(getTemplateModel());
				}
				TemplateModel template = this.getTemplateModel();
				// A storage-mode change in either direction rebuilds the viewpoint, page and
				// property dimensions and the F7 panel.
				if (this.getTemplateModel().isSaveByDim() != oldDim) {
					template.getViewPointDimensionEntries().clear();
					template.getPagePropEntries().clear();
					template.getPageDimensionEntries().clear();
					getPageCache().remove("allPoint");
					clearProps();
					TemplateDimSettingUtil.setDefaultValue(this, template, this.getView(), false);
					TemplateDimSettingUtil.fillBack2TemplateModel(this, template, false);
					changePageViewDim();
				}
				break;

			// F7 picks write members into the cell; the cross variant also writes the combination
			// marks.
			case "cellF7":
				handleCellF7ReturnValues(event, false);
				cacheSpreadModel();
				break;

			case "modifyCrossCellF7":
				handleCellF7ReturnValues(event, true);
				cacheSpreadModel();
				break;

			case "callBackweaveinfo":
				this.handleCallBackWeaveInfo(event);
				break;

			case "callBack4BaseweaveSetting":
				this.cacheReturnTemplateSerial(event);
				break;

			// Both formula forms return the formula text, which goes to the saved formula cell.
			case "setFormula":
				if (event.getReturnData() != null) {
					this.handleCallBackFormula(event.getReturnData().toString());
				}
				break;

			case "selectFormula":
				if (event.getReturnData() != null) {
					this.handleCallBackFormula(event.getReturnData().toString());
				}
				break;

			// A returned text lists float ranges without member scope; it is shown as a tip.
			case "callBack4FloatSetting":
				if (event.getReturnData() != null
						&& String.class.isAssignableFrom(event.getReturnData().getClass())) {
					String meassage = (String) event.getReturnData();
					if (kd.bos.util.StringUtils.isNotEmpty(meassage)) {
						this.getView().showTipNotification(String.format(ResManager.loadKDString("%s未设置浮动成员范围。",
								"MultiViewTemplateProcess_97", "fi-bcm-formplugin", new Object[0]), meassage));
					}
				}
				this.getPageCache().put("pageId", null);
				this.getView().setEnable(true, this.getVisibleCtrlKeys());
				break;
			case "callBack4FloatSetting_Analy":
				if (event.getReturnData() != null
						&& String.class.isAssignableFrom(event.getReturnData().getClass())) {
					String meassage = (String) event.getReturnData();
					if (kd.bos.util.StringUtils.isNotEmpty(meassage)) {
						this.getView().showTipNotification(String.format(ResManager.loadKDString("%s未设置浮动成员范围。",
								"MultiViewTemplateProcess_97", "fi-bcm-formplugin", new Object[0]), meassage));
					}
				}
				this.getPageCache().put("pageId", null);
				this.getView().setEnable(true, this.getVisibleCtrlKeys());
				CommandParam com = new CommandParam("bcm_template_floatsetting",
						null, "changeMark", this.getSpreadModel());
				sendMsg(this.getView(), com);
				break;

			case "callBack4SeqSetting":
				this.getPageCache().put("pageId", null);
				this.getView().setEnable(true, this.getVisibleCtrlKeys());
				break;
			// Report parameters are copied back one by one. A change of default authorisation is
			// remembered for the group update in actionSave.
			case "callBack4paramSetting":
				if (event.getReturnData() != null) {
					Map<String, Object> map = (Map<String, Object>) event.getReturnData();
					this.getTemplateModel().setAccountreclass((String) map.get("accountreclass"));
					this.getTemplateModel().setAutoCalculate((Boolean) map.get("isautocalculate"));
					this.getTemplateModel().setAllowaddic((Boolean) map.get("isallowaddic"));
					(this.getSpreadModel()).getBook().getSheet(0).putUserObject(
							SheetConstant.ISONLYSHOWBEFCURPERIOD,
							(Boolean) map.get(SheetConstant.ISONLYSHOWBEFCURPERIOD));
					AutoFloatUtil.setAlternateFloat(getSpreadModel().getBook().getSheet(0),
							(Boolean) map.get("alternatefloat"));
					this.getTemplateModel().setIsCheckStatus((Boolean) map.get("ischeckstatus"));
					this.getTemplateModel().setGlBookClosing((Boolean) map.get("isglbookclosing"));
					this.getTemplateModel().setUnCheckEntity((String) map.get("uncheckentity"));
					this.getTemplateModel().setIsCheckCrossStatus((Boolean) map.get("crosscheckstatus"));
					this.getTemplateModel().setCheckScope((String) map.get("checkscope"));
					boolean oldDefault = this.getTemplateModel().getIsDefaultHasAuth();
					if(oldDefault != Boolean.parseBoolean(map.get("isdefaulthasauth").toString())){
						getPageCache().put("isChangeDefault", Boolean.TRUE.toString());
					}
					boolean b = false;
					if (map.get("templateisModified") instanceof Boolean) {
						b = (Boolean) map.get("templateisModified");
					}
					if (b) {
						getPageCache().put("isModified", "true");
					}
					this.getTemplateModel().setIsDefaultHasAuth((Boolean) map.get("isdefaulthasauth"));
					cacheTemplateModel();
					cacheSpreadModel();
				}
				break;
			// Sync types: 1 syncs formulas by sample, 2 syncs values and members (both from client
			// JSON), 3 syncs areas by model. This case returns directly after destory.
			case "bcm_sync_template":
				// 拿模板配置样板同步的类型
				Integer returnData = (Integer) event.getReturnData();
				if (null == returnData) {
					return;
				}
				switch (returnData) {
					case 1:
						Map<String, String> params = new HashMap<>(16);
						params.put("callback", "invokeAction");
						params.put("invokemethod", "doSyncFormulasBySample");
						SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "template_spread", params);
						destory();
						return;
					case 2:
						Map<String, String> params1 = new HashMap<>();
						params1.put("callback", "invokeAction");
						params1.put("invokemethod", "doSyncValueAndMember");
						SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "template_spread", params1);
						destory();
						return;
					case 3:
						this.doSyncByModel();
						destory();
						return;
					default:
						break;
				}
				destory();
				return;
			case "callBack4ExtendAreaSetting":
				this.getView().setEnable(true, this.getVisibleCtrlKeys());
				break;
			// A new area or changed columns mark the extension info as column-changed.
			case "callBack4ExtendMembSetting":
				if (event.getReturnData() != null) {
					PositionInfo positionInfo = (PositionInfo) event.getReturnData();
					ExtendInfo extendInfo = positionInfo.getExtendInfo();
					boolean isColChange = true;
					if (extendInfo != null) {
						isColChange = extendInfo.isColChange();
					}
					SpreadManager manager = JsonSerializerUtil.toSpreadManager(this.getPageCache().get("oldspread"));
					if (extendInfo != null && (TemplateExtDataAreaUtil.isAddPosForMemView(positionInfo, manager) || isColChange)) {
						// 对于新增的区域或扩展列的区域变更则假设列数变更
						extendInfo.setColChange(true);
					}
					// 缓存模板信息
					SpreadManager newspread = this.getSpreadModel();
					PositionInfo oldInfo = newspread.getAreaManager().searchStorePositionInfo(positionInfo.getOriginalAreaRange());
					if (oldInfo != null) { // 说明是编辑修改
						// When editing, the template entry with the old range and start moves to
						// the new ones.
						this.getTemplateModel().getAreaRangeEntries().forEach(areaRangeEntry -> {
							if (areaRangeEntry.getAreaRange().equals(oldInfo.getAreaRange())
									&& areaRangeEntry.getStartPosition().equals(oldInfo.getStartPosition())) {
								areaRangeEntry.setStartPosition(positionInfo.getStartPosition());
								areaRangeEntry.setAreaRange(positionInfo.getAreaRange());
							}
						});
						// 修改前后列数不一致
						if (oldInfo.getExtendInfo() != null && isColChange) {
							// Old client marks are cleared, and the sequence ranges follow when
							// the range changed.
							oldInfo.getExtendInfo().setColChange(true);
							if (TemplateExtDataAreaUtil.updateOldExtPos(Collections.singleton(oldInfo), manager)) {
								//修改了表样
								MarkSpecialCell.cacheOldFloat(this.getPageCache(), manager);
							}
							MarkSpecialCell.markExtDataAreaCells(Collections.singleton(oldInfo), false, getView(),
									"template_spread", newspread, this.getTemplateModel().getModelId(), true);
							if(!positionInfo.getAreaRange().equals(oldInfo.getAreaRange())){
								// 区域变化时更新扩展序号
								TemplateSeqUtil.updateSequenceInfoByPs(newspread, oldInfo, positionInfo, getView(), "template_spread");
							}
						}
						oldInfo.setAreaRange(positionInfo.getAreaRange());
						oldInfo.setExtendInfos(extendInfo);
					} else {
						// A new area is added to the spread model, with a matching template entry.
						newspread.getAreaManager().addArea(positionInfo, null, null);
						AreaRangeEntry areaRangeEntry = new AreaRangeEntry(this.getTemplateModel());
						areaRangeEntry.setAreaRange(positionInfo.getAreaRange());
						areaRangeEntry.setStartPosition(positionInfo.getStartPosition());
						this.getTemplateModel().getAreaRangeEntries().add(areaRangeEntry);
					}
					// The returned area is drawn as an extension area before both models are
					// cached.
					MarkSpecialCell.markExtDataAreaCells(Collections.singleton(positionInfo), true, getView(),
							"template_spread", newspread, this.getTemplateModel().getModelId(), true);
					this.cacheSpreadModel(newspread);
					this.cacheTemplateModel();
				}
				break;
			// Calculation settings replace those of the area found by its range.
			case "callBack4ExtDataCalSetting":
				if (event.getReturnData() != null) {
					PositionInfo positionInfo = (PositionInfo) event.getReturnData();
					SpreadManager newspread = this.getSpreadModel();
					PositionInfo info = newspread.getAreaManager().searchStorePositionInfo(positionInfo.getAreaRange());
					info.getExtendInfo().setCalculateInfos(positionInfo.getExtendInfo().getCalculateInfos());
					this.cacheSpreadModel();
				}
				break;
			case "component_confirm":
				if (event.getReturnData() != null && "true".equals(event.getReturnData())) {
					this.getView().showSuccessNotification(ResManager.loadKDString("组件保存成功", "MultiViewTemplateProcess_98", "fi-bcm-formplugin", new Object[0]));
				}
				break;
			case "importFormulas":
				if (event.getReturnData() != null) {
					this.refreshFromulas();
				}
				break;
			// "newentry" writes client values into the server cells; "option" sends server values
			// to the client.
			case "bcm_celldifference":
				if (event.getReturnData() != null) {
					Tuple<List<Map<String, Object>>, SpreadManager, String> result = (Tuple<List<Map<String, Object>>, SpreadManager, String>) ObjectSerialUtil.deSerializedBytes((String) event.getReturnData());
					String p3 = result.p3;
					String tips = null;
					List<Map<String, Object>> maps = result.p1;
					if ("newentry".equals(p3)) {
						for (Map<String, Object> map : maps) {
							Cell cell = getEffectiveSheet().getCell(Integer.parseInt(map.get("r").toString()), Integer.parseInt(map.get("c").toString()));
							cell.setValue(map.get("v"));
							cell.setChangeVal(false);
						}
						cacheSpreadModel();
						tips = ResManager.loadKDString("单元格值前端同步后台成功。", "MultiViewTemplateProcess_120", "fi-bcm-formplugin", new Object[0]);
					}
					if ("option".equals(p3)) {
						SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "template_spread", maps);
						tips = ResManager.loadKDString("单元格值后台同步前端成功。", "MultiViewTemplateProcess_119", "fi-bcm-formplugin", new Object[0]);
					}
					if (kd.bos.util.StringUtils.isNotEmpty(tips)) {
						getView().showTipNotification(tips);
					}
				}
				break;
			case "callBack4AnalyCellSetting":
				analyCellSettingCallBack(event);
				break;
			// Changing language needs a saved template. Unsaved changes prompt a save that does
			// not close the window.
			case "bar_language":
				Object data = event.getReturnData();
				if (data instanceof Map) {
					if (this.isTemplateChanged()) {
						getPageCache().put("savenoclose", "1");
						getView().showConfirm(ResManager.loadKDString("模板发生了变化，是否进行保存？", "MultiViewTemplateProcess_61", "fi-bcm-formplugin",
								new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("save_comfirm", this));
						return;
					}
					Map<String, String> map1 = (Map<String, String>) data;
					this.getEffectiveSheet().setLanguage(map1.get("language"));
					// The sheet is refilled in the chosen language, and the new values are sent to
					// the client.
					SpreadLanguageService.buildTempMultiLanguage(this.getSpreadModel(), this.getTemplateModel().getId(), this.getModelId(), map1.getOrDefault("type", " 1"));
					StyleViewHandle.updateSheetValue2JS(getEffectiveSheet(), this);
					this.cacheSpreadModel();
				}
				break;
			// Locator pickers return a Pair of display text and number. A null return ends without
			// destory.
			case "sourcerowcolnum":
				if (event.getReturnData() == null) {
					return;
				}
				Object result = event.getReturnData();
				if (result instanceof Pair) {
					IDataModel model = getModel();
					setSourceValue((Pair) result, model);
				}
				break;
			case "tarpagenum":
				if (event.getReturnData() == null) {
					return;
				}
				Object pages = event.getReturnData();
				if (pages instanceof Pair) {
					IDataModel model = getModel();
					model.setValue("tarpage", ((Pair) pages).p1);
					model.setValue("tarpagenum", ((Pair) pages).p2);
				}
				break;
			case "tarrowcolnum":
				if (event.getReturnData() == null) {
					return;
				}
				Object tarRowCol = event.getReturnData();
				if (tarRowCol instanceof Pair) {
					IDataModel model = getModel();
					model.setValue("tarpage", ((Pair) tarRowCol).p1);
					model.setValue("tarpagenum", ((Pair) tarRowCol).p2);
				}
				break;
			default:
				break;
		}

		this.destory();
	}

	private void setSourceValue(Pair result, IDataModel model) {
		// Display text goes to sourcerowcol and the number to sourcerowcolnum.
		model.setValue("sourcerowcol", result.p1);
		model.setValue("sourcerowcolnum", result.p2);

	}
	
	/**
	 * Cached result of checkIcEnt, filled on first use by needDisplayIcF7().
	 */
	private boolean needDisplayIcF7 = true;
	
	/***
	 * 刷新区域内单元格的成员显示信息
	 */
	private void setCellMemberShowMsg(PositionInfo positionInfo) {
		// Display texts of all cells in the area are sent in one update; cells whose update map is
		// empty are left out.
		List<Map<String, Object>> cellValues = new ArrayList<>();
		this.getEffectiveSheet().iteratorRangeCells(new RangeModel(positionInfo.getAreaRange()), true, cell -> {
			String value = AnalyTmplUtil.getCellShowMsg(cell, positionInfo, AnalyTmplUtil.getAnalyModelId(positionInfo));
			Map<String, Object> map = SpreadEasyInvoker.packedUpdateCellMap(cell.getRow(), cell.getCol(), value);
			if (!map.isEmpty()) {
				cellValues.add(map);
			}
		});
		if (!cellValues.isEmpty()) {
			SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "template_spread", cellValues);
		}
	}
	
	private void analyCellSettingCallBack(ClosedCallBackEvent event) {
		// The cell is the one the filter F7 was opened on.
		int selRow = getF7SelectRow();
		int selCol = getF7SelectCol();
		Cell cell = this.getEffectiveSheet().getCell(selRow, selCol);
		PositionInfo pos = this.getSpreadModel().getInAreaPositionByRow(cell.getRow(), cell.getCol());
		if (event.getReturnData() != null) {
			boolean isShowFloatSet = false;
			CellField cellField;
			// 返回值可能带有是否打开浮动设置的标记
			if (event.getReturnData() instanceof Pair) {
				cellField = (CellField) ((Pair) event.getReturnData()).p2;
				isShowFloatSet = (Boolean) ((Pair) event.getReturnData()).p1;
			} else {
				cellField = (CellField) event.getReturnData();
			}
			// The cell's field settings and display text are updated first.
			cell.setCellField(pos, cellField);
			String msg = AnalyTmplUtil.getCellShowMsg(cell, pos, getAnalyModelId(pos));
			this.invokeJsupdateCellValues(selRow, selCol, msg);
			// Asking for float settings turns float on for the area, with direction 1 for a column
			// float and 2 otherwise, and opens the analysis float form.
			if (isShowFloatSet) {
				pos.getAnalyPosInfo().setFloat(isShowFloatSet);
				pos.getAnalyPosInfo().setDirect(cellField.isColFloat() ? 1 : 2);
				openFloatSetting_Analy();
			} else if (!cellField.isRowFloat() && !cellField.isColFloat()) {
				// 取消浮动时移除对应的浮动区域
				cacheLastOPSpreadManager();
				this.getSpreadModel();
				// Cancelling both floats removes the float range holding the cell. The area stops
				// floating when no range remains.
				AnalyFloatAreaInfo analyFloatAreaInfo = SpreadManager.getAnalyFloatAreaInfo(cell.getRow(), cell.getCol(), pos);
				if (analyFloatAreaInfo != null) {
					pos.getAnalyPosInfo().getaFloatAreas().removeIf(f -> f.getAreaRange().equals(analyFloatAreaInfo.getAreaRange()));
					if (pos.getAnalyPosInfo().getaFloatAreas().isEmpty()) {
						pos.getAnalyPosInfo().setFloat(false);
					}
					CommandParam cancelCom = new CommandParam("bcm_template_floatsetting", null, "changeMark", this.getSpreadModel());
					sendMsg(getView(), cancelCom);
				}
			}
			this.getPageCache().remove("returnpositioninfo");
			this.cacheSpreadModel();
		}
	}
	
	private long getAnalyModelId(PositionInfo pos) {
		// The source model's show number gives the model id used for display texts.
		RptAnalySourceModel sourceModel = pos.getAnalyPosInfo().getSourceModel();
		return MemberReader.findModelIdByShowNum(sourceModel.getBcmShowNumber());
	}
	
	/***
	 * 从数据库重新加载模板数据并刷新表格
	 */
	protected void refreshFromulas() {
		// After a formula import, data and style JSON are reloaded from the database and pushed
		// into both caches and the client.
		TemplateModel templateModel = this.getTemplateModel();
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_templateentity", "id,data,rptdata,spreadjson,rptspreadjson",
				new QFilter[]{new QFilter("id", "=", templateModel.getId())});
		if (dynamicObject != null) {
			templateModel.setData(dynamicObject.getString("data"));
			templateModel.setSpreadJson(dynamicObject.getString("spreadjson"));
			this.cacheTemplateModel(templateModel);
			this.cacheSpreadModel(JsonSerializerUtil.toSpreadManager(dynamicObject.getString("data")));
			SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), "template_spread", dynamicObject.getString("spreadjson"));
			sendShowLockCell();
		}
	}
	
	/***
	 * 用缓存的主实体属性替换当前模型的属性
	 */
	private void clearProps() {
		// Restores the properties cached by getEntityType, which drops the F7 properties added for
		// the old dimensions.
		String pc = this.getPageCache().get("mainProp");
		if (kd.bos.util.StringUtils.isNotEmpty(pc)) {
			DataEntityPropertyCollection curpro = this.getView().getModel().getDataEntityType().getProperties();
			curpro.clear();
			DataEntityPropertyCollection pro = (DataEntityPropertyCollection) ObjectSerialUtil.deSerializedBytes(pc);
			curpro.addAll(pro);
		}
	}
	
	private void changePageViewDim() {
		//更新page视图维度
		isMockCreateNewData=true;
		// createNewData with the mock flag runs only the base part of afterCreateNewData. Then
		// noChangeType is put in the thread cache and the panel is rebuilt.
		this.getModel().createNewData();
		ThreadCache.put("noChangeType", true);
		rebuildPageViewPanel();
	}
	
	
	private void handleCallBackWeaveInfo(ClosedCallBackEvent closedCallBackEvent){
		if (closedCallBackEvent.getReturnData() != null) {
			// The return is a two-item array: a formula and a text. The formula prefix decides
			// which label follows the text; any other prefix leaves the cell value null.
			String[] returndata =(String [])closedCallBackEvent.getReturnData();
			Cell cell = this.getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol());
			String cellvalue=null;
			String formula = returndata[0];
			cell.setFormula(formula);
			if (formula==null) {
				cellvalue = null;
			}else {
				if (formula.startsWith(WeaveInfoEnum.UNIT.getFormlua())) {
					cellvalue = returndata[1] + " "+ResManager.loadKDString("编制单位", "MultiViewTemplateProcess_54", "fi-bcm-formplugin", new Object[0]);
				}
				else if (formula.startsWith(WeaveInfoEnum.DATE.getFormlua())) {
					cellvalue = returndata[1] +" "+ ResManager.loadKDString("编制日期","MultiViewTemplateProcess_55",  "fi-bcm-formplugin", new Object[0]);
				}
				else if (formula.startsWith(WeaveInfoEnum.CURRENCY.getFormlua())) {
					cellvalue = returndata[1] +" "+ ResManager.loadKDString("金额单位", "MultiViewTemplateProcess_56", "fi-bcm-formplugin", new Object[0]);
				}
				
			}
			cell.setValue(cellvalue);
			this.invokeSpreadUpdateValueMethod(Lists.newArrayList(packedUpdateCellMap(getSelectorStartRow(), getSelectorStartCol(), cellvalue)));
			this.cacheSpreadModel();
		}
	}
	
	private void handleCallBackFormula(String returndata){
		// Sequence areas are checked at the current selection, but the formula goes to the cell
		// saved by showFormulaPanel when one was saved.
		Cell cell = this.getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol());
		if(TemplateVerification.isSeqDataAreaRange(cell.getRow(), cell.getCol(), this.getSpreadModel())){
			this.getView().showTipNotification(ResManager.loadKDString("报表模板中行次设置区域不可填写公式。","MultiViewTemplateProcess_104",  "fi-bcm-formplugin", new Object[0]));
			return;
		}
		if(getPageCache().get("sfr") != null){
			int row  = Integer.parseInt(getPageCache().get("sfr"));
			int col = Integer.parseInt(getPageCache().get("sfc"));
			cell = this.getEffectiveSheet().getCell(row,col);
		}
		cell.setFormula(returndata);
		
		Map<String, Object> formula = new HashMap<String, Object>();
		formula.put(SpreadProperties.SetFormulaMethod.R.k(), cell.getRow());
		formula.put(SpreadProperties.SetFormulaMethod.C.k(), cell.getCol());
		formula.put(SpreadProperties.SetFormulaMethod.F.k(), returndata);
		// The client formula update is sent as undoable.
		formula.put(SpreadProperties.SetFormulaMethod.isUndo.k(), true);
		SpreadClientInvoker.invokeSetFormulaMethod(getClientViewProxy(), "template_spread", Lists.newArrayList(formula));
		this.cacheSpreadModel();
	}
	
	
	private void checkEntityExists(List<Tuple<String, String, String>> rowColDimList, int row, int col) {
		// An empty dimension list for the cell aborts with the row and column in the message.
		if (rowColDimList.isEmpty()) {
			throw new RuntimeException(
					String.format(
							ResManager.loadKDString("找不到对应的维度成员实体编码，r：%1$s，c：%2$s。", "MultiViewTemplateProcess_57", "fi-bcm-formplugin", new Object[0]), row, col));
		}
	}
	
	
	/***
	 * 更新多维单元格的成员值：按位置找到对应的维度列表，再把F7回传的成员依次对应到维度上，更新单元格
	 * @param closedCallBackEvent
	 */
	private void handleCellF7ReturnValues(ClosedCallBackEvent closedCallBackEvent, boolean isOnCross) {
		// A cancelled picker only clears the F7 cache.
		if (closedCallBackEvent.getReturnData() == null) {
			// 清空事件缓存
			removeF7SelectCache();
			return;
		}
		int row = getF7SelectRow();
		int col = getF7SelectCol();
		
		String position = getPageCache().get("f7select");
		
		List<Tuple<String,String,String>> rowColDimList = findRowColDimList(position,isOnCross);
		checkEntityExists(rowColDimList, row, col);
		Object result = closedCallBackEvent.getReturnData();
		// Three return shapes: a single DynamicObject becomes a one-row selection; a Map carries
		// positionType and the real result; a selection collection is used as is.
		int positionType = -1;
		if (result instanceof DynamicObject) {
			ListSelectedRowCollection rows = new ListSelectedRowCollection();
			rows.add(new ListSelectedRow(((DynamicObject) result).get("id")));
			result = rows;
		} else if (result instanceof Map) {
			positionType = (Integer) ((Map) result).get("positionType");
			result = ((Map) result).get("result");
		}
		
		if (result instanceof ListSelectedRowCollection) {
			ListSelectedRowCollection coll =  (ListSelectedRowCollection)result;
			List<IDimMember> members = new ArrayList<>();
			// An empty selection clears the cell's members, and in the cross view also its
			// not_cross flag.
			if(coll.isEmpty()){
				this.getEffectiveSheet().getCell(row, col).clearMembersOfUserObject();
				this.invokeJsupdateCellValues(row, col);
				//清空时也更新标记
				if (isOnCross) {
					this.getEffectiveSheet().getCell(row, col).setUserObject("not_cross",false);
				}
			} else {
				// When the picker reported a row or column position and the counts differ, the
				// dimensions are rebuilt from the area's row or column entries.
				if (positionType != -1 && rowColDimList.size() != coll.size()) {// 跨表行列选择框，可能是选择区域。
					AreaRangeEntry areaEntry = getTemplateModel().findAreaByArea(position);
					rowColDimList.clear();
					if (positionType == PositionTypeEnum.ONROW.getValue()) {
						this.fillDimTupleList(areaEntry, rowColDimList, PositionTypeEnum.ONROW);
					} else {
						this.fillDimTupleList(areaEntry, rowColDimList, PositionTypeEnum.ONCOL);
					}
				}
				// Members are matched by index: the i-th selected id belongs to the i-th
				// dimension.
				for (int i = 0; i < rowColDimList.size(); i++) {
					Tuple<String, String, String> tuple = rowColDimList.get(i);
					String entityNumber = tuple.p1;
					IDimension dimension = new Dimension(tuple.p3, tuple.p2, null);
					// 找到对应的实体维度成员 (从Cache缓存找，找到实体维度成员+实体维度成员Parent)
					Long memberId = LongUtil.toLong(coll.get(i).getPrimaryKeyValue());
					IDNumberTreeNode node = null;
					// The CURRENT system variable gets a synthetic tree node instead of a lookup.
					if (LongUtil.toLong(SystemVarsEnum.CURRENT.getId()).equals(memberId)) {
						node = new IDNumberTreeNode(LongUtil.toLong(SystemVarsEnum.CURRENT.getId()),
								SystemVarsEnum.CURRENT.getNumber(), "", -1, -1, null, StorageTypeEnum.STORAGE, true, null, -1l,
								SystemVarsEnum.CURRENT.getName());
					} else {
						node = MemberReader.findMemberById(getModelId(), entityNumber, memberId);
					}

					IDimMember member = ObjectConvertUtils.toDimMember(node, dimension);
					// 设置儿子成员跟节点
					if (dimension.getNumber().equals(DimTypesEnum.ENTITY.getNumber()) && node.getParent() != null) {
						// Entity members with a parent get the number form parent_child; for
						// example, E2 under E1 becomes E1_E2.
						String num = node.getParent().getNumber() + "_" + node.getNumber();
						((DimMember) member).setPar_SonNum(num);
					}
					members.add(member);
				}

				// Outside the cross view, the members replace the cell's members. In the cross
				// view they are only sent to the client and recorded as a combination.
				if (!members.isEmpty()) {
					if (isOnCross) {
						this.invokeJsupdateCellValues(row, col, members);
					} else {
						this.getEffectiveSheet().getCell(row, col).clearMembersOfUserObject();
						this.getEffectiveSheet().getCell(row, col).addDims2UserObject(members);
						this.invokeJsupdateCellValues(row, col);
					}
					// 设置跨表的标记。
					if (isOnCross) {
						this.getEffectiveSheet().getCell(row, col).setUserObject("not_cross",true);
						// 设置跨表数据逻辑域
						this.getEffectiveSheet().getCell(row, col).setMdDataDomain(true);
						
						// cross_nums is built as dimension, colon separator, member and pair
						// separator for each member, with the trailing separator removed.
						StringBuilder sb = new StringBuilder();
						members.forEach(m -> {
							String num = m.getNumber();
							if (DimTypesEnum.ENTITY.getNumber().equals(m.getDimension().getNumber())
									&& kd.bos.util.StringUtils.isNotEmpty(m.getPar_SonNum())) {
								num = m.getPar_SonNum();// 如果是父子成员Number，取儿子成员num。
							}
							sb.append(m.getDimension().getNumber()).append(SystemSeparatorChar.COLON_SPLIT)
									.append(num).append(SystemSeparatorChar.S_SPLIT);

						});
						
						sb.deleteCharAt(sb.length() - 1);
						this.getEffectiveSheet().getCell(row, col).setUserObject("cross_nums", sb.toString());
						
						this.getEffectiveSheet().getCell(row, col).setUserObject("edit_cross",true);
					}
				}
			}
		}
		
		// The cross view is rebuilt whenever the pick came from it.
		if (isOnCross) {
			new ViewSwitchers().switchView("tab_cross", this, "template_spread", true);
		}
	}
	
	
	/***
	 * 缓存回传的模板，并同步修改标记
	 */
	private void cacheReturnTemplateSerial(ClosedCallBackEvent closedCallBackEvent){
		// Returned templates replace the cached model and the template field.
		if(closedCallBackEvent.getReturnData() == null)
			return;
		TemplateModel template = (TemplateModel)getReturnData(closedCallBackEvent);
		if(template != null){
			this.cacheTemplateModel(template);
			// A templateisModified flag on the returned model sets the dirty flag and is removed.
			if((Boolean)template.get("templateisModified", false)){
				this.getPageCache().put("isModified", "true");
				template.remove("templateisModified");
			}
			this.template = template;
		}
	}
	
	/***
	 * 构建视点维度页面所有的F7
	 */
	private void buildPageViewPanel(){
		// Builds dimpanel at runtime: viewpoint dimensions become single-select F7s, page
		// dimensions and properties multi-select ones.
		FlexPanelAp pageviewpanel = new FlexPanelAp();
		pageviewpanel.setKey("dimpanel");
		pageviewpanel.setTextAlign(ResManager.loadKDString("视点页面维", "MultiViewTemplateProcess_58", "fi-bcm-formplugin", new Object[0]));
		
		FieldsetPanelAp fieldsetpanelap = new FieldsetPanelAp();
		fieldsetpanelap.setKey("fieldsetpanelap");
		pageviewpanel.getItems().add(fieldsetpanelap);
		
		Style style = new Style();
		Margin margin = new Margin();
		margin.setTop("1px");
		margin.setBottom("1px");
		style.setMargin(margin);
		fieldsetpanelap.setStyle(style);
		pageviewpanel.setStyle(style);
		
		addF7Items(fieldsetpanelap, this.getTemplateModel().getViewPointDimensionEntries(),true);
		
		addF7Items(fieldsetpanelap, this.getTemplateModel().getPageDimensionEntries(),false);
		
		addF7Items(fieldsetpanelap, this.getTemplateModel().getPagePropEntries(),false);
		
		this.getView().updateControlMetadata("dimpanel", pageviewpanel.createControl());
	}
	
	/***
	 * 1.绑定视图维度Grid的值到控件上，视点维度 2.绑定页面维度和属性Grid的值到控件上
	 */
	private void bindCtrlMapping() {
		// Adds any missing F7 properties for the viewpoint, page and property dimensions of the
		// current template.
		bindViewPointDimCtrlMapping();
		bindPageDimCtrlMapping();
	}
	
	/***
	 * 对Page视图Panel中的控件赋值
	 */
	private void initPageviewPanelValues(){
		
		// Fills the panel's F7s from the template model and records the scenario member for the
		// formula tab.
		ApplicationTypeEnum appType = ModelUtil.queryApp(getView());
		
		// Stays true while no scenario dimension is seen; then the scenario cache keys are
		// removed.
		Recorder<Boolean> scenarioInRank = new  Recorder<Boolean>(true);
		// 视点维度赋值
		this.getTemplateModel().getViewPointDimensionEntries().forEach(e -> {
			// Intercompany is skipped when needDisplayIcF7 returns false.
			if(DimTypesEnum.INTERCOMPANY.getNumber().equals(e.getDimension().getNumber()) && !needDisplayIcF7()){
				return;
			}
			String f7Key = sugarKey(e.getDimension().getNumber());
			
			// The scenario member also fills the hidden 4formula twin and the scenario cache keys.
			if(DimTypesEnum.SCENARIO.getNumber().equals(e.getDimension().getNumber())){
				String f7Key4Formula = f7Key + "4formula";
				this.getModel().setValue(f7Key4Formula, e.getMember().convert2SimpleDynamicObject());
				this.getPageCache().put("convert2scenarioid", String.valueOf(e.getMember().getId()));
				this.getPageCache().put("convert2scenarionumber", e.getMember().getNumber());
				this.getView().setVisible(false, f7Key4Formula);
				scenarioInRank.setRecord(false);
			}
			
			this.getModel().setValue(f7Key, e.getMember().convert2SimpleDynamicObject());
			hideRptAppCtrl(e.getDimension().getNumber(), f7Key, appType);
		});
		
		// 页面维度付赋值
		this.getTemplateModel().getPageDimensionEntries().forEach(e -> {
			// Page dimensions get all their member ids as multi-select values.
			String f7Key = sugarKey(e.getDimension().getNumber());
			List<Object> ids = new ArrayList<>();
			e.getMembers().forEach(m -> {
				ids.add(Long.valueOf(m.getId()));
			});
			
			if(DimTypesEnum.SCENARIO.getNumber().equals(e.getDimension().getNumber())){
				String f7Key4Formula = f7Key + "4formula";
				if(!ids.isEmpty()) {
					this.getModel().setValue(f7Key4Formula, ids.get(0));
					this.getPageCache().put("convert2scenarioid", String.valueOf(ids.get(0)));
					this.getPageCache().put("convert2scenarionumber", e.getMembers().get(0).getNumber());
				}
				this.getView().setVisible(false, f7Key4Formula);
				scenarioInRank.setRecord(false);
			}
			
			this.getView().updateView(f7Key);
			// An empty scenario page F7 stays empty.
			if (this.getModel().getValue(f7Key) == null && f7Key.equals("bcm_scenario")) {
				return;
			}
			this.getModel().setValue(f7Key, ids.toArray());
			hideRptAppCtrl(e.getDimension().getNumber(), f7Key, appType);
		});
		
		// 页面属性赋值
		this.getTemplateModel().getPagePropEntries().forEach(e -> {
			// Page properties get the ids of all their property values.
			String f7Key = sugarKey(e.getDimension().getNumber());
			List<Object> ids = new ArrayList<>();
			e.getAllMembProperties().forEach(p -> {
				ids.add(Long.valueOf(p.getId()));
			});
			this.getModel().setValue(f7Key, ids.toArray());
			
			if(DimTypesEnum.SCENARIO.getNumber().equals(e.getDimension().getNumber())){
				String f7Key4Formula = f7Key + "4formula";
				this.getView().setVisible(false, f7Key4Formula);
			}
		});
		
		if(scenarioInRank.getRecord()){
			this.getPageCache().remove("convert2scenarioid");
			this.getPageCache().remove("convert2scenarionumber");
		}
	}


    /**
     * 报表应用下隐藏审计线索、组织、过程维度的F7
     */
    private void hideRptAppCtrl(String dimNum, String f7Key, ApplicationTypeEnum appType) {
        // In the report application the F7s of audit trail, entity and process are hidden.
        if (ApplicationTypeEnum.RPT == ModelUtil.queryApp(this.getView()) &&
                ( DimTypesEnum.AUDITTRIAL.getNumber().equals(dimNum) ||
                        DimTypesEnum.ENTITY.getNumber().equals(dimNum) ||
                        DimTypesEnum.PROCESS.getNumber().equals(dimNum))) {
            this.getView().setVisible(false, new String[]{f7Key});
        }
    }


    private void bindViewPointDimCtrlMapping() {
        // Adds a single-select F7 property for each viewpoint dimension not yet on the entity
        // type; scenario also gets a 4formula twin.
        MainEntityType mainEntityType = getModel().getDataEntityType();

        DataEntityPropertyCollection props = mainEntityType.getProperties();
        getTemplateModel().getViewPointDimensionEntries().forEach(e -> {
            String membEntityNum = e.getDimension().getMemberEntityNumber();
            String f7Key = sugarKey(e.getDimension().getNumber());
            if(!props.containsKey(f7Key)){
                if (DimTypesEnum.INTERCOMPANY.getNumber().equals(e.getDimension().getNumber()) && !needDisplayIcF7()) {
                    return;
                }
                if(DimTypesEnum.SCENARIO.getNumber().equals(e.getDimension().getNumber())){
                    String f7Key4Formula = f7Key + "4formula";
                    DataEntityUtils.addBasedataF7ToMainEntity(getControl("dimpanel"), mainEntityType, f7Key4Formula, membEntityNum, getModel(), getView());
                }
                DataEntityUtils.addBasedataF7ToMainEntity(getControl("dimpanel"), mainEntityType, f7Key, membEntityNum, getModel(), getView());
            }

        });

    }

    private void bindPageDimCtrlMapping() {
        // Page dimensions become multi-select F7s of their member entity. Page properties become
        // multi-select F7s of property values.
        MainEntityType mainEntityType = getModel().getDataEntityType();
        DataEntityPropertyCollection props = mainEntityType.getProperties();
        getTemplateModel().getPageDimensionEntries().forEach(e -> {
            String membEntityNum = e.getDimension().getMemberEntityNumber();
            String f7Key = sugarKey(e.getDimension().getNumber());
            if(!props.containsKey(f7Key)){
                DataEntityUtils.addMultiBasedataF7ToMainEntity(getControl("dimpanel"), mainEntityType, f7Key, membEntityNum, getModel(), getView());
                if(DimTypesEnum.SCENARIO.getNumber().equals(e.getDimension().getNumber())){
                    String f7Key4Formula = f7Key + "4formula";
                    DataEntityUtils.addBasedataF7ToMainEntity(getControl("dimpanel"), mainEntityType, f7Key4Formula, membEntityNum, getModel(), getView());
                }
            }
        });
        getTemplateModel().getPagePropEntries().forEach(e -> {
            String f7Key = sugarKey(e.getDimension().getNumber());
            String membEntityNum = e.getDimension().getMemberEntityNumber();
            if(!props.containsKey(f7Key)){
                DataEntityUtils.addMultiBasedataF7ToMainEntity(getControl("dimpanel"), mainEntityType, f7Key, "bcm_definedpropertyvalue", getModel(), getView());
                if(DimTypesEnum.SCENARIO.getNumber().equals(e.getDimension().getNumber())) {
                    String f7Key4Formula = f7Key + "4formula";
                    DataEntityUtils.addBasedataF7ToMainEntity(getControl("dimpanel"), mainEntityType, f7Key4Formula, membEntityNum, getModel(), getView());
                }
            }
        });
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Supplies control objects for runtime fields, whose keys start with bcm_ and do not end
        // with _id. Page dimensions and properties get multi-select edits, all others
        // single-select ones, each limited to this model.
        String ctrlKey = e.getKey();
        if (ctrlKey.startsWith("bcm_") && !ctrlKey.endsWith("_id")) {
            // 构建页面维度F7
            if (isMultiF7(ctrlKey)) {
                MulBasedataEdit bsEdit = new MulBasedataEdit();
                bsEdit.setKey(ctrlKey);
                bsEdit.setModel(this.getModel());
                bsEdit.setView(this.getView());
                bsEdit.setQFilter(getQFilterByModelID());
                bsEdit.setFieldKey(ctrlKey);
                bsEdit.setDisplayProp("name");
                e.setControl(bsEdit);
            } else { // 其他维度及视角维度
                BasedataEdit bsEdit = new BasedataEdit();
                bsEdit.setKey(ctrlKey);
                bsEdit.setModel(this.getModel());
                bsEdit.setView(this.getView());
                List<QFilter> qFilters = new ArrayList<>();
                qFilters.add(getQFilterByModelID());
                //公式场景需要在视角维度/页面维度的场景成员中过滤
                if(ctrlKey.endsWith("4formula")){
                    // The 4formula scenario F7 offers only the scenario members used in the
                    // viewpoint and page dimensions.
                    List<Object> ids = new ArrayList<>();
                    getTemplateModel().getViewPointDimensionEntries().forEach(m->{
                        if(DimTypesEnum.SCENARIO.getNumber().equals(m.getDimension().getNumber())){
                            ids.add(Long.valueOf(m.getMember().getId()));
                        }
                    });
                    getTemplateModel().getPageDimensionEntries().forEach(m->{
                        if(DimTypesEnum.SCENARIO.getNumber().equals(m.getDimension().getNumber())) {
                            m.getMembers().forEach(n->{
                                ids.add(Long.valueOf(n.getId()));
                            });
                        }
                    });
                    QFilter scenarioFilter = new QFilter("id", "in", ids);
                    qFilters.add(scenarioFilter);
                }
                bsEdit.setQFilters(qFilters);
                bsEdit.setFieldKey(ctrlKey);
                bsEdit.setDisplayProp("name");
                e.setControl(bsEdit);
            }

        }
    }

    private boolean isMultiF7(String ctrlKey) {
        // True when the key belongs to a page dimension or a page property.
        return getTemplateModel().getPageDimensionEntries().stream().anyMatch(p -> sugarKey(p.getDimension().getNumber()).equals(ctrlKey)) ||
                getTemplateModel().getPagePropEntries().stream().anyMatch(p -> sugarKey(p.getDimension().getNumber()).equals(ctrlKey));
    }


    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // The entity type is cloned so runtime F7s change only this page's copy. The clone's
        // properties are cached for clearProps.
        try {
            MainEntityType copy = (MainEntityType) e.getOriginalEntityType().clone();
            e.setNewEntityType(copy);
            getPageCache().put("mainProp", ObjectSerialUtil.toByteSerialized(copy.getProperties()));
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * 为维度条目添加F7字段，场景维度另加公式用的F7
     */
    private void addF7Items(ContainerAp<Container> pageviewpanel, List<? extends BaseEntry> entries, boolean locked) {
        // Viewpoint entries pass locked true and become single-select fields; the others become
        // multi-select fields.
        for (BaseEntry e : entries) {
            if (DimTypesEnum.INTERCOMPANY.getNumber().equals(e.getDimension().getNumber()) && !needDisplayIcF7()) {
                continue;
            }
            EntryFieldAp f7Field = new EntryFieldAp();
            if (locked) {
                BasedataField basedata = new BasedataField();
                basedata.setViewDetail(false);
                f7Field.setField(basedata);
            } else {
                MulBasedataField basedata = new MulBasedataField();
                f7Field.setField(basedata);
            }
            f7Field.setName(new LocaleString(e.getDimension().getName()));
            f7Field.setKey(sugarKey(e.getDimension().getNumber()));
            f7Field.setFieldTextAlign("center");
            f7Field.setTextAlign("right");
            f7Field.setAlignSelf("center");
            Style style = new Style();
            Margin margin = new Margin();
            margin.setRight("1px");
            margin.setTop("1px");
            margin.setBottom("10px");
            style.setMargin(margin);
            f7Field.setStyle(style);
            f7Field.setLabelDirection("h");
            // 新增、编辑、查看状态均锁定
            f7Field.setLock("new,edit,view");
            // Each field is locked in the new, edit and view states.
            pageviewpanel.getItems().add(f7Field);
            // Scenario gets a second single-select field, and its key is cached as scenariof7key
            // for reportTabSelected.
            if(DimTypesEnum.SCENARIO.getNumber().equals(e.getDimension().getNumber())){
                EntryFieldAp f7Field4Formula = new EntryFieldAp();
                f7Field4Formula.setName(new LocaleString(e.getDimension().getName()));
                f7Field4Formula.setKey(sugarKey(e.getDimension().getNumber())+"4formula");
                getPageCache().put("scenariof7key",sugarKey(e.getDimension().getNumber()));
                f7Field4Formula.setFieldTextAlign("center");
                f7Field4Formula.setTextAlign("right");
                f7Field4Formula.setAlignSelf("center");
                f7Field4Formula.setStyle(style);
                f7Field4Formula.setLabelDirection("h");
                BasedataField field4Formula = new BasedataField();
                field4Formula.setViewDetail(false);
                f7Field4Formula.setField(field4Formula);
                pageviewpanel.getItems().add(f7Field4Formula);
            }
        }
    }

    private boolean hasInitIcEnt = false;
    /**
     * Asked once per plugin instance; later calls use the cached result.
     */
    private boolean needDisplayIcF7() {
        if (!hasInitIcEnt) {
            needDisplayIcF7 = QueryDimensionServiceHelper.checkIcEnt(getModelId());
            hasInitIcEnt = true;
        }
        return needDisplayIcF7;
    }

    private void sendMsg() {
        // Pushes the current selection range into the child form whose page id is cached. The
        // sequence form takes it in its first entry row, and only when rows exist.
        String pageId = getPageCache().get("pageId");
        if (pageId == null) {
            // 异常情况，一般不能进入
            return;
        }
        String area = getSpreadSelector().getRect();
        IFormView mainPageView = this.getView().getMainView();
        if (mainPageView == null) {
            return;
        }
        IFormView childFormView = mainPageView.getView(pageId);
        if (childFormView == null) {
            return;
        }
        IDataModel imodel = childFormView.getModel();

        if (imodel.getDataEntityType().getName().equals("bcm_template_seqsetting")) {
            DynamicObjectCollection entryentity = imodel.getEntryEntity("entryentity");
            if (!entryentity.isEmpty()) {
                imodel.setValue("area", area, 0);
            }
        } else {
            imodel.setValue("area", area);
        }
        // The child form is refreshed on the client.
        this.getView().sendFormAction(childFormView);
    }

    @Override
    public boolean communicateMsg() {
        // Called by the area child form. An extension model parameter opens extension settings,
        // and an analysis float parameter adds a float range. Otherwise the range becomes a new
        // area and the source or member form opens.
        String area = (String) this.getFormCustomParam("area");
        // 是模型设计的区域设定
        if (this.getFormCustomParam("extenddatamodel") != null) {
            openFormPage("bcm_extarea_newrs", "callBack4ExtendMembSetting");
            this.getPageCache().put("areasetting", "true");
            return true;
        }

        // 从模型设计过来的特有浮动区域
        if (this.getFormCustomParam("analyfloatarea") != null) {
            // A bad range shows a tip and marks areasetting false.
            if (!checkCell(area)) {
                return false;
            }
            RangeModel selRangeModel = new RangeModel(area);
            PositionInfo ps = this.getMappingFloatPosition(area, true);
            if (ps != null && ps.getAnalyPosInfo() != null) {
                if (addAnalyFloatArea(area, selRangeModel, ps)) return false;
            } else {
                throw new KDBizException(ResManager.loadKDString("所选范围不可设置当前区域的浮动。", "TemplateFloatSettingPlugin_4", "fi-bcm-formplugin", new Object[0]));
            }
            return true;
        }

        // 校验单元格名称是否合法
        if (!checkCell(area)) {
            return false;
        }

        // Marks the area as new, so a cancelled member form removes it again.
        this.isFromChangeArea = true;
        this.handleAreaSettingEvent();

        if (this.getFormCustomParam("analyarea") != null) {
            openFormPage("bcm_rptdatasourceset", "analyareasource");
        } else {
            openFormPage("bcm_template_ranksetting", "callBack4MembSetting");
        }
        this.getPageCache().put("areasetting", "true");
        return true;

    }

    /**
     * Returns true when the float is rejected (no analysis float at the position, row or column
     * float not set, or overlap on the left), so the caller answers false. A logged exception also
     * returns true; a successful add returns false.
     */
    private boolean addAnalyFloatArea(String area, RangeModel selRangeModel, PositionInfo ps) {
        // A snapshot of the spread model is cached first for the changeMark comparison.
        cacheLastOPSpreadManager();

        RangeModel posRangeModel = new RangeModel(ps.getAreaRange());
        if (!ps.getAnalyPosInfo().isFloat()) {
            return true;
        }
        TemplateUtil.checkAnalyFloatArea(area, this.getSpreadModel(), ps);
        try {
            // 取用于判断浮动的首个单元格坐标
            int firstY_start = ps.getAnalyPosInfo().isDirectHoriz() ? posRangeModel.getY_start() : selRangeModel.getY_start();

            // The reference cell lies on the area's first row and the selection's first column for
            // horizontal floats, and on the selection's first row and the area's first column
            // otherwise.
            int firstX_start = ps.getAnalyPosInfo().isDirectHoriz() ? selRangeModel.getX_start() : posRangeModel.getX_start();


            CellField cellField = this.getEffectiveSheet().getCell(firstY_start, firstX_start).getCellField(ps);

            // A range left of the area and within its rows needs a row float; a range above it and
            // within its columns needs a column float. Other placements add nothing and still
            // return false.
            if (selRangeModel.getY_start() >= posRangeModel.getY_start() && selRangeModel.getY_end() <= posRangeModel.getY_end() && selRangeModel.getX_end() < posRangeModel.getX_start()) {//所选范围在左,如果行未浮动返回提示，如果重叠返回提示
                // 判断是否设置了行浮动
                if (!cellField.isRowFloat()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先设置浮动。", "MultiViewTemplateProcess_126", "fi-bcm-formplugin", new Object[0]));
                    return true;
                } else {
                    // 先判断区域与勾选的区域是否重叠
                    boolean isExitFloatArea = false;
                    List<String> areas = new ArrayList<>(16);
                    for (AnalyFloatAreaInfo floatArea : ps.getAnalyPosInfo().getaFloatAreas()) {
                        areas.add(floatArea.getAreaRange());
                    }

                    // Overlap on the left only shows a tip.
                    if (SpreadAreaUtil.Area_contains_xy(area, areas, SpreadSelectTypeEnum.LEFT_BOTTOM)) {
                        this.getView().showTipNotification(ResManager.loadKDString("该区域和已选择的范围重叠，请重新选择。", "TemplateFloatSettingPlugin_21", "fi-bcm-formplugin", new Object[0]));
                        return true;
                    }
                }

                AnalyFloatAreaInfo floatAreaInfo = new AnalyFloatAreaInfo();
                floatAreaInfo.setAreaRange(area);
                floatAreaInfo.setOriAreaRange(area);
                ps.getAnalyPosInfo().setFloat(true);
                ps.getAnalyPosInfo().getaFloatAreas().add(floatAreaInfo);
            } else if (selRangeModel.getX_start() >= posRangeModel.getX_start() && selRangeModel.getX_end() <= posRangeModel.getX_end() && selRangeModel.getY_end() < posRangeModel.getY_start()) {// 所选范围在上，如果列未浮动返回提示，如果重叠则报错

                if (!cellField.isColFloat()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先设置浮动。", "MultiViewTemplateProcess_126", "fi-bcm-formplugin", new Object[0]));
                    return true;
                } else {
                    // 先判断区域与勾选的区域是否重叠
                    List<String> areas = new ArrayList<>(16);
                    for (AnalyFloatAreaInfo floatArea : ps.getAnalyPosInfo().getaFloatAreas()) {
                        areas.add(floatArea.getAreaRange());
                    }

                    // Overlap above throws; the catch below logs it and returns true.
                    if (SpreadAreaUtil.Area_contains_xy(area, areas, SpreadSelectTypeEnum.RIGHT_TOP)) {
                        throw new KDBizException(ResManager.loadKDString("该区域和已选择的范围重叠，请重新选择。", "TemplateFloatSettingPlugin_21", "fi-bcm-formplugin", new Object[0]));
                    }

                }
                AnalyFloatAreaInfo floatAreaInfo = new AnalyFloatAreaInfo();
                floatAreaInfo.setAreaRange(area);
                floatAreaInfo.setOriAreaRange(area);
                ps.getAnalyPosInfo().setFloat(true);
                ps.getAnalyPosInfo().getaFloatAreas().add(floatAreaInfo);
            }
            this.getPageCache().put("areasetting", "true");
        } catch (Exception e) {
            log.error(e);
            return true;
        }
        return false;
    }

    public SpreadManager getLastOPSpreadManager() {
        // Returns the snapshot once and removes it; with no snapshot it falls back to the current
        // model.
        if (this.getPageCache().get("lastsm") != null) {
            SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(this.getPageCache().get("lastsm"));
            this.getPageCache().remove("lastsm");
            return spreadManager;
        }
        return this.getSpreadModel();
    }

    public void cacheLastOPSpreadManager() {
        // The snapshot is stored as JSON in the page cache.
        this.getPageCache().put("lastsm", JsonSerializerUtil.toJson(this.getSpreadModel()));
    }

    private boolean checkCell(String area) {
        // Rejects an empty range or one without a colon.
        String msg = "";
        if (kd.bos.util.StringUtils.isEmpty(area)) {
            msg = ResManager.loadKDString("区域不能为空。", "MultiViewTemplateProcess_59", "fi-bcm-formplugin", new Object[0]);
        } else {
            int index = area.indexOf(':');
            if (index == -1) {
                msg = ResManager.loadKDString("请输入正确的单元格范围。", "MultiViewTemplateProcess_60", "fi-bcm-formplugin", new Object[0]);
            }
        }

        if (kd.bos.util.StringUtils.isNotEmpty(msg)) {
            this.getView().showTipNotification(msg);
            this.getPageCache().put("areasetting", "false");
            return false;
        }

        try {
            // Example: "B2:D5" selects 3 columns and 4 rows starting at B2, and the selection is
            // set on the client and cached. A malformed cell reference ends in
            // IllegalArgumentException and a tip.
            int[] rangeSxy = ExcelUtils.pos2XY(area.split(":")[0]);
            int[] rangeExy = ExcelUtils.pos2XY(area.split(":")[1]);
            int c = rangeSxy[0], r = rangeSxy[1];
            int cc = rangeExy[0] - rangeSxy[0] + 1;
            int rc = rangeExy[1] - rangeSxy[1] + 1;
            if (cc == 0 || rc == 0) {
                throw new NumberFormatException();
            }
            Map<String, Object> params = new HashMap<>();

            params.put(SpreadProperties.FieldInsertMethod.R.k(), r);
            params.put(SpreadProperties.FieldInsertMethod.C.k(), c);
            params.put(SpreadProperties.FieldInsertMethod.RC.k(), rc);
            params.put(SpreadProperties.FieldInsertMethod.CC.k(), cc);
            SpreadClientInvoker.invokeSetSelectionsMethod(getClientViewProxy(), "template_spread", params);
            SpreadSelector selector = new SpreadSelector(rangeSxy[1], rangeSxy[0], rangeExy[1], rangeExy[0]);
            setSelector(selector);
            this.getPageCache().put("spread_selector", ObjectSerialUtil.toByteSerialized(selector));
            return true;
        } catch (IllegalArgumentException e3) {
            this.getView().showTipNotification(ResManager.loadKDString("请输入正确的单元格范围。", "MultiViewTemplateProcess_60", "fi-bcm-formplugin", new Object[0]));
            this.getPageCache().put("areasetting", "false");
            return false;
        }
    }

    private String[] getVisibleCtrlKeys() {
        // Controls disabled while a floating setting form is open. Circular templates use a fixed
        // list; the others use a list that adds extension buttons in the consolidation
        // application.
        if (this.getTemplateModel().getIsCircularDefine()) {
            return new String[]{"btn_dimsetting", "btn_areasetting", "btn_membsetting", "btn_floatsetting",
                    "btn_seqsetting", "btn_circularsetting", "btn_save", "btn_close", "btn_component"};
        } else {
            List<String> list = Lists.newArrayList("btn_dimsetting", "btn_areasetting", "btn_membsetting",
                    "btn_floatsetting", "btn_seqsetting", "btn_deletearea", "btn_save", "btn_close", "btn_component");

            if (isCM()) {
                list.add("btn_extendareasetting");
                list.add("btn_extdatasetting");
                list.add("btn_extdatacalsetting");
            }

            return list.toArray(new String[0]);
        }
    }

    //打开浮动区弹窗
    private void openFloat(String pageType, ReportAreaEnum areaEnum) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_template_areasetting");
        formShowParameter.setCustomParam("type", pageType);
        formShowParameter.setCustomParam("area", getSpreadSelector().getRect());
        formShowParameter.setCustomParam(KEY_SPREAD_MODEL, getSpreadModelSerial());
        formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        CloseCallBack closeCallBack;
        if (areaEnum == ReportAreaEnum.ANALY) {
            closeCallBack = new CloseCallBack(this, "analyarea");
        } else {
            closeCallBack = new CloseCallBack(this, "areafloat");
        }
        formShowParameter.setCloseCallBack(closeCallBack);
        // The page id is cached for sendMsg. Analysis areas close into analyarea, others into
        // areafloat.
        getPageCache().put("pageId", formShowParameter.getPageId());
        getView().showForm(formShowParameter);
        getView().setEnable(false, getVisibleCtrlKeys());
    }

    /**
     * 处理模板发生了变化，没有保存的情况下，是否需要进行保存。
     * 
     * @param e beforeClosed事件类
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // 带有只读参数时直接return，不提示保存。
        if (this.getFormCustomParam("read") != null) {
            return;
        }

        // Unsaved changes cancel the close and ask the user. Otherwise the list page that opened
        // the editor is refreshed through its IRefreshList plugins.
        if (isTemplateChanged()) {
            getView().showConfirm(
                ResManager.loadKDString("模板发生了变化，是否进行保存？", "MultiViewTemplateProcess_61", "fi-bcm-formplugin",
                    new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("save_comfirm", this));
            e.setCancel(true);
        } else {
            String listPageID = (String)getFormCustomParam("listPageID");
            if (kd.bos.util.StringUtils.isNotEmpty(listPageID)) {
                IFormView view = getView();
                if (view == null) {
                    log.info("View is null.");
                    return;
                }
                if (view.getMainView() == null) {
                    log.info("MainView is null.");
                    return;
                }
                IFormView listView = view.getMainView().getView(listPageID);
                if (listView != null) {
                    FormViewPluginProxy pluginProxy = listView.getService(FormViewPluginProxy.class);
                    pluginProxy.getPlugIns().forEach(p -> {
                        if (IRefreshList.class.isAssignableFrom(p.getClass())) {
                            IRefreshList.class.cast(p).refreshList();
                        }
                    });
                    this.getView().sendFormAction(listView);
                }
            }
        }
    }

    private boolean isTemplateChanged() {
        // Only a page holding the lock can be dirty. A modified spread model counts unless
        // close_window is set; formulaedit or isModified always count.
        return getPageCache().get("pageCache_oldMutexKey") != null && (this.getSpreadModel().hasModified(false)
            && !this.isTrueFlagInCache("close_window") || getPageCache().get("formulaedit") != null
            || getPageCache().get("isModified") != null);
    }

    /**
     * 进入模板录入页面时，互斥控制，允许只读进入。
     */
    public void mutexControl() {
        // With global parameter P001 off, non-personal templates skip locking by caching "P001" as
        // if the lock were held.
        if (this.getOrgMemId() == 0L && !ConfigServiceHelper.getGlobalBoolParam("P001")) {
            getPageCache().put("pageCache_oldMutexKey", "P001");
        }
        boolean success;
        String locked = getPageCache().get("pageCache_locked");
        String mutexKey = getPageCache().get("pageCache_oldMutexKey");
        // The first call requests the lock; later calls reuse the cached result. Without the lock,
        // the toolbar, the sheet toolbar and the sheet are locked.
        if (locked == null && mutexKey == null) {
            // 互斥申请
            success = requestMutex();
        } else {
            // 不是第一次进入，直接只读
            success = mutexKey != null;
        }
        if (!success) {
            this.lockToolbar(false);
            SpreadClientInvoker.invokeLockOrUnlockWholeToolbar(getClientViewProxy(), "template_spread", true);
            this.lockSheet();
        }
    }

    private boolean requestMutex() {
        boolean success;
        // The lock is requested by template id. Personal templates in new mode request a second
        // lock and release the first if the second fails.
        String opDesc = ResManager.loadKDString("修改", "MultiViewTemplateProcess_62", "fi-bcm-formplugin", new Object[0]);
        String mutexKey = this.getMutexKey();
        success = MutexServiceHelper.request(mutexKey, "bcm_templateentity", opDesc);
        if (!success) {
            this.hasLock(mutexKey, opDesc);
        } else {
            long orgId = getOrgMemId();
            long modelId = getModelId();
            // 是个体模板，且是新版个体模板，需要增加申请个体模板锁
            if (orgId > 0 && ConfigServiceHelper.getBoolParam(modelId, "isSupportNewMytemplate")) {
                String mutexKey1 = String.valueOf(getTemplateModel().getId());
                success = MutexServiceHelper.request(mutexKey1, "bcm_templateentity", opDesc);
                if (!success) {
                    MutexServiceHelper.release(mutexKey, "bcm_templateentity", opDesc);
                    hasLock(mutexKey1, opDesc);
                } else {
                    getPageCache().put("pageCache_oldMutexKey", getView().getPageId());
                }
            } else {
                getPageCache().put("pageCache_oldMutexKey", getView().getPageId());
            }
        }
        return success;
    }
    public String getMutexKey() {
        // Template id as text.
        return getTemplateModel().getId() + "";
    }

    private void hasLock(String mutexKey, String opDesc) {
        // Marks this page read-only and shows who holds the lock.
        getPageCache().put("pageCache_locked", "true");
        Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(mutexKey, "bcm_templateentity", opDesc);
        if (lockInfo != null) {
            String tips = String.format(ResManager
                    .loadKDString("已被 %s 锁定，只能查看。", "MultiViewTemplateProcess_63", "fi-bcm-formplugin", new Object[0]),
                UserServiceHelper.getUsernameByUserid(lockInfo.get("userid")));
            this.getView().showTipNotification(tips, 3000);
        }
    }

    /**
     * 锁定模板区域
     */
    private void lockSheet() {
        // Locks every cell from 0,0 to the sheet's maximum row and column.
        Sheet sheet = getEffectiveSheet();
        new SpreadEasyInvoker(getClientViewProxy(), "template_spread").lockCell(0, 0, sheet.getMaxRowCount(),
            sheet.getMaxColumnCount());
    }

    private void unLockSheet() {
        Sheet sheet = getEffectiveSheet();
        new SpreadEasyInvoker(getClientViewProxy(), "template_spread").unlockCell(0, 0, sheet.getMaxRowCount(),
            sheet.getMaxColumnCount());
    }

    private void lockToolbar(boolean success) {
        // mutexControl passes false, which disables every listed editing button.
        getView().setEnable(success,
            new String[] {"btn_save", "btn_baseinfo", "btn_rptparam", "btn_weaveexplain", "btn_weaveinfo",
                "btn_dimsetting", "btn_areasetting", "btn_deletearea", "btn_membsetting", "btn_floatsetting",
                "btn_circularsetting", "btn_clearcross", "btn_restorecross", "btn_modifycross", "btn_clearformula",
                "btn_restoreformula", "btn_modifyformula", "btn_yearvar", "btn_stylefill", "bar_formulaview",
                "btn_restacctformula", "btn_extdatacalsetting", "btn_extendareasetting", "btn_more", "btn_seqsetting",
                "redirect", "bar_language", "bar_exportlang", "bar_importlang"});
    }

    public void releaseOldMutexLock() {
        // Only a page that holds the lock releases it.
        String mutexHolder = getPageCache().get("pageCache_oldMutexKey");
        if (mutexHolder != null) {
            String opDesc = ResManager.loadKDString("修改", "MultiViewTemplateProcess_62", "fi-bcm-formplugin", new Object[0]);
            MutexServiceHelper.release(this.getMutexKey(), "bcm_templateentity", opDesc);
            // 是个体模板并且打开了新版个体模板的开关，需要释放之前增加的新版个体模板的锁
            if (this.getOrgMemId() > 0 && ConfigServiceHelper.getBoolParam(getModelId(), "isSupportNewMytemplate")) {
                String mutexKey1 = String.valueOf(getTemplateModel().getId());
                MutexServiceHelper.release(mutexKey1, "bcm_templateentity", opDesc);
            }
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        // Releasing the page releases the edit lock.
        this.releaseOldMutexLock();
    }

    @Override
    public IClientViewProxy getClientViewProxy() {
        return getView().getService(IClientViewProxy.class);
    }

    @Override
    public void dealMsg(CommandParam com) {

        // changeMark comes from float forms with their spread model. For each area, float cell
        // locks are refreshed against the last snapshot, old marks removed and new ones drawn.
        // Cells around the float lose their members, and the start cell keeps only non-float
        // members.
        if ("changeMark".equals(com.getOperation())) {
            String returnpositioninfo = getPageCache().get("returnpositioninfo");
            List<Map<String, Object>> values = new ArrayList<>(16);
            SpreadManager sm = (SpreadManager)com.getParam().get(0);
            // A returned position snapshot, when cached, replaces the current model for the area
            // loop.
            SpreadManager spreadManager =
                returnpositioninfo == null ? getSpreadModel() : JsonSerializerUtil.toSpreadManager(returnpositioninfo);
            SpreadManager lastsm = getLastOPSpreadManager();
            for (PositionInfo ps : spreadManager.getAreaManager().getPostionInfoSet()) {
                PositionInfo current_positioninfo = null;
                PositionInfo last_positioninfo = null;
                if (ps != null) {
                    current_positioninfo = ps;
                }
                // The position in the last snapshot that equals the current one is the one to
                // unmark.
                for (PositionInfo pif : lastsm.getAreaManager().getPostionInfoSet()) {
                    if (pif != null && pif.equals(current_positioninfo)) {
                        last_positioninfo = pif;
                        break;
                    }
                }

                // 设置浮动区域单元格锁定
                TemplateFloatUtil.setFloatAreaCellLock(getView(), "template_spread", current_positioninfo,
                    last_positioninfo);
                // 清除上次区域的标记
                if (last_positioninfo != null) {
                    MarkSpecialCell.markSpecialCells(last_positioninfo, false, getView(), "template_spread");
                }
                if (current_positioninfo != null) {
                    // 标记当前区域
                    MarkSpecialCell.markSpecialCells(current_positioninfo, true, getView(), "template_spread");
                    List<Map<String, Object>> lockCells = TemplateFloatUtil.getAbountCells(current_positioninfo);
                    Sheet sheet = sm.getBook().getSheet(0);
                    String startpoint = current_positioninfo.getStartPosition();
                    for (Map<String, Object> m : lockCells) {
                        int r = (int)m.get("r");
                        int c = (int)m.get("c");
                        String point = ExcelUtils.xy2Pos(c, r);
                        // Direction comes from the analysis info when present, else from the first
                        // base point.
                        if (startpoint.equals(point)) {
                            boolean directHoriz = current_positioninfo.getAnalyPosInfo() != null
                                ? current_positioninfo.getAnalyPosInfo().isDirectHoriz()
                                : current_positioninfo.getBasePoints().get(0).isDirectHoriz();
                            TemplateFloatUtil.removeStartPointMem(sheet.getCell(r, c),
                                getAreaByStratpoint(startpoint), directHoriz);
                            sheet.getCell(r, c).removeUserObject("cross_nums");
                            values.add(SpreadEasyInvoker.packedUpdateCellMap(r, c, sheet.getCell(r, c).displayDimMsg()));
                            continue;
                        }
                        if (sheet.getCell(r, c).getMemberFromUserObject() != null) {
                            sheet.getCell(r, c).getMemberFromUserObject().clear();
                            sheet.getCell(r, c).removeUserObject("cross_nums");
                        }
                    }

                }
            }
            // The float form's model becomes the cached model.
            cacheSpreadModel(sm);
            if (CollectionUtils.isNotEmpty(values)) {
                SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "template_spread", values);
            }
        } else if ("changeSeq".equals(com.getOperation())) { // 排序
            // changeSeq comes from the sequence form. A templateisModified user object on its
            // sheet sets the dirty flag and is cleared, then the sequence ranges are updated on
            // the client.
            SpreadManager lastsm = getSpreadModel();
            SpreadManager sm = (SpreadManager)com.getParam().get(0);
            if (sm.getBook().getSheet(0).getUserObject("templateisModified") != null) {
                getPageCache().put("isModified", "true");
                sm.getBook().getSheet(0).putUserObject("templateisModified", null);
            }
            TemplateSeqUtil.updateSeqArea(lastsm, sm, new SpreadEasyInvoker(getClientViewProxy(), "template_spread"));
            cacheSpreadModel(sm);
            cacheTemplateModel();
        }
    }

    private AreaRangeEntry getAreaByStratpoint(String sp) {
        // Finds the template entry with this start position, or throws.
        for (AreaRangeEntry ar : getTemplateModel().getAreaRangeEntries()) {
            if (ar.getStartPosition().equals(sp)) {
                return ar;
            }
        }
        throw new KDBizException(
            ResManager.loadKDString("找不到区域", "MultiViewTemplateProcess_64", "fi-bcm-formplugin", new Object[0]));
    }

    private void saveBopOfTemplate(long templateId) {
        // Rewrites the template's beginning-period dimension rows. For each area, every
        // change-type category is paired with every account of its row and column settings.
        // Example: 2 categories and 3 accounts give 6 rows; an area lacking either gives none.
        QFilter filter = new QFilter("model", "=", getModelId());
        filter.and("template", "=", templateId);
        DeleteServiceHelper.delete("bcm_beginperioddims", new QFilter[] {filter});
        getTemplateModel().getAreaRangeEntries().forEach(e -> {
            Set<String> changeTypes = new HashSet<>();
            Set<Long> accountIds = new HashSet<>();
            e.getRowDimEntries().forEach(r -> {
                setAreaRangeValue(changeTypes, accountIds, r);
            });

            e.getColDimEntries().forEach(c -> {
                setAreaRangeValue(changeTypes, accountIds, c);
            });

            if (!changeTypes.isEmpty() && !accountIds.isEmpty()) {
                List<DynamicObject> beginPeriodDims = new ArrayList<>();
                changeTypes.forEach(changeTyp -> accountIds.forEach(accountId -> {
                    DynamicObject beginPeriodDim = BusinessDataServiceHelper.newDynamicObject("bcm_beginperioddims");
                    beginPeriodDim.set("model", getModelId());
                    beginPeriodDim.set("template", templateId);
                    beginPeriodDim.set("changetype", changeTyp);
                    beginPeriodDim.set("account", accountId);
                    beginPeriodDims.add(beginPeriodDim);
                }));
                SaveServiceHelper.save(beginPeriodDims.toArray(new DynamicObject[] {}));

            }
        });
    }

    private void setAreaRangeValue(Set<String> changeTypes, Set<Long> accountIds, MembSettingBaseDetail cell) {
        // Account members add their ids. Change-type members add a category only when the model
        // has a change-type dimension: BOP, current-period changes or full-year changes, by member
        // number.
        String dimNum = cell.getDimension().getNumber();
        if (PresetConstant.ACCOUNT_DIM.equals(dimNum)) {
            cell.getMembers().forEach(m -> accountIds.add(m.getId()));
        } else if (PresetConstant.CHANGETYPE_DIM.equals(dimNum)) {
            cell.getMembers().forEach(m -> {
                if (MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(getModelId()))) {
                    if ("BOP".equals(m.getNumber())) {
                        changeTypes.add(CvtInfluenceConvertor.ChangeTypeSort.BOP.getValue());
                    } else if ("CPIncrease".equals(m.getNumber()) || "CPDecrease".equals(m.getNumber())
                        || "CPTraDif".equals(m.getNumber())) {
                        changeTypes.add(CvtInfluenceConvertor.ChangeTypeSort.CPCHANGES.getValue());
                    } else if ("FYIncrease".equals(m.getNumber()) || "FYDecrease".equals(m.getNumber())
                        || "FYTraDif".equals(m.getNumber())) {
                        changeTypes.add(CvtInfluenceConvertor.ChangeTypeSort.FYCHANGES.getValue());
                    }
                }
            });
        }
    }

    /**
     * 打开模板同步界面
     */
    public void syncFormulas() {
        // The sync form returns its type under bcm_sync_template.
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_sync_template");
        param.setCaption(
            ResManager.loadKDString("模板同步", "MultiViewTemplateProcess_72", "fi-bcm-formplugin", new Object[0]));
        param.setCloseCallBack(new CloseCallBack(this, "bcm_sync_template"));
        param.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(param);
    }

    public void doSyncByModel() {
        // Areas are cached only when syncing changed something.
        SpreadManager sm = getSpreadModel();
        TemplateModel tm = getTemplateModel();
        String tips = ResManager.loadKDString("数据区域前后一致，无需同步。", "TemplateVerification_4", "fi-bcm-formplugin", new Object[0]);
        if (TemplateVerification.syncAreaRangeByModel(sm, tm)) {
            cacheTemplateModel(tm);
            cacheSpreadModel(sm);
            tips = ResManager.loadKDString("按照后台模型同步模板数据区域成功。", "TemplateVerification_3", "fi-bcm-formplugin", new Object[0]);
        }
        this.getView().showTipNotification(tips);
    }

    public void doSyncFormulasBySample(String json) {
        // An empty result from the sync means there was no difference.
        SpreadManager spreadManager = getSpreadModel();
        String tips = ResManager.loadKDString("公式同步成功。", "MultiViewTemplateProcess_65", "fi-bcm-formplugin", new Object[0]);
        if (kd.bos.util.StringUtils.isEmpty(TemplateVerification.syncFormulaToSm(json, spreadManager, getTemplateModel().getName()))) {
            tips = ResManager.loadKDString("前后端公式不存在差异，不需要同步。", "MultiViewTemplateProcess_67", "fi-bcm-formplugin", new Object[0]);
        }
        this.getView().showSuccessNotification(tips);
        cacheSpreadModel(spreadManager);
    }

    public void doSyncValueAndMember(String json) {
        // The tip reports whether anything was synced; the model is cached either way.
        SpreadManager spreadManager = getSpreadModel();
        boolean b = TemplateVerification.syncValueToSm(json, spreadManager, this.getTemplateModel());
        String tips =
            b ? ResManager.loadKDString("值和维度成员组合同步成功。", "MultiViewTemplateProcess_73", "fi-bcm-formplugin", new Object[0])
                : ResManager.loadKDString("值和维度成员组合不存在差异，不需要同步。", "MultiViewTemplateProcess_66", "fi-bcm-formplugin",
                    new Object[0]);
        this.getView().showSuccessNotification(tips);
        cacheSpreadModel(spreadManager);
    }

    public String getPageDimension() {
        // Returns a JSON array with id, number and entity numbers of each page dimension; an empty
        // list is serialised as well.
        List<PageDimensionEntry> list = getTemplateModel().getPageDimensionEntries();
        List<Map<String, String>> pageDimensions = new ArrayList<>();

        // 没有页面维度
        if (kd.bos.orm.util.CollectionUtils.isEmpty(list)) {
            return JacksonUtils.toJson(pageDimensions);
        }

        list.forEach(e -> {
            Map<String, String> map = new HashMap<>();
            map.put("dim_id", String.valueOf(e.getDimension().getId()));
            map.put("dim_number", e.getDimension().get("number"));
            map.put("memberentitynumber", e.getDimension().getMemberEntityNumber());
            map.put("dataentitynumber", e.getDimension().getDataEntityNumber());
            pageDimensions.add(map);
        });
        return JacksonUtils.toJson(pageDimensions);
    }

    @Override
    public boolean isDeleteLockedSendRequest() {
        return true;
    }

  public void autoFitRows() {
    // Auto-fits all selected rows on the client.
    Map<String, Object> featureMap = new HashMap<>();
    featureMap.put(SpreadProperties.AutoFitRows.R.k(), this.getSpreadSelector()
        .getAllRows());
    SpreadClientInvoker
        .invokeAutoFitRows(getClientViewProxy(), getSpreadKey(), featureMap);
  }

  public void autoFitColumns() {
    // Auto-fits all selected columns on the client.
    Map<String, Object> featureMap = new HashMap<>();
    featureMap.put(SpreadProperties.AutoFitColumns.C.k(), this.getSpreadSelector()
        .getAllCols());
    SpreadClientInvoker.invokeAutoFitColumns(getClientViewProxy(), getSpreadKey(), featureMap);
  }

  @Override
  public void click(EventObject evt) {
    // The three locator fields open the same dimension picker with different callbacks.
    super.click(evt);
    String key = ((Control) evt.getSource()).getKey();
    switch (key) {
      case "sourcerowcolnum":
        openFormPage("bcm_template_dims", "sourcerowcolnum");
        break;
      case "tarpagenum":
        openFormPage("bcm_template_dims", "tarpagenum");
        break;
      case "tarrowcolnum":
        openFormPage("bcm_template_dims", "tarrowcolnum");
        break;
      default:
        break;
    }
  }

  @Override
  public void beforeF7Select(BeforeF7SelectEvent e) {
    super.beforeF7Select(e);
    // Only list-style F7s get the extra filter: this model, common template types.
    if (e.getSource() instanceof BasedataEdit) {
      FormShowParameter formShowParameter = e.getFormShowParameter();
      List<QFilter> qFilterList = null;
      if (formShowParameter instanceof ListShowParameter) {
        qFilterList = ((ListShowParameter) formShowParameter).getListFilterParameter()
            .getQFilters();
      } else {
        return;
      }
      qFilterList.add(new QFilter("model.id", "=", Long.valueOf(getModelId()))
          .and("templatetype", "in", TemplateTypeEnum.getCommonTemplateType()));
    }
  }

  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    super.propertyChanged(e);

    // Only the first change of the set is read; unchanged values are ignored.
    Object value = e.getChangeSet()[0].getNewValue();
    Object old = e.getChangeSet()[0].getOldValue();
    if (ObjectUtils.equals(value, old)) {
      return;
    }
    String key = e.getProperty().getName();

    switch (key) {
      // Source type 1 shows the combination field, type 2 the cell index; the hidden one is
      // cleared.
      case "sourcetype":
        if ("1".equals(value)) {
          hideText("sourceindex");
          showText(true, "sourcerowcolnum");
        } else if ("2".equals(value)) {
          hideText("sourcerowcolnum");
          showText(true, "sourceindex");
        }
        break;
      // The target type switches which locator of the current row is editable and clears the
      // other.
      case "tartype":
        int currentRowIndex = getModel().getEntryCurrentRowIndex("entryentity");
        if ("1".equals(value)) {
          enableText("tarindex", currentRowIndex, false);
          getModel().setValue("tarindex", null, currentRowIndex);
          enableText("tarrowcolnum", currentRowIndex, true);
        } else if ("2".equals(value)) {
          enableText("tarrowcolnum", currentRowIndex, false);
          getModel().setValue("tarrowcolnum", null, currentRowIndex);
          enableText("tarindex", currentRowIndex, true);
        }
        break;
      // A new source locator reloads the link entries.
      case "sourcerowcolnum":
      case "sourceindex":
        buildEntry();
        break;
      // A new target template clears the row's locators, loads its version and shows a locked
      // preview. Templates not stored by dimension cannot use a row/column target.
      case "tartemplate":
        int index = getModel().getEntryCurrentRowIndex("entryentity");
        Object newValue = e.getChangeSet()[0].getNewValue();
        IDataModel model = getModel();
        String spreadJson = "";
        BigDecimal version = null;
        boolean isSaveByDim = true;
        long id = 0;
        if (newValue instanceof DynamicObject) {
          id = ((DynamicObject) newValue).getLong("id");
          TemplateModel templateModel = TemplateServiceHelper.getTemplateModelById(id);
          spreadJson = templateModel.getSpreadJson();
          if (StringUtil.isEmptyString(spreadJson)) {
            spreadJson = templateModel.getRptSpreadJson();
          }
          version = templateModel.getVersionNumber();
          isSaveByDim = templateModel.isSaveByDim();
        }
        model.setValue("version", version, index);
        model.setValue("tarcoordinate", null, index);
        model.setValue("tararea", null, index);
        model.setValue("tarpage", null, index);
        model.setValue("tarpagenum", null, index);
        model.setValue("tarrowcolnum", null, index);
        model.setValue("tarindex", null, index);
        model.setValue("source", null, index);
        if (!isSaveByDim) {
          getView().setEnable(false, "tarrowcolnum");
          model.setValue("tarrowcol", "", index);
        }
        if (StringUtil.isEmptyString(spreadJson)) {
          SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), "tar_spreadap", MultiDimQAStyleService.getInitSpreadJson(0, 0));
        } else {
          SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), "tar_spreadap", spreadJson);
          DynamicObject templateDy = QueryServiceHelper.queryOne("bcm_templateentity", "data", new QFilter[] {new QFilter("id", "=", id)});
          SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(templateDy.getString("data"));
          Sheet sheet = spreadManager.getBook().getSheet(0);

          new SpreadEasyInvoker(getClientViewProxy(), "tar_spreadap").lockCell(0, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount());
        }
        break;
      default:
        break;
    }
  }

  private void showText(boolean status, String tartype) {
    getView().setVisible(status, tartype);
  }

  private void hideText(String key) {
    getView().setVisible(false, key);
    getModel().setValue(key, null);
  }

  private void enableText(String key, int index, boolean status) {
    getView().setEnable(status, index, key);
  }

  private void buildEntry() {
    // Rebuilds the target rows for the current source locator.
    IDataModel model = getModel();
    model.deleteEntryData("entryentity");
    Long modelId = getModelId();
    QFilter qf = new QFilter("model", "=", modelId);
    qf.and(new QFilter("template", "=", getTemplateModel().getId()));
    if ("1".equals(model.getValue("sourcetype"))) {
      qf.and(new QFilter("position", "=", model.getValue("sourcerowcolnum")));
    } else if ("2".equals(model.getValue("sourcetype"))) {
      qf.and(new QFilter("position", "=", model.getValue("sourceindex")));
    }
    DynamicObject source =
        BusinessDataServiceHelper.loadSingle("bcm_templatesource", "id,note",
            qf.toArray());
    // No stored source gives one blank row and an empty preview.
    if (source == null) {
      model.batchCreateNewEntryRow("entryentity", 1);
      model.setValue("sourceid", null);
      model.setValue("note", null);
      SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), "tar_spreadap", MultiDimQAStyleService.getInitSpreadJson(0, 0));
      return;
    }
    model.setValue("sourceid", source.getLong("id"));
    model.setValue("note", source.getLocaleString("note")
        .getLocaleValue());
    DynamicObjectCollection tars = QueryServiceHelper.query("bcm_templatetarget", "coordinate,area,pageinfo,position,type,template,source", new QFilter[] {
        new QFilter("source", "=", source.getLong("id"))});
    if (CollectionUtil.isEmpty(tars)) {
      model.batchCreateNewEntryRow("entryentity", 1);
      return;
    }
    // One entry row per stored target; targets without a template keep only their type.
    int size = tars.size();
    int[] rows = model.batchCreateNewEntryRow("entryentity", size);
    for (int i = 0; i < size; i++) {
      int rowNum = rows[i];
      DynamicObject tar = tars.get(i);
      model.setValue("tartype", tar.getString("type"), rowNum);
      long templateId = tar.getLong("template");
      if (templateId == 0)
        continue;
      model.setValue("tartemplate", Long.valueOf(templateId), rowNum);
      model.setValue("tarcoordinate", tar.getString("coordinate"), rowNum);
      model.setValue("tararea", tar.getString("area"), rowNum);
      model.setValue("tarpagenum", tar.getString("pageinfo"), rowNum);
      if ("1".equals(tar.getString("type"))) {
        model.setValue("tarrowcolnum", tar.getString("position"), rowNum);
      } else {
        model.setValue("tarindex", tar.getString("position"), rowNum);
      }
      model.setValue("version", TemplateServiceHelper.getTemplateModelById(Long.valueOf(templateId)).getVersionNumber(), rowNum);
    }
  }

  @Override
  public void doubleClickLockedCell(int row, int col) {
    // Only link mode reacts. A double click fills the target row when the target preview was last
    // clicked, and the source fields otherwise.
    super.doubleClickLockedCell(row, col);
    if (isRedirectSetting()) {
      String xy = ExcelUtils.xy2Pos(col, row);
      IDataModel model = getModel();
      TemplateModel templateModel = getTemplateModel();
      if (CLICK_SPREAD_KEY.equals("tar_spreadap")) {
        int index = getModel().getEntryCurrentRowIndex("entryentity");
        Object value = getModel().getValue("tartemplate", index);
        if (!(value instanceof DynamicObject)) {
          return;
        }
        long id = ((DynamicObject) value).getLong("id");
        templateModel = TemplateServiceHelper.getTemplateModelById(id);
        // 模板非按维度维护时按普通单元格处理
        boolean isSaveByDim = templateModel.isSaveByDim();
        // A non-dimension target is linked as a plain cell.
        if (!isSaveByDim) {
          model.setValue("tartype", "2", index);
          model.setValue("tarindex", xy, index);
          return;
        }
        DynamicObject templateDy = QueryServiceHelper.queryOne("bcm_templateentity", "data", new QFilter[] {new QFilter("id", "=", id)});
        SpreadManager spreadModel = JsonSerializerUtil.toSpreadManager(templateDy.getString("data"));
        // A cell outside every area of the target is a plain cell.
        PositionInfo positionInfo = TemplateUtil.getOverlapPosition(row, col, spreadModel);
        // 不在区域内，按普通单元格处理
        if (positionInfo == null) {
          model.setValue("tartype", "2", index);
          model.setValue("tarindex", xy, index);
          return;
        }
        String originalAreaRange = positionInfo.getOriginalAreaRange();
        Pair<String, String> cellNameAndNum =
            getCellNameAndNum(positionInfo, templateModel, spreadModel, row, col);
        // 取不到维度成员就当成普通单元格
        if (cellNameAndNum == null) {
          model.setValue("tartype", "2");
          model.setValue("tarindex", xy, index);
          return;
        }
        model.setValue("tarrowcol", cellNameAndNum.p1, index);
        model.setValue("tarrowcolnum", cellNameAndNum.p2, index);
        model.setValue("tartype", "1", index);
        model.setValue("tarcoordinate", xy, index);
        model.setValue("tararea", originalAreaRange, index);
      } else {
        // For the source, a cell outside areas, or one already used as a source, is treated as a
        // plain cell.
        SpreadManager spreadModel = getSpreadModel();
        model.setValue("coordinate", xy);
        PositionInfo positionInfo = TemplateUtil.getOverlapPosition(row, col, spreadModel);
        // 如果位置中已存在来源，则转为普通单元格数据源配置
        Long modelId = getModelId();
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and(new QFilter("template", "=", getTemplateModel().getId()));
        qf.and(new QFilter("position", "=", xy));
        // 视同普通单元格
        if (positionInfo == null ||
            QueryServiceHelper.exists("bcm_templatesource", qf.toArray())) {
          model.setValue("sourcetype", "2"); // 视同普通单元格
          model.setValue("sourceindex", xy);
          model.setValue("sourcerowcol", "");
          model.setValue("sourcerowcolnum", "");
          return;
        }
        String originalAreaRange = positionInfo.getOriginalAreaRange();
        model.setValue("area", originalAreaRange);
        Pair<String, String> cellNameAndNum =
            getCellNameAndNum(positionInfo, templateModel, spreadModel, row, col);
        // 取不到维度成员就当成普通单元格
        if (cellNameAndNum == null) {
          model.setValue("sourcetype", "2"); // 视同普通单元格
          model.setValue("sourceindex", xy);
          model.setValue("sourcerowcol", "");
          model.setValue("sourcerowcolnum", "");
          return;
        }
        model.setValue("sourcerowcol", cellNameAndNum.p1);
        model.setValue("sourcerowcolnum", cellNameAndNum.p2);
        model.setValue("sourcetype", "1");
      }
    }
  }

  private Pair<String, String> getCellNameAndNum(PositionInfo positionInfo,
      TemplateModel templateModel, SpreadManager spreadModel, int row, int col) {
    // Builds display text and stored number from the cell's dimension members. Extension areas and
    // a missing position give two empty strings.
    List<DimMember> dimMembers = new ArrayList<>(16);
    Set<String> rowColDim = new HashSet<>(16);

    if (positionInfo != null && positionInfo.getExtendInfo() == null) {

      if (positionInfo.isFloatPosition()) {
        AreaRangeEntry areaRange = null;
        for (AreaRangeEntry e : templateModel.getAreaRangeEntries()) {
          if (ExcelUtils.isOverlap(e.getAreaRange(), positionInfo.getAreaRange())) {
            areaRange = e;
          }
        }
        if (areaRange == null) {
          return null;
        }
        areaRange.getRowDimEntries()
            .forEach(
                rowDimensionEntry -> rowColDim.add(rowDimensionEntry.getDimension().getNumber()));
        areaRange.getColDimEntries()
            .forEach(
                colDimensionEntry -> rowColDim.add(colDimensionEntry.getDimension().getNumber()));

      }

      // A cell without members returns null, and the caller treats it as a plain cell.
      Pair<List<DimMember>, List<DynaMembScopeInfo>> pair =
          new TemplateEntryFormulaCheck(templateModel, spreadModel).getCellDimMember(row, col,
              positionInfo, false);
      if (pair.p1 == null || pair.p1.isEmpty()) {

        return null;
      }
      dimMembers = pair.p1;
    }

    StringBuilder showName = new StringBuilder();
    StringBuilder saveNumber = new StringBuilder();
    // Short dimension numbers are shown where known.
    Map<String, String> dimensionShortNumber2NumberMap =
        MemberReader.getDimensionShortNumber2NumberMap(
            MemberReader.findModelNumberById(getModelId()));
    Map<String, String> number2shortNum =
        dimensionShortNumber2NumberMap.entrySet().stream()
            .collect(Collectors.toMap(e -> e.getValue(), e -> e.getKey()));

    // Sorting by dimension number makes the same combination always give the same text.
    dimMembers =
        dimMembers.stream()
            .sorted(Comparator.comparing(e -> e.getDimension().getNumber()))
            .collect(Collectors.toList());
    for (DimMember dimMember : dimMembers) {
      String dimNum = dimMember.getDimension().getNumber();
      String showDim =
          number2shortNum.getOrDefault(dimNum, dimNum);
      String name = dimMember.getName();
      TemplateUtils.appendShowName(showName, name, showDim);
      TemplateUtils.appendShowNum(saveNumber, showDim, dimMember.getNumber());
    }

    // Both texts drop their last character.
    if (showName.length() > 0) {
      showName.deleteCharAt(showName.length() - 1);
      saveNumber.deleteCharAt(saveNumber.length() - 1);
    }
    return Pair.onePair(showName.toString(), saveNumber.toString());
  }

  /**
   * 判断是否在设置关联对象
   * 
   * @return 页面缓存中标记为 true 时返回 true
   */
  public boolean isRedirectSetting() {
    // True only when the cached flag parses as true.
    String isRedirect = getPageCache().get("isRedirectSetting");
    return isRedirect != null ? Boolean.parseBoolean(isRedirect) : false;
  }

  /**
   * 在页面缓存中标记正在设置关联，双击单元格时据此触发关联设置。
   */
  public void setRedirectSetting() {
    getPageCache().put("isRedirectSetting", "true");
  }

  /**
   * 清除页面缓存中正在设置关联的标记.
   */
  public void closeRedirectSetting() {
    getPageCache().remove("isRedirectSetting");
  }
}
