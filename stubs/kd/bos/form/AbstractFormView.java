// Stand-in for the host platform's form view (kd.bos): controls from the layout, services, and what the screen shows.
package kd.bos.form;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Audit;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.UnAudit;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.ext.form.container.MessageCarouselContainer;
import kd.bos.ext.form.control.CountDown;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.ext.form.control.Listbox;
import kd.bos.filter.FilterContainer;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.PieChart;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.Search;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Vector;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.ParentBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.Copy;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MoveEntryDown;
import kd.bos.form.operate.MoveEntryUp;
import kd.bos.form.operate.New;
import kd.bos.form.operate.formop.Close;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.spread.Spread;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.ListGridView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.mvc.form.FormUserConfig;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.filter.ReportFilter;
import standin.FormLayout;
import standin.Session;
import standin.Shown;

/**
 * Where the host's form view sends its actions to the browser client, this stub only records them
 * as text through Shown under the form id. Its empty methods, such as loading tips, view updates
 * and activation, have no effect at all.
 */
public abstract class AbstractFormView implements IFormView {
    protected final FormShowParameter showParameter;
    protected final FormLayout layout;
    protected IDataModel model;
    protected final Map<Class<?>, Object> services = new HashMap<>();
    protected final Map<String, Control> controls = new HashMap<>();
    private Object returnData;
    private boolean closed;

    protected AbstractFormView(FormShowParameter showParameter) {
        this.showParameter = showParameter;
        if (showParameter.getPageId() == null) {
            showParameter.setPageId(Session.newPageId());
        }
        this.layout = FormLayout.load(showParameter.getFormId());
        services.put(IPageCache.class, new PageCache(showParameter.getPageId()));
        services.put(FormViewPluginProxy.class, FormViewPluginProxy.create());
        services.put(IClientViewProxy.class, new ClientViewProxy(showParameter.getFormId()));
        services.put(IFormUserConfig.class, new FormUserConfig());
        Session.register(this);
    }

    /** Keys of the controls the screen has handed out so far. */
    public List<String> getControlKeys() {
        return new ArrayList<>(controls.keySet());
    }

    public FormLayout getLayout() {
        return layout;
    }

