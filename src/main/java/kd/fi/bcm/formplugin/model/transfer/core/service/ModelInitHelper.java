package kd.fi.bcm.formplugin.model.transfer.core.service;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * What a model brought in by a transfer needs besides its records: the importing user's permissions
 * and, without a cube file, its cube set up from its dimensions and members.
 */
public final class ModelInitHelper {

    private ModelInitHelper() {
    }

    /**
     * Makes the current user an administrator of the new model (as a created model's creator is), in
     * the application of its report type; a unit test's import has no user to grant.
     */
    public static void initModelFunctionPermission(DynamicObject model, boolean unitTestFlag) {
        if (unitTestFlag) {
            return;
        }
        BcmFunPermissionHelper.addAllRootPermByUser(model.getString("id"), String.valueOf(RequestContext.get().getCurrUserId()),
                ApplicationTypeEnum.RPT.getOIndex().equals(model.getString("reporttype")) ? ApplicationTypeEnum.RPT : ApplicationTypeEnum.CM);
    }

    /** Sets up the model's cube without data: each dimension with its members under their parents. */
    public static void initOLAPBase(long modelId) {
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "number", new QFilter("id", "=", modelId).toArray());
        String cube = model.getString("number");
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number,shortnumber,membermodel",
                new QFilter("model", "=", modelId).toArray(), "dseq")) {
            String dimNumber = dim.getString("number");
            OlapServiceHelper.createDimensionSchemes(cube, dimNumber, dim.getString("shortnumber"));
            String memberEntity = dim.getString("membermodel");
            if (memberEntity == null || memberEntity.isEmpty()) {
                continue;
            }
            for (DynamicObject member : QueryServiceHelper.query(memberEntity, "number,parent.number",
                    new QFilter("model", "=", modelId).toArray(), "level,dseq")) {
                OlapServiceHelper.createMember(cube, dimNumber, member.getString("number"), 1, member.getString("parent.number"));
            }
        }
    }
}
