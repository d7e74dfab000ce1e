package kd.fi.bcm.formplugin.adjust.export;

import kd.bos.schedule.form.AbstractTaskClick;

/**
 * Click handler of the progress form of the adjustment batch export. AdjustBatchExportPlanHelper
 * names it by its full class name string, so renaming or moving it breaks dispatch.
 */
public class AdjustExportTaskClickPlugin extends AbstractTaskClick {
}
