/*
 * Drives a paged page that lists and edits data-permission records (bcm_auth_info) of the selected
 * model, with one checkbox column per approval step. Every reload goes through refreshBillList:
 * buildPage validates the step count and shows or hides the level columns, then buildEntry counts,
 * loads one page and overlays unsaved edits. Cell edits are not written at once. propertyChanged
 * stores them in the page cache under changeSet as a JSON map from record id to a JSON map of
 * field to new value, and actionSaveOrExit applies them on save. Page size is kept per user in the
 * app cache, and toolbar actions, dialogs and the close confirmation all end in a grid reload.
 */
package kd.fi.bcm.formplugin.permissionclass;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.business.export.strategy.AuthExportStrategy;
import kd.fi.bcm.business.export.strategy.ExportExecuteStrategyContext;
import kd.fi.bcm.business.log.DataPermLogHelper;
import kd.fi.bcm.business.mergecontrol.flow.FlowStepInitHelper;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.log.DataPermLogMultiLangEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.DataAuthUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.importhelper.AbsCommonImport;
import kd.fi.bcm.formplugin.util.GrantPermUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 数据权限分配
 */
public class DataAuthMainPagePlugin extends AbstractBaseListPlugin {

    private static final String BAR_REFRESH = "bar_refresh";
    private static final String BAR_DEL = "bar_del";
    private static final String BAR_NEW = "bar_new";
    private static final String BAR_BATCH = "bar_batch";
    private static final String BAR_QUERY = "bar_query";
    private static final String BAR_SAVE = "bar_save";
    private static final String BAR_UNION = "bar_union";

    private static final String ENTRYENTITY = "entryentity";

    private static final String AUTH_NEW = "47156aff000000ac";
    private static final String AUTH_SAVE = "0=KX5+QVF5+R";

    private static final String BAR_IMPORT = "bar_import";
    private static final String BAR_EXPORT = "bar_export";

    /**
     * Page-cache key whose non-empty value means data_auth edits were found that are not saved;
     * beforeClosed reads it through isEditing to decide whether to ask before closing.
     */
    private static final String ROW_SELECT_CACHE = "rowEditing";
    private static final String BAR_EXIT_CONFIRM = "bar_exit_confirm";
    /**
     * Page-cache key set to "1" once the user confirms leaving, so the next beforeClosed lets the
     * close through without checking edits again.
     */
    private static final String EXIT_FLAG = "exit_flag";
    private static final String SAVE = "save";
    private static final String Exit = "exit";
    private static final String ID = "id";
    private static final String NUMBER = "number";
    private static final String MODEL_NUMBER = "model.number";
    private static final String MODEL_NAME = "model.name";
    private static final String LEVEL = "level";
    /**
     * Column keys for the second-to-last and the last approval step; the earlier steps fill level1
     * upward in order.
     */
    private static final String cLvl11Id = "level11";
    private static final String cLvl12Id = "level12";
    private static final String USER = "user";
    private static final String NAME = "name";
    private static final String USERTYPE = "usertype";

    private static final String USERS_NAME = "users.name";

    private static final String USERS_NUMBER = "users.number";
    private static final String USERNUMBER = "usernumber";
    private static final String USERNAME = "username";
    private static final String DATA_AUTH = "data_auth";
    private static final String AUTH_CLASS = "auth_class";
    private static final String AUTHCLASS_NUMBER = "authclass.number";
    private static final String FILTERGRIDAP = "filtergridap";
    private static final String FIELDCAPTION = "fieldCaption";
    private static final String RESETCURRENTPAGEINDEX = "resetCurrentPageIndex";
    /**
     * Page-cache key holding "true" or "false"; when true, fetches started by the paging grid
     * apply the filter grid's condition, when false they load the whole model.
     */
    private static final String ISUSEQFILTER = "isUseQFilter";
    /**
     * Page-cache key for pending edits: JSON of record id to a JSON string of field name to new
     * value, read by buildEntry and actionSaveOrExit.
     */
    private static final String CHANGESET = "changeSet";
    /**
     * Only the initial capacity for the lists and maps built here; it does not limit their size.
     */
    private static final Integer COLLECTIONSIZE = 16;

    /**
     * Used by exportDatas to record an IOException.
     */
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(DataAuthMainPagePlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Every F7 lookup opened from the filter grid is cancelled with a tip, so filter values
        // must be typed in as text.
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl(FILTERGRIDAP);
        filterGrid.addFilterGridF7ClickEvents(filterGridF7ClickEvent -> {
            filterGridF7ClickEvent.setCancel(Boolean.TRUE);
            getView().showTipNotification(ResManager.loadKDString("请手动输入筛选内容。", "DataAuthMainPagePlugin_18",
                    "fi-bcm-formplugin", new Object[0]));
        });
        // Clicks on toolbarap1 arrive in itemClick.
        this.addItemClickListeners("toolbarap1");
        this.getView().addCustomControls(new String[] { "entryentity" });
    }

