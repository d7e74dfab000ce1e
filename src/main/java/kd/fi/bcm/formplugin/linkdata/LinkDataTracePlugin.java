package kd.fi.bcm.formplugin.linkdata;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.IntStream;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.service.DataTrace2FromService;
import kd.fi.bcm.business.linkquery.LinkFormulaUtil;
import kd.fi.bcm.business.linkquery.LinkQueryService;
import kd.fi.bcm.business.linkquery.LinkQueryUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTraceSourceEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.analytics.AnalyticsSolutionHelper;
import kd.fi.bcm.formplugin.analytics.MDQADataQueryHelper;
import kd.fi.bcm.formplugin.analytics.QueryAnalysisPermHelper;
import kd.fi.bcm.formplugin.intergration.util.LinkExtDataUtil;
import kd.fi.bcm.formplugin.intergration.util.OlapUtil;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

/**
 * Worksheet-style trace page. It handles toolbar actions on the spread, clicks on the scheme tree,
 * linking a single cell to its data source, and jumping to ad hoc analysis.
 */
public class LinkDataTracePlugin extends AbstractTemplateBasePlugin implements DynamicPage, TreeNodeClickListener {
	private static final String SHOW_MORE = "show_more";
	private static final String MODEL = "model";
	private static final String SHOW_LESS = "show_less";
	private static final String BTN_REFRESH = "bcm_refresh";
	private static final String BTN_TRSPOSTION = "btn_trspostion";
	private static final String TREELEFT = "schemetree";
	private static final String BTN_ADDSCHEME = "btn_addscheme";
	private static final String BTN_EDITSCHEME = "btn_editscheme";
	private static final String BTN_SETDEFAULT = "btn_setdefault";
	private static final String BTN_UP = "btn_up";
	private static final String BTN_DOWN = "btn_down";
	private static final String BTN_DELSCHEME = "btn_delscheme";
	private static final String BTN_MUL_DIM = "btn_muldim";
	private static final String SHOWTYPE = "showtype";
	private static final String IS_DATASOURCE_TAG = "isdatasourcetag";
	private static final String IS_REFRESH_HEAD = "isRefreshHead";

	private static final String UNFOLD_TO_X = "unfoldtox";

	/**
	 * 底稿式追溯中各维度的默认排序
	 */
	public final static Map<String, Integer> displaySequence = MapInitHelper.ofMap("bcm_scenemembertree", 0,
			"bcm_fymembertree", 1, "bcm_periodmembertree", 2,
			"bcm_audittrialmembertree", 4);
	/**
	 * 特殊维度列表
	 */
	private final static Set<String> SPECIAL_DIM = new HashSet<>(
			Arrays.asList(DimEntityNumEnum.ENTITY.getNumber(), DimEntityNumEnum.PROCESS.getNumber(), DimEntityNumEnum.CURRENCY.getNumber()));
	private final static Set<String> CSTE_NO_PROCESS = Sets.newHashSet("EJET", "SRPT", "ADJT");
	// 替换处理维为另外一个成员
	private final static Map<String, String> TRANSFER_PROCESS_1 = MapInitHelper.ofMap("SADJ", "ADJ","SCADJ","CADJ","SCCADJ","CCADJ", "SEJE", "EJE", "SRPT", "Rpt");
	private final static String PREFIX = " ";
	private final static Set<String> HYPER_PROCESS = Sets.newHashSet("RAdj","ERAdj","DEJE","DADJ","ADJ","CADJ","CCADJ","EJE");

	private final static Set<String> doNotShowHyperlink = new HashSet<>(Arrays.asList("ADJT", "SADJ", "EJET", "SEJE","CCTotal","CC",
			"PRPT", "ARPT", "Rpt", "ERpt", "CT", "CSTE", "SRPT", "SCADJ", "SCCADJ","SEIC","SEOE","SEOther","SEIT","SECF"));

	private final static Set<String> doNotIncludeSub = new HashSet<>(
			Arrays.asList("Account","ChangeType","Currency","Process","AuditTrail"));


	/**
	 * 查询时处理维替换成如下成员
	 */
	private final static Map<String, String> TRANSFER_PROCESS = MapInitHelper.ofMap("SADJ", "ADJ","SCADJ","CADJ","SCCADJ","CCADJ"
	);

	private final static List<String> FIX_HEAD = Arrays.asList("process", "audittrail", "entity", "account",
			"changetype", "currency");

	private final static String ALL_OLAP_DATA_CACHE = "olapDataCache";

	private final static String SPLIT = "|";

	private final static String PATH_SPLIT = ",";

	private final static String DIMDELIMITER = ";";

