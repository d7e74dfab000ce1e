package kd.fi.bcm.business.allinone.service.thread;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells a merge process that has stopped from one still at work: a running process keeps the time of its
 * last heartbeat (milliseconds) in the shared cache under its progress record id.
 */
public final class ProcessStatusHeartBeatChecker {

    static final String HEARTBEAT_PREFIX = "heartbeat_";

    /** A process whose last heartbeat is older than this (milliseconds) no longer runs. */
    private static final long HEARTBEAT_TIMEOUT = 5L * 60L * 1000L;

    private ProcessStatusHeartBeatChecker() {
    }

    /** The progress record ids, of those given, whose process shows no heartbeat within the timeout. */
    public static List<Long> maybeAbortProcess(List<Long> progressIds) {
        long now = System.currentTimeMillis();
        List<Long> dead = new ArrayList<>(progressIds.size());
        for (Long id : progressIds) {
            Object beat = AbortThreadHelper.cache().get(HEARTBEAT_PREFIX + id);
            if (beat == null || now - Long.parseLong(beat.toString()) > HEARTBEAT_TIMEOUT) {
                dead.add(id);
            }
        }
        return dead;
    }
}
