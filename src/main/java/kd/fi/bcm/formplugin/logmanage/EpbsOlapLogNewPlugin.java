/*
 * Serves a log query form over multidimensional data changes, giving the abstract base plugin what
 * it needs for one model: member lookups, the ordered dimension list, F7 member selector settings
 * and readable labels for operation types and targets. The main path is getMemberMap, which turns
 * each filled F7 field into a set of member numbers per dimension. Non-entity selections are
 * widened to descendants, entity selections to parent_son combined numbers, and a lone special
 * currency is swapped for concrete currencies. The cube number is looked up from the model id on
 * every call. The only state is the label cache entityMap.
 */
package kd.fi.bcm.formplugin.logmanage;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.CloseCallBack;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.log.CommonOlapLogListFunction;
import kd.epm.epbs.business.log.IOlapLogListFunction;
import kd.epm.epbs.business.log.IOlapOpTarget;
import kd.epm.epbs.business.log.audit.AuditLogQueryParam;
import kd.epm.epbs.business.log.trace.TraceOpLogService;
import kd.epm.epbs.business.member.f7.NewF7Utils;
import kd.epm.epbs.common.cache.model.Dimension;
import kd.epm.epbs.common.cache.model.Member;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epbs.formplugin.log.olap.AbstractOlapLogPlugin;
import kd.fi.bcm.business.log.AuditLogESHelper;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.auditlog.LogESHelper;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.log.OlapOpTargetEnum;
import kd.fi.bcm.common.enums.log.OlapOpTypeEnum;
import kd.fi.bcm.formplugin.dimension.memberf7.BcmMemberF7Parameter;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.jetbrains.annotations.NotNull;

public class EpbsOlapLogNewPlugin extends AbstractOlapLogPlugin {
	/**
	 * Dimensions whose F7 allows one member only for the data log; for the audit log getSingleDims
	 * replaces this with an empty set.
	 */
	private static final Set<String> singleDims = new HashSet<>(
		Arrays.asList(DimTypesEnum.ENTITY.getNumber(), DimTypesEnum.PERIOD.getNumber(), DimTypesEnum.YEAR.getNumber(),
			DimTypesEnum.CURRENCY.getNumber(), DimTypesEnum.SCENARIO.getNumber(), DimTypesEnum.INTERCOMPANY.getNumber()));

	private static final Set<String> SPECIAL_CURRENCY = AuditLogESHelper.SPECIAL_CURRENCY;

	/**
	 * Cache from operation target code to display name, created on first use in getOpTargetDesc
	 * and never cleared, so each code's metadata is looked up at most once per plugin instance.
	 */
	private Map<String, String> entityMap = null;

	/**
	 * Targets with fixed resource labels; getOpTargetDesc checks these before any metadata lookup.
	 * The double-brace initializer makes an anonymous HashMap subclass filled once at class load.
	 */
	private static Map<String, MultiLangEnumBridge> CustomOpTargetMap = new HashMap<String, MultiLangEnumBridge>() {
		{
			put("custoc_epm", new MultiLangEnumBridge("EPM客户端", "ExcelActionHelper_1", "fi-bcm-common"));
			put("bcm_exchangesysimport-bd_exrate_tree", new MultiLangEnumBridge("汇率管理", "ExchangeRateMaintainPlugin_21", "fi-bcm-common"));
		}
	};

	@Override
	protected Member getMemberByNumber(String dimNumber, String memberNumber) {
		// An empty number returns null with no cache lookup.
		if(StringUtils.isEmpty(memberNumber)){
			return null;
		};
		IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(getCubeNumber(),dimNumber, memberNumber);
		// MemberReader marks a missing member with a shared sentinel node rather than null, so
		// identity comparison is required here.
		if(memberByNumber == IDNumberTreeNode.NotFoundTreeNode){
			return null;
		}
		return new Member(memberByNumber.getId(),memberByNumber.getNumber(),memberByNumber.getName());
	}

