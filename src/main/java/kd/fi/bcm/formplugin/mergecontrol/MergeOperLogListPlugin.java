/*
 * Drives a list of merge progress records from bcm_mergeprogressentity: the header fields model,
 * scenario, year, period and entity filter the list, and the toolbar can force selected records to
 * fail or ask running ones to stop. Every list load goes through createListDataProvider, which
 * turns the current header values into QFilters through geneQFilters. It returns a provider that
 * also fills a data-setting link, the elapsed time and period-specific organisation names on each
 * row. Because those filters are captured when the provider is built, each path that changes
 * header values or statuses registers this plugin as provider listener again before refreshing.
 * After each data bind and each refresh click, rows left in progress or stopping for over 30
 * minutes are checked and may be marked terminated, and row hyperlinks open a failure message or
 * the record's data-setting log.
 */
package kd.fi.bcm.formplugin.mergecontrol;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.service.MergeProgressHelper;
import kd.fi.bcm.business.allinone.service.thread.AbortThreadHelper;
import kd.fi.bcm.business.allinone.service.thread.ProcessStatusHeartBeatChecker;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.MergeTaskTypeEnum;
import kd.fi.bcm.common.enums.ProgressStatusEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.DateUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.util.OrgUtils;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

/**
 * 智能合并执行日志
 */
