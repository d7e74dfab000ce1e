/*
 * Shows the organisation tree under a chosen entity for one scenario, year and period in the left
 * tree grid, and can build a second tree for a target year and period in the right panel, then
 * highlight rows that differ between the two. On new data the saved user selections are loaded,
 * the right panel is shown or hidden, and the source tree is built. Changing a source field
 * rebuilds the left tree. Changing a target field toggles the right panel and may build the right
 * tree. The compare button builds the right tree and colours its differences. Both trees use the
 * same field names, and the right one adds a "_target" suffix, which the comparison relies on to
 * pair rows by org id.
 */
package kd.fi.bcm.formplugin.dimension;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ClientActions;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.builder.ListRowStyleBuilder;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.formplugin.util.TreeEntryEntityUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

/**
 * @Description : 组织版本比较
 */
public class OrgVersionComparePlugin extends AbstractBaseListPlugin implements HyperLinkClickListener {

    /**
     * Entry key of the left (source) tree grid; its row fields carry no suffix.
     */
    private static final String ORG_ENTITY = "treeentryentity";
    /**
     * Entry key of the right (target) tree grid; every row field name ends in "_target".
     */
    private static final String ORG_ENTITY_TARGET = "treeentryentity_target";

    /**
     * Fields whose member F7 allows only leaf members.
     */
    private static final List<String> DIM_KEYS = Lists.newArrayList("scenario", "year", "period");
    /**
     * Fields filled from the user's saved selection when the form is created.
     */
    private static final List<String> USER_SELECT_KEYS = Lists.newArrayList("entity", "scenario", "year", "period");
    /**
     * The entity F7 is registered as non-leaf, so parent organisations can be picked as the tree
     * root.
     */
    private static final List<String> NO_LEAF_KEYS = Lists.newArrayList("entity");

