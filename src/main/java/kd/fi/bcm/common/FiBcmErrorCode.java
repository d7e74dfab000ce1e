package kd.fi.bcm.common;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * The module's error codes: a code and its message, with %s for the arguments the exception is given.
 */
public class FiBcmErrorCode {

    private static final Map<String, String[]> MESSAGES = new HashMap<>(8);

    static {
        MESSAGES.put("fi.bcm.importFailed", new String[]{"导入失败：%s", "FiBcmErrorCode_0"});
        MESSAGES.put("fi.bcm.dataNotExist", new String[]{"%s数据不存在。", "FiBcmErrorCode_1"});
        MESSAGES.put("fi.bcm.scenarioEmpty", new String[]{"场景不能为空。", "FiBcmErrorCode_2"});
        MESSAGES.put("fi.bcm.scenarioVersionError", new String[]{"场景版本错误。", "FiBcmErrorCode_3"});
    }

    private FiBcmErrorCode() {
    }

    /**
     * The error of the code; a code without a message of its own shows the code.
     */
    public static ErrorCode create(String code) {
        String[] message = MESSAGES.get(code);
        return new ErrorCode(code, message == null ? code : ResManager.loadKDString(message[0], message[1], "fi-bcm-common"));
    }
}
