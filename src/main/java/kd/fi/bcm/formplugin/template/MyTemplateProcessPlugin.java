package kd.fi.bcm.formplugin.template;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.util.MyTemplateUtil;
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
}
