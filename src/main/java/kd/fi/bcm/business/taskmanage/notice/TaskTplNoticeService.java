package kd.fi.bcm.business.taskmanage.notice;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.message.MessageBcmServiceHelper;
import kd.fi.bcm.business.taskmanage.enums.TaskSwitchStatusEnum;
import kd.fi.bcm.business.taskmanage.model.TaskRecordModel;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateModel;
import kd.fi.bcm.business.taskmanage.model.UserTaskInfoModel;
import kd.fi.bcm.business.taskmanage.model.UserTaskModel;
import kd.fi.bcm.common.Tuple;

/**
 * The notices of task templates: when an activity that notifies (bcm_tasktplactivity.isnotice) is finished for
 * an org, its notice content goes to its message users as a system message, its placeholders ({Scenario},
 * {Year}, {Period}, {Entity}, see TaskNoticeContentHelper) replaced by the task's members.
 */
public class TaskTplNoticeService {

    private TaskTplNoticeService() {
    }

    /** Sends the notices of the finished activities of the user tasks. */
    public static void sendMsgByUserTaskInfo(List<UserTaskInfoModel> userTaskInfos) {
        for (UserTaskInfoModel info : userTaskInfos) {
            DynamicObject act = QueryServiceHelper.queryOne("bcm_tasktplactivity", "id,name,isnotice,noticecontent",
                    new QFilter[]{new QFilter("id", "=", info.getActivity())});
            if (act == null || !act.getBoolean("isnotice")) {
                continue;
            }
            List<Long> receivers = new ArrayList<>(4);
            QueryServiceHelper.query("bcm_tasktplactivity", "msguser.fbasedataid",
                    new QFilter[]{new QFilter("id", "=", info.getActivity())})
                    .forEach(r -> {
                        if (r.getLong("msguser.fbasedataid") != 0L) {
                            receivers.add(r.getLong("msguser.fbasedataid"));
                        }
                    });
            if (receivers.isEmpty()) {
                continue;
            }
            UserTaskModel userTask = info.getUserTaskModel();
            String content = act.getString("noticecontent") == null ? "" : act.getString("noticecontent");
            TaskRecordModel record = TaskRecordModel.dynObjToTaskRecordModel(userTask.getTaskrecord());
            for (Map.Entry<String, Tuple<Long, String, String>> member : record.getFilterMemberInfo(true).entrySet()) {
                content = content.replace("{" + member.getKey() + "}", member.getValue().p3);
            }
            content = content.replace("{Entity}", userTask.getMemberName());
            String title = String.format(ResManager.loadKDString("任务环节“%s”已完成", "TaskTplNoticeService_0",
                    "fi-bcm-business", new Object[0]), act.getString("name"));
            MessageBcmServiceHelper.sendSystemMessage(title, content, receivers, null);
        }
    }

    /**
     * The notice of a task record that was started with its notice on: its notice content, placeholders
     * replaced by the record's members, goes as a system message to the notice users of the template's
     * activities.
     */
    public static void sendMsgByTaskRecord(TaskRecordModel record,
            TaskTemplateModel template) {
        if (!TaskSwitchStatusEnum.ENABLE.getValue().equals(record.getNotice())) {
            return;
        }
        Set<Long> receivers = new LinkedHashSet<>(8);
        template.getTaskTemplateAct().forEach(act -> receivers.addAll(act.getMsgUserIds()));
        if (receivers.isEmpty()) {
            return;
        }
        Object notice = record.getNoticeContent();
        String content = notice == null ? "" : notice instanceof Map
                ? LocaleString.fromMap((Map<String, ?>) notice).getLocaleValue() : String.valueOf(notice);
        for (Map.Entry<String, Tuple<Long, String, String>> member : record.getFilterMemberInfo(true).entrySet()) {
            content = content.replace("{" + member.getKey() + "}", member.getValue().p3);
        }
        String title = String.format(ResManager.loadKDString("任务“%s”已生成", "TaskTplNoticeService_1",
                "fi-bcm-business", new Object[0]), template.getName());
        MessageBcmServiceHelper.sendSystemMessage(title, content, new ArrayList<>(receivers), null);
    }
}
