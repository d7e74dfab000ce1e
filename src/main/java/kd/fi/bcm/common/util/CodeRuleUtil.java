package kd.fi.bcm.common.util;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Numbers given by the entity's numbering rule.
 */
public final class CodeRuleUtil {

    private CodeRuleUtil() {
    }

    /**
     * Hands a number taken from the entity's numbering rule back to it (a record of the entity with the number in
     * the property gave it), so that the rule gives it again.
     */
    public static boolean recycleCodeRuleNumber(String entityNumber, String property, String number, String recycleNumber) {
        ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entityNumber);
        record.set(property, number);
        CodeRuleInfo rule = service.getCodeRule(entityNumber, record, null);
        return service.recycleNumber(rule, record, recycleNumber);
    }
}
