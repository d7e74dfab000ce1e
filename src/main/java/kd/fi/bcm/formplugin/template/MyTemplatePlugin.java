/*
 * Backs a list page where the user picks a model, an organization scheme (cslscheme) and an
 * organization in a tree, then sees the report templates distributed to the chosen organizations.
 * The list does not read templates directly: on each selection the page deletes its own rows from
 * bcm_mytemplatelist, works out the organization-template pairs and inserts them stamped with this
 * page's id. setFilter then limits the list to that page id and to the permission, history-version
 * and upgrade-state rules. Page cache entries hold the model id, the focused node, the set of
 * clicked nodes and the org tree model, which later handlers read back. Toolbar actions open a
 * template for an organization, restore personalized templates to the base template, or upgrade
 * them inside transactions, and each writes operation logs.
 */
package kd.fi.bcm.formplugin.template;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.perm.PermCacheKey;
import kd.fi.bcm.business.permission.perm.PermPackageList;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.business.template.TemplatePermCrossUtil;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.template.OrgRptTemplateUpdateEnum;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.fel.common.ArrayUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatUtil;
import kd.fi.bcm.formplugin.template.util.SaveTemplateUtil;
import kd.fi.bcm.formplugin.util.NewMyTemplateUtil;
import kd.fi.bcm.formplugin.util.TemplateUtil;
import kd.fi.bcm.formplugin.util.TreeModelSearchNodeUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.util.DataAndJsonTranslator;

/**
 * 报表模板维护
 */
public class MyTemplatePlugin extends AbstractBaseListPlugin implements TreeNodeClickListener {
    private static final String TREEVIEW_ORG = "treeview_org";
    private static final String BILLLISTAP = "billlistap";
    /**
     * Page cache key for the current model id; the same literal is also used as the custom
     * parameter name in openTemplateProcessPage.
     */
    public static final String modelCacheKey = "KEY_MODEL_ID";
    private static final String MODEL = "model";
    private static final String ALLSUBORDINATE = "allsubordinate";
    private static final String CTL_SHOWORGTYPE = "showorgtype";
    private static final String CACHE_SHOWORGTYPE = "cache_showorgtype";
    /**
     * Holds the id of the organization node whose templates are loaded; set by tree clicks and by
     * initTree, and read by setFilter and prepareData callers when the tree reports no focus.
     */
    private static final String CACHE_SELECTNODE = "cache_selectnode";
    /**
     * Holds a serialized Set of every node id selected on this page; initTree reads it back to
     * re-expand each of those nodes after the tree is rebuilt.
     */
    private static final String SELECTORGS = "selectorgs";
    private static final String BTN_SHOWHISTORY = "btn_showhistory";
    private static final String BTN_HIDEHISTORY = "btn_hidehistory";
    private static final String BTN_UPDATE = "btn_update";
    /**
     * Column of bcm_mytemplatelist that tags each row with the page that inserted it, so this page
     * filters and deletes only rows stamped with its own id.
     */
    private static final String PAGE_ID = "pageid";
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    private static final String BTN_RESET = "btn_reset";
    private static final String NUMBER = "number";
    private static final String SEARCH_BEFORE = "searchbefore";
    private static final String SEARCH_NEXT = "searchnext";
    private static final String VERSION_NUMBER = "versionnumber";
    /**
     * Model fields for the two upgrade-state filters; when either is true, getMyTemplateIdsQFilter
     * keeps only rows whose bcm_orgrpttemplate record has data and the matching isupdate code.
     */
    private static final String NEEDUPDATE = "needupdate";
    private static final String FINISH = "finish";

    /**
     * Each label getter loads its localized text through ResManager at call time rather than
     * holding it in a static field.
     */
    private static String getOperationReduction() {
        return ResManager.loadKDString("还原", "MyTemplatePlugin_0", FI_BCM_FORMPLUGIN, new Object[0]);
    }

    private static String getOperationView() {
        return ResManager.loadKDString("查看", "MyTemplatePlugin_1", FI_BCM_FORMPLUGIN, new Object[0]);
    }

