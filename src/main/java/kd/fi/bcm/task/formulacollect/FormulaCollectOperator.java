/*
 * Runs a scheduled formula-collection step for one plan. doOperation reads the plan's JSON
 * settings and resolves the year and period. It narrows the chosen entities by effectiveness,
 * permission, period status and leaf level, and narrows the chosen templates by write permission,
 * distribution and status. It then pairs each entity with its templates and submits the pairs to
 * the data-integration batch call. waitComplete polls bcm_datacollect rows grouped under the
 * plan's log id until none are running or queued, or until a timeout passes.
 */
package kd.fi.bcm.task.formulacollect;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.model.excel.ApiResponseModel;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.report.util.DataCollectUtil;
import kd.fi.bcm.task.common.AbstractScheduleOperator;
import kd.fi.bcm.task.common.OperatorHelper;
import kd.fi.bcm.task.common.PlanParam;

import org.apache.commons.collections.CollectionUtils;

/**
 * 数据集成公式取数
 * 
 */
public class FormulaCollectOperator extends AbstractScheduleOperator {

	private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
	/**
	 * Milliseconds: 60 * 1000 = 60000, so waitComplete polls once a minute.
	 */
	private static final int SLEEP_TIME = 60 * 1000;// 等待时间
	private static final Log logger = LogFactory.getLog(FormulaCollectOperator.class);

	@Override
	public boolean check(PlanParam planParam) {
		// No pre-check is done here; every setting problem is reported by doOperation as a false
		// result with messages.
		return true;
	}

