/*
 * Drives the adjustment-entry catalog tree by supplying the entity names, catalog type and filter
 * that the inherited tree logic uses, so only adjustment catalogs plus root nodes are loaded. The
 * model id passed in the form's custom parameters is cached and written to the model field when
 * data is created. Node clicks turn the add, delete and modify buttons on or off from the user's
 * catalog permissions. Confirmed deletions, and catalog dialogs that close with ids, write a
 * "maintain" operation log naming each catalog's number and name.
 */
package kd.fi.bcm.formplugin.adjust.catalog;

import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.template.AbstractTemplateTreePlugin;

public class AdjReportCatalogPlugin extends AbstractTemplateTreePlugin {

    @Override
    protected String getEntryEntity() {
        return "bcm_rptadjust";
    }

    @Override
    protected String getCatalogType() {
        return TemplateCatalogTypeEnum.ADJCATALOG.getType() + "";
    }

    @Override
    protected String getTemplateCataLogEntryEntity() {
        return "bcm_adjustcatalogscope";
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The custom parameter must be present, because calling toString on it fails with a null
        // pointer if the form was opened without KEY_MODEL_ID.
        this.getPageCache().put("KEY_MODEL_ID", this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID").toString());
        this.getModel().setValue("model", // 模型
                this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        super.afterCreateNewData(e);
    }

    @Override
    protected void treeNodeClick1(Long nodeId) {
        super.treeNodeClick1(nodeId);
        if ("bcm_rptadjust".equals(this.getEntryEntity())) {
            // Users with root permission on the model skip the per-catalog check and always get
            // the buttons enabled.
            boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(this.getModelId()));
            if(!adminUserBol) {
                // For other users, a node listed in the model's read-only permission classes for
                // template catalogs disables adding, deleting and modifying, and the early return
                // keeps the enable call below from undoing that.
                Set<Long> readOnlySet = PermClassCache.getPermClassIds(this.getModelId(), "bcm_templatecatalog", DataTypeEnum.READ);
                if (readOnlySet.contains(nodeId)) {
                    getView().setEnable(false, "btn_addnew", "btn_delete","btn_modify");
                    return;
                }
            }
            getView().setEnable(true, "btn_addnew","btn_delete","btn_modify");
        }
    }

    @Override
    protected QFilter getCatalogtypeQFilter() {
        // Root nodes (parent id 0) pass whatever their catalog type, so the tree keeps its top
        // node while other catalog types are filtered out.
        return new QFilter("catalogtype", "=", TemplateCatalogTypeEnum.ADJCATALOG.getType() + "").or("parent.id", "=", 0);
    }

    @Override
    protected Object[] queryTemplateByCatalogIds(List<Long> pks) {
        return new DynamicObject[0];
    }

    @Override
    protected String getRootName() {
        return ResManager.loadKDString("分录分类", "AdjReportCatalogPlugin_0", "fi-bcm-formplugin", new Object[0]);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        TreeView templatecatalog = this.getView().getControl("templatecatalog");
        List<String> selectedNodeId = templatecatalog.getTreeState().getSelectedNodeId();
        // Number and name are read before super.confirmCallBack so they are known when the log is
        // written. With several selected nodes only the last one's values remain, and with none
        // both stay empty and no log is written.
        String number = "";
        String name = "";
        for (String s : selectedNodeId) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(s), "bcm_templatecatalog", "number,name");
            number = dynamicObject.getString("number");
            name = dynamicObject.getString("name");
        }
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        // Only a confirmed delete, where the answer to deletecatalog_comfirm is "yes", is logged.
        if ("deletecatalog_comfirm".equalsIgnoreCase(callBackId) && mbce.getResultValue().equalsIgnoreCase("yes")) {
            if (!number.isEmpty() && !name.isEmpty()) {
                writeMultiLangLog(
                        new OpNameMultiLangEnumBridge("维护", "AdjReportCatalogPlugin_1", "fi-bcm-formplugin", "maintain"),
                        new OPDescMultiLangEnumBridge("“%1$s %2$s”维护成功。", "AdjReportCatalogPlugin_2", "fi-bcm-formplugin", new String[]{number, name}));

            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // getEntryEntity in this class returns bcm_rptadjust, so this branch runs instead of the
        // inherited handling. It shows a success notice only when the dialog returned data, and
        // reloads the tree either way.
        if ("bcm_rptadjust".equals(this.getEntryEntity())) {
            if(closedCallBackEvent.getReturnData()!=null)
                getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AdjustLayoutSettingPlugin_16", "fi-bcm-formplugin", new Object[0]));
            refrushTree();
        } else {
            super.closedCallBack(closedCallBackEvent);
        }
        if ("bcm_templatecatalog".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
            // For the catalog dialog the return data is a list of catalog ids. Each id is looked
            // up and logged, ids with no matching record are skipped, and a null list ends the
            // method.
            List returnData = (List) closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            for (Object returnDatum : returnData) {
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_templatecatalog", "number,name", new QFBuilder("id", "=", Long.valueOf(returnDatum.toString())).toArray());
                if (dynamicObject == null) {
                    continue;
                }
                String number = dynamicObject.getString("number");
                String name = dynamicObject.getString("name");
                writeMultiLangLog(
                        new OpNameMultiLangEnumBridge("维护", "AdjReportCatalogPlugin_1", "fi-bcm-formplugin", "maintain"),
                        new OPDescMultiLangEnumBridge("“%1$s %2$s”维护成功。", "AdjReportCatalogPlugin_2", "fi-bcm-formplugin", new String[]{number, name}));
            }
        }
    }

}
