package kd.fi.bcm.business.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;

/**
 * The user's access to the data query analytics schemes (bcm_analyticsscheme_base) of a model, by their permission classes.
 */
public class DataQueryAnalyticsHelper {

    private static final String SCHEME = "bcm_analyticsscheme_base";

    private DataQueryAnalyticsHelper() {
    }

    /** The model's schemes the user may read or write. */
    public static Set<Long> getHavePermSchemeIds(long modelId, long userId) {
        Set<Long> ids = new LinkedHashSet<>(16);
        for (DynamicObject scheme : QueryServiceHelper.query(SCHEME, "id", new QFilter[]{new QFilter("model", "=", modelId)})) {
            long id = scheme.getLong("id");
            if (!PermClassEntityHelper.PermClassEnum.NOPERM.getValue().equals(PermClassEntityHelper.getPermission(SCHEME, modelId, id, userId))) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** Whether the user may change the scheme. */
    public static boolean isHavePermOfSchemeOfWrite(long schemeId, long modelId, long userId) {
        return PermClassEntityHelper.PermClassEnum.READWRITE.getValue().equals(PermClassEntityHelper.getPermission(SCHEME, modelId, schemeId, userId));
    }
}
