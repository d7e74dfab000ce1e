/*
 * Batch status and task-completion actions for the reports open in the tabs of a multi-report
 * page, plus the modal dialog for currency conversion. Most task actions first sort the tabs into
 * saved report ids and unsaved tab names. If any tab is unsaved, the lists go into the page cache
 * and the user is asked to confirm; the confirm callbacks pick the lists up from there. Otherwise
 * the status change runs inside a transaction and one log entry is written per report. Afterwards
 * the task tree is edited in place: nodes to remove are worked out from the TreeModel cached in
 * the page, deleted from the view, the next node is focused, and the model and the task and report
 * counters are written back to the page cache.
 */
package kd.fi.bcm.formplugin.report;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.fulltext.common.util.PinYinUtil;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.MyTaskStatusHelper;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.TaskTypeEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanByEntity;
import kd.fi.bcm.formplugin.tree.task.TaskTreeNode;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;
import kd.fi.bcm.spread.domain.view.MultiAreaPositionsManager;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;

/**
 * Methods here share state only through page-cache keys such as "tasktype", "opName",
 * "tasknumber", "reportnumber" and the serialized task tree, so those keys must match what the
 * rest of the page writes.
 */
public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements MainPage, IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener {

	protected void refreshTaskTree() {

	}

	/**
	 * 判断区域中是否存在浮动行成员
	 */
	private boolean checkHaveFloat(SpreadManager spreadManager) {
		// Returns true at the first inner line that is floated and has both an add position and a
		// memberAddOf set; a floated line missing either one does not count, and empty position or
		// base-point sets give false.
		MultiAreaPositionsManager pm = spreadManager.getAreaManager();
		Set<PositionInfo> pSet = pm.getPostionInfoSet();
		for (PositionInfo info : pSet) {
			List<BasePointInfo> basePointInfos = info.getBasePoints();
			for (BasePointInfo bInfo : basePointInfos) {
				List<BasePointInnerLineInfo> bininfo = bInfo.getBasePointInnerLineInfo();
				for (BasePointInnerLineInfo xx : bininfo) {
					if (xx.isFloated() && xx.getAddPositionEnum() != null && xx.getMemberAddOf() != null) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public void setRefreshListFlag() {
		// Only sets the "refresh_list" flag in the page cache; whatever reads that key decides
		// when the list is reloaded.
		cacheTrueOrFalseFlag("refresh_list", true);
	}

	/**
	 * 窗口转换币种
	 */
	protected void convertCurrency() {
		// Scenario, year, period and entity come from the current report's common parameters so
		// the conversion form opens on the same member context; a dimension missing from the map
		// is passed on as null.
		Map<DimTypesEnum, Object> param = getCurrentReportCommonParam("id");
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_reportconvert");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setParentFormId(this.getView().getEntityId());
		formShowParameter.setParentPageId(this.getView().getPageId());
		formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
		formShowParameter.setCustomParam("bcm_scenemembertree", param.get(DimTypesEnum.SCENARIO));
		formShowParameter.setCustomParam("bcm_fymembertree", param.get(DimTypesEnum.YEAR));
		formShowParameter.setCustomParam("bcm_periodmembertree", param.get(DimTypesEnum.PERIOD));
		formShowParameter.setCustomParam("bcm_entitymembertree", param.get(DimTypesEnum.ENTITY));
		String tip = ResManager.loadKDString("折算选中组织的所有报表，与是否选中报表无关。", "AbstractMultiReportPlugin_226", "fi-bcm-formplugin",
				new Object[0]);
		formShowParameter.setCustomParam("tip", tip);
		formShowParameter.setCustomParam("isShowOrgScope", true);
		// The result of the dialog comes back to this plugin's close callback under the key
		// "convert_confirm".
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "convert_confirm"));
		this.getView().showForm(formShowParameter);
	}

	/**
	 * 标记取消任务完成
	 * 
	 * @param isOnlyOne 是否是单张报表
	 */
	private void markCancelTaskComplete(boolean isOnlyOne) {
        // Unmarking only needs doTaskCheck to pass; unlike marking, it does not require the
        // selected tab to be saved.
        if (doTaskCheck("itemunmark")) {
        	actionTaskUnCompleted(isOnlyOne);
        }
    }

	/**
	 * 标记任务完成
	 *
	 * @param isOnlyOne 是否是单张报表
	 */
	private void markTaskComplete(boolean isOnlyOne) {
        // Because of &&, the save check runs only after doTaskCheck passes; checkSelectTabIsSave
        // shows its own tip when it fails, so nothing further happens.
        if (doTaskCheck("itemmark") && checkSelectTabIsSave()) {
            String taskType = (String) this.getPageCache().get("tasktype");
            DynamicObject record = this.getReportRecord(taskType);
            // 不是已编制状态时，才点击编制完成
            if (record != null && !ReportStatusEnum.COMMIT.status().equals(record.getString("reportstatus"))) {
            	this.actionCompleteReport("btn_complete", null);
            }
            // The refresh flag, status bar and spread style are updated whether or not the report
            // was moved to complete, before the task itself is marked.
            setRefreshListFlag();
            setReportStausBar(null);
            controlSpreadStyle(null);
            // actionAllTaskCompleted sorts the tabs again; with isOnlyOne set, only the currently
            // selected tab is considered.
            actionAllTaskCompleted(isOnlyOne);
        }
    }

	/**
	 * 设置已提交
	 */
	private void actionSetReportCommit(ReportStatusEnum[] from, ReportStatusEnum to) {
		// The status change and the collection of per-report errors happen in
		// allCompleteUpdateStatus; this method and the next two have identical bodies and differ
		// only in the from/to statuses their callers pass.
		OperationResult operationResult = new OperationResult();
		allCompleteUpdateStatus(operationResult, from, to);
		setOperationLog(operationResult);
	}

	/**
	 * 全部取回
	 */
	private void actionAllBack(ReportStatusEnum[] from, ReportStatusEnum  to) {
		OperationResult operationResult = new OperationResult();
		allCompleteUpdateStatus(operationResult, from, to);
		setOperationLog(operationResult);
	}

	/**
	 * 全部编制中
	 */
	private void actionAllWeaving(ReportStatusEnum[] from, ReportStatusEnum  to) {
		OperationResult operationResult = new OperationResult();
		allCompleteUpdateStatus(operationResult, from, to);
		setOperationLog(operationResult);
	}

	/**
	 * 全部编制完成
	 */
	private void actionAllCompleteReport(ReportStatusEnum[] from, ReportStatusEnum  to) {
		List<Long> saveReportIds = new ArrayList<>(16);
		List<String> notSaveTabName = new ArrayList<>(16);
		differSaveOrUnSave(saveReportIds, notSaveTabName, null);
		// While any tab is unsaved, nothing is updated here: the unsaved names are cached under
		// "unsaveReportNamesAllCompleteReport" and the answer is handled by the
		// "confirm_allcompletereport" callback.
		if(!notSaveTabName.isEmpty()) {
			// 如果存在未保存的表，提示用户
			getPageCache().put("unsaveReportNamesAllCompleteReport", SerializationUtils.toJsonString(notSaveTabName));
			this.getView()
					.showConfirm(ResManager.loadKDString("部分报表未编制，是否确认标记编制完成？", "AbstractMultiReportPlugin_98",
							"fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo,
							new ConfirmCallBackListener("confirm_allcompletereport"));
		} else {
			OperationResult operationResult = new OperationResult();
			allCompleteUpdateStatus(operationResult, from, to);
			setOperationLog(operationResult);
			setReportStausBar(null);
			controlSpreadStyle(null);
		}
	}
	
	/**
	 * 设置日志
	 */
	private void setOperationLog(OperationResult operationResult) {
		List<IOperateInfo> errorInfos = operationResult.getAllErrorOrValidateInfo();
		StringBuilder sb = new StringBuilder();
		for (IOperateInfo info : errorInfos) {
			sb.append(info.getMessage());
		}
		// The operation name is read from the page cache key "opName"; its pinyin is passed as the
		// log's alternate name, and a null name leaves that empty.
		String opName = (String) this.getPageCache().get("opName");
		try {
			String opNamePy = "";
			if (opName != null) {
				opNamePy = PinYinUtil.converterToSpell(opName);
			}
			writeMultiLangLog(new OpNameMultiLangEnumBridge(opName, "AbstractMultiReportPlugin_80", "fi-bcm-formplugin",  opNamePy),
					new OPDescMultiLangEnumBridge(
							"%s操作成功。", "AbstractMultiReportPlugin_99", "fi-bcm-formplugin", new String[]{opName}));
		} catch (Exception e) {
			log.error(e);
		}

	}

	/**
	 * 检查当前选中签tab是否已经被保存了，没保存就提示，并且返回false，不再调用后续处理否则返回true
	 */
	private boolean checkSelectTabIsSave() {
		// Fails with the same tip in two cases: no stored record exists for the current task type,
		// or a record exists but the sheet has unsaved edits according to isModified.
		String tasktype = (String) this.getPageCache().get("tasktype");
		DynamicObject record = null;
		record = getReportRecord(tasktype);
		if (record == null) {
			this.getView().showTipNotification(ResManager.loadKDString("当前选中的报表未保存，请先进行保存。",
					"AbstractMultiReportPlugin_100", "fi-bcm-formplugin", new Object[0]));
			return false;
		} else if (isModified()) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("当前选中的报表未保存，请先进行保存。",
							"AbstractMultiReportPlugin_100", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		return true;
	}

	/**
	 * 取消任务完成
	 * 
	 * @param isOnlyOne 是否是单张报表
	 */
	private void actionTaskUnCompleted(boolean isOnlyOne) {
		List<Long> reportIds = new ArrayList<>(16);
		List<String> notSaveTabName = new ArrayList<>(16);
		// With isOnlyOne only the selected tab is examined; otherwise every open tab is sorted by
		// differSaveOrUnSave.
		if (isOnlyOne) {
			differOneSaveOrUnSave(reportIds, notSaveTabName, null);
		} else {
			differSaveOrUnSave(reportIds, notSaveTabName, null);
		}
		String showmsg = ResManager.loadKDString("只可取消“编制完成”状态的报表。", "AbstractMultiReportPlugin_101",
				"fi-bcm-formplugin", new Object[0]);
		if (!reportIds.isEmpty()) {
			// TX.required joins or opens a transaction; on any failure it is marked for rollback
			// and the error is rethrown as KDBizException, so the tree, button and log updates
			// below do not run.
			try (TXHandle tx = TX.required()) {
				try {
					MyTaskStatusHelper.completeOrUndo4Report("itemunmark",
							reportIds.toArray(new Long[reportIds.size()]), true);
				} catch (Throwable e) {
					tx.markRollback();
					throw new KDBizException(e.getMessage());
				}
			}
			// 重新修改树的结构
			deleteAndNotRefreshTree();
			// 更新按钮的可用不可用
			updatetaskButton("btn_alltaskuncompleted");
			initBtnState();
			// One log entry per report id, with the id filled into the description.
			for (Long l : reportIds) {
				writeMultiLangLog(
						new OpNameMultiLangEnumBridge("取消任务完成", "AbstractMultiReportPlugin_102", "fi-bcm-formplugin", "cancel task end"),
						new OPDescMultiLangEnumBridge("编号%s取消任务完成成功。", "AbstractMultiReportPlugin_388",
								"fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{l + ""}
								)));
			}
		}
		// The unsaved names are emptied before the message is shown, so only the ids and showmsg
		// reach ShowOperationMsgUtil.
		notSaveTabName.clear();
		ShowOperationMsgUtil.showOperationMsg(reportIds, notSaveTabName, showmsg, this.getView());
	}

	/**
	 * Looks only at the selected tab. Without a stored record, its tab name goes to
	 * notSaveTabName. With a null reportstatusenum, any stored record's id is taken; otherwise the
	 * id is taken only when reportstatus equals the enum's status. For example, with a COMMIT
	 * filter and a WEAVING record, the tab name is listed and no id is added.
	 */
	private void differOneSaveOrUnSave(List<Long> reportIds, List<String> notSaveTabName, ReportStatusEnum reportstatusenum){
		String tasktype = (String) this.getPageCache().get("tasktype");
		DynamicObject record = getReportRecord(tasktype);
		if (record == null) {
			notSaveTabName.add(getReportTabInfoManager().getCurrSelectReportTabInfo().getTabName());
		} else {
			if (reportstatusenum == null) {
				reportIds.add(record.getLong("id"));
				return;
			}
			String status = record.getString("reportstatus");
			if (status.equals(reportstatusenum.status())) {
				reportIds.add(record.getLong("id"));
			} else {
				notSaveTabName.add(getReportTabInfoManager().getCurrSelectReportTabInfo().getTabName());
			}
		}
	}


	/**
	 * 任务完成
	 * 
	 * @param isOnlyOne 是否是单张报表
	 */
	private void actionAllTaskCompleted(boolean isOnlyOne) {
		List<Long> reportIds = new ArrayList<>(16);
		List<String> notSaveTabName = new ArrayList<>(16);
		if (isOnlyOne) {
			differOneSaveOrUnSave(reportIds, notSaveTabName, null);
		} else {
			differSaveOrUnSave(reportIds, notSaveTabName, null);
		}
		// Both lists are cached for the "confirm_alltaskcompleted" callback; nothing changes until
		// the user answers.
		if(!notSaveTabName.isEmpty()) {
			// 如果存在未保存的表，提示用户
			getPageCache().put("saveReportIdsTaskCompleted", SerializationUtils.toJsonString(reportIds));
			getPageCache().put("unsaveReportNamesTaskCompleted", SerializationUtils.toJsonString(notSaveTabName));
			this.getView()
					.showConfirm(ResManager.loadKDString("部分报表未编制，是否确认标记任务完成？\n", "AbstractMultiReportPlugin_103",
							"fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo,
							new ConfirmCallBackListener("confirm_alltaskcompleted"));
		}else {
			// 判断是否可以标记任务完成
			OperationResult operationResult = new OperationResult();
			// Reports in any of the four listed statuses are moved to COMPLETE first. If that
			// produced any error or validation info, the method returns before the task is marked,
			// the tree is changed or anything is logged.
			allCompleteUpdateStatus(operationResult, new ReportStatusEnum[] {ReportStatusEnum.COMMIT, ReportStatusEnum.WEAVING, ReportStatusEnum.BACK, ReportStatusEnum.COMPLETE}, ReportStatusEnum.COMPLETE);
			if(!operationResult.getAllErrorOrValidateInfo().isEmpty()) {
				// 如果存在不能全部变为已完成的报表 不支持本次操作
				return;
			}
			try (TXHandle tx = TX.required()) {
				try {
					MyTaskStatusHelper.completeOrUndo4Report("itemmark",
							reportIds.toArray(new Long[reportIds.size()]), false);
				} catch (Throwable e) {
					tx.markRollback();
					throw new KDBizException(e.getMessage());
				}
			}
			// 重新修改树的结构
			deleteAndNotRefreshTree();
			// 更新按钮的可用不可用
			updatetaskButton("btn_alltaskcompleted");
			initBtnState();
			for (Long l : reportIds) {
				writeMultiLangLog(
						new OpNameMultiLangEnumBridge("任务完成", "AbstractMultiReportPlugin_104", "fi-bcm-formplugin", "task complete"),
						new OPDescMultiLangEnumBridge("编号%s任务完成成功。", "AbstractMultiReportPlugin_389",
								"fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{l + ""}
								)));
			}
		}
	}

	/**
	 * 任务完成或者取消之后执行，不重新刷新树，做出改变及时更新前端页面展出效果
	 * 
	 */
	private void deleteAndNotRefreshTree() {
		// The in-place tree edit only happens on status tabs other than "status_all"; on that tab
		// only the buttons change, through updatetaskButton.
		Tab statustab = this.getControl("statustab");
		String key = statustab.getCurrentTab();
		if ("status_all".equals(key)) {
			return;
		}
		TreeView tree = this.getControl("tasktree");
		String focusnodeid = tree.getTreeState().getFocusNodeId();
		// The tree model is rebuilt from the page cache, not read from the view, so the two must
		// describe the same nodes; cache2page at the end stores the edited model again.
		TreeModel<TaskTreeNode> treenode = TreeModel.toTreeModel(getPageCache());
		TaskTreeNode focusnode = (TaskTreeNode) treenode.searchByNodeId(focusnodeid);
		// When an org or label node has focus, the report node that seekChildIf finds under it
		// becomes the node to remove.
		if (TaskTypeEnum.ORG_DISPLAY == focusnode.getNodetype() || TaskTypeEnum.LABEL == focusnode.getNodetype()) {
			focusnode = treenode.seekChildIf(focusnode.getId(), t -> TaskTypeEnum.REPORT == t.getNodetype());
		}
		// 重新修改树的结构
		List<String> deleteNodeid = new ArrayList<>(16);
		TaskTreeNode nextfocusnode = deleteTree(tree, focusnode.getId(), treenode, deleteNodeid);
		// The number of open report tabs is counted before the next node is clicked; that count is
		// subtracted from the report total shown in the tips.
		Iterator<ReportTabInfo> iter = getReportTabInfoManager().iterator();
		int reportsize = 0;
		while (iter.hasNext()) {
			reportsize = reportsize + 1;
			iter.next();
		}
		tree.deleteNodes(deleteNodeid);
		// A null next node means nothing is left to show, so a blank panel is built; otherwise the
		// next node is expanded to, focused and clicked.
		if (nextfocusnode == null) {
			buildBlankPanel(null);
		} else {
			TreeNode nextFocusNode = new TreeNode(nextfocusnode.getParent().getId(), nextfocusnode.getId(),
					nextfocusnode.getName());
			expandTree(tree, nextfocusnode);
			tree.focusNode(nextFocusNode);
			tree.treeNodeClick(nextFocusNode.getParentid(), nextFocusNode.getId());
		}
		// 需要移除树结构中需要删除的节点
		for (String s : deleteNodeid) {
			TaskTreeNode del = (TaskTreeNode) treenode.searchByNodeId(s);
			del.getParent().removeChild(del);
		}
		treenode.cache2page(getPageCache());
		updatetips(reportsize);
	}

	/**
	 * 完成或者取消按钮之后，展出树的效果有变动，保证不论添加还是减少节点，点击焦点节点之后，都能展开到这个焦点节点，因为删除或者增加都是影响子节点，因此需要一直递归展开父节点
	 */
	private void expandTree(TreeView tree, TaskTreeNode nextfocusnode) {
		// Ancestor ids are collected from the node upward, stopping below the root id "0", then
		// expanded top-down. For report R under org O under task T under "0", expandids is [O, T],
		// and T is expanded before O.
		List<String> expandids = new ArrayList<>(16);
		while (nextfocusnode.getParent() != null && !nextfocusnode.getParent().getId().equals("0")) {
			expandids.add(nextfocusnode.getParent().getId());
			nextfocusnode = (TaskTreeNode) nextfocusnode.getParent();
		}
		for (int i = expandids.size() - 1; i >= 0; i--) {
			tree.expand(expandids.get(i));
		}
	}

	/**
	 * 当前状态为全部时操作完成或者取消完成之后，界面左上角按钮的可用不可用状态调整
	 */
	private void updatetaskButton(String key) {
		// Acts only on the "status_all" tab: completing disables complete-all and enables
		// uncomplete-all, and uncompleting does the reverse; any other key changes nothing.
		Tab statustab = this.getControl("statustab");
		String tab = statustab.getCurrentTab();
		if ("status_all".equals(tab)) {
			if ("btn_alltaskcompleted".equals(key)) {
				setRPTEnable(false, "btn_alltaskcompleted");
				setRPTEnable(true, "btn_alltaskuncompleted");
			} else if ("btn_alltaskuncompleted".equals(key)) {
				setRPTEnable(true, "btn_alltaskcompleted");
				setRPTEnable(false, "btn_alltaskuncompleted");
			}
		}
	}

	/**
	 * 操作完成之后更新树顶部的任务数和报表数提示，任务数减一，报表数减去当前页签中的报表数
	 */
	private void updatetips(int reportsize) {
		// If either counter is missing, the label is left as it is. Example: tasknumber "5",
		// reportnumber "20", reportsize 3 gives "(4", the task text, "17", the report text and
		// ")". Writing the new values back lets later operations keep subtracting from them.
		String tasknumber = (String) this.getPageCache().get("tasknumber");
		String reportnumber = (String) this.getPageCache().get("reportnumber");
		if (StringUtils.isEmpty(tasknumber) || StringUtils.isEmpty(reportnumber)) {
			return;
		}
		int taskn = Integer.parseInt(tasknumber) - 1;
		int reportn = Integer.parseInt(reportnumber) - reportsize;
		StringBuilder sb = new StringBuilder();
		sb.append('(').append(taskn)
				.append(ResManager.loadKDString("个任务/", "AbstractMultiReportPlugin_105", "fi-bcm-formplugin", new Object[0]))
				.append(reportn).append(ResManager.loadKDString("张报表)", "AbstractMultiReportPlugin_106",
						"fi-bcm-formplugin", new Object[0]));
		this.getPageCache().put("tasknumber", String.valueOf(taskn));
		this.getPageCache().put("reportnumber", String.valueOf(reportn));
		Label label = this.getControl("label_tips");
		label.setText(sb.toString());
	}

	/**
	 * 操作完成之后把需要删除的节点删除，由于不用重新刷新树，靠的是删除节点Key值，删除的核心逻辑是，找到兄弟节点如果有同级别，那么删掉自己节点之后，还需要显示兄弟节点
	 * 但是如果没有兄弟节点，那么就需要删除父节点及其内的所有子节点，同时还需要展出的是父节点的兄弟节点
	 * 
	 * @return 顺带返回下一个焦点节点
	 */
	private TaskTreeNode deleteTree(TreeView tree, String focusnodeid, TreeModel<TaskTreeNode> treenode,
			List<String> deleteNodeid) {
		TaskTreeNode nextFocusNode = null;
		TaskTreeNode focusnode = (TaskTreeNode) treenode.searchByNodeId(focusnodeid);
		TaskTreeNode parentnode = (TaskTreeNode) focusnode.getParent();
		List<ITreeNode<ReportPostmanByEntity>> child = parentnode.getChildren();
		if (child.size() > 1) {// 操作节点有兄弟或者没有子父子关系时，直接当前节点添加被删除的树的keyNodeId
			// num is 3 when the parent's catalog has isIsshowexplain set, else 2. A ROOT-type
			// parent with exactly num children makes the whole branch be removed instead of moving
			// focus to a sibling.
			int num = parentnode.getCatalog().isIsshowexplain() ? 3 : 2;// 树的根目录是否包括父级根目录，显示（x/y）
			if (!((TaskTypeEnum.ROOT == parentnode.getNodetype()) && (child.size() == num))) {// 剩余的兄弟节点大于1，删除当前点，并且显示下一个点，如果是最后一个兄弟节点，那么就显示上一个节点，否则就显示同一层级的下一个兄弟节点
				int j = child.size();
				// The next sibling takes focus, or the previous one if the focused node is last.
				// With children [A,B,C], removing B gives C and removing C gives B; since size is
				// above 1, i-1 is always a valid index here.
				for (int i = 0; i < j; i++) {
					if (focusnodeid.equals(child.get(i).getId())) {
						if (i < j - 1) {
							nextFocusNode = (TaskTreeNode) child.get(i + 1);
							break;
						} else {
							nextFocusNode = (TaskTreeNode) child.get(i - 1);
							break;
						}
					}
				}
			} else {// 没有显示下一个点，那么显示上一级的兄弟节点
				// 那么如果报表只有一个折合计一个叶子节点，那么就删除所有的这个一个叶子节点及其父节点，父子合并，直接返回空
				for (ITreeNode<ReportPostmanByEntity> treechild : child) {
					deleteNodeid.add(treechild.getId());
				}
				deleteNodeid.add(parentnode.getId());
				TaskTreeNode rootpar = (TaskTreeNode) parentnode.getParent();
				List<ITreeNode<ReportPostmanByEntity>> rootparchild = rootpar.getChildren();
				if (rootparchild.size() > 1) {// 层级因为只有两层，所以没有了就是清除树的两层，不需要继续递归了
					TaskTreeNode realroot = null;// 真正的根目录节点
					for (ITreeNode<ReportPostmanByEntity> rootchild : rootparchild) {
						if (!parentnode.getId().equals(rootchild.getId())) {
							realroot = (TaskTreeNode) rootchild;
						}
					}
					if (realroot != null) {
						nextFocusNode = treenode.seekChildIf(realroot.getId(),
								t -> TaskTypeEnum.REPORT == t.getNodetype());
					}
				} else {
					nextFocusNode = null;
				}
			}
			deleteNodeid.add(focusnodeid);
		} else {// 需要删除树，要从删除到无节点，那么就删除到底，节点为顶级节点的直接兄弟节点为止，那么焦点节点和下一个节点都不存在
			deleteNodeid.add(focusnodeid);
			nextFocusNode = deleteTree(tree, parentnode.getId(), treenode, deleteNodeid);
		}
		return nextFocusNode;
	}
}
