package kd.fi.bcm.common.util;

import kd.bos.context.RequestContext;

/**
 * Helpers for the request context of work run off the page (background tasks, imports).
 */
public class RequestContextUtil {

    private RequestContextUtil() {
    }

    /** Runs the rest of the current request as the given user. */
    public static void resetContext(String userId) {
        RequestContext.get().setUserId(userId);
    }
}