	@Override
	protected void customStyle(EntryFieldAp f7Field) {
		super.customStyle(f7Field);
		// F7 keys are "f7_" plus the lowercased dimension number, so only the entity field gets
		// this tip.
		if (f7Field.getKey().equals("f7_" + DimTypesEnum.ENTITY.getNumber().toLowerCase(Locale.ENGLISH))) {
			Tips tips = new Tips();
			tips.setContent(new LocaleString(ResManager.loadKDString(
				"当过程成员为EJE、ADJ等“在合并节点对其下级的调整抵销”的成员时，选择的组织成员视同为下级组织成员，爷_父_子跨层级的抵销，“爷”合并节点抵销“子”，其多维数据存在“爷_父”组织成员上，查询该类跨层级EJE抵销数据，其组织成员需要选择“父”。"
				, "OlapDataLogDimPlugin_1", "fi-bcm-formplugin")));
			tips.setType("text");
			f7Field.setCtlTips(tips);
		}
	}

	@Override
	protected String getOpTypeDesc(Map<String, String> opTypeMap, String optype, String formId) {
		String desc = super.getOpTypeDesc(opTypeMap,optype, formId);
		// Used only when the base gives no description and a form id exists: the operation type
		// derived from the form id is tried first, then the BIZ_RULE description. If neither code
		// is in the map, the result is null.
		if(kd.bos.util.StringUtils.isEmpty(desc) && kd.bos.util.StringUtils.isNotEmpty(formId)){
			desc = opTypeMap.getOrDefault(LogESHelper.getOperateType(formId), opTypeMap.get(OlapOpTypeEnum.BIZ_RULE.getCode()));
		}
		return desc;
	}

	@Override
	protected TraceOpLogService getTraceOpLogService() {
		return BcmTraceOpLogService.getInstance();
	}

	@Override
	protected Set<String> getSingleDims() {
		// A new empty set on each call, so openF7 never forces single selection for the audit log.
		if (isAuditLog()) {
			return new HashSet<>(16);
		}
		return singleDims;
	}

	@Override
	protected String getEntityNumberWithOlapLogMsg() {
		return "bcm_olap_log_msg";
	}

	protected String getCubeNumber(){
		return MemberReader.findModelNumberById(getModelId());
	}

	@Override
	protected List<Dimension> getDimensionList() {
		Map<String, DynamicObject> cachedDimension = MemberReader.getDimDyoByModelId(getModelId());
		List<DynamicObject> dimensionList = new ArrayList<>();
		cachedDimension.forEach((k, v) -> dimensionList.add(v));
		// Sorting by dseq makes the dimension order independent of the cached map's iteration
		// order.
		dimensionList.sort(Comparator.comparingInt(dy -> dy.getInt("dseq")));
		return dimensionList.stream()
			.map(this::convertDy2Dimension)
			.collect(Collectors.toList());
	}

	private Dimension convertDy2Dimension(DynamicObject dimensionDy){
		return new Dimension(dimensionDy.getLong("id"),
			dimensionDy.getString("number"),
			dimensionDy.getString("name"),
			dimensionDy.getString("membermodel"),
			dimensionDy.getBoolean("issysdimension"));
	}

