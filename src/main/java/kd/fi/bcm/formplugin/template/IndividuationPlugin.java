/*
 * Lets a user pick target organizations on a checkable entity tree, lists the bcm_individuation
 * records already attached to them in the entryentity grid, and distributes source-organization
 * and template pairs edited in the dentity grid to those targets. Tree check events keep the
 * chosen organization numbers and a per-number check count in the page cache, and each such change
 * rebuilds the result grid through refreshDistribute. The btn_distribute toolbar item replaces
 * matching records inside one transaction, while the deletedistribution button deletes or marks
 * records for the selected result rows. Changing or refreshing the consolidation scheme clears the
 * cached selection, rebuilds the tree and empties the result grid.
 */
package kd.fi.bcm.formplugin.template;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.template.TemplatePermCrossUtil;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.ReportListUtil;
import kd.fi.bcm.formplugin.util.SearchUtil;
import kd.fi.bcm.spread.common.TemplateConstant;
import kd.fi.bcm.spread.datacollect.SpecialCalLogic;

/**
 * 模板个性化分配窗口
 * 
 */
public class IndividuationPlugin  extends AbstractBaseFormPlugin implements TreeNodeClickListener{

    /**
     * 成员树名称
     */
    private static final String TREEVIEW_ORG = "treeview_org";

