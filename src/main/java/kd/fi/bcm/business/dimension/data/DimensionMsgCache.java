package kd.fi.bcm.business.dimension.data;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The dimensions of a model (bcm_dimension), read once and then looked up by number.
 */
public class DimensionMsgCache {

    private final Map<String, String> number2Name = new HashMap<>(32);
    private final Map<String, Long> number2Id = new HashMap<>(32);
    private final Map<String, String> number2Seq = new HashMap<>(32);

    public DimensionMsgCache(long modelId) {
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "id,number,name,dseq",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            number2Name.put(dim.getString("number"), dim.getString("name"));
            number2Id.put(dim.getString("number"), dim.getLong("id"));
            number2Seq.put(dim.getString("number"), dim.getString("dseq"));
        }
    }

    /**
     * The name of the dimension with the number, null when the model has none.
     */
    public String getName(String dimNumber) {
        return number2Name.get(dimNumber);
    }

    /**
     * The id of the dimension with the number, null when the model has none.
     */
    public Long getDimId(String dimNumber) {
        return number2Id.get(dimNumber);
    }

    /**
     * The sequence (dseq) of the dimension with the number, as text; null when the model has none.
     */
    public String getSeq(String dimNumber) {
        return number2Seq.get(dimNumber);
    }
}
