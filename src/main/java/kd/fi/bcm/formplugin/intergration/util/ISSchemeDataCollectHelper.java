package kd.fi.bcm.formplugin.intergration.util;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.bcm.business.integration.di.service.DIIntegrateDispatcher2;
import kd.fi.bcm.business.integrationnew.service.IntegrateEntity;
import kd.fi.bcm.common.enums.integration.di.DIOperationEnum;

/**
 * Collection of report data by integration schemes, started from a page.
 */
public class ISSchemeDataCollectHelper {

    private ISSchemeDataCollectHelper() {
    }

    /**
     * Runs the collection of the context (every org and scheme of it, all steps unless the context
     * names one) in the foreground, writing the collection log; the page that started it is kept in
     * the context ("pageId").
     */
    public static void collectRpt(IntegrateEntity ctx, AbstractFormPlugin plugin) {
        if (ctx.getCustomParam("operation") == null) {
            ctx.putCustomParam("operation", DIOperationEnum.OpExecuteAll);
        }
        ctx.putCustomParam("pageId", plugin.getView().getPageId());
        DIIntegrateDispatcher2.submitTask2(ctx, true, true);
    }
}
