package kd.fi.bcm.formplugin.intergration.scheme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.common.enums.CslSchemeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.util.OrgUtils;

public class ISSchemeDataCollectPlugin2 extends AbstractBaseListPlugin implements CountDownListener, HyperLinkClickListener {
	private TreeNode findCacheNode(TreeNode root) {
		String selectnode = null;
		// On the entity tab, an org id stored in the page cache takes precedence over the user's
		// saved org selection.
		if (isEntityTab()) {
			selectnode = GuidePageUtils.getUserSelectOrg(this.getView(), this.getUserId(), this.getModelId(), false, false);
			String selectedNodeId = this.getPageCache().get("cache_org_id");
			if (!StringUtils.isEmpty(selectedNodeId)) {
				selectnode = selectedNodeId;
			}
		} else {
			selectnode = this.getPageCache().get("cache_scheme_id");
		}
		// All nodes on the path to the cached node are opened so that it is visible. The last path
		// node is the one to focus.
		if (selectnode != null && !selectnode.equals(root.getId())) {
			List<TreeNode> childPathNodes = root.getChildPathNodes(selectnode);
			childPathNodes.forEach(v -> v.setIsOpened(true));
			if (childPathNodes.size() > 0) {
				return childPathNodes.get(childPathNodes.size() - 1);
			}
			// If the cached id is not under this root, a new node built from the root's id and
			// text is focused instead.
			return new TreeNode("0", root.getId(), root.getText());
		}
		return new TreeNode("0", root.getId(), root.getText());
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	private AbstractTreeNode<Object> getOrgTree(Long modelId, String showOrgType) {

		AbstractTreeNode<Object> root = (AbstractTreeNode) super.initOrgTree(modelId, showOrgType, false, false);

		// The org real names are kept in the page cache only when a tree was actually built. With
		// no tree, a root with id "0" labelled "全部" is used.
		if (root != null) {
			this.getPageCache().put("treeCacheMap", ObjectSerialUtil.toByteSerialized(ThreadCache.get("orgrealnames")));
		} else {
			root = (AbstractTreeNode) new OrgTreeNode("0", ResManager.loadKDString("全部", "ISSchemeDataCollectPlugin2_4", "fi-bcm-formplugin", new Object[0]));
		}

		if (root instanceof OrgTreeNode) {
			filterNoPermCslSchemeOrg(modelId, (OrgTreeNode) root);
		}

		return root;
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
    private void initOrgTree(AbstractTreeNode<Object> root) {
		TreeView tree = getCurrentTree();
		if (root != null) {
			TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel(root);
			TreeNode troot = treemodel.buildEntryTree(tree);
			// With no children there is nothing to focus, so the focus and the cached "rootNode"
			// entries are left as they were.
			if (troot.getChildren() == null) {
				return;
			}
			TreeNode findCacheNode = this.findCacheNode(troot);
			tree.focusNode(findCacheNode);
			this.getPageCache().put("rootNode", ObjectSerialUtil.toByteSerialized(troot));
			this.getPageCache().put("rootNodeid", troot.getId());
		}
	}

	private DynamicObjectCollection getTreeListORM(Long modelid) {
		DynamicObjectCollection doc = getOrgDynamicObjectCollection(modelid);
		DynamicObject orgView =(DynamicObject) this.getModel().getValue("cslscheme");
		// Exchange-rate orgs are added only when the selected scheme is the default-rate scheme.
		// They are added before the no-merge and member-permission filtering.
		if(orgView!=null && orgView.getString("number").equals(CslSchemeEnum.DefaultRate.getNumber())) {
			IntegrationUtil.addExchangeRateOrg(doc, modelid);
		}
		OrgUtils.dealNoMergeOrgs(doc, this.getModel(),null);
		delOrgMenberPerm(doc, modelid);
		return doc;
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		switch (key) {
		case "btn_collect":
			actionCollect();
			break;
		case "btn_clean":
			// The period check comes before the clear dialog is opened.
			checkPeriodManager4ClearData();
			showModelOlapView(null);
			break;
		case "btn_collectasync":
			actionCollectAsync();
			break;
		case "btn_collectlog":
			actionCollectLog(null);
			break;
		case "btn_refresh":
			actionRefresh();
			break;
		case "btn_executebizrule":
			actionExecuteBizrule();
			break;
		case "btn_entryintegrate":
			getView().showLoading(new LocaleString(ResManager.loadKDString("处理中...", "ISSchemeDataCollectPlugin2_9", "fi-bcm-formplugin", new Object[0])));
			try {
				actionCollectAsync(true);
			} finally {
				getView().hideLoading();
			}
			break;
		case "btn_checktable":
			actionCheckTable();
			break;
		case "btn_clear":
			this.batchClearData();
			break;
		case "btn_scheme":
			actionNewScheme();
			break;
		case "btn_log":
			showModelOlapView(OperationStatus.VIEW);
			break;
		case "btn_exeingreset":
			reset("2");
			break;
		case "btn_linereset":
			reset("8");
			break;
		}
	}
	
	/**
	 * Only selected records whose collectstatus still equals the given status are set back to "1".
	 * Selected rows in any other status are left unchanged.
	 */
	private void reset(String status) {
		int[] selectedRows = this.getSelectedEntry();
		if (selectedRows == null || selectedRows.length == 0)
		{
			this.getView().showTipNotification(ResManager.loadKDString("请勾选需要状态重置的记录。", "ISSchemeDataCollectPlugin2_56", "fi-bcm-formplugin",new Object[0]));
			return;
		}
		DynamicObjectCollection dyncol = this.getModel().getEntryEntity("entryentity");
		List<Long> ids = new ArrayList(10);
		for(int row:selectedRows) {
			ids.add((Long)((DynamicObject)dyncol.get(row)).getLong("exeid"));
		}

		if(ids.size()>0) {
			QFilter idQf = new QFilter("id","in",ids);
			QFilter statusQf = new QFilter("collectstatus","=",status);
			DynamicObject[] load = BusinessDataServiceHelper.load("bcm_schemeexecuterec", "id, collectstatus", new QFilter[] { idQf,statusQf});
			if (load.length>0) {
				for (DynamicObject dynamicObject : load) {
					dynamicObject.set("collectstatus", "1");
				}
				SaveServiceHelper.save(load);
			}
		}
		// The duplicate-count cleanup runs only when the global isIntegrationResetNum parameter is
		// on. It then covers the whole model, not just the selected rows.
		if(ConfigServiceHelper.getGlobalBoolParam("isIntegrationResetNum")) {
			resetCount();
		}
		this.getView().showSuccessNotification(ResManager.loadKDString("勾选的记录状态重置完成。", "ISSchemeDataCollectPlugin2_57", "fi-bcm-formplugin",new Object[0]));
		this.actionRefresh();
	}
	
	// 重置次数
	private void resetCount() {
		// Collects every execution record of the model and groups them by scheme, org, scenario,
		// year, period and currency. The first record seen for each combination is kept and every
		// later one with the same combination is deleted.
		DynamicObjectCollection exes = QueryServiceHelper.query("bcm_schemeexecuterec", "id,scheme,org,scenario,fy,period,currency", new QFilter[] {new QFilter("model","=",this.getModelId())});
		Set<String> key = new HashSet<String>();
		Set<Long> ids = new HashSet<Long>();
		exes.forEach(e->{
			if(!key.add(e.getLong("scheme")+""+e.getLong("org")+e.getLong("scenario")+e.getLong("fy")+e.getLong("period")+e.getLong("currency")+"")) {
				ids.add(e.getLong("id"));
			}
		});
		if(ids.size()>0) {
			DeleteServiceHelper.delete("bcm_schemeexecuterec", new QFilter[]{new QFilter("id","in",ids)});
		}
	}
	
	private void checkPeriodManager4ClearData() {
		// The check runs only when the model parameter CM012 is on. With "allsub" ticked, it
		// covers the focused org and every descendant.
		boolean periodManage = ConfigServiceHelper.getBoolParam(this.getModelId(), "CM012");
		if (periodManage) {
			DynamicObject yearDy = (DynamicObject)this.getModel().getValue("year");
			DynamicObject periodDy = (DynamicObject)this.getModel().getValue("period");
			DynamicObject scenarioDy = (DynamicObject)this.getModel().getValue("scenario");
			if (yearDy == null || periodDy == null || scenarioDy == null) {
				this.getView().showTipNotification(ResManager.loadKDString(
						"情景、财年、期间为必选项。", "ISSchemeDataCollectPlugin2_5", "fi-bcm-formplugin",new Object[0]));
				return;
			}
			
			Map<String, Object> orgNode = ((TreeView)this.getControl("treeview_entity")).getTreeState().getFocusNode();
			long orgid = orgNode != null ? Long.parseLong(orgNode.get("id").toString()) : 0L;
			DynamicObject orgObject = QueryServiceHelper.queryOne("bcm_entitymembertree", "id, number,longnumber", new QFilter[]{new QFilter("model", "=", this.getModelId()), new QFilter("id", "=", orgid)});
			String orgNumber = orgObject.getString("number");
			String longnumber = orgObject.getString("longnumber");
			List<Long> orgidset = new ArrayList();
			Set<String> orgnumberset = new HashSet();
			boolean allSub = (Boolean)this.getModel().getValue("allsub");
			orgidset.add(orgid);
			orgnumberset.add(orgNumber);
			if (allSub) {
				QFBuilder qFBuilder = new QFBuilder();
				qFBuilder.add("model", "=", this.getModelId());
				// The "!" keeps the match to real descendants. For long number "A!B", "A!B!C"
				// matches but the sibling "A!BC" does not.
				qFBuilder.add("longnumber", "like", longnumber + "!%");
				DynamicObject[] dynamics = BusinessDataServiceHelper.load("bcm_entitymembertree", "id, number,longnumber", qFBuilder.toArray());
				Stream.of(dynamics).forEach((dynamicObject) -> {
					orgidset.add(dynamicObject.getLong("id"));
					orgnumberset.add(dynamicObject.getString("number"));
				});
			}

			Set<String> periodOpenOrgSet = PeriodSettingHelper.batchSelectPeriodStatusOpen(this.getModelId(), orgnumberset, scenarioDy.getLong("id"), yearDy.getLong("id"), periodDy.getLong("id"), "datastatus");
			// Every collected org number must have an open data period for the chosen scenario,
			// year and period. Otherwise a tip is shown.
			if (orgnumberset.stream().anyMatch((e) -> {
				return !periodOpenOrgSet.contains(e);
			})) {
				this.getView().showTipNotification(ResManager.loadKDString("选择的组织中存在数据期间已关闭或未开启的组织，无法进行操作。", "ISSchemeDataCollectPlugin2_6", "fi-bcm-formplugin",new Object[0]));
			}
		}
	}
	
	/**
	 * 新建业务任务
	 */
	private void actionNewScheme() {
		String modelId = (String) getPageCache().get("KEY_MODEL_ID");
		DynamicObject year = (DynamicObject) getModel().getValue("year");
		DynamicObject period = (DynamicObject) getModel().getValue("period");
		TreeView tv = (TreeView) getControl("treeview_entity");
		Map<String, Object> orgNode = tv.getTreeState().getFocusNode();
		// With no focused node the org id is 0, so the lookup finds nothing and the company code
		// stays null.
		long orgId = (orgNode != null) ? Long.parseLong(orgNode.get("id").toString()) : 0;
		QFilter filter = new QFilter("model", "=", getModelId());
		filter.and(new QFilter("id", "=", orgId));
		DynamicObject orgObject = QueryServiceHelper.queryOne("bcm_entitymembertree", "id, number,longnumber", new QFilter[] { filter });
		String orgNumber = null;
		if (orgObject != null) {
			orgNumber = orgObject.getString("number");
		}
		if (year == null) {
			getView().showTipNotification(ResManager.loadKDString("请选择“财年”。", "ISSchemeDataCollectPlugin2_10", "fi-bcm-formplugin",new Object[0]));
			return;
		}
		if (period == null) {
			getView().showTipNotification(ResManager.loadKDString("请选择“期间”。", "ISSchemeDataCollectPlugin2_11", "fi-bcm-formplugin",new Object[0]));
			return;
		}
		// The model's root "Entity" node cannot own a task, so a lower node must be chosen.
		if ("Entity".equals(orgNumber)) {
			getView().showTipNotification(ResManager.loadKDString("请选择组织树形的非“组织”的其他节点。","ISSchemeDataCollectPlugin2_12","fi-bcm-formplugin",new Object[] { }));
			return;
		}
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_frommiddle");
		formShowParameter.setCustomParam("KEY_MODEL_ID", modelId);
		formShowParameter.setCustomParam("yearPkValue", year.getPkValue());
		formShowParameter.setCustomParam("periodPkValue", period.getPkValue());
		formShowParameter.setCustomParam("companycode", orgNumber);
		// 表示全部页签的主表数据
		formShowParameter.setCustomParam("location", "all");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "taskcloseback"));
		getView().showForm(formShowParameter);		
	}

