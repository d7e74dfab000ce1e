package kd.fi.bcm.common.bizrule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;

/**
 * Constants of business rules: the execute types rules are hung under, the processes of a
 * report-only model, and the texts of rule operations.
 */
public class BizRuleConstant {

    private static final String SYSTEM_TYPE = "fi-bcm-common";

    /** The execute types that have their own node in the rule tree. */
    public static final List<BizRuleExecuteTypeEnum> EXECUTE_TYPES = Collections.unmodifiableList(Arrays.asList(
            BizRuleExecuteTypeEnum.RPT_ONLY, BizRuleExecuteTypeEnum.ADJEJE_ONLY, BizRuleExecuteTypeEnum.EQUITY_ONLY,
            BizRuleExecuteTypeEnum.INTR_ONLY, BizRuleExecuteTypeEnum.EXTCONV_ONLY));

    public static final List<String> EXECUTE_TYPE_CODES = Collections.unmodifiableList(
            EXECUTE_TYPES.stream().map(BizRuleExecuteTypeEnum::getCode).collect(Collectors.toList()));

    /** The processes a report-only model runs rules on. */
    public static final List<String> RPT_PROCESS = Collections.unmodifiableList(Arrays.asList("IRpt", "RAdj", "Rpt"));

    /** Processes of the entity (default) currency report, the ERpt group: a rule on them runs in the entity currency only. */
    public static final List<String> ONLY_EXECUTE_PROCESS_IN_EC = Collections.unmodifiableList(Arrays.asList("EIRpt", "ERAdj"));

    /** Processes of the translated report, the Rpt group: a rule on them never runs in the entity currency. */
    public static final List<String> NO_EXECUTE_PROCESS_IN_EC = Collections.unmodifiableList(Arrays.asList("IRpt", "RAdj"));

    /** Processes that exist only on consolidating organisations (the consolidation adjustments and eliminations). */
    public static final List<String> ONLY_EXECUTE_PROCESS_IN_MERGE_ORG = Collections.unmodifiableList(Arrays.asList("CADJ", "EJE", "CCADJ"));

    private BizRuleConstant() {
    }

    public static OpNameMultiLangEnumBridge getOperationSave() {
        return new OpNameMultiLangEnumBridge("保存", "BizRuleConstant_0", SYSTEM_TYPE, "save");
    }

    public static OpNameMultiLangEnumBridge getOperationEdit() {
        return new OpNameMultiLangEnumBridge("修改", "BizRuleConstant_1", SYSTEM_TYPE, "edit");
    }

    public static OpNameMultiLangEnumBridge getOperationCommit() {
        return new OpNameMultiLangEnumBridge("提交", "BizRuleConstant_2", SYSTEM_TYPE, "commit");
    }

    public static OpNameMultiLangEnumBridge getOperationSubmit() {
        return new OpNameMultiLangEnumBridge("提交", "BizRuleConstant_3", SYSTEM_TYPE, "submit");
    }

    public static OpNameMultiLangEnumBridge getOperationCopy() {
        return new OpNameMultiLangEnumBridge("复制", "BizRuleConstant_4", SYSTEM_TYPE, "copy");
    }

    public static OpNameMultiLangEnumBridge getOperationDel() {
        return new OpNameMultiLangEnumBridge("删除", "BizRuleConstant_5", SYSTEM_TYPE, "delete");
    }

    public static OpNameMultiLangEnumBridge getOperationEnable() {
        return new OpNameMultiLangEnumBridge("启用", "BizRuleConstant_6", SYSTEM_TYPE, "enable");
    }

    public static OpNameMultiLangEnumBridge getOperationDisable() {
        return new OpNameMultiLangEnumBridge("禁用", "BizRuleConstant_7", SYSTEM_TYPE, "disable");
    }

    public static OpNameMultiLangEnumBridge getOperationExport() {
        return new OpNameMultiLangEnumBridge("引出", "BizRuleConstant_8", SYSTEM_TYPE, "export");
    }

    public static OpNameMultiLangEnumBridge getOperationView() {
        return new OpNameMultiLangEnumBridge("查看", "BizRuleConstant_9", SYSTEM_TYPE, "view");
    }

    public static String getOperationStatusSuccess() {
        return ResManager.loadKDString("成功", "BizRuleConstant_20", SYSTEM_TYPE);
    }

    public static String getOperationStatusFail() {
        return ResManager.loadKDString("失败", "BizRuleConstant_21", SYSTEM_TYPE);
    }

    public static OPDescMultiLangEnumBridge getOperationExportSuccess() {
        return new OPDescMultiLangEnumBridge("业务规则引出成功。", "BizRuleConstant_22", SYSTEM_TYPE);
    }

    public static OPDescMultiLangEnumBridge getOperationExportFail() {
        return new OPDescMultiLangEnumBridge("业务规则引出失败。", "BizRuleConstant_23", SYSTEM_TYPE);
    }
}
