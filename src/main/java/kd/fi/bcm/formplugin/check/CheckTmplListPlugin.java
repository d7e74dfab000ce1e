/*
 * Runs a list page of reconciliation templates (bcm_checktmpl) that are filed under a catalog tree
 * and scoped by a chosen model and scenario. The page cache is the shared state: KEY_MODEL_ID,
 * focusnodeid, headnodeid, the serialized catalog tree under treelist, and the permission lists
 * written by initCheckTmplPerm. afterCreateNewData seeds the model, then loads permissions, builds
 * the tree and refreshes the list; a tree click or a field change updates the cache and refreshes
 * again, and setFilter narrows each load through getFilter. Toolbar and tree buttons reach their
 * actions through itemClick and click. Those actions open child forms whose close callbacks come
 * back through closedCallBack, or ask for confirmation, which confirmCallBack turns into deletes.
 */
package kd.fi.bcm.formplugin.check;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.Copy;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.business.check.helper.CheckTmplCatalogServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ElimTypeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.papertemplate.PaperTemplateSceneSettingHelper;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.check.assign.CheckTmplDuplicateHelper;
import kd.fi.bcm.formplugin.check.assign.TmplPairKey;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

/**
 * 对账模板列表
 */
public class CheckTmplListPlugin extends AbstractBaseListPlugin {

	/**
	 * Control keys for the catalog tree and the template list; the button keys are matched in
	 * itemClick and click.
	 */
	private static final String ctl_templatecatalog = "templatecatalog";
	private static final String ctl_billlistap = "billlistap";
	/**
	 * Callback ids that confirmCallBack switches on to tell a template delete from a catalog
	 * delete.
	 */
	private static final String callbackid_del_confirm = "callbackid_del_confirm";
	private static final String deletecatalog_comfirm = "deletecatalog_comfirm";
	private static final String btn_addgroup = "btn_addgroup";
	private static final String btn_editgroup = "btn_editgroup";
	private static final String btn_delgroup = "btn_delgroup";
	private static final String btn_export = "btn_export";
	private static final String btn_import = "btn_import";
	private static final String btn_move = "btn_move";
	private static final String ctl_checkbox_tree = "treecheckbox";

	/**
	 * Field keys of the model and scenario F7 pickers on this list form.
	 */
	private static final String ctl_model = "model";
	private static final String ctl_scenario = "scenario";

	/**
	 * Page-cache keys for permission data. initCheckTmplPerm writes them, and the getters at the
	 * end of the class read them back. For admin users only the admin flag is written.
	 */
	private static final String KEY_ADMINUSERBOL = "adminUserBol";
	private static final String KEY_ALLCHECKTMPLPERMMAP = "allCheckTmplPermMap";
	private static final String KEY_NOPERMCHECKTMPL = "nopermchecktmpl";
	private static final String KEY_READONLYCHECKTMPL = "readonlychecktmpl";
	private static final String KEY_READWRITEHECKTMPL = "readwritechecktmpl";

	/**
	 * Builds a new localized operation name each call; it is used both as the log operation and as
	 * the third argument of the log description.
	 */
	private static OpNameMultiLangEnumBridge getOperationCopy() {
		return new OpNameMultiLangEnumBridge("复制", "CheckTmplListPlugin_2", "fi-bcm-formplugin", "copy");
	}

	private static OpNameMultiLangEnumBridge getOperationExport() {
		return new OpNameMultiLangEnumBridge("导出", "CheckTmplListPlugin_3", "fi-bcm-formplugin", "export");
	}

	/**
	 * Localized status word placed last in the description arguments of copy, export and enable
	 * logs.
	 */
	private static String getOperationStstusSuccess() {
		return ResManager.loadKDString("成功", "CheckTmplListPlugin_4", "fi-bcm-formplugin");
	}
	
	private static String getOperationStstusFail() {
		return ResManager.loadKDString("失败", "CheckTmplListPlugin_5", "fi-bcm-formplugin");
	}

	/**
	 * Binds the list to the bcm_checktmpl bill form. It also registers the scenario field as a
	 * single-member F7 that allows only leaf members.
	 */
	@Override
	public void initialize() {
		super.initialize();
		BillList billList = this.getControl(ctl_billlistap);
		billList.setBillFormId("bcm_checktmpl");
		
		Map<String, SingleF7TypeEnum> map = new HashMap<String, SingleF7TypeEnum>(16);
		map.put(ctl_scenario, SingleF7TypeEnum.LEAF);
		super.initSingleMemberF7(map);
	}

