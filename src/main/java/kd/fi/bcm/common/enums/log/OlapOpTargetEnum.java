/*
 * Implements IOlapOpTarget so that the cube operation log can take the target as that interface:
 * getCode gives the key that is stored, and getDesc gives the label loaded through ResManager.
 */
package kd.fi.bcm.common.enums.log;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.log.IOlapOpTarget;

/**
 * What a cube operation acts on, for the cube operation log.
 */
public enum OlapOpTargetEnum implements IOlapOpTarget {

    MODEL("model", "体系", "OlapOpTargetEnum_0"),
    REPORT("report", "报表", "OlapOpTargetEnum_1"),
    ADJUST("adjust", "调整分录", "OlapOpTargetEnum_2");

    private final String code;

    private final String desc;

    private final String descResId;

    OlapOpTargetEnum(String code, String desc, String descResId) {
        this.code = code;
        this.desc = desc;
        this.descResId = descResId;
    }

    @Override
    public String getCode() {
        return code;
    }

    /**
     * Resolved on every call, so the description follows the current language rather than the
     * language in effect when the enum was loaded.
     */
    @Override
    public String getDesc() {
        return ResManager.loadKDString(desc, descResId, "fi-bcm-common");
    }
}
