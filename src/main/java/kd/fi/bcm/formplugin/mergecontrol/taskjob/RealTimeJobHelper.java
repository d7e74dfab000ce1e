/*
 * Builds and dispatches real-time background jobs from a form plugin for report calculation,
 * conversion, merge summary and check tasks. Each method fills a JobInfo with the service app, a
 * random job ID, the handler class to run, a parameter map, and the current user's language and
 * ID. It then wraps the JobInfo in a JobFormInfo, which ties the job to the calling view and
 * reports back to the plugin through a named close callback. The parameter keys and callback names
 * are public constants, so the handlers that read the map and the plugin that handles the callback
 * use the same strings.
 */
package kd.fi.bcm.formplugin.mergecontrol.taskjob;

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
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.mergecontrol.MergeCondition;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.util.ObjectSerialUtil;

public class RealTimeJobHelper {
    /**
     * Keys of the job parameter map. Handlers read the values back under these same keys, so
     * renaming one breaks the hand-off.
     */
    public static final String PARAM_FIXEDITEM = "fixedItem";
    public static final String PARAM_CTX = "executeContext";
    public static final String PARAM_CONTAINSCHILD = "containsChild";
    public static final String PARAM_AUTOCALFLAG = "autoCalFlag";
    public static final String PARAM_ORGCHILDRENMAP = "orgChildrenMap";
    public static final String PARAM_PCNUMBER = "pcCurrencyNumber";

    /**
     * Action IDs passed to CloseCallBack, so the plugin can tell which kind of job has closed.
     */
    public static final String CLOSE_CALLBACK_CALCULATE = "calculateTaskCloseBack";
    public static final String CLOSE_CALLBACK_CONVERT = "convertTaskCloseBack";
    public static final String CLOSE_CALLBACK_MERGE_SUM = "mergeSumTaskCloseBack";
    public static final String CLOSE_CALLBACK_CHECK = "mergeCheckTaskCloseBack";

    /**
     * Handlers are named by a fully qualified class name string, so moving or renaming a handler
     * class means changing these too.
     */
    private static final String CALCULATE_HANDLER_CLASS_NAME = "kd.fi.bcm.formplugin.mergecontrol.taskjob.RealTimeJobCalculateHandler";
    private static final String CONVERT_HANDLER_CLASS_NAME = "kd.fi.bcm.formplugin.mergecontrol.taskjob.RealTimeJobConvertHandler";
    private static final String MERGE_SUM_HANDLER_CLASS_NAME = "kd.fi.bcm.formplugin.mergecontrol.taskjob.RealTimeJobMergeSumHandler";

