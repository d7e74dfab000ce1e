package kd.fi.bcm.common.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Downloads of exported files, allowed to users with the download permission on the model.
 */
public class DownFileUtil {

    private DownFileUtil() {
    }

    /**
     * The file's url when the current user holds the permission item on the form for the model
     * in the app; refuses otherwise.
     */
    public static String authorizedDownLoadFileUrl(String url, long modelId, String appNumber, String entityNumber,
            String permItemId) {
        long userId = RequestContext.get().getCurrUserId();
        int permission = PermissionServiceHelper.checkPermission(userId, "bcm_model", modelId,
                AppMetadataCache.getAppInfo(appNumber).getId(), entityNumber, permItemId);
        if (permission == 0) {
            throw new KDBizException(ResManager.loadKDString("无下载文件的权限。", "DownFileUtil_0", "fi-bcm-common"));
        }
        return url;
    }
}
