// The start: does the host's part to open a screen, run a schedule operator, a background task or a service method.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.UndeclaredThrowableException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;
import kd.bos.base.BaseShowParameter;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.qing.Field;
import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.entity.qing.QingData;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.AbstractFormView;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.spread.Spread;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.form.spread.event.SpreadEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.threads.ThreadPool;
import kd.bos.url.UrlService;
import kd.epm.epbs.formplugin.member.f7.SelectedMember;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/*
 * Start <data.json> form <formId> <PluginClass[,PluginClass...]> [options] [actions]
 *   options: --param k=v (value read as JSON when it parses; whole numbers as Long)   --params <json object> (many at once)   --pk <id> (edit the stored record)
 *            --status addnew|edit|view   --app <appId>   --list <billFormId> (a list screen of that entity)
 *            --parent-form <formId>   --parent-cache key=<json text>   --parent-param k=v   --parent-value <field>=<value> (a field of the parent page)   --caption <caption>
 *   actions: click:<key>   item:<toolbar>:<item> | item:<item>   set:<field>=<value> | set:<field>[row]=<value>
 *            link:<field>=<row> (hyperlink cell of the list or of an entry grid)   search:[<filterKey>] (run the report) | search:<box>=<text>   custom:[<control>:]<event>=<args>
 *            op:<operation>   confirm:<callbackId>=yes|no|ok|cancel[:<resultValue>]
 *            return:<actionId>=<json> | rows:[{..}] | obj:{..} | record:<entity>:{..} | ids:[..] | pairs:[[a,b],..] | members:[{id,number,name,scope},..] | msgbox:Yes   (a child form's answer; see returned())
 *            select:<pk>[,<pk>...] (list rows)   row:<entry>=<row> (entry focus)   rowclick:<entry>=<row> (the user clicks the row: focus, row click)   tree:<treeKey>=<nodeId>   tab:<tabKey>=<tab>   expand:<tree entry>=<row>
 *            dblclick:<treeKey>=<nodeId> (a tree node double-clicked)
 *            check:<treeKey>=<nodeId>[,<nodeId>...] | uncheck:<treeKey>=<nodeId>[,<nodeId>...] (the user ticks / unticks the nodes' check boxes)
 *            progress:<progressBarKey> (the client polls a started progress bar, after the background work handed on so far has ended)   upload:<attachmentPanel>=<file path> (the user uploads a file)
 *            spread:<spreadKey>:<method>=<posted json> (the client spread posts an event to the spread action service)
 *            child:<formId>:<action> (the action on the page of that form opened last by the screen or its pages, e.g. a tab's report page)
 *            child:<formId>:show (that page shown, no action on it; a page shown before shows its data as it is now)
 * Start <data.json> operator <OperatorClass> <planParam json>
 * Start <data.json> task <TaskClass> <json map>
 * Start <data.json> service <Class> <method> <json args array> [--file <path>=<local file>]...   (<Class>(<json map>): built with that map,
 *            <Class>("<text>"): with that text; an argument {"@view": "<formId>", <param>: <value>...} is the view of that form
 *            opened with those custom parameters (what the call leaves in its page cache is printed), {"@upload": "<local file>"} the url of that file uploaded by the user;
 *            an argument {"@new":[...], <property>: <value>...} is built with the constructor of that many arguments of its
 *            parameter's type (each given the same way), then its setters; --file: a file the user uploaded earlier, kept
 *            by the attachment file service under <path>)
 * Any mode: --stored <entity>=<json row> (a row the store held before the run, in place of the row with its id)
 *           --then <mode> ... (a further start on the same store, after the one before it: e.g. a page reading what a page wrote)
 *           --tempfile <id>=<local file> (a file the temporary file cache held before the run, under that id)
 *           --file <path>=<local file> (a file the attachment file service held before the run, under that path)
 * Prints what the screen shows, the results, and the records written to the store.
 */
