package kd.fi.bcm.formplugin.AppHome;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The task cockpit's card of consolidation status counts (bcm_card_mergestatuscount): the context fields it
 * follows, by which the context card refreshes it.
 */
public class MergeStatusCountPlugin {

    /** The context fields the card follows. */
    public static final List<String> ALL_DIM_INFO = Collections.unmodifiableList(
            Arrays.asList("model", "scenario", "year", "period", "entity"));

    private MergeStatusCountPlugin() {
    }
}
