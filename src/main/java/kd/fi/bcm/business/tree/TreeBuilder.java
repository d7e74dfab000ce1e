package kd.fi.bcm.business.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.tree.dimension.DimensionTreeNode;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.tree.report.TemplateTreeNode;
import kd.fi.bcm.common.Pair;

/**
 * Helpers for the trees shown in list pages.
 */
public final class TreeBuilder {

    private TreeBuilder() {
    }

    /**
     * Marks the node as opened (expanded) in the tree view and hands it back, so a caller can
     * write {@code root = TreeBuilder.setOpen(root)}.
     */
    @SuppressWarnings("rawtypes")
    public static <T extends ITreeNode> T setOpen(T node) {
        if (node != null) {
            node.SetIsOpened(Boolean.TRUE);
        }
        return node;
    }

    /**
     * The catalog tree (rows id, number, name, parent of bcm_templatecatalog) under the root,
     * without templates.
     */
    public static TemplateTreeNode getTemplateTreeNew(DynamicObjectCollection catalogs, TemplateTreeNode root, String showType) {
        buildCatalogs(catalogs, root, showType);
        return root;
    }

    /**
     * The catalog tree under the root with the templates (bcm_templateentity) the filters select
     * under their catalogs (templatecatalog). showType: see formatDisplayName.
     */
    public static TemplateTreeNode getTemplateTreeNew(DynamicObjectCollection catalogs, TemplateTreeNode root,
            Supplier<QFilter[]> templateFilter, String showType, Object unused) {
        Map<String, TemplateTreeNode> nodes = buildCatalogs(catalogs, root, showType);
        for (DynamicObject template : QueryServiceHelper.query("bcm_templateentity", "id,number,name,templatecatalog",
                templateFilter.get(), "number")) {
            TemplateTreeNode parent = nodes.get(String.valueOf(template.getLong("templatecatalog")));
            if (parent != null) {
                parent.addChild(new TemplateTreeNode(template.getString("id"),
                        text(template.getString("number"), template.getString("name"), showType), template.getString("number"), true));
            }
        }
        return root;
    }

    public static TemplateTreeNode getTemplateTreeNew(DynamicObjectCollection catalogs, TemplateTreeNode root,
            Supplier<QFilter[]> templateFilter, String showType) {
        return getTemplateTreeNew(catalogs, root, templateFilter, showType, null);
    }

    /**
     * The templates (id, number, name, templatecatalog of bcm_templateentity) the filters select,
     * in the order given (by number when none).
     */
    public static DynamicObjectCollection getTempTreeDynamicObjects(Supplier<QFilter[]> templateFilter, String orderBy) {
        return QueryServiceHelper.query("bcm_templateentity", "id,number,name,templatecatalog", templateFilter.get(),
                orderBy == null ? "number" : orderBy);
    }

    /**
     * The stage tree: the stages (rows id, number, name) as the root's children, in their order.
     */
    public static TemplateTreeNode getStageTreeRoot(DynamicObjectCollection stages, TemplateTreeNode root, String showType) {
        for (DynamicObject stage : stages) {
            root.addChild(new TemplateTreeNode(stage.getString("id"), text(stage.getString("number"), stage.getString("name"), showType),
                    stage.getString("number"), false));
        }
        return root;
    }