public final class Start {
    private Start() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: Start <data.json> form|operator|task|service ...");
            System.exit(2);
        }
        DataStore.load(args[0]);
        int from = 1;
        for (int i = 2; i <= args.length; i++) {
            if (i == args.length || "--then".equals(args[i])) {
                start(Arrays.copyOfRange(args, from, i));
                from = i + 1;
            }
        }
        for (String change : DataStore.get().changes()) {
            System.out.println("store: " + change);
        }
    }

    /** One start on the loaded store: a later one (after --then) is a later page of the same user, on what the earlier wrote. */
    private static void start(String[] args) throws Exception {
        // each start is a new request of the host: nothing cached per request survives from an earlier one
        ThreadCache.clear();
        Session.reset();
        String[] rest = stored(Arrays.copyOfRange(args, 1, args.length));
        try {
            switch (args[0]) {
                case "form":
                    form(rest);
                    break;
                case "operator":
                    operator(rest);
                    break;
                case "task":
                    task(rest);
                    break;
                case "service":
                    service(rest);
                    break;
                default:
                    System.err.println("unknown sub-command " + args[0]);
                    System.exit(2);
            }
        } catch (Exception e) {
            if (!shownAsError(null, e)) {
                throw e;
            }
        }
    }

    static Object json(String text) {
        if (text.trim().isEmpty()) {
            return text;
        }
        if (text.matches("-?\\d+i")) {
            // an int, as a caller passes one (e.g. setCustomParam("positionType", 0)): "0i"
            return Integer.valueOf(text.substring(0, text.length() - 1));
        }
        try {
            return longs(JSON.parse(text, Feature.OrderedField));
        } catch (RuntimeException e) {
            return text;
        }
    }

    /** Whole numbers as Long, as the host's ids and counts come to the plugins; a text "<n>i" inside as an int. */
    @SuppressWarnings("unchecked")
    private static Object longs(Object v) {
        if (v instanceof Integer) {
            return ((Integer) v).longValue();
        }
        if (v instanceof String && ((String) v).matches("-?\\d+i")) {
            return Integer.valueOf(((String) v).substring(0, ((String) v).length() - 1));
        }
        if (v instanceof Map) {
            ((Map<Object, Object>) v).replaceAll((k, x) -> longs(x));
        } else if (v instanceof List) {
            ((List<Object>) v).replaceAll(Start::longs);
        }
        return v;
    }

    /**
     * Takes out the options --stored <entity>=<json row> (any mode): a row the store held before the run, put in
     * place of the stored row with its id (e.g. a global parameter set otherwise); not printed as written by the run.
     * And --tempfile <id>=<local file> (any mode): a file the temporary file cache held before the run under that id;
     * --file <path>=<local file> (any mode): a file the attachment file service held before the run under that path.
     */
    private static String[] stored(String[] a) throws IOException {
        List<String> rest = new ArrayList<>(a.length);
        for (int i = 0; i < a.length; i++) {
            if ("--stored".equals(a[i]) && i + 1 < a.length) {
                String[] kv = keyValue(a[++i]);
                DataStore.get().put(kv[0], JSON.parseObject(kv[1], Feature.OrderedField));
                DataStore.get().changes().clear();
            } else if ("--file".equals(a[i]) && i + 1 < a.length) {
                String[] kv = keyValue(a[++i]);
                FileServiceFactory.getAttachmentFileService().upload(
                        new FileItem(Paths.get(kv[1]).getFileName().toString(), kv[0], Files.newInputStream(Paths.get(kv[1]))));
            } else if ("--tempfile".equals(a[i]) && i + 1 < a.length) {
                String[] kv = keyValue(a[++i]);
                Path file = Paths.get(kv[1]);
                CacheFactory.getCommonCacheFactory().getTempFileCache().put(kv[0], file.getFileName().toString(), Files.readAllBytes(file));
            } else {
                rest.add(a[i]);
            }
        }
        return rest.toArray(new String[0]);
    }

    /** The list's rows of the given pks (comma-separated) become its selection, in place of the one before. */
    private static BillList select(BillList list, String pks) {
        list.clearSelection();
        for (String pk : pks.split(",")) {
            list.select(json(pk));
        }
        return list;
    }

    private static String[] keyValue(String s) {
        int eq = s.indexOf('=');
        if (eq < 0) {
            throw new IllegalArgumentException("expected key=value: " + s);
        }
        return new String[] {s.substring(0, eq), s.substring(eq + 1)};
    }

    // ---------------------------------------------------------------- form

    private static void form(String[] a) throws Exception {
        String formId = a[0];
        List<IFormPlugin> plugins = new ArrayList<>();
        for (String cls : a[1].split(",")) {
            if (cls.trim().isEmpty()) {
                // '' : a screen without form plugins of its own (a report screen run by its data plugin alone)
                continue;
            }
            plugins.add((IFormPlugin) Class.forName(cls.trim()).getDeclaredConstructor().newInstance());
        }
        String pk = null;
        String listOf = null;
        String parentForm = "parent";
        String status = null;
        String appId = null;
        String caption = null;
        List<String[]> params = new ArrayList<>();
        List<String[]> parentCache = new ArrayList<>();
        List<String[]> parentParams = new ArrayList<>();
        List<String[]> parentValues = new ArrayList<>();
        List<String> actions = new ArrayList<>();
        for (int i = 2; i < a.length; i++) {
            switch (a[i]) {
                case "--param":
                    params.add(keyValue(a[++i]));
                    break;
                case "--params": {
                    // --params <json object>: custom parameters whose keys hold "=" (each value as --param reads it)
                    com.alibaba.fastjson.JSONObject all = com.alibaba.fastjson.JSON.parseObject(a[++i], com.alibaba.fastjson.parser.Feature.OrderedField);
                    all.forEach((k, v) -> params.add(new String[] {k, v instanceof String ? (String) v : com.alibaba.fastjson.JSON.toJSONString(v)}));
                    break;
                }
                case "--pk":
                    pk = a[++i];
                    break;
                case "--list":
                    listOf = a[++i];
                    break;
                case "--status":
                    status = a[++i];
                    break;
                case "--app":
                    appId = a[++i];
                    break;
                case "--parent-form":
                    parentForm = a[++i];
                    break;
                case "--parent-cache":
                    parentCache.add(keyValue(a[++i]));
                    break;
                case "--parent-param":
                    parentParams.add(keyValue(a[++i]));
                    break;
                case "--parent-value":
                    parentValues.add(keyValue(a[++i]));
                    break;
                case "--caption":
                    caption = a[++i];
                    break;
                default:
                    actions.add(a[i]);
            }
        }

        FormShowParameter parentParam = new FormShowParameter();
        parentParam.setFormId(parentForm);
        parentParam.setAppId(appId);
        for (String[] kv : parentParams) {
            parentParam.setCustomParam(kv[0], json(kv[1]));
        }
        FormView parent = new FormView(parentParam);
        parent.setModel(new FormModel(parent.getLayout().entityType()));
        for (String[] kv : parentValues) {
            // a field of the parent page as the user left it (the parent form's layout gives its type)
            parent.getModel().setValue(kv[0], json(kv[1]));
        }
        IPageCache parentPageCache = parent.getPageCache();
        for (String[] kv : parentCache) {
            parentPageCache.put(kv[0], kv[1]);
        }

        FormShowParameter sp;
        if (listOf != null) {
            ListShowParameter lp = new ListShowParameter();
            lp.setBillFormId(listOf);
            sp = lp;
        } else if (pk != null) {
            // an edit screen of a stored record opens with the record's pk, like the host's base data / bill forms
            BaseShowParameter bp = new BaseShowParameter();
            bp.setPkId(json(pk));
            sp = bp;
        } else {
            sp = new FormShowParameter();
        }
        sp.setFormId(formId);
        sp.setAppId(appId);
        if (caption != null) {
            sp.setCaption(caption);
        }
        sp.setParentPageId(parent.getPageId());
        sp.setParentFormId(parentForm);
        sp.setStatus(status != null ? OperationStatus.valueOf(status.toUpperCase())
                : pk != null ? OperationStatus.EDIT : OperationStatus.ADDNEW);
        for (String[] kv : params) {
            sp.setCustomParam(kv[0], json(kv[1]));
        }
        AbstractFormView view = listOf != null ? new ListView(sp) : new FormView(sp);
        MainEntityType type = view.getLayout().entityType();
        view.setModel(new FormModel(type));

        FormViewPluginProxy proxy = view.getService(FormViewPluginProxy.class);
        for (IFormPlugin p : plugins) {
            p.setView(view);
        }
        proxy.registerPlugins(plugins);
        MainEntityType pluginType = view.pluginEntityType(type);
        if (pluginType != null) {
            view.setModel(new FormModel(pluginType));
        }
        System.out.println("== open " + formId + " (" + view.getPageId() + ")");
        proxy = listen(view);
        // like the host, the event comes from the show parameter of the form being opened
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(sp, sp);
        proxy.firePreOpenForm(pre);
        if (pre.isCancel()) {
            Shown.add(formId, "open cancelled", pre.getCancelMessage());
            return;
        }
        IDataModel model = view.getModel();
        DynamicObject stored = pk == null ? null : Entities.load(type.getName(), json(pk));
        if (pk != null && stored == null) {
            Shown.add(formId, "error", "no " + type.getName() + " record " + pk);
            return;
        }
        model.beginInit();
        BizDataEventArgs biz = new BizDataEventArgs(view);
        if (stored == null) {
            for (IFormPlugin p : plugins) {
                if (p instanceof AbstractFormPlugin) {
                    ((AbstractFormPlugin) p).createNewData(biz);
                }
            }
        }
        if (stored != null) {
            model.createNewData(copyInto(model.getDataEntityType(), stored));
        } else if (biz.getDataEntity() instanceof DynamicObject) {
            model.createNewData((DynamicObject) biz.getDataEntity());
        } else {
            model.createNewData();
        }
        if (stored == null && view.getLayout().setting("newEntryRows") != null) {
            // entries a new form opens with one empty row (the host's default row of an entry)
            for (String entry : view.getLayout().setting("newEntryRows").split(",")) {
                model.createNewEntryRow(entry.trim());
            }
        }
        model.endInit();
        if (stored != null) {
            proxy.fireAfterLoadData(new EventObject(view));
        } else {
            proxy.fireAfterCreateNewData(new EventObject(view));
        }
        proxy.fireBeforeBindData(new EventObject(view));
        proxy.fireAfterBindData(new EventObject(view));
        for (IFormPlugin p : plugins) {
            if (p instanceof AbstractReportFormPlugin) {
                AbstractReportFormPlugin r = (AbstractReportFormPlugin) p;
                r.initDefaultQueryParam(r.getQueryParam());
            }
        }
        if (view instanceof ListView) {
            ((ListView) view).getBillList().refresh();
        }
        printModel(view);
        endRequest(view);

        for (String action : actions) {
            // the user acts once the background work the page handed on has ended
            ThreadPool.awaitSubmitted();
            System.out.println("== " + action);
            try {
                act(view, action);
            } catch (IllegalArgumentException e) {
                Shown.add(view.getFormId(), "usage error", e.getMessage());
            } catch (RuntimeException e) {
                if (!shownAsError(view.getFormId(), e)) {
                    throw e;
                }
            }
            endRequest(view);
        }
        ThreadPool.awaitSubmitted();
        System.out.println("== final");
        printModel(view);
    }

    /** The host's per-request events on the page's plugins (initialize, registerListener); a list's own toolbar hands its item clicks to the list plugins. */
    static FormViewPluginProxy listen(AbstractFormView view) {
        FormViewPluginProxy proxy = view.getService(FormViewPluginProxy.class);
        proxy.fireInitialize();
        proxy.fireRegisterListener(new EventObject(view));
        Control bar = view instanceof ListView ? view.getControl("toolbarap") : null;
        if (bar instanceof Toolbar && bar.getItemClickListeners().isEmpty()) {
            for (IFormPlugin p : proxy.getPlugIns()) {
                if (p instanceof AbstractFormPlugin) {
                    bar.addItemClickListener((AbstractFormPlugin) p);
                }
            }
        }
        return proxy;
    }

    /**
     * A request after the open: the host creates the page's plugins afresh (a field the last request set is gone) and
     * builds its controls again (no listener of the last request's plugins is left); they get the view and the
     * per-request events. The view, its model, page cache and open pages stay.
     */
    static void newPlugins(AbstractFormView view) {
        List<IFormPlugin> plugins = new ArrayList<>();
        try {
            for (IFormPlugin p : view.getService(FormViewPluginProxy.class).getPlugIns()) {
                plugins.add(p.getClass().getDeclaredConstructor().newInstance());
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create the plugins of " + view.getFormId(), e);
        }
        view.dropListeners();
        FormViewPluginProxy proxy = FormViewPluginProxy.create();
        view.addService(FormViewPluginProxy.class, proxy);
        plugins.forEach(p -> p.setView(view));
        proxy.registerPlugins(plugins);
        listen(view);
    }

    /** The host ends each request of a page by destroying its plugins (a plugin's page-cache proxy pushes what it kept). */
    private static void endRequest(IFormView view) {
        view.getService(FormViewPluginProxy.class).getPlugIns().forEach(IFormPlugin::destory);
    }

    /** A business exception reaches the user as an error message, as the host shows it; others are faults. */
    private static boolean shownAsError(String formId, Throwable e) {
        Throwable t = e;
        while ((t instanceof InvocationTargetException || t instanceof UndeclaredThrowableException)
                && t.getCause() != null) {
            t = t.getCause();
        }
        if (t instanceof KDException) {
            Shown.add(formId, "error", t.getMessage());
            return true;
        }
        return false;
    }

    /** The stored record, as an object of the screen's type (fields the screen lacks are kept too). */
    private static DynamicObject copyInto(MainEntityType type, DynamicObject stored) {
        return Entities.toObject(type, Entities.toRow(stored), null);
    }

    private static void act(AbstractFormView view, String action) {
        // each action is a new request of the host: what the last one cached per request is gone
        ThreadCache.clear();
        // the page's plugins are created again for it
        newPlugins(view);
        // and the page's entity type is built again: the fields a dynamic page added since join the model
        view.joinEntityType();
        int colon = action.indexOf(':');
        String kind = colon < 0 ? action : action.substring(0, colon);
        String arg = colon < 0 ? "" : action.substring(colon + 1);
        IDataModel model = view.getModel();
        switch (kind) {
            case "click": {
                Control c = control(view, arg);
                c.click();
                if (view.getLayout().hasOperation(arg)) {
                    view.invokeOperation(arg);
                }
                break;
            }
            case "link": {
                String[] kv = keyValue(arg);
                int row = Integer.parseInt(kv[1]);
                if (view instanceof ListView) {
                    // the host's list fires the row click on the selected rows first
                    ((ListView) view).getBillList().rowClick();
                    ((ListView) view).getBillList().hyperLinkClick(kv[0], row);
                } else {
                    String entry = entryOf(model, kv[0]);
                    EntryGrid grid = control(view, entry);
                    grid.hyperLinkClick(kv[0], row);
                }
                break;
            }
            case "item": {
                String[] parts = arg.split(":");
                String bar = parts.length > 1 ? parts[0] : null;
                String item = parts[parts.length - 1];
                Toolbar toolbar = bar != null ? control(view, bar) : findToolbar(view);
                if (toolbar == null) {
                    Shown.add(view.getFormId(), "error", "no toolbar listens for " + item);
                } else if (toolbar.itemClick(item, item) && view.getLayout().hasOperation(item)) {
                    view.invokeOperation(item);
                }
                break;
            }
            case "set": {
                String[] kv = keyValue(arg);
                String field = kv[0];
                int row = -1;
                if (field.endsWith("]") && field.contains("[")) {
                    row = Integer.parseInt(field.substring(field.indexOf('[') + 1, field.length() - 1));
                    field = field.substring(0, field.indexOf('['));
                }
                String entry = entryOf(model, field);
                if (entry != null) {
                    if (row < 0) {
                        row = model.getEntryCurrentRowIndex(entry);
                    }
                    model.setEntryCurrentRowIndex(entry, row);
                }
                Object value = json(kv[1]);
                model.setValue(field, value, row);
                Shown.add(view.getFormId(), "value " + field + (entry != null ? "[" + row + "]" : ""),
                        Shown.text(model.getValue(field, row)));
                break;
            }
            case "row":
            case "rowclick": {
                String[] kv = keyValue(arg);
                // row:<entry>=<row>[,<row>...]: the first row is the current one, all of them are selected;
                // rowclick:<entry>=<row>[,<row>...]: the user clicks them so, and the grid's row click listeners hear it
                if ("rowclick".equals(kind) && view.getControl(kv[0]) instanceof BillList) {
                    // rowclick:<list>=<pk>[,<pk>...]: the user clicks rows of a list on the page; its row click listeners hear it
                    select(view.getControl(kv[0]), kv[1]).rowClick();
                    break;
                }
                int[] picked = Arrays.stream(kv[1].split(",")).mapToInt(r -> Integer.parseInt(r.trim())).toArray();
                model.setEntryCurrentRowIndex(kv[0], picked[0]);
                Control grid = view.getControl(kv[0]);
                if (grid instanceof EntryGrid && "rowclick".equals(kind)) {
                    ((EntryGrid) grid).rowClick(picked, picked[0]);
                } else if (grid instanceof EntryGrid) {
                    if (picked.length == 1) {
                        ((EntryGrid) grid).selectRows(picked[0]);
                    } else {
                        ((EntryGrid) grid).selectRows(picked, picked[0]);
                    }
                }
                break;
            }
            case "expand": {
                // expand:<tree entry>=<row>: the user opens the row of a tree entry grid
                String[] kv = keyValue(arg);
                ((TreeEntryGrid) view.getControl(kv[0])).expandRow(Integer.parseInt(kv[1].trim()));
                break;
            }
            case "op":
                view.invokeOperation(arg);
                break;
            case "spread": {
                // spread:<spreadKey>:<method>=<posted data json>: the client spread posts an event; the host hands it to
                // the view's spread action service method of that name (values [{r,c,v}], selRows, selCols,
                // invokeParams as the client posts them)
                String[] kv = keyValue(arg);
                String[] km = kv[0].split(":", 2);
                Spread spread = control(view, km[0]);
                SpreadPostDataInfo data = new SpreadPostDataInfo();
                com.alibaba.fastjson.JSONObject posted = com.alibaba.fastjson.JSON.parseObject(kv[1]);
                if (posted.containsKey("values")) {
                    for (Object v : posted.getJSONArray("values")) {
                        data.getValues().add(new LinkedHashMap<>((Map<String, Object>) v));
                    }
                }
                if (posted.containsKey("selRows")) {
                    data.setSelRows(posted.getJSONArray("selRows").toJavaList(Integer.class));
                }
                if (posted.containsKey("selCols")) {
                    data.setSelCols(posted.getJSONArray("selCols").toJavaList(Integer.class));
                }
                if (posted.containsKey("invokeParams")) {
                    data.getInvokeParams().putAll(posted.getJSONObject("invokeParams"));
                }
                String sent = ((ClientViewProxy) view.getService(IClientViewProxy.class)).spreadJson(km[0],
                        (String) data.getInvokeParams().get("invokemethod"));
                if ("invokePluginMethod".equals(km[1]) && !data.getInvokeParams().containsKey("data") && sent != null) {
                    // the client answers getSpreadJson with the sheet the page sent it, compressed as the client posts it
                    data.getInvokeParams().put("data", "base64" + ObjectSerialUtil.compress4GZip(sent));
                }
                spread.setPostDataInfo(data);
                Object service = view.getService(ISpreadAction.class);
                try {
                    service.getClass().getMethod(km[1], SpreadEvent.class)
                            .invoke(service, new SpreadEvent(spread, data));
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                break;
            }
            case "custom": {
                // custom:[<control key>:]<event name>=<event args>: the client raises a custom event on the screen
                // (or on that custom control of it)
                String[] kv = keyValue(arg);
                int keyEnd = kv[0].indexOf(':');
                view.getService(FormViewPluginProxy.class).fireCustomEvent(new CustomEventArgs(view,
                        keyEnd < 0 ? view.getFormId() : kv[0].substring(0, keyEnd), kv[0].substring(keyEnd + 1), kv[1]));
                break;
            }
            case "confirm": {
                String[] kv = keyValue(arg);
                String answer = kv[1];
                String resultValue = null;
                if (answer.contains(":")) {
                    resultValue = answer.substring(answer.indexOf(':') + 1);
                    answer = answer.substring(0, answer.indexOf(':'));
                }
                MessageBoxResult result = "yes".equalsIgnoreCase(answer) ? MessageBoxResult.Yes
                        : "no".equalsIgnoreCase(answer) ? MessageBoxResult.No
                        : "ok".equalsIgnoreCase(answer) ? MessageBoxResult.OK : MessageBoxResult.Cancel;
                Object[] asked = Session.confirmFor(kv[0]);
                IFormView by = asked == null ? view : (IFormView) asked[0];
                if (by != view && by instanceof AbstractFormView) {
                    newPlugins((AbstractFormView) by);
                }
                String cls = asked == null ? null : ((ConfirmCallBackListener) asked[1]).getClassName();
                MessageBoxClosedEvent closed = new MessageBoxClosedEvent(by, kv[0], result, resultValue);
                closed.setCustomVaule(asked == null ? null : (String) asked[2]);
                by.getService(FormViewPluginProxy.class).fireConfirmedCallBack(closed, cls);
                if (by != view) {
                    endRequest(by);
                }
                break;
            }
            case "return": {
                String[] kv = keyValue(arg);
                Object data = returned(kv[1]);
                Object[] opened = Session.openedFor(kv[0]);
                IFormView by = opened == null ? view : (IFormView) opened[0];
                if (by != view && by instanceof AbstractFormView) {
                    newPlugins((AbstractFormView) by);
                }
                CloseCallBack callBack = opened == null ? new CloseCallBack((String) null, kv[0])
                        : ((FormShowParameter) opened[1]).getCloseCallBack();
                if (callBack.getControlKey() != null && data instanceof JSONArray) {
                    ListSelectedRowCollection rows = new ListSelectedRowCollection();
                    for (Object pk : (JSONArray) data) {
                        rows.add(new ListSelectedRow(pk));
                    }
                    data = rows;
                }
                Session.closedCallBack(by, callBack, new ClosedCallBackEvent(by, kv[0], data));
                if (by != view) {
                    endRequest(by);
                }
                break;
            }
            case "select": {
                // a list screen's own list, or on a form the embedded list control "billlistap"
                BillList list = select(view instanceof ListView ? ((ListView) view).getBillList() : control(view, "billlistap"), arg);
                if (view instanceof ListView) {
                    // a list screen's list fires the row click on the selected rows, as the host's does
                    list.rowClick();
                }
                break;
            }
            case "tree": {
                String[] kv = keyValue(arg);
                TreeView tree = control(view, kv[0]);
                tree.treeNodeClick(null, kv[1]);
                break;
            }
            case "dblclick": {
                // dblclick:<treeKey>=<nodeId>: the user double-clicks a tree node
                String[] kv = keyValue(arg);
                TreeView tree = control(view, kv[0]);
                tree.treeNodeDoubleClick(null, kv[1]);
                break;
            }
            case "check": {
                // check:<tree>=<nodeId>[,<nodeId>...]: the user ticks the nodes' check boxes, one after the other
                String[] kv = keyValue(arg);
                TreeView tree = control(view, kv[0]);
                for (String nodeId : kv[1].split(",")) {
                    tree.treeNodeCheck(null, nodeId.trim(), true);
                }
                break;
            }
            case "uncheck": {
                // uncheck:<tree>=<nodeId>[,<nodeId>...]: the user unticks the nodes' check boxes, one after the other
                String[] kv = keyValue(arg);
                TreeView tree = control(view, kv[0]);
                for (String nodeId : kv[1].split(",")) {
                    tree.treeNodeCheck(null, nodeId.trim(), false);
                }
                break;
            }
            case "search": {
                if (arg.contains("=")) {
                    // search:<search box>=<text>: the user types the text into a search box and presses enter
                    String[] kv = keyValue(arg);
                    ((Search) control(view, kv[0])).search(kv[1]);
                    break;
                }
                ReportFilter filter = control(view, arg.isEmpty() ? "reportfilterap" : arg);
                filter.search();
                break;
            }
            case "progress":
                // the client polls on a timer: the background work the page handed on meanwhile has gone on (here: ended,
                // as before every action)
                ((ProgressBar) view.getControl(arg)).poll();
                break;
            case "upload": {
                // upload:<attachment panel>=<file path>: the user uploads the file; it goes to the temporary file
                // cache under a url of this server (domainContextUrl of the data file, else localhost) and the panel tells
                // its listeners
                String[] kv = keyValue(arg);
                Path file = Paths.get(kv[1]);
                byte[] bytes;
                try {
                    bytes = Files.readAllBytes(file);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                String name = file.getFileName().toString();
                String server = UrlService.getDomainContextUrl();
                String url = (server.isEmpty() ? "http://localhost" : server) + "/"
                        + CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, bytes, 3600);
                Map<String, Object> uploaded = new LinkedHashMap<>();
                uploaded.put("url", url);
                uploaded.put("name", name);
                uploaded.put("type", name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "");
                uploaded.put("size", bytes.length);
                Control target = control(view, kv[0]);
                if (target instanceof Image) {
                    // an upload button (image) of an import dialog hands on the url alone
                    ((Image) target).upload(url);
                    break;
                }
                ((AttachmentPanel) target).upload(uploaded);
                break;
            }
            case "tab": {
                String[] kv = keyValue(arg);
                Tab tab = control(view, kv[0]);
                // an empty tab names the one the page made active (tab keys may hold a random part)
                tab.selectTab(kv[1].isEmpty() ? tab.getCurrentTab() : kv[1]);
                break;
            }
            case "qing": {
                // qing:meta=<queryId> or qing:data=<queryId>,<start>,<count>: the host's light-analysis page asks the
                // page's analysis data providers for the columns (key, name, type) or a page of rows with their data index
                String[] kv = keyValue(arg);
                String[] qa = kv[1].split(",");
                boolean asked = false;
                for (IFormPlugin p : view.getService(FormViewPluginProxy.class).getPlugIns()) {
                    if (!(p instanceof IQingDataProvider)) {
                        continue;
                    }
                    asked = true;
                    IQingDataProvider provider = (IQingDataProvider) p;
                    if ("meta".equals(kv[0])) {
                        List<Map<String, Object>> columns = new ArrayList<>();
                        for (Field f : provider.getMeta(qa[0]).getColumns()) {
                            Map<String, Object> column = new LinkedHashMap<>();
                            column.put("key", f.getKey());
                            column.put("name", f.getName() == null ? null : f.getName().getLocaleValue());
                            column.put("type", f.getFieldType());
                            columns.add(column);
                        }
                        Shown.add(view.getFormId(), "qing meta", Shown.text(columns));
                    } else if ("data".equals(kv[0]) && qa.length == 3) {
                        QingData data = provider.getData(qa[0], Integer.parseInt(qa[1].trim()), Integer.parseInt(qa[2].trim()));
                        Map<String, Object> shown = new LinkedHashMap<>();
                        shown.put("rows", data.getRows());
                        shown.put("dataindex", data.getDataindex());
                        Shown.add(view.getFormId(), "qing data", Shown.text(shown));
                    } else {
                        throw new IllegalArgumentException("expected qing:meta=<queryId> or qing:data=<queryId>,<start>,<count>: " + action);
                    }
                }
                if (!asked) {
                    throw new IllegalArgumentException("no plugin of " + view.getFormId() + " provides analysis data");
                }
                break;
            }
            case "child": {
                // child:<formId>:<action>: the action done on the page of that form that the screen (or a page it opened)
                // opened last, e.g. the report page a workbench opened in its tab (the client answering that page)
                int sep = arg.indexOf(':');
                boolean shownBefore = sep >= 0 && Session.shown(arg.substring(0, sep));
                IFormView child = sep < 0 ? null : Session.openedView(arg.substring(0, sep));
                if (!(child instanceof AbstractFormView)) {
                    throw new IllegalArgumentException("no page of form " + (sep < 0 ? arg : arg.substring(0, sep)) + " was opened");
                }
                try {
                    // child:<formId>:show: the client shows the page (its open events) and does nothing more on it; a page
                    // shown before shows its data as it is now
                    if (!"show".equals(arg.substring(sep + 1))) {
                        act((AbstractFormView) child, arg.substring(sep + 1));
                    } else if (shownBefore) {
                        printModel((AbstractFormView) child);
                    }
                    endRequest(child);
                } catch (RuntimeException e) {
                    if (!shownAsError(child.getFormShowParameter().getFormId(), e)) {
                        throw e;
                    }
                }
                break;
            }
            default:
                throw new IllegalArgumentException("unknown action " + action);
        }
    }

    /**
     * What a child form returns: JSON, or with a prefix the host types: "rows:[{...}]" data rows
     * (properties in the keys' order), "obj:{...}" one data object, "record:<entity>:{...}" a record of that entity, "ids:[...]" selected list rows (an item [pk,rowKey]
     * with its row key, [pk,"number"] with its number), "pairs:[[a,b],...]"
     * a list of pairs, {"@cast": "<class><<type>>", "value": ...} a value of that Java type.
     */
    @SuppressWarnings("unchecked")
    private static Object returned(String text) {
        if (text.startsWith("rows:") || text.startsWith("obj:")) {
            boolean one = text.startsWith("obj:");
            Object parsed = json(text.substring(one ? 4 : 5));
            List<Object> items = one ? Collections.singletonList(parsed) : (List<Object>) parsed;
            DynamicObjectType type = new DynamicObjectType("returned");
            Map<String, Object> spec = new LinkedHashMap<>();
            for (Object item : items) {
                ((Map<String, Object>) item).forEach((k, v) -> spec.putIfAbsent(k, v));
            }
            spec.forEach((k, v) -> type.addProperty(new DynamicSimpleProperty(k,
                    v == null ? Object.class : v.getClass(), null)));
            DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
            for (Object item : items) {
                DynamicObject o = new DynamicObject(type);
                ((Map<String, Object>) item).forEach(o::set);
                rows.add(o);
            }
            return one ? rows.get(0) : rows;
        }
        if (text.startsWith("record:")) {
            // "record:<entity>:{...}": a record of that entity (its fields typed as the store types them), as a bill page
            // hands back its data
            int colon = text.indexOf(':', 7);
            return Entities.toObject(EntityMetadataCache.getDataEntityType(text.substring(7, colon)),
                    (Map<String, Object>) json(text.substring(colon + 1)), null);
        }
        if (text.startsWith("members:")) {
            // "members:[{id,number,name,scope},...]": the members the EPM member F7 returns (its new return)
            ArrayList<SelectedMember> members = new ArrayList<>();
            for (Object item : (List<Object>) json(text.substring(8))) {
                Map<String, Object> m = (Map<String, Object>) item;
                members.add(new SelectedMember((Long) longOf(m.get("id")), (String) m.get("number"),
                        (String) m.get("name"), m.get("scope") == null ? null : ((Number) m.get("scope")).intValue()));
            }
            return members;
        }
        if (text.startsWith("msgbox:")) {
            // a message box result a child confirm form returns, "msgbox:Yes"
            return MessageBoxResult.valueOf(text.substring(7));
        }
        if (text.startsWith("date:")) {
            // a date a child form returns, "date:yyyy-MM-dd[ HH:mm:ss]"
            return DataStore.Values.toDate(text.substring(5));
        }
        if (text.startsWith("pair:")) {
            // "pair:[a,b]": one of the module's pairs (kd.fi.bcm.common.Pair), e.g. a dialog's two choices
            List<Object> two = (List<Object>) json(text.substring(5));
            return Pair.onePair(longOf(two.get(0)), longOf(two.get(1)));
        }
        if (text.startsWith("pairs:")) {
            // "pairs:[[p1,p2],...]": a list of the module's pairs (kd.fi.bcm.common.Pair), whole numbers as longs
            List<Object> pairs = new ArrayList<>();
            for (Object item : (List<Object>) json(text.substring(6))) {
                List<Object> two = (List<Object>) item;
                pairs.add(Pair.onePair(longOf(two.get(0)), longOf(two.get(1))));
            }
            return pairs;
        }
        if (text.startsWith("ids:")) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            for (Object pk : (List<Object>) json(text.substring(4))) {
                if (pk instanceof List) {
                    // "[pk,rowKey]": a row that a paste dialog hands back with the sheet row (or column) it goes to;
                    // "[pk,"number"]": a list row with its number, as a list picker hands it back
                    ListSelectedRow row = new ListSelectedRow(longOf(((List<Object>) pk).get(0)));
                    Object second = ((List<Object>) pk).get(1);
                    if (second instanceof Number) {
                        row.setRowKey(((Number) second).intValue());
                    } else {
                        row.setNumber(String.valueOf(second));
                    }
                    rows.add(row);
                    continue;
                }
                rows.add(new ListSelectedRow(pk));
            }
            return rows;
        }
        Object parsed = json(text);
        if (parsed instanceof com.alibaba.fastjson.JSONObject && ((Map<?, ?>) parsed).containsKey("@cast")) {
            // {"@cast": "<class><<type>>", "value": ...}: a value of that Java type (e.g. a list of the module's DTOs)
            try {
                return cast((com.alibaba.fastjson.JSONObject) parsed);
            } catch (Exception e) {
                throw new IllegalArgumentException("cannot cast the returned value " + text, e);
            }
        }
        return parsed;
    }

    private static Object longOf(Object v) {
        return v instanceof Integer ? Long.valueOf((Integer) v) : v;
    }

    /** The screen's control of the key; a key the screen lacks (see its layout) is a usage error. */
    private static <T extends Control> T control(AbstractFormView view, String key) {
        T c = key == null ? null : view.getControl(key);
        if (c == null) {
            throw new IllegalArgumentException("the screen " + view.getFormId() + " has no control " + key
                    + " (add it to src/main/resources/forms/" + view.getFormId() + ".json)");
        }
        return c;
    }

    private static Toolbar findToolbar(AbstractFormView view) {
        Toolbar found = null;
        for (String key : controlKeys(view)) {
            Control c = view.getControl(key);
            if (c instanceof Toolbar && !c.getItemClickListeners().isEmpty()) {
                found = (Toolbar) c;
            }
        }
        return found;
    }

    private static List<String> controlKeys(AbstractFormView view) {
        return view.getControlKeys();
    }

    private static String entryOf(IDataModel model, String field) {
        if (model.getDataEntityType().getProperties().containsKey(field)) {
            return null;
        }
        IDataEntityProperty p = model.getProperty(field);
        return p == null || p.getParent() == null ? null : p.getParent().getName();
    }

    static void printModel(AbstractFormView view) {
        IDataModel model = view.getModel();
        DynamicObject data = model.getDataEntity();
        Map<String, Object> row = Entities.toRow(data);
        StringBuilder head = new StringBuilder();
        for (IDataEntityProperty p : model.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = model.getEntryEntity(p.getName());
                System.out.println("[" + view.getFormId() + "] entry " + p.getName() + ": " + rows.size() + " rows");
                for (int i = 0; i < rows.size(); i++) {
                    System.out.println("  [" + i + "] " + Shown.text(rows.get(i)));
                }
            } else if (row.get(p.getName()) != null) {
                head.append(head.length() == 0 ? "" : ", ").append(p.getName()).append('=')
                        .append(Shown.text(row.get(p.getName())));
            }
        }
        if (head.length() > 0 && !"id=0".equals(head.toString())) {
            System.out.println("[" + view.getFormId() + "] fields: " + head);
        }
    }

    // ---------------------------------------------------------------- operator, task, service

    private static void operator(String[] a) throws Exception {
        Class<?> cls = Class.forName(a[0]);
        Object op = cls.getDeclaredConstructor().newInstance();
        Class<?> paramClass = Class.forName("kd.fi.bcm.task.common.PlanParam");
        Object plan = JSON.parseObject(a.length > 1 ? a[1] : "{}").toJavaObject(paramClass);
        System.out.println("plan: " + JSON.toJSONString(plan));
        boolean ok = (Boolean) cls.getMethod("check", paramClass).invoke(op, plan);
        System.out.println("check: " + ok);
        if (ok) {
            Object pair = cls.getMethod("doOperation", paramClass).invoke(op, plan);
            Object p1 = pair.getClass().getField("p1").get(pair);
            Object p2 = pair.getClass().getField("p2").get(pair);
            System.out.println("result: " + p1);
            System.out.println("messages: " + Shown.text(p2));
        }
    }

    @SuppressWarnings("unchecked")
    private static void task(String[] a) throws Exception {
        Object task = Class.forName(a[0]).getDeclaredConstructor().newInstance();
        Object parsed = a.length > 1 ? json(a[1]) : null;
        Map<String, Object> map = parsed instanceof Map ? (Map<String, Object>) parsed : new LinkedHashMap<>();
        ((AbstractTask) task).execute(RequestContext.get(), map);
        System.out.println("task done: " + a[0]);
    }

    private static void service(String[] a) throws Exception {
        // <Class>(<json map>): an instance built with the map (an action that takes its request in its constructor)
        int open = a[0].indexOf('(');
        String ctorMap = open < 0 ? null : a[0].substring(open + 1, a[0].lastIndexOf(')'));
        Class<?> cls = Class.forName(open < 0 ? a[0] : a[0].substring(0, open));
        JSONArray args = a.length > 2 ? JSON.parseArray(a[2]) : new JSONArray();
        for (Method m : cls.getMethods()) {
            if (m.getName().equals(a[1]) && m.getParameterCount() == args.size()) {
                Type[] types = m.getGenericParameterTypes();
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    values[i] = argument(args.get(i), types[i]);
                }
                Object target = Modifier.isStatic(m.getModifiers()) ? null
                        : ctorMap == null ? cls.getDeclaredConstructor().newInstance()
                        : ctorMap.trim().startsWith("\"") ? cls.getConstructor(String.class).newInstance(JSON.parse(ctorMap))
                        : cls.getConstructor(Map.class).newInstance(JSON.parseObject(ctorMap));
                try {
                    Object result = m.invoke(target, values);
                    // like a screen's actions, the call's background tasks end before the store is shown
                    ThreadPool.awaitSubmitted();
                    System.out.println(JSON.toJSONString(Shown.plain(result), true));
                } finally {
                    for (Object value : values) {
                        if (value instanceof IFormView) {
                            printPageCache((IFormView) value);
                        }
                    }
                }
                return;
            }
        }
        throw new IllegalArgumentException("no public method " + a[1] + " with " + args.size() + " arguments in " + a[0]);
    }

    /**
     * What a service left in the page cache of the screen it was handed (a "@view" argument), for the screen to read
     * next; a value naming a file of the attachment file service is followed by that file's size and, for a zip, its
     * entries (names and sizes, readable without a zip's password).
     */
    private static void printPageCache(IFormView view) throws Exception {
        Map<String, String> cache = view.getPageCache().getAll();
        if (cache.isEmpty()) {
            return;
        }
        Shown.add(view.getFormShowParameter().getFormId(), "page cache", Shown.text(cache));
        FileService files = FileServiceFactory.getAttachmentFileService();
        for (String path : cache.values()) {
            if (path == null || !files.exists(path)) {
                continue;
            }
            Path copy = Files.createTempFile("standin-file", ".bin");
            try (InputStream in = files.getInputStream(path)) {
                Files.copy(in, copy, StandardCopyOption.REPLACE_EXISTING);
            }
            List<String> entries = new ArrayList<>();
            // commons-compress reads the central directory of a password zip too (java.util.zip refuses its entries)
            try (org.apache.commons.compress.archivers.zip.ZipFile zip = org.apache.commons.compress.archivers.zip.ZipFile
                    .builder().setFile(copy.toFile()).get()) {
                Collections.list(zip.getEntries()).forEach(e -> entries.add(e.getName() + " (" + e.getSize() + " bytes)"));
            } catch (IOException notAZip) {
                // a plain file: its size only
            }
            Shown.add(view.getFormShowParameter().getFormId(), "file " + path, Files.size(copy) + " bytes"
                    + (entries.isEmpty() ? "" : ", entries " + Shown.text(entries)));
            Files.delete(copy);
        }
    }

    /**
     * {"@cast": "<class>" or "<class><<type>, ...>", "value": <json>}: the value as a Java caller passes it, of that
     * class (e.g. "java.util.ArrayList<java.lang.Long>", "java.util.HashMap<java.lang.Long,java.lang.Integer>").
     */
    private static Object cast(com.alibaba.fastjson.JSONObject spec) throws Exception {
        String name = spec.getString("@cast").replace(" ", "");
        int lt = name.indexOf('<');
        Class<?> raw = Class.forName(lt < 0 ? name : name.substring(0, lt));
        Type type = raw;
        if (lt > 0) {
            String[] params = name.substring(lt + 1, name.length() - 1).split(",");
            Type[] args = new Type[params.length];
            for (int i = 0; i < params.length; i++) {
                args[i] = Class.forName(params[i]);
            }
            type = new com.alibaba.fastjson.util.ParameterizedTypeImpl(args, null, raw);
        }
        Object value = TypeUtils.cast(spec.get("value"), type, ParserConfig.getGlobalInstance());
        if (raw.isInstance(value)) {
            return value;
        }
        // an interface value of a concrete class asked for (e.g. a JSON array as ArrayList): copied into one
        Object concrete = raw.getDeclaredConstructor().newInstance();
        if (concrete instanceof Collection) {
            ((Collection<Object>) concrete).addAll((Collection<?>) value);
        } else {
            ((Map<Object, Object>) concrete).putAll((Map<?, ?>) value);
        }
        return concrete;
    }

    /**
     * A service argument of the given type: {"@new":[...], <property>: <value>...} is built with the public constructor of
     * that many parameters (its type variables read from the parameterized type asked for), each argument built the same
     * way, then given its properties through their setters; anything else is cast by fastjson.
     */
    private static Object argument(Object json, Type type) throws Exception {
        if (json instanceof com.alibaba.fastjson.JSONObject && ((Map<?, ?>) json).containsKey("@view")) {
            // {"@view": "<formId>", <param>: <value>...}: the view of that form opened with these custom parameters
            // (whole numbers as Long), for a service handed the screen that calls it
            FormShowParameter sp = new FormShowParameter();
            sp.setFormId(((com.alibaba.fastjson.JSONObject) json).getString("@view"));
            ((com.alibaba.fastjson.JSONObject) json).forEach((k, v) -> {
                if (!"@view".equals(k)) {
                    sp.setCustomParam(k, longs(v));
                }
            });
            FormView view = new FormView(sp);
            view.setModel(new FormModel(view.getLayout().entityType()));
            return view;
        }
        if (json instanceof com.alibaba.fastjson.JSONObject && ((Map<?, ?>) json).containsKey("@upload")) {
            // {"@upload": "<local file>"}: the url of that file as the user uploaded it (kept in the temporary file
            // cache under a url of this server, as the upload: action keeps it)
            Path file = Paths.get(((com.alibaba.fastjson.JSONObject) json).getString("@upload"));
            String server = UrlService.getDomainContextUrl();
            return (server.isEmpty() ? "http://localhost" : server) + "/" + CacheFactory.getCommonCacheFactory()
                    .getTempFileCache().saveAsUrl(file.getFileName().toString(), Files.readAllBytes(file), 3600);
        }
        if (json instanceof com.alibaba.fastjson.JSONObject && ((Map<?, ?>) json).containsKey("@cast")) {
            return cast((com.alibaba.fastjson.JSONObject) json);
        }
        if (json instanceof com.alibaba.fastjson.JSONObject && !((Map<?, ?>) json).containsKey("@new")) {
            // a map's values may hold typed values: {"@cast": "java.util.ArrayList<java.lang.Long>", "value": [...]}
            for (Map.Entry<String, Object> e : ((com.alibaba.fastjson.JSONObject) json).entrySet()) {
                if (e.getValue() instanceof com.alibaba.fastjson.JSONObject && ((Map<?, ?>) e.getValue()).containsKey("@cast")) {
                    e.setValue(cast((com.alibaba.fastjson.JSONObject) e.getValue()));
                }
            }
        }
        if (!(json instanceof com.alibaba.fastjson.JSONObject) || !((Map<?, ?>) json).containsKey("@new")) {
            return TypeUtils.cast(json, type, ParserConfig.getGlobalInstance());
        }
        com.alibaba.fastjson.JSONObject spec = (com.alibaba.fastjson.JSONObject) json;
        JSONArray ctorArgs = spec.getJSONArray("@new");
        Class<?> cls = TypeUtils.getClass(type);
        TypeVariable<?>[] vars = cls.getTypeParameters();
        Type[] actual = type instanceof ParameterizedType
                ? ((ParameterizedType) type).getActualTypeArguments() : new Type[0];
        for (Constructor<?> ctor : cls.getConstructors()) {
            if (ctor.getParameterCount() != ctorArgs.size()) {
                continue;
            }
            Type[] types = ctor.getGenericParameterTypes();
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                Type t = types[i];
                for (int v = 0; v < vars.length && v < actual.length; v++) {
                    if (vars[v].equals(t)) {
                        t = actual[v];
                    }
                }
                values[i] = argument(ctorArgs.get(i), t instanceof TypeVariable ? Object.class : t);
            }
            Object built = ctor.newInstance(values);
            for (Map.Entry<String, Object> property : spec.entrySet()) {
                if ("@new".equals(property.getKey())) {
                    continue;
                }
                String setter = "set" + Character.toUpperCase(property.getKey().charAt(0)) + property.getKey().substring(1);
                Method set = Arrays.stream(cls.getMethods()).filter(m -> m.getName().equals(setter) && m.getParameterCount() == 1)
                        .findFirst().orElseThrow(() -> new IllegalArgumentException("no setter " + setter + " in " + cls.getName()));
                set.invoke(built, argument(property.getValue(), set.getGenericParameterTypes()[0]));
            }
            return built;
        }
        throw new IllegalArgumentException("no public constructor with " + ctorArgs.size() + " arguments in " + cls.getName());
    }
}
