/*
 * Backs the model-permission list (bcm_modelperm), where administrators manage consolidation
 * models. It filters rows to models the user may see, tags each row as manageable or usable, and
 * sends toolbar clicks to dialogs and services for assigning administrators, importing, exporting,
 * deleting, removing, previewing, upgrading and multidimensional data work. Delete, export and
 * removal first ask for confirmation, and the answer comes back through confirmCallBack under the
 * callback id. Modal dialogs report back through closedCallBack under their action id, which
 * mostly refreshes the list. Most handlers take the first selected row of billlistap, which is a
 * permission record id, and query bcm_modelperm to get the model id before acting.
 */
package kd.fi.bcm.formplugin.perm;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListGridView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.bd.model.ModelSyncHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.ExportJsonServiceHelper;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AccountTypeEnum;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FyEnum;
import kd.fi.bcm.common.enums.ModelStatusEnum;
import kd.fi.bcm.common.enums.PeriodLangENEnum;
import kd.fi.bcm.common.enums.PermControlEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.DataFromEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.BCMBaseFunction;
import kd.fi.bcm.formplugin.IOperationLog;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 模型授权 
 *
 */
public class ModelDistributeListPlugin extends AbstractListPlugin implements ClickListener, IOperationLog, BCMBaseFunction {

	/**
	 * Shared logger, obtained for AbstractBaseListPlugin rather than this class, so its entries
	 * carry that class. It traces model deletion and records exceptions that the operation-log
	 * blocks swallow.
	 */
	protected static WatchLogger log = BcmLogFactory
			.getWatchLogInstance(true, AbstractBaseListPlugin.class);
	/**
	 * Client action name passed to addAction with each export file URL, which makes the browser
	 * download it.
	 */
	private static final String DOWNLOAD = "download";
	private static final String BTN_PREVIEW = "btn_preview";
	private static final String BTN_OLAPIMPORT = "btn_olapimport";
	private static final String BTN_OLAPEXTRACT = "btn_olapextract";
	private static final String BTN_OLAP_OPELOG = "btn_olapopelog";
	private static final String BTN_OLAPQUERY = "btn_olapquery";
	/**
	 * Resource project name handed to ResManager for every localized string in this plugin.
	 */
	private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
	/**
	 * Key of the list control whose selected rows nearly every handler reads.
	 */
	private static final String BILLLISTTAP = "billlistap";
	/**
	 * Serves both as the toolbar key and as the close-callback id, so closedCallBack can refresh
	 * the list after the administrator dialog closes.
	 */
	private static final String DISTRIBUTE = "distribute";
	private static final String TBLDEL = "tbldel";
	/**
	 * Custom parameter that tells opened forms which list entity launched them; its value is
	 * getBizEntityNumber().
	 */
	private static final String PARENTFORMID="parentFormId";
	/**
	 * Used as a toolbar key, a confirm callback id and a close-callback id, so one constant ties
	 * the removal flow to the refresh after the removal list closes.
	 */
	private static final String MODEL_REMOVAL = "modelremoval";
	private static final String PRE_DEL_MODEL = "predelmodel";

	@Override
	public void registerListener(EventObject e) {
		// Registers this plugin as click listener on gridview. The cast assumes that control is a
		// ListGridView.
		super.registerListener(e);
		ListGridView list = (ListGridView) this.getView().getControl("gridview");
		list.addClickListener(this);

	}

	@Override
	public void packageData(PackageDataEvent e) {
		// Only column cells are formatted here; every other source is left untouched.
		if (ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
			String key = ((ColumnDesc) e.getSource()).getKey();
			// Only the begin-period text column is rewritten. Its text joins the fiscal-year label
			// for beginyearofmonth with the month name for beginperiod.
			if (StringUtil.equals(key, "model.beginperiodtext")) {
				// A missing value falls back to "1". For example, a null year-of-month with
				// beginperiod 3 renders FyEnum.getValue("1") followed by
				// PeriodLangENEnum.getMouthByIndex(3). beginperiod must parse as an int.
				String beginYearOfMonth = e.getRowData().get("model.beginyearofmonth") == null ? "1"
						: e.getRowData().get("model.beginyearofmonth").toString();
				String beginPeriod = e.getRowData().get("model.beginperiod") == null ? "1"
						: e.getRowData().get("model.beginperiod").toString();
				e.setFormatValue(
						FyEnum.getValue(beginYearOfMonth) + PeriodLangENEnum.getMouthByIndex(Integer.parseInt(beginPeriod)));
			}
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		((BillList)e.getSource()).setMainOrgQFilter(null);

		// 清理已失去对应体系的授权记录
		StringBuilder baseSql= new StringBuilder();
		// Picks permission rows whose fmodelid matches no T_BCM_Model row and whose ffidmmodelid
		// also matches no t_fidm_model row. A row is kept if either model still exists.
		baseSql.append("select fid from t_bcm_modelperm t where not exists"+
				"(select 1 from T_BCM_Model where fid=t.fmodelid) and not exists(select 1 from t_fidm_model where fid=t.ffidmmodelid);");
		List<Long> ids = new ArrayList<>();
		// try-with-resources closes the DataSet even if reading a row throws.
		try (DataSet result = DB.queryDataSet(this.getClass().getName(), BCMConstant.DBROUTE, baseSql.toString(), null);) {
			Iterator<Row> rows = result.iterator();
			while (rows.hasNext()) {
				Row memberRow = rows.next();
				Long id = memberRow.getLong("fid");
				ids.add(id);
			}
		}
		// These orphan rows are deleted every time the filter is built, before the list query
		// runs, so they never reach the grid.
		if (!ids.isEmpty()) {
			Long[] idArray = {};
			// The new object exists only to supply the entity type that the delete-by-id call
			// needs; it is never saved.
			DynamicObject modelPerm = BusinessDataServiceHelper.newDynamicObject("bcm_modelperm");
			DeleteServiceHelper.delete(modelPerm.getDataEntityType(), ids.toArray(idArray));
		}
		// setModleFilter adds the permission, report-type, status and enable conditions after the
		// cleanup.
		this.setModleFilter(e);
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		// Wraps the default provider so each page of rows can be post-processed after loading.
		args.setListDataProvider(new ListDataProvider() {
			@Override
			public DynamicObjectCollection getData(int start, int limit) {
				DynamicObjectCollection doc = super.getData(start, limit);
				ApplicationTypeEnum application = ModelUtil.queryApp(ModelDistributeListPlugin.this.getView());
				// Fetched again on every page request, so permission changes show on the next page
				// or refresh without reopening the list.
				Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser(this.getEntityType().getName(), application);
				// A row becomes MANAGE when its model id is in the user's limited set; every other
				// row becomes USE. Only the displayed value changes, nothing is saved.
				for (DynamicObject d : doc) {
					if (modelIds.contains(d.getLong("model.id")))
						d.set("model.permcontrol", PermControlEnum.MANAGE.getName());
					else
						d.set("model.permcontrol", PermControlEnum.USE.getName());
				}
				return doc;
			}
		});
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// eb应用界面，复制、清除、日志按钮都不显示
		String appId = getView().getFormShowParameter().getAppId();
		// The eb application hides copy, clear and log. Only the CM application keeps the
		// organization-view update button.
		if("eb" .equals(appId)){
			this.getView().setVisible(false, "btn_copy", "btn_clear", "btn_log");
		}
		if (!ApplicationTypeEnum.CM.getAppnum().equals(appId)) {
			this.getView().setVisible(false, "btn_updateorgview");
		}
		// Upgrade-management visibility comes from the global parameter isShowModelUpgrade,
		// whatever the application.
		this.getView().setVisible(ConfigServiceHelper.getGlobalBoolParam("isShowModelUpgrade"), "bar_upgrade");
		
		// On the bcm_modelperm_manager page most model maintenance buttons are hidden for
		// everyone. A user who is not a manager also loses the filter, toolbar and grid.
		if (this.isAdminPage()) {
			this.getView().setVisible(Boolean.FALSE, "btn_preview", "tbldel", "modeldelmgr", "btn_manage", "tblupgrade",
					"modelcpandtran", "import", "bar_upgrade", "btn_updateorgview", "btn_updateaccount", "btn_updatedim", "btn_olapimport_extract", "btn_olapquery");
			
			if(!MemberPermHelper.isManager(getApplicationType())){
				this.getView().setVisible(Boolean.FALSE, "filtercontainerap", "toolbarap", "gridview");
				this.getView().showErrorNotification(ResManager.loadKDString("该用户非应用管理员，无权限操作。", "ModelDistributeListPlugin_60",
						FI_BCM_FORMPLUGIN, new Object[] {}));
				// The early return skips the view log, so only users who can see the list are
				// logged as viewing it.
				return;
			}
		}
		writeMultiLangLog(new OpNameMultiLangEnumBridge("查看", "AdjustTemplateList_11", FI_BCM_FORMPLUGIN,"view"), 
				new OPDescMultiLangEnumBridge("查看成功", "AdjustTemplateList_12", FI_BCM_FORMPLUGIN, null));
	}

	/**
	 * Narrows the list to models the user has permission for, that fit the current application's
	 * report type, and that have status C and are enabled.
	 */
	protected void setModleFilter(SetFilterEvent e) {
		e.setMainOrgQFilter(null);

		ApplicationTypeEnum sign = ModelUtil.queryApp(getView());
		e.getQFilters().add(MemberPermHelper.getModelPermFilter("model", getBizEntityNumber(), sign));
		
		QFilter qf = null;
		// Only CM and RPT add a report-type condition here. CM matches its own index, and RPT
		// accepts either the PUB or the RPT index.
		if (ApplicationTypeEnum.CM == sign)
			qf = new QFilter("model.ReportType", QCP.equals, ApplicationTypeEnum.CM.getOIndex());
		else if (ApplicationTypeEnum.RPT == sign)
			qf = new QFilter("model.ReportType", QCP.equals, ApplicationTypeEnum.PUB.getOIndex()).or( new QFilter("model.ReportType", QCP.equals, ApplicationTypeEnum.RPT.getOIndex()));
		e.getQFilters().add(qf);
		// Removal saves enable "0" and a REMOVAL status (see the modelremoval callback), so these
		// two conditions drop removed models from the list.
		e.getQFilters().add(new QFilter("model.status", QCP.equals, "C"));
		e.getQFilters().add(new QFilter("model.enable", QCP.equals, "1"));
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		// Computed for every click, before the key is checked. With no selection it is 0; with
		// several rows selected only the first is used. The upgrade, OLAP import, extract and
		// query branches pass it on.
		long modelId=getSelectRowModelId();//模型Id
		if (DISTRIBUTE.equals(key)) {
			BillList billList = (BillList) this.getControl(BILLLISTTAP);
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			// Assigning an administrator needs exactly one row; zero rows or several rows both
			// stop here.
			if (selectedRows.size() != 1) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录进行管理员指定。", "ModelDistributeListPlugin_5",
						FI_BCM_FORMPLUGIN, new Object[] {}));
				return;
			}
			ListSelectedRow selectedRow = selectedRows.get(0);
			String billId = selectedRow.getPrimaryKeyValue().toString();

