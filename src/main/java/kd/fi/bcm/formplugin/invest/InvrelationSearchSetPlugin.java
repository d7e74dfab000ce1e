package kd.fi.bcm.formplugin.invest;

import java.util.Collections;
import java.util.List;

/**
 * Plugin of the investment relation settings (bcm_invrelation_set), opened from the investment
 * relation search.
 */
public class InvrelationSearchSetPlugin {

    /**
     * Numbers of the investment change types that are not introduced as business change types of
     * organisations (the org member lists leave them out). No caller in the tree names one.
     */
    public static final List<String> noIntroduceInvType = Collections.emptyList();
}
