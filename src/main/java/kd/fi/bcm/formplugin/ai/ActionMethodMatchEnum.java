/*
 * Maps the method names of report and flow actions to localized display names, plus an optional
 * extra tag. Only the two currency rollback entries carry "币种"; the rest carry null. Every lookup
 * scans values() in declaration order and returns the first match, or null when nothing matches.
 * Lookups by action name compare against getActionName, which loads the localized text on each
 * call, so their match depends on the current language.
 */
package kd.fi.bcm.formplugin.ai;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum ActionMethodMatchEnum {

    REPORT_SUBMISSION("ReportSubmission", new MultiLangEnumBridge("报表上报", "ActionMethodMatchEnum_1", "fi-bcm-formplugin"),null),

    REPORT_CALCULATION("ReportCalculation", new MultiLangEnumBridge("报表计算", "ActionMethodMatchEnum_2", "fi-bcm-formplugin"),null),

    REPORT_DATA_EXTRACTION("FetchReportData", new MultiLangEnumBridge("报表取数", "ActionMethodMatchEnum_3", "fi-bcm-formplugin"),null),

    REPORT_REJECT("ReportReject", new MultiLangEnumBridge("报表打回", "ActionMethodMatchEnum_4", "fi-bcm-formplugin"),null),

    ENTITY_FLOW_BACK("EntityFlowBack", new MultiLangEnumBridge("打回组织流程", "ActionMethodMatchEnum_5", "fi-bcm-formplugin"),null),

    BACK_CONVERT_CURRENCY("BackConvertCurrency", new MultiLangEnumBridge("打回折算币", "ActionMethodMatchEnum_6", "fi-bcm-formplugin"),"币种"),

    BACK_DEFAULT_CURRENCY("BackDefaultCurrency", new MultiLangEnumBridge("打回默认币", "ActionMethodMatchEnum_7", "fi-bcm-formplugin"),"币种"),

    REPORT_COMPILE_COMPLETE("ReportCompileComplete", new MultiLangEnumBridge("报表编制完成", "ActionMethodMatchEnum_8", "fi-bcm-formplugin"),null),

    RECONCILIATION_CHECK("ReconciliationCheck", new MultiLangEnumBridge("勾稽检查", "ActionMethodMatchEnum_9", "fi-bcm-formplugin"),null);

    private final String methodName;

    private final MultiLangEnumBridge actionName;
    private final String other;

    ActionMethodMatchEnum(String methodName, MultiLangEnumBridge actionName, String other) {
        this.methodName = methodName;
        this.actionName = actionName;
        this.other = other;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getActionName() {
        // Loaded on every call rather than stored, so the text follows the current language.
        return actionName.loadKDString();
    }

    /**
     * In a language where the loaded text is "报表计算", that text yields "ReportCalculation". A null
     * or unknown name yields null.
     */
    public static String getMethodNameByActionName(String actionName) {
        for (ActionMethodMatchEnum method : ActionMethodMatchEnum.values()) {
            if (method.getActionName().equals(actionName)) {
                return method.getMethodName();
            }
        }
        return null;
    }

    public static String getActionNameByMethodName(String methodName) {
        for (ActionMethodMatchEnum method : ActionMethodMatchEnum.values()) {
            if (method.getMethodName().equals(methodName)) {
                return method.getActionName();
            }
        }
        return null;
    }

    /**
     * "BackConvertCurrency" gives "币种", "ReportReject" gives null, and an unknown name also gives
     * null, so null alone cannot tell these cases apart.
     */
    public static String getOtherByMethodName(String MethodName) {
        for (ActionMethodMatchEnum method : ActionMethodMatchEnum.values()) {
            if (method.getMethodName().equals(MethodName)) {
                return method.getOther();
            }
        }
        return null;
    }
    /**
     * Same exact, case-sensitive match as getActionNameByMethodName, but returns the constant
     * itself.
     */
    public static ActionMethodMatchEnum match(String methodName){
        for (ActionMethodMatchEnum method : ActionMethodMatchEnum.values()) {
            if (method.getMethodName().equals(methodName)) {
                return method;
            }
        }
        return null;
    }

    public static ActionMethodMatchEnum getActionEnumByActionName(String actionName) {
        for (ActionMethodMatchEnum method : ActionMethodMatchEnum.values()) {
            if (method.getActionName().equals(actionName)) {
                return method;
            }
        }
        return null;
    }

    public String getOther() {
        return other;
    }
}
