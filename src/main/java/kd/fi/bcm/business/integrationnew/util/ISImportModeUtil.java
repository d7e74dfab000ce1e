package kd.fi.bcm.business.integrationnew.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The import modes (di_importmode) of data integration schemes.
 */
public class ISImportModeUtil {

    private ISImportModeUtil() {
    }

    /** The import mode of the scheme's import mode setting (bcm_isscheme.importmodeid); "" when it has none. */
    public static String getImportModeBySchemeDI(long schemeId) {
        DynamicObject scheme = QueryServiceHelper.queryOne("bcm_isscheme", "importmodeid.importmode",
                new QFilter[]{new QFilter("id", "=", schemeId)});
        if (scheme == null || scheme.getString("importmodeid.importmode") == null) {
            return "";
        }
        return scheme.getString("importmodeid.importmode");
    }
}
