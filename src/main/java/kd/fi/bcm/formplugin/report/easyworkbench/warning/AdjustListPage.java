/*
 * Opens the adjustment entry list from a warning card, full screen in a new tab. When called from
 * the easy report workbench, it opens in a new browser page with the plugin's business app id
 * instead. Scheme dimensions and the organisation id are sent only when present, so a null scheme
 * or org still opens the list without them, and orgScope is forwarded unchanged.
 */
package kd.fi.bcm.formplugin.report.easyworkbench.warning;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.report.easyworkbench.EasyReportWorkBenchPlugin;

/**
 * 调整分录页面
 *
 */
public class AdjustListPage implements IWarningCenter {


    @Override
    public void gotoDetail(AbstractBaseFormPlugin plugin, DynamicObject scheme, DynamicObject org, String orgScope, long stageId) {

        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_rptadjust_list");

        XkMergeUtils.setMainNewTabPage(plugin.getView().getFormShowParameter().getAppId(), plugin.getView(), param);
        param.setShowFullScreen(true);

        if (plugin instanceof EasyReportWorkBenchPlugin) {
            param.setAppId(plugin.getBizAppId());
            param.getOpenStyle().setShowType(ShowType.NewBrowserPage);
            changeUserselect(plugin, scheme, org);
        }
        // The page marker is set in every case, before the optional scheme and org values.
        param.setCustomParam("page", "HomePage");
        if (scheme != null) {
            param.setCustomParam("modelId", scheme.getLong("model.id"));
            param.setCustomParam("cslschemeId", scheme.getLong("cslscheme.id"));
            param.setCustomParam("scenarioId", scheme.getLong("scenario.id"));
            param.setCustomParam("yearId", scheme.getLong("year.id"));
            param.setCustomParam("periodId", scheme.getLong("period.id"));
            param.setCustomParam("currencyId", scheme.getLong("currency.id"));
        }
        if (org != null) {
            param.setCustomParam("orgId", org.getLong("id"));
        }
        param.setCustomParam("orgScope", orgScope);
        plugin.getView().showForm(param);
    }

}