			// The model name feeds both the lock message and the dialog caption.
			DynamicObject dy = QueryServiceHelper.queryOne("bcm_modelperm", "model.name", new QFilter("id", "=", Long.valueOf(billId))
					.toArray());
			String modelName = dy.getString("model.name");

			Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(billId, "bcm_modelperm", OpItemEnum.BTN_EDIT.getName());
			// Another user's edit lock on this permission record blocks the dialog and names that
			// user. The current user's own lock, or no lock, lets it through.
			if (lockInfo != null && !RequestContext.getOrCreate().getUserId().equals(lockInfo.get("userid"))) {
					this.getView().showTipNotification(String.format(
						ResManager.loadKDString("%1$s已被%2$s锁定，如需修改请到系统管理-网络互斥中解锁。", 
						"ModelDistributeEditPlugin_6",FI_BCM_FORMPLUGIN, new Object[] {}), modelName, UserServiceHelper.getUsernameByUserid(lockInfo.get("userid"))));
				return;
			}
			// 以模态方式打开
			Map<String, Object> openParameter = new HashMap<>();
			// Opens the permission record itself in edit status as a modal dialog. The DISTRIBUTE
			// close callback refreshes the list when it closes.
			openParameter.put("formId", "bcm_modelperm");
			openParameter.put("pkId", billId);
			FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
			showParameter.setCustomParam(PARENTFORMID, this.getBizEntityNumber());
			showParameter.setStatus(OperationStatus.EDIT);
			showParameter.setCaption(String.format(
					ResManager.loadKDString("体系管理 - %s", "ModelDistributeListPlugin_6",
						FI_BCM_FORMPLUGIN, new Object[] {}),
						modelName));
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			CloseCallBack closeCallBack = new CloseCallBack(this, DISTRIBUTE);
			showParameter.setCloseCallBack(closeCallBack);
			this.getView().showForm(showParameter);
		} else if ("btn_copy".equals(key)) {
			// Copy, clear and log share showModelOlapView: ADDNEW means copy, null means clear,
			// and VIEW means the log page.
			showModelOlapView(OperationStatus.ADDNEW);
		} else if ("btn_clear".equals(key)) {
			showModelOlapView(null);
		} else if ("btn_log".equals(key)) {
			showModelOlapView(OperationStatus.VIEW);
		} else if ("tblupgrade".equals(key)) {
			BillList billList = (BillList) this.getControl("billlistap");
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			if (selectedRows.isEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择数据。", "ModelDistributeListPlugin_7",
						FI_BCM_FORMPLUGIN, new Object[] {}));
				return;
			}
			// Runs synchronously for every selected row. An exception from any step reaches the
			// caller, so the success notice only appears when all rows finish.
			this.upgradeModel(selectedRows);
			this.getView().showSuccessNotification(ResManager.loadKDString("升级完成。", "ModelDistributeListPlugin_8",
					FI_BCM_FORMPLUGIN, new Object[] {}));

		} else if ("import".equals(key)) {
			// 已存在体系时不允许再导入新体系
			if(BlackListUtils.hasFeatureInCm("CMMultiModel")) {
				QFBuilder qf = new QFBuilder("model.reporttype", "=",
						ApplicationTypeEnum.getEnumByNumber(this.getBizAppId()).getOIndex());
				qf.and("model.shownumber", "!=", "");
				DynamicObject[] model = BusinessDataServiceHelper.load("bcm_modelperm", "id,username,model", qf.toArray(),
						"createtime desc");
				if (model.length > 0) {
					String number = model[0].getString("model.shownumber");
					String name = model[0].getString("username");
					throw new KDBizException(String.format(ResManager.loadKDString(
							"已经存在编码为“%1$s”的体系，其体系管理员为“%2$s”。当前许可不支持创建多体系。", "ModelList_14",FI_BCM_FORMPLUGIN, new Object[] {}),
							number, name));
				}
			}
			FormShowParameter formparam = new FormShowParameter();
			formparam.setFormId("bcm_model_upload");
			formparam.getOpenStyle().setShowType(ShowType.Modal);
			formparam.setStatus(OperationStatus.ADDNEW);
			// The close callback id is the item key "import". closedCallBack announces success
			// only when the upload form returns data.
			CloseCallBack closeCallBack = new CloseCallBack(this, key);
			formparam.setCloseCallBack(closeCallBack);
			this.getView().showForm(formparam);
		} else if ("tbldel".equals(key)) {
			// Deletion itself happens in confirmCallBack under TBLDEL, after the user confirms;
			// this branch only validates and asks.
			Object[] ids = ((IListView) this.getView()).getSelectedRows().getPrimaryKeyValues();
			if (ids.length <= 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的体系。",
						"ModelDistributeListPlugin_10", FI_BCM_FORMPLUGIN, new Object[] {}));
				return;
			} else {
				 getView().showConfirm(ResManager.loadKDString("删除该体系后，将无法恢复，确定删除？(删除失败请检查该体系数据是否被报表模板引用，需先删除引用数据。)",
						"ModelDistributeListPlugin_11", FI_BCM_FORMPLUGIN, new Object[] {}), MessageBoxOptions.OKCancel,
						new ConfirmCallBackListener("tbldel", this));
				// Stores the shown number and name of the first selected model in the page cache,
				// as the map's toString text.
				HashMap<String, String> map = getlogMessageMap();
				getPageCache().put("logMessageMap", map.toString());
			}
		} else if (BTN_PREVIEW.equals(key)) {
			cubePreview();
		} else if ("bar_upgrade".equals(key)) {
			// 升级管理
			IFormView mainPageView = getView().getMainView();
			IFormView parentView = getView().getParentView();
			// Adding the form key to this page's id keeps a single upgrade-management tab per list
			// page. If it is already open it is activated instead of opened again.
			String pageId = getView().getPageId() + "bcm_upgrademanage";
			if (mainPageView.getView(pageId) == null) {
				FormShowParameter form = new FormShowParameter();
				form.setCustomParam(PARENTFORMID, this.getBizEntityNumber());
				form.setFormId("bcm_upgrademanage");
				form.setPageId(pageId);
				form.setStatus(OperationStatus.EDIT);
				form.setCustomParam("KEY_MODEL_ID", modelId);
				// A new upgrade tab is only shown when a parent view exists; otherwise nothing
				// opens.
				if (parentView != null) {
					XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), parentView, form);
					parentView.showForm(form);
					// sendFormAction pushes the queued client actions of the other view, so the
					// new or activated tab actually appears.
					getView().sendFormAction(parentView);
				}
			} else {
				IFormView childFormView = mainPageView.getView(pageId);
				childFormView.activate();
				getView().sendFormAction(childFormView);
			}
		} else if ("modelcpandtran".equals(key)) {
			FormShowParameter form = new FormShowParameter();
			form.setCustomParam(PARENTFORMID, this.getBizEntityNumber());
			form.setFormId("bcm_modelcopyandtransfer");
			BillList billList = (BillList) this.getControl("billlistap");
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			// modelIdParam is only set for exactly one selected row, and its value is that row's
			// primary key, the permission record id.
			if (selectedRows.size() == 1) {
				Long model  = (Long) selectedRows.get(0).getPrimaryKeyValue();
				form.setCustomParam("modelIdParam", model);
			}
			form.setHasRight(true);
			XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), form);
			this.getView().showForm(form);
		} else if (BTN_OLAPIMPORT.equals(key)) {
			// 多维数据导入
			FormShowParameter param = new FormShowParameter();
			param.setCustomParam(PARENTFORMID, this.getBizEntityNumber());
			param.setFormId("bcm_dataimport");
			param.setCaption(ResManager.loadKDString("多维数据导入", "ModelDistributeListPlugin_67", FI_BCM_FORMPLUGIN, new Object[] {}));
			// modelIdCust comes from getSelectRowModelId, so it is 0 when no row is selected.
			param.setCustomParam("modelIdCust", modelId);
			param.setHasRight(true);
			XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), param);
			this.getView().showForm(param);
		} else if (BTN_OLAPEXTRACT.equals(key)) {
			// 多维数据抽取
			FormShowParameter param = new FormShowParameter();
			param.setCustomParam(PARENTFORMID, this.getBizEntityNumber());
			param.setFormId("bcm_ea_datapush_form");
			param.setCustomParam("modelIdCust", modelId);
			param.setHasRight(true);
			XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), param);
			this.getView().showForm(param);
		}else if(BTN_OLAPQUERY.equals(key)){
			//查询多维数据
			FormShowParameter param = new FormShowParameter();
			param.setCustomParam(PARENTFORMID, this.getBizEntityNumber());
			param.setFormId("bcm_query_mainpage");
			param.setCustomParam("hidesql", "true");
			param.setCustomParam("model_id", modelId);
			param.setHasRight(true);
			param.setCaption(ResManager.loadKDString("查询多维数据", "ModelDistributeListPlugin_53", FI_BCM_FORMPLUGIN, new Object[] {}));
			XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), param);
			this.getView().showForm(param);
		} else if (MODEL_REMOVAL.equals(key)) {
			removalModel();
		} else if (PRE_DEL_MODEL.equals(key)) {
			showPreDelModel();
		} else if ("refresh".equals(key) && this.isAdminPage()) {
			if(!MemberPermHelper.isManager(getApplicationType())){
				this.getView().setVisible(Boolean.FALSE, "filtercontainerap", "toolbarap", "gridview");
				this.getView().showErrorNotification(ResManager.loadKDString("该用户非应用管理员，无权限操作。", "ModelDistributeListPlugin_60",
						FI_BCM_FORMPLUGIN, new Object[] {}));
				return;
			}
		}else if(BTN_OLAP_OPELOG.equals(key)){
			showOlapDataOpeLogView();
		}
	}


	/**
	 * 查看体系的多维数据操作日志
	 */
	private void showOlapDataOpeLogView() {
		BillList billList = (BillList) getControl(BILLLISTTAP);
		ListSelectedRowCollection setectModels = billList.getSelectedRows();
		// Exactly one row is required. The permission id is then turned into a model id for the
		// log list's model parameter.
		if (setectModels.size() != 1) {
			this.getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作。", "ModelDistributeListPlugin_36",
					FI_BCM_FORMPLUGIN, new Object[] {}));
			return;
		}

		FormShowParameter formShowParameter = new FormShowParameter();
		Object permId = setectModels.get(0).getPrimaryKeyValue();
		DynamicObject modelPermDy = QueryServiceHelper.queryOne("bcm_modelperm", "model.id",
				new QFilter("id", "=", permId).toArray());
		formShowParameter.setFormId("bcm_olapdata_list");
		XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), formShowParameter);
		formShowParameter.setCaption(ResManager.loadKDString("数据操作日志", "ModelDistributeListPlugin_61",FI_BCM_FORMPLUGIN, new Object[] {}));
		formShowParameter.setCustomParam("model", modelPermDy.get("model.id"));
		this.getView().showForm(formShowParameter);
	}


	/**
	 * 获取选择行对应的模型Id
	 * @return
	 */
	private long getSelectRowModelId(){
		BillList billList = (BillList) this.getControl(BILLLISTTAP);
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		// An empty selection yields 0L, which callers pass on as the model parameter.
		if(selectedRows.isEmpty()){
			return 0L;
		}
		ListSelectedRow listSelectedRow = selectedRows.get(0);
		Long modelpermId = (Long) listSelectedRow.getPrimaryKeyValue();
		// Loads only the model field of the first selected permission record and returns its model
		// id.
		DynamicObject model = BusinessDataServiceHelper.loadSingle(modelpermId, "bcm_modelperm","model");
		return model.getLong("model.id");
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		String callBackId = evt.getCallBackId();
		switch (callBackId) {
		case TBLDEL:
			if (MessageBoxResult.Yes.equals(evt.getResult())) {
				// The selection is read again when the answer arrives, so it is the selection at
				// that moment that gets deleted.
				Object[] ids = ((IListView) this.getView()).getSelectedRows().getPrimaryKeyValues();
				DynamicObjectCollection modelDy = QueryServiceHelper.query("bcm_modelperm", "model.id,model.name",
						new QFilter("id", "in", ids)
						.toArray());
				Set<Long> idSet = new HashSet<>(16);
				for (DynamicObject dy : modelDy) {
					// Turns permission record ids into model ids; two records of one model
					// collapse into one entry.
					idSet.add(dy.getLong("model.id"));
				}
				
				// This runs before modeldel, so upgrade entries and statuses are cleared even when
				// the delete operation later reports an error.
				clearUpdateLog(idSet);//先删除升级日志，后面再操作删除
				
				QFilter filter = new QFilter("id", QCP.in, idSet);
				DynamicObject[] models = BusinessDataServiceHelper.load("bcm_model", "id,shownumber",
						new QFilter[] { filter });
				// idSet is reused to hold only the ids that actually load from bcm_model, and
				// those are what modeldel receives.
				idSet.clear();
				//idSet是模型的ID
				for (DynamicObject dy : models) {
					idSet.add(dy.getLong("id"));
				}
				
				// Only the first model's shown number is traced, even when several are deleted.
				log.info(String.format("begin delete model[%s],user[%s],queryString[%s].",
							models[0].getString("shownumber"), RequestContext.get().getUserName(), RequestContext.get().getQueryString()));
				
				OperateOption op = OperateOption.create();
				String appId = this.getView().getFormShowParameter().getAppId();
				// The current application id goes to the modeldel operation as the variable
				// appnumber.
				op.setVariableValue("appnumber", appId);
				OperationResult executeOperate = OperationServiceHelper.executeOperate("modeldel", "bcm_model", idSet.toArray(),
						op);
				// Any non-empty operation message counts as failure. The first error or validation
				// info is shown if there is one, otherwise the raw message; the list keeps its
				// selection and is not refreshed.
				if (executeOperate.getMessage() != null && !executeOperate.getMessage().isEmpty()) {
					List<IOperateInfo> error = executeOperate.getAllErrorOrValidateInfo();
					String errorMeg = error.isEmpty() ? executeOperate.getMessage() : error.get(0).getMessage();
					this.getView().showTipNotification(errorMeg);
					return;
				}
				log.info("model delete success.");
				this.getView().showSuccessNotification(
						ResManager.loadResFormat("删除成功。", "ModelDistributeListPlugin_57", FI_BCM_FORMPLUGIN, new Object[] {}));
				// On success the selection is cleared before refreshing, so no deleted row remains
				// selected.
				IListView listView = (IListView) getView();
				listView.clearSelection();
				listView.refresh();
			}
			break;
		// Export builds one JSON file per selected model and queues one download action for each.
		// For example, three selected rows of three models give three downloads named by their
		// shown numbers.
		case "export":
			if (MessageBoxResult.Yes.equals(evt.getResult())) {
				getView().showLoading(new LocaleString(
						ResManager.loadKDString("正在导出体系，请稍后。", "ModelDistributeListPlugin_29", FI_BCM_FORMPLUGIN, new Object[] {})));
				Object[] ids = ((IListView) this.getView()).getSelectedRows().getPrimaryKeyValues();
				DynamicObjectCollection modelDy = QueryServiceHelper.query("bcm_modelperm", "model.id,model.name",
						new QFilter("id", QCP.in, ids).toArray());
				Set<Long> idSet = new HashSet<>();
				for (DynamicObject dy : modelDy) {
					idSet.add(dy.getLong("model.id"));
				}
				QFilter filter = new QFilter("id", QCP.in, idSet);
				DynamicObject[] models = BusinessDataServiceHelper.load("bcm_model", "id,shownumber",
						new QFilter[] { filter });

				for (DynamicObject model : models) {
					String modelid = model.getString("id");
					String shownumber = model.getString("shownumber");
					JSONObject json = ExportJsonServiceHelper.getModel("bcm_model", modelid);
					String url = ExportJsonServiceHelper.downloadJsonFile(json.toJSONString(), shownumber);
					this.getView().getService(IClientViewProxy.class).addAction(DOWNLOAD, url);
				}
				
				//用于操作日志
				getView().hideLoading();
				HashMap<String, String> map = null;
				try{
					// getlogMessageMap covers only the first selected row, so a multi-model export
					// writes one log entry. Exceptions while logging are recorded and do not undo
					// the export.
					map = getlogMessageMap();
					Iterator<Entry<String, String>> iterator = map.entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry<String, String> next = iterator.next();
						String number = next.getKey();
						String name = next.getValue();
						writeMultiLangLog(new OpNameMultiLangEnumBridge("导出", "ModelDistributeListPlugin_30", "fi-bcm-formplugin", "export"), 
								new OPDescMultiLangEnumBridge("“%1$s（%2$s）”导出成功。", "ModelDistributeListPlugin_31", "fi-bcm-formplugin", 
										OPDescMultiLangEnumBridge.genBridgeArgs(number,name)));
					}
			} catch (Exception e) {
				log.error(e);
			}
			}
			break;
		// Removal is a soft delete of the first selected model only. Enable becomes "0" and status
		// becomes REMOVAL, which the list filter then hides.
		case "modelremoval":
			if (MessageBoxResult.Yes.equals(evt.getResult())) {
				BillList billList = (BillList) this.getControl(BILLLISTTAP);
				ListSelectedRowCollection selectModels = billList.getSelectedRows();
				if (selectModels.isEmpty()) {
					this.getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作。", "ModelDistributeListPlugin_36",
							FI_BCM_FORMPLUGIN, new Object[] {}));
					return;
				}
				Long modelPermId = (Long) selectModels.get(0).getPrimaryKeyValue();
				QFilter qf = new QFilter("id", QCP.equals, modelPermId);
				DynamicObject modelPerm = QueryServiceHelper.queryOne("bcm_modelperm", "model.id", qf.toArray());

				DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(modelPerm.getLong("model.id"), "bcm_model");
				// The permission record can point at a model that no longer loads; the user is
				// then asked to choose again.
				if (dynamicObject == null) {
					this.getView().showTipNotification(ResManager.loadKDString("所选体系不存在，请重新选择。", "ModelDistributeListPlugin_58", FI_BCM_FORMPLUGIN, new Object[] {}));
					return;
				}
				dynamicObject.set("enable", "0");
				dynamicObject.set("status", ModelStatusEnum.REMOVAL.getValue());
				dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
				// The same Date instance is used for modifytime and removaltime, so both hold the
				// same instant.
				Date date = new Date();
				dynamicObject.set("modifytime", date);
				dynamicObject.set("removaltime", date);

				SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
				// After saving, the model is synchronised through ModelSyncHelper by its primary
				// key.
				ModelSyncHelper.updateEpbsModel(Lists.newArrayList((Long) dynamicObject.getPkValue()));
				this.getView().showSuccessNotification(ResManager.loadKDString("移除成功。", "ModelDistributeListPlugin_59", FI_BCM_FORMPLUGIN, new Object[] {}));
				billList.clearSelection();
				billList.refresh();
				// The log names the removed model by its shown number.
				writeMultiLangLog(new OpNameMultiLangEnumBridge("体系移除", "ModelDistributeListPlugin_62", "fi-bcm-formplugin", "model remove"), 
						new OPDescMultiLangEnumBridge("%s体系移除成功", "ModelDistributeListPlugin_63", "fi-bcm-formplugin", 
								OPDescMultiLangEnumBridge.genBridgeArgs(dynamicObject.getString("shownumber"))));

			}
			break;
		default:
			break;
		}
	}

	
	/**
	 * 清除所选体系的升级日志和升级状态
	 * @param modelIdSet
	 */
	private void clearUpdateLog(Set<Long> modelIdSet) {
		// An empty set returns at once, so no filter with an empty in-list is built.
		if(modelIdSet.isEmpty()) {
			return;
		}
		QFilter modelQFilter = new QFilter("entryentity.model.id", QCP.in, modelIdSet);
		// Loads one upgrade-content record that has an entry for any of the given models, with
		// only the entry model and status fields.
		DynamicObject upgradeContent = BusinessDataServiceHelper.loadSingle("bcm_upgradecontent", "entryentity.model, entryentity.status", new QFilter[] {modelQFilter});
		if(upgradeContent != null) {
			DynamicObjectCollection entries = upgradeContent.getDynamicObjectCollection("entryentity");
			// Drops only the entries of these models; entries of other models in the same record
			// are kept and saved back.
			entries.removeIf(entry -> modelIdSet.contains(entry.getLong("model.id")));
			SaveServiceHelper.save(new DynamicObject[] {upgradeContent});
		}
		
		QFilter modelQFilterForStatus = new QFilter("model.id", QCP.in, modelIdSet);
		// Upgrade status rows of these models are deleted whether or not an upgrade-content record
		// was found.
		DeleteServiceHelper.delete("bcm_upgradestatus", new QFilter[] {modelQFilterForStatus});
	}

	/**
	 * For each selected permission row the model id is looked up, then five upgrade steps run in a
	 * fixed order. Each step saves on its own, so rows finished before an exception stay upgraded.
	 */
	private void upgradeModel(ListSelectedRowCollection selectedRows) {
		for (ListSelectedRow row : selectedRows) {
			Long billId = (Long) row.getPrimaryKeyValue();
			DynamicObject dy = QueryServiceHelper.queryOne("bcm_modelperm", "model.id",
					new QFilter("id", "=", billId)
					.toArray());
			Long modelId = dy.getLong("model.id");
			// The MyCompany dimension is only built when the model does not have one, so repeating
			// the upgrade does not duplicate it.
			if (!DimensionServiceHelper.existsMyCompanyDim(modelId)) {
				this.upgradeMC(modelId);
			}

			this.upgradeChangeTypeProperty(modelId);
			this.upgradeAccountProperty(modelId);
			this.upgradeAtCwp(modelId);
			UpgradeServiceHelper.upgradeOrgScheme(modelId, this.getView(), null);
		}
	}

	private void upgradeMC(Long modelId) {

		SysDimensionEnum myCompanyEnum = SysDimensionEnum.MyCompany;
		String number = myCompanyEnum.getNumber();
		// The model number is read from cache for the OLAP calls further down, which address the
		// cube by model number.
		String modelNum = BusinessDataServiceHelper.loadSingleFromCache(modelId, "bcm_model", "number").getString("number");

		// 维度
		DynamicObject dimension = ORM.create().newDynamicObject("bcm_dimension");
		DimensionServiceHelper.initDimensionDyObjectWithOrg(dimension);
		dimension.set("number", myCompanyEnum.getNumber());
		dimension.set("shortnumber", myCompanyEnum.getShortnumber());
		dimension.set("name", ResManager.loadKDString("我方组织", "ModelDistributeListPlugin_32", "fi-bcm-formplugin", new Object[] {}));
		dimension.set("storagetype", StorageTypeEnum.UNSHARE.index);
		dimension.set("isuseddataperm", "1");
		dimension.set("issysdimension", "1");
		// 获取维度的最大序号
		DynamicObjectCollection mcChildren = QueryServiceHelper.query("bcm_dimension", "dseq", new QFBuilder("model", "=", modelId).toArray(),
				"dseq desc", 1);
		// For example, a highest dseq of 12 gives the new dimension 13. realignDimSeq later
		// overwrites this inside the transaction.
		dimension.set("dseq", mcChildren.get(0).getInt("dseq") + 1);
		dimension.set("model", modelId);
		dimension.set("membermodel", myCompanyEnum.getMemberTreemodel());
		dimension.set("membertable", myCompanyEnum.getMemberTreetable());
		dimension.set("memberform", myCompanyEnum.getMemberTreefrom());
		// The dimension id is assigned before the transaction below opens. Every member row built next
		// needs the id it receives here.
		dimension.set("id", GlobalIdUtil.genGlobalLongId());
		long dimensionId = dimension.getLong("id");
		List<DynamicObject> memberList = new ArrayList<>();
		List<DynamicObject> memberTreeList = new ArrayList<>();
		// 我方组织 根节点
		this.createMCMember(memberList, memberTreeList, modelId, dimensionId, 0l, number, ResManager.loadKDString("我方组织", "ModelDistributeListPlugin_32", "fi-bcm-formplugin", new Object[] {}), "", 1,
				1);
		// The root's tree id becomes the parent of MCNone and of every organization member added
		// next.
		long parentId = memberTreeList.get(0).getLong("id");
		int dseq = 1;
		this.createMCMember(memberList, memberTreeList, modelId, dimensionId, parentId, "MCNone", ResManager.loadKDString("不区分我方组织", "ModelDistributeListPlugin_33", "fi-bcm-formplugin", new Object[] {}), "", 1,
				dseq);
		// 查询组织成员（不含根节点、汇率组织和共享成员）
		DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_entitymembertree", "number, name, description",
				new QFBuilder("model", "=", modelId)
						.add("number", "!=", "Entity")
						.add("isexchangerate", "=", false)
						.add("storagetype", "!=", StorageTypeEnum.SHARE.index)
						.toArray());
		for (DynamicObject org : orgs) {
			// Pre-increment numbers organizations after MCNone. For example, three organizations
			// get dseq 2, 3 and 4, each as a non-system leaf.
			this.createMCMember(memberList, memberTreeList, modelId, dimensionId, parentId, org.getString("number"), org.getString("name"), org.getString("description"), 0, ++dseq);
		}

		// Index 1 is MCNone because it was the second tree row added. afterCreateDim and the
		// report-adjust defaults receive it as the none member.
		long noneId = memberTreeList.get(1).getLong("id");
		// TX.required covers all database saves and follow-up calls. Any exception marks rollback
		// and is rethrown as KDBizException with the original's toString text.
		try (TXHandle tx = TX.required()) {
			try {
				SaveServiceHelper.save(new DynamicObject[] { dimension });
				SaveServiceHelper.save(memberList.toArray(new DynamicObject[0]));
				SaveServiceHelper.save(memberTreeList.toArray(new DynamicObject[0]));
				DimensionServiceHelper.afterCreateDim(modelId, dimensionId, noneId, true);
				DimensionServiceHelper.saveDefaultData4RptAdjust(modelId, dimensionId, noneId, "mycompany");

				// 新建维度后增加我方组织校验公式
				DimensionServiceHelper.addChkFormula(modelId, myCompanyEnum.getShortnumber(), "MCNone");
				
				// Realigning after the new dimension is saved gives it its system order along with
				// all other dimensions of the model.
				realignDimSeq(modelId);

				// Creates the dimension scheme and root member in the cube, then one member per
				// organization under "MyCompany".
				OlapServiceHelper.createDimensionSchemes(modelNum, number, myCompanyEnum.getShortnumber());
				OlapServiceHelper.createMember(modelNum, number, number);
				for (DynamicObject org : orgs) {
					OlapServiceHelper.createMember(modelNum, "MyCompany", org.getString("number"), 1, "MyCompany");
				}
			} catch (Exception e) {
				tx.markRollback();
				throw new KDBizException(e.toString());
			}
		}

	}

	/**
	 * 重新校准体系下维度的dseq
	 * 
	 * @param modelId
	 */
	private void realignDimSeq(long modelId) {
		// 无映射字段的按系统预设顺序，其余按映射字段编号排在20之后
		DynamicObject[] dimensions = BusinessDataServiceHelper.load("bcm_dimension", "number, dseq, fieldmapped",
				new QFBuilder("model", "=", modelId).toArray());

		for (DynamicObject dim : dimensions) {
			if (StringUtils.isEmpty(dim.getString("fieldmapped"))) {
				// A dimension without fieldmapped takes its preset order from SysDimensionEnum.
				// Its number must match a system dimension there for getDesq to be reachable.
				dim.set("dseq", SysDimensionEnum.getEnumByNumber(dim.getString("number")).getDesq());
			} else {
				// Mapped dimensions are placed after 20 by the number that follows the first three
				// characters of fieldmapped. For example, a fieldmapped whose remainder is "3"
				// gives dseq 23.
				dim.set("dseq", 20 + Integer.parseInt(dim.getString("fieldmapped").substring(3)));
			}
		}

		SaveServiceHelper.save(dimensions);

	}

	/**
	 * Builds one member row and one tree row, each with a fresh global id, and appends them to the
	 * caller's lists in step. Callers rely on that order to find rows by index.
	 */
	private void createMCMember(List<DynamicObject> memberList, List<DynamicObject> memberTreeList, long modelId, long dimensionId, long parentId, String number, String name, String description,
			int issysmember, int dseq) {
		// 成员
		DynamicObject member = ORM.create().newDynamicObject("bcm_mycompanymember");
		DimensionServiceHelper.initDimensionDyObjectWithOrg(member);
		member.set("id", GlobalIdUtil.genGlobalLongId());
		member.set("number", number);
		member.set("name", name);
		member.set("model", modelId);
		member.set("dimension", dimensionId);
		memberList.add(member);
		// 树结构
		DynamicObject memberTree = ORM.create().newDynamicObject("bcm_mycompanymembertree");
		DimensionServiceHelper.initDimensionDyObject(memberTree);
		memberTree.set("id", GlobalIdUtil.genGlobalLongId());
		// The tree row holds the member object itself, not an id, so both can be saved in separate
		// batches and stay linked.
		memberTree.set("member", member);
		memberTree.set("number", number);
		// Non-root members get a two-level path. For example, MCNone becomes "MyCompany!MCNone",
		// level 2, a leaf with ADD aggregation.
		memberTree.set("longnumber", parentId == 0l ? "MyCompany" : "MyCompany!" + number);
		memberTree.set("name", name);
		memberTree.set("storagetype", StorageTypeEnum.UNSHARE.index);
		memberTree.set("aggoprt", parentId == 0l ? "" : AggOprtEnum.ADD.sign);
		memberTree.set("description", description);
		memberTree.set("model", modelId);
		memberTree.set("dimension", dimensionId);
		memberTree.set("issysmember", issysmember);
		memberTree.set("isleaf", parentId != 0l);
		memberTree.set("level", parentId == 0l ? 1 : 2);
		memberTree.set("parent", parentId);
		memberTree.set("dseq", dseq);
		memberTreeList.add(memberTree);
	}

	/**
	 * Same paired member and tree pattern for audit-trail members. The row is always a system
	 * member and a leaf, with the caller's aggregation sign, level and dseq.
	 */
	private void createATMember(List<DynamicObject> memberList, List<DynamicObject> memberTreeList, long modelId, long dimensionId, long parentId, String number, String name, String aggoprt,
			String description, int dseq, int level) {
		// 成员
		DynamicObject member = ORM.create().newDynamicObject("bcm_audittrialmember");
		DimensionServiceHelper.initDimensionDyObjectWithOrg(member);
		member.set("id", GlobalIdUtil.genGlobalLongId());
		member.set("number", number);
		member.set("name", name);
		member.set("model", modelId);
		member.set("dimension", dimensionId);
		memberList.add(member);
		// 树结构
		DynamicObject memberTree = ORM.create().newDynamicObject("bcm_audittrialmembertree");
		DimensionServiceHelper.initDimensionDyObject(memberTree);
		memberTree.set("id", GlobalIdUtil.genGlobalLongId());
		memberTree.set("member", member);
		memberTree.set("number", number);
		// longnumber is set only when the model has an AuditTrail dimension, and then it is
		// AuditTrail!ATTotal!ADJE!<number>.
		if(isExistAuditTrailDimension(modelId)){
			memberTree.set("longnumber","AuditTrail!ATTotal!ADJE!" + number);
		}
		memberTree.set("name", name);
		memberTree.set("storagetype", StorageTypeEnum.UNSHARE.index);
		memberTree.set("aggoprt", aggoprt);
		memberTree.set("description", description);
		memberTree.set("model", modelId);
		memberTree.set("dimension", dimensionId);
		memberTree.set("issysmember", 1);
		memberTree.set("isleaf", 1);
		memberTree.set("level", level);
		memberTree.set("parent", parentId);
		memberTree.set("dseq", dseq);
		memberTreeList.add(memberTree);
	}

	private void upgradeChangeTypeProperty(Long modelId) {
		// Only models with a change-type dimension are touched. The model number is looked up from
		// the id to make that check.
		if (MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(modelId))) {
			QFBuilder qf = new QFBuilder();
			qf.add("model", "=", modelId);
			// Only these seven member numbers are updated; any of them missing from the model is
			// simply skipped.
			qf.add("number", "in", new String[] { "BBOY", "BBOY01", "BBOY02", "BBOY03", "BBOY04", "BFLY", "BOP" });
			DynamicObject[] dos = BusinessDataServiceHelper.load("bcm_changetypemembertree", "ismerge, datafrom", qf.toArray());
			// 更新属性为不合并，数据来源为无
			for (int i = 0; i < dos.length; i++) {
				dos[i].set("ismerge", false);
				dos[i].set("datafrom", DataFromEnum.NULL.getValue());
			}
			// Saving an empty array is reached when none of the numbers exist.
			SaveServiceHelper.save(dos);
		}
	}

	/**
	 * Opens a modal for one selected model, picking form and caption by status. VIEW opens the
	 * operation log page, ADDNEW opens data copy on bcm_model_olap, and null opens data clear on
	 * the same form.
	 */
	private void showModelOlapView(OperationStatus operationStatus) {
		BillList billList = (BillList) getControl(BILLLISTTAP);
		ListSelectedRowCollection setectModels = billList.getSelectedRows();
		if (setectModels.size() != 1) {
			this.getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作。", "ModelDistributeListPlugin_36",
					FI_BCM_FORMPLUGIN, new Object[] {}));
			return;
		}
		FormShowParameter formShowParameter = new FormShowParameter();
		String formid = "bcm_model_olap";
		ShowType showType = ShowType.Modal;
		formShowParameter.getOpenStyle().setShowType(showType);
		String caption = ResManager.loadKDString("多维数据清除", "ModelDistributeListPlugin_37", FI_BCM_FORMPLUGIN, new Object[] {});
		// 查看日志
		if (OperationStatus.VIEW == operationStatus) {
			formid = "bcm_modelolap_recordpage";
			caption = ResManager.loadKDString("多维数据操作日志", "ModelDistributeListPlugin_38", FI_BCM_FORMPLUGIN, new Object[] {});
			// Only the log page gets a fixed page id, made from the form id, user id and
			// permission id. The check below uses it to find an already open log page for the same
			// user and record and activate it.
			formShowParameter.setPageId(formid+RequestContext.get().getUserId()+setectModels.getPrimaryKeyValues()[0]);
		}else if(OperationStatus.ADDNEW == operationStatus){
			caption = ResManager.loadKDString("多维数据复制", "ModelDistributeListPlugin_39", FI_BCM_FORMPLUGIN, new Object[] {});
		}
		IFormView mainView = getView().getMainView();
		if (mainView != null && mainView.getView(formShowParameter.getPageId()) != null) {
			IFormView childFormView = mainView.getView(formShowParameter.getPageId());
			childFormView.activate();
			getView().sendFormAction(childFormView);
			return;
		}
		IFormView parentView = this.getView().getParentView();
		Object permId = setectModels.get(0).getPrimaryKeyValue();
		// The model name goes into the caption and the model id into the custom parameter.
		DynamicObject modelDy = QueryServiceHelper.queryOne("bcm_modelperm", "model.id,model.name",
				new QFilter("id", "=", permId)
				.toArray());

		formShowParameter.setFormId(formid);
		formShowParameter.setCaption(caption + "-" + modelDy.getString("model.name"));
		formShowParameter.setCustomParam("isShowLog", Boolean.TRUE);
		formShowParameter.setCustomParam("model", modelDy.get("model.id"));
		// The target form receives true only for copy; clear and log both receive false.
		formShowParameter.setCustomParam("operationStatus", OperationStatus.ADDNEW==operationStatus);
		// With a parent view the form is shown through it and the parent's actions are pushed to
		// the client; otherwise this view shows it. Only the log page is switched to a new main
		// tab.
		if (parentView != null) {
			// 查看日志时以新页签打开
			if (OperationStatus.VIEW == operationStatus) {
				XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), parentView, formShowParameter);
			}
			parentView.showForm(formShowParameter);
			getView().sendFormAction(parentView);
		} else {
			// 查看日志时以新页签打开
			if (OperationStatus.VIEW == operationStatus) {
				XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), formShowParameter);
			}
			getView().showForm(formShowParameter);
		}
		
		//用于操作日志
		if(OperationStatus.VIEW == operationStatus) {
			try{
				HashMap<String, String> map = getlogMessageMap();
				Iterator<Entry<String, String>> iterator = map.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, String> next = iterator.next();
					String number = next.getKey();
					String name = next.getValue();
					writeMultiLangLog(new OpNameMultiLangEnumBridge("操作日志查看", "ModelDistributeListPlugin_40", "fi-bcm-formplugin", "export"), 
							new OPDescMultiLangEnumBridge("“%1$s（%2$s）”操作日志查看成功。", "ModelDistributeListPlugin_41", "fi-bcm-formplugin", 
									OPDescMultiLangEnumBridge.genBridgeArgs(number,name)));
				}
		} catch (Exception e) {
			log.error(e);
		}
		}
	}
	private void upgradeAccountProperty(Long modelid) {
		QFilter qfilter = new QFilter("model", "=", modelid);
		// Every account except the exchange-rate type is marked as taking part in merging,
		// whatever its earlier value.
		qfilter.and("accounttype", "!=", AccountTypeEnum.EXCHANGERATE.index);
		DynamicObject[] accounts = BusinessDataServiceHelper.load("bcm_accountmembertree",
				"isparticipmerge",
				new QFilter[] { qfilter });
		for (int i = 0; i < accounts.length; i++) {
			accounts[i].set("isparticipmerge", true);
		}
		SaveServiceHelper.save(accounts);
	}
	
	private void upgradeAtCwp(Long modelid) {
		QFilter qfilter = new QFilter("model", "=", modelid);
		qfilter.and(new QFilter("dimension.number", "=", DimTypesEnum.AUDITTRIAL.getNumber()));
		qfilter.and(new QFilter("number", "=", "AutoCWP"));
		// Does nothing when the model's audit-trail dimension already has an AutoCWP member, so
		// the step can be repeated.
		DynamicObject obj = QueryServiceHelper.queryOne("bcm_audittrialmembertree", "id", new QFilter[] {qfilter});
		if(obj==null){
			qfilter = new QFilter("model", "=", modelid);
			qfilter.and(new QFilter("dimension.number", "=", DimTypesEnum.AUDITTRIAL.getNumber()));
			qfilter.and(new QFilter("number", "=", "ADJE"));
			// ADJE must exist under the audit-trail dimension, since its id and dimension id are
			// read without a null check.
			DynamicObject parent = QueryServiceHelper.queryOne("bcm_audittrialmembertree", "id, dimension.id, number, longnumber, dseq", new QFilter[] {qfilter});
			String modelNum = BusinessDataServiceHelper.loadSingleFromCache(modelid, "bcm_model", "number").getString("number");
			List<DynamicObject> memberList = new ArrayList<>();
			List<DynamicObject> memberTreeList = new ArrayList<>();
			// AutoCWP is placed under ADJE in the tree, with dseq 6 and level 4, and in the cube.
			this.createATMember(memberList, memberTreeList, modelid, parent.getLong("dimension.id"),
					parent.getLong("id"), "AutoCWP", ResManager.loadKDString("自动底稿式", "ModelDistributeListPlugin_42", FI_BCM_FORMPLUGIN, new Object[] {}),
					AggOprtEnum.ADD.sign, "", 6, 4);
			// The member rows, tree rows and cube member are written in one transaction; any
			// failure marks rollback and is rethrown as KDBizException.
			try (TXHandle tx = TX.required()) {
				try{
					SaveServiceHelper.save(memberList.toArray(new DynamicObject[0]));
					SaveServiceHelper.save(memberTreeList.toArray(new DynamicObject[0]));
					// Adds AutoCWP to the cube under ADJE in the AuditTrail dimension.
					OlapServiceHelper.createMember(modelNum, "AuditTrail", "AutoCWP", 1, "ADJE");
				} catch (Exception e) {
					tx.markRollback();
					throw new KDBizException(e.toString());
				}
			}
		
		}
	}

	@Override
	public void listRowDoubleClick(ListRowClickEvent evt) {
		// Cancelling the double-click stops rows from opening directly; editing goes through the
		// distribute button or the number hyperlinks.
		evt.setCancel(true);

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);

		String actionId = e.getActionId();
		IListView listView = (IListView) this.getView();
		// Dispatches on the close-callback id given when each dialog was opened.
		switch (actionId) {
			case DISTRIBUTE:
				listView.clearSelection();
				listView.refresh();
				break;
			case "import":
				// Import counts as successful only when the upload form returns non-empty data.
				// Only then are the notice, the log and the refresh done.
				if (!ObjectUtils.isEmpty(e.getReturnData())) {
					getView().showSuccessNotification(ResManager.loadKDString("导入成功。", "ModelDistributeListPlugin_47", FI_BCM_FORMPLUGIN, new Object[] {}));
					try{
						HashMap<String, String> mp=getlogMessageMap();
						Iterator<Entry<String, String>> iterator = mp.entrySet().iterator();
						while (iterator.hasNext()) {
							Map.Entry<String, String> next = iterator.next();
							writeMultiLangLog(new OpNameMultiLangEnumBridge("导入", "ModelDistributeListPlugin_48", "fi-bcm-formplugin", "import"), 
									new OPDescMultiLangEnumBridge("“%1$s（%2$s）”，导入成功。", "ModelDistributeListPlugin_55", "fi-bcm-formplugin", 
											OPDescMultiLangEnumBridge.genBridgeArgs(next.getKey(),next.getValue())));
						}
				} catch (Exception event) {
					log.error(event);
				}
					listView.clearSelection();
					listView.refresh();
				}
				break;
			case "edit":
				listView.refresh();
				break;
			case "upgradeorgschemecallback":
				if (e.getReturnData() != null) {
					UpgradeServiceHelper.showUpgradeInfo(e.getReturnData().toString(), this.getView());
				}
				break;
				// Closing the removal list, and any removal-callback dialog, refreshes the grid so
				// changes made there show.
				case MODEL_REMOVAL:
					BillList billlistap = (BillList) this.getView().getControl("billlistap");
					billlistap.refresh();
					break;
				case "vc_status":
					// A "rebuild" return asks for a further Yes/No confirmation under the callback
					// id "rebuild".
					if(e.getReturnData() != null && "rebuild".equals(e.getReturnData().toString())){
						this.getView().showConfirm(ResManager.loadKDString("确定是否重建向量化模型，该过程会消耗大量时间，是否继续？", "ModelDistributeListPlugin_70", FI_BCM_FORMPLUGIN, new Object[] {}),
								MessageBoxOptions.YesNo, new ConfirmCallBackListener("rebuild", this));
					}
					break;
		}
	}

	/**
	 * Maps the first selected model's shown number to its name. It returns an empty map when
	 * nothing is selected, so callers log at most one entry and none for an empty selection.
	 */
	private HashMap<String, String> getlogMessageMap() {

		BillList billlistap = (BillList) this.getView().getControl("billlistap");
		ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
		HashMap<String, String> map = new HashMap<>();
		if (!selectedRows.isEmpty()) {
			Long modelpermId = (Long) selectedRows.get(0).getPrimaryKeyValue();
			// Loads the whole permission record to read the two model fields through its model
			// reference.
			DynamicObject modelperm = BusinessDataServiceHelper.loadSingle(modelpermId, "bcm_modelperm");
			map.put(modelperm.getString("model.shownumber"), modelperm.getString("model.name"));
		}
		return map;
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// 两个超链接打开同一个界面
		if ("model_shownumber".equals(args.getFieldName()) || "model_number".equals(args.getFieldName())) {
			// Both the shown-number and the number hyperlinks cancel the default behaviour and
			// open the same model editor.
			args.setCancel(true);
			BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
			Object focusRowPkId = list.getFocusRowPkId();
			DynamicObject modelDy = QueryServiceHelper.queryOne("bcm_modelperm", "model.id,model.name", new QFilter("id", "=", focusRowPkId)
					.toArray());
			DynamicObject model = BusinessDataServiceHelper.loadSingle(modelDy.get("model.id"), "bcm_model");
			BaseShowParameter param = new BaseShowParameter();
			param.setFormId("bcm_model");
			// pid carries the permission record id, while pkId is the model's own id loaded from
			// bcm_model.
			param.setCustomParam("pid", focusRowPkId);
			param.setPkId(model.getLong("id"));
			param.getOpenStyle().setShowType(ShowType.Modal);
			param.getOpenStyle().setTargetKey("_submaintab_");
			param.setStatus(OperationStatus.EDIT);
			// The "edit" callback refreshes the list when the model editor closes.
			param.setCloseCallBack(new CloseCallBack(this, "edit"));
			this.getView().showForm(param);
		}

	}

	/**
	 * 体系预览
	 */
	private void cubePreview() {
		BillList billList = (BillList) getControl(BILLLISTTAP);
		ListSelectedRowCollection selectModels = billList.getSelectedRows();
		// Needs at least one selected row; only the first is previewed.
		if (!selectModels.isEmpty()) {
			FormShowParameter param = new FormShowParameter();
			// The new-tab style is applied before the form id is chosen; the form id changes below
			// without affecting it.
			XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), param);
			String appNum=ModelUtil.queryApp(this.getView()).getAppnum();
			param.setFormId("bcm_modelview");
			// EB and BGMD applications use eb_modelview; all others use bcm_modelview.
			if (appNum.equals(ApplicationTypeEnum.EB.appnum) || appNum.equals(ApplicationTypeEnum.BGMD.appnum)) {
				param.setFormId("eb_modelview");
			}
			param.setStatus(OperationStatus.VIEW);
			Object permId = selectModels.get(0).getPrimaryKeyValue();
			DynamicObject modelDy = QueryServiceHelper.queryOne("bcm_modelperm", "model.id,model.name",
					new QFilter("id", "=", permId)
					.toArray());
			param.setCustomParam("KEY_MODEL_ID", modelDy.getLong("model.id"));
			getView().showForm(param);
			HashMap<String, String> map = null;
			try{
				map = getlogMessageMap();
				Iterator<Entry<String, String>> iterator = map.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, String> next = iterator.next();
					String number = next.getKey();
					String name = next.getValue();
					writeMultiLangLog(new OpNameMultiLangEnumBridge("体系概览", "ModelDistributeListPlugin_49", "fi-bcm-formplugin", "model view"), 
							new OPDescMultiLangEnumBridge("“%1$s（%2$s）”体系概览成功。", "ModelDistributeListPlugin_50", "fi-bcm-formplugin", 
									OPDescMultiLangEnumBridge.genBridgeArgs(number,name)));
				}
		} catch (Exception e) {
			log.error(e);
		}
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作。", "ModelDistributeListPlugin_36",
					FI_BCM_FORMPLUGIN, new Object[] {}));
		}
	}

	@Override
	public String getBizEntityNumber() {
		String name = getModel().getDataEntityType().getName();
		// When the list runs on the generic bos_list form, the bill form id from the list show
		// parameter is used as the business entity. Filters, parent-form parameters and logs all
		// use this value.
		if ("bos_list".equals(name)) {
			return ((ListShowParameter) getView().getFormShowParameter()).getBillFormId();
		}
		return name;
	}

	@Override
	public String getBizAppId() {
		return getView().getFormShowParameter().getAppId();
	}

	@Override
	@Deprecated
	public void writeLog(String opName, String opDescriotion) {
		ILogService logService = ServiceFactory.getService(ILogService.class);
		// Builds the log entry through OperationLogUtil with getModelId() and the business entity
		// number, then adds it with the platform log service.
		AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, getModelId(), getBizEntityNumber());
		logService.addLog(logInfo);
	}

	@Override
	public AbstractFormPlugin getPlugin() {
		// Lets the default methods of the implemented interfaces reach this plugin instance.
		return this;
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		String appId = e.getFormShowParameter().getAppId();
		// Only users that ModelPermCommon accepts as system administrators of the application
		// named in the show parameter may open the form.
		boolean bSYS = ModelPermCommon.isSysAdmin(ApplicationTypeEnum.getEnumByNumber(appId));
		String unableShowInfo = bSYS ? null : ResManager.loadKDString("该用户不是体系管理员，无权限操作。", "ModelDistributeListPlugin_52",
				FI_BCM_FORMPLUGIN, new Object[] {});
		if (!bSYS) {
			// Cancelling here stops the form from opening and shows the message instead.
			e.setCancel(true);
			e.setCancelMessage(unableShowInfo);
			return;
		}
	}
	
	
	//模型移除
	private void removalModel() {
		// Only checks the selection and asks for confirmation. The removal itself runs in
		// confirmCallBack under MODEL_REMOVAL, which reads the selection again.
		BillList billList = (BillList) this.getControl(BILLLISTTAP);
		ListSelectedRowCollection selectModels = billList.getSelectedRows();
		if (selectModels.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作。", "ModelDistributeListPlugin_36",
					FI_BCM_FORMPLUGIN, new Object[] {}));
			return;
		}
		getView().showConfirm(ResManager.loadKDString("体系移除后将不在体系列表中显示，可使用“体系删除与还原”功能进行删除和还原，确定继续？",
				"ModelDistributeListPlugin_68", FI_BCM_FORMPLUGIN, new Object[] {}), MessageBoxOptions.OKCancel,
				new ConfirmCallBackListener(MODEL_REMOVAL, this));
	}

	private void showPreDelModel() {
		// Opens the removal list as a modal; its MODEL_REMOVAL close callback refreshes this list
		// afterwards.
		FormShowParameter param = new FormShowParameter();
		param.setFormId("bcm_modelremoval_list");
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setCloseCallBack(new CloseCallBack(this, MODEL_REMOVAL));
		this.getView().showForm(param);
	}

	private boolean isAdminPage() {
		// The cast assumes the view is a ListView. The admin page is recognised only by the bill
		// form id bcm_modelperm_manager.
		return Objects.equals(((ListView)this.getView()).getBillFormId(), "bcm_modelperm_manager");
	}
}
