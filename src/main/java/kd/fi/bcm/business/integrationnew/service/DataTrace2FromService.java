package kd.fi.bcm.business.integrationnew.service;

import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.common.json.JacksonUtils;

/**
 * Reads the data trace records (bcm_isdatatrace_from: model, yearnumber, periodnumber, dimkey, execid, trace):
 * a record tells where the cube value at its members came from, as DataTraceFrom JSON (trace). dimkey is
 * the members of the cell, "dimension:member" sorted by dimension and joined with "|".
 */
public class DataTrace2FromService {

    private static final String ENTITY = "bcm_isdatatrace_from";

    private final long modelId;
    private final long executeId;

    /** executeId: only the records of that execution; 0 for any. */
    public DataTrace2FromService(long modelId, long executeId) {
        this.modelId = modelId;
        this.executeId = executeId;
    }

    public static String dimKey(Map<String, String> dimMap) {
        StringJoiner key = new StringJoiner("|");
        new TreeMap<>(dimMap).forEach((dim, member) -> {
            if (member != null) {
                key.add(dim + ":" + member);
            }
        });
        return key.toString();
    }

    /** The trace of the value at the members (dimension number -> member number); null when none. */
    public DataTraceFrom queryDataTraceFrom(Map<String, String> dimMap) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("yearnumber", "=", dimMap.get("Year"));
        filter.and("periodnumber", "=", dimMap.get("Period"));
        filter.and("dimkey", "=", dimKey(dimMap));
        if (executeId != 0L) {
            filter.and("execid", "=", executeId);
        }
        DynamicObject record = QueryServiceHelper.queryOne(ENTITY, "trace", new QFilter[]{filter});
        if (record == null || record.getString("trace") == null) {
            return null;
        }
        return JacksonUtils.fromJson(record.getString("trace"), DataTraceFrom.class);
    }
}
