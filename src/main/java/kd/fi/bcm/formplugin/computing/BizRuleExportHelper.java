/*
 * Exports a model's business rules to a downloadable text rule file, and returns an error message
 * on failure instead of throwing. exportBizRule picks the rules, either all undeleted rules of the
 * model or only the given ids, and collects their ids. It then maps each rule to its comma-joined
 * process numbers and execution orders, writes a header, and appends one block per rule. Each
 * block holds property lines, template allocations and either the raw script or, for config rules,
 * a bracketed list of logic entries. The finished text is written to a file and a download action
 * is pushed to the client view.
 */
package kd.fi.bcm.formplugin.computing;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizrule.BizRuleUtil;
import kd.fi.bcm.business.serviceHelper.UserServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.enums.rule.BizRuleLogicStatusEnum;
import kd.fi.bcm.common.enums.rule.BizRuleLogicTypeEnum;
import kd.fi.bcm.common.enums.rule.BizRuleTypeEnum;
import kd.fi.bcm.common.enums.rule.CheckMethodEnum;
import kd.fi.bcm.common.enums.rule.LinkSymbolEnum;
import kd.fi.bcm.common.enums.rule.OutputLogEnum;
import kd.fi.bcm.common.util.DownFileUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.computing.BizRuleConfigImportAndExport.ConfigCondition;
import kd.fi.bcm.formplugin.computing.BizRuleConfigImportAndExport.ConfigExcept;
import kd.fi.bcm.formplugin.computing.BizRuleConfigImportAndExport.ConfigInclude;
import kd.fi.bcm.formplugin.util.ImportAndExportUtil;

import org.apache.commons.collections.CollectionUtils;

public class BizRuleExportHelper {

	private static Log log = LogFactory.getLog(BizRuleExportHelper.class);

	/**
	 * Marker lines that separate a rule's properties from its body; this class writes only the
	 * non-Old pair, with the property marker written as an identical literal.
	 */
	public static final String propertySplitOld = "//----------------------------规则脚本属性定义----------------------------";
	public static final String propertySplit = "//----------------------------规则属性定义----------------------------";
	public static final String contentSplitOld = "//------------------------------规则脚本内容------------------------------";
	public static final String contentSplit = "//------------------------------规则内容------------------------------";
	/**
	 * Written as the first line of every exported file by buildFileHeadContent.
	 */
	private static final String comTitle = "// Kingdee Cloud Cosmos Consolidation System Rule file";
	/**
	 * Selects which column of a scope entry getScopeByLogicScope reads: include reads the second
	 * field and except the third.
	 */
	private static final String scopeInclude = "include";
	private static final String scopeExcept = "except";

