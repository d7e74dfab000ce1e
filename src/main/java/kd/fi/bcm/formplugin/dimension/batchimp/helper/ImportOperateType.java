package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.ImportStartData;

/**
 * How a dimension import treats the rows, by the import-type option of the host's import page:
 * only add new members, only override existing ones, or both.
 */
public enum ImportOperateType {

    NEW(ImportStartData.ImportStartTypeEnum.NEW.getType()),
    OVERRIDE(ImportStartData.ImportStartTypeEnum.OVERRIDE.getType()),
    OVERRIDENEW(ImportStartData.ImportStartTypeEnum.OVERRIDENEW.getType());

    private final String code;

    ImportOperateType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static ImportOperateType codeOf(String code) {
        for (ImportOperateType type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        throw new KDBizException("unsupported import type: " + code);
    }
}
