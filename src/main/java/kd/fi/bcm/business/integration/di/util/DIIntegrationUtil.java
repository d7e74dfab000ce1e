package kd.fi.bcm.business.integration.di.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;

/**
 * Helpers of the data integration (DI) schemes (bcm_isscheme), whose access is given by their
 * permission classes.
 */
public class DIIntegrationUtil {

    private static final String SCHEME = "bcm_isscheme";

    private DIIntegrationUtil() {
    }

    /**
     * The schemes of the model the current user may not see.
     */
    public static Set<Long> getCurrentUserNoPermDIScheme(long modelId) {
        return new HashSet<>(PermClassEntityHelper.getPermissionMap(SCHEME, String.valueOf(modelId),
                String.valueOf(RequestContext.get().getCurrUserId())).get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue()));
    }

    public static boolean isWriteSchemePerm(long schemeId, long modelId) {
        return PermClassEntityHelper.PermClassEnum.READWRITE.getValue().equals(PermClassEntityHelper.getPermission(SCHEME, modelId,
                schemeId, RequestContext.get().getCurrUserId()));
    }
}
