/*
 * Drives a settings screen for adjustment-entry layout schemes, each a named, coded record holding
 * an ordered list of dimensions split between a common panel and a spread panel. A tree lists the
 * current model's schemes, and selecting a node loads that scheme into the panels. Toolbar actions
 * add, delete, save and refresh schemes; dragging moves dimensions between the panels. The page
 * cache carries the selected node, the serialized tree, a dirty flag and the user's data
 * permission across requests. Because confirm boxes answer in a later callback, each prompt's
 * callback id decides which action resumes afterwards.
 */
package kd.fi.bcm.formplugin.adjust.layout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.servicehelper.AdjustUserConfigHelper;
import kd.fi.bcm.business.adjust.util.AdjustDimRedirectHelper;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.util.DragUtil;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.scheme.AdjustLayoutSetScheme;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.adjust.model.ItreeListPage;
import kd.fi.bcm.formplugin.adjust.provider.AdjustDimensionScopeProvider;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.util.SearchUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 分录集布局设置 
 */
public class AdjustLayoutSettingPlugin extends AbstractBaseListPlugin implements ItreeListPage, TreeNodeClickListener,IDimSetPage{
    
    
    
    /**容器树表标识 */
    public static final String LAYOUTTREE_SIGN="Layout";
    /**
     * Id of the unsaved "new layout" node. Save and delete test for it to tell a scheme that
     * exists only in the tree from a stored one.
     */
    public static final String DEFAULT_ENTRY_ID = "9999999999";
    
    
    /**
     * Puts each common-panel element's value from the page cache back into the model field with
     * the same sign, so member picks survive between requests. The work runs inside
     * PlatUtil.executeIgoredExc.
     */
    @Override
    public void initialize() {
        super.initialize();
        PlatUtil.executeIgoredExc(tx -> {
            Area commonArea = getPage(getView()).findAreaBySign(getCommonPanelKey());
            if(commonArea!=null) commonArea.getElementListList().forEach(ele->setValue(ele.getSign(), ele.getValue(getPageCache())));
        });
        
    }

    /**
     * Hooks up the layout tree, the search box and its previous/next buttons, and the toolbar. It
     * also limits the permission-class picker to classes of the current model when that control
     * exists.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e); 
        
        ((TreeView)this.getControl(getTreeViewKey(LAYOUTTREE_SIGN))).addTreeNodeClickListener(this);
        ((Search) this.getControl("searchap")).addEnterListener(searchEvent-> searchMember(LAYOUTTREE_SIGN, searchEvent.getText(), false));
        this.addClickListeners("searchbefore", "searchnext");
        
        this.addItemClickListeners("toolbarap");
        
        BasedataEdit permissionClass = getControl("permclass");
        if(permissionClass!=null) {
            PermClassEntityHelper.setPermClassFilter(permissionClass, getModelId());
        } 
    }

    /**
     * Swaps any control whose key is a dimension number for a single-member F7 limited to the
     * manual adjustment scope of that dimension. Keys that match no dimension keep the default
     * control.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        long modelId = 0;
        // Reading the model id can throw before a model is chosen. That case is treated as 0, and
        // no custom control is built.
        try {modelId = getModelId();}catch(Throwable ex){modelId = 0;};
        if(modelId!=0) {
            // The SchemeContext is cached per thread under one key, so repeated control lookups in
            // a request load it only once.
            SchemeContext sctx = (SchemeContext) ThreadCache.get("SchemeContext", ()->{return SchemeContext.getInstance(getModelId());});
            Dimension dim = sctx.getDimensionByNumber(e.getKey());
            if(dim == null) return;
            BasedataEditSingleMemberF7 sf7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(
                    this.getView(), this.getModel(), getModelId(), dim.getId(), e.getKey(), this, false,AdjustDimRedirectHelper.getSingeF7Type(dim.getNumber()));
            sf7.setCustomFilter(AdjustDimensionScopeProvider.getManualDimensionScopeQFilter(new AdjustOperationContext(getModelId()), null, dim.getId(), true, false,qf->dealSpecialDimensionFilter(dim.getNumber(),qf)));
            // Only the company dimension is given the adjustment system variables as extra
            // choices.
            if("MyCompany".equals(dim.getNumber())) {sf7.setSystemVariables(SystemVarsEnum.getAdjustVars());}
            e.setControl(sf7);
        }
    }

    /**
     * Adds a filter when the picker opens, on top of the one set on the control. It limits choices
     * to leaf members (isleaf = 1) within the adjustment scope, then passes it through the
     * special-dimension hook.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e); 
        if (e.getSource() instanceof BasedataEditSingleMemberF7) {
            BasedataEditSingleMemberF7 sf7 =(BasedataEditSingleMemberF7) e.getSource();
            e.getCustomQFilters().add(AdjustDimensionScopeProvider.getManualDimensionScopeQFilter(new AdjustOperationContext(getModelId()), null, sf7.getDimId(), true, false,qf->{
                qf.and("isleaf", "=", "1");
                dealSpecialDimensionFilter(sf7.getDimNumber(), qf);
            }));
        }
    }
    
    /**
     * Hook for extra per-dimension conditions on the member filter. It adds nothing here;
     * subclasses can override it to append clauses to qf.
     */
    protected void dealSpecialDimensionFilter(String number,QFilter qf) {
    }

