package kd.fi.bcm.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Which operations of the adjustment pages run the common checks of data permission and editability
 * (edit lock, scenario version, member permissions, archive status).
 */
public class AdjustControlConstant {

    /** The adjustment entry editor. */
    public static final String ReportPage = "ReportPage";

    private static final Map<String, Set<String>> CONTROLLED = new HashMap<>(2);

    static {
        CONTROLLED.put(ReportPage, Collections.unmodifiableSet(new HashSet<>(Arrays.asList("btn_save", "btn_tempsave", "btn_submit",
                "btn_saveastmp", "btn_copy"))));
    }

    private AdjustControlConstant() {
    }

    /** Whether the page's operation (toolbar item) runs the common checks. */
    public static boolean isBtnDataPermControl(String page, String operationKey) {
        return CONTROLLED.getOrDefault(page, Collections.emptySet()).contains(operationKey);
    }
}
