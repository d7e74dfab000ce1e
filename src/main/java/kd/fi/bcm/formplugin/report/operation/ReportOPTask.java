/*
 * Background task that rebuilds a ReportListOPService from the serialized "service" parameter,
 * runs it, and sends the outcome back as a serialized OperationResult. Progress from the service
 * is passed on through a consumer, which also checks for a stop request at each callback. The
 * per-key result maps are then merged into one OperationResult: success IDs become success keys
 * and messages become error entries. The custom data sent at the end carries success "true" even
 * when the run threw, so failures show only in the result's error list.
 */
package kd.fi.bcm.formplugin.report.operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ObjectSerialUtil;

public class ReportOPTask extends AbstractTask {
    protected final static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ReportOPTask.class);

    /**
     * Gets message handle.
     *
     * @return the message handle
     */
    @Override
    public MessageHandler getMessageHandle() {
        return super.getMessageHandle();
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        Recorder<ReportListOPService> serviceRecord = new Recorder<>(null);
        //初始反馈
        String progressMessage = ResManager.loadKDString("已经进入任务执行环节，开始执行任务。",
                "ReportMultiExportTask_0", "fi-bcm-formplugin", new Object[0]);
        // Reports 0% before any work, so the client sees that the task has started.
        feedbackProgress(0, progressMessage, null);

        List<String> data = new ArrayList<>(16);
        Map<Long, Map<String, Object>> opResult = new HashMap<>(16);
        OperationResult operationResult = new OperationResult();
        try {
            // If a stop was already requested, stop() is called before anything is deserialized.
            if (this.isStop()) {
                this.stop();
            }
            // Without a "service" parameter nothing runs, opResult stays empty, and an empty
            // result with a bill count of 0 is still sent.
            if (params.containsKey("service")) {
                String serviceStr = (String) params.get("service");
                serviceRecord.setRecord((ReportListOPService) ObjectSerialUtil.deSerializedBytes(serviceStr));
                // Each (percent, message) pair becomes a progress update. When a stop has been
                // requested, it instead reports 100% with the message and then calls stop().
                Consumer<Pair<Integer, String>> fillback_consumer = r -> {
                    // 不用task的通知，去时时判断是否停止
                    if (isStop()) {
                        feedbackProgress(100, r.p2, null);
                        stop();
                    } else {
                        feedbackProgress(r.p1, r.p2, null);
                    }
                };
                serviceRecord.getRecord().setFillback_consumer(fillback_consumer);
                opResult = serviceRecord.getRecord().doOperation();
            }
        } catch (Exception e) {
            // The exception is logged and not rethrown. Because opResult is only assigned after
            // doOperation returns, a failure leaves it empty; the failure is recorded as an error
            // of the result.
            log.error(e);
            OperateErrorInfo failInfo = new OperateErrorInfo();
            failInfo.setMessage(DataCollectUtil.getErrorMsg(e));
            failInfo.setErrorLevel(ErrorLevel.Error.name());
            operationResult.addErrorInfo(failInfo);
        }
        // The bill count is the sum of the "success" and "fail" list sizes over all keys, and a
        // missing list counts as empty. Example: one key with 3 successes and 1 failure, plus
        // another with 2 successes, gives 6.
        int count = 0;
        for (Map.Entry<Long, Map<String, Object>> entry : opResult.entrySet()) {
            List<Long> sucessIds = (List<Long>) entry.getValue().getOrDefault("success", new ArrayList<>(16));
            count += sucessIds.size();
            count += ((List) entry.getValue().getOrDefault("fail", new ArrayList<>(16))).size();
            for (Long sucessId : sucessIds) {
                operationResult.addSuccessPkId(sucessId);
            }
            // Every message string becomes an error-level entry, whether or not its key had any
            // failures.
            List<String> messages = (List<String>) entry.getValue().getOrDefault("message", new ArrayList<>(16));
            for (String message : messages) {
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setMessage(message);
                operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
                operationResult.addErrorInfo(operateErrorInfo);
            }
        }
        operationResult.setBillCount(count);
        log.warn("multiexport---------task----------" + String.join(",", data) + TimeServiceHelper.now());
        Map<String, Object> result = new HashMap<>();
        result.put("success", "true");
        // The result is sent as serialized bytes, so the receiver has to deserialize it with the
        // matching utility.
        result.put("data", ObjectSerialUtil.toByteSerialized(operationResult));
        feedbackCustomdata(result);

    }

}
