/*
 * Works out which model (and, for some callers, scenario or other dimensions) the current user has
 * selected on a form, and writes such selections back. getUserSelectAfterCreateNewData first takes
 * a selection from the guide page. Failing that, it loads the user's stored selection for the
 * form's application. It then checks that model against the model ids the user is permitted and,
 * if needed, swaps in a permitted id or shows a notice and returns null. The save methods skip
 * null or "0" model ids and pass everything else to UserSelectServiceHelper. A static map turns
 * lowercase UI keys into dimension numbers.
 */
package kd.fi.bcm.formplugin.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.sdk.annotation.SdkDeprecated;

public class UserSelectUtil {

	/**
	 * Only getF7SelectId writes to this logger.
	 */
	private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(UserSelectUtil.class);

	public static final String model = "model";

	public static final String year = "year";

	public static final String period = "period";

	public static final String scene = "scenario";

	public static final String entity = "entity";

	public static final String currency = "currency";

	public static final String version = "version";

	public static final String cslScheme = "cslscheme";
	
	public static final String TEMPLATECATALOG = "templatecatalog";

	/**
	 * Filled once in the static block. The keys model, cslscheme and templatecatalog have no entry
	 * here.
	 */
	private static final Map<String, String> DimNum2UIKeyMap = new HashMap<>();

	static {
		DimNum2UIKeyMap.put(UserSelectUtil.year, PresetConstant.FY_DIM);
		DimNum2UIKeyMap.put(UserSelectUtil.period, PresetConstant.PERIOD_DIM);
		DimNum2UIKeyMap.put(UserSelectUtil.scene, PresetConstant.SCENE_DIM);
		DimNum2UIKeyMap.put(UserSelectUtil.entity, PresetConstant.ENTITY_DIM);
		DimNum2UIKeyMap.put(UserSelectUtil.currency, PresetConstant.CURRENCY_DIM);
		DimNum2UIKeyMap.put(UserSelectUtil.version, DimTypesEnum.VERSION.getNumber());

	}

	/**
	 * Lowercases each key with the English locale before the lookup. Unknown keys add null, so the
	 * result keeps the input's length and order; for example ["Year", "Model"] gives [FY_DIM,
	 * null].
	 */
	public final static List<String> getStandardDimKeys(Collection<String> c) {
		List<String> keys = new ArrayList<>();
		c.forEach(e -> keys.add(DimNum2UIKeyMap.get(e.toLowerCase(Locale.ENGLISH))));
		return keys;
	}

	@SdkDeprecated
	public static String getDimensionByKey(String key) {
		// Only appends a suffix, so "entity" gives "entity.dimension".
		return key + ".dimension";
	}

	@SdkDeprecated
	public static String getF7SelectId(IFormView formView, String f7key) {
		// An empty field, an id of "0" and any exception (which is logged) all come back as null.
		String f7SelectId = null;
		try {
			DynamicObject dynamicObject = (DynamicObject) formView.getModel().getValue(f7key);
			if (dynamicObject == null) {
				return null;
			}
			f7SelectId = dynamicObject.getString("id");
		} catch (Exception e) {
			log.error("error", e);
		}
		return f7SelectId == null || f7SelectId.equals("0") ? null : f7SelectId;
	}

	@SdkDeprecated
	public static String getModelIdAfterCreateNewData(IFormView formView, String model, boolean byForm) {
		UserSelectModel userselect = getUserSelectAfterCreateNewData(formView, model, byForm);
		// When the argument is "scenario", this returns the resolved scene id instead of the model
		// id. If no selection was resolved, it falls back to the F7 value of the field with that
		// name.
		if (UserSelectUtil.scene.equals(model) && userselect != null) {
			return userselect.getScene();
		}
		if (userselect != null) {
			return userselect.getModel();
		}
		return getF7SelectId(formView, model);
	}

	@SdkDeprecated
	public static String getModelIdAfterCreateNewData(IFormView formView, String model) {
		// The cache key is the page id plus the model argument. A second call on the same page and
		// thread with the same key returns the first result.
		return (String) ThreadCache.get(formView.getPageId() + model,
				() -> getModelIdAfterCreateNewData(formView, model, false));
	}

