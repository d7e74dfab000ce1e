/*
 * Decides which organization and template pairs may go on to formula-based data fetching, pruning
 * a caller-supplied Multimap of organization id to template ids in place. Each public check first
 * rejects an empty selection, then removes the pairs that fail. It reports reasons through an
 * ApiResponseModel whose success flag turns false once no pair is left. check runs a fixed chain:
 * collect organization and template info, then period status, MC status, collection-record status,
 * report status, currency and audit-trail checks, each seeing only what earlier steps kept.
 * Callers must read the multimap afterwards as the surviving selection.
 */
package kd.fi.bcm.formplugin.report.util;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.model.excel.ApiResponseModel;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.template.model.PageDimPropEntry;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.DefaultPageDimSettingUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataCollectRecordEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.util.DataCollectUtils;

import org.apache.commons.collections.CollectionUtils;

public class DataCollectCheckUtils {
	/**
	 * Timed by startWatch at the top of check and logged at its end.
	 */
	private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(DataCollectCheckUtils.class);

	/**
	 * Only in scenarios MergeControlHelper reports as quote scenes, drops every organization whose
	 * entity number is not among the versioned organizations of the period. Example: selection
	 * {1:[10], 2:[11]} with only org 1 versioned leaves {1:[10]}, names org 2 in the back data and
	 * keeps success true.
	 */
	public static ApiResponseModel checkOrgVersion(Long modelId, Long scenarioId, Long yearId, Long periodId,
			Multimap<Long, Long> dataCollectRowsByOrg) {
		ApiResponseModel result = isEmptySelect(dataCollectRowsByOrg);
		if (!result.isSuccess()) {
			return result;
		}
		// 版本化情景才进行取数校验
		if (!MergeControlHelper.isQuoteScene(modelId, scenarioId)) {
			// A non-quote scene returns a fresh response without touching the selection.
			return new ApiResponseModel();
		}
		Set<String> versionOrgs = MergeControlHelper.getAllVersionedOrgs(modelId, scenarioId, yearId, periodId);
		List<String> cantOrgs = new ArrayList<String>(16);
		// Keys are copied because removeAll inside the loop changes the live keySet view being
		// iterated.
		List<Long> orgIds = new ArrayList<>(dataCollectRowsByOrg.keySet());
		for (Long orgId : orgIds) {
			IDNumberTreeNode entity = MemberReader.findEntityMemberById(modelId, orgId);
			String orgNum = entity.getNumber();
			if (!versionOrgs.contains(orgNum)) {
				cantOrgs.add(orgNum);
				dataCollectRowsByOrg.removeAll(orgId);
			}
		}

		if (cantOrgs.size() > 0) {
			result.setBackData(String.format(
					ResManager.loadKDString("版本化情景下, 未执行版本化的组织“%s”不可公式取数。", "DataCollectCheckUtils_7", "fi-bcm-formplugin"),
					String.join(",", cantOrgs)));
		}
		// Success turns false only when every pair was removed; a partial removal keeps success
		// and just carries the message.
		if (dataCollectRowsByOrg.size() == 0) {
			result.setSuccess(false);
		}
		return result;
	}