    /**
     * 主题模型缓存键
     */
    public static final String modelCacheKey = "KEY_MODEL_ID";
    private static final String MODEL = "model";
    /**
     * Page cache key that deletePageCache removes together with the two selection keys below.
     */
    private static final String CACHE_SELECTNODE ="cache_selectnode";
    /**
     * Page cache key holding the serialized set of selected target organization numbers, read back
     * by getSelectOrgNums.
     */
    private static final String SELECTORGS = "selectorgs";
    /**
     * Page cache key holding a serialized map from organization number to how many checked tree
     * nodes currently carry that number.
     */
    private static final String SELECTORGS2SIZE = "selectorgs2size";
    /**
     * Entry grid where the user edits rows of source organization ("entity") and template to be
     * distributed.
     */
    private static final String DENTITY ="dentity";
    /**
     * Entry grid that shows the existing individuation records of the selected target
     * organizations; it is rebuilt from scratch by refreshDistribute.
     */
    private static final String ENTRYENTITY ="entryentity";
    private static final String ORGIDS ="orgIds";
    private static final String SEARCH_BEFORE = "searchbefore";
    private static final String SEARCH_NEXT = "searchnext";
    private static final String ADD = "add";
    private static final String DELETE = "delete";
    private static final String SOURCEENTITY ="entity";
    private static final String TEMPLATE ="template";
    /**
     * Field keys registered as single-member F7 fields during initialize; only the source
     * organization field is listed.
     */
    private static List< String> noLeafKeys = Lists.newArrayList(SOURCEENTITY);

    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        // Maps each key in noLeafKeys to the COMMON single-F7 type before the map is handed to
        // initSingleMemberF7.
        asMapF7toType(noLeafKeys, SingleF7TypeEnum.COMMON, map);
        initSingleMemberF7(map);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The tree is built from the String parameter "model", while getModelId reads the separate
        // Long parameter "modelId".
        String modelId = (String) getFormCustomParam(MODEL);
        Long cslschemeId = (Long)getFormCustomParam("cslschemeId");
        // Setting the scheme inside beginInit/endInit keeps it an initial value, and updateView
        // then pushes it to the client; the tree is built explicitly below rather than through the
        // cslscheme branch of propertyChanged.
        getView().getModel().beginInit();
        getModel().setValue("cslscheme", cslschemeId);
        getView().getModel().endInit();
        getView().updateView("cslscheme");
        DynamicObject newValueCsl = (DynamicObject) getModel().getValue("cslscheme");
        // The parameter may name no scheme, so the user selection is only recorded when a scheme
        // object was actually loaded.
        if(newValueCsl !=null ) {
            savetUserSelectWhenOtherChange("cslscheme", new UserSelectModel());
        }
        // An empty model or "0" leaves the tree empty.
        if (StringUtils.isNotEmpty(modelId) && !modelId.equals("0")) {
            refreshTree(modelId);
        }
        // getModelId returns 0 when no Long "modelId" parameter exists, so "0" can be cached here.
        getView().getPageCache().put(modelCacheKey,getModelId()+"");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = this.getControl(TREEVIEW_ORG);
        // Check events go to treeNodeCheck, which maintains the selection and refreshes the result
        // grid; node clicks go to this plugin as TreeNodeClickListener.
        treeView.addTreeNodeCheckListener(this::treeNodeCheck);
        treeView.addTreeNodeClickListener(this);
        IFormView view = this.getView();
        IPageCache pageCache = this.getPageCache();
        Search sl = this.getControl("searchap");
        sl.addEnterListener(new SearchEnterListener() {
            public void search(SearchEnterEvent event) {
                // Text is checked for emptiness before trimming, so whitespace-only input passes
                // and reaches the search as an empty string.
                if(event.getText() != null && !"".equals(event.getText())) {
                    // Sets the bcm_individuation flag in the thread cache for the current request
                    // before delegating the search to SearchUtil.
                    ThreadCache.put("bcm_individuation",true);
                    SearchUtil.searchMember(event.getText().toLowerCase(Locale.ENGLISH).trim(), view, pageCache, treeView,TREEVIEW_ORG);
                }else {
                    // Empty input clears the cached "resultlist" and shows a tip instead of
                    // searching.
                    getPageCache().put("resultlist", null);
                    getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
                }
            }
        });
        // These buttons are all dispatched in click by their control key.
        this.addClickListeners(new String[]{SEARCH_BEFORE, SEARCH_NEXT, ADD, DELETE, "deletedistribution"});
        this.addItemClickListeners(new String[]{"toolbarap"});
        BasedataEdit cslScheme = this.getControl("cslscheme");
        cslScheme.addBeforeF7SelectListener(this);
        BasedataEdit sourceentity = this.getControl(SOURCEENTITY);
        sourceentity.addBeforeF7SelectListener(this);
        BasedataEdit template = this.getControl(TEMPLATE);
        template.addBeforeF7SelectListener(this);
        // Batch fill is turned off so each dentity row takes a single source organization and a
        // single template.
        template.setF7BatchFill(false);
        sourceentity.setF7BatchFill(false);

    }
    /**
    * 增加分配行
    */
    private void addEntry(){
        this.getModel().createNewEntryRow(DENTITY);
    }

    /**
     * 删除分配行
     */
    private void deleteEntry(){
        // Only the rows selected in the dentity grid are removed; with none selected a tip is
        // shown and nothing changes.
        EntryGrid entryGrid = this.getControl(DENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0){
            getView().showTipNotification(
                    ResManager.loadKDString("请先选中要删除的数据行。", "IndividuationPlugin_2", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        this.getModel().deleteEntryRows(DENTITY,selectRows);
    }
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        BasedataEdit bs =(BasedataEdit)beforeF7SelectEvent.getSource();
        String key = bs.getKey();
        // The source organization F7 gets no list filters; it only receives the current scheme id
        // as custom parameter "cslscheme", and opens without it when no scheme is chosen.
        if(SOURCEENTITY.equals(key)){
            Object cslScheme = getModel().getValue("cslscheme");
            if (cslScheme instanceof DynamicObject) {
            FormShowParameter showParameter = beforeF7SelectEvent.getFormShowParameter();
            long cslSchemeId = ((DynamicObject) cslScheme).getLong("id");
            showParameter.setCustomParam("cslscheme",cslSchemeId);
           }
            return;
        }
        FormShowParameter formShowParameter = beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> qFilterList = null;
        // Filters are added only when the F7 opens as a list, since only then is a filter list
        // available.
        if(formShowParameter instanceof ListShowParameter){
            qFilterList = ((ListShowParameter) formShowParameter).getListFilterParameter().getQFilters();
            // Schemes are limited to the current model, and the scheme numbered DefaultRateScheme
            // is excluded.
            if("cslscheme".equals(key)){
                QFilter qFilter = new QFilter(MODEL, "=", getModelId());
                qFilterList.add(qFilter);
                qFilterList.add(new QFilter("number", "!=", "DefaultRateScheme"));
            }else if (TEMPLATE.equals(key)){
                int  currentRow =getModel().getEntryCurrentRowIndex(DENTITY);
                Object sourceOrg = getModel().getValue("entity", currentRow);
                // Without a source organization the F7 is cancelled; the instanceof check below
                // then also fails, so no filter is added.
                if(sourceOrg == null){
                    getView().showTipNotification(
                            ResManager.loadKDString("请先选择“来源组织”。", "IndividuationPlugin_1", "fi-bcm-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                }
                if(sourceOrg instanceof DynamicObject){
                    Long org = ((DynamicObject) sourceOrg).getLong("id");
                 // 判断是否为共享，找出源头的id
                    org = getBaseId(org);
                    long modelId = getModelId();
                    // Looks up the templates distributed to the base organization, drops those the
                    // user may not see under the permission cross rules, and keeps only common
                    // template types.
                    Map<Long, Set<Long>> templateIdsMap = TemplateDistributionOrgUtil.getOrgDisTemplateMap(modelId, Collections.singleton(org));
                    // An organization with no distributed templates yields an empty id set for the
                    // "in" filter.
                    Set<Long> templateIds = templateIdsMap.getOrDefault(org, new HashSet<>());
                    TemplatePermCrossUtil.filterNoPermTemplateByUserPermCross(templateIds, modelId, true, getUserId());
                    QFilter qFilter = new QFilter("id", "in", templateIds).and("templatetype", "in", TemplateTypeEnum.getCommonTemplateType());
                    qFilterList.add(qFilter);
                }
            }
        }
    }

    /**
     * Resolves a shared entity member to the member it was copied from. Example: shared member 200
     * with copyfromId 100 returns 100; a non-shared member, or a shared one with copyfromId 0,
     * returns its own id.
     */
    private Long getBaseId(Long org) {
        IDNumberTreeNode node = MemberReader.findEntityMemberById(getModelId(), org);
        if(node.isShare()){
            long copyFromId = node.getCopyfromId();
            if(copyFromId !=0L){
                org =copyFromId;
            }
        }
        return org;
    }

    /**
     * 获取当前角色具有写权限的组织成员
     */
    public DynamicObjectCollection getHavePermOrgSet(Object modelId) {
        Long dimId = MemberReader.getDimensionIdByNum(LongUtil.toLong(modelId), "Entity");
        QFilter qf = PermissionServiceImpl.getInstance(LongUtil.toLong(modelId)).getWritePermFilter(dimId, "bcm_entitymembertree",
            "id");
        qf.and(MODEL, "=", LongUtil.toLong(modelId));
        qf.and("storagetype", "!=", StorageTypeEnum.SHARE.index);
        qf.and("parent","!=", 0L);
        qf.and("isexchangerate","=",false);
        return  QueryServiceHelper.query("bcm_entitymembertree", "id,name,number,longnumber", qf.toArray(), "id asc");
    }

    /*
     * 树节点选中事件
     */
    public void treeNodeCheck(TreeNodeCheckEvent evt) {
        Long orgId = LongUtil.toLong(evt.getNodeId());
        Set<String> selectnodes = getSelectOrgNums();
        Map<String ,Integer> orgAndSize = new HashMap<String ,Integer>(16);
        if (getPageCache().get(SELECTORGS2SIZE) != null) {
            // Without a cached map the counts start empty, so the first check of a number stores
            // 1.
            orgAndSize = (Map<String, Integer>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(SELECTORGS2SIZE));
        }
        long modelId = getModelId();
        // The tree node id is turned into the member number, and the selection and counts are
        // keyed by that number.
        String org = MemberReader.findEntityMemberById(modelId, orgId).getNumber();
        if (evt.getChecked()){
            selectnodes.add(org);
            Integer size = orgAndSize.getOrDefault(org,0);
            orgAndSize.put(org,size+1);
            getPageCache().put(SELECTORGS2SIZE,  ObjectSerialUtil.toByteSerialized(orgAndSize));
        }else {
            Integer size = orgAndSize.getOrDefault(org,0);
            size -= 1;
            orgAndSize.put(org,size);
            // The decremented count is written back before the early return, so the cache stays
            // consistent even when the selection itself does not change.
            getPageCache().put(SELECTORGS2SIZE,  ObjectSerialUtil.toByteSerialized(orgAndSize));
            if (size != null && size>0){
                return;
            }
           selectnodes.remove(org);
        }
        // The updated set is cached before the refresh so later events and the distribute action
        // read the same selection.
        getPageCache().put(SELECTORGS, ObjectSerialUtil.toByteSerialized(selectnodes));
       refreshDistribute(selectnodes, modelId);

    }

    /**
     * 刷新分配模板
     */
    private void refreshDistribute(Set<String> selectnodes, long modelId) {
        clearEntity(ENTRYENTITY);
        if (CollectionUtil.isEmpty(selectnodes)) {
            return;
        }
        Map<String, Set<DynamicObject>> tarorg2individuations = SpecialCalLogic.getTarorg2individuations(selectnodes,modelId, null);
        if (tarorg2individuations == null || tarorg2individuations.isEmpty()) {
            return;
        }
        IDataModel model = getModel();
        // Counts records across all targets so every row can be created in one batch before values
        // are written by index.
        Long  count = tarorg2individuations.values().stream().flatMap(x ->x.stream()).count();
        if(count == 0L){
            return;
        }
        model.batchCreateNewEntryRow(ENTRYENTITY, count.intValue());
        int index = 0;
        // Rows follow the map's iteration order, and index runs continuously across targets; with
        // targets A (2 records) and B (1 record) rows 0 and 1 belong to A and row 2 to B.
        for (Map.Entry<String, Set<DynamicObject>> tar2dys : tarorg2individuations.entrySet()) {
            Set<DynamicObject> dys = tar2dys.getValue();
            String tar = tar2dys.getKey();
            for(DynamicObject dy : dys){
                model.setValue("org",tar,index);
                model.setValue("sourceorg",dy.getString("sourceorg"),index);
                model.setValue("tempaltenumber",dy.getString("template.number"),index);
                model.setValue("tempaltename",dy.getString("template.name"),index);
                model.setValue("version",dy.getString("template.versionnumber"),index);
                // The hidden template id and source organization id are kept on each row because
                // the deletedistribution action reads them from the selected rows.
                model.setValue("templateid",dy.getLong("template.id"),index);
                model.setValue("sourceorgid",dy.getLong("sourceorgid"),index);
                index ++;
            }

        }
    }

    /**
     * 获取选中成员
     */
    private Set<String> getSelectOrgNums() {
        Set<String> selectnodes = new HashSet<String>(16);
        if (getPageCache().get(SELECTORGS) != null) {
            selectnodes = (Set<String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(SELECTORGS));
        }
        return selectnodes;
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Before any toolbar action the chosen scheme is re-read; if it no longer exists or is
        // disabled it is cleared, which runs the cslscheme branch of propertyChanged (cache
        // cleared, tree cleared because the scheme is null, result grid emptied) and the action is
        // skipped.
        Object cslScheme = getModel().getValue("cslscheme");
        if (cslScheme instanceof DynamicObject) {
            long cslSchemeId = ((DynamicObject) cslScheme).getLong("id");
            QFilter qFilter = new QFilter("id","=",cslSchemeId);
            DynamicObject csl =QueryServiceHelper.queryOne("bcm_cslscheme","isenable",qFilter.toArray());
            if(csl ==null || !csl.getBoolean("isenable")){
                getModel().setValue("cslscheme", null);
                return;
            }
        }
        if ("refresh".equals(key)) {
            // Refresh drops the cached selection and result rows along with rebuilding the tree,
            // so no check state survives the rebuild.
            checkPerm("bcm_mytemplate","btn_individuationdis");
            deletePageCache();
            refreshTree((String)getFormCustomParam(MODEL));
            clearEntity(ENTRYENTITY);
        } else if("btn_distribute".equals(key)){
            checkPerm("bcm_mytemplate","btn_individuationdis");
            distribute();
        }
    }


    /**
     * Distributes the selected dentity rows to every selected target: it validates the input,
     * removes existing and child-level status "1" records, then saves one status "0" record for
     * each target and source-organization/template pair in a single transaction.
     */
    private void distribute() {
        Set<String> selectOrgNum = getSelectOrgNums();
        if(CollectionUtil.isEmpty(selectOrgNum)){
            getView().showTipNotification(
                    ResManager.loadKDString("请先选择分配的组织。", "IndividuationPlugin_6", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        Long modelId = getModelId();
        String cube = MemberReader.findModelNumberById(modelId);
        Set<String> selectOrgNums = selectOrgNum.stream().filter(num-> MemberReader.findEntityMemberByNum(cube, num)!= IDNumberTreeNode.NotFoundTreeNode).collect(Collectors.toSet());//过滤已被删除的组织
        if(CollectionUtil.isEmpty(selectOrgNums)){
            getView().showTipNotification(
                    ResManager.loadKDString("请先选择分配的组织。", "IndividuationPlugin_6", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        EntryGrid eg = this.getControl(DENTITY);
        // Only rows ticked in the dentity grid are distributed, not every row in it.
        int[] rows = eg.getEntryState().getSelectedRows();
        List<DynamicObject> datas = new ArrayList<>(16);
        for (int row : rows) {
            DynamicObject selectRow = this.getModel().getEntryRowEntity(DENTITY,row);
            if (selectRow != null) {
                datas.add(selectRow);
            }
        }
        if (CollectionUtil.isEmpty(datas)){
            getView().showTipNotification(
                    ResManager.loadKDString("请维护需要分配的组织和模板。", "IndividuationPlugin_5", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        List<Pair<Pair<Long, String>, Long>> org2tempalte = new ArrayList<Pair<Pair<Long, String>, Long>>(16);

        Map<Long ,String> temId2name = new HashMap<Long, String>(16);
        // Any selected row missing either the source organization or the template aborts the whole
        // distribution with a tip, and nothing is written.
        for(DynamicObject data : datas){
            String orgNum = "";
            long orgId = 0L;
            Object org = data.get(SOURCEENTITY);
            if(org instanceof DynamicObject) {
                orgNum = ((DynamicObject) org).getString("number");
                orgId = ((DynamicObject) org).getLong("id");
                Object template = data.get(TEMPLATE);
                if(template instanceof DynamicObject){
                    long templateId = ((DynamicObject) template).getLong("id");
                    // Template names are collected only for the operation log text written after
                    // saving.
                    temId2name.put(templateId,((DynamicObject) template).getString("name"));
                    org2tempalte.add(Pair.onePair(Pair.onePair(orgId,orgNum),templateId));
                }else {
                    getView().showTipNotification(
                            ResManager.loadKDString("请维护需要分配的组织和模板。", "IndividuationPlugin_5", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
            }else {
                getView().showTipNotification(
                        ResManager.loadKDString("请维护需要分配的组织和模板。", "IndividuationPlugin_5", "fi-bcm-formplugin", new Object[0]));
                return;
            }

        }
        if (CollectionUtil.isEmpty(org2tempalte)){
            getView().showTipNotification(
                    ResManager.loadKDString("请维护需要分配的组织和模板。", "IndividuationPlugin_5", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // Pairs whose source organization is itself one of the targets are dropped; if none
        // remain, the edit grid is cleared and the result grid refreshed without writing anything.
        org2tempalte = org2tempalte.stream().filter(item ->!selectOrgNums.contains(item.p1.p2)).collect(Collectors.toList());
        if(CollectionUtil.isEmpty(org2tempalte)){
            clearEntity(DENTITY);
            refreshDistribute(selectOrgNums, modelId);
            return;
        }
        Set<Long> templateids = org2tempalte.stream().map(item ->item.p2).collect(Collectors.toSet());
        Set<String> sourceOrgs = org2tempalte.stream().map(item ->item.p1.p2).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("model","=",modelId).and("tarorg","in",selectOrgNums).and("template","in",templateids);
        // Existing records for the targets and templates are read before the transaction opens,
        // regardless of their status or source organization, and are deleted before the new ones
        // are saved.
        DynamicObjectCollection individuations = QueryServiceHelper.query("bcm_individuation", "id", qFilter.toArray());
        try(TXHandle tx = TX.required()){
            try {
                Object cslScheme = getModel().getValue("cslscheme");
                // All writes happen only when a scheme is selected; without one the transaction
                // ends with no change and no message.
                if (cslScheme instanceof DynamicObject) {
                    //分配至子组织
                    HashSet<String> childs = new HashSet<>(16);
                    for(String orgNum : selectOrgNums){
                        IDNumberTreeNode org = MemberReader.findEntityMemberByNum(cube,orgNum);
                        List<IDNumberTreeNode> allChildren = org.getAllChildren();
                        if(CollectionUtil.isEmpty(allChildren)){
                            continue;
                        }
                        childs.addAll(allChildren.stream().map(IDNumberTreeNode::getNumber).collect(Collectors.toSet()));
                    }
                    Set<Long> deleteIds = new HashSet<>(16);
                    if(!childs.isEmpty()){
                        QFilter qFilter1 = new QFilter("model","=",modelId);
                        qFilter1.and("tarorg","in",childs);
                        qFilter1.and("template","in",templateids);
                        qFilter1.and("sourceorg","in",sourceOrgs);
                        qFilter1.and("status","=","1");
                        DynamicObjectCollection indiv = QueryServiceHelper.query("bcm_individuation", "id", qFilter1.toArray());
                        deleteIds.addAll(indiv.stream().map(item -> item.getLong("id")).collect(Collectors.toSet()));
                    }
                    if(!CollectionUtil.isEmpty(individuations)){
                        deleteIds.addAll(individuations.stream().map(item -> item.getLong("id")).collect(Collectors.toSet()));
                    }
                    if(!CollectionUtil.isEmpty(deleteIds)){
                        BusinessDataWriter.delete("bcm_individuation",new QFilter[]{new QFilter("id","in",deleteIds)});
                    }
                    // Saves the cross product of targets and pairs; 2 targets and 3 pairs give 6
                    // records, and one log entry is written for each.
                    List<DynamicObject> saves = collectSaveData(selectOrgNums, modelId, org2tempalte, "0");
                    if(!CollectionUtil.isEmpty(saves)){
                        BusinessDataWriter.save(saves.get(0).getDataEntityType(), saves.toArray());
                        for (DynamicObject save : saves){
                            writeOperationLog(getOperationSend(), save.getString("tarorg"), save.getString("sourceorg")+temId2name.get(save.getLong(TEMPLATE)), getOperationStstusSuccess());
                        }
                    }
                    clearEntity(DENTITY);
                    getView().showSuccessNotification(ResManager.loadKDString("分配成功。", "CheckTmplAssignPlugin_13", "fi-bcm-formplugin", new Object[0]));
                    refreshDistribute(selectOrgNums, modelId);
                }
            } catch (Exception ex) {
                // Any failure during deletion, saving or logging rolls back the whole transaction,
                // so deletions are not kept without the new records.
                tx.markRollback();
                this.getView().showErrorNotification(ex.getMessage());
                log.error(ThrowableHelper.toString(ex));
            }
        }
    }

    /**
     * Localized "success" status text used for the operation log entries.
     */
    private static String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功", "DistributionPlugin_1", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * Operation name written to the log for each distributed record.
     */
    private static OpNameMultiLangEnumBridge getOperationSend() {
        return new OpNameMultiLangEnumBridge("分配", "DistributionPlugin_0","fi-bcm-formplugin","Allocate");
    }

    /**
     * Operation name written to the log when records are reversed by deletedistribution.
     */
    private static OpNameMultiLangEnumBridge getOperationBackSend() {
        return new OpNameMultiLangEnumBridge("反分配", "DistributionPlugin_20","fi-bcm-formplugin","Anti allocate");
    }

    /**
     * Builds one new record per target number and source-organization/template pair, all with the
     * given status; the template check in propertyChanged keeps templates unique among dentity
     * rows, so pairs do not repeat.
     */
    private List<DynamicObject> collectSaveData(Set<String> selectOrgNums, Long modelId, List<Pair<Pair<Long, String>, Long>> org2tempalte, String status) {
        List<DynamicObject> saves = new ArrayList<>(16);
        for(String orgNum : selectOrgNums){
            for (Pair<Pair<Long, String>, Long> orgtemplate : org2tempalte){
               DynamicObject dy = genSaveData(modelId, status, orgNum, orgtemplate.p2, orgtemplate.p1.p2,orgtemplate.p1.p1);
               saves.add(dy);
            }
        }
      return  saves;
    }

    /**
     * Creates an unsaved bcm_individuation object; creator and modifier are both the current user,
     * with times taken from the service clock.
     */
    private DynamicObject genSaveData(Long modelId, String status, String orgNum, long templateId, String sourceOrg,long sourceOrgId) {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_individuation");
        dy.set(MODEL, modelId);
        dy.set("template", templateId);
        dy.set("tarorg",orgNum);
        dy.set("sourceorg",sourceOrg);
        dy.set("status" ,status);
        dy.set("modifier" ,RequestContext.get().getUserId());
        dy.set("modifytime", TimeServiceHelper.now());
        dy.set("creator" ,RequestContext.get().getUserId());
        dy.set("createtime",TimeServiceHelper.now());
        dy.set("sourceorgid",sourceOrgId);
        return dy;
    }

    /**
     * 清空实体
     */
    private void clearEntity(String name) {
        // Entry data is only deleted when the grid has rows.
        int entryRowCount = this.getModel().getEntryRowCount(name);
        if (entryRowCount > 0) {
            this.getModel().deleteEntryData(name);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        switch (callBackId) {
            // Confirming the close stores a flag in the page cache and closes again; beforeClosed
            // sees the flag and lets the close proceed instead of asking a second time.
            case "close_save_comfirm":
                if (MessageBoxResult.Yes.name().equals(e.getResultValue())) {
                    getPageCache().put("close_save_comfirm","true");
                    this.getView().close();
                }
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if(SEARCH_BEFORE.equals(key) || SEARCH_NEXT.equals(key)){
            String[] btns = {SEARCH_BEFORE, SEARCH_NEXT};
            ThreadCache.put("bcm_individuation",true);
            // Previous/next search moves through the results of the last tree search, with the
            // same thread-cache flag set as in the search listener.
            SearchUtil.getLeftOrRight(getPageCache(), this.getView(), key, (TreeView)this.getControl(TREEVIEW_ORG), btns,TREEVIEW_ORG);
        } else if(ADD.equals(key)){
            addEntry();
        } else if(DELETE.equals(key)){
            deleteEntry();
        } else if("deletedistribution".equals(key)){
            // Reverses distribution for the selected rows of the result grid: rows backed by a
            // status "0" record of that target are deleted, and other rows get a new status "1"
            // record for the target.
            Set<String> selectOrgNums = getSelectOrgNums();
            if(CollectionUtil.isEmpty(selectOrgNums)){
                getView().showTipNotification(
                        ResManager.loadKDString("请先选中要反分配的数据行。", "IndividuationPlugin_4", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            long modelId = getModelId();
            QFilter qFilter = new QFilter("model","=",modelId).and("tarorg","in", selectOrgNums).and("status","=","0");
            DynamicObjectCollection individuations = QueryServiceHelper.query("bcm_individuation", "id,tarorg,template", qFilter.toArray());
            // Keys join the target number and template id as text, e.g. target E01 and template
            // 123 give "E01123"; when two records share a key the first is kept.
            Map<String, Long> orgTem2id = individuations.stream().collect(Collectors.toMap(obj ->obj.getString("tarorg")+obj.getString(TEMPLATE),obj->obj.getLong("id"),(v1,v2)->v1));
            EntryGrid entryGrid = this.getControl(ENTRYENTITY);
            // Row selection is checked only after the query, so with no row selected the query
            // still runs before the tip is shown.
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length == 0){
                getView().showTipNotification(
                        ResManager.loadKDString("请先选中要反分配的数据行。", "IndividuationPlugin_4", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            DynamicObjectCollection datas = this.getModel().getEntryEntity(ENTRYENTITY);
            List<Long> deleteIds = new ArrayList<>(16);
            List<DynamicObject> saves = new ArrayList<>(16);
            Map<String, List<String>> logs = new HashMap<String, List<String>>(16);
            for (int selectRow :selectRows){
                DynamicObject select = datas.get(selectRow);
                String tarOrg =  select.getString("org");
                long templateid =  select.getLong("templateid");
                String sourceorg =  select.getString("sourceorg");
                String tempaltename =  select.getString("tempaltename");
                // Log text is grouped per target as "sourceorg|templatename" entries and written
                // once per target below.
                logs.computeIfAbsent(tarOrg,k->new ArrayList<>()).add(sourceorg +'|'+ tempaltename);
                // The lookup uses the same target-plus-template-id text as orgTem2id, so only
                // records stored directly for this target with status "0" are deleted.
                if(orgTem2id.get(tarOrg+templateid) != null){
                    deleteIds.add(orgTem2id.get(tarOrg+templateid));
                }else {
                    // Rows without such a record get a status "1" record carrying the row's
                    // target, template and source organization, which the distribute action later
                    // deletes for child organizations.
                    saves.add(genSaveData(modelId,"1",tarOrg,templateid,sourceorg, select.getLong("sourceorgid")));
                }
            }
            if (!deleteIds.isEmpty()){
                BusinessDataWriter.delete("bcm_individuation",new QFilter[]{new QFilter("id","in",deleteIds)});
            }
            if (!saves.isEmpty()){
                BusinessDataWriter.save(saves.get(0).getDataEntityType(), saves.toArray());
            }
            if(!logs.isEmpty()){
                for (Map.Entry<String, List<String>> org2deletes : logs.entrySet()) {
                    writeOperationLog(getOperationBackSend(), org2deletes.getKey(), org2deletes.getValue().toString(), getOperationStstusSuccess());
                }
            }

            this.getView().showSuccessNotification(ResManager.loadKDString("反分配成功。", "BizRuleAllocatePlugin_5", "fi-bcm-formplugin", new Object[0]));

            // The result grid is rebuilt from the stored records so deleted and marked rows show
            // their new state.
            refreshDistribute(selectOrgNums, modelId);
        }

    }

    /**
     * The tree is built with show type "3"; it is emptied instead when no root node can be built
     * or no scheme is selected.
     */
    public void refreshTree(String modelId) {
        TreeNode treeNode = getTreeNodeByModelId(modelId, "3");
        Object cslScheme = getModel().getValue("cslscheme");
        if (treeNode == null || cslScheme == null) {
            this.clearTree();
        } else {
            this.initTree(treeNode);
        }

    }

    private void refreshBillList() {

    }

    /**
     * 初始化树
     */
    private void initTree(TreeNode root) {
        // Clearing first prevents nodes from a previous build from remaining next to the new root;
        // without the tree control nothing is added.
        TreeView tree = this.clearTree();
        if (tree == null) {
            return;
        }
        root.setIsOpened(true);
        tree.addNode(root);
        tree.setRootVisible(false);
        // All nodes are expanded, and the root is cached as JSON under the tree key after being
        // added to the view.
        BCMTreeUtils.spreadAllNode(root);
        getPageCache().put(TREEVIEW_ORG, SerializationUtils.toJsonString(root));
    }

    /**
     * 获取主题模型id
     */
    @Override
    public long getModelId() {
        // The id is cached in the thread cache, so later calls in the same request skip the
        // parameter lookup; only a Long value is cached, and 0 is returned when the parameter is
        // absent or not a Long.
        Object modelId = ThreadCache.get("getModelId");
        if (modelId instanceof Long) {
            return (Long)modelId;
        } else {
            modelId = this.getFormCustomParam("modelId");
            if (modelId instanceof Long) {
                ThreadCache.put("getModelId", modelId);
                return (Long)modelId;
            } else {
                return 0L;
            }
        }
    }

    /**
     * 构建组织树根节点
     */
    private TreeNode getTreeNodeByModelId(String modelId, String showType) {
        // The flat member list is cached as JSON under TemplateConstant.TREELIST before
        // ReportListUtil turns it into a tree.
        if (StringUtils.isNotEmpty(modelId)) {
            List<Map<String, String>> rootNodeList = this.getTreeList(modelId);
            this.getPageCache().put(TemplateConstant.TREELIST, SerializationUtils.toJsonString(rootNodeList));
            if (rootNodeList != null) {
                return ReportListUtil.getTree(rootNodeList, showType, false);
            }
        }

        return null;
    }

    private TreeView clearTree() {
        TreeView tree = this.getControl(TREEVIEW_ORG);
        if (tree != null) {
            tree.deleteAllNodes();
        }
        return tree;
    }

    /**
     * 获取组织树成员
     */
    private List<Map<String, String>> getTreeList(String modelid) {
        // Loads the model's entity members and passes them through delOrgMenberPerm before
        // building the flat node list.
        DynamicObjectCollection doc = getOrgDynamicObjectCollection(modelid);
        delOrgMenberPerm(doc, modelid);
        return ReportListUtil.getTreeList(doc);
    }



    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        switch (e.getProperty().getName()) {
            case "cslscheme":
                // A new scheme invalidates the tree and the selection, so the cached selection is
                // cleared, the tree rebuilt and the result grid emptied; a cleared scheme leaves
                // the tree empty.
                DynamicObject newValueCsl = (DynamicObject) e.getChangeSet()[0].getNewValue();
                if(newValueCsl !=null ) {
                    savetUserSelectWhenOtherChange("cslscheme", new UserSelectModel());
                }
                deletePageCache();
                refreshTree((String)getFormCustomParam(MODEL));
                clearEntity(ENTRYENTITY);
                break;
            case SOURCEENTITY :
                // Changing the source organization clears the row's template, because the template
                // list depends on it; the change is made inside beginInit/endInit so it is applied
                // as initialization.
                int currentRow =getModel().getEntryCurrentRowIndex(DENTITY);
                getModel().beginInit();
                getModel().setValue(TEMPLATE, null,currentRow);
                getModel().endInit();
                this.getView().updateView(DENTITY);
                break;
            case TEMPLATE:
                // Collects template numbers of every other dentity row. Example: rows 0 and 1 hold
                // T01 and T02; choosing T01 in row 2 matches, so row 2 is cleared and a tip is
                // shown.
                DynamicObjectCollection datas = this.getModel().getEntryEntity(DENTITY);
                Set<String> templateNums = new HashSet<>();
                int index = this.getModel().getEntryCurrentRowIndex(DENTITY);
                for(int i=0;i<datas.size();i++){
                    if(i != index){
                        templateNums.add(datas.get(i).getString("template.number"));
                    }
                }
                Object newValue = e.getChangeSet()[0].getNewValue();
                if(newValue instanceof DynamicObject){
                    String number = ((DynamicObject) newValue).getString("number");
                    if(templateNums.contains(number)){
                        // Clearing sets the value to null, so when this property change comes back
                        // the new value is not a DynamicObject and no second check is made.
                        getModel().setValue(TEMPLATE,null,index);
                        getView().updateView(DENTITY);
                        getView().showTipNotification(
                                ResManager.loadKDString("当前所选模板与已有模板重复，请检查后重新选择。", "IndividuationPlugin_0",
                                        "fi-bcm-formplugin", new Object[0]));
                    }

                }
                break;
            default :
                break;
        }
  }

  /**
   * Removes all cached selection state so a rebuilt tree starts with no selected organizations and
   * no check counts.
   */
  private void deletePageCache( ) {
      getPageCache().remove(CACHE_SELECTNODE);
      getPageCache().remove(SELECTORGS);
      getPageCache().remove(SELECTORGS2SIZE);
  }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        int entryRowCount = getModel().getEntryRowCount(DENTITY);
        // Leaving with rows still in the dentity grid asks for confirmation and cancels this
        // close; once the user confirms, confirmCallBack's flag lets the next close pass.
        if (entryRowCount>0  && getPageCache().get("close_save_comfirm") == null){
            getView().showConfirm(ResManager.loadKDString("界面数据已变更，是否继续退出？",
                    "IndividuationPlugin_3", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener(("close_save_comfirm"), this));
            e.setCancel(true);
        }

    }

}
