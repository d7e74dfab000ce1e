package kd.fi.bcm.formplugin.report;

import java.util.Map;

import kd.fi.bcm.common.util.MapInitHelper;

/**
 * Page dimension fields a report shows in its default panel, each with its place there; the
 * other page dimensions go to the "more" panel.
 */
public class ShortcutSelectStrategy {

    private ShortcutSelectStrategy() {
    }

    public static final Map<String, Integer> displaySequence = MapInitHelper.ofMap("bcm_entitymembertree", 0,
            "bcm_scenemembertree", 1, "bcm_fymembertree", 2, "bcm_periodmembertree", 3,
            "bcm_currencymembertree", 4, "bcm_processmembertree", 5);

    public static final Map<String, Integer> displaySequenceNoHw = MapInitHelper.ofMap("bcm_entitymembertree", 0,
            "bcm_scenemembertree", 1, "bcm_fymembertree", 2, "bcm_periodmembertree", 3,
            "bcm_currencymembertree", 4);

    public static final Map<String, Integer> displaySequenceWorkPaper = MapInitHelper.ofMap("bcm_scenemembertree", 0,
            "bcm_fymembertree", 1, "bcm_periodmembertree", 2, "bcm_audittrialmembertree", 4);
}
