package kd.fi.bcm.business.export.strategy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.export.NewExportUtil;

/**
 * Exports the members of a dimension (of a view when schemeId is given) that the dimension manager
 * chose, as the org view export does (parameters modelId, dimId, schemeId, selectData), to a
 * workbook for their import template; the file name starts with exportPrefix when one is set (a
 * large export goes out in numbered parts).
 */
public class DimensionMemberExportStrategy extends DimOrgViewExportStrategy {

    public String exportPrefix = "";

    @Override
    public String export(String appId, Long id, String entityId, String entityName, Map<String, Object> params) {
        List<DynamicObject> rows = new ArrayList<>(QueryServiceHelper.query(entityName, FIELDS,
                new QFilter[]{filter(params)}, "level,dseq"));
        return NewExportUtil.export(appId, rows.toArray(new DynamicObject[0]), entityId, entityName,
                (exportPrefix == null ? "" : exportPrefix) + entityId);
    }

    /**
     * The ids of the dimension's members in the model (of the view when schemeId is not empty),
     * in their order.
     */
    public List<Long> getAllMembers(long modelId, long dimId, String entityName, String schemeId) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("dimension", "=", dimId));
        if (schemeId != null && !schemeId.isEmpty()) {
            filter.and(new QFilter("cslscheme", "=", Long.parseLong(schemeId)));
        }
        List<Long> ids = new ArrayList<>(64);
        for (DynamicObject row : QueryServiceHelper.query(entityName, "id", new QFilter[]{filter}, "level,dseq")) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
