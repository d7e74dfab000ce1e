package kd.fi.bcm.formplugin.AppHome;

import java.util.List;

import kd.fi.bcm.formplugin.mergecontrol.MergeControlListPlugin;

/**
 * The consolidation control list shown as the merge monitor card of the application home page; its context
 * picker uses the same dimension keys.
 */
public class MergeMonitorPlugin extends MergeControlListPlugin {

    public static final List<String> _DIM_KEYS = DIM_KEYS;

    public static final List<String> _NO_LEAF_KEYS = NO_LEAF_KEYS;
}
