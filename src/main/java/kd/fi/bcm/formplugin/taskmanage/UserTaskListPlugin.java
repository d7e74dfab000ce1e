/*
 * Drives a consolidation task-monitoring list page. The upper bill list shows the task records of
 * the chosen model, narrowed by the scenario, year and period selections. The tree entry below
 * lists the organizations of the chosen organization view for the selected record, together with
 * each organization's user task progress. afterCreateNewData loads the model and scheme and sets
 * the record filters. Each bind of the record list then calls afterBindDataRecord, which selects a
 * record and rebuilds the tree through refreshBillList, refreshTreeEntry and
 * queryUsertaskTreeEntry. The handlers share the selected record id, a pending page index and
 * page-cache keys; exporting runs a background job whose close callback downloads the file.
 */
package kd.fi.bcm.formplugin.taskmanage;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.taskmanage.enums.TaskReocrdStatusEnum;
import kd.fi.bcm.business.taskmanage.helper.TaskPermHelper;
import kd.fi.bcm.business.taskmanage.helper.UserTaskHelper;
import kd.fi.bcm.business.taskmanage.model.TaskRecordModel;
import kd.fi.bcm.business.taskmanage.model.UserTaskModel;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CslSchemeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.batch.BatchInsertService;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskCommonHelper;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskOpenMenuHelper;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskReportHelper;
import kd.fi.bcm.formplugin.util.EntryGridUtils;
import kd.fi.bcm.formplugin.util.TreeEntryEntityUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * Besides the form events, it takes commands from other pages through MainPage.dealMsg and lazily
 * loads tree children through TreeNodeQueryListener.queryTreeNodeChildren.
 */
public class UserTaskListPlugin extends AbstractBaseListPlugin implements MainPage, TreeNodeQueryListener {
	private static final String MODEL = "model";
	private static final String BILLLISTAP_RECORD = "billlistap_record";
	private static final String STATUS = "status";
    private static final String ENDTIME = "endtime";
	private static final String TASKRECORD = "taskrecord";
	private static final String BILLLISTAP_RECORD_CARD = "billlistap_record_card";
	private static final String TREE_ENTITY = "treeentryentity";
	private static final String TREE_FIELD_PRE = "tree_";
	private static final String TREE_FIELD_MEMBERNAME = "tree_membername";
	private static final String BILL_FIELD_MEMBERNAME = "member.name";
	private static final String BTN_REFRESH = "btn_refresh";
	private static final String BTN_USERTASK_REFRESH = "btn_usertask_refresh";
	private static final String BTN_USERTASK_CLOSE = "btn_usertask_close";
	private static final String BTN_EXPORT = "btn_export";
	private static final String BTN_SHOW_TREE = "show_tree";
	private static final String BTN_SHOW_TABLE = "show_table";
	private static final String PAGE_ITEM = "pageItem";
	
	/**
	 * Tree entry columns hidden by the default grid setting that hideEntryFields applies before
	 * each bind; tree_taskname still gets the scheme name written into every row.
	 */
	private static final Set<String> hideFields = Sets.newHashSet(
			TREE_FIELD_PRE + "taskname",
			TREE_FIELD_PRE + "reportcomplete", TREE_FIELD_PRE + "reportchkup",
			TREE_FIELD_PRE + "pcreportcomplete", TREE_FIELD_PRE + "pcreportcommit", TREE_FIELD_PRE + "pcreportchkup"
	); 
	/**
	 * Record whose user tasks the tree shows; 0 means none. It is set by afterBindDataRecord,
	 * dealMsg, refreshBillList and getPageIndexByTaskRecordId.
	 */
	private Long selectTaskRecordId = 0L;
	/**
	 * Taken from the first parameter of a "refreshlist" command, or 0 when the command has no
	 * parameters.
	 */
	private Long selectUserTaskId = 0L;
	/**
	 * One-based page number computed from the position of the app-cached record; 0 means no page
	 * jump is pending. setPageIndexByTaskRecordId consumes it once.
	 */
	private int selectPageIndex = 0;
	/**
	 * Set by createListDataProviderListener; getPageIndexByTaskRecordId registers the listeners
	 * itself while this is still false.
	 */
	private boolean hasAddListener = false;
	/**
	 * True by default, so a rebuilt tree is collapsed and its first row selected. dealMsg sets it
	 * to false so a refresh re-expands the nodes that were open and reselects the previous row.
	 */
	private boolean isClearCacheByTreeEntry = true;
	
	/**
	 * Page-cache key for the selected record id as a string. getSelectedRecordId and
	 * getPageIndexByTaskRecordId write it, getSelectedRecordId removes it when nothing is
	 * selected, and afterBindDataRecord reads it.
	 */
	private static final String CURRENT_CACHE_TASK_RECORD_ID = "CacheCurrentTaskRecordId";

	/**
	 * Fields used both for single-member F7 setup and for record filtering; in filtering, the
	 * capitalized key ("year" becomes "Year") is used as the dimension number.
	 */
	private static final List<String> dimKeys = Arrays.asList("scenario", "year", "period");

	@Override
	public void initialize() {
		// Registers each of the three dimension fields with the LEAF single-member F7 type.
		super.initialize();
		Map<String, SingleF7TypeEnum> map = new HashMap<>();
		asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
		initSingleMemberF7(map);
	}

	@Override
	public void registerListener(EventObject e) {
		// The null checks let the plugin run on layouts that lack the tree entry or the scheme
		// field.
		super.registerListener(e);
		
		this.addClickListeners(new String[] { BILLLISTAP_RECORD_CARD });
 		this.addClickListeners(new String[] { BTN_USERTASK_REFRESH, BTN_USERTASK_CLOSE });
 		
 		TreeEntryGrid treeEntry = getControl(TREE_ENTITY);
 		if(null != treeEntry) {
	 		treeEntry.addHyperClickListener(this::hyperLinkClick);
			treeEntry.addCellClickListener(this);
 		}
		
		// Registered on every request, so the record list always gets its data provider and its
		// after-bind handler.
		createListDataProviderListener();
		
		if(null != getControl("cslscheme")) {
			((BasedataEdit)this.getControl("cslscheme")).addBeforeF7SelectListener(this);
		}
    }

