/*
 * Shows the current model's template catalogs and templates as a tree, lets the user search it by
 * text and step through the hits, and fills an entry grid with the source areas of the focused
 * template and the target positions linked to each source. The tree is built when the form opens
 * or the model field changes, and its root is serialized into the page cache. A search reads that
 * cached root back, collects matching nodes into a SearchResult, and caches that result so the up
 * and down images can continue from it. Clicking a node, a search hit, a step and the refresh item
 * each rebuild the grid through buildEntry, which clears it first.
 */
package kd.fi.bcm.formplugin.template;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.ReportListUtil;

/**
 * 模板重定向
 */
public class TemplateRedirectPlugin extends AbstractBaseFormPlugin {
    /**
     * Key of the catalog tree control; every method here that touches the tree fetches it by this
     * key.
     */
    public final static String temCatalog_treeID = "temcatalogtree";
    /**
     * Page cache key for the serialized tree root, written by setTempalteDate2View and read back
     * by searchTemplate.
     */
    private static final String ROOT_NODE = "rootNode";
    /**
     * Page cache key for the serialized SearchResult, written by searchTemplate and by searchNext
     * after each successful step.
     */
    private static final String CACHE_SEARCH = "cache_search";
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";

    private static final String MODEL = "model";
    private static final String GROUP = "group";
    private static final String TEMPLATE_IDS = "templeteids";

