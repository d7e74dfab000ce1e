/*
 * Manages the list of base-data mapping schemes in `bcm_bdmapping`. Toolbar clicks enable or
 * disable the selected rows, or open the base-data sync log list. The list only shows rows whose
 * model the current user can reach through role or member permissions. Deletion spans two hooks:
 * `beforeDoOperation` rejects enabled or referenced rows and stores their numbers in the page
 * cache under "numbers". `afterDoOperation` then reads those numbers for the operation log and
 * removes the cache entry. Enable and disable write status "1" or "0" directly, drop the shared
 * mapping cache and log the change.
 */
package kd.fi.bcm.formplugin.dimension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bcm.business.event.EventSubscriptionServiceHelper;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;

public class SetMappingListPlugin extends AbstractBaseListPlugin {

	@Override
	public void initialize() {
		super.initialize();
		// Import and export stay hidden for this list, and they are also among the buttons
		// disabled when the page permission check fails.
		getView().setVisible(false, "bar_import", "bar_export");
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();
		if ("bar_enable".equals(key) || "bar_disable".equals(key)) {
			BillList billList = getView().getControl("billlistap");
			ListSelectedRowCollection slts = billList.getSelectedRows();
			// Primary keys of the checked rows; an empty selection stops here with a tip and
			// nothing is loaded or saved.
			Object[] ids = slts.getPrimaryKeyValues();
			if (ids.length == 0) {
				getView().showTipNotification(
						ResManager.loadKDString("请选择要执行的数据。", "MyTemplatePlugin_4", "fi-bcm-formplugin", new Object[0]), 1000);
				return;
			}

			// Full objects are loaded so the status field can be changed and saved; if the load
			// yields nothing the click ends silently.
			DynamicObject[] dys = BusinessDataServiceHelper.load(ids, billList.getEntityType());

			String numbers = "";
			if (dys != null && dys.length > 0) {
				numbers = getNumberList(dys);
				// Cached here; a later delete replaces it with the numbers of the rows it removes.
				getPageCache().put("numbers", numbers);
			}else{
				return;
			}
			if ("bar_enable".equals(key)) {
				StringBuilder invalidNum = new StringBuilder();
				// Maps each model id to the number of the first selected row for it, so at most
				// one scheme per model can end up enabled. For example, selecting A and B of model
				// 5 flags B, and if C of model 5 is already enabled, A is flagged too.
				Map<String, String> repeat = new HashMap<>(16);
				for(DynamicObject obj : dys) {
					if(repeat.containsKey(obj.getString("model.id"))) {
						if (invalidNum.length() > 0) {
							invalidNum.append(",");
						}
						invalidNum.append(obj.getString("number"));
					}
					else {
						repeat.put(obj.getString("model.id"), obj.getString("number"));
						// The row's own id is excluded, so a row that is already enabled is not
						// flagged for conflicting with itself.
						QFilter filter = new QFilter("model", "=",obj.getLong("model.id"));
						filter.and(new QFilter("id", "!=", obj.getLong("id")));
						filter.and(new QFilter("status", "=", "1"));
						if(QueryServiceHelper.exists("bcm_bdmapping", new QFilter[]{filter})){
							if(invalidNum.length()>0)
							{
								invalidNum.append(",");
							}
							invalidNum.append(obj.getString("number"));
						}		
					}
				}

				// Any flagged number rejects the whole batch, so no selected row is enabled when
				// one conflicts.
				if (invalidNum.length() > 0) {
					getView().showTipNotification(String.format(ResManager.loadKDString("该体系存在已启用的方案。","SetMappingEditPlugin_19","fi-bcm-formplugin", new Object[0]),invalidNum.toString()));
					return;
				}
				
				// Status is set on every loaded row first and then saved in one call.
				Arrays.stream(dys).forEach(c -> c.set("status", "1"));
				SaveServiceHelper.save(dys);
				billList.refresh();
				getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "TemplateListPlugin_48", "fi-bcm-formplugin", new Object[0]),
						1000);
				OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("启用", "SetMappingEditPlugin_4", "fi-bcm-formplugin", "enable");
				OPDescMultiLangEnumBridge opDes = new OPDescMultiLangEnumBridge("“%s”启用映射关系成功。", "SetMappingEditPlugin_5", "fi-bcm-formplugin",
						OPDescMultiLangEnumBridge.genBridgeArgs(numbers));
				writeMultiLangLog(opName,opDes);
				
			} else {
				// Disabling has no conflict check; every selected row is set to "0" and saved.
				Arrays.stream(dys).forEach(c -> c.set("status", "0"));
				SaveServiceHelper.save(dys);
				billList.refresh();
				getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "TemplateListPlugin_49", "fi-bcm-formplugin", new Object[0]),
						1000);
				OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("禁用", "SetMappingEditPlugin_6", "fi-bcm-formplugin", "disable");
				OPDescMultiLangEnumBridge opDes = new OPDescMultiLangEnumBridge("“%s”禁用映射关系成功。", "SetMappingEditPlugin_7", "fi-bcm-formplugin",
						OPDescMultiLangEnumBridge.genBridgeArgs(numbers));
				writeMultiLangLog(opName,opDes);
			}
			// Runs after either branch, so cached mapping entries under this key prefix are
			// dropped and later reads see the new statuses.
			GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey("dim-basedata-mapping");
			// A failure here is only logged; the saved statuses are not rolled back.
			try {
				EventSubscriptionServiceHelper.setEventEnableAndDisEnableStatus(true);
			} catch (Exception e) {
				log.error("event subscription error :"+e);
			}
		}
		if("bar_log".equals(key)) {
			// Opens the list of `bcm_basedataimport` records through the `bcm_bdimport_log` form
			// in a new main tab of the current app.
			ListShowParameter param = new ListShowParameter();
			String billFormId = "bcm_basedataimport";
			param.setBillFormId(billFormId);
			String formId = "bcm_bdimport_log";
			param.setFormId(formId);
			param.setCaption(ResManager.loadKDString("基础资料同步日志","SetMappingEditPlugin_28",
						"fi-bcm-formplugin", new Object[0]));
			XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), getView(),param);
			getView().showForm(param);
		}
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
	}

	@Override
	public void listRowDoubleClick(ListRowClickEvent evt) {
	}

	/**
	 * Stops at the first referenced id: it cancels the operation and shows who refers to it, and
	 * the remaining ids are not checked.
	 */
	private void checkBindByModel(Object[] ids, BeforeDoOperationEventArgs args) {
		for (Object id : ids) {
			Pair<Boolean, String> isBind = checkBind(id);
			if (isBind.p1) {
				args.setCancel(true);
				getView().showTipNotification(String.format(
						ResManager.loadKDString("所选行被%1$s引用，不能删除。", "SetMappingEditPlugin_23", "fi-bcm-formplugin", new Object[0]),
						isBind.p2));
				return;
			}
		}

	}

	/**
	 * Loads only the entry fields needed for the reference check; returns null when no scheme has
	 * this id.
	 */
	private DynamicObject getMappingSetById(long id) {
		QFilter filters = new QFilter("id", "=", id);
		return BusinessDataServiceHelper.loadSingle("bcm_bdmapping", "entryentity.id, entryentity.cusname, entryentity.config, entryentity.dimension",
				filters.toArray());
	}

	/**
	 * Gathers the scheme's entry ids and checks two kinds of reference in order: dimension maps of
	 * schemes via `pubmappingid`, then formula mappings via `refid`. The cast requires the primary
	 * key to be a Long. A scheme without entries counts as unreferenced.
	 */
	private Pair<Boolean, String> checkBind(Object id) {
		DynamicObject mapSet = getMappingSetById((Long) id);
		if (null == mapSet || CollectionUtil.isEmpty(mapSet.getDynamicObjectCollection("entryentity"))) {
			return Pair.onePair(false, "");
		}
		List<Long> ids = new ArrayList<>(16);
		mapSet.getDynamicObjectCollection("entryentity").forEach(e -> {
			ids.add(e.getLong("id"));
		});
		//被方案的维度映射引用
		DynamicObjectCollection query = QueryServiceHelper.query("bcm_isdimmap", "scheme.number",
				new QFilter("pubmappingid", "in", ids).toArray());
		if (null != query && query.size() > 0) {
			StringBuilder sb = new StringBuilder(16);
			sb.append("[");
			Set<String> numberSet = new HashSet<>(16);
			for (DynamicObject obj : query) {
				// `Set.add` returns false for a number already seen, so each referring scheme is
				// listed once. Rows for S1, S1 and S2 give "[S1;S2;]".
				if (!numberSet.add(obj.getString("scheme.number"))) {
					continue;
				}
				sb.append(obj.getString("scheme.number"));
				sb.append(";");

			}
			sb.append("]");
			return Pair.onePair(true, sb.toString());
		}
		//公式取数
		DynamicObjectCollection query2 = QueryServiceHelper.query("bcm_dimensionmapnew", "id",
				new QFilter("refid", "in", ids).toArray());
		// Only the existence of a formula mapping matters here; the message names the kind of
		// reference, not the referring records.
		if (null != query2 && query2.size() > 0) {
			String str = ResManager.loadKDString("公式取数-维度映射", "DimensionMappingPlugin_0",
							"fi-bcm-formplugin", new Object[0]);
			return Pair.onePair(true, str);
		}
		return Pair.onePair(false, "");
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		// Starts from the app's model filter, then allows the union of models granted by role and
		// models allowed by member permissions.
		QFilter qFilter = ModelUtil.getModelQfilterByApp(this.getView());
		Set<Long> modelIds = new HashSet<>(10);
		Long at = Long.parseLong(RequestContext.get().getUserId()); // 用户ID
		modelIds.addAll(BcmFunPermissionHelper.getRoleModel(at, "bcm_model", ModelUtil.queryApp(this.getView()), "bcm_dimensionmanager", "47150e89000000ac"));
		// 成员权限控制，加入有权限的模型
		modelIds.addAll(MemberPermHelper.getLimitedModelListByUser());
		if (CollectionUtils.isNotEmpty(modelIds)) {
			qFilter.and(new QFilter("model", "in", (modelIds)));
		} else {
			// An empty model set adds a filter that is never true, so the list shows no rows
			// rather than every row.
			qFilter.and(QFilter.of("1 != 1"));
		}
		e.getQFilters().add(qFilter);

	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Only a delete with at least one selected row is checked; other operations pass through
		// unchanged.
		if(args.getSource() instanceof Delete && args.getListSelectedData().size()>0) {
			Object[] ids = args.getListSelectedData().getPrimaryKeyValues();
            QFBuilder qf= new QFBuilder("id", "in", ids).and("status","=","1");
            DynamicObjectCollection dys= QueryServiceHelper.query("bcm_bdmapping", "id",qf.toArray());
            // One enabled row among the selection cancels the whole delete with a tip to disable
            // it first.
            if (dys.size() > 0) {
                args.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("请先设置为禁用状态，再执行删除操作。", "SetMappingListPlugin_0", "fi-bcm-formplugin", new Object[0]));
				return;
            }
            // `checkBindByModel` may cancel the delete, but the numbers below are still cached;
            // the next delete or enable/disable overwrites them.
            checkBindByModel(ids, args);
            DynamicObjectCollection rows = QueryServiceHelper.query("bcm_bdmapping", "number", new QFilter("id", "in", ids).toArray());
            // Joined numbers for the log written in `afterDoOperation`, which runs later and has
            // no access to the selected rows.
            getPageCache().put("numbers", getNumberList(rows.toArray(new DynamicObject[0])));
		}
		
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		// Checks one permission item on the dimension manager for the current user. Without it the
		// list stays visible but its toolbar actions are disabled.
		boolean havePer=PermissionServiceHelper.checkPermission(Long.valueOf(RequestContext.get().getCurrUserId()), getView().getFormShowParameter().getServiceAppId(),
				"bcm_dimensionmanager","3E7+2X6S09FC");
		if (!havePer) {
			getView().showTipNotification(
					ResManager.loadKDString("您无此页面操作权限。", "SetMappingListPlugin_1", "fi-bcm-formplugin", new Object[0]));
			getView().setEnable(false, "bar_add","bar_delete","bar_enable","bar_disable","bar_import","bar_export","bar_refresh");
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		if (args.getSource() instanceof Delete) {
			// The log is written only when validation succeeded, using the numbers cached before
			// the delete. The cache entry is removed afterwards.
			boolean isSuccess = args.getOperationResult().getValidateResult().isSuccess();
			if (isSuccess) {
				String numbers = getPageCache().get("numbers");
				OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("删除", "SetMappingEditPlugin_8", "fi-bcm-formplugin", "delete");
				OPDescMultiLangEnumBridge opDes = new OPDescMultiLangEnumBridge("“%s”删除映射关系成功。", "SetMappingEditPlugin_9", "fi-bcm-formplugin",
						OPDescMultiLangEnumBridge.genBridgeArgs(numbers));
				writeMultiLangLog(opName,opDes);
				getPageCache().remove("numbers");
				IntegrationUtil.deleteSingMappingByAll();

			}
		}
	}

	@Override
	public void writeLog(String opName, String opDescription) {
		ILogService logService = ServiceFactory.getService(ILogService.class);
		// Every log entry is tied to the current model id and to the `bcm_bdmapping` entity.
		AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescription, getModelId(), "bcm_bdmapping");
		logService.addLog(logInfo);
	}

	/**
	 * Joins the "number" field of every object with "、" and adds no trailing separator. M1, M2 and
	 * M3 give "M1、M2、M3"; an empty array gives an empty string.
	 */
	private String getNumberList(DynamicObject[] dys) {
		StringBuilder stringBuffer = new StringBuilder();
		IntStream.range(0, dys.length).forEach(i -> {
			stringBuffer.append(dys[i].get("number"));
			if(i!=dys.length - 1) {
				stringBuffer.append("、");
			}
		});
		return stringBuffer.toString();
	}
	
}
