package kd.fi.bcm.formplugin.taskmanage;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateModel;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * What the pages of making (and viewing) a task record share through the page cache of the main page: the
 * task template the record is made from, the tabs of its report activities and the activity being worked on.
 */
public interface TaskRecordCreateBase {

    String CACHE_TASK_TEMPLATE = "taskrecord_tasktemplate";

    String CACHE_TAB_MANAGER = "taskrecord_activitytabmanager";

    String CACHE_CURRENT_ACTIVITY = "taskrecord_currentactivity";

    /** The combo value of the view by template (or cycle table); the other views by org. */
    String VIEW_BY_TEMPLATE = "10";

    String VIEW_BY_ORG = "20";

    IFormView getView();

    default TaskTemplateModel getTaskTemplateModelFromCache(IPageCache pageCache) {
        String cached = pageCache.get(CACHE_TASK_TEMPLATE);
        return cached == null ? null : (TaskTemplateModel) ObjectSerialUtil.deSerializedBytes(cached);
    }

    default void cacheTaskTemplateModel(IPageCache pageCache, TaskTemplateModel model) {
        pageCache.put(CACHE_TASK_TEMPLATE, ObjectSerialUtil.toByteSerialized(model));
    }

    /** The tabs of the activities; a new, empty set of tabs when none is cached. */
    default TaskActivityTabManager getTaskActivityTabManagerFromCache(IPageCache pageCache) {
        String cached = pageCache.get(CACHE_TAB_MANAGER);
        return cached == null ? new TaskActivityTabManager() : (TaskActivityTabManager) ObjectSerialUtil.deSerializedBytes(cached);
    }

    default void cacheTaskActivityTabManager(IPageCache pageCache, TaskActivityTabManager manager) {
        pageCache.put(CACHE_TAB_MANAGER, ObjectSerialUtil.toByteSerialized(manager));
    }

    default String getCurrentActivityId(IPageCache pageCache) {
        return pageCache.get(CACHE_CURRENT_ACTIVITY);
    }

    default void setCurrentActivityId(IPageCache pageCache, String activityId) {
        pageCache.put(CACHE_CURRENT_ACTIVITY, activityId);
    }

    /** The tab of the activity being worked on; null when there is none. */
    default TaskActivityTabInfo getTaskActivityTabInfo(IPageCache pageCache) {
        return getTaskActivityTabManagerFromCache(pageCache).searchTab(getCurrentActivityId(pageCache));
    }

    /** The views of the distribution (combo viewcombo): by report template or by cycle table, and by org. */
    default void modifyComboByCycle(boolean isCycleTable) {
        ComboEdit combo = getView().getControl("viewcombo");
        List<ComboItem> items = new ArrayList<>(2);
        items.add(new ComboItem(new LocaleString(isCycleTable
                ? ResManager.loadKDString("按套表", "TaskRecordCreateBase_0", "fi-bcm-formplugin")
                : ResManager.loadKDString("按报表模板", "TaskRecordCreateBase_1", "fi-bcm-formplugin")), VIEW_BY_TEMPLATE));
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("按组织", "TaskRecordCreateBase_2", "fi-bcm-formplugin")),
                VIEW_BY_ORG));
        combo.setComboItems(items);
    }
}
