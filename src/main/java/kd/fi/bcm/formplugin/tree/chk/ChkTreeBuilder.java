package kd.fi.bcm.formplugin.tree.chk;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.template.TemplatePermCrossUtil;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.report.TemplateTreeNode;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;

/**
 * The template tree of the model for pickers and check lists: the report template catalogs
 * (bcm_templatecatalog) with the root catalog (no parent) as the tree's root, and under each catalog its
 * templates; showType as in TreeBuilder.formatDisplayName.
 */
public class ChkTreeBuilder {

    private ChkTreeBuilder() {
    }

    public static TemplateTreeNode getTempTree(long modelId, String showType, boolean checkPerm) {
        return getTempTree(modelId, showType, null, checkPerm);
    }

    /**
     * As getTempTree, with only the templates the filter selects; with checkPerm only those the current
     * user may see.
     */
    public static TemplateTreeNode getTempTree(long modelId, String showType, QFilter templateFilter, boolean checkPerm) {
        DynamicObjectCollection catalogs = QueryServiceHelper.query("bcm_templatecatalog", "id,number,name,parent",
                new QFilter[]{new QFilter("model", "=", modelId), TemplateCatalogTypeEnum.getTemplateCalcogFilter()}, "sequence,number");
        TemplateTreeNode root = null;
        DynamicObjectCollection below = new DynamicObjectCollection(catalogs.getDynamicObjectType(), null);
        for (DynamicObject catalog : catalogs) {
            if (root == null && catalog.getLong("parent") == 0L) {
                root = new TemplateTreeNode(catalog.getString("id"), catalog.getString("name"), catalog.getString("number"), false);
            } else {
                below.add(catalog);
            }
        }
        if (root == null) {
            root = new TemplateTreeNode("0", "", "", false);
        }
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("model", "=", modelId));
        if (templateFilter != null) {
            filters.add(templateFilter);
        }
        if (checkPerm) {
            filters.add(new QFilter("id", "in", TemplatePermCrossUtil.getAllTemplateIds(modelId, true, false)));
        }
        return TreeBuilder.getTemplateTreeNew(below, root, () -> filters.toArray(new QFilter[0]), showType);
    }
}
