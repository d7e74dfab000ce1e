package kd.fi.bcm.business.dimension.helper;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.exception.KDBizException;

/**
 * The lock of a dimension while its members are imported: one import per dimension at a time.
 */
public final class DimensionLockHelper {

    private static final String KEY_PREFIX = "bcm_dimension_import_";

    /** The locks being held, with what the holder is doing. */
    private static final Map<String, DLockInfo> WORKING = new ConcurrentHashMap<>();

    private DimensionLockHelper() {
    }

    /**
     * Runs the action holding the dimension's lock, waiting at most the given time for it; when
     * another holds it, refuses with that holder's message.
     */
    public static <T> T executeWithDimensionLock(long dimensionId, long wait, TimeUnit unit, String lockMessage,
            Supplier<T> action) {
        String key = KEY_PREFIX + dimensionId;
        try (DLock lock = DLock.create(key, lockMessage)) {
            if (!lock.tryLock(unit.toMillis(wait))) {
                DLockInfo holder = WORKING.get(key);
                throw new KDBizException(holder == null ? lockMessage : holder.getOwner());
            }
            WORKING.put(key, new DLockInfo(key, lockMessage, System.currentTimeMillis()));
            try {
                return action.get();
            } finally {
                WORKING.remove(key);
            }
        }
    }

    /** Who holds the dimension's lock now, if anyone. */
    public static Optional<DLockInfo> getWorkingLockInfo(long dimensionId) {
        return Optional.ofNullable(WORKING.get(KEY_PREFIX + dimensionId));
    }
}
