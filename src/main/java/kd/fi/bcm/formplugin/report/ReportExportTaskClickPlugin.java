package kd.fi.bcm.formplugin.report;

import kd.bos.schedule.form.AbstractTaskClick;

/**
 * Click handler of the progress form of the batch report export and print. ReportMultiExportPlugin
 * names it by its full class name string, so renaming or moving it breaks dispatch.
 */
public class ReportExportTaskClickPlugin extends AbstractTaskClick {
}
