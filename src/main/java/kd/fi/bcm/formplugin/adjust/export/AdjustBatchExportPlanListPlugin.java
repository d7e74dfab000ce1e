/*
 * Shows the export plans of one model as a picker list and handles its delete and set-default
 * actions. The list is limited to plans of the current model that the current user created or
 * whose apply scope is "2". Clicking a plan name returns its id to the parent view and closes this
 * view. Delete asks for confirmation first and then clears the plan from the user configs that
 * referenced it. Set-default records the plan in the current user's adjust config. That default is
 * shown by setting defaultflag on the matching row each time page data is packaged. Each action
 * uses the first selected row and first checks that the plan still exists.
 */
package kd.fi.bcm.formplugin.adjust.export;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.servicehelper.AdjustUserConfigHelper;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

public class AdjustBatchExportPlanListPlugin extends AbstractBaseListPlugin {
    @Override
    public void initialize() {
        super.initialize();
        BillList billList = this.getControl("billlistap");
        // The same filter is set here for the first load and is also appended in setFilter, so it
        // still applies when the list's filters are rebuilt.
        billList.setFilter(getBillListFilter());
        billList.addSetFilterListener(this::setFilter);
        billList.addBeforePackageDataListener(this::beforePackageData);
        billList.addHyperClickListener(this::hyperLinkClick);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 模型id
        Long modelId = LongUtil.toLong(this.getFormCustomParam("KEY_MODEL_ID"));
        this.getPageCache().put("KEY_MODEL_ID", modelId.toString());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_delete", "btn_default");
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        DynamicObjectCollection pageData = e.getPageData();
        // Reads the current user's adjust config for this model; only the default plan's id is
        // used.
        DynamicObject config = AdjustUserConfigHelper.queryAdjustUserConfig(this.getModelId(), LongUtil.toLong(RequestContext.get().getUserId()), "id,adjustexportplan.id");
        if (config != null) {
            // Only the first row whose id equals the default plan id is flagged, and only in the
            // page data being shown, not in the stored plan; if the default plan is not on the
            // current page, no row is flagged.
            Optional<DynamicObject> optional = pageData.stream().filter(r -> r.get("id").equals(config.getLong("adjustexportplan.id"))).findFirst();
            optional.ifPresent(dy -> dy.set("defaultflag", true));
        }
    }

