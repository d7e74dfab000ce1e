package kd.fi.bcm.formplugin.AppHome;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The task cockpit's cards of task progress (bcm_card_taskprogress and its list bcm_card_taskprogresslist): the
 * context fields they follow, by which the context card refreshes them.
 */
public class TaskProgressPlugin {

    /** The context fields the cards follow. */
    public static final List<String> ALL_DIM_INFO = Collections.unmodifiableList(
            Arrays.asList("model", "scenario", "year", "period"));

    private TaskProgressPlugin() {
    }
}
