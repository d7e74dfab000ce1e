package kd.fi.bcm.business.adjust.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.adjust.AdjustFunctionTypeEnum;

/**
 * Which dimensions a template entry row may float over (give a member scope instead of one member).
 */
public class DimensionFloatScopeUtil {

    private DimensionFloatScopeUtil() {
    }

    /**
     * The numbers of the dimensions that can't float for the function: the entry's page dimensions
     * (entity, scenario, year, period, currency, process); the equity elimination templates also
     * keep data sort and GAAP fixed (their only not "fully open" row dimensions).
     */
    public static Set<String> getNoSupportDimensionSet(AdjustFunctionTypeEnum functionType) {
        Set<String> dims = new LinkedHashSet<>(8);
        dims.add(DimTypesEnum.ENTITY.getNumber());
        dims.add(DimTypesEnum.SCENARIO.getNumber());
        dims.add(DimTypesEnum.YEAR.getNumber());
        dims.add(DimTypesEnum.PERIOD.getNumber());
        dims.add(DimTypesEnum.CURRENCY.getNumber());
        dims.add(DimTypesEnum.PROCESS.getNumber());
        if (functionType == AdjustFunctionTypeEnum.FUNC_INV) {
            dims.add(DimTypesEnum.DATASORT.getNumber());
            dims.add(DimTypesEnum.MULTIGAAP.getNumber());
        }
        return dims;
    }
}
