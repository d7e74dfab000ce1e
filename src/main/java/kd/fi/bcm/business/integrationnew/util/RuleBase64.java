package kd.fi.bcm.business.integrationnew.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The rule script editor sends its text Base64-encoded (UTF-8) so that it passes the event channel unchanged.
 */
public class RuleBase64 {

    private RuleBase64() {
    }

    public static String decode(String encoded) {
        if (encoded == null || encoded.isEmpty()) {
            return encoded;
        }
        return new String(Base64.getMimeDecoder().decode(encoded), StandardCharsets.UTF_8);
    }
}