    /**
     * F7选择前事件
     *
     * @param beforeF7SelectEvent F7选择前事件对象
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        // With the global isPEnableGrantPerm switch on, the model F7 keeps its default filters and
        // nothing is added here.
        if (ConfigServiceHelper.getGlobalBoolParam("isPEnableGrantPerm")) {
            return;
        }
        if (Objects.equals(beforeF7SelectEvent.getProperty().getName(), "model")) {
            // The model field's existing filters are kept; a null list is replaced so two more can
            // be appended: models of the current application and models the user is limited to.
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl("model")).getQFilters();
            if (Objects.isNull(qFilterList)) {
                qFilterList = Lists.newArrayListWithExpectedSize(COLLECTIONSIZE);
            }
            qFilterList.add(ModelUtil.getModelQfilterByApp(this.getView()));
            qFilterList.add(new QFilter(ID, "in", MemberPermHelper.getLimitedModelListByUser()));
            ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(qFilterList, (String) null));
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl(FILTERGRIDAP);
        // The filter grid works on bcm_auth_info fields, not on the page's entry; getQFilter
        // builds its condition against the same entity.
        filterGrid.setEntityNumber("bcm_auth_info");
        // Six keys are added; the expected size only sets the starting capacity.
        List<String> keys = Lists.newArrayListWithExpectedSize(4);
        keys.add(USERNAME);
        keys.add(USERTYPE);
        keys.add(AUTHCLASS_NUMBER);
        keys.add(DATA_AUTH);
        keys.add(MODEL_NUMBER);
        keys.add(MODEL_NAME);
        filterGrid.setFilterFieldKeys(keys);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl(FILTERGRIDAP);
        // Relabels the filter columns by field name; compute returns the value unchanged, so it
        // serves only to visit each column. model.number and model.name are shown as user number
        // and user group number because getQFilter rewrites those two fields into a match on
        // users.id.
        List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();
        for (Map<String, Object> col : filterColumns) {
            col.compute("fieldName", (k, v) -> {
                switch (String.valueOf(v)) {
                    case USERNAME:
                        setColName(col, ResManager.loadKDString("用户/用户组", "DataAuthMainPagePlugin_16",
                                "fi-bcm-formplugin", new Object[0]));
                        break;
                    case USERTYPE:
                        setColName(col, ResManager.loadKDString("用户类型", "DataAuthMainPagePlugin_17",
                                "fi-bcm-formplugin", new Object[0]));
                        break;
                    case MODEL_NUMBER:
                        setColName(col, ResManager.loadKDString("用户编码", "DataAuthMainPagePlugin_20",
                                "fi-bcm-formplugin", new Object[0]));
                        break;
                    case MODEL_NAME:
                        setColName(col, ResManager.loadKDString("用户组编码", "DataAuthMainPagePlugin_21",
                                "fi-bcm-formplugin", new Object[0]));
                        break;
                    case AUTHCLASS_NUMBER:
                        setColName(col, ResManager.loadKDString("权限类", "DataAuthMainPagePlugin_22",
                                "fi-bcm-formplugin", new Object[0]));
                    default:
                }
                return v;
            });
        }
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
        // Binding itself is not a change, so a freshly opened page is not treated as edited.
        this.getModel().setDataChanged(false);
        // Restores the page size this user chose earlier, stored by the paging grid's setPageRows,
        // and goes back to page 1.
        String cacheKey = "bcm_auth_" + RequestContext.get().getCurrUserId();
        Object rows = AppCacheServiceHelper.get(cacheKey);
        if (rows != null) {
            entryGrid.getEntryState().setPageRows(Integer.parseInt(rows.toString()));
            entryGrid.getEntryState().setCurrentPageIndex(1);
            this.getView().updateView("entryentity");
        }
    }

    // 重写 EntryGrid 使其支持分页
    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Swaps in an entry grid that splits pages and fetches each page from the database through
        // refreshBillList instead of holding every row.
        if (StringUtils.equals(e.getKey(), "entryentity")) {
            EntryGrid entryGrid = new EntryGrid() {
                @Override
                public void setPageRows(int rows) {
                    // A new page size is stored for this user in the app cache and the grid
                    // returns to page 1; the base grid takes the size only after the page has been
                    // fetched.
                    AbstractGrid.GridState entryState = this.getEntryState();
                    String cacheKey = "bcm_auth_" + RequestContext.get().getCurrUserId();
                    AppCacheServiceHelper.put(cacheKey, String.valueOf(rows));
                    entryState.setCurrentPageIndex(1);
                    if (this.onFetchPageData(entryState.getCurrentPageIndex(), rows)) {
                        super.setPageRows(rows);
                    }
                }

                protected boolean onFetchPageData(int pageIndex, int pageRows) {
                    // Marks this thread so buildEntry skips updateView; the paging grid that asked
                    // for the page renders the rows itself.
                    ThreadCache.put(RESETCURRENTPAGEINDEX, Boolean.TRUE);
                    // The filter grid's condition applies only when isUseQFilter holds; after a
                    // model change pages load without it.
                    refreshBillList(pageIndex, pageRows,
                            isUseQFilter() ? getQFilter() : null, Boolean.FALSE);
                    return Boolean.TRUE;
                }
            };
            entryGrid.setView(this.getView());
            entryGrid.setKey("entryentity");
            entryGrid.setEntryKey("entryentity");
            entryGrid.setSplitPage(Boolean.TRUE);
            // The new grid takes over the columns of the designed grid; when the event carries no
            // control, the grid is found by walking the form's control tree.
            Control oldGrid = e.getControl();
            if (oldGrid == null) {
                oldGrid = findControl("entryentity");
            }
            if (oldGrid instanceof EntryGrid) {
                entryGrid.getItems().addAll(((EntryGrid) oldGrid).getItems());
            }
            e.setControl(entryGrid);
        }
    }

    /**
     * Starts the depth-first search at the form root.
     */
    private Control findControl(String key) {
        FormRoot root = (FormRoot) this.getView().getRootControl();
        return this.findControl(key, root.getItems());
    }