	public static UserSelectModel getUserSelectAfterCreateNewData(IFormView formView, String model, boolean byForm) {
		// A selection from the guide page is returned as it is, without any of the permission
		// checks below.
		UserSelectModel userSelect = GuidePageUtils.getUserSelectAfterCreateNewData(formView);
		if (userSelect != null) {
			return userSelect;
		}
		String modelId = "";
		userSelect = new UserSelectModel();
		ApplicationTypeEnum application = ModelUtil.queryApp(formView);
		String formsign = formView.getFormShowParameter().getFormId();
		if (StringUtils.isEmpty(modelId) || modelId.equals("0")) {
			if (byForm) {
				// byForm reads the record kept for this form id with a fixed field list; otherwise
				// the form's default fields are read for the application.
				userSelect = UserSelectServiceHelper.getUserSelectByForm(RequestContext.get().getUserId(),
						"issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel",application, formsign);
			} else {
				userSelect = UserSelectServiceHelper.getUserSelect(RequestContext.get().getUserId(),
						UserSelectServiceHelper.getDefaultFileds(formsign), application);
			}
			// A missing record or model becomes "0", so that Long.valueOf below always has a
			// number to parse.
			if (userSelect == null || userSelect.getModel() == null || userSelect.getModel().equals("0")) {
				modelId = "0";
			} else {
				modelId = userSelect.getModel();
			}
		}
		
		// Starts from the models limited to this user in this application; the result can be null
		// and is handled below.
		Set<Long> permIdSet = MemberPermHelper.getLimitedModelListByUser(application);
		// When this check is false, only the set from MemberPermHelper is used to validate the
		// model.
		if(checkConfigParam(formView)) {
			// The workbench back view is checked with the report list's permissions.
			String entityId = "bcm_report_workbenchback".equals(formView.getEntityId())?"bcm_report_list":formView.getEntityId();
			Map<ApplicationTypeEnum, Set<Long>> app2permids = BcmFunPermissionHelper.getEffectiveByPermModel(entityId);
			Set<Long> haspermids;
			// DI applications use the CM permission set
			if(ApplicationTypeEnum.DI == application) {
				haspermids = app2permids.getOrDefault(ApplicationTypeEnum.CM, Collections.emptySet());
			}else {
				haspermids = app2permids.getOrDefault(application, Collections.emptySet());
			}
			// Model ids granted to the user through roles on bcm_model under a fixed permission
			// item; a null result is treated as empty.
			Set<Long> perRoleids = BcmFunPermissionHelper.getRoleModel(Long.parseLong(RequestContext.get().getUserId()), "bcm_model",application,entityId, "47150e89000000ac");
			//赋权+列表授权合并
			if(permIdSet == null) {
				permIdSet = Sets.newHashSet();
			}
			if(perRoleids == null) {
				perRoleids = Collections.emptySet();
			}
			permIdSet.addAll(perRoleids);
			permIdSet.addAll(haspermids);
			// For report applications, pages on the allow list also get consolidation (CM) grants.
			// Other pages are reduced to report-side models only.
			if(application == ApplicationTypeEnum.RPT) {
				boolean userParm = ModelUtil.getAllowPageList().stream().anyMatch(x -> x.equals(entityId));
				if(userParm) {
					Set<Long> hascmpermModelids = BcmFunPermissionHelper.getEffectiveByPermModel(entityId,ApplicationTypeEnum.CM);
					Set<Long> perRoleModelids = BcmFunPermissionHelper.getRoleModel(RequestContext.get().getCurrUserId(),
							"bcm_model",ApplicationTypeEnum.CM,entityId,"47150e89000000ac");
					//合并管理体系
					permIdSet.addAll(hascmpermModelids);
					permIdSet.addAll(perRoleModelids);
				}else {
					//清空CM体系
					permIdSet = Sets.newHashSet(haspermids);
					//过滤角色权限中的报表体系
					if(!perRoleids.isEmpty()) {
						 // Role-granted models are added back only if their reporttype is RPT or
						 // PUB, using one query on bcm_model.
						 QFilter filter = new QFilter("id", "in", perRoleids);
						 filter.and(new QFilter("reporttype","in",Lists.newArrayList(ApplicationTypeEnum.RPT.getOIndex(),ApplicationTypeEnum.PUB.getOIndex())));
						 DynamicObjectCollection docs = QueryServiceHelper.query("bcm_model", "id", new QFilter[] { filter });
						 if(docs.size()>0) {
							 permIdSet.addAll(docs.stream().map(d->d.getLong("id")).collect(Collectors.toList()));
						 }
					}
				}
			}
		}
		
		// If the stored model is not permitted, the first id the set's iterator yields takes its
		// place, not a chosen default. A stored "0" is never a permitted id, so it is always
		// replaced this way. If the stored selection was null, a new one is created to carry the
		// id.
		if (permIdSet != null && permIdSet.size() > 0) {
			if (!permIdSet.contains(Long.valueOf(modelId))) {
				modelId = String.valueOf(permIdSet.iterator().next());
				if(userSelect == null) {userSelect = new UserSelectModel();}
				userSelect.setModel(modelId);
			}
		} else {
			// With no permitted models, managers get null with no message. Everyone else gets a
			// notice whose wording differs for report applications, and then gets null.
			if (MemberPermHelper.isManager(application)) {return null;}
			switch (application) {
			case RPT:
				formView.showTipNotification(ResManager.loadKDString("无任何报表体系权限，请联系体系管理员。",
						"UserSelectUtil_0", "fi-bcm-formplugin"));
				break;
			default:
				formView.showTipNotification(ResManager.loadKDString("无任何体系权限，请先创建体系。",
						"UserSelectUtil_1", "fi-bcm-formplugin"));
				break;
			}
			return null;
		}
		return userSelect;
	}
	
