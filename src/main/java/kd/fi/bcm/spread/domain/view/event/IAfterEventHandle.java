package kd.fi.bcm.spread.domain.view.event;

/**
 * A plugin that is told once a whole spread action (all its cells) has been handled.
 */
public interface IAfterEventHandle {

    void afterSpreadEventHandle(EventConstant.ActionName actionName);
}
