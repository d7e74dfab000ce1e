/*
 * Creates or edits one import-mode record (di_importmode) for a model: its number, name, import
 * mode, a force-clear flag with process and currency context, and a multidimensional clear-data
 * configuration. The clear configuration lives in the page cache as two JSON strings.
 * afterBindData fills them from di_cleardataconfig rows, openClearDataPage passes them to the
 * di_model_olap modal, and setClearDataText renders them into the otherdim field. On OK,
 * actionSave validates the form and saves the record, then replaces its di_cleardataconfig rows
 * from the cache and writes an operation log. Switching to merge import wipes the configuration
 * and locks the clear controls.
 */
package kd.fi.bcm.formplugin.intergration.di;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integrationnew.service.IntegrateDispatcher2;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.integration.ISImpModeEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * 集成引入模式管理新增
 */
public class DIImportModelPlugin extends AbstractBaseFormPlugin {

	/**
	 * Key of the read-only text field that shows the clear-configuration summary; clicking it
	 * opens the clear-data modal.
	 */
	private static final String OTHERDIM = "otherdim";
	private static final String CLEARDATACONFIG = "clearDataConfig";
	/**
	 * Page-cache key for a JSON map of dimension type to member id to scope, handed to the modal
	 * as paramData.
	 */
	private static final String PREDIMENSIONSCOPE = "preDimensionScope";
	/**
	 * Page-cache key for a JSON map of dimension type to {dimList, dimDescription}, the source for
	 * both the summary text and the saved config rows.
	 */
	private static final String CACHECLEARCONFIG = "cacheClearConfig";
	private static final String CHANGEDIMENSION = "changeDimension";
	private static final String MODELOLAPFORM ="di_model_olap";
	private static final String BTN_OK = "btn_ok";
	private static final String FORCECLEAR = "forceclear";

	/**
	 * Process and currency are the context for forced clearing; both are limited to the current
	 * model and shown only while forceclear is on.
	 */
	private static final String PROCESS = "process";
	private static final String CURRENCY = "currency";
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// otherdim is a TextEdit, not a Button; click tells the two apart by source type.
		this.addClickListeners(OTHERDIM, BTN_OK);

		((BasedataEdit) this.getControl(PROCESS)).addBeforeF7SelectListener(this);
		((BasedataEdit) this.getControl(CURRENCY)).addBeforeF7SelectListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		BaseShowParameter parameter = (BaseShowParameter) getView().getFormShowParameter();
		if (Objects.isNull(parameter.getPkId())) {
			getModel().setValue("model", parameter.getCustomParam("KEY_MODEL_ID"));
		}
		// 默认只能看
		this.getView().setEnable(false, OTHERDIM, FORCECLEAR);