    /**
     * Returns the first control whose key matches, looking into containers depth-first, or null
     * when none matches.
     */
    private Control findControl(String key, List<Control> items) {
        for (Control ctl : items) {
            if (StringUtils.equals(key, ctl.getKey())) {
                return ctl;
            } else if (ctl instanceof Container) {
                Control subCtl = this.findControl(key, ((Container) ctl).getItems());
                if (subCtl != null) {
                    return subCtl;
                }
            }
        }

        return null;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The id column stays hidden; it is kept so propertyChanged and getSelectRowsId can read
        // record ids from entry rows.
        this.getView().setVisible(Boolean.FALSE, new String[] { "id" });
        //默认体系
        String modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model");
        Set<Long> ids = MemberPermHelper.getLimitedModelListByUser();

        Boolean isGrant = BooleanUtils.toBoolean(ConfigServiceHelper.getGlobalBoolParam("isPEnableGrantPerm"));
        // Function authority on bcm_model is looked up only when grant permission is on; otherwise
        // the set is empty.
        Set<Long> funcAuthModel = isGrant
                ? BcmFunPermissionHelper.getFuncAuthModel(RequestContext.get().getCurrUserId(),
                "bcm_model",
                kd.fi.bcm.formplugin.dimension.util.ModelUtil.queryApp(this.getView()),
                this.getView().getEntityId(),
                "47150e89000000ac", Boolean.FALSE, Boolean.TRUE)
                : Collections.emptySet();
        // A tip is shown only when the default model fails both tests: it is empty, "0" or outside
        // the user's limited models, and grant permission is off or the model lacks function
        // authority. Example: modelId "100" with limited models {100} passes; with limited models
        // empty, grant on and function models {100} it also passes.
        if ((StringUtils.isEmpty(modelId) || CollectionUtils.isEmpty(ids)
                || !ids.contains(LongUtil.toLong(modelId)) || Objects.equals(modelId, "0"))
                && (!isGrant || CollectionUtils.isEmpty(funcAuthModel)
                || !funcAuthModel.contains(LongUtil.toLong(modelId))))  {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系",
                    "DataAuthMainPagePlugin_0", "fi-bcm-formplugin", new Object[0]));
        } else {
            // The model is set before reloading because refreshBillList reads getModelId. A
            // KDBizException from buildPage, for too few or too many approval steps, is shown and
            // the cache set-up below is skipped.
            this.getModel().setValue(this.getModelSign(), modelId);
            //设置pageCache "KEY_MODEL_ID"
            this.getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
            //刷新表格
            try {
                refreshBillList(1,null, Boolean.FALSE);
            } catch (KDBizException kdBizE) {
                this.getView().showErrorNotification(kdBizE.getMessage());
                return;
            }
            // Later paging fetches apply the filter grid, and the editing and exit flags start
            // empty, so closing is not blocked.
            getView().getPageCache().put(ISUSEQFILTER, Boolean.TRUE.toString());
            this.getPageCache().put(ROW_SELECT_CACHE, "");
            this.getPageCache().put(EXIT_FLAG, "");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The batch dialog returns "true" or "false" as return data, or nothing. The change set is
        // dropped before reloading because buildEntry prefers pending values over stored ones and
        // would hide what the batch wrote.
        if (closedCallBackEvent.getActionId().equals("batch")) {
            Object returnData = this.getView().getReturnData();
            if (null != returnData) {
                if (Boolean.parseBoolean(returnData.toString())) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("批量操作成功。",
                            "DataAuthMainPagePlugin_1", "fi-bcm-formplugin", new Object[0]));
                }else {
                    this.getView().showErrorNotification(ResManager.loadKDString("批量操作失败。",
                            "DataAuthMainPagePlugin_19", "fi-bcm-formplugin", new Object[0]));
                }
            }
            this.getPageCache().remove(CHANGESET);
            this.refreshBillList(getQFilter());
        } else if (closedCallBackEvent.getActionId().equals("close")) {
            EntryGrid entryentity = (EntryGrid) this.getControl("entryentity");
            refreshBillList(entryentity.getEntryState().getCurrentPageIndex().intValue(),
                    getQFilter(), Boolean.TRUE);
        }
        // After import the grid also reloads with isDataAdd true and lands on the last page.
        if (closedCallBackEvent.getActionId().equals("importdataback")) {
            //刷新表格
            EntryGrid entryentity = (EntryGrid) this.getControl("entryentity");
            refreshBillList(entryentity.getEntryState().getCurrentPageIndex().intValue(),
                    getQFilter(), Boolean.TRUE);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // A model change reloads without any filter and sets isUseQFilter false, so paging fetches
        // ignore the filter grid until query or refresh is clicked.
        if ("model".equals(propName)) {
            List<String> list = new ArrayList<>(COLLECTIONSIZE);
            list.add("model");
            this.propertyChangedModelUse(list);
            if (null != this.getValue("model")) {
                try {
                    refreshBillList((QFilter) null);
                } catch (KDBizException kdBizE) {
                    this.getView().showErrorNotification(kdBizE.getMessage());
                    return;
                }
                getView().getPageCache().put(ISUSEQFILTER, Boolean.FALSE.toString());
            }
        } else if (Objects.equals(propName, DATA_AUTH) || StringUtils.startsWith(propName, LEVEL)) {
            // Only the first change of the event is recorded. The record's field map is read or
            // created, the new value put in, and both maps are stored back as JSON. Example:
            // checking level2 on record 7 gives {"7":"{\"level2\":true}"}; a later data_auth edit
            // on record 7 adds a second key to the same inner map.
            ChangeData changeData = e.getChangeSet()[0];
            Map<String, Object> dataMap = getOrNewMap(this.getPageCache().get(CHANGESET));
            String id = changeData.getDataEntity().getString(ID);
            Object propVals = dataMap.get(id);
            Map<String, Object> authMap = getOrNewMap(Objects.isNull(propVals) ? null : propVals.toString());
            authMap.put(propName, changeData.getNewValue());
            dataMap.put(id, SerializationUtils.toJsonString(authMap));
            this.getPageCache().put(CHANGESET, SerializationUtils.toJsonString(dataMap));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Every toolbar action needs a selected model; without one only a tip is shown.
        if (this.getValue("model") == null) {
            this.getView().showTipNotification( ResManager.loadKDString("请选择体系", "DataAuthMainPagePlugin_0",
                    "fi-bcm-formplugin", new Object[0]));
            return;
        }
        switch (key) {
            // Refresh has no break and runs the query branch, so both reapply the filter grid and
            // turn isUseQFilter on.
            case BAR_REFRESH:
                //刷新此页
            case BAR_QUERY:
                getView().getPageCache().put(ISUSEQFILTER, Boolean.TRUE.toString());
                this.refreshBillList(getQFilter());
                break;
            case BAR_NEW://新增
                openNewPage();
                break;
            // After a save that does not throw, the model is marked unchanged and the editing flag
            // removed, so closing asks nothing; a KDBizException, such as a grant failure, is
            // shown as a tip.
            case BAR_SAVE://保存
                try {
                    actionSaveOrExit(SAVE);
                    getModel().setDataChanged(false);
                    getPageCache().remove(ROW_SELECT_CACHE);
                } catch (KDBizException e) {
                    getView().showTipNotification(e.getMessage());
                    return;
                }
                break;
            case BAR_BATCH://批量操作
                openBatchPage();
                break;
            case BAR_EXPORT://导出
                // Export and import require the model administrator; other users get a tip and
                // nothing runs.
                if (!PermissionServiceImpl.getInstance(this.getModelId()).isAdmin()) {
                    this.getView().showTipNotification(getNoPermTip());
                    break;
                }
                EntryGrid entryentity = (EntryGrid)this.getControl("entryentity");
                // Only the current page is checked; an empty page means nothing to export.
                if (entryentity.getEntryData().getDataEntitys().length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("暂无数据可以导出。",
                            "DataAuthMainPagePlugin_15", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                exportDatas();
                break;
            case BAR_IMPORT://引入
                if (!PermissionServiceImpl.getInstance(this.getModelId()).isAdmin()) {
                    this.getView().showTipNotification(getNoPermTip());
                    break;
                }
                importDatas();
                break;
            case BAR_DEL:
                del();
                break;
            case BAR_UNION:
                openUnionPage();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Unless the exit was already confirmed, the change set is evaluated without saving to
        // find unsaved data_auth edits. If any exist, the close is cancelled and a confirm opens
        // whose callback, bar_exit_confirm, sets the exit flag and closes again.
        if (!this.isClosedFlag()) {
            try {
                actionSaveOrExit(Exit);
                getModel().setDataChanged(false);
            } catch (KDBizException ex) {
                getView().showTipNotification(ex.getMessage());
                return;
            }
            if (this.isEditing()) {
                e.setCancel(true);
                this.getView().showConfirm(ResManager.loadKDString("数据发生变化，是否退出？", "DataAuthMainPagePlugin_14",
                        "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("bar_exit_confirm", this));
            }

        }
    }

    /**
     * True once the user has confirmed leaving through the exit confirm.
     */
    public boolean isClosedFlag() {
        return this.isFinishedOperation(EXIT_FLAG);
    }

    /**
     * True while data_auth edits found by the last actionSaveOrExit pass remain unsaved.
     */
    private boolean isEditing() {

        return this.isFinishedOperation(ROW_SELECT_CACHE);
    }

    /**
     * A flag counts as set when its page-cache value is non-empty; null and "" both read as unset.
     */
    private boolean isFinishedOperation(String opertaionName) {
        String isFlag = this.getPageCache().get(opertaionName);
        if (StringUtils.isEmpty(isFlag)) {
            return false;
        }
        return true;
    }

    private void openUnionPage() {
        // The page id joins this page's id with bar_union, so opening it again from the same page
        // reuses that id. Nothing opens when no model is selected.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_unionperm");
        showParameter.setPageId(this.getView().getPageId() + "_" + BAR_UNION);
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        if (model == null) {
            return;
        }
        showParameter.setCustomParam("model_id", model.getString("id"));
        XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), showParameter);
        this.getView().showForm(showParameter);
    }

    private void exportDatas() {
        // Export needs the preset import template bcm_auth_import_IMPT; the first matching primary
        // key is handed to the export strategy.
        String preEntityNameImp = "bcm_auth_import_IMPT";
        QFilter qFilter = new QFilter("number", "=", preEntityNameImp);
        List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("export", "bos_importtemplate", new QFilter[]{qFilter}, "", -1);
        if (pkIds.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先在“应用-引入引出”预制导出模板。",
                    "DataAuthMainPagePlugin_2", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        long modelId;
        try {
            modelId = this.getModelId();
            FormView view = (FormView) this.getView();
            String entityName = "bcm_auth_import";
            String appId = view.getFormShowParameter().getServiceAppId();
            HashMap<String, Object> exportDataParms = new HashMap(COLLECTIONSIZE);
            exportDataParms.put("modelId", modelId);
            //导出勾选行的数据
            EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
            // Selected row indexes count across all pages while getDataEntitys holds only the
            // current page, so each index is reduced modulo the page size. Example: 20 rows per
            // page and row 45 selected on page 3 gives 45 % 20 = 5. With nothing selected no
            // idList is passed.
            int[] selectIndexs = entryGrid.getSelectRows();
            if (selectIndexs != null && selectIndexs.length > 0) {
                //entryGrid.getEntryData().getDataEntitys()获取的是当前页所有数据，数组
                int pageRow = entryGrid.getPageRow();
                DynamicObject[] dataEntities = entryGrid.getEntryData().getDataEntitys();
                List<Long> ids = Lists.newArrayListWithExpectedSize(COLLECTIONSIZE);
                for (int row : selectIndexs) {
                    int cur = row % pageRow;
                    ids.add(dataEntities[cur].getLong("id"));
                }
                exportDataParms.put("idList", ids);
            }
            ExportExecuteStrategyContext exportExecuteStrategyContext = new ExportExecuteStrategyContext();
            exportExecuteStrategyContext.setExport(new AuthExportStrategy());
            String url = exportExecuteStrategyContext.export(appId, (Long) pkIds.get(0), entityName, entityName, exportDataParms);
            // A download starts only when the strategy returns a non-empty URL; the operation log
            // is written either way.
            if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(url)) {
                downloadFile(url, "bcm_auth", "1G2FW/G3YIL8");
            }
            this.writeMultiLangLog(new OpNameMultiLangEnumBridge("导出", "OpItemEnum_1", "fi-bcm-common",
                            "export"),
                    new OPDescMultiLangEnumBridge("全部数据权限导出", "OpItemEnum_35", "fi-bcm-common", null));
        } catch (IOException e) {
            // On an IOException the error is only logged; no operation log is written and the user
            // sees no message.
            logger.error(e);
        }
    }

    private void importDatas() {
        // The import dialog reports back under importdataback, which closedCallBack answers by
        // reloading on the last page.
        CloseCallBack closeCallBack = new CloseCallBack(this, "importdataback");
        ApplicationTypeEnum typeEnum = ApplicationTypeEnum.getApplication(this.getBizAppId());
        String listName = ResManager.loadKDString("数据权限列表",
                "DataAuthMainPagePlugin_3", "fi-bcm-formplugin", new Object[0]);//引入弹框标题
        AbsCommonImport.invokeOperation("bcm_auth_import",
                "kd.fi.bcm.formplugin.permissionclass.DataAuthMainImport",
                closeCallBack, getModelId(), typeEnum, getView(), listName);
    }

    private void setColName(Map<String, Object> col, String name) {
        // The column caption is replaced by the localized text; the old caption is ignored.
        col.compute(FIELDCAPTION, (k, v) -> new LocaleString(name).getLocaleValue());
    }

    /**
     * 构建过滤条件，将用户编码/用户组编码条件转换为按用户id过滤
     *
     * @return qFilter
     */
    private QFilter getQFilter() {
        // The filter grid's condition is built against bcm_auth_info; head is null when no
        // condition is set, and null is then returned.
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl(FILTERGRIDAP);
        FilterBuilder filterBuilder = new FilterBuilder(MetadataServiceHelper.getDataEntityType("bcm_auth_info"), filterGrid.getFilterGridState().getFilterCondition());
        filterBuilder.buildFilter();
        QFilter head = filterBuilder.getQFilter();
        QFilter cur = null;
        List<QFilter.QFilterNest> nests = Collections.emptyList();
        // Visits the head filter and then, level by level, the first nested filter of each,
        // stopping at one without nests. Each visited filter on model.number or model.name is
        // rewritten in place to users.id in the ids of bos_user or bos_usergroup whose number
        // matches the original operator and value. Example: model.number = "U01" becomes users.id
        // in the ids of users numbered U01.
        while ((Objects.isNull(cur) || !CollectionUtils.isEmpty(nests)) && !Objects.isNull(head)) {
            if (Objects.isNull(cur)) {
                cur = head;
            } else {
                cur = nests.get(0).getFilter();
            }
            nests = cur.getNests(false);
            String userType = "";
            if (Objects.equals(cur.getProperty(), MODEL_NUMBER)) {
                userType = "bos_user";
            } else if (Objects.equals(cur.getProperty(), MODEL_NAME)) {
                userType = "bos_usergroup";
            }
            if (StringUtils.isNotBlank(userType)) {
                QFilter qFilter1 = new QFilter(NUMBER, cur.getCP(), cur.getValue());
                Set<Long> collect = QueryServiceHelper.query(userType, "id",
                                qFilter1.toArray()).stream()
                        .map(t -> t.getLong(ID))
                        .collect(Collectors.toSet());
                cur.__setProperty("users" + "." + ID);
                cur.__setCP("in");
                cur.__setValue(collect);
            }
        }
        return head;
    }

    /**
     * An unset cache value reads as false.
     */
    private boolean isUseQFilter() {
        return Boolean.parseBoolean(this.getView().getPageCache().get(ISUSEQFILTER));
    }

    /**
     * Null gives a new empty map, anything else is parsed as JSON into a map; used for both the
     * outer id map and each record's field map.
     */
    private Map<String, Object> getOrNewMap(String json) {
        Map<String, Object> authMap;
        if (Objects.isNull(json)) {
            authMap = Maps.newHashMapWithExpectedSize(COLLECTIONSIZE);
        } else {
            authMap = SerializationUtils.fromJsonString(json, Map.class);
        }
        return authMap;
    }

    /**
     * Leaves an empty grid. With merge approval permission off, all twelve level columns are
     * hidden; otherwise level1 to level10 are hidden and level11 and level12 get fixed submit and
     * returned-after-submit headers. buildPage calls it before throwing, so a failed load shows no
     * stale rows.
     */
    private void refreshBillList() {
        if (!ParamSettingServiceHelper.getBoolean(getModelId(), "isEnableMergeApprovePerm")) {
            for (int i = 1; i <= 12; i++) {
                this.getView().setVisible(Boolean.FALSE, new String[] { LEVEL + i });
            }
            return;
        }
        for (int i = 1; i < 11; i++) {
            this.getView().setVisible(Boolean.FALSE, new String[] { LEVEL + i });
        }
        EntryGrid grid = (EntryGrid) this.getControl("entryentity");
        grid.setColumnProperty(cLvl11Id, "header", ResManager.loadKDString("提交环节", "DataAuthMainPagePlugin_24", "fi-bcm-formplugin", new Object[0]));
        grid.setColumnProperty(cLvl12Id, "header", ResManager.loadKDString("提交后打回", "DataAuthMainPagePlugin_25", "fi-bcm-formplugin", new Object[0]));
        DynamicObject dataEntity = this.getModel().getDataEntity(Boolean.TRUE);
        DynamicObjectCollection entryEntities = dataEntity.getDynamicObjectCollection(ENTRYENTITY);
        entryEntities.clear();
        this.getView().updateView("entryentity");
    }

    /**
     * Integer.MIN_VALUE for page and size means stay on the current page and let buildEntry pick
     * the size; buildEntry drops the change set in that case.
     */
    private void refreshBillList(QFilter qFilter) {
        this.refreshBillList(Integer.MIN_VALUE, Integer.MIN_VALUE, qFilter, Boolean.FALSE);
    }

    /**
     * Lets buildEntry pick the page size; isDataAdd true moves to the last page.
     */
    private void refreshBillList(int pageIndex, QFilter qFilter, boolean isDataAdd) {
        this.refreshBillList(pageIndex, Integer.MIN_VALUE, qFilter, isDataAdd);
    }

    /**
     * Resets grid state, prepares flow steps for the model, validates the approval steps and sets
     * the columns, then loads one page. buildPage throws KDBizException for fewer than 2 or more
     * than 12 steps, which callers must handle.
     */
    private void refreshBillList(int pageIndex, int pageRows, QFilter qFilter, boolean isDataAdd) {
        EntryGrid entryentity = (EntryGrid) this.getControl("entryentity");
        entryentity.clearEntryState();
        FlowStepInitHelper.initFlowStep(String.valueOf(getModelId()));
        DynamicObject[] approvalInfo = DataAuthUtil.getApprovalInfo(this.getModelId());
        buildPage(approvalInfo);
        // MIN_VALUE means use the grid's current page index as read after the state reset.
        if (Objects.equals(pageIndex, Integer.MIN_VALUE)) {
            pageIndex = entryentity.getEntryState().getCurrentPageIndex();
        }
        buildEntry(pageIndex, pageRows, qFilter, approvalInfo, isDataAdd);
    }

    private void del() {
        // Only the selection and grant rights are checked here; the delete runs in confirmCallBack
        // under del_confirm after the user answers Yes.
        EntryGrid grid = (EntryGrid) this.getControl("entryentity");
        int[] selectRows = grid.getSelectRows();
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择需要删除的数据。",
                    "DataAuthMainPagePlugin_4", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if (noHasGrantPerm(getSelectRowsId())) {
            this.getView().showTipNotification(getNoGrantTip());
            return;
        }

        String msg = ResManager.loadKDString("确认删除选中行吗？", "DataAuthMainPagePlugin_5",
                "fi-bcm-formplugin", new Object[0]);
        this.getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener("del_confirm", this));
    }

    private boolean noHasGrantPerm(List<Long> ids) {
        // Administrators always pass. Otherwise the permission classes of the given records in
        // this model must all be classes the user may grant; true means at least one is not.
        // Example: classes {5, 8} against grantable {5} give true. When no record matches, the
        // class list is empty and the result is false.
        if (PermissionServiceImpl.getInstance(this.getModelId()).isAdmin()) {
            return false;
        }
        String selectFields = "authclass.id";
        QFBuilder qfBuilder = new QFBuilder("model", "=", Long.valueOf(this.getModelId()));
        qfBuilder.add(ID, "in", ids);
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_auth_info", selectFields, qfBuilder.toArray());
        List<Long> classIds = query.stream().map(dy -> dy.getLong("authclass.id")).collect(Collectors.toList());
        Set<Long> permClass = GrantPermUtil.getPermClass(this.getModelId());
        if ( !permClass.containsAll(classIds)) {
            return true;
        }
        return false;
    }

    private void buildPage(DynamicObject[] approvalInfo) {
        // Requires 2 to 12 approval steps and empties the grid before throwing. The last two steps
        // always fill level11 and level12, the others level1 upward. Example: 5 steps show level1
        // to level3, hide level4 to level10, and show level11 and level12 only when isCMModel
        // holds.
        if (approvalInfo.length < 2) {
            this.refreshBillList();
            throw new KDBizException(ResManager.loadKDString("请先在审批环节新增数据",
                    "DataAuthMainPagePlugin_6", "fi-bcm-formplugin", new Object[0]));
        } else if (approvalInfo.length > 12) {
            this.refreshBillList();
            throw new KDBizException(ResManager.loadKDString("审批环节个数超过范围。",
                    "DataAuthMainPagePlugin_23", "fi-bcm-formplugin", new Object[0]));
        }
        //未开启合并审批权限时，隐藏全部环节列
        if (!ParamSettingServiceHelper.getBoolean(getModelId(), "isEnableMergeApprovePerm")) {
            for (int i = 1; i <= 12; i++) {
                this.getView().setVisible(Boolean.FALSE, new String[] { LEVEL + i });
            }
            return;
        }
        for (int i = 0; i < approvalInfo.length - 2; i++) {
            this.getView().setVisible(true, new String[] { LEVEL + (i + 1) });
        }
        this.getView().setVisible(isCMModel(), new String[] { cLvl11Id });
        this.getView().setVisible(isCMModel(), new String[] { cLvl12Id });

        for (int i = approvalInfo.length - 2; i < 10; i++) {
            this.getView().setVisible(false, new String[] { LEVEL + (i + 1) });
        }
    }

    private void buildEntry(int pageIndex, int pageRows, QFilter qFilter, DynamicObject[] approvalInfo,
                            Boolean isDataAdd) {
        // Page query fields: the base columns plus one levelN field for each step before the last
        // two, then level11 and level12.
        StringBuilder fieldsBuilder = new StringBuilder("id,users,usertype,data_auth,authclass.number");
        EntryGrid grid = (EntryGrid) this.getControl("entryentity");
        // Headers come from the step names in approval order, so column N always belongs to step
        // N.
        for (int i = 0; i < approvalInfo.length - 2; i++) {
            String cLvlId = LEVEL + (i + 1);
            grid.setColumnProperty(cLvlId, "header", new LocaleString(approvalInfo[i].getString("name")));
            fieldsBuilder.append(",");
            fieldsBuilder.append(cLvlId);
        }
        grid.setColumnProperty(cLvl11Id, "header", new LocaleString(approvalInfo[approvalInfo.length - 2].getString("name")));
        fieldsBuilder.append(",");
        fieldsBuilder.append(cLvl11Id);
        grid.setColumnProperty(cLvl12Id, "header", new LocaleString(approvalInfo[approvalInfo.length - 1].getString("name")));
        fieldsBuilder.append(",");
        fieldsBuilder.append(cLvl12Id);
        DynamicObject dataEntity = this.getModel().getDataEntity(Boolean.TRUE);
        // 加载实体集合
        DynamicObjectCollection entryEntities = dataEntity.getDynamicObjectCollection(ENTRYENTITY);
        entryEntities.clear();
        // Records are always limited to the current model; a filter grid condition, when present,
        // is ANDed to it.
        QFBuilder filter = new QFBuilder("model", "=", Long.valueOf(this.getModelId()));
        if (Objects.nonNull(qFilter)) {
            filter.and(qFilter);
        }
        // A page size cached for the user overrides any size passed in. A plain reload, size
        // MIN_VALUE, drops the change set.
        String cacheKey = "bcm_auth_" + RequestContext.get().getCurrUserId();
        Object rows = AppCacheServiceHelper.get(cacheKey);

        if (rows != null) {
            if (Objects.equals(pageRows, Integer.MIN_VALUE)) {
                getPageCache().remove(CHANGESET);
            }
            pageRows = Integer.parseInt(rows.toString());
            grid.getEntryState().setPageRows(pageRows);
        }

        // The total under the same filter drives both the page count and the row count given to
        // the grid.
        int realCount = ORM.create().count(this.getClass().getName(), "bcm_auth_info", filter.toArray());
        //页码从1开始，物理页从0开始，因此-1
        int phyxPageIndex = pageIndex - 1;
        // With no cached or passed size the grid's own page size is used and the change set
        // dropped; a changed page size also drops it, as rows move to other pages.
        if (Objects.equals(pageRows, Integer.MIN_VALUE)) {
            pageRows = grid.getPageRow();
            getPageCache().remove(CHANGESET);
        } else if (!Objects.equals(pageRows, grid.getPageRow())) {
            // 每页条数发生变化时，清空change set
            getPageCache().remove(CHANGESET);
        }

        //realPages 真正的页数
        int realPages = (realCount / pageRows);
        if ((realCount % pageRows) > 0) {
            realPages++;
        }
        int realPhyxPages = realPages - 1;

        // 新增数据或页码越界时，定位到最后一页
        if (isDataAdd || phyxPageIndex > realPhyxPages) {
            phyxPageIndex = realPhyxPages;
            if (!Objects.equals(pageIndex, realPages)) {
                AbstractGrid.GridState entryState = grid.getEntryState();
                entryState.setCurrentPageIndex(realPages);
            }
        }

        // Loads one page ordered by username, then permission class number, starting at the
        // physical page index with pageRows per page.
        DynamicObject[] authInfo = BusinessDataServiceHelper.load(
                "bcm_auth_info",
                fieldsBuilder.toString(),
                filter.toArray(),
                "username,authclass.number",
                phyxPageIndex,
                pageRows);
        //无数据时重置分页状态
        DataEntityState dataEntityState = dataEntity.getDataEntityState();
        // With no rows the entry state is reset to zero rows from index 0 and the view refreshed,
        // even during a paging fetch.
        if (authInfo.length == 0) {
            dataEntityState.setEntryRowCount(ENTRYENTITY, 0);
            dataEntityState.setEntryPageSize(ENTRYENTITY, pageRows);
            dataEntityState.setEntryStartRowIndex(ENTRYENTITY, 0);
            this.getView().updateView(ENTRYENTITY);
            return;
        }

        // 获取change set
        String authMapJson = getPageCache().get(CHANGESET);
        // Pending edits keyed by record id in text form; null when nothing is pending.
        Map<String, String> authMap = authMapJson != null ? SerializationUtils.fromJsonString(authMapJson, Map.class) : null;

        for (DynamicObject authItem : authInfo) {
            DynamicObject entryEntity = entryEntities.addNew();
            entryEntity.set(ID, authItem.get(ID));
            // Records without a user name show an empty string.
            entryEntity.set(USER, Objects.nonNull(authItem.get("users.name")) ? authItem.get("users.name") : "");
            String dataMapJson = authMap != null ? authMap.get(authItem.get(ID).toString()) : null;
            Map<String, String> dataMap = dataMapJson != null ? SerializationUtils.fromJsonString(dataMapJson, Map.class) : null;

            entryEntity.set(AUTH_CLASS, authItem.get(AUTHCLASS_NUMBER));
            entryEntity.set(USERNUMBER, authItem.get(USERS_NUMBER));
            // A pending data_auth edit wins over the stored value.
            entryEntity.set(DATA_AUTH, dataMap != null && dataMap.containsKey(DATA_AUTH) ? dataMap.get(DATA_AUTH)
                    : authItem.get(DATA_AUTH));

            // Any user type other than bos_user is shown as user group.
            if ("bos_user".equals(authItem.get(USERTYPE))) {
                entryEntity.set(USERTYPE, ResManager.loadKDString("用户", "DataAuthMainPagePlugin_7",
                        "fi-bcm-formplugin", new Object[0]));
            } else {
                entryEntity.set(USERTYPE, ResManager.loadKDString("用户组", "DataAuthMainPagePlugin_8",
                        "fi-bcm-formplugin", new Object[0]));
            }

            // Each step maps to one column: the second-to-last to level11, the last to level12,
            // others to level j+1. A pending edit is copied as is; otherwise the box is checked
            // when the stored level value equals that step's id and left unset when it does not.
            for (int j = 0; j < approvalInfo.length; j++) {
                if (j == approvalInfo.length - 2) {
                    // 提交环节
                    if (dataMap != null && dataMap.containsKey(cLvl11Id)) {
                        entryEntity.set(cLvl11Id, dataMap.get(cLvl11Id));
                    } else if (null != authItem.get(cLvl11Id) && authItem.get(cLvl11Id)
                            .equals(approvalInfo[approvalInfo.length - 2].getString("id"))) {
                        entryEntity.set(cLvl11Id, Boolean.TRUE);
                    }
                } else if (j == approvalInfo.length - 1) {
                    // 提交后打回
                    if (dataMap != null && dataMap.containsKey(cLvl12Id)) {
                        entryEntity.set(cLvl12Id, dataMap.get(cLvl12Id));
                    } else if (null != authItem.get(cLvl12Id) && authItem.get(cLvl12Id)
                            .equals(approvalInfo[approvalInfo.length - 1].getString("id"))) {
                        entryEntity.set(cLvl12Id, Boolean.TRUE);
                    }
                } else {
                    String levelId = LEVEL + (j + 1);
                    if (dataMap != null && dataMap.containsKey(levelId)) {
                        entryEntity.set(levelId, dataMap.get(levelId));
                    } else if (null != authItem.get(levelId)
                            && authItem.get(levelId).equals(approvalInfo[j].getString("id"))) {
                        entryEntity.set(levelId, Boolean.TRUE);
                    }
                }
            }

        }
        // 设置这个三个属性，能按页加载数据，也能保持当前页
        dataEntityState.setEntryRowCount(ENTRYENTITY, realCount);
        // Example: 45 records, 20 per page, physical page 2 gives start row 40 and rows 41 to 45
        // shown.
        dataEntityState.setEntryPageSize(ENTRYENTITY, pageRows);
        dataEntityState.setEntryStartRowIndex(ENTRYENTITY, phyxPageIndex * pageRows);
        //分页控件触发的取数不再更新视图
        if (ThreadCache.get(RESETCURRENTPAGEINDEX) == null) {
            this.getView().updateView(ENTRYENTITY);
        }
    }

    /**
     * Opens the new-record form modally for this model; its close reports back under close, which
     * reloads on the last page.
     */
    void openNewPage() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_data_auth_new");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("model", getModelId());
        showParameter.setCloseCallBack(new CloseCallBack(this, "close"));
        this.getView().showForm(showParameter);
    }

    /**
     * Needs a selection, at least one approval step and grant rights on every selected record; the
     * dialog gets the record ids and the model and reports back under batch.
     */
    void openBatchPage() {
        List<Long> selectRowsId = getSelectRowsId();
        if (selectRowsId.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要批量操作的数据。",
                    "DataAuthMainPagePlugin_9", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        DynamicObject[] approvalInfo = DataAuthUtil.getApprovalInfo(this.getModelId());
        if (approvalInfo.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请添加审批环节的的数据。",
                    "DataAuthMainPagePlugin_10", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if (noHasGrantPerm(getSelectRowsId())) {
            this.getView().showTipNotification(getNoGrantTip());
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_datapermissionassig");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("ids", selectRowsId);
        showParameter.setCustomParam("model", getModelId());
        showParameter.setCloseCallBack(new CloseCallBack(this, "batch"));
        this.getView().showForm(showParameter);
    }

    /**
     * Applies the change set to the stored records. With exit, the changes stay in memory: it only
     * builds log entries and sets the editing flag. With save, it also checks grant rights, writes
     * records and logs, reloads and confirms. Nothing happens when no change set exists.
     */
    private void actionSaveOrExit(String operationType) {
        boolean isSave = !StringUtils.equals(Exit, operationType);
        if (Objects.isNull(getPageCache().get(CHANGESET))) {
            return;
        }
        Map<String, String> data = SerializationUtils.fromJsonString(getPageCache().get(CHANGESET), Map.class);

        DynamicObject[] approvalInfo = DataAuthUtil.getApprovalInfo(this.getModelId());

        List<DynamicObject> logs = new ArrayList<>(10);
        String bizAppId = this.getBizAppId();

        // All twelve level fields are loaded so any of them can be set or cleared.
        String selectFields = "id,users,usertype,data_auth,authclass.number,authclass.id,"
                + "level1,level2,level3,level4,level5,level6,level7,level8,level9,level10,level11,level12";
        // Change-set keys are record ids in text form.
        Set<Long> ids = data.keySet().stream()
                .map(ConvertUtil::convertObjToLong)
                .collect(Collectors.toSet());


        // When any record's class is not grantable, a tip is shown and no record is touched.
        if (noHasGrantPerm(Lists.newArrayList(ids))) {
            // 校验是否有分配权或者分类权
            this.getView().showTipNotification(getNoGrantTip());
            return;
        }

        QFBuilder qfBuilder = new QFBuilder("model", "=", Long.valueOf(this.getModelId()));
        qfBuilder.add(ID, "in", ids);
        // Only records of this model are loaded; change-set ids outside it are skipped.
        DynamicObject[] dataList = BusinessDataServiceHelper.load("bcm_auth_info", selectFields, qfBuilder.toArray());

        // Maps each level column to its approval step id, in the same layout buildEntry uses for
        // headers.
        Map<String, Long> approvalInfoMap = Maps.newHashMapWithExpectedSize(approvalInfo.length);
        for (int i = 0; i < approvalInfo.length - 2; i++) {
            approvalInfoMap.put(LEVEL + (i + 1), approvalInfo[i].getLong("id"));
        }
        approvalInfoMap.put(cLvl11Id, approvalInfo[approvalInfo.length - 2].getLong("id"));
        approvalInfoMap.put(cLvl12Id, approvalInfo[approvalInfo.length - 1].getLong("id"));

        for (DynamicObject authData : dataList) {
            Map<String, Object> authDataMap = SerializationUtils.fromJsonString(data.get(authData.getString("id")), Map.class);
            if (Objects.nonNull(authDataMap)) {
                authDataMap.entrySet().forEach(entry -> {
                    String propName = entry.getKey();
                    if (Objects.equals(propName, DATA_AUTH)) {
                        authData.set(DATA_AUTH, entry.getValue());
                        // Maps data_auth to the permission code written to the data-permission
                        // log: 1 gives 3, 2 gives 2, 3 gives 1, and any other value gives 1.
                        int permIndex = 1;
                        if (authData.getInt(DATA_AUTH) == 1) {
                            permIndex = authData.getInt(DATA_AUTH) + 2;
                        } else if (authData.getInt(DATA_AUTH) == 2) {
                            permIndex = authData.getInt(DATA_AUTH);
                        } else if (authData.getInt(DATA_AUTH) == 3) {
                            permIndex = authData.getInt(DATA_AUTH) - 2;
                        }
                        String perm = permIndex + "";
                        DynamicObject log = DataPermLogHelper.newDataPermControlLog(this.getModelId(), perm, authData.getString(AUTHCLASS_NUMBER),
                                DataPermLogMultiLangEnum.DataPerm_MODIFY.getOperateName(), authData.getString(USERS_NUMBER), authData.getString(USERS_NAME), bizAppId);
                        logs.add(log);
                    } else if (StringUtils.startsWith(propName, LEVEL)) {
                        // A checked level stores its step id, an unchecked one null.
                        Object value = null;
                        if (Boolean.parseBoolean(entry.getValue().toString())) {
                            value = approvalInfoMap.get(propName);
                        }
                        authData.set(propName, value);

                        // 设置剩余环节为null
                        for (int j = approvalInfo.length - 2; j < 10; j++) {
                            // For N steps this clears level(N-1) to level10, so columns past the
                            // non-final steps keep no ids. Example: 5 steps clear level4 to
                            // level10.
                            authData.set(LEVEL + (j + 1), null);
                        }
                    }
                });
            }
        }

        // Only data_auth edits produce log entries, so only they set the editing flag that
        // beforeClosed checks.
        if (logs.size() > 0) {
            getPageCache().put(ROW_SELECT_CACHE, "1");
        } else {
            getPageCache().put(ROW_SELECT_CACHE, "");
        }

        //数据权限编辑保存日志
        String opName = ResManager.loadKDString("编辑保存", "DataAuthAddPlugin_13",
                "fi-bcm-formplugin", new Object[0]);
        // The model's number and name go into the operation-log text.
        DynamicObject model = BusinessDataServiceHelper.loadSingle(Long.valueOf(getModelId()), "bcm_model");
        if (isSave) {
            try {
                // The editing flag is cleared before the write, so a save attempt never leaves it
                // set.
                getPageCache().put(ROW_SELECT_CACHE, "");
                // 校验是否有分配权或者分类权
                checkGrantPerm(getModelId(), Arrays.asList(dataList));
                // Reached only after checkGrantPerm, which throws KDBizException before anything
                // is written when a record's class is not grantable.
                SaveServiceHelper.update(dataList);
                if (logs.size() > 0) {
                    DataPermLogHelper.batchInsertDataPermLog(logs);
                }
                // One success line per record, worded for user or user group by the entity type
                // behind users.
                List<String> opDes = Arrays.stream(dataList).map(dataSelect -> {
                    if ("bos_user".equals(dataSelect.getDynamicObject("users").getDataEntityType().getName())) {
                        return String.format(ResManager.loadKDString("%1$s %2$s 用户 %3$s 权限类 %4$s 数据权限编辑保存成功。",
                                "DataAuthAddPlugin_9", "fi-bcm-formplugin", new Object[0]),
                                model.getString("shownumber"), model.getString("name"),
                                dataSelect.getDynamicObject("users").getString("name"),
                                dataSelect.getString("authclass.number"));
                    } else {
                        return String.format(ResManager.loadKDString("%1$s %2$s 用户组 %3$s 权限类 %4$s 数据权限编辑保存成功。",
                                "DataAuthAddPlugin_11", "fi-bcm-formplugin", new Object[0]),
                                model.getString("shownumber"), model.getString("name"),
                                dataSelect.getDynamicObject("users").getString("name"),
                                dataSelect.getString("authclass.number"));
                    }
                }).collect(Collectors.toList());
                OperationLogUtil.batchWriteOperationLog(opName, opDes, null,
                        "bcm_auth");
            } catch (KDBizException e) {
                // Permission failures go back to the caller with their message. Other platform
                // failures are logged together with a failure operation log, then reported to the caller.
                throw new KDBizException(e.getMessage());
            } catch (KDException e) {
                // Failure lines are written under bcm_analysishelper, while success lines use
                // bcm_auth.
                log.error(e);
                List<String> opDes = Arrays.stream(dataList).map(dataSelect -> {
                    if ("bos_user".equals(dataSelect.getDynamicObject("users").getDataEntityType().getName())) {
                        return String.format(ResManager.loadKDString("%1$s %2$s 用户 %3$s 权限类 %4$s 数据权限编辑保存失败。",
                                "DataAuthAddPlugin_10", "fi-bcm-formplugin", new Object[0]),
                                model.getString("shownumber"), model.getString("name"),
                                dataSelect.getDynamicObject("users").getString("name"),
                                dataSelect.getString("authclass.number"));
                    } else {
                        return String.format(ResManager.loadKDString("%1$s %2$s 用户组 %3$s 权限类 %4$s 数据权限编辑保存失败。",
                                "DataAuthAddPlugin_12", "fi-bcm-formplugin", new Object[0]),
                                model.getString("shownumber"), model.getString("name"),
                                dataSelect.getDynamicObject("users").getString("name"),
                                dataSelect.getString("authclass.number"));
                    }
                }).collect(Collectors.toList());
                OperationLogUtil.batchWriteOperationLog(opName, opDes, null,
                        "bcm_analysishelper");
                throw new KDBizException(e.getMessage());
            }
            //刷新当前页
            this.refreshBillList(getQFilter());

            // Shown after the reload, which passed no page size and so dropped the change set that
            // was just saved.
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                    "DataAuthMainPagePlugin_11", "fi-bcm-formplugin", new Object[0]));
        }
    }

    private void checkGrantPerm(Long modelId, List<DynamicObject> dataList) {
        // Same rule as noHasGrantPerm, but on loaded records, and it throws at the first record
        // whose class id is not grantable.
        if (PermissionServiceImpl.getInstance(modelId).isAdmin()) {
            return;
        }
        Set<Long> permClass = GrantPermUtil.getPermClass(modelId);
        Optional<DynamicObject> noPerm = dataList.stream()
                .filter(t -> !permClass.contains(t.getLong("authclass.id")))
                .findFirst();
        if (noPerm.isPresent()) {
            throw new KDBizException(getNoGrantTip());
        }
    }

    List<Long> getSelectRowsId() {
        // Selected indexes count across pages while the collection holds only the current page, so
        // each is reduced modulo its page size. Example: page size 20 and index 23 pick the fourth
        // row of page 2.
        List<Long> ids = new ArrayList<>(10);
        EntryGrid grid = (EntryGrid) this.getControl("entryentity");
        int[] selectRows = grid.getSelectRows();
        DynamicObjectCollection data = this.getModel().getDataEntity(Boolean.TRUE).getDynamicObjectCollection(ENTRYENTITY);
        for (int selectRow : selectRows) {
            long id = data.get(selectRow % data.getPageSize()).getLong(ID);
            ids.add(id);
        }
        return ids;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callId = messageBoxClosedEvent.getCallBackId();
        String name = messageBoxClosedEvent.getResultValue();
        // The delete runs only on Yes, and the selected ids are read again at confirm time.
        if ("del_confirm".equals(callId) && MessageBoxResult.Yes.name().equals(name)) {
            List<Long> selectRowsId = getSelectRowsId();
            if (null == selectRowsId || selectRowsId.size() <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的数据。",
                        "DataAuthMainPagePlugin_12", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            QFilter qFilter = new QFilter("id", "in", selectRowsId);
            // User, type and class are read before deleting for the operation log written after
            // the delete succeeds.
            DynamicObjectCollection delObjs = QueryServiceHelper.query("bcm_auth_info",
                    "username,usertype,authclass.number,data_auth,users",
                    new QFilter[] {qFilter});
            //数据权限编辑数据页面删除日志
            try {
                // The records are loaded before the delete for the data-permission log. A failure
                // in the delete or the log is logged and shown, and no operation log or success tip
                // follows.
                Collection<DynamicObject> delDy = BusinessDataServiceHelper.loadFromCache("bcm_auth_info",
                        new QFilter[] {qFilter}).values();
                DeleteServiceHelper.delete("bcm_auth_info", new QFilter[] {qFilter});
                String bizAppId = this.getBizAppId();
                ArrayList<DynamicObject> logs = new ArrayList<>(delDy.size());
                for (DynamicObject delObj : delDy) {
                    // Same data_auth to log-code mapping as on save: 1 gives 3, 2 gives 2, 3 gives
                    // 1, anything else 1.
                    int permIndex = 1;
                    if (delObj.getInt(DATA_AUTH) == 1) {
                        permIndex = delObj.getInt(DATA_AUTH) + 2;
                    } else if (delObj.getInt(DATA_AUTH) == 2) {
                        permIndex = delObj.getInt(DATA_AUTH);
                    } else if (delObj.getInt(DATA_AUTH) == 3) {
                        permIndex = delObj.getInt(DATA_AUTH) - 2;
                    }
                    String perm = permIndex + "";
                    DynamicObject log = DataPermLogHelper.newDataPermControlLog(this.getModelId(), perm, delObj.getString(AUTHCLASS_NUMBER),
                            DataPermLogMultiLangEnum.DataPerm_DELETE.getOperateName(), delObj.getString(USERS_NUMBER), delObj.getString(USERS_NAME), bizAppId);
                    logs.add(log);
                }
                if (logs.size()>0){
                    DataPermLogHelper.batchInsertDataPermLog(logs);
                }
            } catch (KDException e) {
                //记录并提示异常，终止后续流程
                log.error(e);
                this.getView().showErrorNotification(e.getMessage());
                return;
            }
            String usertype = "";
            String username = "";
            String authnumber = "";
            // One operation log per deleted record; types other than bos_user and bos_usergroup
            // get none.
            if ((delObjs != null) && (delObjs.size() > 0)) {
                for (DynamicObject dy : delObjs) {
                    usertype = dy.getString("usertype");
                    username = dy.getString("username");
                    authnumber = dy.getString("authclass.number");
                    if (StringUtils.equals(usertype, "bos_user")) {
                        this.writeMultiLangLog(new OpNameMultiLangEnumBridge("删除", "OpItemEnum_2", "fi-bcm-common", "delete"),
                                new OPDescMultiLangEnumBridge("%1$s %2$s 数据权限删除成功。", "OpItemEnum_200", "fi-bcm-common",
                                        OPDescMultiLangEnumBridge.genBridgeArgs(new String[] {OpItemEnum.USER.getName() + username, OpItemEnum.PERMCLASS.getName() + authnumber})));
                    }
                    if (StringUtils.equals(usertype, "bos_usergroup")) {
                        this.writeMultiLangLog(new OpNameMultiLangEnumBridge("删除", "OpItemEnum_2", "fi-bcm-common", "delete"),
                                new OPDescMultiLangEnumBridge("%1$s %2$s 数据权限删除成功。", "OpItemEnum_200", "fi-bcm-common",
                                        OPDescMultiLangEnumBridge.genBridgeArgs(new String[] {OpItemEnum.USERGROUP.getName() + username, OpItemEnum.PERMCLASS.getName() + authnumber})));
                    }
                }
            }
            EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRYENTITY);
            // Reloads the current page; buildEntry moves to the last page when the delete left
            // fewer pages.
            refreshBillList(entryGrid.getEntryState().getCurrentPageIndex().intValue(),
                    getQFilter(), Boolean.FALSE);
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "DataAuthMainPagePlugin_13",
                    "fi-bcm-formplugin", new Object[0]));
        } else if (StringUtil.equals("bar_exit_confirm", messageBoxClosedEvent.getCallBackId())
                && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            // Confirmed exit clears the editing flag and sets the exit flag, so beforeClosed lets
            // this close through.
            this.getPageCache().put(ROW_SELECT_CACHE, "");
            this.getPageCache().put(EXIT_FLAG, "1");
            this.getView().close();
        }
    }

    private static String getNoGrantTip() {
        return ResManager.loadKDString("您没有操作权限，请检查“分配权”相关配置。",
                "DataAuthMainPagePlugin_26", "fi-bcm-formplugin", new Object[0]);
    }

    private static String getNoPermTip() {
        return ResManager.loadKDString("您没有此操作权限。",
                "DataAuthMainPagePlugin_27", "fi-bcm-formplugin", new Object[0]);
    }
}
