// Stand-in for the host platform's job progress form (kd.bos): runs the job's task here and now, then answers the caller.
package kd.bos.schedule.form;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public class JobForm {
    /**
     * The progress form's work: the task runs to its end, and the form's close callback gets
     * {"taskinfo": <task state JSON>} whose data is the task's last custom feedback.
     */
    public static void dispatch(JobFormInfo info, IFormView view) {
        JobInfo job = info.getJobInfo();
        standin.Shown.add(view.getFormShowParameter().getFormId(), "run job", job.getName() + " (" + job.getTaskClassname() + ")");
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.setId(job.getId());
        taskInfo.setJobId(job.getId());
        try {
            AbstractTask task = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
            task.execute(RequestContext.get(), job.getParams());
            taskInfo.setStatus("COMPLETED");
            Map<String, Object> data = task.getFeedbackCustomdata();
            taskInfo.setData(JSON.toJSONString(data == null ? new LinkedHashMap<>() : data));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot start task " + job.getTaskClassname(), e);
        } catch (RuntimeException e) {
            taskInfo.setStatus("FAILED");
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("success", "false");
            data.put("message", String.valueOf(e.getMessage()));
            taskInfo.setData(JSON.toJSONString(data));
            standin.Shown.add(view.getFormShowParameter().getFormId(), "job failed", e);
        }
        taskInfo.setTaskEnd(true);
        if (info.getCloseCallBack() != null) {
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("taskinfo", JSON.toJSONString(taskInfo));
            standin.Session.closedCallBack(view, info.getCloseCallBack(),
                    new ClosedCallBackEvent(view, info.getCloseCallBack().getActionId(), result));
        }
    }
}
