/*
 * Builds the model filters and combo lists used by the bcm form plugins. getModelFilter starts
 * from the application's report-type filter and the user's limited models. It then either returns
 * early for a few pages, or adds an upgrade exclusion and ORs in role-based and page-permission
 * models. PAGE_MAP and PAGE_CHILD2PAR redirect child pages to the page whose permissions apply.
 * Other methods read fiscal-year and period members into combo items and resolve which application
 * a view belongs to.
 */
package kd.fi.bcm.formplugin.dimension.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.lang.Lang;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.UpgradeStatusUtil;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.util.DynamicEnum;
import kd.fi.bcm.common.util.PeriodUtils;

/**
 * Description: 模型工具类
 */
public class ModelUtil {
	private static final String RPT = "rpt";
	private static final String APP_HOME = "apphome";
	private static final String REPORT_TYPE = "ReportType";
	private static final String PARENTFORMID = "parentFormId";

	/**
	 * Pages that may see models granted across models. Callers reach this set through
	 * getAllowPageList, which returns it only while the global switch is on.
	 */
	public static final Set<String> CM_VIEW_LIST = Sets.newHashSet("bcm_report_list", "bcm_report_search", "bcm_user_assignperm",
			"bcm_user_assignrole", "bcm_systemperm_report", "bcm_roleorguser", "report_card_financialdata",
			"perm_user_assigndisfun", "bcm_functionperm_log", "bcm_chkspeechlist","bcm_datacollection","bcm_analyticssolutiondata");
	/**
	 * 根据全局参数配置，获取跨模型授权页面数据权限
	 * @return	Set<String>	页面标识
	 */
	public static Set<String> getAllowPageList() {
		// With isAllowCmModel off, an empty set comes back, so no page takes the cross-model
		// branches in getModelFilter or getModelQfilterByApp.
		if (ConfigServiceHelper.getGlobalBoolParam("isAllowCmModel")) {
			return CM_VIEW_LIST;
		}
		return new HashSet<>(0);
	}
	/**
	 * Dimension management pages. When isDimLmtAdmin is on, getModelFilter returns early for these
	 * pages without adding the role checks.
	 */
	public static final Set<String> DIM_MAG_VIEW = Sets.newHashSet("bcm_dimensionmanager","bcm_memreferreport","bcm_sycndimensionmember","bcm_bdmapping","bcm_extendsmodel_list","bcm_extendsmanager");

	/**
	 * Maps a child page to the page whose role permissions addSpecialFilter checks; pages not
	 * listed use their own id.
	 */
	private static final Map<String,String> PAGE_MAP =new HashMap<>(10);
	/**
	 * Maps a child page to its parent entity for getParPermItemModels; only the mapping page is
	 * redirected.
	 */
	private static final Map<String, String > PAGE_CHILD2PAR;
	static {
		PAGE_MAP.put("bcm_invsharereport","bcm_invsharerelalist");
		PAGE_MAP.put("bcm_orgversion_compare", "bcm_dimensionmanager");// 组织版本维护
		PAGE_MAP.put("bcm_bdmapping", "bcm_dimensionmanager");// 对应关系设置
		PAGE_MAP.put("bcm_sycndimensionmember", "bcm_dimensionmanager");// 维度成员同步
		PAGE_MAP.put("bcm_showprogress", "bcm_mergecontrollist");// 合并过程日志
		PAGE_MAP.put("bcm_mergeoperationlog", "bcm_mergecontrollist");// 合并操作日志
		PAGE_MAP.put("bcm_analyticssolutionlist", "bcm_analyticssolutiondata");// 场景解决方案
		PAGE_MAP.put("bcm_extendsmodel_list", "bcm_dimensionmanager");
		PAGE_MAP.put("bcm_memreferreport", "bcm_dimensionmanager");
		PAGE_MAP.put("bcm_report_workbenchback","bcm_report_list");
		PAGE_MAP.put("bcm_formulasreport_list","bcm_templatelist");
		PAGE_MAP.put("bcm_rptadjust_list_dt","bcm_rptadjust_list");
		PAGE_MAP.put("bcm_datalocksetting","bcm_dimensionmanager");
		PAGE_MAP.put("bcm_singleformula","bcm_templatelist");
		PAGE_MAP.put("bcm_multiformula","bcm_templatelist");
		PAGE_MAP.put("bcm_mergecontrolmonitor","bcm_mergecontrollist");
		PAGE_MAP.put("bcm_rptdatasourceset","bcm_templatelist");
		PAGE_MAP.put("bcm_commitrptverloglist","bcm_templatelist");
		PAGE_MAP.put("bcm_report_workschemeedit","bcm_templatelist");
		PAGE_CHILD2PAR =new HashMap<>(10);
		PAGE_CHILD2PAR.put("bcm_bdmapping","bcm_dimensionmanager");
	}
	/**
	 * 匹配应用
	 *
	 * @return ApplicationTypeEnum 应用类型
	 */
	public static ApplicationTypeEnum queryApp(IFormView view) {
		ApplicationTypeEnum application = ApplicationTypeEnum.CM;
		if (view == null) {
			return application;
		}
		// The view must be a FormView, otherwise this cast throws.
		String formNumber = ((FormView) view).getFormId();
		String appId = view.getFormShowParameter().getAppId();
		// The card home form maps to FAR whatever its app id is. For other forms, a missing app id
		// falls back to CM.
		if ("far_cardapphome_bcm".equals(formNumber)) {
			return ApplicationTypeEnum.FAR;
		}
		if (StringUtils.isEmpty(appId)) {
			return application;
		}

		return ApplicationTypeEnum.getEnumByNumber(appId);
	}

