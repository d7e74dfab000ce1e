/*
 * Backs the parameter page where a merge-flow schedule is configured. It reads back any earlier
 * setting and lets the user pick a scenario, year, period and several entity members. sendConfig
 * writes them out as the JSON read by MergeFlowNewOperator. The entity field shows only display
 * text, while the page cache under "entity" holds the JSON list of selected member maps. The two
 * are kept in step by afterCreateNewData, closedCallBack and propertyChanged, and sendConfig reads
 * the cache, not the field.
 */
package kd.fi.bcm.task.mergeflow;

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

/**
 * 合并流程插件
 */
public class MergeFlowParamPlugin extends AbstractBaseFormPlugin implements IScheduleSubPage {

	/**
	 * These fields are registered as single-member pickers of the LEAF type in initialize.
	 */
	private static final List<String> dimKeys = Arrays.asList("scenario", "year",
			"period");

	@Override
	public void initialize() {
		super.initialize();
		Map<String, SingleF7TypeEnum> map = new HashMap<>();
		asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
		initSingleMemberF7(map);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("entity");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		Map<String, Object> sceneParam = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("initdata");
		// A non-zero scenario in the initdata custom parameter overrides the saved one and locks
		// the field. A zero id or missing entry leaves the saved value editable.
		Long scenarioId = sceneParam.get("scenario") == null ? null : (Long) ((Map) sceneParam.get("scenario")).get("id");
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		Map<String, Object> configMap = new HashMap<>(16);
		String configStr = getConfigFromFormShowParameter();
		if (!StringUtils.isBlank(configStr)) {
			configMap = SerializationUtils.fromJsonString(configStr, Map.class);
		}
		this.getModel().setValue("scenario", configMap.get("scenario"));
		if (scenarioId != null && scenarioId != 0L) {
			this.getModel().setValue("scenario", scenarioId);
			this.getView().setEnable(false, "scenario");
		}
		// When editing an existing plan, the scenario cannot be changed even if initdata gave
		// none.
		if (OperationStatus.EDIT == status) {
			this.getView().setEnable(false, "scenario");
		}
		this.getModel().setValue("year", configMap.get("year"));
		this.getModel().setValue("period", configMap.get("period"));
		// 组织初始化
		Object entityObj = configMap.get("entity");
		// A saved entity list is turned back into display text, and its JSON is restored into the
		// page cache so that sendConfig still finds it without a new selection.
		if (entityObj instanceof List<?>) {
			List<Map<String, String>> multiEntitys = (List<Map<String, String>>) entityObj;
			if (!CollectionUtil.isEmpty(multiEntitys)) {
				StringBuilder showName = new StringBuilder();
				for (Map<String, String> item : multiEntitys) {
					buildMultiF7ShowName(showName, item.get("name"), item.get("number"), Integer.parseInt(item.get("scope")));
				}
				// Drops the final character of the joined text; the non-empty check above keeps
				// this from running on an empty list.
				this.getModel().setValue("entity", showName.substring(0, showName.length() - 1));
			}
			this.getPageCache().put("entity", SerializationUtils.toJsonString(multiEntitys));
		}
		// New settings default to status "1" (commit) and currency option "0", which the operator
		// maps to EC.
		String opType = (String) configMap.get("mergeflowstatus");
		getModel().setValue("mergeflowstatus", opType == null ? "1" : opType);
		String ecOrPc = (String) configMap.get("comfortablecurrency");
		getModel().setValue("comfortablecurrency", ecOrPc == null ? "0" : ecOrPc);
	}

	@Override
	public long getModelId() {
		// The form must be opened with a "model" custom parameter; its value is unboxed directly.
		return (Long) getFormCustomParam("model");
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
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		if ("mergeflowstatus".equals(propName)) {
			// The currency option is shown only for statuses 1 and 2, the only operations that
			// pass it to the merge service.
			getView().setVisible("1".equals(e.getChangeSet()[0].getNewValue()) || "2".equals(e.getChangeSet()[0].getNewValue()),
					"currencyflex");
		} else if ("entity".equals(propName) && StringUtils.isBlank((String)e.getChangeSet()[0].getNewValue())) {
			// Clearing the entity text also drops the cached member list, so sendConfig then
			// reports that no organisation was chosen.
			getPageCache().remove("entity");
		}
	}

