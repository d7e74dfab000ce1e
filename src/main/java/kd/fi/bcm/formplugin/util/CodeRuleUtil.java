/*
 * Thin wrappers around the platform ICodeRuleService for getting, reading and recycling numbers
 * from an entity's coding rule. Each call fetches the service again and builds a data object for
 * the entity, which is the record the rule is evaluated against. When a property name is given,
 * that field is set to the current time before the rule runs.
 */
package kd.fi.bcm.formplugin.util;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.spread.model.DimMember;

/**
 * 取号规则编码生成工具
 *
 */

public class CodeRuleUtil {

    /**
     * 单个
     */
    public static String getCodeRuleNumber(String entityNumber, String property) {
        // The object is a blank new instance of the entity, so the rule sees only its default
        // values, plus the time field if one is named.
        ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(entityNumber);
        if (property != null) {
            dy.set(property, TimeServiceHelper.getCurrentSystemTime());
        }
        return service.getNumber(entityNumber, dy, null);
    }

    /**
     * Requests num numbers in one call, all evaluated against the same blank template object.
     */
    public static String[] getBatchCodeRuleNumber(String entityNumber, String property, int num) {
        ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(entityNumber);
        if (property != null) {
            // This batch variant fills the time field from TimeServiceHelper.now, whereas the
            // single variants use getCurrentSystemTime.
            dy.set(property, TimeServiceHelper.now());
        }
        return service.getBatchNumber(entityNumber, dy, null, num);
    }

    public static String getCodeRuleNumberWithDim(String entityNumber, String property, DimMember addtomember) {
        ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");
        // Loads the stored record whose id is the dimension member's id, instead of a blank one,
        // so the rule is evaluated against that record's saved field values.
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(addtomember.getId(), entityNumber);
        if (property != null) {
            dy.set(property, TimeServiceHelper.getCurrentSystemTime());
        }
        return service.getNumber(entityNumber, dy, null);
    }

    /**
     * The caller supplies the object, so its current field values drive the rule for all num
     * numbers.
     */
    public static String[] getDimensionNumber(String entityNumber, DynamicObject member, int num) {
        ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");
        return service.getBatchNumber(entityNumber, member, null, num);

    }

    /**
     * Looks up the rule that applies to the entity for a blank instance.
     */
    public static CodeRuleInfo getCodeRuleInfo(String entityNumber) {
        ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(entityNumber);
        return service.getCodeRule(entityNumber, dy, null);
    }

    public static String readCodeRuleNumber(String entityNumber, String property) {
        ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(entityNumber);
        if (property != null) {
            dy.set(property, TimeServiceHelper.getCurrentSystemTime());
        }
        // Uses readNumber rather than getNumber, with the same kind of blank object and optional
        // time field.
        return service.readNumber(entityNumber, dy, null);
    }

    /**
     * 回收编号
     */
    public static boolean recycleCodeRuleNumber(String entityNumber, String recycleNumber) {
        // The rule info comes from getCodeRuleInfo, which builds its own blank object. A second
        // blank object is passed alongside it, and the service's boolean result is returned
        // unchanged.
        ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(entityNumber);
        CodeRuleInfo codeRuleInfo = getCodeRuleInfo(entityNumber);
        return service.recycleNumber(codeRuleInfo, dy, recycleNumber);
    }

    /**
     * 批量回收
     */
    public static void batchRecycleCodeRuleNumber(String entityNumber, String[] recycleNumber) {
        ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");
        // One blank object is created per number, so the object array and the number array always
        // have the same length and pair up by index.
        DynamicObject[] dys = new DynamicObject[recycleNumber.length];
        for (int i = 0; i < recycleNumber.length; i++) {
            dys[i] = BusinessDataServiceHelper.newDynamicObject(entityNumber);
        }
        service.recycleBatchNumber(entityNumber, dys, null, recycleNumber);
    }

    /**
     * This overload repeats the single given object once for each number, keeping the two arrays
     * the same length.
     */
    public static void batchRecycleCodeRuleNumber(String entityNumber, DynamicObject dy, String[] recycleNumber) {
        ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");
        DynamicObject[] dys = new DynamicObject[recycleNumber.length];
        for (int i = 0; i < recycleNumber.length; i++) {
            dys[i] = dy;
        }
        service.recycleBatchNumber(entityNumber, dys, null, recycleNumber);
    }

}
