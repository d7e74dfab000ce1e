/*
 * Finds dimension members whose stored long number differs from the chain of member numbers from
 * the top of the tree down, shows them in an entry grid, and writes back the rebuilt value for
 * rows the user selects. The check button queries every member of the chosen dimension, indexes
 * them by id and by parent, then walks the tree from the roots, rebuilding each expected long
 * number by following parent links and joining numbers with an exclamation mark. The save button
 * reads id and rebuilt value from grid rows filled by an earlier check.
 */
package kd.fi.bcm.formplugin.datautil;

import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.util.TreeEntryEntityUtil;

public class LongNumberCheckPlugin extends AbstractBaseListPlugin {

    protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(LongNumberCheckPlugin.class);

    private static final String ENTRY_ENTITY = "entryentity";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit dimension = this.getControl("dimension");
        dimension.addBeforeF7SelectListener(this);
        this.addClickListeners("btn_check", "btn_save");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Dimension pickers are filtered by model, so a model change clears the dimension and one
        // from another model is not kept.
        if ("model".equals(name)) {
            getModel().setValue("dimension", null);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        String key = event.getProperty().getName();
        if (key.equals("model")) {
            return;
        }
        // Without a model the picker is cancelled; the model filter below is still added, with id
        // 0.
        if (getModelId() == 0L) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "AbstractBaseFormPlugin_5", "fi-bcm-formplugin", new Object[0]));
            event.setCancel(true);
        }

        ListShowParameter parameter = (ListShowParameter) event.getFormShowParameter();
        ListFilterParameter listParameter = parameter.getListFilterParameter();
        QFilter filter = new QFilter("model", "=", getModelId());
        listParameter.getQFilters().add(filter);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Both buttons need a dimension; without one the click does nothing and shows no message.
        DynamicObject dimension = (DynamicObject) getModel().getValue("dimension");
        if (dimension == null) {
            return;
        }
        IDataModel model = getModel();
        // The dimension's membermodel names the entity holding its members; it is used both for
        // the query and for loading records to save.
        String entityName = MemberReader.getDimensionDynById(dimension.getLong("id")).getString("membermodel");
        if ("btn_check".equals(evt.getItemKey())) {
            // Clears rows from any earlier check before new results are added.
            model.deleteEntryData(ENTRY_ENTITY);
            // 维度成员查询
            DynamicObjectCollection members = QueryServiceHelper.query(entityName, "id, number, name, longnumber,parent,parent.number,dseq",
                            new QFilter("dimension", "=", dimension.getLong("id")).toArray(), "level,dseq");
            // Members come sorted by level then dseq, so the first one has the lowest level and
            // serves as the fallback root below.
            if (members.size() == 0) {
                return;
            }
            // parentChild maps a parent id to its children ordered by the sequence comparator, and
            // a TreeSet keeps only one of any children that comparator ranks equal; memberMap
            // gives id lookups for the upward walk in getLongNumber.
            Map<Long, TreeSet<DynamicObject>> parentChild = new LinkedHashMap<>(16);
            Map<Long, DynamicObject> memberMap = new HashMap<>(members.size());
            for (DynamicObject member : members) {
                memberMap.put(member.getLong("id"), member);
                long parent = member.getLong("parent");
                parentChild.computeIfAbsent(parent, k -> new TreeSet<>(TreeEntryEntityUtil.getSeqComparator())).add(member);
            }
            // 检测长编码差异
            Map<Long, String> result = new HashMap<>(16);
            // Top-level members have parent 0; if none exist, the first queried member becomes the
            // single root, so a tree whose top member points to another parent id is still walked.
            TreeSet<DynamicObject> roots = parentChild.getOrDefault(0L, new TreeSet<>(TreeEntryEntityUtil.getSeqComparator()));
            if (roots.isEmpty()) {
                roots.add(members.get(0));
            }
            // Roots themselves are not compared; resetLongNumber checks each root's descendants.
            roots.stream().forEach(root -> {
                resetLongNumber(root, parentChild, memberMap, result);
            });
            // result maps member id to rebuilt long number for mismatches only, so an empty map
            // means every checked member matched.
            if (result.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("未检测到异常数据。", "LongNumberCheckPlugin_1", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // 界面显示
            getModel().batchCreateNewEntryRow(ENTRY_ENTITY, result.size());
            int row = 0;
            for (Map.Entry<Long, String> entry : result.entrySet()) {
                DynamicObject rowObj = getModel().getEntryRowEntity(ENTRY_ENTITY, row);
                DynamicObject dyn = memberMap.get(entry.getKey());
                rowObj.set("id", entry.getKey());
                rowObj.set("number", dyn.getString("number"));
                rowObj.set("name", dyn.getString("name"));
                rowObj.set("longnumber", dyn.getString("longnumber"));
                // longnumber is the stored value and actuallongnumber the rebuilt one; save reads
                // actuallongnumber back from these rows.
                rowObj.set("actuallongnumber", entry.getValue());
                row++;
            }
            getView().updateView(ENTRY_ENTITY);
            getView().setEnable(Boolean.FALSE, ENTRY_ENTITY);
        } else if ("btn_save".equals(evt.getItemKey())) {
            EntryGrid grid = (EntryGrid)this.getControl(ENTRY_ENTITY);
            int[] rows = grid.getSelectRows();
            // Save works only on rows selected from a prior check; with none selected it stops
            // with a tip.
            if (rows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "LongNumberCheckPlugin_2", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // 收集选中行数据（id、actuallongnumber）
            Map<Long, String> map = new HashMap<>(16);
            for (int i = 0; i < rows.length; i++) {
                DynamicObject row = model.getEntryRowEntity(ENTRY_ENTITY, rows[i]);
                map.put(row.getLong("id"), row.getString("actuallongnumber"));
            }
            // 更新长编码
            DynamicObject[] objs = BusinessDataServiceHelper.load(map.keySet().toArray(), EntityMetadataCache.getDataEntityType(entityName));
            // Only the longnumber field of each loaded member record is replaced before update
            // persists them.
            for (DynamicObject obj : objs) {
                obj.set("longnumber", map.get(obj.getLong("id")));
            }
            SaveServiceHelper.update(objs);
            this.getView().showSuccessNotification(ResManager.loadKDString("数据修复成功。", "LongNumberCheckPlugin_3", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * 递归父节点拼接长编码
     * @param memberMap
     * @param member
     * @param number
     */
    private void getLongNumber(Map<Long, DynamicObject> memberMap, DynamicObject member, StringBuilder number) {
        // Each step prepends the parent's number and a separator, e.g. member C under B under A
        // starts as C, becomes B!C, then A!B!C; the walk stops when the parent id is not among the
        // queried members, such as 0 for a top member.
        DynamicObject parent = memberMap.get(member.getLong("parent"));
        if (parent != null) {
            number.insert(0, "!").insert(0, parent.getString("number"));
            getLongNumber(memberMap, parent, number);
        }
    }

    private void resetLongNumber(DynamicObject member, Map<Long, TreeSet<DynamicObject>> parentChild, Map<Long, DynamicObject> memberMap,  Map<Long, String> result) {
        // Depth-first walk: a member with no entry in parentChild has no children and ends the
        // recursion.
        TreeSet<DynamicObject> children = parentChild.get(member.getLong("id"));
        if (children == null) {
            return;
        }
        for (DynamicObject child : children) {
            StringBuilder longNumber = new StringBuilder(child.getString("number"));
            getLongNumber(memberMap, child, longNumber);
            // Compares the stored long number with the rebuilt one and records only mismatches,
            // then checks the child's own subtree.
            if (!child.getString("longnumber").equals(longNumber.toString())) {
                result.put(child.getLong("id"), longNumber.toString());
            }
            resetLongNumber(child, parentChild, memberMap, result);
        }
    }


}
