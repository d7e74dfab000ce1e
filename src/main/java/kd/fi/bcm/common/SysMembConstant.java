package kd.fi.bcm.common;

import java.util.Collections;
import java.util.Map;

/**
 * Preset members of the system dimensions.
 */
public class SysMembConstant {

    private SysMembConstant() {
    }

    /**
     * Dimension number to the member a check runs on when the parent currency equals the entity
     * currency: the process runs on the entity-currency input layer.
     */
    public static final Map<String, String> transBPMap = Collections.singletonMap("Process", "EIRpt");
}
