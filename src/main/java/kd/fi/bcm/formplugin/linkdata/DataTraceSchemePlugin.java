/*
 * Backs the edit form of a data trace scheme. It loads an existing scheme when the show parameter
 * carries its id, fills a tree entry with the model's process members, and saves the form back
 * with each process's expand path and final flag. afterCreateNewData fills the header fields and
 * the tree; for any scheme other than the preset one it then disables the tree and starts a
 * progress bar. onProgress re-enables the tree by permission, locks the final checkbox for
 * unsupported processes and stops the bar. The OK button validates and saves in one transaction,
 * then returns "1" to the parent, while the expand path button opens a modal picker whose result
 * closedCallBack writes into the selected row.
 */
package kd.fi.bcm.formplugin.linkdata;

import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.upgrade.DimensionNode;
import kd.fi.bcm.business.upgrade.DimensionTree;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.common.SysMembConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.factory.CacheGenFactory;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.linkdata.VisibleScopeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.linkdata.util.DataTraceSchemeUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements ProgresssListener so that the progress bar started in afterCreateNewData calls
 * onProgress back, which finishes the entry setup once the form has loaded.
 */
public class DataTraceSchemePlugin extends AbstractBaseFormPlugin implements ProgresssListener {
    private static final String TREE_ENTRY_ENTITY = "treeentryentity";
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    private static final String DESCRIPTION = "description";
    private static final String VISIBLE_SCOPE = "visiblescope";
    private static final String PERM_CLASS = "permclass";
    private static final String CREATOR_NAME = "creatorname";
    private static final String BTN_OK = "btnok";
    private static final String EXPAND_PATH = "expandpath";
    /**
     * Process member numbers that buildTreeEntry marks as final by default and whose final
     * checkbox onProgress locks. In a model that DataTraceSchemeUtils.judgeOldModelByEJE reports
     * as old, EJE is exempt from both.
     */
    private static final Set<String> NOT_SUPPORT_CHECK = Sets.newHashSet("CCADJ",
            "EJE",
            "CADJ",
            "ADJ",
            "RAdj",
            "ERAdj",
            "CSTE",
            "DADJ",
            "DEJE",
            "EIRpt",
            "EIT",
            "EICA",
            "EOE",
            "ECF",
            "EOther"
    );
    /**
     * Further process numbers whose final checkbox onProgress locks in any model; unlike
     * NOT_SUPPORT_CHECK, they get no default final value in buildTreeEntry.
     */
    private static final Set<String> NOT_SUPPORT_CHECK_MERGE = Sets.newHashSet("CT",
            "SRPT",
            "SADJ",
            "SCADJ",
            "SCCADJ",
            "ADJT",
            "EJET",
            "SEJE"
    );

    @Override
    public void registerListener(EventObject e) {
        // Both buttons are handled in click, and the progress bar listener lets onProgress run the
        // deferred setup.
        this.addClickListeners(BTN_OK,EXPAND_PATH);
        ((ProgressBar)this.getControl("progressbarap")).addProgressListener(this);
        BasedataEdit permClass=this.getControl(PERM_CLASS);
        PermClassEntityHelper.setPermClassFilter(this.getControl(PERM_CLASS),getModelId());
        // Routes the permission class picker through beforeF7Select.
        permClass.addBeforeF7SelectListener(this);


    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //获取方案id
        if (this.getView().getFormShowParameter().getCustomParam("bcm_datatracescheme")!=null){
            DynamicObject dy=BusinessDataServiceHelper.loadSingle(this.getView().getFormShowParameter().getCustomParam(
                    "bcm_datatracescheme"),"bcm_datatracescheme");
            buildBasicInfo(dy);
            setDisableControl(dy);
            this.getModel().setValue(CREATOR_NAME, dy.getString("creator.name"));

        }else {
            // A new scheme has no permission class until the visible scope is switched to it,
            // which propertyChanged handles, and it has no creator to show yet.
            this.getView().setEnable(false,PERM_CLASS);
            this.getView().setVisible(false, CREATOR_NAME);
        }
        // The tree is built after the header fields, so the number check below sees the loaded
        // scheme number.
        initEntry();
        // For the preset scheme, buildBasicInfo has already locked the tree and no progress bar
        // starts. Any other scheme, including a new one with an empty number, keeps its tree
        // disabled until onProgress runs.
        if (!"preScheme".equals(this.getModel().getValue("number"))){
            this.getView().setEnable(false, TREE_ENTRY_ENTITY);
            //初始化
            ProgressBar progressbar=(ProgressBar) this.getControl("progressbarap");
            progressbar.start();
            //进度条的间隔时间
            Map<String, Object> m =new HashMap<>(16);
            m.put("itime",50);
            this.getView().updateControlMetadata("progressbarap",m);
        }
    }

