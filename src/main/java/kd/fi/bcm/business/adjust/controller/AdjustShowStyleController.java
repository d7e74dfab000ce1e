package kd.fi.bcm.business.adjust.controller;

import kd.bos.form.IFormView;
import kd.fi.bcm.business.adjust.model.RptAdjustTemplateModel;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;

/**
 * Which actions the pages of adjustment entries offer, by the model's parameters.
 */
public class AdjustShowStyleController {

    private AdjustShowStyleController() {
    }

    /**
     * The entry list: with parameter CM046 the audit button already audits automatically, so the
     * separate auto-audit button is hidden.
     */
    public static void refreshListShowStyle(IFormView view, long modelId) {
        view.setVisible(!ConfigServiceHelper.getBoolParam(modelId, "CM046"), "btn_autoaudit");
    }

    /**
     * The paper template editor: a disabled template (status "0") is edited and enabled by a user who
     * may change it; an enabled one ("1") is only disabled.
     */
    public static void refreshPaperTemplateEditStyle(IFormView view, boolean operationPerm,
            RptAdjustTemplateModel template) {
        boolean disabled = !"1".equals(template.getStatus());
        view.setEnable(operationPerm && disabled, "btn_addentry", "btn_save", "btn_layout", "btn_group", "btn_cleargroup",
                "btn_clearallgroup", "btn_enable");
        view.setEnable(operationPerm && !disabled, "btn_disable");
    }
}
