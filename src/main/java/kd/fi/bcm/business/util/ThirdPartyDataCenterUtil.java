package kd.fi.bcm.business.util;

import kd.bos.encrypt.impl.KAESEncrypter;

/**
 * The third-party app settings of a data center (remote site).
 */
public final class ThirdPartyDataCenterUtil {

    private ThirdPartyDataCenterUtil() {
    }

    /** The app password as the host's field encrypter keeps it, given back in plain text to log in with. */
    public static String decrypterPwd(String storedPwd) {
        if (storedPwd == null || storedPwd.isEmpty()) {
            return storedPwd;
        }
        return new KAESEncrypter().decode(storedPwd);
    }
}