	/**
	 * 校验 组织总账结账
	 * @param modelNum
	 * @param scenarioNum
	 * @param yearNum
	 * @param perionNum
	 * @param dataCollectRowsByOrg
	 * @return
	 */
	public static ApiResponseModel checkBookClose(String modelNum, String scenarioNum, String yearNum,
			String perionNum, Multimap<Long, Long> dataCollectRowsByOrg) {
		// Maps each selected organization's number to an associated member, asks the general
		// ledger which of those members are unclosed, and removes those organizations' templates
		// that require GL book closing.
		ApiResponseModel result = isEmptySelect(dataCollectRowsByOrg);
		if (!result.isSuccess()) {
			return result;
		}
		// Keyed by entity number; two ids with the same number would keep only the last one.
		Map<String, Long> orgNum2Id = new HashMap<>(16);
		Set<Long> orgSet = dataCollectRowsByOrg.keySet();
		for (Long orgId : orgSet) {
			IDNumberTreeNode entity = MemberReader.findEntityMemberById(modelNum, orgId);
			orgNum2Id.put(entity.getNumber(), orgId);
		}
		Long modelId = MemberReader.findModelIdByNum(modelNum);
		Map<String, String> dimMemMapByNum = DataCollectUtils.getDimMemMapByNum(modelId, orgNum2Id.keySet(),
				"Entity");
		HashMultimap<String, String> asstmember2bcms = HashMultimap.create();
		Set<String> exceptOrgs4CM042 = ConfigServiceHelper.getExceptOrgs4CM042(modelId);
		// Inverts the number-to-member map into member to organization numbers, skipping
		// organizations listed in the CM042 exception config, so those are never sent to the
		// ledger check.
		dimMemMapByNum.forEach((k, v) -> {
			if(!exceptOrgs4CM042.contains(k))
				asstmember2bcms.put(v, k);
		});
		List<String> cantOrgs = new ArrayList<String>(16);
		try {
			// The multimap's keys view is passed, so a member shared by several organizations
			// appears once per organization.
			cantOrgs = filterGlBookClosingOrg(modelId, scenarioNum, yearNum, perionNum, asstmember2bcms.keys());
		} catch (KDBizException e) {
			// A ledger failure is stored as back data and cantOrgs stays empty, so nothing is
			// removed and success stays true.
			result.setBackData(e);
		}
		List<String> needTipOrgs = new ArrayList<String>(16);
		// Starts as every unclosed member; a member leaves this list as soon as one of its
		// organizations keeps a template.
		needTipOrgs.addAll(cantOrgs);
		if (!CollectionUtils.isEmpty(cantOrgs)) {
			// 如果总账结账返回不允许，则过滤掉这些组织下设置了总账结账的模板数据
			
			// 收集未设置总账结账的模板
			Set<Long> templateIds = new HashSet<>(dataCollectRowsByOrg.values()); 
			// Templates not flagged for GL book closing may still be fetched even when the ledger
			// is unclosed.
			Set<Long> withoutCloseIds = new HashSet<>();
			for (Long templateId : templateIds) {
				if (!TemplateUtil.getTemplateModel(templateId).isGlBookClosing()) {
					withoutCloseIds.add(templateId);
				}
			}
			
			//遍历过滤
			for (String org : cantOrgs) {
				if (asstmember2bcms.containsKey(org)) {
					for (String asstOrg : asstmember2bcms.get(org)) {
						// All templates of the organization are removed, then the ones without the
						// closing flag are put back. Example: org A under unclosed member X with
						// T1 (closing) and T2 (not) ends with only T2, and X drops out of the
						// message.
						Collection<Long> removeTemplateIds = dataCollectRowsByOrg.removeAll(orgNum2Id.get(asstOrg));
						if(!CollectionUtils.isEmpty(removeTemplateIds)) {
							for (Long removeTemplateId : removeTemplateIds) {
								if(withoutCloseIds.contains(removeTemplateId)) {
									dataCollectRowsByOrg.put(orgNum2Id.get(asstOrg), removeTemplateId);
									if(needTipOrgs.contains(org)) {
										needTipOrgs.remove(org);
									}
								}
							}
						}
					}
				}
			}
			// Only members whose organizations lost every template are named.
			if (!CollectionUtil.isEmpty(needTipOrgs)) {
				result.setBackData(String.format(ResManager.loadKDString("“%s”组织总账未结账，不执行取数。",
						"DataCollectCheckUtils_5", "fi-bcm-formplugin"), String.join(",", needTipOrgs)));
			}
			if (dataCollectRowsByOrg.size() == 0) {
				result.setSuccess(false);
			}
		}
		return result;
	}

