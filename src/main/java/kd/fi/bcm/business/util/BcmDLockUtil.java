package kd.fi.bcm.business.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import kd.bos.dlock.DLock;

/**
 * Locks around reports: the "opening a report" mark of a page (set while a report page loads
 * a report, cleared when it is done or the tab closes), the "saving" mark of a page, and the
 * lock of the report records of one organisation at a model, scenario, year, period and
 * currency.
 */
public final class BcmDLockUtil {

    private static final Map<String, Long> OPENING = new ConcurrentHashMap<>();

    private static final Map<String, Long> SAVING = new ConcurrentHashMap<>();

    private BcmDLockUtil() {
    }

    /** Marks the page as opening a report. */
    public static void lockOpenReport(String pageId) {
        if (pageId != null) {
            OPENING.put(pageId, System.currentTimeMillis());
        }
    }

    /** Clears the page's opening mark. */
    public static void unLockOpenReport(String pageId) {
        if (pageId != null) {
            OPENING.remove(pageId);
        }
    }

    /** Whether the page is not busy opening a report. */
    public static boolean tryOpenReport(String pageId) {
        return pageId == null || !OPENING.containsKey(pageId);
    }

    /** Whether the page is not busy saving a report. */
    public static boolean tryOpenReportWhenSave(String pageId) {
        return pageId == null || !SAVING.containsKey(pageId);
    }

    /**
     * Runs the action holding the lock of the organisation's report records at the model,
     * scenario, year, period and currency (waiting for another holder to finish).
     */
    public static void lockReportEntity(Object modelId, Object sceneId, Object yearId, Object periodId, Object currencyId,
            Object entityId, Consumer<DLock> action) {
        String key = "bcm_reportentity_" + modelId + "_" + sceneId + "_" + yearId + "_" + periodId + "_" + currencyId + "_" + entityId;
        try (DLock lock = DLock.create(key)) {
            lock.lock();
            action.accept(lock);
        }
    }

    /** Clears the page's opening mark once its report is loaded. */
    public static void canUnlockOpenReport(String pageId) {
        unLockOpenReport(pageId);
    }

    /** Marks the page as saving a report. */
    public static void lockOpenReportWhenSave(String pageId) {
        if (pageId != null) {
            SAVING.put(pageId, System.currentTimeMillis());
        }
    }

    /** Clears the page's saving mark. */
    public static void unLockOpenReportWhenSave(String pageId) {
        if (pageId != null) {
            SAVING.remove(pageId);
        }
    }
}