    /**
     * 方案名称列点击
     */
    private void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        BillList billList = (BillList) evt.getSource();
        // Uses the row under focus, not the selected rows, as the clicked plan.
        Object id = billList.getFocusRowPkId();
        if ("name".equals(fieldName)) {
            // The plan may have been deleted since the list was loaded, so the list is refreshed
            // to drop the stale row before the error is raised.
            if (!QueryServiceHelper.exists("bcm_adjustexportplan", id)) {
                billList.refresh();
                throw new KDBizException(ResManager.loadKDString("所选数据已被删除，请重新选择方案。", "AdjustBatchExportPlugin_39", "fi-bcm-formplugin"));
            }
            Map<String, String> m = new HashMap<>(16);
            m.put("id", id.toString());
            this.getView().returnDataToParent(m);
            this.getView().close();
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btn_delete".equals(key)) {
            deletePlan();
        } else if ("btn_default".equals(key)) {
            setDefaultPlan();
        }
    }

    /**
     * 设置默认方案
     */
    private void setDefaultPlan() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请先选择要处理的方案。", "AdjustBatchExportPlugin_40", "fi-bcm-formplugin"));
        }
        // When several rows are selected, only the first one becomes the default.
        Object id = selectedRows.get(0).getPrimaryKeyValue();
        if (QueryServiceHelper.exists("bcm_adjustexportplan", id)) {
            Long userId = LongUtil.toLong(RequestContext.get().getUserId());
            // The plan name is read only for the log text, which falls back to an empty name if
            // the query returns nothing.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_adjustexportplan", "id,name", new QFilter[]{new QFilter("id", "=", id)});
            Map<String, Object> param = new HashMap<>(16);
            param.put("adjustexportplan", selectedRows.get(0).getPrimaryKeyValue());
            // The helper receives the model, the user and a field map that holds the plan id under
            // the adjustexportplan field of the user config.
            AdjustUserConfigHelper.addOrUpdateAdjustConfig(this.getModelId(), userId, param);
            this.writeLogWithEntityNumber("bcm_adjustexportplan",
                    new OpNameMultiLangEnumBridge("设置默认方案", "AdjustBatchExportPlugin_41", "fi-bcm-formplugin", "set default scheme"),
                    new OPDescMultiLangEnumBridge("“%s”设置为默认方案成功。",
                            "AdjustBatchExportPlugin_42", "fi-bcm-formplugin",
                            OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{dynamicObject == null ? "" : dynamicObject.getString("name")})));
            // Refreshing repackages the page data, so beforePackageData moves defaultflag onto the
            // newly chosen row.
            billList.refresh();
        } else {
            billList.refresh();
            throw new KDBizException(ResManager.loadKDString("所选数据已被删除，请重新选择方案。", "AdjustBatchExportPlugin_39", "fi-bcm-formplugin"));
        }

    }

    /**
     * 删除导出方案
     */
    private void deletePlan() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请先选择要处理的方案。", "AdjustBatchExportPlugin_40", "fi-bcm-formplugin"));
        }
        // Only existence is checked here; the actual delete runs in confirmCallBack after the user
        // presses OK.
        if (QueryServiceHelper.exists("bcm_adjustexportplan", selectedRows.get(0).getPrimaryKeyValue())) {
            // 删除确认弹窗
            this.getView().showConfirm(ResManager.loadKDString("确认是否删除？", "CheckTmplListPlugin_22", "fi-bcm-formplugin"),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("callbackid_del_confirm", this));
        } else {
            billList.refresh();
            throw new KDBizException(ResManager.loadKDString("所选数据已被删除，请重新选择方案。", "AdjustBatchExportPlugin_39", "fi-bcm-formplugin"));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        // The delete runs only for this dialog's callback id and a Yes result; Cancel or another
        // callback leaves everything unchanged.
        if ("callbackid_del_confirm".equals(callBackId) && MessageBoxResult.Yes.equals(mbce.getResult())) {
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // The selection is read again when the confirmation closes, and its first row is the
            // plan that gets deleted.
            Long id = LongUtil.toLong(selectedRows.get(0).getPrimaryKeyValue());
            // The name is read before the delete because the record cannot be queried afterward;
            // it is used only in the log message.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_adjustexportplan", "id,name", new QFilter[]{new QFilter("id", "=", id)});
            DeleteServiceHelper.delete("bcm_adjustexportplan", new QFilter[]{new QFilter("id", "=", id)});
            // Only the users who had chosen the deleted plan as their default lose it.
            DynamicObject[] configs = BusinessDataServiceHelper.load("bcm_adjustuserconfig", "id,adjustexportplan",
                    new QFilter[]{new QFilter("model", "=", this.getModelId()), new QFilter("adjustexportplan", "=", id)});
            // The reference is set to null rather than deleting the config rows, so the rest of
            // each user's config is kept.
            for (DynamicObject config : configs) {
                config.set("adjustexportplan", null);
            }
            SaveServiceHelper.save(configs);
            String msg = ResManager.loadKDString("删除成功。",
                    "RptAdjustdListPlugin_52", "fi-bcm-formplugin");
            this.getView().showSuccessNotification(msg);
            this.writeLogWithEntityNumber("bcm_adjustexportplan", OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.DELETE.getMultiLangEnumBridge(), "delete"),
                    new OPDescMultiLangEnumBridge(
                            "%s删除成功。", "RptAdjustdListPlugin_140", "fi-bcm-formplugin",
                            OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{dynamicObject == null ? "" : dynamicObject.getString("name")})));
            // The refresh removes the deleted row from the list.
            billList.refresh();
        }
    }

    /**
     * 设置过滤
     */
    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        List<QFilter> qFilters = event.getQFilters();
        // When the event carries no filter list, nothing is appended.
        if (qFilters != null) {
            qFilters.add(getBillListFilter());
        }
    }

    private QFilter getBillListFilter() {
        // The combined filter is model equals current model AND (creator equals current user OR
        // applyscope equals "2"); for example, another user's plan in this model is shown only
        // when its applyscope is "2".
        QFilter filter1 = new QFilter("model", "=", this.getModelId());
        QFilter filter2 = new QFilter("creator", "=", LongUtil.toLong(RequestContext.get().getUserId()));
        filter2.or("applyscope", "=", "2");
        filter1.and(filter2);
        return filter1;
    }


}
