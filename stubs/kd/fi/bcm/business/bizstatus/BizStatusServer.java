// Stand-in for the application's business-status engine (the server that tells which cells are locked and why).
// This stand-in knows no lock rule, so no combination is reported locked.
package kd.fi.bcm.business.bizstatus;

import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.business.bizstatus.access.BizStatusAccessFactory;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.StatusResult;

public class BizStatusServer {

    public static Map<String, StatusResult> queryStatus(BizStatusContext context) {
        return new HashMap<>(1);
    }

    public static Map<String, StatusResult> queryExtStatus(BizStatusContext context) {
        return new HashMap<>(1);
    }

    public static String getLockMsg(BizStatusContext context, int code) {
        for (BizStatusAccessFactory.StatusCodeEnum e : BizStatusAccessFactory.StatusCodeEnum.values()) {
            if (e.getCode() == code) {
                return e.name();
            }
        }
        return null;
    }
}