	public static ApiResponseModel check(String modelNum, Long modelId, Long scenarioId, Long yearId, Long periodId,
			Multimap<Long, Long> dataCollectRowsByOrg, boolean isReCet, Multimap<Long, Long> realSelectRow) {
		// The span from here is written by log.info at the end.
		log.startWatch();
		ApiResponseModel result = isEmptySelect(dataCollectRowsByOrg);
		if (!result.isSuccess()) {
			return result;
		}
		// baseOrgIds maps a selected org id to its base id; names are keyed by base id, numbers
		// and page selections by selected org id.
		Map<Long, Long> baseOrgIds = new HashMap<>(16);
		Map<Long, String> orgIdAndNameMap = new HashMap<>(16);
		Map<Long, Object> templatIdAndAtPage = new HashMap<>(16);
		Map<Long, String> templatIdAndName = new HashMap<>(16);
		Map<Long, String> orgIdAndNum = new HashMap<>(16);
		Map<Long, Map<Long, Map<String, String>>> comMemMapsMaps = new HashMap<>(16);
		// 步骤1: 统计按组织自定义维度选中的 维度->[] 信息<orgId,<mtmpId,<dimnum,membnum>>>
		// 删除 不满足维度(页面维午默认纬度有为空的) 的组织模板对
		Set<Long> orgSet = dataCollectRowsByOrg.keySet();
		
		//步骤2: 统计基本信息
		List<Long> orgIds = new ArrayList<>(orgSet);
		// Runs over a copy of the keys because initTemplateParam removes pairs with incomplete
		// page dimensions.
		for (Long orgId : orgIds) {
			// 初始化组织相关参数
			initOrgParams(orgId, modelNum, baseOrgIds, orgIdAndNameMap, orgIdAndNum);
			// 获取模板选择页面维度
			initTemplateParam(modelNum, modelId, dataCollectRowsByOrg, orgIdAndNum, comMemMapsMaps, orgId);
		}
		
		// Only templates saved by dimension get a name and an audit-trail page entry; a template
		// repeated under several orgs just overwrites the same map entries.
		for (Long templateId : dataCollectRowsByOrg.values()) {
			TemplateModel t = ModelDataProvider.getTemplateModel(templateId);
			if (!t.isSaveByDim()) {
				continue;
			}
			templatIdAndName.put(templateId, t.getName());
			for (PageDimensionEntry pDimEntry : t.getPageDimensionEntries()) {
				String dimNum = pDimEntry.getDimension().getNumber();
				// If the audit-trail dimension appears both as a page dimension and a page
				// property, the property entry, put later, is the one kept.
				if (DimTypesEnum.AUDITTRIAL.getNumber().equals(dimNum)) {
					templatIdAndAtPage.put(templateId, pDimEntry);
				}
			}
			for (PageDimPropEntry pDimEntry : t.getPagePropEntries()) {
				String dimNum = pDimEntry.getDimension().getNumber();
				if (DimTypesEnum.AUDITTRIAL.getNumber().equals(dimNum)) {
					templatIdAndAtPage.put(templateId, pDimEntry);
				}
			}
		}

		// 以下为条件校验
		try {
			// 条件3: 校验是否有可用的组织模板
			result = isEmptySelect(dataCollectRowsByOrg);
			if (!result.isSuccess()) {
				return result;
			}
			// 条件4: 校验期间设置
			checkPeriodStatus(modelId, scenarioId, yearId, periodId, orgIdAndNum, dataCollectRowsByOrg,
					result);
			if (!result.isSuccess()) {
				return result;
			}
			// 条件5: 校验数据状态
			checkMcStatus(modelId, scenarioId, yearId, periodId, dataCollectRowsByOrg, result);
			if (!result.isSuccess()) {
				return result;
			}

			// 条件6： 校验数据采集记录是否执行中或者未编制
			checkCollectStatus(modelId, scenarioId, yearId, periodId, dataCollectRowsByOrg);

			// 条件7: 校验数据状态为已编制,已打回
			checkByReportStatus(modelNum, modelId, scenarioId, yearId, periodId, baseOrgIds, dataCollectRowsByOrg,
					comMemMapsMaps, isReCet, realSelectRow);

			// This message replaces any earlier back data.
			if (dataCollectRowsByOrg.isEmpty()) {
				result.setSuccess(false);
				result.setBackData(ResManager.loadKDString("当前取数编制记录中不存在未编制、编制中或已打回的可取数报表状态。", "DataCollectCheckUtils_10", "fi-bcm-formplugin"));
				return result;
			}
			// 条件8：校验币别打通情况
			checkCurrency(modelNum, modelId, scenarioId, yearId, periodId, dataCollectRowsByOrg, baseOrgIds,
					orgIdAndNameMap, result);

			// 条件9: 检验页面维审计线索成员
			checkAudit(modelNum, dataCollectRowsByOrg, orgIdAndNameMap, templatIdAndName, templatIdAndAtPage, result);
		} catch (Exception e) {
			// Any exception in the chain fails the whole check and replaces earlier messages with
			// the exception itself.
			result.setSuccess(false);
			result.setBackData(e);
			log.error("datacollect check error :" + e);
		}
		log.info("datacollect check-->spantime");

		return result;
	}

	/**
	 * 初始化模板选择页面维度
	 * @param modelNum
	 * @param modelId
	 * @param dataCollectRowsByOrg
	 * @param orgIdAndNum
	 * @param comMemMapsMaps
	 * @param orgId
	 */
	private static void initTemplateParam(String modelNum, Long modelId, Multimap<Long, Long> dataCollectRowsByOrg, Map<Long, String> orgIdAndNum, Map<Long, Map<Long, Map<String, String>>> comMemMapsMaps, Long orgId) {
		// Works on a copy so the iterator removal below can also remove from the multimap;
		// collectPageSelect then sees only the templates that passed.
		List<Long> templateIds = new ArrayList<>(dataCollectRowsByOrg.get(orgId));
		removeTemplateWithNllDim(templateIds, orgId, modelId, modelNum, dataCollectRowsByOrg);
		Map<Long, Map<String, String>> comMemMaps = kd.fi.bcm.business.util.DataCollectUtil.
				collectPageSelect(modelNum, orgIdAndNum.get(orgId), templateIds);
		// checkByReportStatus later reads this per-org map for every surviving pair.
		comMemMapsMaps.put(orgId, comMemMaps);
	}

