/*
 * Form plugin for a transfer page with three parts: a catalog tree, a source grid listing records
 * under the focused node, and a target grid of rows the user picks. Data moves between page opens
 * through the parent view's page cache, under keys made of an entry or tree name plus the module
 * index; on open each key is read and then removed, and on close the current tree, focus, source
 * and target lists are written back. The right and left buttons copy rows into the target grid or
 * remove them. Removed required rows are remembered so later task results leave them out.
 * prepareData may start a background task, whose callback merges its rows into the required-row
 * cache and reloads the target grid.
 */
package kd.fi.bcm.formplugin.twotiererp;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.erp.TwoTierERPHelper;
import kd.fi.bcm.business.erp.model.ERPModuleData;
import kd.fi.bcm.business.page.model.ComboEditElement;
import kd.fi.bcm.business.page.model.DateTimeEditElement;
import kd.fi.bcm.business.page.model.DecimalEditElement;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.business.page.model.entry.DynamicEntry;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.twotier.ERPModuleEnum;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.batch.BatchInsertService;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

/**
 * Subclasses adjust it through the hook methods addDefaultProperty, addDefaultValue, showDataType
 * and getSpecialProp, which all do nothing or return empty or false here.
 */
public class TwoTierERPNormalPlugin extends AbstractBaseFormPlugin implements DynamicPage, TreeNodeClickListener{
    /**
     * Key of the form custom parameter whose value picks the ERPModuleEnum; the same value is
     * appended to every parent-cache key, so each module keeps its own cached lists.
     */
    protected static final String MODULE_INDEX = "module_index";
    protected static final String CURRENT_DIM = "currentDim";
    protected static final String TREEVIEW_AP = "treeviewap";
    protected static final String SRC_ENTRY_ENTITY = "srcentryentity";
    protected static final String TAR_ENTRY_ENTITY = "tarentryentity";
    /**
     * Parent-cache key prefix for rows that must appear in the target grid; initTarEntryData reads
     * it and closedCallBack rewrites it.
     */
    protected static final String NECESSARY_ENTRY_ENTITY = "necessary_entry_entity";
    /**
     * Parent-cache key prefix for the set of row keys the user removed from the target grid;
     * closedCallBack leaves these keys out of task results.
     */
    protected static final String NECESSARY_ENTRY_ENTITY_DELETE = "necessary_entry_entity_delete";
    /**
     * In this page's cache it holds the flat tree list as JSON, which initSrcEntryData needs; in
     * the parent cache, with the module index appended, it keeps that list between opens.
     */
    protected static String TREELIST = "treelist";
    protected static String SRC_PREFIX = "src";
    protected static String TAR_PREFIX = "tar";
    protected static String ID = "id";
    protected static String NUMBER = "number";
    protected static String NAME = "name";
    protected static String PARENT_ID = "parentid";
    protected static String PARENT = "parent";
    /**
     * Parent-cache key prefix for the focused tree node id, restored by initLeftTree.
     */
    protected static String FOCUS_NODE = "treeview_ap_focus";
    protected static String BTN_LEFT = "btn_left";
    protected static String BTN_RIGHT = "btn_right";
    /**
     * Set once the target grid has been loaded, so cacheTarEntry still writes an empty list when
     * the user has removed every row.
     */
    protected static String FINISH_TARENTRY = "finish_tarentry";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The click listener is added only when the form has this tree control.
        TreeView treeView = getControl(TREEVIEW_AP);
        if (treeView != null) {
            treeView.addTreeNodeClickListener(this);
        }
        addClickListeners(BTN_LEFT, BTN_RIGHT);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // The parent's cached source list is removed during the first load, so each click queries
        // records again for the newly focused node and its descendants.
        initSrcEntryData();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The order matters: the grid columns must exist before rows are added, and
        // initSrcEntryData reads the tree list and focus node that initLeftTree sets up.
        super.afterCreateNewData(e);
        buildEntryEntity();//设置分录实体
        initLeftTree();
        initSrcEntryData();
        initTarEntryData();
    }

    /**
     * Required rows are added before the cached target rows, and both pass through one key set, so
     * when a cached row has the same key as a required row the required row is kept. The cached
     * target list is used once and then removed.
     */
    protected void initTarEntryData() {
        getModel().deleteEntryData(TAR_ENTRY_ENTITY);
        IPageCache parentCache = getView().getParentView().getPageCache();
        ERPModuleEnum byIndex = ERPModuleEnum.getByIndex(getFormCustomParam(MODULE_INDEX).toString());
        List<Map<String, Object>> datas = new ArrayList<>(10);
        Set<String> ids = new HashSet<>(16);
        // The required-row cache is optional; an absent or empty value adds nothing.
        if (StringUtils.isNotEmpty(parentCache.getBigObject(NECESSARY_ENTRY_ENTITY + byIndex.getIndex()))){
            List<Map<String, Object>> ness = SerializationUtils.fromJsonStringToList(parentCache.getBigObject
                    (NECESSARY_ENTRY_ENTITY + byIndex.getIndex()), Map.class);
            ness.forEach(data -> {
                if (!data.isEmpty()) {
                    addNewData(data, byIndex, ids, datas);
                }
            });
        }
        if (StringUtils.isNotEmpty(parentCache.getBigObject(TAR_ENTRY_ENTITY + byIndex.getIndex()))){
            for (Map<String, Object> objectMap : SerializationUtils.fromJsonStringToList(parentCache.getBigObject
                    (TAR_ENTRY_ENTITY + byIndex.getIndex()), Map.class)) {
                addNewData(objectMap, byIndex, ids, datas);
            }
        }
        if (!datas.isEmpty()){
            refreshEntry(TAR_ENTRY_ENTITY, datas);
        }
        // The cached target list is dropped after it is read; beforeClosed writes a fresh one
        // through cacheTarEntry.
        getView().getParentView().getPageCache().removeBigObject(TAR_ENTRY_ENTITY + byIndex.getIndex());
        getView().getPageCache().put(FINISH_TARENTRY, "true");
    }

    /**
     * Set.add returns false for a key that was already seen, so only the first map with a given
     * key is added to datas.
     */
    private static void addNewData(Map<String, Object> data, ERPModuleEnum byIndex, Set<String> ids, List<Map<String, Object>> datas) {
        String unique = getUniqueKey(data, byIndex);
        if (ids.add(unique)){
            datas.add(data);
        }
    }

    /**
     * Each map must hold a non-null tarid. For member and property modules the range is appended,
     * so one member may appear once for each range; for example tarid 101 with tarrange 10 gives
     * "101,10", while other modules give "101".
     */
    private static String getUniqueKey(Map<String, Object> data, ERPModuleEnum byIndex) {
        String unique = data.get(TAR_PREFIX + ID).toString();
        if (byIndex == ERPModuleEnum.DIM_MEMBER || byIndex == ERPModuleEnum.DIM_PROPERTY){
            unique += "," + data.get(TAR_PREFIX + "range");
        }
        return unique;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Right button: copies the selected source rows into the target grid, except those whose
        // key is already there.
        if (BTN_RIGHT.equals(key)){
            EntryGrid treeGrid = getControl(SRC_ENTRY_ENTITY);
            int[] selectRows = treeGrid.getSelectRows();
            if (selectRows.length == 0){
                return;
            }
            ERPModuleEnum byIndex = ERPModuleEnum.getByIndex(getFormCustomParam(MODULE_INDEX).toString());
            List<String> properties = getProperties(byIndex);
            List<DynamicObject> datas = new ArrayList<>(selectRows.length);
            for (int row : selectRows){
                // Selected indexes that have no row entity are skipped.
                if (getModel().getEntryRowEntity(SRC_ENTRY_ENTITY, row) != null){
                    datas.add(getModel().getEntryRowEntity(SRC_ENTRY_ENTITY, row));//获取选中的行数据
                }
            }
            DynamicObjectCollection entity = getModel().getEntryEntity(TAR_ENTRY_ENTITY);
            // Keys of the rows already in the target grid. Modules ordered before DIM_MEMBER use
            // the id alone; the others use id plus range, in the same form that getUniqueKey
            // builds.
            Set<String> exists = entity.stream().map(d -> {
                //如果要同步的类型小于member
                if (byIndex.getIndex() < ERPModuleEnum.DIM_MEMBER.getIndex()){
                    return d.getString(TAR_PREFIX + ID);
                }
                return d.getString(TAR_PREFIX + ID) + "," + d.getString(TAR_PREFIX + "range");
            }).collect(Collectors.toSet());
            // Column order is tarid, then "tar" plus each module property, then any columns a
            // subclass adds in addDefaultProperty; each value array below must follow this order.
            BatchInsertService<DynamicObject> bs= new BatchInsertService<>(TAR_ENTRY_ENTITY, properties.toArray(new String[0]));
            bs.batchCreateNewEntryRow(getView(), datas, data -> {
                List<Object> mcRowData = new ArrayList<>(10);
                // A source row has no range of its own, so for member-level modules its key uses
                // the range value of RangeEnum.VALUE_10. A target row with that id and that range
                // therefore counts as a duplicate.
                String rowKey = byIndex.getIndex() < ERPModuleEnum.DIM_MEMBER.getIndex() ? data.getString(SRC_PREFIX + ID)
                        : data.get(SRC_PREFIX + ID) + "," + RangeEnum.VALUE_10.getValue();
                // For a row already in the target grid, an empty array is returned and no values
                // are collected.
                if (!exists.contains(rowKey)) {
                    // The first props.length + 1 columns are filled by removing the "tar" prefix
                    // and reading the source field with "src" added, so "tarnumber" becomes
                    // "number", which is read from "srcnumber". Later columns are left to
                    // addDefaultValue.
                    IntStream.range(0, byIndex.getProps().length + 1).forEach(ind -> mcRowData.add(data.get(SRC_PREFIX + properties.get(ind).substring(TAR_PREFIX.length()))));
                    addDefaultValue(data, mcRowData, showDataType());
                }
                return mcRowData.toArray();
            });
        }else if (BTN_LEFT.equals(key)){
            // Left button: removes the selected target rows.
            EntryGrid treeGrid = getControl(TAR_ENTRY_ENTITY);
            int[] selectRows = treeGrid.getSelectRows();
            if (selectRows.length == 0){
                return;
            }
            // This must run before deleteEntryRows, because dealSelectRows reads the rows at the
            // selected indexes.
            dealSelectRows(selectRows);
            getModel().deleteEntryRows(TAR_ENTRY_ENTITY, selectRows);
        }
    }

    /**
     * 左边的行删除之后要在必填数据里面删除
     * @param selectRows
     */
    protected void dealSelectRows(int[] selectRows) {
        ERPModuleEnum byIndex = ERPModuleEnum.getByIndex(getFormCustomParam(MODULE_INDEX).toString());
        String cache = getParentView().getPageCache().getBigObject(NECESSARY_ENTRY_ENTITY + byIndex.getIndex());
        if (cache != null){
            Set<String> rows = new HashSet<>();
            List<Map<String, Object>> ness = SerializationUtils.fromJsonStringToList(cache, Map.class);
            Set<String> keys = new HashSet<>(16);
            ness.forEach(data -> {
                String unique = getUniqueKey(data, byIndex);
                keys.add(unique);
            });
            for (int selectRow : selectRows){
                DynamicObject rowEntity = getModel().getEntryRowEntity(TAR_ENTRY_ENTITY, selectRow);
                if (byIndex != ERPModuleEnum.DIM_MEMBER && byIndex != ERPModuleEnum.DIM_PROPERTY){
                    if (keys.contains(rowEntity.getString(TAR_PREFIX + ID))){
                        rows.add(rowEntity.get(TAR_PREFIX + ID).toString());
                    }
                }else {
                    if (StringUtils.isNotEmpty(rowEntity.getString(TAR_PREFIX + "from"))) {
                        rows.add(rowEntity.get(TAR_PREFIX + ID) + "," + rowEntity.get(TAR_PREFIX + "range"));
                    }
                }
            }
            // The keys are stored as a JSON set; closedCallBack reads them to leave those rows out
            // of task results.
            getParentView().getPageCache().putBigObject(NECESSARY_ENTRY_ENTITY_DELETE + byIndex.getIndex(),
                    SerializationUtils.toJsonString(rows));
        }
    }

    /**
     * Builds the target column list: tarid first, then "tar" plus each module property in enum
     * order, then the subclass extras. The click handler relies on the first props.length + 1
     * entries being in this order.
     */
    protected List<String> getProperties(ERPModuleEnum byIndex) {
        List<String> properties = new ArrayList<>(10);
        properties.add(TAR_PREFIX + ID);
        for (String prop : byIndex.getProps()) {
            properties.add(TAR_PREFIX + prop);
        }
        addDefaultProperty(properties);
        return properties;
    }

    /**
     * 在左侧添加数据后，如果有必须要补充的字段，在此处添加默认值，需重写此方法
     * @param properties
     */
    protected void addDefaultProperty(List<String> properties) {
    }

    /**
     * Chooses by module. Check settings need the report template target list, loading the scheme's
     * lists first if that list is not cached, and only load the target grid when the list is still
     * missing. Member and property modules send the cached target lists of all earlier modules to
     * a task. Every other module loads the target grid directly.
     */
    public void prepareData() {
        ERPModuleEnum byIndex = ERPModuleEnum.getByIndex(getFormCustomParam(MODULE_INDEX).toString());
        if (byIndex == ERPModuleEnum.CHK_SETTING){
            //如果是规则则直接开启计算任务
            String key = TAR_ENTRY_ENTITY + ERPModuleEnum.REPORT_TEMPLATE.getIndex();
            String cache = getParentView().getPageCache().getBigObject(key);
            if (cache != null) {
                TwoTierERPHelper.createTask(this, getModelId(), byIndex.getIndex(), cache);
            } else {
                // The scheme id comes from the parent view's show parameter and is cast to Long.
                TwoTierERPHelper.initSchemeDataList(getModelId(), (Long)getParentView().getFormShowParameter().getCustomParam("schemeId"), getParentView().getPageCache());
                cache =  getParentView().getPageCache().getBigObject(key);
                if (cache != null) {
                    TwoTierERPHelper.createTask(this, getModelId(), byIndex.getIndex(), cache);
                } else {
                    initTarEntryData();
                }
            }
        } else if (byIndex == ERPModuleEnum.DIM_MEMBER || byIndex == ERPModuleEnum.DIM_PROPERTY) {
            Map<String, String> map = new HashMap<>(4);//如果是成员或属性先去缓存中取其它的数据
            boolean doInit = false;
            // Every module with a lower index than the current one contributes its target list.
            // The doInit flag makes sure the scheme lists are loaded at most once, however many
            // caches are missing.
            for (ERPModuleEnum value : ERPModuleEnum.values()) {//要找到这个rule，先要获取有这个schemeId的rule
                if (value.getIndex() < byIndex.getIndex()) {
                    String cache = getParentView().getPageCache().getBigObject(TAR_ENTRY_ENTITY + value.getIndex());
                    if (cache == null) {
                        if (!doInit) {
                            doInit = true;
                            TwoTierERPHelper.initSchemeDataList(getModelId(), (Long)getParentView().getFormShowParameter().getCustomParam("schemeId"), getParentView().getPageCache());
                        }
                    }
                    // The cache is read again after any initialisation, so the map holds the
                    // loaded list; a module whose list is still missing is entered with a null
                    // value.
                    map.put(String.valueOf(value.getIndex()), getParentView().getPageCache().getBigObject(TAR_ENTRY_ENTITY + value.getIndex()));
                }
            }
            TwoTierERPHelper.createTask(this, getModelId(), byIndex.getIndex(), map);
        } else {
            initTarEntryData();
        }
    }

    /**
     *
     * @param data 源数据
     * @param mcRowData 新增的数据
     * @param showDataType 是否展示数据类型
     */
    protected void addDefaultValue(DynamicObject data, List<Object> mcRowData, boolean showDataType) {
    }

    /**
     * 是否展示数据类型
     */
    protected boolean showDataType(){
        // Default is false; the value is passed to addDefaultValue for each row copied to the
        // right.
        return false;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        IPageCache parentCache = getView().getParentView().getPageCache();
        String index = getFormCustomParam(MODULE_INDEX).toString();
        ERPModuleEnum byIndex = ERPModuleEnum.getByIndex(index);
        cacheSrcEntry(parentCache, index, byIndex);
        cacheTarEntry(byIndex, parentCache, index);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Only the callback of the background task started in prepareData is handled. Its return
        // data holds JSON "taskinfo", and the rows are read from data.result.
        if ("TwoTierERPTask".equals(closedCallBackEvent.getActionId())) {
            ERPModuleEnum byIndex = ERPModuleEnum.getByIndex(getFormCustomParam(MODULE_INDEX).toString());
            String taskInfoJson = (String) ((Map)closedCallBackEvent.getReturnData()).get("taskinfo");
            JSONObject taskInfo = JSONObjectUtil.parseObjectOrder(taskInfoJson);
            String result = taskInfo.getJSONObject("data").getString("result");
            if (!StringUtils.isEmpty(result)) {
                String cache = getParentView().getPageCache().getBigObject(NECESSARY_ENTRY_ENTITY + byIndex.getIndex());
                List<Map<String, Object>> newDatas = new ArrayList<>(10);
                Set<String> exists = new HashSet<>(16);
                List<Map<String, Object>> datas = SerializationUtils.fromJsonStringToList(result, Map.class);
                String exclude = getParentView().getPageCache().getBigObject(NECESSARY_ENTRY_ENTITY_DELETE + byIndex.getIndex());
                Set<String> excludes = new HashSet<>(16);
                if (StringUtils.isNotEmpty(exclude)) {
                    // The removed-row keys recorded by dealSelectRows; an absent value leaves the
                    // exclude set empty.
                    excludes = (Set<String>) SerializationUtils.fromJsonString(exclude, Set.class);
                }
                for (Map<String, Object> map : datas) {
                    // Check settings use tarid alone as the row key; all other modules use tarid
                    // plus range.
                    String rowKey = byIndex == ERPModuleEnum.CHK_SETTING ? map.get(TAR_PREFIX + ID).toString() :
                            map.get(TAR_PREFIX + ID) + "," + map.get(TAR_PREFIX + "range");
                    // exists.add runs before the exclude test, so an excluded key is still marked
                    // as seen. A previously cached required row with that key is then skipped
                    // below. For example, if "7,10" was removed, neither the task's "7,10" nor the
                    // cached "7,10" is kept.
                    if (exists.add(rowKey) && !excludes.contains(rowKey)) {
                        newDatas.add(map);
                    }
                }
                // Previously required rows whose keys the task result did not contain are kept
                // after the task rows.
                if (cache != null) {
                    List<Map<String, Object>> cacheList = SerializationUtils.fromJsonStringToList(cache, Map.class);
                    for (Map<String, Object> cacheMap : cacheList) {
                        String rowKey = byIndex == ERPModuleEnum.CHK_SETTING ? cacheMap.get(TAR_PREFIX + ID).toString() : cacheMap.get(TAR_PREFIX + ID) + "," + cacheMap.get(TAR_PREFIX + "range");
                        if (exists.add(rowKey)) {
                            newDatas.add(cacheMap);
                        }
                    }
                }
                result = SerializationUtils.toJsonString(newDatas);
                getParentView().getPageCache().putBigObject(NECESSARY_ENTRY_ENTITY + byIndex.getIndex(), result);
            }
            // The target grid is reloaded even when the task returned no result, so it shows the
            // current caches.
            initTarEntryData();
        }
    }

    /**
     * Writes the target grid when it has rows or was loaded at least once. Each map holds tarid,
     * "tar" plus each module property, and every getSpecialProp name without a prefix. If the grid
     * was never loaded and is empty, nothing is written.
     */
    protected void cacheTarEntry(ERPModuleEnum byIndex, IPageCache parentCache, String index) {
        DynamicObjectCollection tarEntity = getModel().getEntryEntity(TAR_ENTRY_ENTITY);
        if (!tarEntity.isEmpty() || getPageCache().get(FINISH_TARENTRY) != null) {
            List<Map<String, Object>> tarEntryMap = new ArrayList<>(10);
            for (DynamicObject row : tarEntity) {
                Map<String, Object> map = new HashMap<>(16);
                map.put(TAR_PREFIX + ID, row.get(TAR_PREFIX + ID));
                for (String prop : byIndex.getProps()) {
                    map.put(TAR_PREFIX + prop, row.get(TAR_PREFIX + prop));
                }
                for (String prop : getSpecialProp()) {
                    map.put(prop, row.get(prop));
                }
                tarEntryMap.add(map);
            }
            parentCache.putBigObject(TAR_ENTRY_ENTITY + index, SerializationUtils.toJsonString(tarEntryMap));
        }
    }

    /**
     * Saves the tree list, the focused node id and the source rows (srcid plus each "src"
     * property). The source list is always written, as an empty JSON list when the grid has no
     * rows.
     */
    protected void cacheSrcEntry(IPageCache parentCache, String index, ERPModuleEnum byIndex) {
        parentCache.putBigObject(TREELIST + index, getPageCache().get(TREELIST));
        parentCache.putBigObject(FOCUS_NODE + index, getFocusNodeId());
        DynamicObjectCollection entity = getModel().getEntryEntity(SRC_ENTRY_ENTITY);
        List<Map<String, Object>> srcEntryMap = new ArrayList<>(10);
        for (DynamicObject row : entity) {
            Map<String,Object> map = new HashMap<>(16);
            map.put(SRC_PREFIX + ID, row.get(SRC_PREFIX + ID));
            for (String prop : byIndex.getProps()) {
                Object value = row.get(SRC_PREFIX + prop);
                map.put(SRC_PREFIX + prop, value);
            }
            srcEntryMap.add(map);
        }
        parentCache.putBigObject(SRC_ENTRY_ENTITY + index, SerializationUtils.toJsonString(srcEntryMap));
    }

    /**
     * A cached source list from an earlier open is shown once. Otherwise records are queried for
     * the current model and restricted to the focused node and all of its descendants.
     */
    protected void initSrcEntryData() {
        getModel().deleteEntryData(SRC_ENTRY_ENTITY);
        IPageCache parentCache = getView().getParentView().getPageCache();
        ERPModuleEnum byIndex = ERPModuleEnum.getByIndex(getFormCustomParam(MODULE_INDEX).toString());
        if (StringUtils.isNotEmpty(parentCache.getBigObject(SRC_ENTRY_ENTITY + byIndex.getIndex()))) {
            List<Map<String, Object>> dataList = SerializationUtils.fromJsonStringToList(parentCache.getBigObject
                    (SRC_ENTRY_ENTITY + byIndex.getIndex()), Map.class);
            refreshEntry(SRC_ENTRY_ENTITY, dataList);
        } else {
            ERPModuleData erpModuleData = TwoTierERPHelper.getModuleDataByEPMModuleEnum(byIndex);//获取对应的实体
            QFilter qFilter = new QFilter("model", "=", Long.valueOf(getModelId()));//过滤模板ID
            String focusNodeId = getFocusNodeId();
            // The tree list in this page's cache is set by initLeftTree, which must therefore run
            // first.
            List<Map<String, String>> treeList = SerializationUtils.fromJsonString(getPageCache().get(TREELIST), List.class);
            List<String> list = new ArrayList<>(16);
            list.add(focusNodeId);
            // For example, with a focus on node 1 whose children are 2 and 3, and 4 under 2, the
            // list becomes [1, 2, 4, 3].
            queryAllChildNodeList(focusNodeId, treeList, list);
            erpModuleData.addDataSpecialFilter(qFilter, LongUtil.toLongList(list));
            DynamicObjectCollection datas = erpModuleData.getLastData(qFilter);
            addEntryRow(datas, byIndex);
        }
        // The cached list is removed after use, so later tree clicks take the query branch.
        parentCache.removeBigObject(SRC_ENTRY_ENTITY + byIndex.getIndex());
    }

    /**
     * An empty list adds nothing. The column names come from the first map's keys, and the same
     * array gives the value order, so the names and values stay aligned. A later map that lacks
     * one of these keys gives null for that column.
     */
    protected void refreshEntry(String entry, List<Map<String, Object>> datas) {
        if (datas.isEmpty()){
            return;
        }
        String[] props = datas.get(0).keySet().toArray(new String[0]);
        BatchInsertService<Map<String, Object>> bs= new BatchInsertService<>(entry, props);
        bs.batchCreateNewEntryRow(getView(), datas, data -> {
            List<Object> mcRowData = new ArrayList<>(10);
            for (String prop : props) {
                Object value = data.get(prop);
                // Any column whose name contains "time" holds a date string after the JSON round
                // trip. It is parsed back to a date, and a string that cannot be parsed becomes
                // null.
                if (prop.contains("time") && value != null){
                    try {
                        value = DateTimeUtils.parseDate(data.get(prop).toString());
                    } catch (ParseException e) {
                        value = null;
                    }
                    mcRowData.add(value);
                } else {
                    mcRowData.add(value);
                }
            }
            return mcRowData.toArray();
        });
    }

    /**
     * 给分录添加行
     * @param datas 数据泛型集合
     * @param byIndex 同步的数据标识
     */
    protected void addEntryRow(DynamicObjectCollection datas, ERPModuleEnum byIndex) {
        // Each "src" column is filled from the record field without the prefix, so "srcname" reads
        // "name".
        if (!datas.isEmpty()) {
            List<String> props = new ArrayList<>(16);
            props.add(SRC_PREFIX + ID);
            for (String prop : byIndex.getProps()){
                props.add(SRC_PREFIX + prop);
            }
            BatchInsertService<DynamicObject> bs= new BatchInsertService<>(SRC_ENTRY_ENTITY, props.toArray(new String[0]));
            bs.batchCreateNewEntryRow(getView(), datas, data -> {
                List<Object> mcRowData = new ArrayList<>(10);
                props.forEach(p -> {
                    mcRowData.add(data.get(p.substring(SRC_PREFIX.length())));
                });
                return mcRowData.toArray();
            });
        }
    }

    /**
     * Creates the source and target entries with matching columns and applies them to the view.
     * This must happen before any rows are added to either grid.
     */
    public void buildEntryEntity() {
        ERPModuleEnum byIndex = ERPModuleEnum.getByIndex(getFormCustomParam(MODULE_INDEX).toString());
        Page page = new Page();
        DynamicEntry srcEntry = new DynamicEntry(SRC_ENTRY_ENTITY);
        DynamicEntry tranEntry = new DynamicEntry(TAR_ENTRY_ENTITY);
        addElementByProps(srcEntry, tranEntry, byIndex);
        page.addEntry(srcEntry);
        page.addEntry(tranEntry);
        setPage(getView(), page);
        page.updatePage(getView());
    }

    /**
     * The tree comes from the parent cache when a saved copy exists, and is otherwise queried for
     * the model. The root id is the node whose id is "0"; when there is none, it is the first node
     * whose parent is "0". For example, nodes {5, parent 0} and {0} give the root "0", because the
     * id test replaces 5 even after 5 was taken. The saved focus node is restored, or else the
     * root is focused.
     */
    public void initLeftTree() {
        TreeView treeView = getControl(TREEVIEW_AP);
        treeView.deleteAllNodes();
        String index = getFormCustomParam(MODULE_INDEX).toString();
        ERPModuleEnum byIndex = ERPModuleEnum.getByIndex(index);
        ERPModuleData erpModuleData = TwoTierERPHelper.getModuleDataByEPMModuleEnum(byIndex);
        String cache = getParentView().getPageCache().getBigObject(TREELIST + index);
        List<Map<String, String>> treeList = new ArrayList<>(16);
        TreeNode catalog = new TreeNode();
        String headId = "";
        if (StringUtils.isNotEmpty(cache)){
            treeList = (List<Map<String, String>>) SerializationUtils.fromJsonString(cache, List.class);
            for (Map<String, String> map : treeList) {
                if ("0".equals(map.get(ID))){
                    headId = map.get(ID);//第一层的ID值
                    catalog.setId(headId);
                }else if("0".equals(map.get(PARENT_ID)) && headId.isEmpty()){
                    headId = map.get(ID);
                    catalog.setId(headId);
                    catalog.setParentid("");
                }
            }
            erpModuleData.setRootName(catalog);
        } else {
            QFilter qFilter = new QFilter("model", "=", Long.valueOf(getModelId()));//过滤模板ID
            erpModuleData.addCatalogSpecialFilter(qFilter);
            erpModuleData.setRootName(catalog);
            DynamicObjectCollection catas = erpModuleData.getTreeData(qFilter);
            for (DynamicObject cat : catas){
                treeList.add(getCatalogMap(cat));
                if ("0".equals(cat.getString(ID))){
                    headId = cat.getString(ID);//第一层的ID值
                    catalog.setId(headId);
                }else if("0".equals(cat.getString(PARENT)) && headId.isEmpty()){
                    headId = cat.getString(ID);
                    catalog.setId(headId);
                    catalog.setParentid("");
                }
            }
        }
        BCMTreeUtils.setEntryNode(catalog, treeList, headId);
        //全部展开
        BCMTreeUtils.spreadAllNode(catalog);
        treeView.addNode(catalog);//添加根节点
        if (StringUtils.isNotEmpty(getParentView().getPageCache().getBigObject(FOCUS_NODE + index))){
            treeView.focusNode(new TreeNode("", getParentView().getPageCache().getBigObject(FOCUS_NODE + index), ""));
        } else {
            //默认定位到根节点
            treeView.focusNode(catalog);
        }
        // Later source queries read the flat list from here; the parent copy is removed so a saved
        // copy is used only once.
        getPageCache().put(TREELIST, SerializationUtils.toJsonString(treeList));
        getParentView().getPageCache().removeBigObject(TREELIST + index);
    }

    /**
     * The parent field is stored under "parentid", so queried and cached trees share one shape for
     * queryAllChildNodeList and BCMTreeUtils.
     */
    private Map<String, String> getCatalogMap(DynamicObject dyn) {
        Map<String, String> memberMap = new HashMap<>(16);
        memberMap.put(ID, dyn.getString(ID));
        memberMap.put(NUMBER, dyn.getString(NUMBER));
        memberMap.put(NAME, dyn.getString(NAME));
        memberMap.put(PARENT_ID, dyn.getString(PARENT));
        return memberMap;
    }

    /**
     * Walks the module entity's metadata properties in metadata order, so column order follows the
     * metadata rather than getProps. The id field adds srcid and tarid columns. Each module
     * property adds a pair of date, decimal, combo or text columns according to its property type.
     * All other properties are skipped, and every column is locked in the new, edit and view
     * states.
     */
    protected void addElementByProps(DynamicEntry srcEntry, DynamicEntry tarEntry, ERPModuleEnum byIndex) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(byIndex.getEntity());
        Set<String> disProps = Sets.newHashSet(byIndex.getProps());
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        for (IDataEntityProperty property : properties) {
            if (ID.equals(property.getName())){
                TextEditElement srcElement = new TextEditElement(ID, "srcid", "");
                srcElement.setVisible("");
                srcElement.setLock("new,edit,view");
                TextEditElement tarElement = new TextEditElement(ID, "tarid", "");
                tarElement.setVisible("");
                tarElement.setLock("new,edit,view");
                srcEntry.addElement(srcElement);
                tarEntry.addElement(tarElement);
            } else if (disProps.contains(property.getName())){
                // A property without a display name gets an empty caption.
                String name = property.getDisplayName() == null ? "" : property.getDisplayName().getLocaleValue();
                String prop = property.getName();
                if (property instanceof DateTimeProp) {
                    DateTimeEditElement srcElement = new DateTimeEditElement(name, SRC_PREFIX + prop);
                    srcElement.setLock("new,edit,view");
                    DateTimeEditElement tarElement = new DateTimeEditElement(name, TAR_PREFIX + prop);
                    tarElement.setLock("new,edit,view");
                    srcEntry.addElement(srcElement);
                    tarEntry.addElement(tarElement);
                } else if (property instanceof DecimalProp) {
                    DecimalEditElement srcElement = new DecimalEditElement(name, SRC_PREFIX + prop, "");
                    srcElement.setLock("new,edit,view");
                    srcElement.setNoDisplayScaleZero(true);
                    DecimalEditElement tarElement = new DecimalEditElement(name, TAR_PREFIX + prop, "");
                    tarElement.setLock("new,edit,view");
                    tarElement.setNoDisplayScaleZero(true);
                    srcEntry.addElement(srcElement);
                    tarEntry.addElement(tarElement);
                } else if (property instanceof ComboProp) {
                    ComboProp comboProp = (ComboProp) property;
                    // The combo items are copied as new ComboItem objects with the same name and
                    // value, and both columns share this one list.
                    List<ComboItem> comboItemsList = comboProp.getComboItems().stream().map(comboItem -> {
                        return new ComboItem(comboItem.getName(),comboItem.getValue());
                    }).collect(Collectors.toList());
                    ComboEditElement srcElement = new ComboEditElement(SRC_PREFIX + prop, name, comboItemsList);
                    srcElement.setLock("new,edit,view");
                    ComboEditElement tarElement = new ComboEditElement(TAR_PREFIX + prop, name, comboItemsList);
                    tarElement.setLock("new,edit,view");
                    srcEntry.addElement(srcElement);
                    tarEntry.addElement(tarElement);
                } else {
                    TextEditElement srcElement = new TextEditElement(name, SRC_PREFIX + prop, prop);
                    srcElement.setLock("new,edit,view");
                    TextEditElement tarElement = new TextEditElement(name, TAR_PREFIX + prop, prop);
                    tarElement.setLock("new,edit,view");
                    srcEntry.addElement(srcElement);
                    tarEntry.addElement(tarElement);
                }
            }
        }
    }

    protected String getFocusNodeId() {
        TreeView treeView = getControl(TREEVIEW_AP);
        // When the tree reports no focused node, the node id stored under CURRENT_DIM in this
        // page's cache is used.
        return treeView.getTreeState().getFocusNodeId() == null ? getPageCache().get(CURRENT_DIM) : treeView.getTreeState().getFocusNodeId();
    }

    /**
     * Depth-first recursion that appends each descendant's id right after its parent. Every map
     * must hold a non-null parentid, because equals is called on it.
     */
    protected List<String> queryAllChildNodeList(String nodeid, List<Map<String,String>> treeList, List<String> allnodelist) {
        for (Map<String, String> m : treeList) {
            if(m.get(PARENT_ID).equals(nodeid)) {
                allnodelist.add(m.get(ID));
                queryAllChildNodeList(m.get(ID), treeList, allnodelist);
            }
        }
        return allnodelist;
    }

    protected List<String> getSpecialProp(){
        // Default is no extra columns; subclasses return the names of unprefixed fields that
        // cacheTarEntry should also save.
        return Collections.emptyList();
    }
}
