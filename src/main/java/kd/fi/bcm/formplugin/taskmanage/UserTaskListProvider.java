/*
 * Builds the display values for a list of user tasks under one task record.
 * getUsertaskListShowInfo runs first over the queried rows: it gathers each user task's report
 * progress, activity model and a computed display status, and returns them in one info map.
 * buildUsertaskData then reads that map for a single row and writes progress, status, activity
 * name and completion fractions into fields named by fieldPre plus the suffix constants below.
 * getCslschemeNames separately maps scheme ids to names for a model's Entity dimension.
 */
package kd.fi.bcm.formplugin.taskmanage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.taskmanage.enums.TaskActivityTypeEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskStatusEnum;
import kd.fi.bcm.business.taskmanage.helper.TaskRecordServiceHelper;
import kd.fi.bcm.business.taskmanage.helper.UserTaskHelper;
import kd.fi.bcm.business.taskmanage.model.TaskRecordModel;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateActModel;
import kd.fi.bcm.business.taskmanage.model.TaskTmplStatus;
import kd.fi.bcm.business.taskmanage.status.AbstractStatus;
import kd.fi.bcm.business.taskmanage.status.OperateStatus;
import kd.fi.bcm.business.taskmanage.status.StatusContext;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskOperateHelper;

public class UserTaskListProvider extends ListDataProvider {

	/**
	 * Keys shared by getUsertaskListShowInfo, which fills the info map, and buildUsertaskData,
	 * which reads it; renaming one side alone makes the reader get null.
	 */
	public static final String REPORTPROGRESS_MAP = "reportProgressMap";
	public static final String ACT_MAP = "actMap";
	public static final String SHOWSTATUS_MAP = "showStatusMap";
	// select fields
	public static final String ListSelectFields = "id,member,activity,status,finishnum,totalnum,dimensiontype,member as member_id";

	/**
	 * Field suffixes; buildUsertaskData writes each as fieldPre + suffix, and the pc variants as
	 * fieldPre + PC + suffix.
	 */
	public static final String TASKNAME = "taskname";
	public static final String SHOWSTATUS = "showstatus";
	public static final String ACTIVITYNAME = "activityname";
	public static final String PROGRESSBAR = "progressbar";
	public static final String REPORTCOMPLETE = "reportcomplete";
	public static final String REPORTCOMMIT = "reportcommit";
	public static final String REPORTCHKUP = "reportchkup";
	// pc 统计字段前缀
	public static final String PC = "pc";
	// ==============================用户任务外层公共信息===============================================================

	/**
	 * 对每一个orgUserTask外壳的拆解
	 *
	 * @param row
	 * @param usertaskDyn
	 * @param infoMap
	 * @param fieldPre
	 * @param realOrgId
	 */
	public static void buildUsertaskData(final DynamicObject row, final DynamicObject usertaskDyn, final Map<String, Object> infoMap, String fieldPre,
			Long realOrgId) {
		// These casts are unchecked, so infoMap must come from getUsertaskListShowInfo; if a key
		// is absent, the later get on that map throws NullPointerException.
		Map<Long, TaskTmplStatus> reportProgressMap = (Map<Long, TaskTmplStatus>) infoMap.get(REPORTPROGRESS_MAP);
		Map<Long, TaskTemplateActModel> actMap = (Map) infoMap.get(ACT_MAP);
		Map<Long, String> showStatusMap = (Map) infoMap.get(SHOWSTATUS_MAP);

		Long usertaskId = usertaskDyn.getLong("id");

		// 进度
		String progress = usertaskDyn.getInt("finishnum") + "/" + usertaskDyn.getInt("totalnum");
		// Raw counts joined as text, e.g. finishnum 3 and totalnum 5 give "3/5".
		row.set(fieldPre + PROGRESSBAR, progress);

		TaskTemplateActModel act = actMap.get(usertaskDyn.getLong("activity"));
		// getUsertaskListShowInfo skips rows whose activity is not in actMap, so such rows have no
		// computed status; they show READY and all other fields stay unset.
		if (null == act) {
			row.set(fieldPre + SHOWSTATUS, TaskStatusEnum.READY.getName());
			return;
		}
		// 状态
		row.set(fieldPre + SHOWSTATUS, showStatusMap.get(usertaskId));

		// 环节名称
		row.set(fieldPre + ACTIVITYNAME, act.getActNameString());

		// 完成情况
		TaskTmplStatus reportPregress = reportProgressMap.get(usertaskId);
		// A zero total would make fractions like "0/0" meaningless, so only total > 0 uses real
		// counts, e.g. 2 complete of 4 gives "2/4"; otherwise all six fields are set to "0/0".
		if (null != reportPregress && reportPregress.getTotal() > 0) {
			row.set(fieldPre + REPORTCOMPLETE, reportPregress.getEcCount().getComplete() + "/" + reportPregress.getTotal());
			// 上报情况
			row.set(fieldPre + REPORTCOMMIT, reportPregress.getEcCount().getCommit() + "/" + reportPregress.getTotal());
			// 审核情况
			row.set(fieldPre + REPORTCHKUP, reportPregress.getEcCount().getChkup() + "/" + reportPregress.getTotal());

			// The pc counts are keyed by realOrgId; when that org has no entry the pc fields are
			// left unset rather than written as "0/0".
			TaskTmplStatus.TmplCount pcCount = reportPregress.getPcStatusMap().get(realOrgId);
			if (pcCount != null) {
				row.set(fieldPre + PC + REPORTCOMPLETE, pcCount.getComplete() + "/" + reportPregress.getTotal());
				row.set(fieldPre + PC + REPORTCOMMIT, pcCount.getCommit() + "/" + reportPregress.getTotal());
				row.set(fieldPre + PC + REPORTCHKUP, pcCount.getChkup() + "/" + reportPregress.getTotal());
			}
		} else {
			row.set(fieldPre + REPORTCOMPLETE, "0/0");
			row.set(fieldPre + REPORTCOMMIT, "0/0");
			row.set(fieldPre + REPORTCHKUP, "0/0");

			row.set(fieldPre + PC + REPORTCOMPLETE, "0/0");
			row.set(fieldPre + PC + REPORTCOMMIT, "0/0");
			row.set(fieldPre + PC + REPORTCHKUP, "0/0");
		}
	}

