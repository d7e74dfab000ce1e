/*
 * Form plugin that lists the formulas or data-trace entries behind one report cell and opens link
 * queries for the rows a user selects. When the data is created, the org number is read, and it
 * can be mapped to a general-ledger member. Then either the passed formula text or a JSON trace is
 * parsed into RowData objects, which are written to the formulalist entry grid. Clicking OK groups
 * the selected rows by function name and opens target forms in one of three ways: a middle-library
 * trace, the newer link-query path, or a per-row general-ledger query. The page cache flags
 * isMiddleLib and COMM_FORMULA carry state from loading to the click handler.
 */
package kd.fi.bcm.formplugin.intergration.formula;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.basedata.MultiF7Result;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.express.FormulaAnalyze;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.external.IFormatParam;
import kd.fi.bcm.business.formula.util.VDataFormulaUtils;
import kd.fi.bcm.business.integration.util.TransFormulaUtil;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.model.DataTraceFromItem;
import kd.fi.bcm.business.linkquery.LinkFormulaUtil;
import kd.fi.bcm.business.linkquery.LinkQueryUtil;
import kd.fi.bcm.business.model.formula.Formula;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.ResourcesLoaderUtil;
import kd.fi.bcm.business.vo.VDataDimNodeVo;
import kd.fi.bcm.business.vo.VDataFormulaVo;
import kd.fi.bcm.business.vo.VDataRowVo;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.db.SQLBuilder4RDB;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.spread.formula.EncoderService;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.util.CollectCalculateHelp;

import org.apache.commons.lang3.math.NumberUtils;

public class FormulaList extends AbstractFormPlugin {


	/**
	 * Account ids collected by the single-row general-ledger query and passed on to the opened
	 * ledger forms; the set is never cleared, so ids from earlier selected rows stay in it for
	 * later rows.
	 */
	private Set<Long> accountIds = new HashSet<Long>(16);

	// 控件key
	private static final String TRACENUMBER = "tracenumber";
	private static final String TRACEINFO = "traceinfo";
	private static final String TRACEINFO_TAG = "traceinfo_tag";
	/**
	 * Key of the entry grid that holds one RowData per row, with the fields value, computeoprt,
	 * detail, template, templateid and mid.
	 */
	private static final String KEY_FORMULALIST = "formulalist";
	private static final String KEY_BTNOK = "btnok";
	private static final String KEY_BTNCANCEL = "btncancel";
	/**
	 * Page-cache key set to "true" when a VS_DATA formula is listed; on OK it sends the selection
	 * to the formula preview form instead of the usual link query.
	 */
	private static final String COMM_FORMULA = "COMM_FORMULA";

