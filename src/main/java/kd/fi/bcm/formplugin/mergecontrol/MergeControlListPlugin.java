/*
 * Drives a consolidation control list: the model, scenario, year, period, currency and
 * organization F7 fields set a context, and each change saves the user's selection and reloads a
 * tree or flat table of organization rows with merge, approval and check statuses. Toolbar clicks
 * in itemClick pass ordered guards (complete dimensions, a selection, lock archive, open period,
 * versioned organizations, leaf-only multi-select) before calling MergeControlService or opening
 * modal forms. Those forms answer through closedCallBack, keyed by the action id given to each
 * CloseCallBack. Row clicks, binding and property changes recompute button enablement and
 * visibility from permissions, configuration parameters, stage setup and scenario versioning; the
 * page cache holds the display mode and the check report tab id.
 */
package kd.fi.bcm.formplugin.mergecontrol;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.userconfig.UserConfig;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormUserConfig;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormUserConfig;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.dimension.datalock.LockScopeServiceHelper;
import kd.fi.bcm.business.dimension.datalock.StageServiceHelper;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.business.mergecontrol.MergeCondition;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.mergecontrol.MergeEntityService;
import kd.fi.bcm.business.mergecontrol.MergeMessage;
import kd.fi.bcm.business.mergecontrol.flow.FlowStepServiceHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.period.PeriodConstant;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.business.taskmanage.helper.UserTaskHelper;
import kd.fi.bcm.business.taskmanage.model.UserTaskModel;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.config.SceneSettingVo;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.merge.UserConfigUtils;
import kd.fi.bcm.common.model.MessageInfo;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.AppHome.MergeMonitorPlugin;
import kd.fi.bcm.formplugin.MethodOpProxy;
import kd.fi.bcm.formplugin.batch.BatchInsertService;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.mergecontrol.taskjob.RealTimeJobHelper;
import kd.fi.bcm.formplugin.util.TreeEntryEntityUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

import org.apache.commons.collections.CollectionUtils;

public class MergeControlListPlugin extends AbstractBaseListPlugin implements TreeNodeQueryListener, HyperLinkClickListener {

	private static final String ID = "id";

	/**
	 * Toolbar container whose item clicks initialize routes to itemClick through
	 * addItemClickListeners.
	 */
	private static final String TOOLBAR_AP = "mergetoolbarap";
	/**
	 * Key shared by the tree entry grid control and the model's entry entity; rows carry fields
	 * such as id, memberid, number, name, level, isleaf, isversioned and the status columns read
	 * below.
	 */
	protected static final String TREE_ENTITY = "treeentryentity";
	/**
	 * Toolbar item keys; several of them are also passed as CloseCallBack action ids, so
	 * closedCallBack matches a returning dialog against the same constant that opened it.
	 */
	private static final String ITEM_KEYMERGE = "onekeymerge";
	private static final String ITEM_ALLMERGE = "allmerge";
	private static final String ITEM_MERGE_SUM = "mergesum";
	private static final String ITEM_CAL = "execcalculate";
	private static final String ITEM_CONVERT = "execconvert";
	
	private static final String ITEM_CONTRIBUTE = "execcontribution";
	private static final String ITEM_STAGEAPPR = "stageappr";
	private static final String ITEM_STAGECOMMIT = "stagecommit";
	private static final String ITEM_STAGEBACK = "stageback";
	private static final String ITEM_ARCHIVE = "archive";
	private static final String ITEM_CANCELARCHIVE = "cancelarchive";
	private static final String ITEM_FORCECOMMIT = "forcecommit";
	private static final String ITEM_CHKCHECK = "chkcheck";
	private static final String ITEM_COMPLETECHECK = "btn_completecheck";
	private static final String ITEM_UNAUDIT = "btn_unaudit";

	/**
	 * These values must equal the literals openVerSelectForm passes to CloseCallBack, because
	 * closedCallBack compares the returned action id against these constants.
	 */
	private static final String ITEM_VERSIONED = "versioned";
	private static final String ITEM_CANCEVERSIONED = "cancelversioned";
	/**
	 * Not a toolbar item: it is the action id of the step selection dialog opened by
	 * openSelectStepForm, whose returned map closedCallBack hands to stageOp.
	 */
	private static final String ITEM_STAGEOP = "stageop";
	/**
	 * Action id of the display configuration dialog; its String result is parsed by
	 * showPageByConfig.
	 */
	private static final String ITEM_SHOWCONFIG = "showconfig";
	// 组织催办
	private static final String ITEM_REMINDER = "reminder";
	/**
	 * Both reminder keys are handled by reminder, which compares against this key; any other key
	 * reaching it is treated as a task reminder.
	 */
	private static final String ITEM_MERGEREMINDER = "mergereminder";
	// 任务催办
	private static final String ITEM_TASKREMINDER = "taskreminder";
	// 合并监控
	private static final String ITEM_MERGEMONITOR = "mergermonitor";
	
	private static final String CHECK_FLOWSTATUS="checkflowstatus";
	/**
	 * Name of both a custom form parameter and a model field; a change of the field reloads all
	 * data, and its value is passed to the service query and as bpType.
	 */
	private static final String PROCESS = "process";
	/**
	 * Page cache key for the display mode; the value show_table switches to a flat table with
	 * export and without the entity permission check, anything else builds the tree.
	 */
	private static final String PAGE_ITEM = "pageItem";
	// DIM_BOTTOM
	protected static final List<String> DIM_KEYS = Lists.newArrayList("scenario", "year", "period", "currency");
	// NO_LEAF
	protected static final List<String> NO_LEAF_KEYS = Lists.newArrayList("entity");
	/**
	 * Fields handed to propertyChangedModelUse when the model changes; currency is not among them.
	 */
	private static final Set<String> ALL_KEYS = Sets.newHashSet("scenario", "year", "period","entity");
	// 多选时禁用的按钮
	private static final String[] SINGLE_OPTION_KEYS = { ITEM_KEYMERGE, ITEM_ALLMERGE,
			ITEM_MERGE_SUM, "showprogress","showoperationlog","execcontribution", "chkrecord","showworkpaper",
			"showadjustlist","reminder","mergermonitor", "taskmonitor"};
	//业务规则校验
	private static final List<String> CHECK_PERIOD_KEYS = Lists.newArrayList(
			ITEM_KEYMERGE, ITEM_ALLMERGE, ITEM_MERGE_SUM,
			ITEM_CAL,ITEM_CONVERT,ITEM_CONTRIBUTE, 
			"stagestart", ITEM_STAGEAPPR, ITEM_STAGECOMMIT, ITEM_STAGEBACK,
			ITEM_ARCHIVE,ITEM_CANCELARCHIVE, ITEM_CHKCHECK,ITEM_FORCECOMMIT,
			ITEM_VERSIONED,ITEM_CANCEVERSIONED, 
			ITEM_COMPLETECHECK,ITEM_UNAUDIT,ITEM_MERGEREMINDER, ITEM_TASKREMINDER);
	/**
	 * In a versioned scenario these items need every selected row versioned: itemClick blocks them
	 * if any row is not, and resetClickControlBySceneVersion disables them in that case.
	 */
	private static final List<String> ALL_VERSIONED_KEYS=Lists.newArrayList(ITEM_KEYMERGE
			,ITEM_ALLMERGE,ITEM_MERGE_SUM,ITEM_CONTRIBUTE);
	/**
	 * In a versioned scenario these items need only one versioned row: they are blocked only when
	 * all selected rows are unversioned, and calculate and convert later drop the unversioned rows
	 * through getSelectRowsFilterVersion.
	 */
	List<String> PART_VERSIONED_KEYS=Lists.newArrayList(ITEM_CAL,ITEM_CONVERT,
			ITEM_CHKCHECK,ITEM_STAGECOMMIT,ITEM_STAGEBACK,ITEM_ARCHIVE,ITEM_CANCELARCHIVE,ITEM_FORCECOMMIT,
			"stagestart", ITEM_STAGEAPPR,ITEM_COMPLETECHECK, ITEM_UNAUDIT);
	/**
	 * Shared service instance used for queries, checks and all merge operations started from this
	 * list.
	 */
	private final  MergeControlService mergeService = MergeControlService.getInstance();
	/**
	 * Items exempt from onlySelectedLeafChk, so a multi-row selection mixing parent and leaf
	 * organizations is still accepted for them; every other item needs leaf rows only once two or
	 * more rows are selected.
	 */
	private static final Set<String> noLeafCheck = Sets.newHashSet(ITEM_CAL,ITEM_CONVERT,
			ITEM_CHKCHECK, ITEM_COMPLETECHECK, ITEM_UNAUDIT,
			ITEM_STAGEAPPR, ITEM_STAGECOMMIT, ITEM_STAGEBACK, ITEM_ARCHIVE,
			ITEM_CANCELARCHIVE, ITEM_FORCECOMMIT, ITEM_VERSIONED,
			ITEM_CANCEVERSIONED);

	/**
	 * Page cache key holding the page id of the check report tab opened by openChkReport, which
	 * lets later clicks reactivate that tab instead of opening another.
	 */
	public static final String CACHE_CHK_REPORT_TAB = "cache_chkReportTab";
	

