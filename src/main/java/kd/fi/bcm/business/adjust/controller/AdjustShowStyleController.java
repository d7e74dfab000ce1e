package kd.fi.bcm.business.adjust.controller;

import kd.bos.form.IFormView;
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
}
