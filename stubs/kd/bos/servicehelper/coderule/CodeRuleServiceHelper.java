// Stand-in for the host platform's code rule service helper (kd.bos), written from its callers.
package kd.bos.servicehelper.coderule;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.ServiceFactory;

public class CodeRuleServiceHelper {
    public static String[] getBatchNumber(String entityNumber, DynamicObject data, String orgId, int count) {
        return ServiceFactory.getService(ICodeRuleService.class).getBatchNumber(entityNumber, data, orgId, count);
    }
}
