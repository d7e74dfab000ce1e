/*
 * Backs the parameter sub-page of the reminder schedule plan. afterCreateNewData restores
 * scenario, year, period, the organization selection and the reminder type from a saved JSON
 * config. Clicking the entity field opens a modal multi-member selector, whose result comes back
 * through closedCallBack. The structured organization list is kept in the page cache under
 * "entity", while the field shows only display text, and propertyChanged drops the cache when that
 * text is cleared. sendConfig validates the page and serializes the same keys that
 * MergeReminderOperator reads.
 */
package kd.fi.bcm.task.mergereminder;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.task.common.IScheduleSubPage;

public class MergeReminderParamPlugin extends AbstractBaseFormPlugin implements IScheduleSubPage {

	/**
	 * These three fields get single-member leaf F7 pickers, set up in initialize.
	 */
	private static final List<String> dimKeys = Arrays.asList("scenario", "year", "period");

	@Override
	public void initialize() {
		super.initialize();
		Map<String, SingleF7TypeEnum> map = new HashMap<>();
		asMapF7toType(MergeReminderParamPlugin.dimKeys, SingleF7TypeEnum.LEAF, map);
		initSingleMemberF7(map);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// initdata comes from the caller's custom parameters; its scenario entry, when present, is
		// a map holding an id.
		Map<String, Object> sceneParam = (Map<String, Object>) getView().getFormShowParameter().getCustomParam("initdata");
		Long scenarioId = sceneParam.get("scenario") == null ? null : (Long) ((Map<String, Object>) sceneParam.get("scenario")).get("id");
		OperationStatus status = getView().getFormShowParameter().getStatus();
		Map<String, Object> configMap = new HashMap<>(16);
		String configStr = getConfigFromFormShowParameter();
		if (!StringUtils.isBlank(configStr)) {
			configMap = SerializationUtils.fromJsonString(configStr, Map.class);
		}
		// The saved scenario is applied first. A nonzero scenario from initdata then overrides it
		// and locks the field, and edit mode also locks it.
		getModel().setValue("scenario", configMap.get("scenario"));
		if (scenarioId != null && scenarioId != 0) {
			getModel().setValue("scenario", scenarioId);
			getView().setEnable(false, "scenario");
		}
		if (OperationStatus.EDIT == status) {
			getView().setEnable(false, "scenario");
		}
		getModel().setValue("year", configMap.get("year"));
		getModel().setValue("period", configMap.get("period"));
		Object entityObj = configMap.get("entity");
		if (entityObj instanceof List) {
			List<Map<String, String>> multiEntitys = (List<Map<String, String>>) entityObj;
			if (!CollectionUtil.isEmpty(multiEntitys)) {
				StringBuilder showName = new StringBuilder();
				for (Map<String, String> item : multiEntitys) {
					// The last character of the built text is cut off below, which assumes each
					// appended entry ends with one separator. Scope must be an integer string, or
					// parseInt throws.
					buildMultiF7ShowName(showName, item.get("name"), item.get("number"), Integer.parseInt(item.get("scope")));
				}
				getModel().setValue("entity", showName.substring(0, showName.length() - 1));
			}
			// The cache keeps the structured list, even when it is empty, for sendConfig, because
			// the field holds only display text.
			getPageCache().put("entity", SerializationUtils.toJsonString(multiEntitys));
		}
		String opType = (String) configMap.get("remindertype");
		getModel().setValue("remindertype", opType);
	}


