package kd.fi.bcm.business.adjust.util;

import kd.fi.bcm.common.enums.SingleF7TypeEnum;

/**
 * Which members the dimensions of an adjustment take.
 */
public class AdjustDimRedirectHelper {

    private AdjustDimRedirectHelper() {
    }

    /**
     * The members the single-member F7 of the dimension offers: scenario, year, period and currency
     * take detail members, the merge node (Entity) a non-detail one, other dimensions any member.
     */
    public static SingleF7TypeEnum getSingeF7Type(String dimNumber) {
        switch (dimNumber) {
            case "Scenario":
            case "Year":
            case "Period":
            case "Currency":
                return SingleF7TypeEnum.LEAF;
            case "Entity":
                return SingleF7TypeEnum.NOLEAF;
            default:
                return SingleF7TypeEnum.COMMON;
        }
    }
}
