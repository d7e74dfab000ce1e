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
import java.util.Locale;
import java.util.stream.Collectors;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListColumn;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.reportlist.OpenReportListHelper;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.util.QFilterUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.formplugin.util.TemplateUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import java.util.Optional;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.business.dimension.datalock.StageServiceHelper;
import kd.fi.bcm.business.serviceHelper.CycleTablesServiceHelper;
import kd.fi.bcm.business.template.TemplatePermCrossUtil;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.tree.report.TemplateTreeNode;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.report.ReportLeftTreeTabEnum;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.report.context.ReportListContext;
import kd.fi.bcm.formplugin.report.context.ReportListContextProvider;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskOpenMenuHelper;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskReportHelper;
import kd.fi.bcm.formplugin.util.ReportListUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Queue;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.highversion.HighVersionUtil;
import kd.fi.bcm.formplugin.licence.BcmLicenceControl;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.fi.bcm.business.permission.perm.PermCacheKey;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import java.util.function.Predicate;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckStatusHelper;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.serviceHelper.ReportRecordHelper;
import kd.fi.bcm.common.enums.DeleteReportSetEnum;
import kd.fi.bcm.common.model.BCMOperationResult;
import kd.fi.bcm.formplugin.report.merge.ReportMergeTaskHelper;
import kd.fi.bcm.formplugin.report.util.ReportRecordUtil;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.reportlist.cache.ReportRedisCache;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.enums.TemplateUsageEnum;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import kd.bos.dataentity.SqlParameter;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.datatypeutil.DataTypeConvertUtil;
import kd.fi.bcm.common.enums.DataCollectRecordEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import com.google.common.collect.ArrayListMultimap;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import kd.bos.data.BusinessDataWriter;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.template.model.ReportEditStatus;
import kd.fi.bcm.business.template.model.RightVersionTemplateParams;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.bos.form.events.BeforeClosedEvent;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import java.util.UUID;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.lang.Lang;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.fi.bcm.business.epm.EPMUtils;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.formplugin.report.operation.ReportListOPService;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.model.excel.ApiResponseModel;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.template.util.StatusReportExportService;
import kd.bos.bill.OperationStatus;
import kd.bos.form.MessageTypes;
import kd.fi.bcm.business.mergecontrol.MergeCondition;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.enums.ModelStatusEnum;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.MethodOpProxy;
import kd.fi.bcm.formplugin.mergecontrol.taskjob.RealTimeJobHelper;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.ShowFormHelper;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.util.dynamicobject.DynamicObjectCollectionUtil;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import java.util.concurrent.atomic.AtomicBoolean;
import kd.bos.form.IClientViewProxy;
import kd.bos.mvc.form.ClientViewProxy;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import kd.fi.bcm.common.enums.template.CycleTableTaskEnum;
import kd.fi.bcm.common.model.MessageInfo;
import java.util.Iterator;
import kd.fi.bcm.common.enums.report.CheckResultEnum;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.serviceHelper.MyTaskStatusHelper;
import com.google.common.base.Joiner;
import kd.bos.base.BaseShowParameter;
import kd.bos.base.parameter.ParameterService;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckTaskHelper;
import kd.fi.bcm.business.integration.util.IntergrationUtil;
import kd.fi.bcm.business.util.BcmDLockUtil;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanFactory;
import kd.fi.bcm.formplugin.template.util.SaveTemplateUtil;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.common.convert.ReportConvertParam;
import kd.fi.bcm.common.json.JSONObjectUtil;
import com.google.common.collect.Ordering;
import com.google.common.collect.TreeMultimap;
import java.util.Comparator;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.schedule.api.TaskInfo;
import kd.fi.bcm.business.util.TemplateStartPeriodUtil;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.business.carry.CarryContext;
import kd.fi.bcm.business.carry.CarryServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.business.util.CurrencyTool;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.dimension.DataFromEnum;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.events.ListRowClickEvent;
import kd.fi.bcm.business.dimension.datalock.LockScopeServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeStatusHelper;
import java.time.LocalDate;
import kd.bos.exception.KDException;
import kd.bos.form.events.BeforeExportFileEvent;
import com.fasterxml.jackson.annotation.JsonProperty;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Serializable;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.report.reportversion.helper.RptVerSnapshotHelper;
import kd.fi.bcm.formplugin.report.util.SXSSFUtil;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;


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



    /**
     * 添加搜索回车监听
     */
    private void addSearchEnterListener(String searchKey) {
        // Each search box maps to the page-cache key of its result list; entitysearchap alone
        // searches organisation members. An unknown key leaves the result key null and isOrg
        // false.
        Search sl = this.getControl(searchKey);
        String temp = null;
        boolean isOrg = false;
        switch (searchKey) {
            case "entitysearchap":
                temp = "llist";
                isOrg = true;
                break;
            case "templatesearchap":
                temp = "rlist";
                break;
            case "cycletablessearch":
                temp = "clist";
                break;
            default:
                break;
        }

        String finalTemp = temp;
        boolean finalIsOrg = isOrg;
        sl.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                // The raw text is kept so the previous/next buttons can refuse to run before any
                // search has been entered.
                getPageCache().put("searchValue", event.getText());
                // Non-empty text is trimmed and lower-cased with a fixed English locale, so case
                // folding does not depend on the server locale. Empty text clears that tab's
                // cached result list instead of searching.
                if (event.getText() != null && ! "".equals(event.getText())) {
                    searchMember(event.getText().toLowerCase(Locale.ENGLISH).trim(), finalIsOrg);
                } else {
                    getPageCache().put(finalTemp, null);
                    getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
                }
            }
        });
    }



    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        String currentTab = null;
        if ("searchbefore".equals(key) || "searchnext".equals(key) || "searchbefore1".equals(key)
                || "searchnext1".equals(key) || "searchbefore2".equals(key ) || "searchnext2".equals(key)) {
            int rowCount = 0;
            if ("searchbefore".equals(key) || "searchnext".equals(key)) {
                currentTab = "tabpageap_entity";//实体树
            } else if ("searchbefore1".equals(key) || "searchnext1".equals(key)) {
                currentTab = "tabpageap_template";//报表模板
            } else {
                currentTab = "tabpageap_cycletables";//周期表
            }

            // tabMap supplies the tree control key, the tree cache key, the cached search hits
            // (rowcache_key) and the current hit position (focus_key) for the tab the button
            // belongs to.
            Map<String, String> tabMap = getTabMap(currentTab);

            if(tabMap == null || tabMap.isEmpty()){
                return;
            }
            TreeView treeView = this.getControl(tabMap.get("tree_key"));
            TreeModel treeModel = TreeModel.toTreeModel(getPageCache(), tabMap.get("cache_key"));
            String rowcache = getPageCache().get(tabMap.get("rowcache_key"));
            String count = getPageCache().get(tabMap.get("focus_key"));
            // With no stored position the walk starts from index 0.
            if(count != null){
                rowCount = Integer.parseInt(count);
            }
            if(rowcache == null){
                this.getView().showTipNotification(MessageConstant.getNO_DATA());
                return;
            }
            if(getPageCache().get("searchValue") == null || "".equals(getPageCache().get("searchValue"))){
                this.getView().showTipNotification(ResManager.loadKDString("请先输入需要搜索的内容后按回车键。", "ReportListPlugin_1", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // rowcache is a JSON list of matching node ids from the last search, in display order.
            @SuppressWarnings("unchecked")
            List<Long> rowList = (List<Long>) SerializationUtils.fromJsonString(rowcache, List.class);

            if("searchbefore".equals(key )|| "searchbefore1".equals(key) || "searchbefore2".equals(key)){
                // Position 0 is the first hit, so there is nothing before it.
                if (0 == rowCount) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "ReportListPlugin_2", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                rowCount--;
            }else if("searchnext".equals(key) || "searchnext1".equals(key) || "searchnext2".equals(key)){
                // Position size-1 is the last hit. For example, with 3 hits and position 2, "next"
                // stops here.
                if ((rowList.size() - 1) == rowCount) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "ReportListPlugin_3", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                rowCount++;
            }

            if(!ObjectUtils.isEmpty(rowList.get(rowCount))){
                String focusNode = String.valueOf(rowList.get(rowCount));
                // The new position is stored only once a non-empty node id is found at it, so an
                // empty slot leaves the stored position unchanged.
                getPageCache().put(tabMap.get("focus_key"), String.valueOf(rowCount));
                treeModel.expandNodeByTreeModel(treeView, focusNode);
                ITreeNode<Object> parent = treeModel.searchByNodeId(focusNode).getParent();
                // A node without a parent is expanded but not focused or clicked.
                if(parent != null) {
                    String parentId = parent.getId();
                    treeView.focusNode(new TreeNode(parentId, focusNode, ""));
                    treeView.treeNodeClick(parentId, focusNode);
                }
            }
        }
    }

    /**
     * 载入初始数据
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Conversion runs before the group, status and context filters are added below, so those
        // added filters are never rewritten by it.
        changeFilterEvent(e);

        // 按分组和报表状态过滤
        QFilter qFilter = new QFilter("groupid", "=", gainGroupId());
        qFilter.and(new QFilter("reportstatus", "in", getCheckboxStatus()));
        if (isCycleTablesView() && isShowCTStatus()) {
            // In cycle-table view with data-status display, only rows linked to a cycle table are
            // listed.
            qFilter.and("cycletable", "!=", 0);
        }

        if (getModel().getValue("scenario") == null
                || getModel().getValue("year") == null
                || getModel().getValue("period") == null
                || getModel().getValue("currency") == null
                || getModel().getValue("cslscheme") == null) {
            // "1 = 0" matches no rows, so the list stays empty until scenario, year, period,
            // currency and consolidation scheme are all chosen.
            e.getQFilters().add(new QFilter("1", "=", 0));//查询条件首先不能有空。
        }

        e.getQFilters().add(qFilter);
        e.setOrderBy(getListEntryOrderBy());
    }

    /**
     * 改变by id字段筛选为number(名称)
     * @param e
     */
    @SuppressWarnings("unchecked")
    public void changeFilterEvent(SetFilterEvent e) {
        // 获取控件过滤条件
        List<QFilter> qFilters = new ArrayList<>(e.getQFilters());
        String tempKey = "template.id";
        String orgKey = "entity.id";
        int index = 0;
        List<String> fieldNames;
        // The list field names come from the page cache first, then from the thread cache. With
        // neither, the filters are left exactly as the control built them.
        if (getPageCache().get("schemeFilter-fieldNames") != null) {
            String fieldJson = getPageCache().get("schemeFilter-fieldNames");
            fieldNames = (List<String>) ObjectSerialUtil.deSerializedBytes(fieldJson);
        } else {
            if (ThreadCache.get("schemeFilter-fieldNames") == null) {
                return;
            } else {
                fieldNames = (List<String>) ThreadCache.get("schemeFilter-fieldNames");
            }
        }
        try {
            // The incoming filters are copied, and the event's list is only replaced at the end.
            // An early return or an exception therefore leaves the original filters in place.
            List<QFilter> newFilters = new ArrayList<>(e.getQFilters().size());
            for (QFilter filter : qFilters) {
                // 解析拿到List<QFilter>
                List<QFilterUtil.OP_QFilter> opQFilters = QFilterUtil.transQFilterNest(filter);
                QFilter qFilter = null;
                for (QFilterUtil.OP_QFilter opQFilter : opQFilters) {
                    if (tempKey.equals(opQFilter.getFilter().getProperty())) {
                        // 字段为模板名称时按名称过滤，否则按编码过滤
                        Recorder<String> propertyName1 = new Recorder<>("number");
                        Recorder<String> listPropertyName = new Recorder<>("template.number");

                        // Matching is by name when the list field recorded at this position is a
                        // template field other than template.number; otherwise it is by number.
                        if (fieldNames.get(index).startsWith("template") && index < fieldNames.size() && !listPropertyName.getRecord().equals(fieldNames.get(index))) {
                            propertyName1.setRecord("name");
                            listPropertyName.setRecord("template.name");
                        }
                        // The selected template ids are resolved to their numbers or names,
                        // because the list filters on those fields and not on id.
                        QFilter tmpFilter = new QFilter("id", "in", opQFilter.getFilter().getValue());
                        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_templateentity",
                                propertyName1.getRecord(), new QFilter[]{tmpFilter});
                        Set<String> nums = doc.stream().map(m -> m.getString(propertyName1.getRecord())).collect(Collectors.toSet());
                        // A single "=" becomes "in" because one id can map to a set. For example,
                        // template.id = 5 becomes template.number in {"T01"}.
                        String cp = transCP(opQFilter.getFilter());
                        QFilter newFilter = new QFilter(listPropertyName.getRecord(), cp, nums);
                        // The rebuilt condition is merged into what this top-level filter has
                        // accumulated so far.
                        qFilter = QFilterUtil.getFilter(opQFilter, qFilter, newFilter);
                    } else if (orgKey.equals(opQFilter.getFilter().getProperty())) {
                        // 字段为组织名称时按名称过滤，否则按编码过滤
                        Recorder<String> propertyName1 = new Recorder<>("entity.number");
                        if (fieldNames.get(index).startsWith(entity) && index < fieldNames.size() && !propertyName1.getRecord().equals(fieldNames.get(index))) {
                            propertyName1.setRecord("entity.name");
                        }
                        // The id lookup keeps the original operator, and the operator is then
                        // widened for the number/name set.
                        QFilter orgFilter = new QFilter("id", opQFilter.getFilter().getCP(), opQFilter.getFilter().getValue());
                        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_entitymembertree", "name,number", new QFilter[]{orgFilter});
                        // Which column is read depends on whether the target list field is the
                        // number or the name field.
                        Set<String> nums = doc.stream().map(m -> m.getString(propertyName1.getRecord().contains("number") ? "number" : "name")).collect(Collectors.toSet());
                        String cp = transCP(opQFilter.getFilter());
                        QFilter newFilter = new QFilter(propertyName1.getRecord(), cp, nums);
                        qFilter = QFilterUtil.getFilter(opQFilter, qFilter, newFilter);
                    } else if (entity.concat(".name").equals(opQFilter.getFilter().getProperty())) {
                        // 按组织名称查出对应编码，转换为按编码过滤
                        String cp = opQFilter.getFilter().getCP();
                        // 仅支持=,!=,in,not in运算符
                        if (!"=".equalsIgnoreCase(cp) && !"!=".equalsIgnoreCase(cp) && !"in".equalsIgnoreCase(cp) && !"not in".equalsIgnoreCase(cp)) {
                            return;
                        }
                        // treeCacheMap holds organisation number → name, and names are mapped back
                        // to numbers through it.
                        String orgCache = getPageCache().get("treeCacheMap");
                        Object value = opQFilter.getFilter().getValue();
                        // Conversion happens only when that cache exists and the value is a
                        // non-empty list or a non-empty string. Otherwise nothing is added for
                        // this condition.
                        if(StringUtils.isNotEmpty(orgCache) && (value instanceof List && ! CollectionUtils.isEmpty((List<?>) value) || value instanceof String && StringUtils.isNotEmpty((String) value))){
                            Map<String, String> entity = (Map<String, String>)ObjectSerialUtil.deSerializedBytes(orgCache);
                            List<String> names = new ArrayList<>(16);
                            if (value instanceof List) {
                                names.addAll(((List<String>) value));
                            } else if (value instanceof String) {
                                names.add((String) value);
                            }
                            List<String> orgNumByValue = findOrgNumByValue(entity, names);
                            // When no cached name matches, this condition contributes nothing to
                            // the rebuilt filter.
                            if (!CollectionUtils.isEmpty(orgNumByValue)){
                                qFilter = QFilterUtil.getFilter(opQFilter, qFilter, new QFilter("entity.number", transCP(opQFilter.getFilter()), orgNumByValue));
                            }
                        }

                    } else {
                        // Conditions on any other property are carried over as they are.
                        QFilter newFilter = new QFilter(opQFilter.getFilter().getProperty(),
                                opQFilter.getFilter().getCP(),
                                opQFilter.getFilter().getValue());
                        qFilter = QFilterUtil.getFilter(opQFilter, qFilter, newFilter);
                    }
                    // The index advances once per flattened condition, keeping it aligned with the
                    // recorded field names.
                    index++;
                }
                // A top-level filter whose conditions all produced nothing is dropped.
                if (qFilter != null) {
                    newFilters.add(qFilter);
                }
            }
            e.getQFilters().clear();
            e.getQFilters().addAll(newFilters);
        } catch (Exception exp) {
            // 走到这块说明转换此筛选条件失败，直接返回不影响数据查询
            logger.error(exp);
        }
    }

    /**
     * 根据name转换为对应的number
     * @param map 原始Map<number, name>
     * @param values name
     * @return number
     */
    private List<String> findOrgNumByValue(Map<String, String> map, List<String> values){
        List<String> keys = new ArrayList<>(16);
        // Empty or null names give an empty result.
        if (CollectionUtils.isEmpty(values)){
            return keys;
        }
        // Several numbers sharing one name are all returned. Non-string keys are skipped.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (values.contains(entry.getValue())) {
                Object orgNum = entry.getKey();
                if (orgNum instanceof String){
                    keys.add((String)orgNum);
                }
            }
        }
        return keys;
    }

    /**
     * 转换CP
     * 例如：= -> in , != -> not in
     */
    private static String transCP(QFilter filter) {
        String cp = filter.getCP();
        // Operators other than "=" and "!=" are returned unchanged.
        if ("=".equals(cp)) {
            cp = "in";
        }
        if ("!=".equals(cp)) {
            cp = "not in";
        }
        return cp;
    }

    /**
     * 获取list字段排序
     * @return list字段排序
     */
    private String getListEntryOrderBy() {
        return TemplateUtil.getListEntryOrderBy(false);
    }

    /**
     * handle tab page selected
     * 点击tab页
     */
    @Override
    public void tabSelected(TabSelectEvent evt) {
        boolean fromTabUsertask = isTabUserTask();
        checkmodel(false);
        String currentTab = evt.getTabKey();
        //add selected tab to cache
        getPageCache().put("tabSelected", currentTab);
        refreshTabInfo(currentTab);
        if (!fromTabUsertask) {
            refreshTree(null);
            refreshLeftTreeOnList();
        } else {
            HashMap<String, Long> f7IdMap = this.getF7id(null);
            if (isCycleTablesView()) {
                // isCTRoot is true only while the cycle-table tree cache and report list are
                // prepared, and is reset right after.
                this.isCTRoot = true;
                this.buildTreeCache(getTabPageAp());
                doPrepareReportListByCt(f7IdMap);
                this.isCTRoot = false;
            }
            refreshTree(null);
            refreshTreeAndBillList(f7IdMap);
        }
    }

    /**
     * 动态创建列表在此处控制
     * 如果不是从报表查询页面过来的页面需要隐藏部分控件
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // 设置不可见
        List<IListColumn> columns = args.getListColumns();
        boolean isqueryreport = isFromReportQuery();
        for (IListColumn listColumn : columns) {
            // The template usage column is shown only when the list is opened from report query.
            if (listColumn.toString().equals("template.usage")) {
                if (!isqueryreport) {
                    listColumn.setVisible(0);
                } else {
                    listColumn.setVisible(1);
                }
            } else {
                // openway is left out here; its visibility is set at the end from
                // visibleOpenWay().
                if (!listColumn.toString().equals("openway")) {
                    listColumn.setVisible(1);
                }
            }
        }
        // 根据缓存的报表状态隐藏对应的操作人、操作时间列
        String values = getPageCache().get("reportstatus");
        // Without a cached status selection, no status-specific columns are hidden.
        if (null != values) {
            //修改人和修改时间
            if (!values.contains(ReportStatusEnum.UNWEAVE.status())
                    && !values.contains(ReportStatusEnum.WEAVING.status())
                    && !values.contains(ReportStatusEnum.COMPLETE.status())) {
                // Modifier columns stay visible only when the selection includes the unweaved,
                // weaving or complete status.
                cloumnsVisible(columns, false, "modifier", "modifytime");
            }
            //提交
            if (!values.contains(ReportStatusEnum.COMMIT.status())) {
                cloumnsVisible(columns, false, "commitor", "committime", "firstcommittime");
            }
            //退回
            if (!values.contains(ReportStatusEnum.BACK.status())) {
                cloumnsVisible(columns, false, "sendbacktimes", "sendbacker", "sendbacktime");
            }
            //提交和退回都不存在时隐藏提交次数列
            if (!values.contains(ReportStatusEnum.COMMIT.status()) && !values.contains(ReportStatusEnum.BACK.status())) {
                cloumnsVisible(columns, false, "committimes");
            }
        }
        // 来源于报表查询页面时(不显示审批进度，不显示操作人、操作时间列)
        if (isFromReportQuery()) {
            // isFromReportQuery() is evaluated again here rather than reusing the earlier flag.
            cloumnsVisible(columns, false, "process", "report.sendbacker.name", "report.sendbacktime", "report.commitor.name", "report.committime");
        }

        // 数据状态模式不展示模板列和阶段列
        if (isShowCTStatus() && isCycleTablesView()) {
            cloumnsVisible(columns, false, "template.name", "template.number", "template.usage",
                    "template.templatecatalog.name", "template.versionnumber", "checkresult");
            cloumnsVisible(columns, false, "stage.name");
        } else if (isStageView()) {// 任务时间轴不显示周期表列
            cloumnsVisible(columns, false, "cycletable.number", "cycletable.name", "cycletable.belongtask");
        } else {// 其他模式不显示阶段列和周期表列
            cloumnsVisible(columns, false, "stage.name");
            cloumnsVisible(columns, false, "cycletable.number", "cycletable.name", "cycletable.belongtask");
        }

        // The description column is shown only when model parameter CM037 is on.
        if (!ConfigServiceHelper.getBoolParam(getModelId(), "CM037")) {
            cloumnsVisible(columns, false, "description");
        }

        // chkresult is always hidden.
        cloumnsVisible(columns, false, "chkresult");
        cloumnsVisible(columns, visibleOpenWay(), "openway");
        args.setListColumns(columns);
    }
    
    private void cloumnsVisible(List<IListColumn> columns, Boolean visiable, String... column) {
        for (IListColumn listColumn : columns) {
            for (String col : column) {
                // The match is by substring, so one name hides every column whose key contains it.
                // For example, "stage.name" also matches longer keys that contain it.
                if (listColumn.toString().contains(col)) {
                    // true maps to 63 and false to 0. Only the first matching name is applied per
                    // column.
                    listColumn.setVisible(visiable ? 63 : 0);
                    break;
                }
            }
        }
    }

    /**
     * A missing cache key reads as false.
     */
    private boolean isCycleTablesView() {
        return getPageCache().get("is_cycletables_view_key") != null
                && Boolean.parseBoolean(getPageCache().get("is_cycletables_view_key"));
    }

    private boolean isTemplateView() {
        return getPageCache().get("is_template_view_key") != null
                && Boolean.parseBoolean(getPageCache().get("is_template_view_key"));
    }

    private boolean isStageView() {
        return getPageCache().get("is_stage_view_key") != null
                && Boolean.parseBoolean(getPageCache().get("is_stage_view_key"));
    }

    private boolean isShowCTStatus() {
        // This is true unless showcttype is exactly "templatestatus", so it is also true when the
        // key is unset.
        return ! "templatestatus".equals(getPageCache().get("showcttype"));
    }

    /**
     * 从外部页面打开时初始化页面f7 数据
     */
    private void initF7FromExternalPage() {
        FormShowParameter params = this.getView().getFormShowParameter();
        Map<String, Object> customParams = params.getCustomParams();
        // The members are set between beginInit and endInit, as one initialisation batch.
        getModel().beginInit();
        // 模型
        Long modelId = OpenReportListHelper.getIdFromParams("model", customParams);
        // The model must be set first: every later member is checked against the model id it puts
        // in the page cache.
        setSingleF7Value("model", modelId);
        SingleMemberF7Util.cacheModelPrem(getPageCache(), modelId, getApplicationType());
        // 合并方案
        if (!isRPT()) {
            // The consolidation scheme is skipped for the RPT application.
            setSingleF7Value("cslscheme", OpenReportListHelper.getIdFromParams("cslscheme", customParams));
        }
        // 情景
        setSingleF7Value("scenario", OpenReportListHelper.getIdFromParams("scenario", customParams));
        // 年
        setSingleF7Value("year", OpenReportListHelper.getIdFromParams("year", customParams));
        // 期间
        setSingleF7Value("period", OpenReportListHelper.getIdFromParams("period", customParams));
        // 货币
        setSingleF7Value("currency", OpenReportListHelper.getIdFromParams("currency", customParams));
        getModel().endInit();
    }

    private void setSingleF7Value(String key, Long memberId) {
        String entityName = "";
        String dimNum = "";
        // The model id is read before the switch. In the "model" case it is the previous value,
        // and that case does not use it.
        String modelStr = getPageCache().get("model");
        switch (key) {
            case "model" :
                getModel().setValue("model", memberId);
                getPageCache().put("model", Long.toString(memberId));
                getPageCache().put("KEY_MODEL_ID", Long.toString(memberId));
                break;
            case "cslscheme" :
                // The scheme is applied only if it belongs to the cached model and is not in the
                // user's no-permission set; otherwise the field is left unchanged.
                if (modelStr != null && QueryServiceHelper.exists("bcm_cslscheme", QFilter.of("model = ? and id = ?", Long.parseLong(modelStr), memberId).toArray())) {
                    Set<Long> noPermCslSchemeIds = CslSchemeServiceHelper.getNoPermCslSchemeIds(Long.parseLong(modelStr));
                    if (!noPermCslSchemeIds.contains(memberId)) {
                        getModel().setValue("cslscheme", memberId);
                        getPageCache().put("cslscheme", Long.toString(memberId));
                    }
                }
                break;
            case "scenario" :
                entityName = "bcm_scenemembertree";
                dimNum = DimTypesEnum.SCENARIO.getNumber();
                break;
            case "year" :
                entityName = "bcm_fymembertree";
                dimNum = DimTypesEnum.YEAR.getNumber();
                break;
            case "period" :
                entityName = "bcm_periodmembertree";
                dimNum = DimTypesEnum.PERIOD.getNumber();
                break;
            case "currency" :
                entityName = "bcm_currencymembertree";
                dimNum = DimTypesEnum.CURRENCY.getNumber();
                break;
            default :
                break;
        }
        // Dimension members are applied only when a model id is cached, the member exists in that
        // model's tree, and the user has permission on it.
        if (!StringUtils.isEmpty(entityName) && modelStr != null) {
            long modelId = Long.parseLong(modelStr);
            long dimensionId = MemberReader.getDimensionIdByNum(modelId, dimNum);
            if (MemberReader.findMemberById(modelId, entityName, memberId) != IDNumberTreeNode.NotFoundTreeNode
                    && !PermissionServiceImpl.getInstance(modelId).isAllNoPerm(dimensionId, entityName, Collections.singleton(memberId))) {
                getModel().setValue(key, memberId);
                getPageCache().put(key, Long.toString(memberId));
            }
        }
    }

    @Override
    @SdkDeprecated
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 保存标记位，标记是否从任务管理菜单打开
        String isFromTaskManage = TaskOpenMenuHelper.getJumpFrom(this.getView().getFormShowParameter().getFormId());
        // The flag is taken from the form id before any early return. It is removed again below,
        // after the user-task tab has been activated.
        this.getPageCache().put("isFromTaskManage", isFromTaskManage);

        // 无组织树模式，则隐藏树和面板
        if (withoutOrgTree) {
            this.getView().setVisible(false, "tabpageap_entity", "flexpanelap24", "flexpanelap231");
            Tab tab = this.getControl("tabap");
            tab.selectTab(isCycleTablesView() ? "ctTabInfo" : "tabpageap_template");
        } else {
            this.getView().setVisible(false, "entity");
        }

        // 提取形态
        String showType = (String) this.getModel().getValue("showtmptype");
        this.getPageCache().put("showtmptype", showType);

        boolean isOpenReportList = false;
        String modelId = "";
        // 其它单据打开报表列表界面 不取多维模型初始化值
        if (this.getFormCustomParam("lefttreetype") != null && this.getFormCustomParam("model") != null) {
            // The "model" custom param must hold a Long here, or the cast throws. With
            // "lefttreetype" present, the passed model overrides the user's last selection.
            modelId = Long.toString((Long) this.getFormCustomParam("model"));
            isOpenReportList = true;
        } else {
            modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model");
        }

        // With no model id, the cached id is cleared and initialization stops before any tree, tab
        // or list is touched.
        if (kd.bos.util.StringUtils.isEmpty(modelId)) {
            this.getPageCache().put("KEY_MODEL_ID", null);
            this.getView().showTipNotification(ResManager.loadKDString("没有体系可以使用。", "ReportListPlugin_4", "fi-bcm-formplugin"));
            return;
        }

        // 从报表查询界面跳转过来，隐藏确定,重置,提交,返回等按钮
        if (this.isFromReportQuery()) {
            this.getView()
                    .setVisible(false, "baritemap_ok", "baritemap_cancel", "baritemap_submit", "baritemap_return", "btn_delete", "btn_convert",
                            "initperiodlist", "btn_report_merge", "btn_datacollect", "btn_report_calculate", "btn_stageback", "btn_stagecommit");
        }

        // 默认选中全部
        this.setAllCheckbox(true);
        this.setCheckbox("box_all", true);

        // 排除汇率过程表
        this.getPageCache().put("excludeRate", "true");

        if (isOpenReportList) {
            this.initF7FromExternalPage();
        } else {
            refreshBillByUserSelect(new ArrayList<>(dimKeys), false);
            this.initCslschemeValue(modelId, false);
        }

        // 币种处理
        if (!this.dealCurrencyF7()) {
            this.getView().showTipNotification(ResManager.loadKDString("当前体系没有默认币, 请升级体系。", "ReportListPlugin_5", "fi-bcm-formplugin"));
            return;
        }

        // Re-read from the page cache, so the tree and list below use the cached model id rather
        // than the value resolved earlier.
        modelId = this.getPageCache().get("KEY_MODEL_ID");
        // rpt的模型隐藏合并配置按钮
        if (this.isRPT()) {
            this.getView().setVisible(false, "onekeymerge", "cslscheme", "btn_start_rpa", "btn_rpa_log");
        }
        if (this.isFromReportQuery()) {
            this.getView().setVisible(false, "btn_saveversion", "btn_rpadataimport", "btn_copyhis", "btn_report_merge");
        }
        this.visiableViewControl();

        // 组织视图按钮状态
        String showOrgType = this.getModel().getValue("showorgtype").toString();
        this.getPageCache().put("showorgtype", showOrgType);

        // 初始化界面数据
        if (!StringUtils.isEmpty(modelId)) {

            // Captured before refreshTree, which fills "tabSelected" only when it is absent. An
            // empty value here therefore means first load, and the default tab is chosen below.
            String currentTab = this.getPageCache().get("tabSelected");
            // 刷新树
            this.refreshTree(Long.valueOf(modelId));
            // 没有选中页签时，按默认页签刷新树缓存
            this.refreshNoSelectedTabTreeCache(StringUtil.isEmptyString(currentTab)
                    ? (withoutOrgTree
                            ? (isCycleTablesView() ? "tabpageap_cycletables" : "tabpageap_template")
                            : "tabpageap_entity")
                    : currentTab);

            // 从其它单据打开报表列表，默认在对应组织树页签进行查询
            if (isOpenReportList && this.getFormCustomParam("lefttreetype") != null) {
                String tab = (String) this.getFormCustomParam("lefttreetype");
                // Only switches when no tab was chosen before. The entity tab is skipped because
                // the entity tab needs no switch.
                if (StringUtil.isEmptyString(currentTab) && !"tabpageap_entity".equals(tab)) {
                    Tab tabAp = this.getControl("tabap");
                    tabAp.activeTab(tab);
                    tabAp.selectTab(tab);
                }
            }
            this.loadTemplateSelectNode();
            // 刷新列表
            this.refreshBillList(this.getF7id(null));
        }
        // Failures while finding the selected org node are only logged, so the remaining buttons
        // and tabs are still set up.
        try {
            TreeModel<AbstractTreeNode<Object>> orgTreeModel = TreeModel.toTreeModel(this.getPageCache(), "cache_treeentity");
            OrgTreeNode orgNode = (OrgTreeNode) orgTreeModel.searchByNodeId(getSelectTreeNodeId());
            if (orgNode != null) {
                setBtnVisableBySelectOrg(orgNode, this.getView().getEntityId());
            }
        } catch (Exception exp) {
            log.error(exp);
        }

        // 分级组织方案控制隐藏按钮、提示
        this.checkGradeOrgScheme();

        this.getView().setEnable(false, "btn_rpadataimport");

        // 是否展示我的任务页签
        TaskReportHelper.showUsertaskTabpage(this.getView(), isCycleTablesView(), "tabpageap_usertask");
        // 是否从任务管理菜单打开
        if (this.getPageCache().get("isFromTaskManage") != null) {
            Tab tabAp = this.getControl("tabap");
            tabAp.activeTab("tabpageap_usertask");
            this.getPageCache().remove("isFromTaskManage");
        }

        if (this.isRPT()) {
            Map<String, Object> map = new HashMap<>();
            map.put("text", new LocaleString(ResManager.loadKDString("流程处理", "ReportListPlugin_168", "fi-bcm-formplugin")));
            this.getView().updateControlMetadata("btn_merge", map);
        }

        // 检查按组织按钮状态
        setOrgCommitArchiveEnable();

        this.getView().setVisible(!GuidePageUtils.isFromGuide(getView()), "baritemap_exit");

        // The commit-version log button shows only when model parameter CM069 is true.
        this.getView().setVisible(ParamSettingServiceHelper.getBoolean(getModelId(), "CM069"), "btn_commitrptverlog");

    }

    /**
     * 是否展示“打开方式”列
     */
    private boolean visibleOpenWay() {
        // Returns true only when a saved layout entry has listFieldKey "openway" and its "visible"
        // is not "0". A missing "visible" counts as visible. No setting, bad JSON or a non-object
        // entry gives false.
        try {
            String key = "openway";
            String setting = UserConfigServiceHelper.getSetting(Long.parseLong(RequestContext.get().getUserId()), "bcm_reportlistentitylay");
            if (org.apache.commons.lang3.StringUtils.isEmpty(setting)) {
                return false;
            }
            JSONArray array = JSON.parseArray(setting);
            Optional<Object> openWayObj = array.stream().filter(obj -> key.equals(((JSONObject) obj).getString("listFieldKey"))).findFirst();
            if (openWayObj.isPresent() && openWayObj.get() instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) openWayObj.get();
                if (!"0".equals(jsonObject.getString("visible"))) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            log.error(e);
            return false;
        }
    }


    @Override
    @SdkDeprecated
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
    }

    /**
     * The three views are exclusive: cycle tables, stage, otherwise template. Each view's toolbar
     * item and tree tab are toggled together.
     */
    protected void visiableViewControl() {
        boolean isCycleTablesView = this.isCycleTablesView();
        boolean isStageView = this.isStageView();
        this.getView().setVisible(isCycleTablesView, "cycletable_viewap");
        this.getView().setVisible(!isCycleTablesView && !isStageView, "template_viewap");
        this.getView().setVisible(isStageView, "stage_viewap");

        this.getView().setVisible(isCycleTablesView, "tabpageap_cycletables");
        this.getView().setVisible(!isCycleTablesView && !isStageView, "tabpageap_template");
        this.getView().setVisible(isStageView, "tabpageap_stage");

    }

    /**
     * At most one flag becomes "true". An unknown item key sets all three to "false", which shows
     * the template view.
     */
    protected void updateViewItemClickCache(String itemKey) {
        this.getPageCache().put("is_cycletables_view_key", Boolean.toString("cycletable_view".equals(itemKey)));
        this.getPageCache().put("is_template_view_key", Boolean.toString("template_view".equals(itemKey)));
        this.getPageCache().put("is_stage_view_key", Boolean.toString("stage_view".equals(itemKey)));
    }

    private void loadTemplateSelectNode() {
        String currentTab = this.getPageCache().get("tabSelected");
        // Only runs on the entity tab when the caller passed "templateselectedNodeId".
        if (ReportLeftTreeTabEnum.ENTITY.getKey().equals(currentTab) && this.getFormCustomParam("templateselectedNodeId") != null) {
            Label orgLabel = (Label) this.getView().getControl("templatelabel");
            if (orgLabel != null) {
                String tempMessage = ResManager.loadKDString("模板：", "ReportListPlugin_9", "fi-bcm-formplugin");
                this.treeNodeClickCache(OpenReportListHelper.getTemplateselectedNodeId(this.getView()), "treeview_template");
                TabInfo tabInfo = this.getTabInfo("tempTabInfo");
                // The label is left unchanged while the selected template node is the root
                // category.
                if (!tabInfo.getName().equals(ResManager.loadKDString("模板分类", "ReportListPlugin_0", "fi-bcm-formplugin"))) {
                    orgLabel.setText(tempMessage + tabInfo.name);
                    this.getView().updateView("templatelabel");
                }
            }
        }

    }

    /**
     * 检查当前体系是否有默认币
     */
    private boolean dealCurrencyF7() {
        boolean dealStatus = true;
        QFilter qf = QFilter.of("model =? and dimension.number=? and number=?", getModelId(), DimTypesEnum.CURRENCY.getNumber(), "DC");
        DynamicObject cur = QueryServiceHelper.queryOne("bcm_currencymembertree", "id", new QFilter[]{qf});
        if (cur == null) {
            dealStatus = false;
        }
        return dealStatus;
    }

    /**
     * 是否从报表查询界面打开
     */
    protected boolean isFromReportQuery() {
        String used = (String) this.getView().getFormShowParameter().getCustomParam("used");
        return "queryreport".equals(used);
    }

    /**
     * 是否以cwpreport用途打开
     */
    private boolean isCWPReport() {
        String used = (String) this.getView().getFormShowParameter().getCustomParam("used");
        return "cwpreport".equals(used);
    }

    /**
     * A missing period counts as non-leaf.
     */
    protected boolean isLeafPeriod() {
        DynamicObject period = (DynamicObject) this.getValue("period");
        if (period == null) {
            return false;
        }
        return period.getBoolean("isleaf");
    }

    private void refreshTree(Long modelid) {
        // Falls back to the model field when no id is given.
        if (modelid == null) {
            DynamicObject modelDynamicObject = (DynamicObject) this.getModel().getValue("model");
            if (modelDynamicObject != null) {
                modelid = modelDynamicObject.getLong("id");
            }
        }
        String currentTab = this.getPageCache().get("tabSelected");
        // The current tab and its tree control key are cached only once. Later calls reuse them.
        if (currentTab == null) {
            Tab tab = this.getControl("tabap");
            currentTab = tab.getCurrentTab();
            this.getPageCache().put("tabSelected", currentTab);
            // 将左树形id put进缓存
            this.getPageCache().put("treeEntity", this.getTabMap(currentTab).get("tree_key"));
        }
        // Without a model or a consolidation scheme the tree is emptied and nothing is built.
        if (modelid == null || this.getModel().getValue("cslscheme") == null) {
            TreeView tree = this.getControl(this.getPageCache().get("treeEntity"));
            tree.deleteAllNodes();
            return;
        }
        buildLeftTree(currentTab);

    }

    private void buildLeftTree(String currentTab) {
        String formId = this.getView().getFormShowParameter().getFormId();
        AbstractTreeNode<Object> root = buildTreeCache(currentTab);
        if (root != null) {
            // Real parent org names are saved only for the entity tab of these three list forms.
            // An absent thread cache entry gives an empty map.
            if ("tabpageap_entity".equals(currentTab) && formId != null && ("bcm_report_list".equals(formId)
                    || "bcm_cslreport_list".equals(formId) || "bcm_report_search".equals(formId))) {
                // 记录父组织真实名称
                Map<String, String> treeCacheMap = (Map<String, String>) ThreadCache.get("orgrealnames", HashMap::new);
                this.getPageCache().put("treeCacheMap", ObjectSerialUtil.toByteSerialized(treeCacheMap));
            }

            initTree(root, currentTab);
        } else {
            // A null root on the user-task tab means that tab is filled by TaskReportHelper
            // instead of a tree.
            if ("tabpageap_usertask".equals(currentTab)) {
                // 我的任务
                String orgScope = (String) this.getModel().getValue("combofield");
                TaskReportHelper.refreshUserTaskByImmediate(this, "tabpageap_usertask", getModelId(), this.getTabInfo("orgTabInfo").name, this.getTabInfo("orgTabInfo").id, isCycleTablesView(), getF7id(null),isShowCTStatus(),orgScope);
            }
        }
    }

    /**
     * 按缓存中的模板编码过滤模板树节点
     */
    private void mergeTemplateIds(AbstractTreeNode<Object> root) {

        // No cached template number set, or an empty one, leaves the tree unfiltered.
        if (this.getPageCache().get("templateNumberSet") == null) {
            return;
        }
        Set<String> templateNumberSet = SerializationUtils.fromJsonString(this.getPageCache().get("templateNumberSet"), Set.class);
        if (CollectionUtils.isEmpty(templateNumberSet)) {
            return;
        }

        List<ITreeNode<Object>> children = root.getChildren();
        this.dealRootChildren(templateNumberSet, children);
    }

    private void dealRootChildren(Set<String> templateNumberSet, List<ITreeNode<Object>> children) {
        List<ITreeNode<Object>> removeList = new ArrayList<>();
        for (int i = 0; i < children.size(); i++) {
            ITreeNode<Object> node = children.get(i);
            // The first non-template node ends processing of this level, and nodes already
            // collected at this level are not removed.
            if (!(node instanceof TemplateTreeNode)) {
                return;
            }
            // A branch whose children were all filtered out is removed too, so no empty folders
            // remain.
            if (!CollectionUtils.isEmpty(node.getChildren())) {
                // 处理过程
                this.dealRootChildren(templateNumberSet, node.getChildren());
                if (CollectionUtils.isEmpty(node.getChildren())) {
                    removeList.add(node);
                }
            } else {
                // 没有儿子节点 非周期表时要判断是否有权限模板
                if (!this.isCycleTablesView() && !templateNumberSet.contains(((TemplateTreeNode) node).getNumber())) {
                    removeList.add(node);
                }
            }
        }
        // Removal happens after the loop, so indexing over children is not disturbed.
        if (!CollectionUtils.isEmpty(removeList)) {
            children.removeAll(removeList);
        }
    }

    /**
     * Get the tree construction data
     */
    private DynamicObjectCollection getTreeListORM(String currentTab, Long modelid) {
        DynamicObjectCollection doc = null;
        // Any other tab returns null.
        switch (currentTab) {
            case "tabpageap_template" :
                // Catalogs come from the permission-cross path only when that option is on and an
                // org is selected.
                if (ConfigServiceHelper.getBoolParam(modelid, ConfigEnum.IS_USE_PERMISSION_CROSS.getNumber()) && this.hasSelectOrg()) {
                    doc = TemplatePermCrossUtil.getCatalogDyos(modelid);
                } else {
                    doc = TemplatePermCrossUtil.hasPermCatalogs(modelid, "bcm_templatecatalog", null);
                }
                return doc;

            case "tabpageap_cycletables" :
                doc = getCTTreeListORM();
                return doc;

            case "tabpageap_stage" :
                ReportListContextProvider provider = new ReportListContextProvider(this, false);
                ReportListContext context = provider.getReportListContext(this, false);
                // Without a report list context the stage tree gets no data.
                if (context == null) {
                    return doc;
                }
                doc = StageServiceHelper.queryModelSceneStages(getModelId(), context.getScenarioDy().getLong("id"));
                return doc;

            default :
                return doc;
        }
    }

    private DynamicObjectCollection getCTTreeListORM() {
        DynamicObjectCollection doc = null;
        // The root row is OR-ed into the final filter, so the tree always keeps its root.
        QFilter rootFilter = new QFilter("model", "=", Long.valueOf(getModelId())).and("number", "=", "root");
        try {
            this.checkmodel();
        } catch (Exception e) {
            // 报表权限类型时 如果组织类型权限和组织单选权限只选择一个的情况下，没有设置选中组织
            // 下面抛出异常，先这里加个补丁处理
            return ReportListUtil.getCollection("bcm_cycletable", new QFilter[]{rootFilter}, "sequence");
        }
        TreeModel<?> tm = TreeModel.toTreeModel(this.getPageCache(), "cache_treeentity");
        // A missing cached org tree means the user has no org member permission. A tip is shown
        // and null returned.
        if (tm == null) {
            getView().showTipNotification(ResManager.loadKDString("当前用户没有任何组织成员权限。", "ReportListPlugin_12", "fi-bcm-formplugin"));
            return null;
        }

        OrgTreeNode orgroot = (OrgTreeNode) tm.getRoot();
        Set<Long> orgIds = this.getSelectedOrgIds(orgroot);
        Set<Long> orgrange = getOrgRangeBaseMember(orgIds);

        // The user-task tab takes every cycle table of the model. Other tabs take only tables
        // distributed to the selected orgs' range.
        Set<Long> cycleTablesSetDisByOrg = isTabUserTask() ? TaskReportHelper.getAllCycleTables(Long.valueOf(getModelId())) : CycleTablesServiceHelper.getCycleTablesSetDisByOrg(Long.valueOf(getModelId()), orgrange);
        // No tables leaves the tree without data.
        if (cycleTablesSetDisByOrg == null || cycleTablesSetDisByOrg.isEmpty()) {
            return doc;
        }
        // Adds tables already reported for the orgs into this set in place.
        getExitCtReport(orgrange, cycleTablesSetDisByOrg);

        QFilter qFilter = new QFilter("id", "in", cycleTablesSetDisByOrg);

        HashMap<String, Long> f7id = this.getF7id(null);
        if (f7id != null) {
            // Restricts to the selected scenario when F7 ids exist.
            qFilter.and("scenario", "=", f7id.get("scenariof7id"));
        }

        doc = TemplatePermCrossUtil.hasPermCatalogsByDB(getModelId(), "bcm_cycletable", qFilter.or(rootFilter));
        return doc;
    }

    /**
     * 取出方案，年，期间过滤上报过的数据表
     */
    private void getExitCtReport(Set<Long> orgrange, Set<Long> cycleTablesSetDisByOrg) {
        HashMap<String, Long> f7id = this.getF7id(null);
        IDataModel dataModel = this.getModel();

        // 币种是否EC或DC
        DynamicObject currencyDyn = (DynamicObject) dataModel.getValue("currency");
        // EC and DC both mean the org's own currency, so reports are then matched per org instead
        // of against one fixed currency.
        boolean isEcCurrency = false;
        if (currencyDyn != null) {
            DynamicObject currencyF7model = (DynamicObject) this.getModel().getValue("currency");
            currencyF7model.getLong("id");
            isEcCurrency = CurrencyEnum.EC.number.equals(currencyF7model.getString("number")) || CurrencyEnum.DC.number.equals(currencyF7model.getString("number"));
        }

        // 组织功能币种
        Map<Long, Pair<Long, String>> orgId2CyDys = new HashMap<>(16);
        if (isEcCurrency) {
            orgId2CyDys = DimensionServiceHelper.getCurrencyDynaByOrgIds(getModelId(), orgrange.stream().collect(Collectors.toList()));
        }

        // Reports matching the F7 selection, limited to the org range.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_cycletablereport", "entity,cycletable,currency", new QFilter[]{getFilter(f7id), new QFilter("entity", "in", orgrange)});

        if (dynamicObjects != null && !dynamicObjects.isEmpty()) {
            for (DynamicObject dyo : dynamicObjects) {
                long orgId = dyo.getLong("entity");

                // Under EC/DC, a report is skipped when its currency differs from the org's entry
                // in orgId2CyDys. Orgs without an entry are not filtered.
                if (isEcCurrency && !orgId2CyDys.isEmpty() && orgId2CyDys.containsKey(orgId)
                        && dyo.getLong("currency") != orgId2CyDys.get(orgId).p1) {
                    continue;
                }
                // Mutates the caller's set, which then feeds the id filter of the cycle-table
                // query.
                cycleTablesSetDisByOrg.add(dyo.getLong("cycletable"));
            }
        }
    }


    /**
     * 展开树形节点的儿子节点
     */
    private void expandTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
        TreeModel<AbstractTreeNode<Object>> treeModel = TreeModel.toTreeModel(this.getPageCache(), "cache_treeentity");
        TreeView treeView = (TreeView) treeNodeEvent.getSource();
        String curNodeId = (String) treeNodeEvent.getNodeId();
        // Children are filled lazily at expansion time. Icons are then rebuilt over the whole
        // root, so newly shown nodes get one too.
        TreeNode expandNode = treeModel.fillAndExpandChildren(treeView, curNodeId);

        // 组织树加载后生成组织前景色icon
        if (ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "isBuildOrgTreeNodeIcon")) {
            this.buildOrgTreeNodeIcon(treeModel.getRoot(), treeModel, expandNode);
        }
    }

    private void initTree(AbstractTreeNode<Object> root, String ces) {
        TreeView treeView = null;
        String treeId = getPageCache().get("treeEntity");
        try {
            treeView = (TreeView) getControl(treeId);
        }
        catch (NullPointerException e) {
            // A tree control that cannot be looked up leaves the page without a tree instead of
            // failing the form.
            return;
        }
        if ("tabpageap_entity".equals(ces)) {
            treeView.setRootVisible(false);
        }
        else {
            getView().setEnable(false, "btn_rpadataimport");
        }
        if (root != null) {

            TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel<AbstractTreeNode<Object>>(root);

            TreeNode rootTreeNode;
            if ("tabpageap_entity".equals(ces)) {
                rootTreeNode = treemodel.buildEntryTreeLimitLevel(treeView, 3);
            }
            else {
                rootTreeNode = treemodel.buildEntryTree(treeView);
            }
            // With no children the tree is shown but no selection, tab info or tree cache is
            // written.
            if (root.getChildren() == null || root.getChildren().isEmpty()) {
                return;
            }
            TreeNode selectnode = findCacheNode(root, ces, treemodel);
            if ("tabpageap_entity".equals(ces)) {

                // The org chosen here may replace the cached node found above.
                selectnode = TaskReportHelper.getOrgFocusNode(getView(), getModelId(), rootTreeNode, selectnode, "selectorgs");
            }
            // Expands down to the selected node so it is visible before it is focused.
            treemodel.expandSelectNode(treeView, selectnode.getId(), rootTreeNode, 2);
            treeView.focusNode(selectnode);
            // Only on the report list itself, one-key merge is turned off for a leaf org.
            if ("bcm_report_list".equals(getView().getEntityId()) && selectnode.isLeaf()) {
                getView().setEnable(false, "onekeymerge");
            }
            if ("tabpageap_entity".equals(ces)) {
                if (selectnode.isLeaf()) {
                    getView().setEnable(true, "btn_rpadataimport");
                }
                // The third TabInfo value is true when the selected node is the root, which
                // findCacheNode marks with parent id "0"; node ids must parse as longs.
                getPageCache().put("orgTabInfo", SerializationUtils.toJsonString(new TabInfo(Long.parseLong(selectnode.getId()), selectnode.getText(), "0".equals(selectnode.getParentid()) ? true : false)));
                getPageCache().put("entityselectedNodeId", selectnode.getId());
                // The stage tab skips this step and only caches its tree and selection.
                expandAllSelected(treemodel, treeView, rootTreeNode, 2);
                treemodel.ache2page(getPageCache(), "cache_treeentity");
            }
            else if ("tabpageap_template".equals(ces)) {
                expandAllSelected(treemodel, treeView, rootTreeNode, 2);
                treemodel.ache2page(getPageCache(), "cache_treetemplate");
                getPageCache().put("tempTabInfo", SerializationUtils.toJsonString(new TabInfo(Long.parseLong(selectnode.getId()), selectnode.getText(), "0".equals(selectnode.getParentid()) ? true : false)));
            }
            else if ("tabpageap_cycletables".equals(ces)) {
                expandAllSelected(treemodel, treeView, rootTreeNode, 2);
                treemodel.ache2page(getPageCache(), "cache_treecycletables");
                getPageCache().put("ctTabInfo", SerializationUtils.toJsonString(new TabInfo(Long.parseLong(selectnode.getId()), selectnode.getText(), "0".equals(selectnode.getParentid()) ? true : false)));
            }
            else if ("tabpageap_stage".equals(ces)) {
                treemodel.ache2page(getPageCache(), "cache_treestage");
                getPageCache().put("stageselectedNodeId", selectnode.getId());
                getPageCache().put("stageTabInfo", SerializationUtils.toJsonString(new TabInfo(Long.parseLong(selectnode.getId()), selectnode.getText(), "0".equals(selectnode.getParentid()) ? true : false)));
            }
            // Status icons are drawn only when the model parameter turns them on.
            if (ConfigServiceHelper.getBoolParam(getModelId(), "isBuildOrgTreeNodeIcon")) {
                buildOrgTreeNodeIcon(root, treemodel, rootTreeNode);
            }
        }
    }

    private void buildOrgTreeNodeIcon(AbstractTreeNode<Object> root, TreeModel<AbstractTreeNode<Object>> treemodel, TreeNode rootTreeNode) {
        // Icons are built only for org trees; other roots return unchanged.
        if (!(root instanceof OrgTreeNode)) {
            return;
        }
        Map<String, TreeNode> treeNodeMap = new HashMap<>();
        convertToMap(rootTreeNode, treeNodeMap);

        // Leaves and inner nodes are taken only if they were actually rendered; on the entity tab
        // the view is cut at three levels, so deeper members get no icon and are not queried.
        List<AbstractTreeNode<Object>> detailNodes = treemodel.seekAllChildren(root.getId(),
                n -> CollectionUtils.isEmpty(n.getChildren()) && Objects.nonNull(treeNodeMap.get(n.getId())));
        List<AbstractTreeNode<Object>> notDetailNodes = treemodel.seekAllChildren(root.getId(),
                n -> !CollectionUtils.isEmpty(n.getChildren()) && Objects.nonNull(treeNodeMap.get(n.getId())));

        Set<Long> detailIds = detailNodes.stream().map(d -> Long.valueOf(d.getId())).collect(Collectors.toSet());
        Set<Long> notDetailIds = notDetailNodes.stream().map(d -> Long.valueOf(d.getId())).collect(Collectors.toSet());

        ReportListContextProvider provider = new ReportListContextProvider(this, false);
        ReportListContext context = provider.getReportListContext(this, false);
        // Without a scenario, year and period context there is nothing to query, so no icons are
        // set.
        if (context == null) {
            return;
        }

        // Statuses come in one batch per node group, all for the same scenario, year and period.
        Map<Long, McStatus> notDetailIdsStatus = McStatus.batchGetMcStatus(getModelId(), notDetailIds, context.getScenarioDy().getLong("id"), context.getYearDy().getLong("id"), context.getPeriodDy().getLong("id"));
        Map<Long, McStatus> detailIdsStatus = McStatus.batchGetMcStatus(getModelId(), detailIds, context.getScenarioDy().getLong("id"), context.getYearDy().getLong("id"), context.getPeriodDy().getLong("id"));

        DynamicObject currencyF7model = (DynamicObject) getModel().getValue("currency");
        String currencyNum = currencyF7model.getString("number");

        HashSet<Long> orgrange = Sets.newHashSet(notDetailIds);
        orgrange.addAll(detailIds);
        Map<Long, DynamicObject> org_curr = OrgCurrencyServiceHelper.getOrgDefaultCurrencys(context.modelId, orgrange);
        Map<Long, DynamicObject> org_ParentCurr = OrgCurrencyServiceHelper.getOrgParentCurrencys(context.modelId, orgrange);
        for (AbstractTreeNode<Object> notDetailNode : notDetailNodes) {
            McStatus status = notDetailIdsStatus.get(Long.valueOf(notDetailNode.getId()));
            if (status == null) {
                continue;
            }
            if (org_curr.get(Long.valueOf(notDetailNode.getId())) == null) {
                continue;
            }
            String orgCurrencyNum = org_curr.get(Long.valueOf(notDetailNode.getId())).getString("number");
            // For "DC", "EC" or the org's own default currency the main flow status decides the
            // icon; any other currency is judged by the parent-currency flow instead.
            if ("DC".equals(currencyNum) || "EC".equals(currencyNum) || currencyNum.equals(orgCurrencyNum)) {
                if (status.getFlow().isSubmit()) {
                    TreeNode treeNode = treeNodeMap.get(notDetailNode.getId());
                    setTreeIcon(treeNode, "kdfont kdfont-tongguo3", "/icons/pc/state/hbbb_ywc_14_14.png");
                }
            } else {
                DynamicObject pcDy = org_ParentCurr.get(Long.valueOf(notDetailNode.getId()));
                if (pcDy == null) {
                    continue;
                }
                TreeNode treeNode = treeNodeMap.get(notDetailNode.getId());
                // A currency that matches neither the org's currency nor its parent currency
                // clears any existing icon rather than leaving a stale one.
                if (!currencyNum.equals(pcDy.getString("number"))) {
                    treeNode.setIcon(null);
                    continue;
                }
                if (status.getPcFlow().isSubmit()) {
                    setTreeIcon(treeNode, "kdfont kdfont-tongguo3", "/icons/pc/state/hbbb_ywc_14_14.png");
                    continue;
                }
            }
        }
        for (AbstractTreeNode<Object> notDetailNode : notDetailNodes) {
            McStatus status = detailIdsStatus.get(Long.valueOf(notDetailNode.getId()));
            if (status == null) {
                continue;
            }
            if (notDetailNode.getParent() == null) {
                continue;
            }
            TreeNode treeNode = treeNodeMap.get(notDetailNode.getParent().getId());
            if (StringUtils.isNotEmpty(treeNode.getIcon())) {
                setTreeIcon(treeNode, "kdfont kdfont-liebiaozhuangtailan", "/icons/pc/state/hbbb_s_6_6.png");
            }
        }
        // Runs after the non-detail pass on purpose: a leaf whose parent already shows an icon
        // gets the smaller status mark, otherwise the full check icon, so parent icons must be set
        // first.
        for (AbstractTreeNode<Object> detailNode : detailNodes) {
            McStatus status = detailIdsStatus.get(Long.valueOf(detailNode.getId()));
            if (status == null) {
                continue;
            }
            DynamicObject cyDy = org_curr.get(Long.valueOf(detailNode.getId()));
            if (cyDy == null) {
                continue;
            }
            String orgCurrencyNum = cyDy.getString("number");
            TreeNode parentNode = treeNodeMap.get(detailNode.getParent().getId());
            TreeNode detailTreeNode = treeNodeMap.get(detailNode.getId());
            if ("DC".equals(currencyNum) || "EC".equals(currencyNum) || currencyNum.equals(orgCurrencyNum)) {
                if (status.getFlow().isSubmit()) {
                    if (Objects.nonNull(detailNode.getParent()) && StringUtils.isNotEmpty(parentNode.getIcon())) {
                        setTreeIcon(detailTreeNode, "kdfont kdfont-liebiaozhuangtailan", "/icons/pc/state/hbbb_s_6_6.png");
                    } else {
                        setTreeIcon(detailTreeNode, "kdfont kdfont-tongguo3", "/icons/pc/state/hbbb_ywc_14_14.png");
                    }
                }
            } else {
                DynamicObject pcDy = org_ParentCurr.get(Long.valueOf(detailNode.getId()));
                if (pcDy == null) {
                    continue;
                }
                if (!currencyNum.equals(pcDy.getString("number"))) {
                    detailTreeNode.setIcon(null);
                    continue;
                }
                if (status.getPcFlow().isSubmit()) {
                    if (Objects.nonNull(detailNode.getParent()) && StringUtils.isNotEmpty(parentNode.getIcon())) {
                        setTreeIcon(detailTreeNode, "kdfont kdfont-liebiaozhuangtailan", "/icons/pc/state/hbbb_s_6_6.png");
                    } else {
                        setTreeIcon(detailTreeNode, "kdfont kdfont-tongguo3", "/icons/pc/state/hbbb_ywc_14_14.png");
                    }
                    continue;
                }
            }
        }
    }

    /**
     * Walks the rendered tree depth-first and indexes every node by id; a repeated id keeps the
     * node visited last.
     */
    private void convertToMap(TreeNode rootTreeNode, Map<String, TreeNode> nodeMap) {
        nodeMap.put(rootTreeNode.getId(), rootTreeNode);
        if (!CollectionUtils.isEmpty(rootTreeNode.getChildren())) {
            for (TreeNode child : rootTreeNode.getChildren()) {
                convertToMap(child, nodeMap);
            }
        }
    }

    private static void setTreeIcon(TreeNode treeNode, String path, String highVerPath) {
        // Older licence levels take a font class, newer ones an image path.
        if (BcmLicenceControl.lessThan602()) {
            treeNode.setIcon(path);
        } else {
            // setImg is looked up reflectively so the class still loads on platforms without it
            HighVersionUtil.doHighVersion(() -> {
                try {
                    Class<?> clazz = Class.forName("kd.bos.entity.tree.TreeNode");
                    Method method = clazz.getDeclaredMethod("setImg", String.class);
                    method.invoke(treeNode, highVerPath);
                } catch (Exception e) {
                    // A failed reflective call is only logged; the node keeps whatever icon it
                    // had.
                    log.error(e);
                }
            });
        }
    }

    /**
     * Resolves the node to select for the given tab from form parameters, page cache or saved user
     * choice, falling back to the root or its first child.
     */
    private TreeNode findCacheNode(AbstractTreeNode<Object> root, String ces, TreeModel<AbstractTreeNode<Object>> treemodel) {
        String selectnode = null;
        TreeNode returnNode;
        if ("tabpageap_entity".equals(ces)) {
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            if (!(customParams.get("lefttreetype") != null && customParams.get("entity") != null)) {
                selectnode = GuidePageUtils.getUserSelectOrg(getView(), getUserId(), getModelId(), isCsl(), false);
            } else {
                long orgId = OpenReportListHelper.getIdFromParams("entity", customParams);
                long modelId = getModelId();
                // An org passed in the form parameters is used only if it exists in this model and
                // the user has some permission on it; otherwise the selection stays null and falls
                // back below.
                if (MemberReader.findEntityMemberById(Long.valueOf(modelId), Long.valueOf(orgId)) != IDNumberTreeNode.NotFoundTreeNode && getOrgMemberPerm(orgId + "").intValue() != PermEnum.NOPERM.getValue()) {
                    selectnode = orgId + "";
                }
            }
            if (getPageCache().get("selectorgs") != null) {
                List<String> selects = (List<String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get("selectorgs"));
                // The last entry is the most recent click, because treeNodeClick moves each
                // clicked id to the end of this list; a cached list overrides the saved or
                // passed-in org.
                selectnode = selects.get(selects.size() - 1);
            } else {
                List<String> selectnodes = new ArrayList<>();
                selectnodes.add(selectnode);
                // Seeds the history with the first selection, which may be null when no org was
                // resolved above.
                getPageCache().put("selectorgs", ObjectSerialUtil.toByteSerialized(selectnodes));
            }
        } else if ("tabpageap_template".equals(ces)) {
            selectnode = OpenReportListHelper.getTemplateselectedNodeId(getView());
        } else if ("tabpageap_cycletables".equals(ces)) {
            selectnode = getPageCache().get("ctselectedNodeId");
        } else if ("tabpageap_stage".equals(ces)) {
            selectnode = getPageCache().get("stageselectedNodeId");
        }
        // With nothing selected, or the root selected, the entity tab and the stage view open on
        // the root's first child; other tabs select the root itself, marked by parent id "0".
        if (selectnode == null || selectnode.equals(root.getId())) {
            if (root.getChildren() != null && !root.getChildren().isEmpty() && "tabpageap_entity".equals(ces)) {
                AbstractTreeNode<Object> firstTreeNode = (AbstractTreeNode<Object>) root.getChildren().get(0);
                returnNode = new TreeNode(firstTreeNode.getParent().getId(), firstTreeNode.getId(), firstTreeNode.getName());
            }else if(isStageView() && root.getChildren() != null && !root.getChildren().isEmpty()){
                AbstractTreeNode<Object> firstTreeNode = (AbstractTreeNode<Object>) root.getChildren().get(0);
                returnNode = new TreeNode(firstTreeNode.getParent().getId(),firstTreeNode.getId(),firstTreeNode.getName());
            }else{
                returnNode = new TreeNode("0", root.getId(), root.getName());
            }
        } else {
            Queue<ITreeNode<Object>> queue = new LinkedList<>();
            queue.add(root);
            while (!queue.isEmpty()) {
                ITreeNode<Object> node = queue.poll();
                List<ITreeNode<Object>> children = node.getChildren();

                if (node.getId().equals(selectnode)) {
                    boolean isleaf = (children == null || children.isEmpty());
                    // The root id was handled in the branch above, so a match here lies below the
                    // root and has a parent.
                    TreeNode result = new TreeNode(node.getParent().getId(), node.getId(), node.getName());
                    result.setLeaf(isleaf);
                    return result;
                } else if (children != null && !children.isEmpty()) {
                    for (ITreeNode<Object> child : children) {
                        queue.add(child);
                    }
                }
            }
            // On non-entity tabs a selection that is no longer in the tree is reset to the root
            // id, so the next load does not search for it again.
            if (!"tabpageap_entity".equals(ces))
                getPageCache().put(getSelectedNodeIDKey(), root.getId());
            returnNode = new TreeNode("0", root.getId(), root.getName());
        }
        return returnNode;
    }

    private void expandAllSelected(TreeModel<AbstractTreeNode<Object>> treemodel, TreeView treeView, TreeNode rootTreeNode, int level) {
        // Re-expands every org selected in this page session, oldest first, so earlier choices
        // stay open.
        if ("treeview_entity".equals(treeView.getKey()) && getPageCache().get("selectorgs") != null) {
            List<String> selects = (List<String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get("selectorgs"));

            if (treemodel.getRoot() instanceof OrgTreeNode) {
                for (String nodeid : selects) {
                    treemodel.expandSelectNode(treeView, nodeid, rootTreeNode, level);
                }
            }

        } else if (("treeview_template".equals(treeView.getKey()) && getPageCache().get("templateselectedNodeId") != null) || ("treeview_cycletables".equals(treeView.getKey()) && getPageCache().get("ctselectedNodeId") != null)) {

            // The node is looked up by the key from getSelectedNodeIDKey, which may differ from
            // the key that the condition above checked.
            AbstractTreeNode<Object> treeNode = treemodel.searchByNodeId(getPageCache().get(getSelectedNodeIDKey()));
            if (treeNode instanceof TemplateTreeNode) {
                TemplateTreeNode tmplnode = (TemplateTreeNode) treeNode;

                AbstractTreeNode<Object> rootObj = treemodel.getRoot();
                if (rootObj instanceof TemplateTreeNode) {
                    TemplateTreeNode root = (TemplateTreeNode) rootObj;

                    if (tmplnode != null && tmplnode.getId() != null && !tmplnode.getId().equals(root.getId())) {

                        String parentid = tmplnode.getParent().getId();
                        // Expands each ancestor of the selected template up to, but not including,
                        // the root.
                        while (!parentid.equals(root.getId())) {
                            treeView.expand(parentid);
                            tmplnode = (TemplateTreeNode) tmplnode.getParent();

                            parentid = tmplnode.getParent().getId();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String selectedNodeId = (String) evt.getNodeId();
        treeNodeClick(selectedNodeId);
    }

    private void treeNodeClick(String selectedNodeId) {
        if (org.apache.commons.lang3.StringUtils.isEmpty(selectedNodeId)) {
            // A filter that matches no rows, so an empty click clears the list.
            doRefreshBillList(new QFilter("1", "=", 0));
            return;
        }
        String treeviewId = getPageCache().get("treeEntity");
        // Without member permission the list is emptied and a tip shown; the rest of the click
        // handling still runs.
        if ("treeview_entity".equals(treeviewId) && getOrgMemberPerm(selectedNodeId).intValue() == PermEnum.NOPERM.getValue()) {
            doRefreshBillList(new QFilter("1", "=", 0));
            getView().showTipNotification(
                    ResManager.loadKDString("您没有当前操作对应的成员权限，请重新选择。", "ReportListPlugin_6", "fi-bcm-formplugin",
                            new Object[0]));
        }
        if ("treeview_entity".equals(treeviewId)) {
            TreeModel<AbstractTreeNode<Object>> orgTreeModel = TreeModel.toTreeModel(getPageCache(), "cache_treeentity");

            List<String> selectnodes = new ArrayList<>();
            if (getPageCache().get("selectorgs") != null) {
                selectnodes = (List<String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get("selectorgs"));
            }
            // Removing before adding keeps the list free of duplicates and ordered by recency,
            // newest last.
            selectnodes.remove(selectedNodeId);
            selectnodes.add(selectedNodeId);
            // The history is saved before the tree-model check, so the click is remembered even
            // when no cached org tree exists.
            getPageCache().put("selectorgs", ObjectSerialUtil.toByteSerialized(selectnodes));

            if (orgTreeModel == null) {
                return;
            }

            OrgTreeNode orgNode = (OrgTreeNode) orgTreeModel.searchByNodeId(selectedNodeId);

            // A node missing from the cached model or the root resets all labels; processing
            // continues with that node.
            if (orgNode == null || orgNode.getParent() == null) {
                setAllLabelZero();

            }

            // Stores the choice per user and model, which GuidePageUtils.getUserSelectOrg can
            // return on a later opening.
            UserSelectServiceHelper.setEntity(getUserId(), getModelId(), selectedNodeId);

            String identification = this.getView().getEntityId();

            setBtnVisableBySelectOrg(orgNode, identification);

            getPageCache().put("entityselectedNodeId", selectedNodeId);

            setOrgCommitArchiveEnable();
        } else if ("treeview_template".equals(treeviewId)) {
            getPageCache().put("templateselectedNodeId", selectedNodeId);
        } else if ("treeview_cycletables".equals(treeviewId)) {
            getPageCache().put("ctselectedNodeId", selectedNodeId);
        } else if ("treeview_stage".equals(treeviewId)) {
            getPageCache().put("stageselectedNodeId", selectedNodeId);
        }
        // Runs after the selected id is cached for the active tree, so the refresh below reads the
        // new selection.
        treeNodeClickCache(selectedNodeId, treeviewId);
        refreshTreeAndBillList(getF7id(null));
    }

	/**
	 * Enables the merge and stage commit/back buttons only when no org is archived and a currency
	 * rule matches; otherwise their state is left as it was. A null selected entity returns early.
	 * Any exception, including the KDBizException below, is only logged.
	 */
	private void setOrgCommitArchiveEnable(){
		try {
		HashSet<Long> orgs = Sets.newHashSet();
		DynamicObject selcectOrg = this.getSelectedEntity();
		if(selcectOrg==null){
			return;
		}
		orgs.add(selcectOrg.getLong("id"));


		HashMap<String, Long> F7idMap = this.getF7id(null);


			boolean hasArchive = getArchiveStatus();

			Map<Long, McStatus> mcStatus = McStatus.batchGetMcStatus(F7idMap.get("modelf7id"), Lists.newArrayList(selcectOrg.getLong("id")), F7idMap.get("scenariof7id"),
					F7idMap.get("yearf7id"), F7idMap.get("periodf7id"));
			boolean hasFlowArive = mcStatus.entrySet().stream().anyMatch(statusEntry->{// 处理多组织的情况，只要有是组织是归档状态即不可提交
				if(statusEntry.getValue().getArchive().isArchive()){
					return true;
				}
				return false;
			});
			hasFlowArive = hasFlowArive || hasArchive;

			DynamicObject currencyF7model = (DynamicObject) this.getModel().getValue("currency");
			String currencyNum = currencyF7model.getString("number");
			Map<Long, DynamicObject> org_curr = DimensionUtil.getCurrencyDynasByModelId(F7idMap.get("modelf7id"), orgs,
					F7idMap.get("yearf7id"), F7idMap.get("periodf7id"));
			// orgs holds exactly the selected org, so element 0 is that org. A missing currency
			// row throws inside the try and is only logged.
			String orgCurrencyNum = org_curr.get(orgs.toArray()[0]).getString("number");

			// DC and EC always pass the currency check. Any other currency must equal the org's
			// own currency.
			if("DC".equals(currencyNum) || "EC".equals(currencyNum) || currencyNum.equals(orgCurrencyNum)){
				getView().setEnable(!hasFlowArive, "btn_merge","btn_stagecommit","btn_stageback");
			}
			DynamicObject org = OrgCurrencyServiceHelper.getParentOrgModelAndCurrency(LongUtil.toLong( orgs.toArray()[0]), F7idMap
					.get("yearf7id"), F7idMap.get("periodf7id"));
			// From level 3 up, a currency equal to the parent org's currency also enables the
			// buttons.
			if(org.getInt("level")>=3){
				if(org.get("currency.number") == null){
					throw new KDBizException("not found org currency");
				}
				String parentCurrencyNum = org.getString("currency.number");

				if(parentCurrencyNum.equals(currencyNum)){
					getView().setEnable(!hasFlowArive, "btn_merge","btn_stagecommit","btn_stageback");
				}
			}
		}catch (Exception e){
			log.error(e);
		}
	}

	/**
	 * Applies only to bcm_report_list with a non-null node. An org with no children hides report
	 * merge and disables one-key merge; data import stays enabled either way.
	 */
	private void setBtnVisableBySelectOrg(OrgTreeNode orgNode, String identification) {
		if("bcm_report_list".equals(identification) && orgNode != null){
			if (orgNode.getChildSize() <= 0 ) {
				this.getView().setVisible(false,"btn_report_merge");
				this.getView().setEnable(false,"onekeymerge");
				this.getView().setEnable(true,"btn_rpadataimport");
			} else {
				this.getView().setVisible(true,"btn_report_merge");
				this.getView().setEnable(true,"onekeymerge");
				this.getView().setEnable(true,"btn_rpadataimport");
			}
		}
	}

	public String getSelectTreeNodeId() {
		String treeviewId = this.getPageCache().get("treeEntity");
		String selectTreeNodeId = "";
		selectTreeNodeId = getSelectTreeNodeId(treeviewId);
		return selectTreeNodeId;
	}

	/**
	 * A null or unknown tree id falls back to the entity selection. The result is null when
	 * nothing is cached.
	 */
	private String getSelectTreeNodeId(String treeviewId) {
		String selectTreeNodeId;
		if("treeview_template".equals(treeviewId)){
			selectTreeNodeId = this.getPageCache().get("templateselectedNodeId");

		} else if("treeview_stage".equals(treeviewId)){
			selectTreeNodeId = this.getPageCache().get("stageselectedNodeId");

		} else {
			selectTreeNodeId = this.getPageCache().get("entityselectedNodeId");
		}
		return selectTreeNodeId;
	}

	@Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        HashMap<String, Long> dimensionMap = new HashMap<>(16);
        
        // When withoutOrgTree is true, entity is handled as one more filter dimension.
        List<String> otherDim = null;
        if (withoutOrgTree) {
        	otherDim = Lists.newArrayList("model", "scenario", "year", "period", "currency", "entity");
        } else {
        	otherDim = Lists.newArrayList("model", "scenario", "year", "period", "currency");
        }
        
        String propertyName = e.getProperty().getName();

// 跟踪线程变更前后，属性变更情况
		String param = ConfigServiceHelper.getStringParamNoModel("num_threadtraceptint");
		// Trace logging runs only when the parameter is set. A non-numeric value makes parseInt
		// throw out of propertyChanged.
		if (org.apache.commons.lang3.StringUtils.isNotEmpty(param)) {
			int level = Integer.parseInt(param);
			log.debug("propertyChanged_threadTrace:\n" + "propertyName:"
					+ propertyName + ",\n" + "newdata:"
					+ e.getChangeSet()[0].getNewValue() + ",\n" + "olddata:"
					+ e.getChangeSet()[0].getOldValue() + "\n"
					+ ThrowableHelper.generateThreadStackTraceMessageInfo(level));

		}
        if ("model".equals(propertyName)) {
        	// Caches are cleared first so the trees and tab info are rebuilt for the new model.
        	clearValuePageCacheWhenModelChange();
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newValue != null) {
            	ThreadCache.put("getModelId", newValue.getLong("id"));
               // 在处理模型及币种相关的逻辑之前需要确认币种F7存在, 不存在则直接提示用户
				if (!dealCurrencyF7()) {
					this.getView().showTipNotification(
							ResManager.loadKDString("当前体系没有默认币, 请升级体系。", "ReportListPlugin_5",
									"fi-bcm-formplugin", new Object[0]));
					return;
				}
    			// 保存切换模型参数
    			initCslschemeValue(newValue.getString("id"), false);
                TreeView tree = getControl("treeview_entity");
                tree.deleteAllNodes();
	        	tree = getControl(isCycleTablesView() ? "treeview_cycletables" : "treeview_template");
	        	tree.deleteAllNodes();      
				// currentTab is always "tabpageap_entity" here, because it is read straight back
				// after being put.
				this.getPageCache().put("tabSelected", "tabpageap_entity");
				// 构建tree树
                String currentTab = this.getPageCache().get("tabSelected");
				refreshNoSelectedTabTreeCache(currentTab);
                if (checkDimOfUserSelected(false)) {

                    Tab tab = getControl("tabap");
                    tab.selectTab("tabpageap_entity");
                    tab.activeTab("tabpageap_entity");
                    dimensionMap = getF7id(null);
                    if(this.getPageCache().get("searchValue") != null && !"".equals(this.getPageCache().get("searchValue"))){
                    	searchMember(this.getPageCache().get("searchValue").toLowerCase(Locale.ENGLISH).trim(), true);
                    	this.getPageCache().remove("noData");
                    }
                } 
                // 报表合并日志按钮可见性控制
                this.getView().setVisible(ParamSettingServiceHelper.getBoolean(getModelId(), "CM069"), "btn_commitrptverlog");

            } else {
                // A cleared model leaves dimensionMap null, so the end of this method clears the
                // bill list.
                dimensionMap = null;
            }
        } else if (dimKeys.contains(propertyName)) {
        	
        	DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
        	Boolean isSureReturn = propertyChangedDimUse(propertyName, newValue, false, true);
        	// If the new member belongs to another model, it is reset to null and the handler
        	// stops before the scenario and tree logic. propertyChangedDimUse has already run by
        	// then. The reset sits inside beginInit/endInit so it does not come back through this
        	// handler.
        	if(this.getModel().getValue("model")!=null && newValue != null 
        			&& newValue.getDataEntityType().getProperties().containsKey("model")
        			&& newValue.getDynamicObject("model").getLong("id") != getModelId()) {
        		this.getModel().beginInit();
        		//系统模型 获取不使用F7过滤，新增数据后，需清空F7数据。
				this.getModel().setValue(propertyName,null);
				this.getModel().endInit();
        		return;
        	}
        	setCslValueOfByScenarioKey(propertyName);
            if (!isSureReturn) {
                return;
            }
            if (newValue == null) {
                dimensionMap = null;
            } else {
                // The changed dimension is removed so the others are resolved around its new
                // value.
                otherDim.remove(propertyName);
                dimensionMap = doPrepareDimensionAndMemberId(propertyName, newValue, otherDim);
            }			

            // For entity, the F7 ids replace the prepared map.
            if("entity".equals(propertyName)) {

                dimensionMap = getF7id(null);
            }
        	refreshTree(null);
            // 如果年和期间同时选择后，展示下维度配置
            if (("year".equals(propertyName) || "period".equals(propertyName)) && getModel().getValue("model") != null
                    && getModel().getValue("year") != null && getModel().getValue("period") != null) {
            	// 参数变更后刷新当前树信息
            	String currentTab = this.getPageCache().get("tabSelected");
                if (!"period".equals(propertyName)) {
                	  //年切换时刷新维度配置
                	refreshCslScheme();
                }
                refreshNoSelectedTabTreeCache(StringUtil.isEmptyString(currentTab) ? "tabpageap_entity" : currentTab);
            }
            // 参数维度发生变更，重新刷新底部报表列表数据
            refreshBillList(getF7id(null));
    		this.setAllCheckbox(true);
            this.setCheckbox("box_all", true);
    		
    		// The user task tab is refreshed only when an org tab is selected (id > 0).
    		if (getTabInfo("orgTabInfo").id > 0) {
				String orgScope = (String) getModel().getValue("combofield");
				TaskReportHelper.refreshUserTaskByImmediate(this, "tabpageap_usertask", this.getModelId(), getTabInfo("orgTabInfo").name,
						getTabInfo("orgTabInfo").id, isCycleTablesView(), this.getF7id(null), isShowCTStatus(), orgScope);
			}
        } else if ("screenlist".equals(propertyName)) {
        	DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
        	// A cleared screen list skips propertyChangedDimUse and only re-clicks the current
        	// node.
        	if (newValue == null) {
            	this.treeNodeClick(getSelectTreeNodeId());
        		return;
	        }
        	Boolean isSureReturn = propertyChangedDimUse(propertyName, newValue, false, true);
            if (!isSureReturn) {
                return;
            }
       	
        	this.treeNodeClick(getSelectTreeNodeId());
        	return;
		} else if ("box_unweave".equals(propertyName) || "box_weaving".equals(propertyName) || "box_complete".equals(propertyName)
                || "box_commit".equals(propertyName) || "box_back".equals(propertyName)) {
        	// box_all mirrors the AND of the five status boxes. It is set inside beginInit/endInit
        	// so that setting it does not trigger the box_all branch, which would overwrite all
        	// five boxes.
        	boolean value = (boolean)getModel().getValue("box_unweave") && (boolean)getModel().getValue("box_weaving") &&
        			(boolean)getModel().getValue("box_complete") && (boolean)getModel().getValue("box_commit") &&
        			(boolean)getModel().getValue("box_back");
        	getModel().beginInit();
    		setCheckbox("box_all", value);
    		getModel().endInit();
        	dimensionMap = getCurrentFilterParam(otherDim);
        } else if ("box_all".equals(propertyName)) {
        	boolean value = (boolean) this.getModel().getValue("box_all");
        	getModel().beginInit();
        	this.setAllCheckbox(value);
    		getModel().endInit();
        	dimensionMap = getCurrentFilterParam(otherDim);
        } else if ("cslscheme".equals(propertyName)) {
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
        	saveUserChangedCslscheme(newValue);

            // 1.组织维度发生变化，左侧机构树相应变化（目前都是按体系来刷新左侧树）
            // 2.其他维度条件发生变化，左侧机构树不变，但右侧单据列表数据变化（仅需要刷新右侧单据列表）
            if(withoutOrgTree){
            	this.getModel().setValue("entity", null);
            }
        	if (newValue != null) {
               refreshTree(null);
               changeCslschemeEvent();
                refreshBillList(getF7id(null));
                return;
            } else {
            	dealLeftTreeWhenNullCtxFilter("cslscheme");
            	// 刷新右侧列表
            	refreshBillList(null);
            	return;
            }

        }
        // 组合条件，刷新右侧报表数据
		if (dimensionMap == null || dimensionMap.size() == 0) {
			if ("combofield_ct".equals(propertyName)) {
				ChangeData[] changeSet = e.getChangeSet();
				String newValue = (String) changeSet[0].getNewValue();
				this.getPageCache().put("showcttype", newValue);
				// 触发右侧的单据列表动态过滤展示
				refreshBillList(this.getF7id(null));
				return;
			} else if ("combofield".equals(propertyName)) {
				ChangeData[] changeSet = e.getChangeSet();
				String newValue = (String) changeSet[0].getNewValue();
				String oldValue = (String) changeSet[0].getOldValue();
				// The previous scope is cached under "oldValue" before the confirm box, so the
				// callbacks can read it. Values other than these four do nothing.
				this.getPageCache().put("oldValue", oldValue);
				if ("alllevel".equals(newValue)) {
					checkmodel();
					getView()
							.showConfirm(
									ResManager.loadKDString("启用包含所有下级的选项可能会等待较长时间，确定启用？", "ReportListPlugin_7",
											"fi-bcm-formplugin"), MessageBoxOptions.OKCancel,
									new ConfirmCallBackListener("allsubordinate_comfirm", this));
				} else if ("directlevel".equals(newValue)) {
					checkmodel();
					getView()
							.showConfirm(
									ResManager.loadKDString("启用包含直接下级的选项可能会等待较长时间，确定启用？", "ReportListPlugin_8",
											"fi-bcm-formplugin"), MessageBoxOptions.OKCancel,
									new ConfirmCallBackListener("directLevel_comfirm", this));
				} else if ("allleaf".equals(newValue)) {
					checkmodel();
					getView()
							.showConfirm(
									ResManager.loadKDString("启用包含所有末级的选项可能会等待较长时间，确定启用？", "ReportListPlugin_85",
											"fi-bcm-formplugin"), MessageBoxOptions.OKCancel,
									new ConfirmCallBackListener("allleaf_comfirm", this));

				} else if ("me".equals(newValue)) {
					refreshTreeAndBillList(this.getF7id(null));
				}
			} else if ("showorgtype".equals(propertyName)) {
				String showType = (String) this.getModel().getValue("showorgtype");
				this.getPageCache().put("showorgtype", showType);
				refreshTree(null);

			} else if ("showtmptype".equals(propertyName) || "showcttype".equals(propertyName)) {
				// 报表及周期表tab仅显示叶子节点
				String showType = (String) e.getChangeSet()[0].getNewValue();
				this.getPageCache().put(propertyName, showType);
				refreshTree(null);

				// 刷新左侧, 带树的列表统一调用该方法
				refreshLeftTreeOnList();
			} else {
				// 左侧如果无过滤条件，此处提升下交互体验，清空右侧已有数据，防止用户误会选了数据
				BillList billList = this.getView().getControl("billlistap");
				// The filter "1 = 0" matches no rows, so the list is shown empty.
				billList.setFilter(new QFilter("1", "=", 0));
				billList.refresh();
				this.setAllLabelZero();

			}
		}
		else {
            refreshBillList(dimensionMap);
        }
    }

	/**
	 * Switches treeEntity to the entity tree for the duration, so getSelectTreeNodeId reads the
	 * entity selection. The entity tree cache is rebuilt and read back, and the previous tree id
	 * is restored at the end.
	 */
	public void changeCslschemeEvent() {
		String curTab = this.getPageCache().get("tabSelected");
		String curTabView = this.getPageCache().get("treeEntity");
		this.getPageCache().put("treeEntity", "treeview_entity");
		AbstractTreeNode<Object> root = buildTreeCache("tabpageap_entity");
		TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel<>(root);
		treemodel.ache2page(getPageCache(), "cache_treeentity");

		TreeModel<AbstractTreeNode<Object>> treeModel = TreeModel.toTreeModel(getPageCache(), "cache_treeentity");
		TreeView treeView = getControl("treeview_entity");
		AbstractTreeNode<Object> oldSelNode = treeModel
				.searchByNodeId(getSelectTreeNodeId());
		// 如果当前选择的机构在上下文过滤后为空或者是虚拟根节点，则选中第一个节点
		if (oldSelNode == null || (oldSelNode instanceof OrgTreeNode
				&& "Entity".equals(((OrgTreeNode) oldSelNode).getNumber()))) {
			ITreeNode<Object> firstNode = treeModel.getRoot().getChildren().isEmpty() ?
					treeModel.getRoot() : treeModel.getRoot().getChildren().get(0);
			treeView.focusNode(new TreeNode(treeModel.getRoot().getId(), firstNode.getId(), ""));
			treeView.treeNodeClick(treeModel.getRoot().getId(), firstNode.getId());
			refreshTabInfo(curTab);
		} else {
			treeView.focusNode(new TreeNode(oldSelNode.getParent().getId(), oldSelNode.getId(), ""));
			treeView.treeNodeClick(oldSelNode.getParent().getId(), oldSelNode.getId());
			refreshTabInfo(curTab);
		}
		this.getPageCache().put("treeEntity", curTabView);
	}

	/**
	 * Only the active tree's nodes are removed.
	 */
	public void dealLeftTreeWhenNullCtxFilter(String key) {
    	TreeView tree = getControl(this.getPageCache().get("treeEntity"));
        tree.deleteAllNodes();
    }

	/**
	 * Only a scenario change is handled. cslscheme is cleared when it is not among the schemes
	 * allowed for that scenario in the current model.
	 */
	protected void setCslValueOfByScenarioKey(String key) {
		if(!"scenario".equals(key))
			return;
    	Object cslDy = getModel().getValue("cslscheme");
    	Object scene = getModel().getValue(key);
    	// 体系或场景为空则不处理
    	if(!(cslDy instanceof DynamicObject) || !(scene instanceof DynamicObject))
    		return;
    	long sceId = ((DynamicObject)scene).getLong("id");
    	long modelId = getModelId();
    	List<Long> cslIds = DimensionServiceHelper.buildCslschemeFilter(modelId, sceId);
    	// 体系在场景内包含则不处理
    	if(cslIds.contains(((DynamicObject)cslDy).getLong("id")))
    		return;
    	getModel().setValue("cslscheme", null);
	}

	/**
	 * Control values are reset inside beginInit/endInit and then pushed with updateView, so the
	 * resets do not go through propertyChanged.
	 */
	private void clearValuePageCacheWhenModelChange() {
		//权限相关
		getPageCache().remove(PermCacheKey.ORG_PERM_CACHE_KEY);
		//f7对应维度缓存
		getPageCache().remove("distributemap");
		//选中组织
		getPageCache().remove("selectorgs");
		//树缓存
		getPageCache().removeBigObject("cache_treetemplate");
		getPageCache().removeBigObject("cache_treeentity");
		getPageCache().removeBigObject("cache_treestage");
        //移除页面缓存 选中的tab信息
        getPageCache().remove("tempTabInfo");
        getPageCache().remove("orgTabInfo");
        getPageCache().remove("stageTabInfo");

		getPageCache().removeBigObject("cache_treecycletables");
		getPageCache().remove("ctTabInfo");
		getPageCache().remove("stageTabInfo");
		getPageCache().remove("showorgtype");
		getPageCache().remove("entityselectedNodeId");
		//界面数据
		this.getModel().beginInit();
		this.getModel().setValue("combofield", "me"); // 默认本节点
		this.getModel().setValue("showorgtype", 4);
		
		//组织上下文过滤
		Label orgLabel = this.getView().getControl("orglabel");
		orgLabel.setText("");
		this.getModel().endInit();
		// 刷新
		this.getView().updateView("combofield");
		this.getView().updateView("showorgtype");
		this.getView().updateView("flexpanelap24");
		clearScreenlist();
		//清空过滤条件，再启动系统时会过滤条件残留
		propertyChangedModelUse(new ArrayList<>(dimKeys));
	}

	/**
	 * The screen list is cleared silently, and updateView then shows the empty value.
	 */
	private void clearScreenlist() {
		this.getModel().beginInit();
	 	this.getModel().setValue("screenlist",null);
		this.getModel().endInit();
		this.getView().updateView("screenlist");
	}

    private void refreshTabInfo(String currentTab) {
        if ("tabpageap_entity".equals(currentTab)) {
            Label orgLabel = this.getView().getControl("templatelabel");
            if (orgLabel != null) {
                String tempMessage = ResManager.loadKDString("模板：", "ReportListPlugin_9", "fi-bcm-formplugin");
                String ctMessage = ResManager.loadKDString("套表：", "ReportListPlugin_112", "fi-bcm-formplugin");
                String stageMessage = ResManager.loadKDString("阶段：", "ReportListPlugin_172", "fi-bcm-formplugin");
                // The label prefix follows the same precedence as the helpers below: cycle tables,
                // then stage, then template.
                String labelName = isCycleTablesView() ? ctMessage : isStageView() ? stageMessage : tempMessage;
                orgLabel.setText(labelName + getTabInfo(getTabLabelInfo()).name);
            }

            // The entity tab always uses the entity tree, and one-key merge is enabled only on
            // this tab.
            this.getPageCache().put("treeEntity", "treeview_entity");
            getView().setEnable(true, "onekeymerge");

        } else if ("tabpageap_template".equals(currentTab) || "tabpageap_cycletables".equals(currentTab) || "tabpageap_stage".equals(currentTab)) {
            Label orgLabel = this.getView().getControl(getTabOrgLabel());
            if (orgLabel != null) {
                orgLabel.setText(String.format(ResManager.loadKDString("组织：%s", "ReportListPlugin_113", "fi-bcm-formplugin"), getTabInfo("orgTabInfo").name));
            }
            // Template, cycle-table and stage tabs store their own tree key, and one-key merge is
            // disabled on them.
            this.getPageCache().put("treeEntity", getTabTreeView());
            getView().setEnable(false, "onekeymerge");

        }
    }

    /**
     * Each of these key helpers checks cycle-table view before stage view, so when both apply, the
     * cycle-table key wins.
     */
    private String getTabOrgLabel() {

        return isCycleTablesView() ? "orglabel_ctview" : (isStageView() ? "orglabel_stage" : "orglabel");
    }

    private String getTabLabelInfo() {
        return isCycleTablesView() ? "ctTabInfo" : (isStageView() ? "stageTabInfo" : "tempTabInfo");
    }

    private String getTabPageAp() {
        return isCycleTablesView() ? "tabpageap_cycletables" : (isStageView() ? "tabpageap_stage" : "tabpageap_template");
    }

    private String getSelectedNodeIDKey() {

        return isCycleTablesView() ? "ctselectedNodeId" : (isStageView() ? "stageselectedNodeId" : "templateselectedNodeId");
    }

    private String getTabTreeView() {
        return isCycleTablesView() ? "treeview_cycletables" : (isStageView() ? "treeview_stage" : "treeview_template");
    }

    private void setAllCheckbox(boolean value) {
        for (ReportStatusEnum reportStatusEnum : ReportStatusEnum.values()) {
            setCheckbox("box_" + reportStatusEnum.number(), value);
        }
    }

    /**
     * Keys missing from the model are skipped, so a status without a checkbox field is ignored
     * without error.
     */
    private void setCheckbox(String key, boolean value) {
        DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
        IDataEntityProperty iDataEntityProperty = properties.get(key);
        if (iDataEntityProperty != null) {
            getModel().setValue(key, value);
            getView().updateView(key);
        }
    }

    /**
     * Every per-status counter and the lab_all total are reset to 0.
     */
    private void setAllLabelZero() {
        for (ReportStatusEnum reportStatusEnum : ReportStatusEnum.values()) {
            setCount("lab_" + reportStatusEnum.number(), 0);
        }
        setCount("lab_all", 0);
    }

    protected HashMap<String, Long> getCurrentFilterParam(List<String> filters) {
        //返回各维度选中数据的id及其membertree维度id
        HashMap<String, Long> map = new HashMap<>(16);
        for (String key : filters) {
            //查找当前选中的维度数据
            DynamicObject dynamicObject = (DynamicObject) getModel().getValue(key);
            // One unset filter discards everything collected so far and returns null, so callers
            // must check for null.
            if (dynamicObject == null) {
                return null;
            } else {
                // Keys follow "<key>f7id" for the member id. The year tree goes under
                // bcm_fymembertree, and every other key except model goes under
                // bcm_<key>membertree.
                map.put(key + "f7id", dynamicObject.getLong("id"));
                if ("year".equals(key)) {
                    map.put("bcm_fymembertree", dynamicObject.getLong("dimension.id"));
                } else if (!"model".equals(key)) {
                    map.put("bcm_" + key + "membertree", dynamicObject.getLong("dimension.id"));
                } else {
                    if ("version".equals(key)) {
                        map.put("bcm_eb_" + key + "membertree", dynamicObject.getLong("dimension.id"));
                    }
                }
            }
        }
        return map;
    }

    //返回各维度选中数据指定字段的值
    protected HashMap<String, String> getCurrentFilterParam(List<String> filters, String filtField) {
        HashMap<String, String> map = new HashMap<>();
        for (String key : filters) {
            DynamicObject dynamicObject = (DynamicObject) getModel().getValue(key);
            if (dynamicObject == null) {
                // Returns null as soon as any filter value is unset. Otherwise it maps each key to
                // the requested field as a string.
                return null;
            } else {
                map.put(key, dynamicObject.getString(filtField));
            }
        }
        return map;
    }

    private Map<String, Long> getCurrentFilterParamId(List<String> filters) {
        Map<String, Long> map = new HashMap<>(16);
        for (String key : filters) {
            DynamicObject dynamicObject = (DynamicObject) getModel().getValue(key);
            // Any unset filter returns null rather than a partial map.
            if (dynamicObject == null) {
                return null;
            } else {
                map.put(key, dynamicObject.getLong("id"));
            }
        }
        return map;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        switch (callBackId) {
            case "allsubordinate_comfirm":
            case "directLevel_comfirm":
            case "allleaf_comfirm":
                // On Cancel the previous combofield value is restored inside beginInit/endInit, so
                // the reset is treated as initialization rather than as a new user change.
                if (MessageBoxResult.Cancel == evt.getResult()) {
                    String oldValue = this.getPageCache().get("oldValue");
                    getModel().beginInit();
                    getModel().setValue("combofield", oldValue);
                    getModel().endInit();
                    getView().updateView("combofield");
                    break;
                }
                refreshTreeAndBillList(getF7id(null));
                break;
            case "btn_delete":
                switch (evt.getResult()) {
                    case Yes:
                        // The check-status reset runs only when either of the two model parameters
                        // is on, and it follows the deletion.
                        OperationResult operationResult = ReportRecordHelper.delReportRecord(getSelectedPks(), this.getView());
                        //参数控制状态重置计算
                        if (ConfigServiceHelper.getBoolParam(getModelId(), "isDeleteChkReportWithReset")
                                || ConfigServiceHelper.getBoolParam(getModelId(), "isDeleteRecordWithReset", DeleteReportSetEnum.CHKRECORD.getNumber())) {
                            resetChkCheckStatus();
                        }
                        String opName = ResManager.loadKDString("状态重置", "TemplateListPlugin_5", "fi-bcm-formplugin");
                        ShowOperationMsgUtil.showOperationResultMulti(operationResult, opName, this.getView(), null);
                        refreshBillListWithSelectRows("btn_delete");
                        break;
                    default:
                        break;
                }
                break;
            case "confirm_allcompletereport":
                confirmComplete(evt);
                break;
            case "confirm_continuebizrule":
                if (MessageBoxResult.Yes == evt.getResult()) {
                    // 从缓存中获取context
                    ExecuteContext ctx = (ExecuteContext) ObjectSerialUtil.deSerializedBytes(getPageCache().getBigObject("covertctx"));
                    ReportMergeTaskHelper.createTask(this, ctx, "3");
                    getPageCache().removeBigObject("covertctx");

                }
                break;

            default:
                break;
        }
    }

    /**
     * 提示框消息
     *
     * @param evt
     */
    private void confirmComplete(MessageBoxClosedEvent evt) {
        // Only Yes proceeds, and any other button leaves the cached data untouched.
        if (MessageBoxResult.Yes != evt.getResult()) {
            return;
        }
        completereport();
    }

    /**
     * 完成
     */
    private void completereport() {
        // 生成成功的报表id
        List<Object> arsuccessIds = SerializationUtils.fromJsonString(Optional.ofNullable(this.getPageCache().get("saveReportIds")).orElse("[]"), List.class);
        // 套表类型生成成功的报表
        List<Object> arsuccessIdsForCt = SerializationUtils.fromJsonString(Optional.ofNullable(this.getPageCache().get("saveReportIdsforct")).orElse("[]"), List.class);
        // 不存在报表记录的模板信息
        List<DynamicObject> NotSaveTemplate = StringUtils.isEmpty(this.getPageCache().get("notSaveTemplate")) ? new ArrayList<DynamicObject>(16)
                : SerializationUtils.deSerializeFromBase64(this.getPageCache().get("notSaveTemplate"));
        // 表单状态非法的模板名称
        List<String> WrongStatusTemplateName = SerializationUtils.fromJsonString(Optional.ofNullable(this.getPageCache().get("WrongStatusTemplateName")).orElse("[]"), List.class);
        // 同组织下差异表错误的模板信息
        List<String> CheckErrorTemplateName = SerializationUtils.fromJsonString(Optional.ofNullable(this.getPageCache().get("CheckErrorTemplateName")).orElse("[]"), List.class);
        // 无法下审的套表名称
        Set<String> wrongStatusCycleTableName = SerializationUtils.fromJsonString(Optional.ofNullable(this.getPageCache().get("wrongStatusCycleTableName")).orElse("[]"), Set.class);
        // 失败以及不存在组织套表方案
        Set<String> failCtList = SerializationUtils.fromJsonString(Optional.ofNullable(this.getPageCache().get("org_ctnumber_faillist")).orElse("[]"), Set.class);
        // 用户下审选中的组织
        Set<Long> orgSet = SerializationUtils.fromJsonString(Optional.ofNullable(this.getPageCache().get("org_select_list")).orElse("[]"), Set.class);
        // 组织-套表方案-状态对应生成数据
        Map<Pair<Object, Object>, Pair<List<Long>, List<Long>>> orgCtCheckTemplateResult = null;
        // 组织-模板-状态对应套表方案
        Map<Pair<Object, Object>, Long> ctOrgRptStatusMap = null;
        // 根据组织-模板获取到报表（套表下对应模板的状态）
        Map<Pair<Object, Object>, DynamicObject> orgCtReportMap = null;
        // 模板id-名字map
        Map<Long, String> temNameMap = null;
        // 组织-套表方案-状态-map
        Map<Pair<Long, Long>, Set<Long>> pairMap = null;
        // 套表id-名字map
        Map<Long, String> allCtNameMap = null;
        // 组织-套表方案-状态-模板名字
        Map<Pair<Object, Object>, Pair<List<Long>, List<Long>>> orgCtTemplateResult = null;
        // The seven cycle-table caches are read only when the three main keys are all present. The
        // four others may still deserialize to null if absent, and the cycle-table branch below
        // checks only two of the maps.
        if (this.getPageCache().get("org_ct_template_result") != null && this.getPageCache().get("ct_org_rptstatusmap") != null
                && this.getPageCache().get("org_ct_reportList") != null) {
            orgCtCheckTemplateResult = SerializationUtils.deSerializeFromBase64(this.getPageCache().get("org_ct_template_result"));
            ctOrgRptStatusMap = SerializationUtils.deSerializeFromBase64(this.getPageCache().get("ct_org_rptstatusmap"));
            orgCtReportMap = SerializationUtils.deSerializeFromBase64(this.getPageCache().get("org_ct_reportList"));
            temNameMap = SerializationUtils.deSerializeFromBase64(this.getPageCache().get("temNameMap"));
            pairMap = SerializationUtils.deSerializeFromBase64(this.getPageCache().get("pairMap"));
            allCtNameMap = SerializationUtils.deSerializeFromBase64(this.getPageCache().get("allCtNameMap"));
            orgCtTemplateResult = SerializationUtils.deSerializeFromBase64(this.getPageCache().get("orgCtTemplateResult"));
        }
        //每次使用完数据清空，防止重复操作
        this.getPageCache().put("saveReportIds", null);
        this.getPageCache().put("notSaveTemplate", null);
        this.getPageCache().put("WrongStatusTemplateName", null);
        this.getPageCache().put("wrongStatusCycleTableName", null);
        //======================日志start=========================
        List<Object> successIds = new ArrayList<>();
        // 结果
        BCMOperationResult operationResult = new BCMOperationResult();
        // A result cached by the earlier step wins and is used once. Without one, the bill count
        // is the number of selected templates, 0 when none are selected.
        if (this.getPageCache().get("operationResult") != null) {
            operationResult = (BCMOperationResult) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("operationResult"));
            this.getPageCache().put("operationResult", null);
        } else {
            DynamicObject[] selectTemplates = getSelectTemplates(true);
            operationResult.setBillCount(ArrayUtils.isEmpty(selectTemplates) ? 0 : selectTemplates.length);
        }
        //======================日志end=========================
        try (TXHandle tx = TX.required()) {
            try {
                for (DynamicObject notsave : NotSaveTemplate) {
                    List<Long> templateIds = new ArrayList<>();
                    templateIds.add(Long.valueOf(notsave.get("template.id").toString()));
                    // This local variable hides the class constant named entity inside this loop.
                    String entity = notsave.get("entity.copyfrom").toString();
                    //补充单据逻辑，注意翻译成组织id
                    Long orgId = Long.valueOf(StringUtils.equalsIgnoreCase(entity, "0") ? notsave.get("entity.id").toString() : entity);
                    Long yearId = ((DynamicObject) this.getModel().getValue("year")).getLong("id");
                    Long periodId = ((DynamicObject) this.getModel().getValue("period")).getLong("id");
                    try {
                        List<Long> savereports = ReportRecordUtil.batchSaveNewReportRecords(templateIds,
                                ((DynamicObject) this.getModel().getValue("model")).get("id"),
                                DimensionUtil.getOrgCurrency((DynamicObject) this.getModel().getValue("currency"), orgId, yearId, periodId),
                                orgId, ((DynamicObject) this.getModel().getValue("scenario")).get("id"),
                                yearId, periodId, ReportStatusEnum.WEAVING, isCsl());
                        // Only the first returned id is used, since one template id is passed per
                        // call and one record is expected back.
                        successIds.add(savereports.get(0)); //默认只有一条报表记录

                        operationResult.putSuccessMsgMap(String.valueOf(savereports.get(0)), getSuccessMsgFromTemplate(notsave));

                        // The new report id is appended to the p1 list for the organization and
                        // cycle-table pair, so actionCompleteForCtrpt below also sees reports
                        // created here. Nothing is added when either lookup misses.
                        if (orgCtCheckTemplateResult != null && ctOrgRptStatusMap != null && orgCtTemplateResult != null) {
                            Pair<Object, Object> pair = Pair.onePair(orgId, notsave.get("template.id"));
                            Long id = ctOrgRptStatusMap.get(pair);
                            if (id != null) {
                                Pair<Long, Long> onePair = Pair.onePair(orgId, id);
                                if (orgCtCheckTemplateResult.get(onePair) != null && orgCtCheckTemplateResult.get(onePair).p1 != null) {
                                    orgCtCheckTemplateResult.get(onePair).p1.add(savereports.get(0));
                                }
                            }
                        }
                    } catch (KDBizException e) {
                        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                        operateErrorInfo.setMessage(String.format(ResManager.loadKDString("%s:个性化模板状态异常，请检查并保存模板。", "ReportListPlugin_135", "fi-bcm-formplugin"), notsave.get("template.name")));
                        operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
                        operateErrorInfo.setErrorCode(ReportStatusEnum.UNWEAVE.status());
                        operationResult.addErrorInfo(operateErrorInfo);
                    }
                }
            } catch (Throwable e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
        //生成成功的报表包含审核前生成的报表
        successIds.addAll(arsuccessIds);
        actionComplete(successIds, WrongStatusTemplateName, CheckErrorTemplateName, operationResult, ReportStatusEnum.COMPLETE, "baritemap_ok", wrongStatusCycleTableName, failCtList, null);
        // 套表方案的处理
        if (isShowCTStatus() && isCycleTablesView() && orgCtReportMap != null && orgCtCheckTemplateResult != null) {
            if (!arsuccessIdsForCt.isEmpty()) {
                successIds.addAll(arsuccessIdsForCt);
            }
            actionCompleteForCtrpt(ReportStatusEnum.COMPLETE, orgCtCheckTemplateResult, orgCtReportMap, successIds, orgSet, "baritemap_ok");
            removeCtCache();
        } else {
            // 清除串联状态缓存
            this.getPageCache().remove("billlist_chose_cache");
        }
    }

    private void refreshTreeAndBillList(HashMap<String, Long> dimensionMap) {
        String currentTab = this.getPageCache().get("tabSelected");
        // 刷新左侧树
        if (StringUtils.isNotEmpty(currentTab) && (currentTab.equals("tabpageap_entity") || currentTab.equals("tabpageap_usertask")) && getF7id(null) != null) {
            buildTreeCache(this.getTabPageAp());
        }

        //刷新右侧列表
        refreshBillList(dimensionMap);
    }

    /**
     * 移除下审缓存
     */
    private void removeCtCache() {
        this.getPageCache().put("ct_org_rptstatusmap", null);
        this.getPageCache().put("org_ct_reportList", null);
        this.getPageCache().put("org_ct_template_result", null);
        this.getPageCache().put("org_ctnumber_faillist", null);
        this.getPageCache().put("org_select_list", null);
        this.getPageCache().put("saveReportIdsforct", null);
        this.getPageCache().put("operationResult", null);
        this.getPageCache().put("pairMap", null);
        this.getPageCache().put("orgCtTemplateResult", null);
        this.getPageCache().put("temNameMap", null);
        this.getPageCache().put("allCtNameMap", null);
    }

    /**
     * 状态重置计算
     */
    private void resetChkCheckStatus() {

        // 获取维度过滤器参数
        List<String> dimId = Lists.newArrayList("model", "scenario", "year", "period", "currency");
        Map<String, Long> mapId = getCurrentFilterParamId(dimId);
        if (mapId == null) {
            log.warn("getCurrentFilterParamId return null!");
            return;
        }
        ICalContext ctx = new CalContext(getModelNum(),mapId.get("model"),mapId.get("year"),mapId.get("period"),mapId.get("scenario"));
        ctx.setProperty("currencyId",mapId.get("currency"));
        QFilter filter = new QFilter("id", "in", getSelectedPks());
        Map<Object, DynamicObject> doc = BusinessDataServiceHelper.loadFromCache("bcm_reportlistentity", "template.number,entity.number,reportstatus", filter.toArray());
        // 组织维度对应模板
        Map<String, List<String>> org2TempNums = doc.values().stream().filter(filterByReportStatus())
                .collect(Collectors.groupingBy(dy -> dy.getString("entity.number")
                        , Collectors.mapping(dy -> dy.getString("template.number"), Collectors.toList())));
        ctx.setProperty("org2TempNums", org2TempNums);

        List<String> dimNum = Lists.newArrayList("currency", "year", "period");
        // This cannot return null once mapId above is non-null, because currency, year and period
        // are a subset of the dimensions already checked.
        Map<String, String> mapNum = getCurrentFilterParam(dimNum, "number");
        ctx.setProperty("currency", mapNum.get("currency"));
        ctx.setProperty("year", mapNum.get("year"));
        ctx.setProperty("period", mapNum.get("period"));
        // 状态计算
        try (TXHandle tx = TX.required()) {
            try {
                ChkCheckStatusHelper.resetCheckStatus(ctx);
            } catch (Throwable th) {
                tx.setRollback(true);
                log.error("resetCheckStatus error!",th);
            }
        }
    }

    /**
     * Keeps a record only when its status is neither COMPLETE nor COMMIT. A null status passes.
     */
    private Predicate<DynamicObject> filterByReportStatus() {
        return dy -> !ReportStatusEnum.COMPLETE.status().equals(dy.getString("reportstatus"))
                && !ReportStatusEnum.COMMIT.status().equals(dy.getString("reportstatus"));
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
    }

	/**
	 * 根据变更的维度及其他维度的当前值组装维度成员ID映射
	 */
	private HashMap<String, Long> doPrepareDimensionAndMemberId(String dataChangeDim, DynamicObject newValue, List<String> otherDim) {
		HashMap<String, Long> dimensionMap = new HashMap<>(16);
		// The key is the dimension name plus "f7id". For example, "period" gives "periodf7id" and
		// "bcm_periodmembertree".
		dimensionMap.put(dataChangeDim + "f7id", newValue.getLong("id"));

		if ("year".equals(dataChangeDim)) {
			dimensionMap.put("bcm_fymembertree", newValue.getLong("dimension.id"));
		} else {
			// The version dimension uses the "bcm_eb_" prefix for its member tree key. Year uses
			// "bcm_fymembertree".
			if ("version".equals(dataChangeDim))
				dimensionMap.put("bcm_eb_" + dataChangeDim + "membertree", newValue.getLong("dimension.id"));
			else
				dimensionMap.put("bcm_" + dataChangeDim + "membertree", newValue.getLong("dimension.id"));
		}
		for (String key : otherDim) {
			DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(key);
			// An empty entity is skipped. Any other empty dimension makes the whole map null.
			if (dynamicObject == null) {
				if ("entity".equals(key))
					continue;
				else
					return null;
			}
			dimensionMap.put(key + "f7id", dynamicObject.getLong("id"));

			if ("year".equals(key)) {
				dimensionMap.put("bcm_fymembertree", dynamicObject.getLong("dimension.id"));
			} else if ("model".equals(key)) {
				if ("version".equals(key))
					dimensionMap.put("bcm_eb" + key + "membertree", dynamicObject.getLong("dimension.id"));
			} else {
				dimensionMap.put("bcm_" + key + "membertree", dynamicObject.getLong("dimension.id"));
			}
		}
		return dimensionMap;
	}

	protected HashMap<String, Long> getF7id(HashMap<String, Long> f7IdMap) {
		if (f7IdMap != null) {
			// A map that is passed in is returned unchanged, and the model is not read.
			return f7IdMap;
		}
		DynamicObject modelDynamicObject = (DynamicObject) this.getModel().getValue("model");
		DynamicObject scenarioDynamicObject = (DynamicObject) this.getModel().getValue("scenario");
		DynamicObject fyearDynamicObject = (DynamicObject) this.getModel().getValue("year");
		DynamicObject periodDynamicObject = (DynamicObject) this.getModel().getValue("period");
		DynamicObject currencyDynamicObject = (DynamicObject) this.getModel().getValue("currency");
		// All five dimensions must be set. If any is missing, the result is null.
		if (modelDynamicObject != null && scenarioDynamicObject != null && fyearDynamicObject != null && periodDynamicObject != null
				&& currencyDynamicObject != null) {
			HashMap<String, Long> map = new HashMap<>(9);
			map.put("modelf7id", modelDynamicObject.getLong("id"));
			map.put("scenariof7id", scenarioDynamicObject.getLong("id"));
			map.put("bcm_scenemembertree", scenarioDynamicObject.getLong("dimension.id"));
			map.put("yearf7id", fyearDynamicObject.getLong("id"));
			map.put("bcm_fymembertree", fyearDynamicObject.getLong("dimension.id"));
			map.put("periodf7id", periodDynamicObject.getLong("id"));
			map.put("bcm_periodmembertree", periodDynamicObject.getLong("dimension.id"));
			map.put("currencyf7id", currencyDynamicObject.getLong("id"));
			map.put("bcm_currencymembertree", currencyDynamicObject.getLong("dimension.id"));
			return map;
		} else
			return null;
	}

	/**
	 * Only model, scenario, year and period are filtered here. Currency is filtered separately by
	 * the callers.
	 */
	private QFilter getFilter(HashMap<String, Long> F7idMap) {
		if (F7idMap != null) {
			QFilter qFiltermodelid = new QFilter("model", "=", F7idMap.get("modelf7id"));

			QFilter qFilterscenarioid = new QFilter("scene", "=", F7idMap.get("scenariof7id"));

			QFilter qFilterfyearid = new QFilter("fyear", "=", F7idMap.get("yearf7id"));

			QFilter qFilterperiodid = new QFilter("period", "=", F7idMap.get("periodf7id"));

			return qFiltermodelid.and(qFilterscenarioid).and(qFilterfyearid).and(qFilterperiodid);

		} else
			return null;
	}

	private PermPackageList getCachePermMap() {
		if (this.permMap != null)
			return this.permMap;
		String permMap = this.getPageCache().get(PermCacheKey.ORG_PERM_CACHE_KEY);
		if (permMap == null)
			return this.permMap = getPermMapFromCache();

		// The parsed package is kept in the field, so later changes to the page cache are not seen
		// by this instance.
		this.permMap = SerializationUtils.fromJsonString(permMap, PermPackageList.class);

		return this.permMap;
	}

	/**
	 * 从页面缓存中获取指定组织成员ID的权限级别
	 * 
	 * @param memId 组织成员ID
	 * @return Integer 权限级别的值
	 */
	protected Integer getOrgMemberPerm(String memId) {
		// A root user gets READWRITE without consulting the permission package.
		if (Boolean.parseBoolean(this.getPageCache().get("isroot"))) {
			return PermEnum.READWRITE.getValue();
		}
		PermPackageList permMap = getCachePermMap();
		PermEnum permNum = null;
		if (permMap != null) {
			permNum = permMap.getPermEnum(memId);
		}
		if (permNum != null) {
			return permNum.getValue();
		}
		// A member with no entry, or no cached package at all, gets NOPERM.
		return PermEnum.NOPERM.getValue();
	}

	/**
	 * This differs from setBtnEnable only by also toggling baritemap_return.
	 */
	private void setBtnEnableByPerm(boolean enabled) {
		this.getView().setEnable(Boolean.valueOf(enabled), new String[] { "baritemap_ok", "baritemap_cancel", "baritemap_return",
				"baritemap_submit", "baritemap_checkup", "btn_delete", "btn_convert", "btn_ybcarried", "btn_copyhis", "onekeymerge",
				"btn_report_merge", "btn_datacollect" });
	}

	/**
	 * 设置特定按钮的启用状态
	 * 
	 * @param enabled 是否启用按钮的布尔值
	 */
	private void setBtnEnable(boolean enabled) {
		this.getView().setEnable(Boolean.valueOf(enabled),
				new String[] { "baritemap_ok", "baritemap_cancel", "baritemap_submit", "baritemap_checkup", "btn_delete",
						"btn_convert", "btn_ybcarried", "btn_copyhis", "onekeymerge", "btn_report_merge", "btn_datacollect" });
	}

	/**
	 * 根据F7查询条件刷新报表列表
	 *
	 * @param f7IdMap 包含F7查询条件的HashMap，键为查询字段名（如：modelf7id，yearf7id），值为对应ID
	 */
	private void refreshBillList(HashMap<String, Long> f7IdMap) {
		// F7 查询条件或合并方案为空时，列表结果为空
		if (f7IdMap == null || f7IdMap.isEmpty() || getModel().getValue("cslscheme") == null) {
			// The condition 1 = 0 never matches, so the list shows nothing. The left tree is still
			// restored below.
			doRefreshBillList(new QFilter("1", "=", 0));
		} else {
			// 删除旧的报表列表数据
			doDeleteReportList();
			// 是否展示周期表状态
			if (isShowCTStatus() && isCycleTablesView()) {
				doPrepareReportListByCt(f7IdMap);
			} else {
				doPrepareReportList(f7IdMap);
			}
			// The list shows only rows saved under the current group id, so preparation must
			// finish before this refresh.
			doRefreshBillList(
					new QFilter("groupid", "=", gainGroupId()));
			setBtnEnableByPerm(true);
		}
		// 还原左侧树状态
		refreshLeftTreeOnList();
	}

	/**
	 * 刷新列表左侧的报表/周期表树
	 */
	private void refreshLeftTreeOnList() {
		String currentTab = getPageCache().get("tabSelected");
		if (StringUtils.isEmpty(currentTab)) {
			Tab tab = getControl("tabap");
			currentTab = tab.getCurrentTab();
		}
		boolean isTemplateType = "tabpageap_template".equals(currentTab);
		boolean isCyleTabType = "tabpageap_cycletables".equals(currentTab);
		if (isTemplateType || isCyleTabType) {
			// The cache key follows the cycle tables view flag, not the selected tab.
			TreeModel<?> treeModel = TreeModel.toTreeModel(getPageCache(), isCycleTablesView() ? "cache_treecycletables" : "cache_treetemplate");
			if (treeModel == null) {
				return;
			}
			// 合并模板ID后重新初始化树
			@SuppressWarnings("unchecked")
			AbstractTreeNode<Object> root = (AbstractTreeNode<Object>) treeModel.getRoot();
			// Template ids are merged before initTree, so the rebuilt tree reflects them.
			mergeTemplateIds(root);
			initTree(root, currentTab);
		}
	}

	private void doPrepareReportListByCt(HashMap<String, Long> f7IdMap) {
		setCheckBoxNum(null);

		// 获取被选中的结点
		if (this.getPageCache().get("ctselectedNodeId") == null)
			this.getPageCache().put("ctselectedNodeId", Long.toString(getTabInfo("ctTabInfo").getId()));
		String selectCtNode = this.getPageCache().get("ctselectedNodeId");
		// The user task tab and the root flag both widen the selection to the whole tree root.
		selectCtNode = isTabUserTask() || isCTRoot ? getTemplateTreeRootId() : selectCtNode;

		// 获取选中结点下的周期表
		Set<Long> cycleTablesIds = getCycleTablesIds(selectCtNode);

		// 按用户任务过滤周期表
		TaskReportHelper.filterTemplateByUserTask(getPageCache(), cycleTablesIds, isTabUserTask(), null);

		// The emptiness check comes after the user task filter, so nothing is queried when that
		// filter leaves no cycle tables.
		if (cycleTablesIds == null || cycleTablesIds.isEmpty()) {
			return;
		}

		// 从缓存中获取组织树
		TreeModel<?> tm = TreeModel.toTreeModel(getPageCache(), "cache_treeentity");
		// A missing entity tree in the page cache means the user has no organization permission.
		if (tm == null) {
			this.getView().showTipNotification(ResManager.loadKDString("当前用户没有任何组织成员权限。", "ReportListPlugin_12",
					"fi-bcm-formplugin", new Object[0]));
			return;
		}
		OrgTreeNode orgroot = (OrgTreeNode) tm.getRoot();
		Set<Long> orgIds = getSelectedOrgIds(orgroot);
		// 获取基础节点
		Set<Long> orgrange = getOrgRangeBaseMember(orgIds);
		// 组织本位币
		Map<Long, Pair<Long, String>> org_curr = new HashMap<>(16);
		// 币种过滤条件
		QFilter currencyfilter = null;
		// 组织过滤条件
		QFilter orgPermFilter;
		// 是否按组织本位币过滤
		boolean isEcCurrency;
		Pair<Boolean, QFilter> booleanQFilterPair = dealEcOrDc(orgrange, org_curr);
		currencyfilter = booleanQFilterPair.p2;
		isEcCurrency = booleanQFilterPair.p1;
		orgPermFilter = new QFilter("entity", "in", orgrange);

		QFilter qFilter = null;

		// 从缓存中获取周期表树
		TreeModel<?> treeModel = TreeModel.toTreeModel(getPageCache(), "cache_treecycletables");
		if (treeModel == null)
			return;
		// 查找选中的周期表树结点
		TemplateTreeNode templateTreeNode = (TemplateTreeNode) treeModel.searchByNodeId(selectCtNode);
		// The root node matches every cycle table, through an always-true 1 = 1 condition.
		if ("root".equals(templateTreeNode.getNumber())) {
			qFilter = new QFilter("1", "=", 1);
		} else {
			qFilter = new QFilter("cycletable", "in", cycleTablesIds);
		}

		DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bcm_cycletablereport",
				"id,cycletable,cycletable.name,cycletable.number,entity,cycletabstatus,creator,createtime,modifier,modifytime,currency"
						+ getAddNewSelect(),
				new QFilter[] { currencyfilter, orgPermFilter, qFilter, getFilter(f7IdMap) });
		List<DynamicObject> objectList = new ArrayList<>(16);
		if (!dynamicObjectCollection.isEmpty()) {
			// Rows whose cycle table has no number are dropped.
			objectList = dynamicObjectCollection.stream()
					.filter(e -> kd.bos.util.StringUtils.isNotEmpty(e.getString("cycletable.number")))
					.collect(Collectors.toList());
		}
		// In organization-currency mode a row stays only if its currency equals the organization's
		// currency. Organizations missing from the map drop out. An empty map skips this filter.
		if (isEcCurrency && !objectList.isEmpty()) {
			if (org_curr != null && !org_curr.isEmpty())
				objectList = objectList.stream()
						.filter(dynamicObject -> org_curr.get(dynamicObject.getLong("entity")) != null &&
								dynamicObject.getLong("currency") == org_curr.get(dynamicObject.getLong("entity")).p1)
						.collect(Collectors.toList());
		}
		List<DynamicObject> reportList = new ArrayList<>(10);
		// 组织和周期表的对应关系
		Map<Long, Set<Long>> cycleTablesToOrg;
		// 获取组织和周期表的关系
		cycleTablesToOrg = isTabUserTask() ? TaskReportHelper.getCycleTablesDisByOrg(cycleTablesIds, orgrange) : CycleTablesServiceHelper
				.getCycleTablesDisByOrg(getModelId(), orgrange);
		// 处理未编报的组织和周期表的报表的信息
		dealUnWeavingCtReport(cycleTablesToOrg, objectList, cycleTablesIds, orgrange, org_curr, isEcCurrency, currencyfilter);

		if (isTabUserTask()) {
			List<Long> cycleIdByUserTask = TaskReportHelper.getTemplateByUserTask(getPageCache());
			// This user-task filter runs after the unreported records are handled, so records
			// created there can still be removed here.
			objectList.removeIf(e -> !cycleIdByUserTask.contains(e.getLong("cycletable")));
		}
		getReportListByCT(f7IdMap, objectList, reportList, cycleTablesIds, orgrange, cycleTablesToOrg, org_curr, isEcCurrency);
		updateReportList(reportList, true);

	}
	
	/**
	 * 处理周期表未编报的记录
	 */
	private  void dealUnWeavingCtReport(Map<Long, Set<Long>> cycleTablesToOrg, List<DynamicObject> objectList, Set<Long> cycleTablesIds,
			Set<Long> orgrange, Map<Long, Pair<Long, String>> orgId2CyDys, boolean isEcCurrency, QFilter currencyfilter) {
		//获取当前维度选择
		HashMap<String, Long> f7IdMap = new HashMap<>(16);
		// The current dimensions are read again here. If any of the five is empty, nothing is
		// deleted and the list is not touched.
		f7IdMap = getF7id(null);
		if (f7IdMap == null) {
			return;
		}
		//获取周期表与模板的关系
		Map<Long, Set<Long>> cycleTablesDetail = CycleTablesServiceHelper.getTmplDisCycleTablesDetail(getModelId(), cycleTablesIds);
		if (cycleTablesDetail == null){
			return;
		}
		//要查找的模板Id
		Set<Long> selectTemplateIdSet = new HashSet<>(16);
		cycleTablesDetail.values().forEach(selectTemplateIdSet::addAll);
		// This is a separate copy, so replacing or shrinking it later leaves the set passed to the
		// distribution cache untouched.
		Set<Long> rTempIds = new HashSet<>(selectTemplateIdSet);

		//1:获取模板分配缓存
		Map<Long, Set<Long>> distributeMap = this.getDistributeMapFromCacheNew(this.getModelId(), selectTemplateIdSet, orgrange);

		//2:删除无组织范围的组织成员
		distributeMap = delNoOrgMember(distributeMap, orgrange);

		//获取模板对应的版本模板
		Map<Long, Long> source2Right = kd.fi.bcm.business.util.TemplateUtil.getRightTplIdByVersioned(
				f7IdMap.get("modelf7id"),
				f7IdMap.get("yearf7id"),
				f7IdMap.get("periodf7id"),
				rTempIds);

		List<Pair<String, String>> dimensionPairList = this.getDimensionPairList(isEcCurrency);
		// From here the query works on the versioned template ids, not the ids assigned to the
		// cycle tables.
		rTempIds = new HashSet<>(source2Right.values());
		//从缓存查询模板信息
		List<TemplateModel> templateModelList = ReportRedisCache.queryTemplateModelFromCache(rTempIds,
		this.getModelId(), true);
		//3.剔除按页面维处理的模板及用途为查询的模板
		for (TemplateModel templateModel : templateModelList) {
			boolean flag = this.handleTemplateViewPageDim(dimensionPairList, templateModel, true);
			// A template stays in the query set only when the page dimension check returns false
			// and its usage is not FORQUERY. Otherwise it is removed.
			if (!flag && !templateModel.getUsage().equals(TemplateUsageEnum.FORQUERY.getValue())) {
				continue;
			}
			rTempIds.remove(templateModel.getId());
		}
		QFilter templateFilter = new QFilter("template", "in", rTempIds);
		QFilter orgPermFilter = new QFilter("entity", "in", orgrange);

		DynamicObjectCollection reportColls = QueryServiceHelper.query(ReportListPlugin.class.getName(),"bcm_reportentity",
                "id,model,scene,fyear,period,template,template.number,template.group,entity,reportstatus,creator,createtime,modifier,modifytime,currency,description"+ getAddNewSelect(),
				new QFilter[] { templateFilter, currencyfilter, orgPermFilter, this.getFilter(f7IdMap), this.getReportTypeFilter() }, null);
		List<DynamicObject> dynamicObjectList = new ArrayList<>(16);
		// 待删除的周期表报表记录id
		List<Long> idList = new ArrayList<>(16);
		if (!reportColls.isEmpty()) {
			//过滤掉币种不一样的数据
			if(isEcCurrency){
				dynamicObjectList = reportColls.stream().filter(dynamicObject -> orgId2CyDys.get(dynamicObject.getLong("entity")) != null && orgId2CyDys.get(dynamicObject.getLong("entity")).p1 == dynamicObject.getLong("currency")).collect(Collectors.toList());
			} else {
				dynamicObjectList = reportColls.stream().collect(Collectors.toList());
			}
			// 根据模板分配关系过滤
			if (!dynamicObjectList.isEmpty()) {
				Map<Long, Set<Long>> finalDistributeMap1 = distributeMap;
				dynamicObjectList = dynamicObjectList.stream().filter(dynamicObject -> {
					long orgId = dynamicObject.getLong("entity");
					long templateId = dynamicObject.getLong("template");
					// A report survives only if its organization appears in the distribution set
					// of its template.
					if (finalDistributeMap1.get(templateId) != null &&
							finalDistributeMap1.get(templateId).contains(orgId))
						return true;
					return false;
				}).collect(Collectors.toList());
				Map<Pair<Long, Long>, DynamicObject> orgCtDyoMap = new HashMap<>(16);
				if (!dynamicObjectList.isEmpty()) {
					dynamicObjectList.forEach(dyo -> {
						long orgId = dyo.getLong("entity");
						long templateId = dyo.getLong("template");
						if (orgrange.contains(orgId) && cycleTablesToOrg.get(orgId) != null) {
							for (Long cycleTablesId : cycleTablesIds) {
								// 找出该组织分配到的周期表
								Set<Long> orgDisCt = cycleTablesToOrg.get(orgId);
								if (orgDisCt.contains(cycleTablesId)) {
									Set<Long> ctDisTemplate = cycleTablesDetail.get(cycleTablesId);
									Pair<Long, Long> pair = Pair.onePair(orgId, cycleTablesId);
									// Only the first report found for an (organization, cycle
									// table) pair is recorded. One report can satisfy several
									// cycle tables when each of them contains its template.
									if (ctDisTemplate.contains(templateId) && !orgCtDyoMap.containsKey(pair)) {
										orgCtDyoMap.put(pair, dyo);
									}
								}
							}
						}
					});
				}
				List<DynamicObject> dyoList = new ArrayList<>(16);
				if (!objectList.isEmpty()) {
					objectList.forEach(dyo -> {
						long orgId = dyo.getLong("entity");
						long ctId = dyo.getLong("cycletable");
						Pair<Long, Long> pair = Pair.onePair(orgId, ctId);
						// Rows already matched to a report are kept and their pair is consumed, so
						// later steps see only missing pairs. An unmatched row in WEAVING status
						// is queued for deletion. Unmatched rows in any other status are neither
						// kept nor deleted.
						if (orgCtDyoMap.containsKey(pair)) {
							dyoList.add(dyo);
							orgCtDyoMap.remove(pair);
						} else if (ReportStatusEnum.WEAVING.status().equals(dyo.getString("cycletabstatus"))) {
							idList.add(dyo.getLong("id"));
						}
					});
				}
				// Pairs left here have a template report but no cycle table record. The new
				// records are re-queried so they carry the same columns as the rows already in the
				// list.
				if (!orgCtDyoMap.isEmpty()) {
					List<Long> records = ReportRecordUtil.batchSaveNewCtReportRecords(orgCtDyoMap);
					DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bcm_cycletablereport",
							"id,model,scene,fyear,period,cycletable,cycletable.name,cycletable.number,entity,cycletabstatus,creator,createtime,modifier,modifytime,currency"
									+ getAddNewSelect(),
							new QFilter[]{new QFilter("id", "in", records)});
					if (!dynamicObjectCollection.isEmpty()) {
						dynamicObjectCollection.forEach(dyo -> {
							dyoList.add(dyo);
						});
					}
				}
				objectList = dyoList;
			}
		} else {
			// When no template report exists at all, every existing cycle table row is queued for
			// deletion whatever its status, and the caller's list is emptied.
			if (!objectList.isEmpty()) {
				objectList.forEach(dyo -> {
					idList.add(dyo.getLong("id"));
				});
				objectList.clear();
			}
		}
		// 从表中删除不需要的记录
		if (!idList.isEmpty()) {
            // Deletion comes last, after all matching has finished reading the rows.
            DeleteServiceHelper.delete("bcm_cycletablereport",
                    new QFilter[] { new QFilter("id", "in", idList) });
		}
	}

	/**
	 * 根据套表生成报表列表
	 */
	private void getReportListByCT(HashMap<String, Long> F7idMap, List<DynamicObject> reportColls,
			List<DynamicObject> reportList, Set<Long> selectCtNodes, Set<Long> orgrange,
			Map<Long, Set<Long>> cycleTablesToOrg, Map<Long, Pair<Long, String>> orgId2CyDys, boolean isEcCurrency) {
		F7idMap = getF7id(F7idMap);
		if (F7idMap == null) {
			return; // 未取到 F7 值

		}
		if (selectCtNodes == null || selectCtNodes.isEmpty()) {
			return; // 没有选择套表节点
		}
		// 按组织、套表把已有的报表放入Map中
		Map<Long, Map<Long, DynamicObject>> dyoMap = new HashMap<>(16); //orgId : {cycletableId : report}
		if (reportColls != null && !reportColls.isEmpty()) {
			reportColls.forEach(ctReport -> {
				long entityId = ctReport.getLong("entity");
				if (!dyoMap.containsKey(entityId)) {
					dyoMap.put(entityId, new HashMap<>(10));
				}
				Map<Long, DynamicObject> dynamicObjectMap = dyoMap.get(entityId);
				dynamicObjectMap.put(ctReport.getLong("cycletable"), ctReport);

			});
		}

		// 遍历组织，组织在 selectCtNodes 的 member 范围内，把 dyoMap 中的 report 给 reportList，否则生成新的dyo
		HashMap<String, Long> finalF7idMap = F7idMap;
		// For each org, the in-range cycle tables are added first, in the order of selectCtNodes,
		// and then that org's remaining saved reports. An org with no saved reports and no
		// matching cycle table adds no rows.
		orgrange.stream().forEach(orgId -> {
			selectCtNodes.stream().forEach(nodeId -> {
				// A row is built only when the org's cycle table set contains the node. Orgs
				// missing from cycleTablesToOrg get no new rows here.
				if (cycleTablesToOrg.containsKey(orgId) && cycleTablesToOrg.get(orgId).contains(nodeId)) {
					//在范围内
					DynamicObject dynamicObject = null;
					if (dyoMap.containsKey(orgId) && dyoMap.get(orgId).containsKey(nodeId)) {
						// The matched report is removed from dyoMap so that the loop at the end
						// for this org adds only the reports left over. Without the removal, a
						// matched report would be listed twice.
						dynamicObject = dyoMap.get(orgId).remove(nodeId);
						// Empty org maps are dropped so the leftover check below finds nothing for
						// this org.
						if (dyoMap.get(orgId) == null || dyoMap.get(orgId).isEmpty()) {
							dyoMap.remove(orgId);
						}

					}
					addReportToList(dynamicObject, finalF7idMap, orgId, nodeId, reportList, isEcCurrency, orgId2CyDys);
				}
			});
			// 把不在范围内的report也添加到reportList中去
			if (dyoMap != null && dyoMap.containsKey(orgId)) {
				if (dyoMap.get(orgId) != null) {
					Map<Long, DynamicObject> objectMap = dyoMap.get(orgId);
					objectMap.entrySet().forEach(
							entry -> addReportToList(entry.getValue(), finalF7idMap, orgId, entry.getKey(), reportList,
									isEcCurrency, orgId2CyDys));
				}

			}

		});

	}

	private void addReportToList(DynamicObject dyo, HashMap<String, Long> finalF7idMap, long orgId, long id,
			List<DynamicObject> reportList, boolean isEcCurrency, Map<Long, Pair<Long, String>> orgId2CyDys) {
		DynamicObject reportListObject = BusinessDataServiceHelper.newDynamicObject("bcm_reportlistentity");

		if (dyo != null) {
			reportListObject.set("modifier", dyo.getLong("modifier"));
			reportListObject.set("modifytime", dyo.getDate("modifytime"));
			reportListObject.set("sendbacker", dyo.getLong("sendbacker"));
			reportListObject.set("sendbacktime", dyo.getDate("sendbacktime"));
			reportListObject.set("sendbacktimes", dyo.get("sendbacktimes"));
			reportListObject.set("commitor", dyo.getLong("commitor"));
			reportListObject.set("committime", dyo.getDate("committime"));
			reportListObject.set("committimes", dyo.get("committimes"));
			reportListObject.set("firstcommittime", dyo.getDate("firstcommittime"));
			reportListObject.set("completetime", dyo.getDate("completetime"));
			reportListObject.set("completer", dyo.get("completer"));
			// 套表-报表 关联
			reportListObject.set("cycletablerpt", dyo.getLong("id"));
		}
		// Every row carries the page's group id, which is the key doDeleteReportList uses to clear
		// these rows.
		reportListObject.set("groupid", gainGroupId());
		reportListObject.set("model", finalF7idMap.get("modelf7id"));
		reportListObject.set("scene", finalF7idMap.get("scenariof7id"));
		reportListObject.set("fyear", finalF7idMap.get("yearf7id"));
		reportListObject.set("period", finalF7idMap.get("periodf7id"));
		// With EC currency on, the org's own currency from orgId2CyDys is used. When that org has
		// no entry, or EC currency is off, the selected currency F7 is used instead.
		Long currId = isEcCurrency && orgId2CyDys.get(orgId) != null ? orgId2CyDys.get(orgId).p1 : finalF7idMap.get("currencyf7id");
		reportListObject.set("currency", currId);
		reportListObject.set("entity", orgId);
		// A pair with no saved report gets the UNWEAVE status. Otherwise the status is copied from
		// the report's cycletabstatus.
		reportListObject.set("reportstatus", dyo == null ? ReportStatusEnum.UNWEAVE.status() : dyo.getString("cycletabstatus"));
		reportListObject.set("creator", getUserId());
		reportListObject.set("createtime", new Date());

		reportListObject.set("cycletable", id);
		reportListObject.set("report", null);
		reportList.add(reportListObject);

	}

	/**
	 * 清理编制报表列表中的数据
	 */
	private void doDeleteReportList() {
		// 根据 groupid 去删除
		SqlParameter[] params = new SqlParameter[1];
		// Only rows of the current group are deleted, so lists built under other group ids are
		// untouched.
		params[0] = new SqlParameter(":fgroupid", 1, gainGroupId());
		DB.execute(BCMConstant.DBROUTE, "delete from t_bcm_reportlist where fgroupid = ? ", params);

	}

	/**
	 * 获取当前选中节点下的模板id。
	 * 
	 * @param selectedNodeId
	 * @return 没有选中节点或树缓存不存在时返回null
	 */
	private Set<Long> getTemplateIds(String selectedNodeId, boolean includeAllSubordinate, boolean includeDirectLevel) {
		Set<Long> templateIdSet = new HashSet<>();
		if (selectedNodeId == null || selectedNodeId.isEmpty()) {
			return null; // 没有选中节点
		}
		// The cache key follows the current view, so the node is looked up in the tree that view
		// built.
		String cacheKey = isCycleTablesView() ? "cache_treecycletables" : "cache_treetemplate";
		@SuppressWarnings("unchecked")
		TreeModel<?> treeModel = TreeModel.toTreeModel(getPageCache(), cacheKey);
		if (null == treeModel) {
			return null;
		}
		TemplateTreeNode templateTreeNode = (TemplateTreeNode) treeModel.searchByNodeId(selectedNodeId);
		getTemplateIdsByTreeNode(templateTreeNode, includeAllSubordinate, includeDirectLevel, templateIdSet);
		return templateIdSet;

	}

	private Set<Long> getCycleTablesIds(String selectedNodeId) {
		Set<Long> templateIdSet = new HashSet<>();
		// The root and an empty selection both give an empty set rather than null, so callers can
		// iterate without a null check.
		if("root".equals(selectedNodeId)) {
			return new HashSet<>(16);
		}
		if (selectedNodeId == null || selectedNodeId.isEmpty()) {
			return new HashSet<>(16);  //防止后面NPE
		}
		// An id with no bcm_cycletable record yields an empty set before the tree is read.
		if(!QueryServiceHelper.exists("bcm_cycletable", LongUtil.toLong(selectedNodeId))) {
			return new HashSet<>(16);  //防止后面NPE
		}
		@SuppressWarnings("unchecked")
		TreeModel<?> treeModel = TreeModel.toTreeModel(getPageCache(), "cache_treecycletables");
		if (treeModel == null) {
			return new HashSet<>(16);  //防止后面NPE
		}

		TemplateTreeNode templateTreeNode = (TemplateTreeNode) treeModel.searchByNodeId(selectedNodeId);
		// 树中找不到该节点时，把选中节点重置为根节点
		if(templateTreeNode == null) {
			if(isCycleTablesView()) {
				Label orgLabel = getView().getControl("templatelabel");
				String ctMessage = ResManager.loadKDString("套表：","ReportListPlugin_112","fi-bcm-formplugin",new Object[0]);
				orgLabel.setText(ctMessage + getTabInfo("ctTabInfo").name);
				// The selection is reset to the root so later lookups stop using a node the tree
				// no longer holds.
				this.getPageCache().put("ctselectedNodeId", treeModel.getRoot().getId());
			}
			return new HashSet<>(16);  //防止后面NPE
		}
		// 选中了具体的套表节点
		if (!"root".equals(templateTreeNode.getNumber())) {
			{
				templateIdSet.add(LongUtil.toLong(templateTreeNode.getId())); // 选中的套表
				return templateIdSet;
			}
		} else {
			// At the root, only direct children that are not templates are collected, so nothing
			// below the first level is read.
			templateTreeNode.getChildren().forEach(childNode -> {
				if (!((TemplateTreeNode) childNode).isIstemplate()) {
					templateIdSet.add(LongUtil.toLong(childNode.getId()));
				}

			});
			return templateIdSet;

		}

	}

	/**
	 * 递归获取节点下的模板
	 * 
	 * @param templateTreeNode
	 * @param includeAllSubordinate
	 *            是否递归
	 * @param includeDirectLevel
	 *            是否包含二级
	 * @param templateIdSet
	 */
	private void getTemplateIdsByTreeNode(TemplateTreeNode templateTreeNode, boolean includeAllSubordinate,
			boolean includeDirectLevel, Set<Long> templateIdSet) {
		if (templateTreeNode == null) {
			return;
		}
		if (templateTreeNode.isIstemplate()) {
			templateIdSet.add(Long.valueOf(templateTreeNode.getId()));

		} else {

			// 无组织树
			if (withoutOrgTree) {
				List<ITreeNode<Object>> childNodeList = new ArrayList<>(16);
				getAllChildNode((ITreeNode)templateTreeNode, childNodeList);

				QFilter qFilter = new QFilter("model", "=", getModelId());
				QFilter usageFilter = new QFilter("usage", "=", '1');
				// The query-report entry drops the usage filter, so templates of any usage are
				// included.
				if("queryreport".equals(getFormCustomParam("used"))){
					usageFilter = null;
				}
				if(usageFilter != null) {
					qFilter.and(usageFilter);
				}

				QFilter templateTypeFilter = new QFilter("templatetype", "in", Lists
						.newArrayList(TemplateTypeEnum.FIX.getType() + "", TemplateTypeEnum.DYNA.getType() + ""));
				qFilter.and(templateTypeFilter);
				qFilter.and(new QFilter("status", "=", '1'));

				qFilter.and(new QFilter("templatecatalog", "in",
						DataTypeConvertUtil.convert(childNodeList.stream().map( n-> n.getId()).collect(Collectors.toList()))));
				GuidePageUtils.filterCatalogTree(getView(), qFilter);
				// 增加权限过滤【基于模型-报表目录的基础数据权限过滤】
				kd.fi.bcm.business.util.TemplateUtil.addFilterForUserAuth(qFilter, getModelId(), Long.valueOf(RequestContext.get().getUserId()));

				DynamicObjectCollection tempColls = TreeBuilder.getTempTreeDynamicObjects( () -> new QFilter[] { qFilter }, null);
				templateIdSet.addAll(
						tempColls.stream().map(t -> t.getLong("id")).collect(Collectors.toList())
				);
				return;
			}
			List<ITreeNode<Object>> treeNodeList = templateTreeNode.getChildren();
			for (ITreeNode<Object> node : treeNodeList) {
				if (((TemplateTreeNode) node).isIstemplate()) {
					templateIdSet.add(Long.valueOf(node.getId()));
				} else {
					// Templates directly under the node are always added. includeDirectLevel adds
					// templates one level further down, and includeAllSubordinate recurses through
					// every deeper catalog.
					if(includeAllSubordinate || includeDirectLevel) {
						List<ITreeNode<Object>> childNodeList = node.getChildren();
						
						for (ITreeNode<Object> childNode : childNodeList) {
							if (((TemplateTreeNode) childNode).isIstemplate()) {
								templateIdSet.add(Long.valueOf(childNode.getId()));
							} else {
								// 不是叶子节点的时候且包含下级
								if (includeAllSubordinate) {
									getTemplateIdsByTreeNode(((TemplateTreeNode) childNode), includeAllSubordinate,
											includeDirectLevel, templateIdSet);
								}
						
							}
						}
					}
					
				}
			}
		}
	}

	/**
	 * 递归收集节点：叶子节点直接加入列表，非叶子节点在处理完每个子节点后加入自身
	 * @param node
	 * @param childNodeList
	 */
	private void getAllChildNode( ITreeNode<Object> node, List<ITreeNode<Object>> childNodeList) {
		if(node.getChildren() == null || node.getChildren().isEmpty()) {
			// node 就是叶子节点
			childNodeList.add(node);
		} else {
			for(ITreeNode<Object> childNode : node.getChildren()) {
				getAllChildNode(childNode, childNodeList);
				childNodeList.add(node);
			}
		}
	}

	@Override
	public void packageData(PackageDataEvent e) {
		super.packageData(e);
		// Only column cells are formatted; other event sources are left as they are.
		if (!ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
			return;
		}
		String key = ((ColumnDesc)e.getSource()).getKey();
		if("entity.name".equals(key)){
			// 组织名称优先取页面缓存中树节点的显示名称
			Map<String, String> treeCacheMap = (Map<String, String>)ThreadCache.get("RLPKDTM",
					() -> ObjectSerialUtil.deSerializedBytes(
					this.getPageCache().get("treeCacheMap")));
			String orgNumber = e.getRowData().getString("entity.number");
			String formatValue = treeCacheMap.get(orgNumber);
			// When the tree has no display name for this org number, the row's own entity name is
			// used.
			if(org.apache.commons.lang3.StringUtils.isEmpty(formatValue)){
				formatValue = e.getRowData().getString("entity.name");
			}
			e.setFormatValue(formatValue);
		}else if("openway".equals(key)){
			return;
		}else if("datacollectstatus".equals(key) || "datacollecttime".equals(key)){
			// The status table is cached for the thread, so the query runs once per packaging pass
			// instead of once per row.
			Table<String, String, DynamicObject> status = (Table<String, String, DynamicObject>)ThreadCache.get("STATUS",
					() -> getDataCollectStatus());
			// With no collect records, the status and time cells keep their unformatted values.
			if(status == null || status.size() == 0){
				return;
			}
			String orgNumber = e.getRowData().getString("entity.number");
			String templateNum = e.getRowData().getString("template.number");
			// A collectstatus outside 1 to 5 leaves the cell as an empty string.
			Object value = "";
			if(status.contains(orgNumber, templateNum)){
				DynamicObject dy = status.get(orgNumber, templateNum);
				if("datacollectstatus".equals(key)){
					switch (dy.getInt("collectstatus")){
						case 1:
							value = DataCollectRecordEnum.TOEXCUTE.getValue();
							break;
						case 2:
							value = DataCollectRecordEnum.EXCUTING.getValue();
							break;
						case 3:
							value = DataCollectRecordEnum.EXECUTED.getValue();
							break;
						case 4:
							value = DataCollectRecordEnum.BREAK.getValue();
							break;
						case 5:
							value = DataCollectRecordEnum.READY.getValue();
							break;
					}
				}else{
					// Subtracting '0' turns the digit character into its number. The time is shown
					// only when the status is not the to-execute one.
					if(DataCollectRecordEnum.TOEXCUTE.index - '0' != dy.getInt("collectstatus")){
						LocalDateTime localDateTime = LocalDateTime.ofInstant(dy.getDate("modifydate").toInstant(), ZoneId.systemDefault());
						value = dateTimeFormatter.format(localDateTime);
					}
				}
				e.setFormatValue(value);
			}
		}
	}
	private Table<String, String, DynamicObject> getDataCollectStatus(){
		Table<String, String, DynamicObject> statusTable =  HashBasedTable.create();
		// If scenario, year or period is unset, an empty table is returned and no collect status
		// is shown.
		if(getModel().getValue("scenario") == null || getModel().getValue("year") == null ||getModel().getValue("period") == null ){
			return statusTable;
		}
		Set<Long> orgRange = getOrgRange();
		Set<Long> selectOrgIdSet = QueryMemberDetailsHelper.change2BaseMember(orgRange);
		long yearid = ((DynamicObject) getModel().getValue("year")).getLong("id");
		long periodid = ((DynamicObject) getModel().getValue("period")).getLong("id");
		long scenarioid = ((DynamicObject) getModel().getValue("scenario")).getLong("id");
		QFilter qFilter = new QFilter("model", "=", getModelId());
		qFilter.and("org", "in", selectOrgIdSet);
		qFilter.and("scenario", "=", scenarioid);
		qFilter.and("fy", "=", yearid);
		qFilter.and("period", "=", periodid);
		DynamicObjectCollection status = QueryServiceHelper.query("bcm_datacollect",
				"org.number, template.number, collectstatus, modifydate", qFilter.toArray());
		for(DynamicObject dy : status){
			String org = dy.getString("org.number");
			String template = dy.getString("template.number");
			// Records without an org or template number are skipped. Guava tables reject null
			// keys, and such rows could never match a list row anyway.
			if(StringUtils.isEmpty(org) || StringUtils.isEmpty(template)){
				continue;
			}
			statusTable.put(org, template, dy);
		}
		return statusTable;
	}

	/**
	 * 获取已经解散的组织
	 */
	public Set<Long> getDisposedOrgNumbers(OrgTreeNode root){
		Set<Long> result = new HashSet<>(8);
		try{
			ReportListContextProvider provider = new ReportListContextProvider();
			ReportListContext context = provider.getReportListContext(this);
			FilterOrgStructParam param = new FilterOrgStructParam(context.modelId,
					context.scenceId,context.yearId,context.periodId);
			Set<Long> orgIds = context.collectAllOrgTree((ITreeNode) root);
			if(orgIds.isEmpty()){
				return result;
			}
			result = ReportListContextProvider.getDecreaseOrgIds(param,orgIds,context.modelId);
		}catch (Exception e){
			log.error(e);
		}
		return result;
	}

    private List<DynamicObject> createReportList(HashMap<String, Long> f7IdMap, Set<Long> selectTemplateIdSet,
            Set<Long> orgrange) {
        Object modelId = f7IdMap.get("modelf7id");
        ReportListContextProvider provider = new ReportListContextProvider(this,true);
        // True only when the caller supplied the templates. It stops the user-task filter from
        // narrowing a caller-supplied set.
        boolean templateByCycle = selectTemplateIdSet != null;
        if (selectTemplateIdSet == null) {
            String cycleTablesId = isTabUserTask() ? getTemplateTreeRootId() : null;
            selectTemplateIdSet = getSelectTemplateIdSet(cycleTablesId);
        }
        if (isStageView() && !isTabUserTask()) {
            TabInfo tempTabInfo = this.getTabInfo(getTabLabelInfo());
            String selectTreeNodeId = getSelectTreeNodeId();
            long nodeId = selectTreeNodeId == null ? 0 : Long.parseLong(selectTreeNodeId);
            QFilter filter = new QFilter("stage", "=", nodeId);
            filter.or(new QFilter("stage", "=", tempTabInfo.id));
            DynamicObjectCollection doc = QueryServiceHelper.query("bcm_distributionstage", "id,template.id,templatenum",
                    filter.toArray());
            // In stage view, the template set is replaced by the templates distributed to the
            // selected stage node or to the tab's own stage. No selected node queries stage 0.
            selectTemplateIdSet =new HashSet<>(16);
            selectTemplateIdSet.clear();
            for (DynamicObject temp : doc) {
                selectTemplateIdSet.add(temp.getLong("template.id"));
            }
            //根据方案ID过后过滤一次
            if(provider.isNeedSchemeFilter() && !provider.getSelectTemplateIdByFilter().isEmpty()){
                selectTemplateIdSet.retainAll(provider.getSelectTemplateIdByFilter());
            }
        }

        if (selectTemplateIdSet != null && !selectTemplateIdSet.isEmpty()) {

            // Only on the user-task tab in cycle-table view without CT status are the user task's
            // cycle tables resolved to template ids. Otherwise null is passed.
            Set<Long> templateByUserTask = isTabUserTask() && isCycleTablesView() && !isShowCTStatus() ? getSelectTemplateIdSetByList(
                    TaskReportHelper.getTemplateByUserTask(getPageCache())) : null;
            TaskReportHelper.filterTemplateByUserTask(getPageCache(), selectTemplateIdSet,
                    isTabUserTask() && !templateByCycle, templateByUserTask);
            TreeModel<?> treeModel = TreeModel.toTreeModel(getPageCache(), "cache_treeentity");// 获取orgRoot
            // With no cached org tree the user has no org permission. Returning null makes callers
            // such as doPrepareReportList stop without saving.
            if (treeModel == null) {
                getView().showTipNotification(ResManager.loadKDString("当前用户没有任何组织成员权限。", "ReportListPlugin_12", "fi-bcm-formplugin"));
                return null;
            }
            if(provider.isNeedTip()){
                this.getView().showTipNotification(
                        ResManager.loadKDString("筛选方案无效，未设置有效的过滤条件，无法过滤任何数据。",
                                "ReportListPlugin_155", "fi-bcm-formplugin"));
            }

            Set<Long> orgIds = new HashSet<>(10);
            if (orgrange == null) {
                if (isTabUserTask()) {
                    orgrange = new HashSet<Long>(16);
                    Long taskInfoOrgId = TaskReportHelper.getOrgIdByUserTaskInfoFromCache(this.getPageCache());
                    // Without a task org the range stays empty rather than falling back to the org
                    // tree.
                    if (taskInfoOrgId > 0) {
                        orgrange = QueryMemberDetailsHelper.change2BaseMember(Sets.newHashSet(taskInfoOrgId));
                    }
                } else {
                    OrgTreeNode orgroot = (OrgTreeNode) treeModel.getRoot();
                    orgIds = getSelectedOrgIds(orgroot);
                    //根据方案ID过后过滤一次
                    if(provider.isNeedSchemeFilter() && !provider.getSelectOrgIdByFilter().isEmpty()){
                        orgIds.retainAll(provider.getSelectOrgIdByFilter());
                    }
                    // 清除缓存
                    ThreadCache.remove("getOrgRangeBaseMember");
                    orgrange = getOrgRangeBaseMember(orgIds);
                }
            } else {
                // A caller-supplied range is expanded to base members before scheme filtering.
                orgrange = QueryMemberDetailsHelper.change2BaseMember(orgrange);
                // orgIds becomes the same set object as orgrange, so the retainAll below also
                // narrows orgrange, which later feeds the currency, check-status and params
                // queries.
                orgIds = orgrange;
                if (provider.isNeedSchemeFilter() && !provider.getSelectOrgIdByFilter().isEmpty()) {
                    orgIds.retainAll(provider.getSelectOrgIdByFilter());
                }
            }

            if(provider.isNeedSchemeFilter() && !provider.getSelectTemplateIdByFilter().isEmpty()){
                selectTemplateIdSet.retainAll(provider.getSelectTemplateIdByFilter());
            }

            Map<Long, DynamicObject> orgCurr = DimensionUtil.getCurrencyDynasByModelId((Long)modelId,orgrange,f7IdMap.get("yearf7id"),f7IdMap.get("periodf7id"));
            Map<Long, Long> orgId2CurId = new HashMap<>();
            orgCurr.forEach((k,v) ->{
                orgId2CurId.put(k,v.getLong(getDTProperty("bcm_currencymembertree","id",v)));
            });

            // 0 stands for no consolidation scheme selected.
            long cslschemeId = getModel().getValue("cslscheme")==null?0L:((DynamicObject)getModel().getValue("cslscheme")).getLong("id");

            Map<String,Pair<Integer,Integer>> statusMap = ChkCheckStatusHelper.getChkStatusMap(
                    f7IdMap.get("modelf7id"),orgrange,f7IdMap.get("yearf7id"),
                    f7IdMap.get("scenariof7id"),f7IdMap.get("periodf7id"),orgId2CurId,cslschemeId);

            //原币状态特殊处理一下
            DynamicObject cyF7Model = (DynamicObject) getModel().getValue("currency");
            // Both EC and DC count as local currency. getDimensionPairList then leaves out the
            // currency dimension.
            boolean isEcCurrency = CurrencyEnum.EC.number.equals(cyF7Model.getString("number"))
                    ||  CurrencyEnum.DC.number.equals(cyF7Model.getString("number"));

            RightVersionTemplateParams params = new RightVersionTemplateParams(getModelId(),f7IdMap.get("scenariof7id"),
                    f7IdMap.get("yearf7id"),f7IdMap.get("periodf7id"),cyF7Model.getLong("id"),true);

            // A copy, so the params do not hold the orgrange set itself.
            Set<Long> orgSetId = new HashSet<>(orgrange);
            params.setOrgIds(orgSetId);
            params.setTemplateIds(selectTemplateIdSet);
            params.setQuery(isFromReportQuery());
            // On the user-task tab, templates are matched by id. The org-distribution check is
            // skipped unless the model parameter asks for it.
            if (isTabUserTask()) {
                boolean isFilterOrgTpl = ParamSettingServiceHelper.getBoolean(getModelId(), "isTaskTplFilterOrgTpl");
                params.setUnCheckTplDisOrg(!isFilterOrgTpl);
                params.setMustByTemplateId(true);
            }

            return buildReportListObjects(f7IdMap, selectTemplateIdSet, orgCurr, statusMap,
                    isEcCurrency, params);
        }
        return null;
    }

    private List<DynamicObject> buildReportListObjects(HashMap<String, Long> f7IdMap, Set<Long> selectTemplateIdSet,
            Map<Long, DynamicObject> orgCurr, Map<String, Pair<Integer, Integer>> statusMap, Boolean isEcCurrency,
            RightVersionTemplateParams params) {
        List<DynamicObject> reportList = new ArrayList<>();

        //1. 查询所有已上报报表
        Map<Long, ReportEditStatus> reportStatus = kd.fi.bcm.business.util.TemplateUtil.getCommitReportCount(params);
        // The stack trace and serialized status are logged only when debug monitor logging is on.
        if (DebugServiceHelper.isDebugMonitorLog()) {
            log.debug(ThrowableHelper.generateThreadStackTraceMessage(20).toString());
            log.debug(toByteSerialized(reportStatus));
        }

        //2. 查询所有相关模板——版本
        Collection<DynamicObject> templates = QueryServiceHelper.query("bcm_templateentity",
                "id, number, versionnumber, group",
                new QFBuilder("id", "in", kd.fi.bcm.business.util.TemplateUtil.getReportRecordAllTempIds(reportStatus)).toArray());
        //修正selectTemplateIdSet中的模板为查询出来的真的拥有报表记录的模板
        selectTemplateIdSet.clear();
        selectTemplateIdSet = templates.stream().map(t -> t.getLong(getDTProperty("bcm_templateentity", "id", t)))
                .collect(Collectors.toSet());
        Map<Long, Long> id2Groups = templates.stream()
                .collect(Collectors.toMap(t -> t.getLong(getDTProperty("bcm_templateentity", "id", t)),
                        t -> t.getLong(getDTProperty("bcm_templateentity", "group", t))));
        // Keyed by the id as a String because rows are looked up with getString("template"). A
        // null number makes toMap throw.
        Map<String, String> id2Numbers = templates.stream()
                .collect(Collectors.toMap(t -> t.getString("id"), t -> t.getString("number")));
        // Keyed by group, so each group must have exactly one template with versionnumber 1. Two
        // would make toMap throw IllegalStateException, and this sits outside the try below.
        Map<Long, Long> groupId2FirVerTmpId = QueryServiceHelper.query("bcm_templateentity", "id,number,group",
                        new QFilter[] { new QFilter("group", "in", id2Groups.values()),
                                new QFilter("versionnumber", "=", BigDecimal.ONE) })
                .stream().collect(Collectors.toMap(t -> t.getLong("group"), t -> t.getLong("id")));

        //3. 查询所有已上报的报表记录
        DynamicObjectCollection reportColls = QueryServiceHelper.query(
                ReportListPlugin.class.getName(),
                "bcm_reportentity",
                "id,template,template.number,"
                        + "template.group,currency.id,entity,reportstatus,creator,createtime,modifier,modifytime,"
                        + "currency" + ",description" + getAddNewSelect(),
                kd.fi.bcm.business.util.TemplateUtil.getReportRecordQueryFilter(reportStatus).toArray(), null);
        // Row is the org id and the column is "templateId|currencyId", e.g. template 101 in
        // currency 7 gives "101|7". A second report with the same org, template and currency
        // overwrites the first.
        Table<Long, String, DynamicObject> org2temp2Rpts = HashBasedTable.create();
        for (DynamicObject report : reportColls) {
            org2temp2Rpts.put(report.getLong("entity"),
                    report.getLong("template") + "|" + report.getLong("currency.id"), report);
        }

        // 生成准备数据
        try {
            Set<String> templateNumberSet = new HashSet<>();

            for (Map.Entry<Long, ReportEditStatus> entry : reportStatus.entrySet()) {
                //未上报创建新报表记录
                for (Long unweaveTemplate : entry.getValue().getUnweaveTemplates()) {
                    DynamicObject reportListObject = this.getReportList(f7IdMap, entry.getValue().getOrgId(),
                            unweaveTemplate, null);
                    // A null row is skipped and contributes no template number.
                    if (reportListObject != null) {
                        reportList.add(reportListObject);
                        // The check status is built against the version-1 template of the row's
                        // group. If the group has none, null is passed.
                        buildChkStatus(f7IdMap, statusMap, orgCurr, isEcCurrency,
                                groupId2FirVerTmpId.get(id2Groups.get(unweaveTemplate)), reportListObject);
                        templateNumberSet.add(id2Numbers.get(reportListObject.getString("template")));
                    }
                }
                //已上报创建实体快照反映到报表记录
                for (Long hasRptRecordTemp : entry.getValue().getHasRptRecordTemplates()) {
                    DynamicObject reportListObject = this.getReportList(f7IdMap, entry.getValue().getOrgId(),
                            hasRptRecordTemp,
                            org2temp2Rpts.get(entry.getKey(), hasRptRecordTemp + "|" + entry.getValue().getCurrencyId()));
                    if (reportListObject != null) {
                        reportList.add(reportListObject);
                        buildChkStatus(f7IdMap, statusMap, orgCurr, isEcCurrency,
                                groupId2FirVerTmpId.get(id2Groups.get(hasRptRecordTemp)), reportListObject);
                        templateNumberSet.add(id2Numbers.get(reportListObject.getString("template")));
                    }
                }
            }
            cacheTemplateIdSet(templateNumberSet, params);
        } catch (Exception e) {
            log.error(e);
        }
        return reportList;
    }

    public void cacheTemplateIdSet_public(Set<String> templateNumberSet, RightVersionTemplateParams params) {
        this.cacheTemplateIdSet(templateNumberSet, params);
    }

    private void cacheTemplateIdSet(Set<String> templateNumberSet, RightVersionTemplateParams params) {
        TabInfo tempTabInfo = this.getTabInfo(getTabLabelInfo());

        TreeModel<?> treeModel = TreeModel.toTreeModel(getPageCache(),
                this.isCycleTablesView() ? "cache_treecycletables" : "cache_treetemplate");
        AbstractTreeNode<Object> root = (AbstractTreeNode<Object>) treeModel.getRoot();
        // The incoming number set is cached as-is only when the root is selected and the tab id is
        // the root id. Otherwise the set is rebuilt from every template under the root.
        if ((tempTabInfo.isSelcectRoot && root.getId().equals(String.valueOf(tempTabInfo.getId())))) {
            // 选中根节点时直接缓存传入的模板编码集合
            getPageCache().put("templateNumberSet", SerializationUtils.toJsonString(templateNumberSet));
        } else {
            try {
                // This clears and refills the template ids of the params passed in. If the root is
                // not a TemplateTreeNode, the set stays empty.
                params.getTemplateIds().clear();
                if (root instanceof TemplateTreeNode) {
                    // 收集根节点下的所有模板
                    ((TemplateTreeNode) (Object) root).getAllChilds(params.getTemplateIds());
                }

                Map<Long, ReportEditStatus> reportStatus;
                reportStatus = kd.fi.bcm.business.util.TemplateUtil.getCommitReportCount(params);

                Collection<DynamicObject> templates = BusinessDataServiceHelper.loadFromCache("bcm_templateentity",
                        "id, number",
                        new QFBuilder("id", "in", kd.fi.bcm.business.util.TemplateUtil.getReportRecordAllTempIds(reportStatus)).toArray())
                        .values();
                Map<Long, String> id2Numbers = templates.stream()

                        .collect(Collectors.toMap(t -> t.getLong("id"), t -> t.getString("number")));

                Set<String> allTempNumSets = new HashSet<>();
                for (Map.Entry<Long, ReportEditStatus> entry : reportStatus.entrySet()) {
                    //未上报创建新的报表记录
                    for (Long unweaveTemplate : entry.getValue().getUnweaveTemplates()) {
                        // A template missing from the loaded entities adds null to the number set.
                        allTempNumSets.add(id2Numbers.get(unweaveTemplate));
                    }
                    //已上报创建实体快照反映到报表记录
                    for (Long hasRptRecordTemp : entry.getValue().getHasRptRecordTemplates()) {
                        allTempNumSets.add(id2Numbers.get(hasRptRecordTemp));
                    }
                }
                getPageCache().put("templateNumberSet", SerializationUtils.toJsonString(allTempNumSets));
            } catch (Exception e) {
                log.error(e);
            }
        }
    }

    private void doPrepareReportList(HashMap<String, Long> f7IdMap) {
        setCheckBoxNum(null);
        // Null templates and orgs make createReportList derive both from the current tabs, tree
        // and filters.
        List<DynamicObject> reportList = createReportList(f7IdMap, null, null);
        if (reportList == null || reportList.isEmpty()) {
            return;
        }
        updateReportList(reportList, true);
    }

    private List<DynamicObject> updateReportList(List<DynamicObject> reportList, boolean isSetStatus) {
        //        手工触发生成报表的，需要使用配置表的成员
        change2OriginalEntity(reportList);

        // Only its type is used, to tell the writer which entity the rows are saved as.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_reportlistentity");
        List<DynamicObject> dynamicObjects= new ArrayList<>(16);

        if (!reportList.isEmpty()) {
            int maxBatchSize = 10000;
            int count = 0;
            int fetchSize = maxBatchSize;
            // Saves at most 10 batches of 10000, so no more than 100,000 records are written per
            // call. Example: 25,000 records save as 10000, 10000 and 5000; the next pass gets
            // fetchSize 0 and the loop stops.
            for (int pos = 0; pos <= reportList.size() && fetchSize > 0 && count < 10;) {
                fetchSize = maxBatchSize;
                if (fetchSize > reportList.size() - pos) {
                    fetchSize = reportList.size() - pos;
                }
                if (fetchSize > 0) {
                    DynamicObject[] objects = (DynamicObject[]) BusinessDataWriter.save(dynamicObject.getDynamicObjectType(),
                            reportList.subList(pos, pos + fetchSize).toArray(new DynamicObject[0]));
                    // 需要设置状态时不需要返回值，因此不收集保存结果
                    if(!isSetStatus){
                        dynamicObjects.addAll(Arrays.stream(objects).collect(Collectors.toList()));
                    }
                }

                pos += fetchSize;
                count++;
            }
        }

        // Status and checkbox counts are set only after all batches are saved.
        if (isSetStatus) {
            setAllReportStatus4Import(reportList);
            setCheckBoxNum(reportList);
        }

        return dynamicObjects;
    }

    private String getAddNewSelect() {
        return ",sendbacker,sendbacktime,sendbacktimes,commitor,committime,committimes,firstcommittime,completer,completetime";
    }

    /**
     * Selected, permitted orgs are expanded to their base members.
     */
    public Set<Long> getSelectedOrgIds(OrgTreeNode orgroot) {
        Set<Long> orgIds = getSelectedOri_Org(orgroot);
        orgIds = QueryMemberDetailsHelper.change2BaseMember(orgIds);
        return orgIds;
    }

    /**
     * @param orgroot 组织树root
     * @return 选中且有权限的组织id
     */
    protected Set<Long> getSelectedOri_Org(OrgTreeNode orgroot) {
        Set<Long> orgIds = new HashSet<>();
        Set<Long> orgIdsWithoutShareNode = new HashSet<>();

        getPermOrg(orgroot,orgIds, orgIdsWithoutShareNode);

        // The permission map is applied only in CM or RPT. Orgs marked NOPERM are dropped; a
        // missing map keeps all orgs.
        if (this.isCM() || this.isRPT()) {
            PermPackageList permMap = getCachePermMap();
            if (permMap != null) {
                orgIds = orgIds.stream().filter(e -> permMap.getPermEnum(e) != PermEnum.NOPERM)
                        .collect(Collectors.toSet());
            }
        }

        return orgIds;
    }

    private List<Pair<String, String>> getDimensionPairList(boolean isEcCurrency) {
        List<Pair<String, String>> dimensionPairList = Lists.newArrayList(Pair.onePair("scenario", "bcm_scenemembertree"),
                Pair.onePair("year", "bcm_fymembertree"), Pair.onePair("period", "bcm_periodmembertree"));
        // Without an org tree, currency is never added, whatever the currency.
        if (withoutOrgTree) {
            return dimensionPairList;
        }

        if (!isEcCurrency) {
            //若非本币，加入币别维度
            dimensionPairList.add(Pair.onePair("currency", "bcm_currencymembertree"));
        }
        return dimensionPairList;
    }

    protected Set<Long> getSelectTemplateIdSet(String cycleTablesId) {
        TabInfo tempTabInfo = this.getTabInfo(getTabLabelInfo());

        // With no cycle table id, the current tab's id is the tree node to read templates from.
        Set<Long> selectTemplateIdSet = getTemplateIds(cycleTablesId == null ? tempTabInfo.id + "" : cycleTablesId,
                true, false);

        return filterTemplateByPermClass(selectTemplateIdSet);
    }

    protected Set<Long> filterTemplateByPermClass(Set<Long> selectTemplateIdSet) {
        //权限分类过滤
        boolean modelManager = MemberPermHelper.isModelManager(getModelId());
        //非模型管理员时过滤无权限的模板
        if (!modelManager) {
            ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap(
                    "bcm_templateentity", String.valueOf(getModelId()), String.valueOf(getUserId()));
            List<Long> noPermIds = map.get("1");
            if (!CollectionUtils.isEmpty(noPermIds) && selectTemplateIdSet != null) {
                selectTemplateIdSet = selectTemplateIdSet.stream().filter(id -> !noPermIds.contains(id))
                        .collect(Collectors.toSet());
            }
        }
        return selectTemplateIdSet;
    }

    protected Set<Long> getSelectTemplateIdSetByList(List<Long> cycleTablesIds) {
        Set<Long> selectTemplateIdSet = new HashSet<>(16);
        for (Long cycleTablesId : cycleTablesIds) {
            selectTemplateIdSet.addAll(getTemplateIds(String.valueOf(cycleTablesId), true, false));
        }

        return filterTemplateByPermClass(selectTemplateIdSet);
    }

    private void change2OriginalEntity(List<DynamicObject> reportList) {
        if (reportList == null || reportList.isEmpty()) {
            return;
        }
        // 手工生成的报表列表记录，需要使用原始的成员
        Set<Long> originalOrgIds = getOrgRange();
        Map<Long, Long> mapIds = getEntityBaseMemberIds(originalOrgIds);

        Map<Long, Long> base2OrginalMap = new HashMap<>();
        // Inverts the original-to-base map. If two originals share a base member, the later entry
        // wins. Example: original 5 with base 12 makes rows with entity 12 point back to 5.
        mapIds.entrySet().forEach(e -> base2OrginalMap.put(e.getValue(), e.getKey()));

        for (DynamicObject r : reportList) {

            // The entity value is read from "entity" when the type has that property, otherwise
            // from "entity.id". It may be a DynamicObject or a plain id.
            String field = r.getDataEntityType().getProperties().containsKey("entity") ? "entity"
                    : "entity.id";
            boolean isDynaObject = r.get(field) instanceof DynamicObject;
            Long tmpId = isDynaObject ? r.getDynamicObject(field).getLong("id") : r.getLong(field);
            // Rows whose entity has no original member keep their base member.
            if (base2OrginalMap.containsKey(tmpId)) {
                if (isDynaObject) {
                    //替换为原始组织
                    r.getDynamicObject(field).set("id", base2OrginalMap.get(tmpId));
                } else {
                    r.set(field, base2OrginalMap.get(tmpId));
                }

            }
        }
    }

    protected QFilter getReportTypeFilter() {
        return kd.fi.bcm.business.util.TemplateUtil.getReportTypeFilter();
    }

	/**
	 * Visits children before the parent and collects every node id into orgIds. Nodes whose
	 * storage type is SHARE are left out of orgIdsWithoutShareNode.
	 */
	private void getPermOrg(OrgTreeNode orgroot, Set<Long> orgIds, Set<Long> orgIdsWithoutShareNode)
	{
		if (orgroot.getChildren() != null && !orgroot.getChildren().isEmpty()) 
		{
			for (ITreeNode<Object> tn : orgroot.getChildren()) 
			{
				getPermOrg((OrgTreeNode) (Object) tn, orgIds, orgIdsWithoutShareNode);
			}
		}
		orgIds.add(LongUtil.toLong(orgroot.getId()));
		if (!orgroot.getStoragetype().equals(StorageTypeEnum.SHARE.getOIndex())) {
			orgIdsWithoutShareNode.add(LongUtil.toLong(orgroot.getId()));
		}
	}
	/**
	 * Returns true when the template should be skipped for the current page dimensions. A selected
	 * org outside the template's view range returns true before any other dimension is checked.
	 */
	private boolean handleTemplateViewPageDim(List<Pair<String, String>> dimensionPairList, TemplateModel templateModel, boolean isNewModel) {
		boolean iscontinueTemp = false;
		DynamicObject sel_org = getSelectedEntity();
		String modelNum = MemberReader.findModelNumberById(getModelId());
		if (sel_org != null) {
			boolean isInnerRange = TemplateRangeService.isViewInnerRange("bcm_entitymembertree", templateModel, sel_org.getLong("id"));
			if (!isInnerRange) {
				return true;
			}
		}
		for (int i = 0; i < dimensionPairList.size(); i++) {
			// Scenario is only checked when the template is saved by dimension; every other
			// dimension is always checked.
			if (!(templateModel.isSaveByDim() || !DimEntityNumEnum.SCENARIO.getEntityNum().equals(dimensionPairList.get(i).p2))) {
				continue;
			}
			String f7Key = dimensionPairList.get(i).p1;
			DynamicObject dy = (DynamicObject) this.getModel().getValue(f7Key);
			if (dy == null) {
				continue;
			}
			boolean isInnerRange = TemplateRangeService.isInnerRange(dimensionPairList.get(i).p2, templateModel, dy.getLong("id"));
			if (f7Key.equals("currency")) {
				if (initTempTree_BeforeOrgTree) {
					continue;
				} else {
					// For DC and EC, the currency also counts as in range when the template covers
					// the selected org's own currency. That currency comes from the "org_curr"
					// thread cache, or else from the entity member's currency. If neither is
					// found, the result from the first range check stands.
					if ("DC".equals(dy.getString("number")) || "EC".equals(dy.getString("number"))) {
						if (ThreadCache.get("org_curr") != null) {
							Map<Long, DynamicObject> org_curr = (Map<Long, DynamicObject>) ThreadCache.get("org_curr");
							if (sel_org != null) {
								DynamicObject cyDy = org_curr.get(sel_org.getLong("id"));
								Long curId = null;
								if (cyDy != null) {
									curId = cyDy.getLong("id");
								} else {
									IDNumberTreeNode node = BcmThreadCache.findNodeById(modelNum, DimTypesEnum.ENTITY.getNumber(), sel_org.getLong("id"));
									if (node != IDNumberTreeNode.NotFoundTreeNode) {
										IDNumberTreeNode currencyNode = BcmThreadCache.findMemberByNum(modelNum, DimTypesEnum.CURRENCY.getNumber(),
												node.getCurrency());
										if (currencyNode != IDNumberTreeNode.NotFoundTreeNode) {
											curId = currencyNode.getId();
										}
									}
								}
								if (curId != null) {
									// This only widens the result; a currency already in range
									// stays in range.
									isInnerRange = isInnerRange
											|| TemplateRangeService.isInnerRangeNotAnalyCY(dimensionPairList.get(i).p2, templateModel, dy.getLong("id"), curId);
								}
							}
						}
					} else {
						isInnerRange = TemplateRangeService.isInnerRange(dimensionPairList.get(i).p2, templateModel, dy.getLong("id"));
					}
				}
			}
			// In a new model, a year or period outside the range still passes when the template
			// range holds the CurrentYear/LastYear or CurrentPeriod/LastPeriod member.
			if (isNewModel) {
				if (f7Key.equals("year")) {
					if (!isInnerRange) {
						boolean isCurrentOrLastYear = TemplateRangeService.isInnerRange(dimensionPairList.get(i).p2, templateModel,
								getIdByNumber(dimensionPairList.get(i).p2, "CurrentYear", templateModel.getModelId())) ||
								TemplateRangeService.isInnerRange(dimensionPairList.get(i).p2, templateModel,
										getIdByNumber(dimensionPairList.get(i).p2, "LastYear", templateModel.getModelId()));
						isInnerRange = isCurrentOrLastYear;
					}
				} else if (f7Key.equals("period")) {
					if (!isInnerRange) {
						boolean isCurrentOrLastPeriod = TemplateRangeService.isInnerRange(dimensionPairList.get(i).p2, templateModel,
								getIdByNumber(dimensionPairList.get(i).p2, "CurrentPeriod", templateModel.getModelId())) ||
								TemplateRangeService.isInnerRange(dimensionPairList.get(i).p2, templateModel,
										getIdByNumber(dimensionPairList.get(i).p2, "LastPeriod", templateModel.getModelId()));
						isInnerRange = isCurrentOrLastPeriod;
					}
				}
			}
			// The first dimension out of range ends the scan; later dimensions are not checked.
			if (!isInnerRange) {
				iscontinueTemp = true;
				break;
			}
		}
		return iscontinueTemp;
	}

	/**
	 * Maps each id to its leaf flag. For a share node, the source node's leaf flag is also
	 * recorded under the source id; a copy-from id of 0 means there is no source.
	 */
	private Map<Long, Boolean> queryOrgLeafInfo(Set<Long> ids){
		Map<Long, Boolean> leafInfo = new HashMap<>(ids.size());
		long copyFromId = 0L;
		long modelId = ((DynamicObject)this.getModel().getValue("model")).getLong("id");
		for (Long id : ids) {
			IDNumberTreeNode node = MemberReader.findMemberById(((DynamicObject)this.getModel().getValue("model")).getLong("id"),"bcm_entitymembertree", id);
			leafInfo.put(id, node.isLeaf());
			//如果是共享，记录上源节点的leaf
			if(node.isShare()){
				copyFromId = node.getCopyfromId();
				if(copyFromId != 0){
					leafInfo.put(copyFromId,MemberReader.findMemberById(modelId, "bcm_entitymembertree", copyFromId).isLeaf());
				}
			}
		}
		return leafInfo;
	}

	// Member id by number, cached per thread
	private Object getIdByNumber(final String entity, final String number, final Long modelId) {
		return ThreadCache.get("id:" +entity+"|"+ number, () -> {
			DynamicObject at = BusinessDataServiceHelper.loadSingleFromCache(entity, "id",
					new QFilter[]{new QFilter("number", "=", number), new QFilter("model", "=", modelId)});
			return at.getLong("id");
		});
	}

	/**
	 * Counts are taken before filtering so every status label shows its full total. The list is
	 * then cut to the checked statuses, and the checked set is saved.
	 */
	private void setCheckBoxNum(List<DynamicObject> reportList)
	{
		setReportStatusCheckboxCount(reportList);
		removeNotInCheckboxs(reportList);
		cacheCheckBox();
	}
	private Map<Long, Set<Long>> getDistributeMapFromCacheNew(Object modelId, Set<Long> selectTemplateIdSet, Set<Long> orgRangeBsaeMembers){
		if (isTabUserTask()) {
			return TaskReportHelper.getTemplate2OrgMap(selectTemplateIdSet, orgRangeBsaeMembers);
		}
		return TemplateDistributionOrgUtil.getTemplate2OrgMapOfDispense(Long.valueOf(modelId.toString()), selectTemplateIdSet, orgRangeBsaeMembers);
	}

	/**
	 * Stores the status of every checked box that exists on the form, as JSON under
	 * "reportstatus". box_all is not read here, and statuses are stored without upper-casing.
	 */
	private void cacheCheckBox()
	{
		List<String> boxstatus = new ArrayList<String>();
		for (ReportStatusEnum rse : ReportStatusEnum.values())
		{
			String key = "box_" + rse.number();
			DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
			IDataEntityProperty iDataEntityProperty = properties.get(key);
			if (iDataEntityProperty != null)
			{
				if ((Boolean) this.getModel().getValue(key))
				{
					boxstatus.add(rse.status());
				}
			}
		}
		getPageCache().put("reportstatus", SerializationUtils.toJsonString(boxstatus));
	}

	/**
	 * Filters in place. Both sides are upper-cased in the English locale, so the case of a stored
	 * status does not matter. A null list is left untouched, and an empty checkbox set removes
	 * every row.
	 */
	private void removeNotInCheckboxs(List<DynamicObject> reportList)
	{
		List<String> statusCheckbox = getCheckboxStatus();

		if (reportList != null)
		{
			reportList.removeIf(obj -> {
				return !statusCheckbox.contains(obj.getString("reportstatus").toUpperCase(Locale.ENGLISH));
			});
		}
	}

	private List<String> getCheckboxStatus()
	{
		List<String> statusCheckbox = new ArrayList<String>();
		// box_all overrides the individual boxes and admits every status.
		if ((Boolean) this.getModel().getValue("box_all"))
		{
			for (ReportStatusEnum reportStatusEnum : ReportStatusEnum.values())
			{
				statusCheckbox.add(reportStatusEnum.status().toUpperCase(Locale.ENGLISH));
			}
			return statusCheckbox;
		}

		for (ReportStatusEnum reportStatusEnum : ReportStatusEnum.values())
		{
			String key = "box_" + reportStatusEnum.number();
			DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
			IDataEntityProperty iDataEntityProperty = properties.get(key);
			// Status boxes that the form does not define are skipped rather than read.
			if (iDataEntityProperty != null)
			{
				if ((Boolean) this.getModel().getValue(key))
				{
					statusCheckbox.add(reportStatusEnum.status().toUpperCase(Locale.ENGLISH));
				}
			}
		}
		return statusCheckbox;
	}

	// 设置状态复选框数量
	private void setReportStatusCheckboxCount(List<DynamicObject> reportList)
	{
		// Every status starts at 0 so a status with no reports still shows "（0）". A null list
		// shows 0 for every label.
		Map<ReportStatusEnum, Integer> statusCountMap = new HashMap<ReportStatusEnum, Integer>(16);
		for (ReportStatusEnum reportStatusEnum : ReportStatusEnum.values())
		{
			statusCountMap.put(reportStatusEnum, 0);
		}
		if (reportList == null)
		{
			setCount("lab_all", 0);
		}
		else
		{
			for (DynamicObject dynamicObject : reportList)
			{

				ReportStatusEnum key = ReportStatusEnum
						.getStatusEnumBy(dynamicObject.getString("reportstatus"));
				statusCountMap.put(key, statusCountMap.get(key) + 1);
			}
			// 全部数量
			setCount("lab_all", reportList.size());
		}
		setStatusCountLabel(statusCountMap);
	}

	private void setStatusCountLabel(Map<ReportStatusEnum, Integer> statusCountMap)
	{
		for (Map.Entry<ReportStatusEnum, Integer> entry : statusCountMap.entrySet())
		{
			setCount("lab_" + entry.getKey().number(), entry.getValue());
		}
	}

	private void setCount(String labelName, int count)
	{
		Label lab = getControl(labelName);
		if (lab != null)
		{
			// Full-width parentheses; a count of 5 shows as "（5）". A label missing from the form
			// is silently skipped.
			lab.setText("（" + count + "）");
		}
	}

	/**
	 * Returns false when the entity has no currency in org_curr. Otherwise it queues for deletion,
	 * in "toDel_rpts", every report of this entity whose currency differs from the entity's
	 * currency. It then returns whether that currency is in the template range. The caller must
	 * have put "rptId2CYIds", "rptId2OrgIds" and "toDel_rpts" in the thread cache.
	 */
	private Boolean doByCurrency(DynamicObjectCollection reportColls, Long entityId, TemplateModel templatemodel, Map<String, Boolean> iscurrencyinner,
			Map<Long, DynamicObject> org_curr, Long defCpId)
	{
		if (!org_curr.containsKey(entityId))
		{
			return false;
		}
		long definiteCurrencyId = org_curr.get(entityId).getLong(getDTProperty("bcm_currencymembertree", "id", org_curr.get(entityId)));
		Map<Long, Long> rptId2CYIds = (Map<Long, Long>) ThreadCache.get("rptId2CYIds");
		Map<Long, Long> rptId2OrgIds = (Map<Long, Long>) ThreadCache.get("rptId2OrgIds");
		Set<Long> toDel_rpts = (Set<Long>) ThreadCache.get("toDel_rpts");

		for (Map.Entry<Long, Long> entry : rptId2OrgIds.entrySet())
		{
			if (entry.getValue().equals(entityId))
			{
				long reportCurrencyId = rptId2CYIds.get(entry.getKey());
				if (definiteCurrencyId != reportCurrencyId)
				{
					toDel_rpts.add(entry.getKey());
				}
			}
		}
		String currencyNum = org_curr.get(entityId).getString(getDTProperty("bcm_currencymembertree", "number", org_curr.get(entityId)));

		// The range result is memoised per currency number in iscurrencyinner, so later entities
		// with the same currency skip the range service.
		Boolean isCurrencyInTemplateInnerRange = iscurrencyinner.get(currencyNum);

		if (isCurrencyInTemplateInnerRange == null)
		{
			// Either range check passing counts as in range.
			isCurrencyInTemplateInnerRange = TemplateRangeService.isInnerRangeNotAnalyCY("bcm_currencymembertree", templatemodel, definiteCurrencyId,
					defCpId);
			isCurrencyInTemplateInnerRange = isCurrencyInTemplateInnerRange
					|| TemplateRangeService.isInnerRange("bcm_currencymembertree", templatemodel, definiteCurrencyId, defCpId);
			iscurrencyinner.put(currencyNum, isCurrencyInTemplateInnerRange);
		}
		return isCurrencyInTemplateInnerRange;
	}

	/**
	 * Builds an unsaved list row and returns null when getF7id yields no ids. An existing report
	 * has its fields copied; without one the row is a placeholder with no report id and status
	 * UNWEAVE.
	 */
	private DynamicObject getReportList(HashMap<String, Long> F7idMap, Long entityId, Long templateid, DynamicObject reportObject)
	{
		F7idMap = getF7id(F7idMap);
		if (F7idMap == null)
		{
			return null;
		}
		DynamicObject reportListObject = BusinessDataServiceHelper.newDynamicObject("bcm_reportlistentity");

		reportListObject.set(getDTProperty("bcm_reportlistentity", "groupid", reportListObject), gainGroupId());
		reportListObject.set(getDTProperty("bcm_reportlistentity", "model", reportListObject), F7idMap.get("modelf7id"));
		reportListObject.set(getDTProperty("bcm_reportlistentity", "scene", reportListObject), F7idMap.get("scenariof7id"));
		reportListObject.set(getDTProperty("bcm_reportlistentity", "fyear", reportListObject), F7idMap.get("yearf7id"));
		reportListObject.set(getDTProperty("bcm_reportlistentity", "period", reportListObject), F7idMap.get("periodf7id"));
		reportListObject.set(getDTProperty("bcm_reportlistentity", "currency", reportListObject), F7idMap.get("currencyf7id"));
		reportListObject.set(getDTProperty("bcm_reportlistentity", "description", reportListObject), getDescription());
		// The stage is only set in the stage view.
		if(isStageView()) {
			reportListObject.set(getDTProperty("bcm_reportlistentity", "stage", reportListObject), getTabInfo(getTabLabelInfo()).id);
		}
		if (reportObject != null)
		{
			reportListObject.set(getDTProperty("bcm_reportlistentity", "report", reportListObject), reportObject.getLong(getDTProperty("bcm_reportentity", "id", reportObject)));
			reportListObject.set(getDTProperty("bcm_reportlistentity", "entity", reportListObject), reportObject.getLong(getDTProperty("bcm_reportentity", "entity", reportObject)));
			reportListObject.set(getDTProperty("bcm_reportlistentity", "reportstatus", reportListObject), reportObject.getString(getDTProperty("bcm_reportentity", "reportstatus", reportObject)));
			reportListObject.set(getDTProperty("bcm_reportlistentity", "creator", reportListObject), getUserId());
			reportListObject.set(getDTProperty("bcm_reportlistentity", "createtime", reportListObject), new Date());
			reportListObject.set(getDTProperty("bcm_reportlistentity", "modifier", reportListObject), reportObject.getLong(getDTProperty("bcm_reportentity", "modifier", reportObject)));
			reportListObject.set(getDTProperty("bcm_reportlistentity", "modifytime", reportListObject), reportObject.get(getDTProperty("bcm_reportentity", "modifytime", reportObject)));
			reportListObject.set(getDTProperty("bcm_reportlistentity", "sendbacker", reportListObject), reportObject.get(getDTProperty("bcm_reportentity", "sendbacker", reportObject)));
			reportListObject.set(getDTProperty("bcm_reportlistentity", "sendbacktime", reportListObject), reportObject.get(getDTProperty("bcm_reportentity", "sendbacktime", reportObject)));
			reportListObject.set(getDTProperty("bcm_reportlistentity", "sendbacktimes", reportListObject), reportObject.get(getDTProperty("bcm_reportentity", "sendbacktimes", reportObject)));
			reportListObject.set(getDTProperty("bcm_reportlistentity", "commitor", reportListObject), reportObject.get(getDTProperty("bcm_reportentity", "commitor", reportObject)));
			//上报时间：committime,首次上报时间：firstcommittime,上报次数：committimes
			reportListObject.set(getDTProperty("bcm_reportlistentity", "committime", reportListObject), reportObject.get(getDTProperty("bcm_reportentity", "committime", reportObject)));
			reportListObject.set(getDTProperty("bcm_reportlistentity", "committimes", reportListObject), reportObject.get(getDTProperty("bcm_reportentity", "committimes", reportObject)));
			reportListObject.set(getDTProperty("bcm_reportlistentity", "firstcommittime", reportListObject), reportObject.get(getDTProperty("bcm_reportentity", "firstcommittime", reportObject)));
			//完成/提交时间：completetime,完成者/提交者：completer
			reportListObject.set(getDTProperty("bcm_reportlistentity", "completetime", reportListObject), reportObject.get(getDTProperty("bcm_reportentity", "completetime", reportObject)));
			reportListObject.set(getDTProperty("bcm_reportlistentity", "completer", reportListObject), reportObject.get(getDTProperty("bcm_reportentity", "completer", reportObject)));
			reportListObject.set(getDTProperty("bcm_reportlistentity", "template", reportListObject), reportObject.getLong(getDTProperty("bcm_reportentity", "template", reportObject)));
		}
		if (reportObject == null)
		{
			reportListObject.set(getDTProperty("bcm_reportlistentity", "report", reportListObject), null);
			reportListObject.set(getDTProperty("bcm_reportlistentity", "entity", reportListObject), entityId);
			reportListObject.set(getDTProperty("bcm_reportlistentity", "reportstatus", reportListObject), ReportStatusEnum.UNWEAVE.status());
			reportListObject.set(getDTProperty("bcm_reportlistentity", "creator", reportListObject), getUserId());
			reportListObject.set(getDTProperty("bcm_reportlistentity", "createtime", reportListObject), new Date());
			reportListObject.set(getDTProperty("bcm_reportlistentity", "template", reportListObject), templateid);
		}
		return reportListObject;
	}

	/**
	 * With EC currency, the entity's own currency from orgmap replaces the selected currency. isEC
	 * is also true when the selected currency equals the entity's currency. A missing
	 * consolidation scheme is passed as "0".
	 */
	private void buildChkStatus(HashMap<String, Long> F7idMap, Map<String, Pair<Integer, Integer>> statusMap, Map<Long, DynamicObject> orgmap, boolean isEcCurrency, Long firVerTmpId, DynamicObject reportListObject) {
		if (F7idMap != null) {
			long curid = F7idMap.get("currencyf7id");
			long entityId = reportListObject.getLong(getDTProperty("bcm_reportlistentity", "entity", reportListObject));
			if (isEcCurrency && orgmap.get(entityId) != null) {
				curid = orgmap.get(entityId).getLong("id");
			}
			boolean isEC = isEcCurrency;
			if (orgmap.get(entityId) != null) {
				isEC = isEcCurrency || curid == orgmap.get(entityId).getLong("id");
			}

			String cslSchemeId = (getModel().getValue("cslscheme") == null ? "0" : ((DynamicObject) getModel().getValue("cslscheme")).getString("id"));
			Pair<Integer, Integer> status = ChkCheckStatusHelper.getStatus(cslSchemeId, reportListObject.getString("entity"), firVerTmpId, String.valueOf(curid), statusMap, isEC);
			reportListObject.set("checkresult", status.p1);
			reportListObject.set("chkresult", status.p2);
		}
	}

	/**
	 * The selection and cached PKS are cleared first so no stale selection survives the refresh.
	 * The status filter is added to the caller's filter object itself. Copy stays disabled until a
	 * row is selected again.
	 */
	private void doRefreshBillList(QFilter filter)
	{
		BillList billList = this.getView().getControl("billlistap");
		billList.clearSelection();
		getPageCache().put("PKS", null);
		List<String> checkBoxStatus = getCheckboxStatus();
		filter.and(new QFilter("reportstatus", "in", checkBoxStatus));
		billList.setFilter(filter);
		billList.setOrderBy(getListEntryOrderBy());
		billList.refresh();
		getView().setEnable(Boolean.FALSE, "baritemap_copy");
		TaskReportHelper.refreshUserTaskTree(isTabUserTask(), getPageCache());
	}

	/**
	 * The user task tab counts as the entity tab.
	 */
	protected boolean isSelectEntityTab()// 是否选择的组织
	{
		return "tabpageap_entity".equals(getPageCache().get("tabSelected")) || isTabUserTask();
	}

	protected boolean isSelectTemplateTab()// 是否选择的模版
	{
		return "tabpageap_template".equals(getPageCache().get("tabSelected"));
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e)
	{
		// Temporary report list rows are deleted before the base close handling runs.
		doDeleteReportList();
		super.beforeClosed(e);
	}

	@Override
	@SdkDeprecated
	@SDKMark(description = "")
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		BillList billList = (BillList) this.getView().getControl("billlistap");
		ListSelectedRowCollection coll = billList.getSelectedRows();
		Object[] PKS = new Object[coll.size()];
		for (int i = 0; i < coll.size(); i++) {
			ListSelectedRow row = coll.get(i);
			PKS[i] = row.getPrimaryKeyValue();
		}
		// The selected primary keys are cached before any check runs, so they are stored even when
		// a later check stops the click.
		getPageCache().put("PKS", ObjectSerialUtil.toByteSerialized(PKS));
		// Exit and refresh skip the model check; every other button runs it first.
		if (!"baritemap_exit".equals(itemKey) && !"baritemap_refresh".equals(itemKey)) {
			checkmodel();
		}
		// Buttons in this list check the data period of every selected row's organization. All
		// other buttons check only the organization picked in the tree, and only for the keys
		// listed in checkPeriodOpen.
		if (orgUseList_ItemKeys.contains(itemKey)) {
			if (checkBillListOrgPeriodStatus())
				return;// 组织期间状态
		} else {
			if (checkPeriodOpen(itemKey))
				return;// 数据期间状态
		}
		ReportListContextProvider provider = new ReportListContextProvider(this, false);
        ReportListContext context = provider.getReportListContext(this);
		switch (itemKey) {
		case "initperiodlist":
			openPeriodList();
			break;
		case "btn_datacollect":
            // The collect itself runs in the confirm callback, using the keys captured above
            // rather than reading the selection again.
            DataCollectUtil.datacollectWithConfirmClearData(getModelId(), getView(), new CloseCallBack(this, "bcm_confirm_getdata"), (callbackParam) -> {
                dataCollect(PKS);
                return null;
            });
			break;
		case "btn_start_rpa":
			startRpa();
			break;
		case "btn_rpa_log":
			rpaLog();
			break;
		case "baritemap_viewdes":
			break;
		case "baritemap_refresh":
			itemclick_refresh();
			break;
		case "btn_delete":
			actionDelete();
			break;
		case "btn_convert":
		case "btn_report_calculate":
			actionReportByMerge(itemKey);
			break;
		case "btn_stagecommit":
		case "btn_stageback":{
				// Commit and back share one dialog, which differs only by the operation type
				// passed to it.
				StageOpTypeEnum opEnum = "btn_stagecommit".equals(itemKey)? StageOpTypeEnum.COMMIT:StageOpTypeEnum.BACK;
				ReportListContext stageOpContext = provider.getReportListContextForHBLImport(this);
				// A null context means the scheme, scenario, year or period filter is empty.
				if (null == stageOpContext) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择体系、情景、财年、期间过滤参数，参数不能为空。",
							"ReportListPlugin_183", "fi-bcm-formplugin", new Object[0]));
					return;
				}
				FormShowParameter param = ReportListUtil.getSelectStepFormParam(stageOpContext,opEnum, false);
				param.setCloseCallBack(new CloseCallBack(this, "stageop"));
				this.getView().showForm(param);
			}
			break;
		case "btn_ybcarried":
			actionYbCarried();
			break;
		case "btn_copyhis":
			actionCopyHis();
			break;
		case "baritemap_report":
			actionResult();
			break;
		case "baritemap_checkup":
			DynamicObject[] selectTemplate = this.getSelectTemplates(this.checkSelected());
			if(selectTemplate == null || selectTemplate.length == 0)
				return;
			actionCheckUp();
			break;
		case "commitall":
		{
				DynamicObject[] arr = this.getSelectTemplates(true);
				if (ArrayUtils.isEmpty(arr)) {
					return;
				}
				this.getPageCache().put("selectTemplates",SerializationUtils.toJsonString(Arrays.asList(arr)));
		}
			break;
		// When actionCommitOrSendback returns false, control falls through into the next case, so
		// submit can go on to run the send-back call and then the complete-task code.
		case "baritemap_submit":
			if(actionCommitOrSendback(coll, PKS, "commit_callback"))
				break;
		case "baritemap_return":
			if(actionCommitOrSendback(coll, PKS, "sendback_callback"))
				break;
		case "baritemap_ok":
			dealLogMessage();
			// In the cycle table view, completion goes through the status event. Otherwise it runs
			// as a background job.
			if (isCycleTablesView()){
				templatesStatusClickEvent(itemKey, null);
			}else{
				dispatchCompleteTask("baritemap_ok");
			}
			break;
		case "btn_commitrptverlog":
			commitRptVerLog();
			break;
		case "btn_batchprint":
		case "btn_batchexport":
			showMultiBatchExportView(itemKey);
			break;
		case "btn_openexcel":
			DynamicObject[] selectTemplates = this.getSelectTemplates(this.checkSelected());
			if(selectTemplates == null || selectTemplates.length == 0)
				return;
			this.getView().showTipNotification(ResManager.loadKDString("请确认已安装WPS或Office和最新版本的EPM客户端。如无法打开，请联系系统管理员。",
					"ReportListPlugin_90", "fi-bcm-formplugin", new Object[0]));

			List<Long> selectTemplateIds = Arrays.stream(selectTemplates).map(dynamicObject -> dynamicObject.getLong("template.id")).collect(Collectors.toList());
			JSONObject reportObject = getEPMReportObject(selectTemplateIds);
			String epmUrl = EPMUtils.getEPMUrl(this.getApplicationType().index, getModelId(), reportObject);
			this.getView().download(epmUrl);
			break;
		case "btn_report_merge":
			if (isCM())
				doCheckPermission("bcm_mergecontrollist", "13X5UC=DY6XF");
            if (checkMergeByTemplateCanExecute())
                showMergeParma();
			break;
		case "btn_elicit_data":
			this.getView().invokeOperation("exportlist");
			break;
		case "stage_view":
		case "cycletable_view":
		case "template_view":
			viewItemClick(itemKey);// 切换视图
			break;
		case "baritemap1":
			openMultiPeriodReport();
			break;
		case "btn_floating_area_defaults":
			showFloatingAreaDefaultsView();
			break;
		case "btn_statusreport":
			showStatusReport();
			break;
		case "btn_saveversion":
		{
				FormShowParameter formShowParameter = new FormShowParameter();
				DynamicObject[] seltemp = this.getSelectTemplates(true);
				// An empty, non-null array still passes this check. allMatch over no elements is
				// true, so it then raises the "no record" error.
				if (seltemp == null) {
					return;
				}
				Boolean hasRecord = Arrays.stream(seltemp).allMatch(t -> ReportStatusEnum.UNWEAVE.status().equals(t.getString("reportstatus")));
				if (hasRecord) {
					throw new KDBizException(ResManager.loadKDString("选定的报表没有编制记录，无法保存为版本。",
							"CslReportProcessPlugin_300", "fi-bcm-formplugin", new Object[0]));
				}
				if (seltemp != null && seltemp.length == 1) {
					formShowParameter.setCaption(ResManager.loadKDString("表样数据保存版本",
							"CslReportProcessPlugin_297", "fi-bcm-formplugin", new Object[0]));
				} else {
					formShowParameter.setCaption(ResManager.loadKDString("编制记录保存版本。",
							"CslReportProcessPlugin_299", "fi-bcm-formplugin", new Object[0]));
				}
				formShowParameter.setFormId("bcm_reportversion_multi");
				// The context is checked only after the caption and form id are set, so a null
				// context shows the tip and returns without opening the form.
				if(null == context){
					this.getView().showTipNotification(ResManager.loadKDString("请选择“组织视图”。",
							"ReportListPlugin_184", "fi-bcm-formplugin", new Object[0]));
					return;
				}
				formShowParameter.setCustomParam("reportlistcontext", toByteSerialized(context));
				formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
				formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_reportversion_multi"));
				formShowParameter.setParentPageId(this.getView().getPageId());
				formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
				this.getView().showForm(formShowParameter);
		}
			break;
		case "btn_rpadataimport":
			this.getPageCache().remove("distributemap");
			String currentTab = this.getPageCache().get("tabSelected");
			this.refreshCslScheme();
			// Falls back to the entity tab when no tab has been cached as selected.
			this.refreshNoSelectedTabTreeCache(StringUtil.isEmptyString(currentTab) ? "tabpageap_entity" : currentTab);
			this.refreshTree(null);
			this.getPageCache().remove("llist");

			this.openRpaDataImport();
			break;
			case "btn_olapdataimport":
				this.openOlapDataImportDataPage();
				break;
			case "btn_olapimport": //OLAP导入
				this.showOlapImportView(provider.getReportListContextForHBLImport(this));
				break;
			case "btn_olapimportlog": //OLAP导入日志
				this.showOlapImportLogView();
				break;
		default:
			dealLogMessage();
			templatesStatusClickEvent(itemKey, null);
			break;
		}
	}

	/**
	 * Returns true to stop the click. With CM012 off, or for keys not listed here, nothing is
	 * checked.
	 */
	private boolean checkPeriodOpen(String itemKey){
		if (ConfigServiceHelper.getBoolParam(getModelId(), "CM012")) {
			List<String> itemKeys = Lists.newArrayList("baritemap_ok","baritemap_cancel",
					"baritemap_submit","baritemap_return","baritemap_checkup","btn_delete","btn_convert",
							"btn_ybcarried","btn_copyhis","onekeymerge","baritemap_copy",
							"btn_report_merge","btn_report_calculate","btn_stagecommit","btn_stageback");
			if(itemKeys.contains(itemKey)){
				DynamicObject orgObject = this.getSelectedEntity();
				// No selected organization stops the click without showing a tip.
				if(orgObject == null)
					return true;
				String orgNumber = orgObject.getString("number");
				long yearid = ((DynamicObject)this.getModel().getValue("year")).getLong("id");
				long periodid = ((DynamicObject)this.getModel().getValue("period")).getLong("id");
				long scenarioid= ((DynamicObject)this.getModel().getValue("scenario")).getLong("id");

				if(!checkPeriodStatus(getModelId(), orgNumber, scenarioid, yearid ,periodid,"datastatus")) {
					this.getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。",
							"ReportListPlugin_16", "fi-bcm-formplugin", new Object[0]));
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns true to stop the click. An empty selection is rejected even when CM012 is off,
	 * because the row check runs first.
	 */
	private boolean checkBillListOrgPeriodStatus(){
		if(checkBillRowSelected())
			return true;
		if (!ConfigServiceHelper.getBoolParam(getModelId(), "CM012")) {
			return false;
		} else {
			Set<String> openOrgs = getBillListOrgPeriodStatus();
			// The click is blocked only when none of the selected organizations is open. One open
			// organization is enough to continue.
			if(openOrgs.size() < 1) {
				this.getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。",
						"ReportListPlugin_16", "fi-bcm-formplugin", new Object[0]));
				return true;
			}
			return false;
		}
	}

	private boolean checkBillRowSelected(){
		BillList billList = (BillList) this.getView().getControl("billlistap");
		ListSelectedRowCollection coll = billList.getSelectedRows();
		if(coll == null || coll.isEmpty()){
			this.getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。",
					"ReportListPlugin_29", "fi-bcm-formplugin", new Object[0]));
			return true;
		}
		return false;
	}

	private Set<String> getBillListOrgPeriodStatus(){ //校验所选组织的数据期间状态
		// The result is cached per thread under a fixed key. A second call in the same thread
		// reuses the first result, even if the selection or the year, period or scenario has
		// changed since.
		return (Set<String>)ThreadCache.get("getBillListOrgPeriodStatus", () -> {
			DynamicObjectCollection rptLists = getBilllistSelectRows();
			Set<String> orgNums = rptLists.stream().map(r -> r.getString("entity.number")).collect(Collectors.toSet());
			long yearid = ((DynamicObject)this.getModel().getValue("year")).getLong("id");
			long periodid = ((DynamicObject)this.getModel().getValue("period")).getLong("id");
			long scenarioid= ((DynamicObject)this.getModel().getValue("scenario")).getLong("id");
			return PeriodSettingHelper.batchSelectPeriodStatusOpen(getModelId(), orgNums, scenarioid ,yearid,periodid, "datastatus");
		});
	}

	private DynamicObjectCollection getBilllistSelectRows(){
		BillList billList = (BillList) this.getView().getControl("billlistap");
		ListSelectedRowCollection coll = billList.getSelectedRows();
		List<Object> pks = new ArrayList<>(coll.size());
		for (int i = 0; i < coll.size(); i++) {
			ListSelectedRow row = coll.get(i);
			pks.add(row.getPrimaryKeyValue());
		}
		return ReportServiceHelper.getListDataMap(pks);
	}

	private void dispatchCompleteTask(String itemKey) {
		ReportListContextProvider provider = new ReportListContextProvider(this, false);
        ReportListContext context = provider.getReportListContext(this);
        context.setOpKey(itemKey);
		// Groups template ids by organization, so one EPM parameter map is built per organization.
		Map<Long, List<Long>> org2Temps = new HashMap<>(16);
        for (DynamicObject template : context.getTemplates()) {
			org2Temps.putIfAbsent(template.getLong("entity.id"),new ArrayList<>(16));
			org2Temps.get(template.getLong("entity.id")).add(template.getLong("template.id"));
		}
		List<Pair<Long, Map<String, Object>>> paramForEPMs = new ArrayList<>(16);
		for (Map.Entry<Long, List<Long>> entry : org2Temps.entrySet()) {
			// A template listed twice for the same organization keeps one entry, because the merge
			// function keeps the first value.
			Map<String, Long> tempIdStr2Ids = entry.getValue().stream().collect(Collectors.toMap(k -> String.valueOf(k), v -> v, (v1, v2) -> v1));
			Map<String,Object> paramForEPM = ReportRecordUtil.getReportParamForEPM(context.modelId,context.yearId,context.scenceId,
					context.periodId,context.cyId, context.getOrgId(), context.cslSchemeId, tempIdStr2Ids, false);
			// Each map is tagged with its own organization id, while the other parameters come
			// from the shared list context.
			paramForEPM.put("EntityId", entry.getKey());
			paramForEPMs.add(Pair.onePair(entry.getKey(),paramForEPM));
		}
        ReportListOPService service = new ReportListOPService(paramForEPMs);
		JobInfo jobInfo = new JobInfo();
		jobInfo.setAppId(this.getView().getFormShowParameter().getServiceAppId());
		jobInfo.setJobType(JobType.REALTIME);
		jobInfo.setName(ResManager.loadKDString("任务执行进度", "ReportMultiExportPlugin_47", "fi-bcm-formplugin", new Object[0]));
		jobInfo.setId(UUID.randomUUID().toString());
		jobInfo.setTaskClassname("kd.fi.bcm.formplugin.report.operation.ReportOPTask");
		Map<String, Object> params = new HashMap<>();
		params.put("time", Integer.valueOf(100));
		params.put("service", toByteSerialized(service));
		jobInfo.setParams(params);
		jobInfo.setRunByLang(Lang.get());
		jobInfo.setRunByUserId(getUserId());
		CloseCallBack closeCallBack = new CloseCallBack(this, "completetaskcloseback");
		JobFormInfo clientJobInfo = new JobFormInfo(jobInfo);
		clientJobInfo.setCloseCallBack(closeCallBack);
		// The job dialog cannot be sent to the background or stopped, so the page waits until
		// completetaskcloseback fires.
		clientJobInfo.setCanBackground(false);
		clientJobInfo.setCanStop(false);
		clientJobInfo.setTimeout(Integer.valueOf(14400));
		clientJobInfo.setParentPageId(getView().getPageId());
		JobForm.dispatch(clientJobInfo, getView());
	}

	/**
	 * Runs the visibility steps in a fixed order. The report-query hiding comes after the per-view
	 * showing, so it overrides buttons that the view branch just made visible.
	 */
	private void viewItemClick(String itemKey) {
		updateViewItemClickCache(itemKey);
		//循环表视图下隐藏模板操作按钮
		if("cycletable_view".equals(itemKey)){
			// The cycle table view hides the template-only buttons and drops the template catalog
			// permission cache before clearing the filters.
			this.getView().setVisible(false, "baritemap_checkup","btn_delete","btn_convert","btn_copyhis","importandexport",
					"onekeymerge","btn_batchprint","btn_batchexport","baritemap1","btn_openexcel","initperiodlist","btn_datacollect","screenlist");
			PermClassCache.removePermissionCache(getPageCache(), "bcm_templatecatalog");
			//清空过滤条件
			clearScreenlist();
		}else if("stage_view".equals(itemKey)){
			//清除循环表权限缓存
			PermClassCache.removePermissionCache(getPageCache(), "bcm_cycletable");
			this.getView().setVisible(true, "baritemap_checkup","btn_delete","btn_convert","btn_copyhis","importandexport",
					"onekeymerge","btn_batchprint","btn_batchexport","baritemap1","btn_openexcel","initperiodlist","btn_datacollect","screenlist");

		}else{
			PermClassCache.removePermissionCache(getPageCache(), "bcm_cycletable");
			this.getView().setVisible(true, "baritemap_checkup","btn_delete","btn_convert","btn_copyhis","importandexport",
					"onekeymerge","btn_batchprint","btn_batchexport","baritemap1","btn_openexcel","initperiodlist","btn_datacollect","screenlist");
		}
		if(isFromReportQuery()){
			this.getView().setVisible(false, "btn_rpadataimport","btn_copyhis","btn_report_merge","baritemap_ok","baritemap_cancel","baritemap_submit",
					"baritemap_return","btn_delete","btn_convert","initperiodlist","btn_datacollect");
		}

		// Caches are cleared before the tree and list are rebuilt below, so the rebuild reads the
		// permissions for the new view.
		this.visiableViewControl();
		PermClassCache.removePermissionCache(getPageCache(), "bcm_templateentity");
		isCycleTablesView();


		String currentTab = this.getPageCache().get("tabSelected");
		boolean isNoEntityTab = !"tabpageap_entity".equals(currentTab);
		// Leaving a non-entity tab that is not the user task tab forces the view's own tab. The
		// isnotips flag is set only for this forced switch.
		if(isNoEntityTab && !isTabUserTask()) {
			this.getPageCache().put("isnotips", "true");
			Tab tab = this.getControl("tabap");
			tab.selectTab(this.getTabPageAp());
			tab.activeTab(this.getTabPageAp());
		}
		AbstractTreeNode<Object> treeNode = this.buildTreeCache(this.getTabPageAp());
		if(treeNode != null) {
			cacheTabInfo(treeNode, this.getTabPageAp());
		}
		if("tabpageap_entity".equals(currentTab)) {

			this.refreshTabInfo(currentTab);
		}

		refreshTree(getModelId());
		refreshBillList(getF7id(null));

		// The flag is removed whenever the starting tab was not the entity tab, including the user
		// task case where it was never set.
		if (isNoEntityTab) {
			this.getPageCache().remove("isnotips");
		}
	}

	@Override
	public String getPermEntity(String entityId) {
		// With no override set, the caller's entity id is used for permission checks.
		if (permEntity == null) {
			return entityId;
		}
		return permEntity;
	}

    @Override
    public void checkPerm(String opkey) {
        // Only batch export gets the fallback to the counterpart entity. Every other operation is
        // checked against the current entity alone.
        if ("btn_batchexport".equals(opkey)) {
            try {
                setPermEntity(this.getView().getEntityId());
                super.checkPerm(opkey);
            } catch (KDBizException e) {
                //权限判断从当前报表列表的权限实体扩大范围到对应的另外一个实体
                if ("bcm_report_list".equals(this.getView().getEntityId())) {
                    // Widens the check to the paired list entity: a user denied on this list's
                    // entity is still allowed if they hold the same operation on the counterpart.
                    // Any exception from this second check propagates. For any other entity the
                    // same entity is checked again.
                    setPermEntity("bcm_report_search");
                } else if ("bcm_report_search".equals(this.getView().getEntityId())) {
                    setPermEntity("bcm_report_list");
                }
                super.checkPerm(opkey);
            } finally {
                // Runs on success and failure alike, so later permission checks always see the
                // view's own entity again.
                setPermEntity(this.getView().getEntityId());
            }
        } else {
            super.checkPerm(opkey);
        }
    }

    public String getPermEntity() {
        return permEntity;
    }

    public void setPermEntity(String permEntity) {
        this.permEntity = permEntity;
    }


    public void itemclick_refresh() {
        getPageCache().remove("distributemap");
        // 刷新tab的同时，把未被选中的tab里的缓存的一些东西清除一下
        String currentTab = this.getPageCache().get("tabSelected");
        //增加 缓存 参数 itemclick_refresh，标记本次由刷新按钮触发
        if (StringUtils.isNotEmpty(currentTab) && !"tabpageap_entity".equals(currentTab)) {
            // Marks this thread as a refresh-button run, but only when a tab other than the entity
            // tab is active.
            ThreadCache.put("itemclick_refresh", true);
        }
        // An empty tab selection is treated as the entity tab.
        refreshNoSelectedTabTreeCache(StringUtil.isEmptyString(currentTab) ? "tabpageap_entity" : currentTab);

        refreshTree(null);
        this.getPageCache().remove("llist");
        this.refreshBillList(getF7id(null));
    }


    /**
     * 判断选中的行是否有不是合并上下文对象下的组织
     *
     * @return true 全部都是 对象的下级，可以执行合并
     * false 包含了其他组织
     */
    private boolean checkMergeByTemplateCanExecute() {
        DynamicObjectCollection rptLists = getBilllistSelectRows();
        Set<String> selectOrgNumbers = rptLists.stream()
                .map(r -> r.getString("entity.number"))
                .collect(Collectors.toSet());

        // Builds the allowed scope as the selected merge node plus its direct children only. Orgs
        // deeper in the tree count as outside the scope.
        String selectedNodeId = getPageCache().get("entityselectedNodeId");
        TreeModel<?> orgRoot = TreeModel.toTreeModel(getPageCache(), "cache_treeentity");
        OrgTreeNode forceOrgNode = (OrgTreeNode) orgRoot.searchByNodeId(selectedNodeId);
        List<ITreeNode<Object>> children = forceOrgNode.getChildren();
        Set<String> mergeScopeOrgNumberSet = new HashSet<>(16);
        mergeScopeOrgNumberSet.add(forceOrgNode.getNumber());
        children.forEach(r -> mergeScopeOrgNumberSet.add(((OrgTreeNode) r).getNumber()));
        selectOrgNumbers.removeAll(mergeScopeOrgNumberSet);
        // An empty selection leaves nothing outside the scope and returns true.
        if (!selectOrgNumbers.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("所选编制记录包含的组织不属于当前合并节点及其直接下级，请检查。",
                    "ReportListPlugin_180",
                    "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 按模板合并
     */
    private void showMergeParma() {
        if (checkSelected()) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bcm_choosemergepparam");
            showParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this, "mergeByTemplate"));
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 调用创建合并任务
     *
     * @param param
     */
    private void execMergeByTemplate(Pair<Boolean, Boolean> param) {

        DynamicObject[] templates = getSelectTemplates(true);
        // Stops silently when no template is selected.
        if (templates == null || templates.length == 0) {
            return;
        }

        DynamicObject model = (DynamicObject) this.getModel().getValue(ReportListPlugin.model);
        DynamicObject scene = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) this.getModel().getValue(ReportListPlugin.year);
        DynamicObject period = (DynamicObject) this.getModel().getValue(ReportListPlugin.period);
        DynamicObject org = getSelectedEntity();

        ExecuteContext executeContext = ReportMergeTaskHelper.getReportListCslExecuteContext(
                model, scene, year, period, org);
        executeContext.setReports(templates);
        // p1 is passed straight through as "contain not-merge member". p2 is inverted to become
        // keepEntity.
        executeContext.setContainNotMergeMember(param.p1);
        executeContext.setKeepEntity(!param.p2);

        ReportMergeTaskHelper.createTask(this, executeContext, "1");
    }


    private void showStatusReport() {
        if (isShowCTStatus() && isCycleTablesView()) {
            this.getView().showTipNotification(ResManager.loadKDString("套表视图下，只有勾选报表记录才能操作，请切换套表内模板状态后再重试。",
                    "ReportListPlugin_24", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        DynamicObject[] objects = getSelectTemplates(true);
        if (Objects.nonNull(objects)) {
            List<String> dims = Lists.newArrayList(model, "scenario", year, period);
            Map<String, Long> currentFilterParamId = getCurrentFilterParamId(dims);
            // Each of the four dimensions must resolve to an id. A missing one shrinks the map
            // below four entries and stops the export.
            if (currentFilterParamId == null || dims.size() != currentFilterParamId.size()) {
                this.getView().showTipNotification(ResManager.loadKDString("页面中的体系情景财年期间参数不全，请补全参数后重试。", "ReportListPlugin_23",
                        "fi-bcm-formplugin", new Object[0]));
                return;
            }

            this.getView().showLoading(ResManager.getLocaleString("状态报告导出中，请稍候。",
                    "ReportListPlugin_150", "fi-bcm-formplugin"));
            ResManager.loadKDString("状态报告", "ReportListPlugin_19",
                    "fi-bcm-formplugin", new Object[0]);
            OpNameMultiLangEnumBridge opNm = new OpNameMultiLangEnumBridge(
                    "状态报告", "ReportListPlugin_19",
                    "fi-bcm-formplugin", "statusReport");
            try {
                String url = new StatusReportExportService().exportStatusReport(objects, currentFilterParamId);
                // The file is downloaded only for a non-empty URL. The success log is still
                // written when the URL is empty.
                if (org.apache.commons.lang3.StringUtils.isNotEmpty(url))
                    this.downloadFile(url, "bcm_report_list", "47150e89000000ac");
                OPDescMultiLangEnumBridge opDesc = new OPDescMultiLangEnumBridge(
                        "导出成功", "ReportListPlugin_18",
                        "fi-bcm-formplugin", null);
                writeMultiLangLog(opNm, opDesc);
            } catch (Exception e) {
                writeMultiLangLog(
                        new OpNameMultiLangEnumBridge(
                                "状态报告", "ReportListPlugin_19",
                                "fi-bcm-formplugin", "status report"),
                        new OPDescMultiLangEnumBridge(
                                "导出失败：%s", "ReportListPlugin_42",
                                "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{
                                ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20)})
                        ));
                throw new KDBizException(
                        String.format(ResManager.loadKDString("导出失败：%s", "ReportListPlugin_42",
                                "fi-bcm-formplugin", new Object[0]),
                                ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20)));
            } finally {
                // Runs on both success and failure, so the loading mask never stays up.
                this.getView().hideLoading();
            }
        }
    }

    private void dataCollect(Object[] PKS) {
        // An empty key array shows a tip and does nothing else.
        if (PKS.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。",
                    "ReportListPlugin_29", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        boolean byOrder = ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()),
                ConfigEnum.IS_CALCULATE_BY_ORDER.getNumber());
        boolean reCal = ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()),
                ConfigEnum.IS_CALCULATE_BY_RECAL.getNumber());

        Multimap<Long, Long> realSelectRow = HashMultimap.create();
        QFilter filter = new QFilter("id", "in", PKS);
        String selectFields = "id,template,template.number,entity,entity.number";
        DynamicObjectCollection report = QueryServiceHelper.query("bcm_reportlistentity", selectFields,
                new QFilter[]{filter});
        if (!report.isEmpty()) {
            //构造Multimap<组织ID, 报表模板ID>对象
            Multimap<Long, Long> dataCollectRowsByOrg = HashMultimap.create();

            // Collects distinct entity ids so the base-member lookup is made once per entity.
            Set<Long> orgs = report.stream().map(r -> r.getLong("entity")).collect(Collectors.toSet());
            Map<Long, Long> entityBaseMemberIds = TreeStructureServiceHelper.getEntityBaseMemberIds(orgs);
            //操作日志集
            List<String> opearInfos = new ArrayList<>(10);
            String yearNum = ((DynamicObject) this.getModel().getValue("year")).getString("number");
            String periodNum = ((DynamicObject) this.getModel().getValue("period")).getString("number");
            for (DynamicObject dynamicObject : report) {
                // HashMultimap keeps each (org, template) pair once. Two rows mapping to the same
                // base member and template collapse into one collect entry, but each row still
                // adds its own log line.
                dataCollectRowsByOrg.put(entityBaseMemberIds.get(dynamicObject.getLong("entity")),
                        dynamicObject.getLong("template"));
                String msg = String.format(ResManager.loadKDString("%1$s %2$s 组织: %3$s 模板: %4$s , 报表列表公式取数",
                        "ReportListPlugin_153",
                        "fi-bcm-formplugin", new Object[0]), yearNum, periodNum, dynamicObject.getString("entity.number"),
                        dynamicObject.getString("template.number"));
                opearInfos.add(msg);
            }

            // Keys here are entity base member ids, not report-row entity ids. So the leaf test
            // looks up base members.
            List<Long> notLeafOrgs = dataCollectRowsByOrg.keySet().stream()
                    .filter(orgId -> !MemberReader.findEntityMemberById(getModelNum(), orgId).isLeaf())
                    .collect(Collectors.toList());

            List<Long> templateIdWithDim = new ArrayList<>();
            if (!notLeafOrgs.isEmpty()) {
                // 合并节点不能对按维度保存的模板执行取数，
                // 剔除这些模板后，若所有合并节点都没有剩余模板，就不允许执行取数的操作。
                boolean allIsNone = true;
                for (Long notLeafOrg : notLeafOrgs) {
                    Collection<Long> templateIds = dataCollectRowsByOrg.get(notLeafOrg);
                    TemplateModel templateModel = null;
                    for (Long templateId : templateIds) {
                        templateModel = ModelDataProvider.getTemplateModel(templateId);
                        if (templateModel.isSaveByDim()) {
                            // 收集按维度保存的模板，随后从取数范围中剔除
                            templateIdWithDim.add(templateId);
                        }
                    }

                    // get() returns a live view of the multimap. Removing from it takes those
                    // pairs out of dataCollectRowsByOrg itself, so they are never sent to the
                    // collect call below.
                    Collection<Long> templates = dataCollectRowsByOrg.get(notLeafOrg);
                    templates.removeAll(templateIdWithDim);
                    // The check is blocked only when every non-leaf org is left with no template.
                    // Leaf orgs do not count here, and when there are no non-leaf orgs this whole
                    // block is skipped.
                    if (allIsNone) {
                        if (!templates.isEmpty()) {
                            allIsNone = false;
                        }
                    }
                }
                if (allIsNone) {
                    this.getView().showTipNotification(ResManager.loadKDString("批量取数，合并节点不能执行有维度报表。",
                            "ReportListPlugin_133",
                            "fi-bcm-formplugin",
                            new Object[0]));
                    return;
                }
            }

            boolean isClearData = false;
            // Consumes the one-time clear-data choice stored in the page cache. It is removed
            // after reading, so only this run uses it, and a later run defaults to not clearing.
            if (this.getPageCache().get("reData") != null) {
                Map<String, Object> reData = SerializationUtils.fromJsonString(
                        getPageCache().get("reData"), Map.class);
                isClearData = (Boolean) reData.get("isClearData");
                getPageCache().remove("reData");
            }

            ApiResponseModel apiResponseModel = DataCollectUtil.easyBatchExecuteDCNewWithClearData(
                    dataCollectRowsByOrg, (DynamicObject) this.getModel().getValue("model"),
                    (DynamicObject) this.getModel().getValue("scenario"),
                    (DynamicObject) this.getModel().getValue(year), (DynamicObject) this.getModel().getValue(period),
                    reCal, byOrder, realSelectRow, GlobalIdUtil.genGlobalLongId(), isClearData);

            // On failure an exception payload shows its message. A null payload means no
            // org/template pair was usable. Any other payload is shown as text.
            if (!apiResponseModel.isSuccess()) {
                if (apiResponseModel.getBackData() instanceof Exception) {
                    this.getView().showTipNotification((((Exception) apiResponseModel.getBackData())).getMessage());
                } else {
                    //无返回信息时提示无可用的组织模板
                    String msg =
                            Objects.isNull(apiResponseModel.getBackData()) ?
                                    ResManager.loadKDString("无可用的组织模板,不能执行公式取数。",
                                            "DataCollectCheckUtils_2",
                                            "fi-bcm-formplugin", new Object[0]) :
                                    apiResponseModel.getBackData().toString();
                    this.getView().showTipNotification(msg);
                }
            } else {
                // A non-null payload on success is shown as the running-task hint. Otherwise a
                // general notice is shown about which report states take part.
                if (apiResponseModel.getBackData() != null) {
                    this.getView().showTipNotification(
                            String.format(ResManager.loadKDString("取数执行中 %s...", "ReportListPlugin_142",
                                    "fi-bcm-formplugin", new Object[0]),
                                    apiResponseModel.getBackData().toString()));
                } else {
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("报表状态为未编制、编制中或已打回的报表，可参与取数执行，通过执行日志可查看详情。",
                                    "ReportListPlugin_132", "fi-bcm-formplugin", new Object[0]
                            ));
                }

                // Operation logs are written only after a successful submit, one entry per queried
                // row.
                if (!opearInfos.isEmpty()) {
                    OperationLogUtil.batchWriteOperationLog(this.getView(),
                            ResManager.loadKDString("报表列表公式取数",
                                    "ReportListPlugin_152", "fi-bcm-formplugin", new Object[0]),
                            opearInfos, Long.valueOf(getModelId()));
                }
            }

        }
    }

    /**
     * Fills idParams and numberParams only when every check passes. On any failed check a tip is
     * shown and both maps are left as they were, so callers can tell failure by the missing
     * entries.
     */
    private void beforeCheck(Map<String, Long> idParams, Map<String, String> numberParams, String itemKey) {
        DynamicObject selectorg = this.getSelectedEntity();
        // Level 1 is the root org. Both a null selection and the root fall through to the "select
        // a non-root org" tip.
        if (selectorg != null && 1 != selectorg.getInt("level")) {
            DynamicObject modelDyo = (DynamicObject) getModel().getValue(model);
            DynamicObject scenarioDyo = (DynamicObject) getModel().getValue("scenario");
            DynamicObject yearDyo = (DynamicObject) getModel().getValue(year);
            DynamicObject periodDyo = (DynamicObject) getModel().getValue(period);
            DynamicObject currencyDyo = (DynamicObject) getModel().getValue("currency");
            String curc = "";
            boolean isConvert = "btn_convert".equals(itemKey);
            // Conversion does not need a currency. For it the currency number stays an empty
            // string in numberParams.
            if (isConvert) {
                if (modelDyo == null || scenarioDyo == null || yearDyo == null || periodDyo == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择财年期间。", "ReportListPlugin_31",
                                    "fi-bcm-formplugin",
                                    new Object[0]
                            )
                    );
                    return;
                }
            } else {
                if (modelDyo == null || scenarioDyo == null || yearDyo == null || periodDyo == null
                        || currencyDyo == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("体系、情景、财年、期间、币种不能为空。",
                            "ReportListPlugin_10", "fi-bcm-formplugin", new Object[0]));
                    return;
                } else {
                    curc = currencyDyo.getString("number");
                }
            }

            long modelId = modelDyo.getLong("id");
            queryDimensionId(modelId, DimTypesEnum.ENTITY.getNumber());

            long scenarioId = scenarioDyo.getLong("id");
            long yearId = yearDyo.getLong("id");
            long periodId = periodDyo.getLong("id");
            long orgId = selectorg.getLong("id");
            // 如果是版本化的话，需要再判断数据是否已经基准版本初始化, 如果未初始化，不允许操作
            boolean isInitByBaseVersion = MergeControlHelper.isQuoteScene(modelId, scenarioId);
            // In a versioned (quote) scene the org must already be initialised from the base
            // version for this period. Otherwise the operation named by itemKey is refused.
            if (isInitByBaseVersion) {
                // 是否有基准版本下
                boolean isInitHasBaseVersion = MergeControlHelper.isVersionedOrg(modelId, scenarioId, yearId,
                        periodId, orgId);
                if (!isInitHasBaseVersion) {
                    String opName = "";
                    // Unlisted item keys leave opName empty, so the tip is shown without an
                    // operation name.
                    switch (itemKey) {
                        case "btn_convert":
                            opName = OpItemEnum.EXEC_CONVERT.getName();
                            break;
                        case "btn_report_calculate":
                            opName = OpItemEnum.EXEC_CALCULATE.getName();
                            break;
                        case "btn_stagecommit":
                            opName = StageOpTypeEnum.COMMIT.getText();
                            break;
                        case "btn_stageback":
                            opName = StageOpTypeEnum.BACK.getText();
                            break;
                        default:
                            break;
                    }

                    this.getView()
                            .showTipNotification(String.format(ResManager.loadKDString("版本化情景下，组织未执行版本化，不允许执行%s。",
                                    "ReportListPlugin_73", "fi-bcm-formplugin", new Object[0]), opName));
                    return;
                }
            }

            // Requires exactly read-write. Read-only or any other permission value is refused.
            if (getOrgMemberPerm(orgId + "").intValue() != PermEnum.READWRITE.getValue()) {
                this.getView().showTipNotification(ResManager.loadKDString("您没有该组织的读写权限。", "ReportListPlugin_13",
                                "fi-bcm-formplugin", new Object[0]

                        )
                );
                return;
            }
            idParams.put("entity", orgId);
            idParams.put(model, modelId);
            idParams.put("scenario", scenarioId);
            idParams.put("year", yearId);
            idParams.put("period", periodId);
            numberParams.put("entity", selectorg.getString("number"));
            numberParams.put(model, modelDyo.getString("number"));
            numberParams.put("scenario", scenarioDyo.getString("number"));
            numberParams.put("year", yearDyo.getString("number"));
            numberParams.put("period", periodDyo.getString("number"));
            numberParams.put("currency", curc);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择根节点外的组织。", "ReportListPlugin_30",
                            "fi-bcm-formplugin",
                            new Object[0]
                    )
            );
        }
    }

	private void actionReportByMerge(String itemKey) {

		Map<String, Long> idParams = new HashMap<>(16);
		Map<String, String> numberParams = new HashMap<>(16);
		beforeCheck(idParams, numberParams, itemKey);
		// beforeCheck fills both maps; if either is left empty there is nothing to act on, and the
		// method returns without a message of its own.
		if (idParams.isEmpty() || numberParams.isEmpty()) {
			return;
		}

		// Built from model, scenario, year, period and entity. The entity is also set as the org
		// and as the only entry of the org list, so the operation covers just this one
		// organisation.
		FixedItem fixedItem = FixedItem.newOne(SimpleItem.newOne(idParams.get("model"), numberParams.get("model")),
				SimpleItem.newOne(idParams.get("scenario"), numberParams.get("scenario")),
				SimpleItem.newOne(idParams.get("year"), numberParams.get("year")),
				SimpleItem.newOne(idParams.get("period"), numberParams.get("period")),
				SimpleItem.newOne(idParams.get("entity"), numberParams.get("entity")));
		fixedItem.setOrg(SimpleItem.newOne(idParams.get("entity"), numberParams.get("entity")));
		fixedItem.setOrgList(Collections.singletonList(SimpleItem.newOne(idParams.get("entity"), numberParams.get("entity"))));
		StageOpTypeEnum opEnum = null;
		String tips = "";// 操作描述

		// The entity member's currency is the default currency used for the currency checks in
		// both calculate and the stage operations.
		IDNumberTreeNode treeNode = MemberReader.findEntityMemberById(idParams.get("model"), idParams.get("entity"));
		String defaultCur = treeNode.getCurrency();

		// Only commit and back set opEnum; convert and calculate finish inside the switch, and any
		// other key leaves opEnum null, so no stage operation or log follows.
		switch (itemKey) {
		case "btn_convert":
			showActionCovertForm(idParams);
			break;
		case "btn_report_calculate":
			doReportCalculate(defaultCur, numberParams, fixedItem);
			break;
		case "btn_stagecommit":
			opEnum = StageOpTypeEnum.COMMIT;
			tips = ResManager.loadKDString("报表编制列表执行报表提交。", "ReportListPlugin_48", "fi-bcm-formplugin");
			break;
		case "btn_stageback":
			tips = ResManager.loadKDString("报表编制列表执行报表打回。", "ReportListPlugin_49", "fi-bcm-formplugin");
			opEnum = StageOpTypeEnum.BACK;
			break;
		}
		String opTypeText = "";
		// The prefix is scenario|year|period|entity numbers followed by a full-width colon, and
		// the success or failure text is appended to it.
		StringBuilder msg = new StringBuilder(String.format("%1$s|%2$s|%3$s|%4$s： ", numberParams.get("scenario"),
				numberParams.get("year"), numberParams.get("period"), numberParams.get("entity")));
		if (opEnum != null) {
			String parentC = "";
			IDNumberTreeNode parent = treeNode.getParent();
			// Parent currency is read only when the entity has a parent node.
			if (parent != IDNumberTreeNode.NotFoundTreeNode) {
				parentC = parent.getCurrency();// 父级币种
			}
			opTypeText = opEnum.getText();
			Map<String, Object> resultMap = new HashMap<>(10);
			resultMap.put("stepid", null);
			resultMap.put("opinion", tips);
			resultMap.put("includeson", "1");
			resultMap.put("stageoptype", opEnum.getCode());
			// Submit and return are allowed only in the entity's own currency or the EC/DC
			// members, sent as "EC", or in the parent entity's currency, sent as "PC". Any other
			// currency shows a tip and returns before the stage operation and the log.
			if (Sets.newHashSet(defaultCur, "EC", "DC")
					.contains(numberParams.get("currency"))) {
				resultMap.put("isEc", "EC");
			} else if (parentC != null && parentC.equals(numberParams.get("currency"))) {
				resultMap.put("isEc", "PC");
			} else {
				getView().showTipNotification(ResManager.loadKDString("非本位币种或上级公司币种，不能执行智能合并流程的提交和打回。", "ReportListPlugin_151", "fi-bcm-formplugin"));
				return;
			}
			resultMap.put("forcecommit", false);

			// Runs through MethodOpProxy with the model number and the operation's item, and the
			// ResultBox decides which message and log text follow.
			ResultBox result = MethodOpProxy
					.createInstance(this.getBizAppId(), fixedItem.getModelNum(), this.getClass(), opEnum.getItem())
					.executeWithResult(() -> mergeService.stageOp(fixedItem, resultMap));
			// descBridge is set in both branches, so the operation log is written whether the
			// stage operation succeeded or failed.
			OPDescMultiLangEnumBridge descBridge;
			if (result.isSuccess()) {
				msg.append(String.format(ResManager.loadKDString("%s成功。", "ReportListPlugin_37", "fi-bcm-formplugin"), opEnum.getText()));
				descBridge =new OPDescMultiLangEnumBridge("“%1$s”“%2$s”“%3$s”“%4$s”：%5$s成功。", "ReportListPlugin_371",
						"fi-bcm-formplugin",
						new String[] { numberParams.get("scenario"), numberParams.get("year"),
								numberParams.get("period"), numberParams.get("entity"), opEnum.getText() });

				getView().showSuccessNotification(msg.toString());
			} else {
				msg.append(String.format(ResManager.loadKDString("%s失败。", "ReportListPlugin_59", "fi-bcm-formplugin"), opEnum.getText()));
				descBridge = new OPDescMultiLangEnumBridge("%1$s|%2$s|%3$s|%4$s： %5$s失败。", "ReportListPlugin_591",
						"fi-bcm-formplugin",
						new String[] { numberParams.get("scenario"), numberParams.get("year"),
								numberParams.get("period"), numberParams.get("entity"), opEnum.getText() });
				// The dialog is shown before the result text is appended, so the appended msg is
				// not displayed here.
				getView().showMessage(msg.toString(), result.getMessageText(), MessageTypes.Default);
				msg.append(result.getMessageText());
			}
			// 智能提交打回记录日志
			writeMultiLangLog(OpNameMultiLangEnumBridge.genOpNameBridge(opEnum.getBridge(), opEnum.getCode()),
					descBridge);
		}
	}

	/**
	 * 计算选中组织的本位币报表数据
	 */
	private void doReportCalculate(String defaultCur, Map<String, String> numberParams, FixedItem fixedItem) {
		// Calculation works on base currency data only: the entity's own currency or the EC/DC
		// members. A converted currency gets a tip to switch first.
		if (!Sets.newHashSet(defaultCur, "EC", "DC")
				.contains(numberParams.get("currency"))) {
			getView().showTipNotification(ResManager.loadKDString("计算选中组织的所有本位币报表数据，当期币种为折算币，请切换币种后操作。",
					"ReportListPlugin_41", "fi-bcm-formplugin"));
			return;
		}

		// The task is created only when checkCalculate succeeds; otherwise its message is shown
		// and nothing runs.
		ResultBox resultBox = mergeService.checkCalculate(fixedItem, OpItemEnum.EXEC_CALCULATE);
		if (resultBox.isSuccess()) {
			getView().showSuccessNotification(
					ResManager.loadKDString("计算选中组织的所有本位币报表数据，与是否选中报表无关。", "ReportListPlugin_50", "fi-bcm-formplugin"),
					3000);
			MergeCondition mergeCondition = mergeService.defaultMergeCondition();
			RealTimeJobHelper.createTask(this, mergeCondition, fixedItem, "1");
		} else {
			getView().showTipNotification(resultBox.getMessageText());
		}
	}


	/**
	 * 报表折算
	 */
	private void showActionCovertForm(Map<String, Long> idParams) {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_reportconvert");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCustomParam("KEY_MODEL_ID", idParams.get("model"));
		formShowParameter.setCustomParam("bcm_scenemembertree", idParams.get("scenario"));
		formShowParameter.setCustomParam("bcm_fymembertree", idParams.get("year"));
		formShowParameter.setCustomParam("bcm_periodmembertree", idParams.get("period"));
		formShowParameter.setCustomParam("bcm_entitymembertree", idParams.get("entity"));
		String tip = ResManager.loadKDString("折算选中组织的所有报表，与是否选中报表无关。", "ReportListPlugin_32", "fi-bcm-formplugin");
		formShowParameter.setCustomParam("tip", tip);
		formShowParameter.setCustomParam("isShowOrgScope", true);
		// The close callback key "convert_confirm" must match the key the close handler checks
		// for.
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "convert_confirm"));
		getView().showForm(formShowParameter);
	}

	/**
	 * rpa日志记录
	 */
	private void rpaLog() {
		long modelId = getModelId();
		DynamicObject modelDy = QueryServiceHelper.queryOne("bcm_model", "status",
				new QFilter[]{new QFilter("id", "=", Long.valueOf(modelId))});
		// A missing model, or one in REMOVAL status, stops here before the execution log list
		// opens.
		if (modelDy == null || ModelStatusEnum.REMOVAL.getValue().equals(modelDy.getString("status"))) {
			getView().showTipNotification(ResManager.loadKDString("所选体系不存在，请重新选择。", "ModelDistributeListPlugin_58",
					"fi-bcm-formplugin"));
			return;
		}
		ListShowParameter parameter = new ListShowParameter();
		// 表单ID配置
		parameter.setFormId("bcm_rpaschemetasklist");

		parameter.setCustomParam("billFormId", "bcm_rpaschemetasklist");
		parameter.setCaption(ResManager.loadKDString("执行日志", "ReportListPlugin_136", "fi-bcm-formplugin"));

		parameter.setParentPageId(this.getView().getPageId());
		parameter.setCustomParam("model", UserSelectUtil.getF7SelectId(this.getView(), "model"));
		// 设置当前界面为选中页签
		XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), this.getView(), parameter);
		// 打开子界面
		this.getView().showForm(parameter);
	}

	/**
	 * 启动rpa
	 */
	private void startRpa() {
		// Ids stay 0 when year, period or scenario is not selected, and the parameter form
		// receives 0 for them.
		Long year = 0L;
		Long period = 0L;
		Long sceneod = 0L;
		DynamicObject yearDo = (DynamicObject) this.getModel().getValue("year");
		DynamicObject periodDo = (DynamicObject) this.getModel().getValue("period");
		DynamicObject sceneDo = (DynamicObject) this.getModel().getValue("scenario");
		if (yearDo != null) {
			year = yearDo.getLong("id");
		}
		if (periodDo != null) {
			period = periodDo.getLong("id");
		}
		if (sceneDo != null) {
			sceneod = sceneDo.getLong("id");
		}
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setParentPageId(this.getView().getPageId());
		formShowParameter.setFormId("bcm_isrpaexecuteparam");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
		formShowParameter.setCustomParam("actionType", "reportPage");
		formShowParameter.setCustomParam("pageYear", year);
		formShowParameter.setCustomParam("pagePeriod", period);
		formShowParameter.setCustomParam("pageSceneod", sceneod);
		// The close callback key "rpaexecuteparam" must match the close handler.
		CloseCallBack closeCallBack = new CloseCallBack(ReportListPlugin.this, "rpaexecuteparam");
		formShowParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(formShowParameter);
	}

	private void showFloatingAreaDefaultsView() {
		FormShowParameter param = new FormShowParameter();
		param.setFormId("bcm_report_float_defaults");
		param.getOpenStyle().setShowType(ShowType.Modal);
		// The root page id is set only when this view has a parent view.
		if (this.getView().getParentView() != null) {
			param.setRootPageId(this.getView().getParentView().getPageId());
		}
		param.setCustomParam("KEY_MODEL_ID", this.getPageCache().get("KEY_MODEL_ID"));
		param.setCaption(ResManager.loadKDString("浮动区域显示默认设置", "ReportListPlugin_110", "fi-bcm-formplugin"));
		CloseCallBack closeCallBack = new CloseCallBack(this, "refresh");
		param.setCloseCallBack(closeCallBack);
		this.getView().showForm(param);
	}

	/**
	 * With CM037 on and exactly one row selected, this goes through actionCommitOrCallback. In
	 * cycle tables view with CT status shown, it returns false and does nothing. Otherwise it
	 * falls back to the template status bar submit or return. Every path except that one returns
	 * true.
	 */
	private boolean actionCommitOrSendback(ListSelectedRowCollection coll, Object[] PKS, String actionId) {
		// The selected-row log data is cached before either path runs, so the submit or return
		// handlers can read it.
		dealLogMessage();
		if (ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "CM037") && coll.size() == 1) {
			if (this.isCycleTablesView()) {
				if (this.isShowCTStatus()) {
					return false;
				}
				this.actionCommitOrCallback(actionId, PKS);
			} else {
				this.actionCommitOrCallback(actionId, PKS);
			}
		} else {
			if ("commit_callback".equals(actionId)) {
				this.templatesStatusClickEvent("baritemap_submit", null);
			} else {
				this.templatesStatusClickEvent("baritemap_return", null);
			}
			return true;
		}
		return true;
	}

	private void dealLogMessage() {
		// A failure to build or serialise the log map is only logged, and the commit or return
		// still goes ahead.
		try {
			this.getPageCache().put("billlist_chose_cache", SerializationUtils.toJsonString(getlogMessageMap()));
		} catch (Exception e) {
			logger.error(e);
		}
	}

	private JSONObject getEPMReportObject(List<Long> selectTemplateIds) {
		Long orgId = LongUtil.toLong(this.getPageCache().get("entityselectedNodeId"));
		DynamicObject scenarioDy = (DynamicObject) this.getModel().getValue("scenario");
		DynamicObject yearDy = (DynamicObject) this.getModel().getValue("year");
		DynamicObject periodDy = (DynamicObject) this.getModel().getValue("period");
		DynamicObject currencyDy = (DynamicObject) this.getModel().getValue("currency");
		JSONObject reportObject = new JSONObject();
		reportObject.put("ReportIds", selectTemplateIds);
		reportObject.put("EntityId", orgId);
		reportObject.put("YearId", yearDy.getLong("id"));
		reportObject.put("PeriodId", periodDy.getLong("id"));
		reportObject.put("CurrencyId", currencyDy.getLong("id"));
		reportObject.put("ScenarioId", scenarioDy.getLong("id"));
		// 0 marks a call from report query; 1 marks report compilation.
		reportObject.put("ReportFormType", this.isFromReportQuery() ? 0 : 1);
		return reportObject;
	}

	private void openPeriodList() {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("bcm_initperiodlist");
		// 设置当前界面为选中页签
		XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), this.getView(), showParameter);
		getView().showForm(showParameter);
	}

	private void openRpaDataImport() {
		DynamicObject sceneDy = (DynamicObject) this.getModel().getValue("scenario");
		DynamicObject yearDy = (DynamicObject) this.getModel().getValue("year");
		DynamicObject periodDy = (DynamicObject) this.getModel().getValue("period");
		DynamicObject cyDy = (DynamicObject) this.getModel().getValue("currency");
		DynamicObject cslschemeDy = (DynamicObject) this.getModel().getValue("cslscheme");
		DynamicObject modelDy = (DynamicObject) this.getModel().getValue("model");
		// Scenario is checked first. The entity must then be a specific member, not the root
		// numbered "Entity".
		if (sceneDy == null) {
			throw new KDBizException(ResManager.loadKDString("请选择情景", "ReportListPlugin_20", "fi-bcm-formplugin"));
		}
		DynamicObject orgDy = getSelectedEntity();
		if (orgDy == null || orgDy.getString("number").equals("Entity")) {
			throw new KDBizException(ResManager.loadKDString("请选择具体组织。", "ReportListPlugin_21", "fi-bcm-formplugin"));
		}
		// Period management, member permission and merge EC flow status are all checked before the
		// import form opens.
		handlePeriodManager(modelDy, orgDy, sceneDy, yearDy, periodDy);
		checkOrgMemberPerm(modelDy.getLong("id"), orgDy.getLong("id"));
		checkMergeECFlowstatusOfOrg(modelDy.getLong("id"), orgDy, sceneDy, yearDy, periodDy, cyDy);
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("bcm_rpadataimport");
		showParameter.setCustomParam("modelId", modelDy.getLong("id"));
		showParameter.setCustomParam("modelNum", modelDy.getString("number"));
		showParameter.setCustomParam("scenarioId", sceneDy.getLong("id"));
		showParameter.setCustomParam("scenarioNum", sceneDy.getString("number"));
		showParameter.setCustomParam("yearId", yearDy.getLong("id"));
		showParameter.setCustomParam("yearNum", yearDy.getString("number"));
		showParameter.setCustomParam("periodId", periodDy.getLong("id"));
		showParameter.setCustomParam("periodNum", periodDy.getString("number"));
		showParameter.setCustomParam("currencyId", cyDy.getLong("id"));
		showParameter.setCustomParam("currencyNum", cyDy.getString("number"));
		showParameter.setCustomParam("entityId", orgDy.getLong("id"));
		showParameter.setCustomParam("entityNum", orgDy.getString("number"));
		showParameter.setCustomParam("cslschemeId", cslschemeDy.getLong("id"));
		showParameter.setCustomParam("cslschemeNum", cslschemeDy.getString("number"));
		showParameter.setCustomParam("all4Import", this.getPageCache().get("all4Import"));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		// 设置传输参数的标识为新增
		showParameter.setStatus(OperationStatus.ADDNEW);
		CloseCallBack closeCallBack = new CloseCallBack();
		showParameter.setCloseCallBack(closeCallBack);
		getView().showForm(showParameter);
	}


    /**
     * 校验当前组织报表和财年期间 智能合并默认币流程是否提交，已提交或期间已归档则无法导入
     */
    private void checkMergeECFlowstatusOfOrg(long modelId, DynamicObject orgDy, DynamicObject sceneDy, DynamicObject yearDy, DynamicObject periodDy, DynamicObject cyDy) {
        // These selections are checked before any Pair is built from them.
        if (sceneDy == null || yearDy == null || periodDy == null || cyDy == null) {
            throw new KDBizException(ResManager.loadKDString("请选择情景、财年、期间和币种。", "ReportListPlugin_87", "fi-bcm-formplugin", new Object[0]));
        }
        Pair<Long, String> entityPair = Pair.onePair(orgDy.getLong("id"), orgDy.getString("number"));
        Pair<Long, String> scene = Pair.onePair(sceneDy.getLong("id"), sceneDy.getString("number"));
        Pair<Long, String> periodPair = Pair.onePair(periodDy.getLong("id"), periodDy.getString("number"));
        Pair<Long, String> yearPair = Pair.onePair(yearDy.getLong("id"), yearDy.getString("number"));
        // A non-empty result means the org's default-currency flow for this scene, year and period
        // is promoted, submitted or archived.
        Set<Long> orgSet = IntegrationUtil.getMergeECFlowstatusOfOrgs(modelId, scene.p1, yearPair.p1, periodPair.p1, new Long[]{entityPair.p1});
        if (!orgSet.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("当前组织报表的智能合并默认币流程已提升、已提交或已归档，不能执行导入。", "ReportListPlugin_22", "fi-bcm-formplugin", new Object[0]));
        }
        // The archive check runs only after the flow check passes. Either one blocks the import.
        boolean hasArchive = getArchiveStatus();
        if (hasArchive) {
            throw new KDBizException(ResManager.loadKDString("当前情景财年期间已归档，不允许导入。", "ReportListPlugin_171", "fi-bcm-formplugin", new Object[0]));
        }
    }

    private void checkOrgMemberPerm(Long modelId, Long orgId) {
        // Only READWRITE passes. Read-only or no permission blocks the import.
        if (getOrgMemberPerm(orgId + "").intValue() != PermEnum.READWRITE.getValue()) {
            throw new KDBizException(ResManager.loadKDString("当前用户无此组织数据写入权限，不能执行导入。", "ReportListPlugin_137", "fi-bcm-formplugin", new Object[0]));
        }
    }

    private void handlePeriodManager(DynamicObject modelDy, DynamicObject orgDy, DynamicObject sceneDy, DynamicObject yearDy, DynamicObject periodDy) {
        // The period status check runs only when the model's CM012 parameter is true.
        boolean periodManage = ConfigServiceHelper.getBoolParam(modelDy.getLong("id"), "CM012");
        if (periodManage) {
            Pair<Long, String> entityPair = Pair.onePair(orgDy.getLong("id"), orgDy.getString("number"));
            Pair<Long, String> scene = Pair.onePair(sceneDy.getLong("id"), sceneDy.getString("number"));
            Pair<Long, String> periodPair = Pair.onePair(periodDy.getLong("id"), periodDy.getString("number"));
            Pair<Long, String> yearPair = Pair.onePair(yearDy.getLong("id"), yearDy.getString("number"));
            // The org is passed by number (p2), while scene, year and period are passed by id
            // (p1).
            boolean dataStatus = PeriodSettingHelper.checkPeriodStatus(modelDy.getLong("id"), entityPair.p2, scene.p1, yearPair.p1, periodPair.p1, "datastatus");
            if (!dataStatus) {
                throw new KDBizException(ResManager.loadKDString("当前组织数据期间未开启或已关闭，无法进行操作。", "CslReportProcessPlugin_21", "fi-bcm-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public Set<Long> unionPermEntityIds() {
        String entityId = getPageCache().get("entityselectedNodeId");
        // With no tree node selected, no entity ids are returned. Otherwise the set holds just the
        // selected one.
        if (kd.bos.util.StringUtils.isEmpty(entityId)) {
            return Collections.emptySet();
        }
        Set<Long> entityIds = new HashSet<>(1);
        entityIds.add(Long.valueOf(entityId));
        return entityIds;
    }

    private void openMultiPeriodReport() {
        if (!checkSelected()) {
            return;
        }
        BasedataEditSingleMemberF7 periodF7 = (BasedataEditSingleMemberF7) getControl("period");
        List<QFilter> qFilters = null;
        DynamicObject scenarioDy = (DynamicObject) periodF7.getModel().getValue("scenario");
        // If the period F7's own model has no scenario, the scenario is taken from this form.
        if (scenarioDy == null) {
            scenarioDy = (DynamicObject) getValue("scenario");
        }
        long modelId = getModelId();
        QFilter filter = DimensionServiceHelper.getFilter(modelId, scenarioDy.getLong("id"));
        // A null filter means the scenario has no applicable periods set, so the list is not
        // opened.
        if (filter != null) {
            qFilters = new ArrayList<>(10);
            qFilters.add(filter);
            Long periodDimId = MemberReader.getDimensionIdByNum(modelId, "Period");
            // The period list is limited to members the user can read or write.
            QFilter hasPerm = PermissionServiceImpl.getInstance(Long.valueOf(modelId)).getReadOrWritePermFilter(periodDimId, "bcm_periodmembertree", "id");
            qFilters.add(hasPerm);
            IDataEntityType complexType = ((BasedataProp) periodF7.getProperty()).getComplexType();
            ListShowParameter para = ShowFormHelper.createShowListForm(complexType.getName(), true);
            DynamicObject period = (DynamicObject) getModel().getValue("period");
            // The currently selected period is preselected in the list.
            para.setSelectedRow(period.get("id"));
            if (qFilters != null && !qFilters.isEmpty()) {
                para.setListFilterParameter(new ListFilterParameter(qFilters, null));
            }
            para.setHasRight(true);
            para.getOpenStyle().setShowType(ShowType.Modal);
            // The close callback is keyed "openMultiPeriodReport", which routes the result when
            // the list closes.
            para.setCloseCallBack(new CloseCallBack(this, "openMultiPeriodReport"));
            getView().showForm(para);
        } else {
            getView().showTipNotification(ResManager.loadKDString("请设置情景适用期间。", "ReportListPlugin_17", "fi-bcm-formplugin", new Object[0]));
        }
    }

    private void openOlapDataImportDataPage() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_dataimport");
        //添加多页情况
        XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), getView(), showParameter);
        getView().showForm(showParameter);
    }

    /**
     * 弹出报表批量导出或批量打印界面
     */
    public void showMultiBatchExportView(String key) {
        try {
            DynamicObject cslSchemeDy = (DynamicObject) getModel().getValue("cslscheme");
            DynamicObject sceneDy = (DynamicObject) getModel().getValue("scenario");
            DynamicObject yearDy = (DynamicObject) getModel().getValue("year");
            DynamicObject periodDy = (DynamicObject) getModel().getValue("period");
            DynamicObject cyDy = (DynamicObject) getModel().getValue("currency");
            if (sceneDy == null) {
                throw new KDBizException(ResManager.loadKDString("请选择情景", "ReportListPlugin_20", "fi-bcm-formplugin", new Object[0]));
            }
            FormShowParameter fm = new FormShowParameter();
            fm.setParentFormId(getView().getFormShowParameter().getFormId());
            // Any key other than btn_batchprint opens the export form.
            if ("btn_batchprint".equals(key)) {
                fm.setFormId("bcm_reportlistmultiprint");
            } else {
                fm.setFormId("bcm_reportlistmultiexport");
            }
            fm.setCustomParam("KEY_MODEL_ID", getModelId());
            // An unselected value is sent as 0, so the popup always receives a long for each of
            // these keys.
            fm.setCustomParam("cslscheme", cslSchemeDy == null ? 0 : cslSchemeDy.getLong("id"));
            fm.setCustomParam("scenario", sceneDy == null ? 0 : sceneDy.getLong("id"));
            fm.setCustomParam("year", yearDy == null ? 0 : yearDy.getLong("id"));
            fm.setCustomParam("period", periodDy == null ? 0 : periodDy.getLong("id"));
            fm.setCustomParam("currency", cyDy == null ? 0 : cyDy.getLong("id"));
            DynamicObject orgDy = getSelectedEntity();
            DynamicObject[] temps = getSelectTemplates(false);
            if (temps == null) {
                String tempId = getPageCache().get("templateselectedNodeId");
                // The root template node is refused. With no cached node at all, {0L} is sent.
                if (tempId != null && tempId.equals("root")) {
                    getView().showTipNotification(ResManager.loadKDString("当前不可选择root根节点。", "ReportListPlugin_84", "fi-bcm-formplugin", new Object[0]));
                    return;
                } else {
                    fm.setCustomParam("selecttemplate", StringUtils.isEmpty(tempId) ? new Long[]{0L} : new Long[]{Long.valueOf(tempId)});
                }
            } else {
                // 按照树的顺序重新排列,多次打印按照选择的树节点顺序处理
                Object[] pks = (Object[]) ObjectSerialUtil.deSerializedBytes(getPageCache().get("PKS"));
                List<DynamicObject> sortTemps = new ArrayList<>(temps.length);
                // If two rows share an id, the first one is kept.
                Map<Long, DynamicObject> dyMaps = Arrays.stream(temps).collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (o1, o2) -> o1));
                // The output follows the order of the cached PKS array, not the order of `temps`,
                // so batch print and export keep the tree selection order. Each pk is looked up
                // as-is against the Long keys of dyMaps.
                for (int i = 0; i < pks.length; i++) {
                    sortTemps.add(dyMaps.get(pks[i]));
                }
                List<Long> ids = DynamicObjectCollectionUtil.getLongFieldList(sortTemps, "template.id");
                fm.setCustomParam("selecttemplate", ids != null && !ids.isEmpty() ? ids.toArray() : new Long[]{0L});
            }
            // The member numbered "Entity" is refused; a concrete organization has to be selected.
            if (orgDy != null && orgDy.getString("number").equals("Entity")) {
                throw new KDBizException(ResManager.loadKDString("请选择具体组织。", "ReportListPlugin_21", "fi-bcm-formplugin", new Object[0]));
            }
            Long[] ids = DynamicObjectCollectionUtil.getFieldPKArray(temps, "entity.id");
            long orgId = getTabInfo("orgTabInfo").id;
            String orgName = getTabInfo("orgTabInfo").name;
            // This is the zh_CN value whatever the user's locale, so the comparison below only
            // matches a tab name held in zh_CN.
            String org = ResManager.getLocaleString("组织", "ReportListPlugin_174", "fi-bcm-formplugin").getLocaleValue_zh_CN();
            // The org list is chosen in this order: the entity ids of the selected templates, then
            // the selected tree entity, then the org tab. A tab whose name still equals the zh_CN
            // label "组织" means no org was picked there, so 0 is sent; otherwise the tab's org id
            // is sent.
            fm.setCustomParam("org", ids != null && ids.length != 0 ? ids : (orgDy == null ? (org.equals(orgName) ? new Long[]{0L} : new Long[]{orgId}) : new Long[]{orgDy.getLong("id")}));
            fm.setStatus(OperationStatus.EDIT);
            fm.setCustomParam("KEY_MODEL_NUMBER", getModelNum());
            fm.setParentPageId(getView().getPageId());
            //添加多页情况
            XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), getView(), fm);
            getView().showForm(fm);
        } catch (KDBizException e) {
            throw e;
        } catch (Exception e) {
            log.error(e);
        }
    }

    private void refreshCslScheme() {
        initCslschemeValue(String.valueOf(getModelId()), false);
        if (getModel().getValue("cslscheme") == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择组织视图。", "GuideBasePlugin_0", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * 校验：勾稽检查
     */
    private void actionCheckUp() {
        Map<String, List<String>> map = getChklogMessageMap();
        // Year and period are read before the check so the failure log can include them.
        String yearNum = ((DynamicObject) getModel().getValue("year")).getString("number");
        String periodNum = ((DynamicObject) getModel().getValue("period")).getString("number");
        OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("\u52fe\u7a3d\u68c0\u67e5", "ReportListPlugin_26", "fi-bcm-formplugin", "checkup");
        try {
            checkUpChk();
        } catch (Exception e) {
            // On failure, one log entry is written per map entry. Each value list holds org name,
            // number and name at indexes 0, 1 and 2. The original message is then rethrown as a
            // KDBizException.
            map.forEach((k, v) -> {
                String orgName = v.get(0);
                String number = v.get(1);
                String name = v.get(2);
                writeMultiLangLog(opName, new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s\uff0c\u52fe\u7a3d\u68c0\u67e5\u5931\u8d25\u3002"
                        , "ReportListPlugin_159"
                        , "fi-bcm-formplugin"
                        , OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{yearNum, periodNum, orgName, number, name})));
            });
            throw new KDBizException(e.getMessage());
        }
    }

    @Override
    @Deprecated
    public void writeSuccessLog(String opName, String objNumber) {
        writeLog(opName, objNumber);
    }

    /**
     * 检查是否选中数据行
     */
    private boolean checkSelected() {
        BillList list = (BillList) getControl("billlistap");
        if (list.getSelectedRows().isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "ReportListPlugin_29", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 返回选中的行的主键数组
     */
    private Object[] getSelectedPks() {
        BillList list = (BillList) getControl("billlistap");
        return list.getSelectedRows().getPrimaryKeyValues();
    }

    private DynamicObject getSelectedEntity() {
        // Without the org tree, the entity comes from the form's entity field instead of the
        // cached tree node.
        if (withoutOrgTree) {
            return (DynamicObject) getModel().getValue("entity");
        }
        String orgId = getPageCache().get("entityselectedNodeId");
        if (kd.bos.util.StringUtils.isEmpty(orgId)) {
            return null;
        }

        // The entity is cached per thread under "org" plus its id, so repeated calls within one
        // request reuse the loaded object.
        return (DynamicObject) ThreadCache.get("org" + orgId, () -> {
            return BusinessDataServiceHelper.loadSingleFromCache(
                    Long.valueOf(kd.bos.util.StringUtils.isNotEmpty(orgId) ? Long.parseLong(orgId) : 0L),
                    "bcm_entitymembertree");
        });
    }

    private void actionCopyHis() {
        DynamicObject model = (DynamicObject) getModel().getValue("model");
        DynamicObject year = (DynamicObject) getModel().getValue("year");
        // The first fiscal year has no earlier year to copy from, so it is rejected before the row
        // selection is checked.
        if (ModelUtil.isFirstYear(model.getLong("id"), year.getLong("id"))) {
            getView().showTipNotification(ResManager.loadKDString("所选财年为当前体系的第一个财年，请选择其他财年后重试。", "ReportListPlugin_34", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if (!checkSelected()) {
            return;
        }
        Map<String, Object> value = new HashMap<>();
        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCaption(ResManager.loadKDString("操作确认", "ReportListPlugin_33", "fi-bcm-formplugin", new Object[0]));
        param.setFormId("bcm_confirm_copyhis");
        param.setCustomParams(value);
        // The callback key is the same string as the confirm form id.
        param.setCloseCallBack(new CloseCallBack(this, "bcm_confirm_copyhis"));
        getView().showForm(param);
    }

    /**
     * 打开结转确认界面，传入上一财年及所选数据行
     */
    private void actionYbCarried() {
        // Here the row selection is checked before the first-year check, which is the reverse of
        // actionCopyHis.
        if (!checkSelected()) {
            return;
        }
        DynamicObject model = (DynamicObject) getModel().getValue("model");
        QFilter modelqfilter = new QFilter("model", "=", model.getLong("id"));
        DynamicObject year = (DynamicObject) getModel().getValue("year");
        if (ModelUtil.isFirstYear(model.getLong("id"), year.getLong("id"))) {
            getView().showTipNotification(ResManager.loadKDString("所选财年为当前体系的第一个财年，请选择其他财年后重试。", "ReportListPlugin_34", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        DynamicObject yearobj = QueryServiceHelper.queryOne("bcm_fymembertree", "dseq", new QFilter[]{new QFilter("id", "=", year.getLong("id"))});
        QFilter seqqfilter = new QFilter("dseq", "<", yearobj.get("dseq"));
        QFilter numberqf = new QFilter("number", "like", "FY%");
        // The previous fiscal year is the one in the same model, numbered like "FY%", with the
        // largest dseq below the current year's dseq. Sorting by dseq descending with limit 1
        // returns just that row.
        DynamicObjectCollection lastyearobj = QueryServiceHelper.query("bcm_fymembertree", "id", new QFilter[]{seqqfilter, modelqfilter, numberqf}, "dseq desc", 1);
        String orgid = getPageCache().get("entityselectedNodeId");
        DynamicObject scenario = (DynamicObject) getModel().getValue("scenario");
        DynamicObject period = (DynamicObject) getModel().getValue("period");
        DynamicObject currency = (DynamicObject) getModel().getValue("currency");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_carryconfirm");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("KEY_MODEL_ID", model.getLong("id"));
        formShowParameter.setCustomParam("bcm_scenemembertree", scenario.getLong("id"));
        formShowParameter.setCustomParam("bcm_fymembertree", year.getLong("id"));
        formShowParameter.setCustomParam("bcm_periodmembertree", period.getLong("id"));
        formShowParameter.setCustomParam("bcm_currencymembertree", currency.getLong("id"));
        // The raw tree node id string from the page cache is passed on unchanged.
        formShowParameter.setCustomParam("orgid", orgid);
        // This is read after the first-year guard above, which returns early when the selected
        // year has no earlier year in the model.
        formShowParameter.setCustomParam("lastyearid", lastyearobj.get(0).getLong("id"));
        formShowParameter.setCustomParam("carryids", getSelectedPks());
        HashMap<String, ArrayList<Object>> logMap = getlogMessageMap();
        formShowParameter.setCustomParam("logMap", logMap);
        getView().showForm(formShowParameter);
    }

    private void actionDelete() {
        if (!this.checkSelected()) {
            return;
        }
        // 选中的报表中若有只读组织的报表，则不允许状态重置
        if (ConfigServiceHelper.getBoolParam(this.getModelId(), "isResetStatus")) {
            QFilter filter = new QFilter("id", "in", this.getSelectedPks());
            BillList billList = this.getView().getControl("billlistap");
            DynamicObject[] objects = QueryServiceHelper.query(billList.getEntityType().getName(), "entity.id", new QFilter[]{filter}).toArray(new DynamicObject[0]);
            // Any single selected report whose organisation member is read-only blocks the whole
            // status reset, not just that report.
            if (Arrays.stream(objects)
                    .anyMatch(d -> this.getOrgMemberPerm(d.getString("entity.id")).intValue() == PermEnum.READONLY.getValue())) {
                this.getView().showTipNotification(ResManager.loadKDString("所选报表包含只读报表，不允许执行状态重置。", "ReportListPlugin_181", "fi-bcm-formplugin", new Object[0]));
                return;
            }
        }
        // The committed-report check runs only when the cube has the lock measure.
        boolean isDataLockOpen = OlapServiceHelper.checkMeasure(getModelNum(), FacTabFieldDefEnum.FIELD_LOCK.getField());
        if (isDataLockOpen) {
            BillList list = this.getControl("billlistap");
            QFilter filter = new QFilter("id", "in", list.getSelectedRows().getPrimaryKeyValues());
            filter.and("reportstatus", "=", ReportStatusEnum.COMMIT.status());
            // Committed reports block the reset only while isResetStatus is off; with it on, the
            // read-only check above applies instead.
            if (QueryServiceHelper.exists("bcm_reportlistentity", filter.toArray()) && !ConfigServiceHelper.getBoolParam(this.getModelId(), "isResetStatus")) {
                this.getView().showTipNotification(ResManager.loadKDString("已上报的报表不允许执行状态重置。", "ReportListPlugin_164", "fi-bcm-formplugin", new Object[0]));
                return;
            }
        }
        // CM073 only selects the wording of the confirmation. Both branches use the same
        // "btn_delete" callback, so the reset itself runs only after the user confirms.
        if (ParamSettingServiceHelper.getBoolean(this.getModelId(), "CM073")) {
            this.getView().showConfirm(ResManager.loadKDString("确定对已选报表状态重置（按模板设置更新报表）？\r\n有维度报表：编制中的报表会被重置为未编制状态；编制完成和已上报的报表不会更新报表状态，但会更新表样设置、清空表样数据、保留维度数据。\r\n无维度报表：编制中的报表会被重置为未编制状态，更新表样设置、清空表样数据；编制完成和已上报的报表不允许状态重置。", "ReportListPlugin_35", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("btn_delete"));
        } else {
            this.getView().showConfirm(ResManager.loadKDString("确定对已选报表状态重置（按模板设置更新报表）？\r\n编制完成和已上报的报表均不允许状态重置，将跳过执行。\r\n编制中的报表均会被重置为未编制状态，更新表样设置，清空无维度单元格报表录入的数据。", "ReportListPlugin_185", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("btn_delete"));
        }
    }

    /**
     * Returns the live list rather than a copy, so callers can register validators on it.
     */
    public List<ReportListValidator> getValidateResults() {
        return validateResults;
    }

    /**
     * Returns the live list, so events added by callers stay on this plugin instance.
     */
    public List<ReportStatusOpAfterEvent> getAfterEvents() {
        return afterEvents;
    }



    //编制完成，取消编制完成，上报，打回
    private void templatesStatusClickEvent(String srcItemKey, Map<String, String> data) {
        List<String> itemKeys = Lists.newArrayList("baritemap_ok", "baritemap_cancel", "baritemap_submit", "baritemap_return");
        Map<String, String> itemkey2name = new HashMap<>(4);
        itemkey2name.put("baritemap_ok", ResManager.loadKDString("\u7f16\u5236\u5b8c\u6210", "ReportListPlugin_36", "fi-bcm-formplugin", new Object[0]));
        itemkey2name.put("baritemap_cancel", ResManager.loadKDString("\u53d6\u6d88\u7f16\u5236\u5b8c\u6210", "ReportListPlugin_38", "fi-bcm-formplugin", new Object[0]));
        itemkey2name.put("baritemap_submit", ResManager.loadKDString("\u4e0a\u62a5", "ReportListPlugin_40", "fi-bcm-formplugin", new Object[0]));
        itemkey2name.put("baritemap_return", ResManager.loadKDString("\u6253\u56de", "ReportListPlugin_44", "fi-bcm-formplugin", new Object[0]));
        if (!itemKeys.contains(srcItemKey)) {
            return;
        }
        // Stays empty unless the action is complete and the dimension filter resolves, so lookups
        // into it yield null for every other action and the FAIL branch further down can only
        // trigger after a complete check.
        Map<Pair<Long,Long>,CheckResultenum> results = new HashMap<>();
        DynamicObject[] selRptListDys = this.getSelectTemplates(true);
        if ("baritemap_ok".equals(srcItemKey)) {
            //编制完成校验
            List<String> otherDim = Lists.newArrayList("model", "scenario", "year", "period", "currency");
            Map<String, String> map = this.getCurrentFilterParam(otherDim, "number");
            // A null filter map only shows a tip; processing continues with an empty check result
            // rather than returning.
            if (map == null) {
                //请先选择维度成员。
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u7ef4\u5ea6\u6210\u5458\u3002",
                        "ReportListPlugin_57",
                        "fi-bcm-formplugin", new Object[0]));
            } else {
                // True only outside the consolidation view and outside the report-query view.
                boolean fromCompiling = !isCsl() && !isFromReportQuery();
                Object value = this.getModel().getValue("cslscheme");
                if (!(value instanceof DynamicObject)) {
                    //请选择“组织视图”。
                    this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u201c\u7ec4\u7ec7\u89c6\u56fe\u201d\u3002",
                            "ReportListPlugin_184",
                            "fi-bcm-formplugin", new Object[0]));
                    // Returns before any row is touched, so no partial state is written to the
                    // page cache.
                    return;
                }
                long cslschemeId = ((DynamicObject) value).getLong("id");
                results = ReportServiceHelper.checkUpChkForCt(map,selRptListDys, false, fromCompiling, getModelId(), getModelNum(),isCsl(),isCWPReport(),isFromReportQuery(),isCycleTablesView(),isShowCTStatus(),getSelectedPks(),cslschemeId);
            }
        }

        List<Long> templateIdList = new ArrayList<>(16);
        List<Long> baseEntityIdSet = new ArrayList<>(16);
        Map<Long, Long> entityMap = new HashMap<>(16);
        List<String> orgNums = new ArrayList<>(16);
        HashMultimap<Long, Long> datacollectData = HashMultimap.create();
        if (selRptListDys != null && selRptListDys.length != 0) {
            DynamicObject sceneObj = (DynamicObject) this.getModel().getValue("scenario");
            DynamicObject yearObj = (DynamicObject) this.getModel().getValue("year");
            DynamicObject period = (DynamicObject) this.getModel().getValue(ReportListPlugin.period);
            DynamicObject modelDyo = (DynamicObject) this.getModel().getValue("model");
            if (sceneObj == null || yearObj == null || period == null || modelDyo == null) {
                //(请先选择财年期间)
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u8d22\u5e74\u671f\u95f4\u3002",
                        "ReportListPlugin_31",
                        "fi-bcm-formplugin", new Object[0]));
                return;
            }
            //初始化完毕操作所需的数据...
            long modelId = this.getModelId();
            long sceneId = sceneObj.getLong("id");
            long yearId = yearObj.getLong("id");
            long periodId = period.getLong("id");

            for (DynamicObject selRptListDy : selRptListDys) {
                long templateId = selRptListDy.getLong("template.id");
                templateIdList.add(templateId);
                long entityId = selRptListDy.getLong("entity.id");
                // Every selected entity is resolved to its base member, and all later queries,
                // maps and the orgId used in the loop are keyed by that base member id, not by the
                // listed entity id.
                Long baseMemberId = QueryMemberDetailsHelper.getBaseMemberId(entityId, "bcm_entitymembertree");
                entityMap.put(entityId, baseMemberId);
                baseEntityIdSet.add(baseMemberId);
                orgNums.add(selRptListDy.getString("entity.number"));
            }
            if ("baritemap_ok".equals(srcItemKey)) {
                //查询执行中或待执行的公式取数记录
                QFBuilder qfBuilder = new QFBuilder();
                qfBuilder.add("model", "=", modelId);
                qfBuilder.add("scenario", "=", sceneId);
                qfBuilder.add("fy", "=", yearId);
                qfBuilder.add("period", "=", periodId);
                qfBuilder.add("org", "in", baseEntityIdSet);
                qfBuilder.add("template", "in", templateIdList);
                // Only records that are executing or waiting to execute block the action; finished
                // or failed formula fetches do not.
                qfBuilder.add("collectstatus", "in", Arrays.asList(new Character[]{Character.valueOf(DataCollectRecordEnum.EXCUTING.index), Character.valueOf(DataCollectRecordEnum.READY.index)}));
                DynamicObjectCollection datacollects = QueryServiceHelper.query("bcm_datacollect", "template, org", qfBuilder.toArray());
                for (DynamicObject datacollect : datacollects) {
                    // Keyed org to template; the multimap drops repeated org-template pairs, so
                    // several pending records count once.
                    datacollectData.put(datacollect.getLong("org"), datacollect.getLong("template"));
                }
            }
        }
        ClientViewProxy proxy = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);
        proxy.removeAction("showForm");
        if (selRptListDys != null) {
            BCMOperationResult operationResult = new BCMOperationResult();
            // Starts as the number of selected rows; in the cycle-table view it is replaced below.
            operationResult.setBillCount(selRptListDys.length);
            List<Object> successIds = new ArrayList<>(); //成功的报表，后续调用动作
            //未保存的报表模板
            List<DynamicObject> NotSaveTemplate = new ArrayList<>();
            List<String> WrongStatusTemplateName = new ArrayList<>();
            List<String> CheckErrorTemplateName = new ArrayList<>();
            ReportStatusEnum reportStatus = null;
            String opName = "";
            DynamicObject sceneObj = (DynamicObject) this.getModel().getValue("scenario");
            DynamicObject yearObj = (DynamicObject) this.getModel().getValue("year");
            DynamicObject period = (DynamicObject) this.getModel().getValue(ReportListPlugin.period);
            DynamicObject cyobj = (DynamicObject) this.getModel().getValue("currency");
            long modelId = this.getModelId();
            long sceneId = sceneObj.getLong("id");
            long yearId = yearObj.getLong("id");
            long periodId = period.getLong("id");

            Map<String, String> orgNum2Names = EntityVersioningUtil.getOrgNameByFYAndPeriod(getModelNum(), orgNums, yearObj.getString("number"), period.getString("number"), sceneObj.getLong("id"));

            QFilter modelid = new QFilter("model", "=", modelId);
            QFilter scenceid = new QFilter("scene", "=", sceneId);
            QFilter fyid = new QFilter("fyear", "=", yearId);
            QFilter periodid = new QFilter("period", "=", periodId);
            QFilter templateId = new QFilter("template", "in", templateIdList);
            QFilter entityid = new QFilter("entity", "in", baseEntityIdSet);
            DynamicObjectCollection reports = QueryServiceHelper.query("bcm_reportentity", "id,reportstatus,model,fyear,period,scene,currency,entity,template", new QFilter[]{modelid, scenceid, fyid, periodid, templateId, entityid, getReportTypeFilter()});
            HashMap<String, DynamicObject> objectObjectHashMap = new HashMap<>(reports.size());
            for (DynamicObject report : reports) {
                // This key must match the one built for unlinked rows, field for field and in the
                // same order (model, year, period, currency, entity, template). Scenario is left
                // out of the key because the query already filters on it.
                String reportKey = String.format("%s_%s_%s_%s_%s_%s", report.getString("model"), report.getString("fyear"), report.getString("period"), report.getString("currency"), report.getString("entity"), report.getString("template"));
                objectObjectHashMap.put(reportKey, report);
            }

            Map<Long, Pair<Long, String>> orgId2CyDys = DimensionServiceHelper.getCurrencyDynaByOrgIds(modelId, baseEntityIdSet);

            Map<Pair<Object,Object>,DynamicObject> orgCtReportMap = new HashMap<>(16);// 组织循环表与报表关系

            Map<Pair<Object,Object>,Long> ctOrgRptStatusMap = new HashMap<>(16);//组织循环表与循环表状态关系

            Map<Long,String> temNameMap = new HashMap<>(16);

            // Fills temNameMap as a side effect; the returned map is only passed on to
            // mergeOperationResult and the page cache.
            Map<Pair<Long,Long>, Set<Long>> pairMap = preDataForCtView(baseEntityIdSet.stream().collect(Collectors.toSet()), temNameMap);
            // Fills orgCtReportMap and ctOrgRptStatusMap in place; both stay empty when there are
            // no cycle-table records.
            getCtReportRecord(orgCtReportMap, ctOrgRptStatusMap, entityMap, orgId2CyDys);
            boolean isDoCt = this.isCycleTablesView() && isShowCTStatus();

            //是循环表环境下的话 需要位单据数量增加上位于循环表范围之外的模板
            if (isDoCt){
                // Example with 3 selected rows and 2 org-cycle-table records: complete or submit
                // counts 3 + 2 = 5, while cancel or return counts only the 2 cycle-table records.
                operationResult.setBillCount(!"baritemap_cancel".equals(srcItemKey)&&!"baritemap_return".equals(srcItemKey)?selRptListDys.length+orgCtReportMap.size():orgCtReportMap.size());
            }


            Set<String> failCtList = new HashSet<>(16); // 循环表校验失败列表
            // pair.p1 存成功的报表id p2存循环表失败的id;
            Map<Pair<Object,Object>, Pair<List<Long>,List<Long>>> orgCtCheckTemplateResult = new HashMap<>(16);
            // 组织-循环表 对应的模板成功失败信息
            Map<Pair<Object,Object>, Pair<List<Long>,List<Long>>> orgCtTemplateResult = new HashMap<>(16);
            Set<String> wrongStatusCycleTableName = new HashSet<>(16);
            // Collects only orgs whose row passed the extension, formula-fetch, versioning and
            // period checks.
            Set<Long> orgSet = new HashSet<>(16);// 需要重新查询最新的循环表与报表关系的组织视图；去除了非上报及完成情况下的组织
            List<Object> successIdsForCt = new ArrayList<>(16); // 循环表状态下，需要在成功表中增加的报表id
            Map<Long,String> allCtNameMap = new HashMap<>(16); //所有循环表名称

            initBatchOperationData(selRptListDys, sceneObj, yearObj, period);
            boolean quoteScene = MergeControlHelper.isQuoteScene(modelId, sceneId);
            Map<Long, String> validateResult = getExtendValidateResult(selRptListDys);

            for (DynamicObject template : selRptListDys) {
                Long orgId = entityMap.get(template.get("entity.id"));
                Set<Long> tems = datacollectData.get(orgId);
                long selDyId = template.getLong("id");
                //扩展插件的校验结果
                if (validateResult.containsKey(selDyId)) {
                    dealOperationResult(operationResult, validateResult.get(selDyId), itemkey2name.get(srcItemKey));
                }
                //校验组织模板是否正在公式取数中
                else if (!CollectionUtils.isEmpty(tems) && tems.contains(template.getLong("template.id"))) {
                    // 组织%1s模板%2s公式取数中，不可执行%3s操作。
                    dealOperationResult(operationResult, String.format(ResManager.loadKDString("\u7ec4\u7ec7%1s\u6a21\u677f%2s\u516c\u5f0f\u53d6\u6570\u4e2d\uff0c\u4e0d\u53ef\u6267\u884c%3s\u64cd\u4f5c\u3002",
                            "ReportListPlugin_170",
                            "fi-bcm-formplugin", new Object[0]), orgNum2Names.getOrDefault(template.getString("entity.number"), template.getString("entity.name")), template.getString("template.name"), itemkey2name.get(srcItemKey)), itemkey2name.get(srcItemKey));
                } else {
                    if (quoteScene) {
                        // Cached per thread under the model number joined with the org id, so
                        // several rows of one org query the versioning state only once.
                        Boolean isVersion = (Boolean) ThreadCache.get(getModelNum() + orgId, () -> MergeControlHelper.isVersionedOrg(modelId, sceneId, yearId, periodId, orgId));
                        if (!isVersion) {
                            //%1$s：版本化情景下，未执行版本化组织%2$s不可%3$s。
                            dealOperationResult(operationResult, String.format(ResManager.loadKDString("%1$s\uff1a\u7248\u672c\u5316\u60c5\u666f\u4e0b\uff0c\u672a\u6267\u884c\u7248\u672c\u5316\u7ec4\u7ec7%2$s\u4e0d\u53ef%3$s\u3002",
                                    "ReportListPlugin_161",
                                    "fi-bcm-formplugin", new Object[0]), template.getString("template.name"), orgNum2Names.getOrDefault(template.getString("entity.number"), template.getString("entity.name")), itemkey2name.get(srcItemKey)), itemkey2name.get(srcItemKey));
                            continue;
                        }
                    }

                    // 开启CM012时，需要判断组织数据期间是否开启
                    if (ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()),"CM012")&&orgUseList_ItemKeys.contains(srcItemKey)&&!getBillListOrgPeriodStatus().contains(template.getString("entity.number"))) {
                        dealOperationResult(operationResult, String.format(ResManager.loadKDString("%1s:  %2s \u7ec4\u7ec7\u6570\u636e\u671f\u95f4\u5df2\u5173\u95ed\u6216\u672a\u5f00\u542f\uff0c\u4e0d\u53ef %3s\u64cd\u4f5c\u3002", "ReportListPlugin_165","fi-bcm-formplugin", new Object[0]), template.getString("template.name"), orgNum2Names.getOrDefault(template.getString("entity.number"), template.getString("entity.name")), itemkey2name.get(srcItemKey)), itemkey2name.get(srcItemKey));
                    } else {
                        orgSet.add(orgId);
                        Pair<Object,Object> pair = Pair.onePair(orgId,template.get("template.id"));
                        Long ctId = null;
                        // ctId stays null for a template outside any cycle table, so pair1 becomes
                        // (orgId, null) and groups all such templates of that org.
                        if (ctOrgRptStatusMap !=null && ctOrgRptStatusMap.containsKey(pair)){
                            ctId = ctOrgRptStatusMap.get(pair);
                        }
                        Pair<Object,Object> pair1 = Pair.onePair(orgId,ctId);
                        String ctReportStatus = null;
                        String cycleTableName = null;
                        if (ctId !=null && !orgCtReportMap.isEmpty() && orgCtReportMap.containsKey(pair1)){
                            DynamicObject dynamicObject = orgCtReportMap.get(pair1);
                            // 判断是组织循环表关系还是循环表模板关系
                            if ("bcm_cycletablereport".equals(dynamicObject.getDynamicObjectType().getName())) {
                                ctReportStatus = dynamicObject.getString("cycletabstatus");
                                cycleTableName = dynamicObject.getDynamicObject("cycletable").getString("name");
                            } else {
                                ctReportStatus = dynamicObject.getString("reportstatus");
                                cycleTableName = dynamicObject.getString("cycletable.name");
                            }
                            allCtNameMap.put(ctId,cycleTableName);
                        }
                        Long reportid = template.getLong("report.id");
                        String status = template.getString("reportstatus");
                        Long id = template.getLong("template.id");
                        // A report id of 0 means the list row has no linked report, so the report
                        // is looked up by the composite key instead.
                        if (reportid == 0L) {
                            String currencyNumber = template.getString("currency.number");
                            long currencyId;
                            // EC and DC rows carry no concrete currency id and use the org's own
                            // currency. Example: org 101 whose currency pair has p1 = 7 gives a
                            // key ending in "_7_101_" followed by the template id.
                            if ("EC".equals(currencyNumber) || "DC".equals(currencyNumber)) {
                                currencyId = orgId2CyDys.get(orgId).p1;
                            } else {
                                currencyId = template.getLong("currency.id");
                            }
                            String templateKey = String.format("%s_%s_%s_%s_%s_%s", template.getString("model.id"), template.getString("fyear.id"), template.getString("period.id"), currencyId, Long.toString(orgId), template.getString("template.id"));
                            DynamicObject reportRecord = objectObjectHashMap.get(templateKey);
                            if (reportRecord != null) {
                                reportid = reportRecord.getLong("id");
                                status = reportRecord.getString("reportstatus");
                            }
                        }
                        // Keyed by the listed entity id rather than the base member id.
                        CheckResultenum result = results.get(Pair.onePair(template.getLong("entity.id"),template.getLong("template.id")));
                        AtomicBoolean flag = new AtomicBoolean(false);
                        boolean isContinue = false;
                        switch (srcItemKey) {
                            case "baritemap_ok"://编制完成
                                // Outside the cycle-table view every row proceeds; inside it, only
                                // rows whose cycle table is neither complete nor committed
                                // proceed.
                                isContinue = !isDoCt; // 非循环表环境 以及循环表环境下 无循环表模板的不进行循环表层面的操作
                                if (isDoCt) {
                                    //循环表环境下 且有循环表成立，那么仅判断循环表状态即可。模板不判断
                                    isContinue = !ReportStatusEnum.COMPLETE.status().equals(ctReportStatus) && !ReportStatusEnum.COMMIT.status().equals(ctReportStatus);
                                }
                                opName = ResManager.loadKDString("\u7f16\u5236\u5b8c\u6210", "ReportListPlugin_36", "fi-bcm-formplugin", new Object[0]);
                                verifyCompleteStatus(operationResult, template, status, successIds, reportid, isContinue, ctReportStatus, isDoCt, cycleTableName, successIdsForCt, wrongStatusCycleTableName, result, CheckErrorTemplateName, flag, NotSaveTemplate, WrongStatusTemplateName, opName);

                                reportStatus = ReportStatusEnum.COMPLETE;
                                break;
                            case "baritemap_cancel"://取消编制完成
                                    if (isDoCt){
                                        // 取消编制完成是按循环表纬度校验，所以只需判断循环表状态即可
                                        isContinue = ReportStatusEnum.COMPLETE.status().equals(ctReportStatus);
                                    }else {
                                        // 非循环表环境下也是对于循环表模板，判断循环表状态 普通模板仍判断
                                        isContinue = !ReportStatusEnum.COMPLETE.status().equals(ctReportStatus) && !ReportStatusEnum.COMMIT.status().equals(ctReportStatus);
                                    }
                                opName = ResManager.loadKDString("\u53d6\u6d88\u7f16\u5236\u5b8c\u6210", "ReportListPlugin_38", "fi-bcm-formplugin", new Object[0]);
                                verifyCancelStatus(operationResult, template, status, successIds, reportid, isContinue, isDoCt, cycleTableName, wrongStatusCycleTableName, opName);
                                reportStatus = ReportStatusEnum.WEAVING;
                                // Outside the cycle-table view, a row belonging to a cycle table
                                // that verify did not accept is marked as a cycle-table failure.
                                flag.set(isDoCt ? false : !successIds.contains(reportid) && ctId !=null);
                                break;
                            case "baritemap_submit"://上报
                                // Inside the cycle-table view, submit requires the cycle table to
                                // be complete first.
                                isContinue = !isDoCt || ReportStatusEnum.COMPLETE.status().equals(ctReportStatus);
                                opName = ResManager.loadKDString("\u4e0a\u62a5", "ReportListPlugin_40", "fi-bcm-formplugin", new Object[0]);
                                verifySubmitStatus(operationResult, template, status, successIds, reportid, isContinue, isDoCt, cycleTableName, successIdsForCt, wrongStatusCycleTableName, opName);
                                reportStatus = ReportStatusEnum.COMMIT;
                                // A row counts as failed only if it belongs to a cycle table and
                                // landed in neither success list.
                                flag.set(!successIds.contains(reportid)&&!successIdsForCt.contains(reportid) && ctId !=null);
                                break;
                            case "baritemap_return"://打回
                                if (isDoCt){
                                    // 判断循环表状态 (已上报)
                                    isContinue = ReportStatusEnum.COMMIT.status().equals(ctReportStatus);
                                }else {
                                    // 非循环表环境下也是对于循环表模板，判断循环表状态 普通模板仍判断
                                    isContinue = !ReportStatusEnum.COMPLETE.status().equals(ctReportStatus) && !ReportStatusEnum.COMMIT.status().equals(ctReportStatus);
                                }
                                opName = ResManager.loadKDString("\u6253\u56de", "ReportListPlugin_44", "fi-bcm-formplugin", new Object[0]);
                                verifyBackStatus(operationResult, template, status, successIds, reportid, isContinue, ctReportStatus, isDoCt, cycleTableName, wrongStatusCycleTableName, failCtList, opName);
                                reportStatus = ReportStatusEnum.BACK;
                                flag.set(isDoCt ? false : !successIds.contains(reportid) && ctId !=null );
                                break;
                            default:
                                break;
                        }

                        // 初始化组织-循环表 对应的模板成功失败信息
                        if (!orgCtCheckTemplateResult.containsKey(pair1)){
                            orgCtCheckTemplateResult.put(pair1, Pair.onePair(new ArrayList<>(16),new ArrayList<>(16))); // p1中的报表id为校验成功的
                        }
                        if (!orgCtTemplateResult.containsKey(pair1)){
                            orgCtTemplateResult.put(pair1, Pair.onePair(new ArrayList<>(16),new ArrayList<>(16)));
                        }

                        // 有报表id且循环表状态正确
                        if (reportid != 0L && isContinue) {
                            if (flag.get()){ // 循环表报表上该状态 校验失败 报表id为校验失败的
                                orgCtCheckTemplateResult.get(pair1).p2.add(reportid);
                                failCtList.add(cycleTableName);
                                orgCtTemplateResult.get(pair1).p2.add(id);
                            }else {
                                // 循环表环境下成功的报表
                                orgCtCheckTemplateResult.get(pair1).p1.add(reportid);
                                orgCtTemplateResult.get(pair1).p1.add(id);
                                if (!successIds.contains(reportid) || !successIdsForCt.contains(reportid)){
                                    successIdsForCt.add(reportid);
                                }

                            }
                        }
                        // 编制完成 且无报表id
                        if (reportid ==0L && srcItemKey.equals("baritemap_ok")){
                            if (result == CheckResultenum.FAIL) {
                                orgCtCheckTemplateResult.get(pair1).p2.add(reportid);
                                orgCtTemplateResult.get(pair1).p2.add(id);
                            } else {
                                orgCtTemplateResult.get(pair1).p1.add(id);
                            }
                        }

                    }
                }
            }
            // Holds the name of the action for the last row that reached the switch, or "" when no
            // row did.
            getPageCache().put("opName", opName);
            // Only complete and submit merge the per-cycle-table results into the operation
            // result.
            if ("baritemap_ok".equals(srcItemKey)||"baritemap_submit".equals(srcItemKey)){
                mergeOperationResult(pairMap, orgCtCheckTemplateResult, operationResult, temNameMap,allCtNameMap, NotSaveTemplate, orgCtTemplateResult, wrongStatusCycleTableName, failCtList);
            }
            // 上报、打回增加各任务维度校验
            if (("baritemap_submit".equals(srcItemKey) || "baritemap_return".equals(srcItemKey))) {
                // Task parameters are built into the page cache before the task check reads them.
                buildUserTaskParams(true);
                String errorMsgByUsertask = TaskReportHelper.checkCommitByUserTask(isTabUserTask(), isCycleTablesView(), isShowCTStatus(), getPageCache(), orgCtCheckTemplateResult, orgCtReportMap, "baritemap_submit".equals(srcItemKey));
                if (StringUtils.isNotEmpty(errorMsgByUsertask)) {
                    dealOperationResult(operationResult, errorMsgByUsertask, opName);
                    // 只能全部通过全部失败! 存在一个查询任务失败都不允许执行上报流程
                    if (!isCycleTablesView()){
                        successIds.clear();
                    }else{// 清空成功的组织循环表
                        orgCtCheckTemplateResult.clear();
                    }
                }
            }
            // Unsaved templates defer the action: everything the confirm callback needs is
            // serialized into the page cache before the prompt.
            if (!NotSaveTemplate.isEmpty()) {
                //说明有未编制的报表要处理
                getPageCache().put("saveReportIds", SerializationUtils.toJsonString(successIds));
                getPageCache().put("notSaveTemplate", ObjectSerialUtil.toByteSerialized(NotSaveTemplate));
                getPageCache().put("WrongStatusTemplateName", SerializationUtils.toJsonString(WrongStatusTemplateName));
                getPageCache().put("CheckErrorTemplateName", SerializationUtils.toJsonString(CheckErrorTemplateName));
                getPageCache().put("wrongStatusCycleTableName", SerializationUtils.toJsonString(wrongStatusCycleTableName));
                getPageCache().put("operationResult", ObjectSerialUtil.toByteSerialized(operationResult));
                // 添加循环表环境下的缓存数据
                if (!orgCtCheckTemplateResult.isEmpty() && !orgCtReportMap.isEmpty() && !ctOrgRptStatusMap.isEmpty() && isDoCt) {
                    getPageCache().put("ct_org_rptstatusmap", SerializationUtils.serializeToBase64(ctOrgRptStatusMap));
                    getPageCache().put("org_ct_reportList", SerializationUtils.serializeToBase64(orgCtReportMap));
                    getPageCache().put("org_ct_template_result", SerializationUtils.serializeToBase64(orgCtCheckTemplateResult));
                    getPageCache().put("org_ctnumber_faillist", SerializationUtils.toJsonString(failCtList));
                    getPageCache().put("org_select_list", SerializationUtils.toJsonString(orgSet));
                    getPageCache().put("saveReportIdsforct", SerializationUtils.toJsonString(successIdsForCt));
                    getPageCache().put("pairMap", ObjectSerialUtil.toByteSerialized(pairMap));
                    getPageCache().put("orgCtTemplateResult", ObjectSerialUtil.toByteSerialized(orgCtTemplateResult));
                    getPageCache().put("temNameMap", ObjectSerialUtil.toByteSerialized(temNameMap));
                    getPageCache().put("allCtNameMap", ObjectSerialUtil.toByteSerialized(allCtNameMap));
                }
                // With this global parameter set, the prompt is skipped and completion runs at
                // once from the cached data.
                if (ConfigServiceHelper.getGlobalBoolParam("isPskipRPTPrompt")) {
                    completereport();
                } else {
                    this.getView().showConfirm(ResManager.loadKDString("\u90e8\u5206\u62a5\u8868\u672a\u7f16\u5236\uff0c\u662f\u5426\u786e\u8ba4\u6807\u8bb0\u7f16\u5236\u5b8c\u6210\uff1f",
                            "ReportListPlugin_47",
                            "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("confirm_allcompletereport"));
                }
            } else { //无未编制的报表，直接执行动作
                // Plain report ids are processed before the cycle-table records.
                actionComplete(successIds, WrongStatusTemplateName, CheckErrorTemplateName, operationResult, reportStatus, srcItemKey, wrongStatusCycleTableName, failCtList, data);
                if (isDoCt && !orgCtCheckTemplateResult.isEmpty() && !orgCtReportMap.isEmpty()) {
                    if (!successIdsForCt.isEmpty()){
                        // Cycle-table successes are merged into successIds so that the cycle-table
                        // action and the refresh below cover them too.
                        successIds.addAll(successIdsForCt);
                    }
                    actionCompleteForCtrpt(reportStatus, orgCtCheckTemplateResult, orgCtReportMap, successIds,orgSet ,srcItemKey);
                } else {
                    // 清除列表选择缓存
                    getPageCache().remove("billlist_chose_cache");
                }
                //上报、打回成功后刷新报表状态
                if(!successIds.isEmpty() && ("baritemap_submit".equals(srcItemKey) || "baritemap_return".equals(srcItemKey))){
                    fillReportStatus(baseEntityIdSet.stream().collect(Collectors.toSet()));
                }
            }

        }
    }

    // 保存自定义校验结果
    private Map<Long, String> getExtendValidateResult(DynamicObject[] selRptListDys) {

        // 根据所选报表获取自定义校验结果
        List<ReportListValidator> validateResults = ReportServiceHelper.validateReportList(selRptListDys);
        // The results are also kept for later use through getValidateResults(), in addition to the
        // map returned.
        getValidateResults().addAll(validateResults);

        // Results are keyed by report id. When several validators return the same id, the later
        // one overwrites the earlier.
        Map<Long, String> result = new HashMap<Long, String>(16);
        for (ReportListValidator validateResult : validateResults) {
            result.putAll(validateResult.getResult());
        }
        return result;
    }

    /**
     * 初始批量校验数据
     *
     */
    private void initBatchOperationData(DynamicObject[] templates, DynamicObject sceneObj, DynamicObject yearObj,
            DynamicObject period) {
        // Duplicate template ids collapse here, so each template is queried once.
        Set<Long> tmpIds = Arrays.stream(templates).map(t -> t.getLong("template.id")).collect(Collectors.toSet());
        QFilter templateFilter = new QFilter("id", "in", tmpIds);
        DynamicObjectCollection tmps = QueryServiceHelper.query("bcm_templateentity", "id,ischeckstatus,uncheckentity",
                new QFilter[] { templateFilter });
        // toMap throws on a repeated id, so each queried id must come back in exactly one row.
        Map<Long, DynamicObject> id2Tmps = tmps.stream()
                .collect(Collectors.toMap(k -> k.getLong("id"), v -> v));

        Set<Long> orgIds = Arrays.asList(templates).stream().map(k -> k.getLong("entity.id"))
                .collect(Collectors.toSet());
        DynamicObjectCollection orgDys = QueryServiceHelper.query("bcm_entitymembertree", "id,parent.id,copyfrom",
                new QFilter[] { new QFilter("id", "in", orgIds) });
        Map<Long, DynamicObject> orgId2Dys = orgDys.stream()
                .collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        // An org with copyfrom 0 stores its own data; otherwise its data lives under the org it
        // was copied from. For example, org 202 with copyfrom 101 maps to 101, and org 101 with
        // copyfrom 0 stays 101.
        Set<Long> storageOrgIds = orgDys.stream()
                .map(k -> k.getLong("copyfrom") == 0L ? k.getLong("id") : k.getLong("copyfrom"))
                .collect(Collectors.toSet());
        DynamicObjectCollection excutingRds = ReportServiceHelper.getExcutingRecords(tmpIds, this.getModelId(),
                sceneObj.getLong("id"), yearObj.getLong("id"), period.getLong("id"), storageOrgIds);
        // The key is the org string followed directly by the template id with no separator, so org
        // 12 with template 345 gives "12345". Collectors.toMap throws IllegalStateException if two
        // records produce the same key.
        Map<String, DynamicObject> excuting2Dys = excutingRds.stream()
                .collect(Collectors.toMap(k -> k.getString("org") + k.getString("template.id"), v -> v));
        Map<Long, Long> org2_sorgs = orgDys.stream().collect(Collectors.toMap(k -> k.getLong("id"),
                v -> v.getLong("copyfrom") == 0L ? v.getLong("id") : v.getLong("copyfrom")));
        // These four entries are per-thread and are read back only under the exact same key
        // strings. verifyBackStatus reads "ReportListPlugin.verifyBackStatus" and falls back to
        // loading one entity at a time when it is absent.
        ThreadCache.put("ReportServiceHelper.verifySubmitStatusAboutLedger", id2Tmps);
        ThreadCache.put("ReportListPlugin.verifyBackStatus", orgId2Dys);
        ThreadCache.put("ReportListPlugin.checkIsExcute", excuting2Dys);
        ThreadCache.put("ReportListPlugin.checkIsExcute_org2_sorgs", org2_sorgs);
    }

    /**
     * 报表清单完成操作校验
     */
    private void verifyCompleteStatus(BCMOperationResult operationResult, DynamicObject template, String status,
            List<Object> successIds, Long reportid, boolean isContinue, String ctReportStatus, boolean isDoCt,
            String cycleTableName, List<Object> successIdsForCt, Set<String> wrongStatusCycleTableName,
            CheckResultenum result, List<String> CheckErrorTemplateName, AtomicBoolean flag,
            List<DynamicObject> NotSaveTemplate, List<String> WrongStatusTemplateName, String opName) {
        DynamicObject scenarioDy = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject yearDy = (DynamicObject) this.getModel().getValue("year");
        DynamicObject periodDy = (DynamicObject) this.getModel().getValue("period");
        long modelId = this.getModelId();
        Map<String, Object> temp = ReportServiceHelper.getMap(template);
        // Stays null when the report passes. A null message from the helper means no error to
        // report.
        String message = null;
        if (isDoCt) {
            // In a cycle-table run the table's own status decides. A table already COMPLETE or
            // COMMIT blocks all its reports, and the incoming isContinue is ignored.
            isContinue = !ReportStatusEnum.COMPLETE.status().equals(ctReportStatus)
                    && !ReportStatusEnum.COMMIT.status().equals(ctReportStatus);
            if (!isContinue) {
                wrongStatusCycleTableName.add(cycleTableName);
                message = ReportServiceHelper.verifyCompeteStatus(temp, status, modelId, this.getModelNum(), scenarioDy,
                        yearDy, periodDy, isContinue, cycleTableName);
                dealOperationResult(operationResult, message, opName);
            }
        }
        if (isContinue) {
            // A failed check result stops this report before any status rule is evaluated.
            if (result == CheckResultenum.FAIL) {
                CheckErrorTemplateName.add(template.getString("template.name"));
                flag.set(true);
            } else {
                message = ReportServiceHelper.verifyCompeteStatus(temp, status, modelId, this.getModelNum(), scenarioDy,
                        yearDy, periodDy, isContinue, cycleTableName);
                if (message != null) {
                    dealOperationResult(operationResult, message, opName);
                } else if (!ReportStatusEnum.WEAVING.status().equals(status)
                        && !ReportStatusEnum.BACK.status().equals(status)) {
                    if (ReportStatusEnum.UNWEAVE.status().equals(status)) {
                        NotSaveTemplate.add(template);
                    } else {
                        WrongStatusTemplateName.add(template.getString("template.name"));
                        // set() replaces any earlier value, including one set by a failed check on
                        // another template. It ends up false only for a COMPLETE or COMMIT report
                        // inside a cycle-table run, and such a report counts toward the cycle
                        // table's successes.
                        flag.set(
                                !(ReportStatusEnum.COMPLETE.status().equals(status)
                                        || ReportStatusEnum.COMMIT.status().equals(status)) || !isDoCt);
                        if (!flag.get())
                            successIdsForCt.add(reportid);
                    }
                } else {
                    successIds.add(reportid);
                    operationResult.putSuccessMsgMap(String.valueOf(reportid), getSuccessMsgFromTemplate(template));
                }
            }
        }
    }

    /**
     * 报表清单撤销操作校验
     */
    private void verifyCancelStatus(BCMOperationResult operationResult, DynamicObject template, String status,
            List<Object> successIds, Long reportid, boolean isContinue, boolean isDoCt, String cycleTableName,
            Set<String> wrongStatusCycleTableName, String opName) {
        // In a cycle-table run only the blocked table name is recorded. No message is produced and
        // no report id is marked successful here.
        if (isDoCt) {
            if (!isContinue) {
                wrongStatusCycleTableName.add(cycleTableName);
            }
        } else {
            DynamicObject scenarioDy = (DynamicObject) this.getModel().getValue("scenario");
            DynamicObject yearDy = (DynamicObject) this.getModel().getValue("year");
            DynamicObject periodDy = (DynamicObject) this.getModel().getValue("period");
            // The property path is resolved per template through getDTProperty rather than read as
            // a fixed "entity.id".
            long entityId = template.getLong(this.getDTProperty("bcm_reportlistentity", "entity.id", template));
            long modelId = this.getModelId();
            DynamicObject currencyDy = OrgCurrencyServiceHelper.getOrgDefaultCurrency(modelId, entityId, template
                    .getString(this.getDTProperty("bcm_reportlistentity", "currency.number", template)));
            Map<String, Object> temp = ReportServiceHelper.getMap(template);
            if (!isContinue) {
                String message = ReportServiceHelper.verifyCancelStatus(temp, status, modelId, this.getModelNum(),
                        scenarioDy, yearDy, periodDy, currencyDy, isContinue, cycleTableName);
                dealOperationResult(operationResult, message, opName);
            } else {
                String warningInfo = ReportServiceHelper.verifyCancelStatus(temp, status, modelId, this.getModelNum(),
                        scenarioDy, yearDy, periodDy, currencyDy, isContinue, cycleTableName);
                if (warningInfo != null) {
                    dealOperationResult(operationResult, warningInfo, opName);
                } else {
                    successIds.add(reportid);
                    operationResult.putSuccessMsgMap(String.valueOf(reportid), getSuccessMsgFromTemplate(template));
                }
            }
        }
    }

    /**
     * 报表清单退回操作校验
     */
    private void verifyBackStatus(BCMOperationResult operationResult, DynamicObject template, String status,
            List<Object> successIds, Long reportid, boolean isContinue, String ctReportStatus, boolean isDoCt,
            String cycleTableName, Set<String> wrongStatusCycleTableName, Set<String> failCtList, String opName) {
        DynamicObject scenarioDy = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject yearDy = (DynamicObject) this.getModel().getValue("year");
        DynamicObject periodDy = (DynamicObject) this.getModel().getValue("period");
        long modelId = this.getModelId();
        long eneityId = template.getLong("entity.id");
        DynamicObject currencyDy = OrgCurrencyServiceHelper.getOrgDefaultCurrency(modelId, eneityId,
                template.getString("currency.number"));// 币种
        DynamicObject dy;
        // Use the entity map preloaded for the batch when present. Otherwise load this entity and
        // cache it in the thread under its id as a string, so repeated templates of one entity
        // load it once.
        Object orgId2Dys = ThreadCache.get("ReportListPlugin.verifyBackStatus");
        if (orgId2Dys == null) {
            dy = ((DynamicObject) ThreadCache.get(eneityId + "", () -> BusinessDataServiceHelper
                    .loadSingle(Long.valueOf(eneityId), "bcm_entitymembertree")));
        } else {
            dy = (DynamicObject) (((Map) orgId2Dys).get(Long.valueOf(eneityId)));
        }
        long pid = dy.getLong("parent.id");
        long dimensionId = queryDimensionId(modelId, DimTypesEnum.ENTITY.getNumber());
        // The parameter is cached per thread and per model, so one batch reads it once.
        boolean boolFiledParam = ((Boolean) ThreadCache.get("CM021_P1_" + modelId,
                () -> ConfigServiceHelper.getBoolParam(Long.valueOf(modelId), ConfigEnum.CM021.getNumber(),
                        "syncrptcommit"))).booleanValue();
        // With the synchronized-commit parameter on, permission is checked against the parent
        // entity too. With it off, parent 0 and NOPERM stand in for the parent side.
        if (boolFiledParam) {
            MemberPermHelper.checkEntityMemberPerm(pid, eneityId, modelId, dimensionId,
                    this.getOrgMemberPerm(eneityId + ""), this.getOrgMemberPerm(pid + ""));
        } else {
            MemberPermHelper.checkEntityMemberPerm(0L, eneityId, modelId, dimensionId,
                    this.getOrgMemberPerm(eneityId + ""), PermEnum.NOPERM.getValue());
        }
        if (isDoCt) {
            // A cycle table can be sent back only from COMMIT. A failing table is recorded in both
            // sets, and mergeOperationResult may later remove it from failCtList.
            isContinue = ReportStatusEnum.COMMIT.status().equals(ctReportStatus);
            if (!isContinue) {
                wrongStatusCycleTableName.add(cycleTableName);
                failCtList.add(cycleTableName);
            }
        } else {
            Map<String, Object> temp = ReportServiceHelper.getMap(template);
            if (!isContinue) {
                String message = ReportServiceHelper.verifyBackStatus(temp, status, modelId, this.getModelNum(),
                        scenarioDy, yearDy, periodDy, currencyDy, isContinue, cycleTableName);
                dealOperationResult(operationResult, message, opName);
            } else {
                // Called only on the continuing path, before the helper's back verification.
                this.buildUserTaskParams(true);
                String warningInfo = ReportServiceHelper.verifyBackStatus(temp, status, modelId, this.getModelNum(),
                        scenarioDy, yearDy, periodDy, currencyDy, isContinue, cycleTableName);
                if (warningInfo != null) {
                    dealOperationResult(operationResult, warningInfo, opName);
                } else {
                    successIds.add(reportid);
                    operationResult.putSuccessMsgMap(String.valueOf(reportid), getSuccessMsgFromTemplate(template));
                }
            }
        }
    }

    /**
     * 报表清单上报操作校验
     */
    private void verifySubmitStatus(BCMOperationResult operationResult, DynamicObject template, String status,
            List<Object> successIds, Long reportid, boolean isContinue, boolean isDoCt, String cycleTableName,
            List<Object> successIdsForCt, Set<String> wrongStatusCycleTableName, String opName) {
        DynamicObject scenarioDy = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject yearDy = (DynamicObject) this.getModel().getValue("year");
        DynamicObject periodDy = (DynamicObject) this.getModel().getValue("period");

        DynamicObject currencyDy = OrgCurrencyServiceHelper.getOrgDefaultCurrency(this.getModelId(),
                template.getLong("entity.id"), template.getString("currency.number")); // 币种
        Map<String, Object> temp = ReportServiceHelper.getMap(template);
        if (isContinue) {
            // Only COMPLETE reports can be submitted. A COMMIT report in a cycle-table run still
            // gets the error message but is also counted toward the cycle table's successes.
            if (!ReportStatusEnum.COMPLETE.status().equals(status)) {
                if (ReportStatusEnum.COMMIT.status().equals(status) && isDoCt) {
                    successIdsForCt.add(reportid);
                }
                dealOperationResult(operationResult,
                        String.format(
                                ResManager.loadKDString("%s:只可上报编制完成状态的报表。", "ReportListPlugin_114",
                                        "fi-bcm-formplugin", new Object[0]),
                                template.getString("template.name")),
                        opName);
            } else {// 状态可上报，校验是否满足自定义校验规则
                // Called only when the status allows submission, before the custom-rule
                // verification.
                this.buildUserTaskParams(true);
                String warningInfo = ReportServiceHelper.verifySubmitStatus(temp, status, this.getModelId(),
                        this.getModelNum(), scenarioDy, yearDy, periodDy, currencyDy,
                        this.getModel().getValue("cslscheme"), isContinue, cycleTableName);
                if (warningInfo != null) {
                    dealOperationResult(operationResult, warningInfo, opName);
                } else {
                    successIds.add(reportid);
                    operationResult.putSuccessMsgMap(String.valueOf(reportid), getSuccessMsgFromTemplate(template));
                }
            }
        } else {
            // A blocked cycle table is recorded, and the helper's message is reported for this
            // report.
            wrongStatusCycleTableName.add(cycleTableName);
            String message = ReportServiceHelper.verifySubmitStatus(temp, status, this.getModelId(), this.getModelNum(),
                    scenarioDy, yearDy, periodDy, currencyDy, this.getModel().getValue("cslscheme"), isContinue,
                    cycleTableName);
            dealOperationResult(operationResult, message, opName);
        }
    }

    private String getSuccessMsgFromTemplate(DynamicObject template) {
        // 获取“组织名称”+“报表名称”+“版本号”
        BigDecimal versionnumber = template.getBigDecimal("template.versionnumber");
        // Formatter rounds a BigDecimal half-up to one decimal, so 2 gives "V2.0" and 1.25 gives
        // "V1.3". A missing version number shows as "V1.0".
        String version = versionnumber == null ? "V1.0" : String.format("V%.1f", versionnumber);
        return template.getString("entity.name") + " " + template.getString("template.name") + " " + version;
    }

    private void mergeOperationResult(Map<Pair<Long, Long>, Set<Long>> pairMap,
            Map<Pair<Object, Object>, Pair<List<Long>, List<Long>>> orgCtCheckTemplateResult,
            OperationResult operationResult, Map<Long, String> temNameMap, Map<Long, String> allCtNameMap,
            List<DynamicObject> NotSaveTemplate,
            Map<Pair<Object, Object>, Pair<List<Long>, List<Long>>> orgCtTemplateResult,
            Set<String> wrongStatusCycleTableName, Set<String> failCtList) {
        // Merging only happens in the cycle-table view with cycle-table status shown. Otherwise
        // the results are left untouched.
        if (this.isCycleTablesView() && this.isShowCTStatus()) {
            // Unsaved template ids are grouped by entity id so each org/cycle-table pair can
            // exclude them below.
            Map<Long, List<Long>> notSaveTemplateMap = new HashMap(16);
            if (!NotSaveTemplate.isEmpty()) {
                NotSaveTemplate.forEach(dynamicObject -> {
                    long entityId = dynamicObject.getLong("entity.id");
                    if (!notSaveTemplateMap.containsKey(entityId)) {
                        notSaveTemplateMap.put(entityId, new ArrayList(16));
                    }
                    List<Long> list = (List) notSaveTemplateMap.get(entityId);
                    long templateId = dynamicObject.getLong("template.id");
                    list.add(templateId);
                });
            }
            orgCtTemplateResult.entrySet().forEach(entry -> {
                Pair<Object, Object> key = (Pair) entry.getKey();
                // Only pairs that also appear in pairMap are merged. key.p1 must hold a Long
                // entity id because of the cast below.
                if (pairMap.containsKey(key)) {
                    Long orgId = (Long) key.p1;
                    List<Long> notSaveTemplates = new ArrayList(16);
                    if (notSaveTemplateMap.containsKey(orgId)) {
                        notSaveTemplates = (List) notSaveTemplateMap.get(orgId);
                    }
                    Set<Long> templates = (Set) pairMap.get(key);
                    Pair<List<Long>, List<Long>> pair = (Pair) entry.getValue();
                    List<Long> successIds = (List) pair.p1;
                    List<Long> errorIds = (List) pair.p2;
                    List<Long> finalErrorIds = errorIds;
                    // Names are joined with a trailing comma, for example "A,B,". An unknown
                    // template id adds an empty name.
                    StringBuffer errTemplateName = new StringBuffer();
                    List<Long> finalNotSaveTemplates = notSaveTemplates;
                    Pair<List<Long>, List<Long>> finalPair = pair;
                    Pair<List<Long>, List<Long>> pair1 = (Pair) orgCtCheckTemplateResult.get(key);
                    // A template of this pair that is neither successful, failed nor unsaved is
                    // reported by name as lacking edit permission. It is added to the check-result
                    // errors when a check entry exists for the pair.
                    templates.forEach(id -> {
                        if (!(successIds.contains(id) || finalErrorIds.contains(id)
                                || finalNotSaveTemplates.contains(id))) {
                            String name = "";
                            if (temNameMap.containsKey(id)) {
                                name = temNameMap.get(id);
                            }
                            errTemplateName.append(name).append(",");
                            if (pair1 != null) {
                                ((List) pair1.p2).add(id);
                            }
                        }

                    });
                    orgCtCheckTemplateResult.put(key, pair1);
                    if (errTemplateName.length() != 0) {
                        String errCtName = "";
                        if (allCtNameMap.containsKey(key.p2)) {
                            errCtName = allCtNameMap.get(key.p2);
                        }
                        // A cycle table already reported for wrong status gets no second message.
                        // Removing it from failCtList keeps it from being reported again as a
                        // status failure.
                        if (!wrongStatusCycleTableName.contains(errCtName)) {
                            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                            operateErrorInfo.setMessage(
                                    String.format(
                                            ResManager.loadKDString(
                                                    "“%1$s”套表下存在您无编辑权限的报表“%2$s”，套表操作失败。",
                                                    "ReportListPlugin_107", "fi-bcm-formplugin", new Object[0]),
                                            errCtName, errTemplateName));
                            operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
                            operationResult.addErrorInfo(operateErrorInfo);
                            failCtList.remove(errCtName);
                        }
                    }
                    errorIds = (List) templates.stream().filter(id -> !successIds.contains(id))
                            .collect(Collectors.toList());
                    pair = Pair.onePair(successIds, errorIds);
                }
            });
        }
    }

    /**
     * Builds, for the selected rows, a map from (base org id, cycle table id) to the templates
     * shown for that pair, and fills temNameMap with their names. The result is empty unless cycle
     * table status is shown in the cycle table view.
     */
    private Map<Pair<Long, Long>, Set<Long>> preDataForCtView(Set<Long> orgrange, Map<Long, String> temNameMap) {
        Map<Pair<Long, Long>, Set<Long>> map = new HashMap<>(16);
        if (isShowCTStatus() && isCycleTablesView()) {
            QFilter filter = new QFilter("id", "in", getSelectedPks());
            BillList billList = (BillList) getView().getControl("billlistap");
            Map<Long, List<Long>> orgCtMap = new HashMap<>(16);
            DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(billList.getEntityType().getName(), "cycletable.id,entity.id", new QFilter[] { filter });
            if (!dynamicObjectCollection.isEmpty()) {
                Set<Long> ctSet = new HashSet<>(16);
                dynamicObjectCollection.forEach(dyo -> {
                    long ctId = dyo.getLong("cycletable.id");
                    ctSet.add(ctId);
                    long entityId = dyo.getLong("entity.id");
                    // Entity ids are replaced by their base member id before grouping, so every
                    // key of orgCtMap is a base member id.
                    entityId = QueryMemberDetailsHelper.getBaseMemberId(entityId, "bcm_entitymembertree");
                    if (!orgCtMap.containsKey(entityId)) {
                        orgCtMap.put(entityId, new ArrayList<>(16));
                    }
                    List<Long> ctList = orgCtMap.get(entityId);
                    ctList.add(ctId);
                });
                Set<Long> allTempIds = TemplatePermCrossUtil.getAllTemplateIds(getModelId(), isFromReportQuery(), false);
                Map<Long, Set<Long>> disMaps = getDistributeMapFromCacheNew(getModelId(), allTempIds, orgrange);
                disMaps = delNoOrgMember(disMaps, orgrange);
                Set<Long> tempIds = disMaps.keySet();
                HashMap<String, Long> f7IdMap = getF7id(null);
                Set<Long> rTempIds = new HashSet<>(16);
                // Without F7 values rTempIds stays empty. Every (org, cycle table) pair is then
                // still returned, with an empty template set.
                if (f7IdMap != null) {
                    Map<Long, Long> source2Right = kd.fi.bcm.business.util.TemplateUtil.getRightTplIdByVersioned(f7IdMap.get("modelf7id"), f7IdMap.get("yearf7id"), f7IdMap.get("periodf7id"),tempIds);
                    List<Pair<String, String>> dimensionPairList = getDimensionPairList(false);
                    rTempIds = new HashSet<>(source2Right.values());
                    List<TemplateModel> templateModelList = ReportRedisCache.queryTemplateModelFromCache(rTempIds, getModelId(), true);
                    for (TemplateModel templateModel : templateModelList) {
                        boolean flag = this.handleTemplateViewPageDim(dimensionPairList, templateModel, true);
                        // A template is dropped, and gets no name entry, when
                        // handleTemplateViewPageDim returns true or its usage is FORQUERY.
                        if (!flag && !templateModel.getUsage().equals(TemplateUsageEnum.FORQUERY.getValue())) {
                            temNameMap.put(templateModel.getId(), templateModel.getName());
                        } else {
                            rTempIds.remove(templateModel.getId());
                        }
                    }
                }
                Map<Long, Set<Long>> cycleTablesDetail = CycleTablesServiceHelper.getTmplDisCycleTablesDetail(getModelId(), ctSet);
                // These are effectively final copies, so the lambdas below can capture them.
                Set<Long> finalRTempIds = rTempIds;
                Map<Long, Set<Long>> finalDisMaps = disMaps;
                orgCtMap.entrySet().forEach(entry -> {
                    Long orgId = entry.getKey();
                    List<Long> value = entry.getValue();
                    cycleTablesDetail.entrySet().forEach(entry1 -> {
                        Long ctId = entry1.getKey();
                        // Only cycle tables referenced by this org's selected rows produce an
                        // entry. The pair is stored even when no template survives the filters.
                        if (value.contains(ctId)) {
                            Set<Long> finaTemplates = new HashSet<>(16);
                            Set<Long> tempSet = entry1.getValue().stream().filter(id -> finalRTempIds.contains(id)).collect(Collectors.toSet());
                            tempSet.forEach(id -> {
                                // A template is kept only when the distribution map lists this org
                                // for it.
                                if (finalDisMaps.get(id) != null && finalDisMaps.get(id).contains(orgId)) {
                                    finaTemplates.add(id);
                                }
                            });
                            map.put(Pair.onePair(orgId, ctId), finaTemplates);
                        }
                    });
                });
            }
        }
        return map;
    }

    /**
     * 校验报表状态后弹出报表说明窗口，关闭时回调上报或打回
     *
     * @param PKS      选择的id
     */
    private void actionCommitOrCallback(String actionId, Object[] PKS) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_rptdescription");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Only the first selected id is used, so PKS must not be empty. The entity, fyear and
        // period values must parse as longs.
        Map<String, String> data = ReportServiceHelper.getDataMap(Long.valueOf(PKS[0].toString()));
        Object currency = DimensionUtil.getOrgCurrency((DynamicObject) this.getModel().getValue("currency"), Long.valueOf(data.get("entity")), Long.valueOf(data.get("fyear")), Long.valueOf(data.get("period")));
        data.put("currency", currency.toString());
        if (checkReportStatus(actionId, data)) {
            formShowParameter.setCustomParam("data", SerializationUtils.serializeToBase64(data));
            // The action id travels with the close callback, so the handler can tell commit from
            // callback.
            formShowParameter.setCloseCallBack(new CloseCallBack(this, actionId));
            this.getView().showForm(formShowParameter);
        }
    }

    private boolean checkReportStatus(String actionId, Map<String, String> data) {
        // Only "commit_callback" requires a complete report. Any other action id is treated as a
        // callback and requires a committed report.
        if ("commit_callback".equals(actionId)) {
            if (!ReportStatusEnum.COMPLETE.status().equals(data.get("reportstatus"))) {
                this.getView().showTipNotification(ResManager.loadKDString("只可上报编制完成状态的报表。", "ReportListPlugin_39", "fi-bcm-formplugin", new Object[0]));
                return false;
            }
        } else if (!ReportStatusEnum.COMMIT.status().equals(data.get("reportstatus"))) {
            this.getView().showTipNotification(ResManager.loadKDString("只可打回已上报状态的报表。", "ReportListPlugin_43", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 自动提交本位币和组织流程
     */
    private void autoCommitOrgProcess(Set<Long> orgIds) {
        // This runs only in the cycle table view with cycle table status shown, with model
        // parameter CM036 on, and outside the user task tab.
        if (isCycleTablesView() && isShowCTStatus() && ConfigServiceHelper.getBoolParam(getModelId(), "CM036") && !this.isTabUserTask()) {
            Map<Long, Set<Long>> cycleTablesDisByOrg = CycleTablesServiceHelper.getCycleTablesDisByOrg(getModelId(), orgIds);
            Map<Long, Set<Long>> map = new HashMap<>(cycleTablesDisByOrg.size());
            Set<Long> ctSet = new HashSet<>(16);
            QFilter qFilter = new QFilter("belongtask", "=", CycleTableTaskEnum.ONLYREJECT.getCode());
            qFilter.and("model", "=", getModelId());
            HashMap<String, Long> f7id = getF7id(null);
            if (f7id != null) {
                qFilter.and("scenario", "=", f7id.get("scenariof7id"));
            }
            List<Object> list = QueryServiceHelper.queryPrimaryKeys("bcm_cycletable", new QFilter[] { qFilter }, "number", -1);
            if (list.isEmpty()) {
                return;
            }
            // The map keeps, per org, only the distributed cycle tables whose belongtask is
            // ONLYREJECT. Empty or null distributions add nothing.
            cycleTablesDisByOrg.forEach((orgId, ctIds) -> {
                if (ctIds != null && !ctIds.isEmpty()) {
                    ctIds.forEach(id -> {
                        if (list.contains(id)) {
                            if (!map.containsKey(orgId)) {
                                map.put(orgId, new HashSet<>(16));
                            }
                            map.get(orgId).add(id);
                            ctSet.add(id);
                        }
                    });
                }
            });
            if (ctSet.isEmpty() || map.isEmpty()) {
                return;
            }
            QFilter statusFilter = new QFilter("cycletabstatus", "=", ReportStatusEnum.COMMIT.status());
            QFilter orgFilter = new QFilter("entity", "in", map.keySet());
            QFilter ctQfilter = new QFilter("cycletable", "in", ctSet);
            DynamicObjectCollection objects = QueryServiceHelper.query("bcm_cycletablereport", "id,entity.id,cycletable.id", new QFilter[] { getFilter(this.getF7id(null)), statusFilter, orgFilter, ctQfilter });
            if (objects == null || objects.isEmpty()) {
                return;
            }
            // Cycle tables already in committed status for the current F7 context are removed from
            // each org's pending set.
            objects.forEach(dyo -> {
                if (map.get(dyo.getLong("entity.id")) != null) {
                    map.get(dyo.getLong("entity.id")).remove(dyo.getLong("cycletable.id"));
                }
            });
            Set<Long> commitOrgs = new HashSet<>(orgIds.size());
            // Only orgs whose every only-reject cycle table is now committed get their flow
            // committed. Orgs that had no such cycle table never entered the map, so they are
            // never committed here.
            map.forEach((key, value) -> {
                if (value == null || value.isEmpty()) {
                    commitOrgs.add(key);
                }
            });
            if (commitOrgs.isEmpty()) {
                return;
            }
            HashMap<String, Long> F7idMap = getF7id(null);
            if (F7idMap == null) {
                return;
            }
            Long modelId = F7idMap.get("modelf7id");
            Long scenarioId = F7idMap.get("scenariof7id");
            Long yearId = F7idMap.get("yearf7id");
            Long periodId = F7idMap.get("periodf7id");
            String modelNumber = MemberReader.findModelNumberById(modelId);
            String sceneNumber = MemberReader.findScenaMemberById(modelNumber, scenarioId).getNumber();
            String yearNumber = MemberReader.findFyMemberById(modelNumber, yearId).getNumber();
            String periodNumber = MemberReader.findPeriodMemberById(modelNumber, periodId).getNumber();
            commitOrgs.forEach(orgId -> {
                McStatus mcStatus = McStatus.getMcStatus(modelId, orgId, scenarioId, yearId, periodId);
                IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelNumber, orgId);
                String orgNumber = orgNode.getNumber();
                FixedItem fixedItem = FixedItem.newOne(SimpleItem.newOne(modelId, modelNumber), SimpleItem.newOne(scenarioId, sceneNumber), SimpleItem.newOne(yearId, yearNumber), SimpleItem.newOne(periodId, periodNumber));
                List<SimpleItem> orgList = Collections.singletonList(SimpleItem.newOne(orgId, orgNumber));
                fixedItem.setOrgList(orgList);
                MergeControlService mergeControlService = MergeControlService.getInstance();
                // Orgs whose flow is already submitted are skipped. Calculation runs synchronously
                // and only for leaf orgs that need it, so it finishes before the stage commit.
                if (!mcStatus.getFlow().isSubmit()) {
                    if (mcStatus.getCalculate().isNeeded() && orgNode.isLeaf()) {
                        MergeCondition mergeCondition = mergeControlService.getDefaultCalculateCondition();
                        // 执行计算流程
                        mergeControlService.syncExecuteCalculate(fixedItem, mergeCondition);
                    }
                    Map<String, Object> stageConditionMap = new HashMap<>(16);
                    stageConditionMap.put("stepid", null);
                    stageConditionMap.put("opinion", ResManager.loadKDString("报表上报联动提交", "ReportListPlugin_138", "fi-bcm-formplugin", new Object[0]));
                    stageConditionMap.put("includeson", "1");
                    stageConditionMap.put("stageoptype", StageOpTypeEnum.COMMIT.getCode());
                    stageConditionMap.put("isEc", "EC");

                    ResultBox resultBox = mergeControlService.stageOp(fixedItem, stageConditionMap);
                    // A failed commit shows a tip for that org and moves on. Other orgs in the set
                    // are still committed.
                    if (!resultBox.isSuccess()) {
                        List<MessageInfo> messageList = resultBox.getMessageList();
                        List<String> errorMsg = messageList.stream().map(MessageInfo::getMessage).collect(Collectors.toList());
                        // The format uses positional indexes: %1$s to %4$s are org, year, period
                        // and scenario, and %5$s is the error messages joined by commas.
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("本位币流程提交失败：%5$s。（组织：%1$s，年：%2$s，期间：%3$s，情景：%4$s）。", "ReportListPlugin_126", "fi-bcm-formplugin", new Object[0]), orgNode.getName(), MemberReader.findFyMemberById(modelNumber, yearId).getName(), MemberReader.findPeriodMemberById(modelNumber, periodId).getName(), MemberReader.findScenaMemberById(modelNumber, scenarioId).getName(), String.join(",", errorMsg)));
                    } else {
                        this.getView().showSuccessNotification(String.format(ResManager.loadKDString("本位币流程已经提交（组织：%1$s，年：%2$s，期间：%3$s，情景：%4$s）。", "ReportListPlugin_99", "fi-bcm-formplugin", new Object[0]), orgNode.getName(), MemberReader.findFyMemberById(modelNumber, yearId).getName(), MemberReader.findPeriodMemberById(modelNumber, periodId).getName(), MemberReader.findScenaMemberById(modelNumber, scenarioId).getName()));
                    }
                }
            });
        }
    }

    /**
     * Appends one Error-level entry with the given title and message. Existing entries are kept.
     */
    public void dealOperationResult(OperationResult operationResult, String message, String title) {
        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
        operateErrorInfo.setTitle(title);
        operateErrorInfo.setMessage(message);
        operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
        operationResult.addErrorInfo(operateErrorInfo);
    }

    /**
     * Fills orgCtReportMap with (org, cycle table) to report row, and ctOrgRptStatusMap with (org,
     * template) to cycle table id. Outside the cycle table status view, rows come from
     * bcm_cycletablereport for the selected templates and entityMap's orgs.
     */
    public void getCtReportRecord(Map<Pair<Object, Object>, DynamicObject> orgCtReportMap, Map<Pair<Object, Object>, Long> ctOrgRptStatusMap, Map<Long, Long> entityMap, Map<Long, Pair<Long, String>> orgId2CyDys) {
        QFilter filter = new QFilter("id", "in", getSelectedPks());
        BillList billList = (BillList) getView().getControl("billlistap");
        boolean flag = !isShowCTStatus() || !isCycleTablesView();
        String select = "";
        if (flag) {
            select = "template.id";
        } else {
            select = "cycletable,cycletable.id,cycletable.number,cycletable.name,entity.id,template.id,reportstatus,cycletablerpt.id,model.id,scene.id,fyear.id,period.id,currency.id";
        }
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(billList.getEntityType().getName(), select, new QFilter[] { filter });
        List<DynamicObject> objectList = dynamicObjectCollection.stream().collect(Collectors.toList());
        if (flag) {
            Set<Long> templateIds = new HashSet<>(dynamicObjectCollection.size());
            dynamicObjectCollection.forEach(dynamicObject -> templateIds.add(dynamicObject.getLong("template.id")));
            QFilter templateFilter = new QFilter("report_entry.template.id", "in", templateIds);
            QFilter orgFilter = new QFilter("entity.id", "in", entityMap.values());
            DynamicObject currencyF7model = (DynamicObject) getModel().getValue("currency");
            // DC is handled like EC. Neither adds a currency condition to the query; the
            // always-true filter keeps the filter array the same length.
            boolean isEcCurrency = CurrencyEnum.EC.number.equals(currencyF7model.getString("number")) || CurrencyEnum.DC.number.equals(currencyF7model.getString("number"));
            QFilter currencyfilter;
            if (!isEcCurrency) {
                currencyfilter = new QFilter("currency", "=", currencyF7model.getLong("id"));
            } else {
                currencyfilter = new QFilter("1", "=", 1);
            }
            DynamicObject[] objects = BusinessDataServiceHelper.load("bcm_cycletablereport", "id,entity,entity.id,cycletable,cycletable.name,cycletabstatus,report_entry,report_entry.template,currency.id", new QFilter[] { templateFilter, getFilter(this.getF7id(null)), orgFilter, currencyfilter });
            objectList.clear();
            objectList = Arrays.asList(objects.clone());
            if (isEcCurrency) {
                // For EC and DC, a row is kept only when its currency equals p1 of the org's
                // orgId2CyDys entry. Orgs without an entry are dropped.
                objectList = objectList.stream().filter(dyn -> orgId2CyDys.get(dyn.getLong("entity.id")) != null && orgId2CyDys.get(dyn.getLong("entity.id")).p1.longValue() == dyn.getLong("currency.id")).collect(Collectors.toList());
            }
        }
        objectList.forEach(dynamicObject -> {
            Long ctId = dynamicObject.getLong("cycletable.id");
            // Rows without a cycle table are skipped. An unset reference reads as 0.
            if (ctId == null || ctId == 0L) {
                return;
            }
            Long orgId = dynamicObject.getLong("entity.id");
            // In the cycle table status view, entity ids are mapped through entityMap. An id
            // missing from it gives a null org in the keys.
            if (!flag) {
                orgId = entityMap.get(orgId);
            }
            orgCtReportMap.put(Pair.onePair(orgId, ctId), dynamicObject);
            Set<Long> templateIdSet = getSelectTemplateIdSet(ctId.toString());
            // Outside the cycle table view, an empty selection falls back to the templates in the
            // row's report_entry.
            if (!isCycleTablesView() && (templateIdSet == null || templateIdSet.isEmpty())) {
                if (dynamicObject.getDynamicObjectCollection("report_entry") != null) {
                    templateIdSet = new HashSet<>(16);
                    for (DynamicObject dyo : dynamicObject.getDynamicObjectCollection("report_entry")) {
                        templateIdSet.add(dyo.getLong("template.id"));
                    }
                }
            }
            if (!templateIdSet.isEmpty()) {
                // Map.put replaces any earlier value, so a later row with the same org and
                // template replaces the earlier cycle table id.
                for (Long id : templateIdSet) {
                    ctOrgRptStatusMap.put(Pair.onePair(orgId, id), dynamicObject.getLong("cycletable.id"));
                }
            }
        });
    }

    /**
     * 多组织周期表处理
     */
    private void actionCompleteForCtrpt(ReportStatusEnum reportStatus, Map<Pair<Object, Object>, Pair<List<Long>, List<Long>>> orgCtCheckTemplateResult, Map<Pair<Object, Object>, DynamicObject> orgCtReportMap, List<Object> successIds, Set<Long> orgSet, String itemkey) {
        // Returning here also skips the log entries, the page-cache cleanup and the list refresh
        // below.
        if (orgCtCheckTemplateResult == null || orgCtCheckTemplateResult.isEmpty())
            return;
        //查询所有满足编制条件的单表数据，用于复制到多表
        Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache("bcm_reportentity", "id,template.id", new QFilter("id", "in", successIds).toArray());
        List<DynamicObject> notSaveCtFail = new ArrayList<>(16);//多表记录不存在--存在失败
        List<DynamicObject> notSaveCt = new ArrayList<>(16);//多表记录不存在--全部成功
        List<Long> saveCtFail = new ArrayList<>(16);//多表记录已存在--部分失败
        List<Long> saveCtFailAll = new ArrayList<>(16);//多表记录已存在--全部失败
        List<Long> saveCt = new ArrayList<>(16);//多表记录已存在--全部成功
        //存储成功报表
        Map<Pair<Object, Object>, List<DynamicObject>> orgCtReportList = new HashMap<>(16);
        List<String> failCtNumberList = new ArrayList<>(16);
        // Every pair with a non-empty list must have an entry in orgCtReportMap, or the lookup
        // below throws a NullPointerException.
        orgCtCheckTemplateResult.entrySet().forEach(entry -> {
            Pair<Object, Object> pair = entry.getKey();
            List<Long> failList = entry.getValue().p2;
            List<Long> successList = entry.getValue().p1;
            // A pair with neither successes nor failures writes no record, and it never lands in
            // failCtNumberList.
            if (failList.isEmpty() && successList.isEmpty())
                return;
            DynamicObject dynamicObject = orgCtReportMap.get(pair);//获取多表报表
            // A cycletablerpt id of 0 means no multi-table record exists yet, so one has to be
            // created rather than updated.
            boolean isNotExitCtreport = dynamicObject.getLong("cycletablerpt.id") == 0;
            // Only this branch fills orgCtReportList, so the records saved or updated for failing
            // pairs receive no single-table reports.
            if (failList.isEmpty()) {//全部成功
                if (!orgCtReportList.containsKey(pair)) {
                    orgCtReportList.put(pair, new ArrayList<>(16));
                }
                successList.forEach(id -> {
                    orgCtReportList.get(pair).add(objectMap.get(id));
                });
                if (isNotExitCtreport) {//不存在
                    notSaveCt.add(dynamicObject);
                    return;
                }
                //存在
                saveCt.add(dynamicObject.getLong("cycletablerpt.id"));
                return;
            }
            if (successList.isEmpty()) {//全部失败
                // Any failure, total or partial, records the cycle-table number; the log loop
                // below reads a failure from this list.
                failCtNumberList.add(dynamicObject.getString("cycletable.number"));
                if (isNotExitCtreport) {//不存在
                    notSaveCtFail.add(dynamicObject);
                    return;
                }
                //存在
                saveCtFailAll.add(dynamicObject.getLong("cycletablerpt.id"));
            } else {//部分失败
                failCtNumberList.add(dynamicObject.getString("cycletable.number"));
                if (isNotExitCtreport) {//不存在
                    notSaveCtFail.add(dynamicObject);
                    return;
                }
                //存在
                saveCtFail.add(dynamicObject.getLong("cycletablerpt.id"));
            }

        });
        // Existing records take the requested reportStatus and get check result FAIL, OTHER or
        // SUCCESS depending on the bucket.
        if (!saveCtFailAll.isEmpty()) {
            ReportRecordUtil.updateCtReportStatus(reportStatus, saveCtFailAll.toArray(), CheckResultEnum.FAIL.index, orgCtReportList);
        }
        // New records with any failure are always saved as WEAVING, whatever reportStatus was
        // requested.
        if (!notSaveCtFail.isEmpty()) {
            ReportRecordUtil.batchSaveNewCtReportRecords(notSaveCtFail, ReportStatusEnum.WEAVING, orgCtReportList);
        }

        // New records whose checks all succeeded are always saved as COMPLETE, whatever
        // reportStatus was requested.
        if (!notSaveCt.isEmpty()) {
            ReportRecordUtil.batchSaveNewCtReportRecords(notSaveCt, ReportStatusEnum.COMPLETE, orgCtReportList);
        }
        if (!saveCtFail.isEmpty()) {
            ReportRecordUtil.updateCtReportStatus(reportStatus, saveCtFail.toArray(), CheckResultEnum.OTHER.index, orgCtReportList);
        }
        if (!saveCt.isEmpty()) {
            ReportRecordUtil.updateCtReportStatus(reportStatus, saveCt.toArray(), CheckResultEnum.SUCCESS.index, orgCtReportList);
        }


        // This holds the user's selected list rows as a map from row id to a list of values.
        String billChoseCache = getPageCache().get("billlist_chose_cache");
        if (StringUtils.isNotEmpty(billChoseCache)) {
            Map<String, ArrayList<Object>> listMap = (Map<String, ArrayList<Object>>) SerializationUtils.fromJsonString(billChoseCache, Map.class);
            List selectIds = new ArrayList<>(16);
            String yearNum = ((DynamicObject) getModel().getValue("year")).getString("number");
            String periodNum = ((DynamicObject) getModel().getValue("period")).getString("number");
            for (Iterator it = listMap.entrySet().iterator(); it.hasNext(); ) {
                selectIds.add(((Map.Entry) it.next()).getKey());
            }
            for (Object selectId : selectIds) {
                //多表的选中缓存有5项
                boolean isCt = listMap.get(selectId.toString()).size() == 5;
                if (!isCt) continue;
                Object org, number, name;
                org = listMap.get(selectId.toString()).get(0);
                number = listMap.get(selectId.toString()).get(2);
                name = listMap.get(selectId.toString()).get(3);
                if ("baritemap_cancel".equals(itemkey)) {
                    // The outcome is looked up by cycle-table number alone. If one org fails,
                    // every selected row with the same number is logged as failed.
                    if (!failCtNumberList.contains(number)) {
                        this.writeMultiLangLog(
                                new OpNameMultiLangEnumBridge("取消编制完成", "ReportListPlugin_38", "fi-bcm-formplugin", "cancelComplete"),
                                new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s，取消编制完成成功。", "ReportListPlugin_53", "fi-bcm-formplugin",
                                        OPDescMultiLangEnumBridge.genObjectBridgeArgs(new Object[]{yearNum, periodNum, org, number, name})));
                    } else {
                        this.writeMultiLangLog(
                                new OpNameMultiLangEnumBridge("取消编制完成", "ReportListPlugin_38", "fi-bcm-formplugin", "cancelComplete"),
                                new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s，取消编制完成失败。", "ReportListPlugin_54", "fi-bcm-formplugin",
                                        OPDescMultiLangEnumBridge.genObjectBridgeArgs(new Object[]{yearNum, periodNum, org, number, name})));
                    }
                }
                if ("baritemap_ok".equals(itemkey)) {
                    if (!failCtNumberList.contains(number)) {
                        this.writeMultiLangLog(
                                new OpNameMultiLangEnumBridge("编制完成", "ReportListPlugin_36", "fi-bcm-formplugin", "complete"),
                                new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s，编制完成成功。", "ReportListPlugin_55", "fi-bcm-formplugin",
                                        OPDescMultiLangEnumBridge.genObjectBridgeArgs(new Object[]{yearNum, periodNum, org, number, name})));
                    } else {
                        this.writeMultiLangLog(
                                new OpNameMultiLangEnumBridge("编制完成", "ReportListPlugin_36", "fi-bcm-formplugin", "complete"),
                                new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s，编制完成失败。", "ReportListPlugin_56", "fi-bcm-formplugin",
                                        OPDescMultiLangEnumBridge.genObjectBridgeArgs(new Object[]{yearNum, periodNum, org, number, name})));
                    }
                }

                if ("baritemap_submit".equals(itemkey)) {
                    if (!failCtNumberList.contains(number)) {
                        this.writeMultiLangLog(
                                new OpNameMultiLangEnumBridge("上报", "ReportListPlugin_40", "fi-bcm-formplugin", "submit"),
                                new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s，上报成功。", "ReportListPlugin_139", "fi-bcm-formplugin",
                                        OPDescMultiLangEnumBridge.genObjectBridgeArgs(new Object[]{yearNum, periodNum, org, number, name})));
                    } else {
                        this.writeMultiLangLog(
                                new OpNameMultiLangEnumBridge("上报", "ReportListPlugin_40", "fi-bcm-formplugin", "submit"),
                                new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s，上报失败。", "ReportListPlugin_140", "fi-bcm-formplugin",
                                        OPDescMultiLangEnumBridge.genObjectBridgeArgs(new Object[]{yearNum, periodNum, org, number, name})));
                    }
                }

                if ("baritemap_return".equals(itemkey)) {
                    if (!failCtNumberList.contains(number)) {
                        this.writeMultiLangLog(
                                new OpNameMultiLangEnumBridge("打回", "ReportListPlugin_44", "fi-bcm-formplugin", "return"),
                                new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s,打回成功。", "ReportListPlugin_45", "fi-bcm-formplugin",
                                        OPDescMultiLangEnumBridge.genObjectBridgeArgs(new Object[]{yearNum, periodNum, org, number, name})));
                    } else {
                        this.writeMultiLangLog(
                                new OpNameMultiLangEnumBridge("打回", "ReportListPlugin_44", "fi-bcm-formplugin", "return"),
                                new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s,打回失败。", "ReportListPlugin_46", "fi-bcm-formplugin",
                                        OPDescMultiLangEnumBridge.genObjectBridgeArgs(new Object[]{yearNum, periodNum, org, number, name})));
                    }
                }
            }
        }

        // The selection is cleared even when no log was written, so the next action cannot reuse
        // it.
        getPageCache().remove("billlist_chose_cache");
        // The org process is committed only on submit, and only when at least one existing
        // multi-table record fully succeeded. Newly created records do not trigger it.
        if ("baritemap_submit".equals(itemkey) && !saveCt.isEmpty()) {
            this.autoCommitOrgProcess(orgSet);
        }
        refreshList();
    }

    /**
     * 共享组织取其来源组织，否则取本组织
     */
    public Long entityStoredOrShared(DynamicObject template) {
        // A non-zero copyfrom marks a shared organisation. Its source org is returned, so data is
        // keyed to the org that stores it.
        if (template.getLong("entity.copyfrom") != 0L) {
            return template.getLong("entity.copyfrom");
        }
        return template.getLong("entity.id");
    }

    /**
     * 更新报表状态，并将操作结果添加到operationResult中，以提示用户，同时记录操作日志
     */
    private void actionComplete(List<Object> successIds, List<String> WrongStatusTemplateName,
                                List<String> CheckErrorTemplateName, OperationResult operationResult,
                                ReportStatusEnum reportStatus, String itemkey, Set<String> wrongStatusCycleTableName,
                                Set<String> failCtList, Map<String, String> data) {
        // The operation name cached on the page is used as the title of every error entry and
        // result dialog below.
        String opName = getPageCache().get("opName");
        if (!successIds.isEmpty()) {
            QFilter filter = new QFilter("id", "in", successIds);
            DynamicObjectCollection reports = QueryServiceHelper.query("bcm_reportentity", "model, id",
                    new QFilter[]{filter});
            // The return is refused before any status change when the version check reports
            // pending work, so nothing is written in that case.
            if (itemkey.equals("baritemap_return") && ReportServiceHelper.checkCommitRptVerLog(reports)) {
                throw new KDBizException(
                        ResManager.loadKDString("报表保存版本未完成，请稍后再试。", "ReportListPlugin_179",
                                "fi-bcm-formplugin", new Object[0]));
            }
            // Status update, description save and task sync share one transaction, so they commit
            // or roll back together. Any Throwable marks a rollback and is rethrown as a
            // KDBizException that keeps only the message.
            try (TXHandle tx = TX.required()) {
                try {
                    getAfterEvents().addAll(ReportServiceHelper.updateReportStatus(reportStatus, successIds.toArray()));
                    // 更新上报描述
                    if ((itemkey.equals("baritemap_submit") || itemkey.equals("baritemap_return")) && data != null) {
                        ReportServiceHelper.updateDescription(successIds.toArray(), data);
                        ReportServiceHelper.saveDescriptionData(getModelId(), successIds.toArray(), data, itemkey);
                    }
                    // 同步报表任务状态
                    DynamicObject[] successRec = new DynamicObject[successIds.size()];
                    for (int i = 0; i < successIds.size(); i++) {
                        DynamicObject report = BusinessDataServiceHelper.newDynamicObject("bcm_reportentity");
                        report.set("id", successIds.get(i));
                        successRec[i] = report;
                    }
                    MyTaskStatusHelper.synchronizeTaskStatus(successRec, false);
                } catch (Throwable e) {
                    tx.markRollback();
                    throw new KDBizException(e.getMessage());
                }
            }
        }
        // Runs outside the transaction above and also when successIds is empty.
        if (itemkey.equals("baritemap_submit")) {
            ReportServiceHelper.synCommitMergeStatus(getModelId(), successIds, getView());
            doRptVerSnapTask(successIds);
        }

        if (itemkey.equals("baritemap_submit") || itemkey.equals("baritemap_return")) {
            // 同步更新流程任务状态
            long orgId = LongUtil.toLong(getPageCache().get("entityselectedNodeId"));
            String errorMsgByUserTask;
            // On the user-task tab, the commit is driven by the org node cached on the page rather
            // than by the successful report ids.
            if(isTabUserTask()){
                errorMsgByUserTask = TaskReportHelper.commitByUserTask(orgId, isTabUserTask(),getPageCache(),
                        "baritemap_submit".equals(itemkey));
            }else{
                errorMsgByUserTask = TaskReportHelper.syncModifyUserTaskStatus(getModelId(), successIds,
                        "baritemap_submit".equals(itemkey));
            }

            if (StringUtils.isNotEmpty(errorMsgByUserTask)) {
                dealOperationResult(operationResult, errorMsgByUserTask, opName);
            }
        }

        int error = 0;
        for (String ss : WrongStatusTemplateName) {
            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
            operateErrorInfo.setTitle(opName);
            operateErrorInfo.setMessage(String.format(
                    ResManager.loadKDString(" %s:只可对状态为编制中、已打回的报表执行编制完成操作。", "ReportListPlugin_51", "fi-bcm-formplugin",
                            new Object[0]),
                    ss));
            operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
            operationResult.addErrorInfo(operateErrorInfo);
        }
        for (String ss : CheckErrorTemplateName) {
            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
            operateErrorInfo.setTitle(opName);
            operateErrorInfo.setMessage(String.format(
                    ResManager.loadKDString(" %s:校验检查不通过，不能执行编制完成操作。", "ReportListPlugin_52", "fi-bcm-formplugin",
                            new Object[0]),
                    ss));
            operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
            operationResult.addErrorInfo(operateErrorInfo);
        }

        // Replaces the 0 above with selected rows minus successes: 5 selected and 3 succeeded give
        // 2. The cycle-table block below may raise it further.
        error = getSelectedPks().length - successIds.size();
        for (Object obj : successIds) {
            operationResult.addSuccessPkId(obj);
        }
        String message = null;
        switch (itemkey) {
            case "baritemap_ok":
                message = String.format(ResManager.loadKDString("%s：只能对状态为未编制、编制中和已打回的套表执行编制完成操作。", "ReportListPlugin_91", "fi-bcm-formplugin", new Object[0]), "");
                break;
            case "baritemap_cancel":
                message = String.format(ResManager.loadKDString("%s：只能对状态为编制完成的套表执行取消编制完成的操作。", "ReportListPlugin_92", "fi-bcm-formplugin", new Object[0]), "");
                break;
            case "baritemap_submit":
                message = String.format(ResManager.loadKDString("%s：只能上报编制完成状态的套表。", "ReportListPlugin_93", "fi-bcm-formplugin", new Object[0]), "");
                break;
            case "baritemap_return":
                message = String.format(ResManager.loadKDString("%s：只能打回已上报状态的套表。", "ReportListPlugin_94", "fi-bcm-formplugin", new Object[0]), "");
                break;
            default:
                break;
        }

        // In the cycle-table view, each failed cycle table adds to the error count. Names also
        // found in wrongStatusCycleTableName are skipped in the first loop, because the second
        // loop reports them with the status rule message. This way each name gets one message.
        if (isCycleTablesView() && isShowCTStatus()) {
            error += failCtList.size();
            failCtList.forEach(failNumber -> {
                if (wrongStatusCycleTableName == null || wrongStatusCycleTableName.isEmpty() || !wrongStatusCycleTableName.contains(failNumber)) {
                    OperateErrorInfo operateErrorInfo1 = new OperateErrorInfo();
                    operateErrorInfo1.setMessage(
                            String.format(ResManager.loadKDString("套表“%s”：执行失败。", "ReportListPlugin_97", "fi-bcm-formplugin",
                                    new Object[0]), failNumber));
                    operateErrorInfo1.setErrorLevel(ErrorLevel.Error.name());
                    operationResult.addErrorInfo(operateErrorInfo1);
                }
            });
            for (String ss : wrongStatusCycleTableName) {
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                // The message template starts with "%s" formatted with an empty string, so
                // appending it to the name gives "name：rule text".
                operateErrorInfo.setMessage(ss + message);
                operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
                operationResult.addErrorInfo(operateErrorInfo);
                error++;
            }
        }

        // In the cycle-table view with no failed cycle tables, this pads the success list until
        // bill count equals successes plus errors. For example, 4 bills with 1 success and 1 error
        // give count 2, and adds 0 and 1. The added values are loop indices, not report ids.
        if (failCtList.isEmpty() && isCycleTablesView() && isShowCTStatus()) {
            int count = operationResult.getBillCount() - operationResult.getSuccessPkIds().size() - operationResult.getAllErrorInfo().size();
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    operationResult.addSuccessPkId(i);
                }
            }
        }

        // Global switch: when true, a fully successful operation shows only a brief notice instead
        // of the result dialog.
        boolean skip = ConfigServiceHelper.getGlobalBoolParam("isPskipRPTPrompt");
        if ("baritemap_ok".equals(itemkey)) {
            if (isCycleTablesView() && isShowCTStatus()) {
                // For "ok" in the cycle-table view, the error count is rebuilt from the collected
                // error infos. Entries whose error code equals the UNWEAVE status are not counted.
                error=0;
                for (OperateErrorInfo errorInfo : operationResult.getAllErrorInfo()) {
                    if (errorInfo.getErrorCode() != null) {
                        if (ReportStatusEnum.UNWEAVE.status().equals(errorInfo.getErrorCode())) {
                            continue;
                        }
                    }
                    error++;
                }
            }
            // With the prompt-skip parameter on and no counted errors, only a short success notice
            // is shown. Otherwise the statistics dialog is shown with the computed error count.
            if (skip && error <= 0) {// 跳过提示且没有异常信息时，只显示操作成功的信息
                getView().showSuccessNotification(this.getSuccessPrompt(itemkey));
            } else {// 否则显示操作结果的统计信息
                ShowOperationMsgUtil.showOperationResultMulti(operationResult, opName, this.getView(), null, error, 5);
            }
        } else {
            // For other operations, the short notice is shown only when every bill ended up among
            // the success ids.
            if (skip && operationResult.getBillCount() <= operationResult.getSuccessPkIds().size()){
                getView().showSuccessNotification(this.getSuccessPrompt(itemkey));
            }else{
                ShowOperationMsgUtil.showOperationResultMulti(operationResult, opName, this.getView(), null);
            }
        }

        if ("baritemap_submit".equals(itemkey) || "baritemap_return".equals(itemkey)) {
            String currentTab = getPageCache().get("tabSelected");
            // && binds tighter than ||. The tree is refreshed when the cycle-tables tab is
            // selected, or when on the user-task tab with commit by user task enabled.
            if (currentTab != null && "tabpageap_cycletables".equals(currentTab) || isTabUserTask() && TaskReportHelper.isCommitByUserTask()) {
                refreshTree(getModelId());
            }
        }
        // 更新列表
        refreshBillListWithSelectRows(itemkey);

        boolean flag = isCycleTablesView() && isShowCTStatus();

        HashMap<String, String> reportIdMap = new HashMap<>(16);
        // The cycle-table view reads the report entity directly by id. Otherwise the report list
        // entity is read through its report.id reference.
        QFilter filter = new QFilter(flag ? "id" : "report.id", "in", successIds);
        DynamicObjectCollection collection = QueryServiceHelper.query(
                flag ? "bcm_reportentity"
                        : "bcm_reportlistentity",
                flag ? "template.id,id,entity.number" : "template.id, report.id,entity.number",
                new QFilter[]{filter});
        for (DynamicObject col : collection) {
            // The key has the form "<template id>_<entity number>", so it can be matched against
            // the keys stored in billlist_chose_cache.
            reportIdMap.put(String.join("_", col.getString("template.id"), col.getString("entity.number")),
                    flag ? col.getString("id") : col.getString("report.id"));
        }

        List selectIds = new ArrayList<>();
        String billChoseCache = getPageCache().get("billlist_chose_cache");
        if (StringUtils.isNotEmpty(billChoseCache)) {
            // Each cache entry maps a key to a list. Index 0 is the org, 1 the report id (null
            // means look it up in reportIdMap), 2 the number and 3 the name. A list of size 5
            // marks a cycle table, which gets no log entry here.
            Map<String, ArrayList<Object>> listMap = SerializationUtils.fromJsonString(billChoseCache, Map.class);

            Iterator<Map.Entry<String, ArrayList<Object>>> it = listMap.entrySet().iterator();
            while (it.hasNext()) {
                selectIds.add(it.next().getKey());
            }

            String yearNum = ((DynamicObject) this.getModel().getValue("year")).getString("number");
            String periodNum = ((DynamicObject) this.getModel().getValue("period")).getString("number");
            for (Object selectId : selectIds) {
                Object org = listMap.get(selectId.toString()).get(0);
                Object number = listMap.get(selectId.toString()).get(2);
                Object name = listMap.get(selectId.toString()).get(3);
                Object reportId = listMap.get(selectId.toString()).get(1) == null ?
                        reportIdMap.get(selectId.toString()) : listMap.get(selectId.toString()).get(1);
                boolean isCt = listMap.get(selectId.toString()).size() == 5;
                if (!isCt) {
                    if ("baritemap_cancel".equals(itemkey)) {
                        // A row is logged as successful when its report id text occurs in the
                        // printed successIds list; otherwise the failure entry is written.
                        if (!successIds.isEmpty() && reportId != null && successIds.toString().contains(reportId.toString())) {
                            writeMultiLangLog(new OpNameMultiLangEnumBridge("取消编制完成", "ReportListPlugin_38", "fi-bcm-formplugin", "cancelComplete"),
                                    new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s，取消编制完成成功。", "ReportListPlugin_53", "fi-bcm-formplugin",
                                            OPDescMultiLangEnumBridge.genObjectBridgeArgs(new Object[]{yearNum, periodNum, org, number, name})));
                        } else {
                            writeMultiLangLog(new OpNameMultiLangEnumBridge("取消编制完成", "ReportListPlugin_38", "fi-bcm-formplugin", "cancelComplete"),
                                    new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s，取消编制完成失败。", "ReportListPlugin_54", "fi-bcm-formplugin",
                                            OPDescMultiLangEnumBridge.genObjectBridgeArgs(new Object[]{yearNum, periodNum, org, number, name})));
                        }
                    }

                    if ("baritemap_ok".equals(itemkey)) {
                        if (!successIds.isEmpty() && reportId != null && successIds.toString().contains(reportId.toString())) {
                            writeMultiLangLog(new OpNameMultiLangEnumBridge("编制完成", "ReportListPlugin_36", "fi-bcm-formplugin", "complete"),
                                    new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s，编制完成成功。", "ReportListPlugin_55", "fi-bcm-formplugin",
                                            OPDescMultiLangEnumBridge.genObjectBridgeArgs(new Object[]{yearNum, periodNum, org, number, name})));
                        } else {
                            writeMultiLangLog(new OpNameMultiLangEnumBridge("编制完成", "ReportListPlugin_36", "fi-bcm-formplugin", "complete"),
                                    new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s，编制完成失败。", "ReportListPlugin_56", "fi-bcm-formplugin",
                                            OPDescMultiLangEnumBridge.genObjectBridgeArgs(new Object[]{yearNum, periodNum, org, number, name})));
                        }
                    }

                    if ("baritemap_submit".equals(itemkey)) {
                        if (!successIds.isEmpty() && reportId != null && successIds.toString().contains(reportId.toString())) {
                            writeMultiLangLog(new OpNameMultiLangEnumBridge("上报", "ReportListPlugin_40", "fi-bcm-formplugin", "submit"),
                                    new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s，上报成功。", "ReportListPlugin_139", "fi-bcm-formplugin",
                                            OPDescMultiLangEnumBridge.genObjectBridgeArgs(new Object[]{yearNum, periodNum, org, number, name})));
                        } else {
                            writeMultiLangLog(new OpNameMultiLangEnumBridge("上报", "ReportListPlugin_40", "fi-bcm-formplugin", "submit"),
                                    new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s，上报失败。", "ReportListPlugin_140", "fi-bcm-formplugin",
                                            OPDescMultiLangEnumBridge.genObjectBridgeArgs(new Object[]{yearNum, periodNum, org, number, name})));
                        }

                    }

                    if ("baritemap_return".equals(itemkey)) {
                        if (!successIds.isEmpty() && reportId != null && successIds.toString().contains(reportId.toString())) {
                            writeMultiLangLog(new OpNameMultiLangEnumBridge("打回", "ReportListPlugin_44", "fi-bcm-formplugin", "return"),
                                    new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s,打回成功。", "ReportListPlugin_45", "fi-bcm-formplugin",
                                            OPDescMultiLangEnumBridge.genObjectBridgeArgs(new Object[]{yearNum, periodNum, org, number, name})));
                        } else {
                            writeMultiLangLog(new OpNameMultiLangEnumBridge("打回", "ReportListPlugin_44", "fi-bcm-formplugin", "return"),
                                    new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s,打回失败。", "ReportListPlugin_46", "fi-bcm-formplugin",
                                            OPDescMultiLangEnumBridge.genObjectBridgeArgs(new Object[]{yearNum, periodNum, org, number, name})));
                        }
                    }
                }
            }
        }
        // The selection cache is kept in the cycle-table view and cleared otherwise.
        if(!flag){
            getPageCache().remove("billlist_chose_cache");
        }
    }

    /**
     * Refreshes the list and restores the selection. Rows are reselected by template id and entity
     * id taken before the refresh, not by their row id.
     */
    private void refreshBillListWithSelectRows(String itemKey) {
        BillList billList = getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        QFilter filter = new QFilter("id", "in", selectedRows.getPrimaryKeyValues());
        String selectFields = "id,template.id,entity.id,template.number,entity.number,report.id,report.reportstatus";
        DynamicObjectCollection selectedDoc = QueryServiceHelper.query("bcm_reportlistentity", selectFields, new QFilter[]{filter});
        Set<String> keys = selectedDoc.stream().map(d -> d.getString("template.id") + "|" + d.getString("entity.id")).collect(Collectors.toSet());
        // Submit and return skip the full list refresh. They copy the status of the referenced
        // report into each selected list row and save it.
        if (!"baritemap_submit".equals(itemKey) && !"baritemap_return".equals(itemKey)) {
            refreshBillList(getF7id(null));
        } else {
            DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_reportlistentity", "reportstatus,report.id,report.reportstatus", filter.toArray());
            for (DynamicObject dy : dys) {
                if (dy.getString("report.reportstatus") != null) {
                    dy.set("reportstatus", dy.getString("report.reportstatus"));
                }
            }

            SaveServiceHelper.save(dys);
        }

        List<Long> newAllrows = this.getBilllistAllPkIds();
        filter = new QFilter("id", "in", newAllrows);
        DynamicObjectCollection newAllDoc = QueryServiceHelper.query("bcm_reportlistentity", selectFields, new QFilter[]{filter});
        Set<Long> selIds = Sets.newHashSet();
        for (DynamicObject obj : newAllDoc) {
            if (keys.contains(obj.getString("template.id") + "|" + obj.getString("entity.id"))) {
                selIds.add(obj.getLong("id"));
            }
        }

        // New rows are appended to the selection the list already holds, so earlier selections
        // stay selected.
        ListSelectedRowCollection ls = billList.getSelectedRows();
        for (Long newRow : newAllrows) {
            if (selIds.contains(newRow)) {
                ListSelectedRow selectedRow = new ListSelectedRow(newRow);
                selectedRow.setSelected(true);
                ls.add(selectedRow);
            }
        }

        billList.putSelectedRows(ls);
        billList.refresh();
    }

    /**
     * Returns the primary keys of every row in the list model. If reading the model fails, it
     * falls back to the rows of the current list.
     */
    private List<Long> getBilllistAllPkIds() {
        List<Long> pks = new ArrayList<>(16);

        try {
            BillList billList = (BillList)this.getView().getControl("billlistap");
            Map<String, Object> allData = billList.getListModel().getData(0, billList.getListModel().getRealCount());
            Map<String, Object> dataIndex = (Map)allData.get("dataindex");
            // The key column position comes from the "dataindex" map under "<entityId>_id". Its
            // cell is read as a String and parsed to Long.
            int pkIndex = (Integer)dataIndex.get(billList.getEntityId() + "_id");
            List<List<Object>> rows = (List)allData.get("rows");
            for (List<Object> row : rows) {
                pks.add(Long.valueOf((String)row.get(pkIndex)));
            }
        } catch (Exception e) {
            // 读取列表数据失败时，退回到当前列表的全部行
            log.error(e);
            ListSelectedRowCollection allrows = this.getCurrentListAllRowCollection();
            for (ListSelectedRow row : allrows) {
                pks.add((Long)row.getPrimaryKeyValue());
            }
        }

        return pks;
    }

	protected String getSuccessPrompt(String key) {
		// "套表" replaces %s only in the cycle-table status view, else "报表". Keys not listed get the
		// generic success message.
		String operate = (isCycleTablesView() && isShowCTStatus()) ? ResManager.loadKDString("套表", "ReportListPlugin_98", "fi-bcm-formplugin", new Object[0]) :  ResManager.loadKDString("报表", "ReportListPlugin_14", "fi-bcm-formplugin", new Object[0]);
		String message =  ResManager.loadKDString("%s操作成功。", "ReportListPlugin_145", "fi-bcm-formplugin", new Object[0]);
		switch (key) {
			case "baritemap_submit":
				message =  ResManager.loadKDString("%s上报成功。", "ReportListPlugin_149", "fi-bcm-formplugin", new Object[0]);
				break;
			case "baritemap_cancel":
				message =  ResManager.loadKDString("%s取消编制完成成功。", "ReportListPlugin_148", "fi-bcm-formplugin", new Object[0]);
				break;
			case "baritemap_ok":
				message =  ResManager.loadKDString("%s编制完成成功。", "ReportListPlugin_147", "fi-bcm-formplugin", new Object[0]);
				break;
			case "baritemap_return":
				message =  ResManager.loadKDString("%s打回成功。", "ReportListPlugin_146", "fi-bcm-formplugin", new Object[0]);
				break;
			default:
				break;
		}
		return String.format(message, operate);
	}

	private void actionResult() {
		// Permission is checked before any view is touched.
		doCheckPermission("bcm_chkspeechlist", "47150e89000000ac");
		IFormView mainPageView = getView().getMainView();

		if (mainPageView != null) {
			// The key ties one check-report view to each main page. An existing view is refreshed
			// with the current filters and reactivated rather than opened again.
			String pageId = getBizAppId() + "checkReport" + mainPageView.getPageId();
			IFormView childView = mainPageView.getView(pageId);
			if (childView != null) {
				updateChkReportF7(childView);
				childView.updateView();
				childView.activate();
				getView().sendFormAction(childView);
			}else{
				openNewTabView(pageId);
			}
		} else {
			// Without a main view, this list's own page id forms the key.
			openNewTabView(getBizAppId() + "checkReport" + getView().getPageId());
		}
		writeOperationLog( ResManager.loadKDString("查看检查报告", "ReportListPlugin_156", "fi-bcm-formplugin", new Object[0]),  ResManager.loadKDString("成功", "ReportListPlugin_157", "fi-bcm-formplugin", new Object[0]));
	}

	private void openNewTabView(String pageId) {
		Object model = getModel().getValue("model");
		Object cslscheme = getModel().getValue("cslscheme");
		Object scenario = getModel().getValue("scenario");
		Object year = getModel().getValue("year");
		Object period = getModel().getValue("period");
		Object currency = getModel().getValue("currency");
		Map<String, Object> values = new HashMap<>();
		values.put("page", "reportlist");
		values.put("model", model == null ? null : ((DynamicObject) model).getString("id"));
		values.put("KEY_MODEL_ID", model == null ? null : ((DynamicObject) model).getString("id"));
		// An empty scheme is sent as 0 rather than null, unlike the other dimensions.
		values.put("cslscheme", cslscheme == null ? Long.valueOf(0L) : ((DynamicObject) cslscheme).getString("id"));
		values.put("scenario", scenario == null ? null : ((DynamicObject) scenario).getString("id"));
		values.put("year", year == null ? null : ((DynamicObject) year).getString("id"));
		values.put("period", period == null ? null : ((DynamicObject) period).getString("id"));
		values.put("currency", currency == null ? null : ((DynamicObject) currency).getString("id"));
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setCustomParams(values);
		showParameter.setPageId(pageId);
		// The new page is parented to the parent view when there is one, else to this list.
		if (getView().getParentView() != null) {
			showParameter.setParentPageId(getView().getParentView().getPageId());
		} else {
			showParameter.setParentPageId(getView().getPageId());
		}
		showParameter.setFormId("bcm_chkspeechlist");
		XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), getView(), showParameter);
		getView().showForm(showParameter);
	}

	private void updateChkReportF7(IFormView childView) {
		Object model = getModel().getValue("model");
		Object cslscheme = getModel().getValue("cslscheme");
		Object scenario = getModel().getValue("scenario");
		Object year = getModel().getValue("year");
		Object period = getModel().getValue("period");
		getModel().getValue("currency");
		IDataModel childViewModel = childView.getModel();
		// The writes happen between beginInit and endInit so they count as initialization rather
		// than user edits.
		childViewModel.beginInit();
		childViewModel.setValue("model", model == null ? null : ((DynamicObject) model).getString("id"));
		childViewModel.setValue("cslscheme", cslscheme == null ? Long.valueOf(0L) : ((DynamicObject) cslscheme).getString("id"));
		childViewModel.setValue("scenario", scenario == null ? null : ((DynamicObject) scenario).getString("id"));
		childViewModel.setValue("year", year == null ? null : ((DynamicObject) year).getString("id"));
		childViewModel.setValue("period", period == null ? null : ((DynamicObject) period).getString("id"));
		childViewModel.endInit();
	}

	private void checkUpChk() {
		List<String> otherDim = Lists.newArrayList("model", "scenario", "year", "period", "currency");
		Map<String, String> map = getCurrentFilterParam(otherDim, "number");

		// A null map means the filter dimensions are not all chosen, so no check runs.
		if (map == null) {
			getView().showTipNotification( ResManager.loadKDString("请先选择维度成员。", "ReportListPlugin_57", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		// A scheme that is not a DynamicObject gives id 0.
		long cslschemeId = getModel().getValue("cslscheme") instanceof DynamicObject ? ((DynamicObject) getModel().getValue("cslscheme")).getLong("id") : 0;
		QFilter filter = new QFilter("id", "in", getSelectedPks());
		// In the cycle-table status view, complete and committed reports are left out of the
		// check.
		if(isCycleTablesView() && isShowCTStatus()) {
			filter.and("reportstatus", "not in", new String[]{ReportStatusEnum.COMPLETE.status(), ReportStatusEnum.COMMIT.status()});
		}
		DynamicObjectCollection reportlist = QueryServiceHelper.query("bcm_reportlistentity", "entity,template,cycletable,template.id,template.number", new QFilter[]{ filter });

		CalContext ctx = new CalContext(map.get("model"), null, map.get("year"), map.get("period"), map.get("scenario"),
				map.get("currency"));
		ctx.setProperty("selecttemplatelist", reportlist);
		ctx.setProperty("cslSchemeId", cslschemeId);
		ctx.setProperty("reporttype", ReportServiceHelper.getReportType(isCsl(), isCWPReport(),isFromReportQuery()));
		ctx.setProperty("clickCheck", true);
		// A check task is created only when some selected report remains. For example, templates
		// T1 and T2 give batchChkTmp "T1,T2".
		if (org.apache.commons.collections.CollectionUtils.isNotEmpty(reportlist)) {
			ctx.setProperty("batchChkTmp", reportlist.stream().map(t -> t.getString("template.number")).collect(Collectors.joining(",")));
			ChkCheckTaskHelper.createTask(getPlugin(), Collections.singletonList(ctx), 2);
		}
	}


	/**
	 * 编制非财务信息 页签
	 */
	private void openNoFinanaialPage(DynamicObject template, String menuPageID, IFormView parentView) {
		BaseShowParameter base = new BaseShowParameter();
		base.setPageId(menuPageID);
		base.setFormId("bcm_nofinancialentity");
		base.setParentPageId(parentView.getPageId());
		Long NoFinanaialPK = getNoFinanaialPK(template);
		// Only a non-zero pk opens an existing record in edit mode with its report id. Otherwise
		// the form opens without a pk.
		if (NoFinanaialPK.longValue() != 0) {
			base.setPkId(NoFinanaialPK);
			base.setStatus(OperationStatus.EDIT);
			base.setCustomParam("reportid", template.getLong("report.id"));
		}
		base.setParentFormId(parentView.getEntityId());
		base.setCustomParam("listid", template.getLong("id"));
		base.setCustomParam("template_id", template.getLong("template.id"));
		base.setCustomParam("listPageID", getView().getPageId());
		base.setCustomParam("dimensionPk", getDimensionPK(template));

		base.setCaption(String.format( ResManager.loadKDString("编制非财务信息-%s", "ReportListPlugin_58", "fi-bcm-formplugin", new Object[0]), template.getString("template.name")));
		XkMergeUtils.setNewTabPage(getView().getFormShowParameter().getAppId(), parentView, base);
		parentView.showForm(base);
		getView().sendFormAction(parentView);
	}

	private void openMultTabReportProcessPage(DynamicObject[] templates) {
		if (templates == null) return;
		List<DynamicObject> notFinList = new ArrayList<>();
		List<DynamicObject> finList = new ArrayList<>();
		for (DynamicObject template : templates) {
			boolean isfintemplate = template.getBoolean("template.isfintemplate");
			boolean isoldtemplate = template.getBoolean("template.isoldtemplate");
			// One old-format template aborts the whole batch after the tip. Nothing is opened, not
			// even templates already sorted into the lists.
			if(isoldtemplate){
				SaveTemplateUtil.showOldTemplateTips(getModelId(),getView());
				return;
			}
			if (isfintemplate) {
				finList.add(template);
			} else {
				notFinList.add(template);
			}
		}
		/*
		 * 处理打开【非财务模板】的逻辑
		 */
		handleOpenNotFinTemplate(notFinList);
		/*
		 * 构建多页签
		 */
		LinkedHashMap<Long, List<DynamicObject>> linkedHashMap = TemplateUtil.groupTemplate(finList, isSelectEntityTab());
		if (linkedHashMap != null) {
			linkedHashMap.forEach((k, v) -> handleOpenFinTemplate(v));
		}
	}

	/**
	 * 打开：<br>
	 * 1.按模板排序，选多个模板打开一个“报表编制”多页签窗口，双击一个 模板只打开一个页签<br>
	 * 2.按实体排序，选多个实体打开一个“报表编制”多页签窗口，双击一个 实体只打开一个页签<br>
	 *
	 * @param templates
	 *            被选中的多个模板
	 */
	private void handleOpenFinTemplate(Collection<DynamicObject> templates) {
		AbstractReportPostman postman = null;
		Long templateId = null;
		for (DynamicObject template : templates) {
			// The postman is built from the first template of the group, so all templates in one
			// group must share its sort mode.
			if (templateId == null) {
				templateId = template.getLong("template.id");
			}
			if (postman == null) {
				postman = ReportPostmanFactory.getReportPostman(isSelectEntityTab(), template);
			}
			// The pair key is the tab axis. Sorting by entity makes one tab per template (key
			// template.id). Otherwise there is one tab per entity (key entity.id). The report id
			// is always the value.
			if(postman.isSortByEntity()){
				postman.addPair(template.get("template.id"), template.get("report.id"));
			} else {
				postman.addPair(template.get("entity.id"), template.get("report.id"));
			}
			postman.addReportListId(template.getLong("id"));

		}
		if (postman != null) {
			// 同一个模板的多页签，页面标识为模板id，按实体排序 则为实体id
			String menuPageID = getMenuPageId(postman);
			// This defaults to the page id. The report-processing branch below replaces it with
			// "bcm_reportlist", so all processing windows share one mutex key while query windows
			// stay per page.
			String mutexisolation = menuPageID;
			String openPageId  = "";
			// The cached form id is kept only while the window for this menuPageID still exists
			// under the main view. Otherwise model parameter CM055 picks the form again: true
			// gives bcm_unrefreshreport, false gives bcm_cslreportprocess. The choice is cached
			// for later opens.
			String cacheOpenPageId = getPageCache().get("openPageId");
			// 页面缓存可互斥页面是否为空
			if(StringUtils.isNotEmpty(cacheOpenPageId)&& getView() != null && getView().getMainView() != null
					&& getView().getMainView().getView(menuPageID) != null){
				openPageId = cacheOpenPageId;
			} else if(ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()),"CM055")){
				openPageId = "bcm_unrefreshreport";
				getPageCache().put("openPageId",openPageId);
			} else {
				openPageId = "bcm_cslreportprocess";
				getPageCache().put("openPageId",openPageId);
			}
			IFormView mainPageView = getView().getMainView();
			IFormView parentView = getView().getParentView();
			// The two lock probes run only without the new portal and with a main view. The open
			// lock at the next step is taken in every case.
			if (!ParameterService.isSupportNewPortal() && getView().getMainView() != null) {
				if (!BcmDLockUtil.tryOpenReport(menuPageID) || !BcmDLockUtil.tryOpenReportWhenSave(menuPageID)) {
					getView().showTipNotification( ResManager.loadKDString("前一报表操作未完成，界面已锁定，请刷新浏览器页面后重试。", "ReportListPlugin_134", "fi-bcm-formplugin", new Object[0]));
					return;
				}
			}
			BcmDLockUtil.lockOpenReport(menuPageID);
			// An open window with this page id is reused. Each plugin that implements
			// IIncreaseReportTab gets the postman and appends its reports as new tabs, instead of
			// a second window opening.
			if (mainPageView != null && mainPageView.getView(menuPageID) != null) {
				IFormView childFormView = mainPageView.getView(menuPageID);
				childFormView.activate();
				// 多页签已存在，将页数追加到页签
				FormViewPluginProxy pluginProxy = childFormView.getService(FormViewPluginProxy.class);
				// postman is reassigned in the loop above, so the lambda needs this effectively
				// final copy.
				AbstractReportPostman pm = postman;
				pluginProxy.getPlugIns().forEach((e)->{
					if(IIncreaseReportTab.class.isAssignableFrom(e.getClass())) {
						((IIncreaseReportTab)e).increaseReportTab(pm);
					}
				});
				getView().sendFormAction(childFormView);
			} else {
				FormShowParameter formShowParameter = new FormShowParameter();
				// The selected tree node may be absent from the cache, and then null is passed.
				String selectedNodeId = getPageCache().get("entityselectedNodeId");
				formShowParameter.setCustomParam("ruleentity", selectedNodeId);
				// 是否是查询状态
				formShowParameter.setCustomParam("isonlyquery", String.valueOf(!isLeafPeriod() || isFromReportQuery()));
				formShowParameter.setCustomParam("isselectentitytab",isSelectEntityTab());
				formShowParameter.setPageId(menuPageID);
				// openway is passed only when true, so receivers must treat its absence as false.
				if(isOpenWay){
					formShowParameter.setCustomParam("openway",isOpenWay);
				}
				if (isFromReportQuery()) {
					formShowParameter.setFormId(openPageId);
					String moduleName =  ResManager.loadKDString("报表查询", "ReportListPlugin_62", "fi-bcm-formplugin", new Object[0]);
					String caption = getOpenFormDynamicObject(postman).getString("name");
					formShowParameter.setCustomParam("processtype", "query");
					formShowParameter.setCaption(surgeCaption(moduleName, caption,postman));
				} else {
					formShowParameter.setFormId(openPageId);
					String moduleName =  ResManager.loadKDString("报表编制", "ReportListPlugin_63", "fi-bcm-formplugin", new Object[0]);
					DynamicObject entity = getOpenFormDynamicObject(postman);
					DynamicObject model = (DynamicObject) getModel().getValue("model");
					String number = model.getString("number");
					formShowParameter.setCustomParam("model_number",number);
					formShowParameter.setCaption(surgeCaption(moduleName, entity.getString("name"), postman));

					if(postman.isSortByEntity()){
						formShowParameter.setCustomParam("orgpermvalue",getOrgMemberPerm(entity.getString("id")).toString());
					}else{
						// Here the postman is not sorted by entity, so each pair was keyed by
						// entity id. The first pair therefore gives the entity for the permission
						// lookup. The list is never empty, because postman is only non-null after
						// at least one addPair.
						formShowParameter.setCustomParam("orgpermvalue",getOrgMemberPerm(((Pair) postman.getPairs().get(0)).p1.toString()).toString());
					}
					formShowParameter.setCustomParam("processtype", "rpt");
					formShowParameter.setCustomParam("menutype", "report");
					mutexisolation = "bcm_reportlist";
				}
				formShowParameter.setCustomParam("KEY_MODEL_ID", Long.toString(getModelId()));
				formShowParameter.setCustomParam("mutexisolation", mutexisolation);
				// The whole postman is passed to the opened form in serialized bytes.
				formShowParameter.setCustomParam("reportpostman", ObjectSerialUtil.toByteSerialized(postman));
				if (isCM() && getModel().getValue("cslscheme") != null) {
					formShowParameter.setCustomParam("cslscheme", ((DynamicObject) getModel().getValue("cslscheme")).getString("id"));
				}
				formShowParameter.setCustomParam("listPageID", getView().getPageId());
				formShowParameter.setCustomParam("groupId", getPageCache().get("groupId"));
				// The quit_process close callback is registered only outside the XkEpm
				// integration.
				if(!IntergrationUtil.isXkEpm()){
					formShowParameter.setCloseCallBack(new CloseCallBack(this, "quit_process"));
				}
				// The window opens under the parent view only when both the parent view and the
				// main view exist. Otherwise it opens from this view.
				if (parentView != null && mainPageView != null) {
					formShowParameter.setParentPageId(parentView.getPageId());
					formShowParameter.setParentFormId(parentView.getEntityId());
					XkMergeUtils.setNewTabPage(getView().getFormShowParameter().getAppId(), parentView, formShowParameter);
					parentView.showForm(formShowParameter);
					getView().sendFormAction(parentView);
				} else {
					XkMergeUtils.setNewTabPage(getView().getFormShowParameter().getAppId(), getView(), formShowParameter);
					getView().showForm(formShowParameter);
				}
			}
		}
	}

	protected String surgeCaption(String moduleName, String caption, AbstractReportPostman postman) {
		// For multi-period opens the caption includes the period name, as "module-period :
		// caption".
		if(isOpenMultiPeriodReport){
			String modelNum = getModelNum();
			return String.format("%s-%s : %s", moduleName,
					MemberReader.findPeriodMemberById(modelNum, (Long) postman.getPeriodPK()).getName(), caption);
		}
		return moduleName + " : " + caption;
	}

	/**
	 * 获取要打开的表单所需对象
	 */
	protected DynamicObject getOpenFormDynamicObject(AbstractReportPostman pm){

		DynamicObject entity = QueryServiceHelper.queryOne(pm.getTabSort().getEntityNumber(),
				"name,id,number",
				new QFilter[]{new QFilter("id","=", ConvertUtil.convertObjToLong(pm.getSortViewPK()))});

		// Template rows are returned as queried. For other rows, filterVersionOrgTree runs only
		// when year, period and scenario are all set. The queried row is returned either way.
		if("bcm_templateentity".equals(pm.getTabSort().getEntityNumber())){
			return entity;
		}

		DynamicObject year = (DynamicObject)getModel().getValue("year");
		DynamicObject period = (DynamicObject)getModel().getValue("period");
		DynamicObject scene = (DynamicObject)getModel().getValue("scenario");
		DynamicObjectCollection dys = new DynamicObjectCollection();
		dys.add(entity);
		if(year != null && period != null && scene != null){
			EntityVersioningUtil.filterVersionOrgTree(dys,getModelId(),year.getLong("id"),period.getLong("id"),scene.getLong("id"));
			return entity;
		}else {
			return entity;
		}

	}

	/**
	 * 处理非财务模板的打开逻辑
	 *
	 * @param templates
	 *            非财务模板
	 */
	private void handleOpenNotFinTemplate(List<DynamicObject> templates) {
		IFormView mainPageView = getView().getMainView();
		IFormView parentView = getView().getParentView();
		for (DynamicObject template : templates) {
			// One tab per template and entity pair under the parent page. Both the main view and
			// the parent view must be non-null here.
			String menuPageID = template.get("template.id") + parentView.getPageId() + template.getLong("entity.id");
			if (mainPageView.getView(menuPageID) == null) {
				openNoFinanaialPage(template, menuPageID, parentView);
			} else {
				IFormView childFormView = mainPageView.getView(menuPageID);
				childFormView.activate();
				getView().sendFormAction(childFormView);
			}
		}
	}

	/**
	 * 动态获取唯一页面标识
	 */
	protected String getMenuPageId(AbstractReportPostman pm) {
		// Under the new portal a random UUID is part of the id, so every open gets a distinct page
		// id and the reuse check further down never matches. Without the new portal the id is
		// deterministic, so opening the same selection again reuses its window.
		if (ParameterService.isSupportNewPortal()) {
			return getMenuPagePrefix() + UUID.randomUUID() + (pm.isSortByEntity() ? pm.getEntityPK(null) : pm.getTemplatePK(null))
					+ getView().getPageId() + isolationByPageFilterInfo(pm);
		}
		return getMenuPagePrefix() + (pm.isSortByEntity() ? pm.getEntityPK(null) : pm.getTemplatePK(null)) + getView().getPageId()
				+ isolationByPageFilterInfo(pm);
	}

	/**
	 * 通过页面过滤信息隔离
	 */
	private String isolationByPageFilterInfo(AbstractReportPostman pm) {
		String modelNum = ((DynamicObject)getModel().getValue("model")).getString("number");
		// Scenario, year, period and currency numbers are joined with '-'. For example "ACT",
		// "FY", "P1" and "CNY" give "ACT-FY-P1-CNY". The same template or entity under other
		// filters therefore gets its own page. The model must be selected, or this dereferences
		// null.
		List<String> otherDim = Lists.newArrayList( MemberReader.findScenaMemberById(modelNum, (Long)pm.getScenarioPK()).getNumber(),
				MemberReader.findFyMemberById(modelNum, (Long)pm.getYearPK()).getNumber(),
				MemberReader.findPeriodMemberById(modelNum, (Long)pm.getPeriodPK()).getNumber(),
				MemberReader.findCurrencyMemberById(modelNum, (Long)pm.getCurrencyPK()).getNumber());
		return Joiner.on('-').join(otherDim);
	}

	private String getMenuPagePrefix() {
		// The prefixes keep entity-keyed and template-keyed page ids from colliding when the ids
		// are numerically equal.
		return isSelectEntityTab() ? "Prefix_Ent_" : "Prefix_Template_";
	}

	@Override
	@SdkDeprecated
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		Object data = evt.getReturnData();
		DynamicObject modelDy = (DynamicObject) this.getModel().getValue("model");
		DynamicObject sceneDy = (DynamicObject) this.getModel().getValue("scenario");
		DynamicObject yearDy = (DynamicObject) this.getModel().getValue("year");
		DynamicObject periodDy = (DynamicObject) this.getModel().getValue("period");
		switch (actionId) {
			case "convert_confirm":
				if (data != null) {
					ReportConvertParam convertParam = (ReportConvertParam) data;
					List<Pair<Long, String>> cvtPaths = convertParam.getCvtPath();
					DynamicObject selectorg = getSelectedEntity();
					// If no entity is selected, the callback returns before any convert context is
					// built or any task is created.
					if (selectorg == null) {
						return;
					}
					Long yearId = yearDy.getLong("id");
					Long periodId = periodDy.getLong("id");
					Pair<Long, String> entity = Pair.onePair(selectorg.getLong("id"), selectorg.getString("number"));
					// The convert paths are narrowed to the selected entity, year and period
					// before they go into the context.
					List<Pair<Long, String>> nowPaths = ConvertServiceHelper.getCurrectCvtPath(cvtPaths, entity.p1, yearId, periodId);
					ExecuteContext covertCtx = ReportMergeTaskHelper.getReportCovertContext(Pair.onePair(modelDy.getLong("id"), modelDy.getString("number")),
							Pair.onePair(sceneDy.getLong("id"), sceneDy.getString("number")), Pair.onePair(yearId, yearDy.getString("number")),
							Pair.onePair(periodId, periodDy.getString("number")), entity);
					covertCtx.setNowPaths(nowPaths);
					covertCtx.setCvtScope(convertParam.getCvtScope());
					// 单节点角度执行业务规则时，检查没有维护折算前币种到折算币种的汇率
					if (ConvertServiceHelper.isSingleOrgConvert(convertParam.getCvtScope())) {
						if (ConvertUtil.checkFromReportAndNoExchange(covertCtx)) {
							this.getView().showConfirm(ResManager.loadKDString("没有维护折算前币种到折算币种的汇率，确认继续执行折算(业务规则)？", "ReportConvertPlugin_4", "fi-bcm-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("confirm_continuebizrule", this));
							// The convert context is serialized into the page cache under
							// "covertctx" because the user's answer to the confirm box arrives
							// later, in the "confirm_continuebizrule" callback, after this request
							// has ended.
							getPageCache().putBigObject("covertctx", ObjectSerialUtil.toByteSerialized(covertCtx));
							// Leaving the switch here means createTask is not called yet. The task
							// is started only after the user answers the confirm box.
							break;
						}
					}
					ReportMergeTaskHelper.createTask(this, covertCtx, "2");
				}
				break;
			case "quit_process":
				if (data != null) {
					Map<Long, Map<String, Object>> refleshRecords = (Map<Long, Map<String, Object>>) data;
					Set<Long> ids = new HashSet<>(refleshRecords.size());
					refleshRecords.keySet().forEach(id -> {
						ids.add(id);
					});
					if (!ids.isEmpty()) {
						try {
							// If the first id in the set is 0, the list is only refreshed. Nothing
							// is loaded, updated or saved.
							if (ids.iterator().next() == 0L) {
								refreshList();
								break;
							}
							Map<Object, DynamicObject> reportlists = BusinessDataServiceHelper.loadFromCache(ids.toArray(), "bcm_reportlistentity");
							// 用返回的字段值更新缓存中加载的报表记录后保存
							reportlists.entrySet().forEach(entry -> {
								refleshRecords.get(entry.getKey()).entrySet().forEach(field -> {
									entry.getValue().set(field.getKey(), field.getValue());
								});
							});
							// This new object is created only to supply the entity type for
							// BusinessDataWriter.save. It is not saved itself.
							DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_reportlistentity");
							BusinessDataWriter.save(dynamicObject.getDataEntityType(), reportlists.values().toArray());
							this.doRefreshBillList(new QFilter("groupid", "=", gainGroupId()));
						} catch (Exception e) {
							this.refreshList();
						}
					}
				}
				break;
			case "bcm_confirm_copyhis":
				callbackCopyHis(evt);
				break;
			case "copy_data":
				if (data != null) {
					this.getView().showSuccessNotification(data.toString(), 3000);
				}
				break;
			case "openMultiPeriodReport":
				if (data != null) {
					ListSelectedRowCollection rows = (ListSelectedRowCollection) data;
					// Lists.transform gives a lazy view. Each row's primary key is cast to Long
					// when it is read.
					List<Long> periods = Lists.transform(rows, (ListSelectedRow row) -> (Long) row.getPrimaryKeyValue());
					openMultiPeriodReport(periods);
				}
				break;

			case "commit_callback":
				if (data != null) {
					this.templatesStatusClickEvent("baritemap_submit", (Map<String, String>) data);
				}
				break;
			case "sendback_callback":
				if (data != null) {
					this.templatesStatusClickEvent("baritemap_return", (Map<String, String>) data);
				}
				break;
			case "mergeTaskCloseBack":
				if (data != null) {
					String yearNum = yearDy.getString("number");
					String periodNum = periodDy.getString("number");
					// The task result arrives as JSON under "taskinfo". All fields read below sit
					// under its "data" object.
					String taskInfoJson = (String) ((Map) data).get("taskinfo");
					JSONObject taskInfo = JSONObjectUtil.parseObjectOrder(taskInfoJson);
					String orgName = taskInfo.getJSONObject("data").getString("orgName");
					boolean isContainNotMergeMember = taskInfo.getJSONObject("data").getBoolean("isContainNotMergeMember");
					JSONArray successTmpArray = taskInfo.getJSONObject("data").getJSONArray("successTmp");
					// The successful template numbers are joined with single spaces and used as
					// the fourth log argument.
					String successTmpNumberJoin = String.join(" ", successTmpArray.toJavaList(String.class));

					if (taskInfo.getJSONObject("data").getBoolean("success")) {
						this.getView().showSuccessNotification(ResManager.loadKDString("按报表合并汇总完成。", "ReportListPlugin_106", "fi-bcm-formplugin"));
						if (isContainNotMergeMember) {
							this.writeMultiLangLog(
									new OpNameMultiLangEnumBridge("按表合并汇总", "ReportListPlugin_127", "fi-bcm-formplugin", "reportmerge"),
									new OPDescMultiLangEnumBridge("%1$s %2$s %3$s模板：%4$s 按表合并汇总失败, 包含不参与合并的数据。",
											"ReportListPlugin_167", "fi-bcm-formplugin",
											new String[] { yearNum, periodNum, orgName, successTmpNumberJoin }));
						} else {
							this.writeMultiLangLog(
									new OpNameMultiLangEnumBridge("按表合并汇总", "ReportListPlugin_127", "fi-bcm-formplugin", "reportmerge"),
									new OPDescMultiLangEnumBridge("%1$s %2$s %3$s 模板：%4$s 按表合并汇总成功。", "ReportListPlugin_128",
											"fi-bcm-formplugin", new String[] { yearNum, periodNum, orgName, successTmpNumberJoin }));
						}
					} else {
						JSONArray numberArray = taskInfo.getJSONObject("data").getJSONArray("number");
						StringBuilder allErrorMsg = new StringBuilder();
						// Each template number gets one line holding the same reason text, and
						// lines are separated by CRLF.
						numberArray.forEach(num -> allErrorMsg.append(num).append(":")
								.append(ResManager.loadKDString("编制状态为“编制完成”或“已上报”，不可合并。", "ReportListPlugin_109", "fi-bcm-formplugin"))
								.append("\r\n"));
						String msg = ResManager.loadKDString("按报表合并汇总，存在未汇总的模板详情。", "ReportListPlugin_108", "fi-bcm-formplugin");
						this.getView().showMessage(msg, allErrorMsg.toString(), MessageTypes.Default);
						String errorTmpNumberJoin = String.join(" ", numberArray.toJavaList(String.class));

						if (isContainNotMergeMember) {
							this.writeMultiLangLog(
									new OpNameMultiLangEnumBridge("按表合并汇总", "ReportListPlugin_127", "fi-bcm-formplugin", "reportmerge"),
									new OPDescMultiLangEnumBridge("%1$s %2$s %3$s模板：%4$s 按表合并汇总成功, 包含不参与合并的数据。",
											"ReportListPlugin_166", "fi-bcm-formplugin",
											new String[] { yearNum, periodNum, orgName, errorTmpNumberJoin }));
						} else {
							this.writeMultiLangLog(
									new OpNameMultiLangEnumBridge("按表合并汇总", "ReportListPlugin_127", "fi-bcm-formplugin", "reportmerge"),
									new OPDescMultiLangEnumBridge("%1$s %2$s %3$s 模板：%4$s 按表合并汇总失败。", "ReportListPlugin_129",
											"fi-bcm-formplugin", new String[] { yearNum, periodNum, orgName, errorTmpNumberJoin }));
						}
					}
				}
				break;
			case "calculateTaskCloseBack":
            case "convertTaskCloseBack":
				if (data != null) {
					// One branch serves both calculate and convert. The action id selects the
					// display name and, below, the log entry.
					String opName = actionId.equals("convertTaskCloseBack") ? ResManager.loadKDString("折算", "ReportListPlugin_65", "fi-bcm-formplugin") : ResManager.loadKDString("计算", "ReportListPlugin_66", "fi-bcm-formplugin");
					String taskInfoJson = (String) ((Map) data).get("taskinfo");
					JSONObject taskInfo = JSONObjectUtil.parseObjectOrder(taskInfoJson);
					Map<String, String> param = getCurrentFilterParam(Lists.newArrayList("scenario", "year", "period"), "number");
					// With no selected entity the org part stays empty, giving a prefix such as
					// "S1|Y1|P1|： ".
					String orgNum = "";
					DynamicObject selectedEntity = this.getSelectedEntity();
					if (selectedEntity != null)
						orgNum = selectedEntity.getString("number");
					// The prefix joins scenario, year and period numbers and the org number with
					// "|". For example, "S1|Y1|P1|E01： ".
					StringBuilder tips = new StringBuilder(String.format("%1$s|%2$s|%3$s|%4$s： ", param.get("scenario"), param.get("year"), param.get("period"), orgNum));

					if (taskInfo.getJSONObject("data").getBoolean("success")) {
						tips.append(String.format(ResManager.loadKDString("报表%s成功。", "ReportListPlugin_67", "fi-bcm-formplugin"), opName));
						this.getView().showSuccessNotification(tips.toString());
						// The English operation keys are "covert" and "calculate", spelled as they
						// stand.
						String opName_En = actionId.equals("convertTaskCloseBack") ? "covert" : "calculate";
						if (actionId.equals("convertTaskCloseBack")) {
							this.writeMultiLangLog(
									new OpNameMultiLangEnumBridge("折算", "ReportListPlugin_65", "fi-bcm-formplugin", opName_En),
									new OPDescMultiLangEnumBridge("%1$s|%2$s|%3$s|%4$s： 报表%5$s成功。", "ReportListPlugin_671",
											"fi-bcm-formplugin", new String[] { param.get("scenario"), param.get("year"),
													param.get("period"), orgNum, opName }));
						} else {
							this.writeMultiLangLog(
									new OpNameMultiLangEnumBridge("计算", "ReportListPlugin_66", "fi-bcm-formplugin", opName_En),
									new OPDescMultiLangEnumBridge("%1$s|%2$s|%3$s|%4$s： 报表%5$s成功。", "ReportListPlugin_671",
											"fi-bcm-formplugin", new String[] { param.get("scenario"), param.get("year"),
													param.get("period"), orgNum, opName }));
						}
					} else {
						String msg = taskInfo.getJSONObject("data").getString("msg");
						tips.append(String.format(ResManager.loadKDString("报表%s失败。", "ReportListPlugin_69", "fi-bcm-formplugin"), opName));
						this.getView().showMessage(tips.toString(), msg, MessageTypes.Default);
						String opName_En = actionId.equals("convertTaskCloseBack") ? "covert" : "calculate";
						if (actionId.equals("convertTaskCloseBack")) {
							this.writeMultiLangLog(
									new OpNameMultiLangEnumBridge("折算", "ReportListPlugin_65", "fi-bcm-formplugin", opName_En),
									new OPDescMultiLangEnumBridge("%1$s|%2$s|%3$s|%4$s： 报表%5$s失败。", "ReportListPlugin_691",
											"fi-bcm-formplugin", new String[] { param.get("scenario"), param.get("year"),
													param.get("period"), orgNum, opName }));
						} else {
							this.writeMultiLangLog(
									new OpNameMultiLangEnumBridge("计算", "ReportListPlugin_66", "fi-bcm-formplugin", opName_En),
									new OPDescMultiLangEnumBridge("%1$s|%2$s|%3$s|%4$s： 报表%5$s失败。", "ReportListPlugin_691",
											"fi-bcm-formplugin", new String[] { param.get("scenario"), param.get("year"),
													param.get("period"), orgNum, opName }));
						}
					}
				}
				break;
			case "chkTask":
				if (data != null) {
					String taskInfoJson = (String) ((Map) data).get("taskinfo");
					JSONObject taskInfo = JSONObjectUtil.parseObjectOrder(taskInfoJson);
					JSONObject custData = taskInfo.getJSONObject("data");
					// Keys have the form "p1|p2", matching the result pairs. Each value lists the
					// org name, number and name at indexes 0, 1 and 2.
					Map<String, List<String>> map = getChklogMessageMap();
					String yearNum = ((DynamicObject) this.getModel().getValue("year")).getString("number");
					String periodNum = ((DynamicObject) this.getModel().getValue("period")).getString("number");
					this.getView().showSuccessNotification(ResManager.loadKDString("勾稽检查完成。", "ReportListPlugin_25", "fi-bcm-formplugin"));
					String chkResult = custData.getString("result");
					Map<Pair<Long, Long>, CheckResultenum> result = null;
					// An empty result skips deserialization, so every report in the map is logged
					// as failed below.
					if (StringUtils.isNotEmpty(chkResult)) {
						try {
							result = (Map<Pair<Long, Long>, CheckResultenum>) ObjectSerialUtil.deSerializedBytes(chkResult);
							result.forEach((k, v) -> {
								if (v.getIndex() == CheckResultenum.FAIL.getIndex() || v.getIndex() == CheckResultenum.SUCCESS.getIndex()
										|| v.getIndex() == CheckResultenum.NOFORMULA.getIndex()) {
									List<String> msgList = map.get(k.p1 + "|" + k.p2);
									if (msgList != null) {
										String orgName = msgList.get(0);
										String number = msgList.get(1);
										String name = msgList.get(2);
										if (v.getIndex() == CheckResultenum.FAIL.getIndex()) {
											this.writeMultiLangLog(
													new OpNameMultiLangEnumBridge("勾稽检查", "ReportListPlugin_26", "fi-bcm-formplugin", "chcheck"),
													new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s，勾稽检查失败。",
															"ReportListPlugin_159", "fi-bcm-formplugin", OPDescMultiLangEnumBridge
																	.genBridgeArgs(new String[] { yearNum, periodNum, orgName, number, name })));
										}
										// NOFORMULA is logged the same way as SUCCESS.
										if (v.getIndex() == CheckResultenum.SUCCESS.getIndex()
												|| v.getIndex() == CheckResultenum.NOFORMULA.getIndex()) {
											this.writeMultiLangLog(
													new OpNameMultiLangEnumBridge("勾稽检查", "ReportListPlugin_26", "fi-bcm-formplugin", "checkup"),
													new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s，勾稽检查成功。",
															"ReportListPlugin_160", "fi-bcm-formplugin", OPDescMultiLangEnumBridge
																	.genBridgeArgs(new String[] { yearNum, periodNum, orgName, number, name })));
										}
										// Each report that gets a log entry here is removed from
										// the map, so the loop after this one logs only the
										// reports that were not handled here.
										map.remove(k.p1 + "|" + k.p2);
									}
								}
							});
						} catch (Exception e) {
						}
					}
					// Every entry still in the map is logged as a failed check. This covers
					// reports with no result, reports whose result is not FAIL, SUCCESS or
					// NOFORMULA, and all reports when the result is empty or cannot be
					// deserialized. Entries removed before an exception stay removed.
					map.forEach((k, v) -> {
						String orgName = v.get(0);
						String number = v.get(1);
						String name = v.get(2);
						this.writeMultiLangLog(
								new OpNameMultiLangEnumBridge("勾稽检查", "ReportListPlugin_26", "fi-bcm-formplugin", "checkup"), new OPDescMultiLangEnumBridge(
										"%1$s %2$s %3$s %4$s %5$s，勾稽检查失败。", "ReportListPlugin_159", "fi-bcm-formplugin",
										OPDescMultiLangEnumBridge.genBridgeArgs(new String[] { yearNum, periodNum, orgName, number, name })));
					});
					refreshBillListWithSelectRows("chkTask");
				}
				break;
			case "rpaexecuteparam": {
				// A notification is shown only when the returned value equals "Start_RPA_OK"
				// exactly.
				if (data != null && "Start_RPA_OK".equals(data))
    			    this.getView().showSuccessNotification(ResManager.loadKDString("报表机器人启动成功。", "ISRpaExecuteParamPlugin_9", "fi-bcm-formplugin"));
				break;
			}
			case "mergeByTemplate": {
				if (data != null) {
                    execMergeByTemplate((Pair<Boolean, Boolean>) data);
				}

				break;
			}
			case "stageop":
				stageOp(evt);
				break;
			case "olap_import": {
				// Only the "btnlog" return opens the import log view. Any other return does
				// nothing.
				if ("btnlog".equals(data)) {
					showOlapImportLogView();
				}

				break;
			}
			case "completetaskcloseback":
				taskCompleteCallback(evt);
				break;
			case "bcm_confirm_getdata":
				DataCollectUtil.datacollectAfterConfirmClearData(evt.getReturnData(),
						this.getPageCache(), () -> { // 确认框需要执行的操作
							// The primary keys are kept in the page cache as serialized bytes.
							// Data collection runs only if they are present when the clear-data
							// confirmation completes.
							if (this.getPageCache().get("PKS") != null) {
								Object[] PKS = (Object[]) ObjectSerialUtil
										.deSerializedBytes(this.getPageCache().get("PKS"));
								dataCollect(PKS);
							}
						});
				break;
		}
	}

    /**
     * 任务完成回调
     */
    public void taskCompleteCallback(ClosedCallBackEvent e) {
        // The return data must be a map. Its "taskinfo" entry is a JSON TaskInfo, and the result
        // is shown only once the task has ended.
        if (e.getReturnData() != null) {
            Object returnData = e.getReturnData();
            Map<String, Object> result = (Map)returnData;
            if (result.containsKey("taskinfo")) {
                String taskInfoStr = (String)result.get("taskinfo");
                if (kd.bos.util.StringUtils.isNotEmpty(taskInfoStr)) {
                    TaskInfo taskInfo =
                        SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                    if (taskInfo.isTaskEnd()) {
                        String data = taskInfo.getData();
                        String operate = this.isCycleTablesView() && this.isShowCTStatus()
                            ? ResManager.loadKDString("套表", "ReportListPlugin_98", "fi-bcm-formplugin", new Object[0])
                            : ResManager.loadKDString("报表", "ReportListPlugin_14", "fi-bcm-formplugin", new Object[0]);
                        // The task data is JSON whose "data" field holds the serialized
                        // OperationResult.
                        JSONObject dataObj = (JSONObject)JSONObject.parse(data);
                        OperationResult operationResult =
                            (OperationResult)ObjectSerialUtil.deSerializedBytes((String)dataObj.get("data"));
                        ShowOperationMsgUtil.showOperationResultMulti(operationResult, this.getView());
                        this.refreshBillListWithSelectRows("baritemap_ok");
                    }
                }
            }
        }
    }

    /**
     * 阶段提交、打回
     *
     * @param evt 打开的弹出页面关闭的参数
     */
    private void stageOp(ClosedCallBackEvent evt) {
        // A popup closed without data returns null, and nothing is done.
        Map<String, Object> resultMap = (Map<String, Object>)evt.getReturnData();
        if (resultMap == null) {
            return;
        }
        String opType = (String)resultMap.get("stageoptype");
        StageOpTypeEnum opEnum = StageOpTypeEnum.getEnumByCode(opType);
        // Any code other than BACK uses the commit button key, including a code that matches no
        // enum value.
        String itemKey = StageOpTypeEnum.BACK == opEnum ? "btn_stageback" : "btn_stagecommit";
        Map<String, Long> idParams = new HashMap<>(16);
        Map<String, String> numberParams = new HashMap<>(16);
        // beforeCheck fills both maps. If either is still empty, the check did not pass and
        // nothing is done.
        this.beforeCheck(idParams, numberParams, itemKey);
        if(idParams.isEmpty() || numberParams.isEmpty()) {
            return;
        }

        // The entity serves as the item's entity, as its org, and as the only entry in its org
        // list.
        FixedItem fixedItem = FixedItem.newOne(SimpleItem.newOne(idParams.get("model"),
                        numberParams.get("model")), SimpleItem.newOne(idParams.get("scenario"), numberParams.get("scenario")),
                SimpleItem.newOne(idParams.get("year"), numberParams.get("year")),
                SimpleItem.newOne(idParams.get("period"), numberParams.get("period")),
                SimpleItem.newOne(idParams.get("entity"), numberParams.get("entity")));
        fixedItem.setOrg(SimpleItem.newOne(idParams.get("entity"), numberParams.get("entity")));
        fixedItem.setOrgList(Collections.singletonList(SimpleItem.newOne(idParams.get("entity"),
                numberParams.get("entity"))));
        MemberReader.findEntityMemberById(idParams.get("model"), idParams.get("entity"));
        String opTypeText = "";
        String stageId = (String) resultMap.get("stageId");
        StringBuilder msg;
        // When a stage is given, its name is added to the message prefix.
        if(StringUtils.isNotBlank(stageId)){
            DynamicObject stage = StageServiceHelper.getStageById(LongUtil.toLong(stageId));
            msg=new StringBuilder(String.format("%1$s|%2$s|%3$s|%4$s|%5$s： ", numberParams.get("scenario"),
                    numberParams.get("year"), numberParams.get("period"),
                    numberParams.get("entity"), stage.getString("name")));
        }else {
            msg = new StringBuilder(String.format("%1$s|%2$s|%3$s|%4$s： ", numberParams.get("scenario"),
                    numberParams.get("year"), numberParams.get("period"),
                    numberParams.get("entity")));
        }

        // An unknown operation type runs nothing and writes no log.
        if (opEnum != null) {
            opTypeText = opEnum.getText();
            // Outside EC, the currency number is passed only when it is an effective PC number;
            // otherwise null is passed.
            if (!"EC".equals(resultMap.get("isEc"))) {
                String pcCurrencyNumber =
                    ConvertServiceHelper.isEffectPcNumber(numberParams.get("currency")) ? numberParams.get(
                        "currency") : null;
                resultMap.put("pcCurrencyNumber", pcCurrencyNumber);
            }
            ResultBox result = MethodOpProxy
                .createInstance(getBizAppId(),fixedItem.getModelNum(), this.getClass(), opEnum.getItem())
                .executeWithResult(() -> mergeService.stageOp(fixedItem, resultMap));
            OPDescMultiLangEnumBridge descBridge;
            if (result.isSuccess()) {
                msg.append(String.format(
                    ResManager.loadKDString("%s成功。", "ReportListPlugin_37", "fi-bcm-formplugin", new Object[0]),
                    opEnum.getText()));
                if(StringUtils.isNotBlank(stageId)){
                    DynamicObject stage = StageServiceHelper.getStageById(LongUtil.toLong(stageId));
                    descBridge = new OPDescMultiLangEnumBridge("%1$s|%2$s|%3$s|%4$s|%5$s： %6$s成功。",
                            "ReportListPlugin_373", "fi-bcm-formplugin",
                            new String[] {(numberParams.get("scenario")), numberParams.get("year"),
                                    numberParams.get("period"), numberParams.get("entity"),stage.getString("name"), opEnum.getText()});
                }else {
                    descBridge = new OPDescMultiLangEnumBridge("“%1$s”“%2$s”“%3$s”“%4$s”：%5$s成功。",
                            "ReportListPlugin_372", "fi-bcm-formplugin",
                            new String[] {(numberParams.get("scenario")), numberParams.get("year"),
                                    numberParams.get("period"), numberParams.get("entity"), opEnum.getText()});
                }
                getView().showSuccessNotification(msg.toString());
            } else {
                msg.append(String.format(
                    ResManager.loadKDString("%s失败。", "ReportListPlugin_59", "fi-bcm-formplugin", new Object[0]),
                    opEnum.getText()));
                List<MessageInfo> messageList = result.getMessageList();
                List<String> allErrors = messageList.stream().map(MessageInfo::getMessage).collect(Collectors.toList());
                // Each error message is shown on its own line as the detail.
                getView().showMessage(msg.toString(), Joiner.on("\n").join(allErrors), MessageTypes.Default);
                if(StringUtils.isNotBlank(stageId)){
                    DynamicObject stage = StageServiceHelper.getStageById(LongUtil.toLong(stageId));
                    descBridge = new OPDescMultiLangEnumBridge("%1$s|%2$s|%3$s|%4$s|%5$s： %6$s失败。%7$s",
                            "ReportListPlugin_592", "fi-bcm-formplugin",
                            new String[] {(numberParams.get("scenario")), numberParams.get("year"),
                                    numberParams.get("period"), numberParams.get("entity"), stage.getString("name"), opEnum.getText(), result.getMessageText()});
                }else {
                    descBridge = new OPDescMultiLangEnumBridge("%1$s|%2$s|%3$s|%4$s： %5$s失败。%6$s",
                            "ReportListPlugin_593", "fi-bcm-formplugin",
                            new String[] {(numberParams.get("scenario")), numberParams.get("year"),
                                    numberParams.get("period"), numberParams.get("entity"), opEnum.getText(), result.getMessageText()});
                }
            }
            // The log is written for both success and failure.
            writeMultiLangLog(OpNameMultiLangEnumBridge.genOpNameBridge(opEnum.getBridge(),opEnum.getCode()),
                    descBridge);
        }
    }

    /**
     * 打开多期间报表
     */
    private void openMultiPeriodReport(List<Long> periods){
       // The flag is set before the empty check, so it stays true even when nothing is opened.
       isOpenMultiPeriodReport = true;
        if (null == periods || periods.isEmpty()) {
            return;
        }
        DynamicObjectCollection periodsObj=QueryServiceHelper.query("bcm_periodmembertree",
                "name",new QFilter[]{new QFilter("id","in",periods)},"number");
        String periodsTemp="";
        if(periodsObj != null && !periods.isEmpty()){
            // Strips brackets and "PlainObject" from the collection's text so that only the period
            // names are left for the log message.
            periodsTemp=periodsObj.toString().replaceAll("(?:\\[|\\]|PlainObject)","");
        }
        DynamicObject[] templates = this.getSelectTemplates(true);
        Map<String, Long> filter = getF7id(null);
        List<Long> tmpIds = Arrays.stream(templates).map(t -> t.getLong("template.id"))
                .collect(Collectors.toList());
        // This table is built before the current period is removed from periods, so it still
        // covers the current period. It is keyed by period id and template id, and it filters the
        // records at 278.
        Table<Long, Long, Long> result = kd.fi.bcm.business.util.TemplateUtil.getRightTplIdByVBatchPeriod(getModelId(),
                filter.get("yearf7id"), periods, tmpIds, false);
        DynamicObject periodDyna = (DynamicObject)this.getModel().getValue(period);
        // Long.valueOf makes this call remove(Object) rather than remove(int index). It returns
        // true only if the current period was in the list. The caller's list is changed, so
        // periods from here on holds only the other periods.
        boolean includeCurrentPeriod = periods.remove(Long.valueOf(periodDyna.getLong("id")));
        // On the non-entity tab, entity ids are compared as strings, so "10" sorts before "9".
        Comparator<DynamicObject> cp = this.isSelectEntityTab()
                ? (d1, d2) -> d1.getString("template.number").compareTo(d2.getString("template.number"))
                : (d1, d2) -> d1.getString("entity.id").compareTo(d2.getString("entity.id"));
        // Within one key, records that the comparator calls equal are kept only once. On the
        // entity tab that means one record per template number; otherwise one per entity.id
        // string. A later put of an equal record is dropped. Keys sort naturally, so firstEntry at
        // 284 is the smallest key.
        TreeMultimap<String, DynamicObject> period2Templates = TreeMultimap.create(Ordering.natural(), cp);
        Map<String, DynamicObject> templateNumMap = new HashMap<>(templates != null ? templates.length : 10);
        if (null != templates) {
            for (DynamicObject t : templates) {
                templateNumMap.put(t.getString("template.number"), t);
                if (includeCurrentPeriod) {
                    period2Templates.put(this.packPeriodAndOrgKey(t), t);
                }
            }
        }
        if (!periods.isEmpty()) {
            Set<Long> templateIds = new HashSet<>(10);
            HashMultimap<Long, String> selectOrg2TmplMap = HashMultimap.create();
            Set<Long> selectOrgIds = new HashSet<>(8);
            for (DynamicObject t : templates) {
                selectOrgIds.add(t.getLong("entity.id"));
            }
            // Keys are the selected entity ids. The values become orgrange, so selected entities
            // that map to the same value share one query.
            Map<Long, Long> base2ShareOrgMap = getEntityBaseMemberIds(selectOrgIds);
            for (DynamicObject t : templates) {
                selectOrg2TmplMap.put(base2ShareOrgMap.get(t.getLong("entity.id")), t.getString("template.number"));
            }
            for (DynamicObject template : templates) {
                templateIds.add(template.getLong("template.id"));
            }
            Map<String, Long> templateNumber2Id = kd.fi.bcm.business.util.TemplateUtil.getTemplateNumbersByIds(templateIds);
            Set<Long> orgrange = new HashSet<>(base2ShareOrgMap.values());
            if (filter != null) {
                Map<Long, DynamicObject> org_curr = DimensionUtil.getCurrencyDynasByModelId(filter.get("modelf7id"),orgrange,
                        filter.get("yearf7id"),filter.get("periodf7id"));
                QFBuilder qf = new QFBuilder();
                qf.add("model", "=", filter.get("modelf7id"));
                qf.and("fyear", "=", filter.get("yearf7id"));
                qf.and("period", "in", periods);
                qf.and("scene", "=", filter.get("scenariof7id"));
                qf.add("template.number", "in", templateNumber2Id.keySet());
                boolean isEC = this.isSelectEC();
                String selector = this.getRptSelector();
                for (Long org : orgrange) {
                    QFBuilder qftemp = new QFBuilder();
                    qftemp.add("entity", "=", org);
                    // In EC mode each org uses its own currency from org_curr, so every org in
                    // orgrange needs an entry there. Otherwise the currency chosen in the filter
                    // is used.
                    qftemp.and("currency", "=",
                            isEC ? Long.valueOf(org_curr.get(org).getLong("id")) : filter.get("currencyf7id"));
                    qftemp.and(qf);
                    DynamicObjectCollection reportColls = QueryServiceHelper.query(ReportListPlugin.class.getName(),
                            "bcm_reportentity", selector, qftemp.toArray(),null);
                    for (DynamicObject rpt : reportColls) {
                        // Query rows are reshaped into report-list records so they sort and open
                        // the same way as the selected rows.
                        period2Templates.put(this.packPeriodAndOrgKey(rpt), this.trans2ReportListRecord(rpt));
                    }
                }
            }
            // Fills each period and org or template combination that has no saved report with a
            // placeholder copied from a selected row.
            aligningTemplate(period2Templates, periods, orgrange, templateNumMap, selectOrg2TmplMap);
            change2OriginalEntity(new ArrayList<>(period2Templates.values()));
        }
        // One tab page is opened per key. Records whose period and template pair is absent from
        // result are left out.
        period2Templates.asMap().values().forEach(e -> {
            List<DynamicObject> fe = new ArrayList<>(e.size());
            for (DynamicObject report : e) {
                if (null != result.get(report.getLong("period.id"), report.getLong("template.id"))) {
                    fe.add(report);
                }
            }
            openMultTabReportProcessPage(fe.toArray(new DynamicObject[] {}));
        });
        // Only the records under the first key are written to the operation log.
        Map.Entry<String, Collection<DynamicObject>> firstEntry = period2Templates.asMap().firstEntry();
        Collection<DynamicObject> value = firstEntry == null ? null : firstEntry.getValue();
        if(value!=null && !value.isEmpty()){
            for(DynamicObject item:value){
                this.writeMultiLangLog(
                        OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.OPEN_MUTIPERIOD_REPORT.getMultiLangEnumBridge(),
                                OpItemEnum.OPEN_MUTIPERIOD_REPORT.getCode()),
                        new OPDescMultiLangEnumBridge(
                                "%1$s %2$s %3$s%4$s%5$s%6$s%7$s%8$s。",
                                "ReportListPlugin_672", "fi-bcm-formplugin",
                                new String[] {item.getString("entity.number"), item.getString("entity.name"),
                                item.getString("template.number"), item.getString("template.name"),OpItemEnum.OPEN_MUTI_PERIOD.getName(),
                                periodsTemp,OpItemEnum.REPORT.getName(),ResultStatusEnum.SUCCESS.getName()}));
            }
        }
    }

    
    /**
     * Builds a bcm_reportlistentity row whose basedata fields are new objects holding only ids,
     * plus numbers for entity and template. They are not loaded from the database.
     */
    private DynamicObject trans2ReportListRecord(DynamicObject report) {
        DynamicObject reportListObject = BusinessDataServiceHelper
            .newDynamicObject("bcm_reportlistentity");
        // model、year、period、currency、scene、report、entity、template要尽量保持完整
        trans2ObjectByGivenAndSet(reportListObject, "model",
            PairList.newWithParam("id", report.getLong("model.id")));
        trans2ObjectByGivenAndSet(reportListObject, "scene",
            PairList.newWithParam("id", report.getLong("scene.id")));
        trans2ObjectByGivenAndSet(reportListObject, "fyear",
            PairList.newWithParam("id", report.getLong("fyear.id")));
        trans2ObjectByGivenAndSet(reportListObject, "period",
            PairList.newWithParam("id", report.getLong("period.id")));
        trans2ObjectByGivenAndSet(reportListObject, "currency",
            PairList.newWithParam("id", report.getLong("currency.id")));
        trans2ObjectByGivenAndSet(reportListObject, "report",
            PairList.newWithParam("id", report.getLong("id")));
        trans2ObjectByGivenAndSet(reportListObject, "entity",
            PairList.newWithParam("id", report.get("entity.id")).addPair("number", report.get("entity.number")));
        trans2ObjectByGivenAndSet(reportListObject, "template",
            PairList.newWithParam("id", report.get("template.id")).addPair("number", report.get("template.number"))
                .addPair("isfintemplate", report.get("template.isfintemplate")));
        return reportListObject;
    }

    // 形式：<目标字段名，【（dyna中属性名,值），（dyna中属性，值）……】，
    private void trans2ObjectByGivenAndSet(DynamicObject target, String tarPropName,
        PairList<String, Object> values) {
        // tarPropName must name a basedata property of target, or this cast fails.
        String entity = ((BasedataProp)target.getDataEntityType().getProperties().get(tarPropName)).getBaseEntityId();
        DynamicObject dyna = BusinessDataServiceHelper.newDynamicObject(entity);
        // p1 is the property name on the new object, and p2 is its value.
        values.forEach(v -> dyna.set(v.p1, v.p2));
        target.set(tarPropName, dyna);
    }
    
    /**
     * 补齐模板
     */
    private void aligningTemplate(TreeMultimap<String, DynamicObject> period2Templates, List<Long> period,
        Set<Long> orgrange, Map<String, DynamicObject> selectTmplNumMap,
        HashMultimap<Long, String> selectOrg2TmplMap) {
        // Every pair of period id and either org id (entity tab) or template number (otherwise).
        // For example, periods [P1, P2] and orgs {A, B} give 4 pairs. If either list is empty,
        // there are no pairs and nothing is added.
        List<List<Object>> cartesList = Lists.cartesianProduct(
            Arrays.asList(period, this.isSelectEntityTab() ? new ArrayList<>(orgrange) : new ArrayList<>(selectTmplNumMap.keySet())));
        CloneUtils clone = new CloneUtils(true, true);
        List<DynamicObject> notExistRecords = null;
        // Template id to the org ids it is distributed to. A null entry is treated below as no
        // restriction.
        Map<Long, Set<Long>> distributeMap =
            this.getDistributeMapFromCacheNew(this.getModelId(),
                new HashSet<>(Lists.transform(new ArrayList<>(selectTmplNumMap.values()), t -> t.getLong("template.id"))),
                orgrange);
        DynamicObject modelDo = EntityVersioningUtil.getModelFilter(this.getModelId());
        Map<Long, List<DynamicObject>> templateGroups =
            kd.fi.bcm.business.util.TemplateUtil.getAllInPeriodTmpl(selectTmplNumMap.values()
                .stream()
                .map(t -> t.getLong("template.id"))
                .collect(Collectors.toSet()));
        String yearNum = ((DynamicObject)this.getModel().getValue("year")).getString("number");
        Map<Long, DynamicObject> id2Periods = EntityVersioningUtil.mapIdPeriod2Entity(this.getModelId());
        for (List<Object> item : cartesList) {
            // This key must equal the one packPeriodAndOrgKey gives for the same period and second
            // element. Otherwise the lookup misses existing records and duplicate placeholders are
            // added.
            String key = joiner(Arrays.asList(this.getPeriodNumber((Long)item.get(0)), item.get(1)));
            // On the entity tab this map is checked by template number; otherwise it is checked by
            // org id.
            Map<Object, DynamicObject> templateNumber2DynaMap =
                templateNumber2DynaMap(period2Templates.get(key));
            if (this.isSelectEntityTab()) {
                notExistRecords = selectTmplNumMap.values()
                    .stream()
                    .filter(p -> !templateNumber2DynaMap.containsKey(p.getString("template.number")))
                    .collect(Collectors.toList());
                notExistRecords.forEach(r -> {
                    // 根据实体模板的 取出 模板分配的 实体。
                    Set<Long> dispenseOrgIds1 = distributeMap.get(r.getLong("template.id"));
                    // A placeholder is made only if the template is distributed to this org and
                    // the org had this template among the selected rows. Guava's HashMultimap.get
                    // returns an empty set for an unknown key, so such an org gets nothing.
                    if ((null == dispenseOrgIds1 || dispenseOrgIds1.contains(item.get(1)))
                        && selectOrg2TmplMap.get((Long)item.get(1)).contains(r.getString("template.number"))) {
                        DynamicObject copy1 = (DynamicObject)clone.clone(r);
                        // A null report id marks a combination with no saved report yet.
                        copy1.set("report.id", null);
                        copy1.set("period.id", item.get(0));
                        copy1.set("entity.id", item.get(1));
                        // The copy is inserted before template.id may be swapped below. On this
                        // tab the comparator orders by template.number, so changing the id
                        // afterwards does not disturb its place.
                        period2Templates.put(key, copy1);
                        // 处理在模板的多版本期间
                        for (DynamicObject t : templateGroups.get(r.getLong("template.id"))) {
                            DynamicObject periodDo = id2Periods.get(item.get(0));
                            Date firstDate =
                                EntityVersioningUtil.getFilterDayNew(true, modelDo, yearNum, periodDo);
                            Date lastDate =
                                EntityVersioningUtil.getFilterDayNew(false, modelDo, yearNum, periodDo);
                            if (TemplateStartPeriodUtil.isRangeForStartPeriod(this.getModelId(),
                                firstDate, lastDate, t, periodDo, null)) {
                                copy1.set("template.id", t.getLong("id"));
                            }
                        }
                    }
                });
            } else {
                List<Long> notExistOrgRecords = orgrange.stream()
                    .filter(p -> !templateNumber2DynaMap.containsKey(p))
                    .collect(Collectors.toList());
                Set<Long> dispenseOrgIds = null;
                for (Long org : notExistOrgRecords) {
                    DynamicObject template = selectTmplNumMap.get(item.get(1));
                    dispenseOrgIds = distributeMap.get(template.getLong("template.id"));
                    if ((null == dispenseOrgIds || dispenseOrgIds.contains(org))
                            && selectOrg2TmplMap.get(org).contains(template.getString("template.number"))) {
                        DynamicObject copy = (DynamicObject)clone.clone(template);
                        copy.set("report.id", null);
                        copy.set("period.id", item.get(0));
                        copy.set("entity.id", org);
                        period2Templates.put(key, copy);
                    }
                }
            }

        }
    }


    /**
     * 将报表信息放到map中，key：模板编码（选中组织页签时）或组织ID，value：报表信息
     */
    private Map<Object, DynamicObject> templateNumber2DynaMap(Iterable<DynamicObject> it) {
        Map<Object, DynamicObject> templateNumMap = new HashMap<>(16);
        // On the entity tab the key is the template number, otherwise the entity id. A later row
        // with the same key replaces the earlier one.
        it.forEach(dyna -> templateNumMap.put(isSelectEntityTab()?dyna.getString("template.number"):dyna.getLong("entity.id"),dyna));
        return templateNumMap;
    }

    /**
     * 拼接的key ，格式为 ： 期间编码|组织ID或模板编码
     */
    private String packPeriodAndOrgKey(DynamicObject dyna) {
        // The second part is the reverse of templateNumber2DynaMap: the entity id on the entity
        // tab, otherwise the template number. For example, period M01 and entity 1001 give
        // "M01|1001".
        return joiner(Arrays.asList(getPeriodNumber(dyna.getLong("period.id")), isSelectEntityTab() ? dyna.getLong("entity.id") : dyna.getString("template.number")));

    }

    private String getModelNum() {
        return ((DynamicObject) getModel().getValue("model")).getString("number");
    }

    private String getPeriodNumber(Long periodId) {
        return MemberReader.findPeriodMemberById(getModelNum(), periodId).getNumber();
    }

    private String joiner(List<?> keys) {
        return Joiner.on('|').join(keys);
    }

    private String getRptSelector() {
        return "id,template.id,template.number,template.isfintemplate,scene.id,period.id,period.number,fyear.id,fyear.number,model.id,entity.id,entity.number,currency.id,currency.number";
    }

    private boolean isSelectEC() {
        DynamicObject currencyDyna = (DynamicObject) getModel().getValue(currency);
        if (currencyDyna != null) {
            // An empty currency field counts as not EC.
            return CurrencyEnum.EC.number.equals(currencyDyna.getString("number"));
        }
        return false;
    }

    private void callbackCopyHis(ClosedCallBackEvent evt) {
        Object rt = evt.getReturnData();
        if (rt instanceof Integer) {
            int type = (Integer) rt;
            // Only return values 1 (the entity alone) and 2 (the entity and its subordinates)
            // start the copy. Null or any other value does nothing.
            if (type == 1 || type == 2) {
                executeCopyHis(type);
            }
        }
    }

    private void executeCopyHis(int type) {
        DynamicObject obj = getSelectedEntity();
        if (obj == null) {
            return;
        }
        // 引入组织  1明细2明细+下级
        Pair<Long, String> entityPair = Pair.onePair(obj.getLong("id"), obj.getString("number"));
        Pair<Long, String> modelPair = getPair("model");
        Pair<Long, String> scenePair = getPair("scenario");
        Pair<Long, String> yearPair = getPair("year");
        Pair<Long, String> periodPair = getPair("period");
        Pair<Long, String> currencyPair = getPair("currency");

        Map<String, Long> orgNumToIdMap = new HashMap<>(16);
        QFBuilder qf = new QFBuilder();
        // Every exchange-rate entity of the model is included, whichever import type was chosen.
        // The list is then cut to the entity tree version valid for the chosen year, period and
        // scenario.
        qf.add("model", "=", getPair("model").p1);
        qf.add("isexchangerate", "=", "1");
        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_entitymembertree", "id, number, parent.number", qf.toArray());
        EntityVersioningUtil.filterVersionOrgTree(dcs, modelPair.p1, yearPair.p1, periodPair.p1, scenePair.p1);
        dcs.forEach(e -> orgNumToIdMap.put(e.getString("number"), e.getLong("id")));

        if (type == 1) {
            orgNumToIdMap.put(entityPair.p2, entityPair.p1);
        } else {
            DynamicObject org = QueryDimensionServiceHelper.getMemMsgById(entityPair.p1.toString(), "bcm_entitymembertree");
            // The longnumber prefix match returns the selected entity together with all of its
            // descendants.
            DynamicObjectCollection result = QueryServiceHelper.query("bcm_entitymembertree", "id, number, parent.number",
                    new QFilter[]{new QFilter("longnumber", "like", org.getString("longnumber") + "%"), new QFilter("model", "=", getPair("model").p1)});
            EntityVersioningUtil.filterVersionOrgTree(result, modelPair.p1, yearPair.p1, periodPair.p1, scenePair.p1);
            result.forEach(e -> {
                orgNumToIdMap.put(e.getString("number"), e.getLong("id"));
                // The same member is also stored under "parent number_number" so each parent path
                // gets its own key. For example, E1 under P1 gives both "E1" and "P1_E1", and both
                // map to one id.
                orgNumToIdMap.put(e.getString("parent.number") + "_" + e.getString("number"), e.getLong("id"));
            });
        }

        OperationResult operationResult = new OperationResult();
        // 所有选择行对应模板
        Set<Long> templateids = new HashSet<>(10);
        qf.clear();
        qf.add("id", "in", getSelectedPks());
        // The bill count is the number of selected rows, not the number of reports carried.
        operationResult.setBillCount(getSelectedPks().length);
        QueryServiceHelper.query("bcm_reportlistentity", "id, template", qf.toArray()).forEach(e -> templateids.add(e.getLong("template")));
        // 查找已编制、已上报的报表
        qf.clear();
        qf.add("template.id", "in", templateids);
        // Only plain member numbers can match here; the composite "parent_number" keys never equal
        // an entity number.
        qf.and("entity.number", "in", orgNumToIdMap.keySet());
        qf.add("model", "=", modelPair.p1);
        qf.and("fyear", "=", yearPair.p1);
        qf.and("scene", "=", scenePair.p1);
        qf.and("period", "=", periodPair.p1);
        // For EC and DC no currency filter is added, so a finished report in any currency blocks
        // the template for that entity.
        if (!"EC".equals(currencyPair.p2) && !"DC".equals(currencyPair.p2)) {
            qf.and("currency", "=", currencyPair.p1);
        }
        qf.and("reportstatus", "in", new String[]{ReportStatusEnum.COMPLETE.status(), ReportStatusEnum.COMMIT.status()});
        DynamicObjectCollection col = QueryServiceHelper.query("bcm_reportentity",
                "id, template,template.name,template.number,template.id,entity.number, entity.name,reportstatus", qf.toArray());
        DynamicObjectCollection error = new DynamicObjectCollection();
        col.forEach(e -> {
            // The query already restricts status to complete or committed, so every returned row
            // is reported as an error and kept in error.
            if (e.getString("reportstatus").equals(ReportStatusEnum.COMPLETE.status()) || e.getString("reportstatus").equals(ReportStatusEnum.COMMIT.status())) {
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setMessage(String.format(ResManager.loadKDString("%s: 编制完成或已上报的报表无法执行此操作。",
                        "ReportListPlugin_141", "fi-bcm-formplugin", new Object[0]), e.getString("template.name")));
                operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
                operationResult.addErrorInfo(operateErrorInfo);
                error.add(e);
            }
        });
        // 查找变更类型要允许结转的
        qf.clear();
        Set<String> changetypes = new HashSet<>();
        qf.add("model", "=", modelPair.p1);
        qf.add("ismerge", "=", Boolean.FALSE);
        // Only change types that are not merge types and have a data source are carried.
        qf.add("datafrom", "!=", DataFromEnum.NULL.getValue());
        QueryServiceHelper.query("bcm_changetypemembertree", "id, number, datafrom", qf.toArray())
                .forEach(e -> changetypes.add(e.getString("number")));
        // With no change type that has a data source and is not a merge type, nothing is carried.
        // The result message and logs are still produced.
        if (!changetypes.isEmpty()) {
            Map<Long, Set<String>> confirmedOrgsMap = new HashMap<>();
            // 分组创建所有需要结转的模板及被结转的组织
            col.forEach(e -> {
                Set<String> confirmedOrgs = confirmedOrgsMap.get(e.getLong("template"));
                if (confirmedOrgs == null) {
                    confirmedOrgs = new HashSet<>();
                    confirmedOrgsMap.put(e.getLong("template"), confirmedOrgs);
                }
                confirmedOrgs.add(e.getString("entity.number"));
            });
            // 取得上述已编制或已上报的报表的填报组织与变更组织的差集，按模板结转，得到未编制的报表
            templateids.forEach(templateid -> {
                Set<String> confirmedOrgs = confirmedOrgsMap.get(templateid);
                Map<String, Long> orgs = new HashMap<>(16);
                orgNumToIdMap.forEach((entityNum, entityId) -> {
                    // Keys are matched by suffix, so a confirmed number excludes both the plain
                    // key and every "parent_number" key ending in it. A key is also excluded when
                    // it merely ends with a confirmed number, so "A100" is dropped when "100" is
                    // confirmed.
                    if (confirmedOrgs == null || !confirmedOrgs.stream().anyMatch(org -> entityNum.endsWith(org))) {
                        orgs.put(entityNum, entityId);
                    }
                });
                if (orgs.size() > 0) {
                    carryByTemplate(templateid, modelPair, entityPair, scenePair, yearPair, periodPair, currencyPair, changetypes, orgs);
                }
            });
        }
        ShowOperationMsgUtil.showOperationResultMulti(operationResult, "", getView(), null, error.size(), 5);

        //模板ID_组织编码 =》{组织名称，模板编码，模板名称 }，错误报表
        Map<String, ArrayList<String>> errorReports = new HashMap<>(16);
        for (DynamicObject dy : error) {
            ArrayList<String> errorReportInfo = new ArrayList<>(16);
            errorReportInfo.add(dy.getString("entity.name"));
            errorReportInfo.add(dy.getString("template.number"));
            errorReportInfo.add(dy.getString("template.name"));
            errorReports.put(dy.getString("template.id") + "_" + dy.getString("entity.number"), errorReportInfo);
        }

        HashMap<String, ArrayList<Object>> map = null;
        try {
            map = getlogMessageMap();
            String yearNum = yearPair.p2;
            String periodNum = periodPair.p2;
            Iterator<Map.Entry<String, ArrayList<Object>>> iterator = map.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, ArrayList<Object>> next = iterator.next();
                // A key that also failed is skipped here, so it is logged only once, as a failure.
                if (errorReports.containsKey(next.getKey())) {
                    continue;
                }
                ArrayList<Object> value = next.getValue();
                // Index 1 of the cached entry is not used in the log text.
                String orgName = (String) value.get(0);
                String number = (String) value.get(2);
                String name = (String) value.get(3);
                writeMultiLangLog(
                        new OpNameMultiLangEnumBridge("获取上年同期数", "ReportListPlugin_70", "fi-bcm-formplugin",
                                "getLastYearCurrentPeriodData"),
                        new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s，获取上年同期数成功。", "ReportListPlugin_71", "fi-bcm-formplugin",
                                new String[]{yearNum, periodNum, orgName, number, name}));
            }
            for (Map.Entry<String, ArrayList<String>> entry : errorReports.entrySet()) {
                ArrayList<String> value = entry.getValue();
                String orgName = value.get(0);
                String number = value.get(1);
                String name = value.get(2);
                writeMultiLangLog(
                        new OpNameMultiLangEnumBridge("获取上年同期数", "ReportListPlugin_70", "fi-bcm-formplugin",
                                "getLastYearCurrentPeriodData"),
                        new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s，获取上年同期数失败。", "ReportListPlugin_169", "fi-bcm-formplugin",
                                new String[]{yearNum, periodNum, orgName, number, name}));
            }
        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * 准备好参数，按具体模板执行结转
     */
    private void carryByTemplate(Long templateid, Pair<Long, String> modelPair, Pair<Long, String> entityPair, Pair<Long, String> scenePair, Pair<Long, String> yearPair, Pair<Long, String> periodPair, Pair<Long, String> currencyPair, Set<String> changetypes, Map<String, Long> orgs) {
        Set<String> accounts = new HashSet<>(16);
        Set<String> cts = new HashSet<>(16);
        TemplateModel templateModel = kd.fi.bcm.business.util.TemplateUtil.getTempModel(templateid);
        List<Map<String, Set<String>>> scope = SpreadMemUtil.analysisMemberFromSheet(false,
                SpreadMemUtil.querySpreadManager(templateid), kd.fi.bcm.business.util.TemplateUtil.getTempModel(templateid), new String[]{DimTypesEnum.CHANGETYPE.getNumber(), DimTypesEnum.ACCOUNT.getNumber()});
        scope.forEach(e -> {
            // Accounts are collected only from sheet areas that use at least one qualifying change
            // type.
            if (e.get(PresetConstant.CHANGETYPE_DIM) != null && e.get(PresetConstant.CHANGETYPE_DIM).stream().anyMatch(m -> changetypes.contains(m))) {
                accounts.addAll(e.get(PresetConstant.ACCOUNT_DIM));
                cts.addAll(e.get(PresetConstant.CHANGETYPE_DIM));
            }
        });
        // cts keeps only the qualifying change types, dropping others that appeared in the same
        // areas.
        cts.removeIf(e -> changetypes.stream().noneMatch(e::equals));
        if (!cts.isEmpty()) {
            //折算币
            Pair<Long, String> processedCurrencyPair = null;
            if (CurrencyTool.isTransCurrency(currencyPair.p2)) {
                String process = null;
                for (ViewPointDimensionEntry viewPointDimensionEntry : templateModel.getViewPointDimensionEntries()) {
                    if (DimTypesEnum.PROCESS.getNumber().equals(viewPointDimensionEntry.getDimension().getNumber())) {
                        process = viewPointDimensionEntry.getMember().getNumber();
                        break;
                    }
                }
                // When the template's viewpoint fixes no process member, "EIRpt" is used.
                if (process == null) {
                    process = "EIRpt";
                }
                //币种折算分组
                Map<String, Set<String>> currencyEntityGroup = new HashMap<>();
                String finalProcess = process;
                Pair<String, String> defaultCurrencyPair
                    = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), entityPair.p1, process, currencyPair.p2, 0L, 0L);
                // Entities are grouped by translated currency, and each group is carried once with
                // that currency number and a null id.
                orgs.forEach((num, id) -> {
                    //转换结果
                    Pair<String, String> transCurrencyPair
                        = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), id, finalProcess, currencyPair.p2, 0L, 0L);
                    if (transCurrencyPair.p2 == null) {
                        transCurrencyPair = new Pair<>(transCurrencyPair.p1, defaultCurrencyPair.p2);
                    }
                    currencyEntityGroup.putIfAbsent(transCurrencyPair.p2, new HashSet<>());
                    currencyEntityGroup.get(transCurrencyPair.p2).add(num);
                });
                currencyEntityGroup.forEach((currency, entities) -> {
                    CarryServiceHelper.carry(new CarryContext(modelPair, entityPair, scenePair, yearPair,
                        periodPair, Pair.onePair(null, currency), entities, accounts, cts));
                });
                // The return stops the single carry below from running again for translation
                // currencies.
                return;
            } else {
                processedCurrencyPair = currencyPair;
            }
            CarryServiceHelper.carry(new CarryContext(modelPair, entityPair, scenePair, yearPair, periodPair, processedCurrencyPair, orgs.keySet(), accounts, cts));
        }
    }

    private Pair<Long, String> getPair(String field) {
        DynamicObject obj = (DynamicObject) getModel().getValue(field);
        // Any empty filter field stops the whole operation with a business exception.
        if (obj == null) {
            throw new KDBizException(ResManager.loadKDString("请选择通用过滤条件。",
                    "ReportListPlugin_72", "fi-bcm-formplugin", new Object[0]));
        }
        return Pair.onePair(obj.getLong("id"), obj.getString("number"));
    }

    /**
     * 获取非财务报表模板的主键id
     * @param template 非财务报表模板模型和组织模板及其维度id
     * @return 主键，未找到时为0
     */
    private Long getNoFinanaialPK(DynamicObject template) {
        DynamicObject dobyear = getModel().getDataEntity().getDynamicObject("year");
        DynamicObject dobperiod = getModel().getDataEntity().getDynamicObject("period");
        DynamicObject dobcurrency = getModel().getDataEntity().getDynamicObject("currency");
        Long entityid = template.getLong("entity.id");
        Long modelid = template.getLong("model.id");
        Long templateid = template.getLong("template.id");

        QFilter qf1 = new QFilter("year", "=", dobyear.getLong("id"));
        QFilter qf2 = new QFilter("period", "=", dobperiod.getLong("id"));
        QFilter qf3 = new QFilter("currency", "=", dobcurrency.getLong("id"));
        QFilter qf4 = new QFilter("entity", "=", entityid);
        QFilter qf5 = new QFilter("model", "=", modelid);
        QFilter qf6 = new QFilter("template", "=", templateid);

        // If several rows match, only the first id is used. No match gives 0, not null.
        DynamicObjectCollection dyob = QueryServiceHelper.query("bcm_nofinancialentity", "id", new QFilter[]{qf1, qf2, qf3, qf4, qf5, qf6});
        if (dyob != null && !dyob.isEmpty()) {
            return dyob.get(0).getLong("id");
        }
        return 0L;
    }

    private String getDimensionPK(DynamicObject template) {
        // This local list shadows the static dimKeys and leaves out entity, which is taken from
        // the row instead.
        List<String> dimKeys = Lists.newArrayList("scenario", "year", "period", "currency");
        JSONObject dimInfoMap = new JSONObject();
        for (String key : dimKeys) {
            DynamicObject dimObj = getModel().getDataEntity().getDynamicObject(key);
            dimInfoMap.put(key, Long.valueOf(dimObj.getLong("id")));
        }
        dimInfoMap.put("entity", template.getLong("entity.id"));
        // The model id is stored as a string while the other ids are numbers. The result looks
        // like {"scenario":1,"year":2,"period":3,"currency":4,"entity":5,"model":"6"}.
        dimInfoMap.put("model", template.getString("model.id"));
        return dimInfoMap.toJSONString();
    }


    /**
     * 获取列表中选中的数据
     */
    public DynamicObject[] getSelectTemplates(boolean isCanNoSelect) {
        if (getPageCache().get("PKS") != null) {
            Object[] PKS = (Object[]) ObjectSerialUtil.deSerializedBytes(getPageCache().get("PKS"));
            if (PKS != null && PKS.length != 0) {
                QFilter filter = new QFilter("id", "in", PKS);
                BillList billList = (BillList) getView().getControl("billlistap");
                DynamicObject[] dynamicObjects = QueryServiceHelper
                        .query(billList.getEntityType().getName(), getSelector(), new QFilter[]{filter},getListEntryOrderBy())
                        .toArray(new DynamicObject[0]);
                // In the cycle-table view with status shown, the selected rows are replaced by the
                // matching report rows. Otherwise the rows are returned as queried.
                List<DynamicObject> objectList = ctTransformReport(dynamicObjects);
                if(objectList==null||objectList.isEmpty()){
                    return dynamicObjects;
                }else {
                    List<Long> pkList =new ArrayList<>(objectList.size());
                    objectList.forEach(dyo->pkList.add(dyo.getLong("id")));
                    return  QueryServiceHelper.query(billList.getEntityType().getName(), getSelector(),
                            new QFilter("id", "in", pkList).toArray(), getListEntryOrderBy())
                            .toArray(new DynamicObject[0]);
                }

            }
        }
        // Null means nothing was selected. The tip is shown only when the caller asks for it.
        if (isCanNoSelect) {
            getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "ReportListPlugin_29", "fi-bcm-formplugin", new Object[0]));
        }
        return null;
    }

    private  List<DynamicObject> ctTransformReport(DynamicObject[] dynamicObjects){
        List<DynamicObject> dynamicObjectList = new ArrayList<>(10);
        if(dynamicObjects==null||dynamicObjects.length==0){
            // An empty result tells the caller to keep the original rows.
            return dynamicObjectList;
        }
          // 周期表作为入口
        if(isCycleTablesView()&& isShowCTStatus()){
            Set<Long> selectTemplateIdSet = new HashSet<>(dynamicObjects.length);
            Set<Long> orgrange = new HashSet<>(dynamicObjects.length);
            for (DynamicObject dynamicObject : dynamicObjects) {
                orgrange.add(dynamicObject.getLong("entity.id"));
                selectTemplateIdSet.addAll(getSelectTemplateIdSet(dynamicObject.getString("cycletable.id")));
            }
            List<DynamicObject> reportList = createReportList(getF7id(null), selectTemplateIdSet, orgrange);
            // An empty report list means the selected cycle-table rows no longer match any report,
            // so the user must refresh.
            if(reportList==null||reportList.isEmpty()){
                throw new KDBizException(ResManager.loadKDString("列表数据发生变更，请刷新界面后重试。", "ReportListPlugin_125",
                        "fi-bcm-formplugin", new Object[0]));
            }
            dynamicObjectList = updateReportList(reportList,false);
        }
        return dynamicObjectList;
    }


    /**
     * Fields selected for the report list.
     */
    private String getSelector() {
        String selectFiled = "id,template.id,template.number,template.name,template.versionnumber,report.id,"
                + "report.template.number,model.number,model.id,reportstatus,model.reporttype,"
                + "entity.id,entity.name,entity.number,entity.isleaf,entity.copyfrom,"
                + "template.isfintemplate,template.isoldtemplate,"
                + "scene.id,fyear.id,period.id,currency.id,currency.number,checkresult,"
                + "cycletable,cycletable.id,cycletable.number,cycletable.name,cycletablerpt.id";
        return selectFiled;
    }

    /**
     * @Description : hyper link event
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        if ("description".equals(args.getFieldName())) {
            ShowDescription();
            args.setCancel(true);
            return;
        }
        if ("openway".equals(args.getFieldName())) {
            // Set only when the openway column link is clicked. Nothing in this class clears it
            // again.
            isOpenWay = true;
        }
        // Opening a report needs the model's data source, so a failed connection aborts before any
        // tab opens or any log is written.
        if (!OlapServiceHelper.checkConnection(getModelNum())) {
            throw new KDBizException(
                    ResManager.loadKDString("数据源连接失败，请检查体系数据源配置。", "ReportListPlugin_124", "fi-bcm-formplugin"));
        }
        // A null id map means the report cannot be located, so the default link handling is
        // cancelled with no page opened.
        HashMap<String, Long> F7idMap = getF7id(null);
        if (F7idMap == null) {
            args.setCancel(true);
            return;
        }
        openMultTabReportProcessPage(getSelectTemplates(true));

        // Cancelled so the platform's own hyperlink handling does not run after the report tabs
        // have been opened.
        args.setCancel(true);
        HashMap<String, ArrayList<Object>> map = getlogMessageMap();
        Iterator<Map.Entry<String, ArrayList<Object>>> iterator = map.entrySet().iterator();

        String yearNum = ((DynamicObject) getModel().getValue("year")).getString("number");
        String periodNum = ((DynamicObject) getModel().getValue("period")).getString("number");
        while (iterator.hasNext()) {
            ArrayList<Object> value = iterator.next().getValue();
            String orgName = (String) value.get(0);
            String number = (String) value.get(1);
            String name = (String) value.get(2);

            // Entries without an org name are not logged. One log line is written per map entry,
            // so a cycle table yields one line for itself and one per template in it.
            if (null != orgName) {
                writeMultiLangLog(new OpNameMultiLangEnumBridge("查看", "ReportListPlugin_75", "fi-bcm-formplugin", "view"), new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s，查看成功。", "ReportListPlugin_76", "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{yearNum, periodNum, orgName, number, name})));
            }
        }

    }

    /**
     * @Description : 单击的时候，显示询注栏
     */
    private void ShowDescription() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_showdescription");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());

        BillList billList = (BillList) this.getView().getControl("billlistap");
        ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();

        // The current row, not the whole selection, decides which record's description is shown.
        formShowParameter.setCustomParam("reportRecordId", currentSelectedRowInfo.getPrimaryKeyValue());
        String entityId = this.getView().getEntityId();
        formShowParameter.setCustomParam("entityId", entityId);
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        formShowParameter.setCustomParam("currency", SerializationUtils.serializeToBase64(currency));
        // 根据当前行 获取申报状态
        DynamicObject[] reportRecord = BusinessDataServiceHelper.load(new Object[]{currentSelectedRowInfo.getPrimaryKeyValue()}, billList.getEntityType());
        // The description form gets isCommit true when the row's report is committed or the
        // merge-control status reports submission.
        boolean reportstatus = reportRecord[0].getString("reportstatus").equals(ReportStatusEnum.COMMIT.status());
        boolean isSubmit = checkMCStatus();
        formShowParameter.setCustomParam("isCommit", reportstatus || isSubmit);
        getView().showForm(formShowParameter);
    }

    /**
     * get log category parameter.
     */
    private HashMap<String, ArrayList<Object>> getlogMessageMap() {

        ArrayList selectIdList = new ArrayList();

        BillList billlistap = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection cos = billlistap.getSelectedRows();
        for (ListSelectedRow listSelectedRow : cos) {
            selectIdList.add(listSelectedRow.getPrimaryKeyValue());
        }
        DynamicObject[] load = BusinessDataServiceHelper.load(selectIdList.toArray(), billlistap.getEntityType());
        HashMap<String, ArrayList<Object>> map = new HashMap<>();
        for (DynamicObject dynamicObject : load) {
            ArrayList<Object> list = new ArrayList<Object>();
            String orgName = dynamicObject.getString("entity.name");
            String orgNum = dynamicObject.getString("entity.number");
            list.add(orgName);
            list.add(dynamicObject.getString("report.id"));
            // A row in the cycle-table view with template id 0 belongs to a cycle table rather
            // than a single template. It is logged under the cycle table and then expanded to each
            // of its selected templates.
            if (isCycleTablesView() && dynamicObject.getLong("template.id") == 0) {
                list.add(dynamicObject.getString("cycletable.number"));
                list.add(dynamicObject.getString("cycletable.name"));
                list.add("cycletable");
                map.put(dynamicObject.getString("cycletable.id") + "_" + orgNum, list);
                Set<Long> templateIdSet = getSelectTemplateIdSet(dynamicObject.getString("cycletable.id"));


                // With no selected templates or no cached cycle-table tree, only the cycle-table
                // entry itself is kept.
                if (templateIdSet == null || templateIdSet.isEmpty()) {
                    continue;
                }

                TreeModel<?> treeModel = TreeModel.toTreeModel(getPageCache(), "cache_treecycletables");
                if (treeModel == null) {
                    continue;
                }

                templateIdSet.forEach(id -> {
                    ArrayList<Object> templateRow = new ArrayList<Object>(10);
                    templateRow.add(orgName);
                    templateRow.add(dynamicObject.getString("report.id"));

                    // Each selected template id is looked up in the cached tree to get its number
                    // and name.
                    TemplateTreeNode templateNode = (TemplateTreeNode) treeModel.searchByNodeId(Long.toString(id));

                    templateRow.add(templateNode.getNumber());
                    templateRow.add(templateNode.getName());
                    map.put(templateNode.getId() + "_" + orgNum, templateRow);
                });
            } else {
                list.add(dynamicObject.getString("template.number"));
                list.add(dynamicObject.getString("template.name"));
                map.put(dynamicObject.getString("template.id") + "_" + orgNum, list);
            }
        }
        return map;
    }

    /**
     * 检查日志信息
     */
    private Map<String, List<String>> getChklogMessageMap() {
        List<Object> selectIdList = new ArrayList<>();

        BillList billlistap = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection cos = billlistap.getSelectedRows();
        for (ListSelectedRow listSelectedRow : cos) {
            selectIdList.add(listSelectedRow.getPrimaryKeyValue());
        }
        String selectFields = "entity.id,entity.name,template.number,template.name,report.id";
        selectFields += ",template.id";


        DynamicObjectCollection load = QueryServiceHelper.query(billlistap.getEntityType().getName(),
                selectFields, new QFilter[]{new QFilter("id", "in", selectIdList)});

        // LinkedHashMap keeps the query's row order. The key joins entity id and template id with
        // "|", so one org and template pair gives one entry.
        Map<String, List<String>> map = new LinkedHashMap<>(load.size());

        for (DynamicObject dynamicObject : load) {
            List<String> list = new ArrayList<String>();
            list.add(dynamicObject.getString("entity.name"));
            list.add(dynamicObject.getString("template.number"));
            list.add(dynamicObject.getString("template.name"));
            list.add(dynamicObject.getString("report.id"));
            map.put(dynamicObject.getString("entity.id") + "|" + dynamicObject.getString("template.id") , list);
        }
		return map;
    }

    /**
     * @Description : 双击事件，双击联查报表
     */
    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        openMultTabReportProcessPage(getSelectTemplates(true));
        evt.setCancel(true);
    }

    /**
     * @Description : 列表点击行时
     */
    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);

        Object[] PKS = evt.getListSelectedRowCollection().getPrimaryKeyValues();
        // The selected primary keys are kept in the page cache in serialized form so later
        // requests on this page can read the selection.
        this.getPageCache().put("PKS", ObjectSerialUtil.toByteSerialized(PKS));

        BillList billList = (BillList) this.getView().getControl("billlistap");

        // Duplicate keys collapse in the set, so each record is checked once.
        Set<Long> ids = ConvertUtil.convertArrayToLong(evt.getListSelectedRowCollection().getPrimaryKeyValues());
        rowClickEvent(billList, ids);

    }


    private void rowClickEvent(BillList billList, Set<Long> ids) {
        boolean isContainReadOnlyOrg = false;
        boolean hasCommit = false;
        boolean hasPCCommit = false;
        boolean hasArchive = getArchiveStatus();

        // A null from getF7id leaves every button as it was. No status query runs without these
        // ids.
        HashMap<String, Long> F7idMap = getF7id(null);

        if (F7idMap == null) {
            return;
        }


        if (!ids.isEmpty()) {
            QFilter filter = new QFilter("id", "in", ids);
            DynamicObject[] tpls = QueryServiceHelper
                    .query(billList.getEntityType().getName(),
                            "entity.id,entity.number,template.number" , new QFilter[]{filter})
                    .toArray(new DynamicObject[0]);


            // The read-only scan stops at the first read-only org, since one is enough to block
            // editing.
            if (tpls != null && tpls.length > 0) {
                for (DynamicObject dy : tpls) {

                    if (PermEnum.READONLY.getValue() == getOrgMemberPerm(dy.getString("entity.id"))) {
                        isContainReadOnlyOrg = true;
                        break;
                    }

                }

                Set<Long> orgIds = new HashSet<Long>(16);
                Set<String> orgNums = new HashSet<String>(16);
                Set<String> tmpNums = new HashSet<>(16);
                for (DynamicObject dy : tpls) {
                    orgIds.add(dy.getLong("entity.id"));
                    orgNums.add(dy.getString("entity.number"));
                    tmpNums.add(dy.getString("template.number"));
                }
                Map<String, Long> tmpNum2Stages = ReportServiceHelper.getTmpDisStages(getModelId(), F7idMap.get("scenariof7id").longValue(), tmpNums);

                // 数据归集状态校验
                if (F7idMap != null) {
                    DynamicObject currencyF7model = (DynamicObject) getModel().getValue("currency");
                    String currencyNum = currencyF7model.getString("number");
                    Map<Long, McStatus> mcStatus;
                    // Non-PC currencies read status per org without the currency. PC currencies
                    // need the currency number to find the right merge status.
                    if (!ConvertServiceHelper.isEffectPcNumber(currencyNum)) {
                        mcStatus = McStatus.batchGetMcStatus(F7idMap.get("modelf7id"), orgIds,
                                F7idMap.get("scenariof7id"), F7idMap.get("yearf7id"), F7idMap.get("periodf7id"));

                    } else {
                        mcStatus = MergeStatusHelper.batchGetMcStatus(F7idMap.get("modelf7id"),
                                F7idMap.get("scenariof7id"), F7idMap.get("yearf7id"),
                                F7idMap.get("periodf7id"), orgIds, currencyNum);
                    }

                    Map<Long, DynamicObject> org_curr = DimensionUtil.getCurrencyDynasByModelId(F7idMap.get("modelf7id").longValue(), orgIds, F7idMap.get("yearf7id"), F7idMap.get("periodf7id"));
                    // The org currency is read for the first org the set yields, so with several
                    // orgs selected only that org's currency feeds realCyNum and the comparison
                    // further down.
                    String orgCurrencyNum = org_curr.get(orgIds.toArray()[0]).getString("number");
                    // DC and EC stand for the org's own currency here, so the stage lookup below
                    // uses the org currency number in their place; any other currency number is
                    // used as it is.
                    String realCyNum = "DC".equals(currencyNum) || "EC".equals(currencyNum) ? orgCurrencyNum : currencyNum;

                    Table<String, String, Set<Long>> org2CY2stageIds = ReportServiceHelper.getCommitOrAchiveStages(F7idMap.get("modelf7id").longValue(),
                                                        F7idMap.get("scenariof7id").longValue(), F7idMap.get("yearf7id").longValue(), F7idMap.get("periodf7id").longValue(), orgNums);

                    // The period counts as stage-locked when any selected org has, for this
                    // currency, a committed or archived stage whose id is among the disclosure
                    // stages of the selected templates. An org with no stage entry never locks.
                    boolean isStageDataLock = orgNums.stream().anyMatch(org -> {
                        Set<Long> stageIds = org2CY2stageIds.get(org, realCyNum);
                        if (stageIds == null) {
                            return false;
                        }
                        return stageIds.stream().anyMatch(s -> tmpNum2Stages.values().contains(s));
                    });

                    hasCommit = mcStatus.entrySet().stream().anyMatch(statusEntry -> {
                        if (statusEntry.getValue().getFlow().isSubmit()) {
                            return true;
                        } else {
                            return false;
                        }
                    });
                    // Archiving in progress or a stage lock disables the actions just like a
                    // submitted flow. This flag also decides below whether the generic button
                    // state is applied at all.
                    hasCommit = hasCommit || hasArchive || isStageDataLock;

                    hasPCCommit = mcStatus.entrySet().stream().anyMatch(statusEntry -> {
                        if (statusEntry.getValue().getPcFlow().isSubmit()) {
                            return true;
                        } else {
                            return false;
                        }
                    });
                    hasPCCommit = hasPCCommit || hasArchive || isStageDataLock;

                    // Ordinary and currency-level actions follow hasCommit only when the chosen
                    // currency is DC, EC or the org's own currency. Other currencies are handled
                    // only by the PC branch below.
                    if ("DC".equals(currencyNum) || "EC".equals(currencyNum) || currencyNum.equals(orgCurrencyNum)) {
                        getView().setEnable(!hasCommit, "baritemap_ok", "baritemap_cancel", "baritemap_return",
                                "baritemap_submit", "baritemap_checkup", "btn_delete", "btn_ybcarried", "btn_copyhis",
                                "onekeymerge", "btn_report_merge", "btn_datacollect");
                        // modify status by deleting template data
                        if (ConfigServiceHelper.getBoolParam(getModelId(), "isResetStatus")) {
                            getView().setEnable(true, "btn_delete");
                        }
                    }

                    if (!ConvertServiceHelper.isEffectPcNumber(currencyNum)) {
                        DynamicObject org = OrgCurrencyServiceHelper.getParentOrgModelAndCurrency(LongUtil.toLong(orgIds.toArray()[0]),
                                F7idMap.get("yearf7id"), F7idMap.get("periodf7id"));

                        // The parent-currency check only applies when the org read here has level
                        // 3 or deeper. A missing parent currency at that depth is an error rather
                        // than a skip.
                        if (org.getInt("level") >= 3) {

                            if (org.get("currency.number") == null) {
                                throw new KDBizException("not found org currency");
                            }
                            String parentCurrencyNum = org.getString("currency.number");

                            // Actions are gated by the PC flow only when the selected currency is
                            // the parent's currency.
                            if (parentCurrencyNum.equals(currencyNum)) {
                                getView().setEnable(!hasPCCommit, "baritemap_ok", "baritemap_cancel", "baritemap_return",
                                        "baritemap_submit", "baritemap_checkup", "btn_delete", "btn_ybcarried",
                                        "btn_copyhis", "onekeymerge", "btn_report_merge");
                            }

                            // modify status by deleting template data
                            if (ConfigServiceHelper.getBoolParam(getModelId()   , "isResetStatus")) {
                                getView().setEnable(true, "btn_delete");
                            }
                        }

                    } else {
                        getView().setEnable(!hasPCCommit, "baritemap_ok", "baritemap_cancel", "baritemap_return", "baritemap_submit",
                                "baritemap_checkup", "btn_delete", "btn_ybcarried", "btn_copyhis", "onekeymerge",
                                "btn_report_merge");

                        // modify status by deleting template data
                        if (ConfigServiceHelper.getBoolParam(getModelId(), "isResetStatus")) {
                            getView().setEnable(true, "btn_delete");
                        }
                    }
                }
            }
        }


        // When something is committed, the specific setEnable calls above stay in force. Otherwise
        // a read-only org disables the buttons and any other case enables them.
        if (!hasCommit) {
            if (isContainReadOnlyOrg) {
                setBtnEnable(false);
            } else {
                setBtnEnable(true);
            }

        }


        // Only the first id in the set is checked against the merge structure, and only when
        // nothing is committed and no org is read-only. If that org is filtered out for the chosen
        // scenario, year and period, the buttons are disabled.
        if (!ids.isEmpty()) {
            Optional<Long> orgId = ids.stream().findFirst();

            if (orgId.isPresent()) {
                QFilter filter = new QFilter("id", "=", orgId.get());
                DynamicObject tpl = QueryServiceHelper.queryOne(
                        billList.getEntityType().getName(),
                        "entity.id", new QFilter[]{filter});// 获取负责组织主键数据

                // A record that no longer exists leaves the button state set above unchanged.
                if (tpl == null) {
                    return;
                }
                if (!hasCommit && !isContainReadOnlyOrg) {
                    // validate merge org total method
                    DynamicObjectCollection orgTree = QueryServiceHelper.query("bcm_entitymembertree",
                            "id,name,number,isleaf,copyfrom,longNumber,bizchangerds.changetype, bizchangerds.bizeffdate"
                                    + ", bizchangerds.bizexpdate, namechangerds.namerds,namechangerds.nameeffdate,namechangerds.nameexpdate",
                            new QFBuilder().add("id", "=", tpl.getLong("entity.id")).toArray());

                    FilterOrgStructParam param = new FilterOrgStructParam(getModelId(),
                            ((DynamicObject)getModel().getValue("scenario")).getLong("id"),
                            ((DynamicObject)getModel().getValue("year")).getString("number"),
                            ((DynamicObject)getModel().getValue("period")).getLong("id"));
                    // filter by merge org dim
                    EntityVersioningUtil.filterOrgsByMergeStruct(param, orgTree);
                    // not exist then disabled
                    setBtnEnable(!orgTree.isEmpty());
                }
            }
        }


    }


    /**
     * 是否存在正在归档的
     */
    public boolean getArchiveStatus() {

        ReportListContextProvider provider = new ReportListContextProvider(this, false);
        // Without a context there is nothing to look up, and archiving is treated as not in
        // progress.
        ReportListContext context = provider.getReportListContextForHBLImport(this);
        if (context != null) {
            // Scenario, year and period ids are turned into member numbers because the archive
            // lock check works on numbers.
            String sceneNum = MemberReader.findScenaMemberById(context.modelId, context.scenceId).getNumber();
            String yearNum = MemberReader.findFyMemberById(context.modelId, context.yearId).getNumber();
            String periodNum = MemberReader.findPeriodMemberById(context.modelId, context.periodId).getNumber();
            return LockScopeServiceHelper.isExistArchiving(context.modelId, sceneNum, yearNum, periodNum);
        }
        return false;
    }

    @Override
    @SdkDeprecated
    public void refreshList() {

        HashMap<String, Long> F7idMap = getF7id(null);

        refreshBillList(F7idMap);
    }

    private void checkmodel() {
        checkmodel(true);
    }

    /**
     * Checks run in the order model, scenario, year, period and then org, and the first missing
     * one throws. needOrg false skips only the org check.
     */
    private void checkmodel(boolean needOrg) {
        String modelid = this.getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isEmpty(modelid)) {
            throw new KDBizException(
                    ResManager.loadKDString("请选择体系。", "ReportListPlugin_77", "fi-bcm-formplugin"));
        }
        IDataModel dataModel = this.getModel();
        Object scenceDyn = dataModel.getValue("scenario");
        if (scenceDyn == null) {
            throw new KDBizException(
                    ResManager.loadKDString("请选择“情景”。", "ReportListPlugin_78", "fi-bcm-formplugin"));
        }
        Object yearDyn = dataModel.getValue("year");
        if (yearDyn == null) {
            throw new KDBizException(
                    ResManager.loadKDString("请选择“财年”。", "ReportListPlugin_79", "fi-bcm-formplugin"));
        }
        Object periodDyn = dataModel.getValue("period");
        if (periodDyn == null) {
            throw new KDBizException(
                    ResManager.loadKDString("请选择“期间”。", "ReportListPlugin_80", "fi-bcm-formplugin"));
        }
        if (needOrg && getSelectedEntity() == null) {
            throw new KDBizException(
                    ResManager.loadKDString("请选择“组织”。", "ReportListPlugin_81", "fi-bcm-formplugin"));
        }
    }

    /***
     * 按名称在树中搜索成员，并定位到第一个匹配节点
     */
    private void searchMember(String text, boolean isentity) {
        List<String> list = new ArrayList<>(10);
        TreeView treeView;
        TreeModel<AbstractTreeNode<Object>> treeModel;
        if (isentity) {
            treeView = (TreeView) getControl("treeview_entity");
            treeModel = TreeModel.toTreeModel(getPageCache(), "cache_treeentity");
        } else if (isCycleTablesView()) {
            treeView = (TreeView) getControl("treeview_cycletables");
            treeModel = TreeModel.toTreeModel(getPageCache(), "cache_treecycletables");
        } else {
            treeView = (TreeView) getControl("treeview_template");
            treeModel = TreeModel.toTreeModel(getPageCache(), "cache_treetemplate");
        }
        if (treeModel == null) {
            this.getView().showTipNotification(MessageConstant.getNO_DATA());
            return;
        }
        ITreeNode root = treeModel.getRoot();
        // Both sides are lowercased with Locale.ENGLISH, so the match does not depend on the
        // server locale. It is a case-insensitive substring match.
        List<? extends AbstractTreeNode<Object>> lists = treeModel.seekAllChildrenIf(root.getId(), p -> p.getName().toLowerCase(Locale.ENGLISH).contains(text.toLowerCase(Locale.ENGLISH)));
        for (AbstractTreeNode<Object> node : lists) {
            // A node with no parent is the entity tree root, and it never counts as a match.
            if (isentity && node.getParent() == null) {
                continue;//实体树搜索时排除根节点
            }
            list.add(node.getId());
        }
        if (!list.isEmpty()) {
            if (isentity) {
                getPageCache().put("llist", SerializationUtils.toJsonString(list));
                // The focus index starts at 0, matching list.get(0) being focused below.
                getPageCache().put("lfocus", "0");
            } else if (isCycleTablesView()) {
                getPageCache().put("clist", SerializationUtils.toJsonString(list));
                getPageCache().put("cfocus", "0");
            } else {
                getPageCache().put("rlist", SerializationUtils.toJsonString(list));
                getPageCache().put("rfocus", "0");
            }
            String focusNode = list.get(0);
            treeModel.expandNodeByTreeModel(treeView, focusNode);
            ITreeNode<Object> parent = treeModel.searchByNodeId(focusNode).getParent();
            // A match with no parent is the root. It is expanded but not focused or clicked,
            // because focusNode needs a parent id.
            if (parent != null) {
                String parentId = parent.getId();
                treeView.focusNode(new TreeNode(parentId, focusNode, ""));
                treeView.treeNodeClick(parentId, focusNode);
            }
        } else {
            // Only the entity match list is cleared here. The template and cycle-table lists keep
            // their last results.
            getPageCache().remove("llist");
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "ReportListPlugin_82", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Breadth-first order, level by level. Example: A with children B, C, where B has child D,
     * gives A, B, C, D. getChildren must not return null.
     */
    public static Queue<ITreeNode<Object>> getQueue(ITreeNode<Object> root) {
        Queue<ITreeNode<Object>> queue = new LinkedList<ITreeNode<Object>>();
        Queue<ITreeNode<Object>> result = new LinkedList<ITreeNode<Object>>();
        //根节点入队
        queue.add(root);
        while (!queue.isEmpty()) {
            //节点出队，并放入最终结果中。
            ITreeNode<Object> node = queue.poll();
            result.add(node);
            List<ITreeNode<Object>> children = node.getChildren();
            if (!children.isEmpty()) {
                //子节点依次入队
                for (ITreeNode<Object> child : children) {
                    queue.add(child);
                }
            }
        }
        //返回最终遍历结果
        return result;
    }

    private Map<Long, Set<Long>> delNoOrgMember(Map<Long, Set<Long>> distributeMap, Set<Long> orgRangeBaseMember) {
        Map<Long, Set<Long>> distributeMapTemp = new HashMap<>();
        distributeMap.forEach((p, v) -> {
            if (v != null && !v.isEmpty()) {
                // retainAll changes the caller's sets in place. Null or empty entries are dropped,
                // while entries that become empty are kept. Example: {1:{10,20}, 2:{}} with range
                // {20} gives {1:{20}}.
                v.retainAll(orgRangeBaseMember);
                distributeMapTemp.put(p, v);
            }
        });
        return distributeMapTemp;
    }

    private Set<Long> getOrgRangeBaseMember(Set<Long> allOrgIds) {
        Set<Long> realOrgIdSet = getOrgRangeBaseMemberIn(allOrgIds);
        if (realOrgIdSet == null) {
            return new HashSet<>(16);
        }
        return realOrgIdSet;
    }

    private Set<Long> getOrgRangeBaseMemberIn(Set<Long> allOrgIds) {
        // The cache key is fixed and does not include allOrgIds, so within one thread the first
        // set computed here is returned to later calls, whatever set they pass.
        return (Set<Long>) ThreadCache.get("getOrgRangeBaseMember", () -> {
            Set<Long> selectOrgIdSet = QueryMemberDetailsHelper.change2BaseMember(getOrgRange());
            Set<Long> realOrgIdSet = new HashSet<>(16);
            for (Long orgId : selectOrgIdSet) {
                if (allOrgIds.contains(orgId)) {
                    realOrgIdSet.add(orgId);
                }
            }
            if (realOrgIdSet.isEmpty()) {
                // A null result means none of the selected base members lie in allOrgIds.
                // getOrgRangeBaseMember turns it into an empty set.
                return null;
            }
            return realOrgIdSet;
        });
    }

    private Set<Long> getOrgRange() {
        // Without an org tree, the range is just the selected entity, or empty if nothing is
        // selected.
        if (withoutOrgTree) {
            DynamicObject selectedEntity = getSelectedEntity();
            if (selectedEntity == null) {
                return new HashSet<>(16);
            }
            return Sets.newHashSet(selectedEntity.getLong("id"));
        }
        Set<Long> orgRange = new HashSet<>();
        String scope_cache = (String) getValue("combofield");
        TabInfo orgTabInfo = getTabInfo("orgTabInfo");
        long selectOrgId = orgTabInfo.id;
        // "me" keeps only the selected org. "alllevel" takes all descendants and "allleaf" takes
        // leaves only. Any other value takes direct children only.
        if (StringUtil.equals("me", scope_cache)) {
            orgRange.add(selectOrgId);
            return orgRange;
        }
        TreeModel<?> tm = TreeModel.toTreeModel(getPageCache(), "cache_treeentity");
        OrgTreeNode root = (OrgTreeNode) tm.getRoot();
        // Looks the node up at most 99 levels deep. If it is not found, every scope except "me"
        // yields an empty range.
        ITreeNode<Object> treeNode = root.getTreeNode(selectOrgId + "", 99);
        if ("alllevel".equals(scope_cache)) {
            if (treeNode != null) {
                getAllChildren(treeNode, orgRange);
            }
        } else if ("allleaf".equals(scope_cache)) {
            if (treeNode != null) {
                getAllLeafChildren(treeNode, orgRange);
            }
        } else {
            if (treeNode == null) {
                return orgRange;
            }
            List<ITreeNode<Object>> children = treeNode.getChildren();
            children.forEach(e -> {
                orgRange.add(ConvertUtil.convertStrToLong(e.getId()));
            });
        }

        return orgRange;
    }

    public void getAllChildren(ITreeNode<Object> root, Set<Long> set) {
        // A node can be added both as a visited node and as its parent's child. The set keeps only
        // one copy.
        root.iterate(999, v -> {
            set.add(ConvertUtil.convertStrToLong(v.getId()));
            //遍历子节点
            if (!v.isLeaf()) {
                List<ITreeNode<Object>> children = v.getChildren();
                Iterator<ITreeNode<Object>> iterator = children.iterator();
                while (iterator.hasNext()) {
                    ITreeNode<Object> child = iterator.next();
                    //子节点加入集合
                    set.add(ConvertUtil.convertStrToLong(child.getId()));
                }
            }
        });
    }

    /**
     * A leaf can likewise be added twice, once when visited and once via its parent, and the set
     * keeps one copy.
     */
    public void getAllLeafChildren(ITreeNode<Object> root, Set<Long> set) {
        root.iterate(999, v -> {
            //遍历子节点
            if (v.isLeaf()) {
                set.add(ConvertUtil.convertStrToLong(v.getId()));
            }
            if (!v.isLeaf()) {
                List<ITreeNode<Object>> children = v.getChildren();
                Iterator<ITreeNode<Object>> iterator = children.iterator();
                while (iterator.hasNext()) {
                    ITreeNode<Object> child = iterator.next();
                    //叶子子节点加入集合
                    if (child.isLeaf()) {
                        set.add(ConvertUtil.convertStrToLong(child.getId()));
                    }
                }
            }
        });
    }

    public TabInfo getTabInfo(String tabKey) {
        String tabCache = getPageCache().get(tabKey);
        if (StringUtils.isNotEmpty(tabCache)) {
            return SerializationUtils.fromJsonString(tabCache, TabInfo.class);
        }
        return new TabInfo(tabKey);
    }

    /**
     * 模板/周期表树形结构  单击事件缓存记录
     */
    private void treeNodeClickCache(String selectedNodeId, String treeviewId) {
        if ("treeview_template".equals(treeviewId) || "treeview_cycletables".equals(treeviewId) || "treeview_stage".equals(treeviewId)) {
            Map<String, String> tabMap = getTabMap(getTabPageAp());
            TreeModel<AbstractTreeNode<Object>> tempTreeModel = TreeModel.toTreeModel(getPageCache(), tabMap.get("cache_key"));
            AbstractTreeNode<Object> tempNode = tempTreeModel.searchByNodeId(selectedNodeId);
            if (tempNode == null) {
                return;
            }
            boolean isSelectRoot = ((TemplateTreeNode) tempNode).isIstemplate();
            // Selecting a template node switches the cycle-table filter to template status, but
            // only when cycle-table status is shown.
            if (isSelectRoot && isShowCTStatus()) {
                /**
                 * 选中模板时，周期表按照模板状态过滤
                 */
                this.getModel().setValue("combofield_ct", "templatestatus");
            }
            // A selectedNodeId of "root" maps to 0. Every other id must parse as a long, or this
            // throws. A template node is stored with the flag inverted.
            getPageCache().put(getTabLabelInfo(), SerializationUtils.toJsonString(new TabInfo("root".equals(selectedNodeId) ? 0 : Long.parseLong(selectedNodeId), tempNode.getName(), !isSelectRoot)));
        } else {
            //组织树
            TreeModel<AbstractTreeNode<Object>> orgTreeModel = TreeModel.toTreeModel(getPageCache(), "cache_treeentity");
            AbstractTreeNode<Object> treeNode = orgTreeModel.searchByNodeId(selectedNodeId);
            if (treeNode == null) {
                return;
            }
            OrgTreeNode orgNode = (OrgTreeNode) treeNode;
            if (orgNode != null) {
                boolean isSelectRoot = orgNode.getParent() == null;
                // The org tree stores the root flag as is, unlike the template branch above.
                getPageCache().put("orgTabInfo", SerializationUtils.toJsonString(new TabInfo("root".equals(selectedNodeId) ? 0 : Long.parseLong(selectedNodeId), orgNode.getName(), isSelectRoot)));
            }
        }
    }

    /**
     * 刷新未选中tab树形结构的缓存
     *
     * @param currentTab
     */
    private void refreshNoSelectedTabTreeCache(String currentTab) {
        // On the entity tab, this rebuilds the current tab's cache. On any other tab, it rebuilds
        // the entity tab's cache.
        AbstractTreeNode root = StringUtils.equals(currentTab, "tabpageap_entity") ? buildTreeCache(getTabPageAp()) : buildTreeCache("tabpageap_entity");
        if (root != null) {
            cacheTabInfo(root, StringUtils.equals(currentTab, "tabpageap_entity") ? getTabPageAp() : "tabpageap_entity");
        }
    }


    private boolean hasSelectOrg() {
        // Needs both a non-zero org id in the tab info and a cached entity tree.
        return getTabInfo("orgTabInfo") != null && getTabInfo("orgTabInfo").id != 0L && getPageCache().getBigObject("cache_treeentity") != null;
    }

    /**
     * 填充组织树节点的报送状态
     * @param root
     */
    private void fillReportStatus(OrgTreeNode root) {
        if (isShowReportStatus()) {
            HashMap<String, Long> f7IdMap = getF7id(null);
            if (f7IdMap != null) {
                RightVersionTemplateParams params = new RightVersionTemplateParams(f7IdMap.get("modelf7id"),
                        f7IdMap.get("scenariof7id"), f7IdMap.get("yearf7id"), f7IdMap.get("periodf7id"), f7IdMap.get("currencyf7id"), true);
                // Passes an empty org id set for a whole-tree fill, unlike the overload below,
                // which passes the changed orgs.
                params.setOrgIds(new HashSet<>());
                kd.fi.bcm.business.util.TemplateUtil.fillReportStatus(params, root);
            }
        }
    }

    /** 填充已处置组织标记
     * @param root 组织树根节点
     */
    public void fillDisposedMark(OrgTreeNode root) {
        // The key is fixed, so root is only used the first time this runs in a thread. Later calls
        // reuse that set of disposed org ids.
        Set<Long> disposedOrgIds = (Set<Long>) ThreadCache.get("RLDISPOSEDORGS", () -> getDisposedOrgNumbers(root));
        if (disposedOrgIds.isEmpty()) {
            return;
        }

        String disposedLabel = ResManager.loadKDString("（已处置）",
                "ReportListPlugin_disposed_0", "fi-bcm-formplugin");
        fillDisposedMarkRecursive(root, disposedOrgIds, disposedLabel);
    }
    /** 递归填充组织树节点的已处置标记
     * @param node 当前节点
     * @param disposedOrgIds 已处置组织ID集合
     * @param disposedLabel 已处置标签文本
     */
    public void fillDisposedMarkRecursive(OrgTreeNode node, Set<Long> disposedOrgIds, String disposedLabel) {
        if (node == null) {
            return;
        }
        // The try also wraps the child loop. If this node's id is not numeric (for example
        // "root"), the error is logged and none of its children are marked.
        try {
            Long nodeId = Long.parseLong(node.getId());
            if (disposedOrgIds.contains(nodeId)) {
                // 节点已经包含到处置组织范围内，填充已处置标记
                if (!node.getName().endsWith(disposedLabel)) { // 已处置标记显示在组织名称后面
                    node.setName(node.getName() + disposedLabel);
                }

            }

            if (node.getChildren() != null) {
                for (ITreeNode<?> child : node.getChildren()) {
                    // 递归处理子节点
                    if (child instanceof OrgTreeNode) {
                        fillDisposedMarkRecursive((OrgTreeNode) child, disposedOrgIds, disposedLabel);
                    }
                }
            }
        }
        catch (Exception e) {
            log.error(e);
        }

    }

    /**
     * 填充指定组织的报送状态并刷新组织树
     *
     * @param orgId
     */
    private void fillReportStatus(Set<Long> orgId) {
        // An empty or null id set skips both the status update and the refresh.
        if (isShowReportStatus() && org.apache.commons.collections.CollectionUtils.isNotEmpty(orgId)) {
            HashMap<String, Long> f7IdMap = getF7id(null);
            if (f7IdMap != null) {
                String currentTab = getPageCache().get("tabSelected");
                RightVersionTemplateParams params = new RightVersionTemplateParams(f7IdMap.get("modelf7id"),
                        f7IdMap.get("scenariof7id"), f7IdMap.get("yearf7id"), f7IdMap.get("periodf7id"), f7IdMap.get("currencyf7id"), true);
                TreeModel<?> tm = TreeModel.toTreeModel(getPageCache(), "cache_treeentity");
                // A missing cached tree or root ends the refresh without changes.
                if (tm == null || tm.getRoot() == null) {
                    return;
                }
                OrgTreeNode root = (OrgTreeNode) tm.getRoot();
                // 更新状态
                params.setOrgIds(orgId);
                Set<String> ids = kd.fi.bcm.business.util.TemplateUtil.fillReportStatus(params, root);
                // The updated root is written back to the cache before any view refresh. Later
                // reads of "cache_treeentity" then see the new statuses.
                cacheRoot("tabpageap_entity", root);

                if ("tabpageap_entity".equals(currentTab)) {
                    Map<String, String> tabMap = getTabMap(currentTab);
                    if (tabMap == null || tabMap.isEmpty()) {
                        return;
                    }

                    if (org.apache.commons.collections.CollectionUtils.isNotEmpty(ids)) {
                        TreeView treeView = (TreeView) getControl(tabMap.get("tree_key"));
                        TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel<>(root);
                        // The tree is rebuilt to three levels and expanded to two. It is only
                        // redrawn when some node's status actually changed.
                        TreeNode rootTreeNode = treemodel.buildEntryTreeLimitLevel(treeView, 3);
                        expandAllSelected(treemodel, treeView, rootTreeNode, 2);
                        if(ConfigServiceHelper.getBoolParam(this.getModelId(), "isBuildOrgTreeNodeIcon")){
                            this.buildOrgTreeNodeIcon(root,treemodel,rootTreeNode);
                        }
                    }
                } else {
                    // Tabs other than the entity tab are refreshed from their own cached tab info.
                    refreshTabInfo(currentTab);
                }
            }
        }
    }

    /**
     * Depth-first collection of view nodes whose id is in ids. Recursion depth equals tree depth.
     */
    private void findTreeNodeByIds(List<TreeNode> nodes, Set<String> ids, TreeNode treeNode) {
        if (ids.contains(treeNode.getId())) {
            nodes.add(treeNode);
        }
        if (treeNode.getChildren() == null || treeNode.getChildren().isEmpty()) {
            return;
        }
        treeNode.getChildren().forEach(e -> {
            findTreeNodeByIds(nodes, ids, e);
        });
    }

    private boolean isShowReportStatus() {
        // Report status is never shown when the page is opened from report query, even if CM050 is
        // on.
        return !isFromReportQuery() && ConfigServiceHelper.getBoolParam(this.getModelId(), "CM050");
    }




    /**
     * 构建，缓存树
     */
    private AbstractTreeNode<Object> buildTreeCache(String currentTab) {
        String showType = getShowType();
        if (StringUtils.equals("tabpageap_template", currentTab)
                || StringUtils.equals("tabpageap_stage", currentTab)
                || StringUtils.equals("tabpageap_cycletables", currentTab)
                || StringUtils.equals("tabpageap_usertask", currentTab)) {
            DynamicObjectCollection rootNodecollection = getTreeListORM(currentTab, getModelId());
            AbstractTreeNode<Object> root;
            // When there are no rows, nothing is cached and null is returned, after the tip.
            if (rootNodecollection == null || rootNodecollection.isEmpty()) {
                showNullTreeTip(currentTab);
                return null;
            }
            // This synthetic root has id "root", which cacheTabInfo skips when recording the
            // selected node.
            root = (AbstractTreeNode) new TemplateTreeNode("root", ResManager.loadKDString("全部", "ReportListPlugin_83", "fi-bcm-formplugin",
                    new Object[0]));
            // 模板 和套表需要把模板架构也加载出来
            if (StringUtils.equals("tabpageap_template", currentTab) || StringUtils.equals("tabpageap_cycletables", currentTab)) {
                // 获取有查看权限的模板id
                QFilter qFilter = TemplatePermCrossUtil.getCommonTemplateQfilter(true, getModelId(), true);
                // 根据模板树选中模板过滤查询的模板
                GuidePageUtils.filterCatalogTree(this.getView(), qFilter);
                // 获取上方过滤成员
                HashMap<String, Long> f7IdMap = getF7id(null);
                Set<Long> rTempIds = new HashSet<>(16);

                boolean isCycleTables = StringUtils.equals("tabpageap_cycletables", currentTab);
                boolean flag = false;
                // Cycle tables skip this version filter and work out their template ids from org
                // distribution below.
                if (f7IdMap != null && !isCycleTables) {
                    flag = true;
                    TemplatePermCrossUtil.getTemplateQFilterForReportList(qFilter, rTempIds, f7IdMap);
                }
                Set<Long> orgrange = new HashSet<>(10);
                Map<Long, Set<Long>> disMaps = new HashMap<>(16);
                if (hasSelectOrg() && isCycleTables) {
                    // 获取当前组织树上的组织成员
                    TreeModel<?> tm = TreeModel.toTreeModel(getPageCache(), "cache_treeentity");
                    OrgTreeNode orgroot = (OrgTreeNode) tm.getRoot();
                    Set<Long> orgIds = getSelectedOrgIds(orgroot);

                    orgrange = getOrgRangeBaseMember(orgIds);
                    Set<Long> allTempIds = TemplatePermCrossUtil.getAllTemplateIds(getModelId(), isFromReportQuery(), false);
                    // 该模型下所有套表对应的组织
                    disMaps = getDistributeMapFromCacheNew(getModelId(), allTempIds, orgrange);
                    // Drops distribution entries whose orgs are outside orgrange, so the key set
                    // holds only templates reachable from the selected orgs.
                    disMaps = delNoOrgMember(disMaps, orgrange);
                    Set<Long> tempIds = new HashSet<>();
                    tempIds.addAll(disMaps.keySet());
                    // 从报表获取所有的模板
                    DynamicObjectCollection reportColls = QueryServiceHelper.query(ReportListPlugin.class.getName(),
                            "bcm_reportentity", "id,template.id", new QFilter[]{new QFilter("entity", "in", orgrange),
                                    getFilter(getF7id(null)), getReportTypeFilter()}, null);
                    // Templates that already have a report for an org in range are kept even when
                    // they are no longer distributed there.
                    if (reportColls != null) {
                        Set<Long> exitReportTmpIds = reportColls.stream().map(r -> r.getLong("template.id"))
                                .collect(Collectors.toSet());
                        tempIds.addAll(exitReportTmpIds);
                    }
                    // This replaces any earlier set. For cycle tables the ids are the versioned
                    // forms of distributed templates plus templates that already have reports.
                    rTempIds = new HashSet<>(16);
                    if (f7IdMap != null) {
                        // Maps each source template id to its versioned id for the selected model,
                        // year and period. Only the mapped values go on to filterNoPermTemplates.
                        Map<Long, Long> source2Right = kd.fi.bcm.business.util.TemplateUtil.getRightTplIdByVersioned(f7IdMap.get("modelf7id"),
                                f7IdMap.get("yearf7id"), f7IdMap.get("periodf7id"), tempIds);
                        Set<Long> orgrange_final = new HashSet<>(orgIds);
                        orgrange_final.addAll(orgrange);
                        // The returned value is discarded. The call only matters for its entry
                        // under "org_curr" in the thread cache, keyed for both the selected orgs
                        // and their base members.
                        ThreadCache.get("org_curr", () -> DimensionUtil.getCurrencyDynasByModelId(getModelId(), orgrange_final,
                                f7IdMap.get("yearf7id"), f7IdMap.get("periodf7id")));
                        rTempIds = new HashSet<>(source2Right.values());
                        handleTemplates(rTempIds);
                        flag = true;
                    }
                }
                // flag tells the filter whether rTempIds was filled by a version or distribution
                // step. isFromReportQuery only counts for cycle tables; other tabs always pass
                // true.
                TemplatePermCrossUtil.filterNoPermTemplates(qFilter, rTempIds, getModelId(), isCycleTables,
                        isCycleTables ? isFromReportQuery() : true, flag);
                if (withoutOrgTree) {
                    root = (AbstractTreeNode) TreeBuilder.getTemplateTreeNew(rootNodecollection, (TemplateTreeNode) (Object) root, showType);
                } else if (isCycleTables) {
                    Map<Long, Pair<Long, String>> org_curr = new HashMap<>(16);
                    Pair<Boolean, QFilter> booleanQFilterPair = dealEcOrDc(orgrange, org_curr);
                    QFilter currencyfilter = booleanQFilterPair.p2;
                    boolean isEcCurrency = booleanQFilterPair.p1;
                    root = (AbstractTreeNode) TreeBuilder.getCycleTablesTree(rootNodecollection, (TemplateTreeNode) (Object) root, () -> new QFilter[]{qFilter},
                            showType, null, getModelId(), orgrange, getFilter(getF7id(null)), rTempIds, isEcCurrency,
                            org_curr, currencyfilter, isFromReportQuery());
                } else {
                    root = (AbstractTreeNode) TreeBuilder.getTemplateTreeNew(rootNodecollection, (TemplateTreeNode) (Object) root, () -> {
                        return new QFilter[]{qFilter};
                    }, showType, null);
                    // An empty template tree still shows the tip, and the empty root is still
                    // cached.
                    if (root != null && root.getChildren().isEmpty()) {
                        showNullTreeTip(currentTab);
                    }
                }
                root = (AbstractTreeNode) TreeBuilder.setOpen(root);
            } else if (StringUtils.equals("tabpageap_stage", currentTab)) {
                // The root was just created with id "root", so the stage tree always gets a root
                // with id "0" that keeps the localized name.
                if ("root".equals(root.getId())) {
                    root = (AbstractTreeNode) new TemplateTreeNode("0", root.getName(), "root", false);
                }
                root = (AbstractTreeNode) TreeBuilder.getStageTreeRoot(rootNodecollection, (TemplateTreeNode) (Object) root, showType);
            }
            // For the user-task tab, the bare synthetic root with no children is what gets cached.
            cacheRoot(currentTab, root);
            return root;
        } else {// 组织
            // The org tab reads its own display type and does not use getShowType.
            showType = getPageCache().get("showorgtype");
            OrgTreeNode root = initOrgTree(getModelId(), showType, false, true);
            if (root == null) {
                showNullTreeTip(currentTab);
                return null;
            }
            fillReportStatus(root);
            fillDisposedMark(root);
            // When the root is the entity dimension node, its first child is expanded instead, so
            // the second level opens. The root itself is expanded only when it has no children.
            if (DimTypesEnum.ENTITY.getNumber().equals(root.getNumber())) {
                if (root.getChildren() != null && !root.getChildren().isEmpty()) {
                    TreeBuilder.setOpen((ITreeNode) root.getChildren().get(0));
                } else {
                    TreeBuilder.setOpen(root);
                }
            } else {
                TreeBuilder.setOpen(root);
            }
            // The org tab caches and returns here. Template-style tabs cache and return at the end
            // of their own branch.
            cacheRoot(currentTab, (AbstractTreeNode) root);
            return (AbstractTreeNode) root;
        }
    }

    /**
     * The stage view always uses display type "2".
     */
    private String getShowType() {
        if (isCycleTablesView()) {
            return getPageCache().get("showcttype");
        }
        if (isStageView()) {
            return "2";
        }
        return getPageCache().get("showtmptype");
    }

    /**
     * 处理模板（移除被页面维度过滤的模板）
     *
     * @param rTempIds 模板id集合
     */
    private void handleTemplates(Set<Long> rTempIds) {
        List<Pair<String, String>> dimensionPairList = getDimensionPairList(false);
        List<TemplateModel> templateModelList = ReportRedisCache.queryTemplateModelFromCache(rTempIds, getModelId(), false);
        for (TemplateModel templateModel : templateModelList) {
            boolean flag = handleTemplateViewPageDim(dimensionPairList, templateModel, true);
            if (flag) {
                rTempIds.remove(templateModel.getId());
            }
        }
    }

    private void showNullTreeTip(String currentTab) {
        // The user-task tab never clears its tree or shows a tip.
        if ("tabpageap_usertask".equals(currentTab)) {
            return;
        }
        Map<String, String> tabMap = getTabMap(currentTab);
        String treeId = getPageCache().get("treeEntity");
        treeId = StringUtil.isEmptyString(treeId) ? "treeview_entity" : treeId;
        TreeView tree = this.getControl(treeId);

        // The tree is cleared only when it is the tree bound to this tab.
        if (tabMap != null && treeId.equals(tabMap.get("tree_key"))) {
            tree.deleteAllNodes();
        }
        // The tip shows at most once per thread, and not at all while "isnotips" is set in the
        // page cache.
        if (getPageCache().get("isnotips") == null && ThreadCache.get("istiped") == null) {
            if ("treeview_entity".equals(currentTab)) {
                this.getView().showTipNotification(
                        isCycleTablesView()
                                ? ResManager.loadKDString("当前体系未设置套表，或当前组织没有套表权限。请前往报表模板页面进行设置。", "ReportListPlugin_144", "fi-bcm-formplugin",
                                new Object[0])
                                : ResManager.loadKDString("当前用户没有任何组织成员权限。", "ReportListPlugin_12", "fi-bcm-formplugin", new Object[0]));
            } else {
                this.getView().showTipNotification(
                        isCycleTablesView()
                                ? ResManager.loadKDString("当前体系未设置套表，或当前组织没有套表权限。请前往报表模板页面进行设置。", "ReportListPlugin_144", "fi-bcm-formplugin",
                                new Object[0])
                                : ResManager.loadKDString("当前用户无可编制的报表。", "ReportListPlugin_143", "fi-bcm-formplugin",
                                new Object[0]));
            }
            ThreadCache.put("istiped", 1);
        }
    }

    /**
     * 缓存根节点
     */
    private void cacheRoot(String currentTab, AbstractTreeNode<Object> root) {
        if (root != null) {
            cacheTabInfo(root, currentTab);
            root.SetIsOpened(true);
            TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel<>(root);
            treemodel.ache2page(getPageCache(), getTabMap(currentTab).get("cache_key"));
        }
    }

    /**
     * 根据所选币种获取过滤条件和组织-币种对应关系
     */
    private Pair<Boolean, QFilter> dealEcOrDc(Set<Long> orgrange, Map<Long, Pair<Long, String>> org_curr) {
        HashMap<String, Long> map = getF7id(null);
        boolean isEcCurrency = false;
        QFilter currencyfilter = new QFilter("1", "=", 1);
        if (map != null) {
            IDataModel dataModel = getModel();
            DynamicObject currencyDyn = (DynamicObject) dataModel.getValue("currency");
            if (currencyDyn != null) {
                DynamicObject currencyF7model = (DynamicObject) this.getModel().getValue("currency");
                isEcCurrency = CurrencyEnum.EC.number.equals(currencyF7model.getString("number"))
                        || CurrencyEnum.DC.number.equals(currencyF7model.getString("number"));
                if (!isEcCurrency) {
                    currencyfilter.clearNests();
                    currencyfilter = new QFilter("currency", "=", currencyF7model.getLong("id"));
                    orgrange.forEach(id -> {
                        Pair p = org_curr.put(id, Pair.onePair(currencyF7model.getLong("id"),
                                currencyF7model.getString("number")));
                    });
                } else {
                    Map<Long, DynamicObject> currencyDynasByModelId = DimensionUtil.getCurrencyDynasByModelId(map.get("modelf7id"),
                            orgrange, map.get("yearf7id"), map.get("periodf7id"));
                    currencyDynasByModelId.entrySet().forEach(entry -> {
                        DynamicObject dynamicObject = entry.getValue();
                        org_curr.put(entry.getKey(), Pair.onePair(dynamicObject.getLong("id"), dynamicObject.getString("number")));
                    });
                }
            }
        }
        return Pair.onePair(isEcCurrency, currencyfilter);
    }

    /**
     * 缓存页签信息
     */
    private void cacheTabInfo(AbstractTreeNode<Object> root, String cacheTab) {
        TreeNode treeNode = findCacheNode(root, cacheTab, null);
        String cacheTabinfo = getTabMap(cacheTab).get("tabinfo_key");
        TabInfo tabInfo = getTabInfo(cacheTab);
        if (!treeNode.getId().equals("root")) {
            tabInfo.id = Long.parseLong(treeNode.getId());
            tabInfo.name = treeNode.getText();
            try {
                this.getPageCache().put(cacheTabinfo, SerializationUtils.toJsonString(tabInfo));
            } catch (KDException e) {
                log.error(e);
            }
            if (!"tabpageap_entity".equals(cacheTab)) {
                Label orgLabel = (Label) this.getView().getControl("templatelabel");
                if (orgLabel != null) {
                    String tempMessage = ResManager.loadKDString("模板：", "ReportListPlugin_9",
                            "fi-bcm-formplugin", new Object[0]);
                    String ctMessage = ResManager.loadKDString("套表：", "ReportListPlugin_112",
                            "fi-bcm-formplugin", new Object[0]);
                    orgLabel.setText((isCycleTablesView() ? ctMessage : tempMessage) + getTabInfo(getTabLabelInfo()).name);
                }
            } else if (ThreadCache.get("itemclick_refresh") != null) {
                this.refreshTabInfo(getPageCache().get("tabSelected"));
                ThreadCache.remove("itemclick_refresh");
            }

        }
    }

    /**
     * Template and stage tabs share the "rlist" row cache and "rfocus" focus key. An unknown tab
     * maps every key to null.
     */
    private Map<String, String> getTabMap(String tabpageap) {
        Map<String, String> map = new HashMap<>(10);
        String tree = null, tabInfo = null, cache = null, rowcache = null, focus = null;
        switch (tabpageap) {
            case "tabpageap_template":
                tabInfo = "tempTabInfo";
                tree = "treeview_template";
                cache = "cache_treetemplate";
                rowcache = "rlist";
                focus = "rfocus";

                break;
            case "tabpageap_entity":
                tabInfo = "orgTabInfo";
                tree = "treeview_entity";
                cache = "cache_treeentity";
                rowcache = "llist";
                focus = "lfocus";

                break;
            case "tabpageap_stage":
                tabInfo = "stageTabInfo";
                tree = "treeview_stage";
                cache = "cache_treestage";
                rowcache = "rlist";
                focus = "rfocus";
                break;
            case "tabpageap_cycletables":
                tabInfo = "ctTabInfo";
                tree = "treeview_cycletables";
                cache = "cache_treecycletables";
                rowcache = "clist";
                focus = "cfocus";
                break;
            case "tabpageap_usertask":
                tabInfo = "tabpageap_usertask_tabinfo";
                tree = "tabpageap_usertask_tree";
                cache = "tabpageap_usertask_cache";
                rowcache = "tabpageap_usertask_rowcache";
                focus = "tabpageap_usertask_focus";
                break;
            default:
                break;
        }
        map.put("tree_key", tree);
        map.put("tabinfo_key", tabInfo);
        map.put("cache_key", cache);
        map.put("focus_key", focus);
        map.put("rowcache_key", rowcache);
        return map;
    }



    /**
     * Returns true when no org is selected. Otherwise it reports whether the org's flow is
     * submitted.
     */
    private boolean checkMCStatus() {
        String modelId = UserSelectUtil.getF7SelectId(this.getView(), "model");
        String scenarioId = UserSelectUtil.getF7SelectId(this.getView(), "scenario");
        String yearId = UserSelectUtil.getF7SelectId(this.getView(), "year");
        String periodId = UserSelectUtil.getF7SelectId(this.getView(), "period");
        DynamicObject orgDy = getSelectedEntity();
        boolean result = true;
        if (orgDy != null) {
            String orgId = orgDy.getString("id");
            McStatus mcStatus = McStatus.getMcStatus(modelId, orgId, scenarioId, yearId, periodId);
            result = mcStatus.getFlow().isSubmit();

        }
        return result;
    }


    /**
     * 获取导入需要的报表状态
     *
     * @param reportList 报表列表
     */
    private void setAllReportStatus4Import(List<DynamicObject> reportList) {
        // Clears the previous value first, so a stale map cannot outlive this call.
        this.getPageCache().put("all4Import", null);
        Map<Long, String> all4Import = new HashMap<>(16);
        for (DynamicObject report : reportList) {
            if (ReportStatusEnum.UNWEAVE.status().equals(report.getString("reportstatus")) ||
                    ReportStatusEnum.WEAVING.status().equals(report.getString("reportstatus")) ||
                    ReportStatusEnum.BACK.status().equals(report.getString("reportstatus"))
            ) {
                // Only unweave, weaving and back statuses are kept. Keys are template ids, so a
                // later report with the same template overwrites an earlier one. An empty list
                // stores "{}".
                all4Import.put(report.getLong("template"), report.getString("reportstatus"));
            }
        }
        this.getPageCache().put("all4Import", JSON.toJSONString(all4Import));
    }

    /**
     * 检查是否选择了某些维度
     *
     * @param needOrg 是否需要判断组织
     */
    private boolean checkDimOfUserSelected(boolean needOrg) {
        // 没有选择体系返回
        String modelid = getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isEmpty(modelid)) {
            return false;
        }

        // 获取模型下拉所选的值
        IDataModel dataModel = getModel();
        DynamicObject scenceDyn = (DynamicObject) dataModel.getValue("scenario");
        if (scenceDyn == null) {
            return false;
        }
        DynamicObject yearDyn = (DynamicObject) dataModel.getValue("year");
        if (yearDyn == null) {
            return false;
        }
        DynamicObject periodDyn = (DynamicObject) dataModel.getValue("period");
        if (periodDyn == null) {
            return false;
        }
        if (needOrg && getSelectedEntity() == null) {
            return false;
        }
        return true;
    }

    @Override
    public void beforeExportFile(BeforeExportFileEvent e) {
        // 设置导出文件名
        LocalDate now = LocalDate.now();

        // The month and day are joined without padding. For example, 5 March gives "35", while 1
        // December and 21 January both give "121".
        String fileName = String.format(
                ResManager.loadKDString("引出列表_报表编制_%1$s%2$s", "ReportListPlugin_117", "fi-bcm-formplugin", new Object[0]),
                now.getMonthValue(), now.getDayOfMonth());
        e.setFileName(fileName);
    }

  
    /**
     * Adds a header row of page filters ("name:value", one per cell) to the first sheet of the
     * exported file and overwrites the file in place. A null file skips both the rewrite and the
     * operation log.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void afterExportFile(ExportFileEvent e) {
        File file = e.getFile();
        if (file == null) {
            return;
        }
        Workbook wb = null;
        FileOutputStream out = null;
        try (FileInputStream fis = new FileInputStream(file);) {
            // The whole workbook must be read before the output stream below is opened, because
            // opening a FileOutputStream on the same file truncates it.
            wb = new XSSFWorkbook(fis);
            XSSFSheet sheet = (XSSFSheet) wb.getSheetAt(0);
            PairList<String, String> exportPageInfo = this.getExportPageInfo();
            // The loop below writes into row 0 and expects a cell at each index from 0 to size - 1
            // after this call.
            SXSSFUtil.insertRows(sheet, 0, 2, 0, exportPageInfo.size());
            for (int i = 0; i < exportPageInfo.size(); i++) {
                String value = exportPageInfo.getPair(i).p1 + ":" + exportPageInfo.getPair(i).p2;
                sheet.getRow(0).getCell(i).setCellValue(value);
            }
            out = new FileOutputStream(file);
            wb.write(out);
            out.flush();
        } catch (Throwable ex) {
            throw new KDBizException(ex.getMessage());
        } finally {
            SXSSFUtil.close(wb, out);
            // This runs in finally, so the export is logged whether or not the rewrite succeeded.
            this.writeMultiLangLog(new OpNameMultiLangEnumBridge("导出", "AbstractMultiReportPlugin_80", "fi-bcm-formplugin", "export"),
							new OPDescMultiLangEnumBridge("引出列表_报表编制", "ReportListPlugin_86", "fi-bcm-formplugin"));
        }
    }

    /**
     * Returns six pairs in a fixed order: model, entity, scenario, year, period, currency. All
     * five F7 fields and the cached entity node must be set, or the getString and getName calls
     * fail.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private PairList<String, String> getExportPageInfo() {
        Long orgId = LongUtil.toLong(this.getPageCache().get("entityselectedNodeId"));
        IDNumberTreeNode entityMember = MemberReader.findEntityMemberById(getModelNum(), orgId);
        PairList pageInfo = new PairList();
        pageInfo.add(Pair.onePair(ResManager.loadKDString("体系", "ReportListPlugin_111", "fi-bcm-formplugin"), ((DynamicObject) this.getModel().getValue("model")).getString("name")));
        pageInfo.add(Pair.onePair(DimTypesEnum.ENTITY.getName(), entityMember.getName()));
        pageInfo.add(Pair.onePair(DimTypesEnum.SCENARIO.getName(), ((DynamicObject) this.getModel().getValue("scenario")).getString("name")));
        pageInfo.add(Pair.onePair(DimTypesEnum.YEAR.getName(), ((DynamicObject) this.getModel().getValue("year")).getString("name")));
        pageInfo.add(Pair.onePair(DimTypesEnum.PERIOD.getName(), ((DynamicObject) this.getModel().getValue("period")).getString("name")));
        pageInfo.add(Pair.onePair(DimTypesEnum.CURRENCY.getName(), ((DynamicObject) this.getModel().getValue("currency")).getString("name")));
        return pageInfo;
    }
    /**
     * The following getters look the property up only on their first call. Later calls ignore obj,
     * so every obj passed must share one entity type.
     */
    public IDataEntityProperty getEntitypro(DynamicObject obj) {
		if (entitypro == null) {
			entitypro = obj.getDataEntityType().getProperties().get("entity");
		}
		return entitypro;
	}

	public IDataEntityProperty getCurrencypro(DynamicObject obj) {
		if (currencypro == null) {
			currencypro = obj.getDataEntityType().getProperties().get("currency");
		}
		return currencypro;
	}

    public IDataEntityProperty getTemplate_grouppro(DynamicObject obj) {
        if (template_grouppro == null) {
            // This is a nested path key: the group property under template.
            template_grouppro = obj.getDataEntityType().getProperties()
                    .get("template.group");
        }
        return template_grouppro;
    }

    public IDataEntityProperty getTemplatepro(DynamicObject obj) {
        if (templatepro == null) {
            templatepro = obj.getDataEntityType().getProperties().get("template");
        }
        return templatepro;
    }

	/**
	 * Caches properties per form under the key name plus its ordinal, for example "entity" at
	 * ordinal 3 becomes "entity3". With obj null the form's metadata is used, otherwise obj's
	 * type. A key the type lacks throws NoSuchElementException from get().
	 */
	public IDataEntityProperty getDTProperty(String form, String key, DynamicObject obj)
	{
		IDataEntityProperty ori_property = null;
		if (obj == null) {
			ori_property = MetadataServiceHelper.getDataEntityType(form).getProperties().stream().filter(f -> f.getName().equals(key)).findFirst().get();
		} else {
			ori_property = obj.getDataEntityType().getProperties().stream().filter(f -> f.getName().equals(key)).findFirst().get();
		}

		IDataEntityProperty property = form2key2DTProps.get(form, key + ori_property.getOrdinal());
		if (property == null)
		{
			if (obj == null) {
				property = MetadataServiceHelper.getDataEntityType(form).getProperties().stream().
						filter(f -> f.getName().equals(key)).findFirst().get();
			} else {
				property = obj.getDataEntityType().getProperties().get(key);
			}

			form2key2DTProps.put(form, key + property.getOrdinal(), property);
		}

		return property;
	}

    public String getDescription() {
        if (this.description == null) {
            this.description = ResManager.loadKDString("注释", "ReportListPlugin_105", "fi-bcm-formplugin");
        }
        return description;
    }

    /**
     * 当前选中是否是用户任务页签
     */
    private boolean isTabUserTask() {
        return "tabpageap_usertask".equals(this.getPageCache().get("tabSelected"));
    }

    /**
     * 获取模板树的根节点id
     */
    private String getTemplateTreeRootId() {
        // The cycle-tables view and the template view keep their trees under different cache keys.
        String cacheKey = this.isCycleTablesView() ? "cache_treecycletables" : "cache_treetemplate";
        TreeModel<?> treeModel = TreeModel.toTreeModel(this.getPageCache(), cacheKey);
        // This is null when no tree has been cached for the current view.
        return null != treeModel ? treeModel.getRoot().getId() : null;
    }

    /**
     * 构建用户任务跳转参数
     *
     * @param toTemplateByCycle 是否定位到套表类型
     */
    private void buildUserTaskParams(boolean toTemplateByCycle) {
        // Only the user task tab passes parameters. They travel through ThreadCache, so only code
        // running later on this same thread can read them.
        if (isTabUserTask()) {
            Map<String, Object> params = new HashMap<>(4);
            params.put("usertaskinfoId", TaskReportHelper.getUsertaskinfoId(getPageCache()));
            params.put("toTemplateByCycle", toTemplateByCycle);
            ThreadCache.put("ReportServiceHelper_userTaskInfo", params);
        }
    }

    /*
     * 处理页面交互消息
     * com 消息参数
     */
    @Override
    public void dealMsg(CommandParam com) {
        // The first call refreshes the tree and list. The second switches combofield_ct between
        // ctstatus and templatestatus.
        TaskReportHelper.setTemplateIdByUserTask(this.getView(), com, e -> this.refreshTreeAndBillList(getF7id(null)));
        TaskReportHelper.updateShowCTTypeByUserTask(this.getView(), com, isCTStatus -> this.setValue("combofield_ct", isCTStatus ? "ctstatus" : "templatestatus"));
    }

    public void doRptVerSnapTask(List<Object> pks) {
        RptVerSnapshotHelper.doRptVerSnapTask(pks, getModelId(), this, getView());
    }

    private void commitRptVerLog() {
        // The log list is filtered by the model, scenario, year and period currently chosen in the
        // F7 fields.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bcm_commitrptverloglist");
        parameter.setCustomParam("billFormId", "bcm_commitrptverloglist");
        parameter.setCaption(ResManager.loadKDString("保存版本日志列表", "ReportListPlugin_182", "fi-bcm-formplugin"));
        parameter.setParentPageId(getView().getPageId());
        parameter.setCustomParam("model", UserSelectUtil.getF7SelectId(getView(), "model"));
        parameter.setCustomParam("scenario", UserSelectUtil.getF7SelectId(getView(), "scenario"));
        parameter.setCustomParam("year", UserSelectUtil.getF7SelectId(getView(), "year"));
        parameter.setCustomParam("period", UserSelectUtil.getF7SelectId(getView(), "period"));
        XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), parameter);
        getView().showForm(parameter);
    }

    /**
     * 展示olap导入视图
     */
    private void showOlapImportView(ReportListContext context) {
        // A null context means the filter parameters are incomplete. The user gets a tip and no
        // form opens.
        if (context == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择体系、情景、财年、期间过滤参数，参数不能为空。", "ReportListPlugin_183", "fi-bcm-formplugin"));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_olapimport_report");
        // The context is passed as serialized bytes. The close callback key "olap_import"
        // identifies the result when the modal closes.
        formShowParameter.setCustomParam("reportlistcontext", toByteSerialized(context));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "olap_import"));
        formShowParameter.setParentPageId((getView().getPageId()));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(formShowParameter);
    }

    /**
     * 展示olap导入日志列表
     */
    private void showOlapImportLogView() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bcm_olapimportlog");
        XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), parameter);
        parameter.setCustomParam("model", this.getModelId());
        getView().showForm(parameter);
    }


    /**
     * 从实体中取模板id
     */
    private static Long templateIdOf(DynamicObject t) {
        return t.getLong("template.id");
    }

    /**
     * 从 ListSelectedRow 拿id
     */
    private static Long primaryKeyOf(ListSelectedRow r) {
        // This assumes the list's primary key is a Long. Any other key type throws
        // ClassCastException.
        return (Long) r.getPrimaryKeyValue();
    }

    /**
     * This is serialized both by Java serialization and by Jackson through the annotated fields.
     * id defaults to 0. isSelcectRoot defaults to true unless the three-argument constructor sets
     * it.
     */
    static class TabInfo implements Serializable {

        private static final long serialVersionUID = 1L;
        @JsonProperty
        private long id;
        @JsonProperty
        private String name;
        @JsonProperty
        private boolean isSelcectRoot = true;


        TabInfo() {
            name = ResManager.loadKDString("模板分类", "ReportListPlugin_0", "fi-bcm-formplugin");
        }

        TabInfo(boolean isCt) {
            name = isCt ? ResManager.loadKDString("套表", "ReportListPlugin_98", "fi-bcm-formplugin") : ResManager.loadKDString("模板分类", "ReportListPlugin_0", "fi-bcm-formplugin");
        }

        /**
         * A key other than the three listed leaves name null. A null tabKey throws
         * NullPointerException in the switch.
         */
        TabInfo(String tabKey) {
            switch (tabKey) {
                case "tempTabInfo":
                    name = ResManager.loadKDString("模板分类", "ReportListPlugin_0", "fi-bcm-formplugin");
                    break;
                case "ctTabInfo":
                    name = ResManager.loadKDString("套表", "ReportListPlugin_98", "fi-bcm-formplugin");
                    break;
                case "stageTabInfo":
                    name = ResManager.loadKDString("阶段", "ReportListPlugin_173", "fi-bcm-formplugin");
                    break;
            }
        }

        TabInfo(long id, String name, boolean isSelcectRoot) {
            this.id = id;
            this.name = name;
            this.isSelcectRoot = isSelcectRoot;

        }

        public static long getSerialVersionUID() {
            return serialVersionUID;
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean isSelcectRoot() {
            return isSelcectRoot;
        }

        public void setSelcectRoot(boolean selcectRoot) {
            isSelcectRoot = selcectRoot;
        }
    }
}
