/*
 * Drives a spreadsheet page where users type adjustment amounts into report templates, one tab per
 * template, for the organization chosen in a companion template tree page. Typed amounts are kept
 * per tab in an AdjustSpreadDataCacheManager backed by the page cache and painted light blue. On
 * request they become entry maps sent to the bcm_adjustoffset_entry page. Pages exchange
 * CommandParam messages through sendMsg and disPatchMsg, over the websocket in split-screen mode.
 * Loading a tab sets the entity filter from the selected organization, checks template version,
 * distribution and scenario, then re-applies colors and linkage corner marks. Cell writes are
 * gathered on AdjustSpreadActionHandlerProxy and reach the client when doAfterSpreadEventHandle
 * runs.
 */
package kd.fi.bcm.formplugin.adjust.report;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashMultimap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.link.LinkageMappingService;
import kd.fi.bcm.business.adjust.link.LinkageMappingServiceHelper;
import kd.fi.bcm.business.adjust.newlink.LinkServiceHelper;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.convert.convertor.ConvertDifferenceHandle;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.report.TemplateTreeNode;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.config.ChildConfigEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.adjust.model.AdjustPostmanByTemplate;
import kd.fi.bcm.formplugin.adjust.model.AdjustSpreadActionHandlerProxy;
import kd.fi.bcm.formplugin.adjust.model.AdjustSpreadDataCacheManager;
import kd.fi.bcm.formplugin.adjust.model.AdjustTabDataInfo;
import kd.fi.bcm.formplugin.adjust.model.ITreePage;
import kd.fi.bcm.formplugin.adjust.websocket.AdjustWebSocketCommandProcessor;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.report.AbstractMultiReportPlugin;
import kd.fi.bcm.formplugin.report.formula.ReportFormulaUtil;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.multi.ReportTabModel;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.report.style.ReportStyleHandle;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.util.MarkSpecialCell;
import kd.fi.bcm.formplugin.websocket.IAdjustSpiltScrean;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.util.DynamicUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Keeps its lasting state in the page cache: the selected template and organization ids, the
 * protected flag, and the typed values held through the cache manager. The three instance fields
 * are only lazily built helpers.
 */
public class RptAdjustOffsetTemplatePlugin extends AbstractMultiReportPlugin implements ITreePage, IAdjustSpiltScrean {

	private static final String CMDNAMEKEY = "closeTab";

	/**
	 * Action id of the modal opened by queryLinkageEntryTemplate; closedCallBack uses it to open
	 * the template the user picked.
	 */
	private static final String querylinktmpl = "querylinktmpl";

	/**
	 * Corner-mark letters indexed by a linkage entry's linkagetype. setFloatLinkTag uses index 0
	 * (empty text) when hiding a mark, and a type outside 0 to 3 would throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final String[] tag = new String[] { "", "A", "T", "S" };

	/**
	 * Context menu items that addLinkageMenu hides whenever the linkage menu items are shown.
	 */
	private static final String[] needHide = { "copy", "cut", "pasteOptions", "clearContents", "filter", "sort", "pasteAll",
			"pasteFormula", "pasteValues", "pasteFormatting", "pasteValuesFormatting", "pasteFormulaFormatting", "insertComment" };

	/**
	 * Built lazily by getCtx from the form's custom parameters; read directly only after getCtx
	 * has run.
	 */
	private AdjustOperationContext ctx;
	/**
	 * Created lazily by getSpreadDataCacheManager on top of the page cache.
	 */
	private AdjustSpreadDataCacheManager manager;
	/**
	 * Created lazily by getAdjustSheetHandler and re-pointed at the current tab's spread model on
	 * each access.
	 */
	private AdjustSpreadActionHandlerProxy adjustSpreadActionHandlerProxy;

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		((Tab) this.getControl("reporttab")).addItemClickListener(this);

		// Typing a formula into a cell is cancelled and treated as clearing the cell: its cached
		// amount is removed and its formula reset.
		registerBeforeEvent(EventConstant.ActionName.UPDATE_FORMULA, listener -> {
			listener.setCancel(true);
			Cell selectCell = (Cell) listener.getSource();
			putValueInCache(selectCell, null);
		});

