/*
 * Handles the add and edit form for a dispatch operator. It disables the save button in view
 * status and cancels a save when another bcm_dispatchoperator record already has the same type.
 * After any operation it reloads all operators through IntelligentScheduleConfigHelper.
 */
package kd.fi.bcm.formplugin.schedule;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.task.common.IntelligentScheduleConfigHelper;

/**
 * 修改和新增调度操作符
 */
public class DispatchOperatorEditPlugin extends AbstractBasePlugIn {


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 查看状态下不允许保存
        if (getView().getFormShowParameter().getStatus().equals(OperationStatus.VIEW)){
            this.getView().setEnable(Boolean.FALSE,"btn_save");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Save){
            // The duplicate type check runs on every save; when editing, the current record is excluded.
            // 进行查重判断，不能提交相同的操作类型
            QFBuilder qfBuilder = new QFBuilder("type", "=",this.getModel().getValue("type"));
            // Outside add-new status the record already exists, so its own id is excluded; without
            // this, saving an unchanged record would match itself and be rejected.
            if (!getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)){
                qfBuilder.add("id", "!=", this.getModel().getDataEntity().getPkValue());
            }
            boolean exist = QueryServiceHelper.exists("bcm_dispatchoperator", qfBuilder.toArray());
            if (exist) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("已存在相同的操作类型。","DispatchOperatorEditPlugin_0","fi-bcm-formplugin",new Object[0]));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Runs after every operation on the form, whatever its kind.
        IntelligentScheduleConfigHelper.initAllOperators();
    }
}
