package kd.fi.bcm.formplugin.template;

import kd.fi.bcm.formplugin.database.MultipleMemberF7BasePlugin;

/**
 * The multi-member picker a report template opens for a dimension of its areas.
 */
public class MultipleMemberF7TemPlugin extends MultipleMemberF7BasePlugin {
}
