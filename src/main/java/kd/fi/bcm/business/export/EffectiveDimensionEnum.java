package kd.fi.bcm.business.export;

import java.util.Locale;

import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * The preset dimensions an account's effective dimension combination may name, with the column each has in
 * the import and export files ("dm_" and the lower-case short number).
 */
public enum EffectiveDimensionEnum {

    AUDITTRIAL(DimTypesEnum.AUDITTRIAL),
    INTERCOMPANY(DimTypesEnum.INTERCOMPANY),
    MYCOMPANY(DimTypesEnum.MYCOMPANY),
    CHANGETYPE(DimTypesEnum.CHANGETYPE),
    DATASORT(DimTypesEnum.DATASORT),
    MULTIGAAP(DimTypesEnum.MULTIGAAP);

    public static final String COL_PREFIX = "dm_";

    private final DimTypesEnum dimension;

    EffectiveDimensionEnum(DimTypesEnum dimension) {
        this.dimension = dimension;
    }

    public String getDimNumber() {
        return dimension.getNumber();
    }

    public String getShortNumber() {
        return dimension.getShortNumber();
    }

    public String getColName() {
        return COL_PREFIX + dimension.getShortNumber().toLowerCase(Locale.ENGLISH);
    }
}
