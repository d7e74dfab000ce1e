/*
 * Drives a form where a user picks one public attribute mapping entry of a consolidation model
 * from a tree and edits its member mappings in a spreadsheet, with save, import, export and
 * refresh on the toolbar. On creation, the model id from the show parameters fills the tree from
 * the model's mapping set. Focusing a node loads that entry, builds a MemAndComVO and has
 * PubAttrMapSheetHandel draw the sheet. Unsaved edits are tracked by a "change" user object on
 * sheet 0, which puts node switches, refresh, import and closing behind confirm dialogs whose
 * answers return through confirmCallBack. State is carried between requests in the page cache: the
 * serialized spread model, the loaded and selected node ids, the serialized value object and a
 * JSON map of attributes.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integration.mapping.MemAndComVO;
import kd.fi.bcm.business.integrationnew.service.PubMemberMapExportImp;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.formplugin.intergration.membermap.handel.PubAttrMapSheetHandel;
import kd.fi.bcm.formplugin.spread.SpreadBasePlugin;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.template.model.ISpreadModelSupplier;
import kd.fi.bcm.formplugin.util.ImportAndExportUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.model.StatusBarModel;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Supplies its spread model to the sheet handler through ISpreadModelSupplier; getHandel builds a
 * new handler on every call, so lasting state sits in the page cache and the two lazily filled
 * fields.
 */
public class PubAttrMappingPlugin extends SpreadBasePlugin implements ISpreadModelSupplier {

    private static final String TOOLBARAP = "toolbarap";

    private static final String TREE_SIMPLE = "simpletree";

    private static final String MODEL = "model";

    private static final String COMMEM_SPREAD = "commemspread";

    /**
     * Page-cache key for the node to focus when the tree is rebuilt; changeNode writes it together
     * with CACHE_LASTNODE, and only after a node has loaded.
     */
    private static final String CACHE_SELECTNODE = "CACHE_SELECTNODE";

    /**
     * Page-cache key for the id of the node whose data the sheet shows; a click on a different id
     * starts a switch, and a click on the same id does nothing.
     */
    private static final String CACHE_LASTNODE = "CACHE_LASTNODE";

    /**
     * Page-cache key for the MemAndComVO of the loaded node, stored in serialized form.
     */
    private static final String CACHE_MEMANDCOMVO = "cache_memandcomvo";

    /**
     * Restored lazily from the page cache by getSpreadManager and replaced by cacheSpreadModel.
     */
    private SpreadManager spreadManager;

    /**
     * Set by changeNode or restored by getMemAndComVO; null until a non-root node has been loaded.
     */
    private MemAndComVO memandcomvo;

