package kd.fi.bcm.spread.domain.view.event;

/**
 * Receives one spread notification registered for an action.
 */
@FunctionalInterface
public interface NotifyListener {

    void doNotify(NotifyEvent event);
}
