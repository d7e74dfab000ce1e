package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import kd.bos.dataentity.resource.ResManager;

/**
 * Checks the dimension members of adjustment rows.
 */
public class AdjustCheckDimMemValidator {

    private AdjustCheckDimMemValidator() {
    }

    /**
     * The message for a row whose member of a dimension (%s, the dimension name) is a label
     * member, which holds no data.
     */
    public static String labelTextMessage() {
        return ResManager.loadKDString("维度“%s”的成员是标签成员，不能录入数据。", "AdjustCheckDimMemValidator_0", "fi-bcm-business");
    }

    /** The message for a row whose account has no debit/credit direction, which takes no amounts. */
    public static String acctDirectTextmessage() {
        return ResManager.loadKDString("科目的借贷方向为无，不能录入金额。", "AdjustCheckDimMemValidator_1", "fi-bcm-business");
    }
}
