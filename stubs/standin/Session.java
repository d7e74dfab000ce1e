// Stand-in for the host's client session: the open views by page id, the forms they asked to open and the confirms they asked;
// a page a view opened gets the form plugins its layout names, so page-to-page commands (sendMsg/dealMsg) reach it.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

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

    public static void forget(IFormView view) {
        VIEWS.remove(view.getPageId(), view);
    }

    public static IFormView view(String pageId) {
        for (int i = OPENED.size() - 1; pageId != null && !VIEWS.containsKey(pageId) && i >= 0; i--) {
            // a form a view opened has a view of its own under its page id once shown (with the plugins its layout
            // names, see openWithPlugins)
            FormShowParameter p = (FormShowParameter) OPENED.get(i)[1];
            if (pageId.equals(p.getPageId())) {
                // the host hands the custom parameters on to the page as JSON: a set, list or array comes as an array, an
                // object (e.g. a Pair) as a JSON object
                p.getCustomParams().replaceAll((k, v) -> v != null && v.getClass().isArray() || isBean(v)
                        ? Start.json(com.alibaba.fastjson.JSON.toJSONString(v)) : v);
                // a list page (its layout names the entity it lists) is a list view of that entity, or of the one a list
                // show parameter names
                String listed = FormLayout.load(p.getFormId()).setting("billFormId");
                FormView opened = listed != null ? new ListView(p) : new FormView(p);
                if (listed != null && (!(p instanceof ListShowParameter) || ((ListShowParameter) p).getBillFormId() == null)) {
                    ((ListView) opened).getBillList().setBillFormId(listed);
                }
                opened.setModel(new FormModel(opened.getLayout().entityType()));
                openWithPlugins(opened, p);
            }
        }
        return pageId == null ? null : VIEWS.get(pageId);
    }

    /** A value that is neither text, a number, a truth value, a date, an enum constant nor an array nor null (a collection, a map or a bean). */
    private static boolean isBean(Object v) {
        return v != null && !(v instanceof CharSequence || v instanceof Number || v instanceof Boolean
                || v instanceof Character || v instanceof java.util.Date || v instanceof Enum || v.getClass().isArray());
    }

    /**
     * A page a view opened, whatever its show type (a container, a floating or modal dialog, a tab, a window), gets the
     * form plugins its layout names ("formPlugins", as the host's form metadata registers them) and the host's open
     * events, so page-to-page commands (sendMsg/dealMsg) and the user's actions reach its plugins and a dialog's result
     * goes back to its opener when it closes; the page then shows its data, as the screen that opens does. A list page
     * shows the rows of the entity it lists with no plugin of its own too.
     */
    private static void openWithPlugins(FormView view, FormShowParameter p) {
        String classes = view.getLayout().setting("formPlugins");
        if (classes == null && !(view instanceof ListView)) {
            return;
        }
        List<IFormPlugin> plugins = new ArrayList<>();
        try {
            for (String cls : classes == null ? new String[0] : classes.split(",")) {
                plugins.add((IFormPlugin) Class.forName(cls.trim()).getDeclaredConstructor().newInstance());
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create the form plugins of " + p.getFormId(), e);
        }
        FormViewPluginProxy proxy = view.getService(FormViewPluginProxy.class);
        for (IFormPlugin plugin : plugins) {
            plugin.setView(view);
        }
        proxy.registerPlugins(plugins);
        proxy = Start.listen(view);
        proxy.firePreOpenForm(new PreOpenFormEventArgs(p, p));
        IDataModel model = view.getModel();
        model.beginInit();
        BizDataEventArgs biz = new BizDataEventArgs(view);
        // a page opened with a record's pk shows the stored record, as the host loads it
        Object pk = p instanceof kd.bos.bill.BillShowParameter ? ((kd.bos.bill.BillShowParameter) p).getPkId() : null;
        DynamicObject stored = pk == null ? null : Entities.load(model.getDataEntityType().getName(), pk);
        for (IFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractFormPlugin && stored == null) {
                ((AbstractFormPlugin) plugin).createNewData(biz);
            }
        }
        if (stored != null) {
            model.createNewData(Entities.toObject(model.getDataEntityType(), Entities.toRow(stored), null));
        } else if (biz.getDataEntity() instanceof DynamicObject) {
            model.createNewData((DynamicObject) biz.getDataEntity());
        } else {
            model.createNewData();
        }
        model.endInit();
        if (stored != null) {
            proxy.fireAfterLoadData(new EventObject(view));
        } else {
            proxy.fireAfterCreateNewData(new EventObject(view));
        }
        proxy.fireBeforeBindData(new EventObject(view));
        proxy.fireAfterBindData(new EventObject(view));
        if (view instanceof ListView) {
            ((ListView) view).getBillList().refresh();
        }
        for (IFormPlugin plugin : plugins) {
            // a report page then gets its default query, as the start's own report screen does
            if (plugin instanceof kd.bos.report.plugin.AbstractReportFormPlugin) {
                kd.bos.report.plugin.AbstractReportFormPlugin report = (kd.bos.report.plugin.AbstractReportFormPlugin) plugin;
                report.initDefaultQueryParam(report.getQueryParam());
            }
        }
        Start.printModel(view);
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

    /** Whether the page of the form of that id opened last has been shown already (has its view). */
    public static boolean shown(String formId) {
        for (int i = OPENED.size() - 1; i >= 0; i--) {
            FormShowParameter p = (FormShowParameter) OPENED.get(i)[1];
            if (formId.equals(p.getFormId())) {
                return VIEWS.containsKey(p.getPageId());
            }
        }
        return false;
    }

    public static Collection<IFormView> views() {
        return new ArrayList<>(VIEWS.values());
    }

    /** A form that a view asked to open: (opening view, its show parameter). */
    public static void opened(IFormView by, FormShowParameter parameter) {
        if (parameter.getFormId() == null && parameter instanceof ListShowParameter) {
            // a list shown by its entity alone opens on that entity's list page (a layout of the entity's id that lists
            // it), else on the generic list
            String entity = ((ListShowParameter) parameter).getBillFormId();
            parameter.setFormId(entity.equals(FormLayout.load(entity).setting("billFormId")) ? entity : "bos_list");
        }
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
        confirmed(by, listener, null);
    }

    /** A confirm asked with the custom data that the host hands back with the answer. */
    public static void confirmed(IFormView by, ConfirmCallBackListener listener, String customData) {
        CONFIRMS.add(new Object[] {by, listener, customData});
    }

    /** The latest confirm with the callback id: (asking view, listener, custom data), or null. */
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
    public static void closedCallBack(IFormView parent, CloseCallBack callBack, ClosedCallBackEvent e) {
        if (callBack.getControlKey() != null) {
            Object c = parent.getControl(callBack.getControlKey());
            if (c instanceof BasedataEdit) {
                ((BasedataEdit) c).closedCallBack(e);
                return;
            }
        }
        FormViewPluginProxy proxy = parent.getService(FormViewPluginProxy.class);
        if (proxy != null) {
            proxy.fireClosedCallBack(e, callBack.getClassName());
        }
    }
}
