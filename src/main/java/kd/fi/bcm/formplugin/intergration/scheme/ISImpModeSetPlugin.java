/*
 * Edits the import mode of an integration scheme: merge or replace import, a replacement
 * dimension, and other dimensions whose data are to be cleared. On bind, the scheme's saved
 * clear-data rows are loaded into two page-cache JSON strings. One holds, per dimension type,
 * member id to scope, and is handed to the clearing dialog. The other holds, per dimension type, a
 * member list and a readable description, and is used for the summary text and for saving. After a
 * successful save, the scheme's stored rows are replaced from that cache. Changing the mode or the
 * replacement dimension wipes both caches.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integrationnew.service.IntegrateDispatcher2;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.integration.DimMappTypeEnum;
import kd.fi.bcm.common.enums.integration.ISImpModeEnum;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * @description:接入方案导入模式（模型）
 */
public class ISImpModeSetPlugin extends AbstractBaseFormPlugin {
	
	/**
	 * Key of the text field that shows the clear-scope summary and opens the clearing dialog when
	 * clicked; it is enabled only outside merge import.
	 */
	private static final String OTHERDIM = "otherdim";
	private static final String CLEARDATACONFIG = "clearDataConfig";
	/**
	 * Page-cache key of a JSON map from dimension type to (member id to scope); it is passed to
	 * the clearing form as paramData.
	 */
	private static final String PREDIMENSIONSCOPE = "preDimensionScope";
	/**
	 * Page-cache key of a JSON map from dimension type to {dimList, dimDescription};
	 * saveClearDataConfig and setClearDataText read it.
	 */
	private static final String CACHECLEARCONFIG = "cacheClearConfig";
	private static final String CHANGEDIMENSION = "changeDimension";
	private static final String SAVEIMPORTMODE="saveimportmode";
	/**
	 * Page-cache key holding the id of the replacement dimension before the last change, so a "No"
	 * on the confirm can restore it.
	 */
	private static final String OLD_DIMENSION_VALUE = "old_dimension_value";
	
	private static final String NUMBER = "number";
	private static final String NAME = "name";
	private static final String DIMENSION = "dimension";
	
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit dimension = this.getControl(DIMENSION);
		dimension.addBeforeF7SelectListener(this::beforeF7Select);
		this.addClickListeners(OTHERDIM);
		this.addClickListeners("btn_ok");
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		
		BaseShowParameter parameter = (BaseShowParameter) this.getView().getFormShowParameter();
		if(Objects.isNull(parameter.getPkId())){
			this.getModel().setValue("scheme", parameter.getCustomParam("schemeId"));
			this.getModel().setValue("model", parameter.getCustomParam("KEY_MODEL_ID"));
		}
		
