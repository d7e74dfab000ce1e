// Stand-in for the host platform's bill list control (kd.bos): the listed entity, its filter and the selected rows.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class BillList extends kd.bos.form.control.AbstractGrid {
    private String billFormId;
    private String entityId;
    private String orderBy;
    private QFilter filter;
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private final List<Object> listeners = new ArrayList<>();
    /** Called after each binding of the list's rows (refresh), as the host does. */
    private final List<java.util.function.Consumer<java.util.EventObject>> afterBindDataListeners = new ArrayList<>();
    private int pageRow = 20;
    private List<QFilter> shownFilters;
    private String shownOrderBy;
    private kd.bos.entity.filter.FilterParameter filterParameter = new kd.bos.entity.filter.FilterParameter();
    private kd.bos.entity.filter.FilterParameter queryFilterParameter;
    private final Context context = new Context();
    private kd.bos.mvc.list.ListModel listModel;
    private final List<kd.bos.entity.datamodel.ListField> listFields = new ArrayList<>();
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

    public kd.bos.entity.MainEntityType getEntityType() {
        return kd.bos.entity.EntityMetadataCache.getDataEntityType(getEntityId());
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
        for (Object pk : kd.bos.servicehelper.QueryServiceHelper.queryPrimaryKeys(getEntityId(), filters,
                shownOrderBy != null ? shownOrderBy : orderBy, -1)) {
            ListSelectedRow row = new ListSelectedRow(pk);
            row.setRowKey(rows.size());
            rows.add(row);
        }
        return rows;
    }

    public void addCreateListColumnsListener(kd.bos.list.events.CreateListColumnsListener listener) {
        listeners.add(listener);
    }

    public void addCreateListDataProviderListener(kd.bos.list.events.CreateListDataProviderListener listener) {
        listeners.add(listener);
    }

    public void addBeforePackageDataListener(kd.bos.entity.list.events.BeforePackageDataListener listener) {
        listeners.add(listener);
    }

    public void addListRowClickListener(kd.bos.list.events.ListRowClickListener listener) {
        listeners.add(listener);
    }

    public kd.bos.entity.filter.FilterParameter getFilterParameter() {
        return filterParameter;
    }

    public void setFilterParameter(kd.bos.entity.filter.FilterParameter filterParameter) {
        this.filterParameter = filterParameter;
    }

    public void setQueryFilterParameter(kd.bos.entity.filter.FilterParameter filterParameter) {
        this.queryFilterParameter = filterParameter;
    }

    public void setClientQueryFilterParameter(kd.bos.entity.filter.FilterParameter filterParameter) {
        this.queryFilterParameter = filterParameter;
    }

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

    public List<kd.bos.entity.datamodel.ListField> getListFields() {
        return listFields;
    }

    /** The list's columns as the client describes them: one {fieldName} per list field. */
    public List<java.util.Map<String, Object>> getListFieldsControlColumns() {
        List<java.util.Map<String, Object>> columns = new ArrayList<>();
        for (kd.bos.entity.datamodel.ListField f : listFields) {
            java.util.Map<String, Object> col = new java.util.LinkedHashMap<>();
            col.put("fieldName", f.getFieldName());
            columns.add(col);
        }
        return columns;
    }

    /** The list's data: the listed entity's rows that pass its filters. */
    public kd.bos.mvc.list.ListModel getListModel() {
        if (listModel == null) {
            listModel = new kd.bos.mvc.list.ListModel();
        }
        kd.bos.mvc.list.ListDataProvider provider = listModel.getProvider();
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

    public void addSetFilterListener(kd.bos.form.events.SetFilterListener listener) {
        listeners.add(listener);
    }

    public void addPackageDataListener(kd.bos.entity.datamodel.events.PackageDataListener listener) {
        listeners.add(listener);
    }

    public void addPagerClickListener(kd.bos.form.events.PagerClickListener listener) {
        listeners.add(listener);
    }

    public void addBeforeBindDataListener(java.util.function.Consumer<java.util.EventObject> listener) {
        listeners.add(listener);
    }

    public void addAfterBindDataListener(java.util.function.Consumer<java.util.EventObject> listener) {
        listeners.add(listener);
        afterBindDataListeners.add(listener);
    }

    public void addListRowSelectAllListeners(java.util.function.Consumer<java.util.EventObject> listener) {
        listeners.add(listener);
    }

    public void addClearSelectionListener(java.util.function.Consumer<java.util.EventObject> listener) {
        listeners.add(listener);
    }

    public void addListHyperLinkClickListener(kd.bos.list.events.ListHyperLinkClickListener listener) {
        listeners.add(listener);
    }

    public void addListRowDoubleClickListener(kd.bos.list.events.ListRowClickListener listener) {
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
        selectedRows = rows == null ? new ListSelectedRowCollection() : rows;
    }

    public Object getFocusRowPkId() {
        return selectedRows.isEmpty() ? null : selectedRows.get(selectedRows.size() - 1).getPrimaryKeyValue();
    }

    public void clearSelection() {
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
        kd.bos.form.events.SetFilterEvent e = new kd.bos.form.events.SetFilterEvent(this, given, orderBy);
        for (Object l : new ArrayList<>(listeners)) {
            if (l instanceof kd.bos.form.events.SetFilterListener) {
                ((kd.bos.form.events.SetFilterListener) l).setFilter(e);
            }
        }
        if (view != null) {
            for (kd.bos.form.plugin.IFormPlugin p : view.getService(kd.bos.form.plugin.FormViewPluginProxy.class).getPlugIns()) {
                if (p instanceof kd.bos.list.plugin.AbstractListPlugin) {
                    ((kd.bos.list.plugin.AbstractListPlugin) p).setFilter(e);
                }
            }
        }
        List<QFilter> filters = new ArrayList<>(e.getQFilters());
        filters.addAll(e.getCustomQFilters());
        shownFilters = filters;
        shownOrderBy = e.getOrderBy();
        List<String> rows = new ArrayList<>();
        kd.bos.mvc.list.ListDataProvider provider = pluginDataProvider(filters);
        if (provider != null) {
            // a plugin hands the list its own data provider (e.g. rows of another table): the list shows what it reads
            for (kd.bos.dataentity.entity.DynamicObject o : provider.getData(0, provider.getRealCount())) {
                rows.add(shownRow(o));
            }
            show("rows", rows.size() + " " + rows);
            for (java.util.function.Consumer<java.util.EventObject> l : new ArrayList<>(afterBindDataListeners)) {
                l.accept(new java.util.EventObject(this));
            }
            return;
        }
        for (ListSelectedRow r : getCurrentListAllRowCollection()) {
            kd.bos.dataentity.entity.DynamicObject o = standin.Entities.load(getEntityId(), r.getPrimaryKeyValue());
            rows.add(o == null ? String.valueOf(r.getPrimaryKeyValue())
                    : o.getPkValue() + " " + (o.containsProperty("number") ? o.getString("number") : "")
                    + (o.containsProperty("name") ? " " + o.getString("name") : ""));
        }
        show("rows", rows.size() + " " + rows);
        for (java.util.function.Consumer<java.util.EventObject> l : new ArrayList<>(afterBindDataListeners)) {
            l.accept(new java.util.EventObject(this));
        }
    }

    /**
     * beforeCreateListDataProvider on the list's data provider listeners and the view's list plugins: the provider a
     * plugin hands (given the listed entity, the filters and the order), when it reads its rows its own way (overrides
     * getData); null otherwise (the list reads the entity's rows itself).
     */
    private kd.bos.mvc.list.ListDataProvider pluginDataProvider(List<QFilter> filters) {
        kd.bos.form.events.BeforeCreateListDataProviderArgs args = new kd.bos.form.events.BeforeCreateListDataProviderArgs(this);
        for (Object l : new ArrayList<>(listeners)) {
            if (l instanceof kd.bos.list.events.CreateListDataProviderListener) {
                ((kd.bos.list.events.CreateListDataProviderListener) l).beforeCreateListDataProvider(args);
            }
        }
        if (view != null) {
            for (kd.bos.form.plugin.IFormPlugin p : view.getService(kd.bos.form.plugin.FormViewPluginProxy.class).getPlugIns()) {
                if (p instanceof kd.bos.list.plugin.AbstractListPlugin && !listeners.contains(p)) {
                    ((kd.bos.list.plugin.AbstractListPlugin) p).beforeCreateListDataProvider(args);
                }
            }
        }
        kd.bos.mvc.list.ListDataProvider provider = args.getListDataProvider();
        try {
            if (provider == null || provider.getClass().getMethod("getData", int.class, int.class).getDeclaringClass()
                    == kd.bos.mvc.list.ListDataProvider.class) {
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
    private static String shownRow(kd.bos.dataentity.entity.DynamicObject o) {
        if (o.getPkValue() != null && !"0".equals(String.valueOf(o.getPkValue()))) {
            return o.getPkValue() + " " + (o.containsProperty("number") ? o.getString("number") : "")
                    + (o.containsProperty("name") ? " " + o.getString("name") : "");
        }
        List<String> values = new ArrayList<>();
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : o.getDataEntityType().getProperties()) {
            Object v = o.get(p.getName());
            boolean unread = v == null || (v instanceof Long || v instanceof Integer) && ((Number) v).longValue() == 0L;
            if (!unread && !(v instanceof java.util.Collection) && !standin.RefIdProperty.is(p)) {
                values.add(p.getName() + "=" + (v instanceof kd.bos.dataentity.entity.DynamicObject
                        ? ((kd.bos.dataentity.entity.DynamicObject) v).getPkValue() : v));
            }
        }
        return String.join(" ", values);
    }

    /** The user clicks a hyperlink cell of a row: the listeners, then the plugins; the record opens unless cancelled. */
    public void hyperLinkClick(String fieldName, int row) {
        ListSelectedRowCollection all = getCurrentListAllRowCollection();
        ListSelectedRow current = row >= 0 && row < all.size() ? all.get(row) : null;
        kd.bos.form.events.BillListHyperLinkClickEvent e = new kd.bos.form.events.BillListHyperLinkClickEvent(this, fieldName, row, current);
        for (HyperLinkClickListener l : new ArrayList<>(hyperClickListeners)) {
            l.hyperLinkClick(e);
        }
        kd.bos.form.events.HyperLinkClickArgs args = new kd.bos.form.events.HyperLinkClickArgs(e);
        if (view != null) {
            for (kd.bos.form.plugin.IFormPlugin p : view.getService(kd.bos.form.plugin.FormViewPluginProxy.class).getPlugIns()) {
                if (p instanceof kd.bos.list.plugin.AbstractListPlugin) {
                    ((kd.bos.list.plugin.AbstractListPlugin) p).billListHyperLinkClick(args);
                }
            }
        }
        if (!args.isCancel() && current != null && view != null) {
            kd.bos.bill.BillShowParameter bill = new kd.bos.bill.BillShowParameter();
            bill.setFormId(getBillFormId());
            bill.setPkId(current.getPrimaryKeyValue());
            bill.setStatus(kd.bos.bill.OperationStatus.VIEW);
            bill.getOpenStyle().setShowType(kd.bos.form.ShowType.MainNewTabPage);
            view.showForm(bill);
        }
    }

    /** The user clicks a row (the selected rows, the last one current): the list plugins' listRowClick, as the host fires it. */
    public void rowClick() {
        ListRowClickEvent e = new ListRowClickEvent(this, selectedRows, getCurrentSelectedRowInfo());
        if (view != null) {
            for (IFormPlugin p : view.getService(FormViewPluginProxy.class).getPlugIns()) {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).listRowClick(e);
                }
            }
        }
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public void select(Object pk) {
        ListSelectedRow row = new ListSelectedRow(pk);
        row.setRowKey(selectedRows.size());
        // the host's selected row carries the record's number and name
        String entity = getEntityId();
        if (entity != null && standin.DataStore.get().hasEntity(entity)) {
            for (java.util.Map<String, Object> record : standin.DataStore.get().rows(entity)) {
                if (String.valueOf(record.get("id")).equals(String.valueOf(pk))) {
                    row.setNumber(record.get("number") == null ? null : String.valueOf(record.get("number")));
                    row.setName(record.get("name") == null ? null : String.valueOf(record.get("name")));
                }
            }
        }
        selectedRows.add(row);
    }
}
