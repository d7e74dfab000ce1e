/*
 * Drives a form that lists the task lists (catalogs) of the selected model in a tree and shows the
 * tasks of the focused catalog in a tree grid, with actions to add, edit, delete, cut and paste,
 * reorder, copy and distribute them. The page cache carries state between calls: the model id, the
 * focused catalog id, the last selected grid row, cut ids, the neighbour row count from a move and
 * copy ids. Choosing a model rebuilds the catalog tree, which sets the focused catalog, and then
 * the grid reads that catalog. Edits happen in other forms, and their close callbacks or confirm
 * callbacks here finish the work and reload the tree or grid.
 */
package kd.fi.bcm.formplugin.task;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.MyTaskStatusHelper;
import kd.fi.bcm.business.serviceHelper.QueryTreenodeHelper;
import kd.fi.bcm.business.sql.util.QCfilterUtils;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.datatypeutil.DataTypeConvertUtil;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.PeriodTypeEnum;
import kd.fi.bcm.common.enums.TaskTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.util.TreeEntryEntityUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

import net.sourceforge.pinyin4j.PinyinHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * Relies on members inherited from the base plugin, such as getModelId, writeMultiLangLog and
 * hyperLinkClick, none of which are declared here.
 */
public class TaskConfListPlugin extends AbstractBaseFormPlugin {

    /**
     * Tip shown by the add-child and add-sibling checks in BaritemAdd; it is loaded once per
     * plugin instance.
     */
    private String addmessage = ResManager.loadKDString("只可新增根任务或标签类型任务的下级任务。", "TaskConfListPlugin_0", FI_BCM_FORMPLUGIN);

	private static final String TASK_CATALOG = "taskcatalog";

	/**
	 * Page-cache key for the id of the focused catalog; nearly every action parses it, and
	 * initTaskCatalog removes it when the model has no catalogs.
	 */
	private static final String FOCUS_NODE_ID = "focusnodeid";

	/**
	 * Page-cache key for the JSON row count written by cacheMoveRows and read after a move to
	 * choose the row to reselect.
	 */
	private static final String SELECT_TASK_TREE = "selecttasktree";

	private static final String TREE_ENTRY_ENTITY = "treeentryentity";

	private static final String TASK_TYPE = "tasktype";

	private static final String LONG_NUMBER = "longnumber";

	private static final String LEVEL = "level";

	private static final String MODIFY_TIME = "modifytime";

	private static final String PRE_TASKS = "pretasks";

	private static final String MODEL = "model";

	private static final String COPY_FROM = "copyfrom";

	private static final String MODELBD = "modelbd";

	private static final String CATALOG_ID = "catalogid";

	private static final String NUMBER = "number";

	private static final String PARENT = "parent";

	private static final String MODIFIER = "modifier";

	private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";

	/**
	 * Page-cache key for the id of the row last cut; paste refuses to run while it is absent, and
	 * every grid reload removes it.
	 */
	private static final String CUTROW_ID = "cutrowid";

	private static final String COPY_CATALOG_ID = "copycatalogid";

	private static final String PARENT_ID = "parentid";

	private static final String ACTION_NAME = "actionname";

	private static final String START_TIME = "starttime";

	private static final String END_TIME = "endtime";

	/**
	 * Page-cache key for the JSON set of ids in the cut subtree, the cut row included, used to
	 * block pasting into that subtree.
	 */
	private static final String ALL_CUT_PKS = "allcutpks";

	private static final String PLAN_USE_TIME = "planusetime";

	private static final String BTN_ADD_NEW = "btn_addnew";

    private static final String BTN_MODIFY = "btn_modify";

    private static final String BTN_DELETE = "btn_delete";

    private static final String BARITEMUP = "baritemup";

    private static final String NAME = "name";

    /**
     * Listeners are registered on form init so the handlers below receive button, toolbar,
     * tree-node and hyperlink events.
     */
    @Override
	public void initialize() {
		super.initialize();
		addListeners();
	}
	
	/**
	 * Gives the key of the model field this form binds, the same key afterCreateNewData and
	 * propertyChanged read and write.
	 */
	public String getModelSign(){
		return MODELBD;
	}

	private void addListeners() {
		// 注册控件回调监听
		this.addClickListeners(BTN_ADD_NEW, BTN_DELETE, BTN_MODIFY);
		this.addItemClickListeners("toolbarap");
		// 树节点点击事件
		TreeView tview = this.getControl(TASK_CATALOG);
		// Caches the clicked catalog id before reloading, since initTreeBill reads the catalog
		// from that cache entry rather than from the event.
		tview.addTreeNodeClickListener(new TreeNodeClickListener() {
			@Override
			public void treeNodeClick(TreeNodeEvent evt) {
				TreeNodeClickListener.super.treeNodeClick(evt);
				getPageCache().put(FOCUS_NODE_ID, evt.getNodeId().toString());
				// 行号置为0
				refrushBillList(0);
			}
		});
		// 超链接点击事件
		TreeEntryGrid treeentry = this.getControl(TREE_ENTRY_ENTITY);
		// Hyperlinks in the task grid open the editor that fits the row's task type; see
		// hyperclick.
		treeentry.addHyperClickListener(new HyperLinkClickListener() {
			@Override
			public void hyperLinkClick(HyperLinkClickEvent event) {
				hyperclick(event);
			}
		});
	}

	/**
	 * Runs when the form data is created: picks the model and loads the catalog tree and task grid
	 * for it.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// With no model of this application's report type, the buttons and the model field stay
		// disabled.
		if (!validator()) {
            this.getView().setEnable(false, "treecheckbox", BTN_ADD_NEW, BTN_MODIFY, BTN_DELETE, MODELBD);
			return;
		}	
		// A model id passed by the opener wins and is saved as the user's choice; an empty or "0"
		// id falls back to the user's saved choice.
		String modelId = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
		if (StringUtils.isEmpty(modelId) || modelId.equals("0")) {
			modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), MODELBD);
		}else{
			UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
		}
		// With still no model, nothing is loaded and the tree and grid stay empty.
		if (modelId == null || modelId.equals("0")) {
			return;
		}
		this.getModel().setValue(MODELBD, modelId);
		// modelChange follows setting the field, so the tree and grid match the shown model.
		modelChange(modelId);
	}

	/**
	 * Focuses the first grid row after binding so row-based toolbar actions have a selection.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		TreeEntryGrid teg = this.getControl(TREE_ENTRY_ENTITY);
		teg.selectRows(0);
	}

	/**
	 * Handles the three catalog buttons; each acts on the focused catalog id from the page cache.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// The result is ignored here; the call only shows a tip when no model exists.
		validator();
		Control c = (Control) evt.getSource();
		String nodeId = getPageCache().get(FOCUS_NODE_ID);
        long modelid = this.getModelId();
		switch (c.getKey().toLowerCase(Locale.ENGLISH)) {
		case BTN_ADD_NEW:
            // A model id of 0 means no model is chosen, so a new catalog cannot be added.
            if (modelid == 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择“体系”。", "OlapQueryDataPlugin_1", FI_BCM_FORMPLUGIN));
                return;
            }
            if (nodeId == null) {
                nodeId = "0";
            }
            // The node id is not used for a new catalog; isAddNew true opens the editor in add
            // mode with id 0.
            newTaskCatalog(nodeId, true);
			break;
		case BTN_DELETE:
		    // The delete itself happens in confirmCallBack under "deletecatalog_comfirm" after the
		    // user confirms.
		    boolean ishavetask = checkHaveTaskCatalog(nodeId);
            if (ishavetask) {
                this.getView().showConfirm(ResManager.loadKDString("确定删除任务列表？", "TaskConfListPlugin_1", FI_BCM_FORMPLUGIN),
                        MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("deletecatalog_comfirm", this));
            }
			break;
		case BTN_MODIFY:
            ishavetask = checkHaveTaskCatalog(nodeId);
            if (ishavetask) {
                Map<String, Object> openparams = new HashMap<String, Object>();
                openparams.put("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
                CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_taskcatalogedit");
                openparams.put(ACTION_NAME, "edit");
                // The catalog id must be numeric; a nonzero id makes showEditForm open the editor
                // in edit status.
                openparams.put(CATALOG_ID, Long.valueOf(nodeId));
                showEditForm(openparams, closeCallBack, Long.parseLong(nodeId),
                        ResManager.loadKDString("任务列表", "TaskConfListPlugin_2", FI_BCM_FORMPLUGIN));
            }
			break;
		}
	}

	/**
	 * Returns false and shows a tip when no catalog id is cached, true otherwise; it does not
	 * check that the catalog exists.
	 */
	private boolean checkHaveTaskCatalog(String catalogid) {
        boolean ishavetask = true;
        if (StringUtils.isEmpty(catalogid)) {
            ishavetask = false;
            this.getView().showTipNotification(ResManager.loadKDString("请先选择一个任务列表。", "TaskConfListPlugin_3", FI_BCM_FORMPLUGIN));
            return ishavetask;
        }
        return ishavetask;
    }

