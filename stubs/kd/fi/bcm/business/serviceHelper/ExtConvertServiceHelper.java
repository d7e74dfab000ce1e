// Stand-in for the application's extension-dimension conversion (the door into the conversion engine for the
// extended data models: their conversion rules and exchange rates are not in this tree), written from its callers.
// A run is reported done without converting any extended data row.
package kd.fi.bcm.business.serviceHelper;

import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.common.model.ResultBox;

public class ExtConvertServiceHelper {

    private ExtConvertServiceHelper() {
    }

    /** Whether the model has extended data models (bcm_extendsmodel), whose dimensions a merge may reach. */
    public static boolean checkIsExistExtDimension(long modelId) {
        return kd.bos.servicehelper.QueryServiceHelper.exists("bcm_extendsmodel",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", modelId)});
    }

    /** Converts the extended data of the context's org along its conversion paths (ctx.setNowPaths). */
    public static ResultBox convertExtModels(ExecuteContext ctx, boolean fromMergeControl) {
        return new ResultBox(true, "");
    }
}
