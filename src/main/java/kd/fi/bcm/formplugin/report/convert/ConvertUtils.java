package kd.fi.bcm.formplugin.report.convert;

import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * Data pulls of an opened report.
 */
public class ConvertUtils {

    private ConvertUtils() {
    }

    /**
     * The year-to-date amounts of a dynamic report (see ConvertServiceHelper): for the accounts
     * the opened sheet shows, since the floating lines of a dynamic report are not in its
     * template. False when nothing was written.
     */
    public static boolean generateDataOfCurrPeriodOrYDT4Report(TemplateModel template, SpreadManager sm, Pair<Long, String> model,
            Pair<Long, String> entity, Pair<Long, String> fy, Pair<Long, String> period, Pair<Long, String> scene,
            Pair<Long, String> currency, boolean cover) {
        return ConvertServiceHelper.generateYtd(ConvertServiceHelper.sheetAccounts(sm), model, entity, fy, period, scene, currency, cover);
    }
}
