package kd.fi.bcm.formplugin.check;

import kd.bos.schedule.form.AbstractTaskClick;

/**
 * Click handler of the progress form of the reconciliation jobs (check, check and offset, difference processing,
 * report update, detail export). CheckHelper.createTask names it by its full class name string, so renaming or
 * moving it breaks dispatch.
 */
public class CheckTaskClickPlugin extends AbstractTaskClick {
}
