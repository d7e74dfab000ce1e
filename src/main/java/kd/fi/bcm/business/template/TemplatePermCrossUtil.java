package kd.fi.bcm.business.template;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.util.TemplateUtil;

/**
 * Template permissions: the templates (bcm_templateentity) a user may see are those whose
 * permission class gives the user at least read access (see PermClassEntityHelper).
 */
public final class TemplatePermCrossUtil {

    private static final String TEMPLATE = "bcm_templateentity";

    private TemplatePermCrossUtil() {
    }

    /** Adds to ids every catalog below those in it (parentToIds: catalog id to its children's ids). */
    public static void appendSonCatalog(Set<Long> ids, Map<Long, List<Long>> parentToIds) {
        List<Long> todo = new ArrayList<>(ids);
        while (!todo.isEmpty()) {
            List<Long> children = parentToIds.get(todo.remove(todo.size() - 1));
            if (children != null) {
                for (Long child : children) {
                    if (ids.add(child)) {
                        todo.add(child);
                    }
                }
            }
        }
    }

    /** The ids of the model's templates the current user may see. */
    public static Set<Long> getAllTemplateIds(long modelId, boolean isQuery, boolean withDisabled) {
        Set<Long> ids = new LinkedHashSet<>(16);
        QFilter filter = new QFilter("model", "=", modelId);
        for (DynamicObject row : QueryServiceHelper.query(TEMPLATE, "id", new QFilter[]{filter})) {
            ids.add(row.getLong("id"));
        }
        return filterPerm(modelId, ids);
    }

    /** The condition on templates: of the model and visible to the current user. */
    public static QFilter getCommonTemplateQfilter(boolean isQuery, long modelId, boolean withDisabled) {
        return new QFilter("model", "=", modelId).and(new QFilter("id", "in", getAllTemplateIds(modelId, isQuery, withDisabled)));
    }

    /**
     * The templates (their versions in effect in the period) the current user may see, in the
     * order given.
     */
    public static List<TemplateModel> hasPermTemplates(List<Long> templateIds, Long modelId, long yearId, long scenarioId, long periodId) {
        Set<Long> right = new LinkedHashSet<>(TemplateUtil.getRightTplIdByVersioned(modelId, yearId, periodId,
                new LinkedHashSet<>(templateIds)).values());
        Set<Long> permitted = filterPerm(modelId, right);
        return TemplateUtil.batchGetTemplateModel(new ArrayList<>(permitted), modelId, true);
    }

    private static Set<Long> filterPerm(long modelId, Collection<Long> templateIds) {
        Set<Long> result = new LinkedHashSet<>(templateIds.size());
        long userId = RequestContext.get().getCurrUserId();
        for (Long id : templateIds) {
            if (!PermClassEntityHelper.PermClassEnum.NOPERM.getValue().equals(
                    PermClassEntityHelper.getPermission(TEMPLATE, modelId, id, userId))) {
                result.add(id);
            }
        }
        return result;
    }

    /** Drops from templateIds the templates the user may not see. */
    public static void filterNoPermTemplateByUserPermCross(Set<Long> templateIds, long modelId, boolean isQuery, long userId) {
        templateIds.removeIf(id -> PermClassEntityHelper.PermClassEnum.NOPERM.getValue().equals(
                PermClassEntityHelper.getPermission(TEMPLATE, modelId, id, userId)));
    }