	/**
	 * 打开多成员F7列表
	 */
	private void showMultiMemberF7() {
		long modelId = getModelId();
		DynamicObject dim = MemberReader.getDimensionDynById(MemberReader.getDimensionIdByNum(modelId,
				"Entity"));
		if (dim == null) {
			return;
		}
		// Lower-case "entity" is both the selector's sign and the callback action id.
		// closedCallBack compares it case-insensitively and reuses it as the field and cache key.
		String number = "Entity".toLowerCase(Locale.ENGLISH);
		FormShowParameter para = new FormShowParameter();
		para.setFormId("bcm_mulmemberf7base_tem");
		para.getOpenStyle().setShowType(ShowType.Modal);
		Map<String, Object> params = new HashMap<>();
		// The selector receives the dimension sequence and the model id as strings.
		params.put("dimension", dim.getInt("dseq") + "");
		params.put("KEY_MODEL_ID", String.valueOf(modelId));
		params.put("sign", number);
		para.setCustomParams(params);
		para.setCaption(dim.getString("name"));
		IFormView view = getView();
		CloseCallBack closeCallBack = new CloseCallBack(this, number);
		para.setCloseCallBack(closeCallBack);
		view.showForm(para);
	}

	/**
	 * Requires the form's "model" custom parameter to be a Long; unboxing a missing one throws.
	 */
	@Override
	public long getModelId() {
		return (Long) getFormCustomParam("model");
	}

	@Override
	public String sendConfig() {
		IDataModel model = this.getModel();
		DynamicObject sceneDyn = (DynamicObject) model.getValue("scenario");
		if (sceneDyn == null) {
			throw new KDBizException(ResManager.loadKDString("请选择“情景”。", "MergeReminderParamPlugin_1", "fi-bcm-formplugin", new Object[]{}));
		}
		String multiEntityStr = getPageCache().get("entity");
		if (StringUtils.isBlank(multiEntityStr)) {
			throw new KDBizException(ResManager.loadKDString("请选择“组织”。", "MergeReminderParamPlugin_2", "fi-bcm-formplugin", new Object[]{}));
		}
		Object reminderType = model.getValue("remindertype");
		if (reminderType == null) {
			throw new KDBizException(ResManager.loadKDString("请选择操作选项。", "MergeReminderParamPlugin_3", "fi-bcm-formplugin", new Object[]{}));
		}
		Map<String, Object> result = new HashMap<>(16);
		result.put("scenario", getDynId(sceneDyn));
		result.put("year", getDynId((DynamicObject) model.getValue("year")));
		result.put("period", getDynId((DynamicObject) model.getValue("period")));
		// The cached JSON is parsed back so that entity is stored as a nested list rather than a
		// string.
		result.put("entity", SerializationUtils.fromJsonString(multiEntityStr, List.class));
		result.put("remindertype", reminderType.toString());
		return SerializationUtils.toJsonString(result);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if ("entity".equals(key)) {
			showMultiMemberF7();
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners("entity");
	}

	@Override
	public Long sendScene() {
		DynamicObject sceneDyn = (DynamicObject) this.getModel().getValue("scenario");
		return getDynId(sceneDyn);
	}

	/**
	 * Returns 0 for an empty field, the same value the operator uses as its default for year and
	 * period.
	 */
	private Long getDynId(DynamicObject dyn) {
		if (dyn != null) {
			return (Long) dyn.getLong("id");
		}
		return 0L;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		String key = evt.getActionId();
		if ("Entity".equalsIgnoreCase(key)) {
			Object returnData = evt.getReturnData();
			if (returnData != null) {
				DynamicObjectCollection doc = (DynamicObjectCollection) returnData;
				// A selection that resolves to an empty list clears both the field and the cache,
				// so sendConfig then rejects the page.
				MultiF7Results multiF7Results = MultiF7Results.buildParam(doc);
				if (multiF7Results != null) {
					List<Map<String, String>> list = multiF7Results.toList();
					if (list.isEmpty()) {
						this.getModel().setValue(key, null);
						getPageCache().remove(key);
					} else {
						this.getModel().setValue(key, multiF7Results.getShowText());
						getPageCache().put(key, SerializationUtils.toJsonString(list));
					}
				}
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		// Clearing the field text by hand also removes the cached list, keeping the two in step.
		if ("entity".equals(propName) && StringUtils.isBlank((String) e.getChangeSet()[0].getNewValue())) {
			getPageCache().remove("entity");
		}
	}
}