    /**
     * 预览分录展示点击预览按钮
     * @param args 事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (args.getOperateKey().equals("scheme_preview")){
            EntryGrid entryentity = this.getControl(TREE_ENTRY_ENTITY);
            int[] selectRows = entryentity.getSelectRows();
            // Only the first selected row is previewed; with no selection nothing opens.
            if (selectRows.length > 0) {
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
                // Rows hold "number-name" text written by buildTreeEntry, so the process number is
                // the part before the first dash; for example "EJE-xyz" gives EJE. Text without a
                // dash falls back to CCTotal.
                String appear = (String) this.getModel().getValue("process",selectRows[0]);
                appear = appear.contains("-") ? appear.substring(0, appear.indexOf("-")) : "CCTotal";
                // The preview form expects the process member id, which is looked up by number
                // within this model.
                formShowParameter.setCustomParam("KEY_PROCESS_ID",
                        MemberReader.findProcessMemberByNum(getModelNumber(), appear).getId());
                //添加schemeId
                if (this.getView().getFormShowParameter().getCustomParam("bcm_datatracescheme")!=null){
                    formShowParameter.setCustomParam("schemeId",this.getView().getFormShowParameter().getCustomParam(
                            "bcm_datatracescheme"));
                }
                formShowParameter.setFormId("bcm_tracescheme_pre");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(formShowParameter);
            }
        }
    }
    /**
     * 设置编辑状态
     */
    private void setDisableControl(DynamicObject dy) {
        // Creators and model administrators keep every field editable. Other users with write
        // permission on the scheme's permission class may edit everything except the visible
        // scope. Anyone else gets the header fields, the permission class and the expand path
        // button locked.
        this.getView().setEnable(false,CREATOR_NAME);
        //获取用户id
        long currUserId = RequestContext.get().getCurrUserId();
        //判断当前用户id和方案的创建人id是否一致
        boolean isCreator = dy.getLong("creator.id") == currUserId;
        //判断是否为模型管理员
        boolean isModelAdmin = isCurModelAdmin(this.getModelId());
        // Holds the permission class ids the user may write; it is compared below with the id of
        // the scheme's permission class.
        Set<Long> writeDataPermission = PermClassEntityHelper.getWriteDataPermission(String.valueOf(getModelId()));
        if( !(isCreator || isModelAdmin)){
            //设置权限类的编辑状态
            if (this.getModel().getValue("permclass")!=null && writeDataPermission.contains(((DynamicObject)this.getModel().getValue("permclass")).getLong("id"))){
                this.getView().setEnable(false,VISIBLE_SCOPE);
            }else {
                //设置控件默认不可编辑
                this.getView().setEnable(false,NUMBER,NAME,DESCRIPTION,VISIBLE_SCOPE,PERM_CLASS,EXPAND_PATH);
            }
        }
        //可见范围不是权限类时禁用权限类
        if(!VisibleScopeEnum.PERM_CLASS.getScopeType().equals(this.getModel().getValue(VISIBLE_SCOPE))){
            // This runs after buildBasicInfo has set the visible scope, so it reflects the loaded
            // value.
            this.getView().setEnable(false,PERM_CLASS);
        }

    }