    /**
     * Sets the display type and the model passed in by the caller, then builds the tree with the
     * selection path cleared. The writes are wrapped in beginInit/endInit, and the page is marked
     * unchanged at the end so that opening counts as clean.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e); 
        this.getModel().beginInit();
        setShowType(LAYOUTTREE_SIGN, this.getModel().getValue("showorgtype")+"");
        this.getModel().setValue("model", getFormCustomParam("model"));
        refreshLayoutTree(true);
        this.getModel().endInit();
        setModifyStatus(false);
    }

    /**
     * A model change clears both cached model ids (thread cache and page cache) so getModelId
     * reads the new value, then rebuilds the tree from scratch. A display-type change only
     * reformats node text and keeps the current selection. Every other field marks the page dirty.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if("model".equals(propertyName)) {
            ThreadCache.remove("getModelId");
            this.getPageCache().remove("KEY_MODEL_ID");
            refreshLayoutTree(true); 
        }else if("showorgtype".equals(propertyName)) {
            setShowType(LAYOUTTREE_SIGN, this.getModel().getValue("showorgtype")+"");  
            refreshLayoutTree(false);
        }else {
            setModifyStatus(true);
        } 
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch(itemKey) {
            // Opens the default-scheme form as a floating window and passes the current model id.
            case "btn_setdefault": 
                FormShowParameter para = new FormShowParameter();
                para.setFormId("bcm_adjpagelayoutset");
                para.setCustomParam("KEY_MODEL_ID",getModelId());
                para.setCaption(ResManager.loadKDString("设置默认方案", "AdjustLayoutSettingPlugin_1", "fi-bcm-formplugin",new Object[0])); // 标题                
                para.getOpenStyle().setShowType(ShowType.Floating);
                getView().showForm(para);
                break; 
            case "btn_refresh":
                // With unsaved edits the refresh is deferred. The Confirm_refresh callback runs it
                // only on Yes.
                if(isModifyStatus()){
                    getView().showConfirm(ResManager.loadKDString("数据未保存，是否继续刷新？", "AdjustLayoutSettingPlugin_2", "fi-bcm-formplugin",new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default,
                            new ConfirmCallBackListener("Confirm_refresh", this));
                    return;
                }
                refreshLayoutTree(false);
                break;
            case "btn_add"://新增
                // With unsaved edits the user is asked to save first. The btn_add_Confirm_Save
                // callback saves on Yes and adds either way.
                if(isModifyStatus()){
                    getView().showConfirm(ResManager.loadKDString("数据已修改，是否保存数据?", "AdjustLayoutSettingPlugin_3", "fi-bcm-formplugin",new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default,
                            new ConfirmCallBackListener("btn_add_Confirm_Save", this));
                    return;
                }
                actionAdd();
                break;
            case "btn_delete"://删除
                // Refuses to delete when the selection is the unsaved new node and nothing is
                // stored behind it. That means either no cached tree exists (as after a refresh
                // that found no schemes) or its only child is that new node.
                String selectOrgIdStr = getSelectId(LAYOUTTREE_SIGN);
                if (DEFAULT_ENTRY_ID.equals(selectOrgIdStr)) {
                    TreeNode treeNode = getTreeNode();
                    if(treeNode == null || (treeNode.getChildren().size() == 1 && StringUtil.equals(treeNode.getChildren().get(0).getId(), DEFAULT_ENTRY_ID))){
                        throw new KDBizException(ResManager.loadKDString("请先选择要删除的数据。", "AdjustLayoutSettingPlugin_19", "fi-bcm-formplugin",new Object[0]));
                    }
                }
                getView().showConfirm(ResManager.loadKDString("确认删除分录布局数据？", "AdjustLayoutSettingPlugin_4", "fi-bcm-formplugin",new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default,
                        new ConfirmCallBackListener("Confirm_Delete", this));
                break;
            // If actionSave throws, the refresh is skipped and the form keeps the user's edits.
            // After a save, the tree is rebuilt without clearing the stored selection path.
            case "btn_save":
                actionSave();
                refreshLayoutTree(false);
                break;
                
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "searchbefore":
            case "searchnext":
                // Both search buttons go to the shared helper, which steps to the previous or next
                // match for the current search text.
                getLeftOrRight(key, LAYOUTTREE_SIGN, new String[] { "searchbefore", "searchnext" }, false);
                break;
            default:
                super.click(evt);
                break;
        }
    }
    
    /**
     * Switching nodes needs a model. A click on the node that is already selected is ignored. With
     * unsaved edits, the target id is kept in the page cache under the callback id and the switch
     * finishes in confirmCallBack.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        if(this.getModelId()==0)throw new KDBizException(ResManager.loadKDString("请选择“体系”。", "AdjustLayoutSettingPlugin_5", "fi-bcm-formplugin",new Object[0]));
        String oldSelectedId = getSelectId(LAYOUTTREE_SIGN);
        String selectedId = e.getNodeId().toString();
        if (StringUtil.equals(oldSelectedId, selectedId)) return;
        if(isModifyStatus()){
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("treeNodeClick_Confirm_Save", this);
            this.getView().showConfirm(ResManager.loadKDString("数据已修改，是否保存数据?", "AdjustLayoutSettingPlugin_3", "fi-bcm-formplugin",new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default,confirmCallBackListener);
            getPageCache().put("treeNodeClick_Confirm_Save", selectedId);
            return;
        }
        setSelectId(LAYOUTTREE_SIGN, selectedId);
        loadSchemeById(selectedId);
    }

    
    /**
     * Handles a drag drop between the panels. The message's second entry is the dragged element's
     * sign and the first is the target. The drag helper calls the check with the target area, and
     * the check rejects dimensions fixed to the other side. Dropping on the common panel is
     * refused for SPREAD_DIM_REGULAR_SET members, and dropping elsewhere for
     * COMMON_DIM_REGULAR_SET members.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String name = e.getEventName();
        if ("drop".equals(name)) {
            String[] msg = DragUtil.translateMessage(e.getEventArgs());
            String sourceKey = msg[1];
            String targetKey = msg[0];
            boolean isDragSuccess = drag(sourceKey, targetKey, targetArea->{
                if ((StringUtil.equals(targetArea.getSign(),getCommonPanelKey())?AdjustLayoutSetScheme.SPREAD_DIM_REGULAR_SET:AdjustLayoutSetScheme.COMMON_DIM_REGULAR_SET).contains(sourceKey)) {
                    getView().showTipNotification(ResManager.loadKDString("该维度无法进行拖拽。", "AdjustLayoutSettingPlugin_6", "fi-bcm-formplugin",new Object[0]));
                    return false;
                }
                return true;
            });
            if(!isDragSuccess) return;
            //清除旧界面内容
            
            Page page = getPage(getView());
            // After a successful drop, the moved element's field value is adjusted to suit the
            // panel it now sits in.
            Element srcElement = page.findElementBySign(msg[1]);
            Dimension dim = SchemeContext.getInstance(getModelId()).getDimensionByNumber(srcElement.getSign());
            if(StringUtil.equals(srcElement.getArea().getSign(),getCommonPanelKey())) {
                // The common panel only takes leaf members, as the picker filter enforces. A
                // non-leaf value carried over is therefore cleared, while a leaf value is kept.
                DynamicObject oldValue = (DynamicObject)getValue(msg[1]);
                if(oldValue!=null&&!oldValue.getBoolean("isleaf")) {
                    setValue(dim.getNumber().toLowerCase(Locale.ENGLISH), null);
                    getView().updateView(msg[1]);
                }
            }else {
                // In the spread panel the field is set to the member whose number equals the
                // dimension number, or null if no such member is found.
                IDNumberTreeNode memeNode = BcmThreadCache.findMemberByNum(getCurModelNumber(), dim.getNumber(), dim.getNumber());
                setValue(dim.getNumber().toLowerCase(Locale.ENGLISH), memeNode!=IDNumberTreeNode.NotFoundTreeNode?memeNode.getId():null);
                getView().updateView(msg[1]);
            }
            this.setModifyStatus(true);
            
        } 
    }
    
    /**
     * Finishes actions that waited for a confirm box, matched by callback id. Delete and refresh
     * run only on Yes. Add and node switching go ahead after either answer and save first only on
     * Yes.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        if ("Confirm_Delete".equals(event.getCallBackId()) && event.getResult() == MessageBoxResult.Yes) {
            actionDelete();
        }else if("btn_add_Confirm_Save".equals(event.getCallBackId())){
            if(event.getResult() == MessageBoxResult.Yes) {
                actionSave();
            }
            actionAdd();
        }else if("btn_close_Confirm_Save".equals(event.getCallBackId())){
            if(event.getResult() == MessageBoxResult.Yes) {
                actionSave();
            }
            this.setModifyStatus(false);
            this.getView().close();
            return;
        }else if("Confirm_refresh".equals(event.getCallBackId()) && event.getResult() == MessageBoxResult.Yes){
            refreshLayoutTree(false);
        }else if("treeNodeClick_Confirm_Save".equals(event.getCallBackId())){
            // The target node id was put in the page cache before the confirm box opened, because
            // the answer arrives in a later callback. Answering No discards the edits and still
            // moves to the node. If the save throws, the previous node is refocused and the
            // exception rethrown. The cache entry is removed either way.
            String selectedId = getPageCache().get("treeNodeClick_Confirm_Save");
            String oldSelectedId = getSelectId(LAYOUTTREE_SIGN);
            try {
                
                if(event.getResult() == MessageBoxResult.Yes) {
                    actionSave();
                }
            }catch(Throwable t) {
                TreeView treeView = getControl(getTreeViewKey(LAYOUTTREE_SIGN)); 
                treeView.focusNode(new TreeNode("", oldSelectedId, ""));
                throw t;
            }finally {
                getPageCache().remove("treeNodeClick_Confirm_Save");
            }
            setSelectId(LAYOUTTREE_SIGN, selectedId);
            loadSchemeById(selectedId);
        }
    }
    
    /**
     * Takes the cached tree root, or a new empty root when none is cached. It appends a node with
     * the unsaved id, redraws the whole tree and selects that node. Loading that id gives an
     * empty, writable form for the new scheme.
     */
    private void actionAdd() {
        TreeNode oldTreeNode = getTreeNode();
        if(oldTreeNode==null) oldTreeNode = new TreeNode();
        // The literal id equals DEFAULT_ENTRY_ID, which is how save and delete later recognise
        // this node as unsaved.
        TreeNode newAddNode = new TreeNode("","9999999999",ResManager.loadKDString("新增分录布局", "AdjustLayoutSettingPlugin_7", "fi-bcm-formplugin",new Object[0]));
        oldTreeNode.addChild(newAddNode);
        TreeView treeView = getControl(getTreeViewKey(LAYOUTTREE_SIGN));
        treeView.deleteAllNodes();
        treeView.addNode(oldTreeNode);
        treeView.focusNode(newAddNode); 
        treeView.expand("");
        setSelectId(LAYOUTTREE_SIGN, DEFAULT_ENTRY_ID);
        loadSchemeById(DEFAULT_ENTRY_ID);
    }

