/*
 * Shows a list of work schemes and returns the chosen scheme id to the form that opened it. Two
 * paths limit the rows to the ids from WorkSchemeServiceHelper.getWorkSchemes: the filter set in
 * refresh on first load, and a set-filter listener on each list query. buildSchemeFilter also
 * stores those ids in schemeIds. refresh reads that field straight afterwards, so the caller's
 * "schemeId" is preselected only if that scheme is still listed. OK returns the first selected
 * key, or 0 when no scheme exists at all. The edit icon or label opens a modal edit form, and
 * closing it reloads the list.
 */
package kd.fi.bcm.formplugin.report.easyworkbench;

import java.util.EventObject;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.report.easyworkbench.WorkSchemeServiceHelper;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

/**
 * 简易报表填报方案列表
 */
public class WorkSchemeListPlugin extends AbstractBaseListPlugin {
    private static final String BTN_OK = "btn_ok";
    private static final String ICON_SCHEME_EDIT = "icon_schemeedit";
    private static final String LABEL_SCHEME_EDIT = "label_schemeedit";
    private static final String BILLLISTAP = "billlistap";
    /**
     * Per instance, so each open list keeps its own set. It holds the
     * ids from the most recent buildSchemeFilter call, and refresh relies on that.
     */
    private Set<Long> schemeIds = null;

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        refresh();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK, ICON_SCHEME_EDIT, LABEL_SCHEME_EDIT);
        BillList billList = this.getControl(BILLLISTAP);
        // The listener adds the scheme restriction to each query the list builds, not only to the
        // filter set once in refresh.
        billList.addSetFilterListener(this::setSchemeFilter);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control ctrl = (Control) evt.getSource();
        String key = ctrl.getKey();
        switch (key) {
            case BTN_OK:
                BillList billList = this.getControl(BILLLISTAP);
                Object[] ids = billList.getSelectedRows().getPrimaryKeyValues();
                // With several rows selected, only the first primary key is returned.
                if (ids.length > 0) {
                    this.getView().returnDataToParent(LongUtil.toLong(ids[0]));
                    this.getView().close();
                } else {
                    // With nothing selected, the schemes are queried again. If any exist, the user
                    // must pick one. If none exist, 0 is returned and the form closes so the
                    // caller is not left waiting.
                    DynamicObjectCollection schemes = WorkSchemeServiceHelper.getWorkSchemes();
                    if (!schemes.isEmpty()) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择方案。", "WorkSchemeListPlugin_1", "fi-bcm-formplugin", new Object[0]));
                    } else {
                        this.getView().returnDataToParent(0);
                        this.getView().close();
                    }
                }
                break;
            case ICON_SCHEME_EDIT:
            case LABEL_SCHEME_EDIT:
                FormShowParameter param = new FormShowParameter();
                param.setFormId("bcm_report_workschemeedit");
                param.getOpenStyle().setShowType(ShowType.Modal);
                // The callback id must match the string tested in closedCallBack, or the list is
                // not reloaded after editing.
                param.setCloseCallBack(new CloseCallBack(this, "bcm_report_workschemeedit"));
                this.getView().showForm(param);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        if ("bcm_report_workschemeedit".equals(actionId)) {
            // Schemes may have been added or removed in the edit form, so the filter, the cached
            // ids and the selection are rebuilt.
            this.refresh();
        }
    }

    private void setSchemeFilter(SetFilterEvent e) {
        e.getQFilters().add(this.buildSchemeFilter());
    }

    private void refresh() {
        BillList billList = this.getControl(BILLLISTAP);
        // This must run before the schemeIds check below, because buildSchemeFilter replaces that
        // field with the current ids.
        billList.setFilter(this.buildSchemeFilter());
        ListSelectedRowCollection ls = billList.getSelectedRows();
        // Earlier selections are cleared so that at most the caller's scheme ends up selected.
        ls.clear();
        long schemeId = LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("schemeId"));
        // For example, with schemeId 1001 passed in and 1001 among the current ids, that row is
        // preselected. If 1001 was deleted in the edit form, the list shows with no selection.
        if (schemeId > 0 && schemeIds != null && schemeIds.contains(schemeId)) {
            ListSelectedRow selectedRow = new ListSelectedRow(schemeId);
            selectedRow.setSelected(true);
            ls.add(selectedRow);
            billList.putSelectedRows(ls);
        }
        billList.refresh();
    }

    private QFilter buildSchemeFilter() {
        DynamicObjectCollection schemes = WorkSchemeServiceHelper.getWorkSchemes();
        // Duplicate ids collapse in the set, and the set is also what refresh checks.
        schemeIds = schemes.stream().map(s -> s.getLong("id")).collect(Collectors.toSet());
        if (schemeIds.isEmpty()) {
            // With no schemes, the constant condition 1 = 0 matches no row, so the list shows
            // empty rather than unrestricted.
            return new QFilter("1", "=", 0);
        } else {
            return new QFilter("id", "in", schemeIds);
        }
    }

}
