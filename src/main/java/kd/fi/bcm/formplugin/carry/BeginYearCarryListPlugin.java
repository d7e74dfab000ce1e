/*
 * Drives a list page for beginning-of-year carry-forward. An organisation tree on the left picks a
 * focus node, and a grid shows one carry record per organisation under that node for the chosen
 * model, scenario, year and period. The page cache holds the shared state: the serialized tree,
 * the focus node and click history, search hits, display names and a read-only flag. initTree must
 * store the tree and the focus before refreshEntryEntity runs, because getOrgNumbers reads both
 * and throws when there is no focus. The carry button opens a confirmation form for the selected
 * rows, and two other buttons open carry settings tabs.
 */
package kd.fi.bcm.formplugin.carry;

import com.google.common.collect.Lists;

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
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.perm.PermPackageList;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.common.FiBcmErrorCode;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * Handles tree node clicks, grid row clicks and grid hyperlinks itself. The carry button's
 * visibility follows the permission on the clicked organisation, while its enablement follows the
 * two dimension checks run after data creation and after each property change.
 */
public class BeginYearCarryListPlugin extends AbstractBaseListPlugin
  implements TreeNodeClickListener, RowClickEventListener, HyperLinkClickListener {
  private static final String ctl_treeviewap = "treeviewap";
  private static final String entryentity = "entryentity";
  private static final String ctl_model = "model";
  private static final String ctl_scene = "scenario";
  private static final String ctl_year = "year";
  private static final String ctl_period = "period";
  private static final String ctl_alllevel = "alllevel";
  private static final String ctl_directlevel = "directlevel";
  private static final String cache_showorgtype = "showorgtype";
  private static final String selectorgs = "selectorgs";
  private static final String cache_treeorg = "cache_treeentity";
  /**
   * F7 keys whose selected ids are recorded under the f7Cache entry after data creation; dimKeys
   * is the same list without the model.
   */
  private static final List<String> f7KEYS = Arrays.asList(new String[] { "model", "scenario", "year", "period" });

  /**
   * Dimension F7s that are set up as LEAF single-member pickers, and whose changes must pass
   * propertyChangedDimUse before any refresh happens.
   */
  private static final List<String> dimKeys = Arrays.asList(new String[] { "scenario", "year", "period" });

  private static final String f7CACHEKEY = "f7Cache";

  /**
   * Page-cache key for the JSON list of node ids matched by the last search; LFOCUS holds the
   * index of the match currently focused.
   */
  protected static final String ROWLLIST = "llist";
  protected static final String LFOCUS = "lfocus";

  /**
   * Close-callback action id for the settings tabs opened by showParamForm; closedCallBack reacts
   * only to the carry_confirm action.
   */
  private static final String CARRYYEAR_CALLBACK = "carry_callback";

  /**
   * Page-cache flag written by getOrgNumbers when a non-manager's visible organisations include a
   * read-only one; entryRowClick reads it to refuse select-all.
   */
  private static final String HAVE_ONLY_READ_ORG = "hasOnlyReadOrg";


  /**
   * Registers scenario, year and period as single-member F7s of type LEAF before the base class
   * finishes setting up the page.
   */
  public void initialize() {
    super.initialize();
    Map<String, SingleF7TypeEnum> map = new HashMap<>();
    asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
    initSingleMemberF7(map);
  }

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    addItemClickListeners("toolbarap");

    // The consolidation-scheme F7 is routed to beforeF7Select so its list filter can be adjusted
    // before it opens.
    BasedataEdit cslschemeF7 = (BasedataEdit) getControl("cslscheme");
    cslschemeF7.addBeforeF7SelectListener(this);

    TreeView treeView = getControl("treeviewap");
    treeView.addTreeNodeClickListener(this);
    // Tree nodes beyond the levels built by initTree are filled on demand when the user expands
    // them.
    treeView.addTreeNodeQueryListener(this::expandTreeNodeChildren);

    this.addClickListeners("searchbefore", "searchnext");
    Search sl = (Search) getControl("searchap");
    sl.addEnterListener(new SearchEnterListener() {
      public void search(SearchEnterEvent event) {
        // An empty search clears the stored hits, so the previous and next buttons show their
        // prompt until a new search is made.
        if (event.getText() == null || "".equals(event.getText())) {
          BeginYearCarryListPlugin.this.getPageCache().put("llist", null);
          BeginYearCarryListPlugin.this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
          return;
        }

        // Text is lowercased and trimmed here; searchMember lowercases node names the same way,
        // which makes matching case-insensitive.
        BeginYearCarryListPlugin.this.searchMember(event.getText().toLowerCase(Locale.ENGLISH).trim(), true);
      }
    });
    EntryGrid entryGrid = (EntryGrid)getControl("entryentity");
    entryGrid.addRowClickListener(this);

    // The same grid control also supplies orgname display text through packageData and opens carry
    // details through hyperLinkClick.
    EntryGrid billList = getView().getControl("entryentity");
    billList.addPackageDataListener(this::packageData);
    billList.addHyperClickListener(this);
  }

  /**
   * For the cslscheme F7 only, rebuilds the list filter so it is limited to the current model,
   * with the default rate scheme added when an id filter is present.
   */
  public void beforeF7Select(BeforeF7SelectEvent evt) {
    super.beforeF7Select(evt);

    if ("cslscheme".equals(((BasedataEdit)evt.getSource()).getKey())) {

      ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();

      List<QFilter> qFilterList = showParameter.getListFilterParameter().getQFilters();

      // With no filters at all, a single model filter is built, so the list has one entry and the
      // id branch below does not apply.
      if (qFilterList == null) {
        qFilterList = Lists.newArrayListWithExpectedSize(10);
        long modelId = getModelId();
        qFilterList.add(new QFilter("model", "=", Long.valueOf(modelId)));
      }

      // When a second filter exists and is on id, the default rate scheme's id is ORed into it so
      // that scheme stays selectable alongside the ids already allowed.
      if (qFilterList.size() > 1) {

        QFilter filter = qFilterList.get(1);
        if (filter.getProperty().equals("id")) {
          filter.or(new QFilter("id", "in", getRateCslScheme()));
        }
      }
      showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
    }
  }

  /**
   * Looks up the scheme numbered DefaultRateScheme within the current model and returns its id, or
   * 0 when the model has none.
   */
  private Long getRateCslScheme() {
    QFilter rate = new QFilter("number", "=", "DefaultRateScheme");
    QFilter model = new QFilter("model", "=", Long.valueOf(getModelId()));
    DynamicObject rateCslScheme = QueryServiceHelper.queryOne("bcm_cslscheme", "id", new QFilter[] { rate, model });
    if (rateCslScheme != null) {
      return Long.valueOf(rateCslScheme.getLong("id"));
    }
    return Long.valueOf(0L);
  }

  @SuppressWarnings("unchecked")
  public void packageData(PackageDataEvent e) {
    super.packageData(e);
    if (BasedataEdit.class.isAssignableFrom(e.getSource().getClass())) {
      String key = ((BasedataEdit)e.getSource()).getKey();
      if ("orgname".equals(key)) {

        Map<String, String> treeCacheMap = (Map<String, String>)ObjectSerialUtil.deSerializedBytes(getPageCache().get("treeCacheMap"));

        String org = e.getRowData().getString("orgnumber");

        if (!StringUtils.isEmpty(org)) {
          e.setFormatValue(treeCacheMap.get(org));
        }

      }
    }
  }

  /**
   * Fills the dimension fields first; the tree, the grid and the carry button are set up only when
   * a model id is already in the page cache.
   */
  public void afterCreateNewData(EventObject e) {
    super.afterCreateNewData(e);
    refreshBillByUserSelect(dimKeys, false);

    Map<String, Object> f7KeyMap = new HashMap<>();
    String modelId = getPageCache().get("KEY_MODEL_ID");
    if (!StringUtils.isEmpty(modelId)) {

      initCslschemeValue(modelId, false);

      refreshTree(modelId);
      checkGradeOrgScheme();

      // A focus left from an earlier visit decides the carry button's visibility: it is shown only
      // when that organisation is readable and writable.
      String orgNodeId = getPageCache().get("focusnodeid");
      if (!StringUtil.isEmptyString(orgNodeId)) {
        if (!checkOrgMemberIsReadAndWrite(orgNodeId)) {
          setBtnVisible(false);
        } else {
          setBtnVisible(true);
        }
      }

      // The carry button is enabled only when both isExistAuditTrailDimension and
      // isExistChangeTypeDimension return true.
      if (isExistAuditTrailDimension() && isExistChangeTypeDimension()) {
        getView().setEnable(Boolean.valueOf(true), new String[] { "btn_carry" });
      } else {

        getView().setEnable(Boolean.valueOf(false), new String[] { "btn_carry" });
      }
    }

    // Each F7 that already has a selected id is stored in the f7Cache map as JSON, keyed by field
    // name.
    for (String key : f7KEYS) {

      String f7id = UserSelectUtil.getF7SelectId(getView(), key);
      if (!StringUtils.isEmpty(f7id)) {
        f7KeyMap.put(key, f7id);
      }
    }
    getPageCache().put("f7Cache", SerializationUtils.toJsonString(f7KeyMap));
  }

  /**
   * RPT pages skip the consolidation-scheme default entirely; other pages defer to the base class.
   */
  protected void initCslschemeValue(String modelId, boolean forceCover) {
    if (isRPT()) {
      return;
    }
    super.initCslschemeValue(modelId, forceCover);
  }

  @SuppressWarnings("unchecked")
  public void treeNodeClick(TreeNodeEvent evt) {
    String selectId = evt.getNodeId().toString();

    // A node without permission stops here, before any cache change, so the previous focus and
    // grid remain.
    if (checkOrgMemberIsNoPerm(selectId)) {
      setBtnVisible(false);

      getView().showTipNotification(
          ResManager.loadKDString("您没有当前操作对应的成员权限，请重新选择。", "BeginYearCarryListPlugin_10", "fi-bcm-formplugin",
              new Object[0]));
      return;
    }
    List<String> selectnodes = new ArrayList<>();
    // The history list grows on every click and keeps duplicates; findCacheNode uses only its last
    // entry to restore focus after the tree is rebuilt.
    if (getPageCache().get("selectorgs") != null) {
      selectnodes = (List)ObjectSerialUtil.deSerializedBytes(getPageCache().get("selectorgs"));
    }

    selectnodes.add(selectId);
    getPageCache().put("selectorgs", ObjectSerialUtil.toByteSerialized(selectnodes));
    // The focus must be stored before refreshEntryEntity, because getOrgNumbers reads it to choose
    // the organisations.
    getPageCache().put("focusnodeid", selectId);
    refreshEntryEntity();

    if (checkOrgMemberIsOnlyRead(selectId)) {
      setBtnVisible(false);
    } else {
      setBtnVisible(true);
    }
  }

  /**
   * Keeps read-only organisations out of the grid selection, and refuses select-all when
   * getOrgNumbers flagged any read-only row.
   */
  public void entryRowClick(RowClickEvent evt) {
    DynamicObjectCollection dynCol = getModel().getEntryEntity("entryentity");
    if (dynCol == null || dynCol.isEmpty()) {
      return;
    }
    int row = evt.getRow();
    EntryGrid entryGrid = (EntryGrid)getControl("entryentity");
    int[] nowSelectRows = entryGrid.getSelectRows();

    List<Integer> selectRowList = new ArrayList<>(nowSelectRows.length);
    for (int selectRow : nowSelectRows) {
      selectRowList.add(Integer.valueOf(selectRow));
    }

    // A selection count equal to the row count is treated as select-all and handled further down;
    // otherwise the clicked row's organisation is checked.
    if (row >= 0 && nowSelectRows.length != dynCol.size()) {
      String orgId = dynCol.get(row).getString("orgid");


      if (checkOrgMemberIsOnlyRead(orgId)) {
        setBtnVisible(false);

        // Drops the clicked row from the selection. Example: selection [0, 2, 5] with read-only
        // row 2 clicked is reselected as [0, 5] with row 0 focused; if row 2 was the only selected
        // row, selectRows(-1) clears the selection.
        List<Integer> newSelectRowList = new ArrayList<>(selectRowList);
        newSelectRowList.removeIf(rowIndex -> (rowIndex.intValue() == row));

        if (!newSelectRowList.isEmpty()) {
          int[] selectRowArray = new int[newSelectRowList.size()];
          for (int i = 0; i < selectRowArray.length; i++) {
            selectRowArray[i] = newSelectRowList.get(i).intValue();
          }

          entryGrid.selectRows(selectRowArray, selectRowArray[0]);
        } else {

          entryGrid.selectRows(-1);
        }

        getView().showTipNotification(
            ResManager.loadKDString("当前成员为只读权限，请重新选择。", "BeginYearCarryListPlugin_11", "fi-bcm-formplugin", new Object[0]));
      } else {

        setBtnVisible(true);
      }
    }

    // Clears the whole selection when all rows are selected and at least one visible organisation
    // is read-only.
    if (nowSelectRows.length == dynCol.size() && getPageCache().get("hasOnlyReadOrg") != null) {
      int[] selectRowArray = new int[0];
      entryGrid.selectRows(selectRowArray, -1);
      getView().showTipNotification(
          ResManager.loadKDString("有部分成员为只读权限，无法全选。", "BeginYearCarryListPlugin_12", "fi-bcm-formplugin", new Object[0]));
    }
  }

  /**
   * Changes only visibility; enablement is set separately from the dimension checks, so the button
   * must be both visible and enabled to be used.
   */
  private void setBtnVisible(boolean visible) {
    getView().setVisible(Boolean.valueOf(visible), new String[] { "btn_carry" });
  }

  public void itemClick(ItemClickEvent evt) {
    super.itemClick(evt);
    String key = evt.getItemKey();

    // btn_param and btn_specialsetting share showParamForm, which tells them apart by key for the
    // tab caption and page id.
    switch (key) {
      case "btn_carry":
        showCarryMap();

        return;
      case "btn_refresh":
        refreshTree(String.valueOf(getModelId()));

        return;
      case "btn_param":
      case "btn_specialsetting":
        showParamForm(key);
        return;
    }
  }

  public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
    // The row column holds the carry record id written by refreshEntryEntity; the details form
    // opens for that record.
    int rowIndex = hyperLinkClickEvent.getRowIndex();
    long id = getModel().getEntryRowEntity("entryentity", rowIndex).getLong("row");
    showSpecialInfo(id);
  }

  /**
   * Opens the carry-record details modally, passing the record id and the current model id as
   * custom parameters.
   */
  private void showSpecialInfo(long id) {
    FormShowParameter formShowParameter = new FormShowParameter();

    formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

    formShowParameter.setFormId("bcm_carryentity_form");
    formShowParameter.setCustomParam("id", Long.valueOf(id));
    formShowParameter.setCustomParam("KEY_MODEL_ID", Long.valueOf(getModelId()));
    getView().showForm(formShowParameter);
  }

  @SuppressWarnings("unchecked")
  public void propertyChanged(PropertyChangedArgs e) {
    super.propertyChanged(e);
    String key = e.getProperty().getName();

    Map<String, Object> f7KeyMap = (Map<String, Object>)SerializationUtils.fromJsonString(
        getPageCache().get("f7Cache"), Map.class);

    // When propertyChangedDimUse returns false, the method returns before any refresh and before
    // the button enablement is recomputed.
    if (dimKeys.contains(key)) {
      ChangeData[] data = e.getChangeSet();
      DynamicObject newValue = (DynamicObject)(data[0]).getNewValue();
      Boolean isSureReturn = Boolean.valueOf(propertyChangedDimUse(key, newValue, false, true));
      if (!isSureReturn.booleanValue()) {
        return;
      }
    }
    switch (key) {
      case "model":
        propertyChangedModelUse(dimKeys);
        if (f7KeyMap != null) {
          f7KeyMap.clear();
        }
        // Clearing the click history on a model change means findCacheNode falls back to the
        // stored focus or the user's guide selection instead of a node from the old model.
        getPageCache().put("selectorgs", null);

        String modelid = getPageCache().get("KEY_MODEL_ID");
        initCslschemeValue(modelid, false);
        refreshTree(modelid);
        refreshEntryEntity();
        break;
      case "period":
      case "year":
      case "scenario":
        refreshTree(getPageCache().get("KEY_MODEL_ID"));
        refreshEntryEntity();
        break;
      // alllevel and directlevel are kept mutually exclusive; switching one on switches the other
      // off before the grid is reloaded.
      case "alllevel":
        if (((Boolean)getModel().getValue("alllevel")).booleanValue()) {
          getModel().setValue("directlevel", Boolean.valueOf(false));
        }
        refreshEntryEntity();
        break;
      case "directlevel":
        if (((Boolean)getModel().getValue("directlevel")).booleanValue()) {
          getModel().setValue("alllevel", Boolean.valueOf(false));
        }
        refreshEntryEntity();
        break;
      // Only the tree is rebuilt here; initTree itself reloads the grid for the restored focus.
      case "showorgtype":
        refreshTree(getPageCache().get("KEY_MODEL_ID"));
        break;
      case "cslscheme":
        // The new scheme is saved as the user's choice before the tree and grid are rebuilt with
        // it.
        saveUserChangedCslscheme((DynamicObject)e.getChangeSet()[0].getNewValue());
        refreshTree(getPageCache().get("KEY_MODEL_ID"));
        refreshEntryEntity();
        break;
    }
    if (isExistAuditTrailDimension() && isExistChangeTypeDimension()) {
      getView().setEnable(Boolean.valueOf(true), new String[] { "btn_carry" });
    } else {

      getView().setEnable(Boolean.valueOf(false), new String[] { "btn_carry" });
    }
  }

  /**
   * Finds every node under the root whose name contains the text, stores the ids and the index 0,
   * then focuses and clicks the first hit. The click fires treeNodeClick, which also reloads the
   * grid.
   */
  private void searchMember(String text, boolean isentity) {
    TreeView treeView = getControl("treeviewap");
    TreeModel<? extends AbstractTreeNode<Object>> treeModel =
      TreeModel.toTreeModel(getPageCache(), "cache_treeentity");
    // No cached tree means initTree has not stored one, for example after the user was found to
    // have no organisation permission.
    if (treeModel == null) {
      getView().showTipNotification(ResManager.loadKDString("暂无相关数据", "BeginYearCarryListPlugin_0", "fi-bcm-formplugin", new Object[0]));
      return;
    }
    ITreeNode root = treeModel.getRoot();
    List<? extends AbstractTreeNode<Object>> lists = treeModel
      .seekAllChildrenIf(
        root.getId(), p -> p.getName().toLowerCase(Locale.ENGLISH)
          .contains(text.toLowerCase(Locale.ENGLISH)));
    List<String> list = new ArrayList<>(lists.size());
    for (AbstractTreeNode<Object> node : lists) {
      list.add(node.getId());
    }
    if (!list.isEmpty()) {
      getPageCache().put("llist", SerializationUtils.toJsonString(list));
      getPageCache().put("lfocus", "0");

      String focusNode = list.get(0);
      treeModel.expandNodeByTreeModel(treeView, focusNode);
      ITreeNode<Object> parent = ((AbstractTreeNode)treeModel.searchByNodeId(focusNode)).getParent();
      // A hit on the root has no parent, so it is expanded but neither focused nor clicked.
      if (parent != null) {
        String parentId = parent.getId();
        treeView.focusNode(new TreeNode(parentId, focusNode, ""));
        treeView.treeNodeClick(parentId, focusNode);
      }
    } else {

      getView().showTipNotification(ResManager.loadKDString("暂无相关数据", "BeginYearCarryListPlugin_0", "fi-bcm-formplugin", new Object[0]));
    }
  }

  /**
   * Steps backward or forward through the stored search hits and focuses the chosen one exactly as
   * searchMember does for the first hit.
   */
  public void click(EventObject evt) {
    String key = ((Control)evt.getSource()).getKey();

    if ("searchbefore".equals(key) || "searchnext".equals(key)) {

      String focusnode, rowcache;

      int rowCount = 0;
      TreeView treeView = getControl("treeviewap");
      TreeModel treeModel = TreeModel.toTreeModel(getPageCache(), "cache_treeentity");

      rowcache = getPageCache().get("llist");

      // The index of the current hit defaults to 0 when none is stored.
      String count = getPageCache().get("lfocus");
      if (count != null) {
        rowCount = Integer.parseInt(count);
      }

      // No stored hits means no search has been run, or the last search was empty.
      if (rowcache == null) {
        getView().showTipNotification(
            ResManager.loadKDString("请先输入需要搜索的内容后按回车键。", "BeginYearCarryListPlugin_1", "fi-bcm-formplugin", new Object[0]));
        return;
      }
      List<Long> rowList = (List<Long>)SerializationUtils.fromJsonString(rowcache, List.class);

      // Example with three hits and index 1: previous moves to 0 and next moves to 2. At index 2,
      // next only shows a notice and the index stays at 2.
      if ("searchbefore".equals(key)) {
        if (0 == rowCount) {
          getView().showTipNotification(
              ResManager.loadKDString("当前选中的是第一条内容。", "BeginYearCarryListPlugin_2", "fi-bcm-formplugin", new Object[0]));
          return;
        }
        rowCount--;
      } else if ("searchnext".equals(key)) {
        if (rowList.size() - 1 == rowCount) {
          getView().showTipNotification(
              ResManager.loadKDString("当前选中的是最后一条内容。", "BeginYearCarryListPlugin_3", "fi-bcm-formplugin", new Object[0]));

          return;
        }
        rowCount++;
      }

      focusnode = String.valueOf(rowList.get(rowCount));

      if ("searchbefore".equals(key) || "searchnext".equals(key)) {
        getPageCache().put("lfocus", String.valueOf(rowCount));
      }

      // The hit is expanded into view first, so the node exists in the tree control before it is
      // focused and clicked.
      treeModel.expandNodeByTreeModel(treeView, focusnode);
      ITreeNode<Object> parent = treeModel.searchByNodeId(focusnode).getParent();
      if (parent != null) {
        String parentId = parent.getId();
        treeView.focusNode(new TreeNode(parentId, focusnode, ""));
        treeView.treeNodeClick(parentId, focusnode);
      }
    }
  }

  /**
   * initTree reads the model from getModelId(), so the modelId argument does not change the
   * result.
   */
  public void refreshTree(String modelId) {
    initTree();
  }

  @SuppressWarnings("unchecked")
  private void initTree() {
    long modelId = getModelId();
    // The display type falls back to "4" when the showorgtype field is empty.
    String showType = ((getModel().getValue("showorgtype") == null) ? "4" :
      getModel().getValue("showorgtype").toString());
    AbstractTreeNode<Object> rootTreeNode =
      (AbstractTreeNode<Object>)initOrgTree(modelId, showType, true, false);
    // A null root shows a notice and empties the tree; the cached focus and grid are left as they
    // were.
    if (rootTreeNode == null) {
      getView().showTipNotification(ResManager.loadKDString("在该组织视图下,当前用户没有任何组织成员权限。", "BeginYearCarryListPlugin_5", "fi-bcm-formplugin", new Object[0]));

      clearTree();
      return;
    }
    // Display names gathered during tree building are copied from the thread cache into the page
    // cache, when that entry exists, for later packageData calls.
    if (ThreadCache.exists("orgrealnames")) {
      getPageCache().put("treeCacheMap", ObjectSerialUtil.toByteSerialized(ThreadCache.get("orgrealnames")));
    }


    rootTreeNode.SetIsOpened(true);
    TreeView tree = getControl("treeviewap");
    TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel(rootTreeNode);

    // Only the first three levels are built now; deeper children are filled by
    // expandTreeNodeChildren when a node is expanded.
    TreeNode treeNode = treemodel.buildEntryTreeLimitLevel(tree, 3);

    TreeNode findCacheNode = findCacheNode(rootTreeNode);

    treemodel.expandSelectNode(tree, findCacheNode.getId(), treeNode, 2);

    tree.focusNode(findCacheNode);

    // The focus and the serialized tree must be in the page cache before refreshEntryEntity,
    // because getOrgNumbers reads both.
    getPageCache().put("focusnodeid", findCacheNode.getId());
    treemodel.ache2page(getPageCache(), "cache_treeentity");
    refreshEntryEntity();
    // A non-leaf focus has its children filled and expanded, so they are visible without an extra
    // expand click.
    if (!findCacheNode.isLeaf()) {
      treemodel.fillAndExpandChildren(tree, findCacheNode.getId());
    }

    expandAllSelected(treemodel, tree);
    // The root node is shown only on RPT pages.
    tree.setRootVisible(isRPT());
  }

  /**
   * Rebuilds the tree model from the page cache on each expand request and fills the expanded
   * node's children; this depends on initTree having cached the tree.
   */
  private void expandTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
    TreeModel<AbstractTreeNode<Object>> treeModel =
      TreeModel.toTreeModel(getPageCache(), "cache_treeentity");
    TreeView treeView = (TreeView)treeNodeEvent.getSource();
    String curNodeId = (String)treeNodeEvent.getNodeId();

    treeModel.fillAndExpandChildren(treeView, curNodeId);
  }

  private TreeView clearTree() {
    TreeView tree = getControl("treeviewap");
    if (tree != null) {
      tree.deleteAllNodes();
    }
    return tree;
  }


  @SuppressWarnings("unchecked")
  private TreeNode findCacheNode(AbstractTreeNode<Object> root) {
    String selectnode = getPageCache().get("focusnodeid");
    if (StringUtil.isEmptyString(selectnode)) {

      selectnode = GuidePageUtils.getUserSelectOrg(getView(), getUserId(), getModelId(), false, false);
    }
    if (getPageCache().get("selectorgs") != null) {
      List<String> selects = (List<String>)ObjectSerialUtil.deSerializedBytes(getPageCache().get("selectorgs"));
      selectnode = selects.get(selects.size() - 1);
    }
    if (selectnode == null || selectnode.equals(root.getId())) {
      return new TreeNode("0", root.getId(), root.getName());
    }

    // A breadth-first walk from the root; the returned node carries its parent id, which the tree
    // control needs to focus it.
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

    // The remembered node is not in this tree, for example after the display type changed, so the
    // root is focused instead.
    return new TreeNode("0", root.getId(), root.getName());
  }

  @SuppressWarnings("unchecked")
  private void expandAllSelected(TreeModel<AbstractTreeNode<Object>> treemodel, TreeView treeView) {
    List<String> selects = new ArrayList<>();
    if (getPageCache().get("selectorgs") != null) {
      selects = (List<String>)ObjectSerialUtil.deSerializedBytes(getPageCache().get("selectorgs"));
    }
    String focusid = getPageCache().get("focusnodeid");
    if (!StringUtil.isEmptyString(focusid)) {
      selects.add(focusid);
    }

    OrgTreeNode root = (OrgTreeNode)treemodel.getRoot();

    for (String nodeid : selects) {
      OrgTreeNode node = (OrgTreeNode)treemodel.searchByNodeId(nodeid);
      if (node != null && node.getId() != null) {
        if (node.getId().equals(root.getId())) {
          List<ITreeNode<Object>> children = node.getChildren();
          if (!children.isEmpty()) {
            for (ITreeNode<Object> child : children) {
              treeView.expand(child.getId());
            }
          }
        } else {
          String parentid = node.getParent().getId();
          while (!parentid.equals(root.getId())) {
            treeView.expand(parentid);
            node = (OrgTreeNode)node.getParent();
            parentid = node.getParent().getId();
          }
        }
      }
    }
  }

  /**
   * Refills the grid with one row per organisation returned by getOrgNumbers, showing each
   * organisation's latest carry record or an uncarried placeholder row.
   */
  private void refreshEntryEntity() {
    // Any empty model, scenario, year or period clears the focus and the grid, which also keeps
    // getCondition from reading a null field.
    if (getModel().getValue("model") == null || getModel().getValue("scenario") == null ||
      getModel().getValue("year") == null || getModel().getValue("period") == null) {
      getPageCache().put("focusnodeid", null);
      getModel().deleteEntryData("entryentity");
      return;
    }
    if (!getOrgNumbers().isEmpty()) {

      IDNumberTreeNode org;

      DynamicObject[] carryRows = buildCarryRows();
      // Rows are written between beginInit and endInit, and the grid is pushed to the client once
      // with updateView at the end.
      getModel().beginInit();
      getModel().deleteEntryData("entryentity");
      getModel().batchCreateNewEntryRow("entryentity", carryRows.length);

      String defaultScene = ((DynamicObject)getModel().getValue("scenario")).getString("name");
      String yearNumber = ((DynamicObject)getModel().getValue("year")).getString("number");
      String modelNum = MemberReader.findModelNumberById(getModelId());
      // Both lookups are done once per refresh. The previous year and the last period feed the
      // default account text for carried rows.
      Optional<String> lastYear = PeriodUtils.getLastYear(modelNum, yearNumber);
      Optional<String> endPeriod = PeriodUtils.getLastPeriod(modelNum, yearNumber, "M_M01", true);

      for (int i = 0; i < carryRows.length; i++) {
        DynamicObject dyObj = carryRows[i];

        // Placeholder rows from buildCarryRows hold the id directly in org, while loaded records
        // expose org.id, so the non-zero one is used.
        org = MemberReader.findEntityMemberById(
            Long.valueOf(getModelId()),
            Long.valueOf((dyObj.getLong("org.id") == 0L) ?
              dyObj.getLong("org") : dyObj
              .getLong("org.id")));

        // A row whose organisation is not found keeps empty org columns and no record id, but
        // still shows its status, modifier and date.
        if (org != IDNumberTreeNode.NotFoundTreeNode) {
          getModel().setValue("orgnumber", org.getNumber(), i);
          getModel().setValue("orgname", org.getName(), i);
          getModel().setValue("orgid", org.getId(), i);

          getModel().setValue("row", Long.valueOf(dyObj.getLong("id")), i);
        }

        getModel().setValue("carrystatus", dyObj.get("carrystatus"), i);

        getModel().setValue("modifier", dyObj.get("modifier"), i);
        getModel().setValue("modifydate", dyObj.get("modifydate"), i);

        // Account text is built only for records whose status is not "0", that is, not
        // placeholders, and only when the selected year has a previous year.
        if (!"0".equals(dyObj.getString("carrystatus")) &&
          lastYear.isPresent()) {
          String defaultPeriod = null;
          // With no last period found, defaultPeriod stays null and only the record's own
          // lastperiod name can supply it.
          if (!endPeriod.isPresent()) {
            setAccountStr(defaultScene, MemberReader.findFyMemberByNum(modelNum, lastYear.get())
                .getName(), defaultPeriod, dyObj, i);
            continue;
          }
          defaultPeriod = MemberReader.findPeriodMemberByNum(modelNum, endPeriod.get()).getName();
          setAccountStr(defaultScene, MemberReader.findFyMemberByNum(modelNum, lastYear.get())
              .getName(), defaultPeriod, dyObj, i);
        }
      }

      getModel().endInit();
      getView().updateView("entryentity");
    } else {

      getModel().deleteEntryData("entryentity");
    }
  }

  /**
   * Writes the row's account text as a prefix followed by scene_year_period, where the record's
   * own last scene and last period names override the defaults. Example: scene SC, year Y1 and
   * record last period P12 give prefix + "SC_Y1_P12".
   */
  private void setAccountStr(String defaultScene, String year, String defaultPeriod, DynamicObject dyObj, int i) {
    StringBuilder sb = new StringBuilder();

    dyObj.getDynamicObjectCollection("entryentity");


    if (StringUtils.isNotEmpty(dyObj.getString("lastscene.name"))) {
      defaultScene = dyObj.getString("lastscene.name");
    }
    if (StringUtils.isNotEmpty(dyObj.getString("lastperiod.name"))) {
      defaultPeriod = dyObj.getString("lastperiod.name");
    }

    sb.append(ResManager.loadKDString("默认：", "BeginYearCarryListPlugin_14", "fi-bcm-formplugin", new Object[0])).append(defaultScene)
      .append("_")
      .append(year)
      .append("_")
      .append(defaultPeriod);
    getModel().setValue("account", sb.toString(), i);
  }

  /**
   * Loads existing carry records for the current filter, newest modification first; buildCarryRows
   * depends on this order to keep only the latest record per organisation.
   */
  private DynamicObject[] getCarriedData() {
    DynamicObject[] carried = BusinessDataServiceHelper.load("bcm_carryentity", getSelector(),
        getCarryFilter().toArray(), "modifydate desc");
    return carried;
  }

  /**
   * Returns an array aligned with getOrgNumbers: each organisation gets its latest stored record,
   * or a new unsaved record with status "0".
   */
  private DynamicObject[] buildCarryRows() {
    DynamicObject[] carried = getCarriedData();

    Map<String, Integer> orgindexMap = new HashMap<>(carried.length);
    Map<String, Integer> otherMap = new HashMap<>(16);
    for (int y = 0; y < carried.length; y++) {
      String orgId = ((DynamicObject)carried[y].get("org")).getString("id");
      // The first index seen per org id wins. Because records are sorted by modifydate descending,
      // that is the newest record. Example: records at 0 and 3 for org 7 keep index 0.
      if (!StringUtils.isNotEmpty(orgId) || orgindexMap
        .get(orgId) == null)
      {
        orgindexMap.put(orgId, Integer.valueOf(y));
      }
    }
    long modelId = getModelId();

    // A shared member's record is also mapped to its source member, and every share node of the
    // resolved member is mapped to the same record, so an organisation and its shares show one
    // status.
    for (Map.Entry<String, Integer> entry : orgindexMap.entrySet()) {
      IDNumberTreeNode entity = MemberReader.findEntityMemberById(Long.valueOf(modelId), Long.valueOf(Long.parseLong(entry.getKey())));

      if (entity != IDNumberTreeNode.NotFoundTreeNode) {

        if (entity.isShare()) {

          entity = MemberReader.findEntityMemberById(Long.valueOf(modelId), entity.getCopyfromId());
          if (entity == IDNumberTreeNode.NotFoundTreeNode) {
            continue;
          }
          otherMap.put(String.valueOf(entity.getId()), entry.getValue());
        }

        List<IDNumberTreeNode> shareNodes = entity.getShareNodes();
        for (IDNumberTreeNode shareNode : shareNodes) {
          otherMap.put(String.valueOf(shareNode.getId()), entry.getValue());
        }
      }
    }

    // Share mappings are added last and overwrite direct mappings with the same id.
    if (!otherMap.isEmpty()) {
      orgindexMap.putAll(otherMap);
    }

    List<String> allOrgids = getOrgNumbers();

    Map<String, String> map = getCondition();

    DynamicObject[] dyns = new DynamicObject[allOrgids.size()];
    int i = 0;
    for (String orgid : allOrgids) {
      Integer temp = orgindexMap.get(orgid);
      if (temp != null) {
        dyns[i] = carried[temp.intValue()];
      } else {

        // Placeholders are created in memory only and are not saved here; they carry the current
        // dimension ids and status "0".
        DynamicObject carryObj = BusinessDataServiceHelper.newDynamicObject("bcm_carryentity");
        carryObj.set("model", map.get("model"));
        carryObj.set("scene", map.get("scene"));
        carryObj.set("year", map.get("year"));
        carryObj.set("period", map.get("period"));
        carryObj.set("org", orgid);
        carryObj.set("carrystatus", "0");
        dyns[i] = carryObj;
      }
      i++;
    }
    return dyns;
  }


  /**
   * Filters carry records by the four selected dimension ids and by the numbers of the visible
   * organisations; getOrgNumByIds converts the ids because the filter matches org.number.
   */
  private QFBuilder getCarryFilter() {
    Map<String, String> map = getCondition();
    QFBuilder qfb = new QFBuilder();
    qfb.add("model", "=", LongUtil.toLong(map.get("model")));
    qfb.add("scene", "=", LongUtil.toLong(map.get("scene")));
    qfb.add("year", "=", LongUtil.toLong(map.get("year")));
    qfb.add("period", "=", LongUtil.toLong(map.get("period")));
    qfb.add("org.number", "in", getOrgNumByIds(getOrgNumbers()));

    return qfb;
  }

  @SuppressWarnings("unchecked")
  private List<String> getOrgNumbers() {
    String focusNodeId = getPageCache().get("focusnodeid");
    if (StringUtils.isEmpty(focusNodeId)) {
      throw new KDBizException(ResManager.loadKDString("请选择需要年结的组织行。", "BeginYearCarryListPlugin_6",
          "fi-bcm-formplugin", new Object[0]));
    }

    // The focus member is read through ThreadCache, keyed by its id, so repeated calls in the same
    // thread share one lookup.
    DynamicObject focusOrg = (DynamicObject)ThreadCache.get(focusNodeId, () -> QueryDimensionServiceHelper.getMemMsgById(focusNodeId, "bcm_entitymembertree"));

    // A missing focus member, or one whose number equals the entity dimension's own number, yields
    // no organisations, and the grid is emptied.
    if (focusOrg == null || DimTypesEnum.ENTITY.getNumber().equals(focusOrg.getString("number")))
    {
      return new ArrayList<>();
    }

    TreeModel treeModel = TreeModel.toTreeModel(getPageCache(), "cache_treeentity");
    if (treeModel == null) {
      getView().showTipNotification(ResManager.loadKDString("暂无相关数据", "BeginYearCarryListPlugin_0", "fi-bcm-formplugin", new Object[0]));
      return new ArrayList<>();
    }


    List<? extends AbstractTreeNode<Object>> treeNodes = null;
    if (((Boolean)getModel().getValue("alllevel")).booleanValue()) {
      treeNodes = treeModel.seekChildrenByGivenNode(focusNodeId, true);
    } else if (((Boolean)getModel().getValue("directlevel")).booleanValue()) {
      treeNodes = treeModel.seekChildrenIf(focusNodeId, true, node -> true);
    } else {
      treeNodes = Collections.singletonList((AbstractTreeNode<Object>)treeModel.searchByNodeId(focusOrg.getString("id")));
    }
    if (treeNodes == null || treeNodes.isEmpty()) {
      return new ArrayList<>();
    }
    List<String> orgIds = new ArrayList<>(treeNodes.size());
    // Model managers get every node id with no permission check and leave the read-only flag
    // untouched.
    if (isModelManager(getModelId())) {
      for (AbstractTreeNode<Object> treeNode : treeNodes) {
        String orgId = treeNode.getId();
        if (orgId == null || orgId.isEmpty()) {
          continue;
        }
        orgIds.add(orgId);
      }
    } else {

      boolean hasOnlyReadOrg = false;
      PermPackageList permMapFromCache = getPermMapFromCache();
      for (AbstractTreeNode<Object> treeNode : treeNodes) {
        String orgId = treeNode.getId();
        if (orgId == null || orgId.isEmpty()) {
          continue;
        }

        // Read-only organisations stay in the list but set the page flag; only NOPERM
        // organisations are dropped.
        PermEnum permNum = permMapFromCache.getPermEnum(LongUtil.toLong(orgId).longValue());
        if (PermEnum.READONLY == permNum) {
          hasOnlyReadOrg = true;
        }
        if (permNum != PermEnum.NOPERM) {
          orgIds.add(orgId);
        }
      }

      if (hasOnlyReadOrg) {
        getPageCache().put("hasOnlyReadOrg", "1");
      } else {

        getPageCache().remove("hasOnlyReadOrg");
      }
    }
    return orgIds;
  }

  /**
   * Maps each id to its entity member number in the current model, keeping the input order.
   */
  private List<String> getOrgNumByIds(List<String> ids) {
    return ids.stream().map(id -> {
          IDNumberTreeNode org = MemberReader.findEntityMemberById(Long.valueOf(getModelId()), Long.valueOf(Long.parseLong(id)));

          return org.getNumber();
        }).collect(Collectors.toList());
  }

  /**
   * Fields loaded for each carry record, including the last scene and last period used for account
   * text and the detail entry columns.
   */
  private String getSelector() {
    List<String> selector = new ArrayList<>();
    selector.add("model");
    selector.add("scene");
    selector.add("lastscene");
    selector.add("year");
    selector.add("period");
    selector.add("lastperiod");
    selector.add("org.id");
    selector.add("carrystatus");
    selector.add("modifier");
    selector.add("modifydate");

    selector.add("entryentity.account");
    selector.add("entryentity.scope");
    selector.add("entryentity.sourceperiod");

    return String.join(",", selector);
  }

  /**
   * Collects the selected model, scenario, year and period ids as strings; callers must make sure
   * none of the four fields is empty.
   */
  private Map<String, String> getCondition() {
    Map<String, String> map = new HashMap<>();
    map.put("model", ((DynamicObject)getModel().getValue("model")).getString("id"));
    map.put("scene", ((DynamicObject)getModel().getValue("scenario")).getString("id"));
    map.put("year", ((DynamicObject)getModel().getValue("year")).getString("id"));
    map.put("period", ((DynamicObject)getModel().getValue("period")).getString("id"));
    return map;
  }

  /**
   * Builds filters matching the given model, organisation numbers, scenario and year, plus
   * statusField equal to "A".
   */
  public QFilter[] getPeriodQFilter(Long model, List<String> orgNumbers, Long scenario, Long year, String statusField) {
    QFilter qfModel = new QFilter("model", "=", model);
    QFilter qfOrg = new QFilter("orgnumber", "in", orgNumbers);
    QFilter qfScenario = new QFilter("scenario", "=", scenario);
    QFilter qfYear = new QFilter("year", "=", year);
    QFilter qfStatus = new QFilter(statusField, "=", "A");
    return new QFilter[] { qfModel, qfOrg, qfScenario, qfYear, qfStatus };
  }

  /**
   * Validates the selection, drops rows outside a versioned quote scene, works out the periods to
   * carry, and opens the multi-organisation confirmation form.
   */
  private void showCarryMap() {
    EntryGrid grid = (EntryGrid)getView().getControl("entryentity");
    if (getModel().getValue("scenario") == null || getModel().getValue("year") == null ||
      getModel().getValue("period") == null) {
      throw new KDBizException(ResManager.loadKDString("请选择情景、财年和期间。", "BeginYearCarryPlugin_11", "fi-bcm-formplugin", new Object[0]));
    }

    Long year = ((DynamicObject)getModel().getValue("year")).getLong("id");
    Long model = ((DynamicObject)getModel().getValue("model")).getLong("id");
    Long scenario = ((DynamicObject)getModel().getValue("scenario")).getLong("id");
    Long period = ((DynamicObject)getModel().getValue("period")).getLong("id");

    // The selected year's dseq is needed to find the year before it.
    DynamicObject yearobj = QueryServiceHelper.queryOne("bcm_fymembertree", "dseq", new QFilter[] { new QFilter("id", "=", year) });
    if (yearobj == null) {
      throw new KDBizException(ResManager.loadKDString("当前所选财年不存在。", "BeginYearCarryPlugin_2", "fi-bcm-formplugin", new Object[0]));
    }

    // The year with the largest dseq below the selected one, among numbers starting with FY, is
    // the previous year passed to the confirm form.
    QFilter seqqfilter = new QFilter("dseq", "<", yearobj.get("dseq"));
    QFilter modelqfilter = new QFilter("model", "=", Long.valueOf(getModelId()));
    QFilter numberqf = new QFilter("number", "like", "FY%");
    DynamicObjectCollection lastyearobj = QueryServiceHelper.query("bcm_fymembertree", "id", new QFilter[] { seqqfilter, modelqfilter, numberqf }, "dseq desc", 1);

    if (lastyearobj == null || lastyearobj.isEmpty()) {
      getView().showTipNotification(
          ResManager.loadKDString("所选财年为当前体系的第一个财年，请选择其他财年后重试。", "BeginYearCarryPlugin_3", "fi-bcm-formplugin", new Object[0]));

      return;
    }
    int[] rows = grid.getSelectRows();
    if (rows.length == 0) {
      throw new KDBizException(ResManager.loadKDString("请选择需要年结的组织行。", "BeginYearCarryListPlugin_6",
          "fi-bcm-formplugin", new Object[0]));
    }
    DynamicObjectCollection dyncol = getModel().getEntryEntity("entryentity");
    List<String> orgids = new ArrayList<>(rows.length);
    List<String> orgNumbers = new ArrayList<>(rows.length);

    // For a quote scene, only organisations listed in the scenario's versions for this year and
    // period can be carried.
    boolean isQuoteScene = MergeControlHelper.isQuoteScene(model, scenario);
    Set<String> allVersionedOrgs = MergeControlHelper.getAllVersionedOrgs(model, scenario, year, period);

    FormShowParameter formShowParameter = new FormShowParameter();
    Map<String, String> orgIdMap = new HashMap<>(16);
    Map<String, String> orgNumberMap = new HashMap<>(16);
    int keptRow = rows[0];
    for (int row : rows) {

      String orgId = dyncol.get(row).getString("orgid");
      String orgNumber = dyncol.get(row).getString("orgnumber");

      if (isQuoteScene && !allVersionedOrgs.contains(orgNumber)) {

        continue;
      }

      String orgName = dyncol.get(row).getString("orgname");

      orgids.add(orgId);
      keptRow = row;
      orgNumbers.add(orgNumber);
      orgIdMap.put(orgId, orgName);
      orgNumberMap.put(orgNumber, orgName);
    }
    // Every selected row was skipped by the version check, so the carry is refused with a
    // scenario-version error.
    if (orgNumbers.isEmpty()) {
      throw new KDBizException(FiBcmErrorCode.create("fi.bcm.scenarioVersionError"), new Object[0]);
    }
    // Duplicate organisation numbers collapse to one before the period checks, which loop over
    // numbers.
    orgNumbers = orgNumbers.stream().distinct().collect(Collectors.toList());



    // Model parameter CM012 switches on the per-organisation period-open check below.
    boolean isEnable = ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "CM012");
    QFilter sceneFilter = new QFilter("id", "=", scenario);
    // The scenario's periods are collected as ids and then put in dimension order, so slicing by
    // position follows period order.
    DynamicObject dot = BusinessDataServiceHelper.loadSingle("bcm_scenemembertree", "sceneperiod", new QFilter[] { sceneFilter });
    DynamicObjectCollection scenePeriods = dot.getDynamicObjectCollection("sceneperiod");

    Set<Long> tempIds = scenePeriods.stream().map(per -> Long.valueOf(per.getDynamicObject("fbasedataid").getLong("id"))).collect(Collectors.toSet());
    List<Long> orderPeriods = DimensionUtil.getOrderedMembers(getModelId(), "bcm_periodmembertree", tempIds).stream().map(dy -> Long.valueOf(dy.getLong("id"))).collect(Collectors.toList());


    // If the selected period is not one of the scenario's periods, the method returns without
    // opening a form or showing a notice.
    int index = orderPeriods.indexOf(period);
    if (index < 0) {
      return;
    }

    // Keeps the selected period and all later ones. Example: ordered periods M01 to M12 with M03
    // selected gives index 2 and the list M03 to M12.
    orderPeriods = orderPeriods.subList(index, orderPeriods.size());
    if (isEnable) {

      boolean isStartCal;

      Map<String, Boolean> result = PeriodSettingHelper.batchCheckPeriodStatus(
          model, new HashSet<>(orgNumbers),
          Collections.singleton(scenario),
          Collections.singleton(year),
          new HashSet<>(orderPeriods), "datastatus");

      Map<String, List<Long>> orgPeriodNums = new HashMap<>(16);
      for (String orgNumber : orgNumbers) {
        for (Long order : orderPeriods) {
          // Result keys have the form number_scenario_year_period; for example, organisation E1
          // with ids 10, 20 and 30 gives "E1_10_20_30".
          String key = String.format("%s_%s_%s_%s", new Object[] { orgNumber, scenario, year, order });

          if (result.get(key) != null && result.get(key).booleanValue()) {
            orgPeriodNums.putIfAbsent(orgNumber, new LinkedList());
            ((List)orgPeriodNums.get(orgNumber)).add(order);
          }
        }
      }

      // An organisation with no open period in the range has no map entry, so the counts differ
      // and the carry stops.
      if (orgPeriodNums.size() != orgNumbers.size()) {
        getView().showTipNotification(
            ResManager.loadKDString("所选组织期间未开启，请到期间管理页面开启期间。", "BeginYearCarryListPlugin_7",
              "fi-bcm-formplugin", new Object[0]));
        return;
      }
      // Intersects the open periods of all organisations, in order. Example: A open for [p2, p3,
      // p4] and B open for [p3, p4, p5] leave [p3, p4].
      List<Long> includes = orgPeriodNums.get(orgNumbers.get(0));
      isStartCal = true;
      for (List<Long> value : orgPeriodNums.values()) {
        includes.retainAll(value);
      }

      if (includes.isEmpty()) {
        getView().showTipNotification(
            ResManager.loadKDString("所选组织期间未开启，请到期间管理页面开启期间。", "BeginYearCarryListPlugin_7",
              "fi-bcm-formplugin", new Object[0]));
        return;
      }
      orderPeriods = includes;
    }

    // The periods are passed as JSON, either the sliced range or, with CM012 on, the open
    // intersection.
    formShowParameter.setCustomParam("periods", SerializationUtils.toJsonString(orderPeriods));

    formShowParameter.setFormId("bcm_carryconfirm_multi");
    formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
    formShowParameter.setCustomParam("KEY_MODEL_ID", Long.valueOf(getModelId()));
    formShowParameter.setCustomParam("bcm_scenemembertree", scenario);
    formShowParameter.setCustomParam("bcm_fymembertree", year);
    formShowParameter.setCustomParam("bcm_periodmembertree", period);
    formShowParameter.setCustomParam("orgids", orgids);

    formShowParameter.setCustomParam("orgIdMap", SerializationUtils.serializeToBase64(orgIdMap));
    formShowParameter.setCustomParam("orgNumberMap", SerializationUtils.serializeToBase64(orgNumberMap));

    // The previous year found above is passed as lastyearid.
    formShowParameter.setCustomParam("lastyearid", lastyearobj.get(0).getLong("id"));

    if (orgids.size() == 1) {
      // The single kept row is keptRow, so its account text is the one shown.
      formShowParameter.setCustomParam("account", getPageCache().get("account"));
      formShowParameter.setCustomParam("accountStr", getModel().getValue("account", keptRow));
    }
    // Closing with return data triggers the success notice and grid reload in closedCallBack.
    formShowParameter.setCloseCallBack(new CloseCallBack(this, "carry_confirm"));
    getView().showForm(formShowParameter);
  }

  /**
   * Opens, or brings forward, the carry settings tab for the button pressed, loading this model,
   * scenario and year's existing settings record when there is one.
   */
  private void showParamForm(String itemKey) {
    if (getModel().getValue("scenario") == null || getModel().getValue("year") == null) {
      throw new KDBizException(ResManager.loadKDString("请选择情景和财年。", "BeginYearCarryPlugin_12", "fi-bcm-formplugin", new Object[0]));
    }
    Long model = ((DynamicObject)getModel().getValue("model")).getLong("id");
    Long scenario = ((DynamicObject)getModel().getValue("scenario")).getLong("id");
    Long year = ((DynamicObject)getModel().getValue("year")).getLong("id");
    // A year row must exist here; its dseq is used to find the previous FY year, as in
    // showCarryMap.
    DynamicObject yearObj = QueryServiceHelper.queryOne("bcm_fymembertree", "dseq", new QFilter[] { new QFilter("id", "=", year) });

    QFBuilder builder = new QFBuilder("model", "=", Long.valueOf(getModelId()));
    builder.and("dseq", "<", yearObj.get("dseq")).and("number", "like", "FY%");
    DynamicObjectCollection lastyearobj =
      QueryServiceHelper.query("bcm_fymembertree", "id", builder.toArray(), "dseq desc", 1);
    if (lastyearobj == null || lastyearobj.isEmpty()) {
      getView().showTipNotification(
          ResManager.loadKDString("所选财年为当前体系的第一个财年，请选择其他财年后重试。", "BeginYearCarryPlugin_3", "fi-bcm-formplugin", new Object[0]));

      return;
    }
    IFormView mainPageView = getView().getMainView();
    IFormView parentView = getView().getParentView();
    // The page id combines the button key with this page's id, so each list page has at most one
    // tab per settings button.
    String pageId = "carrymap" + itemKey + getView().getPageId();
    // An already open tab with that id is activated instead of opening a second one.
    if (mainPageView != null && mainPageView.getView(pageId) != null) {
      IFormView childFormView = mainPageView.getView(pageId);
      childFormView.activate();
      getView().sendFormAction(childFormView);
    } else {
      QFilter qfmodel = new QFilter("model", "=", model);
      QFilter qfscenario = new QFilter("scenario", "=", scenario);
      QFilter qfyear = new QFilter("year", "=", year);
      // The first settings record for the model, scenario and year opens in edit mode; without one
      // the form opens as a new record.
      DynamicObjectCollection carryobj = QueryServiceHelper.query("bcm_carrymap", "id", new QFilter[] { qfmodel, qfscenario, qfyear }, "id", 1);
      BaseShowParameter basecarrymap = new BaseShowParameter();
      basecarrymap.setFormId("bcm_carrymap");
      if (!CollectionUtil.isEmpty(carryobj)) {
        basecarrymap.setPkId(carryobj.get(0).getLong("id"));
        basecarrymap.setStatus(OperationStatus.EDIT);
      } else {
        basecarrymap.setStatus(OperationStatus.ADDNEW);
      }
      if ("btn_param".equals(itemKey)) {
        basecarrymap.setCaption(
            ResManager.loadKDString("年初结转-公共设置", "BeginYearCarryListPlugin_17", "fi-bcm-formplugin", new Object[0]));
      } else {
        basecarrymap.setCaption(
            ResManager.loadKDString("年初结转-特殊设置", "BeginYearCarryListPlugin_18", "fi-bcm-formplugin", new Object[0]));
      }
      basecarrymap.setCustomParam("KEY_MODEL_ID", model);
      basecarrymap.setCustomParam("scenario", scenario);
      basecarrymap.setCustomParam("year", year);
      basecarrymap.setCustomParam("lastyear", lastyearobj.get(0).getLong("id"));
      basecarrymap.setCustomParam("itemKey", itemKey);
      basecarrymap.setPageId(pageId);

      basecarrymap.setCloseCallBack(new CloseCallBack(this, "carry_callback"));
      // Without a parent view the tab opens from this view; otherwise it opens under the parent,
      // which is then sent the pending form actions.
      if (parentView == null) {
        XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), getView(),
            basecarrymap);
        getView().showForm(basecarrymap);
      } else {
        basecarrymap.setParentPageId(parentView.getPageId());
        basecarrymap.setParentFormId(parentView.getEntityId());
        XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), parentView,
            basecarrymap);
        parentView.showForm(basecarrymap);

        getView().sendFormAction(parentView);
      }
    }
  }

  /**
   * Only a confirmation form closed with return data shows the success notice and reloads the
   * grid; the settings-tab callback does nothing here.
   */
  public void closedCallBack(ClosedCallBackEvent evt) {
    super.closedCallBack(evt);
    String actionId = evt.getActionId();

    if ("carry_confirm".equals(actionId) && evt.getReturnData() != null) {
      getView().showSuccessNotification(ResManager.loadKDString("执行成功。", "BeginYearCarryPlugin_9", "fi-bcm-formplugin", new Object[0]));
      refreshEntryEntity();
    }
  }

  @SDKMark
  public void refresh(Long cslSchemeId, Long scenarioId, Long yearId, Long periodId) {
    getModel().beginInit();
    getModel().setValue("cslscheme", cslSchemeId);
    getModel().setValue("scenario", scenarioId);
    getModel().setValue("year", yearId);
    getModel().setValue("period", periodId);
    getModel().endInit();
    getView().updateView("flexpanelap4");
    refreshTree(getPageCache().get("KEY_MODEL_ID"));
    refreshEntryEntity();
  }
}
