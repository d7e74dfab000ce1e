package kd.fi.bcm.formplugin.taskmanage.helper;

import java.util.Collection;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The schedules (sch_schedule) of task records: a record that closes at an end time holds the id of its
 * schedule (bcm_taskrecord.scheduleid), which runs from the record's begin time to its end time.
 */
public class TaskScheduleHelper {

    private static final String SCHEDULE = "sch_schedule";

    private TaskScheduleHelper() {
    }

    /** A new schedule of the task record, from the begin time (now when null) to the end time; not yet on. */
    public static String createSchedule(Long taskRecordId, Date beginTime, Date endTime) {
        DynamicObject schedule = BusinessDataServiceHelper.newDynamicObject(SCHEDULE);
        long id = DB.genGlobalLongId();
        schedule.set("id", id);
        schedule.set("number", "taskrecord_" + taskRecordId);
        schedule.set("starttime", beginTime == null ? new Date() : beginTime);
        schedule.set("endtime", endTime);
        schedule.set("status", "0");
        SaveServiceHelper.save(new DynamicObject[]{schedule});
        return String.valueOf(id);
    }

    /** Switches the schedule on. */
    public static void addSchedule(String scheduleId) {
        new ScheduleManager().enableSchedule(scheduleId);
    }

    /** Sets the end time of the schedules. */
    public static void updateTaskRecordEndTime(Collection<String> scheduleIds, Date endTime) {
        if (scheduleIds.isEmpty()) {
            return;
        }
        DynamicObject[] schedules = BusinessDataServiceHelper.load(SCHEDULE, "id,endtime",
                new QFilter[]{new QFilter("id", "in", scheduleIds.stream().map(Long::valueOf).toArray())});
        for (DynamicObject schedule : schedules) {
            schedule.set("endtime", endTime);
        }
        SaveServiceHelper.save(schedules);
    }

    /** Deletes the schedules. */
    public static void deleteSchedule(Collection<String> scheduleIds) {
        if (scheduleIds.isEmpty()) {
            return;
        }
        DeleteServiceHelper.delete(SCHEDULE, new QFilter[]{new QFilter("id", "in",
                scheduleIds.stream().map(Long::valueOf).toArray())});
    }
}
