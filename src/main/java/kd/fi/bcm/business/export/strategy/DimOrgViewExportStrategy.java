package kd.fi.bcm.business.export.strategy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.export.NewExportUtil;

/**
 * Exports the members of an org view (or of the internal-company dimension) to a workbook laid out for their
 * import template: parameters modelId, dimId, schemeId (the org view; empty for none) and selectData (the
 * chosen member ids; all members of the dimension when none are chosen). One row a member, with its parent.
 */
public class DimOrgViewExportStrategy implements IExportStrategy {

    protected static final String FIELDS = "number,name,parent.number as parent,storagetype,aggoprt,level,longnumber";

    @Override
    public String export(String appId, Long id, String entityId, String entityName, Map<String, Object> params) {
        List<DynamicObject> rows = new ArrayList<>(QueryServiceHelper.query(entityName, FIELDS,
                new QFilter[]{filter(params)}, "level,dseq"));
        return NewExportUtil.export(appId, rows.toArray(new DynamicObject[0]), entityId, entityName, entityId);
    }

    /** The members of the model's dimension (and view) that the parameters choose. */
    protected QFilter filter(Map<String, Object> params) {
        QFilter filter = new QFilter("model", "=", toLong(params.get("modelId")));
        filter.and(new QFilter("dimension", "=", toLong(params.get("dimId"))));
        Object scheme = params.get("schemeId");
        if (scheme != null && !String.valueOf(scheme).isEmpty()) {
            filter.and(new QFilter("cslscheme", "=", toLong(scheme)));
        }
        Object selected = params.get("selectData");
        if (selected instanceof Collection && !((Collection<?>) selected).isEmpty()) {
            filter.and(new QFilter("id", "in", selected));
        }
        return filter;
    }

    protected static long toLong(Object value) {
        return value == null ? 0L : Long.parseLong(String.valueOf(value));
    }
}
