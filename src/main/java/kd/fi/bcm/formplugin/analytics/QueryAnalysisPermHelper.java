package kd.fi.bcm.formplugin.analytics;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.formplugin.BcmBasePluginUtil;

/**
 * Function permission checks of the query, analysis and export pages, on the model: a missing
 * permission stops the action with a message unless the user has root permission on the model.
 */
public class QueryAnalysisPermHelper {

    private static final String PERM_VIEW = "47150e89000000ac";
    private static final String PERM_MODIFY = "4715a0df000000ac";
    private static final String PERM_EXPORT = "1G2FW/G3YIL8";
    private static final String PERM_PRINT = "1VV514IHEN5T";

    private QueryAnalysisPermHelper() {
    }

    /**
     * The user needs the page's permission on the model: viewing when read only, else modifying.
     */
    public static void checkModelFunctionPerm(long modelId, String appNum, String entityId, boolean isReadOnly) {
        check(modelId, appNum, entityId, isReadOnly ? PERM_VIEW : PERM_MODIFY);
    }

    /**
     * The user needs the export (or print) permission of the report list, or of the working paper
     * list for working papers.
     */
    public static void checkModelFunctionPermForExport(long modelId, String appNum, boolean isExport, boolean isWorkPaper) {
        check(modelId, appNum, isWorkPaper ? "bcm_workpaper_list" : "bcm_report_list", isExport ? PERM_EXPORT : PERM_PRINT);
    }

    private static void check(long modelId, String appNum, String entityId, String permItem) {
        long userId = RequestContext.get().getCurrUserId();
        if (BcmBasePluginUtil.checkPermission(userId, modelId, AppMetadataCache.getAppInfo(appNum).getId(), entityId, permItem) == 0
                && !MemberPermHelper.ifUserHasRootPermByModel(userId, String.valueOf(modelId))) {
            throw new KDBizException(ResManager.loadKDString("无该功能的操作权限。", "QueryAnalysisPermHelper_0", "fi-bcm-formplugin"));
        }
    }
}
