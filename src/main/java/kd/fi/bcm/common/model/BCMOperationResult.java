package kd.fi.bcm.common.model;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.operate.result.OperationResult;

/**
 * An operation result that also keeps, per successful bill id, the message describing it.
 */
public class BCMOperationResult extends OperationResult {

    private static final long serialVersionUID = 1L;

    private final LinkedHashMap<String, String> successMsgMap = new LinkedHashMap<>(16);

    public void putSuccessMsgMap(String pkId, String message) {
        successMsgMap.put(pkId, message);
    }

    public Map<String, String> getSuccessMsgMap() {
        return successMsgMap;
    }
}