	private void showModelOlapView(OperationStatus operationStatus) {
		if (!validate()) {
			return;
		}
		// Data can only be cleared from the entity tab, because the dimension scope is built from
		// the focused org.
		if (!isEntityTab()) {
			getView().showTipNotification(ResManager.loadKDString("请前往组织页签，进行清除操作。", "ISSchemeDataCollectPlugin2_13", "fi-bcm-formplugin",new Object[0]));
			return;
		}
		DynamicObject model = (DynamicObject) this.getModel().getValue("model");
		FormShowParameter formShowParameter = new FormShowParameter();
		String formid = "bcm_model_olap";
		ShowType showType = ShowType.Modal;
		formShowParameter.getOpenStyle().setShowType(showType);
		String caption = ResManager.loadKDString("多维数据清除", "ISSchemeDataCollectPlugin2_14", "fi-bcm-formplugin",new Object[0]);
		IFormView parentView = getView().getParentView();
		// VIEW opens the operation log page as a new main tab. Any other status opens the
		// data-clear form modally.
		if (OperationStatus.VIEW == operationStatus) {
			formid = "bcm_modelolap_recordpage";
			XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), parentView, formShowParameter);
			caption = ResManager.loadKDString("多维数据操作日志", "ISSchemeDataCollectPlugin2_15", "fi-bcm-formplugin",
					new Object[0]);
		}
		formShowParameter.setFormId(formid);
		formShowParameter.setCaption(caption + "-" + model.getString("name"));
		formShowParameter.setCustomParam("isShowLog", Boolean.TRUE);
		formShowParameter.setCustomParam("model", model.get("id"));
		formShowParameter.setCustomParam("operationStatus", Boolean.FALSE);
		formShowParameter.setCustomParam("isdatacollect", Boolean.TRUE);
		formShowParameter.setCustomParam("isEdit", Boolean.FALSE);
		Map<String, Map<Long, Integer>> dimensionScope = getDimensionScope();
		formShowParameter.setCustomParam("paramData", dimensionScope);
		parentView.showForm(formShowParameter);
		// The form is shown on the parent view, so its pending actions are sent from here.
		getView().sendFormAction(parentView);
	}

	/**
	 * 组装维度数据控制模版参数
	 */
	@SuppressWarnings("rawtypes")
	public Map<String, Map<Long, Integer>> getDimensionScope() {
		Map<String, Map<Long, Integer>> dataMap = new HashMap(16);
		Integer scope = 10;
		String[] dims = getAllFilterDim();
		IDataModel dataModel = this.getModel();
		DynamicObject model = (DynamicObject) this.getModel().getValue("model");
		for (String dim : dims) {
			Map<Long, Integer> dimMembers = new HashMap();
			// The focused entity gets scope 10, or 50 when "allsub" is ticked, so its descendants
			// are included. The focus node id must parse as a long.
			if (dim.equals("Entity")) {
				TreeView tree = getCurrentTree();
				String focusNodeId = tree.getTreeState().getFocusNodeId();
				boolean allSub = (Boolean) this.getModel().getValue("allsub");
				dimMembers.put(Long.valueOf(focusNodeId), scope);
				if (allSub) {
					dimMembers.put(Long.valueOf(focusNodeId), 50);
				}
			} else if (dim.equals("AuditTrail")) {
				QFBuilder qFBuilder = new QFBuilder();
				qFBuilder.add("model", "=", Long.valueOf(model.getLong("id")));
				qFBuilder.add("number", "=", "Integration");
				DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache("bcm_audittrialmembertree", "id, number", qFBuilder.toArray());
				if (dyn == null) {
					throw new KDBizException(String.format(ResManager.loadKDString("未找到编码为%s的成员审计线索。",
							"ISSchemeDataCollectPlugin2_16", "fi-bcm-formplugin", new Object[0]), "Integration"));
				}
				dimMembers.put(dyn.getLong("id"), 10);
			} else if (dim.equals("Process")) {
				QFBuilder qFBuilder = new QFBuilder();
				qFBuilder.add("model", "=", Long.valueOf(model.getLong("id")));
				qFBuilder.add("number", "=", "IRpt");
				DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache("bcm_processmembertree", "id, number", qFBuilder.toArray());
				if (dyn == null) {
					throw new KDBizException(String.format(ResManager.loadKDString("未找到编码为%s的成员过程。",
							"ISSchemeDataCollectPlugin2_17", "fi-bcm-formplugin", new Object[0]), "IRpt"));
				}
				dimMembers.put(dyn.getLong("id"), 10);
			} else {
				// Any other filter dimension is read from the form field named after it in lower
				// case, for example "Currency" becomes "currency". That field must hold a value.
				DynamicObject obj = (DynamicObject) dataModel.getValue(dim.toLowerCase(Locale.ENGLISH));
				dimMembers.put(obj.getLong("id"), 10);
			}
			dataMap.put(dim, dimMembers);
		}
		return dataMap;
	}
	
}
