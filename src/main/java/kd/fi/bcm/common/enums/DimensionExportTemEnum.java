package kd.fi.bcm.common.enums;

import java.util.Optional;

/**
 * The preset import template a dimension's members are exported for, by member tree entity: the
 * import object is the entity's number with "tree" replaced by "imp" (bcm_entitymembertree gives
 * bcm_entitymemberimp), the template "<import object>_IMPT_S", as the org view export names them.
 */
public enum DimensionExportTemEnum {

    ENTITY("bcm_entitymembertree"),
    ACCOUNT("bcm_accountmembertree"),
    CHANGETYPE("bcm_changetypemembertree"),
    USERDEFINED("bcm_userdefinedmembertree"),
    INTERCOMPANY("bcm_icmembertree"),
    CURRENCY("bcm_currencymembertree"),
    AUDITTRAIL("bcm_audittrialmembertree"),
    SCENE("bcm_scenemembertree"),
    DATASORT("bcm_datasortmembertree");

    private final String entityName;

    DimensionExportTemEnum(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    /** The import object (bos_importtemplate.bizobject). */
    public String getBizObject() {
        return entityName.replace("tree", "imp");
    }

    /** The preset import template's number. */
    public String getTmpNumber() {
        return getBizObject() + "_IMPT_S";
    }

    /** The template of the member tree entity; empty for an entity without one. */
    public static Optional<DimensionExportTemEnum> getTmpNumberByEntityName(String entityName) {
        for (DimensionExportTemEnum value : values()) {
            if (value.entityName.equals(entityName)) {
                return Optional.of(value);
            }
        }
        return Optional.empty();
    }
}
