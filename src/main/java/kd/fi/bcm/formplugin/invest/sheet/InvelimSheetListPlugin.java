/*
 * Drives a list of working-paper records that is filtered by model, scenario, year, period and an
 * org picked in a side tree, and lets the user open, generate, recalculate, re-run rules on, copy
 * and delete those papers. Form events set the dimension fields, then refreshTree rebuilds the org
 * tree and focuses a node, and refreshBillList derives the list filter from that focus. Shared
 * state lives in the page cache: the ordered list of selected org ids, the current org id, the
 * serialized tree model and the selected primary keys. Long operations go to InvTaskJobService
 * background tasks, and their results come back through closedCallBack under the callback id each
 * task was created with. A tree rebuild must come before the list refresh, because the filter
 * reads the node that initTree focuses and caches.
 */
package kd.fi.bcm.formplugin.invest.sheet;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.common.collect.TreeMultimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.util.IDUtils;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.sheet.InvElimPaperGenerateService;
import kd.fi.bcm.business.invest.taskjob.InvElimPaperCalculateJobHandler;
import kd.fi.bcm.business.invest.taskjob.InvElimSpreadGenerateJobHandler;
import kd.fi.bcm.business.invest.taskjob.InvPaperGenerateJobHandler;
import kd.fi.bcm.business.invest.taskjob.InvTaskJobService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.util.AIFlowActionUtils;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.invsheet.InvLimSheetLogConstant;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetConstant;
import kd.fi.bcm.common.enums.CslSchemeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.KDAssert;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.invest.util.TreeNodeSearchUtil;
import kd.fi.bcm.formplugin.report.IIncreaseReportTab;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanByEntity;
import kd.fi.bcm.formplugin.util.FormShowUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * Acts both as the list plugin and as the tree's node-click listener. The org tree, the bill list
 * and the page cache together carry the selection that every toolbar action reads.
 */
public class InvelimSheetListPlugin extends AbstractBaseListPlugin implements TreeNodeClickListener {
	/**
	 * Scenario, year and period are the dimension fields handled as one group. initialize
	 * registers them as LEAF single-member F7s, afterCreateNewData restores them from the user's
	 * saved selection, and a change to any of them goes through propertyChangedDimUse in
	 * propertyChanged.
	 */
	private static final Set<String> dimKeys = Sets.newHashSet("scenario", "year", "period");
	// 以下是控件label名称
	private static final String ROWLLIST = "llist";
	private static final String TREEVIEW_ENTITY = "treeview_entity";
	/**
	 * Page-cache key under which initTree stores the built tree model. The tree search helper,
	 * generatePaper and the generate-paper callback read the tree back from this key.
	 */
	private static final String CACHE_TREEORG = "cache_treeentity";
	/**
	 * Page-cache key for a serialized List<String> of selected org node ids. treeNodeClick moves a
	 * clicked id to the end, and findCacheNode treats the last entry as the node to focus when the
	 * tree is rebuilt.
	 */
	private static final String SELECTORGS = "selectorgs";
	/**
	 * Page-cache key for the current org node id. getSelectedEntity returns NotFoundTreeNode while
	 * this key is absent, so clearing it deselects the org for every action.
	 */
	private static final String ENTITYSELECTED_NODE_ID = "entityselectedNodeId";
	private static final String STR_MODEL = "model";
	private static final String STR_SCENE = "scenario";
	private static final String STR_YEAR = "year";
	private static final String STR_PERIOD = "period";
	private static final String CTL_CSLSCHEME = "cslscheme";
	// 以下是页面缓存的id
	// 模型
	private static final String MODEL_F7ID = "modelf7id";
	// 情景+id
	private static final String SCENE_F7ID = "scenariof7id";
	// 财年+id
	private static final String YEAR_F7ID = "yearf7id";
	// 期间+id
	private static final String PERIOD_F7ID = "periodf7id";

	public static final String BILLLISTAP = "billlistap";
	// 已选显示组织类型，编制视图，,报告视图
	private static final String SHOWORGTYPE_CACHE = "showorgtype";


	// 以下是按钮的常量标识
	private static final String BTN_REFRESH = "btn_refresh";
	private static final String BTN_LOG = "btn_log";
	private static final String BTN_DELETE = "btn_delete";// 删除
	private static final String BTN_GENERATE = "btn_generate";
	private static final String BTN_RECALCULATEPAPER = "btn_recalculatepaper";//重新取数
	private static final String BTN_REEXCUTERULE = "btn_reexcuterule";//重新执行规则
	private static final String BTN_GENERATEPAPER = "btn_generatepaper";//生成底稿
	private static final String BTN_EXIT = "btn_exit";// 退出
	private static final String DELETE_CONFIRM = "delete_confirm";
	private static final String BTN_COPY_FROM = "btn_copyfrom";

	//菜单前缀
	private static final String PREFIX_ENT = "Prefix_Ent_";
	private static final String NUMBER = "number";
	private static final String SEARCH_BEFORE = "searchbefore";
	private static final String SEARCH_NEXT = "searchnext";
	public static final String COPYFROM = "copyfrom";
	public static final String GENERATE_PAPER = "generatePaper";
	/**
	 * Id recorded in the selection list when a tree node with an empty id is clicked.
	 * findCacheNode removes it before it picks a node, and initCopyFromPage ignores it.
	 */
	public static final String NON_SELECT_NODE = "-1";  //树默认节点
	protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(InvelimSheetListPlugin.class);