    private void actionDelete() {
        String selectOrgIdStr = getSelectId(LAYOUTTREE_SIGN);
        // An unsaved node has no stored row, so "deleting" it only reports success and rebuilds
        // the tree, which drops the node.
        if (DEFAULT_ENTRY_ID.equals(selectOrgIdStr)) {
            getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "AdjustLayoutSettingPlugin_11", "fi-bcm-formplugin",new Object[0]));
        } else {
            // The permission checked is the one cached by loadSchemeById for the selected scheme;
            // anything other than write access stops the delete.
            if (!DataTypeEnum.WRITEIN.getIndex().equals(getDataPerm())) {
                getView().showErrorNotification(ResManager.loadKDString("无写入权限，无法进行操作。", "AdjustLayoutSettingPlugin_8", "fi-bcm-formplugin",new Object[0]));
                return;
            }
            // The row delete and the clearing of this model's layout-scheme cache run in one
            // transaction.
            PlatUtil.executeWithTX(txHandle->{
                DeleteServiceHelper.delete("bcm_adjustpagelayoutset",
                        new QFilter[] {
                                new QFilter("id", "=", LongUtil.toLong(selectOrgIdStr))
                        });
                AdjustUserConfigHelper.clearLayoutSetSchemeCache(getModelId());
            });
            writeLogWithEntityNumber("bcm_adjustpagelayoutset",new OpNameMultiLangEnumBridge("删除", "AdjustLayoutSettingPlugin_9", "fi-bcm-formplugin","delete"),new OPDescMultiLangEnumBridge("删除成功", "AdjustLayoutSettingPlugin_10", "fi-bcm-formplugin"));
            getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "AdjustLayoutSettingPlugin_11", "fi-bcm-formplugin",new Object[0]));
        }
        // Rebuilds with the selection path cleared, so focus moves to the first remaining scheme,
        // or to a new node if none remain.
        refreshLayoutTree(true);
    }

    /**
     * Checks and then stores the form as a scheme. Checks run in this order: selected id, write
     * permission on the chosen permission class (model managers are exempt), non-empty number,
     * number format, non-empty name, and number unique within the model. Any failure throws
     * KDBizException before anything is written.
     */
    private void actionSave() {
        String selectOrgIdStr = getSelectId(LAYOUTTREE_SIGN);
        long selectOrgId = LongUtil.toLong(selectOrgIdStr);
        Long permClassId = (Long)getModel().getValue("permclass_id");
        String number = (String) getModel().getValue("number");
        ILocaleString name = (ILocaleString) getModel().getValue("name");
        // Returns without saving when the selected id is neither a valid long nor the unsaved-node
        // id, for example when nothing is selected.
        if(!LongUtil.isvalidLong(selectOrgId) && !DEFAULT_ENTRY_ID.equals(selectOrgIdStr)) return;
        boolean modelManager = MemberPermHelper.isModelManager(getModelId());
        if(!modelManager && LongUtil.isvalidLong(permClassId)&&!DataTypeEnum.WRITEIN.getIndex().equals(PermClassEntityHelper.getDataPermission(RequestContext.getOrCreate().getUserId(), 1, String.valueOf(permClassId), String.valueOf(getModelId())))) {
            throw new KDBizException(ResManager.loadKDString("无写入权限，无法进行操作。", "AdjustLayoutSettingPlugin_8", "fi-bcm-formplugin",new Object[0]));  
        }
        if (number==null||number.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("编码不能为空。", "AdjustLayoutSettingPlugin_12", "fi-bcm-formplugin",new Object[0])); 
        }
        if (!BCMNumberRule.checkNumber(number)) {
            throw new KDBizException(ResManager.loadKDString("模板编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。", "AdjustLayoutSettingPlugin_13", "fi-bcm-formplugin",new Object[0]));
        }
        if (name==null||name.isEmpty()||StringUtil.isEmptyString(name.getLocaleValue())) {
            throw new KDBizException(ResManager.loadKDString("名称不能为空。", "AdjustLayoutSettingPlugin_14", "fi-bcm-formplugin",new Object[0]));
        }
        
        // Uniqueness excludes the scheme's own id, so resaving a scheme under its current number
        // is allowed. A number used by another scheme of the same model is rejected.
        QFBuilder qfBuilder = new QFBuilder("id", "!=", selectOrgId).add("number","=",number).add("model","=",getModelId());
        if(QueryServiceHelper.exists("bcm_adjustpagelayoutset",qfBuilder.toArray())) throw new KDBizException(ResManager.loadKDString("编码重复，请修改编码后重新操作。", "AdjustLayoutSettingPlugin_15", "fi-bcm-formplugin",new Object[0]));
        PlatUtil.executeWithTX(tx->{
            DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("bcm_adjustpagelayoutset");
            // An existing scheme is replaced: its row is deleted and a new object with the same id
            // is written, so the dimset entries are rebuilt fully rather than merged. A new scheme
            // gets no id here, and the one it ends up with is read back after the save.
            if (!DEFAULT_ENTRY_ID.equals(selectOrgIdStr)) {
                DeleteServiceHelper.delete("bcm_adjustpagelayoutset", new QFilter[] { new QFilter("id", "=", selectOrgId) });
                scheme.set("id", selectOrgId);
            }
            scheme.set("number", getValue("number"));
            scheme.set("name", getValue("name"));
            scheme.set("model", this.getModelId());
            Page page = getPage(getView());
            SchemeContext dimSetCtx = SchemeContext.getInstance(getModelId());
            Area commonArea = page.findAreaBySign(getCommonPanelKey());
            // Each common-panel element becomes a dimset row flagged "1" with the chosen member
            // id, or 0 when the field is empty. Rows follow the panel's element order.
            if(commonArea!=null) commonArea.getElementListList().forEach(ele->{
                Dimension dimension = dimSetCtx.getDimensionByNumber(ele.getSign());
                DynamicObject memDy = (DynamicObject) getValue(dimension.getNumber().toLowerCase(Locale.ENGLISH));
                DynamicObject newEleDy = scheme.getDynamicObjectCollection("dimset").addNew();
                newEleDy.set("dimension", dimension.getId());
                newEleDy.set("memeid", memDy==null?0:memDy.getLong("id"));
                newEleDy.set("iscommonview", "1");
            });
            
            Area spreadArea = page.findAreaBySign(getSpreadPanelKey());
            // Spread-panel elements become rows flagged "0" with no member, again in panel order.
            if(spreadArea!=null) spreadArea.getElementListList().forEach(ele->{
                Dimension dimension = dimSetCtx.getDimensionByNumber(ele.getSign());
                DynamicObject newEleDy = scheme.getDynamicObjectCollection("dimset").addNew();
                newEleDy.set("dimension", dimension.getId());
                newEleDy.set("iscommonview", "0");
            });
            
            SaveServiceHelper.save(new DynamicObject[] { scheme });
            // The permission class is saved against the scheme's id after the save. Then the
            // model's scheme cache is cleared and the selection moves to that id, so a new scheme
            // is reselected under its real id.
            PermClassEntityHelper.saveDiscPermClass(getModel(), "bcm_adjustpagelayoutset", scheme.getLong("id"), this.getModelId(), OperationStatus.ADDNEW,"model",ApplicationTypeEnum.CM.getAppnum());
            AdjustUserConfigHelper.clearLayoutSetSchemeCache(getModelId());
            setSelectId(LAYOUTTREE_SIGN, scheme.getString("id"));
        });
        getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AdjustLayoutSettingPlugin_16", "fi-bcm-formplugin",new Object[0]));
        writeLogWithEntityNumber("bcm_adjustpagelayoutset",new OpNameMultiLangEnumBridge("保存", "AdjustLayoutSettingPlugin_17", "fi-bcm-formplugin","save"),new OPDescMultiLangEnumBridge("保存成功", "AdjustLayoutSettingPlugin_18", "fi-bcm-formplugin"));
        setModifyStatus(false);
    
    }
    

    /**
     * Rebuilds the tree from stored schemes of the current model and loads the node it selects.
     * With isClearSelectPathCache false, the old selection is refocused if it still exists. The
     * tree and its page-cache copy are cleared first, so with no valid model the tree stays empty.
     */
    private void refreshLayoutTree(boolean isClearSelectPathCache) {
        if(isClearSelectPathCache)clearSelectPath(LAYOUTTREE_SIGN); 
        TreeView treeView = getControl(getTreeViewKey(LAYOUTTREE_SIGN));
        treeView.deleteAllNodes();
        getPageCache().remove(getTreeCacheKey(LAYOUTTREE_SIGN));
        if(!LongUtil.isvalidLong(getModelId())) return;

        TreeNode treeNode = new TreeNode(); 
        // Model managers see every scheme. Other users do not see schemes whose permission class
        // gives them no access (DataTypeEnum.NO).
        Set<Long> noPerms = MemberPermHelper.isModelManager(getModelId()) ? Collections.emptySet() : PermClassCache.getPermClassIds(getModelId(), "bcm_adjustpagelayoutset", DataTypeEnum.NO); 
        QFBuilder qfBuilder = new QFBuilder("model", "=", getModelId());
        if(!CollectionUtil.isEmpty(noPerms)) qfBuilder.and("id", "not in", noPerms);
        // Rows come in ascending id order. Each node text is formatted from name and number
        // according to the current display type.
        try(DataSet ds = QueryServiceHelper.queryDataSet("buildLayoutTree", "bcm_adjustpagelayoutset", "id,name,number", qfBuilder.toArray(), "id asc")){
            ds.forEachRemaining(row->{
                TreeNode childNode = new TreeNode();
                childNode.setId(row.getString("id"));
                childNode.setText(TreeBuilder.formatDisplayName(getShowType(LAYOUTTREE_SIGN), row.getString("name"), row.getString("number"), null));
                        treeNode.addChild(childNode);
            });
        }
        
        // With no visible schemes, a new unsaved node is shown instead, so the form is never left
        // without a selection.
        if(CollectionUtil.isEmpty(treeNode.getChildren())) {
            actionAdd();
        }else {
            treeView.addNode(treeNode);
            TreeNode selectNode = findCacheNode(treeNode);
            treeView.focusNode(selectNode); 
            treeView.expand("");
            setSelectId(LAYOUTTREE_SIGN, selectNode.getId());
            loadSchemeById(selectNode.getId());
            // The serialized tree is cached after it is drawn. getTreeNode reads this copy later
            // for the add and delete checks.
            getPageCache().put(getTreeCacheKey(LAYOUTTREE_SIGN), SerializationUtils.toJsonString(treeNode));
        }
    }
    
    public TreeNode getTreeNode() {
        return SearchUtil.getRootTreeNodeFromCache(getPageCache(), getTreeCacheKey(LAYOUTTREE_SIGN),false);
    }
    
    /**
     * Picks the node to focus: the last id in the stored selection path, or "-1" when no path is
     * stored. If that id is not in the tree, the first child is used, or the root if it has none.
     * For example, path [root, 42] with scheme 42 deleted falls back to the first remaining
     * scheme. The returned node carries only parent id and id.
     */
    private TreeNode findCacheNode(TreeNode treeNode) {
        String selectnode="-1";
        List<String> selectOrgPathList = getSelectPathList(LAYOUTTREE_SIGN);
        if (!CollectionUtil.isEmpty(selectOrgPathList)) {
            selectnode = selectOrgPathList.get(selectOrgPathList.size() - 1);
        }
        TreeNode childTreeNode = treeNode.getTreeNode(selectnode, 999);
        if (childTreeNode == null) {
            childTreeNode = CollectionUtil.isEmpty(treeNode.getChildren()) ?
                    treeNode : treeNode.getChildren().get(0);
        }
        return new TreeNode(childTreeNode.getParentid(), childTreeNode.getId(), "");
    }
    
    /**
     * Clears the form, then for a valid id works out the user's data permission, loads the scheme
     * if access is not NO, and fills both panels. An unsaved node always gets write access and no
     * stored data. The form is marked clean at the end in every branch.
     */
    private void loadSchemeById(String schemeIdStr) {
        long schemeId = LongUtil.toLong(schemeIdStr);
        clearPage();
        if (LongUtil.isvalidLong(schemeId)) {
            getView().setVisible(Boolean.TRUE, new String[] { "flexpanelap4" });
            DynamicObject schemeDy = null;
            DynamicObject  perm = null;
            if (DEFAULT_ENTRY_ID.equals(schemeIdStr)) {
                setDataPerm(DataTypeEnum.WRITEIN.getIndex());
                getView().setEnable(Boolean.TRUE, new String[] { "flexpanelap4" });
            } else {
                perm = PermClassEntityHelper.getPermissionClassEntity("bcm_adjustpagelayoutset", schemeId, getModelId());
                // Non-managers take their permission from the scheme's permission class when it
                // has one. Managers, and schemes without a class, get write access.
                if(!MemberPermHelper.isModelManager(getModelId()) && perm != null) {
                    setDataPerm(PermClassEntityHelper.getDataPermission(RequestContext.getOrCreate().getUserId(), 1,perm.getString("permclass.id"), String.valueOf(getModelId())));
                }else {
                    setDataPerm(DataTypeEnum.WRITEIN.getIndex());
                }
                if (!DataTypeEnum.NO.getIndex().equals(getDataPerm())){
                    schemeDy = BusinessDataServiceHelper.loadSingle("bcm_adjustpagelayoutset", "id,name,number,dimset.iscommonview,dimset.dimension,dimset.memeid", new QFBuilder("id", "=", schemeId).toArray());
                }
            }
            // The editing panel is enabled only for write access; read access shows the scheme
            // without allowing edits.
            getView().setEnable(Boolean.valueOf(DataTypeEnum.WRITEIN.getIndex().equals(getDataPerm())), new String[] { "flexpanelap4" });
            if (!DataTypeEnum.NO.getIndex().equals(getDataPerm())){
                //记录公共维和成员、轨迹维
                Map<String, Long> commonPanels = new LinkedHashMap<>();
                // Saved rows are split by their iscommonview flag. Common entries keep their
                // member id, and insertion order is kept so the panels show the saved order.
                List<String> spreadPanels = new ArrayList<>(16);
                if (schemeDy != null) {
                    setValue("number", schemeDy.getString("number"));
                    setValue("name", schemeDy.getString("name"));
                    setValue("permclass", perm ==null ? null : perm.getLong("permclass.id"));
                    schemeDy.getDynamicObjectCollection("dimset").forEach(dimseting->{
                        if(dimseting.getBoolean("iscommonview")) {
                            commonPanels.put(dimseting.getString("dimension.number"),dimseting.getLong("memeid"));
                        }else{
                            spreadPanels.add(dimseting.getString("dimension.number"));
                        }
                    });
                }
                //增加其他数据已经不存在维度
                SchemeContext.getInstance(getModelId()).getDimensions().forEach(dim->{
                    if(!commonPanels.containsKey(dim.getNumber())&& !spreadPanels.contains(dim.getNumber())) {
                        if(AdjustLayoutSetScheme.DEFALUT_COMMON_DIM_SET.contains(dim.getNumber().toLowerCase(Locale.ENGLISH))) {
                            commonPanels.put(dim.getNumber(), 0L);
                        }else {
                            spreadPanels.add(dim.getNumber()); 
                        }
                    }
                });
                buildAllData(commonPanels, spreadPanels);
            }
        } else {
            getView().setEnable(Boolean.FALSE, new String[] { "flexpanelap4" });
        }
        setModifyStatus(false);
    }

    /**
     * Builds both panels through the interface's default, then fills each dimension's field, keyed
     * by its lower-cased number. Common dimensions look up their stored member id; an id of 0 or
     * an unknown id gives null. Spread dimensions get the member numbered like the dimension
     * itself.
     */
    @Override
    public void buildAllData(Map<String, Long> commonPanels, List<String> spreadPanels) {
        IDimSetPage.super.buildAllData(commonPanels, spreadPanels);
        commonPanels.forEach((dimNum,memId)->{
            IDNumberTreeNode memeNode = BcmThreadCache.findNodeById(getCurModelNumber(),dimNum, memId);
            setValue(dimNum.toLowerCase(Locale.ENGLISH), memeNode!=IDNumberTreeNode.NotFoundTreeNode?memeNode.getId():null);
            getView().updateView(dimNum.toLowerCase(Locale.ENGLISH));
        });
        spreadPanels.forEach(dimNum->{
            IDNumberTreeNode memeNode = BcmThreadCache.findMemberByNum(getCurModelNumber(),dimNum, dimNum);
            setValue(dimNum.toLowerCase(Locale.ENGLISH), memeNode!=IDNumberTreeNode.NotFoundTreeNode?memeNode.getId():null);
            getView().updateView(dimNum.toLowerCase(Locale.ENGLISH));
        });
    }
    
    /**
     * Resets number, name, permission class and the panel layout to an empty page, and hides the
     * editing panel. loadSchemeById shows it again only for a valid id.
     */
    private void clearPage() {
        this.getModel().setValue("number", null);
        this.getModel().setValue("name", null);
        this.getModel().setValue("permclass", null);
        setPage(getView(), new Page());
        getView().updateView(getCommonPanelKey());
        getView().updateView(getSpreadPanelKey());
        getView().setVisible(Boolean.FALSE, new String[] { "flexpanelap4" });

    }
    
    
    /**
     * With unsaved edits, the close is cancelled and a save prompt is shown. The
     * btn_close_Confirm_Save callback saves on Yes and then closes.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        if(isModifyStatus()){
            this.getView().showConfirm(ResManager.loadKDString("方案发生了变化，是否进行保存？", "AdjustLayoutSettingPlugin_20", "fi-bcm-formplugin",new Object[0]), MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener("btn_close_Confirm_Save", this));
            e.setCancel(true);
        }else {
            releaseMutexLock();
        } 
    }
    
    private void releaseMutexLock(){
    }
    
    /**
     * Every spread-panel element gets the full "new,edit,view" lock. Common-panel elements are
     * locked only if they are in COMMON_DIM_REGULAR_SET, and others get an empty lock string.
     */
    @Override
    public void setStyle(String panelKey, Element ele) {
        if(StringUtil.equals(panelKey,getSpreadPanelKey()) ) {
            ele.setLock("new,edit,view");       
        }else {
            ele.setLock(AdjustLayoutSetScheme.COMMON_DIM_REGULAR_SET.contains(ele.getSign())?"new,edit,view":"");
        }
    }
    
    
    /**
     * Stores the permission index in the page cache so later requests (delete, the panel enable
     * state) see the value worked out when the scheme was loaded.
     */
    public void setDataPerm(String permType){
        getPageCache().put("DataPermControl", permType);
    }

    /**
     * A missing or empty cached value counts as write access, so before any scheme is loaded the
     * page acts as writable.
     */
    public String getDataPerm(){
        String permType = getPageCache().get("DataPermControl");
        return StringUtil.isEmptyString(permType) ? DataTypeEnum.WRITEIN.getIndex() : permType;
    }

    @Override
    public String getCommonPanelKey() {
        return "commompanel";
    }

    @Override
    public String getSpreadPanelKey() {
        return "spreadpanel";
    }

    @Override
    public long getModelId() {
        return super.getModelId();
    }
    
    /**
     * The dirty flag is "1" in the page cache when set and removed when cleared. isModifyStatus
     * compares with "1", so a missing entry means clean.
     */
    protected void setModifyStatus(boolean isModifyStatus) {
        if (isModifyStatus) {
            getPageCache().put("modifyStatus", "1");
        } else {
            getPageCache().remove("modifyStatus");
        }
    }
    
    protected boolean isModifyStatus() {
        return "1".equals(getPageCache().get("modifyStatus"));
    }
}