		this.getView().setVisible(false, PROCESS, CURRENCY);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		super.beforeF7Select(beforeF7SelectEvent);
		String key = beforeF7SelectEvent.getProperty().getName();
		if(PROCESS.equals(key)){
			QFilter qf = new QFilter("model", "=", this.getModelId());
			beforeF7SelectEvent.setCustomQFilters(Collections.singletonList(qf));
		}else if(CURRENCY.equals(key)){
			QFilter qf = new QFilter("model", "=", this.getModelId());
			beforeF7SelectEvent.setCustomQFilters(Collections.singletonList(qf));
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		String importmode = (String) getModel().getValue("importmode");

		if(ISImpModeEnum.REPLACEIMPORT.getCode().equals(importmode)){
			this.getView().setEnable(true, OTHERDIM);

			Boolean force = (Boolean)getModel().getValue(FORCECLEAR);
			if(!force){
				this.getView().setVisible(false,PROCESS,CURRENCY);
			}
		}else{
			this.getView().setEnable(false, OTHERDIM, FORCECLEAR);
			this.getView().setVisible(false, PROCESS, CURRENCY);
		}
		// The cache must be rebuilt from the database before setClearDataText reads it to fill
		// otherdim.
		setClearDataDisAndCache();
		setClearDataText();
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		if (CHANGEDIMENSION.equals(callBackId) && !"No".equals(messageBoxClosedEvent.getResultValue())) {
			getModel().setValue(OTHERDIM, null);
			getPageCache().put(PREDIMENSIONSCOPE, null);
			getPageCache().put(CACHECLEARCONFIG, null);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		if ("importmode".equals(name)) {
			Object newValue = e.getChangeSet()[0].getNewValue();
			// 引入模式为合并引入时，清空数据清除配置
			if (ISImpModeEnum.MERGEIMPORT.getCode().equals(newValue)) {
				// Sets a thread-scoped flag before the reset in setClearNull.
				ThreadCache.put("importmode", true);
				setClearNull();
			} else {
				// Any non-merge mode unlocks the clear summary and the force flag.
				this.getView().setEnable(true, OTHERDIM,FORCECLEAR);
			}
		}else if(FORCECLEAR.equals(name)){
			Boolean newValue =(Boolean) e.getChangeSet()[0].getNewValue();
			// Turning forceclear off also blanks process and currency, so actionSave stores no
			// stale context.
			if(newValue){
				this.getView().setVisible(true, PROCESS,CURRENCY);
			}else{
				this.getView().setVisible(false, PROCESS,CURRENCY);
				this.getModel().setValue(PROCESS,null);
				this.getModel().setValue(CURRENCY,null);
			}
		}
	}

	/**
	 * Resets everything tied to clearing. Emptying the cached config means the next
	 * saveClearDataConfig deletes the stored rows and saves none.
	 */
	private void setClearNull() {
		getModel().setValue(OTHERDIM, null);
		getModel().setValue(FORCECLEAR, false);
		this.getView().setEnable(false, OTHERDIM, FORCECLEAR);
		getPageCache().put(PREDIMENSIONSCOPE, null);
		getPageCache().put(CACHECLEARCONFIG, null);
		this.getView().setVisible(false,PROCESS,CURRENCY);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object source = evt.getSource();

		if (source instanceof TextEdit) {
			TextEdit button = (TextEdit) source;
			String key = button.getKey();

			if (OTHERDIM.equals(key)) {
				openClearDataPage();
			}
		} else if (source instanceof Button) {
			Button button = (Button) source;

			if (button.getKey().equals(BTN_OK)) {
				if (actionSave()) {
					this.getView().close();
				}
			}
		}
	}

	@Override
	public void checkPerm(String opkey) {
		if (BTN_OK.equals(opkey)) {
			OperationStatus status = this.getView().getFormShowParameter().getStatus();
			if (OperationStatus.ADDNEW == status) {
				opkey = "btn_add";
			} else {
				opkey = "btn_edit";
			}
		}
		super.checkPerm(opkey);
	}

	@Override
	public String getPermEntityId() {
		return "di_importmodelist";
	}

	// 打开多维数据清除界面
	private void openClearDataPage() {
		// Passes the model, the scope map parsed from the cache and both raw cached strings. The
		// CLEARDATACONFIG callback makes closedCallBack re-render the summary when the modal
		// closes.
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId(MODELOLAPFORM);
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter
				.setCaption(ResManager.loadKDString("多维数据清除", "ISSchemeDataCollectPlugin2_14", "fi-bcm-formplugin"));
		formShowParameter.setCustomParam("model", getModelId());
		formShowParameter.setCustomParam("operationStatus", false);
		formShowParameter.setCustomParam("isEdit", true);
		formShowParameter.setCustomParam("paramData", getDimensionScope());
		formShowParameter.setCustomParam(CACHECLEARCONFIG, getPageCache().get(CACHECLEARCONFIG));
		formShowParameter.setCustomParam(PREDIMENSIONSCOPE, getPageCache().get(PREDIMENSIONSCOPE));
		formShowParameter.setCloseCallBack(new CloseCallBack(this, CLEARDATACONFIG));
		this.getView().showForm(formShowParameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		// Only the clear-data modal's close triggers a refresh of the otherdim text from the page
		// cache.
		if (actionId != null && CLEARDATACONFIG.equals(actionId)) {
			setClearDataText();
		}
	}

	// 保存数据清除配置
	private void saveClearDataConfig(Long id) {
		String returnDataStr = getPageCache().get(CACHECLEARCONFIG);
		QFilter qf = null;
		qf = new QFilter("importmode", "=", id);

		if (StringUtils.isEmpty(returnDataStr)) {
			// 没有清除配置时，删除已有配置后返回
			DeleteServiceHelper.delete("di_cleardataconfig", new QFilter[] { qf });
			return;
		}

		LinkedHashMap<String, Object> cacheMap = JSONObject.parseObject(returnDataStr, LinkedHashMap.class);
		Map<String, Object> innerMap = null;
		JSONArray ja = null;
		JSONObject jo = null;
		DynamicObject clearConfig = null;
		List<DynamicObject> clearConfigList = new ArrayList<>();
		for (Map.Entry<String, Object> map : cacheMap.entrySet()) {
			innerMap = (Map<String, Object>) map.getValue();
			ja = (JSONArray) innerMap.get("dimList");
			for (Object object : ja) {
				jo = (JSONObject) object;
				clearConfig = BusinessDataServiceHelper.newDynamicObject("di_cleardataconfig");
				clearConfig.set("dimmemberid", jo.getLong("id"));
				clearConfig.set("dimtype", map.getKey());
				clearConfig.set("membernumber", jo.getString("number"));
				clearConfig.set("scope", jo.getString("scope"));
				clearConfig.set("importmode", id);
				clearConfigList.add(clearConfig);
			}
		}
		// Existing rows are deleted right before the new list is saved, so the cache fully
		// replaces the stored config rather than merging with it.
		DeleteServiceHelper.delete("di_cleardataconfig", new QFilter[] { qf });
		SaveServiceHelper.save(clearConfigList.toArray(new DynamicObject[0]));

	}

	// 保存引入模式
	private boolean actionSave() {
		Long pkId = (Long) ((BaseShowParameter) this.getView().getFormShowParameter()).getPkId();
		Long modelId = getModelId();
		// A zero pkId is treated like a missing one, meaning a new record.
		boolean isEditData = (null != pkId && pkId != 0L);
		// 判断编码重
		String number = this.getModel().getValue("number").toString();
		// The number must be unique within the model; when editing, the record itself is excluded
		// from the check.
		QFilter qf = new QFilter("model", "=", modelId);
		qf.and(new QFilter("number", "=", number));
		if (isEditData) {
			qf.and(new QFilter("id", "!=", pkId));
		}
		DynamicObject[] modeList = BusinessDataServiceHelper.load("di_importmode", "id", new QFilter[] { qf });
		if (modeList != null && modeList.length > 0) {
			this.getView().showTipNotification(ResManager.loadKDString("“编码”重复。", "DIImportModelPlugin_3","fi-bcm-formplugin"));
			return false;
		}

		Boolean forceClear = (Boolean)getModel().getValue(FORCECLEAR);
		DynamicObject process = (DynamicObject)getModel().getValue(PROCESS);
		DynamicObject currency = (DynamicObject) getModel().getValue(CURRENCY);
		// Forced clearing needs both process and currency set.
		if(forceClear && (process == null || currency == null)){
			this.getView().showTipNotification(ResManager.loadKDString("请先设置上下文。", "DIImportModelPlugin_6","fi-bcm-formplugin"));
			return false;
		}

		DynamicObject integrateImpMode;
		// A new entity is also built when the pkId no longer exists in di_importmode.
		if (null == pkId || pkId.longValue() == 0L || !QueryServiceHelper.exists("di_importmode", pkId)) {
			integrateImpMode = BusinessDataServiceHelper.newDynamicObject("di_importmode");
		} else {
			integrateImpMode = BusinessDataServiceHelper.loadSingle(pkId, "di_importmode");
		}

		Long userId = Long.valueOf(RequestContext.get().getUserId());
		Date now = TimeServiceHelper.now();

		// Re-renders otherdim from the cache so the summary saved just below matches the current
		// configuration.
		setClearDataText();
		String importmode = (String) getModel().getValue("importmode");
		integrateImpMode.set("number", getModel().getValue("number"));
		integrateImpMode.set("name", getModel().getValue("name"));
		integrateImpMode.set("importmode", getModel().getValue("importmode"));
		integrateImpMode.set("otherdim", getModel().getValue("otherdim"));
		integrateImpMode.set("model", modelId);
		integrateImpMode.set(FORCECLEAR,forceClear);
		integrateImpMode.set(PROCESS,process);
		integrateImpMode.set(CURRENCY,currency);
		if (isEditData) {
			integrateImpMode.set("modifier", userId);
			integrateImpMode.set("modifydate", now);
		} else {
			integrateImpMode.set("creator", userId);
			integrateImpMode.set("createdate", now);
		}
		DynamicObject[] result = SaveServiceHelper.save(new DynamicObject[] { integrateImpMode });
		if (result.length > 0) {
			// Writes the saved id back and clears the dirty flag. The clear config is saved after
			// the mode because its rows reference the mode's id.
			Long newId = result[0].getLong("id");
			getModel().setValue("id", newId);
			getModel().setDataChanged(false);
			saveClearDataConfig(result[0].getLong("id"));
		}

		String opName = "";
		String opDescription = "";
		if (isEditData) {
			opName = ResManager.loadKDString("修改集成模式", "DIImportModelPlugin_1", "fi-bcm-formplugin");
			opDescription = String.format(ResManager.loadKDString("修改集成模式为“%1$s”。", "DIImportModelPlugin_2","fi-bcm-formplugin"),
					ISImpModeEnum.getNameByCode(importmode));
		} else {
			opName = ResManager.loadKDString("新增集成模式","DIImportModelPlugin_4","fi-bcm-formplugin");
			opDescription = String.format(
					ResManager.loadKDString("新增集成模式为“%1$s”。", "ISImpModeSaveOp_3", "fi-bcm-formplugin"),
					ISImpModeEnum.getNameByCode(importmode));
		}

		// The log entry is recorded against the model under the bcm_isscheme entity.
		OperationLogUtil.writeOperationLog(opName, opDescription, modelId, "bcm_isscheme");
		return true;
	}

	/**
	 * Returns an empty map when nothing is cached; otherwise the map is whatever fastjson parses,
	 * and its generic types are not checked.
	 */
	private Map<String, Map<Long, Integer>> getDimensionScope() {
		Map<String, Map<Long, Integer>> dataMap = new HashMap<>(16);
		String dimensionScopeStr = getPageCache().get(PREDIMENSIONSCOPE);
		if (StringUtils.isNotEmpty(dimensionScopeStr)) {
			dataMap = JSONObject.parseObject(dimensionScopeStr, Map.class);
		}
		return dataMap;
	}

	/**
	 * Concatenates each dimension's dimDescription in map order. Once the text reaches 30
	 * characters, it shows the first 30 plus "..." and stops. For example, descriptions of 20 and
	 * 15 characters give 35, so 30 characters plus "..." are shown. An empty cache leaves otherdim
	 * untouched, but "{}" sets it to an empty string.
	 */
	private void setClearDataText() {
		String cacheClearConfigStr = getPageCache().get(CACHECLEARCONFIG);

		if (StringUtils.isNotEmpty(cacheClearConfigStr)) {
			LinkedHashMap<String, Map<String, Object>> cacheMap = JSONObject.parseObject(cacheClearConfigStr,
					LinkedHashMap.class);
			Map<String, Object> innerMap = null;

			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, Map<String, Object>> map : cacheMap.entrySet()) {
				innerMap = map.getValue();
				sb.append((String) innerMap.get("dimDescription"));
				if (sb.length() >= 30) {
					this.getView().getModel().setValue(OTHERDIM, sb.substring(0, 30) + "...");
					// Filling the summary is display only, so the form is not marked as changed.
					this.getModel().setDataChanged(false);
					return;
				}
			}
			this.getView().getModel().setValue(OTHERDIM, sb.toString());
			this.getModel().setDataChanged(false);
		}
	}

	
	/**
	 * Rebuilds both cache maps from the stored rows of this mode. A new record has no pkId and
	 * loads nothing, so both caches become "{}". Each row adds its member to the scope map and to
	 * its dimension's dimList, and appends a description segment.
	 */
	private void setClearDataDisAndCache() {
		QFilter qf = null;
		Long pkId = (Long) ((BaseShowParameter) this.getView().getFormShowParameter()).getPkId();
		qf = new QFilter("importmode", "=", pkId);
		DynamicObject[] configs = new DynamicObject[0];
		if (pkId != null) {
			configs = BusinessDataServiceHelper.load("di_cleardataconfig", "dimmemberid,dimtype,membernumber,scope",
					new QFilter[] { qf });
		}

		Map<String, Map<Long, Integer>> dataMap = new HashMap<>(16);
		Map<Long, Integer> dimMembers = null;

		// 准备清除成员配置缓存数据 格式：{"现金流量类型":{"dimList":[{"number":"01","id":121321,"scope":"10"..}],"dimDescription":"现金流量类型|合计;现金 }
		LinkedHashMap<String, Map<String, Object>> cacheMap= new LinkedHashMap<>();
		Map<String, Object> cacheMapInner = null;
		JSONArray ja = null;
		StringBuilder dimDescription = null;
		String dimtype = null;
		Integer scope = null;
		Long membId = null;
		DynamicObject dimObj = null;
		String dimName = null;

		// Tracks dimension names, not types, so a name prefix is written only for the first row
		// with that name.
		Set<String> dimNameSet = new HashSet<>(configs.length);
		
		for (DynamicObject dynamicObject : configs) {
			dimtype = dynamicObject.getString("dimtype");

			dimMembers = dataMap.computeIfAbsent(dimtype, k -> new HashMap<>());
			membId = dynamicObject.getLong("dimmemberid");
			scope = dynamicObject.getInt("scope");
			dimMembers.put(membId, scope);

			cacheMapInner = cacheMap.computeIfAbsent(dimtype, k -> new HashMap<>());
			ja = (JSONArray) cacheMapInner.computeIfAbsent("dimList", k -> new JSONArray());
			// 封装维度成员缓存
			ja.add(getDim(dynamicObject));
			
			dimDescription = (StringBuilder) cacheMapInner.computeIfAbsent("dimDescription", k -> new StringBuilder() );

			dimObj = IntegrationUtil.getDimPair(getModelId(), dimtype);

			// Reads the member name from MemberReader first; a null or -1 id means it was not
			// found there, and the name falls back to the first result of
			// IntegrateDispatcher2.getMember.
			IDNumberTreeNode member = MemberReader.findMemberById(getModelId(), dimObj.getString("memberform"), membId);
			String memberName ="";
			if (member.getId()!= null && member.getId()!=-1L) {
				memberName = member.getName();
			} else {
				List<Long> membIds = new ArrayList<>();
				membIds.add(membId);
				Pair<Integer, Map<Object, DynamicObject>> memberMap = IntegrateDispatcher2.getMember(dimObj, membIds);
				memberName = getMemberName(memberMap.p2);
			}
			
			// 同一维度名称只在描述中出现一次
			if (!dimNameSet.add(dimObj.getString("name"))) {
				dimName = ""; 
			} else {
				dimName = dimObj.getString("name")+"|";
			}
			
			// For example, members M1 (scope VALUE_10) and M2 (another scope) in dimension X give
			// "X|M1;" followed by "M2", the range name and ";".
			dimDescription.append(dimName).append(memberName).append(getScopeDesc(scope));
		}
		getPageCache().put(CACHECLEARCONFIG, JSONObject.toJSONString(cacheMap));
		getPageCache().put(PREDIMENSIONSCOPE, JSONObject.toJSONString(dataMap));
	}

	// 取第一个成员的名称
	private String getMemberName(Map<Object, DynamicObject> memberMap) {
		for (Map.Entry<Object, DynamicObject> s : memberMap.entrySet()) {
			return s.getValue().getString("name");
		}
		return null;
	}
	/**
	 * VALUE_10 gets only the separator; any other scope gets its RangeEnum name plus ";".
	 */
	private String getScopeDesc(Integer scope) {
		// 范围为 VALUE_10 时不追加范围描述
		if (scope.intValue() == RangeEnum.VALUE_10.getValue()) {
			return ";";
		} else {
			RangeEnum range = RangeEnum.getRangeByVal(scope);
			return range.getName() + ";";
		}
	}

	/**
	 * Keeps the dimList entry shape that saveClearDataConfig reads back: id as a Long, and number
	 * and scope as strings.
	 */
	private JSONObject getDim(DynamicObject dynamicObject) {
		JSONObject jo = new JSONObject();
		jo.put("id", Long.valueOf(dynamicObject.getLong("dimmemberid")));
		jo.put("number", dynamicObject.getString("membernumber"));
		jo.put("scope", dynamicObject.getString("scope"));
		return jo;
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);

		if (StringUtils.isEmpty((String) getModel().getValue("number")) || getModel().getValue("name") == null
				|| ((OrmLocaleValue) getModel().getValue("name")).isEmpty()) {
			getView().showTipNotification(
					ResManager.loadKDString("编码名称不能为空。", "ISImpModeSetPlugin_3", "fi-bcm-formplugin"), 1500);
			args.setCancel(true);
			return;
		}
	}

}