		registerAfterEvent(EventConstant.ActionName.CELL_SELECT, action -> {
		});
	}

	/**
	 * Clearing a value through the shared update path also removes the cell's cached amount.
	 */
	@Override
	public void rptAdjustOffsetTemplateUpdateNullValue(Cell selectCell) {
		super.rptAdjustOffsetTemplateUpdateNullValue(selectCell);
		putValueInCache(selectCell, null);
	}

	/**
	 * The value just written is cached for the current tab at the cell's row and column.
	 */
	@Override
	public void rptAdjustOffsetTemplateUpdateValue(Cell selectCell) {
		super.rptAdjustOffsetTemplateUpdateValue(selectCell);
		putValueInCache(selectCell, selectCell.getValue());
	}

	/**
	 * Records or removes one typed amount for the current tab. Cells flagged floatmember are left
	 * untouched, formula included. When the manager returns null, the cell's background goes back
	 * to white. The formula is cleared in both cases, so only plain values stay in typed cells.
	 */
	private void putValueInCache(Cell selectCell, Object value) {
		if ((boolean) selectCell.getUserObject("floatmember", Boolean.FALSE)) {
			return;
		}
		BigDecimal cacheValue = getSpreadDataCacheManager().putValueInCache(this.getCurrentReportTabInfo().getTabKey(), selectCell.getRow(),
				selectCell.getCol(), value);
		if (cacheValue == null) {
			getAdjustSheetHandler().setCellColorStyle(selectCell.getRow(), 1, selectCell.getCol(), 1, "#ffffff", 2);
		}

		getAdjustSheetHandler().setFormula(selectCell.getRow(), selectCell.getCol(), null);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// With viewType true the tab strip and flexpanelap1 are hidden; this runs before the mock
		// check, so it applies in both paths.
		if (Objects.equals(Boolean.TRUE, this.getFormCustomParam("viewType"))) {
			getView().setVisible(false, "reporttab", "flexpanelap1");
		}
		if (isMockCreateNewData()) {
			return;
		}
		// The tree page is opened, and this page linked to the main view's page id, only on a real
		// create.
		super.afterCreateNewData(e);
		showAdjustTemplateTreeView();
		setPageRelation(this.getView().getPageId(), (String) this.getFormCustomParam("mainview_pageId"));
	}

	private void showAdjustTemplateTreeView() {
		// Opens the template tree page inside splitpanelap2, passing on every custom parameter of
		// this form plus the model id and viewType. The tree page therefore receives the same
		// model, scenario, year and period parameters that getCommonParam reads here.
		FormShowParameter fs = new FormShowParameter();
		fs.getOpenStyle().setShowType(ShowType.InContainer);
		fs.getOpenStyle().setTargetKey("splitpanelap2");
		fs.setFormId("bcm_adjusttree_bottom");
		fs.setPageId(getPageIdAndCache(getPageCache(), "bcm_adjusttree_bottom"));
		fs.setCustomParams(getView().getFormShowParameter().getCustomParams());
		fs.setCustomParam("KEY_MODEL_ID", getModelId());
		fs.setCustomParam("viewType", this.getFormCustomParam("viewType"));
		this.getView().showForm(fs);
	}

	@Override
	public void dealMsg(CommandParam com) {
		// Handles messages from the entry and tree pages. getEntry hands typed values to the main
		// page, closeSpiltScreanPage closes the split-screen window (the parent view when there is
		// one), refresh reloads, and setProtected stores the flag from the first parameter, where
		// "1" means protected.
		if ("getEntry".equals(com.getOperation())) {
			sendToMainPage();
		} else if ("closeSpiltScreanPage".equals(com.getOperation())) {
			if (isSpiltScreanModel()) {
				if (this.getView().getParentView() != null) {
					this.getView().getParentView().close();
				} else {
					this.getView().close();
				}
			}
		} else if ("refresh".equals(com.getOperation())) {
			loadReport();
		} else if ("setProtected".equals(com.getOperation())) {
			setProtected("1".equals(com.getParam().get(0)));
			// Protection disables btn_addentry on the parent view, and every tab's typed values
			// are then dropped from the cache manager.
			if (this.getView().getParentView() != null) {
				this.getView().getParentView().setEnable(!isProtected(), "btn_addentry");
			}
			for (ReportTabInfo reportTabInfo : this.getReportTabInfoManager().getTabs()) {
				getSpreadDataCacheManager().clearInfoByTabKey(reportTabInfo.getTabKey());
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Any model property change re-applies float cells, cached-value colors and linkage corner
		// marks.
		refreshAdjustSpreadstyle();

	}

	@Override
	public void orgTreeNodeClick(TreeNodeEvent e) {
		ITreePage.super.orgTreeNodeClick(e);
		// The previous id is read before the new one is stored, so a click on the already selected
		// organization can be told apart.
		String oldTreeNodeId = getSelectOrgId();
		setSelectOrgId(e.getNodeId().toString());
		// Switching to a different organization while any tab holds typed values asks first. The
		// answer arrives in confirmCallBack under addEntry_comfirm, which then sends changeOrg
		// itself. Otherwise the entry page is told of the change and the report reloads for the
		// new organization at once.
		if (needUpdateListToMainPage() && !StringUtil.equals(oldTreeNodeId, e.getNodeId().toString())) {
			this.getView().showConfirm(ResManager.loadKDString("已经在报表中填写了数据，是否要生成分录？", "RptAdjustOffsetTemplatePlugin_1", "fi-bcm-formplugin",
							new Object[0]),
					MessageBoxOptions.YesNo, new ConfirmCallBackListener("addEntry_comfirm", this));
		} else {
			CommandParam newCom = new CommandParam(getSender(), "bcm_adjustoffset_entry", "changeOrg", getSelectOrgId());
			sendMsg(getView(), newCom);
			this.loadReport();
		}
	}

	/**
	 * True when at least one tab has a non-empty entry in the cache manager; tabs never typed into
	 * have no entry and count as empty.
	 */
	public boolean needUpdateListToMainPage() {
		return this.getReportTabInfoManager().getTabs().stream().anyMatch(tab -> {
			AdjustTabDataInfo tabInfo = this.getSpreadDataCacheManager().queryInfoByTabKey(tab.getTabKey());
			return tabInfo != null && !tabInfo.isEmpty();
		});
	}

	@Override
	public void templateTreeNodeClick(TreeNodeEvent e) {
		ITreePage.super.templateTreeNodeClick(e);
		// The tree node id is the template id as a string. An id without a template model does
		// nothing beyond the inherited handling.
		this.setSelectTmpId((String) e.getNodeId());
		TemplateModel tmpModel = ModelDataProvider.getTemplateModel(LongUtil.toLong(this.getSelectTmpId()));
		if (tmpModel == null) {
			return;
		}
		this.increaseTemplateTab(this.getSelectTmpId());
		// After the tab is added, the zoom from getZoom is re-applied to the spread. The tab list
		// is then broadcast with a null receiver, which disPatchMsg always delivers locally.
		Map<String, Object> params = new HashMap(16);
		params.put("zoom", this.getZoom());
		SpreadClientInvoker.invokeZoomSetChange(getClientViewProxy(), getSpreadKey(), params);
		CommandParam newCom = new CommandParam(getSender(), null, "addSelectedTap", this.getReportTabInfoManager());
		sendMsg(getView(), newCom);
	}

	@Override
	protected Consumer<EntryFieldAp> getEntryFieldApConsumer(FlexPanelAp morefieldsetpanelap, TreeMap<Integer, EntryFieldAp> defaultDisplayField, Map<String, Integer> displaySequenceMap) {
		Consumer<EntryFieldAp> defaultConsumer = super.getEntryFieldApConsumer(morefieldsetpanelap, defaultDisplayField, displaySequenceMap);
		return field -> {
			defaultConsumer.accept(field);
			// The year, period, scenario and currency fields get their visibility set to "audit"
			// after the inherited handling has run.
			if ("bcm_fymembertree".equals(field.getKey()) || "bcm_periodmembertree".equals(field.getKey()) || "bcm_scenemembertree".equals(field.getKey())
					|| "bcm_currencymembertree".equals(field.getKey())) {
				field.setVisible("audit");
			}
		};
	}

	@Override
	protected void reportTabSelected(TabSelectEvent evt) {
		super.reportTabSelected(evt);
		// Tells the entry page the current tab set, then checks the new tab's template in the
		// bottom tree.
		sendMsg(this.getView(), new CommandParam(getSender(), "bcm_adjustoffset_entry", "addSelectedTap", this.getReportTabInfoManager()));
		templateTreeNodeCheck(LongUtil.toLong(this.getReportTabInfoManager().getCurrSelectReportTabInfo().getTemplateId()));
	}

	@Override
	public void templateTreeNodeCheck(Long templateId) {
		ITreePage.super.templateTreeNodeCheck(templateId);
		// Sent with reflect set to the bottom tree page; disPatchMsg never routes messages for
		// that receiver over the websocket.
		CommandParam newCom = new CommandParam(getSender(), "bcm_adjusttree_bottom", "templateTreeNodeCheck", templateId);
		newCom.setReFlect(true);
		sendMsg(this.getView(), newCom);
	}

	@Override
	public void disPatchMsg(IFormView curview, CommandParam com) {
		// In split-screen mode, a message for another named page travels over the websocket, on
		// the GUIDE channel when opened from the guide page and CONSOLE otherwise. Messages with
		// no receiver, for the bottom tree, or for this form itself go through the inherited local
		// dispatch.
		String spiltScreanPageId = getSpiltScreanPageId();
		String receiver = com.getReceiver();
		if (spiltScreanPageId != null && !StringUtils.isEmpty(receiver) && !"bcm_adjusttree_bottom".equals(receiver) && !getSender().equals(receiver)) {
			AdjustWebSocketCommandProcessor.sendCommandParam(GuidePageUtils.isFromGuide(this.getView()) ? "GUIDE" : "CONSOLE", receiver, spiltScreanPageId, "", com);
		} else {
			ITreePage.super.disPatchMsg(curview, com);
		}
	}

	@Override
	public String getSender() {
		// The form id identifies this page as sender; disPatchMsg compares receivers against it.
		return this.getView().getFormShowParameter().getFormId();
	}

	private void increaseTemplateTab(String selectTmpId) {
		// The template id is stored first because getCurrentPostman reads it back from the page
		// cache.
		this.setSelectTmpId(selectTmpId);
		this.increaseReportTab(getCurrentPostman());
	}

	@Override
	public void increaseReportTab(AbstractReportPostman postman) {
		// Common dimension info is collected from the postman before the inherited tab creation
		// runs.
		collectCommonDimensionInfo(postman);
		super.increaseReportTab(postman);
	}

	@Override
	protected void dealReportTabInfo(AbstractReportPostman postman, ReportTabInfo tabInfo) {
		super.dealReportTabInfo(postman, tabInfo);
		// Tabs are named after their template and tagged with source type adjust.
		tabInfo.setTabName(ModelDataProvider.getTemplateModel(tabInfo.getTemplateId()).getName());
		tabInfo.setSourcetype("adjust");
	}

	@Override
	protected void loadReport() {
		// Nothing is loaded without a current tab, but the protection lock below still runs.
		ReportTabInfo tabModel = this.getCurrentReportTabInfo();
		if (tabModel != null) {
			// The selected organization becomes both the entity filter and a common parameter of
			// the tab, as a map of id, number, name and isleaf.
			IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(Long.valueOf(this.getCtx().getModelId()), LongUtil.toLong(this.getSelectOrgId()));
			Map<String, Object> orgMap = MapInitHelper.ofMap("id", orgNode.getId(), "number", orgNode.getNumber(), "name", orgNode.getName(), "isleaf",
					Boolean.valueOf(orgNode.isLeaf()));
			tabModel.putFilter("bcm_entitymembertree", orgMap);
			tabModel.putCommonParam("bcm_entitymembertree", orgMap);
			// The spread model is rebuilt from the template's stored report data on every load, so
			// a previous load's cell content is replaced before the inherited load fills values.
			this.getCurrentTabModel().setSpreadModel(JsonSerializerUtil.toSpreadManager(this.getTemplateModel().getRptData()));
			cacheSpreadModel(null);
			super.loadReport();
		}
		// A protected page locks the effective sheet on the client after loading.
		if (isProtected()) {
			SpreadClientInvoker.invokeLockSheetMethod(this.getClientViewProxy(), this.getSpreadKey(), Collections.singletonList(getEffectiveSheet().getSheetName()));
		}
	}

	public boolean isProtected() {
		// Protection is stored in the page cache as "1" or "0"; an absent key reads as
		// unprotected.
		return "1".equals(this.getPageCache().get("isProtected"));
	}

	public void setProtected(boolean isProtected) {
		this.getPageCache().put("isProtected", isProtected ? "1" : "0");
	}

	/**
	 * Recomputes which cells take part in enabled linkage mappings and marks them with a corner
	 * letter, keeping the mapping ids in the cell's linkIds user object. Linkage entries are first
	 * narrowed to those matching the page's fixed dimension members; each cell is then matched on
	 * the remaining dimensions. Returns early, leaving existing marks as they are, when no enabled
	 * mapping refers to the template's id list.
	 */
	public void updateFloatCellCornerMark() {
		List<Long> tempIdList = TemplateUtil.getTemplateIds(this.getTemplateModel().getId());
		// Only mappings with status "1" whose entries point at one of these template ids are
		// loaded, with the fields listed by getLinkSelectFieldStr.
		DynamicObject[] linkages = BusinessDataServiceHelper.load("bcm_linkagemapping", getLinkSelectFieldStr(), new QFilter("entryentity.template", "in", tempIdList)
				.and("status", "=", "1").toArray());
		if (linkages.length == 0) {
			return;
		}
		// 将当前查询条件维度 作为校验依据
		// 校验联动时 只检查本页面 涉及的 维度
		final Map<Dimension, IDNumberTreeNode> pageViewMembers = new HashMap<>(16);
		// Each page, viewpoint and filter dimension is keyed to the node of its first member. A
		// dimension found in several domains keeps its filter-domain member because that loop runs
		// last. getCtx() in the key argument runs before ctx is read in the value argument, so the
		// lazy field is already set.
		this.getSpreadModel().getFilter().getPageDomain().getDimensions()
				.forEach(dimension -> pageViewMembers.put(getCtx().getSctx().getDimensionByNumber(dimension.getNumber()), BcmThreadCache.findMemberByNum(ctx.getModelNum(), dimension.getNumber(), dimension.getMembers().get(0).getNumber())));
		this.getSpreadModel().getFilter().getViewPointDomain().getDimensions()
				.forEach(dimension -> pageViewMembers.put(getCtx().getSctx().getDimensionByNumber(dimension.getNumber()), BcmThreadCache.findMemberByNum(ctx.getModelNum(), dimension.getNumber(), dimension.getMembers().get(0).getNumber())));
		this.getSpreadModel().getFilter().getFilterDomain().getDimensions()
				.forEach(dimension -> pageViewMembers.put(getCtx().getSctx().getDimensionByNumber(dimension.getNumber()), BcmThreadCache.findMemberByNum(ctx.getModelNum(), dimension.getNumber(), dimension.getMembers().get(0).getNumber())));

		// After the filter, toCheckDimList holds the dimensions that vary per cell. System
		// dimensions outside LinkServiceHelper.toCheckDimSet are dropped from both collections.
		// Dimensions fixed by the page leave the list but stay in pageViewMembers.
		final List<Dimension> toCheckDimList = new ArrayList<>(getSchemeContext(getModelId(), 0L).getDimensions());
		toCheckDimList.removeIf(dim -> {
			if (!LinkServiceHelper.toCheckDimSet.contains(dim.getNumber()) && dim.isIssys()) {
				pageViewMembers.remove(dim);
				return true;
			}
			return pageViewMembers.containsKey(dim);
		});
		// All fiscal year ids of the model, used to evaluate each mapping's effective range.
		List<Long> yearIdsList = new ArrayList<>(MemberReader.getAllNodeFromCache("bcm_fymembertree", getCtx().getModelNum()).keySet());
		// linkConfigGyCt 按变动类型分组 值为联动分录id与待校验维度成员的配对
		Map<Long, Integer> id2LinktypeMap = new HashMap<>();
		Map<Long, Long> entry2linkMap = new HashMap<>();
		List<Long> applySceneLinkIds = LinkageMappingServiceHelper.queryIds(this.getCtx().getModelId(), this.getCtx().getScenarioId());
		List<Long> applyEntityLinkIds = LinkageMappingServiceHelper.queryIdsByOrgId(this.getCtx().getModelId(), getOrgIdByBusinessType(), Arrays.asList(linkages));
		// Linkage entries grouped by change type number; each pair holds the entry id and its
		// configured member node per checked dimension.
		final HashMultimap<String, Pair<Long, Map<String, IDNumberTreeNode>>> linkConfigGyCt = HashMultimap.create();
		// A mapping is kept only when it is effective for the context year and period, applies to
		// the context scenario, and applies to the organization from getOrgIdByBusinessType.
		Arrays.stream(linkages).filter(linkage -> ConvertDifferenceHandle.isApply(this.getCtx().getFyId(), this.getCtx().getPeriodId(), linkage.getDynamicObjectCollection("effective"), yearIdsList))
				.filter(linkage -> applySceneLinkIds.contains(linkage.getLong("id")))
				.filter(linkage -> applyEntityLinkIds.contains(linkage.getLong("id")))
				.forEach(linkage -> {
					for (DynamicObject linkEntry : linkage.getDynamicObjectCollection("entryentity")) {
						// An entry qualifies when its template is in the list and its configured
						// member matches the page member for every page-fixed dimension. With no
						// page-fixed dimensions allMatch is true, so every entry for a listed
						// template qualifies.
						if (tempIdList.contains(linkEntry.getLong("template.id")) && (pageViewMembers.entrySet().stream().allMatch(e -> {
							IDNumberTreeNode linkNode = BcmThreadCache.findNodeById(getCtx().getModelNum(), e.getKey().getNumber(),
									DynUtils.getBaseId(linkEntry, LinkageMappingService.findRealFieldKey(e.getKey())));
							VersionParam versionParam = AdjustOperationHelper.createVersionParam(getCtx().getModelId(), getCtx().getScenarioId(), getCtx().getFyId(), getCtx().getPeriodId());
							return LinkageMappingServiceHelper.checkIsMatch(versionParam, linkNode, e.getValue(), false);
						}))) {
							Long ctId = DynUtils.getBaseId(linkEntry, LinkageMappingService.findRealFieldKey(getCtx().getSctx().getDimensionByNumber("ChangeType")));
							IDNumberTreeNode ctNode = BcmThreadCache.findNodeById(getCtx().getModelNum(), "ChangeType", ctId);
							Map<String, IDNumberTreeNode> configDetailMap = new HashMap<>();
							toCheckDimList.forEach(e -> configDetailMap.put(e.getNumber(), BcmThreadCache.findNodeById(getCtx().getModelNum(), e.getNumber(),
									DynUtils.getBaseId(linkEntry, LinkageMappingService.findRealFieldKey(e)))));
							// The entry id is remembered with its linkagetype and its owning
							// mapping id; corner marks later show mapping ids, not entry ids.
							linkConfigGyCt.put(ctNode.getNumber(), Pair.onePair(linkEntry.getLong("id"), configDetailMap));
							id2LinktypeMap.put(linkEntry.getLong("id"), linkEntry.getInt("linkagetype"));
							entry2linkMap.put(linkEntry.getLong("id"), linkage.getLong("id"));
						}
					}
				});
		getEffectiveSheet().iteratorCells(cell -> {

		});
		// Maps a cell position to its matching entry ids; only cells that match, or that already
		// carry linkIds, get a key.
		Map<String, List<Long>> cornerMarkMap = new ConcurrentHashMap<>();
		ThreadPoolService.createRequestContext();
		// Preloaded nodes per checked dimension; the per-cell lookups below read from these maps.
		Map<String, Map<String, IDNumberTreeNode>> allDimNodeCacheMap = toCheckDimList.stream()
				.collect(Collectors.toMap(Dimension::getNumber, dimension -> MemberReader.getAllNodeByNumberFromCache(dimension.getEntity(), getCtx().getModelNum()).get(dimension.getNumber())));
		getEffectiveSheet().getTable().forEach(rowList -> {
			rowList.forEach(cell -> {
				// Empty positions and cells without user objects are skipped.
				if (cell == null || cell.getUserObject() == null) {
					return;
				}
				if (CollectionUtils.isNotEmpty(cell.getMemberFromUserObject())) {
					Map<String, IDNumberTreeNode> cellDimMemNodeMap = new HashMap<>(cell.getMemberFromUserObject().size());
					// 添加对应的 维度成员缓存
					for (IDimMember dimMember : cell.getMemberFromUserObject()) {
						IDimension iDimension = dimMember.getDimension();
						Map<String, IDNumberTreeNode> dimNodeCacheMap = allDimNodeCacheMap.get(iDimension.getNumber());
						// Members of dimensions outside toCheckDimList are ignored, so
						// cellDimMemNodeMap only holds checked dimensions.
						if (dimNodeCacheMap == null) {
							continue;
						}
						cellDimMemNodeMap.put(iDimension.getNumber(), BcmThreadCache.get("allDimNodeCacheMap", iDimension.getNumber(), dimMember.getNumber(), () -> dimNodeCacheMap.get(dimMember.getNumber())));
					}
					// 判断 当前 变更类型 所以可取值为空
					IDNumberTreeNode changetype = cellDimMemNodeMap.get("ChangeType");
					// linkStream 为 得到可迭代的联动配置信息 由于数据类 第一个值为联动分录id 其余为对应维度的 整体 id
					final Stream<Pair<Long, Map<String, IDNumberTreeNode>>> linkConfigStream;
					// Without a ChangeType member every grouped entry is a candidate; with one,
					// only the entries of that change type are. A change type with no entries
					// yields an empty stream.
					if (changetype == null) {
						linkConfigStream = linkConfigGyCt.entries().stream().map(Map.Entry::getValue);
					} else {
						linkConfigStream = linkConfigGyCt.get(changetype.getNumber()).stream();
					}
					// A candidate is kept when every checked dimension matches between the entry's
					// member and the cell's member; a dimension the cell lacks passes a null cell
					// node to checkIsMatch.
					List<Long> configList = linkConfigStream
							.filter(linkConfig -> toCheckDimList.stream()
									.allMatch(dim -> {
										IDNumberTreeNode linkNode = linkConfig.p2.get(dim.getNumber());
										IDNumberTreeNode cellNode = cellDimMemNodeMap.get(dim.getNumber());
										return LinkageMappingServiceHelper.checkIsMatch(AdjustOperationHelper.createVersionParam(getModelId(), getCtx().getScenarioId(), getCtx().getFyId(), getCtx().getPeriodId()),
												linkNode, cellNode, false);
									}))
							.map(pair -> pair.p1).collect(Collectors.toList());
					// A cell with old linkIds but no match is still recorded, with an empty list,
					// so its mark is removed below.
					if (cell.getUserObject().containsKey("linkIds") || !configList.isEmpty()) {
						cornerMarkMap.put(ExcelUtils.xy2Pos(cell.getCol(), cell.getRow()), configList);
					}
				}
			});
		});
		// An empty list clears linkIds and hides the mark. Otherwise linkIds becomes the distinct
		// mapping ids joined by commas, with 0 for an entry missing from entry2linkMap, and the
		// letter comes from the first matching entry's linkagetype. For example, entries 11 and 12
		// both belonging to mapping 5 give linkIds "5".
		if (!cornerMarkMap.isEmpty()) {
			cornerMarkMap.forEach((key, value) -> {
				Point pos = ExcelUtils.pos2Point(key);
				Cell cell = getEffectiveSheet().getCell(pos.y, pos.x);
				if (CollectionUtil.isEmpty(value)) {
					cell.getUserObject().remove("linkIds");
					setFloatLinkTag(cell, 0, false);
				} else {
					cell.setUserObject("linkIds", value.stream().map(linkConfigId -> entry2linkMap.getOrDefault(linkConfigId, 0L).toString()).distinct().collect(Collectors.joining(",")));

					setFloatLinkTag(cell, id2LinktypeMap.get(value.get(0)), true);
				}
			});
		}
		// Sends the gathered corner-mark commands to the client.
		this.doAfterSpreadEventHandle();
	}

	private long getOrgIdByBusinessType() {
		// With isRADJ set, the organization picked in this page's tree is used; otherwise the
		// selectedNodeId form parameter is.
		if (this.getFormCustomParam("isRADJ", false)) {
			return LongUtil.toLong(this.getSelectOrgId());
		}
		return LongUtil.toLong(this.getFormCustomParam("selectedNodeId"));
	}

	/**
	 * Builds the select list for loading linkage mappings. It covers the effective-range fields
	 * and the entry field of every dimension updateFloatCellCornerMark may check, meaning
	 * non-system ones and those in toCheckDimSet. It also adds template, linkage type, and the
	 * apply-entity fields passed on to the organization check.
	 */
	private String getLinkSelectFieldStr() {
		Set<String> linkSelectField = new HashSet<>(16);
		linkSelectField.add("id");
		linkSelectField.add("effective.applytype");
		linkSelectField.add("effective.yearscope");
		linkSelectField.add("effective.effectiveyear");
		linkSelectField.add("effective.effectiveperiod");
		linkSelectField.add("effective.effectiveyear.id");
		linkSelectField.add("effective.effectiveperiod.id");
		this.getCtx().getSctx().getDimensions().forEach(dim -> {
			if (LinkServiceHelper.toCheckDimSet.contains(dim.getNumber()) || !dim.isIssys()) {
				linkSelectField.add("entryentity." + LinkageMappingService.findRealFieldKey(dim));
			}
		});
		linkSelectField.add("entryentity.template");
		linkSelectField.add("entryentity.linkagetype");

		linkSelectField.add("applyentity.entityisexcept");
		linkSelectField.add("applyentity.entitymeb");
		linkSelectField.add("applyentity.property");
		linkSelectField.add("applyentity.propertyvalue");
		linkSelectField.add("applyentity.entityrange");
		return String.join(",", linkSelectField);
	}

	@Override
	public void doAfterNotify(NotifyEvent event) {
		super.doAfterNotify(event);
		// After a batch value or formula update, the typed values are pushed to the page cache,
		// re-painted light blue, and the commands flushed.
		if (EventConstant.ActionName.UPDATE_MULVALUE == event.getActionName() || EventConstant.ActionName.UPDATE_MULFORMULA == event.getActionName()) {
			this.cacheSpreadDataCacheManager();
			this.updateCellValue2CoclorCache();
			this.doAfterSpreadEventHandle();
		}
	}

	/**
	 * Writes every cached amount of the current tab back into its cell, with the extra flag set to
	 * true, and colors it light blue. Positions are cell-address strings that pos2Point turns into
	 * column x and row y.
	 */
	private void updateCellValue2CoclorCache() {
		// 已填写的缓存值标记为蓝色
		AdjustTabDataInfo currentTabInfo = this.getSpreadDataCacheManager().getInfoByTabKey(this.getCurrentReportTabInfo().getTabKey());
		currentTabInfo.forEach((pos, value) -> {
			Point p = ExcelUtils.pos2Point(pos);

			getAdjustSheetHandler().setCellValue(p.y, p.x, value, true);

			getAdjustSheetHandler().setCellColorStyle(p.y, 1, p.x, 1, "#ADD8E6", 2);
		});
		this.doAfterSpreadEventHandle();
	}

	private AdjustPostmanByTemplate getCurrentPostman() {
		// Builds the postman for the selected template from the context scenario, year and period
		// and the currency member numbered DC. The selected organization is added paired with 0.
		IDNumberTreeNode curNode = MemberReader.findCurrencyMemberByNum(this.getCtx().getModelNum(), "DC");
		AdjustPostmanByTemplate postman = new AdjustPostmanByTemplate(LongUtil.toLong(getSelectTmpId()), getCtx().getScenarioId(),
				getCtx().getFyId(), getCtx().getPeriodId(), curNode.getId(), getModelId());
		postman.addEntityAndRptPair(LongUtil.toLong(getSelectOrgId()), 0L);
		return postman;
	}

	@Override
	protected void setSpreadCommonStyle(SpreadEasyInvoker invoker) {
		// Shows the context menu, unlocks its items, locks locked cells, sets clipboard option 1,
		// and adds the clear-formula and dimension-info items. The linkage items are hidden when
		// the page cache holds linkageEntryIdsMaybe.
		SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(), "report", MapInitHelper.ofMap("isHide", false));
		SpreadClientInvoker.invokeUnLockOrShowSpreadMenuItems(getClientViewProxy(), "report");

		SpreadClientInvoker.invokeLockLockCells(getClientViewProxy(), "report");

		SpreadEasyInvoker adjInvoker = new SpreadEasyInvoker(getClientViewProxy(), "report");
		adjInvoker.setWorksheetOptions(SpreadProperties.SetWorkSheetOptions.CLIPBOARDOPTIONS.k(), 1);
		adjInvoker.addContextMenuItem("clearCellFormula", ResManager.loadKDString("清除公式", "RptAdjustOffsetTemplatePlugin_2", "fi-bcm-formplugin", new Object[0]), "viewport");
		adjInvoker.addContextMenuItem("fetchCellInfo", ResManager.loadKDString("维度信息", "RptAdjustOffsetTemplatePlugin_3", "fi-bcm-formplugin", new Object[0]), "viewport");

		addLinkageMenu(null != getPageCache().get("linkageEntryIdsMaybe"));
		hideContextMenuItem();
	}

	@Override
	protected void invokeAddOrRemove(NotifyEvent e) {
		super.invokeAddOrRemove(e);
		// After rows or columns are inserted or deleted, the cached typed values are moved to
		// their new positions.
		adjustSpreadDataCacheManager((AskExcuteInfo) e.getSource());
	}

	/**
	 * Shifts every cached position of the current tab by the insert or delete counts. countMap
	 * counts how often each index appears in the operation data, and an entry shifts by the summed
	 * counts of all indexes strictly before it. Example: inserting with operation data [2, 2, 5]
	 * gives {2=2, 5=1}, so an entry in column 6 moves to column 9 while one in column 2 stays in
	 * place. A tab without typed values is left alone.
	 */
	private void adjustSpreadDataCacheManager(AskExcuteInfo excuteinfo) {
		if (this.getCurrentReportTabInfo() == null) return;
		AdjustTabDataInfo adjustTabDataInfo = this.getSpreadDataCacheManager().getInfoByTabKey(this.getCurrentReportTabInfo().getTabKey());
		if (!adjustTabDataInfo.isEmpty()) {
			Map<Integer, Long> countMap = excuteinfo.getOperationdata().stream().collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
			Map<String, BigDecimal> oldUpdateEntries = adjustTabDataInfo.getUpdateEntryList();
			Map<String, BigDecimal> newUpdateEntries = new LinkedHashMap<>(oldUpdateEntries.size());
			// Atomic holders let the lambdas below update the new coordinates; each entry's point
			// resets them first.
			AtomicInteger newX = new AtomicInteger(), newY = new AtomicInteger();
			oldUpdateEntries.forEach((pos, val) -> {
				Long curAdjustIndex = 0L;
				Point point = ExcelUtils.pos2Point(pos);
				newX.set(point.x);
				newY.set(point.y);
				switch (excuteinfo.getMethod()) {
					case INSERTCOL:
						curAdjustIndex = countMap.getOrDefault(point.x, 0L);
						countMap.forEach((col, adjustIndex) -> {
							if (point.x > col) {
								newX.addAndGet(adjustIndex.intValue());
							}
						});
						if (curAdjustIndex != 0) {
							// 新插入列的单元格恢复白色
							getAdjustSheetHandler().setCellColorStyle(point.y, 1, newX.get() + 1, curAdjustIndex.intValue(), "#ffffff", 2);
						}
						break;
					case DELETECOL:
						countMap.forEach((col, adjustIndex) -> {
							if (point.x > col) {
								// A deletion count of 2 moves the entry 2 positions toward the
								// start.
								newX.addAndGet(-adjustIndex.intValue());
							}
						});
						break;
					case INSERTROW:
						curAdjustIndex = countMap.getOrDefault(point.y, 0L);
						countMap.forEach((row, adjustIndex) -> {
							if (point.y > row) {
								newY.addAndGet(adjustIndex.intValue());
							}
						});
						// Same reset as for columns: curAdjustIndex rows, starting just below the
						// entry's new row, in the entry's column.
						if (curAdjustIndex != 0) {
							getAdjustSheetHandler().setCellColorStyle(newY.get() + 1, curAdjustIndex.intValue(), point.x, 1, "#ffffff", 2);
						}
						break;
					case DELETEROW:
						countMap.forEach((row, adjustIndex) -> {
							if (point.y > row) {
								// Same shift as the column case, applied to rows: a count
								// of 1 moves the entry up 1 row.
								newY.addAndGet(-adjustIndex.intValue());
							}
						});
						break;
					// Any other method leaves positions unchanged.
					default:

				}
				// Entries keep their original order; if two land on one position, the later value
				// overwrites the earlier one. An entry sitting exactly on a deleted index keeps
				// its position.
				newUpdateEntries.put(ExcelUtils.xy2Pos(newX.get(), newY.get()), val);
			});
			// The remapped list replaces the old one and is written back to the page cache before
			// the commands are flushed.
			adjustTabDataInfo.setUpdateEntryList(newUpdateEntries);
			getSpreadDataCacheManager().updateCache();
			this.doAfterSpreadEventHandle();
		}
	}

	/**
	 * Draws or hides one cell's corner mark, using the letter at index tagType of tag.
	 */
	private void setFloatLinkTag(Cell cell, int tagType, boolean visible) {
		getAdjustSheetHandler().setCornerMark(cell.getRow(), cell.getCol(), 1, 1, visible, tag[tagType], "#5582f3", "white", new int[]{0});
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		switch (actionId) {
			// The modal returns the chosen template id, which is handled like a click on that
			// template in the tree. Closing without a choice does nothing.
			case querylinktmpl:
				if (evt.getReturnData() == null) {
					return;
				}
				templateTreeNodeClick(new TreeNodeEvent(evt, null, evt.getReturnData()));
				break;
		}

	}

	/**
	 * Reads a numeric custom parameter: missing or "0" gives 0, "123" gives 123, and text that is
	 * not a number throws NumberFormatException.
	 */
	private Long getCommonParam(String param) {
		if (getView().getFormShowParameter().getCustomParam(param) == null || "0".equals(getView().getFormShowParameter().getCustomParam(param).toString())) {
			return 0L;
		}
		return Long.parseLong(getView().getFormShowParameter().getCustomParam(param).toString());
	}

	@Override
	public void customEvent(CustomEventArgs e) {
		// Only closeTab is handled, matched case-insensitively, and the last remaining tab cannot
		// be closed. Other event names never reach the inherited handler.
		if ("closeTab".equalsIgnoreCase(e.getEventName())) {
			if (this.getReportTabInfoManager().getTabCount() == 1) {
				this.getView().showTipNotification(ResManager.loadKDString("最后一个页签无法关闭。", "RptAdjustOffsetTemplatePlugin_4", "fi-bcm-formplugin", new Object[0]));
			} else {
				super.customEvent(e);
			}
		}
	}

	@Override
	protected void closeTab(String key) {
		super.closeTab(key);
		// After a named tab closes, the entry page receives the remaining tabs, and the closed
		// tab's typed values are removed and pushed to the cache.
		if (key != null && !key.isEmpty()) {
			CommandParam newCom = new CommandParam(getSender(), "bcm_adjustoffset_entry", "addSelectedTap",
					this.getReportTabInfoManager());
			sendMsg(this.getView(), newCom);
			this.getSpreadDataCacheManager().clearInfoByTabKey(key);
			this.cacheSpreadDataCacheManager();
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		if ("addEntry_comfirm".equals(callBackId)) {
			// Yes turns the typed values into entries for the main page; No discards them and
			// reloads the report. In both cases the entry page is then told about the organization
			// change.
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				sendToMainPage();
			} else {
				clearSpreadDataCacheManager();
				this.loadReport();
			}
			CommandParam newCom = new CommandParam(getSender(), "bcm_adjustoffset_entry", "changeOrg", getSelectOrgId());
			sendMsg(this.getView(), newCom);
		}
	}

	/**
	 * Entries are sent only when at least one value was typed, and the cache is cleared after
	 * sending, so the same values are not handed over again.
	 */
	private void sendToMainPage() {
		List<Map<String, Object>> entryList = getUpdateListFromCache();
		if (!entryList.isEmpty()) {
			sendMsg(this.getView(), new CommandParam(getSender(), "bcm_adjustoffset_entry", "returnEntry", entryList));
			clearSpreadDataCacheManager();
		} else {
			this.getView().getParentView().showTipNotification(ResManager.loadKDString("没有填写任何值。", "RptAdjustOffsetTemplatePlugin_5", "fi-bcm-formplugin", new Object[0]));
		}
	}

	/**
	 * Only the selected tab has its cells blanked and painted white on the client, but the cached
	 * values of every tab are dropped. The cleared state is then pushed to the page cache and the
	 * commands flushed.
	 */
	@SDKMark
	protected void clearSpreadDataCacheManager() {
		this.getReportTabInfoManager().getTabs().forEach(tab -> {
			if (tab.isSelected()) {
				AdjustTabDataInfo tabDataInfo = this.getSpreadDataCacheManager().queryInfoByTabKey(tab.getTabKey());
				if (tabDataInfo != null) {
					tabDataInfo.forEach((pos, val) -> {
						Point point = ExcelUtils.pos2Point(pos);
						getAdjustSheetHandler().setCellColorStyle(point.y, 1, point.x, 1, "#ffffff", 2);
						getAdjustSheetHandler().setCellValue(point.y, point.x, null);
					});
				}
			}
			// 清理该页签的缓存数据
			this.getSpreadDataCacheManager().clearInfoByTabKey(tab.getTabKey());
		});
		this.cacheSpreadDataCacheManager();
		this.doAfterSpreadEventHandle();
	}

	private void cacheSpreadDataCacheManager() {
		this.getSpreadDataCacheManager().updateCache();
		pushCache();
	}

	/**
	 * Turns every tab's typed values into entry maps. Each map starts from the tab's viewpoint,
	 * page and filter members, takes the cell's own dimension members on top, and holds the amount
	 * under summoney. Cells without KEY_DIM_FLAG are skipped. Example: filter D1=m1 and D2=m2 with
	 * a cell flagged D2=n2 and D3=n3 holding 100 gives {D1=m1, D2=n2, D3=n3, summoney=100}.
	 */
	@SDKMark
	protected List<Map<String, Object>> getUpdateListFromCache() {
		List<Map<String, Object>> updateEntryList = new ArrayList<>(16);
		for (ReportTabInfo reportTabInfo : this.getReportTabInfoManager().getTabs()) {
			AdjustTabDataInfo tabDataInfo = this.getSpreadDataCacheManager().queryInfoByTabKey(reportTabInfo.getTabKey());
			// Every tab model gets the page cache, but only a tab that had values is cached again,
			// since only then were its server-side cell values cleared.
			ReportTabModel reportTabModel = cacheService.getReportTabModel(reportTabInfo);
			reportTabModel.setPageCache(this.getPageCache());
			if (tabDataInfo != null && !tabDataInfo.isEmpty()) {
				SpreadManager sm = getSpreadModel(reportTabInfo.getTabKey());
				final HashMap<String, Object> filterViewMap = initFilterViewMap(sm);
				tabDataInfo.forEach((pos, value) -> {
					Point point = ExcelUtils.pos2Point(pos);
					Cell cell = sm.getBook().getSheet(0).getCell(point.y, point.x);
					if (cell.getUserObject("KEY_DIM_FLAG") != null) {
						// A shallow copy of the base map, so entries do not share their top-level
						// keys.
						Map<String, Object> entryData = (Map<String, Object>) filterViewMap.clone();
						// 将该单元格所属的维度全部放入分录
						((List<DimMember>) cell.getUserObject("KEY_DIM_FLAG")).forEach((Consumer<DimMember>) dim -> {
							// $Cur 成员不放入分录
							if (!"$Cur".equalsIgnoreCase(dim.getNumber())) {
								entryData.put(dim.getDimension().getNumber(), dim.getNumber());
							}
						});
						entryData.put("summoney", value);
						// spread内数据已经没有意义了 清理掉
						cell.setValue(null);
						updateEntryList.add(entryData);
					}
				});
				// The spread model with cleared values is stored back into the tab model cache.
				reportTabModel.setSpreadModel(sm);
				reportTabModel.cache();
			}
		}
		return updateEntryList;
	}

	/**
	 * Takes the first member of each dimension, in viewpoint, page, filter order; a dimension
	 * present in several domains ends up with its filter-domain member.
	 */
	@SDKMark
	protected HashMap<String, Object> initFilterViewMap(SpreadManager sm) {
		final HashMap<String, Object> filterViewMap = new HashMap<>(10);
		sm.getFilter().getViewPointDomain().getDimIterator().forEachRemaining(dim -> filterViewMap.put(dim.getNumber(), dim.getMembers().get(0).getNumber()));
		sm.getFilter().getPageDomain().getDimIterator().forEachRemaining(dim -> filterViewMap.put(dim.getNumber(), dim.getMembers().get(0).getNumber()));
		sm.getFilter().getFilterDomain().getDimIterator().forEachRemaining(dim -> filterViewMap.put(dim.getNumber(), dim.getMembers().get(0).getNumber()));
		return filterViewMap;
	}

	@Override
	public boolean isAdjust() {
		return true;
	}

	@Override
	protected void afterLoadReport() {
		super.afterLoadReport();
		ReportTabInfo tabModel = this.getCurrentReportTabInfo();
		if (tabModel != null) {
			Long tmpId = LongUtil.toLong(tabModel.getTemplateId());
			// The three checks below are skipped when viewType is true. Otherwise any failing
			// check shows an empty, locked report with a tip and skips the style refresh.
			if (!Objects.equals(Boolean.TRUE, this.getFormCustomParam("viewType"))) {
				// 校验主版本化维度是否存在版本
				Map<Long, Long> source2Right = TemplateUtil.getRightTplIdByVersioned(Long.valueOf(getModelId()), getCommonParam("yearId"), getCommonParam("perioId"), Collections.singleton(tmpId));
				// getRightTplIdByVersioned maps the template to its effective versioned id; no
				// entry for tmpId counts as no version.
				if (source2Right.isEmpty() || source2Right.get(tmpId) == null) {
					this.loadEmptyReport();
					this.getView().showTipNotification(ResManager.loadKDString("当前模板在已选财年期间不存在生效的版本，请检查模板版本化信息。", "RptAdjustOffsetTemplatePlugin_6", "fi-bcm-formplugin",
							new Object[0]));
					return;
				}
				// The organization must be among those the template is distributed to, compared
				// through the id of its base tree node.
				IDNumberTreeNode orgNode = BcmThreadCache.findNodeById(getCtx().getModelNum(), "Entity", LongUtil.toLong(this.getSelectOrgId()));
				Map<Long, Set<Long>> distributeMap = TemplateDistributionOrgUtil.getTemplate2OrgMapOfDispense(Long.valueOf(getModelId()), Collections.singleton(tmpId));
				if (!distributeMap.getOrDefault(tmpId, Collections.emptySet()).contains(orgNode.getBaseTreeNode().getId())) {
					this.loadEmptyReport();
					this.getView().showTipNotification(ResManager.loadKDString("当前组织未分配报表模板，无法展示。", "RptAdjustOffsetTemplatePlugin_7", "fi-bcm-formplugin",
							new Object[0]));
					return;
				}
				TemplateModel t = ModelDataProvider.getTemplateModel(tmpId);
				// Finally, the form's scenario must lie in the template's scenario range.
				if (!TemplateRangeService.isInnerRange("bcm_scenemembertree", t, getCommonParam("scenarioId"))) {
					this.loadEmptyReport();
					this.getView().showTipNotification(ResManager.loadKDString("当前模板未分配当前情景，无法展示。", "RptAdjustOffsetTemplatePlugin_8", "fi-bcm-formplugin",
							new Object[0]));
					return;
				}
			}
			// Only a template that passed every check gets float cells, colors and corner marks.
			refreshAdjustSpreadstyle();
		}
	}

	/**
	 * Replaces the client spread with a blank one-sheet workbook of 150 rows and 20 columns, then
	 * locks that sheet and the whole toolbar. Both field panels are swapped for empty flex panels.
	 */
	private void loadEmptyReport() {
		SpreadClientInvoker.invokeSetSpreadJsonMethod(this.getClientViewProxy(), "report", getInitSpreadJson());
		SpreadClientInvoker.invokeLockSheetMethod(this.getClientViewProxy(), this.getSpreadKey(), Collections.singletonList(getEffectiveSheet().getSheetName()));
		SpreadClientInvoker.invokeLockOrUnlockWholeToolbar(getClientViewProxy(), "report", true);
		FlexPanelAp emptyFlex = new FlexPanelAp();
		emptyFlex.setKey("fieldsetpanelap");
		this.getView().updateControlMetadata("fieldsetpanelap", emptyFlex.createControl());
		emptyFlex.setKey("morefieldsetpanel");
		this.getView().updateControlMetadata("morefieldsetpanel", emptyFlex.createControl());
	}

	private void refreshAdjustSpreadstyle() {
		// Float F7 cells and special-cell marks apply to dynamic reports only; colors and corner
		// marks are refreshed for every report.
		if (DynamicUtils.isDynamicReport(this.getSpreadModel())) {
			setFloatF7Cell();
			MarkSpecialCell.drawMarkPoint(this.getPageCache(), this.getView(), this.getSpreadModel(), "report");// 标记特定的单元格
		}
		new ReportStyleHandle(this).statusAdjustControl();
		this.updateCellValue2CoclorCache();
		this.updateFloatCellCornerMark();
	}

	/**
	 * clear All Spread Formula
	 */
	public void clearAllSpreadFormula() {
		// Each cell with a formula loses it. When the client value is a JSONObject the value is
		// cleared too, while plain values stay.
		getEffectiveSheet().iteratorCells(cell -> {
			if (cell.hasFormula()) {
				Object value = getAdjustSheetHandler().getCellValue(cell.getRow(), cell.getCol(), Object.class);
				if (value instanceof JSONObject) {
					getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), null);
				}
				getAdjustSheetHandler().setFormula(cell.getRow(), cell.getCol(), null);
			}
		});
		this.doAfterSpreadEventHandle();
	}

	private String getInitSpreadJson() {
		return "{\"version\":\"10.0.1\",\"sheetCount\":1,\"sheets\":{\"null\":{\"name\":\"null\",\"rowCount\":\"150\",\"columnCount\":\"20\",\"data\": {\"dataTable\": {}}}}}";

	}

	/**
	 * Adds the linkage template list and view linkage info items to the viewport context menu,
	 * then sends a hideContextMenuItems call with only isHide set to ishide. When the items are
	 * shown, the needHide items are hidden in one further call.
	 */
	private void addLinkageMenu(boolean ishide) {
		// 联动模板清单
		Map<String, Object> tmplParameter = new HashMap(16);
		tmplParameter.put("callback", "invokeAction");
		Map<String, Object> tmplItems = new HashMap(16);
		tmplItems.put("name", "queryLinkageEntryTemplate");
		tmplItems.put("text", ResManager.loadKDString("联动模板清单", "RptAdjustOffsetTemplatePlugin_9", "fi-bcm-formplugin", new Object[0]));
		//设置工作表右键菜单选项
		tmplItems.put("workArea", new String[]{"viewport"});
		tmplParameter.put("items", new Map[]{tmplItems});
		SpreadClientInvoker.invokeMethod(getClientViewProxy(), "addContextMenuItems", "report", tmplParameter);
		// 查看联动信息
		Map<String, Object> parameter = new HashMap(16);
		parameter.put("callback", "invokeAction");
		Map<String, Object> items = new HashMap(16);
		items.put("name", "queryLinkageEntry");
		items.put("text", ResManager.loadKDString("查看联动信息", "RptAdjustOffsetTemplatePlugin_10", "fi-bcm-formplugin", new Object[0]));
		//设置工作表右键菜单选项
		items.put("workArea", new String[]{"viewport"});
		parameter.put("items", new Map[]{items});
		SpreadClientInvoker.invokeMethod(getClientViewProxy(), "addContextMenuItems", "report", parameter);

		Map<String, Boolean> param = new HashMap(16);
		param.put("isHide", ishide);
		SpreadClientInvoker.invokeMethod(getClientViewProxy(), "hideContextMenuItems", "report", param);
		if (!ishide) {
			Map<String, Object>[] paramsHide = new Map[needHide.length];
			for (int i = 0; i < needHide.length; i++) {
				Map<String, Object> pa = new HashMap(16);
				pa.put("name", needHide[i]);
				pa.put("isHide", true);
				paramsHide[i] = pa;
			}
			SpreadClientInvoker.invokeMethod(getClientViewProxy(), "hideContextMenuItems", "report", paramsHide);
		}
	}

	public void queryLinkageEntryTemplate() {
		// Reads the linkIds that updateFloatCellCornerMark stored on the cell at the selection
		// start. A cell without them, or whose linked templates are all absent from the cached
		// template tree, only gets a tip.
		Cell selectedCell = getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol());
		if (selectedCell.getUserObject("linkIds") != null) {
			String linkIds = (String) selectedCell.getUserObject("linkIds");
			Map<Long, String> tmplIds2name = getEffectiveTmpl(getTemplateId(), linkIds, getTreeModel(this.getView(), "cache_treetemplate"));
			if (tmplIds2name.size() > 0) {
				ListShowParameter param = new ListShowParameter();
				param.setFormId("bcm_linkagerpttmplquery");
				param.setBillFormId("bcm_linkagerpttmplquery");
				param.setCustomParam("tmplIds2name", tmplIds2name);
				param.setCloseCallBack(new CloseCallBack(this, querylinktmpl));
				param.getOpenStyle().setShowType(ShowType.Modal);
				this.getView().showForm(param);
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("此单元格不存在符合条件的联动模板", "RptAdjustOffsetTemplatePlugin_11", "fi-bcm-formplugin",
						new Object[0]));
			}
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("此单元格不存在符合条件的联动模板", "RptAdjustOffsetTemplatePlugin_11", "fi-bcm-formplugin",
					new Object[0]));
		}
	}

	/**
	 * Opens a single-select modal list of the mapping ids stored in the selected cell's linkIds,
	 * or shows a tip when the cell has none.
	 */
	public void queryLinkageEntry() {
		Cell selectedCell = getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol());
		if (selectedCell.getUserObject("linkIds") != null) {
			String linkIds = (String) selectedCell.getUserObject("linkIds");
			ListShowParameter listparam = new ListShowParameter();
			listparam.setFormId("bcm_showlinkageentry");
			listparam.setBillFormId("bcm_linkagemapping_layout");
			listparam.setCustomParam("modelid", getModelId());
			listparam.setCustomParam("linkageIds", linkIds);
			listparam.getOpenStyle().setShowType(ShowType.Modal);
			listparam.setMultiSelect(false);
			this.getView().showForm(listparam);
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("此单元格无主附联动信息", "RptAdjustOffsetTemplatePlugin_12", "fi-bcm-formplugin",
					new Object[0]));
		}
	}

	/**
	 * Maps each template referenced by the given mapping ids to a role label. A template is kept
	 * only when its number is found in the template tree. The template name stored first is then
	 * replaced by the label, so the caller receives labels, not names.
	 */
	private Map<Long, String> getEffectiveTmpl(Long currentTmplId, String linkIds, TreeModel treeModel) {
		Map<Long, String> id2name = new HashMap(16);
		// linkIds must be a comma-separated list of numbers; any other piece throws
		// NumberFormatException.
		String[] linkageIds = linkIds.split(",");
		List<Long> linkageIsList = new ArrayList(linkageIds.length);
		for (String s : linkageIds) {
			linkageIsList.add(Long.valueOf(s));
		}
		if (linkageIsList.size() > 0) {
			QFilter qf = new QFilter("id", "in", linkageIsList);
			DynamicObjectCollection linkMappingCol = QueryServiceHelper.query("bcm_linkagemapping",
					"entryentity.template.id,entryentity.template.number, entryentity.template.name, entryentity.linkagetype", new QFilter[]{qf});
			Map<Long, Set<Integer>> id2type = new HashMap(16);
			for (DynamicObject dyn : linkMappingCol) {
				Long id = dyn.getLong("entryentity.template.id");
				String number = dyn.getString("entryentity.template.number");
				if (treeModel.searchByNodeAttribute(tree -> ((TemplateTreeNode) tree).getNumber().equals(number)) != null) {
					Set<Integer> types;
					if (id2type.get(id) == null) {
						types = new HashSet(16);
						types.add(dyn.getInt("entryentity.linkagetype"));
					} else {
						types = id2type.get(id);
						types.add(dyn.getInt("entryentity.linkagetype"));
					}
					id2type.put(id, types);
					id2name.put(id, dyn.getString("entryentity.template.name"));
				}
			}
			for (Map.Entry<Long, String> entry : id2name.entrySet()) {
				Long id = entry.getKey();
				String showname = entry.getValue();
				Set<Integer> types = id2type.get(id);
				// Because && binds tighter than ||, type 1, or types 2 and 3 together, give the
				// source-and-target label. For example {2} gives target, {3} gives source, and {1,
				// 3} gives source-and-target.
				if (types.contains(1) || types.contains(2) && types.contains(3)) {
					showname = ResManager.loadKDString("源、目标", "RptAdjustOffsetTemplatePlugin_13", "fi-bcm-formplugin", new Object[0]);
				} else if (types.contains(2)) {
					showname = ResManager.loadKDString("目标", "RptAdjustOffsetTemplatePlugin_14", "fi-bcm-formplugin", new Object[0]);
				} else {
					showname = ResManager.loadKDString("源", "RptAdjustOffsetTemplatePlugin_15", "fi-bcm-formplugin", new Object[0]);
				}
				id2name.put(id, showname);
			}
		}
		return id2name;
	}

	@Override
	protected Set<Long> getPeriodMemberIds() {
		// The model's scenario field is set from the scenarioId parameter before delegating, so
		// the model holds that scenario when the inherited method runs.
		DynamicObject scene = BusinessDataServiceHelper.newDynamicObject("bcm_scenemembertree");
		scene.set("id", this.getView().getFormShowParameter().getCustomParam("scenarioId"));
		this.getModel().getDataEntity().set("bcm_scenemembertree", scene);
		return super.getPeriodMemberIds();
	}

	@Override
	protected void afterInitPage() {
		super.afterInitPage();
		// Year, period, scenario and entity fields are disabled whenever the form has them.
		Predicate<String> testControl = t -> this.getModel().getProperty(t) != null;
		if (testControl.test("bcm_fymembertree")) {
			this.getView().setEnable(false, "bcm_fymembertree");
		}
		if (testControl.test("bcm_periodmembertree")) {
			this.getView().setEnable(false, "bcm_periodmembertree");
		}
		if (testControl.test("bcm_scenemembertree")) {
			this.getView().setEnable(false, "bcm_scenemembertree");
		}
		if (testControl.test("bcm_entitymembertree")) {
			this.getView().setEnable(false, "bcm_entitymembertree");
		}
	}

	public SpreadManager getSpreadModel(String tabKey) {
		// Returns the spread model cached for the tab with this key.
		return this.cacheService.getReportTabModel(this.getReportTabInfoManager().searchTab(tabKey)).getSpreadModel();
	}

	@Override
	protected void registSpreadShortcutKey() {
	}

	public void setSelectTmpId(String selectTmpId) {
		// Template and organization selections are kept in the page cache, so later requests of
		// this page can read them.
		getPageCache().put("templateselectedNodeId", selectTmpId);
	}

	public String getSelectTmpId() {
		return getPageCache().get("templateselectedNodeId");
	}

	public String getSelectOrgId() {
		return getPageCache().get("selectOrgId");
	}

	public void setSelectOrgId(String selectOrgId) {
		getPageCache().put("selectOrgId", selectOrgId);
	}

	public BigDecimal getZoom() {
		// Zoom comes from the zoomChange form parameter and defaults to 1 when that is absent or
		// empty.
		String zoom = (String) this.getView().getFormShowParameter().getCustomParam("zoomChange");
		return StringUtils.isNotEmpty(zoom) ? new BigDecimal(zoom) : BigDecimal.ONE;
	}

	public void zoomChange(BigDecimal zoomChange) {
		// Zoom changes are forwarded to the entry page.
		CommandParam com = new CommandParam(getSender(), "bcm_adjustoffset_entry", "zoomChange", zoomChange);
		sendMsg(this.getView(), com);
	}

	@Override
	public boolean isOpenZoomChange() {
		return true;
	}


	public AdjustOperationContext getCtx() {
		// Built on first use from the model, scenario, year and period form parameters; each
		// missing parameter becomes 0.
		if (ctx == null) {
			ctx = new AdjustOperationContext(this.getModelId(), this.getCommonParam("scenarioId"), this.getCommonParam("yearId"), this.getCommonParam("perioId"));
		}
		return ctx;
	}

	@Override
	public long getModelId() {
		// The model id is the model form parameter, or 0 when it is missing.
		return this.getCommonParam("model");
	}

	@Override
	public void afterDealMsg(CommandParam com) {
		this.doAfterSpreadEventHandle();
	}

	@Override
	public void afterItemClick(ItemClickEvent evt) {
		super.afterItemClick(evt);
		this.doAfterSpreadEventHandle();
	}

	@Override
	public void afterSpreadEventHandle(EventConstant.ActionName actionName) {
		super.afterSpreadEventHandle(actionName);
		// Batch value or formula updates flush the commands first and then push the typed values
		// to the page cache, the reverse of doAfterNotify's order.
		if (EventConstant.ActionName.UPDATE_MULVALUE == actionName || EventConstant.ActionName.UPDATE_MULFORMULA == actionName) {
			this.doAfterSpreadEventHandle();
			this.cacheSpreadDataCacheManager();
		}
	}

	protected void doAfterSpreadEventHandle() {
		// Invokes the commands gathered on the sheet handler proxy. Methods that call
		// setCellValue, setCellColorStyle or setCornerMark through getAdjustSheetHandler end with
		// this call.
		getAdjustSheetHandler().invokeCommands(false);
	}

	public AdjustSpreadActionHandlerProxy getAdjustSheetHandler() {
		// The proxy is created once, but whenever a tab is current its spread manager is reset to
		// that tab's model on each call.
		if (adjustSpreadActionHandlerProxy == null) {
			adjustSpreadActionHandlerProxy = new AdjustSpreadActionHandlerProxy(this.getView(), this.getSpreadKey());
		}
		if (this.getCurrentReportTabInfo() != null) {
			adjustSpreadActionHandlerProxy.setSpreadManager(this.getSpreadModel());
		}
		return adjustSpreadActionHandlerProxy;
	}

	public AdjustSpreadDataCacheManager getSpreadDataCacheManager() {
		if (manager == null) {
			// Typed values are held by a manager backed by the page cache.
			manager = new AdjustSpreadDataCacheManager(getPageCache());
		}
		return manager;
	}

	@Override
	protected boolean willExecuteBizRule() {
		return false;
	}

	@Override
	public int getReportUnitInfo() {
		return 0;
	}

	@Override
	protected void controlFloatStyle(List<String> numbers, RangeModel rangeModel) {
		// Float style changes ignore the given numbers and range and redo the full adjust style
		// refresh.
		refreshAdjustSpreadstyle();
	}

	@Override
	protected void controlSpreadStyle(Map<String, Object> spreadStyle) {

	}

	@Override
	protected void mergeInvokeUpdateValueCommands(Map<String, Object> e) {
		// Value updates go through the sheet handler proxy, reading row, column and value under
		// the UpdataValueMethod keys.
		getAdjustSheetHandler().setCellValue((Integer) e.get(SpreadProperties.UpdataValueMethod.R.k()), (Integer) e.get(SpreadProperties.UpdataValueMethod.C.k()), e.get(SpreadProperties.UpdataValueMethod.V.k()));
	}

	@Override
	protected void mergeInvokeUpdateValueCommands(List<Map<String, Object>> item) {
		item.forEach(e -> getAdjustSheetHandler().setCellValue(e.get(SpreadProperties.UpdataValueMethod.R.k()), e.get(SpreadProperties.UpdataValueMethod.C.k()), e.get(SpreadProperties.UpdataValueMethod.V.k())));
	}

	@Override
	protected void refreshReport() {
		// Formulas are cleared first. The CM045 child parameter for bottom refresh then picks the
		// inherited refresh, or a local one that blanks every data-domain cell and stops when
		// there is no entity. The local path then runs refreshClientRptValue, transOrgEcValue and
		// the ReportFormulaUtil steps, and marks the page unmodified.
		this.clearAllSpreadFormula();
		boolean showReportData = ConfigServiceHelper.getBoolChildParam(getModelId(), "CM045", ChildConfigEnum.BOTTOMREFRESH.getBusinesstypevalue());
		if (showReportData) {
			super.refreshReport();
		} else {
			getEffectiveSheet().iteratorCells(cell -> {
				if (cell.isMdDataDomain()) {
					getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), null);
				}
			});
			if (this.noEntity()) {
				return;
			}
			refreshClientRptValue();
			transOrgEcValue();
			ReportFormulaUtil.copyExcel(this.getSpreadModel(), this.getView().getService(IClientViewProxy.class), "report");

			ReportFormulaUtil.getMemberGroupCell(this.getSpreadModel());
			this.setModified(false);
		}

	}

	@Override
	protected String getReportDataSelectSchemeType() {
		return "3";
	}

	@Override
	public void pageRelease(EventObject e) {
		super.pageRelease(e);
		// Leaving split-screen mode on an unprotected page tells the entry page, passing the main
		// page id.
		if (isSpiltScreanModel() && !"1".equals(this.getPageCache().get("isProtected"))) {
			CommandParam com = new CommandParam(getSender(), "bcm_adjustoffset_entry", "closedSpiltScreanModel", this.getMainPageId());
			sendMsg(this.getView(), com);
		}
	}

	@Override
	public boolean isSpiltScreanModel() {
		// Split-screen mode means a non-empty split-screen page id is set.
		return StringUtils.isNotEmpty(getSpiltScreanPageId());
	}

	@Override
	public boolean isDeleteLockedSendRequest() {
		return true;
	}
}
