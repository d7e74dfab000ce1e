// Stand-in for the host platform's bill list control (kd.bos): the listed entity, its filter and the selected rows.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;

public class BillList extends kd.bos.form.container.Container {
    private String billFormId;
    private String entityId;
    private String orderBy;
    private QFilter filter;
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private final List<Object> listeners = new ArrayList<>();
    private int pageRow = 20;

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
        QFilter[] filters = filter == null ? new QFilter[0] : new QFilter[] {filter};
        for (Object pk : kd.bos.servicehelper.QueryServiceHelper.queryPrimaryKeys(getEntityId(), filters, orderBy, -1)) {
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

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public ListSelectedRowCollection getCurrentSelectedRowInfo() {
        return selectedRows;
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

    public void refresh() {
        show("refresh", getBillFormId());
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public void select(Object pk) {
        ListSelectedRow row = new ListSelectedRow(pk);
        row.setRowKey(selectedRows.size());
        selectedRows.add(row);
    }
}
