package kd.fi.bcm.spread.domain.view.event;

/**
 * A plugin that is told before and after the spread model applies an action.
 */
public interface ISpreadListener {

    void doBeforeNotify(NotifyEvent event);

    void doAfterNotify(NotifyEvent event);
}