    private static String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功", "MyTemplatePlugin_2", FI_BCM_FORMPLUGIN, new Object[0]);
    }

    private static String getOperationStstusFail() {
        return ResManager.loadKDString("失败", "MyTemplatePlugin_3", FI_BCM_FORMPLUGIN, new Object[0]);
    }

    private static String getUpdate() {
        return ResManager.loadKDString("模板升级", "MyTemplatePlugin_11", FI_BCM_FORMPLUGIN, new Object[0]);
    }

    @Override
    public void initialize() {
        super.initialize();

    }

    /**
     * Builds the list filter from the focused tree node, falling back to the cached selection when
     * the tree state has none. An empty selection or a node the user has no permission on yields
     * the always-false filter 1 != 1, so the list is empty; otherwise the list is limited to this
     * page's rows and then to the ids chosen by getMyTemplateIdsQFilter.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        TreeView orgTreeView = this.getControl(TREEVIEW_ORG);
        String selOrgId = orgTreeView.getTreeState().getFocusNodeId();
        QFilter filters = null;
        selOrgId = selOrgId == null ? this.getPageCache().get(CACHE_SELECTNODE) : selOrgId;
        if (StringUtils.isEmpty(selOrgId)) {
            filters = new QFilter("1", "!=", 1);
        } else if (this.isOrgMemberHavePerm(selOrgId, null)) {
            filters = new QFilter(PAGE_ID, "=", this.getView().getPageId());
            // getMyTemplateIdsQFilter returns a new id-in filter built from the page-id query, so
            // the returned value, not the page-id filter, is what the list receives.
            filters = getMyTemplateIdsQFilter(filters);
        } else {
            filters = new QFilter("1", "!=", 1);
        }
        e.getQFilters().add(filters);
    }

    /**
     * Runs when the page opens: restores the user's last model, rebuilds the tree, hides history
     * versions by default and fills the page rows for the node initTree picked. An empty model id
     * or "0" counts as no model, leaving the tree and list unfilled.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), MODEL);
        String showType = (String) this.getModel().getValue(CTL_SHOWORGTYPE);
        this.getPageCache().put(CACHE_SHOWORGTYPE, showType);
        // The upgrade button starts hidden; only showUpdate makes it visible once needupdate is
        // ticked and the model supports the new template mode.
        this.getView().setVisible(false, BTN_UPDATE);
        if (StringUtils.isNotEmpty(modelId) && !modelId.equals("0")) {
            this.getModel().setValue(MODEL, modelId);
            this.getPageCache().put(modelCacheKey, modelId);
            this.initCslschemeValue(modelId, false);
            refreshTree(modelId);
            // Passing true hides history versions from the start by caching isHideHistory; false
            // for isClick skips the operation log.
            showBtnhistory(true, false);
            // initTree caches a selection only when focus lands on a node other than the root, so
            // with nothing but the root no data is prepared.
            if (this.getPageCache().get(CACHE_SELECTNODE) != null) {
                prepareData(this.getPageCache().get(CACHE_SELECTNODE));
            }
            refreshBillList();
        }
        checkGradeOrgScheme();
        // 写权限控制
        checkItemAuthForHide("baritemap_alteracct", BTN_RESET);
        // The needupdate and finish boxes are shown only when the current model's
        // isSupportNewMytemplate parameter is on.
        getView().setVisible(ConfigServiceHelper.getBoolParam(getCurModelNumber(), "isSupportNewMytemplate"),
                NEEDUPDATE, FINISH);
    }

    /**
     * Shows the upgrade button only when both the model's isSupportNewMytemplate parameter and the
     * needupdate box are true; cube is a model number.
     */
    private void showUpdate(String cube) {
        boolean needUpdate = (boolean) this.getModel().getValue(NEEDUPDATE);
        boolean supportNewMytemplate = ConfigServiceHelper.getBoolParam(cube,
                "isSupportNewMytemplate");
        getView().setVisible(supportNewMytemplate && needUpdate, BTN_UPDATE);

    }

    /**
     * Wires the org tree for clicks and on-demand child loading, the bill list for row click and
     * double click, the cslscheme F7 filter, the search box and the previous/next search buttons.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView orgTreeView = this.getControl(TREEVIEW_ORG);
        orgTreeView.addTreeNodeClickListener(this);
        // Children are filled on demand from the tree model cached in the page, because initTree
        // builds only three levels at first.
        orgTreeView.addTreeNodeQueryListener(this::expandTreeNodeChildren);
        BillList billList = this.getView().getControl(BILLLISTAP);
        billList.addListRowDoubleClickListener(this);
        billList.addListRowClickListener(this);
        IFormView view = this.getView();
        addBeforeF7SelectListener("cslscheme");
        IPageCache pageCache = this.getPageCache();
        TreeView treeView = this.getControl(TREEVIEW_ORG);
        Search sl = this.getControl("entitysearchap");
        sl.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                // Blank search text clears the cached resultlist entry and shows a tip instead of
                // searching.
                if (event.getText() == null || "".equals(event.getText())) {
                    getPageCache().put("resultlist", null);
                    getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
                } else {
                    // Input is lower-cased with the English locale and trimmed before the search,
                    // so " ABC " is passed as "abc".
                    TreeModelSearchNodeUtil.searchMember(event.getText().toLowerCase(Locale.ENGLISH).trim(), view,
                            pageCache, TREEVIEW_ORG, null);
                }
            }
        });
        this.addClickListeners(SEARCH_BEFORE, SEARCH_NEXT);
    }

    /**
     * Only the cslscheme control gets the before-select listener and a filter that hides the
     * scheme numbered DefaultRateScheme; absent controls and other keys are skipped.
     */
    protected void addBeforeF7SelectListener(String... idenitiys) {
        for (String idenitiy : idenitiys) {
            BasedataEdit edit = this.getControl(idenitiy);
            if (edit == null) {
                continue;
            }
            if ("cslscheme".equalsIgnoreCase(idenitiy)) {
                edit.addBeforeF7SelectListener(this);
                edit.setQFilter(new QFilter(NUMBER, "!=", "DefaultRateScheme"));
            }
        }
    }

    /**
     * Makes the clicked node the current selection: caches it, stores it as the user's remembered
     * entity for this model and adds it to the SELECTORGS set used when the tree is rebuilt.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Node ids are strings; an empty id leaves the cache, the remembered entity and the list
        // unchanged.
        String orgId = evt.getNodeId().toString();
        if (StringUtils.isNotEmpty(orgId)) {
            this.getPageCache().put(CACHE_SELECTNODE, orgId);
            UserSelectServiceHelper.setEntity(getUserId(), getModelId(), orgId);
            Set<String> selectnodes = new HashSet<>();
            if (this.getPageCache().get(SELECTORGS) != null) {
                selectnodes = (Set<String>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(SELECTORGS));
            }
            selectnodes.add(orgId);
            this.getPageCache().put(SELECTORGS, ObjectSerialUtil.toByteSerialized(selectnodes));
            // 先删除数据
            deleteTemplateByPageid();
            // 再插入数据
            prepareData(orgId);
            refreshBillList();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("baritemap_alteracct".equals(key)) {// 查看
            openForm();
        } else if ("baritemap_refresh".equals(key)) {// 刷新
            // Refresh rebuilds the tree from the cached model, then replays a click on the focused
            // node so the page rows are regenerated; with no focus it only clears this page's rows
            // and reloads the list.
            refreshTree(this.getPageCache().get(modelCacheKey));
            TreeView orgTreeView = this.getControl(TREEVIEW_ORG);
            String selOrgId = orgTreeView.getTreeState().getFocusNodeId();
            deleteTemplateByPageid();
            if (selOrgId != null && StringUtils.isNotEmpty(selOrgId)) {
                TreeNodeEvent tevt = new TreeNodeEvent(evt, null, selOrgId);
                this.treeNodeClick(tevt);
            } else {
                refreshBillList();
            }
        } else if (BTN_RESET.equals(key)) {// 还原
            // Restore needs at least one selected row; the work itself runs in confirmCallBack
            // under the BTN_RESET id after the user confirms.
            BillList billList = this.getControl(BILLLISTAP);
            if (billList.getSelectedRows().isEmpty()) {
                throw new KDBizException(
                        ResManager.loadKDString("请选择要执行的数据。", "MyTemplatePlugin_4", FI_BCM_FORMPLUGIN, new Object[0]));
            }
            this.getView()
                    .showConfirm(
                            ResManager.loadKDString("将清除选中组织的报表模板的个性化内容，覆盖为对应模板的最新内容，确定执行？",
                                    "MyTemplatePlugin_5", FI_BCM_FORMPLUGIN, new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener(BTN_RESET, this));
        } else if (BTN_HIDEHISTORY.equals(key) || BTN_SHOWHISTORY.equals(key)) {// 显示/隐藏历史版本模板
            // Clicking the hide button yields true, which hides history versions; clicking the
            // show button yields false, which removes isHideHistory so every version is listed.
            boolean isShowHistory = StringUtil.equals(BTN_HIDEHISTORY, key);
            showBtnhistory(isShowHistory, true);
            refreshBillList();
        } else if (BTN_UPDATE.equals(key)) {
            BillList billList = this.getControl(BILLLISTAP);
            if (billList.getSelectedRows().isEmpty()) {
                throw new KDBizException(
                        ResManager.loadKDString("请选择要执行的数据。", "MyTemplatePlugin_4", FI_BCM_FORMPLUGIN, new Object[0]));
            }
            // Upgrade accepts one to ten rows; eleven selected rows raise an error before any
            // confirmation is shown.
            if (billList.getSelectedRows().size() > 10) {
                throw new KDBizException(
                    ResManager.loadKDString("请选10条以内的执行数据。", "MyTemplatePlugin_14", FI_BCM_FORMPLUGIN, new Object[0]));
            }
            this.getView().showConfirm(
                    ResManager.loadKDString("将升级选中的个性化模板，确定执行？", "MyTemplatePlugin_15", FI_BCM_FORMPLUGIN, new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(BTN_UPDATE, this));
        } else if ("btn_individuationdis".equals(key)) {
            showDistributionView();
        }
    }

    /**
     * Opens bcm_individuationdis in add-new status with the model id as a long and as a string
     * plus the cslscheme id. A missing model or scheme stops with a tip instead of opening the
     * form.
     */
    private void showDistributionView() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_individuationdis");
        param.setStatus(OperationStatus.ADDNEW);
        Object model = this.getView().getModel().getValue(MODEL);
        if (model instanceof DynamicObject) {
            param.setCustomParam("modelId", ((DynamicObject) model).getLong("id"));
            param.setCustomParam(MODEL, ((DynamicObject) model).getString("id"));
            Object cslScheme = this.getView().getModel().getValue("cslscheme");
            if (cslScheme instanceof DynamicObject) {
                param.setCustomParam("cslschemeId", ((DynamicObject) cslScheme).getLong("id"));
                IFormView mainPageView = this.getView().getMainView();
                if (mainPageView != null && mainPageView.getPageId() != null) {
                    // With a main view present, the page id joins the button key, model id, main
                    // page id and app id, so the same combination always produces the same page
                    // id.
                    String pageId = "btn_individuationdis" + this.getModelId() + mainPageView.getPageId() + this.getView().getFormShowParameter().getAppId();
                    param.setPageId(pageId);
                }
                XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), param);
                this.getView().showForm(param);
            } else {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请选择“组织视图”。", "MyTemplatePlugin_18", FI_BCM_FORMPLUGIN, new Object[0]));
            }
        } else {
            this.getView().showTipNotification(
                ResManager.loadKDString("请选择“体系”。", "MyTemplatePlugin_17", FI_BCM_FORMPLUGIN, new Object[0]));
        }
    }

    /**
     * Handles the two confirmations raised in itemClick; any result other than Yes does nothing.
     * The restore branch returns instead of breaking, so the base confirmCallBack runs only for
     * the upgrade and other callback ids.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();
        switch (callBackId) {
            case BTN_RESET:// 还原
                if (MessageBoxResult.Yes == e.getResult()) {
                    // The model number is read once because each selected row's org id is
                    // converted through it to a base member and to an entity number.
                    String modelNum = MemberReader.findModelNumberById(getModelId());
                    // Every delete of the restore runs in one TX.required scope; any Throwable
                    // logs a failure for each selected row, marks the scope for rollback and is
                    // rethrown.
                    try (TXHandle tx = TX.required()) {
                        try {
                            BillList billList = this.getControl(BILLLISTAP);
                            Object[] selectRows = billList.getSelectedRows().getPrimaryKeyValues();
                            Map<Object, DynamicObject> mytemplates = BusinessDataServiceHelper.loadFromCache(selectRows,
                                    "bcm_mytemplatelist");
                            // Returns without deleting anything when none of the selected ids
                            // load.
                            if (mytemplates.size() == 0) {
                                return;
                            }
                            // Starting from the always-false 1 != 1 lets each selected row OR its
                            // own template-and-org condition onto the filter, so only records of
                            // the selected pairs match.
                            QFBuilder qfBuilder = new QFBuilder("1", "!=", 1);
                            Set<Long> templateIds = new HashSet<>();
                            QFilter cellFilter = new QFilter("1", "!=", 1);
                            mytemplates.values().forEach(mytemplate -> {
                                Long orgId = LongUtil.toLong(mytemplate.get("entity.id"));
                                // The org column is matched against the base member of the row's
                                // entity, so a shared copy of an organization restores its base
                                // member's record; BcmThreadCache keeps the conversion keyed by
                                // model, entity dimension and org id.
                                qfBuilder.or(new QFilter("template", "=", LongUtil.toLong(mytemplate.get("template.id")))
                                        .and("org", "=", BcmThreadCache.get(modelNum,
                                                DimTypesEnum.ENTITY.getNumber(), orgId,
                                                () -> MemberReader.change2BaseMember(modelNum, orgId))));
                                templateIds.add(mytemplate.getLong("template.id"));
                                // Cell formulas and locks are keyed by org number instead of id,
                                // so this second filter pairs each template id with the entity's
                                // number.
                                cellFilter.or(new QFilter("template", "=", mytemplate.getLong("template.id"))
                                        .and("orgnumber", "=",
                                                MemberReader.findEntityMemberById(modelNum, orgId).getNumber()));
                            });
                            // Rows of the selected pairs are removed from bcm_intergration_entity
                            // and bcm_orgrpttemplate with the same filter array.
                            DeleteServiceHelper.delete("bcm_intergration_entity", qfBuilder.toArray());
                            //删除orgrpttemplate对应数据
                            DeleteServiceHelper.delete("bcm_orgrpttemplate", qfBuilder.toArray());
                            // 删除cellformula对应数据
                            QFilter delFilter = new QFilter(MODEL, "=", this.getModelId());
                            // The org number for the cell formula and lock deletes comes from each
                            // selected row. The template set covers every selected row.
                            delFilter.and("template", "in", templateIds);
                            // Example: rows (T1, ORG01) and (T2, ORG02) give model and template in
                            // {T1, T2}, plus (T1 with ORG01) or (T2 with ORG02), so formulas of T1
                            // under ORG02 are not deleted.
                            DeleteServiceHelper.delete("bcm_cellformula", new QFilter[]{delFilter, cellFilter});
                            // 删除celllock对应数据
                            DeleteServiceHelper.delete("bcm_mytemplate_celllock", new QFilter[]{delFilter, cellFilter});
                            refreshBillList();
                            this.getView().showSuccessNotification(
                                    ResManager.loadKDString("还原成功。", "MyTemplatePlugin_6", FI_BCM_FORMPLUGIN, new Object[0]));
                            // Success is logged per row only after every delete and the list
                            // refresh have run; a failure before that takes the catch path, which
                            // logs failure for every row instead.
                            mytemplates.values().forEach(mytemplate -> {
                                // 写操作日志
                                writeOperationLog(getOperationReduction(),
                                        mytemplate.getString(NUMBER),
                                        mytemplate.getString("name"), getOperationStstusSuccess());
                            });
                        } catch (Throwable e1) {
                            // The catch reloads the selected rows because the map built in the try
                            // block is out of scope here.
                            BillList billList = this.getControl(BILLLISTAP);
                            Object[] selectRows = billList.getSelectedRows().getPrimaryKeyValues();
                            Map<Object, DynamicObject> mytemplates = BusinessDataServiceHelper.loadFromCache(selectRows,
                                    "bcm_mytemplatelist");
                            mytemplates.values().forEach(mytemplate -> {
                                writeOperationLog(getOperationReduction(),
                                        mytemplate.getString(NUMBER),
                                        mytemplate.getString("name"), getOperationStstusFail());
                            });
                            tx.markRollback();
                            throw e1;
                        }
                    }
                }
                return;
            case BTN_UPDATE:
                if (MessageBoxResult.Yes == e.getResult()) {
                    // Upgrade rebuilds each selected personalized template against the current
                    // base template. The filter is built as in restore, then the isupdate
                    // condition for the code of false is added before loading.
                    String modelNum = MemberReader.findModelNumberById(getModelId());
                    BillList billList = this.getControl(BILLLISTAP);
                    Object[] selectRows = billList.getSelectedRows().getPrimaryKeyValues();
                    Map<Object, DynamicObject> mytemplates = BusinessDataServiceHelper.loadFromCache(selectRows,
                            "bcm_mytemplatelist");
                    if (mytemplates.size() == 0) {
                        return;
                    }
                    QFBuilder qfBuilder = new QFBuilder("1", "!=", 1);
                    mytemplates.values().forEach(mytemplate -> {
                        Long orgId = LongUtil.toLong(mytemplate.get("entity.id"));
                        qfBuilder.or(new QFilter("template", "=", LongUtil.toLong(mytemplate.get("template.id")))
                                .and("org", "=", BcmThreadCache.get(modelNum,
                                        DimTypesEnum.ENTITY.getNumber(), orgId,
                                        () -> MemberReader.change2BaseMember(modelNum, orgId))));
                    });
                    qfBuilder.add(new QFilter("isupdate", "=",
                            OrgRptTemplateUpdateEnum.getCode(false)));
                    // Every field name of bcm_orgrpttemplate is requested, so the clone made below
                    // carries all fields of the original record.
                    Set<String> files = EntityMetadataCache.getDataEntityType("bcm_orgrpttemplate").getAllFields().keySet();
                    long modelId = getModelId();
                    DynamicObject[] mytemplate = BusinessDataServiceHelper.load("bcm_orgrpttemplate", String.join(",", files), qfBuilder.toArray());
                    // Records with empty data are dropped, and the rest are grouped by template id
                    // so each template's spreads are loaded and parsed once for all of its
                    // organizations.
                    Map<Long, List<DynamicObject>> template2mytemplate =
                            Arrays.stream(mytemplate).filter(t -> StringUtils.isNotEmpty(t.getString("data")))
                                    .collect(Collectors.groupingBy(t -> t.getLong("template.id")));
                    CloneUtils cloneUtils = new CloneUtils(true, true);
                    for (Map.Entry<Long, List<DynamicObject>> entry : template2mytemplate.entrySet()) {
                        DynamicObject template = BusinessDataServiceHelper.loadSingle(entry.getKey(),
                                "bcm_templateentity", "id,number,versionnumber,name,data,rptdata,issavebydim");
                        // A template id that no longer loads is skipped, leaving its personalized
                        // records untouched.
                        if (template == null) {
                            continue;
                        }
                        String templateNum = template.getString("number");
                        String templateName = template.getString("name");
                        BigDecimal versionNumber = (BigDecimal) template.get("versionnumber");
                        // Formats the version for the log text with one decimal: versionnumber 2
                        // gives V2.0 and 3.5 gives V3.5.
                        String version = String.format("V%.1f", versionNumber.floatValue());

                        // 获取模板SpreadManager
                        SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(template.getString("data"));
                        SpreadManager rptSpreadManager = JsonSerializerUtil.toSpreadManager(template.getString("rptdata"));
                        // Both the data and rptdata spreads of the template have their cell ids
                        // repaired before any personalized record is compared with them.
                        NewMyTemplateUtil.repairCellIdForSm(spreadManager);
                        NewMyTemplateUtil.repairCellIdForSm(rptSpreadManager);
                        for (DynamicObject mytem : entry.getValue()) {
                            // The deep clone becomes a new record with empty data and spreadjson
                            // and the NO_UPDATE code, while the existing record is switched to the
                            // NEED_UPDATE code; both writes happen in the transaction below.
                            DynamicObject newMytemplate = (DynamicObject) cloneUtils.clone(mytem.getDataEntityType(), mytem);
                            newMytemplate.set("data", "");
                            newMytemplate.set("spreadjson", "");
                            newMytemplate.set("isupdate", OrgRptTemplateUpdateEnum.NO_UPDATE.getCode());
                            mytem.set("isupdate", OrgRptTemplateUpdateEnum.NEED_UPDATE.getCode());
                            // 获取个性化模板SpreadManager
                            String orgNumber = mytem.getString("org.number");
                            String orgName = mytem.getString("org.name");
                            SpreadManager mytemSpredManager = JsonSerializerUtil.toSpreadManager(mytem.getString("data"));
                            // For templates not saved by dimension, locked-cell status is copied
                            // from the record's spreadjson into its spread when the first sheet's
                            // lock status is not already in sync; an empty spreadjson leaves the
                            // spread as parsed.
                            if (!template.getBoolean("issavebydim")) {
                                if (!AutoFloatUtil.isSyncLockStatus(mytemSpredManager.getBook().getSheet(0))) {
                                    // 复制锁定状态
                                    String spreadjson = mytem.getString("spreadjson");
                                    if (org.apache.commons.lang3.StringUtils.isNotEmpty(spreadjson)) {
                                        // spreadjson is uncompressed and parsed with key order
                                        // kept before its data table is read for the locked cells.
                                        JSONObject object = JSONObjectUtil
                                                .parseObjectOrder(JsonSerializerUtil.uncompress(spreadjson));
                                        TemplateUtil.setTemplateLockedCellStatus(DataAndJsonTranslator.getDataTable(object, ""), mytemSpredManager);
                                    }
                                }
                            }
                            // The result map carries the rebuilt record under template and the new
                            // rows under myCellFormulas and myCellLocks; the delete filter targets
                            // this model, template and org number.
                            Map<String, Object> resultMap = NewMyTemplateUtil.getCellFormulasAndLocks(mytemSpredManager,
                                    orgNumber, modelId, template, spreadManager, rptSpreadManager);
                            QFilter delFilter = new QFilter(MODEL, "=", modelId);
                            delFilter.and("template", "=", entry.getKey());
                            delFilter.and("orgnumber", "=", orgNumber);
                            DynamicObject originTem = (DynamicObject) resultMap.get("template");
                            DynamicObject[] myCellFormulas = (DynamicObject[]) resultMap.get("myCellFormulas");
                            DynamicObject[] myCellLocks = (DynamicObject[]) resultMap.get("myCellLocks");
                            // Each personalized record gets its own TX.required handle, closed in
                            // finally. A failure marks rollback, logs a failure line and throws
                            // KDBizException, which stops the remaining records and skips the
                            // cache removal and notification below.
                            TXHandle tx = TX.required();
                            try {
                                // 更新个性化模板
                                BusinessDataWriter.update(originTem.getDataEntityType(), new Object[]{originTem});
                                // 更新需要升级的个性化模板
                                BusinessDataWriter.update(mytem.getDataEntityType(), new Object[]{mytem});
                                // 保存新的个性化模板
                                BusinessDataWriter
                                        .save(newMytemplate.getDataEntityType(), new Object[]{newMytemplate});
                                // Old formulas and locks are deleted only when replacements exist,
                                // so a record whose result has none keeps its earlier rows.
                                if (!ArrayUtils.isEmpty(myCellFormulas)) {
                                    BusinessDataWriter.delete("bcm_cellformula", delFilter.toArray());
                                    BusinessDataWriter.save(myCellFormulas[0].getDataEntityType(), myCellFormulas);
                                }
                                if (!ArrayUtils.isEmpty(myCellLocks)) {
                                    BusinessDataWriter.delete("bcm_mytemplate_celllock", delFilter.toArray());
                                    BusinessDataWriter.save(myCellLocks[0].getDataEntityType(), myCellLocks);
                                }
                                // 写操作日志
                                writeMultiLangLog(
                                        new OpNameMultiLangEnumBridge("模板升级", "MyTemplatePlugin_11", FI_BCM_FORMPLUGIN,
                                                "Upgrade Template"),
                                        new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s，模板升级成功。",
                                                "MyTemplatePlugin_12", FI_BCM_FORMPLUGIN,
                                                new String[]{orgName, orgNumber, templateNum, templateName, version}));

                            } catch (Exception ex) {
                                tx.markRollback();
                                writeMultiLangLog(
                                        new OpNameMultiLangEnumBridge("模板升级", "MyTemplatePlugin_11", FI_BCM_FORMPLUGIN,
                                                "Upgrade Template"),
                                        new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s，模板升级失败。",
                                                "MyTemplatePlugin_13", FI_BCM_FORMPLUGIN,
                                                new String[]{orgName, orgNumber, templateNum, templateName, version}));
                                throw new KDBizException(ThrowableHelper.printError(ex));
                            } finally {
                                tx.close();
                            }
                        }
                    }
                    // Removes the cached template models for the template ids that had upgradeable
                    // records; an empty map skips the call.
                    if (template2mytemplate.size() > 0) {
                        TemplateServiceHelper.removeTemplateModelCacheByIds(modelId, template2mytemplate.keySet().toArray());
                    }
                    refreshBillList();
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("升级成功。", "MyTemplatePlugin_10", FI_BCM_FORMPLUGIN, new Object[0]));
                }
                break;
            default:
                break;
        }
        super.confirmCallBack(e);
    }

    /**
     * Only the previous and next search buttons are handled; the button key and both button keys
     * go to TreeModelSearchNodeUtil.getLeftOrRight, which steps through the search results of the
     * org tree.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (SEARCH_BEFORE.equals(key) || SEARCH_NEXT.equals(key)) {
            String[] btns = new String[]{SEARCH_BEFORE, SEARCH_NEXT};
            TreeModelSearchNodeUtil.getLeftOrRight(this.getView(), this.getPageCache(), TREEVIEW_ORG, null, key, btns);
        }
    }


    /**
     * Inserts page rows for the given node, plus all its descendants when allsubordinate is
     * ticked, keeping only nodes the user has permission on. Nothing is inserted when no model id
     * is cached.
     */
    private void prepareData(String orgId) {
        String modelId = this.getPageCache().get(modelCacheKey);
        boolean ishaveChild = (boolean) this.getModel().getValue(ALLSUBORDINATE);
        Set<String> orgSet = getOrgCollection(orgId, ishaveChild);
        if (StringUtils.isEmpty(modelId)) {
            return;
        }
        insertTemplate(modelId, orgSet);
    }

    /**
     * A null id gives an empty set. Descendants come from the tree model cached in the page,
     * skipping null or empty ids, and each candidate is kept only if isOrgMemberHavePerm allows
     * it.
     */
    private Set<String> getOrgCollection(String orgId, boolean ishaveChild) {
        Set<String> orgIdList = new HashSet<>();
        if (orgId == null) {
            return orgIdList;
        }
        Set<String> orgIds = new HashSet<>();
        orgIds.add(orgId);
        if (ishaveChild == true) {
            TreeModel<? extends AbstractTreeNode<Object>> treeModel = TreeModel
                    .toTreeModel(this.getPageCache());
            List<? extends AbstractTreeNode<Object>> treeNodes = treeModel.seekChildrenByGivenNode(orgId, true);
            for (AbstractTreeNode<Object> treeNode : treeNodes) {
                String nodeId = treeNode.getId();
                if (nodeId == null || nodeId.isEmpty()) {
                    continue;
                }
                orgIds.add(nodeId);
            }
        }
        // The permission package is read once here and passed in, so isOrgMemberHavePerm does not
        // parse it from the cache for every organization.
        PermPackageList permMapFromCache = this.getPermMapFromCache();
        for (String oid : orgIds) {
            boolean b = this.isOrgMemberHavePerm(oid, permMapFromCache);
            if (b) {
                orgIdList.add(oid);
            }
        }
        return orgIdList;
    }

    /**
     * Removes every bcm_mytemplatelist row stamped with this page's id; used before each reload
     * and when the page closes.
     */
    private void deleteTemplateByPageid() {
        // 先删除首次插入的数据
        String pageid = this.getView().getPageId();
        QFilter qf = new QFilter(PAGE_ID, "=", pageid);
        DeleteServiceHelper.delete("bcm_mytemplatelist", new QFilter[]{qf});
    }


    /**
     * Saves rows in batches of at most 1000: 2,500 rows are saved as 1000, 1000 and a final 500,
     * while 1000 or fewer go in one save. An empty result saves nothing.
     */
    private void insertTemplate(String modelId, Set<String> orgId) {
        Collection<DynamicObject> dyobList = getMyTemplatesForOrgs(modelId, orgId);
        if (!CollectionUtils.isEmpty(dyobList)) {
            if (dyobList.size() <= 1000) {
                SaveServiceHelper.save(EntityMetadataCache.getDataEntityType("bcm_mytemplatelist"), dyobList.toArray());
            } else {
                Set<DynamicObject> temp = Sets.newHashSetWithExpectedSize(1000);
                for (DynamicObject dyob : dyobList) {
                    temp.add(dyob);
                    if (temp.size() == 1000) {
                        SaveServiceHelper.save(EntityMetadataCache.getDataEntityType("bcm_mytemplatelist"), temp.toArray());
                        temp.clear();
                    }
                }
                if (!CollectionUtils.isEmpty(temp)) {
                    SaveServiceHelper.save(EntityMetadataCache.getDataEntityType("bcm_mytemplatelist"), temp.toArray());
                }
            }
        }
    }

    /**
     * Asks the base class for the org tree root of the current model using the cached show type
     * and loads it into the view, or clears the tree when no root comes back.
     */
    public void refreshTree(String modelId) {
        String showOrgType = this.getPageCache().get(CACHE_SHOWORGTYPE);
        AbstractTreeNode<Object> root = (AbstractTreeNode<Object>) super.initOrgTree(getModelId(), showOrgType, false, false);
        if (root != null) {
            this.initTree(root);
        } else {
            this.clearTree();
        }
    }

    /**
     * First groups every loaded org id under its number in numberToIdsMap, so organizations
     * sharing a number share a key. Then maps each requested id to its base member and records the
     * first base id per number in noShareOrgMap; those base ids are returned. Example: ids 11 and
     * 12 both numbered ORG01 with base 11 give {ORG01=[11,12]}, {ORG01=11} and {11}. Ids not found
     * in the model are ignored.
     */
    private Set<Long> doPrepareDataForOrg(Set<Long> currentOrgs, String modelId, Map<String, Set<Long>> numberToIdsMap, Map<String, Long> noShareOrgMap, Map<Object, DynamicObject> orgMap, Table<String, String, IDataEntityProperty> form2key2DTProps) {
        orgMap.forEach((k, o) -> {
            String orgNum = o.getString(kd.fi.bcm.business.util.TemplateUtil.getDTProperty(form2key2DTProps, "bcm_entitymembertree", NUMBER, o));
            long orgId = o.getLong(kd.fi.bcm.business.util.TemplateUtil.getDTProperty(form2key2DTProps, "bcm_entitymembertree", "id", o));
            if (Objects.isNull(numberToIdsMap.get(orgNum))) {
                numberToIdsMap.put(orgNum, Sets.newHashSet(orgId));
            } else {
                numberToIdsMap.get(orgNum).add(orgId);
            }
        });
        Set<Long> orgIdSet = new HashSet<>(currentOrgs.size());
        String modelNum = MemberReader.findModelNumberById(modelId);
        currentOrgs.forEach(e -> {
            IDNumberTreeNode treeNode = MemberReader.findEntityMemberById(modelNum, e);
            if (treeNode != IDNumberTreeNode.NotFoundTreeNode) {
                IDNumberTreeNode baseTreeNode = treeNode.getBaseTreeNode();
                String orgNum = baseTreeNode.getNumber();
                long orgId = baseTreeNode.getId();
                if (Objects.isNull(noShareOrgMap.get(orgNum))) {
                    noShareOrgMap.put(orgNum, orgId);
                    orgIdSet.add(orgId);
                }
            }
        });
        return orgIdSet;
    }

    /**
     * Looks up the templates distributed to each base org id, then for each loaded org row adds
     * them under its number in templateIdMap and to the returned set. Orgs without templates stay
     * out of templateIdMap; an empty distribution map returns an empty set at once. The property
     * lookup table is cleared before returning.
     */
    private Set<Long> getTemplatesByOrgs(String modelId, Map<Object, DynamicObject> orgMap, Set<Long> orgIdSet, Map<String, Set<Long>> templateIdMap, Map<String, Long> noShareOrgMap, Table<String, String, IDataEntityProperty> form2key2DTProps) {
        Map<Long, Set<Long>> templateIdsMap = TemplateDistributionOrgUtil.getOrgDisTemplateMap(modelId, null, orgIdSet);
        Set<Long> allTemplateId = new HashSet<>(16);
        if (templateIdsMap.isEmpty()) {
            return allTemplateId;
        }
        for (Map.Entry<Object, DynamicObject> entry : orgMap.entrySet()) {
            DynamicObject o = entry.getValue();
            String orgNumber = o.getString(kd.fi.bcm.business.util.TemplateUtil.getDTProperty(form2key2DTProps, "bcm_entitymembertree", NUMBER, o));
            Long orgBaseId = noShareOrgMap.get(orgNumber);
            if (Objects.nonNull(orgBaseId)) {
                Set<Long> templateIds = templateIdsMap.get(orgBaseId);
                if (templateIds == null || templateIds.isEmpty()) {
                    continue;
                } else {
                    allTemplateId.addAll(templateIds);
                }
                if(templateIdMap.containsKey(orgNumber)) {
                    templateIdMap.get(orgNumber).addAll(templateIds);
                } else {
                    templateIdMap.put(orgNumber, Sets.newHashSet(templateIds));
                }
            }
        }
        form2key2DTProps.clear();
        return allTemplateId;
    }

    /**
     * Loads the header fields of every template in allTemplateId and returns them keyed by id, or
     * null when none load. It also fills orgTemplateMap with this model's bcm_orgrpttemplate
     * records of the NO_UPDATE code, keyed as templateId-orgId, for example 1001-11.
     */
    private Map<Object, DynamicObject> doPrepareData(Set<Long> allTemplateId, Map<String, DynamicObject> orgTemplateMap, Table<String, String, IDataEntityProperty> form2key2DTProps) {
        Map<Object, DynamicObject> templateObjs = BusinessDataServiceHelper.loadFromCache("bcm_templateentity",
                "id,number,name,templatecatalog,versionnumber,effectivedate,expiringdate,usage,status",
                new QFilter("id", "in", allTemplateId).toArray());
        if (templateObjs.isEmpty()) {
            return null;
        }
        QFilter filter = new QFilter(MODEL, "=", getModelId())
                .and("isupdate", "=", OrgRptTemplateUpdateEnum.NO_UPDATE.getCode());
        DynamicObjectCollection objects = QueryServiceHelper.query("bcm_orgrpttemplate",
                "template,org,creator,createtime,modifier,modifytime", filter.toArray());
        for (DynamicObject orgTemplate : objects) {
            orgTemplateMap.put(orgTemplate.getLong(kd.fi.bcm.business.util.TemplateUtil.getDTProperty(form2key2DTProps, "bcm_orgrpttemplate", "template", orgTemplate)) + "-" + orgTemplate
                    .getLong(kd.fi.bcm.business.util.TemplateUtil.getDTProperty(form2key2DTProps, "bcm_orgrpttemplate", "org", orgTemplate)), orgTemplate);
        }
        return templateObjs;
    }

    /**
     * Creates one bcm_mytemplatelist row per org id sharing a number and per template distributed
     * to that number, stamped with this page id and copying the template's header fields. The
     * personalized record is looked up under templateId-baseId, so shared copies show their base
     * member's record; a match sets isorgrpt to 1 and copies creator and times, otherwise isorgrpt
     * stays 0. Template ids missing from templateObjs produce no row.
     */
    private Set<DynamicObject> getMyTemplateDyos(Map<String, Set<Long>> templateIdMap, Map<String, Long> noShareOrgMap, Map<String, Set<Long>> numberToIdsMap, Map<Object, DynamicObject> templateObjs, Map<String, DynamicObject> orgTemplateMap, Table<String, String, IDataEntityProperty> form2key2DTProps) {
        Set<DynamicObject> dynamicObjectSet = new HashSet<>(16);
        templateIdMap.forEach((orgNumber, tempIds) -> {
            Long orgbaseid = noShareOrgMap.get(orgNumber);
            numberToIdsMap.get(orgNumber).forEach(k -> {
                for (Long templateId : tempIds) {
                    DynamicObject myTemplateObj = BusinessDataServiceHelper.newDynamicObject("bcm_mytemplatelist");
                    myTemplateObj.set("entity", k);
                    myTemplateObj.set("template", templateId);
                    myTemplateObj.set(PAGE_ID, getView().getPageId());
                    DynamicObject templateObj = templateObjs.get(templateId);
                    if (templateObj == null) {
                        continue;
                    }
                    String number = templateObj.getString(kd.fi.bcm.business.util.TemplateUtil.getDTProperty(form2key2DTProps, "bcm_templateentity", NUMBER, templateObj));
                    myTemplateObj.set(NUMBER, number);
                    myTemplateObj.set("name", templateObj.get(kd.fi.bcm.business.util.TemplateUtil.getDTProperty(form2key2DTProps, "bcm_templateentity", "name", templateObj)));
                    myTemplateObj.set("templatecatalog", templateObj.get(kd.fi.bcm.business.util.TemplateUtil.getDTProperty(form2key2DTProps, "bcm_templateentity", "templatecatalog", templateObj)));
                    myTemplateObj.set(VERSION_NUMBER, templateObj.get(kd.fi.bcm.business.util.TemplateUtil.getDTProperty(form2key2DTProps, "bcm_templateentity", VERSION_NUMBER, templateObj)));
                    myTemplateObj.set("effectivedate", templateObj.get(kd.fi.bcm.business.util.TemplateUtil.getDTProperty(form2key2DTProps, "bcm_templateentity", "effectivedate", templateObj)));
                    myTemplateObj.set("expiringdate", templateObj.get(kd.fi.bcm.business.util.TemplateUtil.getDTProperty(form2key2DTProps, "bcm_templateentity", "expiringdate", templateObj)));
                    myTemplateObj.set("recordcreatetime", new Date());
                    myTemplateObj.set("usage", templateObj.get(kd.fi.bcm.business.util.TemplateUtil.getDTProperty(form2key2DTProps, "bcm_templateentity", "usage", templateObj)));
                    myTemplateObj.set("status", templateObj.get(kd.fi.bcm.business.util.TemplateUtil.getDTProperty(form2key2DTProps, "bcm_templateentity", "status", templateObj)));
                    myTemplateObj.set("isorgrpt", 0);
                    String key = templateId + "-" + orgbaseid;
                    DynamicObject orgTemplate = orgTemplateMap.get(key);
                    if (orgTemplate != null) {
                        Object creator = orgTemplate.get(kd.fi.bcm.business.util.TemplateUtil.getDTProperty(form2key2DTProps, "bcm_orgrpttemplate", "creator", orgTemplate));
                        Object modifier = orgTemplate.get(kd.fi.bcm.business.util.TemplateUtil.getDTProperty(form2key2DTProps, "bcm_orgrpttemplate", "modifier", orgTemplate));
                        Object createtime = orgTemplate.get(kd.fi.bcm.business.util.TemplateUtil.getDTProperty(form2key2DTProps, "bcm_orgrpttemplate", "createtime", orgTemplate));
                        Object modifytime = orgTemplate.get(kd.fi.bcm.business.util.TemplateUtil.getDTProperty(form2key2DTProps, "bcm_orgrpttemplate", "modifytime", orgTemplate));
                        // A record without creator or createtime falls back to modifier and
                        // modifytime, so the list still shows who touched it and when.
                        myTemplateObj.set("creator", creator != null ? creator : modifier);
                        myTemplateObj.set("createtime", createtime != null ? createtime : modifytime);
                        myTemplateObj.set("modifier", modifier);
                        myTemplateObj.set("modifytime", modifytime);
                        myTemplateObj.set("isorgrpt", 1);
                    }
                    dynamicObjectSet.add(myTemplateObj);
                }
            });
        });
        form2key2DTProps.clear();
        return dynamicObjectSet;
    }

    /**
     * Turns selected org ids into unsaved list rows in stages: load orgs, resolve base members,
     * find distributed templates, load template headers and personalized records, then build rows.
     * Each stage that finds nothing returns an empty set, so insertTemplate saves nothing.
     */
    private Collection<DynamicObject> getMyTemplatesForOrgs(String modelId, Set<String> orgIds) {
        // key：组织编码
        // value：该组织可用的模板
        Map<String, Set<Long>> templateIdMap = new HashMap<>(16);
        // Ids arrive as strings from the tree and page cache and are converted to Long for the
        // queries.
        Set<Long> currentOrgs = orgIds.stream().map(o -> LongUtil.toLong(o)).collect(Collectors.toSet());
        // Property lookup table shared by the helpers below; getTemplatesByOrgs and
        // getMyTemplateDyos each clear it before returning.
        Table<String, String, IDataEntityProperty> form2key2DTProps = HashBasedTable.create();
        Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree", "id,number",
                new QFilter[]{new QFilter("id", "in", currentOrgs)});
        if (orgMap.isEmpty()) {
            return new HashSet<>(16);
        }
        // key：组织编码，value：该编码的组织ID
        Map<String, Set<Long>> numberToIdsMap = new HashMap<>(currentOrgs.size());
        // key：组织编码，value：基础成员ID
        Map<String, Long> noShareOrgMap = new HashMap<>(currentOrgs.size());
        Set<Long> orgIdSet = doPrepareDataForOrg(currentOrgs, modelId, numberToIdsMap, noShareOrgMap, orgMap, form2key2DTProps);
        Set<Long> allTemplateId = getTemplatesByOrgs(modelId, orgMap, orgIdSet, templateIdMap, noShareOrgMap, form2key2DTProps);
        if (allTemplateId.isEmpty()) {
            return new HashSet<>(16);
        }
        Map<String, DynamicObject> orgTemplateMap = Maps.newHashMapWithExpectedSize(16);
        Map<Object, DynamicObject> templateObjs = doPrepareData(allTemplateId, orgTemplateMap, form2key2DTProps);
        if (Objects.isNull(templateObjs)) {
            return new HashSet<>(16);
        }
        return getMyTemplateDyos(templateIdMap, noShareOrgMap, numberToIdsMap, templateObjs, orgTemplateMap, form2key2DTProps);
    }

    /**
     * Clears the selection because a delete-and-insert gives the rows new ids; rows are ordered by
     * template sequence, then number.
     */
    private void refreshBillList() {
        BillList billList = this.getView().getControl(BILLLISTAP);
        billList.clearSelection();
        billList.setOrderBy("template.sequence asc," + NUMBER + " asc");
        billList.refresh();
    }

    /**
     * Turns the page-id filter into a filter on row ids. The filter first passes through
     * TemplatePermCrossUtil.dealTemplatePermClassFilter, then rows are queried; none gives the
     * always-false 1 = 0. With isHideHistory cached, only the highest version per number and
     * entity survives. If needupdate or finish is ticked, rows are further limited to those whose
     * template and org number have a bcm_orgrpttemplate record with data and the matching isupdate
     * code.
     */
    protected QFilter getMyTemplateIdsQFilter(QFilter qFilter1) {
        TemplatePermCrossUtil.dealTemplatePermClassFilter(this.getModelId(), qFilter1, true);
        DynamicObjectCollection values = QueryServiceHelper.query("bcm_mytemplatelist",
                "id,entity,entity.number,number, versionnumber,template", qFilter1.toArray());
        if (org.apache.commons.collections.CollectionUtils.isEmpty(values)) {
            return new QFilter("1", "=", 0);
        }
        Table<String, String, IDataEntityProperty> form2key2DTProps = HashBasedTable.create();
        Set<Long> ids = new HashSet<>(values.size());
        if (this.getPageCache().get("isHideHistory") != null) { //只显示最新版本的模板
            filterVersionMyTemplateTree(values);
        }
        Set<Long> templateIds = new HashSet<>(values.size());
        Set<String> orgIds = new HashSet<>(values.size());
        Map<String, Long> templateAndEntity2MyTemplate = new HashMap<>(values.size());
        for (DynamicObject mytemplate : values) {
            long templateId = mytemplate.getLong(kd.fi.bcm.business.util.TemplateUtil.getDTProperty(form2key2DTProps, "bcm_mytemplatelist", "template", mytemplate));
            String orgNum = mytemplate.getString(kd.fi.bcm.business.util.TemplateUtil.getDTProperty(form2key2DTProps, "bcm_mytemplatelist", "entity.number", mytemplate));
            long id = mytemplate.getLong(kd.fi.bcm.business.util.TemplateUtil.getDTProperty(form2key2DTProps, "bcm_mytemplatelist", "id", mytemplate));
            // The key joins template id and org number, for example 1001|ORG01; the same shape is
            // built from bcm_orgrpttemplate below, so each personalized record maps back to its
            // list row.
            templateAndEntity2MyTemplate.put(String.join("|", String.valueOf(templateId), orgNum), id);
            templateIds.add(templateId);
            orgIds.add(orgNum);
            ids.add(id);
        }
        if (org.apache.commons.collections.CollectionUtils.isEmpty(ids)) {
            return new QFilter("1", "=", 0);
        }

        boolean needUpdate = (boolean) this.getModel().getValue(NEEDUPDATE);
        boolean isFinish = (boolean) this.getModel().getValue(FINISH);
        if (needUpdate || isFinish) {
            QFilter qFilter = new QFilter(MODEL, "=", getModelId());
            // needupdate ticked passes false to getCode and finish alone passes true; both ticked
            // behaves like needupdate alone.
            qFilter.and("isupdate", "=", OrgRptTemplateUpdateEnum.getCode(!needUpdate));
            qFilter.and("template", "in", templateIds);
            qFilter.and("org.number", "in", orgIds);
            DynamicObjectCollection myTemplates = QueryServiceHelper.query("bcm_orgrpttemplate", "data,template,org.number", qFilter.toArray());
            Set<Long> myTemplateIds = new HashSet<>(16);
            for (DynamicObject t : myTemplates) {
                if (StringUtils.isNotEmpty(t.getString(kd.fi.bcm.business.util.TemplateUtil.getDTProperty(form2key2DTProps, "bcm_orgrpttemplate", "data", t)))) {
                    String key = String.join("|", String.valueOf(t.getLong(kd.fi.bcm.business.util.TemplateUtil.getDTProperty(form2key2DTProps, "bcm_orgrpttemplate", "template", t))), t.getString(kd.fi.bcm.business.util.TemplateUtil.getDTProperty(form2key2DTProps, "bcm_orgrpttemplate", "org.number", t)));
                    Long myTemplateId = templateAndEntity2MyTemplate.get(key);
                    if (Objects.nonNull(myTemplateId)) {
                        myTemplateIds.add(myTemplateId);
                    }
                }
            }
            // In this mode only ids that matched a personalized record with data are kept.
            ids = myTemplateIds;
        }
        form2key2DTProps.clear();
        return new QFilter("id", "in", ids);
    }

    /**
     * Keeps, for each template number and entity pair, only the row with the highest versionnumber
     * and removes the rest from the passed collection in place. Example: group T01_11 holding
     * versions 1.0 and 2.0 keeps only the 2.0 row. A group of one is kept without sorting.
     */
    public static void filterVersionMyTemplateTree(Collection<DynamicObject> templateColls) {
        Set<Long> passes = new HashSet<>();
        Table<String, String, IDataEntityProperty> form2key2DTProps = HashBasedTable.create();
        Map<String, List<DynamicObject>> templateGroups = templateColls.stream().collect(Collectors
                .groupingBy(e -> e.getString(kd.fi.bcm.business.util.TemplateUtil.getDTProperty(form2key2DTProps, "bcm_mytemplatelist", NUMBER, e)) + "_" + e.getLong(kd.fi.bcm.business.util.TemplateUtil.getDTProperty(form2key2DTProps, "bcm_mytemplatelist", "entity", e))));
        templateGroups.forEach((number, tmpList) -> {
            if (tmpList.size() == 1) {
                passes.add(tmpList.get(0).getLong(kd.fi.bcm.business.util.TemplateUtil.getDTProperty(form2key2DTProps, "bcm_mytemplatelist", "id", tmpList.get(0))));
            } else {
                tmpList.sort(new Comparator<DynamicObject>() {
                    @Override
                    public int compare(DynamicObject o1, DynamicObject o2) {
                        // Negating compareTo sorts descending, so the highest version comes first.
                        return -1 * o1.getBigDecimal(kd.fi.bcm.business.util.TemplateUtil.getDTProperty(form2key2DTProps, "bcm_mytemplatelist", VERSION_NUMBER, o1))
                                .compareTo(o2.getBigDecimal(kd.fi.bcm.business.util.TemplateUtil.getDTProperty(form2key2DTProps, "bcm_mytemplatelist", VERSION_NUMBER, o2)));
                    }
                });
                passes.add(tmpList.get(0).getLong(kd.fi.bcm.business.util.TemplateUtil.getDTProperty(form2key2DTProps, "bcm_mytemplatelist", "id", tmpList.get(0))));
            }
        });

        templateColls.removeIf(t -> {
            if (passes.contains(t.getLong(kd.fi.bcm.business.util.TemplateUtil.getDTProperty(form2key2DTProps, "bcm_mytemplatelist", "id", t)))) {
                return false;
            }
            return true;
        });
        form2key2DTProps.clear();
    }

    /**
     * Rebuilds the tree view from the root, building three levels at first, and hides the root.
     * Focus goes to the user's remembered entity when the tree model has it, else to the root's
     * first child, else to the root.
     */
    private void initTree(AbstractTreeNode<Object> root) {
        TreeView treeView = this.clearTree();
        if (treeView != null) {
            TreeModel<AbstractTreeNode<Object>> treeModel = new TreeModel(root);
            TreeNode tRoot = treeModel.buildEntryTreeLimitLevel(treeView, 3);
            treeView.addNode(tRoot);
            treeView.setRootVisible(false);
            TreeNode selectNode = findOrgNode(treeModel);
            treeModel.expandSelectNode(treeView, selectNode.getId(), tRoot, 2);
            treeView.focusNode(selectNode);
            // When focus is on a real node, it becomes the cached selection and joins SELECTORGS,
            // every node in SELECTORGS is expanded, and the tree model is cached for on-demand
            // loading and descendant lookups. Focus on the root skips all of this.
            if (!root.getId().equals(selectNode.getId())) {
                this.getPageCache().put(CACHE_SELECTNODE, selectNode.getId());
                Set<String> selectnodes = new HashSet<>();
                if (this.getPageCache().get(SELECTORGS) != null) {
                    selectnodes = (Set<String>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(SELECTORGS));
                }
                selectnodes.add(selectNode.getId());
                this.getPageCache().put(SELECTORGS, ObjectSerialUtil.toByteSerialized(selectnodes));
                expandAllSelected(tRoot, treeView, treeModel);
                treeModel.cache2page(this.getPageCache());
            }
            // A first-level node that has children is also expanded so they show at once.
            if (!selectNode.isLeaf() && root.getId().equals(selectNode.getParentid())) {
                treeView.expand(selectNode.getId());
            }
        }

    }

    /**
     * Returns a TreeNode with parent id and node id for the remembered entity; a blank id, the
     * root id or an id absent from this tree model falls back to getFocusRoot.
     */
    private TreeNode findOrgNode(TreeModel<AbstractTreeNode<Object>> treeModel) {
        AbstractTreeNode<Object> root = treeModel.getRoot();
        String selectId = (String) UserSelectServiceHelper.getEntity(getUserId(), getModelId());
        if (!StringUtil.isEmptyString(selectId) && !selectId.equals(root.getId())) {
            AbstractTreeNode<Object> node = treeModel.searchByNodeId(selectId);
            if (node != null) {
                return new TreeNode(node.getParent().getId(), node.getId(), "");
            }
            return getFocusRoot(root);
        }
        return getFocusRoot(root);
    }

    /**
     * With no children the root itself is returned under parent id "0"; otherwise the first child
     * is returned with the root as parent.
     */
    private TreeNode getFocusRoot(AbstractTreeNode<Object> root) {
        List<ITreeNode<Object>> children = root.getChildren();
        if (children == null || children.isEmpty()) {
            return new TreeNode("0", root.getId(), root.getName());
        }
        return new TreeNode(root.getId(), children.get(0).getId(), "");
    }

    /**
     * Rebuilds the tree model from the page cache on each expand and lets it add the expanded
     * node's children to the view.
     */
    private void expandTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
        TreeModel<AbstractTreeNode<Object>> treeModel = TreeModel
                .toTreeModel(this.getPageCache());
        TreeView treeView = (TreeView) treeNodeEvent.getSource();
        String curNodeId = (String) treeNodeEvent.getNodeId();
        treeModel.fillAndExpandChildren(treeView, curNodeId);
    }

    /**
     * Expands the path to each node id saved in SELECTORGS, so organizations picked earlier stay
     * open after the tree is rebuilt.
     */
    private void expandAllSelected(TreeNode root, TreeView tree, TreeModel<AbstractTreeNode<Object>> treeModel) {
        if (this.getPageCache().get(SELECTORGS) != null) {
            Set<String> orgs = (Set<String>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(SELECTORGS));
            for (String selectId : orgs) {
                treeModel.expandSelectNode(tree, selectId, root, 2);
            }
        }
    }

    /**
     * Returns the tree control after emptying it, or null when the form has none, which makes
     * initTree skip building.
     */
    private TreeView clearTree() {
        TreeView tree = this.getControl(TREEVIEW_ORG);
        if (tree != null) {
            tree.deleteAllNodes();
        }
        return tree;
    }

    /**
     * Opens one template page per selected row, loading the row's template and entity; with no
     * selection only a tip is shown.
     */
    private void openForm() {
        BillList list = this.getControl(BILLLISTAP);
        Object[] pks = list.getSelectedRows().getPrimaryKeyValues();
        if (pks.length > 0) {
            for (Object obt : pks) {
                DynamicObject dyna = list.getModel().loadReferenceData(list.getEntityType(), obt);
                long templateid = dyna.getLong("template.id");
                long orgid = dyna.getLong("entity.id");
                String orgname = dyna.getString("entity.name");
                this.handleOpenProcess(
                        BusinessDataServiceHelper.loadSingle(templateid, "bcm_templateentity"),
                        orgid, orgname);
            }
        } else {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择报表模板记录。", "MyTemplatePlugin_7", FI_BCM_FORMPLUGIN, new Object[0]));
        }
    }

    /**
     * Opens the selected rows, cancels the default hyperlink action, then writes a view log entry
     * for each selected row.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        this.openForm();
        args.setCancel(true);
        BillList list = this.getControl(BILLLISTAP);
        Object[] pks = list.getSelectedRows().getPrimaryKeyValues();
        if (pks.length > 0) {
            for (Object obt : pks) {
                DynamicObject dy = list.getModel().loadReferenceData(list.getEntityType(), obt);
                // 写操作日志
                writeOperationLog(getOperationView(), dy.getString(NUMBER), dy.getString("name"), getOperationStstusSuccess());
            }
        }
    }

    /**
     * Double click opens the selected rows and cancels the default handling.
     */
    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        this.openForm();
        evt.setCancel(true);
    }

    /**
     * Only templates whose isfintemplate flag is true are opened; any other template produces a
     * tip.
     */
    private void handleOpenProcess(DynamicObject dyna, long orgid, String orgname) {
        TemplateModel template = constructTemplateModel(dyna);
        boolean isnofi = dyna.getBoolean("isfintemplate");
        if (!isnofi) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("非财务模板不允许编辑。", "MyTemplatePlugin_8", FI_BCM_FORMPLUGIN, new Object[0]));
        } else {
            openTemplateProcessPage(template, orgid, orgname);
        }
    }

    private TemplateModel constructTemplateModel(DynamicObject dyna) {
        TemplateModel template = new TemplateModel();
        template.loadDynaObj2Model(dyna);
        return template;
    }

    /**
     * The page id joins this list page id, template id and org id, so opening the same pair again
     * activates the existing tab. Old-format templates show a tip and stop. New pages get the
     * model id, this list page id, the org id and the serialized template model, and report back
     * through processClosedCallBack.
     */
    private void openTemplateProcessPage(TemplateModel template, long orgid, String orgname) {
        IFormView mainPageView = getView().getMainView();
        String pageId = getView().getPageId() + template.getId() + orgid;
        IFormView parentView = this.getView().getParentView();
        if (mainPageView != null && mainPageView.getView(pageId) != null) {
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            getView().sendFormAction(childFormView);
        } else {
            boolean isNewPage = !template.isOldTemplate();
            if (!isNewPage) {
                SaveTemplateUtil.showOldTemplateTips(getModelId(), getView());
                return;
            }
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("bcm_mytemplatemulview");
            formShowParameter.setPageId(pageId);
            formShowParameter.setCustomParam("KEY_MODEL_ID", this.getPageCache().get(modelCacheKey));
            formShowParameter.setCustomParam("listPageID", getView().getPageId());
            formShowParameter.setCustomParam("orgid", orgid);
            formShowParameter.setCaption(orgname + "-" + template.getName());
            formShowParameter.setCustomParam("template_model", ObjectSerialUtil.toByteSerialized(template));
            formShowParameter.setCustomParam("List_entry", Boolean.TRUE);
            formShowParameter.setCustomParam("rank", this.getPageCache().get("rank"));
            formShowParameter.setCustomParam("isOnlyAcct", "true");
            CloseCallBack closeCallBack = new CloseCallBack(
                    this,
                    "processClosedCallBack");
            formShowParameter.setCloseCallBack(closeCallBack);
            // Without a main view the form opens from this view; otherwise it opens from the
            // parent view with parent ids set, and the action is sent to the parent view.
            if (mainPageView == null) {
                XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), getView(), formShowParameter);
                this.getView().showForm(formShowParameter);
            } else {
                formShowParameter.setParentPageId(parentView.getPageId());
                formShowParameter.setParentFormId(parentView.getEntityId());
                XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), parentView, formShowParameter);
                parentView.showForm(formShowParameter);
                this.getView().sendFormAction(parentView);
            }
        }
    }

    /**
     * Reacts to the model, organization scheme, upgrade-state boxes, all-subordinate box and show
     * type. Changing model or scheme clears the page state and rebuilds tree and list; the boxes
     * only reload the rows or the list.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        switch (e.getProperty().getName()) {
            case MODEL:
                // Switching model always resets allsubordinate to false first.
                this.getModel().setValue(ALLSUBORDINATE, false);
                String modelId = UserSelectUtil.getF7SelectId(this.getView(), MODEL);
                // A cleared model is set back to the cached model id; choosing the same model
                // again returns early, skipping even the visibility update at the end.
                if (modelId == null) {
                    this.getModel().setValue(MODEL, this.getPageCache().get(modelCacheKey));
                } else {
                    if (modelId.equals(this.getPageCache().get(modelCacheKey))) {
                        return;
                    } else {
                        UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
                    }
                    this.getPageCache().put(modelCacheKey, modelId);
                    // A new model resets the show type to "4" in both the field and the cache
                    // before the tree is rebuilt.
                    this.getModel().setValue(CTL_SHOWORGTYPE, "4");
                    this.getPageCache().put(CACHE_SHOWORGTYPE, "4");
                    this.deletePageCache();
                    this.initCslschemeValue(modelId, true);
                    refreshTree(modelId);
                    // prepareData runs only if the rebuilt tree cached a non-root selection.
                    if (this.getPageCache().get(CACHE_SELECTNODE) != null) {
                        prepareData(this.getPageCache().get(CACHE_SELECTNODE));
                    }
                    refreshBillList();
                }
                getView().setVisible(ConfigServiceHelper.getBoolParam(getCurModelNumber(), "isSupportNewMytemplate"),
                        NEEDUPDATE, FINISH);
                break;
            case "cslscheme":
                // The new scheme is saved as the user's choice, and the model id is read from the
                // F7 field for the rebuild.
                DynamicObject cslscheme = (DynamicObject) e.getChangeSet()[0].getNewValue();
                this.saveUserChangedCslscheme(cslscheme);
                modelId = UserSelectUtil.getF7SelectId(this.getView(), MODEL);
                this.deletePageCache();
                refreshTree(modelId);
                if (this.getPageCache().get(CACHE_SELECTNODE) != null) {
                    prepareData(this.getPageCache().get(CACHE_SELECTNODE));
                }
                refreshBillList();
                break;
            case NEEDUPDATE:
                boolean needUpdate = (boolean) this.getModel().getValue(NEEDUPDATE);
                boolean isFinish = (boolean) this.getModel().getValue(FINISH);
                // Keeps the two boxes from being switched on together: ticking needupdate disables
                // finish and unticking it enables finish again; when both are already ticked their
                // enabled state is left as is.
                if (!needUpdate || !isFinish) {
                    this.getView().setEnable(!needUpdate, FINISH);
                }
                Object value = this.getModel().getValue(MODEL);
                if (value != null) {
                    // The upgrade button follows needupdate whenever a model is selected.
                    showUpdate(MemberReader.findModelNumberById(((DynamicObject) value).getLong("id")));
                }
                refreshBillList();
                break;
            case FINISH:
                boolean needUpdate1 = (boolean) this.getModel().getValue(NEEDUPDATE);
                boolean isFinish1 = (boolean) this.getModel().getValue(FINISH);
                if (!needUpdate1 || !isFinish1) {
                    // Mirror of the needupdate case: ticking finish disables needupdate.
                    this.getView().setEnable(!isFinish1, NEEDUPDATE);
                }
                refreshBillList();
                break;
            case ALLSUBORDINATE:
                TreeView treeview = this.getControl(TREEVIEW_ORG);
                // The loading mask covers the delete and reinsert, which for a large subtree can
                // run several save batches.
                this.getView().showLoading(new LocaleString(
                        ResManager.loadKDString("数据加载中，请稍后...", "MyTemplatePlugin_9", FI_BCM_FORMPLUGIN, new Object[0])));
                //先删除数据
                deleteTemplateByPageid();
                //再插入数据
                prepareData(treeview.getTreeState().getFocusNodeId());
                refreshBillList();
                getView().hideLoading();
                break;
            case CTL_SHOWORGTYPE:
                // Only the tree is rebuilt for a new show type; the page rows and the list wait
                // for the next node click.
                String showType = (String) this.getModel().getValue(CTL_SHOWORGTYPE);
                this.getPageCache().put(CACHE_SHOWORGTYPE, showType);
                refreshTree(this.getPageCache().get(modelCacheKey));
                break;
            default:
                break;

        }
    }

    /**
     * Clears everything tied to the current selection: this page's rows and the cached node,
     * selected set, and the TREEVIEW_ORG, resultlist and focus entries.
     */
    private void deletePageCache() {
        this.deleteTemplateByPageid();
        this.getPageCache().remove(CACHE_SELECTNODE);
        this.getPageCache().remove(SELECTORGS);
        this.getPageCache().remove(TREEVIEW_ORG);
        this.getPageCache().remove("resultlist");
        this.getPageCache().remove("focus");
    }

    /**
     * Removes this page's rows when the page closes, so bcm_mytemplatelist does not keep them.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        this.deleteTemplateByPageid();
    }

    /**
     * Grants everything when isroot is cached as true; an empty id is denied. Without a passed
     * package the one cached under ORG_PERM_CACHE_KEY is parsed. Only an explicit NOPERM denies;
     * an id with no entry is allowed.
     */
    private boolean isOrgMemberHavePerm(String memId, PermPackageList permMap) {
        if (Boolean.parseBoolean(this.getPageCache().get("isroot"))) {
            return true;
        }
        if (StringUtils.isEmpty(memId)) {
            return false;
        }
        if (Objects.isNull(permMap)) {
            permMap = SerializationUtils
                    .fromJsonString(this.getPageCache().get(PermCacheKey.ORG_PERM_CACHE_KEY), PermPackageList.class);
        }
        PermEnum permEnum = permMap.getPermEnum(memId);
        if (permEnum != null && PermEnum.NOPERM == permEnum) {
            return false;
        }
        return true;
    }

    /**
     * true shows the show-history button, hides the hide button and caches isHideHistory, which
     * getMyTemplateIdsQFilter checks; false does the reverse. Only user clicks write a log entry
     * naming hide or show.
     */
    private void showBtnhistory(Boolean isShowHistory, boolean isClick) {
        this.getView().setVisible(isShowHistory, BTN_SHOWHISTORY);
        this.getView().setVisible(!isShowHistory, BTN_HIDEHISTORY);
        if (isShowHistory) {
            this.getPageCache().put("isHideHistory", "true");
        } else {
            this.getPageCache().remove("isHideHistory");
        }
        if (isClick) {
            OpNameMultiLangEnumBridge opName =
                    isShowHistory ?
                            OpNameMultiLangEnumBridge
                                    .genOpNameBridge(OpItemEnum.HIDEHISTORY.getMultiLangEnumBridge(), "Hide HistoryVersion") :
                            OpNameMultiLangEnumBridge
                                    .genOpNameBridge(OpItemEnum.SHOWHISTORY.getMultiLangEnumBridge(), "Show HistoryVersion");
            // 写操作日志
            writeMultiLangLog(opName
                    , new OPDescMultiLangEnumBridge("%s 成功", "MyTemplatePlugin_16", FI_BCM_FORMPLUGIN, new String[]{opName.loadKDString()}));
        }
    }
}