    /**
     * The cycle table tree (rows id, number, name, parent of bcm_cycletable) under the root, with
     * under each cycle table the templates assigned to it (bcm_tempdiscycletable) that the
     * template filter selects. The org, report and currency arguments are what the rows and the
     * template filter were already narrowed by.
     */
    public static TemplateTreeNode getCycleTablesTree(DynamicObjectCollection cycleTables, TemplateTreeNode root,
            Supplier<QFilter[]> templateFilter, String showType, Object unused, long modelId, Set<Long> orgRange,
            QFilter reportFilter, Set<Long> templateIds, boolean isEcCurrency, Map<Long, Pair<Long, String>> orgCurrency,
            QFilter currencyFilter, boolean isFromReportQuery) {
        Map<String, TemplateTreeNode> nodes = buildCatalogs(cycleTables, root, showType);
        Map<Long, DynamicObject> templates = new HashMap<>(16);
        for (DynamicObject template : getTempTreeDynamicObjects(templateFilter, null)) {
            templates.put(template.getLong("id"), template);
        }
        for (DynamicObject dis : QueryServiceHelper.query("bcm_tempdiscycletable", "template,cycletable", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("cycletable", "in", nodes.keySet().stream().map(Long::valueOf).toArray())})) {
            DynamicObject template = templates.get(dis.getLong("template"));
            TemplateTreeNode parent = nodes.get(String.valueOf(dis.getLong("cycletable")));
            if (template != null && parent != null) {
                parent.addChild(new TemplateTreeNode(template.getString("id"),
                        text(template.getString("number"), template.getString("name"), showType), template.getString("number"), true));
            }
        }
        return root;
    }

    private static Map<String, TemplateTreeNode> buildCatalogs(DynamicObjectCollection catalogs, TemplateTreeNode root, String showType) {
        Map<String, TemplateTreeNode> nodes = new LinkedHashMap<>(catalogs == null ? 4 : catalogs.size() * 2);
        Map<String, String> parentOf = new HashMap<>(nodes.size());
        if (catalogs != null) {
            for (DynamicObject row : catalogs) {
                String id = row.getString("id");
                nodes.put(id, new TemplateTreeNode(id, text(row.getString("number"), row.getString("name"), showType),
                        row.getString("number"), false));
                Object parent = row.getDataEntityType().getProperties().get("parent.id") != null ? row.get("parent.id") : row.get("parent");
                if (parent instanceof DynamicObject) {
                    parent = ((DynamicObject) parent).getPkValue();
                }
                parentOf.put(id, parent == null ? "0" : String.valueOf(parent));
            }
        }
        for (Map.Entry<String, TemplateTreeNode> e : nodes.entrySet()) {
            TemplateTreeNode parent = nodes.get(parentOf.get(e.getKey()));
            (parent == null ? root : parent).addChild(e.getValue());
        }
        return nodes;
    }

    private static String text(String number, String name, String showType) {
        return formatDisplayName(showType, name, number, null);
    }

    /**
     * The label of a tree node by show type (default "2"): "2" the name (and currency), "3"
     * "number name", "4" "number name currency"; any other type the name.
     */
    public static String formatDisplayName(String showType, String name, String number, String currencyName) {
        String type = showType == null || showType.isEmpty() ? "2" : showType;
        boolean withCurrency = currencyName != null && !currencyName.isEmpty();
        switch (type) {
            case "2":
                return withCurrency ? name + " " + currencyName : name;
            case "3":
                return number + " " + name;
            case "4":
                return withCurrency ? number + " " + name + " " + currencyName : number + " " + name;
            default:
                return name;
        }
    }

    /**
     * The organisation tree of the member rows (id, number, name, parent; storagetype when
     * given): the top member, or a node "0" over the top members when there are several.
     * showType as in formatDisplayName. The orgs' real names by number are kept in the thread
     * cache ("orgrealnames") for the pages that show them beside the tree.
     */
    public static OrgTreeNode getOrgCslTree(DynamicObjectCollection orgs, String showType) {
        Map<String, OrgTreeNode> nodes = new LinkedHashMap<>(orgs.size() * 2);
        Map<String, String> parentOf = new HashMap<>(orgs.size() * 2);
        Map<String, String> realNames = ThreadCache.get("orgrealnames", HashMap::new);
        orgs.forEach(row -> realNames.put(row.getString("number"), row.getString("name")));
        boolean hasStorage = !orgs.isEmpty() && orgs.get(0).getDataEntityType().getProperties().get("storagetype") != null;
        for (DynamicObject row : orgs) {
            String id = row.getString("id");
            OrgTreeNode node = new OrgTreeNode(id,
                    row.getString("number"), text(row.getString("number"), row.getString("name"), showType));
            if (hasStorage) {
                node.setStoragetype(row.getString("storagetype"));
            }
            nodes.put(id, node);
            Object parent = row.getDataEntityType().getProperties().get("parent.id") != null ? row.get("parent.id") : row.get("parent");
            if (parent instanceof DynamicObject) {
                parent = ((DynamicObject) parent).getPkValue();
            }
            parentOf.put(id, parent == null ? "0" : String.valueOf(parent));
        }
        List<OrgTreeNode> tops = new ArrayList<>(2);
        for (Map.Entry<String, OrgTreeNode> e : nodes.entrySet()) {
            OrgTreeNode parent = nodes.get(parentOf.get(e.getKey()));
            if (parent == null) {
                tops.add(e.getValue());
            } else {
                parent.addChild(e.getValue());
            }
        }
        if (tops.size() == 1) {
            return tops.get(0);
        }
        OrgTreeNode root = new OrgTreeNode("0", "");
        tops.forEach(root::addChild);
        return root;
    }

    /**
     * Marks each node below the root valid when it is a template or a catalog that has a template
     * somewhere below it, invalid otherwise; returns whether the root itself leads to a template.
     */
    public static boolean checkInvalidNode(TemplateTreeNode node) {
        boolean valid = node.isIstemplate();
        for (Object child : node.getChildren()) {
            if (child instanceof TemplateTreeNode && checkInvalidNode((TemplateTreeNode) child)) {
                valid = true;
            }
        }
        node.setIsvalid(valid);
        return valid;
    }

    /**
     * Takes the nodes marked invalid out from below the root (the root stays) and hands the root back.
     */
    public static TemplateTreeNode invalidTempTreeNode(TemplateTreeNode root) {
        for (Object child : new ArrayList<>(root.getChildren())) {
            if (child instanceof TemplateTreeNode) {
                if (((TemplateTreeNode) child).isIsvalid()) {
                    invalidTempTreeNode((TemplateTreeNode) child);
                } else {
                    root.removeChild((TemplateTreeNode) child);
                }
            }
        }
        return root;
    }

    /**
     * The member tree of the rows (id, number, name, parent, isleaf, storagetype, dseq, share,
     * copyfrom) under the root: the rows whose parent is parentId hang below the root, the others
     * below their parent row (below the root when their parent is not among the rows). Hands the
     * root back.
     */
    public static DimensionTreeNode getDimensionTree(DynamicObjectCollection members,
            DimensionTreeNode root, String parentId) {
        Map<String, DimensionTreeNode> nodes = new LinkedHashMap<>(members.size() * 2);
        Map<String, String> parentOf = new HashMap<>(members.size() * 2);
        for (DynamicObject row : members) {
            DimensionTreeNode node = buildDimensionTreeNode(row, null, false);
            nodes.put(node.getId(), node);
            Object parent = row.getDataEntityType().getProperties().get("parent.id") != null ? row.get("parent.id") : row.get("parent");
            if (parent instanceof DynamicObject) {
                parent = ((DynamicObject) parent).getPkValue();
            }
            parentOf.put(node.getId(), parent == null ? "0" : String.valueOf(parent));
        }
        for (Map.Entry<String, DimensionTreeNode> e : nodes.entrySet()) {
            String parent = parentOf.get(e.getKey());
            DimensionTreeNode parentNode = parent.equals(parentId) ? null : nodes.get(parent);
            (parentNode == null ? root : parentNode).addChild(e.getValue());
        }
        return root;
    }

    /**
     * The tree node of a member row (id, number, name; isleaf, storagetype, dseq, share, copyfrom
     * when the row has them), hung below the parent node when one is given, opened when asked.
     */
    public static DimensionTreeNode buildDimensionTreeNode(DynamicObject member,
            DimensionTreeNode parent, boolean opened) {
        DataEntityPropertyCollection fields = member.getDataEntityType().getProperties();
        DimensionTreeNode node = new DimensionTreeNode(
                member.getString("id"), member.getString("number"), member.getString("name"));
        if (fields.get("isleaf") != null) {
            node.setIsleaf(member.getBoolean("isleaf"));
        }
        if (fields.get("storagetype") != null) {
            node.setStoragetype(member.getString("storagetype"));
        }
        if (fields.get("dseq") != null) {
            node.setDseq(member.getInt("dseq"));
        }
        if (fields.get("share") != null) {
            node.setShare((Serializable) member.get("share"));
        }
        if (fields.get("copyfrom") != null) {
            Object copyfrom = member.get("copyfrom");
            if (copyfrom instanceof DynamicObject) {
                copyfrom = ((DynamicObject) copyfrom).getPkValue();
            }
            node.setCopyfrom(copyfrom == null ? null : String.valueOf(copyfrom));
        }
        node.SetIsOpened(opened);
        if (parent != null) {
            parent.addChild(node);
        }
        return node;
    }
}
