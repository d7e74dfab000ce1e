// Stand-in for the host platform's real-time job handler (kd.bos), written from its callers.
package kd.bos.schedule.server.realtime;

import kd.bos.schedule.api.AbstractJobHandler;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.MessageInfo;

public class RealtimeJobHandler extends AbstractJobHandler {
    @Override
    public JobInfo convertMessage(MessageInfo message) {
        JobInfo job = new JobInfo();
        job.setId(message.getId());
        return job;
    }
}