	/**
	 * 获取模型过滤条件
	 *
	 * @param view 当前页面
	 * @return List<QFilter>
	 */
	public static List<QFilter> getModelFilter(IFormView view) {
		List<QFilter> filters = Lists.newArrayList(getModelQfilterByApp(view));
		QFilter qFilter;
		// A parentFormId custom parameter scopes the limited-model list to that form and the
		// current application.
		if (view.getFormShowParameter().getCustomParams().containsKey(PARENTFORMID)){
			qFilter = new QFilter("id", "in", MemberPermHelper.getLimitedModelListByUser((String) view.getFormShowParameter().getCustomParam(PARENTFORMID), queryApp(view))) ;
		}else{
			qFilter = new QFilter("id", "in", MemberPermHelper.getLimitedModelListByUser()) ;
		}

		String entityName = view.getParentView() == null ? null : view.getParentView().getEntityId();
		//成员权限页面且未开启维度单成员授权时，只按受限模型过滤
		if ("bcm_memberperm_view".equals(view.getEntityId()) &&
			!ConfigServiceHelper.getGlobalBoolParam("isPEnableGrantPerm")){
			// This early return, like the two below it, keeps only the application filter and the
			// limited-model filter, skipping the upgrade exclusion and all role checks.
			filters.add(qFilter);
			return filters;
		}
		//维度管理页面且已设置应用参数时，不根据管理员身份判断
		if (DIM_MAG_VIEW.contains(view.getEntityId())&&ConfigServiceHelper.getGlobalBoolParam("isDimLmtAdmin")){
			filters.add(qFilter);
			return filters;
		}

		// 功能权限-菜单权限的过滤条件由功能权限本身的查询条件决定

		if ("bcm_user_assignperm".equals(entityName)) {
			filters.add(qFilter);
			return filters;
		}

		// Models not yet upgraded are excluded, unless the parent page is the card value page or
		// the upgrade manager.
		if(!"bcm_card_myvalue".equals(entityName) && !"bcm_upgrademanage".equals(entityName)) {
			filters.add(new QFilter("id", "not in", UpgradeStatusUtil.getUnUpgradeModels()));
		}

		// Widens qFilter with the models the user's roles grant for this page, after PAGE_MAP
		// redirects child pages.
		addSpecialFilter(view.getEntityId(), qFilter, view);

		// 成员、科目、集团合并菜单授权过滤以及集团合并的列表参照过滤
		QFilter pagePermission = new QFilter("id", "in", BcmFunPermissionHelper.getEffectiveByPermModel(view.getEntityId(), queryApp(view)));
		// On cross-model pages, models granted through CM roles for the page are also ORed in.
		if (getAllowPageList().contains(view.getEntityId())) {
			QFilter perRoleIds = new QFilter("id", "in", BcmFunPermissionHelper.getRoleModel(Long.parseLong(RequestContext.get().getUserId()),
					"bcm_model", ApplicationTypeEnum.CM, view.getEntityId(), "47150e89000000ac"));
			qFilter.or(perRoleIds);
		}

		// The final list is the app filter, then the optional upgrade exclusion, then limited OR
		// role OR page-permission models. For example, a model passes if it has the app's report
		// type and sits in any one of the ORed sets.
		filters.add(qFilter.or(pagePermission));

		return filters;
	}




