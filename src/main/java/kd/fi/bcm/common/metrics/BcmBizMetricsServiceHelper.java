package kd.fi.bcm.common.metrics;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Records how long a business action took, with the tags that say what it worked on.
 */
public class BcmBizMetricsServiceHelper {

    private static final Log log = LogFactory.getLog(BcmBizMetricsServiceHelper.class);

    private BcmBizMetricsServiceHelper() {
    }

    public static void bizMetrics(BcmMetricsEnum metric, Map<String, String> tags, long cost) {
        log.info("bcm metrics " + metric.name() + " " + tags + " cost " + cost + "ms");
    }
}