    public static void createTask(AbstractFormPlugin plugin, MergeCondition condition, FixedItem fixedItem, String type) {
        JobInfo jobInfo = new JobInfo();
        IFormView view = plugin.getView();
        jobInfo.setAppId(view.getFormShowParameter().getServiceAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setId(UUID.randomUUID().toString());
        String jobTitle;
        // Only the exact string "1" picks calculation. Any other value, including null, picks
        // conversion, and the close callback below uses the same test to choose its action ID.
        if ("1".equals(type)) {
            jobTitle = ResManager.loadKDString("报表计算", "RealTimeJobHelper_0", "fi-bcm-formplugin");
            jobInfo.setTaskClassname(CALCULATE_HANDLER_CLASS_NAME);
        } else {
            jobTitle = ResManager.loadKDString("报表折算", "RealTimeJobHelper_1", "fi-bcm-formplugin");
            jobInfo.setTaskClassname(CONVERT_HANDLER_CLASS_NAME);
        }
        jobInfo.setName(jobTitle);
        Map<String, Object> params = new HashMap<>();
        // The execute context is built here from the fixed item and condition, on the caller's
        // side. It travels to the handler serialized, alongside the fixed item.
        ExecuteContext executeContext = MergeControlService.getInstance().fillExecuteContextForTask(fixedItem, condition);
        params.put(PARAM_FIXEDITEM, ObjectSerialUtil.toByteSerialized(fixedItem));
        params.put(PARAM_CTX, ObjectSerialUtil.toByteSerialized(executeContext));
        // The client type and IP are captured from the current request because the handler writes
        // them into the operation log it records after running.
        params.put("loginClient", RequestContext.get().getClient());
        params.put("loginClientIP", RequestContext.get().getLoginIP());
        jobInfo.setParams(params);
        jobInfo.setRunByLang(Lang.get());
        // Long.parseLong throws NumberFormatException if the request's user ID is not a plain
        // decimal number.
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
        JobFormInfo clientJobInfo = new JobFormInfo(jobInfo);
        CloseCallBack closeCallBack = new CloseCallBack(plugin, "1".equals(type) ? CLOSE_CALLBACK_CALCULATE : CLOSE_CALLBACK_CONVERT);
        clientJobInfo.setCloseCallBack(closeCallBack);
        // Lets the job run on in the background, with a timeout value of 3600, and records the
        // calling page as the parent of the progress form.
        clientJobInfo.setCanBackground(true);
        clientJobInfo.setTimeout(3600);
        clientJobInfo.setParentPageId(view.getPageId());
        JobForm.dispatch(clientJobInfo, view);
    }

    /**
     * Same set-up as createTask, but it always runs the merge-sum handler and reports back through
     * the merge-sum callback, so no type switch is needed.
     */
    public static void createMergeSumTask(AbstractFormPlugin plugin, MergeCondition condition, FixedItem fixedItem) {
        JobInfo jobInfo = new JobInfo();
        IFormView view = plugin.getView();
        jobInfo.setAppId(view.getFormShowParameter().getServiceAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setId(UUID.randomUUID().toString());
        String jobTitle;
        jobTitle = ResManager.loadKDString("合并汇总", "RealTimeJobHelper_2", "fi-bcm-formplugin");
        jobInfo.setTaskClassname(MERGE_SUM_HANDLER_CLASS_NAME);
        jobInfo.setName(jobTitle);
        Map<String, Object> params = new HashMap<>();
        ExecuteContext executeContext = MergeControlService.getInstance().fillExecuteContextForTask(fixedItem, condition);
        params.put(PARAM_FIXEDITEM, ObjectSerialUtil.toByteSerialized(fixedItem));
        params.put(PARAM_CTX, ObjectSerialUtil.toByteSerialized(executeContext));
        params.put("loginClient", RequestContext.get().getClient());
        params.put("loginClientIP", RequestContext.get().getLoginIP());
        jobInfo.setParams(params);
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
        JobFormInfo clientJobInfo = new JobFormInfo(jobInfo);
        CloseCallBack closeCallBack = new CloseCallBack(plugin, CLOSE_CALLBACK_MERGE_SUM);
        clientJobInfo.setCloseCallBack(closeCallBack);
        clientJobInfo.setCanBackground(true);
        clientJobInfo.setTimeout(3600);
        clientJobInfo.setParentPageId(view.getPageId());
        JobForm.dispatch(clientJobInfo, view);
    }

    /**
     * Unlike the other two builders, this one sends no MergeCondition or execute context. The
     * fixed item, the organization-to-children map and the currency number go into the parameters,
     * and only language and user ID are set as run-by values.
     */
    public static void createMergeCheckUpChk(AbstractFormPlugin plugin, FixedItem fixedItem, boolean containsChild, Map<Long, List<SimpleItem>> orgChildrenMap, String pcCurrencyNumber) {
        JobInfo jobInfo = new JobInfo();
        IFormView view = plugin.getView();
        jobInfo.setAppId(view.getFormShowParameter().getServiceAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(ResManager.loadKDString("勾稽检查", "RealTimeJobHelper_3",
                "fi-bcm-formplugin"));
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname("kd.fi.bcm.formplugin.mergecontrol.taskjob.RealTimeJobChkCheckHandler");
        Map<String, Object> params = new HashMap<>();
        params.put(PARAM_FIXEDITEM, ObjectSerialUtil.toByteSerialized(fixedItem));
        params.put(PARAM_CONTAINSCHILD, containsChild);
        // The auto-calculation flag is always sent as the string "0" from this path.
        params.put(PARAM_AUTOCALFLAG, "0");
        // The children map is byte-serialized like the fixed item, while containsChild and the
        // currency number go in as plain values.
        params.put(PARAM_ORGCHILDRENMAP, ObjectSerialUtil.toByteSerialized(orgChildrenMap));
        params.put(PARAM_PCNUMBER, pcCurrencyNumber);
        jobInfo.setParams(params);
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        CloseCallBack closeCallBack = new CloseCallBack(plugin, CLOSE_CALLBACK_CHECK);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCloseCallBack(closeCallBack);
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setTimeout(3600);
        jobFormInfo.setParentPageId(view.getPageId());
        JobForm.dispatch(jobFormInfo, view);
    }
}
