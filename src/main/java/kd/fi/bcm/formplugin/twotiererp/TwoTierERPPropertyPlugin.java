/*
 * Shows the model's dimensions as the left tree and loads the members of the selected dimension as
 * a hierarchical source entry. It adds range, dimension and source columns to the target entry.
 * Clicking a dimension node stores its id under CURRENT_DIM and reloads both the source and target
 * entries. Source rows are written depth first, each root followed by its subtree, with siblings
 * sorted by sequence, and each row carries its parent id so the tree grid can nest it.
 */
package kd.fi.bcm.formplugin.twotiererp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.fi.bcm.business.erp.TwoTierERPHelper;
import kd.fi.bcm.business.page.model.ComboEditElement;
import kd.fi.bcm.business.page.model.entry.DynamicEntry;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.twotier.ERPModuleEnum;
import kd.fi.bcm.formplugin.util.TreeEntryEntityUtil;

public class TwoTierERPPropertyPlugin extends TwoTierERPNormalPlugin {

    /**
     * Page-cache key for the id of the dimension node currently selected in the left tree.
     */
    public final static String CURRENT_DIM = "currentDim";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Stored before the reloads, which depend on the selected dimension.
        this.getPageCache().put(CURRENT_DIM, evt.getNodeId().toString());
        initSrcEntryData();
        initTarEntryData();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    protected void initSrcEntryData() {
        this.getModel().deleteEntryData("srcentryentity");
        ERPModuleEnum byIndex = ERPModuleEnum.getByIndex(this.getFormCustomParam("module_index").toString());
        QFilter qFilter = new QFilter("model", "=", Long.valueOf(getModelId()));
        //查询原表
        qFilter.and("dimension", "=", Long.valueOf(Long.parseLong(getFocusNodeId())));
        DynamicObjectCollection datas = QueryServiceHelper.query(byIndex.getEntity(), "id,parentid,dseq,number,name", qFilter.toArray());
        // With no members the source grid stays empty after the delete above.
        if (!datas.isEmpty()) {
            addEntryRow(datas, byIndex);
        }
    }

    @Override
    protected void addDefaultProperty(List<String> properties) {
        // The special columns are appended after the properties already in the list.
        properties.addAll(getSpecialProp());
    }

    @Override
    protected void addDefaultValue(DynamicObject data, List<Object> mcRowData, boolean showDataType) {
        // Default target values are added in the same order that getSpecialProp lists the columns:
        // the range index for ONLY, the focused dimension's number, then an empty source.
        mcRowData.add(String.valueOf(RangeEnum.ONLY.getIndex()));//范围
        String focusNodeId = getFocusNodeId();
        String dimnum = MemberReader.getDimensionNumById(Long.parseLong(focusNodeId));
        mcRowData.add(dimnum);//维度
        mcRowData.add("");//来源属性
    }


    @Override
    protected void addEntryRow(DynamicObjectCollection datas, ERPModuleEnum byIndex) {
        TreeEntryGrid treeEntry = this.getControl("srcentryentity");
        // Creates one row per member up front; the loops below fill them in depth-first order.
        this.getModel().batchCreateNewEntryRow("srcentryentity", datas.size());

        List<DynamicObject> roots = new ArrayList(10);
        Comparator<DynamicObject> seqComparator = TreeEntryEntityUtil.getSeqComparator();
        Map<Long, TreeSet<DynamicObject>> searchChild = new HashMap();

        // 按父节点分组，子节点按序号排序
        for (DynamicObject memb : datas) {
            // A parent id of 0 marks a top-level member.
            if (memb.getLong(PARENT_ID) == 0L) {
                roots.add(memb);
            }

            long parent = memb.getLong(PARENT_ID);
            if (parent != 0L) {
                TreeSet<DynamicObject> treeSet = searchChild.get(parent);
                if (treeSet != null) {
                    treeSet.add(memb);
                    continue;
                }

                // Siblings are kept in a TreeSet ordered by sequence; two siblings the comparator
                // rates as equal keep only the first.
                TreeSet<DynamicObject> children = new TreeSet(seqComparator);
                children.add(memb);
                searchChild.put(parent, children);
            }
        }

        // index holds the last row filled. expandNextLevel returns the last row of the subtree, so
        // the next root follows it. Example: root A with children B and C fills rows 0, 1 and 2,
        // and the next root goes to row 3.
        int index = -1;
        for (DynamicObject root : roots) {
            ++index;
            DynamicObject rowObj = this.getModel().getEntryRowEntity("srcentryentity", index);
            rowObj.set(SRC_PREFIX + NUMBER, root.get(NUMBER));
            rowObj.set(SRC_PREFIX + NAME, root.get(NAME));
            rowObj.set(SRC_PREFIX + ID, root.get(ID));
            rowObj.set(ID, root.get(ID));
            // pid 0 puts roots at the top level of the tree grid; child rows get their parent's id
            // in expandNextLevel.
            rowObj.set("pid", 0L);
            index = this.expandNextLevel(index, root, searchChild);
        }

        this.getView().updateView();
        // Opens every level of the tree grid and selects the first row.
        treeEntry.setCollapse(false);
        treeEntry.selectRows(0);
    }

