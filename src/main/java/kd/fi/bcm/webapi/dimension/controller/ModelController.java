/*
 * Serves the model list web API. It resolves the request's application code and queries the
 * audited bcm_model rows of that application's report type, ordered by number. Each row comes back
 * as a ModelInfo inside a successful ModelQueryResult; an unknown code gives a failed result with
 * code 400 instead. With checkPerm "1", unless the permission service reports that the user holds
 * permission on every model, the query is limited to the union of the models the user administers
 * and those granted to the user.
 */
package kd.fi.bcm.webapi.dimension.controller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.ModelStatusEnum;
import kd.fi.bcm.webapi.dimension.model.ModelInfo;
import kd.fi.bcm.webapi.dimension.model.ModelQueryParam;
import kd.fi.bcm.webapi.dimension.model.ModelQueryResult;

/**
 * Web API of the models: the audited models of an application, with checkPerm "1" only those the current user
 * administers or holds a permission on.
 */
public class ModelController {

    public ModelQueryResult queryModelList(ModelQueryParam param) {
        ApplicationTypeEnum app = null;
        // The loop does not break on a match, so if two values shared a code ignoring case, the
        // later one would be taken. A null app number matches none and leads to the 400 result.
        for (ApplicationTypeEnum value : ApplicationTypeEnum.values()) {
            if (value.getAppnum().equalsIgnoreCase(param.getAppNum())) {
                app = value;
            }
        }
        if (app == null) {
            return ModelQueryResult.fail("400", String.format(ResManager.loadKDString("应用编码%s不存在。",
                    "ModelController_0", "fi-bcm-webapi"), param.getAppNum()));
        }
        List<QFilter> qFilters = new ArrayList<>(3);
        qFilters.add(new QFilter("reporttype", "=", app.getOIndex()));
        qFilters.add(new QFilter("status", "=", ModelStatusEnum.AUDIT.getValue()));
        // Any value other than exactly "1", null included, lists every audited model of the
        // application.
        if ("1".equals(param.getCheckPerm())) {
            Set<Long> adminModelIds = MemberPermHelper.getLimitedModelListByUser(app);
            HasPermDimObjResult result = PermissionServiceHelper.getUserHasPermDimObjs(
                    RequestContext.get().getCurrUserId(), "bcm_model");
            if (!result.hasAllDimObjPerm()) {
                Set<Long> hasPermModelIds = Stream.concat(adminModelIds.stream(),
                        result.getHasPermDimObjs().stream()).collect(Collectors.toSet());
                qFilters.add(new QFilter("id", "in", hasPermModelIds));
            }
        }
        List<ModelInfo> models = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bcm_model", "id,number,name,shownumber",
                qFilters.toArray(new QFilter[0]), "number")) {
            // The locale map of the name is copied into a plain HashMap, so each ModelInfo carries
            // the name in every language the row holds.
            models.add(new ModelInfo(row.getLong("id"), row.getString("number"), row.getString("name"),
                    row.getString("shownumber"), new HashMap<>(row.getLocaleString("name"))));
        }
        return ModelQueryResult.success(models);
    }
}