	private static void addSpecialFilter(String entryId, QFilter superId, IFormView view ) {

		// entryId is swapped for its parent page before the role lookup. The result of or is
		// ignored, so the extra models reach the caller only through superId itself.
		if(PAGE_MAP.containsKey(entryId)){
			entryId = PAGE_MAP.get(entryId);
		}
		QFilter roleIds = new QFilter("id", "in", BcmFunPermissionHelper.getRoleModel(Long.parseLong(RequestContext.get().getUserId()),
				"bcm_model", queryApp(view), entryId, "47150e89000000ac"));
		superId.or(roleIds);
	}


	/**
	 * 获取模型过滤条件
	 *
	 * @param view 当前页面
	 * @return List<QFilter>
	 */
	public static List<QFilter> getModelFilters(IFormView view) {
		// Starts from the model control's own filters, or a new list when it has none, and appends
		// three conditions.
		List<QFilter> qFilterList = ((BasedataEdit) view.getControl("model")).getQFilters();
		if (qFilterList == null) {
			qFilterList = new ArrayList<>(16);
		}
		QFilter qf = ModelUtil.getModelQfilterByApp(view);
		// In the rpt app, models with ReportType 1 are allowed alongside the app filter.
		if (RPT.equals(view.getFormShowParameter().getAppId())) {
			qf = qf.or(REPORT_TYPE, "=", "1");
		}
		List<QFilter> modelQFilters = new ArrayList<>(2);
		modelQFilters.add(qf);
		// Unlike getModelFilter, this keeps only upgraded models and adds no role or page
		// permissions.
		QFilter upgradedid = new QFilter("id", "in", UpgradeStatusUtil.getUpgradesModelIds());
		modelQFilters.add(upgradedid);
		QFilter superid = new QFilter("id", "in", MemberPermHelper.getLimitedModelListByUser());
		modelQFilters.add(superid);
		qFilterList.addAll(modelQFilters);
		return qFilterList;
	}

	/***
	 * <p>
	 * 根据模型获取模型下的财年
	 * </p>
	 *
	 * @param modelId
	 * @return 财年ComboItem List
	 */
	public static List<ComboItem> getFYComboItemByCurrentModel(Object modelId) {
		// Fiscal-year members of the model whose number starts with FY, ordered by dseq.
		QFilter qcf = new QFilter("model", "=", modelId);
		qcf.and("number", "like", "FY%");
		DynamicObjectCollection mcs = QueryServiceHelper.query("bcm_fymembertree", "number", new QFilter[] { qcf },
				"dseq");

		List<ComboItem> items = new ArrayList<>();
		List<String[]> keysAndValues = new ArrayList<>(mcs.size());

		// For languages other than simplified and traditional Chinese, the label is the bare
		// number; otherwise a localized year suffix is appended.
		boolean language = !Lang.get().equals(Lang.zh_CN) && !Lang.get().equals(Lang.zh_TW);
		for (int i = 0; i < mcs.size(); i++) {
			// Drops the two-character FY prefix that the like filter guarantees. The rest serves
			// as both the value and the base of the label.
			String number = mcs.get(i).getString("number").substring(2);
			String[] keysAndValue = new String[2];
			String year = ResManager.loadKDString("年", "ModelUtil_0", "fi-bcm-formplugin");
			keysAndValue[0] = language ? number : number + year;
			keysAndValue[1] = number;
			keysAndValues.add(keysAndValue);
		}
		// Each label/value pair is handed to a DynamicEnum that holds items, and items is returned
		// once all pairs are applied.
		keysAndValues.forEach(new DynamicEnum(items));
		return items;
	}

	public static List<ComboItem> getPeriodComboItemByModel(Object modelId) {
		List<ComboItem> items = new ArrayList<>();
		List<String[]> keysAndValues = new ArrayList<>();
		QFilter qcf = new QFilter("model", "=", modelId);
		// Matches month, quarter and half-year members. The model filter and this one both apply,
		// and rows come back sorted by number.
		QFilter qcf2 = new QFilter("number", "like", "M_M%");
		qcf2.or("number", "like", "Q_Q%");
		qcf2.or("number", "like", "HF_HF%");

		// try-with-resources closes the DataSet after every row is read.
		try (DataSet ds = QueryServiceHelper.queryDataSet("bcm", "bcm_periodmembertree",
				"number,name", new QFilter[] { qcf, qcf2 }, "number")) {
		Iterator<Row> iter = ds.iterator();
		while (iter.hasNext()) {
			Row row = iter.next();
			String[] keysAndValue = new String[2];
			keysAndValue[0] = row.getString("name");
			keysAndValue[1] = getPeriodValue(row.getString("number"));
			keysAndValues.add(keysAndValue);
		}
		}

		keysAndValues.forEach(new DynamicEnum(items));
		return items;
	}

