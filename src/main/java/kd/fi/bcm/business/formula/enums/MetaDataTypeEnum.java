package kd.fi.bcm.business.formula.enums;

/**
 * The kind of integration object a V-data fetch formula reads: the same kinds and values as
 * kd.fi.bcm.spread.domain.enums.MetaDataTypeEnum, which each constant stands for.
 */
public enum MetaDataTypeEnum {

    ENTITY(kd.fi.bcm.spread.domain.enums.MetaDataTypeEnum.ENTITY),
    TABLE(kd.fi.bcm.spread.domain.enums.MetaDataTypeEnum.TABLE);

    private final kd.fi.bcm.spread.domain.enums.MetaDataTypeEnum source;

    MetaDataTypeEnum(kd.fi.bcm.spread.domain.enums.MetaDataTypeEnum source) {
        this.source = source;
    }

    public String getType() {
        return source.getType();
    }

    public String getName() {
        return source.getName();
    }

    public static MetaDataTypeEnum getByType(String type) {
        for (MetaDataTypeEnum value : values()) {
            if (value.getType().equals(type)) {
                return value;
            }
        }
        return null;
    }
}
