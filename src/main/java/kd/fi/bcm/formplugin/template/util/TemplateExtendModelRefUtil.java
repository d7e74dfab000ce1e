package kd.fi.bcm.formplugin.template.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.extdata.model.ExtendsModel;

/**
 * The extension data models (bcm_extendsmodel) that the areas of a template refer to.
 */
public final class TemplateExtendModelRefUtil {

    private TemplateExtendModelRefUtil() {
    }

    /**
     * The model's extension data models: number to id.
     */
    public static Map<String, Long> getAllExtendDataModel(long modelId) {
        Map<String, Long> models = new LinkedHashMap<>(8);
        for (DynamicObject row : QueryServiceHelper.query("bcm_extendsmodel", "id,number",
                new QFilter[]{new QFilter("model", "=", modelId)}, "number")) {
            models.put(row.getString("number"), row.getLong("id"));
        }
        return models;
    }

    /**
     * The extension data models of the given ids, loaded with their dimension and field entries.
     */
    public static Map<Long, ExtendsModel> batchGetExtendsModels(Set<Long> extIds) {
        Map<Long, ExtendsModel> models = new LinkedHashMap<>(extIds.size() * 2);
        for (Long id : extIds) {
            models.put(id, ExtendsModel.getExtendsModel(id));
        }
        return models;
    }
    /** Whether the template is read-only or made for queries (usage FORQUERY). */
    public static boolean isOnlyReadOrQueryTm(kd.fi.bcm.business.template.model.TemplateModel template) {
        return template != null && (template.getIsOnlyRead()
                || kd.fi.bcm.common.enums.TemplateUsageEnum.FORQUERY.getValue().equals(template.getUsage()));
    }
}