	private final static String EXPAND_PLUS = "\u25B6 ";

	private final static String EXPAND_SUB = "\u25BD ";

	private static final String EXIST_NO_DATA_MERGE_NODE = "existNoDataMergeNode";

	private static final String LEFT_TREE_FOCUS_NODE_ID = "treeFocusNodeId";

	private static final String SCHEME_SORT_CACHE = "schemeSortCache";

	private static final String ADJUST_AUDIT_CACHE = "adjustAuditCache";

	@Override
	public void initialize() {
		super.initialize();
		this.bindCtrlMapping();
		TreeView tree = this.getControl(TREELEFT);
		tree.addTreeNodeClickListener(this);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addItemClickListeners("toolbarap");
		addClickListeners(SHOW_MORE, SHOW_LESS, BTN_ADDSCHEME, BTN_EDITSCHEME, BTN_SETDEFAULT, BTN_UP, BTN_DOWN,
				BTN_DELSCHEME);
	}

	@Override
	public String getSpreadKey() {
		return "spreadap";
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();
		// The effective sheet is fetched once for every toolbar item, including items that never
		// use it.
		Sheet sheet = this.getEffectiveSheet();
		switch (key) {
		case BTN_REFRESH:
			boolean value = (Boolean) this.getModel().getValue("iscontainson");
			// A missing cache entry counts as false, so the first refresh never takes the full
			// reload path.
			String last = this.getPageCache().get("iscontainson") == null ? String.valueOf(false) : this.getPageCache().get("iscontainson");
			//由包含下级切换为不包含下级时刷新页面
			if(!value && Boolean.parseBoolean(last)){
				refreshPage();
				break;
			}
			MDQADataQueryHelper.cleanValueForDataRange(this.getClientViewProxy(), this.getSpreadKey(), sheet);
			refreshSpreadData(this.getRowAdnColDims(false).size() - 1, sheet.getMaxRowCount());
			initLeftTree();
			break;
		case "btn_name":
		case "btn_number":
		case "btn_numname":
			// The chosen display type is kept in the page cache so that later header rendering
			// uses the same name or number format.
			this.getPageCache().put(SHOWTYPE, key);
			SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), this.getSpreadKey());
			invoker.setBatch(true);
			// This flag is set before the header values are rewritten.
			ThreadCache.put(IS_REFRESH_HEAD, true);
			this.setRowOrColHeaderValue(invoker, sheet, sheet.getColHeader().getDimNums().size() - 1,
					sheet.getMaxRowHeaderSize() - 1, key, true);
			this.setRowOrColHeaderValue(invoker, sheet, sheet.getRowHeader().getDimNums().size() - 1,
					sheet.getMaxColHeaderSize() - 1, key, false);
			invoker.startToInvoke();
			// The spread model is cached only after the batched header update has been sent, so
			// the cache matches the new display.
			this.cacheSpreadModel();
			break;
		case BTN_TRSPOSTION:
			this.setRowAndDim();
			this.refreshPage();
			break;
		case "btn_unfolddescendant":
			this.unfold(-9999);
			break;
		case "btn_unfoldlevel1":
			this.unfold(1);
			break;
		case "btn_unfoldlevel2":
			this.unfold(2);
			break;
		case "btn_unfoldlevel3":
			this.unfold(3);
			break;
		case "btn_unfoldlevelX":
			this.unfoldLevelToX();
			break;
		case "btn_fold":
			this.refreshPage();
			break;
		case "btn_link":
			this.linkData();
			break;
		case "btn_export":
			Map<String, Object> map = new HashMap<>(16);
			Date date = new Date();
			int year = DateTimeUtils.getYear(date);
			int month = DateTimeUtils.getMonth(date);
			// Month and day are zero-padded to two digits. For example, month 3 and day 7 give
			// "03" and "07", so the file name ends in year, "03", "07".
			String monthStr = month >= 10 ? String.valueOf(month) : "0" + month;
			int day = DateTimeUtils.getDay(date);
			String dayStr = day >= 10 ? String.valueOf(day) : "0" + day;