public class MergeOperLogListPlugin extends AbstractBaseListPlugin
		implements HyperLinkClickListener, CreateListDataProviderListener {

	/**
	 * Header fields whose change reloads the list; when the model changes, the cached F7 controls
	 * of all of them are dropped.
	 */
	private static final Set<String> f7KEYS = Sets.newHashSet("model", "scenario", "year", "period", "entity");
	/**
	 * Dimension fields given LEAF F7s in initialize; a change to any of them reruns the
	 * organisation rename.
	 */
	private static final List<String> dimKeys = Arrays.asList(new String[]{"scenario", "year", "period"});
	/**
	 * All four dimension fields, passed to refreshBillByUserSelect when the page is not opened
	 * from the merge screen.
	 */
	private static final List<String> alldimKeys = Arrays.asList(new String[]{"scenario", "year", "period", "entity"});
	/**
	 * The entity F7 gets the COMMON type rather than LEAF.
	 */
	private static final List<String> noLeafKeys = Collections.singletonList("entity");
	private static final String BILL_LIST_AP = "billlistap";
	/**
	 * False only while propertyChanged puts back an old model after the user cleared it, so that
	 * nested change does not wipe the dimensions; it is set back to true right after.
	 */
	private boolean setNewModel = true;

	@Override
	public void initialize() {
		// Scenario, year and period map to LEAF and entity to COMMON before initSingleMemberF7;
		// model is not in the map.
		Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
		asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
		asMapF7toType(noLeafKeys, SingleF7TypeEnum.COMMON, map);
		initSingleMemberF7(map);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Hyperlink clicks arrive in hyperLinkClick and list data requests in
		// createListDataProvider.
		BillList billList = this.getControl(BILL_LIST_AP);
		billList.addHyperClickListener(this);
		billList.addCreateListDataProviderListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 从智能合并界面打开
		Object fromMergeObj = getFormCustomParam("fromMerge");
		// Only a param whose text parses as true, ignoring case, counts; null or any other text
		// takes the else branch.
		boolean fromMerge = fromMergeObj != null && Boolean.parseBoolean(fromMergeObj.toString());
		if (fromMerge) {
			// Opened from the merge screen, the five header fields take that screen's custom
			// params.
			setDefaultValue();
		} else {
			refreshBillByUserSelect(alldimKeys, false);
		}
		BillList billList = this.getControl(BILL_LIST_AP);
		// Registers the provider listener again, as each refresh path in this class does.
		billList.addCreateListDataProviderListener(this);
	}

	private void setDefaultValue() {
		// Entity is filled from the param named selectedOrgid; the other fields use params named
		// like the field.
		setDefaultSingleValue("entity", "selectedOrgid");
		setDefaultSingleValue("model", "model");
		setDefaultSingleValue("scenario", "scenario");
		setDefaultSingleValue("year", "year");
		setDefaultSingleValue("period", "period");
		// Runs after all values are set, because changeOrgName does nothing unless scenario, year,
		// period and entity are all present.
		changeOrgName();
	}

	private void setDefaultSingleValue(String fieldName, String paramName) {
		// A missing param leaves the field unchanged.
		if (this.getView().getFormShowParameter().getCustomParam(paramName) != null) {
			this.getModel().setValue(fieldName, this.getView().getFormShowParameter().getCustomParam(paramName));
			if ("model".equals(fieldName)) {
				// The model id is also kept as text under KEY_MODEL_ID in the page cache, as
				// propertyChanged does for user changes.
				this.getPlugin().getPageCache().put("KEY_MODEL_ID",
						this.getView().getFormShowParameter().getCustomParam(paramName).toString());
			}
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		if ("refresh".equals(itemKey)) {
			BillList billList = this.getControl(BILL_LIST_AP);
			// The list reloads first, then the dead-process check runs over its query result.
			billList.refresh();
			// 检查假死程序
			checkDeadProcess();
		} else if ("btn_delete".equals(itemKey)) {
			BillList billList = this.getControl(BILL_LIST_AP);
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			// An empty selection only gets a tip; otherwise the confirm returns to confirmCallBack
			// under action_delete, where statuses are checked.
			if (selectedRows.isEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择要强制失败的记录。",
						"MergeOperLogListPlugin_0", "fi-bcm-formplugin", new Object[0]));
			} else {
				this.getView().showConfirm(
						ResManager.loadKDString("请确认是否强制失败合并执行日志的记录？", "MergeOperLogListPlugin_1",
								"fi-bcm-formplugin", new Object[0]),
						MessageBoxOptions.OKCancel, new ConfirmCallBackListener("action_delete", this));
			}
		} else if ("taskstop".equals(itemKey)) {
			BillList billList = this.getControl(BILL_LIST_AP);
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			if (selectedRows.isEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择要终止的记录。",
						"MergeOperLogListPlugin_2", "fi-bcm-formplugin", new Object[0]));
			} else {
				// The stop confirm appears only if a selected record is stored with fstatus "1";
				// otherwise the list is refreshed so the statuses on screen are reloaded.
				List<Long> ids = getRunRecorderIds(selectedRows);
				if (ids.isEmpty()) {
					billList.refresh();
					this.getView().showTipNotification(ResManager.loadKDString("请先选择运行中状态的记录。",
							"MergeOperLogListPlugin_3", "fi-bcm-formplugin", new Object[0]));
				} else {
					// 选择的记录状态为进行中的才弹窗
					this.getView().showConfirm(
							ResManager.loadKDString("请确定是否终止运行中的智能合并进程?", "MergeOperLogListPlugin_4",
									"fi-bcm-formplugin", new Object[0]),
							MessageBoxOptions.OKCancel, new ConfirmCallBackListener("action_taskstop", this));
				}
			}
		}
	}

	/**
	 * 获取选中记录中正在运行的记录id
	 */
	public List<Long> getRunRecorderIds(ListSelectedRowCollection selectedRows) {
		List<Long> selectIds = new ArrayList<>(10);

		for (ListSelectedRow selectedRow : selectedRows) {
			// Primary keys are cast to Long, so the list key must be a Long.
			Long primaryKey = (Long) selectedRow.getPrimaryKeyValue();
			selectIds.add(primaryKey);
		}
		return getRunRecorderIds(selectIds);
	}

	/**
	 * 获取正在运行的合并日志记录
	 */
	protected List<Long> getRunRecorderIds(List<Long> ids) {
		// Keeps only ids whose stored fstatus is "1"; e.g. ids [5, 6, 7] with only 6 at that
		// status give [6], and an empty input gives an empty list.
		DynamicObjectCollection dos = MergeProgressHelper.queryProgress("id,fstatus",
				new QFBuilder().add("id", "in", ids).add("fstatus", "=", "1"));
		return dos.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {

		// Only viewlog is handled: it opens bcm_showbizruleloginfo for the row under the cursor,
		// passing its key as pk, set up for a new main tab by XkMergeUtils.
		if ("viewlog".equals(e.getOperateKey())) {
			BillList billList = this.getControl(BILL_LIST_AP);
			ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
			Object primaryKeyValue = currentSelectedRowInfo.getPrimaryKeyValue();
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("bcm_showbizruleloginfo");
			formShowParameter.setCustomParam("pk", primaryKeyValue);
			XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(),
					formShowParameter);
			this.getView().showForm(formShowParameter);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		// Both callbacks act only when the dialog result is "Yes"; cancel does nothing.
		if ("action_delete".equals(messageBoxClosedEvent.getCallBackId())) {
			if ("Yes".equals(messageBoxClosedEvent.getResultValue())) {
				BillList billList = this.getControl(BILL_LIST_AP);
				ListSelectedRowCollection selectedRows = billList.getSelectedRows();
				// A set, so a key selected twice is used once.
				Set<Long> deleteIds = new HashSet<>(16);
				for (ListSelectedRow lr : selectedRows) {
					deleteIds.add((Long) lr.getPrimaryKeyValue());
				}
				// 判断是不是合并事务日志表的id
				QFilter qf = new QFilter("id", "in", deleteIds);
				// 存在失败、成功、终止状态的记录时不允许强制失败
				qf.and("fstatus", "in", Arrays.asList(new String[]{ProgressStatusEnum.FAIL.getCode(),
						ProgressStatusEnum.SUCCESS.getCode(), ProgressStatusEnum.TERMINATION.getCode()}));
				// If even one selected record is failed, succeeded or terminated, the whole batch
				// is refused; e.g. three selected records with one succeeded leaves all three
				// unchanged.
				boolean exists = QueryServiceHelper.exists("bcm_mergeprogressentity", qf.toArray());
				if (exists) {
					this.getView().showTipNotification(ResManager.loadKDString("只能强制失败进行中或终止中的记录。",
							"MergeOperLogListPlugin_20", "fi-bcm-formplugin", new Object[0]));
					return;
				}
				// Joins the ids as comma separated text for the IN clause, e.g. {11, 12} becomes
				// "11,12".
				StringJoiner joiner = new StringJoiner(",");
				for (Long pkId : deleteIds) {
					joiner.add(pkId.toString());
				}
				// 进程表状态更新，不物理删除记录
				String deleteSql = "update t_bcm_mergeprogress set fstatus = 3 where fid in (%s)";
				// Sets fstatus to 3 for those ids in t_bcm_mergeprogress on the BCM route, then
				// shows success and writes an operation log against the current model.
				DB.update(BCMConstant.DBROUTE, String.format(deleteSql, joiner));
				this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "MergeOperLogListPlugin_5",
						"fi-bcm-formplugin", new Object[0]));
				OperationLogUtil.writeOperationLog(
						ResManager.loadKDString("强制失败合并执行日志", "MergeOperLogListPlugin_6", "fi-bcm-formplugin",
								new Object[0]),
						ResManager.loadKDString("强制失败操作成功", "MergeOperLogListPlugin_7", "fi-bcm-formplugin",
								new Object[0]),
						this.getModelId(), this.getView().getModel().getDataEntityType().getName());
				// Registers the listener again, clears the selection and reloads so the list shows
				// the new statuses.
				billList.addCreateListDataProviderListener(this);
				billList.setClearSelection(true);
				billList.refresh();
			}
		} else if ("action_taskstop".equals(messageBoxClosedEvent.getCallBackId())) {
			if ("Yes".equals(messageBoxClosedEvent.getResultValue())) {
				BillList billList = this.getControl(BILL_LIST_AP);
				ListSelectedRowCollection selectedRows = billList.getSelectedRows();
				// Running ids are queried again at confirm time rather than reused from itemClick,
				// so only records still at fstatus "1" are changed.
				List<Long> ids = getRunRecorderIds(selectedRows);
				if (!ids.isEmpty()) {
					// Marks them TERMING and sets abort flags for the same ids; the success tip
					// shows even when no id was left, and the final status appears only after a
					// later refresh.
					MergeProgressHelper.updateStatus(ProgressStatusEnum.TERMING.getCode(), ids);
					AbortThreadHelper.setMergerProcessAbortFlag(ids);
				}
				billList.addCreateListDataProviderListener(this);
				billList.refresh();
				this.getView().showSuccessNotification(
						ResManager.loadKDString("发起终止成功，请稍后刷新查看状态。", "MergeOperLogListPlugin_8",
								"fi-bcm-formplugin", new Object[0]));
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		if ("model".equals(key)) {
			// Only the first change-set entry is read.
			Object newValue = e.getChangeSet()[0].getNewValue();
			if (newValue == null) {
				// Putting back the old value fires this handler again with a non-null value; with
				// the flag false that nested call skips clearing the dimensions but still
				// refreshes the list and caches the model id.
				setNewModel = false;
				getModel().setValue(key, e.getChangeSet()[0].getOldValue());
				setNewModel = true;
				this.getView()
						.showTipNotification(ResManager.loadKDString("体系不能为空。", "MergeOperLogListPlugin_16",
								"fi-bcm-formplugin", new Object[0]));
				return;
			}
			IDataModel model = this.getModel();
			if (setNewModel) {
				// Drops the cached F7 control of every header field, then empties the four
				// dimensions, whose members belonged to the old model.
				for (String f7key : f7KEYS) {
					cacheControls.remove(f7key);
				}
				model.beginInit();
				model.setValue("scenario", null);
				model.setValue("year", null);
				model.setValue("period", null);
				model.setValue("entity", null);
				model.endInit();
			}
			// Redraws the header panel so the emptied dimension fields show.
			this.getView().updateView("flexpanelap");
			BillList billList = this.getControl(BILL_LIST_AP);

			billList.addCreateListDataProviderListener(this);
			billList.refresh();
			DynamicObject modelDyn = (DynamicObject) model.getValue("model");
			if (modelDyn != null) {
				// Keeps KEY_MODEL_ID in the page cache in step with the model field.
				this.getPageCache().put("KEY_MODEL_ID", modelDyn.getString("id"));
			}
			// Model changes end here and skip the rename and the reload below; the list was
			// already reloaded above.
			return;
		}

		// A scenario, year or period change reruns the rename, which needs all four fields set.
		if (dimKeys.contains(key)) {
			changeOrgName();

		} else if ("entity".equals(key) && ((e.getChangeSet()[0].getNewValue() != null))) {
			DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
			DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
			// Renames only when the entity id differs from the old one or there was none; clearing
			// the entity skips the rename but still reloads the list below.
			if (oldValue == null || oldValue.getLong("id") != newValue.getLong("id")) {
				changeOrgName();
			}

		}
		// Any header change reloads the list with the new filters and clears the selection.
		if (f7KEYS.contains(key)) {
			BillList billList = this.getControl(BILL_LIST_AP);
			billList.addCreateListDataProviderListener(this);
			billList.refresh();
			billList.clearSelection();
		}

	}

	private void changeOrgName() {
		DynamicObject scenario = (DynamicObject) getValue("scenario");
		DynamicObject year = (DynamicObject) getValue("year");
		DynamicObject period = (DynamicObject) getValue("period");
		DynamicObject org = (DynamicObject) getValue("entity");
		if (scenario != null && year != null && period != null && org != null) {
			// Renames the selected organisation for the model, year and period (scenario only has
			// to be set), then redraws the entity field.
			OrgUtils.changeOrgName2Dy(getModelId(), year.getLong("id"), period.getLong("id"),
					Collections.singletonList(org), null, false);
			this.getView().updateView("entity");
		}
	}

	protected void geneQFilters(List<QFilter> qFilters, IDataModel dataModel) {

		// Each header field with a value adds one filter on its id column and empty fields add
		// none, so with all empty only deletestatus != 1, always added, limits the list.
		geneBillListQfilter(qFilters, dataModel, "model", "issueid");
		geneBillListQfilter(qFilters, dataModel, "scenario", "scenarioid");
		geneBillListQfilter(qFilters, dataModel, "year", "yearid");
		geneBillListQfilter(qFilters, dataModel, "period", "periodid");
		geneBillListQfilter(qFilters, dataModel, "entity", "orgid");
		qFilters.add(new QFilter("deletestatus", "!=", Integer.valueOf(1)));

	}

	protected void geneBillListQfilter(List<QFilter> qFilters, IDataModel dataModel, String property, String qfield) {
		DynamicObject vModel = (DynamicObject) dataModel.getValue(property);
		if (vModel != null) {
			// The pk is unboxed to long, so it must be a Long.
			long id = (Long) vModel.getPkValue();
			if ("entity".equals(property)) {
				// 组织取本身及其所有共享节点
				Set<Long> orgIds = new HashSet<>(16);
				// For entity the filter covers the base organisation and every share node of it,
				// whichever was picked; e.g. picking share S of base B whose shares are S and T
				// gives orgid in {B, S, T}.
				IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(this.getModelId(), id);
				IDNumberTreeNode baseOrg;
				if (orgNode.isShare()) {
					baseOrg = orgNode.getBaseTreeNode();
				} else {
					baseOrg = orgNode;
				}

				orgIds.add(baseOrg.getId());

				for (IDNumberTreeNode shareNode : baseOrg.getShareNodes()) {
					orgIds.add(shareNode.getId());
				}
				qFilters.add(new QFilter(qfield, "in", orgIds));
			} else {
				qFilters.add(new QFilter(qfield, "=", Long.valueOf(id)));
			}
		}

	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent e) {

		String fieldName = e.getFieldName();
		BillList billList = this.getControl(BILL_LIST_AP);
		ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
		Object primaryKeyValue = currentSelectedRowInfo.getPrimaryKeyValue();
		// The row under the cursor gives the key: fstatus shows the stored failure log, datasource
		// opens the data-setting log of the same record.
		if ("fstatus".equals(fieldName)) {
			// 查询失败原因
			DynamicObject queryResult = QueryServiceHelper.queryOne("bcm_mergeprogressentity",
					"id, failedlog, fstatus, tasktype", new QFilter[]{QFilter.of("id=?", new Object[]{primaryKeyValue})});
			showErrorMessage(queryResult);
		} else if ("datasource".equals(fieldName)) {
			// 查询合并设置日志，用id
			showDataSetting(primaryKeyValue);
		}
	}

	private void showDataSetting(Object primaryKeyValue) {
		IFormView view = this.getView();
		IFormView parentView = view.getParentView();
		// 标签页唯一标识
		String pageId = view.getPageId() + primaryKeyValue;
		IFormView childView = view.getView(pageId);
		if (childView == null) {
			ListShowParameter listShowParameter = new ListShowParameter();
			listShowParameter.setPageId(pageId);
			listShowParameter.setBillFormId("bcm_mergedatasetlog");
			listShowParameter.setFormId("bos_list");
			listShowParameter.setCaption(ResManager.loadKDString("合并设置日志", "MergeOperLogListPlugin_9",
					"fi-bcm-formplugin", new Object[0]));
			XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), parentView,
					listShowParameter);
			// 按条件打开
			ListFilterParameter listFilterParameter = new ListFilterParameter();
			List<QFilter> qFilters = listFilterParameter.getQFilters();
			// The data-setting log list opens from the parent view, filtered to rows whose logid
			// is this record's key.
			qFilters.add(new QFilter("logid", "=", primaryKeyValue));
			listShowParameter.setListFilterParameter(listFilterParameter);
			parentView.showForm(listShowParameter);
			// Sends this view's pending actions to the view that showed or activated the tab.
			view.sendFormAction(parentView);
		} else {
			childView.activate();
			view.sendFormAction(childView);
		}
	}

	private void showErrorMessage(DynamicObject obj) {
		// Only FAIL records open the modal message form; any other status gets a tip.
		if (ProgressStatusEnum.FAIL.getCode().equals(obj.getString("fstatus"))) {
			FormShowParameter param = new FormShowParameter();
			param.setFormId("bcm_showmessage");
			// The caption defaults to a merge failure and is replaced for Calculate, Convert or
			// Contribution task types; failedlog goes in the message param.
			String caption = ResManager.loadKDString("合并失败", "MergeOperLogListPlugin_10", "fi-bcm-formplugin",
					new Object[0]);
			String tasktype = obj.getString("tasktype");
			if (Objects.equals(tasktype, MergeTaskTypeEnum.Calculate.getCode())) {
				caption = ResManager.loadKDString("报表计算失败", "MergeOperLogListPlugin_17", "fi-bcm-formplugin",
						new Object[0]);
			} else if (Objects.equals(tasktype, MergeTaskTypeEnum.Convert.getCode())) {
				caption = ResManager.loadKDString("报表折算失败", "MergeOperLogListPlugin_18", "fi-bcm-formplugin",
						new Object[0]);
			} else if (Objects.equals(tasktype, MergeTaskTypeEnum.Contribution.getCode())) {
				caption = ResManager.loadKDString("合并贡献失败", "MergeOperLogListPlugin_19", "fi-bcm-formplugin",
						new Object[0]);
			}
			param.setCaption(caption);
			param.getOpenStyle().setShowType(ShowType.Modal);
			param.setCustomParam("message", obj.getString("failedlog"));
			this.getView().showForm(param);
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("只有失败的记录可以进行查看。",
					"MergeOperLogListPlugin_11", "fi-bcm-formplugin", new Object[0]));
		}
	}

	@Override
	public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
		// 动态设置查询条件
		List<QFilter> filters = new ArrayList<>(10);
		IDataModel model = this.getModel();
		this.geneQFilters(filters, model);
		args.setListDataProvider(new ListDataProvider() {

			// Extra properties for the datasource and speedtime columns, which are not stored
			// fields; getData adds them to the row type and setKeyFields binds the columns to
			// them.
			private DynamicSimpleProperty dataSimpleProperty = new DynamicSimpleProperty();
			private DynamicSimpleProperty speedSimpleProperty = new DynamicSimpleProperty();

			{
				dataSimpleProperty.setName("datasource");
				speedSimpleProperty.setName("speedtime");
			}

			@Override
			public int getRealCount() {
				// Returns the count stored by the last getData call, or 0 before any.
				return MergeOperLogListPlugin.this.getPageCache().get("realCount") != null
						? Integer.parseInt(MergeOperLogListPlugin.this.getPageCache().get("realCount"))
						: 0;
			}

			/**
			 * 默认按开始时间倒序查询，并补充数据设置、耗时和组织名称
			 */
			@Override
			public DynamicObjectCollection getData(int startRow, int pageSize) {
				// Sorts by newest begin time first unless the list already has an order.
				if (getOrderByExpr() == null) {
					setOrderByExpr("begintime desc");
				}
				// Adds the header filters to the provider's own filters on each call.
				List<QFilter> qFilters = getQFilters();
				qFilters.addAll(filters);
				setQFilters(qFilters);
				// The total comes from a separate query on bcm_mergeprogressentity with only the
				// header filters and is stored as text for getRealCount.
				int realCount = QueryServiceHelper
						.query("bcm_mergeprogressentity", "id", filters.toArray(new QFilter[0])).size();
				MergeOperLogListPlugin.this.getPageCache().put("realCount", String.valueOf(realCount));
				DynamicObjectCollection collection = super.getData(startRow, pageSize);
				if (!collection.isEmpty()) {
					// Properties are added through the first row's type, so an empty page adds
					// none and has no rows to fill.
					DataEntityPropertyCollection properties = collection.get(0).getDataEntityType().getProperties();
					properties.add(dataSimpleProperty);
					properties.add(speedSimpleProperty);
				}
				DynamicObject year = (DynamicObject) MergeOperLogListPlugin.this.getValue("year");
				DynamicObject period = (DynamicObject) MergeOperLogListPlugin.this.getValue("period");
				// Maps organisation ids on this page to names for the selected year and period,
				// passing 0 for an empty field.
				Map<Long, String> id2NumMap = OrgUtils.getOrgChangeName2Map(MergeOperLogListPlugin.this.getModelId(),
						year == null ? 0L : year.getLong("id"), period == null ? 0L : period.getLong("id"),
						collection.stream().map(e -> e.getLong("orgid.id")).collect(Collectors.toList()));
				collection.forEach(v -> {
					v.set("datasource",
							ResManager.loadKDString("数据设置", "MergeOperLogListPlugin_12", "fi-bcm-formplugin",
									new Object[0]));
					Date beginTime = v.getDate("begintime");
					Date endTime = v.getDate("endtime");
					// Elapsed time needs both begin and end time, so a record without an end time
					// has no speedtime.
					if (beginTime != null && endTime != null) {
						String costTime = DateUtils.dealCostTime(beginTime, endTime);
						v.set("speedtime", costTime);
					}

					String orgName = id2NumMap.get(v.getLong("orgid.id"));
					// The stored name stays when the map has no non-empty name for the org.
					if (StringUtils.isNotEmpty(orgName)) {
						v.set("orgid.name", orgName);
					}
				});
				return collection;
			}

			@Override
			public List<ListField> getKeyFields() {
				return super.getKeyFields();
			}

			@Override
			public void setKeyFields(List<ListField> keyFields) {
				super.setKeyFields(keyFields);
				// After the base key fields are set, the datasource and speedtime columns are
				// bound to the extra properties so values set in getData show; datasource also
				// gets a source property named listdatasource.
				List<ListField> listFields = this.getListFields();
				for (ListField field : listFields) {
					String fieldName = field.getFieldName();
					if ("datasource".equals(fieldName)) {
						field.setFieldProp(dataSimpleProperty);
						DynamicSimpleProperty sourceSimpleProperty = new DynamicSimpleProperty();
						sourceSimpleProperty.setName("listdatasource");
						field.setSrcFieldProp(sourceSimpleProperty);
					} else if ("speedtime".equals(fieldName)) {
						field.setFieldProp(speedSimpleProperty);
						DynamicSimpleProperty sourceSimpleProperty = new DynamicSimpleProperty();
						sourceSimpleProperty.setName("listspeedtime");
					}
				}
			}

		});
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 检查假死程序
		checkDeadProcess();

	}

	private void checkDeadProcess() {
		BillList billList = this.getControl(BILL_LIST_AP);
		// Checks only rows of the loaded query result; a null collection skips the check.
		DynamicObjectCollection collection = billList.getListModel().getQueryResult().getCollection();
		if (collection != null) {
			long currentTime = System.currentTimeMillis();
			// 30分钟（毫秒）
			long deadtime = 30 * 60 * 1000;
			// Keeps PROCESSING or TERMING rows begun over 30 minutes ago; e.g. begun 31 minutes
			// ago is 1,860,000 ms old and kept, begun 29 minutes ago is not.
			List<DynamicObject> running = collection.stream()
					.filter(p -> ((ProgressStatusEnum.PROCESSING.getCode().equals(p.getString("fstatus"))
							|| ProgressStatusEnum.TERMING.getCode().equals(p.getString("fstatus")))
							&& (currentTime - p.getDate("begintime").getTime()) > deadtime))
					.collect(Collectors.toList());
			List<Long> ids = Lists.transform(running, c -> c.getLong("id"));
			// Of those, only ids stored at fstatus "1" go to maybeAbortProcess, and the ids it
			// returns are marked TERMINATION before the list reloads.
			List<Long> runningIds = getRunRecorderIds(ids);
			if (runningIds != null && !runningIds.isEmpty()) {
				runningIds = ProcessStatusHeartBeatChecker.maybeAbortProcess(runningIds);
				MergeProgressHelper.updateStatus(ProgressStatusEnum.TERMINATION.getCode(), runningIds);
				billList.refresh();
			}
		}
	}

	@Override
	protected Map<String, Object> getF7CustomData(String f7Key) {
		// The entity F7 gets the year number and id, the period id and the scenario id when each
		// is set, plus fuzzy search flag 1; any other F7 key gets null.
		if ("entity".equals(f7Key)) {
			Map<String, Object> customData = new HashMap<>(16);
			DynamicObject yearDy = (DynamicObject) getValue("year");
			String periodId = UserSelectUtil.getF7SelectId(getView(), "period");
			DynamicObject scenarioDy = (DynamicObject) getValue("scenario");

			if (yearDy != null) {
				customData.put("yearNum", yearDy.getString("number"));
				customData.put("yearId", yearDy.getLong("id"));
			}
			if (periodId != null) {
				customData.put("periodId", periodId);
			}
			if (scenarioDy != null) {
				customData.put("scenarioId", scenarioDy.getLong("id"));
			}

			customData.put("org_fuzzySearch_flag", 1);
			return customData;
		}
		return null;
	}
}
