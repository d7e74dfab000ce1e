package kd.fi.bcm.spread.domain.view.event;

/**
 * A plugin that takes one before- and one after-listener per spread action.
 */
public interface IRegisterEvent {

    void registerBeforeEvent(EventConstant.ActionName name, NotifyListener ls);

    NotifyListener unregisterBeforeEvent(EventConstant.ActionName name);

    void registerAfterEvent(EventConstant.ActionName name, NotifyListener ls);

    NotifyListener unregisterAfterEvent(EventConstant.ActionName name);
}
