/*
 * Throws the supplied exception when a condition fails; the supplier is called only on failure, so
 * building the exception costs nothing when the check passes.
 */
package kd.fi.bcm.common.util;

import java.util.function.Supplier;

/**
 * Checks that throw the given exception when they fail.
 */
public class KDAssert {

    private KDAssert() {
    }

    public static void assertTrue(boolean condition, Supplier<? extends RuntimeException> exception) {
        if (!condition) {
            throw exception.get();
        }
    }

    public static void assertFalse(boolean condition, Supplier<? extends RuntimeException> exception) {
        if (condition) {
            throw exception.get();
        }
    }
}
