package kd.fi.bcm.formplugin.report;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Sets;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.integration.ExportFileRuleEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ISupportGZip;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.report.context.ReportListContextProvider;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;
import kd.fi.bcm.formplugin.report.export.SheetInfo;
import kd.fi.bcm.spread.util.GZIPUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections.MapUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

@SdkDeprecated
public class ReportMultiExportService implements Serializable,ISupportGZip {

	protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true,ReportMultiExportTask.class);

	protected Set<String> numbers;
	// 审计线索成员
	protected DynamicObject audittrial;
	// 过程成员
	protected DynamicObject process;

	protected String excelfiletype;
	public Map<String, String> rptNum2Defined = new HashMap<String, String>(16);
	public Map<String, String> rptName2Defined = new HashMap<String, String>(16);
	public Map<String, Map<String, String>> jqOrgMappingsingleMap;

	protected boolean isConcretecy = false;

	protected FileContext fileContext = new FileContext();

	long modelId = 0L;
	DynamicObject cyObj_view = null;
	String fileruleStr = null;
	String sheetruleStr = null;
	String filetxt = null;
	String sheettxt = null;
	String schemeName = "";


	public Pair<String, String> getFileSheetName(String key,String reportDataType) {
		String sheetName = "";
		String fileName = "";
		// The key must have the 13 pipe-separated fields built by getSheetKey (0 template number
		// ... 12 template id); a field containing "|" shifts every later index.
		String[] keys = key.split("\\|");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		// Without a file rule, "2" gives org_report, "1" gives year_period_report, and any other
		// value year_period_org.
		if(StringUtils.isEmpty(fileruleStr)) {
			if("2".equals(excelfiletype)) {
				fileName = keys[2] + "_" + keys[1];//组织编码_报表名称
			}else if("1".equals(excelfiletype)) {
				fileName = keys[7] + "_" + keys[9] + "_" + keys[1];//年_期间_报表名称
			}else {
				fileName = keys[7] + "_" + keys[9] + "_" + keys[2];//年_期间_组织编码
			}
		}else {
			// Both rptNum2Defined and rptName2Defined need an entry for every template number,
			// since isEmpty on a missing entry throws; an empty value falls back to the template's
			// own number or name.
			String rptNumber = rptNum2Defined.get(keys[0]).isEmpty() ? keys[0] : rptNum2Defined.get(keys[0]);
			fileName = fileruleStr.replace(ExportFileRuleEnum.REPORT_NUMBER.getCode(), rptNumber);
			fileName = fileName.replace(ExportFileRuleEnum.REPORT_NAME.getCode(), rptName2Defined.get(keys[0]).isEmpty() ? keys[1] : rptName2Defined.get(keys[0]));
			fileName = fileName.replace(ExportFileRuleEnum.ORG_NUMBER.getCode(), keys[2]);
			fileName = fileName.replace(ExportFileRuleEnum.ORG_NAME.getCode(), keys[3]);
			fileName = fileName.replace(ExportFileRuleEnum.ORG_CODE.getCode(), keys[4]);
			fileName = fileName.replace(ExportFileRuleEnum.ORG_SIMPLENAME.getCode(), keys[5]);
			fileName = fileName.replace(ExportFileRuleEnum.YEAR_NUMBER.getCode(), keys[6]);
			fileName = fileName.replace(ExportFileRuleEnum.YEAR_NAME.getCode(), keys[7]);
			fileName = fileName.replace(ExportFileRuleEnum.PERIOD_NUMBER.getCode(), keys[8]);
			fileName = fileName.replace(ExportFileRuleEnum.PERIOD_NAME.getCode(), keys[9]);
			// The time is formatted as eight digits, year month day, taken when this runs.
			fileName = fileName.replace(ExportFileRuleEnum.SYSTEM_TIME.getCode(), sdf.format(new Date()));
			// Order matters: the per-org currency fills the currency placeholders first, so the
			// view currency below only fills what is left, which is all of them when not concrete.
			if (isConcretecy()) {
				// keys[11] is the org id and must parse as a long.
				String cyNum = (String)TransMemberUtil.transOrgAndCurbyOrgId(modelId, Long.parseLong(keys[11]),
						process.getString("number"), cyObj_view.getString("number"), 0L, 0L).p2;
				String cyName = MemberReader.findCurrencyMemberByNum(
						MemberReader.findModelNumberById(modelId), cyNum).getName();
				fileName = fileName.replace(ExportFileRuleEnum.CURRENCY_NUMBER.getCode(),cyNum);
				fileName = fileName.replace(ExportFileRuleEnum.CURRENCY_NAME.getCode(), cyName);
			}
			fileName = fileName.replace(ExportFileRuleEnum.CURRENCY_NUMBER.getCode(), cyObj_view.getString("number"));
			fileName = fileName.replace(ExportFileRuleEnum.CURRENCY_NAME.getCode(), cyObj_view.getString("name"));
			fileName = fileName.replace(ExportFileRuleEnum.TXT.getCode(), StringUtils.isEmpty(filetxt) ? "" : filetxt);
			fileName = fileName.replace(ExportFileRuleEnum.TEMPCATALOG.getCode(), keys[10]);
			fileName = fileName.replace(ExportFileRuleEnum.SCHEMENAME.getCode(), this.schemeName);
			fileName = fileName.replace(ExportFileRuleEnum.SCENE_NUMBER.getCode(), getScene() != null ? getScene().getString("number") : "");
			fileName = fileName.replace(ExportFileRuleEnum.SCENE_NAME.getCode(), getScene() != null ? getScene().getString("name") : "");
			fileName = fileName.replace("ORGID", keys[11]);
			fileName = fileName.replace("TEMID", keys[12]);
			if(MapUtils.isNotEmpty(jqOrgMappingsingleMap)) {
				String orgNumber = keys[2];
				// Entries are keyed "orgNumber@reportDataType"; orgs without an entry keep those
				// placeholders as written.
				Map<String,String> map = jqOrgMappingsingleMap.get(orgNumber+"@"+reportDataType);
				if(map != null) {
					fileName = fileName.replace(ExportFileRuleEnum.ENTERPRISECODE.getCode(), map.get(ExportFileRuleEnum.ENTERPRISECODE.getCode()));
					fileName = fileName.replace(ExportFileRuleEnum.COMPANY_NAME.getCode(), map.get(ExportFileRuleEnum.COMPANY_NAME.getCode()));
					fileName = fileName.replace(ExportFileRuleEnum.REPORTTYPECODE.getCode(), map.get(ExportFileRuleEnum.REPORTTYPECODE.getCode()));
					fileName = fileName.replace(ExportFileRuleEnum.REPORTDATATYPE.getCode(), map.get(ExportFileRuleEnum.REPORTDATATYPE.getCode()));
				}
			}
			// Looked up by the defined report number when one is set, otherwise by the template
			// number.
			Map<String, Pair<String, String>> sheetMapping = getJqSheetMappingMap();
			if (MapUtils.isNotEmpty(sheetMapping)) {
				if (sheetMapping.containsKey(rptNumber)) {
					fileName = fileName.replace(ExportFileRuleEnum.JQ_REPORT_NUMBER.getCode(), sheetMapping.get(rptNumber).p1);
					fileName = fileName.replace(ExportFileRuleEnum.JQ_REPORT_NAME.getCode(), sheetMapping.get(rptNumber).p2);
				}
			}
		}

		// Without a sheet rule, "2" names the sheet year+period, "1" the org number, and any other
		// value the report name.
		if(StringUtils.isEmpty(sheetruleStr)) {
			if("2".equals(excelfiletype)) {
				sheetName = keys[7] + keys[9];//年期间
			}else if("1".equals(excelfiletype)) {
				sheetName = keys[2];//组织编码
			}else {
				sheetName = rptName2Defined.get(keys[0]).isEmpty() ? keys[1] : rptName2Defined.get(keys[0]);//报表名称
			}
		}else {
			String rptNumber = rptNum2Defined.get(keys[0]).isEmpty() ? keys[0] : rptNum2Defined.get(keys[0]);
			sheetName = sheetruleStr.replace(ExportFileRuleEnum.REPORT_NUMBER.getCode(), rptNumber);
			sheetName = sheetName.replace(ExportFileRuleEnum.REPORT_NAME.getCode(), rptName2Defined.get(keys[0]).isEmpty() ? keys[1] : rptName2Defined.get(keys[0]));
			sheetName = sheetName.replace(ExportFileRuleEnum.ORG_NUMBER.getCode(), keys[2]);
			sheetName = sheetName.replace(ExportFileRuleEnum.ORG_NAME.getCode(), keys[3]);
			sheetName = sheetName.replace(ExportFileRuleEnum.ORG_CODE.getCode(), keys[4]);
			sheetName = sheetName.replace(ExportFileRuleEnum.ORG_SIMPLENAME.getCode(), keys[5]);
			sheetName = sheetName.replace(ExportFileRuleEnum.YEAR_NUMBER.getCode(), keys[6]);
			sheetName = sheetName.replace(ExportFileRuleEnum.YEAR_NAME.getCode(), keys[7]);
			sheetName = sheetName.replace(ExportFileRuleEnum.PERIOD_NUMBER.getCode(), keys[8]);
			sheetName = sheetName.replace(ExportFileRuleEnum.PERIOD_NAME.getCode(), keys[9]);
			sheetName = sheetName.replace(ExportFileRuleEnum.SYSTEM_TIME.getCode(), sdf.format(new Date()));
			if (isConcretecy()) {
				String cyNum = (String)TransMemberUtil.transOrgAndCurbyOrgId(modelId, Long.parseLong(keys[11]),
						process.getString("number"), cyObj_view.getString("number"), 0L, 0L).p2;
				String cyName = MemberReader.findCurrencyMemberByNum(
						MemberReader.findModelNumberById(modelId), cyNum).getName();
				sheetName = sheetName.replace(ExportFileRuleEnum.CURRENCY_NUMBER.getCode(), cyNum);
				sheetName = sheetName.replace(ExportFileRuleEnum.CURRENCY_NAME.getCode(), cyName);
			}
			sheetName = sheetName.replace(ExportFileRuleEnum.CURRENCY_NUMBER.getCode(),cyObj_view.getString("number"));
			sheetName = sheetName.replace(ExportFileRuleEnum.CURRENCY_NAME.getCode(), cyObj_view.getString("name"));
			sheetName = sheetName.replace(ExportFileRuleEnum.TXT.getCode(), StringUtils.isEmpty(sheettxt) ? "" : sheettxt);
			sheetName = sheetName.replace(ExportFileRuleEnum.TEMPCATALOG.getCode(), keys[10]);
			if(MapUtils.isNotEmpty(jqOrgMappingsingleMap)) {
				String orgNumber = keys[2];
				Map<String,String> map = jqOrgMappingsingleMap.get(orgNumber+"@"+reportDataType);
				if(map != null) {
					sheetName = sheetName.replace(ExportFileRuleEnum.ENTERPRISECODE.getCode(), map.get(ExportFileRuleEnum.ENTERPRISECODE.getCode()));
					sheetName = sheetName.replace(ExportFileRuleEnum.COMPANY_NAME.getCode(), map.get(ExportFileRuleEnum.COMPANY_NAME.getCode()));
					sheetName = sheetName.replace(ExportFileRuleEnum.REPORTTYPECODE.getCode(), map.get(ExportFileRuleEnum.REPORTTYPECODE.getCode()));
					sheetName = sheetName.replace(ExportFileRuleEnum.REPORTDATATYPE.getCode(), map.get(ExportFileRuleEnum.REPORTDATATYPE.getCode()));
				}
			}
			Map<String, Pair<String, String>> sheetMapping = getJqSheetMappingMap();
			if (MapUtils.isNotEmpty(sheetMapping)) {
				if (sheetMapping.containsKey(rptNumber)) {
					sheetName = sheetName.replace(ExportFileRuleEnum.JQ_REPORT_NUMBER.getCode(), sheetMapping.get(rptNumber).p1);
					sheetName = sheetName.replace(ExportFileRuleEnum.JQ_REPORT_NAME.getCode(), sheetMapping.get(rptNumber).p2);
				}
			}
		}
		return Pair.onePair(fileName, sheetName);
	}

	/**
	 * Field order here must stay in step with the indexes read in getFileSheetName.
	 */
	protected String getSheetKey(DynamicObject temp, FYPeriodPair currenctfp, DynamicObject currentOrg) {
		// 计算已处置组织
		FilterOrgStructParam param = new FilterOrgStructParam(this.getModelId(), this.getCurrentScene().getLong("id"),
				currenctfp.getFy().getLong("id"), currenctfp.getPeriod().getLong("id"));
		Set<Long> orgIds = Sets.newHashSet((Long) getTempReportInfo().getOrgInfo().getStorageIds2sID().get(currentOrg.getLong("id")));
		Set<Long> result = ReportListContextProvider.getDecreaseOrgIds(param, orgIds, getModelId());
		String orgName = currentOrg.getString("name");
		String disposedLabel = ResManager.loadKDString("（已处置）", "ReportListPlugin_disposed_0", "fi-bcm-formplugin", new Object[0]);
		// Disposed orgs get the localized label appended to the name, so ORG_NAME placeholders
		// carry it too.
		if (result.contains(getTempReportInfo().getOrgInfo().storageIds2sID.get(currentOrg.getLong("id")))) {
			orgName = orgName + disposedLabel;
		}
		return temp.getString("number") + "|" + temp.getString("name") + "|" + currentOrg.getString("number") + "|"
				+ orgName + "|" + currentOrg.getString("orgcode") + "|" + currentOrg.getString("simplename") + "|"
				+ currenctfp.getFy().getString("number") + "|" + currenctfp.getFy().getString("name") + "|"
				+ currenctfp.getPeriod().getString("number") + "|" + currenctfp.getPeriod().getString("name") + "|"
				+ temp.getString("templatecatalog.name") + "|" + currentOrg.getString("id") + "|" + temp.getString("id");
	}
	
	
	/**
	 * Synchronized so concurrent callers do not interleave writes to the shared stream; the
	 * workbook is returned unchanged.
	 */
	public synchronized SXSSFWorkbook addSheet2JSONWorkBook(SheetInfo sheetInfo, String spreadjson, Pair<List<Map<String, Object>>,List<Map<String, Object>>> cellValues, OutputStream out,SXSSFWorkbook workbook) {
		try {
			// spreadjson is Base64 of GZIP-compressed spread JSON.
			String ssjson = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(spreadjson)));
			// OrderedField keeps the sheets in their stored order while they are renumbered.
			JSONObject obj = JSONObject.parseObject(ssjson, new Feature[] { Feature.OrderedField });
			JSONObject sheets = (JSONObject) obj.get("sheets");
			for (Map.Entry<String, Object> k : sheets.entrySet()) {
				JSONObject sheet = (JSONObject) k.getValue();
				// 修改表名 
				sheet.put("index", sheetInfo.getIndex() + sheet.getIntValue("index"));
				sheet.put("name", sheetInfo.getSheetName());
				// 添加值
				setSheetValue(sheet, cellValues);
			}

			this.writeJson(obj, out,sheetInfo.getIndex());
		} catch (Exception e) {
			log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
		}
		return workbook;
	}
	
	/**
	 * Same as the SXSSF variant but not synchronized.
	 */
	public HSSFWorkbook addSheet2JSONWorkBook(SheetInfo sheetInfo, String spreadjson, Pair<List<Map<String, Object>>,List<Map<String, Object>>> cellValues, OutputStream out,HSSFWorkbook workbook) {
		try {
			String ssjson = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(spreadjson)));
			JSONObject obj = JSONObject.parseObject(ssjson, new Feature[] { Feature.OrderedField });
			JSONObject sheets = (JSONObject) obj.get("sheets");
			for (Map.Entry<String, Object> k : sheets.entrySet()) {
				JSONObject sheet = (JSONObject) k.getValue();
				// 修改表名 
				sheet.put("index", sheetInfo.getIndex() + sheet.getIntValue("index"));
				sheet.put("name", sheetInfo.getSheetName());
				// 添加值
				setSheetValue(sheet, cellValues);
			}

			this.writeJson(obj, out,sheetInfo.getIndex());
		} catch (Exception e) {

			log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
		}
		return workbook;
	}

	private void setSheetValue(JSONObject sheet, Pair<List<Map<String, Object>>,List<Map<String, Object>>> values) {
		// The sheet must have a "data" object; only a missing dataTable is tolerated.
		JSONObject data = sheet.getJSONObject("data");
		JSONObject dataTable = data.getJSONObject("dataTable");
		// This early return also leaves the float flag and the "floatarea" cache entry as they
		// were.
		if (dataTable == null) {
			return;
		}

		if(fileContext.isFloat()) {
			Map<String, List<String>> deleteData = floatSpreadJson(dataTable, sheet);
			// 浮动区域有待删除数据时，清除所有单元格的值
			if(deleteData != null && !deleteData.isEmpty()) {
			    dataTable.forEach((rk,rowjson)-> {
		    	((JSONObject)rowjson).forEach((ck,cob)->{
		    		((JSONObject)cob).remove("value");
	    		});
			});
		    }
		}

		// audittrial must be set before any sheet is filled.
		boolean isADJE = this.audittrial.getString("number").equals("ADJE");

		for (Map<String, Object> val : values.p1) {
			// "r" and "c" must hold Integer values; any other type fails the cast.
			int rIdx = (int) val.get("r");
			int cIdx = (int) val.get("c");
			String r = String.valueOf(rIdx);
			JSONObject row = (JSONObject) dataTable.getJSONObject(r);
			// The first list only fills cells already in the template; missing rows or cells are
			// skipped.
			if (row == null) {
				continue;
			}
			String c = String.valueOf(cIdx);
			JSONObject cobj = row.getJSONObject(c);
			if (cobj == null) {
				continue;
			}
			if (fileContext.isSaveByDim()) {
				// Under save-by-dim only ADJE writes an absent "v", as null; other members keep
				// the cell when "v" is absent.
				if (isADJE) {
					cobj.put("value", val.get("v"));
				} else {
					if (val.containsKey("v")) {
						cobj.put("value", val.get("v"));
					}
				}
			} else {
				cobj.put("value", val.get("v"));
			}
		}

		// The second list creates rows and cells as needed.
		for (Map<String, Object> val : values.p2) {
			int rIdx = (int) val.get("r");
			int cIdx = (int) val.get("c");
			String r = String.valueOf(rIdx);
			JSONObject row = (JSONObject) dataTable.getJSONObject(r);
			if (row == null) {
				row = new JSONObject();
				dataTable.put(r, row);
			}
			String c = String.valueOf(cIdx);
			JSONObject cobj = row.getJSONObject(c);
			if (cobj == null) {
				cobj = new JSONObject();
				row.put(c, cobj);
			}
			// Equal strings, ignoring surrounding blanks, leave the cell untouched.
			if(val.get("v") != null && cobj.get("value") instanceof String && val.get("v") instanceof String) {
	               if(cobj.get("value").toString().trim().equals(val.get("v").toString().trim())) {
	                   continue;
	               }
			}
			if (fileContext.isSaveByDim()) {
				cobj.put("value", val.get("v"));
			} else {
				// Outside save-by-dim a null value never overwrites an existing one.
				if (val.get("v") != null) {
					cobj.put("value", val.get("v"));
				}
			}
		}
		// This local set of formula numbers hides the numbers field.
		Set<String> numbers = FormulaConfig.getInstance().getFormulaNumberSet();
		Predicate<String> testIsFormula=(s)->{
            for (String number : numbers){
                if (s.contains(number)){
                    return true;
                }
            }
            return false;
        };
		dataTable.forEach((r,p)->{
			if(p!=null){
				((JSONObject)p).forEach((c,v)->{
					if(v!=null){
						Object formula = ((JSONObject)v).get("formula");
						Object value = ((JSONObject)v).get("value");
						// The formula is lowercased before matching, so only lowercase registered
						// numbers can match; a match removes the formula and keeps the stored
						// value.
						if(formula!=null&&testIsFormula.test(formula.toString().toLowerCase(Locale.ENGLISH))){
                                ((JSONObject)v).remove("formula");
						}
						// 当数据为0时,删除value,以excel公式为准
						if (!fileContext.isReport() && (value instanceof Integer) && ((int)value==0))
								((JSONObject)v).remove("value");
					}

				});

			}
		});

		if (fileContext.isFloat()) {
			data.put("dataTable", dataTable);
		}
		// Reset after each sheet so the next sheet is not treated as floating.
		ThreadCache.remove("floatarea");
		fileContext.setFloat(false);
	}
}
