package kd.fi.bcm.business.export.strategy;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.export.NewExportUtil;

/**
 * Exports a model's data permissions (bcm_auth_info; parameter "modelId"), only the rows of parameter "idList" when
 * it is given, to a workbook named by the entity.
 */
public class AuthExportStrategy implements IExportStrategy {

    private static final String FIELDS = "id,users,usertype,data_auth,authclass.number,"
        + "level1,level2,level3,level4,level5,level6,level7,level8,level9,level10,level11,level12";

    @Override
    public String export(String appId, Long id, String entityId, String entityName, Map<String, Object> params) {
        QFilter filter = new QFilter("model", "=", Long.valueOf(String.valueOf(params.get("modelId"))));
        Object ids = params.get("idList");
        if (ids instanceof Collection) {
            filter.and(new QFilter("id", "in", ids));
        }
        DynamicObject[] rows = QueryServiceHelper.query("bcm_auth_info", FIELDS, filter.toArray(), "id")
            .toArray(new DynamicObject[0]);
        return NewExportUtil.export(appId, rows, entityId, entityName, entityId);
    }
}