	/***
	 * <p>
	 * 获取期间参数值
	 * </p>
	 * Q_Q1 -> Q1
	 *
	 * @param number
	 */
	private static String getPeriodValue(String number) {
		// Quarter numbers get prefix Q, half-year numbers HF, and months none. One leading zero of
		// the split part is dropped, so a split part of 03 gives 3 for a month number and Q3 for a
		// Q_Q number.
		String pre = "";
		if (number.startsWith("Q_Q")) {
			pre = "Q";
		}else if(number.startsWith("HF_HF")) {
			pre = "HF";
		}
		String temp = PeriodUtils.splitPeriod(number)[1];
		if (temp.startsWith("0")) {
			temp = temp.substring(1);
		}

		return pre + temp;
	}

	/**
	 * 根据应用获取模型过滤条件
	 *
	 * @param view
	 * @return QFilter
	 */
	public static QFilter getModelQfilterByApp(IFormView view) {
		ApplicationTypeEnum application = queryApp(view);

		// By default, matches models whose ReportType equals the application's own index. The
		// cases below remap some applications to other report types.
		QFilter qcf = new QFilter(REPORT_TYPE, "=", application.getOIndex());
		switch (application) {
			case IEP:
			case DI:
				qcf = new QFilter(REPORT_TYPE, "=", ApplicationTypeEnum.CM.getOIndex());
				break;
			case BGM:
				qcf = new QFilter(REPORT_TYPE, "=", ApplicationTypeEnum.BGMD.getOIndex());
				break;
			case EB:
				qcf = new QFilter(REPORT_TYPE, "=", ApplicationTypeEnum.EB.getOIndex());
				break;
			case BGC:
			case BGBD:
				qcf = new QFilter(REPORT_TYPE, "=", ApplicationTypeEnum.EB.getOIndex())
					.or(REPORT_TYPE, "=", ApplicationTypeEnum.BGMD.getOIndex());
				break;
			case FAF:
			case PA:
			case RSA:
			case IBA:
				// An always-true condition, so these applications see models of every report type.
				qcf = new QFilter("1", "=", 1);
                break;
			// 资产管理应用也返回CM、RPT、PUB下的模型
			case AEF:
				qcf = new QFilter(REPORT_TYPE, "in", Arrays.asList(
						ApplicationTypeEnum.CM.getOIndex(),
						ApplicationTypeEnum.RPT.getOIndex(),
					ApplicationTypeEnum.PUB.getOIndex()));
				break;
			case RPT:
				// RPT starts from the admin model filter. It adds CM models when the page or its
				// parent is in the cross-model list, or when the parent's entity id is contained
				// in the text apphome.
				qcf = BcmFunPermissionHelper.getRptAdminModelQFilter();
				IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
				if (getAllowPageList().contains(view.getEntityId())
						|| (parentView != null && (getAllowPageList().contains(parentView.getEntityId()) || APP_HOME.contains(parentView.getEntityId())))) {
					qcf.or(new QFilter(REPORT_TYPE, "=", ApplicationTypeEnum.CM.getOIndex()));
				}
				break;
			default:
				break;
		}

		return qcf;
	}

	/**
	 * 当前用户在指定应用下的权限表上所有需要过滤的的父维度成员集合
	 *
	 * @param entityName 权限表名称
	 * @param appNum     应用编码
	 * @param permItem   权限项
	 * @return List
	 */
	public static List<Long> getParPermItemModels(String entityName, String appNum, String permItem) {
		// Child pages are checked against their parent's permissions.
		if(PAGE_CHILD2PAR.containsKey(entityName)){
			entityName = PAGE_CHILD2PAR.get(entityName);
		}
		HasPermDimObjResult perResult = PermissionServiceHelper.getHasPermDimObjs(RequestContext.get().getCurrUserId(), AppMetadataCache.getAppInfo(appNum).getId(),
				entityName, permItem);

		// An empty list here stands for permission on every dimension object.
		if (perResult.hasAllDimObjPerm()) {
			return new ArrayList<>(0);
		} else {
			return perResult.getHasPermDimObjs();
		}
	}

	/**
	 * 获取有权限的模型ID
	 *
	 * @param view
	 */
	public static Set<Long> getHasPermissionModels(IFormView view) {
		// A null view gives an empty set. Otherwise the ids of models passing getModelFilter are
		// collected, and the set removes duplicates.
		if (view == null) {
			return Sets.newHashSet();
		}
		List<QFilter> filters = getModelFilter(view);
		return QueryServiceHelper.query("bcm_model", "id", filters.toArray(filters.toArray(new QFilter[] {}))).stream()
				.map(m -> m.getLong("id")).collect(Collectors.toSet());
	}
}
