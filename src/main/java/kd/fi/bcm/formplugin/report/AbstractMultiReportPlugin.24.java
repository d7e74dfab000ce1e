/*
 * Changes the status of the reports shown in a form with several report tabs. Two private helpers
 * build one database filter per tab from the shared dimension filters, the tab's template, the
 * model and an optional set of allowed statuses. They then sort each tab by whether a saved report
 * exists and, in one of them, by the result of the check service. The back, weaving and complete
 * actions first collect year, period and scenario members, from the form fields or the common
 * filters. Each action then builds a predicate that validates a report record and passes it with
 * the target status to executeUpdateStatus. Every rejection shows a tip and logs the operation
 * stored under "opName" in the page cache as failed.
 */
package kd.fi.bcm.formplugin.report;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.function.Predicate;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKReportType;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.multi.ReportCacheService;
import kd.fi.bcm.formplugin.report.multi.ReportTabModel;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements MainPage, IIncreaseReportTab,IActiveReportTab, BeforeF7SelectListener{
	
	/**
	 * Read in differSuccessOrFail to get each tab's ReportTabModel, so it must be assigned before
	 * that method runs.
	 */
	protected ReportCacheService cacheService;
	
	/**
	 * Nested string-keyed map with initial capacity 8, visible to subclasses; a local variable in
	 * differSuccessOrFail has the same name and hides it there.
	 */
	protected Map<String, Map<String, Map<String, String>>> result = new HashMap<String, Map<String, Map<String, String>>>(8);
	/**
	 * Appends to two lists owned by the caller: the id of one saved bcm_reportentity per tab goes
	 * to reportIds, and the tab name goes to notSaveTabName when no record matches. A null from
	 * skips status filtering.
	 */
	private void differSaveOrUnSave(List<Long> reportIds,List<String> notSaveTabName,ReportStatusEnum[] from){

		Map<String, QFilter> qfilters=new HashMap<>(8);
		Map<String, QFilter> filterMap=this.getCommondQFilter();
		this.getReportTabInfoManager().iterator().forEachRemaining(e->{
			// The 1 = 1 condition is a neutral seed, so every later condition can be attached with
			// and().
			QFilter filter = new QFilter("1", QCP.equals, 1);
			for (Iterator<Entry<String, QFilter>> it = filterMap.entrySet().iterator(); it.hasNext();) {
				Entry<String, QFilter> entry1 = it.next();
				filter.and(entry1.getValue());
			}
			filter.and("template", QCP.equals,e.getTemplateId());
			filter.and("model",QCP.equals,this.getModelId());
			// 新增状态过滤
			if (from != null) {
				QFilter qf1 = new QFilter("reportstatus", QCP.equals, from[0].status());
				if (from.length > 1) {
					for (int i = 1; i < from.length; i++) {
						qf1.or("reportstatus", QCP.equals, from[i].status());
					}
				}
				filter.and(qf1);
			}
			// Keyed by tab name, so two tabs with the same name keep only the later filter and are
			// queried once.
			qfilters.put(e.getTabName(), filter);
		});
		if(!qfilters.isEmpty()){
			for(Iterator<Entry<String, QFilter>> it = qfilters.entrySet().iterator(); it.hasNext();){
				Entry<String, QFilter> entry = it.next();
				QFilter qf = entry.getValue();
				// Only whether a row exists matters; if several rows match, a single id is added.
				DynamicObject dy = QueryServiceHelper.queryOne("bcm_reportentity", "id", new QFilter[] { qf });
				if (dy != null) {					
					reportIds.add(dy.getLong("id"));
				}else{
					notSaveTabName.add(entry.getKey());
				}
			}
		}
	}
	/**
	 * Works like differSaveOrUnSave but also runs the check service for every tab while its filter
	 * is built. A saved report whose check result is FAIL goes to checkFailTabName instead of
	 * reportIds; an unsaved one still goes to notSaveTabName.
	 */
	private void differSuccessOrFail(List<Long> reportIds,List<String> notSaveTabName,List<String> checkFailTabName,ReportStatusEnum[] from){
		
		Map<String, QFilter> qfilters=new HashMap<>(8);
		Map<String,CheckResultenum> checkresult=new HashMap<>(16);
		Map<String,QFilter> filterMap=this.getCommondQFilter();
		Map<DimTypesEnum, Object> map = this.getCurrentReportCommonParam("number");
		QFilter qFilter = new QFilter("model", QCP.equals, this.getModelId());
		// Maps template id to template number for the whole model, so each tab's check context can
		// name its template.
		DynamicObjectCollection templates = QueryServiceHelper.query("bcm_templateentity", "id,number", qFilter.toArray());
		Map<Long, String> tempmap = new HashMap<>(16);
		for (DynamicObject dot : templates) {
			tempmap.put(dot.getLong("id"), dot.getString("number"));
		}
		this.getReportTabInfoManager().iterator().forEachRemaining(e->{
			QFilter filter = new QFilter("1", QCP.equals, 1);
			for (Iterator<Entry<String, QFilter>> it = filterMap.entrySet().iterator(); it.hasNext();) {
				Entry<String, QFilter> entry1 = it.next();
				// For a tab that carries a currency filter key, the currency condition is rebuilt
				// from getFilterVal over commonFilterMap instead of reusing the cached QFilter.
				if(e.containsFilterKey("bcm_currencymembertree") && entry1.getKey().equals("bcm_currencymembertree")){
					filter.and(new QFilter(getPropertyName(entry1.getKey()), QCP.equals, getFilterVal("bcm_currencymembertree",commonFilterMap())));
				}else{
					filter.and(entry1.getValue());
				}
			}
			filter.and("template", QCP.equals,e.getTemplateId());
			filter.and("model",QCP.equals,this.getModelId());			
			// 新增状态过滤
			if (from != null) {
				QFilter qf1 = new QFilter("reportstatus", QCP.equals, from[0].status());
				if (from.length > 1) {
					for (int i = 1; i < from.length; i++) {
						qf1.or("reportstatus", QCP.equals, from[i].status());
					}
				}
				filter.and(qf1);
			}
			qfilters.put(e.getTabName(), filter);
						
			// Entity, year, period, scenario and currency must all be present in the number map,
			// or toString throws a NullPointerException.
			ICalContext ctx = new CalContext(getModelNumber(), 
					map.get(DimTypesEnum.ENTITY).toString(),
					map.get(DimTypesEnum.YEAR).toString(),
					map.get(DimTypesEnum.PERIOD).toString(),
					map.get(DimTypesEnum.SCENARIO).toString(),
					map.get(DimTypesEnum.CURRENCY).toString());
			ctx.setProperty("temp", tempmap.get(e.getTemplateId()));
			// Only when the form was opened as one of these three form ids does the context get
			// the tab's filter members or a report type; otherwise neither property is set.
			if ("bcm_executetask".equals(this.getView().getFormShowParameter().getFormId())||"bcm_cslreportprocess".equals(this.getView().getFormShowParameter().getFormId())||"bcm_workbenchreport".equals(this.getView().getFormShowParameter().getFormId())) {
				Map<String, String> memmap = new HashMap<String,String>(16);
				ReportTabModel reportTabModel = cacheService.getReportTabModel(e);
				reportTabModel.setPageCache(getPageCache());
				if (reportTabModel != null && reportTabModel.getSpreadModel() != null && reportTabModel.getSpreadModel().getFilter()!=null) {
					// Members are keyed by dimension number, and viewpoint members are added after
					// page members, so a viewpoint member replaces a page member of the same
					// dimension.
					reportTabModel.getSpreadModel().getFilter().getPageDomain().getAllMembers().forEach(m -> memmap.put(m.getDimension().getNumber(), m.getNumber()));
					reportTabModel.getSpreadModel().getFilter().getViewPointDomain().getAllMembers().forEach(m -> memmap.put(m.getDimension().getNumber(), m.getNumber()));
					ctx.setProperty("filter", memmap);
				}else {
					// When the tab has no spread filter, it is checked as a normal report.
					ctx.setProperty("reporttype", CHKReportType.NORMALREPORT.getSign());
				}
			}
			CheckResultenum result = ChkCheckServiceHelper.check(ctx);
			checkresult.put(e.getTabName(), result);
			
		});
		if(!qfilters.isEmpty()){
			for(Iterator<Entry<String, QFilter>> it = qfilters.entrySet().iterator(); it.hasNext();){
				Entry<String, QFilter> entry = it.next();
				String tabname = entry.getKey();
				QFilter qf = entry.getValue();
				CheckResultenum result = checkresult.get(tabname);
				DynamicObject dy = QueryServiceHelper.queryOne("bcm_reportentity", "id", new QFilter[] { qf});
				if(dy != null){
					// Any result other than FAIL, including a missing result, counts as passed.
					if(CheckResultenum.FAIL != result){
						reportIds.add(dy.getLong("id"));
					}else{
						checkFailTabName.add(tabname);
					}
				}else{
					notSaveTabName.add(tabname);
				}
			}
		}
	}
	
	/**
	 * Returns true for every target status, so this check blocks nothing unless a subclass
	 * overrides it.
	 */
	protected boolean doTaskCheck(String toStatus) {
		return true;
	}

	protected void cacheIsRptTabVisible(Boolean isVisible){
		// The flag is stored as the text of the Boolean because the page cache holds strings; a
		// null argument throws.
		this.getPageCache().put("ISVISIBLE_RPT_TAB",isVisible.toString());
	}
	
	protected void showConfirm(String msg, String callBackId){
		// The callBackId and this plugin are passed to the listener, so the Yes/No answer comes
		// back to this plugin under that id.
		this.getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(callBackId,this));
	}
	/**
	 * Sets the current report to BACK through executeUpdateStatus. The predicate allows a record
	 * only when it exists, verifyBackStatus returns no warning, and no cycle-table report in
	 * COMMIT or COMPLETE status covers the same dimensions.
	 */
	private void actionBackReport(String itemkey,Map<String, String> data){
		
		DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
		DynamicObject yearDy;
		// When the form has the field, the member is read from the model. Otherwise it is loaded
		// by the id in the common filter, which must then exist and hold a Long.
		if (properties.containsKey("bcm_fymembertree")){
			yearDy =(DynamicObject) this.getModel().getValue("bcm_fymembertree");
		}else{
			Long yearId = ((Long) this.getCommondQFilter().get("bcm_fymembertree").getValue());
			yearDy = BusinessDataServiceHelper.loadSingleFromCache(yearId, "bcm_fymembertree");
		}			
		DynamicObject periodDy;
		if (properties.containsKey("bcm_periodmembertree")){
			periodDy = (DynamicObject) this.getModel().getValue("bcm_periodmembertree");
		}else{
			Long periodId= ((Long) this.getCommondQFilter().get("bcm_periodmembertree").getValue());
			periodDy = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bcm_periodmembertree");
		}
		DynamicObject scenarioDy ;
		if(properties.containsKey("bcm_scenemembertree")){
			scenarioDy = (DynamicObject) this.getModel().getValue("bcm_scenemembertree");
		}else{
			Long scenarioId = ((Long) this.getCommondQFilter().get("bcm_scenemembertree").getValue());
			scenarioDy = BusinessDataServiceHelper.loadSingleFromCache(scenarioId, "bcm_scenemembertree");
		}
		Map<DimTypesEnum, Object> idMap = this.getCurrentReportCommonParam("id");
		Map<DimTypesEnum, Object> numberMap = this.getCurrentReportCommonParam("number");
		String entityNumber = numberMap.get(DimTypesEnum.ENTITY).toString();
		Long templateId = this.getTemplateModel().getId();
		String templateNumber = this.getTemplateModel().getNumber();
		
		// Built once and captured by the predicate, so every record is verified against the same
		// entity and template.
		Map<String,Object> temp = getMap(idMap,entityNumber,templateId,templateNumber);

		Predicate<DynamicObject> p = record -> {
			String warning = null;
			if (record == null) {
				warning = ResManager.loadKDString("报表未保存，请先进行保存。",
						"AbstractMultiReportPlugin_107", "fi-bcm-formplugin", new Object[0]);
			} else {
				// The currency is taken from the record's own currency id, not from the form.
				DynamicObject currencyDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree", "id, name, number",
						new QFilter[] { new QFilter("id", QCP.equals, record.getLong("currency.id")) });
				warning = ReportServiceHelper.verifyBackStatus(temp, record.getString("reportstatus"), this.getModelId(),
						this.getModelNumber(), scenarioDy, yearDy,periodDy, currencyDy,true, null);
			}
			if(StringUtils.isNotEmpty(warning)){
				this.getView().showTipNotification(warning);
				String opName = this.getPageCache().get("opName");
				writeReportListOpLog(opName,ResultStatusEnum.FAIL.getName());
				return false;
			}else{
				// The status is verified again with false and the cycle table name, to build a
				// message that names the blocking cycle table.
				DynamicObject dynamicObject = checkCycleTableStatus(record,Arrays.asList(new String[] { ReportStatusEnum.COMMIT.status(),
						ReportStatusEnum.COMPLETE.status() }));
				if (dynamicObject != null) {
					DynamicObject currencyDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree", "id, name, number", new QFilter[] { new QFilter("id", QCP.equals, record.getLong("currency.id")) });
					warning = ReportServiceHelper.verifyBackStatus(temp, record.getString("reportstatus"), this.getModelId(),
							this.getModelNumber(), scenarioDy, yearDy,periodDy,  currencyDy,false,dynamicObject.getString("cycletable.name"));
					this.getView().showTipNotification(warning);
					String opName = this.getPageCache().get("opName");
					writeReportListOpLog(opName,ResultStatusEnum.FAIL.getName());
					return false;
				}else{
					return true;
				}
			}
		};
		
		executeUpdateStatus(p,ReportStatusEnum.BACK,itemkey,data);
	}
	/**
	 * Sets the current report to WEAVING. Unlike the back action, the currency is resolved once
	 * from the entity, year and period. A record already in COMPLETE status skips
	 * verifyCancelStatus, and only a COMPLETE cycle-table report blocks the change.
	 */
	private void actionWeavingReport(String itemkey,Map<String, String> data){
		
		DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
		DynamicObject yearDy;
		if (properties.containsKey("bcm_fymembertree")){
			yearDy =(DynamicObject) this.getModel().getValue("bcm_fymembertree");
		}else{
			Long yearId = ((Long) this.getCommondQFilter().get("bcm_fymembertree").getValue());
			yearDy = BusinessDataServiceHelper.loadSingleFromCache(yearId, "bcm_fymembertree");
		}			
		DynamicObject periodDy;
		if (properties.containsKey("bcm_periodmembertree")){
			periodDy = (DynamicObject) this.getModel().getValue("bcm_periodmembertree");
		}else{
			Long periodId= ((Long) this.getCommondQFilter().get("bcm_periodmembertree").getValue());
			periodDy = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bcm_periodmembertree");
		}
		DynamicObject scenarioDy ;
		if(properties.containsKey("bcm_scenemembertree")){
			scenarioDy = (DynamicObject) this.getModel().getValue("bcm_scenemembertree");
		}else{
			Long scenarioId = ((Long) this.getCommondQFilter().get("bcm_scenemembertree").getValue());
			scenarioDy = BusinessDataServiceHelper.loadSingleFromCache(scenarioId, "bcm_scenemembertree");
		}
		
		Map<DimTypesEnum, Object> idMap = this.getCurrentReportCommonParam("id");
		// The ENTITY id must already be a Long, and the YEAR and PERIOD ids must parse as long
		// values, or this line throws.
		DynamicObject currencyDy = this.getCurrencyDynaObjByOrgId((Long) idMap.get(DimTypesEnum.ENTITY), Long.parseLong(idMap.get(DimTypesEnum.YEAR).toString()), Long.parseLong(idMap.get(DimTypesEnum.PERIOD).toString()));
		
		Map<DimTypesEnum, Object> numberMap = this.getCurrentReportCommonParam("number");
		String entityNumber = numberMap.get(DimTypesEnum.ENTITY).toString();
		Long templateId = this.getTemplateModel().getId();
		String templateNumber = this.getTemplateModel().getNumber();
		
		Map<String,Object> temp = getMap(idMap,entityNumber,templateId,templateNumber); 
		
		Predicate<DynamicObject> p = record -> {
			String warning = null;
			if (record == null) {
				warning = ResManager.loadKDString("报表未保存，请先进行保存。",
						"AbstractMultiReportPlugin_107", "fi-bcm-formplugin", new Object[0]);
			} else if (!ReportStatusEnum.COMPLETE.status().equals(record.getString("reportstatus"))){
				warning = ReportServiceHelper.verifyCancelStatus(temp, record.getString("reportstatus"), this.getModelId(),
						this.getModelNumber(), scenarioDy, yearDy,periodDy,  currencyDy,true, null);
			}
			if(StringUtils.isNotEmpty(warning)){
				this.getView().showTipNotification(warning);
				String opName = this.getPageCache().get("opName");
				writeReportListOpLog(opName,ResultStatusEnum.FAIL.getName());
				return false;
			}else{
				DynamicObject dynamicObject = checkCycleTableStatus(record,Collections.singletonList(ReportStatusEnum.COMPLETE.status()));
				if (dynamicObject != null) {
					warning = ReportServiceHelper.verifyCancelStatus(temp, record.getString("reportstatus"), this.getModelId(),
							this.getModelNumber(), scenarioDy, yearDy,periodDy,  currencyDy,false,dynamicObject.getString("cycletable.name"));
					this.getView().showTipNotification(warning);
					String opName = this.getPageCache().get("opName");
					writeReportListOpLog(opName,ResultStatusEnum.FAIL.getName());
					return false;
				}else{
					return true;
				}
			}
		};
		
		executeUpdateStatus(p,ReportStatusEnum.WEAVING,itemkey,data);
	}
	
	/**
	 * Reloads the record's dimensions by id. It then looks in the same model for a cycle-table
	 * report with equal entity, scene, fiscal year, period and currency, an entry for the record's
	 * template, and a status in values. It returns null when the record no longer exists or
	 * nothing matches; a non-null result is what the callers treat as blocking. The record must be
	 * non-null, which the callers guarantee by rejecting null records first.
	 */
	private DynamicObject checkCycleTableStatus(DynamicObject record,List<String> values) {
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_reportentity",
				"entity,scene,fyear,period,template,currency",
				new QFilter("id", QCP.equals,record.getLong("id")).toArray());
		if(dynamicObject == null) {
			return null;
		}
		QFilter qFilter = new QFilter("model", QCP.equals, this.getModelId());
		qFilter.and("entity", QCP.equals, dynamicObject.getLong("entity"));
		qFilter.and("scene", QCP.equals, dynamicObject.getLong("scene"));
		qFilter.and("fyear", QCP.equals, dynamicObject.getLong("fyear"));
		qFilter.and("period", QCP.equals, dynamicObject.getLong("period"));
		qFilter.and("currency", QCP.equals, dynamicObject.getLong("currency"));
		qFilter.and("report_entry.template.id",QCP.in, Collections.singletonList(dynamicObject.getLong("template")));
		qFilter.and("cycletabstatus",QCP.in, values);
		return QueryServiceHelper.queryOne("bcm_cycletablereport", "id,cycletable,cycletable.name",
				qFilter.toArray());
	}
	/**
	 * Sets the current report to COMPLETE, and can be overridden by subclasses. There is no
	 * cycle-table check here; the consolidation flow status and the verification check decide
	 * instead.
	 */
	protected void actionCompleteReport(final String itemkey,Map<String, String> data){
		
		DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
		DynamicObject yearDy;
		if (properties.containsKey("bcm_fymembertree")){
			yearDy =(DynamicObject) this.getModel().getValue("bcm_fymembertree");
		}else{
			Long yearId = ((Long) this.getCommondQFilter().get("bcm_fymembertree").getValue());
			yearDy = BusinessDataServiceHelper.loadSingleFromCache(yearId, "bcm_fymembertree");
		}			
		DynamicObject periodDy;
		if (properties.containsKey("bcm_periodmembertree")){
			periodDy = (DynamicObject) this.getModel().getValue("bcm_periodmembertree");
		}else{
			Long periodId= ((Long) this.getCommondQFilter().get("bcm_periodmembertree").getValue());
			periodDy = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bcm_periodmembertree");
		}
		DynamicObject scenarioDy ;
		if(properties.containsKey("bcm_scenemembertree")){
			scenarioDy = (DynamicObject) this.getModel().getValue("bcm_scenemembertree");
		}else{
			Long scenarioId = ((Long) this.getCommondQFilter().get("bcm_scenemembertree").getValue());
			scenarioDy = BusinessDataServiceHelper.loadSingleFromCache(scenarioId, "bcm_scenemembertree");
		}
		Map<DimTypesEnum, Object> idMap = this.getCurrentReportCommonParam("id");
		Map<DimTypesEnum, Object> numberMap = this.getCurrentReportCommonParam("number");
		String entityNumber = numberMap.get(DimTypesEnum.ENTITY).toString();
		Long templateId = this.getTemplateModel().getId();
		String templateNumber = this.getTemplateModel().getNumber();
		
		Map<String,Object> temp = getMap(idMap,entityNumber,templateId,templateNumber);
		
		Predicate<DynamicObject> p = record-> {
			String warning = null ;
			if (record == null) {
				warning = ResManager.loadKDString("报表未保存，请先进行保存。",
						"AbstractMultiReportPlugin_107", "fi-bcm-formplugin", new Object[0]);
			}else{
				// This warning is kept only if none of the three conditions below applies, because
				// each of them overwrites it.
				warning = ReportServiceHelper.verifyCompeteStatus(temp, record.getString("reportstatus"), this.getModelId(),
						this.getModelNumber(), scenarioDy, yearDy,periodDy,true, null);
				// Both the flow status and the verification check run for every saved record, even
				// when verifyCompeteStatus has already returned a warning.
				OrgFlowArchiveStatus orgCommit2Archive = checkECSubmitStatus();
				// Only one message is shown, in this order of priority: a failed check first, then
				// a flow that is committed or archived, then an archived stage.
				if(CheckResultenum.FAIL==actionCheckUpChk(false)){
					warning = ResManager.loadKDString("由于校验检查不通过，不能执行编制完成操作。",
							"AbstractMultiReportPlugin_111", "fi-bcm-formplugin", new Object[0]);
				}else if(orgCommit2Archive.isFlowArchive|| orgCommit2Archive.isFlowCommit){
					warning = ResManager.loadKDString("当前记录在智能合并中的流程状态不是处理中，不能执行编制完成操作。",
						"AbstractMultiReportPlugin_112", "fi-bcm-formplugin", new Object[0]);
				}else if(orgCommit2Archive.isStageArchive){
					warning = ResManager.loadKDString("当前情景财年期间已归档，不可执行此操作。",
							"AbstractMultiReportPlugin_851", "fi-bcm-formplugin", new Object[0]);
				}
			}
			if (StringUtils.isNotEmpty(warning)) {
				// The failure is logged before the tip is shown, and the record is left unchanged
				// because the predicate returns false.
				String opName = this.getPageCache().get("opName");
				writeReportListOpLog(opName,ResultStatusEnum.FAIL.getName());
				this.getView().showTipNotification(warning);
				return false;
			}else{
				return true;
			}
		};
		executeUpdateStatus(p,ReportStatusEnum.COMPLETE,itemkey,data);
	}
	
}