    /** The view's data model; changes made through it fire the plugins' property events. */
    public void setModel(IDataModel model) {
        this.model = model;
        services.put(IDataModel.class, model);
        model.addDataModelChangeListener(new IDataModelChangeListener() {
            @Override
            public void beforePropertyChanged(PropertyChangedArgs e) {
                getService(FormViewPluginProxy.class).fireBeforePropertyChanged(e);
            }

            @Override
            public void propertyChanged(PropertyChangedArgs e) {
                getService(FormViewPluginProxy.class).firePropertyChanged(e);
            }

            @Override
            public void afterAddRow(AfterAddRowEventArgs e) {
                getService(FormViewPluginProxy.class).fireAfterAddRow(e);
            }

            @Override
            public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
                getService(FormViewPluginProxy.class).fireBeforeDeleteRow(e);
            }

            @Override
            public void afterDeleteRow(AfterDeleteRowEventArgs e) {
                getService(FormViewPluginProxy.class).fireAfterDeleteRow(e);
            }
        });
    }

    /**
     * A new request: the host builds the page's controls and model again, so no listener of the last request's plugins
     * hears them; what the client keeps in the controls (rows, selection, current tab) stays.
     */
    public void dropListeners() {
        List<Object> held = new ArrayList<>(controls.values());
        held.add(model);
        try {
            for (Object o : held) {
                for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
                    for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                        if (Collection.class.isAssignableFrom(f.getType()) && f.getName().toLowerCase().contains("listeners")) {
                            f.setAccessible(true);
                            ((Collection<?>) f.get(o)).clear();
                        }
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        setModel(model);
    }

    public IClientViewProxy getClientProxy() {
        return getService(IClientViewProxy.class);
    }

    protected void show(String kind, Object text) {
        Shown.add(showParameter.getFormId(), kind, text);
    }

    @Override
    public String getPageId() {
        return showParameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return model == null ? showParameter.getFormId() : model.getDataEntityType().getName();
    }

    public String getFormId() {
        return showParameter.getFormId();
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IFormView getParentView() {
        return Session.view(showParameter.getParentPageId());
    }

    @Override
    public IFormView getMainView() {
        IFormView v = Session.view(showParameter.getRootPageId());
        if (v != null) {
            return v;
        }
        v = this;
        while (v.getParentView() != null) {
            v = v.getParentView();
        }
        return v;
    }

    @Override
    public IFormView getView(String pageId) {
        IFormView view = Session.view(pageId);
        // a page that has closed is gone from the host
        return view instanceof AbstractFormView && ((AbstractFormView) view).closed ? null : view;
    }

    @Override
    public boolean existView(String pageId) {
        return getView(pageId) != null;
    }

    @Override
    public void showMessage(String message, MessageTypes type, ConfirmCallBackListener listener) {
        show("message", message);
        Session.confirmed(this, listener);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return Session.view(pageId);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceClass) {
        return (T) services.get(serviceClass);
    }

    @Override
    public void addService(Class<?> serviceClass, Object service) {
        services.put(serviceClass, service);
    }

    @Override
    public IPageCache getPageCache() {
        return getService(IPageCache.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            OnGetControlArgs args = new OnGetControlArgs(this, key);
            getService(FormViewPluginProxy.class).fireOnGetControl(args);
            c = args.getControl() != null ? args.getControl() : newControl(key);
            if (c == null) {
                return null;
            }
            if (c.getKey() == null) {
                c.setKey(key);
            }
            c.setView(this);
            c.setModel(model);
            controls.put(key, c);
        }
        return (T) c;
    }

    /**
     * The control of a key: its layout type, else the edit of its model field (or a toolbar, bill list or
     * report list by its standard key); a key the screen does not have gives null, as on the host.
     */
    protected Control newControl(String key) {
        String type = layout.controlType(key);
        if (type == null) {
            IDataEntityProperty p = model == null ? null : model.getProperty(key);
            type = p instanceof EntryProp ? "entrygrid" : p instanceof MulBasedataProp ? "mulbasedata"
                    : p instanceof BasedataProp ? "basedata" : p instanceof ComboProp ? "combo"
                    : p instanceof DecimalProp ? "decimal" : p != null ? "text"
                    : key.contains("toolbar") ? "toolbar" : "billlistap".equals(key) ? "billlist" : "reportlistap".equals(key) ? "reportlist"
                    : "reportfilterap".equals(key) ? "reportfilter" : null;
        }
        if (type != null && type.startsWith("tab:")) {
            // a tab whose current page is the one named, as the host opens a tab on its first page
            Tab tab = new Tab();
            tab.selectTab(type.substring(4));
            return tab;
        }
        if (type != null && type.startsWith("container:")) {
            // a container holding the controls of the keys named (comma separated), in that order
            Container container = new Container();
            for (String item : type.substring(10).split(",")) {
                Control c = getControl(item.trim());
                if (c != null) {
                    container.getItems().add(c);
                }
            }
            return container;
        }
        if (type != null && type.startsWith("billlist:")) {
            // a bill list of a form that lists the entity named (the list's bill form)
            BillList list = new BillList();
            list.setBillFormId(type.substring(9));
            return list;
        }
        return type == null ? null : newControlOfType(type);
    }

    protected Control newControlOfType(String type) {
        switch (type.toLowerCase()) {
            case "button":
                return new Button();
            case "label":
                return new Label();
            case "vector":
                return new Vector();
            case "filtergrid":
                return new FilterGrid();
            case "toolbar":
                return new Toolbar();
            case "tab":
                return new Tab();
            case "tree":
            case "treeview":
                return new TreeView();
            case "billlist":
                return new BillList();
            case "reportlist":
                return new ReportList();
            case "reportfilter":
                return new ReportFilter();
            case "search":
                return new Search();
            case "splitcontainer":
                return new SplitContainer();
            case "advcontainer":
                return new AdvContainer();
            case "tabpage":
                return new TabPage();
            case "spread":
                return new Spread();
            case "customcontrol":
                return new CustomControl();
            case "filtercontainer":
                return new FilterContainer();
            case "f7selectedlist":
                return new F7SelectedList();
            case "mulcombo":
                return new MulComboEdit();
            case "container":
                return new Container();
            case "listgridview":
                return new ListGridView();
            case "treeentrygrid":
                return new TreeEntryGrid();
            case "entrygrid":
                return new EntryGrid();
            case "cardentry":
                return new CardEntry();
            case "text":
                return new TextEdit();
            case "largetext":
                return new LargeTextEdit();
            case "field":
                return new FieldEdit();
            case "basedata":
                return new BasedataEdit();
            case "parentbasedata":
                return new ParentBasedataEdit();
            case "mulbasedata":
                return new MulBasedataEdit();
            case "itemclass":
                return new ItemClassEdit();
            case "itemclasstype":
                return new ItemClassTypeEdit();
            case "combo":
                return new ComboEdit();
            case "decimal":
                return new DecimalEdit();
            case "date":
                return new DateEdit();
            case "messagecarouselcontainer":
                return new MessageCarouselContainer();
            case "progressbar":
                return new ProgressBar();
            case "image":
                return new Image();
            case "attachmentpanel":
                return new AttachmentPanel();
            case "codeedit":
                return new CodeEdit();
            case "piechart":
                return new PieChart();
            case "chart":
                return new Chart();
            case "listbox":
                return new Listbox();
            case "richtexteditor":
                return new RichTextEditor();
            case "wizard":
                return new Wizard();
            case "countdown":
                return new CountDown();
            default:
                // a class name: the control is built with that class (e.g. a field's own F7 edit)
                return type.indexOf('.') > 0 ? FormLayout.newControl(type) : new Control();
        }
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        show(Boolean.TRUE.equals(visible) ? "show" : "hide", String.join(",", keys));
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        show(Boolean.TRUE.equals(enable) ? "enable" : "disable", String.join(",", keys));
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        show((Boolean.TRUE.equals(enable) ? "enable" : "disable") + " row " + row, String.join(",", keys));
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        if (parameter.getParentPageId() == null) {
            parameter.setParentPageId(getPageId());
        }
        if (parameter.getParentFormId() == null) {
            parameter.setParentFormId(getFormId());
        }
        if (parameter.getPageId() == null) {
            parameter.setPageId(Session.newPageId());
        }
        if (parameter.getAppId() == null || parameter.getAppId().isEmpty()) {
            // a form opened without an app opens in the app of the page that opens it
            parameter.setAppId(getFormShowParameter().getAppId());
        }
        Map<String, Object> shown = new LinkedHashMap<>();
        shown.put("formId", parameter.getFormId());
        shown.put("showType", parameter.getOpenStyle().getShowType());
        if (parameter.getCaption() != null) {
            shown.put("caption", parameter.getCaption());
        }
        if (parameter.getStatus() != null && parameter.getStatus() != OperationStatus.ADDNEW) {
            shown.put("status", parameter.getStatus());
        }
        shown.putAll(describe(parameter));
        shown.put("params", parameter.getCustomParams());
        if (parameter.getCloseCallBack() != null) {
            CloseCallBack cb = parameter.getCloseCallBack();
            shown.put("callback", cb.getActionId() != null ? cb.getActionId() : cb.getControlKey());
        }
        show("open form", Shown.text(shown));
        // a form opened under the page id of a page that has closed is a new page
        for (IFormView v : Session.views()) {
            if (v instanceof AbstractFormView && ((AbstractFormView) v).closed && v.getPageId().equals(parameter.getPageId())) {
                Session.forget(v);
            }
        }
        Session.opened(this, parameter);
    }

    /** More of the opened form that the screen shows (a list's filter, a bill's record). */
    protected Map<String, Object> describe(FormShowParameter parameter) {
        Map<String, Object> m = new LinkedHashMap<>();
        if (parameter instanceof BillShowParameter && ((BillShowParameter) parameter).getPkId() != null) {
            m.put("pkId", ((BillShowParameter) parameter).getPkId());
        }
        if (parameter instanceof ListShowParameter) {
            ListShowParameter list = (ListShowParameter) parameter;
            m.put("billFormId", list.getBillFormId());
            if (list.isMultiSelect()) {
                m.put("multiSelect", true);
            }
            if (list.getListFilterParameter() != null && !list.getListFilterParameter().getQFilters().isEmpty()) {
                m.put("filter", String.valueOf(list.getListFilterParameter().getQFilters()));
            }
        }
        if (parameter instanceof ReportShowParameter && ((ReportShowParameter) parameter).getQueryParam() != null
                && ((ReportShowParameter) parameter).getQueryParam().getFilter() != null) {
            // a report's query filter: its items, then its flex (assist dimension) items
            FilterInfo filter = ((ReportShowParameter) parameter).getQueryParam().getFilter();
            Map<String, Object> items = new LinkedHashMap<>();
            for (FilterItemInfo item : filter.getFilterItems()) {
                items.put(item.getPropName(), item.getValue());
            }
            for (FilterItemInfo item : filter.getFlexFilterItems()) {
                items.put(item.getPropName(), item.getValue());
            }
            m.put("filter", items);
        }
        return m;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        getService(FormViewPluginProxy.class).fireBeforeClosed(before);
        if (before.isCancel()) {
            return;
        }
        closed = true;
        show("close", getPageId());
        IFormView parent = getParentView();
        CloseCallBack callBack = showParameter.getCloseCallBack();
        if (parent != null && callBack != null) {
            Session.closedCallBack(parent, callBack, new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
        }
    }

    @Override
    public void activate() {
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        show("return to parent", Shown.text(data));
    }

    @Override
    public void setReturnData(Object data) {
        returnData = data;
    }

    @Override
    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void showMessage(String message) {
        show("message", message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        show("message", message + (detail == null || detail.isEmpty() ? "" : " | " + detail));
    }

    @Override
    public void showTipNotification(String message) {
        show("tip", message);
    }

    @Override
    public void showTipNotification(String message, Integer delay) {
        // The delay is ignored in this stub; on the host it sets how long the tip stays on screen.
        show("tip", message);
    }

    @Override
    public void showErrorNotification(String message) {
        show("error", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        show("success", message);
    }

    @Override
    public void showSuccessNotification(String message, Integer delay) {
        // The delay is ignored here, unlike the host, where it sets how long the notice stays on
        // screen.
        show("success", message);
    }

    /** The count of bills that went through, then the operation's message (its errors' messages when it has none). */
    @Override
    public void showOperationResult(OperationResult result) {
        StringBuilder message = new StringBuilder(result.getMessage());
        for (IOperateInfo error : result.getAllErrorOrValidateInfo()) {
            if (error.getMessage() != null && message.indexOf(error.getMessage()) < 0) {
                message.append(message.length() > 0 ? " | " : "").append(error.getMessage());
            }
        }
        show("operationresult", "success " + result.getSuccessPkIds().size() + (message.length() == 0 ? "" : " | " + message));
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, ConfirmTypes.Default, listener, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener) {
        showConfirm(message, detail, options, type, listener, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        showConfirm(message, detail, options, type, listener, buttonNames, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, type, listener, null);
    }

    @Override
    public void showConfirm(String message, List<MessageBoxLink> links, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener) {
        StringBuilder detail = new StringBuilder();
        for (MessageBoxLink l : links) {
            detail.append(detail.length() == 0 ? "" : ", ").append(l.getText());
        }
        showConfirm(message, detail.toString(), options, type, listener, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options) {
        showConfirm(message, null, options, ConfirmTypes.Default, null, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames, String userCustomData) {
        show("confirm " + (listener == null ? "" : listener.getCallBackId()) + " (" + options + ")",
                message + (detail == null || detail.isEmpty() ? "" : " | " + detail));
        Session.confirmed(this, listener, userCustomData);
    }

    @Override
    public void setStatus(OperationStatus status) {
        showParameter.setStatus(status);
    }

    @Override
    public void executeClientCommand(String command, Object... params) {
        show("client command " + command, Shown.text(params));
    }

    @Override
    public void addCustomControls(String... keys) {
    }

    @Override
    public void download(String url) {
        show("download", url);
    }

    /** The screen's root: a container of the controls handed out so far. */
    @Override
    public Control getRootControl() {
        FormRoot root = new FormRoot();
        root.setKey(getFormId());
        root.getItems().addAll(controls.values());
        return root;
    }

    @Override
    public void setClientReturnData(Object data) {
        setReturnData(data);
    }

    @Override
    public void showLoading(LocaleString text) {
    }

    @Override
    public void showProgressLoading(LocaleString text, int percent) {
    }

    @Override
    public void hideLoading() {
    }

    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        show("control " + key, Shown.text(metadata));
        // a page's controls built by its plugins (a dynamic page's fields and entries) are the model's from now on
        joinEntityType();
    }

    /** The entity type the page's plugins build from the given one (getEntityType), or null when none builds one. */
    public MainEntityType pluginEntityType(MainEntityType type) {
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(this, type);
        for (IFormPlugin p : getService(FormViewPluginProxy.class).getPlugIns()) {
            if (p instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) p).getEntityType(typeArgs);
            }
        }
        return typeArgs.getNewEntityType();
    }

    private static final ThreadLocal<Boolean> JOINING = ThreadLocal.withInitial(() -> Boolean.FALSE);

    /**
     * The page's entity type built again by its plugins (getEntityType): the fields and entries it has and the model
     * lacks (those of a dynamic page the plugins built since) join the model's type.
     */
    public void joinEntityType() {
        if (JOINING.get() || getModel() == null) {
            return;
        }
        JOINING.set(Boolean.TRUE);
        try {
            MainEntityType built = pluginEntityType(getModel().getDataEntityType());
            if (built != null) {
                for (IDataEntityProperty p : new ArrayList<>(built.getProperties())) {
                    if (!getModel().getDataEntityType().getProperties().containsKey(p.getName())) {
                        getModel().getDataEntityType().getProperties().add(p);
                    }
                }
            }
        } finally {
            JOINING.set(Boolean.FALSE);
        }
    }

    @Override
    public void setFormTitle(LocaleString title) {
        show("title", title);
    }

    @Override
    public void openUrl(String url) {
        show("open url", url);
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void cacheFormShowParameter() {
    }

    @Override
    public OperationResult invokeOperation(String operationKey) {
        return invokeOperation(operationKey, null);
    }

    /** beforeDoOperation on the plugins; unless cancelled the operation runs, then afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String operationKey, OperateOption option) {
        String type = layout.operationType(operationKey);
        FormOperate op = newOperate(type.contains(":") ? type.substring(0, type.indexOf(':')) : type);
        op.init(this, operationKey, type, option);
        FormViewPluginProxy proxy = getService(FormViewPluginProxy.class);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, selectedRows());
        // the operation's key reaches the plugins among the event's variables too
        before.getVarMap().put("source.operateKey", operationKey);
        proxy.fireBeforeDoOperation(before);
        if (before.isCancel()) {
            show("operation " + operationKey, "cancelled");
            OperationResult r = new OperationResult();
            r.setSuccess(false);
            return r;
        }
        OperationResult result = op.execute();
        show("operation " + operationKey, result.isSuccess() ? "done " + Shown.text(result.getSuccessPkIds()) : "failed");
        proxy.fireAfterDoOperation(new AfterDoOperationEventArgs(op, operationKey, result));
        if ("close".equals(type)) {
            close();
        }
        return result;
    }

    protected ListSelectedRowCollection selectedRows() {
        return new ListSelectedRowCollection();
    }

    protected FormOperate newOperate(String type) {
        switch (type.toLowerCase()) {
            case "new":
                return new New();
            case "audit":
                return new Audit();
            case "unaudit":
                return new UnAudit();
            case "copy":
                return new Copy();
            case "close":
                return new Close();
            case "save":
                return new Save();
            case "delete":
                return new Delete();
            case "newentry":
                return new NewEntry();
            case "deleteentry":
                return new DeleteEntry();
            case "refresh":
                return new Refresh();
            case "moveentryup":
                return new MoveEntryUp();
            case "moveentrydown":
                return new MoveEntryDown();
            default:
                return new Donothing();
        }
    }

    @Override
    public String toString() {
        return getFormId() + "@" + getPageId();
    }
}