	@Override
	public Pair<Boolean, Set<String>> doOperation(PlanParam planParam) {
		Set<String> msgS = new HashSet<>(16);
		long modelId = planParam.getModelId();
		long executor = planParam.getExecutor();
		Map<String, Object> configMap = (Map<String, Object>) SerializationUtils.fromJsonString(planParam.getParamSetting(), Map.class);
		//权限校验
		OperatorHelper.checkPermission(modelId, "bcm_datacollection", "1GB4V51GHCE/", executor);

		long scenarioId = planParam.getScenarioId();
		String scenarioNumber = MemberReader.findScenaMemberById(modelId, scenarioId).getNumber();
		// A missing year or period is passed on as 0, and the pair returned by calYearAndPeriod
		// replaces both ids.
		long yearId = LongUtil.toLong(configMap.getOrDefault("year", 0L));
		long periodId = LongUtil.toLong(configMap.getOrDefault("period", 0L));
		//获取财年、期间
		Pair<Long, Long> yearAndPeriod = OperatorHelper.calYearAndPeriod(planParam, scenarioNumber, yearId, periodId);
		yearId = yearAndPeriod.p1;
		periodId = yearAndPeriod.p2;
		Object multiEntityObj = configMap.get("entity");
		multiEntityObj = getOrgIdByApi(planParam, multiEntityObj);
		// Whatever getOrgIdByApi returns for the entity setting must be a List of maps, otherwise
		// the run stops with a configuration message.
		if (!(multiEntityObj instanceof List)) {
			msgS.add(ResManager.loadKDString("公式取数执行参数配置有误，请检查配置。", "FormulaCollectOperator_0", FI_BCM_FORMPLUGIN));
			return Pair.onePair(false, msgS);
		}
		List<Map<String, String>> list = (List<Map<String, String>>) multiEntityObj;
		//过滤组织有效性，并把待处理组织保存到memberIds
		Set<Long> memberIds = QueryMemberDetailsHelper.queryMemberIdsByListData(modelId, "bcm_entitymembertree", list);

		Pair<Set<Long>, Set<String>> effectiveFilterResult = OperatorHelper.getEffectiveEntity(modelId, scenarioId, yearId, periodId, memberIds);
		Set<String> noEffectiveSet = effectiveFilterResult.p2;
		memberIds = effectiveFilterResult.p1;
		// Disposed or disabled entities only add a warning; the run continues while any effective
		// entity remains.
		if (noEffectiveSet != null && !noEffectiveSet.isEmpty()) {
			msgS.add(String.format(ResManager.loadKDString("组织成员%s在当前财年期间已被处置/禁用，无法执行操作。", "MergeFlowNewOperator_4", FI_BCM_FORMPLUGIN, new Object[0]), noEffectiveSet));
		}
		// Stops early only when no entity is left and a message explains why; an empty set with no
		// message falls through to the check after dealNoPermOrg.
		if(memberIds.isEmpty() && !msgS.isEmpty()){
			return Pair.onePair(Boolean.FALSE, msgS);
		}
		//处理无权限的组织
		OperatorHelper.dealNoPermOrg(modelId,memberIds);
		// dealNoPermOrg receives the set itself and its result is not assigned, so this emptiness
		// check is the only sign that it filtered anything.
		if(memberIds.isEmpty()){
			msgS.add(ResManager.loadKDString("无可执行组织，请检查执行人的权限或组织的有效性。", "MergeFlowNewOperator_5", FI_BCM_FORMPLUGIN, new Object[0]));
			return Pair.onePair(Boolean.FALSE, msgS);
		}
		//过滤期间关闭的数据
		Set<String> noPeriodOpenOrgNumSet = OperatorHelper.checkPeriodStatus(modelId, scenarioId, yearId, periodId, memberIds);
		// Entities whose period is closed or not open only add a warning here, like the disposed
		// ones above.
		if (!CollectionUtil.isEmpty(noPeriodOpenOrgNumSet)) {
			msgS.add(String.format(ResManager.loadKDString("%s数据期间已关闭或未开启，无法进行操作。", "MergeReminderOperator_7",FI_BCM_FORMPLUGIN, new Object[0]), noPeriodOpenOrgNumSet));
		}
		if(memberIds.isEmpty() && !msgS.isEmpty()){
			return Pair.onePair(Boolean.FALSE, msgS);
		}
		//转换为基础id，并只保留叶子组织
		memberIds = OperatorHelper.toBaseId(modelId, "bcm_entitymembertree", memberIds);
		// Only leaf entities are kept after the move to base ids, so a selected parent entity
		// contributes no entity-template pair of its own.
		memberIds = getLeafId(modelId,memberIds);
		if (memberIds.isEmpty()) {
			msgS.add(ResManager.loadKDString("无可用组织，不能执行公式取数。", "FormulaCollectionOperator_2", FI_BCM_FORMPLUGIN, new Object[0]));
			return Pair.onePair(false, msgS);
		}
		// The template setting is a comma-separated id string, for example "101,102" becomes {101,
		// 102}; duplicate ids collapse in the set.
		String templateStr = configMap.get("template") == null ? "" : configMap.get("template").toString();
		if (StringUtils.isEmpty(templateStr)) {
			msgS.add(ResManager.loadKDString("公式取数执行参数配置有误，请检查配置。", "FormulaCollectOperator_0", FI_BCM_FORMPLUGIN, new Object[0]));
			return Pair.onePair(false, msgS);
		}
		Set<Long> templateIdSet = new HashSet<>(16);
		Arrays.stream(templateStr.split(",")).forEach(tem -> templateIdSet.add(LongUtil.toLong(tem)));
		//权限过滤，过滤掉无数据录入权限的模板
		if(!MemberPermHelper.ifUserHasRootPermByModel(executor, String.valueOf(modelId))){
			ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap("bcm_templateentity", String.valueOf(modelId), String.valueOf(executor));
			List<Long> noPermIds = map.get(DataTypeEnum.NO.getIndex());
			if (CollectionUtils.isNotEmpty(noPermIds)) {
				noPermIds.forEach(templateIdSet::remove);
			}
			if(templateIdSet.isEmpty()){
				msgS.add(ResManager.loadKDString("无可用模板，请检查所选模板是否有写入权限。", "FormulaCollectionOperator_1", FI_BCM_FORMPLUGIN, new Object[0]));
				return Pair.onePair(false, msgS);
			}
		}
		//生成组织+模板的标记 组织#模板
		Set<String> markSet = getMarkSet(modelId, memberIds, templateIdSet);
		// The marks are split back into a multimap keyed by entity id, with that entity's template
		// ids as values.
		Multimap<Long, Long> markMap = reverseMarkSet(markSet);
		//公式取数不传行标识
		Multimap<Long, Long> realSelectRow = HashMultimap.create();

		// Accepts either a Boolean or text, and text is read with Boolean.parseBoolean, so only
		// "true" in any letter case gives true.
		boolean executeorder =
				configMap.get("executeorder") instanceof Boolean ? (Boolean) configMap.get("executeorder")
						: Boolean.parseBoolean(configMap.get("executeorder").toString());
		boolean reexecute = configMap.get("reexecute") instanceof Boolean ? (Boolean) configMap.get("reexecute")
				: Boolean.parseBoolean(configMap.get("reexecute").toString());
		boolean cleardata = false;
		// Unlike the two flags above, cleardata is honoured only when stored as a real Boolean;
		// text such as "true" leaves it false.
		if (configMap.get("cleardata") instanceof Boolean) {
			cleardata = (Boolean) configMap.get("cleardata");
		}
		//由参数isClearDataBeforeCal控制是否清空数据
		if(cleardata){
			// A clear request takes effect only if the model parameter isClearDataBeforeCal is
			// also true.
			cleardata = ConfigServiceHelper.getBoolParam(modelId,"isClearDataBeforeCal");
		}

		// 兼容被取数模板有新版本的情况
		markMap = getLastVermarkMap(modelId, yearId, periodId, markMap);
		// 调用数据集成的公式取数接口
		ApiResponseModel apiResponseModel = DataCollectUtil
				.easyBatchExecuteDCNewWithClearData(markMap, OperatorHelper.getDynamicObject(modelId, "bcm_model"),
						OperatorHelper.getDynamicObject(scenarioId, "bcm_scenemembertree"),
						OperatorHelper.getDynamicObject(yearId, "bcm_fymembertree"), OperatorHelper.getDynamicObject(periodId,
								"bcm_periodmembertree"), reexecute, executeorder, realSelectRow, planParam.getLogId(), cleardata);
		// Back data holding a KDBizException is rethrown with its message, and other non-null back
		// data is thrown as text. Only a failure with no back data is logged and returned as a
		// false result.
		if (!apiResponseModel.isSuccess()) {
			if (apiResponseModel.getBackData() instanceof KDBizException) {
				throw new KDBizException(((KDBizException) apiResponseModel.getBackData()).getMessage());
			} else if (apiResponseModel.getBackData() != null) {
				throw new KDBizException(apiResponseModel.getBackData().toString());
			} else {
				logger.error("FormulaCollectOperator", apiResponseModel.toString());
				msgS.add(apiResponseModel.toString());
				return Pair.onePair(false, msgS);
			}
		}
		// True reports that the API call succeeded; whether the collect records finished is
		// checked separately by waitComplete with the same log id.
		return Pair.onePair(true, msgS);
	}