    @Override
    public String getSpreadKey() {
        return COMMEM_SPREAD;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Routes toolbar clicks to beforeItemClick and then itemClick.
        this.addItemClickListeners(TOOLBARAP);

        TreeView tree = this.getControl(TREE_SIMPLE);
        // Real clicks and the simulated click from initTree both go through treeNodeClickDo.
        tree.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                treeNodeClickDo(evt);
            }
        });
        //初始化Spread的事件
        initSpreadListener();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        e.getProperty().getName();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Builds the page state once the form data exists; see initModel.
        initModel();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        // 是否有改变
        if (getSpreadManager().getBook().getSheet(0).getUserObject("change") != null) {
            // Cancelling holds the close open until the user answers; with no pending change the
            // close goes ahead without asking.
            e.setCancel(true);
            getView().showConfirm(
                    ResManager.loadKDString("当前设置未保存，是否保存？", "ISDimMemberAndComSettingPlugin_1",
                            "fi-bcm-formplugin", new Object[0]),
                    MessageBoxOptions.YesNoCancel, new ConfirmCallBackListener("close", this));
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Dispatches on the id given to each ConfirmCallBackListener: "change" from
        // treeNodeClickDo, "close" from beforeClosed and "refreshSpreadData" from checkChange.
        switch (callBackId) {
            case "change": {
                // Yes saves the loaded node, No discards its edits by loading the clicked node
                // kept under "nodeId", and Cancel moves the tree focus back to the loaded node.
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    // 保存当前页面，再切换节点
                    TreeView tree = this.getControl(TREE_SIMPLE);
                    // Refocusing the previously loaded node keeps the tree on the node whose sheet
                    // is being saved.
                    tree.focusNode(new TreeNode("0", getPageCache().get(CACHE_LASTNODE), ""));
                    doSave();
                } else if (MessageBoxResult.No.equals(messageBoxClosedEvent.getResult())) {
                    // 不保存切换
                    changeNode(getPageCache().get("nodeId"));
                } else {
                    // 取消
                    TreeView tree = this.getControl(TREE_SIMPLE);
                    tree.focusNode(new TreeNode("0", getPageCache().get(CACHE_LASTNODE), ""));
                }
                break;
            }

            case "close":
                // Yes saves without closing, No closes without saving, and Cancel leaves the form
                // open.
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    TreeView tree = this.getControl(TREE_SIMPLE);
                    tree.focusNode(new TreeNode("0", getPageCache().get(CACHE_LASTNODE), ""));
                    doSave();
                } else if (MessageBoxResult.No.equals(messageBoxClosedEvent.getResult())) {
                    // Without removing the flag, the close below would be cancelled and asked
                    // again by beforeClosed.
                    getSpreadManager().getBook().getSheet(0).getUserObject().remove("change");
                    getView().close();
                }
                break;
            case "refreshSpreadData":
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    // The node whose data is shown and focused; "nodeid" may hold a clicked node
                    // whose switch was cancelled.
                    String nodeid = getPageCache().get(CACHE_LASTNODE);
                    changeNode(nodeid);
                }
                break;
            case "save":
                // Works like Yes in the "change" case: focus goes back to the loaded node before
                // saving.
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    // 保存当前页面，再切换节点
                    TreeView tree = this.getControl(TREE_SIMPLE);
                    tree.focusNode(new TreeNode("0", getPageCache().get(CACHE_LASTNODE), ""));
                    doSave();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // 排除关闭按钮
        if (!"close".equals(itemKey)) {
            // 校验当前选中的映射关系是否改变
            TreeView tree = getCurrentTree();
            // Every toolbar action except close first rechecks that the focused mapping entry
            // still exists under the same name; checkDimMapping throws otherwise, which stops the
            // action, and on success it refreshes the cached attribute map.
            String selectedNodeId = tree.getTreeState().getFocusNodeId();
            // With no focused node, as when the model has no mapping entries, the check is
            // skipped.
            if (StringUtils.isNotEmpty(selectedNodeId)) {
                checkDimMapping(Long.parseLong(selectedNodeId));
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "bar_save":
                doSave();
                break;
            case "btn_import":
                // Import is refused while sheet 0 carries the change flag, so the user must save
                // or discard edits first.
                if (getSpreadManager().getBook().getSheet(0).getUserObject("change") != null) {
                    getView().showTipNotification(
                            ResManager.loadKDString("当前设置未保存。", "ISDimMemberAndComSettingPlugin_27",
                                    "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                importDimMembers();
                break;
            case "btn_export":
                // Opens a modal selection form for the model; the ids it returns are exported in
                // closedCallBack under "dimMapCallBack".
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("bcm_pubmappingselect");
                Long modelId = ((DynamicObject) this.getModel().getValue(MODEL)).getLong("id");
                showParameter.setCustomParam("modelId", modelId);
                OpenStyle openStyle = showParameter.getOpenStyle();
                openStyle.setShowType(ShowType.Modal);
                StyleCss css = new StyleCss();
                css.setWidth("960");
                css.setHeight("580");
                openStyle.setInlineStyleCss(css);
                showParameter.setShowTitle(false);
                showParameter.setCloseCallBack(new CloseCallBack(this, "dimMapCallBack"));
                getView().showForm(showParameter);
                break;
            case "btn_refresh":
                // Refresh goes through checkChange, which asks first when edits are pending.
                checkChange();
                break;
            default:
                break;
        }

    }

    /**
     * Refresh reloads the node shown. With unsaved edits the user must confirm discarding them
     * first.
     */
    private void checkChange() {
        if (getSpreadManager().getBook().getSheet(0).getUserObject("change") != null) {
            this.getView().showConfirm(ResManager.loadKDString("数据已经修改，要放弃修改的内容直接刷新吗？",
                            "RptAdjustOffsetPlugin_10", "fi-bcm-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("refreshSpreadData", this));
        } else {
            // Without pending edits the loaded node is rebuilt at once; changeNode also rechecks
            // the entry and rebuilds the value object.
            String nodeId = getPageCache().get(CACHE_LASTNODE);
            changeNode(nodeId);
        }
    }

    private void initSpreadListener() {

        // Shows the value of the top-left selected cell in the status bar, or an empty string when
        // that cell is empty.
        registerAfterEvent(EventConstant.ActionName.CELL_SELECT, e -> {
            Cell cell = getSpreadManager().getBook().getSheet(0).getCell(getSpreadSelector().getStartRow(),
                    getSpreadSelector().getStartCol());
            StatusBarModel statusBarModel = new StatusBarModel();
            if (cell.getValue() != null) {
                statusBarModel.setCellNameStr(cell.getValue() + "");
            } else {
                statusBarModel.setCellNameStr("");
            }
            SpreadClientInvoker.invokeSetDisplayContent(getClientViewProxy(), getSpreadKey(), statusBarModel);
        });

        // Each structural edit updates the handler's row and column bookkeeping through
        // updateRowAndCol and sets the change flag that guards switching, refresh, import and
        // close.
        registerAfterEvent(EventConstant.ActionName.ADD_COL,
                e -> {
                    final AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
                    updateRowAndCol(excuteinfo);
                    getSpreadManager().getBook().getSheet(0).putUserObject("change", true);

                });
        registerAfterEvent(EventConstant.ActionName.ADD_ROW,
                e -> {
                    final AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
                    updateRowAndCol(excuteinfo);
                    getSpreadManager().getBook().getSheet(0).putUserObject("change", true);

                });
        registerAfterEvent(EventConstant.ActionName.REMOVE_COL,
                e -> {
                    final AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
                    updateRowAndCol(excuteinfo);
                    getSpreadManager().getBook().getSheet(0).putUserObject("change", true);

                });
        registerAfterEvent(EventConstant.ActionName.REMOVE_ROW,
                e -> {
                    final AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
                    // Deleting a preset row or column ends the handler early, so neither the
                    // bookkeeping nor the change flag is touched.
                    boolean notContain = checkIsPreInsert(excuteinfo);
                    if (notContain) {
                        return;
                    }
                    updateRowAndCol(excuteinfo);
                    getSpreadManager().getBook().getSheet(0).putUserObject("change", true);

                });
        // Value edits are handed to PubAttrMapSheetHandel: before a multi-cell update and after a
        // single-cell one.
        registerBeforeEvent(EventConstant.ActionName.UPDATE_MULVALUE, e -> {
            getHandel().beforeUpdateMulValue(e);
        });
        registerAfterEvent(EventConstant.ActionName.UPDATE_VALUE, e -> {
            getHandel().afterUpdataValue(e);
        });
    }

    private boolean checkIsPreInsert(AskExcuteInfo excuteinfo) {
        // Indexes 0 and 1 are the preset rows or columns; the result is true when the operation
        // touches either. For example, operation data [1, 5] returns true and shows a tip, while
        // [2, 5] returns false.
        Integer[] preRow = {0, 1};
        if (excuteinfo.getOperationdata().contains(preRow[0]) || excuteinfo.getOperationdata().contains(preRow[1])) {
            getView().showTipNotification(
                    ResManager.loadKDString("包含预置的行列不能删除。", "ISDimMemberAndComSettingPlugin_26",
                            "fi-bcm-formplugin",
                            new Object[0]));
            return true;
        }
        return false;
    }

    @Override
    public String getModelNumber() {
        // Resolves the model number from the model id; cacheAttr uses it to map a dimension to its
        // entity number.
        return MemberReader.findModelNumberById(getModelId());
    }

    private void initModel() {
        // A value object left from an earlier load means the sheet holds data, so the handler
        // clears it before a new empty spread model replaces the cached one.
        if (getMemAndComVO() != null) {
            getHandel().clearSpread();
        }
        SpreadManager sm =
                new SpreadManager(ResManager.loadKDString("集成成员及组合映射", "AbstractMemMapSheetHandel_0", "fi-bcm-formplugin",
                        new Object[0]), null);
        cacheSpreadModel(sm);
        // Dropping both node ids makes the first node load count as a switch in treeNodeClickDo,
        // and lets initTree fall back to the first entry.
        getPageCache().remove(CACHE_SELECTNODE);
        getPageCache().remove(CACHE_LASTNODE);
        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        // Without KEY_MODEL_ID the form keeps the empty spread and no tree is built.
        if (modelId == null) {
            return;
        }
        this.getModel().setValue(MODEL, modelId);
        // From here the model field is read-only; the tree below is built for this model id.
        this.getView().setEnable(false, MODEL);
        initTree(modelId);
    }

    private void initTree(Long modelId) {
        // The root has id "0", which changeNode treats as having no entry to load.
        TreeNode root = new TreeNode();
        root.setId("0");
        root.setText(
                ResManager.loadKDString("映射关系", "PubMemberMappingPlugin_0", "fi-bcm-formplugin", new Object[0]));
        root.setParentid("");
        root.setIsOpened(true);
        List<TreeNode> children = root.getChildren();
        if (children == null) {
            children = new ArrayList<>(10);
            root.setChildren(children);
        }
        // Only the first mapping set found for the model is used; each of its entry rows becomes a
        // child node whose id is the entry id and whose text is its cusname.
        DynamicObject[] mappingSets = BusinessDataServiceHelper.load("bcm_bdmapping",
                "entryentity.id, entryentity.cusname", new QFilter[] {new QFilter(MODEL, "=",
                        modelId)});
        // With no mapping set or no entries the tree control is left as it was and no node is
        // loaded.
        if (mappingSets == null || mappingSets.length == 0) {
            return;
        }
        DynamicObject mappingSet = mappingSets[0];
        DynamicObjectCollection entryentity = mappingSet.getDynamicObjectCollection("entryentity");
        if (entryentity == null || entryentity.size() == 0) {
            return;
        }
        for (DynamicObject mapping : entryentity) {
            TreeNode temp = new TreeNode();
            temp.setId(mapping.getString("id"));
            String text = mapping.getString("cusname");
            temp.setText(text);
            temp.setParentid(root.getId());
            children.add(temp);
        }
        TreeView tree = getCurrentTree();
        tree.deleteAllNodes();
        tree.addNode(root);
        tree.setRootVisible(false);
        // The first entry gets focus unless CACHE_SELECTNODE names another node.
        TreeNode focusNode = children.size() > 0 ? children.get(0) : root;
        if (getPageCache().get(CACHE_SELECTNODE) != null) {
            focusNode = new TreeNode(root.getId(), getPageCache().get(CACHE_SELECTNODE), "");
        }
        tree.focusNode(focusNode);
        // The simulated click loads the focused node through the same path as a user click.
        treeNodeClickDo(new TreeNodeEvent(tree, focusNode.getParentid(), focusNode.getId()));
    }

    public void treeNodeClickDo(TreeNodeEvent evt) {
        // 保存上一次选中的节点
        String lastNode = getPageCache().get(CACHE_LASTNODE);

        String nodeId = (String) evt.getNodeId();
        // 保存点击的节点，刷新
        getPageCache().put("nodeid", nodeId);
        // 判断是否继续
        if (!nodeId.equals(lastNode)) {
            // 是否改变
            if (getSpreadManager().getBook().getSheet(0).getUserObject("change") != null) {
                // With unsaved edits the switch waits for the "change" answer, and the clicked id
                // is also kept under "nodeId" for the No branch.
                this.getView().showConfirm(
                        ResManager.loadKDString("当前设置未保存，是否保存？", "ISDimMemberAndComSettingPlugin_1",
                                "fi-bcm-formplugin", new Object[0]),
                        MessageBoxOptions.YesNoCancel, new ConfirmCallBackListener("change", this));
                getPageCache().put("nodeId", nodeId);
            } else {
                // 切换
                changeNode(nodeId);
            }
        }
    }

    /**
     * 导出选中的映射关系
     */
    private void exportDimMembers(List<Long> dimMapIds) {
        // The model name goes into both the file name and the log text.
        String modelName = ((DynamicObject) this.getModel().getValue(MODEL)).getString("name");
        // 导出服务
        PubMemberMapExportImp exportService = new PubMemberMapExportImp();
        // The "attr" type matches the fromType that importDimMembers passes to the import form.
        XSSFWorkbook workbook = exportService.exportData(dimMapIds, "attr");
        try {
            // 生成地址
            String url = ImportAndExportUtil.writeFile(workbook, String.format(
                    ResManager.loadKDString("%1$s_公共属性映射导出", "PubMemberMappingPlugin_14", "fi-bcm-formplugin",
                            new Object[0]),
                    modelName));
            // 下载
            downloadFile(url, "bcm_dimensionmanager", "3E7+2X6S09FC");
            // Errors collected by the export do not stop the download; they are joined with ";"
            // into one tip, so errors A and B show as "A;B".
            if (exportService.getErrors().size() > 0) {
                String errors = String.join(";", exportService.getErrors());
                getView().showTipNotification(errors);
            }
            // 记录日志
            writeLog(getOperationExport(),
                    String.format(ResManager.loadKDString("体系%s公共属性映射导出成功。", "AbstractMemMapSheetHandel_21",
                            "fi-bcm-formplugin", new Object[0]), modelName));
        } catch (IOException e) {
            // An IOException while writing the file is logged and rethrown as a business exception
            // with a localized message; no success log entry is written.
            log.error(e.getMessage());
            throw new KDBizException(ResManager.loadKDString("导出失败",
                    "DIMemberMappingPlugin_2",
                    "fi-bcm-formplugin", new Object[0]));
        }

    }

    private String getOperationExport() {
        return ResManager.loadKDString("导出属性成员映射", "AbstractMemMapSheetHandel_22", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * 导入
     */
    private void importDimMembers() {
        // 检校映射关系是否已启用
        boolean enable = IntegrationUtil.checkMappingSetEnable(0L, getModelId());
        // Import throws before any form opens when IntegrationUtil reports the model's mapping set
        // as enabled.
        if (enable) {
            throw new KDBizException(ResManager.loadKDString(
                    "当前映射关系已启用不能导入。", "PubMemberMappingPlugin_7", "fi-bcm-formplugin",
                    new Object[0]));
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_pubmemberimportstart");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("title",
                ResManager.loadKDString("成员映射", "DIMemberMappingPlugin_12", "fi-bcm-formplugin",
                        new Object[0]));
        showParameter.setCustomParam("modelId", getModelId());
        showParameter.setCustomParam("fromType", "attr");
        // When the import form closes, closedCallBack rebuilds the sheet of the loaded node
        // through the handler.
        showParameter.setCloseCallBack(new CloseCallBack(this, "importCloseCallBack"));
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The import callback rebuilds the sheet whatever the import form returned.
        if (actionId.equals("importCloseCallBack")) { //导入
            getHandel().buildSpread();
        } else if (actionId.equals("dimMapCallBack")) {
            List<Long> dimMapIds = (List<Long>) closedCallBackEvent.getReturnData();
            // An empty selection exports nothing.
            if (CollectionUtil.isEmpty(dimMapIds)) {
                return;
            }
            exportDimMembers(dimMapIds);
        }
    }

    private void changeNode(String nodeId) {

        // The loading mask is hidden in finally, so a failed check or build does not leave the
        // page blocked.
        this.getView().showLoading(new LocaleString(
                ResManager.loadKDString("请等待", "ISDimMemberAndComSettingPlugin_2", "fi-bcm-formplugin",
                        new Object[0])));

        try {
            long selectId = Long.parseLong(nodeId);
            // Id 0 is the tree root: nothing is loaded, but it still becomes the last and selected
            // node.
            if (selectId != 0L) {
                // checkDimMapping throws on a removed or renamed entry; neither cache key then
                // changes, so the previous node stays recorded.
                checkDimMapping(selectId);
                log.startWatch();
                memandcomvo = geneMemVO(selectId);
                log.warn("dimMemberAndCom: create memandcomvo");
                getHandel().buildSpread();
                log.warn("dimMemberAndCom: buildSpread");
            }
            // Both ids change only after a successful load, so treeNodeClickDo compares later
            // clicks against the node actually shown.
            getPageCache().put(CACHE_SELECTNODE, nodeId);
            getPageCache().put(CACHE_LASTNODE, nodeId);
        } finally {
            this.getView().hideLoading();
        }

    }

    /**
     * 检校映射关系是否存在
     */
    private void checkDimMapping(long selectId) {
        // The focused tree node's text is compared with the stored cusname, so a renamed entry
        // counts as changed too.
        TreeView treeView = getCurrentTree();
        Map<String, Object> node = treeView.getTreeState().getFocusNode();
        // Loads the mapping set that holds the entry and then scans it for the row; if either is
        // missing, the same message is thrown.
        DynamicObject dyn = getMappingSetByItemId(selectId);
        if (dyn == null) {
            throw new KDBizException(ResManager.loadKDString(
                    "映射关系发生改变，请重新打开页面。", "PubMemberMappingPlugin_1", "fi-bcm-formplugin",
                    new Object[0]));
        }
        DynamicObject obj = getMappingSetItemById(dyn, selectId);
        if (obj == null) {
            throw new KDBizException(ResManager.loadKDString(
                    "映射关系发生改变，请重新打开页面。", "PubMemberMappingPlugin_1", "fi-bcm-formplugin",
                    new Object[0]));
        }
        String name = obj.getString("cusname");
        if (!name.equals(node.get("text"))) {
            throw new KDBizException(ResManager.loadKDString(
                    "映射关系发生改变，请重新打开页面。", "PubMemberMappingPlugin_1", "fi-bcm-formplugin",
                    new Object[0]));
        }

        // 缓存一下属性
        cacheAttr(obj);
    }

    private void cacheAttr(DynamicObject obj) {
        // Attribute maps build up in the page cache keyed by number and are fetched only when
        // missing; for example, after the first check of an entry whose config number is X, X's
        // map is reused on later checks.
        Map<String, Map<String, String>> attrMap = getAttrMap();
        // Source attributes come from the entity named by the entry's config object.
        String srcNumber = obj.getDynamicObject("config").getString("number");
        if (!attrMap.containsKey(srcNumber)) {
            Map<String, String> srcAttrMap = IntegrationUtil.getAttrMapByEntityNumber(srcNumber);
            attrMap.put(srcNumber, srcAttrMap);
        }
        String tarNumber = obj.getDynamicObject("dimension").getString("number");
        // Target attributes are fetched for the entity number that MemberReader gives for this
        // dimension in the model.
        String dimensionNum =
                MemberReader.getEntityNumberByDim(getModelNumber(), tarNumber);
        if (!attrMap.containsKey(dimensionNum)) {
            Map<String, String> tarAttrMap = IntegrationUtil.getAttrMapByEntityNumber(dimensionNum);
            attrMap.put(tarNumber, tarAttrMap);
        }
        // The whole map is written back to the page cache as JSON on each call.
        getPageCache().put("attrMap", JSONObject.toJSONString(attrMap));
    }

    private DynamicObject getMappingSetItemById(DynamicObject dyn, long selectId) {
        DynamicObjectCollection entryentity = dyn.getDynamicObjectCollection("entryentity");
        for (DynamicObject obj : entryentity) {
            // Linear scan over the set's entry rows; returns null when no row has the id.
            if (obj.getLong("id") == selectId) {
                return obj;
            }
        }
        return null;
    }

    private DynamicObject getMappingSetByItemId(long selectId) {
        // Filters on the entry id, so the set containing that row is returned.
        QFilter filters = new QFilter("entryentity.id", "=", selectId);
        return BusinessDataServiceHelper.loadSingle("bcm_bdmapping",
                "entryentity.id, entryentity.cusname, entryentity.config, entryentity.dimension",
                filters.toArray());
    }

    /**
     * 保存
     */
    private void doSave() {
        // 检校映射关系是否已启用
        boolean enable = IntegrationUtil.checkMappingSetEnable(0L, getModelId());
        // Saving is refused while the model's mapping set is enabled, the same check that import
        // uses.
        if (enable) {
            throw new KDBizException(ResManager.loadKDString(
                    "当前映射关系已启用不能修改。", "PubMemberMappingPlugin_6", "fi-bcm-formplugin",
                    new Object[0]));
        }

        // Saving takes two steps: the client is asked for the sheet JSON, and the params name
        // invokeAction as its callback and actionSave as the method to run.
        Map<String, String> params = new HashMap<>();
        params.put("callback", "invokeAction");
        params.put("invokemethod", "actionSave");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(this.getClientViewProxy(), COMMEM_SPREAD, params);
    }

    public void actionSave(String spreadJson) {
        // Entry point for the client callback set up in doSave; the handler performs the save.
        getHandel().actionSave(true);
    }

    /**
     * 生成组合值对象
     */
    private MemAndComVO geneMemVO(Long selectId) {
        // The value object gets one source, the entry's config object, and one target, the entry's
        // dimension; each is added by number, name and id with an empty third argument.
        MemAndComVO generateMemAndComVO = new MemAndComVO(1, 1, MemAndComVO.VOEnum.M);
        generateMemAndComVO.setDimMapId(selectId);
        DynamicObject dyn = getMappingSetByItemId(selectId);
        DynamicObject dynItem = getMappingSetItemById(dyn, selectId);
        if (dynItem == null) {
            throw new KDBizException(ResManager.loadKDString(
                    "映射关系发生改变，请重新打开页面。", "PubMemberMappingPlugin_1", "fi-bcm-formplugin",
                    new Object[0]));
        }

        DynamicObject src = dynItem.getDynamicObject("config");
        String srcNumber = src.getString("number");
        String srcName = src.getString("name");
        Long srcId = src.getLong("id");
        generateMemAndComVO.addSource(srcNumber, srcName, "", srcId);

        DynamicObject tar = dynItem.getDynamicObject("dimension");
        String tarNumber = tar.getString("number");
        String tarName = tar.getString("name");
        Long tarId = tar.getLong("id");
        generateMemAndComVO.addTarget(tarNumber, tarName, "", tarId);

        //缓存VO
        getPageCache().put(CACHE_MEMANDCOMVO, toByteSerialized(generateMemAndComVO));
        return generateMemAndComVO;
    }

    private PubAttrMapSheetHandel getHandel() {
        // A new handler is built on every call, so anything that must last has to live in this
        // plugin or in the page cache.
        return new PubAttrMapSheetHandel(this);
    }

    public SpreadManager getSpreadManager() {
        if (spreadManager == null) {
            // Restores the spread model from its JSON in the page cache; when none is cached, a
            // new empty model is created and cached at once so later requests see the same one.
            String serial = getPageCache().get("KEY_SPREAD_MODEL");
            if (StringUtils.isNotEmpty(serial)) {
                spreadManager = JsonSerializerUtil.toSpreadManager(serial);
            } else {
                spreadManager = new SpreadManager(
                        ResManager.loadKDString("数据集成成员映射", "DIMemberMappingPlugin_11", "fi-bcm-formplugin",
                                new Object[0]), null);
                getPageCache().put("KEY_SPREAD_MODEL", getSpreadModelSerial(spreadManager));
            }

        }
        return spreadManager;
    }

    @Override
    public SpreadManager getSpreadModel() {
        return getSpreadManager();
    }

    @Override
    public void cacheSpreadModel(SpreadManager spread) {
        // The field and the page-cache copy are always updated together.
        this.spreadManager = spread;
        getPageCache().put("KEY_SPREAD_MODEL", getSpreadModelSerial(spread));
    }

    public String getSpreadModelSerial(SpreadManager spread) {

        return JsonSerializerUtil.toJson(spread);
    }

    private TreeView getCurrentTree() {
        return this.getControl(TREE_SIMPLE);
    }

    public MemAndComVO getMemAndComVO() {
        // Checks the field first, then the serialized copy in the page cache; returns null before
        // any entry has loaded.
        if (memandcomvo != null) {
            return memandcomvo;
        }
        String serial = getPageCache().get(CACHE_MEMANDCOMVO);
        if (StringUtils.isNotEmpty(serial)) {
            memandcomvo = (MemAndComVO) deSerializedBytes(serial);
            return memandcomvo;
        }
        return null;
    }

    public Map<String, Map<String, String>> getAttrMap() {
        // Each call returns a new map built from the cached JSON, so changes last only if written
        // back, as cacheAttr does.
        Map<String, Map<String, String>> attrMap = new HashMap<>(16);
        String attrMapStr = getPageCache().get("attrMap");
        if (attrMapStr == null) {
            attrMap = new HashMap<>(16);
        } else {
            attrMap = (Map<String, Map<String, String>>) JSONObject.parseObject(attrMapStr,
                    Map.class);
        }
        return attrMap;
    }

}
