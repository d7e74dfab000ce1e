package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * The kinds of elimination a reconciliation template serves. Each but the root is a default catalog of the
 * model's check templates (bcm_checktmplcatalog, under the root catalog, with the kind's number), and a
 * template keeps its kind in elimtype by that number.
 */
public enum ElimTypeEnum {

    ROOT("root", "抵销类型", "ElimTypeEnum_0"),
    EICA("EICA", "往来抵销", "ElimTypeEnum_1"),
    EIT("EIT", "交易抵销", "ElimTypeEnum_2"),
    ECF("ECF", "现金流量抵销", "ElimTypeEnum_3"),
    EOTHER("EOther", "其他抵销", "ElimTypeEnum_4");

    private final String number;

    private final String name;

    private final String nameResId;

    ElimTypeEnum(String number, String name, String nameResId) {
        this.number = number;
        this.name = name;
        this.nameResId = nameResId;
    }

    public String getNumber() {
        return number;
    }

    /** The value a template keeps in elimtype: the kind's number. */
    public String getValue() {
        return number;
    }

    public String getName() {
        return ResManager.loadKDString(name, nameResId, "fi-bcm-common");
    }
}