	@Override
	public Pair<Boolean, String> waitComplete(Long logId) {
		// 获取系统参数IntelscheduleTimeout的超时时间，默认两小时
		String timeStr = ConfigServiceHelper.getStringParamNoModel("IntelscheduleTimeout");
		// The default is 7200000 ms, which is two hours. The parameter is read as milliseconds,
		// and text that does not parse is logged while the default is kept.
		long timeouttimes = 7200000;
		if (timeStr != null) {
			try {
				timeouttimes = Long.parseLong(timeStr);
			} catch (NumberFormatException e) {
				logger.error("runningTime turn error", e);
			}
		}

		long startTime = System.currentTimeMillis();
		QFilter groupQf = new QFilter("group", "=", logId);
		// Each pass queries for collect records in this group with collectstatus 2 or 5, and
		// returns true as soon as none exist. The timeout is tested only between one-minute
		// sleeps. For example, with 7199000 ms elapsed the loop sleeps again, so the real wait can
		// overrun the limit by up to a minute.
		while (true) {
			// 查询状态为执行中和排队中的任务是否都处理完成
			QFilter statusQf = new QFilter("collectstatus", "in", new String[] { "2", "5" });
			boolean exists = QueryServiceHelper.exists("bcm_datacollect", new QFilter[] { groupQf, statusQf });
			if (!exists) {
				return Pair.onePair(true, "");
			}
			long nowTime = System.currentTimeMillis();
			if ((nowTime - startTime) >= timeouttimes) {
				logger.error("FormulaCollectOperator waitComplete timeout, logId: " + logId);
				return Pair.onePair(false, ResManager.loadKDString("公式取数超时。", "FormulaCollectOperator_1", FI_BCM_FORMPLUGIN, new Object[0]));
			} else {
				try {
					// An interrupt during the sleep ends the wait with a KDBizException carrying
					// the interrupt message.
					Thread.sleep(SLEEP_TIME);
				} catch (InterruptedException e) {
					// 中断时转为业务异常抛出
					throw new KDBizException(e.getMessage());
				}
			}
		}
	}

