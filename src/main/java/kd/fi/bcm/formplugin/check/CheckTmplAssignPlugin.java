/*
 * Assigns check templates of one model to organization members or property values, and removes
 * such assignments. The user checks templates in a catalog tree and picks organization rows in an
 * entry grid that a modal member selector fills. The current selection in both controls becomes
 * the filter of the assignment record list, and the list is refreshed after every change to
 * either. Before anything is saved, assigning checks for conflicting dimension combinations
 * between templates on shared organizations. It then builds one record per template and row, drops
 * records that already exist, and saves the rest in a transaction with an operation log.
 * Unassigning asks for confirmation and deletes the selected records in the confirm callback.
 */
package kd.fi.bcm.formplugin.check;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.check.assign.CheckTmplDuplicateHelper;
import kd.fi.bcm.formplugin.util.ReportListUtil;

import org.apache.commons.collections.CollectionUtils;

public class CheckTmplAssignPlugin extends AbstractBaseFormPlugin implements TreeNodeCheckListener {

    /**
     * Control key of the organization entry grid. Each row holds entity (display name), oid
     * (member or property value id), rangevalue and pid; the code treats a non-blank pid as a
     * dimension or property row rather than a plain member row.
     */
    public final static String ctl_selectorg = "dentity";
    /**
     * Control key of the tree that mixes catalog nodes and template nodes; catalog ids are
     * stripped out wherever selected ids are used.
     */
    public final static String ctl_temcatalogtree= "temcatalogtree";
    /**
     * Control key of the record list; its primary keys are used as ids of bcm_checktmplassignentry
     * when unassigning.
     */
    public final static String ctl_billlistap= "billlistap";
    /**
     * Page cache key under which afterCreateNewData stores the scene id passed in by the caller.
     */
    public final static String KEY_SCENE = "scene";

    //分配
    private  String getOperationSend(){
        return ResManager.loadKDString( "分配", "CheckTmplAssignPlugin_0", "fi-bcm-formplugin", new Object[0]);
    }
    //反分配
    private final String getOperationBackSend() {
        return ResManager.loadKDString("反分配", "CheckTmplAssignPlugin_17", "fi-bcm-formplugin",new Object[0]);
    }
    //成功
    private String getOperationStstusSuccess(){
        return ResManager.loadKDString("成功","CheckTmplAssignPlugin_1", "fi-bcm-formplugin",new Object[0]);
    }
    // 失败
    private String getOperationStstusFail(){
        return ResManager.loadKDString("失败","CheckTmplAssignPlugin_2", "fi-bcm-formplugin",new Object[0]);
    }

    @Override
    public void initialize() {
        super.initialize();
        addListeners();
    }