	/**
	 * 按环节类型分组实体成员ID
	 *
	 * @param rows
	 * @param actMap
	 * @return
	 */
	private static Map<TaskActivityTypeEnum, Set<Long>> getOrgIdsGroupByType(DynamicObjectCollection rows, Map<Long, TaskTemplateActModel> actMap) {
		// Rows whose activity is unknown are left out, and each set is sized to the row count
		// since one type may hold every row.
		Map<TaskActivityTypeEnum, Set<Long>> map = new HashMap<>(8);
		for (DynamicObject row : rows) {
			TaskTemplateActModel act = actMap.get(row.getLong("activity"));
			if (null != act) {
				map.computeIfAbsent(act.getActType(), k -> new HashSet<>(rows.size())).add(TaskOperateHelper.getEntityMemberId(row));
			}
		}
		return map;
	}

	// =================================任务记录内部的userTask分支信息================================================
	public static Map<String, Object> getUsertaskListShowInfo(DynamicObjectCollection rows, TaskRecordModel taskRecord, Long schemeId,
			Map<Long, Set<Long>> baseShareIdMap) {
		Map<String, Object> infoMap = new HashMap<>(8);

		long modelId = taskRecord.getModelId();

		// 任务记录下所有UserTask的状态
		Map<Long, String> actStatusMap = UserTaskHelper.queryUserTaskInfoStatus(rows);
		// 任务记录下所有提报单完成度
		Map<Long, Long> usertaskAndOrgIds = (Map) rows.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> TaskOperateHelper.getEntityMemberId(e)));
		Map<Long, TaskTmplStatus> reportProgressMap = TaskRecordServiceHelper.getUserTaskReportProgress(taskRecord, usertaskAndOrgIds, schemeId,
				baseShareIdMap);
		// 环节ID 转成 环节模型
		Map<Long, TaskTemplateActModel> actMap = UserTaskHelper
				.queryActivityMap((java.util.Set) rows.stream().map(e -> e.getLong("activity")).collect(Collectors.toSet()));
		// key==usertaskId vlaue==showstatus
		Map<Long, String> showStatusMap = new HashMap<>(rows.size());
		// mermberinfo
		StatusContext ctx = new StatusContext();
		// Member filters come from the task record and apply to every status computed in the loop
		// below.
		ctx.setFilterMembers(modelId, taskRecord.getFilterMemberInfo(false), null, null);
		//按环节类型将提报单分组
		ctx.setOrgIds(getOrgIdsGroupByType(rows, actMap));
		// 在ctx中设置状态上下文的缓存
		ctx.setCache(true);
		// Rows already in FINISH status take the FINISH name directly and skip the status
		// computation.
		for (DynamicObject row : rows) {
			Long usertaskId = row.getLong("id");
			TaskTemplateActModel act = actMap.get(row.getLong("activity"));
			if (null == act) {
				continue;
			}
			if (Objects.equals(TaskStatusEnum.FINISH.getCode(), row.getString("status"))) {
				showStatusMap.put(usertaskId, TaskStatusEnum.FINISH.getName());
				continue;
			}
			String actStatus = actStatusMap.get(usertaskId);

			// The same ctx serves every row, so the entity member id and init must be set again
			// per row before getInstance, or the previous row's values would be used.
			ctx.setEntityMemberId(TaskOperateHelper.getEntityMemberId(row));
			ctx.init(act, actStatus);
			OperateStatus status = AbstractStatus.getInstance(ctx);

			showStatusMap.put(usertaskId, status.show());
		}
		infoMap.put(REPORTPROGRESS_MAP, reportProgressMap);
		infoMap.put(ACT_MAP, actMap);
		infoMap.put(SHOWSTATUS_MAP, showStatusMap);

		return infoMap;
	}

	// ==================================dataEntity==================================================================

	private static Map<Long, String> getCslschemeNames(Long modelId) {
		QFilter qFilter = new QFilter("model", "=", modelId);
		qFilter.and("dimension", "=", MemberReader.getDimensionIdByNum(modelId, "Entity"));
		DynamicObjectCollection list = QueryServiceHelper.query("bcm_cslscheme", "id,name", qFilter.toArray());
		// Collectors.toMap throws on a duplicate id and throws NullPointerException on a null
		// name.
		return list.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getString("name")));
	}

}