	/**
	 * Global switch, read once per plugin instance, that chooses the newer link-query path and
	 * turns on mapping the org to a general-ledger member.
	 */
	private final boolean supportNewLink = ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_SUPPORT_NEWLINK.getNumber());
	/**
	 * Org number used to fill account-type parameters of parsed formulas; it is set in
	 * afterCreateNewData before fillData runs.
	 */
	private String orgNum;

	protected static final Log log = LogFactory.getLog(FormulaList.class);

	@Override
	public void initialize() {
		super.initialize();
		addClickListeners(KEY_BTNOK,KEY_BTNCANCEL);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		orgNum = (String) this.getView().getFormShowParameter().getCustomParam("org");
		if(supportNewLink){
			// With the new link path, the BCM entity number is swapped for the mapped
			// general-ledger member; if no mapping matches, it stays unchanged.
			orgNum = getGLMember("Entity", orgNum);
		}
		fillData();
	}

	private void fillData() {
		List<FormulaList.RowData> rowData = new ArrayList<>(10);
		// A non-empty "formulas" parameter wins; otherwise the "datatrace" parameter must hold a
		// DataTraceFrom JSON.
		String formulas = (String) this.getView().getFormShowParameter().getCustomParam("formulas");

		String tractInfo;
		String traceNum;

		if (StringUtils.isNotEmpty(formulas)) { // 传公式
			tractInfo = formulas;
			traceNum = (String) this.getView().getFormShowParameter().getCustomParam("cellValue");
			addData2List(formulas, rowData);
		} else { // 传trace信息
			DataTraceFrom dtf = JacksonUtils.fromJson((String) this.getView().getFormShowParameter().getCustomParam("datatrace"), DataTraceFrom.class);
			traceNum = dtf.getM();
			tractInfo = dtf.getD();
			// A trace marked "MiddleLib" shows the "traceinfo" parameter instead, and it leaves a
			// cache flag that later changes the caption and the OK behaviour.
			if ("MiddleLib".equals(tractInfo)) {
				this.getView().getPageCache().put("isMiddleLib", Boolean.TRUE.toString());
				tractInfo = (String) this.getView().getFormShowParameter().getCustomParam("traceinfo");
			}
			addData2List(dtf, rowData);
		}
		fillData2Flex(traceNum,tractInfo);
		fillData2EntryEntity(rowData);

		// In check-detail mode the operator column is hidden.
		if (isCheckDetail()) {
			this.getView().setVisible(false, "computeoprt");
		}
	}

	/**
	 * Builds the parameter map shared by the link helpers: every entry of the "ids" map (callers
	 * here read "model" and "memberMap" from it), plus org, fy and period taken from the show
	 * parameters. The "model" value is cast to a primitive long by callers, so it must be present.
	 */
	private  Map<String, Object> collectCommonParams() {
		Map<String, Object> ids = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("ids");
		Map<String, Object> commParam = new HashMap<>(16);
		if (ids != null) {
			commParam.putAll(ids);
		}
		String org = (String) this.getView().getFormShowParameter().getCustomParam("org");
		String year = (String) this.getView().getFormShowParameter().getCustomParam("year");
		String period = (String) this.getView().getFormShowParameter().getCustomParam("period");
		commParam.put("org", org);
		commParam.put("fy", year);
		commParam.put("period", period);
		return commParam;
	}

	/**
	 * Formats a numeric string with thousands separators, keeping two to twelve decimals. For
	 * example, "1234567.5" becomes "1,234,567.50". Text that is not a number, including null, is
	 * returned unchanged, and so is input that fails to format.
	 */
	private static String formatNumberWithThousandsSeparator(String number) {
		try {
			if (!NumberUtils.isCreatable(number)) {
				return number;
			}
			
			double numberDouble = Double.parseDouble(number);
			// 带千位分隔符的格式，至少保留两位小数，最多保留十二位小数
			DecimalFormat decimalFormat = new DecimalFormat("#,##0.00##########");
			return decimalFormat.format(numberDouble);
		} catch (Exception e) {
			// 直接返回原数据即可
			log.error("millennialDisplay error ", e);
			return number;
		}
	}

	private void fillData2Flex(String traceNum, String traceInfo) {
        this.getModel().setValue(TRACENUMBER, formatNumberWithThousandsSeparator(traceNum));
        // Text longer than 150 characters is cut to its first 150 characters plus "..." for
        // display; the full text is still stored in TRACEINFO_TAG.
        if (traceInfo != null && traceInfo.length() > 150) {

			this.getModel().setValue(TRACEINFO, traceInfo.substring(0, 150) + "...");
		}else{
	        this.getModel().setValue(TRACEINFO, traceInfo);
        }
		if (this.getView().getPageCache().get("isMiddleLib")!=null && Boolean.parseBoolean(this.getView().getPageCache().get("isMiddleLib"))) {
			LargeTextEdit largeTextEdit = this.getControl(TRACEINFO);
			largeTextEdit.setCaption(new LocaleString(ResManager.loadKDString("目标维度组合", "FormulaList_6", "fi-bcm-formplugin")));
		}
		this.getModel().setValue(TRACEINFO_TAG,traceInfo);
		this.getView().setEnable(false,TRACENUMBER, TRACEINFO);
	}

	/**
	 * Each function expression found in the formula text becomes its own row, with no value
	 * attached.
	 */
	private void addData2List(String formulas, List<FormulaList.RowData> rowData) {
		List<FunctionExpr> data = FormulaAnalyze.analyticFun(formulas);
		for (FunctionExpr expr : data) {
			createFormulaRow(expr, null, rowData);
		}
	}

	/**
	 * Each trace item gives one row. An item with a function uses only its first parsed
	 * expression, and the item value goes into that row. An item with no function keeps its
	 * operator and middle-library id, and keeps its template only when both t and ti are set and
	 * ti is non-zero.
	 */
	private void addData2List(DataTraceFrom dtf, List<FormulaList.RowData> rowData) {
		List<DataTraceFromItem> data = dtf.getDf();
		for (DataTraceFromItem item : data) {
			List<FunctionExpr> exprList = FormulaAnalyze.analyticFun(item.getD());
			if (!exprList.isEmpty()) {
				createFormulaRow(exprList.get(0), item.getV(), rowData);
			} else {
				FormulaList.RowData row;
				if (item.getT() != null && item.getTi() != null && item.getTi() != 0) {
					row = new FormulaList.RowData(item.getV(), item.getOprt(), item.getD(), item.getT(), item.getTi());
				} else {
					row = new FormulaList.RowData(item.getV(), item.getOprt(), item.getD(), null, null);
				}
				row.setMid(item.getmId());
				rowData.add(row);
			}
		}
	}

	/**
	 * Fills account-type parameters on the expression using orgNum, serialises it back to text,
	 * and picks a row builder by function name, case-insensitively. For names other than V, REF
	 * and V_DATA, the text is kept as it is; a VS_DATA formula also sets the COMM_FORMULA flag.
	 */
	private void createFormulaRow(FunctionExpr expr, String value, List<RowData> rowData) {
		StringBuffer stringBuffer = new StringBuffer();
		FormulaAnalyze.fillAcctTypeParam(expr, this.orgNum,null,null);
		expr.output(stringBuffer, null);
		String formula = stringBuffer.toString();
		if (expr.getFuncionName().equalsIgnoreCase("V")) {
			buildVFormulaRowData(rowData, formula, value);
		} else if (expr.getFuncionName().equalsIgnoreCase("ref")){
			buildRefFormulaRowData(rowData, formula, value);
		} else if(expr.getFuncionName().equalsIgnoreCase("V_DATA")) {
			buildVDataFormulaRowData(rowData, formula, value);
		} else {
			FormulaList.RowData row = new FormulaList.RowData(value, null, formula, null, null);
			rowData.add(row);
			
			if (expr.getFuncionName().equalsIgnoreCase("v_data") || expr.getFuncionName().equalsIgnoreCase("vs_data")) {
				this.getView().getPageCache().put(COMM_FORMULA, Boolean.toString(true));
			}
		}
	}
	
	/**
	 * Replaces "$Cur" with the member of the current cell. This happens only in dimension columns
	 * that hold exactly one F7 result with scope 10, and only when memberMap has that dimension.
	 * When at least one column was replaced, the row shows the rebuilt Excel formula; otherwise it
	 * shows the original text.
	 */
	private void buildVDataFormulaRowData(List<RowData> rowData, String formula, String value) {
		Map<String, Object> commParam = collectCommonParams();
		Map<String, String> dimMemberMap = (Map<String, String>) commParam.get("memberMap");
		VDataFormulaVo formulaVo = VDataFormulaUtils.parseFormula(formula);

		boolean isExistCur = false;

		// 将当前成员($Cur)替换为实际成员
		for (VDataRowVo columnVo : formulaVo.getColumnVos()) {
			if (!(columnVo instanceof VDataDimNodeVo)) {
				continue;
			}
			if (((VDataDimNodeVo) columnVo).getMultiF7Results().getList() != null
					&& ((VDataDimNodeVo) columnVo).getMultiF7Results().getList().size() == 1) {
				MultiF7Result multiF7Result = ((VDataDimNodeVo) columnVo).getMultiF7Results().getList().get(0);
				if (multiF7Result == null) {
					continue;
				}
				if (multiF7Result.getScope() == 10 && "$Cur".equals(multiF7Result.getNumber())) {
					String dimNum = columnVo.getDimNum();
					if (dimMemberMap.containsKey(dimNum)) {
						multiF7Result.setNumber(dimMemberMap.get(dimNum));
						columnVo.setCondition(dimMemberMap.get(dimNum));
						isExistCur = true;
					}
				}
			}
		}

		FormulaList.RowData row = null;

		if (isExistCur) {
			row = new FormulaList.RowData(value, null, formulaVo.toExcelFormula(), null, null);
		} else {
			row = new FormulaList.RowData(value, null, formula, null, null);
		}
		rowData.add(row);
	}

	/**
	 * Works out which report templates a V formula points to. If the formula fails to parse, or no
	 * template matches, one row without a template is added. Otherwise one row is added per
	 * matching template, so a single V formula can produce several rows.
	 */
	private void buildVFormulaRowData(List<RowData> rowData, String formula, String value) {
		ExpressParser parser = new ExpressParser();
		EncoderService encoder = new EncoderService();
		List<Object> formulaParam = new ArrayList<Object>();
		try {
			Pair<String, List<IFormula>> pair = parser.parse(formula, encoder);
			pair.p2.forEach(fp -> {
				if(fp instanceof IFormatParam) {
					formulaParam.addAll(((IFormatParam)fp).formatParam());
				}
			});
		} catch (Exception e) {
			log.error("parse V formula error ", e);
			FormulaList.RowData row = new FormulaList.RowData(value, null, formula, null, null);
			rowData.add(row);
			return;
		}
		// 判断V公式的维度是否和当前模型一致
		Map<String, Object> commParam = collectCommonParams();
		long modelId = (long) commParam.get("model");
		String modelNum = MemberReader.findModelNumberById(modelId);
		Map<String, String> dimShort2Num = MemberReader.getDimensionShortNumber2NumberMap(modelNum);
		Map<String, String> dimMemberMap = (Map<String, String>) commParam.get("memberMap");
		// Starts from the members of the current cell and overrides them with dimensions named in
		// the formula. A parameter "A.100" maps the dimension whose short number is "A" to member
		// "100". Parameters without a dot after the first character are ignored.
		Map<String, String> map = new HashMap<>(dimMemberMap);
		formulaParam.forEach(p -> {
			String e = p.toString();
			int index = e.indexOf(".");
			if(index > 0) {
				map.put(dimShort2Num.get(e.substring(0, index)),e.substring(index + 1));
			}
		});
		// Templates are matched only when every dimension of the model has a member; if the map
		// has a different number of entries than the model has dimensions, the row gets no
		// template.
		if(map.size() != dimShort2Num.size()){
			FormulaList.RowData row = new FormulaList.RowData(value, null, formula, null, null);
			rowData.add(row);
			return;
		}
		Map<Long, String> matchTemplates = LinkQueryUtil.getMatchTemplates(modelId,map);
		if (matchTemplates.isEmpty()) {
			FormulaList.RowData row = new FormulaList.RowData(value, null, formula, null, null);
			rowData.add(row);
			return ;
		}
		matchTemplates.forEach((k, v) -> {
			FormulaList.RowData row = new FormulaList.RowData(value, null, formula, v, k);
			rowData.add(row);
		});
	}
	
	/**
	 * For a REF formula, the sixth format parameter names the template. A parse failure or fewer
	 * than six parameters gives a row without a template.
	 */
	private void buildRefFormulaRowData(List<RowData> rowData, String formula, String value) {
		ExpressParser parser = new ExpressParser();
		EncoderService encoder = new EncoderService();
		List<Object> formulaParam = new ArrayList<Object>();
		try {
			Pair<String, List<IFormula>> pair = parser.parse(formula, encoder);
			pair.p2.forEach(fp -> {
				if(fp instanceof IFormatParam) {
					formulaParam.addAll(((IFormatParam)fp).formatParam());
				}
			});
		} catch (Exception e) {
			log.error("parse REF formula error ", e);
		}
		if (formulaParam.size() < 6) {
			FormulaList.RowData row = new FormulaList.RowData(value, null, formula, null, null);
			rowData.add(row);
			return;
		}
		// Quotes are removed, so "\"T01\"" becomes T01 before the lookup.
		String templateNum = formulaParam.get(5).toString().replaceAll("\"", "");
		Map<String, Object> commParam = collectCommonParams();
		long modelId = (long) commParam.get("model");
		// 查找当前模型下的模板名称和id
		QFBuilder builder = new QFBuilder("model", "=", modelId);
		builder.add("number", "=", templateNum);
		// Only templates in status "1" in the same model count, and MSN and OTHERWP template types
		// are excluded. If none is found, the row still gets added, with null name and id.
		builder.add("status", "=", "1");
		builder.add("templatetype", "not in", Lists.newArrayList(TemplateTypeEnum.MSN.getType() + "",
				TemplateTypeEnum.OTHERWP.getType() + ""));
		DynamicObject template = BusinessDataServiceHelper.loadSingleFromCache("bcm_templateentity",
				"id,number,name", builder.toArray());
		String name = null;
		Long templateId = null;
		if (template != null) {
			// Displayed template name is "number|name".
			name = template.getString("number") + "|" + template.getString("name");
			templateId = template.getLong("id");
		}
		FormulaList.RowData row = new FormulaList.RowData(value, null, formula, name, templateId);
		rowData.add(row);
	}

	/**
	 * Creates all entry rows in one batch and then fills them by index, so the order follows
	 * rowData. An empty list leaves the grid unchanged. computeoprt is written only when it is
	 * non-null.
	 */
	private void fillData2EntryEntity(List<RowData> rowData) {
		IDataModel dataModel = this.getModel();
		int rowCount = rowData.size();
		if (rowCount == 0) {
			return;
		}
		this.getModel().batchCreateNewEntryRow(KEY_FORMULALIST, rowCount);
		for (int i = 0; i < rowCount; i++) {
			dataModel.setEntryCurrentRowIndex(KEY_FORMULALIST, i);
			RowData row = rowData.get(i);
			dataModel.setValue("value", row.getValue(), i);
			if (row.getComputeOprt() != null) {
				dataModel.setValue("computeoprt", row.getComputeOprt(), i);
			}
			dataModel.setValue("detail", row.getDetail(),i);
			dataModel.setValue("template", row.getTemplate(),i);
			dataModel.setValue("templateid", row.getTemplateId(),i);
			dataModel.setValue("mid",row.getMid(),i);
		}
	}

	/**
	 * Check-detail mode means the "ids" parameter has linkType "checkDetail"; without "ids" it is
	 * false.
	 */
	private Boolean isCheckDetail() {
		Boolean fromCheckDetail = false;
		if (this.getView().getFormShowParameter().getCustomParam("ids") != null) {
			Map<String, Object> linkType = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("ids");
			if ("checkDetail".equals(linkType.get("linkType"))) {
				fromCheckDetail = true;
			}
		}
		return fromCheckDetail;
	}

	@Override
	public void click(EventObject evt) {
		Control control = (Control) evt.getSource();
		if (control.getKey().equals(KEY_BTNOK)) {
			EntryGrid entryGrid = this.getControl("formulalist");
			int[] rowSelect = entryGrid.getSelectRows();
			if (rowSelect.length == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择需要联查的明细信息。", "FormulaList_0", "fi-bcm-formplugin"));
				return;
			}
			// 中台财务数据且不含取数公式时，联查中台数据
			if (this.getView().getPageCache().get("isMiddleLib")!=null && Boolean.parseBoolean(this.getView().getPageCache().get("isMiddleLib")) &&
					StringUtils.isEmpty(this.getView().getPageCache().get(COMM_FORMULA))) {
				linkEpmData();
				return;
			}
			if (supportNewLink) {
				openLinkQuery(rowSelect);
			} else {
				// 联查到单据，如科目
				String itemKey = (String) this.getView().getFormShowParameter().getCustomParam("itemKey");
				if (StringUtils.isEmpty(itemKey)) {
					this.getView().showTipNotification(ResManager.loadKDString("暂不支持联查到业务单据。", "FormulaList_2", "fi-bcm-formplugin"));
					return;
				}
				for (int i : rowSelect) {
					openLinkQuery(i);
				}
			}
		} else if (control.getKey().equals(KEY_BTNCANCEL)) {
			this.getView().close();
		}
	}

	/**
	 * Collects the middle-library ids of the selected rows and reads matching t_bcm_mddata
	 * records. Only the first record returned is used: its fssid becomes the ETL task id, and each
	 * string-valued dimension column is added to a set keyed by column name. The result opens the
	 * epdm_trace_main form in a modal window of 1000 by 800 pixels.
	 */
	private void linkEpmData() {
		EntryGrid entryGrid = this.getControl("formulalist");
		int[] rowSelect = entryGrid.getSelectRows();
		List<Long> mIds = new ArrayList<>(16);
		for (int i : rowSelect) {
			long mid = LongUtil.toLong(entryGrid.getModel().getValue("mid", i));
			mIds.add(mid);
		}
		if (mIds.size() == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("当前选中信息暂不支持联查。", "FormulaList_1", "fi-bcm-formplugin"));
			return;
		}

		SQLBuilder4RDB builder = new SQLBuilder4RDB();
		List<String> fields = Lists.newArrayList("fssid","fentity","ffy","fperiod","fscenario","fmultigaap","fcurrency","faccount","fchangetype",
				"faudittrail","fprocess","fdatasort","finternalcompany","fmycompany","fdim1","fdim2","fdim3","fdim4","fdim5","fdim6");
		builder.append("select ");
		builder.append(String.join(",", fields));
		builder.append(" from t_bcm_mddata where ");
		builder.in("fid", mIds);

		// 存放目标表需要查询的字段，并按照维度对应去重
		Map<String,Set<String>> tarFields = new HashMap<>(16);
		// etlTaskId 集成采集任务id
		String fssid=null;
		try (DataSet ds = DB.queryDataSet("t_bcm_mddata", BCMConstant.DBROUTE, builder.getSQL(), builder.getParams())) {
			if (ds.hasNext()) {
				Row row = ds.next();
				for (String f : fields) {
					// fssid is taken apart from the rest and never added to tarFields.
					if (fssid == null && "fssid".equals(f)) {
						fssid = row.getString(f);
						continue;
					}
					Object o = row.get(f);
					if (o instanceof String) {
						tarFields.computeIfAbsent(f, (e) -> { return new HashSet<>(16);}).add((String) o);
					}
				}
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("未找到联查数据，不支持联查。", "FormulaList_7", "fi-bcm-formplugin"));
				return;
			}
		}

		log.info("showEpmPage:" + JSONObject.toJSONString(tarFields));

		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("epdm_trace_main");
		formShowParameter.setCustomParam("etlTaskId", fssid);
		formShowParameter.setCustomParam("tarFields", tarFields);
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

		String width = "1000";
		String height = "800";
		StyleCss css = new StyleCss();
		// Sizes without a "px" or "%" unit get "px" appended, so "800" becomes "800px".
		if (!height.endsWith("px") && !height.endsWith("%")) {
			height += "px";
		}
		if (!width.endsWith("px") && !width.endsWith("%")) {
			width += "px";
		}
		css.setHeight(height);
		css.setWidth(width);
		formShowParameter.getOpenStyle().setInlineStyleCss(css);
		this.getView().showForm(formShowParameter);
	}

	/**
	 * Groups the selected rows by upper-case function name into pairs of formula and template id.
	 * Float formulas are skipped, and so are V or REF rows without a template. Text with no
	 * function is converted by transGLGroup2Acct and filed under "ACCT". The groups are then
	 * either previewed or passed to LinkFormulaUtil, which returns form parameters or maps, and
	 * each result is opened.
	 */
	private void openLinkQuery(int[] rowSelect) {
		EntryGrid entryGrid = this.getControl("formulalist");
		Map<String, PairList<String, Long>> formulaMap=new HashMap<>(16);
		for (int i : rowSelect) {
			String formulaStr = entryGrid.getModel().getValue("detail", i).toString();
			if (isCheckDetail()) {
				// Detail rows in check-detail mode are stored without the leading "V", so it is
				// added back before parsing.
				formulaStr = "V" + formulaStr;
			}
			Long templateId = (Long) entryGrid.getModel().getValue("templateid", i);
			// 动态公式不支持联查
			if (CollectCalculateHelp.isFloatFormula(formulaStr)) {
				continue;
			}
			List<FunctionExpr> lstFormula = FormulaAnalyze.analyticFun(formulaStr);
			if (lstFormula.isEmpty()) {
				formulaStr = TransFormulaUtil.transGLGroup2Acct(formulaStr);
				if (StringUtils.isNotEmpty(formulaStr)) {
					formulaMap.computeIfAbsent("ACCT", (e) -> {
						return new PairList<>();
					});
					PairList<String, Long> formulas = formulaMap.get("ACCT");
					formulas.addPair(formulaStr, templateId);
				}
				continue;
			}
			FunctionExpr expr = lstFormula.get(0);
			if ((expr.getFuncionName().equalsIgnoreCase("V") || expr.getFuncionName().equalsIgnoreCase("REF")) && (templateId == null || templateId == 0L)) {
				continue;
			}

			formulaMap.computeIfAbsent(expr.getFuncionName().toUpperCase(), (e) -> {
				return new PairList<>();
			});
			PairList<String, Long> formulas = formulaMap.get(expr.getFuncionName().toUpperCase());
			formulas.addPair(formulaStr, templateId);
		}
		
		// With the COMM_FORMULA flag set, one preview form opens per group, built from only the
		// first formula of that group.
		if (!formulaMap.isEmpty() && StringUtils.isNotEmpty(this.getView().getPageCache().get(FormulaList.COMM_FORMULA))) {
			Collection<PairList<String, Long>> formulas = formulaMap.values();
			for (PairList<String, Long> pair : formulas) {
				String formula = pair.getPair(0).p1;
				VDataFormulaVo formulaVo = VDataFormulaUtils.parseFormula(formula);
				FormShowParameter formShowParameter = new FormShowParameter();
				formShowParameter.setFormId("bcm_formulapreview");
				formShowParameter.setCustomParam("PREVIEW_FORMULA",ObjectSerialUtil.toByteSerialized(formulaVo.toFetchDataString()));
				formShowParameter.setCustomParam("isSingleFormula",formulaVo.isSingleFormula());
				formShowParameter.setCustomParam("returnField",String.join(",", formulaVo.getReturnFields()));
				formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
				this.getView().showForm(formShowParameter);
			}
			return;
		}

		// 如果是从看明细进来，直接联查v公式，否则需要判断是否支持联查
		if (!isCheckDetail() && !isAllowVLink() && (formulaMap.containsKey("V") || formulaMap.containsKey("REF"))) {
			this.getView().showTipNotification(ResManager.loadKDString("V公式、REF公式不支持进一步联查，如需查看数据来源请在报表编制或报表查询菜单下打开对应的报表。", "FormulaList_5", "fi-bcm-formplugin"));
			return;
		}

		if (formulaMap.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("当前选中信息暂不支持联查。", "FormulaList_1", "fi-bcm-formplugin"));
			return;
		}

		Map<String, Object> commParam = collectCommonParams();

		List<FormShowParameter> allParameters = new ArrayList<>();
		List<Map<String, Object>> mapList = new ArrayList<>();

		formulaMap.forEach((k, v) -> {
			List<?> parameters = LinkFormulaUtil.getLinkPageParam(k, v, commParam);
			if (parameters.isEmpty()) {
				return;
			}
			if (parameters.get(0) instanceof FormShowParameter) {
				handleFormShowParameter((List<FormShowParameter>) parameters);
				allParameters.addAll((Collection<? extends FormShowParameter>) parameters);
			} else if (parameters.get(0) instanceof Map) {
				mapList.addAll((Collection<? extends Map<String, Object>>) parameters);
			}
		});
		if (allParameters.isEmpty() && mapList.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("当前选中信息暂不支持联查。", "FormulaList_1", "fi-bcm-formplugin"));
			return;
		}

		// Form parameters are shown in the parent view, and each one is followed by sendFormAction
		// so the parent actually opens it.
		for (FormShowParameter e : allParameters) {
			IFormView parentView = this.getView().getParentView();
			parentView.showForm(e);
			this.getView().sendFormAction(parentView);
		}
		// isEntityTab is unboxed here whenever some link target was found, so the opener must
		// supply it.
		boolean isEntityTab = (boolean) this.getView().getFormShowParameter().getCustomParam("isEntityTab");
		for (Map<String, Object> e : mapList) {
			FormulaLinkShowForm showForm = new FormulaLinkShowForm(this.getView(), e, isEntityTab);
			showForm.showForm();
		}
	}
	
	/**
	 * When the main view, or this view if there is no main view, is bcm_guidechildpage, each form
	 * to open is made its own root page.
	 */
	private void handleFormShowParameter(List<FormShowParameter> parameters) {
		IFormView mainView = this.getView().getMainView();
		if (mainView == null) {
			mainView = this.getView();
		}
		
		String entityId = mainView.getEntityId();
		if ("bcm_guidechildpage".equals(entityId)) {
			for (FormShowParameter param : parameters) {
				param.setRootPageId(param.getPageId());
			}
		}
	}

	/**
	 * Opens a single row in a general-ledger form. The row's first function is matched to its
	 * formula definition, and the argument list is padded with empty strings to the definition's
	 * length. For example, 5 arguments against 8 defined parameters get 3 "" appended. The
	 * "cashflow" or "account" parameter is then read: a formula starting with ACCTCF is treated as
	 * cash flow, any other as account.
	 */
	private void openLinkQuery(int rowSelect) {
		EntryGrid entryGrid = this.getControl("formulalist");
		String formulaStr = entryGrid.getModel().getValue("detail", rowSelect).toString();
		String itemKey = (String) this.getView().getFormShowParameter().getCustomParam("itemKey");
		List<FunctionExpr> lstFormula = FormulaAnalyze.analyticFun(formulaStr);
		FunctionExpr expr = lstFormula.get(0);
		Formula formula = ResourcesLoaderUtil.getFormulaByNumber(expr.getFuncionName().toLowerCase(Locale.ENGLISH));
		int size = formula.getParam().size() - lstFormula.get(0).getParameters().size();
		if (size != 0) {
			for (int i = 0; i < size; i++) {
				lstFormula.get(0).getParameters().add("");
			}
		}

		Map<String, Object> param = FormulaAnalyze.generalledgerQueryParams(formula.getParam(), lstFormula.get(0).getParameters());
		String formulaType = formulaStr.startsWith("ACCTCF") ? "cashflow" : "account";
		String[] flexProp = FormulaAnalyze.getAccountOrAsstactTypeNumbers(param.get(formulaType).toString());
		String number = flexProp[0];
		// The first type number can hold ids. "[1, 2]" adds 1 and 2. "1,2" adds both. A single id
		// is added only for account formulas.
		if (number.contains("[")) {
			String tempStr = number.trim().substring(1, number.length() - 1);
			if (tempStr.contains(",")) {
				String[] split = tempStr.split(",");
				for (int j = 0; j < split.length; j++) {
					accountIds.add(Long.parseLong(split[j].trim()));
				}
			} else {
				accountIds.add(Long.parseLong(tempStr));
			}
		} else if (number.contains(",")) {
			String[] split = number.trim().split(",");
			for (String s : split) {
				accountIds.add(Long.parseLong(s));
			}
		} else {
			if (formulaType.equals("account")) {
				accountIds.add(Long.parseLong(number.trim()));
			}
		}

		String formId = getFormId(itemKey, flexProp);
		// Cash-flow links require an ACCTCF formula, and every other link rejects one; both cases
		// throw a business exception.
		if ("linkcashflow".equals(itemKey)) {
			if (formulaStr.startsWith("ACCTCF")) {
				LinkQueryShowForm form = new LinkQueryShowForm(this.getView(), formId, param);
				form.getCashflowReportShowParameter(false);
			} else {
				throw new KDBizException(ResManager.loadKDString("不是acctcf公式，不支持联查现金流量表。", "FormulaList_3", "fi-bcm-formplugin"));
			}
		} else {
			if (formulaStr.startsWith("ACCTCF")) {
				throw new KDBizException(ResManager.loadKDString("不是acct公式，不支持联查总账、明细账和凭证。", "FormulaList_4", "fi-bcm-formplugin"));
			}
			// Voucher links are opened without the collected account ids; the other ledger forms
			// receive them.
			if (formId.equals("gl_voucher")) {
				LinkQueryShowForm form = new LinkQueryShowForm(this.getView(), formId, param);
				form.sendFormAction();
			} else {
				LinkQueryShowForm form = new LinkQueryShowForm(this.getView(), formId, param, true, accountIds);
				form.sendFormAction();
			}
		}
	}

	/**
	 * Maps the link item key to a general-ledger form id. More than one entry in flexProp, meaning
	 * assist types are present, selects the assist-total or subsidiary-ledger form. An unknown key
	 * gives an empty id.
	 */
	private String getFormId(String itemKey, String[] flexProp) {
		switch (itemKey) {
			case "linkgl":
				if (flexProp.length > 1) {
					return "gl_assisttotal";
				} else {
					return "gl_rpt_generalledger";
				}
			case "linkdetailaccount":
				if (flexProp.length > 1) {
					return "gl_rpt_subsidiaryledger";
				} else {
					return "gl_rpt_subledger";
				}
			case "linkvoucher":
				return "gl_voucher";
			case "linkcashflow":
				return "gl_rpt_cashflow";
			default:
				return "";
		}
	}

	/**
	 * Loads every member mapping of the model and returns the assist member of the first mapping
	 * whose dimension and BCM member both match. If none matches, the input number is returned
	 * unchanged.
	 */
	private String getGLMember(String dimNum, String memberNum) {
		Long modelId = (Long)((Map<String, Object>)this.getView().getFormShowParameter().getCustomParam("ids")).get("model");
		QFilter modQ = new QFilter("model", "=", modelId);
		QFilter[] qs = {modQ};
		DynamicObjectCollection memberDims = QueryServiceHelper.query("bcm_membermapentity", "id, bcmdim, bcmdim.number, bcmmember, assttype, asstmember, model", qs);
		for (DynamicObject memberDim : memberDims) {
			if (memberDim.getString("bcmdim.number").equals(dimNum)
					&& memberDim.getString("bcmmember").equals(memberNum)) {
				return memberDim.getString("asstmember");
			}
		}
		return memberNum;
	}
	
	/**
	 * Reads the model-level setting that allows V and REF rows to be linked to reports.
	 */
	private boolean isAllowVLink() {
		Map<String, Object> commParam = collectCommonParams();
		long modelId = (long) commParam.get("model");
		return ConfigServiceHelper.getBoolParam(modelId, ConfigEnum.IS_ALLOW_LINKREPORT.getNumber());
	}


	/**
	 * One entry-grid row. value is stored already formatted with thousands separators. mid is set
	 * only for trace items without a function, through setMid after construction.
	 */
	private static class RowData {
		private final String value;
		private final String computeOprt;
		private final String detail;
		private final String template;
		private final Long templateId;
		private String mid;

		public RowData(final String value, final String computeOprt, final String detail, final String template, final Long templateId) {
			this.value = formatNumberWithThousandsSeparator(value);
			this.computeOprt = computeOprt;
			this.detail = detail;
			this.template = template;
			this.templateId = templateId;
		}

		public String getValue() {
			return this.value;
		}

		public String getDetail() {
			return this.detail;
		}

		public String getTemplate() {
			return this.template;
		}

		public Long getTemplateId() {
			return this.templateId;
		}

		public String getComputeOprt() {
			return this.computeOprt;
		}

		public String getMid() {
			return mid;
		}

		public void setMid(String mid) {
			this.mid = mid;
		}
	}
}