    /**
     * 构建基础信息
     */
    private void buildBasicInfo(DynamicObject dy) {
            // Copies the header fields from the loaded scheme. afterCreateNewData calls this
            // before setDisableControl, which reads the visible scope and permission class set
            // here.
            this.getModel().setValue(NUMBER,dy.getString("number"));
            this.getModel().setValue(NAME,dy.getString("name"));
            this.getModel().setValue(DESCRIPTION,dy.getString("description"));
            this.getModel().setValue(VISIBLE_SCOPE,dy.getString(VISIBLE_SCOPE));
            if (VisibleScopeEnum.PERM_CLASS.getScopeType().equals(this.getModel().getValue(VISIBLE_SCOPE))){
                // The permission class is looked up through a separate binding keyed by scheme id;
                // a scheme without a binding leaves the field empty.
                Map<Long, DynamicObject> id2PermClass = PermClassEntityHelper.batchGetPermissionClassByEntityAndId(getModelId(),
                        "bcm_datatracescheme", Sets.newHashSet(dy.getLong("id")));
                this.getModel().setValue(PERM_CLASS,id2PermClass.get(dy.getLong("id"))==null?null:id2PermClass.get(dy.getLong("id")).getDynamicObject("permclass"));
            }
            // The preset scheme is read-only: its header, the OK button and the tree are all
            // disabled.
            if ("preScheme".equals(dy.getString("number"))){
                this.getView().setEnable(false,NUMBER,NAME,DESCRIPTION,VISIBLE_SCOPE,PERM_CLASS,BTN_OK,TREE_ENTRY_ENTITY);
            }
    }

    private void initEntry() {
        //获取过程维度下的成员
        MemberReader.getDimensionDynById(MemberReader.getDimensionIdByNum(getModelId(), DimTypesEnum.PROCESS.getNumber()));
        // Selects this model's process members whose long number starts under CCTotal or CT, plus
        // the members numbered Process and DIF, ordered by dseq. The model condition applies to
        // all three alternatives.
        DynamicObjectCollection process = QueryServiceHelper.query("bcm_processmembertree",
                "id,name,number,parent,storagetype,isleaf,copyfrom,aggoprt,modifytime,modifier,dseq",
                new QFilter("model", QCP.equals, getModelId())
                        .and(new QFilter("longnumber", QCP.like, "Process!CCTotal%").
                                or(new QFilter("longnumber", QCP.like, "Process!CT%")).
                                or(new QFilter("number", QCP.in, Arrays.asList("Process", "DIF")))).toArray(),
                "dseq");

        buildTreeEntry(this.getModel(),process,Collections.singletonList("process"));
        TreeEntryGrid treeEntry = this.getControl(TREE_ENTRY_ENTITY);
        // Selects the first row so that preview and the expand path button have a row to act on,
        // and expands the whole tree.
        treeEntry.selectRows(0);
        treeEntry.setCollapse(false);
    }

