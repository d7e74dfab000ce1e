package kd.fi.bcm.formplugin.template;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.util.MyTemplateUtil;
import kd.fi.bcm.common.enums.template.OrgRptTemplateUpdateEnum;
import kd.fi.bcm.formplugin.template.multiview.MultiViewTemplateProcess;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * The designer of an organisation's own template (form bcm_mytemplatemulview, opened from the
 * my-template list with the org as "orgid"): the template designer working for that org.
 */
public class MyTemplateProcessPlugin extends MultiViewTemplateProcess {

    @Override
    protected boolean isFromMyTemplate() {
        return true;
    }

    @Override
    protected long getOrgMemId() {
        Object orgId = getView().getFormShowParameter().getCustomParam("orgid");
        return orgId == null ? 0L : Long.parseLong(orgId.toString());
    }

    /** The org's own sheet of the template; null when it keeps none. */
    @Override
    protected SpreadManager getOrgRptSpreadManager() {
        DynamicObject own = MyTemplateUtil.getMyTemplate(getModelId(), getOrgMemId(), getTemplateModel().getId());
        String data = own == null ? null : own.getString("data");
        return data == null || data.isEmpty() ? null : JsonSerializerUtil.toSpreadManager(data);
    }

    /**
     * The org's save: the designer's sheet (data) and the sheet the client posts (spreadjson) go to the org's own
     * template (bcm_orgrpttemplate of the model, template and org; a new one when the org has none), so the shared
     * template and the other orgs' own templates stay as they are.
     */
    @Override
    public void actionSave(String spreadJson) {
        DynamicObject own = MyTemplateUtil.getMyTemplate(getModelId(), getOrgMemId(), getTemplateModel().getId());
        DynamicObject row = own == null ? BusinessDataServiceHelper.newDynamicObject("bcm_orgrpttemplate")
                : BusinessDataServiceHelper.loadSingle(own.getLong("id"), "bcm_orgrpttemplate");
        row.set("model", getModelId());
        row.set("template", getTemplateModel().getId());
        row.set("org", getOrgMemId());
        row.set("isupdate", OrgRptTemplateUpdateEnum.NO_UPDATE.getCode());
        row.set("data", getSpreadModelSerial());
        row.set("spreadjson", spreadJson);
        row.set("modifier", getUserId());
        row.set("modifytime", getCurrentSysTime());
        SaveServiceHelper.save(new DynamicObject[]{row});
        getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "MultiViewTemplateProcess_38", "fi-bcm-formplugin"));
    }
}
