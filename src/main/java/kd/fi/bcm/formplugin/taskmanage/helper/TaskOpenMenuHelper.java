package kd.fi.bcm.formplugin.taskmanage.helper;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;

/**
 * Pages of the app opened from a task of task management: the task side marks, per user and
 * form, that the next opening of the form comes from a task ("jumpfrom"), and the page takes the
 * mark when it opens.
 */
public class TaskOpenMenuHelper {

    private static final String REGION = "bcm_taskmenu";

    private static final String JUMP_FROM = "jumpfrom_";

    private TaskOpenMenuHelper() {
    }

    /**
     * The mark left for the form by the task side, taken (removed) by the call; null when the form
     * was not opened from a task.
     */
    public static String getJumpFrom(String formId) {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);
        String key = JUMP_FROM + RequestContext.get().getUserId() + "_" + formId;
        String value = cache.get(key);
        if (value != null) {
            cache.remove(key);
        }
        return value;
    }
}
