package kd.fi.bcm.business.invest.helper;

import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;

/**
 * Locks of the investment change-case records.
 */
public class InvLockHelper {

    private InvLockHelper() {
    }

    /**
     * Runs the action while holding the lock on adding or removing the change-case records of the
     * year, waiting for it at most waitSeconds. Empty when the action ran, else the message why not.
     */
    public static Optional<String> newAddOrRemoveCasePageDimTryLock(Long yearId, long waitSeconds, Runnable action) {
        try (DLock lock = DLock.create("bcm_invcasepagedim_addorremove_" + yearId)) {
            if (!lock.tryLock(waitSeconds * 1000L)) {
                return Optional.of(ResManager.loadKDString("其他用户正在处理当前财年的组织变动数据，请稍后再试。",
                        "InvLockHelper_0", "fi-bcm-business", new Object[0]));
            }
            try {
                action.run();
            } finally {
                lock.unlock();
            }
        }
        return Optional.empty();
    }
}
