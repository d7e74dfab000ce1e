/*
 * Drives the list page for equity-elimination templates, tying the rows and the catalog tree to
 * the model and scenario picked in the header. setFilter builds the list query from those two
 * fields, and refrushBillList and the tree refreshes rebuild the list from it. Toolbar items open
 * the distribution page, export the selected templates after rewriting their fields, or start an
 * import whose close callback refreshes the list. The page cache carries shared state between
 * events, including the model id, the focused catalog node and one-time init markers. Audit and
 * unaudit are checked for permission beforehand, and copy, audit and unaudit outcomes are written
 * to the operation log afterwards.
 */
package kd.fi.bcm.formplugin.invest;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.operate.Audit;
import kd.bos.entity.operate.UnAudit;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.Copy;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.formula.model.DimFloatScopePackage;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.KDAssert;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.template.AbstractTemplateListPlugin;
import kd.fi.bcm.formplugin.util.TemplateUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 权益抵销模板列表插件
 */
public class InvLimListPlugin extends AbstractTemplateListPlugin {

	/**
	 * initialize runs the filter-container setup only while this key is absent from the page
	 * cache, then stores it so later calls skip that setup.
	 */
	private static final String CACHE_INIT = "CACHE_INIT";

	private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";

	private static final String MODEL = "model";

	public static final String IMPORTDATABACK = "importdataback";
	public static final String BCM_INVELIMTEMPLATE = "bcm_invelimtemplate";

	private static final String CTL_BILLSTAP = "billlistap";

	/**
	 * Header dimension fields handled as single-member F7 pickers; propertyChanged routes changes
	 * to any key in this set through propertyChangedDimUse. The set is static, so every instance
	 * of the plugin shares it.
	 */
	private static Set<String> dimKeys = Sets.newHashSet("scenario");

	protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, InvLimListPlugin.class);

	/**
	 * Localized status text appended to operation-log entries for export and copy.
	 */
	private String getOperationStstusFail() {
		return ResManager.loadKDString("失败", "InvLimListPlugin_3", FI_BCM_FORMPLUGIN, new Object[0]);
	}

	private String getOperationStstusSuccess() {
		return ResManager.loadKDString("成功", "InvLimListPlugin_2", FI_BCM_FORMPLUGIN, new Object[0]);
	}

	private String getOperationExport() {
		return ResManager.loadKDString("导出", "CheckUpChkListPlugin_5", FI_BCM_FORMPLUGIN, new Object[0]);
	}

	private String getOperationView() {
		return ResManager.loadKDString("查看", "InvLimListPlugin_1", FI_BCM_FORMPLUGIN, new Object[0]);
	}

	private String getOperationCopy() {
		return ResManager.loadKDString("复制", "InvLimListPlugin_0", FI_BCM_FORMPLUGIN, new Object[0]);
	}

	/**
	 * Binds the filter container to the template entity once per page, so all template fields can
	 * be used as filter fields. The F7 setup below runs on every call.
	 */
	@Override
	public void initialize() {
		super.initialize();
		// 设置筛选容器billformid，填写筛选应用的目标列表上的单据标识，以使用目标列表所有字段作为筛选字段
		if (getPageCache().get(CACHE_INIT) == null) {

			FilterContainer fc = this.getControl("filtercontainerap");
			fc.setBillFormId(BCM_INVELIMTEMPLATE);
			fc.setTitle(new LocaleString(ResManager.loadKDString("权益抵销", "InvLimListPlugin_4", FI_BCM_FORMPLUGIN, new Object[0])));
			getPageCache().put(CACHE_INIT, "false");
		}

		Map<String, SingleF7TypeEnum> map = new HashMap<>();
		// Builds the map that initSingleMemberF7 consumes, giving every key in dimKeys the LEAF F7
		// type.
		asMapF7toType(new ArrayList<>(dimKeys), SingleF7TypeEnum.LEAF, map);

		initSingleMemberF7(map);

	}

	@Override
	protected void newTemplateCatalog(String nodeId, boolean isAddNew) {
		Map<String, Object> params = new HashMap<>();
		params.put(MODEL, this.getPageCache().get("KEY_MODEL_ID"));
		CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_templatecatalog");
		if (isAddNew) {
			final long id = Long.parseLong(nodeId);
			params.put("parent", id);
			params.put("type", "add");
			params.put("catcalogType", TemplateCatalogTypeEnum.INVCATALOG.getType());
			this.showForm(getTemplateCataLogEntryEntity(), params, closeCallBack, ShowType.Modal, 0L);
		} else {
			super.newTemplateCatalog(nodeId, isAddNew);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// The header selection is restored first, because the tree and list refreshes that follow
		// read the model and scenario values.
		super.afterCreateNewData(e);
		refreshBillByUserSelect(new ArrayList<>(dimKeys), true);
		refrushTree();
		refreshList();
	}

	@Override
	protected void refrushBillList() {
		List<QFilter> qFilters = Lists.newArrayList();
		SetFilterEvent setFilterEvent = new SetFilterEvent(new Object(), qFilters, "");
		setFilter(setFilterEvent);
		BillList billList = (BillList) this.getView().getControl(CTL_BILLSTAP);
		FilterParameter filterParameter = new FilterParameter();
		filterParameter.setQFilters(qFilters);
		billList.setFilterParameter(filterParameter);
		billList.setClearSelection(true);
		billList.setOrderBy(TemplateUtil.getListEntryOrderBy(true));
		billList.refresh();
	}

	@Override
	protected void initTree() {
		// The root catalog is ensured before the base class builds the tree, so a model with no
		// catalogs still gets a root node.
		updateOldCatalog();
		super.initTree();
	}

	@Override
	protected String getTemplateCataLogEntryEntity() {
		return "bcm_invtemplatecatalog";
	}

	/**
	 * For the current model, creates a root catalog numbered "root" with parent 0 if none exists
	 * yet. No catalogtype is set, but getCatalogtypeQFilter admits parent-0 nodes of any type, so
	 * this root still shows in the tree.
	 */
	private void updateOldCatalog() {
		String modelID = this.getPageCache().get("KEY_MODEL_ID");
		QFilter fmodelid = new QFilter(MODEL, "=", LongUtil.toLong(modelID));
		QFilter ftype = new QFilter("parent.id", "=", 0);
		if (!QueryServiceHelper.exists(getTemplateCataLogEntryEntity(), fmodelid.and(ftype).toArray())) {
			DynamicObject rootCopy = BusinessDataServiceHelper.newDynamicObject(getTemplateCataLogEntryEntity());
			rootCopy.set("name",
					ResManager.loadKDString("模板分类", "InvLimListPlugin_6", FI_BCM_FORMPLUGIN, new Object[0]));
			rootCopy.set("number", "root");
			rootCopy.set("parent", 0);
			rootCopy.set("model", modelID);
			SaveServiceHelper.save(new DynamicObject[] { rootCopy });
		}

	}

	@Override
	protected QFilter getCatalogtypeQFilter() {
		// Matches catalogs of the equity type, plus any root node (parent id 0) whatever its type.
		return new QFilter("catalogtype", "=", TemplateCatalogTypeEnum.INVCATALOG.getType()).or("parent.id", "=", 0);
	}

	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e)
	{
		// Cancels opening a bill when the header has no model. Only the model is checked here; the
		// scenario may be empty.
		super.beforeShowBill(e);
		IDataModel model = getModel();
		DynamicObject modelDyn = (DynamicObject) model.getValue(MODEL);
		DynamicObject sceneDyn = (DynamicObject) model.getValue("scenario");
		if (modelDyn == null) {
			this.getView()
					.showErrorNotification(ResManager.loadKDString("请输入体系或情景后再进行后续操作",
							"InvLimListPlugin_7", FI_BCM_FORMPLUGIN, new Object[0]));
			e.setCancel(true);
			return;
		}

		BillShowParameter parameter = e.getParameter();
		// Only a new bill receives context: the model pk, the scenario serialized with
		// toByteSerialized when one is set, and the focused catalog node id from the page cache.
		if (parameter.getStatus() == OperationStatus.ADDNEW) {
			parameter.setCustomParam(MODEL, modelDyn.getPkValue());
			if (Objects.nonNull(sceneDyn)) {
				parameter.setCustomParam("scenario", toByteSerialized(sceneDyn));
			}
			parameter.setCustomParam("templateCatalog", getPageCache().get("focusnodeid"));
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		// Non-null values that are not DynamicObjects are ignored, so the cast below only ever
		// sees a DynamicObject or null.
		if (e.getChangeSet()[0].getNewValue() != null
				&& !(e.getChangeSet()[0].getNewValue() instanceof DynamicObject)) {
			return;
		}

		DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
		// 体系
		if (MODEL.equals(propName)) {
			// While the page cache holds chooseBackModel, the change is skipped. The finally block
			// below removes the flag after propertyChangedModelUse, so the next model change is
			// handled normally.
			if (getPageCache().get("chooseBackModel") != null) {
				return;
			}
			// A cleared model is not accepted: the old model's id is written back. For example,
			// clearing model 100 sets the field to 100 again.
			if (newValue == null) {
				getModel().setValue(MODEL, ((DynamicObject) e.getChangeSet()[0].getOldValue()).get("id"));
			}
			try {
				propertyChangedModelUse(new ArrayList<>(dimKeys));
			} finally {
				this.getPageCache().remove("chooseBackModel");
			}
			refrushTree();
			refreshList();
		} else if (dimKeys.contains(propName)) {
			// A false result from propertyChangedDimUse ends handling without refreshing the tree
			// or the list.
			Boolean isSureReturn = propertyChangedDimUse(propName, newValue, false, false);
			if (!isSureReturn) {
				return;
			}
			refrushTree();
			refreshList();
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		IDataModel model = getModel();
		DynamicObject modelDyn = (DynamicObject) model.getValue(MODEL);
		DynamicObject sceneDyn = (DynamicObject) model.getValue("scenario");
		List<QFilter> qFilters = e.getQFilters();
		if (modelDyn != null) {
			qFilters.add(QFilter.of("model = ?", modelDyn.getPkValue()));
			qFilters.add(new QFilter("id", "in",
					CheckUtil.getApplySceneTmpls(getModelId(), sceneDyn != null ? sceneDyn.getLong("id") : 0L, BCM_INVELIMTEMPLATE)));
			e.setOrderBy(orderKey());
		} else {
			qFilters.clear();
			qFilters.add(new QFilter("1", "!=", 1));
		}

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		// Only the import form's close callback refreshes the list, so newly imported templates
		// appear.
		if (StringUtils.equalsIgnoreCase(evt.getActionId(), IMPORTDATABACK)) {
			refreshList();
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		// Enable and disable are left to the operation events handled in beforeDoOperation and
		// afterDoOperation.
		super.itemClick(evt);
		if ("tblcheck".equals(evt.getItemKey())
				|| "tblunaudit".equals(evt.getItemKey())) {
			// 启用、禁用按钮在此不做处理
		} else if ("btn_distribute".equals(evt.getItemKey())) {
			// 分配功能
			openElimDistributePage();
		} else if ("btn_export".equals(evt.getItemKey())) {
			exportElimTpl();
		} else if ("btn_import".equals(evt.getItemKey())) {
			String title = ResManager.loadKDString("权益抵销模板", "InvLimListPlugin_19", FI_BCM_FORMPLUGIN, new Object[0]);
			// Runs the import through the base class with IMPORTDATABACK as the callback id, which
			// closedCallBack matches to trigger the refresh.
			super.invokeOperation(BCM_INVELIMTEMPLATE,
					"kd.fi.bcm.formplugin.invest.InvElimTemplatetImportPlugin", title, IMPORTDATABACK);
		}
	}

	/**
	 * 导出权益抵销模板
	 */
	private void exportElimTpl() {
		// Export path: the selected templates are loaded, sorted by bill number, have fields
		// rewritten for output, and are then passed to ExportUtil. Any exception goes to the catch
		// block below.
		BillList billList = (BillList) getControl("billlistap");
		ListSelectedRowCollection ls = billList.getSelectedRows();
		try {
			if (ls.size() == 0) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择记录。", "InvLimListPlugin_17", FI_BCM_FORMPLUGIN, new Object[0]));
				return;
			}

			// Primary keys go into a set, so a key selected twice is loaded only once.
			Set<Object> set = new HashSet<>(16);
			for (ListSelectedRow row : ls) {
				set.add(row.getPrimaryKeyValue());
			}
			Map<Object, DynamicObject> fromCache = BusinessDataServiceHelper.loadFromCache(BCM_INVELIMTEMPLATE,
					new QFilter("id", "in", set).toArray());
			// loadFromCache returns a map with no fixed order, so the templates are sorted by
			// orderKey (billno) for a stable file order.
			DynamicObject[] dys = fromCache.values().stream()
					.sorted(Comparator.comparing((DynamicObject dy) -> dy.getString(orderKey())))
					.collect(Collectors.toList()).toArray(new DynamicObject[0]);
			//如果的模板中的持股比例类型被删除，则不能导出，提示用户
            Arrays.stream(dys).forEach(template -> {
				// A template with no invrelatypebase throws KDBizException naming its billno. The
				// throw stops the whole export, and the catch below logs a failure for every
				// selected row.
				DynamicObject relationTypeDy = template.getDynamicObject("invrelatypebase");
				KDAssert.assertTrue(relationTypeDy != null,
						() -> new KDBizException(String.format(ResManager.loadKDString("模板“%1$s”的持股比例类型不存在。", "InvLimListPlugin_20", FI_BCM_FORMPLUGIN,	new Object[0]),template.getString("billno"))));
                // Copies the relation type's number and categorized flag onto the template, so the
                // exported data carries them.
                template.set("invrelatypenum", relationTypeDy.getString("number"));
				template.set("categorized",relationTypeDy.getString("categorized"));
                DynamicObjectCollection entryDys = template.getDynamicObjectCollection("invelimtplentry");
				entryDys.forEach(entry -> {
					String ruleexpr = entry.getString("ruleexpr");
					String ruleexprdept = entry.getString("ruleexprdept");
					String ruleexprsource = entry.getString("ruleexprsource");
					DynamicObjectCollection dimscope = entry.getDynamicObjectCollection("dimscope");
					// Both expression fields, when not blank, are replaced by ruleexprsource, so
					// each ends up holding the same source text.
					if (StringUtils.isNotBlank(ruleexpr)) {
						entry.set("ruleexpr", ruleexprsource);
					}
					if (StringUtils.isNotBlank(ruleexprdept)) {
						entry.set("ruleexprdept", ruleexprsource);
					}

					// Only entries with a dimension scope are rewritten. For each field pair in
					// InvelimTemplatePlugin.masScheduleMapping, the dimension found by p1 yields a
					// float scope. A new object of that dimension's entity, holding only the
					// scope's number string, is then set into field p2. Pairs with no dimension or
					// no scope are left unchanged.
					if (!CollectionUtil.isEmpty(dimscope)) {
						SchemeContext schemeContext = SchemeContext.getInstanceThreadCahce(getModelId());
						DimFloatScopePackage dimFloatScopePackage = new DimFloatScopePackage(getModelId(), entry, null);
						InvelimTemplatePlugin.masScheduleMapping.forEach((field, pair) -> {
							Dimension dim = schemeContext.getDimensionByField(pair.p1);
							if (dim != null) {
								DimensionScope scope = dimFloatScopePackage.getFloatScopeByDimNum(dim);
								if (scope != null) {
									DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject(dim.getEntity());
									dyn.set("number", scope.getNumberString());
									entry.set(pair.p2, dyn);
								}
							}
						});
					}
				});
			});
			// The download starts and the success log is written only when ExportUtil returns a
			// non-empty URL. An empty URL ends the export silently.
			String routeAppId = this.getView().getFormShowParameter().getServiceAppId();
			String url = ExportUtil.export(dys, routeAppId, BCM_INVELIMTEMPLATE);
			if (StringUtils.isNotEmpty(url)) {
				downloadFile(url, "bcm_invelimlist", "3JQ54S6HP97V");
				this.writeOperationLog(getOperationExport(), getOperationStstusSuccess());
			}

		} catch (Exception e) {
			// The per-row failure logging has its own try, so an error while logging still lets
			// the user see the failure tip below.
			logger.error(e);
			try {
				for (ListSelectedRow row : ls) {
					this.writeOperationLog(getOperationExport(), row.getNumber(), row.getName(), getOperationStstusFail());
				}
			} catch (Exception ex) {
				logger.error(ex);
			}
			this.getView().showTipNotification(String.format(ResManager.loadKDString("导出失败，错误信息：%s。",
					"InvLimListPlugin_21", FI_BCM_FORMPLUGIN, new Object[0]), AdjustmentServiceHelper.toString_Adj(e)));
		}
	}

	/**
	 * Sort field shared by setFilter and the export ordering.
	 */
	private String orderKey() {
		return "billno";
	}

	/**
	 * Opens the distribution page as a main-window tab, passing the model id, the scenario id when
	 * one is set, and the selected bill numbers.
	 */
	private void openElimDistributePage() {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_invelim_distribution");
		formShowParameter.setCaption(ResManager.loadKDString("权益抵销分配", "InvLimListPlugin_8", FI_BCM_FORMPLUGIN, new Object[0]));
		long modelId = getModelId();
		Object scenarioId = getScenarioId();
		formShowParameter.setCustomParam("KEY_MODEL_ID", String.valueOf(modelId));
		if (Objects.nonNull(scenarioId)) {
			formShowParameter.setCustomParam("KEY_SCENARIO_ID", String.valueOf(scenarioId));
		}

		Set<String> rows = getSelectTemplate();
		if (rows != null && rows.size() > 0) {
			formShowParameter.setCustomParam("rows", rows);
		}

		// The page id joins the current page id, the entity, the model and the scenario, so each
		// combination maps to one page. For example, page P1, model 100 and no scenario give
		// "P1_bcm_invelimtemplate_100_null", because string concatenation renders null as "null".
		formShowParameter
				.setPageId(this.getView().getPageId() + "_" + BCM_INVELIMTEMPLATE + "_" + modelId + "_" + scenarioId);
		// 主视图

		if (getView().getMainView() != null) {
			// If the main view already holds a page with that id, it is activated before showForm
			// is called.
			IFormView view = getView().getMainView().getView(
					getView().getPageId() + "_" + BCM_INVELIMTEMPLATE + "_" + modelId + "_" + scenarioId);

			if (view != null) {
				view.activate();
			}
		}
		XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), getView(), formShowParameter);
		this.getView().showForm(formShowParameter);

	}

	/**
	 * Collects the bill numbers of the selected rows into a set, so duplicate numbers collapse.
	 * With no selection the set is empty, and openElimDistributePage then passes no rows
	 * parameter.
	 */
	private Set<String> getSelectTemplate() {
		Set<String> templateNumber = new HashSet<>();
		BillList billList = (BillList) this.getView().getControl(CTL_BILLSTAP);
		ListSelectedRowCollection rows = billList.getSelectedRows();

		rows.stream().forEach(row -> {
			templateNumber.add(row.getBillNo());
		});
		return templateNumber;
	}

	/**
	 * 查找场景Id
	 */
	private Object getScenarioId() {
		// Returns null when no scenario is chosen. Callers test for null before passing the id on,
		// except in the page id, where it appears as "null".
		Object scenarioId = null;
		Object scenario = this.getModel().getValue("scenario");
		if (null != scenario) {
			scenarioId = ((DynamicObject) scenario).get("id");
		}
		return scenarioId;
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		// The operate key is read only from Audit or UnAudit sources. Any other operation leaves
		// it empty, so the switch does nothing. When isEPM() is true, the permission check is
		// skipped.
		super.beforeDoOperation(evt);
		String operateKey = "";
		BeforeDoOperationEventArgs newEvt = evt;
		if (newEvt.getSource() instanceof Audit) {
			operateKey = ((Audit) newEvt.getSource()).getOperateKey();
		} else if (newEvt.getSource() instanceof UnAudit) {
			operateKey = ((UnAudit) newEvt.getSource()).getOperateKey();
		}
		switch (operateKey) {
		case "audit":
			if (!isEPM()) {
				checkPerm("tblcheck");
			}
			break;
		case "unaudit":
			if (!isEPM()) {
				checkPerm("tblunaudit");
			}
			break;
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		// Bill numbers and names of all selected rows are queried up front, but they are only used
		// when the success count equals the selection size.
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
		BillList billlistap = (BillList) getView().getControl(CTL_BILLSTAP);
		ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
		String selectFiels = "billno,name";

		DynamicObjectCollection alls = QueryServiceHelper.query(BCM_INVELIMTEMPLATE, selectFiels,
				new QFilter[] { new QFilter("id", "in", selectedRows.getPrimaryKeyValues()) });
		List<String> opDescs = new ArrayList<>();
		switch (operateKey) {
		case "copy":
			// Copy logs the first row of the copied selection, re-reading its billno and name by
			// id.
			ListSelectedRow listSelectedRow = ((Copy) afterDoOperationEventArgs.getSource()).getListSelectedData()
					.get(0);
			Object id = listSelectedRow.getPrimaryKeyValue();
			QFilter qcf = new QFilter("id", "=", id);
			DynamicObject data = QueryServiceHelper.queryOne(BCM_INVELIMTEMPLATE, "name,billno",
					new QFilter[] { qcf });
			this.writeOperationLog(getOperationCopy(), data.getString("billno"), data.getString("name"),
					getOperationStstusSuccess());
			break;
		case "audit":
			// Three cases: the success count equals the selection, so every template gets a
			// message whose suffix depends on isSuccess(); fewer succeeded, so failures are listed
			// before successes; more succeeded, so no messages are built. For example, with 3
			// selected and 2 succeeding, the log gets 1 failure line and 2 success lines. The
			// batch log is written in every case, even when the list is empty.
			List<Object> successPkIds = operationResult.getSuccessPkIds();
			if (successPkIds.size() == selectedRows.size()) {
				String opDesc = operationResult.isSuccess() ? ResManager.loadKDString("启用成功",	"InvLimListPlugin_9", FI_BCM_FORMPLUGIN, new Object[0])
						: ResManager.loadKDString("启用失败", "InvLimListPlugin_10", FI_BCM_FORMPLUGIN, new Object[0]);
				alls.forEach(template -> opDescs.add(
						template.getString("billno") + " " + template.getString("name") + opDesc));
			} else if (successPkIds.size() < selectedRows.size()) {
				// Failed rows are the selected rows whose primary key is not in the success list;
				// their names are then re-queried by id.
				List<ListSelectedRow> failes = selectedRows.stream()
						.filter(select -> !successPkIds.contains(select.getPrimaryKeyValue()))
						.collect(Collectors.toList());
				List<Object> failIds = failes.stream().map(ListSelectedRow::getPrimaryKeyValue)
						.collect(Collectors.toList());
				DynamicObjectCollection fail = QueryServiceHelper.query(BCM_INVELIMTEMPLATE, selectFiels,
						new QFilter[] { new QFilter("id", "in", failIds) });
				DynamicObjectCollection sucess = QueryServiceHelper.query(BCM_INVELIMTEMPLATE, selectFiels,
						new QFilter[] { new QFilter("id", "in", successPkIds) });

				fail.forEach(failed -> opDescs.add(String.format(
						ResManager.loadKDString("“%1$s %2$s”启用失败。", "InvLimListPlugin_15", FI_BCM_FORMPLUGIN,
								new Object[0]),
						failed.getString("billno"), failed.getString("name"))));
				sucess.forEach(succeeded -> opDescs.add(String.format(
						ResManager.loadKDString("“%1$s %2$s”启用成功。", "InvLimListPlugin_16", FI_BCM_FORMPLUGIN,
								new Object[0]),
						succeeded.getString("billno"), succeeded.getString("name"))));
			}

			OperationLogUtil.batchWriteOperationLog(this.getView(),
					ResManager.loadKDString("启用", "InvLimListPlugin_11", FI_BCM_FORMPLUGIN, new Object[0]), opDescs,
					getModelId());
			break;
		case "unaudit":
			// Same case split as audit. In the partial case, each message is built by appending
			// the localized status and "。" to the quoted number and name, not from a single format
			// string.
			List<Object> successIds = operationResult.getSuccessPkIds();
			if (successIds.size() == selectedRows.size()) {
				String opDesc = operationResult.isSuccess() ? ResManager.loadKDString("禁用成功",
						"InvLimListPlugin_12", FI_BCM_FORMPLUGIN, new Object[0])
						: ResManager.loadKDString("禁用失败", "InvLimListPlugin_13", FI_BCM_FORMPLUGIN, new Object[0]);
				alls.forEach(template -> opDescs.add(
						template.getString("billno") + " " + template.getString("name") + opDesc));
			} else if (successIds.size() < selectedRows.size()) {
				List<ListSelectedRow> failes = selectedRows.stream()
						.filter(select -> !successIds.contains(select.getPrimaryKeyValue()))
						.collect(Collectors.toList());
				List<Object> failIds = failes.stream().map(ListSelectedRow::getPrimaryKeyValue)
						.collect(Collectors.toList());
				DynamicObjectCollection fail = QueryServiceHelper.query(BCM_INVELIMTEMPLATE, selectFiels,
						new QFilter[] { new QFilter("id", "in", failIds) });
				DynamicObjectCollection sucess = QueryServiceHelper.query(BCM_INVELIMTEMPLATE, selectFiels,
						new QFilter[] { new QFilter("id", "in", successIds) });

				fail.forEach(failed -> opDescs.add(String.format("“%1$s %2$s”",
						failed.getString("billno"), failed.getString("name"))
						+ ResManager.loadKDString("禁用失败", "InvLimListPlugin_13", FI_BCM_FORMPLUGIN, new Object[0]) + "。"));
				sucess.forEach(succeeded -> opDescs.add(String.format("“%1$s %2$s”",
						succeeded.getString("billno"), succeeded.getString("name"))
						+ ResManager.loadKDString("禁用成功", "InvLimListPlugin_12", FI_BCM_FORMPLUGIN, new Object[0]) + "。"));
			}
			OperationLogUtil.batchWriteOperationLog(this.getView(),
					ResManager.loadKDString("禁用", "InvLimListPlugin_14", FI_BCM_FORMPLUGIN, new Object[0]), opDescs,
					getModelId());
			break;
		}

	}

	@Override
	protected QFilter getTemplateIdsQFilter(QFilter qFilter1)
	{
		// Loads the templates that match the given filter and turns their ids into an id-in
		// filter.
		Map<Object, DynamicObject> templates = BusinessDataServiceHelper.loadFromCache(
				BCM_INVELIMTEMPLATE, "id, number", qFilter1.toArray());
		return new QFilter("id", "in", templates.keySet());
	}

	@Override
	protected String getEntryEntity()
	{
		return BCM_INVELIMTEMPLATE;
	}

	@Override
	protected QFilter getCatalogqFilter(boolean isContainNull) {
		TreeView tview = (TreeView) this.getControl("templatecatalog");
		String parentid = (tview.getTreeState().getFocusNode() == null) ? ""
				: tview.getTreeState().getFocusNode().get("parentid").toString();
		return super.getCatalogqFilter(StringUtil.isEmptyString(parentid));
	}

	@Override
	protected String getCatalogType() {
		// The equity catalog type, converted to a string by concatenation.
		return TemplateCatalogTypeEnum.INVCATALOG.getType() + "";
	}

}
