package kd.fi.bcm.common.util;

import kd.bos.context.RequestContext;

/**
 * The user of the current request.
 */
public class UserUtils {

    private UserUtils() {
    }

    public static long getUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
