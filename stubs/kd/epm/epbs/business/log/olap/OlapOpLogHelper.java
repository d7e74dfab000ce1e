// Stand-in for the maker's EPM base product (kd.epm), written from its callers.
package kd.epm.epbs.business.log.olap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.DataStore;

/*
 * The cube's transaction log: the stand-in cube (kd.fi.bcm.business.sql.OlapCube) writes none; the log the data file
 * gives lives in the data store as rows of the entity "olap_trace", one per traced write of a cell:
 *   {"cube": "<model number>", "<dimension number>": "<member number>", ..., "traceid": <long>, "time": "yyyy-MM-dd HH:mm:ss"}
 */
public class OlapOpLogHelper {

    public static final String ENTITY = "olap_trace";

    /**
     * The cube's transaction trace of one cell: the writes of the model's cube at the given members (dimension number
     * -> member number) from the date on, newest first, at most top of them (all when top is not positive). The
     * stand-in knows no further filter (its callers give none).
     */
    public static OlapTraceResult queryTransactionTraceInfo(long modelId, String modelNumber, Map<String, String> dims,
            String date, int top, String filter) {
        List<Map<String, Object>> writes = new ArrayList<>();
        for (Map<String, Object> row : DataStore.get().rows(ENTITY)) {
            if (!String.valueOf(row.get("cube")).equalsIgnoreCase(modelNumber)) {
                continue;
            }
            boolean atCell = dims.entrySet().stream()
                    .allMatch(d -> String.valueOf(d.getValue()).equals(String.valueOf(row.get(d.getKey()))));
            String time = String.valueOf(row.get("time"));
            if (atCell && (date == null || time.compareTo(date) >= 0)) {
                writes.add(row);
            }
        }
        writes.sort((a, b) -> String.valueOf(b.get("time")).compareTo(String.valueOf(a.get("time"))));
        OlapTraceResult result = new OlapTraceResult();
        for (Map<String, Object> row : writes) {
            if (top > 0 && result.getInfoList().size() >= top) {
                break;
            }
            TransactionTraceInfo info = new TransactionTraceInfo();
            info.setTraceId(row.get("traceid") == null ? null : ((Number) row.get("traceid")).longValue());
            info.setTime(String.valueOf(row.get("time")));
            result.getInfoList().add(info);
        }
        return result;
    }
}
