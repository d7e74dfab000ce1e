/*
 * Drives a page where the mapping entries of one model's bcm_bdmapping record are listed in a tree
 * and the chosen entry is edited in a spreadsheet. Opening the form reads the model id from the
 * show parameters, builds the tree and simulates a click on the first entry; clicks go through
 * treeNodeClickDo and changeNode, which re-check the entry in the database, build a MemAndComVO
 * and have the view handler draw the sheet. Unsaved edits are tracked by a "change" user object on
 * sheet 0, which is set by row and column listeners and checked before closing, switching nodes,
 * importing or refreshing. The spread model and the VO live in fields and are mirrored as
 * serialized strings in the page cache. Saving is a round trip: the client is asked for the sheet
 * JSON and answers through actionSave.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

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
import kd.bos.form.container.Tab;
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
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.formplugin.intergration.membermap.handel.MapViewManager;
import kd.fi.bcm.formplugin.intergration.membermap.handel.PubAbstractMemMapSheetHandel;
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

public class PubMemberMappingPlugin extends SpreadBasePlugin implements ISpreadModelSupplier {

    private static final String TOOLBARAP = "toolbarap";
    private static final String TAB_SIMPLE = "simpletab";
    private static final String TREE_SIMPLE = "simpletree";
    private static final String SCHEME = "scheme";
    private static final String MODEL = "model";
    private static final String COMMEM_SPREAD = "commemspread";
    /**
     * Page-cache keys: CACHE_SELECTNODE and CACHE_LASTNODE both hold the id of the node last
     * opened by changeNode, and CACHE_MEMANDCOMVO holds the serialized VO of that entry.
     */
    private static final String CACHE_SELECTNODE = "CACHE_SELECTNODE";
    private static final String CACHE_LASTNODE = "CACHE_LASTNODE";
    private static final String CACHE_MEMANDCOMVO = "cache_memandcomvo";
    
    /**
     * 操作电子表格
     */
    private SpreadManager spreadManager;
    /**
     * VO describing the opened entry; it is filled by changeNode and, when null, restored from the
     * page cache by getMemAndComVO.
     */
    private MemAndComVO memandcomvo;
    
    @Override
    public String getSpreadKey() {
        return COMMEM_SPREAD;
    }
    
    @Override
    public void registerListener(EventObject e) {
        // Routes toolbar clicks to itemClick, tree clicks to treeNodeClickDo and spreadsheet
        // events to the handlers set up in initSpreadListener.
        super.registerListener(e);
        this.addItemClickListeners(TOOLBARAP);
        TreeView tree = this.getControl(TREE_SIMPLE);
        tree.addTreeNodeClickListener(new TreeNodeClickListener() {
            
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                PubMemberMappingPlugin.this.treeNodeClickDo(evt);
            }
        });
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
        // Only after the platform has created the data model can initModel write the model field
        // and fill the tree.
        super.afterCreateNewData(e);
        initModel();
    }
    
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // A non-null "change" flag on sheet 0 means the sheet has unsaved edits, so the close is
        // cancelled and the user is asked through the "close" callback instead.
        if (getSpreadManager().getBook().getSheet(0).getUserObject("change") != null) {
            e.setCancel(true);
            this.getView().showConfirm(
                    ResManager.loadKDString("\u5f53\u524d\u8bbe\u7f6e\u672a\u4fdd\u5b58\uff0c\u662f\u5426\u4fdd\u5b58\uff1f", "ISDimMemberAndComSettingPlugin_1",
                            "fi-bcm-formplugin", new Object[0])
                    , MessageBoxOptions.YesNoCancel, new ConfirmCallBackListener("close", this));
        }
    }
    
    /** 回调 */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Each case matches a ConfirmCallBackListener id set in this class; any other id is
        // ignored.
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            case "save":
                // 保存
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    TreeView tree = getControl(TREE_SIMPLE);
                    // Focus goes back to the node whose data is on the sheet before saving,
                    // because the save reads the sheet for that node.
                    tree.focusNode(
                            new TreeNode("0", this.getPageCache().get(CACHE_LASTNODE), ""));
                    doSave();
                }
                break;
            
            case "close":
                // 保存
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    TreeView tree = getControl(TREE_SIMPLE);
                    tree.focusNode(
                            new TreeNode("0", this.getPageCache().get(CACHE_LASTNODE), ""));
                    doSave();
                } else if (MessageBoxResult.No.equals(messageBoxClosedEvent.getResult())) {
                    // if no, close
                    getSpreadManager().getBook().getSheet(0).getUserObject().remove("change");
                    this.getView().close();
                }
                break;
            
            case "change":
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    // On Yes the pending node is not opened; the tree returns to the current node
                    // and the current sheet is saved, so the user must click the new node again.
                    TreeView tree = getControl(TREE_SIMPLE);
                    tree.focusNode(
                            new TreeNode("0", this.getPageCache().get(CACHE_LASTNODE), ""));
                    doSave();
                } else if (MessageBoxResult.No.equals(messageBoxClosedEvent.getResult())) {
                    // The pending target is read from the "nodeId" key, which treeNodeClickDo
                    // writes only when it asks this question; this key is separate from "nodeid".
                    changeNode(this.getPageCache().get("nodeId"));
                } else {
                    // Cancel, or a dismissed dialog, puts focus back on the node still shown so
                    // that the tree and the sheet agree.
                    TreeView tree = getControl(TREE_SIMPLE);
                    tree.focusNode(
                            new TreeNode("0", this.getPageCache().get(CACHE_LASTNODE), ""));
                }
                break;
            
            case "refreshSpreadData":
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    // CACHE_LASTNODE holds the node whose data is shown, so a confirmed refresh
                    // reloads that node and drops the edits.
                    String nodeid = this.getPageCache().get(CACHE_LASTNODE);
                    changeNode(nodeid);
                }
                break;
            
            default:
                break;
        }
    }
    
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Every toolbar item except close first checks that the focused entry still exists with
        // the same name; checkDimMapping throws, which stops the click before itemClick runs.
        if (!"close".equals(itemKey)) {
            // 校验映射关系是否已被修改
            TreeView tree = getCurrentTree();
            String selectedNodeId = tree.getTreeState().getFocusNodeId();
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
                // Import is refused while edits are unsaved, since the import callback rebuilds
                // the sheet and would overwrite them.
                if (getSpreadManager().getBook().getSheet(0).getUserObject("change") != null) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("\u5f53\u524d\u8bbe\u7f6e\u672a\u4fdd\u5b58\u3002", "ISDimMemberAndComSettingPlugin_27",
                                    "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                importDimMembers();
                break;
            
            case "btn_export":
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("bcm_pubmappingselect");
                // The model field is set and locked in initModel; if no model id was passed in, it
                // stays empty and this cast yields null, so getLong fails.
                Long modelId = ((DynamicObject) this.getModel().getValue(MODEL)).getLong("id");
                showParameter.setCustomParam("modelId", modelId);
                OpenStyle openStyle = showParameter.getOpenStyle();
                openStyle.setShowType(ShowType.Modal);
                StyleCss css = new StyleCss();
                css.setWidth("960");
                css.setHeight("580");
                // The selection form opens as a 960 by 580 modal; the ids it returns come back
                // through closedCallBack under "dimMapCallBack".
                openStyle.setInlineStyleCss(css);
                showParameter.setShowTitle(false);
                showParameter.setCloseCallBack(new CloseCallBack(this, "dimMapCallBack"));
                this.getView().showForm(showParameter);
                break;
            
            case "btn_refresh":
                checkChange();
                
                break;
            
            default:
                break;
        }
    }
    
    private void checkChange() {
        // With unsaved edits the reload waits for the "refreshSpreadData" confirmation; without
        // them the node in CACHE_LASTNODE is rebuilt at once.
        if (getSpreadManager().getBook().getSheet(0).getUserObject("change") != null) {
            this.getView().showConfirm(
                    ResManager.loadKDString("\u6570\u636e\u5df2\u7ecf\u4fee\u6539\uff0c\u8981\u653e\u5f03\u4fee\u6539\u7684\u5185\u5bb9\u76f4\u63a5\u5237\u65b0\u5417\uff1f",
                            "RptAdjustOffsetPlugin_10", "fi-bcm-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("refreshSpreadData", this));
        } else {
            String nodeId = this.getPageCache().get(CACHE_LASTNODE);
            changeNode(nodeId);
        }
    }
    
    private void initSpreadListener() {
        // 选择单元格监听处理
        registerAfterEvent(EventConstant.ActionName.CELL_SELECT, e -> {
            Cell cell = this.getSpreadManager().getBook().getSheet(0)
                    .getCell(this.getSpreadSelector().getStartRow(), this.getSpreadSelector().getStartCol());
            StatusBarModel statusBarModel = new StatusBarModel();
            if (cell.getValue() != null) {
                statusBarModel.setCellNameStr(cell.getValue() + "");
            } else {
                statusBarModel.setCellNameStr("");
            }
            SpreadClientInvoker.invokeSetDisplayContent(getClientViewProxy(), this.getSpreadKey(), statusBarModel);
        });
        
        registerAfterEvent(EventConstant.ActionName.ADD_COL, e -> {
            AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
            // Each structural change updates the stored row and column bookkeeping and then sets
            // the "change" flag, which the close, switch, import and refresh paths check.
            updateRowAndCol(excuteinfo);
            getSpreadManager().getBook().getSheet(0).putUserObject("change", true);
        });
        
        registerAfterEvent(EventConstant.ActionName.ADD_ROW, e -> {
            AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
            updateRowAndCol(excuteinfo);
            getSpreadManager().getBook().getSheet(0).putUserObject("change", true);
        });
        
        registerAfterEvent(EventConstant.ActionName.REMOVE_COL, e -> {
            AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
            updateRowAndCol(excuteinfo);
            getSpreadManager().getBook().getSheet(0).putUserObject("change", true);
        });
        registerAfterEvent(EventConstant.ActionName.REMOVE_ROW, e -> {
            AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
            // Deletions that touch row 0 or row 1 are rejected with a tip; the listener returns
            // before the bookkeeping update and the flag, so nothing is marked as changed.
            if (checkIsPreInsert(excuteinfo)) {
                return;
            }
            updateRowAndCol(excuteinfo);
            getSpreadManager().getBook().getSheet(0).putUserObject("change", true);
        });
        
        registerBeforeEvent(EventConstant.ActionName.UPDATE_MULVALUE, e -> {
            // Checks before a multi-cell update and follow-up after a single-cell update belong to
            // the view handler; this plugin only forwards the event.
            getHandel().beforeUpdateMulValue(e);
        });
        
        registerAfterEvent(EventConstant.ActionName.UPDATE_VALUE, e -> {
            getHandel().afterUpdataValue(e);
        });
        
    }
    
    private boolean checkIsPreInsert(AskExcuteInfo excuteinfo) {
        // Indexes 0 and 1 are the protected rows; the check is true if the operation data holds
        // either of them, for example a removal of rows 1 and 2 is blocked because it contains 1.
        Integer[] preRow = {Integer.valueOf(0), Integer.valueOf(1)};
        if (excuteinfo.getOperationdata().contains(preRow[0]) || excuteinfo.getOperationdata().contains(preRow[1])) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("\u5305\u542b\u9884\u7f6e\u7684\u884c\u5217\u4e0d\u80fd\u5220\u9664\u3002", "ISDimMemberAndComSettingPlugin_26", "fi-bcm-formplugin", new Object[0]));
            return true;
        }
        return false;
    }
    
    @Override
    public String getModelNumber() {
        return MemberReader.findModelNumberById(getModelId());
    }
    
    private void initModel() {
        // A VO still present (from this instance or the page cache) means an old sheet may be
        // drawn, so the handler clears it before the model is replaced.
        if (getMemAndComVO() != null) {
            getHandel().clearSpread();
        }
        SpreadManager sm = new SpreadManager(ResManager.loadKDString("\u96c6\u6210\u6210\u5458\u53ca\u7ec4\u5408\u6620\u5c04", "AbstractMemMapSheetHandel_0", "fi-bcm-formplugin", new Object[0]),
                null);
        // A fresh, empty spread model replaces any cached one, and both node caches are cleared so
        // initTree starts with no remembered selection.
        cacheSpreadModel(sm);
        this.getPageCache().remove(CACHE_SELECTNODE);
        this.getPageCache().remove(CACHE_LASTNODE);
        
        Long modelId = (Long) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        // Without KEY_MODEL_ID the form stays with an empty model and an empty tree.
        if (modelId == null) {
            return;
        }
        this.getModel().setValue("model", modelId);
        // The model is fixed by the caller, so its field is locked.
        this.getView().setEnable(Boolean.valueOf(false), new String[] {MODEL});
        
        initTree(modelId);
    }
    
    private void initTree(Long modelId) {
        TreeNode root = new TreeNode();
        root.setId("0");
        root.setText(ResManager.loadKDString("\u6620\u5c04\u5173\u7cfb", "PubMemberMappingPlugin_0", "fi-bcm-formplugin", new Object[0]));
        root.setParentid("");
        root.setIsOpened(true);
        
        List<TreeNode> children = root.getChildren();
        if (children == null) {
            children = new ArrayList<>(10);
            root.setChildren(children);
        }
        
        // Only the first bcm_bdmapping record found for the model is used, and each of its
        // entryentity rows becomes one child under root "0".
        DynamicObject[] mappingSets = BusinessDataServiceHelper.load("bcm_bdmapping",
                "entryentity.id, entryentity.cusname", new QFilter[] {new QFilter(MODEL, "=", modelId)});
        if (mappingSets == null || mappingSets.length == 0) {
            // When there is no record or no entry, the method returns before touching the tree, so
            // the tree control keeps whatever nodes it had.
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
        // Root "0" is hidden, so users see only the entry nodes.
        tree.setRootVisible(false);
        TreeNode focusNode = children.size() > 0 ? children.get(0) : root;
        // A cached selection, when present, wins over the first child, so the same entry is
        // reopened.
        if (this.getPageCache().get(CACHE_SELECTNODE) != null) {
            focusNode = new TreeNode(root.getId(), this.getPageCache().get(CACHE_SELECTNODE), "");
        }
        tree.focusNode(focusNode);
        // Calling the click handler directly loads the sheet for the focused node just as a user
        // click would.
        treeNodeClickDo(new TreeNodeEvent(tree, focusNode.getParentid(), focusNode.getId()));
    }
    
    public void treeNodeClickDo(TreeNodeEvent evt) {
        String lastNode = this.getPageCache().get(CACHE_LASTNODE);
        String nodeId = (String) evt.getNodeId();
        // "nodeid" is written before the same-node check, so it always holds the latest click
        // even when that click changes nothing.
        this.getPageCache().put("nodeid", nodeId);
        // A click on the node already shown (CACHE_LASTNODE) does nothing, which avoids rebuilding
        // the same sheet.
        if (nodeId.equals(lastNode)) {
            return;
        }
        if (getSpreadManager().getBook().getSheet(0).getUserObject("change") != null) {
            this.getView().showConfirm(ResManager.loadKDString("\u5f53\u524d\u8bbe\u7f6e\u672a\u4fdd\u5b58\uff0c\u662f\u5426\u4fdd\u5b58\uff1f", "ISDimMemberAndComSettingPlugin_1", "fi-bcm-formplugin",
                    new Object[0]), MessageBoxOptions.YesNoCancel, new ConfirmCallBackListener("change", this));
            // The target is kept under "nodeId" for the "change" confirmation; the tree still
            // shows the new node as focused until the callback resolves.
            this.getPageCache().put("nodeId", nodeId);
        } else {
            changeNode(nodeId);
        }
        
    }
    
    private void exportDimMembers(List<Long> dimMapIds) {
        String modelName = ((DynamicObject) getModel().getValue(MODEL)).getString("name");
        PubMemberMapExportImp exportService = new PubMemberMapExportImp();
        // The export service builds one workbook for all chosen mapping ids; any per-item problems
        // it collects in getErrors are shown afterwards as one tip joined by ";", and the download
        // still goes ahead.
        XSSFWorkbook workbook = exportService.exportData(dimMapIds, "memb");
        try {
            // The file name comes from a localized pattern whose %1$s receives the model name.
            String url = ImportAndExportUtil.writeFile(workbook, String.format(
                    ResManager.loadKDString("%1$s_\u516c\u5171\u6210\u5458\u6620\u5c04\u5bfc\u51fa", "PubMemberMappingPlugin_2", "fi-bcm-formplugin", new Object[0]),
                    modelName));
            this.downloadFile(url, "bcm_dimensionmanager", "3E7+2X6S09FC");
            if (exportService.getErrors().size() > 0) {
                String errors = String.join(";", exportService.getErrors());
                this.getView().showTipNotification(errors);
            }
            // The operation log entry is written only when writeFile succeeds; an IOException is
            // logged and turned into a KDBizException, so the user gets an error message and no
            // download.
            this.writeMultiLangLog(new OpNameMultiLangEnumBridge("\u5bfc\u51fa\u516c\u5171\u6210\u5458\u6620\u5c04", "AbstractMemMapSheetHandel_17",
                    "fi-bcm-formplugin", "Export public member mapping"),
                    new OPDescMultiLangEnumBridge("\u4f53\u7cfb%s\u516c\u5171\u6210\u5458\u6620\u5c04\u5bfc\u51fa\u6210\u529f\u3002", "AbstractMemMapSheetHandel_18",
                            "fi-bcm-formplugin", new String[] {modelName}));
        } catch (IOException e) {
            log.error(e.getMessage());
            throw new KDBizException(ResManager.loadKDString("\u5bfc\u51fa\u5931\u8d25", "DIMemberMappingPlugin_2", "fi-bcm-formplugin", new Object[0]));
        }
        
    }
    
    private String getOperationExport() {
        return ResManager.loadKDString("\u5bfc\u51fa\u516c\u5171\u6210\u5458\u6620\u5c04", "AbstractMemMapSheetHandel_17", "fi-bcm-formplugin", new Object[0]);
    }
    
    private void importDimMembers() {
        // The check is made with 0L and the model id, for the model as a whole rather than one
        // entry; if it returns true, the import form is never opened.
        boolean enable = IntegrationUtil.checkMappingSetEnable(0L, this.getModelId());
        if (enable) {
            throw new KDBizException(ResManager.loadKDString("\u5f53\u524d\u6620\u5c04\u5173\u7cfb\u5df2\u542f\u7528\u4e0d\u80fd\u5bfc\u5165\u3002",
                    "PubMemberMappingPlugin_7", "fi-bcm-formplugin", new Object[0]));
        }
        
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_pubmemberimportstart");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("title",
                ResManager.loadKDString("\u6210\u5458\u6620\u5c04", "DIMemberMappingPlugin_12", "fi-bcm-formplugin", new Object[0]));
        showParameter.setCustomParam("modelId", this.getModelId());
        showParameter.setCloseCallBack(new CloseCallBack(this, "importCloseCallBack"));
        this.getView().showForm(showParameter);
    }
    
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (actionId.equals("importCloseCallBack")) {
            // After the import form closes, the sheet is rebuilt from stored data whatever the
            // form returned.
            getHandel().buildSpread();
        } else if (actionId.equals("dimMapCallBack")) {
            @SuppressWarnings("unchecked")
            List<Long> dimMapIds = (List<Long>) closedCallBackEvent.getReturnData();
            // A null or empty list means the selection form was closed without a choice, so
            // nothing is exported.
            if (CollectionUtil.isEmpty(dimMapIds)) {
                return;
            }
            exportDimMembers(dimMapIds);
        }
    }
    
    private void changeNode(String nodeId) {
        this.getView().showLoading(new LocaleString(ResManager.loadKDString("\u8bf7\u7b49\u5f85", "ISDimMemberAndComSettingPlugin_2",
                "fi-bcm-formplugin", new Object[0])));
        try {
            // Root "0" parses to 0 and builds nothing, yet it is still recorded as selected and
            // last; a non-numeric id throws NumberFormatException, but the finally block still
            // hides the loading mask.
            long selectId = Long.parseLong(nodeId);
            if (selectId != 0L) {
                // The entry is re-checked before its data is read, so a deleted or renamed entry
                // stops the load with an error.
                checkDimMapping(selectId);
                
                log.startWatch();
                memandcomvo = geneMemVO(selectId);
                
                log.warn("dimMemberAndCom: create memandcomvo");
                
                getHandel().buildSpread();
                
                log.warn("dimMemberAndCom: buildSpread");
            }
            // These caches are written only after a successful build; if checkDimMapping or
            // geneMemVO throws, the last node stays the previous one.
            this.getPageCache().put(CACHE_SELECTNODE, nodeId);
            this.getPageCache().put(CACHE_LASTNODE, nodeId);
        } finally {
            this.getView().hideLoading();
        }
    }
    
    private void checkDimMapping(long selectId) {
        TreeView treeView = getCurrentTree();
        // The focused node's "text" is compared with the stored cusname, so a rename in another
        // session is also treated as a change.
        Map<String, Object> node = treeView.getTreeState().getFocusNode();
        
        // Missing record, missing entry and changed name all raise the same error, which asks the
        // user to reopen the page.
        DynamicObject dyn = getMappingSetByItemId(selectId);
        if (dyn == null) {
            throw new KDBizException(ResManager.loadKDString("\u6620\u5c04\u5173\u7cfb\u53d1\u751f\u6539\u53d8\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00\u9875\u9762\u3002",
                    "PubMemberMappingPlugin_1", "fi-bcm-formplugin", new Object[0]));
        }
        DynamicObject obj = getMappingSetItemById(dyn, selectId);
        if (obj == null) {
            throw new KDBizException(ResManager.loadKDString("\u6620\u5c04\u5173\u7cfb\u53d1\u751f\u6539\u53d8\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00\u9875\u9762\u3002",
                    "PubMemberMappingPlugin_1", "fi-bcm-formplugin", new Object[0]));
        }
        String name = obj.getString("cusname");
        if (!name.equals(node.get("text"))) {
            throw new KDBizException(ResManager.loadKDString("\u6620\u5c04\u5173\u7cfb\u53d1\u751f\u6539\u53d8\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00\u9875\u9762\u3002",
                    "PubMemberMappingPlugin_1", "fi-bcm-formplugin", new Object[0]));
        }
    }
    
    private DynamicObject getMappingSetItemById(DynamicObject dyn, long selectId) {
        DynamicObjectCollection entryentity = dyn.getDynamicObjectCollection("entryentity");
        // Linear search over the record's entries by id; null means no entry with that id.
        for (DynamicObject obj : entryentity) {
            if (obj.getLong("id") == selectId) {
                return obj;
            }
        }
        return null;
    }
    
    private DynamicObject getMappingSetByItemId(long selectId) {
        // Loads the whole bcm_bdmapping record that owns the entry, with config and dimension,
        // which geneMemVO needs; the result is null when no record matches.
        QFilter filters = new QFilter("entryentity.id", "=", selectId);
        return BusinessDataServiceHelper.loadSingle("bcm_bdmapping",
                "entryentity.id, entryentity.cusname, entryentity.config, entryentity.dimension", filters.toArray());
    }
    
    private void doSave() {
        // Saving is refused under the same model-wide check that blocks import.
        boolean enable = IntegrationUtil.checkMappingSetEnable(0L, this.getModelId());
        if (enable) {
            throw new KDBizException(ResManager.loadKDString("\u5f53\u524d\u6620\u5c04\u5173\u7cfb\u5df2\u542f\u7528\u4e0d\u80fd\u4fee\u6539\u3002",
                    "PubMemberMappingPlugin_6", "fi-bcm-formplugin", new Object[0]));
        }
        Map<String, String> params = new HashMap<>();
        // The client returns the sheet JSON by calling back invokeAction, which routes to
        // actionSave; the save therefore finishes in a later request.
        params.put("callback", "invokeAction");
        params.put("invokemethod", "actionSave");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), COMMEM_SPREAD, params);
    }
    
    /**
     * 前端取得表格 json 后回调该方法
     */
    public void actionSave(String spreadJson) {
        // The JSON argument is not read here; the handler does the save, with false as its flag.
        getHandel().actionSave(false);
    }
    
    private MemAndComVO geneMemVO(Long selectId) {
        // A one-source, one-target VO of kind M: the entry's config gives the source and its
        // dimension gives the target, each with an empty third field.
        MemAndComVO generateMemAndComVO = new MemAndComVO(1, 1, MemAndComVO.VOEnum.M);
        generateMemAndComVO.setDimMapId(selectId);
        DynamicObject dyn = getMappingSetByItemId(selectId);
        DynamicObject dynItem = getMappingSetItemById(dyn, selectId);
        if (dynItem == null) {
            throw new KDBizException(ResManager.loadKDString("\u6620\u5c04\u5173\u7cfb\u53d1\u751f\u6539\u53d8\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00\u9875\u9762\u3002",
                    "PubMemberMappingPlugin_1", "fi-bcm-formplugin", new Object[0]));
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
        // The VO is kept serialized in the page cache so getMemAndComVO can restore it when the
        // field is null.
        this.getPageCache().put(CACHE_MEMANDCOMVO, toByteSerialized(generateMemAndComVO));
        return generateMemAndComVO;
    }
    
    /**
     * Returns the field if it is set, otherwise the deserialized page-cache copy (stored back into
     * the field), otherwise null when no entry has been opened.
     */
    public MemAndComVO getMemAndComVO() {
        if (memandcomvo != null) {
            return memandcomvo;
        }
        String serial = this.getPageCache().get(CACHE_MEMANDCOMVO);
        if (StringUtils.isNotEmpty(serial)) {
            memandcomvo = (MemAndComVO) deSerializedBytes(serial);
            return memandcomvo;
        }
        return null;
    }
    
    private PubAbstractMemMapSheetHandel getHandel() {
        // The handler is asked for again on every call with this plugin, so it works on the
        // plugin's current spread model and VO.
        return MapViewManager.getPubViewHandel(this);
    }
    
    public SpreadManager getSpreadManager() {
        if (spreadManager == null) {
            // The lazy load uses the same "KEY_SPREAD_MODEL" key as cacheSpreadModel; if nothing
            // is cached, a new empty model is created and cached at once, so later calls agree on
            // one model.
            String serial = this.getPageCache().get("KEY_SPREAD_MODEL");
            if (StringUtils.isNotEmpty(serial)) {
                spreadManager = JsonSerializerUtil.toSpreadManager(serial);
            } else {
                spreadManager = new SpreadManager(ResManager.loadKDString("\u6570\u636e\u96c6\u6210\u6210\u5458\u6620\u5c04", "DIMemberMappingPlugin_11", "fi-bcm-formplugin", new Object[0]), null);
                this.getPageCache().put("KEY_SPREAD_MODEL", getSpreadModelSerial(spreadManager));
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
        // The field and the cached JSON are set together so that getSpreadManager on a later
        // request returns this same model.
        spreadManager = spread;
        this.getPageCache().put("KEY_SPREAD_MODEL", getSpreadModelSerial(spread));
    }
    
    public String getSpreadModelSerial(SpreadManager spread) {
        return JsonSerializerUtil.toJson(spread);
    }
    
    private String getCurrentTab() {
        Tab subTab = this.getControl("tabap");
        return subTab.getCurrentTab();
    }
    
    private TreeView getCurrentTree() {
        return this.getControl(TREE_SIMPLE);
    }
    
}
