package kd.fi.bcm.formplugin.report;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.permission.perm.PermPackageList;
import kd.fi.bcm.business.reportlist.event.ReportStatusOpAfterEvent;
import kd.fi.bcm.business.reportlist.validate.ReportListValidator;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.util.DataCollectUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * List plugin for the report list. It wires the tab, tree, search, F7 and bill-list listeners, and
 * it limits member pickers to the current model and scenario.
 */
@SdkDeprecated
public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener,
		IRefreshList, MainPage {

	// 关于Tab
	private static final String TREEVIEW_CYCLETABLES = "treeview_cycletables";
	private static final String TABPAGEAP_CYCLETABLES = "tabpageap_cycletables";

	private static final String TREEVIEW_STAGE = "treeview_stage";
	private static final String TABPAGEAP_STAGE = "tabpageap_stage";

	public static final String ORGLABEL = "orglabel";

	public static final String ORGLABEL_CTVIEW = "orglabel_ctview";

	public static final String ORGLABEL_STAGE = "orglabel_stage";

	private static final String CACHE_TREECYCLETABLES = "cache_treecycletables";

	private static final String CACHE_TREESTAGE = "cache_treestage";


	private static final String IS_CYCLETABLES_VIEW_KEY = "is_cycletables_view_key";

	private static final String IS_TEMPLATE_VIEW_KEY = "is_template_view_key";

	private static final String IS_STAGE_VIEW_KEY = "is_stage_view_key";

	private static final String TABINFO_KEY = "tabinfo_key";

	private static final String CACHE_KEY = "cache_key";

	private static final String TREE_KEY = "tree_key";


	private static final String ROWCACHE_KEY = "rowcache_key";

	private static final String FOCUS_KEY = "focus_key";

	public static final String SCREENLIST = "screenlist";

	public static final String TEMPLATE_VIEWAP = "template_viewap";

	public static final String CYCLETABLE_VIEWAP = "cycletable_viewap";

	public static final String STAGE_VIEWAP = "stage_viewap";

	public static final String TEMPLATE_VIEW = "template_view";

	public static final String CYCLETABLE_VIEW = "cycletable_view";

	public static final String STAGE_VIEW = "stage_view";

	private static final String ENTITYSEARCHAP = "entitysearchap";

	private static final String TEMPLATESEARCHAP = "templatesearchap";

	private static final String CYCLETABLESSEARCH = "cycletablessearch";
	private static final String treeview_entity="treeview_entity";
	private static final String treeview_template="treeview_template";
	private static final String cache_treeorg="cache_treeentity";
	private static final String cache_treetemplate="cache_treetemplate";
	private static final String cache_treestage = "cache_treestage";
	private static final String tabap="tabap";
	private static final String tabpageap_entity = "tabpageap_entity";
	private static final String tabpageap_template = "tabpageap_template";
	private static final String tabpageap_usertask = "tabpageap_usertask";
	private static final String allsubordinate = "alllevel";
	private static final String directLevel = "directlevel";
	private static final String billlistap="billlistap";
	private static final String selectorgs = "selectorgs";

	private static final String btn_complate = "baritemap_ok";
	private static final String btn_cancel = "baritemap_cancel";
	private static final String btn_commit = "baritemap_submit";
	private static final String btn_sendback = "baritemap_return";
	private static final String btn_viewdes = "baritemap_viewdes";
	private static final String btn_refresh = "baritemap_refresh";
	//数据校验按钮
	private static final String btn_checkup = "baritemap_checkup";
	private static final String btn_result = "baritemap_report";

	private static final String btn_ybcarried = "btn_ybcarried";
	private static final String	btn_copy = "baritemap_copy";

	//报表RPA
	private static final String	btn_start_rpa = "btn_start_rpa";
	private static final String	btn_rpa_log = "btn_rpa_log";
	private static final String BTN_DATACOLLECT = "btn_datacollect";
	private static final String BTN_REPORT_CALCULATE = "btn_report_calculate";
	private static final String BTN_STAGECOMMIT = "btn_stagecommit";
	private static final String BTN_STAGEBACK = "btn_stageback";

	// 报表版本决算
	private static final String BTN_COMMITRPTVERLOG = "btn_commitrptverlog";

	//批量导入OLAP数据
	private static final String BTN_OLAP_IMPORT = "btn_olapimport";
	private static final String BTN_OLAP_IMPORT_LOG = "btn_olapimportlog";

	private static final String model = "model";
	private static final String scenario = "scenario";
	private static final String year = "year";
	private static final String period = "period";

	private static final String currency = "currency";
	private static final String version = "version";
	private static final String entity = "entity";
	/**
	 * Only these dimensions get single-member pickers; version and model are not in the set.
	 */
	private static final Set<String> dimKeys = Sets.newHashSet(scenario, year, period, currency, entity);


	private static final String modelf7id = "modelf7id";
	private static final String scenariof7id = "scenariof7id";
	private static final String yearf7id = "yearf7id";
	private static final String periodf7id = "periodf7id";
	private static final String currencyf7id = "currencyf7id";
	private static final String modelCacheKey = "KEY_MODEL_ID";
	private static final String PREFIX_ENT = "Prefix_Ent_";
	private static final String PREFIX_TEMPLATE = "Prefix_Template_";
	private static final String showorgtype_cache = "showorgtype";
	private static final String showtmptype_cache = "showtmptype";
	//穿透时报表目录
	private static final String SHOWCTTYPE_CACHE = "showcttype";

	private static final String SHOW_CTSTATUS = "ctstatus";

	private static final String SHOW_TEMPLATESTATUS = "templatestatus";


	private static final String NAME = "name";

	private static final String NUMBER = "number";

	private static final String ID = "id";

	private static final String PKS_CAHE = "PKS";

	public static final String OPENWAY = "openway";

	/**
	 * This one key is used in both the thread cache and the page cache for the field names of the
	 * last scheme filter.
	 */
	private final String SCHEMEFILTERFIELD = "schemeFilter-fieldNames";

	private static final String BILLLIST_CHOSE_CACHE = "billlist_chose_cache"; // 缓存报表列表勾选情况


	private String description;
	private String permEntity;
	private boolean isOpenWay;
	
	//确定选中的logo	
	private static final String box_unweave = "box_unweave";
	private static final String box_weaving = "box_weaving";
	private static final String box_complete = "box_complete";
	private static final String box_commit = "box_commit";
	private static final String box_back = "box_back";
	
	private static final String prefix_lab = "lab_";

	private static final String queryreport = "queryreport";
	
	
	//行列复合查询缓存
	protected static final  String ROWLLIST="llist";
	protected static final String LFOCUS="lfocus";
	protected static final String ROWRLIST="rlist";
	protected static final String RFOCUS="rfocus";
	protected static final String ROWCLIST="clist";
	protected static final String CFOCUS="cfocus";
	
	private static final String treeview_id_cache = "treeEntity";
	
	protected static final String TABINFO_ORG = "orgTabInfo";//根节点是组织
	protected static final String TABINFO_TEMP = "tempTabInfo";// 根节点是模板
	protected static final String TABINFO_STAGE = "stageTabInfo";// 根节点是阶段

	protected static final String TABINFO_CYCLETABLES = "ctTabInfo";//根节点是报表目录

	protected static final String CYCLETABLES_SELECTEDNODEID = "ctselectedNodeId";

	protected static final String STAGE_SELECTEDNODEID = "stageselectedNodeId";

	protected static final String CACHE_ORG_CT_REPORTLIST = "org_ct_reportList";

	protected static final String CACHE_ORG_CT_TEMPLATE_RESULT = "org_ct_template_result";

	protected static final String CACHE_CT_ORG_RPTSTATUSMAP = "ct_org_rptstatusmap";

	protected static final String CACHE_ORG_CTNUMBER_FAILLIST = "org_ctnumber_faillist";

	protected static final String CACHE_SELECT_ORG = "org_select_list";

	public static final String ENTITYSELECTED_NODE_ID = "entityselectedNodeId";

	private static final String BTN_STATUSREPORT = "btn_statusreport";

	//实体表单属性
	private IDataEntityProperty entitypro;
	private IDataEntityProperty currencypro;
	
	//模板表单属性
	private IDataEntityProperty	 templatepro;
	private IDataEntityProperty template_grouppro;
	private boolean withoutOrgTree = false;
	private boolean isCTRoot = false;
	protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ReportListPlugin.class);
	private static DateTimeFormatter dateTimeFormatter= DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	/** 需要进行财务组织判断的按钮列表 **/
	private static List<String> orgUseList_ItemKeys = Lists.newArrayList(btn_complate, btn_cancel, btn_commit, btn_sendback, "btn_delete", btn_checkup);

	protected static final String ICON_PARENT = "kdfont kdfont-tongguo3";
	protected static final String ICON_CHIRLD = "kdfont kdfont-liebiaozhuangtailan";
	protected static final String TREEIMG_PARENT = "/icons/pc/state/hbbb_ywc_14_14.png";
	protected static final String TREEIMG_CHIRLD = "/icons/pc/state/hbbb_s_6_6.png";
	private static final String ctl_cslscheme = "cslscheme";
	private PermPackageList permMap;
	boolean initTempTree_BeforeOrgTree = false;
	private IDataEntityProperty rptPKDtProp;
	private final MergeControlService mergeService = MergeControlService.getInstance();
	List<ReportListValidator> validateResults = new ArrayList<>(16);
	List<ReportStatusOpAfterEvent> afterEvents = new ArrayList<>(16);
	private boolean isOpenMultiPeriodReport = false;
	private static final String ORG_CURR = "org_curr";
	private Table<String, String, IDataEntityProperty> form2key2DTProps = HashBasedTable.create();

	@Override
	public void initialize() {
		super.initialize();
		Map<String, SingleF7TypeEnum> map = new HashMap<>();
		// Every dimension in dimKeys starts as a LEAF picker. The calls below run later, so that
		// period (on the search form only) and entity end up registered as ROOT.
		asMapF7toType(new ArrayList<>(dimKeys), SingleF7TypeEnum.LEAF, map);
		if ("bcm_report_search".equals(getView().getEntityId())) {
			asMapF7toType(Collections.singletonList(period), SingleF7TypeEnum.ROOT, map);
		}
		asMapF7toType(Collections.singletonList(entity), SingleF7TypeEnum.ROOT, map);
		initSingleMemberF7(map);
		if (BlackListUtils.hasFeatureInCm("CMTra")) {
			getView().setVisible(false, new String[]{"btn_convert"});
		}
		if (BlackListUtils.hasFeatureInCm("CMlist")) {
			getView().setVisible(false, new String[]{"btn_openexcel"});
		}
		if (BlackListUtils.hasFeatureInCm("CMOther")) {
			getView().setVisible(false, new String[]{"initperiodlist"});
		}
		if (BlackListUtils.hasFeatureInCm("CMMI")) {
			getView().setVisible(false, new String[]{"btn_rpadataimport"});
		}
		// Both branches hide copy and ybcarried. The Hw app also hides the merge, conversion and
		// extra toolbar items.
		if (ConfigServiceHelper.isHwApp()) {
			getView().setVisible(false, new String[]{btn_ybcarried, "onekeymerge", "baritemap", btn_copy,
					"baritemap1", "btn_convert"});
		} else {
			getView().setVisible(false, new String[]{btn_copy, btn_ybcarried});
		}
	}

	protected boolean isCsl() {
		return false;
	}

	@Override
	public boolean isSingleF7() {
		return true;
	}

	@Override
	@SdkDeprecated
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Tab tab = (Tab) getControl(tabap);
		tab.addItemClickListener(this);
		tab.addTabSelectListener(this);
		TreeView orgTreeView = (TreeView) getControl(treeview_entity);
		orgTreeView.addTreeNodeClickListener(this);
		// Only the organisation tree loads children on expand. The other trees get click listeners
		// only.
		orgTreeView.addTreeNodeQueryListener(event -> expandTreeNodeChildren(event));
		TreeView modelTreeView = (TreeView) getControl(treeview_template);
		modelTreeView.addTreeNodeClickListener(this);
		TreeView ctTreeView = (TreeView) getControl(TREEVIEW_CYCLETABLES);
		// The cycle-table and stage trees may be absent from the layout, so they are null-checked.
		// The tab, org tree and template tree are not.
		if (ctTreeView != null) {
			ctTreeView.addTreeNodeClickListener(this);
		}
		TreeView stageTreeView = (TreeView) getControl(TREEVIEW_STAGE);
		if (stageTreeView != null) {
			stageTreeView.addTreeNodeClickListener(this);
		}
		addClickListeners("searchbefore", "searchnext", "searchbefore1", "searchnext1", "searchbefore2", "searchnext2");
		addSearchEnterListener(ENTITYSEARCHAP);
		// Which search box gets the enter listener is decided once, from the view active at
		// registration.
		addSearchEnterListener(isCycleTablesView() ? CYCLETABLESSEARCH : TEMPLATESEARCHAP);
		BasedataEdit basedataEdit = (BasedataEdit) getControl(entity);
		if (basedataEdit != null) {
			basedataEdit.addBeforeF7SelectListener(evt -> {
				// The key is checked again inside the listener, so the flag is set only when the
				// F7 comes from the entity field.
				if (((BasedataEdit) evt.getSource()).getKey().equals(entity)) {
					FormShowParameter showParameter = evt.getFormShowParameter();
					showParameter.setCustomParam("cslschemeisselect", Boolean.TRUE);
				}
			});
		}
		BasedataEdit edit = (BasedataEdit) getView().getControl(ctl_cslscheme);
		edit.addBeforeF7SelectListener(evt -> {
			ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
			// The scheme named DefaultRateScheme is always excluded. The scenario-based
			// restriction is added only once a scenario is chosen; with none chosen, all other
			// schemes of any scenario are listed.
			QFilter qf = new QFilter(NUMBER, "!=", "DefaultRateScheme");
			Object sceneDy = getModel().getValue(scenario);
			if (sceneDy != null) {
				qf.and(new QFilter(ID, "in",
						DimensionServiceHelper.buildCslschemeFilter(getModelId(),
								((DynamicObject) sceneDy).getLong(ID))));
			}
			listShowParameter.getListFilterParameter().setFilter(qf);
			listShowParameter.getListFilterParameter().setOrderBy("dseq,createdate");
		});
		BasedataEdit screenlist = (BasedataEdit) getControl(SCREENLIST);
		screenlist.addBeforeF7SelectListener(this);
		BillList billList = (BillList) getView().getControl(billlistap);
		billList.addListRowSelectAllListeners(event -> {
			// Select-all and clear-selection both re-read the selected rows, so after a clear the
			// handler gets an empty set.
			Set<Long> ids = ConvertUtil.convertArrayToLong(billList.getSelectedRows().getPrimaryKeyValues());
			rowClickEvent(billList, ids);
		});
		billList.addClearSelectionListener(event -> {
			Set<Long> ids = ConvertUtil.convertArrayToLong(billList.getSelectedRows().getPrimaryKeyValues());
			rowClickEvent(billList, ids);
		});
		FilterContainer filtercontainerap = (FilterContainer) getControl("filtercontainerap");
		filtercontainerap.addBeforeF7SelectListener(f7evt -> {
			// Every F7 in the filter panel is limited to the current model. Entity members and
			// template catalogs add further conditions.
			f7evt.addCustomQFilter(new QFilter(model, "=", Long.valueOf(getModelId())));
			if ("bcm_entitymembertree".equals(f7evt.getRefEntityId())) {
				f7evt.addCustomQFilter(new QFilter("isexchangerate", "=", "0"));
				f7evt.addCustomQFilter(new QFilter(NUMBER, "!=", DimTypesEnum.ENTITY.getNumber()));
			}
			if ("bcm_templatecatalog".equals(f7evt.getRefEntityId())) {
				f7evt.addCustomQFilter(new QFilter(model, "=", Long.valueOf(getModelId())));
				f7evt.addCustomQFilter(new QFilter("catalogtype", "=",
						TemplateCatalogTypeEnum.TEMPLATECATALOG.getType() + ""));
			}
		});
		// 记录方案过滤中使用的字段名
		filtercontainerap.addSearchClickListener(evt -> {
			try {
				// The field names go into the thread cache for the current request and,
				// serialized, into the page cache for later requests. A failure is logged and does
				// not stop the search.
				Object schemeFilter = evt.getFilterValues().get("schemefilter");
				if (schemeFilter instanceof List) {
					List<String> fieldNames = new ArrayList<>(16);
					// Only entries whose FieldName value is a list add names. Other entries are
					// skipped without error.
					for (LinkedHashMap<String, String> map : (ArrayList<LinkedHashMap<String, String>>) schemeFilter) {
						Object fieldName = map.get("FieldName");
						if (fieldName instanceof List) {
							fieldNames.addAll((List) fieldName);
						}
					}
					ThreadCache.put(SCHEMEFILTERFIELD, fieldNames);
					getPageCache().put(SCHEMEFILTERFIELD, ObjectSerialUtil.toByteSerialized(fieldNames));
				}
			} catch (Exception exp) {
				logger.error(exp);
			}
		});
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		super.beforeF7Select(beforeF7SelectEvent);
		long modelId = getModelId();
		String key = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
		if (key.equals(SCREENLIST)) {
			ListShowParameter parameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			ListFilterParameter listParameter = parameter.getListFilterParameter();
			// Unapproved schemes are not offered in this picker.
			parameter.setShowApproved(false);
			long userId = getUserId();
			boolean isAdmin = MemberPermHelper.ifUserHasRootPermByModel(userId, String.valueOf(modelId));
			// System schemes are always excluded. Administrators see every remaining scheme of the
			// model.
			QFilter qf = new QFilter(model, "=", Long.valueOf(modelId)).and("issystem", "=", Boolean.valueOf(false));
			if (!isAdmin) {
				// 非管理员：自己创建的、公开的，或有权限的共享方案
				qf.and("creator", "=", LongUtil.toLong(RequestContext.get().getUserId()))
						.or(new QFilter(model, "=", Long.valueOf(modelId)).and("scope", "=", Character.valueOf('1')))
						.or(new QFilter(model, "=", Long.valueOf(modelId)).and("scope", "=", Character.valueOf('2'))
								.and(ID, "not in", DataCollectUtil.getNoPermSceenIds(Long.valueOf(modelId))));
			}
			List<QFilter> qFilters = listParameter.getQFilters();
			qFilters.add(qf);
		} else if (currency.equals(key)) {
			FormShowParameter parameter = beforeF7SelectEvent.getFormShowParameter();
			// An existing customData object is reused, so keys set by other code survive. A new
			// object is made only when none exists.
			JSONObject customParamJson = (JSONObject) parameter.getCustomParam("customData");
			if (customParamJson == null) {
				customParamJson = new JSONObject();
			}
			// This is the same flag the single-member currency F7 sets in setSingleF7Filter; the
			// two paths must stay in step.
			customParamJson.put("showCurrencyOC", "true");
			parameter.setCustomParam("customData", customParamJson);
		}
	}

	@Override
	public void setSingleF7Filter(BasedataEditSingleMemberF7 bdEdit) {
		super.setSingleF7Filter(bdEdit);
		if (DimTypesEnum.PERIOD.getNumber().equalsIgnoreCase(bdEdit.getDimNumber())) {
			// Period choices are limited to the periods linked to the selected scenario. This
			// throws if no scenario is chosen.
			Set<Long> range = getPeriodMemberByRange();
			QFilter qf = new QFilter(ID, "in", range.toArray());
			bdEdit.setCustomFilter(qf);
			// Only an empty range is also added to the picker's query filters. A non-empty range
			// is applied through the custom filter alone.
			if (range.isEmpty()) {
				bdEdit.getQFilters().add(qf);
			}
		} else if (DimTypesEnum.CURRENCY.getNumber().equalsIgnoreCase(bdEdit.getDimNumber())) {
			Map<String, Object> customParam = new HashMap<>(16);
			customParam.put("showCurrencyOC", "true");
			bdEdit.setCustomData(customParam);
		}
	}

	// 取当前情景所关联的期间成员
	private Set<Long> getPeriodMemberByRange() {
		// Initial capacity 12 fits a scenario tied to a twelve-period year.
		Set<Long> pk = new HashSet<>(12);
		DynamicObject dynamicObject = (DynamicObject) getModel().getValue(scenario);
		// The scenario must be chosen before the period picker can open. Without it a business
		// exception stops the F7 rather than showing unfiltered periods.
		if (dynamicObject == null) {
			throw new KDBizException(ResManager.loadKDString("\u8bf7\u9009\u62e9\u201c\u60c5\u666f\u201d\u3002",
					"AbstractMultiReportPlugin_149", "fi-bcm-formplugin", new Object[0]));
		}
		Long id = dynamicObject.getLong(ID);
		// Only id and the sceneperiod entry are loaded from the scenario member.
		DynamicObjectCollection col = (DynamicObjectCollection) BusinessDataServiceHelper.loadSingle("bcm_scenemembertree",
				"id,sceneperiod", new QFBuilder(ID, "=", id).toArray()).get("sceneperiod");
		if (col != null) {
			col.forEach(e -> {
				// Entries whose base-data reference is null are skipped, so the set holds only
				// real period ids. Duplicates collapse in the set.
				if (e.getDynamicObject("fbasedataid") != null) {
					pk.add(e.getDynamicObject("fbasedataid").getLong(ID));
				}
			});
		}
		return pk;
	}

}