	/**
	 * size counts pairs, not organizations; a non-empty selection returns the fresh response
	 * unchanged.
	 */
	private static ApiResponseModel isEmptySelect(Multimap<Long, Long> dataCollectRowsByOrg) {
		ApiResponseModel reslut = new ApiResponseModel();
		if (dataCollectRowsByOrg.size() == 0) {
			reslut.setSuccess(false);
			reslut.setBackData(ResManager.loadKDString("无可用的组织模板,不能执行公式取数。", "DataCollectCheckUtils_2", "fi-bcm-formplugin"));
		}
		return reslut;
	}

	private static Map<Long, Long> getRightTemplateId(Long modelId, Long yearId, Long periodId,
			Multimap<Long, Long> dataCollectRowsByOrg) {
		// Duplicate template ids under different orgs are collapsed before TemplateUtil resolves
		// versioned templates for the year and period.
		Set<Long> templates = dataCollectRowsByOrg.values().stream().distinct().collect(Collectors.toSet());
		// 加入版本化判断
		return TemplateUtil.getRightTplIdByVersioned(modelId, yearId, periodId, templates);
	}

	/** 初始化 业务组织参数
	 * @param orgId
	 * @param modelNum
	 * @param baseOrgIds
	 * @param orgIdAndNameMap
	 * @param orgIdAndNum
	 * @return void
	 */
	private static void initOrgParams(Long orgId, String modelNum, Map<Long, Long> baseOrgIds,
			Map<Long, String> orgIdAndNameMap, Map<Long, String> orgIdAndNum) {
		// A copyfromId of 0 marks an entity that is not a copy, so its own id is the base.
		// Example: org 200 copied from 100 gives baseOrgIds {200:100}, and its name is stored
		// under 100, shared with any other copy of 100.
		IDNumberTreeNode entity = MemberReader.findEntityMemberById(modelNum, orgId);
		Long copyfromId = entity.getCopyfromId();
		Long baseId = (copyfromId == 0L) ? entity.getId() : copyfromId;
		baseOrgIds.put(orgId, baseId);
		orgIdAndNameMap.put(baseId, entity.getName());
		orgIdAndNum.put(orgId, entity.getNumber());
	}

	/** 数据状态校验
	 * @param modelId
	 * @param scenarioId
	 * @param yearId
	 * @param periodId
	 * @param dataCollectRowsByOrg
	 * @param result
	 * @return void
	 */
	private static void checkMcStatus(Long modelId, Long scenarioId, Long yearId, Long periodId,
			Multimap<Long, Long> dataCollectRowsByOrg, ApiResponseModel result) {
		// Organizations whose flow is submitted lose all their templates; names go into a HashSet,
		// so their order in the message is unspecified.
		Map<Long, McStatus> mcStatusMap = McStatus.batchGetMcStatus(modelId, dataCollectRowsByOrg.keySet(), scenarioId,
				yearId, periodId);
		Set<String> orgNameList = new HashSet<String>(16);
		for (Map.Entry<Long, McStatus> entry : mcStatusMap.entrySet()) {
			if (entry.getValue().getFlow().isSubmit()) {
				orgNameList.add(MemberReader.findEntityMemberById(modelId, entry.getKey()).getName());
				dataCollectRowsByOrg.removeAll(entry.getKey());
			}
		}
		if (!orgNameList.isEmpty()) {
			// Appends to any message left by the period check rather than replacing it.
			String msg = result.getBackData() == null ? "" : result.getBackData().toString();
			result.setBackData(msg + String
					.format(ResManager.loadKDString("组织“%s”已经提交或者归档，不允许执行“公式取数”。", "DataCollectCheckUtils_3",
							"fi-bcm-formplugin"), String.join(",", orgNameList)));
		}
		// 非空才是成功
		result.setSuccess(!dataCollectRowsByOrg.isEmpty());
	}

