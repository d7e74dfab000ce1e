/*
 * Records and reports runs of intelligent schedule plans. logBegin saves a new
 * bcm_intelschedule_log row stamped with the plan's model and id, the current user, the operation
 * and a start time, and returns the saved array. The caller keeps that array and later passes it
 * to logSuccess, logSuccessForMergeEndTime or logFail. Those methods set the end time, a status of
 * 1 or 0 and a description capped at 500 characters, then save the array again. execPlan starts
 * IntelligentSchedulePlan.process asynchronously, and sendMessage and sendCustomMessage send
 * notices through the message channels or through IntelligentScheduleNoticeService
 * implementations.
 */
package kd.fi.bcm.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.message.MessageBcmServiceHelper;
import kd.fi.bcm.common.enums.MessageTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.task.custom.api.IntelligentScheduleNoticeService;

/**
 * description: 智能调度助手类
 */
public class IntelligentScheduleHelper {

    /**
     * Any description whose length is 500 or more is cut to its first 500 characters. For example,
     * 620 characters become 500, 500 stay 500, and 499 are kept whole; a null or empty description
     * is stored as given.
     */
    private static final int MAX_LENGTH_DESC = 500;
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(IntelligentScheduleHelper.class);

    /**
     * 开始执行计划时插入操作记录
     *
     *
     * @param plan      计划对象
     * @param execType  执行类型
     * @param operationName  操作名称
     * @return 执行记录对象
     */
    public static DynamicObject[] logBegin(DynamicObject plan,String execType, String operationName) {
        DynamicObject newObj = BusinessDataServiceHelper.newDynamicObject("bcm_intelschedule_log");
        // The plan must have its model reference loaded, because the id is read through the
        // "model.id" path.
        newObj.set("model", plan.getLong("model.id"));
        newObj.set("plan", plan.getLong("id"));
        // The executor is the user of the current request, who may differ from the plan's creator.
        newObj.set("executor", RequestContext.get().getUserId());
        newObj.set("operationname", operationName);
        newObj.set("execoperation", execType);
        newObj.set("begintime", new Date());
        // Callers hold on to the returned array so they can pass it into one of the completion
        // methods below.
        return SaveServiceHelper.save(new DynamicObject[]{newObj});
    }

    /**
     * 执行计划成功后保存操作记录
     *
     * @param updateObj   执行记录对象
     * @param desc 描述信息
     */
    public static void logSuccess(DynamicObject[] updateObj, String desc) {
        // A null array means no begin record exists, so nothing is written.
        if (updateObj == null) {
            return;
        }
        // Every record in the array gets the same end time, status and description, and all of
        // them are saved in one call.
        for (DynamicObject obj : updateObj) {
            obj.set("endtime", new Date());
            obj.set("execstatus", 1);
            obj.set("desc", (!StringUtils.isEmpty(desc) && desc.length() >= MAX_LENGTH_DESC) ?
                    desc.substring(0, MAX_LENGTH_DESC) : desc);
        }

        SaveServiceHelper.save(updateObj);
    }


    /**
     * 执行成功后保存操作记录，以传入的时间作为endtime
     */
    public static void logSuccessForMergeEndTime(DynamicObject[] updateObj, String desc, String endTime) {
        if (updateObj == null) {
            return;
        }
        // endTime must be a decimal long string; if it is null or not numeric, parseLong throws
        // before any record is changed. The value is stored as a Long rather than as a Date.
        Long time = Long.parseLong(endTime);
        for (DynamicObject obj : updateObj) {
            obj.set("endtime", time);
            obj.set("execstatus", 1);
            obj.set("desc", (!StringUtils.isEmpty(desc) && desc.length() >= MAX_LENGTH_DESC) ?
                    desc.substring(0, MAX_LENGTH_DESC) : desc);
        }

        SaveServiceHelper.save(updateObj);
    }

    /**
     * 执行计划失败后更新操作记录
     *
     * @param updateObj    执行记录对象
     * @param desc  描述信息
     */
    public static void logFail(DynamicObject[] updateObj, String desc) {
        if (updateObj == null) {
            return;
        }
        for (DynamicObject obj : updateObj) {
            obj.set("endtime", new Date());
            // Status 0 marks a failed run, while the success methods write 1.
            obj.set("execstatus", 0);
            obj.set("desc", (!StringUtils.isEmpty(desc) && desc.length() >= MAX_LENGTH_DESC) ?
                    desc.substring(0, MAX_LENGTH_DESC) : desc);
        }

        SaveServiceHelper.save(updateObj);
    }