	/**
	 * Makes the record list load through TaskRecordListProvider for the current model and routes
	 * every bind of that list to afterBindDataRecord. It is called from registerListener,
	 * afterCreateNewData, dealMsg and getPageIndexByTaskRecordId.
	 */
	private void createListDataProviderListener() {
		((BillList)this.getControl(BILLLISTAP_RECORD)).addCreateListDataProviderListener(args -> args.setListDataProvider(new TaskRecordListProvider(getModelId(), true)));
 		((BillList)this.getControl(BILLLISTAP_RECORD)).addAfterBindDataListener(this::afterBindDataRecord);
 		
 		hasAddListener = true;
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		
		// Keeps the default-rate scheme out of the picker; loadCslschemeByUserSelect also clears
		// it if a saved selection points to it.
		if(null != getControl("cslscheme")) {
	        ((BasedataEdit)this.getControl("cslscheme")).setQFilter(new QFilter("number", "!=", CslSchemeEnum.DefaultRate.getNumber()));
		}

		createListDataProviderListener();
		
        // A model passed by the opener in KEY_MODEL_ID wins over the user's saved selection.
        if(!this.loadByCustomParam()) {
        	this.loadByUserSelect();
        }
		this.loadCslschemeByUserSelect();
		// With init set to true, only the filter, sort order and pending page are set; the
		// explicit list refresh is skipped.
		refreshBillListRecord(true);
        
        // 报表场景下，默认选择编码为DefaultScheme的组织视图
        if(isRPT() && null != getValue(MODEL)) {
        	DynamicObject modelDy = (DynamicObject)getValue(MODEL);
        	QFilter qFilter = new QFilter(MODEL, "=", modelDy.getLong("id")).and("number", "=", "DefaultScheme");
            // When the model has a scheme numbered DefaultScheme, it replaces the scheme loaded
            // from the saved selection.
            DynamicObject scheme = QueryServiceHelper.queryOne("bcm_cslscheme", "id", new QFilter[] { qFilter });
            if(scheme != null) {
            	setValue("cslscheme", scheme.getLong("id"));
            }
        }

        // Checked after all loading, so the tip appears only when neither the saved selection nor
        // the report default supplied a scheme.
        if(null != getValue(MODEL) && null == getValue("cslscheme")) { 
        	getView().showTipNotification(ResManager.loadKDString("请选择“组织视图”。", "UserTaskListPlugin_1", "fi-bcm-formplugin", new Object[0]));
        }
		
		// The tree layout is the default here; getPageItem falls back to the table layout only
		// when this cache entry is missing.
		getPageCache().put(PAGE_ITEM, BTN_SHOW_TREE);
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		
		// Reapplied before each bind so the hidden columns stay hidden.
		hideEntryFields();
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// The model case has no break: after reloading the scheme, control falls into the
		// refreshtime case and the record list is refreshed as well.
		String keyName = e.getProperty().getName();
		switch (keyName) {
		case MODEL:
			if(null == e.getChangeSet()[0].getNewValue()) { 
				// A cleared model is cached as "0" rather than leaving the old id in KEY_MODEL_ID.
				getPageCache().put("KEY_MODEL_ID", "0"); 
			}
			loadCslschemeByUserSelect();
		case "refreshtime":
			this.refreshBillListRecord();
			break;
		case "cslscheme": 
			// A scheme change keeps the record list as it is and only rebuilds the tree for the
			// selected record, because the tree rows depend on the scheme's entity root.
			this.refreshBillList();
			this.saveUserSelect();
			break;
		case "scenario": case "year": case "period":
			// A dimension change narrows the record list, so the list is filtered again before the
			// selection is saved.
			this.refreshBillListRecord();
			this.saveUserSelect();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		super.beforeF7Select(beforeF7SelectEvent);

		String name = beforeF7SelectEvent.getProperty().getName();
	       // The scheme picker is cancelled until a model is chosen.
	       if(Objects.equals("cslscheme", name) && null == getValue(MODEL)) { 
	            getView().showTipNotification(ResManager.loadKDString("请先选择“体系”。", "TaskTemplateListPlugin_0", "fi-bcm-formplugin", new Object[0])); 
	            beforeF7SelectEvent.setCancel(true);
	       }
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		switch (itemKey) {
		case BTN_REFRESH:
			// The refresh button re-applies all record filters and reloads the list, not just the
			// tree.
			this.refreshBillListRecord();
			break;
		case BTN_EXPORT:
			this.export();
			break;			
		default:
			break;
		}
	}
		
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String eKey = ((Control) evt.getSource()).getKey();
		switch (eKey) {
		case BILLLISTAP_RECORD_CARD:
        	// Clicking the record card rebuilds the tree for whichever record row is now selected.
        	refreshBillList();
			break;

		default:
			break;
		}
	}

