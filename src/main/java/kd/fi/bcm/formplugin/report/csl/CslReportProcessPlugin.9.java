package kd.fi.bcm.formplugin.report.csl;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.spread.Spread;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.form.spread.event.SpreadEvent;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.computing.BizRuleExecStarter;
import kd.fi.bcm.business.convert.util.ConvertSchemeServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.script.run.RunScriptBuilder;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.dc.DCQueryHelper;
import kd.fi.bcm.business.util.CurrencyTool;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecMethodEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.BCMStringUtil;
import kd.fi.bcm.common.util.OlapCommandUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.CHKMultiTabReportProcessPlugin;
import kd.fi.bcm.formplugin.report.IReportConstant;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.report.model.ITableChangeTrackerSupplier;
import kd.fi.bcm.formplugin.report.model.TableChangeTracker;
import kd.fi.bcm.formplugin.template.util.SpreadDataModelUtil;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.dao.MDDataHandleService;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class CslReportProcessPlugin extends CHKMultiTabReportProcessPlugin
		implements MainPage, IReportConstant,ITableChangeTrackerSupplier{

	@Override
	protected void beforeUpdateValue4big(NotifyEvent e) {
		// In big-data mode with CWP, edits only go to the change tracker. Cancelling the event
		// stops the normal per-cell update from running.
		if(isBigData()&&isWithCwp()){
			if(e.getParam() instanceof SpreadEvent){
				trackChange((SpreadEvent)e.getParam());
				e.setCancel(true);
			}
		}
	}
	@Override
	protected void beforeCellSelect4big(NotifyEvent e){
		// Cell selection is suppressed in the same big-data CWP mode that routes edits to the
		// tracker.
		if(isBigData()&&isWithCwp()) {
			e.setCancel(true);
		}
	}
	private void trackChange(SpreadEvent event){
		TableChangeTracker tk = getTableChangeTracker();
		Spread spread = (Spread) event.getSource();
		SpreadPostDataInfo data = spread.getPostDataInfo();
		// fall back to the event's post data
		if(data==null){
			data=event.getPostData();
		}
		if (data.getValues() != null) {
			for (LinkedHashMap<String, Object> e : data.getValues()) {
				Object val = e.get("v");
				// Only scalar values or null are tracked. Any other value type is skipped without
				// notice.
				if (val instanceof Number || val instanceof String || val instanceof Character || val == null) {
					if (val instanceof String) {
						// 去掉前后空格
						val = BCMStringUtil.trim(val.toString());
					}
					// Row and column are read as Integer, so the posted "r" and "c" entries must
					// be boxed ints.
					Integer r = (Integer) e.get("r");
					Integer c = (Integer) e.get("c");
					val = SpreadDataModelUtil.dealValue(val);
					tk.trackChange(r, c, val);
				}
			}
			// The tracker is cached again only when the post carried values.
			cacheTableChangeTracker(tk);
		}
	}

	public void checkCellValue(Object val, Cell cell,boolean isBigCwp) {
		// Non-scalar, non-null values leave the cell untouched.
		if (!(val instanceof Number || val instanceof String || val instanceof Character) && val != null) {
			return;
		}
		if (cell == null) {
			return;
		}
		if (val != null) {
			Variant paramData = new Variant(val);
			Variant cellData = new Variant((Object) cell.getValue());
			// A null result means no unit conversion applies, so the raw value is stored.
			// Otherwise a numeric result is stored as BigDecimal.
			Variant checkParam = get0UnitValue(paramData, cellData, cell);
			if (checkParam == null) {
				cell.setValue(paramData.getValue());
			} else {
				cell.setValue((checkParam.isNumeric()) ? checkParam.toBigDecimal() : checkParam.getValue());
			}
		} else {
			cell.setValue(val);
		}
		if (cell.isMdDataDomain()) {
			Variant var = new Variant((Object) cell.getValue());
			DataTypeEnum celldt = this.getCellDataType(cell);
			// Text, enum and date cells keep any value. Returning here also skips the data-type
			// update at the end.
			if (DataTypeEnum.TXT == celldt || DataTypeEnum.ENUMTP == celldt || DataTypeEnum.DATETP == celldt) {
				return;
			}
			// A non-numeric value in a numeric data cell is not saved. In big CWP mode the cell is
			// only marked unchanged; otherwise it is cleared.
			if (!var.isNull() && !var.isNumeric()) {
				if(isBigCwp){
					cell.setChangeVal(false);
				}else{
					cell.setValue((Object) null);
				}
			}
		}
		DataTypeEnum datatype = this.getCellDataType(cell);
		this.afterUpdateValueByDataType(cell, datatype, true);
	}

	@Override
	protected void afterDealFloatData() {
		super.afterDealFloatData();
		if(isCsl()){
			BizRuleExecParam param = super.getBizRuleExecParam();
			// Business rules run after float data are told the audit trail is "AutoCWP".
			param.getCommonParam().addExternalCommParams(DimTypesEnum.AUDITTRIAL.getNumber(), new String[] {"AutoCWP"});
			BizRuleExecStarter.execBizRuleNew(BizRuleExecuteTypeEnum.RPT_ONLY, getTemplateId(), BizRuleExecMethodEnum.TEMP_SAVE, param);
		}
	}
	public void rollbacktxtdata() {
		// Rollback works cell by cell on the loaded sheet, so it is refused in big-data mode.
		if (isBigData()) {
			this.getView().showTipNotification(getBigDataTip());
			return;
		}
		SpreadSelector selector = this.getSpreadSelector();
		try {
			Map<String, String> commonMemberMap = this.getCommonMemberMap();
			String cube = this.getModelNumber();// modelnumber
			Set<String> scenes = new HashSet<>(16);
			Set<String> orgs = new HashSet<>(16);
			Set<String> years = new HashSet<>(16);
			Set<String> periods = new HashSet<>(16);
			Set<String> cys = new HashSet<>(16);
			List<LinkedHashMap<String, String>> mdMembMaps = new ArrayList<>(16);
			List<String> seq_dims = DimensionServiceHelper.getAllDim(getModelId());
			// "Extends" is left out of the dimension order, so it never appears in the record
			// keys.
			seq_dims.remove("Extends");
			getEffectiveSheet().iteratorRangeCells(selector.getStartRow(),
					selector.getEndRow(), selector.getStartCol(), selector.getEndCol(), cell -> {
						// Only plain data cells are considered; cells carrying "p" or "r" user
						// objects are excluded.
						if (cell.isMdDataDomain() && cell.getUserObject("p") == null && cell.getUserObject("r") == null) {
							DataTypeEnum cellDataType = CellDataTypeUtil.getCellDataType(getModelId(), cell, getPageCache(), getSpreadModel());
							if (DataTypeEnum.TXT != cellDataType && DataTypeEnum.DATETP != cellDataType
									&& DataTypeEnum.ENUMTP != cellDataType) {
								return;
							}
							Map<String, String> cMemberMap = Maps.newHashMap(commonMemberMap);
							for (IDimMember member : cell.getNotNullMemberUserObject()) {
								cMemberMap.put(member.getDimension().getNumber(), member.getNumber());
							}
							String orgNum = cMemberMap.get(DimTypesEnum.ENTITY.getNumber());
							long orgId = MemberReader.findEntityMemberByNum(cube, orgNum).getId();
							String cyNum = cMemberMap.get(DimTypesEnum.CURRENCY.getNumber());
							String bpNum = cMemberMap.get(DimTypesEnum.PROCESS.getNumber());
							// The currency is resolved through the org and process, so keys match
							// how recovery records were stored.
							cyNum = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), orgId, bpNum, cyNum, 0L, 0L).p2;
							cMemberMap.put(DimTypesEnum.CURRENCY.getNumber(), cyNum);
							LinkedHashMap<String, String> linkMap = MDDataHandleService.trans2LinkMap(cMemberMap,
									seq_dims);
							// Each cell yields two keys, the original process and its toNEProcess
							// form, so records under either are removed.
							LinkedHashMap<String, String> linkMap_copy = Maps.newLinkedHashMap(linkMap);
							String membNum = DCQueryHelper
									.toNEProcess(cMemberMap.get(DimTypesEnum.PROCESS.getNumber()));
							linkMap_copy.put(DimTypesEnum.PROCESS.getNumber(), membNum);
							mdMembMaps.add(linkMap);
							mdMembMaps.add(linkMap_copy);
							// CWP cells also match records stored under EntityInput/EIRpt.
							if ("CWP".equals(linkMap.get(DimTypesEnum.AUDITTRIAL.getNumber()))) {
								LinkedHashMap<String, String> linkMap_at = Maps.newLinkedHashMap(linkMap);
								linkMap_at.put(DimTypesEnum.AUDITTRIAL.getNumber(), "EntityInput");
								linkMap_at.put(DimTypesEnum.PROCESS.getNumber(), "EIRpt");
								mdMembMaps.add(linkMap_at);
							}
							String sceneNum = cMemberMap.get(DimTypesEnum.SCENARIO.getNumber());
							String yearNum = cMemberMap.get(DimTypesEnum.YEAR.getNumber());
							String periodNum = cMemberMap.get(DimTypesEnum.PERIOD.getNumber());
							// These sets only narrow the record query; exact matching is done
							// later on the JSON keys.
							scenes.add(sceneNum);
							orgs.add(orgNum);
							years.add(yearNum);
							periods.add(periodNum);
							cys.add(cyNum);
						}
					});
			DynamicObjectCollection doc = MDDataHandleService.getDataRecoverRecords(getModelNumber(), scenes, orgs, years,
					periods, cys);
			Set<String> membKeys = new HashSet<>(16);
			for (LinkedHashMap<String, String> membMap : mdMembMaps) {
				// The key is the JSON of an ordered map. Dimension order from seq_dims must match
				// the stored "json" text exactly, or nothing is deleted.
				membKeys.add(JSONObject.toJSONString(membMap));
			}
			List<Long> delIds = new ArrayList<>(16);
			for (DynamicObject dy : doc) {
				if (membKeys.contains(dy.getString("json"))) {
					delIds.add(dy.getLong("id"));
				}
			}
			DeleteServiceHelper.delete("bcm_datacoverrecord", new QFilter[] { new QFilter("id", "in", delIds) });
		} catch (Exception e) {
			log.error(e);
		}
		this.getView().showSuccessNotification(ResManager.loadKDString("还原合并数据成功，请重新执行智能合并获取最新数据。",
				"AbstractMultiReportPlugin_387", "fi-bcm-formplugin", new Object[0]));
		this.saveOpLog(new OpNameMultiLangEnumBridge("还原合并数据", "AbstractMultiReportPlugin_384",
				"fi-bcm-formplugin", "rollbacktxtdata"), new MultiLangEnumBridge(
						"“%1$s %2$s %3$s %4$s”还原合并数据：%5$s。", "AbstractMultiReportPlugin_385", "fi-bcm-formplugin"),
				selector.toString());
	}
	@Override
	protected void saveCvtData2Null() {
		if(!isView()){
			String process = SpreadMemUtil.getMemFromFilter(getSpreadModel(),DimTypesEnum.PROCESS.getNumber());
			// Clearing runs only when the report is editable and the filter process is IRpt or CS.
			if (StringUtils.isNotEmpty(process) && ("IRpt".equals(process) || "CS".equals(process))) {
				Map<String, Map<String, ? extends Object>> allData = getAllData();
				Map<String, String> commonMemberMap = getCommonMemberMap();
				List<String> dimAll = getAllDim();
				// EC and DC are placeholders resolved to the real currency of the actual org
				// before cleaning.
				if(CurrencyEnum.EC.number.equals(commonMemberMap.get(DimTypesEnum.CURRENCY.getNumber())) ||CurrencyEnum.DC.number.equals(commonMemberMap.get(DimTypesEnum.CURRENCY.getNumber()))){
					String currencyNumber = commonMemberMap.get(DimTypesEnum.CURRENCY.getNumber());
					String processNumber = commonMemberMap.get(DimTypesEnum.PROCESS.getNumber());
					Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), (long) getRealOrgInfo().p1, processNumber, currencyNumber, 0L, 0L);
					commonMemberMap.put(DimTypesEnum.CURRENCY.getNumber(), pair.p2);
				}
				doCleanData(allData, commonMemberMap, dimAll);
			}
		}
	}

	private void runAuditTrailProcess(String sourceBPNum,String targetBPNum) {
		RunScriptBuilder run = new RunScriptBuilder(this.getModelNumber());
		// This builds the script EntityInput/targetBP = ATTotal/sourceBP, scoped by the members
		// added below.
		run.appendV(new PairList().addPair(PresetConstant.AUDITTRIAL_DIM, "EntityInput").addPair(PresetConstant.PROCESS_DIM, targetBPNum));
		run.appendEqualSign();
		run.appendV(new PairList().addPair(PresetConstant.AUDITTRIAL_DIM, "ATTotal").addPair(PresetConstant.PROCESS_DIM, sourceBPNum));
		run.endRunExpress();
		getCommonMemberMap().forEach((d, m) -> {
				addRunScope(sourceBPNum, run, d, m);
		});
		// Filter members are added only for dimensions the page and viewpoint did not already set.
		commonFilterMap().forEach((d, mid) -> {
			String dimnum = DimEntityNumEnum.getNumberByEntieyNum(d);
			if (!getCommonMemberMap().containsKey(dimnum)) {
				String m = MemberReader.findMemberById(this.getModelId(), d, mid).getNumber();
				addRunScope(sourceBPNum, run, dimnum, m);
			}
		});
		run.runScript();
	}
	private void addRunScope(String sourceBPNum,RunScriptBuilder run,String dimnum,String memnum){
		// A translating currency is resolved through the source process. Audit trail and process
		// are left out of the scope because the expression fixes them.
		if (DimTypesEnum.CURRENCY.getNumber().equals(dimnum) && CurrencyTool.isTransCurrency(memnum)) {
			String cur = TransMemberUtil.transOrgAndCurbyOrgId(this.getModelId(), (long) this.getRealOrgInfo().p1, sourceBPNum, memnum, 0, 0).p2;
			run.addDimensionScope(DimTypesEnum.CURRENCY.getNumber(), new String[]{cur});
		} else if (!PresetConstant.AUDITTRIAL_DIM.equals(dimnum) && !PresetConstant.PROCESS_DIM.equals(dimnum)) {
			run.addDimensionScope(dimnum, new String[]{memnum});
		}
	}

	protected void anchor() {}

	private void doCleanData(Map<String, Map<String, ? extends Object>> allData,Map<String, String> commonMemberMap,List<String> dimAll){
		Set<String> cells = new HashSet<>(16);
		// All three data groups must be present in allData. Each key is a "dim:member" list joined
		// by commas.
		cells.addAll(allData.get("number").keySet());
		cells.addAll(allData.get("number_unleaf").keySet());
		cells.addAll(allData.get("txt").keySet());
		if(cells.isEmpty()){
			return;
		}
		String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
		SaveCommandInfo info = new SaveCommandInfo();
		info.setMeasures(new String[]{measure});
		OlapCommandUtil.addSourceMeasure(getModelNumber(),info, OlapSourceEnum.M1);
		info.setDimensions(dimAll.toArray(new String[0]));
		CellSet cellSets = new CellSet(dimAll.toArray(new String[0]),new String[]{measure});
		String cvtAt = ConvertSchemeServiceHelper.getBaseConvertFormula(getModelId(), 0).getCvtDiffAudittrial();
		cells.forEach(k -> {
			List<String> difMembers = new ArrayList<>(10);
			Map<String,String> memberMap = new HashMap<>(16);
			memberMap.putAll(commonMemberMap);
			// For example, "Account:A001,ChangeType:CT01" overrides those two dimensions on top of
			// the common members.
			String[] ds = k.split(",");
			for(String dim: ds){
				String[] pair = dim.split(":");
				memberMap.put(pair[0],pair[1]);
			}
			// Member order follows dimAll so it lines up with the dimensions set on info. Audit
			// trail is always replaced by the convert-difference audit trail.
			dimAll.forEach(d -> {
				if (d.equals(PresetConstant.AUDITTRIAL_DIM)) {
					difMembers.add(cvtAt);
				} else {
					difMembers.add(memberMap.get(d));
				}
			});
			// A null value clears the target cell when saved.
			cellSets.set(difMembers.toArray(new String[0]),measure,null);
		});
		OlapServiceHelper.saveData(info,cellSets,getModelNumber(),true,false);
	}

	public void setItemByNumber(Object args) {
		if (args instanceof LinkedHashMap) {
			try {
				LinkedHashMap<String, Object> values = (LinkedHashMap) args;
				// The posted map must hold int "r" and "c" and a String "v".
				int row = (int) ((LinkedHashMap) args).get("r");
				int col = (int) ((LinkedHashMap) args).get("c");
				String val = (String) ((LinkedHashMap) args).get("v");

				PositionInfo ps = TemplateFloatUtil.getPositionInfoByRowAndCol(this.getSpreadModel(), row, col);
				BasePointInfo refBasePointInfo = TemplateFloatUtil.getBasePointInfoByRowAndCol(this.getSpreadModel(),
						row, col);
				// The range covers exactly the one edited cell.
				RangeModel rangeModel = new RangeModel(col, col, row, row);
				List<LinkedHashMap<String, Object>> dataValues = Lists.newArrayList(values);
				this.result = FloatLogicImpl.getMemObjMapByCells(
						FloatLogicImpl.getCellDynaDimValues(dataValues, refBasePointInfo, ps),
						this.getTemplateModel());
				this.inScopeMember = FloatLogicImpl.getInScopeMember(this.getSpreadModel(), refBasePointInfo,
						this.getModelId());
				// With silent members on, nothing is saved here. Otherwise isNoTipFloatMem picks
				// saving without a prompt over the paste flow.
				if (!ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_SILENTMEM.getNumber())) {
					if (ConfigServiceHelper.getGlobalBoolParam("isNoTipFloatMem")) {
						FloatLogicImpl.checkAndsaveMember(this, rangeModel.getAreaRangeStr(), this.getSpreadModel(),
								dataValues, this.getPageCache(), this.result, inScopeMember);
					} else {
						FloatLogicImpl.pasteFloat(this, rangeModel.getAreaRangeStr(), this.getSpreadModel(), dataValues,
								this.getPageCache(), this.result, inScopeMember);
					}
				}
			} catch (Exception e) {
				log.error(e);
			}
		}

	}
	@Override
	public Map<String, String> getCommonMemberMap() {
		Map<String, String> commonMemberMap = new HashMap<>();
		this.getSpreadModel().getFilter().getPageDomain().getAllMembers()
				.forEach(m -> commonMemberMap.put(m.getDimension().getNumber(), m.getNumber()));
		// Viewpoint members are put after page members, so they win when both set the same
		// dimension.
		this.getSpreadModel().getFilter().getViewPointDomain().getAllMembers()
				.forEach(m -> commonMemberMap.put(m.getDimension().getNumber(), m.getNumber()));
		return commonMemberMap;
	}

	/**
	 * 获取所有的维度
	 */
	private List<String> getAllDim() {
		List<String> allDim = new ArrayList<>();
		// Dimensions come back ordered by dseq. doCleanData relies on this order as the OLAP
		// column order.
		QueryServiceHelper
				.query("bcm_dimension", "number", new QFilter[] { new QFilter("model", "=", this.getModelId()) },
						"dseq")
				.forEach(e -> allDim.add(e.getString("number")));
		return allDim;
	}
}