	@Override
	protected Map<String, Set<String>> getMemberMap() {
		Map<String, Set<String>> memberMap = new HashMap<>();
		getDimMapping().forEach((f7Key, dimNumber) -> {
			Object f7Value = getModel().getValue(f7Key);
			// An empty F7 value leaves the dimension out of memberMap entirely, rather than adding
			// an empty set.
			List<String> memberNumbersFromCache = f7Value == null || f7Value.toString().length() == 0 ? null
				: getMemberNumbersFromCache(f7Key);
			if(memberNumbersFromCache!=null){
				Set<String> includeLeafMemberNumbers = searchLeafMembers(dimNumber, memberNumbersFromCache);
				memberMap.put(dimNumber,new HashSet<>(includeLeafMemberNumbers));
			}
		});

		Set<String> processes = memberMap.getOrDefault(DimTypesEnum.PROCESS.getNumber(), Collections.emptySet());
		// True when no process is selected or at least one selected process is a relation process.
		boolean processEmptyOrIncludeRelaProcess = CollectionUtils.isEmpty(processes)
			|| processes.stream().anyMatch(OrgRelaProcessMembPool::isRelaProcess);

		// Entity numbers are widened only in that case. For each selected entity, its own number,
		// its parent_son combined number and the parent_son number of every shared node are all
		// added. The widened set replaces the original.
		if (Objects.nonNull(memberMap.get(DimTypesEnum.ENTITY.getNumber())) && processEmptyOrIncludeRelaProcess) {
			Set<String> entitys = memberMap.get(DimTypesEnum.ENTITY.getNumber());
			String modelNumberById = getCubeNumber();
			Set<String> orgs = new HashSet<>(16);
			entitys.forEach(e -> {
				// The result is used without a not-found check, unlike getMemberByNumber.
				IDNumberTreeNode node = MemberReader.findEntityMemberByNum(modelNumberById, e);
				orgs.add(node.getNumber());  // 同时加入父_子组合编码及共享节点的父_子组合编码
				orgs.add(node.getParent_SonNumber());
				node.getShareNodes().forEach(s -> orgs.add(s.getParent_SonNumber()));
			});
			memberMap.put(DimTypesEnum.ENTITY.getNumber(), orgs);
		}
		Set<String> bpnums = memberMap.get(DimTypesEnum.PROCESS.getNumber());
		// Works on the same set object that stays in memberMap, and is called even when no process
		// was selected (null).
		TransMemberUtil.toNEProcess(bpnums);
		Set<String> currentnums = memberMap.get(DimTypesEnum.CURRENCY.getNumber());
		Set<String> entitynums = memberMap.get(DimTypesEnum.ENTITY.getNumber());
		// Applies only when exactly one currency, one entity and one process are selected and that
		// currency is in SPECIAL_CURRENCY.
		if (CollectionUtils.isNotEmpty(currentnums) && currentnums.size() == 1 && CollectionUtils.containsAny(currentnums, SPECIAL_CURRENCY)
			&& CollectionUtils.isNotEmpty(entitynums) && entitynums.size() == 1 && CollectionUtils.isNotEmpty(bpnums) && bpnums.size() == 1) {
			List<AuditLogESHelper.CurrencyConditionGrp> currencyConGrp = AuditLogESHelper.buildCurrencyConditionGroup(getModelId(), entitynums.iterator().next(), bpnums, currentnums);
			if(CollectionUtils.isNotEmpty(currencyConGrp)) {
				// currentnums is the set held in memberMap, so clearing and refilling it changes
				// the returned map in place to the first group's currencies.
				currentnums.clear();
				currentnums.addAll(currencyConGrp.get(0).getCurrencyNums());
			}
		}
		return memberMap;
	}

	private Set<String> searchLeafMembers(String dimNumber, List<String> memberNumbersFromCache) {
		// The selected numbers are always kept. Entities return unexpanded because getMemberMap
		// widens them differently.
		Set<String> leafMembers = new HashSet<>(memberNumbersFromCache);
		if (DimTypesEnum.ENTITY.getNumber().equalsIgnoreCase(dimNumber)) {
			return leafMembers;
		}
		memberNumbersFromCache.forEach(member -> {
			IDNumberTreeNode node = MemberReader.findMemberByNumber(getCubeNumber(), dimNumber, member);
			if(!node.isLeaf()){
				// Non-leaf members add the numbers of the nodes returned by getAllChildren(2).
				// Leaf members add nothing beyond themselves.
				List<IDNumberTreeNode> leafChildren = node.getAllChildren(2);
				Set<String> leafNumbers = leafChildren.stream()
					.map(IDNumberTreeNode::getNumber)
					.collect(Collectors.toSet());
				leafMembers.addAll(leafNumbers);
			}
		});
		return leafMembers;
	}

