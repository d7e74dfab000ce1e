package kd.fi.bcm.business.adjust.newlink;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * The dimensions that linkage mappings of adjustment entries match on.
 */
public class LinkServiceHelper {

    private static final List<String> LINK_SYS_DIMENSIONS = Arrays.asList(DimTypesEnum.ACCOUNT.getNumber(),
            DimTypesEnum.AUDITTRIAL.getNumber(), DimTypesEnum.CHANGETYPE.getNumber(), DimTypesEnum.MYCOMPANY.getNumber(),
            DimTypesEnum.INTERCOMPANY.getNumber(), DimTypesEnum.MULTIGAAP.getNumber());

    /** The system dimensions a linkage mapping matches cells on (the user-defined ones always count). */
    public static final Set<String> toCheckDimSet = Collections.unmodifiableSet(new HashSet<>(LINK_SYS_DIMENSIONS));

    private LinkServiceHelper() {
    }

    /**
     * The model's linkage dimensions by id, in dimension order: account, audit trail, change type,
     * my company, intercompany, GAAP and every user-defined dimension.
     */
    public static Map<Long, Dimension> queryLinkDimensionMap(long modelId) {
        Map<Long, Dimension> result = new LinkedHashMap<>(16);
        for (DynamicObject dim : QueryDimensionServiceHelper.getDimensionBaseInfos(modelId)) {
            if (!dim.getBoolean("issysdimension") || LINK_SYS_DIMENSIONS.contains(dim.getString("number"))) {
                result.put(dim.getLong("id"), new Dimension(dim));
            }
        }
        return result;
    }
}
