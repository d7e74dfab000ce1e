package kd.fi.bcm.common.util;

/**
 * The features of the consolidation product switched off for this deployment (e.g. "CMAna" the
 * ad-hoc analysis, "CMTra" the currency conversion, "CMMultiModel" more than one model): a feature
 * is on the black list unless the licence service grants it as a licence module of the CM app.
 */
public class BlackListUtils {

    /** The CM app, whose licence modules the features are (as ReportingTaskServiceHelper checks CM_ULTRA). */
    private static final String CM_APP_ID = "11H66HLOX4IC";

    private BlackListUtils() {
    }

    /**
     * Whether the feature is on the black list, i.e. its functions are to be hidden.
     */
    public static boolean hasFeatureInCm(String feature) {
        return !Boolean.TRUE.equals(LicenseServiceUtils.checkLicenseModules(CM_APP_ID, feature).getHasLicense());
    }
}