	/**
	 * 弹出多成员选择页面
	 *
	 */
	private void showMultiMemberF7() {
		long modelId = this.getModelId();
		DynamicObject dim = MemberReader.getDimensionDynById(
				MemberReader.getDimensionIdByNum(modelId, "Entity"));
		// Without an Entity dimension in the model, no picker opens.
		if (dim == null) {
			return;
		}
		// sign 给控件传一个标识
		String number = "Entity".toLowerCase(Locale.ENGLISH);
		FormShowParameter para = new FormShowParameter();
		para.setFormId("bcm_mulmemberf7base_tem");
		para.getOpenStyle().setShowType(ShowType.Modal);
		Map<String, Object> params = new HashMap<>();
		params.put("dimension", dim.getInt("dseq") + "");
		params.put("KEY_MODEL_ID", String.valueOf(modelId));
		params.put("sign", number);
		para.setCustomParams(params);
		para.setCaption(dim.getString("name"));
		IFormView view = this.getView();
		// The lower-case "entity" becomes the callback action id, which closedCallBack matches
		// case-insensitively and then reuses as the model field and cache key.
		CloseCallBack closeCallBack = new CloseCallBack(this, number);
		para.setCloseCallBack(closeCallBack);
		view.showForm(para);

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		String key = evt.getActionId();
		if ("Entity".equalsIgnoreCase(key)) {
			Object returnData = evt.getReturnData();
			if (returnData != null) {
				DynamicObjectCollection doc = (DynamicObjectCollection) returnData;
				MultiF7Results multiF7Results = MultiF7Results.buildParam(doc);
				if (multiF7Results != null) {
					List<Map<String, String>> list = multiF7Results.toList();
					// An empty selection clears both the display text and the cache; otherwise
					// both are replaced by the new selection.
					if (list.isEmpty()) {
						this.getModel().setValue(key, null);
						this.getPageCache().remove(key);
					} else {
						this.getModel().setValue(key, multiF7Results.getShowText());
						this.getPageCache().put(key, SerializationUtils.toJsonString(list));
					}
				}
			}
		}

	}

	@Override
	public String sendConfig() {
		// The scenario and a cached entity list are required. Year and period are not checked
		// here, and an unset one is written as 0.
		IDataModel model = this.getModel();
		DynamicObject sceneDyn = (DynamicObject)model.getValue("scenario");
		if(sceneDyn == null){
			throw new KDBizException(ResManager.loadKDString("请选择“情景”。", "MergeFlowParamPlugin_1", "fi-bcm-formplugin"));
		}
		String multiEntityStr = this.getPageCache().get("entity");
		if(StringUtils.isBlank(multiEntityStr)){
			throw new KDBizException(ResManager.loadKDString("请选择“组织”。", "MergeFlowParamPlugin_2", "fi-bcm-formplugin"));
		}

		Map<String, Object> result = new HashMap<>(16);
		result.put("scenario", getDynId(sceneDyn));
		result.put("year", getDynId((DynamicObject) model.getValue("year")));
		result.put("period", getDynId((DynamicObject) model.getValue("period")));
		result.put("entity", SerializationUtils.fromJsonString(multiEntityStr, List.class));
		// Both option values are stored as strings, which the operator parses with
		// Integer.parseInt and compares to "0".
		result.put("mergeflowstatus", model.getValue("mergeflowstatus").toString());
		result.put("comfortablecurrency", model.getValue("comfortablecurrency").toString());
		return SerializationUtils.toJsonString(result);
	}

	@Override
	public Long sendScene() {
		DynamicObject sceneDyn = (DynamicObject) this.getModel().getValue("scenario");
		return this.getDynId(sceneDyn);
	}

	/**
	 * Returns 0L for an unset field instead of null.
	 */
	private Long getDynId(DynamicObject dyn){
		if(dyn != null){
			return dyn.getLong("id");
		}
		return 0L;
	}
}
