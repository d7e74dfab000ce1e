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
import com.google.common.collect.Lists;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.log.audit.OlapAuditServiceHelper;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PositionTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.util.ClassUtil;
import kd.fi.bcm.common.util.InvokeUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.analytics.service.MultiDimQAStyleService;
import kd.fi.bcm.formplugin.linkdata.util.DataTraceSchemeUtils;
import com.alibaba.fastjson.JSONObject;
import kd.fi.bcm.business.linkdatatrace.DataTraceNode;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.spread.domain.view.Header;
import kd.fi.bcm.spread.model.HeadObject;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.StringJoiner;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.fi.bcm.business.bizstatus.BizStatusServer;
import kd.fi.bcm.business.bizstatus.access.BizStatusAccessFactory;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.bizstatus.model.StatusResult;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import java.io.Serializable;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.sql.ISqlLazyFilter;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.util.OlapCommandUtil;
import com.google.common.collect.ArrayListMultimap;
import java.util.Comparator;
import java.util.LinkedList;
import kd.bos.context.RequestContext;
import kd.bos.entity.tree.TreeNode;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.common.enums.linkdata.VisibleScopeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.tree.datatrace.DataTraceSchemeTreeBuilder;
import kd.fi.bcm.formplugin.tree.datatrace.DataTraceSchemeTreeNode;
import java.util.Collection;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import com.google.common.collect.Table;
import java.util.Optional;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.util.LongUtil;
import java.util.TreeMap;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.form.container.Container;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.common.enums.DataSourceEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.DataEntityUtils;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.FieldAp;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.common.enums.DimDataSourceEnum;