	@Override
	public void initialize() {
		super.initialize();
		addItemClickListeners(TOOLBAR_AP);

		// add listener
		TreeEntryGrid treeEntry = this.getControl(TREE_ENTITY);
		// The plugin itself listens for hyperlink and cell clicks; hyperlink clicks on the status
		// columns arrive in hyperLinkClick.
		treeEntry.addHyperClickListener(this);
		treeEntry.addCellClickListener(this);
		
		treeEntry.addRowClickListener(new RowClickEventListener() {

			@Override
			public void entryRowClick(RowClickEvent evt) {
				// Enablement depends on how many rows are selected: one row applies that row's
				// level and leaf rules, several rows disable the single-row items, and an empty
				// selection changes nothing.
				int[] rows = getTreeSelectedRows();
				if (rows.length == 1) {
					resetStatusOnEntryClick(rows[0]);
				}
				if (rows.length > 1) { // 多行选择
					resetStatusMultiSelect();
				}
			}
		});
		
		// Scenario, year, period and currency become leaf member pickers and entity a common
		// picker; initSingleMemberF7 registers them from this map.
		Map<String,SingleF7TypeEnum> map = new HashMap<>();
		asMapF7toType(DIM_KEYS,SingleF7TypeEnum.LEAF,map);
		asMapF7toType(NO_LEAF_KEYS,SingleF7TypeEnum.COMMON,map);
		super.initSingleMemberF7(map);
		//取消转换控制
		if(BlackListUtils.hasFeatureInCm("CMTra")) {
				// When BlackListUtils reports this feature for the consolidation module, the
				// convert button and the two translated-currency status columns are hidden.
				this.getView().setVisible(false, new String[]{"execconvert","pccalstatus","pcflowstatus"});
		}
		//取消CSTE拆分处理字段控制
		if(BlackListUtils.hasFeatureInCm("CMCSTE")) {
			// Under the second feature flag the merge data source column is hidden.
			this.getView().setVisible(false, new String[]{"mergedatasource"});
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Fills the dimension fields from the user's saved selection first, since the entity
		// checks below read the model and the other dimensions from the form.
		refreshBillByUserSelect(DIM_KEYS, true);
		//传入流程
		if (getView().getFormShowParameter().getCustomParams().containsKey(PROCESS)) {
			// A process handed in by the opener is written to the field before the tree loads, so
			// loadEntityMember queries with it.
			getModel().setValue(PROCESS,getView().getFormShowParameter().getCustomParams().get(PROCESS));
		}
		//默认给组织
		String entityId= GuidePageUtils.getUserSelectOrg(getView(),getUserId(),getModelId(),false,false);
		// The organization comes from the guide page selection; if that is blank, the user's saved
		// consolidation selection supplies it.
		if(StringUtils.isBlank(entityId)) {
			UserSelectModel userSelect = UserSelectServiceHelper.getUserSelect(Long.toString(getUserId()),
					"issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel",
					ApplicationTypeEnum.CM);
			entityId = userSelect.getOrg();
		}
		//父级查询跳转时使用传入组织
		Long queryOrgId = (Long) getView().getFormShowParameter().getCustomParam("org");
		// When opened by showParentStatus, the org parameter overrides both, so the new tab starts
		// on the clicked organization.
		if (getView().getFormShowParameter().getCustomParam("queryParentStatus") != null && queryOrgId != null) {
			entityId = String.valueOf(queryOrgId);
		}
		
		DynamicObject modelDy = getCtrl("model");
		// An organization is only set when a model is selected and an id was found; one from the
		// rate organization view is refused with a tip and entity stays empty.
		if (modelDy != null && StringUtils.isNotBlank(entityId)) {
			// 检查汇率组织视图
			if (CslSchemeServiceHelper.checkOrgIsRateOrgById(modelDy.getLong(ID), LongUtil.toLong(entityId))) {
				getView().showTipNotification(ResManager.loadKDString("请选择非汇率组织视图的组织。", "MergeControlListPlugin_62", "fi-bcm-formplugin", new Object[0]));
			} else {
				// After entity is set, changeEntityF7ShowName(false) checks it against the merge
				// structure without the no-merge test, and the selection is saved.
				getModel().setValue("entity", Long.valueOf(entityId));
				this.changeEntityF7ShowName(Boolean.FALSE);
				this.saveUserSelect();
			}
		}
		// Loads the tree in every case; with entity empty, loadEntityMember only clears the grid.
		this.loadEntityMember(true);
	}

	@Override
	public void afterBindData(final EventObject e) {
		super.afterBindData(e);

		// Button visibility from permissions and configuration comes first, then dealDataLockStage
		// sets the per-stage columns and the lock archive button.
		this.setVisible();
		this.dealDataLockStage();
	}

	@Override
	public void queryTreeNodeChildren(TreeNodeEvent evt) {

	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		// Every hyperlink works on the clicked row, not the grid selection, and on the scenario
		// resolved below.
		String key = evt.getFieldName();
		Long modelId = getCtrlId("model");
		Long sceneId = getCtrlId("scenario");
		Long yearId = getCtrlId("year");
		Long periodId = getCtrlId("period");
		
		DynamicObjectCollection orgTree = this.getModel().getEntryEntity(TREE_ENTITY);
		DynamicObject selectRow = orgTree.get(evt.getRowIndex());
		long currentOrgId = selectRow.getLong("memberid");
		// 获取情景节点
		IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(modelId, sceneId);
		//是否版本化
		boolean isVersioned = Boolean.TRUE.equals(sceneNode.getProperty("isversioned"));
		String sceneNameTitle = sceneNode.getName();
		// In a versioned scenario, an organization not versioned for this year and period is shown
		// with the scenario it quotes, so sceneId and the title name switch to scenequote.
		if (isVersioned && !MergeEntityService.getInstance().isVersionedOrg(modelId, sceneId, yearId, periodId, currentOrgId)) {
			//组织未版本化，使用引用情景
			sceneId= (Long) sceneNode.getProperty("scenequote.id");
			sceneNameTitle = MemberReader.findScenaMemberById(modelId, sceneId).getName();
		}

		// Approval history: the plain flowstatus keys and their stage variants open
		// bcm_viewdealinfo modally with the row's data id as bizid.
		if (key.equals("flowstatus") || key.equals("pcflowstatus") || key.startsWith("flowstatusstage") || key.startsWith("pcflowstatusstage")) {
				FormShowParameter parameter = new FormShowParameter();
				// Keys starting with pcflowstatus use the translated-currency record pcdataid; the
				// rest use ecdataid.
				if(key.startsWith("pcflowstatus")) {
					parameter.setCustomParam("bizid", selectRow.getLong("pcdataid"));
				}else {
					parameter.setCustomParam("bizid", selectRow.getLong("ecdataid"));
				}
				String stageName = "";
				// Stage columns add the stage id and put the stage name in the caption; the stage
				// level is the last character of the key.
				if (key.startsWith("flowstatusstage") || key.startsWith("pcflowstatusstage")) {
					Pair<Long,String> stageIdAndName = getHyperLinkStageIdAndName(modelId, sceneId, yearId, periodId, key);
					parameter.setCustomParam("stageid", stageIdAndName.p1);
					stageName = stageIdAndName.p2;
				}
				String title = "";
				if (key.equals("flowstatus")) {
					title = ResManager.loadKDString("组织默认币审批历史查看", "MergeControlListPlugin_69", "fi-bcm-formplugin",new Object[0]);
				} else if(key.equals("pcflowstatus")) {
					title = ResManager.loadKDString("组织折算币审批历史查看", "MergeControlListPlugin_70", "fi-bcm-formplugin",new Object[0]);
				} else if (key.startsWith("flowstatusstage")) {
					title = String.format(ResManager.loadKDString("%s默认币审批历史查看", "MergeControlListPlugin_71", "fi-bcm-formplugin",new Object[0]), stageName);
				} else if(key.startsWith("pcflowstatusstage")) {
					title = String.format(ResManager.loadKDString("%s折算币审批历史查看", "MergeControlListPlugin_72", "fi-bcm-formplugin",new Object[0]), stageName);
				}
				parameter.setCaption(title);

				parameter.setFormId("bcm_viewdealinfo");
				parameter.getOpenStyle().setShowType(ShowType.Modal);
				this.getView().showForm(parameter);
		} else if(key.startsWith("pcflowstatus")) {
				FormShowParameter parameter = new FormShowParameter();
				parameter.setCustomParam("bizid", selectRow.getLong("pcdataid"));
				parameter.setFormId("bcm_viewdealinfo");
				parameter.getOpenStyle().setShowType(ShowType.Modal);
				this.getView().showForm(parameter);
		} else if ("adjuststatus".equals(key)) { // 前往调整列表
			FormShowParameter parameter = new FormShowParameter();
			parameter.setCustomParam("enterType", "mergeView");
			parameter.setCustomParam("selectedOrgid", selectRow.getLong("memberid"));
			parameter.setCustomParam("adjustStatus", selectRow.getInt("adjuststatus"));
			parameter.setCustomParam("modelId", modelId);
			parameter.setCustomParam("scenarioId", sceneId);
			parameter.setCustomParam("yearId", yearId);
			parameter.setCustomParam("perioId", periodId);
			parameter.setFormId("bcm_rptadjust_list");
			XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(),this.getView(), parameter);
			this.getView().showForm(parameter);
		} else if("chkstatus".equals(key) || key.startsWith("chkstatusstage")){
			DynamicObject modeldo = getCtrl("model");
			DynamicObject scenariodo = getCtrl("scenario");
			DynamicObject yeardo = getCtrl("year");
			DynamicObject perioddo = getCtrl("period");
			DynamicObject currencyDy = getCtrl("currency");
			StringBuilder title = new StringBuilder();
			// The title uses sceneNameTitle, so it names the quoted scenario when the fallback
			// above applied.
			title.append(DimTypesEnum.SCENARIO.getName()).append("：").append(sceneNameTitle);
			title.append(" | ").append(DimTypesEnum.YEAR.getName()).append("：").append(yeardo.getString("name"));
			title.append(" | ").append(DimTypesEnum.PERIOD.getName()).append("：").append(perioddo.getString("name"));
			title.append(" | ").append(DimTypesEnum.ENTITY.getName()).append("：").append(selectRow.getString("name"));
			FormShowParameter parameter = new FormShowParameter();
			Map<String, Pair<Long, String>> mergedim = new HashMap<>(8);
			mergedim.put("model", Pair.onePair(modeldo.getLong("id"), modeldo.getString("number")));
			// The scenario pair carries the resolved id but the number of the scenario selected in
			// the F7.
			mergedim.put("scenario", Pair.onePair(sceneId, scenariodo.getString("number")));
			mergedim.put("year", Pair.onePair(yeardo.getLong("id"), yeardo.getString("number")));
			mergedim.put("period", Pair.onePair(perioddo.getLong("id"), perioddo.getString("number")));
			mergedim.put("org", Pair.onePair(currentOrgId, selectRow.getString("number")));
			mergedim.put("currency", Pair.onePair(currencyDy.getLong("id"), currencyDy.getString("number")));
			
			// The dimension map is passed in byte-serialized form through toByteSerialized.
			parameter.setCustomParam("mergedim", toByteSerialized(mergedim));
			// Without a process, the ERPT adjust type value is sent as bpType.
			parameter.setCustomParam("bpType",this.getProcess()!=null ? this.getProcess():AdjustTypeEnum.ERPT.getValue());
			// A stage column appends the stage name to the title and passes the stage id.
			if (key.startsWith("chkstatusstage")) {
				Pair<Long,String> stageIdAndName = getHyperLinkStageIdAndName(modelId, sceneId, yearId, periodId, key);
				title.append(" | ").append(stageIdAndName.p2);
				parameter.setCustomParam("stageid", stageIdAndName.p1);
			}
			parameter.setCustomParam("title", title);
			parameter.setCustomParam("KEY_MODEL_ID", modeldo.getLong("id"));
			parameter.setFormId("bcm_mergecheckshowbybp");
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setCloseCallBack(new CloseCallBack(this, "bcm_mergecheckshowbybp"));
			this.getView().showForm(parameter);
		}
	}

	
	/**
	 * Maps each enabled stage by its level string to its id and name, then takes the level from
	 * the last character of the hyperlink key; for chkstatusstage3 it looks up level 3. A level
	 * with no enabled stage yields the pair 0 and NaN. Only one character is read, so only
	 * single-character levels resolve.
	 */
	public Pair<Long,String> getHyperLinkStageIdAndName(Long modelId, Long sceneId, Long yearId, Long periodId,String hyperLinkKey) {
		Map<String, Long> planStageMap = new HashMap<>(16);
		Map<String, String> planStageNameMap = new HashMap<>(16);
		List<Tuple<Long, String, String>> stageList = StageServiceHelper.getEnableStageInfo(modelId, sceneId);
		if (!stageList.isEmpty()) {
			for (Tuple<Long, String, String> stageItem : stageList) {
				planStageMap.put(stageItem.p2, stageItem.p1);
				planStageNameMap.put(stageItem.p2, stageItem.p3);
			}
		}
		String stageLevel=hyperLinkKey.substring(hyperLinkKey.length() - 1);
		Long stageId = planStageMap.get(stageLevel);
		String stageName = planStageNameMap.get(stageLevel);
		if (null != stageId && null != stageName) {
			return Pair.onePair(stageId, stageName);
		} else {
			return Pair.onePair(0L, "NaN");
		}
	}


	@Override
	public void propertyChanged(final PropertyChangedArgs e) {
		super.propertyChanged(e);
		// The ids below are read after the change, so they already include the new value.
		final String name = e.getProperty().getName();
		Long modelId = getCtrlId("model");
		Long sceneId = getCtrlId("scenario");
		Long yearId = getCtrlId("year");
		Long periodId = getCtrlId("period");
		Long currencyId = getCtrlId("currency");
		String modelNumber = getCtrlNumber("model");
		//流程变更
		if ("process".equals(name)) {
			// A process change reloads everything when model, scenario, year, period and currency
			// are all set, and otherwise only warns; it never saves the selection.
			if (modelId != null && sceneId != null && yearId != null && periodId != null && currencyId != null) {
				reloadAllData();
			} else {
				getView().showTipNotification(ResManager.loadKDString("体系、情景、财年、期间、币种不能为空。", "MergeControlListPlugin_2", "fi-bcm-formplugin", new Object[0]));
			}
			return;
		}
		//切换行属性
		if(e.getChangeSet()[0].getNewValue()!=null && !(e.getChangeSet()[0].getNewValue() instanceof DynamicObject)) {
			// Only DynamicObject values go further; other field types stop here, while a cleared
			// field with a null new value passes.
			return;
		}
		DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
		DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
		// Reselecting the same member, compared by id, is ignored, so no reload happens.
		if(newValue!=null && oldValue!=null && newValue.getLong(ID)==oldValue.getLong(ID)) {
			return;
		}
		//切换体系:清空其他维度
		if ("model".equals(name)) {
			// A model change resets scenario, year, period and entity, empties the tree and
			// recomputes visibility, then falls through to the save and reload at the end.
			this.propertyChangedModelUse(new ArrayList<>(ALL_KEYS));
			this.getModel().deleteEntryData(TREE_ENTITY);
			setVisible();

		} else if("entity".equals(name)) {
			// Checks that the chosen organization belongs to the current model; if not, the field
			// is cleared, the saved selection updated, and the method returns before any reload.
			if(null!=newValue && null!=modelId) {
				QFilter changeOrgFilter = new QFilter("model", "=", modelId)
						.and(ID, "=", newValue.getLong(ID));
				DynamicObject changeToOrg = QueryServiceHelper.queryOne("bcm_entitymembertree",
						PeriodConstant.getOrgSelectStr(), changeOrgFilter.toArray());
				if(null==changeToOrg) {
					this.getView().showTipNotification(ResManager.loadKDString("当前体系不存在该组织，已重置清空，请重新选择。", "MergeControlListPlugin_63", "fi-bcm-formplugin", new Object[0]));
					this.getModel().setValue("entity", null);
					savetUserSelectWhenOtherChange("entity", new UserSelectModel());
					return ;
				}
			}

			DynamicObject oldEntity = (DynamicObject) e.getChangeSet()[0].getOldValue();
			// The scheme names of old and new organization are compared; a tip appears only when
			// the new one has a non-blank scheme different from the old, so switching between two
			// organizations of the same scheme shows nothing.
			String oldSchemeName = null;
			if (oldEntity != null) {
				oldSchemeName = mergeService.getSchemeNameById(oldEntity.getLong("id"));
			}
			DynamicObject newEntity = (DynamicObject) e.getChangeSet()[0].getNewValue();
			if (newEntity != null) {
				String schemeName = mergeService.getSchemeNameById(newEntity.getLong("id"));
				//切换合并方案提示
				if (StringUtils.isNotBlank(schemeName) && !schemeName.equals(oldSchemeName)) {
					String msg = String.format(MergeMessage.TIP_SCHEMA.getText(), schemeName);
					this.getView().showSuccessNotification(msg);
				}
			}
			// Validates the new organization against the merge structure without the no-merge
			// test.
			this.changeEntityF7ShowName(Boolean.FALSE);
		} 
		// 维度变化
		else if (DIM_KEYS.contains(name)) {
			// propertyChangedDimUse decides whether processing continues; Boolean.FALSE stops here
			// without saving or reloading.
			Boolean isSureReturn = this.propertyChangedDimUse(name, newValue, false, false);
			if (Boolean.FALSE.equals(isSureReturn)) {
				return;
			}
			if ("scenario".equals(name)) {
				// A scenario change shows the versioning buttons and scenario name column only for
				// a versioned scenario, and rechecks the check status buttons.
				IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(modelNumber, sceneId);
				this.getView().setVisible(Boolean.TRUE.equals(sceneNode.getProperty("isversioned")), new String[] { "versioned", "cancelversioned", "scenename" });
				updateCheckStatusView();
			}
			//维度未选全时清空组织
			if(modelId ==null || sceneId ==null || yearId ==null || periodId ==null) {
				// Until model and the three period dimensions are all set, the entity is cleared
				// and the method returns without reloading.
				getModel().setValue("entity", null);
				return;
			}
			// With all dimensions set, the current organization is revalidated, this time
			// including the no-merge test.
			this.changeEntityF7ShowName(true);
		} 
		// 保存选择并刷新
		this.saveUserSelect();
		// Common tail for model, entity and complete dimension changes: the selection is saved,
		// the tree reloaded with expansion, and button and stage visibility recomputed.
		this.loadEntityMember(true);
		this.setVisible();
		this.dealDataLockStage();
	}

	/**
	 * Revalidates the selected organization for the chosen scenario, year and period and writes
	 * the result back to entity; nothing happens until all four are set.
	 */
	private void changeEntityF7ShowName(boolean isNoMerge) {
		//筛选合并结构条件
		DynamicObject scenario = (DynamicObject) this.getValue("scenario");
		DynamicObject year = (DynamicObject) this.getValue("year");
		DynamicObject period = (DynamicObject) this.getValue("period");
		DynamicObject org = (DynamicObject) this.getValue("entity");
		// 维度未选全时不处理
		if (scenario == null || year == null || period == null || org == null) {
			return;
		}
		//克隆对象防止数据影响
		CloneUtils cloneUtils= new CloneUtils(true,false);
		// Works on a clone, because filterOrgsByMergeStruct acts on the collection handed to it,
		// so the form's own value stays untouched until it is written back.
		DynamicObject clone = (DynamicObject) cloneUtils.clone(org.getDataEntityType(), org);
		// 1.筛选组织
		FilterOrgStructParam param = new FilterOrgStructParam(this.getModelId(), scenario.getLong("id"), year.getString("number"), period.getLong("id"));
		DynamicObjectCollection dys = new DynamicObjectCollection();
		dys.add(clone);
		// The single-element collection comes back empty when the organization is outside the
		// merge structure for this period; the field is then cleared with a tip.
		EntityVersioningUtil.filterOrgsByMergeStruct(param, dys);
		if (CollectionUtils.isEmpty(dys)) {
			this.getView().showTipNotification(ResManager.loadKDString(
					"所选期间范围组织已发生变更，请重选择组织成员。",
					"MergeControlListPlugin_3", "fi-bcm-formplugin", new Object[0]));
			this.getModel().setValue("entity",null);
			return;
		}

		//2.高级配置CM030 是否参与合并筛选,不参与合并组织给与提示
		if(isNoMerge) {
			// With isNoMerge set, the organization is looked up among those not taking part in the
			// merge for this scenario, year and period, and the tip names the first match.
			DynamicObjectCollection noMerge = OrgServiceHelper.getNoMergeOrgList(dys,Long.valueOf(this.getModelId()),scenario.getLong("id"),year.getLong("id"),period.getLong("id"));
			if(CollectionUtils.isNotEmpty(noMerge)) {
				this.getView().showTipNotification(String.format(
						ResManager.loadKDString("“%s”,在此期间不参与合并。",
								"MergeControlListPlugin_4", "fi-bcm-formplugin", new Object[0]), noMerge.get(0).getString("name")));
				// The entity is cleared unless CM030 and its non-leaf setting are both on.
				// Otherwise the tip is shown but the organization stays selected.
				if (!(ConfigServiceHelper.getBoolParam(Long.valueOf(this.getModelId()), "CM030")
						&& ConfigServiceHelper.getNonLeafOfCM030(this.getModelId()))) {
					this.getModel().setValue("entity", null);
					return;
				}
			}
		}
		//3.正常情况组织切换
		this.getModel().setValue("entity", clone);
	}
	

