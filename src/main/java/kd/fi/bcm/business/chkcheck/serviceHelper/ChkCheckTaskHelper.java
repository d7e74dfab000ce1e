package kd.fi.bcm.business.chkcheck.serviceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * Runs the data checks (check formulas) of reports as a realtime background job; the page gets
 * the job's result back in its "chkTask" close callback.
 */
public class ChkCheckTaskHelper {

    /** The job class is named, as the other report jobs are. */
    private static final String TASK_CLASS_NAME = "kd.fi.bcm.business.chkcheck.task.ChkCheckTask";

    private ChkCheckTaskHelper() {
    }

    /**
     * Dispatches the check job of the contexts; type tells the job who asks (1 a report page, 2
     * the report list).
     */
    public static void createTask(AbstractFormPlugin plugin, List<? extends ICalContext> contexts, int type) {
        IFormView view = plugin.getView();
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(view.getFormShowParameter().getServiceAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setName(ResManager.loadKDString("勾稽检查", "ChkCheckTaskHelper_0", "fi-bcm-business", new Object[0]));
        jobInfo.setTaskClassname(TASK_CLASS_NAME);
        Map<String, Object> params = new HashMap<>(4);
        params.put("contexts", ObjectSerialUtil.toByteSerialized(new ArrayList<>(contexts)));
        params.put("type", type);
        jobInfo.setParams(params);
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        JobFormInfo clientJobInfo = new JobFormInfo(jobInfo);
        clientJobInfo.setCloseCallBack(new CloseCallBack(plugin, "chkTask"));
        clientJobInfo.setCanBackground(true);
        clientJobInfo.setTimeout(3600);
        clientJobInfo.setParentPageId(view.getPageId());
        JobForm.dispatch(clientJobInfo, view);
    }
}