/**
 * Acts as the spread page plugin and also as the click listener of the scheme tree, so scheme
 * selection and spreadsheet events share one page cache and one ThreadCache.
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
	/**
	 * Children of a process are skipped when the entity's merge data source index equals CSTE and
	 * the child is one of these. Non-CSTE entities instead skip the CSTE process itself. Both
	 * transferToNodeList and openByProcess apply this rule.
	 */
	private final static Set<String> CSTE_NO_PROCESS = Sets.newHashSet("EJET", "SRPT", "ADJT");
	// 替换处理维为另外一个成员
	private final static Map<String, String> TRANSFER_PROCESS_1 = MapInitHelper.ofMap("SADJ", "ADJ","SCADJ","CADJ","SCCADJ","CCADJ", "SEJE", "EJE", "SRPT", "Rpt");
	private final static String PREFIX = " ";
	/**
	 * Processes whose data cells get an adjustment-entry hyperlink in addHyperCell. A process
	 * outside this set still qualifies when its parent process is EJE.
	 */
	private final static Set<String> HYPER_PROCESS = Sets.newHashSet("RAdj","ERAdj","DEJE","DADJ","ADJ","CADJ","CCADJ","EJE");

	/**
	 * openAdjustForm returns without opening anything when the clicked cell's process is in this
	 * set.
	 */
	private final static Set<String> doNotShowHyperlink = new HashSet<>(Arrays.asList("ADJT", "SADJ", "EJET", "SEJE","CCTotal","CC",
			"PRPT", "ARPT", "Rpt", "ERpt", "CT", "CSTE", "SRPT", "SCADJ", "SCCADJ","SEIC","SEOE","SEOther","SEIT","SECF"));

	/**
	 * Dimension numbers whose leaf members do not switch the adjustment query scope to VALUE_90 in
	 * openAdjustForm; they keep scope "10" unless a later rule applies.
	 */
	private final static Set<String> doNotIncludeSub = new HashSet<>(
			Arrays.asList("Account","ChangeType","Currency","Process","AuditTrail"));


	/**
	 * 查询时处理维替换成如下成员
	 */
	private final static Map<String, String> TRANSFER_PROCESS = MapInitHelper.ofMap("SADJ", "ADJ","SCADJ","CADJ","SCCADJ","CCADJ"
	);

	/**
	 * Lower-case dimension numbers. linkAdjust and openAdjustForm compare the lower-cased
	 * dimension key against this list, and dimensions outside it get the VALUE_90 scope.
	 */
	private final static List<String> FIX_HEAD = Arrays.asList("process", "audittrail", "entity", "account",
			"changetype", "currency");

	/**
	 * The same key text is also written inline as "olapDataCache" where the OLAP result map is
	 * cached in ThreadCache; both spellings must stay identical.
	 */
	private final static String ALL_OLAP_DATA_CACHE = "olapDataCache";

	private final static String SPLIT = "|";

	private final static String PATH_SPLIT = ",";

	private final static String DIMDELIMITER = ";";

	private final static String EXPAND_PLUS = "\u25B6 ";

	/**
	 * Prefix that replaces the collapsed marker once a header has been expanded; a header showing
	 * it is collapsed on the next double click.
	 */
	private final static String EXPAND_SUB = "\u25BD ";

	/**
	 * ThreadCache flag set when an expansion found no child rows with data, so unfold can show one
	 * "no data below" tip after a multi-level expand.
	 */
	private static final String EXIST_NO_DATA_MERGE_NODE = "existNoDataMergeNode";

	/**
	 * Page-cache key holding the id of the focused scheme tree node. An empty value means no
	 * scheme is selected, and then the built-in drill rules in getNextLevel apply.
	 */
	private static final String LEFT_TREE_FOCUS_NODE_ID = "treeFocusNodeId";

	/**
	 * Page-cache key for the serialized list of scheme node ids in tree order, written when the
	 * tree is built and read when a scheme is moved up or down.
	 */
	private static final String SCHEME_SORT_CACHE = "schemeSortCache";

	/**
	 * Page-cache key for the serialized set of entry-sourced audit trail numbers used by
	 * checkAdjustAuditTrail.
	 */
	private static final String ADJUST_AUDIT_CACHE = "adjustAuditCache";

	@Override
	public void initialize() {
		super.initialize();
		// Re-adds the dynamically created page-dimension F7 properties to the data entity type on
		// every request. On the first request f7MapFields is still empty, so this returns
		// immediately and buildPageMeta registers them later.
		this.bindCtrlMapping();
		TreeView tree = this.getControl(TREELEFT);
		// Routes scheme-tree clicks to treeNodeClick, which stores the new focus and rebuilds the
		// sheet.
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
		Sheet sheet = this.getEffectiveSheet();
		switch (key) {
		case BTN_REFRESH:
			// Current include-children checkbox value, compared with the value last stored in the
			// page cache by buildRowAndColHeader or doFilter. A missing cache entry counts as
			// false.
			boolean value = (Boolean) this.getModel().getValue("iscontainson");
			String last = this.getPageCache().get("iscontainson") == null ? String.valueOf(false) : this.getPageCache().get("iscontainson");
			//由包含下级切换为不包含下级时刷新页面
			if(!value && Boolean.parseBoolean(last)){
				refreshPage();
				break;
			}
			// Otherwise only data cells are cleared and refilled over the current header layout.
			// The start row is the last column-header row, and updateCellValues skips rows with no
			// header object.
			MDQADataQueryHelper.cleanValueForDataRange(this.getClientViewProxy(), this.getSpreadKey(), sheet);
			refreshSpreadData(this.getRowAdnColDims(false).size() - 1, sheet.getMaxRowCount());
			initLeftTree();
			break;
		case "btn_name":
		case "btn_number":
		case "btn_numname":
			// The label type is stored so later expansions render new headers with the same label
			// type, through getShowType.
			this.getPageCache().put(SHOWTYPE, key);
			SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), this.getSpreadKey());
			invoker.setBatch(true);
			// Setting this ThreadCache key makes isRefreshHead() false. Only the label text is
			// rewritten, and the ▶ markers and leaf flags are not recomputed.
			ThreadCache.put(IS_REFRESH_HEAD, true);
			// Row headers first: data rows run from the row after the column-header block up to
			// the last row. Columns follow: from the column after the row-dimension block up to
			// the last column.
			this.setRowOrColHeaderValue(invoker, sheet, sheet.getColHeader().getDimNums().size() - 1,
					sheet.getMaxRowHeaderSize() - 1, key, true);
			this.setRowOrColHeaderValue(invoker, sheet, sheet.getRowHeader().getDimNums().size() - 1,
					sheet.getMaxColHeaderSize() - 1, key, false);
			invoker.startToInvoke();
			this.cacheSpreadModel();
			break;
		case BTN_TRSPOSTION:
			this.setRowAndDim();
			this.refreshPage();
			break;
		case "btn_unfolddescendant":
			// -9999 means expand every level below the selected member; the fixed buttons pass 1,
			// 2 or 3 levels.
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
			// Month and day are zero-padded to two digits, so month 7 becomes "07" while day 15
			// stays "15".
			String monthStr = month >= 10 ? String.valueOf(month) : "0" + month;
			int day = DateTimeUtils.getDay(date);
			String dayStr = day >= 10 ? String.valueOf(day) : "0" + day;

			// The exported file name is the localized title followed by year, month and day, for
			// example a title plus 2024, "07" and "15".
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
		// Fails before any work if the user lacks the ad hoc analysis menu permission for this
		// model and app.
		QueryAnalysisPermHelper.checkMenuPerm(getModelId(), getBizAppId());
		//所选单元格各维度对应的成员，需要传递到即席分析
		Map<String, List<String>> selectDimMemberInfoMap = this.getAllSelectCell();

		Map<String, String> commonMemberMap = new HashMap<>(16);
		// 页面维及隐藏维成员作为公共部分
		this.getPageAndHideDimMapNow().forEach((key, val) -> commonMemberMap.put(key, val.p2));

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
		// The built solution object is passed serialized through a custom parameter rather than
		// being saved first.
		showParameter.setCustomParam("solutionSerial", toByteSerialized(solution));
		showParameter.setCustomParam("type", type);
		showParameter.setFormId("bcm_analyticssolutiondata");
		showParameter.setCustomParam("open_from_report", true);
		showParameter.setCaption(ResManager.loadKDString("底稿式追溯-即席分析", "LinkDataTraceAnalyticsService_1", "fi-bcm-formplugin"));
		// Opens the analysis page as a new tab of the main page for the same app.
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
		// Walks every cell in the selected rectangle, with both end indexes inclusive; a
		// single-cell selection gives one iteration.
		IntStream.range(rStart, rEnd + 1).forEach(r->
				IntStream.range(cStart, cEnd + 1).forEach(c -> {
					Map<String, Pair<Long, String>> cellInfo = this.getCelInfo(sheet, pageDimMap, r, c);
					// Header cells and other cells without a row and a column header object yield
					// an empty map and add nothing.
					if (!cellInfo.isEmpty()) {
						for (Map.Entry<String, Pair<Long, String>> entry : cellInfo.entrySet()) {
							//排除页面维及隐藏维
							if (!pageDimMap.containsKey(entry.getKey())) {
								List<String> memList = selectDimMemberInfoMap.computeIfAbsent(entry.getKey(), k -> new ArrayList<>(10));
								//组织维取成员ID，其他维取成员编码
								String val = entry.getKey().equals(SysDimensionEnum.Entity.getNumber()) ? String.valueOf(entry.getValue().p1) : entry.getValue().p2;
								// Keeps the first-seen order and drops duplicates, so selecting
								// two cells in the same row adds that row's members once.
								if (!memList.contains(val)) {
									memList.add(val);
								}
							}
						}
					}
				}));
		// Thrown when no selected cell produced any non-page dimension member, for example when
		// only header cells were selected.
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
		// Only a single cell can be traced: both row and column ranges must have length one.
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
		// "******" is the mask written by dealNoPermData for cells the user may not see, so those
		// cells are not traced.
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
			// The process member is mapped through switchProcess (EIRpt to IRpt, ERAdj to RAdj)
			// and its id is looked up again, so the trace query uses the stored process.
			if (SysDimensionEnum.Process.getNumber().equals(dim)) {
				memNum = this.switchProcess(memNum);
				dimMap.put(dim, memNum);
				dimIdMap.put(dim, MemberReader.findProcessMemberByNum(this.getModelNumber(), memNum).getId());
			}
		}
		//关联公司处理时组织取父子编码
		if(OrgRelaProcessMembPool.isRelaProcess(dimMap.get(SysDimensionEnum.Process.getNumber()))){
			Pair<Long, String> pair = cellInfo.get(SysDimensionEnum.Entity.getNumber());
			IDNumberTreeNode node = MemberReader.findEntityMemberById(getModelId(), pair.p1);
			dimMap.put(SysDimensionEnum.Entity.getNumber()
					, node.getParent_SonNumber());
		}
		Set<String> dims = dimMap.keySet();
		// 存在外部数据时联查外部数据
		String dimStr = LinkExtDataUtil.getTotalDimStr(dimMap, this.getModelId());
		if (LinkExtDataUtil.existExtData(dimStr, this.getModelId())) {
			FormShowParameter parameter = LinkExtDataUtil.getLinkExtDataParameter(getView(), this.getModelId(), dimMap,
					dimStr);
			this.getView().showForm(parameter);
			return;
		}
		String modelNum = MemberReader.findModelNumberById(this.getModelId());
	    // When the model's MMark status for this member combination is true, the code skips the
	    // trace lookup and shows the same "no trace information" tip.
	    Boolean isMMark = OlapUtil.getMMarkStatus(modelNum, dims, dimMap);
		if (!isMMark) {
			// 查询数据追溯来源
			DataTrace2FromService service = new DataTrace2FromService(getModelId(),0L);
			DataTraceFrom dtf = service.queryDataTraceFrom(dimMap);
			if (dtf != null) {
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


    /**
     * 联查调整抵销分录
     */
    public void linkAdjust() {
        // The adjustment-entry list needs its own function permission; without it only a tip is
        // shown.
        if (!BcmFunPermissionHelper.isHasModelFuncPermToPage(getModelId(),"bcm_rptadjustquery_list")) {
            getView().showTipNotification(ResManager.loadKDString("无调整抵销分录查询列表的功能权限，无法使用该功能。", "DataTracePlugin_23", "fi-bcm-formplugin"));
            return;
        }

        Sheet sheet = getEffectiveSheet();
        SpreadSelector selector = getSpreadSelector();
        int r = selector.getStartRow();
        int c = selector.getStartCol();
        // Uses the top-left cell of the selection; unlike linkData there is no single-cell check
        // here.
        Map<String, Pair<Long, String>> cellInfo = getCelInfo(sheet, getPageAndHideDimMapNow(),r,c);
        Map<String, String> dimMap = new HashMap<>(16);
        Map<String, Long> dimIdMap = new HashMap<>(16);
        for (Map.Entry<String, Pair<Long, String>> entry : cellInfo.entrySet()) {
            dimMap.put(entry.getKey(), entry.getValue().p2);
            dimIdMap.put(entry.getKey(), entry.getValue().p1);
        }

        // 获取调整抵销过程
        QFBuilder builder = new QFBuilder("model", "=", getModelId());
        QFilter qFilter = new QFilter("number", "in", new String[]{"DADJ", "DEJE"});
        QFilter qFilter2 = new QFilter("model", "=", getModelId());
        qFilter2.and("isleaf", "=", "1");
        qFilter2.and("longnumber", "like", "Process!CCTotal!%");
        qFilter.or(qFilter2);
        builder.and(qFilter);
        DynamicObjectCollection obs = QueryServiceHelper.query("bcm_processmembertree", "number", builder.toArray());
        String processNum = dimMap.get(SysDimensionEnum.Process.getNumber());
        IDNumberTreeNode processNode = MemberReader.findProcessMemberByNum(getModelNumber(),processNum);
        Set<String> cans = obs.stream().map(ob -> ob.getString("number")).collect(Collectors.toSet());
        Set<String> includeP = new HashSet<>(16);
        // A leaf process is kept only if it is a candidate itself; a parent process contributes
        // those of its descendants that are candidates. Example: a cell on CCTotal yields all its
        // leaf children.
        if(processNode.isLeaf() && cans.contains(processNum)){
            includeP.add(processNode.getNumber());
        }
        if(!processNode.isLeaf()){
            for(IDNumberTreeNode allChild : processNode.getAllChildren()) {
                if(cans.contains(allChild.getNumber())){
                    includeP.add(allChild.getNumber());
                }
            }
        }

        // Without any candidate process there can be no adjustment entries, so the form is not
        // opened.
        if (includeP.isEmpty()) {
            getView().showTipNotification(String.format(ResManager.loadKDString("过程“%s”上不存在分录数据。", "DataTracePlugin_31", "fi-bcm-formplugin"), processNum));
            return;
        }

        // 获取可过滤的审计线索
        QFBuilder qf = new QFBuilder("model", "=", getModelId());
        qf.and("isleaf", "=", "1");
        // 调整抵销审计线索
        qf.and("datasource", "=", "3");

        Set<String> includeA = new HashSet<>(16);
        DynamicObjectCollection cols = QueryServiceHelper.query(SysDimensionEnum.AuditTrail.getMemberTreemodel(), "number", qf.toArray());
        Set<String> audits = cols.stream().map(ob -> ob.getString("number")).collect(Collectors.toSet());
        //校验审计线索维度叶子节点
        String auditNum = dimMap.get(SysDimensionEnum.AuditTrail.getNumber());
        IDNumberTreeNode auditNode = MemberReader.findMemberByNumber(getCurModelNumber(),DimTypesEnum.AUDITTRIAL.getNumber(),auditNum);
        // Same leaf/descendant rule as for the process: a leaf audit trail must be a candidate,
        // and a parent contributes its candidate descendants.
        if(auditNode.isLeaf() && audits.contains(auditNum)){
            includeA.add(auditNode.getNumber());
        }
        if(!auditNode.isLeaf()){
            for(IDNumberTreeNode allChild : auditNode.getAllChildren()) {
                if(audits.contains(allChild.getNumber())){
                    includeA.add(allChild.getNumber());
                }
            }
        }

        if (includeA.isEmpty()) {
            getView().showTipNotification(String.format(ResManager.loadKDString("审计线索“%s”上不存在分录数据。", "DataTracePlugin_32", "fi-bcm-formplugin"), auditNum));
            return;
        }

        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setCustomParam("datatrace", 1);
        showParameter.setCustomParam("model", getModelId());

        showParameter.setCustomParam("KEY_MODEL_ID", String.valueOf(getModelId()));

        // Year, period and scenario are passed as member id, member name and a fixed scope "10",
        // and the loop below skips them.
        Long year = dimIdMap.get(SysDimensionEnum.Year.getNumber());
        showParameter.setCustomParam("year", year);
        showParameter.setCustomParam("yearName", MemberReader.findFyMemberById(getModelId(),year).getName());
        showParameter.setCustomParam("yearScope", "10");

        Long period = dimIdMap.get(SysDimensionEnum.Period.getNumber());
        showParameter.setCustomParam("period", period);
        showParameter.setCustomParam("periodName", MemberReader.findPeriodMemberById(getModelId(),period).getName());
        showParameter.setCustomParam("periodScope", "10");

        Long scenario = dimIdMap.get(SysDimensionEnum.Scenario.getNumber());
        showParameter.setCustomParam("scenario", scenario);
        showParameter.setCustomParam("scenarioName", MemberReader.findScenaMemberById(getModelId(),scenario).getName());
        showParameter.setCustomParam("scenarioScope", "10");

        // The entity decides the consolidation scheme of the opened list through its cslscheme.id
        // property.
        IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(getModelId(),dimIdMap.get(SysDimensionEnum.Entity.getNumber()));
        showParameter.setCustomParam("schemeId", entityNode.getProperty("cslscheme.id"));

        for (Map.Entry<String, String> entry : dimMap.entrySet()) {
            if (SysDimensionEnum.Year.getNumber().equals(entry.getKey()) || SysDimensionEnum.Period.getNumber().equals(entry.getKey())
                    || SysDimensionEnum.Scenario.getNumber().equals(entry.getKey()) ) {
                continue;
            }

            // Custom parameter keys are the lower-cased dimension number plus "Name" and "Scope"
            // suffixes.
            String dimNum = entry.getKey().toLowerCase();
            String scope = "10";
            String entityNum = MemberReader.getEntityNumberByDim(getModelNumber(),entry.getKey());
            IDNumberTreeNode node = MemberReader.findMemberById(getModelId(),entityNum,dimIdMap.get(entry.getKey()));
            // Every remaining dimension passes its member id under its lower-cased number.
            showParameter.setCustomParam(entry.getKey().toLowerCase(), dimIdMap.get(entry.getKey()));
            // Process and audit trail pass the candidate sets collected above instead of a name
            // and scope of their own.
            if (SysDimensionEnum.Process.getNumber().equals(entry.getKey())) {
                showParameter.setCustomParam("specialProcess", includeP);
                showParameter.setCustomParam("processScope", "10");
                continue;
            }
            if (SysDimensionEnum.AuditTrail.getNumber().equals(entry.getKey())) {
                showParameter.setCustomParam("specialAudit", includeA);
                showParameter.setCustomParam("audittrailScope", "10");
                continue;
            }
            // The entity is also passed by number. For a related-company process its parent id
            // goes in as mergeId.
            if (SysDimensionEnum.Entity.getNumber().equals(entry.getKey())) {
                if (OrgRelaProcessMembPool.isRelaProcess(dimMap.get(SysDimensionEnum.Process.getNumber()))) {
                    showParameter.setCustomParam("mergeId", entityNode.getParent().getId());
                }
                dimNum += "Number";
                showParameter.setCustomParam(dimNum, entry.getValue());
            } else if (!FIX_HEAD.contains(dimNum)) {
                scope = Integer.toString(RangeEnum.VALUE_90.getValue());
            }
            showParameter.setCustomParam(entry.getKey().toLowerCase() + "Name", node.getName());
            showParameter.setCustomParam(entry.getKey().toLowerCase() + "Scope", scope);
        }

        showParameter.setCustomParam("status","3");
        showParameter.setBillFormId("bcm_rptadjustdata");
        showParameter.setFormId("bcm_rptadjustquery_edit");
        showParameter.setCaption(ResManager.loadKDString("调整抵销分录查询列表", "DataTracePlugin_12", "fi-bcm-formplugin"));
        // A random page id makes each link open a separate list page instead of reusing one.
        String pageId = UUID.randomUUID().toString();
        showParameter.setPageId(pageId);
        XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), getView(), showParameter);
        getView().showForm(showParameter);

    }

    /**
     * Packs the model id, the ids of entity, scenario, year, period and currency, and the full
     * member-number map for the formula link form. A dimension missing from dimIdMap is stored as
     * null.
     */
    private Map<String,Object> getCommonParamId(Map<String,String> memberMap,Map<String,Long> dimIdMap){
        Map<String,Object> result = new HashMap<>();
        result.put("model",getModelId());
        result.put(DimTypesEnum.ENTITY.getNumber(),dimIdMap.get(DimTypesEnum.ENTITY.getNumber()));
        result.put(DimTypesEnum.SCENARIO.getNumber(),dimIdMap.get(DimTypesEnum.SCENARIO.getNumber()));
        result.put(DimTypesEnum.YEAR.getNumber(), dimIdMap.get(DimTypesEnum.YEAR.getNumber()));
        result.put(DimTypesEnum.PERIOD.getNumber(), dimIdMap.get(DimTypesEnum.PERIOD.getNumber()));
        result.put(DimTypesEnum.CURRENCY.getNumber() , dimIdMap.get(DimTypesEnum.CURRENCY.getNumber()));
        result.put("memberMap",memberMap);
        return result;
    }

    /**
     * 展开层级
     */
    private void unfoldLevelToX() {
        // Opens a modal dialog asking for the number of levels. Its answer comes back in
        // closedCallBack under action "unfoldtox".
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_unfoldtox");
        param.setCustomParam("operationKey", "btn_unfoldtox");
        param.setCaption(ResManager.loadKDString("操作确认", "AnalyticsSolutionDataPlugin_14", "fi-bcm-formplugin"));
        param.setCloseCallBack(new CloseCallBack(this, "unfoldtox"));
        param.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(param);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The dialog returns the level count as an int, and it is handed straight to unfold; a
        // closed dialog with no data does nothing.
        if ("unfoldtox".equals(actionId) && closedCallBackEvent.getReturnData() != null) {
            int x = (int) closedCallBackEvent.getReturnData();
            unfold(x);
        } else if ("openScheme".equals(actionId) &&closedCallBackEvent.getReturnData() != null) {
            initLeftTree();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Ensures schemes exist for the model before the tree is queried; the second argument is
        // passed as false.
        DataTraceSchemeUtils.prepareScheme(getModelId(),false);
        setModelAndCsl();

        // The page-dimension F7 fields must exist and hold values before the spread is built,
        // because every query reads page filters from them.
        buildPageMeta();
        // The tree runs before buildSpreadHead because it stores the focused scheme id that
        // isUnfold and the drill rules read while headers are built.
        initLeftTree();
        buildSpreadHead();

        SpreadEasyInvoker spreadEasyInvoker = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
        // The context menu keys linkData, linkDetail and linkAdjust match the names of the public
        // methods of this class.
        spreadEasyInvoker.addContextMenuItem("linkData",
                ResManager.loadKDString("联查", "AbstractMultiReportPlugin_24", "fi-bcm-formplugin"), new String[]{"viewport"});
        spreadEasyInvoker.addContextMenuItem("linkDetail",
                ResManager.loadKDString("联查明细来源", "LinkDataTracePlugin_0", "fi-bcm-formplugin"), new String[]{"viewport"});
        spreadEasyInvoker.addContextMenuItem("linkAdjust",
                ResManager.loadKDString("联查调整抵销分录", "LinkDataTracePlugin_21", "fi-bcm-formplugin"), new String[]{"viewport"});

        // The data-change submenu with the OLAP operation log appears only when global parameter
        // P004 is on.
        if (ConfigServiceHelper.getGlobalBoolParam("P004")) {
            List<Map<String, Object>> changeSubMenuItems = new ArrayList<>(16);
            SpreadEasyInvoker.addContextSubMenuItem("queryOlapOp",
                    ResManager.loadKDString("多维数据操作记录","CslReportProcessPlugin_29",
                            "fi-bcm-formplugin", new Object[0]),new String[]{"viewport"},changeSubMenuItems);
            spreadEasyInvoker.addContextMenuItemAndSubMenu("dataChangeQuery",
                    ResManager.loadKDString("数据变动查询", "AbstractMultiReportPlugin_284",
                            "fi-bcm-formplugin"), new String[]{"viewport"},changeSubMenuItems);

        }
        // Hides the spread's built-in sort menu item, which would reorder rows without their
        // header objects.
        hideContextMenu(getClientViewProxy(), getSpreadKey());
    }

    public void queryOlapOp(){
        // Checks the function permission for the OLAP operation log before reading the selection.
        checkPerm("queryOlapOp");
        SpreadSelector selector = getSpreadSelector();
        Sheet sheet = getEffectiveSheet();
        int r = selector.getStartRow();
        int c = selector.getStartCol();
        Cell cell = sheet.getCell(r, c);
        Map<String, Pair<Long, String>> pageDimMap = getPageAndHideDimMapNow();

        Map<String, Pair<Long, String>> cellInfo = getCelInfo(sheet, pageDimMap,r,c);

        // A cell carrying a "p" user object is treated as having no permission, so no log page
        // opens.
        if (cell.getUserObject("p") != null) {
            getView().showTipNotification(ResManager.loadKDString("无可查看的数据：用户无权限。","AbstractMultiReportPlugin_856", "fi-bcm-formplugin"));
            return;
        }

        OlapAuditServiceHelper.LogPageParam logPageParam = new OlapAuditServiceHelper.LogPageParam();

        // The model filter field is hidden on the log page because the model is fixed by the
        // caller.
        logPageParam.setVisibleFalse(Lists.newArrayList("model"));
        // 组装查询条件    <维度编码，成员编码>
        Map<String, String> dimNumber2MemberNumber = cellInfo.entrySet().stream().collect(
            Collectors.toMap(Map.Entry::getKey, dim -> dim.getValue().p2));

        boolean isUserNewAuditLog = ClassUtil.isUseNewAuditLog();
        if (isUserNewAuditLog) {
            try {
                // The setNewVersion flag is set through reflection. Any reflection failure becomes
                // a KDBizException with the original message.
                Method method = OlapAuditServiceHelper.LogPageParam.class.getMethod("setNewVersion", boolean.class);
                method.invoke(logPageParam,true);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                throw new KDBizException(e.getMessage());
            }

            // The new-style log takes, per dimension, a one-element list of {id, number}; ids are
            // looked up by member number in the model.
            Map<String,List<Map<String,Object>>> newMemberMap = new HashMap<>(16);
            for (Map.Entry<String, String> entry : dimNumber2MemberNumber.entrySet()) {
                String dimNumber = entry.getKey();
                String memberNumber = entry.getValue();
                Map<String,Object> memberInfoMap = new HashMap<>(16);
                Long memberId = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(getModelId()),dimNumber,memberNumber).getId();
                memberInfoMap.put("id",memberId);
                memberInfoMap.put("number",memberNumber);

                newMemberMap.put(dimNumber,Lists.newArrayList(memberInfoMap));
            }
            // Calls openOpLogPage reflectively with the list-shaped member map; the direct call in
            // the else branch passes the plain number map instead.
            InvokeUtils.invokeStaticMethod("kd.epm.epbs.business.log.audit.OlapAuditServiceHelper",
                "openOpLogPage", new Object[]{getView(), getModelId(), newMemberMap, logPageParam});
        } else {
            OlapAuditServiceHelper.openOpLogPage(getView(), getModelId(), dimNumber2MemberNumber, logPageParam);
        }
    }

    public static void hideContextMenu(IClientViewProxy viewProxy, String spreadKey) {
        List<Map<String, Object>> MenuItems =  new ArrayList<>(10);
        // Sends one item asking the client to hide the sort entry of the spread context menu.
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.sort,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        SpreadClientInvoker.invokeHideContextMenuItems(viewProxy, spreadKey,MenuItems );
    }

    private boolean isRefreshHead() {
        // True unless itemClick put the isRefreshHead key in ThreadCache during this call, in
        // which case header markers are left as they are.
        return !ThreadCache.exists("isRefreshHead");
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Toggling include-children always rebuilds the sheet, because markers and filtering
        // depend on it.
        if (name.equals("iscontainson")) {
            refreshPage();
        } else if(e.getChangeSet()[0].getNewValue() instanceof DynamicObject){
            // 刷新时需要判断是否为维度成员选择触发
            boolean containNoData = (boolean) getModel().getValue("iscontainson");
            // With include-children on, headers need no data check, so only the data area is
            // refreshed over the existing headers; otherwise the whole sheet is rebuilt.
            if (containNoData) {

                Sheet sheet = getEffectiveSheet();
                MDQADataQueryHelper.cleanValueForDataRange(getClientViewProxy(), getSpreadKey(),sheet);
                // 刷新是在已有数据的基础上叠加的
                refreshSpreadData(getRowAdnColDims(false).size() - 1, sheet.getMaxRowCount());
            } else {
                refreshPage();
            }
        }
    }

    private void refreshPage() {
        // 先清空
        SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), getSpreadKey(), MultiDimQAStyleService.getInitSpreadJson(0,0));
        getEffectiveSheet().clear();

        // 更新缓存
        cacheSpreadModel();

        // 渲染spread
        buildSpreadHead();
        // 初始化页面维度信息

        initLeftTree();
    }

    @Override
    public void doubleClickLockedCell(int row, int col) {
        Sheet sheet = getEffectiveSheet();
        // Double clicks in the corner block where row and column headers cross have no member to
        // expand.
        if (PositionTypeEnum.ONCROSS == MDQADataQueryHelper.getPositionTypeEnum(row, col, sheet)) {
            return;
        }

        // 加载中，请稍候...
        getView().showLoading(
                ResManager.getLocaleString("加载中，请稍候...", "AdjustTemplateBottomPlugin_4",
                        "fi-bcm-formplugin"));

        try {

            this.doubleClickRowColHeaderCell(row, col);
            this.cacheSpreadModel();

        } catch (Exception e) {
            log.error("expand error",e);
            getView().showErrorNotification(e.getMessage());
        } finally {
            getView().hideLoading();
        }
    }


    public void linkDetail() {
        SpreadSelector selector = getSpreadSelector();
        Sheet sheet = getEffectiveSheet();
        int r = selector.getStartRow();
        int c = selector.getStartCol();
        // Detail source tracing is limited to a single selected cell.
        if (selector.getEndRow() - r != 0 || selector.getEndCol() - c != 0) {
            getView().showTipNotification(ResManager.loadKDString("联查明细数据来源仅支持单一单元格。", "LinkDataTracePlugin_2", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        Cell cell = sheet.getCell(r, c);
        Map<String, Pair<Long, String>> pageDimMap = this.getPageAndHideDimMapNow();
        Map<String, Pair<Long, String>> cellInfo = this.getCelInfo(sheet, pageDimMap, r, c);
        // showTips returns true when the cell has no members or no dynamic-calculated member, and
        // it has already shown the reason.
        if (this.showTips(cellInfo)) {
            return;
        }
        Map<String, Object> params = new HashMap(16);
        params.put("model", this.getModelId());
        params.put("redata", cell.getValue());
        // The map values are Pair objects of member id and member number keyed by dimension
        // number; the detail form receives them as is.
        params.putAll(cellInfo);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bcm_sourcedetail");
        parameter.setCustomParams(params);
        XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), parameter);
        parameter.setCaption(ResManager.loadKDString("底稿式追溯：联查明细来源。", "LinkDataTracePlugin_20", "fi-bcm-formplugin", new Object[0]));
        this.getView().showForm(parameter);
    }

    /**
     * Row header object r and column header object c give the members; either missing (a header or
     * blank cell) returns an empty map.
     */
    private Map<String, Pair<Long, String>> getCelInfo(Sheet sheet, Map<String, Pair<Long, String>> pageDimMap, int r, int c) {
        Map<String, Pair<Long, String>> cellInfo = new LinkedHashMap<>();
        HeadObject rowHead = sheet.getRowHeader().get(r, false);
        HeadObject colHead = sheet.getColHeader().get(c, false);
        if (rowHead == null || colHead == null) {
            return cellInfo;
        }
        for (Map.Entry<String, Map<String, Object>> entry : rowHead.getAllMemberMap().entrySet()) {
            cellInfo.put(entry.getKey(), Pair.onePair((Long) entry.getValue().get("id"), (String) entry.getValue().get("number")));
        }
        for (Map.Entry<String, Map<String, Object>> entry : colHead.getAllMemberMap().entrySet()) {
            cellInfo.put(entry.getKey(), Pair.onePair((Long) entry.getValue().get("id"), (String) entry.getValue().get("number")));
        }
        // Page and hidden members are added last and overwrite a row or column member of the same
        // dimension. Insertion order is row dimensions, column dimensions, then page dimensions.
        cellInfo.putAll(pageDimMap);
        return cellInfo;
    }

    /**
     * Returns true to stop linkDetail. It walks the non-entity members and needs at least one
     * whose storage type is DYNAMIC. An empty map gets a "select a valid cell" tip instead.
     */
    private boolean showTips(Map<String, Pair<Long, String>> cellInfo) {
        boolean isBreak = false;
        String modelNum = MemberReader.findModelNumberById(this.getModelId());
        if (!cellInfo.isEmpty()) {
            boolean isDynamic = false;
            for (Map.Entry<String, Pair<Long, String>> entry : cellInfo.entrySet()) {
                if (DimEntityNumEnum.ENTITY.getNumber().equals(entry.getKey())) {
                    continue;
                }
                IDNumberTreeNode node = MemberReader.findMemberById(
                        this.getModelId(),
                        MemberReader.getEntityNumberByDim(modelNum, entry.getKey()),
                        entry.getValue().p1);
                if (node.getStorageType() == StorageTypeEnum.DYNAMIC) {
                    isDynamic = true;
                    break;
                }
            }
            if (!isDynamic) {
                isBreak = true;
                this.getView().showTipNotification(ResManager.loadKDString("联查明细数据来源仅支持动态计算的维度组合。", "LinkDataTracePlugin_3", "fi-bcm-formplugin", new Object[0]));
            }
        } else {
            isBreak = true;
            this.getView().showTipNotification(ResManager.loadKDString("请选择有效的多维数据单元格后再试。", "LinkDataTracePlugin_1", "fi-bcm-formplugin", new Object[0]));
        }
        return isBreak;
    }

    /**
     * Reads the members now selected in the page F7 fields, not the original custom parameters, so
     * later user changes are reflected. Dimensions without an F7 property or with an empty value
     * are omitted.
     */
    private Map<String, Pair<Long, String>> getPageAndHideDimMapNow() {
        Map<String, Pair<Long, String>> pageDimMap = new LinkedHashMap<>();
        Map<String, JSONObject> pageMemberMap = getPageAndHideDimMap();
        String modelNum = MemberReader.findModelNumberById(this.getModelId());
        for (Map.Entry<String, JSONObject> entry : pageMemberMap.entrySet()) {
            String entityNumber = MemberReader.getEntityNumberByDim(modelNum, entry.getKey());
            String f7Key = sugarF7Key(entityNumber, entry.getKey());
            if (this.getModel().getDataEntityType().getProperties().containsKey(f7Key)) {
                Object value = this.getModel().getValue(f7Key);
                if (value instanceof DynamicObject) {
                    pageDimMap.put(entry.getKey(), Pair.onePair(((DynamicObject) value).getLong("id"), ((DynamicObject) value).getString("number")));
                }
            }
        }
        return pageDimMap;
    }

    private boolean pageDimIsLeaf() {
        // Memoized in ThreadCache: true only when every current page and hidden member is a leaf,
        // which updateCellValues needs before adding adjustment hyperlinks.
        return (Boolean) ThreadCache.get("pageDimIsLeaf", () -> {
            Map<String, Pair<Long, String>> dimMap = getPageAndHideDimMapNow();
            String modelNumber = getModelNumber();
            for (Map.Entry<String, Pair<Long, String>> entry : dimMap.entrySet()) {
                IDNumberTreeNode node = MemberReader.findMemberById(modelNumber, MemberReader.getEntityNumberByDim(modelNumber, entry.getKey()), entry.getValue().p1);
                if (!node.isLeaf()) {
                    return false;
                }
            }
            return true;
        });
    }

    private void doubleClickRowColHeaderCell(int r, int c) {
        Sheet sheet = this.getEffectiveSheet();
        // Returns the member map of the clicked header cell and whether it lies in the row header.
        Pair<Map<String, Object>, Boolean> pair = MDQADataQueryHelper.getSingleDimMemPair(r, c, sheet);
        Map<String, Object> memberMap = pair.p1;
        Object showValue = memberMap.get("msv");
        if (memberMap.isEmpty() || showValue == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择有效的单元格。", "MultiDimQueryAnalysisPlugin_38", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // A cell can toggle when its member is not a leaf or its label already shows a ▶ or ▽
        // marker; leaf members without markers are ignored silently.
        if (!memberMap.getOrDefault("isleaf", "true").toString().equals(String.valueOf(true)) || showValue.toString().contains("▶ ") || showValue.toString().contains("▽ ")) {
            if (pair.p2.booleanValue()) {
                // A ▶ label expands exactly one level (-8888); a ▽ label collapses the inserted
                // rows and subtracts their count from the parents' open counts.
                if (showValue.toString().startsWith("▶ ")) {
                    this.expandRowOrColDimMems(sheet, r, c, true, -8888, memberMap, true);
                } else {
                    int openCount = MultiDimQAStyleService.packUpRowOrCol(
                            new SpreadEasyInvoker(this.getClientViewProxy(), this.getSpreadKey()),
                            memberMap, r, c, sheet, true, "▶ ", "▽ ");
                    MDQADataQueryHelper.updateParenOpenRowCount(sheet.getRowHeader(), memberMap, openCount, false, r);
                }
            } else {
                if (showValue.toString().startsWith("▶ ")) {
                    this.expandRowOrColDimMems(sheet, r, c, true, -8888, memberMap, false);
                } else {
                    int openCount = MultiDimQAStyleService.packUpRowOrCol(
                            new SpreadEasyInvoker(this.getClientViewProxy(), this.getSpreadKey()),
                            memberMap, r, c, sheet, false, "▶ ", "▽ ");
                    MDQADataQueryHelper.updateParenOpenRowCount(sheet.getColHeader(), memberMap, openCount, false, c);
                }
            }
            // After the layout change, borders and header style are reapplied and every cell is
            // locked. Data cells are then refilled from the first data row.
            SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), this.getSpreadKey());
            invoker.setBatch(true);
            MultiDimQAStyleService.setSpreadBorder(invoker, sheet);
            MultiDimQAStyleService.setTableHeadStyle(invoker, sheet, false);
            SearchHelper.lockOrUnlockCell(this.getClientViewProxy(), this.getSpreadKey(), true, 0, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount());
            MultiDimQAStyleService.setDataCellLockStatus(invoker, sheet, this.getModelId());
            invoker.startToInvoke();
            this.refreshSpreadData(sheet.getColHeader().getDimNums().size(), sheet.getMaxRowCount());
        }
    }

    private int expandRowOrColDimMems(Sheet sheet, int r, int c, boolean updateParent, int x, Map<String, Object> memberMap, boolean isRow) {
        int current;
        Header header = sheet.getHeader(isRow);
        int dimSize = header.getDimNums().size();
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), this.getSpreadKey());
        String value = MDQADataQueryHelper.getValue(memberMap, "msv", "");
        String dim = Objects.requireNonNull(MDQADataQueryHelper.getHeadObjectTuple(r, c, sheet)).p2;
        // Also fills the ThreadCache OLAP result on the first call of a request, so
        // filterNoDataDimMember has data to test against.
        List<List<DataTraceNode>> dimAndMember = getRowColIDNumberTreeNodes(sheet, r, c, x);
        // No candidates means nothing to show. Intercompany is exempt because its candidates are
        // built from query result keys inside doFilter.
        if (dimAndMember.isEmpty() && !DimEntityNumEnum.INTERCOMPANY.getNumber().equals(dim)) {
            memberMap.put("openCount", 0);
            // Only the single-level expansion (-8888) tips immediately. Multi-level expansions
            // only raise existNoDataMergeNode, and unfold reports it once at the end.
            if (x == -8888) {
                this.getView().showTipNotification(ResManager.loadKDString("下级无数据无法继续展开。", "LinkDataTracePlugin_6", "fi-bcm-formplugin", new Object[0]));
            }
            ThreadCache.put("existNoDataMergeNode", true);
            return 0;
        }
        // Removes candidates that have no data when include-children is off. A null result also
        // counts as "nothing to insert".
        dimAndMember = this.filterNoDataDimMember(dimAndMember, memberMap, isRow, r, c);
        current = dimAndMember != null && !dimAndMember.isEmpty() ? dimAndMember.size() : 0;
        if (current == 0) {
            if (x == -8888) {
                this.getView().showTipNotification(ResManager.loadKDString("下级无数据无法继续展开。", "LinkDataTracePlugin_6", "fi-bcm-formplugin", new Object[0]));
            }
            ThreadCache.put("existNoDataMergeNode", true);
            return 0;
        }
        // Inserts blank header slots below row r or right of column c. The returned count is the
        // number of new header objects.
        int insertCount = this.insertSpaceRowOrCol(this.getClientViewProxy(), this.getSpreadKey(), dimAndMember, r, c, sheet, isRow);
        // The parent label switches from ▶ to ▽ both in the sheet model and on the client, and
        // openCount records how many slots belong to it for a later collapse.
        String newCellValue = value.replace("▶ ", "▽ ");
        memberMap.put("msv", newCellValue);
        memberMap.put("openCount", insertCount);
        sheet.getCell(r, c).setValue(newCellValue);
        invoker.updataValue(r, c, newCellValue);
        invoker.setBatch(true);
        this.addNewRowOrColHeaderObj(r, c, sheet, dimAndMember, invoker, isRow);
        // Only top-level calls adjust ancestors here. Recursive calls from
        // expandRowOrColDimMemsToXLevel pass false and update counts themselves.
        if (updateParent) {
            int ctIndex = isRow ? r : c;
            if (x == -9999 || x == -8888) {
                int count = MDQADataQueryHelper.getValue(memberMap, "openCount", 0);
                MDQADataQueryHelper.updateParenOpenRowCount(header, memberMap, count, true, ctIndex);
            }
        }
        // New row-header cells get a grey background and their data cells lose old styles; new
        // columns also get width 150 first.
        if (isRow) {
            MultiDimQAStyleService.setCellBackColor(invoker, r + 1, 0, insertCount, dimSize, "#D9D9D9", false);
            invoker.clearCellsStyle(r + 1, dimSize, insertCount, sheet.getMaxColHeaderSize() - dimSize);
        } else {
            List<Integer> colIndexs = new ArrayList<>(16);
            for (int i = 0; i < insertCount; i++) {
                colIndexs.add(i + c + 1);
            }
            invoker.setColumnsWidth(colIndexs, 150);
            MultiDimQAStyleService.setCellBackColor(invoker, 0, c + 1, dimSize, insertCount, "#D9D9D9", false);
            invoker.clearCellsStyle(dimSize, c + 1, sheet.getMaxRowHeaderSize() - dimSize, insertCount);
        }
        invoker.startToInvoke();
        return insertCount;
    }

    private List<List<DataTraceNode>> filterNoDataDimMember(List<List<DataTraceNode>> dimAndMember, Map<String, Object> memberMap, boolean isRow, int r, int c) {
        // Returns null when no OLAP result is cached for this request; the caller then treats the
        // expansion as empty.
        Map<String, Object> result = (Map<String, Object>) ThreadCache.get("olapDataCache");
        if (result == null) {
            return null;
        }
        return this.doFilter(dimAndMember, memberMap, isRow, r, c, result);
    }

    private List<List<DataTraceNode>> doFilter(List<List<DataTraceNode>> dimAndMember
            , Map<String, Object> memberMap, boolean isRow
            , int r, int c, Map<String, Object> result) {

        // Dimension of the header cell being expanded; entity and intercompany take different
        // paths below.
        String dimNum = Objects.requireNonNull(MDQADataQueryHelper.getHeadObjectTuple(r, c, getEffectiveSheet())).p2;

        boolean isEntity = SysDimensionEnum.Entity.getNumber().equals(dimNum);
        boolean entityIsRow = getEffectiveSheet().getRowHeader().getDimNums().contains(DimEntityNumEnum.ENTITY.getNumber());

        // Non-empty candidates come from the hierarchy and only need filtering. An empty list
        // reaches here only for intercompany, whose children are derived from the cached result
        // keys in the else branch.
        if (CollectionUtils.isNotEmpty(dimAndMember)) {
            Sheet sheet = getEffectiveSheet();

            Object value = getModel().getValue("iscontainson");
            // Records the include-children state so itemClick can detect a later switch from on to
            // off.
            getPageCache().put("iscontainson", String.valueOf(value));
            // Filtering happens only when include-children is off; with it on, all candidates are
            // returned unchanged.
            if (value instanceof Boolean && !((Boolean) value)) {
                // For every header object on the opposite axis, this builds that header's member
                // numbers in result-key order, so each candidate can be paired with every opposite
                // header.
                List<HeadObject> headObjects = isRow ? sheet.getColHeader().getObjects() : sheet.getRowHeader().getObjects();
                List<List<String>> pairs = new ArrayList<>(10);
                headObjects.forEach(headObject -> {
                    if (null != headObject) {
                        List<IDNumberTreeNode> pair = new ArrayList<>(10);

                        for (String d : sheet.getHeader(!isRow).getDimNums()) {
                            Object _id = headObject.getAllMemberMap().get(d).get("id");
                            pair.add(MemberReader.findMemberById(getModelId(),
                                    MemberReader.getEntityNumberByDim(getModelNumber(), d),
                                    (Long) _id
                            ));
                        }

                        Header header = sheet.getHeader(!isRow);
                        List<String> dimNums = header.getDimNums();

                        List<String> list = new ArrayList<>(10);

                        // The opposite axis carrying Entity means positions 0, 1 and 2 are entity,
                        // process and currency, as fixed by getRowAdnColDims. A related-company
                        // process uses parent_son entity numbers, and the process goes through
                        // switchProcess like stored data.
                        if (dimNums.contains(DimEntityNumEnum.ENTITY.getNumber())) {
                            if (OrgRelaProcessMembPool.isRelaProcess(pair.get(1).getNumber())) {
                                list.add(pair.get(0).getParent_SonNumber());
                            } else {
                                list.add(pair.get(0).getNumber());
                            }
                            list.add(switchProcess(pair.get(1).getNumber()));
                            list.add(pair.get(2).getNumber());
                        } else {
                            for (IDNumberTreeNode node : pair) {
                                list.add(node.getNumber());
                            }
                        }

                        pairs.add(list);
                    }
                });
                // Per dimension, the member numbers that occur anywhere in the result keys. This
                // pre-check is cheap before exact keys are built; the computation also leaves
                // entity triples under specialExistDataKey.
                Map<String, Set<String>> existDataMap = getExistDataMap(getRowAdnColDims(true), getRowAdnColDims(false), result, isRow, isEntity);
                // 获取存在数据的辅助
                Set<String> specialKeys = ThreadCache.get("specialExistDataKey") == null ? Collections.emptySet() : (Set<String>) ThreadCache.get("specialExistDataKey");
                if (!existDataMap.isEmpty()) {
                    List<List<DataTraceNode>> afterFilter = new ArrayList<>(10);

                    // First test: every member of the candidate must occur in existDataMap for its
                    // dimension, otherwise no exact key can match.
                    for (List<DataTraceNode> idNumberTreeNodes : dimAndMember) {
                        boolean go = true;
                        boolean exist = false;
                        for (DataTraceNode idNumberTreeNode : idNumberTreeNodes) {
                            if (go) {
                                if (!existDataMap.get(idNumberTreeNode.getDimNumber()).contains(idNumberTreeNode.getNumber())) {
                                    go = false;
                                }
                            } else {
                                break;
                            }
                        }
                        if (go) {
                            // Row expansion: the key is the candidate's members followed by the
                            // opposite column members, the same order as result keys (row
                            // dimensions, then column dimensions). Example: candidate E1|IRpt|CNY
                            // with column A1|C1 gives "E1|IRpt|CNY|A1|C1".
                            if (isRow) {
                                StringJoiner start = new StringJoiner("|");
                                if (entityIsRow) {
                                    DataTraceNode processNode = idNumberTreeNodes.get(1);
                                    if (OrgRelaProcessMembPool.isRelaProcess(processNode.getNumber())) {
                                        start.add(idNumberTreeNodes.get(0).getParentSonNum());
                                    } else {
                                        start.add(idNumberTreeNodes.get(0).getNumber());
                                    }
                                    start.add(switchProcess(processNode.getNumber()));
                                    start.add(idNumberTreeNodes.get(2).getNumber());
                                } else {
                                    for (DataTraceNode idNumberTreeNode : idNumberTreeNodes) {
                                        start.add(idNumberTreeNode.getNumber());
                                    }
                                }

                                for (List<String> pair : pairs) {
                                    StringJoiner end = new StringJoiner("|");
                                    for (String s : pair) {
                                        end.add(s);
                                    }
                                    String key = start.toString();
                                    if (end.length() > 0) {
                                        key += "|" + end;
                                    }
                                    if (result.containsKey(key)) {
                                        exist = true;
                                        break;
                                    }
                                }
                            } else {

                                // Column expansion: the opposite row members come first and the
                                // candidate's members follow. An entity candidate uses parent_son
                                // for related processes and the switched process.
                                for (List<String> pair : pairs) {
                                    StringJoiner start = new StringJoiner("|");
                                    for (String s : pair) {
                                        start.add(s);
                                    }
                                    StringJoiner end = new StringJoiner("|");
                                    if (!entityIsRow) {
                                        DataTraceNode processNode = idNumberTreeNodes.get(1);
                                        if (OrgRelaProcessMembPool.isRelaProcess(processNode.getNumber())) {
                                            end.add(idNumberTreeNodes.get(0).getParentSonNum());
                                        } else {
                                            end.add(idNumberTreeNodes.get(0).getNumber());
                                        }
                                        end.add(switchProcess(processNode.getNumber()));
                                        end.add(idNumberTreeNodes.get(2).getNumber());
                                    } else {
                                        for (DataTraceNode idNumberTreeNode : idNumberTreeNodes) {
                                            end.add(idNumberTreeNode.getNumber());
                                        }
                                    }

                                    String key = start.toString();
                                    if (end.length() > 0) {
                                        key += "|" + end;
                                    }
                                    if (result.containsKey(key)) {
                                        exist = true;
                                        break;
                                    }
                                }
                            }
                        }
                        // A candidate with an exact data key is kept. Otherwise an entity
                        // candidate may still be kept when data exists one level further down,
                        // checked through specialExistDataKey triples.
                        if (exist) {
                            afterFilter.add(idNumberTreeNodes);
                        } else {
                            // 获取需要辅助过滤实体
                            if (isEntity && CollectionUtils.isNotEmpty(specialKeys)) {
                                //获取当前组织、过程、币别
                                DataTraceNode entityNode = idNumberTreeNodes.get(0);
                                DataTraceNode processNode = idNumberTreeNodes.get(1);
                                DataTraceNode currencyNode = idNumberTreeNodes.get(2);
                                // 获取当前过程下一层级
                                List<List<DataTraceNode>> nextLevelByScheme = getNextLevelByScheme(entityNode, processNode.getNumber(), currencyNode.getNumber());

                                // Keeps the candidate if any scheme-driven next-level triple
                                // entity|process|currency exists in the data, so a parent with
                                // data only below it stays expandable.
                                for (List<DataTraceNode> nextNodes : nextLevelByScheme) {
                                    StringJoiner start = new StringJoiner("|");
                                    start.add(nextNodes.get(0).getNumber());
                                    start.add(switchProcess(nextNodes.get(1).getNumber()));
                                    start.add(nextNodes.get(2).getNumber());
                                    if (specialKeys.contains(start.toString())) {
                                        exist = true;
                                        afterFilter.add(idNumberTreeNodes);
                                        break;
                                    }
                                }
                                // 过程可展开到IRpt或RAdj的，判断其自身或下级是否存在数据
                                if (!exist) {
                                    // Scheme paths that reach IRpt or RAdj are checked against the
                                    // entity itself when it is a leaf, otherwise against each
                                    // valid child. Example: leaf E1 in CNY is kept when
                                    // "E1|IRpt|CNY" has data.
                                    boolean can1 = canExpandToChildIRpt(processNode);
                                    boolean can2 = canExpandToChildRAdj(processNode);
                                    if (can1 || can2) {
                                        if (entityNode.isLeaf()) {
                                            StringJoiner start1 = new StringJoiner("|");
                                            start1.add(idNumberTreeNodes.get(0).getNumber());
                                            start1.add("IRpt");
                                            start1.add(idNumberTreeNodes.get(2).getNumber());
                                            StringJoiner start2 = new StringJoiner("|");
                                            start2.add(idNumberTreeNodes.get(0).getNumber());
                                            start2.add("RAdj");
                                            start2.add(idNumberTreeNodes.get(2).getNumber());
                                            if (can1 && specialKeys.contains(start1.toString())) {
                                                // 添加
                                                afterFilter.add(idNumberTreeNodes);
                                            } else if (can2 && specialKeys.contains(start2.toString())) {
                                                // 添加
                                                afterFilter.add(idNumberTreeNodes);
                                            }
                                        } else {
                                            boolean match = getValidChildNodeList(entityNode).stream().anyMatch(child -> {
                                                StringJoiner start1 = new StringJoiner("|");
                                                start1.add(child.getNumber());
                                                start1.add("IRpt");
                                                start1.add(idNumberTreeNodes.get(2).getNumber());
                                                StringJoiner start2 = new StringJoiner("|");
                                                start2.add(child.getNumber());
                                                start2.add("RAdj");
                                                start2.add(idNumberTreeNodes.get(2).getNumber());
                                                return (can1 && specialKeys.contains(start1.toString())) || (can2 && specialKeys.contains(start2.toString()));
                                            });
                                            if (match) {
                                                afterFilter.add(idNumberTreeNodes);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Candidates kept in their original order; an empty list means nothing is
                    // inserted.
                    return afterFilter;
                } else {
                    // getExistDataMap pads every row and column dimension with an empty set, so an
                    // empty map here only occurs when there are no row or column dimensions.
                    return null;
                }
            } else {
                return dimAndMember;
            }
        } else {
            // Intercompany expansion: the parent is the clicked IC member looked up by number, and
            // child combinations are rebuilt from the cached result keys.
            String num = memberMap.get("number").toString();
            IDNumberTreeNode parentNode = MemberReader.findMemberByNumber(getModelNumber(), SysDimensionEnum.InternalCompany.getNumber(), num);

            Header header = getEffectiveSheet().getHeader(isRow);

            Map<String, Map<String, Object>> allMemberMap = header.getObjects().get(isRow ? r : c).getAllMemberMap();

            List<List<DataTraceNode>> res = new ArrayList<>(10);

            // Row expansion reads key segments from 0 over the row dimensions. Column expansion
            // starts after the row-dimension segments and maps each segment back to a column
            // dimension.
            int start = isRow ? 0 : getEffectiveSheet().getRowHeader().getDimNums().size();
            Set<String> keys = new HashSet<>(16);
            // 任一维度成员不匹配时跳过整条数据
            entryLoop:
            for (Map.Entry<String, Object> entry : result.entrySet()) {
                // Result keys are member numbers joined by "|" in row-dimension then
                // column-dimension order.
                String[] splits = entry.getKey().split("\\|");
                List<DataTraceNode> nodes = new ArrayList<>(10);
                StringJoiner key = new StringJoiner("|");
                if (isRow) {
                    for (int i = start; i < header.getDimNums().size(); i++) {
                        String mem = splits[i];
                        String dim = header.getDimNums().get(i);
                        IDNumberTreeNode node = MemberReader.findMemberByNumber(getModelNumber(), dim, mem);
                        // An IC member is kept only if its parent is the clicked member or it has
                        // shared nodes. On rows every other dimension must also equal the clicked
                        // header's member.
                        if (SysDimensionEnum.InternalCompany.getNumber().equals(dim)) {
                            if (node.getParent() == null || (!node.getParent().getId().equals(parentNode.getId()) && node.getShareNodes().isEmpty())) {
                                continue entryLoop;
                            }
                        } else {
                            if (!allMemberMap.get(dim).get("number").equals(mem))
                                continue entryLoop;
                        }
                        nodes.add(getDataTraceNode(node));
                    }
                } else {
                    for (int i = start; i < splits.length; i++) {
                        String mem = splits[i];
                        String dim = header.getDimNums().get(i - start);

                        IDNumberTreeNode node = MemberReader.findMemberByNumber(getModelNumber(), dim, mem);
                        if (SysDimensionEnum.InternalCompany.getNumber().equals(dim)) {
                            if (node.getParent() == null || (!node.getParent().getId().equals(parentNode.getId()) && node.getShareNodes().isEmpty())) {
                                continue entryLoop;
                            }
                        }
                        nodes.add(getDataTraceNode(node));
                    }
                }
                nodes.forEach(node -> key.add(node.getNumber()));
                // Different result keys can reduce to the same member combination (for example
                // differing only on the other axis), so duplicates are dropped.
                if (keys.add(key.toString())) {
                    res.add(nodes);
                }
            }

            return res;
        }
    }


    // 刷新spread数据
    private void refreshSpreadData(int beginRow, final int maxRowCount) {
        Sheet sheet = getEffectiveSheet();

        Map<String, Object> result;
        // Reuses the OLAP result an expansion already queried in this request; otherwise queries
        // all header members with no extra candidates.
        if (ThreadCache.get("olapDataCache") == null) {
            SelectCommandInfo queryInfo = getAllSelectCommandInfo(sheet, getRowAdnColDims(true), getRowAdnColDims(false), Collections.emptyList());
            result = OlapServiceHelper.queryData(queryInfo, (MemberReader.findModelNumberById(getModelId())));
        } else {
            result = (Map<String, Object>) ThreadCache.get("olapDataCache");
        }
        // Writes values from beginRow to the last row, with money semantics: hyperlinks are
        // allowed and empty cells are removed from the model.
        List<Map<String, Object>> cellValues = updateCellValues(result, sheet, beginRow, maxRowCount - 1, true);
        MultiDimQAStyleService.setSpreadStyleForCellValue(getClientViewProxy(), getSpreadKey(), sheet, cellValues);

        // Permission masks run after the values so "******" overwrites any amount the user may not
        // see.
        dealNoPermData();

        // Source corner marks appear only when the model has the source measure and the checkbox
        // is on.
        if (isShowDataSourceTag()) {
            setCornerMark();
        }

        // 缓存spread模型
        cacheSpreadModel();
    }

    //处理无权限的单元格
    private void dealNoPermData() {
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
        Sheet sheet = this.getEffectiveSheet();
        invoker.setBatch(true);
        String modelNum = MemberReader.findModelNumberById(this.getModelId());
        // One status query asks only for the NoPermControl status of every data cell, with page
        // and hidden members as fixed dimensions.
        QueryStatusCommandInfo comm = new QueryStatusCommandInfo(modelNum);
        List<Integer> typeNoPerm = new ArrayList(16);
        typeNoPerm.add(BizStatusAccessFactory.StatusCodeEnum.NoPermControl.getCode());
        comm.setBizStatusQueryTypes(typeNoPerm);
        //添加页面维度和隐藏维度
        Map<String, Pair<Long, String>> hiddenMap = getPageAndHideDimMapNow();
        for (Map.Entry<String, Pair<Long, String>> entry : hiddenMap.entrySet()) {
            String k = entry.getKey();
            Pair<Long, String> v = entry.getValue();
            String memNum = v.p2;
            comm.addFixDimension(k, memNum);
        }
        Header rowHeader = sheet.getRowHeader();
        Header colHeader = sheet.getColHeader();
        List<String> rowDims = rowHeader.getDimNums();
        List<String> colDims = colHeader.getDimNums();
        List<String> rowColDims = new ArrayList(rowDims);
        rowColDims.addAll(colDims);
        // Cross dimensions are the row dimensions followed by the column dimensions, the same
        // order used for the key packer and the lookup below.
        comm.setCrossDimensions(rowColDims);

        rowHeader.iteratorObjects((r) -> {
            // Header objects missing a member of some axis dimension (blank or header rows)
            // contribute no cross combination.
            if (MDQADataQueryHelper.isNotCompleteDimMem(r, rowDims)) {
                return;
            }
            List<String> rowMems = r.getCombineList(rowDims);
            colHeader.iteratorObjects((c) -> {
                if (MDQADataQueryHelper.isNotCompleteDimMem(c, colDims)) {
                    return;
                }
                List<String> mems = new ArrayList(16);
                mems.addAll(rowMems);
                mems.addAll(c.getCombineList(colDims));
                comm.addCrossMembers(mems);
            });
        });

        // Packs a status result's members as "dim,member;" pairs in cross-dimension order, so
        // lookups built with getCombineKey below hit the same keys. Example: Account A1, Entity E1
        // give "Account,A1;Entity,E1;".
        comm.setKeyPacker((membs) -> {
            List<String> members = new ArrayList(16);
            rowColDims.forEach((dim) -> {
                members.add(membs.get(dim));
            });
            return this.getCombineKey(rowColDims, members);
        });
        int rowDimSize = rowDims.size();
        int colDimSize = colDims.size();
        int rc = rowHeader.getObjects().size();
        int cc = colHeader.getObjects().size();
        BizStatusContext ct = new BizStatusContext(comm);
        Map<String, StatusResult> re = BizStatusServer.queryStatus(ct);
        // Row i starts after the column-header rows and column j after the row-dimension columns,
        // so only data cells are checked.
        for (int i = colDimSize; i < rc; ++i) {
            HeadObject rObj = rowHeader.get(i, false);
            List<String> list = rObj.getCombineList(rowDims);
            for (int j = rowDimSize; j < cc; ++j) {
                HeadObject cObj = colHeader.get(j, false);
                List<String> mems = new ArrayList(16);
                mems.addAll(list);
                mems.addAll(cObj.getCombineList(colDims));
                String colDimMem = this.getCombineKey(rowColDims, mems);
                // A cell whose combination reports NoPermControl shows "******" on the client and
                // in the sheet model; linkData refuses to trace such cells.
                if (re.containsKey(colDimMem) && BizStatusAccessFactory.StatusCodeEnum.NoPermControl.getCode() == re.get(colDimMem).getStatusCode()) {
                    invoker.updataValue(i, j, "******");
                    Map<String, Object> styleMap = new HashMap(16);
                    styleMap.put(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(), 2);
                    invoker.setStyle(i, j, i, j, styleMap);
                    Cell cell = sheet.getCell(i, j);
                    cell.setValue("******");
                }
            }
        }

        invoker.startToInvoke();
    }

    // 查询取值数据源
    private MDResultSet queryOlap(String modelNum, Set<String> allDims, Map<String, Set<String>> filter) {
        SQLBuilder sql = new SQLBuilder(modelNum);
        // Selects the source measure rather than the amount, for the data source corner marks.
        sql.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_SOURCE.getField()});
        sql.addSelectField(allDims.toArray(new String[0]));
        filter.forEach((k, v) -> {
            Set<String> set = new HashSet<>(v);
            // Dimensions with an empty member set are left unfiltered.
            if (set.size() > 0) {
                sql.addFilter(k, set.toArray(new String[0]));
            }
        });
        // Maps EIRpt and ERAdj filter members to the stored IRpt and RAdj before the query runs.
        changeSQLBuilder(sql);
        return OlapServiceHelper.queryData(sql);
    }

    private void setCornerMark() {
        Set<String> allDims = new LinkedHashSet<>(16);
        Map<String, Set<String>> filter = new HashMap<>(16);
        allDims.addAll(getRowAdnColDims(true));
        allDims.addAll(getRowAdnColDims(false));

        Map<String, JSONObject> pageMemberMap = getPageAndHideDimMap();
        // Page and hidden members become single-member filters, with the process switched to its
        // stored form.
        for (Map.Entry<String, JSONObject> entry : pageMemberMap.entrySet()) {
            String entityNumber = MemberReader.getEntityNumberByDim(MemberReader.findModelNumberById(getModelId()), entry.getKey());
            String f7Key = sugarF7Key(entityNumber, entry.getKey());
            if (getModel().getDataEntityType().getProperties().containsKey(f7Key)) {
                Object value = getModel().getValue(f7Key);
                if (value instanceof DynamicObject) {
                    String memNum = ((DynamicObject) value).getString("number");
                    if (entry.getKey().equals(SysDimensionEnum.Process.getNumber())) {
                        memNum = switchProcess(memNum);
                    }
                    filter.put(entry.getKey(), Collections.singleton(memNum));
                }
            }
        }

        Sheet sheet = getEffectiveSheet();
        List<HeadObject> headObjects = new ArrayList<>(sheet.getColHeader().getObjects());
        headObjects.addAll(sheet.getRowHeader().getObjects());
        // Adds every header member. Entities also add "parentNum_number" for related-company data,
        // and processes add their switched number, so all key forms used by updateCellValues are
        // covered.
        headObjects.forEach(headObject -> {
            if (null != headObject) {
                headObject.getAllMemberMap().forEach((key, val) -> {
                    filter.putIfAbsent(key, new HashSet<>(16));
                    filter.get(key).add(val.get("number").toString());
                    if (key.equals(DimEntityNumEnum.ENTITY.getNumber())) {
                        if (!Objects.isNull(val.get("parentNum")) && StringUtils.isNotEmpty(val.get("parentNum").toString())) {
                            filter.get(key).add(val.get("parentNum").toString() + "_" + val.get("number").toString());
                        }
                    } else if (key.equals(DimEntityNumEnum.PROCESS.getNumber())) {
                        filter.get(key).add(switchProcess(val.get("number").toString()));
                    }
                });
            }
        });

        List<Map<String, Object>> allCells = new ArrayList<>();
        MDResultSet resultSet = queryOlap(getModelNumber(), allDims, filter);
        Map<String, Object> resulSetMap = resultSet.asMap();
        int beginRow = sheet.getColHeader().getDimNums().size();
        int endRow = sheet.getMaxRowHeaderSize() - 1;
        // The non-money path of updateCellValues returns both filled and null cells, so every data
        // cell gets a mark or a cleared mark.
        List<Map<String, Object>> sourceValues = updateCellValues(resulSetMap, sheet, beginRow, endRow, false);
        // First clears the marks of every data cell, then adds marks only where the source query
        // returned a value.
        for (int j = beginRow; j <= endRow; j++) {
            for (int i = sheet.getRowHeader().getDimNums().size(); i < sheet.getMaxColHeaderSize(); i++) {
                allCells.add(SpreadEasyInvoker.packedUpdateCellMap(j, i, ""));
            }
        }
        addOrDelCorner(allCells, false);
        if (!sourceValues.isEmpty()) {
            addOrDelCorner(sourceValues, true);
        }
    }

    private void addOrDelCorner(List<Map<String, Object>> sourceValues, boolean isAdd) {
        List<Map<String, Object>> parameters = new ArrayList<>(1);

        List<Map<String, Object>> hyperCells = new ArrayList<>(10);
        for (Map<String, Object> cellValue : sourceValues) {
            Map<String, Object> range = new HashMap<>(4);
            // Row and column come from the packed update map; a missing key defaults to 0.
            int row = Integer.parseInt(cellValue.getOrDefault(SpreadProperties.UpdataValueMethod.R.k(), "0").toString());
            int col = Integer.parseInt(cellValue.getOrDefault(SpreadProperties.UpdataValueMethod.C.k(), "0").toString());
            List<Map<String, Object>> ranges = new ArrayList<>(sourceValues.size());

            range.put("r", row);
            range.put("c", col);
            range.put("rc", 1);
            range.put("cc", 1);
            ranges.add(range);

            Map<String, Object> parameter = new HashMap<>(6);
            parameter.put("range", ranges.toArray());
            // A mark is shown only when adding and the cell has a source value; in every other
            // case it is sent hidden with empty text.
            boolean isNewAdd = isAdd && cellValue.get("v") != null && StringUtils.isNotEmpty(cellValue.toString());
            parameter.put("vi", isNewAdd);
            // The corner text is the OlapSourceEnum number of the source value, drawn at corner
            // position 3 in white on blue.
            parameter.put("text", isNewAdd ? OlapSourceEnum.getNumber(cellValue.get(SpreadProperties.UpdataValueMethod.V.k())) : "");
            parameter.put("bc", "#5582f3");
            parameter.put("fc", "white");
            parameter.put("pos", new int[]{3});
            parameters.add(parameter);

            // Cells whose source maps to J1 also get a hyperlink that calls openAdjustForm.
            if (isAdd && OlapSourceEnum.J1.getNumber().equals(OlapSourceEnum.getNumber(cellValue.get(SpreadProperties.UpdataValueMethod.V.k())))){
                hyperCells.add(range);
            }
        }

        SpreadClientInvoker.invokeMethod(getClientViewProxy(), "setCornerMark", getSpreadKey(), parameters.toArray());

        if (!hyperCells.isEmpty()) {
            new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey()).setHyperLinkCellSimple(hyperCells, "openAdjustForm");
        }
    }


    // 将流程过滤条件中的EIRpt/ERAdj替换为IRpt/RAdj
    private void changeSQLBuilder(SQLBuilder sql){
        List<Pair<String, String[]>> filters = sql.getFilters();
        for (Pair<String, String[]> filter : filters) {
            // Edits the Process filter array in place, then stores it again through
            // replaceOrAddFilter.
            if ("Process".equals(filter.p1)) {
                String[] member = filter.p2;
                for (int i = 0; i < member.length; i++) {
                    if ("EIRpt".equals(member[i])){
                        member[i] = "IRpt";
                    } else if ("ERAdj".equals(member[i])) {
                        member[i] = "RAdj";
                    }
                }
                sql.replaceOrAddFilter("Process", member);
            }
        }
    }

    private boolean isShowDataSourceTag() {
        boolean flag = Boolean.FALSE;
        // Checking the measure first keeps models without the source measure from reading the
        // checkbox at all.
        if (OlapCommandUtil.checkMeasure(MemberReader.findModelNumberById(getModelId()), FacTabFieldDefEnum.FIELD_SOURCE.getField())) {
            flag = (Boolean) getModel().getValue("isdatasourcetag");
        }
        return flag;
    }

    private int insertSpaceRowOrCol(IClientViewProxy view, String spreadKey, List<List<DataTraceNode>> dimAndMember, int r, int c, Sheet sheet, boolean isH) {
        int totalSize = dimAndMember.size();
        Header header = sheet.getHeader(isH);
        LinkedHashMap<String, Object> map = new LinkedHashMap<>(16);
        List<Map<String, Object>> rangeList = new ArrayList<>(16);
        Map<String, Object> data = new HashMap<>(16);

        // Inserts after the clicked header: the client receives start index+1 and the number of
        // new slots.
        int index = isH ? r : c;
        data.put("index", index + 1);
        data.put("count", totalSize);
        rangeList.add(data);
        map.put("status", true);
        //先保存插入位置的维度值对象，插入行列结束后再写回原位置
        HeadObject headObject = header.get(index, false);
        // Inserting totalSize times at the clicked index pushes its header object down. The saved
        // object is put back at the index and a fresh HeadObject fills the slot it was pushed to,
        // so the new slots end up right after it.
        for (int j = 0; j < totalSize; j++) {
            if (isH) {
                sheet.insertRow(r);
            } else {
                sheet.insertColumn(c);
            }
        }
        header.getObjects().set(index, headObject);
        header.getObjects().set(index + totalSize, new HeadObject());
        map.put("data", rangeList);

        header.getDimNums().size();
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(view, spreadKey);
        invoker.setBatch(true);
        if (isH) {
            SpreadClientInvoker.invokeInsertRow(view, spreadKey, map);
        } else {
            SpreadClientInvoker.invokeInsertCol(view, spreadKey, map);
        }
        invoker.startToInvoke();
        return totalSize;
    }

    /**
     * 获取行或者列的节点组合，线程缓存中没有olap数据时，按展开层次查询数据并放入缓存
     *
     * @param sheet
     * @param r
     * @param c
     * @param x     x=-8888 只展开一层，x=-9999 不限制层次，其他值展开x+1层
     * @return
     */
    public List<List<DataTraceNode>> getRowColIDNumberTreeNodes(Sheet sheet, int r, int c, int x) {
        Tuple<HeadObject, String, Boolean> tuple = MDQADataQueryHelper.getHeadObjectTuple(r, c, sheet);
        if (tuple == null) {
            return null;
        }
        HeadObject headObject = tuple.p1;
        List<List<DataTraceNode>> res = new ArrayList<>(10);
        String modelNum = MemberReader.findModelNumberById(getModelId());
        if (headObject != null) {
            boolean isRow = tuple.p3;
            Header header = isRow ? sheet.getRowHeader() : sheet.getColHeader();
            List<String> dimNums = header.getDimNums();
            Map<String, Object> memberMap = headObject.getSingleDimMember(tuple.p2);
            // Expanding an entity uses the process and currency of the same header object and
            // drills by scheme, yielding entity/process/currency triples.
            if (DimEntityNumEnum.ENTITY.getNumber().equals(tuple.p2)) {
                Map<String, Object> processMap = headObject.getSingleDimMember(DimEntityNumEnum.PROCESS.getNumber());
                Map<String, Object> currencyMap = headObject.getSingleDimMember(DimEntityNumEnum.CURRENCY.getNumber());
                Map<String, Object> entityMap = headObject.getSingleDimMember(DimEntityNumEnum.ENTITY.getNumber());
                IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(modelNum, Long.valueOf(Long.parseLong(entityMap.get("id").toString())));
                res = getNextLevelByScheme(getDataTraceNode(entityNode), processMap.getOrDefault("number", "").toString(), currencyMap.getOrDefault("number", "").toString());
            } else if (!DimEntityNumEnum.INTERCOMPANY.getNumber().equals(tuple.p2)) {
                // For other non-intercompany dimensions, the children of the clicked member are
                // combined with the header's other fixed members.
                List<List<DataTraceNode>> result = addCommonNodes(r, c, tuple, headObject, isRow, dimNums, memberMap);
                // Expands the per-dimension lists into full combinations: one new header object
                // per child.
                if (result != null) {
                    // 对各维度成员做笛卡尔积
                    descartes(result, res, 0, new ArrayList<>());
                }
            }
            // Only the first expansion in a request queries OLAP. The query covers the requested
            // depth, so deeper recursive expansions reuse the cached result instead of querying
            // again.
            if (ThreadCache.get("olapDataCache") == null) {
                // 用于获取olap数据缓存对象
                List<List<DataTraceNode>> all = new ArrayList<>(res);
                // -8888 fetches one extra level beyond the immediate children, -9999 fetches up to
                // 999 levels, and a level x fetches x+1 levels.
                if (x == -8888) {
                    addXDims(all, 1, tuple.p2, res);
                } else if (x == -9999) {
                    addXDims(all, 999, tuple.p2, res);
                } else {
                    addXDims(all, x + 1, tuple.p2, res);
                }
                Map<String, Object> result;
                // Intercompany uses an SQLBuilder with a lazy IC range filter and keys the result
                // by the select fields joined with "|". A null result becomes an empty map.
                if (DimEntityNumEnum.INTERCOMPANY.getNumber().equals(tuple.p2)) {
                    SQLBuilder queryInfo = getAllSelectCommandInfo(tuple, sheet, getRowAdnColDims(true), getRowAdnColDims(false), all);
                    MDResultSet mdResult = OlapServiceHelper.queryData(queryInfo, false);
                    result = mdResult == null ? new HashMap<>(16) : mdResult.asMap("|", Lists.newArrayList(queryInfo.getSelectField()));
                } else {
                    SelectCommandInfo queryInfo = getAllSelectCommandInfo(sheet, getRowAdnColDims(true), getRowAdnColDims(false), all);
                    result = OlapServiceHelper.queryData(queryInfo, MemberReader.findModelNumberById(Long.valueOf(getModelId())));
                }
                ThreadCache.put("olapDataCache", result);
            }
        }
        return res;
    }

    private SelectCommandInfo getAllSelectCommandInfo(Sheet sheet, List<String> rowDims, List<String> colDims, List<List<DataTraceNode>> all) {
        // 获取olap查询字段，由行列维度组成
        List<String> rowColDimNumberList = new ArrayList<>(rowDims);
        rowColDimNumberList.addAll(colDims);
        SelectCommandInfo queryInfo = new SelectCommandInfo();
        // Dynamic members are included even when a dimension has no filter.
        queryInfo.setIncludeDynamicMemberWhenNullFilter(true);
        queryInfo.addDims(rowColDimNumberList.toArray(new String[0]));
        queryInfo.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        addPageFilter(queryInfo);
        Map<String, Set<String>> listMap = new HashMap<>(16);
        addRowAndColFilter(sheet, listMap);
        // Every candidate member joins the filter. Processes go in as their switched stored
        // number, and entities also add their parent_son number so related-company data comes
        // back.
        for (List<DataTraceNode> nodes : all) {
            for (DataTraceNode node : nodes) {
                listMap.putIfAbsent(node.getDimNumber(), new HashSet<>(16));
                String number = node.getNumber();
                if (node.getDimNumber().equals(SysDimensionEnum.Process.getNumber())) {
                    number = switchProcess(number);
                    listMap.get(node.getDimNumber()).add(number);
                }
                listMap.get(node.getDimNumber()).add(number);
                //获取父级编码，增加进去，保证父级成员，回溯流程时候不会err
                if (node.getDimNumber().equals(DimEntityNumEnum.ENTITY.getNumber())) {
                    listMap.get(node.getDimNumber()).add(node.getParentSonNum());
                }
            }
        }
        // 因为要一次性生成所有需要组合查询的数据，然后存到本地，所以规则如下，父级+当前流程+当前节点，父+子节点，IRpt/RAdj
        if (!all.isEmpty() && all.get(0).get(0).getDimNumber().equals(SysDimensionEnum.Entity.getNumber())) {
            // For entity candidates two further levels are added in advance, with IRpt/RAdj and
            // child entities where the scheme allows. Later expansions in the same request then
            // find their data in the cached result.
            for (List<DataTraceNode> nodes : all) {
                List<List<DataTraceNode>> nextLevel = getNextLevelByScheme(nodes.get(0), nodes.get(1).getNumber(), nodes.get(2).getNumber());
                for (List<DataTraceNode> treeNodes : nextLevel) {
                    DataTraceNode entityNode = treeNodes.get(0);
                    DataTraceNode processNode = treeNodes.get(1);
                    // 如果当前是最下级成员，且是RAdj或者IRpt，则deep
                    if (entityNode.isLeaf()) {
                        // A leaf entity can only drill to its own IRpt/RAdj, so only the process
                        // filter grows.
                        if (canExpandToChildIRpt(processNode)) {
                            listMap.get(SysDimensionEnum.Process.getNumber()).add("IRpt");
                        }
                        if (canExpandToChildRAdj(processNode)) {
                            listMap.get(SysDimensionEnum.Process.getNumber()).add("RAdj");
                        }
                    } else {
                        // A non-leaf entity adds each valid child entity, plus IRpt/RAdj when the
                        // child's node qualifies under the scheme.
                        List<IDNumberTreeNode> childNodeList = getValidChildNodeList(entityNode);
                        for (IDNumberTreeNode childNode : childNodeList) {
                            if (canExpandToChildIRpt(getDataTraceNode(childNode))) {
                                listMap.get(SysDimensionEnum.Process.getNumber()).add("IRpt");
                            }
                            if (canExpandToChildRAdj(getDataTraceNode(childNode))) {
                                listMap.get(SysDimensionEnum.Process.getNumber()).add("RAdj");
                            }
                            listMap.get(SysDimensionEnum.Entity.getNumber()).add(childNode.getNumber());
                        }

                    }
                    List<List<DataTraceNode>> nextNextLevel = getNextLevelByScheme(entityNode, processNode.getNumber(), treeNodes.get(2).getNumber());
                    for (List<DataTraceNode> dataTraceNodes : nextNextLevel) {
                        for (DataTraceNode node : dataTraceNodes) {
                            listMap.putIfAbsent(node.getDimNumber(), new HashSet<>(16));
                            String number = node.getNumber();
                            if (node.getDimNumber().equals(SysDimensionEnum.Process.getNumber())) {
                                number = switchProcess(number);
                                listMap.get(node.getDimNumber()).add(number);
                            }
                            listMap.get(node.getDimNumber()).add(number);
                            //获取父级编码，增加进去，保证父级成员，回溯流程时候不会err
                            if (node.getDimNumber().equals(DimEntityNumEnum.ENTITY.getNumber())) {
                                listMap.get(node.getDimNumber()).add(node.getParentSonNum());
                            }
                        }
                    }
                }
            }
        }
        // 如果内部公司在行列上，移除内部公司维度
        if (rowColDimNumberList.contains(SysDimensionEnum.InternalCompany.getNumber())) {
            // An intercompany dimension on an axis is left unfiltered, so any IC member with data
            // comes back.
            listMap.remove(SysDimensionEnum.InternalCompany.getNumber());
        }
        listMap.forEach((key, val) -> queryInfo.addFilter(key, val.toArray(new String[0])));
        return queryInfo;
    }

    private SQLBuilder getAllSelectCommandInfo(Tuple<HeadObject, String, Boolean> tuple, Sheet sheet, List<String> rowDims, List<String> colDims, List<List<DataTraceNode>> all) {
        // 获取olap查询字段，由行列维度组成
        List<String> rowColDimNumberList = new ArrayList<>(rowDims);
        rowColDimNumberList.addAll(colDims);
        SQLBuilder queryInfo = new SQLBuilder(getModelNumber());
        queryInfo.setIncludeDynamicMemberWhenNullFilter(true);
        queryInfo.addSelectField(rowColDimNumberList.toArray(new String[0]));
        queryInfo.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        addPageFilter(queryInfo);
        Map<String, Set<String>> listMap = new HashMap<>(16);
        addRowAndColFilter(sheet, listMap);
        for (List<DataTraceNode> nodes : all) {
            for (DataTraceNode node : nodes) {
                listMap.putIfAbsent(node.getDimNumber(), new HashSet<>(16));
                String number = node.getNumber();
                if (node.getDimNumber().equals(SysDimensionEnum.Process.getNumber())) {
                    number = switchProcess(number);
                    listMap.get(node.getDimNumber()).add(number);
                }
                listMap.get(node.getDimNumber()).add(number);
                //获取父级编码，增加进去，保证父级成员，回溯流程时候不会err
                if (node.getDimNumber().equals(DimEntityNumEnum.ENTITY.getNumber())) {
                    listMap.get(node.getDimNumber()).add(node.getParentSonNum());
                }
            }
        }

        // 如果内部公司在行列上，移除内部公司维度
        if (rowColDimNumberList.contains(SysDimensionEnum.InternalCompany.getNumber())) {
            listMap.remove(SysDimensionEnum.InternalCompany.getNumber());
        }
        //内部公司动态过滤，按页面的情景、年度、期间匹配内部公司成员范围
        queryInfo.addLazyFilter(DimTypesEnum.INTERCOMPANY.getNumber(), (ISqlLazyFilter & Serializable) member -> {
            try {
                // The lazy filter resolves the IC member range for the clicked header's IC member
                // at the current page scenario, year and period with range VALUE_50. A member
                // passes only if its number is in that range, and any error is logged and rejects
                // the member.
                long scenario = this.getPageDimId(SysDimensionEnum.Scenario.getNumber());
                long year = this.getPageDimId(SysDimensionEnum.Year.getNumber());
                long period = this.getPageDimId(SysDimensionEnum.Period.getNumber());
                IDNumberTreeNode icNode = MemberReader.findMemberById(getModelId(), "bcm_icmembertree", Long.valueOf(tuple.p1.getMemberId(DimTypesEnum.INTERCOMPANY.getNumber())));
                VersionParam verParam = new VersionParam(getModelId(), scenario, year, period);
                MembRangeItem item = new MembRangeItem("bcm_icmembertree", icNode.getId(), icNode.getLongNumber(), icNode.getNumber(), RangeEnum.VALUE_50, false,
                        Long.valueOf(getModelId()));
                Set<String> icNums = new HashSet<>(16);
                item.matchItem4Ic(verParam, c -> icNums.add(c.getNumber()));
                return icNums.contains(member);
            } catch (Exception e) {
                log.error(e);
            }
            return false;
        });
        listMap.forEach((key, val) -> queryInfo.addFilter(key, val.toArray(new String[0])));
        return queryInfo;
    }

    private void addXDims(List<List<DataTraceNode>> res, int x, String dim, List<List<DataTraceNode>> cur) {
        int remainingLevels = x;
        List<List<DataTraceNode>> currentLevel = cur;
        List<List<DataTraceNode>> next;
        
        // Walks level by level: each pass expands every combination of the previous level once and
        // appends the results, until x passes are done or a level is empty. Example: x=2 from A
        // with children A1, A2 and grandchild A11 adds A1, A2, then A11.
        while (!currentLevel.isEmpty() && remainingLevels > 0) {
            remainingLevels--;
            next = new ArrayList<>(10);
            
            // For non-entity dimensions, the position of the expanded dimension inside a
            // combination is found from the first combination.
            if (!DimEntityNumEnum.ENTITY.getNumber().equals(dim)) {
                int index = 0;
                for (DataTraceNode node : currentLevel.get(0)) {
                    if (node.getDimNumber().equals(dim)) {
                        break;
                    }
                    index++;
                }
                
                // Intercompany produces no next level here, so the walk ends after the first pass.
                if (!dim.equals(DimEntityNumEnum.INTERCOMPANY.getNumber())) {
                    for (List<DataTraceNode> re : currentLevel) {
                        DataTraceNode node = re.get(index);
                        // Each non-leaf member is replaced by each child that is not
                        // SKIP-aggregated, keeping the other positions of the combination.
                        if (!node.isLeaf()) {
                            List<IDNumberTreeNode> list = getIDNumberTreeNode(node).getChildren().stream()
                                    .filter(child -> !AggOprtEnum.SKIP.name.equals(child.getAggOprt()))
                                    .collect(Collectors.toList());
                            for (IDNumberTreeNode treeNode : list) {
                                List<DataTraceNode> row = new ArrayList<>(10);
                                for (int i = 0; i < re.size(); i++) {
                                    if (i == index) {
                                        row.add(getDataTraceNode(treeNode));
                                    } else {
                                        row.add(re.get(i));
                                    }
                                }
                                next.add(row);
                            }
                        }
                    }
                }
            } else {
                // Entity levels use the same scheme-driven drill as the headers, so prefetched
                // data matches later expansions.
                for (List<DataTraceNode> re : currentLevel) {
                    List<List<DataTraceNode>> nextLevel = getNextLevelByScheme(re.get(0),
                            re.get(1).getNumber(), re.get(2).getNumber());
                    next.addAll(nextLevel);
                }
            }
            
            // Every level goes into res, so the caller's query covers all of them at once.
            res.addAll(next);
            currentLevel = next;
        }
    }

    public void descartes(List<List<DataTraceNode>> allNodes, List<List<DataTraceNode>> result, int layer, List<DataTraceNode> currentList) {
        // Recursive Cartesian product: each layer picks one node. Example: [[a,b],[c]] gives [a,c]
        // and [b,c]. An empty input list gives no result.
        if (layer < allNodes.size() - 1) {
            // An empty layer is skipped instead of ending the product, so combinations simply omit
            // that dimension.
            if (allNodes.get(layer).isEmpty()) {
                descartes(allNodes, result, layer + 1, currentList);
                return;
            } else {
                for (int i = 0; i < allNodes.get(layer).size(); i++) {
                    List<DataTraceNode> list = new ArrayList<>(currentList);
                    list.add(allNodes.get(layer).get(i));
                    descartes(allNodes, result, layer + 1, list);
                }
            }
        } else if (layer == allNodes.size() - 1) {
            // When the last layer is empty, the combination built so far is added as it is.
            if (allNodes.get(layer).isEmpty()) {
                result.add(currentList);
            } else {
                for (int i = 0; i < allNodes.get(layer).size(); i++) {
                    List<DataTraceNode> list = new ArrayList<>(currentList);
                    list.add(allNodes.get(layer).get(i));
                    result.add(list);
                }
            }
        }

    }

    private long getPageDimId(String dimNum) {
        String modelNum = MemberReader.findModelNumberById(getModelId());
        String f7Key = sugarF7Key(MemberReader.getEntityNumberByDim(modelNum, dimNum), dimNum);
        // Returns 0 when the dimension has no page F7 field or it is empty; callers such as
        // getValidChildNodeList treat 0 as "not set".
        long id = 0L;
        if (getModel().getDataEntityType().getProperties().containsKey(f7Key)) {
            Object value = getModel().getValue(f7Key);
            if (value instanceof DynamicObject) {
                id = ((DynamicObject) value).getLong("id");
            }
        }
        return id;
    }

    private String getPageDimNum(String dimNum) {
        String modelNum = MemberReader.findModelNumberById(getModelId());
        String f7Key = sugarF7Key(MemberReader.getEntityNumberByDim(modelNum, dimNum), dimNum);

        // Returns an empty string when the dimension has no page F7 field or no value.
        String num = "";
        if (getModel().getDataEntityType().getProperties().containsKey(f7Key)) {
            Object value = getModel().getValue(f7Key);
            if (value instanceof DynamicObject) {
                num = ((DynamicObject) value).getString("number");
            }

        }
        return num;
    }//特殊维度

    private List<List<DataTraceNode>> addCommonNodes(int r, int c, Tuple<HeadObject, String, Boolean> tuple, HeadObject headObject, boolean isRow, List<String> dimNums, Map<String, Object> memberMap) {
        List<List<DataTraceNode>> result = null;
        // Inside a row header the column index is the dimension position, and inside a column
        // header the row index is.
        int index = isRow ? c : r;
        List<DataTraceNode> idNumberTreeNodes = getShowChildren(r, c, memberMap, isRow, tuple.p2);
        // Returns null when the clicked member has no visible children, and the caller then leaves
        // the result empty.
        if (!idNumberTreeNodes.isEmpty()) {
            result = new ArrayList<>(dimNums.size());
            for (int i = 0; i < dimNums.size(); i++) {
                if (i == index) {
                    result.add(idNumberTreeNodes);
                } else {
                    String dimNum = dimNums.get(i);
                    Map<String, Object> otherDimMap = headObject.getSingleDimMember(dimNum);
                    // Every other dimension keeps the header's current member as a single-element
                    // list. A dimension whose member cannot be found is left out of the
                    // combination.
                    IDNumberTreeNode node = MemberReader.findMemberById(getModelId(), DimEntityNumEnum.getEntieyNumByNumber(dimNum),
                            MDQADataQueryHelper.getValue(otherDimMap, "id", 0L));
                    if (node != null) {
                        result.add(Collections.singletonList(getDataTraceNode(node)));
                    }
                }
            }
        }
        return result;
    }

    private List<DataTraceNode> getShowChildren(int r, int c, Map<String, Object> memberMap, boolean isShowRow, String dimNum) {
        long memberId = MDQADataQueryHelper.getValue(memberMap, "id", 0L);
        // When the node found by id has no children, it is looked up again by member number and
        // that node's children are used.
        IDNumberTreeNode node = MemberReader.findMemberById(getModelId(), DimEntityNumEnum.getEntieyNumByNumber(dimNum), memberId);
        if (node.getChildren().isEmpty()) {
            String modelNum = MemberReader.findModelNumberById(getModelId());
            String dimMenNum = MDQADataQueryHelper.getValue(memberMap, "number", "");
            node = MemberReader.findMemberByNumber(modelNum, dimNum, dimMenNum);
        }
        List<IDNumberTreeNode> childs = node.getChildren();
        // SKIP-aggregated children are hidden, and the rest follow their display sequence dSeq.
        childs = childs.stream().filter(n -> !AggOprtEnum.SKIP.name.equals(n.getAggOprt())).collect(Collectors.toList());
        childs.sort(Comparator.comparingInt(IDNumberTreeNode::getdSeq));
        return childs.stream()
                .map(this::getDataTraceNode)
                .collect(Collectors.toList());
    }

    private void addNewRowOrColHeaderObj(int r, int c, Sheet sheet, List<List<DataTraceNode>> dimAndMember, SpreadEasyInvoker invoker, boolean isRow) {
        int start, dimIdx;
        if (isRow) {
            start = r;
            dimIdx = c;
        } else {
            start = c;
            dimIdx = r;
        }
        Header header = sheet.getHeader(isRow);
        List<String> dimNums = header.getDimNums();
        String dimNum = dimNums.get(dimIdx);
        // The parent header object is created if missing; its cellFlag is copied into the new
        // headers as openParent so they can be found as its descendants.
        HeadObject headObject = header.get(start, true);
        Map<String, Object> memMap = headObject.getSingleDimMember(dimNum);
        String openParent = MDQADataQueryHelper.getValue(memMap, "cellFlag", null);
        // New header objects start right after the parent. The labels are then written for slots
        // start+1 through start+i.
        int i = buildRowColHeader(sheet, dimAndMember, isRow, start + 1, false, openParent);
        setRowOrColHeaderValue(invoker, sheet, start, start + i, getShowType(), isRow);
        if (isRow) {
            // Row expansions are indented under their parent; column expansions are not.
            MultiDimQAStyleService.setIndentForExpandRowOrCol(invoker, sheet, r, c, i);
        }
    }

    /**
     * 构建行头或列头
     *
     * @param sheet        表
     * @param dimAndMember 维度成员
     * @param isRow        是否是行
     * @param start        开始位置
     * @param isLoadAll    是否加载所有（为真时先清空表头）
     * @param openParent   展开的父级标识
     * @return 新增的表头对象数
     */
    private int buildRowColHeader(Sheet sheet, List<List<DataTraceNode>> dimAndMember, boolean isRow, int start, boolean isLoadAll, String openParent) {
        Header header = isRow ? sheet.getRowHeader() : sheet.getColHeader();
        // A full load clears the header first; an expansion only adds objects, starting at the
        // given slot.
        if (isLoadAll) {
            header.clear();
        }
        int idx = 0;
        for (List<DataTraceNode> numberTreeNodes : dimAndMember) {
            HeadObject headObject = header.get(idx + start, true);
            for (DataTraceNode node : numberTreeNodes) {
                String dimNum = node.getDimNumber();
                headObject.addMember(dimNum, MDQADataQueryHelper.getHeadMap(getIDNumberTreeNode(node), Collections.emptyMap()));
                // openParent is set only on expansions and only when the parent had a flag.
                if (!isLoadAll &&  org.apache.commons.lang3.StringUtils.isNotEmpty(openParent)) {
                    headObject.getSingleDimMember(dimNum).put("openParent", openParent);
                }
            }
            idx++;
        }
        return dimAndMember.size();
    }

    private void setRowOrColHeaderValue(SpreadEasyInvoker invoker, Sheet sheet, int start, int end, String showType, boolean isRow) {
        Header header = sheet.getHeader(isRow);
        List<String> dimNums = header.getDimNums();
        // An axis carrying Entity needs more than labels: the entity's ▶ marker depends on whether
        // the entity/process/currency combination can drill further.
        if (dimNums.contains(SysDimensionEnum.Entity.getNumber())) {
            List<HeadObject> headObjects = header.getObjects();

            for (int i = start + 1; i <= end; ++i) {
                HeadObject headObject = headObjects.get(i);
                headObject.setIndex(i);
                setCellValue(invoker, sheet, showType, isRow, dimNums, headObject);
                Map<String, Object> entityMap = headObject.getAllMemberMap().get(SysDimensionEnum.Entity.getNumber());
                Map<String, Object> processMap = headObject.getAllMemberMap().get(SysDimensionEnum.Process.getNumber());
                Map<String, Object> currencyMap = headObject.getAllMemberMap().get(SysDimensionEnum.Currency.getNumber());
                //刷新主体组合格式
                if (isRefreshHead()) {
                    boolean canUnfold = isUnfold((String) entityMap.get("number"), (String) processMap.get("number"), (String) currencyMap.get("number"));
                    // Entity is the first dimension of its axis, so its cell sits in column 0 of
                    // the row or in row 0 of the column.
                    int row = isRow ? headObject.getIndex() : 0;
                    int col = isRow ? 0 : headObject.getIndex();
                    Cell cell = sheet.getCell(row, col);
                    //需添加是否包含下父符号
                    boolean shouldFilter = (boolean) getModel().getValue("iscontainson");
                    boolean existData = true;
                    // With include-children off and data cached, the marker also requires data in
                    // the next level; otherwise only isUnfold decides.
                    if (!shouldFilter && ThreadCache.get("olapDataCache") != null) {//只取数据,不进行过滤时的优化
                        Map<String, Object> result = (Map<String, Object>) ThreadCache.get("olapDataCache");
                        existData = checkExistEntityData(result
                                , MemberReader.findEntityMemberById(getModelId(), Long.parseLong(entityMap.get("id").toString()))
                                , (String) processMap.get("number")
                                , (String) currencyMap.get("number")
                                ,  isRow);
                    }
                    // The leaf flag is the inverse of the marker, so getShowValue and double click
                    // treat the entity as expandable only when ▶ was added.
                    boolean add = existData && canUnfold;
                    String newValue = add ? "\u25b6 " + cell.getValue() : " " + cell.getValue();
                    headObject.getAllMemberMap().get(SysDimensionEnum.Entity.getNumber()).put("msv", newValue);
                    headObject.getAllMemberMap().get(SysDimensionEnum.Entity.getNumber()).put("isleaf", !add);
                    cell.setValue(newValue);
                    invoker.updataValue(row, col, newValue);
                }
            }

        } else {
            // Other axes only need their labels rewritten for the given range.
            header.iteratorObjects(start + 1, end, e -> setCellValue(invoker, sheet, showType, isRow, dimNums, e));

        }
    }

    /**
     * 设置单元格的值
     *
     * @param invoker  前端操作类
     * @param sheet    表
     * @param showType 显示类型
     * @param isRow    是否是行
     * @param dimNums  每个headObject的维度
     * @param e        当前的headObject
     */
    private void setCellValue(SpreadEasyInvoker invoker, Sheet sheet, String showType, boolean isRow, List<String> dimNums, HeadObject e) {
        // Writes one header cell per dimension: on rows at (object index, dimension index), on
        // columns at (dimension index, object index). The cell is flagged as unchanged.
        for (int i = 0; i < dimNums.size(); i++) {
            String showValue = getShowValue(e, showType, dimNums.get(i));
            invoker.updataValue(isRow ? e.getIndex() : i, isRow ? i : e.getIndex(), showValue);
            Cell cell = sheet.getCell(isRow ? e.getIndex() : i, isRow ? i : e.getIndex());
            cell.setValue(showValue);
            cell.setChangeVal(false);
        }
    }

    public String getShowValue(HeadObject headObject, String showType, String dimNum) {
        Map<String, Object> map = headObject.getAllMemberMap().get(dimNum);
        if (map.isEmpty()) return "";
        String displayContent = map.getOrDefault("msv", "").toString();
        // Keeps the label prefix up to and including the last space and drops the old text after
        // it, so the prefix survives a relabel.
        int lasted = displayContent.lastIndexOf(" ");
        if (lasted > 0) {
            displayContent = displayContent.substring(0, lasted + 1);
        } else {
            displayContent = "";
        }
        // When markers are refreshed, non-entity, non-process, non-currency members get ▶ if not a
        // leaf, else a leading space. Process and currency always get a leading space.
        if (!SPECIAL_DIM.contains(dimNum) && isRefreshHead()) {
            if (!(boolean) map.getOrDefault("isleaf", true)) {
                displayContent = "\u25b6 " + displayContent;
            } else {
                displayContent = " " + displayContent;
            }
        } else if (dimNum.equals(DimEntityNumEnum.PROCESS.getNumber()) || dimNum.equals(DimEntityNumEnum.CURRENCY.getNumber())) {
            displayContent = " " + displayContent;
        }
        // An existing label already built for the requested type is returned unchanged.
        if (map.get("msv") != null && showType.equals(map.get("showType"))) return (String) map.get("msv");
        map.put("showType", showType);
        // Example: type btn_number, number "A1", leaf, empty old label gives " A1"; btn_numname
        // would give " A1|" followed by the name.
        if ("btn_number".equalsIgnoreCase(showType)) {
            displayContent += map.getOrDefault("number", "");
        } else if ("btn_name".equalsIgnoreCase(showType)) {
            displayContent += map.getOrDefault("memName", "");
        } else {
            displayContent += map.getOrDefault("number", "") + "|" + map.getOrDefault("memName", "");
        }
        map.put("msv", displayContent);
        return displayContent;
    }

    private void setModelAndCsl() {
        long modelId = (long) getView().getFormShowParameter().getCustomParam("model");
        // A Long schemeId is used directly. Otherwise the scheme is found by number among this
        // model's entity-dimension schemes, using the orgId entity's cslscheme property; if none
        // is found the field stays empty.
        if (getView().getFormShowParameter().getCustomParam("schemeId") instanceof Long) {
            getModel().setValue("cslscheme", getView().getFormShowParameter().getCustomParam("schemeId"));
        } else {
            Long orgId = (Long) getView().getFormShowParameter().getCustomParam("orgId");
            IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(modelId, orgId);
            String schemeNum = (String) entityNode.getProperty("cslscheme");
            QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
            qfBuilder.and("dimension", "=", MemberReader.getDimensionIdByNum(modelId, "Entity"));
            qfBuilder.add("number", "=", schemeNum);
            DynamicObject scheme = QueryServiceHelper.queryOne("bcm_cslscheme", "id", qfBuilder.toArray());
            if (scheme != null) {
                getModel().setValue("cslscheme", scheme.getLong("id"));
            }
        }
        getModel().setValue("model", modelId);
    }

    private void buildSpreadHead() {
        Sheet sheet = getEffectiveSheet();
        String modelNum = MemberReader.findModelNumberById(getModelId());
        List<String> rowDims = getRowAdnColDims(true);
        List<List<String>> rows = getRowsAndCols(true);
        List<String> colDims = getRowAdnColDims(false);
        List<List<String>> cols = getRowsAndCols(false);
        List<Map<String, Object>> rowColValues = new ArrayList<>(10);
        // Builds both header objects and labels and collects the client updates in rowColValues,
        // which are then sent in one call.
        buildRowAndColHeader(rowDims, colDims, rows, cols, rowColValues);
        SpreadClientInvoker.invokeCloseToolBar(getClientViewProxy(), getSpreadKey());
        SpreadClientInvoker.invokeLockOrHideSpreadMenuItems(getClientViewProxy(), getSpreadKey());
        SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), getSpreadKey(), Lists.newArrayList(rowColValues));
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
        // Column-header rows get height 34 and data rows 25, and the top-left corner block is
        // merged.
        MultiDimQAStyleService.setRowsHeight(invoker, 0, colDims.size(), 34);
        MultiDimQAStyleService.setRowsHeight(invoker, colDims.size(), colDims.size() + rows.size(), 25);
        invoker.setSpan(0, 0, colDims.size(), rowDims.size());
        MultiDimQAStyleService.setColumnWidth(invoker, sheet, rowDims.size());
        MultiDimQAStyleService.setFrozen(invoker, sheet);
        MultiDimQAStyleService.setTableHeadStyle(invoker, sheet, true);
        // The initial query uses only the members already on the headers, with no expansion
        // candidates.
        SelectCommandInfo queryInfo = getAllSelectCommandInfo(sheet, getRowAdnColDims(true), getRowAdnColDims(false), new ArrayList<>(2));
        //查询数据
        Map<String, Object> result = OlapServiceHelper.queryData(queryInfo, modelNum);
        // Data rows run from the first row after the column headers to the last header row.
        List<Map<String, Object>> cellVals = updateCellValues(result, sheet, colDims.size(), colDims.size() + rows.size() - 1, true);
        MultiDimQAStyleService.setSpreadStyleForCellValue(getClientViewProxy(), getSpreadKey(), sheet, cellVals);
        dealNoPermData();
        if (isShowDataSourceTag()) {
            setCornerMark();
        }
        // Every cell is locked; interaction goes through double clicks and menu actions only.
        SearchHelper.lockOrUnlockCell(getClientViewProxy(), getSpreadKey(), true, 0, 0,
                sheet.getMaxRowCount(), sheet.getMaxColumnCount());
        SpreadClientInvoker.invokeSetSheetNameMethod(getClientViewProxy(), getSpreadKey(),
                ResManager.loadKDString("底稿式追溯", "LinkDataTracePlugin_5", "fi-bcm-formplugin", new Object[0]));
        cacheSpreadModel();
    }

    private void initLeftTree() {
        // 1.初始化数据
        DynamicObjectCollection doc;
        QFilter modelQf = new QFilter("model", "=", getModelId());
        // Model administrators see all schemes of the model, ordered by seqnum.
        if (MemberPermHelper.isModelAdmin(getModelId())) {
            doc = QueryServiceHelper.query("bcm_datatracescheme",
                    "id,number,name,isdefault,creator,createtime", new QFilter[] {modelQf},
                    "seqnum");
        } else {
            // Other users see their own schemes, schemes visible to everyone, those granted
            // through permission classes "2" and "3", and the preset scheme.
            QFilter scopeQf =
                    new QFilter("creator", "=", RequestContext.get().getCurrUserId());
            scopeQf.or("visiblescope", "=", VisibleScopeEnum.EVERY_ONE.getScopeType());
            // 当前页面权限标识
            String entityNumber = "bcm_datatracescheme";
            ArrayListMultimap<String, Long> permissionMap =
                    PermClassEntityHelper.getPermissionMap(entityNumber, String.valueOf(getModelId()), String.valueOf(getUserId()));
            List<Long> hasPermIds = permissionMap.get("2");
            hasPermIds.addAll(permissionMap.get("3"));
            scopeQf.or("id", "in", hasPermIds);

            // 增加预置穿透方案
            QFilter preSchemeQf = new QFilter("number", "=", "preScheme");
            doc = QueryServiceHelper.query("bcm_datatracescheme",
                    "id,number,name,isdefault,creator,createtime",
                    new QFilter[] {modelQf, scopeQf.or(preSchemeQf)},
                    "seqnum");
        }
        // 2.构建树
        AbstractTreeNode root = DataTraceSchemeTreeBuilder.buildSchemeTree(doc);
        TreeView tree = (TreeView) this.getControl("schemetree");
        // The tree is rebuilt from scratch on every call, so stale nodes never remain.
        tree.deleteAllNodes();
        buildLeftTree(root);
    }

    private void buildLeftTree(AbstractTreeNode root) {
        TreeView tree = (TreeView) this.getControl("schemetree");
        // No root or no children means an empty tree and no focus change.
        if (root == null || root.getChildren() == null) {
            return;
        }
        // 绑定第一层
        TreeModel<AbstractTreeNode<Object>> treeModel = new TreeModel(root);
        TreeNode nodeRoot = treeModel.buildEntryTree(tree);
        // Every node is set open so all schemes are visible at once.
        nodeRoot.iterate(0, v -> {
            v.setIsOpened(true);
        });
        cacheNodeSeqAndSetIcon(nodeRoot, root);

        // 判断是否有focusNodeId
        String focusNodeId = this.getPageCache().get("treeFocusNodeId");
        // The stored focus is kept while the scheme still exists. Otherwise the first default
        // non-preset scheme wins, or the preset scheme when no such default exists. Example:
        // [preScheme, A(default)] focuses A.
        if (StringUtils.isEmpty(focusNodeId) || nodeRoot.getTreeNode(focusNodeId, 999) == null) {
            for (Object c : root.getChildren()) {
                DataTraceSchemeTreeNode child = (DataTraceSchemeTreeNode) c;
                if ("preScheme".equals(child.getNumber())) {
                    focusNodeId = child.getId();
                } else if (child.isDefault() && !"preScheme".equals(child.getNumber())) {
                    focusNodeId = child.getId();
                    break;
                }
            }
            this.getPageCache().put("treeFocusNodeId", focusNodeId);
        }
        TreeNode node = nodeRoot.getTreeNode(focusNodeId, 999);
        tree.focusNode(node);
    }

    private void cacheNodeSeqAndSetIcon(TreeNode treeNode, AbstractTreeNode bcmTreeNode) {
        if (!bcmTreeNode.getChildren().isEmpty()) {
            // Records child ids in display order for moving schemes up and down.
            LinkedList<String> nodeSeqList = new LinkedList<>();
            boolean hasDefault = false;// 是否有默认方案
            for (int i = 0; i < bcmTreeNode.getChildren().size(); i++) {
                DataTraceSchemeTreeNode childNode = (DataTraceSchemeTreeNode) bcmTreeNode.getChildren().get(i);
                nodeSeqList.add(childNode.getId());
                TreeNode node;
                // The default non-preset scheme gets the filled star icon and all others the empty
                // star.
                if (childNode.isDefault() && !"preScheme".equals(childNode.getNumber())) {
                    TreeNode defaultNode = treeNode.getTreeNode(childNode.getId());
                    defaultNode.setIcon("kdfont kdfont-shoucangxuanzhong");
                    hasDefault = true;
                } else {
                    node = treeNode.getTreeNode(childNode.getId());
                    node.setIcon("kdfont kdfont-shoucang");
                }
            }
            // Without a default scheme the first node is shown as the default.
            if (!hasDefault && !treeNode.getChildren().isEmpty()) {
                treeNode.getChildren().get(0).setIcon("kdfont kdfont-shoucangxuanzhong");// 无默认方案时，第一个节点标记为默认
            }
            this.getView().getPageCache().put("schemeSortCache", ObjectSerialUtil.toByteSerialized(nodeSeqList));
        }
    }


    private SelectCommandInfo getInitSelectCommandInfo(Sheet sheet, List<String> rowDims, List<String> colDims, List<List<String>> rows, List<List<String>> cols) {
        List<String> rowColDimNumberList = new ArrayList<>(rowDims);
        rowColDimNumberList.addAll(colDims);
        SelectCommandInfo queryInfo = new SelectCommandInfo();
        queryInfo.addDims(rowColDimNumberList.toArray(new String[0]));
        queryInfo.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        addPageFilter(queryInfo);
        Map<String, Set<String>> listMap = new HashMap<>(16);
        // Filters come from the header members and, for the entity axis, the drill levels below
        // them. This lets buildRowAndColHeader decide which headers have data further down.
        getFilterList(rowDims, rows, listMap);
        getFilterList(colDims, cols, listMap);
        listMap.forEach((key, val) -> {
            queryInfo.addFilter(key, val.toArray(new String[0]));
        });
        return queryInfo;
    }


	private void getFilterList(List<String> dims, List<List<String>> data, Map<String, Set<String>> listMap) {
		// 包含实体维度时，按实体、流程、币别组合收集要查询的成员
		if (dims.contains(DimEntityNumEnum.ENTITY.getNumber())) {
			// Each entry is an entity, process, currency triple in that fixed order.
			for (List<String> list : data) {
				// 实体、流程、币别组合
				String entity = list.get(0);
				String process = list.get(1);
				String currency = list.get(2);
				// 储存要查询的实体、流程和币别成员
				listMap.putIfAbsent(DimEntityNumEnum.ENTITY.getNumber(), new HashSet<>(10));
				listMap.putIfAbsent(DimEntityNumEnum.PROCESS.getNumber(), new HashSet<>(10));
				listMap.putIfAbsent(DimEntityNumEnum.CURRENCY.getNumber(), new HashSet<>(10));
				// 设置实体数据
				Set<String> entitySet = listMap.get(DimEntityNumEnum.ENTITY.getNumber());
				// When the entity equals the caller's orgId member, the node found by that id is
				// used instead of the one found by number.
				IDNumberTreeNode par = MemberReader.findEntityMemberByNum(getModelNumber(), entity);
				Long orgId = (Long) this.getView().getFormShowParameter().getCustomParam("orgId");
				if (orgId != null && entity.equals(MemberReader
						.findEntityMemberById(getModelId(), orgId).getNumber())) {
					par = MemberReader.findEntityMemberById(getModelId(), orgId);
				}
				// Both the plain and the parent_son number are collected, because related-company
				// data is stored under the latter.
				entitySet.add(par.getNumber());
				entitySet.add(par.getParent_SonNumber());
				//设置流程数据
				Set<String> processSet = listMap.get(DimEntityNumEnum.PROCESS.getNumber());
				// The process is stored in its switched form (EIRpt to IRpt, ERAdj to RAdj),
				// matching the stored data.
				processSet.add(switchProcess(process));
				// 设置币别数据
				Set<String> currencySet = listMap.get(DimEntityNumEnum.CURRENCY.getNumber());
				currencySet.add(currency);
				// 根据方案获取下一层节点(实体，流程，币别)
				List<List<DataTraceNode>> nextLevel = getNextLevelByScheme(getDataTraceNode(par), process, currency);
				// 根据上面树节点接着查找子节点。
				for (List<DataTraceNode> nodes : nextLevel) {
					// Members two drill levels down are collected too, so later data checks one
					// level below find them in the result.
					List<List<DataTraceNode>> tempLevel = getNextLevelByScheme(nodes.get(0), nodes.get(1).getNumber(),
							nodes.get(2).getNumber());
					for (List<DataTraceNode> traceNodes : tempLevel) {
						entitySet.add(traceNodes.get(0).getNumber());
						entitySet.add(traceNodes.get(0).getParentSonNum());
						processSet.add(switchProcess(traceNodes.get(1).getNumber()));
						currencySet.add(traceNodes.get(2).getNumber());
					}
				}
				// 下一层节点也加入要查询的成员中
				for (List<DataTraceNode> treeNodes : nextLevel) {
					// Members one drill level down are collected with the same number and
					// parent_son handling.
					DataTraceNode entityNode = treeNodes.get(0);
					DataTraceNode processNode = treeNodes.get(1);
					DataTraceNode currencyNode = treeNodes.get(2);
					entitySet.add(entityNode.getNumber());
					entitySet.add(entityNode.getParentSonNum());
					processSet.add(switchProcess(processNode.getNumber()));
					currencySet.add(currencyNode.getNumber());
					// 查看实体是否是底层
					if (entityNode.isLeaf()) {
						// 当前实体和流程是否可以展开线上下一个流程
						if (canExpandToChildIRpt(processNode)) {
							// A leaf entity only adds IRpt/RAdj to the process filter when the
							// scheme reaches them.
							processSet.add("IRpt");
						}
						if (canExpandToChildRAdj(processNode)) {
							processSet.add("RAdj");
						}
					} else {
						// 当前实体和流程是否可以展开线上下一个流程
						if (canExpandToChildIRpt(processNode)) {
							// A non-leaf entity also adds its valid child entities, since
							// IRpt/RAdj data lives on the children.
							processSet.add("IRpt");
							// 展开线上的流程后，子实体也要展开
							List<IDNumberTreeNode> childNodeList = getValidChildNodeList(entityNode);
							for (IDNumberTreeNode childNode : childNodeList) {
								entitySet.add(childNode.getNumber());
							}
						}
						// 当前实体和流程是否可以展开线上下一个流程
						if (canExpandToChildRAdj(processNode)) {
							processSet.add("RAdj");
							// 展开线上的流程后，子实体也要展开
							List<IDNumberTreeNode> childNodeList = getValidChildNodeList(entityNode);
							for (IDNumberTreeNode childNode : childNodeList) {
								entitySet.add(childNode.getNumber());
							}
						}
					}
				}
			}
		} else {
			//没有实体维度时，每个维度分别收集成员及其子成员
			for (List<String> da : data) {
				// Without Entity, each position i of an entry belongs to dimension i. The member
				// and its non-SKIP children are collected.
				for (int i = 0; i < dims.size(); i++) {
					String rowDim = dims.get(i);
					String number = da.get(i);
					listMap.putIfAbsent(rowDim, new HashSet<>(16));
					listMap.get(rowDim).add(number);
					IDNumberTreeNode node = MemberReader.findMemberByNumber(getModelNumber(), rowDim, number);
					if (!node.isLeaf()) {
						node.getChildren().forEach(child -> {
							if (!AggOprtEnum.SKIP.name.equals(child.getAggOprt())) {
								listMap.get(rowDim).add(child.getNumber());
							}
						});
					}
				}
			}
		}
	}

	// 根据方案模型查询流程是否可以展开子节点为IRpt或EIRpt
	private boolean canExpandToChildIRpt(DataTraceNode process) {
		// Memoized per process. True when the process is IRpt or EIRpt, or its scheme path reaches
		// either. Without a focused scheme it is false.
		return (boolean) ThreadCache.get("canExpandToChildIRpt" + process, () -> {
			String selectedNodeId = getPageCache().get("treeFocusNodeId");
			if (StringUtils.isEmpty(selectedNodeId)) {
				return false;
			}
			Set<String> processes = new HashSet<>(16);
			getAllSchemeProcessList(process.getNumber(), selectedNodeId, processes);
			return processes.contains("IRpt") || processes.contains("EIRpt") || process.getNumber().equals("IRpt")
					|| process.getNumber().equals("EIRpt");
		});
	}


	// 根据方案模型查询流程是否可以展开子节点为RAdj或ERAdj
	private boolean canExpandToChildRAdj(DataTraceNode process) {
		// Same test as the IRpt variant, for RAdj or ERAdj; this memo key uses the process number.
		return (boolean) ThreadCache.get("canExpandToChildRAdj" + process.getNumber(), () -> {
			String selectedNodeId = getPageCache().get("treeFocusNodeId");
			if (StringUtils.isEmpty(selectedNodeId)) {
				return false;
			}
			Set<String> processes = new HashSet<>(16);
			getAllSchemeProcessList(process.getNumber(), selectedNodeId, processes);
			return processes.contains("RAdj") || processes.contains("ERAdj") || process.getNumber().equals("RAdj")
					|| process.getNumber().equals("ERAdj");
		});
	}

	// 使用DFS遍历处理流程链条上的所有节点
	private void getAllSchemeProcessList(String process, String selectedNodeId, Set<String> processes) {
		// 查询当前流程的子流程节点列表
		List<String> res = getSchemeProcessList(process, selectedNodeId);
		// 将子流程节点列表中的流程添加到结果Set中
		if (!processes.containsAll(res)) {
			// Depth-first walk over the scheme paths. Recursion happens only while a child list
			// adds something new, which stops revisits. Example: Rpt→[ERpt, IRpt], IRpt→[] gives
			// {ERpt, IRpt}.
			for (String re : res) {
				processes.add(re);
				getAllSchemeProcessList(re, selectedNodeId, processes);
			}
		}
	}

	private void buildRowAndColHeader(List<String> rowDims, List<String> colDims,
			List<List<String>> rows, List<List<String>> cols, List<Map<String, Object>> rowColValues) {
		Sheet sheet = getEffectiveSheet();
		String modelNum = MemberReader.findModelNumberById(getModelId());
		int colStartIndex = rowDims.size();
		Header colHeader = sheet.getColHeader();
		colHeader.setDimNums(colDims);
		int rowStartIndex = colDims.size();
		Header rowHeader = sheet.getRowHeader();
		rowHeader.setDimNums(rowDims);
		// Opposite means transposed, with entity/process/currency on the rows.
		boolean opposite = isOpposite();
		boolean iscontainson = (Boolean) this.getModel().getValue("iscontainson");
		this.getPageCache().put("iscontainson", String.valueOf(iscontainson));
		Map<String, Object> result = new HashMap<>(16);
		// With include-children off, one query over header members and two drill levels supplies
		// the data that decides which entity headers get ▶.
		if (!iscontainson) {
			// 查询数据用来判断那些节点可以展开
			SelectCommandInfo queryInfo  = getInitSelectCommandInfo(sheet, rowDims, colDims, rows, cols);
			result = OlapServiceHelper.queryData(queryInfo, modelNum);
		}
		List<HeadObject> entityHeadObject = new ArrayList<>(10);
		Long orgId = (Long) this.getView().getFormShowParameter().getCustomParam("orgId");
		for (List<String> row : rows) {
			// Row header objects start at the row after the column-header block; column objects
			// start after the row-dimension columns.
			HeadObject headObject = rowHeader.get(rowStartIndex, true);
			for (int i = 0; i < row.size(); i++) {
				Cell cell = sheet.getCell(rowStartIndex, i);
				String dim = rowDims.get(i);
				IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dim, row.get(i));
				String value = node.getNumber() + "|" + node.getName();
				// Entity, process and currency, or any leaf, get no ▶ here. Process and currency
				// get a leading space, and the entity marker is set in the last pass.
				if (SPECIAL_DIM.contains(dim) || node.isLeaf()) {
					if (dim.equals(DimEntityNumEnum.PROCESS.getNumber()) || dim.equals(DimEntityNumEnum.CURRENCY.getNumber())) {
						value = " " + value;
					}
				} else {
					value = "▶ " + value;
				}
				// The caller's orgId member replaces the member found by number when the numbers
				// match.
				if (dim.equals(SysDimensionEnum.Entity.getNumber()) && orgId != null) {
					IDNumberTreeNode treeNode = MemberReader
							.findEntityMemberById(getModelId(), orgId);
					if (treeNode.getNumber().equals(node.getNumber())) {
						node = treeNode;
					}
				}
				// Header metadata is copied onto the cell as user objects and the label is kept as
				// msv for later relabels and toggles.
				Map<String, Object> userObjects = MDQADataQueryHelper.getHeadMap(node, Collections.emptyMap());
				userObjects.forEach(cell::setUserObject);
				userObjects.put("msv", value);
				headObject.addMember(node.getDimNumber(), userObjects);
				cell.setValue(value);
				rowColValues.add(packedUpdateCellMap(rowStartIndex, i, value));
				// The first dimension of each entity-axis header is Entity, so the header object
				// is remembered for the marker pass.
				if (i == 0 && opposite) {
					entityHeadObject.add(headObject);
				}
			}
			rowStartIndex++;
		}
		for (List<String> col : cols) {
			HeadObject headObject = colHeader.get(colStartIndex, true);
			for (int i = 0; i < col.size(); i++) {
				Cell cell = sheet.getCell(i, colStartIndex);
				String dim = colDims.get(i);
				IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dim, col.get(i));
				String value = node.getNumber() + "|" + node.getName();
				if (SPECIAL_DIM.contains(dim) || node.isLeaf()) {
					if (dim.equals(DimEntityNumEnum.PROCESS.getNumber()) || dim.equals(DimEntityNumEnum.CURRENCY.getNumber())) {
						value = " " + value;
					}
				} else {
					value = "▶ " + value;
				}
				if (dim.equals(SysDimensionEnum.Entity.getNumber()) && orgId != null) {
					IDNumberTreeNode treeNode = MemberReader
							.findEntityMemberById(getModelId(), orgId);
					if (treeNode.getNumber().equals(node.getNumber())) {
						node = treeNode;
					}
				}
				Map<String, Object> userObjects = MDQADataQueryHelper.getHeadMap(node, Collections.emptyMap());
				userObjects.forEach(cell::setUserObject);
				userObjects.put("msv", value);
				headObject.addMember(node.getDimNumber(), userObjects);
				cell.setValue(value);
				rowColValues.add(packedUpdateCellMap(i, colStartIndex, value));
				if (i == 0 && !opposite) {
					entityHeadObject.add(headObject);
				}
			}
			colStartIndex++;
		}
		// Marker pass over the entity axis: the entity label gets ▶ when isUnfold allows it and
		// the data check passes.
		List<List<String>> list = opposite ? rows : cols;
		List<String> dims = opposite ? rowDims : colDims;
		for (int i = 0; i < list.size(); i++) {
			List<String> dim = list.get(i);
			String entity = dim.get(0);
			String process = dim.get(1);
			String currency = dim.get(2);
			boolean canUnfold = isUnfold(entity, process, currency);
			int row = opposite ? colDims.size() : 0;
			int col = opposite ? 0 : rowDims.size();
			if (opposite) {
				row += i;
			} else {
				col += i;
			}
			Cell cell = sheet.getCell(row, col);
			String newValue = cell.getValue() == null ? "" : cell.getValue().toString();
			IDNumberTreeNode par = MemberReader.findEntityMemberByNum(getModelNumber(), entity);
			if (orgId != null && entity.equals(MemberReader
					.findEntityMemberById(getModelId(), orgId).getNumber())) {
				par = MemberReader.findEntityMemberById(getModelId(), orgId);
			}
			// With include-children on, no data check is needed; otherwise data must exist under
			// the next levels.
			if (iscontainson || checkExistEntityData(result, par, process, currency, opposite)) {
				if (canUnfold) {
					newValue = "▶ " + cell.getValue();
				} else {
					newValue = " " + newValue;
				}
			} else {
				newValue = " " + newValue;
			}
			// The updated label is stored back as msv on the entity member so relabels keep the
			// marker.
			HeadObject tempHeader = entityHeadObject.get(i);
			((Map) tempHeader.getAllMemberMap().get(SysDimensionEnum.Entity.getNumber())).put("msv", newValue);
			cell.setValue(newValue);
			rowColValues.add(packedUpdateCellMap(row, col, newValue));
		}
	}

	private boolean checkExistEntityData(Map<String, Object> result, IDNumberTreeNode entity, String process,
			String currency, boolean isRow) {
		// Candidates are the next drill level, IRpt/RAdj on the entity or its valid children where
		// the scheme allows, and the level after that.
		List<List<DataTraceNode>> nextLevel = getNextLevelByScheme(getDataTraceNode(entity), process, currency);
		List<List<DataTraceNode>> tempLevel = new ArrayList<>(nextLevel);
		for (List<DataTraceNode> dataTraceNodes : nextLevel) {
			DataTraceNode entityNode = dataTraceNodes.get(0);
			DataTraceNode processNode = dataTraceNodes.get(1);
			// 查看实体是否是底层
			if (entityNode.isLeaf()) {
				// 当前实体和流程是否可以展开线上下一个流程
				if (canExpandToChildIRpt(processNode)) {
					// A leaf entity is checked on its own IRpt/RAdj in the same currency.
					tempLevel.add(Lists.newArrayList(entityNode, getDataTraceNode(MemberReader
							.findProcessMemberByNum(getModelNumber(), "IRpt")), dataTraceNodes.get(2)));
				}
				if (canExpandToChildRAdj(processNode)) {
					tempLevel.add(Lists.newArrayList(entityNode, getDataTraceNode(MemberReader
							.findProcessMemberByNum(getModelNumber(), "RAdj")), dataTraceNodes.get(2)));
				}
			} else {
				// A non-leaf entity's valid children are checked on IRpt/RAdj.
				List<IDNumberTreeNode> childNodeList = getValidChildNodeList(entityNode);
				for (IDNumberTreeNode childNode : childNodeList) {
					if (canExpandToChildIRpt(processNode)) {
						tempLevel.add(Lists.newArrayList(getDataTraceNode(childNode), getDataTraceNode(MemberReader
								.findProcessMemberByNum(getModelNumber(), "IRpt")), dataTraceNodes.get(2)));
					}
					if (canExpandToChildRAdj(processNode)) {
						tempLevel.add(Lists.newArrayList(getDataTraceNode(childNode), getDataTraceNode(MemberReader
								.findProcessMemberByNum(getModelNumber(), "RAdj")), dataTraceNodes.get(2)));
					}
				}
			}
			// The level below each next-level triple is added as well.
			tempLevel.addAll(getNextLevelByScheme(entityNode, processNode.getNumber(), dataTraceNodes.get(2).getNumber()));
		}
		if (tempLevel.isEmpty()) {
			return false;
		}
		boolean exist = false;
		// Entity/process/currency triples present in the result, memoized per request.
		Set<String> rowKeys = getAllRowKey(result, isRow);
		for (List<DataTraceNode> idNumberTreeNodes : tempLevel) {
			DataTraceNode entityNode = idNumberTreeNodes.get(0);
			DataTraceNode processNode = idNumberTreeNodes.get(1);
			DataTraceNode currencyNode = idNumberTreeNodes.get(2);
			StringJoiner joiner = new StringJoiner("|");
			// Triples are compared in stored form: parent_son entity for related processes and the
			// switched process.
			if (OrgRelaProcessMembPool.isRelaProcess(processNode.getNumber())) {
				joiner.add(entityNode.getParentSonNum());
			} else {
				joiner.add(entityNode.getNumber());
			}
			joiner.add(switchProcess(processNode.getNumber()));
			joiner.add(currencyNode.getNumber());
			if (rowKeys.contains(joiner.toString())) {
				exist = true;
				break;
			}
		}
		return exist;
	}

	private Set<String> getAllRowKey(Map<String, Object> result, boolean isRow) {
		// Memoized under one fixed key, so the first caller's result and axis decide the set for
		// the rest of the request. Keys with three or fewer segments are ignored.
		return (Set<String>) ThreadCache.get("getAllRowKey", () -> {
			Set<String> set = new HashSet<>(16);
			for (String key : result.keySet()) {
				String[] splits = key.split("\\|");
				// With entity on rows the triple is the first three segments, otherwise the last
				// three. Example: "A1|C1|E1|IRpt|CNY" with isRow false gives "E1|IRpt|CNY".
				int[] indexArr = isRow ? new int[]{0, 1, 2} : new int[]{splits.length - 3, splits.length - 2,
						splits.length - 1};
				if (splits.length > 3) {
					StringJoiner joiner = new StringJoiner("|");
					for (int index : indexArr) {
						joiner.add(splits[index]);
					}
					set.add(joiner.toString());
				}
			}
			return set;
		});
	}

	private Map<String, Set<String>> getExistDataMap(List<String> rowDims, List<String> colDims,
			Map<String, Object> result, boolean isRow, boolean isEntity) {
		// Memoized under one fixed key for the request. Segment i of each result key belongs to
		// dimension i of rows followed by columns.
		return (Map<String, Set<String>>) ThreadCache.get("getExistDataMap", () -> {
			Map<String, Set<String>> existDataMap = new HashMap<>(16);
			List<String> rowColDimNumberList = new ArrayList<>(rowDims);
			rowColDimNumberList.addAll(colDims);
			Set<String> specialExistData = new HashSet<>(16);
			result.forEach((k, v) -> {
				String[] splits = k.split("\\|");
				for (int i = 0; i < rowColDimNumberList.size(); i++) {
					String dimNum = rowColDimNumberList.get(i);
					Set<String> members = existDataMap.computeIfAbsent(dimNum, e -> new HashSet<>(10));
					members.add(splits[i]);
					// A "parent_child" entity segment also registers the child number, so header
					// members match related-company keys.
					if (SysDimensionEnum.Entity.getNumber().equals(dimNum) && splits[i].contains("_")) {
						members.add(splits[i].split("_")[1]);
					} else if (SysDimensionEnum.Process.getNumber().equals(dimNum)) {
						// IRpt、RAdj 同时记为 EIRpt、ERAdj
						if ("IRpt".equals(splits[i])) {
							// Stored IRpt and RAdj also count for EIRpt and ERAdj, since those are
							// queried under their switched numbers.
							members.add("EIRpt");
						} else if ("RAdj".equals(splits[i])) {
							members.add("ERAdj");
						}
					}
				}
				// On entity expansion the entity/process/currency triple of each key is recorded:
				// the first three segments for rows, the three after the row dimensions for
				// columns.
				if (isEntity) {
					if (isRow) {
						specialExistData.add(splits[0] + "|" + splits[1] + "|" + splits[2]);
					} else {
						int ind = rowDims.size();
						specialExistData.add(splits[ind] + "|" + splits[ind + 1] + "|" + splits[ind + 2]);
					}
				}
			});
			// Every dimension gets an empty set when there is no data, so later lookups by
			// dimension return a set.
			if (existDataMap.isEmpty()) {
				for (String dim : rowColDimNumberList) {
					existDataMap.put(dim, new HashSet<>(2));
				}
			}
			if (!specialExistData.isEmpty()){
				ThreadCache.put("specialExistDataKey", specialExistData);
			}
			return existDataMap;
		});
	}

	private boolean isUnfold(String entity, String process, String currency) {
		String modelNum = MemberReader.findModelNumberById(getModelId());
		IDNumberTreeNode entityNode = MemberReader.findEntityMemberByNum(modelNum, entity);
		// A leaf entity whose process is marked final in the focused scheme never drills. Without
		// a focused scheme this check never blocks.
		IDNumberTreeNode processNode = MemberReader.findProcessMemberByNum(modelNum, process);
		// 底层实体上的末端流程不能展开
		if (entityNode.isLeaf() && (boolean) ThreadCache.get("isFinal" +
				process, () -> {
			String selectedNodeId = getPageCache().get("treeFocusNodeId");
			if(StringUtils.isEmpty(selectedNodeId)) {
				return false;
			}
			return getSchemeProcessIsFinal(process, selectedNodeId);
		})) {
			return false;
		}
		// 非末级流程、非底层实体上的IRpt或转换流程、币别与实体本位币不同的IRpt可以展开
		if (!processNode.isLeaf() || ((processNode.getNumber().equals("IRpt")
				|| TRANSFER_PROCESS_1.containsKey(processNode.getNumber())) && !entityNode.isLeaf())
				|| (processNode.getNumber().equals("IRpt") && !currency.equals(entityNode.getCurrency()))) {
			// Expandable when the process is not a leaf, or when IRpt or a TRANSFER_PROCESS_1 key
			// sits on a non-leaf entity, or when IRpt is in a currency other than the entity's
			// own.
			return true;
		}
		// EIRpt 仅在合并数据来源不是CSTE时可展开
		if (processNode.getNumber().equals("EIRpt") && !entityNode.isLeaf()
				&& currency.equals(entityNode.getCurrency())) {
			// EIRpt on a non-leaf entity in its own currency drills unless the entity's merge data
			// source for the page scenario, year and period is CSTE.
			return MergeDataSourceEnum.CSTE != MergeControlHelper.getMergeSource(this.getModelId(),
					this.getPageDimId(SysDimensionEnum.Scenario.getNumber()),
					this.getPageDimId(SysDimensionEnum.Year.getNumber()),
					this.getPageDimId(SysDimensionEnum.Period.getNumber()), entityNode.getId());
		}
		return false;
	}

	private List<String> getRowAdnColDims(boolean isRow) {
		List<String> dims = new ArrayList<>(10);
		// The non-entity axis takes every model dimension except Entity, Process, Currency and the
		// page or hidden ones.
		if ((isRow && !isOpposite()) || (!isRow && isOpposite())) {
			String modelNum = MemberReader.findModelNumberById(getModelId());
			Collection<String> allDims = MemberReader.getDimensionShortNumber2NumberMap(modelNum).values();
			Map<String, JSONObject> pageAndHideDimMap = this.getPageAndHideDimMap();
			for (String dim : allDims) {
				if (!dim.equals(DimEntityNumEnum.PROCESS.getNumber())
						&& !dim.equals(DimEntityNumEnum.CURRENCY.getNumber())
						&& !dim.equals(DimEntityNumEnum.ENTITY.getNumber())
						&& !pageAndHideDimMap.containsKey(dim)) {
					dims.add(dim);
				}
			}
		} else {
			// The entity axis is always Entity, Process, Currency in this order; many methods read
			// positions 0, 1 and 2 relying on it.
			dims.addAll(Arrays.asList(DimEntityNumEnum.ENTITY.getNumber(), DimEntityNumEnum.PROCESS.getNumber(),
					DimEntityNumEnum.CURRENCY.getNumber()));
		}
		return dims;
	}

    @SuppressWarnings("unchecked")
    private List<List<String>> getRowsAndCols(boolean isRow) {
        List<String> rowDims = getRowAdnColDims(isRow);
        List<List<String>> res = new ArrayList<>(10);
        Set<String> contains = new HashSet<>(16);
        //取所选单元格上的维度成员，否则取组织、流程、币种；缺少任一维度的单元格跳过
        if ((isRow && !isOpposite()) || (!isRow && isOpposite())) {
            // Non-entity combinations come from the caller's selected cells. A cell missing any
            // axis dimension is skipped, and duplicates are removed by comparing list text.
            List<Map<String, Object>> selectDimCell = (List<Map<String, Object>>) this.getFormCustomParam("selectDimCell");
            cellLoop:
            for (Map<String, Object> cell : selectDimCell) {
                List<String> row = new ArrayList<>(10);
                for (String dim : rowDims) {
                    if (cell.get(dim) == null) {
                        continue cellLoop;
                    }
                    row.add(cell.get(dim).toString());
                }
                String rowStr = row.toString();
                if (contains.add(rowStr))
                    res.add(row);
            }
        } else {
            // Entity-axis triples come from getOrgProcessCurrency, deduplicated the same way.
            for (Tuple<String, String, String> tuple : getOrgProcessCurrency()) {
                List<String> list = new ArrayList<>(3);
                list.add(tuple.p1);
                list.add(tuple.p2);
                list.add(tuple.p3);
                String rowStr = list.toString();
                if (contains.add(rowStr)) {
                    res.add(list);
                }
            }
        }

        return res;
    }

    @SuppressWarnings("unchecked")
    private List<Tuple<String, String, String>> getOrgProcessCurrency() {
        List<Map<String, Object>> selectDimCell = (List<Map<String, Object>>) this.getFormCustomParam("selectDimCell");
        getPageAndHideDimMap();
        List<Tuple<String, String, String>> tuples = new ArrayList<>(10);

        // Only the first selected cell's keys decide whether entity, process or currency vary per
        // cell.
        Set<String> rowColDims = selectDimCell.get(0).keySet();

        Long orgId = (Long) getView().getFormShowParameter().getCustomParam("orgId");
        IDNumberTreeNode treeNode = MemberReader.findEntityMemberById(getModelId(), orgId);

        if (rowColDims.contains(DimEntityNumEnum.ENTITY.getNumber())
                || rowColDims.contains(DimEntityNumEnum.PROCESS.getNumber()) ||
                rowColDims.contains(DimEntityNumEnum.CURRENCY.getNumber())) {
            for (Map<String, Object> map : selectDimCell) {

                // A cell without one of the three takes the page member stored by addF7Items.
                Object entity = map.getOrDefault(DimEntityNumEnum.ENTITY.getNumber(), getPageCache().get("pageEntity"));
                Object process = map.getOrDefault(DimEntityNumEnum.PROCESS.getNumber(), getPageCache().get("pageProcess"));
                Object currency = map.getOrDefault(DimEntityNumEnum.CURRENCY.getNumber(), getPageCache().get("pageCurrency"));

                IDNumberTreeNode entityNode = MemberReader.findEntityMemberByNum(getModelNumber(), entity.toString());
                if (treeNode.getNumber().equals(entity.toString()))
                    entityNode = treeNode;
                // Entity and currency are converted for the process by TransMemberUtil, while the
                // process itself is kept as given.
                Pair<String, String> pair = TransMemberUtil.getTransOrgAndCurbyOrgId(entityNode, getModelId(), process.toString(), currency.toString());
                tuples.add(Tuple.create(pair.p1, process.toString(), pair.p2));
            }
        } else {
            // When none of the three is on an axis, a single triple made of the page members is
            // used.
            tuples.add(Tuple.create(getPageCache().get("pageEntity"),
                    getPageCache().get("pageProcess"),
                    getPageCache().get("pageCurrency")));
        }
        return tuples;
    }

    @SuppressWarnings("unchecked")
    private Map<String, JSONObject> getPageAndHideDimMap() {
        Map<String, JSONObject> pageMemberMap = (Map<String, JSONObject>) getFormCustomParam("pageMemberMap");

        // Hidden members overwrite page members of the same dimension.
        Map<String, JSONObject> res = new HashMap<>(pageMemberMap);
        res.putAll((Map<? extends String, ? extends JSONObject>) getFormCustomParam("hideMemberMap"));
        return res;
    }

    // 开穿数据链：非叶子流程按流程结构或特殊规则开穿，叶子流程按特殊规则开穿
    private List<List<DataTraceNode>> getNextLevel(DataTraceNode entityNode, String process, String currency) {
        List<List<DataTraceNode>> res = new ArrayList<>(10);
        String modelNum = MemberReader.findModelNumberById(getModelId());
        IDNumberTreeNode processNode = MemberReader.findProcessMemberByNum(modelNum, process);
        // Without a scheme, parent processes drill by special rules for ADJT/EJET, Rpt, ARPT and
        // DIF, and otherwise into their child processes.
        if (!processNode.isLeaf()) {
            switch (processNode.getNumber()) {
                case "ADJT":
                case "EJET":
                    return openOnEJETOrADJT(entityNode, currency, processNode);
                case "Rpt":
                    return openOnRpt(entityNode, processNode, currency);
                case "ARPT":
                    return openOnARPT(entityNode, currency);
                case "DIF":
                    return openOnDIF(entityNode, currency);
                default:
            }
            //按照流程结构开穿
            return openByProcess(entityNode, processNode, currency);
        } else {//叶子节点
            // Leaf processes drill only for EIRpt, IRpt and TRANSFER_PROCESS_1 keys; every other
            // leaf returns an empty list.
            if ("EIRpt".equals(processNode.getNumber())) {
                return openOnEIRpt(entityNode, currency, processNode);
            }
            if ("IRpt".equals(processNode.getNumber())) {
                return openOnIRpt(entityNode, currency, processNode);
            }
            //SADJ/SCADJ/SCCADJ/SEJE/SRPT 开穿到下级单位的 ADJ/CADJ/CCADJ/EJE/Rpt
            if (TRANSFER_PROCESS_1.containsKey(processNode.getNumber())) {
                return onTransferProcess(entityNode, currency, processNode);
            }
        }
        return res;
    }

    private List<List<DataTraceNode>> onTransferProcess(DataTraceNode entityNode,
                                                        String currency, IDNumberTreeNode processNode) {
        List<List<DataTraceNode>> res = new ArrayList<>(10);
        String modelNum = MemberReader.findModelNumberById(getModelId());
        IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(modelNum, currency);
        //SADJ/SCADJ/SCCADJ/SEJE/SRPT 开穿到下级单位的 ADJ/CADJ/CCADJ/EJE/Rpt
        if (TRANSFER_PROCESS_1.containsKey(processNode.getNumber())) {
            // Example: SADJ on E with valid children E1 and E2 gives (E1, ADJ, currency) and (E2,
            // ADJ, currency).
            for (IDNumberTreeNode entityChild : getValidChildNodeList(entityNode)) {
                res.add(Lists.newArrayList(getDataTraceNode(entityChild),
                        getDataTraceNode(MemberReader.findProcessMemberByNum(getModelNumber(), TRANSFER_PROCESS_1.get(processNode.getNumber()))),
                        getDataTraceNode(currencyNode)));
            }
        }
        return res;
    }

    // 按照方案开穿数据链，未选择方案或方案未配置该流程时按默认规则开穿
    private List<List<DataTraceNode>> getNextLevelByScheme(DataTraceNode entityNode, String process, String currency) {
        //获取当前选中节点
        String selectedNodeId = getPageCache().get("treeFocusNodeId");
        if (StringUtils.isEmpty(selectedNodeId)) {//未选择方案
            return getNextLevel(entityNode, process, currency);
        } else {
            //叶子单位的 EIRpt 不再开穿
            if (entityNode.isLeaf() && process.equals("EIRpt")) {
                // A leaf entity on EIRpt returns nothing here, before any scheme entry is read.
                return Collections.emptyList();
            }
            //获取配置的穿透路径
            List<String> res = getSchemeProcessList(process, selectedNodeId);

            // A process without a configured path in the scheme falls back to the built-in rules.
            if (res.isEmpty()) {
                return getNextLevel(entityNode, process, currency);
            } else {
                return transferToNodeList(entityNode, process, res, currency);

            }
        }
    }

    //获取方案中该流程配置的开穿路径，未配置时返回空
    @SuppressWarnings("unchecked")
    private List<String> getSchemeProcessList(String process, String selectedNodeId) {
        // Memoized by process only; the scheme id is not part of the key, so the first scheme read
        // in a request serves every later lookup. Returns the first matching entry's expandpath
        // split by commas.
        return (List<String>) ThreadCache.get("scheme:" + process,
                () -> {
                    if (StringUtils.isEmpty(selectedNodeId)) {
                        return null;
                    }
                    DynamicObject scheme = DataTraceSchemeUtils.querySchemeById(getModelId(), selectedNodeId);
                    if (scheme != null) {
                        DynamicObjectCollection entryentity = scheme.getDynamicObjectCollection("entryentity");
                        if (entryentity.isEmpty()) {
                            return Collections.emptyList();
                        }
                        boolean noneMatch = entryentity.stream().noneMatch(dyn -> process.equals(dyn.getString("process.number")));
                        if (noneMatch) {
                            return Collections.emptyList();
                        }
                        Optional<DynamicObject> first = entryentity.stream().filter(dyn -> process.equals(dyn.getString("process.number"))).findFirst();
                        if (first.isPresent()) {
                            if (StringUtils.isEmpty(first.get().getString("expandpath"))) {
                                return Collections.emptyList();
                            } else {
                                return Arrays.asList(first.get().getString("expandpath").split(","));
                            }
                        } else {
                            return Collections.emptyList();
                        }
                    } else {
                        // Thrown when the focused scheme no longer exists, telling the user to
                        // choose another one.
                        throw new KDBizException(ResManager.loadKDString("方案已经删除，请选择新的方案重试。", "LinkDataTracePlugin_15", "fi-bcm-formplugin", new Object[0]));
                    }
                });
    }

    @SuppressWarnings("unchecked")
    private boolean getSchemeProcessIsFinal(String process, String selectedNodeId) {
        // Memoized per scheme id: the set of process numbers whose entries are flagged final.
        return ((Set<String>) ThreadCache.get("getSchemeProcessFinalSet" + selectedNodeId,
                () -> {
                    Set<String> set = new HashSet<>(16);
                    DynamicObject scheme = DataTraceSchemeUtils.querySchemeById(getModelId(), selectedNodeId);
                    if (scheme != null) {
                        DynamicObjectCollection entryentity = scheme.getDynamicObjectCollection("entryentity");

                        for (DynamicObject dyn : entryentity) {
                            if (dyn.getBoolean("isfinal")) {
                                set.add(dyn.getString("process.number"));
                            }
                        }
                        return set;
                    } else {
                        throw new KDBizException(ResManager.loadKDString("方案已经删除，请选择新的方案重试。", "LinkDataTracePlugin_15", "fi-bcm-formplugin", new Object[0]));
                    }
                })).contains(process);
    }

    // 把多个流程，转成nodelist
    private List<List<DataTraceNode>> transferToNodeList(DataTraceNode entityNode, String srcProcess, List<String> processList, String currency) {
        List<List<DataTraceNode>> res = new ArrayList<>(10);
        String modelNum = MemberReader.findModelNumberById(getModelId());
        Table<String, String, Boolean> allStructInfo = getAllStructInfo();
        Map<Long, String> mdsMap = geAllMergeDs();
        for (String process : processList) {
            // The merge data source of the entity's base node decides which processes are skipped,
            // as in openByProcess.
            String ownType = mdsMap.get(entityNode.getBaseNodeId());
            if ((MergeDataSourceEnum.CSTE.getIndex().equals(ownType) && CSTE_NO_PROCESS.contains(process))
                    || !MergeDataSourceEnum.CSTE.getIndex().equals(ownType) && "CSTE".equals(process)) { // CSTE 单位跳过 EJET/SRPT/ADJT，非 CSTE 单位跳过 CSTE
                continue;
            }

            IDNumberTreeNode processNode = MemberReader.findProcessMemberByNum(modelNum, process);
            DataTraceNode processTraceNode = getDataTraceNode(processNode);
            IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(modelNum, currency);
            DataTraceNode currencyTraceNode = getDataTraceNode(currencyNode);
            // 从 EIRpt/SRPT/ERpt 开穿到 Rpt，或从 EIRpt 开穿到 CCTotal 时按叶子流程处理
            boolean isFromEIRpt = (srcProcess.equals("EIRpt") || srcProcess.equals("SRPT")
                    || srcProcess.equals("ERpt")) && "Rpt".equals(process);
            boolean isFromEIRptATTotal = srcProcess.equals("EIRpt") && "CCTotal".equals(process);
            // IRpt in a foreign currency stays on the same entity and switches to the entity's own
            // currency. Example: IRpt in USD for a CNY entity gives each target process in CNY.
            if (srcProcess.equals("IRpt") && !currency.equals(entityNode.getCurrency())) {
                res.add(Lists.newArrayList(entityNode,
                        processTraceNode,
                        getDataTraceNode(MemberReader.findCurrencyMemberByNum(modelNum, entityNode.getCurrency()))));
                continue;
            } else if (processNode.isLeaf() || isFromEIRpt || isFromEIRptATTotal) {
                // On a leaf entity the triple stays on it; EIRpt and ERAdj use the entity's own
                // currency.
                if (entityNode.isLeaf()) {
                    if ("EIRpt".equals(processNode.getNumber()) ||
                            "ERAdj".equals(processNode.getNumber())) {//EIRpt/ERAdj 取单位自身币种
                        res.add(Lists.newArrayList(entityNode,
                                processTraceNode,
                                getDataTraceNode(MemberReader.findCurrencyMemberByNum(modelNum, entityNode.getCurrency()))));
                    } else {
                        res.add(Lists.newArrayList(entityNode,
                                processTraceNode,
                                currencyTraceNode));
                    }

                } else {
                    if (OrgRelaProcessMembPool.isRelaProcess(process) || isFromEIRpt || isFromEIRptATTotal) {//开穿到参与合并的下级单位
                        for (IDNumberTreeNode entityChild : getValidChildNodeList(entityNode)) {
                            // A child is included unless the merge structure marks it explicitly
                            // as not merged; a missing entry counts as merged.
                            Boolean isMerge = allStructInfo.get(entityChild.getParent().getNumber(), entityChild.getNumber());
                            if (!Boolean.FALSE.equals(isMerge)) {
                                res.add(Lists.newArrayList(getDataTraceNode(entityChild),
                                        processTraceNode,
                                        currencyTraceNode));
                            }
                        }
                    } else {// 当前单位的流程
                        if ("EIRpt".equals(processNode.getNumber())) {
                            res.add(Lists.newArrayList(entityNode,
                                    processTraceNode,
                                    getDataTraceNode(MemberReader.findCurrencyMemberByNum(modelNum, entityNode.getCurrency()))));
                        } else {
                            res.add(Lists.newArrayList(entityNode,
                                    processTraceNode,
                                    currencyTraceNode));
                        }

                    }
                }
            } else {
                // A parent target process keeps entity and currency; its own expansion drills
                // further later.
                res.add(Lists.newArrayList(entityNode,
                        processTraceNode,
                        currencyTraceNode));
            }
        }
        return res;
    }

    //RptDS 开穿到 EIRpt，单位、币种不变
    private List<List<IDNumberTreeNode>> openOnRptDS(IDNumberTreeNode entityNode, String currency) {
        List<List<IDNumberTreeNode>> res = new ArrayList<>(10);
        String modelNum = MemberReader.findModelNumberById(getModelId());
        IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(modelNum, currency);
        res.add(Lists.asList(entityNode,
                MemberReader.findProcessMemberByNum(modelNum, "EIRpt"),
                new IDNumberTreeNode[]{currencyNode}));
        return res;
    }

    private List<List<DataTraceNode>> openByProcess(DataTraceNode entityNode, IDNumberTreeNode processNode, String currency) {
        List<List<DataTraceNode>> res = new ArrayList<>(10);
        String modelNum = MemberReader.findModelNumberById(getModelId());
        IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(modelNum, currency);
        DataTraceNode currencyTraceNode = getDataTraceNode(currencyNode);
        Table<String, String, Boolean> allStructInfo = getAllStructInfo();
        Map<Long, String> mdsMap = geAllMergeDs();
        // One triple per child process, except the ones excluded by the CSTE rule.
        for (IDNumberTreeNode child : processNode.getChildren()) {//子流程
            String ownType = mdsMap.get(entityNode.getBaseNodeId());
            if ((MergeDataSourceEnum.CSTE.getIndex().equals(ownType) && CSTE_NO_PROCESS.contains(child.getNumber()))
                    || !MergeDataSourceEnum.CSTE.getIndex().equals(ownType) && "CSTE".equals(child.getNumber())) {
                continue;
            }

            List<IDNumberTreeNode> children = getValidChildNodeList(entityNode);//子级单位
            // A related-company leaf process on an entity with valid children moves to each merged
            // child; otherwise it stays on the entity.
            if (child.isLeaf() && OrgRelaProcessMembPool.isRelaProcess(child.getNumber()) && !children.isEmpty()) {
                for (IDNumberTreeNode entityChild : children) {
                    Boolean isMerge = allStructInfo.get(entityChild.getParent().getNumber(), entityChild.getNumber());
                    if (!Boolean.FALSE.equals(isMerge)) {
                        res.add(Lists.newArrayList(getDataTraceNode(entityChild), getDataTraceNode(child), currencyTraceNode));
                    }
                }
            } else {
                res.add(Lists.newArrayList(entityNode, getDataTraceNode(child), currencyTraceNode));
            }
        }
        return res;
    }

    //按流程 dSeq 倒序排列
    private List<List<DataTraceNode>> openOnRpt(DataTraceNode entityNode, IDNumberTreeNode processNode, String currency) {
        List<List<DataTraceNode>> list = openByProcess(entityNode, processNode, currency);
        // Orders the Rpt children by descending display sequence dSeq. Example: dSeq 1, 3, 2
        // becomes 3, 2, 1.
        list.sort((o1, o2) -> getIDNumberTreeNode(o2.get(1)).getdSeq() -
                getIDNumberTreeNode(o1.get(1)).getdSeq());
        return list;
    }

    private List<List<DataTraceNode>> openOnARPT(DataTraceNode entityNode, String currency) {
        String modelNum = MemberReader.findModelNumberById(getModelId());
        List<List<DataTraceNode>> res = new ArrayList<>(10);
        IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(modelNum, currency);
        DataTraceNode currencyTraceNode = getDataTraceNode(currencyNode);
        res.add(Lists.newArrayList(entityNode,
                getDataTraceNode(MemberReader.findProcessMemberByNum(modelNum, "Rpt")),
                currencyTraceNode));
        res.add(Lists.newArrayList(entityNode,
                getDataTraceNode(MemberReader.findProcessMemberByNum(modelNum, "ADJ")),
                currencyTraceNode));
        return res;
    }

    private List<List<DataTraceNode>> openOnDIF(DataTraceNode entityNode, String currency) {
        String modelNum = MemberReader.findModelNumberById(getModelId());

        List<List<DataTraceNode>> res = new ArrayList<>(10);
        IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(modelNum, currency);
        DataTraceNode currencyTraceNode = getDataTraceNode(currencyNode);
        res.add(Lists.newArrayList(entityNode,
                getDataTraceNode(MemberReader.findProcessMemberByNum(modelNum, "ERAdj")),
                currencyTraceNode));
        res.add(Lists.newArrayList(entityNode,
                getDataTraceNode(MemberReader.findProcessMemberByNum(modelNum, "ADJT")),
                currencyTraceNode));
        res.add(Lists.newArrayList(entityNode,
                getDataTraceNode(MemberReader.findProcessMemberByNum(modelNum, "EJET")),
                currencyTraceNode));
        return res;
    }

    // ADJT/EJET：子流程中的 SADJ/SCADJ/SCCADJ/SEJE/SRPT 开穿到下级单位，另加当前单位的 DADJ/DEJE
    private List<List<DataTraceNode>> openOnEJETOrADJT(DataTraceNode entityNode, String currency, IDNumberTreeNode processNode) {
        List<List<DataTraceNode>> res = new ArrayList<>(10);
        String modelNum = MemberReader.findModelNumberById(getModelId());
        IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(modelNum, currency);
        DataTraceNode currencyTraceNode = getDataTraceNode(currencyNode);
        for (IDNumberTreeNode child : processNode.getChildren()) {
            if (TRANSFER_PROCESS_1.containsKey(child.getNumber())) {
                for (IDNumberTreeNode entityChild : getValidChildNodeList(entityNode)) {
                    res.add(Lists.newArrayList(getDataTraceNode(entityChild),
                            getDataTraceNode(MemberReader.findProcessMemberByNum(getModelNumber(), TRANSFER_PROCESS_1.get(child.getNumber()))),
                            currencyTraceNode));
                }
            }
        }
        String newProcess = "ADJT".equals(processNode.getNumber()) ? "DADJ" : "DEJE";
        res.add(Lists.newArrayList(entityNode,
                getDataTraceNode(MemberReader.findProcessMemberByNum(modelNum, newProcess)),
                currencyTraceNode));
        return res;
    }

    private List<List<DataTraceNode>> openOnEIRpt(DataTraceNode entityNode, String currency, IDNumberTreeNode processNode) {
        List<List<DataTraceNode>> res = new ArrayList<>(10);
        String modelNum = MemberReader.findModelNumberById(getModelId());
        Map<Long, String> mdsMap = geAllMergeDs();
        String ownType = mdsMap.get(entityNode.getBaseNodeId());
        IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(modelNum, currency);
        DataTraceNode currencyTraceNode = getDataTraceNode(currencyNode);
        if (MergeDataSourceEnum.CSTE.getIndex().equals(ownType)) {
            res.add(Lists.newArrayList(entityNode,
                    getDataTraceNode(MemberReader.findProcessMemberByNum(modelNum, "CSTE")),
                    currencyTraceNode));
        } else {
            res.add(Lists.newArrayList(entityNode,
                    getDataTraceNode(MemberReader.findProcessMemberByNum(modelNum, "SRPT")),
                    currencyTraceNode));
            res.add(Lists.newArrayList(entityNode,
                    getDataTraceNode(MemberReader.findProcessMemberByNum(modelNum, "ADJT")),
                    currencyTraceNode));
            res.add(Lists.newArrayList(entityNode,
                    getDataTraceNode(MemberReader.findProcessMemberByNum(modelNum, "EJET")),
                    currencyTraceNode));
        }
        return res;
    }

    private List<List<DataTraceNode>> openOnIRpt(DataTraceNode entityNode, String currency, IDNumberTreeNode processNode) {
        List<List<DataTraceNode>> res = new ArrayList<>(10);
        String modelNum = MemberReader.findModelNumberById(getModelId());

        IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(modelNum, entityNode.getCurrency());
        DataTraceNode currencyTraceNode = getDataTraceNode(currencyNode);
        // A query currency other than the entity's own drills to ERAdj and EIRpt in the entity's
        // currency.
        if (!currency.equals(entityNode.getCurrency())) {//if record currency and query currency are different
            res.add(Lists.newArrayList(entityNode, getDataTraceNode(MemberReader.findProcessMemberByNum(modelNum, "ERAdj")), currencyTraceNode));
            res.add(Lists.newArrayList(entityNode, getDataTraceNode(MemberReader.findProcessMemberByNum(modelNum, "EIRpt")), currencyTraceNode));
        } else if (!entityNode.isLeaf()) {//if has children
            // In its own currency, a non-leaf entity drills like EIRpt; a leaf entity returns
            // nothing.
            return openOnEIRpt(entityNode, currency, processNode);
        }
        return res;
    }

    private void addRowAndColFilter(Sheet sheet, Map<String, Set<String>> listMap) {
        List<HeadObject> headObjects = new ArrayList<>(sheet.getColHeader().getObjects());
        headObjects.addAll(sheet.getRowHeader().getObjects());
        headObjects.forEach(headObject -> {
            if (headObject != null) {
                headObject.getAllMemberMap().forEach((key, val) -> {
                    // Collects every header member per dimension. Only the switched process number
                    // is added, and entities with a parent also add "parent_child".
                    listMap.putIfAbsent(key, new HashSet<>(10));
                    String number = val.getOrDefault("number", "").toString();
                    if (key.equals(SysDimensionEnum.Process.getNumber())) {
                        number = switchProcess(number);
                    }
                    listMap.get(key).add(number);
                    //组织为主体穿透时 需要添加拼接key
                    if (key.equals(DimEntityNumEnum.ENTITY.getNumber()) && !Objects.isNull(val.get("parentNum"))&&StringUtils.isNotEmpty(val.get("parentNum").toString())) {
                        listMap.get(key).add(val.get("parentNum").toString()+"_"+val.get("number").toString());
                    }
                });
            }
        });
    }

    private void addPageFilter(SelectCommandInfo queryInfo) {
        Map<String, JSONObject> pageMemberMap = getPageAndHideDimMap();

        // Each page or hidden member becomes a single-member filter; a process page member is
        // switched to its stored form.
        for (Map.Entry<String, JSONObject> entry : pageMemberMap.entrySet()) {
            String entityNumber = MemberReader.getEntityNumberByDim(MemberReader.findModelNumberById(getModelId()), entry.getKey());
            String f7Key = sugarF7Key(entityNumber, entry.getKey());
            if (getModel().getDataEntityType().getProperties().containsKey(f7Key)) {
                Object value = getModel().getValue(f7Key);
                if (value instanceof DynamicObject) {
                    String memNum = ((DynamicObject) value).getString("number");
                    if (entry.getKey().equals(SysDimensionEnum.Process.getNumber())) {
                        memNum = switchProcess(memNum);//if ir,era, switch
                    }
                    queryInfo.addFilter(entry.getKey(), new String[]{memNum});// add page filter.
                }
            }
        }
    }

    private void addPageFilter(SQLBuilder queryInfo) {
        Map<String, JSONObject> pageMemberMap = getPageAndHideDimMap();

        // Same page filtering as the SelectCommandInfo variant, applied to the SQLBuilder used for
        // intercompany queries.
        for (Map.Entry<String, JSONObject> entry : pageMemberMap.entrySet()) {
            String entityNumber = MemberReader.getEntityNumberByDim(MemberReader.findModelNumberById(getModelId()), entry.getKey());
            String f7Key = sugarF7Key(entityNumber, entry.getKey());
            if (getModel().getDataEntityType().getProperties().containsKey(f7Key)) {
                Object value = getModel().getValue(f7Key);
                if (value instanceof DynamicObject) {
                    String memNum = ((DynamicObject) value).getString("number");
                    if (entry.getKey().equals(SysDimensionEnum.Process.getNumber())) {
                        memNum = switchProcess(memNum);//if ir,era, switch
                    }
                    queryInfo.addFilter(entry.getKey(), new String[]{memNum});// add page filter.
                }
            }
        }
    }

    /**
     * get process number corresponding to next level
     */
    private String switchProcess(String process) {
        // Memoized per process number; any number other than EIRpt and ERAdj is returned
        // unchanged.
        return (String) ThreadCache.get("switchProcess" + process, () -> {
            String res = process;
            if ("EIRpt".equals(process)) {
                res = "IRpt";
            } else if ("ERAdj".equals(process)) {
                res = "RAdj";
            }
            return res;
        });
    }

    /**
     * event click
     *
     * @param evt click event
     */
    @Override
    public void click(EventObject evt) {
        String itemKey = ((Button) evt.getSource()).getKey();
        switch (itemKey) {
            case "show_more":
                // Shows the extra page-dimension panel and swaps which toggle button is visible.
                this.getView().setVisible(true, "morefieldsetpanel" ,"show_less");
                this.getView().setVisible(false, "show_more");
                break;
            case "show_less":
                this.getView().setVisible(false,  "morefieldsetpanel","show_less");
                this.getView().setVisible(true, "show_more");
                break;
            case "btn_addscheme":
                openSchemeView(true);
                break;
            case "btn_editscheme":
                openSchemeView(false);
                break;
            case "btn_setdefault":
                // Every scheme change rebuilds the tree so icons, order and focus match the saved
                // data.
                setDefaultScheme();
                initLeftTree();
                break;
            case "btn_up":
            case "btn_down":
                changeSchemeSeq(itemKey);
                initLeftTree();
                break;
            case "btn_delscheme":
                delScheme();
                initLeftTree();
                break;
            default:
                break;
        }
    }

    /**
     * 方案上下移动
     * @param action
     */
    private void changeSchemeSeq(String action){
        String selectNodeId = getPageCache().get("treeFocusNodeId");
        if (StringUtils.isEmpty(selectNodeId)) {
            getView().showTipNotification(ResManager.loadKDString("请选择方案后再操作。", "LinkDataTracePlugin_9", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        // The index comes from the order cached when the tree was built, which must match the
        // displayed order.
        LinkedList<String> nodeSeqList = (LinkedList<String>) ObjectSerialUtil.deSerializedBytes(getView().getPageCache().get("schemeSortCache"));
        TreeView leftTree = getView().getControl("schemetree");
        int indexOfSelect = -1;
        for(int i = 0; i < nodeSeqList.size();i++){
            if(selectNodeId.equals(nodeSeqList.get(i))){
                indexOfSelect = i;
                break;
            }
        }

        String exchangeNodeId = "";
        if("btn_up".equals(action)){
            // Moving up is refused at index 0 or 1, because the first node cannot move and the
            // second cannot pass it.
            if(indexOfSelect <= 1){
                getView().showTipNotification(ResManager.loadKDString("预置方案或者第二行无法上移。", "LinkDataTracePlugin_11", "fi-bcm-formplugin", new Object[0]));
                return;
            }else {
                exchangeNodeId = nodeSeqList.get(indexOfSelect - 1);
            }
        }else if("btn_down".equals(action)){
            // Moving down is refused for the first node and for the last one.
            if(indexOfSelect == 0 || indexOfSelect == nodeSeqList.size() - 1){
                getView().showTipNotification(ResManager.loadKDString("预置方案或者最后一行无法下移。", "LinkDataTracePlugin_12", "fi-bcm-formplugin", new Object[0]));
                return;
            }else {
                exchangeNodeId = nodeSeqList.get(indexOfSelect + 1);
            }
        }

        DynamicObject[] schemes = BusinessDataServiceHelper.load("bcm_datatracescheme", "id,seqnum", new QFilter[]{new QFilter("id", "in", Arrays.asList(LongUtil.toLong(selectNodeId), LongUtil.toLong(exchangeNodeId)))});
        // Both schemes must still exist; otherwise the user is asked to refresh.
        if(schemes.length != 2){
            getView().showTipNotification(ResManager.loadKDString("方案列表已被发生变化，请刷新后重试。", "LinkDataTracePlugin_13", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // Swaps the two seqnum values and saves both, so the tree query ordered by seqnum shows
        // the new order.
        int tempSeq = schemes[0].getInt("seqnum");
        schemes[0].set("seqnum", schemes[1].get("seqnum"));
        schemes[1].set("seqnum", tempSeq);
        SaveServiceHelper.save(schemes);
    }

    /**
     * 删除方案
     */
    private void delScheme(){
        String selectNodeId = getPageCache().get("treeFocusNodeId");
        if (StringUtils.isEmpty(selectNodeId)) {
            getView().showTipNotification(ResManager.loadKDString("请选择方案后再操作。", "LinkDataTracePlugin_9", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        DynamicObject query = QueryServiceHelper.queryOne("bcm_datatracescheme", "number,isdefault,creator", new QFBuilder("id","=",LongUtil.toLong(selectNodeId)).toArray());
        if(query == null){
            return;
        }
        // The preset scheme and the default scheme are never deleted.
        if("preScheme".equals(query.getString("number"))){
            getView().showTipNotification(ResManager.loadKDString("预置方案不能删除。", "LinkDataTracePlugin_10", "fi-bcm-formplugin", new Object[0]));
            return;
        }else if(query.getBoolean("isdefault")){
            getView().showTipNotification(ResManager.loadKDString("默认方案不能删除。", "LinkDataTracePlugin_14", "fi-bcm-formplugin", new Object[0]));
            return;
        }else if(RequestContext.get().getCurrUserId() != query.getLong("creator")&&!isCurModelAdmin(getModelId())){
            getView().showTipNotification(ResManager.loadKDString("仅创建人与体系管理员支持删除自定义方案。", "LinkDataTracePlugin_18", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        DeleteServiceHelper.delete(BusinessDataServiceHelper.newDynamicObject("bcm_datatracescheme").getDataEntityType(), new Object[]{selectNodeId});
    }

    /**
     * 设置默认方案
     */
    private void setDefaultScheme(){
        String selectNodeId = getPageCache().get("treeFocusNodeId");
        if (StringUtils.isEmpty(selectNodeId)) {
            getView().showTipNotification(ResManager.loadKDString("请选择方案后再操作。", "LinkDataTracePlugin_9", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if (!isCurModelAdmin(getModelId())) {
            getView().showTipNotification(ResManager.loadKDString("仅管理员可以操作，请联系体系管理员。", "LinkDataTracePlugin_17", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        DynamicObject newDyn = BusinessDataServiceHelper.loadSingle(selectNodeId, "bcm_datatracescheme");
        // Selecting the current default non-preset scheme changes nothing.
        if(newDyn.getBoolean("isdefault") && !"preScheme".equals(newDyn.getString("number"))){
            return;
        }
        newDyn.set("isdefault", true);
        // Clears the previous default non-preset scheme and saves both together, so at most one
        // such default remains.
        DynamicObject oldDyn = BusinessDataServiceHelper.loadSingleFromCache("bcm_datatracescheme", new QFilter[]{
                new QFilter("model", "=", getModelId()),
                new QFilter("isdefault", "=", true),
                new QFilter("number", "!=", "preScheme")
        });
        if(oldDyn != null) {
            oldDyn.set("isdefault", false);
            SaveServiceHelper.save(new DynamicObject[]{newDyn,oldDyn});
        }else {
            SaveServiceHelper.save(new DynamicObject[]{newDyn});
        }
    }

    /**
     * open edit page
     *
     * @param isNew is new maker
     */
    private void openSchemeView(boolean isNew) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_datatraceschemeedit");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        // Editing passes the focused scheme id; a new scheme opens the form empty.
        if(!isNew){
            formShowParameter.setCustomParam("bcm_datatracescheme", getPageCache().get("treeFocusNodeId"));
        }
        CloseCallBack ccb = new CloseCallBack(this,"openScheme");
        formShowParameter.setCloseCallBack(ccb);
        getView().showForm(formShowParameter);
    }

    /**
     * 树节点点击事件
     * @param evt
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String selectedNodeId = (String) evt.getNodeId();
        // The focus is stored before the rebuild so header markers and drill rules use the newly
        // selected scheme.
        getPageCache().put("treeFocusNodeId", selectedNodeId);
        refreshPage();
    }

    /**
     * Update the values in the grid and set hyperlinks on the cells
     *
     * @param result  Data map, key: dimension key, value: this key to get the amount
     * @param sheet   sheet
     */
    public List<Map<String, Object>> updateCellValues(Map<String, Object> result, Sheet sheet, int beginRow, int endRow, boolean isFMoney) {
        List<Map<String, Object>> cellValues = new ArrayList<>(16);
        List<Map<String, Object>> hyperCells = new ArrayList<>(10);//hyper cell
        Header rowHeader = sheet.getRowHeader();
        Header colHeader = sheet.getColHeader();
        List<String> rowDimNums = rowHeader.getDimNums();
        int rowDimSize = rowDimNums.size();
        List<String> colDimNums = colHeader.getDimNums();
        int maxColCount = sheet.getMaxColHeaderSize();

        boolean showDataSourceTag = isShowDataSourceTag();
        // Header rows come first, so rows before 0 would not exist.
        beginRow = Math.max(beginRow, 0);// guard against a negative beginRow
        for (int j = beginRow; j <= endRow; j++) {
            HeadObject rowHeadObj = rowHeader.get(j, false);
            for (int i = rowDimSize; i < maxColCount; i++) {
                HeadObject colHeadObj = colHeader.get(i, false);
                Object value = null;
                Map<String, String> dimMemMap = new LinkedHashMap<>(10);
                if (rowHeadObj != null && colHeadObj != null) {
                    String parent = "";
                    // Builds the lookup key in result order: row dimensions, then column
                    // dimensions, member numbers joined by "|". The entity's parentNum is
                    // remembered.
                    for (String rowDim : rowDimNums) {
                        Map<String, Object> res = (Map) rowHeadObj.getAllMemberMap().get(rowDim);
                        dimMemMap.put(rowDim, (String) res.get("number"));
                        if(DimEntityNumEnum.ENTITY.getNumber().equals(rowDim)){
                            parent = res.get("parentNum") == null ? "" : (String) res.get("parentNum");
                        }
                    }
                    for (String colDim : colDimNums) {
                        Map<String, Object> res = (Map) colHeadObj.getAllMemberMap().get(colDim);
                        dimMemMap.put(colDim, (String) res.get("number"));
                        if(DimEntityNumEnum.ENTITY.getNumber().equals(colDim)){
                            parent = res.get("parentNum") == null ? "" : (String) res.get("parentNum");
                        }
                    }
                    // For a related-company process the entity part becomes "parent_child" when a
                    // parent is known.
                    if(OrgRelaProcessMembPool.isRelaProcess(dimMemMap.get(DimEntityNumEnum.PROCESS.getNumber()))){
                        String entity = dimMemMap.get(DimEntityNumEnum.ENTITY.getNumber());
                        if(StringUtils.isNotEmpty(parent)) {
                            entity = parent + "_" + entity;
                            dimMemMap.put(DimEntityNumEnum.ENTITY.getNumber(), entity);
                        }
                    }
                    // The process is switched so EIRpt and ERAdj headers read IRpt and RAdj data.
                    // Example: E1, EIRpt, CNY, A1 reads key "E1|IRpt|CNY|A1".
                    dimMemMap.put(DimEntityNumEnum.PROCESS.getNumber(), switchProcess(dimMemMap.get(DimEntityNumEnum.PROCESS.getNumber())));
                    //get value
                    String key = String.join("|", dimMemMap.values());
                    value = result.get(key);
                }
                if (value != null) {
                    cellValues.add(SpreadEasyInvoker.packedUpdateCellMap(j, i, value));
                    if (isFMoney && !showDataSourceTag && pageDimIsLeaf()) {//set link only when data source tags are hidden and the page member is leaf
                        addHyperCell(j, i, dimMemMap, hyperCells);
                    }
                }
                // if there is no value, clear the previous cell value
                if (!isFMoney && value == null ) {
                    cellValues.add(SpreadEasyInvoker.packedUpdateCellMap(j, i, value));
                }
                if (isFMoney) {
                    // Money values are also stored in the sheet model; an empty value removes the
                    // existing cell from its row so the model holds no blank cells.
                    Cell cell = sheet.getCell(j, i, value != null);
                    if (cell != null) {
                        cell.setValue(value);
                        if (value == null) {
                            List<Cell> row = sheet.getRow(j);
                            row.set(row.indexOf(cell), null);
                        } else {
                            cell.setChangeVal(false);
                        }
                    }
                }
            }
        }
        // Hyperlinks for all qualifying cells are sent in one call and route to openAdjustForm.
        if (!hyperCells.isEmpty()) {
            new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey()).setHyperLinkCellSimple(hyperCells, "openAdjustForm");
        }
        return cellValues;
    }
	public void openAdjustForm() {

        if (!BcmFunPermissionHelper.isHasModelFuncPermToPage(this.getModelId(), "bcm_rptadjustquery_list")) {
            this.getView().showTipNotification(ResManager.loadKDString("无调整抵销分录查询列表的功能权限，无法使用该功能。", "DataTracePlugin_23", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        Sheet sheet = this.getEffectiveSheet();
        SpreadSelector selector = this.getSpreadSelector();
        int r = selector.getStartRow();
        int c = selector.getStartCol();
        Map<String,Pair<Long,String>> cellInfo =
                this.getCelInfo(sheet, getPageAndHideDimMapNow(), r, c);
        Map<String,String> dimMap = new HashMap(16);
        Map<String,Long> dimIdMap = new HashMap(16);
        for(Map.Entry<String, Pair<Long, String>> entry : cellInfo.entrySet()){
            dimMap.put(entry.getKey(), entry.getValue().p2);
            dimIdMap.put(entry.getKey(),entry.getValue().p1);
        }
        String processNum = dimMap.get(SysDimensionEnum.Process.getNumber());
        String auditNum = dimMap.get(SysDimensionEnum.AuditTrail.getNumber());
        IDNumberTreeNode processNode = MemberReader.findProcessMemberByNum(getModelNumber(), processNum);
        // The hyperlink does nothing for excluded processes, for a non-leaf EJE, or when the cell
        // has no audit trail.
        if (doNotShowHyperlink.contains(processNum) || ("EJE".equals(processNum) && !processNode.isLeaf()) || auditNum == null) {
            return;
        }
        Long auditId = dimIdMap.get(SysDimensionEnum.AuditTrail.getNumber());
        DynamicObjectCollection query = QueryServiceHelper.query(MemberReader.getEntityNumberByDim(getModelNumber(), SysDimensionEnum.AuditTrail.getNumber()),
                "datasource", new QFBuilder("id", "=", auditId).toArray());
        IDNumberTreeNode accountNode = MemberReader.findMemberByNumber(getModelNumber(), SysDimensionEnum.Account.getNumber(), dimMap.get(SysDimensionEnum.Account.getNumber()));
        // Continues only when the audit trail's datasource is the ENTRYADJUSTMENT index and the
        // account is a leaf.
        if (query.isEmpty() || !DataSourceEnum.ENTRYADJUSTMENT.getOIndex().equals(query.get(0).getString("datasource")) || !accountNode.isLeaf()) {
            return;
        }

        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setCustomParam("datatrace", 1);
        showParameter.setCustomParam("model", this.getModelId());
        showParameter.setCustomParam("KEY_MODEL_ID", String.valueOf(this.getModelId()));
        Long year = dimIdMap.get(SysDimensionEnum.Year.getNumber());
        showParameter.setCustomParam("year", year);
        showParameter.setCustomParam("yearName", MemberReader.findFyMemberById(this.getModelId(), year).getName());
        showParameter.setCustomParam("yearScope", "10");
        Long period = dimIdMap.get(SysDimensionEnum.Period.getNumber());
        showParameter.setCustomParam("period", period);
        showParameter.setCustomParam("periodName", MemberReader.findPeriodMemberById(this.getModelId(), period).getName());
        showParameter.setCustomParam("periodScope", "10");
        Long scenario = dimIdMap.get(SysDimensionEnum.Scenario.getNumber());
        showParameter.setCustomParam("scenario", scenario);
        showParameter.setCustomParam("scenarioName", MemberReader.findScenaMemberById(this.getModelId(), scenario).getName());
        showParameter.setCustomParam("scenarioScope", "10");
        IDNumberTreeNode entityNode=MemberReader.findEntityMemberById(this.getModelId(), dimIdMap.get(SysDimensionEnum.Entity.getNumber()));
        showParameter.setCustomParam("schemeId", entityNode.getProperty("cslscheme.id"));
        // Per dimension: Entity passes its number and mergeId for related processes. Dimensions
        // not in doNotIncludeSub get scope VALUE_90, and so do the remaining dimensions outside
        // FIX_HEAD. The rest keep "10", except the ADJE audit trail, which gets "30".
        for(Map.Entry<String,String> entry :  dimMap.entrySet()){
            String scope = "10";
            String dimNum = entry.getKey().toLowerCase();
            IDNumberTreeNode node = MemberReader.findMemberById(getModelId(), MemberReader.getEntityNumberByDim(getModelNumber(), entry.getKey()), dimIdMap.get(entry.getKey()));
            if (SysDimensionEnum.Entity.getNumber().equals(entry.getKey())) {
                if (OrgRelaProcessMembPool.isRelaProcess(dimMap.get(SysDimensionEnum.Process.getNumber()))){
                    showParameter.setCustomParam("mergeId", entityNode.getParent().getId());
                }
                showParameter.setCustomParam(dimNum + "Number", entry.getValue());
            } else if(!doNotIncludeSub.contains(entry.getKey()) && node.isLeaf()){
                scope = Integer.toString(RangeEnum.VALUE_90.getValue());
            } else if (SysDimensionEnum.Process.getNumber().equals(entry.getKey())) {
                // SADJ, SCADJ and SCCADJ are queried as ADJ, CADJ and CCADJ through processNumber.
                if (TRANSFER_PROCESS.containsKey(entry.getValue())) {
                    showParameter.setCustomParam(dimNum + "Number", TRANSFER_PROCESS.get(entry.getValue()));
                }
                String audiNum = dimMap.get(SysDimensionEnum.AuditTrail.getNumber());
                // EJE with one of these journal audit trails widens the process scope to "30".
                if ("EJE".equalsIgnoreCase(entry.getValue()) && ("ADJE".equalsIgnoreCase(audiNum) ||
                        "ManualJournal".equalsIgnoreCase(audiNum) ||
                        "AutoJournal".equalsIgnoreCase(audiNum) ||
                        "LinkageJournal".equalsIgnoreCase(audiNum))) {
                    scope = "30";
                }
                // ADJT sets a flag so the list treats the total specially.
                if ("ADJT".equalsIgnoreCase(entry.getValue())) {
                    showParameter.setCustomParam("specialAdjt", true);
                }
            } else if (!FIX_HEAD.contains(dimNum)) {
                scope = Integer.toString(RangeEnum.VALUE_90.getValue());
            } else if (SysDimensionEnum.AuditTrail.getNumber().equals(entry.getKey())
                    && "ADJE".equals(entry.getValue())){
                scope = "30";
            }
            showParameter.setCustomParam(entry.getKey().toLowerCase(), dimIdMap.get(entry.getKey()));
            showParameter.setCustomParam(entry.getKey().toLowerCase() + "Name", node.getName());
            showParameter.setCustomParam(entry.getKey().toLowerCase() + "Scope", scope);
        }
        showParameter.setCustomParam("status","3");
        showParameter.setBillFormId("bcm_rptadjustdata");
        showParameter.setFormId("bcm_rptadjustquery_edit");
        showParameter.setCaption(ResManager.loadKDString("调整抵销分录查询列表", "DataTracePlugin_12", "fi-bcm-formplugin", new Object[0]));
        String pageId = UUID.randomUUID().toString();
        showParameter.setPageId(pageId);
        XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), showParameter);
        this.getView().showForm(showParameter);
    }

	private void addHyperCell(int row, int col, Map<String, String> dimMemMap, List<Map<String, Object>> hyperCells) {
		String process = dimMemMap.get(DimTypesEnum.PROCESS.getNumber());
		// A cell without an audit trail member falls back to the page audit trail number.
		String audit = dimMemMap.get(DimTypesEnum.AUDITTRIAL.getNumber()) == null
				? getPageDimNum(DimTypesEnum.AUDITTRIAL.getNumber())
						: dimMemMap.get(DimTypesEnum.AUDITTRIAL.getNumber());

		boolean auditIsLeaf = MemberReader.findMemberByNumber(getModelNumber(), DimTypesEnum.AUDITTRIAL.getNumber(), audit)
				.isLeaf();

				boolean isHyper = false;
				String modelNumber = getModelNumber();
				// Only leaf audit trails whose datasource is Entry qualify, together with a
				// process in HYPER_PROCESS or a child of EJE.
				if (auditIsLeaf && checkAdjustAuditTrail(audit)) {
					if (!HYPER_PROCESS.contains(process)) {
						IDNumberTreeNode processNode = MemberReader.findProcessMemberByNum(modelNumber, process);
						if (processNode.getParent() != null && processNode.getParent().getNumber().equals("EJE")) {
							isHyper = true;
						}
					} else {
						isHyper = true;
					}
				}
				// Any non-leaf member outside process, audit trail and entity means aggregated
				// data, so no link is added.
				if (isHyper) {
					for (Map.Entry<String, String> entry : dimMemMap.entrySet()) {
						//存在汇总不允许穿透
						if (!entry.getKey().equals(DimTypesEnum.PROCESS.getNumber())
								&& !entry.getKey().equals(DimTypesEnum.AUDITTRIAL.getNumber())
								&& !entry.getKey().equals(DimTypesEnum.ENTITY.getNumber())) {
							if (!MemberReader.findMemberByNumber(modelNumber, entry.getKey(), entry.getValue()).isLeaf()) {
								isHyper = false;
								break;
							}
						}
					}
				}

				if (isHyper) {
					hyperCells.add(MapInitHelper.ofMap("r", row, "c", col, "rc", 1,
							"cc", 1));
				}
	}




	private void buildPageMeta() {
		// 页面元数据
		FlexPanelAp flexPanelAp = new FlexPanelAp();
		flexPanelAp.setKey("fieldsetpanelap");
		flexPanelAp.setGrow(0);
		flexPanelAp.setName(new LocaleString(ResManager.loadKDString("视点页面维", "AbstractMultiReportPlugin_36",
				"fi-bcm-formplugin", new Object[0])));
		flexPanelAp.setOverflow("visible");

		// 更多信息
		FlexPanelAp morFlexPanelAp = new FlexPanelAp();
		morFlexPanelAp.setKey("morefieldsetpanel");
		morFlexPanelAp.setGrow(0);
		morFlexPanelAp.setName(new LocaleString(ResManager.loadKDString("更多信息","AbstractMultiReportPlugin_37", "fi-bcm-formplugin", new Object[0])));
		morFlexPanelAp.setOverflow("visible");

		// addF7Items also stores the page entity, process, currency and audit trail numbers in the
		// page cache for getOrgProcessCurrency.
		TreeMap<Integer, EntryFieldAp> defaultDisplay = addF7Items(morFlexPanelAp);

		initDefaultDisplay(defaultDisplay, flexPanelAp);

		// The built panels replace the placeholder controls; the "more" panel starts hidden.
		getView().updateControlMetadata("fieldsetpanelap", flexPanelAp.createControl());
		getView().updateControlMetadata("morefieldsetpanel", morFlexPanelAp.createControl());
		getView().setVisible(false, new String[] { "morefieldsetpanel" });
		List<ControlAp<?>> items = new ArrayList<>(flexPanelAp.getItems());
		items.addAll(morFlexPanelAp.getItems());
		// Only keys that pass checkControlKeyPrefix are stored in f7MapFields, and later requests
		// re-add exactly these properties in bindCtrlMapping.
		StringJoiner joiner = new StringJoiner(";");
		items.forEach(item -> {
			if (checkControlKeyPrefix(getView(), item.getKey())) {
				joiner.add(item.getKey());
			}
		});
		// 缓存
		getPageCache().put("f7MapFields", joiner.toString());

		// The F7 properties must exist on the data entity before values can be set on them below.
		bindCtrlMapping();
		Map<String, JSONObject> pageMemberMap = getPageAndHideDimMap();

		// setValue
		String modelNum = MemberReader.findModelNumberById(getModelId());
		for (Map.Entry<String, JSONObject> entry : pageMemberMap.entrySet()) {
			String entityNumber = MemberReader.getEntityNumberByDim(modelNum, entry.getKey());
			String f7Key = sugarF7Key(entityNumber, entry.getKey());
			if (getModel().getDataEntityType().getProperties().containsKey(f7Key)) {

				// A p1 of 0 means no id was passed, so the member is found by its number in p2.
				if (Objects.equals(entry.getValue().get("p1"), 0)) {
					IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, entry.getKey(),
							entry.getValue().get("p2").toString());
					getModel().setValue(f7Key, node.getId());
				} else {
					getModel().setValue(f7Key, entry.getValue().get("p1"));
				}
			}
		}

	}

	private void bindCtrlMapping() {
		String f7MapFields = getPageCache().get("f7MapFields");
		if (StringUtils.isEmpty(f7MapFields)) {
			return;
		}
		String[] fields = f7MapFields.split(";");
		MainEntityType mainEntityType = getModel().getDataEntityType();
		DataEntityPropertyCollection props = mainEntityType.getProperties();

		setPageDimensionView(fields, mainEntityType, props, displaySequence);

	}

	private void setPageDimensionView(String[] fields, MainEntityType mainEntityType,
			DataEntityPropertyCollection props, Map<String, Integer> displaySequenceMap) {
		for (String field : fields) {
			// Only missing properties are added. Keys listed in displaySequence go to the main
			// panel, the rest to the "more" panel.
			if (!props.containsKey(field)) {
				if (displaySequenceMap.containsKey(field)) {
					DataEntityUtils.addBasedataF7ToMainEntity((Container) getControl("fieldsetpanelap"), mainEntityType, field,
							unpackEntityNumber(field), getModel(), getView());
				} else {
					DataEntityUtils.addBasedataF7ToMainEntity((Container) getControl("morefieldsetpanel"), mainEntityType, field,
							unpackEntityNumber(field), getModel(), getView());
				}
			}
		}
	}

	@Override
	public void onGetControl(OnGetControlArgs e) {
		super.onGetControl(e);
		String ctrlKey = e.getKey();

		// Non-F7 keys and "_id" keys keep their default control; only show_more and show_less are
		// replaced by link-style buttons.
		if (!checkControlKeyPrefix(getView(), ctrlKey) || ctrlKey.endsWith("_id")) {
			if ("show_more".equals(ctrlKey) || "show_less".equals(ctrlKey)) {
				// 自定义按钮需要变更控件对象
				ButtonAp btnMore = new ButtonAp();
				btnMore.setKey(ctrlKey);
				btnMore.setForeColor("#0000ff");
				btnMore.setButtonStyle(1);
				e.setControl(((ControlAp) btnMore).buildRuntimeControl());
			}
			return;
		}

		// Intercompany uses a plain base data field filtered by model instead of the single-member
		// selector.
		if (DimEntityNumEnum.INTERCOMPANY.getEntityNum().equals(ctrlKey)) {
			BasedataEdit bsEdit = getBosF7(ctrlKey);
			e.setControl(bsEdit);
			return;
		}

		// 从维度树对应关系取dimNumber
		String dimNumber = getDimNumberByCtrlKey(ctrlKey);

		BasedataEdit bsEdit = updateBasedataEdit(ctrlKey, dimNumber);
		e.setControl(bsEdit);
	}
	private void commonSelect(BeforeF7SelectEvent e, String ctrlKey) {
		FormShowParameter formShowParameter = e.getFormShowParameter();
		formShowParameter.setCaption(ResManager.loadKDString("成员选择","AbstractMultiReportPlugin_70", "fi-bcm-formplugin", new Object[0]));
		BasedataEditSingleMemberF7 bdEdit = (BasedataEditSingleMemberF7) e.getSource();
		QFilter modelFilter = new QFilter("model", "=", bdEdit.getModelId());
		QFilter numberFilter = new QFilter("number", "=", QueryDimensionServiceHelper.getDimNumberEgnoreCase(bdEdit.getDimNumber(), bdEdit.getModelId().longValue()));
		DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number,name,dseq,memberform", new QFilter[] { modelFilter, numberFilter });
		if (dimObj != null) {
			bdEdit.setDimId(dimObj.getLong("id"));
			bdEdit.setF7Value(dimObj.getInt("dseq"));
			bdEdit.setEntity(dimObj.getString("memberform"));
		}

		QFilter customFilter = bdEdit.getCustomFilter();

		// The period selector hides CurrentPeriod and LastPeriod, the year selector limits to
		// members under Year!AllYear. A user-defined selector limits to its own dimension's
		// subtree.
		if ("bcm_periodmembertree".equals(ctrlKey)) {
			customFilter.and(new QFilter("number", "<>", "CurrentPeriod"));
			customFilter.and(new QFilter("number", "<>", "LastPeriod"));
		} else if ("bcm_fymembertree".equals(ctrlKey)) {
			customFilter.and(new QFilter("longnumber", "like", "Year!AllYear!%"));
		} else if (ctrlKey.startsWith("bcm_userdefinedmembertree") && dimObj != null) {
			customFilter.and((new QFilter("longnumber", "like", dimObj.getString("number") + "!%")).or("number", "=", dimObj.getString("number")));
		}
	}

	private BasedataEdit updateBasedataEdit(String f7Key, String dimNumber) {
		// Entity uses the CUSTOM selector type and every other dimension the ROOT type.
		SingleF7TypeEnum type = DimTypesEnum.ENTITY.getNumber().equals(dimNumber) ? SingleF7TypeEnum.CUSTOM : SingleF7TypeEnum.ROOT;
		BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.getBasedataEditSingleMemberF7(this.getView(), this.getModel(), this.getModelId(), dimNumber, f7Key, e1 -> {

			this.commonSelect(e1, f7Key);
		}, false, type);
		QFilter qFilter = new QFilter("model", "=", getModelId());
		f7.setCustomFilter(qFilter);
		f7.setQFilter(qFilter);
		f7.setEntity(f7Key);
		f7.addAfterF7SelectListener(new AfterF7SelectListener() {
			@Override
			public void afterF7Select(AfterF7SelectEvent evt) {
				// After any member pick the plugin calls destory on itself.
				LinkDataTracePlugin.this.destory();
			}
		});
		return f7;
	}

	private String getDimNumberByCtrlKey(String ctrlKey) {
		String dimNumber = SysDimensionEnum.getDimNumberByMemberTreefrom(ctrlKey);
		// Falls back to the text after the last underscore of the control key, for example "x_abc"
		// gives "abc".
		return dimNumber != null ? dimNumber : ctrlKey.substring(ctrlKey.lastIndexOf("_") + 1);
	}

	/**
	 * 获取f7控件
	 */
	private BasedataEdit getBosF7(String ctrlKey) {
		BasedataEdit bsEdit = new BasedataEdit();
		bsEdit.setKey(ctrlKey);
		bsEdit.setModel(getModel());
		bsEdit.setView(this.getView());
		bsEdit.setFieldKey(ctrlKey);
		QFilter qFilter =new QFilter("model","=",getModelId());
		bsEdit.setQFilter(qFilter);
		return bsEdit;
	}
	
	/*
	 * 把用户自定义维度转成用户自定字段
	 */
	private String unpackEntityNumber(String f7Key) {
		// All user-defined dimensions share the bcm_userdefinedmembertree entity.
		if(isUserDefineDimension(f7Key)) {
			return "bcm_userdefinedmembertree";
		}else return f7Key;
	}
	private void initDefaultDisplay(TreeMap<Integer, EntryFieldAp> defaultDisplay, FlexPanelAp fieldsetpanelap) {
		// The TreeMap iterates in displaySequence order, so scenario, year, period and audit trail
		// keep their fixed order.
		defaultDisplay.forEach((key, value) -> fieldsetpanelap.getItems().add(value));
		Style style = new Style();
		Margin margin = new Margin();
		margin.setBottom("auto");
		margin.setTop("auto");
		style.setMargin(margin);
        ButtonAp btnMore = new ButtonAp();
        btnMore.setKey("show_more");
        btnMore.setStyle(style);
        btnMore.setName(new LocaleString(ResManager.loadKDString("显示详细", "AbstractMultiReportPlugin_39", "fi-bcm-formplugin",
                new Object[0])));
        btnMore.setForeColor("#0000ff");
        btnMore.setButtonStyle(1);
        fieldsetpanelap.getItems().add(btnMore);
        ButtonAp btnLess = new ButtonAp();
        btnLess.setStyle(style);
        btnLess.setKey("show_less");
        btnLess.setName(new LocaleString(ResManager.loadKDString("隐藏详细", "AbstractMultiReportPlugin_40", "fi-bcm-formplugin",
                new Object[0])));
        btnLess.setForeColor("#0000ff");
        btnLess.setButtonStyle(1);
        fieldsetpanelap.getItems().add(btnLess);
        getView().setVisible(false, new String[]{"show_less"});
	}
	
	@Override
	public long getModelId() {
		// Assumes the model custom parameter is a Long; getModelNumber looks the number up from
		// the same parameter.
		return (Long) getFormCustomParam("model");
	}
	
	@Override
    public String getModelNumber() {
        return MemberReader.findModelNumberById(getFormCustomParam("model"));
    }

	private void unfold(int x) {
        try {
            // Only positive level counts and -9999 are accepted; anything else gets the "enter an
            // integer above 0" tip.
            if (x > 0 || x == -9999) {
                Sheet sheet = getEffectiveSheet();
                SpreadSelector selector = getSpreadSelector();
                int r = selector.getStartRow();
                int c = selector.getStartCol();
                // Expansion works on one selected cell only.
                if (selector.getEndRow() - r != 0 || selector.getEndCol() - c != 0) {
                    getView().showTipNotification(ResManager.loadKDString("展开下级仅支持单一单元格。",
                            "LinkDataTracePlugin_8", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                Tuple<HeadObject, String, Boolean> tuple = MDQADataQueryHelper.getHeadObjectTuple(r, c, sheet);
                if (tuple == null) {
                    getView().showTipNotification(
                            ResManager.loadKDString("请选择有效的单元格。", "MultiDimQueryAnalysisPlugin_38", "fi-bcm-formplugin", new Object[0]));
                    return;

                }
                Map<String, Object> memberMap = tuple.p1.getSingleDimMember(tuple.p2);
                Object showValue = memberMap.get("msv");
                if (memberMap.isEmpty() || showValue == null) {
                    getView().showTipNotification(ResManager.loadKDString("维度名称为空。", "AnalyticsCheckService_10",
                            "fi-bcm-formplugin", new Object[0]));
                    return;
                }

                // Non-entity leaves cannot expand. Entity cells go on because their drill depends
                // on the process, not the tree.
                if (!SysDimensionEnum.Entity.getNumber().equals(tuple.p2)) {
                    if (tuple.p1.isLeaf(tuple.p2)) {
                        getView().showTipNotification(
                                ResManager.loadKDString("单元格没有下级，无法展开。", "AnalyticsCheckService_7", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                }
                // Reads the deepest level of the dimension; a request at or beyond it is treated
                // as "all levels" (-9999).
                QFBuilder qfBuilder = new QFBuilder("model", "=", getModelId());
                String dimNum = tuple.p2;
                DynamicObjectCollection array = QueryServiceHelper.query(DimEntityNumEnum.getEntieyNumByNumber(dimNum), "id,level", qfBuilder.toArray(),
                        "level desc", 1);
                if (x >= Integer.parseInt(array.get(0).getString("level"))) {
                    x = -9999;
                }
                // Converts the relative count into an absolute level. Example: member level 2 with
                // x=1 targets level 3.
                Object level = MDQADataQueryHelper.getValue(memberMap, "level", 0);
                if (level != null && x != -9999) {
                    x += Integer.parseInt(level.toString());
                }
                int colDimSize = sheet.getColHeader().getDimNums().size();
                // Leading ideographic and ordinary spaces are trimmed for the column-side marker
                // check.
                String values = showValue.toString().replaceAll("^[\u3000 ]+", "");
                boolean flag = false;
                // An expanded header (▽) is collapsed first so the re-expansion starts from a
                // clean layout; either marker then triggers the expansion.
                if (tuple.p3) {// 是行维度
                    if (showValue.toString().startsWith("\u25b6 ")) {
                        flag = true;
                    } else if (showValue.toString().startsWith("\u25bd ")) {
                        int openCount =
                                MultiDimQAStyleService.packUpRowOrCol(new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey()), memberMap, r, c, sheet, true,
                                        "\u25b6 ", "\u25bd ");
                        MDQADataQueryHelper.updateParenOpenRowCount(sheet.getRowHeader(), memberMap, openCount, false, r);
                        flag = true;
                    }
                } else {
                    if (values.startsWith("\u25b6 ")) {
                        flag = true;
                    } else if (values.startsWith("\u25bd ")) {
                        int openCount = MultiDimQAStyleService.packUpRowOrCol(new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey()), memberMap, r, c, sheet,
                                false, "\u25b6 ", "\u25bd ");
                        MDQADataQueryHelper.updateParenOpenRowCount(sheet.getColHeader(), memberMap, openCount, false, c);
                        flag = true;
                    }
                }
                // Expands to the target level, then refills the data area from the first data row.
                if (flag) {
                    expandRowOrColDimMemsToXLevel(sheet, memberMap, r, c, tuple.p3, x);
                    refreshSpreadData(colDimSize, sheet.getMaxRowCount());
                }
                // Reports once that some node had no data to expand into, after all levels are
                // done.
                if(ThreadCache.get("existNoDataMergeNode") != null) {
                	getView().showTipNotification(ResManager.loadKDString("下级无数据无法继续展开。", "LinkDataTracePlugin_6",
    						"fi-bcm-formplugin", new Object[0]));
                }
                cacheSpreadModel();
            } else {
                getView().showTipNotification(
                        ResManager.loadKDString("请输入大于0的整数。", "AnalyticsCheckService_9", "fi-bcm-formplugin", new Object[0]));
            }
        } catch (Exception e) {
            log.error("expand error", e);
            getView().showErrorNotification(e.getMessage());
		} finally {
			getView().hideLoading();
		}
    }
	
	public void expandRowOrColDimMemsToXLevel(Sheet sheet, Map<String, Object> map, int r, int c, boolean isRow, int x) {
        int curLevel = MDQADataQueryHelper.getValue(map, "level", 0);
        // Expands the clicked header one level, updating ancestors only for the -9999 and -8888
        // cases.
        int insertCount = expandRowOrColDimMems(sheet, r, c, true, x, map, isRow);
        // When the target is only the next level, this single expansion is enough.
        if (curLevel == x - 1) {
            return;
        }
        int insertCountSum = insertCount;
        Header header = sheet.getHeader(isRow);
        List<String> dimNums = header.getDimNums();
        // Walks the newly inserted headers. Each one still showing ▶ and below the target level
        // (or any level for -9999) is expanded recursively.
        if (insertCount > 0) {
            int start = (isRow ? r : c) + 1;
            int end = isRow ? r + insertCount : c + insertCount;
            String dimNum = dimNums.get(isRow ? c : r);
            // The end index grows as nested rows are inserted, so headers inserted during the loop
            // are visited too.
            for (int i = start; i < end + 1; i++) {
                HeadObject headObject = header.get(i, false);
                if (headObject != null) {
                    Map<String, Object> sMap = headObject.getSingleDimMember(dimNum);
                    String value = MDQADataQueryHelper.getValue(sMap, "msv", "");
                    value = value.replaceAll("^[\u3000 ]+", "");
                    int level = MDQADataQueryHelper.getValue(sMap, "level", 0);
                    if (value.startsWith("\u25b6 ") && (x == -9999 || level < x)) {
                        int rIndex = isRow ? i : r;
                        int cIndex = isRow ? c : i;
                        int addSzie = expandRowOrColDimMems(sheet, rIndex, cIndex, false, x, sMap, isRow);
                        if (addSzie > 0) {
                            end += addSzie;
                            insertCountSum += addSzie;
                            // The nested expansion adds its rows to the counts of the headers
                            // between the clicked one and the current one.
                            MDQADataQueryHelper.updateParenOpenRowCount(header, sMap, addSzie, true, start - 1, i);
                        }
                    }
                }
            }
        }
        // For a fixed target level the clicked header's open count becomes the total of all
        // levels, so one collapse removes every inserted row.
        if (x != -9999 && x != -8888) {
            int end = isRow ? r : c;
            MDQADataQueryHelper.updateParenOpenRowCount(header, map, insertCountSum, true, end);
            map.put("openCount", insertCountSum);
        }
        SearchHelper.lockOrUnlockCell(getClientViewProxy(), getSpreadKey(), true, 0, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount());
    }
	
	private TreeMap<Integer, EntryFieldAp>  addF7Items(FlexPanelAp morFlexPanelAp) {
		
		String cube = MemberReader.findModelNumberById(getModelId());
		TreeMap<Integer,EntryFieldAp>  defaultDisplayField = new TreeMap<>(Comparator.comparing(Integer::intValue));
		Map<String,JSONObject> pageMemberMap = (Map<String, JSONObject>) getFormCustomParam("pageMemberMap");
		// Page members in displaySequence get visible main-panel fields. Entity, process, currency
		// and audit trail are kept only in the page cache. The rest go to the "more" panel.
		pageMemberMap.forEach((dim,val) -> {
			if(displaySequence.containsKey(MemberReader.getEntityNumberByDim(cube, dim))) {
				defaultDisplayField.put(displaySequence.get(MemberReader.getEntityNumberByDim(cube, dim)),getFieldAp(dim, false));
			}else if(DimEntityNumEnum.ENTITY.getNumber().equals(dim)) {
				getPageCache().put("pageEntity", val.get("p2").toString());
			}else if(DimEntityNumEnum.PROCESS.getNumber().equals(dim)) {
				getPageCache().put("pageProcess", val.get("p2").toString());
			}else if(DimEntityNumEnum.CURRENCY.getNumber().equals(dim)) {
				getPageCache().put("pageCurrency", val.get("p2").toString());
			}else if(DimEntityNumEnum.AUDITTRIAL.getNumber().equals(dim)) {
				getPageCache().put("pageAuditTrial", val.get("p2").toString());
			}else {
				morFlexPanelAp.getItems().add(getFieldAp(dim, false));
			}
		});
		//审计维度被隐藏时，仍按默认显示字段处理。
		Map<String,JSONObject> hideMemberMap = (Map<String, JSONObject>) getFormCustomParam("hideMemberMap");
		// A hidden audit trail still gets a field in the main panel at its fixed position.
		if(hideMemberMap.containsKey(DimEntityNumEnum.AUDITTRIAL.getNumber())) {
			defaultDisplayField.put(displaySequence.get(DimEntityNumEnum.AUDITTRIAL.getEntityNum()),getFieldAp(DimEntityNumEnum.AUDITTRIAL.getNumber(), false));
			getPageCache().put("pageAuditTrial", hideMemberMap.get(DimEntityNumEnum.AUDITTRIAL.getNumber()).get("p2").toString());
		}
		// Hidden members get locked fields, except entity, process and currency, which only update
		// the page cache.
		hideMemberMap.forEach((dim,val) -> {
			if(displaySequence.containsKey(MemberReader.getEntityNumberByDim(cube, dim)) && !DimEntityNumEnum.AUDITTRIAL.getNumber().equals(dim)) {
				defaultDisplayField.put(displaySequence.get(MemberReader.getEntityNumberByDim(cube, dim)),getFieldAp(dim, true));
			}else if(DimEntityNumEnum.ENTITY.getNumber().equals(dim)) {
				getPageCache().put("pageEntity", val.get("p2").toString());
			}else if(DimEntityNumEnum.PROCESS.getNumber().equals(dim)) {
				getPageCache().put("pageProcess", val.get("p2").toString());
			}else if(DimEntityNumEnum.CURRENCY.getNumber().equals(dim)) {
				getPageCache().put("pageCurrency", val.get("p2").toString());
			}else {
				morFlexPanelAp.getItems().add(getFieldAp(dim, true));
			}
		});
		return defaultDisplayField;
	}
	
	private EntryFieldAp getFieldAp(String dimNum,boolean locked) {
		
		String entityNumber = MemberReader.getEntityNumberByDim(MemberReader.findModelNumberById(getModelId()),dimNum);
		Long dimId = MemberReader.getDimensionIdByNum(getModelId(), dimNum);
		String dimName = MemberReader.getDimensionNameById(dimId);
		EntryFieldAp f7Field = new EntryFieldAp();
		f7Field.setQuickAddNew(false);
		BasedataField basedata = new BasedataField();
		basedata.setViewDetail(false);
		f7Field.setName(new LocaleString(dimName));
		f7Field.setLabelDirection("h");
		f7Field.setKey(sugarF7Key(entityNumber,dimNum));
		initEntryFieldStyle(f7Field);
		// Locked fields cannot be edited in any state.
		if(locked) {
			f7Field.setLock("new,edit,view");
		}
		f7Field.setWidth(new LocaleString("200px"));
		// The label width scales with the name length at 12px per character, so a four-character
		// name gets 48px.
		int labelSize = dimName.length();
		f7Field.setLabelWidth(new LocaleString(12 * labelSize + "px"));
		basedata.setKey(entityNumber);
		basedata.setBaseEntityId(entityNumber);
		f7Field.setField(basedata);
		// These later settings win over the defaults from initEntryFieldStyle: width 200px and a
		// vertical label.
		f7Field.setLabelDirection("v");
		return f7Field;
	}
	
	private void initEntryFieldStyle(FieldAp f7Field) {
		f7Field.setFieldTextAlign("left");
		f7Field.setTextAlign("left");
		f7Field.setAlignSelf("center");
		f7Field.setLabelWidth(new LocaleString("54px"));
		f7Field.setWidth(new LocaleString("250px"));
		f7Field.setStyle(getDefaultStyle());
	}
	
	private Style getDefaultStyle() {
		Style style = new Style();
		Margin margin = new Margin();
		margin.setRight("1px");
		margin.setLeft("20px");
		margin.setTop("1px");
		margin.setBottom("10px");
        style.setMargin(margin);
		return style;
	}
	
	private String getShowType() {
		String type = getView().getPageCache().get("showtype");
		// Defaults to showing number and name together.
		return StringUtils.isEmpty(type)?"btn_numname":type;
	}
	
	private void setRowAndDim() {
		String cache = getPageCache().get("btn_trspostion");
		// Toggles the page-cache flag: present means the user switched transposition once more
		// relative to the model default.
		if(StringUtils.isEmpty(cache)) {
			if(ConfigServiceHelper.getBoolParam(getModelId(),"isTranspose")) {
				getPageCache().put("btn_trspostion", Boolean.toString(false));
			}else {
				getPageCache().put("btn_trspostion", Boolean.toString(true));
			}
		}else {
			getPageCache().remove("btn_trspostion");
		}
	}
	
	private boolean isOpposite() {
		// Transposed when the model parameter isTranspose is on and the flag is absent, or the
		// parameter is off and the flag is present; the stored value itself is never read.
		return ConfigServiceHelper.getBoolParam(getModelId(),"isTranspose") && StringUtils.isEmpty(getPageCache().get("btn_trspostion")) 
				|| !ConfigServiceHelper.getBoolParam(getModelId(),"isTranspose") && StringUtils.isNotEmpty(getPageCache().get("btn_trspostion"));
	}
	
	/**
	 * 获取所有实体 结构信息。
	 */
	private Table<String, String, Boolean> getAllStructInfo(){
		// Memoized: the merge flag of each parent/child entity pair for the page scenario, year
		// and period.
		return ThreadCache.get("getAllStructInfo",() -> {
			long scenario = getPageDimId(SysDimensionEnum.Scenario.getNumber());
			long year = getPageDimId(SysDimensionEnum.Year.getNumber());
			long period = getPageDimId(SysDimensionEnum.Period.getNumber());
			return MergeControlHelper.getAllStructInfoForTable(getModelId(), scenario, year, period);
		});
	}
	
	/**
	 * 获取所有实体单位 Ds。
	 */
	private Map<Long, String> geAllMergeDs(){
		// Memoized: the merge data source index of each entity base node for the page period.
		return ThreadCache.get("geAllMergeDs",() -> {
			long scenario = getPageDimId(SysDimensionEnum.Scenario.getNumber());
			long year = getPageDimId(SysDimensionEnum.Year.getNumber());
			long period = getPageDimId(SysDimensionEnum.Period.getNumber());
			return MergeControlHelper.geAllMergeDs(getModelId(), scenario, year, period);
		});
	}

	/**
	 * 把维度和成员拼接成组合键。
	 */
	public String getCombineKey(List<String> dims,List<String> members) {
		StringBuilder sb = new StringBuilder();
		// Pairs each dimension with its member as "dim,member;"; lists of different lengths yield
		// an empty string.
		if(dims.size() == members.size()) {
			for(int i = 0;i<dims.size();i++) {
				sb.append(dims.get(i)).append(",").append(members.get(i)).append(";");
			}
		}
		return sb.toString();
	}
	
	/**
	 * 获取转化的节点，先从缓存中获取，如果不存在对转化类。
	 */
	private DataTraceNode getDataTraceNode(IDNumberTreeNode node) {
		// Memoized by dimension number plus member id, so repeated lookups return the same node
		// object.
		return ThreadCache.get(node.getDimNumber() + node.getId(),
				() -> new DataTraceNode(node.getId(), node.getModelNumber(), node.getNumber(),
						node.getParent() == null ? null : node.getParent().getId(), node.isLeaf(),
						node.getStorageType(), node.getDimNumber()));
	}
	
	/**
	 * 获取转化的节点，先从MemberReader中获取。
	 */
	private IDNumberTreeNode getIDNumberTreeNode(DataTraceNode node) {
		return MemberReader.findMemberById(getModelId(),
				MemberReader.getEntityNumberByDim(node.getModelNum(), node.getDimNumber()), node.getId());
	}
	/**
	 * 是否是录入审计调整期间。
	 */
	private boolean checkAdjustAuditTrail(String at) {
		String modelNumber = getModelNumber();
		// Memoized per model and audit trail. The set of Entry-sourced audit trails is cached
		// serialized in the page cache, so it is queried once per page.
		return ThreadCache.get(modelNumber + "|" + at, () -> {
			String cache = getPageCache().get("adjustAuditCache");
			Set<String> audits = new HashSet<>(16);
			if (StringUtils.isEmpty(cache)) {
				DynamicObjectCollection cols = QueryServiceHelper.query(SysDimensionEnum.AuditTrail.getMemberTreemodel(),
						"number,datasource", new QFBuilder("model", "=", getModelId()).toArray());
				for (DynamicObject col : cols) {
					String source = col.getString("datasource");
					if (DimDataSourceEnum.Entry.getIndex().equals(source)) {
						audits.add(col.getString("number"));
					}
				}
				getPageCache().put("adjustAuditCache", toByteSerialized(audits));
			} else {
				audits = (Set<String>) deSerializedBytes(cache);
			}
			return audits.contains(at);
		});
	}
	
	/**
	 * 根据当前场景、年份、期间过滤下级节点。
	 */
	private List<IDNumberTreeNode> getValidChildNodeList(DataTraceNode entityNode){
		// Memoized per entity id. With scenario, year and period all set, children not in the
		// effective merge structure are removed; otherwise all children are returned.
		return ThreadCache.get("getValidChildNodeList：" + entityNode.getId(),() -> {
			long scenarioId = getPageDimId(SysDimensionEnum.Scenario.getNumber());
			long yearId = getPageDimId(SysDimensionEnum.Year.getNumber());
			long periodId = getPageDimId(SysDimensionEnum.Period.getNumber());
			List<IDNumberTreeNode> idNodeChildrenList = entityNode.getIDNodeChildrenList();
			if (scenarioId != 0l && yearId != 0l && periodId != 0l) {
				FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(getModelId(), scenarioId, yearId, periodId);
				List<Long> orgIds = idNodeChildrenList.stream().map(IDNumberTreeNode::getId).collect(Collectors.toList());
				Map<Long, String> afterVersion = EntityVersioningUtil.filterEffectiveOrgByMergeStruct(filterOrgStructParam, orgIds);
				return idNodeChildrenList.stream().filter(node -> afterVersion.containsKey(node.getId())).collect(Collectors.toList());
			}
			return idNodeChildrenList;
		});
		
	}
}
