// Stand-in for the host's client session: the open views by page id, the forms they asked to open and the confirms they asked.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public final class Session {
    private static final Map<String, IFormView> VIEWS = new LinkedHashMap<>();
    private static final List<Object[]> OPENED = new ArrayList<>();
    private static final List<Object[]> CONFIRMS = new ArrayList<>();
    private static int pages;

    private Session() {
    }

    /** A new start is a new session of the host: no view, opened form or confirm of an earlier one is left. */
    public static synchronized void reset() {
        VIEWS.clear();
        OPENED.clear();
        CONFIRMS.clear();
    }

    public static synchronized String newPageId() {
        return "page" + (++pages);
    }

    public static void register(IFormView view) {
        VIEWS.put(view.getPageId(), view);
    }

    public static IFormView view(String pageId) {
        return pageId == null ? null : VIEWS.get(pageId);
    }

    public static java.util.Collection<IFormView> views() {
        return new ArrayList<>(VIEWS.values());
    }

    /** A form that a view asked to open: (opening view, its show parameter). */
    public static void opened(IFormView by, FormShowParameter parameter) {
        OPENED.add(new Object[] {by, parameter});
    }

    /** The latest opened form whose close callback carries the action id (or names the control): (opening view, show parameter), or null. */
    public static Object[] openedFor(String actionId) {
        for (int i = OPENED.size() - 1; i >= 0; i--) {
            FormShowParameter p = (FormShowParameter) OPENED.get(i)[1];
            if (p.getCloseCallBack() != null && (actionId.equals(p.getCloseCallBack().getActionId())
                    || actionId.equals(p.getCloseCallBack().getControlKey()))) {
                return OPENED.get(i);
            }
        }
        return null;
    }

    public static void confirmed(IFormView by, ConfirmCallBackListener listener) {
        CONFIRMS.add(new Object[] {by, listener});
    }

    /** The latest confirm with the callback id: (asking view, listener), or null. */
    public static Object[] confirmFor(String callBackId) {
        for (int i = CONFIRMS.size() - 1; i >= 0; i--) {
            ConfirmCallBackListener l = (ConfirmCallBackListener) CONFIRMS.get(i)[1];
            if (l != null && callBackId.equals(l.getCallBackId())) {
                return CONFIRMS.get(i);
            }
        }
        return null;
    }

    /** A child form's return reaches the control named by the callback, else the plugin it names. */
    public static void closedCallBack(IFormView parent, kd.bos.form.CloseCallBack callBack, kd.bos.form.events.ClosedCallBackEvent e) {
        if (callBack.getControlKey() != null) {
            Object c = parent.getControl(callBack.getControlKey());
            if (c instanceof kd.bos.form.field.BasedataEdit) {
                ((kd.bos.form.field.BasedataEdit) c).closedCallBack(e);
                return;
            }
        }
        kd.bos.form.plugin.FormViewPluginProxy proxy = parent.getService(kd.bos.form.plugin.FormViewPluginProxy.class);
        if (proxy != null) {
            proxy.fireClosedCallBack(e, callBack.getClassName());
        }
    }
}
