package kd.fi.bcm.formplugin.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.TaskTypeEnum;

/**
 * Helpers of the task lists of a model: a list is a bcm_taskcatalog row, its tasks are bcm_taskconfig
 * rows in a tree of long numbers ("root", "root.x", ...) headed by the system tasks (the root, the
 * parameter task and, when the list has one, the explanation task).
 */
public class TaskUtil {

    private static final String TASK_CONFIG = "bcm_taskconfig";

    private static final String LONG_NUMBER_SPLIT = ".";

    private static final String ROOT = "root";

    private TaskUtil() {
    }

    /**
     * The next serial number of the model's task lists: the largest trailing number of their numbers
     * plus one, with that number's prefix and width; "001" for a model without lists.
     */
    public static String getSeriaNextNumber(long modelId) {
        String prefix = "";
        long max = 0;
        int width = 3;
        for (DynamicObject row : QueryServiceHelper.query("bcm_taskcatalog", "number",
                new QFilter[] { new QFilter("model", "=", modelId) })) {
            String number = row.getString("number");
            if (number == null) {
                continue;
            }
            int start = number.length();
            while (start > 0 && Character.isDigit(number.charAt(start - 1))) {
                start--;
            }
            if (start == number.length() || number.length() - start > 18) {
                continue;
            }
            long value = Long.parseLong(number.substring(start));
            if (value >= max) {
                max = value;
                prefix = number.substring(0, start);
                width = number.length() - start;
            }
        }
        return prefix + String.format("%0" + width + "d", max + 1);
    }

    /** The name a task list takes from its parameter: the year's name followed by the period's. */
    public static String getParamTaskConfName(DynamicObject param) {
        DynamicObject year = param.getDynamicObject("year");
        DynamicObject period = param.getDynamicObject("period");
        return (year == null ? "" : year.getString("name")) + (period == null ? "" : period.getString("name"));
    }

    /**
     * Saves the system tasks of a new task list: the root (named as the list), the parameter task
     * and, when withExplain, the explanation task, both directly below the root.
     */
    public static void saveSysTaskConfig(boolean withExplain, DynamicObject catalog, DynamicObject param) {
        List<DynamicObject> tasks = new ArrayList<>(3);
        DynamicObject root = newSysTask(catalog, TaskTypeEnum.ROOT, ROOT, ROOT, catalog.getString("name"), 1, 0);
        root.set("isleaf", false);
        tasks.add(root);
        DynamicObject paramTask = newSysTask(catalog, TaskTypeEnum.PARAM, "param", ROOT + LONG_NUMBER_SPLIT + "param",
                ResManager.loadKDString("任务参数", "TaskUtil_0", "fi-bcm-formplugin"), 2, 1);
        paramTask.set("parent", root);
        tasks.add(paramTask);
        if (withExplain) {
            DynamicObject explain = newSysTask(catalog, TaskTypeEnum.EXPLAIN, "explain", ROOT + LONG_NUMBER_SPLIT + "explain",
                    ResManager.loadKDString("任务说明", "TaskUtil_1", "fi-bcm-formplugin"), 2, 2);
            explain.set("parent", root);
            tasks.add(explain);
        }
        SaveServiceHelper.save(tasks.toArray(new DynamicObject[0]));
    }

    private static DynamicObject newSysTask(DynamicObject catalog, TaskTypeEnum type, String number, String longNumber,
            String name, int level, int seq) {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject(TASK_CONFIG);
        task.set("id", DBServiceHelper.genGlobalLongId());
        task.set("model", catalog.get("model"));
        task.set("taskcatalog", catalog);
        task.set("number", number);
        task.set("name", name);
        task.set("longnumber", longNumber);
        task.set("level", level);
        task.set("isleaf", true);
        task.set("kseq", seq);
        task.set("tasktype", String.valueOf(type.getValue()));
        assembleSysField(task);
        return task;
    }

    /** Stamps a task as created and modified by the current user now. */
    public static void assembleSysField(DynamicObject task) {
        Date now = TimeServiceHelper.getCurrentSystemTime();
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", RequestContext.get().getCurrUserId());
        task.set("creator", user);
        task.set("createtime", now);
        task.set("modifier", user);
        task.set("modifytime", now);
    }

    /** The long number of a task's parent: its own without the last segment ("root" has none: itself). */
    public static String getParentLongNumber(String longNumber) {
        int index = longNumber.lastIndexOf(LONG_NUMBER_SPLIT);
        return index < 0 ? longNumber : longNumber.substring(0, index);
    }
}