	/**
	 * In the AI-flow view, the list is switched to show the bcm_invlimsheetentity bill form.
	 */
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		//AI小贯
		if(AIFlowActionUtils.isAiFlowActionView(e)) {
			ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
			listShowParameter.setBillFormId("bcm_invlimsheetentity");
		}
	}

	/**
	 * Registers every key in dimKeys with SingleF7TypeEnum.LEAF through the base-class helpers
	 * before the form loads.
	 */
	@Override
	public void initialize() {
		super.initialize();
		Map<String, SingleF7TypeEnum> map = new HashMap<>();
		asMapF7toType(new ArrayList<>(dimKeys), SingleF7TypeEnum.LEAF, map);
		initSingleMemberF7(map);
	}

	@Override
	public boolean isSingleF7() {
		return true;
	}
	/**
	 * Wires the org tree clicks, the previous/next search buttons, the Enter handler of the search
	 * box, and the before-F7 hooks of period and cslscheme back into this plugin.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		TreeView orgTreeView = this.getControl(TREEVIEW_ENTITY);
		orgTreeView.addTreeNodeClickListener(this);
		addClickListeners(SEARCH_BEFORE, SEARCH_NEXT);
		Search sl = this.getControl("entitysearchap");
		sl.addEnterListener(event -> {
			// Non-empty search text is lower-cased with the English locale and then trimmed before
			// the tree search. Empty or null text only shows a tip.
			if (event.getText() != null && !"".equals(event.getText())) {
				new TreeNodeSearchUtil(getView(), TREEVIEW_ENTITY, CACHE_TREEORG).searchMember(event.getText().toLowerCase(Locale.ENGLISH).trim());
			} else {
				getPageCache().put(ROWLLIST, null);
				this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
			}
		});
		BasedataEditSingleMemberF7 period =  this.getControl("period");
		period.addBeforeF7SelectListener(this);
		BasedataEdit csl =  this.getControl("cslscheme");
		csl.addBeforeF7SelectListener(this);
	}

	/**
	 * Picks one of three start-up paths: the AI-flow view, a copy-from page (page id starting with
	 * "copyFrom"), or a normal open. A normal open uses the serialized "condition" parameter when
	 * it is present, and otherwise the user's saved selection. Every path ends with a list
	 * refresh.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		if (AIFlowActionUtils.isAiFlowActionView(getView())) {
			initAiFlowPage();
		} else {
			if (getView().getPageId().startsWith("copyFrom")) {
				// The copy-from page takes its model id from the KEY_MODEL_ID show parameter,
				// after initCopyFromPage has filled the fields and the preselected org.
				initCopyFromPage();
				refreshTree(LongUtil.toLong(getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID")));
			} else {
				// 获取传入的过滤条件
				Object conStr = getFormCustomParam("condition");
				if (conStr != null && !StringUtil.isEmptyString(conStr.toString())) {
					// The condition is a serialized Map<String, Long> holding model, cslscheme,
					// scenario, year, period and entity ids.
					Map<String, Long> param = (Map<String, Long>) ObjectSerialUtil.deSerializedBytes(conStr.toString());
					// The five values are set inside an init block, so the per-field refresh logic
					// in propertyChanged is not run once for every field. The view is then redrawn
					// once.
					getModel().beginInit();
					// 模型，抵消方案，情景，年，期间
					getModel().setValue(STR_MODEL, param.get(STR_MODEL));
					getModel().setValue(CTL_CSLSCHEME, param.get(CTL_CSLSCHEME));
					getModel().setValue(STR_SCENE, param.get(STR_SCENE));
					getModel().setValue(STR_YEAR, param.get(STR_YEAR));
					getModel().setValue(STR_PERIOD, param.get(STR_PERIOD));
					getModel().endInit();// 结束更新属性,不再监听属性值改变状态
					getView().updateView();// 更新界面显示
					List<String> selectnodes = new ArrayList<>(10);
					// The passed entity id becomes the only entry of the selection list, so
					// findCacheNode focuses that org when refreshTree builds the tree.
					selectnodes.add(param.get("entity").toString());
					this.getPageCache().put(SELECTORGS, ObjectSerialUtil.toByteSerialized(selectnodes));
					refreshTree(param.get(STR_MODEL));

				} else {
					// With no condition, the dimension fields are restored from the user's saved
					// selection. Any model id found in the page cache then drives the rest of the
					// set-up.
					refreshBillByUserSelect(new ArrayList<>(dimKeys), false);
					String modelId = getPageCache().get("KEY_MODEL_ID");
					if (!StringUtils.isEmpty(modelId)) {
						initCslschemeValue(modelId, false);
						// 获取传入的当前组织Id
						String selectOrgid = (String) getFormCustomParam("selectedOrgid");
						// When the caller passes a selected org id, the consolidation scheme is
						// taken from that org and the org is saved as the user's choice. The tree
						// is then built from the model currently in the field.
						if (!StringUtil.isEmptyString(selectOrgid)) {
							setCslschemeValue(selectOrgid);
							refreshTree(null);
						} else {
							refreshTree(Long.valueOf(modelId));
						}
					} else {
						// With no model id in the cache, setCslschemeValue looks up the model's
						// default scheme, if a model is set.
						setCslschemeValue(null);
						refreshTree(null);
					}
				}
			}
		}
		// Runs after the tree rebuild so the filter sees the node that initTree focused and stored
		// under ENTITYSELECTED_NODE_ID.
		refreshBillList();
	}

	/**
	 * 初始化AI流程页面
	 */
	public void initAiFlowPage() {
		// 抵消方案，组织ID处理
		Long cslschemeId = AIFlowActionUtils.getParamId(getView(), "cslscheme");
		// Every value comes from the AI-flow parameters. The entity id is written into both
		// selection cache keys before refreshTree, so findCacheNode focuses that org instead of
		// the user's saved one.
		Long entityId = AIFlowActionUtils.getParamId(getView(), "entity");
		// 模型，情景，年，期间
		getModel().setValue(STR_MODEL, AIFlowActionUtils.getParamId(getView(), STR_MODEL));
		getModel().setValue(CTL_CSLSCHEME, cslschemeId);
		getModel().setValue(STR_SCENE, AIFlowActionUtils.getParamId(getView(), STR_SCENE));
		getModel().setValue(STR_YEAR, AIFlowActionUtils.getParamId(getView(), STR_YEAR));
		getModel().setValue(STR_PERIOD, AIFlowActionUtils.getParamId(getView(), STR_PERIOD));
		// 设置选中组织
		if (IDUtils.isNotNull(entityId)) {
			this.getPageCache().put(ENTITYSELECTED_NODE_ID, IDUtils.toString(entityId));
			List<String> selectOrgIds = new ArrayList<>(1);
			selectOrgIds.add(IDUtils.toString(entityId));
			this.getPageCache().put(SELECTORGS, ObjectSerialUtil.toByteSerialized(selectOrgIds));
		}
		// The fields are set without an init block here, so propertyChanged may also run for them
		// before this rebuild.
		refreshTree(getModelId());
		// AI 流程指定了底稿模板时直接打开底稿
		List<String> invsheettmps = AIFlowActionUtils.getParamNumberList(getView(), "invsheettmp");
		// When the flow names paper templates, getBillFilter has already limited the list to those
		// template numbers. Selecting all rows therefore opens exactly those papers.
		if (invsheettmps != null && !invsheettmps.isEmpty()) { // 选中全部
			BillList billList = (BillList) this.getControl(BILLLISTAP);
			billList.selectAllRows();
			openMultTabReportProcessPage();
		}
	}
	/**
	 * Only the period F7 is changed. When the form was opened with a copyfrom parameter,
	 * customData {copyfrom: true} is handed to the period F7 control. The check is nonNull, so a
	 * parameter value of false triggers it as well.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		super.beforeF7Select(beforeF7SelectEvent);		
		String key = beforeF7SelectEvent.getProperty().getName();
		if ("period".equals(key)) {
			Boolean copyForm = (Boolean) this.getView().getFormShowParameter().getCustomParam(COPYFROM);
			if (Objects.nonNull(copyForm)) {
				Map<String, Object> customData = new HashMap<String, Object>(16);
                customData.put(COPYFROM, true);
				BasedataEditSingleMemberF7 period = (BasedataEditSingleMemberF7) this.getControl("period");
				period.setCustomData(customData);
			}
		}
	}

	/**
	 * The previous and next buttons step through the matches of the last tree search, using the
	 * tree held in the page cache.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if (SEARCH_BEFORE.equals(key)) {
			new TreeNodeSearchUtil(this.getView(), TREEVIEW_ENTITY, CACHE_TREEORG).searchBefore();
		}
		if (SEARCH_NEXT.equals(key)) {
			new TreeNodeSearchUtil(this.getView(), TREEVIEW_ENTITY, CACHE_TREEORG).searchNext();
		}
	}

	/**
	 * Fills the consolidation scheme field. With an org id, the scheme comes from that org, the id
	 * is cached as "selectedNodeId", and the user's saved entity is updated. Without one, the
	 * scheme is the model's default-numbered bcm_cslscheme record on the Entity dimension. A
	 * result of 0 (no org scheme, no model, or no default record) leaves the field unchanged.
	 */
	private void setCslschemeValue(Object selectOrgid) {
		long cslSchemeId = 0;
		if (selectOrgid != null) {
			cslSchemeId = OrgServiceHelper.getCslSchemeId(LongUtil.toLong(selectOrgid));
			getPageCache().put("selectedNodeId", selectOrgid.toString());
			UserSelectServiceHelper.setEntity(getUserId(), getModelId(), selectOrgid);
		} else {
			if (this.getModel().getValue(STR_MODEL) != null) {
				DynamicObject object = (DynamicObject) this.getModel().getValue(STR_MODEL);
				QFilter qFilter = new QFilter("model", "=", object.getLong("id"))
						.and("dimension", "=", MemberReader.getDimensionIdByNum(object.getLong("id"), "Entity"))
						.and(NUMBER, "=", CslSchemeEnum.Default.getNumber());
				DynamicObject cslSchemaDyn = QueryServiceHelper.queryOne("bcm_cslscheme", "id", qFilter.toArray());
				if (cslSchemaDyn != null) {
					cslSchemeId = cslSchemaDyn.getLong("id");
				}
			}
		}
		if (cslSchemeId != 0L) {
			this.getModel().setValue(CTL_CSLSCHEME, cslSchemeId);
		}
	}
	/**
	 * The clicked row is only checked for null and used for the log entry.
	 * openMultTabReportProcessPage opens every selected row, not just the clicked one. The default
	 * hyperlink handling is cancelled in both cases.
	 */
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		BillListHyperLinkClickEvent hyperLinkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
		ListSelectedRow currentRow = hyperLinkClickEvent.getCurrentRow();
		if(currentRow == null) {
			args.setCancel(true);
			return;
		}
		openMultTabReportProcessPage();
		args.setCancel(true);
		writeOperationLog(OpItemEnum.LOOKUP.getName(), currentRow.getNumber(), currentRow.getName(),
				ResultStatusEnum.SUCCESS.getName());
	}

	/**
	 * Double-clicking a row opens the selected papers the same way, and the default row action is
	 * cancelled.
	 */
	@Override
	public void listRowDoubleClick(ListRowClickEvent evt) {
		openMultTabReportProcessPage();
		evt.setCancel(true);
	}

	/**
	 * Re-reads the selected rows from the database. An empty result means the papers were deleted
	 * since the list was loaded, so only a tip is shown. Otherwise the rows are grouped by entity,
	 * and handleOpenFinTemplate runs once for each entity, in ascending entity-id order.
	 */
	private void openMultTabReportProcessPage() {
		DynamicObjectCollection finList = this.getSelectTemplates();

		if (finList.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("该底稿已删除，请重新生成底稿后重试。", "InvelimSheetListPlugin_1", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		StringBuilder notificationMessage = new StringBuilder();
		if (notificationMessage.length() > 0) {
			refreshBillList();
			notificationMessage.deleteCharAt(notificationMessage.lastIndexOf("、"));
			getView().showTipNotification(
					String.format(ResManager.loadKDString("编码为%s的权益底稿模板已经被禁用，不能打开页面，如需打开请将该模板状态改为启用。",
							"InvelimSheetListPlugin_46", "fi-bcm-formplugin", new Object[0]), notificationMessage));
		}
		// A null map means sortTemplates dropped every row or got none, and it has already shown
		// its own tip.
		TreeMultimap<Long, DynamicObject> sortMap = this.sortTemplates(finList);
		if (sortMap != null) {
			sortMap.keySet().forEach(e -> {
				this.handleOpenFinTemplate(sortMap.get(e));
			});
		}
	}
	// 处理打开多页签
	private void handleOpenFinTemplate(Collection<DynamicObject> templates) {
		// Builds one report postman per entity group. The postman is created only once, from the
		// first record, and records that follow only add their (template or entity, id) pair and
		// their list id. The page id from getMenuPageId then decides whether an open tab is reused
		// or a new bcm_invlimsheet tab is shown.
		AbstractReportPostman postman = null;
		for (DynamicObject dyn : templates) {
			if (postman == null) {
				postman = new ReportPostmanByEntity(dyn.get("entity"),dyn.get("scenario"), dyn.get("year"), dyn.get("period"),1368916255217576969L, dyn.get("model"));//默认币别Id
			}
			// isSortByEntity decides the key of each pair. When the tab is sorted by entity, each
			// pair is keyed by template; otherwise it is keyed by entity.
			if (postman.isSortByEntity()) {
				postman.addPair(dyn.get("template"), dyn.get("id"));
			} else {
				postman.addPair(dyn.get("entity"), dyn.get("id"));
			}
			postman.addReportListId(dyn.getLong("id"));
		}
		IFormView mainPageView = this.getView().getMainView();
		IFormView parentView = this.getView().getParentView();
		if (postman != null) {
			// 先找到同组织同模版的其他Tab
			String menuPageID = getMenuPageId(postman);
			// A tab with the same page id exists, so it is brought to the front. Each of its
			// plugins that implements IIncreaseReportTab receives the new postman, and
			// sendFormAction pushes the changes of that child view to the client.
			if (mainPageView != null && mainPageView.getView(menuPageID) != null) { // 表明已存在页签
				IFormView childFormView = mainPageView.getView(menuPageID);
				childFormView.activate();
				// 通知该页签需要重新初始化数据
				FormViewPluginProxy pluginProxy = childFormView.getService(FormViewPluginProxy.class);
				// Copies postman into an effectively final local so the lambda below can use it.
				AbstractReportPostman pm = postman;
				pluginProxy.getPlugIns().forEach(e -> {
					if (IIncreaseReportTab.class.isAssignableFrom(e.getClass())) {
						IIncreaseReportTab.class.cast(e).increaseReportTab(pm);
					}
				});
				this.getView().sendFormAction(childFormView);
			} else {
				FormShowParameter formShowParameter = new FormShowParameter();
				formShowParameter.setPageId(menuPageID);
				formShowParameter.setFormId("bcm_invlimsheet");
				// 标签页名称为 XXX : 组织名称,entity or template
				String moduleName =ResManager.loadKDString("权益抵销底稿", "InvelimSheetListPlugin_3", "fi-bcm-formplugin", new Object[0]);
				// Can throw KDBizException when the tab's sort object no longer exists; see
				// getOpenFormCaption.
				String caption = getOpenFormCaption(postman);
				formShowParameter.setCaption(moduleName + " : " + caption);
				formShowParameter.setCustomParam("reportpostman", ObjectSerialUtil.toByteSerialized(postman));
				formShowParameter.setCustomParam("listPageID", this.getView().getPageId());
				// Year, period and scenario ids and numbers come from the list's current fields,
				// not from the paper records.
				formShowParameter.setCustomParam("yearId", ((DynamicObject) this.getModel().getValue(STR_YEAR)).getLong("id"));
				formShowParameter.setCustomParam("periodId", ((DynamicObject) this.getModel().getValue(STR_PERIOD)).getLong("id"));
				formShowParameter.setCustomParam("yearNum", ((DynamicObject) this.getModel().getValue(STR_YEAR)).get(NUMBER));
				formShowParameter.setCustomParam("periodNum", ((DynamicObject) this.getModel().getValue(STR_PERIOD)).get(NUMBER));
				formShowParameter.setCustomParam("scenarioId", ((DynamicObject) this.getModel().getValue(STR_SCENE)).getLong("id"));
				DynamicObject[] templateArray = templates.toArray(new DynamicObject[0]);
				// All records in the group share one entity, because sortTemplates keys them by
				// entity, so the first record supplies the entity number and name.
				formShowParameter.setCustomParam("entityNumber", templateArray[0].getString("entity.number"));
				formShowParameter.setCustomParam("entityName", templateArray[0].getString("entity.name"));
				formShowParameter.setCustomParam("selectOrgId", this.getPageCache().get(ENTITYSELECTED_NODE_ID));
				formShowParameter.setCustomParam("pageId", this.getView().getPageId());
				// Without a parent view, the tab is opened from this list view. Otherwise it is
				// opened under the parent page, and sendFormAction(parentView) sends the parent's
				// pending show-form command to the client.
				if (parentView == null) {
					XkMergeUtils.setNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), formShowParameter);
					this.getView().showForm(formShowParameter);
				} else {
					formShowParameter.setParentPageId(parentView.getPageId());
					formShowParameter.setParentFormId(parentView.getEntityId());
					XkMergeUtils.setNewTabPage(this.getView().getFormShowParameter().getAppId(), parentView, formShowParameter);
					parentView.showForm(formShowParameter);
					this.getView().sendFormAction(parentView);
				}
			}
		}
	}

	/**
	 * Looks up the name of the tab's sort object, either entity or template, by the postman's
	 * sort-view primary key. When the record is gone, it throws KDBizException whose message lists
	 * the names of the selected papers, which stops the tab from opening.
	 */
	private String getOpenFormCaption(AbstractReportPostman pm) {
		DynamicObject entity = QueryServiceHelper.queryOne(pm.getTabSort().getEntityNumber(), "name,id,number", new QFilter[]{new QFilter("id", "=", pm.getSortViewPK())});
		return Optional.ofNullable(entity)
				.map(e -> e.getString("name"))
				.orElseThrow(() -> {
					List<Long> reportListIds = pm.getReportListId();
					BillList billList = (BillList) this.getView().getControl(BILLLISTAP);
					List<String> sheetName = QueryServiceHelper.query(billList.getBillFormId(), "name",
									new QFBuilder("id", "in", reportListIds).toArray())
							.stream().map(dy -> dy.getString("name")).collect(Collectors.toList());
					String msg = ResManager.loadKDString("%1$s对应合并节点已被删除。", "InvelimSheetListPlugin_32", "fi-bcm-formplugin", new Object[0]);
					return new KDBizException(String.format(msg, String.join(",", sheetName)));
				});
	}

	/**
	 * Page id = prefix + entity or template pk + this list's page id + the dimension suffix. For
	 * example, entity 100 with members SC, FY, P and CUR gives "Prefix_Ent_100" + pageId +
	 * "SC-FY-P-CUR", so reopening the same entity for the same dimensions from the same list
	 * reuses the tab.
	 */
	private String getMenuPageId(AbstractReportPostman pm) {
		return getMenuPagePrefix() + (pm.isSortByEntity() ? pm.getEntityPK(null) : pm.getTemplatePK(null)) + this.getView().getPageId() + isolationByPageFilterInfo(pm);
	}

	private String isolationByPageFilterInfo(AbstractReportPostman pm) {
		String modelNum = ((DynamicObject) this.getModel().getValue("model")).getString("number");
		// The scenario, year, period and currency member numbers are read from the postman's
		// primary keys within the current model, so a change to any of them yields a different
		// tab.
		List<String> otherDim = Lists.newArrayList(MemberReader.findScenaMemberById(modelNum, (Long) pm.getScenarioPK()).getNumber(), MemberReader.findFyMemberById(modelNum, (Long) pm.getYearPK()).getNumber(), MemberReader.findPeriodMemberById(modelNum, (Long) pm.getPeriodPK()).getNumber(), MemberReader.findCurrencyMemberById(modelNum, (Long) pm.getCurrencyPK()).getNumber());
		return Joiner.on('-').join(otherDim);
	}

	private String getMenuPagePrefix() {
		return PREFIX_ENT;
	}

	/**
	 * Groups records by entity id in ascending order. Within an entity, records are ordered by
	 * their template value compared as strings, so "10" sorts before "9". Records whose template
	 * is 0 are left out, and if none remain a tip is shown and null is returned.
	 */
	private TreeMultimap<Long, DynamicObject> sortTemplates(List<DynamicObject> templates) {
		if (templates.isEmpty()) {
			return null;
		}
		Comparator<DynamicObject> cp = Comparator.comparing(d -> d.getString("template"));
		// A TreeMultimap keeps a set of values per key, so two records of one entity whose
		// template strings compare equal count as one value.
		TreeMultimap<Long, DynamicObject> multiMap = TreeMultimap.create(Ordering.natural(), cp);
		templates.forEach(e -> {
			if (e.getLong("template") != 0)
				multiMap.put(e.getLong("entity"), e);
		});
		if (multiMap.size() == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("该底稿模板已删除，请重新生成底稿后重试。", "InvelimSheetListPlugin_5", "fi-bcm-formplugin", new Object[0]));
			return null;
		}
		return multiMap;
	}

	/**
	 * Checks permission on the selected org first. It then caches the primary keys of the selected
	 * rows under "PKS" before dispatching, because generateEntry and the delete confirmation read
	 * the keys from the cache and not from the list.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		//对应按钮校验 树上是否有权限
		if(!this.checkSelectNode(itemKey)){
			return;
		}
		BillList billList = (BillList) this.getView().getControl(BILLLISTAP);
		ListSelectedRowCollection coll = billList.getSelectedRows();
		Object[] pks = new Object[coll.size()];
		for (int i = 0; i < coll.size(); i++) {
			ListSelectedRow row = coll.get(i);
			pks[i] = row.getPrimaryKeyValue();
		}
		this.getPageCache().put("PKS", ObjectSerialUtil.toByteSerialized(pks));
		// Refresh rebuilds the tree before reloading the list, in that order, so the list uses the
		// newly focused org.
		if (BTN_REFRESH.equals(itemKey)) {
			refreshTree(null);
			refreshBillList();
		}else if(BTN_RECALCULATEPAPER.equals(itemKey)) {
			this.recalculatepaper();
		} else if(BTN_REEXCUTERULE.equals(itemKey)) {
			this.reExcuteRule();
		} else if (BTN_GENERATE.equals(itemKey)) {
			// Generating entries needs at least one selected paper. The org and dimensions are
			// checked inside generate.
			if (pks.length == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择底稿记录。", "InvelimSheetListPlugin_6", "fi-bcm-formplugin", new Object[0]));
			} else {
				generate();
			}
		} else if (BTN_GENERATEPAPER.equals(itemKey)) {
			// Generating papers is refused only for a non-leaf period. An empty period passes here
			// and is caught later by checkParam.
			DynamicObject periodDyn = (DynamicObject) getModel().getValue(STR_PERIOD);
			if (Objects.nonNull(periodDyn) && !periodDyn.getBoolean("isleaf")) {
				this.getView().showErrorNotification(ResManager.loadKDString("请选择明细期间。", "InvelimSheetListPlugin_7", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			Map<String, Object> paramMap = new HashMap<>();
			paramMap.put(STR_MODEL, this.getModelId());
			String title = ResManager.loadKDString("生成权益抵销底稿", "InvelimSheetListPlugin_8", "fi-bcm-formplugin", new Object[0]);
			// Opens the bcm_generatesheetset dialog with the model id. Its return data comes back
			// under GENERATE_PAPER and is passed to generatePaper.
			FormShowUtil.openDynamicPage(this.getView(), title,"bcm_generatesheetset",paramMap,new CloseCallBack(this, GENERATE_PAPER));
		} else if (BTN_DELETE.equals(itemKey)) {
			if (pks.length == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择底稿记录。", "InvelimSheetListPlugin_6", "fi-bcm-formplugin", new Object[0]));
			} else {
				// Deletion runs only after the user answers Yes, in confirmCallBack under the
				// DELETE_CONFIRM id.
				this.getView().showConfirm(ResManager.loadKDString("底稿含对应分录及共享至其他底稿的拓展维数据，是否确认删除？", "InvelimSheetListPlugin_10", "fi-bcm-formplugin", new Object[0]),
						MessageBoxOptions.YesNo, new ConfirmCallBackListener(DELETE_CONFIRM, this));
			}
		} else if (BTN_COPY_FROM.equals(itemKey)) {
			showCopyFrom();
		} else if (BTN_LOG.equals(itemKey)) {
			openLog();
		}
	}

	/**
	 * @Description 重新取数
	 */
	public void recalculatepaper() {
		// Starts a background recalculation of the selected papers. The ids are collected into a
		// Set<Long>, so duplicates collapse. The FixedItem holds model, scenario, year and period
		// plus the single selected org. The excuteCalculate flag marks this as a recalculation,
		// and the result comes back as "paperCalculateBack".
		BillList billList = (BillList) this.getView().getControl(BILLLISTAP);
		Set<Long> pkSet = billList.getSelectedRows().stream()
				.map(p -> IDUtils.toLong2(p.getPrimaryKeyValue()))
				.collect(Collectors.toSet());
		if (CollectionUtil.isEmpty(pkSet)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择底稿记录。", "InvelimSheetListPlugin_6", "fi-bcm-formplugin", new Object[0]));
			return;
		}

		long modelId = this.getModelId();
		DynamicObject sceneDy = (DynamicObject) getModel().getValue(STR_SCENE);
		DynamicObject yearDy = (DynamicObject) getModel().getValue(STR_YEAR);
		DynamicObject periodDy = (DynamicObject) getModel().getValue(STR_PERIOD);
		IDNumberTreeNode selectedOrgNode = getSelectedEntity();
		// The missing-org tip has to come before checkParam, which reads the node's number and
		// throws for the root node.
		if (selectedOrgNode == IDNumberTreeNode.NotFoundTreeNode) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择具体组织", "InvelimSheetListPlugin_21", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		this.checkParam(sceneDy, yearDy, periodDy, selectedOrgNode);
		FixedItem fixedItem = FixedItem.newOne(SimpleItem.newOne(modelId, ""),
				SimpleItem.newOne(sceneDy.getLong("id"), ""),
				SimpleItem.newOne(yearDy.getLong("id"), ""),
				SimpleItem.newOne(periodDy.getLong("id"), "")
		);
		fixedItem.setOrg(SimpleItem.newOne(selectedOrgNode.getId(), ""));
		InvTaskJobService jobService = new InvTaskJobService(this, InvElimPaperCalculateJobHandler.class,
				ResManager.loadKDString("执行取数", "InvelimSheetListPlugin_49", "fi-bcm-formplugin", new Object[0]));
		HashMap<String, Object> params = Maps.newHashMap();
		params.put("paperGenerateParam", ObjectSerialUtil.toByteSerialized(fixedItem));
		params.put("sheetList", ObjectSerialUtil.toByteSerialized(pkSet));
		params.put("excuteCalculate", true);
		jobService.createTask(params, "paperCalculateBack");
	}

	/**
	 * @Description 重新执行规则
	 */
	public void reExcuteRule() {
		// Same flow and same job handler as recalculatepaper. The only differences are the task
		// title and the excuteRule flag in place of excuteCalculate, so doPaperCalculateBack
		// handles both results.
		BillList billList = (BillList) this.getView().getControl(BILLLISTAP);
		Set<Long> pkSet = billList.getSelectedRows().stream()
				.map(p -> IDUtils.toLong2(p.getPrimaryKeyValue()))
				.collect(Collectors.toSet());
		if (CollectionUtil.isEmpty(pkSet)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择底稿记录。", "InvelimSheetListPlugin_6", "fi-bcm-formplugin", new Object[0]));
			return;
		}

		long modelId = this.getModelId();
		DynamicObject sceneDy = (DynamicObject) getModel().getValue(STR_SCENE);
		DynamicObject yearDy = (DynamicObject) getModel().getValue(STR_YEAR);
		DynamicObject periodDy = (DynamicObject) getModel().getValue(STR_PERIOD);
		IDNumberTreeNode selectedOrgNode = getSelectedEntity();
		if (selectedOrgNode == IDNumberTreeNode.NotFoundTreeNode) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择具体组织", "InvelimSheetListPlugin_21", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		this.checkParam(sceneDy, yearDy, periodDy, selectedOrgNode);
		FixedItem fixedItem = FixedItem.newOne(SimpleItem.newOne(modelId, ""),
				SimpleItem.newOne(sceneDy.getLong("id"), ""),
				SimpleItem.newOne(yearDy.getLong("id"), ""),
				SimpleItem.newOne(periodDy.getLong("id"), "")
		);
		fixedItem.setOrg(SimpleItem.newOne(selectedOrgNode.getId(), ""));
		InvTaskJobService jobService = new InvTaskJobService(this, InvElimPaperCalculateJobHandler.class,
				ResManager.loadKDString("执行规则", "InvelimSheetListPlugin_52", "fi-bcm-formplugin", new Object[0]));
		HashMap<String, Object> params = Maps.newHashMap();
		params.put("paperGenerateParam", ObjectSerialUtil.toByteSerialized(fixedItem));
		params.put("sheetList", ObjectSerialUtil.toByteSerialized(pkSet));
		params.put("excuteRule", true);
		jobService.createTask(params, "paperCalculateBack");
	}

	/**@Description 校验一层按钮所对应的树上的权限
	 */
	private boolean checkSelectNode(String itemKey) {
		// Refresh, generate-paper and exit skip the check. Any other button is blocked only when
		// an org is selected and the user lacks permission on it. With no org selected the check
		// passes, and each action shows its own missing-org tip.
		if(Sets.newHashSet(BTN_REFRESH, BTN_GENERATEPAPER, BTN_EXIT).contains(itemKey)){
			return true;
		}
		IDNumberTreeNode orgNode = getSelectedEntity();
		Long selectNode = orgNode.getId();
		if(orgNode != IDNumberTreeNode.NotFoundTreeNode && this.checkOrgMemberIsNoPerm(String.valueOf(selectNode))){
			this.getView().showTipNotification(
					ResManager.loadKDString("您没有当前组织成员的操作权限。", "InvelimSheetListPlugin_36", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		return true;
	}
	/**
	 * Starts the paper-generation task for the selected org, or for that org and all its
	 * descendants when calcRange matches CURRENT_ORG_AND_SUB. isInvestWay is sent under the key
	 * isGenerateEmptySheet, and templateSet limits the templates, staying empty in the invest way.
	 * checkParam runs outside the try block, so its validation errors are not turned into the
	 * notification below.
	 */
	private void generatePaper(int calcRange, boolean isInvestWay, Set<String> templateSet) {
		IDNumberTreeNode selectedOrgNode = getSelectedEntity();
		if (selectedOrgNode == IDNumberTreeNode.NotFoundTreeNode) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择“组织”。", "InvelimSheetListPlugin_11", "fi-bcm-formplugin", new Object[0]));
		} else {
			long modelId = this.getModelId();
			DynamicObject sceneDy = (DynamicObject) getModel().getValue(STR_SCENE);
			DynamicObject yearDy = (DynamicObject) getModel().getValue(STR_YEAR);
			DynamicObject periodDy = (DynamicObject) getModel().getValue(STR_PERIOD);
			this.checkParam(sceneDy, yearDy, periodDy, selectedOrgNode);
			long sceneId = sceneDy.getLong("id");
			long yearId = yearDy.getLong("id");
			long periodId = periodDy.getLong("id");
			try {
				Long selectedNodeId = selectedOrgNode.getId();
				// The descendant list comes from the tree model cached by initTree, so it holds
				// only orgs present in the tree as last built.
				TreeModel<?> treeModel = TreeModel.toTreeModel(getPageCache(), CACHE_TREEORG);
				List<Long> orgNodes = new ArrayList<>(16);
				orgNodes.add(LongUtil.toLong(selectedNodeId));
				// For example, with org 10 selected and children 11 and 12 in the cached tree, the
				// org list becomes [10, 11, 12]. Children with empty ids are skipped.
				if (calcRange == InvSheetConstant.GenerateRangEnum.CURRENT_ORG_AND_SUB.getCode()) {
					//生成当前组织+下级组织的范围，则需返回树模型的所有子节点
					orgNodes.addAll(treeModel.seekAllChildren(String.valueOf(selectedNodeId), p ->
							StringUtils.isNotEmpty(p.getId()))
							.stream().map(t -> LongUtil.toLong(t.getId())).collect(Collectors.toSet()));
				}
				FixedItem fixedItem = FixedItem.newOne(SimpleItem.newOne(modelId, ""),
						SimpleItem.newOne(sceneId, ""),
						SimpleItem.newOne(yearId, ""),
						SimpleItem.newOne(periodId, "")
				);
				// distinct() drops repeats while keeping order, so the selected org stays first.
				fixedItem.setOrgList(orgNodes.stream()
						.distinct()
						.map(id -> SimpleItem.newOne(id, "")).collect(Collectors.toList()));
				InvTaskJobService jobService = new InvTaskJobService(this, InvPaperGenerateJobHandler.class,
						ResManager.loadKDString("生成底稿", "InvelimSheetListPlugin_12", "fi-bcm-formplugin", new Object[0]));
				HashMap<String, Object> params = Maps.newHashMap();
				params.put("paperGenerateParam", ObjectSerialUtil.toByteSerialized(fixedItem));
				params.put("isGenerateEmptySheet", ObjectSerialUtil.toByteSerialized(isInvestWay));
				params.put("templates", ObjectSerialUtil.toByteSerialized(templateSet));
				jobService.createTask(params, "generatePaperBack");
			} catch (Exception e) {
				log.error(e);
				this.getView().showErrorNotification(e.getMessage());
			}
		}
	}
	/**
	 * Sets up the copy-from page: the toolbar is hidden, the model is locked, and model, year,
	 * scenario, period and scheme are filled from the show parameters. Year and period are then
	 * moved back one period, and the passed org is preselected in the tree caches.
	 */
	private void initCopyFromPage() {
		this.getView().setVisible(false,new String[]{"toolbarap"});
		this.getView().setEnable(false, new String[]{STR_MODEL});
		FormShowParameter parameter = this.getView().getFormShowParameter();
		getModel().setValue(STR_MODEL, parameter.getCustomParam("KEY_MODEL_ID"));
		getModel().setValue(STR_YEAR, parameter.getCustomParam("bcm_fymembertree"));
		getModel().setValue(STR_SCENE, parameter.getCustomParam("bcm_scenemember"));
		getModel().setValue(STR_PERIOD, parameter.getCustomParam("bcm_periodmembertree"));
		getModel().setValue(CTL_CSLSCHEME, parameter.getCustomParam(CTL_CSLSCHEME));
		//先获取上一期
		String[] lastPeriod = PeriodUtils.getLastPeriodIncludeYear(((DynamicObject) getModel().getValue(STR_MODEL)).getString(NUMBER),
				((DynamicObject) getModel().getValue(STR_YEAR)).getString(NUMBER),((DynamicObject) getModel().getValue(STR_PERIOD)).getString(NUMBER), true);
		// A null year from getLastPeriodIncludeYear means no previous period was found, so the
		// passed year and period are kept.
		if(lastPeriod[0] != null) {
			//上期
			if("M_M13".equals(((DynamicObject) getModel().getValue(STR_PERIOD)).getString(NUMBER))) {
				// When the current period is M_M13, the previous period is forced to M_M12 instead
				// of the one that getLastPeriodIncludeYear returned.
				lastPeriod[1] = "M_M12";
			}
			String modelNumber = MemberReader.findModelNumberById(this.getModelId());
			IDNumberTreeNode fyMember = MemberReader.findFyMemberByNum(modelNumber, lastPeriod[0]);
			IDNumberTreeNode periodMember = MemberReader.findPeriodMemberByNum(modelNumber, lastPeriod[1]);
			getModel().setValue(STR_YEAR, fyMember.getId());
			getModel().setValue(STR_PERIOD, periodMember.getId());
		}
		String selectNode;
		// The passed org is preselected unless it is missing or "-1". In that case findCacheNode
		// falls back to the user's saved org.
		if ((selectNode = (String) getFormCustomParam("bcm_entitymembertree")) != null && !NON_SELECT_NODE.equals(selectNode)) {
			this.getPageCache().put(ENTITYSELECTED_NODE_ID, selectNode);
			List<String> selectNodes = new ArrayList<>(10);
			selectNodes.add(selectNode);
			this.getPageCache().put(SELECTORGS, ObjectSerialUtil.toByteSerialized(selectNodes));
		}
	}
	/**
	 * Opens the copy-from dialog modally for the current model, scenario, year, period, scheme and
	 * org. Its result returns under the "bcm_invlimsheetcopyfrom" callback id.
	 */
	private void showCopyFrom() {
		FormShowParameter parameter = new FormShowParameter();
		IDataModel dataModel = getModel();
		DynamicObject yearDyn = (DynamicObject) dataModel.getValue(STR_YEAR);
		DynamicObject modelDyn = (DynamicObject) dataModel.getValue(STR_MODEL);
		DynamicObject periodDyn = (DynamicObject) dataModel.getValue(STR_PERIOD);
		DynamicObject cslSchemeDyn = (DynamicObject) dataModel.getValue(CTL_CSLSCHEME);
		DynamicObject scenarioDyn = (DynamicObject) dataModel.getValue(STR_SCENE);
		// All five fields are required and the period must be a leaf.
		// InvestServiceHelper.checkOrgAccessible then runs for the current org before anything is
		// opened.
		if (yearDyn == null || modelDyn == null || periodDyn == null || cslSchemeDyn == null || scenarioDyn == null) {
			this.getView().showErrorNotification(ResManager.loadKDString("请选择体系、视图、情景、财年、期间。", "InvelimSheetListPlugin_42", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		if (!periodDyn.getBoolean("isleaf")) {
			this.getView().showErrorNotification(ResManager.loadKDString("请选择明细期间。", "InvelimSheetListPlugin_7", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		//权限操作校验
		InvestServiceHelper.checkOrgAccessible(getModelId(), scenarioDyn.getLong("id"), yearDyn.getLong("id"), periodDyn.getLong("id"),
				LongUtil.toLong(this.getPageCache().get(ENTITYSELECTED_NODE_ID)));
		parameter.setCustomParam("KEY_MODEL_ID", modelDyn.getString("id"));
		parameter.setCustomParam("bcm_fymembertree", yearDyn.getLong("id"));
		parameter.setCustomParam("bcm_scenemember", scenarioDyn.getLong("id"));
		parameter.setCustomParam("bcm_periodmembertree", periodDyn.getLong("id"));
		parameter.setCustomParam(COPYFROM, true);
		// Sends the current org id as bcm_entitymembertree, which initCopyFromPage reads back when
		// it preselects the tree node.
		parameter.setCustomParam("bcm_entitymembertree", this.getPageCache().get(ENTITYSELECTED_NODE_ID));
		parameter.setCustomParam(CTL_CSLSCHEME, cslSchemeDyn.getPkValue());
		parameter.setCloseCallBack(new CloseCallBack(this, "bcm_invlimsheetcopyfrom"));
		parameter.setFormId("bcm_invlimsheetcopyfrom");
		String str = ResManager.loadKDString("复制其他期间底稿到", "InvelimSheetListPlugin_14", "fi-bcm-formplugin", new Object[0]);
		// The caption is the localized prefix followed by the year name and period name, for
		// example "<prefix> FYName PeriodName".
		parameter.setCaption(String.format("%s %s%s", str, yearDyn.getString("name"), periodDyn.getString("name")));
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(parameter);
	}

	/**
	 * Routes the results of dialogs and background tasks by action id: copy-from, the
	 * generate-paper dialog, the recalculate/rule task, the paper-generation task, and the
	 * entry-generation task. The two generation branches request a list refresh even when the task
	 * returned nothing.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		if ("bcm_invlimsheetcopyfrom".equals(closedCallBackEvent.getActionId())) {
			Object returnDataObj = closedCallBackEvent.getReturnData();
			if (Objects.isNull(returnDataObj)) {
				return;
			}
			refreshBillList();
			// Copy-from returns a Pair whose first part is the success text and second part the
			// failure text. An empty part shows no notification.
			Pair<String, String> returnData = (Pair<String, String>) returnDataObj;
			String success = returnData.p1;
			if (!success.isEmpty()) {
				this.getView().showSuccessNotification(success);
			}
			String fail = returnData.p2;
			if (!fail.isEmpty()) {
				this.getView().showTipNotification(fail);
			}
		}else if(GENERATE_PAPER.equals(closedCallBackEvent.getActionId())){
			Map<?, ?> returnDataObj = (Map<?, ?>)closedCallBackEvent.getReturnData();
			if (Objects.isNull(returnDataObj)) {
				return;
			}
			// orgrangeradio holds a numeric range code that generatePaper compares with
			// GenerateRangEnum, so it must parse as an int.
			String orgRange = (String)returnDataObj.get("orgrangeradio");
			String generateType = (String)returnDataObj.get("generateradio");//生成类型
			List<?> templateList = (List<?>)returnDataObj.get("invsheettemplate");//底稿模板条件
			Set<String> templateSet = new HashSet<>(16);
			//生成类型
			boolean isInvestWay = InvSheetConstant.GenerateTypeEnum.INVEST_WAY.getCode().equals(generateType);
			// Only the non-invest way limits generation to chosen templates. Each entry of the
			// multi-select list is a row whose fbasedataid holds the template, and its number is
			// collected.
			if (!isInvestWay) {
				//非权益方式下按所选底稿模板生成
				templateSet = templateList.stream().map(DynamicObject.class::cast)
						.map(tpl -> tpl.getDynamicObject("fbasedataid").getString(NUMBER)).collect(Collectors.toSet());
			}
			this.generatePaper(Integer.parseInt(orgRange), isInvestWay, templateSet);
		} else if ("paperCalculateBack".equals(closedCallBackEvent.getActionId())) {// 重新取數/規則
			doPaperCalculateBack(closedCallBackEvent);
		} else  if ("generatePaperBack".equals(closedCallBackEvent.getActionId())) {
			Object returnData =  closedCallBackEvent.getReturnData();
			if (returnData != null) {
				// The task result is JSON text under "taskinfo". data.success is the overall flag,
				// and data.message maps org ids to per-org result text.
				String taskInfoJson = (String) ((Map<?, ?>)returnData).get("taskinfo");
				JSONObject taskInfo = JSONObjectUtil.parseObjectOrder(taskInfoJson);
				JSONObject data = taskInfo.getJSONObject("data");
				boolean success = data.getBoolean("success");
				JSONObject msgJson = data.getJSONObject("message");

				String title = ResManager.loadKDString("存在部分组织执行失败，请查看具体详情。", "InvelimSheetListPlugin_15", "fi-bcm-formplugin", new Object[0]);
				if(success){
					title = ResManager.loadKDString("全部执行成功。", "InvelimSheetListPlugin_16", "fi-bcm-formplugin", new Object[0]);
				}
				TreeModel<?> treeModel = TreeModel.toTreeModel(getPageCache(), CACHE_TREEORG);
				ITreeNode<?> root = treeModel.getRoot();
				// Walks all nodes under the cached tree's root, keeps those whose id is a key of
				// the message, and writes one "number:message" line per org in tree order.
				String id = root.getId();
				//拼接有执行结果的组织的消息
				String msg = treeModel.seekAllChildren(id, node -> {
					return msgJson.containsKey(node.getId());
				}).stream().map(OrgTreeNode.class::cast)
						.map(node -> {
							return node.getNumber() + ":" + msgJson.get(node.getId());
						}).collect(Collectors.joining("\n"));
				// A single successful org gets a short success toast; any other outcome opens a
				// message box listing every org's result.
				if (success && msgJson.size() == 1) {
					getView().showSuccessNotification(msg);
				} else {
					getView().showMessage(title,msg, MessageTypes.Default);
				}
				writeMultiLangLog(new OpNameMultiLangEnumBridge(
						"生成底稿", "InvelimSheetListPlugin_12", "fi-bcm-formplugin", "Generate a manuscript"),
						OPDescMultiLangEnumBridge.genUnTransBridge(msg));
			}
			getView().invokeOperation("refresh");
		} else if ("generateSpreadBack".equals(closedCallBackEvent.getActionId())) {
			Object returnData =  closedCallBackEvent.getReturnData();
			if (returnData != null) {
				String taskInfoJson = (String) ((Map<?, ?>)returnData).get("taskinfo");
				JSONObject taskInfo = JSONObjectUtil.parseObjectOrder(taskInfoJson);
				JSONObject data = taskInfo.getJSONObject("data");
				data.getJSONArray("success");
				// Negative deal counts are clamped, so -1 reports 0 entries and 3 reports 3.
				int dealCount = Math.max(data.getInteger("dealCount"), 0);
				JSONArray msgJson = data.getJSONArray("message");

				String genarate = String.format(ResManager.loadKDString("生成%s个调整抵销分录。", "InvelimSheetListPlugin_45", "fi-bcm-formplugin", new Object[0]), dealCount);
				// An empty message array is replaced by a hint to look in the entry list.
				// Otherwise the messages are shown one per line.
				String msg = msgJson.isEmpty() ? ResManager.loadKDString("请进入调整抵销分录界面查看。", "InvelimSheetListPlugin_44", "fi-bcm-formplugin", new Object[0]) : String.join("\n", msgJson.toArray(new String[0]));
				getView().showMessage(genarate, msg, MessageTypes.Default);
				writeOperationLog(genarate, ResultStatusEnum.SUCCESS.getName());
			}
			getView().invokeOperation("refresh");
		}
	}

	/**
	 * Handles the result of both recalculation and rule re-run. Success means data.error is
	 * missing or empty; then only a success toast is shown. Otherwise data.message is shown in a
	 * message box under a partial-failure title. The message is logged and the list refreshed in
	 * both cases.
	 */
	protected void doPaperCalculateBack(ClosedCallBackEvent closedCallBackEvent) {
		Object returnData =  closedCallBackEvent.getReturnData();
		if (returnData != null) {
			String taskInfoJson = (String) ((Map<?, ?>)returnData).get("taskinfo");
			JSONObject taskInfo = JSONObjectUtil.parseObjectOrder(taskInfoJson);
			JSONObject data = taskInfo.getJSONObject("data");
			JSONObject error = data.getJSONObject("error");
			boolean success = error == null || error.isEmpty();
			String msgJson = data.getString("message");
			String title = ResManager.loadKDString("存在部分底稿执行失败，请查看具体详情。", "InvelimSheetListPlugin_50", "fi-bcm-formplugin", new Object[0]);
			if(success){
				title = ResManager.loadKDString("全部执行成功。", "InvelimSheetListPlugin_16", "fi-bcm-formplugin", new Object[0]);
			}
			if(success){
				getView().showSuccessNotification(title);
			} else {
				getView().showMessage(title,msgJson, MessageTypes.Default);
			}
			writeMultiLangLog(new OpNameMultiLangEnumBridge(
							"底稿执行取数|规则", "InvelimSheetListPlugin_51", "fi-bcm-formplugin", "Generate a manuscript"),
					OPDescMultiLangEnumBridge.genUnTransBridge(msgJson));
		}
		getView().invokeOperation("refresh");
	}

	/**
	 * Returns true only when model parameter CM012 is on and the period-status check for
	 * "datastatus" fails for the selected org, scenario, year and period. Any of those fields
	 * being empty makes the casts here fail.
	 */
	public boolean checkPeriodCanNotSave() {
		long modelId = this.getModelId();
		String orgNumber = this.getSelectedEntity().getNumber();
		long yearId = (Long) ((DynamicObject) getModel().getValue(STR_YEAR)).get("id");
		long periodId = (Long) ((DynamicObject) getModel().getValue(STR_PERIOD)).get("id");
		long scenarioId = (Long) ((DynamicObject) getModel().getValue(STR_SCENE)).get("id");
		return ConfigServiceHelper.getBoolParam(modelId, "CM012") &&
				!PeriodSettingHelper.checkPeriodStatus(modelId, orgNumber, scenarioId, yearId, periodId, "datastatus");
	}

	/**
	 * On a Yes to the delete prompt, checks org access (which may throw before anything is
	 * deleted) and deletes the papers whose keys itemClick cached. It then saves the service log,
	 * reports the counts with any error text, and writes one operation log per selected row. The
	 * tree and list are rebuilt last.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent mbce) {
		super.confirmCallBack(mbce);
		String callBackId = mbce.getCallBackId();
		if ("delete_confirm".equals(callBackId) && MessageBoxResult.Yes.equals(mbce.getResult())) {
			long yearId = ((DynamicObject) getModel().getValue(STR_YEAR)).getLong("id");
			long periodId = ((DynamicObject) getModel().getValue(STR_PERIOD)).getLong("id");
			long scenarioId = ((DynamicObject) getModel().getValue(STR_SCENE)).getLong("id");
			IDNumberTreeNode selectedOrgNode = getSelectedEntity();
			Long orgId = selectedOrgNode.getId();
			InvestServiceHelper.checkOrgAccessible(getModelId(), scenarioId, yearId, periodId, orgId);
			BillList billList = (BillList) this.getView().getControl(BILLLISTAP);
			// Keys come from the cache written when the button was clicked, not from the current
			// selection.
			Object[] pks = (Object[]) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("PKS"));
			InvElimPaperGenerateService invElimPaperGenerateService =
					new InvElimPaperGenerateService(getModelId(), scenarioId, yearId,
							periodId, orgId, InvLimSheetLogConstant.Operation.DELETE_LIST);
			invElimPaperGenerateService.deletePaperNormal(array2Collection(pks));
			invElimPaperGenerateService.saveLog();
			if(CollectionUtil.isEmpty(invElimPaperGenerateService.getErrMsg())) {
				this.getView().showSuccessNotification(String.format(ResManager.loadKDString("成功删除%1$s个调整抵销底稿，%2$s个调整抵销分录。", "InvelimSheetListPlugin_48", "fi-bcm-formplugin", new Object[0]),
						invElimPaperGenerateService.delSheetCount(), invElimPaperGenerateService.delEntryCount()));
			}else {
				this.getView().showSuccessNotification(String.format(ResManager.loadKDString("成功删除%1$s个调整抵销底稿，%2$s个调整抵销分录，%3$s。", "InvelimSheetListPlugin_47", "fi-bcm-formplugin", new Object[0]),
						invElimPaperGenerateService.delSheetCount(), invElimPaperGenerateService.delEntryCount(), invElimPaperGenerateService.getErrMsg()));
			}
			// The selection is read before refreshBillList clears it, so the log lines match the
			// rows that were just deleted.
			for (int i = 0; i < billList.getSelectedRows().size(); i++) {
				ListSelectedRow listSelectedRow = billList.getSelectedRows().get(i);
				writeOperationLog(OpItemEnum.DELETE.getName(), listSelectedRow.getNumber(), listSelectedRow.getName(),
						ResultStatusEnum.SUCCESS.getName());
			}
			//删除结束后
			refreshTree(null);
			refreshBillList();
		}
	}

	/**
	 * Converts the cached keys to a Set<Long>, which removes repeated ids. A null array yields an
	 * empty set.
	 */
	private Collection<Long> array2Collection(Object[] pks) {
		if (pks == null) {
			return Collections.emptySet();
		}
		Set<Long> result = new HashSet<>(pks.length);
		for (Object pk : pks) {
			result.add(LongUtil.toLong(pk));
		}
		return result;
	}

	/**
	 * Each row click overwrites the cached keys with the rows now selected.
	 */
	@Override
	public void listRowClick(ListRowClickEvent evt) {
		super.listRowClick(evt);
		Object[] pks = evt.getListSelectedRowCollection().getPrimaryKeyValues();
		this.getPageCache().put("PKS", ObjectSerialUtil.toByteSerialized(pks));
	}

	/**
	 * Called only after itemClick confirmed at least one selected row. It resolves the dimension
	 * ids and the org, then hands them to generateEntry.
	 */
	void generate() {
		long modelId = this.getModelId();
		DynamicObject sceneDy = (DynamicObject) getModel().getValue(STR_SCENE);
		DynamicObject yearDy = (DynamicObject) getModel().getValue(STR_YEAR);
		DynamicObject periodDy = (DynamicObject) getModel().getValue(STR_PERIOD);
		IDNumberTreeNode selectedOrgNode = getSelectedEntity();
		if (selectedOrgNode == IDNumberTreeNode.NotFoundTreeNode) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择具体组织", "InvelimSheetListPlugin_21", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		this.checkParam(sceneDy, yearDy, periodDy, selectedOrgNode);
		Long sceneId = sceneDy.getLong("id");
		Long yearId = yearDy.getLong("id");
		Long periodId = periodDy.getLong("id");
		Long orgId = selectedOrgNode.getId();
		generateEntry(modelId, sceneId, yearId, periodId, orgId);
	}

	/**
	 * Throws KDBizException for a missing scenario, year or period, or when the org node is the
	 * dimension root numbered "Entity".
	 */
	void checkParam(DynamicObject sceneDy, DynamicObject yearDy, DynamicObject periodDy,
			IDNumberTreeNode orgNode) {
		if (sceneDy == null) {
			throw new KDBizException(ResManager.loadKDString("情景不可为空", "InvelimSheetListPlugin_24", "fi-bcm-formplugin", new Object[0]));
		}
		if (yearDy == null) {
			throw new KDBizException(ResManager.loadKDString("财年不可为空", "InvelimSheetListPlugin_25", "fi-bcm-formplugin", new Object[0]));
		}
		if (periodDy == null) {
			throw new KDBizException(ResManager.loadKDString("期间不可为空", "InvelimSheetListPlugin_26", "fi-bcm-formplugin", new Object[0]));
		}
		if ("Entity".equals(orgNode.getNumber())) {
			throw new KDBizException(ResManager.loadKDString("请选择具体组织", "InvelimSheetListPlugin_21", "fi-bcm-formplugin", new Object[0]));
		}
	}

	/**
	 * Re-reads id, template id, template number and data for each cached paper key, and sends
	 * those rows together with the dimension FixedItem to the entry-generation job. Its result
	 * returns as "generateSpreadBack".
	 */
	private void generateEntry(Long modelId, Long sceneId, Long yearId, Long periodId, Long orgId) {
		BillList billList = (BillList) this.getView().getControl(BILLLISTAP);
		Object[] pks = (Object[]) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("PKS"));
		List<DynamicObject> sheetList = new ArrayList<>(pks.length);
		sheetList.addAll(QueryServiceHelper.query(billList.getEntityType().getName(),
				"id,template.id,template.number,data", new QFBuilder("id", "in", pks).toArray()));
		FixedItem fixedItem = FixedItem.newOne(SimpleItem.newOne(modelId, ""),
				SimpleItem.newOne(sceneId, ""),
				SimpleItem.newOne(yearId, ""),
				SimpleItem.newOne(periodId, "")
				);
		fixedItem.setOrg(SimpleItem.newOne(orgId, ""));
		InvTaskJobService jobService = new InvTaskJobService(this, InvElimSpreadGenerateJobHandler.class,
				ResManager.loadKDString("生成分录", "InvelimSheetListPlugin_27", "fi-bcm-formplugin", new Object[0]));
		HashMap<String, Object> params = Maps.newHashMap();
		params.put("spreadGenerateParam", ObjectSerialUtil.toByteSerialized(fixedItem));
		params.put("sheetList", ObjectSerialUtil.toByteSerialized(sheetList));
		jobService.createTask(params, "generateSpreadBack");
	}

	/**
	 * A missing model is passed as 0 to the static lookup.
	 */
	private IDNumberTreeNode getSelectedEntity() {
		DynamicObject modelDy = (DynamicObject) this.getModel().getValue(STR_MODEL);
		long modelId = modelDy == null ? 0 : modelDy.getLong("id");
		return getSelectedEntity(getView(), modelId);
	}


	/**
	 * 优先取树的焦点节点，否则取缓存中的选中组织
	 */
	public static IDNumberTreeNode getSelectedEntity(IFormView view, long modelId) {
		// The cache key acts as a gate: while ENTITYSELECTED_NODE_ID is absent the result is
		// NotFoundTreeNode, even if the tree has a focused node.
		TreeView tree = view.getControl(TREEVIEW_ENTITY);
		Map<String, Object> node = tree.getTreeState().getFocusNode();
		if (view.getPageCache().get(ENTITYSELECTED_NODE_ID) != null) {
			// The focused node's id wins over the cached id. The chosen id is resolved to a member
			// of the model looked up by number.
			Object orgId = node != null ? node.get("id") : view.getPageCache().get(ENTITYSELECTED_NODE_ID);
			return MemberReader.findEntityMemberById(MemberReader.findModelNumberById(modelId),
					ConvertUtil.convertObjToLong(orgId));
		}
		return IDNumberTreeNode.NotFoundTreeNode;
	}

	/**
	 * Records the clicked node as the current org and refreshes the list. For example, a list [A,
	 * B, C] becomes [A, C, B] when B is clicked, because the id is removed and then appended. An
	 * empty node id is stored as "-1" and is not saved as the user's entity.
	 */
	@Override
	public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
		String selectedNodeId = (String) treeNodeEvent.getNodeId();
		if (selectedNodeId.isEmpty()) {
			selectedNodeId = NON_SELECT_NODE;
		} else {
			UserSelectServiceHelper.setEntity(getUserId(), this.getModelId(), selectedNodeId);
		}
		List<String> selectNodes = Objects.nonNull(getPageCache().get(SELECTORGS)) ?
				(List<String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(SELECTORGS)) : new ArrayList<>();
		selectNodes.remove(selectedNodeId);
		selectNodes.add(selectedNodeId);
		this.getPageCache().put(SELECTORGS, ObjectSerialUtil.toByteSerialized(selectNodes));
		this.getPageCache().put(ENTITYSELECTED_NODE_ID, selectedNodeId);
		refreshBillList();
	}

	/**
	 * Clears the selection and the cached keys first, so actions after a reload do not use stale
	 * keys. It then applies the filter built from the current org and dimensions.
	 */
	private void refreshBillList() {
		BillList billList = (BillList) this.getView().getControl(BILLLISTAP);
		billList.clearSelection();
		this.getPageCache().remove("PKS");
		FilterParameter filterParameter = new FilterParameter();
		filterParameter.setFilter(getBillFilter());
		billList.setFilterParameter(filterParameter);
		billList.refresh();
	}

	/**
	 * Adds the same filter that refreshBillList sets, so the list's own load and a
	 * filter-parameter refresh select the same rows.
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		QFilter filter = getBillFilter();
		e.getQFilters().add(filter);
	}

	/**
	 * Builds the list filter from the selected org and the dimension fields. A dimension field
	 * left empty is compared with 0. For the AI-flow view, the paper template numbers are limited
	 * to the flow's invsheettmp list.
	 */
	private QFilter getBillFilter() {
		IDNumberTreeNode orgNode = getSelectedEntity();
		// The filter by fields is built only when an org is selected and the user has permission
		// on it; otherwise the list gets the always-false filter.
		Long selectNode = orgNode.getId();
		//有当前组织成员权限时才按条件过滤
		if (orgNode != IDNumberTreeNode.NotFoundTreeNode && !this.checkOrgMemberIsNoPerm(String.valueOf(selectNode))) {
			DynamicObject modelDy = (DynamicObject) this.getModel().getValue(STR_MODEL);
			DynamicObject sceneDy = (DynamicObject) getModel().getValue(STR_SCENE);
			DynamicObject yearDy = (DynamicObject) getModel().getValue(STR_YEAR);
			DynamicObject periodDy = (DynamicObject) getModel().getValue(STR_PERIOD);
			long modelId = modelDy == null ? 0L : modelDy.getLong("id");
			QFilter filter = new QFilter("model", "=", modelId);
			filter.and("scenario", "=", sceneDy == null ? 0L : sceneDy.getLong("id"));
			filter.and("year", "=", yearDy == null ? 0L : yearDy.getLong("id"));
			// A non-leaf period matches its descendants by long number. For example, a long number
			// "A!B" becomes the pattern "A!B!%", which matches "A!B!C" but not "A!B" itself.
			if (periodDy != null && !periodDy.getBoolean("isleaf")) {
				filter.and("period.longnumber", "like", periodDy.getString("longnumber") + '!' + "%");
			} else {
				filter.and("period", "=", periodDy == null ? 0L : periodDy.getLong("id"));
			}
			// The org is matched by member number, not by id.
			filter.and("entity.number", "=", orgNode.getNumber());
			//AI小贯
			if(AIFlowActionUtils.isAiFlowActionView(getView())) {
				List<String> invsheettmps = AIFlowActionUtils.getParamNumberList(getView(), "invsheettmp");
				if (invsheettmps != null && !invsheettmps.isEmpty()) {
					filter.and("template.number", "in", invsheettmps);
				}
			}
			return filter;
		}
		return new QFilter("1", "!=", 1); // false
	}

	// 刷新本机构树的集团组织
	private void refreshTree(Long modelId) {
		// With no argument, the model is read from the field. The tree is cleared first, so with
		// no model it stays empty. The org tree is built by the base class for the current
		// showorgtype value and fully expanded; an empty tree only shows a tip and leaves the tree
		// empty.
		if (modelId == null) {
			DynamicObject modelDyn = (DynamicObject) this.getModel().getValue(STR_MODEL);
			if (modelDyn != null) {
				modelId = modelDyn.getLong("id");
			}
		}
		// 重新取下组织
		TreeView treeView = (TreeView) this.getControl(TREEVIEW_ENTITY);
		treeView.deleteAllNodes();
		if (modelId == null) {
			// 无体系，返回本树空白
			return;
		}
		AbstractTreeNode<Object> root = (AbstractTreeNode) initOrgTree(modelId, (String) this.getModel().getValue(SHOWORGTYPE_CACHE), false, false);
		if (root != null && !CollectionUtil.isEmpty(root.getChildren())) {
			TreeBuilder.setOpen(root);
			root.SetIsOpened(true);
			initTree(root);
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("根节点或者没有有权限的组织。", "InvelimSheetListPlugin_29", "fi-bcm-formplugin", new Object[0]));
		}

	}

	/**
	 * Applies a field change, and for every property except showorgtype it ends with a list
	 * refresh, unless the dimension check fails first. A change of model clears the cached org
	 * selection, resets the scheme and rebuilds the tree. A dimension change validates and may
	 * rebuild the tree. A scheme change drops the org selection everywhere and rebuilds the tree.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		HashMap<String, Long> dimensionMap = new HashMap<>();
		List<String> otherDim = Lists.newArrayList(STR_MODEL, STR_SCENE, STR_YEAR, STR_PERIOD);
		String propertyName = e.getProperty().getName();
		if (STR_MODEL.equals(propertyName)) {
			//体系
			DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
			propertyChangedModelUse(new ArrayList<>(dimKeys));
			// The model's org ids mean nothing in a new model, so both selection keys are dropped
			// before the tree is rebuilt.
			this.getPageCache().remove(SELECTORGS);
			this.getPageCache().remove(ENTITYSELECTED_NODE_ID);
			if (newValue != null) {
				initCslschemeValue(newValue.getString("id"), false);
				this.getView().updateView(CTL_CSLSCHEME);
				TreeView tree = (TreeView) this.getControl(TREEVIEW_ENTITY);
				tree.deleteAllNodes();
				refreshTree(newValue.getLong("id"));
			} else {
				dimensionMap = null;
			}
		} else if (dimKeys.contains(propertyName)) {
			DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
			// propertyChangedDimUse is a base-class check; when it returns false the handler
			// stops, so neither the tree nor the list is refreshed.
			Boolean isSureReturn = propertyChangedDimUse(propertyName,newValue,false, true);
			if (Boolean.TRUE.equals(!isSureReturn)){
				// 业务校验不通过
				return;
			}
			if (newValue == null) {
				dimensionMap = null;
			} else {
				otherDim.remove(propertyName);
				dimensionMap = doPrepareDimensionAndMemberId(propertyName, newValue, otherDim);
			}
			// The tree depends on year and period, so it is rebuilt only when one of them changed
			// and model, year and period are all set.
			if((STR_YEAR.equals(propertyName) || STR_PERIOD.equals(propertyName))
					&& this.getModel().getValue(STR_MODEL) != null && this.getModel().getValue(STR_YEAR) != null &&this.getModel().getValue(STR_PERIOD) != null) {
				refreshTree(null);
			}
		} else if (CTL_CSLSCHEME.equals(propertyName)) {
			DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
			if (newValue != null) {
				savetUserSelectWhenOtherChange(CTL_CSLSCHEME, new UserSelectModel());
			}
			// 选抵销方案，树的初始选择节点就要置为方案组织。
			this.getPageCache().remove(SELECTORGS);
			// Clearing the cache keys and the user's saved entity makes the tree rebuild focus its
			// first top-level org.
			this.getPageCache().remove(ENTITYSELECTED_NODE_ID);
			UserSelectServiceHelper.setEntity(getUserId(), this.getModelId(), null);
			refreshTree(null);
			dimensionMap = getF7id();
		}
		// A null or empty dimension map still refreshes the list. The only exception is
		// showorgtype, which stores the chosen view in the page cache and rebuilds the tree
		// instead.
		if (dimensionMap == null || dimensionMap.size() == 0) {
			if ("showorgtype".equals(propertyName)) {
				String showType = (String) this.getModel().getValue(SHOWORGTYPE_CACHE);
				this.getPageCache().put(SHOWORGTYPE_CACHE, showType);
				refreshTree(null);
			} else {
				refreshBillList();
			}
		} else {
			refreshBillList();
		}

	}

	/**
	 * In the entity.name column, each cell shows the focused tree node's text instead of the
	 * stored value. With no focused node, the stored value stays.
	 */
	@Override
	public void packageData(PackageDataEvent e) {
		super.packageData(e);
		if (ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
			String key = ((ColumnDesc) e.getSource()).getKey();
			Map<String, Object> orgNode = ((TreeView) this.getControl(TREEVIEW_ENTITY)).getTreeState().getFocusNode();
			if("entity.name".equals(key) && orgNode != null) {
				e.setFormatValue(orgNode.get("text"));
			}
		}
	}

	/**
	 * Builds f7id and membertree entries for the changed field and for each remaining field. For
	 * example, a change of period adds "periodf7id" and "bcm_periodmembertree", and year uses
	 * "bcm_fymembertree" instead. Model gets only "modelf7id". If any remaining field is empty, an
	 * empty map is returned.
	 */
	private HashMap<String, Long> doPrepareDimensionAndMemberId(String dataChangeDim, DynamicObject newValue,
			List<String> otherDim) {
		long dimId = newValue.getLong("dimension.id");
		HashMap<String, Long> dimensionMap = new HashMap<>();
		dimensionMap.put(dataChangeDim + "f7id", newValue.getLong("id"));
		if (STR_YEAR.equals(dataChangeDim)) {
			dimensionMap.put("bcm_fymembertree", dimId);
		} else {
			dimensionMap.put("bcm_" + dataChangeDim + "membertree", dimId);
		}
		for (String key : otherDim) {
			DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(key);
			if (dynamicObject == null) {
				return new HashMap<>();
			}
			dimensionMap.put(key + "f7id", dynamicObject.getLong("id"));
			if (("year").equals(key)) {
				dimensionMap.put("bcm_fymembertree", dynamicObject.getLong("dimension.id"));
			} else if (!(STR_MODEL).equals(key)) {
				dimensionMap.put("bcm_" + key + "membertree", dynamicObject.getLong("dimension.id"));
			}
		}
		return dimensionMap;
	}

	/**
	 * Returns the model's non-leaf orgs only when model, scenario, year and period are all set;
	 * otherwise it shows a tip and returns null. delOrgMenberPerm trims the result, and the
	 * remaining ids are cached under "delOrgMenberPerm". A null result removes that cache key.
	 */
	private DynamicObjectCollection getTreeListORM(Long modelId) {
		DynamicObjectCollection dynColl = null;
		if (this.f7Complete()) {
			QFBuilder builder = new QFBuilder();
			builder.add("isleaf", "!=", true);
			dynColl = getCustomOrgDynamicObjectCollection(modelId, builder);
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("请完整选择F7过滤条件。", "InvelimSheetListPlugin_31", "fi-bcm-formplugin", new Object[0]));
		}
		if (dynColl != null) {
			// 干系人权限，处理没成员节点
			delOrgMenberPerm(dynColl, modelId);
			if (!dynColl.isEmpty()) {
				List<String> idList = new ArrayList<>(10);
				for (DynamicObject doc : dynColl) {
					idList.add(doc.getString("id"));
				}
				this.getPageCache().put("delOrgMenberPerm", ObjectSerialUtil.toByteSerialized(idList));
			}
		} else {
			this.getPageCache().remove("delOrgMenberPerm");
		}
		return dynColl;
	}

	private boolean f7Complete() {
		return Objects.nonNull(this.getModel().getValue(STR_MODEL)) && Objects.nonNull(this.getModel().getValue(STR_SCENE)) &&
				Objects.nonNull(this.getModel().getValue(STR_YEAR)) && Objects.nonNull(this.getModel().getValue(STR_PERIOD));
	}

	private void initTree(AbstractTreeNode<Object> root) {
		TreeView tree = (TreeView) this.getControl(TREEVIEW_ENTITY);
		// The root is hidden, so the user sees its children as top-level orgs.
		tree.setRootVisible(false);
		if (root != null) {
			TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel<>(root);
			treemodel.buildEntryTree(tree);
			// With no children, nothing is focused and the tree model is not cached, so the old
			// CACHE_TREEORG value stays.
			if (CollectionUtils.isEmpty(root.getChildren())) {
				return;
			}
			// The focused node's id is also written to ENTITYSELECTED_NODE_ID, which makes
			// getSelectedEntity return it from now on.
			TreeNode selectnode = findCacheNode(root);
			tree.focusNode(selectnode);
			this.getPageCache().put(ENTITYSELECTED_NODE_ID, selectnode.getId());
			//已选展开
			expandAllSelected(treemodel, tree);
			// The tree is cached last, after focus and expansion, for the search, generate and
			// callback code that reads it back.
			treemodel.ache2page(getPageCache(), CACHE_TREEORG);
		}
	}

	/**
	 * Picks the node to focus. It starts from the user's saved org; the cached selection list
	 * overrides that with its last entry once "-1" entries are removed; with no list, a new list
	 * is seeded with the saved org. A breadth-first search then finds the node, and if none is
	 * found, or the choice is the root, the root's first child is used with parent id "0".
	 */
	private TreeNode findCacheNode(AbstractTreeNode<Object> root) {
		// 获取用户当前选择组织
		String selectNode;
		DynamicObject modelDy = (DynamicObject) this.getModel().getValue(STR_MODEL);
		long modelId = modelDy == null ? 0L : modelDy.getLong("id");
		selectNode = GuidePageUtils.getUserSelectOrg(getView(), this.getUserId(), modelId, false, false);
		String orgCache = this.getPageCache().get(SELECTORGS);
		if (orgCache != null) {
			List<String> selects = (List<String>) ObjectSerialUtil.deSerializedBytes(orgCache);
			selects.remove(NON_SELECT_NODE);
			selectNode = selects.get(selects.size() - 1);
		} else {
			List<String> selectnodes = new ArrayList<>();
			selectnodes.add(selectNode);
			this.getPageCache().put(SELECTORGS, ObjectSerialUtil.toByteSerialized(selectnodes));
		}
		//根树节点选择
		if (selectNode != null && !selectNode.equals(root.getId())) {
			Queue<ITreeNode<Object>> queue = new LinkedList<>();
			queue.add(root);
			while (!queue.isEmpty()) {
				ITreeNode<Object> node = queue.poll();
				if (node.getId().equals(selectNode)) {
					// The returned TreeNode carries the parent's id, so the tree control can
					// locate the node under that parent when focusing it.
					return new TreeNode(node.getParent().getId(), node.getId(), node.getName());
				}
				List<ITreeNode<Object>> children = node.getChildren();
				if (!children.isEmpty()) {
					queue.addAll(children);
				}
			}
			return new TreeNode("0", root.getChildren().get(0).getId(), root.getChildren().get(0).getName());
		} else {
			return new TreeNode("0", root.getChildren().get(0).getId(), root.getChildren().get(0).getName());
		}
	}

	//展开所有已选列表的树节点
	private void expandAllSelected(TreeModel<AbstractTreeNode<Object>> treemodel, TreeView treeView) {
		// For each selected id found in the tree, other than the root, every ancestor below the
		// root is expanded, from the nearest up. For example, in R > A > B > C, a selected C
		// expands B and then A.
		if (this.getPageCache().get(SELECTORGS) != null) {
			List<String> selects = (List<String>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(SELECTORGS));
			OrgTreeNode root = (OrgTreeNode) treemodel.getRoot();
			for (String nodeId : selects) {
				OrgTreeNode node = (OrgTreeNode) treemodel.searchByNodeId(nodeId);
				if (node == null || node.getId().equals(root.getId())) {
					continue;
				}
				String parentId = node.getParent().getId();
				while (!parentId.equals(root.getId())) {
					treeView.expand(parentId);
					node = (OrgTreeNode) node.getParent();
					parentId = node.getParent().getId();
				}

			}
		}
	}

	/*
	 * 获取已选F7的成员id和维度id
	 */
	private HashMap<String, Long> getF7id() {
		// Returns seven entries (model, scenario, year and period ids plus three dimension ids)
		// only when all four fields are set; otherwise it returns an empty map.
		DynamicObject modelDyn = (DynamicObject) this.getModel().getValue(STR_MODEL);
		DynamicObject scenarioDyn = (DynamicObject) this.getModel().getValue(STR_SCENE);
		DynamicObject fyDyn = (DynamicObject) this.getModel().getValue(STR_YEAR);
		DynamicObject periodDyn = (DynamicObject) this.getModel().getValue(STR_PERIOD);
		HashMap<String, Long> map = new HashMap<>(16);
		if (modelDyn == null || scenarioDyn == null || fyDyn == null || periodDyn == null) {
			return map;
		}
		map.put(MODEL_F7ID, modelDyn.getLong("id"));
		map.put(SCENE_F7ID, scenarioDyn.getLong("id"));
		map.put("bcm_scenemembertree", scenarioDyn.getLong(
				"dimension.id"));
		map.put(YEAR_F7ID, fyDyn.getLong("id"));
		map.put("bcm_fymembertree", fyDyn.getLong("dimension.id"));
		map.put(PERIOD_F7ID, periodDyn.getLong("id"));
		map.put("bcm_periodmembertree", periodDyn.getLong(
				"dimension.id"));
		return map;
	}

	/**
	 * 获取选中的底稿
	 */
	private DynamicObjectCollection getSelectTemplates() {
		// Re-reads the selected papers by id with the fields that handleOpenFinTemplate needs,
		// including the entity number and name. A deleted paper is missing from the result.
		BillList billList = (BillList) this.getControl(BILLLISTAP);
		Object[] pks = billList.getSelectedRows().getPrimaryKeyValues();
		QFilter qf = new QFilter("id", "in", pks);
		String selectField = "id,template,model,scenario,year,period,entity,entity.id,entity.number,entity.name";
		return QueryServiceHelper.query("bcm_invlimsheetentity", selectField, qf.toArray());
	}

	/**
	 * Opens the paper log search as a new main tab. A model is required, and KDAssert throws
	 * otherwise. Scenario, year and period are passed as null when empty. The entity is whatever
	 * getSelectedEntity returns, which may be NotFoundTreeNode.
	 */
	private void openLog() {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_invlimsheetlogsearch");
		Object model = this.getValue(STR_MODEL);
		KDAssert.assertTrue(model != null,
				() -> new KDBizException(ResManager.loadKDString("请选择“体系”。",
				"InvelimSheetListPlugin_41", "fi-bcm-formplugin", new Object[0])));
		Object scene = this.getValue(STR_SCENE);
		Object year = this.getValue(STR_YEAR);
		Object period = this.getValue(STR_PERIOD);
		IDNumberTreeNode selectedOrgNode = getSelectedEntity();
		formShowParameter.setCustomParam(STR_MODEL, ((DynamicObject) model).getPkValue());
		formShowParameter.setCustomParam(STR_SCENE, Optional.ofNullable(scene)
				.map(DynamicObject.class::cast)
				.map(DynamicObject::getPkValue)
				// 情景可以不选择 传null
				.orElseGet(() -> null));
		formShowParameter.setCustomParam(STR_YEAR, Optional.ofNullable(year)
				.map(DynamicObject.class::cast)
				.map(DynamicObject::getPkValue)
				// 财年可以不选择 传null
				.orElseGet(() -> null));
		formShowParameter.setCustomParam(STR_PERIOD, Optional.ofNullable(period)
				.map(DynamicObject.class::cast)
				.map(DynamicObject::getPkValue)
				// 期间可以不选择 传null
				.orElseGet(() -> null));
		formShowParameter.setCustomParam("entity", selectedOrgNode.getId());
		XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(),
				this.getView(), formShowParameter);
		this.getView().showForm(formShowParameter);
	}

	// 按传入的抵销方案、情景、财年、期间刷新页面
	@SDKMark
	public void refresh(Long cslSchemeId, Long scenarioId, Long yearId, Long periodId) {
		// Public entry point that sets the scheme, scenario, year and period without per-field
		// events, then redraws the panel holding those fields. Selection is cleared only when the
		// scheme actually changed, with null treated as 0. For example, old 5 and new null gives 0
		// ≠ 5, so the cached org selection is dropped before the tree and list are rebuilt.
		DynamicObject oldCslScheme = (DynamicObject) this.getModel().getValue(CTL_CSLSCHEME);
		long oldCslSchemeId = oldCslScheme == null ? 0 : oldCslScheme.getLong("id");
		this.getModel().beginInit();
		this.getModel().setValue(CTL_CSLSCHEME, cslSchemeId);
		this.getModel().setValue(STR_SCENE, scenarioId);
		this.getModel().setValue(STR_YEAR, yearId);
		this.getModel().setValue(STR_PERIOD, periodId);
		this.getModel().endInit();
		this.getView().updateView("flexpanelap1");
		long newCslSchemeId = cslSchemeId == null ? 0 : cslSchemeId;
		if (newCslSchemeId != oldCslSchemeId) {
			// 不一致时，清除树的选择状态
			this.getPageCache().remove(SELECTORGS);
			this.getPageCache().remove(ENTITYSELECTED_NODE_ID);
		}
		refreshTree(null);
		refreshBillList();
	}

}
