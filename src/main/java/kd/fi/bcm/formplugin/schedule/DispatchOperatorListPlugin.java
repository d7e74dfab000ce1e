/*
 * Handles the dispatch operator list. Deletion is blocked when any selected row is a system-preset
 * operator (issys), and operators are reloaded through IntelligentScheduleConfigHelper after every
 * list operation. Clicking a hyperlink opens the record in a modal form instead of the default
 * handling, read-only for preset records.
 */
package kd.fi.bcm.formplugin.schedule;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.task.common.IntelligentScheduleConfigHelper;

/**
 * 调度操作符列表
 */
public class DispatchOperatorListPlugin extends AbstractBaseListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Delete){
            ListSelectedRowCollection listSelectedData = args.getListSelectedData();
            // With nothing selected, the delete goes on to the default handling unchanged.
            if (listSelectedData.isEmpty()){
                return;
            }else{
                ListSelectedRowCollection rowCollection = listSelectedData.getBillListSelectedRowCollection();
                List<Object> ids = rowCollection.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
                // Loads the issys flag for all selected ids in one query and maps id to flag, so
                // each row is checked without a further query.
                DynamicObjectCollection query = QueryServiceHelper.query("bcm_dispatchoperator", "id,issys", new QFBuilder("id", "in", ids).toArray());
                Map<Object, Boolean> sysMap = query.stream().collect(Collectors.toMap(dyn -> dyn.get("id"), dyn -> dyn.getBoolean("issys")));
                // A single preset row cancels the whole delete; for example, if three rows are
                // selected and one has issys true, none of them is deleted.
                boolean match = rowCollection.stream().anyMatch(row -> sysMap.get(row.getPrimaryKeyValue()));
                if (match){
                    this.getView().showTipNotification(ResManager.loadKDString("系统预置无法删除。","DispatchOperatorListPlugin_0","fi-bcm-formplugin",new Object[0]));
                    args.setCancel(true);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        IntelligentScheduleConfigHelper.initAllOperators();
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default link handling is cancelled so that the form built below opens instead.
        args.setCancel(true);
        Object primaryKeyValue = ((BillListHyperLinkClickEvent) args.getHyperLinkClickEvent()).getCurrentRow().getPrimaryKeyValue();
        DynamicObject object = QueryServiceHelper.queryOne("bcm_dispatchoperator", "id,issys", new QFBuilder("id", "=", primaryKeyValue).toArray());
        BillShowParameter billShowParameter = new BillShowParameter();
        // Preset operators open in view status, in which DispatchOperatorEditPlugin disables
        // saving; other operators keep the parameter's default status.
        if (object.getBoolean("issys")){
            billShowParameter.setStatus(OperationStatus.VIEW);
        }

        billShowParameter.setFormId("bcm_dispatchoperator");
        billShowParameter.setPkId(primaryKeyValue);
        billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(billShowParameter);
    }
}