	@Override
	public void itemClick(final ItemClickEvent evt) {
		// The base class handles the click first; the keys below are matched afterwards.
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		// exit is left to the base class.
		if (itemKey.equals("exit")) {
			return;
		}
		if("lockarchive".equals(itemKey)) {//分段锁定归档/反归档
			showDataLockArchive();
			return;
		}
		
		// These items need no dimension or selection checks and return directly.
		switch (itemKey) {
			case "refresh":
				this.reloadAllData();
				return;
			case "showprogress": {
				// 查看进度--返回最后一次进度
				this.showMergeProgress(null);
				return;
			}
			case "showoperationlog": {// 操作日志
				this.openOperationLog();
				return;
			}
			case "showchkrecord": {// 检查报表
				this.openChkReport();
				return;
			}
			case "showadjustlist": {// 调整列表
				this.openAdjustList();
				return;
			}
			case "showworkpaper": {//工作底稿列表
				this.openWorkPaperList();
				return;
			}
			case "showcolumnconfig": {
				return;
			}
			case "showconfig": {	//显示配置
				this.openShowConfig();
				return;
			}
			case "elicitdata": {
				// Export clicks the hidden button elicit_data_real and writes an export log entry
				// right after the click.
				Button button = this.getControl("elicit_data_real");
				button.click();
				this.writeMultiLangLog(OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.EXPORT.getMultiLangEnumBridge(),"Export"),
						new OPDescMultiLangEnumBridge("导出成功", "MergeControlListPlugin_73", "fi-bcm-formplugin",null));
				return;
				
			}
			case "taskmonitor": {// 任务监控
				this.openTaskMonitor();
				return;
			}
			default:
				break;
		}
		
