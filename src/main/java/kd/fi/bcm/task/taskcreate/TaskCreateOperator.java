/*
 * Creates a running task instance from a task template for one scenario, fiscal year and period as
 * a scheduled plan step. doOperation reads the plan's JSON settings, resolves year and period,
 * loads the template model and refuses a second merge-type task for the same scenario, year and
 * period. buildTaskRecordModel then fills the record with its filter members, the report templates
 * each activity must fill, and its notice and permission-class settings. saveTaskRecord creates
 * one user task per organisation in the template's distribution range and writes the template, its
 * activities, the record, the user tasks and their activity rows in one new transaction. Bad
 * settings and a duplicate merge task come back as messages in the returned Pair, while a failure
 * during saving is thrown.
 */
package kd.fi.bcm.task.taskcreate;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.taskmanage.enums.TaskActivityTypeEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskRecordStartModeEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskRelaOperEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskReocrdStatusEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskStatusEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskSwitchStatusEnum;
import kd.fi.bcm.business.taskmanage.helper.TaskRecordServiceHelper;
import kd.fi.bcm.business.taskmanage.helper.TaskTemplateHelper;
import kd.fi.bcm.business.taskmanage.model.TaskRecordModel;
import kd.fi.bcm.business.taskmanage.model.TaskRecordModelActTplEntry;
import kd.fi.bcm.business.taskmanage.model.TaskRecordModelFilterMemEntry;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateActModel;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateActTplEntry;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateDisdimEntry;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateModel;
import kd.fi.bcm.business.taskmanage.model.UserTaskInfoModel;
import kd.fi.bcm.business.taskmanage.model.UserTaskModel;
import kd.fi.bcm.business.taskmanage.notice.TaskTplNoticeService;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskReportHelper;
import kd.fi.bcm.task.common.AbstractScheduleOperator;
import kd.fi.bcm.task.common.OperatorHelper;
import kd.fi.bcm.task.common.PlanParam;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Plan operator whose only work is in doOperation; it keeps no state between calls, so each run
 * builds everything from the given PlanParam.
 */
public class TaskCreateOperator extends AbstractScheduleOperator {

    /**
     * Always passes, so every check rule for this operator lives inside doOperation.
     */
    @Override
    public boolean check(PlanParam planParam) {
        return true;
    }

