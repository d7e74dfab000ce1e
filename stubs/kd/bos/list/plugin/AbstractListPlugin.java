// Stand-in for the host platform's list plugin base (kd.bos): list event hooks as no-ops.
package kd.bos.list.plugin;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;

public abstract class AbstractListPlugin extends AbstractFormPlugin
        implements CreateListDataProviderListener, ListRowClickListener {
    private kd.bos.list.BillList billList() {
        Object c = getView().getControl("billlistap");
        return c instanceof kd.bos.list.BillList ? (kd.bos.list.BillList) c : null;
    }

    /** The rows the user selected in the list. */
    public kd.bos.entity.datamodel.ListSelectedRowCollection getSelectedRows() {
        kd.bos.list.BillList list = billList();
        return list == null ? new kd.bos.entity.datamodel.ListSelectedRowCollection() : list.getSelectedRows();
    }

    /** All rows the list shows. */
    public kd.bos.entity.datamodel.ListSelectedRowCollection getCurrentListAllRowCollection() {
        kd.bos.list.BillList list = billList();
        return list == null ? new kd.bos.entity.datamodel.ListSelectedRowCollection() : list.getCurrentListAllRowCollection();
    }

    public void setFilter(SetFilterEvent e) {
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    /** A hyperlink of a list cell was clicked (the row's field and column). */
    public void hyperLinkClick(kd.bos.list.events.ListHyperLinkClickEvent e) {
    }

    public void beforeShowBill(kd.bos.list.events.BeforeShowBillFormEvent e) {
    }

    public void beforePackageData(kd.bos.entity.datamodel.events.BeforePackageDataEvent e) {
    }

    public void filterContainerInit(kd.bos.form.events.FilterContainerInitArgs args) {
    }

    public void filterContainerBeforeF7Select(kd.bos.form.field.events.BeforeFilterF7SelectEvent args) {
    }

    public void filterColumnSetFilter(SetFilterEvent e) {
    }

    public void beforeExportFile(kd.bos.form.events.BeforeExportFileEvent e) {
    }

    public void afterExportFile(kd.bos.form.events.ExportFileEvent e) {
    }
}
