// Stand-in for the maker's EPM base product (kd.epm), written from its callers.
package kd.epm.epbs.business.log.olap;

import java.util.Map;

public class OlapOpLogHelper {
    /**
     * The cube's transaction trace of one cell: the stand-in cube keeps no transaction log, so the
     * trace is empty.
     */
    public static OlapTraceResult queryTransactionTraceInfo(long modelId, String modelNumber, Map<String, String> dims,
            String date, int top, String filter) {
        return new OlapTraceResult();
    }
}
