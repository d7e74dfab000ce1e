/*
 * Maps the stored type code of an integration object to one of two kinds, entity or data table.
 * getName loads the display name from the fi-bcm-spread resources under resId, with the built-in
 * text as default. getByType scans the constants and gives null for an unknown or null code.
 */
package kd.fi.bcm.spread.domain.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * The kind of integration object an analysis area reads.
 */
public enum MetaDataTypeEnum {

    ENTITY("0", "实体", "MetaDataTypeEnum_0"),
    TABLE("1", "数据表", "MetaDataTypeEnum_1");

    private final String type;

    private final String name;

    private final String resId;

    MetaDataTypeEnum(String type, String name, String resId) {
        this.type = type;
        this.name = name;
        this.resId = resId;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return ResManager.loadKDString(name, resId, "fi-bcm-spread");
    }

    public static MetaDataTypeEnum getByType(String type) {
        for (MetaDataTypeEnum value : values()) {
            if (value.type.equals(type)) {
                return value;
            }
        }
        return null;
    }
}
