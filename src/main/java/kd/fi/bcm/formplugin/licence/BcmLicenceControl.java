package kd.fi.bcm.formplugin.licence;

import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.portal.service.VersionService;
import kd.bos.portal.service.bo.Version;

/**
 * Licence-window handling of the consolidation pages, and the platform version the pages adapt
 * their controls to.
 */
public class BcmLicenceControl {

    /** custom param of a refused form that carries the text of its licence window */
    public static final String CUSTOM_LIC_WINDOW_MSG = "customLicWindowMsg";

    private BcmLicenceControl() {
    }

    /**
     * Puts the message shown in the licence window on the form whose opening was refused.
     */
    public static void setCustomLicWindowMsg(PreOpenFormEventArgs e, String msg) {
        FormShowParameter parameter = e.getFormShowParameter() != null ? e.getFormShowParameter()
                : e.getSource() instanceof FormShowParameter ? (FormShowParameter) e.getSource() : null;
        if (parameter != null) {
            parameter.setCustomParam(CUSTOM_LIC_WINDOW_MSG, msg);
        }
    }

    /** product number prefix of the platform (Cosmic) among the installed products */
    private static final String PLATFORM_PRODUCT_PREFIX = "constellation_";

    /** version reported when the platform product is not listed */
    private static final String UNKNOWN_VERSION = "0.0.000.0";

    /**
     * Version of the platform the pages run on, e.g. "5.0.011.0"; "0.0.000.0" when unknown.
     */
    public static String getPlatFormVersion() {
        String versionNum = UNKNOWN_VERSION;
        List<Version> versions = VersionService.getVersionInfos();
        if (versions != null) {
            for (Version version : versions) {
                if (version.getProductNumber() != null && version.getProductNumber().startsWith(PLATFORM_PRODUCT_PREFIX)
                        && version.getVersion() != null && !version.getVersion().isEmpty()) {
                    versionNum = version.getVersion();
                }
            }
        }
        return versionNum;
    }

    /** True on a platform before 6.0.2, which shows status icons as font icons. */
    public static boolean lessThan602() {
        return compareVersion(getPlatFormVersion(), "6.0.2") < 0;
    }

    /** True on a platform before 6.0. */
    public static boolean lessThanV6() {
        return compareVersion(getPlatFormVersion(), "6.0") < 0;
    }

    /** True on a platform before 5.0.011. */
    public static boolean lessThanV5_0_11() {
        return compareVersion(getPlatFormVersion(), "5.0.011") < 0;
    }

    /**
     * Compares dotted versions part by part as numbers ("5.0.011" = "5.0.11"); missing parts
     * count as 0 and a part that is not a number as 0.
     */
    static int compareVersion(String left, String right) {
        String[] l = left == null ? new String[0] : left.trim().split("\\.");
        String[] r = right == null ? new String[0] : right.trim().split("\\.");
        for (int i = 0; i < Math.max(l.length, r.length); i++) {
            int c = Long.compare(part(l, i), part(r, i));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static long part(String[] parts, int i) {
        if (i >= parts.length) {
            return 0L;
        }
        String digits = parts[i].replaceAll("[^0-9].*$", "");
        try {
            return digits.isEmpty() ? 0L : Long.parseLong(digits);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