	public void hyperLinkClick(HyperLinkClickEvent e) {
		// Row ids in the tree are organization ids; the slide panel instead uses the row's
		// memberid and usertaskid, plus the activity read from that user task.
		DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("treeentryentity", e.getRowIndex());
		if (entryRowEntity == null) {
			return;
		}
		long userTaskId = entryRowEntity.getLong("usertaskid");
		long orgId = entryRowEntity.getLong("memberid");
		Long activityId = UserTaskModel.dynToModel(userTaskId).getActivity();
		TaskCommonHelper.openUsertaskinfolistBySlide(this.getView(), this.getModelId(), userTaskId, activityId, orgId);
	}
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// Cancels the default hyperlink navigation of the bill lists on this page.
		args.setCancel(true);
	}
	
	public void afterBindDataRecord(EventObject e) {
		BillList billList = (BillList)this.getControl(BILLLISTAP_RECORD);
		// When a page jump is pending, it is applied here and the method returns without
		// rebuilding the tree.
		if(setPageIndexByTaskRecordId(billList)) {
			return;
		}
		
		// On a non-empty page, the record cached in the page cache is selected. When the cache is
		// empty, the id is 0, no row matches, and billListSelectRow selects the page's first row.
		if (billList.getListModel().getQueryResult().getCollection().size() > 0) {
			selectTaskRecordId = getSelectedRecordIdFromCache(); 
			this.billListSelectRow(billList, selectTaskRecordId);
			// Keeps the field in step with that fallback selection by taking the first row's
			// primary key.
			if(selectTaskRecordId == 0) {
				selectTaskRecordId = (Long) billList.getListModel().getQueryResult().getCollection().get(0).getPkValue();
			}
		}
		// 刷新单据列表
		this.refreshBillList(selectTaskRecordId, selectUserTaskId);
	}
	
	@Override
	public void dealMsg(CommandParam com) {
		createListDataProviderListener();
		
		if(Objects.equals("refreshlist", com.getOperation())) {
			Boolean refreshRecord = CollectionUtils.isNotEmpty(com.getParam()) ? (Boolean)com.getParam().get(1) : Boolean.FALSE;
			selectUserTaskId = CollectionUtils.isNotEmpty(com.getParam()) ? (Long)com.getParam().get(0) : 0L;
			ListSelectedRowCollection selectedRows = ((BillList)this.getControl(BILLLISTAP_RECORD)).getSelectedRows();
			if(CollectionUtils.isNotEmpty(selectedRows)) {
				selectTaskRecordId = (Long) selectedRows.get(0).getPrimaryKeyValue(); 
			} 
			
			// Tells refreshTreeEntry to restore the expanded nodes and the selected row instead of
			// collapsing the tree.
			isClearCacheByTreeEntry = false;
			if(refreshRecord) {
				refreshBillListRecord();
			} else {
				this.refreshBillList(selectTaskRecordId, selectUserTaskId);
			}
		}
	}

	/**
	 * Looks for the id only within the current page's query result and falls back to local index 0
	 * when it is absent. Adding the start line turns the page-local index into a global row index:
	 * on page 3 with 20 rows per page, local index 4 becomes row 44.
	 */
	private void billListSelectRow(BillList billList, Long id) {
		DynamicObjectCollection list = billList.getListModel().getQueryResult().getCollection();
		int rowIndex = 0;
		for (int i = 0; i < list.size(); i++) {
			if(Objects.equals(id, list.get(i).getPkValue())) {
				rowIndex = i;
				break;
			}					
		}
		billList.selectRows(getStartLine(billList) + rowIndex);
	}

	private int getStartLine(BillList billList) {
		AbstractGrid.GridState entryState = billList.getEntryState();
		final int startLine;
		if (entryState.getCurrentPageIndex().intValue() <= 1) {
			startLine = 0;
		} else {
			startLine = (entryState.getCurrentPageIndex().intValue() - 1) * entryState.getPageRows().intValue();
		}
		return startLine;
	}
	
	protected void loadByUserSelect() {
        // When the saved selection has no model, the model stays empty and KEY_MODEL_ID is left
        // untouched.
        String modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), MODEL); 
        if (StringUtils.isNotEmpty(modelId)) {
        	this.setValue(MODEL, modelId);
        	this.getPageCache().put("KEY_MODEL_ID", modelId);
        }
	}
	
	/**
	 * The saved scheme is read for the current model and application only when the model id is
	 * valid. Otherwise, or when nothing was saved, the field is set to null.
	 */
	private void loadCslschemeByUserSelect() {
		if(null == getControl("cslscheme")) {
			return ;
		}
	    Long cslschemeId  = null;
	    if(LongUtil.isvalidLong(getModelId())) {
		    DynamicObject dyn = UserSelectUtil.getUserSelectById(String.valueOf(getModelId()), "cslscheme", ModelUtil.queryApp(getView()));
		    if(null != dyn && LongUtil.isvalidLong(dyn.getLong("cslscheme"))) {
			    cslschemeId = dyn.getLong("cslscheme");
		    }
	    }
	    this.setValue("cslscheme", cslschemeId);
	    DynamicObject cslschemeDyn = (DynamicObject)this.getValue("cslscheme");
	    // Clears the default-rate scheme again, matching the F7 filter set in afterCreateNewData.
	    if(null != cslschemeDyn && Objects.equals(cslschemeDyn.getString("number"), CslSchemeEnum.DefaultRate.getNumber())) {
	    	this.setValue("cslscheme", null);
	    }
	}
	
	protected boolean loadByCustomParam() {
		// Returns true only for a valid id, which makes afterCreateNewData skip the
		// saved-selection lookup.
		Long modelId = (Long) this.getFormCustomParam("KEY_MODEL_ID");
		if (LongUtil.isvalidLong(modelId)) {
			this.setValue(MODEL, modelId);
			this.getPageCache().put("KEY_MODEL_ID", modelId.toString());
			return true;
		}
    	return false;
	}
	
	private void refreshBillListRecord() {
		refreshBillListRecord(false);
	}
	
	/**
	 * Builds the record filter and pushes it to the list: model equals the current id, or 0 when
	 * no model is set. Each selected dimension member narrows the allowed record ids, suspended
	 * records are dropped, and, for a valid model, records without any permitted user task are
	 * excluded.
	 */
	private void refreshBillListRecord(boolean init) {
		Long modelId = 0L;
		if (null != this.getValue(MODEL)) {
			modelId = this.getModelId();
		}
		// The string "0" is stored when no model is selected.
		this.getPageCache().put("KEY_MODEL_ID", modelId.toString());

		// 构造过滤条件
		FilterParameter fp = new FilterParameter();
		fp.getQFilters().add(new QFilter(MODEL, "=", modelId));
		Set<Long> taskRecordIdSet = null;
		for(String dimKey : dimKeys) {
			String memberId = UserSelectUtil.getF7SelectId(this.getView(), dimKey);
			if(LongUtil.isvalidLong(memberId)) {
				// The dimension number is built by upper-casing the first letter, so "scenario"
				// becomes "Scenario".
				taskRecordIdSet = buildTaskRecordIdByFilterMember(taskRecordIdSet, MemberReader.getDimensionIdByNum(this.getModelId(), dimKey.substring(0, 1).toUpperCase() + dimKey.substring(1)), Long.parseLong(memberId), modelId);
			}
		}
		// A null set means no dimension member was selected, so ids are not restricted. An empty
		// set means the selections matched no record, so the list shows nothing.
		if(taskRecordIdSet != null) {
			fp.getQFilters().add(new QFilter("id", "in", taskRecordIdSet));
		}
	
		fp.getQFilters().add(new QFilter(STATUS, "!=", TaskReocrdStatusEnum.SUSPEND.getValue()));

        if(LongUtil.isvalidLong(modelId)) {
        	// The filters built so far are passed in, so only records that already qualify are
        	// checked for permitted members.
        	fp.getQFilters().add(new QFilter("id", "not in", getNotExistMemberRecordIds(modelId, fp.getQFilters())));
        }
		
		// 设置列表过滤条件
		BillList billList = (BillList) this.getControl(BILLLISTAP_RECORD);
		// Drops the selection made under the previous filter before the new one is applied.
		billList.clearSelection();
		billList.setQueryFilterParameter(fp);
		billList.setOrderBy("id desc");
		
		// Must run after setOrderBy, because it queries with the list's own sort order to find
		// where the cached record falls.
		getPageIndexByTaskRecordId(billList, fp.getQFilters());
		if(!init) {
			billList.refresh();			
		}
	}
	
	private void refreshBillList() {
		// Does nothing when no row is selected; getSelectedRecordId also updates the cached record
		// id as a side effect.
		Long taskRecordId = getSelectedRecordId();
		if(LongUtil.isvalidLong(taskRecordId)) {
			refreshBillList(taskRecordId);
		} 
	}
	
	private void refreshBillList(Long taskRecordId) {
		// A null id is treated as 0, which yields an empty tree. The member column caption then
		// falls back to the Entity dimension.
		if(null == taskRecordId) { taskRecordId = 0L; }
		this.selectTaskRecordId = taskRecordId;
		TaskRecordModel recordModel = LongUtil.isvalidLong(taskRecordId) ? TaskRecordModel.dynObjToTaskRecordModel(taskRecordId) : null;
		this.refreshTreeEntry(taskRecordId, isClearCacheByTreeEntry);
		
		setColumnDimName(recordModel);
	}
	
	/**
	 * Selects the record's user tasks. When the record model is given, it adds the member
	 * permission filter derived from the record's task template.
	 */
	private QFilter getUsertaskFilter(Long taskRecordId, TaskRecordModel recordModel) {
		QFilter filter = new QFilter(TASKRECORD, "=", taskRecordId);
		if(null != recordModel) {
			filter.and(TaskPermHelper.getDisMemberPerm(Long.valueOf(recordModel.getTaskTemplateId())));
		}
		return filter;
	}
	
	private void refreshBillList(Long taskRecordId, Long userTaskId) {
		// Delegates to the single-argument form, which rebuilds the tree from the record id.
		refreshBillList(taskRecordId);
	}

	private void getPageIndexByTaskRecordId(BillList billList, List<QFilter> qFilters) {
		if(!hasAddListener) {
			createListDataProviderListener();
		}
		
		// Reads a record id cached at application level by TaskOpenMenuHelper; when it is not a
		// valid long, no page jump is prepared.
		final String taskRecordIdStr = TaskOpenMenuHelper.getAppCacheTaskRecordId();
		if(!LongUtil.isvalidLong(taskRecordIdStr)) {
			return ;
		}
		
		// Caching the id lets afterBindDataRecord select that record once its page is bound.
		getPageCache().put(CURRENT_CACHE_TASK_RECORD_ID, taskRecordIdStr);
		final Long taskRecordId = Long.valueOf(taskRecordIdStr);
		
        // Replays the list's filters and sort order to find the record's position among all rows,
        // not just the current page.
        DynamicObjectCollection list = QueryServiceHelper.query("bcm_taskrecord", "id", qFilters.toArray(new QFilter[0]), billList.getOrderBy());
        if(CollectionUtils.isEmpty(list)) {
        	return ;
        }
        
        final int pageRow = billList.getEntryState().getPageRows();
        int curIndex = 0;
        for (int i = 0; i < list.size(); i++) {
			if(Objects.equals(Long.valueOf(list.get(i).getLong("id")), taskRecordId)) {
				curIndex = i;
				break;
			}					
		}
        
        // Converts the zero-based position to a one-based page: position 45 with 20 rows per page
        // gives page 3. A record missing from the result leaves the position at 0, which gives
        // page 1.
        selectPageIndex = (curIndex / pageRow) + 1;
        selectTaskRecordId = taskRecordId;
	}
	
	private boolean setPageIndexByTaskRecordId(BillList billList) {
		// The jump is consumed only when it differs from the current page. When it already
		// matches, the value is left as it is.
		if(selectPageIndex > 0 && selectPageIndex != billList.getEntryState().getCurrentPageIndex().intValue()) {
			int tempIndex = selectPageIndex;
			selectPageIndex = 0;
			billList.setPageIndex(tempIndex);
			return true;
		}
        return false;
	}
	
	/**
	 * Returns the candidate records in which the user may see no member. For example, with
	 * candidates {1, 2, 3} and permitted user tasks only in records 1 and 3, the result is {2},
	 * which the caller excludes with "not in".
	 */
	private Set<Long> getNotExistMemberRecordIds(Long modelId, List<QFilter> qFilters) {
        DynamicObjectCollection dyns = QueryServiceHelper.query("bcm_taskrecord", "id,tasktemplate,tasktemplate.disdimensionentity", qFilters.toArray(new QFilter[0]));
        Set<Long> taskRecordIds = dyns.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        
        QFilter filter = new QFilter(TASKRECORD, "in", taskRecordIds);
        filter.and(TaskPermHelper.getDisMemberPerm(modelId, SysDimensionEnum.Entity.getMemberTreemodel()));
        DynamicObjectCollection usertaskDyns = QueryServiceHelper.query("bcm_usertask", "id,taskrecord,member", filter.toArray());
        Set<Long> hasMemberRecordIds = usertaskDyns.stream().map(e -> e.getLong(TASKRECORD)).collect(Collectors.toSet());
        
        taskRecordIds.removeIf(e -> hasMemberRecordIds.contains(e));
        return taskRecordIds;
	}
	
	private void setColumnDimName(TaskRecordModel recordModel) {
		// The template's distribution dimension names the member column. When no record is given
		// or the dimension is unknown, Entity is used. Both the bill list column and the tree
		// column get the same caption.
		String disDimension = (null != recordModel) ? recordModel.getTaskTemplateModel().getDisdimensionentity() : SysDimensionEnum.Entity.getMemberTreemodel(); 
		SysDimensionEnum dimEnum = SysDimensionEnum.getEnumByMemberTreemodel(disDimension);
		TaskCommonHelper.setColumnDimName(getView(), this.getModelId(), BILL_FIELD_MEMBERNAME, (null != dimEnum ? dimEnum : SysDimensionEnum.Entity).getSign());
		TaskCommonHelper.setColumnDimName(getView(), this.getModelId(), TREE_FIELD_MEMBERNAME, (null != dimEnum ? dimEnum : SysDimensionEnum.Entity).getSign());
	}
	
	private Long getSelectedRecordId() {
		final BillList recordBillList = (BillList)getControl(BILLLISTAP_RECORD);
		
        // Only the first selected row counts; its id is also written to the page cache for
        // afterBindDataRecord.
        if(recordBillList.getSelectedRows().size()>0){
            ListSelectedRow taskRecordListSelectedRow = recordBillList.getSelectedRows().get(0);
			Long taskRecordId = (Long) taskRecordListSelectedRow.getPrimaryKeyValue();
			getPageCache().put(CURRENT_CACHE_TASK_RECORD_ID, String.valueOf(taskRecordId));
			return (Long) taskRecordListSelectedRow.getPrimaryKeyValue();
        }
        // With no selection, the cache entry is removed and 0 is returned, so callers treat the
        // record as absent.
        getPageCache().remove(CURRENT_CACHE_TASK_RECORD_ID);
        return 0L;
	}
	
	private long getSelectedRecordIdFromCache() {
		final String cacheTaskRecordId = getPageCache().get(CURRENT_CACHE_TASK_RECORD_ID);
		// An empty cache entry yields 0, which afterBindDataRecord reads as "select the first
		// row".
		return StringUtil.isEmptyString(cacheTaskRecordId) ? 0L : LongUtil.toLong(cacheTaskRecordId);
	}
	
	@Override
	public void queryTreeNodeChildren(TreeNodeEvent evt) {
		// Ignores row keys beyond the loaded rows of the tree entry.
		if (getModel().getEntryEntity(TREE_ENTITY).size() < evt.getRowKey() + 1) return;
		final TreeEntryGrid treeEntry = getControl(TREE_ENTITY);
		
		// A null result shows a tip and collapses the node. Otherwise the new child nodes are
		// collapsed on the client and the expanded row is selected.
		int[] re = this.addChildRows(evt.getRowKey(), getSelectedRecordId());
		if (re == null) {
			this.getView().showTipNotification(ResManager.loadKDString("当前财年期间下，没有有效的下级组织节点。", "MergeControlListPlugin_5", "fi-bcm-formplugin", new Object[0]));
			treeEntry.collapse(evt.getRowKey());
		}else {
			final IClientViewProxy po = getView().getService(IClientViewProxy.class);
			po.invokeControlMethod(TREE_ENTITY, "collapseAllNode", new Object[] {re});
			treeEntry.selectRows(evt.getRowKey()); 
		}
	}

	private int[] addChildRows(int rowKey, Long taskRecordId) {
		DynamicObject obj = this.getModel().getEntryRowEntity(TREE_ENTITY, rowKey);
		// A missing row yields an empty array, meaning nothing was inserted.
		if(obj == null) return new int[0];
		
		long pid = (Long) obj.get("id");
		try {
	        DynamicObject next = getModel().getEntryRowEntity(TREE_ENTITY, rowKey + 1);
	        // When the next row is already a child of this row and has a number, its children were
	        // loaded earlier and are not inserted again.
	        if (next != null && next.getLong("pid") == pid && StringUtils.isNotEmpty(next.getString("number"))) {
	            return new int[0];
	        }
		} catch(Exception t) {
			// Errors while reading the following row, for example past the last row, are only
			// logged, and loading continues.
			log.error(String.format("UserTaskListPlugin - addChildRows:%n%s", ThrowableHelper.toString(t)));
		}
		
		// Children are queried without the parent itself and then inserted directly below the
		// expanded row.
		DynamicObjectCollection orgChildren = queryUsertaskTreeEntry(taskRecordId, pid, null, false, BTN_SHOW_TREE);
		return TreeEntryEntityUtil.insertTreeEntry(getView(), orgChildren, getTreeEntryProperties(), rowKey, pid, false);
	}
	
	private List<String> getTreeEntryProperties() {
		EntryType entityType = (EntryType) getModel().getDataEntityType().getAllEntities().get(TREE_ENTITY);
		List<String> properties = entityType.getProperties().stream().map(e -> e.getName()).collect(Collectors.toList());
		// These bookkeeping fields are left out of the column list used to insert tree rows,
		// whether as tree nodes or in table mode.
		properties.removeAll(Lists.newArrayList("seq", "isGroupNode", "pid"));
		return properties;
	}
	
	private void refreshTreeEntry(Long taskRecordId, boolean isClearCache) {
		TreeEntryGrid treeEntry = this.getControl(TREE_ENTITY);
		if(null == treeEntry) {
			return ;
		}
		
		// Remembers the current row's primary key and index before the entry is cleared, so the
		// selection can be restored afterwards.
		int rowIndex = getModel().getEntryCurrentRowIndex(TREE_ENTITY);
		DynamicObject rowDyn = getModel().getEntryRowEntity(TREE_ENTITY, rowIndex);
		long rowId = (null != rowDyn) ? (Long)rowDyn.getPkValue() : 0L;
		getModel().deleteEntryData(TREE_ENTITY);
		final String pageItem = getPageItem(); 

		// Loads the scheme's entity root together with its direct children; deeper levels are
		// loaded lazily through queryTreeNodeChildren.
		DynamicObjectCollection orgTree = queryUsertaskTreeEntry(taskRecordId, null, pageItem, true, BTN_SHOW_TREE);

		if(CollectionUtils.isNotEmpty(orgTree)) {
			final List<String> properties = getTreeEntryProperties();
			if(Objects.equals(BTN_SHOW_TREE, pageItem)) {
				// The level of the first returned row is passed as the top level of the built
				// tree.
				int parentLevel = orgTree.get(0).getInt("level");
				int[] re = TreeEntryEntityUtil.createTreeEntryFp(this.getView(), orgTree, properties, String.valueOf(parentLevel), false);
				if(isClearCache) { 
					treeEntry.setCollapse(false); 
					treeEntry.collapse(re);
					treeEntry.selectRows(0);
				}
			} else {
				 // Table layout inserts the same rows flat, each as an array of values in
				 // getTreeEntryProperties order.
				 final BatchInsertService<DynamicObject> bs = new BatchInsertService<>(TREE_ENTITY, properties.toArray(new String[0]));
				 bs.batchCreateNewEntryRow(this.getView(), orgTree, data -> {
				 List<Object> mcRowData = new ArrayList<>(properties.size());
					 properties.forEach(p -> mcRowData.add(data.get(p)));
					 return mcRowData.toArray();
				 });
			}
		}
		// The client is updated before expanding or selecting, so those calls act on the new rows.
		this.getView().updateView(TREE_ENTITY);  
		
		if(!isClearCache) {			 
			if(Objects.equals(BTN_SHOW_TREE, pageItem)) {
				// Re-expands the nodes the client had open, then reselects the row whose primary
				// key matches the remembered one; if none matches, nothing is selected.
				expandNodes(treeEntry, taskRecordId);
				
				DynamicObjectCollection list = getModel().getEntryEntity(TREE_ENTITY);
				for (int i = 0; i < list.size(); i++) {
					if(Objects.equals(Long.valueOf(rowId), list.get(i).getPkValue())) {
						treeEntry.selectRows(i);
						break;
					}					
				}
				return ;
			} else {
				// Table layout has no expansion, so the previous row index is selected again.
				treeEntry.selectRows(rowIndex);
			}
		}
	}
	
	/**
	 * 重新展开刷新前已展开的节点
	 */
	private void expandNodes(TreeEntryGrid treeEntry, Long taskRecordId) {
		// Each pass of the loop scans the rows from index 1, loads children for the first row
		// whose id is still pending, and removes that id. Rows are rescanned because inserting
		// children shifts the later rows. Row 0 is skipped because its direct children come with
		// the initial load. The loop stops when no pending id matches a row.
		List<Integer> rows = new ArrayList<>(10);
		List<String> exids = new ArrayList<>(10);
		Object expandNodes = treeEntry.getExpandNodes();
		if (Objects.nonNull(expandNodes)) {
			exids.addAll((List<String>) expandNodes);
		}
		while (CollectionUtils.isNotEmpty(exids)) {
			DynamicObjectCollection objs = getModel().getEntryEntity(treeEntry.getKey());
			for (int i = 1; i < objs.size(); i++) {
				if (exids.contains(objs.get(i).getString("id"))) {
					rows.add(i);
					exids.remove(objs.get(i).getString("id"));
					break;
				}
			}
			if (CollectionUtils.isEmpty(rows))
				return;

			for (Integer rid : rows)
				addChildRows(rid, taskRecordId);
			rows.clear();
		}
	}
	
	/**
	 * Returns an empty collection when the record id is invalid or no fixed item can be built. A
	 * null pid means the scheme's entity root. Organizations outside the merge structure of the
	 * record's scenario, year and period are removed before the rows are built.
	 */
	private DynamicObjectCollection queryUsertaskTreeEntry(Long taskRecordId, Long pid, String pageItem, boolean isContainSelf, String propType) {
		if(!LongUtil.isvalidLong(taskRecordId)) {
			return new DynamicObjectCollection();
		}
		
		TaskRecordModel recordModel = TaskRecordModel.dynObjToTaskRecordModel(taskRecordId);
		FixedItem fixedItem = getFixedItem(recordModel);
		if(null == fixedItem) {
			return new DynamicObjectCollection();
		}
		if(null == pid) { pid = fixedItem.getEntityId(); }
		long modelId = this.getModelId();
		// 查询直接下级组织
		DynamicObjectCollection orgTree = new DynamicObjectCollection();
		orgTree.addAll(OrgServiceHelper.getDirectOrgChildren(modelId, pid, isContainSelf));

		// 查询当前财年期间合并结构的组织
		long scenarioId = fixedItem.getScenarioId();
		long periodId = fixedItem.getPeriodId();
		String yearNum = fixedItem.getFyNum();
		FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId, scenarioId, yearNum, periodId);
		EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, orgTree); // 去除不在合并结构内部的组织

		// 用户是否有组织的权限
		List<Long> allOrgId = orgTree.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
		// 匹配无权限的成员
		Set<Long> noPermMembers = PermissionServiceImpl.getInstance(modelId).matchNoPermMembers(MemberReader.getDimensionIdByNum(modelId, "Entity"), "bcm_entitymembertree", allOrgId);

		// 保存base与实际的数据关系
		Map<Long, Long> toBaseMemberMap = new HashMap<>(orgTree.size());
		Map<Long, Set<Long>> baseRealIdMap = new HashMap<>(orgTree.size());
		for (DynamicObject dyn : orgTree) {
			long realId = dyn.getLong("id");
			// Each real organization is mapped to its base organization. User tasks are kept per
			// base organization, so several real organizations can share one user task.
			Long baseId = TaskReportHelper.change2BaseOrg(modelId, realId);
			toBaseMemberMap.put(realId, baseId);
			baseRealIdMap.computeIfAbsent(baseId, k -> new HashSet<>(16)).add(realId);
		}

		DynamicObjectCollection usertaskList = queryUsertask(recordModel, new HashSet<>(toBaseMemberMap.values()));
		// Collectors.toMap throws IllegalStateException on duplicate keys, so the code relies on
		// at most one user task per member in a record.
		Map<Long, DynamicObject> usertaskMap = usertaskList.stream().collect(Collectors.toMap(e -> e.getLong("member"), e -> e));

		DynamicObject schemeDyn = (DynamicObject) this.getValue("cslscheme");
		// getFixedItem already returns null without a scheme, so the scheme is present at this
		// point.
		String cslschemeName = schemeDyn.getString("name");

		Map<String, Object> infoMap = UserTaskListProvider.getUsertaskListShowInfo(usertaskList, recordModel, schemeDyn.getLong("id"), baseRealIdMap);
		boolean isTreeEntry = true;
		String fieldPre = TREE_FIELD_PRE;
		DynamicObjectType entityType = (DynamicObjectType) getModel().getDataEntityType().getAllEntities().get(TREE_ENTITY);
		DynamicObjectCollection result = new DynamicObjectCollection();
		for (DynamicObject org : orgTree) {
			DynamicObject rowObj = new DynamicObject(entityType);
			Long orgId = org.getLong("id");
			rowObj.set("id", orgId);
			if(isTreeEntry) {
				rowObj.set("memberid", org.get("memberid")); // 成员Id，后面跳转取数使用
				rowObj.set("membernumber", org.getString("number")); // 成员编码
				rowObj.set("level", org.get("level"));
				rowObj.set("isleaf", org.get("isleaf"));
				rowObj.set(TREE_FIELD_MEMBERNAME, org.getString("name"));
			}
			// Every row gets the scheme name, including rows without task data.
			rowObj.set(fieldPre + "taskname", cslschemeName);

			// 用户有此成员的权限时才填充任务数据
			if (!noPermMembers.contains(orgId)) {
				// Rows for members the user may not see, or whose base organization has no user
				// task, keep only the organization columns.
				DynamicObject usertaskDyn = usertaskMap.get(toBaseMemberMap.get(orgId));
				if (null != usertaskDyn) {
					if(isTreeEntry) {
						rowObj.set("usertaskid", usertaskDyn.getLong("id"));
					}
					UserTaskListProvider.buildUsertaskData(rowObj, usertaskDyn, infoMap, fieldPre, orgId);
				}
			}
			result.add(rowObj);
		}
		return result;
	}
	
	private DynamicObjectCollection queryUsertask(TaskRecordModel recordModel, Set<Long> memberIds) {
		QFilter filter = getUsertaskFilter(recordModel.getId(), recordModel);
		if(CollectionUtils.isNotEmpty(memberIds)) {
			// An empty member set adds no member condition, so every permitted user task of the
			// record is returned.
			filter.and("member", "in", memberIds);
		}
		// The member is also selected under the alias member_id, next to the plain member field.
		return UserTaskHelper.queryUserTaskList(filter, "id,member,activity,status,finishnum,totalnum,dimensiontype,member as member_id", "id");
	}
	
	private FixedItem getFixedItem(TaskRecordModel recordModel) {
		// Returns null when no scheme is selected or when the scheme has no entity root. Scenario,
		// year and period come from the record's own filter members, not from the page's F7
		// fields.
		DynamicObject modelDy = (DynamicObject) this.getValue(MODEL);
		DynamicObject cslschemeDy = (DynamicObject) this.getValue("cslscheme");
		if(null == cslschemeDy) {
			return null;
		}
		
        Map<String, Tuple<Long, String, String>> filterMember = recordModel.getFilterMemberInfo(true);
        Tuple<Long, String, String> scenarioDy = filterMember.get(SysDimensionEnum.Scenario.getNumber());
        Tuple<Long, String, String> yearDy = filterMember.get(SysDimensionEnum.Year.getNumber());
        Tuple<Long, String, String> periodDy = filterMember.get(SysDimensionEnum.Period.getNumber());
        
		// The entity root is the first child of the model's Entity member whose cslscheme property
		// equals the scheme number.
		IDNumberTreeNode entityRoot = MemberReader.findEntityMemberByNum(modelDy.getString("number"), "Entity").getChildren().stream().filter(e -> Objects.equals(cslschemeDy.get("number"), e.getProperty("cslscheme"))).findFirst().orElseGet(() -> null);
		if(null == entityRoot) {
			return null;
		}
        
		FixedItem ctx = FixedItem.newOne(
			SimpleItem.newOne(modelDy.getLong("id"), modelDy.getString("number")),
        SimpleItem.newOne(scenarioDy.p1, scenarioDy.p2), SimpleItem.newOne(yearDy.p1, yearDy.p2), SimpleItem.newOne(periodDy.p1, periodDy.p2),
			SimpleItem.newOne(entityRoot.getId(), entityRoot.getNumber()));
        return ctx;
	}

	private void hideEntryFields() {
		// Failures while applying the grid setting are only logged, so binding continues with all
		// columns visible.
		try {
			EntryGridUtils.createDefaultSetting(this.getView(), TREE_ENTITY, fieldApInfos -> {
				for (GridConfigurationRow field : fieldApInfos) {
					if(hideFields.contains(field.getFieldKey())) {
						field.setHide(true);
					}
				}
			});
		} catch (Throwable ex) {
			log.error("hide field error", ex);
		}
	}
	
	private String getPageItem() {
		String seria = getPageCache().get(PAGE_ITEM);
		// An empty cache entry falls back to the table layout.
		return StringUtils.isNotEmpty(seria) ? seria : BTN_SHOW_TABLE;
	}
	
	private void saveUserSelect() {
		String modelId = UserSelectUtil.getF7SelectId(this.getView(), MODEL);
		String cslschemeId = UserSelectUtil.getF7SelectId(this.getView(), "cslscheme");
		String scenarioId = UserSelectUtil.getF7SelectId(this.getView(), "scenario");
		String yearId = UserSelectUtil.getF7SelectId(this.getView(), "year");
		String periodId = UserSelectUtil.getF7SelectId(this.getView(), "period");
		// The selection is saved only when all five ids are valid, so a partial choice never
		// overwrites the stored one.
		if(!LongUtil.isvalidLong(modelId) || !LongUtil.isvalidLong(cslschemeId) || !LongUtil.isvalidLong(scenarioId) ||
				!LongUtil.isvalidLong(yearId) || !LongUtil.isvalidLong(periodId)) {
			return ;
		}
		
		UserSelectModel userModel = new UserSelectModel();
		userModel.setApplication(ModelUtil.queryApp(getView()));
		userModel.setModel(modelId);
		userModel.setCslScheme(cslschemeId);
		userModel.setScene(scenarioId);
		userModel.setYear(yearId);
		userModel.setPeriod(periodId);
		// Saved per application and for the current user.
		userModel.setModifier(RequestContext.getOrCreate().getUserId());
		
		UserSelectUtil.savetUserSelect(userModel);
	}
	
	private void export() {
        // Exporting needs both a selected record and a scheme; otherwise it stops with a tip.
        Long taskRecordId = getSelectedRecordId();
        String emptyMsg = ResManager.loadKDString("暂无数据可以引出。", "UserTaskListPlugin_1", "fi-bcm-formplugin", new Object[0]);
        if(!LongUtil.isvalidLong(taskRecordId)) {
        	getView().showTipNotification(emptyMsg);
        	return ;
        }
        
        if(null == this.getValue("cslscheme")) {
        	getView().showTipNotification(ResManager.loadKDString("请选择“组织视图”。", "UserTaskListPlugin_1", "fi-bcm-formplugin", new Object[0]));
        	return ;
        }
        
        UserTaskListExportPlan userTaskListExportPlan = buildUserTaskListExportPlan(taskRecordId);

        UserTaskListExportService service = new UserTaskListExportService(userTaskListExportPlan);
        dispatch(service, this);
    }
	
	private void dispatch(UserTaskListExportService service, UserTaskListPlugin plugin) {
		JobInfo jobInfo = new JobInfo();
		jobInfo.setAppId(plugin.getView().getFormShowParameter().getServiceAppId());
		jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(ResManager.loadKDString("任务执行进度", "UserTaskListPlugin_5", "fi-bcm-formplugin", new Object[0]));
        jobInfo.setId(UUID.randomUUID().toString());
        // The export work runs in a realtime job. The task class receives the service as
        // serialized bytes and reports back through the "taskcloseback" callback handled in
        // closedCallBack.
        jobInfo.setTaskClassname("kd.fi.bcm.formplugin.taskmanage.UserTaskListExportTask");
        Map<String, Object> params = new HashMap<>();
        params.put("time", 100);
        
		// 序列化数据
		params.put("service", ObjectSerialUtil.toByteSerialized(service));
		jobInfo.setParams(params);
		jobInfo.setRunByLang(Lang.get());
		jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
		CloseCallBack closeCallBack = new CloseCallBack(plugin, "taskcloseback");
		JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
		jobFormInfo.setCloseCallBack(closeCallBack);
		// The progress form may be sent to the background, and it is tied to this page as its
		// parent.
		jobFormInfo.setCanBackground(true);
		jobFormInfo.setTimeout(3600);
        jobFormInfo.setParentPageId(getView().getPageId());
        JobForm.dispatch(jobFormInfo, getView());
    }

	private UserTaskListExportPlan buildUserTaskListExportPlan(Long taskRecordId) {
		UserTaskListExportPlan plan = new UserTaskListExportPlan();
    	plan.setTaskRecordId(taskRecordId);
    	plan.setFixedItem(getFixedItem(TaskRecordModel.dynObjToTaskRecordModel(taskRecordId)));
    	plan.setEntityType((DynamicObjectType) getModel().getDataEntityType().getAllEntities().get(TREE_ENTITY));
    	plan.setSchemeDyn((DynamicObject) this.getValue("cslscheme"));
    	EntryGrid entryGrid = getControl("treeentryentity");
        List<FieldEdit> fieldEdits = entryGrid.getFieldEdits();
        // 字段标识与显示名称的映射
        Map<String, String> fieldNameMap = fieldEdits.stream()
                .collect(Collectors.toMap(FieldEdit::getFieldKey, f -> f.getProperty().getDisplayName().getLocaleValue()));
        fieldNameMap.put("tree_report", ResManager.loadKDString("本位币报表编制进度", "UserTaskListPlugin_3", "fi-bcm-formplugin", new Object[0]));
        fieldNameMap.put("tree_pcreport", ResManager.loadKDString("折算币报表编制进度", "UserTaskListPlugin_4", "fi-bcm-formplugin", new Object[0]));
    	plan.setFieldNameMap(fieldNameMap);
    	return plan;
	}

	/**
	 * Returns the records carrying this member for this dimension in the model. The first call
	 * uses its result as the set; later calls intersect with it. For example, year matches {5, 7,
	 * 9} and period matches {7, 9, 11}, giving {7, 9}.
	 */
	private Set<Long> buildTaskRecordIdByFilterMember(Set<Long> taskRecordIdSet, Long dimId, Long memberId, Long modelId) {
		// 筛选条件
		QFilter filtermemberFilter = new QFilter("filtermemberentry.member", "=", memberId).and("filtermemberentry.dimension", "=", dimId)
				.and(MODEL, "=", modelId);
		DynamicObjectCollection query = QueryServiceHelper.query("bcm_taskrecord", "id", new QFilter[] { filtermemberFilter });
		Set<Long> tempSet = query.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
		// 如果是第一次过滤,直接赋值
		if (taskRecordIdSet == null) {
			taskRecordIdSet = tempSet;
		}
		// 否则取交集
		else {
			// retainAll changes the passed set in place, and the same set is returned.
			taskRecordIdSet.retainAll(tempSet);
		}
		return taskRecordIdSet;
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent cb) {
		super.closedCallBack(cb);
		String key = cb.getActionId();
		// Acts only when the export job reports that it has ended; without returned data, nothing
		// is shown.
		if ("taskcloseback".equals(key)) {
			@SuppressWarnings("unchecked")
			Map<String, Object> result = (Map<String, Object>) cb.getReturnData();
			if (result != null && result.containsKey("taskinfo")) {
				String taskInfoStr = (String) result.get("taskinfo");
				if (!StringUtils.isBlank(taskInfoStr)) {
					TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
					if(taskInfo.isTaskEnd()) {
						// The record for the log description is read from the list's current
						// selection at the time the job ends.
						Long taskRecordId = getSelectedRecordId();
						TaskRecordModel recordModel = TaskRecordModel.dynObjToTaskRecordModel(taskRecordId);
		    	        String opDescription = recordModel.getTaskTemplateModel().getNumber() + " " + OpItemEnum.EXPORT.getName();
						String data = taskInfo.getData();
						if (!StringUtils.isBlank(data)) {
							JSONObject dataObj = (JSONObject) JSONObject.parse(data);
							// On success the generated file is downloaded and a success log is
							// written; otherwise the job's message is shown and a failure log is
							// written.
							if (dataObj.getBoolean("success")) {
								String fileName = "bcm_usertasklist";
								String jobId = "1G2FW/G3YIL8";
								this.downloadFile(dataObj.getString("fileUrl"), fileName, jobId);
								writeLog(OpItemEnum.EXPORT.getName(), opDescription + ResultStatusEnum.SUCCESS.getName());
							} else {
								getView().showErrorNotification(dataObj.getString("message"));
								writeLog(OpItemEnum.EXPORT.getName(), opDescription + ResultStatusEnum.FAIL.getName());
							}
						}
					}
				}
			}
		}
	}

}
