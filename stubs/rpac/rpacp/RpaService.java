// Stand-in for the outside RPA service (cloud rpac, app rpacp, service RpaService) that the RPA robot scheme calls through
// DispatchServiceHelper: the user's processes and a process's robots, read from the data store's rows
// rpacp_process (proccode, procname, user) and rpacp_robot (agentname, process).
package rpac.rpacp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class RpaService {

    /** The processes of that user, as maps of id, procCode and procName; the code passes null for the second argument. */
    public List<Map<String, Object>> getProcessList(String userId, Object options) {
        List<Map<String, Object>> processes = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("rpacp_process", "id,proccode,procname",
                new QFilter[]{new QFilter("user", "=", Long.parseLong(userId))}, "proccode")) {
            Map<String, Object> process = new HashMap<>();
            process.put("id", row.getLong("id"));
            process.put("procCode", row.getString("proccode"));
            process.put("procName", row.getString("procname"));
            processes.add(process);
        }
        return processes;
    }

    /** The robots of that process, as maps of id and agentName. */
    public List<Map<String, Object>> getRobotList(String processId) {
        List<Map<String, Object>> robots = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("rpacp_robot", "id,agentname",
                new QFilter[]{new QFilter("process", "=", Long.parseLong(processId))}, "id")) {
            Map<String, Object> robot = new HashMap<>();
            robot.put("id", row.getLong("id"));
            robot.put("agentName", row.getString("agentname"));
            robots.add(robot);
        }
        return robots;
    }
}
