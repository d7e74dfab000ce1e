package kd.fi.bcm.formplugin.taskmanage.helper;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.business.taskmanage.enums.TaskActivityTypeEnum;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateActModel;
import kd.fi.bcm.common.Pair;

/**
 * Pages of the app opened from a task of task management: the task side marks, per user and
 * form, that the next opening of the form comes from a task ("jumpfrom"), and the page takes the
 * mark when it opens.
 */
public class TaskOpenMenuHelper {

    private static final String REGION = "bcm_taskmenu";

    private static final String JUMP_FROM = "jumpfrom_";

    private static final String TASK_RECORD_ID = "taskrecordid_";

    /**
     * Per activity type: the dimensions of the task its page takes as parameters (which an activity may lock,
     * field paramlock) and the page's form.
     */
    public static final Map<TaskActivityTypeEnum, Pair<List<String>, String>> pageF7Map;

    static {
        Map<TaskActivityTypeEnum, Pair<List<String>, String>> map =
                new EnumMap<>(TaskActivityTypeEnum.class);
        for (TaskActivityTypeEnum type : TaskActivityTypeEnum.values()) {
            map.put(type, Pair.onePair(Arrays.asList("Scenario", "Year", "Period"), type.getMenuFormId()));
        }
        pageF7Map = Collections.unmodifiableMap(map);
    }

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

    /**
     * The task record left for the user's task list to select (its id), taken (removed) by the call; null when none.
     */
    public static String getAppCacheTaskRecordId() {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);
        String key = TASK_RECORD_ID + RequestContext.get().getUserId();
        String value = cache.get(key);
        if (value != null) {
            cache.remove(key);
        }
        return value;
    }

    /**
     * Opens the form of the activity's type in a new tab on the members of the task (saved as the user's
     * selection, which the form opens on), marks the opening as coming from a task, then hands the view to
     * afterOpen (e.g. to close the task slide).
     */
    public static void openActMenuPage(IFormView view, TaskTemplateActModel act, UserSelectModel userSelect,
            Consumer<IFormView> afterOpen) {
        String formId = act.getActType().getMenuFormId();
        userSelect.setFormid(formId);
        UserSelectServiceHelper.saveUserSelect(userSelect);
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);
        cache.put(JUMP_FROM + RequestContext.get().getUserId() + "_" + formId, "1");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
        afterOpen.accept(view);
    }
}
