package kd.fi.bcm.business.chkcheck.util;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkMemberRangeLimitTypeEnum;

/**
 * Rules of the validation formula settings (bcm_chkformulasetting) shared by their screens and the import.
 */
public final class CheckedSettingUtil {

    private CheckedSettingUtil() {
    }

    /**
     * Whether the organisation working on the formula may change it: a new formula (no creating organisation)
     * or one created by that organisation.
     */
    public static boolean checkOrg(long modelId, long creatingOrg, long currentOrg) {
        return creatingOrg == 0L || creatingOrg == currentOrg;
    }

    /**
     * The heading of a dimension's part of a range text: for the Entity dimension "组织适用范围" (applicable) or
     * "例外组织范围" (excepted, limit type 2), else the dimension's name.
     */
    public static String convertDim2ChkRange(String dimNumber, int limitType) {
        if (DimTypesEnum.ENTITY.getNumber().equals(dimNumber)) {
            return String.valueOf(limitType).equals(ChkMemberRangeLimitTypeEnum.OUTBOUND.getLimitType())
                    ? ResManager.loadKDString("例外组织范围", "CheckedSettingUtil_1", "fi-bcm-business")
                    : ResManager.loadKDString("组织适用范围", "CheckedSettingUtil_0", "fi-bcm-business");
        }
        for (DimTypesEnum dim : DimTypesEnum.values()) {
            if (dim.getNumber().equals(dimNumber)) {
                return dim.getName();
            }
        }
        return dimNumber;
    }
}
