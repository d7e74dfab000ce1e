/*
 * Ties each placeholder that a multi-report export name rule may hold to the label shown for it.
 * getCode gives the exact text that stands in the rule string, and getName loads the label through
 * the constant's MultiLangEnumBridge. The enum holds no replacement logic; it only fixes the codes
 * and labels that a rule is written and displayed with.
 */
package kd.fi.bcm.common.enums.integration;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * Parts a multi-report export file or sheet name rule is made of. The code is the placeholder
 * a rule string holds (for example "yearname_periodname_orgnumber") and is replaced by the
 * value of the exported report; the RPA parts come from the scheme's JQ organisation mapping.
 */
public enum ExportFileRuleEnum {

    /**
     * A rule string holds these codes as text, so changing a code stops any rule that already
     * holds the old text from matching this part.
     */
    REPORT_NUMBER("reportnumber", new MultiLangEnumBridge("报表编码", "ExportFileRuleEnum_0", "fi-bcm-common")),
    REPORT_NAME("reportname", new MultiLangEnumBridge("报表名称", "ExportFileRuleEnum_1", "fi-bcm-common")),
    ORG_NUMBER("orgnumber", new MultiLangEnumBridge("组织编码", "ExportFileRuleEnum_2", "fi-bcm-common")),
    ORG_NAME("orgname", new MultiLangEnumBridge("组织名称", "ExportFileRuleEnum_3", "fi-bcm-common")),
    ORG_SIMPLENAME("orgsimplename", new MultiLangEnumBridge("组织简称", "ExportFileRuleEnum_4", "fi-bcm-common")),
    ORG_CODE("orgcode", new MultiLangEnumBridge("组织机构代码", "ExportFileRuleEnum_5", "fi-bcm-common")),
    SCENE_NUMBER("scenenumber", new MultiLangEnumBridge("情景编码", "ExportFileRuleEnum_6", "fi-bcm-common")),
    SCENE_NAME("scenename", new MultiLangEnumBridge("情景名称", "ExportFileRuleEnum_7", "fi-bcm-common")),
    YEAR_NUMBER("yearnumber", new MultiLangEnumBridge("财年编码", "ExportFileRuleEnum_8", "fi-bcm-common")),
    YEAR_NAME("yearname", new MultiLangEnumBridge("财年名称", "ExportFileRuleEnum_9", "fi-bcm-common")),
    PERIOD_NUMBER("periodnumber", new MultiLangEnumBridge("期间编码", "ExportFileRuleEnum_10", "fi-bcm-common")),
    PERIOD_NAME("periodname", new MultiLangEnumBridge("期间名称", "ExportFileRuleEnum_11", "fi-bcm-common")),
    TXT("txt", new MultiLangEnumBridge("固定值", "ExportFileRuleEnum_12", "fi-bcm-common")),
    SCHEMENAME("schemename", new MultiLangEnumBridge("方案名称", "ExportFileRuleEnum_13", "fi-bcm-common")),
    CURRENCY_NUMBER("currencynumber", new MultiLangEnumBridge("币种编码", "ExportFileRuleEnum_14", "fi-bcm-common")),
    CURRENCY_NAME("currencyname", new MultiLangEnumBridge("币种名称", "ExportFileRuleEnum_15", "fi-bcm-common")),
    SYSTEM_TIME("systemtime", new MultiLangEnumBridge("系统时间", "ExportFileRuleEnum_16", "fi-bcm-common")),
    TEMPCATALOG("tempcatalog", new MultiLangEnumBridge("模板分类", "ExportFileRuleEnum_17", "fi-bcm-common")),
    /**
     * These two codes are camel case ("enterpriseCode", "reportTypeCode") while every other code
     * here is lower case, and they are the same as the codes of RpaIniFileEnum.ENTERPRISECODE and
     * REPORTTYPECODE. A case-sensitive match against "enterprisecode" finds nothing.
     */
    ENTERPRISECODE("enterpriseCode", new MultiLangEnumBridge("本企业代码", "ExportFileRuleEnum_18", "fi-bcm-common")),
    REPORTTYPECODE("reportTypeCode", new MultiLangEnumBridge("报表类型码", "ExportFileRuleEnum_19", "fi-bcm-common")),
    COMPANY_NAME("companyname", new MultiLangEnumBridge("单位名称", "ExportFileRuleEnum_20", "fi-bcm-common")),
    REPORTDATATYPE("reportdatatype", new MultiLangEnumBridge("报表数据", "ExportFileRuleEnum_21", "fi-bcm-common")),
    /**
     * The JQ codes shorten the word to "rpt", so a rule holds "jqrptnumber", not "jqreportnumber".
     */
    JQ_REPORT_NUMBER("jqrptnumber", new MultiLangEnumBridge("久其报表编码", "ExportFileRuleEnum_22", "fi-bcm-common")),
    JQ_REPORT_NAME("jqrptname", new MultiLangEnumBridge("久其报表名称", "ExportFileRuleEnum_23", "fi-bcm-common"));

    private final String code;

    /**
     * Holds the default text, the resource key and the "fi-bcm-common" project, and does not hold
     * an already resolved name.
     */
    private final MultiLangEnumBridge bridge;

    ExportFileRuleEnum(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    public String getCode() {
        return code;
    }

    /**
     * Calls loadKDString on every call rather than keeping the text in a field, so the label
     * follows the language in effect at the time of the call.
     */
    public String getName() {
        return bridge.loadKDString();
    }
}
