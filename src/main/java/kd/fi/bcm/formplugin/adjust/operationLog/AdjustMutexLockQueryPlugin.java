/*
 * Lists the adjust network mutex locks held by Redis-backed lockers in a grid and lets the user
 * release the selected ones. Both creating the form and btn_query call doQuery, which gathers lock
 * infos for every lock operation type, clears the grid and fills it again. btn_deletelock turns
 * the selected rows into release descriptors, passes them to the LOCK_ADJUSTREDIS locker and then
 * calls doQuery again.
 */
package kd.fi.bcm.formplugin.adjust.operationLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.fi.bcm.business.adjust.factory.adjustLockOper.AdjustLockOperFactory;
import kd.fi.bcm.business.adjust.factory.adjustLockOper.AdjustRedisOperLocker;
import kd.fi.bcm.business.adjust.factory.adjustLockOper.BcmMutexLockDataInfo;
import kd.fi.bcm.business.adjust.factory.adjustLockOper.IOperLocker;
import kd.fi.bcm.business.adjust.model.AdjustApplicationLocker;
import kd.fi.bcm.common.enums.adjust.AdjustLockOperTypeEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.dataquery.MainQueryPlugin;

public class AdjustMutexLockQueryPlugin extends MainQueryPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering the toolbar is what routes btn_query and btn_deletelock clicks to itemClick.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        doQuery();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case "btn_query": {
                doQuery();
                break;
            }
            case "btn_deletelock": {
                EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
                // Every selected row is released through the LOCK_ADJUSTREDIS locker, whichever
                // lock type listed it.
                IOperLocker locker =AdjustLockOperFactory.getLockerInstance(AdjustLockOperTypeEnum.LOCKTYPE.LOCK_ADJUSTREDIS);
                List<Map<String, Object>> lockers =new ArrayList(entryGrid.getSelectRows().length);
                for (int row : entryGrid.getSelectRows()) {
                    // Each descriptor is built from the row's grid columns, with isStrict fixed at
                    // true. With no rows selected, an empty list is passed on and the success
                    // notice still appears.
                    lockers.add(MapInitHelper.ofMap("dataObjId", getModel().getValue("dataobjid", row),
                            "groupId", getModel().getValue("groupid", row),
                            "entityKey", getModel().getValue("entitykey", row),
                            "isStrict", true,
                            "operationKey", getModel().getValue("operationkey", row)));
                }
                locker.batchRelease(lockers);
                // Querying again drops the released locks from the grid.
                doQuery();
                this.getView().showSuccessNotification(ResManager.loadKDString("网络互斥删除成功。", "AdjustMutexLockQueryPlugin_1", "fi-bcm-formplugin", new Object[0]));
                break;
            }
            default:
        }
    }


    private void doQuery() {
        List<BcmMutexLockDataInfo> lockDataInfoList = new ArrayList(16);
        for (AdjustLockOperTypeEnum lockOperType : AdjustLockOperTypeEnum.values()) {
            IOperLocker locker = AdjustLockOperFactory.getLockerInstance(AdjustApplicationLocker.getLockType(lockOperType));
            // Lockers that are not Redis-backed are skipped, so only their lock types appear in
            // the list.
            if (locker instanceof AdjustRedisOperLocker) {
                lockDataInfoList.addAll(locker.getAllLockInfos(lockOperType.entityKey()).values());
            }
        }
        // Every existing row is deleted before refilling; with three rows the indices passed are
        // {0, 1, 2}. Without this step, rows would pile up across queries.
        getModel().deleteEntryRows("entryentity", IntStream.range(0, getModel().getEntryRowCount("entryentity")).toArray());
        if (!CollectionUtil.isEmpty(lockDataInfoList)) {
            int row = 0;
            // Rows are created in one batch sized to the list, and row follows list order, so each
            // lock info fills the row created for it.
            getModel().batchCreateNewEntryRow("entryentity", lockDataInfoList.size());
            getModel().beginInit();
            for (BcmMutexLockDataInfo lockDataInfo : lockDataInfoList) {
                getModel().setValue("operationkey", lockDataInfo.getOperationKey(), row);
                getModel().setValue("entitykey", lockDataInfo.getEntityNumber(), row);
                getModel().setValue("groupid", lockDataInfo.getGroupId(), row);
                getModel().setValue("dataobjid", lockDataInfo.getDataObjId(), row);
                getModel().setValue("user", LongUtil.toLong(lockDataInfo.getUserId()), row);
                // The locked time is read as a long and passed to Date, which treats it as
                // milliseconds since the epoch.
                getModel().setValue("locketime", new Date(LongUtil.toLong(lockDataInfo.getLockedTime())), row);
                getModel().setValue("client", lockDataInfo.getClient(), row);
                row++;
            }
            getModel().endInit();
        }
        // The grid is refreshed even when no locks were found, so its cleared state is shown.
        getView().updateView("entryentity");
    }

    /**
     * 设置提示消息
     *
     * @param msg 提示消息
     */
    @Override
    protected void setMsg(String msg) {

    }
}
