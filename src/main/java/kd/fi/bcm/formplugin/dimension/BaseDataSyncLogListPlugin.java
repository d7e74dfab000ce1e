/*
 * Backs a list of base-data sync failure records. The list shows nothing until both a model and a
 * base-data type are set; it then keeps rows of that model whose type equals the chosen type's
 * number. New data preselects the bcm_bdconfig entry numbered bos_org, and changing the model or
 * base data refreshes the list, which runs setFilter again. The reset button writes status '0' and
 * a blank error message straight to the database for the selected rows of the current model, then
 * refreshes so the list shows the change.
 */
package kd.fi.bcm.formplugin.dimension;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

/**
 * 基础数据同步失败记录
 *
 * @see AbstractBaseListPlugin
 */
public class BaseDataSyncLogListPlugin extends AbstractBaseListPlugin {

    /**
     * Key of the list control that both the reset action and refreshList read.
     */
    private static final String BILLLISTTAP = "billlistap";

    /**
     * Number of the bcm_bdconfig entry that afterCreateNewData preselects as base data.
     */
    private static final String DEFAULT_BASE_DATA_ID = "bos_org";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(final ItemClickEvent evt) {
        String key = evt.getItemKey();
        if ("btn_reset".equals(key)) {
            BillList billList = this.getView().getControl(BaseDataSyncLogListPlugin.BILLLISTTAP);
            // Primary keys of the ticked rows; an empty array stops the reset with a tip.
            Object[] ids = billList.getSelectedRows().getPrimaryKeyValues();
            if (ids.length == 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择要重置的记录。", "BaseDataSyncLogListPlugin_2", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // Both model id and row ids restrict the update, so a selected id from another model
            // is not touched; ids [11, 12] give "fid in (11,12)".
            DB.execute(BCMConstant.DBROUTE, "update t_bcm_bdimportentry set fstatus = '0',ferrormsg = ' ' where fmodelid = "
                    + this.getModelId() + " and fid in (" + Joiner.on(",").join(ids) + ")");
            // The update goes around the list's data source, so the list shows old status until it
            // is reloaded.
            refreshList();
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("“重置状态”成功。", "BaseDataSyncLogListPlugin_3", "fi-bcm-formplugin", new Object[0]));
        } else if ("btn_refresh".equals(key)) {
            refreshList();
        }
    }

    private void refreshList() {
        BillList billList = this.getView().getControl(BaseDataSyncLogListPlugin.BILLLISTTAP);
        billList.refresh();
    }

    /**
     * 字段值修改事件
     *
     * @param e 事件类
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Refreshing reruns setFilter, which reads the new model and base data.
        if ("model".equals(name) || "basedata".equals(name)) {
            this.refreshList();
        }
    }

    /**
     * 单据列表加载过滤
     *
     * @param e 事件类
     */
    @Override
    public void setFilter(final SetFilterEvent e) {
        long modelId = this.getModelId();
        DynamicObject baseData = ( DynamicObject ) getModel().getValue("basedata");
        // A model id of zero or less, or no base data, adds the always-false filter "1 != 1",
        // giving an empty list rather than unfiltered rows.
        if (modelId > 0 && baseData != null) {
            QFilter qFilter = new QFilter("executerecord.model", "=", modelId);
            qFilter.and("type", "=", baseData.getString("number"));
            e.getQFilters().add(qFilter);
        } else {
            e.getQFilters().add(QFilter.of("1 != 1"));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        this.refreshBillByUserSelect(Lists.newArrayList(), true);
        DynamicObject defaultBaseData = QueryServiceHelper.queryOne("bcm_bdconfig", "id,number",
                new QFilter("number", "=", BaseDataSyncLogListPlugin.DEFAULT_BASE_DATA_ID).toArray());
        // queryOne gives null when no entry has that number; base data then stays empty and
        // setFilter keeps the list empty.
        if (defaultBaseData != null) {
            this.setValue("basedata", defaultBaseData.getLong("id"));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
    }

    @Override
    public void writeLog(String opName, String opDescription) {
        ILogService logService = ServiceFactory.getService(ILogService.class);
        // The log entry carries the current model id and the entity key bcm_bdmapping.
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescription, this.getModelId(), "bcm_bdmapping");
        logService.addLog(logInfo);
    }

}