    public final static String ENTRYENTITY = "entryentity";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addListeners();
    }


    /**
     * Wires the two step images, the toolbar, the tree node click and the search box's enter
     * event.
     */
    private void addListeners() {
        this.addClickListeners("imageup", "imagedown");
        this.addItemClickListeners("toolbarap");
        TreeView tree = (TreeView) this.getControl(temCatalog_treeID);
        tree.addTreeNodeClickListener(treeNodeClickListener);
        // 搜索
        Search se = this.getControl("searchap");
        se.addEnterListener(new SearchEnterListener() {

            @Override
            public void search(SearchEnterEvent event) {
                String key = event.getText();
                // A null or empty text shows a tip and stops; any other text is trimmed before it
                // is searched.
                if (key == null || "".equals(key)) {
                    TemplateRedirectPlugin.this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
                    return;
                }
                searchTemplate(key.trim());
            }


        });
    }

    /**
     * The interface default runs first, then the grid is rebuilt for the node that now has focus.
     */
    private final TreeNodeClickListener treeNodeClickListener = new TreeNodeClickListener() {
        @Override
        public void treeNodeClick(TreeNodeEvent evt) {
            TreeNodeClickListener.super.treeNodeClick(evt);
            buildEntry();
        }
    };

    /**
     * Does nothing until a tree root has been cached, which only happens once a model's tree has
     * been built.
     */
    private void searchTemplate(String search) {
        TreeView tree = this.getControl(temCatalog_treeID);
        String rootNodeCache = getPageCache().get(ROOT_NODE);
        if (rootNodeCache != null) {
            TreeNode root = (TreeNode) ObjectSerialUtil.deSerializedBytes(rootNodeCache);
            List<TreeNode> hitNode = new ArrayList<>();
            // Fills hitNode with the nodes whose text matches; 999 is passed straight to the tree
            // API as given.
            root.getTreeNodeListByText(hitNode, search, 999);
            SearchResult result = null;
            if (!hitNode.isEmpty()) {
                result = new SearchResult(hitNode);
                // The first hit is taken by stepping once forward from the new result and focusing
                // it, and the grid then follows that focus.
                TreeNode next = result.next(1);
                tree.focusNode(next);
                buildEntry();
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("未找到相关节点，请重新输入名称后搜索。", "DistributionPlugin_3", FI_BCM_FORMPLUGIN, new Object[0]));

            }
            // The result is cached after next has been called, so searchNext goes on from the
            // state it holds now; when nothing matched, null is stored instead.
            getPageCache().put(CACHE_SEARCH, result == null ? null : ObjectSerialUtil.toByteSerialized(result));
        }

    }

    /**
     * Clears the grid, then leaves it empty unless the focused node id is an existing template.
     * For a template it collects every template in the current model that shares its number, loads
     * their source areas, and looks up the targets of those sources. Each source that has targets
     * gets one row per target, followed by one row for each source without targets.
     */
    private void buildEntry() {
        IDataModel model = this.getModel();
        model.deleteEntryData(ENTRYENTITY);
        Long modelId = getModelId();

        TreeView tree = this.getControl(temCatalog_treeID);
        String focus = tree.getTreeState().getFocusNodeId();//source

        if (StringUtils.isEmpty(focus)) {
            return;
        }

        Long sourceTemplateId = LongUtil.toLong(focus);
        // A focused id that is not a bcm_templateentity row, or an empty focus, leaves the grid
        // empty.
        if (!QueryServiceHelper.exists("bcm_templateentity", sourceTemplateId)) {
            return;
        }

        TemplateModel sTemplateModel = TemplateServiceHelper.getTemplateModelById(sourceTemplateId);

        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("model", "=", modelId))
                .add(new QFilter("number", "=", sTemplateModel.getNumber()));
        DynamicObjectCollection templates = QueryServiceHelper.query("bcm_templateentity",
                "id,versionnumber", qfBuilder.toArray());

        // Maps each same-numbered template id to its version number; on a duplicate id the first
        // value is kept.
        Map<Long, String> id2version = templates.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getString("versionnumber"), (v1, v2) -> v1));
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and(new QFilter("template", "in", id2version.keySet()));
        // Full objects are loaded here so the reference path template.id and the localized note
        // can be read from each source.
        DynamicObject[] sources = BusinessDataServiceHelper.load("bcm_templatesource", "id,type,position,template,note", qf.toArray());
        if (sources.length == 0) {
            return;
        }
        Map<Long, DynamicObject> id2source = Arrays.stream(sources).collect(Collectors.toMap(e -> e.getLong("id"), e -> e, (v1, v2) -> v1));
        List<Long> sourceIds = Arrays.stream(sources).map(e -> e.getLong("id")).collect(Collectors.toList());
        DynamicObjectCollection tars = QueryServiceHelper.query("bcm_templatetarget", "coordinate,area,pageinfo,position,type,template,source",
                new QFilter[]{new QFilter("source", "in", sourceIds)});
        // Groups the targets by their source id, so each source's target list can be looked up
        // directly.
        Map<Long, List<DynamicObject>> source2tars = tars.stream().collect(Collectors.groupingBy(e -> e.getLong("source")));

        // Rows for all targets are created in one batch, and rowNum walks through them in the
        // order of sourceIds.
        int size = tars.size();
        int rowNum = 0;
        if (size != 0) {
            model.batchCreateNewEntryRow(ENTRYENTITY, size);
            for (Long sourceId : sourceIds) {
                List<DynamicObject> tarDys = source2tars.get(sourceId);
                if (CollectionUtil.isEmpty(tarDys)) {
                    continue;
                }
                // Removing the source here leaves only sources without targets in id2source for
                // the second loop. For example, if source A has two targets and source B has none,
                // A fills rows 0 and 1 and B is appended as row 2.
                DynamicObject source = id2source.remove(sourceId);
                long template = source.getLong("template.id");
                for (int i = 0; i < tarDys.size(); i++) {
                    model.setValue("stemplate", template, rowNum);
                    model.setValue("sversion", id2version.get(template), rowNum);
                    model.setValue("note", source.getLocaleString("note").getLocaleValue(), rowNum);
                    DynamicObject tar = tarDys.get(i);
                    long templateId = tar.getLong("template");

                    // A target whose template is 0 or no longer exists still uses its row, but
                    // that row keeps only the source template, version and note; both position
                    // cells stay blank.
                    if (templateId != 0 && QueryServiceHelper.exists("bcm_templateentity", templateId)) {
                        model.setValue("tartemplate", templateId, rowNum);
                        model.setValue("tarpagenum", tar.getString("pageinfo"), rowNum);
                        // Type "1" puts the position into the row/column field and any other type
                        // puts it into the index field; the source position at the next branch
                        // follows the same rule.
                        if ("1".equals(tar.getString("type"))) {
                            model.setValue("tarrowcolnum", tar.getString("position"), rowNum);
                        } else {
                            model.setValue("tarindex", tar.getString("position"), rowNum);
                        }
                        // The target's version comes from loading its template model, which is one
                        // service call per row.
                        model.setValue("version", TemplateServiceHelper.getTemplateModelById(templateId).getVersionNumber(), rowNum);
                        if ("1".equals(source.getString("type"))) {
                            model.setValue("sourcerowcolnum", source.getString("position"), rowNum);
                        } else {
                            model.setValue("sourceindex", source.getString("position"), rowNum);
                        }
                    }
                    ++rowNum;
                }
            }
        }

        // These rows continue from rowNum after the target rows. Their order is the iteration
        // order of the map built by Collectors.toMap, not the load order.
        if (!id2source.isEmpty()) {
            model.batchCreateNewEntryRow(ENTRYENTITY, id2source.size());
            for (Map.Entry<Long, DynamicObject> sourceEntry : id2source.entrySet()) {
                DynamicObject source = sourceEntry.getValue();
                long template = source.getLong("template.id");
                model.setValue("stemplate", template, rowNum);
                model.setValue("sversion", id2version.get(template), rowNum);
                model.setValue("note", source.getLocaleString("note").getLocaleValue(), rowNum);

                if ("1".equals(source.getString("type"))) {
                    model.setValue("sourcerowcolnum", source.getString("position"), rowNum);
                } else {
                    model.setValue("sourceindex", source.getString("position"), rowNum);
                }
                model.setValue("note", source.getLocaleString("note").getLocaleValue(), rowNum);
                ++rowNum;
            }
        }


    }

    /**
     * Caches the model id as text under KEY_MODEL_ID. Only a non-zero id fills the model field,
     * runs the distribution update and builds the tree.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        long modelid = getModelId();
        this.getPageCache().put("KEY_MODEL_ID", String.valueOf(modelid));
        if (modelid != 0) {
            this.getModel().setValue("model", modelid);
            TemplateDistributionOrgUtil.updateOldDistribuition(modelid);
            this.setTempalteDate2View(modelid);
        }
    }

    /**
     * Builds the tree from the catalog maps and one template per group, passing "0" as the root
     * parent id. The root is serialized before spreadAllNode runs, so the cached copy is taken
     * before the nodes are expanded.
     */
    private void setTempalteDate2View(long modelid) {
        TreeNode rootview = null;
        DynamicObjectCollection temlist = getTemplateColls(modelid);
        rootview = ReportListUtil.getTemplateTree(this.mergeTemplatecatalogList(modelid), temlist,
                new ArrayList<>(), "0", new TreeNode());
        getPageCache().put(ROOT_NODE, ObjectSerialUtil.toByteSerialized(rootview));
        TreeView tree = this.getControl(temCatalog_treeID);
        BCMTreeUtils.spreadAllNode(rootview);
        tree.addNode(rootview);
        this.getView().updateView(temCatalog_treeID);
    }

    /**
     * The control key is lowercased with a fixed locale before matching: the up image steps back
     * one hit and the down image steps forward one.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        switch (c.getKey().toLowerCase(Locale.ENGLISH)) {
            case "imageup":
                searchNext(-1);
                break;
            case "imagedown":
                searchNext(1);
                break;
            default:
                break;
        }
    }

    /**
     * Without a cached result it asks the user to search first. When next returns null the step
     * has gone past the first or last hit, and the sign of step chooses which tip to show. The
     * result is written back only after a successful move.
     */
    private void searchNext(int step) {
        IPageCache pageCache = this.getPageCache();
        String searchResultCache = pageCache.get(CACHE_SEARCH);
        if (searchResultCache != null) {
            SearchResult result = (SearchResult) ObjectSerialUtil.deSerializedBytes(searchResultCache);
            TreeNode next = result.next(step);
            TreeView tree = this.getControl(temCatalog_treeID);
            if (next == null) {
                //已到达搜索结果的首条或末条
                if (step > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "DistributionPlugin_4", FI_BCM_FORMPLUGIN, new Object[0]));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "DistributionPlugin_5", FI_BCM_FORMPLUGIN, new Object[0]));

                }
            } else {
                tree.focusNode(next);
                buildEntry();
                pageCache.put(CACHE_SEARCH, ObjectSerialUtil.toByteSerialized(result));
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先搜索需要的内容。", "DistributionPlugin_6", FI_BCM_FORMPLUGIN, new Object[0]));
        }
    }

    /**
     * Selects templates in the model whose type is one of the common template types, narrowed to
     * the ids in the custom parameter tpks when the caller passes one.
     */
    private DynamicObjectCollection getTemplateColls(long modelid) {
        QFilter filter = new QFilter("model", "=", modelid);
        filter.and("templatetype", "in", TemplateTypeEnum.getCommonTemplateType());
        Object pks = getView().getFormShowParameter().getCustomParam("tpks");
        if (pks != null) {
            QFilter filter11 = new QFilter("id", "in", pks);
            filter.and(filter11);
        }
        QFilter[] filters = new QFilter[]{filter};
        String selectFields = "id,name,templatecatalog,number,group";

        // This ordering decides which row survives per group below: the first in sequence, number
        // and version order.
        String sortString = "sequence,number asc,versionnumber asc";
        DynamicObjectCollection queryResult = QueryServiceHelper.query("bcm_templateentity", selectFields, filters, sortString);

        // 查询结果包含同一分组下的多个版本，每个分组只保留第一条
        DynamicObjectCollection result = new DynamicObjectCollection();
        // Set.add returns false for a group already seen, so only the first row of each group is
        // kept.
        Set<Long> groupIds = Sets.newHashSet();
        queryResult.forEach(c -> {
            Long groupId = c.getLong(GROUP);
            if (groupIds.add(groupId)) {
                result.add(c);
            }
        });
        return result;
    }

    /**
     * Turns catalog rows into id, name and parentid string maps for the tree builder, skipping any
     * row whose parent is "0" and whose longnumber is empty.
     */
    private List<Map<String, String>> mergeTemplatecatalogList(long modelid) {
        DynamicObjectCollection doc = getTemplatecatalogList();
        List<Map<String, String>> clist = new ArrayList<>();
        for (DynamicObject dd : doc) {
            if ("0".equals(dd.getString("parent")) && StringUtils.isEmpty(dd.getString("longnumber"))) {
                continue;
            }
            Map<String, String> map = new HashMap<>();
            map.put("id", dd.getString("id"));
            map.put("name", dd.getString("name"));
            map.put("parentid", dd.getString("parent"));
            clist.add(map);
        }
        return clist;
    }

    /**
     * Reads the catalogs of the current model that pass the catalog type filter, ordered by
     * longnumber.
     */
    private DynamicObjectCollection getTemplatecatalogList() {
        QFilter filter = new QFilter("model", "=", getModelId());
        QFilter[] filters = new QFilter[]{filter, TemplateCatalogTypeEnum.getTemplateCalcogFilter()};
        String selectFields = "id,parent,name,longnumber,number";
        String orderBys = "longnumber";
        return QueryServiceHelper.query("bcm_templatecatalog", selectFields, filters, orderBys);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Clearing the model empties both the grid and the tree. Choosing a model clears the tree
        // before rebuilding it, because setTempalteDate2View only adds nodes; the grid is then
        // emptied since nothing is focused in the new tree.
        if (MODEL.equals(key)) {
            Object value = this.getModel().getValue(MODEL);
            if (value == null) {
                IDataModel model = this.getModel();
                model.deleteEntryData("entryentity");
                TreeView tree = this.getControl(temCatalog_treeID);
                tree.deleteAllNodes();
            } else {
                TreeView tree = this.getControl(temCatalog_treeID);
                tree.deleteAllNodes();
                setTempalteDate2View(((DynamicObject) value).getLong("id"));
                IDataModel model = this.getModel();
                model.deleteEntryData(ENTRYENTITY);
            }
        }
    }


    /**
     * Only the refresh item is handled; it rebuilds the grid for whichever node has focus.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "refresh":
                buildEntry();
                break;
        }
    }
}
