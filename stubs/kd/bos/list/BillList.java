// Stand-in for the host platform's bill list control (kd.bos): the listed entity, its filter and the selected rows.
package kd.bos.list;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataListener;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.events.BeforePackageDataListener;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PagerClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListHyperLinkClickListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BillList extends AbstractGrid {
    private String billFormId;
    private String entityId;
    private String orderBy;
    private QFilter filter;
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    /** The row whose hyperlink the user clicked last (the focus row until the selection changes), or null. */
    private Object focusPk;
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private final List<Object> listeners = new ArrayList<>();
    /** Called after each binding of the list's rows (refresh), as the host does. */
    private final List<Consumer<EventObject>> afterBindDataListeners = new ArrayList<>();
    private int pageRow = 20;
    private List<QFilter> shownFilters;
    private String shownOrderBy;
    private FilterParameter filterParameter = new FilterParameter();
    private FilterParameter queryFilterParameter;
    private final Context context = new Context();
    private ListModel listModel;
    private final List<ListField> listFields = new ArrayList<>();
    private String entryEntity;
    private boolean multi = true;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getEntityId() {
        return entityId == null ? billFormId : entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public int getPageRow() {
        return pageRow;
    }

    public void setPageRow(int pageRow) {
        this.pageRow = pageRow;
    }

    public MainEntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(getEntityId());
    }

    /** All rows the list shows: the listed entity's records that pass its filter. */
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        List<QFilter> list = shownFilters != null ? new ArrayList<>(shownFilters) : new ArrayList<>(filterParameter.getQFilters());
        if (filter != null) {
            list.add(filter);
        }
        if (queryFilterParameter != null) {
            list.addAll(queryFilterParameter.getQFilters());
        }
        QFilter[] filters = list.toArray(new QFilter[0]);
        for (Object pk : QueryServiceHelper.queryPrimaryKeys(getEntityId(), filters,
                shownOrderBy != null ? shownOrderBy : orderBy, -1)) {
            ListSelectedRow row = new ListSelectedRow(pk);
            row.setRowKey(rows.size());
            rows.add(row);
        }
        return rows;
    }

    public void addCreateListColumnsListener(CreateListColumnsListener listener) {
        listeners.add(listener);
    }

    public void addCreateListDataProviderListener(CreateListDataProviderListener listener) {
        listeners.add(listener);
    }

    public void addBeforePackageDataListener(BeforePackageDataListener listener) {
        listeners.add(listener);
    }

    public void addListRowClickListener(ListRowClickListener listener) {
        listeners.add(listener);
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    public void setFilterParameter(FilterParameter filterParameter) {
        this.filterParameter = filterParameter;
    }

    public void setQueryFilterParameter(FilterParameter filterParameter) {
        this.queryFilterParameter = filterParameter;
    }

    public void setClientQueryFilterParameter(FilterParameter filterParameter) {
        this.queryFilterParameter = filterParameter;
    }

    /**
     * The main-organization filter is ignored here: the body is empty, so it is neither stored nor
     * applied to the list's rows, whereas the platform's list adds it to the list's query.
     */
    public void setMainOrgQFilter(QFilter filter) {
    }

    public void setPageRows(int rows) {
        pageRow = rows;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public void setEntryEntity(String entryEntity) {
        this.entryEntity = entryEntity;
    }

    public void changeBillFormId(String billFormId) {
        this.billFormId = billFormId;
        this.entityId = null;
    }

    public Context getContext() {
        return context;
    }

    public List<ListField> getListFields() {
        return listFields;
    }

    /** The list's columns as the client describes them: one {fieldName} per list field. */
    public List<Map<String, Object>> getListFieldsControlColumns() {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (ListField f : listFields) {
            Map<String, Object> col = new LinkedHashMap<>();
            col.put("fieldName", f.getFieldName());
            columns.add(col);
        }
        return columns;
    }

    /** The list's data: the listed entity's rows that pass its filters. */
    public ListModel getListModel() {
        if (listModel == null) {
            listModel = new ListModel();
        }
        ListDataProvider provider = listModel.getProvider();
        provider.setEntityType(getEntityType());
        List<QFilter> filters = new ArrayList<>(filterParameter.getQFilters());
        if (filterParameter.getFilter() != null) {
            filters.add(filterParameter.getFilter());
        }
        if (filter != null) {
            filters.add(filter);
        }
        if (queryFilterParameter != null) {
            filters.addAll(queryFilterParameter.getQFilters());
        }
        provider.setQFilters(filters);
        provider.setOrderByExpr(orderBy);
        return listModel;
    }

    public void selectRows(int row) {
        ListSelectedRowCollection all = getCurrentListAllRowCollection();
        selectedRows = new ListSelectedRowCollection();
        if (row >= 0 && row < all.size()) {
            selectedRows.add(all.get(row));
        }
    }

    public void selectAllRows() {
        selectedRows = getCurrentListAllRowCollection();
    }

    public void removeSelectRow(String pk) {
        selectedRows.removeIf(r -> String.valueOf(r.getPrimaryKeyValue()).equals(pk));
    }

    public void clearData() {
        selectedRows = new ListSelectedRowCollection();
    }

    public void refreshData() {
        refresh();
    }

    public void addSetFilterListener(SetFilterListener listener) {
        listeners.add(listener);
    }

    public void addPackageDataListener(PackageDataListener listener) {
        listeners.add(listener);
    }

    public void addPagerClickListener(PagerClickListener listener) {
        listeners.add(listener);
    }

    public void addBeforeBindDataListener(Consumer<EventObject> listener) {
        listeners.add(listener);
    }

    public void addAfterBindDataListener(Consumer<EventObject> listener) {
        listeners.add(listener);
        afterBindDataListeners.add(listener);
    }

    public void addListRowSelectAllListeners(Consumer<EventObject> listener) {
        listeners.add(listener);
    }

    public void addClearSelectionListener(Consumer<EventObject> listener) {
        listeners.add(listener);
    }

    public void addListHyperLinkClickListener(ListHyperLinkClickListener listener) {
        listeners.add(listener);
    }

    public void addListRowDoubleClickListener(ListRowClickListener listener) {
        listeners.add(listener);
    }

    /** The list's client context: the entry rows it shows and whether it picks (lookup). */
    public static class Context {
        private final List<Object> entryEntityDtos = new ArrayList<>();
        private boolean lookup;

        public List<Object> getEntryEntityDtos() {
            return entryEntityDtos;
        }

        public void setLookup(boolean lookup) {
            this.lookup = lookup;
        }
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** The row the user last selected, or null. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selectedRows.isEmpty() ? null : selectedRows.get(selectedRows.size() - 1);
    }

    public void putSelectedRows(ListSelectedRowCollection rows) {
        focusPk = null;
        selectedRows = rows == null ? new ListSelectedRowCollection() : rows;
    }

    public Object getFocusRowPkId() {
        if (focusPk != null) {
            return focusPk;
        }
        return selectedRows.isEmpty() ? null : selectedRows.get(selectedRows.size() - 1).getPrimaryKeyValue();
    }

    public void clearSelection() {
        focusPk = null;
        selectedRows = new ListSelectedRowCollection();
    }

    public void setClearSelection(boolean clear) {
        if (clear) {
            clearSelection();
        }
    }

    /**
     * The list loads its rows: setFilter on the filter listeners and the view's list plugins, then
     * the listed entity's rows that pass the filters are shown.
     */
    public void refresh() {
        List<QFilter> given = new ArrayList<>(filterParameter.getQFilters());
        if (filterParameter.getFilter() != null) {
            given.add(filterParameter.getFilter());
        }
        SetFilterEvent e = new SetFilterEvent(this, given, filterParameter.getOrderBy() != null ? filterParameter.getOrderBy() : orderBy);
        for (Object l : new ArrayList<>(listeners)) {
            if (l instanceof SetFilterListener) {
                ((SetFilterListener) l).setFilter(e);
            }
        }
        eachListPlugin(p -> p.setFilter(e));
        List<QFilter> filters = new ArrayList<>(e.getQFilters());
        filters.addAll(e.getCustomQFilters());
        shownFilters = filters;
        shownOrderBy = e.getOrderBy();
        List<String> rows = new ArrayList<>();
        ListDataProvider provider = pluginDataProvider(filters);
        if (provider != null) {
            // a plugin hands the list its own data provider (e.g. rows of another table): the list shows what it reads
            for (DynamicObject o : provider.getData(0, provider.getRealCount())) {
                rows.add(shownRow(o));
            }
            show("rows", rows.size() + " " + rows);
            for (Consumer<EventObject> l : new ArrayList<>(afterBindDataListeners)) {
                l.accept(new EventObject(this));
            }
            return;
        }
        for (ListSelectedRow r : getCurrentListAllRowCollection()) {
            DynamicObject o = standin.Entities.load(getEntityId(), r.getPrimaryKeyValue());
            rows.add(o == null ? String.valueOf(r.getPrimaryKeyValue())
                    : o.getPkValue() + " " + (o.containsProperty("number") ? o.getString("number") : "")
                    + (o.containsProperty("name") ? " " + o.getString("name") : ""));
        }
        show("rows", rows.size() + " " + rows);
        for (Consumer<EventObject> l : new ArrayList<>(afterBindDataListeners)) {
            l.accept(new EventObject(this));
        }
    }

    /**
     * beforeCreateListDataProvider on the list's data provider listeners and the view's list plugins: the provider a
     * plugin hands (given the listed entity, the filters and the order), when it reads its rows its own way (overrides
     * getData); null otherwise (the list reads the entity's rows itself).
     */
    private ListDataProvider pluginDataProvider(List<QFilter> filters) {
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        for (Object l : new ArrayList<>(listeners)) {
            if (l instanceof CreateListDataProviderListener) {
                ((CreateListDataProviderListener) l).beforeCreateListDataProvider(args);
            }
        }
        eachListPlugin(p -> {
            if (!listeners.contains(p)) {
                p.beforeCreateListDataProvider(args);
            }
        });
        ListDataProvider provider = args.getListDataProvider();
        try {
            if (provider == null || provider.getClass().getMethod("getData", int.class, int.class).getDeclaringClass()
                    == ListDataProvider.class) {
                return null;
            }
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
        provider.setEntityType(getEntityType());
        provider.setQFilters(new ArrayList<>(filters));
        provider.setOrderByExpr(shownOrderBy != null ? shownOrderBy : orderBy);
        return provider;
    }

    /** A row as the list shows it: id, number and name of a record, else the values it holds (not read: left out). */
    private static String shownRow(DynamicObject o) {
        if (o.getPkValue() != null && !"0".equals(String.valueOf(o.getPkValue()))) {
            return o.getPkValue() + " " + (o.containsProperty("number") ? o.getString("number") : "")
                    + (o.containsProperty("name") ? " " + o.getString("name") : "");
        }
        List<String> values = new ArrayList<>();
        for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
            Object v = o.get(p.getName());
            boolean unread = v == null || (v instanceof Long || v instanceof Integer) && ((Number) v).longValue() == 0L;
            if (!unread && !(v instanceof Collection) && !standin.RefIdProperty.is(p)) {
                values.add(p.getName() + "=" + (v instanceof DynamicObject
                        ? ((DynamicObject) v).getPkValue() : v));
            }
        }
        return String.join(" ", values);
    }

    /** The user clicks a hyperlink cell of a row: the listeners, then the plugins; the record opens unless cancelled. */
    public void hyperLinkClick(String fieldName, int row) {
        ListSelectedRowCollection all = getCurrentListAllRowCollection();
        ListSelectedRow current = row >= 0 && row < all.size() ? all.get(row) : null;
        // the host's list focuses the row whose hyperlink the user clicks
        focusPk = current == null ? null : current.getPrimaryKeyValue();
        BillListHyperLinkClickEvent e = new BillListHyperLinkClickEvent(this, fieldName, row, current);
        for (HyperLinkClickListener l : new ArrayList<>(hyperClickListeners)) {
            l.hyperLinkClick(e);
        }
        HyperLinkClickArgs args = new HyperLinkClickArgs(e);
        eachListPlugin(p -> p.billListHyperLinkClick(args));
        if (!args.isCancel() && current != null && view != null) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(getBillFormId());
            bill.setPkId(current.getPrimaryKeyValue());
            bill.setStatus(OperationStatus.VIEW);
            bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            view.showForm(bill);
        }
    }

    /** The user clicks a row (the selected rows, the last one current): the list plugins' and the row click listeners' listRowClick, as the host fires it. */
    public void rowClick() {
        ListRowClickEvent e = new ListRowClickEvent(this, selectedRows, getCurrentSelectedRowInfo());
        for (Object l : new ArrayList<>(listeners)) {
            if (l instanceof ListRowClickListener) {
                ((ListRowClickListener) l).listRowClick(e);
            }
        }
        eachListPlugin(p -> {
            if (!listeners.contains(p)) {
                p.listRowClick(e);
            }
        });
    }

    /** Calls each list plugin of the list's view (none without a view). */
    private void eachListPlugin(Consumer<AbstractListPlugin> call) {
        if (view != null) {
            for (IFormPlugin p : view.getService(FormViewPluginProxy.class).getPlugIns()) {
                if (p instanceof AbstractListPlugin) {
                    call.accept((AbstractListPlugin) p);
                }
            }
        }
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public void select(Object pk) {
        focusPk = null;
        ListSelectedRow row = new ListSelectedRow(pk);
        row.setRowKey(selectedRows.size());
        // the host's selected row carries the record's number and name
        String entity = getEntityId();
        if (entity != null && standin.DataStore.get().hasEntity(entity)) {
            for (Map<String, Object> record : standin.DataStore.get().rows(entity)) {
                if (String.valueOf(record.get("id")).equals(String.valueOf(pk))) {
                    row.setNumber(record.get("number") == null ? null : String.valueOf(record.get("number")));
                    row.setName(record.get("name") == null ? null : String.valueOf(record.get("name")));
                }
            }
        }
        selectedRows.add(row);
    }
}
