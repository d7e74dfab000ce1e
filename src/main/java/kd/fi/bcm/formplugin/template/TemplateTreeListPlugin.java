/*
 * Runs a lookup dialog for picking report templates: a left tree of template catalogs narrows a
 * lookup bill list, and a side F7 selected list mirrors the picks. initLeftTree builds the tree
 * and caches its TreeModel in the page cache, where refreshbilllist and setFilter read it back
 * together with the selected node id. The running selection lives in the page cache as a
 * Base64-serialized ListSelectedRowCollection under INITSELECTEDROWS. It is seeded from the parent
 * form, then kept in step by the row click, select-all, remove and clear listeners. Pressing btnok
 * hands that collection, or the list's own selection, back to the parent view and closes the
 * dialog.
 */
package kd.fi.bcm.formplugin.template;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.reportlist.cache.ReportRedisCache;
import kd.fi.bcm.business.template.TemplatePermCrossUtil;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.report.TemplateTreeNode;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.tree.chk.ChkTreeBuilder;

public class TemplateTreeListPlugin extends AbstractBaseListPlugin implements TreeNodeClickListener, IRefreshList {
    private static final String TREEVIEW = "treeviewap";
    private static final String billlistap = "billlistap";
    private static final String allvisibletree = "allvisibletree";
    /**
     * Page cache key for the tree node whose template descendants the list shows; initLeftTree
     * sets it to the catalog root and each node click replaces it.
     */
    private static final String selectnode = "selectnode";
    /**
     * Page cache key of the serialized selection that survives list refreshes, and is what btnok
     * returns when present.
     */
    private static final String INITSELECTEDROWS = "initSelectedRows";
    /**
     * Thread cache flag set by the F7 remove listener so that the afterBindData run caused by its
     * updateView does not add the initial rows back to the F7 list.
     */
    private static final String BILLLISTUPDATE = "billlistupdate";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Order matters: the tree must be cached and selectnode stored before refreshbilllist
        // reads them, and the list must be loaded before initSelctedRows matches ids against its
        // current rows.
        initLeftTree();
        refreshbilllist();
        // Only the list selection is set here; the F7 side list is filled later in afterBindData.
        initSelctedRows(true, false);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // On a normal bind, fills the F7 list from the parent's selection without touching the
        // list selection.
        if (!ThreadCache.exists(BILLLISTUPDATE)) {
            initSelctedRows(false, true);
        }
    }

    /**
     * Rebuilds the selection from the parent form: ids come from the parent's reportentry rows if
     * that entry exists, otherwise from the SelectedRow custom parameter, a map of id to number.
     * The result is always written to INITSELECTEDROWS; the flags decide whether it is also pushed
     * into the bill list and whether F7 items are added.
     */
    private void initSelctedRows(boolean setListSelect, boolean setF7Select) {
        List<Long> ids = new ArrayList<>(16);
        List<String> seqNumbers = new ArrayList<>(16);
        List<Long> seqIds = new ArrayList<>(16);
        if (this.getView().getParentView().getModel().getProperty("reportentry") != null) {
            DynamicObjectCollection entryEntity = this.getView().getParentView().getModel().getEntryEntity("reportentry");
            for (DynamicObject object : entryEntity) {
                ids.add(object.getLong("report_number_id"));
                seqIds.add(object.getLong("report_number_id"));
                // An entry without a report_number still contributes its id but no number, so it
                // can be selected in the list yet never appears in the F7 list.
                if (object.getDynamicObject("report_number") != null)
                    seqNumbers.add(object.getDynamicObject("report_number").getString("number"));
            }
        } else if (this.getView().getFormShowParameter().getCustomParams().containsKey("SelectedRow")) {
            Map<Long, String> idNumbers = (Map<Long, String>) this.getView().getFormShowParameter().getCustomParam("SelectedRow");
            if (idNumbers != null && !idNumbers.isEmpty()) {
                for (Map.Entry<Long, String> entry : idNumbers.entrySet()) {
                    ids.add(LongUtil.toLong(entry.getKey()));
                    seqIds.add(LongUtil.toLong(entry.getKey()));
                    seqNumbers.add(entry.getValue());
                }
            }
        }

        //通过子表的报表ID，获取模板,在获取模板分组
        DynamicObjectCollection doc =
                QueryServiceHelper.query("bcm_templateentity", "group", new QFilter[]{new QFilter("id", "in", ids)});
        List<Long> groupIds = doc.stream().map(m -> m.getLong("group")).collect(Collectors.toList());


        //根据分组去查当前分组当前版本下的所有模板
        DynamicObjectCollection groupRptDoc =
                QueryServiceHelper.query("bcm_templateentity", "id,number,name,group,versionnumber", new QFilter[]{new QFilter("group", "in", groupIds)});
        Map<Long, DynamicObject> id2Dys = new HashMap<>(16);
        Map<String, DynamicObject> num2Dys = new HashMap<>(16);
        for (DynamicObject object : groupRptDoc) {
            id2Dys.put(object.getLong("id"), object);
        }
        // id2Dys is filled before filtering so any template of the groups can be looked up by id,
        // while num2Dys holds only templates left by TemplateUtil.filterVersionTemplateTree; if
        // several remaining templates share a number, the later one wins.
        TemplateUtil.filterVersionTemplateTree(groupRptDoc);
        for (DynamicObject object : groupRptDoc) {
            num2Dys.put(object.getString("number"), object);
        }

        //根据seqIds，找到对应的列表行
        BillList billList = this.getView().getControl(billlistap);
        Map<Long, ListSelectedRow> id2Rows = new HashMap<>(16);
        for (ListSelectedRow listSelectedRow : billList.getCurrentListAllRowCollection()) {
            id2Rows.put((Long) listSelectedRow.getPrimaryKeyValue(), listSelectedRow);
        }
        ListSelectedRowCollection ls = billList.getSelectedRows();
        ls.clear();
        // An id found among the list's current rows is selected as is; otherwise it is swapped for
        // the remaining template with the same number. Example: id 100 with number R01 is not on
        // the list, num2Dys maps R01 to id 200, so a new row for 200 carrying that number and name
        // is selected instead. Ids the query did not return are dropped.
        for (Long id : seqIds) {
            ListSelectedRow listSelectedRow = id2Rows.get(id);
            if (listSelectedRow != null) {
                listSelectedRow.setSelected(true);
                ls.add(listSelectedRow);
            } else {
                if (id2Dys.get(id) != null) {
                    DynamicObject verDy = num2Dys.get(id2Dys.get(id).getString("number"));
                    if (verDy != null) {
                        ListSelectedRow selectedRow = new ListSelectedRow(verDy.getLong("id"));
                        selectedRow.setSelected(true);
                        selectedRow.setNumber(verDy.getString("number"));
                        selectedRow.setName(verDy.getString("name"));
                        ls.add(selectedRow);
                    }
                }
            }
        }
        if (setListSelect) {
            billList.putSelectedRows(ls);
        }
        getPageCache().put(INITSELECTEDROWS, SerializationUtils.serializeToBase64(ls));
        if (setF7Select) {
            F7SelectedList fs = (F7SelectedList) this.getControl("f7selectedlistap");
            List<ValueTextItem> listValue = new ArrayList<>(16);
            // Rows are keyed by number, keeping the first on duplicates, and F7 items follow the
            // order of seqNumbers; a selected row whose number is not in seqNumbers gets no F7
            // item.
            Map<String, ListSelectedRow> seqNum2Rows = ls.stream().collect(Collectors.toMap(k -> k.getNumber(), v -> v, (o1, o2) -> o1));
            for (String seqNumber : seqNumbers) {
                ListSelectedRow selectedRow = seqNum2Rows.get(seqNumber);
                if (selectedRow != null) {
                    listValue.add(new ValueTextItem(selectedRow.getPrimaryKeyValue().toString(), selectedRow.getName()));
                }
            }
            fs.addItems(listValue);
        }
    }

    /**
     * Adds a filter for the templates under the selected node to the list's filter parameter and
     * reloads it; unlike setFilter, it does not require the tree nodes to be valid.
     */
    private void refreshbilllist() {
        String selectnodeId = getPageCache().get(selectnode);
        TreeModel<TemplateTreeNode> treeModel = TreeModel.toTreeModel(getPageCache());
        List<TemplateTreeNode> treeNodes = treeModel.seekAllChildrenIf(selectnodeId, t -> t.isIstemplate());
        List<Long> ids = treeNodes.stream().map(m -> Long.valueOf(m.getId())).collect(Collectors.toList());
        QFilter filter = new QFilter("model", "=", getModelId());
        // Work-paper callers see only MSN templates and all others see the common template types;
        // in both cases only status 1 templates are listed.
        filter.and(isFromWorkPaper() ? new QFilter("templatetype", "=", TemplateTypeEnum.MSN.getType() + "") : new QFilter("templatetype", "in", TemplateTypeEnum.getCommonTemplateType()));
        filter.and(new QFilter("status", "=", "1"));
        filter.and(new QFilter("id", "in", ids));

        BillList billList = this.getView().getControl(billlistap);
        billList.getFilterParameter().getQFilters().add(filter);
        billList.refresh();
    }

    @Override
    public void refreshList() {

    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList billList = this.getView().getControl(billlistap);
        // Lookup mode makes the list a selection list whose picks are returned to the caller.
        billList.getContext().setLookup(true);
        billList.addSetFilterListener(this::setFilter);
        Control control = this.getControl(TREEVIEW);
        TreeView treeView = (TreeView) control;
        treeView.addTreeNodeClickListener(this);
        this.addClickListeners("btnok");
        F7SelectedList fs = (F7SelectedList) this.getControl("f7selectedlistap");

        // Removing one F7 item drops it from the list selection and from the cached selection,
        // matched by comparing the primary key as a string with the event's parameter.
        fs.addF7SelectedListRemoveListener(e12 -> {
            billList.removeSelectRow((String) e12.getParam());
            if (getPageCache().get(INITSELECTEDROWS) != null) {
                ListSelectedRowCollection cached = (ListSelectedRowCollection) SerializationUtils.deSerializeFromBase64(getPageCache().get(INITSELECTEDROWS));
                cached.removeIf(l -> String.valueOf(l.getPrimaryKeyValue()).equals(e12.getParam()));
                getPageCache().put(INITSELECTEDROWS, SerializationUtils.serializeToBase64(cached));
            }
            // The flag must be put before updateView, because the afterBindData it triggers runs
            // in the same thread.
            ThreadCache.put(BILLLISTUPDATE, "1");
            billList.getView().updateView();
        });

        fs.addF7SelectedListRemoveAllListener(e1 -> {
            billList.clearSelection();
        });
        billList.addListRowClickListener(new ListRowClickListener() {
            @Override
            public void listRowClick(ListRowClickEvent evt) {
                // The merged selection replaces the list selection, and the F7 list gets an item
                // per selected row.
                ListSelectedRowCollection ls = getAndCacheListSelectedRows(evt);
                billList.putSelectedRows(ls);
                List<ValueTextItem> listValue = new ArrayList<>();
                for (ListSelectedRow selectedRow : ls) {
                    listValue.add(new ValueTextItem(selectedRow.getPrimaryKeyValue().toString(), selectedRow.getName()));
                }
                fs.addItems(listValue);
            }

        });
        // Select-all only adds: list rows not yet cached, by primary key, are appended and nothing
        // is removed from the cache, while the F7 list is given the list's current selection.
        billList.addListRowSelectAllListeners(event -> {
            ListSelectedRowCollection cached = getPageCache().get(INITSELECTEDROWS) != null
                    ? (ListSelectedRowCollection) SerializationUtils.deSerializeFromBase64(getPageCache().get(INITSELECTEDROWS))
                    : new ListSelectedRowCollection();
            Set<Object> cachedIds = cached.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
            billList.getSelectedRows().stream().filter(r -> !cachedIds.contains(r.getPrimaryKeyValue())).forEach(cached::add);
            getPageCache().put(INITSELECTEDROWS, SerializationUtils.serializeToBase64(cached));
            List<ValueTextItem> listValue = new ArrayList<>();
            for (ListSelectedRow selectedRow : billList.getSelectedRows()) {
                listValue.add(new ValueTextItem(selectedRow.getPrimaryKeyValue().toString(), selectedRow.getName()));
            }
            fs.addItems(listValue);
        });
        // Clearing the list selection drops the cached selection, so btnok then falls back to the
        // list's own selection.
        billList.addClearSelectionListener(event -> {
            List<ValueTextItem> listValue = new ArrayList<>();
            fs.addItems(listValue);
            getPageCache().remove(INITSELECTEDROWS);
        });
    }

    /**
     * Makes the cached selection match the click event's selection while keeping the cached row
     * objects and their order. Example: cache {1, 2} and event {2, 3}: 3 is appended giving {1, 2,
     * 3}, then 1 is removed, leaving {2, 3}, which is cached and returned. With no cache, the
     * result is just the event rows.
     */
    private ListSelectedRowCollection getAndCacheListSelectedRows(ListRowClickEvent evt) {
        ListSelectedRowCollection ls;
        if (getPageCache().get(INITSELECTEDROWS) != null) {
            ls = (ListSelectedRowCollection) SerializationUtils.deSerializeFromBase64(getPageCache().get(INITSELECTEDROWS));
        } else {
            ls = new ListSelectedRowCollection();
        }
        Set<Object> selectedF7Ids = new HashSet<Object>(16);
        for (ListSelectedRow l : ls) {
            selectedF7Ids.add(l.getPrimaryKeyValue());
        }
        for (ListSelectedRow selectedRow : evt.getListSelectedRowCollection()) {
            if (!selectedF7Ids.contains(selectedRow.getPrimaryKeyValue())) {
                ls.add(selectedRow);
            }
        }
        Set<Object> selectedListIds = new HashSet<Object>(16);
        for (ListSelectedRow l : evt.getListSelectedRowCollection()) {
            selectedListIds.add(l.getPrimaryKeyValue());
        }
        ls.removeIf(l -> !selectedListIds.contains(l.getPrimaryKeyValue()));
        getPageCache().put(INITSELECTEDROWS, SerializationUtils.serializeToBase64(ls));
        return ls;
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        String selectnodeId = getPageCache().get(selectnode);
        TreeModel<TemplateTreeNode> treeModel = TreeModel.toTreeModel(getPageCache());
        List<TemplateTreeNode> treeNodes = treeModel.seekAllChildrenIf(selectnodeId, t -> t.isIstemplate() && t.isIsvalid());
        List<Long> ids = treeNodes.stream().map(m -> Long.valueOf(m.getId())).collect(Collectors.toList());
        QFilter filter = new QFilter("model", "=", getModelId());
        filter.and(isFromWorkPaper() ? new QFilter("templatetype", "=", TemplateTypeEnum.MSN.getType() + "") : new QFilter("templatetype", "in", TemplateTypeEnum.getCommonTemplateType()));
        filter.and(new QFilter("status", "=", "1"));
        filter.and(new QFilter("id", "in", ids));
        e.getQFilters().add(filter);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // The node id must be stored before refresh, because setFilter reads it during the reload.
        this.getPageCache().put(selectnode, (String) evt.getNodeId());
        BillList billList = this.getView().getControl(billlistap);
        billList.refresh();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button button = (Button) evt.getSource();
        if ("btnok".equals(button.getKey())) {
            BillList billList = this.getView().getControl(billlistap);
            // The cached selection is returned only when it exists and the list shows at least one
            // selected row; otherwise the list's own selection is returned.
            if (getPageCache().get(INITSELECTEDROWS) != null && !billList.getSelectedRows().isEmpty()) {
                ListSelectedRowCollection ls = (ListSelectedRowCollection) SerializationUtils.deSerializeFromBase64(getPageCache().get(INITSELECTEDROWS));
                this.getView().returnDataToParent(ls);
            } else {
                this.getView().returnDataToParent(billList.getSelectedRows());
            }
            this.getView().close();
        }
    }

    /**
     * Builds the catalog tree from the model's enabled templates of the allowed types, keeping
     * only those ReportRedisCache.getSenceTemplates returns for the scenario, and caches the
     * resulting TreeModel in the page cache. Non-template nodes that have children are passed as
     * catalog ids to TemplatePermCrossUtil.buildTemplateTree, which fills the visible root node.
     */
    private TreeModel<AbstractTreeNode<Object>> initLeftTree() {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("model", "=", getModelId()));
        qfBuilder.add(isFromWorkPaper() ? new QFilter("templatetype", "=", TemplateTypeEnum.MSN.getType() + "") : new QFilter("templatetype", "in", TemplateTypeEnum.getCommonTemplateType()));
        qfBuilder.add(new QFilter("status", "=", "1"));
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_templateentity", "id", qfBuilder.toArray());
        long scenceId = getScenceId();
        List<Long> filterIDs = new ArrayList<>(16);
        Set<Long> ids = doc.stream().map(d -> d.getLong("id")).collect(Collectors.toSet());
        filterIDs.addAll(ReportRedisCache.getSenceTemplates(ids, getModelId(), scenceId));
        QFilter filter = new QFilter("id", "in", filterIDs);
        TemplateTreeNode root = ChkTreeBuilder.getTempTree(getModelId(), "1", filter,true);
        TreeBuilder.checkInvalidNode(root);

        root = TreeBuilder.invalidTempTreeNode(root);
        TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel((ITreeNode) root);
        treemodel.cache2page(getPageCache());
        List<? extends AbstractTreeNode<Object>> lists = treemodel
                .seekAllChildrenIf(root.getId(), t -> !t.getChildren().isEmpty() && !((TemplateTreeNode) t).isIstemplate());
        List<Long> catalogIds = lists.stream().map(l -> Long.valueOf(l.getId())).collect(Collectors.toList());
        TreeView tree = this.getControl(TREEVIEW);
        TreeNode templatecatalog = new TreeNode();
        TemplatePermCrossUtil.buildTemplateTree(getPageCache(), getModelId(), templatecatalog, catalogIds);

        templatecatalog.setText(this.getRootName());
        // If the built root has no id, nothing is added to the tree view and selectnode is left
        // unset, so the list filters then run with a null node id.
        if (StringUtils.isEmpty(templatecatalog.getId())) {
            return null;
        }
        tree.addNode(templatecatalog);
        tree.focusNode(templatecatalog);
        this.getPageCache().put(selectnode, templatecatalog.getId());
        return treemodel;
    }

    /**
     * Localized text shown on the visible root node; subclasses can override it.
     */
    protected String getRootName() {
        return ResManager.loadKDString("模板分类", "AbstractTemplateTreePlugin_0",
                "fi-bcm-formplugin");
    }

    /**
     * Takes the scenario from the parent model's scenario field when the parent has one, otherwise
     * from the scenario custom parameter; it returns 0 when neither gives a value, including when
     * the parent field exists but is empty.
     */
    public long getScenceId() {
        if (this.getView().getParentView().getModel().getProperty("scenario") != null) {
            Object scenario = this.getView().getParentView().getModel().getValue("scenario");
            if (scenario != null) {
                return ((DynamicObject) scenario).getLong("id");
            }
        } else if (this.getView().getFormShowParameter().getCustomParams().containsKey("scenario")) {
            return LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("scenario"));
        }
        return 0;
    }


    /**
     * True only when the parent view's isFromWorkPaper custom parameter equals the string 1.
     */
    public boolean isFromWorkPaper() {
        return this.getView().getParentView().getFormShowParameter().getCustomParam("isFromWorkPaper") != null
                && "1".equals(this.getView().getParentView().getFormShowParameter().getCustomParam("isFromWorkPaper"));
    }


}
