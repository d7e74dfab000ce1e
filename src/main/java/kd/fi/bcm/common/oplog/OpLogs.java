package kd.fi.bcm.common.oplog;

import kd.bos.dataentity.resource.ResManager;

/**
 * The display texts of the key-transaction log: the kinds of operation (the cube operation codes
 * of the log) and the statuses of a run.
 */
public class OpLogs {

    private OpLogs() {
    }

    /**
     * Kinds of logged operation by code.
     */
    public enum OpCategory {
        BIZ_RULE("bizrule", "业务规则", "OpLogs_OpCategory_0"),
        CALCULATE("calculate", "计算", "OpLogs_OpCategory_1"),
        IMPORT("import", "导入", "OpLogs_OpCategory_2");

        private final String code;
        private final String text;
        private final String resId;

        OpCategory(String code, String text, String resId) {
            this.code = code;
            this.text = text;
            this.resId = resId;
        }

        public String getCode() {
            return code;
        }

        public String getText() {
            return ResManager.loadKDString(text, resId, "fi-bcm-common");
        }

        /**
         * The text of the kind with the code; a code of no known kind is shown as it is.
         */
        public static String getTextByCode(String code) {
            for (OpCategory category : values()) {
                if (category.code.equals(code)) {
                    return category.getText();
                }
            }
            return code;
        }
    }

    /**
     * Statuses of a logged run by name.
     */
    public enum OpStatus {
        RUNNING("执行中", "OpLogs_OpStatus_0"),
        SUCCESS("成功", "OpLogs_OpStatus_1"),
        FAIL("失败", "OpLogs_OpStatus_2");

        private final String text;
        private final String resId;

        OpStatus(String text, String resId) {
            this.text = text;
            this.resId = resId;
        }

        public String getText() {
            return ResManager.loadKDString(text, resId, "fi-bcm-common");
        }

        /**
         * The text of the status with the name (any case); a name of no known status is shown as it is.
         */
        public static String getTextByName(String name) {
            for (OpStatus status : values()) {
                if (status.name().equalsIgnoreCase(name)) {
                    return status.getText();
                }
            }
            return name;
        }
    }
}