	/**
	 * 导出业务规则到规则文件
	 *
	 * @param clientViewProxy 当前视图
	 * @param modelId         模型id
	 * @param modelNum        模型编码
	 * @param userId          当前用户id
	 * @param ids             规则的id列表，为空则全部导出
	 * @return 错误信息
	 */
	public static String exportBizRule(IClientViewProxy clientViewProxy, long modelId, String modelNum, long userId, List<Object> ids) {
		String errMsg = null;
		// The copy exists because collectBizRuleId iterates and closes tempDataSet, while
		// ruleDataSet must stay unread for the content loop below.
		try (DataSet ruleDataSet = getBizRules(modelId, ids);
			 DataSet tempDataSet = ruleDataSet.copy();) {
			// 提取规则id
			Set<Long> ruleIdSet = collectBizRuleId(tempDataSet);
			// 如果规则列表为空，直接提示
			if (ruleIdSet.isEmpty()) {
				errMsg = ResManager.loadKDString("没有符合条件的业务规则。", "BizRuleExportHelper_0", "fi-bcm-formplugin");
				return errMsg;
			}
			// Left empty here and filled as a side effect of getRuleIdProcessNumberMap, so it must
			// be created before that call and read only after it.
			Map<Long, String> idOrderMap = new HashMap<>(ruleIdSet.size());
			Map<Long, String> idProNumMap = getRuleIdProcessNumberMap(modelId, ruleIdSet, idOrderMap);
			// 文件头内容
			StringBuilder fileContent = buildFileHeadContent(userId);
			// 接下来写规则内容
			int ruleCount = 0;
			// Rows arrive in the order getBizRules produced, so the file keeps that order; the
			// common rules come first when all rules are exported.
			Iterator<Row> iterator = ruleDataSet.iterator();
			while (iterator.hasNext()) {
				Row row = iterator.next();
				fileContent.append(buildOneRuleContent(idProNumMap, idOrderMap, row, modelId));
				ruleCount++;
			}
			// Guards the case where the copy held ids but the original set yielded no rows; no
			// file is written then.
			if (ruleCount > 0) {
				// 下载
				downloadRuleContent(clientViewProxy, modelNum, fileContent);
			} else {
				errMsg = ResManager.loadKDString("没有符合条件的业务规则。", "BizRuleExportHelper_0", "fi-bcm-formplugin");
				return errMsg;
			}
		} catch (Exception e) {
			// Catches any failure, including the KDBizException thrown by downloadRuleContent, and
			// turns it into the returned message, so callers get errors only as a string.
			errMsg = String.format(ResManager.loadKDString("业务规则导出失败，错误信息：%s。", "BizRuleExportHelper_1", "fi-bcm-formplugin"), e.getMessage());
			log.error(e.getMessage());
		}
		return errMsg;
	}

	/**
	 * 下载规则文件
	 *
	 * @param clientViewProxy 当前视图
	 * @param modelNum        模型编码
	 * @param fileContent     文件内容
	 */
	private static void downloadRuleContent(IClientViewProxy clientViewProxy, String modelNum, StringBuilder fileContent) {
		// The name is "RuleScript_", then the model number, then the time as yyyyMMddHHmmss; the
		// "kdrle" extension is added by writeJsFile.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		String fileName = "RuleScript_" + modelNum + "_" + simpleDateFormat.format(new Date());
		try {
			String url = ImportAndExportUtil.writeJsFile(fileContent.toString(), fileName, "kdrle");

			// An empty url skips both authorization and the download action without raising an
			// error, so the caller still sees success.
			if (StringUtils.isNotEmpty(url)) {
				DownFileUtil.authorizedDownLoadFileUrl(url, MemberReader.findModelIdByNum(modelNum), "cm", "bcm_bizrulelist", "1G2FW/G3YIL8");
				clientViewProxy.addAction("download", url);
			}

		} catch (IOException e) {
			log.error(e.getMessage());
			throw new KDBizException(String.format(ResManager.loadKDString("文件输出失败：%s", "BizRuleExportHelper_2", "fi-bcm-formplugin"), e.getMessage()));
		}
	}

