package kd.fi.bcm.business.serviceHelper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;

/**
 * Report templates (bcm_templateentity) as models, kept in the common cache until removed.
 */
public class TemplateServiceHelper {

    private static final String CACHE_PREFIX = "bcm_templatemodel_";

    private TemplateServiceHelper() {
    }

    /**
     * The template with the id, null when there is none.
     */
    public static TemplateModel getTemplateModelById(Object templateId) {
        String key = CACHE_PREFIX + templateId;
        Object cached = GlobalCacheServiceHelper.getCommonCache().getIfPresent(key);
        if (cached instanceof TemplateModel) {
            return (TemplateModel) cached;
        }
        TemplateModel model = loadTemplateModel(templateId);
        if (model != null) {
            GlobalCacheServiceHelper.getCommonCache().replaceCache(key, model);
        }
        return model;
    }

    /**
     * Whether the template is a non-financial (text) template: its isfintemplate flag is off.
     */
    public static boolean isNotFinTemplate(Long templateId) {
        DynamicObject template = QueryServiceHelper.queryOne("bcm_templateentity", "isfintemplate",
                new QFilter[]{new QFilter("id", "=", templateId)});
        return template != null && !template.getBoolean("isfintemplate");
    }

    /**
     * The template read from the store, bypassing the cache.
     */
    public static TemplateModel loadTemplateModel(Object templateId) {
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(Long.parseLong(String.valueOf(templateId)), "bcm_templateentity");
        if (dy == null) {
            return null;
        }
        TemplateModel model = new TemplateModel();
        model.loadDynaObj2Model(dy);
        return model;
    }

    /**
     * The template rows by id.
     */
    public static Map<Object, DynamicObject> getTemplates(Object[] templateIds) {
        return BusinessDataServiceHelper.loadFromCache(templateIds, "bcm_templateentity");
    }

    /**
     * Forgets the cached models of the templates, so the next read sees the store.
     */
    public static void removeTemplateModelCacheByIds(long modelId, Object[] templateIds) {
        for (Object id : templateIds) {
            GlobalCacheServiceHelper.getCommonCache().invalidateByKey(CACHE_PREFIX + id);
        }
    }

    /** The latest template (highest version) of each template group of the model, by group id. */
    public static Map<Long, Long> getGroupId2LastTempIdMap(long modelId) {
        Map<Long, Long> lastOfGroup = new HashMap<>(16);
        Map<Long, BigDecimal> versions = new HashMap<>(16);
        for (DynamicObject tmpl : QueryServiceHelper.query("bcm_templateentity", "id,group,versionnumber",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            long group = tmpl.getLong("group");
            BigDecimal version = tmpl.getBigDecimal("versionnumber") == null ? BigDecimal.ZERO : tmpl.getBigDecimal("versionnumber");
            if (!versions.containsKey(group) || version.compareTo(versions.get(group)) > 0) {
                versions.put(group, version);
                lastOfGroup.put(group, tmpl.getLong("id"));
            }
        }
        return lastOfGroup;
    }
}
