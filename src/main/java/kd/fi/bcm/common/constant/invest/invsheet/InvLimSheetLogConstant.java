package kd.fi.bcm.common.constant.invest.invsheet;

import kd.bos.dataentity.resource.ResManager;

/**
 * The log of the investment elimination papers (bcm_invlimsheetlog, searched on bcm_invlimsheetlogsearch).
 */
public class InvLimSheetLogConstant {

    /** The log entity. */
    public static final String LOG_ENTITY = "bcm_invlimsheetlog";

    private InvLimSheetLogConstant() {
    }

    /** The operations logged on papers, with their stored codes. */
    public enum Operation {
        DELETE_LIST("1", "列表删除", "InvLimSheetLogConstant_0");

        private final String code;

        private final String name;

        private final String nameResId;

        Operation(String code, String name, String nameResId) {
            this.code = code;
            this.name = name;
            this.nameResId = nameResId;
        }

        public String getCode() {
            return code;
        }

        public String getName() {
            return ResManager.loadKDString(name, nameResId, "fi-bcm-common");
        }
    }
}
