package kd.fi.bcm.business.datacollet;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The dimension mappings of a model (bcm_dimensionmapnew) between the dimensions of the source
 * system a formula reads (by their number there, othernumber) and the model's dimensions.
 */
public class DimensionMapModel {

    private final long modelId;

    public DimensionMapModel(long modelId) {
        this.modelId = modelId;
    }

    /** Source-system dimension number to the model's dimension number, of the enabled mappings. */
    public Map<String, String> getDimMapKeyAsOther() {
        Map<String, String> map = new LinkedHashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bcm_dimensionmapnew", "othernumber,dimension.number,isenable",
                new QFilter[] {new QFilter("model", "=", modelId)})) {
            String other = row.getString("othernumber");
            Object enable = row.get("isenable");
            if (other != null && !other.isEmpty() && (enable == null || !"false".equals(enable.toString()) && !"0".equals(enable.toString()))) {
                map.put(other, row.getString("dimension.number"));
            }
        }
        return map;
    }
}
