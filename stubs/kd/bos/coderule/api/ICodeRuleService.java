// Stand-in for the host platform's code rule service (kd.bos), written from its callers.
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {
    String getNumber(String entityNumber, DynamicObject data, String orgId);

    String[] getBatchNumber(String entityNumber, DynamicObject data, String orgId, int count);

    String readNumber(String entityNumber, DynamicObject data, String orgId);

    CodeRuleInfo getCodeRule(String entityNumber, DynamicObject data, String orgId);

    boolean recycleNumber(CodeRuleInfo rule, DynamicObject data, String number);

    boolean recycleBatchNumber(String entityNumber, DynamicObject[] data, String orgId, String[] numbers);
}
