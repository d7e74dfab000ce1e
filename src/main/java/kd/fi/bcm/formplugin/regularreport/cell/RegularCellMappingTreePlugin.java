/*
 * Drives a form that shows a tree of template catalogs, with the sheet mappings of one integration
 * scheme as leaves, and hosts an embedded cell-mapping page for the selected leaf. The tree is
 * built from the scheme's sheet mappings and the model's template catalogs, both cached as JSON in
 * the page cache, then filtered by the search text and relabelled for the chosen display type.
 * Clicking a leaf opens a sub page inside a container panel under a fresh page ID, and toolbar
 * buttons are forwarded to that sub page as item-click commands addressed by that ID. A page-cache
 * flag tracks unsaved sub-page edits. When the flag is set, switching nodes or refreshing goes
 * through a confirm dialog, and its callback either finishes the action or restores the previous
 * focus.
 */
package kd.fi.bcm.formplugin.regularreport.cell;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.formplugin.intergration.scheme.ISSchemeCellMapppingPlugin;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.regularreport.cell.dto.BcmSheetMappingDTO;
import kd.fi.bcm.formplugin.regularreport.cell.enums.DisplayTypeEnum;

/**
 * @description: 定期报数据集成--向导工具--映射字典树列表
 */
public class RegularCellMappingTreePlugin extends AbstractFormPlugin implements TreeNodeClickListener, SearchEnterListener, MainPage {

    private static final Log logger = LogFactory.getLog(RegularCellMappingTreePlugin.class);
    public final static String TREEVIEW = "treeview";
    public final static String SEARCH = "searchap";
    public final static String ADVCONTOOLBARAP = "advcontoolbarap";
    public final static String FLEXPANELAP2 = "flexpanelap2";
    public final static String SAVE = "advconsave";
    public final static String MAPPING = "advconmapping";
    public final static String EXCELMAPPING = "advconexcelmapping";
    public final static String DELETE = "advcondelete";
    public final static String REFRESH = "advconrefresh";

    public final static String SUB_SAVE = "btn_save";
    public final static String SUB_MAPPING = "btn_mapping";
    public final static String SUB_EXCELMAPPING = "btn_excelmapping";
    public final static String SUB_DELETE = "btn_delete";
    public final static String SUB_REFRESH = "btn_refresh";
    public final static String SUB_EXIT = "btn_exit";
    public final static String DISPLAYTYPE = "displaytype";
    public final static String KEY_MODEL_ID = "KEY_MODEL_ID";
    public final static String SCHEME_ID = "scheme";
    public final static String PARENT_FORM_ID = "parentformid";
    public final static String SHEET_MAPPING_ID = ISSchemeCellMapppingPlugin.SHEET_MAPPING_ID;
    public final static String SUB_PAGE_ID = "subpageid";
    /**
     * Page-cache key for the ID of the last clicked node. Each new click is compared against it to
     * skip repeats and to tell whether a sub page is open.
     */
    public final static String LAST_NODE_ID = "lastnodeid";
    /**
     * Prefix of the page-cache key that holds the JSON list of leaf node IDs; the scheme ID is
     * appended to it.
     */
    public final static String LEAF_NODE_IDS_ = "leafnodeids_";

    public final static String BCM_REGRCELLMAPPING = "bcm_regrcellmapping";
    /**
     * Template for the command sent to the sub page: an itemClick on its toolbarap control, with
     * the button key substituted for %s. For example, String.format(FORMAT, SUB_SAVE) asks the sub
     * page to run its btn_save item.
     */
    public final static String FORMAT = "[{\"key\":\"toolbarap\",\"methodName\":\"itemClick\",\"args\":[\"%s\",\"\"],\"postData\":[{},[]]}]";
    /**
     * Page-cache key of the unsaved-changes flag, which holds TRUE_STR or FALSE_STR and is removed
     * when the sub page is exited.
     */
    public static String HASMODIFY = ISSchemeCellMapppingPlugin.HASMODIFY;
    public static String TRUE_STR = ISSchemeCellMapppingPlugin.TRUE_STR;
    public static String FALSE_STR = ISSchemeCellMapppingPlugin.FALSE_STR;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The search box, tree clicks and the advcontoolbarap toolbar are wired here; itemClick
        // forwards toolbar items to the sub page.
        Search search = (Search) this.getView().getControl(RegularCellMappingTreePlugin.SEARCH);
        search.addEnterListener(this);
        TreeView treeView = (TreeView) this.getView().getControl(RegularCellMappingTreePlugin.TREEVIEW);
        treeView.addTreeNodeClickListener(this);
        addItemClickListeners("advcontoolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IPageCache pageCache = getPageCache();
        // The toolbar only acts on an open sub page, and none exists when the form is first
        // created.
        getView().setVisible(false, "advcontoolbarap");
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 分录映射列表集成方案
        String schemeIdStr = (String) formShowParameter.getCustomParam(SCHEME_ID);
        // Scheme and model IDs are copied into the page cache because every later handler reads
        // them from there.
        pageCache.put(SCHEME_ID, schemeIdStr);
        String modelIdStr = (String) formShowParameter.getCustomParam(KEY_MODEL_ID);
        // Both parameters must be numeric strings, or Long.valueOf below throws. The first tree is
        // built with no search text and the name display type.
        pageCache.put(KEY_MODEL_ID, modelIdStr);
        // 初始化树数据
        refreshTree(Long.valueOf(schemeIdStr), Long.valueOf(modelIdStr), null, DisplayTypeEnum.name.getCode());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Changing the display type rebuilds the tree and keeps the current search text, because
        // search matching depends on the display type.
        if (DISPLAYTYPE.equals(name)) {
            // 点击key:displaytype时候监听到后续页面上字段操作，需要刷新树
            ChangeData changeSet = e.getChangeSet()[0];
            // Only the first change entry is read; its new value is the display-type code.
            String newValue = (String) changeSet.getNewValue();
            String schemeStr = getPageCache().get(SCHEME_ID);
            String modelIdStr = getPageCache().get(KEY_MODEL_ID);
            Search search = (Search) this.getView().getControl(RegularCellMappingTreePlugin.SEARCH);
            String searchKey = search.getSearchKey();
            // 刷新树
            this.refreshTree(Long.parseLong(schemeStr), Long.valueOf(modelIdStr), searchKey, newValue);
        }
    }