	/**
	 * Wires the tree buttons to click and the catalog tree to a click listener. The listener
	 * stores the clicked node id as focusnodeid before refreshing, because getFilter reads the
	 * focused catalog from the cache rather than from the event.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		//树
		this.addClickListeners(btn_addgroup, btn_editgroup, btn_delgroup);
		TreeView treeView = getControl(ctl_templatecatalog);
		BillList billList = this.getControl(ctl_billlistap);

		//树节点点击处理
		treeView.addTreeNodeClickListener(new TreeNodeClickListener() {
			@Override
			public void treeNodeClick(TreeNodeEvent evt) {
				TreeNodeClickListener.super.treeNodeClick(evt);
				getPageCache().put("focusnodeid", evt.getNodeId().toString());
				refreshBillList(true);
			}
		});
	}

	/**
	 * Formats two computed columns row by row. checkconfig turns a comma-separated code list into
	 * dimension names, and mulscenariotext builds scenario text from the template's scenario
	 * entries, with one query per row shown.
	 */
	@Override
	public void packageData(PackageDataEvent e) {
		super.packageData(e);
		if (ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
			String key = ((ColumnDesc) e.getSource()).getKey();
			if ("checkconfig".equals(key)) {
				String checkconfig = e.getRowData().getString("checkconfig");
				if (!StringUtils.isEmpty(checkconfig)) {
					e.setFormatValue(getCheckConfigName(checkconfig));
				}
			} else if ("mulscenariotext".equals(key)) {
				// Reads every scenario entry of this row's template, aliasing member id, number
				// and name so the helper can read them flatly.
				DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_checktmpl",
						"id,scenarios.scenariomeb.id as scenariomeb.id,"
								+ "scenarios.scenariomeb.number as scenariomeb.number,"
								+ "scenarios.scenariomeb.name as scenariomeb.name,"
								+ "scenarios.scenarioscope as scenarioscope,scenarios.isexcept as isexcept",
						new QFilter[] { new QFilter("id", QCP.equals, e.getRowData().getPkValue()) });
				// Entries with no scenario member come back with id 0 and are dropped, so they add
				// no blank item to the text.
				dynamicObjects.removeIf(o -> o.getLong("scenariomeb.id") == 0);
				Pair<String, List<Map<String, Object>>> p = PaperTemplateSceneSettingHelper
						.getItemAndNameByDyn(dynamicObjects);
				// Only the display string (p1) of the helper's pair is used; the item list is
				// ignored.
				e.setFormatValue(p.p1);
			}
		}
	}

	/**
	 * Takes over opening the bill form and always cancels the platform's own open at the end. A
	 * model must be selected, otherwise it shows an error and cancels without opening.
	 */
	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		super.beforeShowBill(e);
		IFormView parentView = getView().getParentView();
		// Page id is this list's page id followed by the record pk, for example page "P1" and pk
		// 42 give "P1" + "42". actionEdit builds ids the same way.
		String pageId = getView().getPageId() + e.getParameter().getPkId();
		IDataModel model = getModel();
		DynamicObject modelDyn = (DynamicObject) model.getValue(ctl_model);
		DynamicObject sceneDyn = (DynamicObject) model.getValue(ctl_scenario);
		if (modelDyn == null) {
			this.getView().showErrorNotification(ResManager.loadKDString("请输入体系后再进行后续操作。", "CheckTmplListPlugin_6", "fi-bcm-formplugin"));
			e.setCancel(true);
			return;
		}
		BillShowParameter parameter = e.getParameter();
		//新建需要带上模型ID  
		if (parameter.getStatus() == OperationStatus.ADDNEW) {
			parameter.setCustomParam("KEY_MODEL_ID", modelDyn.getPkValue());
			parameter.setCustomParam("KEY_SCENARIO_ID", sceneDyn == null ? 0 : sceneDyn.getPkValue());
			parameter.setCustomParam("pageId", e.getParameter().getPkId());
			parameter.setCaption(ResManager.loadKDString("对账模板", "CheckTmplListPlugin_7", "fi-bcm-formplugin"));
		}
		parameter.setPageId(pageId);

		// Without a parent view the form opens from this view, otherwise from the parent; new
		// records are first placed as a main tab for the app.
		if (parentView == null) {
			if (parameter.getStatus() == OperationStatus.ADDNEW) {
				XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), this.getView(), parameter);
			}
			this.getView().showForm(parameter);
			this.getView().sendFormAction(this.getView());
		} else {
			if (parameter.getStatus() == OperationStatus.ADDNEW) {
				XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), parentView, parameter);
			}
			parentView.showForm(parameter);
			this.getView().sendFormAction(parentView);
		}
		// Cancelled so the platform does not open the same bill form a second time.
		e.setCancel(true);
	}

	/**
	 * Hyperlink clicks reuse actionEdit so they follow the same existence and permission path as a
	 * double click, then cancel the default open.
	 */
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		actionEdit();
		args.setCancel(true);

		BillListHyperLinkClickEvent hyperLinkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
		hyperLinkClickEvent.getCurrentRow();
	}

	/**
	 * 复制后记录操作日志
	 **/
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		// 复制
		if (afterDoOperationEventArgs.getOperateKey().equals("copy")) {
			// After a copy, the first selected row is the source template; its number and name are
			// read from the database and logged with the copy operation and a success status.
			ListSelectedRow listSelectedRow = ((Copy) (afterDoOperationEventArgs.getSource())).getListSelectedData().get(0);
			Object id = listSelectedRow.getPrimaryKeyValue();
			QFilter qcf = new QFilter("id", QCP.equals, id);
			DynamicObject data = QueryServiceHelper.queryOne("bcm_checktmpl", "name,number", new QFilter[] { qcf });
			writeMultiLangLog(getOperationCopy(),new OPDescMultiLangEnumBridge("记录：%1$s %2$s，%3$s%4$s。",
					"CheckTmplListPlugin_44", "fi-bcm-formplugin", 
					OPDescMultiLangEnumBridge.genBridgeArgs(new String[] { 
							data.getString("number"),
							data.getString("name"),
							getOperationCopy().loadKDString(),
							getOperationStstusSuccess()
					})));
		}
	}

	/**
	 * Before a copy, the first selected template is checked in the database; if it was removed by
	 * someone else the copy is cancelled with a tip. An empty selection is not checked here.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		if (args.getSource() instanceof Copy) {
			if(!args.getListSelectedData().isEmpty() 
					&& !QueryServiceHelper.exists("bcm_checktmpl", args.getListSelectedData().get(0).getPrimaryKeyValue())){
				getView().showTipNotification(ResManager.loadKDString("模板已被删除，请先刷新数据后再操作。", "CheckTmplListPlugin_42", "fi-bcm-formplugin"));
				args.setCancel(true);
			}
		}
	}

	/**
	 * 处理按钮点击事件
	 *
	 * @param evt
	 */
	public void itemClick(final ItemClickEvent evt) {
		// The validate gate follows super: while no model id is cached, every toolbar key is
		// ignored without a message.
		super.itemClick(evt);
		if (!validate()) {
			return;
		}
		String key = evt.getItemKey();
		switch (key) {
			case "btn_addnew":
				//新增对账模板数据 
				actionAddNew();
				break;
			//分配 
			case "btn_assign":
				actionAssign();
				break;
			//删除对账模板 
			case "btn_delete":
				actionDelete();
				break;
			//刷新  
			case "btn_refresh":
				actionRefresh();
				break;
			case btn_export:
				exportCheckTmpl();
				break;
			case btn_import:
				importCheckTmpl();
				break;
			case btn_move:
				movetemplate();
				break;
			case "btn_order":
				showTemplateOrderView();
				break;
			// Opens the custom layout form modally for the current model; closedCallBack has no
			// case for this callback id, so closing it changes nothing here.
			case ("btn_layout"): {
				//自定义布局
				FormShowParameter showParameter = new FormShowParameter();
				showParameter.setFormId("bcm_checktmpllayoutfrom");
				showParameter.setCustomParam("KEY_MODEL_ID", getModelId());
				showParameter.getOpenStyle().setShowType(ShowType.Modal);
				CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_checktmpllayoutfrom");
				showParameter.setCloseCallBack(closeCallBack);
				getView().showForm(showParameter);
				break;
			}
			// Enable and disable share updateCheckTmplEnable, which writes the flag directly for
			// all selected rows.
			case ("btn_enable"): {
				//启用对账模板
				updateCheckTmplEnable(true);
				break;
			}
			case ("btn_disable"): {
				//禁用对账模板
				updateCheckTmplEnable(false);
				break;
			}
			// Opens the difference settings form; its callback shows a save message only when data
			// comes back and refreshes the list either way.
			case "btn_diffsetting": {
				//有差异的设置 
				FormShowParameter sp = new FormShowParameter();
				sp.setFormId("bcm_checkdiffsetting");
				sp.setCustomParam("KEY_MODEL_ID", getModelId());
				sp.getOpenStyle().setShowType(ShowType.Modal);
				CloseCallBack pcloseCallBack = new CloseCallBack(this, "bcm_checkdiffsetting");
				sp.setCloseCallBack(pcloseCallBack);
				getView().showForm(sp);
				break;
			}
			case "btn_assigncheck":
				assignCheck();
				break;
		}
	}

	/**
	 * Checks for duplicate dimension-combination assignments across the model's templates. If none
	 * are found it shows a success toast for 3000 ms. Otherwise it opens a modal result form,
	 * passing the model, the scenario and the serialized duplicate multimap.
	 */
	private void assignCheck() {
		if (!checkParams(true)) {
			return;
		}
		Multimap<TmplPairKey, String> duplicateTmpl = CheckTmplDuplicateHelper.checkTmplDuplicate(getModelId());
		if (duplicateTmpl.isEmpty()) {
			getView().showSuccessNotification(ResManager.loadKDString("检查通过，无重复维度组合对账模板分配记录。", "CheckTmplListPlugin_47", "fi-bcm-formplugin"), 3000);
		} else {
			FormShowParameter param = new FormShowParameter();
			param.setFormId("bcm_checktmpl_assigncheck");
			param.getOpenStyle().setShowType(ShowType.Modal);
			// 设置根页面
			if(this.getView().getParentView() != null) {
				param.setRootPageId(this.getView().getParentView().getPageId());
			}
			param.setCustomParam("KEY_MODEL_ID", getValueId(ctl_model));
			param.setCustomParam("KEY_SCENARIO_ID", getValueId(ctl_scenario));
			param.setCustomParam("duplicateTmpl", ObjectSerialUtil.toByteSerialized(duplicateTmpl));
			param.setCaption(ResManager.loadKDString("对账模板分配检查结果", "CheckTmplListPlugin_48", "fi-bcm-formplugin"));
			getView().showForm(param);
		}
	}

	/**
	 * Opens the template ordering form for the current model and scenario. Its callback id
	 * tmpl_order expects a Boolean back, and true triggers a message and a full refresh.
	 */
	private void showTemplateOrderView(){
		if (!checkParams(true)) {
			return;
		}
		FormShowParameter param = new FormShowParameter();
		param.setFormId("bcm_checktmpl_order");
		param.getOpenStyle().setShowType(ShowType.Modal);
		// 设置根页面
		if(this.getView().getParentView() != null) {
			param.setRootPageId(this.getView().getParentView().getPageId());
		}
		param.setCustomParam("KEY_MODEL_ID", getValueId(ctl_model));
		param.setCustomParam("KEY_SCENARIO_ID", getValueId(ctl_scenario));
		param.setCaption(ResManager.loadKDString("对账模板排序（支持拖拽移动排序）", "CheckTmplListPlugin_33",
											"fi-bcm-formplugin"));
		CloseCallBack closeCallBack = new CloseCallBack(this, "tmpl_order");
		param.setCloseCallBack(closeCallBack);
		getView().showForm(param);
	}

	/**
	 * Starts the batch import for bcm_checktmpl with the named import plugin class. The callback
	 * id CheckTmplImportPlugin makes closedCallBack refresh the list. The entity cache for
	 * bcm_checktmpl is cleared right after the call.
	 */
	private void importCheckTmpl() {
		invokeOperation("bcm_checktmpl", "kd.fi.bcm.formplugin.check.CheckTmplBatchImportPlugin",
				ResManager.loadKDString("对账模板", "CheckTmplListPlugin_7", "fi-bcm-formplugin"),
				"CheckTmplImportPlugin");
		SaveServiceHelper.clearDataEntityCache("bcm_checktmpl");
	}

	/**
	 * Exports the selected templates. Any exception logs a failure entry per selected row and is
	 * rethrown as a business exception carrying the original message.
	 */
	private void exportCheckTmpl() {
		BillList billList = this.getControl(ctl_billlistap);
		ListSelectedRowCollection ls = billList.getSelectedRows();
		try {
			if (ls.size() == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择记录。", "CheckTmplListPlugin_8",
						"fi-bcm-formplugin"));
				return;
			}
			//筛选
			Set<Object> set = new HashSet<>(16);
			for (ListSelectedRow row : ls) {
			    set.add(row.getPrimaryKeyValue());
			}
			DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_checktmpl", "id",
					new QFilter[] { new QFilter("id", QCP.in, set) });
			// If fewer rows exist than were selected, for example 3 selected and 1 deleted
			// elsewhere so the query returns 2, the export stops with a refresh hint.
			if (dynamicObjects.size() != set.size()) {
				this.getView().showTipNotification(
						ResManager.loadKDString("模板已被删除，请先刷新数据后再操作。", "CheckTmplListPlugin_42", "fi-bcm-formplugin"));
				return;
			}
			// Success entries are written only after exportData returns.
			exportData("bcm_checktmpl", new QFilter("id", QCP.in, set).toArray());
			writeExportLogs(ls, getOperationStstusSuccess());
		} catch (Exception e) {
			writeExportLogs(ls, getOperationStstusFail());
			throw new KDBizException(e.getMessage());
		}
	}

	/**
	 * Finds the import template registered for the entity, one whose type is IMPT or unset. It
	 * exports through CheckTmplExportPlugin for the current model and downloads the result when a
	 * URL comes back.
	 */
	protected void exportData(String entityName, QFilter[] qFilters) {
		// An empty filter array exports nothing.
		if (qFilters.length == 0)
			return;
		String entityNameImp = entityName;
		long modelId = getModelId();
		QFilter[] filters = {
				new QFilter("bizobject.number", QCP.equals, entityNameImp),
				new QFilter("templatetype", QCP.equals, "IMPT")
						.or(new QFilter("templatetype", QCP.is_null, null))
		};
		// Primary keys of matching import templates, at most 2; only the first is used.
		List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("export", "bos_importtemplate", filters, "",
				2);
		try {
			FormView formView = (FormView) this.getView();
			String routeAppId = formView.getFormShowParameter().getServiceAppId();
			CheckTmplExportPlugin exportor = new CheckTmplExportPlugin();
			// When no import template exists, get(0) throws; the catch below turns that, like any
			// export error, into a business exception asking the user to check the export
			// template.
			String url = exportor.export(routeAppId, entityNameImp, modelId, qFilters, (Long) pkIds.get(0),
					entityNameImp);
			// A null or empty URL means nothing is downloaded and no error is raised.
			if (StringUtils.isNotEmpty(url))
				downloadFile(url, "bcm_checktmpllist", "1G2FW/G3YIL8");
		} catch (Exception e) {
			throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("请检查导出模板是否存在！",
					"CheckTmplListPlugin_9", "fi-bcm-formplugin")), new Object[0]);
		}
	}

	/** One export log entry a selected row, with the given status. */
	private void writeExportLogs(ListSelectedRowCollection ls, String status) {
		// Number and name come from the list rows as displayed, not from the database, so a
		// failure entry is still written for rows that could not be exported.
		for (ListSelectedRow row : ls) {
			writeMultiLangLog(getOperationExport(),new OPDescMultiLangEnumBridge("记录：%1$s %2$s，%3$s%4$s。",
					"CheckTmplListPlugin_44", "fi-bcm-formplugin", 
					OPDescMultiLangEnumBridge.genBridgeArgs(new String[] { 
							row.getNumber(),
							row.getName(),
							getOperationExport().loadKDString(),
							status
					})));
		}
	}

	/**
	 * 获得客户端服务
	 *
	 * @return
	 */
	private IClientViewProxy getClientViewProxyService() {
		return this.getView().getService(IClientViewProxy.class);
	}

	/**
	 * Handles the catalog tree buttons. After validate, the focused node defaults to "0" when none
	 * is cached. The key is lower-cased with the ENGLISH locale to match the constants. Each
	 * branch checks its permission item before acting.
	 */
	public void click(EventObject evt) {
		super.click(evt);
		Control c = (Control) evt.getSource();
		if (!validate()) {
			return;
		}
		String nodeId = this.getPageCache().get("focusnodeid");
		if (StringUtils.isEmpty(nodeId)) {
			nodeId = "0";
		}
		switch (c.getKey().toLowerCase(Locale.ENGLISH)) {
			case btn_addgroup:
				super.doCheckPermission("bcm_checktmpllist","47156aff000000ac");
				newTemplateCatalog(nodeId, true);
				break;
			case btn_delgroup:
				super.doCheckPermission("bcm_checktmpllist","4715e1f1000000ac");
				// 默认分类不可删除
				String modelid = getPageCache().get("KEY_MODEL_ID");
				QFilter modelFilter = new QFilter("model", QCP.equals, LongUtil.toLong(modelid));

				ElimTypeEnum[] checkTypes = ElimTypeEnum.values();
				List<String> checkTypeNumbers = new ArrayList<>(10);
				for (ElimTypeEnum checkType : checkTypes) {
					//过滤掉根节点
					if (!"root".equals(checkType.getNumber())) {
						checkTypeNumbers.add(checkType.getNumber());
					}
				}
				QFilter numberFilter = new QFilter("number", QCP.in, checkTypeNumbers);
				DynamicObjectCollection defaultCatalogObjs = QueryServiceHelper.query("bcm_checktmplcatalog", "id",
						new QFilter[]{modelFilter, numberFilter});
				Set<String> defaultCatalogIds = new HashSet<>(16);
				for (DynamicObject id : defaultCatalogObjs) {
					// Ids are turned into strings because the focused node id in the cache is a
					// string.
					defaultCatalogIds.add(String.valueOf(id.getLong("id")));
				}
				// Only a catalog that passes both checks gets the confirmation; confirmCallBack
				// then calls dealDeleteCatalog on Yes.
				if (nodeId.equals(this.getPageCache().get("headnodeid"))) {
					this.getView().showTipNotification(
							ResManager.loadKDString("根节点不能删除。", "CheckTmplListPlugin_10", "fi-bcm-formplugin"));
					return;
				} else if (defaultCatalogIds.contains(nodeId)) {
					this.getView().showTipNotification(
							ResManager.loadKDString("默认分类节点不能删除。", "CheckTmplListPlugin_11", "fi-bcm-formplugin"));
					return;
				} else {
					this.getView()
							.showConfirm(
									ResManager.loadKDString("删除模板分类将会删除该分类下所有模板，是否继续删除？", "CheckTmplListPlugin_12",
											"fi-bcm-formplugin"),
									MessageBoxOptions.OKCancel, new ConfirmCallBackListener(deletecatalog_comfirm, this));
					
				}
				break;
			case btn_editgroup:
				super.doCheckPermission("bcm_checktmpllist","4715a0df000000ac");
				newTemplateCatalog(nodeId, false);
				break;
			default:
				break;
		}
	}

	/**
	 * Reacts to the model, scenario and child-catalog checkbox fields, skipping all of them while
	 * no model id is cached.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		if (!validate()) {
			return;
		}
		String key = e.getProperty().getName();
		switch (key) {
			case ctl_model:

				// A cleared model picker returns null; the field is then put back to the cached
				// model id instead of being left empty.
				String modelId = UserSelectUtil.getF7SelectId(getView(), ctl_model);
				if (modelId == null) {
					this.getModel().setValue(ctl_model, this.getPageCache().get("KEY_MODEL_ID"));
				} else {
					//体系未变化时无需刷新
					if (modelId.equals(this.getPageCache().get("KEY_MODEL_ID"))) {
						return;
					}
					UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
					this.getPageCache().put("KEY_MODEL_ID", modelId);
				}
				// Permissions are reloaded before the tree and list because getFilter and the
				// delete checks read them from the cache for the new model. The scenario is then
				// reset to the user's last saved choice for that model.
				this.initCheckTmplPerm();
				this.getModel().setValue(ctl_scenario, getUserScene(modelId));
				refreshTree();
				refreshBillList(false);
				break;

			case ctl_scenario:

				// The scenario choice is saved together with the cached model id so it can be
				// restored the next time this model is selected.
				String modelID = this.getPageCache().get("KEY_MODEL_ID");
				String scenarioId = UserSelectUtil.getF7SelectId(getView(), ctl_scenario);
				UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelID, scenarioId);
				refreshBillList(false);
				break;
			// The checkbox decides whether getFilter also includes descendant catalogs, so only
			// the list is refreshed.
			case ctl_checkbox_tree:

				refreshBillList(true);
				break;
			default:
				break;
		}
	}

	/**
	 * Chooses the starting model: the KEY_MODEL_ID custom parameter, or the user's saved selection
	 * when that is empty or "0".
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		String modelId = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
		if (StringUtils.isEmpty(modelId) || modelId.equals("0")) {
			modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), ctl_model);
		} else {
			UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
		}

		// The model id must be cached before initCheckTmplPerm and initTree, because both read it
		// through the page cache.
		this.getModel().setValue(ctl_model, modelId);
		this.getPageCache().put("KEY_MODEL_ID", modelId);
		BasedataEdit scenarioF7 = getControl(ctl_scenario);
		// Limits scenario choices to members of the chosen model before restoring the saved
		// scenario.
		scenarioF7.setQFilter(new QFilter("model", "=", modelId));
		this.getModel().setValue(ctl_scenario, this.getUserScene(modelId));

		this.initCheckTmplPerm();
		refreshTree();
		refreshBillList(false);

	}

	/**
	 * Returns the scenario saved for this model and application, or null when nothing is saved or
	 * the saved id is 0; null then clears the scenario field.
	 */
	private Long getUserScene(String modelId) {
		ApplicationTypeEnum application = ModelUtil.queryApp(this.getView());
		DynamicObject dyn = UserSelectUtil.getUserSelectById(modelId, ctl_scenario, application);
		if (dyn != null && dyn.getLong(ctl_scenario) != 0) {
			return dyn.getLong(ctl_scenario);
		}
		return null;
	}

	/**
	 * Overrides column creation without calling super, so nothing is done at that point.
	 */
	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		// do nothing
	}

	/**
	 * Double-clicking a row opens it through actionEdit and cancels the default open.
	 */
	@Override
	public void listRowDoubleClick(ListRowClickEvent evt) {
		super.listRowDoubleClick(evt);
		actionEdit();
		evt.setCancel(true);

	}

	/**
	 * Runs the confirmed deletes. For templates, only a Yes result acts. Templates that already
	 * have check records are taken out of the set and named in a tip, and the rest are deleted.
	 * For example, if A and B are selected and A has records, only B is deleted and logged.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent mbce) {
		super.confirmCallBack(mbce);
		String callBackId = mbce.getCallBackId();
		switch (callBackId) {
			case callbackid_del_confirm:
				if (MessageBoxResult.Yes.equals(mbce.getResult())) {
					BillList billList = this.getControl(ctl_billlistap);
					Set<Object> ids = new HashSet<>(10);
					// The set feeds checkTmpl, which removes ids from it, while the id-to-name map
					// supplies names for the tip.
					billList.getSelectedRows().forEach(e -> ids.add(e.getPrimaryKeyValue()));
					Map<Object, String> collect = billList.getSelectedRows().stream()
							.collect(Collectors.toMap(ListSelectedRow::getPrimaryKeyValue, ListSelectedRow::getName));
					checkTmpl(collect, ids);
					if (!ids.isEmpty()) {
						deleteTmpl(ids, null);
						// Log entries are written only for rows whose id survived checkTmpl, that
						// is, rows actually deleted.
						for (int i = 0; i < billList.getSelectedRows().size(); i++) {
							ListSelectedRow listSelectedRow= billList.getSelectedRows().get(i);
							if (!ids.contains(listSelectedRow.getPrimaryKeyValue())) {
								continue;
							}
							writeMultiLangLog(new OpNameMultiLangEnumBridge("删除","CheckTmplListPlugin_0","fi-bcm-formplugin","delete"),
									new OPDescMultiLangEnumBridge("%1$s %2$s，删除成功。",
											"CheckTmplListPlugin_43", "fi-bcm-formplugin", 
											OPDescMultiLangEnumBridge.genBridgeArgs(new String[] { 
													listSelectedRow.getNumber(),
													listSelectedRow.getName()
											})));
						}
						refreshBillList(true);
						this.getView().showSuccessNotification(
								ResManager.loadKDString("删除成功。", "CheckTmplListPlugin_13", "fi-bcm-formplugin"));
					}
				}
				break;
			case deletecatalog_comfirm: {
				if (MessageBoxResult.Yes.equals(mbce.getResult())) {
					dealDeleteCatalog();
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Deletes the focused catalog, all its descendants and every template under them as one unit.
	 * Unlike the template delete, any blocked template cancels the whole operation.
	 */
	private void dealDeleteCatalog() {
		String nodeId = this.getPageCache().get("focusnodeid");
		Set<Long> catalogSet = new HashSet<>(10);
		catalogSet.add(LongUtil.toLong(nodeId));
		// The tree is read fresh from the database instead of the cached treelist, so descendants
		// added since the last tree build are included.
		List<Map<String, String>> treeList = getTreeList();
		queryAllChildNodeList(nodeId, treeList, catalogSet);
		// 判断所有节点模板中是否有生成对账记录的数据
		// 所有节点下的模板
		Set<Long> ids = new HashSet<>(16);
		DynamicObjectCollection checkTmpls = QueryServiceHelper.query("bcm_checktmpl", "id,number,name",
				new QFilter[]{new QFilter("templatecatalog.id", QCP.in, catalogSet)});
		if (checkTmpls != null && !checkTmpls.isEmpty()) {
			ids.addAll(checkTmpls.stream().map(e -> e.getLong("id")).collect(Collectors.toSet()));
			Map<Long, String> collect = checkTmpls.stream()
					.collect(Collectors.toMap(k -> k.getLong("id"), v -> v.getString("name")));
			// 存在已生成对账记录的模板时不允许删除
			if (!checkTmpl(collect, ids)) {
				return;
			}
			// Non-admins are blocked by read-only templates first and by no-permission templates
			// second; only one tip is shown.
			if (!this.getAdminUserBol()) {
				//判断只读和无权的数据
				List<Long> readOnlyIds = getCheckTmplPermByType(KEY_READONLYCHECKTMPL);
				List<Long> noPermIds = getCheckTmplPermByType(KEY_NOPERMCHECKTMPL);
				Set<Long> readOnlyTmplIds = ids.stream().filter(readOnlyIds::contains).collect(Collectors.toSet());
				Set<Long> noPermTmplIds = ids.stream().filter(noPermIds::contains).collect(Collectors.toSet());
				if (!readOnlyTmplIds.isEmpty()) {
					List<String> list = readOnlyTmplIds.stream().map(collect::get).collect(Collectors.toList());
					// At most five names are listed; for example 7 names show the first 5 joined
					// by commas followed by "......".
					String notification = list.size() <= 5 ? Joiner.on(",").join(list)
							: Joiner.on(",").join(list.subList(0, 5)) + "......";
					this.getView().showTipNotification(String
							.format(ResManager.loadKDString("“%s”模板为只读权限，不允许删除。", "CheckTmplListPlugin_45",
									"fi-bcm-formplugin"), notification));
					return;
				} else if (!noPermTmplIds.isEmpty()) {
					List<String> list = noPermTmplIds.stream().map(collect::get).collect(Collectors.toList());
					String notification = list.size() <= 5 ? Joiner.on(",").join(list)
							: Joiner.on(",").join(list.subList(0, 5)) + "......";
					this.getView().showTipNotification(String.format(
							ResManager.loadKDString("“%s”模板无权，不允许删除。", "CheckTmplListPlugin_46", "fi-bcm-formplugin"),
							notification));
					return;
				}
			}
		}
		// 删除数据
		deleteTmpl(ids, catalogSet);
		//刷新数据 
		refreshTree();
		refreshBillList(true);
		this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "CheckTmplListPlugin_13", "fi-bcm-formplugin"));
		if (!ids.isEmpty()) {
			// Each deleted template is logged with the number and name from the query made before
			// the delete.
			ids.forEach(id -> {
				DynamicObject tmpl = checkTmpls.stream().filter(e -> Objects.equals(id, e.getLong("id"))).findFirst()
						.orElse(null);
				if (tmpl != null) {
					writeMultiLangLog(new OpNameMultiLangEnumBridge("删除","CheckTmplListPlugin_0","fi-bcm-formplugin","delete"),
							new OPDescMultiLangEnumBridge("%1$s %2$s，删除成功。",
									"CheckTmplListPlugin_43", "fi-bcm-formplugin", 
									OPDescMultiLangEnumBridge.genBridgeArgs(new String[] { 
											tmpl.getString("number"),
											tmpl.getString("name")
									})));
				}
			});
		}
		if (!catalogSet.isEmpty()) {
			// Catalog log entries take number and name from the tree list read before the delete;
			// ids not found there are skipped.
			catalogSet.forEach(id -> {
				Map<String, String> catalog = treeList.stream()
						.filter(m -> Objects.equals(id.toString(), m.get("id"))).findFirst().orElse(null);
				if (catalog != null) {
					writeMultiLangLog(new OpNameMultiLangEnumBridge("删除","CheckTmplListPlugin_0","fi-bcm-formplugin","delete"),
							new OPDescMultiLangEnumBridge("%1$s %2$s，删除成功。",
									"CheckTmplListPlugin_43", "fi-bcm-formplugin", 
									OPDescMultiLangEnumBridge.genBridgeArgs(new String[] { 
											catalog.get("number"),
											catalog.get("name")
									})));
				}
			});
		}
	}

	/**
	 * Routes the return of every child form opened with a close callback to the refresh it needs.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		Object returnData = evt.getReturnData();
		switch (actionId) {
			case "bcm_checktmpl":
				refreshBillList(true);
				break;
			case "bcm_checktmplcatalog":
				// The catalog form returns a list of ids; an empty or null return means it was
				// closed without saving, so nothing is refreshed.
				JSONArray ids = evt.getReturnData() == null ? null : new JSONArray((List) evt.getReturnData());
				if (ids != null && ids.size() > 0) {
					// The tree is rebuilt first so the cached treelist already holds the new or
					// edited catalog when the node is searched below.
					refreshTree();
					String nodeid = ids.get(0).toString();
					List<Map<String, String>> treeList = (List<Map<String, String>>) SerializationUtils.fromJsonString(this.getPageCache().get("treelist"), List.class);
					for (Map<String, String> m : treeList) {
						if (nodeid.equals(m.get("id"))) {
							// The saved catalog is focused and cached as focusnodeid so the list
							// then shows its templates.
							TreeNode node = new TreeNode(m.get("parentid"), m.get("id"), m.get("name"));
							TreeView tree = this.getControl(ctl_templatecatalog);
							tree.focusNode(node);
							this.getPageCache().put("focusnodeid", nodeid);
						}

					}
					refreshBillList(true);
				}
				break;
			case "processClosedCallBack":
				//刷新数据 
				refreshBillList(true);
				break;
			case "CheckTmplImportPlugin":
				refreshBillList(true);
				break;
			case "tmpl_order":
				if(returnData != null){
					// The ordering form must return a Boolean; true means the order changed, so
					// tree and list are both reloaded.
					boolean isRefresh = (boolean) returnData;
					if(isRefresh){
						this.getView().showSuccessNotification(ResManager.loadKDString("修改成功。", "CheckTmplListPlugin_34", "fi-bcm-formplugin"));
						actionRefresh();
					}
				}
				break;
			case "bcm_checktmplmove":
				if (null != evt.getReturnData()) {
					this.getView().showSuccessNotification(ResManager.loadKDString("移动成功。", "CheckTmplListPlugin_32", "fi-bcm-formplugin"));
				}
				refreshBillList(true);
				break;
			case "bcm_checkdiffsetting":
				if(null != evt.getReturnData()){
					this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "CheckTmplEditPlugin_37", "fi-bcm-formplugin"));
				}
				refreshBillList(true);
				break;
		}
	}

	/**
	 * The tree is rebuilt before the list because the list filter reads treelist, headnodeid and
	 * focusnodeid, which initTree rewrites.
	 */
	private void actionRefresh() {
		refreshTree();
		refreshBillList(true);
	}

	/**
	 * Opens the focused row, not the first selected one, for editing, provided something is
	 * selected.
	 */
	private void actionEdit() {
		BillList list = (BillList) this.getControl(ctl_billlistap);
		if (!list.getSelectedRows().isEmpty()) {
			
			DynamicObject dynamicObject = list.getModel().loadReferenceData(list.getEntityType(),
					list.getFocusRowPkId());
			// A row that was deleted elsewhere loads as null or no longer exists; either way a
			// refresh hint is shown.
			if (null == dynamicObject
					|| !QueryServiceHelper.exists("bcm_checktmpl", dynamicObject.getLong("id"))) {
				getView().showTipNotification(
						ResManager.loadKDString("模板已被删除，请先刷新数据后再操作。", "CheckTmplListPlugin_42", "fi-bcm-formplugin"));
				return;
			}
			String id = dynamicObject.get("id").toString();
			String name = dynamicObject.get("name").toString();
			Map<String, Object> openParameter = new HashMap<>(16);
			openParameter.put("formId", "bcm_checktmpl");
			openParameter.put("pkId", id);

			IFormView mainPageView = this.getView().getMainView();
			IFormView parentView = this.getView().getParentView();
			// Uses the same page id scheme as beforeShowBill, so a template already open in the
			// main view is activated instead of opened twice.
			String pageId = getView().getPageId() + id;
			if (mainPageView != null && (mainPageView.getView(pageId) != null)) {
				IFormView childFormView = mainPageView.getView(pageId);
				childFormView.activate();
				this.getView().sendFormAction(childFormView);
			} else {
				mainPageView = mainPageView == null ? this.getView() : mainPageView;
				FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
				formShowParameter.setPageId(pageId);
				formShowParameter.setStatus(OperationStatus.EDIT);
				formShowParameter.setCustomParam("KEY_MODEL_ID", this.getPageCache().get("KEY_MODEL_ID"));
				formShowParameter.setCustomParam("KEY_SCENARIO_ID", this.getValueId(ctl_scenario));
				// Passes this user's permission class for the template from the cached map; the
				// map is only written for non-admins, so admins pass null.
				formShowParameter.setCustomParam("checkTmplPerm",getAllCheckTmplPermMap().get(dynamicObject.getString("id")));
				formShowParameter.setCaption(String.format(ResManager.loadKDString("对账模板-%s", "CheckTmplListPlugin_14",
						"fi-bcm-formplugin"), name));
				// Closing the edit form triggers a list refresh through the bcm_checktmpl
				// callback.
				formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_checktmpl"));
				if (parentView == null) {
					XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), this.getView(),
							formShowParameter);
					this.getView().showForm(formShowParameter);
					this.getView().sendFormAction(mainPageView);
				} else {
					XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), parentView,
							formShowParameter);
					parentView.showForm(formShowParameter);
					this.getView().sendFormAction(parentView);
				}
			}
		}
	}

	/**
	 * Opens a blank template form under the focused catalog. A template cannot be added to the
	 * head node, or when no catalog is focused, which counts as "0".
	 */
	private void actionAddNew() {

		String catelogId = this.getPageCache().get("focusnodeid");

		if (StringUtils.isEmpty(catelogId)) {
			catelogId = "0";
		}
		if (catelogId.equals(this.getPageCache().get("headnodeid")) || catelogId.equals("0")) {
			getView().showTipNotification(
					ResManager.loadKDString("根节点下不能新增模板。", "CheckTmplListPlugin_15", "fi-bcm-formplugin"));
		} else {

			// The catalog is passed as JSON with its id and an empty name.
			JSONObject catalog = new JSONObject();
			catalog.put("id", catelogId);
			catalog.put("name", "");
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("bcm_checktmpl");
			formShowParameter.setCustomParam("KEY_MODEL_ID", this.getPageCache().get("KEY_MODEL_ID"));
			formShowParameter.setCustomParam("KEY_SCENARIO_ID", this.getValueId(ctl_scenario));
			formShowParameter.setCustomParam("catalog", catalog.toJSONString());
			formShowParameter.setCustomParam("isNew", Boolean.TRUE);
			formShowParameter.setParentPageId(getView().getPageId());
			XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), getView(), formShowParameter);
			formShowParameter.setCaption(ResManager.loadKDString("对账模板-新增", "CheckTmplListPlugin_17", "fi-bcm-formplugin"));
			formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_checktmpl"));
			this.getView().showForm(formShowParameter);
		}

	}

	/**
	 * Checks a delete request and asks for confirmation; the delete itself happens in
	 * confirmCallBack. It stops when nothing is selected, when a selected template no longer
	 * exists, or when a non-admin selected a read-only template.
	 */
	private void actionDelete() {
		BillList billList = this.getControl(ctl_billlistap);
		if (billList.getSelectedRows() == null || billList.getSelectedRows().size() == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择要删除的对账模板。", "CheckTmplListPlugin_18", "fi-bcm-formplugin"));
			return;
		}
		List<Object> ids = new ArrayList<>(10);
		billList.getSelectedRows().forEach(e -> ids.add(e.getPrimaryKeyValue()));
		//判断模板是否已删除 
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_checktmpl", "id",
				new QFilter[] { new QFilter("id", QCP.in, ids) });
		if (dynamicObjects.size() != ids.size()) {
			this.getView().showTipNotification(
					ResManager.loadKDString("模板已被删除，请先刷新数据后再操作。", "CheckTmplListPlugin_42", "fi-bcm-formplugin"));
			return;
		}
		//非管理员需判断是否包含只读模板
		List<Long> readOnlyIds = getCheckTmplPermByType(KEY_READONLYCHECKTMPL);
		AtomicBoolean containReadOnly = new AtomicBoolean(false);
		if (!this.getAdminUserBol()) {
			if (!CollectionUtils.isEmpty(readOnlyIds)) {
				// The return inside the lambda only ends the current element's check; once set,
				// the flag stays true.
				ids.forEach(id -> {
					if (readOnlyIds.contains(id)) {
						containReadOnly.set(true);
						return;
					}
				});
			}
		}
		if (containReadOnly.get()) {
			this.getView().showTipNotification(
					ResManager.loadKDString("选择的模板包含只读模板，操作失败。", "CheckTmplListPlugin_19", "fi-bcm-formplugin"));
			return;
		}
		long modelId = getModelId();
		// Assignment rows of the selected templates in this model decide which confirmation text
		// is shown.
		DynamicObjectCollection assignsTmplColl = QueryServiceHelper.query("bcm_checktmplassignentry", "template",
				new QFBuilder().add("model", QCP.equals, modelId).add("template", QCP.in, ids).toArray());
		List<Long> assignsTmpls = new ArrayList<>(10);
		if (assignsTmplColl.size() != 0) {
			assignsTmplColl.forEach(e -> assignsTmpls.add(e.getLong("template")));
			DynamicObjectCollection tmplNamesColl = QueryServiceHelper.query("bcm_checktmpl", "name",
					new QFBuilder().add("model", QCP.equals, modelId).add("id", QCP.in, assignsTmpls).toArray());
			StringBuilder tmplnames = new StringBuilder();
			for (DynamicObject name : tmplNamesColl) {
				// Names of assigned templates are joined with a space each, leaving one trailing
				// space.
				tmplnames.append(name.get("name")).append(' ');
			}
			this.getView().showConfirm(String.format(
					ResManager.loadKDString("模板%s已分配，是否删除？", "CheckTmplListPlugin_20", "fi-bcm-formplugin"),
					tmplnames.toString()), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(callbackid_del_confirm, this));
		} else {
			this.getView().showConfirm(ResManager.loadKDString("确认是否删除？", "CheckTmplListPlugin_22", "fi-bcm-formplugin"),
					MessageBoxOptions.OKCancel, new ConfirmCallBackListener(callbackid_del_confirm, this));
		}
	}

	/**
	 * Sets the enable flag of all selected templates with one direct SQL update. It stops on an
	 * empty selection, on 1000 or more rows, on a template deleted elsewhere, and, for non-admins,
	 * on a read-only template.
	 */
	private void updateCheckTmplEnable(boolean isEnable) {
		BillList billList = this.getControl(ctl_billlistap);
		if (billList.getSelectedRows() == null || billList.getSelectedRows().size() == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择要操作的对账模板。", "CheckTmplListPlugin_35", "fi-bcm-formplugin"));
			return;
		}
		// The check is at least 1000, so at most 999 rows pass; this keeps the IN list below 1000
		// entries.
		if (billList.getSelectedRows().size() >= 1000) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择1000个以内的对账模板再操作。", "CheckTmplListPlugin_37", "fi-bcm-formplugin"));
			return;
		}
		List<Object> ids = new ArrayList<>(10);
		Map<Object, ListSelectedRow> datas = new HashMap<>(16);
		billList.getSelectedRows().forEach(e -> {
			ids.add(e.getPrimaryKeyValue());
			datas.put(e.getPrimaryKeyValue(), e);
		});
		//判断模板是否已删除 
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_checktmpl", "id",
				new QFilter[] { new QFilter("id", QCP.in, ids) });
		if (dynamicObjects.size() != ids.size()) {
			this.getView().showTipNotification(
					ResManager.loadKDString("模板已被删除，请先刷新数据后再操作。", "CheckTmplListPlugin_42", "fi-bcm-formplugin"));
			return;
		}
		//非管理员需判断是否有只读的权限 
		List<Long> readOnlyIds = getCheckTmplPermByType(KEY_READONLYCHECKTMPL);
		List<Object> selectReadOnlyIds = new ArrayList<>(10);
		if (!this.getAdminUserBol()) {
			if (!CollectionUtils.isEmpty(readOnlyIds)) {
				selectReadOnlyIds = ids.stream().filter(readOnlyIds::contains).collect(Collectors.toList());
			}
		}
		if (selectReadOnlyIds.size() > 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("选择的模板包含只读模板，操作失败。", "CheckTmplListPlugin_19", "fi-bcm-formplugin"));
			return;
		}
		//更新启用状态
		StringBuilder sqlBuilder = new StringBuilder(
				"update t_bcm_checktmpl set fisenable = ? ,fmodifierid = ? ,fmodifytime = ? where fid in (");
		// Ids are appended literally, for example 11 and 12 give "where fid in (11,12"; the
		// trailing comma is removed next. The earlier checks guarantee at least one id.
		for (Object id : ids) {
			sqlBuilder.append(id).append(',');
		}
		sqlBuilder.deleteCharAt(sqlBuilder.length() - 1);
		sqlBuilder.append(')');
		// Parameters fill the three placeholders in order: flag, current user id, current server
		// time.
		DB.update(DBRoute.of("bcm"), sqlBuilder.toString(),
				new Object[] { isEnable, Long.valueOf(RequestContext.get().getUserId()), TimeServiceHelper.now() });
		// The entity cache is cleared because the update skips the data layer, so cached template
		// objects would still show the old flag.
		SaveServiceHelper.clearDataEntityCache("bcm_checktmpl");
		if (isEnable) {
			this.getView().showSuccessNotification(
					ResManager.loadKDString("启用成功。", "CheckTmplListPlugin_36", "fi-bcm-formplugin"));
		} else {
			this.getView().showSuccessNotification(
					ResManager.loadKDString("禁用成功。", "CheckTmplListPlugin_38", "fi-bcm-formplugin"));
		}
		// Logs each selected row with the enable or disable operation name and a success status.
		for (int i = 0; i < billList.getSelectedRows().size(); i++) {
			ListSelectedRow listSelectedRow= billList.getSelectedRows().get(i);
			OpNameMultiLangEnumBridge opName = isEnable ? new OpNameMultiLangEnumBridge("启用","CheckTmplListPlugin_39","fi-bcm-formplugin","enable")
								: new OpNameMultiLangEnumBridge("禁用","CheckTmplListPlugin_40","fi-bcm-formplugin","disable");
			writeMultiLangLog(opName,new OPDescMultiLangEnumBridge("记录：%1$s %2$s，%3$s%4$s。",
					"CheckTmplListPlugin_44", "fi-bcm-formplugin", 
					OPDescMultiLangEnumBridge.genBridgeArgs(new String[] { 
							listSelectedRow.getNumber(),
							listSelectedRow.getName(),
							opName.loadKDString(),
							getOperationStstusSuccess()
					})));
		}

		refreshBillList(false);
	}

	/**
	 * Reloads the list ordered by sequence then id. With a model it limits rows to the model's
	 * templates applicable to the chosen scenario. Without one it sets a filter that matches
	 * nothing and clears the rows. The catalog and permission limits come from setFilter.
	 */
	private void refreshBillList(boolean showMsg) {
		BillList billList = this.getControl(ctl_billlistap);
		FilterParameter fp = new FilterParameter();
		//排序 
		fp.setOrderBy("sequence asc,id asc");
		if (checkParams(showMsg)) {
			QFilter filter = new QFilter("model", QCP.equals, getValueId(ctl_model));
			filter.and("id", QCP.in, CheckUtil.getApplySceneTmpls(getValueId(ctl_model), getValueId(ctl_scenario)));
			fp.setFilter(filter);
		} else {
			fp.setFilter(new QFilter("1", QCP.equals, 0));
			billList.clearData();
		}
		billList.setFilterParameter(fp);
		billList.setOrderBy("sequence asc,id asc");
		// Clearing the selection keeps rows that are no longer shown from being acted on.
		billList.clearSelection();
		billList.refresh();

	}

	/**
	 * Returns the id of a picker value, or 0 when the field is empty.
	 */
	private Long getValueId(String keyName) {
		DynamicObject obj = (DynamicObject) this.getModel().getValue(keyName);
		Long res = 0L;
		if (obj != null) {
			res = obj.getLong("id");
		}

		return res;
	}

	/**
	 * Only the model is required; an empty scenario still passes. The tip is shown only when
	 * showMsg is true.
	 */
	private boolean checkParams(boolean showMsg) {
		Object model = this.getModel().getValue(ctl_model);
		if (model == null) {
			if (showMsg) {
				getView().showTipNotification(
						ResManager.loadKDString("请输入“体系”。", "CheckMainPagePlugin_15", "fi-bcm-formplugin"));
			}
			return false;
		}
		return true;

	}

	/**
	 * Adds the catalog and permission conditions from getFilter to each list load.
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		e.getQFilters().addAll(getFilter());
	}

	/**
	 * Builds the conditions for the list. With no focused catalog, a condition that matches
	 * nothing is returned.
	 */
	private List<QFilter> getFilter() {
		List<QFilter> result = new ArrayList<>(16);
		//未选中分类节点时不显示数据
		String focusNodeId = this.getPageCache().get("focusnodeid");
		if (focusNodeId == null) {
			result.add(new QFilter("1", QCP.equals, 0));
			return result;
		}
		// Starts from templates applicable to the current model and scenario; for non-admins,
		// no-permission templates are removed from that set.
		Set<Long> tmpls = CheckUtil.getApplySceneTmpls(getValueId(ctl_model), getValueId(ctl_scenario));
		List<Long> noPermCheckTmpIds = getCheckTmplPermByType(KEY_NOPERMCHECKTMPL);
		//非管理员需要显示有权限的模板 
		if (!this.getAdminUserBol()) {
			if (!CollectionUtils.isEmpty(noPermCheckTmpIds)) {
				noPermCheckTmpIds.forEach(tmpls::remove);
				// When every template is removed, a condition that matches nothing is used instead
				// of an empty IN list.
				if (tmpls.isEmpty()) {
					result.add(new QFilter("1", QCP.equals, 0));
					return result;
				} else {
					result.add(new QFilter("id", QCP.in, tmpls));
				}
			} else {
				result.add(new QFilter("id", QCP.in, tmpls));
			}
		} else {
			result.add(new QFilter("id", QCP.in, tmpls));
		}
		Set<Long> catalogSet = new HashSet<>(10);
		catalogSet.add(ConvertUtil.convertObjToLong(focusNodeId));
		//是否需要显示选中树的子节点数据 
		boolean isallchild = Boolean.parseBoolean(this.getModel().getValue(ctl_checkbox_tree).toString());
		List<Map<String, String>> treeList = (List<Map<String, String>>) SerializationUtils.fromJsonString(this.getPageCache().get("treelist"), List.class);
		if (isallchild) {
			// With the checkbox set, every descendant of the focused catalog is added, using the
			// cached tree.
			queryAllChildNodeList(focusNodeId, treeList, catalogSet);
		}
		QFilter catalogFilter2 = null;
		// When the head node is focused, catalogs not reachable from it and templates whose
		// catalog has no number are shown too, so such templates stay visible somewhere.
		if (focusNodeId.equals(getPageCache().get("headnodeid"))) {
			catalogSet.addAll(getNoTreeCatalogs(treeList, focusNodeId));
			catalogFilter2 = new QFilter("templatecatalog.number", QCP.is_null, null);
		}
		QFilter catalogFilter = new QFilter("templatecatalog.id", QCP.in, catalogSet);
		if (catalogFilter2 != null) {
			catalogFilter = catalogFilter.or(catalogFilter2);
		}
		result.add(catalogFilter);
		return result;
	}

	/**
	 * Returns the catalogs in the list that are neither the root nor one of its descendants. For
	 * example, with root 1, node 2 under 1 and node 5 under a parent 4 not in the list, the result
	 * is {5}.
	 */
	private Set<Long> getNoTreeCatalogs(List<Map<String, String>> rootNodeList, String rootId) {
		Set<Long> ids = new HashSet<>(16);
		ids.add(LongUtil.toLong(rootId));
		queryAllChildNodeList(rootId, rootNodeList, ids);
		return rootNodeList.stream().filter(m -> !ids.contains(LongUtil.toLong(m.get("id"))))
				.map(m -> LongUtil.toLong(m.get("id"))).collect(Collectors.toSet());
	}

	/**
	 * Opens the assignment form for the selected templates, passing the model, scenario and
	 * no-permission ids. It is rooted at the parent page when there is one.
	 */
	private void actionAssign() {
		FormShowParameter param = new FormShowParameter();
		param.setFormId("bcm_checktmplassign");
		//传父view 
		String pageId = null == this.getView().getParentView() ? this.getView().getPageId() : this.getView().getParentView().getPageId();
		param.setRootPageId(pageId);
		param.setStatus(OperationStatus.ADDNEW);
		param.setCustomParam("KEY_MODEL_ID", getValueId(ctl_model));
		param.setCustomParam("scene", getValueId(ctl_scenario));
		param.setCustomParam("noPermIds", getCheckTmplPermByType(KEY_NOPERMCHECKTMPL));

		Object[] rows = getSelectTemplate();
		// No selection gives null, which shows a tip and opens nothing.
		if (rows == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择记录。", "CheckTmplListPlugin_24", "fi-bcm-formplugin"));
			return;
		}
		if (rows != null && rows.length > 0) {
			param.setCustomParam("rows", rows);
		}
		param.setCaption(
				ResManager.loadKDString("对账模板-分配", "CheckTmplListPlugin_23", "fi-bcm-formplugin"));
		XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), this.getView(), param);

		this.getView().showForm(param);
	}

	// 获取选中的记录
	private Object[] getSelectTemplate() {
		// Returns null instead of an empty array when nothing is selected; actionAssign tests for
		// that null.
		BillList billList = (BillList) this.getView().getControl(ctl_billlistap);
		ListSelectedRowCollection rows = billList.getSelectedRows();
		if (rows.size() > 0) {
			return rows.getPrimaryKeyValues();
		}
		return null;
	}

	/**
	 * Removes every node and rebuilds from the database, which also rewrites the treelist and
	 * headnodeid cache entries.
	 */
	private void refreshTree() {
		TreeView tree = (TreeView) this.getControl(ctl_templatecatalog);
		tree.deleteAllNodes();
		initTree();
	}

	/**
	 * Builds the catalog tree for the cached model and caches it as JSON under treelist. If the
	 * model has no catalog yet, a default root is created and the query repeated, so at least one
	 * node normally exists.
	 */
	private void initTree() {
		TreeNode templatecatalog = new TreeNode();

		String algoKey = this.getClass().getName();
		String modelID = getPageCache().get("KEY_MODEL_ID");
		String entityName = "bcm_checktmplcatalog";
		String selectFields = "id,name,number,parent";
		QFilter fmodelid = new QFilter("model", QCP.equals, ConvertUtil.convertObjToLong(modelID));
		QFilter[] filters = { fmodelid };
		String orderBys = "id";

		// Stays empty when no row has parent "0"; the root node then keeps no id.
		String headid = "";
		String focusNodeId = this.getPageCache().get("focusnodeid");
		DynamicObjectCollection dcs = QueryServiceHelper.query(algoKey, entityName, selectFields, filters, orderBys);
		// 保证体系数据中至少有一个根节点
		if (dcs == null || dcs.size() <= 0) {
			CheckTmplCatalogServiceHelper.setDefaultRootNode(LongUtil.toLong(modelID), -1L);
			//生成根节点后重新读取
			dcs = QueryServiceHelper.query(algoKey, entityName, selectFields, filters, orderBys);
		}
		List<Map<String, String>> treeList = new ArrayList<>(10);
		if (dcs != null && dcs.size() > 0) {
			for (DynamicObject task : dcs) {
				Map<String, String> memberMap = new HashMap<>(16);
				memberMap.put("id", task.get("id").toString());
				memberMap.put("number", (String) task.get("number"));
				memberMap.put("name", (String) task.get("name"));
				memberMap.put("parentid", task.get("parent").toString());
				treeList.add(memberMap);
				// A row whose parent is "0" is the head. Rows come ordered by id, so if several
				// qualify the one with the highest id wins.
				if ("0".equals(task.get("parent").toString())) {
					headid = task.get("id").toString();
					templatecatalog.setId(headid);
					getPageCache().put("headnodeid", headid);
				}
			}
		}

		// The visible root shows a localized label rather than the head catalog's name, and its
		// children are attached by setEntryNode from the list.
		templatecatalog.setParentid("");
		templatecatalog.setText(ResManager.loadKDString("对账模板", "CheckTmplListPlugin_7", "fi-bcm-formplugin"));
		// 树结构缓存一份
		getPageCache().put("treelist", SerializationUtils.toJsonString(treeList));
		BCMTreeUtils.setEntryNode(templatecatalog, treeList, headid);
		// 默认展开所有节点
		BCMTreeUtils.spreadAllNode(templatecatalog);
		TreeView tree = (TreeView) this.getControl(ctl_templatecatalog);
		tree.addNode(templatecatalog);

		// 树节点选中处理
		if (StringUtils.isEmpty(focusNodeId)) {
			getPageCache().put("focusnodeid", headid);
			tree.focusNode(templatecatalog);
		} else {
			TreeNode focusNode = templatecatalog.getTreeNode(focusNodeId);
			if (focusNode == null) {
				getPageCache().put("focusnodeid", headid);
				tree.focusNode(templatecatalog);
			} else {
				tree.focusNode(focusNode);
			}
		}
	}

	/**
	 * Reads the same id, number, name and parentid maps as initTree, but fresh for getModelId. It
	 * creates no default root and writes nothing to the cache.
	 */
	private List<Map<String, String>> getTreeList() {
		List<Map<String, String>> treeList = new ArrayList<>(10);
		String selectFields = "id,name,number,parent";
		DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_checktmplcatalog", selectFields,
				new QFilter[] { new QFilter("model", QCP.equals, getModelId()) });
		if (dcs != null && !dcs.isEmpty()) {
			for (DynamicObject task : dcs) {
				Map<String, String> memberMap = new HashMap<>(16);
				memberMap.put("id", task.getString("id"));
				memberMap.put("number", task.getString("number"));
				memberMap.put("name", task.getString("name"));
				memberMap.put("parentid", task.getString("parent"));
				treeList.add(memberMap);
			}
		}
		return treeList;
	}

	/**
	 * Opens the catalog form for a new child (isAddNew) or for editing the focused catalog. Both
	 * are refused on the head node, and an empty node id is treated as "0".
	 */
	private void newTemplateCatalog(String nodeId, boolean isAddNew) {
		Map<String, Object> params = new HashMap<>(16);
		params.put("model", getPageCache().get("KEY_MODEL_ID"));
		CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_checktmplcatalog");
		if (nodeId == null || "".equals(nodeId)) {
			nodeId = "0";
		}
		if (isAddNew) {
			if (nodeId.equals(getPageCache().get("headnodeid"))) {
				this.getView().showTipNotification(
						ResManager.loadKDString("根节点不能新增模板类型。", "CheckTmplListPlugin_26", "fi-bcm-formplugin"));
				return;
			} else {
				long id = Long.parseLong(nodeId);
				params.put("parent", id);
				params.put("type", "add");
				//根据上级分类生成下级分类的process值 
				DynamicObject dyn = QueryServiceHelper.queryOne("bcm_checktmplcatalog", "process",
						new QFilter[] { new QFilter("id", QCP.equals, id) });
				params.put("process", dyn.getLong("process"));
				// Id 0 tells showForm to open a new record; editing passes the catalog id instead.
				showForm("bcm_checktmplcatalog", params, closeCallBack, ShowType.Modal, 0L);
			}

		} else {
			if (nodeId.equals(getPageCache().get("headnodeid"))) {
				this.getView().showTipNotification(
						ResManager.loadKDString("根节点不能修改。", "CheckTmplListPlugin_27", "fi-bcm-formplugin"));
				return;
			} else {
				long id = Long.parseLong(nodeId);
				showForm("bcm_checktmplcatalog", params, closeCallBack, ShowType.Modal, id);

			}
		}
	}

	/**
	 * Opens a form with the given style. A non-zero id opens that record in EDIT status, while 0
	 * leaves the status as it is for a new record. Custom parameters and the callback are set only
	 * when present.
	 */
	private void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType,
			long id) {
		BaseShowParameter param = new BaseShowParameter();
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
	 * Adds every descendant of nodeid to allnodelist by depth-first recursion over the flat list,
	 * matching parentid strings; nodeid itself is not added. For example, with 2 under 1 and 3
	 * under 2, starting from "1" adds 2 then 3. The same set is returned.
	 */
	private Set<Long> queryAllChildNodeList(String nodeid, List<Map<String, String>> treeList, Set<Long> allnodelist) {

		for (Map<String, String> m : treeList) {
			if (m.get("parentid").equals(nodeid)) {
				allnodelist.add(Long.valueOf(m.get("id")));
				queryAllChildNodeList(m.get("id"), treeList, allnodelist);
			}
		}
		return allnodelist;

	}


	/**
	 * Takes the model id from the cache, falling back to the form's KEY_MODEL_ID parameter, then
	 * to 0. A non-numeric value makes parseLong throw.
	 */
	@Override
	public long getModelId() {
		String modelId = this.getPageCache().get("KEY_MODEL_ID");
		if (StringUtils.isEmpty(modelId)) {
			modelId = this.getFormCustomParam("KEY_MODEL_ID") == null ? "" : this.getFormCustomParam("KEY_MODEL_ID").toString();
		}
		if (StringUtils.isEmpty(modelId)) {
			return 0;
		}
		return Long.parseLong(modelId);
	}

	/**
	 * True only once a model id has been cached, which afterCreateNewData or a model change does.
	 */
	private boolean validate() {
		String modulid = this.getPageCache().get("KEY_MODEL_ID");
		if (StringUtils.isEmpty(modulid)) {
			return false;
		}
		return true;
	}

	/**
	 * Turns a comma-separated code list into dimension names joined by full-width commas. Codes 1
	 * to 6 map to the user-defined, non-system dimension whose fieldmapped is "dim" plus the code.
	 * 7 maps to a localized label, 10 and 11 to DimTypesEnum names, and 0, 8, 9 and others are
	 * skipped. For example "1,7,9" gives the dim1 name, a full-width comma, then the label.
	 */
	private String getCheckConfigName(String checkconfig) {
		String[] config = checkconfig.split(",");
		DynamicObjectCollection userDefines = getUserDefineDims();
		Map<String, String> userdefined = new HashMap<>(16);
		for (DynamicObject dim : userDefines) {
			if (!dim.getBoolean("issysdimension")) {
				userdefined.put(dim.getString("fieldmapped"), dim.getString("name"));
			}
		}
		StringBuffer sb = new StringBuffer();
		for (String c : config) {
			if (!"".equals(c)) {
				// Empty pieces from doubled commas are skipped, but any other non-numeric piece
				// makes parseInt throw.
				int cc = Integer.parseInt(String.valueOf(c));

				if (cc == 0 || cc == 8 || cc == 9) {
					continue;
				} else if (cc == 10) {
					sb.append(DimTypesEnum.DATASORT.getName()).append('，');
				} else if (cc == 11) {
					sb.append(DimTypesEnum.MULTIGAAP.getName()).append('，');
				} else if (cc > 0 && cc < 7) {
					sb.append(userdefined.get("dim" + c)).append('，');
				} else if (cc == 7) {
					sb.append(ResManager.loadKDString("审计线索", "CheckTmplListPlugin_29", "fi-bcm-formplugin"))
							.append('，');
				}
			}
		}
		// Drops the trailing separator; an empty builder returns an empty string.
		return sb.length() > 0 ? sb.substring(0, sb.length() - 1) : sb.toString();
	}

	private DynamicObjectCollection getUserDefineDims() {
		// Dimensions are cached per model id as serialized bytes, so each model is queried once
		// per page; a model change uses a new key.
		String uddStr = getPageCache().get("UserDefineDims_" + getModelId());
		if (StringUtils.isNotBlank(uddStr)) {
			return (DynamicObjectCollection) ObjectSerialUtil.deSerializedBytes(uddStr);
		}

		String selectFields = "id,name,number,issysdimension,fieldmapped";
		QFilter[] qfilter = { new QFilter("model", QCP.equals, getModelId()) };

		DynamicObjectCollection userDefines = QueryServiceHelper.query("bcm_dimension", selectFields, qfilter, "dseq");
		getPageCache().put("UserDefineDims_" + getModelId(), ObjectSerialUtil.toByteSerialized(userDefines));
		return userDefines;
	}

	/**
	 * Finds which of the given templates already have check records. It removes those ids from
	 * ids, which changes the caller's set. It shows their names, at most five followed by
	 * "......", and returns false when there was at least one.
	 */
	private boolean checkTmpl(Map collect, Set<?> ids) {

		QFilter qFilter = new QFilter("checktmpl", QCP.in, ids.stream().map(p -> Long.valueOf(p.toString())).collect(Collectors.toSet()));
		DynamicObjectCollection checktmpl = QueryServiceHelper.query("bcm_checkrecord", "checktmpl", qFilter.toArray());
		// Grouping by template id and keeping the keys gives each template once, however many
		// records it has.
		Set<Object> checktmpl1 = checktmpl.stream().collect(Collectors.groupingBy(dy -> dy.get("checktmpl"))).keySet();

		List<String> list = new ArrayList<>(10);
		checktmpl1.stream().filter(p -> ids.contains(p)).forEach(p -> list.add((String) collect.get(p)));
		ids.removeIf(e -> checktmpl1.contains(e));

		if (null != list && list.size() != 0) {
			String notification = list.size() <= 5 ? Joiner.on(",").join(list)
					: Joiner.on(",").join(list.subList(0, 5)) + "......";
			this.getView().showTipNotification(String.format(
					ResManager.loadKDString("%s 模板已经生成对账记录，不允许删除。", "CheckTmplListPlugin_30", "fi-bcm-formplugin"),
					notification));
			return false;
		} else {
			return true;
		}
	}

	/**
	 * In one transaction, deletes the model's assignment rows for the templates, then the
	 * templates, then the catalogs when given. Any failure marks the transaction for rollback and
	 * is rethrown wrapped.
	 */
	private void deleteTmpl(Set<?> ids, Set<Long> catalogIds) {
		try (TXHandle tx = TX.required()) {
			try {
				Set<Long> collect = ids.stream().map(LongUtil::toLong).collect(Collectors.toSet());
				QFilter tmplate = new QFilter("model", QCP.in, getModelId());
				tmplate.and("template", QCP.in, collect);
				BusinessDataWriter.delete("bcm_checktmplassignentry", new QFilter[] { tmplate });
				QFilter filter1 = new QFilter("id", QCP.in, collect);
				BusinessDataWriter.delete("bcm_checktmpl", new QFilter[] { filter1 });
				if (catalogIds != null && !catalogIds.isEmpty()) {
					QFilter nodeFilter = new QFilter("id", QCP.in, catalogIds);
					BusinessDataWriter.delete("bcm_checktmplcatalog", new QFilter[] { nodeFilter });
				}
			} catch (Throwable e) {
				tx.markRollback();
				throw new RuntimeException(e);
			}
		}
		// The cache is cleared after the transaction block closes, so it runs only when no
		// exception escaped.
		SaveServiceHelper.clearDataEntityCache("bcm_checktmpl");
	}

	/**
	 * Loads the current user's template permissions for the current model into the page cache. The
	 * admin flag is always stored; the lists and map are written only for non-admins.
	 */
	private void initCheckTmplPerm() {

		Boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()),
				String.valueOf(getModelId()));

		this.getPageCache().put(KEY_ADMINUSERBOL, adminUserBol.toString());
		if (!adminUserBol) {

			// The multimap goes from permission class to template ids; the loop below inverts it
			// into a map from template id string to class.
			ArrayListMultimap<String, Long> checkTmplPermMap = PermClassEntityHelper.getPermissionMapBatch("bcm_checktmpl",
					String.valueOf(getModelId()), RequestContext.get().getUserId());

			Map<String, String> allCheckTmplPermMap = new HashMap<>();

			for (String key : checkTmplPermMap.keySet()) {
				List<Long> ids = checkTmplPermMap.get(key);
				ids.forEach(id -> {
					allCheckTmplPermMap.put(id.toString(), key);
				});

			}
			
			
			this.getPageCache().put(
					KEY_ALLCHECKTMPLPERMMAP,
					SerializationUtils.toJsonString(allCheckTmplPermMap));
			// The no-permission, read-only and read-write id lists are each stored as JSON, with
			// an empty list when a class has no entry.
			this.getPageCache().put(
					KEY_NOPERMCHECKTMPL,
					SerializationUtils.toJsonString(checkTmplPermMap.get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue()) == null ? new ArrayList<>()
							:  checkTmplPermMap.get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue())));

			this.getPageCache().put(
					KEY_READONLYCHECKTMPL,
					SerializationUtils.toJsonString(checkTmplPermMap.get(PermClassEntityHelper.PermClassEnum.READONLY.getValue()) == null ? new ArrayList<>()
							:  checkTmplPermMap.get( PermClassEntityHelper.PermClassEnum.READONLY.getValue())));

			this.getPageCache().put(KEY_READWRITEHECKTMPL, SerializationUtils.toJsonString(checkTmplPermMap.get(PermClassEntityHelper.PermClassEnum.READWRITE.getValue()) == null ? new ArrayList<>()
					: checkTmplPermMap.get(PermClassEntityHelper.PermClassEnum.READWRITE.getValue())));

		}
	}

	/**
	 * Parses the cached flag; a missing entry parses as false.
	 */
	private Boolean getAdminUserBol() {
		return Boolean.parseBoolean(getPageCache().get(KEY_ADMINUSERBOL));
	}

	/**
	 * Reads a cached JSON id list and turns each element into a Long; returns an empty list when
	 * the key is absent.
	 */
	private List<Long> getCheckTmplPermByType(String key) {
		List<Long> result = new ArrayList<>();
		String s = getPageCache().get(key);
		if (StringUtils.isNotEmpty(s)) {
			List<Object> o = (List<Object>) SerializationUtils.fromJsonString(s, List.class);
			o.forEach(e -> result.add(LongUtil.toLong(e)));
		}

		return result;

	}

	/**
	 * Returns the cached map from template id string to permission class, or an empty map when
	 * nothing was cached, as for admins.
	 */
	private Map<String, String> getAllCheckTmplPermMap() {
		String s = getPageCache().get(KEY_ALLCHECKTMPLPERMMAP);
		if (StringUtils.isNotEmpty(s)) {
			return (Map<String, String>) SerializationUtils.fromJsonString(s, Map.class);
		}

		return new HashMap<>();

	}

	/**
	 * 对账模板移动
	 */
	protected void movetemplate() {
		// Requires a selection whose templates all still exist, then opens the move form modally
		// with the model id and the selected ids. Its callback shows a success message only when
		// data comes back and refreshes the list either way.
		BillList billList = (BillList) this.getView().getControl(ctl_billlistap);
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		if (selectedRows.size() == 0) {
			getView().showTipNotification(ResManager.loadKDString("请先选择对账模板。", "CheckTmplListPlugin_31", "fi-bcm-formplugin"));
			return;
		}
		List<Long> collect = selectedRows.stream().map(p -> LongUtil.toLong(p.getPrimaryKeyValue())).collect(Collectors.toList());
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_checktmpl", "id",
				new QFilter[] { new QFilter("id", QCP.in, collect) });
		if (dynamicObjects.size() != collect.size()) {
			this.getView().showTipNotification(
					ResManager.loadKDString("模板已被删除，请先刷新数据后再操作。", "CheckTmplListPlugin_42", "fi-bcm-formplugin"));
			return;
		}
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("bcm_checktmplmove");
		showParameter.setCustomParam("KEY_MODEL_ID", getModelId());
		showParameter.setCustomParam("tmplIds", collect);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_checktmplmove");
		showParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(showParameter);
	}
}