    /**
     * 执行计划
     *
     * @param planId  计划id
     * @param appId   应用id
     */
    public static void execPlan(Long planId, String appId) {
        // The language is read on the calling thread and passed into the task, so the asynchronous
        // run uses the caller's language.
        Lang lang = RequestContext.get().getLang();
        Map<String, Object> param = new HashMap<>(8);
        param.put("appId", appId);
        // The method returns at once, and any failure inside process surfaces in the asynchronous
        // task, not here.
        BatchProcessHelper.handleAsync(() -> {
            new IntelligentSchedulePlan().process(planId, true, lang, param);
        });
    }

    /**
     * 发送消息
     *
     * @param plan   计划对象
     * @param msg    内容
     */
    public static void sendMessage(DynamicObject plan, String msg) {
        // A null plan sends nothing.
        if (plan == null) {
            return;
        }
        // sendtype is a comma-separated list with empty parts removed; for example, ",A,,B" yields
        // [A, B].
        List<String> sendTypeList = Arrays.stream(plan.getString("sendtype").split(","))
                .filter(r -> !StringUtil.isEmptyString(r)).collect(Collectors.toList());
        DynamicObjectCollection receivers = plan.getDynamicObjectCollection("receiver");
        // Each receiver entry is a base data row, and its fbasedataid.id is the user id.
        List<Long> receiverList = receivers.stream().map(receiver ->
                receiver.getLong("fbasedataid.id")).collect(Collectors.toList());
        // When there are no receivers or no channels, the method returns before querying any
        // users.
        if (receiverList.isEmpty() || sendTypeList.isEmpty()) {
            return;
        }
        // A single query loads the phone and email of all receivers, and every channel reuses the
        // result.
        DynamicObjectCollection receiverDyCol = QueryServiceHelper.query("bos_user"
                , "phone,email", new QFBuilder("id", "in", receiverList).toArray());
        for (String sendType : sendTypeList) {
            if (StringUtil.isEmptyString(sendType)) {
                continue;
            }
            // Channel types with no matching case fall to default and are ignored.
            switch (MessageTypeEnum.searchByType(sendType)) {
                case MSG_SHORT:
                    List<String> phoneList = receiverDyCol.stream().map(receiver ->
                            receiver.getString("phone")).collect(Collectors.toList());
                    MessageBcmServiceHelper.sendShortMessage(phoneList, msg);
                    break;
                case MSG_EMAIL:
                    List<String> emailList = receiverDyCol.stream().map(receiver ->
                            receiver.getString("email")).collect(Collectors.toList());
                    // The same text is used as both the email subject and the body.
                    MessageBcmServiceHelper.sendEmailMessage(emailList, msg, msg);
                    break;
                case MSG_SYS:
                    // System and YZJ messages are addressed by user id instead of by phone or
                    // email.
                    MessageBcmServiceHelper.sendSystemMessage(msg, msg, receiverList, null);
                    break;
                case MSG_YZJ:
                    MessageBcmServiceHelper.sendYZJMessage(receiverList, msg);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * kd.fi.bcm.task.custom.api.IntelligentScheduleNoticeService
     * 自定义通知服务
     *
     * @param executorId 执行用户id
     * @param operation  步骤
     * @param logInfo    执行记录对象
     * @param success    成功/失败
     */
    public static void sendCustomMessage(Long executorId, DynamicObject operation, DynamicObject logInfo, boolean success) {
        // This read happens outside the try block, so a failure here propagates to the caller,
        // unlike errors raised by the services.
        long execParamId = operation.getLong("execparamid");
        try {
            // ThreadCache keeps the loaded list per thread under this key, so the ServiceLoader
            // scan runs only once for each thread.
            List<IntelligentScheduleNoticeService> services = (List<IntelligentScheduleNoticeService>) ThreadCache.get("getIntelligentScheduleNoticeService", () -> {
                ServiceLoader.load(IntelligentScheduleNoticeService.class);
                List<IntelligentScheduleNoticeService> list = new ArrayList<>(16);
                ServiceLoader.load(IntelligentScheduleNoticeService.class).forEach(list::add);
                return list;
            });
            for (IntelligentScheduleNoticeService noticeService : services) {
                // Null entries are skipped; each remaining service receives the executor, the
                // operation name, the parameter id, the log record id and the outcome.
                if (noticeService == null) {
                    continue;
                }
                noticeService.notice(executorId, operation.getString("operationname"), execParamId, logInfo.getLong("id"), success);
            }
        } catch (Exception e) {
            // Any exception, including one thrown by a single service, stops the remaining
            // services and is only logged, so the caller's run is unaffected.
            logger.error("Bcm Intelligent send message error:", e);
        }
    }

}