    /**
     * Collects into rightTemplateIds the versions in effect in the year and period of the list
     * (f7 ids modelf7id, yearf7id, periodf7id) of the templates the filter selects.
     */
    public static void getTemplateQFilterForReportList(QFilter filter, Set<Long> rightTemplateIds, Map<String, Long> f7IdMap) {
        Long modelId = f7IdMap.get("modelf7id");
        Long yearId = f7IdMap.get("yearf7id");
        Long periodId = f7IdMap.get("periodf7id");
        if (modelId == null || yearId == null || periodId == null) {
            return;
        }
        Set<Long> ids = new LinkedHashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query(TEMPLATE, "id", new QFilter[]{filter})) {
            ids.add(row.getLong("id"));
        }
        rightTemplateIds.addAll(TemplateUtil.getRightTplIdByVersioned(modelId, yearId, periodId, ids).values());
    }

    /**
     * Narrows the template filter to the templates the user may see and, when useRight, to
     * rightTemplateIds (the versions in effect, or the templates the organisations have).
     */
    public static void filterNoPermTemplates(QFilter filter, Set<Long> rightTemplateIds, long modelId, boolean isCycleTables,
            boolean isQuery, boolean useRight) {
        Set<Long> ids = useRight ? new LinkedHashSet<>(rightTemplateIds) : getAllTemplateIds(modelId, isQuery, false);
        filter.and(new QFilter("id", "in", filterPerm(modelId, ids)));
    }

    /**
     * Narrows a filter on template rows (templates, or rows kept per template under its number such as the
     * own-template list) to the numbers of the model's templates the current user may see.
     */
    public static void dealTemplatePermClassFilter(Long modelId, QFilter filter, boolean isQuery) {
        Set<String> numbers = new HashSet<>(16);
        Set<Long> ids = getAllTemplateIds(modelId, isQuery, false);
        if (!ids.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query(TEMPLATE, "number", new QFilter[]{new QFilter("id", "in", ids)})) {
                numbers.add(row.getString("number"));
            }
        }
        filter.and(new QFilter("number", "in", numbers));
    }

    /**
     * The conditions of the model's template catalogs the user may see (those holding a template
     * the user may see, with their parents); the ids are kept in the page cache ("permcatalogids").
     */
    public static List<QFilter> filterNoPermTemplateCatalog(long modelId, IPageCache pageCache) {
        List<Long> ids = new ArrayList<>(16);
        hasPermCatalogs(modelId, "bcm_templatecatalog", null).forEach(c -> ids.add(c.getLong("id")));
        pageCache.put("permcatalogids", com.alibaba.fastjson.JSON.toJSONString(ids));
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("model", "=", modelId));
        filters.add(new QFilter("id", "in", ids));
        return filters;
    }

    /** The template catalogs of the model (id, number, name, parent, longnumber). */
    public static DynamicObjectCollection getCatalogDyos(Long modelId) {
        return QueryServiceHelper.query("bcm_templatecatalog", "id,number,name,parent,longnumber",
                new QFilter[]{new QFilter("model", "=", modelId)}, "longnumber");
    }

    /**
     * The catalogs of the model (of the catalog entity, narrowed by the filter when given) that
     * hold a template the user may see, with their parent catalogs.
     */
    public static DynamicObjectCollection hasPermCatalogs(Long modelId, String catalogEntity, QFilter filter) {
        QFilter all = new QFilter("model", "=", modelId);
        if (filter != null) {
            all.and(filter);
        }
        DynamicObjectCollection catalogs = QueryServiceHelper.query(catalogEntity,
                "id,number,name,parent,longnumber", new QFilter[]{all}, "longnumber");
        Set<String> keep = new HashSet<>(16);
        Map<Long, String> longNumbers = new HashMap<>(catalogs.size());
        catalogs.forEach(c -> longNumbers.put(c.getLong("id"), c.getString("longnumber")));
        for (DynamicObject template : QueryServiceHelper.query(TEMPLATE, "templatecatalog", new QFilter[]{
                new QFilter("id", "in", getAllTemplateIds(modelId, true, false))})) {
            String ln = longNumbers.get(template.getLong("templatecatalog"));
            while (ln != null && keep.add(ln)) {
                int cut = ln.lastIndexOf('!');
                ln = cut < 0 ? null : ln.substring(0, cut);
            }
        }
        catalogs.removeIf(c -> !keep.contains(c.getString("longnumber")));
        return catalogs;
    }

    /**
     * The rows (id, name, number, parent, isleaf) of the tree entity in the model that pass the
     * filter, less those whose permission class gives the current user no permission.
     */
    public static DynamicObjectCollection hasPermCatalogsByDB(long modelId, String entityName, QFilter filter) {
        DynamicObjectCollection rows = QueryServiceHelper.query(entityName, "id,name,number,parent,isleaf",
                new QFilter[]{new QFilter("model", "=", modelId), filter}, "sequence");
        List<Long> noPerm = PermClassEntityHelper.getPermissionMap(entityName, String.valueOf(modelId),
                RequestContext.get().getUserId()).get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue());
        rows.removeIf(row -> noPerm.contains(row.getLong("id")));
        return rows;
    }

    /**
     * Fills the view root with the catalog tree of the template tree model kept in the page cache:
     * the root takes the model root's id and text, and below it come the catalogs of catalogIds the
     * current user may see (permission class of bcm_templatecatalog), nested as in the model.
     */
    public static void buildTemplateTree(IPageCache pageCache, long modelId, TreeNode viewRoot,
            List<Long> catalogIds) {
        TreeModel<AbstractTreeNode<Object>> model =
                TreeModel.toTreeModel(pageCache);
        if (model == null || model.getRoot() == null) {
            return;
        }
        List<Long> noPerm = PermClassEntityHelper.getPermissionMap("bcm_templatecatalog", String.valueOf(modelId),
                RequestContext.get().getUserId()).get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue());
        Set<String> shown = new HashSet<>(catalogIds.size());
        catalogIds.stream().filter(id -> !noPerm.contains(id)).forEach(id -> shown.add(String.valueOf(id)));
        viewRoot.setId(model.getRoot().getId());
        viewRoot.setText(model.getRoot().getName());
        viewRoot.setIsOpened(true);
        addCatalogNodes(model.getRoot(), viewRoot, shown);
    }

    private static void addCatalogNodes(ITreeNode<Object> node, TreeNode viewNode, Set<String> shown) {
        for (ITreeNode<Object> child : node.getChildren()) {
            if (shown.contains(child.getId())) {
                TreeNode viewChild = new TreeNode(viewNode.getId(), child.getId(),
                        ((AbstractTreeNode<Object>) child).getName());
                viewNode.addChild(viewChild);
                addCatalogNodes(child, viewChild, shown);
            }
        }
    }

    /**
     * Fills the view root with the adjustment catalog tree of the model: the root catalog (parent
     * 0) and below it the adjustment catalogs the current user may see, nested by parent.
     */
    public static void buildAdjustCalogTree(IPageCache pageCache, long modelId, TreeNode viewRoot) {
        DynamicObjectCollection rows = hasPermCatalogsByDB(modelId, "bcm_templatecatalog",
                new QFilter("catalogtype", "=", "1").or("parent", "=", 0L));
        Map<Long, List<DynamicObject>> byParent = new HashMap<>(rows.size());
        DynamicObject root = null;
        for (DynamicObject row : rows) {
            if (row.getLong("parent") == 0L) {
                root = row;
            } else {
                byParent.computeIfAbsent(row.getLong("parent"), k -> new ArrayList<>()).add(row);
            }
        }
        if (root == null) {
            return;
        }
        viewRoot.setId(root.getString("id"));
        viewRoot.setText(root.getString("name"));
        viewRoot.setIsOpened(true);
        addAdjustCatalogNodes(root.getLong("id"), viewRoot, byParent);
    }

    private static void addAdjustCatalogNodes(long parentId, TreeNode viewNode, Map<Long, List<DynamicObject>> byParent) {
        for (DynamicObject child : byParent.getOrDefault(parentId, Collections.emptyList())) {
            TreeNode viewChild = new TreeNode(viewNode.getId(), child.getString("id"), child.getString("name"));
            viewNode.addChild(viewChild);
            addAdjustCatalogNodes(child.getLong("id"), viewChild, byParent);
        }
    }

    /**
     * A catalog (or cycle table) row as a tree row: id, name, number, longnumber and parentid ("0" for the root).
     */
    public static Map<String, String> getSingeleCataLogMap(DynamicObject row) {
        Map<String, String> map = new HashMap<>(8);
        map.put("id", row.getString("id"));
        map.put("name", row.getString("name"));
        map.put("number", row.getString("number"));
        map.put("longnumber", row.getString("longnumber"));
        Object parent = row.get("parent");
        map.put("parentid", parent == null ? "0"
                : parent instanceof DynamicObject ? String.valueOf(((DynamicObject) parent).getPkValue()) : parent.toString());
        return map;
    }
}
