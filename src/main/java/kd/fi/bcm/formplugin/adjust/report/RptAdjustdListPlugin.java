/*
 * Runs the list page for adjustment and elimination entries: a bill list on the right shows
 * entries of the current model, scenario, year and period, narrowed by the organization and
 * catalog chosen in two left-hand trees. F7 changes, tree clicks and tab switches rebuild the
 * trees and recompute the list filter through buildListFilterParam and getRefreshRightListFilter.
 * Toolbar items either open dialogs whose close callbacks are routed by action id in
 * closedCallBack, or start background operations followed by an operation-log page that refreshes
 * the list when it closes. The page cache holds the shared state: selected tree ids, the
 * serialized org tree model, dimension ids, search hits and permission id lists. The cached
 * operation context is cleared whenever a dimension or the scheme changes. afterCreateNewData must
 * set the dimensions before the trees are built, and the list is refreshed only after both trees
 * exist.
 */
package kd.fi.bcm.formplugin.adjust.report;

import com.google.common.base.Predicates;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.DynamicTextListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.query.PageRowCacheUtils;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListUserConfig;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.util.IDUtils;
import kd.fi.bcm.business.adjust.IDataPermControl;
import kd.fi.bcm.business.adjust.controller.AdjustShowStyleController;
import kd.fi.bcm.business.adjust.model.AdjustBatchCreateParam;
import kd.fi.bcm.business.adjust.model.AdjustDataSaveParam;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.export.QueryOrgRange;
import kd.fi.bcm.business.adjust.model.param.ContinueParam;
import kd.fi.bcm.business.adjust.model.param.ListFilterParam;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustAutoAuditOperation;
import kd.fi.bcm.business.adjust.operation.AdjustBalanceCheckReportOperation;
import kd.fi.bcm.business.adjust.operation.AdjustBatchOrgTreeNodeThreadExcute;
import kd.fi.bcm.business.adjust.operation.AdjustChargeOperation;
import kd.fi.bcm.business.adjust.operation.AdjustCheckTarLinkRepeatOperation;
import kd.fi.bcm.business.adjust.operation.AdjustClearOperation;
import kd.fi.bcm.business.adjust.operation.AdjustCopyOperation;
import kd.fi.bcm.business.adjust.operation.AdjustFlowCancelOperation;
import kd.fi.bcm.business.adjust.operation.AdjustFlowOperation;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.operation.AdjustOperationThreadHelper;
import kd.fi.bcm.business.adjust.operation.OperationRunable;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.adjust.task.batchOperationTask.AdjustOperTaskSchedulePlan;
import kd.fi.bcm.business.adjust.util.AdjustBusinessTypeUtil;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustSceneVersionValidator;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.business.sql.util.QCfilterUtils;
import kd.fi.bcm.business.template.TemplatePermCrossUtil;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.adjust.AuditConfig;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.JournalTypeEnum;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.adjust.export.AdjustBatchExportPlan;
import kd.fi.bcm.formplugin.adjust.export.AdjustBatchExportPlanHelper;
import kd.fi.bcm.formplugin.adjust.export.AdjustBatchExportService;
import kd.fi.bcm.formplugin.adjust.model.ItreeListPage;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.SearchUtil;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.TemplateConstant;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Registers itself in registerListener as the handler for tree clicks, tab switches,
 * filter-container setup, filter-panel F7 selection and search clicks, so each of these interfaces
 * is served by a method of this class.
 */
