/*
 * Builds the catalog filters used by adjustment template catalog pickers and lookups.
 * getAdjustCatalogFilter limits catalogs to one model and to either the adjustment type or a root
 * node. getAdjustCatalogFilterWithPerm adds an exclusion of catalogs the current user has no
 * permission on. setAdjustCatalogFilter applies both to an F7 just before it opens, and
 * getAdjustCatalogDyn uses the permission filter to fetch one catalog by number, cached per
 * thread.
 */
package kd.fi.bcm.formplugin.adjust.catalog;

import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.List;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.util.LongUtil;

/**
 * @description 分录模板工具类
 */
public class AdjustCatalogUtil {


    /**
     * 调整分类过滤条件
     *
     * @param basedataEdit 模板分类f7属性
     * @param modelId 模型id
     */
    public static void setAdjustCatalogFilter(BasedataEdit basedataEdit, Object modelId) {
        // 模板分类过滤条件
        basedataEdit.addBeforeF7SelectListener(event -> {
            // The tree gets the filter without permissions, while the list gets the permission
            // filter and is ordered by level.
            ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
            formShowParameter.setFormId("bcm_adjustcatalogf7");
            formShowParameter.setCaption(ResManager.loadKDString("分录分类", "AdjTemCalogPlugin_0", "fi-bcm-formplugin"));
            formShowParameter.getTreeFilterParameter().getQFilters().add(getAdjustCatalogFilter(LongUtil.toLong(modelId)));
            formShowParameter.getListFilterParameter().getQFilters().add(getAdjustCatalogFilterWithPerm(LongUtil.toLong(modelId)));
            formShowParameter.getListFilterParameter().setOrderBy( "level");
            formShowParameter.setCustomParam("KEY_MODEL_ID", LongUtil.toLong(modelId));
        });
    }

    /**
     * Queries id and longnumber of the matching permitted catalog. The thread cache key joins the
     * catalog number and the model id directly, so repeat calls in the same thread reuse the first
     * result.
     */
    public static DynamicObject getAdjustCatalogDyn(Long modelId, String catalogNum) {
        QFilter filterWithPerm = getAdjustCatalogFilterWithPerm(modelId);
        filterWithPerm.and(new QFilter("number", "=", catalogNum));
        return ThreadCache.get("PaperTemplateAdjustCatalogCache-" + catalogNum + modelId,
                () -> QueryServiceHelper.queryOne("bcm_templatecatalog", "id,longnumber", new QFilter[]{filterWithPerm}));
    }

    /**
     * 调整分录过滤条件（模型+调整分录（分录分类） or 父节点）
     *
     * @param modelId 模型id
     * @return 获取过滤器条件
     */
    public static QFilter getAdjustCatalogFilter(Long modelId) {
        // 模型
        QFilter qFilter1 = new QFilter("model", "=", modelId);
        // 调整分录（分录分类） or 父节点
        QFilter qFilter2 = new QFilter("catalogtype", "=", TemplateCatalogTypeEnum.ADJCATALOG.getType() + "")
                .or("parent.id", "=", 0);
        // Example: model 5 gives model = 5 AND (catalogtype = adjustment type OR parent.id = 0).
        return qFilter1.and(qFilter2);
    }


    public static QFilter getAdjustCatalogFilterWithPerm(Long modelId) {
        // 模型+父级
        QFilter qFilter = getAdjustCatalogFilter(modelId);
        // Users with root permission on the model get no extra condition.
        boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(RequestContext.get().getCurrUserId(), modelId + "");
        if (!adminUserBol) {
            ArrayListMultimap<String, Long> catalogPerm = PermClassEntityHelper.getPermissionMapBatch("bcm_templatecatalog",
                    modelId + "", String.valueOf(RequestContext.get().getCurrUserId()));
            // Only ids mapped to NOPERM are excluded; when there are none, the filter stays
            // unchanged.
            List<Long> noPermCatalog =new ArrayList<>(catalogPerm.get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue()));
            if(!noPermCatalog.isEmpty()){
                qFilter.and("id", "not in", noPermCatalog);
            }
        }
        return qFilter;
    }


}