    private int expandNextLevel(int index, DynamicObject parent, Map<Long, TreeSet<DynamicObject>> searchChild) {
        if (searchChild.containsKey(parent.getLong("id"))) {
            // Recurses into each child before moving to the next sibling, so every subtree
            // occupies consecutive rows.
            TreeSet<DynamicObject> childrenMap = (TreeSet) searchChild.get(parent.getLong("id"));

            for (DynamicObject child : childrenMap) {
                ++index;
                DynamicObject rowObj = this.getModel().getEntryRowEntity("srcentryentity", index);
                rowObj.set(SRC_PREFIX + NUMBER, child.get(NUMBER));
                rowObj.set(SRC_PREFIX + NAME, child.get(NAME));
                rowObj.set(SRC_PREFIX + ID, child.get(ID));
                rowObj.set(ID, child.get(ID));
                rowObj.set("pid", parent.get(ID));
                index = this.expandNextLevel(index, child, searchChild);
            }
        }

        return index;
    }


    @Override
    public void initLeftTree() {
        super.initLeftTree();
        TreeView treeView = this.getControl("treeviewap");
        //查询体系下的维度
        QFilter modelFilter = new QFilter("model", "=", Long.valueOf(getModelId()));
        // Dimensions are ordered by dseq, and the first one becomes the default selection.
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), "bcm_dimension", "id,number", modelFilter.toArray(), "dseq");
        this.getPageCache().put(CURRENT_DIM, dcs.get(0).getString("id"));
        treeView.focusNode(new TreeNode("0", dcs.get(0).getString("id"), ""));
    }

    @Override
    protected void addElementByProps(DynamicEntry srcEntry, DynamicEntry tarEntry, ERPModuleEnum byIndex) {
        super.addElementByProps(srcEntry, tarEntry, byIndex);
        List<String> specialProps = getSpecialProp();

        for (String prop : specialProps) {
            // Range stays editable. Dimension and source are locked in new, edit and view states,
            // and source is not mandatory.
            if (prop.equals(TAR_PREFIX + "range")) {//范围
                ComboEditElement tarElement = new ComboEditElement(prop, ResManager.loadKDString("范围", "GroupMemMapSheetHandel_10", "fi-bcm-formplugin"), TwoTierERPHelper.getRangeComboItems());
                tarEntry.addElement(tarElement);
            } else if (prop.equals(TAR_PREFIX + "dim")) {//维度
                ComboEditElement tarElement = new ComboEditElement(prop, ResManager.loadKDString("维度", "DmVariableTypeEnum_4", "fi-bcm-common"), TwoTierERPHelper.getDimComboItems(getModelId()));
                tarElement.setLock("new,edit,view");
                tarEntry.addElement(tarElement);
            } else if (prop.equals(TAR_PREFIX + "from")) {  //来源属性
                ComboEditElement tarElement = new ComboEditElement(prop, ResManager.loadKDString("来源", "DIDataHandleService_13", "fi-bcm-business"), TwoTierERPHelper.getPropertySourceComboItems());
                tarElement.setLock("new,edit,view");
                tarEntry.addElement(tarElement);
                tarElement.setMustinput(false);
            }
        }
    }

    @Override
    protected List<String> getSpecialProp() {
        // This order fixes the column order that addDefaultValue follows when it fills default
        // values.
        return Arrays.asList(TAR_PREFIX + "range", TAR_PREFIX + "dim", TAR_PREFIX + "from");
    }
}
