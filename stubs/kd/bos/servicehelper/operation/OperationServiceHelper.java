// Stand-in for the host platform's operation service (kd.bos): save and delete operations on the data store.
package kd.bos.servicehelper.operation;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import standin.DataStore;
import standin.Entities;

public class OperationServiceHelper {
    /** Bill status set by the status operations: submit B, audit C, unsubmit / unaudit back to A. */
    private static final Map<String, String> STATUS = Map.of("submit", "B", "audit", "C", "unsubmit", "A",
            "unaudit", "A");

    /** "save" writes the objects; a key ending in "del"/"delete" removes the rows with the given ids; submit/audit
     *  (and their undo) set the bill status. */
    public static OperationResult executeOperate(String operationKey, String entityName, Object[] data, OperateOption option) {
        OperationResult result = new OperationResult();
        String key = operationKey.toLowerCase();
        for (Object o : data) {
            if (key.equals("save") && o instanceof DynamicObject) {
                Entities.save((DynamicObject) o);
                result.addSuccessPkId(((DynamicObject) o).getPkValue());
            } else if (key.endsWith("del") || key.endsWith("delete")) {
                Object pk = o instanceof DynamicObject ? ((DynamicObject) o).getPkValue() : o;
                if (DataStore.get().remove(entityName, pk)) {
                    result.addSuccessPkId(pk);
                } else {
                    missing(result, entityName, pk);
                }
            } else if (STATUS.containsKey(key)) {
                Object pk = o instanceof DynamicObject ? ((DynamicObject) o).getPkValue() : o;
                Map<String, Object> row = DataStore.get().row(entityName, pk);
                if (row != null) {
                    row.put(row.containsKey("status") && !row.containsKey("billstatus") ? "status" : "billstatus", STATUS.get(key));
                    DataStore.get().change("update " + entityName + " " + pk + " status " + STATUS.get(key));
                    result.addSuccessPkId(pk);
                } else {
                    missing(result, entityName, pk);
                }
            } else {
                OperateErrorInfo err = new OperateErrorInfo();
                err.setMessage("operation " + operationKey + " is not defined for " + entityName);
                result.addErrorInfo(err);
            }
        }
        result.setBillCount(data.length);
        return result;
    }

    /** The error of an operation on a row the entity does not hold. */
    private static void missing(OperationResult result, String entityName, Object pk) {
        OperateErrorInfo err = new OperateErrorInfo();
        err.setPkValue(pk);
        err.setMessage("no " + entityName + " " + pk);
        result.addErrorInfo(err);
    }
}
