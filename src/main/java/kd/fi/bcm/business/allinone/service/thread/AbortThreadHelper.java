package kd.fi.bcm.business.allinone.service.thread;

import java.util.Collection;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * Asks running merge processes to stop: each process's abort flag is kept in the shared cache under its
 * progress record id, for the running process to read.
 */
public final class AbortThreadHelper {

    static final String REGION = "bcm_mergeprocess";

    static final String ABORT_PREFIX = "abort_";

    /** How long an abort flag is kept, in seconds. */
    private static final int FLAG_TIMEOUT = 24 * 60 * 60;

    private AbortThreadHelper() {
    }

    /** Flags the merge processes of these progress records to abort. */
    public static void setMergerProcessAbortFlag(Collection<Long> progressIds) {
        DistributeSessionlessCache cache = cache();
        for (Long id : progressIds) {
            cache.put(ABORT_PREFIX + id, Boolean.TRUE.toString(), FLAG_TIMEOUT);
        }
    }

    static DistributeSessionlessCache cache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION, new DistributeCacheHAPolicy());
    }
}
