/*
 * Drives a multi-tab report page: it loads the spreadsheet schema for the active tab, fills and
 * pushes cell values to the client sheet, and fills the page's dimension members. It also keeps
 * the spread model's viewpoint and page filters in line with the tab's template, and switches a
 * tab to the template version that applies to the chosen fiscal year and period. Several methods
 * end with cacheSpreadModel so that the filter changes they make last past the current request.
 * Flags in ThreadCache ("reloadReportSchema", "isinitPage", "needCheckPerm") let calls made in the
 * same request thread signal to each other. Page setup runs in a fixed order: create the data,
 * then fill members from the template, the report list, a saved scheme or defaults, and only then
 * refresh the controls.
 */
package kd.fi.bcm.formplugin.report;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageTypes;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.scheme.ReportDataScheme;
import kd.fi.bcm.business.scheme.SimpleIDNumberTreeNode;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimPropEntry;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.multi.ReportTabModel;
import kd.fi.bcm.formplugin.report.style.ReportStyleHandle;
import kd.fi.bcm.formplugin.report.util.ReportDataSchemeUtil;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.template.language.SpreadLanguageService;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.util.DynamicUtils;

/**
 * 报表多页签抽象类
 */
public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements MainPage,IIncreaseReportTab,IActiveReportTab,BeforeF7SelectListener {

	/**
	 * Nested map keyed by three levels of strings, created with an initial capacity of 8.
	 */
	protected Map<String,Map<String,Map<String,String> > > result = new HashMap(8);
	private boolean isNewDisplayStyle = false;
	
	/**
	 * 修正模型过滤
	 */
	private void correctModelFilter(ReportTabModel tabModel){
		// Collects the dimension numbers the tab's template declares: page dimensions come from
		// both page entries and page property entries, and viewpoint dimensions from viewpoint
		// entries.
		List<String> pDims = new ArrayList<>(16);
		List<String> vDims = new ArrayList<>(16);
		for(PageDimensionEntry pageDimensionEntry : tabModel.getTemplateModel().getPageDimensionEntries()){
			pDims.add(pageDimensionEntry.getDimension().getNumber());
		}
		for(ViewPointDimensionEntry viewPointDimensionEntry : tabModel.getTemplateModel().getViewPointDimensionEntries()){
			vDims.add(viewPointDimensionEntry.getDimension().getNumber());
		}
		for(PageDimPropEntry pagePropEntry : tabModel.getTemplateModel().getPagePropEntries()){
			pDims.add(pagePropEntry.getDimension().getNumber());
		}
		//系统缓存过滤
		//视点
		List<IDimension> VPDimensions = getSpreadModel().getFilter().getViewPointDomain().getDimensions();
		// Viewpoint dimensions that the template does not list are taken out of the viewpoint
		// domain, but kept in tmp so they can be offered to the page domain below.
		Iterator<IDimension> iterator = VPDimensions.iterator();
		List<IDimension> tmp = new ArrayList<>(32);
		while(iterator.hasNext()){
			IDimension next = iterator.next();
			if(!vDims.contains(next.getNumber())){
				tmp.add(next);
				iterator.remove();
			}
		}
		// Adds each template viewpoint dimension missing from the domain, with its configured
		// member; the contains check relies on how IDimension defines equality.
		for(ViewPointDimensionEntry viewPointDimensionEntry : tabModel.getTemplateModel().getViewPointDimensionEntries()){
			IDimension dim = ObjectConvertUtils.toIDimension(viewPointDimensionEntry.getDimension());
			if(!VPDimensions.contains(dim)){
				IDimMember memer = ObjectConvertUtils.toDimMember(viewPointDimensionEntry.getMember(),
                        dim);
				dim.addMember(memer);
				VPDimensions.add(dim);
			}
		}
		//页面
		List<IDimension> PDDimensions = getSpreadModel().getFilter().getPageDomain().getDimensions();
		// Dimensions moved out of the viewpoint are added here first, and then pass the same pDims
		// filter, so one survives only if the template lists it as a page dimension.
		PDDimensions.addAll(tmp);  //将刚才视点的减掉的维度加进来
		iterator = PDDimensions.iterator();
		while(iterator.hasNext()){
			IDimension next = iterator.next();
			if(!pDims.contains(next.getNumber())){
				iterator.remove();
			}
		}
		IDimension dim = null;
		IDimMember member = null;
		JSONObject dims=new JSONObject();
		//member属性
		for(PageDimensionEntry v : tabModel.getTemplateModel().getPageDimensionEntries()){
			// Page dimensions still missing get one member: an entity tree entry with no members
			// uses initEntityMember, otherwise the first configured member is resolved through
			// getMember.
			dim=ObjectConvertUtils.toIDimension(v.getDimension());
			if(!PDDimensions.contains(dim)){
				String entityNumber = v.getDimension().getMemberEntityNumber();
				if(dims.containsKey(entityNumber)){
					JSONObject item = (JSONObject)dims.get(entityNumber);
					Member m = new Member();
					m.setName(item.getString("name"));
					m.setNumber(item.getString("number"));
					member=ObjectConvertUtils.toDimMember(m, dim);
				}else{
					if(v.getMembers().isEmpty() && "bcm_entitymembertree".equals(entityNumber)){
						member=initEntityMember(dim);						
					}else{
						Member m = v.getMembers().get(0);
						Object[] obj = getMember(m, dim);
						member = (IDimMember)obj[0];
					}
				}
				
				if(member !=null){
					dim.addMember(member);
				}
				// The dimension is added even when no member was found, so the page domain always
				// holds every template page dimension.
				PDDimensions.add(dim);
			}			
		}	
		//prop
		for(PageDimPropEntry v : template.getPagePropEntries()){
			dim=ObjectConvertUtils.toIDimension(v.getDimension());
			if(!PDDimensions.contains(dim)){
				if(dims.containsKey(v.getDimension().getMemberEntityNumber())){
					JSONObject item = (JSONObject)dims.get(v.getDimension().getMemberEntityNumber());
					Member m = new Member();
					m.setName(item.getString("name"));
					m.setNumber(item.getString("number"));
					member=ObjectConvertUtils.toDimMember(m, dim);
					dim.addMember(member);						
				}else{
					// Property-based page dimensions take the first member that matches the
					// entry's properties; if nothing matches, the dimension is added without a
					// member.
					DynamicObjectCollection members = SpreadUtils.queryMemberByMembProperty(
							v.getCustomProperties(),
							v.getAllMembProperties(),
							v.getDimension());
					if(members !=null && !members.isEmpty()){
						Member m = new Member();
						m.setName(members.get(0).getString("name"));
						m.setNumber(members.get(0).getString("number"));
						member=ObjectConvertUtils.toDimMember(m, dim);
						dim.addMember(member);
					}
				}
				PDDimensions.add(dim);
			}
		}
		//将缓存的过滤模型刷新
		cacheSpreadModel();
	}

	/**
	 * 适用版本原则下 根据财年期间重新设置页签对应的模板Id
	 */
	protected boolean setRightTempalteId(ReportTabInfo tabInfo) {
		// Year and period come from the common filter values; only the tab's current template id
		// is sent for resolution.
		Map<String, Long> commonFilterMap = commonFilterMap();
		Long yearId = (Long) getFilterVal("bcm_fymembertree", commonFilterMap);
		Long periodId = (Long)getFilterVal("bcm_periodmembertree", commonFilterMap);
		
		Long sourceId = (Long) tabInfo.getTemplateId();
		Set<Long> sourceIds = new HashSet<>();
		sourceIds.add(sourceId);
		
		Map<Long, Long> result = TemplateUtil.getRightTplIdByVersioned(getModelId(), yearId, periodId, sourceIds);
		// Example: the tab holds template 100 and the chosen year and period map to version 105,
		// so the tab gets 105; with no mapping a tip is shown, false is returned and the tab keeps
		// its id.
		Long rightId = result.get(sourceId);
		if (rightId == null) {
			getView().showTipNotification(ResManager.loadKDString("选择的财年期间不存在适用版本的报表，切换失败，请检查模板版本化信息。",
					"AbstractMultiReportPlugin_32", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		tabInfo.setTemplateId(rightId);
		return true;
	}
	
	/**
	 * Entity, year, period, currency and scene changes always count; a process change counts only
	 * for a dynamic report whose selected entity is not a leaf.
	 */
	private boolean isReportPropertyChanged(String propname){
		// 当前报表下 哪个维度被切换了
		if("bcm_entitymembertree".equals(propname)
				||"bcm_fymembertree".equals(propname)
				||"bcm_periodmembertree".equals(propname)
				||"bcm_currencymembertree".equals(propname)
				||"bcm_scenemembertree".equals(propname))	return true;
		// Any other property name gives false.
		return 
		DynamicUtils.isDynamicReport(getSpreadModel())&&
		!isLeafNodeOfEntity()&&
		"bcm_processmembertree".equals(propname);
	}
	
	protected boolean checkPeriodInPage() {
		// Returns true as soon as any member of any page dimension entry belongs to the period
		// tree; an empty page gives false.
		List<PageDimensionEntry> pe = this.getTemplateModel().getPageDimensionEntries();
		for (PageDimensionEntry pey : pe) {
			List<Member> lm = pey.getMembers();
			for (Member member : lm) {
				String entity = member.getDataEntityNumber();
				if (entity.equals("bcm_periodmembertree")) {
					return true;
				}
			}
		}
		return false;
	}
	
	protected Map<String,Object> convertDyna2Map(DynamicObject member){
		// id, name and number are always copied, while isleaf and parent are copied only when the
		// entity type declares them, so entities without those properties are read without error.
		Map<String,Object> cacheItem = new HashMap<>(16);
		cacheItem.put("id",member.get("id"));
		cacheItem.put("name", member.getString("name"));
		cacheItem.put("number",member.get("number"));
		if(member.getDataEntityType().getProperties().containsKey("isleaf"))
			cacheItem.put("isleaf",member.get("isleaf"));
		if(member.getDataEntityType().getProperties().containsKey("parent"))
			cacheItem.put("parent",member.get("parent"));
		return cacheItem;
	}

	@Override
	public void updateClientSpreadValues() {
		// Gathers the sheet's values plus the float-area cells, and converts them for the display
		// unit before sending.
		List<Map<String, Object>> cellValues = getEffectiveSheet().createClientValuesConfig();	
		cellValues.addAll(FloatLogicImpl.getFloatMdCell(getEffectiveSheet()));
		changeCellValueDisplayByUnit(cellValues);
		if (!cellValues.isEmpty()) {
			// When the global parameter is on, the values are split into two parts and sent in
			// order, p1 then p2; otherwise the whole list goes in one call.
			if(ConfigServiceHelper.getGlobalBoolParam("isZipupUpdataValue")){
				Pair<List<Map<String, Object>>,Map<String, Object>> pair=SpreadUtils.zipUpdataValueData(cellValues);
				SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", pair.p1);
				SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", pair.p2);
			}else{
				SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", cellValues);				
			}
		}
		// 根据模型参数控制是否显示0值
		if (!isWorkPaperTemplate() && ConfigServiceHelper.getBoolParam(getModelId(), ConfigEnum.CM015.getNumber())) {
			SpreadClientInvoker.invokeHideZeroMethod(getClientViewProxy(), "report", true);
		} else {
			SpreadClientInvoker.invokeHideZeroMethod(getClientViewProxy(), "report", false);
		}
		
		// The permission and status styling runs once per flag; removing the flag stops a later
		// call in the same thread from repeating it.
		if (ThreadCache.exists("needCheckPerm")) {
			ReportStyleHandle reportStyleHandle = new ReportStyleHandle(this);
			reportStyleHandle.statusControl(true, isWithCwp());	
			ThreadCache.remove("needCheckPerm");
		}
		
		cacheSpreadModel();
	}
	protected void updateClientSpreadValues(Map<String, Object> spreadStyle) {
		// Instead of calling the client, writes the same cell values into a spread JSON map, so
		// the values arrive together with the schema.
		List<Map<String, Object>> cellValues = getEffectiveSheet().createClientValuesConfig();		
		cellValues.addAll(FloatLogicImpl.getFloatMdCell(getEffectiveSheet()));
		changeCellValueDisplayByUnit(cellValues);
		if (!cellValues.isEmpty()) {
			Map<String,Object> spread = (Map)spreadStyle.get("spread");
			// Accepts either a wrapper holding a "spread" key or the spread map itself.
			if(spread==null)spread = spreadStyle;
			Map<String,Object> sheets = (Map)spread.get("sheets");
			// Every sheet receives the same values, and missing rows and cells are created: a
			// value with r=3, c=5, v=12 ends up as dataTable["3"]["5"]["v"]=12.
			for(Map.Entry<String,Object> entry :sheets.entrySet()) {
				Map<String,Object> sheet = (Map)entry.getValue();
				Map<String,Object> data = (Map)sheet.get("data");
				Map<String,Map<String,Object>> dataTable = (Map<String,Map<String,Object> >)data.get("dataTable");
				for(Map<String, Object> val:cellValues) {
					Map<String,Object> row = dataTable.get(val.get("r").toString());
					if(row==null) {
						row =  new HashMap<>(16);
						dataTable.put(val.get("r").toString(),row);
					}
					Map<String,Object> cell = (Map<String,Object>)row.get(val.get("c").toString());
					if(cell==null) {
						cell =  new HashMap<>(16);
						row.put(val.get("c").toString(),cell);
					}
					cell.put("v", val.get("v"));
				}
			}
		}
	}

	
	protected Map<String,Object> reloadReportSchema() {
		// The reload flag is set before the isinitPage check, so it is recorded even when page
		// setup makes this method return null.
		ThreadCache.put("reloadReportSchema", true);
		Map<String,Object> spreadStyle = null;
		if(ThreadCache.exists("isinitPage")) return null;
		String spreadStr = getCurrentTabModel().getSpreadJson();
		// A base64 schema is passed to the client as a string after the sheet-name hook.
		if(spreadStr.startsWith("base64")) {
			spreadStr = updateWorkPaperSheetName(spreadStr);
			SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), "report", spreadStr);
		}else {
			// A JSON schema that contains "styles" is sent as a map and returned, so the caller
			// can merge values into it; any other schema is sent as raw text and null is returned.
			Map<String, Object> sps = (Map<String, Object>) JSON.parseObject(spreadStr, Map.class);
			if(sps!=null&&sps.containsKey("styles")) {
				spreadStyle = sps;
				SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), "report", sps);
			}else {
				SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), "report", spreadStr);
			}		
		}
		//多语言控制
		try{
			getEffectiveSheet().setLanguage(RequestContext.get().getLang().name());
			SpreadLanguageService.buildTempMultiLanguage(getSpreadModel(), getTemplateModel().getId(),getModelId(),"1");
		}catch(Exception e){
			log.error(e);
		}		
		//控制样式
		if (isReportStyleShow()) {
			// The common styles are batched into one client invocation.
			SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), "report");
			invoker.setBatch(true);
			setSpreadCommonStyle(invoker);
			invoker.startToInvoke();
		}
		return spreadStyle;
	}

	/**
	 * Hook for changing sheet names in a base64 schema; here it returns the input unchanged.
	 */
	protected String updateWorkPaperSheetName(String spreadStr) {
		return spreadStr;
	}

	private void initPage() {
		// Members are filled in a set order, each step able to override the one before: template
		// defaults, then the report list, then check-report numbers when present.
		this.setMockCreateNewData(true);
		getModel().createNewData();
		initDefaultFirstMemberFromTemplateModel();
		initMemberFromReportList();

		if (hasNumtoMems()) {
			initMemberFromChkReport();
		}
		
		//处理 流程 . 维度
		if (isReportStyleShow() && !(template.getTemplateType()==TemplateTypeEnum.MSN.getType())) {
			DynamicObject defaultMember = getProcessDefaultMember();
			if(defaultMember == null){
				this.getView().showErrorNotification(ResManager.loadKDString("某些必要的过程成员不存在，请尝试在体系管理页面升级体系。",
						"AbstractMultiReportPlugin_33", "fi-bcm-formplugin", new Object[0]));
				// A missing process default shows an error and returns early, so the component
				// enabling, shortcuts and view refresh below do not run.
				return;
			}
			DynamicObject auditTrialDefaultMember = null;
			DynamicObject processDefaultMember = getProcessDefaultMember();
			// The audit trail default is needed only when the model has that dimension; if it is
			// missing, a message with the "defaultMember_deleted" callback is shown and setup
			// stops.
			if(MemberReader.isExistAuditTrailDimension(getModelId())) {
				auditTrialDefaultMember = getAuditTrialDefaultMember();
				if(auditTrialDefaultMember == null){
					this.getView().showMessage(ResManager.loadKDString("审计线索默认成员不存在。",
							"AbstractMultiReportPlugin_34", "fi-bcm-formplugin", new Object[0]),MessageTypes.Default,
							new ConfirmCallBackListener("defaultMember_deleted"));
					return;
				}
			}
			ReportDataSelectScheme rdss = getAndFilterReportDataSelectScheme();
			// 缓存存在 page过滤 直接使用，不加载模式
			if(!getReportTabInfoManager().getCurrSelectReportTabInfo().hasPageFilterCache() || isCSTE()){
				boolean dafaultFlag = true;
				// A non-empty "all0310" snapshot fills the members, except for CSTE and CWP port
				// processes, which always get the defaults.
				if(!isCSTE() && !isCWPPortProcess() && rdss.getRDataSelectSchemes().containsKey("all0310")&&
						!rdss.getRDataSelectSchemes().get("all0310").isEmpty()){
					//快照中存在 all0310 方案时按方案赋值
					setValueByScheme(rdss);
					dafaultFlag=false;
				}
				if(dafaultFlag) {
					initDimDefaultMember(t ->getModel().getDataEntityType().getProperties()
							.containsKey("bcm_processmembertree"),
							"bcm_processmembertree", PresetConstant.PROCESS_DIM, processDefaultMember);
					// The audit trail call always passes its predicate; the member may be null
					// when the model has no audit trail dimension.
					initDimDefaultMember(t ->true,
							"bcm_audittrialmembertree", PresetConstant.AUDITTRIAL_DIM, auditTrialDefaultMember);
				}
			}
		}
		setPageComponentEnable();
		afterInitPage();
		if(isNewDisplayStyle())
			initShortcutSelectCombo();
		afterInitShortCut();
		
		this.getView().updateView("fieldsetpanelap");
		if(isNewDisplayStyle())
			this.getView().updateView("morefieldsetpanel");

		// The link query button is visible only in the RPT and CM applications.
		setReportViewVisible(ApplicationTypeEnum.RPT == ModelUtil.queryApp(this.getView())
				|| ApplicationTypeEnum.CM == ModelUtil.queryApp(this.getView()), new String[] { "linkquery" });
		if(isFromQuery())
			hideBtn(new String[] {"btn_analysishelper"});
	}
	//按查询方案快照设置页面维度成员
	private void setValueByScheme(ReportDataSelectScheme rdss) {
		// Only the first scheme saved under "all0310" is applied; its details are keyed by
		// dimension number.
		ReportDataScheme scheme = rdss.getRDataSelectSchemes().get("all0310").get(0);
		DynamicObject dy = getModel().getDataEntity();
		Map<String, SimpleIDNumberTreeNode> details = scheme.getTreeNodeSchemeDetails();
		
		details.forEach((k, v) -> {
			String realKey = ReportDataSelectScheme.getCtrlKey(k);//维度所属的控件
			IDimension dimension = new Dimension(null, k, null);
			// Looks up the page dimension using a Dimension built from the number alone.
			dimension = this.getSpreadModel().getFilter().getPageDomain().getDimension(dimension);
			if(dimension!=null && dimension.getNumber().equals(DimTypesEnum.PROCESS.getNumber())) {
				// For the process dimension the stored number is first mapped through
				// getCorrectBP, with a flag that is true for DC or EC; the resolved member then
				// drives the filter, the form field and the remembered page filter.
				DynamicObject bpDefaultMember = this.getDimMember("bcm_processmembertree",DimTypesEnum.PROCESS.getNumber(),
						ReportDataSelectScheme.getCorrectBP(v.getNumber(),isDC()||isEC()),"id,number,name,dimension,dimension.id,dimension.number,dimension.name");
				SimpleIDNumberTreeNode newV = ReportDataScheme.covert2Simple(BcmThreadCache.findNodeById(this.getModelNumber(),
						dimension.getNumber(), bpDefaultMember.getLong("id")));
				ReportDataSchemeUtil.setIDNumberTreeNodeFilter2SpreadFilter(this.getSpreadModel(), newV, bpDefaultMember);
				dy.set(realKey,ReportDataScheme.queryDynamicObjectById(newV));
				getView().updateView(realKey);
				this.rememberPageViewDimFilter(realKey, ReportDataSchemeUtil.convertDyna2Map(newV));
				
			}else if(dimension ==null || dimension.getNumber().equals(DimTypesEnum.CURRENCY.getNumber())){
				//维度不在页面中或为币种维度时忽略
			}
			else {
				//其他非 BP的维度 都根据从查询方案里面存储的树节点ID 进行值设置
				DynamicObject periodDyo = null;
				// Other dimensions apply the stored tree node directly, with the current period
				// value as context when that field exists and is set.
				if(getModel().getDataEntityType().getProperties().containsKey("bcm_periodmembertree")
						&& getModel().getValue("bcm_periodmembertree") !=null) {
					periodDyo = (DynamicObject) getModel().getValue("bcm_periodmembertree");
				}
				ReportDataSchemeUtil.setIDNumberTreeNodeFilter2SpreadFilter(this.getSpreadModel(), v,periodDyo);
				dy.set(realKey,ReportDataScheme.queryDynamicObjectById(v));
				getView().updateView(realKey);
				this.rememberPageViewDimFilter(realKey, ReportDataSchemeUtil.convertDyna2Map(v));
				
			}
		});
		
	}
	// 新展示样式下初始化快捷选择下拉框
    private void initShortcutSelectCombo() {
		// Runs only in the new display style when not every dimension sits in rows or columns.
		if (isNewDisplayStyle() && !TemplateUtil.isAllDimInRC(getTemplateModel())) {
			ComboEdit combo = this.getView().getControl("shortcut_select");
			List<ComboItem> items = getShortcutSelectItems();
			boolean isBPorATinViewPoint = getSpreadModel().getFilter().getViewPointDomain().getDimensions().stream()
					.anyMatch(d -> d.getNumber().equals(PresetConstant.PROCESS_DIM)
							|| d.getNumber().equals(PresetConstant.AUDITTRIAL_DIM));
			// The combo is hidden when there are no items or when process or audit trail is a
			// viewpoint dimension.
			if (items.isEmpty() || isBPorATinViewPoint) {
				this.setReportViewVisible(false, "shortcut_select");
			} else {
				// Visibility is switched on only outside CWP, but the items and the selected item
				// are set in either case.
				if(!isWithCwp())
					this.setReportViewVisible(true, "shortcut_select");
				combo.setComboItems(items);
				setShortcutSelectItem(items);
			}
		}
	}
	
}
