// Stand-in for the host platform's schedule manager (kd.bos), written from its callers.
package kd.bos.schedule.api;

import java.util.Map;

/** Switches stored schedules and jobs (entities sch_schedule, sch_job: id, status "1" on / "0" off). */
public class ScheduleManager {
    private static void status(String entity, String id, String status) {
        Map<String, Object> row = standin.DataStore.get().row(entity, id);
        if (row != null) {
            row.put("status", status);
            standin.DataStore.get().put(entity, row);
        }
    }

    public void enableSchedule(String id) {
        status("sch_schedule", id, "1");
    }

    public void disableSchedule(String id) {
        status("sch_schedule", id, "0");
    }

    public void enableJob(String id) {
        status("sch_job", id, "1");
    }

    public void disableJob(String id) {
        status("sch_job", id, "0");
    }
}
