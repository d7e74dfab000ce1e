/*
 * Backs a multi-tab report page: it clears a whole report, rebuilds the sheet model from the
 * template or the organization's personalized template, and checks whether a data collection job
 * is pending. callBackAllClean does its data work in one transaction: it blanks the clearable
 * cells, deletes the report record, clears extension data areas and saves the emptied sheet. After
 * that transaction it applies merge-difference and business rules, reloads through loadSpread, and
 * resets the cached tab information. Subclasses plug in through beforeDelReport and
 * saveCvtData2Null, which are called inside and after the clearing flow.
 */
package kd.fi.bcm.formplugin.report;
import com.google.common.collect.Table;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.verify.VerifyResult;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.ReportRecordHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.util.MyTemplateUtil;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataCollectRecordEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.rule.ExecBizRuleActionEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.spread.common.util.ReportSpecialVariableUtil;
import kd.fi.bcm.spread.datacollect.OrgDCContext;
import kd.fi.bcm.spread.datacollect.SpecialCalLogic;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.dao.ExtDataHandleService;
import kd.fi.bcm.spread.model.dao.MDDataHandleService;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements MainPage, IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener {
	/**
	 * Set to true only after the clearing transaction commits, and reset to false once the reload
	 * and tab-info reset have finished.
	 */
	private boolean inAllClean;

	/**
	 * Starts at 0; loadSpread reads this field directly when it looks up the
	 * isSupportNewMytemplate parameter.
	 */
	protected long modelId = 0;

	/**
	 * 整表清除的回调函数
	 */
	protected void callBackAllClean() {

		// The organization, year, period and template labels are read before any data changes, so
		// both the failure message and the success log can show them.
		String orgNumber = (String) getCurrentReportCommonParam("number").get(DimTypesEnum.ENTITY);
		String orgName = (String) getCurrentReportCommonParam("name").get(DimTypesEnum.ENTITY);
		String yearName = null;
		String periodName = null;
		String templateNumber = (String) getTemplateModel().get("number");
		String templateName = getTemplateModel().getName();
		// The cached year name may be a plain String or a locale map; a map makes the cast throw,
		// and the catch resolves it with getCommonLocaleName, starting from null.
		try {
			// 可能是 cacher里存的
			yearName = (String) getCurrentReportCommonParam("name").get(DimTypesEnum.YEAR);
		} catch (Throwable e) {
			Map yearMap = (Map) getCurrentReportCommonParam("name").get(DimTypesEnum.YEAR);
			yearName = getCommonLocaleName(yearName, yearMap);
		}

		try {
			// 可能是cacher里存的
			periodName = (String) getCurrentReportCommonParam("name").get(DimTypesEnum.PERIOD);
		} catch (Throwable e) {

			Map periodMap = (Map) getCurrentReportCommonParam("name").get(DimTypesEnum.PERIOD);
			periodName = getCommonLocaleName(periodName, periodMap);
		}

		// 清除允许清除的单元格的值
		getEffectiveSheet().iteratorCells(cell -> {
			// Only cells that ReportSpecialVariableUtil allows to be cleared are set to null;
			// every other cell keeps its value in the model that is saved later.
			if (ReportSpecialVariableUtil.isAllowClearCellVaue(cell)) {
				cell.setValue(null);
			}
		});

		// Record deletion, extension-data clearing and the save share this transaction; any
		// Throwable marks it for rollback, and finally always closes it.
		TXHandle tx = TX.required();
		try {
			DynamicObject report = queryReportRecord(commonFilterMap(), "id");
			// When no report record matches the current filter, deletion is skipped, but extension
			// data is still cleared and the sheet is still saved.
			if (report != null) {
				// 删除报表记录前的子类处理
				beforeDelReport(report);
				OPDescMultiLangEnumBridge msg = ReportRecordHelper.delReportRecord(report.getLong("id"));
				this.writeMultiLangLog(new OpNameMultiLangEnumBridge("删除", "AbstractMultiReportPlugin_121", "fi-bcm-formplugin",
						"delete"), msg);
			}
			// 整表清除数据区域
			ExtDataHandleService service = new ExtDataHandleService();
			service.clearExtData(this.getSpreadModel(), MemberReader.findModelSNumberById(this.getModelId()), this.getOrgRelaMembSupplier());
			// The message map goes from area names to disabled model names, and each side is
			// joined with "、"; this is only a tip, so the clear continues.
			if (!service.getMessage().isEmpty()) {
				String logs = String.format(
						ResManager.loadKDString("%1$s拓展数据区域所引用的%2$s拓展数据模型已被禁用，不能进行数据修改操作。",
								"AbstractMultiReportPlugin_823", "fi-bcm-formplugin", new Object[0]), String.join("、",
								service.getMessage().keySet()), String.join("、", service.getMessage().values()));
				getView().showTipNotification(logs);
			}
			// Areas that can only be cleared on lower-level single companies stop the flow here.
			// The early return still runs finally, which closes the transaction without rollback,
			// and it skips the rules, the reload and the success message.
			if (!service.getMergeMessage().isEmpty()) {
				String logs = String.format(
						ResManager.loadKDString("%s拓展数据区域的数据只能在下级单体公司上清除。",
								"AbstractMultiReportPlugin_824", "fi-bcm-formplugin", new Object[0]), String.join("、",
								service.getMergeMessage()));
				getView().showTipNotification(logs);
				return;
			}
			// 保存清空后的报表数据
			VerifyResult vr = MDDataHandleService.save(this.getSpreadModel(), this.getModelNumber(), this.getOrgRelaMembSupplier(),
					this.getOrgTranECSupplier(), (IRelaMembSupplier) this.getPeriodRelaMembSupplier(), false);
			// Verification problems from the save are shown as an error but do not roll back the
			// transaction.
			if (vr != null && !vr.isEmpty()) {
				getView().showErrorNotification(vr.toString());
			}
		} catch (Throwable e) {
			tx.markRollback();
			log.error(e);
			throw new KDBizException(String.format(
					ResManager.loadKDString("“%1$s %2$s %3$s %4$s %5$s %6$s”整表清除失败。",
							"AbstractMultiReportPlugin_122", "fi-bcm-formplugin", new Object[0]), orgNumber, orgName, yearName,
					periodName, templateNumber, templateName));
		} finally {
			tx.close();
		}
		// 标记整表清除进行中
		inAllClean = true;
		
		// True only when the page is editable and the PROCESS filter member is "IRpt" or "CS";
		// otherwise merge differences are left alone and the rule runs with false.
		boolean isRemoveDif = false;//是否去除合并差异
		//校验过程是否为合并汇报或合并抵消
		if(!this.isView()) {
			String process = SpreadMemUtil.getMemFromFilter(this.getSpreadModel(),DimTypesEnum.PROCESS.getNumber());
			if(StringUtils.isNotEmpty(process) && ("IRpt".equals(process) || "CS".equals(process))){
				isRemoveDif = true;		
			}
		}
		if(isRemoveDif) {
			// 如果是合并截面或合并汇报，去除合并差异的数据，置空
			this.saveCvtData2Null();
		}
		//执行清空之后的规则
		execBizRule(ExecBizRuleActionEnum.ALLCLEAN.getValue(),isRemoveDif);		
		
		// 记录清除前的过滤维度，再重新加载报表
		rememberPageViewDimFilter();
		// Stores the shortcut selection in the thread cache so the reload below can see it.
		if (this.getModel().getValue("shortcut_select") != null) {
			ThreadCache.put("shortcut_select_callclean", this.getModel().getValue("shortcut_select"));
		}
		// The record has been deleted, so the reload rebuilds the sheet from the template rather
		// than from saved report content.
		this.loadSpread();

		// The report record no longer exists, so the tab's list id and modifier are set to 0 and
		// the modify time to null, and then the tab manager is cached again.
		setRefreshListFlag();
		this.getCurrentReportTabInfo().setReportListModifier(0L);
		this.getCurrentReportTabInfo().setReportListModifytime(null);
		this.getCurrentReportTabInfo().setReportListId(0L);
		this.cacherReportTabManager();
		inAllClean = false;

		getView().showSuccessNotification(ResManager.loadKDString("清除成功。", "AbstractMultiReportPlugin_123", "fi-bcm-formplugin",
				new Object[0]));

		// An extra notice appears when the model has the lock measure field, because locked
		// dimension combinations survive the clear.
		if(OlapServiceHelper.checkMeasure(this.getModelNumber(),FacTabFieldDefEnum.FIELD_LOCK.getField())){
			getView().showSuccessNotification(ResManager.loadKDString("当前体系已开启了报表上报数据锁定功能，已锁定的维度组合数据不会被清除。", "AbstractMultiReportPlugin_034_2024", "fi-bcm-formplugin",
					new Object[0]));
		}

		this.writeMultiLangLog(
				new OpNameMultiLangEnumBridge("整表清除", "AbstractMultiReportPlugin_124", "fi-bcm-formplugin",
						"allclean"),
				new OPDescMultiLangEnumBridge(
						"“%1$s %2$s %3$s %4$s %5$s %6$s”整表清除成功。",
						"AbstractMultiReportPlugin_125", "fi-bcm-formplugin",
						new String[] { orgNumber, orgName, yearName, periodName, templateNumber, templateName }));
		// Trace info is tagged with the template number and the main page status is refreshed
		// after logging.
		OlapTraceServiceHelper.setTraceOpInfo(getTemplateModel().getNumber());
		this.updateReportStatusToMainPage();
	}

	/**
	 * Picks the name for the current language. For zh_CN, zh_TW or en_US it first tries the tag as
	 * given, then with "-" replaced by "_", so "zh-CN" is tried and then "zh_CN". A missing key
	 * gives "". If nothing is found, or the language is another one, the default language's
	 * underscore key is used. On any exception, such as a null map, the name passed in is returned
	 * unchanged.
	 */
	protected static String getCommonLocaleName(String name, Map localeMap) {
		try {
			if (Lang.zh_CN.getLangTag().equalsIgnoreCase(Lang.get().getLangTag())) {
				name = localeMap.get(Lang.zh_CN.getLangTag()) != null ? localeMap.get(Lang.zh_CN.getLangTag()).toString() : "";
				if (org.apache.commons.lang3.StringUtils.isEmpty(name)) {
					name = localeMap.get(Lang.zh_CN.getLangTag().replace("-", "_")) != null ? localeMap.get(Lang.zh_CN.getLangTag().replace("-", "_")).toString() : "";
				}
			} else if (Lang.zh_TW.getLangTag().equalsIgnoreCase(Lang.get().getLangTag())) {
				name = localeMap.get(Lang.zh_TW.getLangTag()) != null ? localeMap.get(Lang.zh_TW.getLangTag()).toString() : "";
				if (org.apache.commons.lang3.StringUtils.isEmpty(name)) {
					name = localeMap.get(Lang.zh_TW.getLangTag().replace("-", "_")) != null ? localeMap.get(Lang.zh_TW.getLangTag().replace("-", "_")).toString() : "";
				}
			} else if (Lang.en_US.getLangTag().equalsIgnoreCase(Lang.get().getLangTag())) {
				name = localeMap.get(Lang.en_US.getLangTag()) != null ? localeMap.get(Lang.en_US.getLangTag()).toString() : "";
				if (org.apache.commons.lang3.StringUtils.isEmpty(name)) {
					name = localeMap.get(Lang.en_US.getLangTag().replace("-", "_")) != null ? localeMap.get(Lang.en_US.getLangTag().replace("-", "_")).toString() : "";
				}
			}
			if (org.apache.commons.lang3.StringUtils.isEmpty(name)) {
				name = localeMap.get(Lang.defaultLang().getLangTag().replace("-", "_")) != null ? localeMap.get(Lang.defaultLang().getLangTag().replace("-", "_")).toString() : "";
			}
		} catch (Exception e) {
			log.error(e);
		}
		return name;
	}

	/**删除报表记录前的子类扩展点*/
	protected void beforeDelReport(DynamicObject report){};

	/**
	 * Empty hook; subclasses may override.
	 */
	protected void execAggRule2ATTotal(){};
	
	/**子类中执行自己影响的合并结果*/
	protected void saveCvtData2Null(){};

	/**
	 * 不先加载数值单元格
	 * @param r
	 * @param c
	 * @param entitynumber
	 * @return 返回找到和之前不一样的成员时
	 */
	protected boolean setMsgBack2Cell(int r,int c,String entitynumber, boolean noUpdateSeq,boolean isnewMem){
		// Delegates to TemplateFloatUtil with this model's id and sheet, passing null for the two
		// extra arguments and true for the last flag.
		return TemplateFloatUtil.setMsgBack2Cell(this.getModelId(), this.getSpreadModel(), r, c, entitynumber,noUpdateSeq,isnewMem,null,null, true);
	}


	/*当前是否有执行数据采集在执行*/
	private  boolean checkIsExcute() {
		// Builds a data collection context from the current view point, then checks
		// bcm_datacollect for a record with the same model, scenario, year, period, base
		// organization and template whose status is executing or ready.
		Long templateId = this.getTemplateId();
		Long orgId = getCurrentOrgInfo().p1;
		String modelnumber = this.getModelNumber();
		Long modelId = this.getModelId();
		Map<String, String> mapViewPoint = this.getMapViewPoint();
		boolean hasdim = this.getTemplateModel().isSaveByDim();
		SpreadManager sm = this.getSpreadModel();
		QFBuilder qfBuilder = new QFBuilder();
		OrgDCContext _ctx = this.creatOrgDCContext(templateId, orgId, modelnumber, modelId, mapViewPoint, hasdim, sm);
		qfBuilder.add("model", "=", _ctx.getModelId()) ;
		qfBuilder.add("scenario", "=", _ctx.getScenarioId()) ;
		qfBuilder.add("fy", "=", _ctx.getFyId()) ;
		qfBuilder.add("period", "=", _ctx.getPeriodId()) ;
		// Matches on the entity's base member id, which creatOrgDCContext derives from the
		// organization, not on the organization id itself.
		qfBuilder.add("org", "=", _ctx.getBaseOrgId()) ;
		qfBuilder.add("template.id", "=", this.getTemplateId()) ;
		qfBuilder.add("collectstatus", "in", Arrays.asList(DataCollectRecordEnum.EXCUTING.index, DataCollectRecordEnum.READY.index)) ;
		Boolean isExist = QueryServiceHelper.exists("bcm_datacollect", qfBuilder.toArray());
		return isExist;
	}

	/**
	 * Resolves scenario, year and period by their numbers in the view point, and the organization
	 * by its id. The context covers this single template, with the view point stored under the
	 * template id.
	 */
	private OrgDCContext creatOrgDCContext(Long templateId, Long orgId, String modelnumber, Long modelId, Map<String, String> mapViewPoint, boolean hasdim, SpreadManager sm) {
		IDNumberTreeNode scenario = MemberReader.findScenaMemberByNum(modelnumber,  mapViewPoint.get(DimTypesEnum.SCENARIO.getNumber()));
		IDNumberTreeNode fy = MemberReader.findFyMemberByNum(modelnumber, mapViewPoint.get(DimTypesEnum.YEAR.getNumber()));
		IDNumberTreeNode period = MemberReader.findPeriodMemberByNum(modelnumber, mapViewPoint.get(DimTypesEnum.PERIOD.getNumber()));
		IDNumberTreeNode org = MemberReader.findEntityMemberById(modelnumber, orgId);
		OrgDCContext _ctx = new OrgDCContext(SimpleItem.newOne(modelId, modelnumber), SimpleItem.newOne(scenario.getId(), scenario.getNumber()), SimpleItem.newOne(fy.getId(), fy.getNumber()), SimpleItem.newOne(period.getId(), period.getNumber()), SimpleItem.newOne(org.getId(), org.getNumber()));
		_ctx.setBaseOrgId(TreeStructureServiceHelper.getEntityBaseMemberId(orgId));
		_ctx.setHasDim(hasdim);
		_ctx.setSpreadManager(sm);
		Map<Long, Map<String, String>> comMemMaps = new HashMap<>(16);
		comMemMaps.put(templateId, mapViewPoint);
		_ctx.setComMemMaps(comMemMaps);
		_ctx.setAllExcuteTempIds(Collections.singletonList(templateId));
		return _ctx;
	}

	/**
	 * 加载报表数据到SpreadManager模型中；然后再加载到控件中
	 */
	protected void loadSpread() {
		
		// Holds the formula and lock cells from loadMyTemplateFormulasAndLocks, which
		// dealSpreadJson then merges into the JSON.
		List<Cell> cells = new ArrayList<>(16);
		template = this.getCurrentTabModel().getTemplateModel();

		// p1 is the organization and p2 the template id used for the personalized template; orgTmp
		// is null when none exists.
		Pair<Long, Long> individuationOrgAndTemplate = SpecialCalLogic.getIndividuationOrgAndTemplate(template.getModelId(),getCurrentOrgInfo().p1, template.getId());
		long mytempalteOrgId = individuationOrgAndTemplate.p1;
		long mytmpId =  individuationOrgAndTemplate.p2;
		DynamicObject orgTmp = MyTemplateUtil.getMyTemplate(template.getModelId(), mytempalteOrgId, mytmpId);
		// spread is nulled and json starts as null, so both of the next blocks always run, and the
		// base template's data and JSON are the starting point.
		spread = null;
		String json = null;
		if(spread == null) {
			spread = JsonSerializerUtil.toSpreadManager(template.getRptData());
			if(ConfigServiceHelper.getBoolParam(modelId, "isSupportNewMytemplate")){
				//添加模板公式和锁定
				cells=SpecialCalLogic.loadMyTemplateFormulasAndLocks(spread,template.getModelId(),mytmpId,mytempalteOrgId,true);
			}

		}
		if(StringUtils.isEmpty(json))
		{
			json = template.getRptSpreadJson();
			if(ConfigServiceHelper.getBoolParam(modelId, "isSupportNewMytemplate")){
				//添加模板公式和锁定
				json=TempFormulaUtil.dealSpreadJson(cells,spread.getBook().getSheet(0).getSheetName(),json);
			}
		}

		// 有个性化模板时按个性化模板加载
		if (orgTmp != null) {
			// A personalized template with empty data is rebuilt from the base template plus its
			// formulas and locks, whatever the config flag says. Otherwise its own data and
			// spreadjson are used, and in both cases removeAccFormula is then applied.
			if(StringUtils.isEmpty(orgTmp.getString("data"))){
				SpreadManager sm = JsonSerializerUtil.toSpreadManager(template.getRptData());
				cells=SpecialCalLogic.loadMyTemplateFormulasAndLocks(sm,template.getModelId(),mytmpId,mytempalteOrgId,true);
				json=TempFormulaUtil.dealSpreadJson(cells,sm.getBook().getSheet(0).getSheetName(),template.getRptSpreadJson());
				spread=sm;
			}else {
				json = orgTmp.getString("spreadjson");
				// 根据个性化模板取SpreadManager
				spread = JsonSerializerUtil.toSpreadManager(orgTmp.getString("data"));
			}

			json = TempFormulaUtil.removeAccFormula(spread, json);
		} else {
			// 系统根据模板取SpreadManager
			if (template.isSaveByDim()) {
				SpreadManager sm = JsonSerializerUtil.toSpreadManager(template.getRptData());
				if(ConfigServiceHelper.getBoolParam(modelId, "isSupportNewMytemplate")){
					cells=SpecialCalLogic.loadMyTemplateFormulasAndLocks(sm,template.getModelId(),mytmpId,mytempalteOrgId,true);
					json=TempFormulaUtil.dealSpreadJson(cells,sm.getBook().getSheet(0).getSheetName(),template.getRptSpreadJson());
				}
				Table table= TempFormulaUtil.collectFormulas(template,sm,getCurrentOrgInfo().p1);
				if(table!=null){
					Map<String,String> managerAndSpreadJson= TempFormulaUtil.dealSpreadManagerAndSpreadJson(table,sm,template.getRptSpreadJson());
					json=managerAndSpreadJson.get("spreadjson");
					spread = JsonSerializerUtil.toSpreadManager(managerAndSpreadJson.get("data"));
				}
			}
		}

		// 初始化A1过滤成员
		this.initSpreadFilter(spread);
		// 更新模型
		this.cacheSpreadModel(spread);
		// The sheet filter is set before caching. The tab JSON must be set and the tab cached
		// before loadReport pushes everything to the control.
		this.cacheTemplateModel(template);	
		//此处刷当前参数（根据filter变化）的json
		this.getCurrentTabModel().setSpreadJson(json, spread);	
		//再刷当前标签页的json
		this.cacheCurrentTabModel();
		this.loadReport();
	}

	/**
	 * Refreshes the report, applies unit conversion only when the unit info is nonzero, and pushes
	 * values to the client last.
	 */
	protected void actionRefresh() {
		this.refreshReport();

		/** 真实的数据转换单位显示 */
		if (this.getReportUnitInfo() != 0) {
			this.changeDataUnitDisplay();
		}
		updateClientSpreadValues();
	}

}