		this.getView().setEnable(false,OTHERDIM);
	}
	
	/**
	 * Hides number and name and fills number with "number" followed by the current epoch
	 * milliseconds, so the hidden required field always has a value.
	 */
	private void setFromDiVisible() {
		getView().setVisible(false,NUMBER,NAME);
		getModel().setValue(NUMBER,NUMBER+System.currentTimeMillis());
	}
	
	@Override
	public void afterBindData(EventObject e) {
		//设置交互动作
		super.afterBindData(e);
		// The import mode is compared as a raw code string against the enum codes.
		String importmode = (String) this.getModel().getValue("importmode");//通过值判断导入模式，而不是基础选项。
		if(ISImpModeEnum.REPLACEIMPORT.getCode().equals(importmode)){
			
			//目标存在缺失维度时，指定替换维度必录
			BasedataEdit dimension = this.getControl(DIMENSION);
			Long schemeId = (Long) this.getView().getFormShowParameter().getCustomParam("schemeId");
			List<String> tarLackDims = IntegrationUtil.getTarLackDims(schemeId);
			// The replacement dimension is required only when the scheme's target lacks
			// dimensions.
			if(!CollectionUtil.isEmpty(tarLackDims)){
				dimension.setMustInput(true);
			}
			
			this.getView().setEnable(true,OTHERDIM);
		}else{
			this.getView().setEnable(false,OTHERDIM);
		}
		
		setClearDataDisAndCache();//显示界面及缓存设置中的已设置的清除配置
		setFromDiVisible();
		setClearDataText();//设置清除数据中的已设置的范围显示
		if (isXExtendProduct())
			setExtView();
		
	}
	
	/**
	 * For extension-product schemes, hides the dimension field and its panel and shows a hint that
	 * retained fields follow the dimension mapping.
	 */
	private void setExtView() {
		getView().setVisible(Boolean.FALSE, "dimension", "flexpanelap6");
		Label control = (Label) this.getView().getControl("labelap2");
		control.setText(ResManager.loadKDString("系统将根据拓展模型唯一性字段保留维度映射中设置的保留字段数据。", "ISImpModeSetPlugin_4", "fi-bcm-formplugin", new Object[0]));
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		super.beforeF7Select(beforeF7SelectEvent);
		
		String key = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
		if(DIMENSION.equals(key)){//目标维度指定字段
			//筛选条件是该模型的维度,维度是从维度映射实体找到的目标维度（默认的维度名称：默认（维度名称））。
			FormShowParameter showParameter = this.getView().getFormShowParameter();
			Long modelId = (Long) showParameter.getCustomParam("KEY_MODEL_ID");
			Long schemeId= (Long) showParameter.getCustomParam("schemeId");
			QFilter qFilter = new QFilter("scheme", "=", schemeId);
			qFilter.and("mappedtype","=", DimMappTypeEnum.TARGET_DEFAULT.getCode());
			DynamicObjectCollection tarLackDimMaps = QueryServiceHelper.query("bcm_isdimmap",
					"isdimmaptargentry,isdimmaptargentry.tagdimension.number,isdimmaptargentry.tagdimtype",
					qFilter.toArray());
			List<String> dimNums = new ArrayList<>(16);
			tarLackDimMaps.forEach(t -> {
				dimNums.add(t.getString("isdimmaptargentry.tagdimension.number"));
			});
			List<String> filterDimNum = Lists.newArrayList(
					DimEntityNumEnum.SCENARIO.getNumber(),
					DimEntityNumEnum.YEAR.getNumber(),
					DimEntityNumEnum.PERIOD.getNumber(),
					DimEntityNumEnum.ENTITY.getNumber(),
					DimEntityNumEnum.CURRENCY.getNumber(),
					DimEntityNumEnum.PROCESS.getNumber());
			dimNums.removeAll(filterDimNum);
			QFilter qf = new QFilter("model", "=", modelId);
			qf.and("number","in",dimNums);

			beforeF7SelectEvent.addCustomQFilter(qf);
		}
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		
		String callBackId = messageBoxClosedEvent.getCallBackId();
		if (CHANGEDIMENSION.equals(callBackId)) {
			if ("No".equals(messageBoxClosedEvent.getResultValue())) {
				String oldValue = getPageCache().get(OLD_DIMENSION_VALUE);
				// Restoring fires propertyChanged again, from the new to the old id; the
				// comparison with this cached id there keeps the confirm from showing a second
				// time.
				getModel().setValue(DIMENSION, Long.valueOf(oldValue));
			} else {
				getModel().setValue(OTHERDIM,null);
				getPageCache().put(PREDIMENSIONSCOPE,null);
				getPageCache().put(CACHECLEARCONFIG,null);
			}
		}else if(SAVEIMPORTMODE.equals(callBackId)){
			if ("Yes".equals(messageBoxClosedEvent.getResultValue())) {
				this.getView().invokeOperation("save");
			}else{
				this.getView().close();
			}
			
		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		
		String name = e.getProperty().getName();
		//导入模式改变，为合并导入否 指定替换维度应设置为空，且指定其他维度禁用且缓存清空；
		if("importmode".equals(name)){
			Object newValue = e.getChangeSet()[0].getNewValue();
			BasedataEdit dimension = this.getControl(DIMENSION);
			if(ISImpModeEnum.MERGEIMPORT.getCode().equals(newValue)){
				// This flag tells the dimension branch that the change made on the next line comes
				// from the mode switch, so no confirm is shown.
				ThreadCache.put("importmode",true);
				this.getModel().setValue(DIMENSION,null);//为合并导入时，“指定替换维度”一定为空
				setClearNull();
				dimension.setMustInput(false);
			}else{
				FormShowParameter showParameter = this.getView().getFormShowParameter();
				Long schemeId = (Long) showParameter.getCustomParam("schemeId");
				List<String> tarLackDims = IntegrationUtil.getTarLackDims(schemeId);
				if(!CollectionUtil.isEmpty(tarLackDims)){
					dimension.setMustInput(true);
				}
				
				this.getView().setEnable(true,OTHERDIM);//非合并导入时，“指定其他替换维度”应开启
				// Extension-product schemes outside merge import have their replacement dimension
				// forced to the model's AuditTrail dimension.
				if (isXExtendProduct()){
					setImportModel();
					setExtView();
				}
				
			}
		}else if(DIMENSION.equals(name)){
			// Consumes the flag set on a merge switch: the thread cache is cleared and the change
			// passes silently.
			if(ThreadCache.get("importmode") != null){
				ThreadCache.clear();
				return;
			}
			DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
			DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
			// Asks only when a value is removed or replaced by a different id that is not the
			// cached old id. Setting a value where there was none asks nothing. Example: old 5,
			// new 7, cache empty, so it confirms and caches "5". Answering No sets 5 again, giving
			// old 7, new 5, which equals the cache, so no prompt.
			if ((newValue == null && oldValue != null)
					|| (newValue != null && oldValue != null && oldValue.getLong("id") != newValue.getLong("id")
					&& !String.valueOf(newValue.getLong("id")).equals(getPageCache().get(OLD_DIMENSION_VALUE)))) {
				getPageCache().put(OLD_DIMENSION_VALUE, "" + oldValue.getLong("id"));
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CHANGEDIMENSION);
				this.getView().showConfirm(ResManager.loadKDString("此操作将会清除“指定其它替换维度”的所有设置，仍要进行？", "ModelOlapOperationPlugin_18",
						"fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo,confirmCallBacks);
			}
		}
	}
	
	/**
	 * Loads the scheme to get its model id, then sets the replacement dimension to that model's
	 * dimension numbered AuditTrail.
	 */
	private void setImportModel(){
		BaseShowParameter parameter = (BaseShowParameter) getView().getFormShowParameter();
		DynamicObject scheme = BusinessDataServiceHelper.loadSingle(parameter.getCustomParam("schemeId"),"bcm_isscheme");
		QFilter atQf=new QFilter("model","=",scheme.getLong("model_id"));
		atQf.and("number","=","AuditTrail");
		DynamicObject atDimension = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id", atQf.toArray());
		getModel().setValue(DIMENSION, atDimension);
	}
	
	/**
	 * Loads the scheme's source product number on every call and returns false when the scheme is
	 * not found.
	 */
	private Boolean isXExtendProduct() {
		BaseShowParameter parameter = (BaseShowParameter) getView().getFormShowParameter();
		DynamicObject scheme = BusinessDataServiceHelper.loadSingle(parameter.getCustomParam("schemeId"),
				"bcm_isscheme", "issrc.number");
		if (scheme != null && IntegrateProductEnum.XExtendProduct.getNumber().equals(scheme.getString("issrc.number"))){
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}
	
	/**
	 * Used on a switch to merge import: empties and disables the other-dimension field and drops
	 * both cached configurations.
	 */
	private void setClearNull(){
		getModel().setValue(OTHERDIM,null);
		this.getView().setEnable(false,OTHERDIM);
		getPageCache().put(PREDIMENSIONSCOPE,null);
		getPageCache().put(CACHECLEARCONFIG,null);
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object source = evt.getSource();
		if (source instanceof TextEdit) {
			TextEdit button = (TextEdit) source;
			String key = button.getKey();
			//指定清除范围界面
			if(OTHERDIM.equals(key)){
				openClearDataPage();
			}
		}
	}
	
	/**
	 * Refuses to open while no replacement dimension is chosen and the target lacks dimensions.
	 * Otherwise it opens the modal clearing form with the model, the replacement dimension number
	 * (if any) and the previous scope map. Its close is routed to closedCallBack under
	 * CLEARDATACONFIG.
	 */
	private void openClearDataPage() {
		DynamicObject dimension = (DynamicObject) this.getModel().getValue(DIMENSION);
		List<String> lackDims = IntegrationUtil.getTarLackDims((Long)this.getView().getFormShowParameter().getCustomParam("schemeId"));
		if(dimension == null && !CollectionUtil.isEmpty(lackDims)){
			throw new KDBizException(ResManager.loadKDString("请选择指定替换维度", "ModelOlapOperationPlugin_23", "fi-bcm-formplugin", new Object[0]));
		}
		
		FormShowParameter formShowParameter = new FormShowParameter();
		String formid = "bcm_model_olap";
		formShowParameter.setFormId(formid);
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCaption(ResManager.loadKDString("多维数据清除", "ISSchemeDataCollectPlugin2_14", "fi-bcm-formplugin", new Object[0]));
		formShowParameter.setCustomParam("isShowLog", Boolean.TRUE);
		formShowParameter.setCustomParam("model", getModelId());
		formShowParameter.setCustomParam("operationStatus",false);
		formShowParameter.setCustomParam("isClearData",true);
		if(dimension != null)
			formShowParameter.setCustomParam("replacedimension",dimension.getString(NUMBER));//传递指定替换维度的参数
		formShowParameter.setCustomParam("isEdit",true);
		formShowParameter.setCustomParam("paramData",getDimensionScope());
		formShowParameter.setCustomParam("pageFrom","IsScheme");
		formShowParameter.setCloseCallBack(new CloseCallBack(this, CLEARDATACONFIG));
		this.getView().showForm(formShowParameter);
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		if(actionId == null) return;
		//多维数据清除
		if(CLEARDATACONFIG.equals(actionId)){
			setClearDataText();
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		List<Object> pkIds = afterDoOperationEventArgs.getOperationResult().getSuccessPkIds();
		if("save".equalsIgnoreCase(operateKey)){
			if(afterDoOperationEventArgs.getOperationResult().isSuccess()){
				saveClearDataConfig((Long)pkIds.get(0));
			}else{
				this.getView().showTipNotification(afterDoOperationEventArgs.getOperationResult().getMessage());
			}
		}
	}
	
	/**
	 * Rows are keyed by the scheme held in the form model. An empty cache deletes all the scheme's
	 * rows. Otherwise, each dimList entry becomes one row with the outer key as dimtype. The old
	 * rows are deleted before the new ones are saved, so the set is replaced, not added to.
	 */
	private void saveClearDataConfig(Long id) {
		String returnDataStr = getPageCache().get(CACHECLEARCONFIG);
		DynamicObject scheme = (DynamicObject) getModel().getValue("scheme");
		QFilter qf=new QFilter("isscheme","=",scheme.getLong("id"));
		if(StringUtils.isEmpty(returnDataStr)){
			DeleteServiceHelper.delete("bcm_iscleardataconfig",new QFilter[]{qf});
			return;
		}
		// fastjson turns nested objects into JSONObject, which is a Map, and arrays into
		// JSONArray; the casts below rely on that.
		LinkedHashMap<String,Object> cacheMap = JSONObject.parseObject(returnDataStr, LinkedHashMap.class);
		Map<String, Object> innerMap = null;
		JSONArray ja = null;
		JSONObject jo = null;
		DynamicObject clearConfig = null;
		List<DynamicObject> clearConfigList = new ArrayList<>();
		for(Map.Entry<String, Object> map : cacheMap.entrySet()){
			innerMap = (Map<String, Object>) map.getValue();
			ja = (JSONArray) innerMap.get("dimList");
			for(Object object : ja){
				jo = (JSONObject) object;
				clearConfig = BusinessDataServiceHelper.newDynamicObject("bcm_iscleardataconfig");
				clearConfig.set("dimmemberid", jo.getLong("id"));
				clearConfig.set("dimtype", map.getKey());
				clearConfig.set("membernumber", jo.getString(NUMBER));
				clearConfig.set("scope", jo.getString("scope"));
				clearConfig.set("isscheme",scheme);
				clearConfigList.add(clearConfig);
			}
		}
		DeleteServiceHelper.delete("bcm_iscleardataconfig",new QFilter[]{qf});
		SaveServiceHelper.save(clearConfigList.toArray(new DynamicObject[0]));
	}
	
	/**
	 * 打开弹窗前获取之前的配置
	 * @return Map<String, Map<Long, Integer>>
	 */
	private Map<String, Map<Long, Integer>> getDimensionScope(){
		Map<String, Map<Long, Integer>> dataMap = new HashMap<>(16);
		String dimensionScopeStr = getPageCache().get(PREDIMENSIONSCOPE);
		if(StringUtils.isNotEmpty(dimensionScopeStr)){
			dataMap = JSONObject.parseObject(dimensionScopeStr,Map.class);
		}
		return dataMap;
	}
	
	/**
	 * Joins each dimension type's description in cache order. Once the text reaches 30 characters,
	 * it keeps the first 30 and appends "...". Example: descriptions of 18 and 15 characters give
	 * 33 after the second, so 30 characters plus "..." are shown. Nothing changes when the cache
	 * string is empty.
	 */
	private void setClearDataText(){
		String cacheClearConfigStr = getPageCache().get(CACHECLEARCONFIG);
		if(StringUtils.isNotEmpty(cacheClearConfigStr)){
			LinkedHashMap<String,Map<String, Object>> cacheMap = JSONObject.parseObject(cacheClearConfigStr, LinkedHashMap.class);
			Map<String, Object> innerMap = null;
			StringBuilder sb=new StringBuilder();
			for(Map.Entry<String, Map<String, Object>> map : cacheMap.entrySet()){
				innerMap = map.getValue();
				sb.append((String) innerMap.get("dimDescription"));
				if(sb.length() >= 30){
					getView().getModel().setValue(OTHERDIM,sb.substring(0,30)+"...");
					// Filling the display field must not mark the form as modified.
					getModel().setDataChanged(false);
					return;
				}
			}
			getView().getModel().setValue(OTHERDIM,sb.toString());
			getModel().setDataChanged(false);
		}
	}
	
	/**
	 * Builds both caches from the stored rows of the scheme. Each row adds member to scope under
	 * its dimension type and adds its JSON to dimList. Its description also grows. Example: two
	 * members A and B of dimension Account give "Account|A<scope>;B<scope>;". Both caches are
	 * written even when there are no rows.
	 */
	private void setClearDataDisAndCache() {
		DynamicObject scheme = (DynamicObject) getModel().getValue("scheme");
		QFilter qf=new QFilter("isscheme","=",scheme.getLong("id"));
		DynamicObjectCollection configs = QueryServiceHelper.query("bcm_iscleardataconfig", "dimmemberid,dimtype,membernumber,scope", new QFilter[]{qf});
		Map<String,Map<Long, Integer>> dataMap = new HashMap<>(16);
		Map<Long, Integer> dimMembers = null;
		LinkedHashMap<String,Map<String, Object>> cacheMap = new LinkedHashMap<>();
		Map<String, Object> cacheMapInner = null;
		JSONArray ja = null;
		StringBuilder dimDescription = null;
		String dimtype = null;
		Integer scope = null;
		Long membId = null;
		DynamicObject dimObj = null;
		String dimName = null;
		Set<String> dimNameSet = new HashSet<>(configs.size());
		for(DynamicObject dynamicObject : configs){
			dimtype = dynamicObject.getString("dimtype");
			dimMembers = dataMap.computeIfAbsent(dimtype, k->new HashMap<Long, Integer>());
			membId = dynamicObject.getLong("dimmemberid");
			scope = dynamicObject.getInt("scope");
			dimMembers.put(membId,scope);
			//数据添加到缓存
			cacheMapInner = cacheMap.computeIfAbsent(dimtype,k->new HashMap<String, Object>());
			ja = (JSONArray) cacheMapInner.computeIfAbsent("dimList",k->new JSONArray());
			ja.add(getDim(dynamicObject));
			dimDescription = (StringBuilder) cacheMapInner.computeIfAbsent("dimDescription",k->new StringBuilder());
			//维度成员描述处理
			dimObj = IntegrationUtil.getDimPair(getModelId(), dimtype);
			IDNumberTreeNode member = MemberReader.findMemberById(getModelId(), dimObj.getString("memberform"), membId);
			String memberName="";
			// A null or -1 id means the member is not in the model's member cache, so the base
			// data are queried instead.
			if(member.getId() != null && member.getId().longValue() != -1){
				memberName = member.getName();
			}else{//在直接建模维度中查不到，再去基础资料中取
				List<Long> membIds = new ArrayList<>();
				membIds.add(membId);
				Pair<Integer, Map<Object, DynamicObject>> memberMap = IntegrateDispatcher2.getMember(dimObj, membIds);
				memberName = getMemberName(memberMap.p2);
			}
			
			// The "name|" prefix is written only for the first member seen with a given dimension
			// name.
			if(!dimNameSet.add(dimObj.getString(NAME))){
				dimName = "";
			}else{
				dimName = dimObj.getString(NAME)+"|";
			}
			
			dimDescription.append(dimName)
					.append(memberName)
					.append(getScopeDesc(scope));
		}
		getPageCache().put(CACHECLEARCONFIG,JSONObject.toJSONString(cacheMap));
		getPageCache().put(PREDIMENSIONSCOPE, JSONObject.toJSONString(dataMap));
		
	}
	
	/**
	 * Returns the name of the first entry, or null when the map is empty.
	 */
	private String getMemberName(Map<Object, DynamicObject> memberMap) {
		Iterator<Map.Entry<Object, DynamicObject>> iterator = memberMap.entrySet().iterator();
		if(iterator.hasNext())
			return iterator.next().getValue().getString(NAME);
		return null;
		
	}
	
	/**
	 * Scope VALUE_10 adds only the ";" separator; any other scope adds its range name before the
	 * ";".
	 */
	private String getScopeDesc(Integer scope){
		if(scope.intValue() == RangeEnum.VALUE_10.getValue()){
			return ";";
		}
		RangeEnum range = RangeEnum.getRangeByVal(scope);
		return range.getName()+";";
	}
	
	/**
	 * Scope is stored here as a string, while the scope map in setClearDataDisAndCache holds it as
	 * an int.
	 */
	private JSONObject getDim(DynamicObject dynamicObject) {
		JSONObject jo = new JSONObject();
		jo.put("id",  dynamicObject.getLong("dimmemberid"));
		jo.put(NUMBER, dynamicObject.getString("membernumber"));
		jo.put("scope",dynamicObject.getString("scope"));
		return jo;
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		
	}
	
	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		if(("btn_ok").equals(((Control)evt.getSource()).getKey())){
			String importmode = (String) getModel().getValue("importmode");
			if("2".equals(importmode)){
				Object dimension = this.getModel().getValue(DIMENSION);//当指定替换维度为空时，指定其他替换维度为空时，提示不执行维度清除，选择保存还是取消保存
				if(dimension == null && (getModel().getValue(OTHERDIM) == null || kd.fi.bcm.fel.common.StringUtils.isEmpty(getModel().getValue(OTHERDIM).toString()))){
					ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("saveimportmode");
					this.getView().showConfirm(ResManager.loadKDString("”指定替换维度“为空时，“指定其他替换维度”不维护将不执行数据清除，是否继续保存？", "GuideMenuInitializePlugin_4", "fi-bcm-formplugin", new Object[0]),
							MessageBoxOptions.YesNo, confirmCallBacks);
					evt.setCancel(true);
				}
			}
		}
	}
	
	
}