	/**
	 * Handles the task-grid toolbar. Refresh works with no catalog; every other item needs a
	 * focused catalog.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		validator();
		String key = evt.getItemKey();
		String catalogid = getPageCache().get(FOCUS_NODE_ID);
		if ("btn_refrush".equals(key)) {
			refrushBillList(0);
			return;
		}
		if (catalogid == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先新增一个任务列表。", "TaskConfListPlugin_4", FI_BCM_FORMPLUGIN));
            return;
        }
		long taskcatalogid = Long.parseLong(catalogid);
		if ("btn_del".equals(key)) {
			TreeEntryGrid teg = this.getControl(TREE_ENTRY_ENTITY);
			// Deletion works on the grid's focus row, not on the selected rows that getClickRow
			// reads.
			int focusrow = teg.getEntryState().getFocusRow();
			DynamicObject rowdo = this.getModel().getEntryRowEntity(TREE_ENTRY_ENTITY, focusrow);
			int typevalue = rowdo.getInt(TASK_TYPE);
			long selectpkid = rowdo.getLong("id");
			// Refuses when a task outside the set being deleted still lists one of its members as
			// a prerequisite.
			boolean isexists = checkPreTask(selectpkid, typevalue);
			if (isexists) {
                this.getView().showTipNotification(ResManager.loadKDString("该任务被设置为前置任务，不可删除。", "TaskConfListPlugin_5",
                            FI_BCM_FORMPLUGIN));
                return;
            }
			// Root, explanation and parameter tasks are preset and never deleted here; the delete
			// runs in confirmCallBack under "taskdel_comfirm".
			if ((TaskTypeEnum.ROOT.getValue() != typevalue) && (TaskTypeEnum.EXPLAIN.getValue() != typevalue)
					&& (TaskTypeEnum.PARAM.getValue() != typevalue)) {
                this.getView().showConfirm(ResManager.loadKDString("确定删除？", "TaskConfListPlugin_7", FI_BCM_FORMPLUGIN),
                        MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("taskdel_comfirm", this));
			} else {
                this.getView().showTipNotification(ResManager.loadKDString("预置任务不可删除。", "TaskConfListPlugin_6", FI_BCM_FORMPLUGIN));
            }
		} else if ("btn_userdistribute".equals(key)) {
			// checkCanDistribute returns null to go on, "confirm" when it has already opened a
			// confirm box whose callback continues the flow, or a tip text.
			String msg = checkCanDistribute(taskcatalogid);
			if (StringUtils.isNotEmpty(msg)) {
				if ("confirm".equals(msg))
					return;
                this.getView().showTipNotification(msg);
				return;
			}
			showUserDistributeView(taskcatalogid);
		} else if ("btn_details".equals(key)) {
			showUserDisDetailsView(taskcatalogid);
		} else if ("btn_temdistribute".equals(key)) {
			// Template ids of the catalog's report and unfi tasks are passed to the template
			// distribution form.
			List<Long> pks = getTemplatePKs(taskcatalogid);
			showDistributionView(pks);
		} else if ("baritemaddsub".equals(key) || "baritemaddlevel".equals(key)) {
			BaritemAdd(key, taskcatalogid);
		} else if ("baritemcut".equals(key)) {
			DynamicObject dy = getClickRow();
			if (dy == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要剪切的行。", "TaskConfListPlugin_8", FI_BCM_FORMPLUGIN));
                return;
            }
			Long selectid = dy.getLong("id");
			Long parentid = dy.getLong(PARENT);
			String datatype = dy.getString(TASK_TYPE);
			// Rows with parent 0 and tasks of type "1" or "2" are preset and cannot be cut.
			if ((0L == parentid) || "1".equals(datatype) || "2".equals(datatype)) {
                this.getView().showTipNotification(ResManager.loadKDString("不可剪切预置任务。", "TaskConfListPlugin_9", FI_BCM_FORMPLUGIN));
                return;
            }
			// Caches the cut row and its whole subtree; both entries survive only until the next
			// grid reload, which removes them.
			Set<String> ls = getChildPks(selectid.toString(), catalogid);
			getPageCache().put(CUTROW_ID, String.valueOf(selectid));
			getPageCache().put(ALL_CUT_PKS, SerializationUtils.toJsonString(ls));
			// Names are queried only to build the cut log entry; nothing is saved by a cut.
			DynamicObjectCollection tasks  = QueryServiceHelper.query("bcm_taskconfig", "name",
	                new QFilter[]{new QFilter("id", "in", DataTypeConvertUtil.convert(ls))});
			StringBuilder sb  = new StringBuilder();
			for (DynamicObject task : tasks) {
				sb .append("  ").append(task.getString("name"));
			}
			this.writeMultiLangLog(new OpNameMultiLangEnumBridge("剪切", 
					"TaskConfListPlugin_11", FI_BCM_FORMPLUGIN, "cut"),
					new OPDescMultiLangEnumBridge("“%1$s” 剪切成功。", "TaskConfListPlugin_10", 
							FI_BCM_FORMPLUGIN, OPDescMultiLangEnumBridge.genBridgeArgs(sb.toString())));
		} else if ("baritempaste".equals(key)) {
			DynamicObject dy = getClickRow();
			if (dy == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要粘贴的行。", "TaskConfListPlugin_12", FI_BCM_FORMPLUGIN));
                return;
            }
			Long selectid = dy.getLong("id");
			Long parentid = dy.getLong(PARENT);
			String tasktype = dy.getString(TASK_TYPE);
			// Without a prior cut since the last grid reload, paste fails and logs the failure.
			if (getPageCache().get(CUTROW_ID) == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先剪切维度成员。", "TaskConfListPlugin_13", FI_BCM_FORMPLUGIN));
                this.writeMultiLangLog(OpNameMultiLangEnumBridge.genOpNameBridge(
						OpItemEnum.PASTE.getMultiLangEnumBridge(), "paste"), 
						new OPDescMultiLangEnumBridge("粘贴失败。", "TaskConfListPlugin_40", FI_BCM_FORMPLUGIN, null));
				return;
			}
			Set<String> cutallpks = (Set<String>) SerializationUtils
					.fromJsonString(getPageCache().get(ALL_CUT_PKS), Set.class);
			// Pasting under the cut row or any of its descendants would put the row below itself,
			// so it is refused.
			if (cutallpks.contains(String.valueOf(selectid))) {
                this.getView().showTipNotification(ResManager.loadKDString("不可粘贴到本身及其下级。", "TaskConfListPlugin_14", FI_BCM_FORMPLUGIN));
                this.writeMultiLangLog(OpNameMultiLangEnumBridge.genOpNameBridge(
						OpItemEnum.PASTE.getMultiLangEnumBridge(), "paste"), 
						new OPDescMultiLangEnumBridge("粘贴失败。", "TaskConfListPlugin_40", FI_BCM_FORMPLUGIN, null));
				return;
			}
			// The target must be a type "4" task or a row whose parent is 0, matching the rule for
			// adding children.
			if ((!"4".equals(tasktype)) && (parentid != 0L)) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "只可新增根任务或标签类型任务的下级任务，无法完成新增处理。", "TaskConfListPlugin_15", FI_BCM_FORMPLUGIN));
                this.writeMultiLangLog(OpNameMultiLangEnumBridge.genOpNameBridge(
						OpItemEnum.PASTE.getMultiLangEnumBridge(), "paste"), 
						new OPDescMultiLangEnumBridge("粘贴失败。", "TaskConfListPlugin_40", FI_BCM_FORMPLUGIN, null));
				return;
			}
			// The target id is cached for pasteUpdate, which runs only after the user confirms
			// under "paste_comfirm".
			getPageCache().put("pasterowid", String.valueOf(selectid));
            this.getView().showConfirm(
                    ResManager.loadKDString("是否确定将剪切选择的任务及其所有下级任务移动粘贴为选择任务的下级？",
                            "TaskConfListPlugin_16", FI_BCM_FORMPLUGIN),
                    MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("paste_comfirm", this));
		} else if (BARITEMUP.equals(key)) {
			// getClickRow also caches the selected row index under "row", which the reselect below
			// reads.
			DynamicObject dy = getClickRow();
			if (dy != null) {
				String moveTaskName = dy.getString(NAME);
				// BaritemMove swaps kseq with the neighbour and caches the neighbour's subtree row
				// count; false means nothing moved and no log is written.
				boolean success = BaritemMove(key);
				if (success) {
					int moverows = (int) SerializationUtils.fromJsonString(getPageCache().get(SELECT_TASK_TREE),
							Integer.class);
					// Reselects the moved row after moving up: the focus row minus the cached row
					// count. Example: row 7 with a count of 2 reselects row 5.
					refrushBillList(Integer.parseInt(getPageCache().get("row")) - moverows);
					this.writeMultiLangLog(new OpNameMultiLangEnumBridge("上移", 
							"TaskConfListPlugin_18", FI_BCM_FORMPLUGIN, "baritemup"),
							new OPDescMultiLangEnumBridge("“%1$s ”上移成功。", "TaskConfListPlugin_17", 
									FI_BCM_FORMPLUGIN, OPDescMultiLangEnumBridge.genBridgeArgs(moveTaskName)));
				}
			}
		} else if ("baritemdown".equals(key)) {
			DynamicObject dy = getClickRow();
			if (dy != null) {
				String moveTaskName = dy.getString(NAME);
				boolean success = BaritemMove(key);
				if (success) {
					int moverows = (int) SerializationUtils.fromJsonString(getPageCache().get(SELECT_TASK_TREE),
							Integer.class);
					// Moving down adds the count instead. Example: row 3 moving below a neighbour
					// with a count of 2 reselects row 5.
					refrushBillList(Integer.parseInt(getPageCache().get("row")) + moverows);
					this.writeMultiLangLog(new OpNameMultiLangEnumBridge("下移", 
							"TaskConfListPlugin_20", FI_BCM_FORMPLUGIN, "baritemdown"),
							new OPDescMultiLangEnumBridge("“%1$s” 下移成功。", "TaskConfListPlugin_19", 
									FI_BCM_FORMPLUGIN, OPDescMultiLangEnumBridge.genBridgeArgs(moveTaskName)));
				}
			}
		} else if ("bar_copy".equals(key)) {
			// Copies the focused catalog. "isOp" set to "false" lets the "bcm_taskparamcopy" close
			// callback copy related data once and then set it to "true".
			String nodeId = getPageCache().get(FOCUS_NODE_ID);
			getPageCache().put("isOp", "false");
			copyTaskCatalog(nodeId);
		}
	}

	/**
	 * Opens the distribution details form for the catalog in add status, with no close callback,
	 * then logs the view.
	 */
	private void showUserDisDetailsView(long catalogid) {
		Map<String, Object> params = new HashMap<>();
		params.put(CATALOG_ID, catalogid);
		params.put("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
		this.showEditFormView("bcm_tasklistdis_details", params, null, ShowType.Modal, OperationStatus.ADDNEW);
        this.writeMultiLangLog(
				new OpNameMultiLangEnumBridge("查看", "TaskConfListPlugin_21", FI_BCM_FORMPLUGIN, "view"), 
				new OPDescMultiLangEnumBridge("任务列表分配详情查看成功。", "TaskConfListPlugin_22", FI_BCM_FORMPLUGIN, null));
	}

	/**
	 * Collects the ids about to be deleted: a label task brings its whole subtree, any other task
	 * only itself. It then reads the prerequisite links whose taskforpre field is one of those ids
	 * and returns true as soon as one link's taskconfig lies outside the set. Example: deleting
	 * label L with child A while task B outside L links to A returns true; a link from A to L
	 * stays inside the set and is ignored.
	 */
	private boolean checkPreTask(long selectpkid, int tasktype) {
		String catalogid = getPageCache().get(FOCUS_NODE_ID);
		Set<String> childs = new HashSet<>();
		if (TaskTypeEnum.LABEL.getValue() == tasktype) {
			childs = getChildPks(String.valueOf(selectpkid), catalogid);
		} else {
			childs.add(String.valueOf(selectpkid));
		}
		// The map serves only as a lookup of the set's ids.
		Map<String, String> contains = new HashMap<>();
		childs.forEach(pk -> {
			final String previous = contains.put(pk, "1");
		});
		
		QFilter qf = new QFilter("taskforpre", "in", DataTypeConvertUtil.convert(childs));
		DynamicObjectCollection dot = QueryServiceHelper.query("bcm_taskforpre", "taskconfig", new QFilter[] { qf });
		for (final DynamicObject d : dot) {
			if (contains.get(d.getString("taskconfig")) == null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Opens the user distribution form for the catalog, passing the catalog and model ids.
	 */
	private void showUserDistributeView(long catalogId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(CATALOG_ID, catalogId);
		params.put(MODEL, getPageCache().get("KEY_MODEL_ID"));
		long id = 0;
		QFilter filter1 = new QFilter("taskcatalog", "=", catalogId);
		QFilter[] filters = { filter1 };
		String selectProperties = "id";
		// An existing distribution record is opened for edit by its id; with none, id stays 0 and
		// showForm opens a new one.
		DynamicObject userdis = QueryServiceHelper.queryOne("bcm_userdistribute", selectProperties, filters);
		if (userdis != null) {
			id = userdis.getLong("id");
		}
		showForm("bcm_userdistribute", params, new CloseCallBack(this, "bcm_userdistribute"),
				ShowType.Modal, id, ResManager.loadKDString("任务分配", "TaskConfListPlugin_23", FI_BCM_FORMPLUGIN));
	}

	/**
	 * The catalog must have a task parameter record before it can be distributed.
	 */
	private String checkCanDistribute(long catalogid) {
		QFilter filter1 = new QFilter("taskcatalog", "=", catalogid);
		QFilter[] filters = { filter1 };
		boolean result = QueryServiceHelper.exists("bcm_taskparam", filters);
		if (!result) {
			return ResManager.loadKDString("当前任务列表的参数不全，请填写当前任务列表的任务参数后重试。", "TaskConfListPlugin_24", FI_BCM_FORMPLUGIN);
		}

		// Reads the grid as loaded, so it reflects the focused catalog's tasks.
		DynamicObjectCollection entrys = this.getModel().getEntryEntity(TREE_ENTRY_ENTITY);
		Set<Integer> tasktypes = new HashSet<Integer>();
		for (DynamicObject row : entrys) {
			tasktypes.add(row.getInt(TASK_TYPE));
		}
		// Type values 0, 1, 2 and 4 are removed, leaving only real tasks. Example: types {0, 1, 2,
		// 4} leave an empty set, so the user must confirm distributing a list with no tasks.
		tasktypes.removeAll(Arrays.asList(0, 1, 2, 4));
		if (tasktypes.size() == 0) {
            this.getView().showConfirm(
                    ResManager.loadKDString("当前任务列表没有包含任何具体任务，确定分配给用户执行？", "TaskConfListPlugin_25",
                            FI_BCM_FORMPLUGIN),
                    MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("distribute_comfirm", this));
            return "confirm";
        }
		return null;
	}

	/**
	 * Returns one id per template row of the catalog's report and unfi tasks; a template used by
	 * two tasks appears twice.
	 */
	private List<Long> getTemplatePKs(long catalogid) {
		QFilter filter2 = new QFilter("taskcatalog", "=", catalogid);
		QFilter filter3 = new QFilter(TASK_TYPE, "in",
				new Object[] { TaskTypeEnum.REPORT.getValue() + "", TaskTypeEnum.UNFITASK.getValue() + "" });
		QFilter[] filters = { filter2, filter3 };
		String selectProperties = "id,templates.template";
		DynamicObjectCollection dys = QueryServiceHelper.query("bcm_taskconfig", selectProperties, filters);
		return dys.stream().map(dy -> (dy.getLong("templates.template"))).collect(Collectors.toList());
	}

	/**
	 * Opens the task editor to add a task, either a child of the selected row ("baritemaddsub") or
	 * a sibling ("baritemaddlevel").
	 */
	private void BaritemAdd(String key, long taskcatalogid) {
		DynamicObject dy = getClickRow();
		if (dy == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择行。", "TaskConfListPlugin_26", FI_BCM_FORMPLUGIN));
            return;
        }
		String tasktype = dy.getString(TASK_TYPE);
		Long selectid = dy.getLong("id");
		// The grid stores parent as the parent id or 0 for a top row, as set in initTreeBill.
		Long parentid = Long.valueOf(dy.getString(PARENT).trim());
		Map<String, Object> params = new HashMap<>();
		if ("baritemaddsub".equals(key)) {
			// A child may only be added under a top row (parent 0) or a type "4" task.
			if ((0L != parentid) && (!"4".equals(tasktype))) {
				this.getView().showTipNotification(addmessage);
				return;
			}
			params.put(PARENT_ID, selectid);
		} else {
			// A sibling of a top row would have no parent, so it is refused; otherwise the new
			// task takes the selected row's parent. Example: selected row X under parent P gives
			// parentid P.
			if (0 == parentid) {
				this.getView().showTipNotification(addmessage);
				return;
			}
			params.put(PARENT_ID, parentid);
		}
		params.put("taskcatalogid", taskcatalogid);
		params.put("id", selectid);
		params.put(TASK_TYPE, tasktype);
		params.put("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
		params.put(ACTION_NAME, key);
		// Closing the editor triggers "bcm_taskconfig" in closedCallBack, which reloads the grid.
		CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_taskconfig");
		FormShowParameter param = new FormShowParameter();
		// Opens the editor as a new tab in the main page of the current app.
		XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), param);
		param.setFormId("bcm_taskconfigedit");
		if (params.size() > 0) {
			param.setCustomParams(params);
		}
		if (closeCallBack != null) {
			param.setCloseCallBack(closeCallBack);
		}
		getView().showForm(param);
	}

	/**
	 * Caches the model id, then rebuilds the tree before the grid, because initTaskCatalog sets
	 * the focused catalog that initTreeBill reads.
	 */
	private void modelChange(String modelid) {
		getPageCache().put("KEY_MODEL_ID", modelid);
		refrushTree();
		refrushBillList(0);
	}

	/**
	 * Opens the catalog editor in add mode with id 0, or in edit mode for the given numeric node
	 * id.
	 */
	private void newTaskCatalog(String nodeId, boolean isAddNew) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
		CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_taskcatalogedit");
		if (isAddNew) {
			params.put(ACTION_NAME, "addnew");
			showEditForm(params, closeCallBack, 0L, ResManager.loadKDString("任务列表", "TaskConfListPlugin_2", FI_BCM_FORMPLUGIN));
		} else {
			params.put(ACTION_NAME, "edit");
			long id = Long.parseLong(nodeId);
			params.put(CATALOG_ID, String.valueOf(id));
			showEditForm(params, closeCallBack, id, ResManager.loadKDString("任务列表", "TaskConfListPlugin_2", FI_BCM_FORMPLUGIN));
		}
	}

	/**
	 * A clone of the catalog gets a new id, the next serial number for the model and the same copy
	 * source as the original, so every copy of a copy shares one source.
	 */
	private void copyTaskCatalog(String nodeId) {
		DynamicObject catalog = BusinessDataServiceHelper.loadSingle(nodeId, "bcm_taskcatalog");
		DynamicObject dy = (DynamicObject) OrmUtils.clone(catalog, false, true);
		dy.set("id", DBServiceHelper.genGlobalLongId());
		dy.set(NUMBER, TaskUtil.getSeriaNextNumber(this.getModelId()));
		dy.set(COPY_FROM, catalog.getDynamicObject(COPY_FROM));
		DimensionServiceHelper.initObject4BaseInfo(dy);

		// The copy's parameter is the latest parameter of that copy family moved on by one period;
		// null means no parameter or no next period, and the copy stops before saving anything.
		DynamicObject param = copyParams(Long.parseLong(nodeId), dy);
		if (param == null) {
            this.getView().showTipNotification(ResManager.loadKDString("财年不存在。", "TaskConfListPlugin_27", FI_BCM_FORMPLUGIN));
            this.writeMultiLangLog(OpNameMultiLangEnumBridge.genOpNameBridge(
					OpItemEnum.COPYTASKLIST.getMultiLangEnumBridge(), "copy tasklist"), 
					new OPDescMultiLangEnumBridge("编号%1$s，复制失败。", "TaskConfListPlugin_41", FI_BCM_FORMPLUGIN, 
							OPDescMultiLangEnumBridge.genBridgeArgs(dy.getString(NUMBER))));
			return;
		}
		DynamicObject explain = copyExplain(dy, Long.parseLong(nodeId));
		// The copy's name is built from its new parameter plus the source catalog's description.
		dy.set(NAME, TaskUtil.getParamTaskConfName(param) + catalog.getString("describe"));
		// All saves for the copy share one transaction; any failure rolls it back, logs the
		// failure and rethrows.
		try (TXHandle tx = TX.required("bcm_taskCopy")) {
			try {
				BusinessDataServiceHelper.save(dy.getDataEntityType(), new Object[] { dy });
				BusinessDataServiceHelper.save(param.getDataEntityType(), new Object[] { param });
				if (explain != null) {
					BusinessDataServiceHelper.save(explain.getDataEntityType(),
							new Object[] {explain});
				}
				// Saves the system tasks for the copy, then copies distribution records and
				// ordinary tasks from the source into it.
				TaskUtil.saveSysTaskConfig(catalog.getBoolean("issystaskexplain"), dy, param);
				copyAboutTaskCatalog(dy.getLong("id"), Long.parseLong(nodeId));
				this.writeMultiLangLog(OpNameMultiLangEnumBridge.genOpNameBridge(
						OpItemEnum.COPYTASKLIST.getMultiLangEnumBridge(), "copy tasklist"), 
						new OPDescMultiLangEnumBridge("编号%1$s，复制成功。", "TaskConfListPlugin_42", FI_BCM_FORMPLUGIN, 
								OPDescMultiLangEnumBridge.genBridgeArgs(dy.getString(NUMBER))));
			} catch (Throwable e1) {
				tx.markRollback();
				this.writeMultiLangLog(OpNameMultiLangEnumBridge.genOpNameBridge(
						OpItemEnum.COPYTASKLIST.getMultiLangEnumBridge(), "copy tasklist"), 
						new OPDescMultiLangEnumBridge("编号%1$s，复制失败。", "TaskConfListPlugin_41", FI_BCM_FORMPLUGIN, 
								OPDescMultiLangEnumBridge.genBridgeArgs(dy.getString(NUMBER))));
				throw e1;
			}
		}
		// Rebuilding the tree focuses its first catalog, so focus is moved back to the source
		// catalog and cached before the grid reloads.
		refrushTree();
		TreeView tview = this.getControl(TASK_CATALOG);
		TreeNode node = new TreeNode();
		node.setId(nodeId);
		tview.focusNode(node);
		getPageCache().put(FOCUS_NODE_ID, nodeId);
		this.getView().showSuccessNotification(ResManager.loadKDString("任务列表复制成功。", "TaskConfListPlugin_28", FI_BCM_FORMPLUGIN));
		refrushBillList(0);
	}
	
	/**
	 * Handles a change of the model field; other fields are ignored.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		switch (key) {
		case MODELBD:
			String modelId = UserSelectUtil.getF7SelectId(getView(), MODELBD);
			// A cleared selection restores the cached model id instead of leaving the field empty.
			if (modelId == null) {
				this.getModel().setValue(MODELBD, this.getPageCache().get("KEY_MODEL_ID"));
				break;
			}
			// Selecting the model already loaded does nothing, so no reload happens.
			if (modelId.equals(this.getPageCache().get("KEY_MODEL_ID"))) {
				return;
			}
			UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
			modelChange(modelId);
		}
	}

	/**
	 * Clears all nodes before rebuilding so catalogs of a former model do not remain.
	 */
	private void refrushTree() {
		TreeView Tree = this.getControl(TASK_CATALOG);
		Tree.deleteAllNodes();
		initTaskCatalog();
	}

	/**
	 * Builds the catalog tree for the current model under a hidden root "0" in the order from
	 * taskOrder, then focuses and caches the first catalog.
	 */
	private void initTaskCatalog() {
		String selectFields = "id,name";
		QFilter filter1 = new QFilter(MODEL, "=", this.getModelId());
		DynamicObjectCollection dcsFromDataBase = QueryServiceHelper.query("bcm_taskcatalog", selectFields,
				new QFilter[] { filter1 });
		
		// With no catalogs the focus entry is removed, so initTreeBill loads nothing.
		if (dcsFromDataBase.size() == 0) {
			getPageCache().remove(FOCUS_NODE_ID);
			return;
		}
		
		DynamicObjectCollection dcs = taskOrder(dcsFromDataBase);
		TreeNode taskcatalog = new TreeNode();
		taskcatalog.setParentid("");
		taskcatalog.setId("0");
		for (DynamicObject dd : dcs) {
			TreeNode task = new TreeNode();
			task.setId(dd.getString("id"));
            task.setText(dd.getString("name"));
			task.setParentid("0");
			taskcatalog.addChild(task);
		}
		// Every rebuild moves focus to the first catalog; callers that want another catalog
		// refocus it afterwards.
		getPageCache().put(FOCUS_NODE_ID, dcs.get(0).getString("id"));
		taskcatalog.setIsOpened(true);
		final TreeView tview = this.getControl(TASK_CATALOG);
		tview.addNode(taskcatalog);
		final TreeNode tn = taskcatalog.getChildren().get(0);
		tview.focusNode(tn);
	}

	/**
	 * Returns the id, number and name of every task in the model and catalog whose long number
	 * starts with the given task's long number plus a dot, so the task itself is excluded.
	 * Example: "root.A" matches "root.A.B" and "root.A.B.C" but not "root.AB".
	 */
	private DynamicObjectCollection queryAllChild(String entity, Long entityid, long modelid, long taskcatalogid) {
		QFilter filter = new QFilter("id", "=", entityid);
		String selectFields = LONG_NUMBER;
		DynamicObject orgmen = QueryServiceHelper.queryOne(entity, selectFields, new QFilter[] { filter });
		QFilter filter1 = new QFilter(MODEL, "=", modelid);
		QFilter filter2 = new QFilter("taskcatalog", "=", taskcatalogid);
		QFilter filter3 = new QFilter(LONG_NUMBER, "like", orgmen.get(LONG_NUMBER) + ".%");
		String selectFields1 = "id,number,name";
		DynamicObjectCollection doc = QueryServiceHelper.query(entity, selectFields1,
				new QFilter[] { filter1, filter2, filter3 });
		return doc;
	}

	/**
	 * Reloads the grid from the focused catalog and then drops any pending cut, so a cut is lost
	 * on any reload.
	 */
	private void refrushBillList(int row) {
		this.getModel().deleteEntryData(TREE_ENTRY_ENTITY);
		initTreeBill(row);
		getPageCache().remove(CUTROW_ID);
		getPageCache().remove(ALL_CUT_PKS);
	}

	/**
	 * Fills the grid with the tasks of the focused catalog and selects the given row. Each loaded
	 * task becomes a map keyed by the property names, with some columns converted for display.
	 */
	private void initTreeBill(int row) {
		String catalogid = getPageCache().get(FOCUS_NODE_ID);
		List<String> properties = new ArrayList<>();
		properties.add("name");
		properties.add(TASK_TYPE);
		properties.add(START_TIME);
		properties.add(END_TIME);
		properties.add(PLAN_USE_TIME);
		properties.add(PRE_TASKS);
		properties.add("discription");
		properties.add(MODIFIER);
		properties.add(MODIFY_TIME);
		properties.add(PARENT);
		properties.add("id");
		properties.add("kseq");
		properties.add(LEVEL);

		// With no focused catalog the grid is left empty.
		DynamicObject[] dcs = (catalogid == null) ? null
				: queryTaskConfigration(Long.parseLong(catalogid), properties);
		if (dcs == null) {
			return;
		}
		IDataModel model = this.getModel();
		List<Map<String, Object>> newdcs = new ArrayList<>(dcs.length);
		for (DynamicObject dd : dcs) {
			Map<String, Object> map = new HashMap<>();
			for (String colname : properties) {
				Object coldata = null;
				switch (colname) {
				case "id":
					long id = dd.getLong("id");
					map.put("id", id);
					break;
				case MODIFIER:
					// The modifier column holds the user's name, or null when no modifier is set.
					DynamicObject moid = dd.getDynamicObject(colname);
					if (moid != null) {
						coldata = moid.getString(NAME);
					}
					map.put(MODIFIER, coldata);
                    break;
                case TASK_TYPE:
                    coldata = dd.getInt(TASK_TYPE);
                    map.put(TASK_TYPE, coldata);
                    break;
				case PLAN_USE_TIME:
					int usetime = dd.getInt(colname);
					// A planned time of 0 days leaves the column empty; 3 shows as the localized
					// "%s天" text filled with 3.
					if (usetime != 0) {
                        coldata = String.format(ResManager.loadKDString("%s天", "TaskConfListPlugin_29", FI_BCM_FORMPLUGIN),
                                    usetime);
                    }
					map.put(PLAN_USE_TIME, coldata);
					break;
				case MODIFY_TIME:
					Date date = dd.getDate(colname);
					coldata = date;
					map.put(MODIFY_TIME, coldata);
					break;
				case START_TIME:
					Date date2 = dd.getDate(colname);
					coldata = date2;
					map.put(START_TIME, coldata);
					break;
				case END_TIME:
					Date date3 = dd.getDate(colname);
					coldata = date3;
					map.put(END_TIME, coldata);
					break;
				case PARENT:
					DynamicObject parent = dd.getDynamicObject(PARENT);
					// Top tasks have no parent object and get 0, which BaritemAdd, cut and move
					// read as a top row.
					if (parent != null) {
						coldata = parent.getLong("id");
					} else {
						coldata = 0;
					}
					map.put(PARENT, coldata);
					break;
				case LEVEL:
					coldata = dd.getInt(LEVEL);
					map.put(LEVEL, coldata);
					break;
				case PRE_TASKS:
					DynamicObjectCollection pretasks = dd.getDynamicObjectCollection(PRE_TASKS);
					// Prerequisite names are joined with a comma after each one, and a missing
					// name adds an empty entry. Example: A and B give "A,B,".
					StringBuilder sb = new StringBuilder();
					for (DynamicObject task : pretasks) {
						DynamicObject taskconf = task.getDynamicObject("taskconf");
						boolean isEmpty = (taskconf == null || taskconf.getString(NAME) == null);
                        sb.append(isEmpty ? "" : taskconf.getString(NAME));
						sb.append(',');
					}
					coldata = sb.toString();
					map.put(PRE_TASKS, coldata);
					break;
				default:
					coldata = dd.getString(colname);
					map.put(colname, coldata);
					break;
				}
			}
			newdcs.add(map);
		}
		if (newdcs.size() == 0) {
			return;
		}
		// 填充树节点
		TreeEntryEntityUtil.fillTreeEntryEntityUserSeq(model, newdcs, properties);
		TreeEntryGrid teg = this.getControl(TREE_ENTRY_ENTITY);
		teg.getView().updateView();
		// Expands every node so all tasks are visible, then selects the requested row.
		teg.setCollapse(false);
		teg.selectRows(row);
	}

	/**
	 * Builds the select list from the property names. List.toString gives "[name, tasktype, ...]",
	 * so the brackets are cut off, leaving a comma-and-space list to which the prerequisite
	 * reference is added. Tasks come sorted by parent, then kseq.
	 */
	private DynamicObject[] queryTaskConfigration(long taskcatalogid, List<String> properties) {
		String selectFields = properties.toString();
		selectFields = selectFields.substring(1, selectFields.length() - 1);
		selectFields = selectFields + ",pretasks.taskconf";
		QFilter filter = new QFilter("taskcatalog", "=", taskcatalogid);
		return BusinessDataServiceHelper.load("bcm_taskconfig", selectFields, new QFilter[] { filter },
				"parent,kseq");
	}

	/**
	 * Opens a form with optional caption, custom params and close callback; a nonzero id opens
	 * that record in edit status.
	 */
	private void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType,
			long id, String caption) {
		BaseShowParameter param = new BaseShowParameter();
		if (StringUtils.isNotEmpty(caption)) {
			param.setCaption(caption);
		}
		param.getOpenStyle().setShowType(showType);
		param.setFormId(formId);
		if (id != 0) {
			param.setPkId(id);
			param.setStatus(OperationStatus.EDIT);
		}
		if (params.size() > 0) {
			param.setCustomParams(params);
		}
		if (closeCallBack != null) {
			param.setCloseCallBack(closeCallBack);
		}
		this.getView().showForm(param);
	}

	/**
	 * Opens template distribution in a new main tab, passing the same template ids as both "tpks"
	 * and "rows".
	 */
	private void showDistributionView(List<Long> pks) {
		FormShowParameter param = new FormShowParameter();
		param.setFormId("bcm_template_distribution");
		param.setStatus(OperationStatus.ADDNEW);
		XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), param);
		param.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
		param.setCustomParam("tpks", pks.toArray());
		param.setCustomParam("rows", pks.toArray());
		param.setCaption(ResManager.loadKDString("模板分配", "TaskConfListPlugin_30", FI_BCM_FORMPLUGIN));
		getView().showForm(param);
		this.writeMultiLangLog(new OpNameMultiLangEnumBridge("模板分配", 
				"TaskConfListPlugin_30", FI_BCM_FORMPLUGIN, "template allocation"), 
				new OPDescMultiLangEnumBridge("打开模板分配界面", "TaskConfListPlugin_31", 
						FI_BCM_FORMPLUGIN, null));
	}

	/**
	 * Returns true when a model is cached. Otherwise it checks that any model exists for this
	 * app's report type, "4" for EB, RPT's index for RPT and "1" for others, showing a tip and
	 * returning false when none does.
	 */
	private boolean validator() {
		String modulid = getPageCache().get("KEY_MODEL_ID");
		if (StringUtils.isEmpty(modulid)) {
			// 检查是否有模型
			QFilter filter = null;
			if (ApplicationTypeEnum.EB == ModelUtil.queryApp(this.getView())) {
				filter = new QFilter("reporttype", "=", "4");
			} else {
				filter = new QFilter("reporttype", "=",
						(ApplicationTypeEnum.RPT == ModelUtil.queryApp(this.getView()))
								? ApplicationTypeEnum.RPT.getOIndex() : "1");
			}
			if (!QueryServiceHelper.exists("bcm_model", new QFilter[] { filter })) {
                this.getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
                return false;
            }
		}
		return true;
	}

	/**
	 * Finishes work after child forms close, dispatched on the callback id each opener set.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		switch (actionId) {
		case "explaincallback":
		case "paramcallback":
			String paramdata = String.valueOf(evt.getReturnData());
			// String.valueOf turns a null return into "null", so only an explicit "savesuccess"
			// reloads the grid.
			if ("savesuccess".equals(paramdata)) {
				refrushBillList(0);
			}
			break;
		case "bcm_taskcatalogedit":
			// The catalog editor returns the saved catalog id; an empty return means nothing was
			// saved and nothing reloads.
			Object id = evt.getReturnData();
			if (!ObjectUtils.isEmpty(id)) {
				// The tree rebuild focuses the first catalog, so the saved one is refocused and
				// cached before the grid reloads.
				refrushTree();
				String nodeid = id.toString();
				final TreeView tview = this.getControl(TASK_CATALOG);
				TreeNode node = new TreeNode();
				node.setId(nodeid);
				tview.focusNode(node);
				getPageCache().put(FOCUS_NODE_ID, nodeid);
				this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "TaskConfListPlugin_32", FI_BCM_FORMPLUGIN));
				refrushBillList(0);
			}
			break;
		case "bcm_taskcatalogcopy":
			Map<String, Object> params = new HashMap<>();
			Object copycatalogid = evt.getReturnData();
			// Caches the copy's id, then opens the parameter form in copy mode; its close returns
			// under "bcm_taskparamcopy".
			if (copycatalogid != null) {
				getPageCache().put(COPY_CATALOG_ID, copycatalogid.toString());
				params.put(ACTION_NAME, "copy");
				params.put(COPY_CATALOG_ID, copycatalogid);
				params.put(CATALOG_ID, getPageCache().get(FOCUS_NODE_ID));
				params.put(MODEL, getPageCache().get("KEY_MODEL_ID"));
				CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_taskparamcopy");
				showForm("bcm_taskparam", params, closeCallBack, ShowType.Modal, 0L, null);
			}
			break;
		case "bcm_userdistribute":
			// Reads the return data from this view rather than from the event.
			Object msg = this.getView().getReturnData();
			if (!ObjectUtils.isEmpty(msg)) {
				this.getView().showSuccessNotification(msg.toString());
			}
			break;
		case "bcm_taskconfig":
			refrushBillList(0);
			break;
		case "bcm_taskparamcopy":
			String opkey = String.valueOf(evt.getReturnData());
			// Parsed before either branch, so the "bcm_taskcatalogcopy" step must have cached the
			// copy id.
			long copycatalog = Long.parseLong(getPageCache().get(COPY_CATALOG_ID));
			// A null return becomes "null" through String.valueOf, so both a missing and an empty
			// result count as an unfinished copy.
			if (StringUtils.isEmpty(opkey) || "null".equals(opkey)) {
				// 未完成复制时删除复制出的任务列表及其预置任务
				QFilter filter1 = new QFilter(TASK_TYPE, "in",
						Lists.newArrayList(new String[] {String.valueOf(TaskTypeEnum.PARAM.getValue()),
								String.valueOf(TaskTypeEnum.EXPLAIN.getValue()), String.valueOf(TaskTypeEnum.ROOT.getValue())}));
				QFilter filter2 = new QFilter("taskcatalog.id", "=", copycatalog);
				DynamicObjectCollection dys = QueryServiceHelper.query("bcm_taskconfig", "id",
						new QFilter[] { filter1, filter2 });
				List<Long> deleteIds = dys.stream().map(dy -> (dy.getLong("id"))).collect(Collectors.toList());
				// The copy's catalog is deleted only when preset tasks are found for it; both
				// deletes share one transaction that rolls back and rethrows as a business
				// exception on failure.
				if (CollectionUtils.isNotEmpty(deleteIds)) {
					TXHandle tx = TX.required();
					try {
						DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_taskconfig"),
								deleteIds.toArray());
						DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_taskcatalog"),
								new Object[] { copycatalog });
					} catch (Throwable e1) {
						tx.markRollback();
						throw new KDBizException(e1.getMessage());
					} finally {
						if (tx != null) {
							tx.close();
						}
					}
				}
			} else {
				String isOp = getPageCache().get("isOp");
				// Related data is copied only once: the first "copysuccess" sees "isOp" as "false"
				// and sets it to "true", so a later callback skips this block.
				if (opkey != null && "copysuccess".equals(opkey) && "false".equals(isOp)) {
					long catalogid = Long.parseLong(getPageCache().get(FOCUS_NODE_ID));
					copyAboutTaskCatalog(copycatalog, catalogid);
					this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "TaskConfListPlugin_32", FI_BCM_FORMPLUGIN));
					getPageCache().put("isOp", "true");
					refrushTree();
					TreeView tree = this.getControl(TASK_CATALOG);
					TreeNode treeNode = new TreeNode();
					treeNode.setId(getPageCache().get(COPY_CATALOG_ID));
					tree.focusNode(treeNode);
					getPageCache().put(FOCUS_NODE_ID, String.valueOf(copycatalog));
					refrushBillList(0);
				}
			}
			break;
		}
	}

    /**
     * Completes actions the user confirmed; a Cancel result does nothing.
     */
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        switch (callBackId) {
            case "deletecatalog_comfirm":
                if (mbce.getResult().equals(MessageBoxResult.Yes)) {
                    // 在删除任务列表之前，判断该任务列表是否已经被复制
                    long taskcatalogid = Long.parseLong(getPageCache().get(FOCUS_NODE_ID));
                    List<QFilter> qFilters = new ArrayList<>();
                    // Another catalog copied from this one blocks deletion; the catalog's own id
                    // is excluded, so a catalog whose copy source is itself can still be deleted.
                    qFilters.add(new QFilter("copyfrom", "=", taskcatalogid));
                    qFilters.add(new QFilter("id", "!=", taskcatalogid));
                    boolean flag = QueryServiceHelper.exists("bcm_taskcatalog",
                            qFilters.toArray(new QFilter[0]));
                    if (flag) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("当前任务列表已经被复制，删除失败。", "TaskConfListPlugin_33", FI_BCM_FORMPLUGIN));
                        return;
                    }

                    // Runs before the deletes: catalogs that name this one as copy source are
                    // pointed at another source.
                    updateTaskCatalogBeforeDelete(taskcatalogid);

                    QFilter filter = new QFilter("taskcatalog", "=", taskcatalogid);
                    QFilter numberFilter = new QFilter(NUMBER, "=", "root");
                    DynamicObject root = QueryServiceHelper.queryOne("bcm_taskconfig", "id",
                            new QFilter[] { filter, numberFilter });
                    // The catalog's root task, numbered "root", is read before the deletes because
                    // status records are filtered by its id.
                    Long rootId = root.getLong("id");
                    QFilter rootIdFilter = new QFilter("root", "=", rootId);
                    String number = QueryServiceHelper
                            .queryOne("bcm_taskcatalog", "number", new QFilter[] { new QFilter("id", "=", taskcatalogid) }).getString("number");
                    // The catalog, its tasks, its user distribution and the status records are
                    // deleted in one transaction; on failure it rolls back, shows the message and
                    // returns without reloading.
                    try (TXHandle tx = TX.required()) {
                        try {
                            BusinessDataServiceHelper.delete(
                                    EntityMetadataCache.getDataEntityType("bcm_taskcatalog"),
                                    new Object[] { taskcatalogid });
                            QFilter[] filters = new QFilter[] { filter} ;
                            DeleteServiceHelper.delete("bcm_taskconfig", filters);
                            DeleteServiceHelper.delete("bcm_userdistribute", filters);
                            QFilter[] filters2 = new QFilter[] { rootIdFilter};
                            MyTaskStatusHelper.deleteTaskStatusRecord(filters2);
                            writeMultiLangLog(
                                    new OpNameMultiLangEnumBridge("删除", "TaskConfListPlugin_34",
                                        FI_BCM_FORMPLUGIN, "delete"),
                                    new OPDescMultiLangEnumBridge("编号%s删除成功。", "AbstractMultiReportPlugin_392", FI_BCM_FORMPLUGIN,
                                        OPDescMultiLangEnumBridge.genBridgeArgs(number)));
                        } catch (Throwable e1) {
                            tx.markRollback();
                            this.getView().showTipNotification(e1.getMessage());
                            return;
                        }
                    }
                    refrushTree();
                    refrushBillList(0);
                    this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "TaskConfListPlugin_35", FI_BCM_FORMPLUGIN));
                }
                break;
            case "paste_comfirm":
                if (mbce.getResult().equals(MessageBoxResult.Yes)) {
                    // pasteUpdate saves the moved subtree; the grid then reloads at the row cached
                    // by getClickRow when paste was chosen.
                    pasteUpdate();
                    getPageCache().put(CUTROW_ID, null);
                    getPageCache().put(ALL_CUT_PKS, null);
                    refrushBillList(Integer.parseInt(getPageCache().get("row")));
                }
                break;
            case "distribute_comfirm":
                if (mbce.getResult().equals(MessageBoxResult.Yes)) {
                    String catalogId = getPageCache().get(FOCUS_NODE_ID);
                    showUserDistributeView(Long.parseLong(catalogId));
                }
                break;

            case "taskdel_comfirm":
                if (mbce.getResult().equals(MessageBoxResult.Yes)) {
                    String delTackName = getPageCache().get("delTackName");
                    OPDescMultiLangEnumBridge opDescMultiLangEnumBridge;
                    // deleteTask returns false after rolling back a failed delete, and then the
                    // grid is not reloaded.
                    if (deleteTask()) {
                        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "TaskConfListPlugin_35", FI_BCM_FORMPLUGIN));
                        refrushBillList(0);
                        opDescMultiLangEnumBridge = new OPDescMultiLangEnumBridge("“%1$s” 删除成功。", 
                        		"TaskConfListPlugin_36", FI_BCM_FORMPLUGIN, 
                        		OPDescMultiLangEnumBridge.genBridgeArgs(delTackName));
					} else {
						opDescMultiLangEnumBridge = new OPDescMultiLangEnumBridge("“%1$s” 删除失败。", 
								"TaskConfListPlugin_37", FI_BCM_FORMPLUGIN, OPDescMultiLangEnumBridge.genBridgeArgs(delTackName));
					}
					this.writeMultiLangLog(new OpNameMultiLangEnumBridge("删除",
							"TaskConfListPlugin_34", FI_BCM_FORMPLUGIN, "delete"), opDescMultiLangEnumBridge);
                }
        }
    }

	/**
	 * Deletes the task on the grid's focus row; a label task takes every task below it too. Names
	 * are cached under "delTackName" for the delete log.
	 */
	private boolean deleteTask() {
		boolean flag = true;
		String catalogid = getPageCache().get(FOCUS_NODE_ID);
		long taskCatalogid = Long.parseLong(catalogid);
		long modelid = getModelId();
		TreeEntryGrid teg = this.getControl(TREE_ENTRY_ENTITY);
		int focusrow = teg.getEntryState().getFocusRow();
		DynamicObject rowdo = this.getModel().getEntryRowEntity(TREE_ENTRY_ENTITY, focusrow);
		int typevalue = rowdo.getInt(TASK_TYPE);
		long taskid = rowdo.getLong("id");
		Set<Long> taskids = new HashSet<>();
		taskids.add(taskid);
		StringBuilder taskNames = new StringBuilder();
		taskNames.append(rowdo.getString(NAME));
		// Only label tasks are searched for descendants by long number.
		if (TaskTypeEnum.LABEL.getValue() == typevalue) {
			DynamicObjectCollection doc = queryAllChild("bcm_taskconfig", taskid, modelid, taskCatalogid);
			for (DynamicObject dd : doc) {
				taskids.add(dd.getLong("id"));
				taskNames.append("  ").append(dd.getString(NAME));
			}
		}
		// 缓存任务名称用于删除日志
		getPageCache().put("delTackName", taskNames.toString());
		QFilter filter = new QFilter("id", "in", taskids.toArray());
		DynamicObjectCollection tasksNumber = QueryServiceHelper.query("bcm_taskconfig", NUMBER,
				new QFilter[] { filter });
		
		// 在事务中删除任务及其任务状态记录
		try (TXHandle tx = TX.required()) {
			try {
			    for (DynamicObject object  : tasksNumber) {
			    	this.writeMultiLangLog(new OpNameMultiLangEnumBridge("删除",
							"TaskConfListPlugin_34", FI_BCM_FORMPLUGIN, "delete"), 
							new OPDescMultiLangEnumBridge("编号%s删除成功。", "AbstractMultiReportPlugin_392", FI_BCM_FORMPLUGIN,
									OPDescMultiLangEnumBridge.genBridgeArgs(object.getString(NUMBER))));
			    }
				DeleteServiceHelper.delete("bcm_taskconfig", new QFilter[] { filter });
				MyTaskStatusHelper.deleteTaskStatusRecord(
						new QFilter[] { new QFilter("reporttask", "in", taskids.toArray()) });
			} catch (Throwable e1) {
				tx.markRollback();
				this.getView().showTipNotification(e1.getMessage());
				flag = false;
			}
		}
		return flag;
	}

	/**
	 * Opens the editor that fits the clicked row's task type and logs a view entry for the row,
	 * whatever the type.
	 */
	protected void hyperclick(HyperLinkClickEvent event) {
		hyperLinkClick(event);
		long Taskcatalogid = Long.parseLong(getPageCache().get(FOCUS_NODE_ID));
		Object modelid = getPageCache().get("KEY_MODEL_ID");
		DynamicObjectCollection dyc = this.getModel().getEntryEntity(TREE_ENTRY_ENTITY);
		DynamicObject dy = dyc.get(event.getRowIndex());
		Map<String, Object> params = new HashMap<>();
		params.put("taskcatalogid", Taskcatalogid);
		params.put("KEY_MODEL_ID", modelid);
		int typevalue = dy.getInt(TASK_TYPE);
		if (TaskTypeEnum.EXPLAIN.getValue() == typevalue) {
			CloseCallBack closeCallBack = new CloseCallBack(this, "explaincallback");
			// The first explanation record of the catalog is opened for edit; with none, a new one
			// is opened.
			DynamicObjectCollection dcs = queryParam(Taskcatalogid, "bcm_taskexplain", "text,id");
			if (dcs == null) {
				showForm("bcm_taskexplain", params, closeCallBack, ShowType.Modal, 0L, null);
			} else {
				showForm("bcm_taskexplain", params, closeCallBack, ShowType.Modal, dcs.get(0).getLong("id"), null);
			}
		} else if (TaskTypeEnum.PARAM.getValue() == typevalue) {
			// Parameter rows open the catalog editor for the focused catalog.
			Map<String, Object> openparams = new HashMap<>();
            openparams.put("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
            CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_taskcatalogedit");
            openparams.put(ACTION_NAME, "edit");
            openparams.put(CATALOG_ID, Taskcatalogid);
            showEditForm(openparams, closeCallBack, Taskcatalogid,
                    ResManager.loadKDString("任务列表", "TaskConfListPlugin_2", FI_BCM_FORMPLUGIN));
			
        } else if (TaskTypeEnum.UNFITASK.getValue() == typevalue || TaskTypeEnum.LABEL.getValue() == typevalue
                || TaskTypeEnum.REPORT.getValue() == typevalue) {
            // Report, unfi and label rows open the task editor in edit status in a new main tab;
            // closing it reloads the grid.
            CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_taskconfig");
            params.put("id", dy.getLong("id"));
            params.put("savetype", "edit");
            FormShowParameter param = new FormShowParameter();
            XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), param);
            param.setFormId("bcm_taskconfigedit");
            param.setStatus(OperationStatus.EDIT);
            if (params.size() > 0) {
                param.setCustomParams(params);
            }
            if (closeCallBack != null) {
                param.setCloseCallBack(closeCallBack);
            }
            getView().showForm(param);
        }else if (0 == typevalue) {
			String nodeId = getPageCache().get(FOCUS_NODE_ID);
			Map<String, Object> openparams = new HashMap<>();
			openparams.put("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
			CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_taskcatalogedit");
			openparams.put(ACTION_NAME, "edit");
			openparams.put(CATALOG_ID, Long.valueOf(nodeId));
			showEditForm(openparams, closeCallBack, Taskcatalogid,
					ResManager.loadKDString("任务列表", "TaskConfListPlugin_2", FI_BCM_FORMPLUGIN));
		}
		this.writeMultiLangLog(
				new OpNameMultiLangEnumBridge("查看", "TaskConfListPlugin_21", FI_BCM_FORMPLUGIN, "view"),
				new OPDescMultiLangEnumBridge("“%1$s” 查看成功。", "TaskConfListPlugin_38", FI_BCM_FORMPLUGIN, 
						OPDescMultiLangEnumBridge.genBridgeArgs(dy.getString(NAME))));
	}

	/**
	 * Opens a form with the given show type and status, adding params and callback when present.
	 */
	private void showEditFormView(String formId, Map<String, Object> params, CloseCallBack closeCallBack,
			ShowType showType, OperationStatus operationStatus) {
		FormShowParameter param = new FormShowParameter();
		param.getOpenStyle().setShowType(showType);
		param.setFormId(formId);
		param.setStatus(operationStatus);
		if (params.size() > 0) {
			param.setCustomParams(params);
		}
		if (closeCallBack != null) {
			param.setCloseCallBack(closeCallBack);
		}
		getView().showForm(param);
	}

	/**
	 * Returns null for no rows, which hyperclick tests to choose between a new and an existing
	 * record.
	 */
	private DynamicObjectCollection queryParam(long Taskcatalogid, String entityname, String selectFileds) {
		QFilter qf = new QFilter("taskcatalog", "=", Taskcatalogid);
		QFilter[] qfs = { qf };
		DynamicObjectCollection dcs = QueryServiceHelper.query(entityname, selectFileds, qfs);
		if (dcs == null || dcs.size() == 0) {
			return null;
		}
		return dcs;
	}

	/**
	 * Returns the last selected row of the grid, or null when nothing is selected. It also caches
	 * that index under "row", which moves and paste later read to reselect. Example: selected rows
	 * [2, 5] return row 5 and cache "5".
	 */
	private DynamicObject getClickRow() {
		DynamicObjectCollection dyc = this.getModel().getEntryEntity(TREE_ENTRY_ENTITY);
		final TreeEntryGrid treeentry = this.getControl(TREE_ENTRY_ENTITY);

		int[] rows = treeentry.getSelectRows();
		int selectIndex = 0;
		if (rows != null && rows.length > 0) {
			selectIndex = rows[rows.length - 1];
			DynamicObject dy = dyc.get(selectIndex);
			getPageCache().put("row", String.valueOf(selectIndex));
			return dy;
		}
		return null;
	}

	/**
	 * Returns the ids of the given task and all tasks below it in the catalog, as strings. An
	 * empty catalog returns an empty set, without the task itself.
	 */
	private Set<String> getChildPks(String nodeId, String Taskcatalogid) {
		Set<String> allnodelist = new HashSet<>();
		allnodelist.add(nodeId);
		QFilter qf = new QFilter("taskcatalog", "=", Long.valueOf(Taskcatalogid));
		QFilter[] qfs = { qf };
		DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_taskconfig", "id,parent", qfs);
		if (dcs == null || dcs.size() == 0)
			return new HashSet<>();
		List<Map<String, String>> treeList = new ArrayList<>();
		// Each row is read by position: index 0 is id and index 1 is parent, in the select order
		// above.
		for (DynamicObject row : dcs) {
			Map<String, String> map = new HashMap<>();
			map.put("id", row.getString(0));
			map.put("parentid", row.getString(1));
			treeList.add(map);
		}
		return QueryTreenodeHelper.queryAllChildNodeSet(nodeId, treeList, allnodelist);
	}

	/**
	 * Moves the cut task and its subtree under the paste target and saves them together. The cut
	 * row gets the target as parent, one level deeper, the next kseq after the target's last child
	 * and a long number built from the target's; each descendant keeps its depth below the cut row
	 * and swaps the old parent prefix for the target's long number.
	 */
	private void pasteUpdate() {

		String pasterowid = getPageCache().get("pasterowid");
		String cutrowid = getPageCache().get(CUTROW_ID);
		@SuppressWarnings("unchecked")
		Set<String> pks = (Set<String>) SerializationUtils
				.fromJsonString(getPageCache().get(ALL_CUT_PKS), Set.class);

		DynamicObject cutTree = BusinessDataServiceHelper.loadSingle(Long.valueOf(cutrowid), "bcm_taskconfig");

		DynamicObject pasteTree = QueryServiceHelper.queryOne("bcm_taskconfig", "longnumber,level,name",
				new QFilter[] { new QFilter("id", "=", Long.valueOf(pasterowid)) });
		String cutTreeLongnumber = cutTree.getString("parent.longnumber");
        String oldParentName = cutTree.getString("parent.name");
		String pastrTreeLongnumber = pasteTree.getString(LONG_NUMBER);
		int cutlevel = cutTree.getInt(LEVEL);
		int pastelevel = pasteTree.getInt(LEVEL);

		cutTree.set(PARENT, pasterowid);
		// 子节点维度级次=父节点的维度级次+1
		int newlevel = (pastelevel + 1);
		cutTree.set(LEVEL, Integer.valueOf(newlevel));
		// Places the moved row after the target's existing children. Example: children with kseq 1
		// and 4 give kseq 5.
		int dseq = getMaxDSeq(Long.parseLong(pasterowid));
		cutTree.set("kseq", Integer.valueOf(dseq + 1));
		cutTree.set(LONG_NUMBER, pasteTree.getString(LONG_NUMBER) + "." + cutTree.getString(NUMBER));
		// 取当前系统时间
		Date createTime = TimeServiceHelper.getCurrentSystemTime();
		// The modifier is a new user object with only the current user's id set, and it is shared
		// by all saved rows.
		String userid = RequestContext.get().getUserId();
		DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
		user.set("id", userid);
		cutTree.set(MODIFIER, user);
		cutTree.set(MODIFY_TIME, createTime);
		List<DynamicObject> treeDataEntities = new ArrayList<>();
		treeDataEntities.add(cutTree);
		for (String set : pks) {
			if (!set.equals(cutrowid)) {
				DynamicObject dysubTree = BusinessDataServiceHelper.loadSingle(Long.valueOf(set), "bcm_taskconfig");
				// The level gap to the cut row is kept. Example: a cut row at level 3 pasted under
				// a level 2 target gets level 3, and its child at level 4 gets 3 + 1 = 4.
				int levelshort = dysubTree.getInt(LEVEL) > cutlevel ? (dysubTree.getInt(LEVEL) - cutlevel)
						: (cutlevel - dysubTree.getInt(LEVEL));
				dysubTree.set(LEVEL, newlevel + levelshort);
				dysubTree.set(MODIFIER, user);
				dysubTree.set(MODIFY_TIME, createTime);
				// Example: cut "root.A.B" with parent "root.A" pasted under "root.C"; child
				// "root.A.B.D" keeps ".B.D" and becomes "root.C.B.D", matching the cut row's new
				// "root.C.B".
				String newlongnumber = pastrTreeLongnumber
						+ dysubTree.getString(LONG_NUMBER).substring(cutTreeLongnumber.length());
				dysubTree.set(LONG_NUMBER, newlongnumber);
				treeDataEntities.add(dysubTree);
			}
		}
		SaveServiceHelper.save(treeDataEntities.toArray(new DynamicObject[0]));
        // 多语言日志
        if (!treeDataEntities.isEmpty()) {
            // The first saved row is the cut row; the rest, if any, are listed after the
            // subordinate marker in the paste log.
            String nodeName = treeDataEntities.get(0).getString("name");
            treeDataEntities.remove(0);
            StringBuilder sb = new StringBuilder();
            StringBuilder subnames = new StringBuilder();
            if (!treeDataEntities.isEmpty()) {
                for (DynamicObject dy : treeDataEntities) {
                    sb.append("  ").append(dy.getString("name"));
                }
				subnames.append(OpItemEnum.WITHSUB.getName()).append(sb);// 并下级
            }
			this.writeMultiLangLog(OpNameMultiLangEnumBridge.genOpNameBridge(
					OpItemEnum.PASTE.getMultiLangEnumBridge(), "paste"), 
					new OPDescMultiLangEnumBridge("%1$s%2$s从%3$s粘贴到%4$s下级，粘贴成功。", 
							"TaskConfListPlugin_43", FI_BCM_FORMPLUGIN, 
							OPDescMultiLangEnumBridge.genBridgeArgs(nodeName, subnames.toString(), oldParentName, pasteTree.getString(NAME))));
        }
	}

	/**
	 * Returns the largest kseq among tasks whose parent is the given id, or 0 with no children, so
	 * the first child gets kseq 1. The rows come sorted by kseq ascending.
	 */
	public int getMaxDSeq(long id) {
		QFilter fdimenId = new QFilter(PARENT, "=", id);
		QFilter[] filters = { fdimenId };
		DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(),
				"bcm_taskconfig", "kseq", filters, "kseq");
		if (dcs != null) {
			if (dcs.size() == 0) {
				return 0;
			}
			// 最后一位是最大值
			return dcs.get(dcs.size() - 1).getInt("kseq");
		}
		return 0;
	}

	/**
	 * Swaps the selected task's kseq with its nearest sibling above ("baritemup") or below, and
	 * saves both. Returns false when nothing is selected, the row or its neighbour is preset, or
	 * no neighbour exists in that direction.
	 */
	private boolean BaritemMove(String key) {
		DynamicObject dy = getClickRow();
		if (dy == null)
			return false;

		String SelectTasktype = dy.getString(TASK_TYPE);
		Long selectid = dy.getLong("id");
		Long parentid = dy.getLong(PARENT);
		if (("1".equals(SelectTasktype)) || ("2".equals(SelectTasktype)) || (parentid == 0)) {
			this.getView().showTipNotification(
                    ResManager.loadKDString("不可改变预置任务的顺序。", "TaskConfListPlugin_39", FI_BCM_FORMPLUGIN));
            return false;
        }
		int kseq = dy.getInt("kseq");
		DynamicObjectCollection dcs = null;
		// The nearest sibling above has the largest kseq below the selected one, so the query
		// sorts descending and takes 1; moving down sorts ascending.
		if ("baritemup".equals(key)) {
			QFilter qf1 = new QFilter("kseq", "<", kseq);
			QFilter qf2 = new QFilter("parent", "=", parentid);
			QFilter[] qfs = { qf1, qf2 };
			dcs = QueryServiceHelper.query("bcm_taskconfig", "id,tasktype", qfs, "kseq desc", 1);
		} else {
			QFilter qf1 = new QFilter("kseq", ">", kseq);
			QFilter qf2 = new QFilter(PARENT, "=", parentid);
			QFilter[] qfs = { qf1, qf2 };
			dcs = QueryServiceHelper.query("bcm_taskconfig", "id,tasktype", qfs, "kseq", 1);
		}

		// At the first or last sibling there is no neighbour and the method returns false without
		// a tip.
		if ((dcs == null) || (dcs.size() <= 0)) {
			return false;
		}

		String tasktype = dcs.get(0).getString(TASK_TYPE);
		if (("1".equals(tasktype)) || ("2".equals(tasktype)) || (parentid == 0L)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("不可改变预置任务的顺序。", "TaskConfListPlugin_39", FI_BCM_FORMPLUGIN));
            return false;
        }
		Long movedid = dcs.get(0).getLong("id");
		DynamicObject select = BusinessDataServiceHelper.loadSingle(selectid, "bcm_taskconfig");
		DynamicObject moved = BusinessDataServiceHelper.loadSingle(movedid, "bcm_taskconfig");
		// The neighbour's subtree row count is cached before the swap; after the swap the selected
		// row moves by that many grid rows.
		cacheMoveRows(moved);
		// 交换顺序
		int selectseq = select.getInt("kseq");
		int movedseq = moved.getInt("kseq");
		select.set("kseq", Integer.valueOf(movedseq));
		moved.set("kseq", Integer.valueOf(selectseq));
		DynamicObject[] dataEntities = { select, moved };
		SaveServiceHelper.save(dataEntities);
		return true;
	}

	/**
	 * Counts rows in the focused catalog whose long number starts with the moved row's, that row
	 * itself included. The click handler reads this count to compute the row to reselect.
	 */
	private void cacheMoveRows(DynamicObject moved) {
		QFBuilder qfBuilder = new QFBuilder();
		// No dot is added, so any task whose long number merely starts with the moved one's text,
		// such as "root.A1" for "root.A", is counted too.
		qfBuilder.add(LONG_NUMBER, "like", moved.getString(LONG_NUMBER) + "%");
		qfBuilder.add("taskcatalog.id", "=", Long.valueOf(getPageCache().get(FOCUS_NODE_ID)));
		DynamicObjectCollection dys = QueryServiceHelper.query("bcm_taskconfig", "id", qfBuilder.toArray());
		getPageCache().put(SELECT_TASK_TREE, SerializationUtils.toJsonString(dys.size()));
	}
	
	/**
	 * 复制任务列表相关数据：任务分配记录和任务配置
	 * @param copyCatalogId 复制出的新任务列表id
	 * @param catalogId 被复制的任务列表id
	 */
	private void copyAboutTaskCatalog(long copyCatalogId, long catalogId) {
		// Copies distribution records, then ordinary tasks; status records are refreshed only for
		// copied tasks of type "3" or "5".
		copyUserDistribute(copyCatalogId, catalogId);
		Object[] objs = copyTaskConfig(copyCatalogId, catalogId);
		// 更新我的任务状态表
		if (objs != null && objs.length > 0) {
			List<DynamicObject> list = new ArrayList<>();
			for (Object obj : objs) {
				if ("3".equals(((DynamicObject) obj).getString(TASK_TYPE))
						|| "5".equals(((DynamicObject) obj).getString(TASK_TYPE))) {
					list.add((DynamicObject) obj);
				}
			}
			MyTaskStatusHelper.refreshTaskStatusRecord(list.toArray(new DynamicObject[list.size()]));
		}
	}

	/**
	 * 复制任务分配记录到新的任务列表
	 * @param copyCatalogId 复制出的新任务列表id
	 * @param catalogId 被复制的任务列表id
	 */
	private void copyUserDistribute(long copyCatalogId, long catalogId) {
		// 根据catalogId查询出userdistribute实体数据
		QFilter filter = new QFilter("taskcatalog.id", "=", catalogId);
		// The copy's catalog is loaded once and set on every cloned distribution record; each
		// clone carries all fields of the source, including entry rows with their seq.
		DynamicObject disdy = BusinessDataServiceHelper.loadSingle(copyCatalogId, "bcm_taskcatalog");
		DynamicObject[] dys = BusinessDataServiceHelper
				.load("bcm_userdistribute", getUserDistributeFiledStr() + ",userdisentry.seq", new QFilter[] { filter });
		if (dys != null && dys.length > 0) {
			DynamicObject[] objs = new DynamicObject[dys.length];
			for (int i = 0; i < dys.length; i++) {
				DynamicObject dy = (DynamicObject) OrmUtils.clone(dys[i], false, true);
				dy.set("taskcatalog", disdy);
				objs[i] = dy;
			}
			SaveServiceHelper.save(objs);
		}
	}
	
	/**
	 * 复制任务配置到新的任务列表，并重新设置父节点、前置任务等关联值
	 * @param copyCatalogId 复制出的新任务列表id
	 * @param catalogId 被复制的任务列表id
	 * @return 复制后的任务，没有可复制的任务时返回null
	 */
	@SuppressWarnings("deprecation")
	private Object[] copyTaskConfig(long copyCatalogId, long catalogId) {
		// Parameter, explanation and root tasks are left out; the copy's own root is looked up
		// later to parent the copied tasks.
		QFilter filter1 = new QFilter("taskcatalog.id", "=", catalogId);
		QFilter filter2 = new QFilter(TASK_TYPE, "!=", TaskTypeEnum.PARAM.getValue() + "");
		QFilter filter3 = new QFilter(TASK_TYPE, "!=", TaskTypeEnum.EXPLAIN.getValue() + "");
		QFilter filter4 = new QFilter(TASK_TYPE, "!=", TaskTypeEnum.ROOT.getValue() + "");
		// 查询除参数、说明、根节点外的任务
		DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_taskconfig",
				this.getTaskConfigFiledStr(), new QFilter[] { filter1, filter2, filter3, filter4 });
		// 查询根节点的id,longnumber
		filter1 = new QFilter("taskcatalog.id", "=", catalogId);
		filter2 = new QFilter(TASK_TYPE, "=", TaskTypeEnum.ROOT.getValue() + "");
		DynamicObjectCollection dysall = QueryServiceHelper.query("bcm_taskconfig", "longnumber,id",
				new QFilter[] { filter1, filter2 });
		List<Long> taskConfigIds = new ArrayList<>();
		Map<String, Long> map = new HashMap<>();
		Map<Long, Long> taskConfigOldNewIdMap = new HashMap<>();
		// The map goes from long number to task id and starts with the source root; copied tasks
		// then add their new ids under the same long numbers.
		map.put(dysall.get(0).getString(LONG_NUMBER), dysall.get(0).getLong("id"));
		if (dys != null && dys.length > 0) {
			Map<String, Long> oldLongNumberIdMap = new HashMap<>(16);
			// 记录旧任务长编码与id的对应关系
			for (int i = 0; i < dys.length; i++) {
				DynamicObject dy = dys[i];
				oldLongNumberIdMap.put(dy.getString(LONG_NUMBER), dy.getLong("id"));
			}

			DynamicObject[] objs = new DynamicObject[dys.length];
			for (int i = 0; i < dys.length; i++) {
				DynamicObject dy = (DynamicObject) OrmUtils.clone(dys[i], false, true);
				DynamicObjectCollection doc = dy.getDynamicObjectCollection("templates");
				int index = 0;
				// Blank template seq values get a running index that counts only the blanks.
				// Example: seqs "", "5", "" become "0", "5", "1".
				for (DynamicObject obj : doc) {
					String seq = obj.getString("seq");
					if (StringUtils.isEmpty(seq)) {
						obj.set("seq", String.valueOf(index));
						index++;
					}
				}
				dy.set("taskcatalog.id", copyCatalogId);
				dy.set("id", DBServiceHelper.genGlobalLongId());
				taskConfigIds.add(dy.getLong("id"));
				objs[i] = dy;

				map.put(dy.getString(LONG_NUMBER), dy.getLong("id"));
				// Old ids are mapped to new ids through the shared long number, which the
				// prerequisite links need below.
				taskConfigOldNewIdMap.put(oldLongNumberIdMap.get(dy.getString(LONG_NUMBER)), dy.getLong("id"));
			}

			// 重置id之后,重新设置前置任务的id
			for (int i = 0; i < objs.length; i++) {
				DynamicObject dy = objs[i];
				DynamicObjectCollection pretasks = (DynamicObjectCollection) dy.get(PRE_TASKS);
				// A prerequisite pointing at a copied task is redirected to its copy; one pointing
				// at a task not copied keeps its old id.
				if (pretasks.size() > 0) {
					for (DynamicObject pretask : pretasks) {
						long oldPreTaskId = pretask.getLong("taskconf_id");
						Long newPreTaskId = taskConfigOldNewIdMap.get(oldPreTaskId);
						if (newPreTaskId != null) {
							pretask.set("taskconf_id", newPreTaskId);
						}
					}
					objs[i].set(PRE_TASKS, pretasks);
				}
			}

			// 保存复制后的任务
			SaveServiceHelper.save(objs);

			// The saved tasks are reloaded by their new ids before parents are set.
			Object[] objs2 = BusinessDataServiceHelper.load(taskConfigIds.toArray(),
					(IDataEntityType) objs[0].getDataEntityType());

			// 查询新任务列表的根节点
			DynamicObject dy = BusinessDataServiceHelper.loadSingle(copyCatalogId, "bcm_taskcatalog");
			filter1 = new QFilter("taskcatalog.id", "=", dy.getLong("id"));
			filter2 = new QFilter(NUMBER, "=", "root");
			DynamicObject root = QueryServiceHelper.queryOne("bcm_taskconfig", "id,longnumber",
					new QFilter[] { filter1, filter2 });
			// If the copy's root has the same long number as the source root, its id replaces the
			// source root's entry, so top tasks get the copy's root as parent.
			map.put(root.getString(LONG_NUMBER), root.getLong("id"));
			// 重新设置父节点id
			for (int j = 0; j < objs2.length; j++) {
				((DynamicObject) objs2[j]).set("taskcatalog", dy);
				String longnumber = ((DynamicObject) objs2[j]).getString(LONG_NUMBER);
				// Each non-root task takes as parent the id mapped to its parent's long number,
				// which is a copied task or the copy's root.
				if (!"root".equals(longnumber)) {
					TaskUtil.assembleSysField((DynamicObject) objs2[j]);
					((DynamicObject) objs2[j]).set(PARENT, map.get(TaskUtil.getParentLongNumber(longnumber)));
				} else {
					((DynamicObject) objs2[j]).set(NAME, dy.getString(NAME));
				}
			}
			// Saved with BusinessDataWriter, and the reloaded tasks are returned for the status
			// refresh.
			BusinessDataWriter.save(((DynamicObject) objs2[0]).getDataEntityType(), objs2);
			return objs2;
		} else {
			return null;
		}
	}

	/**
	 * Joins every field name of the distribution entity into one select list.
	 */
	private String getUserDistributeFiledStr() {
		return String.join(",", EntityMetadataCache.getDataEntityType("bcm_userdistribute").getAllFields().keySet());
	}
	
	/**
	 * Fixed select list for copying tasks, including templates and prerequisite links.
	 */
	private String getTaskConfigFiledStr() {
		return "createtime,creator,modifytime,modifier,model,longnumber,level,isleaf,parent,taskcatalog,kseq,finishstatus,number,name,tasktype,discription,"
				+ "templates,templates.template,templates.seq,templates.fseqpretasks,pretasks.taskconf,"
				+ "starttime,endtime,planusetime,warningbegintime,warningbegintype,warningfrequency,outfrequency";
	}

	/**
	 * Always opens the catalog editor as a modal, in add status for id 0 and edit status
	 * otherwise. The catalog id is set as a string before the caller's params are applied.
	 */
	private void showEditForm(Map<String, Object> params, CloseCallBack closeCallBack, long id, String caption) {
		FormShowParameter param = new FormShowParameter();
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setFormId("bcm_taskcatalogedit");
		param.setStatus(OperationStatus.ADDNEW);

		if (id != 0) {
			param.setStatus(OperationStatus.EDIT);
		}

		if (closeCallBack != null) {
			param.setCloseCallBack(closeCallBack);
		}

		param.setCustomParam(CATALOG_ID, String.valueOf(id));
		param.setCustomParams(params);
		this.getView().showForm(param);
	}

	/**
	 * Finds the newest parameter of all catalogs sharing the copy's copy source, sorted by year
	 * and then period number descending with a limit of 1, and clones it with a new id for the
	 * period after it.
	 */
	private DynamicObject copyParams(long catalogid, DynamicObject copyCatalog) {
		QFilter filter = new QFilter("taskcatalog.copyfrom", "=", copyCatalog.getLong("copyfrom.id"));
		DynamicObject[] params = BusinessDataServiceHelper.load("bcm_taskparam",
				String.join(",", EntityMetadataCache.getDataEntityType("bcm_taskparam").getAllFields().keySet()),
				new QFilter[] { filter }, "year.number desc,period.number desc", 1);
		DynamicObject param = (params == null || params.length == 0) ? null : params[0];
		if (param != null) {
			// 查询当前参数的下一期间
			String modelId = copyCatalog.getString("model.id");
			String yearId = param.getString("year.id");
			String periodId = param.getString("period.id");
			String[] nextPeriod = QCfilterUtils.getNextPeriod(modelId, yearId, periodId,
					PeriodTypeEnum.NEXT.getIndex());
			// 参数下一个月的参数
			DynamicObject copyparam = (DynamicObject) OrmUtils.clone(param, false, true);
			copyparam.set("id", DBServiceHelper.genGlobalLongId());
			// A null next period ends the copy; copyTaskCatalog then shows its fiscal-year tip.
			if (nextPeriod == null) {
				return null;
			}
			// The next period comes back as year id then period id, both loaded as member objects
			// for the clone.
			DynamicObject fyYear = BusinessDataServiceHelper.loadSingle("bcm_fymembertree", "id,number,name",
					new QFilter[] { new QFilter("id", "=", Long.valueOf(nextPeriod[0])) });
			DynamicObject periodObj = BusinessDataServiceHelper.loadSingle("bcm_periodmembertree",
					"id,number,name", new QFilter[] { new QFilter("id", "=", Long.valueOf(nextPeriod[1])) });
			copyparam.set("year", fyYear);
			copyparam.set("period", periodObj);
			copyparam.set("taskcatalog", copyCatalog);
			return copyparam;
		} else {
			return null;
		}
	}

	/**
	 * Clones the source catalog's explanation with a new id pointing at the copy, or returns null
	 * when there is none.
	 */
	private DynamicObject copyExplain(DynamicObject copyCatalog, long catalogid) {
		QFilter filter = new QFilter("taskcatalog", "=", catalogid);
		DynamicObject dyObj = BusinessDataServiceHelper.loadSingle("bcm_taskexplain", "id,text,taskcatalog",
				new QFilter[] { filter });
		if (dyObj != null) {
			DynamicObject explain = (DynamicObject) OrmUtils.clone(dyObj, false, true);
			explain.set("id", DBServiceHelper.genGlobalLongId());
			explain.set("taskcatalog", copyCatalog);
			return explain;
		}
		return null;
	}

	// 如果当前任务列表被复制了，把其子任务列表taskcatalog的copyfrom变为新的来源
	private void updateTaskCatalogBeforeDelete(long catalogid) {
		QFilter filter1 = new QFilter("copyfrom.id", "=", catalogid);
		DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_taskcatalog", "id,copyfrom",
				new QFilter[] { filter1 });
		// Acts only when more than one catalog names the deleted one as source. The first of them
		// that is not the deleted catalog becomes the new source, and all of them, itself
		// included, are pointed at it. Example: A, B and C all have source A; deleting A makes B
		// the source of all three.
		if (dys != null && dys.length > 1) {
			DynamicObject copysource = dys[0];
			for (DynamicObject dy : dys) {
				if (!dy.getString("id").equals(String.valueOf(catalogid))) {
					copysource = dy;
					break;
				}
			}
			for (DynamicObject dy : dys) {
				dy.set("copyfrom", copysource);
			}
			SaveServiceHelper.save(dys[0].getDataEntityType(), dys);
			return;
		}
	}
	
	/**
	 * 无法按年份期间排序的任务列表排在前，其余按年份期间拼接后的拼音顺序排序
	 * 
	 * @param taskCatalogs 任务列表
	 * @return 排序后的任务列表
	 */
	private DynamicObjectCollection taskOrder(DynamicObjectCollection taskCatalogs) {
		// Catalogs with no usable year and period keep their query order at the front; the rest
		// are grouped under a sortable key.
		Map<String, List<DynamicObject>> mapForOrder = new HashMap<>(16);
		Set<Long> taskCatalogIds = taskCatalogs.stream().map(taskCatalog -> taskCatalog.getLong("id"))
				.collect(Collectors.toSet());
		// 从任务参数中获取任务列表的年和期间
		DynamicObjectCollection taskConfigList = QueryServiceHelper.query("bcm_taskparam",
				"year.number,period.number,taskcatalog.id",
				(new QFilter("taskcatalog.id", "in", taskCatalogIds)).toArray());
		// Each catalog must have at most one parameter row, since Collectors.toMap throws on
		// duplicate keys.
		Map<Long, DynamicObject> taskConfigMap = taskConfigList.stream()
				.collect(Collectors.toMap(taskConfig -> taskConfig.getLong("taskcatalog.id"), taskConfig -> taskConfig));

		// 可按年和期间排序的任务列表放进临时map，其余直接放入结果集合
		DynamicObjectCollection orderedCollection = new DynamicObjectCollection();
		for (DynamicObject taskCatalog : taskCatalogs) {
			long taskCatalogId = taskCatalog.getLong("id");
			DynamicObject taskConfig = taskConfigMap.get(taskCatalogId);
			String fy = null;
			String period = null;
			if (taskConfig != null) {
				fy = taskConfig.getString("year.number");
				period = taskConfig.getString("period.number");
			}

			// A catalog sorts by date only when its year number starts with "FY" and its period
			// number with "M_M". Example: "FY2023" and "M_M05" give the key "202305"; two catalogs
			// with that key stay together.
			if (fy == null || period == null || !fy.startsWith("FY") || !period.startsWith("M_M")) {
				orderedCollection.add(taskCatalog);
			} else {
				// Two catalogs with the same year and period produce the same key and are kept
				// together under it in query order.
				mapForOrder.computeIfAbsent(fy.substring("FY".length()) + period.substring("M_M".length()),
						k -> new ArrayList<>()).add(taskCatalog);
			}
		}

		List<String> keyList = new ArrayList<>(mapForOrder.keySet());
		// Keys are compared through their pinyin form; digits have no pinyin and stay as they are,
		// so numeric keys compare as plain strings. Example: "202305" sorts before "202312".
		keyList.sort(new Comparator<String>() {
			public int compare(String o1, String o2) {
				return toPinYinString(o1).compareTo(toPinYinString(o2));
			}
		});
		for (String key : keyList) {
			orderedCollection.addAll(mapForOrder.get(key));
		}
		return orderedCollection;
	}

	/**
	 * Builds the pinyin of each character: Chinese characters add every reading, characters with
	 * none (PinyinHelper returns null) are added unchanged, and an empty array adds nothing.
	 */
	private String toPinYinString(String str) {
		StringBuilder sb = new StringBuilder();
		String[] arr = null;
		for (int i = 0; i < str.length(); i++) {
			arr = PinyinHelper.toHanyuPinyinStringArray(str.charAt(i));
			if (arr != null && arr.length > 0) {
				for (final String string : arr) {
					sb.append(string);
				}
			} else if (arr == null) {
				sb.append(str.charAt(i));
			}
		}
		return sb.toString();
	}
}