	/**
	 * 构建单个规则的内容
	 */
	private static StringBuilder buildOneRuleContent(Map<Long, String> idProNumMap, Map<Long, String> idOrderMap, Row row, Long modelId) {
		// Property lines use the form "{Key} value", one per line; the rule type and execute type
		// are written as their enums' show numbers, and the flags are written as Y or N.
		StringBuilder content = new StringBuilder();
		// 规则属性
		content.append("//----------------------------规则属性定义----------------------------").append(System.lineSeparator());
		content.append("{RuleCode} ").append(row.getString("number")).append(System.lineSeparator());
		content.append("{RuleName} ").append(row.getString("name")).append(System.lineSeparator());
		content.append("{RuleType} ").append(BizRuleTypeEnum.getEnumByType(row.getString("type")).getShowNumber()).append(System.lineSeparator());
		// Rules with no row in bcm_bizrulealloprocess have no entry in either map, so these two
		// lookups return null for them.
		content.append("{Process} ").append(idProNumMap.get(row.getLong("id"))).append(System.lineSeparator());
		content.append("{Order} ").append(idOrderMap.get(row.getLong("id"))).append(System.lineSeparator());
		content.append("{Description} ").append(row.getString("description")).append(System.lineSeparator());
		content.append("{AutoImported} ").append(row.getBoolean("defaultimport") ? "Y" : "N").append(System.lineSeparator());
		content.append("{Status} ").append(row.getBoolean("status") ? "Y" : "N").append(System.lineSeparator());
		content.append("{ExecuteType} ").append(BizRuleExecuteTypeEnum.getEnumByCode(row.getString("executetype")).getShowNumber()).append(System.lineSeparator());
		// 处理模板
		long id = row.getLong("id");
		QFilter filter = new QFilter("bizrule", "=", id);
		filter.and(new QFilter("model", "=", modelId));
		// Loads the template allocations of this rule within the model; an empty result leaves
		// both {Templates} and {TemplateAction} with no value.
		Collection<DynamicObject> brallocateCollection = BusinessDataServiceHelper.loadFromCache(
				"bcm_brallocateentity",
				"template,papertemplate,execwhenopen,execwhensave",
				new QFilter[]{filter}).values();
		StringBuilder templatesSb = new StringBuilder();
		StringBuilder templateActionSb = new StringBuilder();
		if (!brallocateCollection.isEmpty()) {
			Map<String, String> templateActionMap;
			// In both branches two allocations with the same template number keep the last
			// allocation.
			if ((BizRuleExecuteTypeEnum.getEnumByCode(row.getString("executetype"))
					== BizRuleExecuteTypeEnum.EQUITY_ONLY) ||
					(BizRuleExecuteTypeEnum.getEnumByCode(row.getString("executetype"))
							== BizRuleExecuteTypeEnum.INTR_ONLY)) {
				// 纸版
				templateActionMap = brallocateCollection.stream()
						.collect(Collectors.toMap(
								temA -> temA.getString("papertemplate.number"),
								temA -> buildTemplateAction(temA, true),
								(e1, e2) -> e2));
			} else {
				// 电子版
				templateActionMap = brallocateCollection.stream()
						.collect(Collectors.toMap(
								temA -> temA.getString("template.number"),
								temA -> buildTemplateAction(temA, false),
								(e1, e2) -> e2));
			}
			// Both builders are filled in one pass over the same map, so the i-th template number
			// matches the i-th action string. Each item ends with ';', and the order follows the
			// map's iteration order, not the allocation order.
			templateActionMap
					.forEach((tempNumber, actionStr) -> {
						templatesSb.append(tempNumber).append(';');
						templateActionSb.append(actionStr).append(";");
					});
		}
		content.append("{Templates} ").append(templatesSb).append(System.lineSeparator());
		content.append("{TemplateAction} ").append(templateActionSb).append(System.lineSeparator());

		// 规则内容
		content.append(contentSplit).append(System.lineSeparator());
		// Config rules are rebuilt from their logic entries; every other type writes its stored
		// content followed by a blank line.
		if (row.getString("type").equals(BizRuleTypeEnum.CONFIG.getType())) {
			DynamicObject dyo = BusinessDataServiceHelper.loadSingle(row.getLong("id"), "bcm_bizruleentityconfig");
			DynamicObjectCollection entries = dyo.getDynamicObjectCollection("entryentity");
			content.append("[\n\t");
			int count = 0;
			for (int i = 0; i < entries.size(); i++) {
				DynamicObject logicRule = entries.get(i);
				// Entries whose isdelete equals the NEW status are left out of the export.
				if (!BizRuleLogicStatusEnum.NEW.getStatus().equals(logicRule.getString("isdelete"))) {
					StringBuilder sb = new StringBuilder();
					if (count != 0) {
						sb.append(System.lineSeparator());
					}
					String logicCommitexpr = logicRule.getString("logic_commitexpr");
					// A stored commit expression wins; otherwise the entry is rebuilt as a bean
					// and appended through its string form.
					sb.append(StringUtils.isBlank(logicCommitexpr) ? getRuleInfoBean(logicRule) : logicCommitexpr);
					// A comma is added only when a later entry will also be written, so the list
					// never ends with a comma even when trailing entries are skipped.
					if (hasKeptEntryAfter(entries, i)) {
						sb.append(",");
					}
					// Indents every inner line of a multi-line entry by one tab so the whole entry
					// lines up inside the brackets.
					String newStr = sb.toString().replace(System.lineSeparator(), System.lineSeparator() + "\t");
					content.append(newStr);
					count++;
				}
			}
			content.append("\n]\n\n");
		} else {
			content.append(row.getString("content")).append(System.lineSeparator()).append(System.lineSeparator());
		}
		return content;
	}

