package kd.fi.bcm.business.dimension.helper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads dimension rows (bcm_dimension) of a model.
 */
public class QueryDimensionServiceHelper {

    private static final String DIM_FIELDS = "id,number,name,shortnumber,membermodel,fieldmapped,dseq,model,issysdimension";

    private QueryDimensionServiceHelper() {
    }

    public static DynamicObject getMsgByNumber(long modelId, String dimNumber) {
        return QueryServiceHelper.queryOne("bcm_dimension", DIM_FIELDS, new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("number", "=", dimNumber)});
    }

    /**
     * The dimension of the model whose number equals dimNumber ignoring case, null if none.
     */
    public static DynamicObject getMsgByNumberIgnoreCase(long modelId, String dimNumber) {
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", DIM_FIELDS, new QFilter[]{new QFilter("model", "=", modelId)})) {
            if (dim.getString("number").equalsIgnoreCase(dimNumber)) {
                return dim;
            }
        }
        return null;
    }

    /**
     * Dimension number, and the number in lower case, to the dimension's sequence.
     */
    public static Map<String, String> getMsgByNumberIgnoreCase(long modelId) {
        Map<String, String> seqs = new HashMap<>(32);
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number,dseq", new QFilter[]{new QFilter("model", "=", modelId)})) {
            seqs.put(dim.getString("number"), dim.getString("dseq"));
            seqs.put(dim.getString("number").toLowerCase(Locale.ENGLISH), dim.getString("dseq"));
        }
        return seqs;
    }

    public static DynamicObject getMsgByDimId(long dimId) {
        return QueryServiceHelper.queryOne("bcm_dimension", DIM_FIELDS, new QFilter[]{new QFilter("id", "=", dimId)});
    }
}
