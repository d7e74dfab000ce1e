/*
 * Shows a list of check schemas to pick from. The list is limited to the caller's model, to an
 * optional createtype, and to rows that are either applyscope "0" or created by the current user.
 * A hyperlink click or OK returns a primary key to the caller and closes the list. Delete removes
 * the first selected schema after checking that it still exists, writes an operation log with its
 * name, and refreshes the list in place.
 */
package kd.fi.bcm.formplugin.check.schema;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

/**
 * 检查/合并对账-选择方案
 *
 */
public class CheckSchemaListPlugin extends AbstractBaseListPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok", "btndel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The caller's model id is copied into the page cache as text under KEY_MODEL_ID.
        Long modelId = LongUtil.toLong2(getFormCustomParam("KEY_MODEL_ID"));
        this.getPageCache().put("KEY_MODEL_ID", modelId.toString());
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        // The filter reads the custom parameters directly, not the page-cache copy.
        Long modelId = LongUtil.toLong2(getFormCustomParam("KEY_MODEL_ID"));
        String createtype = (String) getFormCustomParam("createtype");
        QFilter qFilter = new QFilter("model", "=", modelId);
        // A null or empty createtype adds no createtype condition, so schemas of every createtype
        // in the model are listed.
        if (StringUtils.isNotEmpty(createtype)){
            qFilter.and("createtype", "=", createtype);
        }
        // Combined filter: model = id AND [createtype = x] AND (applyscope = "0" OR creator =
        // current user). For example, user 42 sees every applyscope "0" schema of the model plus
        // those user 42 created, whatever their scope.
        QFilter scope = new QFilter("applyscope", "=", "0");
        scope.or("creator", "=", RequestContext.get().getCurrUserId());
        qFilter.and(scope);

        e.addCustomQFilter(qFilter);

    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Cancelling the default hyperlink handling makes the click act as a selection.
        args.setCancel(true);
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        // Returns the focused row's key, which need not be a checked row.
        this.getView().returnDataToParent(list.getFocusRowPkId());
        this.getView().close();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            if (selectedRows.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择方案。", "CheckSchemaListPlugin_1", "fi-bcm-formplugin"));
                return;
            }
            // When several rows are checked, only the first one's key is returned.
            this.getView().returnDataToParent(selectedRows.get(0).getPrimaryKeyValue());
            this.getView().close();
        } else if ("btndel".equals(key)) {

            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            if (selectedRows.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择方案。", "CheckSchemaListPlugin_1", "fi-bcm-formplugin"));
                return;
            }
            String selectProperties = "id,name";
            // The schema is re-read both to confirm that it still exists and to fetch its name for
            // the log.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_checkschema", selectProperties, new QFilter("id", "=", selectedRows.get(0).getPrimaryKeyValue()).toArray());
            if (dynamicObject == null) {
                this.getView().showTipNotification(ResManager.loadKDString("方案已被删除,请重新打开对账方案列表后再操作。", "CheckSchemaListPlugin_2", "fi-bcm-formplugin"));
                return;
            }
            // Only the first selected schema is deleted; any other selected rows are left as they
            // are.
            DeleteServiceHelper.delete("bcm_checkschema", new QFilter("id", "=", selectedRows.get(0).getPrimaryKeyValue()).toArray());
            OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("删除方案", "CheckSchemaListPlugin_3", "fi-bcm-formplugin", "delete");
            OPDescMultiLangEnumBridge opDesc = new OPDescMultiLangEnumBridge("删除方案%s成功。", "CheckSchemaListPlugin_4", "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{dynamicObject.getString("name")}));
            writeMultiLangLog(opName, opDesc);
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "CheckSchemaListPlugin_5", "fi-bcm-formplugin"));

            // The list is refreshed so that the deleted row no longer shows.
            BillList billList = this.getControl("billlistap");
            billList.refresh();
        }
    }
}
