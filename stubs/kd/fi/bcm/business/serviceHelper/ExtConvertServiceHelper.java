// Stand-in for the application's extension-dimension conversion (the door into the conversion engine for the
// extended data models: their conversion rules and exchange rates are not in this tree), written from its callers.
// A run is reported done without converting any extended data row.
package kd.fi.bcm.business.serviceHelper;

import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.common.model.ResultBox;

public class ExtConvertServiceHelper {

    private ExtConvertServiceHelper() {
    }

    /** Converts the extended data of the context's org along its conversion paths (ctx.setNowPaths). */
    public static ResultBox convertExtModels(ExecuteContext ctx, boolean fromMergeControl) {
        return new ResultBox(true, "");
    }
}