    private void addListeners(){
        // 注册监听事件
        this.addClickListeners("btn_selectorg", "btn_deleteorg","btn_unassign","btn_details");
        this.addItemClickListeners("toolbarap");

        TreeView tree = (TreeView)this.getControl(ctl_temcatalogtree);
        // Checking a tree node goes to treeNodeCheck below, which caches the selection and reloads
        // the list.
        tree.addTreeNodeCheckListener(this::treeNodeCheck);

        EntryGrid orgeg = (EntryGrid)this.getControl(ctl_selectorg);
        // The record list filter reads the grid's selected rows, so any row click must reload the
        // list to match.
        orgeg.addRowClickListener(new RowClickEventListener() {
            public void entryRowClick(RowClickEvent evt) {
                RowClickEventListener.super.entryRowClick(evt);
                refreshBillList();
            }
        });

        BillList billList =  (BillList)getView().getControl(ctl_billlistap);
        // Runs whenever the list loads, so the filter always reflects the current tree and grid
        // selection.
        billList.addSetFilterListener(new SetFilterListener(){
            @Override
            public void setFilter(SetFilterEvent evt) {
                List<QFilter> filters = evt.getQFilters();
                QFilter filter1 = getTemQueryFilter(ctl_temcatalogtree, "template");
                QFilter filter2 = getOrgQueryFilter(ctl_selectorg, "oid", "entity");
                // Neither templates nor organizations are selected: the always-false condition 1
                // != 1 makes the list show no records instead of every record of the model.
                if(filter1 == null && filter2 == null){
                    filters.add(new QFilter("1", "!=", 1));
                }else if(filter1 == null){
                    filters.add(filter2);
                }else if(filter2 == null){
                    filters.add(filter1);
                }else{
                    // With both selections present, a record must match a selected template and a
                    // selected organization row.
                    filters.add(filter1.and(filter2));
                }
            }});
        billList.addCreateListColumnsListener(new CreateListColumnsListener(){
            @Override
            public void createListColumns(BeforeCreateListColumnsArgs args){
                List<IListColumn> listCol = args.getListColumns();
                String viewid= (String) CheckTmplAssignPlugin.this.getModel().getValue("viewcombo");
                // View "10" keeps the default column order. For "20", two swaps move the first
                // column to the end: columns A,B,C become B,A,C and then B,C,A.
                if(!viewid.equals("10")){
                    if(viewid.equals("20")){
                        Collections.swap(listCol, 0, 1);
                        Collections.swap(listCol, 1, 2);
                    }
                }
            }
        });
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control)evt.getSource();
        // 添加各种点击事件处理函数
        switch(c.getKey().toLowerCase(Locale.ENGLISH)) {
            case "btn_selectorg":
                this.actionSelectOrg();
                break;
            case "btn_deleteorg":
                this.actionDeleteOrg();
                break;
            case "btn_unassign":
                this.actionUnAssign();
                break;
            case "btn_details":
                this.actionViewDetail();
                break;
            default:
                break;
        }
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent evt) {

        TreeView source = (TreeView) evt.getSource();
        // Blank node ids are dropped before caching, so an empty list means nothing usable is
        // checked.
        List<String> tids = source.getTreeState().getSelectedNodeId().stream()
                .filter(item -> StringUtils.isNotBlank(item)).collect(Collectors.toList());
        if (tids.isEmpty()) {
            // The cache entry is removed rather than set to an empty list, because
            // getTemSelectedAndResultList falls back to the cache only when it is non-empty.
            getPageCache().remove("templeteids");
        } else {
            getPageCache().put("templeteids", SerializationUtils.toJsonString(tids));
        }
        refreshBillList();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Only the distribute toolbar item is handled; other toolbar items reach just the
        // superclass.
        if ("btn_distribute".equals(key)){
            this.actionAssign();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Changing the view combo changes the column order, which only takes effect when the list
        // reloads.
        if ("viewcombo".equals(key)){
            refreshBillList();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);

        // 获取自定义参数
        Long modelid = LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        // Stored as a string; actionViewDetail reads this value back to pass the model id to the
        // detail form.
        this.getPageCache().put("KEY_MODEL_ID", modelid.toString());

        // 获取自定义参数
        Long sceneId = LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("scene"));
        // A missing scene parameter is converted by LongUtil.toLong and stored under KEY_SCENE the
        // same way as the model id.
        this.getPageCache().put(KEY_SCENE, sceneId.toString());
        // 设置对账模板分配树
        if(modelid != 0L)
            this.setTemplateDate2View(modelid);

        // Base filter of the record list: only records of this model. The selection filter from
        // the SetFilterListener is added on top at each load.
        FilterParameter fp = new FilterParameter();
        QFilter filter = new QFilter("model", "=", modelid);
        fp.setFilter(filter);
        BillList billList =  (BillList)getControl(ctl_billlistap);
        billList.setFilterParameter(fp);

        // 刷新分配记录表
        this.refreshBillList();
    }

	@Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        DynamicObjectCollection olddoc = this.getModel().getEntryEntity(ctl_selectorg);
        // Only the member selector opened by actionSelectOrg uses this action id. A null return
        // means the selector was closed without a choice, and the grid is left unchanged.
        if("ccb_selectmember".equals(actionId)
                && e.getReturnData() != null){
            DynamicObjectCollection newdoc = (DynamicObjectCollection)e.getReturnData();
            this.selectOrgMember(olddoc, newdoc);
            this.refreshBillList();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        // Fires for the unassign confirmation only, and only when the user answered Yes.
        if("delete_comfirm".equals(callBackId) && e.getResult().equals(MessageBoxResult.Yes)){

            BillList billlist =  (BillList)this.getControl(ctl_billlistap);
            ListSelectedRowCollection listrows =  billlist.getSelectedRows();
            String selectFields = "id,template,template.number,template.name,entity,range,propertyvalue" ;
            // Reads the selected record ids at confirmation time, so the rows picked before the
            // dialog opened are the ones deleted.
            Object[] rows = listrows.getPrimaryKeyValues();
            QFilter filter = new QFilter("id", "in", rows);
            // The records are queried with template number and name before deletion, because
            // backSendLog needs them and they cannot be read after the rows are gone.
            DynamicObjectCollection doc = QueryServiceHelper.query("bcm_checktmplassignentry", selectFields,
                    new QFilter[] { filter } );
            List<Long> idlist = new ArrayList<Long>(10);
            for(DynamicObject d : doc){
                idlist.add(d.getLong("id"));
            }
            if(idlist.size() > 0){
                // Deletion and logging run in one transaction. On any failure the records are
                // logged as failed, the transaction is marked for rollback, and the exception is
                // rethrown to the form.
                try(TXHandle tx = TX.beginRequired()) {
                    try {
                        BusinessDataServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_checktmplassignentry"), idlist.toArray());
                        // One success log entry is written per deleted record, inside the
                        // transaction.
                        backSendLog(doc, this.getOperationStstusSuccess());
                    } catch (final KDBizException ex) {
                        backSendLog(doc, this.getOperationStstusFail());
                        tx.markRollback();
                        throw ex;
                    }catch (Throwable ex) {
                        backSendLog(doc, this.getOperationStstusFail());
                        tx.markRollback();
                        throw ex;
                    }
                }

            }
            // Runs even when no selected id matched a stored record, so the list and the success
            // notice are shown in both cases.
            this.refreshBillList();
            this.getView().showSuccessNotification(ResManager.loadKDString("反分配完成。","CheckTmplAssignPlugin_5", "fi-bcm-formplugin",new Object[0]));
        }
    }

    //反分配日志
    private void backSendLog(DynamicObjectCollection doc, String status) {
        // doc rows come from the assignment entry query, hence the template.number and
        // template.name paths; one log entry per record, so a template assigned to three rows is
        // logged three times.
        for (DynamicObject dy : doc){
            String number =  dy.getString("template.number");
            String name =  dy.getString("template.name");
            this.writeMultiLangLog(new OpNameMultiLangEnumBridge("反分配", "CheckTmplAssignPlugin_17", "fi-bcm-formplugin","unassign"),new OPDescMultiLangEnumBridge("对账模板“%1$s %2$s”反分配%3$s。","CheckTmplAssignPlugin_21", "fi-bcm-formplugin",OPDescMultiLangEnumBridge.genBridgeArgs(number,name,status)));
        }
    }

    //分配日志
    private void assignSendLog(DynamicObjectCollection doc, String status) {
        // Unlike backSendLog, these rows are template rows queried in saveDistributeRecord, so
        // number and name are read directly and each template is logged once.
        for (DynamicObject dy : doc){
            String number =  dy.getString("number");
            String name =  dy.getString("name");
            this.writeMultiLangLog(new OpNameMultiLangEnumBridge("分配", "CheckTmplAssignPlugin_0", "fi-bcm-formplugin","assign"),new OPDescMultiLangEnumBridge("对账模板“%1$s %2$s”分配%3$s。","CheckTmplAssignPlugin_22", "fi-bcm-formplugin",OPDescMultiLangEnumBridge.genBridgeArgs(number,name,status)));
        }
    }

    /**
     * Appends rows from the member selector to the grid, skipping any whose member and range
     * already appear in a grid row. It then selects the new rows together with the rows already
     * selected.
     */
    private void selectOrgMember(DynamicObjectCollection olddoc, DynamicObjectCollection newdoc){

        IDataModel model = getModel();
        boolean isexist = false;
        Set<Integer> list = new HashSet<Integer>(10);
        EntryGrid eg = (EntryGrid)this.getControl(ctl_selectorg);
        int[] rows = eg.getSelectRows();
        for(DynamicObject newone : newdoc){
            isexist = false;
            for(DynamicObject oldone : olddoc){
                // A returned row counts as a duplicate only when both mid1 equals oid and
                // filltypevalue1 equals rangevalue. The same member with a different range is
                // added as a new row.
                if(newone.get("mid1").equals(oldone.get("oid"))
                        && newone.get("filltypevalue1").equals(oldone.get("rangevalue"))
                ){
                    isexist = true;
                    break;
                }
            }
            if(!isexist){
                // New rows are filled by position in the returned row (indexes 3, 5, 4 and 6), so
                // the selector's column order must match entity, rangevalue, oid and pid.
                int index = model.createNewEntryRow(ctl_selectorg);
                model.setValue("entity", newone.get(3), index);
                model.setValue("rangevalue", newone.get(5), index);
                model.setValue("oid", newone.get(4), index);
                model.setValue("pid", newone.get(6), index);
                list.add(index);
            }
        }
        // Previously selected rows are kept selected; the set merges them with the new indexes
        // without duplicates.
        for(int t : rows){ list.add(t); }
        if(list.size() == 0){ return; }
        //选中已添加数据行
        rows = new int[list.size()];
        int index = 0;
        for(Integer row : list){
            rows[index++]= row;
        }
        // The focused row is the first index in the set's iteration order.
        eg.selectRows(rows, rows[0]);
    }

    private void refreshBillList(){
        BillList billlist =  (BillList)this.getControl(ctl_billlistap);
        // Reloading fires the SetFilterListener again, which rebuilds the filter from the current
        // selections.
        billlist.refresh();
        // Clearing the list selection makes unassign and detail act only on records the user picks
        // after the reload.
        billlist.clearSelection();
    }

    /**
     * Returns null when no template is selected, which the SetFilterListener treats as no template
     * condition.
     */
    private QFilter getTemQueryFilter(String entityid, String columnname){

        List<String> rows = this.getTemSelectedAndResultList(entityid);
        QFilter filter = null;
        if(rows.size() > 0){
            filter = new QFilter(columnname, "in", LongUtil.toLongList(rows).toArray());
        }
        return filter;
    }

    /**
     * Collects the ids of selected template nodes, with catalog ids removed. When the tree reports
     * no selection, the ids cached in "templeteids" are used instead; a non-empty tree selection
     * refreshes that cache.
     */
    private List<String> getTemSelectedAndResultList(String entityid){

        TreeView tree = (TreeView)this.getControl(entityid);
        List<String> rows = tree.getTreeState().getSelectedNodeId();
        rows = rows.stream().filter(item->StringUtils.isNotBlank(item)).collect(Collectors.toList());
        if (rows.isEmpty()) {
            String cache = getPageCache().get("templeteids");
			// The cached JSON is deserialized as a raw List of strings. Without a cache entry an
			// empty list is returned, so callers see no selection.
			rows = StringUtils.isNotEmpty(cache) ? SerializationUtils.fromJsonString(cache, List.class)
					: new ArrayList<>(10);
        } else {
            getPageCache().put("templeteids", SerializationUtils.toJsonString(rows));
        }
        DynamicObjectCollection doc = getTemplatecatalogList();
        List<String> clist = new LinkedList<String>();
        for(DynamicObject dd : doc){ clist.add(dd.getString("id")); }//过滤目录
        // Catalog ids are compared as strings against the selected node ids. For example, if the
        // selection is catalog 5 and templates 11 and 12, only 11 and 12 are kept.
        rows.removeAll(clist);
        return rows;
    }

    /**
     * All template catalogs of the model, ordered by longnumber. They are used both to filter the
     * selection and to build the tree.
     */
    private DynamicObjectCollection getTemplatecatalogList(){
        QFilter filter = new QFilter("model", "=", getModelId());
        QFilter[] filters = new QFilter[] {filter };
        String selectFields = "id,parent,name";
        String orderBys = "longnumber";
        return QueryServiceHelper.query("bcm_checktmplcatalog", selectFields, filters, orderBys);
    }

    /**
     * Builds the organization part of the list filter from the selected grid rows. Member rows
     * match the record's entity column; property rows match propertyvalue. The two conditions are
     * ORed, and null is returned when no row is selected.
     */
    private QFilter getOrgQueryFilter(String entityid, String idname, String columnname){

        List<DynamicObject> orglist = this.getOrgSelectedAndResultList(entityid);
        Set<Long> orgids = orglist.stream().map(e-> e.getLong("oid")).collect(Collectors.toSet());
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", getModelId());
        qf.add("id", "in",orgids);
        Map<Long,Long> idMap = new HashMap<>(orgids.size());
        // Looks up every selected oid among entity members of the model to find, for each, the
        // member it was copied from.
        QueryServiceHelper.query("bcm_entitymembertree", "id, copyfrom.id", qf.toArray())
            .forEach(e->{
                Long baseid = e.getLong("copyfrom.id");
                Long id = e.getLong("id");
                // A member with a copyfrom id maps to that base member and any other maps to
                // itself, so records stored against the base member are found from a copy.
                if(baseid != null && baseid != 0L){
                    idMap.put(id, baseid);
                }else {
                    idMap.put(id, id);
                }
            });
        List<Long> mrows = new LinkedList<>();
        List<Long> lrows = new LinkedList<>();
        for(DynamicObject org : orglist){
            // A blank pid marks a member row and a non-blank pid marks a property row, the same
            // rule mergeResult uses when creating records.
            if(!StringUtils.isEmpty(org.getString("pid").trim())){//pid非空时为维度或属性
                lrows.add(org.getLong(idname));
            } else {
                // Member rows are translated through idMap to the base member id, matching how
                // mergeResult stores entity.
                mrows.add(idMap.get(Long.valueOf(org.get(idname).toString())));
            }
        }
        QFilter filter = null;
        if(mrows.size() > 0){
            filter = new QFilter(columnname, "in", mrows.toArray());
        }
        if(lrows.size() > 0){
            QFilter filter2 = new QFilter("propertyvalue", "in", lrows.toArray());
            filter = (filter == null) ? filter2 : filter.or(filter2);
        }
        return filter;
    }

    /**
     * Returns the model rows of the grid's selected indexes in selection order, skipping indexes
     * without a row.
     */
    private List<DynamicObject> getOrgSelectedAndResultList(String entityid){

        EntryGrid eg = (EntryGrid)this.getControl(entityid);
        int[] rows = eg.getEntryState().getSelectedRows();

        List<DynamicObject> list = new ArrayList<DynamicObject>(10);
        DynamicObject dd;
        for(int row : rows){
            dd = getModel().getEntryRowEntity(entityid, row);
            if(dd != null){ list.add(dd); }
        }
        return list;
    }

    /**
     * 成员选择 - 维度组织。
     * */
    private void actionSelectOrg(){
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_mulmemberf7base_dis");
        formShowParameter.setCustomParam("dimension","1");
        formShowParameter.setCaption(ResManager.loadKDString("成员选择 - 组织", "CheckTmplAssignPlugin_6", "fi-bcm-formplugin", new Object[0]));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The callback id is matched in closedCallBack, which merges the returned rows into the
        // grid.
        CloseCallBack closeCallBack = new CloseCallBack(this, "ccb_selectmember");
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }

    private void actionDeleteOrg(){

        EntryGrid eg = (EntryGrid)this.getControl(ctl_selectorg);
        int[] row = eg.getEntryState().getSelectedRows();
        if(row.length < 1){
            this.getView().showTipNotification( ResManager.loadKDString("请选择要操作的数据行。", "CheckTmplAssignPlugin_7", "fi-bcm-formplugin",new Object[0]));
            return;
        }
        // Only grid rows are removed; saved assignment records are untouched. The list reloads
        // because its organization filter depends on these rows.
        this.getModel().deleteEntryRows(ctl_selectorg, row);
        // 刷新分配记录表
        this.refreshBillList();
    }

    private void actionUnAssign(){

        BillList billlist =  (BillList)this.getControl(ctl_billlistap);
        ListSelectedRowCollection list = billlist.getSelectedRows(); //统计列表被选中节点对象集合
        if(list.size() < 1){
            this.getView().showTipNotification( ResManager.loadKDString("请选择要反分配记录的数据行。", "CheckTmplAssignPlugin_8", "fi-bcm-formplugin",new Object[0]));
            return;
        }
        // Nothing is deleted here; deletion runs in confirmCallBack when the dialog with the
        // callback id "delete_comfirm" is answered Yes.
        this.getView().showConfirm( ResManager.loadKDString("请确认是否反分配。", "CheckTmplAssignPlugin_9", "fi-bcm-formplugin",new Object[0]),
                MessageBoxOptions.OKCancel ,new ConfirmCallBackListener("delete_comfirm", this));
    }

    private void actionAssign(){

        // Both selections are read before validation. The template list may come from the page
        // cache when the tree reports no checked nodes.
        List<String> temlist = this.getTemSelectedAndResultList(ctl_temcatalogtree);
        List<DynamicObject> orglist = this.getOrgSelectedAndResultList(ctl_selectorg);
        if(temlist.size() < 1){
            this.getView().showTipNotification(ResManager.loadKDString("请选择要分配的模板。", "CheckTmplAssignPlugin_10", "fi-bcm-formplugin",new Object[0]));
            return;
        }
        if(orglist.size() < 1){
            this.getView().showTipNotification( ResManager.loadKDString("请选择要分配的组织。", "CheckTmplAssignPlugin_11", "fi-bcm-formplugin",new Object[0]));
            return;
        }
        if(temlist.size() < 1){ return;}

        // 校验对账模板维度成员组合不能重复
        if(checkTempAssign(LongUtil.toLongList(temlist), orglist)){
        // 保存生成对账模板分配记录
            saveDistributeRecord(this.mergeResult(orglist, temlist,getModelId()));
        }
    }

    /**
     * 检查维度分配组合是否重复。
     */
    private boolean checkTempAssign(List<Long> temlist, List<DynamicObject> orglist) {

        // 1、模型支持多重对账时不校验
        if (ConfigServiceHelper.getBoolParam(getModelId(), "isSupportMultipleCheck")) {
            // A model set to support multiple checks skips all conflict checking.
            return true;
        }
        // 2、校验当前组织范围内
        Map<String, Set<SimpleItem>> orgMembRangeItemCache = new HashMap<>(16);
        // Union of the organization numbers covered by every selected row, each row expanded by
        // its range. This set is what all later intersections are taken against.
        Set<String> baseOrgNumSet = new HashSet<>(16);
        for (DynamicObject org : orglist) {
            baseOrgNumSet.addAll(getOriginOrgs(org, orgMembRangeItemCache).stream().map(SimpleItem::getNumber).collect(Collectors.toSet()));

        }
        //  3、 多选需要校验
        SaveServiceHelper.clearDataEntityCache("bcm_checktmpl");
        Map<Object, DynamicObject> tmplMap = BusinessDataServiceHelper.loadFromCache(
                "bcm_checktmpl",
                new QFilter[] { new QFilter("model.id", "=", getModelId()) });
        //界面可能存在风险： 脏数据缓存、 前一个操作删除的模板
        if (!tmplMap.keySet().containsAll(temlist)) {
            // 当前选中模板已被删除，请重新选择其他模板进行操作。
            getView().showTipNotification(ResManager.loadKDString("当前选中模板已被删除，请重新选择其他模板进行操作。", "CheckTmplAssignPlugin_20", "fi-bcm-formplugin",new Object[0]));
            // Stops before any comparison when a selected id is no longer among the model's
            // templates.
            return false;
        }
        Set<Long> tempSet = new HashSet<>(temlist);
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", getModelId());
        qf.add("template.model.id", "=", getModelId());
        String selectFields = "entity.id, entity.number, template.id, template.number, property.id, property.number, propertyvalue.id, propertyvalue.number, range";
        // Loads every existing assignment of the model, with its organization, property and range,
        // for the overlap tests below.
        DynamicObjectCollection docs = QueryServiceHelper.query("bcm_checktmplassignentry", selectFields, qf.toArray());
        Multimap<Long, DynamicObject> tempAssignMap = HashMultimap.create();
        // Groups existing assignments by template id, so the second phase can fetch the
        // organizations already given to a template.
        docs.forEach(item-> tempAssignMap.put(item.getLong("template.id"), item));
        // Maps each selected template to the templates it must be compared with. The first phase
        // only builds this map; the second phase checks dimensions.
        Map<DynamicObject, Set<DynamicObject>> compareMap = new HashMap<>(16);
        // 准备模板比对缓存
        Map<String, Set<Pair<Long, String>>> membRangeItemCache = new HashMap<>(16);
        for (Long tempId : temlist) {
            // Ids of the model's templates in the same scenario as this template, with member
            // ranges cached across iterations in membRangeItemCache.
            Set<Long> sameScenarioTmpls = CheckHelper.filterScenario(getModelId(), tmplMap.get(tempId), tmplMap.values(), membRangeItemCache);
            // 本次选中的、与该模板场景一致的其他模板
            Set<Long> needToCompareId = temlist.stream().filter(e -> !e.equals(tempId) && sameScenarioTmpls.contains(e)).collect(Collectors.toSet());
            // Only existing assignments of same-scenario templates can conflict, so others are
            // dropped before the organization test.
            Set<DynamicObject> assignCol = docs.stream()
                    .filter(e -> sameScenarioTmpls.contains(e.getLong("template.id")))
                    .collect(Collectors.toSet());
            for (DynamicObject d : assignCol){
                long tid = d.getLong("template.id");
                // A template's own earlier assignments are not compared with itself.
                if (tempId.equals(tid)){
                    continue;
                }
                // 判断组织
                Set<String> dOrgNums = CheckTmplDuplicateHelper.getOrgs(getModelId(), d,orgMembRangeItemCache).stream()
                        .map(SimpleItem::getNumber).collect(Collectors.toSet());
                // An existing assignment whose organizations share any number with the selected
                // organizations makes its template a comparison candidate.
                if (CollectionUtils.containsAny(baseOrgNumSet, dOrgNums)) {
                    //与分配的组织有交集
                    needToCompareId.add(tid);
                }
            }
            Set<DynamicObject> tmps = tmplMap.values().stream().filter(tm-> needToCompareId.contains(tm.getLong("id"))).collect(Collectors.toSet());
            // The map key is the template object, so each selected template has one entry; its
            // value may be empty when nothing in its scenario overlaps.
            compareMap.put(tmplMap.get(tempId), tmps);
        }
        List<Long> allYearIds = DimensionServiceHelper.getYearIdsByModel(getModelId());
        // The year ids and period ids of the model are read once and passed to every dimension
        // comparison.
        Set<Long> allPeriodIds = MemberReader.getAllNodeFromCache("bcm_periodmembertree", getModelId()).keySet();
        for (Map.Entry<DynamicObject, Set<DynamicObject>> kv : compareMap.entrySet()) {
            for (DynamicObject tmp : kv.getValue()) {
                // p1 of the result is true when the two templates have a repeated dimension
                // combination. The first such pair ends the check with an error.
                if (CheckTmplDuplicateHelper.checkSameDims(getModelId(), kv.getKey(),
                        tmp, allYearIds, allPeriodIds).p1) {
                    // 判断是否存在相关组织
                    Set<String> orgNums = new HashSet<>(16);
                    // When the conflicting template is also selected now, all organizations being
                    // assigned count for it.
                    if (tempSet.contains(tmp.getLong("id"))){
                        // 如果是重复模板中id存在, 则用本次分配的并集
                        for (DynamicObject item : orglist) {
                            orgNums.addAll(getOriginOrgs(item, orgMembRangeItemCache).stream().map(SimpleItem::getNumber).collect(Collectors.toSet()));
                        }
                    }
                    // 查出已经分配记录中出现的组织范围如果有交集则提示
                    for (DynamicObject dyn :  tempAssignMap.get(tmp.getLong("id"))) {
                        orgNums.addAll(CheckTmplDuplicateHelper.getOrgs(getModelId(), dyn, orgMembRangeItemCache).stream().map(SimpleItem::getNumber).collect(Collectors.toSet()));
                    }
                    // Only organizations both covered by this assignment and involved in the
                    // conflict are reported; for example, selected A,B,C and stored B,D give B.
                    orgNums.retainAll(baseOrgNumSet);
                    showErrorNotification(orgNums, kv.getKey(), tmp);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns null when there are no numbers. More than four are cut to four plus "……", joined
     * with a full-width comma. Six numbers, for example, show as four numbers and the ellipsis.
     * The numbers come from a set, so which four are shown is not fixed.
     */
    private String getOrgNotice(Collection<String> orgNumbers) {
        if (CollectionUtils.isNotEmpty(orgNumbers)) {
            if (orgNumbers.size() > 4){ //组织大于4个截断提示
                // Collecting into a new ArrayList leaves the caller's collection unchanged and
                // gives a list that accepts the extra "……" entry.
                orgNumbers = orgNumbers.stream().limit(4).collect(Collectors.toCollection(ArrayList::new));
                orgNumbers.add("……");
            }
            return StringUtils.join(orgNumbers.toArray(), "，");
        }
        return null;
    }

    /**
     * 获取组织行所选范围内的组织成员
     */
    private Set<SimpleItem> getOriginOrgs(DynamicObject org, Map<String, Set<SimpleItem>> orgMembRangeItemCache) {
        // A null row expands to an empty set, so it adds no organizations to any union.
        if (org == null) {
            return new HashSet<>(16);
        }
        // The row's member, range and property flag (non-empty pid) define which entity members it
        // covers within the model.
        MembRangeItem item = new MembRangeItem("bcm_entitymembertree"
                , org.getLong("oid")
                , null
                , RangeEnum.getRangeByVal(org.getInt("rangevalue"))
                , StringUtils.isNotEmpty(org.getString("pid"))
                , getModelId());
        // The key identifies the range, so rows with the same member, range and flag share one
        // cached expansion.
        String key = item.genKey("");
        // Expands the range once per key; later rows, and both phases of checkTempAssign, reuse
        // the stored set.
        return orgMembRangeItemCache.computeIfAbsent(key, v->{
            Set<SimpleItem> orgIds = new HashSet<>(16);
            item.matchItems(orgIds::add);
            return orgIds;
        });
    }

    private void showErrorNotification(Set<String> orgNums, DynamicObject tmpl1, DynamicObject tmpl2) {
        // With an empty set getOrgNotice returns null, which String.format prints as the text
        // "null".
        String notice = getOrgNotice(orgNums);
        this.getView().showErrorNotification(
                String.format(ResManager.loadKDString("模板%1$s和%2$s有重复维度组合，不能分配给同一组织%3$s。", "CheckTmplAssignPlugin_12", "fi-bcm-formplugin", new Object[0]),
                        tmpl1.getString("number"), tmpl2.getString("number"), notice));
    }

    /**
     * Saves the built records after removing any whose template, range and member or property
     * value already exist for the model. Logging and the success notice happen only when the save
     * returns keys.
     */
    private void saveDistributeRecord(List<DynamicObject> dlist){

        QFilter filter = new QFilter("model", "=", getModelId());
        QFilter filter2 = new QFilter("template.id", "in", dlist.stream().map(e->LongUtil.toLong(e.get("template"))).collect(Collectors.toSet()));
        QFilter[] filters = new QFilter[] { filter, filter2 };
        String selectFields = "id,entity,template,range,propertyvalue ";
        // Existing records for just the templates being assigned, used to drop duplicates.
        DynamicObjectCollection oldoc = QueryServiceHelper.query("bcm_checktmplassignentry", selectFields, filters);
        //获取要分配的模板列表
        DynamicObjectCollection templist = QueryServiceHelper.query("bcm_checktmpl", "number,name",
                new QFilter[] { new QFilter("id", "in", dlist.stream().map(e->LongUtil.toLong(e.get("template"))).collect(Collectors.toSet())) });

        //判重
        dlist.removeIf(dd -> {
            for (DynamicObject tem : oldoc) {
                Object entityid = dd.get("entity");//没有指定维度时的处理
                // Member records carry entity and property records carry propertyvalue, so the
                // field compared for the member depends on which one the new record has.
                String cloname = (!ObjectUtils.isEmpty(entityid)) ? "entity" : "propertyvalue";
                // A new record is a duplicate only when template, range and the chosen member
                // field all equal those of one existing record.
                if (tem.getLong("template") == dd.getLong("template")//区分范围
                        && tem.get("range").equals(dd.get("range"))//区分实体（维度or属性）
                        && tem.getLong(cloname) == dd.getLong(cloname)) {//区分成员
                    return true;
                }
            }
            return false;
        });
        // When every record already exists, nothing is saved, logged or reported, and the list is
        // not reloaded.
        if(dlist.size() < 1){ return; }
        // On any failure during save, each template is logged as failed, the transaction is marked
        // for rollback and the exception is rethrown.
        try(TXHandle tx = TX.required()) {
            try {
                // 执行保存操作
                DynamicObject[] newdoc = dlist.toArray(new DynamicObject[dlist.size()]);
                Object[] oo = SaveServiceHelper.save(newdoc);
                // Success is logged and shown only when the save returned at least one key.
                if(oo.length > 0){
                    // 打印日志
                    assignSendLog(templist, this.getOperationStstusSuccess());
                    this.getView().showSuccessNotification(ResManager.loadKDString("分配成功。", "CheckTmplAssignPlugin_13", "fi-bcm-formplugin",new Object[0]));
                }
            } catch (final KDBizException ex) {
                assignSendLog(templist, getOperationStstusFail());
                tx.markRollback();
                throw ex;
            }catch (Throwable ex) {
                assignSendLog(templist, getOperationStstusFail());
                tx.markRollback();
                throw ex;
            }
        }

        // 刷新分配表
        this.refreshBillList();
    }

    /**
     * Builds one unsaved assignment record for every template and selected row pair; 2 templates
     * and 3 rows give 6 records. An empty row list gives an empty result.
     */
    private List<DynamicObject> mergeResult(List<DynamicObject> orglist, List<String> temlist,Long modelid){
        List<DynamicObject>  result = new ArrayList<DynamicObject>(10);
        if(!orglist.isEmpty()){
            for(String tem : temlist){
                for(DynamicObject org : orglist){
                    DynamicObject distribute = BusinessDataServiceHelper.newDynamicObject("bcm_checktmplassignentry");
                    //获取实体维度
                    if(StringUtils.isEmpty(org.getString("pid").trim())){//没有指定维度
                        // For member rows the stored entity is the base tree node of the member,
                        // so copies of a member are saved under one id, matching
                        // getOrgQueryFilter.
                        IDNumberTreeNode member  = MemberReader.findEntityMemberById(modelid, LongUtil.toLong(org.get("oid")));
                        IDNumberTreeNode baseTreeNode = member.getBaseTreeNode();
                        distribute.set("entity", baseTreeNode.getId());
                    }else{
                        // For property rows pid is stored as the property and oid as its value;
                        // entity stays unset, which saveDistributeRecord relies on when checking
                        // duplicates.
                        distribute.set("property", org.get("pid"));
                        distribute.set("propertyvalue", org.get("oid"));
                    }
                    // The row's range is stored as is, so the same member with another range is a
                    // separate record.
                    distribute.set("range", org.get("rangevalue"));
                    distribute.set("template", tem);
                    distribute.set("model", modelid);
                    // The grid's display name is kept on the record in a shortened form via
                    // subName.
                    distribute.set("textname", subName(org.get("entity")));//名称显示在列
                    result.add(distribute);
                }
            }
        }
        return result;
    }

    /**
     * Returns "" for null. Names longer than 90 characters keep their first 90 and gain "...", so
     * a 100-character name becomes 93 characters.
     */
    private String subName(Object name){
        String result = "";
        if(name != null){
            if(name.toString().length() > 90){
                return name.toString().substring(0, 90) + "...";
            }
            result = name.toString();
        }
        return result;
    }

    /**
     * Returns the name of the model's entity dimension row from bcm_dimension, or whatever
     * queryOne gives when no row matches.
     */
    private DynamicObject getEntityName(){

        QFilter filter1 = new QFilter("model", "=", getModelId());
        QFilter filter2 = new QFilter("number", "=", DimTypesEnum.ENTITY.getNumber());
        QFilter[] filters = new QFilter[] { filter1, filter2 };
        return QueryServiceHelper.queryOne("bcm_dimension", "name", filters);
    }

    private void actionViewDetail() {
        BillList billlist =  (BillList)this.getControl(ctl_billlistap);
        FormShowParameter param  = new FormShowParameter();
        param.setFormId("bcm_checktmplasgn_detail");
        param.setCaption(ResManager.loadKDString("对账模板分配详情", "CheckTmplAssignPlugin_16", "fi-bcm-formplugin", new Object[0]));

        Object[] ids ;
        // With no records selected, the detail form receives the ids of all records in the current
        // list; otherwise it receives only the selected ids.
        if(billlist.getSelectedRows().getPrimaryKeyValues().length <1){
            ids = billlist.getCurrentListAllRowCollection().getPrimaryKeyValues();
        }else {
            ids = billlist.getSelectedRows().getPrimaryKeyValues();
        }
        // The ids go as JSON, and the model id as the string cached in afterCreateNewData.
        param.setCustomParam("ids", SerializationUtils.toJsonString(ids));
        param.setCustomParam("modelid", this.getPageCache().get("KEY_MODEL_ID"));
        param.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(param);
        return ;
    }


    /**
     * Builds the template tree from catalogs and templates, expands all nodes, and pre-checks the
     * templates named in the "rows" parameter.
     */
    private void setTemplateDate2View(Long modelid){
        DynamicObjectCollection temlist = getTemplateColls(modelid);
        // Catalog maps and template rows are merged into one tree under a root with id "0".
        TreeNode rootview = ReportListUtil.getTemplateTree(
                mergeTemplateCatalogList(), temlist, new ArrayList<>(10), "0", new TreeNode());
        TreeView tree = (TreeView)this.getControl(ctl_temcatalogtree);
        BCMTreeUtils.spreadAllNode(rootview);

        // Optional list of template ids from the caller. When absent, no node is pre-checked.
        List<Long> rows =  (List<Long>) getView().getFormShowParameter().getCustomParam("rows");
        List<TreeNode> selNodes = new ArrayList<>(10);
        TreeNode node;
        for(DynamicObject dd : temlist){
            // Only templates that passed getTemplateColls can be pre-checked; ids not in temlist
            // are ignored.
            if(rows!=null && rows.contains(dd.getLong("id"))){
                node = rootview.getTreeNode(dd.getString("id"), 10);
                selNodes.add(node);
            }
        }
        tree.addNode(rootview);
        if (selNodes.size() > 0) {
            tree.checkNodes(selNodes);
            // Pre-checked ids are cached as well, so list filtering and assigning see them before
            // the user touches the tree.
            getPageCache().put("templeteids",
                    SerializationUtils.toJsonString(selNodes.stream().map(selNode->selNode.getId()).collect(Collectors.toList())));
        }
    }

    /**
     * Queries the model's templates shown in the tree, ordered by sequence then id, taking the
     * optional tpks, scene and noPermIds parameters into account.
     */
    private DynamicObjectCollection getTemplateColls(Long modelid){

        QFilter filter = new QFilter("model", "=", modelid);
        Object pks =  this.getView().getFormShowParameter().getCustomParam("tpks");
        Long scene = LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("scene"));
        // Template ids the caller has no permission for; the exclusion is applied only when the
        // list is non-empty.
        List<Long> noPermIds = (List<Long>) this.getView().getFormShowParameter().getCustomParam("noPermIds");
        if(pks != null){
            QFilter filter1 = new QFilter("id", "in", pks);
            filter.and(filter1);
        }
        // 只显示适用当前场景的模板
        QFilter filter2 = new QFilter("id", "in", CheckUtil.getApplySceneTmpls(modelid, scene));
        filter.and(filter2);
        if (CollectionUtils.isNotEmpty(noPermIds)) {
            QFilter filter3 = new QFilter("id", "not in", noPermIds);
            filter.and(filter3);
        }
        QFilter[] filters = new QFilter[] { filter };
        String selectFields = "id, name, number,templatecatalog";
        return QueryServiceHelper.query("bcm_checktmpl", selectFields, filters, "sequence asc,id asc");
    }

    /**
     * Turns catalog rows into id, name and parentid maps, the shape ReportListUtil.getTemplateTree
     * takes for catalog nodes.
     */
    private List<Map<String, String>> mergeTemplateCatalogList(){
        DynamicObjectCollection doc = getTemplatecatalogList();
        List<Map<String, String>> clist = new ArrayList<Map<String, String>>(10);
        for(DynamicObject dd : doc){
            Map<String, String> map = new HashMap<String, String>(16);
            map.put("id", dd.getString("id"));
            map.put("name", dd.getString("name"));
            map.put("parentid", dd.getString("parent"));
            clist.add(map);
        }
        return clist;
    }

    /**
     * True when at least one of the two objects has its diffitem flag set.
     */
    private boolean checkDiffitem(DynamicObject dnDiffitem, DynamicObject dyDiffitem) {
        if (dnDiffitem.getBoolean("diffitem")||dyDiffitem.getBoolean("diffitem")) {
            return true;
        }
        return false;
    }

    /**
     * True when the two detail scopes share an account member, comparing memberid of entries whose
     * sign is accounttree.
     */
    private boolean checkAccount(DynamicObject entry1, DynamicObject entry2) {
        //check account
        DynamicObjectCollection scope1 = entry1.getDynamicObjectCollection("detailscope");
        DynamicObjectCollection scope2 = entry2.getDynamicObjectCollection("detailscope");

        Set<Long> number1Set = new HashSet<>(16);
        for (DynamicObject account1Tmp : scope1) {
            if ("accounttree".equals(account1Tmp.getString("sign"))) {
                number1Set.add(account1Tmp.getLong("memberid"));
            }
        }
        // Entries of the second scope with any other sign are skipped, so only accounts take part
        // in the overlap.
        for (DynamicObject account2Tmp : scope2) {
            if ( "accounttree".equals(account2Tmp.getString("sign"))) {
                Long number2 = account2Tmp.getLong("memberid");
                if (number1Set.contains(number2)) {
                    return true;
                }
            }
        }
        return false;
    }

}
