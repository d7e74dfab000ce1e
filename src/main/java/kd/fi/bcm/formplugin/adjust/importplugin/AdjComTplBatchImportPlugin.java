/*
 * Validates imported rows that describe adjustment templates of the PRTADJUST type and turns them
 * into bcm_papertemplate objects through the overridden AbsCommonImport hooks. validateBillData
 * checks one row at a time and returns the first problem as a message. getDbOld finds an existing
 * template by model and number. buildInsertDynamicObject or buildUpdateDynamicObject then fills
 * each template through initTmplData, saves its scenario rows to bcm_tmplscenario and returns the
 * templates. The build methods assume the row has passed validation, because they dereference
 * catalog, business type and currency lookups without null checks. Business types and catalogs are
 * cached in ThreadCache, so repeated rows on one thread reuse them.
 */
package kd.fi.bcm.formplugin.adjust.importplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.formula.AdjustFormulaParseHelper;
import kd.fi.bcm.business.adjust.util.DimensionFloatScopeUtil;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.papertemplate.PaperTemplateHelper;
import kd.fi.bcm.business.papertemplate.PaperTemplateService;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.scheme.model.AbstractDimensionMember;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.adjust.AdjustFunctionTypeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateStatusEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.fel.common.NumberUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.adjust.catalog.AdjustCatalogUtil;
import kd.fi.bcm.formplugin.adjust.model.AdjustSpreadActionHandlerProxy;
import kd.fi.bcm.formplugin.adjust.model.AreaPositionManger;
import kd.fi.bcm.formplugin.adjust.servicehelper.AdjustModelBuildServiceHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.importhelper.AbsCommonImport;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.EffectiveYearPeriodUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Template import plugin: the fields below define the key fields, and the private helpers share
 * dimension and member lookups between validation and building.
 */
public class AdjComTplBatchImportPlugin extends AbsCommonImport {

	/**
	 * Used only to log formula parse failures while the spreadsheet is built.
	 */
	private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(AdjComTplBatchImportPlugin.class);
	// 体系
	final public static String DEFAULT_SELECTED_FIELD_MODEL = "model";
	// 模板编码
	final public static String DEFAULT_SELECTED_FIELD_NUMBER = "number";

	/**
	 * Dimensions the user may not place in the common or spread entries. initTmplData writes
	 * Scenario, Year and Period itself as the first three common rows, and always adds Entity as
	 * the first spread row.
	 */
	private static final Set<String> IGNORE_DIM = Sets.newHashSet("Entity","Scenario", "Year","Period");
	/**
	 * System-variable members that the MyCompany dimension may not take in a data row.
	 */
	private static final Set<String> MY_COMPANY_IGNORE_MEMBER = Sets.newHashSet(SystemVarsEnum.PR_NONE.getNumber(),SystemVarsEnum.CURRENT.getNumber(),SystemVarsEnum.MC_INV_UNIT.getNumber(),SystemVarsEnum.MC_SUB_UNIT.getNumber());

	/**
	 * Offers model and template number as the key fields the user can choose from.
	 */
	@Override
	public List<ComboItem> getOverrideFieldsConfig() {
		return Lists.<ComboItem> newArrayList(
				new ComboItem(ResManager.getLocaleString("体系", "AdjComTplBatchImportPlugin_2", "fi-bcm-formplugin"), DEFAULT_SELECTED_FIELD_MODEL),
				new ComboItem(ResManager.getLocaleString("模板编码", "AdjComTplBatchImportPlugin_1", "fi-bcm-formplugin"), DEFAULT_SELECTED_FIELD_NUMBER));
	}

	/**
	 * A template is identified by model plus number, which matches the filter used in getDbOld.
	 */
	@Override
	public String getDefaultKeyFields() {
		return DEFAULT_SELECTED_FIELD_MODEL + "," + DEFAULT_SELECTED_FIELD_NUMBER;
	}

	/**
	 * Returns the "keyfields" control as the only UI element to lock.
	 */
	public List<String> getDefaultLockUIs() {
		return Lists.<String> newArrayList("keyfields");
	}

