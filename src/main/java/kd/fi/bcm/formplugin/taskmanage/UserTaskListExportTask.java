/*
 * Runs the user task list export as a background job. The export service is deserialized from the
 * "service" parameter, given a consumer that turns its progress into job feedback, and run. The
 * outcome is sent as custom data holding a success flag, the file URL and an error message.
 */
package kd.fi.bcm.formplugin.taskmanage;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.ThrowableHelper;

public class UserTaskListExportTask extends AbstractTask {

    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(UserTaskListExportTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        log.startWatch();
        Recorder<UserTaskListExportService> serviceRecord = new Recorder<>(null);
        String url = "";
        //初始进度
        feedbackProgress(0, ResManager.loadKDString("正在查询数据……", "UserTaskListExportTask_1", "fi-bcm-formplugin",
                new Object[0]), null);
        String message = "";
        boolean success = true;
        try {
            // A stop request is honoured before any work starts.
            if (this.isStop()) {
                this.stop();
            }
            // Without a "service" parameter nothing is exported, and the job reports success with
            // an empty URL.
            if (params.containsKey("service")) {
                String serviceStr = (String) params.get("service");
                serviceRecord.setRecord((UserTaskListExportService) ObjectSerialUtil.deSerializedBytes(serviceStr));
                serviceRecord.getRecord().setTaskConsumer(progress -> feedbackProgress(progress, ResManager
                        .loadKDString("已经进入任务执行环节，开始执行任务。", "UserTaskListExportTask_2", "fi-bcm-formplugin", new Object[0]),
                        null));
                // When there is no data, this value is the localized no-data message rather than a
                // file path.
                url = serviceRecord.getRecord().doExportExcel();
            }
        } catch (Exception e) {
            // Any failure becomes an unsuccessful result carrying the exception text, and url
            // keeps its earlier value.
            message = ThrowableHelper.toString(e);
            success = false;
            log.error(e);
        }finally {
            //最后进度
            feedbackProgress(100, ResManager.loadKDString("正在导出，请稍候。",
                    "UserTaskListExportTask_3", "fi-bcm-formplugin", new Object[0]), null);
        }
        // The result is sent after the finally block has already pushed progress to 100, whatever
        // the outcome.
        Map<String, Object> result = new HashMap<>();
        result.put("success", success);
        result.put("fileUrl", url);
        result.put("message", message);
        log.infoEnd("导出文件路径：" + String.join(",", url));
        feedbackCustomdata(result);
    }
}
