// Stand-in for the host platform's job progress click handler (kd.bos), written from its callers.
package kd.bos.schedule.form;

public abstract class AbstractTaskClick {
}
