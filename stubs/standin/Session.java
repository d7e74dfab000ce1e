// Stand-in for the host's client session: the open views by page id, the forms they asked to open and the confirms they asked;
// a page opened in a container gets the form plugins its layout names, so page-to-page commands (sendMsg/dealMsg) reach it.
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
        for (int i = OPENED.size() - 1; pageId != null && !VIEWS.containsKey(pageId) && i >= 0; i--) {
            // a form a view opened has a view of its own under its page id once shown (without plugins unless its
            // layout names them, see openWithPlugins)
            FormShowParameter p = (FormShowParameter) OPENED.get(i)[1];
            if (pageId.equals(p.getPageId())) {
                kd.bos.mvc.form.FormView opened = new kd.bos.mvc.form.FormView(p);
                opened.setModel(new FormModel(opened.getLayout().entityType()));
                openWithPlugins(opened, p);
            }
        }
        return pageId == null ? null : VIEWS.get(pageId);
    }

    /**
     * A page opened in a container, or a modal dialog, gets the form plugins its layout names ("formPlugins", as the
     * host's form metadata registers them) and the host's open events, so page-to-page commands (sendMsg/dealMsg) and
     * the dialog's own buttons reach its plugins.
     */
    private static void openWithPlugins(kd.bos.mvc.form.FormView view, FormShowParameter p) {
        String classes = view.getLayout().setting("formPlugins");
        if (classes == null || p.getOpenStyle() == null || p.getOpenStyle().getShowType() != kd.bos.form.ShowType.InContainer
                && p.getOpenStyle().getShowType() != kd.bos.form.ShowType.Modal) {
            return;
        }
        List<kd.bos.form.plugin.IFormPlugin> plugins = new ArrayList<>();
        try {
            for (String cls : classes.split(",")) {
                plugins.add((kd.bos.form.plugin.IFormPlugin) Class.forName(cls.trim()).getDeclaredConstructor().newInstance());
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create the form plugins of " + p.getFormId(), e);
        }
        kd.bos.form.plugin.FormViewPluginProxy proxy = view.getService(kd.bos.form.plugin.FormViewPluginProxy.class);
        for (kd.bos.form.plugin.IFormPlugin plugin : plugins) {
            plugin.setView(view);
        }
        proxy.registerPlugins(plugins);
        proxy = view.getService(kd.bos.form.plugin.FormViewPluginProxy.class);
        proxy.fireInitialize();
        proxy.fireRegisterListener(new java.util.EventObject(view));
        proxy.firePreOpenForm(new kd.bos.form.events.PreOpenFormEventArgs(p, p));
        kd.bos.entity.datamodel.IDataModel model = view.getModel();
        model.beginInit();
        kd.bos.entity.datamodel.events.BizDataEventArgs biz = new kd.bos.entity.datamodel.events.BizDataEventArgs(view);
        for (kd.bos.form.plugin.IFormPlugin plugin : plugins) {
            if (plugin instanceof kd.bos.form.plugin.AbstractFormPlugin) {
                ((kd.bos.form.plugin.AbstractFormPlugin) plugin).createNewData(biz);
            }
        }
        if (biz.getDataEntity() instanceof kd.bos.dataentity.entity.DynamicObject) {
            model.createNewData((kd.bos.dataentity.entity.DynamicObject) biz.getDataEntity());
        } else {
            model.createNewData();
        }
        model.endInit();
        proxy.fireAfterCreateNewData(new java.util.EventObject(view));
        proxy.fireBeforeBindData(new java.util.EventObject(view));
        proxy.fireAfterBindData(new java.util.EventObject(view));
    }

    /** The page of the form of that id opened last (its view, made as view(pageId) makes it), or null. */
    public static IFormView openedView(String formId) {
        for (int i = OPENED.size() - 1; i >= 0; i--) {
            FormShowParameter p = (FormShowParameter) OPENED.get(i)[1];
            if (formId.equals(p.getFormId())) {
                return view(p.getPageId());
            }
        }
        return null;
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
