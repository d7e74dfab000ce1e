package kd.fi.bcm.business.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * "My templates": an organisation's own copy of a report template (bcm_orgrpttemplate: model,
 * template, org, data, spreadjson, isupdate), kept against the organisation's base member.
 */
public final class MyTemplateUtil {

    private static final String ORG_TEMPLATE = "bcm_orgrpttemplate";

    private MyTemplateUtil() {
    }

    /** The organisation's own copy of the template; null when it has none. */
    public static DynamicObject getMyTemplate(long modelId, long orgId, long templateId) {
        return QueryServiceHelper.queryOne(ORG_TEMPLATE, "id,model,template,org,data,spreadjson,isupdate", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("org", "=", orgId), new QFilter("template", "=", templateId)});
    }
}
