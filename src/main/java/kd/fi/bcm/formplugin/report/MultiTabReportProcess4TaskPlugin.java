package kd.fi.bcm.formplugin.report;

import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * Multi-tab report page opened from a task; it has no audit-trail or change-type dimension
 * fields to hide.
 */
public class MultiTabReportProcess4TaskPlugin extends AbstractBaseFormPlugin {

    /**
     * Kinds of component shown on a report tab.
     */
    public enum ComponentType {
        LABEL, F7, TEXTAREA, RICHTXT
    }
}
