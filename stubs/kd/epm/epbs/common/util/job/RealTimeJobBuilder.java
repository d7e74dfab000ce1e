// Stand-in for the maker's EPM base product (kd.epm), written from its callers.
package kd.epm.epbs.common.util.job;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;

import kd.bos.form.CloseCallBack;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;

/** Builds a real-time background job and shows its progress form (see JobForm). */
public class RealTimeJobBuilder {
    private String jobTitle;
    private String taskClassName;
    private boolean canBackground;
    private boolean canStop = true;
    private boolean showClose;
    private final Map<String, Object> params = new LinkedHashMap<>();

    public RealTimeJobBuilder setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
        return this;
    }

    public RealTimeJobBuilder setTaskClassName(String taskClassName) {
        this.taskClassName = taskClassName;
        return this;
    }

    public RealTimeJobBuilder setCanBackground(boolean canBackground) {
        this.canBackground = canBackground;
        return this;
    }

    public RealTimeJobBuilder setCanStop(boolean canStop) {
        this.canStop = canStop;
        return this;
    }

    public RealTimeJobBuilder setShowClose(boolean showClose) {
        this.showClose = showClose;
        return this;
    }

    public RealTimeJobBuilder addCustomParams(String key, Object value) {
        params.put(key, value);
        return this;
    }

    public void showForm(AbstractFormPlugin plugin, CloseCallBack callBack) {
        JobInfo job = new JobInfo();
        job.setId(UUID.randomUUID().toString());
        job.setName(jobTitle);
        job.setJobType(JobType.REALTIME);
        job.setTaskClassname(taskClassName);
        job.setParams(params);
        JobFormInfo info = new JobFormInfo(job);
        info.setCanBackground(canBackground);
        info.setCanStop(canStop);
        info.setCloseCallBack(callBack);
        info.setParentPageId(plugin.getView().getPageId());
        JobForm.dispatch(info, plugin.getView());
    }

    /** The task's result from its progress form's return ({"taskinfo": ...}). */
    @SuppressWarnings("unchecked")
    public static JobResult getJobResult(Map<String, Object> returnData) {
        Object info = returnData == null ? null : returnData.get("taskinfo");
        if (info == null) {
            return new JobResult(null);
        }
        TaskInfo task = JSON.parseObject(String.valueOf(info), TaskInfo.class);
        return new JobResult(task.getData() == null ? null : JSON.parseObject(task.getData(), Map.class));
    }
}