	/**
	 * Runs the checks in a fixed order and returns the first failure. An empty result means the
	 * row can be built. Later checks rely on earlier ones, for example modelId from the model
	 * lookup and the catalog check that gates nearly everything.
	 */
	@Override
	protected Optional<String> validateBillData(ImportBillData bill) {
		String modelShowNumber = ImportHelper.getImportBillProp(bill, DEFAULT_SELECTED_FIELD_MODEL + ".shownumber").toString();
		String modelNumber = null;
		// An unknown show number may either throw or give an empty number, and both cases produce
		// the same "model not found" message.
		try {
			modelNumber = MemberReader.findModelNumberByShowNum(modelShowNumber);
		} catch (Exception e) {
			return Optional.of(String.format(ResManager.loadKDString("系统中不存在导入编码为“%s”的体系。", "AdjComTplBatchImportPlugin_3", "fi-bcm-formplugin"), modelShowNumber));
		}
		if (StringUtils.isEmpty(modelNumber)) {
			return Optional.of(String.format(ResManager.loadKDString("系统中不存在导入编码为“%s”的体系。", "AdjComTplBatchImportPlugin_3", "fi-bcm-formplugin"), modelShowNumber));
		}
		Long modelId = MemberReader.findModelIdByNum(modelNumber);
		String number = ImportHelper.getImportBillProp(bill, DEFAULT_SELECTED_FIELD_NUMBER).toString();
		// Applies the number format rule described in the message before checking length, so a bad
		// character is reported even on a long number.
		if (!BCMNumberRule.checkNumber(number)) {
			String msg = ResManager.loadKDString(
					"模板编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。",
					"AdjustPaperTemplatePlugin_6",
					"fi-bcm-formplugin"
			);
			return Optional.of(msg);
		}
		// Length is counted in Java chars and a null value passes. For example, a 51-character
		// number is rejected.
		if(!checkMaxLength(number, 50)){
			return Optional.of(ResManager.loadKDString("“模板编码”输入长度不允许超出50字符最大限制。", "AdjComTplBatchImportPlugin_16", "fi-bcm-formplugin"));
		}

		// Only the zh_CN name is checked against the 255 limit; other locales are not checked.
		if(!checkMaxLength(ImportHelper.getImportBillProp(bill, "name.zh_CN").toString(), 255)){
			return Optional.of(ResManager.loadKDString("“模板名称”输入长度不允许超出255字符最大限制。", "AdjComTplBatchImportPlugin_17", "fi-bcm-formplugin"));
		}
		if(!checkMaxLength(ImportHelper.getImportBillProp(bill, "desc").toString(), 2000)){
			return Optional.of(ResManager.loadKDString("“说明”输入长度应小于等于2000字符。", "AdjComTplBatchImportPlugin_21", "fi-bcm-formplugin"));
		}
		String bussnesstype = ImportHelper.getImportBillProp(bill, "bussnesstype").toString();
		// The business type must exist in BusinessTypeEnum and also be enabled for this model
		// (checkBisType).
		BusinessTypeEnum bisTypeEnum = BusinessTypeEnum.searchByName(bussnesstype);
		if(bisTypeEnum == null){
			return Optional.of(String.format(ResManager.loadKDString("系统中找不到业务类型编码为%s的数据。", "AdjComTplBatchImportPlugin_26", "fi-bcm-formplugin"),bussnesstype));
		}
		if(!checkBisType(modelId,bussnesstype)){
			return Optional.of(String.format(ResManager.loadKDString("当前体系不支持名称为“%s”的业务类型。", "AdjComTplBatchImportPlugin_18", "fi-bcm-formplugin"), bisTypeEnum.getText()));
		}
		
		// The duplicate-number check applies only in NEW mode. In other modes an existing template
		// is found by getDbOld and updated.
		ImportOperateType importType = ImportHelper.getImportType(ctx);
		if (ImportOperateType.NEW == importType && QueryServiceHelper.exists("bcm_papertemplate", new QFilter[] {
				new QFilter("model", "=", modelId), new QFilter("number", "=", number),
				new QFilter("templatetype", "=", TemplateCatalogEnum.PRTADJUST.getTemplatetype()) })) {
			return Optional.of(String.format(ResManager.loadKDString("体系“%1$s”中已存在编码为“%2$s”的通用分录模板。", "AdjComTplBatchImportPlugin_8", "fi-bcm-formplugin"), modelShowNumber,number));
		}
		// 模板执行顺序
		String executeorder = ImportHelper.getImportBillProp(bill,"executeorder").toString();
		// Blank is allowed. Otherwise the value must parse, be greater than 1, be at most 99999
		// and have at most two decimals. For example, "1.5" passes, while "1", "0.8" and "2.345"
		// fail.
		if(!StringUtils.isBlank(executeorder) && (
				!NumberUtils.isCreatable(executeorder) ||
				new BigDecimal(99999).compareTo(new BigDecimal(executeorder)) < 0 || 
				new BigDecimal("1").compareTo(new BigDecimal(executeorder)) >= 0 || 
				new BigDecimal(executeorder).scale() > 2)){
			return Optional.of(ResManager.loadKDString("模板执行顺序的可录入范围为[1-99998]，录入数值应小于等于2位小数。", "AdjComTplBatchImportPlugin_9", "fi-bcm-formplugin"));
		}
		String catalogNum = ImportHelper.getImportBillProp(bill,"templatecatalog.number").toString();
		DynamicObject catalogDyn = getCatalogDyn(modelId,catalogNum);
		// The catalog must exist in the model and its longnumber must map to PRTADJUST. Otherwise
		// control jumps to the final "catalog not found" message at the end of the method.
		if(catalogDyn != null && TemplateCatalogEnum.PRTADJUST == PaperTemplateService.getCatalogEnumByLongnumber(catalogDyn.getString("longnumber"))){
			String adjustCatalogNum = ImportHelper.getImportBillProp(bill,"adjustcatalog.number").toString();
			// The adjust catalog is optional and is looked up only when a number is given.
			if(StringUtils.isNotEmpty(adjustCatalogNum)) {
				DynamicObject adjcatalogDyn = AdjustCatalogUtil.getAdjustCatalogDyn(modelId,adjustCatalogNum);
				if(adjcatalogDyn==null) {
					return Optional.of(String.format(ResManager.loadKDString("分录分类编码无权或不存在。", "CheckTmplBatchImportPlugin_63", "fi-bcm-formplugin"), catalogNum));
				}
			}
			// Administrators skip the permission check. For other users, any NOPERM or READONLY
			// entry for the catalog id rejects the row, so read-write access is required.
			if (!PermissionServiceImpl.getInstance(modelId).isAdmin()) {
				ArrayListMultimap<String, Long> catalogPerm = PermClassEntityHelper.getPermissionMapBatch(
						"bcm_papertemplatecatalog", String.valueOf(modelId),
						String.valueOf(RequestContext.get().getCurrUserId()), Lists.newArrayList(catalogDyn.getLong("id")));
				if (!CollectionUtils.isEmpty(catalogPerm.get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue()))
						|| !CollectionUtils
								.isEmpty(catalogPerm.get(PermClassEntityHelper.PermClassEnum.READONLY.getValue()))) {
					return Optional.of(String
							.format(ResManager.loadKDString("编码为“%s”的模板分类没有读写权限。", "AdjComTplBatchImportPlugin_32", "fi-bcm-formplugin"), catalogNum));
				}
			}
			String bisType = ImportHelper.getImportBillProp(bill, "bussnesstype").toString();

			BusinessTypeEnum bisTypeEunm = BusinessTypeEnum.searchByName(bisType);
			if(bisTypeEunm == null){
				return Optional.of(String.format(ResManager.loadKDString("没有找到编码为“%s”的业务类型。", "AdjComTplBatchImportPlugin_35", "fi-bcm-formplugin"),bisType));
			}
			String processNumber = bisTypeEunm.getProcessNumber();
			// 多币种库
			Object multiplecurrency = ImportHelper.getImportBillProp(bill, "multiplecurrency");
			// 输入币
			String cvtbeforecurrency = ImportHelper.getImportBillProp(bill, "cvtbeforecurrency").toString();
			// For multi-currency rows, the process of the business type must support multiple
			// currencies, and the input currency must be filled in. It must also not be one of the
			// generic EC/DC/PC/OC codes and must exist as a currency member.
			if("1".equals(multiplecurrency)){
				if(!OrgRelaProcessMembPool.isRelaProcess(processNumber)){
					return Optional.of(String.format(ResManager.loadKDString("业务类型“%s”不支持多币种。", "AdjComTplBatchImportPlugin_30", "fi-bcm-formplugin"),bisTypeEunm.getText()));
				}
				if(StringUtils.isBlank(cvtbeforecurrency)) {
					return Optional.of(ResManager.loadKDString("多币种的分录，“输入币”不能空。", "AdjComTplBatchImportPlugin_19", "fi-bcm-formplugin"));
				}
				if("EC".equalsIgnoreCase(cvtbeforecurrency) || "DC".equalsIgnoreCase(cvtbeforecurrency)
						|| "PC".equalsIgnoreCase(cvtbeforecurrency) || "OC".equalsIgnoreCase(cvtbeforecurrency)) {
					return Optional.of(ResManager.loadKDString("“输入币”请填写具体的币种。", "AdjComTplBatchImportPlugin_20", "fi-bcm-formplugin"));
				}
				IDNumberTreeNode currency = MemberReader.findCurrencyMemberByNum(modelNumber, cvtbeforecurrency);
				if(IDNumberTreeNode.NotFoundTreeNode == currency) {
					return Optional.of(String.format(ResManager.loadKDString("系统中不存在编码为“%s”的币种。", "AdjComTplBatchImportPlugin_10", "fi-bcm-formplugin"), cvtbeforecurrency));
				}
			}
			// Each scenario row must name an existing Scenario member. The rows are collected as
			// maps with id, number, scope, leaf flag and except flag, so checkEffectiveScenario
			// can confirm that the combination resolves to at least one scenario.
			JSONArray sceneArray = bill.getData().getJSONArray("tmplscenario");
			List<Map<String,Object>> sceneList = new ArrayList<>(16);
			if(sceneArray != null && !sceneArray.isEmpty()){
				for(int i = 0;i< sceneArray.size();i++){
					JSONObject scene = sceneArray.getJSONObject(i);
					String sceneNum = scene.getJSONObject("scenario").getString("number");
					IDNumberTreeNode sceneNode = MemberReader.findMemberByNumber(modelNumber,PresetConstant.SCENE_DIM,sceneNum);
					if(IDNumberTreeNode.NotFoundTreeNode == sceneNode){
						return Optional.of(String.format(ResManager.loadKDString("系统中不存在编码为“%s”的情景。", "AdjComTplBatchImportPlugin_5", "fi-bcm-formplugin"),sceneNum));
					}
					Map<String,Object> item = new HashMap<>(16);
					item.put("id",sceneNode.getId());
					item.put("number",sceneNode.getNumber());
					item.put("scope",scene.getString("scope"));
					item.put("isleaf",sceneNode.isLeaf());
					item.put("isexcept",scene.getString("isexcept"));
					sceneList.add(item);
				}
				if(!PaperTemplateHelper.checkEffectiveScenario(modelId,sceneList)){
					return Optional.of(ResManager.loadKDString("适用情景解析后为空，请检查配置。", "AdjComTplBatchImportPlugin_28", "fi-bcm-formplugin"));
				}
			}
			// dimMembers collects every referenced member number per dimension for the permission
			// check further down. requestDimMap starts with every model dimension except
			// IGNORE_DIM; a dimension is removed once it appears in the common or spread entries.
			// allDimCountMap counts appearances to detect duplicates.
			Multimap<String,String> dimMembers = HashMultimap.create();
			Map<String,String> requestDimMap = getRequestDim(modelId);
			Map<String,Integer> allDimCountMap = new HashMap<>(16);
			JSONArray commembentry = bill.getData().getJSONArray("commembentry");
			boolean isExistProcess = false;
			if(commembentry != null && !commembentry.isEmpty()){
				for(int i = 0;i< commembentry.size();i++){
					JSONObject item = commembentry.getJSONObject(i);
					String dimNum = item.getJSONObject("comdimension").getString("number");
					// Ignored dimensions are neither counted nor removed, because requestDimMap
					// never contained them.
					if (IGNORE_DIM.contains(dimNum)) {
						continue;
					}
					if("Account".equalsIgnoreCase(dimNum)) {
						return Optional.of(ResManager.loadKDString("“科目”不允许填写在通用维。", "AdjComTplBatchImportPlugin_22", "fi-bcm-formplugin"));
					}
					if("Process".equalsIgnoreCase(dimNum)) {
						isExistProcess = true;
					}
					String memberNum = item.getString("commembnumber");
					// A blank member number is allowed; the dimension is still counted as present.
					if(!StringUtils.isBlank(memberNum)) {
						Optional<String> msg = checkExistMember(modelNumber, dimNum, memberNum);
						if(msg.isPresent()) {
							return msg;
						}
						dimMembers.put(dimNum, memberNum);
					}
					allDimCountMap.put(dimNum, allDimCountMap.getOrDefault(dimNum, 0) + 1);
					requestDimMap.remove(dimNum);
				}
			}
			if(!isExistProcess){
				return Optional.of(ResManager.loadKDString("通用维必须要有“过程”维度。", "AdjComTplBatchImportPlugin_23", "fi-bcm-formplugin"));
			}
			// Entity is counted but left out of spreadDimList, because its column is built
			// separately. Other IGNORE_DIM dimensions stay in the list and are skipped later in
			// the data loop.
			List<Dimension> spreadDimList = new ArrayList<>(16);
			//表格内维度列表
			JSONArray spreadmembentry = bill.getData().getJSONArray("spreadmembentry");
			if(spreadmembentry != null && spreadmembentry.size() > 0){
				for(int i = 0;i< spreadmembentry.size();i++){
					String dimNum = spreadmembentry.getJSONObject(i).getJSONObject("spreaddimension").getString("number");
					Dimension dim = getDimension(modelId,dimNum);
					if(dim == null){
						return Optional.of(String.format(ResManager.loadKDString("系统中不存在编码为“%s”的维度。", "AdjComTplBatchImportPlugin_6", "fi-bcm-formplugin"),dimNum));
					}
					allDimCountMap.put(dimNum,allDimCountMap.getOrDefault(dimNum,0)+1);
					if (!"Entity".equalsIgnoreCase(dimNum)) {
						spreadDimList.add(dim);
					}
					requestDimMap.remove(dimNum);
				}
			}
			// Whatever is left in requestDimMap was named in neither entry, and its map values are
			// listed in the message.
			if(!CollectionUtils.isEmpty(requestDimMap)) {
				return Optional.of(String.format(ResManager.loadKDString("通用维或者表格内维度都没有包含%s维度，请检查数据。", "AdjComTplBatchImportPlugin_27", "fi-bcm-formplugin"), requestDimMap.values()));
			}
			// A dimension counted more than once is rejected. For example, Currency in both the
			// common and spread entries gives a count of 2.
			Set<String> duplicateDim = allDimCountMap.entrySet().stream().filter(kv -> kv.getValue() > 1).map(Map.Entry::getKey).collect(Collectors.toSet());
			if (!CollectionUtils.isEmpty(duplicateDim)) {
				return Optional.of(String.format(ResManager.loadKDString("同一维度“%s”不能同时存在于通用维与行列维。", "AdjComTplBatchImportPlugin_29", "fi-bcm-formplugin"), duplicateDim));
			}

			// Counts balance lines per group number so that each group holds at most one BN
			// formula.
			Map<String, AtomicInteger> indexMap = new HashMap<>(16);
			JSONArray dataArray = bill.getData().getJSONArray("data");
			if(dataArray != null && !dataArray.isEmpty()){
				for(int i = 0;i< dataArray.size();i++){
					JSONObject item = dataArray.getJSONObject(i);
					String groupNum = item.getString("groupnum");
					// The group number, when not blank, must be zero to six digits. For example,
					// "12" passes and "1234567" or "A1" fail.
					if ((!StringUtils.isBlank(groupNum)) && (!groupNum.matches("^[0-9]{0,6}$"))) {
						return Optional.of(String.format(ResManager.loadKDString("分组号“%s”不符合要求，分组号应是小于等于6位的数值，请按照正确格式维护。",
								"AdjComTplBatchImportPlugin_36", "fi-bcm-formplugin"), groupNum));
					}
					for(Dimension dim : spreadDimList){
						// The row's JSON key is the dimension's fieldmapped value, or its number
						// if fieldmapped is blank, lowercased. For example, Currency with no
						// mapping is read from "currency".
						String fieldKey = StringUtils.isBlank(dim.getFieldmapped()) ? dim.getNumber() : dim.getFieldmapped();
						fieldKey = fieldKey.toLowerCase(Locale.ENGLISH);
						JSONObject dimObj = item.getJSONObject(fieldKey);
						if(dimObj == null ){
							continue;
						}
						if(IGNORE_DIM.contains(dim.getNumber())){
							continue;
						}
						String memberNum = dimObj.getString("number");
						if(PresetConstant.MYCOMPANY_DIM.equalsIgnoreCase(dim.getNumber()) && MY_COMPANY_IGNORE_MEMBER.contains(memberNum)){
							return Optional.of(String.format(ResManager.loadKDString("我方组织成员“%s”不符合分录的要求。", "AdjComTplBatchImportPlugin_31", "fi-bcm-formplugin"),memberNum));
						}
						// A member containing "@" is a float-scope expression and is not looked up
						// as a member, unless its dimension does not support float scopes for
						// FUNC_COMMON. Scope expressions are also not added to the permission set.
						if (memberNum != null && (!memberNum.contains("@") || DimensionFloatScopeUtil.getNoSupportDimensionSet(AdjustFunctionTypeEnum.FUNC_COMMON).contains(dim.getNumber()))) {
							Optional<String> msg = checkExistMember(modelNumber,dim.getNumber(), memberNum);
							if(msg.isPresent()){
								return msg;
							}
							if(!StringUtils.isBlank(memberNum)){
								dimMembers.put(dim.getNumber(),memberNum);
							}
						}
					}
					// Exactly one of the two amount fields may be filled (XOR). For example, debit
					// "100" with a blank credit gives val "100", while both filled or both blank
					// rejects the row. Multi-currency rows use the before-conversion fields
					// instead.
					String val = "";
					if ("1".equals(multiplecurrency)) {
						String cvtCredit = item.getString("cvtbeforecredit");
						String cvtDebit = item.getString("cvtbeforedebit");
						boolean isCvtCreditBlank = StringUtils.isBlank(cvtCredit);
						boolean isCvtDebitBlank = StringUtils.isBlank(cvtDebit);
						if ((isCvtCreditBlank ^ isCvtDebitBlank)) {
							val = isCvtCreditBlank ? cvtDebit : cvtCredit;
						} else {
							return Optional.of(ResManager.loadKDString("多币种分录，“折算前借方”和“折算前贷方”必须有且只能有一个有值。",
									"AdjComTplBatchImportPlugin_24", "fi-bcm-formplugin"));
						}
					} else {
						String credit = item.getString("credit");
						String debit = item.getString("debit");
						boolean isCreditBlank = StringUtils.isBlank(credit);
						boolean isDebitBlank = StringUtils.isBlank(debit);
						if (isCreditBlank ^ isDebitBlank) {
							val = isCreditBlank ? debit : credit;
						} else {
							return Optional.of(ResManager.loadKDString("非多币种分录，“借方”和“贷方”必须有且只能有一个有值。",
									"AdjComTplBatchImportPlugin_25", "fi-bcm-formplugin"));
						}
					}
					try {
						// The amount is parsed as a formula and its tree is walked. Any BN
						// function call marks the row as a balance line, and rows without one skip
						// the group count.
						Expression expression = ExcelFormulaPaserHelper.parse(val);
						AtomicBoolean isBlanceLine = new AtomicBoolean(false);
						AdjustFormulaParseHelper.walkExpress(expression,exprNode->{
							if(exprNode instanceof FunctionExpr){
								String funcName = ((FunctionExpr)exprNode).getFuncionName();
								if("BN".equalsIgnoreCase(funcName)){
									isBlanceLine.set(true);
								}
							}
							return exprNode;
						});
						if (!isBlanceLine.get()){
							continue;
						}
						// A null group number is pooled under the localized "空" key, while an
						// empty string is its own key "".
						String str = groupNum;
						if (groupNum == null) {
							str = ResManager.loadKDString("空","RptAdjustTemplateEditPlugin_55", "fi-bcm-formplugin");
						}
						AtomicInteger index = indexMap.computeIfAbsent(str, adjust -> new AtomicInteger());
						// getAndIncrement returns the count before this row. The second BN row in
						// the same group therefore sees 1 and is rejected.
						if(index.getAndIncrement() > 0){
							return Optional.of(String.format(ResManager.loadKDString("分组%s只能出现一个平衡数。", "RptAdjustTemplateEditPlugin_56", "fi-bcm-formplugin"), str));
						}
					} catch (Throwable t) {
						return Optional.of(AdjustmentServiceHelper.toString_Adj(t));
					}

				}
			}
			// Checks each dimension's collected member numbers in one call. Any member the user
			// cannot write, or can only read, rejects the row with the dimension name and the
			// offending members.
			if(!dimMembers.isEmpty()){
				PermissionService permService = PermissionServiceImpl.getInstance(modelId);
				for(String dimNum : dimMembers.keySet()){
					Dimension dim = getDimension(modelId,dimNum);
					if(dim != null){
						Set<String> errorMembers = permService.matchNoOrReadPermMembersByNum(dim.getId(), dim.getMemberEntityNumber(), dimMembers.get(dimNum));
						if(!CollectionUtils.isEmpty(errorMembers)){
							return Optional.of(String.format(ResManager.loadKDString("无权使用“%1$s”维度的%2$s成员，请检查数据。", "AdjComTplBatchImportPlugin_37", "fi-bcm-formplugin"),dim.getName(),errorMembers));
						}
					}
				}
			}
			// Effective rows need an apply type and a year scope. Scope "1" (all years) requires
			// no year; any other scope requires one. Rows are grouped by (apply type, year, scope)
			// with their period numbers, so repeated periods under one key collapse in the
			// HashMultimap. The groups are then handed to EffectiveYearPeriodUtil through
			// buildDoc.
			JSONArray effective = bill.getData().getJSONArray("effective");
			if(effective != null && !effective.isEmpty()) {
				Multimap<Tuple<String, String, String>, String> allData = HashMultimap.create();
				for (int i = 0; i < effective.size(); i++) {
					JSONObject item = effective.getJSONObject(i);
					if (StringUtils.isBlank(item.getString("applytype"))) {
						return Optional.of(ResManager.loadKDString("适用类型不能为空。", "AdjComTplBatchImportPlugin_11", "fi-bcm-formplugin"));
					}
					String yearscope = item.getString("yearscope");
					if (StringUtils.isBlank(yearscope)) {
						return Optional.of(ResManager.loadKDString("财年范围不能为空。", "AdjComTplBatchImportPlugin_12", "fi-bcm-formplugin"));
					}
					JSONObject yearObj = item.getJSONObject("effectiveyear");
					if (yearObj == null && !"1".equals(yearscope)) {
						return Optional.of(ResManager.loadKDString("财年为空时，财年范围必须是“所有财年”。", "AdjComTplBatchImportPlugin_33", "fi-bcm-formplugin"));
					}
					if (yearObj != null && "1".equals(yearscope)) {
						return Optional.of(ResManager.loadKDString("财年不为空时，财年范围不能是“所有财年”。", "AdjComTplBatchImportPlugin_34", "fi-bcm-formplugin"));
					}

					String yearNum = (yearObj == null) ? "" : yearObj.getString("number");
					if (!StringUtils.isBlank(yearNum) && "1".equals(yearscope)) {
						return Optional.of(ResManager.loadKDString("财年范围是所有财年时，有效财年必须为空。", "AdjComTplBatchImportPlugin_13", "fi-bcm-formplugin"));
					}
					Tuple<String, String, String> rowKey = Tuple.create(item.getString("applytype"), yearNum, yearscope);
					JSONObject periodObj = item.getJSONObject("effectiveperiod");
					String periodNum = (periodObj == null) ? "" : periodObj.getString("number");
					allData.put(rowKey, periodNum);
				}
				EffectiveYearPeriodUtil.getEffectiveInfo(buildDoc(modelId, modelNumber, allData));
			}
			return Optional.empty();
		}
		// Reached when the catalog is missing or does not map to PRTADJUST.
		return Optional.of(String.format(ResManager.loadKDString("系统中不存在编码为“%s”的模板分类。", "AdjComTplBatchImportPlugin_4", "fi-bcm-formplugin"), catalogNum));
	}
	/**
	 * Returns a fresh copy of the model's dimension map minus IGNORE_DIM, so validateBillData can
	 * remove entries without touching the map MemberReader returned.
	 */
	private Map<String, String> getRequestDim(Long modelId) {
		Map<String, String> allDimMap = new HashMap<>(MemberReader.getDimNumberMapNameById(modelId.longValue()));
		IGNORE_DIM.forEach(allDimMap::remove);
		return allDimMap;
	}

	/**
	 * The model's allowed business types are cached per thread under a key that holds the model
	 * id. The value compared is the p2 of each tuple from getBussinessType.
	 */
	private boolean checkBisType(Long modelId, String bussnesstype) {
		Set<String> bisTypes =  ThreadCache.get(String.format("adjtmpl_import_%s",modelId),()->(AdjustModelUtil.getBussinessType(modelId,false)).stream().map(e->e.p2).collect(Collectors.toSet()));
		return bisTypes.contains(bussnesstype);
	}

	// 校验最大长度
	private boolean checkMaxLength(String str, int maxLength) {
		if (str == null) {
			return true;
		}
		if (str.length() > maxLength) {
			return false;
		}
		return true;
	}

	/**
	 * Builds an in-memory bcm_expire_date_f7 object with one entry per grouped key. Year numbers
	 * are resolved in one cached query, and on duplicate numbers the later record wins. A key with
	 * year "" finds no record, so its year cell stays null. Blank period numbers are skipped, and
	 * each remaining one becomes a periodcol row holding its member id.
	 */
	private DynamicObjectCollection buildDoc(Long modelId,String modelNumber,Multimap<Tuple<String,String,String>,String> allData) {
		DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("bcm_expire_date_f7");
		DynamicObjectCollection entryentity = dyn.getDynamicObjectCollection("entryentity");
		Set<String> yearNumSet = allData.keySet().stream().map(e->e.p2).collect(Collectors.toSet());
		Map<String,DynamicObject> yearMap = BusinessDataServiceHelper.loadFromCache("bcm_fymembertree", new QFilter[]{
				new QFilter("model", "=",modelId),
				new QFilter("number","in",yearNumSet)
		}).values().stream().collect(Collectors.toMap(k->k.getString("number"),v->v,(e1,e2) -> e2));
		for(Tuple<String,String,String> rowKey : allData.keySet()){
			DynamicObject row = entryentity.addNew();
			row.set("applytypecol",rowKey.p1);
			row.set("yearcol",yearMap.get(rowKey.p2));
			row.set("yearscopecol",rowKey.p3);
			DynamicObjectCollection periods = row.getDynamicObjectCollection("periodcol");
			for(String periodNum : allData.get(rowKey)){
				if(StringUtils.isBlank(periodNum)){
					continue;
				}
				IDNumberTreeNode periodNode = MemberReader.findPeriodMemberByNum(modelNumber, periodNum);
				DynamicObject periodDyn = periods.addNew();
				periodDyn.set("pkid",periodNode.getId());
			}
		}
		return entryentity;
	}


	/**
	 * A blank member number counts as valid. Otherwise the member must exist in the given
	 * dimension of the model.
	 */
	private Optional<String> checkExistMember(String modelNumber, String dimNum, String memberNum) {
		if (StringUtils.isBlank(memberNum)) {
			return Optional.empty();
		}
		IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, dimNum, memberNum);
		if (IDNumberTreeNode.NotFoundTreeNode == node) {
			return Optional.of(String.format(ResManager.loadKDString("系统维度“%1$s”中不存在编码为“%2$s”的成员。",
					"AdjComTplBatchImportPlugin_7", "fi-bcm-formplugin"), dimNum, memberNum));
		}
		return Optional.empty();
	}

	/**
	 * Returns the catalog id and longnumber, or null, cached per thread by catalog number and
	 * model id. Validation and initTmplData therefore share one query per catalog.
	 */
	private DynamicObject getCatalogDyn(Long modelId,String catalogNum) {
		return ThreadCache.get("PaperTemplateCatalogCache-"+catalogNum+modelId,() ->QueryServiceHelper.queryOne("bcm_papertemplatecatalog", "id,longnumber", new QFilter[] {new QFilter("model", "=", modelId),
				new QFilter("number", "=", catalogNum) }));
	}
	
	/**
	 * Finds an existing PRTADJUST template with the same model and number. A present result makes
	 * the row an update rather than an insert.
	 */
	@Override
	protected Optional<DynamicObject> getDbOld(ImportBillData rowData) {
		Long modelId = getModelId(rowData);
		String number = ImportHelper.getImportBillProp(rowData, DEFAULT_SELECTED_FIELD_NUMBER).toString();
		
		DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache("bcm_papertemplate",
				new QFilter[] { new QFilter("model", "=", modelId), new QFilter("number", "=", number),
						new QFilter("templatetype", "=", TemplateCatalogEnum.PRTADJUST.getTemplatetype()) });
		if(dyn != null) {
			return Optional.of(dyn);
		}
		return Optional.empty();
	}

	/**
	 * Resolves show number, then model number, then id. Unlike validation it does not handle a
	 * missing model, so it relies on the row having passed validateBillData.
	 */
	private Long getModelId(ImportBillData rowData) {
		String modelShowNumber = ImportHelper.getImportBillProp(rowData, DEFAULT_SELECTED_FIELD_MODEL + ".shownumber").toString();
		String modelNumber = MemberReader.findModelNumberByShowNum(modelShowNumber);
		return MemberReader.findModelIdByNum(modelNumber);
	}
	/**
	 * Each new template gets a fresh global group id, which links it to its scenario rows. The
	 * scenarios are saved here at once, and the templates are returned without being saved.
	 */
	@Override
	protected DynamicObject[] buildInsertDynamicObject(List<ImportBillData> billDataList) {
		List<DynamicObject> tmplList = new ArrayList<>(16);
		List<DynamicObject> tmplSceneList = new ArrayList<>(16);
		for (ImportBillData bill : billDataList) {
			DynamicObject tmplDyn = BusinessDataServiceHelper.newDynamicObject("bcm_papertemplate");
			tmplDyn.set("group", GlobalIdUtil.genGlobalLongId());
			tmplDyn.set("creator", RequestContext.get().getCurrUserId());
			tmplDyn.set("createtime", new Date());
			
			initTmplData(tmplDyn, bill);
			
			tmplList.add(tmplDyn);
			tmplSceneList.addAll(createTmplScenario(bill, tmplDyn.getLong("group")));
		}
		if (!CollectionUtils.isEmpty(tmplSceneList)) {
			SaveServiceHelper.save(tmplSceneList.toArray(new DynamicObject[0]));
		}
		
		return tmplList.toArray(new DynamicObject[0]);
	}

	/**
	 * Reuses the record the import put in the bill data under "existingRecordDy". It clears
	 * spreadjson and rebuilds every field and entry through initTmplData.
	 */
	@Override
	protected DynamicObject[] buildUpdateDynamicObject(List<ImportBillData> billDataList) {
		Set<Long> groupIds = new HashSet<>(16);
		Set<Long> modelIds = new HashSet<>(16);
		List<DynamicObject> tmplList = new ArrayList<>(16);
		List<DynamicObject> tmplSceneList = new ArrayList<>(16);
		
		for (ImportBillData bill : billDataList) {
			// 二次导入
			DynamicObject tmplDyn = (DynamicObject) bill.getData().get("existingRecordDy");
			tmplDyn.set("spreadjson", null);
			groupIds.add(tmplDyn.getLong("group"));
			modelIds.add(getModelId(bill));
			initTmplData(tmplDyn, bill);
			
			tmplList.add(tmplDyn);
			tmplSceneList.addAll(createTmplScenario(bill, tmplDyn.getLong("group")));
		}
		// 此处需要重置适用情景
		DeleteServiceHelper.delete("bcm_tmplscenario",
				new QFilter[] { new QFilter("model", "in", modelIds),
						new QFilter("groupid", "in", groupIds),
						new QFilter("type", "=", PaperTemplateTypeEnum.PRTADJUST.getCode()) });
		if (!CollectionUtils.isEmpty(tmplSceneList)) {
			SaveServiceHelper.save(tmplSceneList.toArray(new DynamicObject[0]));
		}
		return tmplList.toArray(new DynamicObject[0]);
	}
	
	/**
	 * Copies the row into the template and rebuilds the common, spread and effective entries from
	 * scratch. Every imported template is set to the DISABLE status.
	 */
	private void initTmplData(DynamicObject tmplDyn, ImportBillData bill) {
		Long modelId = getModelId(bill);
		String modelNumber = MemberReader.findModelNumberById(modelId);
		tmplDyn.set("model", modelId);
		tmplDyn.set("number", ImportHelper.getImportBillProp(bill, DEFAULT_SELECTED_FIELD_NUMBER).toString());
		tmplDyn.set("name", LocaleString.fromMap((Map<String, String>) ImportHelper.getImportBillProp(bill, "name")));
		// getCatalogDyn is assumed non-null here, because validation already required the catalog
		// to exist.
		tmplDyn.set("templatecatalog", getCatalogDyn(modelId, ImportHelper.getImportBillProp(bill, "templatecatalog.number").toString()).getLong("id"));
		tmplDyn.set("templatetype", TemplateCatalogEnum.PRTADJUST.getTemplatetype());
		DynamicObject adjustCatalogDyn = AdjustCatalogUtil.getAdjustCatalogDyn(modelId, ImportHelper.getImportBillProp(bill, "adjustcatalog.number").toString());
		if(adjustCatalogDyn!=null) {			
			tmplDyn.set("adjustcatalog", adjustCatalogDyn.getLong("id"));
		}
		String executeorder = ImportHelper.getImportBillProp(bill, "executeorder").toString();
		if (!StringUtils.isBlank(executeorder)) {
			tmplDyn.set("executeorder", new BigDecimal(executeorder));
		}
		tmplDyn.set("description", ImportHelper.getImportBillProp(bill, "desc").toString());
		String bisType = ImportHelper.getImportBillProp(bill, "bussnesstype").toString();
		tmplDyn.set("bussnesstype",bisType);
		tmplDyn.set("linkcreatetype",ImportHelper.getImportBillProp(bill,"linkcreatetype").toString());
		tmplDyn.set("balancetype",ImportHelper.getImportBillProp(bill, "balancetype").toString());
		tmplDyn.set("journaltype",ImportHelper.getImportBillProp(bill, "journaltype").toString());
		// 多币种库
		String multiplecurrency = ImportHelper.getImportBillProp(bill, "multiplecurrency").toString();
		tmplDyn.set("multiplecurrency",multiplecurrency);
		// The input currency is stored as its member id, but only for multi-currency templates.
		if ("1".equals(multiplecurrency)) {
			tmplDyn.set("cvtbeforecurrency", MemberReader.findCurrencyMemberByNum(modelNumber,ImportHelper.getImportBillProp(bill,"cvtbeforecurrency").toString()).getId());
		}
		tmplDyn.set("modifytime", new Date());
		tmplDyn.set("modifier", RequestContext.get().getCurrUserId());
		tmplDyn.set("status", PaperTemplateStatusEnum.DISABLE.getStatusValue());
		

		JSONArray commembentry = bill.getData().getJSONArray("commembentry");
		DynamicObjectCollection comDoc = tmplDyn.getDynamicObjectCollection("commembentry");
		// Clearing first matters on update, where the existing entries would otherwise stay next
		// to the rebuilt ones.
		comDoc.clear();
		// 情景-年-期间 行
		createComDim(modelId,modelNumber, 1, comDoc.addNew(), DimEntityNumEnum.SCENARIO.getNumber(),null);
		createComDim(modelId,modelNumber, 2, comDoc.addNew(), DimEntityNumEnum.YEAR.getNumber(),null);
		createComDim(modelId,modelNumber, 3, comDoc.addNew(), DimEntityNumEnum.PERIOD.getNumber(),null);
		// 过程 行
		String processNumber = Objects.requireNonNull(BusinessTypeEnum.searchByName(bisType)).getProcessNumber();
		for (int i = 0; i < commembentry.size(); i++) {
			JSONObject item = commembentry.getJSONObject(i);
			String dimNum = item.getJSONObject("comdimension").getString("number");
			String memberNum = item.getString("commembnumber");
			// User rows get seq i+4 from their original index, so skipped rows leave gaps. For
			// example, if row 0 is Entity, row 1 gets seq 5.
			if (IGNORE_DIM.contains(dimNum)) {
				continue;
			}
			DynamicObject comDyn = comDoc.addNew();
			// The Process member always comes from the business type, whatever the row says.
			if ("Process".equalsIgnoreCase(dimNum)) {
				memberNum = processNumber;
			}
			// Unless the process is RAdj, Currency is forced to EC.
			if (!"RAdj".equalsIgnoreCase(processNumber) && "Currency".equalsIgnoreCase(dimNum)) {
				memberNum = "EC";
			}
			createComDim(modelId,modelNumber, i + 4, comDyn, dimNum,memberNum);
		}
		
		// 表格内维度行
		DynamicObjectCollection spreadDoc = tmplDyn.getDynamicObjectCollection("spreadmembentry");
		spreadDoc.clear();
		JSONArray spreadmembentry = bill.getData().getJSONArray("spreadmembentry");
		// Entity is always the first spread row at seq 1. Its dimension fields are filled only if
		// the model has an Entity dimension.
		DynamicObject entityDyn = spreadDoc.addNew();
		Dimension entityDim = getDimension(modelId, "Entity");
		entityDyn.set("seq", 1);
		if (entityDim != null) {
			entityDyn.set("spreaddimension", entityDim.getId());
			entityDyn.set("spreadentitysign", entityDim.getMemberEntityNumber());
		}
		for (int i = 0; i < spreadmembentry.size(); i++) {
			String dimNum = spreadmembentry.getJSONObject(i).getJSONObject("spreaddimension").getString("number");
			Dimension dim = getDimension(modelId, dimNum);
			if (dim == null || IGNORE_DIM.contains(dimNum)) {
				continue;
			}
			DynamicObject spreadDyn = spreadDoc.addNew();
			// Other rows take seq i+2 from their original index, so skipped or unknown dimensions
			// leave gaps.
			spreadDyn.set("seq", i + 2);
			spreadDyn.set("spreaddimension", dim.getId());
			spreadDyn.set("spreadentitysign", dim.getMemberEntityNumber());
		}
		
		DynamicObjectCollection effectiveDoc = tmplDyn.getDynamicObjectCollection("effective");
		effectiveDoc.clear();
		JSONArray effective = bill.getData().getJSONArray("effective");
		if(effective != null && !effective.isEmpty()){
			initEffectiveData(modelNumber, effectiveDoc, effective);
		}
		// The generated spreadsheet is stored in serialized form in the template's data field.
		SpreadManager sm = createSpreadManager(bill, modelId, modelNumber, processNumber);
		tmplDyn.set("data", ObjectSerialUtil.toByteSerialized(sm));
	}
	
	/**
	 * Writes one effective row per input row. A year or period lookup that returns
	 * NotFoundTreeNode leaves that field unset, which covers the blank numbers used for "all
	 * years".
	 */
	private void initEffectiveData(String modelNumber, DynamicObjectCollection effectiveDoc, JSONArray effective) {
		for(int i=0; i<effective.size(); i++) {
			JSONObject item = effective.getJSONObject(i);
			JSONObject yearObj = item.getJSONObject("effectiveyear");
			String yearNum = (yearObj == null) ? "" : yearObj.getString("number");
			JSONObject periodObj = item.getJSONObject("effectiveperiod");
			String periodNum = (periodObj == null) ? "" : periodObj.getString("number");
			
			DynamicObject row = effectiveDoc.addNew();
			row.set("applytype", item.getString("applytype"));
			IDNumberTreeNode fyNode = MemberReader.findFyMemberByNum(modelNumber, yearNum);
			if(IDNumberTreeNode.NotFoundTreeNode != fyNode) {				
				row.set("effectiveyear", fyNode.getId());
			}
			row.set("yearscope", item.getString("yearscope"));
			IDNumberTreeNode periodNode = MemberReader.findPeriodMemberByNum(modelNumber, periodNum);
			if(IDNumberTreeNode.NotFoundTreeNode != periodNode) {				
				row.set("effectiveperiod", periodNode.getId());
			}
		}
	}

	/**
	 * The caller has already added comDyn, so an unknown dimension leaves an empty row in the
	 * entry. The member id is written only when a member number is given.
	 */
	private void createComDim(Long modelId,String modelNumber,int seq, DynamicObject comDyn, String dimNum,String memberNum) {
		Dimension dimension = getDimension(modelId, dimNum);
		if (dimension != null) {
			comDyn.set("seq", seq);
			comDyn.set("comdimension", dimension.getId());
			comDyn.set("comentitysign", dimension.getMemberEntityNumber());
			if(!StringUtils.isBlank(memberNum)){
				comDyn.set("commembid", MemberReader.findMemberByNumber(modelNumber,dimNum,memberNum).getId());
			}
		}
	}

	/**
	 * 创建表格序列化数据
	 */
	private SpreadManager createSpreadManager(ImportBillData bill,Long modelId,String modelNumber,String processNumber) {
		SpreadManager sm = new SpreadManager("sheet",null);
		AdjustSpreadActionHandlerProxy handler = new AdjustSpreadActionHandlerProxy(null, sm, null, null);
		handler.addColumnAutoCalColNum("groupnum", ResManager.loadKDString("分组号","RptAdjustTemplateEditPlugin_10", "fi-bcm-formplugin"), false ,null);
		handler.addColumnAutoCalColNum("description", ResManager.loadKDString("摘要","RptAdjustTemplateEditPlugin_11", "fi-bcm-formplugin"), false ,null);
		handler.addColumnAutoCalColNum("bcm_entitymembertree", ResManager.loadKDString("组织","AdjComTplBatchImportPlugin_14", "fi-bcm-formplugin"), false ,getDimension(modelId, "Entity"));
		JSONArray spreadmembentry = bill.getData().getJSONArray("spreadmembentry");
		List<Dimension> dimList = new ArrayList<>(16);
		if(spreadmembentry != null && !spreadmembentry.isEmpty()){
			for(int i = 0;i < spreadmembentry.size();i++){
				String dimNum = spreadmembentry.getJSONObject(i).getJSONObject("spreaddimension").getString("number");
				Dimension dim = getDimension(modelId, dimNum);
				if(dim == null || IGNORE_DIM.contains(dimNum)){
					continue;
				}
				handler.addColumnAutoCalColNum(dim.getMemberEntityNumber(), dim.getName(), false ,dim);
				dimList.add(dim);
			}
		}
		boolean isMultipleCurrency = "1".equals(ImportHelper.getImportBillProp(bill, "multiplecurrency").toString());
		handler.addColumnAutoCalColNum("debit", (isMultipleCurrency ? ResManager.loadKDString("折算前","RptAdjustTemplateEditPlugin_12", "fi-bcm-formplugin") : "") + ResManager.loadKDString("借方","RptAdjustTemplateEditPlugin_13", "fi-bcm-formplugin"), false, null);
		handler.addColumnAutoCalColNum("credit", (isMultipleCurrency ? ResManager.loadKDString("折算前","RptAdjustTemplateEditPlugin_12", "fi-bcm-formplugin") : "") + ResManager.loadKDString("贷方","RptAdjustTemplateEditPlugin_14", "fi-bcm-formplugin"), false, null);
		handler.addColumnAutoCalColNum("calculatecontent", ResManager.loadKDString("备注","RptAdjustTemplateEditPlugin_47", "fi-bcm-formplugin"), false, null);

		handler.addColumnAutoCalColNum("floatscope", ResManager.loadKDString("浮动范围","AdjustModelBuildServiceHelper_8", "fi-bcm-formplugin"), false,null);

		AreaPositionManger areaPos = handler.getAreaPositionManger();
		JSONArray dataArray = bill.getData().getJSONArray("data");
		if(dataArray != null && !dataArray.isEmpty()){
			// Dimensions are resolved through the model's thread-cached SchemeContext, and a
			// dimension unknown there is skipped for every row.
			SchemeContext schemeContext = SchemeContext.getInstanceThreadCahce(modelId);
			for(int i = 0;i < dataArray.size();i++){
				// Collects, for this row, the dimensions given as float scopes, mapped from
				// dimension number to dimension id. It fills the float-scope column at the end of
				// the row.
				Map<String,Long> floatScope = new HashMap<>(16);
				int rowIndex = i + 1;//表格内单元格序列从1开始
				JSONObject item = dataArray.getJSONObject(i);
				handler.setCellValue(rowIndex, areaPos.getColIndexBySign("groupnum"), item.getString("groupnum"));
				handler.setCellValue(rowIndex, areaPos.getColIndexBySign("description"), item.getString("description"));
				handler.setCellValue(rowIndex, areaPos.getColIndexBySign("Entity"), "");
				for(Dimension dim : dimList){
					kd.fi.bcm.business.scheme.Dimension dimension = schemeContext.getDimensionByNumber(dim.getNumber());
					if (dimension == null) {
						continue;
					}
					String fieldKey = StringUtils.isBlank(dim.getFieldmapped()) ? dim.getNumber() : dim.getFieldmapped();
					fieldKey = fieldKey.toLowerCase(Locale.ENGLISH);
					JSONObject fieldObj = item.getJSONObject(fieldKey);
					if(fieldObj == null || StringUtils.isBlank(fieldObj.getString("number"))){
						continue;
					}
					String memberNum = fieldObj.getString("number");
					// A supported dimension with "@" in its value is read as comma-separated scope
					// items. For each item the part before "@" is added with scope VALUE_90; for
					// example, "A01@x,A02@y" adds A01 and A02.
					if (!DimensionFloatScopeUtil.getNoSupportDimensionSet(AdjustFunctionTypeEnum.FUNC_COMMON).contains(dimension.getNumber()) && memberNum.contains("@")) {
						DimensionScope dimensionScope = new DimensionScope(Long.toString(modelId), dimension);
						Arrays.stream(memberNum.split(",")).forEach(memNum -> dimensionScope
								.addDimeMemRange(memNum.split("@")[0], RangeEnum.VALUE_90.getValue()));
						// Only a scope that resolved to members fills the cell. The cell then gets
						// the member-to-scope map, entity sign and dimension number as user
						// objects.
						if (!dimensionScope.getDimensionMembers().isEmpty()) {
							floatScope.put(dimension.getNumber(), dimension.getId());
							Cell dimCell = handler.setCellValue(rowIndex,
									areaPos.getColIndexBySign(dimension.getNumber()), dimensionScope.getNumberString());
							dimCell.getUserObject().put("dimscope",dimensionScope.getDimensionMembers().stream().collect(Collectors.toMap(AbstractDimensionMember::getRealNumber,AbstractDimensionMember::getScope,(e1,e2)->e2,LinkedHashMap::new)));
							dimCell.setUserObject("entitysign",DimensionServiceHelper.getDimMembEntityNumByDimNum(dim.getNumber()));
							dimCell.setUserObject("dimNum",dim.getNumber());
						}
					} else {
						// Applies the same EC override for Currency as the common entry unless the
						// process is RAdj.
						if(!"RAdj".equalsIgnoreCase(processNumber) && "Currency".equalsIgnoreCase(dim.getNumber())){
							memberNum = "EC";
						}
						IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, dim.getNumber() , memberNum);
						AdjustModelBuildServiceHelper.setDimensionCellValue(modelId, handler, rowIndex,
								areaPos.getColIndexBySign(dim.getNumber()), dim, node.getId());
					}
				}

				// Numeric amounts are written as values and anything else as a formula. A formula
				// containing BN marks its cell with isBlanceLine "1". Parse failures are only
				// logged here, because validation already parsed the filled amount.
				String debit = isMultipleCurrency ? item.getString("cvtbeforedebit") : item.getString("debit");
				Integer debitIndex = areaPos.getColIndexBySign("debit");
				if(NumberUtil.isNumeric(debit)){
					handler.setCellValue(rowIndex, debitIndex, debit);
				}else{
					handler.setFormula(rowIndex,debitIndex,debit);
					try{
						AdjustFormulaParseHelper.walkExpress(ExcelFormulaPaserHelper.parse(debit), exprNode->{
							if(exprNode instanceof FunctionExpr){
								String funcName = ((FunctionExpr)exprNode).getFuncionName();
								if("BN".equalsIgnoreCase(funcName)){
									handler.getSpreadManager().getBook().getSheet(0).getCell(rowIndex,debitIndex).setUserObject("isBlanceLine","1");
								}
							}
							return exprNode;
						});
					}catch (Throwable t){
						LOG.info(AdjustmentServiceHelper.toString_Adj(t));
					}
					
				}
				// Handles the credit side the same way as debit, using its own column index.
				String credit = isMultipleCurrency ? item.getString("cvtbeforecredit") : item.getString("credit");
				Integer creditIndex = areaPos.getColIndexBySign("credit");
				if(NumberUtil.isNumeric(credit)){
					handler.setCellValue(rowIndex, creditIndex, credit);
				}else{
					handler.setFormula(rowIndex,creditIndex,credit);
					try{
						AdjustFormulaParseHelper.walkExpress(ExcelFormulaPaserHelper.parse(credit), exprNode->{
							if(exprNode instanceof FunctionExpr){
								String funcName = ((FunctionExpr)exprNode).getFuncionName();
								if("BN".equalsIgnoreCase(funcName)){
									handler.getSpreadManager().getBook().getSheet(0).getCell(rowIndex,creditIndex).setUserObject("isBlanceLine","1");
								}
							}
							return exprNode;
						});
					}catch (Throwable t){
						LOG.info(AdjustmentServiceHelper.toString_Adj(t));
					}

				}

				handler.setCellValue(rowIndex, areaPos.getColIndexBySign("calculatecontent"), item.getString("calculatecontent"));

				// The float-scope cell shows the comma-joined dimension numbers and keeps the
				// number-to-id map as its user object. It is written only when this row used a
				// scope.
				Integer floatScopeIndex = areaPos.getColIndexBySign("floatscope");
				if (floatScopeIndex != null && !floatScope.isEmpty()) {
					Cell floatCell = handler.setCellValue(rowIndex, floatScopeIndex,
							Joiner.on(",").join(floatScope.keySet()));
					floatCell.setUserObject("floatscope",floatScope);
				}
			}
		}
		return sm;
	}
	
	/**
	 * Builds a template Dimension from the model's dimension record, taking membermodel as the
	 * member entity number. Returns null when no record is found, and callers use that null to
	 * skip or reject a dimension.
	 */
	private Dimension getDimension(Long modelId,String dimNum) {
		Dimension dim = new Dimension();
		Long dimensionId = MemberReader.getDimensionIdByNum(modelId, dimNum);
		DynamicObject dimDyn = MemberReader.getDimensionDynById(dimensionId);
		if(dimDyn == null) {
            return null;
        }
		dim.setId(dimDyn.getLong("id"));
		dim.setNumber(dimNum);
		dim.setName(dimDyn.getString("name"));
		dim.setShortNumber(dimDyn.getString("shortnumber"));
		dim.setMemberEntityNumber(dimDyn.getString("membermodel"));
		dim.setFieldmapped(dimDyn.getString("fieldmapped"));
		return dim;
	}
	
	/**
	 * Creates one bcm_tmplscenario per scenario row, linked to the template through groupId and
	 * marked with the PRTADJUST type code. Scenario numbers are assumed valid from validation.
	 */
	private List<DynamicObject> createTmplScenario(ImportBillData bill,Long groupId) {
		List<DynamicObject> result = new ArrayList<>(16);
		Long modelId =  getModelId(bill);
		String modelNumber = MemberReader.findModelNumberById(modelId);
		JSONArray sceneArray = bill.getData().getJSONArray("tmplscenario");
		if(sceneArray != null && sceneArray.size() > 0){
			for(int i = 0;i< sceneArray.size();i++){
				JSONObject item = sceneArray.getJSONObject(i);
				DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("bcm_tmplscenario");
				dyn.set("model", modelId);
				dyn.set("scenario",MemberReader.findScenaMemberByNum(modelNumber,item.getJSONObject("scenario").getString("number")).getId());
				dyn.set("scope",item.getString("scope"));
				dyn.set("isexcept",item.getString("isexcept"));
				dyn.set("groupid",groupId);
				dyn.set("type", PaperTemplateTypeEnum.PRTADJUST.getCode());
				result.add(dyn);
			}
		}
		return result;
	}
}