	/** 期间状态异常,跳过
	 * @param modelId
	 * @param scenarioId
	 * @param yearId
	 * @param periodId
	 * @param orgIdAndNum
	 * @param dataCollectRowsByOrg
	 * @param result
	 * @return void
	 */
	private static void checkPeriodStatus(Long modelId, Long scenarioId, Long yearId, Long periodId,
			Map<Long, String> orgIdAndNum, Multimap<Long, Long> dataCollectRowsByOrg, ApiResponseModel result) {
		// With CM012 off no organization is filtered, only the success flag is refreshed.
		boolean isEnable = ConfigServiceHelper.getBoolParam(modelId, "CM012");
		if (isEnable) {
			Set<String> orgNumSet = dataCollectRowsByOrg.keySet().stream().map(orgIdAndNum::get)
					.collect(Collectors.toSet());
			Set<String> periodOpenOrgSet = PeriodSettingHelper.batchSelectPeriodStatusOpen(modelId, orgNumSet,
					scenarioId, yearId, periodId, "datastatus");
			// What remains are the numbers whose data status is not open for the period.
			orgNumSet.removeAll(periodOpenOrgSet);
			if (!orgNumSet.isEmpty()) {
				// Iterates a key copy because removeAll alters the live key set.
				for (Long orgId : new ArrayList<>(dataCollectRowsByOrg.keySet())) {
					if (orgNumSet.contains(orgIdAndNum.get(orgId))) {
						dataCollectRowsByOrg.removeAll(orgId);
					}
				}
				// Replaces any back data; it is the first message step of check.
				result.setBackData(String.format(
						ResManager.loadKDString("“%s”期间的数据期间状态为“已关闭”或“未开启”，已跳过执行。", "DataCollectCheckUtils_4",
								"fi-bcm-formplugin"),
						String.join(",", orgNumSet)));
			}
		}
		result.setSuccess(!dataCollectRowsByOrg.isEmpty());
	}

	/** 调用总账接口，过滤出总账未结账的组织
	 * @param modelId
	 * @param scenario
	 * @param year
	 * @param period
	 * @param orgNums
	 * @return java.util.List<java.lang.String>
	 */
	public static List<String> filterGlBookClosingOrg(Long modelId, String scenario, String year, String period,
			Collection<String> orgNums) {
		// Returns the organization numbers the ledger reports as not closed; the list is empty
		// unless CM042 is on and both codes are monthly.
		String modelNumber = MemberReader.findModelNumberById(modelId);
		long scenarioId = MemberReader.findScenaMemberByNum(modelNumber, scenario).getId();
		boolean beforeClosingConfig = ConfigServiceHelper.getCM042(modelId, scenarioId);
		// 仅月报校验（期间编码以"M_M"开头）
		boolean isMonth = year != null && year.startsWith("FY") && period != null && period.startsWith("M_M");
		List<String> cantOrgNums = new ArrayList<String>();
		if (beforeClosingConfig && isMonth) {
			String yearNum = year.substring(2);
			String periodNum = period.substring(3);
			Map<String, Boolean> result = null;
			try {
				// 总账提供的远程调用接口
				result = (Map<String, Boolean>) DispatchServiceHelper.invokeBizService("fi", "gl",
						"GLAccountBookService", "isAccountBookCloseBatch",
						new Object[] { new ArrayList<String>(orgNums), null, yearNum, periodNum });
			} catch (Exception e) {
				String mes = ThrowableHelper.generatekernelMessageInfo(e, 10);
				// Any call failure becomes a KDBizException carrying a message built by
				// ThrowableHelper; checkBookClose catches it and skips removal.
				throw new KDBizException(String.format(
						ResManager.loadKDString("总账接口异常，跳过结账校验：%s。", "DataCollectCheckUtils_6", "fi-bcm-formplugin"), mes));
			}
			// Numbers missing from the returned map are not treated as unclosed.
			for (Map.Entry<String, Boolean> entry : result.entrySet()) {
				if (!entry.getValue().booleanValue()) {
					cantOrgNums.add(entry.getKey());
				}
			}
		}
		return cantOrgNums;
	}

	/** 判断是否需要: 打通币别（是否存在）  ---> 折算币(是否存在)
	 * @param modelNum
	 * @param modelId
	 * @param scenarioId
	 * @param yearId
	 * @param periodId
	 * @param dataCollectRowsByOrg
	 * @param baseOrgIds
	 * @param orgIdAndNameMap
	 * @param result
	 * @return void
	 */
	private static void checkCurrency(String modelNum, Long modelId, Long scenarioId, Long yearId, Long periodId,
			Multimap<Long, Long> dataCollectRowsByOrg, Map<Long, Long> baseOrgIds,
			Map<Long, String> orgIdAndNameMap, ApiResponseModel result) {
		// An empty selection returns without changing the result.
		if (dataCollectRowsByOrg.isEmpty()) {
			return;
		}

		Set<Long> templateIds = new HashSet<>(dataCollectRowsByOrg.values());
		// Works on base ids, so copies of the same base are checked once.
		Set<Long> baseOrgIdSet = dataCollectRowsByOrg.keySet().stream().map(baseOrgIds::get)
				.collect(Collectors.toSet());
		Map<Long, Set<Long>> orgAndTemplates = DefaultPageDimSettingUtil.getOrgIdAndNotEc(modelNum, baseOrgIdSet,
				templateIds);

		List<String> orgNameList = new ArrayList<String>(16);
		HashSet<SimpleVo> orgs = new HashSet<>(orgAndTemplates.size());
		for (Long orgId : orgAndTemplates.keySet()) {
			IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
			orgs.add(SimpleVo.newOne(orgNode));
		}
		// Only the keys of orgAndTemplates are used; each becomes a SimpleVo passed to the rate
		// query.
		Map<Long, Pair<Boolean, Long>> dataMap = ExchangeQueryHelper.queryOrgRate(modelId, scenarioId, yearId, periodId,
				orgs);
		dataMap.forEach((k, v) -> {
			// When p1 is true the base organization is reported and every selected organization
			// mapping to that base is removed, copies included.
			if (v.p1) {
				orgNameList.add(orgIdAndNameMap.get(k));
				baseOrgIds.entrySet().stream().filter(entry -> Objects.equals(k, entry.getValue()))
						.forEach(entry -> dataCollectRowsByOrg.removeAll(entry.getKey()));
			}
		});
		if (orgNameList.size() > 0) {
			// Appends to earlier messages rather than replacing them.
			String msg = result.getBackData() == null ? "" : result.getBackData().toString();
			result.setBackData(msg + String.format(ResManager.loadKDString("组织“%s”的折算币不能执行“公式取数”。",
					"DataCollectCheckUtils_1", "fi-bcm-formplugin"), String.join(",", orgNameList)));
		}
		result.setSuccess(!dataCollectRowsByOrg.isEmpty());
	}