    @Override
    public void initialize() {
        super.initialize();

        // Maps each F7 field key to its selection type; the target year and period are not listed
        // here because onGetControl builds their F7 itself.
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        asMapF7toType(DIM_KEYS, SingleF7TypeEnum.LEAF, map);
        asMapF7toType(NO_LEAF_KEYS, SingleF7TypeEnum.NOLEAF, map);
        initSingleMemberF7(map);

        // 注册对比维度的自定义控件
        getPlugin().getView().addCustomControls(new String[]{"year_target", "period_target"});
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Only the source grid gets the hyperlink listener.
        TreeEntryGrid treeEntry = this.getControl(ORG_ENTITY);
        treeEntry.addHyperClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Selections are restored first so that the panel check and the tree query below read
        // filled values.
        refreshBillByUserSelect(USER_SELECT_KEYS, true);
        showOrHideTargetCompareView();
        buildTreeEntry(ORG_ENTITY);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // 被比较方的组织改变了,树节点刷新
        String key = e.getProperty().getName();
        // A change to any source field rebuilds only the left tree; the right tree and any earlier
        // highlighting are not redone here.
        if ("entity".equals(key) || "scenario".equals(key) || "year".equals(key) || "period".equals(key)) {
            buildTreeEntry(ORG_ENTITY);
        }

        if ("year_target".equals(key) || "period_target".equals(key)) {
            // The right tree is built only when both target year and period are set, which is also
            // when the panel is visible.
            boolean isShow = showOrHideTargetCompareView();
            if (isShow) {
                // 对比的时候,需要单独只增加对比组织结构树
                buildTreeEntry(ORG_ENTITY_TARGET);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKey = evt.getItemKey();

        if ("btn_compare".equals(itemKey)) {
            // 重新构造树, 跟进对比维度值刷新树
            DynamicObject dyEntity = (DynamicObject) getModel().getValue("entity");
            DynamicObject dyYear = (DynamicObject) getModel().getValue("year");
            DynamicObject dyPeriod = (DynamicObject) getModel().getValue("period");
            DynamicObject dyScene = (DynamicObject) getModel().getValue("scenario");
            Object yearTarget = getModel().getValue("year_target");
            Object periodTarget = getModel().getValue("period_target");
            // All source values and both targets must be set under a saved model; if only a source
            // value is missing, nothing happens and no message is shown.
            if (getModelId() > 0 && dyEntity != null && dyYear != null && dyPeriod != null && dyScene != null && yearTarget != null && periodTarget != null) {
                // The right tree is rebuilt before comparing, but the left tree is not, so the
                // comparison uses whatever rows the left grid already holds.
                buildTreeEntry(ORG_ENTITY_TARGET);
                compareAndMarkColor();
            } else if (yearTarget == null || periodTarget == null) {
                getView().showTipNotification(ResManager.loadKDString("请选择对比的财年和期间。", "OrgVersionComparePlugin_2", "fi-bcm-formplugin", new Object[0]));
            }

        } else if ("btn_refresh".equals(itemKey)) {
            buildTreeEntry(ORG_ENTITY);
        }
    }

    @Override
    protected Map<String, Object> getF7CustomData(String f7Key) {
        // The entity picker gets the current year, period and scenario; a key is left out when its
        // value is null, and the period id is read through UserSelectUtil instead of the model.
        if ("entity".equals(f7Key)) {
            Map<String, Object> customData = new HashMap<>(16);
            DynamicObject yearDy = (DynamicObject) getModel().getValue("year");
            String periodId = UserSelectUtil.getF7SelectId(getView(), "period");
            DynamicObject scenarioDy = (DynamicObject) getModel().getValue("scenario");

            if (yearDy != null) {
                customData.put("yearNum", yearDy.getString("number"));
                customData.put("yearId", yearDy.getLong("id"));
            }
            if (periodId != null) {
                customData.put("periodId", periodId);
            }
            if (scenarioDy != null) {
                customData.put("scenarioId", scenarioDy.getLong("id"));
            }
            // 附加数据
            customData.put("isContainShare", true);
            customData.put("disableRateCls", true);
            customData.put("selectMemberCheckPerm", false);
            customData.put("org_fuzzySearch_flag", 1);

            return customData;
        } else {
            return Collections.emptyMap();
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        String key = e.getKey();
        // Builds custom F7 controls for the target fields registered in initialize.
        if (key.endsWith("_target")) {
            // 设置对比维度F7
            String dimKey = key.split("_")[0];
            Dimension dim = new SchemeContext(getModelId()).getDimensionByNumber(dimKey);
            // If no dimension matches, neither a control is set nor the parent handler is called.
            if (dim != null) {
                BasedataEditSingleMemberF7 sf7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(getView(), getModel(), getModelId(), dim.getId(), key, this, false, SingleF7TypeEnum.LEAF);
                sf7.setF7title(ResManager.loadKDString("成员选择", "OrgVersionComparePlugin_1", "fi-bcm-formplugin", new Object[0]));
                sf7.setDisplayAllFyOrPeriodMemb(false);

                // 需要过滤CurrentYear, LastYear, CurrentPeriod, LastPeriod等系统维度值
                sf7.addBeforeF7SelectListener(this);
                e.setControl(sf7);
            }
        } else {
            super.onGetControl(e);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);
        // Every single-member F7 is limited to the current model; the fiscal-year and period trees
        // also drop the listed system members.
        if (e.getSource() instanceof BasedataEditSingleMemberF7) {
            String entity = ((BasedataEditSingleMemberF7) e.getSource()).getEntity();
            e.getCustomQFilters().add(new QFilter("model.id", "=", getModelId()));

            if ("bcm_fymembertree".equals(entity)) {
                // 财年和期间中不展示系统维度值
                e.getCustomQFilters().add(new QFilter("number", "not in", Lists.newArrayList("LastYear", "CurrentYear")));

            } else if ("bcm_periodmembertree".equals(entity)) {
                e.getCustomQFilters().add(new QFilter("number", "not in", Lists.newArrayList("LastPeriod", "CurrentPeriod", "LastPeriodX")));

            }
        }
    }

    /**
     * 构建组织树,支持被比较树和对比树生成
     */
    private void buildTreeEntry(String treeKey) {
        // The tree is treated as the target one only for the exact target key; any other key
        // builds the source tree.
        boolean isTarget = treeKey.equals(ORG_ENTITY_TARGET);
        TreeEntryGrid treeEntry = this.getControl(treeKey);

        // 重置数据
        this.getModel().deleteEntryData(treeKey);

        DynamicObjectCollection members = queryTreeMembers(isTarget);

        if (members.size() == 0) {
            return;
        }
        // 查询统计数据
        DynamicObjectCollection treeNodes = queryOrgCountInfo(members, treeKey);
        List<String> properties = getProperties(treeKey);
        // The first member's level is passed as the top level of the tree.
        int parentLevel = members.get(0).getInt("level");

        TreeEntryEntityUtil.createCompleteTreeEntryForOrgVersionView(this.getView(), treeNodes, properties, String.valueOf(parentLevel), treeKey);
        treeEntry.setCollapse(false);
        treeEntry.selectRows(0);
        this.getView().updateView(treeKey);
    }

    /**
     * 查询树成员
     */
    private DynamicObjectCollection queryTreeMembers(boolean isTarget) {
        DynamicObject dyEntity = (DynamicObject) this.getModel().getValue("entity");
        DynamicObject dyScene = (DynamicObject) this.getModel().getValue("scenario");
        // Both trees use the same entity and scenario and differ only in year and period.
        DynamicObject dyYear = (DynamicObject) this.getModel().getValue(isTarget ? "year_target" : "year");
        DynamicObject dyPeriod = (DynamicObject) this.getModel().getValue(isTarget ? "period_target" : "period");

        // Any missing value gives an empty collection, which buildTreeEntry treats as an empty
        // tree.
        if (dyEntity == null || dyYear == null || dyPeriod == null || dyScene == null) {
            return new DynamicObjectCollection();
        }

        long orgId = dyEntity.getLong("id");
        // 加载的数据没有考虑版本,所以要结合版本进行过滤
        DynamicObjectCollection members = OrgServiceHelper.getAllOrgChildren(getModelId(), orgId, true);
        if (members.size() == 0) {
            return new DynamicObjectCollection();
        }

        FilterOrgStructParam param = new FilterOrgStructParam(getModelId(), dyScene.getLong("id"), dyYear.getString("number"), dyPeriod.getLong("id"));
        // The filtered collection is returned after this call, so the call narrows members in
        // place to the structure for the scenario, year and period.
        EntityVersioningUtil.filterOrgsByMergeStruct(param, members);

        return members;
    }

    /**
     * 加载组织的子节点数和后代节点数信息
     */
    private DynamicObjectCollection queryOrgCountInfo(DynamicObjectCollection orgList, String treeKey) {
        boolean isTarget = treeKey.equals(ORG_ENTITY_TARGET);
        DynamicObjectCollection result = new DynamicObjectCollection();
        // Row type of the target grid, used to create the new rows.
        EntryType entityType = (EntryType) this.getModel().getDataEntityType().getAllEntities().get(treeKey);

        // Groups orgs by parent id; the LinkedHashMap keeps parents in the order they were first
        // seen.
        Map<Long, List<DynamicObject>> parentWithChildrenMap = new LinkedHashMap<>(16);
        for (DynamicObject org : orgList) {
            long parentId = org.getLong("parentid");
            List<DynamicObject> childrenNodeList = parentWithChildrenMap.getOrDefault(parentId, new ArrayList<>(10));
            childrenNodeList.add(org);
            parentWithChildrenMap.put(parentId, childrenNodeList);
        }

        // For each parent: the number of direct children and the number of all descendants.
        Map<Long, Pair<Integer, Integer>> countPairMap = new HashMap<>(16);
        for (Map.Entry<Long, List<DynamicObject>> entry : parentWithChildrenMap.entrySet()) {
            long pId = entry.getKey();
            int directCount = entry.getValue().size();

            AtomicInteger allCount = new AtomicInteger(0);
            getAllChildrenCount(pId, parentWithChildrenMap, allCount);
            countPairMap.put(pId, Pair.onePair(directCount, allCount.get()));
        }

        for (DynamicObject org : orgList) {
            DynamicObject rowObj = new DynamicObject(entityType);
            long orgId = org.getLong("id");
            Pair<Integer, Integer> countPair = countPairMap.get(orgId);
            // Orgs that are no one's parent have no entry, so their count fields stay unset.
            if (countPair != null) {
                rowObj.set(isTarget ? "directcount_target" : "directcount", countPair.p1);
                rowObj.set(isTarget ? "allcount_target" : "allcount", countPair.p2);
            }

            // Copies the five org columns, adding the "_target" suffix for the right tree so the
            // names match its fields.
            for (String col : getOrgProperties()) {
                if (isTarget) {
                    rowObj.set(col + "_target", org.get(col));
                } else {
                    rowObj.set(col, org.get(col));
                }
            }

            result.add(rowObj);
        }

        return result;
    }

    /**
     * Counts each child, then each grandchild, then recurses into the grandchild for deeper
     * levels. Example: A has children B and C, B has child D, and D has child E. B adds 1, D adds
     * 1, recursing into D adds E for 1 more, and C adds 1, giving 4.
     */
    private void getAllChildrenCount(long pId, Map<Long, List<DynamicObject>> parentWithChildrenMap, AtomicInteger allCount) {

        List<DynamicObject> childrenList = parentWithChildrenMap.getOrDefault(pId, new ArrayList<>(10));
        for (DynamicObject child : childrenList) {
            allCount.incrementAndGet();

            long childId = child.getLong("id");
            List<DynamicObject> childrenNodeList = parentWithChildrenMap.getOrDefault(childId, new ArrayList<>(10));
            for (DynamicObject children : childrenNodeList) {
                allCount.incrementAndGet();
                getAllChildrenCount(children.getLong("id"), parentWithChildrenMap, allCount);
            }
        }
    }

    /**
     * Source columns copied from each queried org into a grid row.
     */
    public List<String> getOrgProperties() {
        List<String> properties = new ArrayList<>(20);
        properties.add("id");
        properties.add("number");
        properties.add("name");
        properties.add("level");
        properties.add("parentid");
        return properties;
    }

    /**
     * Column names passed to the tree builder; they must match the grid's field names, with the
     * suffixed list used for the target grid.
     */
    private List<String> getProperties(String treeKey) {
        if (ORG_ENTITY.equals(treeKey)){
            return Arrays.asList("id", "parentid", "number", "name", "level", "directcount", "allcount");
        }
        return Arrays.asList("id_target", "parentid_target", "number_target", "name_target", "level_target", "directcount_target", "allcount_target");
    }


    private boolean showOrHideTargetCompareView() {
        Object yearTarget = getModel().getValue("year_target");
        Object periodTarget = getModel().getValue("period_target");

        SplitContainer container = this.getControl("splitcontainerap");
        // The right panel is shown only when both target values are set; otherwise it is hidden.
        boolean isShow = yearTarget != null && periodTarget != null;
        container.hidePanel(SplitDirection.right, !isShow);

        return isShow;
    }

    private void compareAndMarkColor() {
        DynamicObjectCollection sourceTree = this.getModel().getEntryEntity(ORG_ENTITY);
        DynamicObjectCollection targetTree = this.getModel().getEntryEntity(ORG_ENTITY_TARGET);

        // 比较,标记颜色
        Map<Long, DynamicObject> sourceMap = sourceTree.stream().collect(Collectors.toMap(r -> r.getLong("id"), r -> r));
        // 存放差异行的索引
        List<Integer> targetDiffRowIndex = new ArrayList<>(10);
        // A target row is marked when its org is absent from the source tree, or when the name,
        // direct count or descendant count differs. Example: source has 3 direct children and
        // target has 4, so the row is marked.
        for (int i = 0; i < targetTree.size(); i++) {
            DynamicObject target = targetTree.get(i);
            DynamicObject source = sourceMap.get(target.getLong("id_target"));
            if (source != null) {
                String sourceName = source.getString("name");
                int sourceDirectCount = source.getInt("directcount");
                int sourceAllCount = source.getInt("allcount");

                String targetName = target.getString("name_target");
                int targetDirectCount = target.getInt("directcount_target");
                int targetAllCount = target.getInt("allcount_target");

                if (!sourceName.equals(targetName) || (sourceDirectCount != targetDirectCount) || (sourceAllCount != targetAllCount)) {
                    targetDiffRowIndex.add(i);
                }
            } else {
                targetDiffRowIndex.add(i);
            }

        }
        setColorRow(ORG_ENTITY_TARGET, targetDiffRowIndex);

        // 被对比方
        Map<Long, DynamicObject> targetMap = targetTree.stream().collect(Collectors.toMap(r -> r.getLong("id_target"), r -> r));
        List<Integer> sourceDiffRowIndex = new ArrayList<>(10);
        for (int i = 0; i < sourceTree.size(); i++) {
            DynamicObject source = sourceTree.get(i);
            DynamicObject target = targetMap.get(source.getLong("id"));
            if (target != null) {
                String sourceName = source.getString("name");
                int sourceDirectCount = source.getInt("directcount");
                int sourceAllCount = source.getInt("allcount");

                String targetName = target.getString("name_target");
                int targetDirectCount = target.getInt("directcount_target");
                int targetAllCount = target.getInt("allcount_target");

                if (!sourceName.equals(targetName) || (sourceDirectCount != targetDirectCount) || (sourceAllCount != targetAllCount)) {
                    sourceDiffRowIndex.add(i);
                }
            } else {
                sourceDiffRowIndex.add(i);
            }

        }
        setColorRow(ORG_ENTITY, sourceDiffRowIndex);

    }

    private void setColorRow(String entityKey, List<Integer> diffIndex) {
        // With nothing to mark, no style call is sent to the client.
        if (diffIndex == null || diffIndex.isEmpty()) {
            return;
        }
        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        ListRowStyleBuilder rowStyleBuilder = ClientActions.createRowStyleBuilder();
        // The indexes are positions in the entry collection and are used as grid row indexes.
        rowStyleBuilder.setRows(diffIndex.stream().mapToInt(i -> i).toArray());
        rowStyleBuilder.setBackColor("#ffd52e");
        rowStyleBuilder.buildStyle();
        rowStyleBuilder.build();
        rowStyleBuilder.invokeControlMethod(proxy, entityKey);
    }
}
