/*
 * Edits one linkage mapping as up to ten groups, each a tab page holding one entry grid whose rows
 * pick dimension members: account, audit trail, change type, my company, intercompany, multi-GAAP
 * and six user-defined slots. Nearly all working state lives in the page cache, which every method
 * reads back: dimension metadata, the current tab and clicked row, the visible-tab flags, group
 * names, the name-or-number display style, and a "setDimension" map holding each row's
 * dimension-to-member selection. Rows are filled through setRowText, either from the modal member
 * picker ("backfill" in closedCallBack) or from a "returnEntry" message handled by dealMsg. Saved
 * mappings are read by queryById and shown by viewDimensionInfo, and saveLinkageMapping checks the
 * grids and writes them back as one record. afterCreateNewData runs initCaches before anything
 * else, because the other methods deserialize the keys it writes.
 */
package kd.fi.bcm.formplugin.linkagemapping;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.link.LinkageMappingServiceHelper;
import kd.fi.bcm.business.adjust.newlink.LinkServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.LinkageTypeEnum;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.multi.ReportTabManager;
import kd.fi.bcm.formplugin.util.CodeRuleUtil;
import kd.fi.bcm.formplugin.util.EffectiveYearPeriodUtil;
import kd.fi.bcm.spread.model.StatusBarModel;

import org.apache.commons.collections.CollectionUtils;

/**
 * Form plugin for the linkage mapping edit page; besides the form events it takes CommandParam
 * messages in dealMsg and sends them with sendMsg.
 */
