package kd.fi.bcm.business.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;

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

    /**
     * Whether an organisation has an own template of the newer kind for the template: a row of the
     * entity (bcm_orgrpttemplate) that keeps no sheet of its own, only the cell formulas and locks
     * it puts on the template.
     */
    public static boolean isExitNewOrgTemplate(TemplateModel template, String entity) {
        for (DynamicObject row : QueryServiceHelper.query(entity, "id,data", new QFilter[]{new QFilter("template", "=", template.getId())})) {
            String data = row.getString("data");
            if (data == null || data.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** Whether the entity (an own template, bcm_orgrpttemplate, or a report, bcm_reportentity) has a row of the template. */
    public static boolean isExitOrgTemplateOrReport(TemplateModel template, String entity) {
        return QueryServiceHelper.exists(entity, new QFilter[]{new QFilter("template", "=", template.getId())});
    }
}