		// From here on every item needs model, scenario, year, period and entity; currency is not
		// checked.
		Long modelId = this.getCtrlId("model");
		Long scenarioId = this.getCtrlId("scenario");
		Long yearId = this.getCtrlId("year");
		Long periodId = this.getCtrlId("period");
		Long entityId = this.getCtrlId("entity");
		if (!(modelId != null && scenarioId != null && yearId != null && periodId != null && entityId != null )) {
			this.getView().showTipNotification(ResManager.loadKDString("体系、情景、财年、期间、组织不能为空。", "MergeControlListPlugin_6", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		
		List<DynamicObject> selectRows = this.getSelectRows();
		// getSelectRows itself raises a business exception with the same message when no rows are
		// found.
		if(selectRows.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "MergeControlListPlugin_21", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		// The parent status query skips the lock, period and versioning checks below.
		if("showparentstatus".equals(itemKey)) {
			this.showParentStatus(modelId, scenarioId, yearId, periodId);
			return;
		}
		
		//配置锁定期间模板
		if(LockScopeServiceHelper.isExistLockDim(this.getModelId()) && CHECK_PERIOD_KEYS.contains(itemKey)) {
			// When LockScopeServiceHelper reports lock dimensions for the model, items in
			// CHECK_PERIOD_KEYS are refused while the lock records of this scenario, year and
			// period are archived.
			boolean lockArchive = StageServiceHelper.isLockArchive(modelId, scenarioId, yearId, periodId);
			if (lockArchive) {
				this.getView().showTipNotification(ResManager.loadKDString("当前情景、财年、期间下锁定记录已归档，无法进行操作，请前往分段锁定归档进行反归档。", "MergeControlListPlugin_68", "fi-bcm-formplugin", new Object[0]));
				return;
			}
		}
		
		//开启期间管理时，需校验是否开启状态
		if (ConfigServiceHelper.getBoolParam(Long.valueOf(this.getModelId()), "CM012") && CHECK_PERIOD_KEYS.contains(itemKey)) {
			// With configuration parameter CM012 on, the same items need an open data period for
			// the first selected organization only; the other selected rows are not checked.
			String orgNumber = this.getSelectRow().getString("number");
			if (!checkPeriodStatus(this.getModelId(), orgNumber, scenarioId, yearId, periodId, "datastatus")) {
				this.getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作，"+"请前往期间管理进行开启。",
								"MergeControlListPlugin_23", "fi-bcm-formplugin", new Object[0]));
				return;
			}
		}
		
		
		//版本化情景下校验所选组织是否已版本化
		if ((ALL_VERSIONED_KEYS.contains(itemKey) || PART_VERSIONED_KEYS.contains(itemKey)) && MergeControlHelper.isQuoteScene(modelId, scenarioId)) {
			// Versioned scenario check, for example three rows with one unversioned: a one-key
			// merge is refused, while a calculation goes on because at least one row is versioned.
			List<DynamicObject> notVersions = selectRows.stream().filter(d->!d.getBoolean("isversioned")).collect(Collectors.toList());
			//报错情况，单选未版本化或者多选存在未版化业务
			if((ALL_VERSIONED_KEYS.contains(itemKey) && !notVersions.isEmpty()) || notVersions.size()==selectRows.size() ) {
				this.getView().showTipNotification(ResManager.loadKDString("所选组织未版本化。", "MergeControlListPlugin_58","fi-bcm-formplugin", new Object[0]));
				return;
			}
		}
		// Skipped for noLeafCheck items; for the rest, a multi-selection containing a parent
		// organization stops here with a tip.
		if (!noLeafCheck.contains(itemKey) && !this.onlySelectedLeafChk()) {
			return;
		}
	
		// The fixed item carries the first selected row as main organization and all selected rows
		// as its organization list; the cases below use one or both.
		long orgId = selectRows.get(0).getLong("id");
		String orgNumber = selectRows.get(0).getString("number");
		FixedItem fixedItem = this.getFixedItem();
		fixedItem.setOrg(SimpleItem.newOne(orgId, orgNumber));
		List<SimpleItem> orgList = selectRows.stream()
				.map(r->SimpleItem.newOne(r.getLong("id"), r.getString("number")))
				.collect(Collectors.toList());
		fixedItem.setOrgList(orgList);
		
		switch (itemKey) {
			case ITEM_KEYMERGE: { // 一键合并
				// One-key merge only checks here; the work starts after the confirm dialog returns
				// a confirmed MergeCondition under the same action id.
				ResultBox keyResult = mergeService.checkMerge(fixedItem,OpItemEnum.EXEC_KEYMERGE);
				if (keyResult.isSuccess()) {
					this.showConfirmDialog("bcm_mergeoneconfirm", ITEM_KEYMERGE, fixedItem);
				}else {
					this.getView().showTipNotification(keyResult.getMessageText());
				}
				break;
			}
			case ITEM_ALLMERGE: {// 智能合并
				ResultBox allResult = mergeService.checkMerge(fixedItem,OpItemEnum.EXEC_ALLMERGE);
				if (allResult.isSuccess()) {
					// Before starting, checkOnProcessing is asked with mode 1 (merge sum passes
					// 2); a not-successful box shows its message, an error box returns silently.
					ResultBox checkProcessResult = mergeService.checkOnProcessing(fixedItem, 1);
					if (checkProcessResult.isNotSuccess()) {
						this.getView().showTipNotification(checkProcessResult.getMessageText());
						return;
					} else if (checkProcessResult.isError()) {
						return;
					}
					// execAllMerge returns the progress record id shown in the progress dialog;
					// null means no progress exists, and a tip asks to run it again.
					Long mergeProgressId = mergeService.execAllMerge(fixedItem);
					if (null != mergeProgressId) {
						this.showMergeProgress(mergeProgressId);
					} else {
						this.getView().showTipNotification(ResManager.loadKDString("当前合并进度不存在，请重新执行”智能合并“操作。",
								"MergeControlListPlugin_7", "fi-bcm-formplugin", new Object[0]));
					}
				}else {
					this.getView().showTipNotification(allResult.getMessageText());
				}
				break;
			}
			case ITEM_MERGE_SUM: {
				ResultBox mergeSumCheckResult = mergeService.checkMerge(fixedItem,OpItemEnum.EXEC_MERGE_SUM);
				if (mergeSumCheckResult.isSuccess()) {
					ResultBox checkProcessResult = mergeService.checkOnProcessing(fixedItem, 2);
					if (checkProcessResult.isNotSuccess()) {
						this.getView().showTipNotification(checkProcessResult.getMessageText());
						return;
					}
					// Merge sum runs as a real-time task job built with the service's default
					// merge condition.
					fixedItem.setOrgList(orgList);
					RealTimeJobHelper.createMergeSumTask(this, mergeService.defaultMergeCondition(), fixedItem);
				} else {
					this.getView().showTipNotification(mergeSumCheckResult.getMessageText());
				}
				break;
			}
			case ITEM_CAL: {
				// Calculation and conversion open bcm_mergecalconfirm after the check; the job
				// starts from closedCallBack.
				ResultBox result = mergeService.checkCalculate(fixedItem,OpItemEnum.EXEC_CALCULATE);
				if (result.isSuccess()) {
					this.showConfirmDialog("bcm_mergecalconfirm", ITEM_CAL, fixedItem);
				}else {
					this.getView().showTipNotification(result.getMessageText());
				}
				break;
			}
			case ITEM_CONVERT: {
				// Maps each selected organization number to its currency number; Collectors.toMap
				// throws IllegalStateException if two selected rows share a number.
				Map<String, String> selectCurrencyIdMap = selectRows.stream()
						.collect(Collectors.toMap(row -> row.getString("number")
								, row -> row.getString("currencynumber")));
				// The selected currency is passed as translation currency only when
				// ConvertServiceHelper accepts its number; otherwise null.
				String pcCurrencyNumber = ConvertServiceHelper.isEffectPcNumber(this.getCtrlNumber("currency"))
						? this.getCtrlNumber("currency") : null;
				ResultBox convResult = mergeService.checkCalculate(fixedItem,OpItemEnum.EXEC_CONVERT, pcCurrencyNumber, selectCurrencyIdMap);
				if (convResult.isSuccess()) {
					this.showConfirmDialog("bcm_mergecalconfirm", ITEM_CONVERT, fixedItem);
				} else {
					this.getView().showTipNotification(convResult.getMessageText());
				}
				break;
			}
			case ITEM_CONTRIBUTE:{
				// 执行贡献
				ResultBox contResult = mergeService.checkCalculate(fixedItem,OpItemEnum.EXEC_CONTRIBUTION);
				// Contribution starts directly after a successful check and only reports that it
				// is running; the result is seen after a refresh or in the merge log.
				if (contResult.isSuccess()) {
					mergeService.execContribution(fixedItem);
					String msg = String.format(
							ResManager.loadKDString("“%s”执行中，稍后可以通过刷新查看执行状态，或者在合并执行日志中查看执行结果。", "MergeControlListPlugin_10", "fi-bcm-formplugin", new Object[0]),
							OpItemEnum.EXEC_CONTRIBUTION.getName());
					this.getView().showSuccessNotification(msg);
				}else {
					this.getView().showTipNotification(contResult.getMessageText());
				}
				break;
			}
			case ITEM_STAGEAPPR:{
				//校验审批步骤节点
				DynamicObjectCollection flowSteps = FlowStepServiceHelper.getBeforeFlowSteps(modelId);
				// Approval needs approval steps configured for the model; setVisible already hides
				// the button when there are none.
				if (CollectionUtil.isEmpty(flowSteps)) {
					this.getView().showTipNotification(ResManager.loadKDString("未设置审批环节，请在“审批环节设置”功能中维护后使用该功能。", 
							"MergeControlListPlugin_74", "fi-bcm-formplugin", new Object[0]));
					return;
				}
				openSelectStepForm(StageOpTypeEnum.APPR);
				break;
			}
			// Commit and back open the same step selection form with a different operation code;
			// the result comes back under stageop.
			case ITEM_STAGECOMMIT:
				openSelectStepForm(StageOpTypeEnum.COMMIT);
				break;
			case ITEM_STAGEBACK:
				openSelectStepForm(StageOpTypeEnum.BACK);
				break;
			// Archive and unarchive run at once on all selected rows without a dialog.
			case ITEM_ARCHIVE: //归档
				archive(); break;
			case ITEM_CANCELARCHIVE: //反归档
				cancelArchive(); break;
			case ITEM_FORCECOMMIT: //强制提交 
				openForceSelectStepForm(); break;
			// Check validation asks about child organizations first when a parent is selected.
			case ITEM_CHKCHECK:chkCheck(); break;
			// Completing and undoing the check share openSelectOrgForm, which tells them apart by
			// itemKey.
			case ITEM_COMPLETECHECK:
			case ITEM_UNAUDIT:openSelectOrgForm(itemKey);break;
			// Versioning and its cancel open the confirmation form; the work happens in
			// closedCallBack.
			case ITEM_VERSIONED:
				this.openVerSelectForm(true);
				break;
			case ITEM_CANCEVERSIONED:
				this.openVerSelectForm(false);
				break;
			//催办
			case ITEM_MERGEREMINDER: 
			// Both reminder kinds run at once for the first selected row.
			case ITEM_TASKREMINDER:
				reminder(itemKey);
				break;
			// Opens the monitor for the fixed item's main organization, which is the first
			// selected row.
			case ITEM_MERGEMONITOR: {
				//跳转合并监控
				openMergeMonitor(fixedItem);
				return;
			}
			default:
				break;
		}
	}
	
	/**
	 * Opens the task list as a slide panel for the first selected row, but only when that
	 * organization has task records; the parameters travel through the app cache rather than the
	 * form parameter.
	 */
	public void  openTaskMonitor() {
		
		// getSelectRow raises an exception when nothing is selected, so checkSelectOneData repeats
		// the same guard.
		DynamicObject selectedRow = getSelectRow();
		long orgId = selectedRow.getLong("memberid");
		if (checkSelectOneData()) {
			Map<String, Object> params = new HashMap<>(8);
			params.put("parentPageId", this.getView().getPageId());
			params.put("appId", this.getView().getFormShowParameter().getAppId());
			params.put("orgId", orgId);
			params.put("ModelId", this.getCtrlId("model"));
			params.put("ScenarioId", this.getCtrlId("scenario"));
			params.put("YearId", this.getCtrlId("year"));
			params.put("PeriodId", this.getCtrlId("period"));
			
			String formId = "bcm_usertaskinfolist";
			IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
			Map<String, Object> map = new HashMap<>(4);
			map.put("direction", "right");
			map.put("formId", formId);
			map.put("offsetInAllDC", new HashMap<String, Integer>(4) {{
						put("right", 10);
				}});
			Map<String, Object> slideBillParams = new HashMap<>(1);
			slideBillParams.put("formId", formId);
			boolean checkOrgHasTaskRecord = checkOrgHasTaskRecord(this.getCtrlId("model"),orgId,this.getCtrlId("scenario"),this.getCtrlId("year"),this.getCtrlId("period"));
			if (checkOrgHasTaskRecord) {
				// The params and a mergeCombine flag are stored under keys built from the global
				// session id, with 300 passed as lifetime, and the client actions then set and
				// show the slide form.
				AppCacheServiceHelper.put("bcm_usertaskinfolist_" + RequestContext.get().getGlobalSessionId(), JacksonUtils.toJson(params), 300);
				AppCacheServiceHelper.put( "bcm_usertaskinfolist_" + "mergeCombine" +RequestContext.get().getGlobalSessionId(), "true", 300);
				proxy.addAction("setSlideBillFormId", map);
				proxy.addAction("showSlideBill", slideBillParams);
			}
		}
	}
	
	/**
	 * 判断选择的组织是否有任务记录
	 */
	public boolean checkOrgHasTaskRecord(Long modelId,Long orgId,Long scenarioId,Long yearId,Long periodId) {
		// Shows a tip when the list is empty, so callers only need the boolean.
		List<UserTaskModel> taskRecordList = UserTaskHelper.getTaskRecordList(modelId, orgId, scenarioId, yearId, periodId);
		boolean isExist = !taskRecordList.isEmpty();
		if(!isExist) {
			this.getView().showTipNotification(ResManager.loadKDString("当前组织下无任务记录，请先创建任务记录。", "MergeControlListPlugin_79", "fi-bcm-formplugin", new Object[0]));
		}
		return isExist;
	}
	
	/**
	 * Passes for any non-empty selection, not just exactly one row.
	 */
	private boolean checkSelectOneData() {
		List<DynamicObject> selectRows = getSelectRows();
		if(selectRows.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "MergeControlListPlugin_21", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		return true;
	}
	
	@Override
	public Set<Long> unionPermEntityIds() {
		// Gives the base class the ids of the selected rows, from the id field rather than
		// memberid.
		List<DynamicObject> selectRows = this.getSelectRows();
		if (CollectionUtils.isEmpty(selectRows)) {
			return Collections.emptySet();
		}
		return selectRows.stream().map(r ->r.getLong("id")).collect(Collectors.toSet());
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void closedCallBack(final ClosedCallBackEvent evt) {
		// Results are dispatched in two passes, first by return type and then by action id; each
		// return is handled by whichever branch matches its type or id.
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		Object returnData = evt.getReturnData();
		// A String result comes from the display configuration dialog; an empty string means
		// nothing was chosen.
		if (returnData instanceof String) {
			String data = (String) evt.getReturnData();
			if (StringUtils.isEmpty(data)) {
				return;
			}
			if (ITEM_SHOWCONFIG.equals(actionId)) {// 显示配置
				this.showPageByConfig(data);
			}
		} else if (returnData instanceof MergeCondition) {
			MergeCondition condition = (MergeCondition) evt.getReturnData();
			// Confirm dialogs return a MergeCondition; unconfirmed conditions are dropped.
			if (!condition.isConfirmed()) {
				return;
			}
			switch (actionId) {
				case ITEM_KEYMERGE: {// 一键合并确认框
					// One-key merge starts for the first selected row and then shows its progress.
					this.executeCslInOne(condition);
					break;
				}
				// Calculation runs as a task job over the filtered, level-sorted selection.
				case ITEM_CAL: {
					//异步任务
					executeCalculateByTaskJob(condition);
					break;
				}
				// Conversion recomputes the translation currency the same way itemClick did and
				// stores it in the condition before the job starts.
				case ITEM_CONVERT: {
					//异步任务
					String pcCurrencyNumber = ConvertServiceHelper.isEffectPcNumber(this.getCtrlNumber("currency"))
							? this.getCtrlNumber("currency") : null;
					condition.setPcCurrencyNumber(pcCurrencyNumber);
					executeConvertByTaskJob(condition);
					break;
				}
				case ITEM_CHKCHECK:{
					// checkCondition 1 runs the check on the selected rows only, 2 includes their
					// children; other values do nothing.
					if(1==condition.getCheckCondition()) {
						this.checkUpChk(false);
					}else if(2==condition.getCheckCondition()) {
						this.checkUpChk(true);
					}
					break;
				}
					
				default:
					break;
			}
		} 
		// The step selection form returns a map; null means it was closed without a result.
		if(ITEM_STAGEOP.equals(actionId)) {
			Map<String, Object> resultMap = (Map<String, Object>) evt.getReturnData();
			if (resultMap == null) {
				return;
			}
			stageOp(resultMap);
			
		}else if(ITEM_COMPLETECHECK.equals(actionId)||ITEM_UNAUDIT.equals(actionId)) {
			// For complete check and unaudit, an Integer -1 in data leaves things unchanged; the
			// string 2 means children are included, any other value that they are not.
			if(evt.getReturnData()==null) return;
			Map<String, Object> resultMap = (Map<String, Object>) evt.getReturnData();
			if (Objects.equals(Integer.valueOf(-1), resultMap.get("data"))) {
				return;
			}
			updateCheckStatus(actionId,Objects.equals("2",String.valueOf(resultMap.get("data"))));
		}else if ("bcm_mergecheckshowbybp".equals(actionId) && evt.getReturnData() != null) {
			// The check form returns a byte-serialized form parameter; its custom params, with the
			// model id added as a string, open bcm_chkspeechlist under the parent view in a new
			// main tab.
			FormShowParameter parameter = (FormShowParameter) deSerializedBytes(evt.getReturnData().toString());
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setParentPageId(this.getView().getParentView().getPageId());
			showParameter.setParentFormId(this.getView().getParentView().getFormShowParameter().getFormId());
			Map<String, Object> customParams = parameter.getCustomParams();
			customParams.put("KEY_MODEL_ID", String.valueOf(this.getModelId()));
			showParameter.setCustomParams(customParams);
			showParameter.setFormId("bcm_chkspeechlist");
			XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(),this.getView(),showParameter);
			this.getView().showForm(showParameter);
		}else if("calculateTaskCloseBack".equals(actionId) || "convertTaskCloseBack".equals(actionId) || 
				"mergeSumTaskCloseBack".equals(actionId) || "mergeCheckTaskCloseBack".equals(actionId)
					) {
			// Task jobs return a map whose taskinfo JSON holds data.success and, on failure,
			// data.error; success reloads the list.
			if (returnData != null) {
				String taskInfoJson = (String) ((Map<String, Object>) returnData).get("taskinfo");
				JSONObject taskInfo = JSONObjectUtil.parseObjectOrder(taskInfoJson);
				boolean success = taskInfo.getJSONObject("data").getBoolean("success");
				if (success) {
					reloadAllData();
					getView().showSuccessNotification(ResManager.loadKDString("执行成功。", "MergeControlListPlugin_59", "fi-bcm-formplugin", new Object[0]));
				} else {
					JSONObject errorInfo = taskInfo.getJSONObject("data").getJSONObject("error");
					// Each entry of the error object becomes one key:value line, so an entry with
					// key a and value b shows as a:b, and all lines appear in one message.
					Set<Map.Entry<String, Object>> entries = errorInfo.entrySet();
					List<String> errorMsgItem = new ArrayList<String>(entries.size());
					for (Map.Entry<String, Object> entry : entries) {
						errorMsgItem.add(entry.getKey()+":" + entry.getValue());
					}
					String title = ResManager.loadKDString("执行失败情况", "MergeControlListPlugin_67", "fi-bcm-formplugin", new Object[0]);
					this.getView().showMessage(title, Joiner.on("\n").join(errorMsgItem), MessageTypes.Default);
				}
			}
		}else if (ITEM_VERSIONED.equals(actionId)) {
			// Versioning and its cancel expect the confirmation form's map; null means it was
			// closed without confirming.
			Map<String, Object> resultMap = (Map<String, Object>) evt.getReturnData();
			if (resultMap == null) {
				return;
			}
			this.versioned(resultMap);
		} else if (ITEM_CANCEVERSIONED.equals(actionId)) {
			Map<String, Object> conMap = (Map<String, Object>) evt.getReturnData();
			if (conMap == null) {
				return;
			}
			this.cancelVersioned(conMap);
		}
		// 关闭合并进度界面后刷新
		else if("mergeProgress".equals(actionId)) {
			// Closing the progress dialog refreshes the list so finished merge steps appear.
			this.reloadAllData();
		}
	}

	// 获取方案
	private FixedItem getFixedItem() {
		// Builds the context from the five F7 fields; all must be set, because a null field fails
		// on getLong, so callers run after itemClick's dimension check.
		DynamicObject modelDy = this.getCtrl("model");
		DynamicObject scenarioDy = this.getCtrl("scenario");
		DynamicObject yearDy = this.getCtrl("year");
		DynamicObject periodDy = this.getCtrl("period");
		DynamicObject entityDy = this.getCtrl("entity");
		FixedItem ctx = FixedItem.newOne(SimpleItem.newOne(modelDy.getLong(ID), modelDy.getString("number")),
				SimpleItem.newOne(scenarioDy.getLong(ID), scenarioDy.getString("number")),
				SimpleItem.newOne(yearDy.getLong(ID), yearDy.getString("number")),
				SimpleItem.newOne(periodDy.getLong(ID), periodDy.getString("number")),
				SimpleItem.newOne(entityDy.getLong(ID), entityDy.getString("number")));
		return ctx;
	}

	// 权限设置
	private void setVisible() {
		// doCheckPermission signals a missing permission by throwing KDBizException. The calculate
		// button shows when the first permission passes, or failing that, the second.
		boolean mergePerm = true;
		try {
			this.doCheckPermission("bcm_mergecontrollist", "/=NALZ=PRF4B");
		} catch (KDBizException e1) {
			mergePerm = false;
		}
		boolean rptPerm = true;
		if(!mergePerm) {
			try {
				this.doCheckPermission("bcm_mergecontrollist", "/=NAJMRI3LY0"); //计算权限
			} catch (KDBizException e1) {
				rptPerm = false;				
			}
		}
		this.getView().setVisible(rptPerm, new String[] { "calculate" });
	
		Long modelId = getCtrlId("model");
		// The config-driven buttons are only recomputed when a model is selected.
		if(modelId!=null){
			// 未设置审批环节时不显示审批
			DynamicObjectCollection flowSteps = FlowStepServiceHelper.getBeforeFlowSteps(modelId);
			// Approval shows only when the model has approval steps.
			this.getView().setVisible(!flowSteps.isEmpty(), ITEM_STAGEAPPR);
			// 业务规则：强制提交按钮
			boolean boolParam = ConfigServiceHelper.getBoolParam(modelId, ConfigEnum.CM025.getNumber());
			this.getView().setVisible(boolParam, ITEM_FORCECOMMIT);
			// 业务规则：是否启用催办功能
			boolean isNotice= ConfigServiceHelper.getBoolParam(modelId, ConfigEnum.IS_NOTICE_BY_REMINDER.getNumber());
			this.getView().setVisible(isNotice, ITEM_REMINDER);
			//是否启用贡献
			boolean isContribution = ConfigServiceHelper.getBoolParam(modelId, "isContribution");
			this.getView().setVisible(isContribution, ITEM_CONTRIBUTE);
			
			// 检查完成未审核按钮显示
			updateCheckStatusView();
		}
		// 版本化状态设置
		String modelNumber = getCtrlNumber("model");
		// Versioned scenarios show the versioning buttons and scenario name, and disable the stage
		// approval, commit, back, archive, unarchive and force commit buttons.
		Long sceneId = getCtrlId("scenario");
		boolean isVersioned = false;
		if (sceneId != null && modelNumber != null) {
			IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(modelNumber, sceneId);
			isVersioned = Boolean.TRUE.equals(sceneNode.getProperty("isversioned"));
		}
		this.getView().setVisible(isVersioned, new String[] { ITEM_VERSIONED, ITEM_CANCEVERSIONED, "scenename" });
		this.getView().setEnable(!isVersioned, new String[] { ITEM_STAGEAPPR, ITEM_STAGECOMMIT, ITEM_STAGEBACK, ITEM_ARCHIVE,ITEM_CANCELARCHIVE, ITEM_FORCECOMMIT });

		//父级跳转隐藏按钮
		this.getView().setVisible(this.getView().getFormShowParameter().getCustomParam("queryParentStatus") == null,
				new String[] { "showparentstatus" });
	}

	/**
	 * Sets up the per-stage status columns and the lock archive button from the stages enabled for
	 * the model and scenario.
	 */
	public void dealDataLockStage() {
		// 从监控卡片进入时不处理
		if(isFromCardMonitor()){
			return;
		}
		Long modelId = getCtrlId("model");
		Long sceneId = getCtrlId("scenario");

		// Without model or scenario, and also when no stage is enabled, the button and all five
		// default stage levels are hidden.
		if(modelId==null||sceneId==null){
			this.getView().setVisible(Boolean.FALSE,new String[]{"lockarchive"});
			setStepVisible(Boolean.FALSE,null);
			return;
		}
		
		List<Tuple<Long, String, String>> stageItems = StageServiceHelper.getEnableStageInfo(modelId, sceneId);
		if(stageItems.isEmpty()) {//无分段隐藏
			this.getView().setVisible(Boolean.FALSE,new String[]{"lockarchive"});
			setStepVisible(Boolean.FALSE,null);
		}else {//有分段显示
			EntryGrid grid = this.getControl("treeentryentity");
			List<String> steps = new ArrayList<>(16);
			// Each enabled stage gets its group column header set to the stage name, keyed by its
			// level; level 2 renames stagegroup2.
			for(Tuple<Long, String, String> stage : stageItems) {
				steps.add(stage.p2);
				String stageLevelKey = "stagegroup" + stage.p2;
				grid.setColumnProperty(stageLevelKey,"header",new LocaleString(stage.p3));
			}
			// All default levels are hidden first and then only the enabled levels shown, so
			// levels from a previous scenario do not stay visible.
			setStepVisible(Boolean.FALSE,null);
			setStepVisible(Boolean.TRUE,steps);
			this.getView().setVisible(Boolean.TRUE,new String[]{"lockarchive"});
		}
	
	}

	private void setStepVisible(boolean isVisible,List<String> steps) {
		// A null list stands for the default levels 1 to 5; each level toggles four columns, so
		// level 3 covers stagegroup3, flowstatusstage3, pcflowstatusstage3 and chkstatusstage3.
		steps= steps==null ? Lists.newArrayList("1","2","3","4","5") :steps;
		steps.forEach(item ->this.getView().setVisible(isVisible,
		new String[]{ "stagegroup"+item,"flowstatusstage"+item, "pcflowstatusstage"+item, "chkstatusstage"+item}));
	}

	/** 设置按钮状态 **/
	public void setBtnEnableStatus(boolean enabled) {
		// Toggles together the items meant for parent organizations; resetStatusOnEntryClick
		// disables them all on a level 1 row and enables them on other parent rows.
		this.getView().setEnable(enabled, new String[] { ITEM_KEYMERGE, ITEM_ALLMERGE,
				 "showprogress", "showoperationlog","calculate", ITEM_CAL, ITEM_CONVERT
				 ,ITEM_CONTRIBUTE, ITEM_MERGE_SUM,"btn_flowstatus","chkcheck", "showchkrecord",
				"showworkpaper", "showadjustlist",ITEM_COMPLETECHECK, ITEM_UNAUDIT
				,"reminder",ITEM_COMPLETECHECK, ITEM_MERGEMONITOR, "taskmonitor" });
	}

	private void resetStatusMultiSelect() {
		// Several rows disable the single-row items, then the versioning and leaf rules may
		// restrict the merge and check items further.
		this.getView().setEnable(false, SINGLE_OPTION_KEYS);
		resetClickControlBySceneVersion();
	}

	public void resetStatusOnEntryClick(int rowidx) {

		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TREE_ENTITY);
		// A row index beyond the entry data is ignored.
		if (entryEntity.size() < rowidx + 1) {
			return;
		}
		DynamicObject selectRow = entryEntity.get(rowidx);
		// Rows at level 1 disable the grouped items and skip the versioning pass.
		if ("1".equals(selectRow.getString("level"))) {
			this.setBtnEnableStatus(false);
		} else {
			if (!selectRow.getBoolean("isleaf")) {
				this.setBtnEnableStatus(true);
			} else {
				// Leaf rows cannot merge, merge sum, remind, complete check, unaudit or open the
				// monitor here; the calculation, check, stage and list items are enabled.
				this.getView().setEnable(Boolean.valueOf(false),
						new String[] { ITEM_KEYMERGE, ITEM_ALLMERGE, ITEM_MERGE_SUM,"reminder",ITEM_COMPLETECHECK, ITEM_UNAUDIT, ITEM_MERGEMONITOR });
				this.getView().setEnable(Boolean.valueOf(true),
						new String[] { "calculate", ITEM_CAL, ITEM_CONVERT,ITEM_CONTRIBUTE, ITEM_CHKCHECK, "showchkrecord", "refresh", ITEM_ARCHIVE, ITEM_CANCELARCHIVE,
								ITEM_STAGECOMMIT,ITEM_STAGEAPPR, ITEM_STAGEBACK, ITEM_FORCECOMMIT,"stagestart",
								 ITEM_COMPLETECHECK, ITEM_UNAUDIT,
								   ITEM_MERGEMONITOR , "showprogress", "showoperationlog","showworkpaper","showadjustlist", "taskmonitor"});
			}
			// The versioning and leaf rules run last, so they override the settings above.
			resetClickControlBySceneVersion();
		}
	}

	private void resetClickControlBySceneVersion() {
		Long modelId = getCtrlId("model");
		Long scenarioId = getCtrlId("scenario");
		// Only with model and scenario set. In a versioned scenario, for example two rows with one
		// unversioned, the ALL_VERSIONED_KEYS items are disabled and the PART_VERSIONED_KEYS items
		// stay enabled.
		if (modelId != null && scenarioId != null) {
			List<DynamicObject> selectRows = this.getSelectRows();
			if (MergeControlHelper.isQuoteScene(modelId, scenarioId)) {
				List<DynamicObject> notVersions = selectRows.stream().filter(d->!d.getBoolean("isversioned")).collect(Collectors.toList());
				this.getView().setEnable(!selectRows.isEmpty() && notVersions.isEmpty(), ALL_VERSIONED_KEYS.toArray(new String[0]));
				this.getView().setEnable(!selectRows.isEmpty() && notVersions.size()<selectRows.size(),PART_VERSIONED_KEYS.toArray(new String[0]));
			}
			// Any leaf row in the selection disables the merge, check status and monitor items; a
			// selection of parents only enables complete check and unaudit again.
			if(this.getSelectRows().stream().anyMatch(e -> e.getBoolean("isleaf"))) {
				this.getView().setEnable(false, new String[] { ITEM_KEYMERGE, ITEM_ALLMERGE, ITEM_MERGE_SUM, ITEM_COMPLETECHECK, ITEM_UNAUDIT, ITEM_MERGEMONITOR });
			} else {
				this.getView().setEnable(true, new String[] { ITEM_COMPLETECHECK, ITEM_UNAUDIT });
			}
		}
	}

	/** 展示确认框 **/
	private void showConfirmDialog(String formId, String itemName,FixedItem fixedItem) {
		// Opens a modal confirm form; the item name is both the dialog type and the close callback
		// id, so closedCallBack receives the MergeCondition under that key.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(formId);
		if (itemName.equals(ITEM_CONVERT)) {
			showParameter.setCaption(ResManager.loadKDString("报表折算操作确认", "MergeControlListPlugin_11",
					"fi-bcm-formplugin", new Object[0]));
		}

		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParam("dialogtype", itemName);// 操作类型
		showParameter.setCustomParam("modelId", this.getCtrlId("model"));
		showParameter.setCustomParam("scenarioId", this.getCtrlId("scenario"));
		showParameter.setCustomParam("yearId", this.getCtrlId("year"));
		showParameter.setCustomParam("yearNum", this.getCtrlNumber("year"));
		showParameter.setCustomParam("periodId", this.getCtrlId("period"));
		// The fixed item travels Base64-serialized, so the dialog gets the same context.
		showParameter.setCustomParam("ctxContext", SerializationUtils.serializeToBase64(fixedItem));
		DynamicObject selectRow = this.getSelectRow();
		// For a parent organization the form also gets its number and member id.
		if (!selectRow.getBoolean("isleaf")) { // 非明细组织
			showParameter.setCustomParam("selectOrgNumber", selectRow.getString("number"));
			showParameter.setCustomParam("selectOrgId", selectRow.getLong("memberid"));
		}

		CloseCallBack closeCallBack = new CloseCallBack(this, itemName);
		showParameter.setCloseCallBack(closeCallBack);

		this.getView().showForm(showParameter);
	}

	// 显示查看进度页面
	private void showMergeProgress(Long mergeProgressId) {
		// Opens the progress dialog for the current context; a null id sends no mergeProgressId,
		// and closing the dialog reloads the list through the mergeProgress callback.
		FormShowParameter param = new FormShowParameter();
		param.setFormId("bcm_showprogress");
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setCustomParam("KEY_MODEL_ID", this.getCtrlId("model"));
		param.setCustomParam("scenario", this.getCtrlId("scenario"));
		param.setCustomParam("year", this.getCtrlId("year"));
		param.setCustomParam("period", this.getCtrlId("period"));
		param.setCloseCallBack(new CloseCallBack(this, "mergeProgress"));
		if (null != mergeProgressId) {
			param.setCustomParam("mergeProgressId", mergeProgressId);
		}
		this.getView().showForm(param);
	}

	// 显示页签切换
	private void showPageByConfig(String data) {
		// Reads pageItem from the returned JSON into the page cache and rebuilds the rows in that
		// display mode; a result without pageItem fails on toString.
		HashMap<String, Object> returnData = (HashMap<String, Object>) SerializationUtils.fromJsonString(data,
				HashMap.class);
		String pageItem = returnData.get(PAGE_ITEM).toString();
		this.getPageCache().put(PAGE_ITEM, pageItem);
		this.loadEntityMember(true);
	}

	// 前往操作日志
	private void openOperationLog() {
		// The log page id is derived from this page's id, so a log tab already open from this list
		// is activated and refreshed instead of opened again.
		String pageId = this.getView().getPageId() + "mergeoperationlog";
		IFormView view = this.getView();
		IFormView parentView = view.getParentView();
		IFormView mainPageView = view.getMainView();
		IFormView childView = null;
		if (null != mainPageView) {
			childView = mainPageView.getView(pageId);
		}
		// A new tab needs a model; the selected row's id is passed as selectedOrgid, and the tab
		// opens from the parent view when there is one.
		if (childView == null) {
			Long modelId = this.getCtrlId("model");
			if (modelId == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择“体系”。", "MergeControlListPlugin_0",
						"fi-bcm-formplugin", new Object[0]));
				return;
			}
			FormShowParameter param = new FormShowParameter();
			param.setPageId(pageId);
			param.setFormId("bcm_mergeoperationlog");
			param.setCustomParam("fromMerge", true);
			param.setCustomParam("model", modelId);
			param.setCustomParam("scenario", this.getCtrlId("scenario"));
			param.setCustomParam("year", this.getCtrlId("year"));
			param.setCustomParam("period", this.getCtrlId("period"));
			DynamicObject selectedRow = this.getSelectRow();
			param.setCustomParam("selectedOrgid", selectedRow.getString(ID));
			if (null != parentView) {
				XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(),parentView, param);
				parentView.showForm(param);
				view.sendFormAction(parentView);
			} else {
				XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(),this.getView(), param);
				this.getView().showForm(param);
			}
		} else {
			childView.activate();
			view.sendFormAction(childView);
		}
	}

	/**
	 * 分段审批、分段退回、提交操作
	 */
	public void openSelectStepForm(StageOpTypeEnum opEnum) {
		// Ordinary stage operations are never forced.
		this.openSelectStepForm(opEnum,false);
	}

	public void openSelectStepForm(StageOpTypeEnum opEnum, boolean isForce) {
		Long modelId = getCtrlId("model");
		Long sceneId = getCtrlId("scenario");
		Long yearId = getCtrlId("year");
		Long periodId = getCtrlId("period");
		//判断是否开启分段
		boolean isShowStage = false;
		// isShowStage is true only when all four context values are set and the scenario has
		// enabled stages; it makes the dialog taller.
		if (modelId!=null && sceneId!=null && yearId!=null && periodId!=null) {
			List<Tuple<java.lang.Long, String, String>> stageList = StageServiceHelper.getEnableStageInfo(modelId,sceneId);
			if(!stageList.isEmpty()) {
				isShowStage = true;
			}
		}
		FormShowParameter param = new FormShowParameter();
		param.setCaption(opEnum.getText());
		param.setFormId("bcm_selectflowstep");
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setCustomParam("modelId", modelId);
		param.setCustomParam("sceneId", sceneId);
		param.setCustomParam("yearId", yearId);
		param.setCustomParam("periodId", periodId);
		param.setCustomParam("isShowStage", isShowStage);
		param.setCustomParam("stageaction", opEnum.getCode());
		param.setCloseCallBack(new CloseCallBack(this,ITEM_STAGEOP));

		StyleCss css = new StyleCss();
		css.setWidth("620");
		// The dialog is 620 wide; approval is 655 or 455 high and other operations 595 or 395,
		// depending on isShowStage.
		if (opEnum == StageOpTypeEnum.APPR) {
			css.setHeight(isShowStage ? "655" : "455");
		} else {
			css.setHeight(isShowStage ? "595" : "395");
		}
		if (isForce) {
			// Only force commit sets this flag; the dialog result still returns through stageop.
			param.setCustomParam("forcecommit",true);
		}

		param.getOpenStyle().setInlineStyleCss(css);
		this.getView().showForm(param);
	}

	private void openForceSelectStepForm() {
		// Force commit is a commit opened with the force flag.
		StageOpTypeEnum opEnum = StageOpTypeEnum.COMMIT;
		this.openSelectStepForm(opEnum,true);
	}

	/*
	 * 同一个页面最多只能打开一个检查列表
	 * */
	private void openChkReport() {
		// The check report permission is checked before anything opens.
		doCheckPermission("bcm_chkspeechlist", "47150e89000000ac");
		IFormView mainPageView = this.getView().getMainView();
		String modelId = UserSelectUtil.getF7SelectId(this.getView(), "model");
		String sceneId = UserSelectUtil.getF7SelectId(this.getView(), "scenario");
		String yearId = UserSelectUtil.getF7SelectId(this.getView(), "year");
		String periodId = UserSelectUtil.getF7SelectId(this.getView(), "period");
		int[] selectRows = this.<TreeEntryGrid>getControl(TREE_ENTITY).getSelectRows();
		// Uses the first selected row or, with none, the first row of the tree.
		DynamicObject treeEntity = this.getModel().getEntryEntity(TREE_ENTITY).get(selectRows == null || selectRows.length==0 ? 0 :selectRows[0]) ;
		long treeEntityId= 0L;
		// The id stays 0 for the row numbered Entity, and the scheme is then looked up with 0.
		if(treeEntity.get("number")!=null  && !"Entity".equals(treeEntity.get("number"))) {
			treeEntityId= treeEntity.getLong(ID);
		}
		String cslSchemeId = mergeService.getSchemeById(this.getCtrlId("model"), treeEntityId);
		// The tab id combines this page's id and the organization id.
		String pageId = this.getView().getPageId() + "openChkReport" + treeEntityId;

		// A tab already open for this organization gets the current dimensions and scheme written
		// in and is activated.
		if(mainPageView != null && mainPageView.getView(pageId) != null) {
			IFormView pageView = mainPageView.getView(pageId);
			pageView.getModel().setValue("model", modelId);
			pageView.getModel().setValue("scenario", sceneId);
			pageView.getModel().setValue("year", yearId);
			pageView.getModel().setValue("period", periodId);
			pageView.getModel().setValue("cslscheme", cslSchemeId);
			pageView.activate();
			this.getView().sendFormAction(pageView);//要求激活并刷新数据
		}else{
			// Otherwise an earlier check report tab from this page, found through the page cache,
			// is only activated without updating its values, so one page keeps one check report
			// tab.
			if(mainPageView != null && this.getPageCache().get(CACHE_CHK_REPORT_TAB) != null) {
				IFormView view = mainPageView.getView(this.getPageCache().get(CACHE_CHK_REPORT_TAB));
				if(view !=null) {
					view.activate();
					this.getView().sendFormAction(view);
					return;
				}
			}
			// The new tab id is cached before the form opens.
			this.getPageCache().put(CACHE_CHK_REPORT_TAB,pageId);
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("bcm_chkspeechlist");
			showParameter.setPageId(pageId);
			showParameter.setCustomParam("page", "MergeControl");
			showParameter.setCustomParam("model", modelId);
			showParameter.setCustomParam("scenario", sceneId);
			showParameter.setCustomParam("year", yearId);
			showParameter.setCustomParam("period", periodId);
			showParameter.setCustomParam("entity", treeEntity.getString(ID));
			showParameter.setCustomParam("cslscheme", cslSchemeId);
			XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(),this.getView(),showParameter);
			this.getView().showForm(showParameter);
		}
	}


	private void openAdjustList() {
		// Opens or reactivates one adjustment list tab per organization member id for this page.
		if(checkSelectOneData()) {
			IFormView mainPageView = this.getView().getMainView();
			DynamicObject selectedRow = this.getSelectRow();
			String pageId = this.getView().getPageId() + "adjust" + selectedRow.getString("memberid");

			if(mainPageView != null && mainPageView.getView(pageId) != null) {
				IFormView pageView = mainPageView.getView(pageId);
				pageView.activate();
				this.getView().sendFormAction(pageView);//要求激活并刷新数据
			}else{
				FormShowParameter formShowParameter = new FormShowParameter();
				formShowParameter.setFormId("bcm_rptadjust_list");
				formShowParameter.setPageId(pageId);
				formShowParameter.setStatus(OperationStatus.EDIT);
				formShowParameter.setCustomParam("enterType", "mergeView");
				formShowParameter.setCustomParam("selectedOrgid", selectedRow.getLong("memberid"));
				formShowParameter.setCustomParam("adjustStatus", selectedRow.getInt("adjuststatus"));
				formShowParameter.setCustomParam("modelId", this.getCtrlId("model"));
				formShowParameter.setCustomParam("scenarioId", this.getCtrlId("scenario"));
				formShowParameter.setCustomParam("yearId", this.getCtrlId("year"));
				formShowParameter.setCustomParam("perioId", this.getCtrlId("period"));
				// A new tab opens from the parent view, or from this view when there is none.
				IFormView pageView = this.getView().getParentView();
				if(pageView == null) {
					pageView =  this.getView();
				}
				XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(),pageView,formShowParameter);
				pageView.showForm(formShowParameter);
				this.getView().sendFormAction(pageView);//要求激活并刷新数据
			}
		}
	}

	private void openWorkPaperList() {
		// 以当前选中的组织打开
		if(checkSelectOneData()) {
			// Same tab reuse as the adjustment list, keyed by workpaper and member id; this form's
			// guide page parameter is passed through.
			DynamicObject selectedRow = this.getSelectRow();
			IFormView mainPageView = this.getView().getMainView();
			String pageId = this.getView().getPageId() + "workpaper" + selectedRow.getString("memberid");

			if(mainPageView != null && mainPageView.getView(pageId) != null) {
				IFormView pageView = mainPageView.getView(pageId);
				pageView.activate();
				this.getView().sendFormAction(pageView);//要求激活并刷新数据
			}else{
				ListShowParameter formShowParameter = new ListShowParameter();
				formShowParameter.setFormId("bcm_workpaper_list");
				formShowParameter.setPageId(pageId);
				formShowParameter.setCustomParam("KEY_MODEL_ID", this.getCtrlId("model"));
				formShowParameter.setCustomParam("model", this.getCtrlId("model"));
				formShowParameter.setCustomParam("scenario", this.getCtrlId("scenario"));
				formShowParameter.setCustomParam("year", this.getCtrlId("year"));
				formShowParameter.setCustomParam("period", this.getCtrlId("period"));
				formShowParameter.setCustomParam("common_guide_page", this.getView().getFormShowParameter().getCustomParam("common_guide_page"));
				formShowParameter.setCustomParam("selectedOrgid", selectedRow.getString("memberid"));
				formShowParameter.setCaption(ResManager.loadKDString("工作底稿列表","MergeControlListPlugin_51","fi-bcm-formplugin",new Object[0]));

				IFormView parentView = this.getView().getParentView();
				if(parentView == null) {
					parentView =  this.getView();
				}
				XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(),parentView, formShowParameter);
				parentView.showForm(formShowParameter);
				this.getView().sendFormAction(parentView);//要求激活并刷新数据
			}
		}
	}


	private void openShowConfig() {
		// Needs model, scenario, year, period and currency; the current display mode is passed so
		// the dialog can preset it.
		if (!this.checkSelectParam(true)) {
			return;
		}
		FormShowParameter showParameter = new FormShowParameter();
		if (this.getPageCache().get(PAGE_ITEM) != null) {
			showParameter.setCustomParam(PAGE_ITEM, this.getPageCache().get(PAGE_ITEM));
			// Also toggles the elicit_data control for table mode.
			this.getView().setVisible("show_table".equals(this.getPageCache().get(PAGE_ITEM)), new String[] { "elicit_data" });
		}
		showParameter.setFormId("bcm_showconfig");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		CloseCallBack closeCallBack = new CloseCallBack(this, ITEM_SHOWCONFIG);
		showParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(showParameter);
	}

	private void openVerSelectForm(boolean isVersioned) {
		// One form serves both directions; the flag and caption differ, and the callback id
		// matches ITEM_VERSIONED or ITEM_CANCEVERSIONED.
		OpItemEnum opEnum = isVersioned ? OpItemEnum.VERSION:OpItemEnum.CANCELVERSION;
		FormShowParameter param = new FormShowParameter();
		param.setCaption(opEnum.getName());
		param.setFormId("bcm_versionedconfirm");
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setCustomParam("isVersioned", isVersioned);
		param.setCloseCallBack(new CloseCallBack(this, isVersioned?"versioned":"cancelversioned"));
		this.getView().showForm(param);
	}

	private boolean checkSelectParam(boolean showTips) {
		// Checks the five context fields other than entity; with showTips false it only reports
		// the result.
		DynamicObject modelDyn = getCtrl("model");
		DynamicObject sceneDyn = getCtrl("scenario");
		DynamicObject yearDyn = getCtrl("year");
		DynamicObject periodDyn = getCtrl("period");
		DynamicObject currency = getCtrl("currency");
		if (modelDyn == null || sceneDyn == null || yearDyn == null || periodDyn == null || currency == null) {
			// 执行"体系、情景、财年、期间、币种"不能为空
			if (showTips) {
				this.getView().showTipNotification(ResManager.loadKDString("体系、情景、财年、期间、币种不能为空。",
						"MergeControlListPlugin_2", "fi-bcm-formplugin", new Object[0]));
			}
			return false;
		}
		return true;
	}


	private void loadEntityMember(final boolean isClearCache) {
		// Rebuilds the organization rows; isClearCache true also sets the tree expansion after
		// loading.
		Long modelId =getCtrlId("model");
		Long sceneId =getCtrlId("scenario");
		Long yearId =getCtrlId("year");
		Long periodId =getCtrlId("period");
		Long entityId =getCtrlId("entity");
		String currencyNum =getCtrlNumber("currency");
		String pageItem = this.getPageCache().get(PAGE_ITEM);
		// Any missing context value, entity and currency included, empties the grid.
		if (!(modelId!=null && sceneId!=null && yearId!=null && periodId!=null && entityId!=null && currencyNum!=null) ) {
			this.getModel().deleteEntryData(TREE_ENTITY);
			return;
		}
		// For positive ids, an organization from a rate organization view is rejected and the
		// field cleared.
		if (modelId > 0 && entityId > 0) {
			if(CslSchemeServiceHelper.checkOrgIsRateOrgById(modelId, entityId)) {
			     this.getView().showTipNotification(ResManager.loadKDString("请选择非汇率组织视图的组织。",
			    		 "MergeControlListPlugin_62","fi-bcm-formplugin", new Object[0]));
                 this.getModel().setValue("entity", null);
			     return;
			}
			if (!"show_table".equals(pageItem)) {

				// 判断权限
				PermissionService instance = PermissionServiceImpl.getInstance(modelId);
				// In tree mode the user needs permission on the chosen organization in the Entity
				// dimension; without it the grid and field are cleared.
				Long dimId = MemberReader.getDimensionIdByNum(modelId, "Entity");
				if (instance.hasNoPerm(dimId, entityId)) {
					this.getModel().deleteEntryData(TREE_ENTITY);
					this.getView().showTipNotification(ResManager.loadKDString("当前组织无权，请选择其他有权限的组织。",
							"MergeControlListPlugin_66", "fi-bcm-formplugin", new Object[0]));

					this.getModel().setValue("entity", null);
					return;
				}
			}
		}
		// Existing rows are removed before the query, so the grid never mixes old and new rows.
		this.getModel().deleteEntryData(TREE_ENTITY);
		EntryType entityType = (EntryType) this.getModel().getDataEntityType()
				.getAllEntities().get(TREE_ENTITY);
		boolean queryParentStatus = this.getView().getFormShowParameter().getCustomParam("queryParentStatus") != null;
		// The service query gets the fixed context, entry type, display mode, process, monitor
		// card flag, parent query flag and currency number.
		DynamicObjectCollection orgTree = mergeService.queryMergeControlEntity(getFixedItem(),entityId,
				entityType,pageItem,true,getProcess(),isFromCardMonitor(),queryParentStatus,currencyNum);
		
		if(CollectionUtils.isNotEmpty(orgTree)) {
			// 业务规则需要加载字段
			List<String> properties = mergeService.getProperties(modelId,sceneId,yearId,periodId,isFromCardMonitor());
			if (!"show_table".equals(pageItem)) {
				// 构建树形分录
				TreeEntryGrid treeEntry = this.getControl(TREE_ENTITY);
				//返回值组织的最高层级
				int parentLevel=orgTree.get(0).getInt("level");
				TreeEntryEntityUtil.createCompleteTreeEntryForMerge(this.getView(),orgTree, properties,String.valueOf(parentLevel));
				// Only a fresh load changes expansion: a parent status query expands the whole
				// tree, otherwise the first node expands.
				if(isClearCache) {
					if(queryParentStatus) {//查询父级状态时全部展开
						treeEntry.setCollapse(false);	
					}else {
						treeEntry.expandOne(0);
					}
				}
				// The first row is selected after every tree load.
				treeEntry.selectRows(0);
			} else {
				// Table mode inserts rows in batch, each row's values taken in the order of
				// properties.
				BatchInsertService<DynamicObject> bs = new BatchInsertService<>(TREE_ENTITY,properties.toArray(new String[0]));
				bs.batchCreateNewEntryRow(this.getView(), orgTree, mcData -> {
					List<Object> mcRowData = new ArrayList<>(10);
					properties.forEach(p -> mcRowData.add(mcData.get(p)));
					return mcRowData.toArray();
				});
			}
		}
		//导出隐藏与显示
		this.getView().setVisible("show_table".equals(pageItem), new String[] { "elicitdata" });
		this.getView().updateView(TREE_ENTITY);
	}
	/**整体刷新界面*/
	private void reloadAllData() {
		// Reloads without changing the tree expansion.
		this.loadEntityMember(false);
		this.getView().setVisible(false, new String[] { "elicit_data" });
		// Table mode shows the export control and returns early, skipping the check status buttons
		// and stage columns.
		if ("show_table".equals(this.getPageCache().get(PAGE_ITEM))) {
			this.getView().setVisible(true, new String[] { "elicit_data" });
			return;
		}
		/*更新检查完成未审核/检查未完成按钮显示*/
		updateCheckStatusView();
		//分段锁定校验
		dealDataLockStage();
	}

	//保存用户选择
	private void saveUserSelect() {
		// Saves only when all six fields have an id; otherwise the previous selection stays.
		String modelId = UserSelectUtil.getF7SelectId(this.getView(), "model");
		String sceneId = UserSelectUtil.getF7SelectId(this.getView(), "scenario");
		String yearId = UserSelectUtil.getF7SelectId(this.getView(), "year");
		String periodId = UserSelectUtil.getF7SelectId(this.getView(), "period");
		String entityId = UserSelectUtil.getF7SelectId(this.getView(), "entity");
		String currencyId = UserSelectUtil.getF7SelectId(this.getView(), "currency");
		if (StringUtils.isBlank(modelId) || StringUtils.isBlank(sceneId) || StringUtils.isBlank(yearId)
				|| StringUtils.isBlank(periodId) || StringUtils.isBlank(entityId) || StringUtils.isBlank(currencyId))
			return;
		UserSelectModel userModel = new UserSelectModel();
		userModel.setApplication(ModelUtil.queryApp(this.getView()));
		userModel.setModel(modelId);
		userModel.setScene(sceneId);
		userModel.setPeriod(periodId);
		userModel.setYear(yearId);
		userModel.setOrg(entityId);
		userModel.setModifier(RequestContext.getOrCreate().getUserId());
		userModel.setCurrency(currencyId);
		UserSelectUtil.savetUserSelect(userModel);
	}
	// 多选时只能选择明细组织
	private boolean onlySelectedLeafChk() {
		// A single row always passes. From two rows on, any non-leaf row fails, so a parent plus a
		// leaf returns false with a tip.
		boolean result = true;
		List<DynamicObject> rows = this.getSelectRows();
		if (rows.size() < 2) {
			rows.clear();
			return true;
		}

		long count = rows.stream().filter(t -> !t.getBoolean("isleaf")).count();
		if (count > 0) {
			result = false;
			this.getView().showTipNotification(ResManager.loadKDString("请选择明细组织。", "MergeControlListPlugin_22",
					"fi-bcm-formplugin", new Object[0]));
		}
		rows.clear();
		return result;
	}

	// 获取选中行
	private DynamicObject getSelectRow() {
		// Returns the first selected row; the exception message matches the one raised by
		// getSelectRows.
		if (CollectionUtils.isNotEmpty(this.getSelectRows())) {
			return this.getSelectRows().get(0);
		} else {
			throw new KDBizException(ResManager.loadKDString("请选择一条数据。", "MergeControlListPlugin_21",
					"fi-bcm-formplugin", new Object[0]));
		}
	}
	
	/**
	 * 过滤掉没有写权限的组织、若当前是版本化情景，同时过滤掉没有版本化的组织
	 * @return List<DynamicObject>
	 */
	
	private List<DynamicObject> getSelectRowsFilterVersion(){
		// Keeps the rows whose member id the user may write in the Entity dimension; an empty
		// result throws.
		List<DynamicObject> selectRows = this.getSelectRows();
		List<Long> orgIds = selectRows.stream().map(r -> r.getLong("memberid")).collect(Collectors.toList());
		//写权限
		Set<Long> hasWritePermOrgIds = PermissionServiceImpl.getInstance(this.getModelId()).matchWritePermMembers(MemberReader.getDimensionIdByNum(this.getModelId(), "Entity"), "bcm_entitymembertree", orgIds);
		selectRows = selectRows.stream().filter(r -> hasWritePermOrgIds.contains(r.getLong("memberid"))).collect(Collectors.toList());
		if(selectRows.isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("所选组织范围中，不存在读写权限的组织。", "MergeControlListPlugin_77", "fi-bcm-formplugin", new Object[0]));
		}
		//版本化情景过滤掉为未版本化的组织
		if(MergeControlHelper.isQuoteScene(this.getCtrlId("model"), this.getCtrlId("scenario"))) {
			selectRows = selectRows.stream().filter(d->d.getBoolean("isversioned")).collect(Collectors.toList());
			if(selectRows.isEmpty()) {
				throw new KDBizException(ResManager.loadKDString("版本化情景下，不存在已版本化的组织。", "MergeControlListPlugin_78", "fi-bcm-formplugin", new Object[0]));
			}
		}
		return selectRows;
	}

	// 获取选中行
	private List<DynamicObject> getSelectRows() {
		// Each call reads the grid selection again and returns a new list; selected indexes
		// without an entry row are skipped, and no row at all raises KDBizException.
		List<DynamicObject> rows = new ArrayList<>(10);
		int[] rs = this.getTreeSelectedRows();
		for (int r : rs) {
			if (this.getModel().getEntryRowEntity(TREE_ENTITY, r) != null) {
				rows.add(this.getModel().getEntryRowEntity(TREE_ENTITY, r));
			}
		}
		if (rows.size() == 0) {
			throw new KDBizException(ResManager.loadKDString("请选择一条数据。", "MergeControlListPlugin_21", "fi-bcm-formplugin", new Object[0]));
		}
		return rows;
	}

	/**
	 * 获取当前选中的行
	 */
	private int[] getTreeSelectedRows() {
		TreeEntryGrid treeEntry = this.getControl(TREE_ENTITY);
		return treeEntry.getSelectRows();
	}

	private String getProcess() {
		return (String) getModel().getValue("process");
	}

	private DynamicObject getCtrl(String ctl) {
		return (DynamicObject) this.getModel().getValue(ctl);
	}

	/**
	 * Returns null for an empty field; the context checks in this class rely on that.
	 */
	private Long getCtrlId(String ctl) {
		DynamicObject obj = this.getCtrl(ctl);
		return obj!=null? obj.getLong("id"):null;
	}

	private String getCtrlNumber(String ctl) {
		DynamicObject obj = this.getCtrl(ctl);
		return obj!=null? obj.getString("number") : null;

	}
	@Override
	protected Map<String, Object> getF7CustomData(String f7Key) {
		// Only the entity F7 gets custom data; any other key gets an empty map.
		if ("entity".equals(f7Key)) {
			Map<String, Object> customData = new HashMap<>(16);
			DynamicObject yearDy = getCtrl("year");
			String periodId = UserSelectUtil.getF7SelectId(this.getView(), "period");
			DynamicObject scenarioDy = getCtrl("scenario");
			// Year, period and scenario are added only when set, so the picker can filter by them.
			if (yearDy != null) {
				customData.put("yearNum", yearDy.getString("number"));
				customData.put("yearId", yearDy.getLong(ID));
			}
			if (periodId != null) customData.put("periodId", periodId);
			if (scenarioDy!= null)	customData.put("scenarioId", scenarioDy.getLong(ID));

			// Shared members are included and rate organization views disabled.
			customData.put("isContainShare", true);
			customData.put("disableRateCls",true);
			
			// In table mode the member picker skips its permission check.
			if ("show_table".equals(this.getPageCache().get(PAGE_ITEM))) {
				customData.put("selectMemberCheckPerm", false);
			}
			customData.put("org_fuzzySearch_flag",1);
			
			DynamicObject entityDy = getCtrl("entity");
			// The scheme of the currently selected organization is passed as cslscheme.
			if (entityDy != null) {
				customData.put("cslscheme", entityDy.getLong("cslscheme_id"));
			}
			
			return customData;
		}
		return Collections.emptyMap();
	}

	/** 启动一键合并任务 **/
	private void executeCslInOne(MergeCondition condition) {
		// Runs one-key merge for the first selected row only and shows its progress, or a tip when
		// no progress id comes back.
		DynamicObject selectRow = this.getSelectRow();
		long orgId = selectRow.getLong("id");
		String orgNumber = selectRow.getString("number");
		FixedItem fixedItem = this.getFixedItem();
		fixedItem.setOrg(SimpleItem.newOne(orgId, orgNumber));
		Long mergeProgressId = mergeService.executeCslInOne(fixedItem, condition);
		if (null != mergeProgressId) {
			this.showMergeProgress(mergeProgressId);
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("当前合并进度不存在，请重新执行”智能合并“操作。",
					"MergeControlListPlugin_7", "fi-bcm-formplugin", new Object[0]));
		}
	}

	/** 启动计算任务 **/
	private void executeCalculateByTaskJob(MergeCondition condition) {
		FixedItem fixedItem = this.getFixedItem();
		// Calculation uses the writable, versioned rows sorted by level descending, so levels 2,
		// 4, 3 run as 4, 3, 2; the task is created with type 1.
		List<SimpleItem> orgList = this.getSelectRowsFilterVersion().stream()
				.sorted(Comparator.comparingInt((DynamicObject t)->t.getInt("level")).reversed())//按层级倒序执行
				.map(r -> SimpleItem.newOne(r.getLong("id"), r.getString("number")))
				.collect(Collectors.toList());
		fixedItem.setOrgList(orgList);
		RealTimeJobHelper.createTask(this, condition, fixedItem, "1");
	}

	/** 启动折算任务 **/
	private void executeConvertByTaskJob(MergeCondition condition) {
		FixedItem fixedItem = this.getFixedItem();
		// Same filtering and ordering as calculation, created with task type 2.
		List<SimpleItem> orgList = this.getSelectRowsFilterVersion().stream()
				.sorted(Comparator.comparingInt((DynamicObject t)->t.getInt("level")).reversed())//按层级倒序执行
				.map(r -> SimpleItem.newOne(r.getLong("id"), r.getString("number")))
				.collect(Collectors.toList());
		fixedItem.setOrgList(orgList);
		RealTimeJobHelper.createTask(this, condition, fixedItem, "2");
	}

	/**
	 * 分段审批、退回、提交操作，调用接口
	 */
	@SuppressWarnings("unchecked")
	private void stageOp(Map<String, Object> resultMap) {
		// Applies the operation from the step dialog to all selected rows; the dialog map supplies
		// stageoptype, includeson and stageId.
		FixedItem fixedItem = this.getFixedItem();
		List<SimpleItem> orgList = this.getSelectRows().stream()
				.map(r -> SimpleItem.newOne(r.getLong("id"), r.getString("number"))).collect(Collectors.toList());
		fixedItem.setOrgList(orgList);
		String opType = (String) resultMap.get("stageoptype");
		String includeSon = (String) resultMap.get("includeson");
		String stageId = (String) resultMap.get("stageId"); //分段ID
		// An unknown code leaves the texts empty and skips the log entry.
		StageOpTypeEnum opEnum = StageOpTypeEnum.getEnumByCode(opType);
		String opTypeText = "";
		String opTypeItem = "";
		if (opEnum != null) {
			opTypeText = opEnum.getText();
			opTypeItem = opEnum.getItem();
		}
		String pcCurrencyNumber = ConvertServiceHelper.isEffectPcNumber(this.getCtrlNumber("currency"))
				? this.getCtrlNumber("currency") : null;
		// The translation currency is added to the map before the service reads it.
		resultMap.put("pcCurrencyNumber", pcCurrencyNumber);
		// The service call runs through MethodOpProxy with the operation item of the code.
		ResultBox result = MethodOpProxy.createInstance(this.getBizAppId(), fixedItem.getModelNum(),this.getClass(),opTypeItem)
				.executeWithResult( () -> mergeService.stageOp(fixedItem, resultMap));
		StringBuilder message = new StringBuilder();
		// The log text lists the scenario, year and period numbers, the stage name when one was
		// chosen, and the first row's number and name.
		message.append(fixedItem.getScenarioNum()).append(" ");
		message.append(fixedItem.getFyNum()).append(" ");
		message.append(fixedItem.getPeriodNum()).append(" ");
		if(StringUtils.isNotBlank(stageId)) {
			DynamicObject stage = StageServiceHelper.getStageById(LongUtil.toLong(stageId));
			message.append(stage.getString("name")).append(" ");
		}

		DynamicObject selectRow = this.getSelectRow();
		String number = selectRow.getString("number");
		String name = selectRow.getString("name");
		message.append(number).append(" ").append(name);

		// More than one row adds the count, so three rows append the phrase with 3.
		if (this.getSelectRows().size() > 1  ) {
			message.append(" ").append(
					String.format(ResManager.loadKDString("及所有选择的%d家组织", "MergeControlListPlugin_34",
							"fi-bcm-formplugin", new Object[0]), this.getSelectRows().size()));
		}
		// includeson 2 adds the direct subordinates phrase and 3 the all subordinates phrase;
		// other values add nothing.
		if ("2".equals(includeSon)) {
			message.append(ResManager.loadKDString("直接下级","MergeControlListPlugin_35","fi-bcm-formplugin", new Object[0]));
		} else if ("3".equals(includeSon)) {
			message.append(ResManager.loadKDString("所有下级","MergeControlListPlugin_36","fi-bcm-formplugin", new Object[0]));
		}
		// Success shows a notice; otherwise the per-record messages are shown one per line and
		// appended to the log text.
		if (result.isSuccess()) {
			String msg = String.format(
					ResManager.loadKDString("“%s”已完成。", "MergeControlListPlugin_31", "fi-bcm-formplugin", new Object[0]),
					opTypeText);
			this.getView().showSuccessNotification(msg);
			message.append(msg);
		} else {
			String title = String.format(
					ResManager.loadKDString("“%s”存在未处理的记录。", "MergeControlListPlugin_32", "fi-bcm-formplugin", new Object[0]),
					opTypeText);
			List<MessageInfo> messageList = result.getMessageList();
			List<String> msgs = messageList.stream().map(MessageInfo::getMessage).collect(Collectors.toList());
			this.getView().showMessage(title, Joiner.on("\n").join(msgs), MessageTypes.Default);
			message.append(title).append(" ");
			message.append(Joiner.on("\n").join(msgs));
		}

		if (opEnum != null) {
			this.writeMultiLangLog(OpNameMultiLangEnumBridge.genOpNameBridge(opEnum.getBridge(),opEnum.getItem()), OPDescMultiLangEnumBridge.genUnTransBridge(message.toString()));
		}
		// The list reloads whatever the outcome.
		this.reloadAllData();
	}

	/** 执行归档，可以针对多组织操作 **/
	private void archive() {
		// Archives all selected rows and logs the outcome the same way as stageOp, under the
		// Archive operation name.
		FixedItem fixedItem = this.getFixedItem();
		List<SimpleItem> orgList = this.getSelectRows().stream()
				.map(r -> SimpleItem.newOne(r.getLong("id"), r.getString("number"))).collect(Collectors.toList());
		fixedItem.setOrgList(orgList);

		ResultBox result = mergeService.archive(fixedItem);
		StringBuilder message = new StringBuilder();
		message.append(fixedItem.getScenarioNum()).append(" ");
		message.append(fixedItem.getFyNum()).append(" ");
		message.append(fixedItem.getPeriodNum()).append(" ");
		DynamicObject selectRow = this.getSelectRow();
		String number = selectRow.getString("number");
		String name = selectRow.getString("name");
		message.append(number).append(" ").append(name);
		if (this.getSelectRows().size() > 1  ) {
			message.append(" ").append(String.format(ResManager.loadKDString("及所有选择的%d家组织", "MergeControlListPlugin_34",
							"fi-bcm-formplugin", new Object[0]), this.getSelectRows().size()));
		}
		if (result.isSuccess()) {
			String msg = String.format(ResManager.loadKDString("“%s”已完成。", "MergeControlListPlugin_31", "fi-bcm-formplugin", new Object[0]),
					OpItemEnum.ARCHIVE.getName());
			this.getView().showSuccessNotification(msg);
			message.append(msg);
		} else {
			String title = String.format(
					ResManager.loadKDString("“%s”存在未处理的记录。", "MergeControlListPlugin_32", "fi-bcm-formplugin", new Object[0]),
					OpItemEnum.ARCHIVE.getName());
			List<MessageInfo> messageList = result.getMessageList();
			List<String> msgs = messageList.stream().map(MessageInfo::getMessage).collect(Collectors.toList());
			this.getView().showMessage(title, Joiner.on("\n").join(msgs), MessageTypes.Default);
			message.append(title).append(" ");
			message.append(Joiner.on("\n").join(msgs));
		}
		this.writeMultiLangLog(OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.ARCHIVE.getMultiLangEnumBridge(),"Archive"), OPDescMultiLangEnumBridge.genUnTransBridge(message.toString()));

		this.reloadAllData();
	}

	/**
	 * 执行反归档，可以针对多组织操作
	 **/
	private void cancelArchive() {
		// Unarchive follows the same steps as archive with the cancel archive operation.
		FixedItem fixedItem = this.getFixedItem();
		List<SimpleItem> orgList = this.getSelectRows().stream()
				.map(r -> SimpleItem.newOne(r.getLong("id"), r.getString("number"))).collect(Collectors.toList());
		fixedItem.setOrgList(orgList);

		ResultBox result = mergeService.cancelArchive(fixedItem);
		StringBuilder message = new StringBuilder();
		message.append(fixedItem.getScenarioNum()).append(" ");
		message.append(fixedItem.getFyNum()).append(" ");
		message.append(fixedItem.getPeriodNum()).append(" ");
		DynamicObject selectRow = this.getSelectRow();
		String number = selectRow.getString("number");
		String name = selectRow.getString("name");
		message.append(number).append(" ").append(name);
		if (this.getSelectRows().size() > 1) {
			message.append(" ").append(String.format(ResManager.loadKDString("及所有选择的%d家组织", "MergeControlListPlugin_34",
					"fi-bcm-formplugin", new Object[0]), this.getSelectRows().size()));
		}
		if (result.isSuccess()) {
			String msg = String.format(ResManager.loadKDString("“%s”已完成。", "MergeControlListPlugin_31", "fi-bcm-formplugin", new Object[0]),
					OpItemEnum.CANCEL_ARCHIVE.getName());
			this.getView().showSuccessNotification(msg);
			message.append(msg);
		} else {
			String title = String.format(
					ResManager.loadKDString("“%s”存在未处理的记录。", "MergeControlListPlugin_32", "fi-bcm-formplugin", new Object[0]),
					OpItemEnum.CANCEL_ARCHIVE.getName());
			List<MessageInfo> messageList = result.getMessageList();
			List<String> msgs = messageList.stream().map(MessageInfo::getMessage).collect(Collectors.toList());
			this.getView().showMessage(title, Joiner.on("\n").join(msgs), MessageTypes.Default);
			message.append(title).append(" ");
			message.append(Joiner.on("\n").join(msgs));
		}
		this.writeMultiLangLog(OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.CANCEL_ARCHIVE.getMultiLangEnumBridge(),"Unarchive"), OPDescMultiLangEnumBridge.genUnTransBridge(message.toString()));
		this.reloadAllData();
	}

	// 包含非底层组织时需要弹框，让用户选择是否包含子组织
	private void chkCheck() {
		// A selection containing any parent organization opens the confirm form so the user
		// chooses whether children are checked; leaf-only selections are checked at once without
		// children.
		boolean containsParent = false;
		for (DynamicObject row : this.getSelectRows()) {
			if (!row.getBoolean("isleaf")) {
				containsParent = true;
				break;
			}
		}
		if (!(this.getSelectRow().getBoolean("isleaf")) || containsParent) {
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("bcm_checkconfirm");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			CloseCallBack closeCallBack = new CloseCallBack(this, ITEM_CHKCHECK);
			showParameter.setCloseCallBack(closeCallBack);
			this.getView().showForm(showParameter);
		} else {
			this.checkUpChk(false);
		}
	}

	// 执行校验
	private void checkUpChk(boolean containsChild) {
		// Runs the check as a real-time task job with the currency number.
		FixedItem fixedItem = this.getFixedItem();
		FilterOrgStructParam filterOrgStructParam  = new FilterOrgStructParam(fixedItem.getModelId(),fixedItem.getScenarioId(),fixedItem.getFyNum(),fixedItem.getPeriodId());
		Map<Long,List<SimpleItem>> orgChildrenMap = new HashMap<>(16);
		List<SimpleItem> orgList;
		if (containsChild) {
			Set<Long> allNodes = new HashSet<>();
			// Rows are sorted by level ascending, so ancestors are handled before their
			// descendants.
			final List<DynamicObject> sortedSelectRows = this.getSelectRows().stream().sorted(Comparator.comparingInt(o -> o.getInt("level")))
					.collect(Collectors.toList());
			// A row already found among the children of an earlier row is removed; otherwise its
			// children, filtered by the merge structure, are recorded. Selecting A at level 2 and
			// its child B at level 3 leaves orgList [A] with A's children in the map.
			sortedSelectRows.removeIf(o -> {
				long orgId = o.getLong("id");
				if (!allNodes.contains(orgId)) {
					DynamicObjectCollection childrens = OrgServiceHelper.getAllOrgChildren(Long.valueOf(fixedItem.getModelId()), orgId, true);
					// 按合并结构过滤子组织
					EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, childrens);
					allNodes.addAll(childrens.stream().map(e -> e.getLong("id")).collect(Collectors.toList()));
					orgChildrenMap.put(orgId, childrens.stream().map(e -> SimpleItem.newOne(e.getLong("id"),e.getString("number"))).collect(Collectors.toList()));
					return false;
				} else
					return true;
			});
			orgList = sortedSelectRows.stream().map(r -> SimpleItem.newOne(r.getLong("id"), r.getString("number"))).collect(Collectors.toList());
		} else {
			// Without children the map stays empty.
			orgList = this.getSelectRows().stream().map(r -> SimpleItem.newOne(r.getLong("id"), r.getString("number"))).collect(Collectors.toList());
		}
		fixedItem.setOrgList(orgList);
		RealTimeJobHelper.createMergeCheckUpChk(this, fixedItem, containsChild,orgChildrenMap,this.getCtrlNumber("currency"));
	}

	//打开完成审核节点
	private void openSelectOrgForm(String itemKey) {
		// A parent organization in the selection asks whether to include children; the dialog's
		// answer returns to closedCallBack under itemKey.
		List<DynamicObject> dyns = this.getSelectRows();
		boolean existUnitOrg = dyns.stream().anyMatch(s -> s.getBoolean("isleaf")== Boolean.FALSE);
		if (existUnitOrg) {
			FormShowParameter param = new FormShowParameter();
			param.setFormId("bcm_confirm_copyhis");
			param.setCustomParam("operationKey", itemKey);
			// A single row numbered Entity is flagged as isOnlyEntity.
			if(dyns.size()==1 && "Entity".equals(dyns.get(0).get("number"))) {
				param.setCustomParam("isOnlyEntity", "true");
			}
			param.setCaption(
					ResManager.loadKDString("操作确认", "PeriodSettingPlugin_17", "fi-bcm-formplugin", new Object[0]));
			param.setCloseCallBack(new CloseCallBack(this, itemKey));
			param.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(param);
		} else {
			// Leaf-only selections update without children.
			this.updateCheckStatus(itemKey, Boolean.FALSE);
		}
	}

	private void updateCheckStatus(String itemKey,Boolean includeChildren) {
		// itemKey decides complete check or unaudit; any key other than ITEM_COMPLETECHECK counts
		// as unaudit.
		boolean isComplete = Objects.equals(itemKey,ITEM_COMPLETECHECK);
		FixedItem fixedItem = this.getFixedItem();
		List<SimpleItem> orgList = this.getSelectRows().stream()
				.map(r -> SimpleItem.newOne(r.getLong("id"), r.getString("number"))).collect(Collectors.toList());
		fixedItem.setOrgList(orgList);

		ResultBox result = mergeService.updateCheckStatus(fixedItem, isComplete,includeChildren);
		String opName = isComplete ? OpItemEnum.EXEC_COMPLETECHECK.getName() : OpItemEnum.EXEC_UNCHECK.getName();
		boolean success = true;
		// Success shows a notice; otherwise the skipped records are listed and the log marks
		// failure.
		if (result.isSuccess()) {
			String msg = String.format(
					ResManager.loadKDString("“%s”操作成功。", "MergeControlListPlugin_56", "fi-bcm-formplugin", new Object[0]), opName);
			this.getView().showSuccessNotification(msg);
		} else {
			success = false;
			List<MessageInfo> messageList = result.getMessageList();
			String title = String.format(
					ResManager.loadKDString("“%s”存在跳过的记录。", "MergeControlListPlugin_57", "fi-bcm-formplugin", new Object[0]),
					opName);
			List<String> tipMsgList = messageList.stream().map(MessageInfo::getMessage).collect(Collectors.toList());
			this.getView().showMessage(title, Joiner.on("\n").join(tipMsgList), MessageTypes.Default);
		}
		// The log text names the first row and, for several rows, their count, then the operation
		// and its result; it is written with OperationLogUtil for this form.
		StringBuilder oplog = new StringBuilder();
		oplog.append(fixedItem.getScenarioNum()).append(" ");
		oplog.append(fixedItem.getFyNum()).append(" ");
		oplog.append(fixedItem.getPeriodNum()).append(" ");
		Collection<SimpleItem> itemOrgList = fixedItem.getOrgList();
		DynamicObject selectRow = this.getSelectRow();
		String number = selectRow.getString("number");
		String name = selectRow.getString("name");
		oplog.append(number).append(" ").append(name);
		if (itemOrgList.size() > 1) {
			oplog.append(" ").append(String.format(ResManager.loadKDString("及所有选择的%d家组织",
					"MergeControlListPlugin_34", "fi-bcm-formplugin", new Object[0]), this.getSelectRows().size()));
		}
		oplog.append(opName).append(success ? ResultStatusEnum.SUCCESS.getName() : ResultStatusEnum.FAIL.getName());
		OperationLogUtil.writeOperationLog(opName, oplog.toString(), fixedItem.getModelId() ,"bcm_mergecontrollist");
		this.reloadAllData();
	}


	private void updateCheckStatusView() {
		// 配置参数设置,动态设置按钮
		Pair<Boolean, List<SceneSettingVo>> cm044SceneSetting = ConfigServiceHelper.getCM044SceneSetting(this.getModelId());
		// CM044 decides the check status column and buttons: when on they show unless the current
		// scenario has a setting with a null entity scope, and when off they are hidden.
		boolean checkParam = false;
		String sceneNumber =this.getCtrlNumber("scenario");
		if (cm044SceneSetting.p1) {
			checkParam = true;
			for (SceneSettingVo sceneSettingVo : cm044SceneSetting.p2) {
				if (sceneSettingVo.getSceneNumber().equals(sceneNumber) && sceneSettingVo.getEntityScope()==null) {
					checkParam = false;
					break;
				}
			}
			this.getView().setVisible(checkParam, new String[]{"checkstatus"});
			//非底层组织的校验动作，可以进行按钮控制
			this.getView().setVisible(checkParam, new String[] { ITEM_COMPLETECHECK, ITEM_UNAUDIT });
			this.getView().updateView("entity");
			return;
		}
		this.getView().setVisible(checkParam, new String[]{"checkstatus"});
		this.getView().setVisible(checkParam, new String[] { ITEM_COMPLETECHECK, ITEM_UNAUDIT });
		this.getView().updateView("entity");
	}

	/** 清除不含组织分组列的分录列设置 **/
	@Override
	public void beforeBindData(EventObject e) {
		// Loads the user's saved column setting for the tree grid and clears it when no column
		// entry has fieldKey orggroup, so saved settings without the organization group column are
		// dropped.
		super.beforeBindData(e);
		try {
			FormView formView = (FormView) e.getSource();
			FormUserConfig service = (FormUserConfig) formView.getService(IFormUserConfig.class);
			UserConfig gridConfig = service.loadUserConfig(UserConfigUtils.buildUserConfigKey(formView.getFormId(), TREE_ENTITY));
			String treeEntitySetting = gridConfig.getSetting();
			if (!StringUtils.isEmpty(treeEntitySetting)) {
				JSONArray jsonArray = JSON.parseArray(treeEntitySetting);
				boolean isClearSetting = true;
				for (Object item : jsonArray) {
					JSONObject field = (JSONObject) item;
					if (field.getString("fieldKey").equals("orggroup")) {
						isClearSetting = false;
					}
				}
				if (isClearSetting) {
					UserConfigServiceHelper.clearSetting(RequestContext.get().getCurrUserId(),
							UserConfigUtils.buildUserConfigKey(formView.getFormId(), TREE_ENTITY));
				}
			}
		} catch (Exception ex) {
			// Any failure here is logged and binding continues.
			log.error("clearTableSetting error", ex);
		}
	}

	/** 版本化 **/
	private void versioned(Map<String, Object> resultMap) {
		// Versions all selected rows with the confirmation map, shows the outcome, logs it under
		// Versioning and reloads.
		FixedItem fixedItem = this.getFixedItem();
		List<SimpleItem> orgList = this.getSelectRows().stream()
				.map(r -> SimpleItem.newOne(r.getLong("id"), r.getString("number"))).collect(Collectors.toList());
		fixedItem.setOrgList(orgList);

		ResultBox result = mergeService.versioned(fixedItem, resultMap);
		StringBuilder message = new StringBuilder();
		message.append(this.getCtrlNumber("scenario")).append(" ").append(this.getCtrlNumber("year")).append(" ")
				.append(this.getCtrlNumber("period")).append(" ");
		DynamicObject selectRow = this.getSelectRow();
		String number = selectRow.getString("number");
		String name = selectRow.getString("name");
		message.append(number).append(" ").append(name);
		if (this.getSelectRows().size() > 1) {
			message.append(" ").append(String.format(ResManager.loadKDString("及所有选择的%d家组织", "MergeControlListPlugin_34",
					"fi-bcm-formplugin", new Object[0]), this.getSelectRows().size()));
		}
		if (result.isSuccess()) {
			this.getView().showSuccessNotification(ResManager.loadKDString("版本化成功。", "MergeControlListPlugin_64",
					"fi-bcm-formplugin", new Object[0]));
			message.append(OpItemEnum.VERSION.getName()).append(ResultStatusEnum.SUCCESS.getName());
		} else {
			String title = String.format(
					ResManager.loadKDString("“%s”存在未处理的记录。", "MergeControlListPlugin_32", "fi-bcm-formplugin", new Object[0]),
					OpItemEnum.VERSION.getName());
			List<MessageInfo> messageList = result.getMessageList();
			List<String> msgErrorS = messageList.stream().map(MessageInfo::getMessage).collect(Collectors.toList());
			this.getView().showMessage(title, Joiner.on("\n").join(msgErrorS), MessageTypes.Default);
			message.append(OpItemEnum.VERSION.getName()).append(ResultStatusEnum.FAIL.getName());
		}
		this.writeMultiLangLog(OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.VERSION.getMultiLangEnumBridge(),"Versioning"), OPDescMultiLangEnumBridge.genUnTransBridge(message.toString()));
		this.reloadAllData();
	}

	/** 取消版本化 **/
	private void cancelVersioned(Map<String, Object> resultMap) {
		// Cancel versioning follows versioned; its log text names only the first row, without the
		// count of other rows.
		FixedItem fixedItem = this.getFixedItem();
		List<SimpleItem> orgList = this.getSelectRows().stream()
				.map(r -> SimpleItem.newOne(r.getLong("id"), r.getString("number"))).collect(Collectors.toList());
		fixedItem.setOrgList(orgList);

		ResultBox result = mergeService.cancelVersioned(fixedItem, resultMap);
		StringBuilder message = new StringBuilder();
		message.append(this.getCtrlNumber("scenario")).append(" ").append(this.getCtrlNumber("year")).append(" ")
				.append(this.getCtrlNumber("period")).append(" ");
		DynamicObject selectRow = this.getSelectRow();
		String number = selectRow.getString("number");
		String name = selectRow.getString("name");
		message.append(number).append(" ").append(name);
		if (result.isSuccess()) {
			this.getView().showSuccessNotification(ResManager.loadKDString("取消版本化成功。", "MergeControlListPlugin_65",
					"fi-bcm-formplugin", new Object[0]));
			message.append(OpItemEnum.CANCELVERSION.getName()).append(ResultStatusEnum.SUCCESS.getName());
		} else {
			String title = String.format(
					ResManager.loadKDString("“%s”存在未处理的记录。", "MergeControlListPlugin_32", "fi-bcm-formplugin", new Object[0]),
					OpItemEnum.CANCELVERSION.getName());
			List<MessageInfo> messageList = result.getMessageList();
			List<String> msgErrorS = messageList.stream().map(MessageInfo::getMessage).collect(Collectors.toList());
			this.getView().showMessage(title, Joiner.on("\n").join(msgErrorS), MessageTypes.Default);
			message.append(OpItemEnum.CANCELVERSION.getName()).append(ResultStatusEnum.FAIL.getName());
		}
		this.writeMultiLangLog(OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.CANCELVERSION.getMultiLangEnumBridge(),"Unversion"), OPDescMultiLangEnumBridge.genUnTransBridge(message.toString()));
		this.reloadAllData();
	}

	/** 组织催办、任务催办 **/
	private void reminder(String itemKey) {
		// A merge reminder returns nothing and counts as success; a task reminder returns a
		// message, and a non-empty message means failure, shown as a tip.
		String resultMsg = null;
		DynamicObject currentOrg = this.getSelectRow();
		OpNameMultiLangEnumBridge opName;
		if (Objects.equals(ITEM_MERGEREMINDER, itemKey)) {
			mergeService.mergeReminder(this.getFixedItem(), currentOrg);
			opName = OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.MERGE_REMINDER.getMultiLangEnumBridge(), "Merge Remind");
		} else {
			resultMsg = mergeService.taskReminder(this.getFixedItem(), currentOrg);
			opName = OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.TASK_REMINDER.getMultiLangEnumBridge(), "Task Remind");
		}
		String status;
		if (StringUtils.isNotEmpty(resultMsg)) {
			this.getView().showTipNotification(resultMsg);
			status = new StringBuilder(ResultStatusEnum.FAIL.getName()).append(":").append(resultMsg).toString();
		} else {
			resultMsg = String.format(
					ResManager.loadKDString("“%s”操作成功。", "MergeControlListPlugin_56", "fi-bcm-formplugin", new Object[0]),
					opName.loadKDString());
			this.getView().showSuccessNotification(resultMsg);
			status = ResultStatusEnum.SUCCESS.getName();
		}
		// Log text: organization number, year, period, then the operation name directly followed
		// by the status.
		String opDescription = String.format("%1$s %2$s %3$s %4$s%5$s", currentOrg.getString("number"),
				this.getCtrlNumber("year"), this.getCtrlNumber("period"), opName.loadKDString(), status);
		this.writeMultiLangLog(opName, OPDescMultiLangEnumBridge.genUnTransBridge(opDescription));
	}
 
	private boolean isFromCardMonitor() {
		// True when getPlugin returns a MergeMonitorPlugin; the stage setup and the service query
		// depend on it.
		return getPlugin() instanceof MergeMonitorPlugin;
	}
	
	private void showDataLockArchive() {
		// Opens the stage archive tab with a page id tied to this page, for the current model.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("bcm_datalockbackup");
		showParameter.setPageId(this.getView().getPageId() + "bcm_datalockbackup");
		XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(),this.getView(),showParameter);
		showParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
		showParameter.setCaption(ResManager.loadKDString("分段归档",
				"SceneEnableStageList_2", "fi-bcm-formplugin", new Object[0]));
		this.getView().showForm(showParameter);
	}
	
	/**
	 * 跳转到父级组织智能合并（嵌套层级展示）
	 */
	private void showParentStatus(Long modelId,Long scenarioId,Long yearId,Long periodId) {
		// Only one row is allowed. The same list form opens in a new tab with the context and the
		// row's member id; queryParentStatus makes afterCreateNewData use that organization, hides
		// this button and expands the whole tree.
		List<DynamicObject> selectRows = getSelectRows();
		if(selectRows.size()>1) {
			throw new KDBizException(ResManager.loadKDString("仅支持查询单个组织的父级数据。", "MergeControlListPlugin_75", "fi-bcm-formplugin", new Object[0]));
		}
		Long orgId = selectRows.get(0).getLong("memberid");
		
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("bcm_mergecontrollist");
		XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), showParameter);
		showParameter.setCustomParam("KEY_MODEL_ID", modelId);
		showParameter.setCustomParam("scenario", scenarioId);
		showParameter.setCustomParam("year", yearId);
		showParameter.setCustomParam("period", periodId);
		showParameter.setCustomParam("org", orgId);
		showParameter.setCustomParam("queryParentStatus", true);
		showParameter.setCaption(ResManager.loadKDString("智能合并（父级查询）列表","MergeControlListPlugin_76","fi-bcm-formplugin", new Object[0]));
		this.getView().showForm(showParameter);
	}
	
	
	public void  openMergeMonitor(FixedItem fixedItem) {
		// 获取当前参数
		long modelId = fixedItem.getModelId();
		long sceneId = fixedItem.getScenarioId();
		long yearId = fixedItem.getFyId();
		long periodId = fixedItem.getPeriodId();
		//判断是否开启分段
		boolean isShowStage = false;
		// isShowStage mirrors whether the scenario has enabled stages.
		List<Tuple<java.lang.Long, String, String>> stageList = StageServiceHelper.getEnableStageInfo(modelId, sceneId);
		if (!stageList.isEmpty()) {
			isShowStage = true;
		}
		
		IFormView mainPageView = this.getView().getMainView();
		FormShowParameter param = new FormShowParameter();
		param.setFormId("bcm_mergecontrolmonitor");
		param.setCustomParam("modelId", modelId);
		param.setCustomParam("sceneId", sceneId);
		param.setCustomParam("yearId", yearId);
		param.setCustomParam("periodId", periodId);
		param.setCustomParam("entityId", fixedItem.getOrgId());
		param.setCustomParam("isShowStage", isShowStage);
		
		String mainPageViewPageId = "";
		if (mainPageView != null) {
			mainPageViewPageId = mainPageView.getPageId();
		}
		// 页面ID按主界面和应用区分
		String pageId = "bcm_mergecontrolmonitor"+mainPageViewPageId+ this.getView().getFormShowParameter().getAppId();
		// The page id joins the main view's page id and the app id, giving one monitor tab per
		// main page and app; with no main view the first part is empty.
		param.setPageId(pageId);
		
		param.setCloseCallBack(new CloseCallBack(this, ITEM_MERGEMONITOR));
		XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), param);
		this.getView().showForm(param);
	}
}