	private static final Set<String> manaModelViews = Sets.newHashSet("bcm_dimensionmanager","bcm_extendsmanager");
	/**
	 * Returns false only for the dimension manager and extends manager views while the global
	 * parameter isDimLmtAdmin is on. This skips merging the list and role grants.
	 */
	private static boolean checkConfigParam(IFormView formView) {
		String entityId =  formView.getEntityId();
		if(manaModelViews.contains(entityId) && ConfigServiceHelper.getGlobalBoolParam("isDimLmtAdmin")) {
			return false;
		}
		return true;
	}
	
	public static UserSelectModel getDmUserSelectAfterCreateNewData(IFormView formView) {
		// Same guide-page shortcut as above; otherwise the stored data-model selection for the
		// form's application is returned without any permission filtering.
		UserSelectModel userSelect = GuidePageUtils.getUserSelectAfterCreateNewData(formView);
		if (userSelect != null) {
			return userSelect;
		}
		ApplicationTypeEnum application = ModelUtil.queryApp(formView);
		return UserSelectServiceHelper.getDmUserSelectByForm(RequestContext.get().getUserId(),
				"issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel",application);
	}

	public static void saveUserSelectWhenModelChange(IFormView formView, String modelId) {

		ApplicationTypeEnum application = ModelUtil.queryApp(formView);
		// Stores only the model, with onlyModel set to true.
		savetUserSelectOnlyModel(modelId, application);

	}

	public static void saveUserSelectWhenModelChange(IFormView formView, String modelId, String scenarioId) {

		ApplicationTypeEnum application = ModelUtil.queryApp(formView);
		savetUserSelectOnlyModel(modelId, scenarioId, application);

	}

	@SdkDeprecated
	public static DynamicObject getUserSelectDynamicObject(String selectFileds, ApplicationTypeEnum application) {
		return UserSelectServiceHelper.getUserSelectDynamicObject(RequestContext.get().getUserId(), selectFileds, application);
	}

	@SdkDeprecated
	public static String buildOtherSelectFileds(List<String> fileds) {
		List<String> selectFileds = new ArrayList<>();
		selectFileds.add("issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel");
		selectFileds.addAll(fileds);
		return String.join(",", selectFileds);
	}

