package kd.fi.bcm.spread.domain.view.event;

import java.util.EventObject;

/**
 * A notification raised around a spread action: the source (cell, model or posted data), the
 * action, an optional parameter, a cancel flag for before-listeners and a checked value a
 * listener may put in place of the posted one.
 */
public class NotifyEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final EventConstant.ActionName actionName;

    private final transient Object param;

    private transient Object checkParam;

    private boolean cancel;

    public NotifyEvent(Object source, EventConstant.ActionName actionName) {
        this(source, actionName, null);
    }

    public NotifyEvent(Object source, EventConstant.ActionName actionName, Object param) {
        super(source);
        this.actionName = actionName;
        this.param = param;
    }

    public EventConstant.ActionName getActionName() {
        return actionName;
    }

    public Object getParam() {
        return param;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public Object getCheckParam() {
        return checkParam;
    }

    public void setCheckParam(Object checkParam) {
        this.checkParam = checkParam;
    }
}
