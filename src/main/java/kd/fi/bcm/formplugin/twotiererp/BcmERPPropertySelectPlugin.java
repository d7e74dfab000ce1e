/*
 * Shows the properties of one dimension as a tree grid so the user can pick one, and returns the
 * pick to the opening form. On new data it shows the dimension name, queries the property records
 * of the model and dimension, and creates one grid row per record. It then fills the rows
 * depth-first: each root, then its children in seq-comparator order, each child followed by its
 * own subtree. OK returns the first selected row, or null when nothing is selected, and closes the
 * form.
 */
package kd.fi.bcm.formplugin.twotiererp;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.twotier.ERPModuleEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.TreeEntryEntityUtil;

/**
 * desc: 属性树选择页面
 */
public class BcmERPPropertySelectPlugin extends AbstractBaseFormPlugin {

    private static final String ENTRY_ENTITY = "entryentity";
    private static final String BTN_OK = "btn_ok";


    /**
     * "dim" is both the field showing the dimension name and the custom parameter key that holds
     * the dimension number.
     */
    private static final String DIM_NAME = "dim";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The model's map from dimension number to name gives the label for the requested
        // dimension.
        String dinName = MemberReader.getDimNumberMapNameById(getModelId()).get(getDimNum());
        setValue(DIM_NAME, dinName);
        initEntryData();
    }

    /**
     * 初始化属性数据
     */
    private void initEntryData() {
        QFilter qFilter = new QFilter("model", "=", getModelId());
        Long dimId = MemberReader.getDimensionIdByNum(getModelId(), getDimNum());
        qFilter.and("dimension", "=", dimId);
        DynamicObjectCollection datas = QueryServiceHelper.query(ERPModuleEnum.DIM_PROPERTY.getEntity(),
                "id,parentid,dseq,number,name", qFilter.toArray());
        // With no property records the grid stays empty.
        if (!datas.isEmpty()) {
            addEntryRow(datas);
        }
    }

    /**
     * 添加属性数据行
     *
     * @param datas 属性数据
     */
    private void addEntryRow(DynamicObjectCollection datas) {
        TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl(ENTRY_ENTITY);
        //1、批量创建数据
        this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, datas.size());
        List<DynamicObject> roots = new ArrayList<>(10);
        Comparator<DynamicObject> seqComparator = TreeEntryEntityUtil.getSeqComparator();
        // Maps each parent id to its children, kept sorted by the seq comparator so siblings are
        // written in that order.
        Map<Long, TreeSet<DynamicObject>> searchChild = new HashMap<>();
        //2、设置数据
        for (DynamicObject memb : datas) {
            // A parentid of 0 marks a root; roots keep the query's order.
            if (memb.getLong(TwoTierERPNormalPlugin.PARENT_ID) == 0) {
                roots.add(memb);
            }
            long parent = memb.getLong(TwoTierERPNormalPlugin.PARENT_ID);
            if (parent != 0) {
                TreeSet<DynamicObject> treeSet = searchChild.get(parent);
                if (treeSet != null) {
                    // 加入同一父节点下的子节点集合
                    treeSet.add(memb);
                } else {
                    TreeSet<DynamicObject> children = new TreeSet<>(seqComparator);
                    children.add(memb);
                    searchChild.put(parent, children);
                }
            }
        }
        // Starts at -1 because each write pre-increments, so the first root lands on row 0.
        int index = -1;
        for (DynamicObject root : roots) {
            ++index;
            DynamicObject rowObj = this.getModel().getEntryRowEntity(ENTRY_ENTITY, index);
            rowObj.set("number", root.get("number"));
            rowObj.set("name", root.get("name"));
            rowObj.set("id", root.get("id"));
            // pid 0 marks a top-level row in the tree grid.
            rowObj.set("pid", 0L);
            // The recursion returns the last row it wrote, so the next root follows the whole
            // subtree. For example, root A with children B and C fills rows 0, 1 and 2, and the
            // next root goes to row 3.
            index = expandNextLevel(index, root, searchChild);
        }
        this.getView().updateView();
        // Expands the whole tree and preselects the first row.
        treeEntry.setCollapse(false);
        treeEntry.selectRows(0);
    }

    /**
     * 递归设置下级
     *
     * @return 最后写入的行号
     */
    private int expandNextLevel(int index, DynamicObject parent, Map<Long, TreeSet<DynamicObject>> searchChild) {
        // A node with no children returns the index unchanged.
        if (searchChild.containsKey(parent.getLong("id"))) {
            TreeSet<DynamicObject> childrenMap = searchChild.get(parent.getLong("id"));
            for (DynamicObject child : childrenMap) {
                ++index;
                DynamicObject rowObj = this.getModel().getEntryRowEntity(ENTRY_ENTITY, index);
                rowObj.set("number", child.get("number"));
                rowObj.set("name", child.get("name"));
                rowObj.set("id", child.get("id"));
                // pid links the row to its parent's id, which builds the grid's hierarchy.
                rowObj.set("pid", parent.get("id"));
                index = expandNextLevel(index, child, searchChild);
            }
        }
        return index;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_OK.equals(key)) {
            TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl(ENTRY_ENTITY);
            // With several rows selected, only the first is returned.
            if (treeEntry.getSelectRows().length == 0) {
                this.getView().returnDataToParent(null);
            } else {
                this.getView().returnDataToParent(getModel().getEntryRowEntity(ENTRY_ENTITY, treeEntry.getSelectRows()[0]));
            }
            this.getView().close();
        }
    }

    public String getDimNum() {
        // The dimension number comes from the "dim" custom parameter passed by the opening form.
        return this.getFormCustomParam(DIM_NAME).toString();
    }
}
