package kd.fi.bcm.business.dimension.helper;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;

/**
 * Org views (consolidation schemes, bcm_cslscheme) of a model.
 */
public class CslSchemeServiceHelper {

    private CslSchemeServiceHelper() {
    }

    /**
     * The org views usable with the scenario (all of the model for scenario 0), only enabled ones
     * when onlyEnabled.
     */
    public static Set<Long> getCurrUserHavePermCslSchemeIdWithScene(long modelId, long sceneId, boolean onlyEnabled) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("id", "in", DimensionServiceHelper.buildCslschemeFilter(modelId, sceneId)));
        return permittedSchemeIds(filter, onlyEnabled, modelId, 0L);
    }

    /**
     * The organisation view of a report (RPT) model: its scheme numbered "DefaultScheme"; 0 when
     * the model has none.
     */
    /** The consolidation scheme (id, number, name, model) of the id, null when there is none. */
    public static DynamicObject getCslSchemeDynamicObjectById(Long id) {
        if (id == null) {
            return null;
        }
        return QueryServiceHelper.queryOne("bcm_cslscheme", "id,number,name,model", new QFilter("id", "=", id).toArray());
    }

    public static long getRptDefaultSchemeId(long modelId) {
        DynamicObject scheme = QueryServiceHelper.queryOne("bcm_cslscheme", "id", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("number", "=", "DefaultScheme")});
        return scheme == null ? 0L : scheme.getLong("id");
    }

    /**
     * The current user's permission on an org view (0 none, 1 read, 2 read-write), given by its
     * permission class.
     */
    public static int getCslPerm(long modelId, long dimensionId, long cslSchemeId) {
        return Integer.parseInt(PermClassEntityHelper.getPermission("bcm_cslscheme", modelId, cslSchemeId,
                RequestContext.get().getCurrUserId()));
    }

    /** The model's exchange-rate org view (number DefaultRateScheme), or null. */
    public static DynamicObject getRateCslScheme(long modelId) {
        return QueryServiceHelper.queryOne("bcm_cslscheme", "id,number,name", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("number", "=", "DefaultRateScheme")});
    }

    /** getCslPerm for each of the org views. */
    public static Map<Long, Integer> getCslsPerm(long modelId, Long dimensionId, Set<Long> cslSchemeIds) {
        Map<Long, Integer> perms = new HashMap<>(cslSchemeIds.size());
        for (Long id : cslSchemeIds) {
            perms.put(id, getCslPerm(modelId, dimensionId, id));
        }
        return perms;
    }

    /**
     * addTreeNode2TreeView, with every category node shown opened when expandAll.
     */
    public static TreeNode addTreeNode2TreeView(long modelId, Long dimensionId, boolean withSchemes, TreeView treeView, boolean expandAll) {
        TreeNode root = addTreeNode2TreeView(modelId, dimensionId, withSchemes, treeView);
        if (expandAll) {
            treeView.expand(root.getId());
            Deque<TreeNode> nodes = new ArrayDeque<>();
            nodes.push(root);
            while (!nodes.isEmpty()) {
                TreeNode node = nodes.pop();
                if (node.getChildren() != null && !node.getChildren().isEmpty()) {
                    node.setIsOpened(true);
                    node.getChildren().forEach(nodes::push);
                }
            }
        }
        return root;
    }

    /**
     * Shows the view categories of the dimension (bcm_cslscheme rows of another node type than
     * the views' "1"), with the views below them when withSchemes, as a tree under its root
     * category (the one without parent), in their sequence; returns the root node.
     */
    public static TreeNode addTreeNode2TreeView(long modelId, Long dimensionId, boolean withSchemes, TreeView treeView) {
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("dimension", "=", dimensionId));
        if (!withSchemes) {
            filter.and(new QFilter("nodetype", "!=", "1"));
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("bcm_cslscheme", "id,number,name,parent,nodetype",
                new QFilter[]{filter}, "dseq");
        Map<Long, TreeNode> nodes = new LinkedHashMap<>(rows.size());
        for (DynamicObject row : rows) {
            nodes.put(row.getLong("id"), new TreeNode(String.valueOf(row.getLong("parent")), String.valueOf(row.getLong("id")), row.getString("name")));
        }
        TreeNode root = null;
        for (DynamicObject row : rows) {
            TreeNode node = nodes.get(row.getLong("id"));
            TreeNode parent = nodes.get(row.getLong("parent"));
            if (parent != null) {
                parent.addChild(node);
            } else if (root == null && !"1".equals(row.getString("nodetype"))) {
                root = node;
            }
        }
        if (root == null) {
            throw new KDBizException(ResManager.loadKDString("该维度没有视图分类。", "CslSchemeServiceHelper_0", "fi-bcm-business"));
        }
        root.setIsOpened(true);
        treeView.deleteAllNodes();
        treeView.addNode(root);
        return root;
    }

    /**
     * The org views of the model (of the dimension, when given) the current user has no
     * permission on.
     */
    public static Set<Long> getNoPermCslSchemeIds(long modelId) {
        return getNoPermCslSchemeIds(modelId, 0L);
    }

    public static Set<Long> getNoPermCslSchemeIds(long modelId, long dimensionId) {
        QFilter filter = new QFilter("model", "=", modelId);
        if (dimensionId != 0L) {
            filter.and(new QFilter("dimension", "=", dimensionId));
        }
        Set<Long> ids = new HashSet<>(8);
        for (DynamicObject row : QueryServiceHelper.query("bcm_cslscheme", "id", new QFilter[]{filter})) {
            if (getCslPerm(modelId, dimensionId, row.getLong("id")) == 0) {
                ids.add(row.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * Drops the org views (rows with an id) the current user has no permission on.
     */
    public static void filterByPerm(DynamicObjectCollection schemes, long modelId, long dimensionId) {
        schemes.removeIf(row -> getCslPerm(modelId, dimensionId, row.getLong("id")) == 0);
    }

    /** Drops the org views of any dimension the current user has no permission on. */
    public static void filterByPerm(DynamicObjectCollection schemes, Long modelId) {
        filterByPerm(schemes, modelId, 0L);
    }

    public static void filterByPerm(Set<Long> schemeIds, long modelId, long dimensionId) {
        schemeIds.removeIf(id -> getCslPerm(modelId, dimensionId, id) == 0);
    }

    /**
     * Whether the dimension's hierarchy has org views, so the org-view field is shown.
     */
    public static boolean isDisplayCslOfHir(IFormView view, Long dimensionId) {
        return dimensionId != null && QueryServiceHelper.exists("bcm_cslscheme",
                new QFilter[]{new QFilter("dimension", "=", dimensionId)});
    }

    /**
     * The org views of the model (of the dimension, when given) the current user may use, only
     * enabled ones when onlyEnabled.
     */
    public static Set<Long> getCurrUserHavePermCslSchemeId(String modelId, long dimensionId, boolean onlyEnabled) {
        long model = Long.parseLong(modelId);
        QFilter filter = new QFilter("model", "=", model);
        if (dimensionId != 0L) {
            filter.and(new QFilter("dimension", "=", dimensionId));
        }
        return permittedSchemeIds(filter, onlyEnabled, model, dimensionId);
    }

    /**
     * The org views (bcm_cslscheme) the filter selects, only enabled ones when onlyEnabled, that the
     * current user may use (getCslPerm with the model and dimension).
     */
    private static Set<Long> permittedSchemeIds(QFilter filter, boolean onlyEnabled, long modelId, long dimensionId) {
        if (onlyEnabled) {
            filter.and(new QFilter("isenable", "=", Boolean.TRUE));
        }
        Set<Long> ids = new HashSet<>(8);
        for (DynamicObject row : QueryServiceHelper.query("bcm_cslscheme", "id", new QFilter[]{filter})) {
            ids.add(row.getLong("id"));
        }
        ids.removeIf(id -> getCslPerm(modelId, dimensionId, id) == 0);
        return ids;
    }

    /** As getCurrUserHavePermCslSchemeId, without the exchange-rate view (DefaultRateScheme). */
    public static Set<Long> getCurrUserHavePermCslSchemeIdNotRateScheme(String modelId, boolean onlyEnabled) {
        Set<Long> ids = getCurrUserHavePermCslSchemeId(modelId, 0L, onlyEnabled);
        DynamicObject rate = QueryServiceHelper.queryOne("bcm_cslscheme", "id", new QFilter[]{
                new QFilter("model", "=", Long.parseLong(modelId)), new QFilter("number", "=", "DefaultRateScheme")});
        if (rate != null) {
            ids.remove(rate.getLong("id"));
        }
        return ids;
    }

    /** Whether org views are filed under the view category. */
    public static boolean existScheme(Long categoryId) {
        return QueryServiceHelper.exists("bcm_cslscheme", new QFilter[]{new QFilter("parent", "=", categoryId)});
    }

    /** Whether the organisation is an exchange-rate organisation (of the exchange-rate view). */
    public static boolean checkOrgIsRateOrgById(Long modelId, Long orgId) {
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "isexchangerate", new QFilter[]{
                new QFilter("id", "=", orgId)});
        return org != null && org.getBoolean("isexchangerate");
    }

    /**
     * The condition on organisation members (bcm_entitymembertree) for the query parameters:
     * the members of the chosen org view (or of the allowed views) when views are filtered,
     * without exchange-rate members unless asked, and only those in effect at the year (number)
     * and period when given.
     */
    public static QFilter genQueryFilter(QueryOrgParam param) {
        QFilter filter = new QFilter("id", "is not null", null);
        Object model = param.get("model");
        long modelId = model == null || String.valueOf(model).isEmpty() ? 0L : Long.parseLong(String.valueOf(model));
        if (param.isNeedSchemeFilter()) {
            if (param.getCslScheme() != null && param.getCslScheme().getLeft() != null) {
                filter.and(new QFilter("cslscheme", "=", param.getCslScheme().getLeft()).or(new QFilter("number", "=", "Entity")));
            } else if (param.getCslSchemeSet() != null && !param.getCslSchemeSet().isEmpty()) {
                filter.and(new QFilter("cslscheme", "in", param.getCslSchemeSet()).or(new QFilter("number", "=", "Entity")));
            }
        }
        if (!param.isIncludeExchangeRateMembers()) {
            filter.and(new QFilter("isexchangerate", "!=", Boolean.TRUE));
        }
        if (modelId != 0L && param.getYearNum() != null && !param.getYearNum().isEmpty() && param.getPeriodId() != null
                && !param.getPeriodId().isEmpty()) {
            List<DynamicObject> orgs = new ArrayList<>(QueryServiceHelper.query("bcm_entitymembertree",
                    "id,number,bizchangerds,bizchangerds.bizeffdate,bizchangerds.bizexpdate", new QFilter[]{new QFilter("model", "=", modelId)}));
            Object scenario = param.get("scenario");
            long scenarioId = scenario == null || String.valueOf(scenario).isEmpty() ? 0L : Long.parseLong(String.valueOf(scenario));
            EntityVersioningUtil.filterOrgsByMergeStruct(new FilterOrgStructParam(
                    modelId, scenarioId, param.getYearNum(), Long.parseLong(param.getPeriodId())), orgs);
            Set<Long> ids = new HashSet<>(orgs.size());
            orgs.forEach(o -> ids.add(o.getLong("id")));
            filter.and(new QFilter("id", "in", ids));
        }
        return filter;
    }

    /** The parameters of an organisation member query (values by key, e.g. model, year, period, scenario). */
    public static class QueryOrgParam implements Serializable {

        private static final long serialVersionUID = 1L;

        private final Map<String, Object> values = new HashMap<>(8);
        private org.apache.commons.lang3.tuple.Pair<Long, String> cslScheme;
        private Set<Long> cslSchemeSet;
        private String yearNum;
        private String periodId;
        private boolean includeExchangeRateMembers;
        private boolean needSchemeFilter;

        public static QueryOrgParam of(String key, Object value) {
            QueryOrgParam param = new QueryOrgParam();
            param.set(key, value);
            return param;
        }

        public QueryOrgParam set(String key, Object value) {
            values.put(key, value);
            return this;
        }

        public Object get(String key) {
            return values.get(key);
        }

        public org.apache.commons.lang3.tuple.Pair<Long, String> getCslScheme() {
            return cslScheme;
        }

        public void setCslScheme(org.apache.commons.lang3.tuple.Pair<Long, String> cslScheme) {
            this.cslScheme = cslScheme;
        }

        public Set<Long> getCslSchemeSet() {
            return cslSchemeSet;
        }

        public void setCslSchemeSet(Set<Long> cslSchemeSet) {
            this.cslSchemeSet = cslSchemeSet;
        }

        public String getYearNum() {
            return yearNum;
        }

        public void setYearNum(String yearNum) {
            this.yearNum = yearNum;
        }

        public String getPeriodId() {
            return periodId;
        }

        public void setPeriodId(String periodId) {
            this.periodId = periodId;
        }

        public boolean isIncludeExchangeRateMembers() {
            return includeExchangeRateMembers;
        }

        public void setIncludeExchangeRateMembers(boolean includeExchangeRateMembers) {
            this.includeExchangeRateMembers = includeExchangeRateMembers;
        }

        public boolean isNeedSchemeFilter() {
            return needSchemeFilter;
        }

        public void setNeedSchemeFilter(boolean needSchemeFilter) {
            this.needSchemeFilter = needSchemeFilter;
        }
    }
}
