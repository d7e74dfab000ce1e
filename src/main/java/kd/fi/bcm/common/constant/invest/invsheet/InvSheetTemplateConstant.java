/*
 * Two enums pair stored codes with display texts: SpreadTypeEnum for the float direction and
 * FloatFeildEnum for the field a sheet is ordered by. Only FloatFeildEnum can be looked up, from
 * either a code or a text. Descriptions are resolved through ResManager under their resId on each
 * getDesc call, not stored in resolved form.
 */
package kd.fi.bcm.common.constant.invest.invsheet;

import kd.bos.dataentity.resource.ResManager;

/**
 * Constants of investment sheet templates.
 */
public class InvSheetTemplateConstant {

    private InvSheetTemplateConstant() {
    }

    /**
     * How an investment sheet floats: by rows or by columns.
     */
    public enum SpreadTypeEnum {
        /**
         * The codes are the strings "1" and "2", not ints, so compare them with equals.
         */
        FLOAT_ROW("1", "行浮动", "InvSheetTemplateConstant_0"),
        FLOAT_COL("2", "列浮动", "InvSheetTemplateConstant_1");

        private final String code;

        private final String desc;

        private final String resId;

        SpreadTypeEnum(String code, String desc, String resId) {
            this.code = code;
            this.desc = desc;
            this.resId = resId;
        }

        public String getCode() {
            return code;
        }

        public String getDesc() {
            return ResManager.loadKDString(desc, resId, "fi-bcm-common");
        }
    }

    /**
     * The fields a floating investment sheet can be ordered by.
     */
    public enum FloatFeildEnum {
        INVESTOR("investor", "投资方", "InvSheetTemplateConstant_2"),
        INVESTEE("investee", "被投资方", "InvSheetTemplateConstant_3"),
        RELATION("relation", "投资关系", "InvSheetTemplateConstant_4");

        private final String code;

        private final String desc;

        private final String resId;

        FloatFeildEnum(String code, String desc, String resId) {
            this.code = code;
            this.desc = desc;
            this.resId = resId;
        }

        public String getCode() {
            return code;
        }

        public String getDesc() {
            return ResManager.loadKDString(desc, resId, "fi-bcm-common");
        }

        /**
         * The field with the code or with the text, or null.
         */
        public static FloatFeildEnum getFloatFeildEnum(String key) {
            // Scans in declaration order and returns the first member whose code or resolved
            // description equals the key. A null key matches neither, so the scan falls through to
            // null.
            for (FloatFeildEnum value : values()) {
                if (value.code.equals(key) || value.getDesc().equals(key)) {
                    return value;
                }
            }
            return null;
        }
    }
}