    @Override
    public Pair<Boolean, Set<String>> doOperation(PlanParam planParam) {
        Set<String> msgs = new HashSet<>(16);
        // Without settings there is no template id, so the run stops before any lookup or write.
        if (planParam == null || StringUtils.isBlank(planParam.getParamSetting())) {
            msgs.add(ResManager.loadKDString("任务生成执行参数配置有误，请检查配置。", "TaskCreateOperator_0", "fi-bcm-formplugin"));
            return Pair.onePair(false, msgs);
        }
        // The settings map supplies year, period, tasktemplate, noticeswitch, channel,
        // noticecontent and permclass; the last four are read in buildTaskRecordModel.
        Map<String, Object> configMap = SerializationUtils.fromJsonString(planParam.getParamSetting(), Map.class);
        Long modelId = planParam.getModelId();
        Long scenarioId = planParam.getScenarioId();
        String scenarioNumber = MemberReader.findScenaMemberById(modelId,scenarioId).getNumber();
        // A missing year or period becomes 0 here; the ids actually used come from
        // calYearAndPeriod below.
        Long yearId = LongUtil.toLong(configMap.getOrDefault("year", 0L));
        Long periodId = LongUtil.toLong(configMap.getOrDefault("period", 0L));
        // The template id is cast straight to Long, so only its absence is checked before use.
        Long taskTemplateId = (Long) configMap.get("tasktemplate");
        if (taskTemplateId == null) {
            msgs.add(ResManager.loadKDString("任务生成执行参数配置有误，请检查配置。", "TaskCreateOperator_0", "fi-bcm-formplugin"));
            return Pair.onePair(false, msgs);
        }

        // Permission is checked for the plan's executor before anything is read from the template
        // or written.
        OperatorHelper.checkPermission(modelId, "bcm_taskrecordlist", "47156aff000000ac", planParam.getExecutor());

        // The resolved year and period replace the configured ones and are used both for the
        // member lookups and for the organisation range in saveTaskRecord.
        Pair<Long, Long> yearAndPeriod = OperatorHelper.calYearAndPeriod(planParam, scenarioNumber, yearId, periodId);
        yearId = yearAndPeriod.p1;
        periodId = yearAndPeriod.p2;

        // buildTaskRecordTemplates later edits this model's activity template lists in place,
        // before saveTaskRecord turns the model into data objects.
        TaskTemplateModel taskTemplateModel = TaskTemplateHelper.copyTaskTemplate(LongUtil.toLong(taskTemplateId));
        IDNumberTreeNode scenaMember = MemberReader.findScenaMemberById(modelId, scenarioId);
        IDNumberTreeNode fyMember = MemberReader.findFyMemberById(modelId, yearId);

        IDNumberTreeNode periodMember = MemberReader.findPeriodMemberById(modelId, periodId);
        //合并场景下只能存在一个合并任务
        if (taskTemplateModel.getType() != null && taskTemplateModel.getType() == TaskTemplateModel.TypeEnum.MERGE && isExistMergeTask(modelId, scenaMember, fyMember, periodMember)) {
            msgs.add(ResManager.loadKDString("该情景、财年、期间下已存在合并任务实例，请检查。",
                "TaskCreateOperator_1", "fi-bcm-formplugin"));
            // Returns before building or saving anything, so no partial record is written.
            return new Pair(false, msgs);
        }
        // The record must be built first, because saveTaskRecord uses its id for the user tasks
        // and its report template entries when it is saved.
        TaskRecordModel taskRecordModel = buildTaskRecordModel(taskTemplateModel, configMap, modelId, scenaMember, fyMember, periodMember);
        saveTaskRecord(modelId, taskTemplateModel, taskRecordModel, scenarioId, yearId, periodId);

        return Pair.onePair(true, msgs);
    }