	/** 校验 页面维审计线索成员设置
	 * @param modelNum
	 * @param dataCollectRowsByOrg
	 * @param orgIdAndNameMap
	 * @param templateIdAndNameMap
	 * @param templtIdAndAtPage
	 * @param result
	 * @return void
	 */
	private static void checkAudit(String modelNum, Multimap<Long, Long> dataCollectRowsByOrg,
			Map<Long, String> orgIdAndNameMap, Map<Long, String> templateIdAndNameMap,
			Map<Long, Object> templtIdAndAtPage, ApiResponseModel result) {
		if (dataCollectRowsByOrg.isEmpty()) {
			return;
		}

		// The returned multimap holds the failing organization and template pairs; this method
		// only reports them and does not remove them from the selection.
		HashMultimap<Long, Long> orgAndTemplates = DefaultPageDimSettingUtil.checkAudit(modelNum, dataCollectRowsByOrg,
				templtIdAndAtPage);

		StringBuilder sb = new StringBuilder();
		if (!orgAndTemplates.isEmpty()) {
			String msg = result.getBackData() == null ? "" : result.getBackData().toString();
			// One "organization: templates" fragment is appended per failing organization, then
			// wrapped in the final message.
			for (Long orgId : orgAndTemplates.keySet()) {
				Set<Long> templateIds = orgAndTemplates.get(orgId);
				String names = templateIds.stream().map(e -> templateIdAndNameMap.get(e))
						.collect(Collectors.joining(","));
				sb.append(String.format(
						ResManager.loadKDString("组织: “%1$s” 模板 : “%2$s”", "DataCollectCheckUtils_8", "fi-bcm-formplugin"),
						orgIdAndNameMap.get(orgId), names));
			}
			result.setBackData(msg + String.format(ResManager.loadKDString(
					"%s的页面维审计线索成员设置不满足取数条件，不能执行“公式取数”。", "DataCollectCheckUtils_9", "fi-bcm-formplugin"), sb));
		}
		// Success still reflects whatever pairs remain from earlier steps.
		result.setSuccess(!dataCollectRowsByOrg.isEmpty());

	}

