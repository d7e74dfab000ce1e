/*
 * Gives a data integration scheme its starting dimension mappings. insertDimPerData adds one
 * single-type mapping for each target dimension that the scheme has not mapped yet.
 * createSpecialDimMap adds the scheme's special-type mapping when it has none. Both take the
 * scheme id from the DynamicObject passed to the constructor and save through SaveServiceHelper.
 * getTargetDims picks the candidate dimensions from the scheme's model and narrows them when there
 * is an extended model. Each method first reads the rows already there, so a repeated call finds
 * its earlier rows and adds nothing for them.
 */
package kd.fi.bcm.formplugin.intergration.di;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.integration.DimMappTypeEnum;
import kd.fi.bcm.formplugin.analytics.DataQueryQingDataProvider;

/**
 * Creates the dimension mappings (bcm_isdimmap) that a new data integration scheme starts with.
 */
public class DimMapService {

    private static final String DIM_MAP = "bcm_isdimmap";

    /**
     * Must carry id and model, which may be an object or readable as model.id; number is used by
     * createSpecialDimMap, and extendsmodel counts only when it is a DynamicObject with a non-zero
     * id.
     */
    private final DynamicObject scheme;

    public DimMapService(DynamicObject scheme) {
        this.scheme = scheme;
    }

    /**
     * One single mapping for each target dimension of the scheme that no mapping of the scheme fills
     * yet: the dimensions of the model, or for a scheme into an extended model the fixed dimensions
     * and those of the extended model. Each is named after its dimension.
     */
    public void insertDimPerData() {
        long schemeId = scheme.getLong("id");
        // Every target dimension id that the query returns for any mapping row of this scheme.
        Set<Long> mapped = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query(DIM_MAP, "isdimmaptargentry.tagdimension",
                new QFilter[]{new QFilter("scheme", "=", schemeId)})) {
            mapped.add(row.getLong("isdimmaptargentry.tagdimension"));
        }
        List<DynamicObject> maps = new ArrayList<>(16);
        for (DynamicObject dim : getTargetDims()) {
            // Set.add returns false for an id already present, so it skips a dimension mapped
            // before and also stops a dimension listed twice from getting two mappings; with
            // mapped {5} and dims 5, 7, 7, only one mapping is made, for 7.
            if (!mapped.add(dim.getLong("id"))) {
                continue;
            }
            DynamicObject map = BusinessDataServiceHelper.newDynamicObject(DIM_MAP);
            map.set("scheme", schemeId);
            map.set("number", dim.getString("number"));
            map.set("name", dim.getString("name"));
            map.set("mappedtype", DimMappTypeEnum.SINGLE.getCode());
            DynamicObjectCollection targets = map.getDynamicObjectCollection("isdimmaptargentry");
            DynamicObject target = targets.addNew();
            target.set("tagdimension", dim.getLong("id"));
            target.set("tagdimtype", "1");
            maps.add(map);
        }
        // When every dimension is already mapped, or the model has none, no save request is made.
        if (!maps.isEmpty()) {
            SaveServiceHelper.save(maps.toArray(new DynamicObject[0]));
        }
    }

    /**
     * The special mapping of the scheme (mapped type special), unless it has one.
     */
    public void createSpecialDimMap() {
        long schemeId = scheme.getLong("id");
        QFilter filter = new QFilter("scheme", "=", schemeId);
        filter.and("mappedtype", "=", DimMappTypeEnum.SPECIAL.getCode());
        // Only the existence of a special-type row is checked, not its number, so a renamed one
        // still prevents a second.
        if (QueryServiceHelper.exists(DIM_MAP, filter.toArray())) {
            return;
        }
        DynamicObject map = BusinessDataServiceHelper.newDynamicObject(DIM_MAP);
        map.set("scheme", schemeId);
        // The scheme number and the special type code are joined with an underscore; scheme S01
        // with code c gives S01_c.
        map.set("number", scheme.getString("number") + "_" + DimMappTypeEnum.SPECIAL.getCode());
        map.set("name", ResManager.loadKDString("特殊映射", "DimMapService_0", "fi-bcm-formplugin", new Object[0]));
        map.set("mappedtype", DimMappTypeEnum.SPECIAL.getCode());
        SaveServiceHelper.save(new DynamicObject[]{map});
    }

    private List<DynamicObject> getTargetDims() {
        Object model = scheme.get("model");
        // The model may arrive as a loaded object or only as a reference, so its id is read
        // through the model.id property instead.
        long modelId = model instanceof DynamicObject ? ((DynamicObject) model).getLong("id") : scheme.getLong("model.id");
        QFilter filter = new QFilter("model", "=", modelId);
        Object extModel = scheme.get("extendsmodel");
        long extModelId = extModel instanceof DynamicObject ? ((DynamicObject) extModel).getLong("id") : 0L;
        // Without an extended model, every dimension of the model is a target; with one, only
        // those whose number is in EXTEND_MODEL_DEFAULT_DIMS or whose id bcm_extmodeldim lists for
        // the extended model.
        if (extModelId != 0L) {
            Set<Long> extDims = new HashSet<>(8);
            QueryServiceHelper.query("bcm_extmodeldim", "dimension", new QFilter[]{new QFilter("extmodelid", "=", extModelId)})
                    .forEach(row -> extDims.add(row.getLong("dimension")));
            filter.and(new QFilter("number", "in", DataQueryQingDataProvider.EXTEND_MODEL_DEFAULT_DIMS)
                    .or(new QFilter("id", "in", extDims)));
        }
        // Ordered by dseq, so the new mappings are built and saved in that dimension order.
        return QueryServiceHelper.query("bcm_dimension", "id,number,name", filter.toArray(), "dseq");
    }
}
