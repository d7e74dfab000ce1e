package kd.fi.bcm.business.dimension.util;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.dimension.model.AbstractDimensionMemTree;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.util.DataConnectCacheUtil;

/**
 * Clearing what is kept for models: the cached connection of a model's cube, and all rows of
 * models being removed.
 */
public class ModelDataClearUtils {

    private ModelDataClearUtils() {
    }

    /**
     * Forgets the cached data-source connection of the model's cube (its catalog), so it is not
     * used after the model's data source changed.
     */
    public static void reMoveCatalogCache(String modelNumber) {
        DataConnectCacheUtil.removeDataSource(modelNumber);
    }

    /**
     * Deletes the models (bcm_model ids) with what setting them up wrote: dimensions, the members
     * and member trees of every dimension entity, org views, parameters, administrators and the
     * preset investment change types and relation settings.
     */
    public static void clearModels(Object[] modelIds) {
        QFilter[] byModel = new QFilter[]{new QFilter("model", "in", modelIds)};
        Set<String> entities = new LinkedHashSet<>(Arrays.asList("bcm_dimension", "bcm_cslscheme", "bcm_configsetting",
                "bcm_modelperm", "bcm_invchangetype", "bcm_invrelationset"));
        for (DimEntityNumEnum dim : DimEntityNumEnum.values()) {
            entities.add(dim.getEntityNum());
            entities.add(AbstractDimensionMemTree.getMemberEntity(dim.getEntityNum()));
        }
        entities.forEach(entity -> DeleteServiceHelper.delete(entity, byModel));
        DeleteServiceHelper.delete("bcm_model", new QFilter[]{new QFilter("id", "in", modelIds)});
    }
}