    private void buildTreeEntry(IDataModel dataModel, DynamicObjectCollection dync, List<String> entryFields) {
        IDataModel model = this.getModel();
        // Clears existing rows so that rebuilding does not duplicate them.
        model.deleteEntryData(TREE_ENTRY_ENTITY);
        model.getDataEntity(true);
        DimensionTree<String, DimensionNode> tree = DimensionNode.createDimTreeWithShareRef(dync.toArray(new DynamicObject[0]));
        // With no tree, the entry stays empty.
        if (tree == null) {
            return;
        }
        Map<Long,String> bp2ExpandPath = new HashMap<>(16);
        Map<Long ,Boolean> bpFinal = new HashMap<>(16);
        // For an existing scheme, saved rows are keyed by process id so that each tree node can
        // pick up its expand path and final flag. Process members without a saved row get neither.
        if (this.getView().getFormShowParameter().getCustomParam("bcm_datatracescheme")!=null){
            DynamicObject scheme=BusinessDataServiceHelper.loadSingle(this.getView().getFormShowParameter().getCustomParam(
                    "bcm_datatracescheme"),"bcm_datatracescheme");
            for ( DynamicObject d:scheme.getDynamicObjectCollection("entryentity")) {
                //将过程与展开路径进行名称映射
                bp2ExpandPath.put(d.getLong("process.id"), d.getString("expandpath"));
                //将过程与是否最终表进行名称映射
                bpFinal.put(d.getLong("process.id"),d.getBoolean("isfinal"));
            }
        }
        List<DimensionTree<String, DimensionNode>> children = tree.getChildren();
        // Orders the root's direct children by dseq before the traversal assigns row indexes.
        children.sort(Comparator.comparingInt(o -> (o.getData()).getDseq()));
        // Creates one row per tree node in init mode, so the row count matches the indexes the
        // traversal hands out.
        model.beginInit();
        model.batchCreateNewEntryRow(TREE_ENTRY_ENTITY, tree.count());
        model.endInit();
        Map<Long, String> finalBp2ExpandPath = bp2ExpandPath;
        //查询当前模型是不是老模型
        boolean isOldModel=DataTraceSchemeUtils.judgeOldModelByEJE(getModelId());
        // Visits nodes depth first starting at index 0, so row idx holds the idx-th node in that
        // order. The pid value links each row to its parent node id, which gives the tree grid its
        // hierarchy.
        tree.dfsWithIdx((t, idx) -> {
            DimensionNode node = t.getData();
            DynamicObject rowObj = model.getEntryRowEntity(TREE_ENTRY_ENTITY, idx);
            // Stored as "number-name"; preview, onProgress and showExpandPathForm split it back at
            // the first dash.
            rowObj.set("process", node.getNumber() + "-" + node.getDyn().get("name"));
            rowObj.set(EXPAND_PATH,finalBp2ExpandPath.get(node.getId()));
            // Sets the default final flags. For example, EJE is defaulted to final only when the
            // model is not reported as old, while CADJ is defaulted in both cases.
            if(isOldModel){
                //老模型中除EJE外的不支持过程默认为最终表
                if (NOT_SUPPORT_CHECK.contains(node.getNumber()) &&
                        !SysMembConstant.isEquals(node.getNumber(),"EJE")){
                    rowObj.set("is_final",true);
                }
            }else {//非老模型的不支持过程都默认为最终表
                if(NOT_SUPPORT_CHECK.contains(node.getNumber())){
                    rowObj.set("is_final",true);
                }
            }
            // A saved true forces final, but a saved false does not clear a default set above, so
            // an unsupported process always reloads as final.
            Boolean isFi = bpFinal.get(node.getId());
            if (isFi != null && isFi){
                rowObj.set("is_final",true);
            }
            rowObj.set("id",node.getId());
            rowObj.set("pid",node.getParent());
        }, 0);
        // Row 0 was filled from the tree's root node; removing it leaves the root's children as
        // the top-level rows.
        model.getEntryEntity(TREE_ENTRY_ENTITY).remove(0);
    }

