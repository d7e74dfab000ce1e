package kd.fi.bcm.formplugin.model;

import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

/**
 * List of the consolidation models; its operations are checked without a chosen model.
 */
public class ModelList extends AbstractBaseListPlugin {
}
