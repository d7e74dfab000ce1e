/*
 * Drives the consolidated report processing page: it opens and refreshes the spreadsheet report,
 * sets which toolbar buttons show, and dispatches toolbar clicks and closed-form callbacks. Data
 * is saved through the client's spread JSON or, in quick-adjust (cwp) mode, through a
 * TableChangeTracker serialised in the page cache. Float areas page their rows through a separate
 * paging form that swaps a ResultPageManager with this page via sendMsg and dealMsg. An edit mutex
 * keyed by an MD5 of the report's coordinates is requested on refresh and released on tab close or
 * page release. Page-cache and ThreadCache flags carry state between calls, so call order matters.
 */
package kd.fi.bcm.formplugin.report.csl;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.util.FormShowParameterUtil;
import kd.fi.bcm.business.permission.perm.PermPackageList;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.AssoStorageMemUtil;
import kd.fi.bcm.business.util.BcmDLockUtil;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.rule.ExecBizRuleActionEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.CHKMultiTabReportProcessPlugin;
import kd.fi.bcm.formplugin.report.IReportConstant;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatLogicImpl;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatUtil;
import kd.fi.bcm.formplugin.report.floatreport.PageService;
import kd.fi.bcm.formplugin.report.floatreport.ResultPage;
import kd.fi.bcm.formplugin.report.floatreport.ResultPageManager;
import kd.fi.bcm.formplugin.report.model.ITableChangeTrackerSupplier;
import kd.fi.bcm.formplugin.report.model.TableChangeTracker;
import kd.fi.bcm.formplugin.report.style.ReportStyleHandle;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.sdk.annotation.SdkDeprecated;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.util.MyTemplateUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.IsConInputTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.report.WorkBenchButtonEnum;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.licence.BcmLicenceControl;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.report.multi.ReportModelTypeEnum;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.workBench.CheckBeforeItemClickService;
import kd.fi.bcm.formplugin.report.workBench.WorkBenchContext;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.datacollect.SpecialCalLogic;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.SetCellStyleMethod;
import com.alibaba.fastjson.JSONObject;
import java.util.TreeMap;
import kd.bos.form.CloseCallBack;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ItemClickEvent;
import kd.fi.bcm.business.epm.EPMUtils;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.verify.VerifyResult;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.formplugin.report.AbstractMultiReportPlugin;
import kd.fi.bcm.formplugin.report.helper.ReportAnalysisHelper;
import kd.fi.bcm.formplugin.report.model.CellChange;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.IDimension;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.report.extreport.ExtReportModelHandle;
import kd.fi.bcm.formplugin.report.extreport.ExtReportViewHandle;
import kd.fi.bcm.formplugin.report.formula.ReportFormulaUtil;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.report.style.EXTReportStyleHandle;
import kd.fi.bcm.spread.domain.view.builder.ReportDataRefleshService;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.dao.ExtDataHandleService;
import com.google.common.collect.Sets;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.computing.BizRuleExecStarter;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.db.DataSetUtil;
import kd.fi.bcm.common.enums.DataSourceEnum;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecMethodEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.formplugin.report.reportversion.ReportVersionDataHandle;
import kd.fi.bcm.spread.util.DynamicUtils;
import java.util.Collection;
import kd.bos.form.OpenStyle;
import kd.bos.form.StyleCss;
import kd.bos.list.ListShowParameter;
import kd.fi.bcm.business.dimension.datalock.LockScopeServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.util.TemplateUtils;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.fi.bcm.business.convert.util.ConvertStatusHelper;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.business.extdata.ExtDataUtil;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.metrics.BcmBizMetricsServiceHelper;
import kd.fi.bcm.common.metrics.BcmMetricsEnum;
import kd.fi.bcm.formplugin.report.style.adjust.CMHKReportService;
import kd.fi.bcm.formplugin.report.style.adjust.FloatDataProvider;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.FloatDimInfo;
import kd.fi.bcm.spread.model.IDimMember;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.parser.Feature;
import java.util.Base64;
import java.util.Date;
import kd.bos.form.control.events.TabSelectEvent;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.BCMStringUtil;
import kd.fi.bcm.formplugin.template.util.SpreadDataModelUtil;
import kd.fi.bcm.spread.common.util.ReportSpecialVariableUtil;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.model.dao.MDDataHandleService;
import kd.fi.bcm.spread.model.dao.Tuple;
import kd.fi.bcm.spread.util.GZIPUtils;
import kd.bos.form.spread.Spread;
import kd.bos.form.spread.event.SpreadEvent;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertSchemeServiceHelper;
import kd.fi.bcm.business.script.run.RunScriptBuilder;
import kd.fi.bcm.business.serviceHelper.dc.DCQueryHelper;
import kd.fi.bcm.business.util.CurrencyTool;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.util.OlapCommandUtil;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.bcm.business.integrationnew.service.IntegrateDispatcher2;
import kd.fi.bcm.common.enums.report.ExtMergeEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.formplugin.intergration.util.ISSchemeDataCollectHelper;
import kd.fi.bcm.formplugin.report.export.util.ReportExportControllerUtil;
import kd.fi.bcm.formplugin.report.export.util.ReportExportParam;
import kd.fi.bcm.formplugin.report.export.util.ReportExportResult;
import kd.fi.bcm.formplugin.template.language.SpreadLanguageService;
import kd.bos.context.RequestContext;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.bos.orm.ORM;
import kd.fi.bcm.business.template.model.MembProperty;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimPropEntry;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.formplugin.report.model.SelectCell;
import kd.fi.bcm.spread.model.StatusBarModel;
import com.google.common.collect.HashBasedTable;
import kd.fi.bcm.business.dimension.enumvalue.EnumItemServiceHelper;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.business.extdata.ExtFieldMappedService;
import java.sql.Timestamp;
import java.text.ParseException;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.common.enums.RowColExcuteEnum;
import kd.fi.bcm.formplugin.report.floatreport.HideLogicImpl;
import kd.fi.bcm.formplugin.report.merge.thread.MergeSumThread;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.util.AnalysisMemberUtil;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.fi.bcm.spread.model.DimMember;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.fi.bcm.business.permission.perm.PermCacheKey;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.reportenum.ReportAreaEnum;
import kd.fi.bcm.formplugin.report.floatreport.ConFilterHelper;
import kd.fi.bcm.spread.domain.RCFilterDimDomian;


@SdkDeprecated
public class CslReportProcessPlugin extends CHKMultiTabReportProcessPlugin implements MainPage, IReportConstant, ITableChangeTrackerSupplier {

	private static final String TXT = "txt";
	private static final String NUMBER = "number";
	private static final String NUMBER_UNLEAF = "number_unleaf";
	private static final String READYTOSELECT = "readytoselect";
	private static final String BTN_SCHEMECOLLECT = "btn_schemecollect";
	private static final String BTN_COLLECT = "btn_collect";
	private static final String ISHIDEFLOATTEXT = "isHideText";
	private static final String ISHIDEFLOATNULLORZERO = "isHideNullOrZero";
	/**
	 * System currency members that dealCurrencyByProcess replaces with the organisation's real
	 * currency through TransMemberUtil; any other currency number in the map is left exactly as it
	 * is.
	 */
	private static final List<String> SYSCURRENCY = Arrays.asList("PC", "EC", "DC");
	/**
	 * Process members tableAdjust accepts. It is checked against the page or viewpoint process
	 * and, when process sits on rows or columns, against every selected cell's own process in
	 * yearAndPeriodAndProcessCheck.
	 */
	private static final List<String> CAN_ADJUST_PROCESS = Arrays.asList("EIRpt", "ERpt", "IRpt", "Rpt");
	/**
	 * Wider list used by quickReportAdjust: besides the four report processes it admits ERAdj and
	 * RAdj, which quickReportAdjust then switches to ERpt or Rpt before the quick-adjust mode
	 * starts.
	 */
	private static final List<String> CAN_TABLEADJUST_PROCESS = Arrays.asList("EIRpt", "ERpt", "IRpt", "Rpt", "ERAdj", "RAdj");
	/**
	 * ChangeType members for which tableAdjust refuses the whole operation when the page or
	 * viewpoint holds one of them; cell-level change types are not checked against this list.
	 */
	private static final List<String> CANNOT_ADJUST_CHANGETYPE = Collections.singletonList("BFLY");
	private static final String DIMMEM_NUM2NAME = "dimMemNum2Name";
	private static final String EXTROWPKID = "extrowpkid";
	private static final String EXT_MODEL_NUMBER = "extModelNumber";
	private static final String EXT_GROUPR = "extGroupr";
	private static final String SELECT_COLS = "selects";
	private static final String FLOATPAGESIZE = "floatpagesize";
	private static final String FLOAT_DIM_NUMS = "floatDimNums";
	private static final String EXTCOLS = "extcols";
	private static final String PARENT_ORG_NUM = "parentOrgNum";
	/**
	 * ThreadCache key holding how many page members quickReportAdjust is about to switch, from 0
	 * to 2. refreshReport removes it and skips that refresh when the count is 2 in quick-adjust
	 * mode, so two member switches in one request reload the report once.
	 */
	private static final String CHANGETIMES="changetimes";
	/**
	 * Change tracker for quick-adjust mode. getTableChangeTracker fills it on first use from the
	 * page cache entry tablechangetracker or with a new instance; later calls on the same plugin
	 * instance return this object without reading the cache again.
	 */
	protected TableChangeTracker tk;

	private static final String TABKEY_LASTSELECTED = "tabkey_lastselected";
	// 用于标记本次页签切换是否需要触发TabSelectListener
	private static final String FIRE_TAB_SELECT_LISTENER = "isNotFireTabSelectListener";

	/**
	 * Page-cache value of this key is set to true by requestMutex when the mutex could not be
	 * obtained; releaseOldMutexLock and releaseAllMutex release nothing while it is present.
	 */
	private static final String PAGECACHE_LOCKED = "pageCache_locked";
	/**
	 * Suffix of the main-view page-cache key that records which mutex key this page holds; the
	 * full key is page id, then template or organisation number, then this suffix.
	 */
	private static final String PAGECACHE_OLD_MUTEX_KEY = "pageCache_oldMutexKey";

	/**
	 * Every toolbar key initBtnState hides first; it then shows either the rpt list (plain report
	 * mode) or the cs list (consolidation or CSTE mode), so a key in neither list stays hidden.
	 */
	private static final String[] all = { "btn_mergesum", "btn_mergeext", "btn_datacollect_merge", "btn_save",
			"btn_complete", "btn_weaving", "btn_commit", "btn_back", "btn_batchoprt", "btn_check", "btn_datacollect",
			"btn_selectdynaitem", "btn_postil", "btn_dataunit", "query_export", "btn_more_normal", "btn_calculate",
			"btn_modify", "btn_offset", "btn_refresh", "btn_more" };
	/**
	 * Buttons shown in plain report mode; unlike cs it has btn_datacollect and btn_more_normal but
	 * no btn_mergeext, btn_offset or btn_more.
	 */
	private static final String[] rpt = { "btn_mergesum", "btn_save", "btn_complete", "btn_weaving", "btn_commit",
			"btn_back", "btn_check", "btn_datacollect", "btn_selectdynaitem", "btn_postil", "btn_dataunit",
			"btn_more_normal", "btn_refresh", "btn_viewversioindata" };
	/**
	 * Buttons shown when isCsl or isCSTE is true; btn_mergeext and btn_offset appear only through
	 * this list, though configControl hides btn_offset again afterwards.
	 */
	private static final String[] cs = { "btn_mergesum", "btn_mergeext", "btn_save", "btn_offset", "btn_refresh",
			"btn_more", "btn_complete", "btn_weaving", "btn_commit", "btn_back", "btn_check", "btn_selectdynaitem",
			"btn_postil", "btn_dataunit", "btn_viewversioindata" };

	/**
	 * Organisation permission package, deserialised once from the page cache by getCachePermMap
	 * and then reused by this instance.
	 */
	private PermPackageList permMap;

	/**
	 * Permission checks use the view's entity id with _cste or _query appended when the
	 * processtype custom parameter has that value; any other value, or none, keeps the plain id.
	 * Example: entity bcm_cslreportprocess opened with processtype query checks against
	 * bcm_cslreportprocess_query.
	 */
	@Override
	public String getPermEntityId() {
		Object type = this.getView().getFormShowParameter().getCustomParam("processtype");
		String entityId = this.getView().getEntityId();
		if (type != null) {
			if ("cste".equals(type.toString())) {
				entityId += "_" + "cste";
			} else if ("query".equals(type.toString())) {
				entityId += "_" + "query";
			}
		}
		return entityId;
	}

	/**
	 * Consolidation mode needs processtype rpt and an entity that is not a leaf node, so a page
	 * without processtype, or one opened on a leaf organisation, is never treated as consolidation
	 * here.
	 */
	@Override
	protected boolean isCsl() {
		Object type = this.getView().getFormShowParameter().getCustomParam("processtype");
		if (type != null) {
			return "rpt".equals(type.toString()) && !isLeafNodeOfEntity();
		}
		return false;
	}

	@Override
	protected void invokeUpdateFormula(NotifyEvent e) {
		Cell cell = (Cell) e.getSource();
		// When the model does not allow entry formulas, a formula typed into a multidimensional
		// data cell is refused: a tip is shown, the cell's stored formula is written back to the
		// client and the event is cancelled. The parent method is called afterwards in every case,
		// cancelled or not.
		if (!ConfigServiceHelper.getBoolParam(getModelId(), "isSupportEntryFormula")) {
			if (cell.isMdDataDomain() && e.getParam() != null) {
				getView().showTipNotification(
						ResManager.loadKDString("数据区域不支持录入公式。", "CslReportProcessPlugin_304", "fi-bcm-formplugin"));// 恢复原有公式
				SpreadClientInvoker.invokeSetFormulaMethod(getClientViewProxy(), "report",
						Collections.singletonList(
								SpreadEasyInvoker.packedFormulaCellMap(cell.getRow(), cell.getCol(), cell.getFormula())));
				e.setCancel(true);
			}
		}
		super.invokeUpdateFormula(e);
	}

	/**
	 * Returns true unconditionally for this page, overriding whatever the parent decides.
	 */
	@Override
	public boolean isDeleteLockedSendRequest() {
		return true;
	}

	/**
	 * Reloads the report and then repairs client-side state that the parent reload does not
	 * restore: buttons, save state, empty float rows and columns, sequence column, front-end
	 * formulas, optional sheet trimming and intercompany colours.
	 */
	@Override
	protected void refreshReport() {
		// The dataset cache is kept only when the refresh directly follows a save in the same
		// request (save2refresh, set by actionSaveSpreadJson) and no calExtVFormula entry is
		// cached; in every other case the cursors are closed so the reload reads fresh data.
		if (!ThreadCache.exists("save2refresh") || getPageCache().get("calExtVFormula") != null) {
			closeDataSetCache();
		}
		// Drops the marker controlSpreadStyleMethod sets when it locked the whole sheet, so the
		// next style pass decides again from the current sheet size.
		getPageCache().remove("lockReportCellSize");
		// quickReportAdjust may switch both process and audit trail, and each switch triggers a
		// refresh. With a stored count of 2 in quick-adjust mode, the first refresh removes the
		// count and returns; the second finds no count and runs, so the report loads once.
		Object times = ThreadCache.get(CHANGETIMES);
		if (times instanceof Integer && isWithCwp()) {
			Integer changeTimes = (Integer) times;
			if (changeTimes.intValue() == 2) {
				ThreadCache.remove(CHANGETIMES);
				return;
			}
		}
		// Pages opened with the openway parameter (recorded in afterCreateNewData) cap the float
		// page size at 1000 for this thread before the parent loads data.
		if (getPageCache().get("openway") != null) {
			AutoFloatLogicImpl.setThreadPageSizeSetting(getModelId(), 1000);
		}
		super.refreshReport();

		// These steps must follow super.refreshReport because they act on the freshly loaded
		// spread model: the server clears rows and columns left without data, then the client
		// sequence column is rebuilt and front-end formulas are written back into the model.
		initBtnState();
		setSaveBtnEnabe();
		AutoFloatLogicImpl.clearNoDataRC(getSpreadModel(), this);
		AutoFloatUtil.reGenerateSeqCol(getSpreadModel(), new SpreadEasyInvoker(getClientViewProxy(), "report"));
		updateFrontFormulaToData();

		if(ConfigServiceHelper.getBoolParam(getModelId(), "isCutTable")) {
			//目标行数 = 表最大行数 + 10
			int maxRowCount = getEffectiveSheet().getMaxRowCount() + 10;
			//目标列数 = 表最大列数 + 5
			int maxColumnCount = getEffectiveSheet().getMaxColumnCount() + 5;
			//清除后续无数据的行列
			SpreadEasyInvoker easyInvoker = new SpreadEasyInvoker(getClientViewProxy(), "report");
			// Example: a model of 40 rows and 8 columns passes 13 as the first column and 50 as
			// the first row; the meaning of the second arguments, 52 and 2000, is defined by
			// SpreadEasyInvoker.
			easyInvoker.batchDelCol(maxColumnCount, 52);
			easyInvoker.batchDelRow(maxRowCount, 2000);
		}

		// The sync marker is removed only after the whole refresh, then intercompany member
		// background colours are applied again because the reload repaints the cells.
		getPageCache().remove("syncSpreadJsData2SpreadModel");
		setICMemeberBackgroundColor();

	}

	/**
	 * Parent close handling runs first; the dataset cursors cached for this page are closed
	 * afterwards even when the parent does not cancel.
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		closeDataSetCache();
	}

	/**
	 * A save confirmation is asked for unless the current request has put TipSaveConfirm into
	 * ThreadCache.
	 */
	@Override
	public boolean isTipSaveConfirm() {
		return !ThreadCache.exists("TipSaveConfirm");
	}

	/**
	 * Initialises a new report page inside a try block; any failure is rethrown as a
	 * KDBizException built from the first cause's message, and the close button is only configured
	 * when initialisation succeeded.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		try {
			if (getView().getFormShowParameter().getCustomParam("openway") != null) {
				AutoFloatLogicImpl.setThreadPageSizeSetting(getModelId(), 1000);
				// Recorded so that later refreshes in other requests still apply the 1000-row
				// float page size.
				getPageCache().put("openway", "1");
			}
			getView().setVisible(false, "toolbarap1");
			// Takes the open-report lock for this page before the parent loads the report;
			// propertyChanged and reportTabSelected take and release the same lock around their
			// own reloads.
			BcmDLockUtil.lockOpenReport(getView().getPageId());
			super.afterCreateNewData(e);
			// Stores the float page size in the page cache so later requests read it from there
			// instead of the model setting.
			this.getOrCacheFloatPageSizeByPageCache();
			String parentFormId = this.getView().getFormShowParameter().getParentFormId();
			if (ConfigServiceHelper.isHwApp() || "bcm_unrefreshreport".equalsIgnoreCase(parentFormId)) {
				// 隐藏报表页签
				this.setReportViewVisible(false, "reporttab");
			}
			this.initBtn4Csl();
		} catch (Exception ex) {
			throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(ex, 30));
		}
		// The close button is hidden only when the page was opened from the guide page.
		this.getView().setVisible(!GuidePageUtils.isFromGuide(this.getView()), "btn_close");
	}

	/**
	 * Shows or updates the floating paging panel for the selected float area. A page size of -1
	 * means paging is off and nothing happens. The panel is opened only when a base point is
	 * selected, the cached ResultPageManager has entries and the area holds more results than one
	 * page; if the panel is already open it is just told the new area.
	 */
	@Override
	public void handlePagingFloat(ResultPage areaPageResult) {
		int pageSize = AutoFloatLogicImpl.getPageSizeSetting(getModelId());
		if (pageSize == -1) {
			return;
		}

		// The paging form's page id is unique per main page and report tab, so each tab gets its
		// own panel and getView finds it again later.
		String pageId = PageService.getUniqueKey(getView().getPageId(), "bcm_report_paging",
				getCurrentReportTabInfo().getTabKey());
		getPageIdAndCache(getPageCache(), "bcm_report_paging", true, pageId);
		BasePointInfo basePos = getCurSelBasePointInfo();
		if (getView().getView(pageId) == null) {
			if (basePos == null) {
				return;
			}
			ResultPageManager resultPageManager = ResultPageManager.getResultPageManager(getPageCache());
			if (resultPageManager == null || resultPageManager.size() < 1) {
				return;
			}
			resultPageManager.setCurrentBPos(basePos);
			// Example: with a page size of 1000, an area holding 800 results returns here without
			// a panel, while 1200 results opens it.
			if (resultPageManager.getCurrentBPosResultSize() <= pageSize) {
				return;//数据没溢出来，不需要弹出分页
			}
			FormShowParameter formShowParameter = FormShowParameterUtil
					.getFormShowParameter("bcm_report_paging", ShowType.Floating, null, null, getView().getPageId(), null);
			// Base point and manager are serialised into custom parameters because the paging form
			// is a separate page that cannot read this page's objects.
			formShowParameter.setCustomParam("currentArea", ObjectSerialUtil.toByteSerialized(basePos));
			formShowParameter.setCustomParam("resultPageManager", ObjectSerialUtil.toByteSerialized(resultPageManager));
			formShowParameter.setPageId(pageId);
			formShowParameter.setParentPageId(getView().getPageId());
			formShowParameter.getOpenStyle().setFloatingDirection(FloatingDirection.TopRight);
			getView().showForm(formShowParameter);
		} else {
			this.sendCurPageManagerToPageView(basePos, -1);
		}
	}

	/**
	 * Returns the base point of the float area containing the selection's top-left cell, or null
	 * when there is no selector or that cell lies outside every area. A new Cell carrying only row
	 * and column serves as the lookup key.
	 */
	public BasePointInfo getCurSelBasePointInfo() {
		SpreadSelector selector = getSpreadSelector(false);
		if (selector == null) {
			return null;
		}
		PositionInfo curPos = getSpreadModel().getInAreaPositionByRow(selector.getStartRow(), selector.getStartCol());
		if (curPos == null) {
			return null;
		}
		// Only row and column matter to getBasePoint here, so no sheet cell is fetched.
		Cell cell = new Cell();
		cell.setRowAndCol(selector.getStartRow(), selector.getStartCol());

		return curPos.getBasePoint(cell);
	}

	/**
	 * Same lookup as getCurSelBasePointInfo but returns the area itself; null when nothing is
	 * selected or the selection is outside every area.
	 */
	public PositionInfo getCurPointInfo() {
		SpreadSelector selector = getSpreadSelector(false);
		if (selector == null) {
			return null;
		}
		PositionInfo curPos = getSpreadModel().getInAreaPositionByRow(selector.getStartRow(), selector.getStartCol());
		if (curPos == null) {
			return null;
		}

		return curPos;
	}

	/**
	 * Sends updateAreaByMainView to the paging form. Without a base point both payload values are
	 * null so the panel can clear; otherwise the cached manager is first pointed at the base
	 * point. The method assumes a manager exists in the page cache when a base point is given.
	 */
	private void sendCurPageManagerToPageView(BasePointInfo basePos, int lastCurIdx) {
		if (basePos == null) {
			CommandParam com = new CommandParam(getEntityNumber(), "bcm_report_paging", "updateAreaByMainView", null,
					null);
			sendMsg(getView(), com);
			return;
		}
		ResultPageManager resultPageManager = ResultPageManager.getResultPageManager(getPageCache());
		resultPageManager.setCurrentBPos(basePos);
		CommandParam com = new CommandParam(getEntityNumber(), "bcm_report_paging", "updateAreaByMainView", basePos,
				resultPageManager);
		sendMsg(getView(), com);
	}

	/**
	 * Handles commands from other pages after the parent: refreshPageResult comes from the paging
	 * panel, and loadReport is acted on only when its first parameter equals this page's id.
	 */
	@Override
	public void dealMsg(CommandParam com) {
		super.dealMsg(com);
		switch (com.getOperation()) {
		case "refreshPageResult": {
			refreshPageResult(com);
			break;
		}
		case "loadReport": {
			// With unsaved changes the user is asked to save first, and the answer returns through
			// the change_confirm_refresh callback; otherwise the report opens without the initial
			// refresh.
			if (getView().getPageId().equals(com.getParam().get(0))) {
				if (isModified()) {
					showConfirm(ResManager.loadKDString("数据已经发生变化,是否保存当前报表？", "AbstractMultiReportPlugin_82",
							"fi-bcm-formplugin"), "change_confirm_refresh");
				} else {
					this.unRereshReport();
				}
			}
			break;
		}
		default: {
			break;
		}
		}
	}

	/**
	 * 报表不刷新打开
	 */
	public void unRereshReport() {
		// Runs the opening sequence for a report shown without its first refresh: open rules,
		// weave information, automatic calculation, paging panel, full refresh and client value
		// push, in that order, because each step works on the previous step's result.
		if (isReportStyleShow()) {
			if (!noEntity()) {
				// Open rules are skipped only for view-only pages that are not in consolidation
				// mode.
				if (!isView() || isCsl()) {
					execBizRule(ExecBizRuleActionEnum.OPEN.getValue(), false);
				}
				this.intWeaveInfo();
				autoCalculate();
				this.handlePagingFloat(null);
				refreshReport();
				updateClientSpreadValues();
			} else {
				// 没有实体时锁定报表
				SpreadClientInvoker.invokeLockSheetMethod(getClientViewProxy(), "report",
						Collections.singletonList(getEffectiveSheet().getSheetName()));
				// Records that the sheet was locked for lack of an entity; lockSheetWhenUnitChange
				// checks this flag so a unit change cannot unlock such a sheet.
				getPageCache().put(NOT_UNIT_SHEET_LOCK, "true");
			}
		}
	}

	/**
	 * Called when the paging panel selects another page. It rechecks that the selection still lies
	 * in a float area, loads the requested page into the sheet, restyles the area and sends the
	 * updated manager back to the panel.
	 */
	public void refreshPageResult(CommandParam com) {
		BasePointInfo basePos = getCurSelBasePointInfo();
		// 没有选中，
		if (basePos == null) {
			sendCurPageManagerToPageView(basePos, -1);
			getView().showTipNotification(
					ResManager.loadKDString("请重新选择浮动数据区域。", "CslReportProcessPlugin_305", "fi-bcm-formplugin"));
			return;
		}

		// The manager comes from the panel as the second command parameter; if it has no entry for
		// the selected area's original range, nothing is reloaded.
		ResultPageManager resultPageManager = (ResultPageManager) com.getParam().get(1);
		if (resultPageManager.get(basePos.getOriginalDynaRange()) == null) {
			return;
		}

		PositionInfo curPointInfo = getCurPointInfo();
		if (curPointInfo == null) {
			getView().showTipNotification(
					ResManager.loadKDString("请重新选择浮动数据区域。", "CslReportProcessPlugin_305", "fi-bcm-formplugin"));
			return;
		}

		getView().showLoading(new LocaleString(ResManager.loadKDString("数据加载中，请稍后...", "AbstractMultiReportPlugin_20", "fi-bcm-formplugin")));

		// 需要处理下页面缓存数据...
		ThreadCache.put(ResultPageManager.getCacheKey(getPageCache()), resultPageManager);
		// The manager is stored in both ThreadCache and the page cache, and its page size applied
		// for this thread, before floatDataShowMore so the reload reads the panel's paging state.
		resultPageManager.cacheManager(getPageCache());
		AutoFloatLogicImpl.setThreadPageSizeSetting(getModelId(), resultPageManager.getPageSize());
		// Current page index is read before the reload; it is passed along to
		// sendCurPageManagerToPageView.
		int lastIdx = resultPageManager.get(basePos.getOriginalDynaRange()).getCurrentIndex();
		floatDataShowMore();
		ReportStyleHandle styleHandle = getReportStyleHandle();
		// Styling is limited to the data range of the reloaded area instead of the whole sheet.
		styleHandle.setRangeModel(basePos.getDataArea(curPointInfo));
		styleHandle.statusControl(false, isWithCwp());
		sendCurPageManagerToPageView(basePos, lastIdx);

		getView().hideLoading();
	}

	/**
	 * Returns a new handle bound to this plugin on every call; no handle is cached.
	 */
	public ReportStyleHandle getReportStyleHandle() {
		return new ReportStyleHandle(this);
	}

	/**
	 * Sets up buttons specific to this page after the parent created the report.
	 */
	private void initBtn4Csl() {
		Map<String, Object> btnMetadataMap = Maps.newHashMap();
		Map<String, Object> timeout = Maps.newHashMap();
		Map<String, Object> busyTip = Maps.newHashMap();
		// btn_save gets a busy tip that applies to itemClick with a time value of 1, plus loading
		// control, so a long save shows the page as busy.
		timeout.put("time", 1);
		timeout.put("methods", Lists.newArrayList("itemClick"));
		busyTip.put("timeout", timeout);
		btnMetadataMap.put("busyTip", busyTip);
		btnMetadataMap.put("controlLoading", true);
		this.getView().updateControlMetadata("btn_save", btnMetadataMap);

		// IM维度是否可见
		this.setDimVisible(isVisible("isShowDim", true));

		// Extended-data sync and show-more buttons are hidden in the RPT application.
		if (isRPT()) {
			hideBtn("btn_extdata2olap", "ext_showmore");
		}

		// The offset button is hidden here as well as in configControl and initBtnState; it is
		// never shown by this page's own code.
		hideBtn("btn_offset");

		// 为列标题行添加自适应列宽按钮
		SpreadClientInvoker.addAutoFitButton(getClientViewProxy(), "report");
	}

	/**
	 * True when the filter's AuditTrail member is exactly ATTotal, without looking at associated
	 * storage members.
	 */
	private boolean isATTotal() {
		String audi = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.AUDITTRIAL.getNumber());
		return "ATTotal".equals(audi);
	}

	/**
	 * Same test as isATTotal after mapping the filter member through the model's
	 * associated-storage table. Example: if that table maps audit trail member X to ATTotal, X
	 * passes here but not in isATTotal.
	 */
	private boolean isATTotal4Save() {
		String audi = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.AUDITTRIAL.getNumber());

		// 处理审计轨迹融合成员的情况
		Table<String, String, String> table = AssoStorageMemUtil.getAllAssoMembers(getModelNumber());
		// Only mapped members are replaced; a member with no entry in the table is compared
		// unchanged.
		if (table.get(DimTypesEnum.AUDITTRIAL.getNumber(), audi) != null) {
			audi = table.get(DimTypesEnum.AUDITTRIAL.getNumber(), audi);
		}
		return "ATTotal".equals(audi);
	}

	/**
	 * 过程维度的默认成员
	 */
	@Override
	protected DynamicObject getProcessDefaultMember() {
		// In consolidation mode the default process member is EIRpt of the current model, read
		// through the cache; otherwise the parent's default is used.
		if (isCsl()) {
			QFBuilder qf = new QFBuilder();
			qf.add("model", "=", getModelId());
			qf.add("number", "=", "EIRpt");
			return BusinessDataServiceHelper.loadSingleFromCache("bcm_processmembertree", qf.toArray());
		}
		return super.getProcessDefaultMember();
	}

	/**
	 * 审计轨迹维度的默认成员
	 */
	@Override
	protected DynamicObject getAuditTrialDefaultMember() {
		// On CSTE pages the default audit trail member is EntityInput of the current model, loaded
		// with id, number, name and dimension only.
		if (isCSTE()) {
			QFBuilder qf = new QFBuilder();
			qf.add("model", "=", getModelId());
			qf.add("number", "=", "EntityInput");
			return BusinessDataServiceHelper.loadSingleFromCache("bcm_audittrialmembertree", "id,number,name,dimension", qf.toArray());
		}
		return super.getAuditTrialDefaultMember();
	}

	/**
	 * Called from initBtnState in consolidation or CSTE mode: save stays enabled, modify is
	 * disabled, offset hidden, and btn_collect visible only for CSTE.
	 */
	private void configControl() {
		setRPTEnable(true, "btn_save");
		setRPTEnable(false, "btn_modify");
		hideBtn("btn_offset");
		// initBtnState shows btn_collect unconditionally right after this call, so the CSTE-only
		// visibility set here does not last in that path.
		setReportViewVisible(isCSTE(), "btn_collect");
	}


	/**
	 * Does nothing without an entity. Otherwise it anchors, hides float areas according to the
	 * model's template settings, locks the sheet for a non-zero unit, optionally hides lock marks
	 * and, on a workbench, styles the headers.
	 */
	@Override
	protected void afterLoadReport() {
		if (noEntity()) {
			return;
		}
		super.afterLoadReport();
		anchor();
		// All float areas are hidden first; text floats and null-or-zero floats are then hidden
		// only when their model settings are on.
		FloatLogicImpl.hideArea(getSpreadModel(), "bar_allfloat", getClientViewProxy(), true);
		if (TemplateFloatUtil.isTrue("isHideText", false, getApplicationType(), String.valueOf(getModelId()))) {
			FloatLogicImpl.hideArea(getSpreadModel(), "bar_txtfloat", getClientViewProxy(), false);
		}
		if (TemplateFloatUtil.isTrue("isHideNullOrZero", false, getApplicationType(), String.valueOf(getModelId()))) {
			FloatLogicImpl.hideArea(getSpreadModel(), "bar_nullzerofloat", getClientViewProxy(), false);
		}

		// Locks the sheet when CM059 is on and the report unit is not zero.
		lockSheetWithUnit();
        if(ConfigServiceHelper.getBoolParam(getModelId(),"isNotShowLockCell")){
            SpreadClientInvoker.invokeShowLockCell(getClientViewProxy(), "report", false);
        }
        String platFormVersion = BcmLicenceControl.getPlatFormVersion();
        // Header styles are applied only on a workbench and only when the platform version string
        // compares, case-insensitively and character by character, as equal to or after the
        // literal.
        if ("8.0.10".compareToIgnoreCase(platFormVersion) <= 0){
            // 平台版本不低于 8.0.10 时，工作台中设置行列表头样式
            if(isWorkBench()){
                initColHeaderStyle();
                initRowHeaderStyle();
            }
        }

    }

	/**
	 * Styles the row header: a range starting at row 0, column 0 spanning 2000 rows and 1 column
	 * gets a white background and alignment value 1 horizontally and vertically.
	 */
	public void initRowHeaderStyle() {
		List<Map<String, Object>> rangeList = new ArrayList<>(10);
		Map<String, Object> rangeMap = new HashMap(16);
		rangeMap.put(SetCellStyleMethod.R.k(), 0);
		rangeMap.put(SetCellStyleMethod.C.k(), 0);
		rangeMap.put(SetCellStyleMethod.RC.k(), 2000);
		rangeMap.put(SetCellStyleMethod.CC.k(), 1);
		rangeList.add(rangeMap);
		Map<String, Object> rowStyleMap = new HashMap(16);
		rowStyleMap.put(SetCellStyleMethod.BACKCOLOR.k(), "#ffffff");
		rowStyleMap.put(SetCellStyleMethod.HORIZONTALALIGN.k(), "1");
		rowStyleMap.put(SetCellStyleMethod.DIRECTIONALIGN.k(), "1");
		Map<String, Object> rowFeatures = new HashMap(16);
		rowFeatures.put(SetCellStyleMethod.AREA.k(), "rowHeader");
		rowFeatures.put(SetCellStyleMethod.STYLE.k(), rowStyleMap);
		rowFeatures.put(SetCellStyleMethod.RANGE.k(), rangeList);
		SpreadClientInvoker.invokeSetCellStyleMethod(getClientViewProxy(), getSpreadKey(),
				Lists.<Map<String, Object>>newArrayList(new Map[] { rowFeatures }));
	}

	/**
	 * Styles the column header: a range starting at row 0, column 0 spanning 1 row and 2000
	 * columns gets the same white background and alignment as the row header.
	 */
	public void initColHeaderStyle() {

		List<Map<String, Object>> crangeList = new ArrayList<>(10);
		Map<String, Object> crangeMap = new HashMap(16);
		crangeMap.put(SetCellStyleMethod.R.k(), 0);
		crangeMap.put(SetCellStyleMethod.C.k(), 0);
		crangeMap.put(SetCellStyleMethod.RC.k(), 1);
		crangeMap.put(SetCellStyleMethod.CC.k(), 2000);
		crangeList.add(crangeMap);
		Map<String, Object> cstyleMap = new HashMap(16);
		cstyleMap.put(SetCellStyleMethod.BACKCOLOR.k(), "#ffffff");
		cstyleMap.put(SetCellStyleMethod.HORIZONTALALIGN.k(), "1");
		cstyleMap.put(SetCellStyleMethod.DIRECTIONALIGN.k(), "1");
		Map<String, Object> features = new HashMap(16);
		features.put(SetCellStyleMethod.RANGE.k(), crangeList);
		features.put(SetCellStyleMethod.AREA.k(), "colHeader");
		features.put(SetCellStyleMethod.STYLE.k(), cstyleMap);
		SpreadClientInvoker.invokeSetCellStyleMethod(getClientViewProxy(), getSpreadKey(),
				Lists.<Map<String, Object>>newArrayList(new Map[] { features }));
	}
    @SdkDeprecated
	@Override
	protected void initBtnState() {
		// In quick-adjust mode the toolbars are managed by initQuickCwpBtn, so nothing changes
		// here.
		if (isWithCwp()) {
			return;
		}
		// 调整中表格上工具栏单独处理
		if (getPageCache().get("bcm_tableadjustment") != null) {
			setReportViewVisible(false, "toolbarap");
			return;
		}
		// 不存在时
		if (noEntity()) {
			setReportViewVisible(false, "toolbarap");
			return;
		}
		setReportViewVisible(true, "toolbarap");
		// Visible buttons come from hiding the all list and showing one mode list. Example:
		// btn_mergeext is in cs but not in rpt, so it shows only in consolidation or CSTE mode,
		// while btn_schemecollect shows only in plain report mode.
		if (!isCsl() && !isCSTE()) {
			/*
			 * 当模板为非材化模式时，报表页面“抵销”按钮和所有“抵销”后缀按钮应隐藏 “采集”按钮应隐藏，“方案采集”在“更多”菜单中应显示
			 */
			setReportViewVisible(false, all);
			setReportViewVisible(true, rpt);
			setReportViewVisible(false, "btn_collect");
			setReportViewVisible(true, "btn_schemecollect");
		}
		else {
			setReportViewVisible(false, all);
			setReportViewVisible(true, cs);
			// When consolidated input uses formulas or is allowed without the dimension, the merge
			// variant of data collection replaces btn_datacollect.
			if (ConfigServiceHelper.getIsConInput(getModelId(), IsConInputTypeEnum.FORMULA.getNumber())
					|| ConfigServiceHelper.getBoolParam(getModelId(), "isConInputWithOutDim")) {
				setReportViewVisible(false, "btn_datacollect");
				setReportViewVisible(true, "btn_datacollect_merge");
			}
			// configControl runs before btn_collect is made visible, so btn_collect ends up
			// visible in this branch.
			configControl();
			setReportViewVisible(true, "btn_collect");
			setReportViewVisible(false, "btn_schemecollect");
		}
		setReportViewVisible(false, "ebimport", "ebexport", "btn_datatrace");

		// The parent refines the state after the mode lists; afterwards read-only organisations
		// lose their editing buttons. Because setRPTEnable is overridden, disabling btn_save here
		// also records notSave, which makes isCanSave false.
		super.initBtnState();
		// 操作按钮都置为否
		boolean isOnlyRead = isOrgRead();
		if (isOnlyRead) {
			setRPTEnable(false, "btn_save", "btn_batchoprt", "execcalculate", "btn_allcomplete", "btn_allweaving",
					"btn_allcommit", "btn_allback", "btn_allclean", "btn_ybcarried", "allclean", "floatmember",
					"btn_ybcarried", "btn_schemecollect", "bar_formulaview", "bar_formulalogview", "bar_cvtformulaview",
					"btn_copyhis");
		}
		// Feature blacklist entries hide their buttons regardless of the mode chosen above.
		if (BlackListUtils.hasFeatureInCm("CMTra")){
			setReportViewVisible(false, "btn_convert");
		}
		if (BlackListUtils.hasFeatureInCm("CMMI")){
			setReportViewVisible(false, "btn_schemecollect");
		}
		if (BlackListUtils.hasFeatureInCm("CMlist")){
			setReportViewVisible(false, "btn_openexcel");
		}
		// The hw application hides several collection and copy buttons; every other application
		// hides the integration link button instead.
		boolean hwApp= ConfigServiceHelper.isHwApp();
		if (hwApp){
			setReportViewVisible(false, "btn_datacollect","linkquery","btn_ybcarried","btn_copyhis","btn_convert");
			setReportViewVisible(false, "btn_batchoprt");
		}else{
			setReportViewVisible(false, "btn_link_integration");
		}

		// Resolves the base entity member and then the personalised template for it;
		// bar_formulalogview stays visible only when isSupportNewMytemplate is on and there is no
		// personalised template or its data is empty.
		long orgId = TreeStructureServiceHelper
				.getEntityBaseMemberId(Long.parseLong(getCurrentReportCommonParam4StringKey("id").get(DimTypesEnum.ENTITY.getNumber()).toString()));
		Pair<Long,Long> individuationOrgAndTemplate = SpecialCalLogic.getIndividuationOrgAndTemplate(getTemplateModel().getModelId(),orgId,getTemplateId());
		long mytempalteOrgId = individuationOrgAndTemplate.p1;
		long mytmpId = individuationOrgAndTemplate.p2;
		DynamicObject orgTemplate = MyTemplateUtil.getMyTemplate(getTemplateModel().getModelId(), mytempalteOrgId, mytmpId);
		if(!(ConfigServiceHelper.getBoolParam(getModelId(),"isSupportNewMytemplate") &&(orgTemplate == null || StringUtils.isEmpty(orgTemplate.getString("data"))))){//无数据时显示
			setReportViewVisible(false, "bar_formulalogview");
		}
		// The analysis helper is hidden in the RPT application.
		String bizAppId = getBizAppId();
		if(StringUtil.equals(bizAppId,ApplicationTypeEnum.RPT.getAppnum())){
			setReportViewVisible(false, "btn_analysishelper");
		}
		// Source pages (opened by showSourcePage) are view-only, so every editing, collection,
		// export and formula button is hidden.
		if (isSource()) {
			hideBtn("btn_save", "btn_mergesum", "btn_datacollect", "btn_convert", "btn_complete", "btn_checkupchk",
                    "linkquery","btn_analysishelper","btn_newtap");
			hideBtn("btn_viewversioindata","btn_copyhis", "btn_ybcarried", "btn_allclean", "btn_collect", "btn_offset",
					"btn_extdata2olap", "btn_openexcel", "btn_mergeext", "btn_batchnote", "btn_showsource", "print", "import",
                    "history","showdescription", "bar_formulaview", "bar_formulalogview", "bar_cvtformulaview", "btn_schemecollect",
                    "floatmember", "reportinfomemory","allclean");
		}
		// Split-screen pages cannot open another split screen, close themselves through the button
		// or link query.
		if (isNewTab()) {
			hideBtn("btn_close", "btn_newtap");
			hideBtn("linkquery");
		}
		if (isView()) {
			hideBtn("execcalculate");
		}
		// Without save-by-dimension, or in a new tab, newLinkData is hidden unless CM054 is on,
		// and linkDataSource is hidden in every such case.
		if (!getTemplateModel().isSaveByDim() || isNewTab()) {
			if(!ConfigServiceHelper.getBoolParam(getModelId(), ConfigEnum.CM054.getNumber())){
				hideBtn("newLinkData");
			}
			hideBtn("linkDataSource");
		}
        // The language button needs the CM071 parameter.
        if (!ParamSettingServiceHelper.getBoolean(getModelId(),"CM071")){
            hideBtn("bar_language");
        }
	}

	/**
	 * Returns the float page size; the first call stores the model setting as text in the page
	 * cache, later calls parse that text, so a changed model setting reaches only pages opened
	 * afterwards.
	 */
	public int getOrCacheFloatPageSizeByPageCache() {
		final String str = getPageCache().get("floatpagesize");
		int size;
		if (org.apache.commons.lang3.StringUtils.isEmpty(str)) {
			size = AutoFloatLogicImpl.getPageSizeSetting(getModelId());
			getPageCache().put("floatpagesize", String.valueOf(size));
		}
		else {
			size = Integer.parseInt(str);
		}
		return size;
	}
	/**
	 * Sends server values back to the client for posted cells whose members are redirected, and
	 * returns true when any value was sent so the caller can treat the paste as handled.
	 */
	@Override
	protected boolean checkbyRedirectMembers(NotifyEvent e) {
		SpreadPostDataInfo data = (SpreadPostDataInfo) e.getParam();
		ReportStyleHandle reportStyleHandle = new ReportStyleHandle(this);
		// Start seeds are large and end seeds are 0, so after the scan they hold the minimum and
		// maximum row and column of the posted cells.
		Recorder<Integer> x_start = new Recorder<>(1000000);
		Recorder<Integer> x_end = new Recorder<>(0);
		Recorder<Integer> y_start = new Recorder<>(1000000);
		Recorder<Integer> y_end = new Recorder<>(0);

		// Posted cells carry c as column and r as row; the bounding box spans from the smallest to
		// the largest of each.
		data.getValues().stream().forEach(c -> {
			x_start.setRecord(Math.min((Integer) c.get("c"), x_start.getRecord()));
			y_start.setRecord(Math.min((Integer) c.get("r"), y_start.getRecord()));

			x_end.setRecord(Math.max((Integer) c.get("c"), x_end.getRecord()));
			y_end.setRecord(Math.max((Integer) c.get("r"), y_end.getRecord()));
		});
		// Only the top-left cell decides the area; cells of the box outside it are still handed to
		// the style handle.
		PositionInfo ps = getSpreadModel().getInAreaPositionByRow(y_start.getRecord(), x_start.getRecord());

		// Extended areas are skipped because their cells have no redirect handling here.
		if (ps != null && ps.getExtendInfo() == null) {
			reportStyleHandle.setRangeModel(new RangeModel(x_start.getRecord(), x_end.getRecord(), y_start.getRecord(),
					y_end.getRecord()));
			// The style handle returns the cells of the box whose members redirect; an empty list
			// ends the method with false.
			List<Map<String, Object>>  cells= reportStyleHandle.statusControlRedirect(false,true,isWithCwp());
			if(!cells.isEmpty()) {
				int unitSize = getReportUnitInfo();
				// Values are scaled back to the display unit. Example: unit 3 gives a divisor of
				// 1000, so a stored 12500 is sent as 12.5.
				BigDecimal unit = BigDecimal.TEN.pow(unitSize);
				List<LinkedHashMap<String, Object>> clearvalues = new ArrayList<>(16);
				for(Map<String, Object> cell:cells) {
					Integer r = (Integer) cell.get("r");
					Integer c = (Integer) cell.get("c");
					Cell sCell = getEffectiveSheet().getCell(r, c);
					// 单元格的值
					if(!(sCell.hasFormula() && TempFormulaUtil.checkIsOnlyExcel(sCell.getFormula())) &&(sCell.hasReactMember() || getSpreadModel().getFilter().isHasReactFixMember())) {
						Object value= sCell.getValue();
						LinkedHashMap<String,Object> cellMap = new LinkedHashMap<String, Object>(4);
						cellMap.put("r", r);
						cellMap.put("c", c);
						// Division applies only for a non-zero unit to default or currency cells
						// whose value passes StringUtil.checkNumber; strings are parsed first,
						// other values are cast to BigDecimal.
						if(unitSize != 0 && value != null && (getCellDataType(sCell) == DataTypeEnum.DEFAULT || getCellDataType(sCell) == DataTypeEnum.CURRENCY)){
                            if (StringUtil.checkNumber(value.toString())){
                                if(value instanceof String){
                                    cellMap.put("v", new BigDecimal(value.toString()).divide(unit));
                                }else{
                                    cellMap.put("v", ((BigDecimal)value).divide(unit));
                                }
                            }else{
                                cellMap.put("v", value);
                            }
                        }else{
                            cellMap.put("v", value);
                        }
						clearvalues.add(cellMap);
					}
				}
				if(!clearvalues.isEmpty()) {
					SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", clearvalues);
					return true;
				}
			}
		}
		return false;
	}
	@Override
	protected ReportModelTypeEnum getLoadReportModelType() {
		return ReportModelTypeEnum.REPORT;
	}

	@Override
	protected void actionRefresh() {
		super.actionRefresh();
		setICMemeberBackgroundColor();
		anchor();
	}

	/**
	 * Common refresh used by many buttons: pending close and convert confirmations are cleared,
	 * the report reloads, colours and styles are reapplied and the mutex is requested again.
	 */
	@Override
	protected void itemClickFresh() {
		// isTop in the page cache is turned into a ThreadCache flag for this request only.
		if (getPageCache().get("isTop") != null) {
			ThreadCache.put("isTop", "0");
		}
		getPageCache().remove(("isClosePageConfirm"));
		getPageCache().remove("before_convert_change_confirm");
		refresh();
		setICMemeberBackgroundColor();
		controlSpreadStyle(null);
		// Runs after the refresh so a changed report selection gets its own mutex.
		mutexControl();
	}

    /**
     * Returns false here; it is protected and can be overridden, and doCheckBeforeItemClick passes
     * its value to the checker.
     */
    protected boolean isWorkBench() {
        return false;
    }

    /**
     * 工作台报表页面中，按按钮对当前报表上下文做点击前校验
     */
    public void doCheckBeforeItemClick(String key) {
        // Only the bcm_report_workbenchback page runs this check; other entities skip it.
        if ("bcm_report_workbenchback".equals(getEntityNumber())) {

            // Scenario, year, period, entity and currency ids are read from the current report
            // parameters.
            Map<DimTypesEnum, Object> idMap = this.getCurrentReportCommonParam("id");

            // 更新参数
            ReportTabInfo tabInfo = getCurrentReportTabInfo();
            // Tab information is refreshed before the context is built so the checker sees current
            // save-by-dimension and read-only flags.
            tabInfo.setSaveDim(this.getTemplateModel().isSaveByDim());
            tabInfo.setOnlyRead(this.isOnlyReadTemplate());

            WorkBenchContext context = new WorkBenchContext(getModelId(),
                    LongUtil.toLong(idMap.get(DimTypesEnum.SCENARIO)), LongUtil.toLong(idMap.get(DimTypesEnum.YEAR)),
                    LongUtil.toLong(idMap.get(DimTypesEnum.PERIOD)), LongUtil.toLong(idMap.get(DimTypesEnum.ENTITY)),
                    LongUtil.toLong(idMap.get(DimTypesEnum.CURRENCY)),
                    SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.PROCESS.getNumber()), tabInfo);
            // The checker is chosen by the clicked key through WorkBenchButtonEnum;
            // doInternalCheck may stop the click by throwing.
            CheckBeforeItemClickService checker = new CheckBeforeItemClickService(WorkBenchButtonEnum.getEnumByNumber(key),
                    context, getApplicationType());
            checker.doInternalCheck(isWorkBench());
        }
    }

    @Override
    @SdkDeprecated
    public void itemClick(ItemClickEvent evt) {
        // The workbench check runs before the parent so a failing check stops both the parent's
        // and this page's handling.
        doCheckBeforeItemClick(evt.getItemKey());
        super.itemClick(evt);

        // Branches that return early also skip the attachment panel refresh at the end.
        switch (evt.getItemKey()) {
            case "btn_refresh":
                itemClickFresh();
                break;
            case "btn_showsource":
                showSourcePage();
                break;
            case "btn_newtap":
                showNewPage();
                break;
            case "btn_modify":
                // Reloads the tab stored as tabkey_selected through the parent's switch and load.
                super.switchTab(getPageCache().get("tabkey_selected"));
                super.loadReport();
                break;
            // Only on an ATTotal audit trail: the spread model is rebuilt from the template's
            // report JSON, keeping the current filter and data unit, and reloaded; otherwise the
            // user is asked to switch to the total first.
            case "btn_offset":
                if (isExistAuditTrailDimension() && isATTotal()) {
                    ThreadCache.put("Offset", true);
                    // The spread model is dropped from both caches so the rebuilt one replaces it.
                    getPageCache().remove(IReportConstant.KEY_SPREAD_MODEL);
                    ThreadCache.remove(IReportConstant.KEY_SPREAD_MODEL);
                    // The current tab's spread JSON is reset to the template's before caching, so
                    // the reload starts from the template layout.
                    getCurrentTabModel().setSpreadJson(getTemplateModel().getRptSpreadJson(), getTemplateModel().getRptData());
                    getCurrentTabModel().cache();
                    SpreadManager newsm = JsonSerializerUtil.toSpreadManager(getTemplateModel().getRptData());
                    // Filter and data unit are copied from the old model because the template JSON
                    // does not hold the current selection.
                    newsm.setFilter(getSpreadModel().getFilter());
                    newsm.getBook().getSheet(0).getUserObject().put("dataunit",
                            getEffectiveSheet().getUserObject("dataunit"));
                    this.spread = newsm;
                    reloadReportSchema();
                    refreshReport();
                    updateClientSpreadValues();
                    // The message depends on whether the reload put cwp into ThreadCache: present
                    // shows success, absent shows the tip that nothing could be deleted.
                    if (ThreadCache.get("cwp") != null) {
                        getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "CslReportProcessPlugin_3", "fi-bcm-formplugin", new Object[0]));
                    } else {
                        getView().showTipNotification(ResManager.loadKDString("当前报表没有指定抵销列或不存在可删除的已抵销行。", "CslReportProcessPlugin_4", "fi-bcm-formplugin", new Object[0]));
                    }
                    anchor();
                } else {
                    getView().showTipNotification(ResManager.loadKDString("请先切换到数据汇总。", "CslReportProcessPlugin_5", "fi-bcm-formplugin", new Object[0]));
                }
                break;
            case "btn_allclean":
                actionAllClean();
                break;
            case "btn_schemecollect":
            case "btn_collect":
                actionSchemeCollect();
                break;
            case "bar_formulaview":
                beforeShowFormulaView();
                break;
            case "bar_formulalogview":
                beforeShowFormulaLogView();
                break;
            case "bar_cvtformulaview":
                beforeShowCvtFormulaView();
                break;
            case "ext_showmore":
                // showMoreData returns true when it already told the user to select an area, so
                // background colouring and the attachment refresh are skipped.
                if (showMoreData(false)) {
                    return;
                }
                setICMemeberBackgroundColor();
                break;
            case "b1tn_showall":
                if (showMoreData(true)) {
                    return;
                }
                setICMemeberBackgroundColor();
                break;
            case "btn_extdata2olap":
                // Checks run in this order and the first failure stops the sync: closed period,
                // archived stage, locked merge flow, archived merge flow.
                if (checkPeriodCanNotSave()) {
                    getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。",
                            "AbstractMultiReportPlugin_52", "fi-bcm-formplugin"));
                    return;
                }
                // The flags come from checkECSubmitStatus and describe the current organisation's
                // merge flow state.
                AbstractMultiReportPlugin.OrgFlowArchiveStatus orgCommit2Archive = checkECSubmitStatus();
                if (orgCommit2Archive.isStageArchive) {
                    getView().showTipNotification(ResManager.loadKDString("当前情景财年期间已归档，不可执行此操作。",
                            "AbstractMultiReportPlugin_851", "fi-bcm-formplugin"));
                    return;
                }
                if (orgCommit2Archive.isFlowCommit) {
                    getView().showTipNotification(ResManager.loadKDString("当前组织的智能合并默认币流程已锁定，不允许执行操作。",
                            "CslReportProcessPlugin_2931", "fi-bcm-formplugin"));
                    return;
                }
                if (orgCommit2Archive.isFlowArchive) {
                    getView().showTipNotification(ResManager.loadKDString("当前组织的智能合并默认币流程已归档，不允许执行操作。",
                            "CslReportProcessPlugin_2932", "fi-bcm-formplugin"));
                    return;
                }
                // After the sync rules the report is refreshed so the synchronised data shows.
                execExtData2OlapBizRule();
                itemClickFresh();
                getView().showSuccessNotification(ResManager.loadKDString("执行完成，可在规则执行情况中查看日志。",
                        "CslReportProcessPlugin_294", "fi-bcm-formplugin", new Object[0]));
                break;
            // All unit buttons open the analysis helper with true and then update the status bar.
            case "btn_unit0" :
			case "btn_unit3" :
			case "btn_unit4" :
			case "btn_unit6" :
			case "btn_unit7" :
			case "btn_unit8" :
              ReportAnalysisHelper.openAnalysisHelperView(this, true);
              updateReportStausBar();
              break;
			case "btn_analysishelper" :
              ReportAnalysisHelper.openAnalysisHelperView(this, false);
              break;
			case "btn_openexcel" :
                getView().showTipNotification(ResManager.loadKDString("请确认已安装WPS或Office和最新版本的EPM客户端。如无法打开，请联系系统管理员。",
                        "ReportListPlugin_90", "fi-bcm-formplugin", new Object[0]));
                // The external client link carries the current template and report context built
                // by getEPMReportObject; the tip is shown first because the download only starts
                // the link.
                JSONObject reportObject = getEPMReportObject(Lists.newArrayList(getTemplateId()));
                String epmUrl = EPMUtils.getEPMUrl(getApplicationType().index, getModelId(), reportObject);
                getView().download(epmUrl);
                break;
            case "btn_mergeext":
                selectExtMergeType();
                break;
            case "btn_saveversion":
                beforeshowReportVersionSaveView();
                break;
            case "btn_viewversioindata":
                showReportVersionView();
                break;
            case "query_export":
            case "export":
                // The workbench report exports under the workbench back entity; any other entity
                // exports under its own number.
                invokeExportEvent("bcm_workbenchreport".equals(getBizEntityNumber()) ? "bcm_report_workbenchback" : getBizEntityNumber());
                break;
            case "export_formula":
                invokeExportEventAddFormula();
                break;
            case "btn_mergesum":
                // Merging is refused once the report status is complete or committed.
                if (ReportStatusEnum.isCompleteOrCommit(getCurrentReportStatus())) {
                    getView().showTipNotification(ResManager.loadKDString("编制状态为“编制完成”或“已上报”，不可合并。", "ReportListPlugin_109", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                // In the CM application the merge control permission is checked first.
                if (isCM()) {
                    doCheckPermission("bcm_mergecontrollist", "13X5UC=DY6XF", getModelId(), getBizAppId());
                }
                showMergeParma();
                break;
            case "btn_close_cwp":
                // A save prompt appears only when quick adjust has CWP permission and the page can
                // save, has changes, is editable, is not an MSN template and the user has
                // permission; the answer comes back through change_confirm.
                if (checkCwp(getModelId(), false, false) && isCanSave() && isModified() && !isView()
                        && getTemplateModel().getTemplateType() != TemplateTypeEnum.MSN.getType()
                        && isHasPerm()) {
                    //需要弹出确认框
                    showConfirm(ResManager.loadKDString("需要退出快捷调整模式，是否进行保存？", "AbstractMultiReportPlugin_287",
                            "fi-bcm-formplugin", new Object[0]), "change_confirm");

                } else {
                    exitQuickCwpInitBtn();
                    controlSpreadStyle(null);
                }
                break;
            case "btn_save_cwp":
                // Saving from quick-adjust mode here applies only to big-data pages; for other
                // pages this key does nothing.
                if(isBigData()){
                	checkPerm("btn_save", "bcm_cslreportprocess");
                	// checkCwp with true for the read-only case lets read-only CWP pass without a
                	// tip.
                	boolean check=this.checkCwp(getModelId(), false, true);
                	if(!check){
                		return;
                	}
                    // Refresh happens only when actionsave4cwp reports that changes were saved.
                    boolean success = this.actionsave4cwp();
                    if (success) {
                    	this.refresh4cwp();
                    }
                }
                break;
            	case "bar_language" :
                     showLanguageForm();
                     break;
                case "execcalculate" :
                    execcalculate();
                    break;
                case "newLinkData" :
                    newLinkData();
                    break;
                case "linkDataSource" :
                    linkDataSource();
                    break;
                case "btn_tableAdjust" :
                    tableAdjust();
                    break;
                case "btn_quickreportadjust" :
                    quickReportAdjust();
                    break;
                default :
              break;
		}

        // After any button that did not return early, the attachment panel is rebuilt when the
        // annotation tab shows attachments.
        Tab reporttab =  this.getControl("annotatetab");
        if("attachment".equals(reporttab.getCurrentTab())){
        	showAttachmentPanel();
        }
    }

    /**
     * Opens the language selector modally with the sheet's current language and the model id; the
     * choice returns through bar_language to dealLangCloseCallback.
     */
    private void showLanguageForm(){

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_languageselect");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack callBack = new CloseCallBack(this, "bar_language");
        showParameter.setCloseCallBack(callBack);
        showParameter.setCustomParam("language", this.getEffectiveSheet().getLanguage());
        showParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        this.getView().showForm(showParameter);

    }

	/**
	 * 保存快捷调整
	 */
	@Override
	protected boolean actionsave4cwp() {
		// Saves the quick-adjust changes held in the tracker. A true result from beforeSaveCheck
		// aborts with false.
		if (beforeSaveCheck()) {
			return false;
		}
		String opName = ResManager.loadKDString("保存", "AbstractMultiReportPlugin_142", "fi-bcm-formplugin",
				new Object[0]);
		// The operation log entry is written before the change check, so it is written even when
		// nothing changed.
		writeOpLog(opName, ResultStatusEnum.SUCCESS.getName(), "bcm_tableadjustment");
		TableChangeTracker tk = getTableChangeTracker();
		// With no tracked changes success is shown but false is returned, so the caller skips
		// refresh4cwp.
		if (tk == null || tk.getChanges() == null || tk.getChanges().isEmpty()) {
			this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "TableAdjustPlugin_7",
					"fi-bcm-formplugin", new Object[0]));
			return false;
		} else {
			SpreadManager sm = getSpreadModel();
			// Tracked values are first applied to the spread model cells so the tracker saves
			// normalised values.
			collectChangeValues(sm, tk.getChanges());
			// The tracker verifies and saves the changes; a non-empty verify result is shown as a
			// tip and counts as failure.
			VerifyResult vr = tk.actionSave(this.isWithCwp(), this.getTemplateModel(), sm, getModelNumber(),
					(IRelaMembSupplier) this.getViewpointOrgRelaMembSupplier(), this.getOrgRelaMembSupplier(), this.getOrgTranECSupplier(),
					(IRelaMembSupplier) this.getPeriodRelaMembSupplier());
			if (vr != null && !vr.isEmpty()) {
				this.getView().showTipNotification(vr.toString());
				return false;
			} else {
				// After a successful save the save rules run, then current-period or year-to-date
				// data and opening carry data are generated.
				execBizRule(ExecBizRuleActionEnum.SAVE.getValue(), false);
				generateDataOfCurrPeriodOrYDT();
				generateBeginPeriodCarry();
			}
		}
		this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "TableAdjustPlugin_7",
				"fi-bcm-formplugin", new Object[0]));
		return true;
	}

	@Override
	protected void refresh4cwp() {
		// The tracker cache is removed before refreshing so editing after the save starts from an
		// empty change set.
		this.removeTableChangeTrackerCache();
		this.actionRefresh();
        this.controlSpreadStyle(null);
	}

    /**
     * Applies tracked changes to sheet 0, row by row and column by column in ascending order
     * because both maps are TreeMaps.
     */
    public void collectChangeValues(SpreadManager sm, TreeMap<Integer, TreeMap<Integer, CellChange>> changes) {
        Sheet sheet = sm.getBook().getSheet(0);
        for (Map.Entry<Integer, TreeMap<Integer, CellChange>> entry : changes.entrySet()) {
            Integer rowIndex = entry.getKey();
            TreeMap<Integer, CellChange> colIndex2change = entry.getValue();
            for (Map.Entry<Integer, CellChange> col2change : colIndex2change.entrySet()) {
                Integer colIndex = col2change.getKey();
                Cell cell = sheet.getCell(rowIndex, colIndex);
                // Only multidimensional data cells are applied; changes to other cells are
                // ignored.
                if (!cell.isMdDataDomain()) {
                    //对maddata cell做相关变化才能在保存按钮保存的时候保存变化
                    continue;
                }
                CellChange value = col2change.getValue();
                // With isBigCwp true, checkCellValue clears the cell's change flag for an invalid
                // number instead of clearing the value.
                Object currentValue = value.getCurrentValue();
                //快捷调整界面，要像表页界面一样規制输入值
                this.checkCellValue(currentValue, cell, true);
            }
        }
    }

	/**
	 * 退出快捷调整--清理缓存，初始化按钮
	 */
	@Override
	protected void exitQuickCwpInitBtn() {
		// Leaves quick-adjust mode: the tracker cache, the isWithCwp flag and the stored big-data
		// decision are removed and the normal toolbar restored.
		this.removeTableChangeTrackerCache();
		this.initQuickCwpBtn(false);
		this.getPageCache().remove("isWithCwp");
		this.getPageCache().remove("TableAdjCellSize");
	}

	/**
	 * initQuickCwpBtn: 启动快捷调整模式按钮
	 */
	@Override
	protected void initQuickCwpBtn(boolean isStart) {
		// Big-data pages also clear the status bar and hide or restore the row and column context
		// menu entries.
		if (this.isBigData()) {
			this.clearReportStausBar4cwp();
			this.invokeSpreadMenuItems(this.getClientViewProxy(), this.getSpreadKey(), isStart);
		}
		// The quick-adjust toolbar toolbarap1 and the normal toolbar toolbarap are always shown
		// opposite to each other.
		getView().setVisible(!isStart, "toolbarap");
		getView().setVisible(isStart, "toolbarap1");
        // Every page and filter dimension selector is disabled while the mode is active, so the
        // report coordinates cannot change under pending edits.
        FilterView filter = this.getSpreadModel().getFilter();
        List<IDimension> pageDims = filter.getPageDomain().getDimensions();
        List<IDimension> dimensions = filter.getFilterDomain().getDimensions();
        List<String> pageDimNums = new ArrayList<>(16);
        // shortcut_select is added to the same list so setEnable switches it together with the
        // dimension selectors.
        pageDimNums.add("shortcut_select");
        if (pageDims != null) {
            collectPageDim(pageDims, pageDimNums);
        }
        if (dimensions != null) {
            collectPageDim(dimensions, pageDimNums);
        }

        getView().setVisible(!isStart, "shortcut_select");
        // Passing the list as an array changes every key in one call.
        getView().setEnable(!isStart, pageDimNums.toArray(new String[0]));
	}

    /**
     * 隐藏插入行列等菜单
     */
	private void invokeSpreadMenuItems(IClientViewProxy view, String spreadKey, boolean lockinfo) {
        // lockinfo true hides the insert, delete and paste-insert context menu entries and locks
        // all toolbar items; false shows and unlocks them again.
        List<Map<String, Object>> MenuItems = new ArrayList<>(16);
        MenuItems.add(
                MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                        SpreadProperties.ContextMenuItemNamesEnum.deleteColumns,
                        SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), lockinfo));
        MenuItems.add(
                MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                        SpreadProperties.ContextMenuItemNamesEnum.deleteRows,
                        SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), lockinfo));
        MenuItems.add(
                MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                        SpreadProperties.ContextMenuItemNamesEnum.insertColumns,
                        SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), lockinfo));
        MenuItems.add(
                MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                        SpreadProperties.ContextMenuItemNamesEnum.insertRows,
                        SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), lockinfo));
        MenuItems.add(
                MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                        SpreadProperties.ContextMenuItemNamesEnum.insertColMany,
                        SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), lockinfo));
        MenuItems.add(
                MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                        SpreadProperties.ContextMenuItemNamesEnum.insertRowMany,
                        SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), lockinfo));
        MenuItems.add(
                MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                        SpreadProperties.ContextMenuItemNamesEnum.colHeaderinsertCutCells,
                        SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), lockinfo));
        MenuItems.add(
                MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                        SpreadProperties.ContextMenuItemNamesEnum.rowHeaderinsertCutCells,
                        SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), lockinfo));
        MenuItems.add(
                MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                        SpreadProperties.ContextMenuItemNamesEnum.insertRowOrColumns,
                        SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), lockinfo));
        MenuItems.add(
                MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                        SpreadProperties.ContextMenuItemNamesEnum.insertCutCells,
                        SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), lockinfo));
        MenuItems.add(
                MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                        SpreadProperties.ContextMenuItemNamesEnum.rowHeaderinsertCopiedCells,
                        SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), lockinfo));
        MenuItems.add(
                MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                        SpreadProperties.ContextMenuItemNamesEnum.colHeaderinsertCopiedCells,
                        SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), lockinfo));
        MenuItems.add(
                MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                        SpreadProperties.ContextMenuItemNamesEnum.insertCopiedCells,
                        SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), lockinfo));
        MenuItems.add(
                MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                        SpreadProperties.ContextMenuItemNamesEnum.rows_insertRowsBottom,
                        SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), lockinfo));
        MenuItems.add(
                MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                        SpreadProperties.ContextMenuItemNamesEnum.rows_insertRowsTop,
                        SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), lockinfo));
        MenuItems.add(
                MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                        SpreadProperties.ContextMenuItemNamesEnum.cols_insertColsRight,
                        SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), lockinfo));

        MenuItems.add(
                MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                        SpreadProperties.ContextMenuItemNamesEnum.cols_insertColsLeft,
                        SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), lockinfo));
        MenuItems.add(
                MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                        SpreadProperties.ContextMenuItemNamesEnum.insertColsRight,
                        SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), lockinfo));
        MenuItems.add(
                MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                        SpreadProperties.ContextMenuItemNamesEnum.insertColsLeft,
                        SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), lockinfo));
        MenuItems.add(
                MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                        SpreadProperties.ContextMenuItemNamesEnum.insertRowsTop,
                        SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), lockinfo));
        MenuItems.add(
                MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                        SpreadProperties.ContextMenuItemNamesEnum.insertRowsBottom,
                        SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), lockinfo));
        MenuItems.add(
                MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                        SpreadProperties.ContextMenuItemNamesEnum.insertColsLeft,
                        SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), lockinfo));
        MenuItems.add(
                MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                        SpreadProperties.ContextMenuItemNamesEnum.insertColsLeft,
                        SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), lockinfo));
        MenuItems.add(
                MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                        SpreadProperties.ContextMenuItemNamesEnum.insertColsLeft,
                        SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), lockinfo));

        // Every collected entry is sent to the client in one call.
        SpreadClientInvoker.invokeHideContextMenuItems(view,
                spreadKey, MenuItems);
        /* 锁定工具条 */
        SpreadClientInvoker.invokeLockAllToolbarItems(getClientViewProxy(),
                getSpreadKey(), lockinfo);

    }
    
    
    /**
     * Maps each dimension to its selector key, the member tree entity number; user-defined
     * dimensions share one entity, so their key gets an underscore and the lowercased dimension
     * number. Example: dimension UD1 gives bcm_userdefinedmembertree_ud1.
     */
    private static void collectPageDim(List<IDimension> pageDims, List<String> pageDimNums) {
        for (IDimension pageDim : pageDims) {
            String dimNumber = pageDim.getNumber();
            String entityNum = DimEntityNumEnum.getEntieyNumByNumber(dimNumber);
            // Only the user-defined member tree needs the suffix to keep keys distinct.
            if ("bcm_userdefinedmembertree".equals(entityNum)) {
                // 自定义维度按维度编码区分
                entityNum = entityNum + "_" + dimNumber.toLowerCase();
            }
            pageDimNums.add(entityNum);
        }
    }
    
    
        
    @Override
    protected void autoCalculate() {
        // Source pages carry the issource parameter and skip automatic calculation.
        if (getView().getFormShowParameter().getCustomParam("issource") != null) {
            return;
        }
        super.autoCalculate();
    }
    
    
    /**
     * Empty here; as a protected method it can be overridden, and itemClick calls it after unit
     * changes.
     */
    protected void updateReportStausBar() {
    }
    
    /**
     * 显示数据来源页面
     */
    private void showSourcePage() {
        // Data source marking needs the source measure field in the model; without it a tip is
        // shown and nothing opens.
        if (!OlapServiceHelper.checkMeasure(this.getModelNumber(), FacTabFieldDefEnum.FIELD_SOURCE.getField())) {
            getView().showTipNotification(
                    ResManager.loadKDString("未启用数据来源标记，如需使用请到体系界面修改启用。", "CslReportProcessPlugin_301", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        FormShowParameter formShowParameter = getNewPageParam();
        // 设置标题
        formShowParameter.setCaption(WorkBenchButtonEnum.BTN_SHOWSOURCE.getText());
        // issource marks the new page as a source view; isSource, autoCalculate and the button
        // setup read it.
        formShowParameter.setCustomParam("issource", Boolean.TRUE);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(formShowParameter);
    }
    
    @Override
    public boolean isModified() {
        // Source pages never report changes, so they never prompt to save.
        if (isSource()) {
            return false;
        }
        // Big-data pages in quick-adjust mode track edits only in the tracker, so the tracker
        // decides whether anything changed.
        if (isBigData() && isWithCwp()){
			TreeMap<Integer, TreeMap<Integer, CellChange>> changes = getTableChangeTracker().getChanges();
            return changes != null && !changes.isEmpty();
        }else{
			return super.isModified();
        }
    }
    
    /**
     * 打开分屏填报（newtap)
     */
    private void showNewPage() {
        // Opens the same report in a new browser window for split-screen filling.
        FormShowParameter formShowParameter = getNewPageParam();
        
        // With CM055 on, the window opens the form that shows the report without an initial
        // refresh.
        if (ConfigServiceHelper.getBoolParam(Long.valueOf(this.getModelId()), "CM055")) {
            formShowParameter.setFormId("bcm_unrefreshreport");
        }
        formShowParameter.setCustomParam("isewtap", true);
        formShowParameter.getOpenStyle().setShowType(ShowType.NewWindow);
        // A global id makes every split-screen page id distinct.
        formShowParameter.setPageId("newreporttap" + GlobalIdUtil.genGlobalLongId());

        getView().showForm(formShowParameter);
        writeMultiLangLog(new OpNameMultiLangEnumBridge("分屏填报", "CslReportProcessPlugin_35", "fi-bcm-formplugin",
                        "newtap"),
                new OPDescMultiLangEnumBridge("%s 打开分屏填报。", "CslReportProcessPlugin_36", "fi-bcm-formplugin", new String[]{getReportMsgForLog()}));
    }
    
    /**
     * Builds the show parameter for a copy of this report page, used by the source view and split
     * screen.
     */
    private FormShowParameter getNewPageParam() {
		FormShowParameter formShowParameter = new FormShowParameter();
		// All custom parameters are copied, then the postman is replaced so the copy opens only
		// the current report.
		formShowParameter.getCustomParams().putAll(getView().getFormShowParameter().getCustomParams());
		AbstractReportPostman postman = (AbstractReportPostman) ObjectSerialUtil
				.deSerializedBytes((String) getView().getFormShowParameter().getCustomParam("reportpostman"));
		// Existing pairs are cleared, so the postman carries one pair afterwards.
		postman.getPairs().clear();
		DynamicObject record = queryReportRecord(commonFilterMap());
		// Report id is 0 when no report record exists for the current filter.
		long repid = record != null ? record.getLong("id") : 0L;
		// The pair's key follows the postman's sort order: template id when sorted by entity,
		// organisation id otherwise.
		if (postman.isSortByEntity()) {
			postman.addPair(getTemplateId(), repid);
		} else {
			postman.addPair(getCurrentOrgId(), repid);
		}
		formShowParameter.getCustomParams().put("reportpostman", ObjectSerialUtil.toByteSerialized(postman));
		formShowParameter.setCustomParam("sourcepageselect", getReportTabInfoManager().getCurrSelectReportTabInfo().getPageViewFilterString());
		formShowParameter.setFormId("bcm_cslreportprocess");
		return formShowParameter;
	}
    
    /**
     * 显示更多或全部数据
     */
    private boolean showMoreData(boolean isShowAll) {
        // Returns true only when the selection lies outside every area, after showing a tip; every
        // other path returns false.
        PositionInfo selPos = getSpreadModel().getInAreaPositionByRow(getSelectorStartRow(), getSelectorStartCol());
        if (selPos == null) {
            if (isShowAll) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选中浮动数据区域或拓展区域的单元格，再点击显示全部数据。",
                        "AbstractMultiReportPlugin_266", "fi-bcm-formplugin", new Object[] {}));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请先选中浮动数据区域或拓展区域的单元格，再点击显示更多数据。",
                        "AbstractMultiReportPlugin_265", "fi-bcm-formplugin", new Object[] {}));
            }
            return true;
        }
        // Only extended areas load more data here; a selection in a plain float area ends without
        // any change.
        if (selPos.getExtendInfo() != null) {
            if (isShowAll) { 
                // 显示0值
                ThreadCache.put("extshowzero", true);
                itemClickFresh();
            } else {
                // Show-more pages extended data instead of reloading the whole report.
                extDataShowMore();
            }
        }
        return false;
    }
    
    /**
     * Loads the next page of the float area under the selection and refreshes only that area.
     * Nothing happens while paging data is still being prepared.
     */
    public void floatDataShowMore() {
        if (!isCompleteCache()) {
            return;
        }
        // The selection is read before any change because the area lookup depends on it.
        int r = getSpreadSelector().getStartRow();
        int c = getSpreadSelector().getStartCol();

        // 收集未计算浮动公式信息
        ReportFormulaUtil.collectOriginFloatFormula(getSpreadModel());

        // The float engine is given the organisation and period suppliers and scheme id before
        // paging, because the next page is computed from them.
        AutoFloatLogicImpl impl = new AutoFloatLogicImpl(this, this.getView(), true);

        impl.setRelaMembSupplier(this.getOrgRelaMembSupplier());
        impl.setPeriodSupplier((IRelaMembSupplier) this.getPeriodRelaMembSupplier());
        impl.setSchemeId(this.getSchemeId());
        // After nextPageFloat, the engine's next range model tells the refresh service which rows
        // to reload.
        impl.nextPageFloat(isBase64Model(), r, c);

        // Viewpoint-range templates use the viewpoint organisation supplier for the reload; others
        // use the plain organisation supplier.
        boolean isInner = TemplateRangeService.handleViewPointRange("bcm_entitymembertree",
                this.getTemplateModel());

        PositionInfo selPos = getSpreadModel().getInAreaPositionByRow(getSelectorStartRow(), getSelectorStartCol());

        // Only the area under the selection is reloaded, within the range computed by the float
        // engine.
        getReportDataRefleshService().refleshByPosition(getSpreadModel(), selPos, impl.getNextRangeModel(),
                this.getModelNumber(), isInner ? (IRelaMembSupplier) this.getViewpointOrgRelaMembSupplier() : this.getOrgRelaMembSupplier(),
                (IRelaMembSupplier) this.getPeriodRelaMembSupplier());
        
        //服务器端清除区域外多余的填充数据区域
        AutoFloatLogicImpl.clearNoDataRC(getSpreadModel(), this);
        
        // 填充序号列
        AutoFloatUtil.reGenerateSeqCol(getSpreadModel(), new SpreadEasyInvoker(this.getClientViewProxy(),
                "report"));
        // 浮动计算后，将前台的公式复制到浮动区域内
        ReportFormulaUtil.copyExcel(getSpreadModel(), this.getClientViewProxy(),
                "report");

        // 更新结果到前台视图
        updateFrontFormulaToData();
        // Date cells are converted before values go to the client.
        convertDateTypeCell();
        // needCheckPerm exists in ThreadCache only around the value push, so only that push checks
        // permissions.
        ThreadCache.put("needCheckPerm", 1);
        updateClientSpreadValues();
        ThreadCache.remove("needCheckPerm");
        setICMemeberBackgroundColor();
        cacheSpreadModel();
    }

    /**
     * Returns a new service on each call.
     */
    public ReportDataRefleshService getReportDataRefleshService() {
        return new ReportDataRefleshService();
    }
    
    /**
     * True when paging is off, or when the selected area either is not paged or its background
     * preparation is complete; false when nothing is selected or preparation is still running.
     */
    public boolean isCompleteCache() {
        int pageSize = AutoFloatLogicImpl.getPageSizeSetting(this.getModelId());
        // A page size of -1 means dynamic paging is off, so there is nothing to wait for.
        if (pageSize == -1) {// 未开启动态表报
            return true;
        }
        // No base point means no float area is selected; false is returned without a message.
        final BasePointInfo curBPos = this.getCurSelBasePointInfo();
        if (curBPos == null) {
            return false;
        }
        IPageCache pageCache = this.getPageCache();
        // The notuse_page key combines the result-page cache key and the area's original range;
        // its presence means the area does not page.
        Object isExit = pageCache.get(
                "notuse_page" + ResultPageManager.getCacheKey(pageCache)
                        + curBPos.getOriginalDynaRange());
        // Only paged areas need the completion marker in the application cache; without it the
        // user is told to retry.
        if (isExit == null) {
            if (AppCacheServiceHelper.get(ResultPageManager.getCompleteKey(pageCache)) == null) {
                this.getView().showMessage(
                        ResManager.loadKDString("数据准备中，请稍后重试。", "AbstractMultiReportPlugin_288", "fi-bcm-formplugin", new Object[] {}));
                return false;
            }
        }
        return true;
    }
    
    /**
     * 浮动扩展数据显示更多
     */
    private void extDataShowMore() {
        // Loads the next page of extended data for the area under the selection.
        int r = getSpreadSelector().getStartRow();
        int c = getSpreadSelector().getStartCol();
        getView().showLoading(new LocaleString(
                ResManager.loadKDString("数据加载中，请稍后...", "AbstractMultiReportPlugin_20", "fi-bcm-formplugin", new Object[0])));
        ExtReportViewHandle viewHandle = new ExtReportViewHandle(this.getClientViewProxy(),
                "report", this.getView());
        viewHandle.setPlugin(this);
        String modelShowNumber = MemberReader.findModelSNumberById(getModelId());
        ExtReportModelHandle modelHandle = new ExtReportModelHandle(getModelId(), modelShowNumber,
                this.getSpreadModel(), this.getTemplateModel(), viewHandle);
        // Page size comes from the extended-data setting, not the float setting.
        modelHandle.setPageSize(ExtDataHandleService.getPageSizeSetting(getModelId()));

        // Old sequence information is cleared before paging so the sequence column can be rebuilt
        // afterwards.
        AutoFloatUtil.clearOldSeqInfo(getSpreadModel());
        // Read-only templates are passed along so the loaded rows respect that.
        modelHandle.nextPageExtDataFloat(this.getTemplateModel().getIsOnlyRead(), this.getSpreadModel(), r, c,
                this.getOrgRelaMembSupplier());
        // 填充序号列
        AutoFloatUtil.reGenerateSeqCol(getSpreadModel(), new SpreadEasyInvoker(this.getClientViewProxy(),
                "report"));
        cacheSpreadModel();
        EXTReportStyleHandle handle = new EXTReportStyleHandle(this);
        handle.statusControl();
        getView().hideLoading();
    }

	@Override
	protected boolean isExtReport() {
		// True when the template saves by dimension and any area has extend information; otherwise
		// false.
		boolean isExtReport = false;
		// 按维度保存时，检查是否存在拓展区域
		if (getTemplateModel().isSaveByDim() && getSpreadModel().getAreaManager() != null) {
			for (PositionInfo positionInfo : getSpreadModel().getAreaManager().getPostionInfoSet()) {
				if (positionInfo.getExtendInfo() != null) {
					isExtReport = true;
				}
			}
		}
		return isExtReport;
	}

	/**
	 * Decides whether clearing the whole report must be refused because of extended areas; true
	 * means refused and a tip has been shown, false means every extended area may be cleared or
	 * there is none.
	 */
	@Override
	protected boolean isCanClearExtReport() {
		// Audit trail members treated as input members for the rules below.
		Set<String>inputATs=Sets.newHashSet("EntityInput","DataCollection");
		// Members whose data source is table adjustment, used by the ERAdj and RAdj rules below.
		DynamicObjectCollection atDoc = QueryServiceHelper.query("bcm_audittrialmembertree",
				"number,datasource",
				new QFilter[]{new QFilter("model.id", "=", getModelId())});

		Set<String> cwpAt = atDoc.stream()
				.filter(d -> d.getString("datasource").equals(DataSourceEnum.TABLEADJUSTMENT.getOIndex()))
				.map(m -> m.getString("number")).collect(Collectors.toSet());

		Map<DimTypesEnum,Object> commonIdParams=getCurrentReportCommonParam("id");
		Map<DimTypesEnum,Object> commonNumParams =getCurrentReportCommonParam("number");
		Map<String, String> commonMemberMap=this.getCommonMemberMap();
		Long orgId = (Long) commonIdParams.get(DimTypesEnum.ENTITY);
		String orgNum= (String) commonNumParams.get(DimTypesEnum.ENTITY);
		Long sceneId = (Long) commonIdParams.get(DimTypesEnum.SCENARIO);
		Long yearId = (Long)commonIdParams.get(DimTypesEnum.YEAR);
		Long periodId = (Long) commonIdParams.get(DimTypesEnum.PERIOD);
		String currencyNum = (String) commonNumParams.get(DimTypesEnum.CURRENCY);
		String processNumber=commonMemberMap.get(DimTypesEnum.PROCESS.getNumber());
		// EC and DC are resolved to the organisation's actual currency for the current period
		// before comparing.
		if ("DC".equals(currencyNum) || "EC".equals(currencyNum)){
			Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), orgId , processNumber, currencyNum,yearId,periodId);
			currencyNum = pair.p2;
		}
		// Automatic conversion is read once for the organisation and period and applies to every
		// area.
		boolean isAutoConvert= ExchangeQueryHelper.getAutoConvert(getModelId(), sceneId,yearId,periodId,
				SimpleVo.newOne(orgNum,orgId));

		String at=commonMemberMap.get(DimTypesEnum.AUDITTRIAL.getNumber());
		String entyNum = (String)commonNumParams.get(DimTypesEnum.ENTITY);
		IDNumberTreeNode orgNode=MemberReader.findEntityMemberByNum(getModelNumber(),entyNum);
		// isEC means the report currency equals the organisation's own currency.
		boolean isEC=currencyNum.equals(orgNode.getCurrency());
		// The pair from this call gives the currency after conversion for the process, used by the
		// RAdj rule.
		Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), orgId , processNumber, currencyNum,0L,0L);
		// Despite its name, isPOrg is true when the entity is a leaf or label member.
		boolean isPOrg = isLeafOrLabel(DimTypesEnum.ENTITY.getNumber(),entyNum);
		for (PositionInfo positionInfo : getSpreadModel().getAreaManager().getPostionInfoSet()) {
			if (positionInfo.getExtendInfo() != null) {
				String extGroup = positionInfo.getExtendInfo().getExtGroup();
				QFilter modelQF = new QFilter("model.id", "=", getModelId());
				QFilter numQF = new QFilter("number", "=", extGroup);
				DynamicObject dy = QueryServiceHelper.queryOne("bcm_structofextend", "isparticipmerge",
						new QFilter[]{modelQF, numQF});
				// Whether the extension group takes part in merging, from its extend structure
				// record.
				boolean isInMerge=dy.getBoolean("isparticipmerge");
				boolean isCanClear=false;
				//非末级组织,EIRpt过程且为组织币种,录入类审计线索可以清除
				if(!isPOrg&&"EIRpt".equals(processNumber)&&isEC&&inputATs.contains(at)){
					isCanClear=true;
				}
				//末级组织,EIRpt过程且为组织币种,录入类审计线索且拓展不参与合并时可以清除
				if(isPOrg&&"EIRpt".equals(processNumber)&&isEC&&inputATs.contains(at)&&!isInMerge){
					isCanClear=true;
				}
				//非末级组织,IRpt过程且非组织币种,录入类审计线索可以清除
				if(!isPOrg&&"IRpt".equals(processNumber)&&!isEC&&inputATs.contains(at)){
					isCanClear=true;
				}
				//末级组织,IRpt过程且非组织币种,录入类审计线索、非自动折算且拓展不参与合并时可以清除
				if(isPOrg&&"IRpt".equals(processNumber)&&!isEC&&inputATs.contains(at)&&!isAutoConvert&&!isInMerge){
					isCanClear=true;
				}
				//ERAdj过程下,数据来源为表格调整的审计线索可以清除
				if("ERAdj".equals(processNumber)&& cwpAt.contains(at)){
					isCanClear=true;
				}
				// Merge data sources for the scenario, year and period, keyed by organisation id.
				// Example for the rules: a non-leaf organisation on EIRpt in its own currency with
				// EntityInput may be cleared, while the same as a leaf requires the group not to
				// take part in merging.
				Map<Long, String> mdsMap = MergeControlHelper.geAllMergeDs(getModelId(), sceneId,yearId,periodId);
				String mdSource = mdsMap.get(orgNode.getId());
				//末级组织合并数据来源为CSTE,拓展参与合并,EIRpt过程,EntityInput审计线索且为组织币种时可以清除
				if(isPOrg&&MergeDataSourceEnum.CSTE.getIndex().equals(mdSource)&&isInMerge
						&&"EIRpt".equals(processNumber)&&"EntityInput".equals(at)&&isEC){
					isCanClear=true;
				}
				//组织币种与转换后币种不同时,RAdj过程下数据来源为表格调整的审计线索可以清除
				if(!orgNode.getCurrency().equals(pair.p2)&&"RAdj".equals(processNumber)&& cwpAt.contains(at)){
					isCanClear=true;
				}
				// The first extended area that matches no rule stops the check; later areas are
				// not examined.
				if(!isCanClear){
					getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u8fc7\u7a0b\u3001\u5ba1\u8ba1\u7ebf\u7d22\u6210\u5458\u4e0d\u53ef\u8fdb\u884c\u6574\u8868\u6e05\u9664\u3002", "AbstractMultiReportPlugin_92", "fi-bcm-formplugin"));
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	public void closeDataSetCache() {
		// Failures are only logged, so closing the page or refreshing is never interrupted by
		// cursor cleanup.
		try {
			// 关闭每个组织模型的数据集
			String seriaStr = getPageCache().get("datamodel2datasetcacheid");
			// The cached value is JSON mapping organisation-template keys to maps of model number
			// to dataset cache id.
			if (StringUtils.isNotEmpty(seriaStr)) {
				@SuppressWarnings("unchecked")
				Map<String, Map<String, String>> orgtemp2ModelNum2CacheId = (Map<String, Map<String, String>>) SerializationUtils
						.fromJsonString(seriaStr, Map.class);
				// Every cached dataset id is closed, whatever organisation or model it belongs to.
				for (Map<String, String> dataModelNum2CacheId : orgtemp2ModelNum2CacheId.values()) {
					for (String value : dataModelNum2CacheId.values()) {
						DataSetUtil.close(value);
					}
				}
			}
			// Keys are removed from both the page cache and ThreadCache so neither a later request
			// nor the current one reuses closed cursors.
			getPageCache().remove("datamodel2datasetcacheid");
			getPageCache().remove("originRange2Cursors");
			ThreadCache.remove("datamodel2datasetcacheid");
			ThreadCache.remove("originRange2Cursors");
			// Cached result pages for the spread model are cleared as well.
			ResultPageManager.clearCache(getPageCache(), getSpreadModel());
		} catch (Exception e) {
			log.error(e);
		}
	}

    /**
     * 构建EPM报表参数对象
     */
    private JSONObject getEPMReportObject(List<Long> selectTemplateIds) {
        // Builds the JSON handed to EPMUtils for the external client link: the selected report
        // ids, the ids of entity, year, period, currency and scenario, and the member ids of page
        // and filter dimensions.
        String modelNum = MemberReader.findModelNumberById(this.getModelId());
        Map<String, Pair<Long, String>> currentReportCommonParam4Pair = getCurrentReportCommonParam4Pair();
        Long orgId = currentReportCommonParam4Pair.get(SysDimensionEnum.Entity.getNumber()).p1;
        Long sceneId = currentReportCommonParam4Pair.get(SysDimensionEnum.Scenario.getNumber()).p1;
        Long yearId = currentReportCommonParam4Pair.get(SysDimensionEnum.Year.getNumber()).p1;
        Long periodId = currentReportCommonParam4Pair.get(SysDimensionEnum.Period.getNumber()).p1;
        Long currencyId = currentReportCommonParam4Pair.get(SysDimensionEnum.Currency.getNumber()).p1;
        // isonlyquery equal to the text true gives ReportFormType 0; anything else, including no
        // parameter, gives 1.
        String isOnlyQuery = (String) getView().getFormShowParameter().getCustomParam("isonlyquery");
        // 页面维度成员
        Map<String, Long> pageDimensions = new HashMap<>(16);
        // Members that cannot be found in the model are left out of the map rather than sent with
        // an empty id.
        getSpreadModel().getFilter().getPageDomain().getAllMembers().forEach(e -> {
            String dimNum = e.getDimension().getNumber();
            String number = e.getNumber();
            IDNumberTreeNode numberTreeNode = MemberReader.findMemberByNumber(modelNum, dimNum, number);
            if (numberTreeNode != null) {
                pageDimensions.put(dimNum, numberTreeNode.getId());
            }
        });
        // 过滤维度成员
        Map<String, Long> filterDimensions = new HashMap<>(16);
        getSpreadModel().getFilter().getFilterDomain().getAllMembers().forEach(e -> {
            String dimNum = e.getDimension().getNumber();
            String number = e.getNumber();
            IDNumberTreeNode numberTreeNode = MemberReader.findMemberByNumber(modelNum, dimNum, number);
            if (numberTreeNode != null) {
                filterDimensions.put(dimNum, numberTreeNode.getId());
            }
        });
        JSONObject reportObject = new JSONObject();
        reportObject.put("ReportIds", selectTemplateIds);
        reportObject.put("EntityId", orgId);
        reportObject.put("YearId", yearId);
        reportObject.put("PeriodId", periodId);
        reportObject.put("CurrencyId", currencyId);
        reportObject.put("ScenarioId", sceneId);
        reportObject.put("ReportFormType", "true".equals(isOnlyQuery) ? 0 : 1);
        reportObject.put("PageDimensions", pageDimensions);
        reportObject.put("FilterDimensions", filterDimensions);
        return reportObject;
    }

	/**
	 * Runs the rules that sync extended data into the cube, then writes an operation log entry.
	 */
	protected void execExtData2OlapBizRule() {
		// Returns silently when rules are not to run, when a committed report must not run rules,
		// or when no rule parameter, process or currency can be resolved.
		if (!willExecuteBizRule()) {
			return;
		}

		if (isCommitNotExcuteRule()) {
			return;
		}
		// getBizRuleExecParam returns null for closed periods, archives, locked flows, committed
		// or completed reports and missing entities.
		BizRuleExecParam param = getBizRuleExecParam();
		if (param == null) {
			return;
		}
		Pair<Long, String> processMemberPair = param.getCommonParam().getDimMemberPair(PresetConstant.PROCESS_DIM);
		if (processMemberPair == null) {
			return;
		}
		Pair<Long, String> currencyMemberPair = param.getCommonParam().getDimMemberPair(PresetConstant.CURRENCY_DIM);
		if (currencyMemberPair == null) {
			return;
		}
		String processNumber = processMemberPair.p2;

		// 根据组织判断本外币
		Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");
		// The organisation's currency decides which pair of processes runs; without it the ids are
		// logged and nothing runs.
		DynamicObject currencyDynaObj = getCurrencyDynaObjByOrgId((Long) idMap.get(DimTypesEnum.ENTITY),
				Long.parseLong(idMap.get(DimTypesEnum.YEAR).toString()),
				Long.parseLong(idMap.get(DimTypesEnum.PERIOD).toString()));
		if (currencyDynaObj == null) {
			log.warn(idMap.toString());
			return;
		}
		// Same currency with EIRpt, ERAdj or ERpt runs EIRpt and then ERAdj. Example: ERpt in the
		// organisation's currency runs those two and not ERpt itself.
		if ((processNumber.equals("EIRpt") || processNumber.equals("ERAdj") || processNumber.equals("ERpt"))
				&& currencyMemberPair.p2.equals(currencyDynaObj.getString("number"))) {
			// 币种与组织币种一致时,依次按EIRpt和ERAdj执行
			log.info(String.format("===== Report_Open_Special, %s exec =====", processNumber));
			param = getBizRuleExecParam("EIRpt");
			log.info("Report_ExtData2OlapBizRule, EIRpt exec start");
			BizRuleExecStarter.execBizRuleNew(BizRuleExecuteTypeEnum.RPT_ONLY, getTemplateId(),
					BizRuleExecMethodEnum.EXT_TEMP_SYN, param);
			log.info("Report_ExtData2OlapBizRule, EIRpt exec end");

			param = getBizRuleExecParam("ERAdj");
			log.info("Report_ExtData2OlapBizRule, ERAdj exec start");
			BizRuleExecStarter.execBizRuleNew(BizRuleExecuteTypeEnum.RPT_ONLY, getTemplateId(),
					BizRuleExecMethodEnum.EXT_TEMP_SYN, param);
			log.info("Report_ExtData2OlapBizRule, ERAdj exec end");
		} else if ((processNumber.equals("IRpt") || processNumber.equals("RAdj") || processNumber.equals("Rpt"))
				&& !currencyMemberPair.p2.equals(currencyDynaObj.getString("number"))) {
			// 币种与组织币种不一致时,依次按IRpt和RAdj执行
			log.info(String.format("===== Report_Open_Special, %s exec =====", processNumber));
			param = getBizRuleExecParam("IRpt");
			log.info("Report_ExtData2OlapBizRule, IRpt exec start");
			BizRuleExecStarter.execBizRuleNew(BizRuleExecuteTypeEnum.RPT_ONLY, getTemplateId(),
					BizRuleExecMethodEnum.EXT_TEMP_SYN, param);
			log.info("Report_ExtData2OlapBizRule, IRpt exec end");

			param = getBizRuleExecParam("RAdj");
			log.info("Report_ExtData2OlapBizRule, RAdj exec start");
			BizRuleExecStarter.execBizRuleNew(BizRuleExecuteTypeEnum.RPT_ONLY, getTemplateId(),
					BizRuleExecMethodEnum.EXT_TEMP_SYN, param);
			log.info("Report_ExtData2OlapBizRule, RAdj exec end");
		} else {
			// Any other combination, such as IRpt in the organisation's own currency, runs once
			// with the current parameters.
			BizRuleExecStarter.execBizRuleNew(BizRuleExecuteTypeEnum.RPT_ONLY, getTemplateId(),
					BizRuleExecMethodEnum.EXT_TEMP_SYN, param);
		}
		// A logging failure is swallowed so it cannot undo the completed sync.
		try {
			writeMultiLangLog(
					new OpNameMultiLangEnumBridge("\u62d3\u5c55\u6570\u636e\u540c\u6b65\u591a\u7ef4", "CslReportProcessPlugin_291", "fi-bcm-formplugin",
							"extData2Olap"),
					new OPDescMultiLangEnumBridge("%s :\u64cd\u4f5c\u6210\u529f\u3002", "CslReportProcessPlugin_28", "fi-bcm-formplugin",
							new String[]{getTemplateModel().getName()}));
		} catch (Exception e) {
			log.error(e);
		}

	}

	/**
	 * Asks the client for its spread JSON; the client calls invokeAction, which dispatches to
	 * showFormulaView with that JSON.
	 */
	private void beforeShowFormulaView() {
		Map<String, String> params = new HashMap<>();
		params.put("callback", "invokeAction");
		params.put("invokemethod", "showFormulaView");
		// Same round trip is used by the version-save, formula-log and conversion-formula views
		// with their own invokemethod.
		SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "report", params);// 调用前端的getSpreadJson方法，回调invokeAction
	}

	/**
	 * Requests the client JSON so showReportVersionSaveView receives the current layout.
	 */
	private void beforeshowReportVersionSaveView() {
		Map<String, String> params = new HashMap<>();
		params.put("callback", "invokeAction");
		params.put("invokemethod", "showReportVersionSaveView");
		SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "report", params);// 调用前端的getSpreadJson方法，回调invokeAction
	}
	/**
	 * 报表版本数据保存
	 */
	public void showReportVersionSaveView(String json) {
		// Opens the version-save form with the common parameters; closing it returns through
		// bcm_reportversion.
		FormShowParameter formShowParameter = buildCommonFormShowParameter(json, ShowType.Modal);
		formShowParameter.setCaption(ResManager.loadKDString("\u8868\u6837\u6570\u636e\u4fdd\u5b58\u7248\u672c","CslReportProcessPlugin_297","fi-bcm-formplugin"));
		formShowParameter.setFormId("bcm_reportversion");
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_reportversion"));
		getView().showForm(formShowParameter);
	}
	/**
	 * 查看报表版本
	 */
	public void showReportVersionView() {
		// The version lookup reads the common parameters, so they must be built before the report
		// version is searched.
		FormShowParameter formShowParameter = buildCommonFormShowParameter("", ShowType.Modal);
		formShowParameter.setFormId("bcm_reportversionview");
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_reportversion"));
		// Without a stored version a tip is shown and no form opens.
		DynamicObject verrpt = ReportVersionDataHandle.getRptReportVersion(formShowParameter);
		if (verrpt == null) {
			getView().showTipNotification(
					ResManager.loadKDString("\u5f53\u524d\u62a5\u8868\u65e0\u7248\u672c\u6570\u636e\u3002", "CslReportProcessPlugin_296", "fi-bcm-formplugin"));
			return;
		}
		formShowParameter.setCustomParam("rptverid", verrpt.getLong("id"));
		formShowParameter.setCustomParam("sheetname", getEffectiveSheet().getSheetName());
		getView().showForm(formShowParameter);
	}
	
	/**
	 * Opens the formula view as a report view and tells it whether the report has extended or
	 * float areas.
	 */
	public void showFormulaView(String json) {
		FormShowParameter formShowParameter = buildCommonFormShowParameter(json, ShowType.Modal);
		formShowParameter.setFormId("bcm_tempformula_view");
		formShowParameter.setCustomParam("isreport", true);// 是否是报表
		// Extended or float reports need the view to handle rows that exist only after expansion.
		formShowParameter.setCustomParam("isfloat", DynamicUtils.isExtOrFloatReport(this.getSpreadModel()));// 是否拓展或浮动报表
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_tempformula_view"));
		this.getView().showForm(formShowParameter);
	}

	/**
	 * Builds parameters shared by the formula, version and compare views: serialised spread and
	 * template models, client JSON, organisation number, period and year numbers, report status
	 * and the ids of year, period, scenario, entity and currency.
	 */
	public FormShowParameter buildCommonFormShowParameter(String json, ShowType showType) {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setParentPageId(this.getView().getPageId());
		formShowParameter.getOpenStyle().setShowType(showType);
		formShowParameter.setCustomParam("sm", JsonSerializerUtil.toJson(this.getSpreadModel()));
		formShowParameter.setCustomParam("template_model", ObjectSerialUtil.toByteSerialized(this.getTemplateModel()));
		formShowParameter.setCustomParam("template_id", this.getTemplateModel().getId());
		formShowParameter.setCustomParam("json", json);
		// Numbers and ids are both passed because the receiving forms read different ones.
		formShowParameter.setCustomParam("orgNum", this.getCurrentReportCommonParam("number").get(DimTypesEnum.ENTITY));
		// orgid is resolved through TreeStructureServiceHelper.getEntityBaseMemberId, while
		// reportOrgId below is the raw entity id; the two can differ.
		long orgId = TreeStructureServiceHelper.getEntityBaseMemberId(
				Long.parseLong(getCurrentReportCommonParam4StringKey("id").get(DimTypesEnum.ENTITY.getNumber()).toString()));
		formShowParameter.setCustomParam("orgid", Long.toString(orgId));

		formShowParameter.setCustomParam("tmpid", String.valueOf(this.getTemplateId()));
		formShowParameter.setCustomParam("modelNumber", this.getModelNumber());
		formShowParameter.setCustomParam("period", this.getCurrentReportCommonParam("number").get(DimTypesEnum.PERIOD));
		formShowParameter.setCustomParam("year", this.getCurrentReportCommonParam("number").get(DimTypesEnum.YEAR));
		formShowParameter.setCustomParam("reportStatus", getCurrentReportStatus());
		formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
		// Casting to long assumes every id parameter is present; a missing one would fail on
		// unboxing.
		Map<DimTypesEnum, Object> idparam = this.getCurrentReportCommonParam("id");
		long yearId = (Long) idparam.get(DimTypesEnum.YEAR);
		long periodId = (Long) idparam.get(DimTypesEnum.PERIOD);
		long sceneId = (Long) idparam.get(DimTypesEnum.SCENARIO);
		long reportOrgId = (Long) idparam.get(DimTypesEnum.ENTITY);
		long cyId = (Long) idparam.get(DimTypesEnum.CURRENCY);
		formShowParameter.setCustomParam("yearId", yearId);
		formShowParameter.setCustomParam("periodId", periodId);
		formShowParameter.setCustomParam("sceneId", sceneId);
		formShowParameter.setCustomParam("reportOrgId", reportOrgId);
		// 币种维度
		formShowParameter.setCustomParam("cyId", cyId);
		return formShowParameter;
	}

    /**
     * 版本数据对比
     */
    public void compareverdata() {
        // Big-data reports only show the big-data tip.
        if (isBigData()) {
            getView().showTipNotification(getBigDataTip());
            return;
        }
        // Common parameters first, then the selected cell; the version lookup reads them from this
        // parameter object.
        FormShowParameter formShowParameter = buildCommonFormShowParameter("", ShowType.Modal);
        formShowParameter.setFormId("bcm_versiondatacompare");
        // Row and column are passed twice, as row/col and selrow/selcol, because the compare form
        // reads both names.
        formShowParameter.setCustomParam("row",getSpreadSelector().getStartRow());
        formShowParameter.setCustomParam("col",getSpreadSelector().getStartCol());
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_versiondatacompare"));
        //获取报表版本
        DynamicObject verrpt = ReportVersionDataHandle.getRptReportVersion(formShowParameter);
        // Without a stored version the compare form does not open.
        if (verrpt  == null) {
            getView().showTipNotification(ResManager.loadKDString("当前报表无版本数据。", "CslReportProcessPlugin_296", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // The selected cell's value and, when available, its info text are sent for display.
        SpreadSelector selector = getSpreadSelector();
        if (selector != null) {
            Integer row = selector.getStartRow();
            Integer col = selector.getStartCol();
            formShowParameter.setCustomParam("selrow", row);
            formShowParameter.setCustomParam("selcol", col);
            formShowParameter.setCustomParam("value", this.getEffectiveSheet().getCell(row, col).getValue());

            // getCellInfo may return null; then no showMessage is sent.
            Map<String, Object> cellInfo = getCellInfo(true,true);
            if (cellInfo != null)
                formShowParameter.setCustomParam("showMessage",cellInfo.get("infoText").toString());
        }
        formShowParameter.setCustomParam("rptverid",verrpt.getLong("id"));
        getView().showForm(formShowParameter);
    }

    /**
     * 查看公式日志
     */
    private void beforeShowFormulaLogView() {

        // Requests the client JSON for the formula log view.
        Map<String, String> params=new HashMap<>();

        params.put("callback", "invokeAction");
        params.put("invokemethod", "showFormulaLogView");

        SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "report", params);
    }

    public void showFormulaLogView(String json) {
        // The json argument is overwritten below, so the view always shows the template's report
        // layout with personalised formulas.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_formula_log_view");
        formShowParameter.setParentPageId(getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The base entity member id is used to load personalised formulas and locks.
        long orgId = TreeStructureServiceHelper.getEntityBaseMemberId(Long.parseLong(getCurrentReportCommonParam4StringKey("id").get(DimTypesEnum.ENTITY.getNumber()).toString()));
        String orgNumber = getCurrentReportCommonParam4StringKey("number").get(DimTypesEnum.ENTITY.getNumber()).toString();
        // Report data is preferred; template data is used when the template has none.
        String spreadSerial = StringUtils.isNotEmpty(getTemplateModel().getRptData())  ? getTemplateModel().getRptData()
            : getTemplateModel().getData();
        SpreadManager sm = JsonSerializerUtil.toSpreadManager(spreadSerial);
        // Personalised formulas and locks are merged into the spread model before it is
        // serialised.
        List<Cell> cells =SpecialCalLogic.loadMyTemplateFormulasAndLocks(sm, getTemplateModel().getModelId(), getTemplateModel().getId(), orgId, true);
        // The template's report spread JSON replaces the argument and is then patched with the
        // collected cells.
        json = getTemplateModel().getRptSpreadJson();
        json = TempFormulaUtil.dealSpreadJson(cells, sm.getBook().getSheet(0).getSheetName(), json);
        formShowParameter.setCustomParam("sm", JsonSerializerUtil.toJson(sm));
        formShowParameter.setCustomParam("json", json);
        formShowParameter.setCustomParam("reportStatus", getCurrentReportStatus());
        formShowParameter.setCustomParam("templateId", getTemplateModel().getId());
        formShowParameter.setCustomParam("orgId", Long.toString(orgId));
        formShowParameter.setCustomParam("orgNumber", orgNumber);
        formShowParameter.setCustomParam("periodId", getCurrentReportCommonParam("id").get(DimTypesEnum.PERIOD));
        formShowParameter.setCustomParam("yearId", getCurrentReportCommonParam("id").get(DimTypesEnum.YEAR));
        formShowParameter.setCustomParam("scenarioId", getCurrentReportCommonParam("id").get(DimTypesEnum.SCENARIO));
        formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());

        this.getView().showForm(formShowParameter);
    }

    /**
     * 锁定工具栏，根据流程状态锁定按钮
     */
    @Override
    protected void lockToolbar(boolean success) {
        // Enables or disables the editing and workflow buttons together; mutexControl passes false
        // when another session holds the report.
        setRPTEnable(success, "btn_save", "btn_complete", "btn_weaving", "btn_commit", "btn_back", "btn_batchoprt", "btn_check", "btn_datacollect",
            "btn_modify", "btn_checkupchk", "btn_selectdynaitem", "btn_postil", "btn_convert", "btn_mergesum", "btn_dataunit", "linkquery",
            "query_export", "btn_datatrace", "btn_more", "btn_more_normal", "btn_calculate", "btn_refresh", "ebexport", "ebimport");
    }

    /**
     * 转换公式
     */
    private void beforeShowCvtFormulaView() {
        Map<String, String> params=new HashMap<>();
        params.put("callback", "invokeAction");
        params.put("invokemethod", "showCvtFormulaView");

        SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "report", params);
	}
	/**
	 * Keeps notSave in step with btn_save: enabling removes the flag, disabling sets it, and
	 * isCanSave reads it.
	 */
	@Override
    public void setRPTEnable(Boolean value, String... ctlKeys) {
        super.setRPTEnable(value, ctlKeys);
        // Keys other than btn_save leave the flag alone.
        if (Lists.newArrayList(ctlKeys).contains("btn_save")) {
            if (value)
                getPageCache().remove("notSave");
            else
                getPageCache().put("notSave", "0");
        }
    }

    /**
     * Opens the conversion formula view with the serialised template and spread models and the
     * client JSON.
     */
    public void showCvtFormulaView(String json) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_tempcvtformula_view");
        formShowParameter.setParentPageId(getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam(KEY_TEMPLATE_MODEL, this.getTemplateModelSerial());
        formShowParameter.setCustomParam(KEY_SPREAD_MODEL, JsonSerializerUtil.toJson(this.getSpreadModel()));
        // The target scenario is passed only when the form has a scenario field.
        if(getModel().getDataEntityType().getProperties().containsKey("bcm_scenemembertree")){
            DynamicObject scenario = (DynamicObject)getModel().getValue("bcm_scenemembertree");
            formShowParameter.setCustomParam("convert2scenarioid", scenario.getString("id"));
            formShowParameter.setCustomParam("convert2scenarionumber", scenario.getString("number"));
        }
        formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        formShowParameter.setCustomParam("json", json);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Returns the schemes usable for single-report collection. Each filter below mutates the list
     * in place, so their order is the narrowing order.
     */
    private List<Long> getSchemeIds() {
        Long modelid = getModelId();
        Collection<Long> allVersionTemplateIds = TemplateUtils.getAllVersionTemplateIds(Sets.newHashSet(Long.valueOf(getTemplateId())));
        List<Long> schmeIds = IntegrationUtil.querySchemeIdsByTemplateIds(modelid, Sets.newHashSet(allVersionTemplateIds));
        // Schemes tied to any version of this template are combined with those from
        // querySchemeIdsByEAS2NG.
        schmeIds.addAll(IntegrationUtil.querySchemeIdsByEAS2NG(modelid));
        // 剔除无提取权限的集成方案
        List<Long> noPermIds = DIIntegrationUtil.getCurrentUserNoPermDIScheme(getModelId());
        // Schemes the user has no extraction permission for are removed.
        schmeIds.removeAll(noPermIds);

        // Keeps only schemes assigned to the current organisation, see filterSchemeAssignOrg.
        filterSchemeAssignOrg(schmeIds);

        // 过滤场景、日期不相同的集成方案
        filterSchemeByScenarioAndDate(schmeIds);

        // Finally keeps only schemes whose source is the EASREPProduct integration product.
        filterSchemeSupportSingleRptCollect(schmeIds);
        return schmeIds;
    }

    /**
     * 触发集成执行采集操作
     */
    private void actionSchemeCollect() {
        // Each check throws a KDBizException to stop collection: period status, organisation
        // permission, process on a non-leaf organisation, merge flow lock or archive, then the
        // version lock.
        Long modelid = this.getModelId();
        this.handlePeriodManager(modelid);
        this.checkOrgMemberPerm("notice_collect");
        this.checkProcess();
        this.checkMergeECFlowstatusOfOrg(modelid);
        handleEntVersion(modelid);
        // With no remaining schemes a tip is shown instead of the list.
        List<Long> schmeIds = this.getSchemeIds();
        // The selector is a modal 960 by 580 single-select list restricted to the remaining scheme
        // ids.
        if (!schmeIds.isEmpty()) {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setMultiSelect(false);
            OpenStyle openStyle = showParameter.getOpenStyle();
            openStyle.setShowType(ShowType.Modal);
            StyleCss css = new StyleCss();
            css.setWidth("960");
            css.setHeight("580");
            openStyle.setInlineStyleCss(css);
            showParameter.setBillFormId("bcm_isscheme");
            showParameter.setShowTitle(false);
            showParameter.setMultiSelect(false);
            showParameter.setLookUp(true);
            showParameter.setCustomParam("modelid", modelid);
            showParameter.setFormId("bcm_inte_listf7");
            // Restricting by id keeps the user from picking a scheme that failed the filters.
            ArrayList<QFilter> filters = Lists.newArrayList(new QFilter("id", "in", schmeIds));
            showParameter.getListFilterParameter().setQFilters(filters);

            // The selection returns through btn_schemecollect, handled by schemeCollectCallback;
            // btn_collect opens the same list.
            showParameter.setCloseCallBack(new CloseCallBack(this, "btn_schemecollect"));
            getView().showForm(showParameter);
        } else {
            getView().showTipNotification(ResManager.loadKDString("没有支持单表采集的集成方案需要执行。", "CslReportProcessPlugin_12", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * 检查当前组织企业版本或引用情况
     */
    private void handleEntVersion(Long modelid) {

        // Throws when MergeControlHelper.isQuoteLocked is true for the current organisation,
        // scenario, year and period.
        Map<String, Pair<Long, String>> currentReportCommonParam4Pair = getCurrentReportCommonParam4Pair();
        Pair<Long, String> entityPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Entity.getNumber());
        Pair<Long, String> scene = currentReportCommonParam4Pair.get(SysDimensionEnum.Scenario.getNumber());
        Pair<Long, String> periodPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Period.getNumber());
        Pair<Long, String> yearPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Year.getNumber());
        // Ids of the four members come from the current report parameters.
        boolean isEnver = MergeControlHelper.isQuoteLocked(modelid, scene.p1, yearPair.p1, periodPair.p1, entityPair.p1);
        if (isEnver) {
            throw new KDBizException(
                ResManager.loadKDString("当前组织未版本化，不能执行采集。", "IntegrateDispatcher2_6", "fi-bcm-business", new Object[0]));
        }
    }

    /**
     * Keeps only schemes whose source is EASREPProduct; an empty list is returned unchanged
     * without a query.
     */
    private void filterSchemeSupportSingleRptCollect(List<Long> schmeIds) {
        if (schmeIds.isEmpty()) {
            return;
        }
        // Schemes are loaded by id together with the source condition.
        QFBuilder qf = new QFBuilder("id", "in", schmeIds);
        qf.add("issrc.number", "in", new String[] {IntegrateProductEnum.EASREPProduct.getNumber()});
        DynamicObject[] dyns = BusinessDataServiceHelper.load("bcm_isscheme", "id", qf.toArray());
        // The list is cleared and refilled from the query, so its order follows the query result.
        schmeIds.clear();
        for (DynamicObject dyn : dyns) {
            schmeIds.add(dyn.getLong("id"));
        }

    }

    /**
     * 启用期间管理校验
     */
    private void handlePeriodManager(Long modelid) {
        // Only with period management (CM012) on: the organisation's data period must be open.
        boolean periodManage = ConfigServiceHelper.getBoolParam(modelid, "CM012");
        if (periodManage) {
            Map<String, Pair<Long, String>> currentReportCommonParam4Pair = getCurrentReportCommonParam4Pair();
            Pair<Long, String> entityPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Entity.getNumber());
            Pair<Long, String> scene = currentReportCommonParam4Pair.get(SysDimensionEnum.Scenario.getNumber());
            Pair<Long, String> periodPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Period.getNumber());
            Pair<Long, String> yearPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Year.getNumber());
            // The organisation is passed by number and the other members by id.
            Boolean dataStatus = PeriodSettingHelper.checkPeriodStatus(modelid, entityPair.p2, scene.p1, yearPair.p1, periodPair.p1, "datastatus");
            // A null status counts as not open.
            if (dataStatus == null || !dataStatus) {
                throw new KDBizException(
                    ResManager.loadKDString("当前组织数据期间未开启或已关闭，无法进行操作。", "CslReportProcessPlugin_21", "fi-bcm-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 判断组织智能合并流程情况
     */
    private void checkMergeECFlowstatusOfOrg(Long modelid) {
        // Refuses collection when the organisation's merge flow is locked or archived for the
        // default currency, then when the scenario, year and period are archived.
        Map<String, Pair<Long, String>> currentReportCommonParam4Pair = getCurrentReportCommonParam4Pair();
        Pair<Long, String> entityPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Entity.getNumber());
        Pair<Long, String> scene = currentReportCommonParam4Pair.get(SysDimensionEnum.Scenario.getNumber());
        Pair<Long, String> periodPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Period.getNumber());
        Pair<Long, String> yearPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Year.getNumber());
        Pair<Long, String> currencyPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Currency.getNumber());
        // For EC, the selected currency is compared as is; for other currencies the organisation's
        // real currency is looked up.
        Pair<Long, String> currencyRealPair = currencyPair;
        // Example: an organisation whose own currency is CNY blocks collection on CNY, EC or DC
        // when its flow is locked, while USD is let through.
        if (!"EC".equals(currencyPair.p2)) {
            Map<Long, Pair<Long, String>> currencyDynaByOrgId = DimensionServiceHelper.getCurrencyDynaByOrgIds(modelid,
                new Long[] {entityPair.p1});
            currencyRealPair = Pair.onePair(currencyDynaByOrgId.get(entityPair.p1).p1, currencyDynaByOrgId.get(entityPair.p1).p2);
        }
        // Organisations returned here are those with a locked merge flow.
        Set<Long> orgSet = IntegrationUtil.getMergeECFlowstatusOfOrgs(modelid, scene.p1, yearPair.p1, periodPair.p1,
            new Long[] {entityPair.p1});
        // The block applies to EC, DC or the organisation's own currency only.
        if (!orgSet.isEmpty() &&
            ("EC".equals(currencyPair.p2) || "DC".equals(currencyPair.p2) || currencyRealPair.p2.equals(currencyPair.p2))) {
            throw new KDBizException(
                ResManager.loadKDString("当前组织的智能合并默认币流程已锁定，不允许执行采集。", "CslReportProcessPlugin_132", "fi-bcm-formplugin", new Object[0]));
        }
        Set<Long> archiveOrgSet = IntegrationUtil.getMergeECFlowArchiveStatusOfOrgs(modelid, scene.p1, yearPair.p1, periodPair.p1,
            new Long[] {entityPair.p1});
        if (!archiveOrgSet.isEmpty() &&
            ("EC".equals(currencyPair.p2) || "DC".equals(currencyPair.p2) || currencyRealPair.p2.equals(currencyPair.p2))) {
            throw new KDBizException(
                ResManager.loadKDString("当前组织的智能合并默认币流程已归档，不允许执行采集。", "CslReportProcessPlugin_131", "fi-bcm-formplugin", new Object[0]));
        }
        // 归档校验
        try {
            // Archive check by member numbers; a KDBizException is rethrown, any other error is
            // logged and ignored so lookup failures do not block collection.
            String sceneNum = MemberReader.findScenaMemberById(modelid, scene.p1).getNumber();
            String yearNum = MemberReader.findFyMemberById(modelid, yearPair.p1).getNumber();
            String periodNum = MemberReader.findPeriodMemberById(modelid, periodPair.p1).getNumber();
            boolean isArchive = LockScopeServiceHelper.isExistArchiving(modelid, sceneNum, yearNum, periodNum);
            if (isArchive) {
                throw new KDBizException(
                    ResManager.loadKDString("当前组织的智能合并默认币流程已归档，不允许执行采集。", "CslReportProcessPlugin_131", "fi-bcm-formplugin", new Object[0]));
            }
        } catch (KDBizException e) {
            // Rethrown so the archive message reaches the user.
            throw e;
        } catch (Exception e) {
            log.error(e);
        }

    }

    /**
     * Before the parent stores posted values, MyCompany cells shown with a path have their
     * bracketed parts stripped from the posted text.
     */
    @Override
    protected void beforeUpdateMultiValue(NotifyEvent e) {
        // Either parameter switches the path handling on.
        boolean isCmhkShowMcPath = ConfigServiceHelper.getBoolParam(getModelId(), "isCmhkShowMcPath")
                || ConfigServiceHelper.getBoolParam(getModelId(), "isShowMcPath");

        if (isCmhkShowMcPath) {
            SpreadPostDataInfo dataInfo = (SpreadPostDataInfo) e.getParam();
            List<LinkedHashMap<String, Object>> values = dataInfo.getValues();
            for (LinkedHashMap<String, Object> value : values) {
                // Each posted value is checked on its own row and column.
                int firstr = Integer.parseInt(value.get("r").toString());
                int firstc = Integer.parseInt(value.get("c").toString());
                // Both base point and area are needed to tell float MyCompany cells apart.
                BasePointInfo basePointInfo = TemplateFloatUtil.getBasePointInfoByRowAndCol(getSpreadModel(), firstr, firstc);
                PositionInfo ps = TemplateFloatUtil.getPositionInfoByRowAndCol(getSpreadModel(), firstr, firstc);
                List<LinkedHashMap<String, Object>> temp = Lists.newArrayList(value);
                // The dynamic dimension values of the posted cell show whether MyCompany floats
                // there.
                HashMultimap<String, String> dynaDimValues = FloatLogicImpl.getCellDynaDimValues(temp, basePointInfo, ps);
                Set<Map.Entry<String, String>> entries = dynaDimValues.entries();

                // Float cells are stripped when MyCompany is among their dynamic dimensions.
                if (basePointInfo != null && ps != null) {
                    for (Map.Entry<String, String> map : entries) {
                        if (DimTypesEnum.MYCOMPANY.getNumber().equals(map.getKey())) {
                            replateMcValue(value);
                        }
                    }
                } else {
                    // Outside float areas, an extended MyCompany column pattern triggers the same
                    // stripping.
                    PositionInfo.FloatMemDisplayPattern extMcFloatPattern = TemplateFloatUtil.getExtMcFloatPattern(getSpreadModel(), firstr, firstc);
                    if (extMcFloatPattern != null) {
                        replateMcValue(value);
                    }
                }
            }
        }
        // The parent always runs, with the values already rewritten.
        super.beforeUpdateMultiValue(e);
    }


    /**
     * Removes every bracketed part, including the brackets, from the posted value, which must be a
     * String. Example: A[B]C becomes AC.
     */
    private void replateMcValue(LinkedHashMap<String, Object> value) {
        // 去掉值中所有方括号内容
        String regex = "\\[([^\\]]*)\\]";
        // The pattern matches an opening bracket, any characters except a closing bracket, and the
        // closing bracket.
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher((String) value.get("v"));
        String newValue = m.replaceAll("");
        value.put("v", newValue);
    }

    /**
     * For a non-leaf organisation, collection requires the CSTE process; leaf organisations pass
     * with any process.
     */
    private void checkProcess() {
        Map<String, Pair<Long, String>> currentReportCommonParam4Pair = getCurrentReportCommonParam4Pair();
        Pair<Long, String> entityPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Entity.getNumber());
        IDNumberTreeNode org = MemberReader.findEntityMemberById(getModelNumber(), entityPair.p1);
        // Organisation is looked up by id in the model's entity tree.
        if (!org.isLeaf()) {
            Map<String, String> commonMap = getCommonMemberMap();
            String process = commonMap.get("Process");
            if (!"CSTE".equals(process)) {
                throw new KDBizException(ResManager.loadKDString("合并节点集成取数，过程维需切换至CSTE。", "CslReportProcessPlugin_27", "fi-bcm-formplugin", new Object[0]));
            }
        }
    }

	/**
	 * Narrows schemes by scenario, period and year, then by single member mappings of year, entity
	 * and period.
	 */
	private void filterSchemeByScenarioAndDate(List<Long> schemeIds) {
		Map<DimTypesEnum, Object> map = getCurrentReportCommonParam("number");
		String scenario = map.get(DimTypesEnum.SCENARIO).toString();
		String year = map.get(DimTypesEnum.YEAR).toString();
		String period = map.get(DimTypesEnum.PERIOD).toString();
		String entity = map.get(DimTypesEnum.ENTITY).toString();
		// Each call mutates schemeIds in place.
		IntegrationUtil.filterSchemeByScenarioAndDate(getModelId(), scenario, period, year, schemeIds);
		// Mapped year, entity and period members are checked against the current numbers.
		IntegrationUtil.filterIdSingleMapMems(
				MemberReader.getDimensionIdByNum(getModelId(), DimTypesEnum.YEAR.getNumber()), schemeIds, year);
		IntegrationUtil.filterIdSingleMapMems(
				MemberReader.getDimensionIdByNum(getModelId(), DimTypesEnum.ENTITY.getNumber()), schemeIds, entity);
		IntegrationUtil.filterIdSingleMapMems(
				MemberReader.getDimensionIdByNum(getModelId(), DimTypesEnum.PERIOD.getNumber()), schemeIds, period);
	}

    /**
     * Keeps only schemes assigned to the current organisation; an empty list returns at once.
     */
    public void filterSchemeAssignOrg(List<Long> schmeIds) {
        if (schmeIds.isEmpty()) {
            return;
        }
        String selectProperties = "scheme,entity,entity.id,entity.number,property,propertyvalue,range,applytype";
        // Rows come ordered by scheme, then applytype descending, so within one scheme a row with
        // applytype 0 is handled after the others and its removal wins.
        DynamicObject[] schemeAssignEntitys = BusinessDataServiceHelper.load("bcm_isschemeassignentity", selectProperties, new QFilter("scheme", "in", schmeIds).toArray(), "scheme, applytype desc");
        Map<String, Pair<Long, String>> currentReportCommonParam4Pair = getCurrentReportCommonParam4Pair();
        Pair<Long, String> entityPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Entity.getNumber());
        Set<Long> temp = new HashSet<>();
        for (DynamicObject schemeAssign : schemeAssignEntitys) {
            DynamicObject entity = schemeAssign.getDynamicObject("entity");
            DynamicObject schemeDyn = schemeAssign.getDynamicObject("scheme");
            if (schemeDyn == null) {
                continue;
            }
            // Each row yields a member id, number and whether it is custom.
            Long mId = 0L;
            String mnumber = null;
            boolean isCustom = false;
            // Rows without an entity use the property value as a custom member; rows with neither
            // are skipped.
            if (entity == null) {
                isCustom = true;
                DynamicObject propertyvalue = schemeAssign.getDynamicObject("propertyvalue");
                if (ObjectUtils.isEmpty(propertyvalue)) {
                    continue;
                }
                mId = propertyvalue.getLong("id");
                mnumber = propertyvalue.getString("number");
            } else {
                mId = entity.getLong("id");
                mnumber = entity.getString("number");
            }
            // The range item expands the member by its range, such as the member itself or its
            // descendants.
            MembRangeItem rangItem = new MembRangeItem("bcm_entitymembertree", mId, mnumber,
                    RangeEnum.getRangeByVal(schemeAssign.getInt("range")), isCustom, getModelId());
            // Example: scheme 7 has an include row for a parent whose descendants contain the
            // organisation and an exclude row (applytype 0) for the organisation; the exclude row
            // comes last, so 7 is removed.
            String applytype = schemeAssign.getString("applytype");
            // Only expanded members whose number equals the current organisation number affect the
            // set.
            rangItem.matchItems(c -> {
                if (kd.bos.dataentity.utils.StringUtils.equals(entityPair.p2, c.number)) {
                    if ("0".equals(applytype)) {
                        temp.remove(schemeDyn.getLong("id"));
                    } else {
                        temp.add(schemeDyn.getLong("id"));
                    }
                }
            });
        }
        // Schemes without any matching row are dropped because the list is rebuilt only from the
        // set.
        schmeIds.clear();
        schmeIds.addAll(temp);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The open-report lock and loading mask cover the whole change; both are released at the
        // end of the method.
        BcmDLockUtil.lockOpenReport(getView().getPageId());
        getView().showLoading(new LocaleString(ResManager.loadKDString("数据加载中，请稍后...", "AbstractMultiReportPlugin_20",
                "fi-bcm-formplugin", new Object[0])));
        // shortcut_select and any field whose name starts with bcm change the report's members, so
        // the selected cell is remembered before reloading.
        boolean isChangeData = "shortcut_select".equals(e.getProperty().getName()) || e.getProperty().getName().startsWith("bcm");
        // The selector is read only when one exists, so a page without a selection records
        // nothing.
        if (isChangeData && getSpreadSelector(false) != null) {
            getCurrentReportTabInfo().setSelectCell(getSpreadSelector().getStartRow(), getSpreadSelector().getStartCol());
        }
        // The parent reloads the report for the new member.
        super.propertyChanged(e);
        switch (e.getProperty().getName()) {
            // Clearing the filter member value also clears its stored filter data and the page
            // cache entry keyed by dimension, filter_data and row.
            case "filtermember":
                EntryGrid entryGrid = (EntryGrid) this.getView().getControl("filterentry");
                if (entryGrid.getSelectRows() == null || entryGrid.getSelectRows().length == 0) {
                    break;
                }
                int selRow = entryGrid.getSelectRows()[0];
                Object newValue = e.getChangeSet()[0].getNewValue();
                if (newValue == null || StringUtils.isEmpty(String.valueOf(newValue))) {
                    this.getModel().setValue("filter_data", "", selRow);
                    Object value = this.getModel().getValue("filterdim", selRow);
                    this.getPageCache().remove(value + "filter_data" + selRow);
                }
            // The filtermember case falls through to default, which just leaves the switch.
            default:
                break;
        }
        // With isAutoFocus off, the remembered cell is reselected only when the page was opened
        // with numtomems; with it on, it is reselected after every data change with a recorded
        // cell.
        if (!ParamSettingServiceHelper.getBoolean(this.getModelId(), "isAutoFocus")) {
            if (this.getView().getFormShowParameter().getCustomParams().containsKey("numtomems") && isChangeData && getCurrentReportTabInfo().getSelRow() != -1 && getCurrentReportTabInfo().getSelCol() != -1) {
                selectCell(getCurrentReportTabInfo().getSelRow(), getCurrentReportTabInfo().getSelCol());
            }
        } else if (isChangeData && getCurrentReportTabInfo().getSelRow() != -1 && getCurrentReportTabInfo().getSelCol() != -1) {
            selectCell(getCurrentReportTabInfo().getSelRow(), getCurrentReportTabInfo().getSelCol());
        }

        // Unlocking, pushing the cache, the template-update tip and the mutex request come after
        // the reload so they see the new report.
        BcmDLockUtil.canUnlockOpenReport(getView().getPageId());
        // forcePushCache also removes the open-report lock.
        this.forcePushCache();
        this.showTipsUpdateTemplate();
        mutexControl();
        getView().hideLoading();
    }

    @Override
    public void updateClientSpreadValues() {
        // With either path parameter on, MyCompany cells are rewritten to path text before the
        // values are pushed.
        boolean isCmhkShowMcPath = ConfigServiceHelper.getBoolParam(Long.valueOf(modelId), "isCmhkShowMcPath") || ConfigServiceHelper.getBoolParam(Long.valueOf(modelId), "isShowMcPath");
        if (isCmhkShowMcPath) {
            showMCPath();
        }
        super.updateClientSpreadValues();
        // Consolidation pages anchor after the push.
        if(isCsl()){
          anchor();
        }
    }

    /**
     * Shows MyCompany members as paths through the organisation tree, for non-leaf organisations
     * only.
     */
    private void showMCPath() {
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(getModelNumber(), getCurrentOrgInfo().p1);
        // Leaf organisations have no children to show.
        if (orgNode.isLeaf()) {
            return;
        }
        Sheet sheet = getSpreadModel().getBook().getSheet(0);
        Set<PositionInfo> postionInfoSet = getSpreadModel().getAreaManager().getPostionInfoSet();
        // Children are limited to organisations in the merge structure of the current scheme,
        // scenario, year and period.
        Set<Long> orgAllChilds = orgNode.getAllChildrenIds();
        // Organisations belonging to the current consolidation scheme.
        Set<Long> orgIds = QueryServiceHelper.query("bcm_entitymembertree", "id",
                new QFilter("cslscheme", "=", getSchemeId()).toArray()).stream()
                .map(o -> o.getLong("id")).collect(Collectors.toSet());
        Map<DimTypesEnum, Object> commonFilters = getCurrentReportCommonParam("number");
        Object scenNum = commonFilters.get(DimTypesEnum.SCENARIO);
        Object fyNum = commonFilters.get(DimTypesEnum.YEAR);
        Object periodNum = commonFilters.get(DimTypesEnum.PERIOD);
        // Merge structure for the scenario, year and period numbers of the report.
        DynamicObjectCollection orgTrees = FloatDataProvider.getOrgMergeStruct((String) scenNum, (String) fyNum, (String) periodNum, getModelId(), orgIds);
        Set<Long> effOrgIds = orgTrees.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
        // The children set is mutated so only organisations present in the structure remain.
        orgAllChilds.removeIf(o -> !effOrgIds.contains(o));
        for (PositionInfo positionInfo : postionInfoSet) {
            // Every float base point's dynamic range is rewritten with its own display pattern.
            for (BasePointInfo basePoint : positionInfo.getBasePoints()) {
                PositionInfo.FloatMemDisplayPattern floatMemDisplayPattern = basePoint.getFloatMemDisplayPattern(positionInfo);
                RangeModel rangeModel = new RangeModel(basePoint.getDynaRange());
                dealMcShowPath(rangeModel, orgNode, sheet, orgAllChilds, floatMemDisplayPattern);
            }
            // Extended areas are rewritten only when MyCompany is one of their float dimensions.
            if (positionInfo != null && positionInfo.getExtendInfo() != null) {
                ExtendInfo extendInfo = positionInfo.getExtendInfo();
                List<String> floatDimNums = extendInfo.getFloatdims().stream().map(f ->
                        f.getDimension().getNumber()).collect(Collectors.toList());
                if (!floatDimNums.contains(PresetConstant.MYCOMPANY_DIM)) {
                    continue;
                }
                // Name and number is the default pattern unless the MyCompany float dimension sets
                // one.
                PositionInfo.FloatMemDisplayPattern floatMemDisplayPattern = PositionInfo.FloatMemDisplayPattern.NAMEANDNUMBER;
                for (FloatDimInfo floatDimInfo : extendInfo.getFloatdims()) {
                    if (PresetConstant.MYCOMPANY_DIM.equals(floatDimInfo.getDimension().getNumber())) {
                        floatMemDisplayPattern = floatDimInfo.getFloatMemDisplayPattern();
                    }
                }
                RangeModel rangeModel = new RangeModel(positionInfo.getAreaRange());
                this.dealMcShowPath(rangeModel, orgNode, sheet, orgAllChilds, floatMemDisplayPattern);
            }
        }
    }

    private void dealMcShowPath(RangeModel rangeModel, IDNumberTreeNode orgNode, Sheet sheet, Set<Long> orgAllChilds, PositionInfo.FloatMemDisplayPattern floatMemDisplayPattern) {
        List<IDNumberTreeNode> children = orgNode.getChildren();
        // Visits every cell of the range; cells without members or without a MyCompany member are
        // left alone.
        sheet.iteratorRangeCells(rangeModel.getY_start(), rangeModel.getY_end(), rangeModel.getX_start(), rangeModel.getX_end(), cell -> {
            if (cell != null) {
                List<IDimMember> dimMembers = cell.getMemberFromUserObject();
                if (dimMembers != null) {
                    for (IDimMember dimMember : dimMembers) {
                        if (PresetConstant.MYCOMPANY_DIM.equals(dimMember.getDimension().getNumber())) {
                            String showName = CMHKReportService.getInstance().getMCPath(getModelNumber(), orgNode, orgAllChilds, children, dimMember.getNumber(), floatMemDisplayPattern);
                            // A path is written only when non-empty, so members the service cannot
                            // place keep their value.
                            if (StringUtils.isNotEmpty(showName)) {
                                cell.setValue(showName);
                            }
                        }
                    }
                }
            }
        });
    }
    @Override
    public void actionSave() {
        // Elapsed time of the whole save is sent as a metric keyed by template number.
        long start = System.currentTimeMillis();
        checkPerm("btn_save");
        // checkmodelWhenSave returning true ends the save without saving.
        if (checkmodelWhenSave()) {
            endSave();
            return;
        }
        // Consolidation pages on an ATTotal audit trail (after association) outside quick adjust
        // save by asking the client for its spread JSON; actionSaveSpreadJson completes the save.
        if(isCsl() && isATTotal4Save() && !isWithCwp()) {
            log.startWatch();
            try {
                // Failures are marked with isSaveFail and shown, not rethrown.
                invokeSaveSpreadJsonEvent();
            } catch (Throwable t) {
                getPageCache().put("isSaveFail", "true");
                getView().showErrorNotification(t.getMessage());
                log.error("actionSave------------" + ThrowableHelper.toString(t));
            }
        } else {
            // Other pages save through the parent.
            super.actionSave();
            // CSTE with EntityInput and a CSTE merge data source copies the saved data onward into
            // IRpt.
            if(isCSTE_EntityInput() && checkMergeDataSource()) {
                // Example: when CT is dynamic storage, ATTotal under CSTE is copied to EntityInput
                // under IRpt directly; otherwise it goes CSTE to CT, then CT to IRpt.
                if(MemberReader.isDynamicStorageType(getModelNumber(), PresetConstant.PROCESS_DIM, "CT")) {
                    runAuditTrailProcess("CSTE", "IRpt");
                } else {
                    runAuditTrailProcess("CSTE", "CT");
                    runAuditTrailProcess("CT", "IRpt");
                }
                // Conversion status of Rpt is reset because its source data changed.
                Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");
                ConvertStatusHelper.resetConvertStatus(getModelId(), getCurrentOrgId(), Long.parseLong(idMap.get(DimTypesEnum.SCENARIO).toString()),
                        Long.parseLong(idMap.get(DimTypesEnum.YEAR).toString()), Long.parseLong(idMap.get(DimTypesEnum.PERIOD).toString()), "Rpt");
            }
        }
        // 监控保存指标
        long cost = System.currentTimeMillis() - start;
        // The metric is recorded for both save paths.
        BcmBizMetricsServiceHelper.bizMetrics(BcmMetricsEnum.REPORT_DATA_SAVE,
                ImmutableMap.of("tempnum", getTemplateModel().getNumber()), cost);
    }

    @Override
    public void checkAndInitExtFixValue(Cell cell, PositionInfo positionInfo, boolean isExtArea) {
        try {
            // Fills fixed values into an extended row when the user edits one of its cells; errors
            // are only logged.
            if (isExtArea && positionInfo != null && positionInfo.getExtendInfo() != null) {
                // The edited cell's own column is excluded from filling.
                String extCol = getSpreadModel().getExtHeadCol2(cell.getRow(), cell.getCol());
                Map<String, Integer> dimNum2Indexs = getSpreadModel().getExtHeadInfoColNum2Indexs(positionInfo);
                List<Map<String, Object>> cellValues = new ArrayList<>();
                List<String> cols = positionInfo.getExtendInfo().getFixValueMap().keySet().stream().collect(Collectors.toList());
                Map<String, MultiF7Results> multiF7ValueByExtMems = ExtDataUtil.getMultiF7ValueByExtMems(cols, getModelId());
                for (Map.Entry<String, String> col2FixValue : positionInfo.getExtendInfo().getFixValueMap().entrySet()) {
                    // Only fixed-value columns present in this area's head are filled.
                    if (!(col2FixValue.getKey().equals(extCol)) && dimNum2Indexs.containsKey(col2FixValue.getKey())) {
                        String fixValue = col2FixValue.getValue();
                        Cell fixCell = getEffectiveSheet().getCell(cell.getRow(), dimNum2Indexs.get(col2FixValue.getKey()));
                        // Cells already changed by the user keep their value.
                        if (fixCell == null || fixCell.isChangeVal()) {
                            continue;
                        }
                        // A column is filled only when its cell is empty and its row key is
                        // exactly 0, which marks a row without a stored key.
                        if (fixCell.getValue() != null || fixCell.getEXTROWPKID() == null || fixCell.getEXTROWPKID() != 0L) {
                            continue;
                        }
                        // Empty fixed values skip the type checks and are written as they are.
                        Variant var = new Variant(fixValue);
                        if (org.apache.commons.lang3.StringUtils.isNotEmpty(fixValue)) {
                            DataTypeEnum cellDataType = getCellDataType(fixCell);
                            // Numeric extended columns need a numeric value; otherwise enum
                            // columns are always skipped and date columns skipped when the value
                            // is not a date.
                            if (numExtFields.contains(cellDataType) ? !var.isNumeric() : (
                                    DataTypeEnum.ENUMTP == cellDataType || (
                                            DataTypeEnum.DATETP == cellDataType && !var.isDate()))) {
                                continue;
                            }
                            // Multi-select F7 columns are not prefilled.
                            if (multiF7ValueByExtMems.get(col2FixValue.getKey()) != null) {
                                continue;
                            }
                        }
                        // The model is updated first and the client update collected, so one
                        // command updates every filled cell.
                        fixCell.setValue(fixValue);
                        cellValues.add(packedUpdateCellMap(fixCell.getRow(), fixCell.getCol(), fixCell.getValue()));
                    }
                }
                if (!cellValues.isEmpty()) {
                    // Nothing is sent when no cell was filled.
                    mergeInvokeUpdateValueCommands(cellValues);
                }
            }
        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * True only when the common members are process CSTE and audit trail EntityInput together.
     */
    protected boolean isCSTE_EntityInput() {
        Map<String, String> commonMap = getCommonMemberMap();
        if ("CSTE".equals(commonMap.get("Process"))
                && "EntityInput".equals(commonMap.get("AuditTrail"))) {
            return true;
        }
        return false;
    }

    /**
     * Completes the consolidation save once the client's spread JSON arrives, then handles pending
     * tab switches, closing, shortcut changes and completion requests.
     */
    @Override
    public void actionSaveSpreadJson(String spreadJson) {
        boolean isSuccess;
        try {
           // Any exception counts as a failed save and continues with the cleanup below.
           this.saveRecord(spreadJson);

            if (this.isCsl() && this.isATTotal4Save() && !this.isWithCwp()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "CslReportProcessPlugin_30", "fi-bcm-formplugin", new Object[0]));
            }

            // When the model locks reported data, the user is told that locked combinations were
            // not saved.
            if (OlapServiceHelper.checkMeasure(this.getModelNumber(), FacTabFieldDefEnum.FIELD_LOCK.getField())) {
                this.getView().showSuccessNotification(ResManager.loadKDString("当前体系已开启了报表上报数据锁定功能，已锁定的维度组合数据不会被保存。", "CslReportProcessPlugin_034_301", "fi-bcm-formplugin", new Object[0]));
            }

            this.anchor();
            this.setModified(false);
            isSuccess = true;
            // save2refresh lets the following refreshReport keep the dataset cache in this
            // request.
            ThreadCache.put("save2refresh", 1);
        } catch (Throwable t) {
            // isSaveFail records the failure for later checks.
            this.getPageCache().put("isSaveFail", "true");
            if (!StringUtils.isEmpty(t.getMessage())) {
                this.getView().showErrorNotification(t.getMessage());
            }

            log.error("actionSave------------" + ThrowableHelper.toString(t));
            isSuccess = false;
        }

        // A differing selected tab key means a tab switch was waiting for this save.
        String selectKey = this.getPageCache().get("tabkey_selected");
        ReportTabInfo tabInfo = this.getReportTabInfoManager().getCurrSelectReportTabInfo();
        // On success the new tab loads; on failure the previous tab is activated again without
        // firing the tab listener.
        if (tabInfo != null && selectKey != null && !selectKey.equals(tabInfo.getTabKey())) {
            if (isSuccess) {
                this.actionRefresh();
            } else {
                // tabkey_lastselected was stored by tableSelectedWithoutChange on the last
                // successful switch.
                String tabkey = this.getPageCache().get("tabkey_lastselected");
                this.getPageCache().put("tabkey_selected", tabkey);
                this.getPageCache().remove("tabkey_lastselected");
                Tab tab = (Tab)this.getControl("reporttab");
                // Consumed once by reportTabSelected to skip its checks for this programmatic
                // activation.
                this.getPageCache().put("isNotFireTabSelectListener", "true");
                tab.activeTab(tabkey);
            }
        } else if (isSuccess) {
            // A save confirmed while closing a tab does not refresh; notrefresh suppresses one
            // refresh and is then removed.
            if (!"true".equals(this.getPageCache().get("is_confirmsave_closetab"))) {
                if (this.getPageCache().get("notrefresh") == null) {
                    this.actionRefresh();
                    this.controlSpreadStyle(null);
                } else {
                    this.getPageCache().remove("notrefresh");
                }
            }
        }

        // endSave and afterSaveReportData run whether the save succeeded or not.
        this.endSave();
        this.afterSaveReportData();
        // A save confirmed from the close prompt closes the page afterwards.
        if (this.isTrueFlagInCache("isClosePageConfirm")) {
            this.getView().close();
            this.getPageCache().remove("isClosePageConfirm");
        }

        // A tab waiting in readytoselect is activated here.
        this.afterSwitchChangeValue(false);
        // shortcutchangevalue holds semicolon-separated values; only the first is used to reload
        // the report for a changed shortcut selection.
        String shortcutchangevalues = this.getPageCache().get("shortcutchangevalue");
        if (shortcutchangevalues != null) {
            String[] value = shortcutchangevalues.split(";");
            this.loadReportDataSelectScheme(value[0], true);
            this.getPageCache().remove("shortcutchangevalue");
        }

        // afsa_cmp asks for completion after saving.
        if (this.getPageCache().get("afsa_cmp") != null) {
            this.complete();
            this.getPageCache().remove("afsa_cmp");
        }

        if (this.getPageCache().get("isTop") != null) {
            this.getPageCache().remove("isTop");
        }

    }

    /**
     * Saves the report record from the spread JSON with no extra data and false for the last flag.
     */
    private void saveRecord(String spreadJson) {
        this.saveReportRecord(spreadJson, null, false);
    }

    @Override
    protected List<String> myCompanyRedirect(PositionInfo ps, Cell cell, SpreadManager sm, List<String> newmems, boolean isDelRC) {
        // Tuples of the viewpoint and page members decide whether MyCompany moves from them into
        // the cell's member list.
        List<Tuple<String, String>> viewTuples = MDDataHandleService.genTuples(sm.getFilter().getViewPointDomain());
        List<Tuple<String, String>> pageTuples = MDDataHandleService.genTuples(sm.getFilter().getPageDomain());
        String cubecatalog = this.getModelNumber();
        // When MyCompany need not move, newmems is returned unchanged.
        boolean isMoveMC = MDDataHandleService.moveMC2RCFromPV(cubecatalog, viewTuples, pageTuples);
        if (isMoveMC) {
            final Table<String, String, String> assoMembs = MDDataHandleService.getAssoMembs(cubecatalog);
            // Organisation number starts as the filter's entity and is replaced by the cell's
            // entity when entity is not a common dimension.
            final Recorder<String> orgNum = new Recorder(sm.getFilter().getDimMember(DimTypesEnum.ENTITY.getNumber()));
            final String mcNum = sm.getFilter().getDimMember(DimTypesEnum.MYCOMPANY.getNumber());
            final boolean isMCInPV = sm.getFilter().isDimInCommonFilter(DimTypesEnum.MYCOMPANY.getNumber());
            final boolean isOrgInPV = sm.getFilter().isDimInCommonFilter(DimTypesEnum.ENTITY.getNumber());
            // CM043 is read once per model and request through ThreadCache.
            boolean isOpen = (Boolean)ThreadCache.get(cubecatalog + ConfigEnum.CM043.getNumber(), () -> {
                return ConfigServiceHelper.getBoolParam(cubecatalog, ConfigEnum.CM043.getNumber());
            });
            // Float data ranges decide which MyCompany rule applies below.
            List<RangeModel> rangeModels = ps.getFloatDataArea();
            // Only changed data cells, or any data cell when rows or columns are deleted, whose
            // value may be cleared get a new member list.
            if (cell.isMdDataDomain() && (cell.isChangeVal() || isDelRC) && ReportSpecialVariableUtil.isAllowClearCellVaue(cell)) {
                // Cells with temporary members keep newmems unchanged.
                boolean hasTempMember = false;
                if (cell.getMemberFromUserObject() != null) {
                    hasTempMember = cell.getMemberFromUserObject().stream().anyMatch(IDimMember::isTemp);
                }

                // A new list is built when the cell has react members or CM043 is on.
                if (!hasTempMember && (cell.hasReactMember() || isOpen)) {
                    List<String> arrs = new ArrayList<>();
                    // mcIndex keeps the position of MyCompany in the new list, -1 when the cell
                    // has none.
                    int mcIndex = -1;
                    if (cell.getMemberFromUserObject() != null) {
                        for (IDimMember m : cell.getMemberFromUserObject()) {
                            if (m.getDimension().getNumber().equals(DimTypesEnum.MYCOMPANY.getNumber())) {
                                mcIndex = arrs.size();
                            }

                            // Entity on rows or columns overrides the organisation number from the
                            // filter.
                            if (!isOrgInPV && m.getDimension().getNumber().equals(DimTypesEnum.ENTITY.getNumber())) {
                                orgNum.setRecord(m.getNumber());
                            }

                            // members other than MyCompany are replaced by their associated member when one is set
                            if (!m.getDimension().getNumber().equals(DimTypesEnum.MYCOMPANY.getNumber()) && assoMembs.contains(m.getDimension().getNumber(), m.getNumber()) && org.apache.commons.lang3.StringUtils.isNotEmpty((CharSequence)assoMembs.get(m.getDimension().getNumber(), m.getNumber()))) {
                                arrs.add(assoMembs.get(m.getDimension().getNumber(), m.getNumber()));
                            } else {
                                arrs.add(m.getNumber());
                            }
                        }
                    }

                    // Without CM043, only the associated-member replacement above is applied.
                    if (isOpen) {
                        // Inside a float area with MyCompany on the page, the MyCompany member
                        // follows the base point's automatic conversion.
                        if (PositionInfo.isInArea(rangeModels, cell)) {
                            if (isMCInPV) {
                                // Example: conversion MCNone appends MCNone, relate-entity appends
                                // the organisation number, anything else appends MyCompany; a
                                // MyCompany page member other than MyCompany itself is appended as
                                // is.
                                if ("MyCompany".equals(mcNum)) {
                                    BasePointInfo basePoint = ps.getBasePoint(cell);
                                    String bpCovertNum = MDDataHandleService.getMCConvertNum(basePoint.getMyCompanyAutoConvent(), cubecatalog);
                                    if (bpCovertNum.equals("MCNone")) {
                                        arrs.add(bpCovertNum);
                                    } else if (bpCovertNum.equals(SystemVarsEnum.RELATE_ENTITY.getNumber())) {
                                        arrs.add(orgNum.getRecord());
                                    } else {
                                        arrs.add(mcNum);
                                    }
                                } else {
                                    arrs.add(mcNum);
                                }
                            } else {
                                // Inside a float area with MyCompany on rows or columns, a hidden
                                // floated MyCompany line whose number comes from Entity is
                                // replaced by the organisation number.
                                BasePointInfo basePoint = ps.getBasePoint(cell);
                                if (basePoint != null) {
                                    // The first MyCompany line of the base point is used.
                                    BasePointInnerLineInfo mcLine = basePoint.getBasePointInnerLineInfo().stream().filter((l) -> {
                                        return "MyCompany".equals(l.getDimension().getNumber());
                                    }).findFirst().orElse(null);
                                    // Replacement needs the cell to have a MyCompany member and
                                    // the line to be floated, hidden and sourced from Entity.
                                    if (mcIndex != -1 && mcLine != null && mcLine.isFloated() && mcLine.isIshide() && "Entity".equals(mcLine.getNumberfrom())) {
                                        arrs.set(mcIndex, orgNum.getRecord());
                                    }
                                }
                            }
                        } else if (isMCInPV) {
                            // Outside float areas, MyCompany on the page follows the model's
                            // association for MyCompany: relate-entity gives the organisation,
                            // current keeps MyCompany, anything else is used as the member.
                            if ("MyCompany".equals(mcNum)) {
                                String dimCovertNum = assoMembs.get("MyCompany", "MyCompany");
                                if (dimCovertNum.equals(SystemVarsEnum.RELATE_ENTITY.getNumber())) {
                                    arrs.add(orgNum.getRecord());
                                } else if (dimCovertNum.equals(SystemVarsEnum.CURRENT.getNumber())) {
                                    arrs.add(mcNum);
                                } else {
                                    arrs.add(dimCovertNum);
                                }
                            } else {
                                arrs.add(mcNum);
                            }
                        } else if (mcIndex != -1 && "MyCompany".equals(arrs.get(mcIndex))) {
                            // With MyCompany on rows or columns, a MyCompany member becomes the
                            // organisation number only when its association is relate-entity.
                            String dimCovertNum = assoMembs.get("MyCompany", "MyCompany");
                            if (dimCovertNum.equals(SystemVarsEnum.RELATE_ENTITY.getNumber())) {
                                arrs.set(mcIndex, orgNum.getRecord());
                            }
                        }
                    }

                    // The rebuilt list replaces newmems only in the paths above.
                    newmems = arrs;
                }
            }
        }

        return newmems;
    }

    @Override
    protected BizRuleExecParam getBizRuleExecParam() {
        // Rule parameters are refused (null) when the period cannot be saved, anything is archived
        // or the flow locked, or the report is committed or completed.
        AbstractMultiReportPlugin.OrgFlowArchiveStatus orgCommit2Archive = this.checkECSubmitStatus();
        // All of these conditions must pass before any parameter is built.
        if (!this.checkPeriodCanNotSave() && !orgCommit2Archive.isStageArchive && !orgCommit2Archive.isFlowArchive && !orgCommit2Archive.isFlowCommit && !this.getCurrentReportStatus().equals(ReportStatusEnum.COMMIT.status()) && !this.getCurrentReportStatus().equals(ReportStatusEnum.COMPLETE.status())) {
            if (this.noEntity()) {
                return null;
            } else {
                BizRuleExecParam p = super.getBizRuleExecParam();
                // Consolidation pages on ATTotal add CWP as an extra audit trail member, so rules
                // also cover quick-adjust data.
                if (this.isCsl() && this.isATTotal() && p != null) {
                    p.getCommonParam().addExternalCommParams(DimTypesEnum.AUDITTRIAL.getNumber(), new String[]{"CWP"});
                }

                return p;
            }
        } else {
            return null;
        }
    }

    /**
     * Fires the tab selection for the current tab again through reportTabSelected.
     */
    public void selectCurAgain() {
        Tab tab = (Tab)this.getControl("reporttab");
        TabSelectEvent evt = new TabSelectEvent(tab, this.getCurrentReportTabInfo().getTabKey());
        this.reportTabSelected(evt);
    }

    @Override
    protected void reportTabSelected(TabSelectEvent evt) {
        try {
            // The open-report lock covers the whole switch and is released in finally.
            BcmDLockUtil.lockOpenReport(this.getView().getPageId());
            // A switch started by a failed save (see actionSaveSpreadJson) skips the checks once.
            if (this.isTrueFlagInCache("isNotFireTabSelectListener")) {
                this.getPageCache().remove("isNotFireTabSelectListener");
            } else if (this.isWithCwp()) {
                // In quick-adjust mode, savable changes keep the target tab in readytoselect and
                // ask to save; otherwise the tab switches and the mode ends.
                if (this.isCanSave() && this.isModified() && !this.isView() && this.getTemplateModel().getTemplateType() != TemplateTypeEnum.MSN.getType() && this.isHasPerm()) {
                    // afterSwitchChangeValue activates the tab stored here after the answer.
                    this.getPageCache().put("readytoselect", evt.getTabKey());
                    this.showConfirm(ResManager.loadKDString("需要退出快捷调整模式，是否进行保存？", "AbstractMultiReportPlugin_287", "fi-bcm-formplugin", new Object[0]), "change_confirm");
                } else {
                    // Switching first and exiting the mode afterwards keeps the new tab in normal
                    // mode.
                    this.tableSelectedWithoutChange(evt);
                    this.exitQuickCwpInitBtn();
                }
            } else if (this.isCanSave() && this.isModified() && !this.isView() && this.getTemplateModel().getTemplateType() != TemplateTypeEnum.MSN.getType() && this.isHasPerm()) {
                this.getPageCache().put("readytoselect", evt.getTabKey());
                this.showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？", "AbstractMultiReportPlugin_16", "fi-bcm-formplugin", new Object[0]), "change_confirm");
            } else {
                this.tableSelectedWithoutChange(evt);
            }


        }catch (Exception e) {
            throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
        } finally {
            BcmDLockUtil.canUnlockOpenReport(this.getView().getPageId());
        }

    }

    private void tableSelectedWithoutChange(TabSelectEvent evt) {
        // checkRep is set for the parent's tab switch.
        this.checkRep = true;
        super.reportTabSelected(evt);
        // Consolidation pages remember the selected tab so a failed save can switch back to it.
        if (this.isCsl()) {
            this.getPageCache().put("tabkey_lastselected", this.getPageCache().get("tabkey_selected"));
        }

        this.mutexControl();
    }

    /**
     * True unless notSave has been set by disabling btn_save through setRPTEnable.
     */
    @Override
    public boolean isCanSave() {
        return this.getPageCache().get("notSave") == null;
    }

    /**
     * After the parent pushes the cache, the open-report lock of this page is released.
     */
    @Override
    protected void forcePushCache() {
        super.forcePushCache();
        BcmDLockUtil.unLockOpenReport(this.getView().getPageId());
    }

    @Override
    protected void showTipsUpdateTemplate() {
        // Only rpt pages compare the template with the report.
        Object type = this.getView().getFormShowParameter().getCustomParam("processtype");
        if (type != null && "rpt".equals(type.toString())) {
            Date modifyTime = this.getTemplateModel().getModifyTime();
            ReportTabInfo reportTabInfo = this.getCurrentReportTabInfo();
            Object reportId = reportTabInfo.getReportId();
            // Report ids that are null or 0 skip the check.
            if (reportId != null && LongUtil.toLong(reportId) != 0L && !StringUtils.isEmpty(reportId.toString())) {
                DynamicObject object = null;

                try {
                    // Query failures leave the object null, so only the tip is skipped.
                    object = QueryServiceHelper.queryOne("bcm_reportentity", "modifytime,reportstatus", new QFilter[]{new QFilter("id", "=", LongUtil.toLong(reportId))});
                } catch (Exception e) {
                    // a failed query only skips the tip
                }

                if (object != null) {
                    Date date = object.getDate("modifytime");
                    // The tip, shown for 3000 ms, appears when the template was modified after the
                    // report record and the report is neither committed nor completed.
                    if (!ReportStatusEnum.COMMIT.status().equals(object.getString("reportstatus")) && !ReportStatusEnum.COMPLETE.status().equals(object.getString("reportstatus")) && modifyTime.after(date)) {
                        this.getView().showTipNotification(ResManager.loadKDString("报表模板已更新，建议退出编制页面，在编制列表界面对报表进行状态重置，获取最新的模板。", "CslReportProcessPlugin_23", "fi-bcm-formplugin", new Object[0]), 3000);
                    }
                }

            }
        }
    }

    /**
     * After the parent handles formats, cell number formatters from the client JSON are copied
     * into cellstyle user objects; errors are only logged.
     */
    @Override
    public void setSpreadManagerCellFormat(String spreadJson) {
        try {
            super.setSpreadManagerCellFormat(spreadJson);
            // The first six characters of the JSON string are skipped; the rest is Base64-decoded
            // and GZIP-decompressed.
            String ssjson = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(spreadJson.substring(6))));
            // Field order is kept while parsing.
            JSONObject bookObj = JSONObject.parseObject(ssjson, new Feature[]{Feature.OrderedField});
            JSONObject sheets = (JSONObject)bookObj.get("sheets");
            for (Map.Entry<String, Object> k : sheets.entrySet()) {
                JSONObject sheet = (JSONObject)k.getValue();
                // Sheets without data or a dataTable are skipped.
                if (!sheet.containsKey("data")) {
                    continue;
                }

                JSONObject data = sheet.getJSONObject("data");
                if (!data.containsKey("dataTable")) {
                    continue;
                }

                JSONObject dataTable = data.getJSONObject("dataTable");
                // dataTable keys are row indexes and then column indexes as strings; only cells
                // present with a style formatter are updated.
                this.getEffectiveSheet().iteratorCells((c) -> {
                    if (dataTable.containsKey(String.valueOf(c.getRow()))) {
                        if (dataTable.getJSONObject(String.valueOf(c.getRow())).containsKey(String.valueOf(c.getCol()))) {
                            JSONObject cellObj = dataTable.getJSONObject(String.valueOf(c.getRow())).getJSONObject(String.valueOf(c.getCol()));
                            if (!cellObj.containsKey("style")) {
                                return;
                            }

                            if (!cellObj.getJSONObject("style").containsKey("formatter")) {
                                return;
                            }

                            String formatter = cellObj.getJSONObject("style").getString("formatter");
                            // Cells without a formatter keep whatever cellstyle they had.
                            c.setUserObject("cellstyle", formatter);
                        }
                    }

                });
            }
        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * Writes a block of client values into the effective sheet and caches the model; errors are
     * only logged.
     */
    public void rangeValues(String data) {
        try {
            // The data is compressed; after decompression the first array element holds the values
            // in row order, followed by a range object.
            JSONArray array = JSONObject.parseArray(JsonSerializerUtil.uncompress(String.valueOf(data)));
            if (array != null) {
                if (array.size() != 0) {
                    // An empty outer array changes nothing.
                    JSONArray valueArray = (JSONArray)array.get(0);

                    // Strings are trimmed, scalars and nulls normalised; other objects, such as
                    // the range object, stay as they are.
                    for(int i = 0; i < valueArray.size(); ++i) {
                        Object val = valueArray.get(i);
                        if (val instanceof String) {
                            val = BCMStringUtil.trim(val.toString());
                        }

                        // Only numbers, strings, characters and null are normalised.
                        if (!(val instanceof Number) && !(val instanceof String) && !(val instanceof Character) && val != null) {
                            continue;
                        }

                        valueArray.set(i, SpreadDataModelUtil.dealValue(val));
                    }

                    // The last element carries the range start r and c and the sizes rc and cc.
                    JSONObject range = (JSONObject)valueArray.get(valueArray.size() - 1);
                    int rc = range.getInteger("rc");
                    int cc = range.getInteger("cc");
                    int r = range.getInteger("r");
                    int c = range.getInteger("c");
                    Sheet sheet = this.getEffectiveSheet();
                    int maxRowCount = sheet.getMaxRowCount();
                    int maxColumnCount = sheet.getMaxColumnCount();
                    // A range that does not start at 0,0 or does not match the sheet size is only
                    // logged; values are still written.
                    if (maxColumnCount != cc || maxRowCount != rc || r != 0 || c != 0) {
                        log.error(this.getCurrentReportTabInfo().getTabKey() + this.getCurrentReportTabInfo().getReportId() + " rangeValues-data:" + data);
                        log.error(this.getCurrentReportTabInfo().getTabKey() + this.getCurrentReportTabInfo().getReportId() + " rangeValues-sheetmaxRowCount:" + maxRowCount + "sheetmaxColumnCount" + maxColumnCount);
                        log.error("syncDataAndSave_rc:" + this.getPageCache().get("syncDataAndSave_rc"));
                    }

                    // The currency scale is refreshed before values are checked.
                    this.currencyScale = this.getCurrencyScale();
                    // The counter walks the value array in step with the cells. Example: rc 2 and
                    // cc 3 fill six cells from indexes 0 to 5, while the range object sits at
                    // index 6.
                    final Recorder<Integer> index = new Recorder(0);
                    // Cells are visited row by row from r,c for rc rows and cc columns.
                    sheet.iteratorRangeCells(r, r + rc - 1, c, c + cc - 1, true, true, (cell) -> {
                        Object cellValue = valueArray.get(index.getRecord());
                        index.setRecord(index.getRecord().intValue() + 1);
                        this.checkCellValue(cellValue, cell, false);
                    });
                    this.cacheSpreadModel();
                }
            }
        } catch (Exception e) {
            log.error(e);
        }

    }

	@Override
	protected void beforeUpdateValue4big(NotifyEvent e) {
		// For big-data pages in quick-adjust mode, edits go only to the tracker and the model
		// update is cancelled.
		if(isBigData()&&isWithCwp()){
			if(e.getParam() instanceof SpreadEvent){
				trackChange((SpreadEvent)e.getParam());
				e.setCancel(true);
			}
		}
	}
	@Override
	protected void beforeCellSelect4big(NotifyEvent e){
		// Cell selection events are cancelled for big-data pages in quick-adjust mode.
		if(isBigData()&&isWithCwp()) {
			e.setCancel(true);
		}
	}
	/**
	 * Records posted cell edits in the change tracker and caches the tracker once after all cells.
	 */
	private void trackChange(SpreadEvent event){
		TableChangeTracker tk = getTableChangeTracker();
		Spread spread = (Spread) event.getSource();
		// The spread's own post data is read first.
		SpreadPostDataInfo data = spread.getPostDataInfo();
		// fall back to the event's post data
		if(data==null){
			data=event.getPostData();
		}
		// Without values nothing is tracked or cached.
		if (data.getValues() != null) {
			for (LinkedHashMap<String, Object> e : data.getValues()) {
				Object val = e.get("v");
				// Only numbers, strings, characters and null are tracked; other objects are
				// dropped.
				if (val instanceof Number || val instanceof String || val instanceof Character || val == null) {
					if (val instanceof String) {
						// 去掉前后空格
						val = BCMStringUtil.trim(val.toString());
					}
					Integer r = (Integer) e.get("r");
					Integer c = (Integer) e.get("c");
					// Values are normalised the same way as in rangeValues before tracking.
					val = SpreadDataModelUtil.dealValue(val);
					tk.trackChange(r, c, val);
				}
			}
			// The tracker is cached only when values were present.
			cacheTableChangeTracker(tk);
		}
	}

	/**
	 * Applies a posted value to a model cell, adjusting for the report unit and rejecting text in
	 * numeric data cells.
	 */
	public void checkCellValue(Object val, Cell cell,boolean isBigCwp) {
		// Non-scalar values leave the cell untouched.
		if (!(val instanceof Number || val instanceof String || val instanceof Character) && val != null) {
			return;
		}
		// A missing cell leaves nothing to update.
		if (cell == null) {
			return;
		}
		// A null value is stored directly without unit handling.
		if (val != null) {
			Variant paramData = new Variant(val);
			Variant cellData = new Variant(cell.getValue());
			// get0UnitValue returns null when no unit adjustment applies; then the posted value is
			// stored unchanged.
			Variant checkParam = get0UnitValue(paramData, cellData, cell);
			if (checkParam == null) {
				cell.setValue(paramData.getValue());
			} else {
				// Numeric adjusted values are stored as BigDecimal.
				cell.setValue((checkParam.isNumeric()) ? checkParam.toBigDecimal() : checkParam.getValue());
			}
		} else {
			cell.setValue(val);
		}
		// Only data cells are checked for type.
		if (cell.isMdDataDomain()) {
			Variant var = new Variant(cell.getValue());
			DataTypeEnum celldt = this.getCellDataType(cell);
			// Text, enum and date cells accept any value.
			if (DataTypeEnum.TXT == celldt || DataTypeEnum.ENUMTP == celldt || DataTypeEnum.DATETP == celldt) {
				return;
			}
			// Non-numeric text in a numeric data cell is rejected.
			if (!var.isNull() && !var.isNumeric()) {
				// In big-data quick adjust the change flag is cleared and the text kept; otherwise
				// the value is set to null.
				if(isBigCwp){
					cell.setChangeVal(false);
				}else{
					cell.setValue((Object) null);
				}
			}
		}
		// Type-specific post-processing runs for every cell that got this far.
		DataTypeEnum datatype = this.getCellDataType(cell);
		this.afterUpdateValueByDataType(cell, datatype, true);
	}

	@Override
	protected void afterDealFloatData() {
		super.afterDealFloatData();
		// After float data is processed, consolidation pages run the TEMP_SAVE rules with AutoCWP
		// as an extra audit trail member.
		if(isCsl()){
			BizRuleExecParam param = super.getBizRuleExecParam();
			param.getCommonParam().addExternalCommParams(DimTypesEnum.AUDITTRIAL.getNumber(), new String[] {"AutoCWP"});
			BizRuleExecStarter.execBizRuleNew(BizRuleExecuteTypeEnum.RPT_ONLY, getTemplateId(), BizRuleExecMethodEnum.TEMP_SAVE, param);
		}
	}
	public void rollbacktxtdata() {
		// Big-data reports only show the big-data tip.
		if (isBigData()) {
			this.getView().showTipNotification(getBigDataTip());
			return;
		}
		// The selection is read once and also used for the operation log.
		SpreadSelector selector = this.getSpreadSelector();
		try {
			Map<String, String> commonMemberMap = this.getCommonMemberMap();
			String cube = this.getModelNumber();// modelnumber
			Set<String> scenes = new HashSet<>(16);
			Set<String> orgs = new HashSet<>(16);
			Set<String> years = new HashSet<>(16);
			Set<String> periods = new HashSet<>(16);
			Set<String> cys = new HashSet<>(16);
			List<LinkedHashMap<String, String>> mdMembMaps = new ArrayList<>(16);
			// Model dimensions in order, without Extends, give the key order for the member maps.
			List<String> seq_dims = DimensionServiceHelper.getAllDim(getModelId());
			seq_dims.remove("Extends");
			// Only data cells without p and r user objects and of text, date or enum type are
			// collected.
			getEffectiveSheet().iteratorRangeCells(selector.getStartRow(),
					selector.getEndRow(), selector.getStartCol(), selector.getEndCol(), cell -> {
						if (cell.isMdDataDomain() && cell.getUserObject("p") == null && cell.getUserObject("r") == null) {
							// Cells of other types return from the visitor without being
							// collected.
							DataTypeEnum cellDataType = CellDataTypeUtil.getCellDataType(getModelId(), cell, getPageCache(), getSpreadModel());
							if (DataTypeEnum.TXT != cellDataType && DataTypeEnum.DATETP != cellDataType
									&& DataTypeEnum.ENUMTP != cellDataType) {
								return;
							}
							// Cell members override the common members on the same dimension.
							Map<String, String> cMemberMap = Maps.newHashMap(commonMemberMap);
							for (IDimMember member : cell.getNotNullMemberUserObject()) {
								cMemberMap.put(member.getDimension().getNumber(), member.getNumber());
							}
							String orgNum = cMemberMap.get(DimTypesEnum.ENTITY.getNumber());
							long orgId = MemberReader.findEntityMemberByNum(cube, orgNum).getId();
							String cyNum = cMemberMap.get(DimTypesEnum.CURRENCY.getNumber());
							String bpNum = cMemberMap.get(DimTypesEnum.PROCESS.getNumber());
							// System currencies are resolved to the real currency for the
							// organisation and process.
							cyNum = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), orgId, bpNum, cyNum, 0L, 0L).p2;
							cMemberMap.put(DimTypesEnum.CURRENCY.getNumber(), cyNum);
							// Each cell adds its ordered member map and a copy whose process is
							// mapped by DCQueryHelper.toNEProcess.
							LinkedHashMap<String, String> linkMap = MDDataHandleService.trans2LinkMap(cMemberMap,
									seq_dims);
							// The copy is made before the process is replaced so both variants are
							// kept.
							LinkedHashMap<String, String> linkMap_copy = Maps.newLinkedHashMap(linkMap);
							String membNum = DCQueryHelper
									.toNEProcess(cMemberMap.get(DimTypesEnum.PROCESS.getNumber()));
							linkMap_copy.put(DimTypesEnum.PROCESS.getNumber(), membNum);
							mdMembMaps.add(linkMap);
							mdMembMaps.add(linkMap_copy);
							// For CWP data, an EntityInput variant under EIRpt is added as well.
							if ("CWP".equals(linkMap.get(DimTypesEnum.AUDITTRIAL.getNumber()))) {
								LinkedHashMap<String, String> linkMap_at = Maps.newLinkedHashMap(linkMap);
								linkMap_at.put(DimTypesEnum.AUDITTRIAL.getNumber(), "EntityInput");
								linkMap_at.put(DimTypesEnum.PROCESS.getNumber(), "EIRpt");
								mdMembMaps.add(linkMap_at);
							}
							String sceneNum = cMemberMap.get(DimTypesEnum.SCENARIO.getNumber());
							String yearNum = cMemberMap.get(DimTypesEnum.YEAR.getNumber());
							String periodNum = cMemberMap.get(DimTypesEnum.PERIOD.getNumber());
							scenes.add(sceneNum);
							orgs.add(orgNum);
							years.add(yearNum);
							periods.add(periodNum);
							cys.add(cyNum);
						}
					});
			// Recovery records are fetched by the collected scenario, organisation, year, period
			// and currency numbers.
			DynamicObjectCollection doc = MDDataHandleService.getDataRecoverRecords(getModelNumber(), scenes, orgs, years,
					periods, cys);
			// Member maps are turned into JSON text for comparison.
			Set<String> membKeys = new HashSet<>(16);
			for (LinkedHashMap<String, String> membMap : mdMembMaps) {
				membKeys.add(JSONObject.toJSONString(membMap));
			}
			// Records match when their json field equals one of those texts exactly, so the key
			// order of trans2LinkMap must match the stored order.
			List<Long> delIds = new ArrayList<>(16);
			for (DynamicObject dy : doc) {
				if (membKeys.contains(dy.getString("json"))) {
					delIds.add(dy.getLong("id"));
				}
			}
			// Matching recovery records are deleted.
			DeleteServiceHelper.delete("bcm_datacoverrecord", new QFilter[] { new QFilter("id", "in", delIds) });
		} catch (Exception e) {
			log.error(e);
			this.getView().showErrorNotification(e.getMessage());
			return;
		}
		// Success and the log entry follow only when no exception occurred.
		this.getView().showSuccessNotification(ResManager.loadKDString("还原合并数据成功，请重新执行智能合并获取最新数据。",
				"AbstractMultiReportPlugin_387", "fi-bcm-formplugin", new Object[0]));
		// The log lists the selection through its toString.
		this.saveOpLog(new OpNameMultiLangEnumBridge("还原合并数据", "AbstractMultiReportPlugin_384",
				"fi-bcm-formplugin", "rollbacktxtdata"), new MultiLangEnumBridge(
						"“%1$s %2$s %3$s %4$s”还原合并数据：%5$s。", "AbstractMultiReportPlugin_385", "fi-bcm-formplugin"),
				selector.toString());
	}
	@Override
	protected void saveCvtData2Null() {
		// Only editable pages on the IRpt or CS process clear converted data.
		if(!isView()){
			String process = SpreadMemUtil.getMemFromFilter(getSpreadModel(),DimTypesEnum.PROCESS.getNumber());
			// The process is read from the filter.
			if (StringUtils.isNotEmpty(process) && ("IRpt".equals(process) || "CS".equals(process))) {
				Map<String, Map<String, ? extends Object>> allData = getAllData();
				Map<String, String> commonMemberMap = getCommonMemberMap();
				List<String> dimAll = getAllDim();
				// EC and DC are resolved to the organisation's actual currency before the clean.
				if(CurrencyEnum.EC.number.equals(commonMemberMap.get(DimTypesEnum.CURRENCY.getNumber())) ||CurrencyEnum.DC.number.equals(commonMemberMap.get(DimTypesEnum.CURRENCY.getNumber()))){
					String currencyNumber = commonMemberMap.get(DimTypesEnum.CURRENCY.getNumber());
					String processNumber = commonMemberMap.get(DimTypesEnum.PROCESS.getNumber());
					Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), (long) getRealOrgInfo().p1, processNumber, currencyNumber, 0L, 0L);
					commonMemberMap.put(DimTypesEnum.CURRENCY.getNumber(), pair.p2);
				}
				// Every data cell gets a null written under the conversion difference audit trail.
				doCleanData(allData, commonMemberMap, dimAll);
			}
		}
	}

	/**
	 * Copies ATTotal data under the source process into EntityInput under the target process with
	 * a run script, scoped to the report's current members.
	 */
	private void runAuditTrailProcess(String sourceBPNum,String targetBPNum) {
		// Example: source CSTE and target IRpt build EntityInput,IRpt = ATTotal,CSTE.
		RunScriptBuilder run = new RunScriptBuilder(this.getModelNumber());
		run.appendV(new PairList().addPair(PresetConstant.AUDITTRIAL_DIM, "EntityInput").addPair(PresetConstant.PROCESS_DIM, targetBPNum));
		run.appendEqualSign();
		run.appendV(new PairList().addPair(PresetConstant.AUDITTRIAL_DIM, "ATTotal").addPair(PresetConstant.PROCESS_DIM, sourceBPNum));
		run.endRunExpress();
		// Common members scope the script, except audit trail and process, which the expression
		// itself sets.
		getCommonMemberMap().forEach((d, m) -> {
				addRunScope(sourceBPNum, run, d, m);
		});
		// Filter members not already common are added as well, after their numbers are looked up.
		commonFilterMap().forEach((d, mid) -> {
			String dimnum = DimEntityNumEnum.getNumberByEntieyNum(d);
			if (!getCommonMemberMap().containsKey(dimnum)) {
				String m = MemberReader.findMemberById(this.getModelId(), d, mid).getNumber();
				addRunScope(sourceBPNum, run, dimnum, m);
			}
		});
		// The script runs at once in the cube.
		run.runScript();
	}
	private void addRunScope(String sourceBPNum,RunScriptBuilder run,String dimnum,String memnum){
		// Transient currencies are resolved with the source process, so the scope uses the
		// currency the source data is stored under.
		if (DimTypesEnum.CURRENCY.getNumber().equals(dimnum) && CurrencyTool.isTransCurrency(memnum)) {
			String cur = TransMemberUtil.transOrgAndCurbyOrgId(this.getModelId(), (long) this.getRealOrgInfo().p1, sourceBPNum, memnum, 0, 0).p2;
			run.addDimensionScope(DimTypesEnum.CURRENCY.getNumber(), new String[]{cur});
		} else if (!PresetConstant.AUDITTRIAL_DIM.equals(dimnum) && !PresetConstant.PROCESS_DIM.equals(dimnum)) {
			// Other dimensions scope by their member unless they are audit trail or process.
			run.addDimensionScope(dimnum, new String[]{memnum});
		}
	}

	/**
	 * Empty here; as a protected method it can be overridden, and refresh, save and load call it.
	 */
	protected void anchor() {}

	/**
	 * Writes null into the money measure for every collected cell under the conversion difference
	 * audit trail.
	 */
	private void doCleanData(Map<String, Map<String, ? extends Object>> allData,Map<String, String> commonMemberMap,List<String> dimAll){
		Set<String> cells = new HashSet<>(16);
		cells.addAll(allData.get("number").keySet());
		cells.addAll(allData.get("number_unleaf").keySet());
		cells.addAll(allData.get("txt").keySet());
		// Nothing is saved when no cell was collected.
		if(cells.isEmpty()){
			return;
		}
		String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
		SaveCommandInfo info = new SaveCommandInfo();
		info.setMeasures(new String[]{measure});
		// Saves go out with the M1 source measure.
		OlapCommandUtil.addSourceMeasure(getModelNumber(),info, OlapSourceEnum.M1);
		info.setDimensions(dimAll.toArray(new String[0]));
		CellSet cellSets = new CellSet(dimAll.toArray(new String[0]),new String[]{measure});
		// The audit trail comes from the base conversion formula, read once for all cells.
		String cvtAt = ConvertSchemeServiceHelper.getBaseConvertFormula(getModelId(), 0).getCvtDiffAudittrial();
		cells.forEach(k -> {
			List<String> difMembers = new ArrayList<>(10);
			Map<String,String> memberMap = new HashMap<>(16);
			memberMap.putAll(commonMemberMap);
			// Keys have the form Dim:Mem,Dim:Mem; each pair overrides the common member of its
			// dimension. Example: Account:A1,ChangeType:C1 with common Entity E gives a tuple of
			// E, A1, C1 and the difference audit trail.
			String[] ds = k.split(",");
			for(String dim: ds){
				String[] pair = dim.split(":");
				memberMap.put(pair[0],pair[1]);
			}
			// The tuple follows model dimension order; dimensions with no member get null.
			dimAll.forEach(d -> {
				if (d.equals(PresetConstant.AUDITTRIAL_DIM)) {
					difMembers.add(cvtAt);
				} else {
					difMembers.add(memberMap.get(d));
				}
			});
			cellSets.set(difMembers.toArray(new String[0]),measure,null);
		});
		// All cleared cells are saved in one call.
		OlapServiceHelper.saveData(info,cellSets,getModelNumber(),true,false);
	}

	/**
	 * Handles a pasted float member from the map of r, c and v; other argument types are ignored
	 * and errors logged.
	 */
	public void setItemByNumber(Object args) {
		if (args instanceof LinkedHashMap) {
			try {
				LinkedHashMap<String, Object> values = (LinkedHashMap) args;
				// Row, column and value are read from the map.
				int row = (int) ((LinkedHashMap) args).get("r");
				int col = (int) ((LinkedHashMap) args).get("c");
				String val = (String) ((LinkedHashMap) args).get("v");

				// The float area and base point of that cell decide the dynamic dimensions.
				PositionInfo ps = TemplateFloatUtil.getPositionInfoByRowAndCol(this.getSpreadModel(), row, col);
				BasePointInfo refBasePointInfo = TemplateFloatUtil.getBasePointInfoByRowAndCol(this.getSpreadModel(),
						row, col);
				RangeModel rangeModel = new RangeModel(col, col, row, row);
				List<LinkedHashMap<String, Object>> dataValues = Lists.newArrayList(values);
				// result and inScopeMember are stored on the plugin for FloatLogicImpl's later
				// steps.
				this.result = FloatLogicImpl.getMemObjMapByCells(
						FloatLogicImpl.getCellDynaDimValues(dataValues, refBasePointInfo, ps),
						this.getTemplateModel());
				this.inScopeMember = FloatLogicImpl.getInScopeMember(this.getSpreadModel(), refBasePointInfo,
						this.getModelId());
				// Nothing is saved while silent members are on globally.
				if (!ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_SILENTMEM.getNumber())) {
					// isNoTipFloatMem saves members through checkAndsaveMember; otherwise
					// pasteFloat handles the paste.
					if (ConfigServiceHelper.getGlobalBoolParam("isNoTipFloatMem")) {
						FloatLogicImpl.checkAndsaveMember(this, rangeModel.getAreaRangeStr(), this.getSpreadModel(),
								dataValues, this.getPageCache(), this.result, inScopeMember);
					} else {
						FloatLogicImpl.pasteFloat(this, rangeModel.getAreaRangeStr(), this.getSpreadModel(), dataValues,
								this.getPageCache(), this.result, inScopeMember);
					}
				}
			} catch (Exception e) {
				log.error(e);
			}
		}

	}
	@Override
	public Map<String, String> getCommonMemberMap() {
		Map<String, String> commonMemberMap = new HashMap<>();
		// Page members are added first and viewpoint members after, so a viewpoint member wins on
		// the same dimension.
		this.getSpreadModel().getFilter().getPageDomain().getAllMembers()
				.forEach(m -> commonMemberMap.put(m.getDimension().getNumber(), m.getNumber()));
		this.getSpreadModel().getFilter().getViewPointDomain().getAllMembers()
				.forEach(m -> commonMemberMap.put(m.getDimension().getNumber(), m.getNumber()));
		return commonMemberMap;
	}

	/**
	 * 获取所有的维度
	 */
	private List<String> getAllDim() {
		// Dimension numbers of the model ordered by dseq.
		List<String> allDim = new ArrayList<>();
		QueryServiceHelper
				.query("bcm_dimension", "number", new QFilter[] { new QFilter("model", "=", this.getModelId()) },
						"dseq")
				.forEach(e -> allDim.add(e.getString("number")));
		return allDim;
	}

    /**
     * Collects data cells of every area into number, number_unleaf and txt maps keyed by their
     * sorted members.
     */
    private Map<String, Map<String, ? extends Object>> getAllData() {
        Map<String, Map<String, ? extends Object>> data = new HashMap<>();
        Map<String, BigDecimal> numberData = new HashMap<>();
        Map<String, BigDecimal> unleafNumberData = new HashMap<>();
        Map<String, Object> txtData = new HashMap<>();
        StringBuilder sb = new StringBuilder();
        
        // Areas are scanned cell by cell from their range text.
        for (PositionInfo p : getSpreadModel().getAreaManager().getPostionInfoSet()) {
            // Area ranges are Excel ranges such as A1:C5, converted to column and row indexes.
            String[] range = p.getAreaRange().split(":");
            int[] startXY = ExcelUtils.pos2Point(range[0]).toArray();
            int[] endXY = ExcelUtils.pos2Point(range[1]).toArray();
            for (int r = startXY[1]; r <= endXY[1]; r++) {
                for (int c = startXY[0]; c <= endXY[0]; c++) {
                    Cell cell = getEffectiveSheet().getCell(r, c);
                    // Only data cells with at least one member are collected.
                    if (!isDiffableCell(cell)) {
                        continue;
                    }
                    // @formatter:off
                    sb.setLength(0);
                    // Members sorted by dimension number and joined as Dim:Mem with commas.
                    // Example: Entity E1 and Account A1 give Account:A1,Entity:E1.
                    cell.getMemberFromUserObject()
                        .stream()
                        .sorted((a, b) -> a.getDimension().getNumber().compareTo(b.getDimension().getNumber()))
                        .forEach(m -> sb.append(m.getDimension().getNumber()).append(':').append(m.getNumber()).append(','));
                    // @formatter:on
                    boolean isLeaf = !cell.getMemberFromUserObject().stream().anyMatch(m -> isNoneLeafOrLableMember(m));
                    // The trailing comma is removed as the key is stored.
                    if (sb.length() > 0) {
                        // Non-numbers go to txt; numbers go to number when every member is a leaf,
                        // else to number_unleaf.
                        if (!cell.getVariant().isNumber()) {
                            txtData.put(sb.deleteCharAt(sb.length() - 1).toString(), cell.getValue() != null ? cell.getValue().toString() : null);
                        } else if (isLeaf) {
                            numberData.put(sb.deleteCharAt(sb.length() - 1).toString(), cell.getVariant().toBigDecimal());
                        } else {
                            unleafNumberData.put(sb.deleteCharAt(sb.length() - 1).toString(), cell.getVariant().toBigDecimal());
                        }                        
                    }
                }
            }
        }
        // doCleanData expects exactly these three keys.
        data.put("number", numberData);
        data.put("number_unleaf", unleafNumberData);
        data.put("txt", txtData);
        return data;
    }

    /**
     * True for data cells that have at least one member.
     */
    private boolean isDiffableCell(Cell cell) {
        return cell.isMdDataDomain() && cell.getMemberFromUserObject() != null && !cell.getMemberFromUserObject().isEmpty();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // Closed forms are dispatched by action id after the parent.
        switch (actionId) {
        case "btn_schemecollect":
            schemeCollectCallback(evt);
            break;
        case "import":
            if (evt.getReturnData() != null) {
                this.getView().showSuccessNotification(ResManager.loadKDString("导入成功", "CslReportProcessPlugin_19", "fi-bcm-formplugin", new Object[0]));
                refresh();
            }
            break;
        case "extty_callback":
            extTYCallback();
            break;
        // The merge form returns a pair of flags for execMergeSumBYTemplate.
        case "mergeByTemplate":
            Object data = evt.getReturnData();
            if (data != null) {
                execMergeSumBYTemplate((Pair) data);
            }
            break;
        case "mergesum_callback":
            execMergeSumByTplCallBack();
            break;
        case "bcm_tableadjustment_exten":
            tableAdjustmentCallBack_ext(evt);
            break;
        case "bcm_tableadjustment":
            tableAdjustmentCallBack(evt);
            break;
            
        // No return data means cancelled; otherwise KEEPENTITY keeps source organisations.
        case "bcm_extmergetype":
            if (evt.getReturnData() == null) {
                return;
            }
            // The returned type is compared as text.
            extTY(ExtMergeEnum.KEEPENTITY.getType().equals(evt.getReturnData().toString()));
            break;
           
        case "enumTreeF7Param":
            dealF7EnumTreeCallBack(evt);
            break;
        case "bar_language":
            dealLangCloseCallback(evt);
            break;
        case "opcomfirm":
            dealOPConfirmForm(evt);
            break;
        case "filtermember" :
            closeCallback_filterMember(evt);
            break;
        default:
            break;
        }
    }

    public void closeCallback_filterMember(ClosedCallBackEvent evt) {
        EntryGrid entryGrid = this.getView().getControl("filterentry");
        // No selected filter row means nothing to update.
        if(entryGrid.getSelectRows() == null || ( entryGrid.getSelectRows()!= null && entryGrid.getSelectRows().length ==0)) {
            return;
        }
        int selRow = entryGrid.getSelectRows()[0];
        Object confirmdata = evt.getReturnData();
        if(confirmdata == null) {
            return;
        }
        DynamicObjectCollection doc = (DynamicObjectCollection) confirmdata;
        // A non-empty selection stores its text, its member list as JSON, and the same JSON under
        // dimension, filter_data and row in the page cache.
        if(doc != null && !doc.isEmpty()) {
            MultiF7Results results = MultiF7Results.buildParam(doc, getModelId());
            getModel().setValue("filtermember", results.getShowText(), selRow);
            getModel().setValue("filter_data", SerializationUtils.toJsonString(results.toList()), selRow);
            Object value = this.getModel().getValue("filterdim", selRow);          // 已过滤的维度
            this.getPageCache().put(value + "filter_data" + selRow, SerializationUtils.toJsonString(results.toList()));
        }else if(doc != null && doc.isEmpty()) {
            // An empty selection stores a single space in both fields and an empty list in the
            // page cache.
            getModel().setValue("filter_data", " ", selRow);
            getModel().setValue("filtermember", " ", selRow);
            Object value = this.getModel().getValue("filterdim", selRow);
            // The cache key matches the one propertyChanged and afterDoOperation remove.
            this.getPageCache().put(value + "filter_data" + selRow, SerializationUtils.toJsonString(new ArrayList<>(16)));
        }
    }

    /**
     * Exports the current report and downloads each result; errors are only logged.
     */
    private void dealOPConfirmForm(ClosedCallBackEvent evt) {
        try {
            Object confirmdata = evt.getReturnData();
            if(confirmdata == null) {
                return;
            }
            ReportExportParam param = new ReportExportParam();
            param.setModelNum(MemberReader.findModelSNumberById(this.getModelId()));
            Map<DimTypesEnum, Object> commonMap = getCurrentReportCommonParam("number");
            param.setSceneNum((String) commonMap.get(DimTypesEnum.SCENARIO));
            param.setYear((String) commonMap.get(DimTypesEnum.YEAR));
            param.setPeriod((String) commonMap.get(DimTypesEnum.PERIOD));
            param.setCurrency((String) commonMap.get(DimTypesEnum.CURRENCY));
            param.setOrgs(Lists.newArrayList((String) commonMap.get(DimTypesEnum.ENTITY)));
            param.setTmps(Lists.newArrayList(getTemplateModel().getNumber()));
            Map<String, String> dim2Mems = getSpreadModel().getFilter().getPageFilterDim2MembNums();
            // Process defaults to EIRpt and audit trail to EntityInput when the page filter has
            // none.
            dim2Mems.putIfAbsent(DimTypesEnum.PROCESS.getNumber(), "EIRpt");
            dim2Mems.putIfAbsent(DimTypesEnum.AUDITTRIAL.getNumber(), "EntityInput");
            param.setDim2Mems(dim2Mems);
            // Each result file is downloaded in turn.
            List<ReportExportResult> reuslts = ReportExportControllerUtil.getReportExportResults(param);
            for (ReportExportResult reuslt : reuslts) {
                this.downloadFile(reuslt.getUrl(), "bcm_report_list", "47150e89000000ac");
            }
        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * Applies the chosen language to the sheet, rebuilds multi-language template text, caches and
     * refreshes.
     */
    private void dealLangCloseCallback(ClosedCallBackEvent evt) {
        Object langData = evt.getReturnData();
        if (langData instanceof Map) {
            Map<String, String> map = (Map<String, String>) langData;
            getEffectiveSheet().setLanguage(map.get("language"));
            // The type defaults to the literal in the call when the form returns none.
            SpreadLanguageService.buildTempMultiLanguage(getSpreadModel(), getTemplateModel().getId(), getModelId(),
                    map.getOrDefault("type", " 1"));
            cacheSpreadModel();
            refresh();
        }
    }

    /**
     * Runs the chosen integration schemes for the current report.
     */
    private void schemeCollectCallback(ClosedCallBackEvent evt) {
        if (evt.getReturnData() == null) {
            return;
        }
        // The report is cleared first, with I1 as the save source only for that clear.
        ThreadCache.put("mdsave.ose", OlapSourceEnum.I1);
        // ThreadCache holds the source only during the clear, since it is removed right after.
        callBackAllClean();
        ThreadCache.remove("mdsave.ose");
        Map<String, Pair<Long, String>> currentReportCommonParam4Pair = getCurrentReportCommonParam4Pair();
        IDataModel model = getModel();
        Pair<Long, String> entityPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Entity.getNumber());
        Pair<Long, String> scene = currentReportCommonParam4Pair.get(SysDimensionEnum.Scenario.getNumber());
        Pair<Long, String> periodPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Period.getNumber());
        Pair<Long, String> yearPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Year.getNumber());
        Pair<Long, String> currencyPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Currency.getNumber());

        // The currency dimension object comes from the page's data entity.
        DynamicObject currencyDim = model.getDataEntity().getDynamicObject(SysDimensionEnum.Currency.getMemberTreefrom());
        // Selected scheme rows are loaded with full metadata.
        ListSelectedRowCollection selectRows = (ListSelectedRowCollection) evt.getReturnData();
        DynamicObjectCollection col = new DynamicObjectCollection();
        // @formatter:off
        for (DynamicObject scheme : BusinessDataServiceHelper.load(selectRows.stream().map(row -> row.getPrimaryKeyValue()).toArray(),
                MetadataServiceHelper.getDataEntityType("bcm_isscheme"))) {
            col.add(scheme);
        }
        // @formatter:on
        if (entityPair == null || periodPair == null || yearPair == null || currencyDim == null) {
            // Missing organisation, period, year or currency only shows a tip; the log below is
            // still written.
            getView().showTipNotification(ResManager.loadKDString("视点页面维中不存在组织/期间/财年/币种。", "CslReportProcessPlugin_18", "fi-bcm-formplugin", new Object[0]));
        } else {
            try {
                // submitTask returning false means the task went to background; the user is told
                // and the method returns.
                Pair<Long, String> _currencyPair = Pair.onePair(currencyDim.getLong("id"), currencyDim.getString("number"));
                // @formatter:off
                if (!IntegrateDispatcher2.submitTask(true, entityPair.p1, col, _currencyPair, Pair.onePair(getModelId(), getModelNumber()),
                        scene, currencyPair, yearPair, periodPair, Sets.newHashSet(getTemplateId()), ctx -> {
                            // The collector is told it runs from this page and gets the page
                            // domain.
                            ctx.putCustomParam("isFromProcess", Boolean.TRUE);
                            ctx.putCustomParam("pageDomain", getSpreadModel().getFilter().getPageDomain());
                            ISSchemeDataCollectHelper.collectRpt(ctx, this);
                        })) {
                    // @formatter:on
                    getView().showTipNotification(ResManager.loadKDString("执行时间较长已进入后台执行中，执行情况请查看具体日志。", "CslReportProcessPlugin_16", "fi-bcm-formplugin", new Object[0]),
                            3000);
                    return;
                }
            } catch (Exception e) {
                // Exceptions show the first cause and end the method without logging.
                getView().showTipNotification(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
                return;
            }
            // After synchronous success the report is refreshed and the spread JSON saved.
            refresh();
            invokeSaveSpreadJsonAfterCalculate();
            getView().showSuccessNotification(ResManager.loadKDString("采集完成，相关结果可到集成日志中进行查看。", "CslReportProcessPlugin_17", "fi-bcm-formplugin", new Object[0]), 3000);
           
        }
        // Scheme numbers are logged joined by commas.
        Set<String> numbers = col.stream().map(c -> c.getString("number")).collect(Collectors.toSet());
        this.writeMultiLangLog(new OpNameMultiLangEnumBridge("集成取数","CslReportProcessPlugin_25","fi-bcm-formplugin","schemecollect"),
        new OPDescMultiLangEnumBridge("方案编码：%s，执行成功。","CslReportProcessPlugin_26","fi-bcm-formplugin",new String[]{String.join(",",numbers)}));
        
    }


    /**
     * Closing the extended adjustment form with data shows success and refreshes; in every case
     * afterAdjustInit restores the toolbar state.
     */
    private void tableAdjustmentCallBack_ext(ClosedCallBackEvent evt) {
        if (evt.getReturnData() != null) {
            getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "TableAdjustPlugin_7", "fi-bcm-formplugin", new Object[0]));
            refresh();
            setICMemeberBackgroundColor();
        }
        // Runs even when the form was cancelled.
        afterAdjustInit();
    }

    /**
     * Same as the extended callback, but a saved adjustment also runs save rules and generates
     * current-period and opening carry data before refreshing.
     */
    private void tableAdjustmentCallBack(ClosedCallBackEvent evt) {
        if (evt.getReturnData() != null) {
            // Rules run before the refresh so it shows their results.
            execBizRule(ExecBizRuleActionEnum.SAVE.getValue(), false);
            generateDataOfCurrPeriodOrYDT();
            generateBeginPeriodCarry();
            getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "TableAdjustPlugin_7", "fi-bcm-formplugin", new Object[0]));
            refresh();
            setICMemeberBackgroundColor();
        }
        afterAdjustInit();
    }

    /**
     * Writes the chosen enum values into the selected cell, joined by the enum item's multi
     * separator.
     */
    private void dealF7EnumTreeCallBack(ClosedCallBackEvent evt) {
        if(evt.getReturnData() == null) {
            return ;
        }
        ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) evt.getReturnData();
        List<Object> ids = listSelectedRows.stream().map(m -> m.getPrimaryKeyValue()).collect(Collectors.toList());
        DynamicObjectCollection enumvalueDoc =
                QueryServiceHelper.query("bcm_enumvalue_new", "enumvalue,enumitemid", new QFilter("id", "in", ids).toArray());
        if(enumvalueDoc.isEmpty()) {
            return;
        }
        List<String> enumNames =
                enumvalueDoc.stream().map(e->e.getString("enumvalue")).collect(Collectors.toList());
        // The separator comes from the item of the first returned value.
        Long enumitemId = enumvalueDoc.stream().findFirst().get().getLong("enumitemid");
        DynamicObject enumitemDy = QueryServiceHelper.queryOne("bcm_enumitem_new", "multiseparator", new QFilter("id", "=", enumitemId).toArray());
        String multiseparator = enumitemDy.getString("multiseparator");
        // Example: values A and B with separator ; give A;B.
        String value = String.join(multiseparator, enumNames);
        // Without a selection nothing is written.
        if(getSpreadSelector()!=null) {
            Cell cell = getEffectiveSheet().getCell(getSpreadSelector().getStartRow(), getSpreadSelector().getStartCol());
            cell.setValue(value);
            invokeJsupdateCellValues(cell.getRow(), cell.getCol(), cell.getValue());
            cacheSpreadModel();
        }
    }

    /**
     * In CM055 floating mode, closing the adjustment form removes its marker and rebuilds the
     * buttons hidden when it opened.
     */
    private void afterAdjustInit() {
        // Without CM055 the form was modal and nothing was hidden.
        if (ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "CM055")) {
            this.getPageCache().remove("bcm_tableadjustment");
            initBtnState();
        }
    }

    /**
     * True when the merge settings of the organisation, scenario, year and period use CSTE as data
     * source.
     */
    private boolean checkMergeDataSource() {
        Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
        QFBuilder builder = new QFBuilder();
        Long orgid = Long.valueOf(ids.get(DimTypesEnum.ENTITY).toString());
        IDNumberTreeNode entity = MemberReader.findMemberById(getModelId(), "bcm_entitymembertree", orgid);
        // Copied organisations are looked up by the id they were copied from.
        Long baseId = entity.getCopyfromId() != 0L ? entity.getCopyfromId() : entity.getId();
        builder.add("org", "=", baseId);
        builder.add("scenario", "=", ids.get(DimTypesEnum.SCENARIO));
        builder.add("year", "=", ids.get(DimTypesEnum.YEAR));
        builder.add("period", "=", ids.get(DimTypesEnum.PERIOD));
        builder.add("model", "=", Long.valueOf(getModelId()));
        DynamicObject dot = QueryServiceHelper.queryOne("bcm_mergesetentity", "mergedatasource", builder.toArray());

        // No settings record means false.
        return dot != null
                && MergeDataSourceEnum.CSTE.getIndex().equals(dot.getString("mergedatasource"));
    }

    /**
     * Sets the enabled state of page and filter dimension selectors.
     */
    @Override
    protected void setPageComponentEnable() {
        for (IDimension page : getSpreadModel().getFilter().getPageDomain().getDimensions()) {
            // Selector keys are built from the member tree entity and dimension number.
            String f7key = sugarF7Key(DimEntityNumEnum.getEntieyNumByNumber(page.getNumber()),
                    page.getNumber());
            // Page dimensions other than entity are enabled only when there is an entity.
            if (!DimTypesEnum.ENTITY.getNumber().equals(page.getNumber())) {
                // 组织以外的页面维，有组织时才可用
                setRPTEnable(!noEntity(), f7key);
            } else {
                // Entity on the page is enabled only in the hw application, unless entity is also
                // a filter dimension.
                Set<String> nums = getSpreadModel().getFilter().getFilterDomain().getDimensions().stream()
                        .map(d -> d.getNumber()).collect(Collectors.toSet());
                if (!nums.contains(page.getNumber())) {
                    // 组织同时是过滤维度时，由下面过滤维度的循环设置
                    setRPTEnable(ConfigServiceHelper.isHwApp(), f7key);
                }
            }
        }
        // Every filter dimension selector is enabled.
        for (IDimension page : getSpreadModel().getFilter().getFilterDomain().getDimensions()) {
            String f7key = sugarF7Key(DimEntityNumEnum.getEntieyNumByNumber(page.getNumber()),
                    page.getNumber());
            setRPTEnable(true, f7key);
        }
        // shortcut_select follows the presence of an entity.
        setRPTEnable(!noEntity(), "shortcut_select");
    }

    /**
     * Activates the tab stored in readytoselect after a confirmed save or switch.
     */
    @Override
    protected void afterSwitchChangeValue(boolean addTabListener) {
        //切换预加载sheet后切换到正式页签
        String tapkey = this.getPageCache().get("readytoselect");
        // Nothing happens without a pending tab.
        if(StringUtils.isNotEmpty(tapkey)){
            this.setModified(false);//预加载模板后不弹出保存提示框
            this.getPageCache().remove("readytoselect");
            // Changes are cleared and the cache pushed before switching, so no save prompt appears
            // for the preloaded template.
            forcePushCache();
            Tab reporttab = (Tab) this.getControl("reporttab");
            if (reporttab != null) {
                // With addTabListener the tab listener is attached before selecting the tab.
                if(addTabListener){
                    reporttab.addTabSelectListener(this::reportTabSelected);

                }
                reporttab.selectTab(tapkey);
            }
        }
    }


    /**
     * Builds the mutex key as the MD5 of organisation, template id, scenario, year, period,
     * currency and isonlyquery joined by commas.
     */
    private String getMutexKey() {
        Map<DimTypesEnum, Object> map = getCurrentReportCommonParam("number");
        String org = map.get(DimTypesEnum.ENTITY).toString();
        String template = String.valueOf(getTemplateId());
        String scenario = map.get(DimTypesEnum.SCENARIO).toString();
        String year = map.get(DimTypesEnum.YEAR).toString();
        String period = map.get(DimTypesEnum.PERIOD).toString();
        String currency = map.get(DimTypesEnum.CURRENCY).toString();
        // EC and DC are replaced by the organisation's currency number, so both share one key with
        // the real currency.
        if("EC".equals(currency) || "DC".equals(currency)) {
            Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
            DynamicObject memberTree = OrgCurrencyServiceHelper.getOrgModelAndCurrency(Long.valueOf(ids.get(DimTypesEnum.ENTITY).toString()), year, Long.valueOf(ids.get(DimTypesEnum.PERIOD).toString()));
            currency = memberTree.getString("currency.number");
        }
        // A missing isonlyquery is formatted as null, so query-only and editable pages get
        // different keys.
        String isOnlyQuery = (String) getView().getFormShowParameter().getCustomParam("isonlyquery");
        // Example: O1, template 12, S, FY, P1, EC resolved to USD and no query flag hash the text
        // O1,12,S,FY,P1,USD,null.
        return kd.fi.bcm.fel.common.StringUtils.stringToMD5(String.format("%s,%s,%s,%s,%s,%s,%s", org, template, scenario, year, period, currency, isOnlyQuery));
    }

    @Override
    protected void mutexControl() {
        // Mutex control is skipped when isNeedMutexLock is false.
        if(!isNeedMutexLock()) {
            return;
        }
		final String mutexKey = getMutexKey();
        // The sheet and toolbar are locked only when the request fails and the current user is
        // logged in from more than one IP.
        boolean success = requestMutex(mutexKey);
        // lockSheet receives true here because success is false.
        if (!success && isCurUserMultiIPLogin()) {
            lockToolbar(success);
            lockSheet(!success);
        }
    }

    /**
     * True when another session holds this report's mutex; errors are logged and give false.
     */
    protected boolean isMutexLock() {
        try {
            if(!isNeedMutexLock()) {
                return false;
            }
            String mutexKey = getMutexKey();
            // The page-cache entry exists only after requestMutex failed for a multi-IP user.
            String lock = getPageCache().get(mutexKey);
            if (StringUtil.isEmptyString(lock)) {
                return false;
            }
            String opDesc = ResManager.loadKDString("修改","MultiViewTemplateProcess_62", "fi-bcm-formplugin",new Object[0]);
            // The holder's info is read from the mutex service.
            Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(mutexKey, "bcm_reportentity", opDesc);
            // Blocked when another user holds the lock, or the same user holds it while logged in
            // from several IPs; the tip shows for 3000 ms.
            if (lockInfo != null && lockInfo.get("userid") != null && !(lockInfo.get("userid").equals(RequestContext.getOrCreate().getUserId()) && !isCurUserMultiIPLogin())) {
                String tips = String.format(ResManager.loadKDString("已被 %s 锁定，只能查看。", "MultiViewTemplateProcess_63", "fi-bcm-formplugin", new Object[0]), UserServiceHelper.getUsernameByUserid(lockInfo.get("userid")));
                getView().showTipNotification(tips, Integer.valueOf(3000));
                return true;
            }
        } catch (Exception e){
            log.error(e);
        }
        return false;
    }

    /**
     * Runs the calculation rules and refreshes, after a series of checks that each stop with a
     * tip.
     */
    public void execcalculate() {

        if (isBigData()) {
            getView().showTipNotification(getBigDataTip());
            return;
        }
        // The floating adjustment form must be closed first.
        boolean tableAdj = getPageCache().get("bcm_tableadjustment") != null;
        if (tableAdj) {
            getView().showTipNotification(ResManager.loadKDString("当前状态不支持该操作，请先关闭“快捷表式调整”弹窗。", "AbstractMultiReportPlugin_394", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // A report locked by another session is not calculated.
        if (isMutexLock()) {
            return;
        }

        // Read-only organisations cannot calculate.
        if (isOnlyRead()) {
            getView().showTipNotification(ResManager.loadKDString("当前用户无操作权限。", "AbstractMultiReportPlugin_848", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // Unsaved changes must be saved first so the rules see them.
        if (isModified()) {
            getView().showTipNotification(ResManager.loadKDString("数据已发生变化，请先保存后再执行报表计算。", "AbstractMultiReportPlugin_821", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // Closed periods cannot calculate.
        if (checkPeriodCanNotSave()) {
            getView().showTipNotification(ResManager.loadKDString("期间管理状态未开启或已关闭，不能执行报表计算。", "AbstractMultiReportPlugin_838", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        // Archive and flow lock states are checked in order: stage archive, flow commit, flow
        // archive.
        AbstractMultiReportPlugin.OrgFlowArchiveStatus orgCommit2Archive = checkECSubmitStatus();
        if (orgCommit2Archive.isStageArchive) {
            getView().showTipNotification(ResManager.loadKDString("当前情景财年期间已归档，不允许执行计算。", "AbstractMultiReportPlugin_852", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if (orgCommit2Archive.isFlowCommit) {
            getView().showTipNotification(ResManager.loadKDString("当前组织的智能合并默认币流程已锁定，不允许执行计算。", "AbstractMultiReportPlugin_839", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if (orgCommit2Archive.isFlowArchive) {
            getView().showTipNotification(ResManager.loadKDString("当前组织的智能合并默认币流程已归档，不允许执行计算。", "AbstractMultiReportPlugin_8391", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        // After the rules the report refreshes, which also requests the mutex again.
        execBizRule(ExecBizRuleActionEnum.CALCULATE.getValue(), false);
        itemClickFresh();
    }

    /**
     * True when the current user has open sessions from more than one login IP.
     */
    private boolean isCurUserMultiIPLogin() {
        long currUserId = RequestContext.getOrCreate().getCurrUserId();
        QFilter logouttimeFilter = new QFilter("logouttime", "=", null);
        QFilter userFilter = new QFilter("userid", "=", Long.valueOf(currUserId));
        // Sessions without logout time are open; at most 10000 are read, newest first.
        DynamicObjectCollection onlineRecords = QueryServiceHelper.query("bos_smc_onlinesession_his", "userid,username,loginip,client,logintime", new QFilter[]{logouttimeFilter, userFilter}, "logintime desc", 10000);
        Set<String> ips = onlineRecords.stream().map(m -> m.getString("loginip")).collect(Collectors.toSet());
        log.info(String.join(",", ips));
        // Example: two open sessions from the same IP give false; from two IPs, true.
        if (ips.size() > 1) return true;
        return false;
    }

    /**
     * Requests the mutex for the key; already holding the same key counts as success.
     */
    private boolean requestMutex(String mutexKey) {
        String oldkey = getLocalMutexKey();
        String opDesc = ResManager.loadKDString("修改","MultiViewTemplateProcess_62", "fi-bcm-formplugin",new Object[0]);
        // The service is asked first; when it refuses, holding the same key still succeeds.
        boolean mutex = MutexServiceHelper.request(mutexKey, "bcm_reportentity", opDesc) ||
                mutexKey.equals(oldkey);
        // On failure the previously held key is released, the page marked locked and, for multi-IP
        // users, the key cached and a tip shown.
        if (!mutex) {
            releaseOldMutexLock(oldkey);
            // pageCache_locked stops later release attempts from this page.
            getPageCache().put("pageCache_locked", "true");
            Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(mutexKey, "bcm_reportentity", opDesc);
            // The page-cache flag for isMutexLock is set only for multi-IP users.
            if (lockInfo != null && isCurUserMultiIPLogin()) {
                String tips = String.format(ResManager.loadKDString("已被 %s 锁定，只能查看。", "MultiViewTemplateProcess_63", "fi-bcm-formplugin", new Object[0]), UserServiceHelper.getUsernameByUserid(lockInfo.get("userid")));
                getPageCache().put(mutexKey, "true");
                getView().showTipNotification(tips, Integer.valueOf(3000));
            }
        } else {
            // On success the key is recorded and a different previous key released.
            setLocalMutexKey(mutexKey);
            if (!mutexKey.equals(oldkey)) {
                releaseOldMutexLock(oldkey);
            }
        }
        return mutex;
    }

    @Override
    protected void closeTab(String key) {
        BcmDLockUtil.lockOpenReport(getView().getPageId());
        // Closing a tab releases the held lock and the lock recorded for the closing tab's
        // template or organisation.
        if (key != null && !key.isEmpty()) {
            String mutexHolder = getLocalMutexKey();
            if (mutexHolder != null) {
                // releaseOldMutexLock without arguments is inherited.
                releaseOldMutexLock();
                String opDesc = ResManager.loadKDString("修改","MultiViewTemplateProcess_62", "fi-bcm-formplugin",new Object[0]);
                // The closing tab's key is looked up by its template number and organisation.
                releaseMutexLock(getLocalMutexKey(key), opDesc);
            }
        }
        super.closeTab(key);
        BcmDLockUtil.canUnlockOpenReport(getView().getPageId());
    }

    /**
     * Releases the key in the mutex service and removes its page-cache flag; null keys are
     * ignored.
     */
    private void releaseMutexLock(String key, String opDesc) {
        if (key != null) {
            MutexServiceHelper.release(key, "bcm_reportentity", opDesc);
            getPageCache().remove(key);
        }
    }

    /**
     * Records the held key in the main view's page cache under page id, template number (sorted by
     * entity) or organisation number, and the suffix.
     */
    @Override
    protected void setLocalMutexKey(String mutexKey) {
        String number;
        if (isSortByEntity()) {
            number = getTemplateModel().getNumber();
        } else {
            Map<DimTypesEnum, Object> numberMap = getCurrentReportCommonParam("number");
            String orgNumber = (String) numberMap.get(DimTypesEnum.ENTITY);
            number = orgNumber;
        }
        // The main view's cache is shared by the report pages it opened, so the key stays findable
        // after this page closes.
        getView().getMainView().getPageCache().put(getView().getPageId() + number + "pageCache_oldMutexKey", mutexKey);
    }

    /**
     * Reads the held key for the current template or organisation.
     */
    @Override
    protected String getLocalMutexKey() {
        String number = getMutexLockNumber();
        return getView().getMainView().getPageCache().get(getView().getPageId() + number + "pageCache_oldMutexKey");
    }

    /**
     * Reads the held key recorded for another tab, using that tab's template and organisation.
     */
    protected String getLocalMutexKey(String tabKey) {
        ReportTabInfo tabInfo = getReportTabInfoManager().searchTab(tabKey);
        // The template number is taken from the tab's template id.
        String tmpNum = ModelDataProvider.getTemplateModel(tabInfo.getTemplateId()).getNumber();
        String orgId = tabInfo.getOrg();
        IDNumberTreeNode node = MemberReader.findEntityMemberById(Long.valueOf(getModelId()), Long.valueOf(orgId));
        String number = getMutexLockNumber(tmpNum, node.getNumber());
        return getView().getMainView().getPageCache().get(getView().getPageId() + number + "pageCache_oldMutexKey");
    }

    protected String getLocalMutexKey(String tmpNumber, String orgNumber) {
        String number = getMutexLockNumber(tmpNumber, orgNumber);
        return getView().getMainView().getPageCache().get(getView().getPageId() + number + "pageCache_oldMutexKey");
    }

    /**
     * Template number when sorted by entity, otherwise the organisation number.
     */
    private String getMutexLockNumber() {
        String number;
        if (isSortByEntity()) {
            number = getTemplateModel().getNumber();
        } else {
            Map<DimTypesEnum, Object> numberMap = getCurrentReportCommonParam("number");
            String orgNumber = (String) numberMap.get(DimTypesEnum.ENTITY);
            number = orgNumber;
        }
        return number;
    }
    private String getMutexLockNumber(String tmpNumber, String orgNumber) {
        String number;
        if (isSortByEntity()) {
            number = tmpNumber;
        } else {
            number = orgNumber;
        }
        return number;
    }

    @Override
    protected boolean isSortByEntity() {
        // Only a positive answer is cached, so a false answer reads the postman again each time.
        if (getPageCache().get("isSortByEntity") != null) {
            return true;
        }
        // The postman parameter is required; without it the page throws.
        String postmanSerial = (String) getFormCustomParam("reportpostman");
        if (StringUtils.isEmpty(postmanSerial)) {
            throw new KDBizException("not found ReportPostman Info!");
        } else {
            AbstractReportPostman postman = (AbstractReportPostman) deSerializedBytes(postmanSerial);
            // The flag is cached once the postman says it sorts by entity.
            if (postman.isSortByEntity()) {
                getPageCache().put("isSortByEntity", "1");
            }
            return postman.isSortByEntity();
        }
    }

    /**
     * Mutex handling needs a non-source page, global P001 on, the mutexisolation parameter and a
     * main view.
     */
    @Override
    protected boolean isNeedMutexLock() {
        if(isSource()) {
            return false;
        }
        // P001 switches mutex handling off for every page.
        if(!ConfigServiceHelper.getGlobalBoolParam("P001")) {
            return false;
        }
        if (StringUtils.isEmpty(getMutexCacheKey())) {
            return false;
        }
        // Without a main view there is no place to record the held key.
        return !ObjectUtils.isEmpty(getView().getMainView());
    }

    /**
     * Releases a held key unless this page failed to get its mutex.
     */
    protected void releaseOldMutexLock(String key) {
        String locked = getPageCache().get("pageCache_locked");
        // Release needs a key and no pageCache_locked flag.
        if (StringUtils.isNotEmpty(key) && StringUtils.isEmpty(locked)) {
            if(!isNeedMutexLock()) {
                return;
            }
            String opDesc = ResManager.loadKDString("修改","MultiViewTemplateProcess_62", "fi-bcm-formplugin",new Object[0]);
            releaseMutexLock(key, opDesc);
            // The recorded key is cleared only when it is the one released.
            if (key.equals(getLocalMutexKey())) {
                setLocalMutexKey((String) null);
            }
        }
    }

    @Override
    public void forceReleaseMutex() {
        if(!isNeedMutexLock()) {
            return;
        }
        // The confirmation appears only when the application cache for the isolation key holds
        // this report's key; the answer arrives in confirmCallBack.
        Map<String, String> mutexCache = AppCacheServiceHelper.get(getMutexCacheKey(), Map.class);
        if (mutexCache != null && mutexCache.containsKey(getMutexKey())) {
            getView().showConfirm(ResManager.loadKDString("请确认是否强制解锁。", "AbstractMultiReportPlugin_0", "fi-bcm-formplugin", new Object[0]), "", MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("forceReleaseMutex", this));
        }
    }

    /**
     * The isolation key comes from the mutexisolation parameter.
     */
    @Override
    protected String getMutexCacheKey() {
        return (String) getView().getFormShowParameter().getCustomParam("mutexisolation");
    }

    /**
     * When the page is released every tab's mutex and every dataset cursor is freed.
     */
    @Override
    public void pageRelease(EventObject e) {
        releaseAllMutex();
        closeDataSetCache();
    }

    /**
     * Releases the mutex held for each tab of the page.
     */
    private void releaseAllMutex() {
        for (ReportTabInfo tab : getReportTabInfoManager().getTabs()) {
            TemplateModel templateModel = ModelDataProvider.getTemplateModel(tab.getTemplateId());
            String tmpNumber = templateModel.getNumber();
            String orgNum =  MemberReader.findMemberById(getModelId(),
                    "bcm_entitymembertree", Long.valueOf(tab.getOrg())).getNumber();
            // Without a main view the loop ends, since the keys are stored there.
            IFormView mainView = getView().getMainView();
            if( mainView== null ) {
                return;
            }
            // The key is found through template and organisation numbers of the tab.
            String mutexHolder = mainView.getPageCache().get(getView().getPageId() + getMutexLockNumber(tmpNumber, orgNum) + "pageCache_oldMutexKey");
            if (mutexHolder != null) {
                String locked = getPageCache().get("pageCache_locked");
                // A page marked locked holds no key to release; isNeedMutexLock false ends the
                // loop.
                if (StringUtils.isNotEmpty(mutexHolder) && StringUtils.isEmpty(locked)) {
                    if (!isNeedMutexLock()) {
                        return;
                    }
                    String opDesc = ResManager.loadKDString("修改", "MultiViewTemplateProcess_62", "fi-bcm-formplugin", new Object[0]);
                    releaseMutexLock(mutexHolder, opDesc);
                    // The recorded key is cleared after release.
                    mainView.getPageCache().put(getView().getPageId() + getMutexLockNumber(tmpNumber, orgNum) + "pageCache_oldMutexKey", null);
                }
            }
        }
    }

	@Override
	@SdkDeprecated
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        // After the user confirms a forced unlock, the key is released, toolbar and sheet
        // unlocked, and the mutex requested and recorded for this page.
        if ("forceReleaseMutex".equals(callBackId)) {
            String mutexCacheKey = getMutexKey();
            String opDesc = ResManager.loadKDString("修改","MultiViewTemplateProcess_62", "fi-bcm-formplugin",new Object[0]);
            // The key is released whoever holds it.
            boolean success = MutexServiceHelper.release(getMutexKey(), "bcm_reportentity", opDesc);
            getPageCache().remove(mutexCacheKey);
            if (success) {
                // Only a successful release unlocks the page.
                lockToolbar(true);
                lockSheet(false);
                // The freed mutex is requested at once so this page holds it.
                requestMutex(mutexCacheKey);
                setLocalMutexKey(mutexCacheKey);
                getView().showTipNotification(ResManager.loadKDString("已成功强制解锁。", "AbstractMultiReportPlugin_120", "fi-bcm-formplugin", new Object[0]));
            }
        }

    }

    /**
     * Locks or unlocks every cell from 0,0 across the sheet's maximum rows and columns.
     */
    private void lockSheet(boolean islock) {
        Sheet sheet = getEffectiveSheet();
        if (islock)
            new SpreadEasyInvoker(this.getClientViewProxy(), "report").lockCell(0, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount());
        else
            new SpreadEasyInvoker(this.getClientViewProxy(), "report").unlockCell(0, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount());
    }
    @Override
    protected boolean isPC() {
        // Currency and process are read from the data entity only when those fields exist.
        DynamicObject currency = getModel().getDataEntity().getDataEntityType().getProperties().containsKey("bcm_currencymembertree") ?
                getModel().getDataEntity().getDynamicObject("bcm_currencymembertree") : null;
        DynamicObject process = getModel().getDataEntity().getDataEntityType().getProperties().containsKey("bcm_processmembertree") ?
                getModel().getDataEntity().getDynamicObject("bcm_processmembertree") : null;
        Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
        // Without either field, or without id parameters, the parent decides.
        if(currency == null || process == null || ids == null) {
            return super.isPC();
        }
        String queryCurrency = null;
        Object entity = ids.get(DimTypesEnum.ENTITY);
        // With an entity, true when the converted currency differs from the organisation's own
        // currency.
        if(entity != null) {
            DynamicObject orgCurrency = getCurrencyDynaObjByOrgId(Long.parseLong(entity.toString()), Long.parseLong(ids.get(DimTypesEnum.YEAR).toString()), Long.parseLong(ids.get(DimTypesEnum.PERIOD).toString()));
            if( orgCurrency != null ){
                queryCurrency = orgCurrency.getString("number");
            }
            // Example: process EIRpt with EC resolving to the organisation's CNY gives false; a
            // currency resolving to USD gives true.
            Pair<String, String> OrgAndCurbyOrgId = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), ((Long) entity).longValue(), process.getString("number"), currency.getString("number"), 0L, 0L);
            return !OrgAndCurbyOrgId.p2.equals(queryCurrency);
        }else {
            return super.isPC();
        }
    }

	
	@Override
	protected void setSpreadCommonStyle(SpreadEasyInvoker invoker) {
		// Source pages hide all context menu items and skip the common styling.
		if (isSource()) {
			SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(), getSpreadKey(),
					MapInitHelper.ofMap("isHide", true));
			return;
		}
		super.setSpreadCommonStyle(invoker);
		// Table adjustment is offered in the context menu for save-by-dimension templates outside
		// query pages.
		if (getTemplateModel().isSaveByDim() && !isFromQuery()) {
			invoker.addContextMenuItem("tableAdjust", ResManager.loadKDString("\u5feb\u6377\u8868\u5f0f\u8c03\u6574", "AbstractMultiReportPlugin_238",
					"fi-bcm-formplugin", new Object[0]), new String[] { "viewport" });
		}
	}
	
	@Override
	protected void addSpecialMeniItems1(SpreadEasyInvoker invoker) {
		if (getTemplateModel().isSaveByDim() && !isFromQuery()) {
			invoker.addContextMenuItem("tableAdjust", ResManager.loadKDString("\u5feb\u6377\u8868\u5f0f\u8c03\u6574", "AbstractMultiReportPlugin_238",
					"fi-bcm-formplugin", new Object[0]), new String[] { "viewport" });
			// The quick report adjustment entry is added only on the bcm_cslreportprocess form.
			if ("bcm_cslreportprocess".equals(getPlugin().getView().getFormShowParameter().getFormId())){
				invoker.addContextMenuItem("quickReportAdjust", ResManager.loadKDString("\u5feb\u6377\u62a5\u8868\u8c03\u6574", "AbstractMultiReportPlugin_499",
						"fi-bcm-formplugin", new Object[0]), new String[] { "viewport" });
			}
		}
	}
	
	@Override
	protected void addSpecialMeniItems2(SpreadEasyInvoker invoker) {
	}

	@Override
	protected void initDefaultFirstFilterDomain(ORM orm) {
		super.initDefaultFirstFilterDomain(orm);
	}
	
	/**
	 * Collects the dimension members of a cell, on top of the common members, keyed by the cell position.
	 */
	private void generateCellAllDimInfo(Map<String, Map<String, String>> selectedCellsInfoMap, Map<String, String> commonMemberMap, Cell cell){
		// Cells without a member list are skipped; the key is the Excel position built from column
		// and row, and cell members override common members.
		List<IDimMember> memberList = cell.getMemberFromUserObject();
		if (memberList != null) {
			Map<String, String> dimValueMap = Maps.newLinkedHashMapWithExpectedSize(16);
			dimValueMap.putAll(commonMemberMap);
			for (IDimMember dimMember : memberList) {
				String dimNumber = dimMember.getDimension().getNumber();
				String number = dimMember.getNumber();
				dimValueMap.put(dimNumber, number);
			}
			// A later cell at the same position replaces the earlier entry.
			selectedCellsInfoMap.put(ExcelUtils.xy2Pos(cell.getCol(), cell.getRow()), dimValueMap);
		}
	}

	@Override
	protected void checkAndSendMsgToAnalysisHelper() {
		ReportAnalysisHelper.openAnalysisHelperView(this, true);
	}
	
	/**
	 * Locks the formula-fetched values of the selected cells.
	 */
	public void lockCalculate() {
		// Marks selected formula cells as locked so formula fetching leaves their values alone.
		if (isBigData()) {
			getView().showTipNotification(getBigDataTip());
			return;
		}
		// Permission for lockcalculate is checked before anything changes.
		checkPerm("lockcalculate");
		SelectCell selectCell = getSelectCell();

		// Formula cells with an empty lock message can be locked.
		List<Cell> selectCellWithFormulaWithoutLock = selectCell.getSelectCellWithFormulaWithoutLock();
		// A selection with only extended cells gets a specific tip.
		if (selectCell.getExtSelectCell() != null && selectCellWithFormulaWithoutLock == null
				&& selectCell.getSelectOtherCell() == null) {
			getView().showTipNotification(ResManager.loadKDString("\u62d3\u5c55\u6570\u636e\u533a\u57df\u4e0d\u652f\u6301\u8be5\u64cd\u4f5c\u3002",
					"AbstractMultiReportPlugin_240", "fi-bcm-formplugin", new Object[0]));
			return;
		}

		// No lockable formula cells means nothing to do.
		if (selectCellWithFormulaWithoutLock == null) {
			getView().showTipNotification(ResManager.loadKDString("\u65e0\u53ef\u9501\u5b9a\u516c\u5f0f\u53d6\u6570\u7684\u5355\u5143\u683c\u3002",
					"AbstractMultiReportPlugin_241", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		StringBuilder sb = new StringBuilder();
		int size = selectCellWithFormulaWithoutLock.size();
		int flag = size - 1;
		// Positions are joined with | for the log, for example A1|B2.
		for (int i = 0; i < size; i++) {
			Cell cell = selectCellWithFormulaWithoutLock.get(i);
			cell.setUserObject("lockFormula", true);
			sb.append(cell.getExcelAxis());
			if (i != flag) {
				sb.append("|");
			}
		}
		// The model is cached and the status bar rebuilt after marking.
		cacheSpreadModel();
		setReportStausBar(null);
		getView().showSuccessNotification(ResManager.loadKDString("\u9501\u5b9a\u6210\u529f\u3002",
				"AbstractMultiReportPlugin_243", "fi-bcm-formplugin", new Object[0]));
		saveOpLog(
				new OpNameMultiLangEnumBridge("\u516c\u5f0f\u53d6\u6570\u9501\u5b9a", "AbstractMultiReportPlugin_245", "fi-bcm-formplugin",
						"dataCollectLock"),
				new MultiLangEnumBridge("%1$s\uff0c%2$s\uff0c%3$s\uff0c%4$s\u9501\u5b9a\u5355\u5143\u683c\uff1a%5$s\u3002",
						"CslReportProcessPlugin_31", "fi-bcm-formplugin"),
				sb.toString());
	}

	public void unLockCalculate() {
		if (isBigData()) {
			getView().showTipNotification(getBigDataTip());
			return;
		}
		// Permission for unlockcalculate is checked before anything changes.
		checkPerm("unlockcalculate");
		SelectCell lockFormulaCell = getLockFormulaCell();
		List<Cell> lockFormulaCells = lockFormulaCell.getLockFormulaCell();
		// No locked formula cells in the selection means nothing to unlock.
		if (lockFormulaCells == null) {
			getView().showTipNotification(ResManager.loadKDString("\u65e0\u53ef\u89e3\u9501\u516c\u5f0f\u53d6\u6570\u7684\u5355\u5143\u683c\u3002",
					"AbstractMultiReportPlugin_242", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		StringBuilder sb = new StringBuilder();
		int size = lockFormulaCells.size();
		int flag = size - 1;
		for (int i = 0; i < size; i++) {
			Cell cell = lockFormulaCells.get(i);
			cell.removeUserObject("lockFormula");
			sb.append(cell.getExcelAxis());
			if (i != flag) {
				sb.append("|");
			}
		}
		cacheSpreadModel();
		setReportStausBar(null);
		getView().showSuccessNotification(ResManager.loadKDString("\u89e3\u9501\u6210\u529f\u3002",
				"AbstractMultiReportPlugin_244", "fi-bcm-formplugin", new Object[0]));
		saveOpLog(
				new OpNameMultiLangEnumBridge("\u516c\u5f0f\u53d6\u6570\u89e3\u9501", "AbstractMultiReportPlugin_246", "fi-bcm-formplugin",
						"dataCollectUnLock"),
				new MultiLangEnumBridge("%1$s\uff0c%2$s\uff0c%3$s\uff0c%4$s\u89e3\u9501\u5355\u5143\u683c\uff1a%5$s\u3002",
						"CslReportProcessPlugin_32", "fi-bcm-formplugin"),
				sb.toString());
	}

	/**
	 * Writes a log entry with year, period, organisation, template name and the given text, in
	 * that order.
	 */
	private void saveOpLog(OpNameMultiLangEnumBridge opBridge, MultiLangEnumBridge opDescBridge, String sb) {
		Map<DimTypesEnum, Object> commonNumParams = getCurrentReportCommonParam("number");
		String yearNum = (String) commonNumParams.get(DimTypesEnum.YEAR);
		String periodNum = (String) commonNumParams.get(DimTypesEnum.PERIOD);
		String orgNum = (String) commonNumParams.get(DimTypesEnum.ENTITY);

		// The message template expects exactly these five values.
		writeMultiLangLog(opBridge, new OPDescMultiLangEnumBridge(opDescBridge,
				new String[] { yearNum, periodNum, orgNum, template.getName(), sb }));
	}
	
	@Override
	public void quickReportAdjust() {
		// Switches the report into quick report adjustment mode, changing process and audit trail
		// first when needed.
		checkPerm("btn_save", "bcm_cslreportprocess");
		// Already in the mode means nothing more to do.
		if (isWithCwp()) {
			return;
		}
		TemplateModel t = getTemplateModel();
		// Unsaved changes are asked about first; the answer returns through quickReportAdjust.
		if (isCanSave() && isModified() && !isView()
				&& t.getTemplateType().intValue() != TemplateTypeEnum.MSN.getType() && isHasPerm()) {
			showConfirm(ResManager.loadKDString("\u6570\u636e\u5df2\u7ecf\u53d1\u751f\u53d8\u5316,\u662f\u5426\u8fdb\u884c\u4fdd\u5b58\uff1f",
					"AbstractMultiReportPlugin_16", "fi-bcm-formplugin", new Object[0]), "quickReportAdjust");
			return;
		}
		// CWP must be readable; read-only passes since true is given for that case.
		boolean check = checkCwp(getModelId(), true, true);
		if (!check) {
			return;
		}
		// Process and audit trail must both be page dimensions
		List<IDimension> pageDims = getSpreadModel().getFilter().getPageDomain().getDimensions();
		// Process and audit trail members come from the first member of each page dimension.
		boolean containProcess = false;
		boolean containAt = false;
		String processMem = "";
		String atMem = "";
		if (pageDims != null) {
			for (IDimension pageDim : pageDims) {
				String dimNumber = pageDim.getNumber();
				// Dimension numbers are matched by containment, not equality.
				if (dimNumber.contains("Process")) {
					processMem = pageDim.getMembers().get(0).getNumber();
					containProcess = true;
				}
				if (dimNumber.contains("AuditTrail")) {
					atMem = pageDim.getMembers().get(0).getNumber();
					containAt = true;
				}
			}
		}
		// Without both on the page the mode cannot start.
		if (!containAt || !containProcess) {
			getView().showTipNotification(ResManager.loadKDString("\u201c\u8fc7\u7a0b\u201d\u548c\u201c\u5ba1\u8ba1\u7ebf\u7d22\u201d\u4e0d\u5728\u9875\u9762\u7ef4\uff0c\u4e0d\u652f\u6301\u5feb\u6377\u62a5\u8868\u8c03\u6574\u3002",
					"AbstractMultiReportPlugin_501", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		// Processes outside the wider list stop here.
		if (!CAN_TABLEADJUST_PROCESS.contains(processMem)) {
			getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u62a5\u8868\u8fc7\u7a0b\u4e0d\u5728\u8303\u56f4\uff08EIRpt\u3001ERAdj\u3001ERPT\u3001IRpt\u3001RAdj\u3001RPT\uff09\u4e2d\uff0c\u4e0d\u53ef\u4ee5\u5207\u6362\u5230\u5feb\u6377\u62a5\u8868\u8c03\u6574\u72b6\u6001\u3002",
					"AbstractMultiReportPlugin_502", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		// On ERpt or Rpt with ATTotal the mode starts without switching anything.
		if (("ERpt".equals(processMem)||"Rpt".equals(processMem))&&"ATTotal".equals(atMem)) {
			startQuickCwpInitBtn();
			controlSpreadStyle(null);
			return;
		}
		// Process or audit trail has to be switched to ERpt/Rpt and ATTotal first
		int changeTimes = 0;
		// Counts the page members that must change; refreshReport reads this to reload only once.
		if (!("ERpt".equals(processMem)||"Rpt".equals(processMem))) {
			changeTimes += 1;
		}
		if (!"ATTotal".equals(atMem)) {
			changeTimes += 1;
		}
		// Example: EIRpt with EntityInput counts 2, so the first of the two refreshes is skipped.
		ThreadCache.put("changetimes", changeTimes);
		String adjProcess = "";
		// EIRpt and ERAdj map to ERpt; IRpt and RAdj map to Rpt.
		if ("EIRpt".equals(processMem) || "ERAdj".equals(processMem)) {
			adjProcess = "ERpt";
		} else if ("IRpt".equals(processMem) || "RAdj".equals(processMem)) {
			adjProcess = "Rpt";
		}
		// Ids of ATTotal and the target process are looked up by number.
		Long atId = MemberReader
				.findMemberByNumber(getModelNumber(), DimEntityNumEnum.AUDITTRIAL.getNumber(), "ATTotal")
				.getId();
		Long processId = MemberReader.findMemberByNumber(getModelNumber(), DimEntityNumEnum.PROCESS.getNumber(), adjProcess)
				.getId();

		long modelId = getModelId();
		// Collect the audit trail and process members in the template's page range
		Set<Long> auditIds = new HashSet<>(16);
		Set<Long> processIds = new HashSet<>(16);
		// Page member ranges of the template are expanded to all their members.
		for (PageDimensionEntry pDimEntry : t.getPageDimensionEntries()) {
			String dimNum = pDimEntry.getDimension().getNumber();
			if (DimTypesEnum.AUDITTRIAL.getNumber().equals(dimNum)) {
				for (Member e : pDimEntry.getMembers()) {

					// Fixed members are expanded by their scope.
					new MembRangeItem("bcm_audittrialmembertree", e.getId(), e.getNumber(), e.getScope(),
							false, Long.valueOf(modelId)).matchItems(c -> {
								auditIds.add(Long.valueOf(c.getId()));
							});
				}
			}
			if (DimTypesEnum.PROCESS.getNumber().equals(dimNum)) {
				for (Member e : pDimEntry.getMembers()) {

					new MembRangeItem("bcm_processmembertree", e.getId(), e.getNumber(), e.getScope(),
							false, Long.valueOf(modelId)).matchItems(c -> {
								processIds.add(Long.valueOf(c.getId()));
							});
				}
			}
		}
		// Property-based members are expanded the same way, marked as custom.
		for (PageDimPropEntry pDimEntry : t.getPagePropEntries()) {
			String dimNum = pDimEntry.getDimension().getNumber();
			if (DimTypesEnum.AUDITTRIAL.getNumber().equals(dimNum)) {
				for (MembProperty e : pDimEntry.getAllMembProperties()) {

					new MembRangeItem("bcm_audittrialmembertree", e.getId(), e.getNumber(), e.getScope(),
							true, Long.valueOf(modelId)).matchItems(c -> {
								auditIds.add(Long.valueOf(c.getId()));
							});
				}
			}
			if (DimTypesEnum.PROCESS.getNumber().equals(dimNum)) {
				for (MembProperty e : pDimEntry.getAllMembProperties()) {

					new MembRangeItem("bcm_processmembertree", e.getId(), e.getNumber(), e.getScope(), true,
							Long.valueOf(modelId)).matchItems(c -> {
								processIds.add(Long.valueOf(c.getId()));
							});
				}
			}
		}

		// Both target members must be in the template's range; the mode starts before the
		// switches, and each setValue triggers propertyChanged.
		if ((processIds.contains(processId)) && (auditIds.contains(atId))) {
			startQuickCwpInitBtn();
			if (!("ERpt".equals(processMem)||"Rpt".equals(processMem))) {
				// Only members that differ are switched.
				this.getModel().setValue("bcm_processmembertree", processId);
			}
			if (!"ATTotal".equals(atMem)) {
				this.getModel().setValue("bcm_audittrialmembertree", atId);
			}
		} else {
			// Otherwise a tip names the required members and nothing changes.
			getView().showTipNotification(ResManager.loadKDString("\u8fc7\u7a0bERpt/Rpt\u548c\u5ba1\u8ba1\u7ebf\u7d22ATTotal\u5728\u6a21\u677f\u8303\u56f4\u5185\uff0c\u624d\u53ef\u4ee5\u5207\u6362\u5230\u5feb\u6377\u62a5\u8868\u8c03\u6574\u72b6\u6001\u3002",
					"AbstractMultiReportPlugin_505", "fi-bcm-formplugin", new Object[0]));
		}
	}

	/**
	 * Starts quick-adjust mode and decides whether the sheet counts as big data.
	 */
	private void startQuickCwpInitBtn() {
		this.getPageCache().put("isWithCwp", "true");
		// Default threshold of 500000 cells, replaced by TableAdjCellSize when set.
		int adjCellSize = 500000;
		String adjCellSizeStr = ConfigServiceHelper.getStringParam(getModelId(),
				"TableAdjCellSize");
		if (!StringUtil.isEmptyString(adjCellSizeStr)) {
			adjCellSize = Integer.parseInt(adjCellSizeStr);
		}
		Sheet sheet = this.getSpreadModel().getBook().getSheet(0);
		int maxColumnCount = sheet.getMaxColumnCount();
		int maxRowCount = sheet.getMaxRowCount();
		// Example: 1000 rows by 600 columns gives 600000, at or above the threshold, so big data
		// unless the report is extended.
		boolean isBigData = ((maxColumnCount * maxRowCount >= adjCellSize) && !isExtReport());
		this.getPageCache().put("TableAdjCellSize", String.valueOf(isBigData));
		initQuickCwpBtn(true);
		// Collapse the extra fields panel
		setReportViewVisible(false, "morefieldsetpanel", "show_less");
		// The extra fields panel is collapsed and its state saved for the user.
		setReportViewVisible(true, "show_more");
		// The collapsed state is cached and saved as the user's choice.
		cacheTrueOrFalseFlag("has_display_more", false);
		saveUserSelect("isShowMore", false);
	}
	
	/**
	 * Clears cell info in the status bar but keeps the report status text.
	 */
	protected void clearReportStausBar4cwp() {
		StatusBarModel statusBarModel = new StatusBarModel();
		statusBarModel.setCellNameStr("");
		statusBarModel.setCellFormulaStatus("");
		statusBarModel.setCellFormulaLock(true);
		statusBarModel.setStage("");
		statusBarModel.setConvertStatus("");
		statusBarModel.setSource("");
		String reportStatus = getCurrentReportStatus();
		String statusStr = ReportStatusEnum.getStatusEnumBy(reportStatus).text();
		statusBarModel.setStatus(statusStr);
		invokeSetDisplayContentMethod(statusBarModel);
	}

	/**
	 * Prepares and opens the table adjustment form for the selected cells.
	 */
	public void tableAdjust() {
		if (isBigData()) {
			this.getView().showTipNotification(getBigDataTip());
			return;
		}

		long modelId = this.getModelId();

		// Saving permission is needed; read-only CWP passes this check.
		checkPerm("btn_save", "bcm_cslreportprocess");
		// CWP must not be without permission.
		if (!checkCwp(modelId, true, true)) return;

		// A floating adjustment form that is still open blocks a second one.
		boolean tableAdj = getPageCache().get("bcm_tableadjustment") != null;
		if (tableAdj) {
			this.getView().showTipNotification(
					ResManager.loadKDString(
							"当前状态不支持该操作，请先关闭“快捷表式调整”弹窗。",
							"AbstractMultiReportPlugin_394",
							"fi-bcm-formplugin",
							new Object[0]));
			return;
		}
		// A report locked by another session cannot be adjusted.
		if(isMutexLock()) return;
		Map<String, Object> selectColNumAndExtModelNum = new HashMap<>(8);
		SpreadSelector selector = this.getSpreadSelector();
		int startCol = selector.getStartCol();
		int endCol = selector.getEndCol();
		int startRow = selector.getStartRow();
		int endRow = selector.getEndRow();
		// A single selected cell makes later checks throw instead of skipping.
		boolean isOne = startCol == endCol && startRow == endRow;
		// Multi-range selections use the selections list; a single range uses start and end.
		List<Map<String, Integer>> selectorSelections = selector.getSelections();
		Sheet sheet = this.getEffectiveSheet();
		// Cells for which checkAndTipCellLock returns true get canTableAdjust; getSelectCellDim
		// later removes that marker and skips them, while a single such cell ends the method.
		if (selectorSelections != null) {
			for (Map<String, Integer> selection : selectorSelections) {
				for (int row = selection.get("row"); row < selection.get("row") + selection.get("rowCount"); ++row) {
					for (int col = selection.get("col"); col < selection.get("col") + selection.get("colCount"); ++col) {
						if (col >= 0 && row >= 0) {
							Cell cell = sheet.getCell(row, col);
							// Negative indexes, such as header selections, are ignored.
							if (checkAndTipCellLock(cell, isOne, true)) {
								if (isOne) {
									return;
								}
								//允许表式调整结果
								cell.setUserObject("canTableAdjust", "1");
							}
						}
					}
				}
			}
		} else {
			// Same marking for a single rectangular selection.
			for (int i = startRow; i < endRow + 1; i++) {
				for (int j = startCol; j < endCol + 1; j++) {
					Cell cell = sheet.getCell(i, j);
					if (checkAndTipCellLock(cell, isOne, true)) {
						if (isOne) {
							return;
						}
						//允许表式调整结果
						cell.setUserObject("canTableAdjust", "1");
					}
				}
			}
		}


		// Dimension order of page then viewpoint members is kept for the form.
		List<String> sortPVDim = new ArrayList<>(16);
		Map<String, String> commonMemberMap = new HashMap<>(16);
		List<IDimMember> commonMemberList = this.getSpreadModel().getFilter().getPageDomain().getAllMembers();
		// Viewpoint members are appended to the page list.
		commonMemberList.addAll(this.getSpreadModel().getFilter().getViewPointDomain().getAllMembers());
		for (IDimMember mem : commonMemberList) {
			String dimNum = mem.getDimension().getNumber();
			sortPVDim.add(dimNum);
			commonMemberMap.put(dimNum, mem.getNumber());
		}

		// 得到选中单元格的维度成员
		String child = "MyCompany";
		// True when MyCompany is common and its member is MyCompany itself.
		boolean isMyCompany = commonMemberMap.containsKey(child) && child.equals(commonMemberMap.get(child));
		// p1 holds float cells whose MyCompany was converted, p2 the other cells.
		Pair<List<Map<String, String>>, List<Map<String, String>>> result = getSelectCellDim(selectColNumAndExtModelNum, isMyCompany);
		// Both kinds at once are refused when MyCompany is on the page.
		if(!result.p1.isEmpty() && !result.p2.isEmpty()){
			this.getView().showErrorNotification(ResManager.loadKDString("我方组织成员在页面维时不支持固定区域和浮动区域同时执行快捷表式调整。","AbstractMultiReportPlugin_253",
					"fi-bcm-formplugin", new Object[0]));
			return;
		}

		// Fixed or extended cells are processed.
		List<Map<String, String>> selectDimCell = result.p2;
		// A non-empty map means extended cells were selected.
		boolean isExtCell = !selectColNumAndExtModelNum.isEmpty();
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add("model", "=", Long.valueOf(this.getModelId()));
		// An audit trail child of ADJE with table-adjustment data source must exist.
		IDNumberTreeNode adjeTreeNode = MemberReader
				.findMemberByNumber(getModelNumber(), "AuditTrail", "ADJE");
		Long adjeId = adjeTreeNode.getId();
		qfBuilder.add("parent", "=", adjeId);
		qfBuilder.add("datasource", "=", DataSourceEnum.TABLEADJUSTMENT.index);
		// Without it the form would have no member to store adjustments under.
		if (!QueryServiceHelper.exists("bcm_audittrialmembertree", qfBuilder.toArray())) {
			this.getView().showErrorNotification(
					ResManager.loadKDString(
							"缺失数据来源为表式调整的审计线索成员，不可表式调整。",
							"AbstractMultiReportPlugin_260",
							"fi-bcm-formplugin",
							new Object[0]));
			return;
		}

		//我方组织成员在页面维时，并入固定区域单元格并从公共维中移除我方组织
		if(!result.p1.isEmpty()){
			// Float MyCompany cells already hold the converted MyCompany, so the common one is
			// dropped.
			commonMemberMap.remove("MyCompany");
			selectDimCell.addAll(result.p1);
		}

		// 保存公共维成员替换关联成员前的原始值
		HashMap<String, String> originCommonMemberMap = new HashMap<>(16);
		// Original common members are kept for the form before association.
		originCommonMemberMap.putAll(commonMemberMap);
		String cube = this.getModelNumber();
		// Associated members are cached per cube in ThreadCache.
		Table<String, String, String> allAssoMembers =
				(Table) ThreadCache.get("assoMembInModel" + cube,
						() -> AssoStorageMemUtil.getAllAssoMembers(cube));
		//处理公共维中的关联成员
		if(!selectDimCell.isEmpty()){
			// Common members are replaced by their associated member.
			for (Map.Entry<String, String> entry : commonMemberMap.entrySet()) {
				String dim = entry.getKey();
				String member = entry.getValue();
				if (allAssoMembers.contains(entry.getKey(), member)) {
					String assoMember = allAssoMembers.get(dim, member);
					// $Cur keeps MyCompany; $ECur becomes the entity number when entity is common.
					if (DimTypesEnum.MYCOMPANY.getNumber().equals(dim) && "MyCompany".equals(member)) {
						if ("$Cur".equals(assoMember)) {
							assoMember = member;
						} else if ("$ECur".equals(assoMember) && commonMemberMap.containsKey(DimTypesEnum.ENTITY.getNumber())) {
							assoMember = commonMemberMap.get(DimTypesEnum.ENTITY.getNumber());
						}
					}
					entry.setValue(assoMember);
				}
			}
		}
		// 年、期间、过程不在公共维时即在行列维上
		boolean yearOnRowCol = !commonMemberMap.containsKey("Year");
		// Year, period and process not in common members sit on rows or columns.
		boolean periodOnRowCol = !commonMemberMap.containsKey("Period");
		boolean prossOnRowCol = !commonMemberMap.containsKey("Process");
		// 过程不是EIRpt,ERpt,IRpt,Rpt时，不可表式调整
		if(!prossOnRowCol && !CAN_ADJUST_PROCESS.contains(commonMemberMap.get("Process")) ){
			// A common process outside the four report processes stops the adjustment.
			this.getView().showErrorNotification(
					ResManager.loadKDString(
							"过程不是EIRpt、ERpt、IRpt和Rpt时，不可表式调整。",
							"AbstractMultiReportPlugin_261",
							"fi-bcm-formplugin",
							new Object[0]));
			return;
		}
		// A common BFLY change type stops it too.
		if(CANNOT_ADJUST_CHANGETYPE.contains(commonMemberMap.get("ChangeType"))){
			this.getView().showErrorNotification(
					ResManager.loadKDString(
							"变动类型是“BFLY”，不可“表式调整”。",
							"AbstractMultiReportPlugin_232",
							"fi-bcm-formplugin",
							new Object[0]));
			return;
		}
		// 存储行列单元格维度成员number->name
		Table<String, String, String> dimMemNum2Name = HashBasedTable.create();
		// 获取年期间过程组织等共有维度成员
		Map<DimTypesEnum,Object> commonParamNumber = this.getCurrentReportCommonParam("number");
		// Processes seen on cells are collected to detect mixing.
		Set<String> processMems =new HashSet<>(16);
		// 过滤出可表式调整的单元格
		selectDimCell = selectDimCell.stream().filter(
				e -> yearAndPeriodAndProcessCheck(yearOnRowCol, periodOnRowCol, prossOnRowCol, commonParamNumber, e, isOne, processMems)
							&&
						(isExtCell || checkRolColMemCanSave(cube, allAssoMembers, e, dimMemNum2Name, commonMemberMap, isOne))
							&&
						(isExtCell || dateTypeCheck(e, commonMemberMap, isOne)))
				.collect(Collectors.toList());
		// 深拷贝selectDimCell
		List<Map<String, String>> originSelectDimCell = (List<Map<String, String>>) ObjectSerialUtil.deSerializedBytes(
				ObjectSerialUtil.toByteSerialized(selectDimCell));
		// 将单元格维度成员替换为关联成员
		for (Map<String, String> dimCell : selectDimCell) {
			// Cell members are replaced by their associated members after filtering.
			for (Map.Entry<String, String> dim2mem : dimCell.entrySet()) {
				String dimNum = dim2mem.getKey();
				if ("cellvalue".equals(dimNum)) {
					continue;
				}
				String memNum = dim2mem.getValue();
				//计算关联成员
				String assoMember = allAssoMembers.contains(dimNum, memNum) ? allAssoMembers.get(dimNum, memNum) : memNum;
				// MyCompany follows the same $Cur and $ECur rules as the common members.
				if ("MyCompany".equals(dimNum)) {
					if ("$Cur".equals(assoMember)) {
						assoMember = memNum;
					} else if ("$ECur".equals(assoMember) && commonMemberMap.containsKey("Entity")) {
						assoMember = commonMemberMap.get("Entity");
					}
				}
				dim2mem.setValue(assoMember);
			}
		}

		// No remaining cell shows the last cached check message, or a general one.
		if (selectDimCell.isEmpty()) {
			// adjcheckmsg holds the message cached by the filters.
			if(ThreadCache.get("adjcheckmsg") != null){
				this.getView().showErrorNotification(ThreadCache.get("adjcheckmsg").toString());
			}else {
				this.getView().showErrorNotification(
						ResManager.loadKDString(
								"没有可执行表式调整的数据记录，请重新选择单元格。",
								"AbstractMultiReportPlugin_233",
								"fi-bcm-formplugin",
								new Object[0]));
			}
			return;
		}

		// System currencies are resolved in both the associated and original maps.
		dealCurrencyByProcess(commonMemberMap);
		dealCurrencyByProcess(originCommonMemberMap);
		// The form gets the model, cube, both member sets and serialised names.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setCustomParam("model", this.getModelId());
		showParameter.setCustomParam("cube", cube);
		showParameter.setCustomParam("selectDimCell", selectDimCell);
		showParameter.setCustomParam("oriSelectDimCell", originSelectDimCell);
		showParameter.setCustomParam("commonMember", commonMemberMap);
		showParameter.setCustomParam("oriCommonMember", originCommonMemberMap);
		// Member names are serialised for the form.
		showParameter.setCustomParam("dimMemNum2Name", ObjectSerialUtil.toByteSerialized(dimMemNum2Name));
		showParameter.setCustomParam("orgId",this.getCurrentOrgInfo().p1);
		// Dimension order is serialised as well.
		showParameter.setCustomParam("sortPVDim", ObjectSerialUtil.toByteSerialized(sortPVDim));
		String yearNum = (String)commonParamNumber.get(DimTypesEnum.YEAR);
		String periodNum = (String)commonParamNumber.get(DimTypesEnum.PERIOD);
		String orgNum = (String)commonParamNumber.get(DimTypesEnum.ENTITY);
		String templateNumber = this.template.getNumber();
		showParameter.setCustomParam("year",yearNum);
		showParameter.setCustomParam("period",periodNum);
		showParameter.setCustomParam("entity",orgNum);
		showParameter.setCustomParam("template",templateNumber);
		showParameter.setAppId(this.getBizAppId());
		String enumMems = null;
		// Enum members are taken from the page cache when present; otherwise all enum dimension
		// members are loaded.
		if(getPageCache().get("memenum") != null){
			enumMems = getPageCache().get("memenum");
		}else {
			//获取所有枚举维度成员
			enumMems = ObjectSerialUtil.toByteSerialized(EnumItemServiceHelper.getAllEnumDimensionMember(getModelId()));
		}

		showParameter.setCustomParam("memenum",enumMems);

		// Fixed cells open the plain form; extended cells open the extended form with model,
		// columns and parent organisation.
		if(!isExtCell){
			showParameter.setFormId("bcm_tableadjustment");
			showParameter.setCloseCallBack(new CloseCallBack(this, "bcm_tableadjustment"));
		}else{
			showParameter.setFormId("bcm_tableadjustment_exten");
			// Extended parameters come from getSelectCellDim.
			showParameter.setCustomParam("extModelNumber", selectColNumAndExtModelNum.get("extModelNumber"));
			showParameter.setCustomParam("selects", ObjectSerialUtil.toByteSerialized(selectColNumAndExtModelNum.get("selects")));
			showParameter.setCustomParam("extGroupr", selectColNumAndExtModelNum.get("extGroupr"));
			// Column order comes from the first row's map keys.
			List<String> sortExtCols =selectDimCell.get(0).entrySet().stream().map(e->e.getKey()).collect(Collectors.toList());
			showParameter.setCustomParam("sortCol",ObjectSerialUtil.toByteSerialized(sortExtCols));
			showParameter.setCustomParam("floatDimNums",ObjectSerialUtil.toByteSerialized(selectColNumAndExtModelNum.get("floatDimNums")));
			showParameter.setCustomParam("extcols",ObjectSerialUtil.toByteSerialized(selectColNumAndExtModelNum.get("extcols")));
			// The parent organisation number is empty for a root.
			IDNumberTreeNode treeNode = MemberReader.findMemberById(getModelId(),"bcm_entitymembertree", this.getRealOrgInfo().p1);
			String parentOrgNum ="";
			if(treeNode.getParent() !=null ){
				parentOrgNum =treeNode.getParent().getNumber();
			}
			showParameter.setCustomParam("parentOrgNum",parentOrgNum);
			showParameter.setCloseCallBack(new CloseCallBack(this, "bcm_tableadjustment_exten"));
		}

		// CM055 opens the form floating, hides the toolbar and marks the form open;
		// afterAdjustInit undoes both.
		if(ConfigServiceHelper.getBoolParam(modelId,"CM055")){
			// Without CM055 the form is modal.
			showParameter.getOpenStyle().setShowType(ShowType.Floating);
			// 浮动弹窗打开时隐藏工具栏，并记录弹窗已打开
			this.getView().setVisible(false,"toolbarap");
			this.getPageCache().put("bcm_tableadjustment","true");
		}else{
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
		}
		this.getView().showForm(showParameter);
	}

	@Override
	protected boolean checkCwp(long modelId, boolean checkOnlyNoPerm, boolean needTip) {
		// CWP审计线索成员无权时不可表式调整；只读时返回checkOnlyNoPerm
		PermissionService instance = PermissionServiceImpl.getInstance(modelId);
		// Administrators always pass.
		if (!instance.isAdmin()) {
			Long dimId = MemberReader.getDimensionIdByNum(modelId, DimTypesEnum.AUDITTRIAL.getNumber());
			IDNumberTreeNode cwp = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId), DimTypesEnum.AUDITTRIAL.getNumber(),
					"CWP");
			// Models without a CWP member pass.
			if (cwp != IDNumberTreeNode.NotFoundTreeNode) {
				// No permission on CWP blocks; read-only returns checkOnlyNoPerm.
				if (instance.hasNoPerm(dimId, cwp.getId())) {
					if (needTip) {
						this.getView().showTipNotification(ResManager.loadKDString("CWP成员无权，不可表式调整。", "AbstractMultiReportPlugin_503", "fi-bcm-formplugin", new Object[0]));
					}
					return false;
				} else if (instance.hasReadPerm(dimId, cwp.getId())) {
					if (needTip) {
						this.getView().showTipNotification(ResManager.loadKDString("CWP成员只读。", "AbstractMultiReportPlugin_504", "fi-bcm-formplugin", new Object[0]));
					}
					// Example: tableAdjust passes true, so read-only CWP still allows opening.
					return checkOnlyNoPerm;
				}
			}
		}
		return true;
	}

	/**
	 * Checks each member of a cell's map; the first unstorable one stops the loop and caches a
	 * message.
	 */
	private static Boolean checkRolColMemCanSave(String cube, Table<String, String, String> allAssoMembers,
												 Map<String, String> e, Table<String, String, String> dimMemNum2Name,
												 Map<String, String> commonMemberMap, boolean isOne) {
		// Starts true, so an empty map passes.
		Boolean canSave = true;
		// Members are checked in map order.
		for (Map.Entry<String, String> dim2mem : e.entrySet()) {
			canSave = checkDimMemCanSave(cube, allAssoMembers, dim2mem, dimMemNum2Name, commonMemberMap);
			if (!canSave) {
				cacheMsg(ResManager.loadKDString("所选单元格的维度组合不是可存储的数据类型，不可表式调整。", "AbstractMultiReportPlugin_256",
						"fi-bcm-formplugin", new Object[0]));
				// A single selected cell throws instead.
				if (isOne) {
					throw new KDBizException(ResManager.loadKDString("所选单元格的维度组合不是可存储的数据类型，不可表式调整。", "AbstractMultiReportPlugin_256",
							"fi-bcm-formplugin", new Object[0]));
				}
			}
			// The loop stops at the first failure.
			if (!canSave) {
				break;
			}
		}
		return canSave;
	}

	private static Boolean checkDimMemCanSave(String cube, Table<String, String, String> allAssoMembers,
											  Map.Entry<String, String> dim2mem, Table<String, String, String> dimMemNum2Name,
											  Map<String, String> commonMemberMap) {
		// cellvalue holds the value, not a member.
		String dimNum = dim2mem.getKey();
		if ("cellvalue".equals(dimNum)) {
			return true;
		}
		String memNum = dim2mem.getValue();

		//计算关联成员
		String assoMember = allAssoMembers.contains(dimNum, memNum) ? allAssoMembers.get(dimNum, memNum) : memNum;
		// MyCompany $Cur keeps its own number; $ECur becomes the common entity when present.
		if ("MyCompany".equals(dimNum)) {
			if ("$Cur".equals(assoMember)) {
				assoMember = memNum;
			} else if ("$ECur".equals(assoMember) && commonMemberMap.containsKey("Entity")) {
				assoMember = commonMemberMap.get("Entity");
			}
		}
		// 我方组织仍关联到$ECur时视为可存储
		if ("$ECur".equals(assoMember) && "MyCompany".equals(dimNum)) {
			// MyCompany still on $ECur counts as storable.
			return true;
		}
		// 实体成员编码只取“|”前的部分
		if ("Entity".equals(dimNum)) {
			// Entity values carry number|id; only the number is looked up. Example: E1|123 gives
			// E1.
			memNum = memNum.split("\\|")[0];
		}
		IDNumberTreeNode assoMemberNode;
		// When associated, the original member's name is recorded and the associated node decides
		// storage.
		if (org.apache.commons.lang.ObjectUtils.notEqual(assoMember, memNum)) {
			IDNumberTreeNode member = MemberReader.findMemberByNumber(cube, dimNum, memNum);
			assoMemberNode = MemberReader.findMemberByNumber(cube, dimNum, assoMember);
			// Names are recorded for the form's display.
			dimMemNum2Name.put(dimNum, memNum, member.getName());
		} else {
			assoMemberNode = MemberReader.findMemberByNumber(cube, dimNum, memNum);
			dimMemNum2Name.put(dimNum, memNum, assoMemberNode.getName());
		}
		// 过程和审计线索以外的维度，标签或动态成员不可存储
		if ((!"Process".equals(dimNum) && !"AuditTrail".equals(dimNum)) && (StorageTypeEnum.LABEL == assoMemberNode.getStorageType()
				|| StorageTypeEnum.DYNAMIC == assoMemberNode.getStorageType())) {
			// Label or dynamic members outside process and audit trail are not storable.
			return false;
		}
		return true;
	}

    /**
     * 根据维度成员计算单元格数据类型，写入celltype和cellenumkey；无法确定类型时返回false
     */
    private boolean dateTypeCheck(Map<String, String> e, Map<String, String> commonMap, boolean isOne) {
        // Common members are merged first, so the cell's members win on the same dimension.
        HashMap<String, String> dim2mems = new HashMap<>();
        dim2mems.putAll(commonMap);
        dim2mems.putAll(e);
        // $ECur MyCompany is resolved to the entity before looking up the type.
        if ("$ECur".equals(dim2mems.get(DimTypesEnum.MYCOMPANY.getNumber()))){
            dim2mems.put(DimTypesEnum.MYCOMPANY.getNumber(), dim2mems.get(DimTypesEnum.ENTITY.getNumber()));
        }
        // The value entry is removed before the type lookup.
        dim2mems.remove("cellvalue");
        // User-defined dimensions are included in the type lookup.
        Map<String, String> userDefines = MemberReader.getUsetDefineDimNumberMapNameById(modelId);
        List<String> dimlist = new ArrayList<>();
        dimlist.addAll(DataTypeEnum.getDataTypePerSetDims(getModelId()));
        dimlist.addAll(userDefines.keySet());
        // Data types are read for the type dimensions of the model.
        Map<String, DataTypeEnum> dataTypeCache = MDDataHandleService.getDataTypeMap(getModelId(), dimlist);
        // Type and enum key for this member combination.
        Pair<DataTypeEnum, String> dimCellDataTypeWithEnumKey = MDDataHandleService.getDimCellDataTypeWithEnumKey(dataTypeCache, dim2mems, dimlist);
        DataTypeEnum typeEnum = dimCellDataTypeWithEnumKey.p1;
        // No type means the cell is dropped.
        if(typeEnum == null ) return false;
        // celltype and cellenumkey are written into the cell's map for the form.
        e.put("celltype",typeEnum.index);
        e.put("cellenumkey",dimCellDataTypeWithEnumKey.p2);
        return true;
    }

    /**
     * Checks year, period and process of one cell; placeholders become current members.
     */
    private static boolean yearAndPeriodAndProcessCheck(boolean yearOnRowCol, boolean periodOnRowCol, boolean processOnRowCol, Map<DimTypesEnum, Object> commonParamNumber, Map<String, String> e, boolean isOne, Set<String>processMems) {
        boolean yearResult = true;
        boolean periodResult = true;
        boolean processResult = true;
        if (yearOnRowCol) {
            Object yearNum = e.get(DimTypesEnum.YEAR.getNumber());
            // CurrentYear becomes the report's year; any other year must match it.
            if("CurrentYear".equals(yearNum)){
                e.put(DimTypesEnum.YEAR.getNumber(), commonParamNumber.get(DimTypesEnum.YEAR).toString());
            }else{
                yearResult = commonParamNumber.get(DimTypesEnum.YEAR).equals(yearNum);
            }
        }
        if (periodOnRowCol) {
            Object periodNum = e.get("Period");
            if("CurrentPeriod".equals(periodNum)){
                e.put("Period",commonParamNumber.get(DimTypesEnum.PERIOD).toString());
            }else{
                periodResult = commonParamNumber.get(DimTypesEnum.PERIOD).equals(periodNum);
            }
        }
        // Process on rows or columns must be one of the four report processes.
        if (processOnRowCol) {
            String processNum =  e.get("Process");
            if(StringUtils.isNotEmpty(processNum)){
                processMems.add(processNum);
            }
            // A missing process fails the check.
            processResult = CAN_ADJUST_PROCESS.contains(processNum);
        }
        // Failures cache a message; a single selected cell throws.
        if (!yearResult || !periodResult) {
            cacheMsg(ResManager.loadKDString("所选单元格的“财年”、“期间”与报表打开时的“财年”、“期间”不匹配时，不可表式调整。", "AbstractMultiReportPlugin_255", "fi-bcm-formplugin", new Object[0]));
            if (isOne)
                throw new KDBizException(ResManager.loadKDString("所选单元格的“财年”、“期间”与报表打开时的“财年”、“期间”不匹配时，不可表式调整。", "AbstractMultiReportPlugin_255", "fi-bcm-formplugin", new Object[0]));
        }
        if(!processResult){
            cacheMsg(ResManager.loadKDString("所选单元格的过程不是EIRpt、ERpt、IRpt和Rpt时，不可表式调整。", "AbstractMultiReportPlugin_258", "fi-bcm-formplugin", new Object[0]));
            if (isOne)
                throw new KDBizException(ResManager.loadKDString("所选单元格的过程不是EIRpt、ERpt、IRpt和Rpt时，不可表式调整。", "AbstractMultiReportPlugin_258", "fi-bcm-formplugin", new Object[0]));
        }
        // processMems is shared across the filter, so a second distinct process throws. Example:
        // EIRpt then IRpt on two cells throws at the second.
        boolean moreThanOneProcess = processMems.size() > 1;
        if(moreThanOneProcess){
            throw new KDBizException(ResManager.loadKDString( "所选单元格包含多个过程，不同过程不支持在同一界面进行快捷表式调整，请重新选择单元格。","AbstractMultiReportPlugin_279","fi-bcm-formplugin", new Object[0] ));
        }
        return yearResult && periodResult && processResult && !moreThanOneProcess;
    }

    /**
     * 系统币种（PC、EC、DC）按当前组织和过程转换为实际币种
     */
    private void dealCurrencyByProcess(Map<String, String> commonMemberMap) {
        // All three of currency, entity and process must be present.
        if(commonMemberMap.containsKey("Currency") && commonMemberMap.containsKey("Entity") && commonMemberMap.containsKey("Process")){
            String curNum = commonMemberMap.get(DimTypesEnum.CURRENCY.getNumber());
            // Only PC, EC and DC are replaced.
            if(SYSCURRENCY.contains(curNum)){
                long orgId = getCurrentOrgInfo().p1;
                long modelId = getModelId();
                String bpNum = commonMemberMap.get(DimTypesEnum.PROCESS.getNumber());
                // The current organisation and process resolve the real currency.
                Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(modelId, orgId, bpNum, curNum, 0L, 0L);
                commonMemberMap.put(DimTypesEnum.CURRENCY.getNumber(),pair.p2);
            }
        }
    }

    /**
     * Sorts selected cells into extended, lockable formula and other cells.
     */
    public SelectCell getSelectCell() {
        SelectCell selectCell = new SelectCell();
        Sheet sheet = getEffectiveSheet();
        SpreadSelector selector = getSpreadSelector();
        ReportStyleHandle reportStyleHandle = new ReportStyleHandle(this);
        for (int i = selector.getStartRow(); i < selector.getEndRow() + 1; i++) {
            for (int j = selector.getStartCol(); j < selector.getEndCol() + 1; j++) {
                Cell cell = sheet.getCell(i, j);
                if (cell != null) {
                    // Extended cells are recognised by their row key.
                    if (cell.getUserObject("extrowpkid") != null) {
                        selectCell.addExtCell(cell);
                    } else {
                        // Formula cells with an empty lock message are lockable.
                        if (cell.hasFormula() && StringUtils.isEmpty(reportStyleHandle.getLockMsg(cell, false, false, null))) {
                            selectCell.addCellWithFormulaWithoutLock(cell);
                        } else {
                            selectCell.addOtherCell(cell);
                        }

                    }
                }
            }
        }
        return selectCell;
    }

    /**
     * Collects selected cells marked lockFormula whose lock message is empty.
     */
    public SelectCell getLockFormulaCell() {
        SelectCell selectCell = new SelectCell();
        Sheet sheet = getEffectiveSheet();
        SpreadSelector selector = getSpreadSelector();
        ReportStyleHandle reportStyleHandle = new ReportStyleHandle(this);
        for (int i = selector.getStartRow(); i < selector.getEndRow() + 1; i++) {
            for (int j = selector.getStartCol(); j < selector.getEndCol() + 1; j++) {
                Cell cell = sheet.getCell(i, j);
                if (cell != null) {
                    // Cells locked for other reasons cannot be unlocked here.
                    if (cell.getUserObject("lockFormula") != null && StringUtils.isEmpty(reportStyleHandle.getLockMsg(cell, false, false, null))) {
                        selectCell.addLockFormulaCell(cell);
                    }
                }
            }
        }
        return selectCell;
    }


    /**
     * 选中单元格为维度单元格时,获取单元格对应的维度成员、维度设置
     *
     * @param selectColNumAndExtModelNum 选中的列编号
     * @return 选中的维度单元格对应的维度成员
     */
    public Pair<List<Map<String, String>>, List<Map<String, String>>> getSelectCellDim(Map<String, Object> selectColNumAndExtModelNum, boolean isMycompany) {
        // Returns float MyCompany cells as p1 and other cells or extended rows as p2. Mixing
        // extended and dimension cells returns an empty pair with a cached message.
        Pair<List<Map<String, String>>, List<Map<String, String>>> result = new Pair(new ArrayList(1), new ArrayList(1));
        try {
            Sheet sheet = getEffectiveSheet();
            SpreadSelector selector = getSpreadSelector();
            List<Map<String, String>> selectDimCell = new ArrayList<>(16);
            List<Map<String, String>> floatSelectDimCell = new ArrayList<>(16);
            String cube = getModelNumber();
            boolean isSelectDimCell = false;
            boolean isSelectExtCell = false;
            SpreadManager sm = getSpreadModel();
            int firstExtRowIndex = -1;
            long modelId = getModelId();
            // Float ranges are mapped to MyCompany conversions only when MyCompany is on the page.
            Map<List<RangeModel>, String> floatRanges2MyCompanyAutoConvent = getFloatRanges2MyCompanyAutoConvent(isMycompany, cube, sm);
            PositionInfo position = null;
            Set<String> selects = new HashSet<>(16);
            Map<String, String> colsFieldMapped = new HashMap<>(16);
            // distinct tracks rows, columns and areas already handled in the multi-range path.
            Set<Object> distinct = new HashSet<>(16);
            // Multi-range selections come as a list; null means one rectangle.
            List<Map<String, Integer>> selectorSelections = selector.getSelections();
            Map<String, Map<String, MultiF7Results>> pos2multF7 = new HashMap<>(16);
            // Contiguous path.
            if (selectorSelections == null) {
                for (int i = selector.getStartRow(); i < selector.getEndRow() + 1; i++) {
                    // Each row's first extended cell collects the whole row.
                    boolean firstExtRowCell = true;
                    for (int j = selector.getStartCol(); j < selector.getEndCol() + 1; j++) {
                        // Extended and dimension cells must not mix.
                        if(isSelectDimCell && isSelectExtCell) {
                            cacheMsg(ResManager.loadKDString("不同模型的数据不允许同时调整，请重新选择单元格。", "AbstractMultiReportPlugin_399", "fi-bcm-formplugin", new Object[0]));
                            return new Pair(new ArrayList(1), new ArrayList(1));
                        }
                        Cell cell = sheet.getCell(i, j);
                        // Cells marked by tableAdjust are skipped and unmarked.
                        if(checkCanAdj(cell)) continue;
                        if (cell.getUserObject("extrowpkid") != null) {
                            isSelectExtCell = true;
                            if(isSelectDimCell && isSelectExtCell) {
                                cacheMsg(ResManager.loadKDString("不同模型的数据不允许同时调整，请重新选择单元格。", "AbstractMultiReportPlugin_399", "fi-bcm-formplugin", new Object[0]));
                                return new Pair(new ArrayList(1), new ArrayList(1));
                            }

                            // Extended cells of a non-number type are skipped.
                            if (checkCellDataType4ext(sm, modelId, cell)) continue;
                            if (firstExtRowCell) {
                                // Every extended cell must lie in the same area.
                                position = getPositionInfo(sm, position, i, j);
                                if (position == null) continue;
                                if (!pos2multF7.containsKey(position.getAreaRange()) && position.getExtendInfo() != null) {
                                    List<String> cols = position.getExtendInfo().getCols();
                                    Map<String, MultiF7Results> multiF7ValueByExtMems = ExtDataUtil.getMultiF7ValueByExtMems(cols, modelId);
                                    pos2multF7.put(position.getAreaRange(), multiF7ValueByExtMems);
                                }
                                // The row's member map is added once.
                                collectEveryColsInfo(sheet, selectDimCell, sm, modelId, position, colsFieldMapped, i, pos2multF7);
                                firstExtRowCell = false;
                            }
                            // Column codes and area parameters come from the first extended row
                            // only.
                            if (firstExtRowIndex == -1 || firstExtRowIndex == i) {
                                selects.add(sm.getExtHeadCol2(i, j));
                                selectColNumAndExtModelNum.put("selects", selects);
                                Map<String, Object> extParams = collectExtParams(position);
                                selectColNumAndExtModelNum.putAll(extParams);
                                firstExtRowIndex = i;
                            }
                        } else if (cell.isMdDataDomain() && cell.getMemberFromUserObject() != null) {
                            isSelectDimCell = true;
                            if(isSelectDimCell && isSelectExtCell) {
                                cacheMsg(ResManager.loadKDString("不同模型的数据不允许同时调整，请重新选择单元格。", "AbstractMultiReportPlugin_399", "fi-bcm-formplugin", new Object[0]));
                                return new Pair(new ArrayList(1), new ArrayList(1));
                            }
                            // Dimension cells are collected with MyCompany handling.
                            collectMddInfo(isMycompany, selectDimCell, floatSelectDimCell, cube, floatRanges2MyCompanyAutoConvent, cell);
                        }
                    }
                }
            } else {
                for (Map<String, Integer> selection : selectorSelections) {
                    for (int i = selection.get("row"); i < selection.get("row") + selection.get("rowCount"); i++) {
                        for (int j = selection.get("col"); j < selection.get("col") + selection.get("colCount"); j++) {
                            // Negative indexes from header selections are skipped.
                            if (j < 0 || i < 0) {
                                continue;
                            }
                            if(isSelectDimCell && isSelectExtCell) {
                                cacheMsg(ResManager.loadKDString("不同模型的数据不允许同时调整，请重新选择单元格。", "AbstractMultiReportPlugin_399", "fi-bcm-formplugin", new Object[0]));
                                return new Pair(new ArrayList(1), new ArrayList(1));
                            }
                            Cell cell = sheet.getCell(i, j);
                            // Same skip as in the contiguous path.
                            if(checkCanADj(cell)) continue;
                            if (cell.getUserObject("extrowpkid") != null) {
                                isSelectExtCell = true;
                                if(isSelectDimCell && isSelectExtCell) {
                                    cacheMsg(ResManager.loadKDString("不同模型的数据不允许同时调整，请重新选择单元格。", "AbstractMultiReportPlugin_399", "fi-bcm-formplugin", new Object[0]));
                                    return new Pair(new ArrayList(1), new ArrayList(1));
                                }
                                if (checkCellDataType4ext(sm, modelId, cell)) continue;
                                // Integer keys mark rows already collected.
                                if (distinct.add(i)) {
                                    position = getPositionInfo(sm, position, i, j);
                                    if (position == null) continue;
                                    if (!pos2multF7.containsKey(position.getAreaRange()) && position.getExtendInfo() != null) {
                                        List<String> cols = position.getExtendInfo().getCols();
                                        Map<String, MultiF7Results> multiF7ValueByExtMems = ExtDataUtil.getMultiF7ValueByExtMems(cols, modelId);
                                        pos2multF7.put(position.getAreaRange(), multiF7ValueByExtMems);
                                    }
                                    collectEveryColsInfo(sheet, selectDimCell, sm, modelId, position, colsFieldMapped, i, pos2multF7);
                                }
                                // Prefixed strings mark columns already collected.
                                if (distinct.add("col" + j)) {
                                    selects.add(sm.getExtHeadCol2(i, j));
                                    selectColNumAndExtModelNum.put("selects", selects);
                                }
                                // Area objects mark areas whose parameters were added.
                                if (distinct.add(position)) {
                                    Map<String, Object> extParams = collectExtParams(position);
                                    selectColNumAndExtModelNum.putAll(extParams);
                                }
                            } else if (cell.isMdDataDomain() && cell.getMemberFromUserObject() != null) {
                                isSelectDimCell = true;
                                if(isSelectDimCell && isSelectExtCell) {
                                    cacheMsg(ResManager.loadKDString("不同模型的数据不允许同时调整，请重新选择单元格。", "AbstractMultiReportPlugin_399", "fi-bcm-formplugin", new Object[0]));
                                    return new Pair(new ArrayList(1), new ArrayList(1));
                                }
                                collectMddInfo(isMycompany, selectDimCell, floatSelectDimCell, cube, floatRanges2MyCompanyAutoConvent, cell);
                            }
                        }
                    }
                }
            }
            // Float cells first, others second.
            result = new Pair(floatSelectDimCell, selectDimCell);
        } catch (KDBizException e) {
            throw e;
        } catch (Exception e) {
            // Other errors are logged and the empty pair returned.
            log.error(e);
        }
        return result;
    }

    /**
     * True when the cell is not a default, uncurrency or currency type, meaning it is skipped.
     */
    public boolean checkCellDataType4ext(SpreadManager sm, long modelId, Cell cell) {
        DataTypeEnum cellDataType = CellDataTypeUtil.getCellDataType(modelId, cell, getPageCache(), sm, dataTypeMap);
        // Only number-like extended cells can be adjusted.
        return DataTypeEnum.DEFAULT != cellDataType && DataTypeEnum.UNCURRENCY != cellDataType && DataTypeEnum.CURRENCY != cellDataType;
    }

    /**
     * True when the cell was marked canTableAdjust; the marker is removed at the same time.
     */
    private static boolean checkCanAdj(Cell cell) {
        if(cell.getUserObject("canTableAdjust") != null){
            cell.removeUserObject("canTableAdjust");
            return true;
        }else{
            return false;
        }
    }

    /**
     * Same check and removal as checkCanAdj, as an instance method.
     */
    public boolean checkCanADj(Cell cell) {
        if(cell.getUserObject("canTableAdjust") != null){
            cell.removeUserObject("canTableAdjust");
            return true;
        }else{
            return false;
        }
    }

    /**
     * Adds one extended row's member map and returns the column mapping.
     */
    public Map<String, String> collectEveryColsInfo(Sheet sheet, List<Map<String, String>> selectDimCell, SpreadManager sm, long modelId, PositionInfo position, Map<String, String> colsFieldMapped, int i, Map<String, Map<String, MultiF7Results>> pos2multF7) {
        String extGroup = position.getExtendInfo().getExtGroup();
        ExtFieldMappedService fieldMappedService = new ExtFieldMappedService(modelId, extGroup);
        List<String> cols = position.getExtendInfo().getCols();
        // The mapping is loaded when the given map is empty; since the parameter is reassigned,
        // the caller's map stays empty and only the returned map holds it.
        if (colsFieldMapped.isEmpty()) colsFieldMapped = fieldMappedService.getColsFieldMapped(cols.toArray(new String[0]));
        Map<Integer, String> extHeadInfo = sm.getExtHeadInfo(position);
        // The row map follows the area's columns.
        LinkedHashMap<String, String> extDimMemMap = collectExtRowMemMap(sheet, extHeadInfo, position, i, colsFieldMapped, pos2multF7);
        selectDimCell.add(extDimMemMap);
        return colsFieldMapped;
    }

    /**
     * Maps float data ranges to the MyCompany conversion of their first base point; empty unless
     * MyCompany is on the page.
     */
    public Map<List<RangeModel>, String> getFloatRanges2MyCompanyAutoConvent(boolean isMycompany, String cube, SpreadManager sm) {
        // floatDataArea----basePoint自主转换维度 映射
        Map<List<RangeModel>, String> floatRanges2MyCompanyAutoConvent = new HashMap<>(10);
        // Without MyCompany on the page an empty map is returned.
        if (isMycompany) {
            for (PositionInfo p : sm.getAreaManager().getPostionInfoSet()) {
                List<RangeModel> rangeModels = p.getFloatDataArea();
                List<BasePointInfo> basePoints = p.getBasePoints();
                if (!basePoints.isEmpty()) {
                    // Only the first base point of each area decides.
                    String covertNum = MDDataHandleService.getMCConvertNum(basePoints.get(0).getMyCompanyAutoConvent(p), cube);
                    floatRanges2MyCompanyAutoConvent.put(rangeModels, covertNum);
                }
            }
        }
        return floatRanges2MyCompanyAutoConvent;
    }

    /**
     * Builds the member map of one data cell and sorts it into the float or fixed list.
     */
    private void collectMddInfo(boolean isMycompany, List<Map<String, String>> selectDimCell, List<Map<String, String>> floatSelectDimCell, String cube,
                                Map<List<RangeModel>, String> floatRanges2MyCompanyAutoConvent, Cell cell) {
        if (cell.isMdDataDomain() && cell.getMemberFromUserObject() != null) {
            Map<String, String> dimmemMap = new HashMap<>(16);
            Object value = cell.getValue();
            // cellvalue is the value as text, empty for null.
            dimmemMap.put("cellvalue", value == null ? "" : value.toString());
            List<IDimMember> dims = cell.getMemberFromUserObject();
            for (IDimMember mem : dims) {
                // Entity becomes number|id, with the id found from the member's parent-son number.
                if ("Entity".equals(mem.getDimension().getNumber())) {
                    IDNumberTreeNode entity = MemberReader.findEntityMemberByNum(cube, mem.getPar_SonNum());
                    dimmemMap.put(mem.getDimension().getNumber(), mem.getNumber() + "|" + entity.getId());
                } else {
                    dimmemMap.put(mem.getDimension().getNumber(), mem.getNumber());
                }
            }
            // With MyCompany on the page, cells inside a float range get the range's conversion
            // and go to the float list.
            if (isMycompany) {
                boolean isInFloat = false;
                for (Map.Entry<List<RangeModel>, String> floatRange2num : floatRanges2MyCompanyAutoConvent.entrySet()) {
                    List<RangeModel> key = floatRange2num.getKey();
                    if (PositionInfo.isInArea(key, cell)) {
                        dimmemMap.put("MyCompany", floatRange2num.getValue());
                        floatSelectDimCell.add(dimmemMap);
                        isInFloat = true;
                        break;
                    }
                }
                // Other cells go to the fixed list.
                if (!isInFloat) {
                    selectDimCell.add(dimmemMap);
                }
            } else {
                selectDimCell.add(dimmemMap);
            }
        }
    }

    /*
     * 收集扩展参数
     */
    public Map<String, Object> collectExtParams(PositionInfo position) {
        // Extended model, group, float dimensions and non-float columns of the area.
        Map<String, Object> selectColNumAndExtModelNum = new HashMap<>(16);
        ExtendInfo extendInfo = position.getExtendInfo();
        String cellExtModelNumber = extendInfo.getExtModelNumber();
        String extGroup = extendInfo.getExtGroup();

        selectColNumAndExtModelNum.put("extModelNumber", cellExtModelNumber);
        selectColNumAndExtModelNum.put("extGroupr", extGroup);
        List<String> floatDimNums = extendInfo.getFloatDimNums();
        selectColNumAndExtModelNum.put("floatDimNums", floatDimNums);
        // Columns that are float dimensions are left out.
        List<String> extcols = extendInfo.getCols().stream().filter(c -> !floatDimNums.contains(c)).collect(Collectors.toList());
        selectColNumAndExtModelNum.put("extcols", extcols.toArray(new String[0]));
        return selectColNumAndExtModelNum;
    }

    /**
     * Builds one extended row's column-to-value map across the area's columns.
     */
    @SuppressWarnings("unchecked")
    private static LinkedHashMap<String, String> collectExtRowMemMap(Sheet sheet, Map<Integer, String> extHeadInfo, PositionInfo position, int rowIndex, Map<String, String> colsFieldMapped, Map<String, Map<String, MultiF7Results>> pos2multF7) {
        LinkedHashMap<String, String> extDimMemMap = new LinkedHashMap<>(16);
        // Area range gives the start and end columns.
        String[] range = position.getAreaRange().split(":");
        int startX = ExcelUtils.pos2Point(range[0]).x;
        int endX = ExcelUtils.pos2Point(range[1]).x;
        // The row list is indexed by column.
        List<Cell> row = sheet.getRow(rowIndex);
        for (int i = startX; i <= endX; i++) {
            Cell c = row.get(i);
            Object v = c.getValue();
            String extCol = extHeadInfo.get(i);
            // Dimension cells not field-mapped contribute their members.
            if (c.getUserObject("KEY_DIM_FLAG") != null && (!colsFieldMapped.containsKey(extCol) || colsFieldMapped.get(extCol) == null)) {
                List<DimMember> dims = (List<DimMember>) c.getUserObject("KEY_DIM_FLAG");
                for (DimMember mem : dims) {
                    String dimNum = mem.getDimension().getNumber();
                    String memNum = mem.getNumber();
                    extDimMemMap.put(dimNum, memNum);
                }
            } else if (v != null && DateTimeUtils.isOADate(v.toString())) {
                // OA dates become timestamp text; unparsable dates throw.
                try {
                    Date date = DateTimeUtils.parseStrDate(v.toString());
                    extDimMemMap.put(extHeadInfo.get(i), new Timestamp(date.getTime()).toString());
                } catch (ParseException e) {
                    String msg = String.format(ResManager.loadKDString("日期格式不正确不可表式调整%s。", "ExtTableAdjustPlugin_3", "fi-bcm-formplugin", new Object[0]), v);
                    throw new KDBizException(msg);
                }
            } else if (v instanceof BigDecimal) {
                // Decimals lose trailing zeros. Example: 1.500 becomes 1.5.
                extDimMemMap.put(extHeadInfo.get(i), ((BigDecimal) c.getValue()).stripTrailingZeros().toPlainString());
            } else {
                String colExt = extHeadInfo.get(i);
                // Empty numeric extension fields become 0.
                if (v == null && colsFieldMapped.get(colExt) != null && colsFieldMapped.get(colExt).startsWith("numext")) {
                    extDimMemMap.put(colExt, "0");
                } else {
                    String value = v != null ? v.toString() : "";
                    // Multi-F7 columns store their member number.
                    if (pos2multF7.get(position.getAreaRange()) != null) {
                        Map<String, MultiF7Results> col2multF7 = pos2multF7.get(position.getAreaRange());
                        MultiF7Results multiF7Results = col2multF7.get(colExt);
                        // Only mapped multi-F7 columns change the value.
                        if (multiF7Results != null) {
                            List<DimMember> dims = (List<DimMember>) c.getUserObject("KEY_DIM_FLAG");
                            if (dims != null) {
                                for (DimMember mem : dims) {
                                    // With several members, the last one's number is kept.
                                    value = mem.getNumber();
                                }
                            }
                        }
                    }

                    extDimMemMap.put(colExt, value);
                }

            }
        }
        return extDimMemMap;
    }

    /**
     * Returns the area of the cell and throws when it differs from the area seen before.
     */
    private static PositionInfo getPositionInfo(SpreadManager sm, PositionInfo position, int i, int j) {
        PositionInfo positionByCell = sm.getInAreaPositionByRow(i, j);
        // 选择多个数据区域，不支持拓展调整
        if (position != null && position != positionByCell) {
            // Areas are compared by identity.
            throw new KDBizException(ResManager.loadKDString("选择多个数据区域时不能进行表式调整。", "CslReportProcessPlugin_303", "fi-bcm-formplugin", new Object[0]));
        } else {
            position = positionByCell;
        }
        return position;
    }

    @Override
    protected void checkAndFixHideMember(Cell cell, boolean addMem) {
        SpreadManager sm = getSpreadModel();
        // The period supplier is cached on the model before hidden members are fixed.
        ReportSpecialVariableUtil.cachePeriodSupplier(sm, (IRelaMembSupplier) getPeriodRelaMembSupplier());
        HideLogicImpl.checkAndFixHideMember(getModelId(), getSpreadModel(), cell, addMem);
    }

    /**
     * <p>
     * 获取跳转公式和检查报告所标注的待修复单元格。
     */

    @Override
    public Cell getCHKReportFixCell() {

        // chk_SelectCell holds row@col, for example 5@3; it is removed once read.
        String chk_selectcell = getPageCache().get("chk_SelectCell");
        if (org.apache.commons.lang3.StringUtils.isEmpty(chk_selectcell)) {
            return null;
        }
        // 定位-- row、col
        int row = Integer.parseInt(chk_selectcell.split("@")[0]);
        // The column follows the @ sign.
        int col = Integer.parseInt(chk_selectcell.split("@")[1]);
        // The entry is consumed so the jump happens once.
        getPageCache().remove("chk_SelectCell");
        // The cached selector becomes a 1 by 1 selection at that cell.
        SpreadSelector selector = new SpreadSelector(row, col, 1, 1);
        String sj = ObjectSerialUtil.toByteSerialized(selector);
        // 需要重新记录下缓存中的selector
        getPageCache().put("spread_selector", sj);
        return getEffectiveSheet().getCell(row, col);

    }

    /**
     * Caches the period supplier before writing member text back into the cell.
     */
    @Override
    protected boolean setMsgBack2Cell(int r, int c, String entitynumber, boolean noUpdateSeq, boolean isnewMem) {
        SpreadManager sm = getSpreadModel();
        ReportSpecialVariableUtil.cachePeriodSupplier(sm, (IRelaMembSupplier) getPeriodRelaMembSupplier());
        return TemplateFloatUtil.setMsgBack2Cell(getModelId(), sm, r, c, entitynumber, noUpdateSeq, isnewMem, null, null, true);
    }

    @Override
    protected void registSpreadShortcutKey() {
        super.registSpreadShortcutKey();
        // Registers the A key with three true flags for showDetailMsg.
        SpreadClientInvoker.invokeRegistShortcutKey(this.getClientViewProxy(), "report", "showDetailMsg",
                "A", true, true, true);
    }

    /**
     * Shows a modal analysis of the selected cell's members.
     */
    public void showDetailMsg() {
        Cell cell = getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol());
        Map<String, String> cellInfo = getCellDimMemberMap(cell, false);
        // Cells without members show nothing.
        if (cellInfo == null) {
            return;
        }
        // The message is built from the model, cell, spread model and member map.
        String msg = AnalysisMemberUtil.analyMember(getModelId(), cell, getSpreadModel(), cellInfo);
        FormShowParameter formparam = new FormShowParameter();
        formparam.setFormId("bcm_crossdiminfo");
        formparam.setParentPageId(this.getView().getPageId());
        formparam.getOpenStyle().setShowType(ShowType.Modal);
        formparam.setCustomParam("showMessage", msg);
        this.getView().showForm(formparam);
    }


    /**
     * <p>
     * 拓展取数-选择合计类型。
     */
    private void selectExtMergeType() {
        // Closed periods cannot merge extended data.
        if (checkPeriodCanNotSave()) {
            this.getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "AbstractMultiReportPlugin_52", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_extmergetype");
        CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_extmergetype");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCloseCallBack(closeCallBack);
        getView().showForm(param);
    }

    /**
     * <p>
     * 拓展取数。
     *
     * @param keepEntity 保留来源组织标识
     */
    private void extTY(boolean keepEntity) {
        // Opens the progress form and starts the extended merge thread; the callback refreshes.
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_datacollect_progress");
        param.setCaption(ResManager.loadKDString("数据汇总", "CslReportProcessPlugin_295", "fi-bcm-formplugin", new Object[0]));
        // 设置主页面id
        String pageId = this.getView().getPageId();
        param.setCustomParam("ppageId", pageId);
        param.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "extty_callback");
        param.setCloseCallBack(closeCallBack);
        this.getView().showForm(param);
        // The thread gets this page's id so it can report to the progress form.
        ExtMergeThread dt = new ExtMergeThread(getSpreadModel(), MemberReader.findModelSNumberById(getModelId()), getOrgRelaMembSupplier(), pageId, keepEntity);
        // The thread runs in the pool; the log is written immediately.
        ThreadPoolService.runExtMergeThread(dt::run);
        OPDescMultiLangEnumBridge msg;
        if (keepEntity) {
            msg = new OPDescMultiLangEnumBridge("%s 汇总拓展数据-保留来源组织。", "CslReportProcessPlugin_38", "fi-bcm-formplugin", new String[]{getReportMsgForLog()});
        } else {
            msg = new OPDescMultiLangEnumBridge("%s 汇总拓展数据-不保留来源组织。", "CslReportProcessPlugin_39", "fi-bcm-formplugin", new String[]{getReportMsgForLog()});
        }
        writeMultiLangLog(new OpNameMultiLangEnumBridge("汇总拓展数据", "CslReportProcessPlugin_37", "fi-bcm-formplugin", "mergeExtData"), msg);
    }

    /**
     * <p>
     * 拓展取数回调。
     */
    private void extTYCallback() {
        // exterror shows the thread's error; otherwise the report refreshes like itemClickFresh
        // without the mutex request.
        Object error = this.getPageCache().get("exterror");
        if (error != null) {
            getView().showTipNotification(error.toString(), 5000);
            getPageCache().remove("exterror");
        } else {
            // isTop becomes a ThreadCache flag for this request.
            if (getPageCache().get("isTop") != null) {
                ThreadCache.put("isTop", "0");
            }
            getPageCache().remove("isClosePageConfirm");
            getPageCache().remove("before_convert_change_confirm");
            refresh();
            // 设置内部往来成员背景色
            setICMemeberBackgroundColor();
            // 设置悬浮样式
            controlSpreadStyle(null);
        }
    }

    /**
     * <p>
     * 模板合并。
     */
    private void showMergeParma() {
        // Closed periods cannot merge by template.
        if (checkPeriodCanNotSave()) {
            this.getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "AbstractMultiReportPlugin_52", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_choosemergepparam");
        showParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "mergeByTemplate"));
        this.getView().showForm(showParameter);
    }

    /**
     * <p>
     * 模板合并手动汇总。
     *
     * @param selectParam 是否包含未合并成员和选择表单标识
     */

    private void execMergeSumBYTemplate(Pair<Boolean, Boolean> selectParam) {
        // Merges child data into the current template's report in a background thread.
        Map<String, Pair<Long, String>> currentReportCommonParam4Pair = getCurrentReportCommonParam4Pair();
        Pair<Long, String> orgPair = currentReportCommonParam4Pair.get(DimTypesEnum.ENTITY.getNumber());
        IDNumberTreeNode orgTreeNode = MemberReader.findEntityMemberById(Long.valueOf(getModelId()), orgPair.p1);
        // 选择的是叶子节点，不允许合并
        if (orgTreeNode.isLeaf()) {
            // Leaf organisations return without merging.
            return;
        }
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_datacollect_progress");
        param.setCaption(ResManager.loadKDString("按表合并汇总", "CslReportProcessPlugin_298", "fi-bcm-formplugin", new Object[0]));
        // 设置主页面id
        String pageId = this.getView().getPageId();
        param.setCustomParam("ppageId", pageId);
        param.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "mergesum_callback");
        param.setCloseCallBack(closeCallBack);
        this.getView().showForm(param);
        Pair<Long, String> modelPair = Pair.onePair(getModelId(), getModelNumber());
        // The current tab's template is merged.
        Long currentTplId = (Long) this.getCurrentReportTabInfo().getTemplateId();
        MergeSumThread mergeSumThread = new MergeSumThread(modelPair, currentTplId, currentReportCommonParam4Pair, pageId);
        // p1 includes members not merged.
        mergeSumThread.setContainNotMergeMember(selectParam.p1);
        // 是否保留来源组织
        mergeSumThread.setKeepEntity(!selectParam.p2);
        // p2 true means source organisations are not kept.
        ThreadPoolService.runExtMergeThread(mergeSumThread::run);
    }

    /**
     * <p>
     * 按表合并汇总回调
     */
    private void execMergeSumByTplCallBack() {
        // Refreshes like the extended callback, then saves the record with empty JSON.
        extTYCallback();
        saveRecord("");
    }

    /**
     * <p>
     * 插入行列时，为只显示一次的维度成员复制拓展前的成员设置
     */

    @Override
    public void dealShowOnceDimMembSetExtends(AskExcuteInfo excuteInfo) {
        // On inserts, copies show-once members from the row or column before the insertion into
        // the new ones.
        if (excuteInfo.getMethod() != RowColExcuteEnum.DELETEROW && excuteInfo.getMethod() != RowColExcuteEnum.DELETECOL) {
            List<Integer> opDatas = excuteInfo.getOperationdata();
            if (opDatas.isEmpty()) {
                return;
            }
            // 插入操作时，opData为操作行列号
            int insertIndex = opDatas.get(0);
            // opSize is the number of inserted rows or columns.
            int opSize = excuteInfo.getOperationdata().size();
            // Show-once row or column indexes around the insert point.
            List<Integer> rcIndex = getSpreadModel().getAreaShowOnceRCIndex(insertIndex);
            if (rcIndex.isEmpty()) {
                return;
            }
            // Without a float base point nothing is copied.
            BasePointInfo basePointInfo = getSpreadModel().getInAreaBasePosInfo(insertIndex);
            if (basePointInfo == null) {
                return;
            }
            RangeModel rangeModel = new RangeModel(basePointInfo.getDynaRange());
            // Horizontal float copies by column, vertical by row.
            int startIndex = basePointInfo.isDirectHoriz() ? rangeModel.getX_start() : rangeModel.getY_start();
            int endIndex = basePointInfo.isDirectHoriz() ? rangeModel.getX_end() : rangeModel.getY_end();
            Sheet sheet = getEffectiveSheet();
            // 取插入行的值，包括隐藏成员
            for (int i = 1; i <= opSize; i++) {
                // Example: inserting 2 rows at 10 in a vertical range 5 to 20 fills rows 11 and 12
                // from row 10.
                int currentLoopIndex = insertIndex + i;
                // Indexes outside the range stop the copy.
                if (startIndex > currentLoopIndex || endIndex < currentLoopIndex) {
                    break;
                }
                for (Integer index : rcIndex) {
                    Cell cell = basePointInfo.isDirectHoriz() ? sheet.getCell(index, currentLoopIndex) : sheet.getCell(currentLoopIndex, index);
                    // 获取插入元素的成员
                    Cell extendedCell = basePointInfo.isDirectHoriz() ? sheet.getCell(index, insertIndex) : sheet.getCell(insertIndex, index);
                    for (IDimMember e : extendedCell.getNotNullMemberUserObject()) {
                        // Members are deep-copied so new cells don't share objects.
                        IDimMember copyDim = (IDimMember) ObjectSerialUtil.deepCopy((DimMember) e);
                        cell.addDim2UserObject(copyDim);

                    }
                }
                // Member text is written back for the first show-once index.
                int r = basePointInfo.isDirectHoriz() ? rcIndex.get(0) : currentLoopIndex;
                int c = basePointInfo.isDirectHoriz() ? currentLoopIndex : rcIndex.get(0);
                // Written once per inserted row or column.
                TemplateFloatUtil.setMsgBack2Cell(getModelId(), getSpreadModel(), r, c);
            }

            cacheSpreadModel();
        }
    }

    /**
     * 锁套区,不包括说明区
     *
     */
    @Override
    protected void lockDataAreaRange(SpreadEasyInvoker invoker){
        // Locks every area range, not the description area.
        getSpreadModel().getAreaManager().getPostionInfoSet().forEach(e -> {
            RangeModel rangeModel = new RangeModel(e.getAreaRange());
            invoker.lockCell(rangeModel.getY_start(), rangeModel.getX_start(), rangeModel.getRowSize(),
                    rangeModel.getColSize());
        });

    }

    /**
     * Delegates to controlSpreadStyleMethod.
     */
    @Override
    protected void controlSpreadStyle(Map<String, Object> spreadStyle){
        controlSpreadStyleMethod(spreadStyle);
    }

    public void controlSpreadStyleMethod(Map<String, Object> spreadStyle){
        // 超过一定数量时，不进行逐格锁定
        long param = ParamSettingServiceHelper.getInt(getModelId(),"lockReportCellSize");
        // Sheets at or above the lockReportCellSize parameter are locked whole instead of cell by
        // cell.
        int cellSize = getEffectiveSheet().getMaxRowCount() * getEffectiveSheet().getMaxColumnCount();
        ReportStyleHandle reportStyleHandle = new ReportStyleHandle(this);
        reportStyleHandle.markSource();
        // Example: parameter 100000 and a 500 by 300 sheet locks the whole sheet and marks
        // lockReportCellSize.
        if (cellSize >= param){
            List<Map<String, Object>> cells = new ArrayList<>();
            Map<String, Object> cell = new HashMap<>();
            cell.put(SpreadProperties.LockCellMethod.R.k(), 0);
            cell.put(SpreadProperties.LockCellMethod.C.k(), 0);
            cell.put(SpreadProperties.LockCellMethod.RC.k(), getEffectiveSheet().getMaxRowCount());
            cell.put(SpreadProperties.LockCellMethod.CC.k(), getEffectiveSheet().getMaxColumnCount());
            cells.add(cell);

            SpreadClientInvoker.invokeLockCellMethod(getClientViewProxy(), "report", cells);

            getPageCache().put("lockReportCellSize", "1");
        } else {
            // 根据spreadStyle编辑样式
            super.controlSpreadStyle(spreadStyle);
            lockSheetWithUnit();
        }
    }

    @Override
    public void invokeUnitChangeClickEvent(String itemKey){
        // The key ends with the unit after eight characters. Example: btn_unit3 gives 3.
        int newUnitSize = Integer.parseInt(itemKey.substring(8));
        int oldUnitSize = getReportUnitInfo();
        getView().getPageCache().put("oldunit", oldUnitSize + "");
        super.invokeUnitChangeClickEvent(itemKey);
        lockSheetWhenUnitChange(newUnitSize, oldUnitSize);
    }

    /**
     * With CM059, switching from unit 0 locks the sheet; switching back unlocks and restyles
     * unless it was locked for missing entity.
     */
    private void lockSheetWhenUnitChange(int newUnitSize, int oldUnitSize){
        if (!ConfigServiceHelper.getBoolParam(getModelId(), "CM059")){
            return;
        }

        // Only changes across zero lock or unlock.
        if (oldUnitSize == 0 && newUnitSize != 0){
            SpreadClientInvoker.invokeLockSheetMethod(getClientViewProxy(), "report",
                    Collections.singletonList(getEffectiveSheet().getSheetName()));
        } else if (oldUnitSize != 0 && newUnitSize == 0 && !"true".equals(getPageCache().get(NOT_UNIT_SHEET_LOCK))){
            // Unlocking reapplies the parent styles.
            SpreadClientInvoker.invokeUnLockSheetMethod(getClientViewProxy(), "report",
                    Collections.singletonList(getEffectiveSheet().getSheetName()));
            super.controlSpreadStyle(null);
        }
    }

    /**
     * With CM059 and a non-zero unit the sheet is locked.
     */
    private void lockSheetWithUnit(){
        int unit = getReportUnitInfo();
        if (ConfigServiceHelper.getBoolParam(getModelId(), "CM059") && unit != 0){
            SpreadClientInvoker.invokeLockSheetMethod(getClientViewProxy(), "report",
                    Collections.singletonList(getEffectiveSheet().getSheetName()));
        }
    }

    //如果有Scenario，Year，Period，Org，取当前数据，否则取当前报表的默认数据
    private String[] getCommonSceneYearPeriod(){
        // Common members are preferred; report parameters fill the gaps.
        Map<String, String> memberMap = getCommonMemberMap();
        Map<DimTypesEnum,Object> numberParam = getCurrentReportCommonParam("number");
        String scenario = memberMap.get("Scenario") != null ? memberMap.get("Scenario") : numberParam.get(DimTypesEnum.SCENARIO).toString();
        String year =memberMap.get("Year") != null ? memberMap.get("Year") : numberParam.get(DimTypesEnum.YEAR).toString();
        String period =memberMap.get("Period") != null ? memberMap.get("Period") : numberParam.get(DimTypesEnum.PERIOD).toString();
        String org =memberMap.get("Entity") != null ? memberMap.get("Entity") : numberParam.get(DimTypesEnum.ENTITY).toString();
        return new String[]{scenario,year,period ,org};
    }

    /**
     * Caches organisation permissions for the current scenario, year and period unless the model
     * is in the user's limited model list.
     */
    @SuppressWarnings("unchecked")
    private void cacheOrgPermVersion(){
        // Models in this list get isroot true and read-write on every organisation.
        Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();
        boolean isroot = modelIds.contains(getModelId());
        getPageCache().put("isroot", String.valueOf(modelIds.contains(modelId)));
        // Permissions are stored as JSON under a key of the permission key and the three numbers.
        if(!isroot) {
            String[] param = getCommonSceneYearPeriod();
            PermissionService permService = PermissionServiceImpl.getInstance(modelId);
            PermPackageList permByVersion = permService.getOrgPermByVersion(param[0], param[1], param[2]);
            getPageCache().put(String.join("#", PermCacheKey.ORG_PERM_CACHE_KEY, param[0], param[1], param[2])
                    , SerializationUtils.toJsonString(permByVersion));
        }
    }

    @SuppressWarnings("unchecked")
    private PermPackageList getCachePermMap(){
        // The first loaded map is kept, even if scenario, year or period change later.
        if(permMap != null) return permMap;
        String[] param = getCommonSceneYearPeriod();
        // The key matches the one cacheOrgPermVersion writes.
        String permMap =getPageCache().get(String.join("#", PermCacheKey.ORG_PERM_CACHE_KEY, param[0], param[1], param[2]));
        if(permMap==null) return null;
        this.permMap= SerializationUtils.fromJsonString(permMap,PermPackageList.class);
        return this.permMap;
    }

    @SuppressWarnings("unchecked")
    protected Integer getOrgMemberPerm(String memId){
        // Root users get read-write.
        if(Boolean.parseBoolean(getPageCache().get("isroot"))){
            return PermEnum.READWRITE.getValue();
        }
        PermPackageList permMap = getCachePermMap();
        PermEnum permNum = null;
        if(permMap!=null)
            permNum = permMap.getPermEnum(memId);
        if(permNum!=null){
            return permNum.getValue();
        }
        // No entry means no permission.
        return PermEnum.NOPERM.getValue();
    }

    /**
     * Read-only organisations or usage query templates count as read-only.
     */
    @Override
    public boolean isOrgRead() {
       return isOnlyRead() || isUsageQueryTemplate();
    }

    @Override
    protected boolean isOnlyRead(){
        boolean isOrgReadOnle = false;
        String[] param = getCommonSceneYearPeriod();
        String orgNum =param[3];
        // With an organisation, read-only means its permission equals READONLY exactly.
        if(StringUtils.isNotEmpty(orgNum)){
            IDNumberTreeNode orgNode =MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(getModelId()),orgNum);
            isOrgReadOnle = (getOrgMemberPerm(orgNode.getId().toString()).intValue()==PermEnum.READONLY.getValue());
        } else {
            // Without one, the orgpermvalue parameter decides.
            String orgPermValue = (String) getView().getFormShowParameter().getCustomParam("orgpermvalue");
            isOrgReadOnle = String.valueOf(PermEnum.READONLY.getValue()).equals(orgPermValue);
        }
        return isOrgReadOnle;
    }

    /**
     * 通过组织和版本获取权限
     */
    @Override
    protected  Integer getOrgMemberPermByVersion(Long orgId){
        // Permission of the organisation id as text.
        return getOrgMemberPerm(orgId+"");
    }

    @Override
    protected  void initOrgMemberPermVersionCache(){
        cacheOrgPermVersion();
    }

    /**
     * 获取缓存在page中的TableChangeTracker
     */
    @Override
    public TableChangeTracker getTableChangeTracker() {
        // The cache is read only when the field is still null.
        String tableChange = getPageCache().get("tablechangetracker");
        // A new tracker is created when the cache is empty.
        if (tk == null) {
            if (tableChange == null) {
                tk = new TableChangeTracker();
            } else {
                tk = (TableChangeTracker) ObjectSerialUtil.deSerializedBytes(tableChange);
            }
        }
        return tk;
    }

    /**
     * 缓存TableChangeTracker
     */
    @Override
    public void cacheTableChangeTracker(TableChangeTracker tk) {
        // The tracker is serialised into the page cache.
        getPageCache().put("tablechangetracker", ObjectSerialUtil.toByteSerialized(tk));
    }

    public void removeTableChangeTrackerCache() {
        // Removed on save refresh and when leaving the mode.
        getPageCache().remove("tablechangetracker");
    }

    @Override
    public DataTypeEnum getCellDataType(Cell cell, boolean isDetail){
        // Delegates to the parent.
        return super.getCellDataType(cell,isDetail);
    }


    public void autoFitRows(){
        Map<String,Object> featureMap = new HashMap<>();
        // Fits all rows of the selection.
        featureMap.put(SpreadProperties.AutoFitRows.R.k(), getSpreadSelector().getAllRows());
        SpreadClientInvoker.invokeAutoFitRows(getClientViewProxy(), getSpreadKey(), featureMap);
    }


    public void autoFitColumns(){
        Map<String,Object> featureMap = new HashMap<>();
        // Fits all columns of the selection.
        featureMap.put(SpreadProperties.AutoFitColumns.C.k(), getSpreadSelector().getAllCols());
        SpreadClientInvoker.invokeAutoFitColumns(getClientViewProxy(), getSpreadKey(), featureMap);
    }
    ///////////////////////////////////////////////////////////////////////////
    //
    // Listener
    //
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Click listeners for the filter panel controls.
        this.addClickListeners(new String[]{"filtermember","btn_query","btn_cancelfilter","clear"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String itemKey = ((Control)evt.getSource()).getKey();
        // Dispatches filter panel clicks; clear is registered but handled elsewhere.
        switch (itemKey) {
            case "filtermember":
                showFilterMemberForm();
                break;
            case "btn_query":
                filterQuery();
                break;
            case "btn_cancelfilter":
                cacelFilter();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Parent only.
        super.beforeDoOperation(args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        // Clearing entries removes each row's filter cache before deleting rows.
        if ("clearentry".equals(key)) {
            DynamicObjectCollection doc = getModel().getEntryEntity("filterentry");
            //清除单元格缓存的值
            for (int i = 0; i < doc.size(); i++) {
                Object value = getModel().getValue("filterdim", i);
                getPageCache().remove(value + "filter_data" + i);
            }
            getModel().deleteEntryData("filterentry");
        }
    }


    /**
     * Removes the row and column filter and refreshes, then updates an open paging panel.
     */
    public void cacelFilter(){
        if (!isCompleteCache()) {
            return;
        }
        getView().showLoading(new LocaleString(ResManager.loadKDString("数据加载中，请稍后...",
                "AbstractMultiReportPlugin_20",
                "fi-bcm-formplugin", new Object[0])));
        BasePointInfo basePos = getCurSelBasePointInfo();
        // Clearing the filter domain removes the filter from the spread model.
        getSpreadModel().getFilter().setRcFilterDimDomian(null);
        cacheSpreadModel();
        itemClickFresh();
        // The paging panel id follows the same unique key as handlePagingFloat.
        String pageId = PageService.getUniqueKey(getView().getPageId(), "bcm_report_paging", getCurrentReportTabInfo().getTabKey());
        IFormView pageView = getView().getView(pageId);
        // Only an open panel with a selected area is updated.
        if (pageView != null && basePos != null) {
            FormShowParameter formShowParameter = pageView.getFormShowParameter();
            ResultPageManager resultPageManager = ResultPageManager.getResultPageManager(getPageCache());
            resultPageManager.setCurrentBPos(basePos);
            formShowParameter.setCustomParam("currentArea", ObjectSerialUtil.toByteSerialized(basePos));
            formShowParameter.setCustomParam("resultPageManager", ObjectSerialUtil.toByteSerialized(resultPageManager));
            pageView.cacheFormShowParameter();
            sendCurPageManagerToPageView(basePos, -1);
        }
        getView().hideLoading();
    }

    /**
     * 过滤主动查询
     */
    public void filterQuery(){
        // Applies the filter rows to the selected float area and refreshes.
        if (!isCompleteCache()) {
            return;
        }
        getView().showLoading(new LocaleString(ResManager.loadKDString("数据加载中，请稍后...",
                "AbstractMultiReportPlugin_20",
                "fi-bcm-formplugin", new Object[0])));
        // Each row with filter data becomes one scope line.
        RCFilterDimDomian rcFilterDimDomian = new RCFilterDimDomian();
        DynamicObjectCollection doc = getModel().getEntryEntity("filterentry");
        // No rows means nothing to apply.
        if (doc == null || doc.isEmpty()){
            getView().hideLoading();
            return;
        }
        List<BasePointInnerLineInfo> rcFilterScopes = new ArrayList<>(16);
        // Rows without filter data are skipped.
        for (DynamicObject dy:doc){
            if(StringUtils.isEmpty(dy.getString("filter_data"))){
                continue;
            }
            // Filter data is JSON of member maps.
            List<Map<String,String>> scopes = SerializationUtils.fromJsonString(dy.getString("filter_data"), List.class);
            BasePointInnerLineInfo lineInfo = ConFilterHelper.transLineInfo(scopes, dy.getString("filterdim"));
            rcFilterScopes.add(lineInfo);
        }
        rcFilterDimDomian.setScopes(rcFilterScopes);
        // The filter is bound to the selected base point.
        BasePointInfo basePos = getCurSelBasePointInfo();
        rcFilterDimDomian.setCurBaseInfo(basePos);
        getSpreadModel().getFilter().setRcFilterDimDomian(rcFilterDimDomian);
        cacheSpreadModel();
        itemClickFresh();
        String pageId = PageService.getUniqueKey(getView().getPageId(), "bcm_report_paging", getCurrentReportTabInfo().getTabKey());
        IFormView pageView = getView().getView(pageId);
        if (pageView != null && basePos != null) {
            FormShowParameter formShowParameter = pageView.getFormShowParameter();
            ResultPageManager resultPageManager = ResultPageManager.getResultPageManager(getPageCache());
            // No result pages clears the panel.
            if(resultPageManager ==null || resultPageManager.isEmpty()){
                sendCurPageManagerToPageView(null, -1);
                getView().hideLoading();
                return;
            }
            resultPageManager.setCurrentBPos(basePos);
            formShowParameter.setCustomParam("currentArea", ObjectSerialUtil.toByteSerialized(basePos));
            formShowParameter.setCustomParam("resultPageManager", ObjectSerialUtil.toByteSerialized(resultPageManager));
            pageView.cacheFormShowParameter();
            sendCurPageManagerToPageView(basePos, -1);
        }
        getView().hideLoading();
    }

    /**
     * 根据数据区域获取积极查询过滤所带出的维度成员
     */
    public void showFilterMemberForm(){
        // Opens the member selector for the selected filter row's dimension.
        BasePointInfo curBPos = getCurSelBasePointInfo();
        if(curBPos ==null){
            getView().showTipNotification(ResManager.loadKDString("请先选中浮动数据区域的单元格。",
                    "AbstractMultiReportPlugin_507", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        EntryGrid entryGrid = getView().getControl("filterentry");
        // No selected row does nothing.
        if(entryGrid.getSelectRows() ==null || entryGrid.getSelectRows().length==0){
            return;
        }
        int selRow = entryGrid.getSelectRows()[0];
        // A row without a dimension shows a tip.
        Object value = getModel().getValue("filterdim",selRow);
        if(value ==null){
            getView().showTipNotification(ResManager.loadKDString("请输入维度信息。",
                    "CslReportProcessPlugin_306", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        String dim = String.valueOf(value);
        // The selector is limited to members of the base point.
        FormShowParameter para = ConFilterHelper.getMultiF7FormShowParameter(dim,curBPos,getModelId());
        // sign carries the page-cache key of the row.
        para.setCustomParam("sign",dim+"filter_data"+selRow);
        CloseCallBack closeCallBack = new CloseCallBack(this, "filtermember");
        para.setCloseCallBack(closeCallBack);
        getView().showForm(para);
    }


    @Override
    public void refreshFilterPanel() {
        PositionInfo curPos = getCurPointInfo();
        BasePointInfo basePos = getCurSelBasePointInfo();
        // The panel is disabled outside float or extended areas.
        if(curPos==null){
            getView().setEnable(false,"filtersplitpanelap");
            getView().setEnable(false,"btn_query");
            return ;
        }
        if(basePos==null){
            getView().setEnable(false,"filtersplitpanelap");
            getView().setEnable(false,"btn_query");
            return ;
        }
        // Otherwise enabled, showing the area's range.
        getView().setEnable(true,"filtersplitpanelap");
        getView().setEnable(true,"btn_query");
        //刷新区域坐标
        getModel().setValue("dataarea", basePos.getDynaRange());
        //处理积极数据域
        if (curPos.getExtendInfo() != null){
            // Extended areas show the extended type without dimension choices; float areas load
            // them.
            getModel().setValue("dataareatype", ReportAreaEnum.EXTEND.getBridge().getLocaleString());
        } else {
            getModel().setValue("dataareatype", ReportAreaEnum.FLOAT.getBridge().getLocaleString());
            //刷新维度
            loadFilterEntryComboItem(basePos);
        }
    }


    /**
     * Fills the filter dimension combo with the base point's filterable dimensions.
     */
    protected void loadFilterEntryComboItem(BasePointInfo basePos){
        List<Pair<String, String>> dim2Names = ConFilterHelper.getConFilterDims(getModelId(),basePos);
        List<ComboItem> items = new ArrayList<>(16);
        for(Pair<String, String> dim2Name:dim2Names){
            items.add(new ComboItem(new LocaleString(dim2Name.p2), dim2Name.p1));
        }
        ComboEdit comboEdit =getControl("filterdim");
        comboEdit.setComboItems(items);
    }
}