    /**
     * search:基于关键词&树重叠范围搜索
     */
    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        // 1、搜索
        Control source = (Control) searchEnterEvent.getSource();
        if (StringUtils.equals(source.getKey(), SEARCH)) {
            // Blank text makes searchBcmSheetMappingDTO return every mapping, so clearing the box
            // restores the full tree.
            String searchText = searchEnterEvent.getText();
            // 缓存中获取集成方案ID
            String schemeStr = getPageCache().get(SCHEME_ID);
            String modelIdStr = getPageCache().get(KEY_MODEL_ID);
            // 搜索后是否显示编码根据前端选择进行展现
            String displayType = (String) this.getModel().getValue(DISPLAYTYPE);
            // 刷新树
            this.refreshTree(Long.parseLong(schemeStr), Long.parseLong(modelIdStr), searchText, displayType);
        }
    }

    /**
     * 树-单击事件
     *
     * @param evt
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // 1、点击左侧映射树
        Control source = (Control) evt.getSource();
        if (StringUtils.equals(source.getKey(), TREEVIEW)) {
            // Node IDs are catalog primary keys for catalog nodes and sheet mapping IDs for
            // leaves.
            String curNodeId = (String) evt.getNodeId();
            // 缓存中最新记录的单击节点ID
            IPageCache pageCache = getPageCache();
            String lastNodeId = pageCache.get(LAST_NODE_ID);
            // Clicking the node that is already recorded does nothing, so the open sub page and
            // its edits stay.
            if (StringUtils.equals(curNodeId, lastNodeId)) {
                // 不重复点击
                return;
            }
            // 上一个节点为叶子节点时，需先处理已打开的子页面
            String schemeStr = pageCache.get(SCHEME_ID);
            Long schemeId = Long.valueOf(schemeStr);
            List<String> nodeIds = getLeafNodeIdsFromCache(schemeId);
            // A leaf as the last node means a sub page is open for it. On the first click
            // lastNodeId is null and not in the list, so the new sub page opens directly.
            if (nodeIds.contains(lastNodeId)) {
                // 记录选中前一个节点，校验是否有未保存修改内容(校验子页面是否修改过)
                if (hasModifyForSubPage()) {
                    // 确认弹框
                    Map<Integer, String> nameMap = new HashMap<>(2);
                    // Custom captions for the two dialog buttons: go back to editing, or save and
                    // switch.
                    nameMap.put(2, ResManager.loadKDString("返回编辑", "RegularCellMappingTreePlugin_3", "fi-bcm-formplugin", new Object[0]));
                    nameMap.put(6, ResManager.loadKDString("保存并切换", "RegularCellMappingTreePlugin_4", "fi-bcm-formplugin", new Object[0]));
                    getView().showConfirm(ResManager.loadKDString("检测到您有更改的内容，是否保存后切换？", "RegularCellMappingTreePlugin_1", "fi-bcm-formplugin", new Object[0]),
                            "", MessageBoxOptions.OKCancel, ConfirmTypes.Save, new ConfirmCallBackListener("exitPage", this), nameMap);
                    // LAST_NODE_ID is left unchanged here. The exitPage branch of confirmCallBack
                    // either completes the switch or refocuses the node stored under it.
                    return;
                }
                // 1、退出子页面
                exitSubPage();
            }
            // 2、基于当前选中节点新打开子页面
            openCurNodeSubPage();
            // 缓存中记录当前新的点击节点ID
            pageCache.put(LAST_NODE_ID, curNodeId);
        }
    }


    /**
     * 基于当前选中节点新打开子页面
     */
    public void openCurNodeSubPage() {
        // The node is read from the tree's focus state rather than from a click event, so the
        // confirm callback can also call this method after the dialog closes.
        TreeView treeView = (TreeView) this.getView().getControl(RegularCellMappingTreePlugin.TREEVIEW);
        // 节点ID等同于sheetMappingID
        String curNodeId = treeView.getTreeState().getFocusNodeId();
        IPageCache pageCache = getPageCache();
        String schemeStr = pageCache.get(SCHEME_ID);
        Long schemeId = Long.valueOf(schemeStr);
        // Membership in the cached leaf-ID list decides whether a sub page opens. A catalog node
        // only leaves the toolbar hidden.
        List<String> nodeIds = getLeafNodeIdsFromCache(schemeId);
        //隐藏子页面按钮
        getView().setVisible(false, "advcontoolbarap");
        // 子页面
        if (nodeIds.contains(curNodeId)) {
            //显示子页面按钮
            getView().setVisible(true, "advcontoolbarap");
            // The sub page is the bcm_iscellmapping form, shown inside the flexpanelap2 container
            // at full height.
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bcm_iscellmapping");
            // 打开新打开子页面,当前子页面设置一个唯一pageId
            String subPageId = UUID.randomUUID().toString().replaceAll("-", "");
            logger.info("subPageId:" + subPageId);
            showParameter.setPageId(subPageId);
            getPageCache().put(SUB_PAGE_ID, subPageId);
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.getOpenStyle().setTargetKey(FLEXPANELAP2);
            StyleCss styleCss = new StyleCss();
            styleCss.setHeight("100%");
            showParameter.getOpenStyle().setInlineStyleCss(styleCss);
            // The sub page receives the model and scheme IDs as strings, the sheet mapping ID as a
            // long parsed from the node ID, and this form's ID as its parent form.
            showParameter.setCustomParam(KEY_MODEL_ID, pageCache.get(KEY_MODEL_ID));
            showParameter.setCustomParam(SCHEME_ID, pageCache.get(SCHEME_ID));
            showParameter.setCustomParam(SHEET_MAPPING_ID, Long.parseLong(curNodeId));
            showParameter.setCustomParam(PARENT_FORM_ID, BCM_REGRCELLMAPPING);
            getView().showForm(showParameter);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Each item forwards the matching button to the sub page and updates the unsaved flag.
        // Refresh with unsaved changes first asks for confirmation, which continues in the
        // refreshSpread branch of confirmCallBack.
        switch (itemKey) {
            case SAVE:
                saveSubPage();
                break;
            case MAPPING:
                mappingSubPage();
                break;
            case EXCELMAPPING:
                excelMappingSubPage();
                break;
            case DELETE:
                deleteMappingSubPage();
                break;
            case REFRESH:
                if (hasModifyForSubPage()) {
                    Map<Integer, String> nameMap = new HashMap<>();
                    nameMap.put(2, ResManager.loadKDString("返回编辑", "RegularCellMappingTreePlugin_5", "fi-bcm-formplugin", new Object[0]));
                    nameMap.put(6, ResManager.loadKDString("确认刷新", "RegularCellMappingTreePlugin_6", "fi-bcm-formplugin", new Object[0]));
                    getView().showConfirm(ResManager.loadKDString("检测到您有未保存的更改内容，是否确认刷新？确认刷新将不保存当前更改。", "RegularCellMappingTreePlugin_2", "fi-bcm-formplugin", new Object[0]),
                            "", MessageBoxOptions.OKCancel, ConfirmTypes.Save, new ConfirmCallBackListener("refreshSpread", this), nameMap);
                    return;
                }
                refreshSubPage();
                break;
        }
    }

    @Override
    public void disPatchMsg(IFormView curview, CommandParam com) {
        // Records which receiver handles messages for the current sub page, then lets the MainPage
        // default send the command.
        if (curview == null) {
            return;
        }
        FormViewPluginProxy curproxy = curview.getService(FormViewPluginProxy.class);
        if (curproxy == null) {
            return;
        }
        IPageCache pageCache = null;
        // The loop keeps the page cache of the last AbstractFormPlugin in the view's plugin list,
        // and the page pool is read from and written to that cache.
        for (IFormPlugin pl : curproxy.getPlugIns()) {
            if (kd.bos.form.plugin.AbstractFormPlugin.class.isAssignableFrom(pl.getClass())) {
                pageCache = kd.bos.form.plugin.AbstractFormPlugin.class.cast(pl).getPageCache();
            }
        }
        if (pageCache == null) {
            return;
        }
        // pagePool is a JSON map from sub page ID to receiver. It starts empty when absent, and an
        // existing entry for the same sub page ID is overwritten.
        String cache = pageCache.get("pagePool");
        Map<String, String> map = new HashMap<String, String>();
        if (cache != null) {
            map = SerializationUtils.fromJsonString(cache, Map.class);
        }
        String receiver = com.getReceiver();
        // The key is this form's current SUB_PAGE_ID. For example, sub page abc with receiver
        // bcm_iscellmapping adds an entry mapping abc to bcm_iscellmapping.
        map.put(getPageCache().get(SUB_PAGE_ID), receiver);
        pageCache.put("pagePool", SerializationUtils.toJsonString(map));
        MainPage.super.disPatchMsg(curview, com);
    }

    /**
     * Sends btn_save to the sub page and clears the flag straight away, without waiting for the
     * sub page's result.
     */
    public void saveSubPage() {
        IPageCache pageCache = getPageCache();
        String subPageId = pageCache.get(SUB_PAGE_ID);
        String params = String.format(FORMAT, SUB_SAVE);
        BcmActionInvoker.getInstance(this.getView()).innerBatInvoke(subPageId, params);
        //保存后直接把修改状态置为否
        pageCache.put(HASMODIFY, FALSE_STR);
    }

    /**
     * The flag is set true on dispatch, whether or not the mapping action changes anything in the
     * sub page.
     */
    public void mappingSubPage() {
        IPageCache pageCache = getPageCache();
        String subPageId = pageCache.get(SUB_PAGE_ID);
        String params = String.format(FORMAT, SUB_MAPPING);
        BcmActionInvoker.getInstance(this.getView()).innerBatInvoke(subPageId, params);
        //点击后直接判定是有更改动作
        pageCache.put(HASMODIFY, TRUE_STR);
    }

    /**
     * Same pattern as mapping: btn_excelmapping is sent and the sub page is treated as modified.
     */
    public void excelMappingSubPage() {
        IPageCache pageCache = getPageCache();
        String subPageId = pageCache.get(SUB_PAGE_ID);
        String params = String.format(FORMAT, SUB_EXCELMAPPING);
        BcmActionInvoker.getInstance(this.getView()).innerBatInvoke(subPageId, params);
        //点击后直接判定是有更改动作
        pageCache.put(HASMODIFY, TRUE_STR);
    }

    /**
     * btn_delete is sent and the sub page is treated as modified.
     */
    public void deleteMappingSubPage() {
        IPageCache pageCache = getPageCache();
        String subPageId = pageCache.get(SUB_PAGE_ID);
        String params = String.format(FORMAT, SUB_DELETE);
        BcmActionInvoker.getInstance(this.getView()).innerBatInvoke(subPageId, params);
        //点击后直接判定是有更改动作
        pageCache.put(HASMODIFY, TRUE_STR);
    }

    /**
     * A refresh discards the sub page's edits, so the flag goes back to false.
     */
    public void refreshSubPage() {
        IPageCache pageCache = getPageCache();
        String subPageId = pageCache.get(SUB_PAGE_ID);
        String params = String.format(FORMAT, SUB_REFRESH);
        BcmActionInvoker.getInstance(this.getView()).innerBatInvoke(subPageId, params);
        //刷新后直接判定是无更改动作
        pageCache.put(HASMODIFY, FALSE_STR);
    }

    /**
     * Sends btn_exit to the open sub page, then drops its page ID and flag, so hasModifyForSubPage
     * reports no changes until a new action sets it.
     */
    private void exitSubPage() {
        IPageCache pageCache = getPageCache();
        String pageId = pageCache.get(SUB_PAGE_ID);
        String params = String.format(FORMAT, SUB_EXIT);
        BcmActionInvoker.getInstance(this.getView()).innerBatInvoke(pageId, params);
        getView().setVisible(true, "advcontoolbarap");
        pageCache.remove(SUB_PAGE_ID);
        pageCache.remove(HASMODIFY);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        switch (callBackId) {
            case "exitPage":
                // On Yes the pending node switch is completed; any other result cancels it.
                if (MessageBoxResult.Yes.equals(mbce.getResult())) {
                    // Order matters here. Save goes to the old sub page while SUB_PAGE_ID still
                    // names it. Exit then clears that ID, and openCurNodeSubPage opens the node
                    // the tree now focuses.
                    this.saveSubPage();
                    //回调-退出子页面
                    this.exitSubPage();
                    //基于当前点击节点，创建子页面
                    this.openCurNodeSubPage();
                    //树选中节点与缓存中保持一致、维护缓存
                    TreeView treeView = (TreeView) this.getView().getControl(RegularCellMappingTreePlugin.TREEVIEW);
                    String focusNodeId = treeView.getTreeState().getFocusNodeId();
                    // The focused node becomes the new LAST_NODE_ID, so the next click is compared
                    // against it.
                    this.getPageCache().put(LAST_NODE_ID, focusNodeId);
                } else {
                    //树选中-上一个节点
                    String lastNodeId = getPageCache().get(LAST_NODE_ID);
                    // The old sub page stays open and the tree focus moves back to the node
                    // recorded before the click.
                    setFocusNode(lastNodeId);
                }
                break;
            case "refreshSpread":
                // On Yes the flag is cleared here and in the sub page through setHasModify, then
                // the sub page reloads, dropping its edits.
                if (MessageBoxResult.Yes.equals(mbce.getResult())) {
                    this.setHasModify(FALSE_STR);
                    this.refreshSubPage();
                    return;
                }
                break;
        }
    }

    private boolean hasModifyForSubPage() {
        IPageCache pageCache = getPageCache();
        String hasModify = pageCache.get(HASMODIFY);
        // Only the exact TRUE_STR value counts. A missing key, as after exit or before any toolbar
        // action, reads as unmodified.
        return TRUE_STR.equals(hasModify);
    }

    private void setHasModify(String hasModify) {
        // Clears the local flag, then sends a setHasModify command with the given value from this
        // form to bcm_iscellmapping through disPatchMsg, which also records the sub page in the
        // page pool.
        getPageCache().put(HASMODIFY, FALSE_STR);
        CommandParam com = new CommandParam(BCM_REGRCELLMAPPING, "bcm_iscellmapping", "setHasModify", hasModify);
        this.disPatchMsg(this.getView(), com);
    }

    // 基于搜索关键词、当前编码展现类型刷新字典树
    public void refreshTree(Long schemeId, Long modelId, String searchText, String displayType) {
        TreeView treeView = (TreeView) this.getView().getControl(RegularCellMappingTreePlugin.TREEVIEW);
        this.getView().getControl(RegularCellMappingTreePlugin.TREEVIEW);
        // The focus is captured before the nodes are deleted, so the same node can be refocused
        // after the rebuild.
        Map<String, Object> focusNodeMap = treeView.getTreeState().getFocusNode();
        // 查询方案下一阶数据
        List<BcmSheetMappingDTO> sheetMappingDTOS = this.searchBcmSheetMappingDTO(schemeId, searchText, displayType);
        // 转换树节点
        TreeNode root = this.convertRootNode(sheetMappingDTOS, modelId);
        // 设置树节点显示编码
        this.setDisPlayType(root, displayType);
        // 刷新重置树节点
        treeView.deleteAllNodes();
        // The rebuilt root gets an empty parent ID and becomes the top node, replacing all
        // previous nodes.
        root.setParentid("");
        treeView.addNode(root);
        // 设置选中节点
        String focusNodeId = null;
        // Before any node has had focus the map is null and focusNodeId stays null.
        if (focusNodeMap != null) {
            focusNodeId = (String) focusNodeMap.get("id");
        }
        TreeNode focusNode = root.getTreeNode(focusNodeId);
        // When the old ID is not in the new tree, for example after a search filtered it out, the
        // root takes focus.
        if (focusNode == null) {
            treeView.focusNode(root);
        } else {
            treeView.focusNode(focusNode);
        }
    }

    //基于节点ID选中指定节点
    private void setFocusNode(String focusNodeId) {
        // Rebuilds the tree model from the same cached data, search text and display type as the
        // visible tree, only to look up the node for the ID. The view's nodes are not replaced, so
        // the lookup relies on this rebuild matching what is shown.
        TreeView treeView = (TreeView) this.getView().getControl(RegularCellMappingTreePlugin.TREEVIEW);
        // 缓存中获取集成方案ID
        String schemeStr = getPageCache().get(SCHEME_ID);
        // 搜索条件
        Search search = (Search) this.getView().getControl(RegularCellMappingTreePlugin.SEARCH);
        String searchText = search.getSearchKey();
        // 编码显示类型
        String displayType = (String) this.getModel().getValue(DISPLAYTYPE);
        List<BcmSheetMappingDTO> sheetMappingDTOS = this.searchBcmSheetMappingDTO(Long.valueOf(schemeStr), searchText, displayType);
        // 转换 树节点
        String modelIdStr = getPageCache().get(KEY_MODEL_ID);
        TreeNode root = this.convertRootNode(sheetMappingDTOS, Long.parseLong(modelIdStr));
        // 设置树显示编码
        this.setDisPlayType(root, displayType);
        TreeNode focusNode = root.getTreeNode(focusNodeId);
        // An ID that is not in the rebuilt tree puts the focus on the root.
        if (focusNode == null) {
            treeView.focusNode(root);
        } else {
            treeView.focusNode(focusNode);
        }
    }

    private void setDisPlayType(TreeNode root, String displayType) {
        // The root from convertRootNode is never a leaf, so the null count map is only a starting
        // value and is replaced at the first non-leaf level.
        setDisPlayTypeOfLeaf(root, displayType, null);
    }

    private void setDisPlayTypeOfLeaf(TreeNode node, String displayType, Map<String, Long> tempNumCountMap) {
        if (node.isLeaf()) {
            BcmSheetMappingDTO bcmSheetMappingDTO = (BcmSheetMappingDTO) node.getData();
            // A leaf's label comes from its DTO for the chosen display type, together with the
            // count map of its siblings.
            node.setText(bcmSheetMappingDTO.getText(DisplayTypeEnum.getDisplayType(displayType), tempNumCountMap));
            return;
        }

        List<TreeNode> children = node.getChildren();
        if (children != null) {
            // Counts leaf siblings per template number; for example, two sheet mappings of
            // template T1 under one catalog give T1=2, and getText receives that map. Catalog
            // children are left out of the count and compute their own map when the recursion
            // reaches them.
            Map<String, Long> tempNumberCountMap = children.stream().filter(TreeNode::isLeaf)
                    .map(data -> (BcmSheetMappingDTO) data.getData())
                    .collect(Collectors.groupingBy(BcmSheetMappingDTO::getTempNumber, Collectors.counting()));
            for (TreeNode child : children) {
                setDisPlayTypeOfLeaf(child, displayType, tempNumberCountMap);
            }
        }
    }

    public List<BcmSheetMappingDTO> searchBcmSheetMappingDTO(Long schemeId, String searchText, String displayType) {
        // 获取方案下的sheet映射数据
        List<BcmSheetMappingDTO> sheetMappingDTOS = this.queryBcmSheetMappingDTOFromCache(schemeId);
        // Filtering uses the DTO's own searchText for the display type. The tree is then built
        // only from the mappings that match.
        if (StringUtils.isNotBlank(searchText)) {
            //基于搜索关键词、当前编码展现类型重叠搜索
            sheetMappingDTOS = sheetMappingDTOS.stream().filter(data -> data.searchText(DisplayTypeEnum.getDisplayType(displayType), searchText)).collect(Collectors.toList());
        }
        return sheetMappingDTOS;
    }


    public TreeNode convertRootNode(List<BcmSheetMappingDTO> sheetMappingDTOS, Long modelId) {
        // Collects every catalog number on each mapping's path by splitting its long number on
        // dots. For example, 01.0102 gives 01 and 0102, so ancestor catalogs stay in the tree.
        Set<String> catalogSet = sheetMappingDTOS.stream()
                .map(data -> data.getTempCatalogLongNumber().split("\\."))
                .flatMap(Arrays::stream)
                .collect(Collectors.toSet());
        // 滤除不相关目录
        List<TreeNode> catalogNodes = this.queryBcmTempCatalogFromCache(modelId);
        // Catalog nodes carry their catalog number as data, which is matched against that set.
        // Catalogs with no matching mapping beneath them are dropped.
        List<TreeNode> catalogNodeList = catalogNodes.stream().filter(data -> catalogSet.contains((String) data.getData())).collect(Collectors.toList());
        TreeNode root = this.convertCatalogTree(catalogNodeList);
        // 加入模板
        Map<String, List<TreeNode>> catalogTempGroup = sheetMappingDTOS.stream().map(this::buildTempNode).collect(Collectors.groupingBy(TreeNode::getParentid));
        for (TreeNode catalogNode : catalogNodeList) {
            if (catalogTempGroup.containsKey(catalogNode.getId())) {
                catalogNode.addChildren(catalogTempGroup.get(catalogNode.getId()));
            }
        }
        return root;
    }

    private TreeNode convertCatalogTree(List<TreeNode> catalogNodeList) {
        // The first catalog whose parent ID is 0 becomes the root. If there is none, the synthetic
        // root from initRootNode is returned with no children, so the tree view still gets a root.
        Map<String, List<TreeNode>> parentIdGroup = catalogNodeList.stream().collect(Collectors.groupingBy(TreeNode::getParentid));
        TreeNode root = this.initRootNode();
        List<TreeNode> treeNodes = parentIdGroup.get("0");
        if (CollectionUtils.isEmpty(treeNodes)) {
            // treeView 根节点不为空
            return root;
        }
        root = treeNodes.get(0);
        this.addChildrenNode(parentIdGroup, root);
        return root;
    }

    private void addChildrenNode(Map<String, List<TreeNode>> parentIdGroup, TreeNode parentNode) {
        // Children are attached by parent ID, recursing depth first; a node with no group ends
        // that branch.
        List<TreeNode> childNodeGroup = parentIdGroup.get(parentNode.getId());
        if (CollectionUtils.isEmpty(childNodeGroup)) {
            // 找到叶子节点
            return;
        }
        parentNode.addChildren(childNodeGroup);
        for (TreeNode treeNode : childNodeGroup) {
            // 递归寻找子叶子节点
            addChildrenNode(parentIdGroup, treeNode);
        }
    }

    /**
     * Builds a catalog node that is non-leaf, open and enabled. Its parent ID is the string form
     * of parent.id, and convertCatalogTree looks for 0 among these.
     */
    private TreeNode buildCatalogNode(DynamicObject dynamicObject) {
        if (dynamicObject == null) {
            return null;
        }
        if (!EntityMetadataCache.getDataEntityType("bcm_templatecatalog").getName().equals("bcm_templatecatalog")) {
            return null;
        }
        TreeNode node = new TreeNode();
        node.setParentid(String.valueOf(dynamicObject.getLong("parent.id")));
        node.setText(dynamicObject.getString("name"));
        node.setId(dynamicObject.getPkValue().toString());
        node.setLeaf(false);
        node.setIsOpened(true);
        node.setDisabled(false);
        // 目录编码
        node.setData(dynamicObject.getString("number"));
        return node;
    }

    /**
     * A leaf's ID is its sheet mapping ID, which treeNodeClick, openCurNodeSubPage and the leaf-ID
     * cache all depend on. Its parent ID is the template catalog ID, and the DTO itself is kept as
     * node data for labelling.
     */
    private TreeNode buildTempNode(BcmSheetMappingDTO bcmSheetMappingDTO) {
        if (bcmSheetMappingDTO == null) {
            return null;
        }
        TreeNode node = new TreeNode();
        node.setParentid(String.valueOf(bcmSheetMappingDTO.getTempCatalogId()));
        node.setText(bcmSheetMappingDTO.getTempName());
        node.setId(String.valueOf(bcmSheetMappingDTO.getSheetMappingId()));
        node.setData(bcmSheetMappingDTO);
        node.setLeaf(true);
        return node;
    }

    /**
     * Synthetic root with ID 0, used only when no top-level catalog survives the filtering.
     */
    private TreeNode initRootNode() {
        TreeNode root = new TreeNode();
        root.setParentid("");
        root.setText(ResManager.loadKDString("模版分类", "RegularCellMappingTreePlugin_0", "fi-bcm-formplugin", new Object[0]));
        root.setId("0");
        root.setLeaf(false);
        root.setIsOpened(true);
        return root;
    }

    // 方案:sheetMappingId:(sheet页名称、模板编码、模板版本号、模板目录名称)
    private List<BcmSheetMappingDTO> queryBcmSheetMappingDTOFromCache(Long schemeId) {
        IPageCache pageCache = getPageCache();
        // Mappings are loaded once per scheme and stored as JSON under the DTO class name plus the
        // scheme ID. Nothing in this class clears the entry, so later searches and display changes
        // reuse the first load.
        String key = BcmSheetMappingDTO.class.getName() + '_' + schemeId;
        String value = pageCache.get(key);
        List<BcmSheetMappingDTO> bcmSheetMappingDTOS;
        if (StringUtils.isBlank(value)) {
            bcmSheetMappingDTOS = this.queryBcmSheetMappingDTO(schemeId);
            value = SerializationUtils.toJsonString(bcmSheetMappingDTOS);
            pageCache.put(key, value);
        } else {
            bcmSheetMappingDTOS = SerializationUtils.fromJsonStringToList(value, BcmSheetMappingDTO.class);
        }
        return bcmSheetMappingDTOS;
    }

    // 查询模版目录
    private List<TreeNode> queryBcmTempCatalogFromCache(Long modelId) {
        IPageCache pageCache = getPageCache();
        // The model's catalogs are cached the same way, under bcm_templatecatalog plus the model
        // ID, as serialized tree nodes.
        String key = "bcm_templatecatalog" + '_' + modelId;
        String treeNodeStr = pageCache.get(key);
        List<TreeNode> treeNodes;
        if (StringUtils.isBlank(treeNodeStr)) {
            QFilter qFilter = new QFilter("model.Id", "=", modelId);
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bcm_templatecatalog",
                    "name,number,parent.id", new QFilter[]{qFilter});
            treeNodes = Arrays.stream(dynamicObjects).map(this::buildCatalogNode).filter(Objects::nonNull)
                    .collect(Collectors.toList());
            treeNodeStr = SerializationUtils.toJsonString(treeNodes);
            pageCache.put(key, treeNodeStr);
        } else {
            treeNodes = SerializationUtils.fromJsonStringToList(treeNodeStr,
                    TreeNode.class);
        }
        return treeNodes;
    }

    private List<String> getLeafNodeIdsFromCache(Long schemeId) {
        IPageCache pageCache = getPageCache();
        // Leaf IDs are cached apart from the DTOs and come from their own query. The list holds
        // every mapping ID that passes queryBcmSheetMappingDTO, whatever the search text, so leaf
        // checks do not depend on the current filter.
        String leafNodeIdKey = LEAF_NODE_IDS_ + schemeId;
        String leafNodeIds = pageCache.get(leafNodeIdKey);
        List<String> nodeIds;
        if (StringUtils.isBlank(leafNodeIds)) {
            List<Long> sheetMappingIds = this.queryBcmSheetMappingIds(schemeId);
            nodeIds = sheetMappingIds.stream().map(String::valueOf).collect(Collectors.toList());
            leafNodeIds = SerializationUtils.toJsonString(nodeIds);
            pageCache.put(leafNodeIdKey, leafNodeIds);
        } else {
            nodeIds = SerializationUtils.fromJsonStringToList(leafNodeIds, String.class);
        }
        return nodeIds;
    }

    private List<Long> queryBcmSheetMappingIds(Long schemeId) {
        List<BcmSheetMappingDTO> sheetMappingDTOS = this.queryBcmSheetMappingDTO(schemeId);
        return sheetMappingDTOS.stream().map(BcmSheetMappingDTO::getSheetMappingId).collect(Collectors.toList());
    }

    private List<BcmSheetMappingDTO> queryBcmSheetMappingDTO(Long schemeId) {
        QFilter schemeFilter = new QFilter("scheme", "=", schemeId);
        // Only sheet mappings that reference a template are kept; their templates are then loaded
        // to fill the catalog and version fields.
        List<DynamicObject> sheetMappings = Arrays.stream(BusinessDataServiceHelper.load("bcm_issheetmapping", "id,sheetname,template,template.templatecatalog",
                new QFilter[]{schemeFilter})).filter(v -> v.getDynamicObject("template") != null).collect(Collectors.toList());
        // The result is sized to the mapping count, and every path returns it, empty when nothing
        // loads.
        List<BcmSheetMappingDTO> result = new ArrayList(sheetMappings.size());
        if (sheetMappings != null && !sheetMappings.isEmpty()) {
            List<Long> ids = sheetMappings.stream().filter(v -> v.getDynamicObject("template") != null)
                    .map(data -> data.getLong("template.id")).collect(Collectors.toList());
            if (ids != null && !ids.isEmpty()) {
                QFilter idFilter = new QFilter("id", "in", ids);
                Map<String, DynamicObject> tempCatalogMap = (Map) Arrays
                        .stream(BusinessDataServiceHelper.load("bcm_templateentity", "id,number,versionnumber,templatecatalog.number,templatecatalog.name,templatecatalog.longnumber", new QFilter[]{idFilter}))
                        .collect(Collectors.toMap(data -> data.getString("number"), data -> data, (o1, o2) -> o2));
                for (DynamicObject sheetMapping : sheetMappings) {
                    BcmSheetMappingDTO bcmSheetMappingDTO = new BcmSheetMappingDTO();
                    bcmSheetMappingDTO.setSheetMappingId(sheetMapping.getLong("id"));
                    bcmSheetMappingDTO.setSheetName(sheetMapping.getString("sheetname"));
                    String tempNumber = sheetMapping.getString("template.number");
                    // Mappings without a template number, or whose template is missing from the
                    // map, are skipped. They then appear neither in the tree nor in the leaf-ID
                    // list.
                    if (StringUtils.isEmpty(tempNumber)) {
                        continue;
                    }
                    bcmSheetMappingDTO.setTempNumber(tempNumber);
                    bcmSheetMappingDTO.setTempName(sheetMapping.getString("template.name"));

                    DynamicObject dynamicTemp = tempCatalogMap.get(sheetMapping.getString("template.number"));
                    if (dynamicTemp == null) {
                        continue;
                    }
                    bcmSheetMappingDTO.setTempCatalogId(dynamicTemp.getLong("templatecatalog.id"));
                    bcmSheetMappingDTO.setTempCatalogNumber(dynamicTemp.getString("templatecatalog.number"));
                    bcmSheetMappingDTO.setTempCatalogName(dynamicTemp.getString("templatecatalog.name"));
                    bcmSheetMappingDTO.setTempCatalogLongNumber(dynamicTemp.getString("templatecatalog.longnumber"));

                    BigDecimal versionNumber = dynamicTemp.getBigDecimal("versionnumber");
                    // The version is rounded half-up to one decimal place: 2.25 gives V2.3, 3
                    // gives V3.0, and a null version gives just V.
                    String version = versionNumber != null ? versionNumber.setScale(1, RoundingMode.HALF_UP).toPlainString() : "";
                    bcmSheetMappingDTO.setVersionNumber("V" + version);
                    result.add(bcmSheetMappingDTO);
                }
                return result;
            }
            return result;
        }
        return result;
    }


}
