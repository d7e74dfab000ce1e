package kd.fi.bcm.common.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The features of the consolidation product switched off for this deployment (e.g. "CMAna" the
 * ad-hoc analysis, "CMTra" the currency conversion): each is a row of the feature black list.
 */
public class BlackListUtils {

    private static final String BLACKLIST = "bcm_featureblacklist";

    private BlackListUtils() {
    }

    /**
     * Whether the feature is on the black list, i.e. its functions are to be hidden.
     */
    public static boolean hasFeatureInCm(String feature) {
        return QueryServiceHelper.exists(BLACKLIST, new QFilter[] {new QFilter("number", "=", feature)});
    }
}
