package kd.fi.bcm.formplugin.AppHome;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The task cockpit's card ranking the organisations sent back in consolidation (bcm_card_mergebackrank): the
 * context fields it follows, by which the context card refreshes it.
 */
public class MergeBackRankPlugin {

    /** The context fields the card follows. */
    public static final List<String> ALL_DIM_INFO = Collections.unmodifiableList(
            Arrays.asList("model", "scenario", "year", "period", "entity"));

    private MergeBackRankPlugin() {
    }
}
