package kd.fi.bcm.common.bizrule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;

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

    private BizRuleConstant() {
    }

    public static String getOperationSave() {
        return ResManager.loadKDString("保存", "BizRuleConstant_0", SYSTEM_TYPE);
    }

    public static String getOperationEdit() {
        return ResManager.loadKDString("修改", "BizRuleConstant_1", SYSTEM_TYPE);
    }

    public static String getOperationCommit() {
        return ResManager.loadKDString("提交", "BizRuleConstant_2", SYSTEM_TYPE);
    }

    public static String getOperationStatusSuccess() {
        return ResManager.loadKDString("成功", "BizRuleConstant_3", SYSTEM_TYPE);
    }

    public static String getOperationStatusFail() {
        return ResManager.loadKDString("失败", "BizRuleConstant_4", SYSTEM_TYPE);
    }
}
