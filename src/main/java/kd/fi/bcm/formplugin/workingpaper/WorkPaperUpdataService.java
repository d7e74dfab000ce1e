package kd.fi.bcm.formplugin.workingpaper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;

/**
 * Upgrades an old-format workpaper template (layout kept only in the report spread) to the current
 * format: the report spread becomes the template's own spread, in the model and in the stored
 * template (bcm_templateentity), which is then no longer marked old.
 */
public class WorkPaperUpdataService {

    private static final String ENTITY = "bcm_templateentity";

    private WorkPaperUpdataService() {
    }

    public static void updateWorkPaperTemplate(TemplateModel template) {
        String spreadJson = template.getRptSpreadJson();
        template.setSpreadJson(spreadJson);
        DynamicObject row = BusinessDataServiceHelper.loadSingle(template.getId(), ENTITY);
        if (row != null) {
            row.set("spreadjson", spreadJson);
            row.set("isOldTemplate", "0");
            SaveServiceHelper.save(new DynamicObject[] {row});
        }
    }
}