			map.put(SpreadProperties.ExportExcelFileMethod.FILENAME.k(),
					String.format(ResManager.loadKDString("底稿式追溯%1$s%2$s%3$s", "LinkDataTracePlugin_7",
							"fi-bcm-formplugin"), year, monthStr, dayStr));
			SpreadClientInvoker.invokeExportExcelFileMethod(this.getClientViewProxy(), this.getSpreadKey(), map);
			break;
		case BTN_MUL_DIM:
			this.openAnalyticsPage();
			break;
		default:
		}
	}

	/**
	 * 跳到即席分析：收集所选单元格的维度成员及当前页面维成员，构建分析方案后打开即席分析页面
	 */
	private void openAnalyticsPage() {
		// Menu permission is checked before any cells are read or a solution is built.
		QueryAnalysisPermHelper.checkMenuPerm(getModelId(), getBizAppId());
		//所选单元格各维度对应的成员，需要传递到即席分析
		Map<String, List<String>> selectDimMemberInfoMap = this.getAllSelectCell();

		Map<String, String> commonMemberMap = new HashMap<>(16);
		// 页面维及隐藏维成员作为公共部分
		this.getPageAndHideDimMapNow().forEach((key, val) -> commonMemberMap.put(key, (String) val.p2));

		//行表头维度
		Set<String> rowDims = new HashSet<>(this.getEffectiveSheet().getHeader(true).getDimNums());
		String type = "LINK_TRACE_TYPE";
		DynamicObject solution = AnalyticsSolutionHelper.buildSolution(getModelId(), getUserId(), selectDimMemberInfoMap, commonMemberMap, rowDims, type);
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setCustomParam(MODEL, getModelId());
		//传递方案id
		if(getView().getFormShowParameter().getCustomParam("schemeId") instanceof Long){
			showParameter.setCustomParam("schemeId", getView().getFormShowParameter().getCustomParam("schemeId"));
		}else {
			Long orgId = (Long) getView().getFormShowParameter().getCustomParam("orgId");
			IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(getModelId(), orgId);
			showParameter.setCustomParam("schemeId", entityNode.getProperty("cslscheme.id"));
		}
		// The analysis solution is handed over in serialized byte form rather than as an object.
		showParameter.setCustomParam("solutionSerial", toByteSerialized(solution));
		showParameter.setCustomParam("type", type);
		showParameter.setFormId("bcm_analyticssolutiondata");
		showParameter.setCustomParam("open_from_report", true);
		showParameter.setCaption(ResManager.loadKDString("底稿式追溯-即席分析", "LinkDataTraceAnalyticsService_1", "fi-bcm-formplugin"));
		// The tab settings are applied to the parameter before showForm, so they take effect when
		// the page opens.
		XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), getView(), showParameter);
		this.getView().showForm(showParameter);
	}

	/**
	 * 所选单元格中各维度（页面维及隐藏维除外）的成员集合
	 */
	private Map<String, List<String>> getAllSelectCell(){
		Map<String, List<String>> selectDimMemberInfoMap = new HashMap<>(16);
		SpreadSelector selector = this.getSpreadSelector();
		Sheet sheet = this.getEffectiveSheet();
		int rStart = selector.getStartRow();
		int rEnd = selector.getEndRow();
		int cStart = selector.getStartCol();
		int cEnd = selector.getEndCol();
		Map<String, Pair<Long, String>> pageDimMap = this.getPageAndHideDimMapNow();
		// The end row and end column are inclusive, hence the +1. For example, rows 2 to 4 visit
		// rows 2, 3 and 4.
		IntStream.range(rStart, rEnd + 1).forEach(r->
				IntStream.range(cStart, cEnd + 1).forEach(c -> {
					Map<String, Pair<Long, String>> cellInfo = this.getCelInfo(sheet, pageDimMap, r, c);
					if (!cellInfo.isEmpty()) {
						for (Map.Entry<String, Pair<Long, String>> entry : cellInfo.entrySet()) {
							//排除页面维及隐藏维
							if (!pageDimMap.containsKey(entry.getKey())) {
								List<String> memList = selectDimMemberInfoMap.computeIfAbsent(entry.getKey(), k -> new ArrayList<>(10));
								//组织维取成员ID，其他维取成员编码
								String val = entry.getKey().equals(SysDimensionEnum.Entity.getNumber()) ? String.valueOf(entry.getValue().p1) : entry.getValue().p2;
								// The same member selected in several cells is added only once.
								if (!memList.contains(val)) {
									memList.add(val);
								}
							}
						}
					}
				}));
		if(selectDimMemberInfoMap.isEmpty()){
			throw new KDBizException(ResManager.loadKDString("所选单元格无有效维度组合。",
					"LinkDataTracePlugin_16", "fi-bcm-formplugin"));
		}
		return selectDimMemberInfoMap;
	}

	/**
	 * @description 联查
	 */
	public void linkData() {
		SpreadSelector selector = this.getSpreadSelector();
		// Linking needs exactly one cell, so any selection spanning rows or columns is rejected.
		if (selector.getStartCol() != selector.getEndCol() || selector.getStartRow() != selector.getEndRow()) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("仅支持单个单元格联查。", "DataTracePlugin_17",
							"fi-bcm-formplugin"));
			return;
		}
		Sheet sheet = this.getEffectiveSheet();
		int r = selector.getStartRow();
		int c = selector.getStartCol();
		// 维度成员编码
		Map<String, String> dimMap = new LinkedHashMap<>(16);
		// dim id 集合
		Map<String, Long> dimIdMap = new HashMap<>(16);
		// 模型维度
		Set<String> allDim = MemberReader.getDimNumberMapNameById(this.getModelId()).keySet();
		Map<String, Pair<Long, String>> pageDimMap = this.getPageAndHideDimMapNow();
		Map<String, Pair<Long, String>> cellInfo = this.getCelInfo(sheet, pageDimMap, r, c);
		if (cellInfo.isEmpty()) {
			this.getView().showTipNotification(
					ResManager.loadKDString("当前单元格不支持联查。", "LinkDataTracePlugin_4", "fi-bcm-formplugin"));
			return;
		}
		Cell cell = this.getEffectiveSheet().getCell(r, c);
		// A cell showing "******" means the user lacks permission on it, so linking stops here.
		if (Objects.equals("******", cell.getValue())) {
			this.getView().showTipNotification(ResManager.loadKDString("当前单元格无权，不支持联查。", "LinkDataTracePlugin_19",
					"fi-bcm-formplugin"));
			return;
		}
		// 逐个维度取单元格成员，处理维需转换后再取成员
		for (String dim : allDim) {
			Pair<Long, String> pair = cellInfo.get(dim);
			String memNum = pair.p2;
			dimMap.put(dim, memNum);
			dimIdMap.put(dim, pair.p1);
			if (SysDimensionEnum.Process.getNumber().equals(dim)) {
				memNum = this.switchProcess(memNum);
				dimMap.put(dim, memNum);
				dimIdMap.put(dim, MemberReader.findProcessMemberByNum(this.getModelNumber(), memNum).getId());
			}
		}
		//关联公司处理时组织取父子编码
		if(OrgRelaProcessMembPool.isRelaProcess(dimMap.get(SysDimensionEnum.Process.getNumber()))){
			Pair<Long, String> pair = cellInfo.get(SysDimensionEnum.Entity.getNumber());
			IDNumberTreeNode node = MemberReader.findEntityMemberById(getModelId(), (Long) pair.p1);
			dimMap.put(SysDimensionEnum.Entity.getNumber()
					, node.getParent_SonNumber());
		}
		// This is a live key view of dimMap, taken after the Entity replacement, so the mark check
		// sees the final codes.
		Set<String> dims = dimMap.keySet();
		// 存在外部数据时联查外部数据
		String dimStr = LinkExtDataUtil.getTotalDimStr(dimMap, this.getModelId());
		// If external data exists, it takes precedence and the method returns before any data
		// trace lookup.
		if (LinkExtDataUtil.existExtData(dimStr, this.getModelId())) {
			FormShowParameter parameter = LinkExtDataUtil.getLinkExtDataParameter(getView(), this.getModelId(), dimMap,
					dimStr);
			this.getView().showForm(parameter);
			return;
		}
		String modelNum = MemberReader.findModelNumberById(this.getModelId());
	    Boolean isMMark = OlapUtil.getMMarkStatus(modelNum, dims, dimMap);
		// When the mark status is true, no trace lookup runs and the same "no trace info" tip is
		// shown as when no source is found.
		if (!isMMark) {
			// 查询数据追溯来源
			DataTrace2FromService service = new DataTrace2FromService(getModelId(),0L);
			DataTraceFrom dtf = service.queryDataTraceFrom(dimMap);
			if (dtf != null) {
				// A trace source of DI output is linked through the DI service. Any other source
				// opens the link query form, with the trace serialized as JSON.
				if (DataTraceSourceEnum.DI_OUTPUT.getCode().equals(dtf.getF())) {
					new LinkQueryService(getModelId(), getView()).linkDiByDataTrace(dtf, dimMap);
				} else {
					Map<String, Object> commonParamId = getCommonParamId(dimMap, dimIdMap);
					String traceInfo = LinkQueryUtil.createDimMember(dimMap, this.getModelId());
					FormShowParameter parameter = LinkFormulaUtil.getLinkQueryParameter(JacksonUtils.toJson(dtf),
							dimMap.get("Entity"), dimMap.get("Year"),
							dimMap.get("Period"), commonParamId, traceInfo);
					this.getView().showForm(parameter);
				}
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("当前数据不存在追溯信息。", "DataTracePlugin_14",
						"fi-bcm-formplugin"));
			}
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("当前数据不存在追溯信息。", "DataTracePlugin_14",
					"fi-bcm-formplugin"));
		}
	}
}
