package kd.fi.bcm.common;

import kd.bos.dataentity.resource.ResManager;

/**
 * Texts of the multidimensional analysis sheet.
 */
public class AnalyticsSolutionDataConstant {

    private AnalyticsSolutionDataConstant() {
    }

    /**
     * The text of the header entry that stands for the members not yet shown ("+  " or "-  " goes
     * before it).
     */
    public static String getMoreMessage() {
        return ResManager.loadKDString("更多", "AnalyticsSolutionDataConstant_0", "fi-bcm-common");
    }
}
