/*
 * Provides two entry points for report-version snapshots. When the model's CM069 setting is on,
 * doRptVerSnapTask wraps the given primary keys in a serialized RptVerSnapshotService and
 * dispatches a realtime job. That job runs RptVerSnapshotTask, RptVerSnapshotTaskPlugin handles
 * the job form, and the caller's plugin gets the close callback. getRptVerDataSnaphot works
 * directly instead: it prepares a spread from a template and dimension members and runs
 * CTMOTService.autoFloat for one organization.
 */
package kd.fi.bcm.formplugin.report.reportversion.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.business.report.RptVerDataSnapshotModel;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.report.floatreport.CTMOTService;
import kd.fi.bcm.spread.domain.view.SpreadManager;

public class RptVerSnapshotHelper {

    /**
     * 获取浮动快照
     *
     * @param modelId
     * @param orgNode
     * @param tmpId
     * @param dim2Mems
     * @return
     */
    public RptVerDataSnapshotModel getRptVerDataSnaphot(long modelId, IDNumberTreeNode orgNode, Long tmpId, Map<String, String> dim2Mems) {
        // p1 of the pair is the prepared spread and p2 its template model; both go to autoFloat
        // below.
        Pair<SpreadManager, TemplateModel> sm2TmpModel = CTMOTService.getAndInitSpread(tmpId, dim2Mems);
        // The model number found by id is passed through findModelNumberByShowNum before use;
        // orgNode must not be null, since its id and number are read.
        String modelNum = MemberReader.findModelNumberByShowNum(MemberReader.findModelNumberById(modelId));
        return CTMOTService.autoFloat(modelNum, modelId, false,
                orgNode.getId(), orgNode.getNumber(), sm2TmpModel.p1, sm2TmpModel.p2, null, true);
    }

    /**
     * 执行任务
     *
     * @param pks
     * @param modelId
     * @param plugin
     * @param view
     */
    public static void doRptVerSnapTask(List<Object> pks, long modelId, IFormPlugin plugin, IFormView view) {
        //若参数未打开，不进入任务
        if (!ParamSettingServiceHelper.getBoolean(modelId,"CM069")){
            return;
        }
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(view.getFormShowParameter().getAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(ResManager.loadKDString("任务执行进度", "RptVerSnapshotHelper_1", "fi-bcm-formplugin", new Object[0]));
        // A fresh UUID on each call makes every dispatched run a separate job.
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname(getTaskClassName());

        Map<String, Object> params = new HashMap<>();
        params.put("time", 100);

        RptVerSnapshotService service = new RptVerSnapshotService();
        service.setPks(pks);

        // The task reads this key back and deserializes it, so the key name and the service's
        // serializability must stay in step with RptVerSnapshotTask.
        params.put("service", ObjectSerialUtil.toByteSerialized(service));
        jobInfo.setParams(params);
        jobInfo.setRunByLang(Lang.get());
        // The user id string is parsed as a long; a non-numeric id would throw
        // NumberFormatException.
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));

        // When the job form closes, the calling plugin receives a close callback with id
        // taskcloseback.
        CloseCallBack closeCallBack = new CloseCallBack(plugin, "taskcloseback");
        JobFormInfo clientJobInfo = new JobFormInfo(jobInfo);
        clientJobInfo.setCloseCallBack(closeCallBack);
        clientJobInfo.setCanBackground(true);
        // Allowing a stop lets the user end the run, which the task notices through isStop.
        clientJobInfo.setCanStop(true);
        clientJobInfo.setTimeout(14400);
        clientJobInfo.setParentPageId(view.getPageId());
        clientJobInfo.setClickClassName(getClickClassName());

        JobForm.dispatch(clientJobInfo, view);

    }

    private static String getClickClassName() {
        // Fully qualified class names resolved by the scheduler; moving or renaming these classes
        // means updating these strings.
        return "kd.fi.bcm.formplugin.report.reportversion.RptVerSnapshotTaskPlugin";
    }

    public static String getTaskClassName() {
        return "kd.fi.bcm.formplugin.report.reportversion.RptVerSnapshotTask";
    }

}