    /**
     * @param evt 事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key=((Control) evt.getSource()).getKey();
        // saveScheme throws on a validation or save failure, so the parent receives "1" and the
        // form closes only after a successful save.
        if (BTN_OK.equals(key)){
            saveScheme();
            this.getView().returnDataToParent("1");
            this.getView().close();
        }else if(EXPAND_PATH.equals(key)){
            // Expand paths are set for the first selected row only.
            int[] selectRows = ((TreeEntryGrid) this.getView().getControl(TREE_ENTRY_ENTITY)).getSelectRows();
            if (selectRows.length > 0) {
                showExpandPathForm(selectRows[0]);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Leaving the permission class scope clears the chosen class, so saveScheme does not
        // rebind it and validInput does not demand one.
        if(VISIBLE_SCOPE.equals(name)){
            if(!VisibleScopeEnum.PERM_CLASS.getScopeType().equals(e.getChangeSet()[0].getNewValue())){
                this.getView().setEnable(false,PERM_CLASS);
                this.getModel().setValue(PERM_CLASS,null);
            }else {
                this.getView().setEnable(true,PERM_CLASS);
            }
        }
    }

    /**
     * @param evt 事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        String key = evt.getProperty().getName();
        // Limits the permission class picker to classes of the current model.
        if (PERM_CLASS.equals(key)){
            evt.addCustomQFilter(new QFilter("model",QCP.equals,this.getModelId()));
        }
    }

    /**
     * 保存数据追溯方案
     */
    private void saveScheme() {
        DynamicObject dyn;
        // An edit reloads the stored scheme so that unshown fields are kept. A new scheme gets a
        // fresh id, the model, the creator, the creation time and the next sequence number.
        if (this.getView().getFormShowParameter().getCustomParam("bcm_datatracescheme")!=null){
            //根据id参数加载单条数据追溯方案
            dyn=BusinessDataServiceHelper.loadSingle(this.getView().getFormShowParameter().getCustomParam(
                    "bcm_datatracescheme"),"bcm_datatracescheme");
        }else {
            dyn = BusinessDataServiceHelper.newDynamicObject("bcm_datatracescheme");
            dyn.set("id",GlobalIdUtil.genGlobalLongId());
            dyn.set("model",this.getModelId());
            dyn.set("creator",RequestContext.get().getCurrUserId());
            dyn.set("createtime",TimeServiceHelper.now());
            DynamicObjectCollection query= QueryServiceHelper.query("bcm_datatracescheme", "id,seqnum,createtime",
                    new QFilter[]{new QFilter("model", QCP.equals, getModelId())},"seqnum");
            // The query is sorted by seqnum ascending, so its last row has the highest value; with
            // existing values 1, 2 and 5, the new scheme gets 6.
            dyn.set("seqnum",query.get(query.size()-1).getInt("seqnum")+1);
        }
        // Validation runs before any field is copied and uses the id just loaded or generated, so
        // a scheme is not reported as clashing with itself.
        validInput(dyn.getLong("id"));
        dyn.set(NUMBER,this.getModel().getValue(NUMBER));
        dyn.set(NAME,this.getModel().getValue(NAME));
        dyn.set(VISIBLE_SCOPE,this.getModel().getValue(VISIBLE_SCOPE));
        dyn.set(DESCRIPTION,this.getModel().getValue(DESCRIPTION));
        dyn.set("modifier",RequestContext.get().getCurrUserId());
        dyn.set("modifytime",TimeServiceHelper.now());
        //分录
        DynamicObjectCollection doc= new DynamicObjectCollection();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TREE_ENTRY_ENTITY);
        for (DynamicObject entry:entryEntity){
            DynamicObject dynamicObject = new DynamicObject(dyn.getDynamicObjectCollection("entryentity").getDynamicObjectType(), DB.genGlobalLongId());
            dynamicObject.set("process",entry.getLong("id"));
            dynamicObject.set(EXPAND_PATH,entry.getString(EXPAND_PATH));
            dynamicObject.set("isfinal",entry.getBoolean("is_final"));
            doc.add(dynamicObject);
        }
        dyn.set("entryentity",doc);
        // The scheme save, the permission class rebinding and the cache invalidation share one
        // transaction.
        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{dyn});
                // Any existing binding is deleted first, and a new one is written only for the
                // permission class scope, so switching the scope away removes the binding.
                PermClassEntityHelper.deleteEntities(Collections.singletonList(dyn.getLong("id")),getModelId());
                if (VisibleScopeEnum.PERM_CLASS.getScopeType().equals(this.getModel().getValue(VISIBLE_SCOPE))){
                    PermClassEntityHelper.savePermClass("bcm_datatracescheme",dyn.getPkValue(),this.getModelId(),this.getModel().getValue("permclass"));
                }
                // The cache key is the model id followed directly by the scheme id as text; for
                // example, model 12 and scheme 345 give "12345".
                CacheGenFactory.getCommonCache().invalidateByKey(getModelId()+dyn.getString("id"));
            } catch (Exception e) {
                // Rolls back, notifies the user, logs the error and rethrows, so click stops
                // before returning data and closing.
                tx.markRollback();
                getView().showErrorNotification(e.getMessage());
                log.error(ThrowableHelper.toString(e));
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * Checks in order that the number is present, well formed and unique in the model, that the
     * name is present and unique, that a visible scope is chosen, and that a permission class is
     * chosen when the scope needs one. The first failure throws a KDBizException with a localized
     * message.
     */
    private void validInput(long id) {
        //编码不为空
        String number = (String) this.getModel().getValue(NUMBER);
        if(StringUtils.isEmpty(number)){
            throw new KDBizException(ResManager.loadKDString("请输入编码。",
                    "DataTraceSchemePlugin_1", "fi-bcm-formplugin", new Object[0]));
        }
        if(!BCMNumberRule.checkNumber(number)){
            throw new KDBizException(ResManager.loadKDString("方案编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。",
                    "DataTraceSchemePlugin_8", "fi-bcm-formplugin", new Object[0]));
        }
        //判断数据追溯保存方案不能重复
        QFilter qf = new QFilter("model", QCP.equals, getModelId());
        QFilter numberFilter = new QFilter("number", QCP.equals, number);
        // Adds a condition to the shared filter that leaves out the scheme with this id, so that
        // saving an edited scheme does not match its own number or name.
        if (id!=0){
            qf.and(new QFilter("id", QCP.not_equals,id));
        }
        if (QueryServiceHelper.exists("bcm_datatracescheme", new QFilter[]{qf, numberFilter})) {
            throw new KDBizException(ResManager.loadKDString("当前体系下已存在相同编码的方案，请更换编码。",
                    "DataTraceSchemePlugin_2", "fi-bcm-formplugin", new Object[0]));
        }
        //判断名称不为空
        if (StringUtils.isEmpty(this.getModel().getValue(NAME).toString())){
            throw new KDBizException(ResManager.loadKDString("请输入名称。",
                    "DataTraceSchemePlugin_3", "fi-bcm-formplugin", new Object[0]));
        }
        //判断数据追溯保存方案不能重复
        QFilter nameFilter = new QFilter(NAME, QCP.equals, ((OrmLocaleValue)this.getModel().getValue(NAME)).getLocaleValue());
        if (QueryServiceHelper.exists("bcm_datatracescheme", new QFilter[]{qf, nameFilter})) {
            throw new KDBizException(ResManager.loadKDString("当前体系下已存在相同名称的方案，请更换名称。",
                    "DataTraceSchemePlugin_7", "fi-bcm-formplugin", new Object[0]));
        }
        //判断可见范围
        if(this.getModel().getValue(VISIBLE_SCOPE)==null){
            throw new KDBizException(ResManager.loadKDString("请选择可见范围。",
                    "DataTraceSchemePlugin_9", "fi-bcm-formplugin", new Object[0]));
        }
        if(VisibleScopeEnum.PERM_CLASS.getScopeType().equals(this.getModel().getValue(VISIBLE_SCOPE))){
            //判断权限类
            if(this.getModel().getValue(PERM_CLASS)==null){
                throw new KDBizException(ResManager.loadKDString("请选择权限类。",
                        "DataTraceSchemePlugin_10", "fi-bcm-formplugin", new Object[0]));
            }
        }
    }
    /**
     * 打开展开路径设置界面
     * @param selectRow 选中行
     */
    private void showExpandPathForm(int selectRow) {
        // Takes the process number from the "number-name" row text; an empty row leaves it empty.
        String processNumber = StringUtils.EMPTY;
        Object process = this.getModel().getValue("process", selectRow);
        if (process != null){
            processNumber = process.toString().split("-")[0];
        }
        //是否是禁止展开路径
        boolean lockPath=DataTraceSchemeUtils.canExpandPath(processNumber,DataTraceSchemeUtils.judgeOldModelByEJE(getModelId()));
        if (lockPath){
            this.getView().showTipNotification(ResManager.loadKDString("此过程不可设置展开路径，请选择其他过程。","DataTraceSchemePlugin_4","fi-bcm-formplugin", new Object[0]));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_expandpathtree");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("KEY_MODEL_ID",String.valueOf(getModelId()));
        formShowParameter.setCustomParam("expandProcess",processNumber);
        // The current path is passed in so the picker can show it, and the caption uses the full
        // row text.
        formShowParameter.setCustomParam("expandPath",this.getModel().getValue(EXPAND_PATH,selectRow));
        formShowParameter.setCaption(String.format(ResManager.loadKDString("%s 展开路径",
                "DataTraceSchemePlugin_0", "fi-bcm-formplugin", new Object[0]), process));
        // This action id matches the one closedCallBack checks before writing the result back.
        CloseCallBack closeCallBack =new CloseCallBack(this,"bcm_expandpathtree");
        //返回参数
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        // 展开路径树
        if ("bcm_expandpathtree".equals(actionId)){
            Object returnData = evt.getReturnData();
            // A null return means the picker closed without a value, so the row keeps its path.
            // Otherwise the path goes to the first selected row, or to the entry's current row
            // when nothing is selected.
            if (returnData !=null){
                TreeEntryGrid treeEntry=((TreeEntryGrid) this.getControl(TREE_ENTRY_ENTITY));
                if (treeEntry.getSelectRows().length>0){
                    this.getModel().setValue(EXPAND_PATH,returnData,treeEntry.getSelectRows()[0]);
                }else {
                    this.getModel().setValue(EXPAND_PATH,returnData);
                }
            }
        }
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        //设置编辑态
        if (this.getView().getFormShowParameter().getCustomParam("bcm_datatracescheme")!=null){
            // Loads the scheme again to decide who may edit the tree: its creator, a model
            // administrator, or a user whose permission map lists the scheme id under key "3".
            // Anyone else finds the tree disabled.
            DynamicObject dy=BusinessDataServiceHelper.loadSingle(this.getView().getFormShowParameter().getCustomParam(
                    "bcm_datatracescheme"),"bcm_datatracescheme");
            Map<String, List<Long>> permissionMap = Multimaps.asMap(PermClassEntityHelper.getPermissionMap("bcm_datatracescheme", String.valueOf(getModelId()),String.valueOf(this.getUserId())));
            List<Long> writeDataPermission=permissionMap.get("3");
            long currUserId = RequestContext.get().getCurrUserId();
             if( dy.getLong("creator.id") == currUserId || isCurModelAdmin(this.getModelId())||(writeDataPermission != null && writeDataPermission.contains(dy.getLong("id")))){
                 this.getView().setEnable(true,TREE_ENTRY_ENTITY);
             }else {
                 this.getView().setEnable(false,TREE_ENTRY_ENTITY);
             }
        }else {
            // The tree of a new scheme is always editable.
            this.getView().setEnable(true,TREE_ENTRY_ENTITY);
        }
        //是否最终表禁用逻辑处理
        DynamicObjectCollection entity=this.getModel().getEntryEntity(TREE_ENTRY_ENTITY);
        // row counts along with the loop, so each locked cell matches its entry row.
        int row=0;
        for (DynamicObject dy:entity){
            String process = dy.get("process").toString().split("-")[0];
            // In an old model EJE stays editable even though it is in NOT_SUPPORT_CHECK; every
            // other process in either set is locked.
            if(DataTraceSchemeUtils.judgeOldModelByEJE(getModelId())){
                if((NOT_SUPPORT_CHECK.contains(process) && !SysMembConstant.isEquals(process,"EJE")) ||
                        NOT_SUPPORT_CHECK_MERGE.contains(process)){
                    this.getView().setEnable(Boolean.FALSE,row,"is_final");
                }
            }else {
                if(NOT_SUPPORT_CHECK.contains(process) || NOT_SUPPORT_CHECK_MERGE.contains(process)){
                    this.getView().setEnable(Boolean.FALSE,row,"is_final");
                }
            }
        row++;
        }
        //加载完毕 关闭进度条,刷新视图，隐藏进度条
        ((ProgressBar)this.getControl("progressbarap")).stop();
        // Refreshes the entry so that the enable changes made above are shown.
        this.getView().updateView("treeentryentity");
        this.getView().setVisible(false,"flexpanelap3");
    }

    @Override
    public String getModelNumber() {
        // Resolved from the model id on each call; preview uses it to look up the process member.
        return MemberReader.findModelNumberById(getModelId());
    }
}