	/** 校验 数据状态=已打回/已编制的 币别打通情况
	 * @param modelNum
	 * @param modelId
	 * @param scenarioId
	 * @param yearId
	 * @param periodId
	 * @param baseOrgIds
	 * @param dataCollectRowsByOrg
	 * @param comMemMapsMaps
	 * @param isReCet
	 * @param realSelectRow
	 * @return void
	 */
	private static void checkByReportStatus(String modelNum, Long modelId, Long scenarioId, Long yearId, Long periodId,
			Map<Long, Long> baseOrgIds, Multimap<Long, Long> dataCollectRowsByOrg,
			Map<Long, Map<Long, Map<String, String>>> comMemMapsMaps, boolean isReCet, Multimap<Long, Long> realSelectRow) {
		// Removes pairs whose stored report is returned (C or D), or compiled (B) outside the real
		// selection, when the record's currency matches the one this fetch would write.
		if (dataCollectRowsByOrg.isEmpty())
			return;
		// begin 验证 打回
		// 币别是不同的数据源 必须要一条一条去验证 所以 币别备注 组织模板 去查数据库 然后就能 排除 不能公式取数的..
		QFBuilder builder = new QFBuilder();
		builder.add(new QFilter("model", "=", modelId));
		builder.add(new QFilter("scene", "=", scenarioId));
		builder.add(new QFilter("fyear", "=", yearId));
		builder.add(new QFilter("period", "=", periodId));
		Set<Long> orgs = new HashSet<>(10);
		Set<Long> templates = new HashSet<>(10);
		Map<String, String> orgAndTem2Cur = new HashMap<>(16);
		// Builds a "baseId|templateId" to currency map for the pairs being fetched.
		for (Long entityId : dataCollectRowsByOrg.keySet()) {
			Collection<Long> templateIds = dataCollectRowsByOrg.get(entityId);
			Long baseId = baseOrgIds.get(entityId);
			for (Long templateId : templateIds) {
				orgs.add(baseId);
				templates.add(templateId);
				Map<String, String> orgTempMap = comMemMapsMaps.get(entityId).get(templateId);
				// With no currency page member, the entity currency "EC" is assumed.
				String curNum = "EC";
				if (!StringUtil.isEmptyString(orgTempMap.get(DimTypesEnum.CURRENCY.getNumber()))) {
					curNum = orgTempMap.get(DimTypesEnum.CURRENCY.getNumber());
				}
				// EC, DC and PC are placeholders; transOrgAndCurbyOrgId turns them into the
				// organization's concrete currency number (p2) so it can match report records.
				if ("EC".equals(curNum) || "DC".equals(curNum) || "PC".equals(curNum)) {
					Pair<String, String> msg = TransMemberUtil.transOrgAndCurbyOrgId(modelNum, entityId.longValue(), "EIRpt", curNum,
							0L, 0L);
					curNum = msg.p2;
				}
				orgAndTem2Cur.put(baseId + "|" + templateId, curNum);
			}
		}
		// The org and template filters are independent, so records for combinations not selected
		// can come back; those find no currency in the map.
		builder.add(new QFilter("entity", "in", orgs));
		builder.add(new QFilter("template", "in", templates));
		DynamicObjectCollection col = QueryServiceHelper.query("bcm_reportentity",
				"entity,template,reportstatus,currency.number", builder.toArray());
		for (DynamicObject dot : col) {
			String reportstatus = dot.getString("reportstatus");
			// 一键回填 和 是打回的 需要把 打回的 组织模板币别放到不可以公式取数的。 暂时没有其他 情况 为 打回的.. 就算其他状态为打回只是把其他状找成为 打回..
			// 相应底层数据都是一样的。。没有什么区别。
			if (reportstatus.equals("C") || reportstatus.equals("D")) { // 打回
				// Removal uses baseOrgIds.get on the record's entity id, which resolves for
				// organizations that are their own base.
				String currency = getCurrencyFromMap(orgAndTem2Cur, dot);
				if (StringUtil.equals(dot.getString("currency.number"), currency)) {
					dataCollectRowsByOrg.remove(baseOrgIds.get(dot.getLong("entity")), dot.getLong("template"));
				}
			}
			// With isReCet false, compiled reports are skipped unless the record's pair is in
			// realSelectRow; this keeps a fetch for a lower organization from overwriting a
			// compiled report of a higher one pulled in with it.
			if (!isReCet && reportstatus.equals("B")) { // 编制 问题 在 一键填表 如果是 编制的 不去 重复 增加
				if (!realSelectRow.containsEntry(dot.getLong("entity"), dot.getLong("template"))) { // 去掉 不属于当前选中的。
					// 比如 A 是下级 B 是上级 A 编制 上级B 编制 你选择 A一键填表 会把 A B 下的报表 拉下来 判断出了是 编制了 会把B的数据给刷掉
					String currency = getCurrencyFromMap(orgAndTem2Cur, dot);
					if (StringUtil.equals(dot.getString("currency.number"), currency)) {
						dataCollectRowsByOrg.remove(baseOrgIds.get(dot.getLong("entity")), dot.getLong("template"));
					}
				}
			}
		}
	}

	/**
	 * Rebuilds the same "entity|template" key used when the map was filled; the record's entity is
	 * a base id.
	 */
	private static String getCurrencyFromMap(Map<String, String> orgAndTem2Cur, DynamicObject dot) {
		long entity = dot.getLong("entity");
		long template = dot.getLong("template");
		return orgAndTem2Cur.get(entity + "|" + template);
	}

	/** 排除存在空页面维成员的组织模板对
	 * @param templateIds
	 * @param orgid
	 * @param modelId
	 * @param modelNum
	 * @param dataCollectRowsByOrg
	 * @return void
	 */
	private static void removeTemplateWithNllDim(List<Long> templateIds, Long orgid, Long modelId, String modelNum, Multimap<Long, Long> dataCollectRowsByOrg) {
		// Iterator removal keeps the caller's list and the multimap in step.
		Iterator<Long> iterator = templateIds.iterator();
		while (iterator.hasNext()) {
			Long next = iterator.next();
			if (isExistNullDimMemb(next, orgid, modelId, modelNum)) {
				dataCollectRowsByOrg.remove(orgid, next);
				iterator.remove();
			}
		}
	}

