/*
 * Lets a user pick a model and one of its dimensions, shows that dimension's members as a tree in
 * an entry grid, and writes sequence numbers back to the dimension's member table. Changing the
 * model or dimension, or pressing search, rebuilds the grid from the member entity. Save writes
 * only the grid sequences that differ from the stored ones. Resort renumbers each parent's
 * children from 1 in comparator order. Both write paths batch the same update against the table
 * named by the dimension, then rebuild the grid so it shows the stored values.
 */
package kd.fi.bcm.formplugin.datautil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.util.TreeEntryEntityUtil;

/**
 * 检查维度成员顺序正确性的插件
 */
public class MemberSeqCheckPlugin extends AbstractBaseListPlugin {
    protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(MemberSeqCheckPlugin.class);

    /**
     * Key of the tree entry grid, whose rows carry id, pid, number, name, level and dseq.
     */
    private static final String ENTRY_ENTITY = "treeentryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the dimension field gets the F7 listener, so beforeF7Select limits its lookup list
        // to the current model.
        BasedataEdit dimension = this.getControl("dimension");
        dimension.addBeforeF7SelectListener(this);
        this.addClickListeners("btn_search", "btn_save", "btn_resort");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("model".equals(name)) {
            // Clearing the dimension makes the rebuild below leave the grid empty, since a
            // dimension picked under the old model no longer applies.
            this.getModel().setValue("dimension", null);
            initRightTree();
        } else if ("dimension".equals(name)) {
            initRightTree();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        String key = event.getProperty().getName();
        if (key.equals("model")) {
            return;
        }
        // A model id of zero means no model is chosen, so the lookup is cancelled with a tip.
        if (this.getModelId() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "AbstractBaseFormPlugin_5", "fi-bcm-formplugin"));
            event.setCancel(true);
        }
        ListShowParameter parameter = (ListShowParameter) event.getFormShowParameter();

        ListFilterParameter listParameter = parameter.getListFilterParameter();
        // Limits the lookup list to dimensions whose model is the current one.
        QFilter filter = new QFilter("model", "=", this.getModelId());
        listParameter.getQFilters().add(filter);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Each action ends with a rebuild so the grid reflects what is now in the database.
        if ("btn_search".equals(evt.getItemKey())) {
            this.initRightTree();
        } else if ("btn_save".equals(evt.getItemKey())) {
            this.save();
            this.initRightTree();
        } else if ("btn_resort".equals(evt.getItemKey())) {
            this.autoSort();
            this.initRightTree();
        }
    }

    /**
     * Renumbers the stored sequences. Members are grouped by parent, each group is ordered by the
     * shared seq comparator, and resetSeq walks down from the first member returned (lowest level,
     * then lowest dseq), giving each child 1, 2, 3 in turn. Those numbers go to fseq in one batch
     * update. Returns silently when no dimension is chosen, the dimension can't be read, or it has
     * no members.
     */
    private void autoSort() {
        DynamicObject dimension = (DynamicObject) this.getModel().getValue("dimension");
        if (dimension == null) {
            return;
        }
        long dimId = dimension.getLong("id");
        DynamicObject dimensionDyn = MemberReader.getDimensionDynById(dimId);
        if (dimensionDyn == null) {
            return;
        }
        String entityName = dimensionDyn.getString("membermodel");
        // Ordering by level then dseq puts a top-level member first, and that member is where the
        // renumbering starts.
        DynamicObjectCollection members = QueryServiceHelper.query(entityName, "id, number, name, parent,level,dseq", new QFilter("dimension", "=", dimId).toArray(), "level,dseq");
        if (members.size() == 0) {
            return;
        }
        Map<Long, TreeSet<DynamicObject>> parentChild = new LinkedHashMap<>(16);
        for (DynamicObject member : members) {
            long parent = member.getLong("parent");
            // The LinkedHashMap keeps parents in first-seen order, and each TreeSet orders
            // siblings by the seq comparator.
            parentChild.computeIfAbsent(parent, k -> new TreeSet<>(TreeEntryEntityUtil.getSeqComparator())).add(member);
        }
        List<Object[]> paramsList = new ArrayList<>(16);
        // The starting member itself is not renumbered; only its descendants are.
        resetSeq(members.get(0), parentChild, paramsList);
        String tableName = dimensionDyn.getString("membertable");
        StringJoiner sqlBuilder = new StringJoiner(" ");
        // Each parameter array is {seq, id}, matching fseq=? and then fid=?.
        sqlBuilder.add("update " + tableName + " set fseq=?");
        sqlBuilder.add(" where fid=?");
        // With nothing to write, no update runs and no success message is shown.
        if (!paramsList.isEmpty()) {
            DB.executeBatch(BCMConstant.DBROUTE, sqlBuilder.toString(), paramsList);
            this.getView().showSuccessNotification(ResManager.loadKDString("数据修复成功。", "LongNumberCheckPlugin_3", "fi-bcm-formplugin"));
        }
    }

    /**
     * Works depth-first. The children of member get 1..n in the set's order, each child's subtree
     * is numbered before the next sibling, and one {dseq, id} pair per child is appended to
     * paramsList. Example: children A and B, where A has child A1, yield (1,A), (1,A1), (2,B). A
     * member with no entry in the map ends the recursion.
     */
    private void resetSeq(DynamicObject member, Map<Long, TreeSet<DynamicObject>> parentChild, List<Object[]> paramsList) {
        TreeSet<DynamicObject> children = parentChild.get(member.getLong("id"));
        if (children == null) {
            return;
        }
        int i = 1;
        for (DynamicObject child : children) {
            // Sets dseq on the queried copy so the parameter built below reads the new value.
            child.set("dseq", i++);
            Object[] param = new Object[]{child.getInt("dseq"), child.getLong("id")};
            paramsList.add(param);
            resetSeq(child, parentChild, paramsList);
        }
    }

    /**
     * Writes only the edits made in the grid. Stored dseq is loaded per member id, and each grid
     * row whose id is stored and whose dseq differs becomes one update. Example: stored 3 and grid
     * 5 writes 5, while equal values or ids outside the dimension write nothing.
     */
    private void save() {
        DynamicObject dimension = (DynamicObject) this.getModel().getValue("dimension");
        if (dimension == null) {
            return;
        }
        long dimId = dimension.getLong("id");
        DynamicObject dimensionDyn = MemberReader.getDimensionDynById(dimId);
        if (dimensionDyn == null) {
            return;
        }
        String entityName = dimensionDyn.getString("membermodel");
        DynamicObjectCollection members = QueryServiceHelper.query(entityName, "id, dseq", new QFilter("dimension", "=", dimId).toArray());
        if (members.size() == 0) {
            return;
        }
        Map<Long, Integer> memberMap = new HashMap<>(members.size());
        members.forEach(m -> {
            Integer integer = memberMap.put(m.getLong("id"), m.getInt("dseq"));

        });
        List<DynamicObject> allRows = this.getModel().getEntryEntity(ENTRY_ENTITY);
        List<Object[]> paramsList = new ArrayList<>(16);
        allRows.forEach(r -> {
            // The map value is unboxed here, so this compares numbers, not Integer references.
            if (memberMap.containsKey(r.getLong("id")) && memberMap.get(r.getLong("id")) != r.getInt("dseq")) {
                Object[] param = new Object[]{r.getInt("dseq"), r.getLong("id")};
                paramsList.add(param);
            }
        });
        String tableName = dimensionDyn.getString("membertable");
        StringJoiner sqlBuilder = new StringJoiner(" ");
        sqlBuilder.add("update " + tableName + " set fseq=?");
        sqlBuilder.add(" where fid=?");
        if (!paramsList.isEmpty()) {
            DB.executeBatch(BCMConstant.DBROUTE, sqlBuilder.toString(), paramsList);
            this.getView().showSuccessNotification(ResManager.loadKDString("数据修复成功。", "LongNumberCheckPlugin_3", "fi-bcm-formplugin"));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The grid stays read-only until initRightTree fills it and enables it.
        this.getView().setEnable(false, new String[]{ENTRY_ENTITY});
    }

    /**
     * Rebuilds the grid. It clears the grid, loads the dimension's members, and creates one row
     * per member plus a placeholder row 0. It then fills rows depth-first from the placeholder,
     * removes the placeholder, and shows the grid. With no dimension or no members the grid is
     * left empty.
     */
    private void initRightTree() {
        IDataModel model = this.getModel();
        model.deleteEntryData(ENTRY_ENTITY);

        DynamicObject dimension = (DynamicObject) this.getModel().getValue("dimension");
        if (dimension == null) {
            return;
        }
        long dimId = dimension.getLong("id");
        String entityName = MemberReader.getDimensionDynById(dimId).getString("membermodel");
        DynamicObjectCollection members = QueryServiceHelper.query(entityName, "id, number, name, parent,level,dseq", new QFilter("dimension", "=", dimId).toArray(), "level,dseq");
        if (members.size() == 0) {
            return;
        }
        model.getDataEntity(true);
        model.beginInit();
        // Creates members.size() + 1 rows: row 0 is the placeholder, and rows 1..n take members in
        // tree order.
        model.batchCreateNewEntryRow(ENTRY_ENTITY, members.size() + 1);
        model.endInit();

        Map<Long, TreeSet<DynamicObject>> parentChild = new LinkedHashMap<>(16);
        Comparator<DynamicObject> comparator = TreeEntryEntityUtil.getSeqComparator();
        TreeSet<DynamicObject> roots = new TreeSet<>(comparator);
        // Top-level members (parent 0) are filed under key -1 and get parent -1, matching the
        // placeholder row's id set below.
        parentChild.put(-1L, roots);
        members.forEach(m -> {
            long parent = m.getLong("parent");
            if (parent == 0) {
                roots.add(m);
                m.set("parent", -1L);
            } else {
                TreeSet<DynamicObject> set = parentChild.get(parent);
                if (set != null) {
                    set.add(m);
                } else {
                    parentChild.computeIfAbsent(parent, k -> new TreeSet<>(comparator)).add(m);
                }
            }

        });

        // row 0 is a placeholder root so that top-level members can be attached to it
        DynamicObject root = model.getEntryRowEntity(ENTRY_ENTITY, 0);
        root.set("id", -1L);

        this.expandNext(model, root, 0, parentChild);

        // Dropping the placeholder moves every member row up by one, and top-level rows keep pid
        // -1.
        model.getEntryEntity(ENTRY_ENTITY).remove(0);

        TreeEntryGrid treeEntry = this.getControl(ENTRY_ENTITY);
        treeEntry.expandOne(0);

        this.getView().updateView(ENTRY_ENTITY);
        this.getView().setEnable(true, new String[]{ENTRY_ENTITY});
    }


    /**
     * Writes parent's children into consecutive rows after row, each followed by its own subtree
     * in pre-order, and returns the last row written. Example from placeholder row 0 with children
     * A (which has child A1) and B: A goes to row 1, A1 to row 2 and B to row 3, returning 3. pid
     * records the parent's id.
     */
    private int expandNext(IDataModel model, DynamicObject parent, int row, Map<Long, TreeSet<DynamicObject>> parentChild) {
        if (parentChild.containsKey(parent.getLong("id"))) {
            TreeSet<DynamicObject> childrenMap = parentChild.get(parent.getLong("id"));
            for (DynamicObject child : childrenMap) {
                row++;
                DynamicObject rowObj = model.getEntryRowEntity(ENTRY_ENTITY, row);
                rowObj.set("id", child.getLong("id"));
                rowObj.set("pid", parent.getLong("id"));
                rowObj.set("number", child.getString("number"));
                rowObj.set("name", child.getString("name"));
                rowObj.set("level", child.getInt("level"));
                rowObj.set("dseq", child.getInt("dseq"));

                row = expandNext(model, child, row, parentChild);
            }
        }
        return row;
    }


}
