package kd.fi.bcm.common.highversion;

/**
 * Runs code that uses members only newer host versions have; the code looks those members up by
 * reflection and falls back itself when they are missing.
 */
public class HighVersionUtil {

    private HighVersionUtil() {
    }

    public static void doHighVersion(Runnable action) {
        action.run();
    }
}
