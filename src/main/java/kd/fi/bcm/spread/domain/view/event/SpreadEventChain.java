package kd.fi.bcm.spread.domain.view.event;

import java.util.EnumMap;
import java.util.Map;

/**
 * The listeners of a plugin, one before and one after each action; registering again for an
 * action replaces the listener held for it.
 */
public class SpreadEventChain {

    private final Map<EventConstant.ActionName, NotifyListener> beforeListeners =
        new EnumMap<>(EventConstant.ActionName.class);

    private final Map<EventConstant.ActionName, NotifyListener> afterListeners =
        new EnumMap<>(EventConstant.ActionName.class);

    public void registerBeforeEvent(EventConstant.ActionName name, NotifyListener ls) {
        beforeListeners.put(name, ls);
    }

    public NotifyListener unregisterBeforeEvent(EventConstant.ActionName name) {
        return beforeListeners.remove(name);
    }

    public void registerAfterEvent(EventConstant.ActionName name, NotifyListener ls) {
        afterListeners.put(name, ls);
    }

    public NotifyListener unregisterAfterEvent(EventConstant.ActionName name) {
        return afterListeners.remove(name);
    }

    public boolean containsBeforeActionName(EventConstant.ActionName name) {
        return beforeListeners.containsKey(name);
    }

    public boolean containsAfterActionName(EventConstant.ActionName name) {
        return afterListeners.containsKey(name);
    }

    /**
     * The listener held for the action, from the before set when before is true, else from the
     * after set.
     */
    public NotifyListener getListener(boolean before, EventConstant.ActionName name) {
        return before ? beforeListeners.get(name) : afterListeners.get(name);
    }
}