	@Override
	protected void openF7(String f7Key, String dimNumber) {
		BcmMemberF7Parameter f7Param = getMemberF7Parameter(dimNumber);
		f7Param.setOrderBy("longnumber");
		f7Param.setShowCustomProperty(true);
		f7Param.setShowType(ShowTypeEnum.NUMNAME.getValue());
		// The entity selector opens on the model's default consolidation scheme view when one
		// exists.
		if (DimTypesEnum.ENTITY.getNumber().equals(dimNumber)) {
			searchDefaultCslScheme(f7Param);
			f7Param.setShowView(true);
			f7Param.setEnableView(true);
		}
		f7Param.setReturnClassName(ListSelectedRow.class.getName());

		Object f7Value = getModel().getValue(f7Key);
		// An empty field preselects nothing. If the cache lookup returns null, selectIds is set to
		// null rather than an empty set.
		List<Long> memberIdsFromCache = (f7Value == null || f7Value.toString().length() == 0) ? new ArrayList<>(10)
				: getMemberIdsFromCache(f7Key);
		f7Param.setSelectIds(memberIdsFromCache == null ? null : new HashSet<>(memberIdsFromCache));
		if (getSingleDims().contains(dimNumber)) {
			f7Param.setMultiSelect(false);
		}
		if (DimTypesEnum.CURRENCY.getNumber().equals(dimNumber)) {
			// Currency numbers DC, PC and EC are filtered out of the selector.
			f7Param.setCustomFilters(new QFilter("number", "not in", Arrays.asList("DC", "PC", "EC")).toSerializedString());
		}
		// The callback carries f7Key so the close handler knows which field to update.
		NewF7Utils.openF7(this.getView(), f7Param, new CloseCallBack(this, f7Key));
	}

	@NotNull
	protected BcmMemberF7Parameter getMemberF7Parameter(String dimNumber) {
		return new BcmMemberF7Parameter(getModelId(), dimNumber);
	}

	private void searchDefaultCslScheme(BcmMemberF7Parameter f7Param) {
		// Cached per model under "<modelId>|DefaultScheme". When no scheme row exists the loader
		// yields 0L, which is cached like a real id.
		Long defaultCslScheme = GlobalCacheServiceHelper.getOrLoadFromCommonCache(getModelId() + "|" + "DefaultScheme",
				() -> {
					DynamicObject cslScheme = QueryServiceHelper.queryOne("bcm_cslscheme", "id", new QFilter("model", "=", getModelId()).and("number", "=", "DefaultScheme").toArray());
					if (cslScheme != null) {
						return cslScheme.getLong("id");
					}
					return 0L;
				});
		// 0L means no default scheme, so the selector keeps its own view.
		if (defaultCslScheme != 0L) {
			f7Param.setViewId(defaultCslScheme);
		}
	}

	@Override
	protected IOlapLogListFunction getCustomFunction() {
		return new BcmOlapLogListFunction();
	}

	@Override
	protected Map<String, String> getOpTargetList() {
		// Every OlapOpTargetEnum code maps to its description; a later duplicate code would
		// overwrite an earlier one.
		Map<String, String> opTargetList = new HashMap<String, String>(16);
		for (IOlapOpTarget value : OlapOpTargetEnum.values()) {
			opTargetList.put(value.getCode(), value.getDesc());
		}
		return opTargetList;
	}

	@Override
	protected String getOpTargetDesc(Map<String, String> opTargetList, String optarget) {
		// A null or empty target is returned unchanged.
		if (kd.bos.util.StringUtils.isEmpty(optarget)) {
			return optarget;
		}
		MultiLangEnumBridge bridge = CustomOpTargetMap.get(optarget);
		if (null != bridge) {
			return bridge.loadKDString();
		}
		if (null == entityMap) {
			entityMap = Maps.newLinkedHashMapWithExpectedSize(100);
		}
		// Resolves the entity metadata display name in the current locale. The key itself is
		// cached and returned when the type or name is missing or the lookup throws, so a failed
		// code is never retried.
		String entityName = entityMap.computeIfAbsent(optarget, key -> {
			try {
				DynamicObjectType type = EntityMetadataCache.getDataEntityType(key);
				if (type == null || type.getDisplayName() == null) {
					return key;
				}
				return type.getDisplayName().getLocaleValue();
			} catch (Exception ex) {
				log.warn("parse-metadata-error", ex);
			}
			return key;
		});
		return entityName;
	}

	/**
	 * History queries filter on the transaction tag instead of the operation type conditions built
	 * by the common function.
	 */
	static class BcmOlapLogListFunction extends CommonOlapLogListFunction {
		@Override
		public void buildOperateType(BoolQueryBuilder conditionBuilder, AuditLogQueryParam queryParam) {
			if (!queryParam.isHistory()) {
				super.buildOperateType(conditionBuilder, queryParam);
			} else {
				AuditLogESHelper.buildTransactionTag(conditionBuilder, queryParam.getTransactionTag());
			}
		}
	}
}
