/*
 * Settings sub-page for the carry-forward scheduled task. Scenario, year and period use
 * single-member leaf pickers. Organisations are chosen in a modal multi-member picker whose result
 * is kept as JSON in the page cache, while the entity field shows only display text.
 * afterCreateNewData restores a saved configuration into the fields and cache, and sendConfig
 * turns them back into the JSON the operator reads, so both must agree on the keys scenario, year,
 * period and entity.
 */
package kd.fi.bcm.task.carryperiod;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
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
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.task.common.IScheduleSubPage;

/**
 * 期初结转-智能调度任务插件
 *
 */
public class CarryPeriodPlugin extends AbstractBaseFormPlugin implements IScheduleSubPage {

	/**
	 * Fields bound to single-member pickers; initialize maps each of them to
	 * SingleF7TypeEnum.LEAF.
	 */
	private static final List<String> dimKeys = Arrays.asList("scenario", "year", "period");

	@Override
	public void initialize() {
		super.initialize();
		Map<String, SingleF7TypeEnum> map = new HashMap();
		this.asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
		this.initSingleMemberF7(map);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Clicks on entity are routed to click, which opens the multi-member picker.
		this.addClickListeners("entity");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 加载原始配置数据，进行数据的反显
		Map<String, Object> sceneParam = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("initdata");
		Long scenarioId = sceneParam.get("scenario") == null ? null :
				(Long) ((Map) sceneParam.get("scenario")).get("id");

		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		String configStr = getConfigFromFormShowParameter();
		Map<String, Object> configMap = new HashMap<>(16);
		// Without a saved configuration, configMap stays empty, so each setValue below receives
		// null and the fields start blank.
		if(!StringUtils.isBlank(configStr)){
			configMap = SerializationUtils.fromJsonString(configStr, Map.class);
		}
		// The saved scenario is set first and then overwritten by a non-zero scenario id from
		// initdata, which also locks the field. Edit status locks it as well.
		this.getModel().setValue("scenario", configMap.get("scenario"));
		if (null != scenarioId && scenarioId != 0L) {
			this.getModel().setValue("scenario", scenarioId);
			this.getView().setEnable(false, new String[]{"scenario"});
		}
		if (OperationStatus.EDIT == status) {
			this.getView().setEnable(false, new String[]{"scenario"});
		}
		this.getModel().setValue("year", configMap.get("year"));
		this.getModel().setValue("period", configMap.get("period"));
		// Saved organisations are rebuilt into one display string and also written back to the
		// page cache, so sendConfig works even if the picker is never reopened.
		if(configMap.get("entity") instanceof List){
			List<Map<String, String>> multiDim = (List<Map<String, String>>)configMap.get("entity");
			if (!CollectionUtil.isEmpty(multiDim)) {
				StringBuilder showName = new StringBuilder();
				for (Map<String, String> item : multiDim) {
					buildMultiF7ShowName(showName, item.get("name"), item.get("number"), Integer.parseInt(item.get("scope")));
				}
				// Drops the builder's final character as a trailing separator; this runs only for
				// a non-empty multiDim.
				this.getModel().setValue("entity", showName.substring(0, showName.length() - 1));
				this.getPageCache().put(DimTypesEnum.ENTITY.getNumber(), SerializationUtils.toJsonString(multiDim));
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if ("entity".equals(key)) {
			showMultiMemberF7("Entity");
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		// Clearing year also clears period. Clearing entity, to null or empty text, drops the
		// cached selection, so sendConfig then rejects the configuration. Only the first entry of
		// the change set is inspected.
		if ("year".equals(propertyName) && e.getChangeSet()[0].getNewValue() == null) {
			this.getModel().setValue("period", null);
		} else if ("entity".equals(propertyName)
				&& (e.getChangeSet()[0].getNewValue() == null || StringUtils.isEmpty(e.getChangeSet()[0].getNewValue().toString()))) {
			this.getPageCache().remove(DimTypesEnum.ENTITY.getNumber());
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String key = closedCallBackEvent.getActionId();
		// Action id Entity matches the callback registered in showMultiMemberF7. Null return data
		// leaves the field and cache unchanged, while an empty collection clears both.
		if (closedCallBackEvent.getReturnData() != null && "Entity".equals(key)) {
			DynamicObjectCollection doc = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
			MultiF7Results mps = MultiF7Results.buildParam(doc);
			if (doc.isEmpty()) {
				this.getModel().setValue(key, null);
				this.getPageCache().remove(key);
			} else {
				this.getModel().setValue(key, mps.getShowText());
				// The cache keeps the full selection list as JSON, while the field shows only the
				// display text.
				this.getPageCache().put(key, SerializationUtils.toJsonString(mps.toList()));
			}
		}
	}

	@Override
	public String sendConfig() {
		// Scenario and organisations are required and raise KDBizException when missing; year and
		// period are optional and stored as 0 when empty. The cached entity JSON is parsed back
		// into a List, so the saved JSON nests an array rather than a string, which the operator
		// checks with instanceof List.
		IDataModel model = this.getModel();
		// 获取配置的操作信息并封装赋值给对象
		DynamicObject sceneDyn = (DynamicObject) model.getValue("scenario");
		if(sceneDyn == null){
			throw new KDBizException(ResManager.loadKDString("请选择“情景”。","DispatchParamSettingPlugin_2",
					"fi-bcm-formplugin", new Object[0]));
		}
		String multiEntityStr = this.getPageCache().get(DimTypesEnum.ENTITY.getNumber());
		if(StringUtils.isEmpty(multiEntityStr)){
			throw new KDBizException(ResManager.loadKDString("请选择“组织”。","DispatchParamSettingPlugin_3",
					"fi-bcm-formplugin", new Object[0]));
		}
		// 存储参数值
		Map<String, Object> result = new HashMap<>(16);
		result.put("scenario", sceneDyn.getLong("id"));
		DynamicObject yearObj = (DynamicObject) model.getValue("year");
		result.put("year", yearObj == null ? 0L :yearObj.getLong("id"));
		DynamicObject periodObj = (DynamicObject) model.getValue("period");
		result.put("period", periodObj == null ? 0L :periodObj.getLong("id"));
		result.put("entity", SerializationUtils.fromJsonString(multiEntityStr, List.class));
		return SerializationUtils.toJsonString(result);
	}

	@Override
	public Long sendScene() {
		DynamicObject sceneDyn = (DynamicObject) this.getModel().getValue("scenario");
		// Returns 0 rather than null when no scenario is chosen.
		return sceneDyn == null ? 0L : sceneDyn.getLong("id");
	}

	private void showMultiMemberF7(String number) {
		long modelId = getModelId();
		// When the model has no dimension with this number, no picker opens.
		DynamicObject dim = MemberReader.getDimensionDynById(MemberReader.getDimensionIdByNum(modelId, number));
		if (dim != null) {
			FormShowParameter para = new FormShowParameter();
			para.setFormId("bcm_mulmemberf7base_tem");
			para.getOpenStyle().setShowType(ShowType.Modal);
			Map<String, Object> params = new HashMap();
			params.put("dimension", dim.getInt("dseq") + "");
			params.put("KEY_MODEL_ID", String.valueOf(modelId));
			params.put("sign", number);
			params.put("isExchangeRate", "1");
			para.setCustomParams(params);
			para.setCaption(dim.getString("name"));
			IFormView view = this.getView();
			// The dimension number doubles as the action id, which closedCallBack matches to apply
			// the selection.
			CloseCallBack closeCallBack = new CloseCallBack(this, number);
			para.setCloseCallBack(closeCallBack);
			view.showForm(para);
		}
	}

	@Override
	public long getModelId() {
		// The model id is read from the form's custom parameter model and unboxed from Long.
		return (Long) this.getFormCustomParam("model");
	}

	@Override
	public String getModelNumber() {
		return MemberReader.findModelNumberById(getModelId());
	}
}