	/**
	 * Looks up each id in the entity member tree of the model and keeps only leaf nodes; an empty
	 * input gives an empty result.
	 */
	private Set<Long> getLeafId(long modelId, Set<Long> queryMemberIdsByRange) {
		Set<Long> res = new HashSet<>();
		for (Long id : queryMemberIdsByRange) {
			IDNumberTreeNode entity = MemberReader.findEntityMemberById(modelId, id);
			if (entity.isLeaf()) {
				res.add(id);
			}
		}
		return res;
	}

	/**
	 * 生成组织+模板的标记 组织#模板
	 */
	private Set<String> getMarkSet(long modelId, Set<Long> entityIdSet, Set<Long> templateIdSet) {
		// Maps each template id to the entity ids it is dispensed to; a template missing from this
		// map matches no entity below.
		Map<Long, Set<Long>> distributeMap = TemplateDistributionOrgUtil
				.getTemplate2OrgMapOfDispense(modelId, new HashSet(templateIdSet), entityIdSet);
		QFBuilder qfBuilder = new QFBuilder("id", "in", templateIdSet);
		qfBuilder.add("status", "=", "0");// status为0的模板不参与公式取数
		Set<Long> noIncludes =
				QueryServiceHelper.query("bcm_templateentity", "id", qfBuilder.toArray()).stream().map(dyn -> dyn.getLong("id")).collect(Collectors.toSet());
		Set<String> markSet = new HashSet<>();
		for (Long entityId : entityIdSet) {
			for (Long templateId : templateIdSet) {
				// Example: with entities {1, 2}, template 10 distributed only to entity 1 and not
				// of status 0, the only mark is "1#10".
				if (distributeMap.getOrDefault(templateId, Collections.EMPTY_SET).contains(entityId) && !noIncludes.contains(templateId)) {
					markSet.add(entityId + "#" + templateId);
				}
			}

		}
		return markSet;
	}

	/**
	 * 反转拆分map
	 */
	private Multimap<Long, Long> reverseMarkSet(Set<String> markSet) {
		// HashMultimap keeps each entity-template pair once; "1#10" becomes key 1 with value 10.
		Multimap<Long, Long> markMap = HashMultimap.create();
		String[] split = null;
		for (String mark : markSet) {
			split = mark.split("#");
			markMap.put(Long.valueOf(split[0]), Long.valueOf(split[1]));
		}
		return markMap;
	}

	/**
	 * 获取被公式取数的模板的最新版本
	 * 
	 * @param modelId 模型id
	 * @param yearId 财年id
	 * @param periodId 期间id
	 * @param markMap map key:组织id value:所属的模板id
	 * @return 最新模板
	 */
	private Multimap<Long, Long> getLastVermarkMap(long modelId, long yearId, long periodId, Multimap<Long, Long> markMap) {
		Multimap<Long, Long> newMarkMap = HashMultimap.create();
		Set<Long> idSet = new HashSet<>(markMap.values());
		// Each distinct template id is resolved once for the given year and period, not once per
		// entity.
		Map<Long, Long> newVerMap = TemplateUtil.getRightTplIdByVersioned(modelId, yearId, periodId, idSet);
		for (Map.Entry<Long, Long> map : markMap.entries()) {
			Long newId = newVerMap.get(map.getValue());
			// A template with no version resolved for this year and period is dropped from every
			// entity's pairs.
			if (newId == null) {
				continue;
			}
			// Example: entity 1 with template 10, where version lookup maps 10 to 15, becomes
			// entity 1 with template 15. Two old ids that map to the same new id collapse into one
			// pair.
			newMarkMap.put(map.getKey(), newVerMap.get(map.getValue()));
		}
		return newMarkMap;
	}
}
