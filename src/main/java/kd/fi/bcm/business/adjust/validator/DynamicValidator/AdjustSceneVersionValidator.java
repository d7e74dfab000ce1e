package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import kd.bos.dataentity.resource.ResManager;

/**
 * The message of an org whose data of the year and period is locked by a scenario version (quoted
 * by a version): its adjustment entries cannot be changed.
 */
public class AdjustSceneVersionValidator {

    private AdjustSceneVersionValidator() {
    }

    /** packErrorMsg of an org given as entered (its text). */
    public static String packErrorMsg(Object orgNumber, String fyNumber, String periodNumber) {
        return packErrorMsg(String.valueOf(orgNumber), fyNumber, periodNumber);
    }

    public static String packErrorMsg(String orgNumber, String fyNumber, String periodNumber) {
        return String.format(ResManager.loadKDString("组织“%1$s”在“%2$s”“%3$s”的数据已被场景版本引用锁定，不能维护调整抵销分录。",
                "AdjustSceneVersionValidator_0", "fi-bcm-business"), orgNumber, fyNumber, periodNumber);
    }
}