	/**  根据页面维度统计出 模板是否存在空维度成员
	 * @param tmpId
	 * @param orgid
	 * @param modelId
	 * @param modelNum
	 * @return boolean
	 */
	private static boolean isExistNullDimMemb(Long tmpId, Long orgid, Long modelId, String modelNum) {
		// pageselect is the number of page members chosen for this org and template; pair is
		// cached per template in ThreadCache, so it is computed once per thread cache.
		int pageselect = DataCollectUtil.getPageSelectNum(modelId, tmpId, orgid);
		Pair<Integer, Integer> pair = ThreadCache.get("pagedimcount" + tmpId,
				() -> getPageViewCount(tmpId, modelNum));
		// 模板 没有页面维直接返回
		if (pair.p1 == 0) {
			return false;
		}
		// Example: p1=3 with pageselect=2 means a member is missing (true); with no selection,
		// p2=3 passes (false) and p2=2 fails (true).
		if (pageselect > 0) {
			return pair.p1 != pageselect;
		} else {
			return pair.p2 != pair.p1;
		}
	}

	/**
	 * Entity, year, period and scenario member trees are left out of both page-dimension counts.
	 */
	private static Set<String> excludeDims = Sets.newHashSet("bcm_entitymembertree", "bcm_fymembertree",
			"bcm_periodmembertree", "bcm_scenemembertree");

	/** 获取非默认页面维,页面维默认视图 个数
	 * @param tmpId
	 * @param modelNum    
	 * @return kd.fi.bcm.common.Pair<java.lang.Integer,java.lang.Integer>
	 */
	private static Pair<Integer, Integer> getPageViewCount(Long tmpId, String modelNum) {
		TemplateModel t = ModelDataProvider.getTemplateModel(tmpId);
		// A template not saved by dimension yields (0,0), which isExistNullDimMemb treats as
		// having no page dimensions.
		if (!t.isSaveByDim()) {
			return Pair.onePair(0, 0);
		}
		String pagedimStr = DataCollectUtil.getTemplatePageDimDefaultMembInfo(t, excludeDims, Maps.newHashMap(),
				modelNum);

		// AtomicInteger lets the lambdas count; page dimensions and page properties both add to
		// it.
		AtomicInteger count = new AtomicInteger();
		t.getPageDimensionEntries().forEach(p -> {
			if (!excludeDims.contains(p.getDimension().getMemberEntityNumber())) {
				count.getAndIncrement();
			}
		});
		t.getPagePropEntries().forEach(p -> {
			if (!excludeDims.contains(p.getDimension().getMemberEntityNumber())) {
				count.getAndIncrement();
			}
		});
		// The second value is the number of comma-separated default members, e.g. "a,b" gives 2;
		// an empty string gives 0.
		return Pair.onePair(count.get(), StringUtil.isEmptyString(pagedimStr) ? 0 : pagedimStr.split(",").length);
	}

	/** 校验当前记录是否在收集表状态中：执行中，未编制
	 * @param modelId
	 * @param scenarioId
	 * @param yearId
	 * @param periodId
	 * @param dataCollectRowsByOrg
	 * @return void
	 */
	private static void checkCollectStatus(Long modelId, Long scenarioId, Long yearId, Long periodId, Multimap<Long, Long> dataCollectRowsByOrg) {
		// Drops pairs that already have a collection record in the executing or ready state for
		// this model, scenario, year and period.
		QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", "=", modelId);
        qfBuilder.add("scenario", "=", scenarioId);
        qfBuilder.add("fy", "=", yearId);
        qfBuilder.add("period", "=", periodId);

        // Org and template filters are independent lists; a loaded record whose pair is not
        // selected makes remove a no-op.
        qfBuilder.add("org.id", "in", dataCollectRowsByOrg.keySet());
        qfBuilder.add("template.id", "in", dataCollectRowsByOrg.values());
        qfBuilder.add("collectstatus", "in", Arrays.asList(DataCollectRecordEnum.EXCUTING.index, DataCollectRecordEnum.READY.index));
        
        DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_datacollect", "org,template,collectstatus", qfBuilder.toArray());
        for (DynamicObject dy : dys) {
            // Pairs dropped here produce no message; check reports only when nothing is left after
            // the report-status step.
            dataCollectRowsByOrg.remove(dy.getLong("org.id"), dy.getLong("template.id"));
        }
	}
}
