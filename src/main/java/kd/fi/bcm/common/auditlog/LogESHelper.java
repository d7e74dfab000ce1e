package kd.fi.bcm.common.auditlog;

import kd.fi.bcm.common.enums.log.OlapOpTypeEnum;

/**
 * Kinds of cube operation of the audit log.
 */
public class LogESHelper {

    private LogESHelper() {
    }

    /**
     * The kind of cube operation a form performs: rule forms run business rules, import forms
     * import, consolidation forms calculate; other forms are their own kind.
     */
    public static String getOperateType(String formId) {
        if (formId == null) {
            return null;
        }
        if (formId.contains("bizrule")) {
            return OlapOpTypeEnum.BIZ_RULE.getCode();
        }
        if (formId.contains("import")) {
            return OlapOpTypeEnum.IMPORT.getCode();
        }
        if (formId.contains("mergecontrol") || formId.contains("calculate")) {
            return OlapOpTypeEnum.CALCULATE.getCode();
        }
        return formId;
    }
}