public class LinkageMappingAddPlugin
  extends AbstractBaseFormPlugin
  implements MainPage
{
  /**
   * Prefix of the ten entry grid keys; every grid key and every row field key ends in the group
   * index 1..10, so field "weight" of group 3 is "weight3" in grid "entity3".
   */
  public static final String entity = "entity";
  /**
   * Prefix of the tab page keys tabpageap1..tabpageap10; the tab select listener gets the group
   * index by splitting a tab key on this prefix.
   */
  public static final String tabpageap = "tabpageap";
  /**
   * Cache key of the serialized map from dimension number to its info map (id, name, number,
   * membermodel, issysdimension, fieldmapped, dseq), built in initCaches.
   */
  public static final String dimensions_cache_key = "dimensions_cache_key";
  /**
   * Cache key of the same info maps limited to non-system dimensions; setRowText uses it to tell
   * user-defined dimensions apart.
   */
  public static final String userdim_cache_key = "userdim_cache_key";
  /**
   * Cache key of the last clicked grid row index; the row click listener writes it, and
   * closedCallBack and propertyChanged parse it as an int.
   */
  public static final String select_table_row = "select_table_row";
  /**
   * Cache key of the active group index as a string "1".."10"; initCaches starts it at "1".
   */
  public static final String CURRENT_TABINDEX = "current_tabindex";
  /**
   * Cache key of the template id that cell selections belong to; setRowText writes it into the
   * row's template field when the row comes from a cell selection.
   */
  public static final String CURRENT_TEMPLATE_ID = "current_templateId";
  /**
   * Cache key of the template number that prefixes the number proposed for a new mapping in
   * itemClick's bar_add.
   */
  public static final String enter_templateNumber = "enter_templateNumber";
  /**
   * Cache key of the serialized list of mapping ids that bar_previous and bar_next step through.
   */
  public static final String IDS_KEY = "ids_key";
  public static final String previous_or_next = "previous_or_next";
  /**
   * Cache key of the display style, "name" or "number"; any other value makes the texts use
   * numbers.
   */
  public static final String showStyle_key = "showStyle_key";
  /**
   * Cache key of the list of dimension numbers shown in row texts when the style is "name";
   * initCaches seeds it and selectnumbers_cache_key with the same list.
   */
  public static final String selectnames_cache_key = "selectnames_cache_key";
  /**
   * Cache key of the list of dimension numbers shown in row texts when the style is "number".
   */
  public static final String selectnumbers_cache_key = "selectnumbers_cache_key";
  /**
   * Cache key of the serialized map from group index string ("1".."10") to that group's tab title.
   */
  public static final String groupNames_key = "groupNames_key";
  /**
   * Key inside the base info map holding the serialized scenario list built by getApplyInfo and
   * read back by saveLinkageMapping.
   */
  public static final String SCENARIOSET = "scenarioset";
  /**
   * Key inside the base info map holding the serialized apply-entity list built by getApplyInfo
   * and read back by saveLinkageMapping.
   */
  public static final String APPLYENTITY = "applyentity";
  /**
   * Cache key set to "1" by initDataPerm when a loaded row uses a template the user has no or
   * read-only permission on; setToolBarStyle then disables editing and status buttons.
   */
  public static final String DATA_NOPERM_FLAG = "dataNoPermFlag";
  /**
   * Operation name that saveLinkageMapping passes to writeOperationLog after a successful save.
   */
  public OpNameMultiLangEnumBridge getOperationSave() {
    return new OpNameMultiLangEnumBridge("保存", 
      "LinkageMappingAddPlugin_0", "fi-bcm-formplugin", "Save");
  }

  
  /**
   * Localized status text that saveLinkageMapping passes to writeOperationLog.
   */
  public String getOperationStstusSuccess() {
    return ResManager.loadKDString("成功", "LinkageMappingAddPlugin_1", "fi-bcm-formplugin", new Object[0]);
  }

  
  /**
   * Default tab titles, where index 0..9 belongs to groups 1..10; used for new groups, for
   * clearShowData, and for the tab freed when a group is deleted.
   */
  public String[] groupNames_default = new String[] { ResManager.loadKDString("组一", "LinkageMappingAddPlugin_3", "fi-bcm-formplugin", new Object[0]), 
      ResManager.loadKDString("组二", "LinkageMappingAddPlugin_4", "fi-bcm-formplugin", new Object[0]), 
      ResManager.loadKDString("组三", "LinkageMappingAddPlugin_5", "fi-bcm-formplugin", new Object[0]), 
      ResManager.loadKDString("组四", "LinkageMappingAddPlugin_6", "fi-bcm-formplugin", new Object[0]), 
      ResManager.loadKDString("组五", "LinkageMappingAddPlugin_7", "fi-bcm-formplugin", new Object[0]), 
      ResManager.loadKDString("组六", "LinkageMappingAddPlugin_8", "fi-bcm-formplugin", new Object[0]), 
      ResManager.loadKDString("组七", "LinkageMappingAddPlugin_9", "fi-bcm-formplugin", new Object[0]), 
      ResManager.loadKDString("组八", "LinkageMappingAddPlugin_10", "fi-bcm-formplugin", new Object[0]), 
      ResManager.loadKDString("组九", "LinkageMappingAddPlugin_11", "fi-bcm-formplugin", new Object[0]), 
      ResManager.loadKDString("组十", "LinkageMappingAddPlugin_12", "fi-bcm-formplugin", new Object[0]) };
  /**
   * Row field prefixes copied when a group is deleted and later groups move one tab forward; the
   * group index is appended to each, so "weight" moves from weight3 to weight2.
   */
  public static String[] columes = { "showtext", "linkagetype", "weight", "operator", "template", "account", "audittrial", "changetype", "multigaap", "mycompany", "intercompany", "userdefined1", "userdefined2", "userdefined3", "userdefined4", "userdefined5", "userdefined6", "dimshow", "accountrange", "audittrialrange", "changetyperange", "mycompanyRange", "intercompanyrange", "userdefinedrange1", "userdefinedrange2", "userdefinedrange3", "userdefinedrange4", "userdefinedrange5", "userdefinedrange6" };

  
  /**
   * Dimension field prefixes read by openLinkageDimSelectForm when the model has a my company
   * dimension; position i matches position i of memberModelsWhitMyCompany.
   */
  public static String[] dimWhitMyCompanyArray = new String[] { "account", "changetype", "mycompany", "intercompany", "audittrial", "multigaap" };
  /**
   * Same prefixes without mycompany, for models without that dimension; position i matches
   * position i of memberModels.
   */
  public static String[] dimArray = new String[] { "account", "changetype", "intercompany", "audittrial", "multigaap" };
  
  /**
   * Member tree entity ids in the same order as dimWhitMyCompanyArray, so each stored member id is
   * looked up in the tree of its own dimension.
   */
  public static String[] memberModelsWhitMyCompany = new String[] { "bcm_accountmembertree", "bcm_changetypemembertree", "bcm_mycompanymembertree", "bcm_icmembertree", "bcm_audittrialmembertree", "bcm_rulemembertree" };
  /**
   * Member tree entity ids in the same order as dimArray.
   */
  public static String[] memberModels = new String[] { "bcm_accountmembertree", "bcm_changetypemembertree", "bcm_icmembertree", "bcm_audittrialmembertree", "bcm_rulemembertree" };

  
  /**
   * Cache key of the dirty flag: "1" after an edit, null once saved or discarded; beforeClosed and
   * updateStatus read it.
   */
  public static final String CHANGEDATA = "changedatasave";
  
  /**
   * Hooks the tab control and all ten grids, so the cache always knows the active group and the
   * row the next picker result belongs to.
   */
  public void initialize() {
    super.initialize();
    
    Tab tab = (Tab)getControl("tabap");
    // Keeps current_tabindex in step with the tab the user opens; "tabpageap7" splits to "" and
    // "7", so "7" is stored.
    tab.addTabSelectListener(event -> {
          String tab1 = event.getTabKey();
          IPageCache pageCache;
          (pageCache = getPageCache()).put("current_tabindex", tab1.split("tabpageap")[1]);
        });


    
    // One pass per fixed grid entity1..entity10, because all ten grids exist on the form whether
    // or not their tabs are visible.
    for (int i = 1; i <= 10; i++) {
      EntryGrid entryentity = (EntryGrid)getControl("entity" + i);
      entryentity.addCellClickListener(new CellClickListener()
          {
            // Double-clicking a showtext cell opens the member picker for that row; contains()
            // lets one check match every group's showtextN field.
            public void cellDoubleClick(CellClickEvent event) {
              if (event.getFieldKey().contains("showtext")) {
                LinkageMappingAddPlugin.this.openLinkageDimSelectForm(event.getRow());
              }
            }

            
            // Single clicks are not handled here; the row click listener below records the row
            // instead.
            public void cellClick(CellClickEvent event) {}
          });


      
      entryentity.addRowClickListener(new RowClickEventListener()
          {
            // Stores the clicked row so closedCallBack ("backfill") and propertyChanged update
            // that row; they parse it as an int.
            public void entryRowClick(RowClickEvent evt) {
              LinkageMappingAddPlugin.this.getPageCache().put("select_table_row", String.valueOf(evt.getRow()));
            }
          });
    } 
  }



  
  /**
   * Opens the modal member picker for a row; when the row already has text, its stored member ids
   * are turned into a default selection list, and the closed form's result comes back to
   * closedCallBack under "backfill".
   */
  public void openLinkageDimSelectForm(int row) {
    // current_tabindex is seeded by initCaches and changed by the tab listener and
    // viewDimensionInfo.
    int tabIndex = Integer.parseInt(getPageCache().get("current_tabindex"));
    
    DynamicObject toView = getModel().getEntryRowEntity("entity" + tabIndex, row);
    List<Map<String, Object>> list = null;
    // Only a row with non-blank showtext gets defaults; for an empty row list stays null and no
    // defaultDim parameter is sent.
    if (toView.get("showtext" + tabIndex) != null && !StringUtils.isBlank(toView.get("showtext" + tabIndex).toString())) {
      // Whether the model has a my company dimension decides which pair of aligned arrays is used.
      boolean isSpptMyCompany = DimensionServiceHelper.existsMyCompanyDim(getModelId());
      String[] dims = isSpptMyCompany ? dimWhitMyCompanyArray : dimArray;
      String[] membermodels = isSpptMyCompany ? memberModelsWhitMyCompany : memberModels;
      list = new ArrayList<>(dims.length);
      // dims[i] and membermodels[i] go together: with my company, i = 2 reads field "mycompany"
      // plus the tab index and looks it up in bcm_mycompanymembertree.
      for (int i = 0; i < dims.length; i++) {
        String memId = toView.getString(dims[i] + tabIndex);
        DynamicObject memMsg = QueryDimensionServiceHelper.getMemMsgById(memId, membermodels[i]);
        // Member ids with no match in the tree are left out of the defaults.
        if (memMsg != null) {
          Map<String, Object> mem = new HashMap<>();
          mem.put("id", memId);
          mem.put("name", memMsg.getString("name"));
          mem.put("number", memMsg.get("number"));
          mem.put("isleaf", memMsg.get("isleaf"));
          mem.put("membermodel", membermodels[i]);
          mem.put("dimNum", memMsg.get("dimension.number"));
          list.add(mem);
        } 
      } 
      // User-defined slots 1..6 are stored as fields such as "userdefined23" (slot 2, group 3); an
      // id of 0 means the slot is empty.
      for (int i = 1; i <= 6; i++) {
        long id = toView.getLong("userdefined" + i + tabIndex);
        if (id != 0L) {
          DynamicObject memMsg = QueryDimensionServiceHelper.getMemMsgById(String.valueOf(id), "bcm_userdefinedmembertree");
          if (memMsg == null) {
            continue;
          }
          Map<String, Object> mem = new HashMap<>();
          // The id goes in as a Long here, while the fixed dimensions above put in the String read
          // from the row.
          mem.put("id", Long.valueOf(id));
          mem.put("name", memMsg.getString("name"));
          mem.put("number", memMsg.get("number"));
          mem.put("isleaf", memMsg.get("isleaf"));
          mem.put("membermodel", "bcm_userdefinedmembertree");
          mem.put("dimNum", memMsg.get("dimension.number"));
          list.add(mem);
        } 
      } 
    } 
    
    FormShowParameter showParameter = new FormShowParameter();
    showParameter.setFormId("bcm_linkagedimselect");
    showParameter.getOpenStyle().setShowType(ShowType.Modal);
    showParameter.setCustomParam("modelId", getModelId());
    if (list != null) {
      // The default list is sent in the same serialized string form that toByteSerialized gives
      // the page cache values.
      showParameter.setCustomParam("defaultDim", toByteSerialized(list));
    }
    // The action id "backfill" sends the picker's result into the first branch of closedCallBack.
    CloseCallBack callBack = new CloseCallBack(this, "backfill");
    showParameter.setCloseCallBack(callBack);

    
    getView().showForm(showParameter);
  }

  
  /**
   * Sends each modal form's result to its branch by action id; a null return, as when the modal is
   * closed without a result, changes nothing.
   */
  public void closedCallBack(ClosedCallBackEvent evt) {
    String actionId = evt.getActionId();
    if ("backfill".equals(actionId)) {
      IPageCache pageCache = getPageCache();
      // The picker returns dimension number mapped to member number, which setRowText resolves
      // into ids, ranges and texts.
      Map<String, String> showDimmembers = (Map<String, String>)evt.getReturnData();
      if (showDimmembers != null) {
        setIsChange(true);
        // Writes into the cached tab and clicked row; isChangeStyle false writes every field, and
        // isFromSelectCell false keeps the row's template unless it is blank.
        setRowText(Integer.parseInt(pageCache.get("current_tabindex")), Integer.parseInt(pageCache.get("select_table_row")), showDimmembers, false, false);
      } 
    } else if ("dimShowSelect".equals(actionId)) {
      // The result of the display-dimension form is put straight into the page cache, replacing
      // any entries with the same keys, and refreshNameOrNumber then rebuilds every cached row's
      // text.
      Map<String, String> returnData = (Map<String, String>)evt.getReturnData();
      if (returnData != null) {
        getPageCache().put(returnData);
        refreshNameOrNumber();
      } 
    } else if ("baseInfo".equals(actionId)) {
      // Edited base info (number, name, description, scenarios, apply entities, effective period)
      // is kept serialized until saveLinkageMapping reads it.
      Map<String, Object> returnData = (Map<String, Object>)evt.getReturnData();
      if (returnData != null) {
        setIsChange(true);
        getPageCache().put("baseInfo", toByteSerialized(returnData));
      } 
    } else if ("addBaseInfo".equals(actionId)) {
      Map<String, Object> returnData = (Map<String, Object>)evt.getReturnData();
      // A new mapping was started from bar_add: clearShowData resets every group with the returned
      // base info, then a bar_add message is sent on through sendMsg.
      if (returnData != null) {
        
        clearShowData(returnData);

        
        CommandParam com = new CommandParam("bcm_linkagemappingconfig", "bcm_linkagescopeofcreate", "bar_add");
        sendMsg(getView(), com);
      } 
    } else if ("modifyGroupName".equals(actionId)) {
      // Renames the active group, both on its tab page and in the cached group name map that
      // saveLinkageMapping writes into each entry.
      IPageCache pageCache = getPageCache();
      String returnData = (String)evt.getReturnData();
      if (returnData != null) {
        setIsChange(true);

        
        String currentTabIndex = pageCache.get("current_tabindex");

        
        TabPage page = (TabPage)getControl("tabpageap" + currentTabIndex);
        page.setText(new LocaleString(returnData));

        
        // groupNames_key is set by initCaches for a new mapping and by viewDimensionInfo for a
        // loaded one, so the map can be read here.
        Map<String, String> groupNames = (Map<String, String>)deSerializedBytes(pageCache.get("groupNames_key"));
        groupNames.put(currentTabIndex, returnData);
        pageCache.put("groupNames_key", toByteSerialized(groupNames));
      } 
    } 
  }

  
  /**
   * Adds the toolbar click handler and a model listener that keeps every grid at one row or more
   * and sets the dirty flag on row changes.
   */
  public void registerListener(EventObject e) {
    super.registerListener(e);
    addItemClickListeners(new String[] { "toolbar" });
    getModel().addDataModelChangeListener(new IDataModelChangeListener()
        {
          // Throwing blocks the deletion, so a grid is never left without rows; a whole group is
          // removed with bar_delgroup instead.
          public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
            int size = LinkageMappingAddPlugin.this
              .getModel().getEntryEntity(e.getEntryProp().getName()).size();
            // The size is taken before the delete, so size 1 means the delete would empty the
            // grid.
            if (size == 1) {
              throw new KDBizException(
                  ResManager.loadKDString("至少保留一行，如有需要请删除该组。", "LinkageMappingAddPlugin_13", "fi-bcm-formplugin", new Object[0]));
            }
            
            LinkageMappingAddPlugin.this.setIsChange(true);
          }


          
          public void afterAddRow(AfterAddRowEventArgs e) {
            // Row additions reported with insert row -1 return early and do not set the dirty
            // flag.
            if (e.getInsertRow() == -1) {
              return;
            }
            
            LinkageMappingAddPlugin.this.setIsChange(true);
          }
        });
  }



  
  /**
   * Order matters: initCaches must fill the cache before setEditData loads a saved mapping, and
   * the template form is then embedded in the bottom_template container.
   */
  public void afterCreateNewData(EventObject e) {
    super.afterCreateNewData(e);
    initCaches();
    setEditData();
    showFromView("bottom_template", "bcm_adjusttemplate_tmp");
  }

  
  /**
   * True only when a saved mapping exists and its status is enabled; an enabled mapping locks the
   * save and edit buttons and actionSave refuses to save it.
   */
  public boolean isEnable() {
    DynamicObject currentLinkage = getCurrentLinkage();
    return (currentLinkage != null && currentLinkage.getBoolean("status"));
  }

  
  /**
   * Looks in the cached viewId first (set on load or save), then in the viewId the form was opened
   * with; with neither it returns null, which callers take as an unsaved mapping.
   */
  public DynamicObject getCurrentLinkage() {
    String viewId = getPageCache().get("viewId");
    if (StringUtils.isBlank(viewId)) {
      viewId = (String)getView().getFormShowParameter().getCustomParam("viewId");
      if (StringUtils.isBlank(viewId)) {
        return null;
      }
    } 
    // Any failure while loading is caught and turned into null, so callers treat an unloadable id
    // like a missing one.
    try {
      return BusinessDataServiceHelper.loadSingle(viewId, "bcm_linkagemapping");
    }
    catch (Throwable t) {
      return null;
    } 
  }


  
  /**
   * Editing buttons are enabled only when the mapping is not enabled and no permission flag is
   * set; enable and disable depend only on the permission flag.
   */
  public void setToolBarStyle() {
    // The flag is "1" only after initDataPerm found a restricted template on a loaded row.
    boolean noPerm = "1".equals(getPageCache().get("dataNoPermFlag"));
    boolean flag = (!isEnable() && !noPerm);
    getView().setEnable(Boolean.valueOf(flag), new String[] { "bar_save" });
    getView().setEnable(Boolean.valueOf(flag), new String[] { "bar_addgroup", "bar_delgroup" });
    getView().setEnable(Boolean.valueOf(flag), new String[] { "bar_modifygroupname" });
    getView().setEnable(Boolean.valueOf(flag), new String[] { "bar_add" });

    
    getView().setEnable(Boolean.valueOf(!noPerm), new String[] { "bar_enable", "bar_disable" });
  }


  
  /**
   * Loads the mapping named by the viewId parameter into the grids; a page opened without a viewId
   * is a new mapping and keeps its blank grids.
   */
  public void setEditData() {
    String viewId = (String)getView().getFormShowParameter().getCustomParam("viewId");
    if (StringUtils.isBlank(viewId)) {
      return;
    }
    
    IPageCache pageCache = getPageCache();
    // Rows come back grouped by group number 1..10, which match the grid indexes.
    Map<Integer, List<DynamicObject>> viewData = queryById(Long.parseLong(viewId));

    
    viewDimensionInfo(Long.valueOf(viewId), viewData);
    // viewDimensionInfo has just set current_tabindex to the first non-empty group, so that tab is
    // activated.
    setSelect(pageCache.get("current_tabindex"));
    setToolBarStyle();
  }


  
  /**
   * Fills the page cache that every other method reads: dimension metadata, default display lists,
   * navigation ids, display style and, for a new mapping, base info, visible tabs and group names.
   */
  public void initCaches() {
    FormShowParameter fsp = getView().getFormShowParameter();
    // The modelId custom parameter is cast to Long, so the caller must pass it as a Long.
    Long modelId = (Long)fsp.getCustomParam("modelId");
    DynamicObjectCollection dimensionBaseInfos = QueryDimensionServiceHelper.getDimensionBaseInfos(modelId);
    // A LinkedHashMap keeps dimensions in the order the query returns them.
    Map<String, Map<String, Object>> dimensions = new LinkedHashMap<>();
    Map<String, Map<String, Object>> userDimensions = new HashMap<>();
    List<String> defaultSelectDims = new ArrayList<>();
    
    // Dimensions found in the link dimension map, matched by dimension id, are the ones shown in
    // row texts at first.
    Map<Long, Dimension> linkDimensions = LinkServiceHelper.queryLinkDimensionMap(modelId);
    
    dimensionBaseInfos.forEach(
        d -> {
          String number = d.getString("number");
          
          Map<String, Object> map = new HashMap<>();
          
          map.put("id", Long.valueOf(d.getLong("id")));
          map.put("name", d.getString("name"));
          map.put("number", number);
          map.put("membermodel", d.getString("membermodel"));
          map.put("issysdimension", Boolean.valueOf(d.getBoolean("issysdimension")));
          map.put("fieldmapped", d.getString("fieldmapped"));
          map.put("dseq", Integer.valueOf(d.getInt("dseq")));
          dimensions.put(number, map);
          
          // The Long key is matched against the dimension id, so only dimensions taking part in
          // links are pre-selected for display.
          if (linkDimensions.containsKey(d.getLong("id"))) {
            defaultSelectDims.add(number);
          }
          
          // Non-system dimensions share the same info map object in userDimensions, and setRowText
          // uses them to route members to the userdefinedN fields.
          if (!d.getBoolean("issysdimension")) {
            userDimensions.put(d.getString("number"), map);
          }
        });



    
    Map<String, String> batchCache = new HashMap<>();
    batchCache.put("dimensions_cache_key", toByteSerialized(dimensions));
    batchCache.put("userdim_cache_key", toByteSerialized(userDimensions));
    
    // New or loaded, editing starts on group 1; viewDimensionInfo may later move it to the first
    // non-empty group.
    batchCache.put("current_tabindex", "1");
    batchCache.put("KEY_MODEL_ID", modelId.toString());

    
    // Both display lists start as the same default list and may differ later after the
    // display-dimension form.
    batchCache.put("selectnames_cache_key", toByteSerialized(defaultSelectDims));
    
    batchCache.put("selectnumbers_cache_key", toByteSerialized(defaultSelectDims));
    
    // Ids for previous and next navigation come from the caller; with none, an empty list is
    // stored, so navigation finds no position and only shows a tip.
    if (fsp.getCustomParam("selectIds") != null) {
      batchCache.put("ids_key", toByteSerialized(fsp.getCustomParam("selectIds")));
    } else {
      batchCache.put("ids_key", toByteSerialized(new ArrayList(16)));
    } 
    
    batchCache.put("showStyle_key", "name");
    
    // With no viewId this is a new mapping: base info comes from the caller, tabs 1 and 2 are
    // visible, and all ten groups get default titles; for a saved mapping viewDimensionInfo sets
    // these instead.
    String viewId = (String)fsp.getCustomParam("viewId");
    if (StringUtils.isBlank(viewId)) {
      batchCache.put("baseInfo", toByteSerialized(fsp.getCustomParam("baseInfo")));
      batchCache.put("isAddFromListPage", "true");
      setTabPageApVisible(new boolean[] { true, true, false, false, false, false, false, false, false, false });
      Map<String, String> groupNames = new HashMap<>(10);
      for (int i = 1; i <= 10; i++) {
        groupNames.put(String.valueOf(i), this.groupNames_default[i - 1]);
      }
      batchCache.put("groupNames_key", toByteSerialized(groupNames));
    } 
    
    // A templateId of "0" selects the "DEFAULT" prefix; any other id is looked up, and an id with
    // no template also falls back to "DEFAULT".
    String enterTemplateId = (String)fsp.getCustomParam("templateId");
    getPageCache().put(batchCache);
    
    if ("0".equals(enterTemplateId)) {
      getPageCache().put("enter_templateNumber", "DEFAULT");
    } else {
      TemplateModel template = loadTreeClick(enterTemplateId);
      if (template != null) {
        getPageCache().put("enter_templateNumber", template.getNumber());
      } else {
        getPageCache().put("enter_templateNumber", "DEFAULT");
      } 
    } 
  }



  
  /**
   * Handles a "returnEntry" payload: a map whose first entry has a key starting with the template
   * id before an underscore and a value mapping dimension numbers to member numbers, which is
   * written to the selected row as a cell selection.
   */
  private void setRowText(Object entryObj) {
    Map<?, ?> entryMap;
    Map<?, ?> firstRowMap;
    if (entryObj instanceof Map && !(entryMap = (Map)entryObj).isEmpty()) {

      
      // Only the first entry is used; a key "123_x" caches template id "123".
      Map.Entry<?, ?> next = entryMap.entrySet().iterator().next();
      firstRowMap = (Map<?, ?>)next.getValue();
      String key = (String)next.getKey();
      String[] split = key.split("_");
      if (split.length > 0)
        getPageCache().put("current_templateId", split[0]); 
    } else {
      firstRowMap = Collections.emptyMap();
    } 
    
    if (!firstRowMap.isEmpty()) {
      // Entries whose key or value is not a String are dropped before the row is written.
      Map<String, String> dim2MemberNumber = toStringStringMap(firstRowMap);
      IPageCache pageCache = getPageCache();
      int currentTabIndex = Integer.parseInt(pageCache.get("current_tabindex"));
      EntryGrid entryEntity = (EntryGrid)getControl("entity" + currentTabIndex);
      int selectRow = 0;
      // Uses the first selected grid row; with no selection it falls back to row 0 for an unsaved
      // mapping, but writes nothing once a saved mapping is open (viewId cached).
      int[] selectRows = entryEntity.getSelectRows();
      if (selectRows.length == 0) {
        if (pageCache.get("viewId") != null) {
          return;
        }
      } else {
        selectRow = selectRows[0];
      } 
      // isFromSelectCell true makes setRowText reject non-leaf or label change type members and
      // take the template from current_templateId.
      setRowText(currentTabIndex, selectRow, dim2MemberNumber, false, true);

      
      return;
    } 

    
    // Reached when the payload is not a map, is empty, or its first value is an empty map.
    getView().showTipNotification(ResManager.loadKDString("没有填写任何值。", "LinkageMappingAddPlugin_49", "fi-bcm-formplugin", new Object[0]));
  }




  
  /**
   * Copies only the entries whose key and value are both Strings; an empty input gives an
   * immutable empty map.
   */
  public Map<String, String> toStringStringMap(Map<?, ?> firstRowMap) {
    if (firstRowMap.isEmpty()) {
      return Collections.emptyMap();
    }
    Map<String, String> stringStringMap = new HashMap<>();
    firstRowMap.entrySet().stream()
      .filter(entry -> (entry.getKey() instanceof String && entry.getValue() instanceof String))
      .forEach(entry -> stringStringMap.put((String)entry.getKey(), (String)entry.getValue()));
    return stringStringMap;
  }






  
  /**
   * Turns a dimension-number to member-number map into one row's fields: member ids and ranges,
   * showtext (selected dimensions in the current style) and dimshow (names of all dimensions),
   * then records the map in "setDimension"; with isChangeStyle true only showtext is rewritten.
   */
  public void setRowText(int currentTabIndex, int selectRow, Map<String, String> showDimmembers, boolean isChangeStyle, boolean isFromSelectCell) {
    IPageCache pageCache = getPageCache();
    
    String selectTable = "entity" + currentTabIndex;
    // Adds rows until the target row exists: with 3 rows and selectRow 4, rows 3 and 4 are created
    // before writing.
    for (DynamicObject select = getModel().getEntryRowEntity(selectTable, selectRow); select == null; select = getModel().getEntryRowEntity(selectTable, selectRow))
    {
      getModel().createNewEntryRow(selectTable);
    }
    
    // The style picks which of the two cached display lists decides what goes into showtext.
    boolean isShowName = "name".equals(pageCache.get("showStyle_key"));
    List<String> selectDims = isShowName ? 
      (List<String>)deSerializedBytes(pageCache.get("selectnames_cache_key")) : 
      (List<String>)deSerializedBytes(pageCache.get("selectnumbers_cache_key"));
    String account = null;
    int accountRange = 0;
    String multigaap = null;
    String audittrial = null;
    String changetype = null;
    String mycompany = null;
    int mycompanyRange = 0;
    String intercompany = null;
    int intercompanyRange = 0;
    int i = 0;
    int audittrialRange = 0;

    
    String[] userDefined = new String[6];
    int[] userDefinedRange = new int[6];
    
    // Fixed text slots keep the output order apart from map iteration: 0 account, 1 audit trail, 2
    // change type, 3 my company, 4 intercompany, 5 multi-GAAP, 6..11 user-defined 1..6.
    String[] showOrder = new String[12];
    String[] dimShowData = new String[12];
    
    // Deserialized once up front; it decides whether an unmatched dimension number is treated as
    // user-defined.
    Map<String, Map<String, Object>> userDimensions = (Map<String, Map<String, Object>>)deSerializedBytes(pageCache.get("userdim_cache_key"));
    
    for (Map.Entry<String, String> entry : showDimmembers.entrySet()) {
      String key = entry.getKey();
      
      Map<String, Object> dimensionInfo = getDimensionInfo(key);
      // Resolves the member by number in the current model to its id, name, number, leaf flag and
      // storage type.
      Map<String, Object> memberInfo = getMemberInfo(key, entry.getValue());
      
      boolean isleaf = Boolean.parseBoolean(memberInfo.get("isleaf").toString());
      String storagetype = memberInfo.get("storagetype").toString();
      // For a cell selection, a change type member that is non-leaf or label-stored stops the
      // whole method with a tip, before any field of the row is written.
      if (isFromSelectCell && 
        DimTypesEnum.CHANGETYPE.getNumber().equals(key) && (!isleaf || StorageTypeEnum.LABEL.index
        .equals(storagetype))) {
        getView().showTipNotification(
            ResManager.loadKDString("非明细成员或标签类成员不允许选择单元格。", "LinkageMappingAddPlugin_15", "fi-bcm-formplugin", new Object[0]));
        return;
      } 

      
      // A leaf member gets the single-member format; a non-leaf member gets the localized format
      // covering all its lower detail members.
      String rangeText = isleaf ? "【%1$s！%2$s】 " : ResManager.loadKDString("【%1$s！%2$s的所有下级明细成员】 ", 
          "LinkageMappingAddPlugin_50", "fi-bcm-formplugin", new Object[0]);
      
      // Account and audit trail texts go into showOrder whatever the display list holds; the other
      // fixed dimensions appear only when listed.
      if (DimTypesEnum.ACCOUNT.getNumber().equals(key)) {
        account = memberInfo.get("id").toString();
        showOrder[0] = isShowName ? String.format(rangeText, new Object[] { dimensionInfo.get("name"), memberInfo.get("name") }) : String.format(rangeText, new Object[] { dimensionInfo.get("number"), memberInfo.get("number") });
        dimShowData[0] = String.format(rangeText, new Object[] { dimensionInfo.get("name"), memberInfo.get("name") });
        // A leaf stores RangeEnum.VALUE_10 and a non-leaf VALUE_90; viewDimensionInfo reads 10
        // back as the single-member format.
        accountRange = isleaf ? RangeEnum.VALUE_10.getValue() : RangeEnum.VALUE_90.getValue(); continue;
      } 
      if (DimTypesEnum.AUDITTRIAL.getNumber().equals(key)) {
        audittrial = memberInfo.get("id").toString();
        showOrder[1] = isShowName ? String.format(rangeText, new Object[] { dimensionInfo.get("name"), memberInfo.get("name") }) : String.format(rangeText, new Object[] { dimensionInfo.get("number"), memberInfo.get("number") });
        dimShowData[1] = String.format(rangeText, new Object[] { dimensionInfo.get("name"), memberInfo.get("name") });
        audittrialRange = isleaf ? RangeEnum.VALUE_10.getValue() : RangeEnum.VALUE_90.getValue(); continue;
      } 
      // Change type is handled only when the model has that dimension; otherwise its key falls
      // through to the later checks.
      if (isExistChangeTypeDimension() && DimTypesEnum.CHANGETYPE.getNumber().equals(key)) {
        changetype = memberInfo.get("id").toString();
        if (selectDims.contains(key)) {
          showOrder[2] = isShowName ? String.format(rangeText, new Object[] { dimensionInfo.get("name"), memberInfo.get("name") }) : String.format(rangeText, new Object[] { dimensionInfo.get("number"), memberInfo.get("number") });
        }
        dimShowData[2] = String.format(rangeText, new Object[] { dimensionInfo.get("name"), memberInfo.get("name") }); continue;
      } 
      if (DimTypesEnum.MYCOMPANY.getNumber().equals(key)) {
        mycompany = memberInfo.get("id").toString();
        if (selectDims.contains(key)) {
          showOrder[3] = isShowName ? String.format(rangeText, new Object[] { dimensionInfo.get("name"), memberInfo.get("name") }) : String.format(rangeText, new Object[] { dimensionInfo.get("number"), memberInfo.get("number") });
        }
        dimShowData[3] = String.format(rangeText, new Object[] { dimensionInfo.get("name"), memberInfo.get("name") });
        mycompanyRange = isleaf ? RangeEnum.VALUE_10.getValue() : RangeEnum.VALUE_90.getValue(); continue;
      } 
      if (DimTypesEnum.INTERCOMPANY.getNumber().equals(key)) {
        intercompany = memberInfo.get("id").toString();
        if (selectDims.contains(key)) {
          showOrder[4] = isShowName ? String.format(rangeText, new Object[] { dimensionInfo.get("name"), memberInfo.get("name") }) : String.format(rangeText, new Object[] { dimensionInfo.get("number"), memberInfo.get("number") });
        }
        dimShowData[4] = String.format(rangeText, new Object[] { dimensionInfo.get("name"), memberInfo.get("name") });
        intercompanyRange = isleaf ? RangeEnum.VALUE_10.getValue() : RangeEnum.VALUE_90.getValue(); continue;
      } 
      if (DimTypesEnum.MULTIGAAP.getNumber().equals(key)) {
        multigaap = memberInfo.get("id").toString();
        if (selectDims.contains(key)) {
          showOrder[5] = isShowName ? String.format(rangeText, new Object[] { dimensionInfo.get("name"), memberInfo.get("name") }) : String.format(rangeText, new Object[] { dimensionInfo.get("number"), memberInfo.get("number") });
        }
        dimShowData[5] = String.format(rangeText, new Object[] { dimensionInfo.get("name"), memberInfo.get("name") }); continue;
      } 
      // Characters after the first three of fieldmapped give the slot 1..6; slot 3 fills
      // userDefined[2] and text slot 8 (5 + 3).
      if (userDimensions.containsKey(key)) {
        String fieldmapped = dimensionInfo.get("fieldmapped").toString();
        int userDefinedIndex = Integer.parseInt(fieldmapped.substring(3));
        userDefined[userDefinedIndex - 1] = memberInfo.get("id").toString();
        int slot = 5 + userDefinedIndex;
        if (selectDims.contains(key)) {
          showOrder[slot] = isShowName ? String.format(rangeText, new Object[] { dimensionInfo.get("name"), memberInfo.get("name") }) : String.format(rangeText, new Object[] { dimensionInfo.get("number"), memberInfo.get("number") });
        }
        
        dimShowData[slot] = String.format(rangeText, new Object[] { dimensionInfo.get("name"), memberInfo.get("name") });
        userDefinedRange[userDefinedIndex - 1] = isleaf ? 
          RangeEnum.VALUE_10.getValue() : RangeEnum.VALUE_90.getValue();
      } 
    } 
    
    StringBuilder showSb = new StringBuilder();
    StringBuilder dimShow = new StringBuilder();
    // Joins the non-blank slots in slot order, so dimensions missing from the map leave no gap.
    for (int slot = 0; slot < showOrder.length; slot++) {
      if (!StringUtils.isBlank(showOrder[slot])) {
        showSb.append(showOrder[slot]);
      }
    } 
    for (int slot = 0; slot < dimShowData.length; slot++) {
      if (!StringUtils.isBlank(dimShowData[slot])) {
        dimShow.append(dimShowData[slot]);
      }
    } 
    // showtext is always written; a style change returns right after, leaving ids, ranges, dimshow
    // and the cache untouched.
    getModel().setValue("showtext" + currentTabIndex, showSb.toString(), selectRow);
    if (isChangeStyle) {
      return;
    }
    // Fixed dimensions missing from the map are written as null, which clears any earlier member
    // in that field.
    getModel().setValue("account" + currentTabIndex, account, selectRow);
    getModel().setValue("accountrange" + currentTabIndex, Integer.valueOf(accountRange), selectRow);
    getModel().setValue("audittrial" + currentTabIndex, audittrial, selectRow);
    getModel().setValue("audittrialrange" + currentTabIndex, Integer.valueOf(audittrialRange), selectRow);
    getModel().setValue("changetype" + currentTabIndex, changetype, selectRow);
    getModel().setValue("mycompany" + currentTabIndex, mycompany, selectRow);
    getModel().setValue("mycompanyrange" + currentTabIndex, Integer.valueOf(mycompanyRange), selectRow);
    getModel().setValue("intercompany" + currentTabIndex, intercompany, selectRow);
    getModel().setValue("intercompanyrange" + currentTabIndex, Integer.valueOf(intercompanyRange), selectRow);
    getModel().setValue("multigaap" + currentTabIndex, multigaap, selectRow);
    // A cell selection stamps the cached template id; otherwise a blank template is set to 0 and a
    // non-blank one is kept.
    if (isFromSelectCell) {
      String templateId = pageCache.get("current_templateId");
      getModel().setValue("template" + currentTabIndex, templateId, selectRow);
    } else if (StringUtils.isBlank(getModel().getValue("template" + currentTabIndex, selectRow).toString())) {
      getModel().setValue("template" + currentTabIndex, Integer.valueOf(0), selectRow);
    } 
    
    // Empty user-defined slots are set to 0; their range fields are left as they were.
    for (i = 0; i < userDefined.length; i++) {
      if (!StringUtils.isBlank(userDefined[i])) {
        getModel().setValue("userdefined" + (i + 1) + currentTabIndex, userDefined[i], selectRow);
        getModel().setValue("userdefinedrange" + (i + 1) + currentTabIndex, Integer.valueOf(userDefinedRange[i]), selectRow);
      } else {
        getModel().setValue("userdefined" + (i + 1) + currentTabIndex, Integer.valueOf(0), selectRow);
      } 
    } 

    
    getModel().setValue("dimshow" + currentTabIndex, dimShow.toString(), selectRow);
    
    // The selection is cached under group index plus row, so group 2 row 10 is key "210";
    // refreshNameOrNumber and group deletion rebuild rows from these entries.
    String setDimensionStr = pageCache.get("setDimension");
    Map<String, Map<String, Object>> setDimensionMap = null;
    if (setDimensionStr != null) {
      setDimensionMap = (Map<String, Map<String, Object>>)deSerializedBytes(setDimensionStr);
    } else {
      setDimensionMap = new LinkedHashMap<>();
    } 

    
    Map<String, Object> map = new HashMap<>();
    map.put("currentTabIndex", Integer.valueOf(currentTabIndex));
    map.put("selectRow", Integer.valueOf(selectRow));
    map.put("showDimmembers", showDimmembers);
    setDimensionMap.put(String.valueOf(currentTabIndex) + selectRow, map);
    pageCache.put("setDimension", toByteSerialized(setDimensionMap));
  }


  
  /**
   * Deserializes the whole dimension map from the cache on every call and returns the info for one
   * number, or null when the number is not in it.
   */
  public Map<String, Object> getDimensionInfo(String dimemsionNumber) {
    IPageCache pageCache = getPageCache();
    String strDimensions = pageCache.get("dimensions_cache_key");
    Map<String, Map<String, Object>> dimensions = (Map<String, Map<String, Object>>)deSerializedBytes(strDimensions);
    return dimensions.get(dimemsionNumber);
  }


  
  /**
   * Looks the member up by model, dimension and member number through MemberReader and copies the
   * fields setRowText needs into a new map.
   */
  public Map<String, Object> getMemberInfo(String dimemsionNumber, String memberNumber) {
    IDNumberTreeNode memNode = MemberReader.findMemberByNumber(getCurModelNumber(), dimemsionNumber, memberNumber);
    Map<String, Object> map = new HashMap<>();
    map.put("id", memNode.getId());
    map.put("name", memNode.getName());
    map.put("number", memNode.getNumber());
    map.put("isleaf", Boolean.valueOf(memNode.isLeaf()));
    map.put("storagetype", memNode.getStorageType().index);
    return map;
  }


  
  /**
   * Navigation and display keys need no permission; enable and disable are checked under their own
   * keys, and every other key is checked as bar_updatelinktag on the mapping list.
   */
  public void checkPerm(String opkey) {
    if ("bar_close".equals(opkey) || "bar_next".equals(opkey) || "bar_previous".equals(opkey) || "bar_showname".equals(opkey) || "bar_shownum".equals(opkey))
      return; 
    if ("bar_disable".equals(opkey) || "bar_enable".equals(opkey)) {
      super.checkPerm(opkey, "bcm_linkagemappinglist");
    } else {
      super.checkPerm("bar_updatelinktag", "bcm_linkagemappinglist");
    } 
  }


  
  /**
   * Dispatches toolbar buttons; whichever branch runs, the toolbar state is refreshed at the end
   * so enable, disable and permission changes show at once.
   */
  public void itemClick(ItemClickEvent evt) {
    super.itemClick(evt);
    String key = evt.getItemKey();
    if ("bar_add".equals(key)) {
      FormShowParameter showParameter = new FormShowParameter();
      showParameter.setFormId("bcm_linkagebaseinfoset");
      showParameter.getOpenStyle().setShowType(ShowType.Modal);
      // The proposed number is the entry template number, a hyphen and the code rule number, e.g.
      // "DEFAULT-" followed by the generated code.
      showParameter.setCustomParam("number", 
          getPageCache().get("enter_templateNumber") + "-" + CodeRuleUtil.getCodeRuleNumber("bcm_linkagemapping", "modifytime"));
      showParameter.setCustomParam("KEY_MODEL_ID", getModelId());
      showParameter.setCustomParam("KEY_SCENARIO_ID", getScenarioId());
      // The closed base info form resets the page through the "addBaseInfo" branch of
      // closedCallBack.
      CloseCallBack callBack = new CloseCallBack(this, "addBaseInfo");
      showParameter.setCloseCallBack(callBack);


      
      getView().showForm(showParameter);
    } else if ("bar_save".equals(key)) {
      actionSave();
    } else if ("bar_previous".equals(key)) {
      IPageCache pageCache = getPageCache();

      
      // Both navigation directions need a saved mapping (cached viewId) and the id list from
      // initCaches.
      List<Long> ids = (List<Long>)deSerializedBytes(pageCache.get("ids_key"));
      String viewId = pageCache.get("viewId");
      if (StringUtils.isBlank(viewId)) {
        getView().showTipNotification(ResManager.loadKDString("暂无映射信息。", "LinkageMappingAddPlugin_22", "fi-bcm-formplugin", new Object[0]));
        
        return;
      } 
      // With an empty id list indexOf gives -1, so the decrement gives -2 and the first-record tip
      // is shown.
      int indexInt = ids.indexOf(LongUtil.toLong(pageCache.get("viewId")));
      
      if (--indexInt < 0) {
        getView().showTipNotification(ResManager.loadKDString("已经是第一条数据。", "LinkageMappingAddPlugin_23", "fi-bcm-formplugin", new Object[0]));
        return;
      } 
      Long id = ids.get(indexInt);
      Map<String, Object> param = new HashMap<>();
      param.put("id", id);
      param.put("indexInt", Integer.valueOf(indexInt));
      // Sends the target id and position as a message; dealMsg handles bar_previous and bar_next
      // by reloading the mapping with the given id.
      CommandParam com = new CommandParam("bcm_linkagescopeofcreate", "bcm_linkagemappingconfig", "bar_previous", param);
      sendMsg(getView(), com);
    }
    else if ("bar_next".equals(key)) {
      IPageCache pageCache = getPageCache();
      List<Long> ids = (List<Long>)deSerializedBytes(pageCache.get("ids_key"));

      
      String viewId = pageCache.get("viewId");
      if (StringUtils.isBlank(viewId)) {
        getView().showTipNotification(ResManager.loadKDString("暂无映射信息。", "LinkageMappingAddPlugin_22", "fi-bcm-formplugin", new Object[0]));
        
        return;
      } 
      int indexInt = ids.indexOf(LongUtil.toLong(pageCache.get("viewId")));
      
      // With three ids and the current one at index 2, the increment gives 3, which is past index
      // 2, so the last-record tip is shown.
      if (++indexInt > ids.size() - 1) {
        getView().showTipNotification(ResManager.loadKDString("已经是最后一条数据。", "LinkageMappingAddPlugin_24", "fi-bcm-formplugin", new Object[0]));
        return;
      } 
      Long id = ids.get(indexInt);
      Map<String, Object> param = new HashMap<>();
      param.put("id", id);
      param.put("indexInt", Integer.valueOf(indexInt));

      
      CommandParam com = new CommandParam("bcm_linkagescopeofcreate", "bcm_linkagemappingconfig", "bar_next", param);
      sendMsg(getView(), com);
    } else if ("bar_showname".equals(key)) {
      // Switching style rebuilds the text of every row recorded in "setDimension" but leaves
      // stored ids alone.
      getPageCache().put("showStyle_key", "name");
      refreshNameOrNumber();
    } else if ("bar_shownum".equals(key)) {
      getPageCache().put("showStyle_key", "number");
      refreshNameOrNumber();
    } else if ("bar_selectdim".equals(key)) {
      FormShowParameter showParameter = new FormShowParameter();
      showParameter.setFormId("bcm_linkagedimshowselect");
      showParameter.getOpenStyle().setShowType(ShowType.Modal);
      
      showParameter.setCustomParam("modelId", getModelId());
      
      // The cached serialized values are passed on as they are, so the display-dimension form gets
      // the same format this plugin stores.
      showParameter.setCustomParam("dimensions", getPageCache().get("dimensions_cache_key"));
      
      showParameter.setCustomParam("selectnames_cache_key", getPageCache().get("selectnames_cache_key"));
      
      showParameter.setCustomParam("selectnumbers_cache_key", getPageCache().get("selectnumbers_cache_key"));

      
      CloseCallBack callBack = new CloseCallBack(this, "dimShowSelect");
      showParameter.setCloseCallBack(callBack);

      
      getView().showForm(showParameter);
    } else if ("bar_baseinfo".equals(key)) {
      FormShowParameter showParameter = new FormShowParameter();
      showParameter.setFormId("bcm_linkagebaseinfoset");
      showParameter.getOpenStyle().setShowType(ShowType.Modal);
      showParameter.setCustomParam("baseInfo", getPageCache().get("baseInfo"));
      showParameter.setCustomParam("KEY_MODEL_ID", getModelId());
      showParameter.setCustomParam("KEY_SCENARIO_ID", getScenarioId());
      showParameter.setCustomParam("viewId", getPageCache().get("viewId"));
      CloseCallBack callBack = new CloseCallBack(this, "baseInfo");
      showParameter.setCloseCallBack(callBack);
      getView().showForm(showParameter);
    } else if ("bar_addgroup".equals(key)) {
      // Shows the first hidden tab and activates it: with visible flags [true, true, false, ...]
      // tab 3 appears; with all ten visible a limit tip is shown.
      boolean[] visibleValue = (boolean[])deSerializedBytes(getPageCache().get("visibleValue"));
      boolean isSuccess = false;
      for (int i = 0; i < visibleValue.length; i++) {
        if (visibleValue[i])
          continue;  visibleValue[i] = true;
        isSuccess = true;
        getView().setVisible(Boolean.valueOf(true), new String[] { "tabpageap" + (1 + i) });
        
        Tab tab = (Tab)getControl("tabap");
        tab.activeTab("tabpageap" + (1 + i));
        
        break;
      } 
      
      if (isSuccess) {
        setIsChange(true);
        getPageCache().put("visibleValue", toByteSerialized(visibleValue));
      } else {
        getView().showTipNotification(ResManager.loadKDString("最多只能有10个分组。", "LinkageMappingAddPlugin_25", "fi-bcm-formplugin", new Object[0]));
      } 
    } else if ("bar_delgroup".equals(key)) {
      // Counts visible groups and refuses to go below two; the deletion itself runs in
      // confirmCallBack after the user confirms.
      boolean[] visibleValue = (boolean[])deSerializedBytes(getPageCache().get("visibleValue"));
      int visible = 0;
      for (int i = 0; i < visibleValue.length; i++) {
        if (visibleValue[i]) {
          visible++;
        }
      } 
      if (visible == 2) {
        getView().showTipNotification(ResManager.loadKDString("至少保留2个分组。", "LinkageMappingAddPlugin_26", "fi-bcm-formplugin", new Object[0]));

        
        return;
      } 
      
      getView().showConfirm(ResManager.loadKDString("是否删除当前分组？", "LinkageMappingAddPlugin_27", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo, 
          new ConfirmCallBackListener("comfirm_delete", this));
      
    }
    else if ("bar_modifygroupname".equals(key)) {
      FormShowParameter showParameter = new FormShowParameter();
      showParameter.setFormId("bcm_modifygroupname");
      showParameter.getOpenStyle().setShowType(ShowType.Modal);
      IPageCache pageCache = getPageCache();
      Map<String, String> groupNames = (Map<String, String>)deSerializedBytes(pageCache.get("groupNames_key"));
      // The current title of the active group is sent to the rename form, whose answer comes back
      // as "modifyGroupName".
      showParameter.setCustomParam("groupName", groupNames.get(pageCache.get("current_tabindex")));
      
      CloseCallBack callBack = new CloseCallBack(this, "modifyGroupName");
      showParameter.setCloseCallBack(callBack);
      
      getView().showForm(showParameter);
    } else if ("bar_enable".equals(key)) {
      // Status "1" enables and "0" disables, the values updateStatus compares with the stored
      // status.
      updateStatus("1");
    } else if ("bar_disable".equals(key)) {
      updateStatus("0");
    } 
    
    setToolBarStyle();
  }





  
  /**
   * Sets the saved mapping's status: it needs a saved mapping, refuses to enable while edits are
   * unsaved, and shows a tip when the status would not change; otherwise it updates, notifies and
   * logs.
   */
  public void updateStatus(String status) {
    DynamicObject currentLinkage = getCurrentLinkage();
    String statusName = "0".equals(status) ? OpItemEnum.DISABLE.getName() : OpItemEnum.ENABLE.getName();
    // Disabling is allowed with unsaved edits; only enabling ("1") is blocked by the dirty flag.
    if (currentLinkage == null || (getPageCache().get("changedatasave") != null && "1".equals(status))) {
      getView().showTipNotification(String.format(ResManager.loadKDString("请先保存联动配置，再设置状态:%s。", "LinkageMappingAddPlugin_44", "fi-bcm-formplugin", new Object[0]), new Object[] { statusName }));
      return;
    } 
    // The stored status is read as a string and compared with "1" or "0".
    if (currentLinkage.getString("status").equals(status)) {
      getView().showTipNotification(String.format(ResManager.loadKDString("已%1$s，无需再%2$s。", "LinkageMappingAddPlugin_45", "fi-bcm-formplugin", new Object[0]), new Object[] { statusName, statusName }));
      return;
    } 
    // Only the status field is changed and written through SaveServiceHelper.update; grid edits
    // are not saved here.
    currentLinkage.set("status", status);
    SaveServiceHelper.update(currentLinkage);
    setDisplayContent(statusName);
    getView().showSuccessNotification(String.format(ResManager.loadKDString("%s成功。", "LinkageMappingAddPlugin_46", "fi-bcm-formplugin", new Object[0]), new Object[] { statusName }));
    writeMultiLangLog("0".equals(status) ? OpItemEnum.DISABLE.getOpMultiLangEnumBridge() : OpItemEnum.ENABLE
        .getOpMultiLangEnumBridge(), new OPDescMultiLangEnumBridge(
          "%s成功。", "LinkageMappingAddPlugin_46", "fi-bcm-formplugin", OPDescMultiLangEnumBridge
          .genBridgeArgs(new String[] {
              currentLinkage.getString("number") })));
  }



  
  /**
   * Refuses to save an enabled mapping, then needs at least one row with text in any of the ten
   * grids, hidden ones included; saveLinkageMapping does the fuller checks.
   */
  public boolean actionSave() {
    if (isEnable()) {
      getView().showTipNotification(ResManager.loadKDString("该联动配置已启用，不可保存。", "LinkageMappingAddPlugin_43", "fi-bcm-formplugin", new Object[0]));
      return false;
    } 
    boolean isEmpty = true;
    for (int i = 1; i <= 10; i++) {
      DynamicObjectCollection entryEntity = getModel().getEntryEntity("entity" + i);
      
      for (int j = 0; j < entryEntity.size(); j++) {
        Object showtext = entryEntity
          .get(j).get("showtext" + i);
        if (showtext != null && !StringUtils.isBlank(showtext.toString())) {
          isEmpty = false;
        }
      } 
    } 
    
    if (isEmpty) {
      getView().showTipNotification(ResManager.loadKDString("请至少配置两组有效的数据。", "LinkageMappingAddPlugin_20", "fi-bcm-formplugin", new Object[0]));
      return false;
    } 
    if (saveLinkageMapping()) {
      getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "LinkageMappingAddPlugin_21", "fi-bcm-formplugin", new Object[0]));
      return true;
    } 
    return false;
  }


  
  /**
   * Handles messages from other pages; a message without parameters is ignored.
   */
  public void dealMsg(CommandParam com) {
    Map<String, Object> param;
    String operation = com.getOperation();
    if (com.getParam() == null) {
      return;
    }
    // Navigation reloads the mapping with the given id the same way setEditData does, including
    // tab selection and toolbar state.
    if ("bar_previous".equals(operation) || "bar_next".equals(operation)) {
      param = (Map<String, Object>)com.getParam().get(0);
      long id = Long.parseLong(param.get("id").toString());
      Map<Integer, List<DynamicObject>> viewData = queryById(id);

      
      viewDimensionInfo(Long.valueOf(id), viewData);
      IPageCache pageCache = getPageCache();
      setSelect(pageCache.get("current_tabindex"));
      setToolBarStyle();
    } else if ("addSelectedTap".equals(com.getOperation())) {
      List<Object> params = com.getParam();
      ReportTabManager reportTabManager = (ReportTabManager)params.get(0);
      ReportTabInfo currentTabInfo = reportTabManager.getCurrSelectReportTabInfo();
      if (currentTabInfo != null) {
        getPageCache().put("current_templateId", String.valueOf(currentTabInfo.getTemplateId()));
      } else {
        getPageCache().remove("current_templateId");
      } 
    } else if ("returnEntry".equals(com.getOperation())) {
      // A returned cell selection is written to the selected row as a cell selection.
      setRowText(com.getParam().get(0));
    } 
  }

  
  /**
   * Rewrites showtext for every cached row in the current style and display lists; with
   * isChangeStyle true no ids or cache entries change.
   */
  public void refreshNameOrNumber() {
    String setDimensionStr = getPageCache().get("setDimension");
    if (setDimensionStr != null) {
      Map<String, Map<String, Object>> setDimensionMap = (Map<String, Map<String, Object>>)deSerializedBytes(setDimensionStr);
      setDimensionMap.values().forEach(map -> setRowText(Integer.parseInt(map.get("currentTabIndex").toString()), Integer.parseInt(map.get("selectRow").toString()), (Map)map.get("showDimmembers"), true, false));
    } 
  }


  
  /**
   * Handles the group-delete confirmation and the save-before-close prompt raised by beforeClosed.
   */
  public void confirmCallBack(MessageBoxClosedEvent mbce) {
    super.confirmCallBack(mbce);
    
    String callBackId = mbce.getCallBackId();
    
    // Deleting group c moves each later visible group one tab forward until the first hidden tab:
    // with tabs 1..4 visible and tab 2 deleted, 3 moves to 2, 4 moves to 3, and tab 4 gets 3 blank
    // rows, its default title and is hidden.
    switch (callBackId) { case "comfirm_delete":
        if (mbce.getResult().getValue() == MessageBoxResult.Yes.getValue()) {
          
          IPageCache pageCache = getPageCache();
          boolean[] visibleValue = (boolean[])deSerializedBytes(pageCache.get("visibleValue"));
          int currentTabIndex = Integer.parseInt(pageCache.get("current_tabindex"));
          Map<String, String> groupNames = (Map<String, String>)deSerializedBytes(pageCache.get("groupNames_key"));
          int toHide = 0;
          
          Map<String, Map<String, Object>> setDimensionMap = new HashMap<>();
          if (pageCache.get("setDimension") != null) {
            setDimensionMap = (Map<String, Map<String, Object>>)deSerializedBytes(pageCache.get("setDimension"));
          }
          
          // Shift the following groups one tab forward and hide the last visible one
          for (int i = currentTabIndex; i <= 10; i++) {
            getModel().deleteEntryData("entity" + i);
            // The loop index is wrapped in a Recorder because the removeIf lambda needs an
            // effectively final holder; cached selections whose key starts with the group index
            // are dropped.
            Recorder<Integer> tabIndex = new Recorder(Integer.valueOf(i));
            setDimensionMap.entrySet().removeIf(entry -> {
                  if (entry.getKey().startsWith(String.valueOf(tabIndex.getRecord()))) {
                    return true;
                  }
                  return false;
                });
            if (i < 10) {
              // visibleValue is 0-based, so visibleValue[i] is tab i+1; when the next tab is
              // hidden, tab i is the last one used and becomes the one to hide.
              if (!visibleValue[i]) {
                toHide = i;
                getModel().batchCreateNewEntryRow("entity" + i, 3);
                break;
              } 
              // The next group's title moves forward with its rows.
              String nextTabName = groupNames.get(String.valueOf(i + 1));
              groupNames.put(String.valueOf(i), nextTabName);
              TabPage page = (TabPage)getControl("tabpageap" + i);
              page.setText(new LocaleString(nextTabName));
              
              DynamicObjectCollection nextEntity = getModel().getEntryEntity("entity" + (i + 1));
              DynamicObjectType currentType = getModel().getEntryEntity("entity" + i).getDynamicObjectType();
              for (int j = 0; j < nextEntity.size(); j++) {
                // Each row of group i+1 is copied into a new row of group i's type, field by field
                // through columes with the index changed.
                DynamicObject dy = new DynamicObject(currentType);
                for (int k = 0; k < columes.length; k++) {
                  dy.set(columes[k] + i, nextEntity.get(j).get(columes[k] + (i + 1)));
                }
                
                getModel().batchCreateNewEntryRow("entity" + i, dy, 1);
                // Only rows with text get their weight control and cached selection carried over.
                if (!StringUtils.isBlank(nextEntity.get(j).getString("showtext" + (i + 1)))) {
                  boolean isSource = LinkageTypeEnum.SOURCE.getIndex().equals(nextEntity.get(j).getString("linkagetype" + (i + 1)));
                  // Source rows keep the weight control disabled; other rows get their weight set
                  // again from the next group.
                  if (isSource) {
                    getView().setEnable(Boolean.valueOf(false), j, new String[] { "weight" + i });
                  } else {
                    getModel().setValue("weight" + i, Integer.valueOf(nextEntity.get(j).getInt("weight" + (i + 1))), j);
                  } 

                  
                  // The cached selection is re-keyed from (i+1, j) to (i, j); the old key goes in
                  // the next pass, when keys starting with i+1 are removed.
                  Map<String, Object> nextMap = setDimensionMap.get(String.valueOf(i + 1) + j);
                  if (nextMap != null) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("currentTabIndex", Integer.valueOf(i));
                    map.put("selectRow", Integer.valueOf(j));
                    map.put("showDimmembers", nextMap.get("showDimmembers"));
                    setDimensionMap.put(String.valueOf(i) + j, map);
                  } 
                } 
              } 
              
              continue;
            } 
            // Reached only for tab 10 when every later tab was visible, so tab 10 is the one
            // hidden.
            getModel().batchCreateNewEntryRow("entity" + i, 3);
            toHide = i;
          } 
          
          // The hidden tab takes back its default title both on screen and in the cached names, so
          // it looks new if added again.
          TabPage page = (TabPage)getControl("tabpageap" + toHide);
          page.setText(new LocaleString(this.groupNames_default[toHide - 1]));
          Tab tab = (Tab)getControl("tabap");
          tab.activeTab("tabpageap1");
          
          groupNames.put(String.valueOf(toHide), this.groupNames_default[toHide - 1]);
          pageCache.put("groupNames_key", toByteSerialized(groupNames));
          
          pageCache.put("setDimension", toByteSerialized(setDimensionMap));
          visibleValue[toHide - 1] = false;
          setTabPageApVisible(visibleValue);

          
          setIsChange(true);
        } 
        break;
      // No discards changes and closes; Yes checks permission unless running in EPM, saves, and
      // closes only when the save succeeds, otherwise the page stays open with the save's tip.
      case "change2save_comfirm":
        if (mbce.getResult().getValue() == MessageBoxResult.No.getValue()) {
          setIsChange(false);
          getView().close(); break;
        }  if (mbce.getResult().getValue() == MessageBoxResult.Yes.getValue()) {
          if (!isEPM()) {
            checkPerm("bar_save");
          }
          if (actionSave()) {
            getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功。", "LinkageMappingAddPlugin_21", "fi-bcm-formplugin", new Object[0]));

            
            getView().close();
          } 
        } 
        break;
      default:
        break;
    } 
  }



  
  /**
   * Flag index i controls tabpageap(i+1); the array is also cached because add, delete and save
   * read the visible groups from it.
   */
  public void setTabPageApVisible(boolean[] visibleValue) {
    for (int i = 0; i < visibleValue.length; i++) {
      getView().setVisible(Boolean.valueOf(visibleValue[i]), new String[] { "tabpageap" + (1 + i) });
    } 
    getPageCache().put("visibleValue", toByteSerialized(visibleValue));
  }

  
  /**
   * Sets the permission flag to "1" when any loaded row has a non-zero template id in the user's
   * no-access or read-only permission classes, otherwise "0".
   */
  public void initDataPerm(Map<Integer, List<DynamicObject>> viewData) {
    Set<Long> permClassIds = PermClassCache.getPermClassIds(getModelId(), "bcm_templateentity", new DataTypeEnum[] { DataTypeEnum.NO, DataTypeEnum.READ });
    if (viewData.values().stream().flatMap(e -> e.stream())
      .anyMatch(e -> (e.getLong("entryentity.template.id") != 0L && permClassIds.contains(Long.valueOf(e.getLong("entryentity.template.id")))))) {
      getPageCache().put("dataNoPermFlag", "1");
    } else {
      getPageCache().put("dataNoPermFlag", "0");
    } 
  }


  
  /**
   * Rebuilds every grid from a saved mapping's rows: group visibility and titles, row fields, both
   * texts and the "setDimension" cache; base info and status come from the first non-empty group's
   * first row.
   */
  public void viewDimensionInfo(Long id, Map<Integer, List<DynamicObject>> viewData) {
    IPageCache pageCache = getPageCache();
    Map<String, String> cache = new HashMap<>();
    cache.put("viewId", id.toString());
    
    initDataPerm(viewData);
    
    boolean isShowName = "name".equals(pageCache.get("showStyle_key"));
    // The display list is picked by the current style, so a reload keeps what the user chose to
    // show.
    List<String> selectDims = isShowName ? (List<String>)deSerializedBytes(pageCache.get("selectnames_cache_key")) : (List<String>)deSerializedBytes(pageCache.get("selectnumbers_cache_key"));
    boolean[] visibleValue = new boolean[10];
    boolean isCacheBaseInfo = false;
    Map<String, String> groupNames = new HashMap<>();
    Map<String, Map<String, Object>> setDimensionMap = new LinkedHashMap<>();
    
    // Decides whether setRowDataCache puts the my company member into each cached selection.
    boolean isSpptMyCompany = DimensionServiceHelper.existsMyCompanyDim(getModelId());
    for (int i = 1; i <= 10; i++) {
      List<DynamicObject> list = viewData.get(Integer.valueOf(i));
      // Empty groups get hidden tabs and default titles so they can be added back by bar_addgroup.
      if (list == null || list.isEmpty()) {
        visibleValue[i - 1] = false;
        groupNames.put(String.valueOf(i), this.groupNames_default[i - 1]);
      } else {
        visibleValue[i - 1] = true;
        // The header fields read here repeat on every row of the query, so the first non-empty
        // group is enough; that group also becomes the active tab.
        if (!isCacheBaseInfo) {
          isCacheBaseInfo = true;
          Map<String, Object> baseInfo = new HashMap<>(16);
          baseInfo.put("name", list.get(0).getString("name"));
          baseInfo.put("number", list.get(0).getString("number"));
          baseInfo.put("description", list.get(0).getString("description"));
          baseInfo.putAll(getApplyInfo(id));
          cache.put("baseInfo", toByteSerialized(baseInfo));
          setDisplayContent(list.get(0).getBoolean("status") ? OpItemEnum.ENABLE
              .getName() : OpItemEnum.DISABLE.getName());

          
          cache.put("editStatus", list.get(0).getString("status"));
          cache.put("current_tabindex", String.valueOf(i));
        } 
        // The grid is cleared and given exactly as many rows as the group has, so row j matches
        // list item j.
        getModel().deleteEntryData("entity" + i);
        getModel().batchCreateNewEntryRow("entity" + i, list.size());

        
        String groupName = list.get(0).getString("entryentity.groupname");
        TabPage page = (TabPage)getControl("tabpageap" + i);
        page.setText(new LocaleString(groupName));
        groupNames.put(String.valueOf(i), groupName);
        
        for (int j = 0; j < list.size(); j++) {
          DynamicObject linkage = list.get(j);
          DynamicObject toView = getModel().getEntryRowEntity("entity" + i, j);
          StringBuilder showText = new StringBuilder();
          StringBuilder dimShow = new StringBuilder();
          toView.set("id", Long.valueOf(linkage.getLong("entryentity.id")));
          String linkagetype = linkage.getString("entryentity.linkagetype");
          toView.set("linkagetype" + i, linkagetype);
          // Weight and operator are editable only on rows whose linkage type is not source.
          getView().setEnable(Boolean.valueOf(!LinkageTypeEnum.SOURCE.getIndex().equals(linkagetype)), j, new String[] { "weight" + i, "operator" + i });

          
          toView.set("weight" + i, Integer.valueOf(linkage.getInt("entryentity.weight")));
          toView.set("operator" + i, linkage.getString("entryentity.operator"));
          toView.set("template" + i, linkage.getString("entryentity.template.id"));
          toView.set("account" + i, linkage.getString("entryentity.account.id"));
          toView.set("audittrial" + i, linkage.getString("entryentity.audittrial.id"));
          toView.set("changetype" + i, linkage.getString("entryentity.changetype.id"));
          toView.set("mycompany" + i, linkage.getString("entryentity.mycompany.id"));
          toView.set("intercompany" + i, linkage.getString("entryentity.intercompany.id"));
          toView.set("accountrange" + i, Integer.valueOf(linkage.getInt("entryentity.accountrange")));
          toView.set("audittrialrange" + i, Integer.valueOf(linkage.getInt("entryentity.audittrialrange")));
          toView.set("changetyperange" + i, Integer.valueOf(linkage.getInt("entryentity.changetyperange")));
          toView.set("mycompanyrange" + i, Integer.valueOf(linkage.getInt("entryentity.mycompanyrange")));
          toView.set("intercompanyrange" + i, Integer.valueOf(linkage.getInt("entryentity.intercompanyrange")));
          toView.set("multigaap" + i, linkage.getString("entryentity.multigaap.id"));

          
          // Account text is always added; a stored range of 10 selects the single-member format,
          // any other value the lower-detail-members format.
          showText.append(String.format((linkage.getInt("entryentity.accountrange") == 10) ? "【%1$s！%2$s】 " : 

                ResManager.loadKDString("【%1$s！%2$s的所有下级明细成员】 ", 
                  "LinkageMappingAddPlugin_50", "fi-bcm-formplugin", new Object[0]), new Object[] { 
                  
                  isShowName ? DimTypesEnum.ACCOUNT.getName() : DimTypesEnum.ACCOUNT.getNumber(), 
                  
                  isShowName ? linkage.getString("entryentity.account.name") : linkage.getString("entryentity.account.number")
                }));

          
          // dimshow always uses names, whatever the display style.
          dimShow.append(String.format((linkage
                .getInt("entryentity.accountrange") == 10) ? "【%1$s！%2$s】 " : 
                
                ResManager.loadKDString("【%1$s！%2$s的所有下级明细成员】 ", 
                  "LinkageMappingAddPlugin_50", "fi-bcm-formplugin", new Object[0]), new Object[] { 
                  DimTypesEnum.ACCOUNT.getName(), 
                  linkage.getString("entryentity.account.name") }));
          

          
          // Audit trail, change type, my company and intercompany are added to both texts only
          // when listed in the display list.
          if (selectDims.contains(DimTypesEnum.AUDITTRIAL.getNumber())) {
            showText.append(String.format((linkage.getInt("entryentity.audittrialrange") == 10) ? "【%1$s！%2$s】 " : 

                  ResManager.loadKDString("【%1$s！%2$s的所有下级明细成员】 ", 
                    "LinkageMappingAddPlugin_50", "fi-bcm-formplugin", new Object[0]), new Object[] { 
                    
                    isShowName ? DimTypesEnum.AUDITTRIAL.getName() : DimTypesEnum.AUDITTRIAL.getNumber(), 
                    
                    isShowName ? linkage
                    .getString("entryentity.audittrial.name") : linkage.getString("entryentity.audittrial.number")
                  }));


            
            dimShow.append(String.format((linkage.getInt("entryentity.audittrialrange") == 10) ? "【%1$s！%2$s】 " : 

                  ResManager.loadKDString("【%1$s！%2$s的所有下级明细成员】 ", 
                    "LinkageMappingAddPlugin_50", "fi-bcm-formplugin", new Object[0]), new Object[] { DimTypesEnum.AUDITTRIAL
                    
                    .getName(), linkage.getString("entryentity.audittrial.name") }));
          } 



          
          if (selectDims.contains(DimTypesEnum.CHANGETYPE.getNumber())) {
            showText.append(String.format((linkage.getInt("entryentity.changetyperange") == 10) ? "【%1$s！%2$s】 " : 

                  ResManager.loadKDString("【%1$s！%2$s的所有下级明细成员】 ", 
                    "LinkageMappingAddPlugin_50", "fi-bcm-formplugin", new Object[0]), new Object[] { 
                    
                    isShowName ? DimTypesEnum.CHANGETYPE.getName() : DimTypesEnum.CHANGETYPE.getNumber(), 
                    
                    isShowName ? linkage
                    .getString("entryentity.changetype.name") : linkage.getString("entryentity.changetype.number")
                  }));


            
            dimShow.append(String.format((linkage.getInt("entryentity.changetyperange") == 10) ? "【%1$s！%2$s】 " : 

                  ResManager.loadKDString("【%1$s！%2$s的所有下级明细成员】 ", 
                    "LinkageMappingAddPlugin_50", "fi-bcm-formplugin", new Object[0]), new Object[] {
                    DimTypesEnum.CHANGETYPE.getName(), linkage.getString("entryentity.changetype.name") }));
          } 



          
          if (selectDims.contains(DimTypesEnum.MYCOMPANY.getNumber())) {
            showText.append(String.format((linkage.getInt("entryentity.mycompanyrange") == 10) ? "【%1$s！%2$s】 " : 

                  ResManager.loadKDString("【%1$s！%2$s的所有下级明细成员】 ", 
                    "LinkageMappingAddPlugin_50", "fi-bcm-formplugin", new Object[0]), new Object[] { 
                    
                    isShowName ? DimTypesEnum.MYCOMPANY.getName() : DimTypesEnum.MYCOMPANY.getNumber(), 
                    
                    isShowName ? linkage
                    .getString("entryentity.mycompany.name") : linkage.getString("entryentity.mycompany.number")
                  }));


            
            dimShow.append(String.format((linkage.getInt("entryentity.mycompanyrange") == 10) ? "【%1$s！%2$s】 " : 

                  ResManager.loadKDString("【%1$s！%2$s的所有下级明细成员】 ", 
                    "LinkageMappingAddPlugin_50", "fi-bcm-formplugin", new Object[0]), new Object[] {
                    DimTypesEnum.MYCOMPANY.getName(), linkage.getString("entryentity.mycompany.name") }));
          } 



          
          if (selectDims.contains(DimTypesEnum.INTERCOMPANY.getNumber())) {
            showText.append(String.format((linkage.getInt("entryentity.intercompanyrange") == 10) ? "【%1$s！%2$s】 " : 

                  ResManager.loadKDString("【%1$s！%2$s的所有下级明细成员】 ", 
                    "LinkageMappingAddPlugin_50", "fi-bcm-formplugin", new Object[0]), new Object[] { 
                    
                    isShowName ? DimTypesEnum.INTERCOMPANY.getName() : DimTypesEnum.INTERCOMPANY.getNumber(), 
                    
                    isShowName ? linkage
                    .getString("entryentity.intercompany.name") : linkage.getString("entryentity.intercompany.number")
                  }));


            
            dimShow.append(String.format((linkage.getInt("entryentity.intercompanyrange") == 10) ? "【%1$s！%2$s】 " : 

                  ResManager.loadKDString("【%1$s！%2$s的所有下级明细成员】 ", 
                    "LinkageMappingAddPlugin_50", "fi-bcm-formplugin", new Object[0]), new Object[] {
                    DimTypesEnum.INTERCOMPANY.getName(), linkage.getString("entryentity.intercompany.name") }));
          } 



          
          // Multi-GAAP always uses the lower-detail-members format, whatever its stored range.
          if (selectDims.contains(DimTypesEnum.MULTIGAAP.getNumber())) {
            showText.append(String.format(
                  ResManager.loadKDString("【%1$s！%2$s的所有下级明细成员】 ", 
                    "LinkageMappingAddPlugin_50", "fi-bcm-formplugin", new Object[0]), new Object[] { 
                    
                    isShowName ? DimTypesEnum.MULTIGAAP.getName() : DimTypesEnum.MULTIGAAP.getNumber(), 
                    
                    isShowName ? linkage
                    .getString("entryentity.multigaap.name") : linkage.getString("entryentity.multigaap.number")
                  }));


            
            dimShow.append(String.format(
                  ResManager.loadKDString("【%1$s！%2$s的所有下级明细成员】 ", 
                    "LinkageMappingAddPlugin_50", "fi-bcm-formplugin", new Object[0]), new Object[] {
                    DimTypesEnum.MULTIGAAP.getName(), linkage.getString("entryentity.multigaap.name") }));
          } 

          
          // Ids and ranges of all six user-defined slots are copied even when empty; only non-zero
          // ids add text.
          for (int k = 1; k <= 6; k++) {
            long userdefinedId = linkage.getLong("entryentity.userdefined" + k + ".id");
            toView.set("userdefined" + k + i, Long.valueOf(userdefinedId));
            toView.set("userdefinedrange" + k + i, Integer.valueOf(linkage.getInt("entryentity.userdefinedrange" + k)));

            
            if (userdefinedId != 0L) {
              // The dimension is found by the number of the member's dimension, so its display
              // name and number come from the cached metadata.
              Map<String, Object> dimensionInfo = getDimensionInfo(linkage.getString("entryentity.userdefined" + k + ".dimension.number"));
              if (selectDims.contains(dimensionInfo.get("number"))) {
                showText.append(String.format((linkage.getInt("entryentity.userdefinedrange" + k) == 10) ? "【%1$s！%2$s】 " : 

                      ResManager.loadKDString("【%1$s！%2$s的所有下级明细成员】 ", 
                        "LinkageMappingAddPlugin_50", "fi-bcm-formplugin", new Object[0]), new Object[] { 
                        
                        isShowName ? dimensionInfo.get("name") : dimensionInfo.get("number"), 
                        
                        isShowName ? linkage
                        .getString("entryentity.userdefined" + k + ".name") : linkage
                        .getString("entryentity.userdefined" + k + ".number")
                      }));
              }



              
              dimShow.append(String.format((linkage.getInt("entryentity.userdefinedrange" + k) == 10) ? "【%1$s！%2$s】 " : 

                    ResManager.loadKDString("【%1$s！%2$s的所有下级明细成员】 ", 
                      "LinkageMappingAddPlugin_50", "fi-bcm-formplugin", new Object[0]), new Object[] {
                      dimensionInfo.get("name"), linkage.getString("entryentity.userdefined" + k + ".name") }));
            } 
          } 
          
          toView.set("showtext" + i, showText.toString());
          toView.set("dimshow" + i, dimShow.toString());

          
          // Caches the row's selection so a later style switch or group deletion can rebuild its
          // text.
          setRowDataCache(setDimensionMap, i, j, linkage, isSpptMyCompany);
        } 
      } 
      // Each grid is refreshed after it is filled, hidden or empty ones included.
      getView().updateView("entity" + i);
    } 
    setTabPageApVisible(visibleValue);
    cache.put("groupNames_key", toByteSerialized(groupNames));

    
    cache.put("setDimension", toByteSerialized(setDimensionMap));
    // All entries gathered in the cache map are written in one put at the end.
    pageCache.put(cache);
  }

  
  /**
   * Reads the scenarios and apply entities of a saved mapping into serialized lists of maps, the
   * same format saveLinkageMapping reads back from base info.
   */
  public Map<String, String> getApplyInfo(Long id) {
    Map<String, String> result = new HashMap<>(16);
    QFBuilder qb = new QFBuilder("id", "=", id);
    
    // One load with only the fields needed by the two lists below.
    DynamicObject dyns = BusinessDataServiceHelper.loadSingle("bcm_linkagemapping", "id,scenarios,scenarios.isexcept,scenarios.scenariomeb,scenarios.scenarioscope,applyentity,applyentity.entityisexcept,applyentity.entitymeb,applyentity.property,applyentity.propertyvalue,applyentity.entityrange", qb.toArray());
    if (dyns != null && dyns.getDynamicObjectCollection("scenarios") != null) {
      List<Map<String, Object>> sceneItems = new ArrayList<>(16);
      dyns.getDynamicObjectCollection("scenarios")
        .forEach(dy -> sceneItems.add(MapInitHelper.ofMap(new Object[] { "id", Long.valueOf(dy.getLong("scenariomeb.id")), "scope", dy.getString("scenarioscope"), "isexcept", dy.getString("isexcept") })));
      
      result.put("scenarioset", toByteSerialized(sceneItems));
    } 
    if (dyns != null && dyns.getDynamicObjectCollection("applyentity") != null) {
      List<Map<String, Object>> entityItems = new ArrayList<>(16);
      
      // An entity row keeps the member id, or the property value id when the member id is 0; pid
      // is the property id, and saveLinkageMapping uses pid 0 to tell the two kinds apart.
      dyns.getDynamicObjectCollection("applyentity")
        .forEach(dy -> entityItems.add(MapInitHelper.ofMap(new Object[] { "id", Long.valueOf((dy.getLong("entitymeb.id") == 0L) ? dy
              .getLong("propertyvalue.id") : dy
              
              .getLong("entitymeb.id")), "scope", dy
              
              .getString("entityrange"), "isexcept", dy
              .getString("entityisexcept"), "pid", Long.valueOf(dy
                .getLong("property.id")) })));
      result.put("applyentity", toByteSerialized(entityItems));
    } 
    return result;
  }



  
  /**
   * Builds the dimension-number to member-number map for one loaded row, the same shape setRowText
   * takes, and caches it under group index plus row.
   */
  public void setRowDataCache(Map<String, Map<String, Object>> setDimensionMap, int tabIndex, int rowIndex, DynamicObject linkage, boolean isSpptMyCompany) {
    Map<String, String> showDimmembers = new HashMap<>();

    
    showDimmembers.put(linkage.getString("entryentity.account.dimension.number"), linkage.getString("entryentity.account.number"));
    // Change type, audit trail and my company members are included only when the model has those
    // dimensions.
    if (isExistChangeTypeDimension()) {
      showDimmembers.put(linkage.getString("entryentity.changetype.dimension.number"), linkage.getString("entryentity.changetype.number"));
    }
    if (isExistAuditTrailDimension()) {
      showDimmembers.put(linkage.getString("entryentity.audittrial.dimension.number"), linkage.getString("entryentity.audittrial.number"));
    }
    if (isSpptMyCompany) {
      showDimmembers.put(linkage
          .getString("entryentity.mycompany.dimension.number"), linkage
          .getString("entryentity.mycompany.number"));
    }
    showDimmembers.put(linkage.getString("entryentity.intercompany.dimension.number"), linkage.getString("entryentity.intercompany.number"));

    
    showDimmembers.put(linkage.getString("entryentity.multigaap.dimension.number"), linkage.getString("entryentity.multigaap.number"));
    
    for (int i = 1; i <= 6; i++) {
      long userdefinedId = linkage.getLong("entryentity.userdefined" + i + ".id");
      if (userdefinedId != 0L) {
        showDimmembers.put(linkage
            .getString("entryentity.userdefined" + i + ".dimension.number"), linkage
            .getString("entryentity.userdefined" + i + ".number"));
      }
    } 
    // Removes an entry keyed by null, which any of the puts above produces when getString gives
    // null for the dimension number.
    showDimmembers.remove(null);

    
    Map<String, Object> map = new HashMap<>();
    map.put("currentTabIndex", Integer.valueOf(tabIndex));
    map.put("selectRow", Integer.valueOf(rowIndex));
    map.put("showDimmembers", showDimmembers);
    setDimensionMap.put(String.valueOf(tabIndex) + rowIndex, map);
  }

  
  /**
   * Loads every row of one mapping and groups them by group number, keeping query order inside
   * each group; viewDimensionInfo reads groups 1..10 only.
   */
  private Map<Integer, List<DynamicObject>> queryById(long id) {
    DynamicObjectCollection linkageMappings = LinkageMappingServiceHelper.queryById(id);
    
    Map<Integer, List<DynamicObject>> map = new HashMap<>();
    linkageMappings.forEach(link -> {
          int groupnum = link.getInt("entryentity.groupnum");
          
          List<DynamicObject> list = map.get(Integer.valueOf(groupnum));
          if (list == null) {
            list = new ArrayList<>();
            map.put(Integer.valueOf(groupnum), list);
          } 
          
          list.add(link);
        });
    return map;
  }


  
  /**
   * Saves the grids as one mapping: base info, scenarios, apply entities, effective period and one
   * entry per row with text in visible groups, after checking linkage type, weights, the two-group
   * minimum and template permissions.
   */
  public boolean saveLinkageMapping() {
    // The modifier is a bos_user object holding only the current user's id and name.
    DynamicObject modifier = BusinessDataServiceHelper.newDynamicObject("bos_user");
    modifier.set("id", RequestContext.get().getUserId());
    modifier.set("name", RequestContext.get().getUserName());

    
    IPageCache pageCache = getPageCache();

    
    long modelId = getModelId();
    // Base info must be cached with number and name; it comes from the caller, the base info form
    // or a loaded mapping.
    Map<String, Object> baseInfo = (Map<String, Object>)deSerializedBytes(pageCache.get("baseInfo"));
    String number = baseInfo.get("number").toString();
    String name = baseInfo.get("name").toString();
    // Every save stores status "0", so a saved mapping stays disabled until bar_enable.
    String status = "0";
    
    DynamicObject linkageMapping = getCurrentLinkage();
    // For a new mapping the number must not yet be used in this model; for an existing one the
    // number is not checked again.
    if (linkageMapping == null) {
      linkageMapping = BusinessDataServiceHelper.newDynamicObject("bcm_linkagemapping");
      
      QFilter[] array = (new QFBuilder("model", "=", Long.valueOf(modelId))).add("number", "=", number).toArray();
      if (QueryServiceHelper.exists("bcm_linkagemapping", array)) {
        getView().showTipNotification(String.format(
              ResManager.loadKDString("编码“%s”已存在。", "LinkageMappingAddPlugin_30", "fi-bcm-formplugin", new Object[0]), new Object[] { number }));

        
        return false;
      } 
    } 
    int effectiveGroupNum = 0;
    linkageMapping.set("model", Long.valueOf(modelId));
    linkageMapping.set("number", number);
    linkageMapping.set("name", baseInfo.get("name"));
    linkageMapping.set("status", status);
    linkageMapping.set("description", baseInfo.get("description"));
    linkageMapping.set("modifier", modifier);
    linkageMapping.set("modifytime", TimeServiceHelper.now());
    
    // Scenarios are replaced only when base info carries a scenario list; without one the stored
    // scenarios stay.
    if (baseInfo.get("scenarioset") != null) {
      List<Map<String, Object>> selecteditems = (List<Map<String, Object>>)deSerializedBytes(baseInfo.get("scenarioset").toString());
      DynamicObjectCollection scenarios = linkageMapping.getDynamicObjectCollection("scenarios");
      scenarios.clear();
      if (CollectionUtils.isNotEmpty(selecteditems)) {
        for (int i = 0; i < selecteditems.size(); i++) {
          Map<String, Object> item = selecteditems.get(i);
          DynamicObject scenario = scenarios.addNew();
          scenario.set("scenariomeb_id", (Long)item.get("id"));
          scenario.set("scenarioscope", (String)item.get("scope"));
          scenario.set("isexcept", (String)item.get("isexcept"));
        } 
      }
    } 
    // Apply entities are always cleared and then refilled from base info when it has any.
    DynamicObjectCollection applyentity = linkageMapping.getDynamicObjectCollection("applyentity");
    applyentity.clear();
    if (baseInfo.get("applyentity") != null) {
      List<Map<String, Object>> selecteditems = (List<Map<String, Object>>)deSerializedBytes(baseInfo.get("applyentity").toString());
      if (CollectionUtils.isNotEmpty(selecteditems)) {
        for (int i = 0; i < selecteditems.size(); i++) {
          Map<String, Object> item = selecteditems.get(i);
          DynamicObject entityItem = applyentity.addNew();
          if (LongUtil.toLong(item.get("pid")).longValue() == 0L) {
            entityItem.set("entitymeb_id", LongUtil.toLong(item.get("id")));
          } else {
            entityItem.set("propertyvalue_id", LongUtil.toLong(item.get("id")));
            entityItem.set("property_id", LongUtil.toLong(item.get("pid")));
          } 
          entityItem.set("entityrange", (String)item.get("scope"));
          entityItem.set("entityisexcept", (String)item.get("isexcept"));
        } 
      }
    } 
    EffectiveYearPeriodUtil.saveEffectiveInfo(linkageMapping, (Map)baseInfo.get("effective"));

    
    DynamicObjectCollection entryentitys = linkageMapping.getDynamicObjectCollection("entryentity");
    // Entries are rebuilt from scratch on each save, so rows removed in the grids disappear from
    // the record.
    entryentitys.clear();
    DynamicObjectType entryType = entryentitys.getDynamicObjectType();

    
    Map<String, String> groupNames = (Map<String, String>)deSerializedBytes(pageCache.get("groupNames_key"));
    
    boolean[] visibleValue = (boolean[])deSerializedBytes(getPageCache().get("visibleValue"));
    Map<Integer, List<Integer>> toDelete = new HashMap<>();
    
    // Only visible groups are saved; rows in hidden grids are ignored.
    for (int i = 1; i <= 10; i++) {
      if (visibleValue[i - 1]) {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entity" + i);
        
        int targetWeight = 0;
        boolean isEffective = false;
        String groupName = groupNames.get(String.valueOf(i));
        for (int j = 0; j < entryEntity.size(); j++) {
          DynamicObject dy = entryEntity.get(j);
          Object showtext = dy.get("showtext" + i);
          // A row counts only when its showtext is non-blank; its seq is its 1-based grid
          // position, so blank rows leave gaps in seq.
          if (showtext != null && !StringUtils.isBlank(showtext.toString())) {
            DynamicObject entry = new DynamicObject(entryType);
            entry.set("groupnum", Integer.valueOf(i));
            entry.set("groupname", groupName);
            entry.set("seq", Integer.valueOf(j + 1));
            entry.set("operator", dy.get("operator" + i));
            
            String linkagetype = dy.getString("linkagetype" + i);
            // A row with text but no linkage type stops the save with a tip naming the group and
            // 1-based row.
            if (linkagetype == null) {
              getView().showTipNotification(String.format(
                    ResManager.loadKDString("请选择分组“%1$s“第 %2$d行联动类型。", 
                      "LinkageMappingAddPlugin_32", "fi-bcm-formplugin", new Object[0]), new Object[] { groupName, Integer.valueOf(j + 1) }));
              
              return false;
            } 
            entry.set("linkagetype", linkagetype);

            
            int weight = dy.getInt("weight" + i);
            // All and target rows need a non-zero weight; source rows are saved with weight 0
            // whatever the grid shows.
            if (LinkageTypeEnum.ALL.getIndex().equals(linkagetype) || 
              LinkageTypeEnum.TARGET.getIndex().equals(linkagetype)) {
              if (weight == 0) {
                getView().showTipNotification(String.format(
                      ResManager.loadKDString("请选择分组“%1$s“第 %2$d行权重值。", 
                        "LinkageMappingAddPlugin_35", "fi-bcm-formplugin", new Object[0]), new Object[] { groupName, Integer.valueOf(j + 1) }));
                
                return false;
              } 
              targetWeight += weight;
            } else {
              weight = 0;
            } 
            
            entry.set("weight", Integer.valueOf(weight));
            entry.set("template", Long.valueOf(dy.getLong("template" + i)));
            entry.set("account", Long.valueOf(dy.getLong("account" + i)));
            entry.set("audittrial", Long.valueOf(dy.getLong("audittrial" + i)));
            entry.set("changetype", Long.valueOf(dy.getLong("changetype" + i)));
            entry.set("mycompany", Long.valueOf(dy.getLong("mycompany" + i)));
            entry.set("intercompany", Long.valueOf(dy.getLong("intercompany" + i)));

            
            entry.set("multigaap", Long.valueOf(dy.getLong("multigaap" + i)));
            
            for (int k = 1; k <= 6; k++) {
              entry.set("userdefined" + k, Long.valueOf(dy.getLong("userdefined" + k + i)));
              entry.set("userdefinedrange" + k, Integer.valueOf(dy.getInt("userdefinedrange" + k + i)));
            } 
            entry.set("accountrange", Integer.valueOf(dy.getInt("accountrange" + i)));
            entry.set("audittrialrange", Long.valueOf(dy.getLong("audittrialrange" + i)));
            entry.set("changetyperange", Integer.valueOf(dy.getInt("changetyperange" + i)));
            entry.set("mycompanyrange", Integer.valueOf(dy.getInt("mycompanyrange" + i)));
            entry.set("intercompanyrange", Integer.valueOf(dy.getInt("intercompanyrange" + i)));

            
            // dimshow is stored from the row's dimshow field, which holds names whatever the
            // display mode in effect at save time.
            entry.set("dimshow", dy.get("dimshow" + i));
            
            entryentitys.add(entry);
            
            isEffective = true;
            
            continue;
          } 
          // Blank rows are remembered per group and deleted only after every check has passed.
          List<Integer> nullValueRowIndexs = toDelete.get(Integer.valueOf(i));
          if (nullValueRowIndexs == null) {
            nullValueRowIndexs = new ArrayList<>();
            toDelete.put(Integer.valueOf(i), nullValueRowIndexs);
          } 
          
          nullValueRowIndexs.add(Integer.valueOf(j));
        } 
        if (isEffective) {
          effectiveGroupNum++;
        }
      } 
    } 
    
    // Fewer than two groups with text fails: with groups 1 and 2 visible but only group 1 filled,
    // the count is 1.
    if (effectiveGroupNum < 2) {
      getView().showTipNotification(ResManager.loadKDString("至少需要配置两组有效的数据。", "LinkageMappingAddPlugin_39", "fi-bcm-formplugin", new Object[0]));

      
      return false;
    } 
    // Entries using a template in the user's no-access or read-only classes block the save; the
    // tip lists each group and template pair once.
    Set<Long> noPerms = PermClassCache.getPermClassIds(getModelId(), "bcm_templateentity", new DataTypeEnum[] { DataTypeEnum.NO, DataTypeEnum.READ });
    List<DynamicObject> collect = entryentitys.stream()
      .filter(e -> (e.getLong("template") != 0L && noPerms.contains(Long.valueOf(e.getLong("template")))))
      .collect(Collectors.toList());
    if (!collect.isEmpty()) {
      Set<Long> templateIds = collect.stream().map(e -> Long.valueOf(e.getLong("template"))).collect(Collectors.toSet());
      Map<Long, String> tmpMap = QueryServiceHelper.query("bcm_templateentity", "id,number,name", new QFilter[] { new QFilter("id", "in", templateIds) })
        .stream().collect(Collectors.toMap(k1 -> Long.valueOf(k1.getLong("id")), v -> v.getString("name")));

      
      String msg = ResManager.loadKDString("%1$s关联的模板“%2$s”无操作权限。", 
          "LinkageMappingAddPlugin_48", "fi-bcm-formplugin", new Object[0]);
      String errorMsg = collect.stream().map(e -> String.format(msg, new Object[] { e.getString("groupname"), tmpMap.get(Long.valueOf(e.getLong("template"))) }))
        .collect(Collectors.toSet()).stream().collect(Collectors.joining("\n"));
      getView().showTipNotification(errorMsg);
      return false;
    } 
    // Blank rows are removed from the grids by their indexes from before deletion, all of a
    // group's rows in one call.
    toDelete.forEach((groupIdx, nullValueRowIndexs) -> {
          int[] del = new int[nullValueRowIndexs.size()];
          for (int m = 0; m < del.length; m++) {
            del[m] = nullValueRowIndexs.get(m).intValue();
          }
          getModel().deleteEntryRows("entity" + groupIdx, del);
        });
    SaveServiceHelper.save(new DynamicObject[] { linkageMapping });
    Map<String, String> batchCache = new HashMap<>();
    // The saved mapping's id becomes viewId, so getCurrentLinkage later loads this record.
    batchCache.put("viewId", linkageMapping.getString("id"));
    
    // A newly saved id is added to the navigation list so previous and next can reach it.
    List<Long> ids = (List<Long>)deSerializedBytes(pageCache.get("ids_key"));
    if (!ids.contains(Long.valueOf(linkageMapping.getLong("id")))) {
      ids.add(Long.valueOf(linkageMapping.getLong("id")));
      batchCache.put("ids_key", toByteSerialized(ids));
    } 
    batchCache.put("editStatus", status);
    batchCache.put("baseInfo", toByteSerialized(baseInfo));
    pageCache.put(batchCache);
    // The status shown matches the "0" just saved.
    setDisplayContent(("0".equals(status)) ? OpItemEnum.DISABLE.getName() : OpItemEnum.ENABLE.getName());
    setIsChange(false);
    writeOperationLog(getOperationSave(), number, name, getOperationStstusSuccess());
    return true;
  }

  
  protected boolean isTemplatePlugin() {
    return false;
  }
  
  /**
   * Returns null when no template has this id; the id must parse as a long.
   */
  public TemplateModel loadTreeClick(String selectedNodeId) {
    if (!QueryServiceHelper.exists("bcm_templateentity", Long.valueOf(selectedNodeId))) {
      return null;
    }
    DynamicObject templateInfo = BusinessDataServiceHelper.loadSingle(selectedNodeId, "bcm_templateentity");
    TemplateModel template = new TemplateModel();
    template.loadDynaObj2Model(templateInfo);
    // Also stores an empty map in the cache under the template id.
    initPageviewPanelValues(selectedNodeId);
    return template;
  }


  
  /**
   * Resets the page to a new mapping with the given base info: default titles, three blank rows
   * per grid, tabs 1 and 2 visible, tab 1 active, and no cached selections or viewId.
   */
  private void clearShowData(Map<String, Object> returnData) {
    IPageCache pageCache = getPageCache();
    Map<String, String> batchCache = new HashMap<>();
    batchCache.put("baseInfo", toByteSerialized(returnData));
    batchCache.put("current_tabindex", "1");
    Map<String, String> groupNames = new HashMap<>(10);
    for (int i = 1; i <= 10; i++) {
      TabPage page = (TabPage)getControl("tabpageap" + i);
      page.setText(new LocaleString(this.groupNames_default[i - 1]));
      groupNames.put(String.valueOf(i), this.groupNames_default[i - 1]);
      getModel().deleteEntryData("entity" + i);
      getModel().batchCreateNewEntryRow("entity" + i, 3);
    } 
    getView().updateView();
    setDisplayContent("");
    setTabPageApVisible(new boolean[] { true, true, false, false, false, false, false, false, false, false });
    setSelect("1");
    batchCache.put("groupNames_key", toByteSerialized(groupNames));
    pageCache.remove("setDimension");
    pageCache.remove("viewId");
    pageCache.put(batchCache);
  }


  
  /**
   * Activates the tab of the given group index string, e.g. "3" selects tabpageap3.
   */
  public void setSelect(String currentTabIndex) {
    Tab tab = (Tab)getControl("tabap");
    tab.activeTab("tabpageap" + currentTabIndex);
  }



  
  /**
   * Puts an empty serialized map into the cache under the node id.
   */
  public void initPageviewPanelValues(String selectedNodeId) {
    IPageCache pageCache = getPageCache();

    
    Map<String, String> allDims = new HashMap<>();
    pageCache.put(selectedNodeId, toByteSerialized(allDims));
  }

  
  /**
   * Builds a status bar model only when status is not null.
   */
  public void setDisplayContent(String status) {
    if (status != null) {
      StatusBarModel statusBarModel = new StatusBarModel();
      statusBarModel.setStatus(status);
    } 
  }

  
  /**
   * Any property change sets the dirty flag; a linkage type change resets the cached row's weight
   * and operator and enables or disables their controls.
   */
  public void propertyChanged(PropertyChangedArgs e) {
    String propName = e.getProperty().getName();
    setIsChange(true);
    if (propName.contains("linkagetype")) {
      IPageCache pageCache = getPageCache();
      int currentTabIndex = Integer.parseInt(pageCache.get("current_tabindex"));
      // The row comes from the last row click, not from the change event.
      int selectTableRow = Integer.parseInt(pageCache.get("select_table_row"));
      
      String linkagetype = (String)getModel().getValue("linkagetype" + currentTabIndex, selectTableRow);
      // Source rows carry no weight or operator.
      if (LinkageTypeEnum.SOURCE.getIndex().equals(linkagetype)) {
        
        getModel().setValue("weight" + currentTabIndex, Integer.valueOf(0), selectTableRow);
        
        getModel().setValue("operator" + currentTabIndex, null, selectTableRow);
      } else {
        // A non-source row with weight 0 gets the weight still free in its group; the operator is
        // set to 1.
        int weight = ((Integer)getModel().getValue("weight" + currentTabIndex, selectTableRow)).intValue();
        if (weight == 0) {
          getModel().setValue("weight" + currentTabIndex, Integer.valueOf(calculateCurrentWeight(currentTabIndex)), selectTableRow);
        }
        getModel().setValue("operator" + currentTabIndex, Integer.valueOf(1), selectTableRow);
      } 
      
      getView().setEnable(Boolean.valueOf(!LinkageTypeEnum.SOURCE.getIndex().equals(linkagetype)), selectTableRow, new String[] { "weight" + currentTabIndex, "operator" + currentTabIndex });
    } 
  }

  
  /**
   * Returns 100 minus the sum of all weights in the group, never below 0: weights 30, 50 and 0
   * give 20; weights 70 and 50 give 0.
   */
  public int calculateCurrentWeight(int currentTabIndex) {
    DynamicObjectCollection entryEntity = getModel().getEntryEntity("entity" + currentTabIndex);
    int result = 100;
    for (DynamicObject row : entryEntity) {
      int rowWeight = row.getInt("weight" + currentTabIndex);
      result -= rowWeight;
    } 
    return Math.max(result, 0);
  }

  
  /**
   * "1" marks unsaved edits and null clears the flag; beforeClosed and updateStatus test for a
   * non-null value.
   */
  public void setIsChange(boolean isChange) {
    if (isChange) {
      getPageCache().put("changedatasave", "1");
    } else {
      getPageCache().put("changedatasave", null);
    } 
  }

  
  /**
   * With unsaved edits the close is cancelled and the user is asked whether to save;
   * confirmCallBack's "change2save_comfirm" branch closes the page after the answer.
   */
  public void beforeClosed(BeforeClosedEvent e) {
    super.beforeClosed(e);
    if (getPageCache().get("changedatasave") != null) {
      e.setCancel(true);
      getView().showConfirm(
          ResManager.loadKDString("数据已修改，是否要保存？", "LinkageMappingAddPlugin_42", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo, 
          new ConfirmCallBackListener("change2save_comfirm", this));
    } 
  }


  
  /**
   * Opens the given form inside the container named by tab, on a page id from getPageIdAndCache,
   * passing the model, the caller's templateId and flags such as isOpenSelectCellAction.
   */
  public void showFromView(String tab, String form) {
    FormShowParameter formShowParameter = new FormShowParameter();
    formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
    formShowParameter.getOpenStyle().setTargetKey(tab);
    formShowParameter.setFormId(form);
    formShowParameter.setPageId(getPageIdAndCache(getPageCache(), form, true));
    formShowParameter.setCustomParam("model", getModelId());
    formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
    formShowParameter.setCustomParam("notshoworgtab", Boolean.valueOf(false));
    formShowParameter.setCustomParam("iscross", Boolean.valueOf(true));
    formShowParameter.setCustomParam("frompage", getView().getEntityId());
    formShowParameter.setCustomParam("isReportTabVisible", Boolean.FALSE);
    formShowParameter.setCustomParam("isOpenSelectCellAction", Boolean.TRUE);
    formShowParameter.setCustomParam("templateId", getFormCustomParam("templateId"));
    formShowParameter.setCustomParam("isAudit", Boolean.TRUE);
    getView().showForm(formShowParameter);
  }
}
