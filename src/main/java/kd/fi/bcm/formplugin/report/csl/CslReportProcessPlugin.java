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
	private static final List<String> SYSCURRENCY = Arrays.asList("PC", "EC", "DC");
	private static final List<String> CAN_ADJUST_PROCESS = Arrays.asList("EIRpt", "ERpt", "IRpt", "Rpt");
	private static final List<String> CAN_TABLEADJUST_PROCESS = Arrays.asList("EIRpt", "ERpt", "IRpt", "Rpt", "ERAdj", "RAdj");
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
	private static final String CHANGETIMES="changetimes";
	protected TableChangeTracker tk;

	private static final String TABKEY_LASTSELECTED = "tabkey_lastselected";
	// 用于标记本次页签切换是否需要触发TabSelectListener
	private static final String FIRE_TAB_SELECT_LISTENER = "isNotFireTabSelectListener";

	private static final String PAGECACHE_LOCKED = "pageCache_locked";
	private static final String PAGECACHE_OLD_MUTEX_KEY = "pageCache_oldMutexKey";

	private static final String[] all = { "btn_mergesum", "btn_mergeext", "btn_datacollect_merge", "btn_save",
			"btn_complete", "btn_weaving", "btn_commit", "btn_back", "btn_batchoprt", "btn_check", "btn_datacollect",
			"btn_selectdynaitem", "btn_postil", "btn_dataunit", "query_export", "btn_more_normal", "btn_calculate",
			"btn_modify", "btn_offset", "btn_refresh", "btn_more" };
	private static final String[] rpt = { "btn_mergesum", "btn_save", "btn_complete", "btn_weaving", "btn_commit",
			"btn_back", "btn_check", "btn_datacollect", "btn_selectdynaitem", "btn_postil", "btn_dataunit",
			"btn_more_normal", "btn_refresh", "btn_viewversioindata" };
	private static final String[] cs = { "btn_mergesum", "btn_mergeext", "btn_save", "btn_offset", "btn_refresh",
			"btn_more", "btn_complete", "btn_weaving", "btn_commit", "btn_back", "btn_check", "btn_selectdynaitem",
			"btn_postil", "btn_dataunit", "btn_viewversioindata" };

	private PermPackageList permMap;

	@Override
	public String getPermEntityId() {
		// processtype values cste and query get their own permission entity by suffix. Every other
		// value uses the plain entity id.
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

	@Override
	protected boolean isCsl() {
		Object type = this.getView().getFormShowParameter().getCustomParam("processtype");
		if (type != null) {
			// Consolidated only for processtype rpt on an entity that is not a leaf.
			return "rpt".equals(type.toString()) && !isLeafNodeOfEntity();
		}
		return false;
	}

	@Override
	protected void invokeUpdateFormula(NotifyEvent e) {
		Cell cell = (Cell) e.getSource();
		// Formulas typed into data-domain cells are rejected unless the model allows entry
		// formulas. The cell's stored formula is sent back to the client and the event is
		// cancelled before the base handler runs.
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

	@Override
	public boolean isDeleteLockedSendRequest() {
		return true;
	}

	@Override
	protected void refreshReport() {
		// A refresh that directly follows a save keeps the dataset cache. It is still closed when
		// the calExtVFormula flag is set in the page cache.
		if (!ThreadCache.exists("save2refresh") || getPageCache().get("calExtVFormula") != null) {
			closeDataSetCache();
		}
		getPageCache().remove("lockReportCellSize");
		// When linked with cwp and the change counter for this request has reached 2, the refresh
		// is skipped. The counter is removed so the next refresh runs normally.
		Object times = ThreadCache.get(CHANGETIMES);
		if (times instanceof Integer && isWithCwp()) {
			Integer changeTimes = (Integer) times;
			if (changeTimes.intValue() == 2) {
				ThreadCache.remove(CHANGETIMES);
				return;
			}
		}
		// The openway flag is stored in afterCreateNewData. It is re-applied here because the page
		// size setting only lives in the thread cache of one request.
		if (getPageCache().get("openway") != null) {
			AutoFloatLogicImpl.setThreadPageSizeSetting(getModelId(), 1000);
		}
		super.refreshReport();

		initBtnState();
		setSaveBtnEnabe();
		AutoFloatLogicImpl.clearNoDataRC(getSpreadModel(), this);
		AutoFloatUtil.reGenerateSeqCol(getSpreadModel(), new SpreadEasyInvoker(getClientViewProxy(), "report"));
		updateFrontFormulaToData();

		// Trims the trailing empty area of the sheet. Deletion starts 10 rows and 5 columns past
		// the sheet's maximum. For a sheet with 120 rows and 30 columns, 52 columns are deleted
		// from column 35 and 2000 rows from row 130.
		if(ConfigServiceHelper.getBoolParam(getModelId(), "isCutTable")) {
			//目标行数 = 表最大行数 + 10
			int maxRowCount = getEffectiveSheet().getMaxRowCount() + 10;
			//目标列数 = 表最大列数 + 5
			int maxColumnCount = getEffectiveSheet().getMaxColumnCount() + 5;
			//清除后续无数据的行列
			SpreadEasyInvoker easyInvoker = new SpreadEasyInvoker(getClientViewProxy(), "report");
			easyInvoker.batchDelCol(maxColumnCount, 52);
			easyInvoker.batchDelRow(maxRowCount, 2000);
		}

		getPageCache().remove("syncSpreadJsData2SpreadModel");
		setICMemeberBackgroundColor();

	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// The dataset cache is released after the base close handling.
		closeDataSetCache();
	}

	@Override
	public boolean isTipSaveConfirm() {
		// Save confirmation is suppressed for a request that puts TipSaveConfirm into the thread
		// cache.
		return !ThreadCache.exists("TipSaveConfirm");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		try {
			// The flag is copied to the page cache so that later requests, which start with an
			// empty thread cache, can restore the 1000-row page size.
			if (getView().getFormShowParameter().getCustomParam("openway") != null) {
				AutoFloatLogicImpl.setThreadPageSizeSetting(getModelId(), 1000);
				getPageCache().put("openway", "1");
			}
			getView().setVisible(false, "toolbarap1");
			// The report lock is taken before the base initialisation loads any data.
			BcmDLockUtil.lockOpenReport(getView().getPageId());
			super.afterCreateNewData(e);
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
		this.getView().setVisible(!GuidePageUtils.isFromGuide(this.getView()), "btn_close");
	}

	@Override
	public void handlePagingFloat(ResultPage areaPageResult) {
		// A page size of -1 turns float paging off.
		int pageSize = AutoFloatLogicImpl.getPageSizeSetting(getModelId());
		if (pageSize == -1) {
			return;
		}

		// The paging form's page id is unique per report tab, so each tab gets its own paging
		// window.
		String pageId = PageService.getUniqueKey(getView().getPageId(), "bcm_report_paging",
				getCurrentReportTabInfo().getTabKey());
		getPageIdAndCache(getPageCache(), "bcm_report_paging", true, pageId);
		BasePointInfo basePos = getCurSelBasePointInfo();
		// When the paging window is not open yet, it is opened only if the selected float area has
		// more rows than one page, for example 1200 rows with a page size of 1000. An open window
		// just receives the current area.
		if (getView().getView(pageId) == null) {
			if (basePos == null) {
				return;
			}
			ResultPageManager resultPageManager = ResultPageManager.getResultPageManager(getPageCache());
			if (resultPageManager == null || resultPageManager.size() < 1) {
				return;
			}
			resultPageManager.setCurrentBPos(basePos);
			if (resultPageManager.getCurrentBPosResultSize() <= pageSize) {
				return;//数据没溢出来，不需要弹出分页
			}
			FormShowParameter formShowParameter = FormShowParameterUtil
					.getFormShowParameter("bcm_report_paging", ShowType.Floating, null, null, getView().getPageId(), null);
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
	 * Uses the start cell of the current selection. Returns null when nothing is selected or the
	 * cell lies outside every float area.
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
		Cell cell = new Cell();
		cell.setRowAndCol(selector.getStartRow(), selector.getStartCol());

		BasePointInfo basePos = curPos.getBasePoint(cell);
		return basePos;
	}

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

	private void sendCurPageManagerToPageView(BasePointInfo basePos, int lastCurIdx) {
		// A null area is still sent, with empty parameters, so the paging view can react to the
		// lost selection.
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

	@Override
	public void dealMsg(CommandParam com) {
		super.dealMsg(com);
		switch (com.getOperation()) {
		case "refreshPageResult": {
			refreshPageResult(com);
			break;
		}
		case "loadReport": {
			// The first parameter names the target page, and other pages ignore the message.
			// Unsaved changes ask for confirmation first; "change_confirm_refresh" is the callback
			// key.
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
		// Order matters here. The open business rule runs only for editable or consolidated views,
		// then weaving info and auto-calculation, then paging, refresh and the client push of
		// values.
		if (isReportStyleShow()) {
			if (!noEntity()) {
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
				getPageCache().put(NOT_UNIT_SHEET_LOCK, "true");
			}
		}
	}

	public void refreshPageResult(CommandParam com) {
		BasePointInfo basePos = getCurSelBasePointInfo();
		// 没有选中，
		if (basePos == null) {
			sendCurPageManagerToPageView(basePos, -1);
			getView().showTipNotification(
					ResManager.loadKDString("请重新选择浮动数据区域。", "CslReportProcessPlugin_305", "fi-bcm-formplugin"));
			return;
		}

		// The second parameter carries the paging view's manager. Areas it does not know are
		// ignored without a message.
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
		resultPageManager.cacheManager(getPageCache());
		AutoFloatLogicImpl.setThreadPageSizeSetting(getModelId(), resultPageManager.getPageSize());
		// The index is read before floatDataShowMore moves the page.
		int lastIdx = resultPageManager.get(basePos.getOriginalDynaRange()).getCurrentIndex();
		floatDataShowMore();
		ReportStyleHandle styleHandle = getReportStyleHandle();
		styleHandle.setRangeModel(basePos.getDataArea(curPointInfo));
		styleHandle.statusControl(false, isWithCwp());
		sendCurPageManagerToPageView(basePos, lastIdx);

		getView().hideLoading();
	}

	public ReportStyleHandle getReportStyleHandle() {
		return new ReportStyleHandle(this);
	}

	private void initBtn4Csl() {
		Map<String, Object> btnMetadataMap = Maps.newHashMap();
		Map<String, Object> timeout = Maps.newHashMap();
		Map<String, Object> busyTip = Maps.newHashMap();
		// The save button shows a busy tip for clicks on itemClick, with the loading state
		// controlled by the control.
		timeout.put("time", 1);
		timeout.put("methods", Lists.newArrayList("itemClick"));
		busyTip.put("timeout", timeout);
		btnMetadataMap.put("busyTip", busyTip);
		btnMetadataMap.put("controlLoading", true);
		this.getView().updateControlMetadata("btn_save", btnMetadataMap);

		// IM维度是否可见
		this.setDimVisible(isVisible("isShowDim", true));

		if (isRPT()) {
			hideBtn("btn_extdata2olap", "ext_showmore");
		}

		hideBtn("btn_offset");

		// 为列标题行添加自适应列宽按钮
		SpreadClientInvoker.addAutoFitButton(getClientViewProxy(), "report");
	}

	private boolean isATTotal() {
		String audi = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.AUDITTRIAL.getNumber());
		return "ATTotal".equals(audi);
	}

	private boolean isATTotal4Save() {
		String audi = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.AUDITTRIAL.getNumber());

		// 处理审计轨迹融合成员的情况
		Table<String, String, String> table = AssoStorageMemUtil.getAllAssoMembers(getModelNumber());
		// An audit-trial member that belongs to a merged association is mapped to its associated
		// member before comparing. The table is keyed by dimension number, then member.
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
		// The consolidated view defaults the process dimension to EIRpt, read from the cached
		// member tree of this model.
		if (isCsl()) {
			QFBuilder qf = new QFBuilder();
			qf.add("model", "=", getModelId());
			qf.add("number", "=", "EIRpt");
			DynamicObject dyna = BusinessDataServiceHelper.loadSingleFromCache("bcm_processmembertree", qf.toArray());
			return dyna;
		}
		return super.getProcessDefaultMember();
	}

	/**
	 * 审计轨迹维度的默认成员
	 */
	@Override
	protected DynamicObject getAuditTrialDefaultMember() {
		// CSTE defaults the audit-trial dimension to EntityInput. Only id, number, name and
		// dimension are loaded.
		if (isCSTE()) {
			QFBuilder qf = new QFBuilder();
			qf.add("model", "=", getModelId());
			qf.add("number", "=", "EntityInput");
			DynamicObject dyna = BusinessDataServiceHelper.loadSingleFromCache("bcm_audittrialmembertree", "id,number,name,dimension", qf.toArray());
			return dyna;
		}
		return super.getAuditTrialDefaultMember();
	}

	private void configControl() {
		setRPTEnable(true, "btn_save");
		setRPTEnable(false, "btn_modify");
		hideBtn("btn_offset");
		setReportViewVisible(isCSTE(), "btn_collect");
	}

}
