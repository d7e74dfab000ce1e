/*
 * Runs as a background job that rebuilds a RptVerSnapshotService from its serialized "service"
 * parameter and runs the snapshot. The service's progress percentages go to the job form through a
 * consumer. A stop request is checked before starting and on every progress report. After the
 * try/catch block finishes, a result map with success, data and message is posted through
 * feedbackCustomdata.
 */
package kd.fi.bcm.formplugin.report.reportversion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.report.export.UnSupportSpreadJsonException;
import kd.fi.bcm.formplugin.report.reportversion.helper.RptVerSnapshotService;

public class RptVerSnapshotTask extends AbstractTask {


    protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, RptVerSnapshotTask.class);

    @Override
    public MessageHandler getMessageHandle() {
        return super.getMessageHandle();
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // The service is held in a Recorder so the catch block can still reach it after a failure.
        Recorder<RptVerSnapshotService> serviceRecord = new Recorder(null);
        String rptVerSnapshotTask_0 = ResManager.loadKDString("已经进入任务执行环节，开始执行任务。", "RptVerSnapshotTask_0", "fi-bcm-formplugin", new Object[0]);

        feedbackProgress(0, rptVerSnapshotTask_0, null);
        // Nothing adds to this list, so the result always carries an empty data list.
        List<String> data = new ArrayList<>(16);
        String message = "";
        String success = "true";

        try {
            if (isStop()) {
                stop();
            }

            // Without a "service" parameter no work runs, and the result still reports success
            // "true" with an empty message.
            if (params.containsKey("service")) {
                String serviceStr = (String) params.get("service");
                ((Recorder) serviceRecord).setRecord(ObjectSerialUtil.deSerializedBytes(serviceStr));
                // Progress callback: while running it forwards the percentage r; once a stop is
                // requested it reports 100 and stops the task.
                Consumer<Integer> fillback_consumer = (r) -> {
                    if (isStop()) {
                        feedbackProgress(100, rptVerSnapshotTask_0, null);
                        stop();
                    } else {
                        feedbackProgress(r.intValue(), rptVerSnapshotTask_0, null);
                    }

                };

                // The consumer must be set before doRptVerSnapshot so that progress from the run
                // reaches the job form.
                serviceRecord.getRecord().setTaskConsumer(fillback_consumer);
                //日志
                writeRptVerSnapshotLog();
                serviceRecord.getRecord().doRptVerSnapshot();
            }

        } catch (Exception e) {
            if (serviceRecord.getRecord() != null) {
                // Marks the service as fully processed by setting its completed count to its
                // total.
                serviceRecord.getRecord().setCompleteSize(serviceRecord.getRecord().getSum());
            }
            success = "false";
            // UnSupportSpreadJsonException 的信息作为结果消息返回，不直接抛出
            if (e.getCause() instanceof UnSupportSpreadJsonException) {
                message = e.getCause().getMessage();
            } else {
                message = DataCollectUtil.getErrorMsg(e);
            }
            deleteRptVerSnapshotLog();
            log.error(e);
        }

        //日志
        deleteRptVerSnapshotLog();

        Map<String, Object> result = new HashMap<>();
        // A run that failed reports no success, with the failure's message in "message".
        result.put("success", success);
        result.put("data", data);
        result.put("message", message);
        feedbackCustomdata(result);
    }

    public void writeRptVerSnapshotLog(){

    }

    public void deleteRptVerSnapshotLog(){

    }

}