	public static void savetUserSelectOnlyModel(String modelId, ApplicationTypeEnum application) {
		// A null or "0" id writes nothing.
		if (modelId == null || (modelId != null && modelId.equals("0"))) {
			return;
		}
		UserSelectModel userSelectModel = new UserSelectModel();
		userSelectModel.setModel(modelId);
		userSelectModel.setModifier(RequestContext.get().getUserId());
		userSelectModel.setApplication(application);
		userSelectModel.setOnlyModel(true);
		UserSelectServiceHelper.saveUserSelect(userSelectModel);
	}
	
	public static void savetDmUserSelectModel(String dmmodelId, ApplicationTypeEnum application) {
		if (dmmodelId == null || (dmmodelId != null && dmmodelId.equals("0"))) {
			return;
		}
		UserSelectModel userSelectModel = new UserSelectModel();
		// The same id is stored as both the model and the data model.
		userSelectModel.setModel(dmmodelId);
		userSelectModel.setDmmodel(dmmodelId);
		userSelectModel.setModel(dmmodelId);
		userSelectModel.setModifier(RequestContext.get().getUserId());
		userSelectModel.setApplication(application);
		userSelectModel.setOnlyModel(true);
		UserSelectServiceHelper.saveUserSelect(userSelectModel);
	}
	

	public static void savetUserSelectOnlyModel(String modelId, String scenarioId, ApplicationTypeEnum application) {
		if (modelId == null || (modelId != null && modelId.equals("0"))) {
			return;
		}
		UserSelectModel userSelectModel = new UserSelectModel();
		userSelectModel.setModel(modelId);
		userSelectModel.setScene(scenarioId);
		userSelectModel.setModifier(RequestContext.get().getUserId());
		userSelectModel.setApplication(application);
		// onlyModel is false because the scenario is stored with the model; the scenario id itself
		// is not checked.
		userSelectModel.setOnlyModel(false);
		UserSelectServiceHelper.saveUserSelect(userSelectModel);
	}

	@SDKMark
	public static void savetUserSelect(UserSelectModel userSelectModel) {
		// Saves only when the model id is set and not "0". The entity (org) is then also written
		// for that user and model, but only when modifier, model and org are all non-empty; the
		// two ids are converted with LongUtil.
		if (userSelectModel == null) {
			return;
		}
		String modelId = userSelectModel.getModel();
		if (modelId != null && !modelId.equals("0")) {
			UserSelectServiceHelper.saveUserSelect(userSelectModel);
			if (StringUtils.isNotEmpty(userSelectModel.getModifier())
					&& StringUtils.isNotEmpty(userSelectModel.getModel())
					&& StringUtils.isNotEmpty(userSelectModel.getOrg())) {
				UserSelectServiceHelper.setEntity(LongUtil.toLong(userSelectModel.getModifier()),
						LongUtil.toLong(userSelectModel.getModel()), userSelectModel.getOrg());
			}
		}
	}

	/**
	 * Reads the current user's stored selection for the given model id and application.
	 */
	public static DynamicObject getUserSelectById(String modelid, String selectFileds, ApplicationTypeEnum application) {
		return UserSelectServiceHelper.getUserSelectDynamicObject(modelid, RequestContext.get().getUserId(), selectFileds, application);
	}

	public static DynamicObject getUserSelectModel(String selectFileds, ApplicationTypeEnum application) {
		return UserSelectServiceHelper.getUserSelectDynamicObject(RequestContext.get().getUserId(), selectFileds, application);
	}

	public static Map<String, String> getUserSelectMapById(String modelid, String selectFileds, ApplicationTypeEnum application,
			List<String> dimKeys) {
		// Each requested key maps to the record's string value for that key. When no record is
		// found, the map is empty rather than null.
		Map<String, String> map = new HashMap<>(8);
		DynamicObject userselect = getUserSelectById(modelid, selectFileds, application);
		if (userselect != null) {
			for (String key : dimKeys) {
				map.put(key, userselect.getString(key));
			}
		}
		return map;

	}
}