	/**
	 * Returns true as soon as any entry after index is not in NEW status; it returns false for the
	 * last index or when all later entries are skipped.
	 */
	private static boolean hasKeptEntryAfter(DynamicObjectCollection entries, int index) {
		for (int j = index + 1; j < entries.size(); j++) {
			if (!BizRuleLogicStatusEnum.NEW.getStatus().equals(entries.get(j).getString("isdelete"))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 取模板操作方式值，逗号分割
	 *
	 * @param temA 模板分配信息
	 * @return 操作方式，逗号分割
	 */
	private static String buildTemplateAction(DynamicObject temA, boolean isInv) {
		// Yields "Open", "Save" or "Open,Save" from the two flags. When neither flag is set, the
		// paper-template case (isInv) writes "Manual" and the electronic case writes "None".
		StringJoiner stringJoiner = new StringJoiner(",");
		if (temA.getBoolean("execwhenopen")) {
			stringJoiner.add("Open");
		}
		if (temA.getBoolean("execwhensave")) {
			stringJoiner.add("Save");
		}
		if (org.apache.commons.lang.StringUtils.isEmpty(stringJoiner.toString())) {
			if (isInv) {
				stringJoiner.add("Manual");
			} else {
				stringJoiner.add("None");
			}
		}
		return stringJoiner.toString();
	}

	/**
	 * Builds the export bean from a logic entry's stored fields. The log flag is mapped to its
	 * English description, the condition and scope strings are parsed into lists, and the logic
	 * type code is mapped to its type.
	 */
	public static BizRuleConfigImportAndExport getRuleInfoBean(DynamicObject logicRule) {
		BizRuleConfigImportAndExport bizRuleConfigImportAndExport = new BizRuleConfigImportAndExport();
		bizRuleConfigImportAndExport.setLogicCode(logicRule.getString("logic_number"));
		bizRuleConfigImportAndExport.setLogicName(logicRule.getString("logic_name"));
		bizRuleConfigImportAndExport.setLogicTag(OutputLogEnum.getEnumByType(logicRule.getString("logic_log")).getEngDesc());

		String conditionStrs = logicRule.getString("logic_condition");
		List<ConfigCondition> conditions = getConditionByLogicCon(conditionStrs);
		bizRuleConfigImportAndExport.setCondition(conditions);

		String scopeStrs = logicRule.getString("logic_scope");
		// The same scope string is parsed twice, once per column, so each scope entry yields one
		// include and one except with the same dimension.
		List<Object> includes = getScopeByLogicScope(scopeStrs, scopeInclude);
		List<Object> excepts = getScopeByLogicScope(scopeStrs, scopeExcept);
		bizRuleConfigImportAndExport.setInclude(includes.stream().map(ob -> (ConfigInclude) ob).collect(Collectors.toList()));
		bizRuleConfigImportAndExport.setExcept(excepts.stream().map(ob -> (ConfigExcept) ob).collect(Collectors.toList()));
		bizRuleConfigImportAndExport.setExps(logicRule.getString("logic_expression"));
		bizRuleConfigImportAndExport.setCopySource(logicRule.getString("copysource"));
		bizRuleConfigImportAndExport.setLogicType(BizRuleLogicTypeEnum.getTypeByCode(logicRule.getString("logic_type")));
		return bizRuleConfigImportAndExport;
	}

	private static List<Object> getScopeByLogicScope(String scopeStrs, String scopeType) {

		List<Object> scopeList = new ArrayList<>(10);
		if (StringUtils.isNotEmpty(scopeStrs)) {
			// Entries are separated by ';' and fields by '|'. Field 0 is the dimension, field 1
			// the include members and field 2 the except members.
			String[] scopeStr = scopeStrs.split(";");

			for (String str : scopeStr) {
				String[] strs = str.split("\\|");
				if (scopeInclude.equals(scopeType)) {
					ConfigInclude configInclude = new ConfigInclude();
					configInclude.setDim(strs[0]);
					String includeMember = getScopeMember(strs[1]);
					configInclude.setMember(includeMember);
					scopeList.add(configInclude);
				} else {
					ConfigExcept configExcept = new ConfigExcept();
					configExcept.setDim(strs[0]);
					String exceptMember = getScopeMember(strs[2]);
					configExcept.setMember(exceptMember);
					scopeList.add(configExcept);
				}

			}
		}
		return scopeList;
	}

	/**
	 * Rewrites each comma-separated member through getShowMember and rejoins the results with
	 * commas; a value without commas is rewritten as a single member.
	 */
	private static String getScopeMember(String str) {
		if (str.contains(",")) {
			String[] members = str.split(",");
			StringBuilder sb = new StringBuilder();
			int count = 0;
			for (String member : members) {
				sb.append(getShowMember(member));
				if (count < members.length - 1) {
					sb.append(",");
				}
				count++;
			}
			return sb.toString();
		} else {
			return getShowMember(str);
		}
	}

	/**
	 * Handles the form "member@n", where n is a scope integer: it becomes "member." followed by
	 * the function name BizRuleUtil gives for n. A value with no '@' is returned unchanged, and
	 * more than one '@' throws.
	 */
	private static String getShowMember(String str) {
		String[] strs = str.split("@");
		if (strs.length == 2) {
			StringBuilder sb = new StringBuilder();
			// Integer.parseInt throws NumberFormatException when the text after '@' is not an
			// integer.
			sb.append(strs[0]).append(".").append(BizRuleUtil.getFunctionNameByScope(Integer.parseInt(strs[1])));
			return sb.toString();
		} else if (strs.length == 1) {
			return str;
		}
		throw new KDBizException(ResManager.loadKDString("导出配置类规则范围格式错误。", "BizRuleExportHelper_3", "fi-bcm-formplugin"));
	}

	private static List<ConfigCondition> getConditionByLogicCon(String conditionStrs) {
		List<ConfigCondition> configConditionList = new ArrayList<>(10);
		if (StringUtils.isNotEmpty(conditionStrs)) {
			// Each ';'-separated condition is split on '|'. A one-character first field is taken
			// as a link symbol, so every later field shifts right by one; otherwise the connector
			// is empty and field 0 is the dimension.
			String[] conditionStr = conditionStrs.split(";");
			for (String str : conditionStr) {
				String[] strs = str.split("\\|");
				ConfigCondition condition = new ConfigCondition();
				int firstCount = 0;
				if (strs[0].length() == 1) {
					condition.setConn(LinkSymbolEnum.getEnumByValue(strs[0]).getEngDes());
					firstCount++;
				} else {
					condition.setConn("");
					condition.setDim(SysDimensionEnum.getDimNumberByMemberTreefrom(strs[0]));
				}
				configConditionList.add(dealCondition(firstCount, condition, strs));
			}
		}
		return configConditionList;
	}

	private static ConfigCondition dealCondition(int firstCount, ConfigCondition condition, String[] strs) {
		// Reads the fields in order: dimension, type, method, value or values, and prior.
		// firstCount is 0 or 1 on entry, depending on whether a connector was read.
		condition.setDim(SysDimensionEnum.getDimNumberByMemberTreefrom(strs[firstCount++]));
		condition.setType(strs[firstCount++]);
		int methodInt = firstCount++;
		CheckMethodEnum methodEnum = CheckMethodEnum.getEnumByValue(strs[methodInt]);
		condition.setMethod(methodEnum.getExpress());
		// For method codes 3 and 4 the next field goes to values, and value becomes "false" for 4
		// and "" for 3. For example "D|T|4|a,b|P" gives values "a,b", value "false" and prior "P".
		if ("3".equals(strs[methodInt]) || "4".equals(strs[methodInt])) {
			condition.setValues(strs[firstCount++]);
			if ("4".equals(strs[methodInt])) {
				condition.setValue(String.valueOf(false));
			} else {
				condition.setValue("");
			}
		} else {
			String value = strs[firstCount++];
			condition.setValue(value);
			// For other methods the field goes to value, and values is "false" only when the
			// method's default condition is Boolean.FALSE.
			if (methodEnum.getDefaultCondition() != null && methodEnum.getDefaultCondition() == Boolean.FALSE) {
				condition.setValues(String.valueOf(false));
			} else {
				condition.setValues("");
			}
		}
		condition.setPrior(strs[firstCount++]);
		return condition;
	}

	/**
	 * 获取规则ID-流程编码的对应关系
	 *
	 * @param modelId 模型id
	 * @param ruleIdSet 规则id集合
	 * @param idOrderMap id-order编码的关系
	 */
	private static Map<Long, String> getRuleIdProcessNumberMap(long modelId, Set<Long> ruleIdSet, Map<Long, String> idOrderMap) {
		// Rows come sorted by bizrule, so all allocations of one rule are handled together, in the
		// order the query returns them.
		QFilter qFilter = new QFilter("model", "=", modelId);
		qFilter.and("bizrule", "in", ruleIdSet.toArray());
		DynamicObjectCollection proCol = QueryServiceHelper.query("bcm_bizrulealloprocess", "member,bizrule,execsort", qFilter.toArray(), "bizrule");
		Map<Long, String> processMap = getAllProcess(modelId);
		Map<Long, String> idProNumMap = new HashMap<>(8);
		for (DynamicObject pro : proCol) {
			long ruleId = pro.getLong("bizrule");
			String proNumber = processMap.get(pro.getLong("member"));
			String order = pro.getString("execsort");
			// A member that is not a process of this model is written as "None".
			if (proNumber == null) {
				proNumber = "None";
			}
			// The first allocation sets the number and order. Later ones are appended with commas
			// unless the first was "None", in which case they are dropped. For example, rows P1/1
			// then P2/3 give "P1,P2" and "1,3".
			if (idProNumMap.get(ruleId) == null) {
				idProNumMap.put(ruleId, proNumber);
				idOrderMap.put(ruleId, order);
			} else {
				if (!"None".equals(idProNumMap.get(ruleId))) {
					idProNumMap.put(ruleId, idProNumMap.get(ruleId) + "," + proNumber);
					idOrderMap.put(ruleId, idOrderMap.get(ruleId) + "," + order);
				}
			}
		}
		return idProNumMap;
	}

	/**
	 * 获取此次需要导出的规则ID集合
	 */
	private static Set<Long> collectBizRuleId(DataSet tempSet) {
		// Duplicate ids collapse here, so a rule listed once per process is counted once.
		Set<Long> idSet = new HashSet<>(8);
		try {
			Iterator<Row> it = tempSet.iterator();
			while (it.hasNext()) {
				Row next = it.next();
				idSet.add(next.getLong("id"));
			}
		} finally {
			// Closes the set it was given even if iteration fails, so callers must pass a copy
			// they no longer need.
			tempSet.close();
		}
		return idSet;
	}

	/**
	 * 取当前模型下全部流程
	 */
	private static Map<Long, String> getAllProcess(long modelId) {
		// Maps process member id to process number for the model, and is used to turn allocation
		// members into numbers.
		QFilter qFilterProcess = new QFilter("model", "=", modelId);
		DynamicObjectCollection processDynamicList = QueryServiceHelper.query("bcm_processmembertree",
				"id,number", qFilterProcess.toArray());
		Map<Long, String> processMap = new HashMap<>(processDynamicList.size());
		for (DynamicObject process : processDynamicList) {
			processMap.put(process.getLong("id"), process.getString("number"));
		}
		return processMap;
	}

	/**
	 * 取全部可用业务规则
	 */
	private static DataSet getAllBizRuleFromDB(long modelId) {
		// The query runs on the allocation table, so a rule allocated to several processes gives
		// one row per allocation, ordered by execsort.
		String selectField = "bizrule.id as id,bizrule.number as number,bizrule.name as name,bizrule.executeseq as executeseq,bizrule.description as description," +
				"bizrule.iscommon as iscommon,bizrule.content as content,bizrule.catalog as catalog," +
				"bizrule.defaultimport as defaultimport,bizrule.status as status,bizrule.type as type,bizrule.executetype as executetype,execsort";
		QFBuilder ruleBuilder = new QFBuilder();
		ruleBuilder.add("bizrule.model", "=", modelId);
		ruleBuilder.and("bizrule.deletestatus", "=", false);
		return QueryServiceHelper.queryDataSet("BizRuleExportHelper", "bcm_bizrulealloprocess", selectField, ruleBuilder.toArray(), "execsort");
	}

	/**
	 * 获取部分业务规则
	 * <p>
	 * 此种情况下，不需要先将通用规则排在前面
	 *
	 * @param ids 规则id列表
	 * @return 规则DataSet
	 */
	private static DataSet getPartBizRuleFromDB(List<Object> ids) {
		String selectField = "bizrule.id as id,bizrule.number as number,bizrule.name as name,bizrule.executeseq as executeseq,bizrule.description as description," +
				"bizrule.iscommon as iscommon,bizrule.content as content,bizrule.catalog as catalog," +
				"bizrule.defaultimport as defaultimport,bizrule.status as status,bizrule.type as type,bizrule.executetype as executetype,execsort";
		// Unlike the full export, this query adds no model or deletestatus filter and does not put
		// common rules first.
		QFBuilder ruleBuilder = new QFBuilder("id", "in", ids);
		return QueryServiceHelper.queryDataSet("BizRuleExportHelper", "bcm_bizrulealloprocess", selectField, ruleBuilder.toArray(), "execsort");
	}

	/**
	 * 取需要导出的规则，ids为空时取全部可用规则
	 */
	private static DataSet getBizRules(long modelId, List<Object> ids) {
		// A null or empty ids list means a full export of the model.
		if (CollectionUtils.isEmpty(ids)) {
			// 将所有规则按照先通用规则后流程规则排序
			DataSet ruleDataSet = getAllBizRuleFromDB(modelId);
			// 通用判断True
			DataSet commonRule = ruleDataSet.copy().where("iscommon = true");
			// Non-common rules are collapsed to one row per rule, keeping the smallest execsort,
			// and then ordered by rule number. The union puts all common rows before them.
			DataSet otherRule = ruleDataSet.where("iscommon = false").groupBy(new String[]{"id", "number", "name", "executeseq", "description",
					"iscommon", "content", "catalog", "defaultimport", "status", "type", "executetype"}).min("execsort").finish().orderBy(new String[]{"number"});
			return commonRule.union(otherRule);
		}
		return getPartBizRuleFromDB(ids);
	}

	/**
	 * 构建规则文件的文件头内容：时间和用户信息
	 *
	 * @param userId 用户id
	 * @return 文件头内容
	 */
	private static StringBuilder buildFileHeadContent(long userId) {
		// The header is the title line, then "// Exported at <yyyy-MM-dd HH:mm:ss> , by <user
		// name>", then a blank line.
		String userName = UserServiceHelper.getUsernameByUserid(userId);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String currentTime = dateFormat.format(new Date());
		String exportTimeAndUser = "// Exported at " + currentTime + " , by " + userName;
		// 规则文件头
		StringBuilder head = new StringBuilder();
		head.append(comTitle).append(System.lineSeparator());
		head.append(exportTimeAndUser).append(System.lineSeparator()).append(System.lineSeparator());
		return head;
	}
}
