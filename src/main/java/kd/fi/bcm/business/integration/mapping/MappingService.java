package kd.fi.bcm.business.integration.mapping;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The dimension mappings (bcm_isdimmap) of an integration scheme, checked against the dimensions
 * of the scheme's model.
 */
public class MappingService {

    private final DynamicObject scheme;

    public MappingService(DynamicObject scheme) {
        this.scheme = scheme;
    }

    /**
     * One message for each dimension of the scheme's model (in dimension order) that no dimension
     * mapping of the scheme fills; none when every dimension is mapped.
     */
    public List<String> checkDim() {
        long schemeId = scheme.getLong("id");
        Object model = scheme.get("model");
        long modelId = model instanceof DynamicObject ? ((DynamicObject) model).getLong("id") : scheme.getLong("model");
        Set<Long> mapped = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bcm_isdimmap", "isdimmaptargentry.tagdimension",
                new QFilter[]{new QFilter("scheme", "=", schemeId)})) {
            mapped.add(row.getLong("isdimmaptargentry.tagdimension"));
        }
        List<String> errors = new ArrayList<>(4);
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "id,number,name",
                new QFilter[]{new QFilter("model", "=", modelId)}, "dseq")) {
            if (!mapped.contains(dim.getLong("id"))) {
                errors.add(String.format(ResManager.loadKDString("维度“%s”没有维度映射。", "MappingService_0", "fi-bcm-business", new Object[0]),
                        dim.getString("name")));
            }
        }
        return errors;
    }
}