    /**
     * Works out the user tasks in memory first and only then opens the transaction, so the member
     * lookups run outside it.
     */
    private void saveTaskRecord(Long modelId, TaskTemplateModel taskTemplateModel, TaskRecordModel taskRecordModel, Long scenarioId, Long yearId, Long periodId) {
        DynamicObject taskTemplateDyna = taskTemplateModel.genDynamicObject();
        List<DynamicObject> actList = taskTemplateModel.genActDynamicObject();
        List<TaskTemplateDisdimEntry> taskTemplateDisdim = taskTemplateModel.getTaskTemplateDisdim();
        // Only the first distribution-dimension entry is used; a template without one gets
        // dimension id 0 on every user task.
        long dimensionId = CollectionUtils.isNotEmpty(taskTemplateDisdim) ? taskTemplateDisdim.get(0).getDisdimensionid() : 0L;
        List<Long> orgIds=TaskRecordServiceHelper.getRangeOrgIdsByDisDim(taskTemplateModel,scenarioId,yearId,periodId);
        // The total counts every organisation in range, including those that below end up with no
        // user task because no activity applies to them.
        taskRecordModel.setTotalnum(orgIds.size());

        List<DynamicObject> allUserTask = new ArrayList<>(10);
        List<DynamicObject> allUserTaskInfo = new ArrayList<>(10);
        if (CollectionUtils.isNotEmpty(orgIds)) {
            for (Long orgId : orgIds) {
                //循环每个成员，创建用户任务，及用户任务子集数据
                IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
                UserTaskModel userTaskModel = new UserTaskModel();
                userTaskModel.setTaskrecord(taskRecordModel.getId());
                userTaskModel.setDimension(dimensionId);
                userTaskModel.setDimensiontype(DimensionUtil.getDimMembEntityNumByDimNum(MemberReader.getDimensionNumById(dimensionId)));
                userTaskModel.setMember(orgId);
                userTaskModel.setStatus(TaskStatusEnum.READY.getCode());
                List<TaskTemplateActModel> taskTemplateAct = taskTemplateModel.getTaskTemplateAct();
                // Counts the activities given to this organisation; it starts at 1 so that the
                // first matching activity can be recognised.
                int executeSeq = 1;
                for (TaskTemplateActModel templateActModel : taskTemplateAct) {
                    // Leaf organisations get activities marked for detail and non-leaf ones those
                    // marked for merge; MergePcSubmit activities are always left out. For example,
                    // for a leaf organisation with activities A (detail), B (merge only) and C
                    // (detail, TradeOffsetPaper), only A is kept, with sequence 1.
                    if ((orgNode.isLeaf() && templateActModel.isApplydetail() || !orgNode.isLeaf() && templateActModel.isApplymerge())
                            && templateActModel.getRelevantop() != TaskRelaOperEnum.MergePcSubmit
                            // 抵消单任务不生成给明细，只生成给合并节点
                            && (!orgNode.isLeaf() || templateActModel.getActType() != TaskActivityTypeEnum.TradeOffsetPaper)) {
                        UserTaskInfoModel userTaskInfoModel = new UserTaskInfoModel();
                        userTaskInfoModel.setUsertask(userTaskModel.getId());
                        userTaskInfoModel.setActivity(templateActModel.getId());
                        userTaskInfoModel.setStatus(TaskStatusEnum.READY.getCode());
                        userTaskInfoModel.setExecuteseq(executeSeq);
                        // The first matching activity becomes the user task's current activity,
                        // and both the user task and that row start as PROCESSING while later rows
                        // stay READY.
                        if (executeSeq == 1) {
                            //设置第一个活动为进行中
                            userTaskModel.setActivity(templateActModel.getId());
                            userTaskModel.setStatus(TaskStatusEnum.PROCESSING.getCode());
                            userTaskInfoModel.setStatus(TaskStatusEnum.PROCESSING.getCode());
                        }
                        executeSeq++;
                        allUserTaskInfo.add(userTaskInfoModel.genDynamicObject());
                    }
                }
                // executeSeq has been raised once per kept activity, so with three kept activities
                // it ends at 4 and the total is 3.
                userTaskModel.setTotalnum(executeSeq - 1);
                //总活动数需大于0才创建用户任务实例
                if (userTaskModel.getTotalnum() > 0) {
                    allUserTask.add(userTaskModel.genDynamicObject());
                }
            }
        }

        DynamicObject taskRecordDyna = taskRecordModel.genDynamicObject();
        // requiresNew runs these writes in their own transaction, separate from any the caller may
        // hold.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                //任务模板以及子集,任务记录以及子集
                // 先删除
                BusinessDataWriter.delete(taskTemplateDyna.getDataEntityType(), new Object[]{taskTemplateDyna.getPkValue()});
                BusinessDataWriter.save(taskTemplateDyna.getDataEntityType(), new Object[]{ taskTemplateDyna });
                BusinessDataWriter.delete("bcm_tasktplactivity", new QFilter("tasktemplate", "=", taskTemplateDyna.getPkValue()).toArray());
                if (actList.size() > 0) {
                    BusinessDataWriter.save(actList.get(0).getDataEntityType(), actList.toArray());
                }

                // The record is rewritten the same way, and user tasks already linked to this
                // record id are removed before the new ones are saved.
                BusinessDataWriter.delete(taskRecordDyna.getDynamicObjectType(), new Object[]{taskRecordDyna.getPkValue()});
                BusinessDataWriter.save(taskRecordDyna.getDynamicObjectType(), new Object[]{taskRecordDyna});
                BusinessDataWriter.delete("bcm_usertask", new QFilter("taskrecord", "=", taskRecordDyna.getPkValue()).toArray());
                // Each batch is saved with the entity type of its first element, so empty lists
                // are skipped to avoid reading an element that is not there.
                if (allUserTask.size() > 0) {
                    BusinessDataWriter.save(allUserTask.get(0).getDataEntityType(), allUserTask.toArray());
                }
                if (allUserTaskInfo.size() > 0) {
                    BusinessDataWriter.save(allUserTaskInfo.get(0).getDataEntityType(), allUserTaskInfo.toArray());
                }

                // The permission class is stored separately only when the record carries one.
                if (kd.bos.util.StringUtils.isNotEmpty((String) taskRecordDyna.get("permclass"))) {
                    PermClassEntityHelper.savePermClass(taskRecordDyna, modelId);
                }

                //微消息
                TaskTplNoticeService.sendMsgByTaskRecord(taskRecordModel, taskTemplateModel);

            } catch (Throwable e) {
                // Any failure, including errors, rolls the whole save back and is rethrown as a
                // business exception that keeps the cause's message.
                tx.markRollback();
                throw new KDBizException(e, new ErrorCode("save taskRecord error", e.getMessage()));
            }
        }
    }

    /**
     * Keys each member id by its dimension number so the helper can match existing merge tasks on
     * all three dimensions.
     */
    private boolean isExistMergeTask(Long modelId, IDNumberTreeNode scenaMember,IDNumberTreeNode fyMember, IDNumberTreeNode periodMember) {
        Map<String,Long> dimMap=new HashMap<>(4);
        dimMap.put(scenaMember.getDimNumber(),scenaMember.getId());
        dimMap.put(fyMember.getDimNumber(),fyMember.getId());
        dimMap.put(periodMember.getDimNumber(),periodMember.getId());
        return TaskRecordServiceHelper.existDimByMergeTask(modelId,dimMap);
    }

    /**
     * Fills a new record with filter members, report templates, notice and permission settings,
     * marking it as started at once, running, not force-closed and begun now.
     */
    private TaskRecordModel buildTaskRecordModel(TaskTemplateModel taskTemplateModel, Map<String, Object> configMap , Long modelId, IDNumberTreeNode scenaMember,IDNumberTreeNode fyMember,IDNumberTreeNode periodMember) {
        TaskRecordModel taskRecordModel = new TaskRecordModel();
        taskRecordModel.setModelId(modelId);
        buildFilterMemEntryList(taskRecordModel, scenaMember, fyMember, periodMember);

        buildTaskRecordTemplates(taskRecordModel, taskTemplateModel, modelId, scenaMember.getId(), fyMember.getId(), periodMember.getId());

        // A missing switch counts as off, and the channel and content are copied only when it is
        // on.
        Boolean noticeswitch = (Boolean) configMap.get( "noticeswitch");
        if (noticeswitch != null && noticeswitch){
            taskRecordModel.setMessageChannel(configMap.get("channel"));
            taskRecordModel.setNoticeContent(configMap.get("noticecontent"));
            taskRecordModel.setNotice(TaskSwitchStatusEnum.ENABLE.getValue());
        }else {
            taskRecordModel.setNotice(TaskSwitchStatusEnum.DISABLE.getValue());
        }
        // The template id is read from the settings again rather than from the template model.
        Long taskTemplateId =  (Long)configMap.get( "tasktemplate");
        taskRecordModel.setTaskTemplateId(taskTemplateId);
        taskRecordModel.setStartMode(TaskRecordStartModeEnum.RIGHT_NOW.getValue());
        taskRecordModel.setTaskRecordStatus(TaskReocrdStatusEnum.RUNNING.getValue());
        taskRecordModel.setBeginTime(TimeServiceHelper.now());

        taskRecordModel.setForceClose(TaskSwitchStatusEnum.DISABLE.getValue());

        //执行参数中的权限组字段
        Long permclassId = LongUtil.toLong(configMap.get("permclass"));
        // A zero id is stored as null, meaning the record has no permission class.
        taskRecordModel.setPermClass(permclassId == 0L ? null : permclassId);

        return taskRecordModel;
    }

    /**
     * Replaces the filter list with exactly three entries, scenario, year and period in that
     * order, each tagged with the record's id and carrying its member's dimension id.
     */
    private void buildFilterMemEntryList(TaskRecordModel taskRecordModel, IDNumberTreeNode scenaMember, IDNumberTreeNode fyMember, IDNumberTreeNode periodMember) {
        List<TaskRecordModelFilterMemEntry> filterMemEntryList = taskRecordModel.getTaskRecordModelFilterMemEntry();
        filterMemEntryList.clear();
        TaskRecordModelFilterMemEntry sceneEntry = new TaskRecordModelFilterMemEntry();
        sceneEntry.setMemberId(scenaMember.getId());
        sceneEntry.setDimensionId(scenaMember.getDimId());
        sceneEntry.setId(taskRecordModel.getId());
        filterMemEntryList.add(sceneEntry);
        TaskRecordModelFilterMemEntry fyEntry = new TaskRecordModelFilterMemEntry();
        fyEntry.setMemberId(fyMember.getId());
        fyEntry.setDimensionId(fyMember.getDimId());
        fyEntry.setId(taskRecordModel.getId());
        filterMemEntryList.add(fyEntry);
        TaskRecordModelFilterMemEntry periodEntry = new TaskRecordModelFilterMemEntry();
        periodEntry.setMemberId(periodMember.getId());
        periodEntry.setDimensionId(periodMember.getDimId());
        periodEntry.setId(taskRecordModel.getId());
        filterMemEntryList.add(periodEntry);
    }

    /**
     * Only report activities get template entries. The first template entry of an activity decides
     * whether its whole list is treated as cycle tables or as ordinary templates.
     */
    private void buildTaskRecordTemplates(TaskRecordModel taskRecordModel, TaskTemplateModel taskTemplateModel, Long modelId, Long scenariodId, Long yearId, Long periodId) {
        taskRecordModel.getTaskRecordModelActTplEntry().clear();
        List<TaskTemplateActModel> taskTemplateAct = taskTemplateModel.getTaskTemplateAct();
        List<TaskTemplateActModel> reportActivity = taskTemplateAct.stream().filter(TaskTemplateActModel::isReport).collect(Collectors.toList());
        // Both lookups run once for all report activities rather than once per activity.
        Map<Long,Long> allSource2Right=filterTemplateByVersioned(reportActivity, modelId, scenariodId, yearId, periodId);
        Set<Long> allCycleIdsByScenario=filterCycleByScenario(reportActivity,modelId,scenariodId);
        //表模板分两种，一种是普通模板，一种是周期表，校验不一样  普通模板id比对，周期表是在集合中
        for (TaskTemplateActModel actModel : reportActivity) {
            long actId = actModel.getId();
            List<TaskTemplateActTplEntry> taskTemplateActTpl = actModel.getTaskTemplateActTpl();
            boolean isCycleTable=CollectionUtils.isNotEmpty(taskTemplateActTpl) && taskTemplateActTpl.get(0).isCycletable();
            if(!isCycleTable) {
                // 如果版本排除了，清除需要填报的模板集合
                taskTemplateActTpl.removeIf(e -> !allSource2Right.containsKey(e.getTemplateid()));
                // 版本存在，那么转成新的id
                taskTemplateActTpl.forEach(e -> e.setTemplateid(allSource2Right.get(e.getTemplateid())));
            }else {
                // 如果场景排除了，清除需要填报的模板集合
                taskTemplateActTpl.removeIf(e -> !allCycleIdsByScenario.contains(e.getTemplateid()));
            }
            // 将任务实例中需要填报的模板写入到实例中
            List<Long> reportTplIdList = taskTemplateActTpl.stream().map(TaskTemplateActTplEntry::getTemplateid).collect(Collectors.toList());
            reportTplIdList.forEach(e -> taskRecordModel.getTaskRecordModelActTplEntry().add(createRecordModelActTplEntry(actId,e,isCycleTable)));
        }
    }

    /**
     * The entry is created with a null argument, so its own id is left unset here; only the
     * activity, template and cycle flag are set.
     */
    private TaskRecordModelActTplEntry createRecordModelActTplEntry(Long activityId, Long templateId,boolean isCycleTable) {
        TaskRecordModelActTplEntry subEntry = new TaskRecordModelActTplEntry(null);
        subEntry.setActivityId(activityId);
        subEntry.setTemplateId(templateId);
        subEntry.setCycleTable(isCycleTable);
        return subEntry;
    }

    /**
     * 根据版本过滤所有的模板
     */
    private Map<Long,Long> filterTemplateByVersioned(List<TaskTemplateActModel> reportActivity,
        Long modelId, Long scenarioId, Long yearId, Long periodId) {
        // The scenario filter takes a list, here holding just the one scenario.
        List<Long> pagememberSceneids = Lists.newArrayList(scenarioId);
        Set<Long> allTemplateIds = new HashSet<>(16);
        for (TaskTemplateActModel actModel : reportActivity) {
            List<TaskTemplateActTplEntry> taskTemplateActTpl = actModel.getTaskTemplateActTpl();
            boolean isCycleTable=CollectionUtils.isNotEmpty(taskTemplateActTpl) && taskTemplateActTpl.get(0).isCycletable();
            if(!isCycleTable) {
                // Template ids from all ordinary activities are pooled into one set, so a template
                // shared by several activities is looked up once.
                allTemplateIds.addAll(taskTemplateActTpl.stream().map(TaskTemplateActTplEntry::getTemplateid).collect(Collectors.toSet()));
            }
        }
        // With no ordinary templates the lookups are skipped, and the caller then drops every
        // ordinary template entry.
        if (CollectionUtils.isEmpty(allTemplateIds)) {
            return Collections.emptyMap();
        }
        // Maps each source template id to the template id of the version that applies to the given
        // year and period.
        Map<Long, Long> allSource2Right = TemplateUtil.getRightTplIdByVersioned(modelId, yearId, periodId, allTemplateIds);
        // 版本存在的模板id，并且要按照场景下面的模板做过滤
        Set<Long> templateIdsByScene = TaskRecordServiceHelper.filterTemplateByScenario(modelId, pagememberSceneids, allSource2Right.values());
        // Keeps a mapping only when its mapped id is a template of the scenario, so the caller
        // removes templates that fail either the version or the scenario test.
        allSource2Right.entrySet().removeIf(e -> !templateIdsByScene.contains(e.getValue()));
        return allSource2Right;
    }

    /**
     * 根据场景过滤所有的周期表
     */
    private Set<Long> filterCycleByScenario(List<TaskTemplateActModel> reportActivity,Long modelId,Long scenarioId) {
        // As in filterTemplateByVersioned, the scenario is passed as a one-element list.
        List<Long> pagememberSceneids = Lists.newArrayList(scenarioId);
        Set<Long> allCycleIds = new HashSet<>(16);
        for (TaskTemplateActModel actModel : reportActivity) {
            List<TaskTemplateActTplEntry> taskTemplateActTpl = actModel.getTaskTemplateActTpl();
            boolean isCycleTable=CollectionUtils.isNotEmpty(taskTemplateActTpl) && taskTemplateActTpl.get(0).isCycletable();
            if(isCycleTable) {
                allCycleIds.addAll(taskTemplateActTpl.stream().map(TaskTemplateActTplEntry::getTemplateid).collect(Collectors.toSet()));
            }
        }
        // With no cycle tables the query is skipped and an empty set is returned, which removes
        // nothing since no activity is then treated as a cycle table.
        if (CollectionUtils.isEmpty(allCycleIds)) {
            return Collections.emptySet();
        }
        DynamicObjectCollection dyns =TaskReportHelper.getCycleTableList(modelId,new ArrayList<>(allCycleIds),false,pagememberSceneids);
        // Only the ids of the returned rows are kept, and the caller keeps a cycle table entry
        // only if its id is among them.
        return dyns.stream().map(e->e.getLong("id")).collect(Collectors.toSet());

    }
}
