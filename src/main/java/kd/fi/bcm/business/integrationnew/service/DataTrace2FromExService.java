package kd.fi.bcm.business.integrationnew.service;

import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;

/**
 * Reads the data trace records of an extended-data model: such a record is kept under the row's
 * dimension and attribute members with the model ("ExtModel" -> its id).
 */
public class DataTrace2FromExService extends DataTrace2FromService {

    private final long extModelId;

    public DataTrace2FromExService(long modelId, long extModelId) {
        super(modelId, 0L);
        this.extModelId = extModelId;
    }

    @Override
    public DataTraceFrom queryDataTraceFrom(Map<String, String> dimMap) {
        Map<String, String> key = new HashMap<>(dimMap);
        key.put("ExtModel", String.valueOf(extModelId));
        return super.queryDataTraceFrom(key);
    }
}
