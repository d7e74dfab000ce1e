package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.export.strategy.helper.DimShortNumAndFieldMap;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;

/**
 * Data a member import only reads, loaded once per import thread: the enum items of a dimension, the
 * ids of the model's intercompany and my-company dimensions and the effective-combination columns of
 * its dimensions.
 */
public class BatchImportReadOnlyCache {

    private BatchImportReadOnlyCache() {
    }

    /**
     * The enum item of the dimension with this name (id, name, datatype), or null.
     */
    public static DynamicObject getEnumItem(String enumName, Long dimId) {
        return ThreadCache.get("BatchImportReadOnlyCache_enum_" + dimId + "_" + enumName,
                () -> QueryServiceHelper.queryOne("bcm_enumitem", "id,name,datatype",
                        new QFilter[]{new QFilter("dimension", "=", dimId), new QFilter("name", "=", enumName)}));
    }

    public static Optional<Long> getIcDimensionIDByModel(long modelId) {
        return getDimensionId(modelId, DimTypesEnum.INTERCOMPANY.getNumber());
    }

    public static Optional<Long> getMyOrgDimensionIDByModel(long modelId) {
        return getDimensionId(modelId, DimTypesEnum.MYCOMPANY.getNumber());
    }

    private static Optional<Long> getDimensionId(long modelId, String dimNumber) {
        Long id = ThreadCache.get("BatchImportReadOnlyCache_dim_" + modelId + "_" + dimNumber, () -> {
            DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "id",
                    new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", dimNumber)});
            return dim == null ? 0L : dim.getLong("id");
        });
        return id == 0L ? Optional.empty() : Optional.of(id);
    }

    /**
     * The effective-combination column of each dimension of the model (by short number).
     */
    public static DimShortNumAndFieldMap getDimShortNumAndFieldMap(String modelId) {
        return ThreadCache.get("BatchImportReadOnlyCache_dimcols_" + modelId,
                () -> new DimShortNumAndFieldMap(Long.parseLong(modelId)));
    }

    /**
     * The consolidation schemes the non-shared member with this number may belong to (read once per
     * import for all members of the dimension); null for a member not found.
     */
    public static Set<Long> getallBelongOfAllMems(long modelId, long dimId, long cslId, String number, String entityName) {
        Map<String, Set<Long>> scopes = ThreadCache.get("BatchImportReadOnlyCache_belong_" + modelId + "_" + dimId + "_" + cslId,
                () -> DimensionUtil.getAllBelongScopesOfAllStoMembers(modelId, dimId, cslId, entityName));
        return scopes.get(number);
    }
}
