package kd.fi.bcm.formplugin.report.csl;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.computing.BizRuleExecStarter;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.db.DataSetUtil;
import kd.fi.bcm.common.enums.DataSourceEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecMethodEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.CHKMultiTabReportProcessPlugin;
import kd.fi.bcm.formplugin.report.IReportConstant;
import kd.fi.bcm.formplugin.report.floatreport.ResultPageManager;
import kd.fi.bcm.formplugin.report.model.ITableChangeTrackerSupplier;
import kd.fi.bcm.formplugin.report.reportversion.ReportVersionDataHandle;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.util.DynamicUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 *报表处理插件
 *
 */
@SdkDeprecated
public class CslReportProcessPlugin extends CHKMultiTabReportProcessPlugin implements MainPage,
		IReportConstant, ITableChangeTrackerSupplier {

	@Override
	protected boolean isExtReport() {
		boolean isExtReport = false;
		// 按维度保存时，检查是否存在拓展区域
		if (getTemplateModel().isSaveByDim() && getSpreadModel().getAreaManager() != null) {
			for (PositionInfo positionInfo : getSpreadModel().getAreaManager().getPostionInfoSet()) {
				if (positionInfo.getExtendInfo() != null) {
					isExtReport = true;
				}
			}
		}
		return isExtReport;
	}

	/**
	 * Returns true, after showing a tip, as soon as any extend area fails every rule below, which
	 * blocks the whole-table clear. Returns false when all extend areas pass or there are none.
	 */
	@Override
	protected boolean isCanClearExtReport() {
		Set<String>inputATs=Sets.newHashSet("EntityInput","DataCollection");
		DynamicObjectCollection atDoc = QueryServiceHelper.query("bcm_audittrialmembertree",
				"number,datasource",
				new QFilter[]{new QFilter("model.id", "=", getModelId())});

		// Audit trail members of this model whose data source is table adjustment. Only the ERAdj
		// and RAdj rules use them.
		Set<String> cwpAt = atDoc.stream()
				.filter(d -> d.getString("datasource").equals(DataSourceEnum.TABLEADJUSTMENT.getOIndex()))
				.map(m -> m.getString("number")).collect(Collectors.toSet());

		Map<DimTypesEnum,Object> commonIdParams=getCurrentReportCommonParam("id");
		Map<DimTypesEnum,Object> commonNumParams =getCurrentReportCommonParam("number");
		Map<String, String> commonMemberMap=this.getCommonMemberMap();
		Long orgId = (Long) commonIdParams.get(DimTypesEnum.ENTITY);
		String orgNum= (String) commonNumParams.get(DimTypesEnum.ENTITY);
		Long sceneId = (Long) commonIdParams.get(DimTypesEnum.SCENARIO);
		Long yearId = (Long)commonIdParams.get(DimTypesEnum.YEAR);
		Long periodId = (Long) commonIdParams.get(DimTypesEnum.PERIOD);
		String currencyNum = (String) commonNumParams.get(DimTypesEnum.CURRENCY);
		String processNumber=commonMemberMap.get(DimTypesEnum.PROCESS.getNumber());
		// DC and EC are not concrete currencies, so they are resolved to the real currency for
		// this entity, process, year and period before any comparison.
		if ("DC".equals(currencyNum) || "EC".equals(currencyNum)){
			Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), orgId , processNumber, currencyNum,yearId,periodId);
			currencyNum = pair.p2;
		}
		boolean isAutoConvert= ExchangeQueryHelper.getAutoConvert(getModelId(), sceneId,yearId,periodId,
				SimpleVo.newOne(orgNum,orgId));

		String at=commonMemberMap.get(DimTypesEnum.AUDITTRIAL.getNumber());
		String entyNum = (String)commonNumParams.get(DimTypesEnum.ENTITY);
		IDNumberTreeNode orgNode=MemberReader.findEntityMemberByNum(getModelNumber(),entyNum);
		// isEC means the resolved report currency equals the entity's own currency. Every EIRpt
		// and IRpt rule depends on this.
		boolean isEC=currencyNum.equals(orgNode.getCurrency());
		// This second resolution passes 0 for year and period. Its result is used only by the RAdj
		// rule.
		Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), orgId , processNumber, currencyNum,0L,0L);
		// The rule comments below treat a true result here as the leaf-entity case.
		boolean isPOrg = isLeafOrLabel(DimTypesEnum.ENTITY.getNumber(),entyNum);
		// Each extend area is checked on its own. The rules are OR-ed, so a single matching rule
		// lets that area pass.
		for (PositionInfo positionInfo : getSpreadModel().getAreaManager().getPostionInfoSet()) {
			if (positionInfo.getExtendInfo() != null) {
				String extGroup = positionInfo.getExtendInfo().getExtGroup();
				QFilter modelQF = new QFilter("model.id", "=", getModelId());
				QFilter numQF = new QFilter("number", "=", extGroup);
				DynamicObject dy = QueryServiceHelper.queryOne("bcm_structofextend", "isparticipmerge",
						new QFilter[]{modelQF, numQF});
				// isInMerge is the extend structure's own flag. Several leaf-entity rules pass
				// only when it is false.
				boolean isInMerge=dy.getBoolean("isparticipmerge");
				boolean isCanClear=false;
				//非末级组织,EIRpt过程且为组织币种,录入类审计线索可以清除
				if(!isPOrg&&"EIRpt".equals(processNumber)&&isEC&&inputATs.contains(at)){
					isCanClear=true;
				}
				//末级组织,EIRpt过程且为组织币种,录入类审计线索且拓展不参与合并时可以清除
				if(isPOrg&&"EIRpt".equals(processNumber)&&isEC&&inputATs.contains(at)&&!isInMerge){
					isCanClear=true;
				}
				//非末级组织,IRpt过程且非组织币种,录入类审计线索可以清除
				if(!isPOrg&&"IRpt".equals(processNumber)&&!isEC&&inputATs.contains(at)){
					isCanClear=true;
				}
				//末级组织,IRpt过程且非组织币种,录入类审计线索、非自动折算且拓展不参与合并时可以清除
				if(isPOrg&&"IRpt".equals(processNumber)&&!isEC&&inputATs.contains(at)&&!isAutoConvert&&!isInMerge){
					isCanClear=true;
				}
				//ERAdj过程下,数据来源为表格调整的审计线索可以清除
				if("ERAdj".equals(processNumber)&& cwpAt.contains(at)){
					isCanClear=true;
				}
				// The merge data source is looked up by the entity node id. It is null when the
				// map has no entry for this entity.
				Map<Long, String> mdsMap = MergeControlHelper.geAllMergeDs(getModelId(), sceneId,yearId,periodId);
				String mdSource = mdsMap.get(orgNode.getId());
				//末级组织合并数据来源为CSTE,拓展参与合并,EIRpt过程,EntityInput审计线索且为组织币种时可以清除
				if(isPOrg&&MergeDataSourceEnum.CSTE.getIndex().equals(mdSource)&&isInMerge
						&&"EIRpt".equals(processNumber)&&"EntityInput".equals(at)&&isEC){
					isCanClear=true;
				}
				//组织币种与转换后币种不同时,RAdj过程下数据来源为表格调整的审计线索可以清除
				if(!orgNode.getCurrency().equals(pair.p2)&&"RAdj".equals(processNumber)&& cwpAt.contains(at)){
					isCanClear=true;
				}
				// The first area that matches no rule stops the check, so later areas are never
				// examined.
				if(!isCanClear){
					getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u8fc7\u7a0b\u3001\u5ba1\u8ba1\u7ebf\u7d22\u6210\u5458\u4e0d\u53ef\u8fdb\u884c\u6574\u8868\u6e05\u9664\u3002", "AbstractMultiReportPlugin_92", "fi-bcm-formplugin"));
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * The page cache holds JSON of entity/template to (data model number to dataset cache id).
	 * Every id is closed before the keys are removed, because the ids can only be read from that
	 * cache. Any exception is logged and swallowed, so closing never fails the caller.
	 */
	@Override
	public void closeDataSetCache() {
		try {
			// 关闭每个组织模型的数据集
			String seriaStr = getPageCache().get("datamodel2datasetcacheid");
			if (StringUtils.isNotEmpty(seriaStr)) {
				@SuppressWarnings("unchecked")
				Map<String, Map<String, String>> orgtemp2ModelNum2CacheId = (Map<String, Map<String, String>>) SerializationUtils
						.fromJsonString(seriaStr, Map.class);
				for (Map<String, String> dataModelNum2CacheId : orgtemp2ModelNum2CacheId.values()) {
					for (String value : dataModelNum2CacheId.values()) {
						DataSetUtil.close(value);
					}
				}
			}
			getPageCache().remove("datamodel2datasetcacheid");
			getPageCache().remove("originRange2Cursors");
			ThreadCache.remove("datamodel2datasetcacheid");
			ThreadCache.remove("originRange2Cursors");
			ResultPageManager.clearCache(getPageCache(), getSpreadModel());
		} catch (Exception e) {
			log.error(e);
		}
	}

    /**
     * 构建EPM报表参数对象
     */
    private JSONObject getEPMReportObject(List<Long> selectTemplateIds) {
        // Page and filter members are mapped to ids in this model. Members that cannot be found
        // are left out, and a repeated dimension keeps its last member.
        String modelNum = MemberReader.findModelNumberById(this.getModelId());
        Map<String, Pair<Long, String>> currentReportCommonParam4Pair = getCurrentReportCommonParam4Pair();
        Long orgId = currentReportCommonParam4Pair.get(SysDimensionEnum.Entity.getNumber()).p1;
        Long sceneId = currentReportCommonParam4Pair.get(SysDimensionEnum.Scenario.getNumber()).p1;
        Long yearId = currentReportCommonParam4Pair.get(SysDimensionEnum.Year.getNumber()).p1;
        Long periodId = currentReportCommonParam4Pair.get(SysDimensionEnum.Period.getNumber()).p1;
        Long currencyId = currentReportCommonParam4Pair.get(SysDimensionEnum.Currency.getNumber()).p1;
        String isOnlyQuery = (String) getView().getFormShowParameter().getCustomParam("isonlyquery");
        // 页面维度成员
        Map<String, Long> pageDimensions = new HashMap<>(16);
        getSpreadModel().getFilter().getPageDomain().getAllMembers().forEach(e -> {
            String dimNum = e.getDimension().getNumber();
            String number = e.getNumber();
            IDNumberTreeNode numberTreeNode = MemberReader.findMemberByNumber(modelNum, dimNum, number);
            if (numberTreeNode != null) {
                pageDimensions.put(dimNum, numberTreeNode.getId());
            }
        });
        // 过滤维度成员
        Map<String, Long> filterDimensions = new HashMap<>(16);
        getSpreadModel().getFilter().getFilterDomain().getAllMembers().forEach(e -> {
            String dimNum = e.getDimension().getNumber();
            String number = e.getNumber();
            IDNumberTreeNode numberTreeNode = MemberReader.findMemberByNumber(modelNum, dimNum, number);
            if (numberTreeNode != null) {
                filterDimensions.put(dimNum, numberTreeNode.getId());
            }
        });
        JSONObject reportObject = new JSONObject();
        reportObject.put("ReportIds", selectTemplateIds);
        reportObject.put("EntityId", orgId);
        reportObject.put("YearId", yearId);
        reportObject.put("PeriodId", periodId);
        reportObject.put("CurrencyId", currencyId);
        reportObject.put("ScenarioId", sceneId);
        // ReportFormType is 0 only when isonlyquery is exactly "true". Otherwise, including when
        // it is absent, it is 1.
        reportObject.put("ReportFormType", "true".equals(isOnlyQuery) ? 0 : 1);
        reportObject.put("PageDimensions", pageDimensions);
        reportObject.put("FilterDimensions", filterDimensions);
        return reportObject;
    }

	/**
	 * Each early return below skips both the rule run and the operation log. A missing process or
	 * currency member means nothing is executed.
	 */
	protected void execExtData2OlapBizRule() {
		if (!willExecuteBizRule()) {
			return;
		}

		if (isCommitNotExcuteRule()) {
			return;
		}
		BizRuleExecParam param = getBizRuleExecParam();
		if (param == null) {
			return;
		}
		Pair<Long, String> processMemberPair = param.getCommonParam().getDimMemberPair(PresetConstant.PROCESS_DIM);
		if (processMemberPair == null) {
			return;
		}
		Pair<Long, String> currencyMemberPair = param.getCommonParam().getDimMemberPair(PresetConstant.CURRENCY_DIM);
		if (currencyMemberPair == null) {
			return;
		}
		String processNumber = processMemberPair.p2;

		// 根据组织判断本外币
		Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");
		// The entity's own currency for the report year and period decides which pair of processes
		// runs.
		DynamicObject currencyDynaObj = getCurrencyDynaObjByOrgId((Long) idMap.get(DimTypesEnum.ENTITY),
				Long.parseLong(idMap.get(DimTypesEnum.YEAR).toString()),
				Long.parseLong(idMap.get(DimTypesEnum.PERIOD).toString()));
		// Without the entity currency, the choice between the two process pairs cannot be made, so
		// the method stops after logging the parameters.
		if (currencyDynaObj == null) {
			log.warn(idMap.toString());
			return;
		}
		if ((processNumber.equals("EIRpt") || processNumber.equals("ERAdj") || processNumber.equals("ERpt"))
				&& currencyMemberPair.p2.equals(currencyDynaObj.getString("number"))) {
			// 币种与组织币种一致时,依次按EIRpt和ERAdj执行
			log.info(String.format("===== Report_Open_Special, %s exec =====", processNumber));
			// Whichever of EIRpt, ERAdj or ERpt is open, both EIRpt and then ERAdj run, each with
			// a parameter built for that process. The selected process's own parameter is
			// discarded.
			param = getBizRuleExecParam("EIRpt");
			log.info("Report_ExtData2OlapBizRule, EIRpt exec start");
			BizRuleExecStarter.execBizRuleNew(BizRuleExecuteTypeEnum.RPT_ONLY, getTemplateId(),
					BizRuleExecMethodEnum.EXT_TEMP_SYN, param);
			log.info("Report_ExtData2OlapBizRule, EIRpt exec end");

			param = getBizRuleExecParam("ERAdj");
			log.info("Report_ExtData2OlapBizRule, ERAdj exec start");
			BizRuleExecStarter.execBizRuleNew(BizRuleExecuteTypeEnum.RPT_ONLY, getTemplateId(),
					BizRuleExecMethodEnum.EXT_TEMP_SYN, param);
			log.info("Report_ExtData2OlapBizRule, ERAdj exec end");
		} else if ((processNumber.equals("IRpt") || processNumber.equals("RAdj") || processNumber.equals("Rpt"))
				&& !currencyMemberPair.p2.equals(currencyDynaObj.getString("number"))) {
			// 币种与组织币种不一致时,依次按IRpt和RAdj执行
			log.info(String.format("===== Report_Open_Special, %s exec =====", processNumber));
			// Whichever of IRpt, RAdj or Rpt is open, IRpt and then RAdj both run. This happens
			// only when the report currency differs from the entity currency.
			param = getBizRuleExecParam("IRpt");
			log.info("Report_ExtData2OlapBizRule, IRpt exec start");
			BizRuleExecStarter.execBizRuleNew(BizRuleExecuteTypeEnum.RPT_ONLY, getTemplateId(),
					BizRuleExecMethodEnum.EXT_TEMP_SYN, param);
			log.info("Report_ExtData2OlapBizRule, IRpt exec end");

			param = getBizRuleExecParam("RAdj");
			log.info("Report_ExtData2OlapBizRule, RAdj exec start");
			BizRuleExecStarter.execBizRuleNew(BizRuleExecuteTypeEnum.RPT_ONLY, getTemplateId(),
					BizRuleExecMethodEnum.EXT_TEMP_SYN, param);
			log.info("Report_ExtData2OlapBizRule, RAdj exec end");
		} else {
			// Every other combination runs once with the parameter for the open process. This
			// includes EIRpt with a foreign currency and IRpt with the entity currency.
			BizRuleExecStarter.execBizRuleNew(BizRuleExecuteTypeEnum.RPT_ONLY, getTemplateId(),
					BizRuleExecMethodEnum.EXT_TEMP_SYN, param);
		}
		// A failure to write the log does not undo the rules that already ran. It is only logged.
		try {
			writeMultiLangLog(
					new OpNameMultiLangEnumBridge("\u62d3\u5c55\u6570\u636e\u540c\u6b65\u591a\u7ef4", "CslReportProcessPlugin_291", "fi-bcm-formplugin",
							"extData2Olap"),
					new OPDescMultiLangEnumBridge("%s :\u64cd\u4f5c\u6210\u529f\u3002", "CslReportProcessPlugin_28", "fi-bcm-formplugin",
							new String[]{getTemplateModel().getName()}));
		} catch (Exception e) {
			log.error(e);
		}

	}

	/**
	 * This only asks the client for the sheet JSON. The formula view opens later in
	 * showFormulaView, when invokeAction passes that JSON back.
	 */
	private void beforeShowFormulaView() {
		Map<String, String> params = new HashMap<>();
		params.put("callback", "invokeAction");
		params.put("invokemethod", "showFormulaView");
		SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "report", params);// 调用前端的getSpreadJson方法，回调invokeAction
	}

	/**
	 * Like beforeShowFormulaView, this requests the sheet JSON first. The save view opens in
	 * showReportVersionSaveView.
	 */
	private void beforeshowReportVersionSaveView() {
		Map<String, String> params = new HashMap<>();
		params.put("callback", "invokeAction");
		params.put("invokemethod", "showReportVersionSaveView");
		SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "report", params);// 调用前端的getSpreadJson方法，回调invokeAction
	}
	/**
	 * 报表版本数据保存
	 */
	public void showReportVersionSaveView(String json) {
		FormShowParameter formShowParameter = buildCommonFormShowParameter(json, ShowType.Modal);
		formShowParameter.setCaption(ResManager.loadKDString("\u8868\u6837\u6570\u636e\u4fdd\u5b58\u7248\u672c","CslReportProcessPlugin_297","fi-bcm-formplugin"));
		formShowParameter.setFormId("bcm_reportversion");
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_reportversion"));
		getView().showForm(formShowParameter);
	}
	/**
	 * 查看报表版本
	 */
	public void showReportVersionView() {
		// No sheet JSON is needed for viewing. The close callback uses the same key as the save
		// view, so one close handler serves both forms.
		FormShowParameter formShowParameter = buildCommonFormShowParameter("", ShowType.Modal);
		formShowParameter.setFormId("bcm_reportversionview");
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_reportversion"));
		// The version lookup receives the built parameter, so it must be built before the lookup.
		DynamicObject verrpt = ReportVersionDataHandle.getRptReportVersion(formShowParameter);
		if (verrpt == null) {
			getView().showTipNotification(
					ResManager.loadKDString("\u5f53\u524d\u62a5\u8868\u65e0\u7248\u672c\u6570\u636e\u3002", "CslReportProcessPlugin_296", "fi-bcm-formplugin"));
			return;
		}
		formShowParameter.setCustomParam("rptverid", verrpt.getLong("id"));
		formShowParameter.setCustomParam("sheetname", getEffectiveSheet().getSheetName());
		getView().showForm(formShowParameter);
	}
	
	public void showFormulaView(String json) {
		FormShowParameter formShowParameter = buildCommonFormShowParameter(json, ShowType.Modal);
		formShowParameter.setFormId("bcm_tempformula_view");
		formShowParameter.setCustomParam("isreport", true);// 是否是报表
		formShowParameter.setCustomParam("isfloat", DynamicUtils.isExtOrFloatReport(this.getSpreadModel()));// 是否拓展或浮动报表
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_tempformula_view"));
		this.getView().showForm(formShowParameter);
	}

	/**
	 * Both views share this parameter set. orgid is the entity's base member id, sent as a string.
	 * reportOrgId is the raw entity id on the report.
	 */
	public FormShowParameter buildCommonFormShowParameter(String json, ShowType showType) {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setParentPageId(this.getView().getPageId());
		formShowParameter.getOpenStyle().setShowType(showType);
		formShowParameter.setCustomParam("sm", JsonSerializerUtil.toJson(this.getSpreadModel()));
		formShowParameter.setCustomParam("template_model", ObjectSerialUtil.toByteSerialized(this.getTemplateModel()));
		formShowParameter.setCustomParam("template_id", this.getTemplateModel().getId());
		formShowParameter.setCustomParam("json", json);
		formShowParameter.setCustomParam("orgNum", this.getCurrentReportCommonParam("number").get(DimTypesEnum.ENTITY));
		// The entity id is converted through toString and parsed, so it works whether the map
		// holds a Long or a String.
		long orgId = TreeStructureServiceHelper.getEntityBaseMemberId(
				Long.parseLong(getCurrentReportCommonParam4StringKey("id").get(DimTypesEnum.ENTITY.getNumber()).toString()));
		formShowParameter.setCustomParam("orgid", Long.toString(orgId));

		formShowParameter.setCustomParam("tmpid", String.valueOf(this.getTemplateId()));
		formShowParameter.setCustomParam("modelNumber", this.getModelNumber());
		formShowParameter.setCustomParam("period", this.getCurrentReportCommonParam("number").get(DimTypesEnum.PERIOD));
		formShowParameter.setCustomParam("year", this.getCurrentReportCommonParam("number").get(DimTypesEnum.YEAR));
		formShowParameter.setCustomParam("reportStatus", getCurrentReportStatus());
		formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
		Map<DimTypesEnum, Object> idparam = this.getCurrentReportCommonParam("id");
		// These unboxing casts throw if the report lacks the year, period, scenario, entity or
		// currency dimension.
		long yearId = (Long) idparam.get(DimTypesEnum.YEAR);
		long periodId = (Long) idparam.get(DimTypesEnum.PERIOD);
		long sceneId = (Long) idparam.get(DimTypesEnum.SCENARIO);
		long reportOrgId = (Long) idparam.get(DimTypesEnum.ENTITY);
		long cyId = (Long) idparam.get(DimTypesEnum.CURRENCY);
		formShowParameter.setCustomParam("yearId", yearId);
		formShowParameter.setCustomParam("periodId", periodId);
		formShowParameter.setCustomParam("sceneId", sceneId);
		formShowParameter.setCustomParam("reportOrgId", reportOrgId);
		// 币种维度
		formShowParameter.setCustomParam("cyId", cyId);
		return formShowParameter;
	}
}