public class RptAdjustdListPlugin extends AbstractAdjustBaseListPlugin
    implements IDataPermControl, SetFilterListener, TreeNodeClickListener, FilterContainerInitListener, AfterSearchClickListener, BeforeFilterF7SelectListener,
    ItreeListPage, TabSelectListener {

  private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(RptAdjustdListPlugin.class);
  /**
   * The four dimensions an operation needs; collectDimensionF7Map returns an empty map unless all
   * four are set, getExportAdjustQfilter requires them all, and changing any of them drops the
   * cached context.
   */
  protected static final List<String> f7KEYS = Arrays.asList("model", "scenario", "year", "period");
  /**
   * Dimensions handled as single-member leaf F7s, restored from the user's selection and reset
   * when the model changes; unlike f7KEYS this includes currency and leaves out model.
   */
  protected static final List<String> dimKeys = Arrays.asList("scenario", "year", "period", "currency");
  /**
   * Compile-time constant so that propertyChanged can use it as a switch case label.
   */
  private static final String model = "model";
  /**
   * Page cache key whose value "detail_link" tells the export to include linkage detail.
   */
  protected static final String DISPLAY_FLAG = "display_flag";

  /**
   * Close-callback ids of the select-time dialog; closedCallBack sends both to handleActionECs.
   */
  public static final String action_elim = "action_elim";
  public static final String action_continue = "action_continue";

  /**
   * Page cache key for the JSON map of selected dimension ids; afterCreateNewData writes it using
   * the same literal, and propertyChanged keeps it current.
   */
  public static final String f7CACHEKEY = "f7Cache";

  /**
   * Toolbar item keys for converting journal types; itemClick sends all three to
   * batchChangeJournalType, which picks the source and target types from the key.
   */
  public final static String ACTION_NORMAL_TO_PERIOD = "btn_normal_to_period";
  public final static String ACTION_NORMAL_TO_YEAR = "btn_normal_to_year";
  public final static String ACTION_CONTINUE_TO_NORMAL = "btn_continue_to_normal";

  //动态树
  public static final String entityTreeSign = "entity";
  public static final String caltlogTreeSign = "caltlog";
  /**
   * searchMember writes this list of matched node ids and the search buttons move through it;
   * LFOCUS holds the current index as a string.
   */
  public static final String ROWLLIST = "llist";//动态树实体树用于记录查询的行
  public static final String LFOCUS = "lfocus";//动态树实体树用于记录当前定位的行

  /**
   * Null means getCtx rebuilds it from the current F7 values on next use; propertyChanged and
   * afterCreateNewData reset it.
   */
  private AdjustOperationContext ctx;

  /**
   * Maps list column keys to fields of the adjustdata entry; within this class only the keys are
   * read, to hide those columns in beforeCreateListColumns.
   */
  public static final Map<String, String> detailShowFieldLinkMap = new HashMap<String, String>() {
    {
      put("id", "id");
      put("description", "adjustdata.sumary");
      put("entity", "adjustdata.org");
      put("account", "adjustdata.account");
      put("audittrail", "adjustdata.entryaudittrail");
      put("multigaap", "adjustdata.multigaap");
      put("internalcompany", "adjustdata.icorg");
      put("mycompany", "adjustdata.mycompany");
      put("changetype", "adjustdata.changetype");
      put("currency", "adjustdata.entrycurrency");
      put("datasort", "adjustdata.entrydatasort");
      put("dim1", "adjustdata.dim1");
      put("dim2", "adjustdata.dim2");
      put("dim3", "adjustdata.dim3");
      put("dim4", "adjustdata.dim4");
      put("dim5", "adjustdata.dim5");
      put("dim6", "adjustdata.dim6");
      put("olaporg", "adjustdata.olaporgnew");
      put("ismerge","adjustdata.ismerge");

    }
  };

  /**
   * Callback ids shared between the dialog that is opened and the branch in closedCallBack or
   * confirmCallBack that handles its result.
   */
  private static final String btn_sharesetting = "btn_sharesetting";
  private static final String btn_shareentrysearch = "btn_shareentrysearch";
  private static final String action_delete = "action_delete";

  /**
   * Builds a key-to-type map that gives LEAF to each of the four dimKeys and passes it to
   * initSingleMemberF7, so those F7s accept only leaf members.
   */
  @Override
  public void initialize() {
    super.initialize();
    Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
    asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
    initSingleMemberF7(map);
  }

  /**
   * Binds the list to the bcm_rptadjust form and sends each of its data, column, filter and
   * hyperlink events to the handler methods of this class.
   */
  private void initializeBillList() {
    BillList billList = ((BillList) this.getView().getControl("billlistap"));
    billList.setBillFormId(getBillFormId());
    billList.addCreateListDataProviderListener(this::beforeCreateListDataProvider);
    billList.addCreateListColumnsListener(this::beforeCreateListColumns);
    billList.addBeforePackageDataListener(this::beforePackageData);
    billList.addSetFilterListener(this::setFilter);
    billList.addPackageDataListener(this::packageData);
    billList.addHyperClickListener(this::hyperLinkClick);
  }

  /**
   * Used for both the list and the filter container, so both bind to the same entity form.
   */
  public String getBillFormId() {
    return "bcm_rptadjust";
  }

  /**
   * Sets the filter panel title, registers this class for its F7 filtering, init and search-click
   * events, and turns off shared filter schemes.
   */
  private void initializeFilterContainer() {
    FilterContainer fc = getControl("filtercontainerap");
    fc.getContext();
    fc.setBillFormId(getBillFormId());
    fc.setTitle(new LocaleString(ResManager.loadKDString("调整抵销分录序时簿", "RptAdjustdListPlugin_0", "fi-bcm-formplugin", new Object[0])));
    fc.addBeforeF7SelectListener(this);
    fc.addFilterContainerInitListener(this);
    fc.addAfterSearchClickListener(this);
    fc.setNeedShareScheme(false);
  }

  @SuppressWarnings("all")
  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    initializeBillList();
    initializeFilterContainer();
    ((BasedataEdit) this.getControl("cslscheme")).addBeforeF7SelectListener(this);
    ((TreeView) this.getControl(getTreeViewKey(entityTreeSign))).addTreeNodeClickListener(this);
    ((TreeView) this.getControl(getTreeViewKey(entityTreeSign))).addTreeNodeQueryListener(this::expandTreeNodeChildren);
    ((TreeView) this.getControl(getTreeViewKey(caltlogTreeSign))).addTreeNodeClickListener(this);
    ((Tab) this.getControl("tabap")).addTabSelectListener(this);

    ((Search) this.getControl("entitysearchap_entity")).addEnterListener((SearchEnterEvent searchEvent) -> {
      // The text is lower-cased and trimmed before matching; blank or null input clears the cached
      // result list and shows a tip instead of searching.
      if (searchEvent.getText() != null && !"".equals(searchEvent.getText())) {
        this.searchMember(searchEvent.getText().toLowerCase(Locale.ENGLISH).trim());
      } else {
        getPageCache().put("resultlist", null);
        this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
      }
    });
    //caltlog 搜索
    ((Search) this.getControl("entitysearchap_caltlog")).addEnterListener((SearchEnterEvent searchEvent) -> {
      if (searchEvent.getText() != null && !"".equals(searchEvent.getText())) {
        // Catalog search goes through SearchUtil using the catalog tree control and its own cache
        // key, so its hits stay separate from those of the org tree.
        SearchUtil.searchMember(searchEvent.getText().toLowerCase(Locale.ENGLISH).trim(), this.getView(), this.getPageCache(),
            (TreeView) this.getControl(getTreeViewKey(caltlogTreeSign)), getTreeCacheKey(caltlogTreeSign));
      } else {
        getPageCache().put("resultlist", null);
        this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
      }
    });
    // These four button keys are handled in click(EventObject): the first two move through org
    // tree hits, the _caltlog pair through catalog hits.
    this.addClickListeners("searchbefore", "searchnext", "searchbefore_caltlog", "searchnext_caltlog");
  }
  /**
   * Loads children on demand for the org tree only: rebuilds the TreeModel from the page cache and
   * lets it fill and expand the children of the clicked node.
   */
  private void expandTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
        TreeModel<AbstractTreeNode<Object>> treeModel = (TreeModel<AbstractTreeNode<Object>>) TreeModel.toTreeModel(getPageCache());
        TreeView treeView = (TreeView)treeNodeEvent.getSource();
        String curNodeId = (String) treeNodeEvent.getNodeId();
        treeModel.fillAndExpandChildren(treeView,curNodeId);
  }
  /**
   * 按照name匹配Member
   *
   * @param text 搜索内容
   */
  private void searchMember(String text) {

    // A null cached model means the org tree was never built (for example when scenario, year or
    // period is missing), so there is nothing to search.
    TreeView treeView = getControl(getTreeViewKey(entityTreeSign));
    TreeModel<? extends AbstractTreeNode<Object>> treeModel = TreeModel.toTreeModel(getPageCache());
    if (treeModel == null) {
      this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据", "RptAdjustdListPlugin_142", "fi-bcm-formplugin", new Object[0]));
      return;
    }
    ITreeNode root = treeModel.getRoot();
    // Case-insensitive substring match on node names under the root. For text "bei", nodes named
    // "Beijing Co" and "Bei Sub" both match and the first one returned gets focus.
    List<? extends AbstractTreeNode<Object>> lists = treeModel.seekAllChildrenIf(root.getId(),
        p -> p.getName().toLowerCase(Locale.ENGLISH).contains(text.toLowerCase(Locale.ENGLISH)));

    List<String> list = new ArrayList<>(lists.size());
    for (AbstractTreeNode<Object> node : lists) {
      list.add(node.getId());
    }
    // Saves the hit list and a focus index of 0 so the previous/next buttons can continue from the
    // first hit.
    if (!list.isEmpty()) {
      this.getPageCache().put(ROWLLIST, SerializationUtils.toJsonString(list));
      this.getPageCache().put(LFOCUS, "0");
      String focusNode = list.get(0);
      treeModel.expandNodeByTreeModel(treeView, focusNode);
      ITreeNode<Object> parent = treeModel.searchByNodeId(focusNode).getParent();
      // Focus and click need a parent id; a hit without a parent is expanded but not focused. The
      // simulated click fires treeNodeClick, which also refreshes the list.
      if (parent != null){
        String parentId = parent.getId();
        treeView.focusNode(new TreeNode(parentId, focusNode, ""));
        treeView.treeNodeClick(parentId, focusNode);
      }
    } else {
      this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据", "RptAdjustdListPlugin_142", "fi-bcm-formplugin", new Object[0]));
    }
  }

  /**
   * Pages opened from the merge view get a client filter that hides audited entries; the flag set
   * here lets filterContainerInit show matching default status values once.
   */
  @Override
  public void beforeBindData(EventObject e) {
    super.beforeBindData(e);
    BillList list = (BillList)this.getControl("billlistap");
    // The status filter is skipped when the list control is not present on the view.
    if(list != null && isMergeOpenView()) {
      list.setClientQueryFilterParameter(new FilterParameter(new QFilter("status","!=",RptAdjustStatusEnum.AUDIT.status()),null));
    }
    // Consumed and removed by filterContainerInit, so its status defaults apply only to the first
    // container init after binding.
    getPageCache().put("isBeforeBindData","1");
  }

  @Override
  public void filterContainerInit(FilterContainerInitEvent evt) {
    // Defaults the status filter to every status except AUDIT, matching the client filter set in
    // beforeBindData, so the panel shows what the list already applies.
    FilterColumn filterColumn = evt.getFilterColumn("status");
    if(null != filterColumn && isMergeOpenView() && null != getPageCache().get("isBeforeBindData")){
      filterColumn.setDefaultValues(Arrays.stream(RptAdjustStatusEnum.values())
          .filter(status -> status != RptAdjustStatusEnum.AUDIT)
          .map(RptAdjustStatusEnum::status)
          .collect(Collectors.toList()));
      getPageCache().remove("isBeforeBindData");
    }
  }

  /**
   * 添加过滤条件,实现快速过滤查询 快速过滤
   * @param evt
   */
  @Override
  public void click(SearchClickEvent evt) {
    // Splits the filter panel into two parts: values of the custom and scheme groups become the
    // client filter, and fast-search text becomes the query filter.
    BillList list = ((BillList) this.getControl("billlistap"));
    if(list == null) {return;}
    // Each field named in either group adds its QFilter when the event returns one; fields with no
    // filter are skipped.
    List<QFilter> qFiltersClient = new ArrayList<>(16);
    Map<String, List<Map<String, List<Object>>>> filterValues = evt.getFilterValues();
    if (filterValues != null) {
      List<Map<String, List<Object>>> schemefilters = filterValues.getOrDefault("schemefilter", Collections.emptyList());
      List<Map<String, List<Object>>> commonfilters = filterValues.getOrDefault("customfilter", Collections.emptyList());
      //自定义查询
      commonfilters.forEach(commonfilter -> commonfilter.get("FieldName").forEach(fieldName -> {
        QFilter qFilterApprove = evt.getQFilter(fieldName.toString());
        if(qFilterApprove != null){
          qFiltersClient.add(qFilterApprove);
        }
      }));
      //方案查询
      schemefilters.forEach(schemefilter -> schemefilter.get("FieldName").forEach(fieldName -> {
        QFilter qFilterApprove = evt.getQFilter(fieldName.toString());
        if(qFilterApprove != null){
          qFiltersClient.add(qFilterApprove);
        }
      }));

    }
    // Replacing the client filter here also replaces the merge-view status filter set in
    // beforeBindData; with no filter values the list is empty.
    list.setClientQueryFilterParameter(new FilterParameter(qFiltersClient,null));
    list.setQueryFilterParameter(new FilterParameter(evt.getFastQFilters(), null));
    getView().updateView("billlistap");
  }

  @Override
  public void click(EventObject evt) {
    super.click(evt);
    String key = ((Control) evt.getSource()).getKey();
    switch (key) {
      case "searchbefore":
      case "searchnext":
        // The hit list comes from searchMember; without it the user must first run a search with
        // Enter.
        String rowCache = getPageCache().get(ROWLLIST);// 获取到的缓存
        if (rowCache == null) {
          this.getView().showTipNotification(
              ResManager.loadKDString("请先输入需要搜索的内容后按回车键。", "RptAdjustdListPlugin_143", "fi-bcm-formplugin", new Object[0]));
          return;
        }
        String count = getPageCache().get(LFOCUS);
        int rowCount = 0;
        if (count != null) {
          rowCount = Integer.parseInt(count);
        }
        TreeView treeView = getControl(getTreeViewKey(entityTreeSign));
        TreeModel<? extends AbstractTreeNode<Object>> treeModel = TreeModel.toTreeModel(this.getPageCache());
        // String.valueOf further down turns each element into a node id string, whatever element
        // type the JSON parse produces.
        List<Long> rowList = SerializationUtils.fromJsonString(rowCache, List.class);
        if ("searchbefore".equals(key)) {
          // Stops at the ends instead of wrapping around: with three hits, "previous" at index 0
          // shows the first-item tip and "next" at index 2 shows the last-item tip.
          if (0 == rowCount) {
            this.getView().showTipNotification(
                ResManager.loadKDString("当前选中的是第一条内容。", "RptAdjustdListPlugin_144", "fi-bcm-formplugin", new Object[0]));
            return;
          }
          rowCount--;
        } else {
          if (rowList.size() - 1 == rowCount) {
            this.getView().showTipNotification(
                ResManager.loadKDString("当前选中的是最后一条内容。", "RptAdjustdListPlugin_145", "fi-bcm-formplugin", new Object[0]));
            return;
          }
          rowCount++;
        }
        // For example, hits [a, b, c] with LFOCUS "1" and "next" select c and store "2".
        String focusNode = String.valueOf(rowList.get(rowCount));
        // The new index is saved before the tree moves, so the next press goes on from this hit.
        this.getPageCache().put(LFOCUS, "" + rowCount);
        treeModel.expandNodeByTreeModel(treeView, focusNode);
        ITreeNode<Object> parent = treeModel.searchByNodeId(focusNode).getParent();
        if (parent != null){
          String parentId = parent.getId();
          treeView.focusNode(new TreeNode(parentId, focusNode, ""));
          treeView.treeNodeClick(parentId, focusNode);
        }
        break;
      case "searchbefore_caltlog":
      case "searchnext_caltlog":
        // Catalog hit navigation is handled by SearchUtil, which is given the two button keys so
        // it can tell previous from next.
        SearchUtil.getLeftOrRight(getPageCache(), this.getView(), key, (TreeView) this.getControl(getTreeViewKey(caltlogTreeSign)),
            new String[]{"searchbefore_caltlog", "searchnext_caltlog"}, getTreeCacheKey(caltlogTreeSign));
        break;
      default:
        break;
    }
  }

  /**
   * Order matters here: the grade scheme check and the dimension values come first, then the F7
   * cache, permissions and copy-from overrides, and only after that are the trees and list built
   * from those values.
   */
  @Override
  public void afterCreateNewData(EventObject e) {
    super.afterCreateNewData(e);
    checkGradeOrgScheme();
    // Pages opened from the merge, intercompany or investment views take their dimensions and org
    // from custom parameters; every other page restores the user's last selections.
    if (!isMergeOpenView() && !isIntrOpenView() && !isInvOpenView()) {
      initF7Value();
    } else {
      setPageDimForMergeOpenView();
    }
    //未选择体系时不再初始化
    if (getModelId() == 0) {
      // Without a model the trees and list stay empty; buildListFilterParam and setFilter would
      // produce nothing anyway.
      return;
    }
    // Only dimensions that have a saved user selection are put into the cache; empty ids are left
    // out rather than stored as blanks.
    Map<String, Object> f7KeyMap = new HashMap<>(16);
    for (String key : f7KEYS) {
      String f7id = UserSelectUtil.getF7SelectId(this.getView(), key);
      if (!StringUtils.isEmpty(f7id)) {
        f7KeyMap.put(key, f7id);
      }
    }
    getPageCache().put("f7Cache", SerializationUtils.toJsonString(f7KeyMap));
    // Caches the permission classes of template catalogs for this model in the page cache before
    // the catalog tree is built.
    PermClassCache.cachePermission(getPageCache(), "bcm_templatecatalog", String.valueOf(getModelId()));
    this.initCopyFromPage();
    // The dimensions were set above without change events, so a context built earlier is dropped.
    ctx = null;
    // The org tree is built before the catalog tree, and each build refreshes the label shown on
    // the other tree's tab.
    this.buildLeftTree(entityTreeSign, false);
    this.buildLeftTree(caltlogTreeSign, false);
    this.setVisilble();
    this.refreshBillList();
    this.loadPageRowFromDB();
  }

  /**
   * Builds the filter parameter fresh, so the tree reflects the current context and org range.
   */
  protected void buildLeftTree(String treeSign, boolean isClearCache) {
    this.buildLeftTree(treeSign, this.buildListFilterParam(), isClearCache);
  }

  /**
   * isClearCache wipes the stored selection path and head/focus node ids, so the tree falls back
   * to its default focus instead of restoring the previous selection.
   */
  protected void buildLeftTree(String treeSign, ListFilterParam listFilterParam, boolean isClearCache) {
    // A model, scheme or org-type change rebuilds with clearing; a scenario, year or period change
    // rebuilds with the selection kept.
    if (isClearCache) {
      clearSelectPath(treeSign);// 清除当前树的选择记录
      getPageCache().remove(TemplateConstant.HEADNODEID);
      getPageCache().remove(TemplateConstant.FOCUSNODEID);
    }
    TreeView treeView = getControl(getTreeViewKey(treeSign));
    treeView.deleteAllNodes();
    // The cached org TreeModel is always dropped, so until this branch stores a new one,
    // searchMember and lazy expansion see no tree.
    if (entityTreeSign.equals(treeSign)) {//组织树
      TreeModel.clearCache(getPageCache());
      // Any missing scenario, year or period leaves the org tree empty; a value of 0 here means
      // that F7 is not set.
      if (listFilterParam.getScenarioId() == 0 || listFilterParam.getFyId() == 0 || listFilterParam.getPeriodId() == 0) {
        //没有选维度
      } else {
        // initOrgTree builds the whole org tree in memory; only the top levels are sent to the
        // view below, and deeper nodes load through expandTreeNodeChildren.
        AbstractTreeNode<Object> root = (AbstractTreeNode<Object>) this.initOrgTree(listFilterParam.getModelId(), listFilterParam.getShoworgtype(), false, false);
        if (root == null) { //没有加载到任何成员
          getView().showTipNotification(
              ResManager.loadKDString("没有任何成员可加载。", "RptAdjustdListPlugin_126", "fi-bcm-formplugin", new Object[0]));
        } else {
          // A root with no children selects "0" and returns at once; no model is cached and the
          // catalog tab label is not refreshed.
          if (CollectionUtil.isEmpty(root.getChildren())) {
            this.setSelectId(treeSign, "0");
            return;
          }
          TreeBuilder.setOpen(root);
          root.SetIsOpened(true);
          TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel<>(root);
          // Sends three levels to the view; findOrgFromCacheNode then picks the node to focus and
          // expandSelectNode opens the path to it.
          TreeNode treeNode = treemodel.buildEntryTreeLimitLevel(treeView, 3);
          // This node becomes the new entity selection, so the list that follows is filtered by
          // it.
          TreeNode selectnode = this.findOrgFromCacheNode(root);
          treemodel.expandSelectNode(treeView, selectnode.getId(), treeNode, 2);
          treeView.focusNode(selectnode);
          this.setSelectId(treeSign, selectnode.getId());
          this.expandAllSelected(selectnode, treeSign);
          // The model is stored in the page cache so that search, lazy expansion,
          // getResolvedSelectOrgRange and batchGenAutoElim can read it later.
          treemodel.cache2page(getPageCache());
        }
      }
      // Updates the org label on the catalog tab with the newly selected org.
      this.refreshTabInfo("tabpageap_caltlog");
    } else if (caltlogTreeSign.equals(treeSign)) { // caltlog
      // The catalog tree is rebuilt from TemplatePermCrossUtil on every call; the old cached JSON
      // is removed first.
      getPageCache().remove(getTreeCacheKey(treeSign));
      TreeNode treeNode = new TreeNode();
      TemplatePermCrossUtil.buildAdjustCalogTree(getPageCache(), listFilterParam.getModelId(), treeNode);
      treeView.addNode(treeNode);
      // Restores the cached catalog selection when it still exists; the passed flag lets
      // findCacheNode fall back to a default node otherwise.
      TreeNode selectnode = this.findCacheNode(treeNode, treeSign, true);
      treeView.focusNode(selectnode);// 切换到节点
      this.setSelectId(treeSign, selectnode.getId());
      this.expandAllSelected(treeNode, treeSign);
      // getAdjCaltlogQFilter reads this JSON to find the selected catalog and its descendants, so
      // the tree has to be cached before the list refreshes.
      getPageCache().put(this.getTreeCacheKey(caltlogTreeSign), SerializationUtils.toJsonString(treeNode));
      // Updates the catalog label on the org tab with the newly selected catalog.
      this.refreshTabInfo("tabpageap_entity");
    }

  }

  /**
   * Chooses which org node gets focus: a current entity selection other than "0" wins, then the
   * cached focus node id, then the org the user last chose for this model.
   */
  private TreeNode findOrgFromCacheNode(AbstractTreeNode<Object> root) {
    String selectnode = getPageCache().get("focusnodeid");
    if (StringUtil.isEmptyString(selectnode)) {
      selectnode = GuidePageUtils.getUserSelectOrg(getView(), getUserId(), getModelId(), false, false);
    }
    // With a selection of "0" and no cached focus id, the user's saved org is used; if that org is
    // not in the tree, the search below ends at the fallback.
    if (!"0".equals(getSelectId(entityTreeSign))) {
      selectnode = getSelectId(entityTreeSign);
    }
    // The root itself is never focused while it has children; getFocusRoot picks its first child.
    if (null == selectnode || selectnode.equals(root.getId())) {
      return getFocusRoot(root);
    }
    // Breadth-first search over the in-memory tree; the root was handled above, so a matched node
    // always has a parent for the returned TreeNode.
    Queue<ITreeNode<Object>> queue = new LinkedList<>();
    queue.add(root);
    while (!queue.isEmpty()) {
      ITreeNode<Object> node = queue.poll();
      if (node.getId().equals(selectnode)) {
        return new TreeNode(node.getParent().getId(), node.getId(), "");
      }
      List<ITreeNode<Object>> children = node.getChildren();
      if (!children.isEmpty()) {
        queue.addAll(children);
      }
    }
    // The wanted org is not present, for example after a scheme or org-type change, so focus falls
    // back to the first child of the root.
    return getFocusRoot(root);
  }

  /**
   * Returns the first child of the root with the root as parent; only a childless root is returned
   * itself, with "0" as its parent id.
   */
  private TreeNode getFocusRoot(AbstractTreeNode<Object> root) {
    List<ITreeNode<Object>> children = root.getChildren();
    if (children != null && !children.isEmpty()) {
      return new TreeNode(root.getId(), children.get(0).getId(), "");
    }
    return new TreeNode("0", root.getId(), root.getName());
  }

  /**
   * Re-expands the path to each previously selected node so that nodes chosen earlier stay visible
   * after a rebuild.
   */
  private void expandAllSelected(TreeNode treeNode, String treeSign) {
    List<String> selects = getSelectPathList(treeSign);
    if (CollectionUtil.isEmpty(selects)) {
      return;
    }
    TreeView treeView = getControl(getTreeViewKey(treeSign));
    treeView.expand(treeNode.getId());
    TreeNode childNode;
    String parentid;
    // Ids that are missing from the rebuilt tree, or that are the top node itself, are skipped.
    for (String nodeid : selects) {
      childNode = treeNode.getTreeNode(nodeid);
      if (childNode == null || childNode.getId() == null || childNode.getId().equals(treeNode.getId())) {
        continue;
      }
      parentid = childNode.getParentid();
      // Walks up from the selected node and expands each ancestor until the parent is the top
      // node; for C under B under the top node, the top and B end up expanded.
      while (childNode != null && childNode.getId() != null && !parentid.equals(treeNode.getId())) {
        treeView.expand(parentid);
        parentid = childNode.getParentid();
        childNode = treeNode.getTreeNode(parentid);
      }
    }
  }

  @Override
  public void tabSelected(TabSelectEvent evt) {
    // Records the active tab and refreshes its label, so the tab always shows the selection made
    // in the other tree.
    setActiveTreeTab(evt.getTabKey());
    this.refreshTabInfo(getActiveTreeTabKey());
  }

  /**
   * Each tab's label describes the other tree: the org tab shows the selected catalog and the
   * catalog tab shows the selected org.
   */
  private void refreshTabInfo(String currentTab) {

    // The catalog is looked up by the selected id; a missing row shows the "none" text, the root
    // catalog shows the fixed catalog caption, and any other catalog shows its name.
    if ("tabpageap_entity".equals(currentTab)) {
      Label caltlogtip = getControl("caltlogtip");
      if (caltlogtip != null) {
        Long caltlogId = LongUtil.toLong(getSelectId(caltlogTreeSign));
        DynamicObject caltlogDy = QueryServiceHelper.queryOne("bcm_templatecatalog", "number,name",
            new QFBuilder("id", "=", caltlogId).toArray());
        String name = null;
        // The selected catalog id may be "0" or point to a deleted catalog; both give a null row
        // here.
        if (caltlogDy == null) {
          name = ResManager.loadKDString("无", "RptAdjustdListPlugin_128", "fi-bcm-formplugin", new Object[0]);
        } else if ("root".equals(caltlogDy.getString("number"))) {
          name = ResManager.loadKDString("分录分类", "RptAdjustdListPlugin_127", "fi-bcm-formplugin", new Object[0]);
        } else {
          name = caltlogDy.getString("name");
        }

        caltlogtip.setText(String.format(ResManager.loadKDString("分类 : %s", "RptAdjustdListPlugin_130", "fi-bcm-formplugin", new Object[0]), name));
      }
    } else if ("tabpageap_caltlog".equals(currentTab)) {
      Label orgtip = getControl("orgtip");
      if (orgtip != null) {
        orgtip.setText(String.format(ResManager.loadKDString("组织 : %s", "RptAdjustdListPlugin_129", "fi-bcm-formplugin", new Object[0]),
            MemberReader.findEntityMemberById(getModelId(), LongUtil.toLong(getSelectId(entityTreeSign))).getName()));
      }
    }
  }

  @Override
  public void beforeCreateListColumns(BeforeCreateListColumnsArgs e) {
    // When the CMTraJur feature is on, the multi-currency column gets visibility value 0, like the
    // detail columns below.
    if (BlackListUtils.hasFeatureInCm("CMTraJur")) {
      for (IListColumn listColumn : e.getListColumns()) {
        if("multiplecurrency".equals(listColumn.getListFieldKey())){
          listColumn.setVisible(0);
        }
      }
    }
    // Each column is checked against the detail-field keys and the cancel/ratify keys, which get
    // visibility 0; scenario number and org name get 63, and scheme name gets 0.
    for (IListColumn listColumn : e.getListColumns()) {
      String listFieldKey;
      // Dynamic text columns are matched by their control key, all other columns by their list
      // field key.
      if(listColumn instanceof DynamicTextListColumn){
        listFieldKey=((DynamicTextListColumn) listColumn).getKey();
      }else{
        listFieldKey =  listColumn.getListFieldKey();
      }
      // Hides every column that is a key of detailShowFieldLinkMap, plus the cancel-submit, ratify
      // and cancel-ratify person and time columns.
      if(detailShowFieldLinkMap.containsKey(listFieldKey)
          || "cancelsubmitter.name".equals(listFieldKey)
          ||"cancelsubmittime".equals(listFieldKey)
          || "ratifier.name".equals(listFieldKey)
          || "ratifytime".equals(listFieldKey)
          || "cancelratifier.name".equals(listColumn.getListFieldKey())
          || "cancelratifytime".equals(listColumn.getListFieldKey())){
        listColumn.setVisible(0);
      } else if ("scenario.number".equals(listColumn.getListFieldKey())) {
        listColumn.setVisible(63);
      } else if("belongorg.cslscheme.name".equals(listColumn.getListFieldKey())) {
        listColumn.setVisible(0);
      }else if("belongorg.name".equals(listColumn.getListFieldKey())) {
        listColumn.setVisible(63);
      }
      // Amount columns switch off both zero-related display flags so that zero amounts are not
      // shown.
      if ("debit".equals(listFieldKey) || "credit".equals(listFieldKey)) {
        ((DecimalListColumn) listColumn).setNoDisplayScaleZero(false);
        ((DecimalListColumn) listColumn).setZeroShow(false);
      }
    }
  }

  @Override
  public void packageData(PackageDataEvent e) {
    // Only column cells are handled; other packaging events keep their default value.
    if (!ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
      return;
    }
    ColumnDesc column = (ColumnDesc) e.getSource();
    String key = column.getKey();
    switch (key) {
      case "templatecatalog.name": {
        // The root catalog row shows the fixed catalog caption instead of its stored name.
        if (e.getRowData() != null && "root".equals(e.getRowData().getString("templatecatalog.number"))) { // 根节点，特殊处理
          e.setFormatValue(ResManager.loadKDString("分录分类", "RptAdjustdListPlugin_127", "fi-bcm-formplugin", new Object[0]));
        }
        break;
      }
      case "bussnesstype": {
        // The business-type map is cached in the thread cache, so the map is loaded at most once
        // while the same thread cache is in use, not once per row.
        Map<String, String> bizTypeShow = (Map<String, String>) ThreadCache.get("packageData_" + key, () -> AdjustBusinessTypeUtil.getBizType(getModelId()));
        String bt = e.getRowData().getString("bussnesstype");
        if (bizTypeShow.get(bt) != null) {
          e.setFormatValue(bizTypeShow.get(bt));
        }
        break;
      }
      case "debit":
      case "credit":
        DynUtils.formatNumber(e);
        break;
      // The map built in beforePackageData gives the source entry number for each entry id;
      // entries with no continuation history get null.
      case "continuesrcadjust.number":
        Map<Long, String> tar2SrcMap = (Map<Long, String>) ThreadCache.get("packageData_" + "sourceadjust");
        if (tar2SrcMap != null) {
          e.setFormatValue(tar2SrcMap.get(e.getRowData().getLong("id")));
        }
        break;
      default:
        break;
    }
  }

  @Override
  public void beforePackageData(BeforePackageDataEvent e) {
    // Prepares data for packageData before rows are formatted, so continuation sources are loaded
    // in one query per page instead of one per row.
    super.beforePackageData(e);
    // The supplier runs only when the thread cache lacks this key; it collects the page's entry
    // ids and maps each one to its source entry number.
    ThreadCache.get("packageData_" + "sourceadjust", () -> {
      Set<Long> adjustIds = e.getPageData().stream().map(pageDatum -> pageDatum.getLong("id")).collect(Collectors.toSet());
      Map<Long, String> tar2SrcMap = new HashMap<>(16);
      // The DataSet is closed by try-with-resources; when several history rows share an entry id,
      // the last row read wins.
      try (DataSet ds = QueryServiceHelper.queryDataSet("", "bcm_adjustcontinuehis", "adjust,sourceadjust.number", new QFBuilder("adjust", "in", adjustIds).toArray(), null)) {
        ds.forEach(row -> {
          tar2SrcMap.put(row.getLong("adjust"), row.getString("sourceadjust.number"));
        });
      }
      return tar2SrcMap;
    });
  }

  @Override
  public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    args.setListDataProvider(new ListDataProvider() {
      @Override
      public void setListFields(List<ListField> listFields) {
        for (ListField listField : listFields) {
          if ("bussnesstype".equals(listField.getFieldName())) {
            try {
              // The field property is cloned before its items are changed, so the shared metadata
              // keeps its own combo items; any failure is rethrown as KDBizException.
              ComboProp comboProp = (ComboProp) listField.getSrcFieldProp().clone();
              comboProp.getComboItems().clear();
              Map<String, String> bizNameMap = AdjustBusinessTypeUtil.getBizType(RptAdjustdListPlugin.this.getModelId());
              bizNameMap.forEach((number, name) -> comboProp.getComboItems().add(new ValueMapItem(null, number, new LocaleString(name))));
              listField.setSrcFieldProp(comboProp);
            } catch (Exception e) {
              throw new KDBizException(ThrowableHelper.toString(e));
            }
          }
        }
        super.setListFields(listFields);
      }
    });
  }

  /**
   * 获取当前选中组织及其下级(根据组织范围)
   * @return
   */
  @SDKMark
  protected Set<Long> getResolvedSelectOrgRange() {
    // Works out the set of org ids the list and batch operations act on, from the selected org and
    // the orgscope value.
    SchemeContext schemeContext = SchemeContext.getInstanceThreadCahce(getModelId());
    Dimension orgDim = schemeContext.getDimensionByNumber("Entity");
    // An empty orgscope counts as VALUE_10 (the node itself); a non-numeric value makes
    // Integer.parseInt throw.
    RangeEnum range = StringUtil.isEmptyString((String) this.getValue("orgscope")) ?
        RangeEnum.VALUE_10 : RangeEnum.getRangeByVal(Integer.parseInt((String) this.getValue("orgscope")));
    Set<Long> resolveScopeIds = new HashSet<>(16);
    // Scope "self" skips dimension resolution, dynamic-org filtering and the cached tree; only the
    // permission check below applies.
    if(range == RangeEnum.VALUE_10){ //当前节点自身
      resolveScopeIds.add(LongUtil.toLong(this.getSelectId(entityTreeSign)));
    }else {
      DimensionScope ds = new DimensionScope(Long.toString(getModelId()), orgDim);
      ds.addDimeMemRange(LongUtil.toLong(this.getSelectId(entityTreeSign)), range == null ? RangeEnum.VALUE_10.getValue() : range.getValue());
      resolveScopeIds.addAll(ds.getResolveScopeIds());
      //过滤动态组织
      if (!CollectionUtil.isEmpty(resolveScopeIds)) {
        // When a cached tree exists, resolved orgs not present in it are dropped. For example
        // {100, 101, 102} with tree nodes {100, 101} becomes {100, 101}.
        Set<String> dictNodeSet = TreeModel.getDictNodeSet(this.getPageCache());
        if (!CollectionUtil.isEmpty(dictNodeSet)) {
          resolveScopeIds.removeIf(orgId -> !dictNodeSet.contains(Long.toString(orgId)));
        }
      }
    }

    if(CollectionUtil.isEmpty(resolveScopeIds)){
      return resolveScopeIds;
    }
    // Orgs without permission are removed last; continuing the example, no permission on 101
    // leaves {100}. An empty set is returned earlier without a permission call.
    resolveScopeIds.removeAll(PermissionServiceImpl.getInstance(getModelId()).matchNoPermMembers(orgDim.getId(), orgDim.getEntity(), resolveScopeIds));
    return resolveScopeIds;
  }

  /**
   * Built from the F7 values current at the first call and then reused until the model, scenario,
   * year, period or scheme changes.
   */
  @SDKMark
  protected AdjustOperationContext getCtx() {
    if (ctx == null) {
      // getObjId gives 0 for an empty F7, so context ids are 0 rather than null until the user
      // picks a value.
      long modelId = getObjId(this.getModel().getValue("model"));
      long cslschemeId = getObjId(this.getModel().getValue("cslscheme"));
      long scenarioId = getObjId(this.getModel().getValue("scenario"));
      long yearId = getObjId(this.getModel().getValue("year"));
      long periodId = getObjId(this.getModel().getValue("period"));
      ctx = new AdjustOperationContext(modelId, scenarioId, yearId, periodId);
      ctx.setCslId(cslschemeId);
    }
    return ctx;
  }

  public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
    // Runs the permission check for the view's entity before anything else, then reloads the
    // clicked row to get its number and name for the log.
    String entityId = this.getView().getEntityId();
    // The fixed id names the permission item that is checked for opening entries from the list.
    doCheckPermission(entityId, "47150e89000000ac");
    String fieldName = hyperLinkClickEvent.getFieldName();
    BillList list = (BillList) hyperLinkClickEvent.getSource();
    Object pkId = list.getFocusRowPkId();
    DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_rptadjust", "number,name,status", new QFilter("id", "=", pkId).toArray());
    if (null == dynamicObject) {
      getView().showErrorNotification(ResManager.loadKDString("当前选中数据已被删除,请刷新。", "RptAdjustdListPlugin_121", "fi-bcm-formplugin", new Object[0]));
      return;
    }
    String number = dynamicObject.getString("number");
    String name = dynamicObject.getString("name");
    OpItemEnum.LOOKUP.getName();
    OpNameMultiLangEnumBridge opNm = OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.LOOKUP.getMultiLangEnumBridge(), OpItemEnum.LOOKUP.getCode());
    String objNumber = number + " " + name;
    try {
      // Only the number column opens the entry page; a click on any other hyperlink column is
      // still logged as a lookup.
      if ("number".equals(fieldName)) {
        openAdjustPage(pkId);
      }
      writeSuccessLog(opNm, objNumber);
    } catch (Exception e) {
      writeFailLog(OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.LOOKUP.getMultiLangEnumBridge(), "look up"), objNumber);
      log.info(e.getMessage());
      throw new KDBizException(e.getMessage());
    }
  }

  /**
   * Opens one entry in its own tab, or brings an existing tab to the front; a missing record
   * within the current model shows a tip instead.
   */
  private void openAdjustPage(Object pkId) {
    BillList billList = (BillList) this.getView().getControl("billlistap");
    String sProcess = "";
    DynamicObject col = (DynamicObject)this.getModel().getValue("model");
    // Both model and id are matched, so an id from another model is treated as missing.
    QFilter qFilter = new QFilter("model", "=", col.getLong("id"));
    qFilter.and("id", "=", pkId);
    DynamicObject solu = QueryServiceHelper.queryOne("bcm_rptadjust", "process,entrysource,linkcreatetype", qFilter.toArray());
    if (null != solu) {
      sProcess = solu.getString("process");
      AdjustModel am = this.getAdjustModel(pkId);

      IFormView mainPageView = this.getView().getMainView();
      IFormView parentView=this.getView().getParentView();
      // Entries whose source is source linkage or share linkage open as linkage pages, which
      // changes the page id suffix, the caption and the extra year/period parameters.
      boolean isLinkagePage=solu.getString("entrysource").equals(ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue())
          || solu.getString("entrysource").equals(ElimHeaderSourceEnum.SHARE_LINKAGE.getValue());
      // Page ids are unique per list page, app, user, entry and page kind: list page P1, app bcm,
      // user 7, entry 55, non-linkage gives "P1bcm7-55source".
      String pageId = this.getView().getPageId() + this.getBizAppId() + this.getUserId() + "-" + am.getId() + (isLinkagePage ? "link" : "source");
      // An already open tab for the same entry is activated instead of opening a second copy.
      if (mainPageView != null && mainPageView.getView(pageId) != null) {
        IFormView childFormView = mainPageView.getView(pageId);
        childFormView.activate();
        this.getView().sendFormAction(childFormView);
      } else {
        // The open type comes from the entry's process value and is passed to the entry page with
        // the other parameters.
        String opentype = getOpenTypeByProcess(sProcess);

        FormShowParameter param = new FormShowParameter();
        param.setPageId(pageId);
        param.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
        param.setCustomParam("KEY_SCENARIO_ID", am.getScenarioId());
        param.setCustomParam("opentype", opentype);
        param.setCustomParam("model", col.getLong("id"));
        param.setCustomParam("modelNumber", col.getString("number"));
        param.setCustomParam("OpenSource", "hyperLink");
        param.setCustomParam("selectedNodeId", this.getSelectId(entityTreeSign));
        param.setCustomParam("process", sProcess);
        param.setCustomParam("templatecatalog", am != null ? am.getTemplatecatalog() : null);
        param.setCustomParam("inputMode", "summoney");
        DynamicObject cslscheme = (DynamicObject) this.getModel().getValue("cslscheme");
        param.setCustomParam("cslscheme", cslscheme != null ? cslscheme.getLong("id") : null);
        param.setCustomParam("read", this.getPageCache().get("read"));

        AdjustModel adjust = null;
        // With no loaded model a default AdjustModel is built; otherwise check record details are
        // filled in first when the entry has a check record id.
        if (am == null) {
          adjust = buildDefaultAdjustModel(null, new AdjustModel());
        } else {
          if (am.getCheckrecordId() != 0) {
            setCheckrecordInfo(am);
          }
          adjust = am;
        }
        // The entry page gets the list's operation context ids, not the entry's own scenario and
        // year.
        param.setCustomParam("op_scene", getCtx().getScenarioId());
        param.setCustomParam("op_year", getCtx().getFyId());
        param.setCustomParam("op_period", getCtx().getPeriodId());
        adjust.put("isIncludeLinkage", isLinkagePage);
        this.putPermClassCache(adjust, param, pkId);//分录权限；

        // Linkage pages also need the entry's own year number and period id.
        if (isLinkagePage) {
          param.setCustomParam("yearNum", MemberReader.findFyMemberById(getModelId(), am.getYearId()).getNumber());
          param.setCustomParam("periodId", am.getPeriodId());
        }
        // 生成时，赋值到分录Entity
        adjust.setLinkCreateType(solu.getString("linkcreatetype"));
        param.setCustomParam("multiplecurrency", am != null ? am.getMultiplecurrency() : null);
        param.setFormId("bcm_adjustoffset_entry");
        // The highest group index of the entry's data is passed so the entry page can carry on
        // numbering groups.
        int maxgroup = AdjustModelUtil.getMaxGroupIndex(adjust.getId());
        param.setCustomParam("maxgroup", maxgroup);
        param.setCustomParam("isLinkPage", isLinkagePage);
        param.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(adjust));

        //传入当前调整列表的勾选项，调整入口页面可根据此选项做上下笔及其他相关操作
        if (billList.getSelectedRows().size() > 1) {
          // With more than one row selected, the selected ids are passed so the entry page can
          // step through them; a single selection passes nothing.
          List<Long> selectPkIdList = billList.getSelectedRows().getBillListSelectedRowCollection().stream().map(
                  p -> LongUtil.toLong(p.getPrimaryKeyValue())).collect(Collectors.toList());
          param.setCustomParam("showAdjustList", ObjectSerialUtil.toByteSerialized(selectPkIdList));
        }

        param.setCaption(isLinkagePage ?
                ResManager.loadKDString("联动分录", "RptAdjustdListPlugin_10", "fi-bcm-formplugin", new Object[0]) :
                ResManager.loadKDString("调整抵销分录", "RptAdjustdListPlugin_11", "fi-bcm-formplugin", new Object[0]));
        param.setCloseCallBack(new CloseCallBack(this, "openPage"));
        // Orgs that are read-only for the user open the page in VIEW status, any other org in
        // EDIT.
        if (checkOrgMemberIsOnlyRead(this.getSelectId("entity"))) {
          param.setStatus(OperationStatus.VIEW);
        } else {
          param.setStatus(OperationStatus.EDIT);
        }
        // When the list is embedded in a parent view, the form is shown through that parent and
        // the action is sent to it; otherwise this view shows it.
        if(parentView == null){
          XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), param);
          this.getView().showForm(param);
        }else {
          XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(),parentView, param);
          parentView.showForm(param);
          this.getView().sendFormAction(parentView);
        }
      }
    } else {
      this.getView().showTipNotification(ResManager.loadKDString("该记录已经不存在。", "RptAdjustdListPlugin_9", "fi-bcm-formplugin", new Object[0]));
    }
  }

  /**
   * Copies the entry's permission class onto the model passed to the entry page and marks the page
   * read-only when the id is in the cached read-only list.
   */
  private void putPermClassCache(AdjustModel adjust, FormShowParameter param, Object pkId) {
    DynamicObject perm = PermClassEntityHelper.getPermissionClassEntity("bcm_rptadjust", (Long) pkId, getModelId());
    if (perm != null) {
      adjust.setPermClass(perm.get("permclass"));
    }
    // The read-only list is written by addPermClassFilter during list filtering, so it reflects
    // the most recent list query.
    String readOnly = getPageCache().get("readOnly");
    if (null != readOnly) {
      List<Long> onlyRead = SerializationUtils.fromJsonString(readOnly, List.class);
      if (onlyRead.contains(pkId)) {
        param.setCustomParam("read", "true");
      }
    }
  }

  /**
   * The enterType custom parameter tells which view opened this page; all three checks are false
   * when it is absent.
   */
  private boolean isMergeOpenView(){
    return getFormCustomParam("enterType") != null && "mergeView".equals(getFormCustomParam("enterType"));
  }
  private boolean isIntrOpenView(){
    return getFormCustomParam("enterType") != null && "intrView".equals(getFormCustomParam("enterType"));
  }
  private boolean isInvOpenView(){
    return getFormCustomParam("enterType") != null && "invView".equals(getFormCustomParam("enterType"));
  }
  /**
   * Reads model, scenario, year, period and org ids from custom parameters; each must be a Long,
   * because a missing value fails on unboxing. Note the parameter key "perioId".
   */
  private void setPageDimForMergeOpenView(){
    long modelId = (Long)getFormCustomParam("modelId");
    long scenarioId = (Long)getFormCustomParam("scenarioId");
    long yearId = (Long)getFormCustomParam("yearId");
    long periodId = (Long)getFormCustomParam("perioId");
    long orgId = (Long)getFormCustomParam("selectedOrgid");

    getModel().setValue("model",modelId);
    getModel().setValue("scenario",scenarioId);
    getModel().setValue("year",yearId);
    getModel().setValue("period",periodId);

    getPageCache().put("KEY_MODEL_ID",String.valueOf(modelId));
    // The scheme comes from the org tree row of the passed org, so the list uses the scheme that
    // org belongs to.
    getModel().setValue("cslscheme",QueryServiceHelper.queryOne("bcm_entitymembertree","cslscheme",new QFilter[]{new QFilter("id","=",orgId)}).get("cslscheme"));
    setSelectId(entityTreeSign,orgId+"");
  }

  /**
   * Later calls can hide what earlier ones showed: with isCM017 true but the CMTraJur or CMLink
   * feature on, the linkage button still ends up hidden.
   */
  private void setVisilble() {
    this.getView().setVisible(isCM017(), "btn_createlinkage");
    this.getView().setVisible(!BlackListUtils.hasFeatureInCm("CMTraJur"),
        "btn_entrysearch", "btn_createlinkage", "btn_sharefromother",
        "btn_shareentrysearch", "adjustcvtsetting");
    // The currency F7 is shown only on copy-from pages, where initCopyFromPage sets it.
    this.getView().setVisible(isCopyFrom(), "currency");
    this.getView().setVisible(!BlackListUtils.hasFeatureInCm("CMLink"),
        "btn_entrysearch", "btn_createlinkage", "btn_detail_link","btn_checkTarLinkRepeat");
    // Applies the model's show-style settings to the list view after button visibility.
    AdjustShowStyleController.refreshListShowStyle(getView(), getModelId());
  }

  /**
   * 初始化F7维度成员选择
   */
  protected void initF7Value() {
    // Restores the user's last F7 selections for dimKeys, then settles the scheme and the selected
    // org.
    this.refreshBillByUserSelect(dimKeys, false);
    // An org passed by the caller fixes the scheme from that org's row, is saved as the user's
    // entity and becomes the tree selection; without it the scheme comes from the model defaults.
    String selectedOrgid = (String) this.getFormCustomParam("selectedOrgid");
    if (StringUtil.isEmptyString(selectedOrgid)) {
      this.initCslschemeValue(String.valueOf(this.getModelId()), false);
    } else {
      this.getModel().setValue("cslscheme",
          QueryServiceHelper.queryOne("bcm_entitymembertree", "cslscheme",
              new QFilter[] { new QFilter("id", "=", LongUtil.toLong(selectedOrgid)) }).get("cslscheme"));
      UserSelectServiceHelper.setEntity(getUserId(), getModelId(), selectedOrgid);
      this.setSelectId(entityTreeSign, selectedOrgid);
    }
  }


  /**
   * Both modes are chosen by page id prefix and hide the filter panel; copy-from locks only the
   * model, while share-from also locks scenario, year and period.
   */
  private void initCopyFromPage() {
    if (this.getView().getPageId().startsWith("copyFrom")) {
      this.getView().setVisible(false, "flexpanelap");
      this.getView().setEnable(false, "model");
      FormShowParameter parameter = this.getView().getFormShowParameter();
      this.getModel().setValue("model", parameter.getCustomParam("KEY_MODEL_ID"));
      this.getModel().setValue("year", parameter.getCustomParam("bcm_fymembertree"));
      this.getModel().setValue("scenario", parameter.getCustomParam("bcm_scenemember"));
      this.getModel().setValue("period", parameter.getCustomParam("bcm_periodmembertree"));
      this.getModel().setValue("cslscheme", parameter.getCustomParam("cslscheme"));
      // Copy-from pages always start on the currency member numbered DC.
      this.getModel().setValue("currency", MemberReader.findCurrencyMemberByNum(this.getCurModelNumber(), "DC").getId());
      // Shifts the passed year and period to the previous period; when the first element comes
      // back null, the passed year and period are kept.
      String[] lastPeriod = PeriodUtils
          .getLastPeriodIncludeYear(this.getCurModelNumber(), ((DynamicObject) this.getModel()
              .getValue("year")).getString("number"), ((DynamicObject) this.getModel().getValue("period")).getString("number"), true);
      if (lastPeriod[0] != null) {
        this.getModel().setValue("year", MemberReader.findFyMemberByNum(this.getCurModelNumber(), lastPeriod[0]).getId());
        this.getModel().setValue("period", MemberReader.findPeriodMemberByNum(this.getCurModelNumber(), lastPeriod[1]).getId());
      }
    } else if (isShareFrom()) {
      // Share-from pages take all four dimensions from the caller and keep the scheme chosen by
      // the other initialisation steps.
      this.getView().setVisible(false, "flexpanelap");
      this.getView().setEnable(false, "model", "scenario", "period", "year");
      FormShowParameter parameter = this.getView().getFormShowParameter();
      this.getModel().setValue("model", parameter.getCustomParam("KEY_MODEL_ID"));
      this.getModel().setValue("year", parameter.getCustomParam("bcm_fymembertree"));
      this.getModel().setValue("scenario", parameter.getCustomParam("bcm_scenemember"));
      this.getModel().setValue("period", parameter.getCustomParam("bcm_periodmembertree"));
    }
  }


  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    super.propertyChanged(e);
    String propertyName = e.getProperty().getName();
    // Any of model, scenario, year, period or scheme makes the cached context stale, so it is
    // dropped before the handlers below call getCtx.
    if (f7KEYS.contains(propertyName) || "cslscheme".equals(propertyName)) {
      ctx = null;
    }
    // The scheme cannot be emptied: clearing it puts the old id back and returns, and that
    // setValue raises a new change event that goes down the normal path.
    if ("cslscheme".equals(propertyName)) {
      DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
      DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
      if (newValue == null && oldValue != null) {
        this.getModel().setValue(String.valueOf(e.getProperty()), oldValue.getLong("id"));
        return;
      }
    }

    // A new org display type changes the tree shape, so the org tree is rebuilt with its stored
    // selection cleared.
    if ("showorgtype".equals(propertyName)) {
      buildLeftTree(entityTreeSign, true);
    } else if (model.equals(propertyName) || "scenario".equals(propertyName) || "year".equals(propertyName) || "period".equals(propertyName)) {
      DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
      String key = e.getProperty().getName();
      DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
      if (newValue == null && oldValue != null) {
        this.getModel().setValue(String.valueOf(e.getProperty()), oldValue.getLong("id"));
        return;
      }
      // Selecting the same member again does nothing, so repeated picks cost no rebuild.
      if (newValue != null && oldValue != null) {
        if (newValue.getPkValue().equals(oldValue.getPkValue())) {
          return;
        }
      }
      // Model changes rebuild everything with selections cleared; scenario, year and period
      // changes rebuild only the org tree and keep its selection.
      switch (key) {
        case model:
          //缓存模型切换 之前的列表配置数据
          loadPageRowFromDB();
          ThreadCache.put("getModelId", newValue == null ? "0" : newValue.getLong("id"));
          // Copy-from and share-from pages keep their dimension values from the caller and do not
          // restore user selections for the new model.
          if (!isCopyFrom() && !isShareFrom()) {
            this.propertyChangedModelUse(dimKeys);
          }
          //刷新公共维度 重新设置选中项
          this.refreshCommonDim();
          getView().setVisible(isCM017(), "btn_createlinkage");
          PermClassCache.cachePermission(getPageCache(), "bcm_templatecatalog", String.valueOf(getModelId()));
          // Both trees are rebuilt with clearing, because node ids from the old model do not
          // apply.
          this.buildLeftTree(entityTreeSign, true);
          this.buildLeftTree(caltlogTreeSign, true);
          refreshBillList();
          break;
        case "scenario":
        case "year":
        case "period":
          // propertyChangedDimUse can reject the change; returning false stops here before the
          // cache and trees are updated.
          if (!isCopyFrom() && !isShareFrom()) {
            Boolean isSureReturn = this.propertyChangedDimUse(key, newValue, false,false);
            if (!isSureReturn) {
              return;
            }
          }

          // Keeps the cached dimension map in step with the F7: a new member's id is stored and a
          // cleared one is removed.
          String f7Str = getPageCache().get(f7CACHEKEY);
          Map<String, Object> f7KeyMap = new HashMap<>();
          if (f7Str != null) {
            f7KeyMap = SerializationUtils.fromJsonString(f7Str, Map.class);
          }
          if (newValue != null) {
            f7KeyMap.put(key, newValue.getLong("id"));
          } else {
            f7KeyMap.remove(key);
          }
          getPageCache().put(f7CACHEKEY, SerializationUtils.toJsonString(f7KeyMap));
          // The cached ratify permission depends on the dimensions, so it is dropped to be worked
          // out again.
          getPageCache().remove("radifyPerm");
          // The org tree is rebuilt with the selection kept, so the chosen org stays selected when
          // it still exists.
          this.buildLeftTree(entityTreeSign, false);
          refreshBillList();
          break;
      }

    } else if ("cslscheme".equals(propertyName)) {
      // Saves the user's new scheme choice except on copy-from and share-from pages, then rebuilds
      // the org tree for the new scheme.
      DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
      if (!isCopyFrom() && !isShareFrom()) {
        this.saveUserChangedCslscheme(newValue);
      }
      this.buildLeftTree(entityTreeSign, true);
      refreshBillList();
    } else if ("orgscope".equals(propertyName)) {
      // Scope changes only affect getResolvedSelectOrgRange, which the list refresh runs again;
      // the tree stays as it is.
      refreshBillList();
    }

  }

  @Override
  public void beforeClosed(BeforeClosedEvent e) {
    // Stores the list's rows-per-page for its form id, the counterpart of loadPageRowFromDB, then
    // clears this page's row cache.
    BillList billList = (BillList) this.getView().getControl("billlistap");
    ListUserConfig listUserConfig = new ListUserConfig();
    listUserConfig.setPageRows(billList.getPageRow());
    listUserConfig.store(billList.getBillFormId());
    // 清除列表行数缓存
    PageRowCacheUtils.clearPageRowcache(this.getView().getPageId());
  }

  /**
   * Builds a fresh filter parameter each time, so the list always follows the current context,
   * tree selections and org scope.
   */
  protected void refreshBillList() {
    this.refreshRigthList(this.buildListFilterParam());
  }

  /**
   * Double-clicking opens the row in the entry page in EDIT status; the event is then cancelled so
   * the default list behaviour does not run as well.
   */
  @Override
  public void listRowDoubleClick( ListRowClickEvent evt) {
    super.listRowDoubleClick(evt);
    Object pkId = evt.getCurrentListSelectedRow().getPrimaryKeyValue();//当前选中行
    openRptAdjustEntry(OperationStatus.EDIT, getAdjustModel(pkId));

    evt.setCancel(true);


  }

  /**
   * Turns any Throwable from the base loader, errors included, into a KDBizException with the same
   * message.
   */
  @Override
  protected AdjustModel getAdjustModel(Object pkId){
    AdjustModel adjust=null;
    try {
      adjust=super.getAdjustModel(pkId);
       return adjust;
    } catch (Throwable t) {
      throw new KDBizException(t.getMessage());
    }

  }

  @Override
  public void setFilter(SetFilterEvent e) {
    // Runs after the base filter: drops filters on adjustdata fields, empties the list when no
    // model is set, then adds permission filtering.
    super.setFilter(e);
    // Compound filters are split by recombine; any part whose property, or any nested filter's
    // property, mentions adjustdata is dropped.
    List<QFilter> qfList = new ArrayList<>(e.getQFilters().size());
    e.getQFilters().forEach(p -> {
      QFilter[] qfs = p.recombine();
      for (QFilter qf : qfs) {
        if(qf.getProperty().contains("adjustdata") || qf.getNests(true).stream().anyMatch(q -> q.getFilter().getProperty().contains("adjustdata")) ){
          continue;
        }
        qfList.add(qf);
      }
    });
    e.setQFilters(qfList);

    // With no model, the always-false 1 = 0 condition makes the list empty and skips the
    // permission filters.
    if (this.getModelId() == 0) {
      e.getQFilters().add(new QFilter("1", "=", 0));
      return;
    }

    dealSpecialField(e);
    addPermClassFilter(e);
  }

  /**
   * 特殊字段再处理
   * @param e
   */
  private void dealSpecialField(SetFilterEvent e) {
  }

  /**
   * Share-from and copy-from modes are chosen only by the page id prefix given by the caller.
   */
  protected boolean isShareFrom() {
    return this.getView().getPageId().startsWith("shareFrom");
  }

  protected boolean isCopyFrom() {
    return this.getView().getPageId().startsWith("copyFrom");
  }

  /**
   * Recomputes the permission caches on every list query, so the read-only and no-permission lists
   * match the rows shown.
   */
  private void addPermClassFilter(SetFilterEvent e) {
    // Old values are removed first, so a model manager or a user with no restricted entries leaves
    // no stale lists behind.
    getPageCache().remove("readOnly");
    getPageCache().remove("read");
    getPageCache().remove("noPerm");
    boolean modelManager = MemberPermHelper.isModelManager(getModelId());
    // Model managers get no extra filter and no cached lists.
    if (!modelManager) {
      ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap("bcm_rptadjust", String.valueOf(getModelId()), String.valueOf(getUserId()));
      // The key "1" lists entries the user may not view; they are excluded from the query and
      // cached for openAdjustPageByContinueHisPage.
      List<Long> noPermIds = map.get("1");
      if (!CollectionUtils.isEmpty(noPermIds)) { //无查看权限
        QFilter qFilter = new QFilter("id", "not in", noPermIds);
        e.getQFilters().add(qFilter);
        getPageCache().put("noPerm", SerializationUtils.toJsonString(noPermIds));
      }
      // ArrayListMultimap.get returns an empty list rather than null, so for non-managers the
      // read-only list is always written, possibly as "[]".
      if (map.get("2") != null) {
        //只读
        getPageCache().put("readOnly", SerializationUtils.toJsonString(map.get("2")));
      }
    }
  }

  /**
   * Limits the list to the selected catalog and its permitted descendants; with no cached catalog
   * tree, or a selection that is not found, the always-false 1 != 1 filter empties the list.
   */
  private QFilter getAdjCaltlogQFilter(ListFilterParam listFilterParam) {
    String caltlogTreeCache = getPageCache().get(getTreeCacheKey(caltlogTreeSign));
    // The cached catalog JSON is written by buildLeftTree; the catalog tree must be built before
    // this filter is used.
    if (StringUtil.isEmptyString(caltlogTreeCache)) {
      return new QFilter("1", "!=", 1);
    }
    TreeNode treeNode = SerializationUtils.fromJsonString(caltlogTreeCache, TreeNode.class);
    String caltlogId = listFilterParam.getCaltlogId();
    Set<Long> ids = new HashSet<>(16);
    // Selecting the root adds id 0, standing for entries with no catalog.
    if (StringUtil.equals(caltlogId, treeNode.getId())) {
      //根节点
      ids.add(0L);
    }
    // Looks up the selected catalog within the cached tree; a null result means the selection no
    // longer exists.
    treeNode = treeNode.getTreeNode(caltlogId, 999);
    if (treeNode == null) {
      return new QFilter("1", "!=", 1);
    }
    // Descendants the user has no permission on are skipped, except id 0. For example, under the
    // root with children 11 and 12 where 12 is denied, 12 is left out of the set.
    Set<Long> noPermList = PermClassCache.getPermClassIds(this.getModelId(), "bcm_templatecatalog", DataTypeEnum.NO);
    treeNode.iterate(999, (child) -> {
      Long catalogId = LongUtil.toLong(child.getId());
      if(catalogId == 0 || !noPermList.contains(catalogId)) ids.add(catalogId);
    });
    QFilter catalogFilter = new QFilter("templatecatalog.id", "in", ids);
    // Entries with no catalog may have no catalog row at all, so a null catalog number is also
    // accepted whenever 0 is in the set.
    if (ids.contains(0L)) {
      catalogFilter.or("templatecatalog.number", "is null", null);
    }
    return catalogFilter;
  }

  /**
   * Header F7s other than the model need a model; the scheme F7 leaves out the scheme numbered
   * DefaultRateScheme.
   */
  @Override
  public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
    String key = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
    // Throws rather than opening the picker, so no member list is shown without a model.
    if (!getModelSign().equals(key) && getModelId() == 0) {
      throw new KDBizException(ResManager.loadKDString("请选择体系。", "RptAdjustdListPlugin_119", "fi-bcm-formplugin", new Object[0]));
    }
    // Adds to the picker's list filter before the base class adds its own conditions.
    if ("cslscheme".equals(key)) {
      ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter().getQFilters().add(new QFilter("number", "!=", "DefaultRateScheme"));
    }
    super.beforeF7Select(beforeF7SelectEvent);
  }

  /**
   * Filter-panel F7s reuse the header F7 rules by sending a throwaway event through the other
   * beforeF7Select overload.
   */
  @Override
  public void beforeF7Select(BeforeFilterF7SelectEvent e) {

    // Removes the "detail." prefix, so "detail.account" is checked as "account".
    String realFieldName = e.getFieldName().replace("detail" + ".", "");
    BasedataEdit fieldEdit = new BasedataEdit();
    fieldEdit.setFieldKey(realFieldName);
    fieldEdit.setKey(realFieldName);
    BeforeF7SelectEvent beforeF7SelectEvent = new BeforeF7SelectEvent(fieldEdit, -1, null);
    beforeF7SelectEvent.setFormShowParameter(new ListShowParameter());
    // The nested call may throw the same model-required error as a header F7.
    beforeF7Select(beforeF7SelectEvent);

    List<QFilter> qFilterList = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter().getQFilters();
    // Members are limited to the current model in addition to the rules collected by the nested
    // call.
    qFilterList.add(new QFilter("model", "=", getModelId()));

    e.setQfilters(qFilterList);
  }

  /**
   * 移动按钮点击事件
   */
  protected void moveAdjReport() {
    // Needs a selection; the dialog opens only when at least one selected id still exists in
    // bcm_rptadjust, and otherwise nothing happens.
    BillList billList = this.getControl("billlistap");
    if (billList.getSelectedRows().isEmpty()) {
      this.getView().showTipNotification(ResManager.loadKDString("请选择要移动的模板记录。", "RptAdjustdListPlugin_13", "fi-bcm-formplugin", new Object[0]));
      return;
    }
    // The exists check works against the database, so rows deleted since the list loaded do not
    // open the dialog.
    if (QueryServiceHelper.exists("bcm_rptadjust", new QFBuilder("id", "in", billList.getSelectedRows().getPrimaryKeyValues()).toArray())) {
      FormShowParameter showParameter = new FormShowParameter();
      showParameter.setFormId("bcm_templatemove_adjust");
      showParameter.setCustomParam("KEY_MODEL_ID", this.getModelId() + "");
      // Target catalogs are adjustment catalogs or top-level nodes with parent id 0.
      QFilter catalogtype = new QFilter("catalogtype", "=", TemplateCatalogTypeEnum.ADJCATALOG.getType() + "").or("parent.id", "=", "0");
      showParameter.setCustomParam("cataLogType", catalogtype.recombine());
      showParameter.setCustomParam("entryentity", "bcm_rptadjust");
      showParameter.setCustomParam("cataLogEntryentity", "bcm_templatecatalog");
      showParameter.setCustomParam("nodeid", this.getSelectId(caltlogTreeSign));

      showParameter.getOpenStyle().setShowType(ShowType.Modal);// 弹出窗口

      showParameter.setCaption(ResManager.loadKDString("移动到", "RptAdjustdListPlugin_136", "fi-bcm-formplugin", new Object[0]));
      CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_templatemove");
      showParameter.setCloseCallBack(closeCallBack);
      this.getView().showForm(showParameter);
    }
  }

  /**
   * Cancel operations are checked with the permission of the operation they undo:
   * btn_cancel_submit needs btn_submit, and btn_cancel_ratify needs btn_ratify.
   */
  @Override
  public void checkPerm(String opkey) {
    if ("btn_cancel_submit".equals(opkey)) {
      opkey = "btn_submit";
    } else if ("btn_cancel_ratify".equals(opkey)) {
      opkey = "btn_ratify";
    }
    super.checkPerm(opkey);
  }

  /**
   * Routes toolbar items; every item first needs model, year, scenario, period and scheme to be
   * set.
   */
  @Override
  public void itemClick(ItemClickEvent evt) {
    super.itemClick(evt);
    String itemKey = evt.getItemKey();
    DynamicObject model = (DynamicObject) this.getModel().getValue("model");
    DynamicObject year = (DynamicObject) this.getModel().getValue("year");
    DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
    DynamicObject period = (DynamicObject) this.getModel().getValue("period");
    DynamicObject csl = (DynamicObject) this.getModel().getValue("cslscheme");
    // The required-field check runs before the switch, so even view-only items such as logs or
    // refresh need all five values.
    if (model == null || year == null || scenario == null || period == null || csl == null) {
      this.getView().showTipNotification(ResManager.loadKDString("体系、情景、财年、期间、组织视图为必选项。",
          "RptAdjustdListPlugin_14", "fi-bcm-formplugin", new Object[0]));
      return;
    }
    String caption = null;
    switch (itemKey) {
      case "btn_catalog":
        showAdjManger();
        break;
      case "btn_continueset":
        showContinueSet();
        break;
      case "btn_mix":
        mixAdjustOperation();
        break;
      case "btn_move":
        moveAdjReport();
        break;
      case "btn_copyfrom":
        showCopyFrom();
        break;
      case "btn_addnew":
        openAddNewAdjustPage();
        break;
      case "btn_addbytmp":
        openAddNewTmpAdjustPage();
        break;
      case "btn_refresh":
        this.buildLeftTree(entityTreeSign, false);
        this.buildLeftTree(caltlogTreeSign, false);
        refreshBillList();
        break;
      case "btn_delete":
        this.doDelete();
        break;
      case "btn_search":
        this.showSearchView();
        break;
      case "btn_continue":
        caption = ResManager.loadKDString("延续", "RptAdjustdListPlugin_50", "fi-bcm-formplugin", new Object[0]);
        openAdjustSelectPage(action_continue, caption);
        break;
      case "btn_elim":
        openAdjustSelectPage(action_elim, AdjustOperTypeEnum.CHARGEOPERATION.getName());
        break;
      case "btn_audit":
        // When the CM046 model parameter is on, audit runs as the auto-audit operation.
        if (ConfigServiceHelper.getBoolParam(this.getModelId(), "CM046")) {
          flowStatusClickEvent(AdjustOperTypeEnum.AUTOAUDITOPERATION, false);
        } else {
          flowStatusClickEvent(AdjustOperTypeEnum.AUDITOPERATION, false);
        }
        break;
      case "btn_ratify":
      // The operation type comes from the item key through AdjustOperTypeEnum.getEnumByOperation.
      case "btn_submit":
      case "btn_autoaudit":
        flowStatusClickEvent(AdjustOperTypeEnum.getEnumByOperation(itemKey), false);
        break;
      // These keys take the cancel branch of flowStatusClickEvent.
      case "btn_back":
      case "btn_cancel_submit":
      case "btn_cancel_ratify":
        flowStatusClickEvent(AdjustOperTypeEnum.getEnumByOperation(itemKey), true);
        break;
      case "btn_adddiffentry":
        addDiffEntry();
        break;
      case "btn_invannacc":
        showInvannaccPage();
        break;
      case "btn_detailed":
      case "btn_detail_link":
        showDetailList(itemKey);
        break;
      case "btn_sharefromother":
        showShareFromOther();
        break;
      case "btn_shareentrysearch":
        openShareSearchPage();
        break;
      // Runs without a save parameter and refreshes the list right away, while the continuation
      // tasks may still be running.
      case "btn_gencontinue":
        generateContinueJournal(null);
        this.refreshBillList();
        break;
      // All three conversions share one handler, which maps the key to source and target journal
      // types.
      case ACTION_NORMAL_TO_PERIOD:
      case ACTION_NORMAL_TO_YEAR:
      case ACTION_CONTINUE_TO_NORMAL:
        batchChangeJournalType(evt.getItemKey());
        break;
      case "btn_export":
        isNotHwP002Export();
        break;
      // The import callback id IMPORT_CLOSE is not a named case in closedCallBack, so closing the
      // import ends in the default branch, which refreshes the list.
      case "btn_import":
        importExcel();
        break;
      case "btn_batch_export":
        showBatchExportView();
        break;
      case "btn_export_byplan":
        batchExportByPlan();
        break;
      case "btn_createlinkage":
        showCreateLinkagePage();
        break;
      case "btn_delete_link":
        deleteLinkAdjust();
        break;
      case "btn_save":
        openAdjustOperationByType(AuditConfig.saveOperation);
        break;
      case "showoperlog":
        showoperlogPage();
        break;
      case "showdimoperlog":
        showdimoperlogPage();
        break;
      case "btn_showadjustpageset":
        showadjustpagesetPage();
        break;
      case "btn_showlockList":
        showlockListPage();
        break;
      case "showadjusttemplatelist":
        showadjusttemplatelistPage();
        break;
      case "btn_checkTarLinkRepeat":
        checkTarLinkRepeat();
        break;
      case "adjustcvtsetting":
        openAdjustcvtSetting();
        break;
      case "bcm_createautoelim":
        showCreateAutoElimPage();
        break;
      case "btn_adjustbalancecheck": //调整抵销分录平衡检查
        adjustBalanceCheck();
        break;
      case "btn_continuehis":
        openContinueAdjustHisPage();
        break;
      case "btn_copy":
        openCopyAdjustPage();
        break;
      case "btn_gencontinue_audit":
        openAdjustOperationByType(AuditConfig.continueOperation);
        break;
      default:
        break;
    }
  }

  /**
   * Opens the annual investment elimination page in a new main tab, passing only the model id.
   */
  private void showInvannaccPage() {
    FormShowParameter para = new FormShowParameter();
    para.setFormId("bcm_invelimannacc");
    XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), para);
    Map<String, Object> params = new HashMap<>(16);
    params.put(model, this.getModelId());
    para.setCustomParams(params);
    this.getView().showForm(para);

  }

  /**
   * Opens the operation log page in a new main tab, filtered to adjustment operations of this
   * model.
   */
  protected void showoperlogPage() {
    FormShowParameter para = new FormShowParameter();
    para.setFormId("bcm_modelolap_recordpage");
    para.setCustomParam(model, this.getModelId());
    para.setCustomParam("adjust",true);
    para.setCaption(ResManager.loadKDString("操作日志", "RptAdjustdListPlugin_31", "fi-bcm-formplugin", new Object[0]));
    XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), para);
    this.getView().showForm(para);
  }

  /**
   * Shows the data-load log for the context's scenario, year and period in a new main tab.
   */
  protected void showdimoperlogPage() {
    FormShowParameter para = new FormShowParameter();
    para.setFormId("bcm_showdetailoplog");
    para.setCustomParam(model, this.getModelId());
    para.setCustomParam("scenario", getCtx().getScenarioId());
    para.setCustomParam("year", getCtx().getFyId());
    para.setCustomParam("period", getCtx().getPeriodId());
    para.setCaption(ResManager.loadKDString("分录入库日志", "RptAdjustOffsetPlugin_27", "fi-bcm-formplugin", new Object[0]));
    XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), para);
    this.getView().showForm(para);
  }

  /**
   * Opens the layout settings list of the entry page for this model in a new main tab.
   */
  protected void showadjustpagesetPage() {
    FormShowParameter para = new FormShowParameter();
    para.setFormId("bcm_adjpagelayoutsetlist");
    para.setCustomParam(model, this.getModelId());
    para  .setCaption(ResManager.loadKDString("分录页面布局设置", "RptAdjustdListPlugin_141", "fi-bcm-formplugin", new Object[0]));
    XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), para);
    this.getView().showForm(para);
  }

  /**
   * Opens the list of network mutex locks in a new main tab.
   */
  protected void showlockListPage() {
    FormShowParameter para = new FormShowParameter();
    para.setFormId("bcm_adjustmutilocklist");
    para.setCaption(ResManager.loadKDString("网络互斥", "RptAdjustdListPlugin_137", "fi-bcm-formplugin", new Object[0]));
    XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), para);
    this.getView().showForm(para);
  }

  /**
   * Passes the scheme id, or 0 when none is chosen, to the template list.
   */
  protected void showadjusttemplatelistPage() {
    FormShowParameter para = new FormShowParameter();
    para.setFormId("bcm_adjusttemplatelist");
    para.setCustomParam(model, this.getModelId());
    para.setCustomParam("cslscheme", getObjId(this.getModel().getValue("cslscheme")));
    XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), para);
    this.getView().showForm(para);
  }

  /**
   * Asks the user how to create linkage entries; the dialog returns "2" to keep manual changes,
   * which closedCallBack passes to createLinkage.
   */
  protected void showCreateLinkagePage() {
    ListSelectedRowCollection colls = getBillList().getSelectedRows();
    if (colls == null || colls.size() == 0) {
      this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的数据。", "RptAdjustdListPlugin_25", "fi-bcm-formplugin", new Object[0]));
      return;
    }
    FormShowParameter parameter = new FormShowParameter();
    parameter.setCloseCallBack(new CloseCallBack(this, "confirm_creatlinkage"));
    parameter.setFormId("bcm_confirm_creatlinkage");
    parameter.setCaption(ResManager.loadKDString("生成联动分录", "RptAdjustdListPlugin_26", "fi-bcm-formplugin", new Object[0]));
    // 弹出窗口
    parameter.getOpenStyle().setShowType(ShowType.Modal);
    this.getView().showForm(parameter);
  }

  /**
   * 检查联动分录关联抵销分录是否重复
   */
  protected void checkTarLinkRepeat() {
    // Checks the selected entries for repeated linkage targets in the background; the log page
    // opens before the job starts.
    ListSelectedRowCollection selectRows = getBillList().getSelectedRows();
    if (selectRows == null || selectRows.isEmpty()) {
      this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的数据。", "RptAdjustdListPlugin_28", "fi-bcm-formplugin", new Object[0]));
      return;
    }
    Map<String, Object> f7Map = collectDimensionF7Map();
    AdjustCheckTarLinkRepeatOperation tarLinkCheckService = new AdjustCheckTarLinkRepeatOperation(getModelId(), (Long) f7Map.get("scenario"), (Long) f7Map.get("year"),
        (Long) f7Map.get("period"),
        Arrays.stream(selectRows.getPrimaryKeyValues()).map(LongUtil::toLong).collect(Collectors.toList()));
    // Opens the log with the default refreshBillList callback, so closing it reloads the list.
    this.openAdjustOperLog(AdjustOperTypeEnum.CHECKTARLINKREPEATOPERATION);
    tarLinkCheckService.asynexcute();
  }

  /**
   * An entity selection that is not found, for example "0", gives NotFoundTreeNode and a tip
   * instead of the dialog.
   */
  protected void showCreateAutoElimPage() {
    IDNumberTreeNode org = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(getModelId()), LongUtil.toLong(getSelectId("entity")));
    // The dialog's result comes back through the bcm_createautoelim callback, which runs
    // batchGenAutoElim.
    if (IDNumberTreeNode.NotFoundTreeNode.equals(org)) {
      this.getView().showTipNotification(ResManager.loadKDString("请选择“组织”。", "RptAdjustdListPlugin_120", "fi-bcm-formplugin", new Object[0]));
      return;
    }
    FormShowParameter showParameter = new FormShowParameter();
    showParameter.setFormId("bcm_createautoelimset");
    showParameter.setCustomParam("model", getModelId());
    showParameter.setCustomParam("selectNodeId", getSelectId(entityTreeSign));
    showParameter.setCloseCallBack(new CloseCallBack(this, "bcm_createautoelim"));
    showParameter.getOpenStyle().setShowType(ShowType.Modal);
    this.getView().showForm(showParameter);
  }

  /**
   * 分录平衡检查
   */
  protected void adjustBalanceCheck() {
    // Runs the balance check report for the selected entries in the background, using the four
    // header dimensions.
    BillList billList = this.getControl("billlistap");
    ListSelectedRowCollection selectRows = billList.getSelectedRows();
    if (selectRows == null || selectRows.isEmpty()) {
      this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的数据。", "RptAdjustdListPlugin_28", "fi-bcm-formplugin", new Object[0]));
      return;
    }
    // itemClick has already checked that all four dimensions are set, so the map is full here.
    Map<String, Object> f7Map2 = collectDimensionF7Map();
    AdjustBalanceCheckReportOperation ser = new AdjustBalanceCheckReportOperation(getModelId(), (Long) f7Map2.get("scenario"), (Long) f7Map2.get("year"),
        (Long) f7Map2.get("period"), Arrays.stream(selectRows.getPrimaryKeyValues()).map(LongUtil::toLong).collect(Collectors.toList()));
    this.openAdjustOperLog(AdjustOperTypeEnum.CHECK_BALANCE_OPERATION);
    ser.asynexcute();
  }

  /**
   * Works out exchange-rate differences for the selected entries synchronously.
   */
  protected void addDiffEntry() {
    BillList billList = (BillList) getControl("billlistap");
    Map<String, Object> f7KeyMap = collectDimensionF7Map();
    Object[] adjustids = billList.getSelectedRows().getPrimaryKeyValues();
    // With no selection, a tip is shown and nothing runs.
    if (adjustids.length > 0) {
      OperationResult op = AdjustConvertUtil
          .calRateDiff((Long) f7KeyMap.get("model"), (Long) f7KeyMap.get("scenario"), (Long) f7KeyMap.get("year"), (Long) f7KeyMap.get("period"),
              Arrays.stream(adjustids).map(p -> (Long) p).collect(Collectors.toSet()));
      // On success the user is notified and one log line is written; on failure handleOperationLog
      // logs each selected entry and refreshes the list.
      if (op.isSuccess()) {
        this.getView().showSuccessNotification(ResManager.loadKDString("汇率差计算已完成。", "RptAdjustdListPlugin_138", "fi-bcm-formplugin", new Object[0]));
        writeMultiLangLog(
            new OpNameMultiLangEnumBridge("汇率差计算", "RptAdjustdListPlugin_17", "fi-bcm-formplugin", "adddiffentry"), new OPDescMultiLangEnumBridge("汇率差计算已完成。", "RptAdjustdListPlugin_138", "fi-bcm-formplugin"));
      } else {
        this.handleOperationLog(op, ResManager.loadKDString("汇率差计算", "RptAdjustdListPlugin_17", "fi-bcm-formplugin", new Object[0]));
      }
    } else {
      this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的数据。", "RptAdjustdListPlugin_18", "fi-bcm-formplugin", new Object[0]));
    }
  }

  /**
   * Shortcut for the list control used by several actions.
   */
  protected BillList getBillList() {
    return (BillList) getControl("billlistap");
  }

  //新增从模板录入调整分录
  protected void openAddNewTmpAdjustPage() {
    // Checks run in this order: an org is selected, the user can write to it, and its period is
    // not quote-locked; the first failure throws.
    if ("0".equals(getSelectId(entityTreeSign))) {
      throw new KDBizException(ResManager.loadKDString("选中组织Id不存在。", "RptAdjustdListPlugin_131", "fi-bcm-formplugin", new Object[0]));
    }
    // The write check is made against the Entity dimension id of the selected org.
    if (!PermissionServiceImpl.getInstance(getModelId())
        .hasWritePerm(MemberReader.getDimensionIdByNum(getModelId(), "Entity"),
            LongUtil.toLong(getSelectId(entityTreeSign)))) {
      throw new KDBizException(
          ResManager.loadKDString("当前组织无写入权限，无法进行操作。", "RptAdjustdListPlugin_135", "fi-bcm-formplugin", new Object[0]));
    }
    Long selectOrgId = LongUtil.toLong(getSelectId(entityTreeSign));
    // A quote-locked org, scenario, year and period combination throws with a message naming the
    // org number, year and period.
    if(MergeControlHelper.isQuoteLocked(getCtx().getModelId(), getCtx().getScenarioId(), getCtx().getFyId(), getCtx().getPeriodId(), selectOrgId)){
      IDNumberTreeNode selectOrgNode = BcmThreadCache.findNodeById(getCtx().getModelNum(), "Entity", selectOrgId);
      throw new KDBizException(AdjustSceneVersionValidator.packErrorMsg(selectOrgNode.getNumber(),getCtx().getFyNum(),getCtx().getPeriodNum()));
    }
    ListShowParameter lsp = ShowFormHelper.createShowListForm("bcm_adjusttemplate", false);
    lsp.setBillFormId("bcm_adjusttemplate");
    lsp.setMultiSelect(true);
    IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(getModelId(), LongUtil.toLong(getSelectId(entityTreeSign)));
    // Only templates whose business type fits a leaf or non-leaf org are offered, depending on the
    // selected node.
    List<Pair<LocaleString, String>> bussinessTypeList = AdjustModelUtil.getBussinessType(getModelId(), orgNode.isLeaf());
    QFilter listFilterParameter = new QFilter("model", "=", getModelId());
    listFilterParameter.and("bussnesstype", "in", bussinessTypeList.stream().map(p -> p.p2).collect(Collectors.toList()));
    // Non-admins also lose templates, and templates in catalogs, that the permission classes mark
    // as NOPERM.
    if (!PermissionServiceImpl.getInstance(getModelId()).isAdmin()) {
      //过滤无权限的模板及分类
      listFilterParameter.and("id", "not in",
          PermClassEntityHelper.getPermissionMapBatch("bcm_adjusttemplate", getModelId() + "", getUserId() + "")
              .get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue()));
      listFilterParameter.and("templatecatalog.id", "not in",
          PermClassEntityHelper.getPermissionMapBatch("bcm_templatecatalog", getModelId() + "", getUserId() + "")
              .get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue()));
    }
    lsp.getListFilterParameter().setFilter(listFilterParameter);
    // Each template chosen here opens its own new entry page in the addbytmp branch of
    // closedCallBack.
    lsp.setCloseCallBack(new CloseCallBack(this, "addbytmp"));

    this.getView().showForm(lsp);
  }

  /**
   * Opens this model's continuation settings record in EDIT status in a new main tab.
   */
  private void showContinueSet() {
    ContinueParam continueParam = AdjustQueryServiceHelper.getContinueParam(getCtx().getModelId(), true);
    BaseShowParameter showParameter = new BaseShowParameter();
    showParameter.setFormId("bcm_continuesetting");
    showParameter.setStatus(OperationStatus.EDIT);
    showParameter.setPkId(continueParam.getPkId());
    showParameter.setCustomParam(model, getCtx().getModelId());
    XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), showParameter);
    this.getView().showForm(showParameter);
  }

  /**
   * Save needs a selection, while continue generation runs over the resolved orgs and needs none.
   */
  private void openAdjustOperationByType(String type) {
    BillList billList = this.getControl("billlistap");
    ListSelectedRowCollection selectRows = billList.getSelectedRows();
    // Only the save type checks the selection here; both types open the same form.
    if (AuditConfig.saveOperation.equals(type)) {
      if (selectRows == null || selectRows.isEmpty()) {
        this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的数据。", "RptAdjustdListPlugin_28", "fi-bcm-formplugin", new Object[0]));
        return;
      }
    }

    FormShowParameter showParameter = new FormShowParameter();
    showParameter.setFormId("bcm_adjust_save");
    showParameter.setCustomParam(model, getModelId());
    showParameter.setCustomParam("type", type);
    //生成
    String closeCallBackId = "bcm_adjust_save";
    // Continue generation gets its own caption and callback id, so closedCallBack can tell it
    // apart from save.
    if (AuditConfig.continueOperation.equals(type)) {
      showParameter.setCaption(ResManager.loadKDString("生成分录", "InvelimSheetListPlugin_27", "fi-bcm-formplugin", new Object[0]));
      closeCallBackId = "bcm_adjust_continue";
    }
    showParameter.setCloseCallBack(new CloseCallBack(this, closeCallBackId));
    showParameter.getOpenStyle().setShowType(ShowType.Modal);
    this.getView().showForm(showParameter);
  }

  /**
   * Opens batch export for the current dimensions; the scenario is required and the other values
   * default to 0 when empty.
   */
  public void showBatchExportView() {
    DynamicObject cslSchemeDy = (DynamicObject) this.getModel().getValue("cslscheme");
    DynamicObject sceneDy = (DynamicObject) this.getModel().getValue("scenario");
    DynamicObject yearDy = (DynamicObject) this.getModel().getValue("year");
    DynamicObject periodDy = (DynamicObject) this.getModel().getValue("period");
    DynamicObject cyDy = (DynamicObject) this.getModel().getValue("currency");
    // Only the scenario is checked here; scheme, year, period and currency pass 0 when empty.
    if (sceneDy == null) {
      throw new KDBizException(ResManager.loadKDString("请选择情景", "ReportListPlugin_20", "fi-bcm-formplugin", new Object[0]));
    }
    FormShowParameter fm = new FormShowParameter();
    fm.setParentFormId(this.getView().getFormShowParameter().getFormId());
    fm.setFormId("bcm_adjustbatchexport");
    fm.setCustomParam("KEY_MODEL_ID", this.getModelId());
    fm.setCustomParam("cslscheme", cslSchemeDy == null ? 0L : cslSchemeDy.getLong("id"));
    fm.setCustomParam("scenario", sceneDy.getLong("id"));
    fm.setCustomParam("year", yearDy == null ? 0L : yearDy.getLong("id"));
    fm.setCustomParam("period", periodDy == null ? 0L : periodDy.getLong("id"));
    fm.setCustomParam("currency", cyDy == null ? 0L : cyDy.getLong("id"));
    // A selection of 0, such as the root or no org, blocks the export with a tip.
    Long orgId = LongUtil.toLong(getSelectId(entityTreeSign));
    if (orgId != null && orgId != 0) {
      fm.setCustomParam("org", orgId);
      fm.setCustomParam("orgscope", this.getValue("orgscope"));
      fm.setParentPageId(this.getView().getPageId());
      XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), fm);
      this.getView().showForm(fm);
    } else {
      this.getView().showTipNotification(ResManager.loadKDString("当前不可选择root根节点。", "ReportListPlugin_84", "fi-bcm-formplugin", new Object[0]));
    }
  }

  /**
   * 从导出计划立即导出
   */
  private void batchExportByPlan() {
    // The loading mask is hidden in finally, so it closes on both the empty-result returns and on
    // errors.
    try {
      getView().showLoading(new LocaleString(ResManager.loadKDString("导出中", "ReportMultiExportPlugin_7", "fi-bcm-formplugin", new Object[0])));
      // The export works on the resolved org range; an empty range means nothing to export.
      Set<Long> orgSet = getResolvedSelectOrgRange();
      if (orgSet.isEmpty()) {
        this.getView().showTipNotification(ResManager.loadKDString("无可导出的分录。", "RptAdjustdListPlugin_139", "fi-bcm-formplugin", new Object[0]));
        return;
      }
      AdjustBatchExportPlan plan = AdjustBatchExportPlanHelper.getDefaultExportPlan(getModelId());
      Pair<QFBuilder, String> adjustQfilterPair = this.getExportAdjustQfilter();
      // Ids come from the same filter and sort as the list export: the selected rows, or the
      // current list filter when none are selected.
      Set<Long> adjustIds = QueryServiceHelper.queryPrimaryKeys("bcm_rptadjust", adjustQfilterPair.p1.toArray(), adjustQfilterPair.p2, -1).stream().map(p -> (Long)p).collect(Collectors.toSet());
      // When the plan includes linkage, entries whose linkage source is one of the found ids are
      // added.
      if(plan.isIncludeLink()){
        Set<Long> linkIds = QueryServiceHelper.queryPrimaryKeys("bcm_rptadjust", new QFilter("linkagelinksource", "in", adjustIds).toArray(), null, -1).stream().map(p -> (Long)p).collect(Collectors.toSet());
        adjustIds.addAll(linkIds);
      }
      if(adjustIds.isEmpty()){
        this.getView().showTipNotification(ResManager.loadKDString("无可导出的分录。", "RptAdjustdListPlugin_139", "fi-bcm-formplugin", new Object[0]));
        return;
      }
      // The plan carries both the ids and the sort string, so the export keeps the list order.
      plan.setAdjustFilter(Pair.onePair(adjustIds, adjustQfilterPair.p2));
      Long yearId = LongUtil.toLong(this.getModel().getValue("year_id"));
      Long periodId = LongUtil.toLong(this.getModel().getValue("period_id"));
      Long sceneId = LongUtil.toLong(this.getModel().getValue("scenario_id"));
      // Start and end are the same year and period, so only the current period is exported.
      plan.setStartYearId(yearId);
      plan.setEndYearId(yearId);
      plan.setStartPeriodId(periodId);
      plan.setEndPeriodId(periodId);
      plan.setEffectOrgs(orgSet);
      plan.setScenarioId(sceneId);
      List<Pair<Long, Integer>> rangeItems = new ArrayList<>(1);
      rangeItems.add(Pair.onePair(LongUtil.toLong(this.getSelectId(entityTreeSign)), Integer.parseInt((String) this.getValue("orgscope"))));
      plan.setOrgRange(new QueryOrgRange(false, rangeItems));
      plan.setSelectStatus(new HashSet<>(16));
      getPageCache().remove("download");
      AdjustBatchExportService service = new AdjustBatchExportService(plan);
      AdjustBatchExportPlanHelper.dispatch(service, this);
    } catch (Exception e) {
      throw new KDBizException(e.getMessage());
    } finally {
      // Runs on every exit path, including the tip returns inside the try.
      this.getView().hideLoading();
    }
  }
  
  /**
   * Starts a background copy of the selected entries and opens the copy log, which refreshes the
   * list when closed.
   */
  private void openCopyAdjustPage() {
    Map<String, Object> f7Map2 = collectDimensionF7Map();
    BillList billList = (BillList) getControl("billlistap");
    List<Long> pkIds = Arrays.stream(billList.getSelectedRows().getPrimaryKeyValues()).map(LongUtil::toLong).collect(Collectors.toList());
    if (!pkIds.isEmpty()) {
      AdjustCopyOperation acs = new AdjustCopyOperation(getModelId(), (Long) f7Map2.get("scenario"), (Long) f7Map2.get("year"), (Long) f7Map2.get("period"), pkIds, false);

      acs.asynexcute();

      Map<String, Object> f7Map = new HashMap<>();
      f7Map.put(model, getModelId());
      f7Map.put("scenario", (Long) f7Map2.get("scenario"));
      f7Map.put("year", (Long) f7Map2.get("year"));
      f7Map.put("period", (Long) f7Map2.get("period"));
      AdjustOperationThreadHelper.openAdjustOperLog(this.getView(), AdjustOperTypeEnum.COPYOPERATION, f7Map, new CloseCallBack(this, "refreshBillList"));
    } else {
      this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的数据。", "RptAdjustdListPlugin_28", "fi-bcm-formplugin", new Object[0]));
    }

  }

  /**
   * 混合
   */
  private void mixAdjustOperation() {
    // Builds its own context from the header ids instead of the cached one.
    long scenarioId = (Long) this.getModel().getValue("scenario_id");
    long yearId = (Long) this.getModel().getValue("year_id");
    long periodId = (Long) this.getModel().getValue("period_id");
    AdjustOperationContext _ctx = new AdjustOperationContext(this.getModelId(), scenarioId, yearId, periodId);
    BillList billList = (BillList) getControl("billlistap");
    List<Long> pkIds = Arrays.stream(billList.getSelectedRows().getPrimaryKeyValues()).map(LongUtil::toLong).collect(Collectors.toList());
    // Mixing needs at least two entries; fewer show a tip.
    if (pkIds.size() < 2) {
      this.getView().showTipNotification(ResManager.loadKDString("请至少选择两行数据进行操作。", "RptAdjustdListPlugin_134", "fi-bcm-formplugin", new Object[0]));
    } else {
      AdjustOperTaskSchedulePlan.dispatchOperTaskUnSync(_ctx, AdjustOperTypeEnum.MIX_OPERATION, pkIds, Maps.newHashMap());
      this.openAdjustOperLog(AdjustOperTypeEnum.MIX_OPERATION);
    }
  }


  /**
   * Checks run in this order: write permission, quote lock, org id not 0, catalog selected; each
   * failure throws before the basic-info dialog opens.
   */
  private void openAddNewAdjustPage() {
    Long selectOrgId = LongUtil.toLong(getSelectId(entityTreeSign));
    if (!PermissionServiceImpl.getInstance(getModelId())
        .hasWritePerm(MemberReader.getDimensionIdByNum(getModelId(), "Entity"),
            LongUtil.toLong(getSelectId(entityTreeSign)))) {
      throw new KDBizException(
          ResManager.loadKDString("当前组织无写入权限，无法进行操作。", "RptAdjustdListPlugin_135", "fi-bcm-formplugin", new Object[0]));
    }
    // A quote-locked period throws with a message naming the org number, year and period.
    if(MergeControlHelper.isQuoteLocked(getCtx().getModelId(), getCtx().getScenarioId(), getCtx().getFyId(), getCtx().getPeriodId(), selectOrgId)){
      IDNumberTreeNode selectOrgNode = BcmThreadCache.findNodeById(getCtx().getModelNum(), "Entity", selectOrgId);
      throw new KDBizException(AdjustSceneVersionValidator.packErrorMsg(selectOrgNode.getNumber(),getCtx().getFyNum(),getCtx().getPeriodNum()));
    }
    // The dimension ids sent to the new entry dialog come from the current F7 values, with 0 for
    // empty ones.
    Map<String, Object> currentViewFilter = this.getCurrentViewFilter();
    FormShowParameter showParameter = new FormShowParameter();
    if (0 == (long) selectOrgId) {
      throw new KDBizException(ResManager.loadKDString("选中组织Id不存在。", "RptAdjustdListPlugin_131", "fi-bcm-formplugin", new Object[0]));
    }
    showParameter.setCustomParam("selectedNodeId", selectOrgId);

    // A new entry needs a catalog; the catalog selection "0" means none is chosen.
    if ("0".equals(getSelectId(caltlogTreeSign))) {
      throw new KDBizException(ResManager.loadKDString("选中分类Id不存在。", "RptAdjustdListPlugin_132", "fi-bcm-formplugin", new Object[0]));
    }
    showParameter.setCustomParam("caltlogId", getSelectId(caltlogTreeSign));
    showParameter.setCustomParam("model", getModelId());
    showParameter.setCustomParam("modelNumber", getCurModelNumber());
    showParameter.setCustomParam("isOrgTreeType", true);
    showParameter.setCustomParam("cslscheme", currentViewFilter.get("cslscheme"));
    showParameter.setCustomParam("period", currentViewFilter.get("period"));
    showParameter.setCustomParam("scenario", currentViewFilter.get("scenario"));
    showParameter.setCustomParam("year", currentViewFilter.get("year"));
    showParameter.setCustomParam("selectedNodeIsLeaf", isSelectLeafEntity());
    showParameter.setFormId("bcm_adjust_basicinfo");
    showParameter.getOpenStyle().setShowType(ShowType.Modal);
    showParameter.setCloseCallBack(new CloseCallBack(this, "newPage"));
    this.getView().showForm(showParameter);
  }

  /**
   * Opens the conversion settings form in a new main tab.
   */
  private void openAdjustcvtSetting() {
    FormShowParameter showParameter = new FormShowParameter();
    showParameter.setFormId("bcm_adjustcvtsetting");
    XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), showParameter);
    this.getView().showForm(showParameter);
  }

  /**
   * 导出
   */
  private void isNotHwP002Export() {
    // Exports by the same filter and sort as getExportAdjustQfilter; the detail_link flag in the
    // page cache adds linkage detail.
    Pair<QFBuilder, String> pair = getExportAdjustQfilter();
    HashMap<String, ArrayList<String>> map = null;
    ResManager.loadKDString("导出", "RptAdjustdListPlugin_21", "fi-bcm-formplugin", new Object[0]);
    OpNameMultiLangEnumBridge opNm = new OpNameMultiLangEnumBridge("导出", "RptAdjustdListPlugin_21", "fi-bcm-formplugin", "export");
    try {
      map = getlogMessageMap();
      // An empty url means nothing is downloaded, but the success log lines are still written.
      String url = AbjustExportUtil.export(getModelId(), getBizAppId(), pair.p1, true, "detail_link".equals(getPageCache().get(DISPLAY_FLAG)), pair.p2);

      if (StringUtils.isNotEmpty(url)) {
        this.downloadFile(url, "bcm_rptadjust_list", "1G2FW/G3YIL8");
      }
      // Writes one success line per selected row, using its number and an empty name from
      // getlogMessageMap.
      if (map != null) {

        for (ArrayList<String> mv : map.values()) {
          writeSuccessLog(opNm, mv.get(0) + " " + mv.get(1));
        }
      }

    }
    catch (IOException e) {
      // On IOException each selected row gets a failure line, then the error is logged and
      // rethrown unchecked.
      if (map != null) {
        for (ArrayList<String> mv : map.values()) {
          writeFailLog(new OpNameMultiLangEnumBridge("导出", "RptAdjustdListPlugin_21", "fi-bcm-formplugin", "export"), mv.get(0) + " " + mv.get(1));
        }
      }
      log.error("export adjust record error.", e);
      throw new RuntimeException(e);
    }

  }

  /**
   * 导出获取过滤条件
   */
  private Pair<QFBuilder, String> getExportAdjustQfilter() {
    // Builds the export query: each of the four dimension ids must be set, and the rest of the
    // filter comes from the selection or the current list view.
    BillList billList = (BillList) getControl("billlistap");
    QFBuilder qfBuilder = new QFBuilder();
    // Each missing dimension throws before anything is queried.
    for (String key : f7KEYS) {
      Object f7Id = this.getModel().getValue(key + "_id");
      if (Objects.isNull(f7Id)) {
        throw new KDBizException(ResManager.loadKDString("体系情景财年期间不能为空。", "RptAdjustdListPlugin_20", "fi-bcm-formplugin", new Object[0]));
      }
      qfBuilder.add(key, "=", f7Id);
    }
    // Selected rows limit the export to their ids; with none selected, the filter of the current
    // list view is used.
    Object[] ids = billList.getSelectedRows().getPrimaryKeyValues();
    if (ids == null || ids.length == 0) {
      if (!StringUtil.isEmptyString(getSelectId(entityTreeSign))) {
        qfBuilder.add(getRefreshRightListFilter(buildListFilterParam()).getQFilters());
      }
    } else {
      qfBuilder.add("id", "in", ids);
    }
    // The list's current sort is kept; with no sort set, "number asc" is used.
    String orderBy = StringUtils.isEmpty(billList.getEntryState().getSortInfo()) ? "number asc" : billList.getEntryState().getSortInfo();
    return Pair.onePair(qfBuilder, orderBy);
  }

  /**
   * 导入
   */
  private void importExcel() {
    // Starts the import operation with the common import plugin; its close callback reloads the
    // list.
    String msg = ResManager.loadKDString("调整抵销分录", "RptAdjustdListPlugin_24", "fi-bcm-formplugin", new Object[0]);
    String plugin = "kd.fi.bcm.formplugin.adjust.importplugin.AdjustCommonImportPlugin";
    this.invokeOperation("bcm_rptadjust", plugin, msg, "IMPORT_CLOSE");
  }

  /**
   * 自动抵销分录批量生成
   */
  private void batchGenAutoElim(String selectedNodeId, AdjustBatchCreateParam param) {
    // The auto-elimination context is built from the header dimensions and the current scheme id.
    Map<String, Object> f7Map = collectDimensionF7Map();
    AdjustOperationContext actx = new AdjustOperationContext(getModelId(), (Long) f7Map.get("scenario"), (Long) f7Map.get("year"), (Long) f7Map.get("period"));
    actx.setCslId((Long) this.getModel().getValue("cslscheme_id"));
    IDNumberTreeNode nodeTree = MemberReader.findEntityMemberById(actx.getModelNum(), LongUtil.toLong(selectedNodeId));
    // Stops with a tip when the selected org is not found, before any job starts.
    if (nodeTree == IDNumberTreeNode.NotFoundTreeNode) {
      this.getView().showTipNotification(ResManager.loadKDString("请选择“组织”。", "RptAdjustdListPlugin_120", "fi-bcm-formplugin", new Object[0]));
    } else {
      TreeModel<?> treeModel = TreeModel.toTreeModel(getPageCache());
      // Without a cached org tree there is no node to start from, so nothing runs.
      if (treeModel == null) {
        return;
      }
      ITreeNode<?> node = treeModel.searchByNodeId(selectedNodeId);
      // The count sets the log's progress total: scope 1 counts only the selected org, any other
      // scope counts the nodes iterate visits within a depth of 10.
      final AtomicInteger count = new AtomicInteger();
      if (param.getScope() == 1) {
        count.set(1);
      } else {
        node.iterate(10, tree -> count.getAndIncrement());
      }
      // The job runs on a background thread with its own log; the selected node is cast to
      // OrgTreeNode for the executor.
      AdjustOperationThreadHelper.excuteInThread(AdjustOperTypeEnum.CREATEAUTOOPERATION, f7Map, new OperationRunable() {
        @Override
        public void run(Map<String, Object> f7Map, AdjRecordLog log) {
          AdjustBatchOrgTreeNodeThreadExcute excutor = new AdjustBatchOrgTreeNodeThreadExcute(actx, LongUtil.toLong(selectedNodeId), param, log);
          excutor.setOrgTreeNode((OrgTreeNode) node);
          excutor.excute();
        }

        @Override
        public int getCount() {
          return count.get();
        }

      });
    }
  }

  /**
   * Opens the catalog maintenance dialog; its callback id has no named case in closedCallBack, so
   * the default branch refreshes the list.
   */
  private void showAdjManger() {
    FormShowParameter parameter = new FormShowParameter();
    parameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
    parameter.setCloseCallBack(new CloseCallBack(this, "bcm_adjustmange"));
    parameter.setFormId("bcm_adjustmange");
    parameter.setCaption(ResManager.loadKDString("调整抵销分录分类维护", "RptAdjustdListPlugin_34", "fi-bcm-formplugin", new Object[0]));
    // 弹出窗口
    parameter.getOpenStyle().setShowType(ShowType.Modal);
    this.getView().showForm(parameter);
  }

  /**
   * Opens the detail list under a page id tied to this list page, passing the current dimensions,
   * the selected org and the button key.
   */
  public void showDetailList(String key) {
    FormShowParameter formShowParameter = new FormShowParameter();
    formShowParameter.setPageId(this.getView().getPageId() + "bcm_rptadjust_list_dt");
    formShowParameter.setCustomParams(getCurrentViewFilter());
    formShowParameter.setCustomParam("orgId", getSelectId(entityTreeSign));
    formShowParameter.setCustomParam("key", key);
    formShowParameter.setFormId("bcm_rptadjust_list_dt");
    formShowParameter.setCloseCallBack(new CloseCallBack(this, "close"));
    // An already open detail page is activated before showForm runs.
    if (null != this.getView().getMainView()) {
      IFormView view = this.getView().getMainView().getView(this.getView().getPageId() + "bcm_rptadjust_list_dt");
      if (null != view) {
        view.activate();
      }
    }
    XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), formShowParameter);
    this.getView().showForm(formShowParameter);
  }

  /**
   * Collects the current F7 ids, with 0 for any that is empty.
   */
  protected Map<String, Object> getCurrentViewFilter() {
    long modelId = getObjId(this.getModel().getValue("model"));
    long cslschemeId = getObjId(this.getModel().getValue("cslscheme"));
    long scenarioId = getObjId(this.getModel().getValue("scenario"));
    long yearId = getObjId(this.getModel().getValue("year"));
    long periodId = getObjId(this.getModel().getValue("period"));
    Map<String, Object> map = Maps.newHashMap();
    map.put("KEY_MODEL_ID", modelId);
    map.put("cslscheme", cslschemeId);
    map.put("scenario", scenarioId);
    map.put("year", yearId);
    map.put("period", periodId);
    return map;
  }

  /**
   * Guava's isNull predicate gives 0 for an empty F7, otherwise the DynamicObject's id.
   */
  private Long getObjId(Object dy) {
    Predicate<Object> isNull = Predicates.isNull();
    return isNull.test(dy) ? 0L : ((DynamicObject) dy).getLong("id");
  }

  /**
   * Resets the scheme F7 for the new model, without saving it as a user choice.
   */
  private void refreshCommonDim() {
    this.initCslschemeValue(String.valueOf(this.getModelId()), false);
  }

  /**
   * 打开共享分录查询页面
   *
   */
  public void openShareSearchPage() {
    // Searches share records for the selected entries in a modal list; the picked entry opens
    // through openShareAdjustPage.
    BillList billList = (BillList) this.getView().getControl("billlistap");
    ListSelectedRowCollection colls = billList.getSelectedRows();
    IFormView view = this.getView();
    if (colls != null && colls.size() > 0) {
      Object[] primaryKeyValues = colls.getPrimaryKeyValues();
      QFilter filter = new QFilter("id", "in", Stream.of(primaryKeyValues).collect(Collectors.toSet()));
      ListShowParameter formShowParameter = new ListShowParameter();
      formShowParameter.setFormId("bcm_adjustsharesearch");
      formShowParameter.getOpenStyle().setShowType(ShowType.Modal);// 弹出窗口
      ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
      listFilterParameter.setFilter(filter);
      formShowParameter.setCloseCallBack(new CloseCallBack(this, btn_shareentrysearch));
      this.getView().showForm(formShowParameter);
    } else {
      view.showTipNotification(ResManager.loadKDString("请选择要操作的数据。", "RptAdjustdListPlugin_25", "fi-bcm-formplugin", new Object[0]));
    }
  }

  /**
   * Renames the data_handle control for the current language only, turning the tag into key form;
   * "zh-CN" becomes "zh_CN".
   */
  protected void setDataHandleName(String name) {
    Map<String, Object> language = new HashMap<>(16);
    Map<String, Object> parm = new HashMap<>(16);
    language.put(Lang.get().getLangTag().replace("-", "_"), name);
    parm.put("text", language);
    getView().updateControlMetadata("data_handle", parm);
  }

  /**
   * Throws when the selected org is not found instead of treating it as non-leaf.
   */
  boolean isSelectLeafEntity() {
    IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(getModelId(), LongUtil.toLong(getSelectId(entityTreeSign)));
    if (orgNode == IDNumberTreeNode.NotFoundTreeNode) {
      throw new KDBizException(ResManager.loadKDString("请选择组织", "RptAdjustdListPlugin_122", "fi-bcm-formplugin", new Object[0]));
    }
    return orgNode.isLeaf();
  }

  /**
   * Only asks for confirmation; deletion runs in confirmCallBack when the user chooses Yes.
   */
  private void doDelete() {
    BillList billList = (BillList) this.getView().getControl("billlistap");
    ListSelectedRowCollection colls = billList.getSelectedRows();
    if (colls != null && colls.size() > 0) {
      this.getView().showConfirm(ResManager.loadKDString("确认删除调整抵销分录记录？", "RptAdjustdListPlugin_47", "fi-bcm-formplugin", new Object[0]),
          MessageBoxOptions.OKCancel, new ConfirmCallBackListener(action_delete, this));
    } else {
      this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的数据。", "RptAdjustdListPlugin_25", "fi-bcm-formplugin", new Object[0]));
      return;
    }
  }

  /**
   * Only the delete confirmation is handled here; other callbacks go to the base class.
   */
  @Override
  public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
    super.confirmCallBack(messageBoxClosedEvent);
    if (action_delete.equals(messageBoxClosedEvent.getCallBackId())) {
      boolean yes = com.google.common.base.Objects.equal(messageBoxClosedEvent.getResult(), MessageBoxResult.Yes);
      if (yes) {//点击（是）的时候触发的事件；
        handleDelete();
      }
    }
  }

  /**
   * Deletes the selected entries in the background with the cached context and the adjustList
   * sign, then opens the delete log.
   */
  private void handleDelete() {
    DynamicObject yearDyn = (DynamicObject) this.getModel().getValue("year");
    DynamicObject modelDyn = (DynamicObject) this.getModel().getValue("model");
    DynamicObject periodDyn = (DynamicObject) this.getModel().getValue("period");
    DynamicObject scenarioDyn = (DynamicObject) this.getModel().getValue("scenario");
    BillList billList = (BillList) this.getControl("billlistap");
    List<Long> listSelectedRows = Arrays.stream(billList.getSelectedRows().getPrimaryKeyValues()).map(LongUtil::toLong).collect(Collectors.toList());

    AdjustClearOperation clearOper = new AdjustClearOperation(modelDyn.getLong("id"), scenarioDyn.getLong("id"), yearDyn.getLong("id"), periodDyn.getLong("id"),
        listSelectedRows);
    clearOper.setOriginalSign("adjustList");
    clearOper.setActx(getCtx());
    clearOper.asynexcute();
    this.openAdjustOperLog(AdjustOperTypeEnum.DELETEOPERATION);
  }

  /**
   * 打开"选择消偿分录时点"页面
   *
   * @param action
   */
  private void openAdjustSelectPage(String action, String caption) {
    // Opens the dialog for choosing when to clear or continue, defaulting to the period after the
    // current one.
    BillList billList = (BillList) this.getControl("billlistap");
    ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();
    if (CollectionUtils.isEmpty(listSelectedRows)) {
      this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的调整抵销分录。", "RptAdjustdListPlugin_60", "fi-bcm-formplugin", new Object[0]));
      return;
    }
    IDataModel dataModel = this.getModel();
    DynamicObject yearDyn = (DynamicObject) dataModel.getValue("year");
    DynamicObject modelDyn = (DynamicObject) dataModel.getValue("model");
    DynamicObject periodDyn = (DynamicObject) dataModel.getValue("period");
    DynamicObject scenarioDyn = (DynamicObject) dataModel.getValue("scenario");
    if (yearDyn == null || modelDyn == null || periodDyn == null) {
      this.getView().showErrorNotification(ResManager.loadKDString("请选择体系，财年，期间。", "RptAdjustdListPlugin_61", "fi-bcm-formplugin", new Object[0]));
      return;
    }
    String perid = periodDyn.getString("id");
    String modelId = modelDyn.getString("id");
    String yearid = yearDyn.getString("id");
    // The "1" argument asks for the next period; the result holds year id at index 0 and period id
    // at index 1.
    String[] yap = QCfilterUtils.getNextPeriod(modelId, yearid, perid, "1");// 取下一期默认值[0]财年,[1]期间
    // No next period only shows a tip; the dialog still opens without default year and period.
    if (yap == null) {
      this.getView().showTipNotification(ResManager.loadKDString("无法找到默认的下一期间。", "RptAdjustdListPlugin_62", "fi-bcm-formplugin", new Object[0]));
    }
    // 新建页面对象
    FormShowParameter formShowParameter = new FormShowParameter();
    formShowParameter.setFormId("bcm_adjustelimselect");
    formShowParameter.setCaption(caption);
    // 弹出窗口
    formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
    formShowParameter.setCloseCallBack(new CloseCallBack(this, action));
    // The defaults are passed only when a next period was found.
    if (yap != null) {
      formShowParameter.setCustomParam("year", yap[0]);
      formShowParameter.setCustomParam("period", yap[1]);
    }
    formShowParameter.setCustomParam("model", modelId);
    formShowParameter.setCustomParam("adjustIds", listSelectedRows.getPrimaryKeyValues());
    formShowParameter.setCustomParam("bcm_scenemember", scenarioDyn.getLong("id"));
    this.getView().showForm(formShowParameter);
  }

  /**
   * 打开分录搜索视图
   */
  private void showSearchView() {
    // Opens the entry query page with the current dimension ids as JSON and the selected org,
    // unless it is "0".
    ListShowParameter param = new ListShowParameter();
    param.setCustomParam("KEY_MODEL_ID", String.valueOf(getModelId()));
    param.setBillFormId("bcm_rptadjustdata");
    // 指定父页签ParentPageId
    XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), param);
    param.setFormId("bcm_rptadjustquery_edit");
    String opentype = (String) this.getFormCustomParam("opentype");
    //参数修改为F7点击的对应成员
    param.setCustomParam(f7CACHEKEY, SerializationUtils.toJsonString(collectDimensionF7Map()));
    param.setCustomParam("opentype", opentype);
    Set<Long> orgRange = new HashSet<>();
    // An empty org range is passed for no selection or "0".
    if (this.getSelectId(entityTreeSign) != null && !"0".equals(getSelectId(entityTreeSign))) {
      orgRange.add(LongUtil.toLong(this.getSelectId(entityTreeSign)));
    }
    param.setCustomParam("orgRange", ObjectSerialUtil.toByteSerialized(orgRange));
    param.setStatus(OperationStatus.ADDNEW);
    param.setCaption(ResManager.loadKDString("调整抵销分录查询列表", "RptAdjustdListPlugin_63", "fi-bcm-formplugin", new Object[0]));
    this.getView().showForm(param);
  }

  /**
   * Routes dialog results by action id; any id without its own branch falls through to a plain
   * list refresh.
   */
  @Override
  @SuppressWarnings("all")
  public void closedCallBack(ClosedCallBackEvent evt) {
    super.closedCallBack(evt);
    String actionId = evt.getActionId();
    BillList billList = getView().getControl("billlistap");
    // The refresh, copy-to, draft, move and openPage callbacks only reload the list.
    switch (actionId) {
    case "refreshBillList":
      this.refreshBillList();
      break;
    case "bcm_reportadjustcopyto":
      this.refreshBillList();
      break;
    case "bcm_rptadjustdraft_entry":
      this.refreshBillList();
      break;
    // The returned basic info is completed with the list's dimension ids, scheme and selected org,
    // then opened as a new entry with the returned template.
    case "newPage": {
      Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
      if (returnData != null) {
        Map<String, Object> f7Map = collectDimensionF7Map();
        returnData.put("yearId", f7Map.get("year"));
        returnData.put("perioId", f7Map.get("period"));
        returnData.put("scenarioId", f7Map.get("scenario"));
        returnData.put("isOrgTreeType", true);
        returnData.put("cslscheme", getValue("cslscheme_id"));
        returnData.put("selectedNodeId", getSelectId(entityTreeSign));
        openAdjustOffsetEntry(OperationStatus.ADDNEW, null, returnData, (Long) returnData.get("template"));
      }
      break;
    }
    case "bcm_templatemove":
    case "openPage":
        this.refreshBillList();
        break;
    case action_elim:
    case action_continue:
        handleActionECs(evt);
        break;
    case btn_shareentrysearch:
      openShareAdjustPage(evt);
      break;
    case btn_sharesetting:
        if (evt.getReturnData() != null) {
          this.openAdjustOperLog(AdjustOperTypeEnum.SHAREOPERATION);
        }
        break;
    // Each chosen template opens its own ADDNEW entry page with the current dimensions and the
    // selected org.
    case "addbytmp":
        if (evt.getReturnData() != null) {
          ListSelectedRowCollection tmps = (ListSelectedRowCollection) evt.getReturnData();
          for (ListSelectedRow row : tmps) {
            Long tmpid = (Long) row.getPrimaryKeyValue();
            Map<String, Object> returnData = new HashMap<>(16);
            Map<String, Object> f7Map = this.collectDimensionF7Map();
            returnData.put("yearId", f7Map.get("year"));
            returnData.put("perioId", f7Map.get("period"));
            returnData.put("scenarioId", f7Map.get("scenario"));
            returnData.put("isOrgTreeType", true);
            returnData.put("selectedNodeId", getSelectId("entity"));
            returnData.put("merge", getSelectId("entity"));
            openAdjustOffsetEntry(OperationStatus.ADDNEW, null, returnData, tmpid);
          }
        }
        break;
    case "sharefromother":
        if (evt.getReturnData() != null) {
          this.openAdjustOperLog(AdjustOperTypeEnum.SHAREOPERATION);
        }
        break;
    // The dialog returns "2" to keep manual changes; any other value rebuilds linkage without
    // keeping them.
    case "confirm_creatlinkage":
        if (evt.getReturnData() != null) {
          String result = (String) evt.getReturnData();
          boolean bool = result.equals("2");
          createLinkage(bool);
          refreshBillList();
        }
        break;
    // The save parameter stays on the cached context until a dimension change resets it, then the
    // save task runs for the selected entries.
    case "bcm_adjust_save": {
      if (evt.getReturnData() != null) {
        AdjustDataSaveParam dataSaveParam = (AdjustDataSaveParam) evt.getReturnData();
        List<Long> pkList = Arrays.stream(billList.getSelectedRows().getPrimaryKeyValues()).map(p -> (Long) p).collect(Collectors.toList());
        this.getCtx().setDataSaveParam(dataSaveParam);
        AdjustOperTaskSchedulePlan.dispatchSaveTaskUnSync(getCtx(), new HashSet<>(pkList), null);
        this.openAdjustOperLog(AdjustOperTypeEnum.SAVEOPERATION);
      }
    }
        break;
    // The returned parameter is passed to both the year and period continuation tasks.
    case "bcm_adjust_continue": {
      if (evt.getReturnData() != null) {
        AdjustDataSaveParam dataSaveParam = (AdjustDataSaveParam) evt.getReturnData();
        this.generateContinueJournal(dataSaveParam);
      }
    }
        break;
    // The auto-elimination job starts first, and then its log opens with the default refresh
    // callback.
    case "bcm_createautoelim":
        if (evt.getReturnData() != null) {
          AdjustBatchCreateParam batchCreateParam = (AdjustBatchCreateParam) evt.getReturnData();
          this.batchGenAutoElim(this.getSelectId(entityTreeSign), batchCreateParam);
          this.openAdjustOperLog(AdjustOperTypeEnum.CREATEAUTOOPERATION);
        }
        break;
    case "adjust_back":
        this.refreshBillList();
        break;
      case "closeContinueAdjustHisPage":
        if (evt.getReturnData() != null) {
          openAdjustPageByContinueHisPage(evt.getReturnData());
        }
        break;
    case "taskcloseback":
        AdjustBatchExportPlanHelper.taskCompleteCallback(evt,this,getModelId());
        break;
    // Unlisted ids refresh the list, as do callbacks such as import close or catalog maintenance.
    default:
      refreshBillList();
      break;
    }
  }

  /**
   * 根据"已进入延续"的关联分录打开对应分录页面
   * @param pkId
   */
  private void openAdjustPageByContinueHisPage(Object pkId) {
    // Uses the same permission check as hyperLinkClick, then also refuses entries in the cached
    // no-view list.
    String entityId = this.getView().getEntityId();
    doCheckPermission(entityId, "47150e89000000ac");
    // The no-view list is cached by addPermClassFilter, so ids hidden from the list are also
    // blocked here.
    String noPerm = getPageCache().get("noPerm");
    if (null != noPerm) {
      List<Long> noPermIds = SerializationUtils.fromJsonString(getPageCache().get("noPerm"), List.class);
      if (noPermIds.contains(pkId)) {
        this.getView().showTipNotification(ResManager.loadKDString("当前用户无权限联查该分录数据。", "RptAdjustdListPlugin_125", "fi-bcm-formplugin", new Object[0]));
        return;
      }
    }
    DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_rptadjust", "number,name,status", new QFilter("id", "=", pkId).toArray());
    if (null == dynamicObject) {
      this.getView().showErrorNotification(
          ResManager.loadKDString("当前选中数据已被删除,请刷新。", "RptAdjustdListPlugin_121", "fi-bcm-formplugin", new Object[0]));
      return;
    }
    String number = dynamicObject.getString("number");
    String name = dynamicObject.getString("name");
    ResManager.loadKDString("查看", "AdjustTemplateList_11", "fi-bcm-formplugin", new Object[0]);
    OpNameMultiLangEnumBridge opNm = new OpNameMultiLangEnumBridge("查看", "AdjustTemplateList_11", "fi-bcm-formplugin","view");
    String objNumber = number + " " + name;
    try {
      openAdjustPage(pkId);
      writeSuccessLog(opNm, objNumber);
    } catch (Exception e) {
      writeFailLog(new OpNameMultiLangEnumBridge("查看", "AdjustTemplateList_11", "fi-bcm-formplugin","view"), objNumber);
      log.info(e.getMessage());
      throw new KDBizException(e.getMessage());
    }
  }

  /**
   * 打开"已进入延续"分录联查列表
   */
  private void openContinueAdjustHisPage() {
    // Opens a non-modal list of continuation history for the selected entries; its close result
    // opens the linked entry.
    BillList billList = (BillList) this.getView().getControl("billlistap");
    ListSelectedRowCollection colls = billList.getSelectedRows();
    IFormView view = this.getView();
    if (colls != null && colls.size() > 0) {
      List<Long> ids = Arrays.stream(colls.getPrimaryKeyValues()).map(LongUtil::toLong).collect(Collectors.toList());
      ListShowParameter showParameter = new ListShowParameter();
      showParameter.setFormId("bcm_adjustcontinuehislist");
      showParameter.setCaption(ResManager.loadKDString("延续分录联查列表", "RptAdjustdListPlugin_123", "fi-bcm-formplugin", new Object[0]));
      showParameter.setCustomParam("asjustIds", ids);
      showParameter.setCustomParam("KEY_MODEL_ID", getModelId() + "");
      showParameter.getOpenStyle().setShowType(ShowType.NonModal);
      showParameter.setCloseCallBack(new CloseCallBack(this, "closeContinueAdjustHisPage"));
      this.getView().showForm(showParameter);
    } else {
      view.showTipNotification(ResManager.loadKDString("请先选择要查询的数据。", "RptAdjustdListPlugin_124", "fi-bcm-formplugin", new Object[0]));
    }
  }

  /**
   * 生成联动分录
   * @param isKeepModified 是否保留手工修改
   */
  private void createLinkage(boolean isKeepModified) {
    // Runs linkage creation for the selected entries with the keep-modified flag, then opens its
    // log.
    List<Long> pks = Arrays.stream(((BillList) this.getView().getControl("billlistap")).getSelectedRows().getPrimaryKeyValues())
        .map(LongUtil::toLong).collect(Collectors.toList());
    AdjustOperTaskSchedulePlan.dispatchOperTaskUnSync(this.getCtx(), AdjustOperTypeEnum.CREATE_LINKAGE_OPERATION, pks, MapInitHelper.ofMap("isKeepModified", isKeepModified));
    this.openAdjustOperLog(AdjustOperTypeEnum.CREATE_LINKAGE_OPERATION);
  }

  /**
   * 打开调整页面
   *
   * @param evt
   */
  private void openShareAdjustPage(ClosedCallBackEvent evt) {
    // The share search returns the chosen entry's key, and nothing happens when the dialog is
    // closed without a choice.
    Object returnData = evt.getReturnData();
    if (returnData != null) {
      this.openAdjustPage(returnData);
    }
  }

  /**
   * Runs the clear operation for the selected entries using the year and period chosen in the
   * dialog instead of the header ones.
   */
  private void handleActionECs(ClosedCallBackEvent evt) {
    Object returnData = evt.getReturnData();
    if (returnData != null) {
      Map<String, Object> yearPeriod = (Map<String, Object>) returnData;
      BillList billList = (BillList) this.getView().getControl("billlistap");
      ListSelectedRowCollection colls = billList.getSelectedRows();
      if (colls != null && colls.size() > 0) {
        Map<String, Object> f7Value = collectDimensionF7Map();
        // The returned year and period replace the header values; model and scenario stay as in
        // the header.
        f7Value.put("year", yearPeriod.get("year"));
        f7Value.put("period", yearPeriod.get("period"));
        AdjustChargeOperation acs = new AdjustChargeOperation((Long) f7Value.get("model"), (Long) f7Value.get("scenario"), (Long) f7Value.get("year"), (Long) f7Value.get("period"),
            Arrays.stream(colls.getPrimaryKeyValues()).map(LongUtil::toLong).collect(Collectors.toList()));
        // isupdaterate true turns off the rate conversion schemes; false or missing keeps them on.
        acs.setApplyRateCvtSetSchemes(!Boolean.TRUE.equals(yearPeriod.get("isupdaterate")));
        acs.asynexcute();
        AdjustOperationThreadHelper.openAdjustOperLog(this.getView(), AdjustOperTypeEnum.CHARGEOPERATION, f7Value, null);
      } else {
        this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的数据。", "RptAdjustdListPlugin_25", "fi-bcm-formplugin", new Object[0]));
        return;
      }

    }
  }

  /**
   * Writes one log line per selected entry, marked as failed when its number appears in an error
   * message, then shows the results and refreshes the list.
   */
  private void handleOperationLog(OperationResult operationResult, String opName) {
    try {
      HashMap<String, ArrayList<String>> logMessageMap = getlogMessageMap();
      List<OperateErrorInfo> errorList = operationResult.getAllErrorInfo();
      Set<String> errNumbers = new HashSet<>(10);
      for (OperateErrorInfo operateErrorInfo : errorList) {
        String number;
        // 取半角或全角冒号前的编号作为出错分录编号
        if (operateErrorInfo.toString().indexOf(58) > 0) {
          // The entry number is the text before the first colon, if the colon is not the first
          // character; "RA-0012: not balanced" gives "RA-0012".
          number = operateErrorInfo.toString().substring(0, operateErrorInfo.toString().indexOf(58));
          errNumbers.add(number.trim());
        } else if (operateErrorInfo.toString().indexOf(65306) > 0) {
          number = operateErrorInfo.toString().substring(0, operateErrorInfo.toString().indexOf(65306));
          errNumbers.add(number.trim());
        }
      }
      // Entries not named in any error are logged as successful, so the outcome of each selected
      // row is recorded.
      PairList<String, String> logs = new PairList<>();
      logMessageMap.forEach((key, value) -> {
        String number1 = value.get(0);
        String name = value.get(1);
        boolean isErr = errNumbers.contains(number1);
        String tips = isErr ?
            ResManager.loadKDString("操作失败。", "RptAdjustdListPlugin_74", "fi-bcm-formplugin", new Object[0]) :
            ResManager.loadKDString("操作成功。", "RptAdjustdListPlugin_75", "fi-bcm-formplugin", new Object[0]);
        logs.addPair(opName, number1 + " " + name + "," + opName + tips);
      });
      writeBatchLogs(logs, ((DynamicObject) getModel().getValue("model")).getLong("id"));
    } catch (Exception e) {
      log.error(e);
    }
    ShowOperationMsgUtil.showOperationResultMulti(operationResult, "", this.getView(), null);
    this.refreshBillList();
  }

  /**
   * 提交、审核、撤销
   *
   * @param operTypeEnum
   */
  private void flowStatusClickEvent(AdjustOperTypeEnum operTypeEnum, boolean isCancelOpertaion) {
    // Starts a submit, audit, ratify or cancel job for the selected entries in the background and
    // opens its log.
    BillList billList = ((BillList) this.getView().getControl("billlistap"));
    ListSelectedRowCollection colls = billList.getSelectedRows();
    if (colls == null || colls.size() <= 0) {
      this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的数据。", "RptAdjustdListPlugin_25", "fi-bcm-formplugin", new Object[0]));
      return;
    }
    OperationResult operationResult = new OperationResult();
    operationResult.setBillCount(colls.size());
    List<Long> pks = new ArrayList<>(10);
    Arrays.stream(colls.getPrimaryKeyValues()).forEach(p -> {
      pks.add((Long) p);
    });
    AdjustFlowOperation o;
    // Auto-audit has its own class; otherwise the cancel flag chooses between the cancel and
    // forward flow operations.
    if (AdjustOperTypeEnum.AUTOAUDITOPERATION == operTypeEnum) {
      o = new AdjustAutoAuditOperation(this.getCtx(), pks);
    } else if (isCancelOpertaion) {
      o = new AdjustFlowCancelOperation(this.getCtx(), pks, operTypeEnum);
    } else {
      o = new AdjustFlowOperation(this.getCtx(), pks, operTypeEnum);
    }
    o.asynexcute();
    this.openAdjustOperLog(operTypeEnum);

  }

  /**
   * Maps each selected row's key string to [number, ""]; the name slot is always empty.
   */
  private HashMap<String, ArrayList<String>> getlogMessageMap() {
    BillList billlistap = (BillList) this.getView().getControl("billlistap");
    ListSelectedRowCollection cos = billlistap.getSelectedRows();
    HashMap<String, ArrayList<String>> map = new HashMap<>(16);

    for (ListSelectedRow listSelectedRow : cos) {
      ArrayList<String> list = new ArrayList<>(10);
      list.add(listSelectedRow.getNumber());
      list.add("");
      map.put(listSelectedRow.getPrimaryKeyValue().toString(), list);
    }

    return map;
  }

  /**
   * 打开从其他期间复制分录页面
   */
  private void showCopyFrom() {
    // Opens the copy-from dialog for the current year, period, scenario, scheme and selected org;
    // the caption ends with the year and period names.
    FormShowParameter parameter = new FormShowParameter();
    IDataModel dataModel = this.getModel();
    DynamicObject yearDyn = (DynamicObject) dataModel.getValue("year");
    DynamicObject modelDyn = (DynamicObject) dataModel.getValue("model");
    DynamicObject periodDyn = (DynamicObject) dataModel.getValue("period");
    DynamicObject cslschemeDyn = (DynamicObject) dataModel.getValue("cslscheme");
    if (yearDyn == null || modelDyn == null || periodDyn == null) {
      this.getView().showErrorNotification(ResManager.loadKDString("请选择体系，财年，期间。", "RptAdjustdListPlugin_61", "fi-bcm-formplugin", new Object[0]));
      return;
    }
    parameter.setCustomParam("KEY_MODEL_ID", modelDyn.getString("id"));
    parameter.setCustomParam("bcm_fymembertree", yearDyn.getLong("id"));
    parameter.setCustomParam("bcm_scenemember", ((DynamicObject) dataModel.getValue("scenario")).getLong("id"));
    parameter.setCustomParam("bcm_periodmembertree", periodDyn.getLong("id"));
    parameter.setCustomParam("bcm_entitymembertree", getSelectId(entityTreeSign));
    parameter.setCustomParam("cslscheme", cslschemeDyn == null ? null : cslschemeDyn.getPkValue());
    parameter.setCloseCallBack(new CloseCallBack(this, "bcm_reportadjustcopyto"));
    parameter.setFormId("bcm_reportadjustcopyfrom");
    String str = ResManager.loadKDString("复制其他期间分录到", "RptAdjustdListPlugin_87", "fi-bcm-formplugin", new Object[0]);
    // The year and period names are appended without a separator.
    parameter.setCaption(String.format(str + " %s%s", yearDyn.getString("name"), periodDyn.getString("name")));
    parameter.getOpenStyle().setShowType(ShowType.Modal);// 弹出窗口
    this.getView().showForm(parameter);
  }

  /**
   * Like showCopyFrom, but the caption names the selected org and the selection is also passed as
   * selectorgid.
   */
  private void showShareFromOther() {
    FormShowParameter parameter = new FormShowParameter();
    IDataModel dataModel = this.getModel();
    DynamicObject yearDyn = (DynamicObject) dataModel.getValue("year");
    DynamicObject modelDyn = (DynamicObject) dataModel.getValue("model");
    DynamicObject periodDyn = (DynamicObject) dataModel.getValue("period");
    DynamicObject cslschemeDyn = (DynamicObject) dataModel.getValue("cslscheme");
    if (yearDyn == null || modelDyn == null || periodDyn == null) {
      this.getView().showTipNotification(ResManager.loadKDString("请选择体系，财年，期间。", "RptAdjustdListPlugin_61", "fi-bcm-formplugin", new Object[0]));
      return;
    }
    parameter.setCustomParam("KEY_MODEL_ID", modelDyn.getString("id"));
    parameter.setCustomParam("bcm_fymembertree", yearDyn.getLong("id"));
    parameter.setCustomParam("bcm_scenemember", ((DynamicObject) dataModel.getValue("scenario")).getLong("id"));
    parameter.setCustomParam("bcm_periodmembertree", periodDyn.getLong("id"));
    parameter.setCustomParam("bcm_entitymembertree", getSelectId(entityTreeSign));
    parameter.setCustomParam("cslscheme", cslschemeDyn == null ? null : cslschemeDyn.getPkValue());
    parameter.setCustomParam("selectorgid", getSelectId(entityTreeSign));
    parameter.setCloseCallBack(new CloseCallBack(this, "sharefromother"));
    parameter.setFormId("bcm_sharefromother");
    String value = String.format(ResManager.loadKDString("共享其他组织分录 到  %1$s", "RptAdjustdListPlugin_88", "fi-bcm-formplugin", new Object[0]),
        MemberReader.findEntityMemberById(getModelId(), LongUtil.toLong(getSelectId(entityTreeSign))).getName());
    parameter.setCaption(value);
    parameter.getOpenStyle().setShowType(ShowType.Modal);// 弹出窗口
    this.getView().showForm(parameter);
  }

  /**
   * Refreshes the list after the donothing-del operation finishes.
   */
  @Override
  public void afterDoOperation(AfterDoOperationEventArgs e) {
    super.afterDoOperation(e);
    String key = e.getOperateKey();
    if ("donothing-del".equals(key)) {
      //删除完成后
      this.refreshBillList();
    }
  }

  /**
   * A click on either tree needs a model, stores the clicked node as that tree's selection and
   * refreshes the list.
   */
  @Override
  public void treeNodeClick(TreeNodeEvent evt) {
    if (getModelId() == 0) {
      throw new KDBizException(ResManager.loadKDString("请选择体系。", "RptAdjustdListPlugin_119", "fi-bcm-formplugin", new Object[0]));
    }
    String selectedId = evt.getNodeId().toString();
    TreeView treeView = (TreeView) evt.getSource();

    if (StringUtil.equals(treeView.getKey(), getTreeViewKey(entityTreeSign))) {
      this.setSelectId(entityTreeSign, selectedId);
      // getDataPerm is true unless DataPermControl is "0", so the user's org choice is saved only
      // when that flag is "0".
      if (!this.getDataPerm()) {
        //自身的数据权限
        UserSelectServiceHelper.setEntity(this.getUserId(), this.getModelId(), selectedId);
      }
    } else if (StringUtil.equals(treeView.getKey(), getTreeViewKey(caltlogTreeSign))) {
      setSelectId(caltlogTreeSign, selectedId);
    }
    this.refreshBillList();
  }

  /**
   * All or nothing: if any of the four F7s is empty, an empty map is returned, so callers get null
   * for every id.
   */
  private Map<String, Object> collectDimensionF7Map() {
    Map<String, Object> f7KeyMap = new HashMap<>(4);
    for (String key : f7KEYS) {
      DynamicObject col = (DynamicObject) this.getModel().getValue(key);
      if (col != null) {
        f7KeyMap.put(key, col.getLong("id"));
      } else {
        // For example, with period empty the result is {} even when model, scenario and year are
        // set.
        return new HashMap<>(1);
      }
    }
    return f7KeyMap;
  }

  /**
   * 根据列表动态树的节点刷新动态列表 主要条件的设置 组织财年情景期间
   */
  protected void refreshRigthList(ListFilterParam listFilterParam) {
    // Clearing the selection first stops rows chosen under the old filter from carrying into the
    // new result.
    BillList billList = getView().getControl("billlistap");
    billList.clearSelection();
    billList.setFilterParameter(getRefreshRightListFilter(listFilterParam));
    billList.setOrderBy(listFilterParam.getOrderBy());
    billList.refresh();
  }

  /**
   * 组装主过滤条件
   * @return
   */
  protected ListFilterParam buildListFilterParam() {
    // Reads dimension ids from the cached context and works out the org range again, which runs
    // permission checks on each call.
    ListFilterParam listFilterParam = new ListFilterParam();
    listFilterParam.setModelId(getModelId());
    listFilterParam.setCslId(getCtx().getCslId());
    listFilterParam.setFyId(getCtx().getFyId());
    listFilterParam.setScenarioId(getCtx().getScenarioId());
    listFilterParam.setPeriodId(getCtx().getPeriodId());
    listFilterParam.setResolveScopeOrgIds(getResolvedSelectOrgRange());
    listFilterParam.setCaltlogId(getSelectId(caltlogTreeSign));
    listFilterParam.setShoworgtype((String) this.getModel().getValue("showorgtype"));
    listFilterParam.setOrderBy("number asc");
    return listFilterParam;
  }

  /**
   * Builds the list filter from the dimensions, org range and catalog; a null or empty parameter
   * gives the always-false 1 = 0 condition.
   */
  protected FilterParameter getRefreshRightListFilter(ListFilterParam listFilterParam) {
    FilterParameter fp = new FilterParameter();
    if (listFilterParam == null || listFilterParam.isEmpty()) {
      fp.getQFilters().add(new QFilter("1", "=", 0));
    } else {
      QFBuilder qfBuilder = null;
      // isUseNewRefreshType picks the org-based filter builder; otherwise the entry ids are
      // queried first and matched with id in.
      if(AdjustQueryServiceHelper.isUseNewRefreshType(listFilterParam.getModelId(), listFilterParam.getScenarioId(), listFilterParam.getFyId(), listFilterParam.getPeriodId())){
        qfBuilder = AdjustQueryServiceHelper
            .buildBelongOrgQFilterForQuery(listFilterParam.getModelId(), listFilterParam.getScenarioId(), listFilterParam.getFyId(), listFilterParam.getPeriodId(),
                listFilterParam.getResolveScopeOrgIds(), !isShareFrom(), true);
      }else{
        qfBuilder = new QFBuilder("id", "in", AdjustQueryServiceHelper
            .queryAdjustIds(listFilterParam.getModelId(), listFilterParam.getScenarioId(), listFilterParam.getFyId(), listFilterParam.getPeriodId(),
                listFilterParam.getResolveScopeOrgIds(), null, null, !isShareFrom()));
      }
      fp.getQFilters().addAll(qfBuilder.toList());
      fp.getQFilters().add(this.getAdjCaltlogQFilter(listFilterParam));
      // Share-from pages show only audited entries, and both query paths are told not to include
      // shared entries.
      if (isShareFrom()) {
        fp.getQFilters().add(new QFilter("status", "=", RptAdjustStatusEnum.AUDIT.status()));
      }
      // An adjustIds custom parameter further limits the list to those ids.
      if (getFormCustomParam("adjustIds") != null) {
        fp.getQFilters().add(new QFilter("id", "in", getFormCustomParam("adjustIds")));
      }
      
      if (listFilterParam.getExtFilterList() != null) {
        fp.getQFilters().addAll(listFilterParam.getExtFilterList());
      }
    }
    return fp;
  }

  /**
   * Returns 0 when no model is chosen; the callers treat 0 as nothing to load.
   */
  @Override
  public long getModelId() {
    DynamicObject modelDy = (DynamicObject) this.getModel().getValue("model");
    if (null != modelDy) {
      return modelDy.getLong("id");
    }
    return 0;
  }

  /**
   * 生成延续分录
   */
  private void generateContinueJournal(AdjustDataSaveParam dataSaveParam) {
    // Runs both year and period continuation over the resolved orgs with their own context; the
    // log opens for the period type only.
    long scenarioId = (Long) this.getModel().getValue("scenario_id");
    long yearId = (Long) this.getModel().getValue("year_id");
    long periodId = (Long) this.getModel().getValue("period_id");
    Set<Long> selectOrgs = getResolvedSelectOrgRange();
    AdjustOperationContext _ctx = new AdjustOperationContext(getModelId(), scenarioId, yearId, periodId);
    _ctx.setDataSaveParam(dataSaveParam);
    AdjustOperTaskSchedulePlan.dispatchContinueTaskUnSync(_ctx, AdjustOperTypeEnum.YEARCONTINUEOPERATION, new HashSet<>(selectOrgs), Maps.newHashMap());
    AdjustOperTaskSchedulePlan.dispatchContinueTaskUnSync(_ctx, AdjustOperTypeEnum.PERIODCONTINUEOPERATION, new HashSet<>(selectOrgs),
        Maps.newHashMap());
    this.openAdjustOperLog(AdjustOperTypeEnum.PERIODCONTINUEOPERATION);
  }

  /**
   * 取消联动分录关系
   */
  private void deleteLinkAdjust(){
    // Removes linkage links of the selected entries in the background with a context built from
    // the header ids.
    long scenarioId = (Long) this.getModel().getValue("scenario_id");
    long yearId = (Long) this.getModel().getValue("year_id");
    long periodId = (Long) this.getModel().getValue("period_id");
    BillList billList = this.getControl("billlistap");
    List<Long> pkIds = Arrays.stream(billList.getSelectedRows().getPrimaryKeyValues()).map(LongUtil::toLong).collect(Collectors.toList());
    if(pkIds.isEmpty()){
      this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的数据。", "RptAdjustdListPlugin_25", "fi-bcm-formplugin", new Object[0]));
    }else {
      AdjustOperationContext _ctx = new AdjustOperationContext(this.getModelId(), scenarioId, yearId, periodId);
      AdjustOperTaskSchedulePlan.dispatchOperTaskUnSync(_ctx, AdjustOperTypeEnum.DELETE_LINK_OPERATION, pkIds, Maps.newHashMap());
      this.openAdjustOperLog(AdjustOperTypeEnum.DELETE_LINK_OPERATION);
    }
  }

  /**
   * The dimension map gets scheme and model added; when collectDimensionF7Map returned empty, the
   * log page receives only these two keys.
   */
  private void openAdjustOperLog(AdjustOperTypeEnum continueoperation, CloseCallBack closeCallBack) {
    Map<String, Object> f7Map = collectDimensionF7Map();
    f7Map.put("cslscheme", this.getModel().getValue("cslscheme_id"));
    f7Map.put("model", this.getModelId());
    AdjustOperationThreadHelper.openAdjustOperLog(this.getView(), continueoperation, f7Map, closeCallBack);
  }

  /**
   * The default callback refreshBillList reloads the list when the log closes.
   */
  private void openAdjustOperLog(AdjustOperTypeEnum continueoperation) {
    this.openAdjustOperLog(continueoperation, new CloseCallBack(this, "refreshBillList"));
  }

  /**
   * 常规分录、延续分录转换
   *
   * @param key
   */
  private void batchChangeJournalType(String key) {
    // Maps the key to source and target types: normal to period or year continuation, or either
    // continuation type back to normal.
    BillList billList = (BillList) this.getView().getControl("billlistap");
    ListSelectedRowCollection selectedRows = billList.getSelectedRows();
    OperationResult operationResult = new OperationResult();
    if (selectedRows == null || selectedRows.size() <= 0) {
      this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的数据。", "RptAdjustdListPlugin_25", "fi-bcm-formplugin", new Object[0]));
      return;
    }
    Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
    String logType = "";
    // An unknown key leaves an empty result and an empty log name.
    switch (key) {
    case ACTION_NORMAL_TO_PERIOD:
      operationResult = transformContinueAndNormal(Collections.singletonList(JournalTypeEnum.NORMAL), JournalTypeEnum.PERIOD, primaryKeyValues);
      logType = ResManager.loadKDString("常规转按期延续", "RptAdjustdListPlugin_110", "fi-bcm-formplugin", new Object[0]);
      break;
    case ACTION_NORMAL_TO_YEAR:
      operationResult = transformContinueAndNormal(Collections.singletonList(JournalTypeEnum.NORMAL), JournalTypeEnum.YEAR, primaryKeyValues);
      logType = ResManager.loadKDString("常规转按年延续", "RptAdjustdListPlugin_111", "fi-bcm-formplugin", new Object[0]);
      break;
    case ACTION_CONTINUE_TO_NORMAL:
      operationResult = transformContinueAndNormal(Arrays.asList(JournalTypeEnum.PERIOD, JournalTypeEnum.YEAR), JournalTypeEnum.NORMAL, primaryKeyValues);
      logType = ResManager.loadKDString("延续转常规", "RptAdjustdListPlugin_112", "fi-bcm-formplugin", new Object[0]);
      break;
    default:
      break;
    }
    this.handleOperationLog(operationResult, logType);

  }

  /**
   * 分录性质转换调用接口
   * @param sources
   * @param target
   * @param ids
   * @return
   */
  private OperationResult transformContinueAndNormal(List<JournalTypeEnum> sources, JournalTypeEnum target, Object[] ids) {
    // Converts synchronously; an empty id array returns an empty result without dispatching
    // anything.
    if (ids == null || ids.length == 0) {
      return new OperationResult();
    }
    return AdjustOperTaskSchedulePlan.dispatchChangeJournalTypeTaskSync(getCtx(),
        Arrays.stream(ids).map(IDUtils::toLong2).collect(Collectors.toList()), target).toOperationResult();
  }

  /**
   * 加载用户保存的列表每页行数
   */
  private void loadPageRowFromDB() {
    // Restores the user's saved rows-per-page for this form, the counterpart of beforeClosed.
    BillList billList = (BillList) this.getView().getControl("billlistap");
    ListUserConfig listUserConfig = ListUserConfig.retrieve(billList.getBillFormId());
    if (listUserConfig != null) {
      billList.setPageRow(listUserConfig.getPageRows());
    }
  }

  /**
   * Uses the ItreeListPage default implementation of setSelectId.
   */
  @Override
  public void setSelectId(String treeSign, String selectedId) {
    ItreeListPage.super.setSelectId(treeSign, selectedId);
  }

  /**
   * Stored as "1" or "0" in the page cache; treeNodeClick reads it to decide whether to save the
   * user's org choice.
   */
  public void setDataPerm(boolean hasDataPerm) {
    this.getPageCache().put("DataPermControl", hasDataPerm ? "1" : "0");
  }

  /**
   * Only an explicit "0" counts as false; an absent value reads as true.
   */
  public boolean getDataPerm() {
    return !"0".equals(this.getPageCache().get("DataPermControl"));
  }

  /**
   * Gives the view a clone of the original main entity type, so changes made for this page act on
   * the copy.
   */
  @Override
  public void getEntityType(GetEntityTypeEventArgs e) {
    try {
      e.setNewEntityType((MainEntityType)e.getOriginalEntityType().clone());
    } catch (CloneNotSupportedException ex) {
      throw new RuntimeException(ex);
    }
  }
}
