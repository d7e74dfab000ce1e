/*
 * Builds and dispatches realtime scheduled jobs from a form plugin, and builds the ExecuteContext
 * objects those jobs receive. createTask chooses the merge or the convert task class and its close
 * callback by type, and puts the serialized context under "executeContext", which ReportMergeTask
 * reads back. The two context factories differ in which check and rule flags they set.
 */
package kd.fi.bcm.formplugin.report.merge;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.AppEnum;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.ObjectSerialUtil;

public class ReportMergeTaskHelper {

    /**
     * The task class is passed as a string to setTaskClassname, so it must stay equal to the fully
     * qualified class name.
     */
    private static final String TASK_CLASS_MERGE_NAME = "kd.fi.bcm.formplugin.report.merge.ReportMergeTask";

    private static final String TASK_CLASS_CONVERT_NAME = "kd.fi.bcm.formplugin.report.merge.ReportConvertTask";

    public static void createTask(AbstractFormPlugin plugin, ExecuteContext executeContext, String type) {
        JobInfo jobInfo = new JobInfo();
        IFormView view = plugin.getView();
        jobInfo.setAppId(view.getFormShowParameter().getServiceAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setId(UUID.randomUUID().toString());
        CloseCallBack closeCallBack = new CloseCallBack(plugin, "mergeTaskCloseBack");
        String orgNumber = executeContext.getOrg().getNumber();
        StringBuilder sb = new StringBuilder(orgNumber);
        // Type "1" selects the merge task with a fixed name and mergeTaskCloseBack. Any other type
        // selects the convert task, named with the org number plus a suffix, and
        // convertTaskCloseBack.
        if ("1".equalsIgnoreCase(type)) {
            jobInfo.setName(ResManager.loadKDString("按报表合并汇总", "ReportMergeTaskHelper_0", "fi-bcm-formplugin", new Object[0]));
            jobInfo.setTaskClassname(TASK_CLASS_MERGE_NAME);
        } else {
            sb.append(ResManager.loadKDString("折算", "ReportMergeTaskHelper_1", "fi-bcm-formplugin", new Object[0]));
            jobInfo.setName(sb.toString());
            jobInfo.setTaskClassname(TASK_CLASS_CONVERT_NAME);
            closeCallBack = new CloseCallBack(plugin, "convertTaskCloseBack");
        }
        Map<String, Object> params = new HashMap<>();
        params.put("executeContext", ObjectSerialUtil.toByteSerialized(executeContext));
        // Type "3" also takes the convert branch above and additionally sets onlyExecRules.
        if ("3".equalsIgnoreCase(type)) {
            // 只执行规则
            params.put("onlyExecRules", Boolean.TRUE);
        }
        // 是否为管报
        params.put("isCM", AppEnum.CM.getAppNum().equals(view.getFormShowParameter().getServiceAppId()));
        jobInfo.setParams(params);
        jobInfo.setRunByLang(Lang.get());
        // Long.parseLong throws NumberFormatException if the current user id is not numeric.
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        JobFormInfo clientJobInfo = new JobFormInfo(jobInfo);
        clientJobInfo.setCloseCallBack(closeCallBack);
        clientJobInfo.setCanBackground(true);
        clientJobInfo.setTimeout(3600);
        clientJobInfo.setParentPageId(view.getPageId());
        JobForm.dispatch(clientJobInfo, view);
    }

    /**
     * 只执行当前选中组织下的模板
     */
    public static ExecuteContext getReportListCslExecuteContext(DynamicObject model, DynamicObject scenario, DynamicObject year, DynamicObject period, long orgId, String orgNum) {
        // 组织全选模式，无需keepEntity取值
        ExecuteContext ctx = new ExecuteContext(
                SimpleItem.newOne(model.getLong("id"), model.getString("number")),
                SimpleItem.newOne(orgId, orgNum),
                SimpleItem.newOne(year.getLong("id"), year.getString("number")),
                SimpleItem.newOne(period.getLong("id"), period.getString("number")),
                SimpleItem.newOne(scenario.getLong("id"), scenario.getString("number")),
                false);
        // Unlike getReportCovertContext, this context records the requesting user and marks itself
        // as coming from a report and not a consolidation.
        ctx.setUserId(Long.parseLong(RequestContext.get().getUserId()));
        ctx.setFromRpt(true);
        ctx.setCsl(false);
        // 跳过校验与各类规则
        ctx.setSkipCheck(true);
        ctx.setSkipPcRule(true);
        ctx.setSkipEcRule(true);
        ctx.setSkipInvElim(true);
        return ctx;
    }

    /**
     * Convenience overload that takes the id and number from the org object.
     */
    public static ExecuteContext getReportListCslExecuteContext(DynamicObject model, DynamicObject scenario, DynamicObject year, DynamicObject period, DynamicObject org) {
        return getReportListCslExecuteContext(model, scenario, year, period, org.getLong("id"), org.getString("number"));
    }

    public static ExecuteContext getReportCovertContext(Pair<Long, String> model, Pair<Long, String> scenario, Pair<Long, String> year, Pair<Long, String> period, Pair<Long, String> orgPair) {
        // 组织全选模式，无需keepEntity取值
        ExecuteContext ctx = new ExecuteContext(
                SimpleItem.newOne(model.p1, model.p2),
                SimpleItem.newOne(orgPair.p1, orgPair.p2),
                SimpleItem.newOne(year.p1, year.p2),
                SimpleItem.newOne(period.p1, period.p2),
                SimpleItem.newOne(scenario.p1, scenario.p2),
                false
        );
        // Unlike the report-list context, convert contexts skip checks and investment elimination
        // but keep the PC and EC rules, and set no user id or report flags.
        ctx.setSkipCheck(true);
        ctx.setSkipPcRule(false);
        ctx.setSkipEcRule(false);
        ctx.setSkipInvElim(true);
        return ctx;
    }

}
